/*
 * Builds a full-screen panel of buttons that edit an NPC trainer configuration stored as JSON in a
 * quest step. The constructor parses step.completionCondition into one NpcTrainerConfig and clamps
 * or fills in its fields. method_25426 lays out the buttons; their handlers change that shared
 * config and then run method_25426 again, so the labels show the new state. Whether the team is
 * generated (generated()) or hand-built (usePreset false) decides which rows are built as buttons
 * and which labels method_25394 draws. Saving runs normalizeForSave, writes the JSON back to the
 * step, then either marks the structure edit dirty or saves the arena, and returns to the parent
 * screen.
 */
package net.velneza.arena.gui;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.ArrayList;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.velneza.VelneZaMod;
import net.velneza.arena.ArenaDefinition;
import net.velneza.arena.ArenaQuestStep;
import net.velneza.arena.NpcBattleEngine;
import net.velneza.arena.StructureEditMode;
import net.velneza.client.phone.rendering.ModernRenderer;
import net.velneza.util.LanguageUtil;
import net.minecraft.class_2561;
import net.minecraft.class_310;
import net.minecraft.class_332;
import net.minecraft.class_437;

/**
 * Modern full-screen trainer configuration (AI level, team mode, level mode, custom team).
 */
@Environment(EnvType.CLIENT)
public class ArenaTrainerConfigScreen extends class_437 {

    private final ArenaQuestStep step;
    private final ArenaDefinition arena;
    private final class_437 parent;
    /**
     * The one config object that every button handler edits; the advanced and dialogue sub-screens
     * are handed this same reference. Nothing is written back to step until saveConfig runs.
     */
    private final NpcBattleEngine.NpcTrainerConfig config;
    private static final Gson GSON = new Gson();
    
    // Dimensions (440x320)
    private static final int PANEL_W = 440;
    private static final int PANEL_H = 320;
    /**
     * Cycle order for nextType. "balanced" at index 0 is where the cycle wraps to after "fairy",
     * and it is also the fallback for unknown values.
     */
    private static final String[] TYPES = {
        "balanced", "normal", "fire", "water", "electric", "grass", "ice", "fighting", "poison", "ground", "flying", "psychic", "bug", "rock", "ghost", "dragon", "steel", "dark", "fairy"
    };

    public ArenaTrainerConfigScreen(ArenaQuestStep step, ArenaDefinition arena, class_437 parent) {
        super(class_2561.method_43470("Configuration Dresseur"));
        this.step = step;
        this.arena = arena;
        this.parent = parent;
        NpcBattleEngine.NpcTrainerConfig parsed = null;
        // A null or empty completionCondition skips parsing and leads to a default config.
        if (step.completionCondition != null && !step.completionCondition.isEmpty()) {
            try {
                JsonObject source = JsonParser.parseString(step.completionCondition).getAsJsonObject();
                parsed = GSON.fromJson(source, NpcBattleEngine.NpcTrainerConfig.class);
                // The check reads the raw JSON rather than the parsed object. JSON without a
                // transformationPolicyVersion key gets version 1 and mega set to true, while a
                // saved version is left as it is.
                if (!source.has("transformationPolicyVersion")) {
                    parsed.transformationPolicyVersion = 1;
                    parsed.transformations.put("mega", true);
                }
            } catch (Exception ignored) {
            }
        }
        // If completionCondition was empty, or parsing threw before parsed was assigned, a fresh
        // default NpcTrainerConfig is used.
        this.config = parsed != null ? parsed : new NpcBattleEngine.NpcTrainerConfig();
        if (config.teamGenerator == null || config.teamGenerator.isBlank())
            config.teamGenerator = "CLASSIC_TYPE";
        // Clamps tier to 1..5 and minimum level to 1..100; for example, a stored tier of 0 becomes
        // 1 and a level of 150 becomes 100.
        config.trainerTier = Math.max(1, Math.min(5, config.trainerTier));
        config.minimumLevel = Math.max(1, Math.min(100, config.minimumLevel));
        // Generated teams are forced to SINGLE format, SET style and no team preview. These are
        // the same values that the mode toggle and normalizeForSave apply.
        if (generated()) {
            config.format = "SINGLE";
            config.battleStyle = "SET";
            config.teamPreview = false;
        }
        if (config.teamType == null || config.teamType.isBlank())
            config.teamType = config.presetType == null ? "balanced" : config.presetType;
        // Uses the stored team size if it is positive, otherwise the tier, then clamps to 1..5.
        // For example, teamSize 0 with tier 3 gives 3, and teamSize 7 gives 5.
        config.teamSize = Math.max(1, Math.min(5, config.teamSize > 0 ? config.teamSize : config.trainerTier));
    }

