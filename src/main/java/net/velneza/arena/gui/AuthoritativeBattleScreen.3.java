package net.velneza.arena.gui;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import java.util.List;
import java.util.Locale;
import net.velneza.arena.AuthoritativeBattleClient;
import net.velneza.arena.BattleSpectatorClient;
import net.velneza.config.VelneZaConfig;
import net.velneza.sound.ModSounds;
import net.velneza.util.LanguageUtil;
import net.velneza.util.VelneZaTime;
import net.minecraft.class_3414;
import net.minecraft.class_437;

public final class AuthoritativeBattleScreen extends class_437 implements AuthoritativeBattleClient.EventSink, BattleSpectatorClient.Sink {

    /**
     * Per-slot presentation state kept apart from the authoritative JSON, so animations can lag
     * behind or run ahead of the state they show.
     */
    private static final class DsFieldVisual {
        FieldLifecycle lifecycle = FieldLifecycle.EMPTY;
        JsonObject displayed;
        JsonObject incoming;
        boolean hasOutgoing;

        /**
         * Stores a deep copy, so later edits to the caller's object never reach what is drawn. A
         * null argument leaves the slot EMPTY, and a fainted one stays hidden rather than visible.
         */
        void restore(JsonObject pokemon) {
            displayed = pokemon == null ? null : pokemon.deepCopy();
            incoming = null;
            hasOutgoing = false;
            lifecycle = displayed == null
                    ? FieldLifecycle.EMPTY
                    : booleanValue(displayed, "fainted")
                    ? FieldLifecycle.FAINTED_HIDDEN
                    : FieldLifecycle.VISIBLE;
        }
    }
    private final boolean pokeAdventure;

    private JsonObject publicState;
    private JsonObject pendingPublicState;
    private float playerVisualHp = -1.0F;
    private float opponentVisualHp = -1.0F;
    private float playerSecondVisualHp = -1.0F;
    private float opponentSecondVisualHp = -1.0F;
    private int playerHitTicks;
    private int opponentHitTicks;
    private int playerSecondHitTicks;
    private int opponentSecondHitTicks;
    private String weather = "";
    private String fieldEffect = "";
    private int currentTurn;

    private enum FieldLifecycle { EMPTY, BALL_INCOMING, VISIBLE, FAINTING, FAINTED_HIDDEN, RECALLING }

    /**
     * Indexed by fieldSlot; the wild-encounter branch treats indices 2 and up as the p2 side.
     */
    private final DsFieldVisual[] fieldVisuals = {
            new DsFieldVisual(), new DsFieldVisual(),
            new DsFieldVisual(), new DsFieldVisual()
    };
    private int playerFaintTicks;
    private int opponentFaintTicks;
    private int playerSecondFaintTicks;
    private int opponentSecondFaintTicks;
    private int playerSwitchTicks;
    private int opponentSwitchTicks;
    private int playerSecondSwitchTicks;
    private int opponentSecondSwitchTicks;
    private int playerAttackTicks;
    private int opponentAttackTicks;
    private int playerSecondAttackTicks;
    private int opponentSecondAttackTicks;
    private final int[] protectEffectTicks = new int[4];
    private final int[] protectBreakTicks = new int[4];
    private final int[] statEffectTicks = new int[4];
    private final int[] statEffectDirections = new int[4];
    private final int[] statEffectStages = new int[4];
    private final String[] statEffectLabels = new String[]{"", "", "", ""};
    private JsonObject previousPlayerPokemon;
    private JsonObject previousOpponentPokemon;
    private JsonObject previousPlayerSecondPokemon;
    private JsonObject previousOpponentSecondPokemon;
    private boolean playerTransitionPending;
    private boolean opponentTransitionPending;
    private boolean playerSecondTransitionPending;
    private boolean opponentSecondTransitionPending;
    private long wildArrivalAt = -1L;
    private boolean wildCryPlayed;
    private boolean wildAppearancePending;
    private long wildAssetWaitAt;
    private boolean wildEncounter;
    private boolean capturedVisual;

