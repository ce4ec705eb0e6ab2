package net.velneza.arena.gui;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Deque;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import net.velneza.arena.AuthoritativeBattleClient;
import net.velneza.arena.BattleSpectatorClient;
import net.velneza.pokeadventure.PokeAdventureBattlePresentation;
import net.velneza.sound.BattleMusicManager;
import net.velneza.util.LanguageUtil;
import net.minecraft.class_310;
import net.minecraft.class_437;

/**
 * Client screen for the server-authoritative battle system.
 */
public final class AuthoritativeBattleScreen extends class_437 implements AuthoritativeBattleClient.EventSink, BattleSpectatorClient.Sink {
    private final class_437 returnScreen;
    private final boolean pokeAdventure;
    private final boolean spectator;
    private final String spectatorId;
    private final String spectatorToken;
    private boolean spectatorLeft;
    private JsonObject battle = new JsonObject();
    private JsonObject request;
    private String battleId = "";
    private String requestId = "";
    private long revision;
    private long requestRevision;
    private long lastSequence;
    private boolean sending;
    private boolean ended;
    private boolean awaitingConfirmation;
    private boolean closeAfterCompletion;
    private long completionRevision;
    private boolean confirmForfeit;
    private String result = "";
    private String error = "";
    private final JsonArray pendingChoices = new JsonArray();
    /**
     * Holds 1-based slot numbers into the request's side.pokemon array; the first entry is the
     * lead.
     */
    private final List<Integer> teamPreviewOrder = new ArrayList<>();

    private enum DsMenu { MAIN, MOVES, TEAM, BAG, TARGET }

    private DsMenu dsMenu = DsMenu.MAIN;
    private final Deque<JsonObject> presentationQueue = new ArrayDeque<>();
    private JsonObject currentPresentationEvent;
    private JsonObject deferredRequest;
    private String deferredRequestId = "";
    private long deferredRequestRevision;
    private JsonObject submittedRequestBackup;
    private String submittedRequestId = "";
    private long submittedRequestRevision;
    private long submittedLastSequence;
    private boolean wildEncounter;
    private final Map<String, Float> adventureXpVisual = new HashMap<>();
    private PokeAdventureBattlePresentation.Page adventurePage;
    private int adventureIntroTicks;
    private JsonObject adventureMove;
    private final List<JsonObject> adventureEvolutions = new ArrayList<>();
    private int evolutionTicks;

    private static String transformationLabel(String kind) {
        boolean en = LanguageUtil.isEnglish();
        return switch (kind) {
            case "MEGA" -> en ? "MEGA EVOLVE" : "MÉGA-ÉVOLUTION";
            case "TERA" -> en ? "TERASTALLIZE" : "TÉRACRISTALLISER";
            case "DYNAMAX" -> "DYNAMAX";
            case "ZMOVE" -> en ? "Z-MOVE" : "CAPACITÉ Z";
            default -> en ? "TRANSFORM" : "TRANSFORMATION";
        };
    }

    /**
     * A flag is added only when the active Pokémon reports the matching capability. Z-moves
     * require canZMove to be an array, and unknown kinds add nothing.
     */
    private static void addTransformation(JsonObject choice, JsonObject active, String kind) {
        switch (kind) {
            case "MEGA" -> {
                if (capability(active, "canMegaEvo")) choice.addProperty("mega", true);
            }
            case "TERA" -> {
                if (capability(active, "canTerastallize")) choice.addProperty("terastallize", true);
            }
            case "DYNAMAX" -> {
                if (capability(active, "canDynamax")) choice.addProperty("dynamax", true);
            }
            case "ZMOVE" -> {
                if (active.has("canZMove") && active.get("canZMove").isJsonArray()) choice.addProperty("zmove", true);
            }
            default -> {
            }
        }
    }

    /**
     * Team preview sends only the order, with null choices.
     */
    private void confirmTeamPreview() {
        JsonObject side = object(request, "side");
        JsonArray team = side != null && side.has("pokemon") ? side.getAsJsonArray("pokemon") : new JsonArray();
        if (!teamPreviewLeadAlive(teamPreviewOrder, team)) {
            error = LanguageUtil.isEnglish() ? "A fainted Pokémon cannot be the lead." : "Un Pokémon K.O. ne peut pas être placé en premier.";
            return;
        }
        JsonArray order = new JsonArray();
        for (Integer slot : teamPreviewOrder) order.add(slot);
        submit(null, order);
    }

