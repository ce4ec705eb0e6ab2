/*
 * Builds NPC trainer and team configurations that map to JSON through Gson, and runs a simplified
 * damage model for battles against them. A team member's stored fields come from JSON or from
 * generatePresetConfig. initializePokemonStats then fills the member's transient battle fields
 * (types, HP, the five other stats, status, stat stages) from a built-in base-stat table and the
 * nature table. calculateDamage reads those fields and combines getModifiedStat, the type chart
 * and the move helpers. Each move helper asks Cobblemon's move registry through reflection and,
 * when that lookup fails or returns nothing usable, falls back to substring matching on English or
 * non-English move names.
 */
package net.velneza.arena;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.UUID;

import net.velneza.pokevent.PokeventCobblemonBridge;
import net.velneza.util.LanguageUtil;

/**
 * Every member is static, so calls share no state except the two lookup tables filled once during
 * class initialization; all per-battle values live on the NpcPokemonConfig objects that callers
 * pass in.
 */
public class NpcBattleEngine {

    public static class NpcPokemonConfig {
        @SerializedName("uuid") public String pokemonUuid = "";
        /**
         * getBaseStat lowercases and trims the species name, so the default "Pikachu" finds its
         * "pikachu" row; the isShedinja check in initializePokemonStats ignores case but does not
         * trim.
         */
        @SerializedName("species") public String species = "Pikachu";
        @SerializedName("nickname") public String nickname = "";
        @SerializedName("form_id") public String formId = "";
        @SerializedName("showdown_id") public String showdownId = "";
        @SerializedName("identity_version") public int identityVersion = 0;
        @SerializedName("original_nature") public String originalNature = "";
        @SerializedName("aspects") public List<String> aspects = new ArrayList<>();
        /**
         * Feeds the HP formula, calculateStat and the level term of calculateDamage directly;
         * nothing here checks its range, and generatePresetConfig can set it to 100 or to any
         * positive custom level.
         */
        @SerializedName("level") public int level = 50;
        @SerializedName("heldItem") public String heldItem = "";
        /**
         * Move names as given, in any letter case; each move helper lowercases them, and the
         * reflective lookups also strip every character other than a–z and 0–9 before asking the
         * registry.
         */
        @SerializedName("moves") public List<String> moves = new ArrayList<>();
        @SerializedName("moves_info") public List<Map<String, Integer>> movesInfo = new ArrayList<>();
        /**
         * Keyed by "hp", "attack", "defense", "spatk", "spdef" and "speed". A missing key counts
         * as 31 for IVs and 0 for EVs, so an empty map gives a maximum-IV, zero-EV stat line.
         */
        @SerializedName("ivs") public Map<String, Integer> ivs = new HashMap<>();
        /**
         * EVs are divided by 4 with integer division before use, so values 0 to 3 add nothing and
         * 252 adds 63 inside the stat formula.
         */
        @SerializedName("evs") public Map<String, Integer> evs = new HashMap<>();
        /**
         * Looked up in NATURES after lowercasing and trimming; a null or unknown name leaves every
         * stat unmodified, the same as the neutral natures.
         */
        @SerializedName("nature") public String nature = "serious"; // Default neutral
        @SerializedName("ability") public String ability = "";
        @SerializedName("gender") public String gender = "";
        @SerializedName("shiny") public boolean shiny = false;
        @SerializedName("happiness") public int happiness = 255;
        @SerializedName("tera_type") public String teraType = "";
        @SerializedName("exp") public int exp = 0;

        // Internal fields calculated at battle start
        public transient UUID uuid;
        /**
         * initializePokemonStats sets this only when maxHp is still zero or negative, or when the
         * isShedinja case applies; otherwise it keeps whatever the caller set, so HP survives a
         * re-initialization.
         */
        public transient int currentHp;
        public transient int maxHp;
        public transient int attack;
        public transient int defense;
        public transient int spatk;
        public transient int spdef;
        public transient int speed;
        public transient List<String> types = new ArrayList<>();
        /**
         * This class tests only for "BRN", which halves physical attack in calculateDamage, and
         * "PAR", which halves speed in getModifiedStat; any other string has no effect on the
         * values computed here.
         */
        public transient String status = "NONE"; // e.g. NONE, BRN, PAR
        public transient int statusTurns = 0;
        /**
         * Keys must be the same stat names that getModifiedStat receives; values outside the range
         * are stored as given and only clamped when read.
         */
        public transient Map<String, Integer> statStages = new HashMap<>(); // -6 to +6
        public transient boolean isProtected = false;
        /**
         * Reset to false and 0 by initializePokemonStats, together with status and stat stages.
         */
        public transient int protectConsecutive = 0;

        /**
         * Gson calls this no-argument constructor, so the field initializers run and any key
         * missing from the JSON keeps its default value.
         */
        public NpcPokemonConfig() {}

        /**
         * Builds a preset member with only species, level, item and moves set. Everything else
         * keeps its default, for example nature "serious" and empty IV/EV maps that read as 31 and
         * 0.
         */
        public NpcPokemonConfig(String species, int level, String heldItem, String... moves) {
            this.species = species;
            this.level = level;
            this.heldItem = heldItem;
            // addAll copies the varargs into the existing mutable list, so moves keep the order
            // passed and later edits to the list do not write back into the argument array.
            this.moves.addAll(Arrays.asList(moves));
        }
    }

    /**
     * Trainer-level settings, mapped to JSON the same way as team members. generatePresetConfig
     * fills aiLevel, usePreset, presetType, customLevelEnabled, customLevel and team; every other
     * field keeps the default shown.
     */
    public static class NpcTrainerConfig {
        @SerializedName("aiLevel") public int aiLevel = 3;
        @SerializedName("usePreset") public boolean usePreset = true;
        @SerializedName("presetType") public String presetType = "balanced"; // fire, water, psychic, balanced, etc.
        /**
         * Members are stored without battle values, so each needs initializePokemonStats before
         * calculateDamage or getModifiedStat reads it.
         */
        @SerializedName("team") public List<NpcPokemonConfig> team = new ArrayList<>();
        @SerializedName("customLevelEnabled") public boolean customLevelEnabled = false;
        @SerializedName("customLevel") public int customLevel = 50;
        @SerializedName("teamGenerator") public String teamGenerator = "CLASSIC_TYPE";
        @SerializedName("teamType") public String teamType = "balanced";
        @SerializedName("teamSize") public int teamSize = 3;
        @SerializedName("teamPoolVersion") public int teamPoolVersion = 1;
        @SerializedName("modelMode") public String modelMode = "RANDOM";
        @SerializedName("modelId") public String modelId = "";
        @SerializedName("opponentKind") public String opponentKind = "TRAINER";
        @SerializedName("pokemonRandomShiny") public boolean pokemonRandomShiny = false;
        @SerializedName("randomTrainerName") public boolean randomTrainerName = false;
        /**
         * The Fr and En pairs hold the same pre-battle message and action label, one per language,
         * and take these defaults when the JSON omits them.
         */
        @SerializedName("preBattleTextFr") public String preBattleTextFr = "Bonjour ! Prêt pour le combat ?";
        @SerializedName("preBattleTextEn") public String preBattleTextEn = "Hello! Ready for battle?";
        @SerializedName("preBattleActionFr") public String preBattleActionFr = "Au combat !";
        @SerializedName("preBattleActionEn") public String preBattleActionEn = "Battle!";
        @SerializedName("trainerTier") public int trainerTier = 3;
        @SerializedName("minimumLevel") public int minimumLevel = 40;
        @SerializedName("format") public String format = "SINGLE";
        @SerializedName("battleStyle") public String battleStyle = "SET";
        @SerializedName("teamPreview") public boolean teamPreview = true;
        @SerializedName("levelMode") public String levelMode = "REAL";
        @SerializedName("fixedLevel") public int fixedLevel = 50;
        @SerializedName("levelCap") public int levelCap = 100;
        @SerializedName("healingPolicy") public String healingPolicy = "NONE";
        @SerializedName("actionTimeoutSeconds") public int actionTimeoutSeconds = 90;
        @SerializedName("timeoutBehavior") public String timeoutBehavior = "FORFEIT";
        @SerializedName("trainerSprite") public String trainerSprite = "random";
        @SerializedName("rules") public List<String> rules = new ArrayList<>();
        @SerializedName("bans") public Map<String, List<String>> bans = new HashMap<>();
        /**
         * Map.of builds an immutable map, so it is copied into a HashMap to allow later changes.
         * When the JSON holds a "transformations" object, Gson assigns a newly built map in place
         * of this one, so keys left out of the JSON are absent rather than falling back to these
         * defaults.
         */
        @SerializedName("transformations") public Map<String, Boolean> transformations = new HashMap<>(Map.of(
            "tera", true,
            "mega", true,
            "dynamax", false, // disabled by default
            "zmove", false    // disabled by default
        ));
        @SerializedName("transformationPolicyVersion") public int transformationPolicyVersion = 1;

        /**
         * Lets Gson build instances with the field initializers applied.
         */
        public NpcTrainerConfig() {}
    }

