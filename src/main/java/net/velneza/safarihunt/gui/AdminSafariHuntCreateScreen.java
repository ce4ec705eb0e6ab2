/*
 * Collects the settings for a new Safari or Wild hunt and sends them as one JSON payload through
 * SafariHuntApi.createEvent. Toggles, cycle indices and the picked species live in fields, so they
 * survive when init rebuilds every widget after the selection mode changes. The win mode decides
 * which of two overlapping number fields is shown and which typed values are parsed at launch. On
 * a successful response the screen plays a sound, asks SafariHuntManager to refresh the active
 * event and returns to the parent screen.
 */
package net.velneza.safarihunt.gui;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.List;

import net.velneza.arena.gui.StructurePokemonSpeciesPickerScreen;
import net.velneza.safarihunt.SafariHuntApi;
import net.velneza.safarihunt.SafariHuntManager;
import net.velneza.util.LanguageUtil;
import net.minecraft.class_2561;
import net.minecraft.class_332;
import net.minecraft.class_3417;
import net.minecraft.class_342;
import net.minecraft.class_4185;
import net.minecraft.class_437;

public class AdminSafariHuntCreateScreen extends class_437 {
    /**
     * Screen shown again when this one closes, whether by Cancel or after a successful launch.
     */
    private final class_437 parent;
    private class_342 titleField, pokemonCountField, battleTargetField, listCountField;
    
    /**
     * Sent as hunt_type "WILD" when true and "SAFARI" when false.
     */
    private boolean isWild = false; 
    private boolean isCustomSelection = false;
    private boolean autoReroll = false;
    /**
     * Holds lowercased species names with no duplicates. It is kept across widget rebuilds and is
     * only sent when custom selection is on and the list is not empty.
     */
    private final List<String> customSpecies = new ArrayList<>();

    /**
     * Starts at 30 so that it matches DURATION_PRESETS[0] while durationIndex is still 0.
     */
    private int durationMinutes = 30;
    /**
     * Minute values shown by formatDuration as 30 min, 1 h, 2 h, 4 h, 1 day, 2 days and 7 days.
     */
    private static final int[] DURATION_PRESETS = {30, 60, 120, 240, 1440, 2880, 10080};
    private int durationIndex = 0;

    private boolean isCommunity = false;

    private int winModeIndex = 0;
    /**
     * The chosen string is sent unchanged as win_mode. Its position in this array is what
     * winModeIndex cycles through.
     */
    private static final String[] WIN_MODES = { "TIME_ATTACK", "BATTLE", "END_OF_LIST" };

    public AdminSafariHuntCreateScreen(class_437 parent) { 
        super(class_2561.method_43470("Create Safari Hunt")); 
        this.parent = parent; 
    }

