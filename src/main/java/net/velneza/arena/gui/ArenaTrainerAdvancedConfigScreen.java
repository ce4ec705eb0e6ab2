/*
 * Client-side two-page editor that changes an NpcBattleEngine.NpcTrainerConfig in place rather
 * than working on a copy. The constructor fills missing config values; each later build in
 * method_25426 normalizes again and adds every widget anew, with each button's text taken from the
 * current config. Each button handler writes to the config and then calls method_25426 again, so
 * the display always follows the data. Page 0 holds battle settings. Page 1 holds the clause,
 * transformation, ban-list and sprite controls, and its four text fields are copied into
 * config.bans before any rebuild or close.
 */
package net.velneza.arena.gui;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.function.Supplier;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.velneza.arena.NpcBattleEngine;
import net.velneza.arena.StructureEditMode;
import net.velneza.client.gui.LeagueUI;
import net.velneza.util.LanguageUtil;
import net.minecraft.class_2561;
import net.minecraft.class_310;
import net.minecraft.class_332;
import net.minecraft.class_342;
import net.minecraft.class_437;

@Environment(EnvType.CLIENT)
public final class ArenaTrainerAdvancedConfigScreen extends class_437 {

    private static final int PANEL_W = 420;
    private static final int PANEL_H = 300;
    private static final int GOLD = 0xFFFFD166;
    private static final int WHITE = 0xFFF2F2F2;
    /**
     * Treated as one group: the page-1 toggle adds or removes all six names together.
     */
    private static final List<String> STANDARD_RULES = List.of(
            "Species Clause", "Nickname Clause", "OHKO Clause", "Evasion Moves Clause",
            "Endless Battle Clause", "Sleep Clause Mod");

    private final class_437 parent;
    private final NpcBattleEngine.NpcTrainerConfig config;
    private int page;
    /**
     * Created only while building page 1 and left assigned after returning to page 0;
     * saveTextFields checks them for null because they stay null until page 1 is first shown.
     */
    private class_342 speciesBans;
    private class_342 moveBans;
    private class_342 abilityBans;
    private class_342 itemBans;

    public ArenaTrainerAdvancedConfigScreen(class_437 parent, NpcBattleEngine.NpcTrainerConfig config) {
        super(class_2561.method_43470("Authoritative Trainer Rules"));
        this.parent = parent;
        this.config = config;
        // Runs before the first build so the switch statements on levelMode and healingPolicy
        // never see null, which would throw.
        normalize();
    }

    /**
     * Fills each null setting with a default and adds missing transformation keys, with tera on
     * and the rest off, leaving present keys untouched. For generated teams it forces single
     * format, SET style and no team preview on every call, whatever was stored before.
     */
    private void normalize() {
        if (config.format == null) config.format = "SINGLE";
        if (config.battleStyle == null) config.battleStyle = "SET";
        if (config.levelMode == null) config.levelMode = "REAL";
        if (config.healingPolicy == null) config.healingPolicy = "NONE";
        if (config.timeoutBehavior == null) config.timeoutBehavior = "FORFEIT";
        if (config.trainerSprite == null || config.trainerSprite.isBlank()) config.trainerSprite = "random";
        if (config.rules == null) config.rules = new ArrayList<>();
        if (config.bans == null) config.bans = new HashMap<>();
        if (config.transformations == null) config.transformations = new HashMap<>();
        config.transformations.putIfAbsent("tera", true);
        config.transformations.putIfAbsent("mega", false);
        config.transformations.putIfAbsent("dynamax", false);
        config.transformations.putIfAbsent("zmove", false);
        if (generated()) {
            config.format = "SINGLE";
            config.battleStyle = "SET";
            config.teamPreview = false;
        }
    }