    /**
     * Prepares a member for battle: types, HP, the five other stats and a clean status. HP is
     * filled only when maxHp is not yet positive, so calling this again on a member that already
     * has HP keeps both maxHp and currentHp. Stats are recomputed on every call, and status, stat
     * stages and protection state are cleared. species must be non-null and level set.
     */
    public static void initializePokemonStats(NpcPokemonConfig pokemon) {
        pokemon.types = PokeventCobblemonBridge.getSpeciesTypes(pokemon.species);
        // An empty type list from the bridge is replaced with a single "normal", so STAB and
        // effectiveness checks always have a type to read. Collections.singletonList is immutable,
        // so adding to this list afterwards would throw.
        if (pokemon.types.isEmpty()) {
            pokemon.types = Collections.singletonList("normal");
        }
        
        // IVs and EVs fallbacks
        if (pokemon.ivs == null) pokemon.ivs = new HashMap<>();
        if (pokemon.evs == null) pokemon.evs = new HashMap<>();
        if (pokemon.statStages == null) pokemon.statStages = new HashMap<>();

        // Sync max HP and current HP for Shedinja/Munja if they have 0 or 1 HP
        boolean isShedinja = "shedinja".equalsIgnoreCase(pokemon.species) || "munja".equalsIgnoreCase(pokemon.species);
        // For the species names tested here, maxHp always ends at 1, whatever the HP formula would
        // give.
        if (isShedinja) {
            // On a first initialization, when maxHp is not yet positive, the member starts with 1
            // HP; on later calls currentHp is kept as found before the clamp below.
            if (pokemon.maxHp <= 0) pokemon.currentHp = 1;
            pokemon.maxHp = 1;
            // With maxHp already forced to 1, the expression reduces to this: a negative value
            // becomes 0, 0 stays 0, and any positive value becomes 1. So a fresh member ends at 1
            // HP and a fainted one stays at 0 across re-initialization.
            pokemon.currentHp = pokemon.currentHp <= 0 && (pokemon.currentHp != 0 || pokemon.maxHp != 1) ? 0
                    : (pokemon.currentHp > 0 ? 1 : (pokemon.currentHp == 0 && pokemon.maxHp == 1 ? 0 : 1));
            if (pokemon.currentHp > 0) pokemon.currentHp = 1;
        } else if (pokemon.maxHp <= 0) {
            int hpIv = pokemon.ivs.getOrDefault("hp", 31);
            int hpEv = pokemon.evs.getOrDefault("hp", 0);
            int baseHp = getBaseStat(pokemon.species, "hp");
            // Worked example: "Pikachu" at level 50 with IV 31 and EV 0 gives (2*35 + 31 + 0) * 50
            // / 100 + 50 + 10 = 5050 / 100 + 60 = 50 + 60 = 110. Integer division truncates each
            // step, and no nature modifier applies to HP.
            pokemon.maxHp = (2 * baseHp + hpIv + (hpEv / 4)) * pokemon.level / 100 + pokemon.level + 10;
            // A member arriving with 0 or negative HP is healed to the new maximum; a positive
            // currentHp passed in is kept unchanged.
            if (pokemon.currentHp <= 0) pokemon.currentHp = pokemon.maxHp;
        }

        // Each stat goes through calculateStat, which uses the same IV/EV/level formula as HP but
        // adds 5 instead of level + 10, then applies the nature.
        pokemon.attack = calculateStat(pokemon, "attack");
        pokemon.defense = calculateStat(pokemon, "defense");
        pokemon.spatk = calculateStat(pokemon, "spatk");
        pokemon.spdef = calculateStat(pokemon, "spdef");
        pokemon.speed = calculateStat(pokemon, "speed");
        
        // Battle state is reset on every call, including a re-initialization of a member that
        // still has HP, so burns, paralysis and stat stages never carry over through this method.
        pokemon.status = "NONE";
        pokemon.statusTurns = 0;
        pokemon.statStages.clear();
        pokemon.isProtected = false;
        pokemon.protectConsecutive = 0;
    }

    /**
     * Computes one non-HP stat: (2*base + IV + EV/4) * level / 100 + 5 in integer arithmetic, then
     * ×1.1 if the nature raises this stat or ×0.9 if it lowers it, truncated to int.
     */
    private static int calculateStat(NpcPokemonConfig pokemon, String stat) {
        int base = getBaseStat(pokemon.species, stat);
        int iv = pokemon.ivs.getOrDefault(stat, 31);
        int ev = pokemon.evs.getOrDefault(stat, 0);
        // Example: speed for "Pikachu" at level 50, IV 31, EV 0: (180 + 31) * 50 / 100 + 5 = 10550
        // / 100 + 5 = 105 + 5 = 110.
        int raw = ((2 * base + iv + (ev / 4)) * pokemon.level) / 100 + 5;

        double mod = 1.0;
        String nature = pokemon.nature != null ? pokemon.nature.toLowerCase().trim() : "serious";
        // Neutral natures map to empty strings, which never equal a stat name, so they fall
        // through with mod 1.0 just like an unknown nature.
        if (NATURES.containsKey(nature)) {
            NatureEffects eff = NATURES.get(nature);
            if (stat.equals(eff.plus)) mod = 1.1;
            else if (stat.equals(eff.minus)) mod = 0.9;
        }
        // The cast truncates: an attack of 75 under "modest" becomes 75 * 0.9 = 67.5 and is
        // returned as 67, while a speed of 110 under "jolly" becomes 121.
        return (int) (raw * mod);
    }

    /**
     * Returns a base stat from a small built-in table. Species and stat names are lowercased and
     * trimmed. A species that is not listed gets 80, and so does a stat name other than the six
     * used here, except for the two species that return one value for every stat.
     */
    private static int getBaseStat(String species, String stat) {
        String cleanSpec = species.toLowerCase().trim();
        String cleanStat = stat.toLowerCase().trim();
        
        // Each case returns as soon as the stat matches; its break runs only for an unknown stat
        // name and sends it to the fallback below.
        switch (cleanSpec) {
            case "pikachu":
                if ("hp".equals(cleanStat)) return 35;
                if ("attack".equals(cleanStat)) return 55;
                if ("defense".equals(cleanStat)) return 40;
                if ("spatk".equals(cleanStat)) return 50;
                if ("spdef".equals(cleanStat)) return 50;
                if ("speed".equals(cleanStat)) return 90;
                break;
            case "charizard":
                if ("hp".equals(cleanStat)) return 78;
                if ("attack".equals(cleanStat)) return 84;
                if ("defense".equals(cleanStat)) return 78;
                if ("spatk".equals(cleanStat)) return 109;
                if ("spdef".equals(cleanStat)) return 85;
                if ("speed".equals(cleanStat)) return 100;
                break;
            case "venusaur":
                if ("hp".equals(cleanStat)) return 80;
                if ("attack".equals(cleanStat)) return 82;
                if ("defense".equals(cleanStat)) return 83;
                if ("spatk".equals(cleanStat)) return 100;
                if ("spdef".equals(cleanStat)) return 100;
                if ("speed".equals(cleanStat)) return 80;
                break;
            case "blastoise":
                if ("hp".equals(cleanStat)) return 79;
                if ("attack".equals(cleanStat)) return 83;
                if ("defense".equals(cleanStat)) return 100;
                if ("spatk".equals(cleanStat)) return 85;
                if ("spdef".equals(cleanStat)) return 105;
                if ("speed".equals(cleanStat)) return 78;
                break;
            case "greninja":
                if ("hp".equals(cleanStat)) return 72;
                if ("attack".equals(cleanStat)) return 95;
                if ("defense".equals(cleanStat)) return 67;
                if ("spatk".equals(cleanStat)) return 103;
                if ("spdef".equals(cleanStat)) return 71;
                if ("speed".equals(cleanStat)) return 122;
                break;
            case "gengar":
                if ("hp".equals(cleanStat)) return 60;
                if ("attack".equals(cleanStat)) return 65;
                if ("defense".equals(cleanStat)) return 60;
                if ("spatk".equals(cleanStat)) return 130;
                if ("spdef".equals(cleanStat)) return 75;
                if ("speed".equals(cleanStat)) return 110;
                break;
            case "garchomp":
                if ("hp".equals(cleanStat)) return 108;
                if ("attack".equals(cleanStat)) return 130;
                if ("defense".equals(cleanStat)) return 95;
                if ("spatk".equals(cleanStat)) return 80;
                if ("spdef".equals(cleanStat)) return 85;
                if ("speed".equals(cleanStat)) return 102;
                break;
            case "lucario":
                if ("hp".equals(cleanStat)) return 70;
                if ("attack".equals(cleanStat)) return 110;
                if ("defense".equals(cleanStat)) return 70;
                if ("spatk".equals(cleanStat)) return 115;
                if ("spdef".equals(cleanStat)) return 70;
                if ("speed".equals(cleanStat)) return 90;
                break;
            case "snorlax":
                if ("hp".equals(cleanStat)) return 160;
                if ("attack".equals(cleanStat)) return 110;
                if ("defense".equals(cleanStat)) return 65;
                if ("spatk".equals(cleanStat)) return 65;
                if ("spdef".equals(cleanStat)) return 110;
                if ("speed".equals(cleanStat)) return 30;
                break;
            case "gyarados":
                if ("hp".equals(cleanStat)) return 95;
                if ("attack".equals(cleanStat)) return 125;
                if ("defense".equals(cleanStat)) return 79;
                if ("spatk".equals(cleanStat)) return 60;
                if ("spdef".equals(cleanStat)) return 100;
                if ("speed".equals(cleanStat)) return 81;
                break;
            case "mewtwo":
                if ("hp".equals(cleanStat)) return 106;
                if ("attack".equals(cleanStat)) return 110;
                if ("defense".equals(cleanStat)) return 90;
                if ("spatk".equals(cleanStat)) return 154;
                if ("spdef".equals(cleanStat)) return 90;
                if ("speed".equals(cleanStat)) return 130;
                break;
            case "rayquaza":
                if ("hp".equals(cleanStat)) return 105;
                if ("attack".equals(cleanStat)) return 150;
                if ("defense".equals(cleanStat)) return 90;
                if ("spatk".equals(cleanStat)) return 150;
                if ("spdef".equals(cleanStat)) return 90;
                if ("speed".equals(cleanStat)) return 95;
                break;
            case "dragonite":
                if ("hp".equals(cleanStat)) return 91;
                if ("attack".equals(cleanStat)) return 134;
                if ("defense".equals(cleanStat)) return 95;
                if ("spatk".equals(cleanStat)) return 100;
                if ("spdef".equals(cleanStat)) return 100;
                if ("speed".equals(cleanStat)) return 80;
                break;
            // Both names share one row whose base HP is 1; initializePokemonStats also forces
            // maxHp to 1 for these names instead of using the HP formula.
            case "shedinja":
            case "munja":
                if ("hp".equals(cleanStat)) return 1;
                if ("attack".equals(cleanStat)) return 90;
                if ("defense".equals(cleanStat)) return 45;
                if ("spatk".equals(cleanStat)) return 30;
                if ("spdef".equals(cleanStat)) return 30;
                if ("speed".equals(cleanStat)) return 40;
                break;
            case "raichu":
                if ("hp".equals(cleanStat)) return 60;
                if ("attack".equals(cleanStat)) return 90;
                if ("defense".equals(cleanStat)) return 55;
                if ("spatk".equals(cleanStat)) return 90;
                if ("spdef".equals(cleanStat)) return 80;
                if ("speed".equals(cleanStat)) return 110;
                break;
            case "mew":
                // Returns before the stat name is checked, so every stat, HP included, uses this
                // value; the next case works the same way.
                return 100; // Base stat 100 on all stats
            case "arceus":
                return 120; // Base stat 120 on all stats
        }
        // Used for any species not in the switch, so a preset such as "Charmander" or "Jolteon"
        // gets 80 in every stat and, at the same level with default IVs, EVs and nature, has the
        // same stats as any other unlisted species.
        return 80; // Neutral average fallback
    }