    @Override
    protected void method_25426() {
        // init runs again from rebuildSelectionControls, so every widget is cleared and rebuilt.
        // State held in fields (toggles, indices, customSpecies) and the text already typed in
        // the text fields carries over to the new widgets.
        super.method_25426(); this.method_37067();
        boolean en = LanguageUtil.isEnglish();
        // The panel is capped at 480x340 and keeps a 20 px margin on smaller windows. The render
        // method repeats this math, so both places must stay in sync or the widgets will drift off
        // the drawn panel.
        int panelW = Math.min(480, this.field_22789 - 40), panelH = Math.min(340, this.field_22790 - 40);
        int panelX = (this.field_22789 - panelW) / 2, panelY = (this.field_22790 - panelH) / 2;

        // Typed text is read before the fields are replaced. On the first init all four fields are
        // still null, so the defaults are used instead.
        String prevTitle = this.titleField != null ? this.titleField.method_1882() : null;
        String prevCount = this.pokemonCountField != null ? this.pokemonCountField.method_1882() : null;
        String prevTarget = this.battleTargetField != null ? this.battleTargetField.method_1882() : null;
        String prevLists = this.listCountField != null ? this.listCountField.method_1882() : null;

        this.titleField = new class_342(this.field_22793, panelX + 16, panelY + 40, panelW - 32, 20, class_2561.method_43470(""));
        this.titleField.method_1852(prevTitle != null ? prevTitle : (en ? "Special Safari Hunt" : "Grand Safari Hunt"));
        this.method_37063(this.titleField);

        // ROW 1: Hunt Zone (Safari / Wild / Community)
        class_4185 huntTypeBtn = class_4185.method_46430(class_2561.method_43470((en ? "Zone: " : "Zone : ") + (isWild ? (en ? "Wild / Community" : "Sauvage / Commu") : "Safari")), btn -> {
            isWild = !isWild;
            btn.method_25355(class_2561.method_43470((en ? "Zone: " : "Zone : ") + (isWild ? (en ? "Wild / Community" : "Sauvage / Commu") : "Safari")));
        }).method_46434(panelX + 16, panelY + 70, (panelW - 40) / 2, 20).method_46431();
        this.method_37063(huntTypeBtn);

        // ROW 1 Right: Selection Mode (Random / Custom)
        class_4185 selectionModeBtn = class_4185.method_46430(class_2561.method_43470((en ? "Selection: " : "Sélection : ") + (isCustomSelection ? (en ? "Custom" : "Personnalisée") : (en ? "Random" : "Aléatoire"))), btn -> {
            isCustomSelection = !isCustomSelection;
            btn.method_25355(class_2561.method_43470((en ? "Selection: " : "Sélection : ") + (isCustomSelection ? (en ? "Custom" : "Personnalisée") : (en ? "Random" : "Aléatoire"))));
            // A full rebuild is needed because the visibility of the count, reroll, pick and clear
            // widgets is only set when they are created.
            rebuildSelectionControls();
        }).method_46434(panelX + 24 + (panelW - 40) / 2, panelY + 70, (panelW - 40) / 2, 20).method_46431();
        this.method_37063(selectionModeBtn);

        // Row 2: Count + Reroll toggle OR custom species picker
        pokemonCountField = new class_342(this.field_22793, panelX + 16, panelY + 110, 100, 20, class_2561.method_43470(""));
        pokemonCountField.method_1852(prevCount != null ? prevCount : "6");
        // The count field and reroll button share the row-2 area with the pick and clear buttons.
        // Their visibility is set to opposite values, so only one pair is ever shown.
        pokemonCountField.field_22764 = !isCustomSelection;
        this.method_37063(pokemonCountField);

        class_4185 rerollBtn = class_4185.method_46430(class_2561.method_43470(rerollLabel(en)), btn -> {
            autoReroll = !autoReroll;
            btn.method_25355(class_2561.method_43470(rerollLabel(en)));
        }).method_46434(panelX + 126, panelY + 110, panelW - 142, 20).method_46431();
        rerollBtn.field_22764 = !isCustomSelection;
        this.method_37063(rerollBtn);

        // The species count in the label is fixed when the button is built. It only shows
        // additions once the widgets are rebuilt.
        class_4185 addPokeBtn = class_4185.method_46430(class_2561.method_43470(en ? "+ Pick Target Pokémon (" + customSpecies.size() + ")" : "+ Choisir Pokémon (" + customSpecies.size() + ")"), btn -> {
            if (this.field_22787 != null) {
                // Opens the species picker with this screen as its parent. The callback adds the
                // chosen name to customSpecies.
                this.field_22787.method_1507(new StructurePokemonSpeciesPickerScreen(this, "", species -> {
                    // Blank or null picks are ignored. The check runs on the lowercased name, so
                    // "Pikachu" after "pikachu" adds nothing.
                    if (species != null && !species.isBlank() && !customSpecies.contains(species.toLowerCase())) {
                        customSpecies.add(species.toLowerCase());
                    }
                }));
            }
        }).method_46434(panelX + 16, panelY + 110, 220, 20).method_46431();
        addPokeBtn.field_22764 = isCustomSelection;
        this.method_37063(addPokeBtn);

        class_4185 clearPokeBtn = class_4185.method_46430(class_2561.method_43470(en ? "Clear" : "Vider"), btn -> {
            customSpecies.clear();
            // No rebuild happens here, so the pick button's count is reset by hand to 0.
            addPokeBtn.method_25355(class_2561.method_43470(en ? "+ Pick Target Pokémon (0)" : "+ Choisir Pokémon (0)"));
        }).method_46434(panelX + 244, panelY + 110, 80, 20).method_46431();
        clearPokeBtn.field_22764 = isCustomSelection;
        this.method_37063(clearPokeBtn);

        // Row 3: Duration + Mode
        class_4185 durBtn = class_4185.method_46430(class_2561.method_43470((en ? "Duration: " : "Durée : ") + formatDuration(durationMinutes, en)), btn -> {
            // Advances through the presets and wraps, so pressing after 10080 minutes goes back to
            // 30.
            durationIndex = (durationIndex + 1) % DURATION_PRESETS.length;
            durationMinutes = DURATION_PRESETS[durationIndex];
            btn.method_25355(class_2561.method_43470((en ? "Duration: " : "Durée : ") + formatDuration(durationMinutes, en)));
        }).method_46434(panelX + 16, panelY + 145, 150, 20).method_46431();
        this.method_37063(durBtn);

        class_4185 modeBtn = class_4185.method_46430(class_2561.method_43470((en ? "Mode: " : "Mode : ") + (isCommunity ? (en ? "Community" : "Communautaire") : "Solo")), btn -> {
            isCommunity = !isCommunity;
            btn.method_25355(class_2561.method_43470((en ? "Mode: " : "Mode : ") + (isCommunity ? (en ? "Community" : "Communautaire") : "Solo")));
        }).method_46434(panelX + 176, panelY + 145, panelW - 192, 20).method_46431();
        this.method_37063(modeBtn);

        // Row 4: WIN MODE
        class_4185 winModeBtn = class_4185.method_46430(class_2561.method_43470(winModeLabel(en)), btn -> {
            winModeIndex = (winModeIndex + 1) % WIN_MODES.length;
            btn.method_25355(class_2561.method_43470(winModeLabel(en)));
            // The two number fields sit at the same spot. Toggling their visibility in place
            // avoids a full rebuild.
            updateWinModeFields();
        }).method_46434(panelX + 16, panelY + 185, 200, 20).method_46431();
        this.method_37063(winModeBtn);

        // Shown only in BATTLE mode. It shares its position with listCountField, and both are
        // hidden in TIME_ATTACK.
        this.battleTargetField = new class_342(this.field_22793, panelX + 226, panelY + 185, 120, 20, class_2561.method_43470(""));
        this.battleTargetField.method_47404(class_2561.method_43470(en ? "Target pts (e.g. 50)" : "Objectif pts (ex: 50)"));
        this.battleTargetField.method_1852(prevTarget != null ? prevTarget : "50");
        this.battleTargetField.field_22764 = "BATTLE".equals(WIN_MODES[winModeIndex]);
        this.method_37063(this.battleTargetField);

        // Shown only in END_OF_LIST mode. Its value sets how many lists or rounds the event runs.
        this.listCountField = new class_342(this.field_22793, panelX + 226, panelY + 185, 120, 20, class_2561.method_43470(""));
        this.listCountField.method_47404(class_2561.method_43470(en ? "Lists/Rounds (e.g. 1)" : "Listes/Rounds (ex: 1)"));
        this.listCountField.method_1852(prevLists != null ? prevLists : "1");
        this.listCountField.field_22764 = "END_OF_LIST".equals(WIN_MODES[winModeIndex]);
        this.method_37063(this.listCountField);

        this.method_37063(class_4185.method_46430(class_2561.method_43470(en ? "✦ Launch Safari Hunt ✦" : "✦ Lancer le Safari Hunt ✦"), btn -> launchEvent())
                .method_46434(panelX + 16, panelY + panelH - 55, panelW - 32, 22).method_46431());
        
        this.method_37063(class_4185.method_46430(class_2561.method_43470(en ? "Cancel" : "Annuler"), btn -> method_25419())
                .method_46434(panelX + panelW / 2 - 50, panelY + panelH - 26, 100, 18).method_46431());
    }