    private void updatePresentationState(JsonObject event) {
        String type = string(event, "type");
        // A failed capture is acknowledged at once. A successful one waits for
        // LW_CAPTURE_DELIVERY, so the acknowledgement goes out only once per operation.
        if (pokeAdventure && "LW_CAPTURE_RESULT".equals(type)) {
            capturedVisual = booleanValue(event, "capture_caught");
            if (!capturedVisual) {
                acknowledgeAdventure("capture:" + string(event, "operation_id"));
            }
            return;
        } else if (pokeAdventure && "LW_CAPTURE_DELIVERY".equals(type)) {
            acknowledgeAdventure("capture:" + string(event, "operation_id"));
            return;
        }
        // A missing or non-array "args" becomes empty, so "first" is "" rather than an exception.
        JsonArray args = event.has("args") && event.get("args").isJsonArray() ? event.getAsJsonArray("args") : new JsonArray();
        String first = args.size() > 0 ? args.get(0).getAsString() : "";
        if ("TURN".equals(type)) {
            try {
                // An unparsable turn keeps the previous value.
                currentTurn = Integer.parseInt(first);
            } catch (NumberFormatException ignored) {
            }
        } else if ("WEATHER".equals(type)) {
            weather = first.startsWith("none") ? "" : first;
        } else if ("FIELD_START".equals(type)) {
            fieldEffect = first;
        } else if ("FIELD_END".equals(type) && (fieldEffect.equals(first) || first.isBlank())) {
            fieldEffect = "";
        } else if ("DAMAGE".equals(type) || "HEAL".equals(type) || "HEALTH_SET".equals(type) || "FAINT".equals(type)) {
            String target = first.toLowerCase(Locale.ROOT);
            String condition = args.size() > 1 ? args.get(1).getAsString() : "";
            int field = fieldSlot(target);
            DsFieldVisual visual = fieldVisuals[field];
            // Prefer the slot's displayed copy, so the HP change lands on what is drawn even while
            // the roster already holds the next pokemon.
            JsonObject shown = visual.displayed != null ? visual.displayed : findEventPokemon(event, target);
            if (shown != null) {
                // "0 fnt" yields hp 0 and contains " fnt", so a bare FAINT still commits the faint
                // in applyPublicCondition.
                if ("FAINT".equals(type) && condition.isBlank()) {
                    condition = "0 fnt";
                }
                applyPublicCondition(shown, condition, "FAINT".equals(type));
            }
            int slot = protocolSlot(target);
            if (target.startsWith("p1")) {
                // Heals and direct HP sets change the bar without the hit flash.
                if (!"HEAL".equals(type) && !"HEALTH_SET".equals(type)) {
                    // Any non-zero protocol slot is treated as the second active position.
                    if (slot == 0) {
                        playerHitTicks = 8;
                    } else {
                        playerSecondHitTicks = 8;
                    }
                }
            } else if (target.startsWith("p2")) {
                if (!"HEAL".equals(type) && !"HEALTH_SET".equals(type)) {
                    if (slot == 0) {
                        opponentHitTicks = 8;
                    } else {
                        opponentSecondHitTicks = 8;
                    }
                }
            }
            if ("FAINT".equals(type)) {
                markRosterPokemonFainted(event, target);
                // Drops any pending switch on this slot so the faint animation is not followed by
                // a recall or ball.
                visual.lifecycle = FieldLifecycle.FAINTING;
                visual.incoming = null;
                visual.hasOutgoing = false;
                if (target.startsWith("p1")) {
                    if (slot == 0) {
                        playerFaintTicks = 28;
                    } else {
                        playerSecondFaintTicks = 28;
                    }
                } else if (target.startsWith("p2")) {
                    if (slot == 0) {
                        opponentFaintTicks = 28;
                    } else {
                        opponentSecondFaintTicks = 28;
                    }
                }
                playBattleSound(ModSounds.COMBAT_FAINTED, 0.9F, 1.0F);
            } else if ("HEAL".equals(type)) {
                playBattleSound(ModSounds.COMBAT_BOOSTUP, 0.55F, 1.08F);
            } else if (!"HEALTH_SET".equals(type)) {
                playBattleSound(ModSounds.COMBAT_HIT, 0.75F, 1.0F);
            }
        } else if ("MOVE".equals(type)) {
            String actor = first.toLowerCase(Locale.ROOT);
            int slot = protocolSlot(actor);
            JsonObject animation = object(event, "animation");
            String family = string(animation, "family");
            // Only these animation families lunge toward the target; all other moves stay in
            // place.
            boolean lunge = "contact".equals(family) || "punch".equals(family) || "bite".equals(family)
                    || "slash".equals(family) || "drain".equals(family);
            if (lunge && actor.startsWith("p1")) {
                if (slot == 0) {
                    playerAttackTicks = 12;
                } else {
                    playerSecondAttackTicks = 12;
                }
            } else if (lunge && actor.startsWith("p2")) {
                if (slot == 0) {
                    opponentAttackTicks = 12;
                } else {
                    opponentSecondAttackTicks = 12;
                }
            }
            if ("protect".equals(family)) {
                protectEffectTicks[fieldSlot(actor)] = 34;
            }
            playBattleSound(ModSounds.COMBAT_LAUNCH_ATTACK, 0.7F, 1.0F);
        } else if (isStatPresentation(type)) {
            // An explicit stat_direction wins. Otherwise UNBOOST is -1, BOOST is +1 and anything
            // else is neutral.
            int direction = event.has("stat_direction")
                    ? intValue(event, "stat_direction", 0)
                    : "UNBOOST".equals(type)
                        ? -1
                        : "BOOST".equals(type) ? 1 : 0;
            // At least one stage is always shown, even if the event reports 0 or a negative
            // number.
            int stages = Math.max(1, intValue(event, "stat_stages", 1));
            String label = localizedStat(string(event, "stat_id"), true);
            if ("CLEAR_ALL_BOOSTS".equals(type)) {
                // A global reset flashes all four slots with a neutral direction.
                for (int slot = 0; slot < statEffectTicks.length; slot++) {
                    statEffectTicks[slot] = 28;
                    statEffectDirections[slot] = 0;
                    statEffectStages[slot] = 1;
                    statEffectLabels[slot] = LanguageUtil.isEnglish() ? "RESET" : "RAZ";
                }
            } else {
                int affectedSlot = fieldSlot(first);
                statEffectTicks[affectedSlot] = 28;
                statEffectDirections[affectedSlot] = direction;
                statEffectStages[affectedSlot] = stages;
                statEffectLabels[affectedSlot] = label;
            }
            playBattleSound(
                    ModSounds.COMBAT_BOOSTUP,
                    0.65F,
                    direction < 0 ? 0.82F : direction > 0 ? 1.08F : 0.94F
            );
        } else if ("SINGLE_TURN".equals(type) || "SINGLE_MOVE".equals(type)
                || "ACTIVATE".equals(type) || "FAIL".equals(type)) {
            JsonObject animation = object(event, "animation");
            if ("protect".equals(string(animation, "family"))) {
                int affectedSlot = fieldSlot(first);
                // A failed protect ends the shield at once and plays the shorter break effect
                // instead.
                if ("FAIL".equals(type)) {
                    protectEffectTicks[affectedSlot] = 0;
                    protectBreakTicks[affectedSlot] = 18;
                } else {
                    protectEffectTicks[affectedSlot] = 28;
                }
            }
        } else if ("SWITCH".equals(type) || "FORCED_SWITCH".equals(type)) {
            String target = first.toLowerCase(Locale.ROOT);
            int slot = protocolSlot(target);
            int field = fieldSlot(target);
            DsFieldVisual visual = fieldVisuals[field];
            JsonObject incoming = eventPokemonState(event);
            // A wild pokemon appears directly, without the recall and ball animation.
            if (pokeAdventure && wildEncounter && field >= 2) {
                wildArrivalAt = -1L;
                wildAppearancePending = true;
                wildCryPlayed = false;
                wildAssetWaitAt = VelneZaTime.monotonicMillis();
                visual.restore(incoming);
                installActivePokemon("p2", slot, incoming);
                opponentVisualHp = hpRatio(incoming);
                opponentSwitchTicks = 0;
                return;
            }
            JsonObject previous = visual.displayed == null ? null : visual.displayed.deepCopy();
            // Re-entry of the same pokemon is not shown as a recall of itself.
            if (previous != null && incoming != null && samePokemon(previous, incoming)) {
                previous = null;
            }
            // && binds tighter than ||, so the HP check applies only to a non-null previous. A
            // fainting, fainted or zero-HP pokemon is never recalled.
            if (visual.lifecycle == FieldLifecycle.FAINTING
                    || visual.lifecycle == FieldLifecycle.FAINTED_HIDDEN
                    || previous != null
                    && (booleanValue(previous, "fainted") || hpRatio(previous) <= 0.0F)) {
                previous = null;
            }
            // With an outgoing pokemon the slot keeps displaying it during RECALLING; only without
            // one does the incoming copy replace it immediately.
            visual.incoming = copy(incoming);
            visual.hasOutgoing = previous != null;
            visual.lifecycle = previous != null
                    ? FieldLifecycle.RECALLING : FieldLifecycle.BALL_INCOMING;
            if (previous == null) {
                visual.displayed = copy(incoming);
            }
            if (target.startsWith("p1")) {
                installActivePokemon("p1", slot, incoming);
                if (slot == 0) {
                    previousPlayerPokemon = previous;
                    playerTransitionPending = previous != null;
                    // 44 ticks cover recall plus ball, 22 the ball alone.
                    playerSwitchTicks = previous != null ? 44 : 22;
                    // Cancels any faint animation still running on this slot.
                    playerFaintTicks = 0;
                    // With an outgoing pokemon, the HP bar keeps the old value until the
                    // transition completes.
                    if (previous == null) {
                        playerVisualHp = hpRatio(incoming);
                    }
                } else {
                    previousPlayerSecondPokemon = previous;
                    playerSecondTransitionPending = previous != null;
                    playerSecondSwitchTicks = previous != null ? 44 : 22;
                    playerSecondFaintTicks = 0;
                    if (previous == null) {
                        playerSecondVisualHp = hpRatio(incoming);
                    }
                }
            } else if (target.startsWith("p2")) {
                installActivePokemon("p2", slot, incoming);
                if (slot == 0) {
                    previousOpponentPokemon = previous;
                    opponentTransitionPending = previous != null;
                    opponentSwitchTicks = previous != null ? 44 : 22;
                    opponentFaintTicks = 0;
                    if (previous == null) {
                        opponentVisualHp = hpRatio(incoming);
                    }
                } else {
                    previousOpponentSecondPokemon = previous;
                    opponentSecondTransitionPending = previous != null;
                    opponentSecondSwitchTicks = previous != null ? 44 : 22;
                    opponentSecondFaintTicks = 0;
                    if (previous == null) {
                        opponentSecondVisualHp = hpRatio(incoming);
                    }
                }
            }
            playBattleSound(ModSounds.COMBAT_SWAP_SWITCH, 0.75F, 1.0F);
        } else if ("TRANSFORMATION".equals(type) || "FORM_CHANGE".equals(type)) {
            JsonObject transformed = eventPokemonState(event);
            int field = fieldSlot(first);
            JsonObject active = fieldVisuals[field].displayed;
            // Only identity fields are merged. HP, status, fainted and active flags survive a
            // transformation or form change.
            mergePokemonIdentity(active, transformed);
            setVisualHpForField(field, hpRatio(active));
            playBattleSound(ModSounds.COMBAT_BOOSTUP, 0.85F, 0.9F);
        }
    }