    @Override
    protected void method_25426() {
        // method_25426 runs again after most clicks, so it starts with method_37067 before adding
        // every button again from the current config.
        this.method_37067();
        
        int cx = this.field_22789 / 2;
        int cy = this.field_22790 / 2;
        int px = cx - PANEL_W / 2;
        // The panel is centred on the screen. On a 1280x720 screen, px = 640 - 220 = 420 and py =
        // 360 - 160 = 200. Every button is placed relative to this corner, as are the labels in
        // method_25394.
        int py = cy - PANEL_H / 2;
        boolean isEn = LanguageUtil.isEnglish();

        // 0. Advanced Config Button
        this.method_37063(new ArenaModernButton(px + PANEL_W - 110, py + 12, 95, 20, class_2561.method_43470(isEn ? "⚙ Advanced" : "⚙ Avancé"), b -> {
            // The advanced screen gets this screen as its parent and the same config instance.
            class_310.method_1551().method_1507(new ArenaTrainerAdvancedConfigScreen(this, config));
        }, 2));

        // 1. AI Level cycle button
        String[] aiLabels = isEn ? new String[]{"Novice (1)", "Apprentice (2)", "Tactician (3)", "Expert (4)", "Master (5)"} : new String[]{"Novice (1)", "Apprenti (2)", "Tacticien (3)", "Expert (4)", "Maître (5)"};
        // aiLevel is clamped to an index 0..4 only for the label, so a stored 0 shows "Novice (1)"
        // without changing config.
        String aiText = (isEn ? "Difficulty: " : "Difficulté : ") + aiLabels[Math.max(0, Math.min(4, config.aiLevel - 1))];
        this.method_37063(new ArenaModernButton(px + 155, py + 46, 260, 22, class_2561.method_43470(aiText), b -> {
            // Cycles 1 to 5 and back using modulo; for example, 5 % 5 + 1 = 1. In generated mode
            // the tier follows the AI level.
            config.aiLevel = (config.aiLevel % 5) + 1;
            if (generated()) config.trainerTier = config.aiLevel;
            this.method_25426();
        }, 2));

        // 2. Team Mode Toggle (Safari vs Custom)
        boolean safariAuto = this.generated();
        String modeText = (isEn ? "Team: " : "Génération : ") + 
                (safariAuto ? (isEn ? "⚡ Automatic / Procedural" : "⚡ Automatique / Procédurale") : 
                             (isEn ? "📋 Custom Team" : "📋 Équipe Personnalisée"));
        this.method_37063(new ArenaModernButton(px + 155, py + 74, 260, 22, class_2561.method_43470(modeText), b -> {
            // Switching from generated to custom turns presets off and makes sure the team has at
            // least one member, adding a level-50 Pikachu if the list is empty.
            if (safariAuto) {
                config.teamGenerator = "CUSTOM";
                config.usePreset = false;
                if (config.team == null) config.team = new ArrayList<>();
                if (config.team.isEmpty()) {
                    config.team.add(new NpcBattleEngine.NpcPokemonConfig("Pikachu", 50, ""));
                }
            } else {
                // Switching from custom to generated resets a missing or LEGACY skin mode to
                // RANDOM. The generator then follows the skin mode: RANDOM gives
                // STRUCTURE_TYPED_RANDOM and anything else gives STRUCTURE_TYPED_FIXED, the same
                // rule cycleModel and normalizeForSave use.
                if (config.modelMode == null || config.modelMode.isBlank() || "LEGACY".equalsIgnoreCase(config.modelMode)) {
                    config.modelMode = "RANDOM";
                    config.modelId = "";
                }
                config.teamGenerator = "RANDOM".equalsIgnoreCase(config.modelMode)
                        ? "STRUCTURE_TYPED_RANDOM"
                        : "STRUCTURE_TYPED_FIXED";
                config.usePreset = true;
                // Generated teams always start in adaptive level mode, with tier equal to the
                // clamped AI level.
                config.levelMode = "HIGHEST_PLAYER";
                config.trainerTier = Math.max(1, Math.min(5, config.aiLevel));
                config.teamSize = Math.max(1, Math.min(5, config.teamSize));
                config.teamPoolVersion = 1;
                config.format = "SINGLE";
                config.battleStyle = "SET";
                config.teamPreview = false;
            }
            this.method_25426();
        }, 2));

        // 3. Custom Level / Scaling Mode Toggle
        String clText = safariAuto ? 
                (isEn ? "Level Scaling: " : "Échelle de niveau : ") + ("HIGHEST_PLAYER".equals(config.levelMode) ? (isEn ? "Adaptive (Highest Player)" : "Adaptatif (Plus haut joueur)") : (isEn ? "Fixed Level" : "Niveau fixe")) :
                (isEn ? "Legacy Level: " : "Niveau historique : ") + (config.customLevelEnabled ? (isEn ? "Enabled" : "Activé") : (isEn ? "Disabled" : "Désactivé"));
        this.method_37063(new ArenaModernButton(px + 155, py + 102, 175, 22, class_2561.method_43470(clText), b -> {
            if (safariAuto) {
                // Any value other than HIGHEST_PLAYER, including FIXED or null, becomes
                // HIGHEST_PLAYER; only HIGHEST_PLAYER becomes FIXED.
                config.levelMode = "HIGHEST_PLAYER".equals(config.levelMode) ? "FIXED" : "HIGHEST_PLAYER";
            } else {
                config.customLevelEnabled = !config.customLevelEnabled;
            }
            this.method_25426();
        }, 2));

        // Custom Level Value Config
        String clValText = (safariAuto ? (isEn ? "Min: " : "Min : ") : (isEn ? "Lvl: " : "Niv : ")) + (safariAuto ? config.minimumLevel : config.customLevel);
        ArenaModernButton customLevelValBtn = new ArenaModernButton(px + 335, py + 102, 80, 22, class_2561.method_43470(clValText), b -> {
            // Steps the level up by 10 and wraps past 100 back to 10. For example, 95 becomes 105
            // and then 10, while 90 becomes 100 and is kept.
            int lvl = (safariAuto ? config.minimumLevel : config.customLevel) + 10;
            if (lvl > 100) lvl = 10;
            if (safariAuto) {
                config.minimumLevel = lvl;
                // In generated mode, minimumLevel and fixedLevel are kept equal whichever scaling
                // mode is selected.
                config.fixedLevel = lvl;
            } else {
                config.customLevel = lvl;
            }
            // Only this button's own label is updated here, without calling method_25426, so no
            // other row is rebuilt on this click.
            b.method_25355(class_2561.method_43470((safariAuto ? (isEn ? "Min: " : "Min : ") : (isEn ? "Lvl: " : "Niv : ")) + lvl));
        }, 2);
        // The level value button is always active in generated mode; in custom mode it is active
        // only while the legacy custom level is enabled.
        customLevelValBtn.field_22763 = safariAuto || config.customLevelEnabled;
        this.method_37063(customLevelValBtn);

        // 4. Dynamic Team rows
        if (config.usePreset) {
            // Generated mode shows teamType and custom mode shows presetType; both go through
            // getPresetDisplayName.
            String ptText = (isEn ? "Type: " : "Affinité élémentaire : ") + getPresetDisplayName(safariAuto ? config.teamType : config.presetType, isEn);
            this.method_37063(new ArenaModernButton(px + 155, py + 130, 260, 22, class_2561.method_43470(ptText), b -> {
                if (safariAuto) {
                    config.teamType = nextType(config.teamType);
                    // presetType is kept equal to teamType, so normalizeForSave and later loads
                    // see the same type.
                    config.presetType = config.teamType;
                } else {
                    this.cyclePresetType();
                }
                this.method_25426();
            }, 2));
            if (safariAuto) {
                this.method_37063(new ArenaModernButton(px + 155, py + 158, 260, 22, class_2561.method_43470((isEn ? "Team Size: " : "Nombre de Pokémon : ") + config.teamSize + " Pokéball(s)"), b -> {
                    // Cycles team size 1 to 5 and back with the same modulo rule as the AI level.
                    config.teamSize = (config.teamSize % 5) + 1;
                    this.method_25426();
                }, 2));
                this.method_37063(new ArenaModernButton(px + 155, py + 186, 260, 22, class_2561.method_43470(modelLabel(isEn)), b -> {
                    cycleModel();
                    this.method_25426();
                }, 2));
            }
        } else {
            // Render custom team rows (5 Pokémon slots)
            int slotW = 195;
            int slotH = 22;
            // Five slots are laid out in two columns: slot i goes in column i % 2 and row i / 2.
            // Slot five (i = 4) sits alone on the third row at py + 196.
            for (int i = 0; i < 5; i++) {
                final int slotIndex = i;
                NpcBattleEngine.NpcPokemonConfig poke = null;
                if (config.team != null && slotIndex < config.team.size()) {
                    poke = config.team.get(slotIndex);
                }
                
                String slotLabel = "✦ Slot " + (slotIndex + 1) + ": " + 
                        (poke == null ? (isEn ? "Empty" : "Vide") : (poke.species + " (Niv." + poke.level + ")"));
                
                int slotX = px + 20 + (i % 2) * (slotW + 10);
                int slotY = py + 140 + (i / 2) * 28;

                this.method_37063(new ArenaModernButton(slotX, slotY, slotW, slotH, class_2561.method_43470(slotLabel), b -> {
                    if (config.team == null) config.team = new java.util.ArrayList<>();
                    // Pad the team so the clicked slot exists
                    while (config.team.size() <= slotIndex) {
                        // For example, clicking slot four of a one-member team adds three
                        // placeholder Pikachu before the editor opens.
                        config.team.add(new NpcBattleEngine.NpcPokemonConfig("Pikachu", 50, ""));
                    }
                    final NpcBattleEngine.NpcPokemonConfig existing = config.team.get(slotIndex);
                    
                    // Opening the editor is handed to the client's execute. existing was captured
                    // before this, so the editor edits the entry that was padded in.
                    class_310.method_1551().execute(() -> {
                    // Remove option only when at least one custom Pokemon will remain.
                        Runnable rem = config.team.size() > 1 ? () -> { if (slotIndex < config.team.size()) config.team.remove(slotIndex); config.teamSize = Math.max(1, config.team.size()); this.method_25426(); } : null;
                        class_310.method_1551().method_1507(new ArenaPokemonEditScreen(this, existing, updated -> {
                            // The save callback replaces the slot in place and sets teamSize from
                            // the list length, clamped to 1..5. It does not call method_25426
                            // itself.
                            config.team.set(slotIndex, updated);
                            config.teamSize = Math.max(1, Math.min(5, config.team.size()));
                        }, rem));
                    });
                }, poke != null ? 0 : 2));
            }
        }

        // 5. Cancel/Back Button at the bottom
        this.method_37063(new ArenaModernButton(px + 20, py + PANEL_H - 34, 100, 22, class_2561.method_43470(isEn ? "Cancel" : "Annuler"), b -> {
            // Cancel only returns to the parent screen. Buttons may already have changed the
            // in-memory config, but step.completionCondition is written only by saveConfig.
            this.method_25419();
        }, 2));

        this.method_37063(new ArenaModernButton(px + 130, py + PANEL_H - 34, 170, 22,
                class_2561.method_43470(isEn ? "Pre-battle dialogue…" : "Dialogue avant combat…"), b -> {
            class_310.method_1551().method_1507(new net.velneza.arena.gui.StructurePreBattleDialogueEditorScreen(this, config));
        }, 2));

        this.method_37063(new ArenaModernButton(px + PANEL_W - 130, py + PANEL_H - 34, 110, 22, class_2561.method_43470(isEn ? "💾 Save" : "💾 Sauvegarder"), b -> {
            saveConfig();
        }, 0));
    }

