package net.velneza.arena.gui;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.CompletableFuture;

import net.velneza.VelneZaMod;
import net.velneza.arena.ArenaManager;
import net.velneza.arena.ArenaQuestStep;
import net.velneza.arena.AuthoritativeBattleClient;
import net.velneza.arena.BattleSpectatorClient;
import net.velneza.client.phone.PhoneDataManager;
import net.velneza.client.phone.PhoneState;
import net.velneza.pokeadventure.PokeAdventureBattlePresentation;
import net.velneza.pokeadventure.PokeAdventureSafariScreen;
import net.velneza.sound.BattleMusicManager;
import net.velneza.sound.ModSounds;
import net.velneza.util.LanguageUtil;
import net.minecraft.class_310;
import net.minecraft.class_3417;
import net.minecraft.class_437;

/**
 * Battle and spectator callbacks can arrive off the client thread. Each handler re-posts its work
 * through execute so all state here is touched on one thread.
 */
public final class AuthoritativeBattleScreen extends class_437
        implements AuthoritativeBattleClient.EventSink, BattleSpectatorClient.Sink {
    private final class_437 returnScreen;
    private final ArenaQuestStep arenaStep;
    private String opponentName;
    private final boolean pokeAdventure;
    private final boolean spectator;
    private final String spectatorId;
    private JsonObject battle = new JsonObject();
    private JsonObject request;
    private JsonObject publicState;
    private String battleId = "";
    private String requestId = "";
    private long revision;
    private long requestRevision;
    private boolean sending;
    private boolean ended;
    private boolean awaitingConfirmation;
    private boolean closeAfterCompletion;
    private long completionRevision;
    private boolean victorySoundPlayed;
    private String result = "";
    private String error = "";
    private JsonObject deferredRequest;
    private String deferredRequestId = "";
    private long deferredRequestRevision;
    private JsonObject deferredTerminalPayload;
    private JsonObject deferredResultReadyPayload;
    private CompletableFuture<JsonObject> adventureProgressionPrefetch;
    private final PokeAdventureBattlePresentation adventurePresentation = new PokeAdventureBattlePresentation();
    private String captureRetryBall = "";
    private final Map<String, JsonObject> adventureXp = new HashMap<>();
    private final Map<String, Float> adventureXpVisual = new HashMap<>();
    private final Deque<PokeAdventureBattlePresentation.Page> adventurePages = new ArrayDeque<>();
    private PokeAdventureBattlePresentation.Page adventurePage;
    private int adventureXpSoundTicks;
    private int adventurePageHoldTicks;
    private JsonObject adventureMove;
    private final List<JsonObject> adventureEvolutions = new ArrayList<>();
    private int adventureEvolutionIndex;
    private int adventureForgetSlot = -1;
    private int evolutionTicks;

    private static final class DsFieldVisual {
        FieldLifecycle lifecycle = FieldLifecycle.EMPTY;
        JsonObject displayed;
        JsonObject incoming;
        boolean hasOutgoing;

        void restore(JsonObject pokemon) {
            displayed = pokemon == null ? null : pokemon.deepCopy();
            incoming = null;
            hasOutgoing = false;
            // Restoring drops any in-flight switch. A fainted Pokémon comes back hidden rather
            // than visible, and no Pokémon gives EMPTY.
            lifecycle = displayed == null ? FieldLifecycle.EMPTY
                    : booleanValue(displayed, "fainted") ? FieldLifecycle.FAINTED_HIDDEN : FieldLifecycle.VISIBLE;
        }
    }

    /**
     * One visual per field slot, four in total.
     */
    private final DsFieldVisual[] fieldVisuals = {new DsFieldVisual(), new DsFieldVisual(), new DsFieldVisual(),
            new DsFieldVisual()};

    private String displayPokemonReference(String raw) {
        if (raw == null || raw.isBlank()) {
            return "Pokémon";
        }
        String candidate = raw.trim();
        // The side is decided from the raw prefix before it is stripped. Anything not starting
        // with p2 falls back to the player's side. For example, "p2a: Pikachu, L50" becomes
        // "Pikachu" on the opponent's side.
        boolean opponent = candidate.toLowerCase(Locale.ROOT).startsWith("p2");
        boolean player = candidate.toLowerCase(Locale.ROOT).startsWith("p1");
        int colon = candidate.indexOf(':');
        if (colon >= 0) {
            candidate = candidate.substring(colon + 1).trim();
        }
        int comma = candidate.indexOf(',');
        if (comma >= 0) {
            candidate = candidate.substring(0, comma).trim();
        }
        JsonObject matched = findPublicPokemon(candidate);
        if (matched != null) {
            candidate = publicPokemonName(matched);
        } else if (candidate.matches("(?i)p[12][a-f]?") || candidate.isBlank()
                || candidate.matches("(?i)[0-9a-f]{8}-[0-9a-f-]{27,36}")) {
            // A bare side/slot id or an unknown uuid: fall back to the side's active Pokémon
            JsonObject side = object(publicState, opponent ? "p2" : "p1");
            JsonObject active = activePublicPokemon(side);
            if (active != null) {
                candidate = publicPokemonName(active);
            } else {
                candidate = opponent ? opponentName
                        : LanguageUtil.isEnglish() ? "Your Pokémon" : "Votre Pokémon";
            }
        } else if (player || opponent) {
            candidate = battleSpeciesName(candidate);
        }
        return candidate;
    }

    private String eventPokemonDisplayName(JsonObject event, String fallbackReference) {
        String supplied = string(event, "pokemon_display_name");
        if (supplied.isBlank()) {
            supplied = string(event, "pokemon_name");
        }
        // A supplied name wins only when flagged as a nickname. Otherwise species, then base
        // species, then the reference are used.
        if (booleanValue(event, "pokemon_is_nickname") && !supplied.isBlank()) {
            return supplied;
        }
        String species = string(event, "pokemon_species");
        if (species.isBlank()) {
            species = string(event, "pokemon_base_species");
        }
        if (!species.isBlank()) {
            return battleSpeciesName(species);
        }
        return displayPokemonReference(fallbackReference);
    }

    private JsonObject findPublicPokemon(String reference) {
        if (reference == null || reference.isBlank() || publicState == null) {
            return null;
        }
        String wanted = reference.trim();
        for (String sideId : List.of("p1", "p2")) {
            JsonObject side = object(publicState, sideId);
            if (side == null || !side.has("pokemon") || !side.get("pokemon").isJsonArray()) {
                continue;
            }
            for (JsonElement element : side.getAsJsonArray("pokemon")) {
                if (!element.isJsonObject()) {
                    continue;
                }
                JsonObject pokemon = element.getAsJsonObject();
                // Matching ignores case and checks uuid, name and species, p1 before p2. A species
                // present on both sides resolves to the player's Pokémon.
                if (wanted.equalsIgnoreCase(string(pokemon, "uuid"))
                        || wanted.equalsIgnoreCase(string(pokemon, "name"))
                        || wanted.equalsIgnoreCase(string(pokemon, "species"))) {
                    return pokemon;
                }
            }
        }
        return null;
    }

    @Override
    public void onBattleEvent(String event, JsonObject payload) {
        class_310.method_1551().execute(() -> {
            // Once battleId is known, payloads tagged with a different battle are dropped.
            // Untagged payloads still pass.
            if (!battleId.isBlank() && payload.has("battle_id")
                    && !battleId.equals(payload.get("battle_id").getAsString())) {
                return;
            }
            ingestAdventureCaptures(payload);
            switch (event) {
                case "BATTLE_STARTED", "BATTLE_SNAPSHOT" -> applyEnvelope(payload);
                case "BATTLE_REQUEST" -> {
                    if (payload.has("revision")) {
                        // Revisions only move forward. An older message arriving late cannot roll
                        // the counter back.
                        revision = Math.max(revision, payload.get("revision").getAsLong());
                    }
                    JsonObject req = object(payload, "request");
                    if (req != null) {
                        // A request without its own request_revision is stamped with the current
                        // battle revision.
                        acceptOrDeferRequest(req, string(payload, "request_id"),
                                payload.has("request_revision") ? payload.get("request_revision").getAsLong() : revision,
                                false);
                    }
                }
                case "BATTLE_EVENT_BATCH" -> {
                    if (payload.has("revision")) {
                        revision = Math.max(revision, payload.get("revision").getAsLong());
                    }
                    int queued = payload.has("events") ? appendEvents(payload.getAsJsonArray("events")) : 0;
                    // Hold the current request back until the newly queued events have been shown
                    if (queued > 0 && request != null) {
                        // The copy keeps its id and revision, while the live request and id are
                        // cleared. A request that arrives with nothing queued stays live.
                        deferredRequest = request.deepCopy();
                        deferredRequestId = requestId;
                        deferredRequestRevision = requestRevision;
                        request = null;
                        requestId = "";
                    }
                }
                case "BATTLE_RECONNECTING" -> error = LanguageUtil.isEnglish()
                        ? "Reconnecting to battle…" : "Reconnexion au combat…";
                case "BATTLE_RESULT_READY" -> resultReady(payload);
                case "BATTLE_ENDED" -> complete(payload);
                case "BATTLE_UNAVAILABLE" -> {
                    if (pokeAdventure) {
                        adventurePresentation.rejectCapture();
                        captureRetryBall = "";
                    }
                    AuthoritativeBattleClient.get().markTerminal(battleId);
                    sending = false;
                    ended = true;
                    result = "UNAVAILABLE";
                    BattleMusicManager.releaseAuthoritativeBattle(battleId);
                    // A missing code is reported as battle_sim_unavailable. §8 is a Minecraft
                    // formatting code placed before the code text.
                    String code = payload == null || !payload.has("code")
                            ? "battle_sim_unavailable"
                            : payload.get("code").getAsString();
                    error = (LanguageUtil.isEnglish()
                            ? "Battle simulator unavailable — no result awarded."
                            : "Simulateur indisponible — aucun résultat attribué.")
                            + " §8(" + code + ")";
                    VelneZaMod.LOGGER.error(
                            "[AuthoritativeBattle] Battle {} became unavailable: {}", battleId, code);
                }
                default -> {
                }
            }
        });
    }

    @Override
    public void onSpectatorUpdate(String event, JsonObject payload) {
        class_310.method_1551().execute(() -> {
            // Updates for another spectator id, or arriving when this screen isn't spectating, are
            // ignored.
            if (!spectator || !spectatorId.equals(string(payload, "spectator_id"))) {
                return;
            }
            if (payload.has("battle") && payload.get("battle").isJsonObject()) {
                applyEnvelope(payload);
            }
            if ("BATTLE_SPECTATOR_ENDED".equals(event)) {
                ended = true;
                // A result already set is kept when the spectator feed ends.
                if (result.isBlank()) {
                    result = "ENDED";
                }
            }
        });
    }

    private void resultReady(JsonObject payload) {
        // This reads as awaitingConfirmation || (ended && result set). A second result-ready, or
        // one arriving after a real ending, is ignored.
        if (awaitingConfirmation || ended && !result.isBlank()) {
            return;
        }
        request = null;
        requestId = "";
        deferredRequest = null;
        deferredRequestId = "";
        // completion_revision takes priority over revision, and the stored value only grows.
        if (payload != null && payload.has("completion_revision")) {
            completionRevision = Math.max(completionRevision, payload.get("completion_revision").getAsLong());
        } else if (payload != null && payload.has("revision")) {
            completionRevision = Math.max(completionRevision, payload.get("revision").getAsLong());
        }
        // While the presentation is still playing, the payload is parked (an empty object stands
        // in for null) rather than shown.
        if (presentationBusy()) {
            deferredResultReadyPayload = payload == null ? new JsonObject() : payload.deepCopy();
            return;
        }
        resultReadyNow(payload);
    }

    private void resultReadyNow(JsonObject payload) {
        if (awaitingConfirmation) {
            return;
        }
        ended = true;
        awaitingConfirmation = true;
        sending = false;
        request = null;
        clearSubmittedRequestGuard();
        // A missing or blank result is treated as WIN.
        result = payload == null ? "WIN" : string(payload, "result");
        if (result.isBlank()) {
            result = "WIN";
        }
        error = "";
        boolean isWin = "WIN".equalsIgnoreCase(result) || "CAPTURE".equalsIgnoreCase(result);
        // The victory sound plays at most once per battle, whether here or at completion.
        if (field_22787 != null && field_22787.field_1724 != null && isWin && !victorySoundPlayed) {
            victorySoundPlayed = true;
            playBattleSound(class_3417.field_15195, 0.33f, 1.0f);
        }
    }

    private void complete(JsonObject payload) {
        // A pending status or awaiting_confirmation turns an end event into a result-ready step
        // that still needs confirming.
        if (payload != null && ("RESULT_PENDING".equalsIgnoreCase(string(payload, "status"))
                || payload.has("awaiting_confirmation") && payload.get("awaiting_confirmation").getAsBoolean())) {
            resultReady(payload);
            return;
        }
        AuthoritativeBattleClient.get().markTerminal(battleId);
        // Duplicate terminal events are dropped. The battle is already marked terminal above, but
        // once it has fully ended (ended without a pending confirmation), or a terminal payload is
        // already waiting, nothing is reapplied.
        if (ended && !awaitingConfirmation || deferredTerminalPayload != null) {
            return;
        }
        request = null;
        requestId = "";
        deferredRequest = null;
        deferredRequestId = "";
        if (presentationBusy()) {
            deferredTerminalPayload = payload == null ? new JsonObject() : payload.deepCopy();
            return;
        }
        completeNow(payload);
    }

    private void completeNow(JsonObject payload) {
        if (ended && !awaitingConfirmation) {
            return;
        }
        // This is captured before awaitingConfirmation is cleared. The close-after-completion
        // check at the end depends on whether this completion confirmed an earlier pending result.
        boolean confirmedPendingResult = awaitingConfirmation;
        ended = true;
        awaitingConfirmation = false;
        sending = false;
        request = null;
        clearSubmittedRequestGuard();
        BattleMusicManager.releaseAuthoritativeBattle(battleId);
        result = string(payload, "result");
        JsonObject rewards = object(payload, "rewards");
        if (result.isBlank() && rewards != null) {
            result = string(rewards, "result");
        }
        // CAPTURE counts as a success alongside WIN, for the arena, the safari and the phone
        // stats.
        boolean successful = "WIN".equalsIgnoreCase(result) || "CAPTURE".equalsIgnoreCase(result);
        if (arenaStep != null) {
            ArenaManager.onAuthoritativeBattleEnded(arenaStep, result, rewards);
        }
        if (returnScreen instanceof PokeAdventureSafariScreen safari) {
            safari.onAuthoritativeBattleFinished(successful,
                    rewards != null && rewards.has("blackout") && rewards.get("blackout").getAsBoolean(), battleId);
            safari.applySettledTravel(object(rewards, "travel_session"));
        }
        // Progression is prefetched only when there was no blackout.
        if (pokeAdventure && rewards != null && !booleanValue(rewards, "blackout")) {
            adventureProgressionPrefetch = AuthoritativeBattleClient.get().adventureProgression(battleId);
        }
        if (pokeAdventure && rewards != null) {
            pokeAdventureRewardSummary(rewards);
        }
        // Adventure captures get no victory or defeat sound here.
        if (field_22787 != null && field_22787.field_1724 != null
                && (!pokeAdventure || !"CAPTURE".equals(result))) {
            if (successful) {
                if (!victorySoundPlayed) {
                    victorySoundPlayed = true;
                    playBattleSound(class_3417.field_15195, 0.4f, 1.0f);
                }
            } else {
                playBattleSound(class_3417.field_14904, 0.8f, 1.0f);
            }
            if (successful && "SAFARI_TRAINER".equalsIgnoreCase(string(battle, "origin")) && rewards != null) {
                showNpcTrainerVictoryRewards(rewards);
            }
        }
        if ("SAFARI_TRAINER".equalsIgnoreCase(string(battle, "origin"))) {
            PhoneState phoneState = PhoneDataManager.getState();
            if (phoneState != null) {
                if (successful) {
                    phoneState.winsTotal++;
                    // The server's win_streak is used when present; otherwise the local streak
                    // goes up by one. Any non-success resets it to 0.
                    phoneState.skillStreak = intValue(rewards, "win_streak", phoneState.skillStreak + 1);
                } else {
                    phoneState.skillStreak = 0;
                }
            }
            // The sync runs even when no phone state was loaded.
            PhoneDataManager.forceSync(true);
        }
        // A blackout on the safari return path closes straight away while this screen is current,
        // skipping the close-after-completion check below.
        if (pokeAdventure && rewards != null && booleanValue(rewards, "blackout")
                && returnScreen instanceof PokeAdventureSafariScreen && field_22787 != null
                && field_22787.field_1755 == this) {
            acknowledgeAdventure("complete");
            closeToParent();
            return;
        }
        if (confirmedPendingResult && closeAfterCompletion) {
            closeToParent();
        }
    }

    private void pokeAdventureRewardSummary(JsonObject rewards) {
        adventurePages.clear();
        JsonArray gains = rewards.has("pokemon_xp")
                ? rewards.getAsJsonArray("pokemon_xp") : new JsonArray();
        for (PokeAdventureBattlePresentation.Page page : adventurePresentation.rewardPages(
                gains, LanguageUtil.isEnglish(), this::adventurePokemonName)) {
            // Pages already seen still update the stored XP but are not queued again, so reopening
            // does not replay them.
            if (adventurePresentation.seen(page.id())) {
                applyAdventureXp(page);
                continue;
            }
            adventurePages.addLast(page);
        }
        showNextAdventurePage();
    }

    private String adventurePokemonName(JsonObject value) {
        String display = string(value, "display_name");
        String species = string(value, "species");
        // The display name is used only when it differs from the species, raw or localized. It is
        // also dropped if is_nickname is present and false; a missing flag counts as a nickname.
        if (display.isBlank() || display.equalsIgnoreCase(species) || display.equalsIgnoreCase(battleSpeciesName(species))) {
            return battleSpeciesName(species);
        }
        if (value.has("is_nickname") && !booleanValue(value, "is_nickname")) {
            return battleSpeciesName(species);
        }
        return display;
    }

    private void applyAdventureXp(PokeAdventureBattlePresentation.Page page) {
        // Pages without a Pokémon id carry no XP to store.
        if (page.pokemonId().isBlank()) {
            return;
        }
        JsonObject previous = adventureXp.get(page.pokemonId());
        // A level change restarts the visual bar at 0, so it fills from empty at the new level.
        // The first page for a Pokémon has no previous entry and keeps whatever visual value
        // exists.
        if (previous != null && intValue(previous, "level", 1) != page.level()) {
            adventureXpVisual.put(page.pokemonId(), 0.0f);
        }
        JsonObject xp = new JsonObject();
        xp.addProperty("level", page.level());
        xp.addProperty("xp", page.xp());
        xp.addProperty("next_level_xp", page.threshold());
        adventureXp.put(page.pokemonId(), xp);
    }

    private void showNextAdventurePage() {
        adventurePage = adventurePages.pollFirst();
        // The hold is reset even when the queue is empty, so the next page starts fresh.
        adventurePageHoldTicks = 14;
        adventureXpSoundTicks = 0;
        if (adventurePage == null) {
            return;
        }
        applyAdventureXp(adventurePage);
        if (adventurePage.kind() == PokeAdventureBattlePresentation.Kind.LEVEL) {
            playBattleSound(ModSounds.LVLUP_SOUND, 0.7f, 1.0f);
        }
    }

    private void tickAdventureXpPage(boolean xpMoving) {
        if (!pokeAdventure || adventurePage == null) {
            adventureXpSoundTicks = 0;
            return;
        }
        if (!adventurePage.animatesXp()) {
            return;
        }
        if (xpMoving) {
            // While the bar moves, the tick sound repeats every 3 ticks and the hold is reset to
            // 14. The page can't advance until the bar has stopped for the full hold.
            if (--adventureXpSoundTicks <= 0) {
                adventureXpSoundTicks = 3;
                playBattleSound(class_3417.field_14699, 0.22f, 1.9f);
            }
            adventurePageHoldTicks = 14;
            return;
        }
        adventureXpSoundTicks = 0;
        // Because of short-circuiting, the hold countdown only runs while nothing is sending,
        // evolving or awaiting confirmation. Each of those pauses the page instead of letting it
        // expire. At 20 client ticks per second, 14 ticks is about 0.7 s of stillness before
        // moving on.
        if (sending || evolutionTicks > 0 || awaitingConfirmation || --adventurePageHoldTicks > 0) {
            return;
        }
        continueAfterBattle();
    }

    private String adventureDialogue() {
        boolean en = LanguageUtil.isEnglish();
        // Priority is current page, then move prompt, then evolution prompt.
        if (adventurePage != null) {
            return adventurePage.text();
        }
        if (adventureMove != null) {
            String name = adventurePokemonName(adventureMove);
            String prompt = PokeAdventureBattlePresentation.wantsToLearnText(name,
                    battleMoveName(string(adventureMove, "move_id")), en);
            JsonArray known = adventureMove.has("moves") && adventureMove.get("moves").isJsonArray()
                ? adventureMove.getAsJsonArray("moves") : new JsonArray();
            // With four moves already known, one must be forgotten, and the prompt says so.
            if (known.size() >= 4) {
                prompt += " " + PokeAdventureBattlePresentation.knowsFourMovesText(name, en);
            }
            return prompt;
        }
        if (!adventureEvolutions.isEmpty()) {
            return PokeAdventureBattlePresentation.evolutionPromptText(
                    adventurePokemonName(adventureEvolutions.get(adventureEvolutionIndex)), en);
        }
        return "";
    }

    private void loadAdventureProgression() {
        // sending guards against a second concurrent load.
        if (sending) {
            return;
        }
        sending = true;
        error = "";
        // A prefetch is reused unless it already failed; one still running is waited on. It is
        // cleared so it is used once.
        CompletableFuture<JsonObject> loading = adventureProgressionPrefetch != null
                && !adventureProgressionPrefetch.isCompletedExceptionally()
                ? adventureProgressionPrefetch
                : AuthoritativeBattleClient.get().adventureProgression(battleId);
        adventureProgressionPrefetch = null;
        loading.thenAccept(response -> {
            if (field_22787 == null) return;
            field_22787.execute(() -> {
                // Results arriving after this screen has been replaced are discarded.
                if (field_22787.field_1755 != this) return;
                sending = false;
                adventureMove = null;
                adventureForgetSlot = -1;
                adventureEvolutions.clear();
                adventureEvolutionIndex = 0;
                if (response.has("team")) {
                    for (JsonElement entry : response.getAsJsonArray("team")) {
                        JsonObject pokemon = entry.getAsJsonObject();
                        String uuid = string(pokemon, "id");
                        for (DsFieldVisual visual : fieldVisuals) {
                            // The response's id is matched against the displayed uuid. For
                            // example, 30 current of 60 max gives hp_ratio 0.5, and the max(1)
                            // keeps a zero max from dividing by zero.
                            if (visual.displayed != null && uuid.equals(string(visual.displayed, "uuid"))) {
                                visual.displayed.addProperty("hp", intValue(pokemon, "current_hp",
                                        intValue(visual.displayed, "hp", 0)));
                                visual.displayed.addProperty("max_hp", intValue(pokemon, "max_hp",
                                        intValue(visual.displayed, "max_hp", 1)));
                                visual.displayed.addProperty("hp_ratio", (float) intValue(visual.displayed, "hp", 0)
                                        / Math.max(1, intValue(visual.displayed, "max_hp", 1)));
                            }
                        }
                    }
                }
                for (JsonElement element : response.getAsJsonArray("learned")) {
                    JsonObject learned = element.getAsJsonObject();
                    // Move pages use "move:" plus the request id, the same key used for pending
                    // requests below, so a learned move and its request share seen-state.
                    String id = "move:" + string(learned, "request_id");
                    if (!adventurePresentation.seen(id)) {
                        adventurePages.addLast(new PokeAdventureBattlePresentation.Page(id,
                                PokeAdventureBattlePresentation.learnedText(adventurePokemonName(learned),
                                        battleMoveName(string(learned, "move_id")), LanguageUtil.isEnglish()),
                                "", 0, 0, 0));
                    }
                }
                for (JsonElement element : response.getAsJsonArray("requests")) {
                    JsonObject move = element.getAsJsonObject();
                    if (!adventurePresentation.seen("move:" + string(move, "request_id"))) {
                        // Only the first unseen move request is offered at a time.
                        adventureMove = move;
                        break;
                    }
                }
                // Evolutions are only gathered when no move choice is pending, and only natural
                // ones not yet seen.
                if (adventureMove == null) {
                    // Only chain evolutions of the same Pokémon as the first pending one
                    for (JsonElement element : response.getAsJsonArray("evolutions")) {
                        JsonObject evolution = element.getAsJsonObject();
                        String uuid = string(evolution, "pokemon_id");
                        if (booleanValue(evolution, "natural")
                                && !adventurePresentation.seen("evolution:" + uuid)
                                && (adventureEvolutions.isEmpty()
                                || uuid.equals(string(adventureEvolutions.getFirst(), "pokemon_id")))) {
                            adventureEvolutions.add(evolution);
                        }
                    }
                }
                showNextAdventurePage();
                // With no page, move or evolution left, the presentation finishes.
                if (adventurePage == null && adventureMove == null && adventureEvolutions.isEmpty()) {
                    finishAdventurePresentation();
                }
            });
        }).exceptionally(this::applyAsyncError);
    }

}
