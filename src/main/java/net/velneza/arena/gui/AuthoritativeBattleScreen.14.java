package net.velneza.arena.gui;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.CompletableFuture;
import net.velneza.arena.AuthoritativeBattleClient;
import net.velneza.arena.BattleSpectatorClient;
import net.velneza.config.VelneZaConfig;
import net.velneza.pokeadventure.PokeAdventureBattlePresentation;
import net.velneza.sound.BattleMusicManager;
import net.minecraft.class_437;

public final class AuthoritativeBattleScreen extends class_437 implements AuthoritativeBattleClient.EventSink, BattleSpectatorClient.Sink {
    private enum DsMenu { MAIN, MOVES, TEAM, BAG, TARGET }

    private final boolean pokeAdventure;
    private JsonObject battle = new JsonObject();
    private JsonObject request;
    private String battleId = "";
    private String requestId = "";
    private long requestRevision;
    private boolean sending;
    private boolean ended;
    private boolean confirmForfeit;
    private String result = "";
    private String error = "";
    private int panel = 0;
    private int activeChoiceIndex;
    private final JsonArray pendingChoices = new JsonArray();
    private JsonObject pendingTargetChoice;
    private List<Integer> pendingTargets = List.of();
    private String selectedTransformation = "";
    private final List<Integer> teamPreviewOrder = new ArrayList<>();
    private int teamPreviewSwap = -1;
    private DsMenu dsMenu = DsMenu.MAIN;
    private final PokeAdventureBattlePresentation adventurePresentation = new PokeAdventureBattlePresentation();
    private String captureRetryBall = "";
    private String captureRetryRequest = "";
    private long captureRetryRevision;
    private boolean audioPanelOpen;

    @Override
    public boolean method_25401(double mouseX, double mouseY, double horizontalAmount, double verticalAmount) {
        if (audioPanelOpen) {
            double rx = (mouseX - field_22789 / 2.0) / dsScale();
            double ry = (mouseY - field_22790 / 2.0) / dsScale();
            int slider = inside(rx, ry, -144, 132, 108, 22) ? 1
                    : inside(rx, ry, -144, 155, 108, 22) ? 2 : 0;
            if (slider != 0 && verticalAmount != 0.0) {
                VelneZaConfig config = VelneZaConfig.get();
                // Each notch changes the volume by 5, clamped to 0..100; for example 98 goes to
                // 100. The new value is applied to the mixer before it is saved.
                int delta = verticalAmount > 0.0 ? 5 : -5;
                if (slider == 1) config.battleMusicVolume = Math.max(0, Math.min(100, config.battleMusicVolume + delta));
                else config.battleSoundEffectsVolume = Math.max(0, Math.min(100, config.battleSoundEffectsVolume + delta));
                BattleMusicManager.applyUserMixer();
                saveAudioConfig();
                return true;
            }
        }
        return super.method_25401(mouseX, mouseY, horizontalAmount, verticalAmount);
    }

