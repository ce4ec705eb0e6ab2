package net.velneza.arena.gui;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.velneza.arena.ArenaDefinition;
import net.velneza.arena.StructureEditMode;
import net.velneza.arena.StructureItemApi;
import net.velneza.client.gui.AdminSelectionScreen;
import net.velneza.client.gui.LibrarySelectionScreen;
import net.velneza.client.permissions.ClientAdminPermissions;
import net.velneza.util.LanguageUtil;
import net.minecraft.class_2561;
import net.minecraft.class_342;
import net.minecraft.class_4185;
import net.minecraft.class_437;

/**
 * Client-only editing screen for adding an arena library entry, either placed in the world or
 * added to the quest graph. Every widget is rebuilt on each init, so any value that must outlive a
 * rebuild is kept in a field of this class.
 */
@Environment(EnvType.CLIENT)
public class ArenaLibraryScreen extends class_437 {

    private final class_437 parent;
    private final ArenaDefinition arena;

    // General UI State
    private int activeCategory = 0;
    private int activeSelection = 0;

    // Editing fields (Common)
    private class_342 nameField;
    private class_342 nameEnField;
    private class_342 idField;
    private class_342 qtyField;
    private class_342 xField, yField, zField;
    private class_342 x2Field, y2Field, z2Field;
    private class_342 targetIdField;

    // Event Action Fields
    private class_342 triggerParamField;
    private class_342 triggerParamEnField;
    private class_342 triggerParam2Field;
    private class_342 triggerParam2EnField;
    private class_342 triggerDelayField;
    private class_342 simpleNpcCustomParamField;
    private class_342 simpleNpcCustomParamEnField;
    private class_342 choiceOpt1Field, choiceOpt1EnField;
    private class_342 choiceOpt2Field, choiceOpt2EnField;

    // Trainer/Pokemon editor fields
    private class_342 trainerMinimumLevelField;
    private class_342 trainerPokemonSpeciesField;
    private class_4185 colorSelectBtn;
    /**
     * Parallel to COLOR_IDS and shared through selectedColorIndex. Both arrays must keep the same
     * length and order, or the label will name a different color than the id.
     */
    private static final String[] COLOR_NAMES = {"Or", "Rouge", "Vert", "Bleu", "Jaune", "Violet", "Blanc"};
    private static final String[] COLOR_IDS = {"gold", "red", "green", "blue", "yellow", "purple", "white"};
    private int selectedColorIndex = 0;
    /**
     * These hold the trigger texts outside the widgets, so the text is restored when init
     * recreates the fields, for example after returning from a picker screen.
     */
    private String currentTriggerParamValue = null;
    private String currentTriggerParam2Value = null;

    // Interactive Buttons
    private class_4185 roleToggleBtn, trigModeToggleBtn, typeSelectBtn, modelSelectBtn, lvlSelectBtn, aiSelectBtn,
            trainerLevelModeBtn, trainerTeamSizeBtn, trainerPokemonShinyBtn, trainerPokemonScaleBtn,
            trainerPokemonFinalBossBtn, trainerRandomNameBtn, trainerIdentityGroupBtn, trainerPokemonSelectBtn,
            simpleNpcSubtypeBtn, shapeToggleBtn, repeatableToggleBtn, selectSoundBtn, addBtn, cancelBtn,
            librarySkinBtn, resetLibrarySkinBtn;

    private String selectedSkinUrl = null;
    private String selectedSkinName = null;

    private boolean itemGiverMode = true;
    private String triggerActionType = "dialogue";
    private String triggerMode = "immediate";
    private int selectedTypeIndex = 0;
    /**
     * -1 is the "Random" entry. The model button cycles -1..16, and 16 is the index the add button
     * refuses without a chosen skin.
     */
    private int selectedModelIndex = -1;
    private int selectedLevelIndex = 1;
    private int trainerAiLevel = 3;
    private int trainerTeamSize = 3;
    /**
     * Becomes true once the team size is changed by hand. After that, changing the AI tier no
     * longer overwrites the team size.
     */
    private boolean trainerTeamSizeTouched = false;
    private boolean trainerHighestPlayerLevel = true;
    private int trainerMinimumLevel = 80;
    private int trainerPokemonLevel = 50;
    private double trainerPokemonScale = 1.0d;
    private String trainerPokemonSpecies = "pikachu";
    private boolean trainerPokemonRandomShiny = false;
    private boolean trainerPokemonFinalBoss = false;
    private boolean trainerRandomName = false;
    private int simpleNpcSubtypeIndex = 0;
    private String eventZoneShape = "box";
    private boolean eventZoneRepeatable = false;

