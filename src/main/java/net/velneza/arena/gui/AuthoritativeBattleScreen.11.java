package net.velneza.arena.gui;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.mojang.blaze3d.systems.RenderSystem;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import net.velneza.arena.AuthoritativeBattleClient;
import net.velneza.arena.BattleSpectatorClient;
import net.velneza.client.phone.rendering.ModernRenderer;
import net.velneza.pokeadventure.PokeAdventureBattlePresentation;
import net.velneza.pokeadventure.PokeAdventureBattleText;
import net.velneza.util.LanguageUtil;
import net.minecraft.class_2561;
import net.minecraft.class_332;
import net.minecraft.class_437;
import net.minecraft.class_5481;

public final class AuthoritativeBattleScreen extends class_437 implements AuthoritativeBattleClient.EventSink,
        BattleSpectatorClient.Sink {
    private final boolean pokeAdventure;
    private final boolean spectator;
    private JsonObject request;
    private boolean sending;
    private boolean ended;
    private boolean awaitingConfirmation;
    private boolean confirmForfeit;
    private String result = "";
    private String error = "";
    private JsonObject pendingTargetChoice;
    private String selectedTransformation = "";

    private enum DsMenu { MAIN, MOVES, TEAM, BAG, TARGET }

    private DsMenu dsMenu = DsMenu.MAIN;
    private boolean wildEncounter;
    private PokeAdventureBattlePresentation.Page adventurePage;
    private boolean adventureReducedMotion;
    private JsonObject adventureMove;
    private final List<JsonObject> adventureEvolutions = new ArrayList<>();
    private int adventureEvolutionIndex;
    private int adventureForgetSlot = -1;
    private int evolutionTicks;
    private String evolutionOperation = "";
    private String evolutionFrom = "";
    private String evolutionTo = "";
    private boolean evolutionShiny;

    /**
     * The checks run in priority order, each ending the draw: post-battle adventure choices, end
     * screen, spectator view, forfeit confirmation, team preview, waiting state, menu, then
     * targets. Coordinates are centred on x = 0 across a 256-wide panel.
     */
    private void drawDsBottomScreen(class_332 context) {
        ModernRenderer.drawRoundedRect(context, -128, 4, 256, 192, 2, 0xFF1C1C22);
        context.method_25294(-126, 6, 126, 7, 0x15FFFFFF);
        context.method_25294(-126, 193, 126, 194, 0x15FFFFFF);

        boolean en = LanguageUtil.isEnglish();
        if (pokeAdventure && ended && (adventurePage != null || adventureMove != null || !adventureEvolutions.isEmpty())) {
            drawAdventureChoices(context);
            return;
        }
        if (ended) {
            // The spectator title wins over the result. The result is matched ignoring case, and
            // an empty or unknown result falls back to the generic ended title.
            String title = spectator ? spectatorResultLabel(en)
                    : "WIN".equalsIgnoreCase(result) ? (en ? "VICTORY!" : "VICTOIRE !")
                    : "CAPTURE".equalsIgnoreCase(result) ? (en ? "CAPTURED!" : "CAPTURÉ !")
                    : "UNAVAILABLE".equalsIgnoreCase(result) ? (en ? "BATTLE INTERRUPTED" : "COMBAT INTERROMPU")
                    : (en ? "BATTLE ENDED" : "COMBAT TERMINÉ");
            context.method_25300(field_22793, title, 0, 42,
                    "WIN".equalsIgnoreCase(result) || "CAPTURE".equalsIgnoreCase(result) ? 0xFF34C759 : 0xFFFFCC00);
            int rewardOffset = 0;
            // The validating label shows only while a confirmation is awaited and is actually
            // being sent; the button is disabled for as long as sending is true.
            String button = spectator ? (en ? "LEAVE" : "QUITTER")
                    : ((awaitingConfirmation && sending) ? (en ? "VALIDATING…" : "VALIDATION…")
                    : (en ? "CONTINUE" : "CONTINUER"));
            drawDsButton(context, -50, 80 + rewardOffset, 50, 115 + rewardOffset, button, 0xFF2A9D8F,
                    !sending);
            if (awaitingConfirmation && !error.isBlank()) {
                List<class_5481> errorLines = field_22793.method_1728(class_2561.method_43470(error), 220);
                int errorY = 128 + rewardOffset;
                // Shows at most three wrapped error lines, 12 pixels apart.
                for (int index = 0; index < Math.min(3, errorLines.size()); index++) {
                    context.method_35719(field_22793, errorLines.get(index), 0, errorY, 0xFFFF7B7B);
                    errorY += 12;
                }
            }
            return;
        }

        if (spectator) {
            context.method_25300(field_22793, en ? "LIVE SPECTATOR MODE" : "MODE SPECTATEUR EN DIRECT", 0, 62, 0xFF78D8FF);
            context.method_25300(field_22793, en ? "Public battle information only"
                    : "Informations publiques du combat uniquement", 0, 82, 0xFFBBBBBB);
            drawDsButton(context, -55, 150, 55, 184, en ? "LEAVE" : "QUITTER", 0xFF457B9D, true);
            return;
        }

        if (confirmForfeit) {
            context.method_25300(field_22793, pokeAdventure && wildEncounter
                    ? (en ? "Try to escape?" : "Tenter de fuir ?")
                    : (en ? "Forfeit this battle?" : "Abandonner ce combat ?"),
                    0, 42, 0xFFFFD166);
            drawDsButton(context, -112, 75, -8, 112, en ? "CANCEL" : "ANNULER", 0xFF2A9D8F, true);
            drawDsButton(context, 8, 75, 112, 112, escapeLabel(en), 0xFFD62828, canEscapeNow());
            return;
        }

        if (request != null && request.has("teamPreview") && request.get("teamPreview").getAsBoolean()) {
            drawDsTeamPreview(context);
            return;
        }

        // A pending target choice or the TARGET menu bypasses both the waiting view and the menu
        // switch and goes straight to drawDsTargets below.
        if (pendingTargetChoice == null && dsMenu != DsMenu.TARGET) {
            if (request == null || commandsLocked(sending, presentationBusy())) {
                // Sending wins over presentationBusy(), which wins over the error text. If none
                // applies, only the escape button is drawn.
                String waiting = sending ? (en ? "Sending action…" : "Envoi de l’action…")
                        : presentationBusy() ? (en ? "Battle in progress…" : "Tour en cours…")
                        : (!error.isBlank() ? error : "");
                if (!waiting.isBlank()) {
                    context.method_25300(field_22793, field_22793.method_27523(waiting,
                                    220), 0, 70,
                            error.isBlank() ? 0xFFBBBBBB : 0xFFFF7B7B);
                }
                drawDsButton(context, -55, 150, 55, 184, escapeLabel(en), 0xFF457B9D, canEscapeNow());
                return;
            }
            switch (dsMenu) {
                case MAIN -> {
                    drawDsButton(context, -90, 25, 90, 95, en ? "FIGHT" : "COMBAT", 0xFFD62828, true);
                    drawDsButton(context, -95, 110, -10, 150, "POKÉMON", 0xFF2A9D8F, true);
                    // The bag is only enabled in PokeAdventure battles.
                    drawDsButton(context, 10, 110, 95, 150, en ? "BAG" : "SAC", 0xFFE76F51, pokeAdventure);
                    drawDsButton(context, -40, 160, 40, 185, en ? "RUN" : "FUITE", 0xFF457B9D, true);
                }
                case MOVES -> drawDsMoves(context);
                case TEAM -> drawDsTeam(context);
                case BAG -> drawDsBag(context);
                case TARGET -> drawDsTargets(context);
            }
            return;
        }
        drawDsTargets(context);
    }

    private void drawAdventureStatPanel(class_332 context, boolean en) {
        if (adventurePage == null) {
            return;
        }
        JsonObject gain = adventurePage.statsGain();
        JsonObject after = adventurePage.statsAfter();
        if (gain == null || after == null) {
            return;
        }
        ModernRenderer.drawRoundedRectWithBorder(context, -112, 8, 224, 40, 4,
                0xE8101826, 0xFF3A5C7A, 1);
        for (int index = 0; index < PokeAdventureBattlePresentation.STAT_KEYS.length; index++) {
            String key = PokeAdventureBattlePresentation.STAT_KEYS[index];
            // Two columns of stats, 108 apart and 11 pixels per row: index 3 sits at left 2, top
            // 23. Values are right-aligned 100 pixels from the label start.
            int left = -106 + (index % 2) * 108;
            int top = 12 + (index / 2) * 11;
            context.method_51433(field_22793, PokeAdventureBattlePresentation.statLabel(key, en), left,
                    top, 0xFFA8C4DA, false);
            int increase = intValue(gain, key, 0);
            // With a gain of 3 and an after value of 45 this reads "+3 45" in green; with no gain
            // it reads "45" in grey.
            String value = (increase > 0 ? "+" + increase + " " : "") + intValue(after, key, 0);
            context.method_51433(field_22793, value, left + 100 - field_22793.method_1727(value), top,
                    increase > 0 ? 0xFF7FE8A8 : 0xFF8A97A6, false);
        }
    }

    private void drawAdventureChoices(class_332 context) {
        boolean en = LanguageUtil.isEnglish();
        if (adventurePage != null) {
            drawAdventureStatPanel(context, en);
            context.method_25300(field_22793, en ? "Click / Enter / Space / E" : "Clic / Entrée / Espace / E",
                    0, 55, 0xFFACC8DD);
            drawDsButton(context, -65, 90, 65, 122, en ? "CONTINUE" : "CONTINUER", 0xFF2A9D8F,
                    !sending && evolutionTicks == 0);
            if (evolutionTicks > 0) {
                // The ring grows as ticks fall: 40 ticks gives radius 8, 20 gives 18, 1 gives 27
                // with integer division.
                ModernRenderer.drawCircle(context, 0, 142, 8 + (40 - evolutionTicks) / 2, 0x7073DFFF);
                // The old form is shown for the first half of the animation, the new form afterwards.
                DsBattleSpriteRepository.SpriteInfo sprite = DsBattleSpriteRepository.find(
                        evolutionTicks > 20 ? evolutionFrom : evolutionTo, "front", evolutionShiny);
                if (sprite != null) {
                    // The source region is a square of side height taken from the texture's
                    // top-left, drawn at no more than 52 pixels.
                    int size = Math.min(52, sprite.height()), source = sprite.height();
                    // Brightness follows the distance from tick 20: 40 ticks gives 1.0, 20 gives 0
                    // (black at the moment the form swaps), 0 gives 1.0 again. Reduced motion
                    // keeps full brightness throughout.
                    float shade = adventureReducedMotion ? 1 : Math.abs(evolutionTicks - 20) / 20f;
                    RenderSystem.setShaderColor(shade, shade, shade, 1);
                    context.method_25293(sprite.id(), -size / 2, 132 - size / 2, size, size, 0, 0, source,
                            source, sprite.width(), sprite.height());
                    // Resets the tint set above; without it, everything drawn later in the frame
                    // would stay darkened.
                    RenderSystem.setShaderColor(1, 1, 1, 1);
                }
            }
        } else if (adventureMove != null) {
            JsonArray moves = adventureMove.getAsJsonArray("moves");
            JsonObject move = object(adventureMove, "move");
            String details = adventureMoveStats(move);
            context.method_25300(field_22793, field_22793.method_27523(details, 242), 0, 13, 0xFF98D3FF);
            String moveId = string(adventureMove, "move_id");
            String description = PokeAdventureBattleText.translated("cobblemon.move." + moveId + ".desc",
                    string(move, "description"));
            // The description is scaled to 0.68 inside a pushed matrix, so a wrap width of 342
            // comes to about 232 screen pixels. The pop must match this push, or later draws keep
            // the scale.
            context.method_51448().method_22903();
            context.method_51448().method_46416(-117, 24, 0);
            context.method_51448().method_22905(.68f, .68f, 1);
            context.method_51433(field_22793, field_22793.method_27523(description, 342), 0, 0, 0xFFBBD0DD, false);
            context.method_51448().method_22909();
            if (adventureForgetSlot >= 0) {
                context.method_25300(field_22793, en ? "Forget this move?" : "Oublier cette attaque ?", 0, 50, 0xFFFFD166);
                // adventureForgetSlot is only set from a click on a drawn slot, below min(4,
                // moves.size()), so this index is in range.
                context.method_25300(field_22793, battleMoveName(moves.get(adventureForgetSlot).getAsString()), 0, 70, 0xFFFFFFFF);
                JsonArray infos = adventureMove.has("current_move_details")
                        ? adventureMove.getAsJsonArray("current_move_details") : new JsonArray();
                // current_move_details may be missing or shorter than moves, so the stats line is
                // drawn only when a matching entry exists.
                if (adventureForgetSlot < infos.size()) {
                    context.method_25300(field_22793, field_22793.method_27523(
                            adventureMoveStats(infos.get(adventureForgetSlot).getAsJsonObject()), 238), 0, 83, 0xFF98D3FF);
                }
                drawDsButton(context, -115, 96, -5, 124, en ? "YES" : "OUI", 0xFF2A9D8F, !sending);
                drawDsButton(context, 5, 96, 115, 124, en ? "BACK" : "RETOUR", 0xFF457B9D, !sending);
            } else {
                for (int i = 0; i < Math.min(4, moves.size()); i++) {
                    int x = i % 2 == 0 ? -117 : 3;
                    int y = 36 + (i / 2) * 43;
                    String label = battleMoveName(moves.get(i).getAsString());
                    drawDsButton(context, x, y, x + 114, y + 35, field_22793.method_27523(label, 103),
                            0xFF35556D, !sending);
                    JsonArray infos = adventureMove.has("current_move_details")
                            ? adventureMove.getAsJsonArray("current_move_details") : new JsonArray();
                    if (i < infos.size()) {
                        context.method_51448().method_22903();
                        context.method_51448().method_46416(x + 4, y + 27, 0);
                        // At 0.58 scale, the 184 wrap width is about 107 pixels, which fits inside
                        // the 114-wide button.
                        context.method_51448().method_22905(.58f, .58f, 1);
                        context.method_51433(field_22793, field_22793.method_27523(
                                adventureMoveStats(infos.get(i).getAsJsonObject()), 184), 0, 0,
                                0xFFAACDDD, false);
                        context.method_51448().method_22909();
                    }
                }
            }
            drawDsButton(context, -85, 138, 85, 165, en ? "DECIDE LATER" : "DÉCIDER PLUS TARD",
                    0xFF686074, !sending);
        } else if (!adventureEvolutions.isEmpty()) {
            JsonObject evolution = adventureEvolutions.get(adventureEvolutionIndex);
            context.method_25300(field_22793,
                    field_22793.method_27523(battleSpeciesName(string(evolution, "to_species")), 226),
                    0, 26, 0xFF95D6FF);
            // The pager and counter appear only when there is more than one evolution to choose
            // from.
            if (adventureEvolutions.size() > 1) {
                drawDsButton(context, -115, 43, -68, 70, "<", 0xFF35556D, !sending);
                context.method_25300(field_22793, (adventureEvolutionIndex + 1) + " / " + adventureEvolutions.size(),
                        0, 52, 0xFFFFFFFF);
                drawDsButton(context, 68, 43, 115, 70, ">", 0xFF35556D, !sending);
            }
            if (evolution.has("assignments") && !evolution.getAsJsonArray("assignments").isEmpty()) {
                context.method_25300(field_22793,
                        en ? "Will leave its laboratory job." : "Quittera son poste au laboratoire.",
                        0, 83, 0xFFFFD166);
            }
            drawDsButton(context, -115, 104, -5, 135, en ? "YES, EVOLVE" : "OUI, ÉVOLUER", 0xFF2A9D8F,
                    !sending);
            drawDsButton(context, 5, 104, 115, 135, en ? "NOT NOW" : "PAS MAINTENANT", 0xFF686074,
                    !sending);
        }
        if (!error.isBlank()) {
            context.method_25300(field_22793, field_22793.method_27523(error, 240), 0, 178, 0xFFFF8A80);
        }
    }

    /**
     * Returns true when the click belongs to the post-battle choices. While a request is being
     * sent or the evolution animation runs, every click is swallowed so nothing is chosen twice.
     */
    private boolean clickAdventureChoices(double x, double y) {
        if (!pokeAdventure || !ended) {
            return false;
        }
        if (sending || evolutionTicks > 0) {
            return true;
        }
        if (adventurePage != null) {
            // Clicks above the bottom screen also continue.
            if (y < 0 || inside(x, y, -65, 90, 130, 32)) {
                continueAfterBattle();
            }
            return true;
        }
        if (adventureMove != null) {
            // Decide later is checked first and sends a null choice, whether or not a slot is
            // being confirmed.
            if (inside(x, y, -85, 138, 170, 27)) {
                chooseAdventureMove(null);
            } else if (adventureForgetSlot >= 0) {
                if (inside(x, y, -115, 96, 110, 28)) {
                    chooseAdventureMove(adventureForgetSlot);
                } else if (inside(x, y, 5, 96, 110, 28)) {
                    adventureForgetSlot = -1;
                }
            } else {
                // The hit boxes must stay in step with the grid drawn in drawAdventureChoices.
                // With / and * evaluated left to right, i / 2 * 43 puts slots 2 and 3 at y 79.
                for (int i = 0; i < Math.min(4, adventureMove.getAsJsonArray("moves").size()); i++) {
                    if (inside(x, y, i % 2 == 0 ? -117 : 3, 36 + i / 2 * 43, 114, 35)) {
                        adventureForgetSlot = i;
                    }
                }
            }
            return true;
        }
        if (!adventureEvolutions.isEmpty()) {
            // The arrow direction comes from the side of the click: the left arrow is at negative
            // x. floorMod wraps, so going left from 0 with three entries lands on 2. Paging and
            // declining are ignored while an evolution operation is set.
            if (inside(x, y, -115, 43, 47, 27) || inside(x, y, 68, 43, 47, 27)) {
                if (evolutionOperation.isBlank()) {
                    adventureEvolutionIndex = Math.floorMod(adventureEvolutionIndex + (x < 0 ? -1 : 1),
                            adventureEvolutions.size());
                }
            } else if (inside(x, y, -115, 104, 110, 31)) {
                chooseAdventureEvolution(true);
            } else if (inside(x, y, 5, 104, 110, 31) && evolutionOperation.isBlank()) {
                chooseAdventureEvolution(false);
            }
            return true;
        }
        return false;
    }

    /**
     * Returns an empty string for a null move. Keys are lowercased with Locale.ROOT so the lookup
     * does not depend on the player's locale, and the raw value is the fallback text.
     */
    private String adventureMoveStats(JsonObject move) {
        if (move == null) {
            return "";
        }
        String type = PokeAdventureBattleText.translated("cobblemon.type."
                + string(move, "type").toLowerCase(Locale.ROOT), string(move, "type"));
        String category = PokeAdventureBattleText.translated("cobblemon.move.category."
                + string(move, "category").toLowerCase(Locale.ROOT), string(move, "category"));
        return type + " / " + category + " · " + (LanguageUtil.isEnglish() ? "Pow " : "Puis ")
                + intValue(move, "power", 0) + " · PP " + intValue(move, "pp", 0);
    }

    private void drawDsMoves(class_332 context) {
        JsonObject active = activeRequest();
        boolean en = LanguageUtil.isEnglish();
        if (active == null || !active.has("moves")) {
            context.method_25300(field_22793, en ? "No legal move" : "Aucune attaque légale",
                    0, 80, 0xFFFF7B7B);
            drawDsButton(context, -42, 165, 42, 190, en ? "BACK" : "RETOUR", 0xFF4A4A52, true);
            return;
        }
        JsonArray moves = active.getAsJsonArray("moves");
        // Four slots are always drawn. Slots beyond the move list are grey, disabled and show a
        // dash.
        for (int index = 0; index < 4; index++) {
            int x1 = (index % 2 == 0) ? -110 : 10;
            int x2 = (index % 2 == 0) ? -10 : 110;
            int y1 = (index / 2 == 0) ? 22 : 92;
            int y2 = y1 + 60;
            JsonObject move = index < moves.size() ? moves.get(index).getAsJsonObject() : null;
            // A move is usable only when it is not flagged disabled and has PP above zero.
            boolean enabled = move != null && !booleanValue(move, "disabled")
                    && intValue(move, "pp", 0) > 0;
            int color = move == null ? 0xFF35353C : dsTypeColor(string(move, "lw_type"));
            drawDsButton(context, x1, y1, x2, y2, "", color, enabled);
            if (move == null) {
                context.method_25300(field_22793, "—", (x1 + x2) / 2, y1 + 24, 0xFF7A7A82);
                continue;
            }
            String moveName = string(move, "move");
            if (moveName.isBlank()) {
                moveName = string(move, "id");
            }
            moveName = battleMoveName(moveName);
            context.method_25300(field_22793, field_22793.method_27523(moveName, 88),
                    (x1 + x2) / 2, y1 + 10, enabled ? 0xFFFFFFFF : 0xFF8A8A92);
            String type = string(move, "lw_type").toUpperCase(Locale.ROOT);
            context.method_51433(field_22793, type, x1 + 7, y1 + 35, 0xFFECECEC, false);
            // Max PP is read from maxpp, then maxPp, then 0.
            String pp = "PP " + intValue(move, "pp", 0) + "/" + intValue(move, "maxpp", intValue(move, "maxPp", 0));
            context.method_51433(field_22793, pp, x2 - 7 - field_22793.method_1727(pp), y1 + 35, 0xFFECECEC, false);
            int power = intValue(move, "lw_power", 0);
            int accuracy = intValue(move, "lw_accuracy", 0);
            // A power or accuracy of zero is shown as a dash instead of a number.
            String details = (en ? "Pow " : "Pui ") + (power == 0 ? "—" : power) + " · "
                    + (en ? "Acc " : "Préc ") + (accuracy == 0 ? "—" : accuracy + "%");
            // The Choice lock text replaces the stats only for a move that is also disabled.
            if (!enabled && "CHOICE_LOCK".equalsIgnoreCase(string(move, "lw_disabled_reason"))) {
                details = en ? "Locked by Choice item" : "Verrouillée par objet Choix";
            }
            context.method_25300(field_22793, details, (x1 + x2) / 2, y1 + 47, 0xFFD7E5EE);
        }
        drawDsButton(context, -116, 160, -42, 189, en ? "BACK" : "RETOUR", 0xFF4A4A52, true);
        List<String> transformations = availableTransformations(active);
        if (!transformations.isEmpty()) {
            // Until one is selected, the button shows the first available transformation. The
            // colour shows whether a selection is active.
            String kind = selectedTransformation.isBlank() ? transformations.getFirst() : selectedTransformation;
            drawDsButton(context, 42, 160, 116, 189, transformationLabel(kind),
                    selectedTransformation.isBlank() ? 0xFF6A4083 : 0xFFFFA000, true);
        }
    }
}
