/*
 * Lets an arena editor pick one of thirteen library categories and an entry within it, adjust
 * prefilled values, and then either append a quest step to the arena graph or place a physical
 * NPC, world object or structure item. The widgets are all created in init and then repositioned
 * by updateFieldsVisibility, which parks the editor widgets off-screen and brings back only those
 * the active category and selection use; render draws labels at the same row offsets. Clicks on
 * the two left lists change activeCategory and activeSelection, reset per-entry state, and call
 * updateSelectionDefaults before updateFieldsVisibility, so defaults are in the fields before
 * layout. The add button goes to addToGraph when the parent is the quest graph screen and to
 * placeInWorld otherwise, and both can hand off to placePhysicalFromStructureLibrary, which drives
 * StructureEditMode placement, staging and repeat-placement hooks. New steps are linked after
 * every current leaf, or after START when no leaf exists.
 */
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
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import java.util.ArrayList;
import java.util.Locale;
import net.velneza.arena.StructureEditMode;
import net.velneza.arena.StructureItemApi;
import net.velneza.client.gui.AdminSelectionScreen;
import net.velneza.client.gui.LibrarySelectionScreen;
import net.velneza.client.permissions.ClientAdminPermissions;
import net.velneza.util.LanguageUtil;
import net.velneza.arena.ArenaSelection;
import net.velneza.arena.StructureDialogueDraft;
import net.minecraft.class_310;
import net.minecraft.class_3965;
import net.velneza.arena.NpcBattleEngine;
import net.velneza.arena.StructureEditorApi;
import java.util.UUID;
import net.velneza.VelneZaMod;
import net.velneza.arena.ArenaQuestStep;
import net.velneza.npc.NpcData;
import net.velneza.world.WorldObjectData;
import net.velneza.arena.StructureGroundItemDescriptor;
import net.velneza.arena.StructureWayPadDescriptor;
import net.velneza.npc.NpcPlacementUtil;
import com.google.gson.JsonParser;
import net.velneza.npc.DialogueData;
import net.minecraft.class_332;
import net.velneza.client.gui.LeagueUI;
import net.velneza.client.phone.rendering.ModernRenderer;
import net.velneza.dressing.api.SkinApiClient;
import net.velneza.util.VelneZaDiagnostics;
import net.minecraft.class_1109;
import net.minecraft.class_1802;
import net.minecraft.class_3417;
import net.minecraft.class_6880;

/**
 * Fabric loads this class only on the client.
 * <p>
 * Client-only editing screen for adding an arena library entry, either placed in the world or
 * added to the quest graph. Every widget is rebuilt on each init, so any value that must outlive a
 * rebuild is kept in a field of this class.
 * <p>
 * Client-side screen for picking a library entry of an arena and editing its default values.
 * <p>
 * Client-only screen. Its editor fields and buttons are kept as fields and moved into place by
 * updateFieldsVisibility rather than added and removed.
 * <p>
 * Library screen that builds one arena element from the selected category and either places it or
 * records it in the arena definition. Every path that acts on the arena closes the screen.
 * <p>
 * Screen with three side-by-side panels: the category list on the left, the selections for that
 * category in the middle, and a settings card on the right whose labels and height depend on the
 * category and selection.
 * <p>
 * Client-only screen: the category column picks one of 13 groups, and the selection column picks
 * an entry within that group.
 */
@Environment(EnvType.CLIENT)
public class ArenaLibraryScreen extends class_437 {
    /**
     * Screen shown again on close and drawn dimmed behind this one in render. When it is an
     * ArenaQuestGraphScreen the add button builds a graph step instead of placing in the world,
     * and addToGraph also moves that graph's pan and selection to the new step.
     */
    private final class_437 parent;
    /**
     * Arena definition edited in place: new steps are appended to its questSteps list and linked
     * from leaves or START. The permit flag, addToGraph, placeInWorld and the identity-group
     * picker check it for null before use.
     */
    private final ArenaDefinition arena;
    /**
     * One shared serializer for the trainer configs and the version-2 JSON conditions written into
     * completionCondition.
     */
    private static final Gson GSON = new Gson();
    /**
     * Widths of the category and selection panels in render. The click handler uses its own
     * matching row boxes (x 15..105 and 120..240) rather than these constants, so a width change
     * has to be made in both places.
     */
    private static final int LEFT_W = 100;
    private static final int MID_W = 130;

    // General UI State
    
    
    /**
     * Index into the categories array of the category list and the switch in getCategorySubtitle, so all
     * three must keep the same order; a value outside 0..12 gives the default subtitle and no
     * settings card.
     * <p>
     * Category codes used by placeInWorld: 0 virtual object, 1 logic trigger, 2 world object, 3
     * trainer, 4 other NPC, 5 door, 6 interactive object, 7 event zone. Codes 4 and 9 to 12 first
     * go through structure edit mode.
     * <p>
     * Picks one of the layout branches 0 to 9 in updateFieldsVisibility. Any other value leaves
     * every widget parked off-screen.
     * <p>
     * Index 0..12 into the category rows drawn by the click handler. Any other value yields empty
     * selection and icon lists.
     */
    private int activeCategory = 0; // 0: Objets, 1: Triggers, 2: Boutons, 3: Dresseurs, 4: PNJ Simples, 5: Portes, 6: Blocs, 7: Zones d'Event, 8: Nodes Bases, 9: Sécurité, 10: Documents, 11: Objets au sol, 12: Déplacements
    /**
     * The category the screen was opened with. It is kept apart from activeCategory so that the
     * targeted-block fallback depends on how the screen was opened.
     * <p>
     * Kept unchanged after construction while activeCategory moves as the user switches tabs.
     */
    private final int initialCategory;
    /**
     * Only read by categories 4, 8 and 9. In category 8, selections 3, 4 and anything above 5 show
     * just the name pair.
     * <p>
     * Index into getSelectionsList() for the active category. It goes back to 0 whenever the
     * category changes.
     */
    private int activeSelection = 0;

    // Text Input Fields
    // TextFields
    // Champs internes (Inputs)
    // EditBoxes
    // Editing fields (Common)
    private class_342 nameField;
    /**
     * English name paired with nameField. updateSelectionDefaults fills it from
     * defaultEnglishName, and it feeds labelEn on library steps and displayNameEn on NPCs and
     * world objects.
     */
    private class_342 nameEnField;
    /**
     * Multi-purpose text: item id in category 0, button or block model in 2 and 6, required key in
     * 5, and the structure item definition id for the item-giver NPC in category 4.
     */
    private class_342 idField;
    /**
     * Quantity text, parsed with Integer.parseInt when building gives_item or requires_item
     * conditions; text that does not parse leaves the quantity at 1.
     */
    private class_342 qtyField;

    /**
     * First corner or single position. For cylinder zones xField and zField hold the centre and
     * yField the minimum height.
     */
    private class_342 xField, yField, zField;
    /**
     * Second corner of a box zone. For cylinder zones x2Field holds the radius and y2Field the
     * maximum height, and z2Field is not read.
     */
    private class_342 x2Field, y2Field, z2Field;

    /**
     * Identifier of the NPC or world object a step targets. Several graph builders prefix a typed
     * value with gym_ and the first eight characters of the arena's canonical id.
     */
    private class_342 targetIdField;

    // Trigger params
    // Event Action Fields
    private class_342 triggerParamField;
    /**
     * English counterpart written to title_en or text_en by triggerConditionV2.
     */
    private class_342 triggerParamEnField;
    private class_342 triggerParam2Field; // Pour les sous-titres
    private class_342 triggerParam2EnField;
    /**
     * Delay in seconds, read only in blocking mode; triggerConditionV2 clamps it to 0.1..3600 and
     * falls back to 3.0 when the text does not parse.
     */
    private class_342 triggerDelayField;
    // Secondary panel fields
    private class_342 simpleNpcCustomParamField; // Pour custom_block ou story segments
    /**
     * English story text; configureSimpleNpcPreset reads it for the STORYTELLER preset and falls
     * back to a fixed sentence when it is blank.
     */
    private class_342 simpleNpcCustomParamEnField;
    /**
     * Texts of the two branches of the binary-choice NPC. They become choices A and B of the
     * staged dialogue and the labels of the two CUSTOM branch steps added by
     * finishSimpleNpcPreset.
     */
    private class_342 choiceOpt1Field;
    private class_342 choiceOpt1EnField;
    private class_342 choiceOpt2Field;
    private class_342 choiceOpt2EnField;

    // Trainer/Pokemon editor fields
    private class_342 trainerMinimumLevelField;
    /**
     * Species id. Its listener keeps trainerPokemonSpecies trimmed and lower-cased, while
     * trainerConfig and configurePokemonNpc read the field text directly.
     */
    private class_342 trainerPokemonSpeciesField;

    // Boutons de cyclage
    // Color Palette Selection
    private class_4185 colorSelectBtn;
    /**
     * Parallel to COLOR_IDS: selectedColorIndex indexes both arrays, so their order and length
     * must match. Entries here are the shown labels; COLOR_IDS holds the matching stored ids.
     * <p>
     * Parallel to COLOR_IDS and shared through selectedColorIndex. Both arrays must keep the same
     * length and order, or the label will name a different color than the id.
     */
    private static final String[] COLOR_NAMES = {"Or", "Rouge", "Vert", "Bleu", "Jaune", "Violet", "Blanc"};
    private static final String[] COLOR_IDS = {"gold", "red", "green", "blue", "yellow", "purple", "white"};
    /**
     * Index shared by COLOR_NAMES and COLOR_IDS. The color button wraps it with modulo, and
     * choosing the title trigger resets it to 0.
     */
    private int selectedColorIndex = 0;
    /**
     * These hold the trigger texts outside the widgets, so the text is restored when init
     * recreates the fields, for example after returning from a picker screen.
     * <p>
     * Null means no existing trigger action is loaded.
     * <p>
     * Null means no trigger parameter chosen. Both values are cleared on every category or
     * selection click.
     */
    private String currentTriggerParamValue = null;
    private String currentTriggerParam2Value = null;

    // Configuration Cycling Buttons
    private class_4185 roleToggleBtn;
    /**
     * Cycles triggerMode immediate, after_action, blocking and back; triggerConditionV2 maps these
     * to IMMEDIATE, AFTER_ACTION and AFTER_DELAY.
     */
    private class_4185 trigModeToggleBtn;

    // Buttons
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
    /**
     * Enabled only when the arena has a feature permit or the player is a global admin; render
     * draws a warning line when that check fails.
     */
    private class_4185 addBtn;
    private class_4185 cancelBtn;
    /**
     * Opens the skin library picker; the picked URL goes to selectedSkinUrl and the shown name to
     * selectedSkinName.
     */
    private class_4185 librarySkinBtn;
    /**
     * Clears the picked skin and hides itself; updateFieldsVisibility recomputes its visibility
     * for categories 3, 4 and 8.
     */
    private class_4185 resetLibrarySkinBtn;

    // Dynamic library skin picker
    private String selectedSkinUrl = null;
    /**
     * Both skin values stay null until a skin is picked and are cleared on every category or
     * selection click. A set URL makes the built NPC use the upload skin mode, and the name
     * becomes the CUSTOM modelId after characters outside letters, digits and _.:- are replaced
     * with underscores.
     */
    private String selectedSkinName = null;

    // Cached lists per category
    private final java.util.List<String>[] selectionsCache = new java.util.List[13];
    /**
     * Filled lazily per category by the two cached getters. The size 13 matches the category
     * count, and nothing clears an entry, which holds because each list depends only on
     * activeCategory.
     */
    private final java.util.List<class_1799>[] iconsCache = new java.util.List[13];

    /**
     * Returns the selection rows of the current category, computing them on first use. Render and
     * the click handler both call it on every frame or click.
     */
    private java.util.List<String> getSelectionsListCached() {
        if (selectionsCache[activeCategory] == null) {
            selectionsCache[activeCategory] = getSelectionsList();
        }
        return selectionsCache[activeCategory];
    }

    /**
     * Item stacks are created once per category and then reused by every render frame instead of
     * being rebuilt.
     */
    private java.util.List<class_1799> getIconsListCached() {
        if (iconsCache[activeCategory] == null) {
            iconsCache[activeCategory] = getIconsList();
        }
        return iconsCache[activeCategory];
    }

    // Cycler State
    // Valeurs de l'état
	private boolean itemGiverMode = true; // s'il fait partie des objets d'action donnés ou requis

    // Advanced trigger action state
    private String triggerActionType = "dialogue"; // "dialogue" or "title"
    /**
     * One of immediate, after_action or blocking. It is reset to immediate whenever category 1
     * defaults are applied, which hides the delay field again.
     */
    private String triggerMode = "immediate"; // mode de déclenchement

    /**
     * Index into TRAINER_TYPES. The type button wraps it with modulo, and clicking a category 3
     * row resets it to 0, the balanced type.
     */
    private int selectedTypeIndex = 0;
    /**
     * -1 is the "Random" entry. The model button cycles -1..16, and 16 is the index the add button
     * refuses without a chosen skin.
     * <p>
     * -1 means a random model. See the ranges in prefillTrainerFields.
     * <p>
     * Starts at -1. Category 3 shows the skin reset button only when this is 16 and a skin URL is
     * set.
     * <p>
     * -1 means no model was picked, so the trainer skin is derived from a seed instead.
     */
    private int selectedModelIndex = -1;
    /**
     * Index into the four levels 70/80/90/100 of the category 8 level button; the start value 1
     * matches the initial label of 80. Each press also writes the level into the shared level
     * field, whose text is what trainerMinimumLevel later parses.
     */
    private int selectedLevelIndex = 1;
    /**
     * Tier and AI level, 1..5. The AI button cycles with (n % 5) + 1, so 3, 4, 5, 1, 2.
     * prefillTrainerFields forces 5 for the Pokemon preset, and trainerConfig copies it into both
     * aiLevel and trainerTier.
     */
    private int trainerAiLevel = 3;
    /**
     * Team size 1..5. It follows trainerAiLevel until the team button is pressed once, after which
     * trainerTeamSizeTouched keeps it separate. Example: untouched, AI 3 to 4 moves the team from
     * 3 to 4; after one team press the AI button no longer changes it.
     */
    private int trainerTeamSize = 3;
    private boolean trainerTeamSizeTouched = false;
    /**
     * True gives levelMode HIGHEST_PLAYER with the minimum level as a floor; false gives FIXED at
     * that level.
     */
    private boolean trainerHighestPlayerLevel = true;
    /**
     * Last valid custom-trainer level, clamped to 1..100 when parsed; the Pokemon preset keeps its
     * own level in trainerPokemonLevel.
     */
    private int trainerMinimumLevel = 80;
    private int trainerPokemonLevel = 50;
    /**
     * Moves in steps of 0.25 between 0.25 and 4.0; a press at 4.0 wraps back to 0.25.
     * configurePokemonNpc clamps it again to the same range.
     */
    private double trainerPokemonScale = 1.0; // taille du Pokémon dresseur
    private String trainerPokemonSpecies = "pikachu";
    private boolean trainerPokemonRandomShiny = false;
    /**
     * When set for the Pokemon preset, trainerStepType returns FINAL_BATTLE and trainerConfig sets
     * the arena's finalBattleMode to NPC_TRAINER.
     */
    private boolean trainerPokemonFinalBoss = false;

    
    // Custom Trainer state
    private boolean trainerRandomName = false;
    /**
     * Blank means no group. The picker and clearTrainerIdentityGroup change id and shown name
     * together, and identityGroupForTrainer only passes the id on when automatic names are on and
     * the NPC is not the Pokemon preset.
     */
    private String selectedIdentityGroupId = "";
    private String selectedIdentityGroupName = "";
    private static final int[] TRAINER_FIXED_LEVELS = {70, 80, 90, 100};
    private static final int[] SAFARI_TIER_MIN_LEVELS = {40, 60, 80, 90, 100};
    // Simple NPC state
    // Simple NPCs state
    // Sous-types PNJ simples
    private int simpleNpcSubtypeIndex = 0; // 0=Receptionist, 1=Item Giver, 2=Go-To Location, 3=Lore, 4=Choice, 5=Quest Giver
    private int selectedDoorTypeIndex = 0;
    // Event zone state
    // Global event zone shape ("box" or cylinder)
    /**
     * "box" shows two full coordinate rows. Any other value uses the five-field layout, which
     * leaves z2Field parked.
     * <p>
     * Only "box" is matched; any other value builds a cylinder condition.
     */
    private String eventZoneShape = "box"; // "box" uses two corners, otherwise centre and radius

    // Whether the event zone trigger can fire more than once
    private boolean eventZoneRepeatable = false;

    // Trainer type keys, cycled by the type selection button
    private static final String[] TRAINER_TYPES = {"balanced", "normal", "fire", "water", "electric", "grass", "ice", "fighting", "poison", "ground", "flying", "psychic", "bug", "rock", "ghost", "dragon", "steel", "dark", "fairy"};

    /**
     * Player names used as trainer skins. Model indexes 0..15 pick an entry directly; -1 and 16
     * fall through to the seed hash in selectedTrainerSkin because the array has 16 entries.
     */
    private static final String[] TRAINER_SKINS = {
        "Blue", "Red", "Ash", "Misty", "Brock", "Cynthia", "Steven", "Lance", "Leon", "Dawn", "May", "Serena", "Iris", "Lillie", "Gladion", "Hau"
    };

    /**
     * Rows of category 3. Row 1 is the one isPokemonTrainerSelection tests for, so the order of
     * the two entries matters.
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

    /**
     * The clamped starting category is also kept in initialCategory, which updateSelectionDefaults
     * uses to decide whether the targeted block may supply default coordinates.
     */
    public ArenaLibraryScreen(class_437 parent, ArenaDefinition arena, int initialCategory) {
        super(class_2561.method_43470("Biblioth\u00e8que d'Ar\u00e8ne"));
        this.parent = parent;
        this.arena = arena;
        // Clamp the requested starting category to the valid range
        this.initialCategory = Math.max(0, Math.min(11, initialCategory));
        // Example of the clamp above: a request for 12 opens on 11, and -3 opens on 0.
        activeCategory = this.initialCategory;
    }