    /**
     * Maps a nature name to the stat it raises and the stat it lowers; the static block below
     * fills it once at class load, and it is only read afterwards.
     */
    private static final Map<String, NatureEffects> NATURES = new HashMap<>();
    static {
        NATURES.put("adamant", new NatureEffects("attack", "spatk"));
        // Neutral natures use empty strings for both sides, so calculateStat finds them but
        // changes nothing.
        NATURES.put("bashful", new NatureEffects("", ""));
        NATURES.put("bold", new NatureEffects("defense", "attack"));
        NATURES.put("brave", new NatureEffects("attack", "speed"));
        NATURES.put("calm", new NatureEffects("spdef", "attack"));
        NATURES.put("careful", new NatureEffects("spdef", "spatk"));
        NATURES.put("docile", new NatureEffects("", ""));
        NATURES.put("gentle", new NatureEffects("spdef", "defense"));
        NATURES.put("hardy", new NatureEffects("", ""));
        NATURES.put("hasty", new NatureEffects("speed", "defense"));
        NATURES.put("impish", new NatureEffects("defense", "spatk"));
        NATURES.put("jolly", new NatureEffects("speed", "spatk"));
        NATURES.put("lax", new NatureEffects("defense", "spdef"));
        NATURES.put("lonely", new NatureEffects("attack", "defense"));
        NATURES.put("mild", new NatureEffects("spatk", "defense"));
        NATURES.put("modest", new NatureEffects("spatk", "attack"));
        NATURES.put("naive", new NatureEffects("speed", "spdef"));
        NATURES.put("naughty", new NatureEffects("attack", "spdef"));
        NATURES.put("quiet", new NatureEffects("spatk", "speed"));
        NATURES.put("quirky", new NatureEffects("", ""));
        NATURES.put("rash", new NatureEffects("spatk", "spdef"));
        NATURES.put("relaxed", new NatureEffects("defense", "speed"));
        NATURES.put("sassy", new NatureEffects("spdef", "speed"));
        NATURES.put("serious", new NatureEffects("", ""));
        NATURES.put("timid", new NatureEffects("speed", "attack"));
    }

    /**
     * Immutable pair of stat names in the same form calculateStat passes in; "hp" never appears,
     * so natures cannot affect HP.
     */
    private static class NatureEffects {
        final String plus;
        final String minus;
        NatureEffects(String plus, String minus) {
            this.plus = plus;
            this.minus = minus;
        }
    }

    // Type chart
    private static final Map<String, Map<String, Double>> TYPE_CHART = new HashMap<>();
    static {
        // Fire (attacker)
        addTypeRelation("fire", "grass", 2.0);
        // Only five attacking types (fire, water, grass, electric, ground) have rows here, and
        // each row lists only non-neutral matchups; getEffectiveness counts any pair not added as
        // 1.0.
        addTypeRelation("fire", "ice", 2.0);
        addTypeRelation("fire", "bug", 2.0);
        addTypeRelation("fire", "steel", 2.0);
        addTypeRelation("fire", "fire", 0.5);
        addTypeRelation("fire", "water", 0.5);
        addTypeRelation("fire", "rock", 0.5);
        addTypeRelation("fire", "dragon", 0.5);

        // Water
        addTypeRelation("water", "fire", 2.0);
        addTypeRelation("water", "ground", 2.0);
        addTypeRelation("water", "rock", 2.0);
        addTypeRelation("water", "water", 0.5);
        addTypeRelation("water", "grass", 0.5);
        addTypeRelation("water", "dragon", 0.5);

        // Grass
        addTypeRelation("grass", "water", 2.0);
        addTypeRelation("grass", "ground", 2.0);
        addTypeRelation("grass", "rock", 2.0);
        addTypeRelation("grass", "fire", 0.5);
        addTypeRelation("grass", "grass", 0.5);
        addTypeRelation("grass", "poison", 0.5);
        addTypeRelation("grass", "flying", 0.5);
        addTypeRelation("grass", "bug", 0.5);
        addTypeRelation("grass", "dragon", 0.5);
        addTypeRelation("grass", "steel", 0.5);

        // Electric
        addTypeRelation("electric", "water", 2.0);
        addTypeRelation("electric", "flying", 2.0);
        addTypeRelation("electric", "electric", 0.5);
        addTypeRelation("electric", "grass", 0.5);
        addTypeRelation("electric", "dragon", 0.5);
        // A 0.0 entry makes the whole product in getEffectiveness zero, whatever the defender's
        // other type multiplies in.
        addTypeRelation("electric", "ground", 0.0);

        // Ground
        addTypeRelation("ground", "fire", 2.0);
        addTypeRelation("ground", "electric", 2.0);
        addTypeRelation("ground", "poison", 2.0);
        addTypeRelation("ground", "rock", 2.0);
        addTypeRelation("ground", "steel", 2.0);
        addTypeRelation("ground", "grass", 0.5);
        addTypeRelation("ground", "bug", 0.5);
        addTypeRelation("ground", "flying", 0.0);
    }

    /**
     * Creates the attacker's inner map on first use, then stores the multiplier; adding the same
     * pair twice keeps the later value. The static block can call this because TYPE_CHART is
     * declared above the block and is already assigned when the block runs.
     */
    private static void addTypeRelation(String attacker, String target, double mult) {
        TYPE_CHART.computeIfAbsent(attacker, k -> new HashMap<>()).put(target, mult);
    }

    /**
     * Multiplies the chart entries for each defender type. A null move type or a null or empty
     * type list returns 1.0. Example: ground against fire and flying gives 2.0 * 0.0 = 0.0;
     * electric against water and flying gives 2.0 * 2.0 = 4.0; an ice move has no row and stays
     * 1.0.
     */
    public static double getEffectiveness(String moveType, List<String> defenderTypes) {
        if (moveType == null || defenderTypes == null || defenderTypes.isEmpty()) return 1.0;
        double mult = 1.0;
        String mt = moveType.toLowerCase().trim();
        for (String dt : defenderTypes) {
            // Both sides are lowercased and trimmed, so "Fire" and "fire " match the chart keys.
            String cleanDt = dt.toLowerCase().trim();
            if (TYPE_CHART.containsKey(mt) && TYPE_CHART.get(mt).containsKey(cleanDt)) {
                mult *= TYPE_CHART.get(mt).get(cleanDt);
            }
        }
        return mult;
    }