    /**
     * Marks the publicState roster entry fainted, found by uuid first and then by team slot. If
     * neither matches, or there is no state yet, nothing changes.
     */
    private void markRosterPokemonFainted(JsonObject event, String protocolTarget) {
        if (publicState == null) {
            return;
        }
        JsonObject target = null;
        String uuid = string(event, "pokemon_uuid");
        if (!uuid.isBlank()) {
            target = findPokemonByUuid(publicState, uuid);
        }
        if (target == null) {
            String sideId = protocolTarget.startsWith("p2") ? "p2" : "p1";
            JsonObject side = object(publicState, sideId);
            JsonArray roster = side != null && side.has("pokemon") && side.get("pokemon").isJsonArray()
                    ? side.getAsJsonArray("pokemon")
                    : new JsonArray();
            // The default -1 skips the slot lookup when the event carries no team slot.
            int teamSlot = intValue(event, "pokemon_team_slot", -1);
            if (teamSlot >= 0) {
                target = teamPokemonAtSlot(roster, teamSlot);
            }
        }
        if (target != null) {
            target.addProperty("hp", 0);
            target.addProperty("fainted", true);
            target.addProperty("status", "fnt");
        }
    }

    private static JsonObject copy(JsonObject value) {
        return value == null ? null : value.deepCopy();
    }