    /**
     * The swap is tried on a copy and committed only if the lead stays alive. Indices outside the
     * order make Collections.swap throw.
     */
    private void tryTeamPreviewSwap(int first, int second) {
        List<Integer> proposed = new ArrayList<>(teamPreviewOrder);
        Collections.swap(proposed, first, second);
        JsonObject side = object(request, "side");
        JsonArray team = side != null && side.has("pokemon") ? side.getAsJsonArray("pokemon") : new JsonArray();
        if (!teamPreviewLeadAlive(proposed, team)) {
            error = LanguageUtil.isEnglish() ? "A fainted Pokémon cannot be the lead." : "Un Pokémon K.O. ne peut pas être placé en premier.";
            return;
        }
        teamPreviewOrder.clear();
        teamPreviewOrder.addAll(proposed);
        error = "";
    }

    /**
     * A null entry counts as fainted. The condition counts as fainted if it contains "fnt" or
     * starts with exactly zero HP: "0", "0/250" and "0/250 par" match, while "10/250" and "05/100"
     * do not.
     */
    static boolean teamPreviewFainted(JsonObject pokemon) {
        if (pokemon == null) return true;
        if (booleanValue(pokemon, "fainted") || booleanValue(pokemon, "lw_fainted")) return true;
        String condition = string(pokemon, "condition").toLowerCase(Locale.ROOT);
        return condition.contains("fnt") || condition.matches("^0(?:/\\d+)?(?:\\s.*)?$");
    }

    /**
     * The order holds 1-based team slots, so order [3, 1, 2] checks team index 2. An empty order,
     * a null team or an out-of-range slot means no valid lead.
     */
    static boolean teamPreviewLeadAlive(List<Integer> order, JsonArray team) {
        if (order == null || order.isEmpty() || team == null) return false;
        int source = order.getFirst() - 1;
        return source >= 0
                && source < team.size()
                && team.get(source).isJsonObject()
                && !teamPreviewFainted(team.get(source).getAsJsonObject());
    }

    private void submitChoices() {
        // A copy is sent so later edits to pendingChoices cannot change the submitted array.
        submit(pendingChoices.deepCopy(), null);
    }

    /**
     * Sends one decision for the current request. The request is backed up before it is cleared so
     * that applyAsyncError can restore it if the call fails. The lastSequence value at submit time
     * marks which response events count as new.
     */
    private void submit(JsonArray choices, JsonArray teamOrder) {
        RequestToken submitted = requestToken(requestId, requestRevision);
        submittedRequestBackup = request == null ? null : request.deepCopy();
        submittedRequestId = submitted.id();
        submittedRequestRevision = submitted.revision();
        submittedLastSequence = lastSequence;
        request = null;
        requestId = "";
        // A deferred request with the same id and an equal or older revision is the one being
        // answered now, so it is dropped. A deferred request with a newer revision is kept.
        if (deferredRequestId.equals(submittedRequestId) && deferredRequestRevision <= submittedRequestRevision) {
            deferredRequest = null;
            deferredRequestId = "";
            deferredRequestRevision = 0L;
        }
        sending = true;
        error = "";
        dsMenu = DsMenu.MAIN;
        AuthoritativeBattleClient.get().action(battleId, submitted.id(), submitted.revision(), choices, teamOrder).thenAccept(response -> {
            if (field_22787 != null) field_22787.execute(() -> {
                sending = false;
                queueSubmittedTurnEvents(response);
                applyEnvelope(response);
            });
        }).exceptionally(this::applyAsyncError);
    }

    private boolean isRetiredSubmittedRequest(String id, long revision) {
        return staleSubmittedRequest(id, revision, submittedRequestId, submittedRequestRevision);
    }

    record RequestToken(String id, long revision) {}