    private void cyclePresetType() {
        config.presetType = nextType(config.presetType);
    }
    private static String nextType(String current) {
        // Matches case-insensitively and returns the next entry, so "fairy" wraps to "balanced".
        // An unknown value, or null (which String.valueOf turns into "null"), starts again at
        // "balanced".
        for (int i = 0; i < TYPES.length; i++) if (TYPES[i].equalsIgnoreCase(String.valueOf(current))) return TYPES[(i + 1) % TYPES.length];
        return "balanced";
    }

    private String modelLabel(boolean en) {
        // String.valueOf turns a null mode into "null", which falls through to the default Legacy
        // label.
        String mode = String.valueOf(config.modelMode).toUpperCase();
        int number = modelNumber();
        return switch (mode) {
            case "RANDOM" -> en ? "Skin Model: 🎲 Random" : "Modèle de Skin : 🎲 Aléatoire";
            case "SPECIFIC" -> (en ? "Skin Model: 👤 Specific #" : "Modèle de Skin : 👤 Spécifique #") + number;
            case "GENERAL" -> (en ? "Skin Model: 👥 General #" : "Modèle de Skin : 👥 Général #") + number;
            case "CUSTOM" -> en ? "Skin Model: ✨ Custom" : "Modèle de Skin : ✨ Personnalisé";
            default -> en ? "Skin Model: Legacy" : "Modèle de Skin : Historique";
        };
    }