    /**
     * Returns a copy, so callers may mutate the result without touching the event or the pending
     * state. Returns null if neither source has the pokemon.
     */
    private JsonObject eventPokemonState(JsonObject event) {
        JsonObject supplied = object(event, "pokemon_state");
        if (supplied != null) {
            return supplied.deepCopy();
        }
        String uuid = string(event, "pokemon_uuid");
        if (pendingPublicState != null && !uuid.isBlank()) {
            JsonObject found = findPokemonByUuid(pendingPublicState, uuid);
            if (found != null) {
                return found.deepCopy();
            }
        }
        return null;
    }

    /**
     * Returns live objects, not copies, so applyPublicCondition edits them in place. Order:
     * displayed or incoming slot copies, then the publicState roster, then the side's active
     * pokemon.
     */
    private JsonObject findEventPokemon(JsonObject event, String protocolTarget) {
        String uuid = string(event, "pokemon_uuid");
        if (!uuid.isBlank()) {
            for (DsFieldVisual visual : fieldVisuals) {
                if (visual.displayed != null && uuid.equals(string(visual.displayed, "uuid"))) {
                    return visual.displayed;
                }
                if (visual.incoming != null && uuid.equals(string(visual.incoming, "uuid"))) {
                    return visual.incoming;
                }
            }
        }
        JsonObject found = !uuid.isBlank()
                ? findPokemonByUuid(publicState, uuid) : null;
        if (found != null) {
            return found;
        }
        String sideId = protocolTarget.startsWith("p2") ? "p2" : "p1";
        return activePublicPokemon(object(publicState, sideId));
    }