    @Override
    protected void method_25426() {
        method_37067();
        // Normalizing on every rebuild reapplies the generated-team overrides even if something
        // else edited the config in between.
        normalize();
        boolean en = LanguageUtil.isEnglish();
        int px = this.field_22789 / 2 - PANEL_W / 2;
        int py = this.field_22790 / 2 - PANEL_H / 2;
        int left = px + 26;
        int control = px + 184;
        int controlW = 205;
        boolean safariAuto = generated();
        method_37063(new ArenaModernButton(px + 20, py + 260, 92, 22,
                class_2561.method_43470(en ? "Back" : "Retour"), button -> method_25419()));
        method_37063(new ArenaModernButton(px + PANEL_W / 2 - 88, py + 260, 176, 22,
                class_2561.method_43470(page == 0
                        ? (en ? "Rules & bans \u2192" : "R\u00e8gles et interdits \u2192")
                        : (en ? "\u2190 Battle settings" : "\u2190 Param\u00e8tres combat")), button -> {
            // Text is saved before switching pages because the rebuild recreates the ban fields
            // from config.bans, so unsaved typing would be lost.
            saveTextFields();
            page = 1 - page;
            method_25426();
        }));
        method_37063(new ArenaModernButton(px + PANEL_W - 112, py + 260, 92, 22,
                class_2561.method_43470(en ? "Apply" : "Appliquer"), button -> { saveTextFields(); method_25419(); }));

        if (page == 0) {
            addCycle(left, control, py + 48, controlW, en ? "Format" : "Format", () -> {
                // For generated teams the click still rebuilds the screen but leaves the value as
                // normalize forced it; the same holds for the two rows below.
                if (!safariAuto) config.format = "DOUBLE".equals(config.format) ? "SINGLE" : "DOUBLE";
            }, () -> "DOUBLE".equals(config.format) ? (en ? "Double" : "Double") : (en ? "Single" : "Solo"));
            addCycle(left, control, py + 78, controlW, en ? "Switch rule" : "R\u00e8gle de switch", () -> {
                if (!safariAuto) config.battleStyle = "SHIFT".equals(config.battleStyle) ? "SET" : "SHIFT";
            }, () -> config.battleStyle);
            addCycle(left, control, py + 108, controlW, en ? "Team preview" : "Aper\u00e7u d'\u00e9quipe", () -> {
                if (!safariAuto) config.teamPreview = !config.teamPreview;
            }, () -> yesNo(config.teamPreview, en));
            addCycle(left, control, py + 138, controlW, en ? "Level policy" : "Politique de niveau", () -> {
                // Cycles REAL, CAPPED, FIXED, HIGHEST_PLAYER and back to REAL; any unknown stored
                // value also restarts at REAL.
                config.levelMode = switch (config.levelMode) {
                    case "REAL" -> "CAPPED";
                    case "CAPPED" -> "FIXED";
                    case "FIXED" -> "HIGHEST_PLAYER";
                    default -> "REAL";
                };
            }, () -> config.levelMode);
            // The label and the field edited both follow levelMode: FIXED edits fixedLevel,
            // HIGHEST_PLAYER edits minimumLevel, and any other mode edits levelCap.
            addCycle(left, control, py + 168, controlW, "FIXED".equals(config.levelMode)
                    ? (en ? "Fixed level" : "Niveau fixe")
                    : "HIGHEST_PLAYER".equals(config.levelMode)
                    ? (en ? "Minimum level" : "Niveau minimum")
                    : (en ? "Level cap" : "Plafond niveau"), () -> {
                if ("FIXED".equals(config.levelMode)) config.fixedLevel = cycleLevel(config.fixedLevel);
                else if ("HIGHEST_PLAYER".equals(config.levelMode)) config.minimumLevel = cycleLevel(config.minimumLevel);
                else config.levelCap = cycleLevel(config.levelCap);
            }, () -> String.valueOf("FIXED".equals(config.levelMode) ? config.fixedLevel
                    : "HIGHEST_PLAYER".equals(config.levelMode) ? config.minimumLevel : config.levelCap));
            addCycle(left, control, py + 198, controlW, en ? "Between battles" : "Entre les combats", () -> {
                // Cycles NONE, STATUS_ONLY, FULL, then back to NONE; an unknown value restarts at
                // NONE.
                config.healingPolicy = switch (config.healingPolicy) {
                    case "NONE" -> "STATUS_ONLY";
                    case "STATUS_ONLY" -> "FULL";
                    default -> "NONE";
                };
            }, () -> translatedPolicy(config.healingPolicy, en));
            // Past 300 s the timeout wraps back to 30 s and the forfeit behaviour toggles.
            addCycle(left, control, py + 228, controlW, en ? "Action timeout" : "D\u00e9lai d'action", () -> {
                // Example: 270 becomes 300 and is kept; 300 becomes 330, so it resets to 30. A
                // value such as 45 steps 75, 105 up to 285, then 315 resets it.
                config.actionTimeoutSeconds += 30;
                if (config.actionTimeoutSeconds > 300) { config.actionTimeoutSeconds = 30;
                    config.timeoutBehavior = "NONE".equals(config.timeoutBehavior) ? "FORFEIT" : "NONE"; }
            }, () -> config.actionTimeoutSeconds + " s \u00b7 "
                    + ("NONE".equals(config.timeoutBehavior) ? (en ? "no forfeit" : "sans forfait") : (en ? "forfeit" : "forfait")));
        } else {
            // Captured at build time for the button text; the click handler checks the list again,
            // and the rebuild afterwards refreshes this value.
            boolean standard = config.rules.containsAll(STANDARD_RULES);
            addCycle(left, control, py + 46, controlW, en ? "Standard clauses" : "Clauses standard", () -> {
                // When all six are present they are all removed; otherwise only the missing ones
                // are added, so a partial set is completed and no duplicates appear.
                if (config.rules.containsAll(STANDARD_RULES)) config.rules.removeAll(STANDARD_RULES);
                else for (String rule : STANDARD_RULES) if (!config.rules.contains(rule)) config.rules.add(rule);
            }, () -> yesNo(standard, en));
            addTransformation(px + 20, py + 77, "tera", "Tera");
            addTransformation(px + 117, py + 77, "mega", "Mega");
            addTransformation(px + 214, py + 77, "dynamax", "Dynamax");
            addTransformation(px + 311, py + 77, "zmove", "Z-Move");
            speciesBans = field(control, py + 112, en ? "Species IDs" : "IDs esp\u00e8ces", joinedBan("species"));
            moveBans = field(control, py + 140, en ? "Move IDs" : "IDs attaques", joinedBan("moves"));
            abilityBans = field(control, py + 168, en ? "Ability IDs" : "IDs talents", joinedBan("abilities"));
            itemBans = field(control, py + 196, en ? "Item IDs" : "IDs objets", joinedBan("items"));
            addCycle(left, control, py + 228, controlW, en ? "Trainer sprite" : "Sprite du dresseur", () -> {
                List<String> choices = List.of("random", "acetrainer", "acetrainerf", "hiker",
                        "lass", "backpacker", "backpackerf", "acetrainer-gen7",
                        "hiker-gen9", "lass-gen8", "backpacker-gen9");
                int current = choices.indexOf(config.trainerSprite);
                // indexOf gives -1 for an unknown sprite, so (−1 + 1 + 11) % 11 = 0 selects
                // "random"; the last entry at index 10 also wraps to 0.
                config.trainerSprite = choices.get((current + 1 + choices.size()) % choices.size());
            }, () -> "random".equals(config.trainerSprite) ? (en ? "Random" : "Al\u00e9atoire") : config.trainerSprite);
            // Stored in a field because rendering happens separately from building and needs these
            // localized labels for the page-1 rows.
            drawLabelPositions = new String[] {
                    en ? "Banned species" : "Esp\u00e8ces interdites",
                    en ? "Banned moves" : "Attaques interdites",
                    en ? "Banned abilities" : "Talents interdits",
                    en ? "Banned items" : "Objets interdits"
            };
        }
    }