    /**
     * Estimates the damage of one move. Both members need initializePokemonStats first, since
     * attack, defense and types are transient and start at zero or empty. Power, type and category
     * come from the helpers below, each of which may go through reflection, so one call can query
     * the registry several times.
     */
    public static int calculateDamage(NpcPokemonConfig attacker, NpcPokemonConfig defender, String moveName) {
        int power = getMovePower(moveName);
        String moveType = getMoveType(moveName);
        String category = getMoveCategory(moveName);

        // Status moves return 0 before any stat is read, so they never reach the floor of 1 at the
        // end.
        if ("status".equals(category)) return 0;

        // Special moves use spatk against spdef. Every other category, including any unrecognized
        // value from the registry, uses attack against defense. Stat stages and paralysis are
        // applied through getModifiedStat.
        double atkVal = getModifiedStat(attacker, "special".equals(category) ? "spatk" : "attack");
        double defVal = getModifiedStat(defender, "special".equals(category) ? "spdef" : "defense");

        // Burn penalty on physical attack
        if ("physical".equals(category)) {
            // Burn halves the stage-adjusted attack only for physical moves; special moves and
            // unrecognized categories are unaffected.
            if ("BRN".equals(attacker.status)) {
                atkVal *= 0.5; // Burn penalty multiplier
            }
        }

        // Uses the defender's transient type list, which initializePokemonStats fills from the
        // bridge.
        double effectiveness = getEffectiveness(moveType, defender.types);

        // Standard Formula
        double baseDamage = (((2.0 * attacker.level) / 5.0) + 2.0) * power * (atkVal / defVal) / 50.0 + 2.0;
        
        // STAB
        double stab = 1.0;
        // STAB requires the attacker's type list to contain the move type in lowercase;
        // getMoveType returns lowercase on both of its paths.
        if (attacker.types.contains(moveType.toLowerCase())) {
            stab = 1.5;
        }

        // Item modifiers (simulate typical hold items)
        double itemMod = 1.0;
        // Only one item modifier applies, checked in this order: Life Orb ×1.3 for any category,
        // Choice Band ×1.5 for physical only, Choice Specs ×1.5 for special only. Item names are
        // compared ignoring case, and other held items change nothing here.
        if ("Life Orb".equalsIgnoreCase(attacker.heldItem)) {
            itemMod = 1.3;
        } else if ("Choice Band".equalsIgnoreCase(attacker.heldItem) && "physical".equals(category)) {
            itemMod = 1.5;
        } else if ("Choice Specs".equalsIgnoreCase(attacker.heldItem) && "special".equals(category)) {
            itemMod = 1.5;
        }

        // Worked example: level 50, power 90, equal attack and defense: (100/5 + 2) * 90 * 1 / 50
        // + 2 = 39.6 + 2 = 41.6. A super-effective (2.0) hit with STAB (1.5) and no item gives
        // 124.8 before the roll.
        double finalDamage = baseDamage * effectiveness * stab * itemMod;
        
        // Random roll between 85 and 100%
        double rand = 0.85 + (new Random().nextDouble() * 0.15);
        // nextDouble lies in [0, 1), so the factor runs from 0.85 up to just under 1.0; the 124.8
        // example lands between 106 and 124 after truncation.
        finalDamage *= rand;

        // The cast truncates toward zero, and the result is never below 1 for a move that got past
        // the status check.
        return Math.max(1, (int) finalDamage);
    }

    /**
     * Returns a stat after stat stages and paralysis. Only "attack", "defense", "spatk", "spdef"
     * and "speed" are read; any other name, "hp" included, starts from 0 and so returns 0.
     */
    public static double getModifiedStat(NpcPokemonConfig pokemon, String stat) {
        double baseVal = 0;
        if (stat.equals("attack")) baseVal = pokemon.attack;
        else if (stat.equals("defense")) baseVal = pokemon.defense;
        else if (stat.equals("spatk")) baseVal = pokemon.spatk;
        else if (stat.equals("spdef")) baseVal = pokemon.spdef;
        else if (stat.equals("speed")) baseVal = pokemon.speed;
        
        // Reads the stage stored under the same stat key; a null map counts as stage 0.
        int stage = pokemon.statStages != null ? pokemon.statStages.getOrDefault(stat, 0) : 0;
        // Because the clamp happens here, stored stages beyond ±6 act as ±6.
        stage = Math.max(-6, Math.min(6, stage));
        
        double mult = 1.0;
        // Stage multipliers: +1 gives 3/2 = 1.5, +2 gives 2.0, +6 gives 4.0; -1 gives 2/3 ≈ 0.667,
        // -2 gives 0.5, -6 gives 2/8 = 0.25.
        if (stage >= 0) {
            mult = (2.0 + stage) / 2.0;
        } else {
            mult = 2.0 / (2.0 - stage);
        }
        
        double val = baseVal * mult;
        
        // Paralysis speed reduction
        if (stat.equals("speed") && "PAR".equals(pokemon.status)) {
            // Paralysis halves speed after the stage multiplier, so a paralysed member at +2 speed
            // ends at 1.0 × its base speed.
            val *= 0.5;
        }
        
        // Returned as an unrounded double, and calculateDamage uses it that way in its
        // attack/defense ratio.
        return val;
    }

    /**
     * Returns "physical", "special" or "status" from the fallback lists, or the registry's own
     * category text in lowercase. Decisions are made in this order: null, the non-English "charge"
     * rule, the Cobblemon registry, the status list, the special list, then physical.
     */
    public static String getMoveCategory(String move) {
        if (move == null) return "physical";
        String clean = move.toLowerCase().trim();
        // When the language is not English, the exact name "charge" is classed as physical without
        // asking the registry, so the registry entry for the id "charge" is not consulted in that
        // case.
        if (!LanguageUtil.isEnglish() && "charge".equals(clean)) return "physical";

        // Reflexion dynamique via l'API interne de Cobblemon
        String moveId = move.toLowerCase().replaceAll("[^a-z0-9]", "");
        // Finds Cobblemon's move registry by class name at run time, so this code has no
        // compile-time dependency on that class. Catching Throwable turns any failure, such as a
        // missing class or method or an error during the lookup, into a fall-through to the lists
        // below.
        try {
            Class<?> movesClass = Class.forName("com.cobblemon.mod.common.api.moves.Moves");
            java.lang.reflect.Method getByNameMethod = movesClass.getMethod("getByName", String.class);
            // getByName is invoked with a null receiver because it is static. The id is the name
            // lowercased with every non-alphanumeric character removed, so "Will-O-Wisp" becomes
            // "willowisp".
            Object template = getByNameMethod.invoke(null, moveId);
            if (template != null) {
                java.lang.reflect.Method getCategoryMethod = template.getClass().getMethod("getDamageCategory");
                Object catObj = getCategoryMethod.invoke(template);
                if (catObj != null) {
                    // The category object's text is lowercased, and calculateDamage's comparisons
                    // with "physical" and "special" match only if that text equals one of those
                    // words.
                    return catObj.toString().toLowerCase().trim();
                }
            }
        } catch (Throwable ignored) {
        }

        // norm drops spaces and punctuation, so checks on norm match names written with or without
        // separators: "Tail Whip", "tail-whip" and "tailwhip" all contain "tailwhip".
        String norm = clean.replaceAll("[^a-z0-9]", "");

        // Listes statuts de fallback
        if (clean.contains("protect") || clean.contains("abri") || 
            clean.contains("will-o-wisp") || clean.contains("feu follet") ||
            clean.contains("thunder wave") || clean.contains("cage-eclair") ||
            clean.contains("swords dance") || clean.contains("danse-lames") || clean.contains("danse lames") ||
            clean.contains("recover") || clean.contains("soin") ||
            clean.contains("growl") || clean.contains("rugissement") ||
            clean.contains("dragon dance") || clean.contains("danse draco") ||
            clean.contains("rest") || clean.contains("repos") ||
            clean.contains("nasty plot") || clean.contains("machination") ||
            clean.contains("calm mind") || clean.contains("plénitude") || clean.contains("plenitude") ||
            clean.contains("agility") || clean.contains("hâte") || clean.contains("hate") ||
            clean.contains("roost") || clean.contains("atterrissage") ||
            clean.contains("soft-boiled") || clean.contains("softboiled") || clean.contains("e-coque") || clean.contains("ecoque") ||
            clean.contains("toxic") || clean.contains("yawn") || clean.contains("baillement") ||
            clean.contains("double team") || clean.contains("reflet") ||
            clean.contains("iron defense") || clean.contains("mur de fer") || clean.contains("mur defer") ||
            clean.contains("shell smash") || clean.contains("exuviation") ||
            clean.contains("tail whip") || clean.contains("mimi-queue") || clean.contains("mimi queue") ||
            clean.contains("screech") || clean.contains("grincement") ||
            clean.contains("sand attack") || clean.contains("jet de sable") || 
            clean.contains("leech seed") || clean.contains("vampigraine") ||
            clean.contains("sleep powder") || clean.contains("poudre dodo") ||
            clean.contains("spore") || clean.contains("confuse ray") ||
            clean.contains("onde folie") || clean.contains("onde-folie") ||
            clean.contains("stun spore") || clean.contains("para-spore") ||
            norm.contains("tailwhip") || norm.contains("mimiqueue") ||
            norm.contains("withdraw") || norm.contains("repli") ||
            norm.contains("defensecurl") || norm.contains("boularmure") ||
            norm.contains("harden") || norm.contains("armure") ||
            norm.contains("leer") || norm.contains("grosyeux") ||
            norm.contains("stringshot") || norm.contains("secretion") ||
            norm.contains("smokescreen") || norm.contains("brouillard")) {
            // Each check is a substring test on the whole name, so any name containing one of
            // these fragments is treated as status. This list is tried before the special one, so
            // a name matching both returns "status".
            return "status";
        }

        // Liste des attaques Spéciales
        if (clean.contains("thunderbolt") || clean.contains("tonnerre") || 
            clean.contains("flamethrower") || clean.contains("lance-flamme") || clean.contains("lance flamme") ||
            clean.contains("surf") || clean.contains("dragon pulse") || clean.contains("dracochoc") ||
            clean.contains("shadow ball") || clean.contains("ball'ombre") || clean.contains("ball ombre") ||
            clean.contains("air slash") || clean.contains("lame d'air") || clean.contains("lame dair") ||
            clean.contains("extrasensory") || clean.contains("extrasenseur") ||
            clean.contains("psychic") || clean.contains("psyko") ||
            clean.contains("ice beam") || clean.contains("laser glace") || clean.contains("laser-glace") ||
            clean.contains("blizzard") || clean.contains("giga drain") || clean.contains("giga-sangsue") || clean.contains("gigasangsue") ||
            clean.contains("solarbeam") || clean.contains("lance-soleil") || clean.contains("lance soleil") ||
            clean.contains("hydro pump") || clean.contains("hydrocanon") || clean.contains("hydro-canon") ||
            clean.contains("focus blast") || clean.contains("exploforce") || clean.contains("explo-force") ||
            clean.contains("earth power") || clean.contains("telluriforce") || clean.contains("telluri-force") ||
            clean.contains("dark pulse") || clean.contains("vibrobscur") || clean.contains("vibro-obscur") ||
            clean.contains("draco meteor") || clean.contains("draco-meteor") || clean.contains("draco meteore") ||
            clean.contains("electro ball") || clean.contains("boule elek") || clean.contains("boule élek") ||
            clean.contains("hurricane") || clean.contains("vent violent") ||
            clean.contains("hyper voice") || clean.contains("mégaphone") || clean.contains("megaphone") ||
            clean.contains("dazzling gleam") || clean.contains("éclat magique") || clean.contains("eclat magique") ||
            clean.contains("sludge bomb") || clean.contains("bomb-beurk") || clean.contains("bombe beurk") || clean.contains("bombe-beurk") ||
            clean.contains("aurora beam") || clean.contains("rafale psy") ||
            clean.contains("psybeam") || clean.contains("ember") || clean.contains("flammèche") || clean.contains("flammeche") ||
            clean.contains("water gun") || clean.contains("pistolet à eau") || clean.contains("pistolet a eau") || clean.contains("pistolet") ||
            clean.contains("water pulse") || clean.contains("vibraqua") ||
            clean.contains("aura sphere") || clean.contains("aurasphère") || clean.contains("aurasphere") ||
            clean.contains("overheat") || clean.contains("surchauffe") ||
            clean.contains("fire blast") || clean.contains("déflagration") || clean.contains("deflagration") ||
            clean.contains("confusion") || clean.contains("swift") || clean.contains("météores") || clean.contains("meteores") ||
            clean.contains("snarl") || clean.contains("aboiement") || clean.contains("draining kiss") || clean.contains("vampibaiser") ||
            norm.contains("bubble") || norm.contains("ecume") || norm.contains("watergun") || norm.contains("pistoletaeau") ||
            norm.contains("megadrain") || norm.contains("megasangsue") || norm.contains("absorb") || norm.contains("absorption")) {
            // A name that matched no status fragment but contains one of these fragments is
            // special; everything else falls through to physical.
            return "special";
        }

        // Physique par défaut
        return "physical";
    }