    /**
     * Runs init again. Any state meant to survive must live in fields or in the text fields, which
     * init copies forward.
     */
    private void rebuildSelectionControls() {
        this.method_25426();
    }

    /**
     * Builds the win-mode button text. Any value other than BATTLE or END_OF_LIST is labelled as
     * time attack.
     */
    private String winModeLabel(boolean en) {
        String mode = WIN_MODES[winModeIndex];
        if ("BATTLE".equals(mode)) return (en ? "Victory: " : "Victoire : ") + "Battle";
        if ("END_OF_LIST".equals(mode)) return (en ? "Victory: " : "Victoire : ") + (en ? "End of list" : "Fin de liste");
        return (en ? "Victory: " : "Victoire : ") + (en ? "Time Attack" : "Chronomètre");
    }

    private void updateWinModeFields() {
        String mode = WIN_MODES[winModeIndex];
        if (battleTargetField != null) battleTargetField.field_22764 = "BATTLE".equals(mode);
        if (listCountField != null) listCountField.field_22764 = "END_OF_LIST".equals(mode);
    }

    /**
     * Uses integer division, so 90 minutes shows as "1 h" and 2000 minutes as "1 day". Only whole
     * days above one take the plural, e.g. 2880 gives "2 days".
     */
    private static String formatDuration(int mins, boolean en) {
        if (mins >= 1440) { int days = mins / 1440; return en ? (days > 1 ? days + " days" : "1 day") : (days > 1 ? days + " jours" : "1 jour"); }
        if (mins >= 60) return (mins / 60) + " h"; return mins + " min";
    }

