/*
 * Shows a dialog where a Pokémon picks moves in one of two modes: working through a queue of
 * pending move requests one at a time, or choosing from a list of relearnable moves. The static
 * factories deep-copy the incoming JSON, and each frame the drawing code reads the same helpers
 * (currentRequest, currentPokemon, selectedMove) that the click handler uses. A click on a slot or
 * button sends an asynchronous call through AuthoritativeBattleClient and sets sending, which
 * blocks further clicks until the reply arrives. Replies and failures update shared state
 * (pendingIndex, selectedMove, status) inside field_22787.execute.
 */
package net.velneza.pokeadventure;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.List;

import net.velneza.arena.AuthoritativeBattleClient;
import net.velneza.client.phone.rendering.ModernRenderer;
import net.velneza.util.LanguageUtil;
import net.minecraft.class_2561;
import net.minecraft.class_332;
import net.minecraft.class_3417;
import net.minecraft.class_437;
import net.minecraft.class_5481;

/**
 * Modern move learning and Pokemon relearner screen.
 */
public final class PokeAdventureMoveLearningScreen extends class_437 {
    /**
     * The mode is fixed at construction: PENDING reads from the pending queue, and RELEARN reads
     * from pokemon and relearnable.
     */
    private enum Mode { PENDING, RELEARN }

    private final class_437 returnScreen;
    private final Mode mode;
    /**
     * The queue itself is never changed; pendingIndex marks the request being shown and moves
     * forward after each resolved request.
     */
    private final JsonArray pending;
    /**
     * Used in RELEARN mode; after a successful relearn its "moves" array is replaced with the one
     * the server returns.
     */
    private JsonObject pokemon;
    private JsonArray relearnable;
    private int pendingIndex;
    /**
     * An index into relearnable, where -1 means nothing is selected; only clicks in RELEARN mode
     * set it.
     */
    private int selectedMove = -1;
    /**
     * The first visible row; the wheel handler only keeps it at or above zero, and renderMoveList
     * applies the upper limit.
     */
    private int scroll;
    /**
     * True while a server call is in flight; method_25402 consumes and ignores every click during
     * that time.
     */
    private boolean sending;
    /**
     * A leading ❌ makes the message draw in red; any other message draws in green.
     */
    private String status = "";

    private PokeAdventureMoveLearningScreen(class_437 returnScreen, Mode mode, JsonArray pending,
        JsonObject pokemon, JsonArray relearnable) {
        super(class_2561.method_43470("PokéAdventure — Attaques"));
        this.returnScreen = returnScreen;
        this.mode = mode;
        // Deep copies mean that later edits, such as replacing the moves array, never reach the
        // caller's JSON, and null inputs become empty containers.
        this.pending = pending == null ? new JsonArray() : pending.deepCopy();
        this.pokemon = pokemon == null ? new JsonObject() : pokemon.deepCopy();
        this.relearnable = relearnable == null ? new JsonArray() : relearnable.deepCopy();
    }

    public static PokeAdventureMoveLearningScreen forPending(class_437 returnScreen, JsonArray requests) {
        return new PokeAdventureMoveLearningScreen(returnScreen, Mode.PENDING, requests, null, null);
    }

    public static PokeAdventureMoveLearningScreen forRelearner(class_437 returnScreen, JsonObject envelope) {
        // If the envelope has no "pokemon" object this is null, which the constructor turns into
        // an empty object; a missing or non-array "moves" gives an empty list.
        JsonObject pokemon = object(envelope, "pokemon");
        JsonArray moves = envelope != null && envelope.has("moves") && envelope.get("moves").isJsonArray()
            ? envelope.getAsJsonArray("moves") : new JsonArray();
        return new PokeAdventureMoveLearningScreen(returnScreen, Mode.RELEARN, null, pokemon, moves);
    }

    private static JsonObject object(JsonObject source, String key) {
        return source != null && source.has(key) && source.get(key).isJsonObject()
            ? source.getAsJsonObject(key) : null;
    }

    private static String string(JsonObject source, String key) {
        // Returns "" when the source or key is missing or the value is JSON null, so callers can
        // test with isBlank instead of checking for null.
        return source != null && source.has(key) && !source.get(key).isJsonNull()
            ? source.get(key).getAsString() : "";
    }
    private boolean en() { return LanguageUtil.isEnglish(); }