    /**
     * Searches p1 before p2, skips non-object entries, and returns the roster element itself.
     */
    private static JsonObject findPokemonByUuid(JsonObject state, String uuid) {
        if (state == null || uuid == null || uuid.isBlank()) {
            return null;
        }
        for (String sideId : List.of("p1", "p2")) {
            JsonObject side = state.has(sideId) && state.get(sideId).isJsonObject()
                    ? state.getAsJsonObject(sideId) : null;
            if (side == null || !side.has("pokemon") || !side.get("pokemon").isJsonArray()) continue;
            for (JsonElement element : side.getAsJsonArray("pokemon")) {
                if (!element.isJsonObject()) continue;
                if (uuid.equals(string(element.getAsJsonObject(), "uuid"))) return element.getAsJsonObject();
            }
        }
        return null;
    }

    private void installActivePokemon(String sideId, int activeSlot, JsonObject incoming) {
        if (incoming == null || publicState == null) {
            return;
        }
        JsonObject side = object(publicState, sideId);
        if (side == null || !side.has("pokemon") || !side.get("pokemon").isJsonArray()) {
            return;
        }
        JsonArray team = side.getAsJsonArray("pokemon");
        String uuid = string(incoming, "uuid");
        JsonObject target = null;
        for (JsonElement element : team) {
            if (!element.isJsonObject()) {
                continue;
            }
            JsonObject candidate = element.getAsJsonObject();
            // Any other pokemon holding this active slot is deactivated. Entries without
            // active_slot count as slot 0.
            if (booleanValue(candidate, "active") && intValue(candidate, "active_slot", 0) == activeSlot) {
                candidate.addProperty("active", false);
            }
            // An incoming pokemon without a uuid never matches, so a copy of it is always
            // appended.
            if (!uuid.isBlank() && uuid.equals(string(candidate, "uuid"))) {
                target = candidate;
            }
        }
        if (target == null) {
            target = incoming.deepCopy();
            team.add(target);
        } else {
            mergePokemonState(target, incoming);
        }
        target.addProperty("active", true);
        target.addProperty("active_slot", activeSlot);
    }