     private String rerollLabel(boolean en) {
        // The 30-minute interval is fixed label text and is not read from any setting.
        if (autoReroll) return en ? "Auto reroll: ON · every 30 min" : "Reroll auto : ON · toutes les 30 min";
        return en ? "Auto reroll: OFF" : "Reroll auto : OFF";
    }

    private void launchEvent() {
        // The title is trimmed but not checked, so an empty title is sent as an empty string.
        String title = titleField.method_1882().trim(); 
        int pokemonCount = 6;
        // Non-numeric input falls back to 6. Zero or negative numbers are sent exactly as typed.
        try { pokemonCount = Integer.parseInt(pokemonCountField.method_1882().trim()); } catch (Exception ignored) {}

        String selectedWinMode = WIN_MODES[winModeIndex];
        int battleTarget = 50;
        if ("BATTLE".equals(selectedWinMode)) {
            // The field is parsed only in BATTLE mode. In every other mode, and on bad input, 50
            // is sent.
            try { battleTarget = Integer.parseInt(battleTargetField.method_1882().trim()); } catch (Exception ignored) {}
        }

        int maxLists = 1;
        if ("END_OF_LIST".equals(selectedWinMode)) {
            // Values are clamped to at least 1, so "0" and "-3" both become 1. Unparsable text
            // keeps the default of 1.
            try { maxLists = Math.max(1, Integer.parseInt(listCountField.method_1882().trim())); } catch (Exception ignored) {}
        }

        JsonObject payload = new JsonObject();
        payload.addProperty("title", title);
        // The same trimmed title is sent under both keys.
        payload.addProperty("title_en", title);
        payload.addProperty("hunt_type", isWild ? "WILD" : "SAFARI"); // SAFARI or WILD
        payload.addProperty("selection_mode", isCustomSelection ? "CUSTOM" : "RANDOM");
        payload.addProperty("pokemon_count", pokemonCount);
        // Custom selection always sends false. With random selection, END_OF_LIST forces reroll on
        // even when the toggle is off, e.g. random + END_OF_LIST + OFF gives true.
        payload.addProperty("reroll_enabled", !isCustomSelection && (autoReroll || "END_OF_LIST".equals(selectedWinMode)));
        // In custom mode with nothing picked, target_species is left out entirely rather than sent
        // as an empty array.
        if (isCustomSelection && !customSpecies.isEmpty()) {
            JsonArray arr = new JsonArray();
            for (String s : customSpecies) arr.add(s);
            payload.add("target_species", arr);
        }
        payload.addProperty("duration_minutes", durationMinutes);
        payload.addProperty("mode", isCommunity ? "COMMUNITY" : "SOLO");

        payload.addProperty("win_mode", selectedWinMode);
        // battle_target and max_lists are sent in every win mode, holding their defaults when they
        // don't apply.
        payload.addProperty("battle_target", battleTarget);
        payload.addProperty("max_lists", maxLists);

        // Only a response with success set to true closes the screen. A null or failed response
        // leaves it open with no message.
        SafariHuntApi.createEvent(payload, resp -> {
            if (resp != null && resp.has("success") && resp.get("success").getAsBoolean()) {
                if (this.field_22787 != null && this.field_22787.field_1724 != null) {
                    this.field_22787.field_1724.method_5783(class_3417.field_15195, 1.0f, 1.0f);
                }
                SafariHuntManager.get().refreshActiveEvent();
                method_25419();
            }
        });
    }