    private int frameX() { return PokeAdventureLayout.moveFrameX(field_22789); }
    private int frameW() { return PokeAdventureLayout.moveFrameW(field_22789); }
    private int frameY() { return PokeAdventureLayout.moveFrameY(field_22790); }
    private int frameH() { return PokeAdventureLayout.moveFrameH(field_22790); }

    private JsonObject currentRequest() {
        // Returns null in RELEARN mode, once pendingIndex has passed the last request, or when the
        // entry is not an object.
        if (mode != Mode.PENDING || pendingIndex < 0 || pendingIndex >= pending.size()) return null;
        JsonElement value = pending.get(pendingIndex);
        return value.isJsonObject() ? value.getAsJsonObject() : null;
    }

    private JsonObject currentPokemon() {
        // In PENDING mode this builds a view from the request's flat fields under the same keys
        // pokemon uses (id, display_name, species, level, moves), so drawing and click code treat
        // both modes alike; otherwise it falls back to pokemon.
        JsonObject request = currentRequest();
        if (request == null) return pokemon;
        JsonObject value = new JsonObject();
        value.addProperty("id", string(request, "pokemon_id"));
        value.addProperty("display_name", string(request, "display_name"));
        value.addProperty("species", string(request, "species"));
        if (request.has("level")) value.add("level", request.get("level"));
        value.add("moves", request.has("moves") && request.get("moves").isJsonArray()
            ? request.getAsJsonArray("moves") : new JsonArray());
        return value;
    }

    private JsonObject selectedMove() {
        // In PENDING mode the move is fixed by the request's "move" object, and list selection
        // plays no part.
        if (mode == Mode.PENDING) {
            JsonObject request = currentRequest();
            return request == null ? null : object(request, "move");
        }
        if (selectedMove < 0 || selectedMove >= relearnable.size()) return null;
        return relearnable.get(selectedMove).isJsonObject() ? relearnable.get(selectedMove).getAsJsonObject() : null;
    }

    @Override
    public void method_25394(class_332 context, int mouseX, int mouseY, float delta) {
        // Calls the inherited method_25420 directly, because this class overrides method_25420
        // with an empty body.
        super.method_25420(context, mouseX, mouseY, delta);
        int x = frameX(), y = frameY(), w = frameW(), h = frameH();
        PokeAdventureUi.drawDialogFrame(context, field_22793, x, y, w, h,
            mode == Mode.PENDING ? (en() ? "NEW MOVE" : "NOUVELLE ATTAQUE") : (en() ? "MOVE RELEARNER" : "RÉAPPRENTISSAGE"),
            0xFF2E7D32);
        int[] closeRect = PokeAdventureLayout.moveCloseButton(field_22789, field_22790);
        int closeX = closeRect[0], closeY = closeRect[1], closeW = closeRect[2], closeH = closeRect[3];
        context.method_25300(field_22793, "✕", closeX + closeW / 2,
            closeY + (closeH - 8) / 2, PokeAdventureLayout.inside(closeRect, mouseX, mouseY) ? 0xFFFF8A80 : 0xFF8A8AA0);

        JsonObject poke = currentPokemon();
        String name = string(poke, "display_name");
        if (name.isBlank()) name = string(poke, "species");
        // A level of 12, for example, is shown as "  Nv.12" after the name.
        String level = poke != null && poke.has("level") ? "  Nv." + poke.get("level").getAsInt() : "";
        context.method_25303(field_22793, name + level, x + 12, y + 27 + 6, 0xFFFFCA28);

        int listX = PokeAdventureLayout.moveListX(field_22789), contentY = PokeAdventureLayout.moveContentY(field_22790), listW = PokeAdventureLayout.moveListW(field_22789), listH = PokeAdventureLayout.moveListH(field_22790);
        PokeAdventureUi.drawPanel(context, field_22793, listX, contentY, listW, listH, null);
        // RELEARN mode draws the scrollable move list, and PENDING mode draws the queue summary
        // and the defer button in the same panel.
        if (mode == Mode.RELEARN) renderMoveList(context, listX, contentY, listW, listH, mouseX, mouseY);
        else renderPendingSummary(context, listX, contentY, listW, listH);

        int detailX = PokeAdventureLayout.moveDetailX(field_22789), detailW = PokeAdventureLayout.moveDetailW(field_22789);
        renderMoveDetails(context, detailX, contentY, detailW, selectedMove());
        renderCurrentMoves(context, detailX, PokeAdventureLayout.moveSlotsY(field_22789, field_22790), detailW, poke);

        if (!status.isBlank()) {
            context.method_25303(field_22793, field_22793.method_27523(status, w - 28), x + 12, y + h - 18,
                status.startsWith("❌") ? 0xFFFF7B7B : 0xFF4CAF50);
        }
        // The inherited method_25394 runs last, after all the custom drawing above.
        super.method_25394(context, mouseX, mouseY, delta);
    }