    /**
     * A null id becomes "" so later equals checks never see null.
     */
    static RequestToken requestToken(String id, long revision) {
        return new RequestToken(id == null ? "" : id, revision);
    }

    static boolean commandsLocked(boolean sending, boolean presentationBusy) {
        return sending || presentationBusy;
    }

    /**
     * A blank submitted id never marks anything stale. Otherwise the same id at an equal or lower
     * revision is stale: with submitted revision 7, incoming 7 is stale and incoming 8 is not.
     */
    static boolean staleSubmittedRequest(String incomingId, long incomingRevision,
                                         String submittedId, long submittedRevision) {
        return submittedId != null && !submittedId.isBlank()
                && submittedId.equals(incomingId)
                && incomingRevision <= submittedRevision;
    }

    private void clearSubmittedRequestGuard() {
        submittedRequestBackup = null;
        submittedRequestId = "";
        submittedRequestRevision = 0L;
        submittedLastSequence = 0L;
    }

    /**
     * The response may carry the battle under "battle" or be the battle object itself. Only events
     * past submittedLastSequence that are not already showing or queued are added. An event
     * without a sequence reads as 0 and is skipped whenever the sequence at submit is 0 or more.
     */
    private void queueSubmittedTurnEvents(JsonObject envelope) {
        JsonObject battle = object(envelope, "battle");
        if (battle == null) battle = envelope;
        JsonObject snapshot = object(battle, "snapshot");
        if (snapshot == null || !snapshot.has("events") || !snapshot.get("events").isJsonArray()) return;
        for (JsonElement element : snapshot.getAsJsonArray("events")) {
            if (!element.isJsonObject()) continue;
            JsonObject event = element.getAsJsonObject();
            long sequence = event.has("sequence") ? event.get("sequence").getAsLong() : 0L;
            if (!shouldRecoverSubmittedEvent(
                    sequence,
                    submittedLastSequence,
                    hasPresentationSequence(sequence))) continue;
            // Bounded queue: drop the oldest event when full.
            if (presentationQueue.size() >= 192) presentationQueue.removeFirst();
            presentationQueue.addLast(event.deepCopy());
            // lastSequence only moves forward, even if the snapshot lists events out of order.
            lastSequence = Math.max(lastSequence, sequence);
        }
    }

    private boolean hasPresentationSequence(long sequence) {
        if (sequence <= 0L) return false;
        if (currentPresentationEvent != null
                && currentPresentationEvent.has("sequence")
                && currentPresentationEvent.get("sequence").getAsLong() == sequence) return true;
        for (JsonObject event : presentationQueue) {
            if (event.has("sequence") && event.get("sequence").getAsLong() == sequence) return true;
        }
        return false;
    }

    static boolean shouldRecoverSubmittedEvent(long eventSequence, long sequenceAtSubmit,
                                               boolean alreadyQueued) {
        return eventSequence > sequenceAtSubmit && !alreadyQueued;
    }

    /**
     * The request is not cleared or backed up here. Only the sequence mark is set, so events in
     * the forfeit response are still recovered.
     */
    private void sendForfeit() {
        if (!canEscapeNow()) {
            error = LanguageUtil.isEnglish() ? "Wait for your turn to flee." : "Attendez votre tour pour fuir.";
            confirmForfeit = false;
            return;
        }
        sending = true;
        submittedLastSequence = lastSequence;
        AuthoritativeBattleClient.get().forfeit(battleId, requestId, requestRevision).thenAccept(response -> {
            if (field_22787 != null) field_22787.execute(() -> {
                sending = false;
                confirmForfeit = false;
                queueSubmittedTurnEvents(response);
                applyEnvelope(response);
            });
        }).exceptionally(this::applyAsyncError);
    }

    /**
     * Outside PokeAdventure wild encounters, escaping is always allowed. In a wild encounter it
     * needs an idle screen and a live request that is not a wait, a team preview or a forced
     * switch.
     */
    private boolean canEscapeNow() {
        return !pokeAdventure || !wildEncounter || !sending && !presentationBusy()
                && request != null && !requestId.isBlank()
                && !booleanValue(request, "wait")
                && !booleanValue(request, "teamPreview")
                && !isForceSwitchRequest(request);
    }

