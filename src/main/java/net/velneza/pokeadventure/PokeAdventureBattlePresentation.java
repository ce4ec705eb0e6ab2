/*
 * Holds the battle-screen logic that does no drawing. It builds French or English messages from a
 * flag, computes the experience-bar ratio and its per-tick animation, times the capture ball
 * shakes, and turns experience-gain JSON into ordered reward pages. An instance also tracks
 * captures in three pieces of state. The first is one pending operation id, set by beginCapture
 * and cleared by rejectCapture or by a matching acceptCapture. The second is the set of accepted
 * capture ids. The third is the set of acknowledged ids, which restore seeds from saved JSON and
 * acknowledge extends. knowsCapture checks both sets, and it looks in the acknowledged set under a
 * "capture:" prefix.
 */
package net.velneza.pokeadventure;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.function.Function;

/** Pure, UI-free rules shared by the PokéAdventure battle screens. */
public final class PokeAdventureBattlePresentation {
    /** Stat keys in display order. */
    public static final String[] STAT_KEYS = {
        "hp", "attack", "defence", "special_attack", "special_defence", "speed"
    };

    /**
     * Timing for the capture animation: a throw phase, one fixed length per shake, then a hold
     * whose length depends on catch or escape. For example, two shakes ending in a catch last 22 +
     * 2 * 17 + 42 = 98 ticks.
     */
    public static final int THROW_TICKS = 22;
    public static final int WOBBLE_TICKS = 17;
    public static final int CAUGHT_TICKS = 42;
    public static final int ESCAPE_TICKS = 26;

    /** Largest change of the displayed XP ratio per tick. */
    public static final float XP_FILL_PER_TICK = 0.022F;
    public static final int XP_SOUND_INTERVAL = 3;
    public static final int XP_PAGE_HOLD_TICKS = 14;

    /** What a reward page shows. */
    public enum Kind { XP, LEVEL, MOVE, EVOLUTION, INFO }

    /**
     * The id is the acknowledgement key, either "xp:<pokemon>" or "level:<pokemon>:<level>".
     * level, xp and threshold are the values fed to xpRatio. levelStats is the raw level-step
     * object, or null.
     */
    public record Page(String id, String text, String pokemonId, int level, int xp,
            int threshold, Kind kind, JsonObject levelStats) {
        /**
         * Informational pages carry kind INFO and no stats object.
         */
        public Page(String id, String text, String pokemonId, int level, int xp,
                int threshold) {
            this(id, text, pokemonId, level, xp, threshold, Kind.INFO, null);
        }

        public boolean animatesXp() {
            return kind == Kind.XP || kind == Kind.LEVEL;
        }

        /**
         * Returns null unless levelStats holds a JSON object under "stats_gain". A number or array
         * stored there also gives null, and statsAfter applies the same rule to "stats".
         */
        public JsonObject statsGain() {
            return levelStats != null && levelStats.has("stats_gain")
                    && levelStats.get("stats_gain").isJsonObject()
                    ? levelStats.getAsJsonObject("stats_gain") : null;
        }

        public JsonObject statsAfter() {
            return levelStats != null && levelStats.has("stats")
                    && levelStats.get("stats").isJsonObject()
                    ? levelStats.getAsJsonObject("stats") : null;
        }
    }

    /**
     * captures holds the operation ids accepted by this instance. seen holds acknowledged ids,
     * including "capture:"-prefixed ones that may come from restore.
     */
    private final Set<String> captures = new HashSet<>();
    private final Set<String> seen = new HashSet<>();
    /**
     * The empty string means no capture is pending. waitingCapture uses isBlank, so an id made
     * only of whitespace also counts as none.
     */
    private String pending = "";

    /** Marks a capture operation as awaiting its result. */
    public void beginCapture(String operation) {
        // Replaces any earlier pending id. The argument must not be null, because waitingCapture
        // calls isBlank on it.
        pending = operation;
    }

    public boolean waitingCapture() {
        return !pending.isBlank();
    }

    public String pendingCapture() {
        return pending;
    }

    /** Clears the pending capture. */
    public void rejectCapture() {
        pending = "";
    }

    /** Restores the ids already acknowledged. */
    public void restore(JsonObject presentation) {
        // Null input or a missing "seen" key leaves the set unchanged. Restored ids are added to
        // the ones already held, not swapped in for them.
        if (presentation == null || !presentation.has("seen")) return;
        for (JsonElement id : presentation.getAsJsonArray("seen"))
            seen.add(id.getAsString());
    }