    @Override
    public void method_25420(class_332 context, int mouseX, int mouseY, float delta) {}

    private void renderPendingSummary(class_332 context, int x, int y, int w, int h) {
        JsonObject request = currentRequest();
        // The counter starts at 1, so index 2 of 5 reads "3/5"; Math.max keeps the total at least
        // 1 when the queue is empty.
        context.method_51433(field_22793, (en() ? "Pending " : "En attente ") + (pendingIndex + 1) + "/" + Math.max(1, pending.size()), x + 9, y + 10, 0xFFECECF4, false);
        if (request != null) {
            context.method_51433(field_22793, (en() ? "Unlocked at level " : "Débloquée au niveau ") + string(request, "source_level"), x + 9, y + 29, 0xFF8A8AA0, false);
        }
        List<class_5481> help = field_22793.method_1728(class_2561.method_43470(en()
            ? "Choose one current move to replace, or defer this decision to the Adventure PC."
            : "Choisissez une attaque actuelle à remplacer, ou reportez la décision dans le PC Adventure."), w - 18);
        int lineY = y + 54;
        for (class_5481 line : help) { context.method_51430(field_22793, line, x + 9, lineY, 0xFF8A8AA0, false); lineY += 11; }
        // The same layout rectangle is hit-tested in method_25402, so the drawn button and its
        // clickable area match.
        int[] defer = PokeAdventureLayout.moveDeferButton(field_22789, field_22790);
        int deferX = defer[0], deferY = defer[1], deferW = defer[2], deferH = defer[3];
        drawButton(context, deferX, deferY, deferW, deferH, en() ? "Decide later" : "Décider plus tard", false);
    }

    private void renderMoveList(class_332 context, int x, int y, int w, int h, int mouseX, int mouseY) {
        int visible = PokeAdventureLayout.moveVisibleRows(field_22790);
        // With 10 moves and 6 visible rows, maxScroll is 4; clamping here limits the value that
        // the wheel handler only keeps at or above zero.
        int maxScroll = Math.max(0, relearnable.size() - visible);
        scroll = Math.max(0, Math.min(maxScroll, scroll));
        for (int row = 0; row < visible && row + scroll < relearnable.size(); row++) {
            int index = row + scroll;
            // Each list entry is read as an object; the row index is absolute, so selection
            // survives scrolling.
            JsonObject move = relearnable.get(index).getAsJsonObject();
            int by = PokeAdventureLayout.moveRowY(field_22790, row);
            boolean selected = selectedMove == index;
            // The hover test uses the same 6-pixel inset and 21-pixel row height as the rounded
            // rectangle drawn for the row.
            boolean hover = mouseX >= x + 6 && mouseX < x + w - 6 && mouseY >= by && mouseY < by + 21;
            ModernRenderer.drawRoundedRect(context, x + 6, by, w - 12, 21, 4,
                selected ? 0xFF1F5E28 : hover ? 0xFF23233A : 0xFF1A1A28);
            String name = string(move, "name");
            if (name.isBlank()) name = string(move, "move_id");
            name = PokeAdventureMenuChrome.formatMoveName(name);
            context.method_51433(field_22793, field_22793.method_27523(name, w - 62), x + 11, by + 7,
                selected ? 0xFFFFFFFF : 0xFFECECF4, false);
            context.method_51433(field_22793, "Nv." + string(move, "learn_level"), x + w - 45, by + 7, 0xFFFFCA28, false);
        }
    }