    private int modelNumber() {
        try {
            // Removes every non-digit from modelId and clamps the result to 1..8. For example,
            // "specific_12" gives 8, while "custom" or an empty id fails to parse and gives 1.
            return Math.max(1, Math.min(8, Integer.parseInt(String.valueOf(config.modelId).replaceAll("\\D+", ""))));
        } catch (Exception ignored) {
            return 1;
        }
    }

    private void cycleModel() {
        String mode = String.valueOf(config.modelMode).toUpperCase();
        int number = modelNumber();
        // Cycles RANDOM, SPECIFIC 1 to 8, GENERAL 1 to 8, CUSTOM, and back to RANDOM. Any other
        // mode, such as LEGACY or null, goes to RANDOM.
        if ("RANDOM".equals(mode)) {
            config.modelMode = "SPECIFIC";
            config.modelId = "specific_1";
        } else if ("SPECIFIC".equals(mode) && number < 8) {
            config.modelId = "specific_" + (number + 1);
        } else if ("SPECIFIC".equals(mode)) {
            config.modelMode = "GENERAL";
            config.modelId = "general_1";
        } else if ("GENERAL".equals(mode) && number < 8) {
            config.modelId = "general_" + (number + 1);
        } else if ("GENERAL".equals(mode)) {
            config.modelMode = "CUSTOM";
            config.modelId = "custom";
        } else {
            config.modelMode = "RANDOM";
            config.modelId = "";
        }
        // The generator follows the skin mode here, so choosing a model also picks random or fixed
        // team building.
        config.teamGenerator = "RANDOM".equals(config.modelMode)
                ? "STRUCTURE_TYPED_RANDOM"
                : "STRUCTURE_TYPED_FIXED";
    }

