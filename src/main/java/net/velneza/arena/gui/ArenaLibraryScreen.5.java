package net.velneza.arena.gui;
import java.util.List;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_2561;
import net.minecraft.class_342;
import net.minecraft.class_4185;
import net.minecraft.class_437;

/**
 * Client-only screen. Its editor fields and buttons are kept as fields and moved into place by
 * updateFieldsVisibility rather than added and removed.
 */
@Environment(EnvType.CLIENT)
public class ArenaLibraryScreen extends class_437 {

    /**
     * Picks one of the layout branches 0 to 9 in updateFieldsVisibility. Any other value leaves
     * every widget parked off-screen.
     */
    private int activeCategory = 0;
    /**
     * Only read by categories 4, 8 and 9. In category 8, selections 3, 4 and anything above 5 show
     * just the name pair.
     */
    private int activeSelection = 0;

    private class_342 nameField;
    private class_342 nameEnField;
    private class_342 idField;
    private class_342 qtyField;

    private class_342 xField;
    private class_342 yField;
    private class_342 zField;
    private class_342 x2Field;
    private class_342 y2Field;
    private class_342 z2Field;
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

    private class_4185 colorSelectBtn;
    private class_4185 roleToggleBtn;
    private class_4185 trigModeToggleBtn;
    private class_4185 typeSelectBtn;
    private class_4185 modelSelectBtn;
    private class_4185 lvlSelectBtn;
    private class_4185 aiSelectBtn;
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
    private class_4185 librarySkinBtn;
    private class_4185 resetLibrarySkinBtn;

    /**
     * Null means no custom skin. The reset button beside the skin button is only shown when this
     * is set.
     */
    private String selectedSkinUrl = null;
    private String triggerActionType = "dialogue";
    /**
     * Only "blocking" reveals the delay field. Every other value hides it.
     */
    private String triggerMode = "immediate";
    /**
     * Starts at -1. Category 3 shows the skin reset button only when this is 16 and a skin URL is
     * set.
     */
    private int selectedModelIndex = -1;
    private boolean trainerRandomName = false;
    /**
     * Branches 0 to 4 have their own layouts. Any other value falls back to the story layout with
     * the skin row at py + 78.
     */
    private int simpleNpcSubtypeIndex = 0;
    /**
     * "box" shows two full coordinate rows. Any other value uses the five-field layout, which
     * leaves z2Field parked.
     */
    private String eventZoneShape = "box";

    // ==========================================
    // LÓGICA CENTRAL
    // ==========================================