    private void renderMoveDetails(class_332 context, int x, int y, int w, JsonObject move) {
        int h = PokeAdventureLayout.moveDetailH(field_22790);
        PokeAdventureUi.drawPanel(context, field_22793, x, y, w, h, null);
        if (move == null) { context.method_25300(field_22793, en() ? "Select a move" : "Sélectionnez une attaque", x + w / 2, y + h / 2 - 4, 0xFF8A8AA0); return; }
        String name = string(move, "name"); if (name.isBlank()) name = string(move, "move_id");
        name = PokeAdventureMenuChrome.formatMoveName(name);
        context.method_25303(field_22793, name, x + 9, y + 9, 0xFFFFCA28);
        // An accuracy of zero, a missing value, or one that cannot be read is shown as a dash; 95
        // is shown as "95%".
        String accuracy = number(move, "accuracy") <= 0 ? "—" : number(move, "accuracy") + "%";
        String stats = string(move, "type") + " · " + string(move, "category") + " · " + (en() ? "Power " : "Puissance ") + number(move, "power") + " · " + (en() ? "Accuracy " : "Précision ") + accuracy + " · PP " + number(move, "pp");
        context.method_51433(field_22793, field_22793.method_27523(stats, w - 18), x + 9, y + 27, 0xFF4CAF50, false);
        List<class_5481> description = field_22793.method_1728(class_2561.method_43470(string(move, "description")), w - 18);
        // Only as many wrapped lines as fit are drawn, one every 11 pixels: with h = 118, (118 -
        // 52) / 11 gives 6 lines, and any further lines are dropped.
        int lineY = y + 47; int lines = Math.max(0, (h - 52) / 11);
        for (int i = 0; i < Math.min(lines, description.size()); i++) { context.method_51430(field_22793, description.get(i), x + 9, lineY, 0xFF8A8AA0, false); lineY += 11; }
    }

    private static int number(JsonObject source, String key) {
        // Returns 0 for a null source, a missing key or a value that cannot be read as an int, so
        // a malformed stat shows as 0 instead of failing the draw.
        try { return source != null && source.has(key) ? source.get(key).getAsInt() : 0; } catch (Exception ignored) { return 0; }
    }

    private void renderCurrentMoves(class_332 context, int x, int y, int w, JsonObject poke) {
        context.method_25303(field_22793, en() ? "CURRENT MOVES" : "ATTAQUES ACTUELLES", x, y, 0xFFECECF4);
        JsonArray moves = poke != null && poke.has("moves") && poke.get("moves").isJsonArray() ? poke.getAsJsonArray("moves") : new JsonArray();
        // All four slots are always drawn; a slot beyond the end of the moves array is drawn
        // disabled with the empty-slot label.
        for (int i = 0; i < 4; i++) {
            int[] slot = PokeAdventureLayout.moveSlotRect(field_22789, field_22790, i);
            String label = i < moves.size() ? PokeAdventureMenuChrome.formatMoveName(moves.get(i).getAsString()) : (en() ? "Empty slot" : "Emplacement libre");
            drawButton(context, slot[0], slot[1], slot[2], slot[3], field_22793.method_27523(label, slot[2] - 10), i >= moves.size());
        }
        // This is the same condition method_25402 checks before its learn-button test, so the
        // button is clickable only while it is visible.
        if (mode == Mode.RELEARN && selectedMove() != null && moves.size() < 4) {
            int[] learn = PokeAdventureLayout.moveLearnButton(field_22789, field_22790);
            drawButton(context, learn[0], learn[1], learn[2], learn[3], en() ? "Learn in empty slot" : "Apprendre dans l’emplacement libre", false);
        }
    }

    private void drawButton(class_332 context, int x, int y, int w, int h, String label, boolean disabled) {
        ModernRenderer.drawRoundedRectWithBorder(context, x, y, w, h, 4, disabled ? 0xFF16161F : 0xFF17301C, disabled ? 0xFF2C2C42 : 0xFF2E7D32, 1);
        context.method_25300(field_22793, label, x + w / 2, y + (h - 8) / 2, disabled ? 0xFF8A8AA0 : 0xFFECECF4);
    }