    private boolean mouseClickedWideLegacy(double mouseX, double mouseY, int button) {
        // A click that is not button 0, or any click while a request is in flight, goes to the
        // default handler, so a second action cannot be sent.
        if (button != 0 || sending) {
            return super.method_25402(mouseX, mouseY, button);
        }
        int margin = Math.max(10, field_22789 / 32);
        int bottomH = Math.max(144, field_22790 / 3);
        int y = field_22790 - bottomH;
        // Once the battle has ended, only the continue button responds. Every other click is
        // consumed.
        if (ended) {
            if (inside(mouseX, mouseY, field_22789 / 2 - 70, y + 54, 140, 28)) continueAfterBattle();
            return true;
        }
        if (confirmForfeit) {
            if (inside(mouseX, mouseY, field_22789 / 2 - 130, y + 50, 120, 28)) confirmForfeit = false;
            else if (inside(mouseX, mouseY, field_22789 / 2 + 10, y + 50, 120, 28)) sendForfeit();
            return true;
        }
        if (request == null) return true;
        if (request.has("teamPreview") && request.get("teamPreview").getAsBoolean()) {
            int w = Math.max(82, (field_22789 - margin * 2 - 38) / 3);
            for (int position = 0; position < teamPreviewOrder.size(); position++) {
                int bx = margin + 10 + (position % 3) * (w + 5);
                int by = y + 24 + (position / 3) * 25;
                if (!inside(mouseX, mouseY, bx, by, w, 21)) continue;
                // The first click marks a slot and the second swaps it with the marked one. The
                // mark is cleared after each attempt.
                if (teamPreviewSwap < 0) teamPreviewSwap = position;
                else {
                    tryTeamPreviewSwap(teamPreviewSwap, position);
                    teamPreviewSwap = -1;
                }
                return true;
            }
            if (inside(mouseX, mouseY, field_22789 / 2 - 90, y + 78, 180, 28)) confirmTeamPreview();
            return true;
        }
        if (pendingTargetChoice != null) {
            clickTarget(mouseX, mouseY, margin, y);
            return true;
        }
        // Four tabs are shown with the bag and three without. The rightmost tab opens the forfeit
        // prompt. Example: width 640 gives margin 20 and tabW 186.
        int tabW = Math.max(70, (field_22789 - margin * 2 - 40) / (pokeAdventure ? 4 : 3));
        if (inside(mouseX, mouseY, margin + 12, y + 8, tabW, 22)) panel = 0;
        else if (inside(mouseX, mouseY, margin + 18 + tabW, y + 8, tabW, 22)) panel = 1;
        else if (pokeAdventure && inside(mouseX, mouseY, margin + 24 + tabW * 2, y + 8, tabW, 22)) panel = 2;
        else if (inside(mouseX, mouseY, field_22789 - margin - tabW - 12, y + 8, tabW, 22)) confirmForfeit = true;
        else if (panel == 0) clickMove(mouseX, mouseY, margin, y + 38);
        else if (panel == 1) clickTeam(mouseX, mouseY, margin, y + 38);
        else clickBag(mouseX, mouseY, margin, y + 38);
        return true;
    }

    private void clickDsMove(double rx, double ry) {
        JsonObject active = activeRequest();
        if (inside(rx, ry, -116, 160, 74, 29)) {
            dsMenu = DsMenu.MAIN;
            return;
        }
        if (active != null && active.has("moves")) {
            List<String> transformations = availableTransformations(active);
            if (!transformations.isEmpty() && inside(rx, ry, 42, 160, 74, 29)) {
                // This cycles through none, each transformation in turn, then back to none. With
                // [MEGA, DYNAMAX] the order is "" to MEGA to DYNAMAX to "".
                int current = transformations.indexOf(selectedTransformation);
                selectedTransformation = current < 0 ? transformations.getFirst() : current + 1 < transformations.size() ? transformations.get(current + 1) : "";
                return;
            }
            JsonArray moves = active.getAsJsonArray("moves");
            for (int index = 0; index < Math.min(4, moves.size()); index++) {
                int x1 = index % 2 == 0 ? -110 : 10;
                int y1 = index / 2 == 0 ? 22 : 92;
                if (!inside(rx, ry, x1, y1, 100, 60)) continue;
                JsonObject move = moves.get(index).getAsJsonObject();
                // A move that is disabled or has no PP left is rejected without a choice being
                // added.
                if (booleanValue(move, "disabled") || intValue(move, "pp", 0) <= 0) return;
                JsonObject choice = new JsonObject();
                choice.addProperty("type", "MOVE");
                // move_index is 1-based. In the 2x2 grid, index 0 is top left and index 3 is
                // bottom right.
                choice.addProperty("move_index", index + 1);
                if (!selectedTransformation.isBlank()) addTransformation(choice, active, selectedTransformation);
                if (isDouble()) {
                    List<Integer> targets = targetOptions(string(move, "target"));
                    // When a move has more than one legal target, the choice waits until a target
                    // is picked. A single target of 0 (the user) adds no target field.
                    if (targets.size() > 1) {
                        pendingTargetChoice = choice;
                        pendingTargets = targets;
                        dsMenu = DsMenu.TARGET;
                        return;
                    }
                    if (targets.size() == 1 && targets.getFirst() != 0) choice.addProperty("target", targets.getFirst());
                }
                addChoice(choice);
                return;
            }
        }
    }