    /**
     * Records a capture result. Returns true only the first time an
     * operation that was not acknowledged yet is accepted.
     */
    public boolean acceptCapture(JsonObject capture) {
        String id = text(capture, "operation_id");
        if (id.isBlank()) return false;
        // The wait ends as soon as the matching result arrives, even when that result turns out to
        // be a duplicate and false is returned below.
        if (id.equals(pending)) pending = "";
        String acknowledgement = "capture:" + id;
        // If the id is already acknowledged, the short-circuit leaves captures untouched.
        // Otherwise Set.add returns false on a repeat, so a second delivery of the same id returns
        // false.
        return !seen.contains(acknowledgement) && captures.add(id);
    }

    public boolean seen(String id) {
        return seen.contains(id);
    }

    public boolean knowsCapture(String id) {
        return captures.contains(id) || seen.contains("capture:" + id);
    }

    public void acknowledge(String id) {
        seen.add(id);
    }

    /** Maps a progression tuple to the experience-bar ratio. */
    public static float xpRatio(int level, int xp, int threshold) {
        // At level 100 or above the bar is always full, whatever the xp. A threshold of zero or
        // less gives an empty bar before any division. For example, 30/120 gives 0.25, and 150/120
        // is clamped to 1.
        if (level >= 100) return 1f;
        if (threshold <= 0) return 0f;
        return Math.max(0f, Math.min(1f, (float) xp / threshold));
    }

    /** Moves the displayed ratio one step toward the target; negatives mean unknown. */
    public static float approachXp(float displayed, float target) {
        // A negative target keeps the current display. A negative displayed value jumps straight
        // to the target without animating. For example, going from 0.5 toward 0.6 returns 0.522.
        // Once the gap is within 0.022, the result is exactly the target, so the bar never
        // overshoots.
        if (target < 0f) return displayed;
        if (displayed < 0f) return target;
        float delta = target - displayed;
        if (Math.abs(delta) <= XP_FILL_PER_TICK) return target;
        return displayed + Math.copySign(XP_FILL_PER_TICK, delta);
    }

    /**
     * Converts experience gains into pages: one XP page per Pokémon, then
     * one page per level reached.
     */
    public List<Page> rewardPages(JsonArray gains, boolean english,
            Function<JsonObject, String> name) {
        List<Page> pages = new ArrayList<>();
        // Each element must be a JSON object. Gains missing "before" or "after" are skipped. The
        // level, gained and next_level_xp fields are read without checks.
        for (JsonElement element : gains) {
            JsonObject gain = element.getAsJsonObject();
            JsonObject before = gain.getAsJsonObject("before");
            JsonObject after = gain.getAsJsonObject("after");
            if (before == null || after == null) continue;
            String id = text(gain, "pokemon_id");
            String species = name.apply(gain);
            int level = before.get("level").getAsInt();
            int gained = gain.get("gained").getAsInt();
            int displayedLevel = after.get("level").getAsInt();
            // When the Pokémon levelled up, the XP page's xp is set to before.next_level_xp, so
            // the bar fills to full at the old level. Otherwise it uses after.xp. The threshold is
            // always the old level's next_level_xp. For example, going from level 5 (next 100) to
            // level 6 gives 100/100, a ratio of 1.
            pages.add(new Page("xp:" + id, xpGainText(species, gained, english),
                    id, level, displayedLevel > level
                    ? before.get("next_level_xp").getAsInt()
                    : after.get("xp").getAsInt(),
                    before.get("next_level_xp").getAsInt(), Kind.XP, null));
            // level_steps is optional, and when it is absent only the XP page is added for this
            // Pokémon.
            JsonArray steps = gain.has("level_steps")
                    ? gain.getAsJsonArray("level_steps") : new JsonArray();
            for (JsonElement step : steps) {
                JsonObject levelUp = step.getAsJsonObject();
                int reached = levelUp.get("level").getAsInt();
                String levelId = "level:" + id + ":" + reached;
                // A level page keeps the step object as levelStats only when the step has
                // "stats_gain" or "stats". Otherwise statsGain and statsAfter return null.
                pages.add(new Page(levelId, levelUpText(species, reached, english),
                        id, reached, levelUp.get("xp").getAsInt(),
                        levelUp.get("next_level_xp").getAsInt(), Kind.LEVEL,
                        levelUp.has("stats_gain") || levelUp.has("stats")
                        ? levelUp : null));
            }
        }
        return pages;
    }