    private String getPresetDisplayName(String preset, boolean english) {
        // Seven types have their own localized labels. Other values are shown with the first
        // letter capitalized (for example, "psychic" becomes "Psychic"), and a blank value shows
        // "Balanced".
        String pt = preset.toLowerCase().trim();
        if ("balanced".equals(pt)) return english ? "Balanced" : "Équilibré";
        if ("fire".equals(pt)) return english ? "🔥 Fire" : "🔥 Feu";
        if ("water".equals(pt)) return english ? "💧 Water" : "💧 Eau";
        if ("electric".equals(pt)) return english ? "⚡ Electric" : "⚡ Électrique";
        if ("grass".equals(pt)) return english ? "🌿 Grass" : "🌿 Plante";
        if ("ice".equals(pt)) return english ? "❄ Ice" : "❄ Glace";
        if ("dragon".equals(pt)) return english ? "🐉 Dragon" : "🐉 Dragon";
        return pt.isBlank() ? "Balanced" : (pt.substring(0, 1).toUpperCase() + pt.substring(1));
    }

    private void saveConfig() {
        this.normalizeForSave();
        // Normalization runs before serialization, so the stored JSON holds the adjusted generator
        // and team fields.
        step.completionCondition = GSON.toJson(config);
        // In structure edit mode the definition is marked dirty and an action is noted. Otherwise
        // the arena is saved through the API client, and with a null arena only the step text
        // changes.
        if (net.velneza.arena.StructureEditMode.isActive()) {
            net.velneza.arena.StructureEditMode.markDefinitionDirty();
            net.velneza.arena.StructureEditMode.noteAction("Trainer configuré · " + step.label);
        } else if (arena != null) {
            VelneZaMod.getArenaApiClient().saveArena(arena);
        }
        method_25419();
    }