    private void clickDsTeam(double rx, double ry) {
        // During a forced switch the back button is ignored, so a replacement must be picked.
        if (!isForceSwitchRequest(request) && inside(rx, ry, -42, 166, 84, 25)) {
            dsMenu = DsMenu.MAIN;
            return;
        }
        JsonObject side = object(request, "side");
        if (side == null || !side.has("pokemon")) return;
        JsonArray team = side.getAsJsonArray("pokemon");
        for (int index = 0; index < Math.min(6, team.size()); index++) {
            int x1 = index % 2 == 0 ? -115 : 5;
            int y1 = 14 + index / 2 * 49;
            if (!inside(rx, ry, x1, y1, 110, 43)) continue;
            JsonObject pokemon = team.get(index).getAsJsonObject();
            // The second check stops two slots from switching to the same party member.
            // pokemon_index is 1-based.
            if (!BattleTeamSelectionPolicy.isLegalSwitchTarget(request, activeChoiceIndex, pokemon)
                    || switchAlreadySelected(index + 1)) return;
            JsonObject choice = new JsonObject();
            choice.addProperty("type", "SWITCH");
            choice.addProperty("pokemon_index", index + 1);
            addChoice(choice);
            return;
        }
    }

    /**
     * Only SWITCH choices already queued for this turn are compared, by their 1-based
     * pokemon_index.
     */
    private boolean switchAlreadySelected(int pokemonIndex) {
        for (JsonElement element : pendingChoices) {
            if (!element.isJsonObject()) continue;
            JsonObject choice = element.getAsJsonObject();
            if ("SWITCH".equalsIgnoreCase(string(choice, "type"))
                    && intValue(choice, "pokemon_index", -1) == pokemonIndex) return true;
        }
        return false;
    }

    private void clickDsBag(double rx, double ry) {
        if (inside(rx, ry, -42, 164, 84, 26)) {
            dsMenu = DsMenu.MAIN;
            return;
        }
        if (!pokeAdventure) return;
        String[] keys = {"pokeballs_standard", "pokeballs_super", "pokeballs_hyper", "pokeballs_master", "potions_standard", "potions_super", "potions_hyper"};
        JsonObject bag = object(battle, "bag");
        for (int index = 0; index < keys.length; index++) {
            int x1 = index % 2 == 0 ? -114 : 4;
            int y1 = 13 + index / 2 * 36;
            if (!inside(rx, ry, x1, y1, 110, 30)) continue;
            if (bag == null || intValue(bag, keys[index], 0) <= 0) return;
            // The first four keys are balls. The retry fields are filled before beginCapture,
            // because the operation id is built from battleId, the ball and the request id, and
            // sendAdventureCapture reads the same fields.
            if (index < 4) {
                captureRetryBall = keys[index];
                captureRetryRequest = requestId;
                captureRetryRevision = requestRevision;
                adventurePresentation.beginCapture(AuthoritativeBattleClient.get()
                        .captureOperationId(battleId, captureRetryBall, captureRetryRequest));
                sendAdventureCapture();
                return;
            }
            // sending stays true until the response is handled on the client thread. If
            // field_22787 is null by then, nothing is applied.
            sending = true;
            CompletableFuture<JsonObject> operation = index < 4
                    ? AuthoritativeBattleClient.get().capture(battleId, keys[index], requestId, requestRevision)
                    : AuthoritativeBattleClient.get().useItem(battleId, keys[index], firstActiveTeamIndex(), requestId, requestRevision);
            // Clearing request before applyEnvelope means no stale request can be acted on while
            // the new one is installed.
            operation.thenAccept(response -> { if (field_22787 != null) field_22787.execute(() -> { sending = false; request = null; dsMenu = DsMenu.MAIN; queueCaptureAnimation(response); applyEnvelope(response); }); })
                    .exceptionally(this::applyAsyncError);
            return;
        }
    }