    private void updateFieldsVisibility() {
        // Park every widget off-screen; the active category places its own widgets back below.
        nameField.method_46421(-1000);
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
        // These widgets may be null, so they are checked. The others are used without a check, so
        // this method must only run after all of them exist.
        if (librarySkinBtn != null) librarySkinBtn.method_46421(-1000);
        if (resetLibrarySkinBtn != null) resetLibrarySkinBtn.method_46421(-1000);
        if (selectSoundBtn != null) selectSoundBtn.method_46421(-1000);

        if (triggerParam2Field != null) triggerParam2Field.method_46421(-1000);
        if (triggerParam2EnField != null) triggerParam2EnField.method_46421(-1000);
        if (colorSelectBtn != null) colorSelectBtn.method_46421(-1000);

        // Origin for every placement below. For example, rx + 85 puts a widget at x = 335, and py
        // + 26 puts it on the second row at y = 86.
        int rx = 250;
        int py = 60;

        if (activeCategory == 0) { // ITENS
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
            // The title action adds a colour button and a second text row, which pushes the delay
            // field down to py + 128.
            if ("title".equals(triggerActionType)) {
                if (colorSelectBtn != null) colorSelectBtn.method_55444(130, 20, rx + 85, py + 76);
                if (triggerParam2Field != null) triggerParam2Field.method_55444(115, 18, rx + 85, py + 102);
                if (triggerParam2EnField != null) triggerParam2EnField.method_55444(115, 18, rx + 205, py + 102);
            } else if (List.of("music", "sound", "open_dialogue", "cinematic", "complete_step").contains(triggerActionType)) {
                if (selectSoundBtn != null) selectSoundBtn.method_55444(65, 20, rx + 240, py + 51);
            }
            if ("blocking".equals(triggerMode)) {
                // The delay field sits below whichever row is last: py + 128 (y = 188) after the
                // title rows, otherwise py + 78.
                triggerDelayField.method_55444(55, 18, rx + 85, py + ("title".equals(triggerActionType) ? 128 : 78));
            }
        } else if (activeCategory == 2) { // AMBIENTE
            nameField.method_55444(140, 18, rx + 95, py);
            targetIdField.method_55444(140, 18, rx + 95, py + 26);
            xField.method_55444(45, 18, rx + 95, py + 52);
            yField.method_55444(45, 18, rx + 145, py + 52);
            zField.method_55444(45, 18, rx + 195, py + 52);
        } else if (activeCategory == 3) { // NPCS
            // The AI button is still placed for the trainer preset, but with this flag set false.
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
                nameField.method_55444(110, 18, rx + 75, py);
                targetIdField.method_55444(110, 18, rx + 245, py);
                typeSelectBtn.method_55444(155, 20, rx + 15, py + 42);
                modelSelectBtn.method_55444(155, 20, rx + 15, py + 66);
                aiSelectBtn.method_55444(155, 20, rx + 15, py + 90);
                trainerRandomNameBtn.method_55444(155, 20, rx + 15, py + 114);
                trainerLevelModeBtn.method_55444(155, 20, rx + 185, py + 42);
                trainerMinimumLevelField.method_55444(55, 18, rx + 285, py + 67);
                trainerTeamSizeBtn.method_55444(155, 20, rx + 185, py + 90);
                if (librarySkinBtn != null) { librarySkinBtn.method_55444(130, 20, rx + 185, py + 114); librarySkinBtn.field_22764 = true; }
                // Unlike categories 4 and 8, the reset button here also depends on
                // selectedModelIndex being 16, not only on a skin URL.
                if (resetLibrarySkinBtn != null) { resetLibrarySkinBtn.method_55444(20, 20, rx + 320, py + 114); resetLibrarySkinBtn.field_22764 = selectedModelIndex == 16 && selectedSkinUrl != null; }
                // The label is rebuilt on every layout pass, so the button text follows the
                // current identity group.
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
            
            // Each extra subtype row moves the skin row down by 26, from py + 78 to py + 104 or py
            // + 130.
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
                // The choice subtype uses two rows, one per option, so the skin row drops to the
                // third slot.
                skinY = py + 130;
            } else {
                skinY = py + 78;
            }
            if (librarySkinBtn != null) { librarySkinBtn.method_55444(120, 20, rx + 85, skinY); librarySkinBtn.field_22764 = true; }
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
            // Box mode fills two rows of x/y/z. The other shape puts x, z and x2 on the first row
            // and y and y2 on the second.
            if ("box".equals(eventZoneShape)) {
                xField.method_55444(45, 18, rx + 85, py + 78);
                yField.method_55444(45, 18, rx + 135, py + 78);
                zField.method_55444(45, 18, rx + 185, py + 78);
                x2Field.method_55444(45, 18, rx + 85, py + 104);
                y2Field.method_55444(45, 18, rx + 135, py + 104);
                z2Field.method_55444(45, 18, rx + 185, py + 104);
            } else {
                xField.method_55444(45, 18, rx + 85, py + 78);
                zField.method_55444(45, 18, rx + 135, py + 78);
                x2Field.method_55444(45, 18, rx + 185, py + 78);
                yField.method_55444(45, 18, rx + 85, py + 104);
                y2Field.method_55444(45, 18, rx + 135, py + 104);
            }
        } else if (activeCategory == 8) { // POKÉMON
            nameField.method_55444(115, 18, rx + 85, py);
            nameEnField.method_55444(115, 18, rx + 205, py);
            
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
            nameField.method_55444(140, 18, rx + 85, py);
            targetIdField.method_55444(140, 18, rx + 85, py + 26);
            if (activeSelection == 1) {
                trainerPokemonSpeciesField.method_55444(120, 18, rx + 85, py + 52);
                // The species row and its select button only appear for selection 1. Other
                // selections show just the name and target rows.
                if (trainerPokemonSelectBtn != null) trainerPokemonSelectBtn.method_55444(65, 20, rx + 210, py + 51);
            }
        }

        // A visible name field whose English counterpart stayed hidden gets it placed beside it.
        if (nameField.method_46426() > -500 && nameEnField.method_46426() < -500) {
            // The field spans rx + 245 to rx + 365, to the right of the 140-wide name fields that
            // end at rx + 225 or rx + 235.
            nameEnField.method_55444(120, 18, rx + 245, py);
        }

        // This must run after the English-name fallback. In the non-trainer NPC layout,
        // targetIdField is first placed at (rx + 245, py), the same spot the fallback just gave
        // nameEnField, so it is moved down to py + 24. The trainer preset already has it at py +
        // 24.
        if (activeCategory == 3) {
            if (targetIdField.method_46426() > -500) targetIdField.method_46419(py + 24);
        }
    }

}