    private boolean generated() {
        // Only these three generator ids count as generated; CLASSIC_TYPE, CUSTOM and POKEMON_SOLO
        // do not.
        return "SAFARI_WILD_AUTO".equalsIgnoreCase(config.teamGenerator)
                || "STRUCTURE_TYPED_RANDOM".equalsIgnoreCase(config.teamGenerator)
                || "STRUCTURE_TYPED_FIXED".equalsIgnoreCase(config.teamGenerator);
    }

    private void normalizeForSave() {
        // POKEMON_SOLO configs are saved without any changes.
        if ("POKEMON_SOLO".equalsIgnoreCase(config.teamGenerator)) return;
        // Converts old generator ids. SAFARI_WILD_AUTO becomes a balanced, random-skin
        // STRUCTURE_TYPED_RANDOM with its size taken from the tier. CLASSIC_TYPE becomes
        // STRUCTURE_TYPED_FIXED with the first specific skin, the preset type, and its size taken
        // from the AI level.
        if ("SAFARI_WILD_AUTO".equalsIgnoreCase(config.teamGenerator)) {
            config.modelMode = "RANDOM";
            config.modelId = "";
            config.teamType = "balanced";
            config.teamSize = Math.max(1, Math.min(5, config.trainerTier));
            config.teamGenerator = "STRUCTURE_TYPED_RANDOM";
        } else if ("CLASSIC_TYPE".equalsIgnoreCase(config.teamGenerator)) {
            config.modelMode = "SPECIFIC";
            config.modelId = "specific_1";
            config.teamType = config.presetType;
            config.teamSize = Math.max(1, Math.min(5, config.aiLevel));
            config.teamGenerator = "STRUCTURE_TYPED_FIXED";
        }
        // A CUSTOM generator, or usePreset set to false, takes priority. The team is trimmed from
        // the end to five members, given a Pikachu if it is empty, and teamSize is set to its
        // length.
        if ("CUSTOM".equalsIgnoreCase(config.teamGenerator) || !config.usePreset) {
            config.teamGenerator = "CUSTOM";
            config.usePreset = false;
            if (config.team == null) config.team = new java.util.ArrayList<>();
            while (config.team.size() > 5) config.team.remove(config.team.size() - 1);
            if (config.team.isEmpty()) config.team.add(new NpcBattleEngine.NpcPokemonConfig("Pikachu", 50, ""));
            config.teamSize = config.team.size();
            return;
        }
        // Remaining preset configs get tier equal to the clamped AI level, a generator chosen from
        // the skin mode, and the single-format set-battle rules.
        config.aiLevel = Math.max(1, Math.min(5, config.aiLevel));
        config.trainerTier = config.aiLevel;
        config.teamSize = Math.max(1, Math.min(5, config.teamSize));
        config.teamPoolVersion = 1;
        config.teamType = config.teamType == null ? "balanced" : config.teamType;
        config.teamGenerator = "RANDOM".equalsIgnoreCase(config.modelMode)
                ? "STRUCTURE_TYPED_RANDOM"
                : "STRUCTURE_TYPED_FIXED";
        config.format = "SINGLE";
        config.battleStyle = "SET";
        config.teamPreview = false;
    }