    private void clickDsTarget(double rx, double ry) {
        int count = Math.max(1, pendingTargets.size());
        for (int index = 0; index < pendingTargets.size(); index++) {
            int y1 = 35 + index * 36;
            if (!inside(rx, ry, -95, y1, 190, 30)) continue;
            JsonObject choice = pendingTargetChoice;
            int target = pendingTargets.get(index);
            pendingTargetChoice = null;
            pendingTargets = List.of();
            dsMenu = DsMenu.MAIN;
            if (target != 0) choice.addProperty("target", target);
            addChoice(choice);
            return;
        }
        // The back button sits below the target rows but never lower than 164. With 2 targets it
        // sits at 117.
        int backY = Math.min(164, 45 + count * 36);
        if (inside(rx, ry, -42, backY, 84, 25)) {
            pendingTargetChoice = null;
            pendingTargets = List.of();
            // Backing out drops the half-built choice and returns to the move list rather than the
            // main menu.
            dsMenu = DsMenu.MOVES;
        }
    }

    private void sendAdventureCapture() {
        sending = true;
        error = "";
        AuthoritativeBattleClient.get().capture(battleId, captureRetryBall, captureRetryRequest,
                        captureRetryRevision, adventurePresentation.pendingCapture())
                .thenAccept(response -> { if (field_22787 != null) field_22787.execute(() -> { sending = false; request = null; dsMenu = DsMenu.MAIN; queueCaptureAnimation(response); applyEnvelope(response); }); })
                .exceptionally(failure -> {
                    // Capture failures often arrive wrapped, so the chain is unwound to the
                    // innermost cause before deciding whether the server rejected the throw.
                    Throwable cause = failure;
                    while (cause.getCause() != null) cause = cause.getCause();
                    // Only a 4xx from the battle API counts as a final rejection. Other failures
                    // keep captureRetryBall, captureRetryRequest and captureRetryRevision so a
                    // retry resends the same ball against the same request.
                    boolean definitive = cause instanceof AuthoritativeBattleClient.BattleApiException api
                            && api.status >= 400 && api.status < 500;
                    if (field_22787 != null) field_22787.execute(() -> {
                        if (definitive) {
                            adventurePresentation.rejectCapture();
                            captureRetryBall = "";
                        }
                    });
                    return applyAsyncError(failure);
                });
    }

    private void clickMove(double mouseX, double mouseY, int margin, int y) {
        JsonObject active = activeRequest();
        if (active == null || !active.has("moves")) return;
        List<String> transformations = availableTransformations(active);
        if (!transformations.isEmpty()) {
            int transformW = Math.min(142, Math.max(104, field_22789 / 5));
            int transformX = field_22789 - margin - transformW - 12;
            if (inside(mouseX, mouseY, transformX, y + 76, transformW, 23)) {
                int current = transformations.indexOf(selectedTransformation);
                selectedTransformation = current < 0 ? transformations.getFirst()
                        : current + 1 < transformations.size() ? transformations.get(current + 1) : "";
                return;
            }
        } else selectedTransformation = "";
        JsonArray moves = active.getAsJsonArray("moves");
        int gap = 6;
        int w = (field_22789 - margin * 2 - 34 - gap) / 2;
        for (int i = 0; i < Math.min(4, moves.size()); i++) {
            int bx = margin + 12 + (i % 2) * (w + gap);
            int by = y + (i / 2) * 32;
            if (!inside(mouseX, mouseY, bx, by, w, 27)) continue;
            JsonObject move = moves.get(i).getAsJsonObject();
            if (move.has("disabled") && move.get("disabled").getAsBoolean()) return;
            JsonObject choice = new JsonObject();
            choice.addProperty("type", "MOVE");
            choice.addProperty("move_index", i + 1);
            if (!selectedTransformation.isBlank()) addTransformation(choice, active, selectedTransformation);
            else if (method_25442() && !transformations.isEmpty()) addTransformation(choice, active, transformations.getFirst());
            if (isDouble()) {
                String target = string(move, "target");
                List<Integer> targets = targetOptions(target);
                if (targets.size() > 1) {
                    pendingTargetChoice = choice;
                    pendingTargets = targets;
                    return;
                }
                if (targets.size() == 1 && targets.getFirst() != 0) choice.addProperty("target", targets.getFirst());
            }
            addChoice(choice);
            return;
        }
    }