    /**
     * Left empty so that the only backdrop is the translucent fill drawn in the render method.
     */
    @Override public void method_25420(class_332 context, int mouseX, int mouseY, float delta) {}
    @Override public void method_25394(class_332 context, int mouseX, int mouseY, float delta) {
        // Dims the whole window before the panel is drawn over it.
        context.method_25294(0, 0, this.field_22789, this.field_22790, 0xB0000000);
        boolean en = LanguageUtil.isEnglish();
        int panelW = Math.min(480, this.field_22789 - 40), panelH = Math.min(340, this.field_22790 - 40);
        int panelX = (this.field_22789 - panelW) / 2, panelY = (this.field_22790 - panelH) / 2;

        // Uses the same geometry as init so that the labels line up with the widgets.
        context.method_25294(panelX, panelY, panelX + panelW, panelY + panelH, 0xF0101824);
        context.method_25294(panelX, panelY, panelX + panelW, panelY + 2, 0xFF00FF88);

        context.method_25303(this.field_22793, en ? "§a§lCREATE SAFARI / WILD HUNT" : "§a§lCRÉER UN SAFARI & WILD HUNT", panelX + 16, panelY + 14, 0xFFFFFFFF);
        context.method_25303(this.field_22793, en ? "§7Event Title:" : "§7Titre de l'événement :", panelX + 16, panelY + 28, 0xFFAAAAAA);
        
        if (!isCustomSelection) {
            context.method_25303(this.field_22793, en ? "§7Random count:" : "§7Nombre aléatoire :", panelX + 16, panelY + 98, 0xFFAAAAAA);
        } else {
            // In custom mode this shows the count and the comma-joined names, e.g. "2 : pikachu,
            // eevee".
            String listStr = customSpecies.isEmpty() ? (en ? "No Pokémon picked yet" : "Aucun Pokémon sélectionné") : customSpecies.size() + " : " + String.join(", ", customSpecies);
            // The text is cut to the panel's inner width so that a long species list does not
            // spill past the panel.
            context.method_25303(this.field_22793, "§7" + this.field_22793.method_27523(listStr, panelW - 32), panelX + 16, panelY + 132, 0xFF888888);
        }

        // Labels d'objectifs
        if ("BATTLE".equals(WIN_MODES[winModeIndex])) {
            // Drawn above the shared number field. Only the label for the visible field is shown.
            context.method_25303(this.field_22793, en ? "§7Target points:" : "§7Objectif de points :", panelX + 226, panelY + 172, 0xFFAAAAAA);
        } else if ("END_OF_LIST".equals(WIN_MODES[winModeIndex])) {
            context.method_25303(this.field_22793, en ? "§7Rounds / Lists count:" : "§7Nombre de listes / rounds :", panelX + 226, panelY + 172, 0xFFAAAAAA);
        }

        // Called last so the widgets are drawn on top of the panel and the labels.
        super.method_25394(context, mouseX, mouseY, delta);
    }

    /**
     * Goes back to the parent screen instead of just closing. A null parent leaves no screen open.
     */
    @Override public void method_25419() { if (this.field_22787 != null) this.field_22787.method_1507(parent); }
    /**
     * Returning false keeps the game running while this screen is open.
     */
    @Override public boolean method_25421() { return false; }
}