    /**
     * Uses the registry's priority first. When that fails, a small fallback applies: protect names
     * give 4, extreme speed gives 2, a list of common priority moves gives 1, and everything else
     * gives 0. A null name returns 0.
     */
    public static int getMovePriority(String move) {
        if (move == null) return 0;
        String moveId = move.toLowerCase().replaceAll("[^a-z0-9]", "");
        try {
            Class<?> movesClass = Class.forName("com.cobblemon.mod.common.api.moves.Moves");
            java.lang.reflect.Method getByNameMethod = movesClass.getMethod("getByName", String.class);
            Object template = getByNameMethod.invoke(null, moveId);
            if (template != null) {
                java.lang.reflect.Method getPriorityMethod = template.getClass().getMethod("getPriority");
                // The unboxing cast throws if the registry returns something other than an
                // Integer, and the catch then sends the name to the fallback.
                int priority = (Integer) getPriorityMethod.invoke(template);
                return priority;
            }
        } catch (Throwable ignored) {
        }
        
        // Fallbacks
        String clean = move.toLowerCase().trim();
        // Substring tests run in order, so a name containing "protect" returns 4 before the other
        // checks are tried.
        if (clean.contains("protect") || clean.contains("abri")) return 4;
        if (clean.contains("extreme speed") || clean.contains("vitesse extreme") || clean.contains("vitesse extr")) return 2;
        if (clean.contains("quick attack") || clean.contains("vive-attaque") || clean.contains("vive attaque") || 
            clean.contains("shuriken") || clean.contains("aqua jet") || clean.contains("mach punch") || 
            clean.contains("pisto-poing") || clean.contains("pistopoing") || clean.contains("bullet punch") || 
            clean.contains("ice shard") || clean.contains("éclats glace") || clean.contains("eclats glace")) return 1;
        
        return 0;
    }

    /**
     * Returns accuracy as an int percentage. A registry value is used only if it lies in (0, 100];
     * 0, a negative value or one above 100 drops to the fallback names, as does any lookup
     * failure. A null name returns 100.
     */
    public static int getMoveAccuracy(String move) {
        if (move == null) return 100;
        String moveId = move.toLowerCase().replaceAll("[^a-z0-9]", "");
        try {
            Class<?> movesClass = Class.forName("com.cobblemon.mod.common.api.moves.Moves");
            java.lang.reflect.Method getByNameMethod = movesClass.getMethod("getByName", String.class);
            Object template = getByNameMethod.invoke(null, moveId);
            if (template != null) {
                java.lang.reflect.Method getAccuracyMethod = template.getClass().getMethod("getAccuracy");
                double accuracy = (Double) getAccuracyMethod.invoke(template);
                if (accuracy > 0.0 && accuracy <= 100.0) {
                    return (int) accuracy;
                }
            }
        } catch (Throwable ignored) {
        }
        
        // The fallback matches some names on the raw lowercase form (clean) and others with spaces
        // and punctuation removed (norm), depending on the check.
        String clean = move.toLowerCase().trim();
        String norm = clean.replaceAll("[^a-z0-9]", "");
        // Boosting, recovery and protection names return 0 here rather than a percentage, which
        // keeps them apart from the default of 100 for ordinary moves; because norm is used,
        // "Swords Dance" and "swordsdance" both match.
        if (norm.contains("protect") || norm.contains("swordsdance") || norm.contains("recover") || 
            norm.contains("rest") || norm.contains("agility") || norm.contains("calmmind") || 
            norm.contains("nastyplot") || norm.contains("doubleteam") || norm.contains("irondefense") || 
            norm.contains("withdraw") || norm.contains("defensecurl") || norm.contains("harden") ||
            norm.contains("soin") || norm.contains("repos") || norm.contains("abri") || 
            norm.contains("repli") || norm.contains("armure") || norm.contains("danse")) {
            return 0;
        }
        // Three named accuracies follow; every other move not caught above gets 100.
        if (clean.contains("will-o-wisp") || clean.contains("feu follet")) return 85;
        if (clean.contains("thunder wave") || clean.contains("cage-eclair") || clean.contains("cage eclair")) return 90;
        if (clean.contains("blizzard") || clean.contains("exploforce") || clean.contains("focus blast")) return 70;
        
        return 100;
    }
    
    /**
     * Returns base power. A null name returns 40 and a status move returns 0. Otherwise the
     * registry power is used when positive, and the name tiers below decide when it is zero or
     * unavailable.
     */
    public static int getMovePower(String move) {
        if (move == null) return 40;
        // getMoveCategory runs first and may itself call the registry, so a status move returns 0
        // without its power being read.
        if ("status".equalsIgnoreCase(getMoveCategory(move))) return 0;

        // Reflexion dynamique via l'API interne de Cobblemon
        String moveId = move.toLowerCase().replaceAll("[^a-z0-9]", "");
        try {
            Class<?> movesClass = Class.forName("com.cobblemon.mod.common.api.moves.Moves");
            java.lang.reflect.Method getByNameMethod = movesClass.getMethod("getByName", String.class);
            Object template = getByNameMethod.invoke(null, moveId);
            if (template != null) {
                java.lang.reflect.Method getPowerMethod = template.getClass().getMethod("getPower");
                double power = (Double) getPowerMethod.invoke(template);
                // A registry power of 0 or less is not returned; it drops to the name-based
                // fallback, which never gives less than 40.
                if (power > 0) return (int) power;
            }
        } catch (Throwable ignored) {
        }

        // Uses the same clean/norm split as getMoveCategory, with norm for names that may be
        // written without spaces.
        String clean = move.toLowerCase().trim();
        String norm = clean.replaceAll("[^a-z0-9]", "");
        // Tiers are tried top to bottom and the first match wins: these weak moves give 40, then a
        // 90 tier, an 80 tier, another 40 tier, and 65 for anything else.
        if (norm.contains("bubble") || norm.contains("ecume") || 
            norm.contains("watergun") || norm.contains("pistoletaeau") ||
            norm.contains("ember") || norm.contains("flammeche") ||
            norm.contains("absorb") || norm.contains("absorption")) return 40;
        // Examples: "Hyper Voice" contains "hyper" and gets 90, "Thunderbolt" reaches the next
        // tier and gets 80, "Tackle" gets 40, and "Crunch" matches nothing and gets 65.
        if (clean.contains("draco") || clean.contains("hyper") || clean.contains("seisme") || clean.contains("earthquake") || clean.contains("outrage") || clean.contains("psyko") || clean.contains("psychic") || clean.contains("colere") || clean.contains("colère") || clean.contains("close combat") || clean.contains("boutefeu") || clean.contains("flare blitz")) return 90;
        if (clean.contains("lance-flamme") || clean.contains("flamethrower") || clean.contains("surf") || clean.contains("tonnerre") || clean.contains("thunderbolt") || clean.contains("eco-sphere") || clean.contains("energy ball") || clean.contains("ball'ombre") || clean.contains("ball ombre") || clean.contains("shadow ball")) return 80;
        if (clean.contains("charge") || clean.contains("tackle") || clean.contains("griffe") || clean.contains("scratch") || clean.contains("vive-attaque") || clean.contains("vive attaque") || clean.contains("quick attack")) return 40;
        // Default for any name that no tier matches.
        return 65;
    }
    