    /**
     * Positive numbers are foe slots, negative numbers the ally, and 0 is the user. Locale.ROOT
     * keeps the case mapping independent of the player's locale. An unknown target gives an empty
     * list, so no target is sent.
     */
    private List<Integer> targetOptions(String target) {
        String normalized = target == null ? "" : target.toLowerCase(Locale.ROOT);
        // Example: in slot 0, "any" yields [1, 2, -2]. In slot 1 the ally is -1.
        int otherAlly = activeChoiceIndex == 0 ? -2 : -1;
        return switch (normalized) {
            case "normal", "adjacentfoe" -> List.of(1, 2);
            case "adjacentally" -> List.of(otherAlly);
            case "adjacentallyorself" -> List.of(0, otherAlly);
            case "any" -> List.of(1, 2, otherAlly);
            default -> List.of();
        };
    }

    private void clickTarget(double mouseX, double mouseY, int margin, int y) {
        int count = Math.max(1, pendingTargets.size());
        // Target buttons share the width, each between 72 and 150, with 6-pixel gaps, and the row
        // is centred on the screen.
        int w = Math.min(150, Math.max(72, (field_22789 - margin * 2 - 30) / count));
        int total = count * w + Math.max(0, count - 1) * 6;
        int x = field_22789 / 2 - total / 2;
        for (int i = 0; i < pendingTargets.size(); i++) {
            if (!inside(mouseX, mouseY, x + i * (w + 6), y + 42, w, 28)) continue;
            JsonObject choice = pendingTargetChoice;
            int target = pendingTargets.get(i);
            pendingTargetChoice = null;
            pendingTargets = List.of();
            if (target != 0) choice.addProperty("target", target);
            addChoice(choice);
            return;
        }
        // Cancel only discards the pending target choice. activeChoiceIndex does not change, so
        // the same slot chooses again.
        if (inside(mouseX, mouseY, field_22789 / 2 - 55, y + 82, 110, 24)) {
            pendingTargetChoice = null;
            pendingTargets = List.of();
        }
    }

    private void clickTeam(double mouseX, double mouseY, int margin, int y) {
        JsonObject side = object(request, "side");
        if (side == null || !side.has("pokemon")) return;
        JsonArray team = side.getAsJsonArray("pokemon");
        int w = Math.max(110, (field_22789 - margin * 2 - 40) / 3);
        for (int i = 0; i < Math.min(6, team.size()); i++) {
            int bx = margin + 12 + (i % 3) * (w + 5);
            int by = y + (i / 3) * 32;
            if (!inside(mouseX, mouseY, bx, by, w, 27)) continue;
            JsonObject pokemon = team.get(i).getAsJsonObject();
            if (!BattleTeamSelectionPolicy.isLegalSwitchTarget(request, activeChoiceIndex, pokemon)
                    || switchAlreadySelected(i + 1)) return;
            JsonObject choice = new JsonObject();
            choice.addProperty("type", "SWITCH");
            choice.addProperty("pokemon_index", i + 1);
            addChoice(choice);
            return;
        }
    }