    @Override
    public boolean method_25402(double mouseX, double mouseY, int button) {
        // Only button 0 is acted on, and every path returns true, including clicks made while a
        // request is in flight.
        if (button != 0 || sending) return true;
        if (PokeAdventureLayout.inside(PokeAdventureLayout.moveCloseButton(field_22789, field_22790), mouseX, mouseY)) { method_25419(); return true; }
        if (mode == Mode.RELEARN) {
            // moveRowAt takes scroll into account and returns an absolute index into relearnable;
            // choosing a row also clears any old status message.
            int row = PokeAdventureLayout.moveRowAt(field_22789, field_22790, mouseX, mouseY, scroll, relearnable.size());
            if (row >= 0) { selectedMove = row; status = ""; return true; }
        } else if (PokeAdventureLayout.inside(PokeAdventureLayout.moveDeferButton(field_22789, field_22790), mouseX, mouseY)) { resolvePending(null); return true; }

        JsonObject poke = currentPokemon();
        JsonArray moves = poke != null && poke.has("moves") && poke.get("moves").isJsonArray() ? poke.getAsJsonArray("moves") : new JsonArray();
        int slot = PokeAdventureLayout.moveSlotAt(field_22789, field_22790, mouseX, mouseY);
        // A click on an occupied slot replaces that move: in PENDING mode it resolves the request,
        // and in RELEARN mode it learns the selected move, which does nothing if no move is
        // selected; clicks on empty slots fall through.
        if (slot >= 0 && slot < moves.size()) { if (mode == Mode.PENDING) resolvePending(slot); else learnSelected(slot); return true; }
        if (mode == Mode.RELEARN && selectedMove() != null && moves.size() < 4 && PokeAdventureLayout.inside(PokeAdventureLayout.moveLearnButton(field_22789, field_22790), mouseX, mouseY)) learnSelected(null);
        return true;
    }

    private void resolvePending(Integer forgetSlot) {
        JsonObject request = currentRequest();
        // If the queue has no current request, the screen closes instead of sending a call.
        if (request == null) { method_25419(); return; }
        sending = true; status = en() ? "Saving…" : "Enregistrement…";
        // Changes from the reply are posted through field_22787.execute instead of applied
        // directly, and they are skipped when field_22787 is null.
        AuthoritativeBattleClient.get().resolveMove(string(request, "request_id"), forgetSlot).thenAccept(result -> {
            if (field_22787 == null) return;
            field_22787.execute(() -> {
                sending = false;
                if (field_22787.field_1724 != null) field_22787.field_1724.method_5783(class_3417.field_14627, PokeAdventureAudio.effects(0.7F), 1.2F);
                // The queue moves forward whatever the reply contains; with 3 requests, the third
                // resolution brings pendingIndex to 3 and the screen closes.
                pendingIndex++;
                if (pendingIndex >= pending.size()) method_25419();
                else status = "";
            });
        }).exceptionally(this::failed);
    }

    private void learnSelected(Integer forgetSlot) {
        // A null forgetSlot means the move goes into an empty slot; the move id comes from
        // "move_id", or from "id" when that is blank.
        JsonObject move = selectedMove(); if (move == null) return;
        String pokemonId = string(currentPokemon(), "id");
        String moveId = string(move, "move_id"); if (moveId.isBlank()) moveId = string(move, "id");
        sending = true; status = en() ? "Saving…" : "Enregistrement…";
        AuthoritativeBattleClient.get().relearnMove(pokemonId, moveId, forgetSlot).thenAccept(result -> {
            if (field_22787 == null) return;
            field_22787.execute(() -> {
                sending = false;
                // Copying the server's moves into pokemon lets the current-move slots redraw at
                // once, and clearing the selection means another move must be picked before the
                // next learn.
                if (result.has("moves")) pokemon.add("moves", result.getAsJsonArray("moves"));
                selectedMove = -1;
                status = en() ? "Move learned." : "Attaque apprise.";
                if (field_22787.field_1724 != null) field_22787.field_1724.method_5783(class_3417.field_14709, PokeAdventureAudio.effects(0.65F), 1.25F);
            });
        }).exceptionally(this::failed);
    }

    private Void failed(Throwable throwable) {
        // Walks down to the innermost cause and shows its message with underscores turned into
        // spaces, so A_B reads "A B"; a null message shows as "null". Returning null satisfies
        // exceptionally's Void result.
        if (field_22787 != null) field_22787.execute(() -> { sending = false; Throwable cause = throwable; while (cause.getCause() != null) cause = cause.getCause(); status = "❌ " + String.valueOf(cause.getMessage()).replace('_', ' '); });
        return null;
    }

    @Override
    public boolean method_25401(double mouseX, double mouseY, double horizontalAmount, double verticalAmount) {
        // Each wheel step moves by one row, and scrolling down (a negative amount) raises scroll;
        // the upper limit is applied on the next render.
        if (mode == Mode.RELEARN) { scroll = Math.max(0, scroll - (int) Math.signum(verticalAmount)); return true; }
        return super.method_25401(mouseX, mouseY, horizontalAmount, verticalAmount);
    }

    @Override
    public void method_25419() { if (field_22787 != null) field_22787.method_1507(returnScreen); }
}