    /**
     * Indexed by selectedTypeIndex. Entry 0 must stay "balanced" to match the initial button
     * label.
     */
    private static final String[] TRAINER_TYPES = {"balanced", "normal", "fire", "water", "electric", "grass", "ice", "fighting", "poison", "ground", "flying", "psychic", "bug", "rock", "ghost", "dragon", "steel", "dark", "fairy"};

    @Override
    protected void method_25426() {
        // init can run more than once, so children are cleared first to avoid stacking duplicate
        // widgets.
        this.method_37067(); // clear children
        boolean isEn = LanguageUtil.isEnglish();
        int py = 20;

        // Init fields ...
        nameField = new class_342(this.field_22793, 0, 0, 120, 20, class_2561.method_43470("Nom"));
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
        // The widget is new on every init. Refill it from the stored value, or typed text would be
        // lost on rebuild.
        if (currentTriggerParamValue != null) {
            triggerParamField.method_1852(currentTriggerParamValue);
        }
        // Keeps currentTriggerParamValue in step with every edit so the next rebuild can restore
        // it.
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
        // Three characters is enough for the clamped range 1..100.
        trainerMinimumLevelField.method_1880(3);
        trainerMinimumLevelField.method_1852(String.valueOf(trainerMinimumLevel));
        trainerMinimumLevelField.method_1863(value -> {
            try {
                // Clamps to 1..100, so "150" becomes 100 and "0" becomes 1. Empty or non-numeric
                // input throws and is ignored, which keeps the last valid level. The same field
                // holds the Pokémon level in the Pokémon preset and the trainer minimum level
                // otherwise.
                int parsed = Math.max(1, Math.min(100, Integer.parseInt(value)));
                if (isPokemonTrainerPreset()) trainerPokemonLevel = parsed;
                else trainerMinimumLevel = parsed;
            } catch (Exception ignored) {
            }
        });
        this.method_37063(trainerMinimumLevelField);

        trainerPokemonSpeciesField = new class_342(this.field_22793, 0, 0, 130, 20, class_2561.method_43470("Espèce Pokémon"));
        trainerPokemonSpeciesField.method_1880(80);
        trainerPokemonSpeciesField.method_1852(trainerPokemonSpecies);
        // Null becomes "". Lowercasing with Locale.ROOT keeps species ids unaffected by the user's
        // locale.
        trainerPokemonSpeciesField.method_1863(value -> trainerPokemonSpecies = value == null ? "" : value.trim().toLowerCase(Locale.ROOT));
        this.method_37063(trainerPokemonSpeciesField);

        trainerPokemonSelectBtn = new ArenaModernButton(0, 0, 70, 20, class_2561.method_43470(isEn ? "Browse…" : "Choisir…"), b -> {
            String current = trainerPokemonSpeciesField.method_1882();
            // The picker callback updates both the stored species and the visible text, then
            // refreshes the dependent fields and their visibility.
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
        // The label is set again after construction because itemGiverMode may already be false
        // here.
        roleToggleBtn.method_25355(class_2561.method_43470(itemGiverMode ? "Mode: Donne l'objet" : "Mode: Requiert l'objet"));
        roleToggleBtn.field_22763 = ClientAdminPermissions.canGlobalAdmin();
        this.method_37063(roleToggleBtn);

        trigModeToggleBtn = new ArenaModernButton(0, 0, 140, 20, class_2561.method_43470("Mode: Immédiat"), btn -> {
            // Three-state cycle: immediate, then after_action, then blocking, then back to
            // immediate. Any other value resets to immediate.
            if ("immediate".equals(triggerMode)) { triggerMode = "after_action"; trigModeToggleBtn.method_25355(class_2561.method_43470("Mode: Après action")); }
            else if ("after_action".equals(triggerMode)) { triggerMode = "blocking"; trigModeToggleBtn.method_25355(class_2561.method_43470("Mode: Après délai (3 s)")); }
            else { triggerMode = "immediate"; trigModeToggleBtn.method_25355(class_2561.method_43470("Mode: Immédiat")); }
            updateFieldsVisibility();
        }, 2);
        this.method_37063(trigModeToggleBtn);

        colorSelectBtn = new ArenaModernButton(0, 0, 130, 20, class_2561.method_43470("Couleur: Or"), btn -> {
            // Wraps back to 0 after the last color.
            selectedColorIndex = (selectedColorIndex + 1) % COLOR_IDS.length;
            btn.method_25355(class_2561.method_43470("Couleur: " + COLOR_NAMES[selectedColorIndex]));
        }, 2);
        this.method_37063(colorSelectBtn);

        typeSelectBtn = new ArenaModernButton(0, 0, 160, 20, class_2561.method_43470("Type: balanced"), btn -> {
            selectedTypeIndex = (selectedTypeIndex + 1) % TRAINER_TYPES.length;
            typeSelectBtn.method_25355(class_2561.method_43470("Type: " + trainerTypeLabel(TRAINER_TYPES[selectedTypeIndex])));
            prefillTrainerFields();
        }, 2);
        this.method_37063(typeSelectBtn);

        modelSelectBtn = new ArenaModernButton(0, 0, 160, 20, class_2561.method_43470("Modèle: Random"), btn -> {
            // Cycles -1, 0, ..., 16 and then back to -1.
            selectedModelIndex = selectedModelIndex >= 16 ? -1 : selectedModelIndex + 1;
            modelSelectBtn.method_25355(class_2561.method_43470(modelLabel()));
            prefillTrainerFields();
            updateFieldsVisibility();
        }, 2);
        this.method_37063(modelSelectBtn);

        lvlSelectBtn = new ArenaModernButton(0, 0, 130, 20, class_2561.method_43470("Niveau: 80"), btn -> {
            // The modulus must match the length of lvls. The default index 1 gives 80, matching
            // the initial label.
            selectedLevelIndex = (selectedLevelIndex + 1) % 4;
            int[] lvls = {70, 80, 90, 100};
            lvlSelectBtn.method_25355(class_2561.method_43470("Niveau: " + lvls[selectedLevelIndex]));
            prefillTrainerFields();
        }, 2);
        this.method_37063(lvlSelectBtn);

        aiSelectBtn = new ArenaModernButton(0, 0, 160, 20, class_2561.method_43470("Tier / IA : 3"), btn -> {
            // Cycles 1..5: 3 becomes 4, and 5 becomes 1. Team size follows the tier until it has
            // been set by hand.
            trainerAiLevel = (trainerAiLevel % 5) + 1;
            if (!trainerTeamSizeTouched) trainerTeamSize = trainerAiLevel;
            updateTrainerControlLabels();
        }, 2);
        this.method_37063(aiSelectBtn);

        trainerTeamSizeBtn = new ArenaModernButton(0, 0, 160, 20, class_2561.method_43470("Équipe : 3 Pokémon"), btn -> {
            // Same 1..5 cycle. Marking the size as touched stops later tier changes from
            // overwriting it.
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
            // Steps by 0.25 up to 4.00, then wraps to 0.25: 1.00, 1.25, ..., 4.00, 0.25.
            // Locale.FRANCE gives a comma decimal ("1,25×"), matching the initial label.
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
            // Turning automatic naming off also drops any identity group chosen for it.
            if (!trainerRandomName) clearTrainerIdentityGroup();
            btn.method_25355(class_2561.method_43470((trainerRandomName ? "☑ " : "☐ ") + "Nom automatique"));
            updateFieldsVisibility();
        }, 2);
        this.method_37063(trainerRandomNameBtn);

        trainerIdentityGroupBtn = new ArenaModernButton(0, 0, 325, 20, class_2561.method_43470(identityGroupButtonLabel()), btn -> openTrainerIdentityGroupPicker(), 2);
        this.method_37063(trainerIdentityGroupBtn);

        simpleNpcSubtypeBtn = new ArenaModernButton(0, 0, 140, 20, class_2561.method_43470("Type: Réceptionniste"), btn -> {
            // The modulus must match the six subtypes. Index 1 ("Donneur d'objet") also switches
            // the "Choisir..." button to the structure item list.
            simpleNpcSubtypeIndex = (simpleNpcSubtypeIndex + 1) % 6;
            String[] subtypes = {"Réceptionniste", "Donneur d'objet", "Aller à un endroit", "Conteur d'histoire", "Choix Binaire", "Lanceur de quête"};
            simpleNpcSubtypeBtn.method_25355(class_2561.method_43470("Type: " + subtypes[simpleNpcSubtypeIndex]));
            updateFieldsVisibility();
        }, 2);
        this.method_37063(simpleNpcSubtypeBtn);

        shapeToggleBtn = new ArenaModernButton(0, 0, 85, 20, class_2561.method_43470("Forme: Pavé"), btn -> {
            if ("box".equals(eventZoneShape)) { eventZoneShape = "cylinder"; shapeToggleBtn.method_25355(class_2561.method_43470("Forme: Cylindre")); }
            else { eventZoneShape = "box"; shapeToggleBtn.method_25355(class_2561.method_43470("Forme: Pavé")); }
            updateFieldsVisibility();
        }, 2);
        this.method_37063(shapeToggleBtn);

        repeatableToggleBtn = new ArenaModernButton(0, 0, 95, 20, class_2561.method_43470("Unique"), btn -> {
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
                    selectedSkinUrl = null;
                    selectedSkinName = null;
                    librarySkinBtn.method_25355(class_2561.method_43470("Skin: Par défaut"));
                    // Hides the reset control once there is no skin left to clear.
                    btn.field_22764 = false;
                }, 1);
        this.method_37063(resetLibrarySkinBtn);
        // Hidden until a skin has been picked.
        resetLibrarySkinBtn.field_22764 = false;

        selectSoundBtn = new ArenaModernButton(0, 0, 65, 20, class_2561.method_43470("Choisir..."), btn -> {
            if (this.field_22787 != null) {
                // One button serves several pickers, tried in this order: structure items for the
                // item-giver NPC subtype, then dialogues, then quest steps, then sounds as the
                // fallback.
                if (activeCategory == 4 && activeSelection != 0 && simpleNpcSubtypeIndex == 1) {
                    // The item list arrives asynchronously. The screen change is queued through
                    // field_22787.execute rather than made directly in the callback.
                    StructureItemApi.list(arena.canonicalId()).thenAccept(json -> field_22787.execute(() -> {
                        List<LibrarySelectionScreen.SelectionItem> selectionItems = new ArrayList<>();
                        if (json.has("items") && json.get("items").isJsonArray()) {
                            for (JsonElement element : json.getAsJsonArray("items")) {
                                JsonObject item = element.getAsJsonObject();
                                String id = item.has("definition_id") ? item.get("definition_id").getAsString() : "";
                                // Entries with no definition_id, or marked archived, are skipped.
                                // Missing names fall back to the id.
                                if (id.isBlank() || (item.has("archived") && item.get("archived").getAsBoolean())) continue;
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
                    List<LibrarySelectionScreen.SelectionItem> list = StructureEditMode.dialogues().stream()
                            .map(d -> new LibrarySelectionScreen.SelectionItem(d.id, d.name, d.description)).toList();
                    field_22787.method_1507(new AdminSelectionScreen(this, "Dialogue Structure", list, id -> triggerParamField.method_1852(id)));
                } else if ("cinematic".equals(triggerActionType) || "complete_step".equals(triggerActionType)) {
                    List<LibrarySelectionScreen.SelectionItem> list = arena.questSteps.stream()
                            .filter(s -> !"cinematic".equals(triggerActionType) || "CINEMATIC".equalsIgnoreCase(s.type))
                            .map(s -> new LibrarySelectionScreen.SelectionItem(s.getStepIdStr(), s.label, s.type)).toList();
                    field_22787.method_1507(new AdminSelectionScreen(this, "Étape Structure", list, id -> triggerParamField.method_1852(id)));
                } else {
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
        int rightX = 245;
        // Anchored 38 pixels above the bottom of the screen, so it follows the screen height.
        addBtn = new ArenaModernButton(rightX + 15, this.field_22790 - 38, 125, 20, class_2561.method_43470("➕ " + addBtnLabel), btn -> {
            // Model index 16 without a chosen skin cannot be added. The player, if present, gets a
            // message, and the return stops both placing and adding.
            if (activeCategory == 3 && !isPokemonTrainerPreset() && selectedModelIndex == 16 && selectedSkinUrl == null) {
                if (this.field_22787 != null && this.field_22787.field_1724 != null) {
                    this.field_22787.field_1724.method_7353(
                            class_2561.method_43470("§c[Structure] Choisissez un skin VelneZa contrôlé pour le modèle personnalisé."),
                            false);
                }
                return;
            }
            if (isGraphMode) addToGraph(); else placeInWorld();
        }, 0);
        this.method_37063(addBtn);

        cancelBtn = new ArenaModernButton(rightX + 152, this.field_22790 - 38, 85, 20, class_2561.method_43470(isEn ? "Back" : "Retour"), btn -> { this.method_25419(); }, 2);
        this.method_37063(cancelBtn);

        // Adding needs an arena, plus either its feature permit or global admin rights. A null
        // arena leaves the button disabled.
        boolean hasPermit = arena != null && (arena.hasFeaturePermit || ClientAdminPermissions.canGlobalAdmin());
        addBtn.field_22763 = hasPermit;

        // Runs last because both calls refer to widgets created above.
        updateSelectionDefaults();
        updateFieldsVisibility();
    }

}