    private void clickBag(double mouseX, double mouseY, int margin, int y) {
        if (!pokeAdventure) return;
        String[] keys = {"pokeballs_standard", "pokeballs_super", "pokeballs_hyper", "pokeballs_master", "potions_standard", "potions_super", "potions_hyper"};
        JsonObject bag = object(battle, "bag");
        int w = (field_22789 - margin * 2 - 40) / 2;
        for (int i = 0; i < keys.length; i++) {
            if (!inside(mouseX, mouseY, margin + 12 + (i % 2) * (w + 6), y + (i / 2) * 25, w, 21)) continue;
            // Missing or empty bag entries make the click do nothing.
            if (bag == null || !bag.has(keys[i]) || bag.get(keys[i]).getAsInt() <= 0) return;
            sending = true;
            CompletableFuture<JsonObject> operation = i < 4
                    ? AuthoritativeBattleClient.get().capture(battleId, keys[i], requestId, requestRevision)
                    : AuthoritativeBattleClient.get().useItem(battleId, keys[i], firstActiveTeamIndex(), requestId, requestRevision);
            operation.thenAccept(response -> { if (field_22787 != null) field_22787.execute(() -> { sending = false; queueCaptureAnimation(response); applyEnvelope(response); }); })
                    .exceptionally(this::applyAsyncError);
            return;
        }
    }

    /**
     * Precondition: request is non-null, since it is read here without a check. Submission happens
     * only once every active slot has a choice.
     */
    private void addChoice(JsonObject choice) {
        pendingChoices.add(choice);
        selectedTransformation = "";
        // The slot count comes from the forceSwitch array if there is one, otherwise from the
        // active array, otherwise it is 1.
        int activeCount = request.has("forceSwitch") && request.get("forceSwitch").isJsonArray()
                ? request.getAsJsonArray("forceSwitch").size() : request.has("active") ? request.getAsJsonArray("active").size() : 1;
        int nextChoice = activeChoiceIndex + 1;
        // Slots that are not forced to switch get a pass choice.
        if (isForceSwitchRequest(request)) {
            JsonArray forced = request.getAsJsonArray("forceSwitch");
            // Example: forceSwitch [true, false] with activeChoiceIndex 0. After the switch, slot
            // 1 gets a PASS, pendingChoices reaches 2 of 2, and the choices are submitted.
            while (nextChoice < forced.size() && !forced.get(nextChoice).getAsBoolean()) {
                pendingChoices.add(passChoice());
                nextChoice++;
            }
        }
        if (pendingChoices.size() < activeCount) {
            activeChoiceIndex = nextChoice;
            panel = isForceSwitchRequest(request) ? 1 : 0;
            dsMenu = isForceSwitchRequest(request) ? DsMenu.TEAM : DsMenu.MAIN;
            return;
        }
        submitChoices();
    }

    private static JsonObject passChoice() {
        JsonObject pass = new JsonObject();
        pass.addProperty("type", "PASS");
        return pass;
    }

    private static List<String> availableTransformations(JsonObject active) {
        if (active == null) return List.of();
        List<String> result = new ArrayList<>(4);
        boolean canMega = megaAllowedByRequest(
                capability(active, "canMegaEvo"),
                string(active, "lw_mega_unavailable_reason"));
        if (canMega) result.add("MEGA");
        // Tera is offered only when Mega is not, so at most one of the two is ever listed.
        if (!canMega && capability(active, "canTerastallize")) result.add("TERA");
        if (capability(active, "canDynamax")) result.add("DYNAMAX");
        if (active.has("canZMove") && active.get("canZMove").isJsonArray()
                && active.getAsJsonArray("canZMove").size() > 0) result.add("ZMOVE");
        return result;
    }

    /**
     * An object or array value counts as enabled. A primitive is disabled when it is false, blank,
     * "false" or "0" after trimming.
     */
    private static boolean capability(JsonObject active, String key) {
        if (active == null || !active.has(key) || active.get(key).isJsonNull()) return false;
        JsonElement value = active.get(key);
        if (!value.isJsonPrimitive()) return true;
        if (value.getAsJsonPrimitive().isBoolean()) return value.getAsBoolean();
        String text = value.getAsString().trim();
        return !text.isBlank() && !"false".equalsIgnoreCase(text) && !"0".equals(text);
    }

    /** Mega evolution is offered only when the engine allows it and no unavailable reason is given. */
    static boolean megaAllowedByRequest(boolean engineCapability, String unavailableReason) {
        return engineCapability && (unavailableReason == null || unavailableReason.isBlank());
    }
}