    /**
     * Returns a move type as a lowercase name. The registry path reads the elemental type's
     * showdown id. The fallback scans groups of name fragments from fire down to fairy and returns
     * the first group that matches, otherwise "normal". A null name returns "normal".
     */
    public static String getMoveType(String move) {
        if (move == null) return "normal";

        // Reflexion dynamique uniforme via l'API interne de Cobblemon
        String moveId = move.toLowerCase().replaceAll("[^a-z0-9]", "");
        try {
            Class<?> movesClass = Class.forName("com.cobblemon.mod.common.api.moves.Moves");
            java.lang.reflect.Method getByNameMethod = movesClass.getMethod("getByName", String.class);
            Object template = getByNameMethod.invoke(null, moveId);
            if (template != null) {
                java.lang.reflect.Method getElementalTypeMethod = template.getClass().getMethod("getElementalType");
                Object typeObj = getElementalTypeMethod.invoke(template);
                if (typeObj != null) {
                    // Makes two reflective hops: first the move's elemental type object, then that
                    // object's getShowdownId string; a null or empty id falls through to the name
                    // groups.
                    java.lang.reflect.Method getShowdownIdMethod = typeObj.getClass().getMethod("getShowdownId");
                    String typeName = (String) getShowdownIdMethod.invoke(typeObj);
                    if (typeName != null && !typeName.isEmpty()) {
                        return typeName.toLowerCase().trim();
                    }
                }
            }
        } catch (Throwable ignored) {
        }

        // Group order matters because many fragments are short. "Thunder Punch" matches "thunder"
        // in the electric group before any fighting fragment is tried, and "Ice Punch" matches
        // "ice" in the ice group.
        String clean = move.toLowerCase().trim();
        
        if (clean.contains("flame") || clean.contains("flamme") || clean.contains("brul") || clean.contains("fire") || clean.contains("ember") || clean.contains("braise") || clean.contains("feu") || clean.contains("canicule") || clean.contains("surchauffe")) return "fire";
        if (clean.contains("water") || clean.contains("surf") || clean.contains("eau") || clean.contains("hydro") || clean.contains("bulles") || clean.contains("pistolet") || clean.contains("cascade") || clean.contains("bubble") || clean.contains("scald") || clean.contains("ebullition") || clean.contains("aquajet") || clean.contains("vibraqua")) return "water";
        if (clean.contains("grass") || clean.contains("plante") || clean.contains("leaf") || clean.contains("seed") || clean.contains("tranch-herbe") || clean.contains("tranch herbe") || clean.contains("fouet liane") || clean.contains("fouet") || clean.contains("mega-sangsue") || clean.contains("giga-sangsue") || clean.contains("canon graine") || clean.contains("eco-sphere") || clean.contains("ecosphere")) return "grass";
        if (clean.contains("thunder") || clean.contains("elec") || clean.contains("foudre") || clean.contains("eclair") || clean.contains("éclair") || clean.contains("volt") || clean.contains("tonnerre") || clean.contains("cage-eclair") || clean.contains("paralysie")) return "electric";
        if (clean.contains("ground") || clean.contains("earth") || clean.contains("sol") || clean.contains("seisme") || clean.contains("séisme") || clean.contains("quake") || clean.contains("mud") || clean.contains("boue") || clean.contains("pietinement") || clean.contains("piétinement") || clean.contains("tunnel") || clean.contains("bone") || clean.contains("os") || clean.contains("massue")) return "ground";
        if (clean.contains("fly") || clean.contains("wing") || clean.contains("vol") || clean.contains("vent") || clean.contains("air") || clean.contains("rapace") || clean.contains("aeropique") || clean.contains("aéro-pique")) return "flying";
        if (clean.contains("ice") || clean.contains("glace") || clean.contains("blizzard") || clean.contains("poudreuse") || clean.contains("vent glace") || clean.contains("givre")) return "ice";
        if (clean.contains("fight") || clean.contains("combat") || clean.contains("poing") || clean.contains("close") || clean.contains("balayage") || clean.contains("dynamo") || clean.contains("kick") || clean.contains("mach") || clean.contains("aura")) return "fighting";
        if (clean.contains("poison") || clean.contains("tox") || clean.contains("acide") || clean.contains("detritus") || clean.contains("détritus") || clean.contains("direct toxik") || clean.contains("beurk")) return "poison";
        if (clean.contains("psy") || clean.contains("mental") || clean.contains("choc mental") || clean.contains("psychic")) return "psychic";
        if (clean.contains("bug") || clean.contains("insect") || clean.contains("parasite") || clean.contains("piqure") || clean.contains("piqûre") || clean.contains("demi-tour") || clean.contains("bourdon") || clean.contains("papillon")) return "bug";
        if (clean.contains("rock") || clean.contains("roche") || clean.contains("pierre") || clean.contains("eboulement") || clean.contains("éboulement") || clean.contains("anti-air") || clean.contains("lame de roc")) return "rock";
        if (clean.contains("ghost") || clean.contains("spectre") || clean.contains("ombre") || clean.contains("ball'ombre") || clean.contains("ball ombre") || clean.contains("griffe ombre") || clean.contains("confuse ray") || clean.contains("onde folie") || clean.contains("onde-folie")) return "ghost";
        if (clean.contains("dragon") || clean.contains("draco") || clean.contains("colere") || clean.contains("colère")) return "dragon";
        if (clean.contains("dark") || clean.contains("tenebres") || clean.contains("ténèbres") || clean.contains("morsure") || clean.contains("machouille") || clean.contains("mâchouille") || clean.contains("tranche-nuit") || clean.contains("obscur")) return "dark";
        if (clean.contains("steel") || clean.contains("acier") || clean.contains("fer") || clean.contains("pisto-poing") || clean.contains("pisto poing") || clean.contains("métal") || clean.contains("metal")) return "steel";
        if (clean.contains("fairy") || clean.contains("fee") || clean.contains("fée") || clean.contains("pouvoir lunaire") || clean.contains("cajolerie")) return "fairy";
        
        // Also the result for any name that matches no fragment in any group.
        return "normal";
    }

    /**
     * Shortcut with the custom level turned off, so the level comes from the difficulty table.
     */
    public static NpcTrainerConfig generatePresetConfig(int difficulty, String presetType) {
        return generatePresetConfig(difficulty, presetType, false, 50);
    }