    private String escapeLabel(boolean en) {
        return pokeAdventure && wildEncounter ? (en ? "FLEE" : "FUIR") : (en ? "FORFEIT" : "ABANDONNER");
    }

    private boolean isDouble() {
        return "DOUBLE".equalsIgnoreCase(string(battle, "format"));
    }

    /**
     * Any true entry means a forced switch. Non-boolean entries make getAsBoolean throw.
     */
    private static boolean isForceSwitchRequest(JsonObject value) {
        if (value == null || !value.has("forceSwitch") || !value.get("forceSwitch").isJsonArray()) {
            return false;
        }
        for (JsonElement element : value.getAsJsonArray("forceSwitch")) {
            if (element.getAsBoolean()) return true;
        }
        return false;
    }

    /**
     * Returns a 1-based slot and falls back to 1 when there is no request or no active Pokémon.
     */
    private int firstActiveTeamIndex() {
        JsonObject side = request == null ? null : object(request, "side");
        if (side != null && side.has("pokemon")) {
            JsonArray team = side.getAsJsonArray("pokemon");
            for (int i = 0; i < team.size(); i++) {
                JsonObject pokemon = team.get(i).getAsJsonObject();
                if (pokemon.has("active") && pokemon.get("active").getAsBoolean()) return i + 1;
            }
        }
        return 1;
    }

    /**
     * The rectangle is half-open: the right and bottom edges are outside.
     */
    private static boolean inside(double mx, double my, int x, int y, int w, int h) {
        return mx >= x && mx < x + w && my >= y && my < y + h;
    }

    /**
     * The deepest cause's message is used as the error code, and a null message becomes
     * "battle_request_failed". Unknown codes are shown with underscores turned into spaces, so
     * "foo_bar" displays as "foo bar".
     */
    private String translatedError(Throwable throwable) {
        Throwable cause = throwable;
        while (cause.getCause() != null) cause = cause.getCause();
        String code = cause.getMessage() == null ? "battle_request_failed" : cause.getMessage();
        boolean en = LanguageUtil.isEnglish();
        return switch (code) {
            case "battle_showdown_disabled" -> en ? "Authoritative battles are not enabled." : "Les combats autoritatifs ne sont pas activés.";
            case "battle_sim_unavailable", "battle_sim_timeout" -> en ? "Battle simulator unavailable; no result awarded." : "Simulateur indisponible ; aucun résultat attribué.";
            case "battle_initial_snapshot_incomplete" -> en ? "The two active Pokémon could not be initialized." : "Les deux Pokémon actifs n’ont pas pu être initialisés.";
            case "battle_storage_unavailable" -> en ? "The battle database is temporarily unavailable." : "La base des combats est temporairement indisponible.";
            case "battle_idle_expired" -> en ? "Battle lost after five minutes without an action." : "Combat perdu après cinq minutes sans action.";
            case "battle_catalog_not_active", "sim_showdown_version_mismatch" -> en ? "The exact Cobblemon battle catalogue is not active." : "Le catalogue de combat Cobblemon exact n'est pas actif.";
            case "pokemon_form_unresolved" -> en ? "This Pokémon form could not be resolved exactly." : "Cette forme de Pokémon n’a pas pu être résolue exactement.";
            case "battle_pokemon_identity_incomplete" -> en ? "The Pokémon's form, ability or effective nature is incomplete." : "La forme, le talent ou la nature effective du Pokémon est incomplet.";
            case "battle_step_locked_or_completed" -> en ? "This battle step is locked or already completed." : "Cette étape de combat est verrouillée ou déjà terminée.";
            case "battle_attempt_completed" -> en ? "This arena attempt is already complete." : "Cette tentative d'arène est déjà terminée.";
            case "another_battle_active" -> en ? "Another authoritative battle is already active." : "Un autre combat autoritatif est déjà actif.";
            case "double_battle_requires_two_pokemon" -> en ? "A double battle requires two available Pokémon on each side." : "Un combat double exige deux Pokémon disponibles dans chaque équipe.";
            case "party_fainted" -> en ? "All your available Pokémon are unable to battle." : "Tous vos Pokémon disponibles sont K.O.";
            case "battle_action_illegal", "battle_choice_invalid" -> en ? "That action is no longer legal." : "Cette action n'est plus légale.";
            case "stale_battle_request", "battle_revision_conflict" -> en ? "The battle changed; synchronizing…" : "Le combat a évolué ; synchronisation…";
            case "battle_result_not_pending", "battle_result_not_completable" -> en ? "This result no longer requires confirmation." : "Ce résultat ne nécessite plus de confirmation.";
            case "battle_terminal_snapshot_missing" -> en ? "The sealed result is being recovered. Please try again." : "Le résultat scellé est en cours de récupération. Réessayez.";
            case "pokeadventure_reserve_full" -> en ? "Your Adventure PC reserve is full." : "Votre réserve PC PokéAdventure est pleine.";
            case "pokeball_unavailable" -> en ? "You do not own that Poké Ball." : "Vous ne possédez pas cette Poké Ball.";
            case "battle_session_required" -> en ? "Connection to VelneZa lost; try again in a moment." : "Connexion au serveur VelneZa perdue ; réessayez dans un instant.";
            default -> code.replace('_', ' ');
        };
    }