    /**
     * Returns "" for a null object, a missing key or a JSON null. That is why acceptCapture's
     * blank check covers all three cases.
     */
    private static String text(JsonObject object, String key) {
        return object != null && object.has(key) && !object.get(key).isJsonNull()
                ? object.get(key).getAsString() : "";
    }


    /**
     * Phrasing for an opponent depends on the mode. In adventure mode a wild opponent uses the
     * wild-appearance phrasing. Every other opponent, including a wild one outside adventure mode,
     * uses the trainer's name. For the player's own Pokémon, adventure mode puts the species first
     * ("Pikachu, go!"), and other modes put it last.
     */
    public static String sendOutText(boolean adventure, boolean wild,
            boolean opponent, String trainer, String species, boolean english) {
        if (opponent) return adventure && wild
                ? (english ? "A wild " : "Un ") + species
                + (english ? " appeared!" : " sauvage apparaît !")
                : trainer + (english ? " sends out " : " envoie ") + species + " !";
        return adventure ? species + (english ? ", go!" : ", à toi !")
                : (english ? "Go! " : "En avant, ") + species + " !";
    }

    public static String xpGainText(String species, int amount, boolean english) {
        return english ? species + " gained " + amount + " Exp. Points!"
                : species + " gagne " + amount + " Points d'Exp. !";
    }

    public static String levelUpText(String species, int level, boolean english) {
        return english ? species + " grew to Lv. " + level + "!"
                : species + " monte au N." + level + " !";
    }

    public static String learnedText(String species, String move, boolean english) {
        return english ? species + " learned " + move + "!"
                : species + " apprend " + move + " !";
    }

    public static String wantsToLearnText(String species, String move, boolean english) {
        return english ? species + " wants to learn " + move + "."
                : species + " veut apprendre " + move + ".";
    }

    public static String knowsFourMovesText(String species, boolean english) {
        return english ? "But " + species + " already knows four moves."
                : "Mais " + species + " connaît déjà quatre capacités.";
    }

    public static String forgetPromptText(String move, boolean english) {
        return english ? "Should a move be forgotten to make room for "
                + move + "?" : "Oublier une capacité pour apprendre "
                + move + " ?";
    }

    public static String deferredLearnText(String species, boolean english) {
        return english ? species + " did not learn the move."
                : species + " n'apprend pas la capacité.";
    }

    public static String evolutionPromptText(String species, boolean english) {
        return english ? "What? " + species + " is evolving!"
                : "Hein ? " + species + " évolue !";
    }

    /** Evolution completion message naming the new species. */
    public static String evolvedText(String species, String evolved, boolean english) {
        return english ? "Congratulations! Your " + species
                + " evolved into " + evolved + "!"
                : "Félicitations ! " + species + " a évolué en " + evolved + " !";
    }

    public static String evolutionStoppedText(String species, boolean english) {
        return english ? "Huh? " + species + " stopped evolving!"
                : "Hein ? " + species + " n'évolue plus !";
    }

    /**
     * Keys other than the six in STAT_KEYS are returned unchanged as the label.
     */
    public static String statLabel(String key, boolean english) {
        return switch (key) {
            case "hp" -> english ? "HP" : "PV";
            case "attack" -> english ? "Attack" : "Attaque";
            case "defence" -> english ? "Defense" : "Défense";
            case "special_attack" -> english ? "Sp. Atk" : "Att. Spé";
            case "special_defence" -> english ? "Sp. Def" : "Déf. Spé";
            case "speed" -> english ? "Speed" : "Vitesse";
            default -> key;
        };
    }

    /** Number of ball shakes shown after the given ticks, capped at three. */
    public static int wobblesReached(int elapsed, int wobbles) {
        // The first shake counts as soon as the throw ends. With three wobbles, elapsed 22 gives
        // 1, 39 gives 2, and 56 or more stays capped at 3.
        if (elapsed < THROW_TICKS) return 0;
        int maxWobbles = Math.max(0, Math.min(3, wobbles));
        return Math.min(maxWobbles, (elapsed - THROW_TICKS) / WOBBLE_TICKS + 1);
    }

    public static int resultTick(int wobbles) {
        // The wobble count is clamped to 0–3 here as well, so 5 wobbles gives 22 + 3 * 17 = 73.
        return THROW_TICKS + Math.max(0, Math.min(3, wobbles)) * WOBBLE_TICKS;
    }

    public static int captureDuration(int wobbles, boolean caught) {
        return resultTick(wobbles) + (caught ? CAUGHT_TICKS : ESCAPE_TICKS);
    }
}