    /**
     * Builds a trainer config from a difficulty and a preset type name. The team is made of fixed
     * species, items and moves chosen by the type. Its members carry only config fields, so they
     * still need initializePokemonStats. presetType must be non-null because it is lowercased
     * directly.
     */
    public static NpcTrainerConfig generatePresetConfig(int difficulty, String presetType, boolean customLevelEnabled, int customLevel) {
        NpcTrainerConfig config = new NpcTrainerConfig();
        config.aiLevel = difficulty;
        config.usePreset = true;
        config.presetType = presetType;
        config.customLevelEnabled = customLevelEnabled;
        config.customLevel = customLevel;

        // Apply the custom level if enabled, otherwise a default level per difficulty
        int level = 10;
        // A custom level is used only when it is enabled and positive. Otherwise difficulties 1 to
        // 5 map to levels 12, 28, 52, 78 and 100, and any other difficulty keeps the starting
        // level of 10.
        if (customLevelEnabled && customLevel > 0) {
            level = customLevel;
        } else {
            switch (difficulty) {
                case 1: level = 12; break;
                case 2: level = 28; break;
                case 3: level = 52; break;
                case 4: level = 78; break;
                case 5: level = 100; break;
            }
        }

        // An unrecognized type name, including "balanced", falls through to the final else branch.
        String pt = presetType.toLowerCase().trim();

        if ("fire".equals(pt)) {
            // Every typed preset follows the same size rule. Difficulty 2 or lower gets one
            // member, plus a second only at exactly 2. Difficulty 3 or higher gets two members,
            // plus a third at 4 or above. So difficulty 0 gives one member at level 10, and
            // difficulty 7 gives three members at level 10.
            if (difficulty <= 2) {
                config.team.add(new NpcPokemonConfig("Charmander", level, "", "Ember", "Growl", "Scratch", "Metal Claw"));
                if (difficulty == 2) {
                    config.team.add(new NpcPokemonConfig("Vulpix", level, "Oran Berry", "Ember", "Quick Attack", "Tail Whip", "Confuse Ray"));
                }
            } else {
                // Members differ only in species, item and moves; they all share the level chosen
                // above and keep the default nature, IVs and EVs.
                config.team.add(new NpcPokemonConfig("Charizard", level, "Life Orb", "Flamethrower", "Air Slash", "Dragon Claw", "Slash"));
                config.team.add(new NpcPokemonConfig("Ninetales", level, "Leftovers", "Flamethrower", "Will-O-Wisp", "Quick Attack", "Confuse Ray"));
                if (difficulty >= 4) {
                    config.team.add(new NpcPokemonConfig("Growlithe", level, "", "Flame Wheel", "Bite", "Agility", "Reversal"));
                }
            }
        } else if ("water".equals(pt)) {
            if (difficulty <= 2) {
                config.team.add(new NpcPokemonConfig("Squirtle", level, "", "Water Gun", "Tail Whip", "Tackle", "Bite"));
                if (difficulty == 2) {
                    config.team.add(new NpcPokemonConfig("Gyarados", level, "Oran Berry", "Water Pulse", "Bite", "Tackle", "Dragon Rage"));
                }
            } else {
                config.team.add(new NpcPokemonConfig("Blastoise", level, "Leftovers", "Surf", "Flash Cannon", "Bite", "Rapid Spin"));
                config.team.add(new NpcPokemonConfig("Gyarados", level, "Life Orb", "Aqua Tail", "Crunch", "Hurricane", "Dragon Dance"));
                if (difficulty >= 4) {
                    config.team.add(new NpcPokemonConfig("Greninja", level, "Focus Sash", "Water Shuriken", "Dark Pulse", "Aerial Ace", "Extrasensory"));
                }
            }
        } else if ("electric".equals(pt)) {
            if (difficulty <= 2) {
                config.team.add(new NpcPokemonConfig("Pikachu", level, "", "Thunderbolt", "Quick Attack", "Iron Tail", "Growl"));
                if (difficulty == 2) {
                    config.team.add(new NpcPokemonConfig("Mareep", level, "Oran Berry", "Tackle", "Growl", "Thunder Shock", "Charge"));
                }
            } else {
                config.team.add(new NpcPokemonConfig("Raichu", level, "Leftovers", "Thunderbolt", "Quick Attack", "Iron Tail", "Electro Ball"));
                config.team.add(new NpcPokemonConfig("Jolteon", level, "Life Orb", "Thunderbolt", "Shadow Ball", "Volt Switch", "Quick Attack"));
                if (difficulty >= 4) {
                    config.team.add(new NpcPokemonConfig("Luxray", level, "Choice Band", "Wild Charge", "Crunch", "Ice Fang", "Fire Fang"));
                }
            }
        } else if ("grass".equals(pt)) {
            if (difficulty <= 2) {
                config.team.add(new NpcPokemonConfig("Bulbasaur", level, "", "Vine Whip", "Growl", "Tackle", "Seed Bomb"));
                if (difficulty == 2) {
                    config.team.add(new NpcPokemonConfig("Oddish", level, "Oran Berry", "Absorb", "Acid", "Sweet Scent", "Poison Powder"));
                }
            } else {
                config.team.add(new NpcPokemonConfig("Venusaur", level, "Leftovers", "Giga Drain", "Sludge Bomb", "Earthquake", "Leech Seed"));
                config.team.add(new NpcPokemonConfig("Decidueye", level, "Life Orb", "Spirit Shackle", "Leaf Blade", "Brave Bird", "Roost"));
                if (difficulty >= 4) {
                    config.team.add(new NpcPokemonConfig("Sceptile", level, "Focus Sash", "Leaf Storm", "Giga Drain", "Dragon Pulse", "Focus Blast"));
                }
            }
        } else if ("normal".equals(pt)) {
            if (difficulty <= 2) {
                config.team.add(new NpcPokemonConfig("Eevee", level, "", "Tackle", "Growl", "Swift", "Bite"));
                if (difficulty == 2) {
                    config.team.add(new NpcPokemonConfig("Meowth", level, "Oran Berry", "Scratch", "Growl", "Bite", "Pay Day"));
                }
            } else {
                config.team.add(new NpcPokemonConfig("Snorlax", level, "Leftovers", "Body Slam", "Crunch", "Earthquake", "Rest"));
                config.team.add(new NpcPokemonConfig("Staraptor", level, "Choice Band", "Brave Bird", "Double-Edge", "Close Combat", "Quick Attack"));
                if (difficulty >= 4) {
                    config.team.add(new NpcPokemonConfig("Porygon-Z", level, "Life Orb", "Tri Attack", "Thunderbolt", "Ice Beam", "Shadow Ball"));
                }
            }
        } else if ("ice".equals(pt)) {
            if (difficulty <= 2) {
                config.team.add(new NpcPokemonConfig("Snorunt", level, "", "Powder Snow", "Leer", "Bite", "Ice Shard"));
                if (difficulty == 2) {
                    config.team.add(new NpcPokemonConfig("Spheal", level, "Oran Berry", "Water Gun", "Growl", "Powder Snow", "Body Slam"));
                }
            } else {
                config.team.add(new NpcPokemonConfig("Abomasnow", level, "Leftovers", "Blizzard", "Wood Hammer", "Ice Shard", "Giga Drain"));
                config.team.add(new NpcPokemonConfig("Weavile", level, "Life Orb", "Icicle Crash", "Knock Off", "Ice Shard", "Swords Dance"));
                if (difficulty >= 4) {
                    config.team.add(new NpcPokemonConfig("Mamoswine", level, "Choice Band", "Icicle Crash", "Earthquake", "Ice Shard", "Rock Slide"));
                }
            }
        } else if ("fighting".equals(pt)) {
            if (difficulty <= 2) {
                config.team.add(new NpcPokemonConfig("Machop", level, "", "Low Kick", "Leer", "Focus Energy", "Karate Chop"));
                if (difficulty == 2) {
                    config.team.add(new NpcPokemonConfig("Riolu", level, "Oran Berry", "Quick Attack", "Foresight", "Endure", "Counter"));
                }
            } else {
                config.team.add(new NpcPokemonConfig("Machamp", level, "Flame Orb", "Close Combat", "Bullet Punch", "Thunder Punch", "Ice Punch"));
                config.team.add(new NpcPokemonConfig("Lucario", level, "Life Orb", "Close Combat", "Extreme Speed", "Dragon Pulse", "Bone Rush"));
                if (difficulty >= 4) {
                    config.team.add(new NpcPokemonConfig("Gallade", level, "Scope Lens", "Psycho Cut", "Close Combat", "Leaf Blade", "Night Slash"));
                }
            }
        } else if ("poison".equals(pt)) {
            if (difficulty <= 2) {
                config.team.add(new NpcPokemonConfig("Ekans", level, "", "Bite", "Poison Sting", "Wrap", "Glare"));
                if (difficulty == 2) {
                    config.team.add(new NpcPokemonConfig("Zubat", level, "Oran Berry", "Leech Life", "Bite", "Supersonic", "Wing Attack"));
                }
            } else {
                config.team.add(new NpcPokemonConfig("Gengar", level, "Black Sludge", "Shadow Ball", "Sludge Bomb", "Dazzling Gleam", "Will-O-Wisp"));
                config.team.add(new NpcPokemonConfig("Crobat", level, "Leftovers", "Cross Poison", "Fly", "Leech Life", "Roost"));
                if (difficulty >= 4) {
                    config.team.add(new NpcPokemonConfig("Toxicroak", level, "Life Orb", "Gunk Shot", "Drain Punch", "Sucker Punch", "Swords Dance"));
                }
            }
        } else if ("ground".equals(pt)) {
            if (difficulty <= 2) {
                config.team.add(new NpcPokemonConfig("Sandshrew", level, "", "Scratch", "Defense Curl", "Mud-Shot", "Rollout"));
                if (difficulty == 2) {
                    config.team.add(new NpcPokemonConfig("Diglett", level, "Oran Berry", "Scratch", "Sand Attack", "Growl", "Magnitude"));
                }
            } else {
                config.team.add(new NpcPokemonConfig("Garchomp", level, "Choice Band", "Earthquake", "Dragon Claw", "Slash", "Fire Fang"));
                config.team.add(new NpcPokemonConfig("Steelix", level, "Leftovers", "Earthquake", "Iron Head", "Stone Edge", "Stealth Rock"));
                if (difficulty >= 4) {
                    config.team.add(new NpcPokemonConfig("Hippowdon", level, "Rocky Helmet", "Earthquake", "Slack Off", "Stone Edge", "Yawn"));
                }
            }
        } else if ("flying".equals(pt)) {
            if (difficulty <= 2) {
                config.team.add(new NpcPokemonConfig("Pidgey", level, "", "Tackle", "Sand Attack", "Gust", "Quick Attack"));
                if (difficulty == 2) {
                    config.team.add(new NpcPokemonConfig("Zubat", level, "Oran Berry", "Leech Life", "Bite", "Astonish", "Wing Attack"));
                }
            } else {
                config.team.add(new NpcPokemonConfig("Staraptor", level, "Choice Band", "Brave Bird", "Double-Edge", "Close Combat", "U-turn"));
                config.team.add(new NpcPokemonConfig("Crobat", level, "Black Sludge", "Cross Poison", "Fly", "Leech Life", "Haze"));
                if (difficulty >= 4) {
                    config.team.add(new NpcPokemonConfig("Charizard", level, "Life Orb", "Flamethrower", "Air Slash", "Dragon Pulse", "Slash"));
                }
            }
        } else if ("psychic".equals(pt)) {
            if (difficulty <= 2) {
                config.team.add(new NpcPokemonConfig("Abra", level, "", "Teleport", "Confusion", "Hidden Power", "Flash"));
                if (difficulty == 2) {
                    config.team.add(new NpcPokemonConfig("Ralts", level, "Oran Berry", "Growl", "Confusion", "Double Team", "Teleport"));
                }
            } else {
                config.team.add(new NpcPokemonConfig("Alakazam", level, "Focus Sash", "Psychic", "Shadow Ball", "Focus Blast", "Calm Mind"));
                config.team.add(new NpcPokemonConfig("Gardevoir", level, "Life Orb", "Psychic", "Moonblast", "Shadow Ball", "Calm Mind"));
                if (difficulty >= 4) {
                    config.team.add(new NpcPokemonConfig("Metagross", level, "Leftovers", "Meteor Mash", "Zen Headbutt", "Earthquake", "Bullet Punch"));
                }
            }
        } else if ("bug".equals(pt)) {
            if (difficulty <= 2) {
                config.team.add(new NpcPokemonConfig("Caterpie", level, "", "Tackle", "String Shot", "Bug Bite", "Shield Dust"));
                if (difficulty == 2) {
                    config.team.add(new NpcPokemonConfig("Weedle", level, "Oran Berry", "Poison Sting", "String Shot", "Bug Bite", "Poison Powder"));
                }
            } else {
                config.team.add(new NpcPokemonConfig("Butterfree", level, "Focus Sash", "Bug Buzz", "Air Slash", "Sleep Powder", "Quiver Dance"));
                config.team.add(new NpcPokemonConfig("Scizor", level, "Life Orb", "Bullet Punch", "X-Scissor", "Iron Head", "Swords Dance"));
                if (difficulty >= 4) {
                    config.team.add(new NpcPokemonConfig("Heracross", level, "Choice Band", "Close Combat", "Megahorn", "Stone Edge", "Facade"));
                }
            }
        } else if ("rock".equals(pt)) {
            if (difficulty <= 2) {
                config.team.add(new NpcPokemonConfig("Geodude", level, "", "Tackle", "Defense Curl", "Mud-Slap", "Rock Throw"));
                if (difficulty == 2) {
                    config.team.add(new NpcPokemonConfig("Roggenrola", level, "Oran Berry", "Tackle", "Harden", "Sand Attack", "Headbutt"));
                }
            } else {
                config.team.add(new NpcPokemonConfig("Golem", level, "Weakness Policy", "Earthquake", "Stone Edge", "Heavy Slam", "Explosion"));
                config.team.add(new NpcPokemonConfig("Tyranitar", level, "Leftovers", "Stone Edge", "Crunch", "Earthquake", "Dragon Dance"));
                if (difficulty >= 4) {
                    config.team.add(new NpcPokemonConfig("Aerodactyl", level, "Life Orb", "Stone Edge", "Dual Wingbeat", "Earthquake", "Roost"));
                }
            }
        } else if ("ghost".equals(pt)) {
            if (difficulty <= 2) {
                config.team.add(new NpcPokemonConfig("Gastly", level, "", "Lick", "Spite", "Mean Look", "Curse"));
                if (difficulty == 2) {
                    config.team.add(new NpcPokemonConfig("Misdreavus", level, "Oran Berry", "Growl", "Psywave", "Spite", "Astonish"));
                }
            } else {
                config.team.add(new NpcPokemonConfig("Gengar", level, "Life Orb", "Shadow Ball", "Sludge Bomb", "Dazzling Gleam", "Thunderbolt"));
                config.team.add(new NpcPokemonConfig("Mismagius", level, "Focus Sash", "Shadow Ball", "Power Gem", "Mystical Fire", "Nasty Plot"));
                if (difficulty >= 4) {
                    config.team.add(new NpcPokemonConfig("Chandelure", level, "Choice Specs", "Shadow Ball", "Flamethrower", "Energy Ball", "Overheat"));
                }
            }
        } else if ("dragon".equals(pt)) {
            if (difficulty <= 2) {
                config.team.add(new NpcPokemonConfig("Dratini", level, "", "Wrap", "Leer", "Thunder Wave", "Twister"));
                if (difficulty == 2) {
                    config.team.add(new NpcPokemonConfig("Gible", level, "Oran Berry", "Tackle", "Sand Attack", "Dragon Rage", "Sand Tomb"));
                }
            } else {
                config.team.add(new NpcPokemonConfig("Dragonite", level, "Weakness Policy", "Outrage", "Hurricane", "Extreme Speed", "Dragon Dance"));
                config.team.add(new NpcPokemonConfig("Garchomp", level, "Life Orb", "Earthquake", "Dragon Claw", "Stone Edge", "Swords Dance"));
                if (difficulty >= 4) {
                    config.team.add(new NpcPokemonConfig("Salamence", level, "Choice Specs", "Draco Meteor", "Hurricane", "Flamethrower", "Hydro Pump"));
                }
            }
        } else if ("steel".equals(pt)) {
            if (difficulty <= 2) {
                config.team.add(new NpcPokemonConfig("Aron", level, "", "Tackle", "Harden", "Mud-Slap", "Metal Claw"));
                if (difficulty == 2) {
                    config.team.add(new NpcPokemonConfig("Magnemite", level, "Oran Berry", "Tackle", "Supersonic", "Thunder Shock", "Sonic Boom"));
                }
            } else {
                config.team.add(new NpcPokemonConfig("Steelix", level, "Leftovers", "Iron Head", "Earthquake", "Stone Edge", "Stealth Rock"));
                config.team.add(new NpcPokemonConfig("Lucario", level, "Focus Sash", "Aura Sphere", "Flash Cannon", "Vacuum Wave", "Nasty Plot"));
                if (difficulty >= 4) {
                    config.team.add(new NpcPokemonConfig("Metagross", level, "Assault Vest", "Meteor Mash", "Zen Headbutt", "Earthquake", "Bullet Punch"));
                }
            }
        } else if ("dark".equals(pt)) {
            if (difficulty <= 2) {
                config.team.add(new NpcPokemonConfig("Poochyena", level, "", "Tackle", "Howl", "Sand Attack", "Bite"));
                if (difficulty == 2) {
                    config.team.add(new NpcPokemonConfig("Purrloin", level, "Oran Berry", "Scratch", "Growl", "Assist", "Fury Swipes"));
                }
            } else {
                config.team.add(new NpcPokemonConfig("Umbreon", level, "Leftovers", "Foul Play", "Dark Pulse", "Toxic", "Moonlight"));
                config.team.add(new NpcPokemonConfig("Absol", level, "Scope Lens", "Night Slash", "Psycho Cut", "Sucker Punch", "Swords Dance"));
                if (difficulty >= 4) {
                    config.team.add(new NpcPokemonConfig("Tyranitar", level, "Choice Band", "Stone Edge", "Crunch", "Earthquake", "Ice Punch"));
                }
            }
        } else if ("fairy".equals(pt)) {
            if (difficulty <= 2) {
                config.team.add(new NpcPokemonConfig("Clefairy", level, "", "Pound", "Growl", "Sing", "Disarming Voice"));
                if (difficulty == 2) {
                    config.team.add(new NpcPokemonConfig("Jigglypuff", level, "Oran Berry", "Sing", "Pound", "Play Rough", "Double Slap"));
                }
            } else {
                config.team.add(new NpcPokemonConfig("Sylveon", level, "Leftovers", "Hyper Voice", "Psyshock", "Shadow Ball", "Calm Mind"));
                config.team.add(new NpcPokemonConfig("Gardevoir", level, "Choice Specs", "Moonblast", "Psychic", "Shadow Ball", "Focus Blast"));
                if (difficulty >= 4) {
                    config.team.add(new NpcPokemonConfig("Togekiss", level, "Heavy-Duty Boots", "Air Slash", "Dazzling Gleam", "Aura Sphere", "Nasty Plot"));
                }
            }
        } else {
            // Default Balanced
            if (difficulty <= 2) {
                // The balanced team is larger: one member at difficulty 1 or lower, two at 2,
                // three at 3, four at 4 and above, and five only at exactly 5.
                config.team.add(new NpcPokemonConfig("Pikachu", level, "", "Thunderbolt", "Quick Attack", "Iron Tail", "Growl"));
                if (difficulty == 2) {
                    config.team.add(new NpcPokemonConfig("Snorlax", level, "Oran Berry", "Body Slam", "Bite", "Yawn", "Rest"));
                }
            } else {
                config.team.add(new NpcPokemonConfig("Lucario", level, "Life Orb", "Close Combat", "Extreme Speed", "Dragon Pulse", "Bone Rush"));
                config.team.add(new NpcPokemonConfig("Garchomp", level, "Choice Band", "Earthquake", "Dragon Claw", "Slash", "Fire Fang"));
                config.team.add(new NpcPokemonConfig("Snorlax", level, "Leftovers", "Body Slam", "Crunch", "Earthquake", "Rest"));
                if (difficulty >= 4) {
                    config.team.add(new NpcPokemonConfig("Charizard", level, "Life Orb", "Flamethrower", "Air Slash", "Dragon Pulse", "Earthquake"));
                }
                // Only difficulty 5 adds this fifth member, so difficulties above 5 stop at four.
                if (difficulty == 5) {
                    config.team.add(new NpcPokemonConfig("Mewtwo", level, "Life Orb", "Psychic", "Aura Sphere", "Shadow Ball", "Recover"));
                }
            }
        }

        // Returned with teamGenerator, format and the other trainer fields at their defaults.
        return config;
    }

}