    private void closeToParent() {
        if (field_22787 != null) field_22787.method_1507(returnScreen);
    }

    private void continueAfterBattle() {
        if (spectator) {
            closeToParent();
            return;
        }
        if (pokeAdventure && "UNAVAILABLE".equals(result)) {
            closeToParent();
            return;
        }
        // PokeAdventure results step through pages. The screen never advances while a request is
        // in flight or an evolution is still animating.
        if (pokeAdventure && !awaitingConfirmation) {
            if (sending || evolutionTicks > 0) return;
            if (adventurePage != null) {
                if (!adventurePage.pokemonId().isBlank()) {
                    float target = PokeAdventureBattlePresentation.xpRatio(
                            adventurePage.level(),
                            adventurePage.xp(),
                            adventurePage.threshold());
                    float shown = adventureXpVisual.getOrDefault(
                            adventurePage.pokemonId(), target);
                    // First press snaps the XP bar to its target; the next one advances.
                    if (Math.abs(shown - target) > 0.01F) {
                        adventureXpVisual.put(adventurePage.pokemonId(), target);
                        return;
                    }
                }
                // The page is acknowledged before moving on. Progression is reloaded only once no
                // page, move prompt or evolution remains.
                acknowledgeAdventure(adventurePage.id());
                showNextAdventurePage();
                if (adventurePage != null
                        || adventureMove != null
                        || !adventureEvolutions.isEmpty()) return;
            }
            loadAdventureProgression();
            return;
        }
        if (awaitingConfirmation) {
            // The sending flag blocks a second completion request from repeated presses.
            if (sending) return;
            sending = true;
            closeAfterCompletion = true;
            error = "";
            // The stored completion revision is preferred and used when positive; otherwise the
            // live revision is sent.
            long expected = completionRevision > 0L ? completionRevision : revision;
            AuthoritativeBattleClient.get().complete(battleId, expected).thenAccept(response -> {
                if (field_22787 == null) return;
                field_22787.execute(() -> {
                    sending = false;
                    applyEnvelope(response);
                });
            }).exceptionally(this::applyAsyncError);
            return;
        }
        closeToParent();
    }

    /**
     * The root cause is used because async failures usually arrive wrapped. In a PokeAdventure
     * battle, a failure that lands after this screen stopped being current is ignored entirely.
     */
    private Void applyAsyncError(Throwable throwable) {
        Throwable root = throwable;
        while (root.getCause() != null) root = root.getCause();
        Throwable resolved = root;
        class_310 mc = class_310.method_1551();
        mc.execute(() -> {
            if (pokeAdventure && mc.field_1755 != this) return;
            sending = false;
            // On a stale or conflict error that carries fresh battle state, the submit guard is
            // cleared first. Otherwise the server's replacement request could be treated as the
            // retired one. The server state is then applied instead of the backup.
            if (resolved instanceof AuthoritativeBattleClient.BattleApiException api
                    && ("stale_battle_request".equals(api.code)
                    || "battle_revision_conflict".equals(api.code))
                    && api.response.has("battle")
                    && api.response.get("battle").isJsonObject()) {
                clearSubmittedRequestGuard();
                applyEnvelope(api.response);
                error = translatedError(resolved);
                return;
            }
            String translated = translatedError(throwable);
            // For any other failure, the request that was submitted is put back so the player can
            // choose again.
            if (submittedRequestBackup != null) {
                JsonObject restore = submittedRequestBackup;
                String restoreId = submittedRequestId;
                long restoreRevision = submittedRequestRevision;
                clearSubmittedRequestGuard();
                setRequest(restore, restoreId, restoreRevision);
            }
            error = translated;
        });
        return null;
    }

