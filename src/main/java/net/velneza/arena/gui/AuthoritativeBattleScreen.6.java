package net.velneza.arena.gui;
import com.google.gson.JsonObject;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import net.velneza.arena.AuthoritativeBattleClient;
import net.velneza.arena.BattleSpectatorClient;
import net.velneza.client.gui.ActionBarNotificationQueue;
import net.velneza.pokeadventure.PokeAdventureBattlePresentation;
import net.velneza.pokeadventure.PokeAdventureCaptureTimeline;
import net.velneza.pokeadventure.PokeAdventureHttp;
import net.velneza.util.LanguageUtil;
import net.velneza.util.VelneZaTime;
import net.minecraft.class_2561;
import net.minecraft.class_2960;
import net.minecraft.class_3414;
import net.minecraft.class_3417;
import net.minecraft.class_437;
import net.minecraft.class_7923;

public final class AuthoritativeBattleScreen extends class_437
        implements AuthoritativeBattleClient.EventSink, BattleSpectatorClient.Sink {
    /**
     * Shared by every instance of the screen, so a reset or reopened battle cannot show the same
     * receipt twice. Insertion order lets the oldest receipt be evicted first.
     */
    private static final Set<String> SHOWN_REWARD_RECEIPTS = new LinkedHashSet<>();

    private final boolean pokeAdventure;
    private final boolean spectator;
    private final String spectatorId;
    private final String spectatorToken;
    private long lastSpectatorPollAt;
    private JsonObject battle = new JsonObject();
    private String battleId = "";
    private long revision;
    private long lastSequence;
    private long lastRefreshAt;
    private boolean sending;
    private boolean ended;
    private String error = "";
    /**
     * A negative value means no HP has been shown yet; the first known ratio is then taken
     * directly instead of animated.
     */
    private float playerVisualHp = -1.0F;
    private float opponentVisualHp = -1.0F;
    private float playerSecondVisualHp = -1.0F;
    private float opponentSecondVisualHp = -1.0F;
    private int playerHitTicks;
    private int opponentHitTicks;
    private int playerSecondHitTicks;
    private int opponentSecondHitTicks;

    /**
     * One per field slot. The HP code uses index 0 for the player, 1 for the player's second, 2
     * for the opponent and 3 for the opponent's second.
     */
    private static final class DsFieldVisual {
        FieldLifecycle lifecycle = FieldLifecycle.EMPTY;
        JsonObject displayed;
        JsonObject incoming;
        boolean hasOutgoing;

        void restore(JsonObject pokemon) {
            // Deep copy, so later in-place edits such as the evolution species patch never reach
            // the source JSON.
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

    /**
     * The four slots must stay in the order above, because other code reaches them by fixed index.
     */
    private final DsFieldVisual[] fieldVisuals = {
            new DsFieldVisual(), new DsFieldVisual(), new DsFieldVisual(), new DsFieldVisual()
    };
    private int playerAttackTicks;
    private int opponentAttackTicks;
    private int playerSecondAttackTicks;
    private int opponentSecondAttackTicks;
    /**
     * These arrays use the same four slot indexes as fieldVisuals.
     */
    private final int[] protectEffectTicks = new int[4];
    private final int[] protectBreakTicks = new int[4];
    private final int[] statEffectTicks = new int[4];
    private JsonObject currentPresentationEvent;
    private int presentationTicks;
    private JsonObject deferredTerminalPayload;
    private PokeAdventureCaptureTimeline captureClock;
    private long wildArrivalAt = -1L;
    private boolean wildCryPlayed;

    private final PokeAdventureBattlePresentation adventurePresentation =
            new PokeAdventureBattlePresentation();
    private String captureRetryBall = "";
    private final Map<String, JsonObject> adventureXp = new HashMap<>();
    private final Map<String, Float> adventureXpVisual = new HashMap<>();
    private final Deque<PokeAdventureBattlePresentation.Page> adventurePages = new ArrayDeque<>();
    private int adventureIntroTicks;
    private JsonObject adventureMove;
    private final List<JsonObject> adventureEvolutions = new ArrayList<>();
    private int adventureEvolutionIndex;
    private int evolutionTicks;
    private String evolutionOperation = "";
    private String evolutionFrom = "";
    private String evolutionTo = "";
    private boolean evolutionShiny;

    /**
     * Sets sending before the request, which blocks other sends until the reply arrives. sending
     * is cleared even if another screen has opened, but the screen only closes itself while it is
     * still current.
     */
    private void finishAdventurePresentation() {
        sending = true;
        AuthoritativeBattleClient.get().acknowledgePresentation(
                        battleId,
                        "complete")
                .thenAccept(response -> {
                    if (field_22787 == null)
                        return;
                    field_22787.execute(() -> {
                        sending = false;
                        // Guards against closing whatever screen replaced this one while the
                        // request was in flight.
                        if (field_22787.field_1755 == this)
                            closeToParent();
                    });
                })
                .exceptionally(this::applyAsyncError);
    }

    private void chooseAdventureMove(Integer slot) {
        if (sending || adventureMove == null)
            return;
        // Captured before the request because adventureMove is cleared in the callback and the
        // page text still needs it.
        JsonObject move = adventureMove;
        sending = true;
        error = "";
        AuthoritativeBattleClient.get().resolveMove(string(move, "request_id"), slot)
                .thenAccept(response -> {
                    if (field_22787 == null)
                        return;
                    field_22787.execute(() -> {
                        if (field_22787.field_1755 != this)
                            return;
                        sending = false;
                        acknowledgeAdventure("move:" + string(move, "request_id"));
                        adventureMove = null;
                        boolean english = LanguageUtil.isEnglish();
                        // A null slot means the move was not learned, which shows the deferred
                        // text. Any other slot shows the learned text with the move's name.
                        adventurePages.addLast(new PokeAdventureBattlePresentation.Page(
                                "resolved:" + string(move, "request_id"),
                                slot == null
                                        ? PokeAdventureBattlePresentation.deferredLearnText(
                                                adventurePokemonName(move), english)
                                        : PokeAdventureBattlePresentation.learnedText(
                                                adventurePokemonName(move),
                                                battleMoveName(string(move, "move_id")), english),
                                "", 0, 0, 0));
                        showNextAdventurePage();
                    });
                })
                .exceptionally(this::applyAsyncError);
    }

    /**
     * Declining makes no server call: it only acknowledges the prompt, drops the queued evolutions
     * and reloads progression.
     */
    private void chooseAdventureEvolution(boolean yes) {
        if (sending || adventureEvolutions.isEmpty())
            return;
        JsonObject evolution = adventureEvolutions.get(adventureEvolutionIndex);
        String uuid = string(evolution, "pokemon_id");
        if (!yes) {
            acknowledgeAdventure("evolution:" + uuid);
            adventureEvolutions.clear();
            loadAdventureProgression();
            return;
        }
        sending = true;
        error = "";
        // The same request_id is reused when a failed confirmation is retried. It is reset only on
        // success or on the listed rejection codes, so the next attempt after those gets a fresh
        // id.
        if (evolutionOperation.isBlank())
            evolutionOperation = java.util.UUID.randomUUID().toString();
        JsonObject body = new JsonObject();
        body.addProperty("request_id", evolutionOperation);
        body.addProperty("rule_id", string(evolution, "rule_id"));
        body.addProperty("confirm_assignments", true);
        PokeAdventureHttp.json("/pokemon/" + uuid + "/evolve", body).thenAccept(response -> {
            if (field_22787 == null)
                return;
            field_22787.execute(() -> {
                if (field_22787.field_1755 != this)
                    return;
                sending = false;
                acknowledgeAdventure("evolution:" + uuid);
                evolutionOperation = "";
                adventureEvolutions.clear();
                evolutionTicks = 40;
                evolutionFrom = string(evolution, "species");
                evolutionTo = string(response, "species");
                evolutionShiny = booleanValue(evolution, "shiny");
                this.playBattleSound(class_3417.field_14709, 0.7F, 1.0F);
                adventurePages.addLast(new PokeAdventureBattlePresentation.Page(
                        "evolved:" + uuid,
                        PokeAdventureBattlePresentation.evolvedText(
                                adventurePokemonName(evolution),
                                battleSpeciesName(string(response, "species")),
                                LanguageUtil.isEnglish()),
                        "",
                        0,
                        0,
                        0));
                // Patches the copies already on the field so the new species shows at once. Only
                // visuals whose uuid matches the evolved Pokémon change.
                for (DsFieldVisual visual : fieldVisuals) {
                    if (visual.displayed != null && uuid.equals(string(visual.displayed, "uuid"))) {
                        visual.displayed.addProperty("species", string(response, "species"));
                        visual.displayed.addProperty(
                                "battle_species",
                                string(response, "species"));
                        visual.displayed.addProperty("base_species", string(response, "species"));
                        visual.displayed.addProperty("sprite_key", string(response, "species"));
                    }
                }
                showNextAdventurePage();
            });
        }).exceptionally(failure -> {
            // Async failures arrive wrapped, so the innermost cause holds the message used as the
            // error code. A null message becomes the string "null" and matches none of the codes.
            Throwable cause = failure;
            while (cause.getCause() != null)
                cause = cause.getCause();
            String code = String.valueOf(cause.getMessage());
            if (Set.of(
                            "evolution_requirements_missing",
                            "pokemon_revision_changed",
                            "evolution_not_available",
                            "evolution_battle_active",
                            "evolution_assignment_confirmation_required")
                    .contains(code) && field_22787 != null) {
                field_22787.execute(() -> {
                    evolutionOperation = "";
                });
            }
            return applyAsyncError(failure);
        });
    }

    /**
     * Shows the NPC-trainer victory rewards reported by the server in chat and
     * as an XP notification, at most once per reward receipt.
     */
    private void showNpcTrainerVictoryRewards(JsonObject rewards) {
        // With no receipt_id the battle id is the dedupe key, so each battle shows its rewards at
        // most once.
        String receipt = string(rewards, "receipt_id");
        if (receipt.isBlank()) {
            receipt = battleId;
        }
        synchronized (SHOWN_REWARD_RECEIPTS) {
            if (!SHOWN_REWARD_RECEIPTS.add(receipt))
                return;
            // Caps the set at 128 receipts. Past that the oldest is dropped, and that receipt
            // could show again.
            while (SHOWN_REWARD_RECEIPTS.size() > 128) {
                SHOWN_REWARD_RECEIPTS.remove(SHOWN_REWARD_RECEIPTS.iterator().next());
            }
        }
        int difficulty = intValue(rewards, "difficulty", intValue(battle, "ai_level", 3));
        // The difficulty is clamped only when the server sends no tier. A difficulty of 7 gives
        // tier 5, and 0 gives tier 1. With neither field the battle's ai_level, else 3, is used.
        int tier = intValue(rewards, "tier", Math.max(1, Math.min(5, difficulty)));

        // Falls back to battle_xp, and expertise XP falls back to the global figure. So a reply
        // with only battle_xp 50 shows +50 in both.
        int combatGlobal = intValue(rewards, "global_xp",
                intValue(rewards, "battle_xp", 0));
        int combatExpertise = intValue(rewards, "expertise_xp", combatGlobal);
        int masteryGlobal = intValue(rewards, "mastery_global_xp", 0);
        int masteryExpertise = intValue(rewards, "mastery_expertise_xp", 0);
        int masteryPm = intValue(rewards, "mastery_pm", 0);
        // An explicit lwrc value wins. Otherwise units are millionths, so 2_500_000 units show as
        // 2.500000.
        double rewardLwrc = doubleValue(
                rewards, "lwrc", intValue(rewards, "lwrc_units", 0) / 1_000_000.0);
        int pokedollars = intValue(rewards, "reward_pokedollars", 0);
        int winStreak = intValue(rewards, "win_streak", 0);
        double streakMult = doubleValue(rewards, "streak_multiplier", 1.0);
        // Locale.ROOT keeps a dot decimal separator, so a 1.25 multiplier prints as ×1.25 in both
        // languages. The streak tag is only added inside the LWRC part, so it does not appear when
        // rewardLwrc is 0.
        String streakTagFr = streakMult > 1.0
                ? String.format(java.util.Locale.ROOT,
                        " §6[🔥 Série %d · ×%.2f]", winStreak, streakMult)
                : "";
        String streakTagEn = streakMult > 1.0
                ? String.format(java.util.Locale.ROOT,
                        " §6[🔥 Streak %d · ×%.2f]", winStreak, streakMult)
                : "";

        // ── Safari·Wanderer Keys clé drop + jeton Wanderer ──────
        String keyCategory = string(rewards, "key_category");
        String keyFr = safariKeyName(keyCategory, false);
        String keyEn = safariKeyName(keyCategory, true);
        int wandererTokens = intValue(rewards, "wanderer_token_units", 0);
        boolean wild = "WILD".equalsIgnoreCase(string(rewards, "event_kind"))
                || "WILD".equalsIgnoreCase(string(battle, "npc_event_kind"));
        String trainerFr = wild
                ? "Dresseur Wild"
                : "Dresseur Safari";
        String trainerEn = wild
                ? "Wild Trainer"
                : "Safari Trainer";
        String expertiseFr = wild ? "Explorateur" : "Safari Hunter";
        String expertiseEn = wild ? "Explorer" : "Safari Hunter";
        String fr = "§5[§fVelneZa§5] §fVictoire contre un " + trainerFr
                + " §7(Tier " + tier + ") §8— §b+"
                + (combatGlobal + masteryGlobal) + " XP Global §7· §6+"
                + (combatExpertise + masteryExpertise)
                + " XP " + expertiseFr
                + (masteryPm > 0 ? " §7· §d+" + masteryPm + " PM" : "")
                + (rewardLwrc > 0
                        ? String.format(java.util.Locale.ROOT,
                                " §7· §a+%.6f LWRC §8(%,d$)", rewardLwrc, pokedollars)
                                        + streakTagFr
                        : "")
                + (!keyFr.isBlank()
                        ? " §7· §e+1 " + keyFr
                        : "")
                + (wandererTokens > 0
                        ? " §7· §dDrop : " + wandererTokens + " Jetons à ramasser"
                        : "");
        String en = "§5[§fVelneZa§5] §f" + trainerEn
                + " defeated §7(Tier " + tier + ") §8— §b+"
                + (combatGlobal + masteryGlobal) + " Global XP §7· §6+"
                + (combatExpertise + masteryExpertise) + " "
                + expertiseEn + " XP"
                + (masteryPm > 0 ? " §7· §d+" + masteryPm + " MP" : "")
                + (rewardLwrc > 0
                        ? String.format(java.util.Locale.ROOT,
                                " §7· §a+%.6f LWRC §8($%,d)", rewardLwrc, pokedollars)
                                        + streakTagEn
                        : "")
                + (!keyEn.isBlank()
                        ? " §7· §e+1 " + keyEn
                        : "")
                + (wandererTokens > 0
                        ? " §7· §dDrop: " + wandererTokens + " Wanderer Tokens to pick up"
                        : "");
        this.field_22787.field_1724.method_7353(class_2561.method_43470(
                LanguageUtil.isEnglish() ? en : fr), false);
        // Uses the same receipt in the notification key as the chat dedupe above. Negative XP is
        // shown as 0.
        ActionBarNotificationQueue.showXp(
                (wild ? "wild" : "safari") + "-battle:" + receipt,
                Math.max(0, combatGlobal),
                trainerFr,
                trainerEn);
    }

    /**
     * Safari·Wanderer Keys clé FR/EN suivant la catégorie de la clé drop.
     * Mappe les libellés commandés par le serveur (cosmetics → Astral Key,
     * etc.).
     */
    private static String safariKeyName(String category, boolean english) {
        // A null or unknown category maps to an empty name, and the key segment is then left out
        // of the message.
        return switch (category == null ? "" : category) {
            case "cosmetics", "astral", "astra" -> english ? "Astral Key" : "Clé Astral";
            case "trainers_sprites" -> english ? "Trainer Sprite Key" : "Clé Trainer Sprite";
            case "battles_music" -> english ? "Battle Music Key" : "Clé Battle Music";
            case "pets" -> english ? "Pet Key" : "Clé Pet";
            default -> "";
        };
    }

    @Override
    public void method_25393() {
        // While the intro runs the whole tick stops here. No animation, sound, capture retry or
        // polling happens until it reaches 0.
        if (adventureIntroTicks > 0) {
            adventureIntroTicks--;
            return;
        }
        if (evolutionTicks > 0)
            evolutionTicks--;
        // Plays the opponent's cry once, 600 ms on the monotonic clock after arrival. A negative
        // wildArrivalAt means no arrival yet.
        if (pokeAdventure && wildArrivalAt >= 0L && !wildCryPlayed && VelneZaTime.monotonicMillis() - wildArrivalAt >= 600L) {
            wildCryPlayed = true;
            JsonObject pokemon = fieldVisuals[2].displayed;
            // Lower-cases the species and strips every character outside a-z, 0-9 and underscore
            // to build a valid resource path. For example "Mr. Mime" becomes "mrmime". The lookup
            // is checked first, so a species with no cry sound plays nothing.
            String species = string(pokemon, "species").toLowerCase(java.util.Locale.ROOT).replaceAll("[^a-z0-9_]", "");
            class_2960 id = class_2960.method_60655("cobblemon", "pokemon." + species + ".cry");
            if (class_7923.field_41172.method_10250(id))
                playBattleSound((class_3414) class_7923.field_41172.method_10223(id), 0.7F, 1.0F);
        }
        boolean xpMoving = false;
        for (Map.Entry<String, JsonObject> entry : adventureXp.entrySet()) {
            JsonObject xp = entry.getValue();
            float target = PokeAdventureBattlePresentation.xpRatio(
                    intValue(xp, "level", 1), intValue(xp, "xp", 0),
                    intValue(xp, "next_level_xp", 0));
            // Defaulting to the target makes a newly seen entry jump straight to its ratio instead
            // of filling from zero.
            float previous = adventureXpVisual.getOrDefault(entry.getKey(), target);
            float current = PokeAdventureBattlePresentation.approachXp(previous, target);
            adventureXpVisual.put(entry.getKey(), current);
            if (Math.abs(current - previous) > .0001F) xpMoving = true;
        }
        tickAdventureXpPage(xpMoving);
        // Resends the capture every 5 s while waiting with a ball chosen. This shares
        // lastRefreshAt with the state poll, so each one also delays the other.
        if (pokeAdventure && !ended && adventurePresentation.waitingCapture() && !sending
                && !captureRetryBall.isBlank() && System.currentTimeMillis() - lastRefreshAt > 5_000L) {
            lastRefreshAt = System.currentTimeMillis();
            sendAdventureCapture();
        }
        if (currentPresentationEvent == null) {
            startNextPresentationEvent();
        } else {
            // Capture events follow the timeline clock, not the tick count. presentationTicks
            // stays at 1 until the phase is DONE.
            if (captureEvent() != null && captureClock != null) {
                captureClock.tick(VelneZaTime.monotonicMillis());
                presentationTicks = captureClock.phase()
                        == PokeAdventureCaptureTimeline.Phase.DONE ? 0 : 1;
            } else if (presentationTicks > 0) {
                presentationTicks--;
            }
            // The next event starts only after both the tick count and the animations have
            // finished.
            if (presentationTicks <= 0 && presentationAnimationComplete()) {
                currentPresentationEvent = null;
                startNextPresentationEvent();
            }
        }
        tickCaptureSounds();
        if (playerHitTicks > 0)
            playerHitTicks--;
        if (opponentHitTicks > 0)
            opponentHitTicks--;
        if (playerSecondHitTicks > 0)
            playerSecondHitTicks--;
        if (opponentSecondHitTicks > 0)
            opponentSecondHitTicks--;
        for (int field = 0; field < fieldVisuals.length; field++) {
            tickFaintField(field);
        }
        for (int field = 0; field < fieldVisuals.length; field++) {
            tickSwitchField(field);
        }
        if (playerAttackTicks > 0)
            playerAttackTicks--;
        if (opponentAttackTicks > 0)
            opponentAttackTicks--;
        if (playerSecondAttackTicks > 0)
            playerSecondAttackTicks--;
        if (opponentSecondAttackTicks > 0)
            opponentSecondAttackTicks--;
        for (int slot = 0; slot < 4; slot++) {
            if (protectEffectTicks[slot] > 0)
                protectEffectTicks[slot]--;
            if (protectBreakTicks[slot] > 0)
                protectBreakTicks[slot]--;
            if (statEffectTicks[slot] > 0)
                statEffectTicks[slot]--;
        }
        String presentationType = string(currentPresentationEvent, "type");
        // HP bars only move when no event is playing or during damage, heal, health-set or faint
        // events. This keeps the bars from changing before the event that causes the change.
        boolean damageFrame = currentPresentationEvent == null
                || "DAMAGE".equals(presentationType)
                || "HEAL".equals(presentationType)
                || "HEALTH_SET".equals(presentationType)
                || "FAINT".equals(presentationType);
        if (damageFrame) {
            playerVisualHp = approachHp(playerVisualHp,
                    hpRatio(fieldVisuals[0].displayed));
            playerSecondVisualHp = approachHp(playerSecondVisualHp,
                    hpRatio(fieldVisuals[1].displayed));
            opponentVisualHp = approachHp(opponentVisualHp,
                    hpRatio(fieldVisuals[2].displayed));
            opponentSecondVisualHp = approachHp(opponentSecondVisualHp,
                    hpRatio(fieldVisuals[3].displayed));
        }
        if (spectator) {
            // The sending flag allows at most one spectator request in flight. Spectators return
            // before the authoritative poll below.
            if (ended || battleId.isBlank() || sending)
                return;
            long now = System.currentTimeMillis();
            if (now - lastSpectatorPollAt < 2_000L)
                return;
            lastSpectatorPollAt = now;
            sending = true;
            BattleSpectatorClient.get().state(spectatorId, spectatorToken, lastSequence).thenAccept(response -> {
                if (field_22787 == null)
                    return;
                field_22787.execute(() -> {
                    sending = false;
                    applyEnvelope(response);
                });
            }).exceptionally(error -> {
                // On failure sending is cleared, so polling resumes after the next 2 s gap.
                if (field_22787 != null)
                    field_22787.execute(() -> {
                        sending = false;
                        this.error = LanguageUtil.isEnglish()
                                ? "Spectator link lost."
                                : "Connexion spectateur perdue.";
                    });
                return null;
            });
            return;
        }
        // Polling stops while a terminal payload is deferred, so no new state arrives until it is
        // handled.
        if (ended || deferredTerminalPayload != null || battleId.isBlank() || sending)
            return;
        long now = System.currentTimeMillis();
        if (now - lastRefreshAt < 5_000L)
            return;
        lastRefreshAt = now;
        AuthoritativeBattleClient.get().state(battleId, revision, lastSequence).thenAccept(response -> {
            if (field_22787 != null)
                field_22787.execute(() -> applyEnvelope(response));
        }).exceptionally(this::applyAsyncError);
    }

    // Moves the displayed HP ratio towards the target by a capped step; negative values mean unknown.
    private static float approachHp(float current, float target) {
        if (target < 0F)
            return current;
        if (current < 0F)
            return target;
        float distance = target - current;
        // Each call moves at most 0.035 and snaps once within 0.008. Going from 0.8 to 0.2 gives
        // 0.765 next, and a full bar drains in about 29 calls.
        return Math.abs(distance) < .008F
                ? target
                : current + Math.copySign(Math.min(.035F, Math.abs(distance)), distance);
    }

}