    @Override
    public boolean method_25421() {
        return false;
    }

    @Override
    public void method_25394(class_332 ctx, int mx, int my, float delta) {
        // Fills the whole screen with a dark, mostly opaque colour, because method_25420 draws
        // nothing.
        ctx.method_25294(0, 0, this.field_22789, this.field_22790, 0xEE080D1A);

        int cx = this.field_22789 / 2;
        int cy = this.field_22790 / 2;
        int px = cx - PANEL_W / 2;
        int py = cy - PANEL_H / 2;
        boolean isEn = LanguageUtil.isEnglish();

        ModernRenderer.drawRoundedRectWithBorder(ctx, px, py, PANEL_W, PANEL_H, 14, 0xFF0B1019, 0x3038BDF8, 1);

        // Title
        String stars = "★".repeat(Math.max(1, Math.min(5, config.aiLevel))) + "☆".repeat(Math.max(0, 5 - config.aiLevel));
        // One filled star is drawn per AI level, clamped to 1..5, plus hollow stars for the rest.
        // aiLevel 3 gives three of each kind needed for five, while aiLevel 0 gives one filled and
        // five hollow.
        ctx.method_25303(field_22793, "§6⚔ §f§l" + (isEn ? "TRAINER CONFIGURATION" : "CONFIGURATION DRESSEUR") + " §e" + stars, px + 20, py + 16, 0xFFFFFFFF);

        // Rows text labels
        ctx.method_51433(field_22793, "§7" + (isEn ? "AI Difficulty:" : "Difficulté IA :"), px + 20, py + 52, 0xFFCBD5E1, false);
        // Each label sits 6 pixels below its button row, at py + 46, 74, 102, 130, 158 and 186.
        ctx.method_51433(field_22793, "§7" + (isEn ? "Team Mode:" : "Génération équipe :"), px + 20, py + 80, 0xFFCBD5E1, false);
        ctx.method_51433(field_22793, "§7" + (isEn ? "Level Mode:" : "Gestion du niveau :"), px + 20, py + 108, 0xFFCBD5E1, false);
        
        // Uses the same usePreset and generated() checks as method_25426, so labels appear only
        // beside rows that were built.
        if (config.usePreset) {
            ctx.method_51433(field_22793, "§7" + (isEn ? "Type Affinity:" : "Affinité type :"), px + 20, py + 136, 0xFFCBD5E1, false);
            if (this.generated()) {
                ctx.method_51433(field_22793, "§7" + (isEn ? "Team Size:" : "Taille équipe :"), px + 20, py + 164, 0xFFCBD5E1, false);
                ctx.method_51433(field_22793, "§7" + (isEn ? "Trainer Skin:" : "Skin dresseur :"), px + 20, py + 192, 0xFFCBD5E1, false);
            }
        } else {
            ctx.method_51433(field_22793, "§6✦ " + (isEn ? "Custom Pokémon Team (click to edit):" : "Équipe Pokémon Personnalisée (clic pour éditer) :"), px + 20, py + 128, 0xFFFFD700, false);
        }

        // Calling super after the panel and labels draws the added buttons on top of them.
        super.method_25394(ctx, mx, my, delta);
    }

    @Override
    public void method_25420(class_332 ctx, int mouseX, int mouseY, float delta) {
        // No-op; the panel background is drawn in method_25394
    }

    @Override
    public void method_25419() {
        // Closing shows the parent screen, so Cancel, Save and any other close all return to the
        // screen that opened this one.
        class_310.method_1551().method_1507(parent);
    }
}