    /**
     * Spectators leave at once. Pending adventure pages and result confirmation block closing. An
     * ongoing battle asks for forfeit confirmation instead of closing.
     */
    @Override
    public void method_25419() {
        if (spectator) {
            closeToParent();
            return;
        }
        if (pokeAdventure && ended && (adventurePage != null
                || adventureMove != null
                || !adventureEvolutions.isEmpty())) return;
        if (awaitingConfirmation) return;
        if (ended) closeToParent();
        else confirmForfeit = true;
    }

    public boolean isPokeAdventureBattle() {
        return pokeAdventure && !spectator;
    }

    /**
     * The battle is marked suspended rather than terminal. The screen is closed only if it is
     * still the current one.
     */
    public void suspendAdventurePresentation() {
        if (!isPokeAdventureBattle()) return;
        AuthoritativeBattleClient.get().markSuspended(battleId);
        BattleMusicManager.releaseAuthoritativeBattle(battleId);
        if (field_22787 != null && field_22787.field_1755 == this) field_22787.method_1507(null);
    }

    /**
     * Unlike suspend, this marks the battle terminal.
     */
    public void abortAdventurePresentationForReset() {
        if (!isPokeAdventureBattle()) return;
        AuthoritativeBattleClient.get().markTerminal(battleId);
        BattleMusicManager.releaseAuthoritativeBattle(battleId);
        if (field_22787 != null && field_22787.field_1755 == this) field_22787.method_1507(null);
    }

    @Override
    public boolean method_25404(int key, int scan, int modifiers) {
        // During the intro every key is swallowed.
        if (adventureIntroTicks > 0) return true;
        // On result pages, Enter, keypad Enter, Space and E advance like a click.
        if (pokeAdventure && ended && adventurePage != null
                && (key == org.lwjgl.glfw.GLFW.GLFW_KEY_ENTER
                || key == org.lwjgl.glfw.GLFW.GLFW_KEY_KP_ENTER
                || key == org.lwjgl.glfw.GLFW.GLFW_KEY_SPACE
                || key == org.lwjgl.glfw.GLFW.GLFW_KEY_E)) {
            continueAfterBattle();
            return true;
        }
        return super.method_25404(key, scan, modifiers);
    }

    private void leaveSpectator() {
        // The spectatorLeft flag makes leaving happen once, however many close paths call it.
        if (!spectator || spectatorLeft) return;
        spectatorLeft = true;
        BattleSpectatorClient.get().leave(spectatorId, spectatorToken);
        BattleMusicManager.releaseAuthoritativeBattle(battleId);
    }

    /**
     * A "WIN" result names player_name as winner, and any other result names opponent_name. A
     * blank name falls back to a generic label.
     */
    private String spectatorResultLabel(boolean en) {
        String winner = "WIN".equalsIgnoreCase(result)
                ? string(battle, "player_name")
                : string(battle, "opponent_name");
        if (winner.isBlank()) return en ? "BATTLE ENDED" : "COMBAT TERMINÉ";
        return field_22793.method_27523(winner + (en ? " WINS!" : " GAGNE !"), 220);
    }

    /**
     * A missing key, a JSON null, a null object or a value that cannot be read as a string all
     * give "".
     */
    private static String stringStatic(JsonObject value, String key) {
        try { return value != null && value.has(key) && !value.get(key).isJsonNull() ? value.get(key).getAsString() : ""; }
        catch (Exception ignored) { return ""; }
    }
}