    private boolean generated() {
        // Case-insensitive matching on three generator names; a null teamGenerator matches none of
        // them and counts as not generated.
        return "SAFARI_WILD_AUTO".equalsIgnoreCase(config.teamGenerator)
                || "STRUCTURE_TYPED_RANDOM".equalsIgnoreCase(config.teamGenerator)
                || "STRUCTURE_TYPED_FIXED".equalsIgnoreCase(config.teamGenerator);
    }

    /**
     * Starts empty, so rendering draws no ban labels until page 1 has been built once.
     */
    private String[] drawLabelPositions = new String[0];

    private void addCycle(int labelX, int buttonX, int y, int w, String label,
                          Runnable change, Supplier<String> value) {
        this.method_37063(new ArenaModernButton(buttonX, y, w, 21,
                class_2561.method_43470(value.get()), button -> { saveTextFields(); change.run(); method_25426(); }));
    }

    private void addTransformation(int x, int y, String key, String label) {
        // A missing or null entry counts as off. The state is captured when the button is built,
        // and the click stores its negation.
        boolean enabled = Boolean.TRUE.equals(config.transformations.get(key));
        this.method_37063(new ArenaModernButton(x, y, 89, 21,
                class_2561.method_43470(label + ": " + (enabled ? "ON" : "OFF")), button -> {
            config.transformations.put(key, !enabled);
            saveTextFields();
            method_25426();
        }));
    }

    private class_342 field(int x, int y, String hint, String value) {
        // Pre-filled with the comma-joined ban list and added as a widget, so it is recreated from
        // config.bans on each rebuild.
        class_342 result = new class_342(this.field_22793, x, y, 205, 20,
                class_2561.method_43470(hint));
        result.method_1880(220);
        result.method_1852(value);
        this.method_37063(result);
        return result;
    }