    /**
     * Builds every widget each time the screen is initialised, which includes a resize and the
     * return from a picker screen. Texts typed before a rebuild are captured first and written
     * back last, after updateSelectionDefaults has written its defaults, so the user's edits win
     * over preset values.
     */
    @Override
    protected void method_25426() {
        // Clearing the children first keeps a rebuild from leaving the previous widgets registered
        // next to the new ones.
        this.method_37067(); // clear children
        // A null nameField means the first init, with nothing to carry over; otherwise the texts
        // are captured in textFields order before the fields are replaced.
        String[] previousTexts = nameField == null ? null : fieldTexts();
        boolean isEn = LanguageUtil.isEnglish();
        int py = 20;

        // Init fields ...
        nameField = new class_342(this.field_22793, 0, 0, 120, 20, class_2561.method_43470("Nom"));
        // Each field is created at 0,0 with its size and length limit; updateFieldsVisibility
        // gives it a real position later.
        nameField.method_1880(64);
        this.method_37063(nameField);

        nameEnField = new class_342(this.field_22793, 0, 0, 120, 20, class_2561.method_43470("Name EN"));
        nameEnField.method_1880(64);
        this.method_37063(nameEnField);

        idField = new class_342(this.field_22793, 0, 0, 120, 20, class_2561.method_43470("ID"));
        idField.method_1880(64);
        this.method_37063(idField);

        qtyField = new class_342(this.field_22793, 0, 0, 60, 20, class_2561.method_43470("Quantité"));
        qtyField.method_1880(8);
        // Starting quantity; updateSelectionDefaults overwrites it for categories 0 and 4.
        qtyField.method_1852("1");
        this.method_37063(qtyField);

        xField = new class_342(this.field_22793, 0, 0, 45, 20, class_2561.method_43470("X")); xField.method_1880(8); this.method_37063(xField);
        yField = new class_342(this.field_22793, 0, 0, 45, 20, class_2561.method_43470("Y")); yField.method_1880(8); this.method_37063(yField);
        zField = new class_342(this.field_22793, 0, 0, 45, 20, class_2561.method_43470("Z")); zField.method_1880(8); this.method_37063(zField);

        x2Field = new class_342(this.field_22793, 0, 0, 45, 20, class_2561.method_43470("X2")); x2Field.method_1880(8); this.method_37063(x2Field);
        y2Field = new class_342(this.field_22793, 0, 0, 45, 20, class_2561.method_43470("Y2")); y2Field.method_1880(8); this.method_37063(y2Field);
        z2Field = new class_342(this.field_22793, 0, 0, 45, 20, class_2561.method_43470("Z2")); z2Field.method_1880(8); this.method_37063(z2Field);

        targetIdField = new class_342(this.field_22793, 0, 0, 120, 20, class_2561.method_43470("ID Cible"));
        targetIdField.method_1880(64);
        this.method_37063(targetIdField);

        triggerParamField = new class_342(this.field_22793, 0, 0, 150, 20, class_2561.method_43470("Paramètre"));
        triggerParamField.method_1880(128);
        // Restores a trigger parameter kept across a rebuild, such as after returning from the
        // sound or dialogue picker.
        if (currentTriggerParamValue != null) {
            triggerParamField.method_1852(currentTriggerParamValue);
        }
        // Typed text is mirrored into currentTriggerParamValue. A non-null value makes
        // updateSelectionDefaults keep the parameter instead of writing the preset default, which
        // is how a rebuild keeps it.
        triggerParamField.method_1863(s -> currentTriggerParamValue = s);
        this.method_37063(triggerParamField);

        triggerParamEnField = new class_342(this.field_22793, 0, 0, 150, 20, class_2561.method_43470("Param EN"));
        triggerParamEnField.method_1880(128);
        this.method_37063(triggerParamEnField);

        triggerParam2Field = new class_342(this.field_22793, 0, 0, 150, 20, class_2561.method_43470("Sous-titre"));
        triggerParam2Field.method_1880(128);
        if (currentTriggerParam2Value != null) {
            triggerParam2Field.method_1852(currentTriggerParam2Value);
        }
        triggerParam2Field.method_1863(s -> currentTriggerParam2Value = s);
        this.method_37063(triggerParam2Field);

        triggerParam2EnField = new class_342(this.field_22793, 0, 0, 150, 20, class_2561.method_43470("Subtitle EN"));
        triggerParam2EnField.method_1880(128);
        this.method_37063(triggerParam2EnField);

        triggerDelayField = new class_342(this.field_22793, 0, 0, 55, 20, class_2561.method_43470("Délai"));
        triggerDelayField.method_1880(7);
        // Starting delay of 3 seconds, the same value the blocking mode label names.
        triggerDelayField.method_1852("3");
        this.method_37063(triggerDelayField);

        simpleNpcCustomParamField = new class_342(this.field_22793, 0, 0, 150, 20, class_2561.method_43470("Histoire"));
        simpleNpcCustomParamField.method_1880(256);
        this.method_37063(simpleNpcCustomParamField);

        simpleNpcCustomParamEnField = new class_342(this.field_22793, 0, 0, 150, 20, class_2561.method_43470("Story EN"));
        simpleNpcCustomParamEnField.method_1880(256);
        this.method_37063(simpleNpcCustomParamEnField);

        choiceOpt1Field = new class_342(this.field_22793, 0, 0, 120, 20, class_2561.method_43470("Option A"));
        choiceOpt1Field.method_1880(32);
        // Starting texts of the choice options; updateSelectionDefaults rewrites the French ones
        // for category 4 and the English ones for every category.
        choiceOpt1Field.method_1852("Oui");
        this.method_37063(choiceOpt1Field);

        choiceOpt1EnField = new class_342(this.field_22793, 0, 0, 120, 20, class_2561.method_43470("Option A EN"));
        choiceOpt1EnField.method_1880(32);
        choiceOpt1EnField.method_1852("Yes");
        this.method_37063(choiceOpt1EnField);

        choiceOpt2Field = new class_342(this.field_22793, 0, 0, 120, 20, class_2561.method_43470("Option B"));
        choiceOpt2Field.method_1880(32);
        choiceOpt2Field.method_1852("Non");
        this.method_37063(choiceOpt2Field);

        choiceOpt2EnField = new class_342(this.field_22793, 0, 0, 120, 20, class_2561.method_43470("Option B EN"));
        choiceOpt2EnField.method_1880(32);
        choiceOpt2EnField.method_1852("No");
        this.method_37063(choiceOpt2EnField);

        trainerMinimumLevelField = new class_342(this.field_22793, 0, 0, 70, 20, class_2561.method_43470("Niveau minimum"));
        trainerMinimumLevelField.method_1880(3);
        // Starts with the custom-trainer level even for the Pokemon preset;
        // updateSelectionDefaults writes trainerPokemonLevel into it for that preset.
        trainerMinimumLevelField.method_1852(String.valueOf(trainerMinimumLevel));
        trainerMinimumLevelField.method_1863(value -> {
            try {
                // Numbers are clamped, so 150 stores 100 and 0 stores 1; text that does not parse
                // is ignored and the last valid level stays.
                int parsed = Math.max(1, Math.min(100, Integer.parseInt(value)));
                // The same field edits two separate values, chosen by whether the Pokemon preset
                // is active when the text changes.
                if (isPokemonTrainerPreset()) trainerPokemonLevel = parsed;
                else trainerMinimumLevel = parsed;
            } catch (Exception ignored) {
            }
        });
        this.method_37063(trainerMinimumLevelField);

        trainerPokemonSpeciesField = new class_342(this.field_22793, 0, 0, 130, 20, class_2561.method_43470("Espèce Pokémon"));
        trainerPokemonSpeciesField.method_1880(80);
        trainerPokemonSpeciesField.method_1852(trainerPokemonSpecies);
        // A null value becomes empty text; otherwise the stored species is trimmed and
        // lower-cased, so " Eevee" is stored as eevee.
        trainerPokemonSpeciesField.method_1863(value -> trainerPokemonSpecies = value == null ? "" : value.trim().toLowerCase(Locale.ROOT));
        this.method_37063(trainerPokemonSpeciesField);

        trainerPokemonSelectBtn = new ArenaModernButton(0, 0, 70, 20, class_2561.method_43470(isEn ? "Browse…" : "Choisir…"), b -> {
            String current = trainerPokemonSpeciesField.method_1882();
            // The picker callback updates both the species variable and the field, then rebuilds
            // the derived name and id and refreshes the layout.
            field_22787.method_1507(new StructurePokemonSpeciesPickerScreen(this, current, id -> {
                trainerPokemonSpecies = id;
                trainerPokemonSpeciesField.method_1852(id);
                prefillTrainerFields();
                updateFieldsVisibility();
            }));
        }, 2);
        this.method_37063(trainerPokemonSelectBtn);

        // Buttons / Toggles
        if (!ClientAdminPermissions.canGlobalAdmin()) {
            itemGiverMode = false;
        }
        roleToggleBtn = new ArenaModernButton(0, 0, 140, 20, class_2561.method_43470("Mode: Donne l'objet"), btn -> {
            itemGiverMode = !itemGiverMode;
            btn.method_25355(class_2561.method_43470(itemGiverMode ? "Mode: Donne l'objet" : "Mode: Requiert l'objet"));
        }, 2);
        // Relabelled after construction because itemGiverMode may have been changed just above or
        // kept from before a rebuild.
        roleToggleBtn.method_25355(class_2561.method_43470(itemGiverMode ? "Mode: Donne l'objet" : "Mode: Requiert l'objet"));
        roleToggleBtn.field_22763 = ClientAdminPermissions.canGlobalAdmin();
        this.method_37063(roleToggleBtn);

        trigModeToggleBtn = new ArenaModernButton(0, 0, 140, 20, class_2561.method_43470("Mode: Immédiat"), btn -> {
            // Each press moves to the next mode and rewrites the label. The after-delay label
            // names 3 s while the delay actually used comes from triggerDelayField.
            if ("immediate".equals(triggerMode)) { triggerMode = "after_action"; trigModeToggleBtn.method_25355(class_2561.method_43470("Mode: Après action")); }
            else if ("after_action".equals(triggerMode)) { triggerMode = "blocking"; trigModeToggleBtn.method_25355(class_2561.method_43470("Mode: Après délai (3 s)")); }
            else { triggerMode = "immediate"; trigModeToggleBtn.method_25355(class_2561.method_43470("Mode: Immédiat")); }
            // Layout depends on the mode, since only blocking shows the delay field.
            updateFieldsVisibility();
        }, 2);
        this.method_37063(trigModeToggleBtn);

        colorSelectBtn = new ArenaModernButton(0, 0, 130, 20, class_2561.method_43470("Couleur: Or"), btn -> {
            // Modulo keeps the index inside both color arrays, so the seventh press comes back to
            // the first color.
            selectedColorIndex = (selectedColorIndex + 1) % COLOR_IDS.length;
            btn.method_25355(class_2561.method_43470("Couleur: " + COLOR_NAMES[selectedColorIndex]));
        }, 2);
        this.method_37063(colorSelectBtn);

        typeSelectBtn = new ArenaModernButton(0, 0, 160, 20, class_2561.method_43470("Type: balanced"), btn -> {
            // Changing the type renames the trainer and rebuilds its target id through
            // prefillTrainerFields, replacing manual edits of those two fields.
            selectedTypeIndex = (selectedTypeIndex + 1) % TRAINER_TYPES.length;
            typeSelectBtn.method_25355(class_2561.method_43470("Type: " + trainerTypeLabel(TRAINER_TYPES[selectedTypeIndex])));
            prefillTrainerFields();
        }, 2);
        this.method_37063(typeSelectBtn);

        modelSelectBtn = new ArenaModernButton(0, 0, 160, 20, class_2561.method_43470("Modèle: Random"), btn -> {
            // Cycles -1 (random), 0..7 specific, 8..15 general and 16 custom, then back to -1. The
            // layout is refreshed because the skin reset button depends on index 16.
            selectedModelIndex = selectedModelIndex >= 16 ? -1 : selectedModelIndex + 1;
            modelSelectBtn.method_25355(class_2561.method_43470(modelLabel()));
            prefillTrainerFields();
            updateFieldsVisibility();
        }, 2);
        this.method_37063(modelSelectBtn);

        lvlSelectBtn = new ArenaModernButton(0, 0, 130, 20, class_2561.method_43470("Niveau: 80"), btn -> {
            // Cycles 70, 80, 90, 100 and copies the level into the shared level field.
            selectedLevelIndex = (selectedLevelIndex + 1) % 4;
            int[] lvls = {70, 80, 90, 100};
            lvlSelectBtn.method_25355(class_2561.method_43470("Niveau: " + lvls[selectedLevelIndex]));
            trainerMinimumLevelField.method_1852(String.valueOf(lvls[selectedLevelIndex]));
            prefillTrainerFields();
        }, 2);
        this.method_37063(lvlSelectBtn);

        aiSelectBtn = new ArenaModernButton(0, 0, 160, 20, class_2561.method_43470("Tier / IA : 3"), btn -> {
            // (n % 5) + 1 maps 1..4 to 2..5 and 5 back to 1.
            trainerAiLevel = (trainerAiLevel % 5) + 1;
            // Until the team button has been used, the team size tracks the tier.
            if (!trainerTeamSizeTouched) trainerTeamSize = trainerAiLevel;
            updateTrainerControlLabels();
        }, 2);
        this.method_37063(aiSelectBtn);

        trainerTeamSizeBtn = new ArenaModernButton(0, 0, 160, 20, class_2561.method_43470("Équipe : 3 Pokémon"), btn -> {
            // Same 1..5 cycle as the AI button; the first press unlinks the team size from the
            // tier for the rest of this screen's life.
            trainerTeamSize = (trainerTeamSize % 5) + 1;
            trainerTeamSizeTouched = true;
            updateTrainerControlLabels();
        }, 2);
        this.method_37063(trainerTeamSizeBtn);

        trainerLevelModeBtn = new ArenaModernButton(0, 0, 160, 20, class_2561.method_43470("Niveau: plus haut joueur"), btn -> {
            trainerHighestPlayerLevel = !trainerHighestPlayerLevel;
            updateTrainerControlLabels();
        }, 2);
        this.method_37063(trainerLevelModeBtn);

        trainerPokemonShinyBtn = new ArenaModernButton(0, 0, 120, 20, class_2561.method_43470("☐ Shiny 1/4096"), btn -> {
            trainerPokemonRandomShiny = !trainerPokemonRandomShiny;
            btn.method_25355(class_2561.method_43470((trainerPokemonRandomShiny ? "☑ " : "☐ ") + "Shiny 1/4096"));
        }, 2);
        this.method_37063(trainerPokemonShinyBtn);

        trainerPokemonScaleBtn = new ArenaModernButton(0, 0, 120, 20, class_2561.method_43470("Taille : 1,00×"), btn -> {
            // Adds 0.25 up to 4.0; at 4.0 or above it wraps to 0.25, for example 3.75, 4.00, 0.25.
            // The label is formatted with the French locale, so it shows a decimal comma.
            trainerPokemonScale = trainerPokemonScale >= 4.0d ? 0.25d : Math.min(4.0d, trainerPokemonScale + 0.25d);
            btn.method_25355(class_2561.method_43470("Taille : " + String.format(Locale.FRANCE, "%.2f×", trainerPokemonScale)));
        }, 2);
        this.method_37063(trainerPokemonScaleBtn);

        trainerPokemonFinalBossBtn = new ArenaModernButton(0, 0, 120, 20, class_2561.method_43470("☐ Final Boss"), btn -> {
            trainerPokemonFinalBoss = !trainerPokemonFinalBoss;
            btn.method_25355(class_2561.method_43470((trainerPokemonFinalBoss ? "☑ " : "☐ ") + "Final Boss"));
        }, 2);
        this.method_37063(trainerPokemonFinalBossBtn);

        trainerRandomNameBtn = new ArenaModernButton(0, 0, 160, 20, class_2561.method_43470("☐ Nom automatique"), btn -> {
            trainerRandomName = !trainerRandomName;
            // Turning automatic names off also drops a chosen identity group, because
            // identityGroupForTrainer only passes a group on with automatic names.
            if (!trainerRandomName) clearTrainerIdentityGroup();
            btn.method_25355(class_2561.method_43470((trainerRandomName ? "☑ " : "☐ ") + "Nom automatique"));
            // Layout refresh shows or hides the identity group row.
            updateFieldsVisibility();
        }, 2);
        this.method_37063(trainerRandomNameBtn);

        trainerIdentityGroupBtn = new ArenaModernButton(0, 0, 325, 20, class_2561.method_43470(identityGroupButtonLabel()), btn -> openTrainerIdentityGroupPicker(), 2);
        this.method_37063(trainerIdentityGroupBtn);

        simpleNpcSubtypeBtn = new ArenaModernButton(0, 0, 140, 20, class_2561.method_43470("Type: Réceptionniste"), btn -> {
            // Six subtypes in the order of the label array below; addToGraph,
            // configureSimpleNpcPreset, libraryNpc and the layout all branch on the same index
            // values.
            simpleNpcSubtypeIndex = (simpleNpcSubtypeIndex + 1) % 6;
            String[] subtypes = {"Réceptionniste", "Donneur d'objet", "Aller à un endroit", "Conteur d'histoire", "Choix Binaire", "Lanceur de quête"};
            simpleNpcSubtypeBtn.method_25355(class_2561.method_43470("Type: " + subtypes[simpleNpcSubtypeIndex]));
            updateFieldsVisibility();
        }, 2);
        this.method_37063(simpleNpcSubtypeBtn);

        shapeToggleBtn = new ArenaModernButton(0, 0, 85, 20, class_2561.method_43470("Forme: Pavé"), btn -> {
            // Only the literal box is tested, so the toggle moves between box and cylinder; the
            // layout swaps the coordinate rows.
            if ("box".equals(eventZoneShape)) { eventZoneShape = "cylinder"; shapeToggleBtn.method_25355(class_2561.method_43470("Forme: Cylindre")); }
            else { eventZoneShape = "box"; shapeToggleBtn.method_25355(class_2561.method_43470("Forme: Pavé")); }
            updateFieldsVisibility();
        }, 2);
        this.method_37063(shapeToggleBtn);

        repeatableToggleBtn = new ArenaModernButton(0, 0, 95, 20, class_2561.method_43470("Unique"), btn -> {
            // Adds the repeatable suffix to the zone condition when on.
            eventZoneRepeatable = !eventZoneRepeatable;
            repeatableToggleBtn.method_25355(class_2561.method_43470(eventZoneRepeatable ? "Répétable" : "Unique"));
        }, 2);
        this.method_37063(repeatableToggleBtn);

        // Skin selection
        librarySkinBtn = new ArenaModernButton(0, 0, 130, 20, class_2561.method_43470("Skin: Par défaut"),
                btn -> openSkinLibraryPicker(), 2);
        this.method_37063(librarySkinBtn);

        resetLibrarySkinBtn = new ArenaModernButton(0, 0, 18, 20, class_2561.method_43470("×"),
                btn -> {
                    // Resets the skin back to the default and hides this button until another skin
                    // is picked.
                    selectedSkinUrl = null;
                    selectedSkinName = null;
                    librarySkinBtn.method_25355(class_2561.method_43470("Skin: Par défaut"));
                    btn.field_22764 = false;
                }, 1);
        this.method_37063(resetLibrarySkinBtn);
        // Hidden at first; updateFieldsVisibility and the skin picker turn it on only when a skin
        // is chosen.
        resetLibrarySkinBtn.field_22764 = false;

        // One button opens one of four pickers, tested in order: the structure item list for the
        // item-giver NPC, the dialogue list for open_dialogue, the step list for cinematic or
        // complete_step, and the sound library otherwise. Each picker writes its choice into a
        // field.
        selectSoundBtn = new ArenaModernButton(0, 0, 65, 20, class_2561.method_43470("Choisir..."), btn -> {
            if (this.field_22787 != null) {
                // Same item-giver test as the layout uses: category 4, not the generic row 0, and
                // subtype 1.
                if (activeCategory == 4 && activeSelection != 0 && simpleNpcSubtypeIndex == 1) {
                    // The item list is fetched asynchronously, and the list is built and the
                    // picker opened inside execute on the client instead of on the completing
                    // thread.
                    StructureItemApi.list(arena.canonicalId()).thenAccept(json -> field_22787.execute(() -> {
                        List<LibrarySelectionScreen.SelectionItem> selectionItems = new ArrayList<>();
                        if (json.has("items") && json.get("items").isJsonArray()) {
                            for (JsonElement element : json.getAsJsonArray("items")) {
                                JsonObject item = element.getAsJsonObject();
                                String id = item.has("definition_id") ? item.get("definition_id").getAsString() : "";
                                // Entries without a definition id, or marked archived, are left
                                // out of the list.
                                if (id.isBlank() || (item.has("archived") && item.get("archived").getAsBoolean())) continue;
                                // Shown names fall back to the id when name_fr or name_en is
                                // missing.
                                selectionItems.add(new LibrarySelectionScreen.SelectionItem(
                                        id,
                                        item.has("name_fr") ? item.get("name_fr").getAsString() : id,
                                        item.has("name_en") ? item.get("name_en").getAsString() : id));
                            }
                        }
                        field_22787.method_1507(new AdminSelectionScreen(this, "Objet de Structure", selectionItems,
                                pickedId -> this.idField.method_1852(pickedId)));
                    }));
                } else if ("open_dialogue".equals(triggerActionType)) {
                    // Lists the staged structure dialogues by id, name and description; the chosen
                    // id replaces the trigger parameter.
                    List<LibrarySelectionScreen.SelectionItem> list = StructureEditMode.dialogues().stream()
                            .map(d -> new LibrarySelectionScreen.SelectionItem(d.id, d.name, d.description)).toList();
                    field_22787.method_1507(new AdminSelectionScreen(this, "Dialogue Structure", list, id -> triggerParamField.method_1852(id)));
                } else if ("cinematic".equals(triggerActionType) || "complete_step".equals(triggerActionType)) {
                    // For cinematic only steps whose type is CINEMATIC (any case) are listed,
                    // while complete_step lists every step of the arena.
                    List<LibrarySelectionScreen.SelectionItem> list = arena.questSteps.stream()
                            .filter(s -> !"cinematic".equals(triggerActionType) || "CINEMATIC".equalsIgnoreCase(s.type))
                            .map(s -> new LibrarySelectionScreen.SelectionItem(s.getStepIdStr(), s.label, s.type)).toList();
                    field_22787.method_1507(new AdminSelectionScreen(this, "Étape Structure", list, id -> triggerParamField.method_1852(id)));
                } else {
                    // Any other action type, including dialogue and sound or music, opens the
                    // arena sound library.
                    field_22787.method_1507(new ArenaSoundLibraryScreen(this, arena, soundId -> triggerParamField.method_1852(soundId)));
                }
            }
        }, 2);
        this.method_37063(selectSoundBtn);

        // Execution buttons
        // Bottom controls: place in the world, or add to the graph when opened from the graph screen
        boolean isGraphMode = this.parent instanceof ArenaQuestGraphScreen;
        String addBtnLabel = isGraphMode
                ? (isEn ? "Add to Graph" : "Ajouter")
                : (isEn ? "Place" : "Placer");
        // Same x as the settings panel drawn in render.
        int rightX = 245;
        // Placed 38 pixels above the bottom using the height at init time; a resize runs init
        // again and moves it.
        addBtn = new ArenaModernButton(rightX + 15, this.field_22790 - 38, 125, 20, class_2561.method_43470("➕ " + addBtnLabel), btn -> {
            // The custom model 16 of a non-preset trainer needs a library skin; without one the
            // press only posts a chat warning and builds nothing.
            if (activeCategory == 3 && !isPokemonTrainerPreset() && selectedModelIndex == 16 && selectedSkinUrl == null) {
                if (this.field_22787 != null && this.field_22787.field_1724 != null) {
                    this.field_22787.field_1724.method_7353(
                            class_2561.method_43470("§c[Structure] Choisissez un skin VelneZa contrôlé pour le modèle personnalisé."),
                            false);
                }
                return;
            }
            // The graph path adds a step to the parent graph; otherwise the element is placed in
            // the world.
            if (isGraphMode) addToGraph(); else placeInWorld();
        }, 0);
        this.method_37063(addBtn);

        // Returns to the parent without building anything.
        cancelBtn = new ArenaModernButton(rightX + 152, this.field_22790 - 38, 85, 20, class_2561.method_43470(isEn ? "Back" : "Retour"), btn -> { this.method_25419(); }, 2);
        this.method_37063(cancelBtn);

        // A missing arena counts as no permit.
        boolean hasPermit = arena != null && (arena.hasFeaturePermit || ClientAdminPermissions.canGlobalAdmin());
        addBtn.field_22763 = hasPermit;

        // Defaults are written before layout, and restored texts are written last, so a rebuild
        // does not reset what the user had typed.
        updateSelectionDefaults();
        updateFieldsVisibility();
        if (previousTexts != null) restoreFieldTexts(previousTexts);
    }

    /**
     * Fixed order shared by fieldTexts and restoreFieldTexts; a snapshot from the old widgets
     * lines up index for index with the new ones.
     */
    private class_342[] textFields() {
        return new class_342[] {nameField, nameEnField, idField, qtyField, xField, yField, zField, x2Field, y2Field, z2Field,
                targetIdField, triggerParamField, triggerParamEnField, triggerParam2Field, triggerParam2EnField, triggerDelayField,
                simpleNpcCustomParamField, simpleNpcCustomParamEnField, choiceOpt1Field, choiceOpt1EnField, choiceOpt2Field,
                choiceOpt2EnField, trainerMinimumLevelField, trainerPokemonSpeciesField};
    }

    /**
     * Null entries stand for fields not yet created.
     */
    private String[] fieldTexts() {
        class_342[] fields = textFields();
        String[] texts = new String[fields.length];
        for (int i = 0; i < fields.length; i++) texts[i] = fields[i] == null ? null : fields[i].method_1882();
        return texts;
    }

    /**
     * Skips nulls on either side, so a field with no saved text keeps the default it just got.
     */
    private void restoreFieldTexts(String[] texts) {
        class_342[] fields = textFields();
        for (int i = 0; i < fields.length; i++) {
            if (fields[i] != null && texts[i] != null) fields[i].method_1852(texts[i]);
        }
    }

    /**
     * Writes the preset texts and values of the active category and selection into the fields. It
     * does not move widgets, so each caller follows it with updateFieldsVisibility.
     */
    private void updateSelectionDefaults() {
        class_310 mc = class_310.method_1551();

        // Calcul des coordonnées par défaut en fonction de la sélection Pos1/Pos2
        String px = "0", py = "64", pz = "0";
        // Defaults of 0, 64, 0 apply only when no corner, targeted block or player supplies a
        // position.
        String px2 = "0", py2 = "64", pz2 = "0";

        // Position priority: selection corner A, then the targeted block when the screen was
        // opened on categories 2..6, then the player's position rounded to whole numbers, so x
        // 10.6 gives 11.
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
            px = String.valueOf(Math.round(mc.field_1724.method_23317()));
            py = String.valueOf(Math.round(mc.field_1724.method_23318()));
            pz = String.valueOf(Math.round(mc.field_1724.method_23321()));
        }

        // Corner B falls back straight to the player, without the targeted-block step.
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
            // Rows 0, 1 and 4 give the item and rows 2 and 3 require it. The role label is
            // rewritten here because layout does not derive it from itemGiverMode.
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
            // Maps the row to the action keyword that triggerConditionV2 converts later; row 0 and
            // anything past 10 map to dialogue, which becomes SHOW_MESSAGE.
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
                if (triggerParam2Field != null) triggerParam2Field.method_1852("");