    /**
     * Copies listed keys only, each deep-copied so target and source share no JSON nodes. Keys
     * absent from source keep their old value.
     */
    private static void mergePokemonState(JsonObject target, JsonObject source) {
        if (target == null || source == null) {
            return;
        }
        for (String key : List.of(
                "uuid", "team_slot", "name", "base_species", "battle_species", "species",
                "sprite_key", "form", "display_name", "level", "hp", "max_hp", "status", "fainted",
                "active", "active_slot", "is_nickname", "shiny", "radiant", "aspects",
                "tera_type", "terastallized")) {
            if (source.has(key)) {
                target.add(key, source.get(key).deepCopy());
            }
        }
    }

    private static void mergePokemonIdentity(JsonObject target, JsonObject source) {
        if (target == null || source == null) {
            return;
        }
        for (String key : List.of(
                "uuid", "team_slot", "name", "base_species", "battle_species", "species",
                "sprite_key", "form", "display_name", "level", "is_nickname", "shiny",
                "radiant", "aspects", "tera_type", "terastallized")) {
            if (source.has(key)) {
                target.add(key, source.get(key).deepCopy());
            }
        }
    }

    private void playBattleSound(class_3414 sound, float volume, float pitch) {
        // Without a client and player there is nobody to hear the sound, so the call is a no-op.
        if (field_22787 == null || field_22787.field_1724 == null) {
            return;
        }
        VelneZaConfig config = VelneZaConfig.get();
        // Both settings are percentages clamped to 0..1. For example, master 80, effects 50 and
        // volume 0.75 give 0.75 × 0.8 × 0.5 = 0.3.
        float master = Math.max(0.0F, Math.min(1.0F, config.masterSoundVolume / 100.0F));
        float effects = Math.max(0.0F, Math.min(1.0F, (pokeAdventure ? config.pokeAdventureEffectsVolume : config.battleSoundEffectsVolume) / 100.0F));
        field_22787.field_1724.method_5783(sound, volume * master * effects, pitch);
    }

    private static void applyPublicCondition(JsonObject pokemon, String condition, boolean commitFaint) {
        if (pokemon == null || condition == null || condition.isBlank()) {
            return;
        }
        // The HP token is the first word: "45/120 par" sets hp 45 and max_hp 120, and "0 fnt" sets
        // hp 0. A non-numeric token leaves HP unchanged.
        String hpToken = condition.trim().split("\\s+", 2)[0];
        try {
            if (hpToken.contains("/")) {
                String[] parts = hpToken.split("/", 2);
                // If max fails to parse, hp is already written. Negative hp clamps to 0 and max_hp
                // stays at least 1.
                pokemon.addProperty("hp", Math.max(0, Integer.parseInt(parts[0])));
                pokemon.addProperty("max_hp", Math.max(1, Integer.parseInt(parts[1])));
            } else if (hpToken.matches("\\d+")) {
                pokemon.addProperty("hp", Math.max(0, Integer.parseInt(hpToken)));
            }
        } catch (NumberFormatException ignored) {
        }
        // Requires " fnt" with a leading space, so a faint is committed only when an HP token
        // precedes it.
        if (commitFaint && condition.toLowerCase(Locale.ROOT).contains(" fnt")) {
            pokemon.addProperty("fainted", true);
            pokemon.addProperty("status", "fnt");
        }
    }

}