    private String joinedBan(String key) {
        // A missing ban category shows as an empty field.
        return String.join(", ", config.bans.getOrDefault(key, List.of()));
    }

    private void saveTextFields() {
        if (speciesBans != null) config.bans.put("species", split(speciesBans.method_1882()));
        if (moveBans != null) config.bans.put("moves", split(moveBans.method_1882()));
        if (abilityBans != null) config.bans.put("abilities", split(abilityBans.method_1882()));
        if (itemBans != null) config.bans.put("items", split(itemBans.method_1882()));
    }

    /**
     * Splits on commas, trims and lowercases each entry, removes every character outside a-z and
     * 0-9, drops empty entries and duplicates, and keeps the first 64. Example: " Mr. Mime,
     * mr-mime ,, Pikachu" gives ["mrmime", "pikachu"]; an empty string gives an empty list.
     */
    private static List<String> split(String value) {
        return Arrays.stream(value.split(","))
                .map(String::trim)
                .map(v -> v.toLowerCase(Locale.ROOT).replaceAll("[^a-z0-9]+", ""))
                .filter(v -> !v.isEmpty())
                .distinct()
                .limit(64)
                .toList();
    }

    private static int cycleLevel(int value) {
        // Values below 10 are raised to 10 before adding, so 0 gives 20, 90 gives 100, and 95 or
        // 100 go past 100 and wrap to 10.
        value = Math.max(10, value) + 10;
        return value > 100 ? 10 : value;
    }

    private static String yesNo(boolean value, boolean en) {
        return value ? (en ? "YES" : "OUI") : (en ? "NO" : "NON");
    }

    private static String translatedPolicy(String policy, boolean en) {
        return switch (policy) {
            case "FULL" -> en ? "Full heal" : "Soin complet";
            case "STATUS_ONLY" -> en ? "Statuses only" : "Statuts uniquement";
            default -> en ? "No healing" : "Aucun soin";
        };
    }

    @Override
    public void method_25394(class_332 context, int mouseX, int mouseY, float delta) {
        // The parent is drawn underneath with the mouse placed off screen at -999, -999 so it
        // reacts to no hover. When no parent exists, or structure edit mode is active, the super
        // background is used instead, because this class's own background override draws nothing.
        if (parent != null && !StructureEditMode.isActive()) parent.method_25394(context, -999, -999, delta);
        else super.method_25420(context, mouseX, mouseY, delta);
        context.method_25294(0, 0, this.field_22789, this.field_22790, 0x78000000);
        int px = this.field_22789 / 2 - PANEL_W / 2;
        int py = this.field_22790 / 2 - PANEL_H / 2;
        LeagueUI.panel(context, px, py, PANEL_W, PANEL_H, 1f);
        boolean en = LanguageUtil.isEnglish();
        context.method_25303(this.field_22793,
                en ? "AUTHORITATIVE BATTLE RULES" : "R\u00c8GLES DU COMBAT AUTORITATIF", px + 20, py + 19, GOLD);
        if (page == 0) {
            // Label rows start at py + 54 with a 30-pixel step, six pixels below the buttons at py
            // + 48, so each label lines up with its control.
            String[] labels = en ? new String[]{"Format", "Switch rule", "Team preview", "Level policy", "Level value", "Between battles", "Action timeout"}
                    : new String[]{"Format", "R\u00e8gle de switch", "Aper\u00e7u d'\u00e9quipe", "Politique de niveau", "Valeur niveau", "Entre les combats", "D\u00e9lai d'action"};
            for (int i = 0; i < labels.length; i++)
                context.method_51433(this.field_22793, labels[i] + " :", px + 26, py + 54 + i * 30, WHITE, false);
        } else {
            context.method_51433(this.field_22793,
                    en ? "Standard clauses:" : "Clauses standard :", px + 26, py + 52, WHITE, false);
            for (int i = 0; i < drawLabelPositions.length; i++)
                context.method_51433(this.field_22793, drawLabelPositions[i] + " :",
                        px + 26, py + 118 + i * 28, WHITE, false);
            context.method_51433(this.field_22793,
                    (en ? "Trainer sprite" : "Sprite du dresseur") + " :",
                    px + 26, py + 234, WHITE, false);
        }
        super.method_25394(context, mouseX, mouseY, delta);
    }

    @Override
    public void method_25420(class_332 context, int mouseX, int mouseY, float delta) {}

    @Override
    public boolean method_25421() { return false; }

    @Override
    public void method_25419() {
        // Closing through Back or Apply both save the ban text into the config before showing the
        // parent screen again.
        saveTextFields();
        class_310.method_1551().method_1507(parent);
    }
}