                if (activeSelection == 0) {
                    nameField.method_1852("Déclencheur Générique");
                    triggerParamField.method_1852("Bienvenue !");
                } else if (activeSelection == 1) {
                    nameField.method_1852("Déclencheur Dialogue");
                    // Uses the first staged dialogue id, or empty text when none is staged.
                    triggerParamField.method_1852(StructureEditMode.dialogues().isEmpty() ? "" : StructureEditMode.dialogues().get(0).id);
                } else if (activeSelection == 2) {
                    nameField.method_1852("Déclencheur Titre");
                    triggerParamField.method_1852("Victoire !");
                    if (triggerParam2Field != null) triggerParam2Field.method_1852("Épreuve accomplie");
                    // Choosing the title row also puts the color back to the first entry and
                    // relabels the button.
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
                    // In this branch every row from 4 up gets the music trigger name, whatever its
                    // action type.
                    nameField.method_1852("Déclencheur Musique");
                }
                triggerParamField.method_1852(currentTriggerParamValue);
                if (triggerParam2Field != null && currentTriggerParam2Value != null) {
                    triggerParam2Field.method_1852(currentTriggerParam2Value);
                }
            }

            // Each refresh of category 1 defaults puts the mode back to immediate and relabels the
            // button.
            triggerMode = "immediate";
            trigModeToggleBtn.method_25355(class_2561.method_43470("Mode: Immédiat"));
        } else if (activeCategory == 2) { // Boutons
            if (activeSelection == 0) {
                nameField.method_1852("Bouton Générique");
                // The remainder of the current milliseconds by 10000 gives a short suffix, so a
                // time ending in 5678 gives button_generic_5678; two buttons made at times with
                // the same last four digits get the same id.
                targetIdField.method_1852("button_generic_" + (System.currentTimeMillis() % 10000L));
                idField.method_1852("oak_button");
            } else {
                nameField.method_1852(activeSelection == 1 ? "Bouton en Bois" : (activeSelection == 2) ? "Bouton en Pierre" : "Bouton type Vol");
                targetIdField.method_1852(activeSelection == 1 ? "button_wood_1" : (activeSelection == 2) ? "button_stone_1" : "button_flight_1");
                idField.method_1852(activeSelection == 1 ? "oak_button" : (activeSelection == 2) ? "stone_button" : "feather");
            }
            xField.method_1852(px); yField.method_1852(py); zField.method_1852(pz);
        } else if (activeCategory == 3) { // Dresseurs & Pokémon
            // prefillTrainerFields runs first and sets name and id; the row branches below then
            // replace them for rows 0 and 1.
            prefillTrainerFields();
            if (activeSelection == 0) {
                nameField.method_1852("Dresseur Générique");
                targetIdField.method_1852("npc_trainer_generic");
                trainerMinimumLevelField.method_1852(String.valueOf(trainerMinimumLevel));
            } else if (activeSelection == 1) {
                // The Pokemon preset shows its own level in the shared level field.
                trainerMinimumLevelField.method_1852(String.valueOf(trainerPokemonLevel));
                if (trainerPokemonSpeciesField.method_1882().isBlank()) {
                    trainerPokemonSpeciesField.method_1852("pikachu");
                }
                nameField.method_1852("Pokémon " + trainerPokemonSpeciesField.method_1882().trim());
                // Characters outside a-z and 0-9 are dropped from the id, so farfetch'd becomes
                // npc_pokemon_farfetchd.
                targetIdField.method_1852("npc_pokemon_" + trainerPokemonSpeciesField.method_1882().trim().toLowerCase(Locale.ROOT).replaceAll("[^a-z0-9]", ""));
            }
            updateTrainerControlLabels();
        } else if (activeCategory == 4) { // PNJ
            if (activeSelection == 0) {
                nameField.method_1852("PNJ Générique");
                targetIdField.method_1852("npc_simple_generic");
                // The generic row gets subtype 1, but addToGraph and the layout require
                // activeSelection != 0 for the item giver, so addToGraph falls through to
                // quest_starter and configureSimpleNpcPreset picks GENERIC for it.
                simpleNpcSubtypeIndex = 1; // Donneur
            } else if (activeSelection == 1) {
                nameField.method_1852("Réceptionniste");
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
                // past the six subtype labels and throw.
                simpleNpcSubtypeIndex = activeSelection - 1;
            }
            // Item, quantity, coordinates, story and choice fields are filled for every subtype,
            // so a later switch with the subtype button finds them already set.
            idField.method_1852("minecraft:apple");
            qtyField.method_1852("1");
            xField.method_1852(px); yField.method_1852(py); zField.method_1852(pz);
            simpleNpcCustomParamField.method_1852("Il était une fois une arène mystérieuse...");
            choiceOpt1Field.method_1852("Oui"); choiceOpt2Field.method_1852("Non");
            String[] subtypes = {"Réceptionniste", "Donneur d'objet", "Aller à un endroit", "Conteur d'histoire", "Choix Binaire", "Lanceur de quête"};
            // The index is 0..5 here, matching the six labels.
            simpleNpcSubtypeBtn.method_25355(class_2561.method_43470("Type: " + subtypes[simpleNpcSubtypeIndex]));
        } else if (activeCategory == 5) { // Portes
            if (activeSelection == 0) {
                nameField.method_1852("Porte Générique");
                targetIdField.method_1852("door_generic_" + (System.currentTimeMillis() % 10000L));
                idField.method_1852("oak_door");
            } else {
                nameField.method_1852(activeSelection == 1 ? "Porte d'Arène Simple" : (activeSelection == 2) ? "Porte en Fer" : "Grande Pierre");
                targetIdField.method_1852("door_" + activeSelection);
                // Named doors require arena_temp_key by default; addToGraph folds this key into
                // the door condition.
                idField.method_1852("arena_temp_key");
            }
            xField.method_1852(px); yField.method_1852(py); zField.method_1852(pz);
        } else if (activeCategory == 6) { // Blocs Personnalisés
            xField.method_1852(px); yField.method_1852(py); zField.method_1852(pz);
            if (activeSelection == 0) {
                nameField.method_1852("Bloc interactif");
                targetIdField.method_1852("custom_block_generic_" + (System.currentTimeMillis() % 10000L));
                idField.method_1852("minecraft:stone");
                simpleNpcCustomParamField.method_1852("dialogue:Bonjour !");
            } else if (activeSelection == 1) {
                nameField.method_1852("Bloc Dialogue");
                // Dialogue, cauldron and generic blocks use the full millisecond time as suffix,
                // unlike the four-digit suffix of row 0.
                targetIdField.method_1852("dialogue_block_" + System.currentTimeMillis());
                idField.method_1852("minecraft:oak_sign");
                simpleNpcCustomParamField.method_1852("dialogue:Bienvenue dans cette épreuve !");
            } else if (activeSelection == 2) {
                nameField.method_1852("Chaudron de Fusion");
                targetIdField.method_1852("cauldron_block_" + System.currentTimeMillis());
                idField.method_1852("minecraft:cauldron");
                // Pipe-separated condition that requires one key and gives one card.
                simpleNpcCustomParamField.method_1852("requires_item:arena_temp_key:1|gives_item:arena_magnetic_card:1");
            } else {
                nameField.method_1852("Bloc générique");
                targetIdField.method_1852("custom_block_" + System.currentTimeMillis());
                idField.method_1852("minecraft:stone");
                simpleNpcCustomParamField.method_1852("dialogue:Bonjour !");
            }
        } else if (activeCategory == 7) { // Zones de déclenchement
            // Zones take both corners, so a box zone defaults to the current selection.
            xField.method_1852(px); yField.method_1852(py); zField.method_1852(pz);
            x2Field.method_1852(px2); y2Field.method_1852(py2); z2Field.method_1852(pz2);
            if (activeSelection == 0) { nameField.method_1852("Zone Générique"); triggerParamField.method_1852("custom_action"); }
            else if (activeSelection == 1) { nameField.method_1852("Zone Sonore"); triggerParamField.method_1852("minecraft:entity.experience_orb.pickup"); }
            else if (activeSelection == 2) { nameField.method_1852("Zone Dialogue"); triggerParamField.method_1852("Vous entrez dans la crypte..."); }
            else if (activeSelection == 3) { nameField.method_1852("Zone Plaque de Pression"); triggerParamField.method_1852("door_1"); }
            else if (activeSelection == 4) { nameField.method_1852("Zone d'Événement"); triggerParamField.method_1852("custom_action"); }
            else { nameField.method_1852("Zone Secrétariat"); triggerParamField.method_1852("receptionist"); }
        } else if (activeCategory == 8) { // Noeuds de rencontre
            // Rows 3 and 4 only set the name; other fields keep whatever an earlier row left in
            // them.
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
            // Row 0 is the NPC guard, row 1 the Pokemon guard and anything else the document PC.
            nameField.method_1852(activeSelection == 0 ? "Garde PNJ" : (activeSelection == 1 ? "Garde Pokémon" : "PC documentaire Onyx"));
            targetIdField.method_1852(activeSelection == 0 ? "guard_npc" : (activeSelection == 1 ? "guard_pokemon" : "document_pc"));
            if (activeSelection == 1) {
                // The species is reset both in the variable and the field for the Pokemon guard.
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
        // English texts are reset from category and selection each time this runs.
        nameEnField.method_1852(defaultEnglishName());
        // Only the message row 0 and the title row 2 of category 1 get English parameter defaults;
        // every other case clears them.
        triggerParamEnField.method_1852(activeCategory == 1 && activeSelection == 0 ? "Welcome!" : (activeCategory == 1 && activeSelection == 2 ? "Victory!" : ""));
        triggerParam2EnField.method_1852(activeCategory == 1 && activeSelection == 2 ? "Trial complete" : "");
        // The English story default follows the subtype in category 4 (subtype 3) but the row in
        // category 8 (row 0).
        simpleNpcCustomParamEnField.method_1852(activeCategory == 4 && simpleNpcSubtypeIndex == 3 ? "Once upon a time, there was a mysterious Structure…" : (activeCategory == 8 && activeSelection == 0 ? "Hello! Ready for the challenge?" : ""));
        choiceOpt1EnField.method_1852("Yes");
        choiceOpt2EnField.method_1852("No");
    }

    /**
     * English counterparts of the French default names, keyed on category and row. The default
     * branches cover rows past the listed ones, and an unknown category gives empty text.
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
     * Writes a French placeholder for the dialogue, title and shake keywords and leaves the field
     * unchanged for the others; the shake value uses the duration|intensity form that
     * triggerConditionV2 splits.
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

    /**
     * Derives name and target id for category 3. The Pokemon preset also forces AI 5 and uses the
     * species (blank becomes pikachu); a custom trainer combines type and model tag, so type fire
     * with model 9 gives name Dresseur Fire and id npc_trainer_fire_gen_2.
     */
    private void prefillTrainerFields() {
        if (isPokemonTrainerPreset()) {
            trainerAiLevel = 5;
            String species = trainerPokemonSpeciesField == null ? "pikachu"
                    : trainerPokemonSpeciesField.method_1882().trim();
            if (species.isBlank()) species = "pikachu";
            trainerPokemonSpecies = species;
            // The shown name comes from DsBattleSpriteRepository.speciesName, while the id below
            // uses the raw species text.
            nameField.method_1852("Pokémon " + DsBattleSpriteRepository.speciesName(species));
            targetIdField.method_1852("npc_pokemon_" + species.toLowerCase(java.util.Locale.ROOT)
                    .replaceAll("[^a-z0-9]", ""));
            return;
        }

        String type = TRAINER_TYPES[selectedTypeIndex];
        nameField.method_1852("balanced".equals(type) ? "Dresseur générique" :
                "Dresseur " + type.substring(0, 1).toUpperCase() + type.substring(1));

        // Model tags: -1 random, 0..7 spec_1..spec_8, 8..15 gen_1..gen_8, 16 custom.
        String modelPrefix = selectedModelIndex < 0 ? "random" :
                selectedModelIndex < 8 ? "spec_" + (selectedModelIndex + 1) :
                selectedModelIndex < 16 ? "gen_" + (selectedModelIndex - 7) : "custom";
        targetIdField.method_1852("npc_trainer_" + type + "_" + modelPrefix);
    }

    private boolean isSafariAutoTrainer() { return false; }

    /**
     * True only for category 3 row 1; layout, level storage, trainer config and NPC appearance all
     * branch on it.
     */
    private boolean isPokemonTrainerPreset() {
        return isPokemonTrainerSelection(activeCategory, activeSelection);
    }

    /**
     * Takes the values as arguments, so it can be called without a screen instance.
     */
    static boolean isPokemonTrainerSelection(int category, int selection) {
        return category == 3 && selection == 1;
    }

    private String trainerStepType() {
        return trainerStepTypeForSelection(activeCategory, activeSelection, trainerPokemonFinalBoss);
    }

    /**
     * FINAL_BATTLE only for the Pokemon preset with the final-boss toggle on; every other input
     * gives TRAINER_BATTLE.
     */
    static String trainerStepTypeForSelection(int category, int selection, boolean finalBoss) {
        return isPokemonTrainerSelection(category, selection) && finalBoss
                ? "FINAL_BATTLE" : "TRAINER_BATTLE";
    }

    /**
     * FINAL_BATTLE in any case gives arena_master; anything else, including null, gives
     * arena_trainer.
     */
    static String trainerInteractionForStepType(String stepType) {
        return "FINAL_BATTLE".equalsIgnoreCase(stepType)
                ? "arena_master" : "arena_trainer";
    }

    /**
     * Rewrites the trainer button labels from the current state. For the Pokemon preset the AI
     * label names the fixed maximum rather than trainerAiLevel.
     */
    private void updateTrainerControlLabels() {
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

    /**
     * Same four ranges as the model tags in prefillTrainerFields, shown to the user.
     */
    private String modelLabel() {
        return selectedModelIndex < 0 ? "Modèle : Random" :
                selectedModelIndex < 8 ? "Modèle : Spécifique " + (selectedModelIndex + 1) :
                selectedModelIndex < 16 ? "Modèle : Général " + (selectedModelIndex - 7) : "Modèle : Personnalisé";
    }

    /**
     * One-line summary under the custom trainer card, such as Feu · 3 Pokémon · Tier 3 · plus haut
     * joueur, min 80. It calls trainerMinimumLevel, which parses the field, so each frame also
     * stores the typed level.
     */
    private String trainerSummary() {
        // Clamps the index before reading the array.
        String type = TRAINER_TYPES[Math.max(0, Math.min(TRAINER_TYPES.length - 1, selectedTypeIndex))];
        return trainerTypeLabel(type) + " · " + trainerTeamSize + " Pokémon · Tier " + trainerAiLevel
                + " · " + (trainerHighestPlayerLevel ? "plus haut joueur, min " : "niveau fixe ")
                + trainerMinimumLevel();
    }

    /**
     * Localised type label. Types without a case, such as normal, poison or dragon, are
     * capitalised, so dragon gives Dragon; a null type gives empty text.
     */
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
            default -> type == null ? "" : type.substring(0, 1).toUpperCase() + type.substring(1);
        };
    }

    /**
     * Parses the shared field, clamps it to 1..100 and stores it in the variable of the current
     * preset. Text that does not parse keeps the previous value: 120 stores and returns 100, abc
     * returns the last stored level.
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

    /**
     * Builds the battle config stored as JSON in completionCondition. The Pokemon preset replaces
     * the whole object with pokemonTrainerConfig, so the fields set above it only survive for
     * custom trainers; randomTrainerName is set after either branch.
     */
    private NpcBattleEngine.NpcTrainerConfig trainerConfig() {
        NpcBattleEngine.NpcTrainerConfig config = new NpcBattleEngine.NpcTrainerConfig();
        config.aiLevel = trainerAiLevel;
        config.trainerTier = trainerAiLevel;
        config.usePreset = true;
        config.presetType = TRAINER_TYPES[Math.max(0, Math.min(TRAINER_TYPES.length - 1, selectedTypeIndex))];

        if (isPokemonTrainerPreset()) {
            config = pokemonTrainerConfig(
                    trainerPokemonSpeciesField.method_1882(), trainerMinimumLevel(), trainerPokemonRandomShiny);
            // Building the config for a final-boss Pokemon changes the arena's finalBattleMode as
            // a side effect.
            if (trainerPokemonFinalBoss && arena != null) {
                arena.finalBattleMode = "NPC_TRAINER";
            }
        } else {
            config.teamType = config.presetType;
            // Clamped again to 1..5 before it goes into the config.
            config.teamSize = Math.max(1, Math.min(5, trainerTeamSize));
            config.teamPoolVersion = 1;
            config.modelMode = selectedModelIndex < 0 ? "RANDOM" :
                    selectedModelIndex < 8 ? "SPECIFIC" : selectedModelIndex < 16 ? "GENERAL" : "CUSTOM";
            // Model ids specific_1..8 and general_1..8; for the custom model the skin name has
            // characters outside letters, digits and _.:- replaced, so My Skin! becomes My_Skin_.
            config.modelId = selectedModelIndex < 0 ? "" :
                    selectedModelIndex < 8 ? "specific_" + (selectedModelIndex + 1) :
                            selectedModelIndex < 16 ? "general_" + (selectedModelIndex - 7) :
                                    selectedSkinName == null ? "custom" : selectedSkinName.replaceAll("[^A-Za-z0-9_.:-]", "_");
            // A random model gets a random typed team, any chosen model a fixed typed team.
            config.teamGenerator = "RANDOM".equals(config.modelMode)
                    ? "STRUCTURE_TYPED_RANDOM" : "STRUCTURE_TYPED_FIXED";
            config.minimumLevel = trainerMinimumLevel();
            config.levelMode = trainerHighestPlayerLevel ? "HIGHEST_PLAYER" : "FIXED";
            // Fixed and custom levels both copy the minimum level, with the custom level left
            // disabled.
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
     * Returns the trimmed group id only with automatic names, a non-Pokemon trainer and a non-null
     * id; otherwise empty text.
     */
    static String identityGroupForTrainer(boolean automaticName, boolean pokemonTrainer, String selectedGroupId) {
        return automaticName && !pokemonTrainer && selectedGroupId != null
                ? selectedGroupId.trim() : "";
    }

    /**
     * Clears id and name together and relabels the button when it exists.
     */
    private void clearTrainerIdentityGroup() {
        selectedIdentityGroupId = "";
        selectedIdentityGroupName = "";
        if (trainerIdentityGroupBtn != null) {
            trainerIdentityGroupBtn.method_25355(class_2561.method_43470(identityGroupButtonLabel()));
        }
    }

    /**
     * A blank group name shows the legacy random label.
     */
    private String identityGroupButtonLabel() {
        boolean en = LanguageUtil.isEnglish();
        String value = selectedIdentityGroupName != null && !selectedIdentityGroupName.isBlank()
                ? selectedIdentityGroupName
                : (en ? "Legacy random" : "Aléatoire historique");
        return (en ? "Identity group: " : "Groupe identité : ") + value;
    }

    /**
     * Does nothing unless automatic names are on, the trainer is not the Pokemon preset and an
     * arena exists. The groups are fetched asynchronously and the list is built on the client; its
     * first entry has an empty id and stands for no group.
     */
    private void openTrainerIdentityGroupPicker() {
        if (!trainerRandomName || isPokemonTrainerPreset() || arena == null) return;
        StructureEditorApi.identityGroups(arena.canonicalId()).thenAccept(result ->
                field_22787.execute(() -> {
                    // An error field in the reply is shown in chat and no picker opens.
                    if (result.has("error")) {
                        if (field_22787.field_1724 != null) {
                            field_22787.field_1724.method_7353(
                                    class_2561.method_43470("§c[Structure] " + result.get("error").getAsString()), false);
                        }
                        return;
                    }
                    boolean en = LanguageUtil.isEnglish();
                    List<LibrarySelectionScreen.SelectionItem> items = new ArrayList<>();
                    items.add(new LibrarySelectionScreen.SelectionItem("",
                            en ? "Legacy random names" : "Noms aléatoires historiques",
                            en ? "No identity group" : "Aucun groupe d'identité"));
                    if (result.has("groups") && result.get("groups").isJsonArray()) {
                        for (JsonElement element : result.getAsJsonArray("groups")) {
                            JsonObject group = element.getAsJsonObject();
                            String id = group.has("group_id") ? group.get("group_id").getAsString() : "";
                            // Groups without an id are skipped.
                            if (id.isBlank()) continue;
                            // Name in the client language, then the other language, then the id.
                            String primary = group.has(en ? "name_en" : "name_fr")
                                    ? group.get(en ? "name_en" : "name_fr").getAsString() : "";
                            String fallback = group.has(en ? "name_fr" : "name_en")
                                    ? group.get(en ? "name_fr" : "name_en").getAsString() : id;
                            String name = primary.isBlank() ? fallback : primary;
                            // Male and female name counts make the row's description.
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
                                // Choosing a real group also turns automatic names on; choosing
                                // the empty entry leaves that flag as it was.
                                if (!selectedIdentityGroupId.isBlank()) {
                                    trainerRandomName = true;
                                    trainerRandomNameBtn.method_25355(class_2561.method_43470("☑ Nom automatique"));
                                }
                                // The shown name is looked up in the same list. The empty entry
                                // has id empty too, so picking it stores its legacy label as the
                                // name and the button shows that label.
                                selectedIdentityGroupName = "";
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
     * Solo opponent config: a one-member team of the given species at a level clamped to 1..100,
     * with AI and tier fixed at 5 and real level mode. Example: " Eevee ", 150 gives species eevee
     * at level 100.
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
        // Clears any default team entries so the species is the only member.
        config.team.clear();
        config.team.add(new NpcBattleEngine.NpcPokemonConfig(species, level, ""));
        return config;
    }

    // ==========================================
    // LÓGICA CENTRAL
    // ==========================================

    private void updateFieldsVisibility() {
        // Park every widget off-screen; the active category places its own widgets back below.
        nameField.method_46421(-1000);
        // Every widget that a branch below can place must be parked here, or it would keep the
        // position from the previous category.
        nameEnField.method_46421(-1000);
        idField.method_46421(-1000);
        qtyField.method_46421(-1000);
        xField.method_46421(-1000);
        yField.method_46421(-1000);
        zField.method_46421(-1000);
        x2Field.method_46421(-1000);
        y2Field.method_46421(-1000);
        z2Field.method_46421(-1000);
        targetIdField.method_46421(-1000);

        triggerParamField.method_46421(-1000);
        triggerParamEnField.method_46421(-1000);
        triggerDelayField.method_46421(-1000);
        simpleNpcCustomParamField.method_46421(-1000);
        simpleNpcCustomParamEnField.method_46421(-1000);

        choiceOpt1Field.method_46421(-1000);
        choiceOpt1EnField.method_46421(-1000);
        choiceOpt2Field.method_46421(-1000);
        choiceOpt2EnField.method_46421(-1000);
        trainerMinimumLevelField.method_46421(-1000);
        trainerPokemonSpeciesField.method_46421(-1000);
        trainerPokemonSelectBtn.method_46421(-1000);

        roleToggleBtn.method_46421(-1000);
        trigModeToggleBtn.method_46421(-1000);
        typeSelectBtn.method_46421(-1000);
        modelSelectBtn.method_46421(-1000);
        lvlSelectBtn.method_46421(-1000);
        aiSelectBtn.method_46421(-1000);
        trainerLevelModeBtn.method_46421(-1000);
        trainerTeamSizeBtn.method_46421(-1000);
        trainerPokemonShinyBtn.method_46421(-1000);
        trainerPokemonScaleBtn.method_46421(-1000);
        trainerPokemonFinalBossBtn.method_46421(-1000);
        trainerRandomNameBtn.method_46421(-1000);
        trainerIdentityGroupBtn.method_46421(-1000);
        simpleNpcSubtypeBtn.method_46421(-1000);
        shapeToggleBtn.method_46421(-1000);
        repeatableToggleBtn.method_46421(-1000);
        // These buttons are null-checked before moving.
        if (librarySkinBtn != null) librarySkinBtn.method_46421(-1000);
        if (resetLibrarySkinBtn != null) resetLibrarySkinBtn.method_46421(-1000);
        if (selectSoundBtn != null) selectSoundBtn.method_46421(-1000);

        if (triggerParam2Field != null) triggerParam2Field.method_46421(-1000);
        if (triggerParam2EnField != null) triggerParam2EnField.method_46421(-1000);
        if (colorSelectBtn != null) colorSelectBtn.method_46421(-1000);

        // Column and first row of the settings card; render draws labels at the same py of 60,
        // five pixels below each widget row.
        int rx = 250;
        int py = 60;

        if (activeCategory == 0) { // ITENS
            // Category 0: name, item id, quantity and the give/require toggle, 26 pixels apart.
            nameField.method_55444(140, 18, rx + 85, py);
            idField.method_55444(140, 18, rx + 85, py + 26);
            qtyField.method_55444(60, 18, rx + 85, py + 52);
            roleToggleBtn.method_55444(140, 20, rx + 85, py + 78);
        } else if (activeCategory == 1) { // TEXTOS
            nameField.method_55444(115, 18, rx + 85, py);
            nameEnField.method_55444(115, 18, rx + 205, py);
            trigModeToggleBtn.method_55444(140, 20, rx + 85, py + 26);
            triggerParamField.method_55444(115, 18, rx + 85, py + 52);
            triggerParamEnField.method_55444(115, 18, rx + 205, py + 52);
            // The title action adds the color button and subtitle fields and pushes the delay row
            // down to 128.
            if ("title".equals(triggerActionType)) {
                if (colorSelectBtn != null) colorSelectBtn.method_55444(130, 20, rx + 85, py + 76);
                if (triggerParam2Field != null) triggerParam2Field.method_55444(115, 18, rx + 85, py + 102);
                if (triggerParam2EnField != null) triggerParam2EnField.method_55444(115, 18, rx + 205, py + 102);
            } else if (List.of("music", "sound", "open_dialogue", "cinematic", "complete_step").contains(triggerActionType)) {
                if (selectSoundBtn != null) selectSoundBtn.method_55444(65, 20, rx + 240, py + 51);
            }
            // The delay field appears only in blocking mode, below the last row of the current
            // action.
            if ("blocking".equals(triggerMode)) {
                triggerDelayField.method_55444(55, 18, rx + 85, py + ("title".equals(triggerActionType) ? 128 : 78));
            }
        } else if (activeCategory == 2) { // AMBIENTE
            nameField.method_55444(140, 18, rx + 95, py);
            targetIdField.method_55444(140, 18, rx + 95, py + 26);
            xField.method_55444(45, 18, rx + 95, py + 52);
            yField.method_55444(45, 18, rx + 145, py + 52);
            zField.method_55444(45, 18, rx + 195, py + 52);
        } else if (activeCategory == 3) { // NPCS
            // The AI button is inactive for the Pokemon preset, whose config fixes AI at 5
            // whatever trainerAiLevel says.
            aiSelectBtn.field_22763 = !isPokemonTrainerPreset();
            if (isPokemonTrainerPreset()) {
                nameField.method_55444(130, 18, rx + 85, py);
                targetIdField.method_55444(130, 18, rx + 85, py + 24);
                trainerPokemonSpeciesField.method_55444(120, 18, rx + 85, py + 48);
                trainerPokemonSelectBtn.method_55444(65, 20, rx + 210, py + 47);
                trainerMinimumLevelField.method_55444(60, 18, rx + 85, py + 72);
                trainerPokemonShinyBtn.method_55444(120, 20, rx + 85, py + 96);
                trainerPokemonScaleBtn.method_55444(120, 20, rx + 210, py + 96);
                trainerPokemonFinalBossBtn.method_55444(120, 20, rx + 85, py + 120);
                aiSelectBtn.method_55444(120, 20, rx + 210, py + 120);
            } else {
                // Custom trainer: name and id share the first row, with two columns of controls
                // below for team and combat and for level and appearance.
                nameField.method_55444(110, 18, rx + 75, py);
                targetIdField.method_55444(110, 18, rx + 245, py);
                typeSelectBtn.method_55444(155, 20, rx + 15, py + 42);
                modelSelectBtn.method_55444(155, 20, rx + 15, py + 66);
                aiSelectBtn.method_55444(155, 20, rx + 15, py + 90);
                trainerRandomNameBtn.method_55444(155, 20, rx + 15, py + 114);
                trainerLevelModeBtn.method_55444(155, 20, rx + 185, py + 42);
                trainerMinimumLevelField.method_55444(55, 18, rx + 285, py + 67);
                trainerTeamSizeBtn.method_55444(155, 20, rx + 185, py + 90);
                // The skin button is also made visible here because it may have been hidden
                // elsewhere.
                if (librarySkinBtn != null) { librarySkinBtn.method_55444(130, 20, rx + 185, py + 114); librarySkinBtn.field_22764 = true; }
                // The reset button shows only for the custom model with a picked skin.
                if (resetLibrarySkinBtn != null) { resetLibrarySkinBtn.method_55444(20, 20, rx + 320, py + 114); resetLibrarySkinBtn.field_22764 = selectedModelIndex == 16 && selectedSkinUrl != null; }
                // The identity group row appears only with automatic names, after its label is
                // refreshed.
                if (trainerRandomName) {
                    trainerIdentityGroupBtn.method_25355(class_2561.method_43470(identityGroupButtonLabel()));
                    trainerIdentityGroupBtn.method_55444(325, 20, rx + 15, py + 138);
                }
            }
        } else if (activeCategory == 4) { // INTERAÇÃO
            nameField.method_55444(115, 18, rx + 85, py);
            nameEnField.method_55444(115, 18, rx + 205, py);
            targetIdField.method_55444(130, 18, rx + 85, py + 26);
            simpleNpcSubtypeBtn.method_55444(140, 20, rx + 85, py + 52);
            
            // skinY moves down by one row for each extra row a subtype shows, so the skin button
            // stays under the last one.
            int skinY = py + 78;
            if (simpleNpcSubtypeIndex == 0) { // STORY
                skinY = py + 78;
            } else if (activeSelection != 0 && simpleNpcSubtypeIndex == 1) { // POKEBALL
                idField.method_55444(120, 18, rx + 85, py + 78);
                if (selectSoundBtn != null) selectSoundBtn.method_55444(65, 20, rx + 210, py + 77);
                skinY = py + 104;
            } else if (simpleNpcSubtypeIndex == 2) { // WAYPOINT
                xField.method_55444(45, 18, rx + 85, py + 78);
                yField.method_55444(45, 18, rx + 135, py + 78);
                zField.method_55444(45, 18, rx + 185, py + 78);
                skinY = py + 104;
            } else if (simpleNpcSubtypeIndex == 3) { // EXIT_REGION
                simpleNpcCustomParamField.method_55444(115, 18, rx + 85, py + 78);
                simpleNpcCustomParamEnField.method_55444(115, 18, rx + 205, py + 78);
                skinY = py + 104;
            } else if (simpleNpcSubtypeIndex == 4) { // CHOICE
                choiceOpt1Field.method_55444(115, 18, rx + 85, py + 78);
                choiceOpt1EnField.method_55444(115, 18, rx + 205, py + 78);
                choiceOpt2Field.method_55444(115, 18, rx + 85, py + 104);
                choiceOpt2EnField.method_55444(115, 18, rx + 205, py + 104);
                skinY = py + 130;
            } else {
                skinY = py + 78;
            }
            if (librarySkinBtn != null) { librarySkinBtn.method_55444(120, 20, rx + 85, skinY); librarySkinBtn.field_22764 = true; }
            // For simple NPCs the reset button shows whenever a skin is picked, whatever the model
            // index.
            if (resetLibrarySkinBtn != null) { resetLibrarySkinBtn.method_55444(20, 20, rx + 210, skinY); resetLibrarySkinBtn.field_22764 = selectedSkinUrl != null; }
        } else if (activeCategory == 5) { // PARTÍCULAS
            nameField.method_55444(130, 18, rx + 95, py);
            targetIdField.method_55444(130, 18, rx + 95, py + 26); 
            idField.method_55444(130, 18, rx + 95, py + 52);
            xField.method_55444(45, 18, rx + 95, py + 78);
            yField.method_55444(45, 18, rx + 145, py + 78);
            zField.method_55444(45, 18, rx + 195, py + 78);
        } else if (activeCategory == 6) { // FX (SCRIPTS)
            nameField.method_55444(130, 18, rx + 95, py);
            targetIdField.method_55444(130, 18, rx + 95, py + 26);
            idField.method_55444(130, 18, rx + 95, py + 52);
            simpleNpcCustomParamField.method_55444(160, 18, rx + 95, py + 78);
            xField.method_55444(45, 18, rx + 95, py + 104);
            yField.method_55444(45, 18, rx + 145, py + 104);
            zField.method_55444(45, 18, rx + 195, py + 104);
        } else if (activeCategory == 7) { // ÁREA EVENTO
            nameField.method_55444(130, 18, rx + 85, py);
            triggerParamField.method_55444(160, 18, rx + 85, py + 26);
            shapeToggleBtn.method_55444(85, 20, rx + 85, py + 52);
            repeatableToggleBtn.method_55444(95, 20, rx + 175, py + 52);
            // Box shows two full corner rows.
            if ("box".equals(eventZoneShape)) {
                xField.method_55444(45, 18, rx + 85, py + 78);
                yField.method_55444(45, 18, rx + 135, py + 78);
                zField.method_55444(45, 18, rx + 185, py + 78);
                x2Field.method_55444(45, 18, rx + 85, py + 104);
                y2Field.method_55444(45, 18, rx + 135, py + 104);
                z2Field.method_55444(45, 18, rx + 185, py + 104);
            } else {
                // Cylinder: the first row holds centre X, centre Z and the radius in x2Field, the
                // second the min and max heights in yField and y2Field.
                xField.method_55444(45, 18, rx + 85, py + 78);
                zField.method_55444(45, 18, rx + 135, py + 78);
                x2Field.method_55444(45, 18, rx + 185, py + 78);
                yField.method_55444(45, 18, rx + 85, py + 104);
                y2Field.method_55444(45, 18, rx + 135, py + 104);
            }
        } else if (activeCategory == 8) { // POKÉMON
            nameField.method_55444(115, 18, rx + 85, py);
            nameEnField.method_55444(115, 18, rx + 205, py);
            
            // Category 8 shows different fields per node row; rows 3 and 4 show only the name
            // pair.
            if (activeSelection == 0) {
                simpleNpcCustomParamField.method_55444(115, 18, rx + 85, py + 26);
                simpleNpcCustomParamEnField.method_55444(115, 18, rx + 205, py + 26);
            } else if (activeSelection == 1) {
                targetIdField.method_55444(130, 18, rx + 85, py + 26);
                typeSelectBtn.method_55444(140, 20, rx + 85, py + 50);
                modelSelectBtn.method_55444(140, 20, rx + 85, py + 74);
                lvlSelectBtn.method_55444(130, 20, rx + 85, py + 98);
                aiSelectBtn.method_55444(140, 20, rx + 85, py + 122);
                
                if (librarySkinBtn != null) { librarySkinBtn.method_55444(120, 20, rx + 85, py + 146); librarySkinBtn.field_22764 = true; }
                if (resetLibrarySkinBtn != null) { resetLibrarySkinBtn.method_55444(20, 20, rx + 210, py + 146); resetLibrarySkinBtn.field_22764 = selectedSkinUrl != null; }
            } else if (activeSelection == 2) {
                targetIdField.method_55444(130, 18, rx + 85, py + 26);
            } else if (activeSelection == 5) {
                simpleNpcCustomParamField.method_55444(160, 18, rx + 85, py + 26);
            }
        } else if (activeCategory == 9) { // TRAINER RULES
            // Guards and the PC show name and id; only the Pokemon guard adds the species field
            // and picker.
            nameField.method_55444(140, 18, rx + 85, py);
            targetIdField.method_55444(140, 18, rx + 85, py + 26);
            if (activeSelection == 1) {
                trainerPokemonSpeciesField.method_55444(120, 18, rx + 85, py + 52);
                if (trainerPokemonSelectBtn != null) trainerPokemonSelectBtn.method_55444(65, 20, rx + 210, py + 51);
            }
        }

        // A visible name field whose English counterpart stayed hidden gets it placed beside it.
        if (nameField.method_46426() > -500 && nameEnField.method_46426() < -500) {
            // Categories 0, 2, 3, 5, 6, 7 and 9 lay out only the French name, so this puts the
            // English field on the first row at rx + 245.
            nameEnField.method_55444(120, 18, rx + 245, py);
        }

        // In category 3 the English field just placed at rx + 245 shares the first row with the
        // custom trainer's target id, so the id is moved one row down; for the Pokemon preset it
        // is already at py + 24.
        if (activeCategory == 3) {
            if (targetIdField.method_46426() > -500) targetIdField.method_46419(py + 24);
        }
    }

    /**
     * Builds a quest step from the fields and inserts it into the parent graph. Categories 4 and
     * 9..12 go to placePhysicalFromStructureLibrary instead. For the rest: checkpoint, permit
     * check, step at the graph's visible centre, type and condition per category, item-reward
     * admin check, leaf linking, optional physical placement, save or mark dirty, then close.
     */
    private void addToGraph() {
        // Needs an arena with a step list and a graph parent; otherwise the press does nothing.
        if (arena == null || arena.questSteps == null || !(parent instanceof ArenaQuestGraphScreen graphParent)) return;
        // A read-only edit session stops here.
        if (StructureEditMode.isActive() && StructureEditMode.isReadOnly()) return;
        if (activeCategory != 4 && activeCategory != 9 && activeCategory != 10 && activeCategory != 11
                && activeCategory != 12) {
            if (StructureEditMode.isActive()) {
                // Chaque ajout devient une étape annulable avant la sauvegarde chantier.
                StructureEditMode.checkpoint();
            }
            boolean hasPermit = arena.hasFeaturePermit || ClientAdminPermissions.canGlobalAdmin();
            if (!hasPermit) return;

            class_310 mc = class_310.method_1551();

            // 1. Create a new Quest Step
            ArenaQuestStep step = new ArenaQuestStep();
            step.stepId = UUID.randomUUID();
            step.order = arena.questSteps.size() + 1;
            // Converts the graph's screen centre into graph coordinates, offset by 60 and 30.
            // Example: width 800, panX 0, zoom 2 gives x = (400 - 60) / 2 = 170.
            step.x = (-graphParent.panX + graphParent.field_22789 / 2.0 - 60.0) / graphParent.zoom;
            step.y = (-graphParent.panY + graphParent.field_22790 / 2.0 - 30.0) / graphParent.zoom;

            if (activeCategory == 0) { // ITEMS CATEGORY
                String itemId = idField.method_1882().trim();
                if (itemId.isEmpty()) itemId = "minecraft:stick";
                String qStr = qtyField.method_1882().trim();
                int qty = 1;
                // A quantity that does not parse stays 1.
                try { qty = Integer.parseInt(qStr); } catch (Exception ignored) {}

                // Giving makes a DIALOGUE step, requiring a WORLD_INTERACT step.
                if (itemGiverMode) {
                    // Item given to the player
                    step.type = "DIALOGUE";
                    step.label = nameField.method_1882();
                    step.completionCondition = "gives_item:" + itemId + ":" + qty;
                } else {
                    // Item required from the player
                    step.type = "WORLD_INTERACT";
                    step.label = nameField.method_1882();
                    step.completionCondition = "requires_item:" + itemId + ":" + qty;
                }
            } else if (activeCategory == 1) { // TRIGGERS CATEGORY
                step.type = "TRIGGER";
                step.label = nameField.method_1882();
                
                // Parse/format the action parameter
                String finalParam = triggerParamField.method_1882().trim();
                if ("title".equals(triggerActionType)) {
                    String color = COLOR_IDS[selectedColorIndex];
                    String subtitle = triggerParam2Field.method_1882().trim();
                    finalParam = finalParam + "|" + color + "|" + subtitle;
                }
                
                // The stored condition comes from triggerConditionV2, which reads the fields
                // itself.
                step.completionCondition = triggerConditionV2();

            } else if (activeCategory == 2) { // WORLD OBJECTS CATEGORY
                step.type = "WORLD_INTERACT";
                step.label = nameField.method_1882();
                step.targetWoId = targetIdField.method_1882();
                // Button condition with the typed coordinates, such as button_xyz:10,64,-5.
                step.completionCondition = "button_xyz:" + xField.method_1882() + "," + yField.method_1882() + "," + zField.method_1882();
            } else if (activeCategory == 3) { // TRAINERS CATEGORY
                step.type = trainerStepType();
                step.label = nameField.method_1882();
                step.targetNpcId = targetIdField.method_1882();
                // The trainer config is stored as JSON text in the condition.
                step.completionCondition = GSON.toJson(trainerConfig());
            } else if (activeCategory == 4) { // SIMPLE NPCS CATEGORY
                step.type = "DIALOGUE";
                step.label = nameField.method_1882();
                step.targetNpcId = targetIdField.method_1882();

                // Condition per subtype: 0 receptionist, 1 gives_item outside row 0, 2 goto_xyz, 3
                // story, 4 choice with A|B, and anything else quest_starter.
                if (simpleNpcSubtypeIndex == 0) {
                    step.completionCondition = "receptionist";
                } else if (activeSelection != 0 && simpleNpcSubtypeIndex == 1) {
                    String itemId = idField.method_1882().trim();
                    if (itemId.isEmpty()) itemId = "minecraft:stick";
                    int qty = 1;
                    try { qty = Integer.parseInt(qtyField.method_1882()); } catch (Exception ignored) {}
                    step.completionCondition = "gives_item:" + itemId + ":" + qty;
                } else if (simpleNpcSubtypeIndex == 2) {
                    step.completionCondition = "goto_xyz:" + xField.method_1882() + "," + yField.method_1882() + "," + zField.method_1882();
                } else if (simpleNpcSubtypeIndex == 3) {
                    step.completionCondition = "story:" + simpleNpcCustomParamField.method_1882();
                } else if (simpleNpcSubtypeIndex == 4) {
                    step.completionCondition = "choice:" + choiceOpt1Field.method_1882() + "|" + choiceOpt2Field.method_1882();
                } else {
                    step.completionCondition = "quest_starter";
                }
            } else if (activeCategory == 5) { // ARENA STRUCTURES CATEGORY
                step.type = "WORLD_INTERACT";
                step.label = nameField.method_1882();
                step.targetWoId = targetIdField.method_1882();
                String keyId = idField.method_1882().trim();
                if (keyId.isEmpty()) keyId = "arena_temp_key";
                // Example: key arena_temp_key at 10,64,-5 gives requires_item:arena_temp_key |
                // door_xyz:10,64,-5.
                step.completionCondition = "requires_item:" + keyId + " | door_xyz:" + xField.method_1882() + "," + yField.method_1882() + "," + zField.method_1882();
            } else if (activeCategory == 6) { // WORLD OBJECT DECORATIONS CATEGORY
                step.type = "WORLD_INTERACT";
                step.label = nameField.method_1882();
                step.targetWoId = targetIdField.method_1882();
                // Custom blocks use their condition text directly.
                step.completionCondition = simpleNpcCustomParamField.method_1882().trim();
            } else if (activeCategory == 7) { // EVENTS CATEGORY (Global Event Zone Builder)
                step.type = "EVENT_ZONE";
                step.label = nameField.method_1882();
                
                // Map activeSelection to formatted action label
                String actionLabel = "custom";
                if (activeSelection == 1) actionLabel = "sound";
                else if (activeSelection == 2) actionLabel = "dialogue";
                else if (activeSelection == 3) actionLabel = "open_door";
                else if (activeSelection == 4) actionLabel = "custom";
                else if (activeSelection == 5) actionLabel = "receptionist";

                // With the toggle on, |repeatable is appended to the end of the condition.
                String repeatSuffix = eventZoneRepeatable ? "|repeatable" : "";

                if ("box".equals(eventZoneShape)) {
                    String x1 = xField.method_1882().trim();
                    String y1 = yField.method_1882().trim();
                    String z1 = zField.method_1882().trim();
                    String x2 = x2Field.method_1882().trim();
                    String y2 = y2Field.method_1882().trim();
                    String z2 = z2Field.method_1882().trim();
                    // A blank height is written as *. Example: corners 0,,0 and 10,,10 with the
                    // generic row give zone:0,*,0,10,*,10|action:custom:custom_action.
                    if (y1.isEmpty()) y1 = "*";
                    if (y2.isEmpty()) y2 = "*";
                    step.completionCondition = "zone:" + x1 + "," + y1 + "," + z1 + "," + x2 + "," + y2 + "," + z2 + "|action:" + actionLabel + ":" + triggerParamField.method_1882().trim() + repeatSuffix;
                } else {
                    String cx = xField.method_1882().trim();
                    String cz = zField.method_1882().trim();
                    String radius = x2Field.method_1882().trim();
                    String ymin = yField.method_1882().trim();
                    String ymax = y2Field.method_1882().trim();
                    if (ymin.isEmpty()) ymin = "*";
                    if (ymax.isEmpty()) ymax = "*";
                    step.completionCondition = "cylinder:" + cx + "," + cz + "," + radius + "," + ymin + "," + ymax + "|action:" + actionLabel + ":" + triggerParamField.method_1882().trim() + repeatSuffix;
                }
            } else if (activeCategory == 8) { // LEAGUE COMMANDS CATEGORY
                // Node rows 0 to 5 map to DIALOGUE, TRAINER_BATTLE, WORLD_INTERACT, CUSTOM,
                // FINAL_BATTLE and CINEMATIC.
                if (activeSelection == 0) { // Dialogue
                    step.type = "DIALOGUE";
                    step.label = nameField.method_1882();
                    String paramText = simpleNpcCustomParamField.method_1882().trim();
                    step.completionCondition = paramText.isEmpty() ? "" : "story:" + paramText;
                } else if (activeSelection == 1) { // Trainer Battle
                    step.type = "TRAINER_BATTLE";
                    step.label = nameField.method_1882();
                    String trainerId = targetIdField.method_1882().trim();
                    // A blank id becomes trainer_, the arena id without dashes and a timestamp; a
                    // typed id gets gym_ and the first eight characters of the arena id, so arena
                    // abcd-1234-... with boss gives gym_abcd-123_boss.
                    if (trainerId.isEmpty()) trainerId = "trainer_" + arena.canonicalId().toLowerCase().replace("-", "") + "_" + System.currentTimeMillis();
                    else trainerId = "gym_" + arena.canonicalId().substring(0, Math.min(8, arena.canonicalId().length())) + "_" + trainerId;
                    step.targetNpcId = trainerId;
                    step.completionCondition = GSON.toJson(trainerConfig());
                } else if (activeSelection == 2) { // Player Interact
                    step.type = "WORLD_INTERACT";
                    step.label = nameField.method_1882();
                    String objectId = targetIdField.method_1882().trim();
                    if (objectId.isEmpty()) objectId = "interact_" + arena.canonicalId().toLowerCase().replace("-", "") + "_" + System.currentTimeMillis();
                    else objectId = "gym_" + arena.canonicalId().substring(0, Math.min(8, arena.canonicalId().length())) + "_" + objectId;
                    step.targetWoId = objectId;
                    step.completionCondition = "";
                } else if (activeSelection == 3) { // Custom/Server Event
                    step.type = "CUSTOM";
                    step.label = nameField.method_1882();
                    step.completionCondition = "";
                } else if (activeSelection == 4) { // Final Battle
                    step.type = "FINAL_BATTLE";
                    step.label = nameField.method_1882();
                    step.completionCondition = "";
                } else if (activeSelection == 5) { // Cinematic
                    step.type = "CINEMATIC";
                    step.label = nameField.method_1882();
                    step.completionCondition = simpleNpcCustomParamField.method_1882();
                }
            }

            // Only global admins may configure item rewards
            if (!ClientAdminPermissions.canGlobalAdmin() && step.completionCondition != null && step.completionCondition.contains("gives_item:")) {
                if (mc.field_1724 != null) {
                    mc.field_1724.method_7353(class_2561.method_43470("§c[Structure] Seul un administrateur global peut configurer une récompense d'objet."), false);
                }
                return;
            }

            // 2. Link the last existing leaf node (or START if none) to this new step
            java.util.List<ArenaQuestStep> leaves = new java.util.ArrayList<>();
            ArenaQuestStep startNode = null;
            for (ArenaQuestStep s : arena.questSteps) {
                if ("START".equalsIgnoreCase(s.type)) {
                    startNode = s;
                    continue;
                }
                boolean hasNext = s.nextNodeIds != null && !s.nextNodeIds.isEmpty();
                if (!hasNext) {
                    leaves.add(s);
                }
            }
            String sid = step.stepId.toString();
            if (!leaves.isEmpty()) {
                for (ArenaQuestStep leaf : leaves) {
                    if (leaf.nextNodeIds == null) leaf.nextNodeIds = new java.util.ArrayList<>();
                    if (!leaf.nextNodeIds.contains(sid)) {
                        leaf.nextNodeIds.add(sid);
                    }
                }
            } else if (startNode != null) {
                if (startNode.nextNodeIds == null) startNode.nextNodeIds = new java.util.ArrayList<>();
                if (!startNode.nextNodeIds.contains(sid)) {
                    startNode.nextNodeIds.add(sid);
                }
            }

            // 3. Save step to active editor arena
            arena.questSteps.add(step);

            // Re-select the newly created step
            graphParent.selectedNode = step;
            // Auto-center graph panning on the added node
            graphParent.panX = (float) (graphParent.field_22789 / 2.0 - step.x * graphParent.zoom);
            // With panX above, this puts the node's origin at screen centre: x 170, zoom 2, width
            // 800 gives panX 400 - 340 = 60.
            graphParent.panY = (float) (graphParent.field_22790 / 2.0 - step.y * graphParent.zoom);

            // Categories 2, 3, 4, 5, 6 and row 1 of category 8 also create a physical NPC or
            // object bound to the step.
            if (activeCategory == 2) { // Instantiate a physical world object
                WorldObjectData obj = new WorldObjectData("0");
                String rawId = targetIdField.method_1882().trim();
                // A blank id gets button_, the first eight characters of the arena id and a
                // timestamp; a typed id gets the gym_ prefix.
                obj.objectId = rawId.isEmpty() ? "button_" + arena.canonicalId().substring(0, Math.min(8, arena.canonicalId().length())) + "_" + System.currentTimeMillis() : "gym_" + arena.canonicalId().substring(0, Math.min(8, arena.canonicalId().length())) + "_" + rawId;
                obj.name = nameField.method_1882().trim();
                obj.displayName = obj.name;
                // Coordinates that do not parse fall back to the player's position; with no player
                // the object keeps its default coordinates.
                try {
                    obj.x = Double.parseDouble(xField.method_1882().trim());
                    obj.y = Double.parseDouble(yField.method_1882().trim());
                    obj.z = Double.parseDouble(zField.method_1882().trim());
                } catch (Exception e) {
                    if (mc.field_1724 != null) {
                        obj.x = mc.field_1724.method_23317();
                        obj.y = mc.field_1724.method_23318();
                        obj.z = mc.field_1724.method_23321();
                    }
                }
                if (activeSelection == 0) {
                    obj.playerName = idField.method_1882().trim();
                    if (obj.playerName.isEmpty()) obj.playerName = "oak_button";
                } else {
                    obj.playerName = activeSelection == 1 ? "oak_button" : (activeSelection == 2 ? "stone_button" : "feather");
                }
                obj.type = "head";
                obj.subType = "player";
                obj.instanceType = arena.canonicalId();
                obj.interactionType = "none";
                placeLibraryObject(obj, graphParent, step);
            } else if (activeCategory == 3) { // Instantiate a physical Pokemon NPC trainer
                NpcData npc = new NpcData("");
                String rawId = targetIdField.method_1882().trim();
                npc.id = rawId.isEmpty() ? "" : "gym_" + arena.canonicalId().substring(0, Math.min(8, arena.canonicalId().length())) + "_" + rawId;
                npc.name = nameField.method_1882().trim();
                npc.displayName = npc.name;
                if (selectedSkinUrl != null) {
                    npc.skinMode = "upload";
                    npc.skinUrl = selectedSkinUrl;
                    npc.calculatedSkinUrl = selectedSkinUrl;
                    npc.playerName = null;
                } else {
                    npc.skinMode = "player";
                    // The skin is a player name taken from the model index, or hashed from the
                    // target id when no direct entry exists.
                    npc.playerName = selectedTrainerSkin(targetIdField.method_1882());
                    npc.skinUrl = null;
                    npc.calculatedSkinUrl = "https://mc-heads.net/skin/" + npc.playerName;
                }
                // The NPC's interaction follows the step type, so a final-boss step gets
                // arena_master.
                npc.interactionType = trainerInteractionForStepType(step.type);
                npc.interactionTarget = arena.canonicalId();
                // For the Pokemon preset this replaces the skin with the species appearance.
                configurePokemonNpc(npc);
                placeLibraryNpc(npc, graphParent, step);
            } else if (activeCategory == 4) { // Instantiate a physical Simple NPC
                NpcData npc = new NpcData("");
                String rawId = targetIdField.method_1882().trim();
                npc.id = rawId.isEmpty() ? "" : "gym_" + arena.canonicalId().substring(0, Math.min(8, arena.canonicalId().length())) + "_" + rawId;
                npc.name = nameField.method_1882().trim();
                npc.displayName = npc.name;

                if (selectedSkinUrl != null) {
                    npc.skinMode = "upload";
                    npc.skinUrl = selectedSkinUrl;
                    npc.calculatedSkinUrl = selectedSkinUrl;
                    npc.playerName = null;
                } else {
                    if (simpleNpcSubtypeIndex == 0) {
                        // Receptionist uses an uploaded skin by default
                        npc.skinMode = "upload";
                        // Receptionists without a picked skin get a fixed uploaded skin path;
                        // libraryNpc and placeInWorld use the same path.
                        npc.skinUrl = "/uploads/skins/npc_master_60085894-4a24-404b-9742-6ff7b611e768.png";
                        npc.calculatedSkinUrl = npc.skinUrl;
                        npc.playerName = null;
                    } else {
                        npc.skinMode = "player";
                        npc.playerName = "Steve";
                        npc.skinUrl = null;
                        npc.calculatedSkinUrl = "https://mc-heads.net/skin/" + npc.playerName;
                    }
                }

                // Only the receptionist subtype gets an interaction here; other subtypes use none.
                npc.interactionType = simpleNpcSubtypeIndex == 0 ? "arena_receptionist" : "none";
                npc.interactionTarget = arena.canonicalId();

                placeLibraryNpc(npc, graphParent, step);
            } else if (activeCategory == 5) { // Instantiate a physical Arena Structure Door
                WorldObjectData obj = new WorldObjectData("0");
                String rawId = targetIdField.method_1882().trim();
                obj.objectId = rawId.isEmpty() ? "door_" + arena.canonicalId().substring(0, Math.min(8, arena.canonicalId().length())) + "_" + System.currentTimeMillis() : "gym_" + arena.canonicalId().substring(0, Math.min(8, arena.canonicalId().length())) + "_" + rawId;
                obj.name = nameField.method_1882().trim();
                obj.displayName = obj.name;
                try {
                    obj.x = Double.parseDouble(xField.method_1882().trim());
                    obj.y = Double.parseDouble(yField.method_1882().trim());
                    obj.z = Double.parseDouble(zField.method_1882().trim());
                } catch (Exception e) {
                    if (mc.field_1724 != null) {
                        obj.x = mc.field_1724.method_23317();
                        obj.y = mc.field_1724.method_23318();
                        obj.z = mc.field_1724.method_23321();
                    }
                }
                if (activeSelection == 0) {
                    obj.playerName = idField.method_1882().trim();
                    if (obj.playerName.isEmpty()) obj.playerName = "oak_door";
                } else {
                    obj.playerName = activeSelection == 1 ? "oak_door" : (activeSelection == 2 ? "iron_door" : "smooth_stone");
                }
                obj.type = "head";
                obj.subType = "player";
                obj.instanceType = arena.canonicalId();
                obj.interactionType = "none";
                placeLibraryObject(obj, graphParent, step);
            } else if (activeCategory == 6) { // Instantiate a physical Decorative Block/Structure
                WorldObjectData obj = new WorldObjectData("0");
                String rawId = targetIdField.method_1882().trim();
                obj.objectId = rawId.isEmpty() ? "block_" + arena.canonicalId().substring(0, Math.min(8, arena.canonicalId().length())) + "_" + System.currentTimeMillis() : "gym_" + arena.canonicalId().substring(0, Math.min(8, arena.canonicalId().length())) + "_" + rawId;
                obj.name = nameField.method_1882().trim();
                obj.displayName = obj.name;
                try {
                    obj.x = Double.parseDouble(xField.method_1882().trim());
                    obj.y = Double.parseDouble(yField.method_1882().trim());
                    obj.z = Double.parseDouble(zField.method_1882().trim());
                } catch (Exception e) {
                    if (mc.field_1724 != null) {
                        obj.x = mc.field_1724.method_23317();
                        obj.y = mc.field_1724.method_23318();
                        obj.z = mc.field_1724.method_23321();
                    }
                }
                obj.playerName = idField.method_1882().trim();
                obj.type = "head";
                obj.subType = "player";
                obj.instanceType = arena.canonicalId();
                obj.interactionType = "arena_interact";
                placeLibraryObject(obj, graphParent, step);
            } else if (activeCategory == 8 && activeSelection == 1) { // Instantiate a physical Trainer Battle NPC
                NpcData npc = new NpcData("");
                // The NPC id is the one computed for the step, so step and NPC share it.
                npc.id = step.targetNpcId;
                npc.name = nameField.method_1882().trim();
                npc.displayName = npc.name;
                if (selectedSkinUrl != null) {
                    npc.skinMode = "upload";
                    npc.skinUrl = selectedSkinUrl;
                    npc.calculatedSkinUrl = selectedSkinUrl;
                    npc.playerName = null;
                } else {
                    npc.skinMode = "player";
                    npc.playerName = selectedTrainerSkin(targetIdField.method_1882());
                    npc.skinUrl = null;
                    npc.calculatedSkinUrl = "https://mc-heads.net/skin/" + npc.playerName;
                }
                npc.interactionType = "arena_trainer";
                npc.interactionTarget = arena.canonicalId();

                placeLibraryNpc(npc, graphParent, step);
            }

            // Bind the pending structure-edit target (NPC or world object) to this step
            if (StructureEditMode.isActive() && !StructureEditMode.pendingTargetId().isBlank()) {
                if (StructureEditMode.pendingTargetKind() == StructureEditMode.Kind.NPC) {
                    step.targetNpcId = StructureEditMode.pendingTargetId();
                } else if (StructureEditMode.pendingTargetKind() == StructureEditMode.Kind.WORLD_OBJECT) {
                    step.targetWoId = StructureEditMode.pendingTargetId();
                }
                StructureEditMode.linkPendingToGraph(step, true);
            }

            // 4. In structure edit mode mark the definition dirty, otherwise save the arena directly
            if (StructureEditMode.isActive()) {
                StructureEditMode.markDefinitionDirty();
            } else {
                VelneZaMod.getArenaApiClient().saveArena(arena);
            }
            playClickSound();

            // With a pending structure-edit target, close all screens; otherwise return to the graph
            if (StructureEditMode.isActive() && !StructureEditMode.pendingTargetId().isBlank()) {
                field_22787.method_1507(null);
            } else {
                method_25419(); // Close library to see the newly added graph block
            }
        } else {
            // Categories 4 and 9..12 create no graph step here; outside edit mode the physical
            // flow is passed as the callback to StructureEditMode.start.
            class_310 mc = class_310.method_1551();
            if (StructureEditMode.isActive()) {
                placePhysicalFromStructureLibrary(mc);
            } else {
                StructureEditMode.start(arena, () -> placePhysicalFromStructureLibrary(mc));
            }
        }
    }

	/**
	 * In edit mode placement begins at once, the returned id is bound to the step, which is linked
	 * and marked dirty, and repeat placement is armed. Otherwise StructurePlacementActions places
	 * the NPC with a success callback doing the same binding and a cancel callback that undoes.
	 */
	private void placeLibraryNpc(NpcData npc, ArenaQuestGraphScreen graph, ArenaQuestStep step) {
		if (StructureEditMode.isActive()) {
			String id = StructureEditMode.beginPlacement(npc);
			step.targetNpcId = id;
			StructureEditMode.linkPendingToGraph(step, true);
			StructureEditMode.markDefinitionDirty();
			armRepeatPhysicalPlacement();
			return;
		}
		StructurePlacementActions.placeNpc(arena, "custom", npc, graph, id -> {
			step.targetNpcId = id;
			StructureEditMode.linkPendingToGraph(step, true);
			StructureEditMode.markDefinitionDirty();
		}, () -> removePendingLibraryNode(step));
	}

	/**
	 * Same flow as placeLibraryNpc, binding targetWoId instead of targetNpcId.
	 */
	private void placeLibraryObject(WorldObjectData object, ArenaQuestGraphScreen graph, ArenaQuestStep step) {
		if (StructureEditMode.isActive()) {
			String id = StructureEditMode.beginPlacement(object);
			step.targetWoId = id;
			StructureEditMode.linkPendingToGraph(step, true);
			StructureEditMode.markDefinitionDirty();
			armRepeatPhysicalPlacement();
			return;
		}
		StructurePlacementActions.placeObject(arena, object, graph, id -> {
			step.targetWoId = id;
			StructureEditMode.linkPendingToGraph(step, true);
			StructureEditMode.markDefinitionDirty();
		}, () -> removePendingLibraryNode(step));
	}

	/**
	 * Reverts by calling StructureEditMode.undo.
	 */
	private void removePendingLibraryNode(ArenaQuestStep step) {
		StructureEditMode.undo();
	}

	/**
	 * Physical flow used while structure edit mode is active. It returns true whenever the
	 * category was handled here, including cases that only show an error or open an editor; it
	 * returns false for category 7 and values outside 0..12, which lets placeInWorld continue.
	 */
	private boolean placePhysicalFromStructureLibrary(class_310 mc) {
		// Items and triggers become logic nodes with no physical object.
		if (activeCategory == 0 || activeCategory == 1) {
			StructureEditMode.checkpoint();
			ArenaQuestStep step = newLibraryStep(
				activeCategory == 0 ? (itemGiverMode ? "DIALOGUE" : "WORLD_INTERACT") : "TRIGGER",
				safeName(nameField.method_1882(), "Étape"));
			if (activeCategory == 0) {
				String item = safeName(idField.method_1882(), "minecraft:stick");
				int qty = 1;
				// The quantity is clamped to at least 1 here.
				try { qty = Math.max(1, Integer.parseInt(qtyField.method_1882().trim())); } catch (Exception ignored) {}
				step.completionCondition = (itemGiverMode ? "gives_item:" : "requires_item:") + item + ":" + qty;
			} else {
				step.completionCondition = triggerConditionV2();
			}
			attachLibraryStep(step);
			StructureEditMode.markDefinitionDirty();
			StructureEditMode.noteAction("Nœud logique · " + step.label);
			// Closes every screen, not just this one.
			field_22787.method_1507(null);
			return true;
		}
		if (activeCategory == 8) {
			String type;
			switch (activeSelection) {
				case 0 -> type = "DIALOGUE";
				case 1 -> type = "TRAINER_BATTLE";
				case 2 -> type = "WORLD_INTERACT";
				case 3 -> type = "CUSTOM";
				case 4 -> type = "FINAL_BATTLE";
				default -> type = "CINEMATIC";
			}
			ArenaQuestStep node = newLibraryStep(type, safeName(nameField.method_1882(), "Nœud"));
			switch (activeSelection) {
				case 0 -> node.completionCondition = simpleNpcCustomParamField.method_1882().trim();
				case 1, 4 -> node.completionCondition = GSON.toJson(trainerConfig());
				case 5 -> node.completionCondition = simpleNpcCustomParamField.method_1882().trim();
				default -> node.completionCondition = "";
			}
			// Battle and final battle rows place a trainer NPC, and the interact row a world
			// object; the node is attached only once placement returns an id.
			if (activeSelection == 1 || activeSelection == 4) {
				String id = StructureEditMode.beginPlacement(
						libraryNpc(mc, true, node));
				// A blank id from beginPlacement ends here: the node is neither attached nor
				// marked, and the screen stays open.
				if (id.isBlank()) return true;
				node.targetNpcId = id;
				attachLibraryStep(node);
				StructureEditMode.linkPendingToGraph(node, true);
			} else if (activeSelection == 2) {
				String id = StructureEditMode.beginPlacement(
						libraryWorldObject(mc, node));
				if (id.isBlank()) return true;
				node.targetWoId = id;
				attachLibraryStep(node);
				StructureEditMode.linkPendingToGraph(node, true);
			} else {
				// Rows without a physical target take a checkpoint and attach the node directly.
				StructureEditMode.checkpoint();
				attachLibraryStep(node);
			}
			StructureEditMode.markDefinitionDirty();
			StructureEditMode.noteAction("Nœud auto · " + node.label);
			field_22787.method_1507(null);
			return true;
		}
		if (activeCategory == 9) {
			if (activeSelection == 2) {
				WorldObjectData pc = new WorldObjectData("0");
				// A random 8-character suffix gives a temporary id.
				pc.objectId = "document_pc_" + UUID.randomUUID()
						.toString().substring(0, 8);
				pc.name = "PC documentaire";
				pc.displayName = "PC documentaire Onyx";
				pc.displayNameEn = "Onyx Document PC";
				pc.type = "structure_document_pc";
				pc.subType = "player";
				pc.playerName = "Computer";
				pc.dimension = mc.field_1687.method_27983().method_29177().toString();
				pc.x = mc.field_1724.method_23317(); pc.y = mc.field_1724.method_23318();
				pc.z = mc.field_1724.method_23321(); pc.yaw = NpcPlacementUtil.viewYaw(mc.field_1724);
				pc.placed = true; pc.isActive = true; pc.structureId = arena.canonicalId();
				// The id returned by beginPlacement replaces the random one before the PC editor
				// opens.
				String target = StructureEditMode.beginPlacement(pc);
				pc.objectId = target;
				field_22787.method_1507(new StructureDocumentPcEditorScreen(this, pc, true, null));
				return true;
			}
			NpcData npc = new NpcData("");
			// Name and English name fall back to guard defaults per row.
			npc.name = safeName(nameField.method_1882(), activeSelection == 0 ? "Garde" : "Garde Pokémon");
			npc.displayName = npc.name;
			npc.displayNameEn = safeName(nameEnField.method_1882(), activeSelection == 0 ? "NPC Guard" : "Pokémon Guard");
			npc.dimension = mc.field_1687.method_27983().method_29177().toString();
			npc.x = mc.field_1724.method_23317(); npc.y = mc.field_1724.method_23318();
			npc.z = mc.field_1724.method_23321(); npc.yaw = NpcPlacementUtil.viewYaw(mc.field_1724);
			npc.placed = true; npc.isActive = true; npc.interactionType = "structure_guard";
			npc.interactionTarget = arena.canonicalId(); npc.skinMode = "player"; npc.playerName = "Steve";
			if (activeSelection == 1) {
				// The Pokemon guard switches appearance to the typed species and clears the player
				// skin name.
				npc.appearanceMode = "POKEMON"; npc.pokemonSpecies = trainerPokemonSpeciesField.method_1882().trim().toLowerCase(Locale.ROOT); npc.pokemonScale = 1.0; npc.playerName = "";
			}
			// The guard is only saved from its editor; its callback sets the id and then arms
			// patrol placement, which opens the guard editor with the patrol.
			field_22787.method_1507(new StructureNpcEditorScreen(this, npc, true, id -> {
				npc.id = id;
				// After saving, the guard's patrol route is placed before opening the guard editor
				StructureEditMode.armGuardPatrolPlacement(npc, patrol ->
						field_22787.method_1507(new StructureGuardEditorScreen(this, npc, patrol)));
			}, () -> {}));
			return true;
		}
		if (activeCategory == 10) {
			WorldObjectData note = new WorldObjectData("0");
			// Ground note built at the player's position and view yaw, then handed to its editor;
			// no graph node is created.
			note.objectId = "note_" + UUID.randomUUID().toString().substring(0, 8); note.name = "Note au sol"; note.displayName = "Note au sol"; note.type = "structure_note"; note.subType = "paper"; note.placement = WorldObjectData.Placement.FLOOR; note.dimension = mc.field_1687.method_27983().method_29177().toString(); note.x = mc.field_1724.method_23317(); note.y = mc.field_1724.method_23318(); note.z = mc.field_1724.method_23321(); note.yaw = NpcPlacementUtil.viewYaw(mc.field_1724); note.placed = true; note.isActive = true; note.interactionType = "structure_note"; note.allowOutsideAttempt = false; note.structureId = arena.canonicalId(); field_22787.method_1507(new StructureNoteEditorScreen(this, note, true, id -> StructureEditMode.noteAction("Note au sol prête"), () -> {})); return true;
		}
		if (activeCategory == 11) {
			WorldObjectData item = new WorldObjectData("0");
			// Ground item with a fresh binding target and a default descriptor, placed at the
			// player and opened in its editor.
			item.objectId = "ground_item_" + UUID.randomUUID().toString().substring(0, 8); item.name = "Objet Structure au sol"; item.displayName = "Objet trouvé"; item.displayNameEn = "Found item"; item.type = "structure_ground_item"; item.subType = "item"; item.placement = WorldObjectData.Placement.FLOOR; item.dimension = mc.field_1687.method_27983().method_29177().toString(); item.x = mc.field_1724.method_23317(); item.y = mc.field_1724.method_23318(); item.z = mc.field_1724.method_23321(); item.yaw = NpcPlacementUtil.viewYaw(mc.field_1724); item.placed = true; item.isActive = true; item.interactionType = "structure_binding"; item.interactionTarget = "tmp:binding:" + UUID.randomUUID(); item.allowOutsideAttempt = false; item.structureId = arena.canonicalId(); item.scale = 1.0; item.structureGroundItem = new StructureGroundItemDescriptor().toJson(); field_22787.method_1507(new StructureGroundItemEditorScreen(this, item, true, id -> StructureEditMode.noteAction("Objet Structure au sol prêt"), () -> {})); return true;
		}
		if (activeCategory == 12) {
			WorldObjectData pad = new WorldObjectData("0");
			// The descriptor snaps the view yaw to a direction; yaw and size come from it, so
			// width and depth equal descriptor.size and the height is 0.05.
			pad.objectId = "way_pad_" + UUID.randomUUID().toString().substring(0, 8); pad.name = "Pad-Way directionnel"; pad.displayName = "Pad-Way directionnel"; pad.displayNameEn = "Directional Way-Pad"; pad.type = "structure_way_pad"; pad.subType = "block"; pad.placement = WorldObjectData.Placement.FLOOR; pad.dimension = mc.field_1687.method_27983().method_29177().toString(); pad.x = mc.field_1724.method_23317(); pad.y = mc.field_1724.method_23318(); pad.z = mc.field_1724.method_23321(); var descriptor = new StructureWayPadDescriptor(); descriptor.directionIndex = StructureWayPadDescriptor.snapDirection(NpcPlacementUtil.viewYaw(mc.field_1724)); pad.yaw = descriptor.yaw(); pad.width = pad.depth = descriptor.size; pad.height = 0.05; pad.placed = true; pad.isActive = true; pad.interactionType = "structure_way_pad"; pad.allowOutsideAttempt = false; pad.structureId = arena.canonicalId(); pad.structureWayPad = descriptor.toJson(); field_22787.method_1507(new StructureWayPadEditorScreen(this, pad, true, id -> StructureEditMode.noteAction("Pad-Way prêt"), () -> {})); return true;
		}
		// Buttons and custom blocks open the block editor; a graph step is created only after
		// saving, and only if the binding still names this step.
		if (activeCategory == 2 || activeCategory == 6) {
			ArenaQuestStep step = newLibraryStep("WORLD_INTERACT",
					safeName(nameField.method_1882(), activeCategory == 2 ? "Bouton interactif" : "Bloc interactif"));
			WorldObjectData object = libraryWorldObject(mc, step);
			field_22787.method_1507(new StructureCustomBlockEditorScreen(this, object, true, id -> {
				if (id == null || id.isBlank()) return;
				// The node is attached only when the editor kept the binding step id created here;
				// a block rebound elsewhere adds no extra node.
				boolean autoStep = object.customBindingStepId != null
						&& object.customBindingStepId.equals(step.getStepIdStr());
				if (autoStep) {
					step.targetWoId = id;
					// Linked from START rather than after the leaves.
					attachLibraryParallelStep(step);
					StructureEditMode.linkPendingToGraph(step, true);
					StructureEditMode.markDefinitionDirty();
				}
				StructureEditMode.noteAction((activeCategory == 2 ? "Bouton" : "Bloc")
						+ " interactif prêt · " + step.label);
				// Arms repeat placement of this configured block, with or without a new node per
				// copy.
				armRepeatCustomBlock(object, autoStep);
			}));
			return true;
		}
		if (activeCategory == 4) {
			// The item giver needs a structure item definition; without one a chat warning is
			// shown and nothing is built.
			if (activeSelection != 0 && simpleNpcSubtypeIndex == 1
					&& idField.method_1882().trim().isBlank()) {
				if (mc.field_1724 != null) mc.field_1724.method_7353(class_2561.method_43470(
						"§c[Structure] Sélectionnez une définition d'objet Structure."), false);
				return true;
			}
			ArenaQuestStep node = newLibraryStep("DIALOGUE",
					safeName(nameField.method_1882(), "PNJ"));
			// Receptionists get no preset config or dialogue.
			if (simpleNpcSubtypeIndex != 0) configureSimpleNpcPreset(node);
			NpcData npc = libraryNpc(mc, false, node);
			field_22787.method_1507(new StructureNpcEditorScreen(this, npc, true, id -> {
				// Receptionists are saved without a graph step and only re-arm repeat placement.
				if (simpleNpcSubtypeIndex == 0) {
					StructureEditMode.noteAction("Réceptionniste affilié prêt");
					armRepeatPhysicalPlacement();
					return;
				}
				node.targetNpcId = id;
				attachLibraryStep(node);
				finishSimpleNpcPreset(node);
				StructureEditMode.linkPendingToGraph(node, true);
				StructureEditMode.markDefinitionDirty();
				StructureEditMode.noteAction("PNJ prêt · " + node.label);
				armRepeatPhysicalPlacement();
			}, () -> discardSimpleNpcPreset(node)));
			return true;
		}
		// Of the branches above, categories 3 and 5 are the ones that reach the code below.
		if (activeCategory < 2 || activeCategory > 6) return false;

		ArenaQuestStep step = newLibraryStep(
				activeCategory == 3 ? trainerStepType() : activeCategory == 4 ? "DIALOGUE"
						: "WORLD_INTERACT",
				safeName(nameField.method_1882(),
						activeCategory == 3 ? "Dresseur" : "Composant"));
		// Trainer steps carry their battle config as JSON.
		if (activeCategory == 3) step.completionCondition = GSON.toJson(trainerConfig());
		else if (activeCategory == 4) configureSimpleNpcPreset(step);
		if (activeCategory == 3 || activeCategory == 4) {
			NpcData npc = libraryNpc(mc, activeCategory == 3, step);
			String target = StructureEditMode.beginPlacement(npc);
			// A blank target ends here without attaching, but the screen stays open.
			if (target.isBlank()) return true;
			step.targetNpcId = target;
		} else {
			WorldObjectData object = libraryWorldObject(mc, step);
			String target = StructureEditMode.beginPlacement(object);
			if (target.isBlank()) return true;
			step.targetWoId = target;
		}
		attachLibraryStep(step);
		if (activeCategory == 4) {
			finishSimpleNpcPreset(step);
		}
		StructureEditMode.linkPendingToGraph(step, true);
		StructureEditMode.markDefinitionDirty();
		StructureEditMode.noteAction("Nœud auto · " + step.label);
		// After this first placement, repeat placement is armed for copies.
		armRepeatPhysicalPlacement();
		playClickSound();
		field_22787.method_1507(null);
		return true;
	}

	/**
	 * Registers a repeat action that builds a fresh step and NPC or object from the current field
	 * values and then re-arms itself, so placements chain. Only categories 2..6 are armed, and the
	 * receptionist case places another NPC without a step.
	 */
	private void armRepeatPhysicalPlacement() {
		if (!StructureEditMode.isActive() || activeCategory < 2 || activeCategory > 6) return;
		StructureEditMode.setRepeatPlacementAction(() -> {
			class_310 mc = class_310.method_1551();
			// Checked again when the repeat runs, since edit mode, player or world may be gone by
			// then.
			if (!StructureEditMode.isActive() || mc.field_1724 == null || mc.field_1687 == null) return;
			if (activeCategory == 4 && simpleNpcSubtypeIndex == 0) {
				String target = StructureEditMode.beginPlacement(libraryNpc(mc, false, newLibraryStep("DIALOGUE", "Réceptionniste")));
				if (target == null || target.isBlank()) return;
				StructureEditMode.noteAction("Réceptionniste supplémentaire prêt");
				armRepeatPhysicalPlacement();
				return;
			}
			ArenaQuestStep step = newLibraryStep(
					activeCategory == 3 ? trainerStepType() : activeCategory == 4 ? "DIALOGUE"
							: "WORLD_INTERACT",
					safeName(nameField.method_1882(),
							activeCategory == 3 ? "Dresseur" : "Composant"));
			if (activeCategory == 3) step.completionCondition = GSON.toJson(trainerConfig());
			else if (activeCategory == 4) configureSimpleNpcPreset(step);
			String target;
			if (activeCategory == 3 || activeCategory == 4) {
				NpcData npc = libraryNpc(mc, activeCategory == 3, step);
				target = StructureEditMode.beginPlacement(npc);
				step.targetNpcId = target;
			} else {
				WorldObjectData object = libraryWorldObject(mc, step);
				target = StructureEditMode.beginPlacement(object);
				step.targetWoId = target;
			}
			// A blank or null target drops the step built above and skips re-arming, which ends
			// the chain.
			if (target == null || target.isBlank()) return;
			attachLibraryStep(step);
			if (activeCategory == 4) {
				finishSimpleNpcPreset(step);
			}
			StructureEditMode.linkPendingToGraph(step, true);
			StructureEditMode.markDefinitionDirty();
			StructureEditMode.noteAction("Copie prête · " + step.label);
			armRepeatPhysicalPlacement();
		});
	}

    /**
     * Snapshots the configured block with copyWorldObject and registers a repeat action that
     * places a copy with a new id and binding target, taking model, size, placement and binding
     * action from the snapshot.
     */
    private void armRepeatCustomBlock(WorldObjectData configured, boolean createBindNode) {
        if (!StructureEditMode.isActive() || configured == null) return;
        WorldObjectData template = StructureEditMode.copyWorldObject(configured);
        StructureEditMode.setRepeatPlacementAction(() -> {
            WorldObjectData copy = new WorldObjectData("0");
            copy.objectId = "block_" + UUID.randomUUID().toString().substring(0, 8);
            copy.name = template.name; copy.displayName = template.displayName; copy.type = "custom_block"; copy.subType = "block";
            copy.customBlockMode = template.customBlockMode; copy.customBlockSnapMode = template.customBlockSnapMode;
            copy.blockModelId = template.blockModelId; copy.boundBlockId = template.boundBlockId;
            copy.width = template.width; copy.height = template.height; copy.depth = template.depth; copy.solidHitbox = template.solidHitbox;
            copy.placement = template.placement; copy.dimension = template.dimension; copy.yaw = template.yaw; copy.isActive = true;
            copy.isTrueBlock = "BOUND_BLOCK".equalsIgnoreCase(copy.customBlockMode);
            copy.interactionType = "structure_binding"; copy.interactionTarget = "tmp:binding:" + UUID.randomUUID();
            copy.customBindingActionType = template.customBindingActionType; copy.customBindingStepId = template.customBindingStepId;
            // Deep copy, so each placed block gets its own action object.
            copy.customBindingAction = template.customBindingAction.deepCopy();
            ArenaQuestStep node = newLibraryStep("WORLD_INTERACT", copy.displayName);
            // With node creation, each copy is bound to its own new step.
            if (createBindNode) copy.customBindingStepId = node.getStepIdStr();
            String target = StructureEditMode.beginPlacement(copy);
            // The node is linked from START only when createBindNode is set.
            if (createBindNode) { node.targetWoId = target; attachLibraryParallelStep(node); StructureEditMode.linkPendingToGraph(node, true); StructureEditMode.markDefinitionDirty(); }
            StructureEditMode.noteAction("Copie bloc prête · " + node.label);
            // Re-arm so every following placement repeats the same block again.
            armRepeatCustomBlock(template, createBindNode);
        });
    }

    /**
     * Creates an unlinked step to the right of the rightmost node: x is the highest existing x
     * plus 165, or 100 for an empty graph, and y cycles 90, 135, 180 by order. Example: four steps
     * with highest x 430 give order 5, x 595, y 90 + (5 % 3) * 45 = 180.
     */
    private ArenaQuestStep newLibraryStep(String type, String label) {
        ArenaQuestStep step = new ArenaQuestStep();
        step.stepId = UUID.randomUUID();
        step.type = type;
        step.label = label;
        step.labelEn = safeName(nameEnField == null ? "" : nameEnField.method_1882(), "");
        step.order = arena.questSteps.size() + 1;
        double maxX = 0.0;
        for (ArenaQuestStep existing : arena.questSteps) maxX = Math.max(maxX, existing.x);
        step.x = arena.questSteps.isEmpty() ? 100.0 : maxX + 165.0;
        step.y = 90 + (step.order % 3) * 45;
        return step;
    }

    /**
     * Stages a bilingual dialogue and stores a version-2 JSON config naming the preset and
     * dialogue id in the step condition. Row 0 gives GENERIC; otherwise subtypes 1..4 give named
     * presets and anything else QUEST_STARTER.
     */
    private void configureSimpleNpcPreset(ArenaQuestStep step) {
        String preset;
        if (activeSelection == 0) preset = "GENERIC";
        else switch (simpleNpcSubtypeIndex) {
            case 1 -> preset = "ITEM_GIVER";
            case 2 -> preset = "DESTINATION";
            case 3 -> preset = "STORYTELLER";
            case 4 -> preset = "BINARY_CHOICE";
            default -> preset = "QUEST_STARTER";
        }
        // Default lines, replaced per preset below.
        String fr = "Bienvenue dans cette Structure.", en = "Welcome to this Structure.";
        if ("ITEM_GIVER".equals(preset)) { fr = "J'ai un objet de Structure pour vous."; en = "I have a Structure item for you."; }
        else if ("DESTINATION".equals(preset)) { fr = "Rejoignez la destination indiquée à pied."; en = "Reach the indicated destination on foot."; }
        else if ("STORYTELLER".equals(preset)) { fr = safeName(simpleNpcCustomParamField.method_1882(), "Il était une fois cette Structure…"); en = safeName(simpleNpcCustomParamEnField.method_1882(), "Once upon a time, there was this Structure…"); }
        else if ("QUEST_STARTER".equals(preset)) { fr = "Votre épreuve commence maintenant."; en = "Your trial starts now."; }
        StructureDialogueDraft dialogue = basicDialogue(safeName(nameField.method_1882(), "PNJ"), safeName(nameEnField.method_1882(), "NPC"), fr, en);
        JsonObject config = new JsonObject();
        config.addProperty("version", 2); config.addProperty("preset", preset); config.addProperty("dialogue_id", dialogue.id);
        // Only the item giver records the chosen structure item definition.
        if ("ITEM_GIVER".equals(preset)) config.addProperty("definition_id", idField.method_1882().trim());
        if ("BINARY_CHOICE".equals(preset)) {
            // For a binary choice the root line becomes a prompt, and two closing choices A and B
            // are added.
            DialogueData.DialogueNode root = dialogue.data.nodes.get(0); root.dialogueLines = new ArrayList<>(List.of("Faites votre choix.")); root.dialogueLinesEn = new ArrayList<>(List.of("Make your choice."));
            // The variable key is choice. plus the step id; finishSimpleNpcPreset reads it back
            // for the branch conditions.
            String variable = "choice." + step.getStepIdStr(); config.addProperty("variable_key", variable);
            DialogueData.Choice optionA = new DialogueData.Choice(); optionA.id = "A"; optionA.text = safeName(choiceOpt1Field.method_1882(), "Oui"); optionA.textEn = safeName(choiceOpt1EnField.method_1882(), "Yes"); optionA.action = "close";
            DialogueData.Choice optionB = new DialogueData.Choice(); optionB.id = "B"; optionB.text = safeName(choiceOpt2Field.method_1882(), "Non"); optionB.textEn = safeName(choiceOpt2EnField.method_1882(), "No"); optionB.action = "close";
            root.choices.add(optionA); root.choices.add(optionB);
        }
        // The dialogue is staged before the config that names it is stored.
        StructureEditMode.stageDialogue(dialogue); step.completionCondition = GSON.toJson(config);
    }

    /**
     * Builds a draft with one start node shown as a bound 3D NPC, holding one French and one
     * English line.
     */
    private StructureDialogueDraft basicDialogue(String name, String nameEn, String fr, String en) {
        StructureDialogueDraft draft = StructureEditMode.newDialogue(); draft.name = "Dialogue · " + name; draft.nameEn = "Dialogue · " + nameEn;
        draft.description = "Preset PNJ Structure bilingue"; draft.descriptionEn = "Bilingual Structure NPC preset";
        DialogueData.DialogueNode root = new DialogueData.DialogueNode(); root.id = "start"; root.nodeType = "dialogue"; root.characterName = name; root.characterNameEn = nameEn;
        root.appearanceType = "BOUND_NPC_3D"; root.dialogueLines = new ArrayList<>(List.of(fr)); root.dialogueLinesEn = new ArrayList<>(List.of(en));
        draft.entryNodeId = root.id; draft.data.nodes.add(root); return draft;
    }

    /**
     * Reads the dialogue id back from the JSON and archives it only when it starts with
     * tmp:dialogue:; a condition that is not such JSON is ignored.
     */
    private void discardSimpleNpcPreset(ArenaQuestStep step) {
        try {
            JsonObject config = JsonParser.parseString(step.completionCondition).getAsJsonObject(); String dialogueId = config.has("dialogue_id") ? config.get("dialogue_id").getAsString() : "";
            if (dialogueId.startsWith("tmp:dialogue:")) StructureEditMode.archiveDialogue(dialogueId);
        } catch (Exception ignored) {}
    }

    /**
     * DESTINATION adds a follow-up zone step, and BINARY_CHOICE adds two CUSTOM branches gated on
     * the choice variable. Example: destination 10,64,-5 gives
     * cylinder:10.0,-5.0,2,62.0,67.0|action:complete_step:.
     */
    private void finishSimpleNpcPreset(ArenaQuestStep step) {
        try {
            JsonObject config = JsonParser.parseString(step.completionCondition).getAsJsonObject(); String preset = config.get("preset").getAsString();
            if ("DESTINATION".equals(preset)) {
                double x = Double.parseDouble(xField.method_1882()), y = Double.parseDouble(yField.method_1882()), z = Double.parseDouble(zField.method_1882());
                ArenaQuestStep zone = newLibraryStep("EVENT_ZONE", "Atteindre la destination"); zone.zonePolicyVersion = 1; zone.globalZone = false;
                zone.completionCondition = "cylinder:" + x + "," + z + ",2," + (y - 2) + "," + (y + 3) + "|action:complete_step:";
                // The zone is linked only from the NPC step and appended without
                // attachLibraryStep.
                step.nextNodeIds.add(zone.getStepIdStr()); arena.questSteps.add(zone);
            } else if ("BINARY_CHOICE".equals(preset)) {
                String variable = config.get("variable_key").getAsString();
                ArenaQuestStep a = newLibraryStep("CUSTOM", "Branche A · " + safeName(choiceOpt1Field.method_1882(), "Oui"));
                ArenaQuestStep b = newLibraryStep("CUSTOM", "Branche B · " + safeName(choiceOpt2Field.method_1882(), "Non"));
                // Each branch activates when the variable EQUALS its letter.
                a.activationCondition = branchCondition(variable, "A"); b.activationCondition = branchCondition(variable, "B");
                step.nextNodeIds.add(a.getStepIdStr()); step.nextNodeIds.add(b.getStepIdStr()); arena.questSteps.add(a); arena.questSteps.add(b);
            }
        } catch (Exception ignored) {}
    }

    /**
     * JSON condition of key, EQUALS and value.
     */
    private static JsonObject branchCondition(String key, String value) {
        JsonObject c = new JsonObject(); c.addProperty("key", key); c.addProperty("operator", "EQUALS"); c.addProperty("value", value); return c;
    }

    /**
     * Links the step straight from START instead of from the leaves, first removing its id from
     * every successor list.
     */
    private void attachLibraryParallelStep(ArenaQuestStep step) {
        String newId = step.getStepIdStr(); ArenaQuestStep start = null;
        for (ArenaQuestStep existing : arena.questSteps) {
            if (existing.nextNodeIds != null) existing.nextNodeIds.remove(newId);
            if ("START".equalsIgnoreCase(existing.type)) start = existing;
        }
        if (start != null) {
            if (start.nextNodeIds == null) start.nextNodeIds = new ArrayList<>();
            if (!start.nextNodeIds.contains(newId)) start.nextNodeIds.add(newId);
        }
        arena.questSteps.add(step);
    }

    /**
     * Appends the step after every leaf, or after START when no leaf exists, then adds it to the
     * arena.
     */
    private void attachLibraryStep(ArenaQuestStep step) {
        List<ArenaQuestStep> leaves = new ArrayList<>(); ArenaQuestStep start = null;
        for (ArenaQuestStep existing : arena.questSteps) {
            if ("START".equalsIgnoreCase(existing.type)) { start = existing; continue; }
            if (existing.nextNodeIds == null || existing.nextNodeIds.isEmpty()) leaves.add(existing);
        }
        String newId = step.getStepIdStr();
        if (!leaves.isEmpty()) { for (ArenaQuestStep leaf : leaves) { if (leaf.nextNodeIds == null) leaf.nextNodeIds = new ArrayList<>(); if (!leaf.nextNodeIds.contains(newId)) leaf.nextNodeIds.add(newId); } }
        else if (start != null) { if (start.nextNodeIds == null) start.nextNodeIds = new ArrayList<>(); if (!start.nextNodeIds.contains(newId)) start.nextNodeIds.add(newId); }
        arena.questSteps.add(step);
    }

    /**
     * Creates an NPC at the player's position and view angles. A picked skin wins for simple NPCs
     * and for trainers on model 16; receptionists otherwise get the fixed upload path; everything
     * else uses a player-name skin. Trainers and receptionists target the arena, other NPCs the
     * step id.
     */
    private NpcData libraryNpc(class_310 mc, boolean trainer, ArenaQuestStep step) {
        NpcData npc = new NpcData("");
        npc.name = safeName(nameField.method_1882(), trainer ? "Dresseur" : "PNJ");
        npc.displayName = npc.name; npc.displayNameEn = safeName(nameEnField.method_1882(), trainer ? "Trainer" : "NPC");
        npc.dimension = mc.field_1687.method_27983().method_29177().toString();
        npc.x = mc.field_1724.method_23317(); npc.y = mc.field_1724.method_23318(); npc.z = mc.field_1724.method_23321();
        npc.yaw = NpcPlacementUtil.viewYaw(mc.field_1724);
        npc.pitch = NpcPlacementUtil.viewPitch(mc.field_1724);
        npc.placed = true;
        npc.isActive = true;
        if (selectedSkinUrl != null && (!trainer || selectedModelIndex == 16)) {
            npc.skinMode = "upload";
            npc.skinUrl = selectedSkinUrl;
            npc.calculatedSkinUrl = selectedSkinUrl;
        } else if (!trainer && simpleNpcSubtypeIndex == 0) {
            npc.skinMode = "upload";
            npc.skinUrl = "/uploads/skins/npc_master_60085894-4a24-404b-9742-6ff7b611e768.png";
            npc.calculatedSkinUrl = npc.skinUrl;
            npc.playerName = "";
        } else {
            npc.skinMode = "player";
            npc.playerName = trainer ? selectedTrainerSkin(targetIdField.method_1882()) : "Steve";
            npc.calculatedSkinUrl = "https://mc-heads.net/skin/" + npc.playerName;
        }
        npc.interactionType = trainer ? trainerInteractionForStepType(step.type) : simpleNpcSubtypeIndex == 0 ? "arena_receptionist" : "arena_step";
        npc.interactionTarget = (trainer || simpleNpcSubtypeIndex == 0) ? arena.canonicalId() : step.getStepIdStr();
        if (trainer) configurePokemonNpc(npc);
        return npc;
    }
    /**
     * Sets naming flags on every trainer NPC, then, for the Pokemon preset only, switches
     * appearance to the species, clears skin fields and clamps scale to 0.25..4. A blank name or
     * one starting with Dresseur is replaced, so Dresseur générique with eevee becomes Pokémon
     * eevee with display name eevee.
     */
    private void configurePokemonNpc(NpcData npc) {
        if (npc == null) return;
        npc.randomTrainerName = trainerRandomName;
        npc.identityGroupId = identityGroupForTrainer(trainerRandomName, isPokemonTrainerPreset(), selectedIdentityGroupId);
        if (!isPokemonTrainerPreset()) return;
        String species = trainerPokemonSpeciesField.method_1882().trim().toLowerCase(Locale.ROOT);
        if (species.isBlank()) species = "pikachu";
        npc.appearanceMode = "POKEMON";
        npc.pokemonSpecies = species;
        npc.pokemonForm = "";
        npc.pokemonAspects = new ArrayList<>();
        npc.pokemonRandomShiny = trainerPokemonRandomShiny;
        npc.pokemonScale = Math.max(0.25D, Math.min(4.0D, trainerPokemonScale));
        npc.skinMode = "player"; npc.skinUrl = ""; npc.calculatedSkinUrl = ""; npc.playerName = "";
        if (npc.name == null || npc.name.isBlank() || npc.name.startsWith("Dresseur")) npc.name = "Pokémon " + species;
        if (npc.displayName == null || npc.displayName.isBlank() || npc.displayName.startsWith("Dresseur")) npc.displayName = species;
    }


    /**
     * Builds a door, button or block at the player's position. In edit mode the id is the base
     * plus a random 8-character suffix; outside it a typed id is kept as is and a blank one gets a
     * timestamp.
     */
    private WorldObjectData libraryWorldObject(class_310 mc, ArenaQuestStep step) {
        WorldObjectData wo = new WorldObjectData("0");
        String rawId = targetIdField.method_1882().trim();
        String prefix = activeCategory == 2 ? "button" : activeCategory == 5 ? "door" : "block";
        // A typed id has characters outside letters, digits, _ and - replaced, so door 1! becomes
        // door_1_.
        String baseId = rawId.isBlank() ? prefix + "_" + arena.canonicalId().substring(0, Math.min(8, arena.canonicalId().length())) : rawId.replaceAll("[^A-Za-z0-9_-]", "_");
        wo.objectId = StructureEditMode.isActive() ? baseId + "_" + UUID.randomUUID().toString().substring(0, 8) : (rawId.isBlank() ? baseId + "_" + System.currentTimeMillis() : rawId);
        wo.name = safeName(nameField.method_1882(), activeCategory == 5 ? "Porte" : activeCategory == 2 ? "Bouton interactif" : activeCategory == 6 ? "Bloc interactif" : "Objet");
        wo.displayName = wo.name;
        wo.displayNameEn = safeName(nameEnField.method_1882(), activeCategory == 5 ? "Door" : activeCategory == 2 ? "Interactive Button" : activeCategory == 6 ? "Interactive Block" : "Object");
        boolean customBlock = activeCategory == 2 || activeCategory == 6;
        wo.type = activeCategory == 5 ? "arena_door" : customBlock ? "custom_block" : "head";
        wo.subType = customBlock ? "block" : "player";
        // Button and door models come from the row; other categories use the id field, with
        // minecraft:stone as fallback.
        wo.playerName = activeCategory == 2 ? (activeSelection == 2 ? "stone_button" : "oak_button") : activeCategory == 5 ? (activeSelection == 2 ? "iron_door" : "oak_door") : safeName(idField.method_1882(), "minecraft:stone");
        wo.placement = WorldObjectData.Placement.FLOOR;
        wo.dimension = mc.field_1687.method_27983().method_29177().toString();
        wo.x = mc.field_1724.method_23317(); wo.y = mc.field_1724.method_23318(); wo.z = mc.field_1724.method_23321();
        wo.yaw = NpcPlacementUtil.viewYaw(mc.field_1724); wo.placed = true; wo.isActive = true;
        if (customBlock) {
            // Models without a namespace get minecraft:, so oak_button becomes
            // minecraft:oak_button.
            String block = wo.playerName.contains(":") ? wo.playerName : "minecraft:" + wo.playerName;
            wo.blockModelId = block;
            wo.customBlockMode = "MODEL";
            // Only the first custom block row snaps to the block grid, which also zeroes its yaw.
            wo.customBlockSnapMode = activeCategory == 6 && activeSelection == 0 ? "BLOCK" : "FREE";
            wo.depth = 1.0D; wo.height = 1.0D; wo.width = 1.0D;
            if ("BLOCK".equals(wo.customBlockSnapMode)) wo.yaw = 0f;
            wo.interactionType = "structure_binding"; wo.interactionTarget = "tmp:binding:" + UUID.randomUUID();
            // Buttons toggle a component group, the dialogue block opens a dialogue, and other
            // blocks complete their step.
            wo.customBindingActionType = activeCategory == 2 ? "TOGGLE_COMPONENT_GROUP" : activeSelection == 1 ? "OPEN_DIALOGUE" : "COMPLETE_STEP";
            wo.customBindingStepId = step.getStepIdStr(); wo.customBindingAction = new JsonObject();
            if (activeCategory == 2) wo.customBindingAction.addProperty("open", true);
            if (activeCategory == 6 && activeSelection == 1) { wo.customBindingAction.addProperty("auto_dialogue_fr", "Bienvenue dans cette épreuve !"); wo.customBindingAction.addProperty("auto_dialogue_en", "Welcome to this trial!"); }
            if (activeCategory == 6 && activeSelection == 2) { wo.blockModelId = "minecraft:cauldron"; wo.cauldronPreset = true; }
        } else {
            wo.interactionType = "arena_step"; wo.interactionTarget = step.getStepIdStr();
        }
        return wo;
    }

    /**
     * Serialises the trigger as version, action_type, completion_policy, delay_seconds and action.
     * Example: shake with 3.0|1.5 gives duration 3.0 and intensity 1.5; 50|9 would be clamped to
     * 30 and 5.
     */
    private String triggerConditionV2() {
        JsonObject root = new JsonObject();
        JsonObject action = new JsonObject();
        root.addProperty("version", 2);
        String kind = switch (triggerActionType) {
            case "open_dialogue" -> "OPEN_DIALOGUE";
            case "title" -> "SHOW_TITLE";
            case "shake" -> "CAMERA_SHAKE";
            case "sound" -> "PLAY_SOUND";
            // audio is accepted as another name for music.
            case "music", "audio" -> "PLAY_MUSIC";
            case "cinematic" -> "PLAY_CINEMATIC";
            case "doors" -> "TOGGLE_COMPONENT_GROUP";
            case "variable" -> "SET_VARIABLE";
            case "counter" -> "INCREMENT_COUNTER";
            case "complete_step" -> "COMPLETE_STEP";
            default -> "SHOW_MESSAGE";
        };
        root.addProperty("action_type", kind);
        root.addProperty("completion_policy", "blocking".equalsIgnoreCase(triggerMode) ? "AFTER_DELAY" : "after_action".equalsIgnoreCase(triggerMode) ? "AFTER_ACTION" : "IMMEDIATE");
        // Delay text that does not parse stays 3.0.
        double delay = 3.0; try { delay = Double.parseDouble(triggerDelayField.method_1882().trim()); } catch (Exception ignored) {}
        // The delay is written only for blocking mode; other modes store 0.0.
        root.addProperty("delay_seconds", "blocking".equalsIgnoreCase(triggerMode) ? Math.max(0.1, Math.min(3600, delay)) : 0.0);
        String raw = triggerParamField.method_1882().trim(), rawEn = triggerParamEnField.method_1882().trim();
        // Sound ids take the text before any | and get minecraft: when they lack a namespace;
        // variables split on the first =, and counters on | with amount 1 by default.
        if ("SHOW_TITLE".equals(kind)) { action.addProperty("title_fr", raw); action.addProperty("title_en", rawEn); action.addProperty("subtitle_fr", triggerParam2Field.method_1882().trim()); action.addProperty("subtitle_en", triggerParam2EnField.method_1882().trim()); }
        else if ("CAMERA_SHAKE".equals(kind)) { String[] values = raw.split("\\|", 2); double duration = 1.0, intensity = 0.5; try { duration = Double.parseDouble(values[0].trim()); } catch (Exception ignored) {} if (values.length > 1) try { intensity = Double.parseDouble(values[1].trim()); } catch (Exception ignored) {} action.addProperty("duration_seconds", Math.max(0.1, Math.min(30, duration))); action.addProperty("intensity", Math.max(0, Math.min(5, intensity))); }
        else if ("PLAY_MUSIC".equals(kind) || "PLAY_SOUND".equals(kind)) { String id = raw.split("\\|", 2)[0].trim(); if (!id.contains(":")) id = "minecraft:" + id; action.addProperty("sound_id", id); action.addProperty("volume", 1); action.addProperty("pitch", 1); }
        else if ("OPEN_DIALOGUE".equals(kind)) action.addProperty("dialogue_id", raw);
        else if ("PLAY_CINEMATIC".equals(kind) || "COMPLETE_STEP".equals(kind)) action.addProperty("step_id", raw);
        else if ("TOGGLE_COMPONENT_GROUP".equals(kind)) { action.addProperty("group_id", raw); action.addProperty("mode", "TOGGLE"); }
        else if ("SET_VARIABLE".equals(kind)) { String[] values = raw.split("=", 2); action.addProperty("key", values[0].trim()); action.addProperty("value", values.length > 1 ? values[1].trim() : ""); }
        else if ("INCREMENT_COUNTER".equals(kind)) { String[] values = raw.split("\\|", 2); action.addProperty("key", values[0].trim()); double amount = 1.0; if (values.length > 1) try { amount = Double.parseDouble(values[1].trim()); } catch (Exception ignored) {} action.addProperty("amount", amount); }
        else { action.addProperty("text_fr", raw); action.addProperty("text_en", rawEn); }
        root.add("action", action);
        return GSON.toJson(root);
    }

    /**
     * Splits FR / EN on the first slash, ignoring spaces around it; a missing English part copies
     * the French, and a blank French part becomes an ellipsis. Example: Salut/Hi gives Salut and
     * Hi, Salut alone gives Salut twice.
     */
    private static String[] bilingual(String value) {
        String raw = value == null ? "" : value.trim();
        String[] parts = raw.split("\\s*/\\s*", 2);
        String fr = parts.length > 0 ? parts[0].trim() : "";
        String en = parts.length > 1 ? parts[1].trim() : fr;
        if (fr.isBlank()) fr = "…";
        if (en.isBlank()) en = fr;
        return new String[] { fr, en };
    }

    /**
     * Model indexes 0..15 pick a fixed name; otherwise the absolute hash of the seed modulo 16
     * picks one, so the same target id gives the same skin.
     */
    private String selectedTrainerSkin(String seed) {
        if (selectedModelIndex >= 0 && selectedModelIndex < TRAINER_SKINS.length) {
            return TRAINER_SKINS[selectedModelIndex];
        }
        int hash = Math.abs(String.valueOf(seed).hashCode());
        return TRAINER_SKINS[hash % TRAINER_SKINS.length];
    }

    /**
     * Places the element in the world without graph state. Categories 4 and 9..12 start structure
     * edit mode first, and in edit mode the physical flow handles everything but category 7. Items
     * and triggers only show a chat warning, categories 2..6 call StructurePlacementActions, and
     * category 7 appends an event zone step.
     */
    private void placeInWorld() {
        if (arena == null)
            return;
        class_310 mc = class_310.method_1551();
        if (mc.field_1724 == null)
            return;

        try {
            // Outside edit mode these categories start it, passing the physical flow as the
            // callback.
            if ((activeCategory == 4 || activeCategory == 9 || activeCategory == 10 || activeCategory == 11 || activeCategory == 12) && !StructureEditMode.isActive()) {
                StructureEditMode.start(arena, () -> placePhysicalFromStructureLibrary(class_310.method_1551()));
                return;
            }
            // In edit mode only category 7 gets past this line.
            if (StructureEditMode.isActive() && placePhysicalFromStructureLibrary(mc)) return;

            if (activeCategory == 0) {
                mc.field_1724.method_7353(class_2561
                        .method_43470("§c⚠ Les objets virtuels ne peuvent pas être placés directement. Utilisez un PNJ ou un bloc custom pour les distribuer/requérir."),
                        false);
                return;
            }

            if (activeCategory == 1) {
                mc.field_1724.method_7353(class_2561
                        .method_43470("§c⚠ Les triggers logiques doivent être configurés via le Graphe d'Épreuve."),
                        false);
                return;
            }

            if (activeCategory == 2) { // Objet Monde
                WorldObjectData obj = new WorldObjectData("0");
                obj.objectId = targetIdField.method_1882().trim();
                obj.name = nameField.method_1882().trim();
                obj.displayName = obj.name;

                // Coordinates that do not parse throw here; the catch at the end reports the error
                // in chat.
                obj.x = Double.parseDouble(xField.method_1882().trim());
                obj.y = Double.parseDouble(yField.method_1882().trim());
                obj.z = Double.parseDouble(zField.method_1882().trim());

                if (activeSelection == 0) {
                    obj.playerName = idField.method_1882().trim();
                    if (obj.playerName.isEmpty())
                        obj.playerName = "oak_button";
                } else {
                    obj.playerName = (activeSelection == 1) ? "oak_button"
                            : (activeSelection == 2) ? "stone_button" : "feather";
                }
                obj.type = "head";
                obj.subType = "player";
                obj.instanceType = arena.canonicalId();
                obj.interactionType = "none";

                // The screen closes right after handing the object to StructurePlacementActions.
                StructurePlacementActions.placeObject(arena, obj, parent);
                method_25419();
            } else if (activeCategory == 3) { // Dresseur / Arène
                NpcData npc = new NpcData("");
                npc.id = targetIdField.method_1882().trim();
                npc.name = nameField.method_1882().trim();
                npc.displayName = npc.name;

                if (selectedSkinUrl != null) {
                    npc.skinMode = "upload";
                    npc.skinUrl = selectedSkinUrl;
                    npc.calculatedSkinUrl = selectedSkinUrl;
                    npc.playerName = null;
                } else {
                    npc.skinMode = "player";
                    npc.playerName = selectedTrainerSkin(targetIdField.method_1882());
                    npc.skinUrl = null;
                    npc.calculatedSkinUrl = "https://mc-heads.net/skin/" + npc.playerName;
                }
                npc.interactionType = "arena_trainer";
                npc.interactionTarget = arena.canonicalId();
                // For the Pokemon preset this replaces the skin with the species appearance.
                configurePokemonNpc(npc);
                StructurePlacementActions.placeNpc(arena, "trainer", npc, parent);
                method_25419();
            } else if (activeCategory == 4) { // Autre PNJ
                NpcData npc = new NpcData("");
                npc.id = targetIdField.method_1882().trim();
                npc.name = nameField.method_1882().trim();
                npc.displayName = npc.name;

                if (selectedSkinUrl != null) {
                    npc.skinMode = "upload";
                    npc.skinUrl = selectedSkinUrl;
                    npc.calculatedSkinUrl = selectedSkinUrl;
                    npc.playerName = null;
                } else if (simpleNpcSubtypeIndex == 0) { // Préposé
                    npc.skinMode = "upload";
                    npc.skinUrl = "/uploads/skins/npc_master_60085894-4a24-404b-9742-6ff7b611e768.png";
                    npc.calculatedSkinUrl = npc.skinUrl;
                    npc.playerName = null;
                } else { // PNJ Simple
                    npc.skinMode = "player";
                    npc.playerName = "Steve";
                    npc.skinUrl = null;
                    npc.calculatedSkinUrl = "https://mc-heads.net/skin/" + npc.playerName;
                }
                npc.interactionType = (simpleNpcSubtypeIndex == 0) ? "arena_receptionist" : "none";
                npc.interactionTarget = arena.canonicalId();
                StructurePlacementActions.placeNpc(arena, "custom", npc, parent);
                method_25419();
            } else if (activeCategory == 5) { // Porte
                WorldObjectData obj = new WorldObjectData("0");
                obj.objectId = targetIdField.method_1882().trim();
                obj.name = nameField.method_1882().trim();
                obj.displayName = obj.name;

                obj.x = Double.parseDouble(xField.method_1882().trim());
                obj.y = Double.parseDouble(yField.method_1882().trim());
                obj.z = Double.parseDouble(zField.method_1882().trim());

                if (activeSelection == 0) {
                    obj.playerName = idField.method_1882().trim();
                    if (obj.playerName.isEmpty())
                        obj.playerName = "oak_door";
                } else {
                    obj.playerName = (activeSelection == 1) ? "oak_door"
                            : (activeSelection == 2) ? "iron_door" : "smooth_stone";
                }
                obj.type = "head";
                obj.subType = "player";
                obj.instanceType = arena.canonicalId();
                obj.interactionType = "none";

                StructurePlacementActions.placeObject(arena, obj, parent);
                method_25419();
            } else if (activeCategory == 6) { // Objet Interactif
                WorldObjectData obj = new WorldObjectData("0");
                obj.objectId = targetIdField.method_1882().trim();
                obj.name = nameField.method_1882().trim();
                obj.displayName = obj.name;

                obj.x = Double.parseDouble(xField.method_1882().trim());
                obj.y = Double.parseDouble(yField.method_1882().trim());
                obj.z = Double.parseDouble(zField.method_1882().trim());

                obj.playerName = idField.method_1882().trim(); // Interactive ID saved as identifier
                obj.type = "head";
                obj.subType = "player";
                obj.instanceType = arena.canonicalId();
                obj.interactionType = "arena_interact";

                StructurePlacementActions.placeObject(arena, obj, parent);
                method_25419();
            } else if (activeCategory == 7) { // Zone d'événement
                // Event zones are steps only, with no physical object; edit mode takes a
                // checkpoint first.
                if (StructureEditMode.isActive()) StructureEditMode.checkpoint();
                ArenaQuestStep step = new ArenaQuestStep();
                step.stepId = UUID.randomUUID();
                step.order = arena.questSteps.size() + 1;
                // Placed at graph position 0,0.
                step.x = 0;
                step.y = 0;
                step.type = "EVENT_ZONE";
                step.label = nameField.method_1882().trim();

                String actionLabel = "custom";
                if (activeSelection == 1)
                    actionLabel = "sound";
                else if (activeSelection == 2)
                    actionLabel = "dialogue";
                else if (activeSelection == 3)
                    actionLabel = "open_door";
                else if (activeSelection == 4)
                    actionLabel = "custom";
                else if (activeSelection == 5)
                    actionLabel = "receptionist";

                String repeatSuffix = eventZoneRepeatable ? "|repeatable" : "";
                if ("box".equals(eventZoneShape)) {
                    String x1 = xField.method_1882().trim(), y1 = yField.method_1882().trim(), z1 = zField.method_1882().trim();
                    String x2 = x2Field.method_1882().trim(), y2 = y2Field.method_1882().trim(), z2 = z2Field.method_1882().trim();
                    if (y1.isEmpty()) y1 = "*";
                    if (y2.isEmpty()) y2 = "*";
                    step.completionCondition = "zone:" + x1 + "," + y1 + "," + z1 + "," + x2 + "," + y2 + "," + z2 + "|action:" + actionLabel + ":" + triggerParamField.method_1882().trim() + repeatSuffix;
                } else {
                    String cx = xField.method_1882().trim(), cz = zField.method_1882().trim();
                    String radius = x2Field.method_1882().trim(), ymin = yField.method_1882().trim(), ymax = y2Field.method_1882().trim();
                    if (ymin.isEmpty()) ymin = "*";
                    if (ymax.isEmpty()) ymax = "*";
                    step.completionCondition = "cylinder:" + cx + "," + cz + "," + radius + "," + ymin + "," + ymax + "|action:" + actionLabel + ":" + triggerParamField.method_1882().trim() + repeatSuffix;
                }
                // Linked after every leaf, or after START when there is none.
                List<ArenaQuestStep> leaves = new ArrayList<>();
                ArenaQuestStep startNode = null;
                for (ArenaQuestStep s : arena.questSteps) {
                    if ("START".equalsIgnoreCase(s.type)) {
                        startNode = s;
                    } else if (s.nextNodeIds == null || s.nextNodeIds.isEmpty()) {
                        leaves.add(s);
                    }
                }
                String sid = step.stepId.toString();
                if (!leaves.isEmpty()) {
                    for (ArenaQuestStep s : leaves) {
                        if (s.nextNodeIds == null) s.nextNodeIds = new ArrayList<>();
                        if (!s.nextNodeIds.contains(sid)) s.nextNodeIds.add(sid);
                    }
                } else if (startNode != null) {
                    if (startNode.nextNodeIds == null) startNode.nextNodeIds = new ArrayList<>();
                    if (!startNode.nextNodeIds.contains(sid)) startNode.nextNodeIds.add(sid);
                }

                // The zone condition can only contain gives_item: through the typed parameter
                // text.
                if (!ClientAdminPermissions.canGlobalAdmin() && step.completionCondition != null && step.completionCondition.contains("gives_item:")) {
                    mc.field_1724.method_7353(class_2561.method_43470("§c[Structure] Seul un administrateur global peut configurer une récompense d'objet."), false);
                    return;
                }
                arena.questSteps.add(step);

                // In edit mode the zone goes into the draft, and all screens close.
                if (StructureEditMode.isActive()) {
                    StructureEditMode.markDefinitionDirty();
                    StructureEditMode.noteAction("Zone ajoutée · " + step.label);
                    mc.field_1724.method_7353(
                            class_2561.method_43470("§a[Structure] Zone d'événement ajoutée au brouillon atomique."), false);
                    field_22787.method_1507(null);
                    return;
                }

                mc.field_1724.method_7353(class_2561.method_43470("§e⌛ Enregistrement de la zone d'événement..."), false);
                // Saved asynchronously; the result message is posted on the client thread.
                VelneZaMod.getArenaApiClient().saveArena(arena).thenAccept(success -> {
                    mc.execute(() -> {
                        if (mc.field_1724 != null) {
                            mc.field_1724.method_7353(class_2561.method_43470(success
                                    ? "§a✓ Zone d'événement ajoutée et enregistrée !"
                                    : "§c✕ Erreur lors de la sauvegarde de la zone d'événement."), false);
                        }
                    });
                });
                // The screen closes before the save finishes.
                method_25419();
            }
        } catch (Exception e) {
            // Any exception in the branches, such as a coordinate that does not parse, is shown in
            // chat with its message and the screen stays open.
            mc.field_1724.method_7353(class_2561.method_43470("§c✕ Erreur lors du placement : " + e.getMessage()), false);
        }
    }

    /**
     * Trimmed value, or the fallback when null or blank: "  " gives the fallback, " Gate " gives
     * Gate.
     */
    private static String safeName(String value, String fallback) { String result = value == null ? "" : value.trim(); return result.isBlank() ? fallback : result; }

    /**
     * Left empty so render paints its own background.
     */
    @Override
    public void method_25420(class_332 ctx, int mouseX, int mouseY, float delta) {
    }

    /**
     * Draws the dimmed parent, then the three panels: category rows, selection rows with icons,
     * and the settings card whose labels line up with the widget rows from updateFieldsVisibility.
     * Widgets are drawn last by the superclass.
     */
    @Override
    public void method_25394(class_332 ctx, int mx, int my, float delta) {
        // Dim the parent screen drawn behind this one
        if (parent != null) {
            // The parent is drawn with the mouse at -1000, so none of its widgets look hovered.
            parent.method_25394(ctx, -1000, -1000, delta);
            ctx.method_51452();
            ctx.method_25294(0, 0, field_22789, field_22790, 0xEE060A14);
            ctx.method_51452();
        } else {
            ctx.method_25294(0, 0, field_22789, field_22790, 0xFF080D1A);
        }

        // Panels fill the height less a 10-pixel margin top and bottom.
        int panelH = field_22790 - 20;

        // 1. Left Panel: Library Categories (x: 10 to 110)
        ctx.method_25294(10, 10, 10 + LEFT_W, 10 + panelH, 0xFF0D1424);
        LeagueUI.panel(ctx, 10, 10, LEFT_W, panelH, 1.0f);
        ctx.method_51433(field_22793, "§6§lCATÉGORIES", 18, 17, 0xFFFFFFFF, false);
        
        String[] categories = {"Objets", "Triggers", "Boutons", "Dresseurs", "PNJ Simples", "Portes", "Blocs Custom", "Zones d'Event", "Nodes Bases", "Sécurité", "Documents", "Objets au sol", "Déplacements"};
        for (int i = 0; i < categories.length; i++) {
            // Row boxes 90 by 20 at y 36 + 22i, the same boxes the click handler tests.
            int bx = 15, by = 36 + i * 22, bw = 90, bh = 20;
            boolean hovered = mx >= bx && mx <= bx + bw && my >= by && my <= by + bh;
            boolean selected = activeCategory == i;
            
            LeagueUI.listRow(ctx, bx, by, bw, bh, selected || hovered, 1.0f);
            ctx.method_25300(field_22793, (selected ? "§b" : "§7") + categories[i], bx + 45, by + 6, 0xFFFFFFFF);
        }

        // 2. Middle Panel: Selection / Assets Select (x: 115 to 245)
        ctx.method_25294(115, 10, 115 + MID_W, 10 + panelH, 0xFF0D1424);
        LeagueUI.panel(ctx, 115, 10, MID_W, panelH, 1.0f);
        ctx.method_51433(field_22793, "§6§lSÉLECTION", 123, 17, 0xFFFFFFFF, false);

        List<String> itemsList = getSelectionsListCached();
        List<class_1799> icons = getIconsListCached();

        for (int i = 0; i < itemsList.size(); i++) {
            int bx = 120, by = 36 + i * 28, bw = 120, bh = 24;
            boolean hovered = mx >= bx && mx <= bx + bw && my >= by && my <= by + bh;
            boolean selected = activeSelection == i;

            LeagueUI.listRow(ctx, bx, by, bw, bh, selected || hovered, 1.0f);
            
            // Item icon, when the selection has one
            if (i < icons.size() && icons.get(i) != null) {
                ctx.method_51427(icons.get(i), bx + 4, by + 4);
            }
            
            String text = itemsList.get(i);
            // Texts wider than 92 pixels are cut to 86 and end with ..
            if (field_22793.method_1727(text) > 92) {
                text = field_22793.method_27523(text, 86) + "..";
            }
            ctx.method_51433(field_22793, (selected ? "§b" : "§f") + text, bx + 24, by + 8, 0xFFFFFFFF, false);
        }

        // 3. Right Panel: Fine Tuning Settings Configuration (x: 245 to Width - 10)
        int rightX = 245;
        // The settings panel runs from x 245 to 10 pixels from the right edge.
        int rightW = field_22789 - 10 - rightX;
        ctx.method_25294(rightX, 10, rightX + rightW, 10 + panelH, 0xFF0D1424);
        LeagueUI.panel(ctx, rightX, 10, rightW, panelH, 1.0f);
        ctx.method_51433(field_22793, "§6§lPARAMÈTRES ÉTAPE", rightX + 15, 17, 0xFFFFFFFF, false);

        // Draw dynamic settings based on category
        int labelX = rightX + 22;
        int py = 60;
        String subtitle = getCategorySubtitle();
        ctx.method_51433(field_22793, "§b" + subtitle, rightX + 15, 40, 0xFFE2E8F0, false);

        if (activeCategory == 0) { // Objets
            ModernRenderer.drawRoundedRectWithBorder(ctx, rightX + 12, 54, rightW - 24, 114, 6, 0xFF0D1829, 0xFF1E3250, 1);
            ctx.method_51433(field_22793, "Nom FR / EN :", labelX, py + 5, 0xFFCCCCCC, false);
            ctx.method_51433(field_22793, "ID Objet :", labelX, py + 31, 0xFFCCCCCC, false);
            ctx.method_51433(field_22793, "Quantité :", labelX, py + 57, 0xFFCCCCCC, false);
            ctx.method_51433(field_22793, "Mode :", labelX, py + 83, 0xFFCCCCCC, false);
        } else if (activeCategory == 1) { // Triggers
            // The title action adds two rows, so the card grows from 96 to 144.
            int cardH = "title".equals(triggerActionType) ? 144 : 96;
            ModernRenderer.drawRoundedRectWithBorder(ctx, rightX + 12, 54, rightW - 24, cardH, 6, 0xFF0D1829, 0xFF1E3250, 1);
            ctx.method_51433(field_22793, "Nom étape FR / EN :", labelX, py + 5, 0xFFCCCCCC, false);
            ctx.method_51433(field_22793, "Mode :", labelX, py + 31, 0xFFCCCCCC, false);
            if ("title".equals(triggerActionType)) {
                ctx.method_51433(field_22793, "Titre FR / EN :", labelX, py + 57, 0xFFCCCCCC, false);
                ctx.method_51433(field_22793, "Couleur :", labelX, py + 81, 0xFFCCCCCC, false);
                ctx.method_51433(field_22793, "Sous-titre FR / EN :", labelX, py + 107, 0xFFCCCCCC, false);
            } else {
                ctx.method_51433(field_22793, "Paramètre FR / EN :", labelX, py + 57, 0xFFCCCCCC, false);
            }
            if ("blocking".equals(triggerMode)) {
                ctx.method_51433(field_22793, "Délai (s) :", labelX, py + ("title".equals(triggerActionType) ? 133 : 83), 0xFFCCCCCC, false);
            }
        } else if (activeCategory == 2) { // Boutons
            ModernRenderer.drawRoundedRectWithBorder(ctx, rightX + 12, 54, rightW - 24, 90, 6, 0xFF0D1829, 0xFF1E3250, 1);
            ctx.method_51433(field_22793, "Nom étape FR / EN :", labelX, py + 5, 0xFFCCCCCC, false);
            ctx.method_51433(field_22793, "ID Cible :", labelX, py + 31, 0xFFCCCCCC, false);
            ctx.method_51433(field_22793, "Coords X/Y/Z :", labelX, py + 57, 0xFFCCCCCC, false);
        } else if (activeCategory == 3) { // Dresseurs
            if (isPokemonTrainerPreset()) {
                ModernRenderer.drawRoundedRectWithBorder(ctx, rightX + 12, 54, rightW - 24, 154, 6, 0xFF0D1829, 0xFF1E3250, 1);
                ctx.method_51433(field_22793, "Nom PNJ FR / EN :", labelX, py + 5, 0xFFCCCCCC, false);
                ctx.method_51433(field_22793, "ID PNJ :", labelX, py + 29, 0xFFCCCCCC, false);
                ctx.method_51433(field_22793, "Espèce :", labelX, py + 53, 0xFFCCCCCC, false);
                ctx.method_51433(field_22793, "Niveau :", labelX, py + 77, 0xFFCCCCCC, false);
                ctx.method_51433(field_22793, "Shiny :", labelX, py + 101, 0xFFCCCCCC, false);
                ctx.method_51433(field_22793, "Boss :", labelX, py + 125, 0xFFCCCCCC, false);
            } else {
                // The identity group row adds 26 pixels to the card and moves the summary down.
                ModernRenderer.drawRoundedRectWithBorder(ctx, rightX + 12, 54, rightW - 24, trainerRandomName ? 202 : 176, 6, 0xFF0D1829, 0xFF1E3250, 1);
                ctx.method_51433(field_22793, "Nom PNJ FR / EN :", labelX, py + 5, 0xFFCCCCCC, false);
                ctx.method_51433(field_22793, "ID PNJ :", rightX + 200, py + 5, 0xFFCCCCCC, false);
                
                ctx.method_51433(field_22793, "§bÉQUIPE & COMBAT", labelX, py + 28, 0xFF38BDF8, false);
                ctx.method_51433(field_22793, "§bNIVEAU & APPARENCE", rightX + 185, py + 28, 0xFF38BDF8, false);
                
                ctx.method_51433(field_22793, "Niveau Min :", rightX + 225, py + 71, 0xFFCCCCCC, false);
                ctx.method_51433(field_22793, "§7" + this.trainerSummary(), labelX, py + (trainerRandomName ? 170 : 146), 0xFF94A3B8, false);
            }
        } else if (activeCategory == 4) { // PNJ Simples
            // Card height follows the subtype: 108 for the receptionist and quest giver, 160 for
            // the choice with two option rows, 134 otherwise.
            int cardH = (simpleNpcSubtypeIndex == 0 || simpleNpcSubtypeIndex == 5) ? 108 : (simpleNpcSubtypeIndex == 4 ? 160 : 134);
            ModernRenderer.drawRoundedRectWithBorder(ctx, rightX + 12, 54, rightW - 24, cardH, 6, 0xFF0D1829, 0xFF1E3250, 1);
            ctx.method_51433(field_22793, "Nom PNJ FR / EN :", labelX, py + 5, 0xFFCCCCCC, false);
            ctx.method_51433(field_22793, "ID PNJ :", labelX, py + 31, 0xFFCCCCCC, false);
            ctx.method_51433(field_22793, "Sous-type :", labelX, py + 57, 0xFFCCCCCC, false);
            int skinLabelY = py + 83;
            // The extra label rows match the subtypes that updateFieldsVisibility gives extra
            // widgets.
            if (simpleNpcSubtypeIndex != 0 && simpleNpcSubtypeIndex != 5) {
                if (activeSelection != 0 && simpleNpcSubtypeIndex == 1) {
                    ctx.method_51433(field_22793, "Objet :", labelX, py + 83, 0xFFCCCCCC, false);
                    skinLabelY = py + 109;
                } else if (simpleNpcSubtypeIndex == 2) {
                    ctx.method_51433(field_22793, "Coords X/Y/Z :", labelX, py + 83, 0xFFCCCCCC, false);
                    skinLabelY = py + 109;
                } else if (simpleNpcSubtypeIndex == 3) {
                    ctx.method_51433(field_22793, "Histoire FR / EN :", labelX, py + 83, 0xFFCCCCCC, false);
                    skinLabelY = py + 109;
                } else if (simpleNpcSubtypeIndex == 4) {
                    ctx.method_51433(field_22793, "Option A FR / EN :", labelX, py + 83, 0xFFCCCCCC, false);
                    ctx.method_51433(field_22793, "Option B FR / EN :", labelX, py + 109, 0xFFCCCCCC, false);
                    skinLabelY = py + 135;
                }
            } else {
                skinLabelY = py + 83;
            }
            ctx.method_51433(field_22793, "Skin :", labelX, skinLabelY, 0xFFCCCCCC, false);
        } else if (activeCategory == 5) { // Portes
            ModernRenderer.drawRoundedRectWithBorder(ctx, rightX + 12, 54, rightW - 24, 114, 6, 0xFF0D1829, 0xFF1E3250, 1);
            ctx.method_51433(field_22793, "Nom Porte FR / EN :", labelX, py + 5, 0xFFCCCCCC, false);
            ctx.method_51433(field_22793, "ID Porte :", labelX, py + 31, 0xFFCCCCCC, false);
            ctx.method_51433(field_22793, "Clé requise :", labelX, py + 57, 0xFFCCCCCC, false);
            ctx.method_51433(field_22793, "Coords X/Y/Z :", labelX, py + 83, 0xFFCCCCCC, false);
        } else if (activeCategory == 6) { // Blocs Custom
            ModernRenderer.drawRoundedRectWithBorder(ctx, rightX + 12, 54, rightW - 24, 140, 6, 0xFF0D1829, 0xFF1E3250, 1);
            ctx.method_51433(field_22793, "Nom Bloc FR / EN :", labelX, py + 5, 0xFFCCCCCC, false);
            ctx.method_51433(field_22793, "ID Unique :", labelX, py + 31, 0xFFCCCCCC, false);
            ctx.method_51433(field_22793, "Texture/ID :", labelX, py + 57, 0xFFCCCCCC, false);
            ctx.method_51433(field_22793, "Condition :", labelX, py + 83, 0xFFCCCCCC, false);
            ctx.method_51433(field_22793, "Coords X/Y/Z :", labelX, py + 109, 0xFFCCCCCC, false);
        } else if (activeCategory == 7) { // Zones d'Event
            ModernRenderer.drawRoundedRectWithBorder(ctx, rightX + 12, 54, rightW - 24, 140, 6, 0xFF0D1829, 0xFF1E3250, 1);
            ctx.method_51433(field_22793, "Nom Zone FR / EN :", labelX, py + 5, 0xFFCCCCCC, false);
            ctx.method_51433(field_22793, "Action :", labelX, py + 31, 0xFFCCCCCC, false);
            ctx.method_51433(field_22793, "Forme :", labelX, py + 57, 0xFFCCCCCC, false);
            if ("box".equals(eventZoneShape)) {
                ctx.method_51433(field_22793, "Coords A :", labelX, py + 83, 0xFFCCCCCC, false);
                ctx.method_51433(field_22793, "Coords B :", labelX, py + 109, 0xFFCCCCCC, false);
            } else {
                ctx.method_51433(field_22793, "Centre X/Z/R :", labelX, py + 83, 0xFFCCCCCC, false);
                ctx.method_51433(field_22793, "Hauteur Min/Max :", labelX, py + 109, 0xFFCCCCCC, false);
            }
        } else if (activeCategory == 8) { // Nodes Bases
            // Only the battle node has the tall card, with six label rows.
            int cardH = activeSelection == 1 ? 186 : 75;
            ModernRenderer.drawRoundedRectWithBorder(ctx, rightX + 12, 54, rightW - 24, cardH, 6, 0xFF0D1829, 0xFF1E3250, 1);
            ctx.method_51433(field_22793, "Nom étape FR / EN :", labelX, py + 5, 0xFFCCCCCC, false);
            if (activeSelection == 0) {
                ctx.method_51433(field_22793, "Dialogue :", labelX, py + 31, 0xFFCCCCCC, false);
            } else if (activeSelection == 1) {
                ctx.method_51433(field_22793, "ID PNJ :", labelX, py + 31, 0xFFCCCCCC, false);
                ctx.method_51433(field_22793, "Type :", labelX, py + 55, 0xFFCCCCCC, false);
                ctx.method_51433(field_22793, "Modèle :", labelX, py + 79, 0xFFCCCCCC, false);
                ctx.method_51433(field_22793, "Niveau :", labelX, py + 103, 0xFFCCCCCC, false);
                ctx.method_51433(field_22793, "IA :", labelX, py + 127, 0xFFCCCCCC, false);
                ctx.method_51433(field_22793, "Skin :", labelX, py + 151, 0xFFCCCCCC, false);
            } else if (activeSelection == 2) {
                ctx.method_51433(field_22793, "ID Cible :", labelX, py + 31, 0xFFCCCCCC, false);
            } else if (activeSelection == 5) {
                ctx.method_51433(field_22793, "Cinématique :", labelX, py + 31, 0xFFCCCCCC, false);
            }
        } else if (activeCategory == 9) { // Sécurité / Garde
            ModernRenderer.drawRoundedRectWithBorder(ctx, rightX + 12, 54, rightW - 24, 92, 6, 0xFF0D1829, 0xFF1E3250, 1);
            ctx.method_51433(field_22793, "Nom Entité FR / EN :", labelX, py + 5, 0xFFCCCCCC, false);
            ctx.method_51433(field_22793, "ID Cible :", labelX, py + 31, 0xFFCCCCCC, false);
            if (activeSelection == 1) {
                ctx.method_51433(field_22793, "Espèce :", labelX, py + 57, 0xFFCCCCCC, false);
            }
        } else if (activeCategory == 10) { // Documents Structure
            ModernRenderer.drawRoundedRectWithBorder(ctx, rightX + 12, 54, rightW - 24, 92, 6, 0xFF0D1829, 0xFF1E3250, 1);
            ctx.method_51433(field_22793, "§6Note au sol bilingue", labelX, py + 7, 0xFFFFFFFF, false);
            ctx.method_51433(field_22793, "§7Papier ou livre · Markdown sûr", labelX, py + 29, 0xFFFFFFFF, false);
            ctx.method_51433(field_22793, "§7Sans nœud de graphe · sauvegarde Poképhone", labelX, py + 49, 0xFFFFFFFF, false);
        } else if (activeCategory == 11) { // Objets au sol
            ModernRenderer.drawRoundedRectWithBorder(ctx, rightX + 12, 54, rightW - 24, 112, 6, 0xFF0D1829, 0xFF1E3250, 1);
            ctx.method_51433(field_22793, "§6Objet Structure virtuel ramassable", labelX, py + 7, 0xFFFFFFFF, false);
            ctx.method_51433(field_22793, "§7ID vanilla/moddé · rendu 3D au sol", labelX, py + 29, 0xFFFFFFFF, false);
            ctx.method_51433(field_22793, "§7Backpack · disparition par tentative", labelX, py + 49, 0xFFFFFFFF, false);
            ctx.method_51433(field_22793, "§7Global ou nœud automatique · événement sûr", labelX, py + 69, 0xFFFFFFFF, false);
        } else if (activeCategory == 12) { // Déplacements
            ModernRenderer.drawRoundedRectWithBorder(ctx, rightX + 12, 54, rightW - 24, 112, 6, 0xFF0D1829, 0xFF1E3250, 1);
            ctx.method_51433(field_22793, "§bPad-Way directionnel", labelX, py + 7, 0xFFFFFFFF, false);
            ctx.method_51433(field_22793, "§7Dalle 2×2 ou 3×3 · huit directions", labelX, py + 29, 0xFFFFFFFF, false);
            ctx.method_51433(field_22793, "§7Trois rotations · trajet 4 à 12 blocs", labelX, py + 49, 0xFFFFFFFF, false);
            ctx.method_51433(field_22793, "§7Arrêt sécurisé · chaînage automatique", labelX, py + 69, 0xFFFFFFFF, false);
        }

        super.method_25394(ctx, mx, my, delta);
        // Same permit rule as the add button's active flag.
        boolean hasPermit = this.arena != null && (this.arena.hasFeaturePermit || ClientAdminPermissions.canGlobalAdmin());
        if (!hasPermit) {
            ctx.method_51433(field_22793, "§c⚠ Permis de fonctionnalité requis pour ajouter", rightX + 15, field_22790 - 52, 0xFFFFFFFF, false);
        }
    }

    /**
     * Subtitle of the settings card; category 3 names the preset or custom trainer.
     */
    private String getCategorySubtitle() {
        return switch (activeCategory) {
            case 0 -> "Configuration de l'Objet";
            case 1 -> "Configuration du Déclencheur";
            case 2 -> "Configuration du Bouton";
            case 3 -> isPokemonTrainerPreset() ? "Dresseur Pokémon Prédéfini" : "Dresseur Personnalisé";
            case 4 -> "Configuration du PNJ Simple";
            case 5 -> "Configuration de la Porte";
            case 6 -> "Configuration du Bloc Personnalisé";
            case 7 -> "Configuration de la Zone d'Événement";
            case 8 -> "Configuration du Nœud de Base";
            case 9 -> "Configuration de la Sécurité / Garde";
            case 10 -> "Document Structure bilingue";
            case 11 -> "Objet Structure ramassable au sol";
            case 12 -> "Déplacement · Pad-Way directionnel";
            default -> "Paramètres de l'Élément";
        };
    }

    /**
     * Row labels per category; their order must match the activeSelection branches of
     * updateSelectionDefaults, defaultEnglishName and the builders.
     */
    private List<String> getSelectionsList() {
        if (activeCategory == 0) {
            return List.of("Objet Générique", "Clé d'Arène", "Carte Magnétique", "Ocarina", "Objet Perso");
        } else if (activeCategory == 1) {
            return List.of("Message", "Dialogue affilié", "Titre Écran", "Secousse", "Son local", "Musique locale", "Cinématique", "Groupe de portes", "Variable", "Compteur", "Valider étape");
        } else if (activeCategory == 2) {
            return List.of("Bouton Générique", "Bouton Bois", "Bouton Pierre", "Bouton Vol");
        } else if (activeCategory == 3) {
            return trainerLibraryPresets();
        } else if (activeCategory == 4) {
            return List.of("PNJ Générique", "Réceptionniste", "Donneur Objet", "Destination", "Conteur", "Choix Binaire", "Lanceur Quête");
        } else if (activeCategory == 5) {
            return List.of("Porte Générique", "Porte Simple", "Porte en Fer", "Grande Pierre");
        } else if (activeCategory == 6) {
            return List.of("Bloc interactif", "Bloc Dialogue", "Chaudron de Fusion", "Bloc générique historique");
        } else if (activeCategory == 7) {
            return List.of("Zone Générique", "Zone Sonore", "Zone Dialogue", "Zone Plaque", "Zone d'Événement", "Zone Secrétariat");
        } else if (activeCategory == 8) {
            return List.of("Noeud Dialogue", "Noeud Combat", "Noeud Interact", "Noeud Custom", "Noeud Combat Final", "Noeud Cinématique");
        } else if (activeCategory == 9) {
            return List.of("Garde PNJ", "Garde Pokémon", "PC documentaire Onyx");
        } else if (activeCategory == 10) {
            return List.of("Note au sol");
        } else if (activeCategory == 11) {
            return List.of("Objet ramassable");
        } else if (activeCategory == 12) {
            return List.of("Pad-Way directionnel");
        }
        return List.of();
    }

    /**
     * One item stack per row in the same order as the labels; render draws an icon only for
     * indexes present and not null.
     */
    private List<class_1799> getIconsList() {
        List<class_1799> list = new ArrayList<>();
        if (activeCategory == 0) {
            list.add(new class_1799(class_1802.field_8600)); // Generic
            list.add(new class_1799(class_1802.field_8366)); // Arena key
            list.add(new class_1799(class_1802.field_8407));  // Magnetic card
            list.add(new class_1799(class_1802.field_8864));  // Ocarina
            list.add(new class_1799(class_1802.field_8106));  // Custom item
        } else if (activeCategory == 1) {
            list.add(new class_1799(class_1802.field_8725)); // Message
            list.add(new class_1799(class_1802.field_8360)); // Dialogue affilié
            list.add(new class_1799(class_1802.field_8892)); // Titre Écran
            list.add(new class_1799(class_1802.field_8626)); // Shake
            list.add(new class_1799(class_1802.field_8565)); // Son local
            list.add(new class_1799(class_1802.field_8144)); // Musique locale
            list.add(new class_1799(class_1802.field_8204)); // Cinématique
            list.add(new class_1799(class_1802.field_8594)); // door group
            list.add(new class_1799(class_1802.field_8619)); // variable
            list.add(new class_1799(class_1802.field_8857)); // counter
            list.add(new class_1799(class_1802.field_8131)); // etape
        } else if (activeCategory == 2) {
            list.add(new class_1799(class_1802.field_8781)); // Generic
            list.add(new class_1799(class_1802.field_8780)); // Wood
            list.add(new class_1799(class_1802.field_8781)); // Pierre
            list.add(new class_1799(class_1802.field_8153)); // Flying
        } else if (activeCategory == 3) {
            list.add(new class_1799(class_1802.field_8575));
            list.add(new class_1799(class_1802.field_8449));
        } else if (activeCategory == 4) {
            list.add(new class_1799(class_1802.field_8575)); // Generic NPC
            list.add(new class_1799(class_1802.field_16315)); // Reception
            list.add(new class_1799(class_1802.field_8106)); // Item giver
            list.add(new class_1799(class_1802.field_8251)); // Destination
            list.add(new class_1799(class_1802.field_8529)); // Storyteller
            list.add(new class_1799(class_1802.field_8857)); // Binary choice
            list.add(new class_1799(class_1802.field_8687)); // Quest giver
        } else if (activeCategory == 5) {
            list.add(new class_1799(class_1802.field_8691)); // Generic door
            list.add(new class_1799(class_1802.field_8691)); // Simple door
            list.add(new class_1799(class_1802.field_8594)); // Iron door
            list.add(new class_1799(class_1802.field_20389)); // Big stone
        } else if (activeCategory == 6) {
            list.add(new class_1799(class_1802.field_20391)); // Interactive block
            list.add(new class_1799(class_1802.field_8788)); // Dialogue block
            list.add(new class_1799(class_1802.field_8638)); // Fusion cauldron
            list.add(new class_1799(class_1802.field_20391)); // Legacy generic block
        } else if (activeCategory == 7) {
            list.add(new class_1799(class_1802.field_8251)); // Generic ZONE
            list.add(new class_1799(class_1802.field_8643)); // Zone Sound
            list.add(new class_1799(class_1802.field_8674)); // Dialogue zone
            list.add(new class_1799(class_1802.field_8592)); // Plate zone
            list.add(new class_1799(class_1802.field_8230)); // Event zone
            list.add(new class_1799(class_1802.field_16315)); // Reception
        } else if (activeCategory == 8) {
            list.add(new class_1799(class_1802.field_8360)); // Dialogue node
            list.add(new class_1799(class_1802.field_8371)); // Combat node
            list.add(new class_1799(class_1802.field_8781)); // Interact node
            list.add(new class_1799(class_1802.field_8866)); // Custom node
            list.add(new class_1799(class_1802.field_22022)); // Final combat node
            list.add(new class_1799(class_1802.field_8892)); // Cinematic node
        } else if (activeCategory == 9) {
            list.add(new class_1799(class_1802.field_8575)); // NPC guard
            list.add(new class_1799(class_1802.field_8449)); // Pokémon guard
            list.add(new class_1799(class_1802.field_8537)); // Documentary PC
        } else if (activeCategory == 10) {
            list.add(new class_1799(class_1802.field_8407));
        } else if (activeCategory == 11) {
            list.add(new class_1799(class_1802.field_8143));
        } else if (activeCategory == 12) {
            list.add(new class_1799(class_1802.field_8721));
        }
        return list;
    }

    /**
     * Handles clicks on the two left lists before passing the click on. Category rows span y 36 +
     * 22i to 56 + 22i, so a click at y 80 in the left column selects category 2.
     */
    @Override
    public boolean method_25402(double mx, double my, int button) {
        // Categories list
        for (int i = 0; i < 13; i++) {
            int bx = 15;
            int by = 36 + i * 22;
            if (mx >= bx && mx <= bx + 90 && my >= by && my <= by + 20) {
                // A category click also goes back to row 0 and clears the skin, identity group and
                // kept trigger parameters before writing new defaults.
                activeCategory = i;
                activeSelection = 0;
                selectedSkinUrl = null;
                selectedSkinName = null;
                clearTrainerIdentityGroup();
                currentTriggerParamValue = null;
                currentTriggerParam2Value = null;
                if (librarySkinBtn != null) {
                    librarySkinBtn.method_25355(class_2561.method_43470("Skin: Par défaut"));
                }
                updateSelectionDefaults();
                updateFieldsVisibility();
                this.playClickSound();
                return true;
            }
        }

        // Selection list items
        List<String> list = getSelectionsListCached();
        for (int i = 0; i < list.size(); i++) {
            int bx = 120;
            int by = 36 + i * 28;
            if (mx >= bx && mx <= bx + 120 && my >= by && my <= by + 24) {
                activeSelection = i;
                selectedSkinUrl = null;
                selectedSkinName = null;
                clearTrainerIdentityGroup();
                currentTriggerParamValue = null;
                currentTriggerParam2Value = null;
                if (librarySkinBtn != null) {
                    librarySkinBtn.method_25355(class_2561.method_43470("Skin: Par défaut"));
                }
                // A new category 3 row also resets the trainer type to balanced.
                if (activeCategory == 3) {
                    selectedTypeIndex = 0;
                    typeSelectBtn.method_25355(class_2561.method_43470("Type: " + trainerTypeLabel(TRAINER_TYPES[selectedTypeIndex])));
                }
                updateSelectionDefaults();
                updateFieldsVisibility();
                this.playClickSound();
                return true;
            }
        }

        // Clicks outside the lists reach the widgets through the superclass.
        return super.method_25402(mx, my, button);
    }

    /**
     * Plays a click sound when a client exists.
     */
    private void playClickSound() {
        if (this.field_22787 != null) {
            this.field_22787.method_1483().method_4873(class_1109.method_47978((class_6880) class_3417.field_15015, 1.0f));
        }
    }

    /**
     * Closing returns to the parent screen instead of closing all screens.
     */
    @Override
    public void method_25419() {
        if (this.field_22787 != null) {
            this.field_22787.method_1507(this.parent);
        }
    }

    /**
     * Offers the key to each listed field in order and stops at the first that uses it, then falls
     * back to the default handling.
     */
    @Override
    public boolean method_25404(int keyCode, int scanCode, int modifiers) {
        if (nameField != null && nameField.method_25404(keyCode, scanCode, modifiers)) return true;
        if (idField != null && idField.method_25404(keyCode, scanCode, modifiers)) return true;
        if (qtyField != null && qtyField.method_25404(keyCode, scanCode, modifiers)) return true;
        if (xField != null && xField.method_25404(keyCode, scanCode, modifiers)) return true;
        if (yField != null && yField.method_25404(keyCode, scanCode, modifiers)) return true;
        if (zField != null && zField.method_25404(keyCode, scanCode, modifiers)) return true;
        if (x2Field != null && x2Field.method_25404(keyCode, scanCode, modifiers)) return true;
        if (y2Field != null && y2Field.method_25404(keyCode, scanCode, modifiers)) return true;
        if (z2Field != null && z2Field.method_25404(keyCode, scanCode, modifiers)) return true;
        if (targetIdField != null && targetIdField.method_25404(keyCode, scanCode, modifiers)) return true;
        if (triggerParamField != null && triggerParamField.method_25404(keyCode, scanCode, modifiers)) return true;
        if (simpleNpcCustomParamField != null && simpleNpcCustomParamField.method_25404(keyCode, scanCode, modifiers)) return true;
        if (choiceOpt1Field != null && choiceOpt1Field.method_25404(keyCode, scanCode, modifiers)) return true;
        if (choiceOpt2Field != null && choiceOpt2Field.method_25404(keyCode, scanCode, modifiers)) return true;

        return super.method_25404(keyCode, scanCode, modifiers);
    }

    /**
     * Same order of fields as the key handler, for typed characters.
     */
    @Override
    public boolean method_25400(char chr, int modifiers) {
        if (nameField != null && nameField.method_25400(chr, modifiers)) return true;
        if (idField != null && idField.method_25400(chr, modifiers)) return true;
        if (qtyField != null && qtyField.method_25400(chr, modifiers)) return true;
        if (xField != null && xField.method_25400(chr, modifiers)) return true;
        if (yField != null && yField.method_25400(chr, modifiers)) return true;
        if (zField != null && zField.method_25400(chr, modifiers)) return true;
        if (x2Field != null && x2Field.method_25400(chr, modifiers)) return true;
        if (y2Field != null && y2Field.method_25400(chr, modifiers)) return true;
        if (z2Field != null && z2Field.method_25400(chr, modifiers)) return true;
        if (targetIdField != null && targetIdField.method_25400(chr, modifiers)) return true;
        if (triggerParamField != null && triggerParamField.method_25400(chr, modifiers)) return true;
        if (simpleNpcCustomParamField != null && simpleNpcCustomParamField.method_25400(chr, modifiers)) return true;
        if (choiceOpt1Field != null && choiceOpt1Field.method_25400(chr, modifiers)) return true;
        if (choiceOpt2Field != null && choiceOpt2Field.method_25400(chr, modifiers)) return true;

        return super.method_25400(chr, modifiers);
    }

    @Override
    public boolean method_25421() {
        return false;
    }

    /**
     * Fetches the skin library asynchronously; a null result does nothing. Each entry gives url,
     * name and source, and the picker opens on the client thread; the picked URL is stored, its
     * name looked up (Custom when not found) and the reset button shown.
     */
    private void openSkinLibraryPicker() {
        if (field_22787 == null) return;
        SkinApiClient.getInstance().fetchSkinLibrary().thenAccept(json -> {
            if (json == null) return;
            List<LibrarySelectionScreen.SelectionItem> items = new ArrayList<>();
            for (JsonElement el : json) {
                if (el.isJsonObject()) {
                    JsonObject obj = el.getAsJsonObject();
                    String url = obj.get("url").getAsString();
                    String name = obj.get("name").getAsString();
                    String source = obj.get("source").getAsString();
                    items.add(new LibrarySelectionScreen.SelectionItem(url, name, source));
                }
            }
            field_22787.execute(() -> {
                field_22787.method_1507(new AdminSelectionScreen(this, "Bibliothèque de Skins", items, selectedUrl -> {
                    selectedSkinUrl = selectedUrl;
                    String skinName = "Custom";
                    for (LibrarySelectionScreen.SelectionItem item : items) {
                        if (item.id.equals(selectedUrl)) {
                            skinName = item.name;
                            break;
                        }
                    }
                    selectedSkinName = skinName;
                    librarySkinBtn.method_25355(class_2561.method_43470("Skin: " + skinName));
                    resetLibrarySkinBtn.field_22764 = true;
                }));
            });
        }).exceptionally(ex -> { VelneZaDiagnostics.exception("Unhandled VelneZa exception", ex); return null; });
    }

}
