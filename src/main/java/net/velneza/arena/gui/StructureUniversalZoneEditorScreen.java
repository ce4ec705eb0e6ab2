/*
 * Edits the ordered cards of a quest step's universal zone trigger: an entry list and an exit
 * list, or, in branch mode, the SI or SINON child list of one CONDITION card. Branch mode is a
 * nested copy of this screen, opened one level deeper each time. method_25426 rebuilds the
 * widgets, and refreshDetail loads the selected card's config into up to eight reusable text
 * fields. sync writes those fields back into that config, and every path that changes the
 * selection, rebuilds the widgets or opens another screen calls it first so typed text is kept.
 * save syncs, checks count limits, unique ids and per-card problems, then writes the zone to the
 * step or passes the edited list back to the enclosing editor.
 */
package net.velneza.arena.gui;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.UUID;
import java.util.function.Consumer;

import net.velneza.arena.ArenaDefinition;
import net.velneza.arena.ArenaJson;
import net.velneza.arena.ArenaQuestStep;
import net.velneza.arena.StructureDialogueDraft;
import net.velneza.arena.StructureEditMode;
import net.velneza.arena.StructureUniversalZoneConfig;
import net.velneza.client.gui.AdminSelectionScreen;
import net.velneza.client.gui.LeagueUI;
import net.velneza.client.gui.LibrarySelectionScreen;
import net.velneza.client.phone.rendering.ModernRenderer;
import net.velneza.npc.DialoguePokemonModel;
import net.velneza.npc.NpcCache;
import net.velneza.world.WorldObjectCache;
import net.minecraft.class_2561;
import net.minecraft.class_332;
import net.minecraft.class_342;
import net.minecraft.class_437;

/** Stack ordonnée de cartes d'interaction avec aperçu et actions typées. */
public final class StructureUniversalZoneEditorScreen extends class_437 {
    /**
     * Number of reusable input rows; each card type fills at most indices 0 to 7, and labels and
     * hints are parallel arrays of the same size.
     */
    private static final int FIELDS = 8;
    /**
     * Vertical pitch in pixels shared by list rows, field rows and side buttons; the click and
     * scroll hit tests repeat the same row arithmetic as drawCardList, so all of them must keep
     * using this value.
     */
    private static final int ROW_H = 26;

    private final class_437 parent;
    private final ArenaDefinition arena;
    private final ArenaQuestStep step;
    /**
     * Parsed from the step in both constructors; in branch mode cards() edits branchActions
     * instead, and save does not write this zone back to the step.
     */
    private final StructureUniversalZoneConfig zone;
    /**
     * Non-null only in branch mode; editBranch builds this list fresh from the JSON array, and
     * save hands a copy of it to branchCallback.
     */
    private final List<StructureUniversalZoneConfig.Action> branchActions;
    private final Consumer<List<StructureUniversalZoneConfig.Action>> branchCallback;
    private final String branchTitle;
    /**
     * JSON text captured before any edit; method_25419 compares it with signature() to decide
     * whether to ask for confirmation before leaving.
     */
    private final String initialSignature;
    /**
     * 0 for the top-level screen and one more for each nested branch; actionItems stops offering
     * CONDITION once it reaches 4.
     */
    private final int conditionDepth;
    /**
     * Chooses the exit list over the entry list; it has no effect in branch mode because cards()
     * checks branchMode() first.
     */
    private boolean activeExit;
    private final class_342[] fields = new class_342[FIELDS];
    private final String[] labels = new String[FIELDS];
    private final String[] hints = new String[FIELDS];
    /**
     * Index into cards(), or -1 for no selection; current() bounds-checks it, so an index left
     * stale by a removal yields null instead of throwing.
     */
    private int selected = -1;
    /**
     * Index of the first card drawn in the list; the scroll handler keeps it within 0 to size
     * minus visible rows.
     */
    private int scroll;
    /**
     * Panel origin and column sizes; the defaults are replaced in method_25426 from the actual
     * screen size.
     */
    private int px, py, w = 820, h = 446, listW = 240, detailW = 540;
    /**
     * Shown at the bottom of the panel; save sets it on failure and a click on a list row clears
     * it.
     */
    private String error = "";
    /**
     * Reset at the start of each frame, set by hover checks while drawing, and drawn last so it
     * sits above the widgets.
     */
    private String tooltip = "";
    private ArenaModernButton addBtn, upBtn, downBtn, removeBtn, entryTabBtn, exitTabBtn, saveBtn, cancelBtn, enabledBtn;
    private ArenaModernButton typeBtn, primaryBtn, secondaryBtn, tertiaryBtn;

    /**
     * Top-level editor for the step's own zone, with no branch list and depth 0.
     */
    public StructureUniversalZoneEditorScreen(class_437 parent, ArenaDefinition arena, ArenaQuestStep step) {
        super(class_2561.method_43470("Déclencheur universel"));
        this.parent = parent;
        this.arena = arena;
        this.step = step;
        this.zone = StructureUniversalZoneConfig.from(step);
        this.branchActions = null;
        this.branchCallback = null;
        this.branchTitle = "";
        // Serialized right after parsing, so closing without edits compares equal and returns
        // straight to the parent.
        this.initialSignature = zone.toJson().toString();
        this.conditionDepth = 0;
    }

    /**
     * Branch-mode editor used only by editBranch; the title becomes the heading, and depth limits
     * further CONDITION nesting.
     */
    private StructureUniversalZoneEditorScreen(class_437 parent, ArenaDefinition arena, ArenaQuestStep step,
                                               List<StructureUniversalZoneConfig.Action> actions,
                                               Consumer<List<StructureUniversalZoneConfig.Action>> callback,
                                               String title,
                                               int conditionDepth) {
        super(class_2561.method_43470(title));
        this.parent = parent;
        this.arena = arena;
        this.step = step;
        this.zone = StructureUniversalZoneConfig.from(step);
        this.branchActions = actions;
        this.branchCallback = callback;
        this.branchTitle = title;
        // Built with the same Gson serialization that signature() uses in branch mode, so the two
        // strings are comparable.
        this.initialSignature = actionsSignature(actions);
        this.conditionDepth = conditionDepth;
    }

    private boolean branchMode() {
        return branchActions != null;
    }

    private List<StructureUniversalZoneConfig.Action> cards() {
        // Returns the live list, not a copy, so add, move and remove change the zone or branch
        // list directly.
        return branchMode() ? branchActions : activeExit ? zone.exitActions : zone.actions;
    }

    /**
     * Recomputes the layout from the screen size and recreates every widget. Add, move, remove,
     * tab switch, type change and the condition and branch callbacks re-run it after each
     * structural change. The fields are recreated empty and refreshDetail refills them from the
     * selected card's config, so text typed but not yet synced is lost if a caller skips sync
     * first.
     */
    @Override
    protected void method_25426() {
        method_37067();
        // Panel size is capped at 840 by 460 and keeps a 10 pixel margin on each side; for
        // example, a 700 pixel wide screen gives w = 680.
        w = Math.min(840, field_22789 - 20);
        h = Math.min(460, field_22790 - 20);
        px = (field_22789 - w) / 2;
        py = (field_22790 - h) / 2;
        // List column is 35 percent of the usable width, clamped to 180 to 260; for w = 840, 802 *
        // 0.35 = 280 is clamped to 260, so detailW = 840 - 260 - 36 = 544.
        listW = Math.max(180, Math.min(260, (int) ((w - 38) * 0.35f)));
        detailW = w - listW - 36;
        // Left edge of the detail column: 14 pixel panel margin, then the list, then a 10 pixel
        // gap; layoutSideButtons, render and drawCardDetail recompute the same value.
        int dx = px + 14 + listW + 10;

        // The add button takes the list width left over after the three 24 pixel buttons and their
        // gaps, which end 80 pixels after it.
        int addWidth = listW - 84;
        addBtn = new ArenaModernButton(px + 14, py + 38, addWidth, 20, class_2561.method_43470("＋ Carte"), b -> chooseNewAction(), 0);
        upBtn = new ArenaModernButton(px + 14 + addWidth + 4, py + 38, 24, 20, class_2561.method_43470("↑"), b -> move(-1), 2);
        downBtn = new ArenaModernButton(px + 14 + addWidth + 30, py + 38, 24, 20, class_2561.method_43470("↓"), b -> move(1), 2);
        removeBtn = new ArenaModernButton(px + 14 + addWidth + 56, py + 38, 24, 20, class_2561.method_43470("×"), b -> remove(), 1);
        method_37063(addBtn);
        method_37063(upBtn);
        method_37063(downBtn);
        method_37063(removeBtn);
        // Entry and exit tabs exist only at the top level; a branch edits a single list.
        if (!branchMode()) {
            entryTabBtn = new ArenaModernButton(px + 14, py + 10, 120, 20,
                    class_2561.method_43470((activeExit ? "§7" : "§b") + "Entrée (" + zone.actions.size() + ")"),
                    b -> {
                        // Syncs before switching so the selected card's text is saved into the
                        // list being left; selection and scroll reset because indexes refer to the
                        // other list.
                        sync();
                        activeExit = false;
                        selected = -1;
                        scroll = 0;
                        // Rebuilding refreshes both tab labels with their card counts and swaps
                        // which tab is highlighted.
                        method_25426();
                    }, activeExit ? 2 : 0);
            exitTabBtn = new ArenaModernButton(px + 138, py + 10, 120, 20,
                    class_2561.method_43470((activeExit ? "§b" : "§7") + "Sortie (" + zone.exitActions.size() + ")"),
                    b -> {
                        sync();
                        activeExit = true;
                        selected = -1;
                        scroll = 0;
                        method_25426();
                    }, activeExit ? 0 : 2);
            method_37063(entryTabBtn);
            method_37063(exitTabBtn);
        }

        saveBtn = new ArenaModernButton(px + 14, py + h - 30, 150, 22, class_2561.method_43470("💾 Enregistrer la zone"), b -> save(), 0);
        cancelBtn = new ArenaModernButton(px + w - 14 - 90, py + h - 30, 90, 22, class_2561.method_43470("Annuler"), b -> method_25419(), 2);
        method_37063(saveBtn);
        method_37063(cancelBtn);

        // Toggles the selected card; sync runs first because refreshDetail reloads every field
        // from config, which would discard unsynced text.
        enabledBtn = new ArenaModernButton(dx + 4, py + 38, 120, 20, class_2561.method_43470(""), b -> {
            sync();
            if (current() != null) {
                current().enabled = !current().enabled;
            }
            refreshDetail();
        }, 2);
        typeBtn = new ArenaModernButton(dx + 130, py + 38, 140, 20, class_2561.method_43470("Type"), b -> chooseType(), 2);
        method_37063(enabledBtn);
        method_37063(typeBtn);

        int labelW = 95;
        int fieldX = dx + labelW + 10;
        int fieldW = detailW - labelW - 20;
        // Rows 4 to 7 accept 1000 characters and rows 0 to 3 accept 500; every field starts empty
        // and hidden until refreshDetail shows the rows used by the card's type.
        for (int i = 0; i < FIELDS; i++) {
            fields[i] = new class_342(field_22793, fieldX, py + 68 + i * ROW_H, fieldW, 18, class_2561.method_43473());
            fields[i].method_1880(i >= 4 ? 1000 : 500);
            method_37063(fields[i]);
        }
        int sideWidth = 86;
        int sideX = dx + detailW - sideWidth - 8;
        // These positions are provisional; layoutSideButtons moves the visible side buttons into
        // consecutive rows.
        primaryBtn = new ArenaModernButton(sideX, py + 68, sideWidth, 20, class_2561.method_43470("Choisir…"), b -> primary(), 2);
        secondaryBtn = new ArenaModernButton(sideX, py + 94, sideWidth, 20, class_2561.method_43470("Éditer"), b -> secondary(), 2);
        tertiaryBtn = new ArenaModernButton(sideX, py + 120, sideWidth, 20, class_2561.method_43470("Vider"), b -> tertiary(), 2);
        method_37063(primaryBtn);
        method_37063(secondaryBtn);
        method_37063(tertiaryBtn);
        refreshDetail();
    }

    private StructureUniversalZoneConfig.Action current() {
        return selected >= 0 && selected < cards().size() ? cards().get(selected) : null;
    }

    /**
     * Syncs the current card, then opens the type picker; the callback appends a card of the
     * chosen type, selects it and seeds its defaults.
     */
    private void chooseNewAction() {
        sync();
        field_22787.method_1507(new AdminSelectionScreen(
                this, "Nouvelle carte d'interaction", actionItems(),
                id -> {
                    // Set before the add, so it equals the index the new card takes; with 3 cards
                    // the new one becomes index 3.
                    selected = cards().size();
                    StructureUniversalZoneConfig.Action action = new StructureUniversalZoneConfig.Action();
                    action.type = id;
                    // The new card's order is its list position at the time it is added.
                    action.order = cards().size();
                    cards().add(action);
                    applyDefaults(action);
                    method_25426();
                }));
    }

    /**
     * Changing the type replaces the config with a fresh object plus the new type's defaults,
     * since keys of the old type have no meaning for the new one.
     */
    private void chooseType() {
        if (current() == null) {
            return;
        }
        sync();
        field_22787.method_1507(new AdminSelectionScreen(
                this, "Type de carte", actionItems(),
                id -> {
                    // current() is resolved when the picker returns; selected is not changed while
                    // the picker is open, so it still targets the same card.
                    current().type = id;
                    current().config = new JsonObject();
                    applyDefaults(current());
                    method_25426();
                }));
    }

    /**
     * Offers every known action type except CONDITION once nesting depth reaches 4; for example,
     * the screen opened from a third-level branch has depth 3 and still offers it, but its own
     * branches do not.
     */
    private List<LibrarySelectionScreen.SelectionItem> actionItems() {
        return StructureUniversalZoneConfig.ACTION_TYPES.stream()
                .filter(type -> !"CONDITION".equals(type) || conditionDepth < 4)
                .map(type -> new LibrarySelectionScreen.SelectionItem(type, label(type), help(type)))
                .toList();
    }

    /**
     * Seeds type-specific keys into the card's config; types without a case keep the config
     * unchanged. Several values match the fallbacks in sync, so clearing such a field brings back
     * the same default.
     */
    private void applyDefaults(StructureUniversalZoneConfig.Action action) {
        JsonObject config = action.config;
        switch (action.type) {
            case "SHOW_TITLE" -> {
                config.addProperty("title_color", "#ffaa00");
                config.addProperty("description_color", "#ffff55");
                config.addProperty("duration_ticks", 60);
            }
            case "SHOW_MESSAGE" -> config.addProperty("color", "#ff55ff");
            case "OPEN_DIALOGUE" -> {
                config.addProperty("box_style", "DEFAULT");
                config.addProperty("speaker_mode", "BOUND_NPC_3D");
            }
            case "PLAY_SOUND", "PLAY_MUSIC" -> {
                config.addProperty("volume", 1);
                config.addProperty("pitch", 1);
                config.addProperty("radius", 32);
                config.addProperty("play_mode", "PLAY_MUSIC".equals(action.type) ? "TRANSITION" : "ONE_SHOT");
            }
            case "DOOR_CODE" -> {
                // A new DOOR_CODE card uses its own id as link id; sync adds the same value if the
                // key is later missing.
                config.addProperty("link_id", action.id);
                config.add("doors", new JsonArray());
            }
            case "CAMERA_SHAKE" -> {
                config.addProperty("intensity", 0.5);
                config.addProperty("duration_seconds", 1);
            }
            case "TOGGLE_COMPONENT_GROUP" -> config.addProperty("mode", "TOGGLE");
            case "INCREMENT_COUNTER" -> config.addProperty("amount", 1);
            // A new CONDITION starts with one VARIABLE leaf and two empty branches; problems still
            // reports it until at least one branch holds an action.
            case "CONDITION" -> {
                JsonObject expression = new JsonObject();
                expression.addProperty("type", "VARIABLE");
                expression.addProperty("key", "structure.flag");
                expression.addProperty("operator", "EQ");
                expression.addProperty("value", true);
                config.add("expression", expression);
                config.add("if_actions", new JsonArray());
                config.add("else_actions", new JsonArray());
            }
            default -> {
            }
        }
    }

    /**
     * Moves the selected card by delta, clamped to the list bounds. For example, with 3 cards,
     * moving index 0 by -1 gives target 0, which equals selected, so nothing happens; moving index
     * 1 by +1 removes it and reinserts it at index 2, the end.
     */
    private void move(int delta) {
        sync();
        if (current() == null) {
            return;
        }
        int target = Math.max(0, Math.min(cards().size() - 1, selected + delta));
        if (target == selected) {
            return;
        }
        // Removing first and then inserting at the target gives the intended neighbour swap in
        // either direction, because the target is clamped to the list size before the removal.
        cards().add(target, cards().remove(selected));
        selected = target;
        // Runs after each reorder and removal so order values are recomputed from the new
        // positions.
        StructureUniversalZoneConfig.normalizeOrder(cards());
        method_25426();
    }

    /**
     * No sync is needed because the selected card is discarded; the selection is cleared so the
     * detail pane empties.
     */
    private void remove() {
        if (current() == null) {
            return;
        }
        cards().remove(selected);
        selected = -1;
        StructureUniversalZoneConfig.normalizeOrder(cards());
        method_25426();
    }

    /**
     * Hides and empties every field and clears labels and hints, then shows only the rows that the
     * card's type fills through set. The move, remove, type and enabled buttons follow whether a
     * card is selected; side buttons start hidden and each type turns on the ones it uses. Values
     * come from config, so callers sync before calling this.
     */
    private void refreshDetail() {
        boolean hasAction = current() != null;
        for (class_342 field : fields) {
            field.field_22764 = false;
            field.method_1852("");
        }
        for (int i = 0; i < FIELDS; i++) {
            labels[i] = "";
            hints[i] = "";
        }
        // Chained assignment gives all five buttons the same visibility as hasAction.
        typeBtn.field_22764 = enabledBtn.field_22764 = upBtn.field_22764 = downBtn.field_22764 = removeBtn.field_22764 = hasAction;
        primaryBtn.field_22764 = secondaryBtn.field_22764 = tertiaryBtn.field_22764 = false;
        if (!hasAction) {
            return;
        }
        StructureUniversalZoneConfig.Action action = current();
        JsonObject config = action.config;
        enabledBtn.method_25355(class_2561.method_43470(action.enabled ? "§a☑ Carte active" : "§7☐ Carte inactive"));
        typeBtn.method_25355(class_2561.method_43470(label(action.type)));
        switch (action.type) {
            case "SHOW_TITLE" -> {
                set(0, "Titre FR", str(config, "title_fr"), "Affiché au centre de l'écran.");
                set(1, "Titre EN", str(config, "title_en"), "Traduction anglaise du titre.");
                set(2, "Couleur titre", str(config, "title_color"), "Format #RRGGBB.");
                set(3, "Durée (ticks)", str(config, "duration_ticks"), "Entre 10 et 400 ticks (20 ticks = 1 s).");
                set(4, "Description FR", str(config, "description_fr"), "Sous-titre facultatif, retour à la ligne automatique.");
                set(5, "Description EN", str(config, "description_en"), "Traduction anglaise de la description.");
                set(6, "Couleur description", str(config, "description_color"), "Format #RRGGBB.");
            }
            case "SHOW_MESSAGE" -> {
                set(0, "Message FR", str(config, "text_fr"), "Affiché dans le chat, précédé de >.");
                set(1, "Message EN", str(config, "text_en"), "Traduction anglaise du message.");
                set(2, "Couleur", str(config, "color"), "Format #RRGGBB.");
            }
            case "OPEN_DIALOGUE" -> {
                set(0, "Dialogue", str(config, "dialogue_id"), "Dialogue de cette Structure.");
                set(1, "Intervenant", str(config, "speaker_mode"), "Qui parle dans la boîte de dialogue.");
                set(2, "Espèce / sprite", str(config, "speaker_id"), "Espèce Pokémon, sprite de dresseur, ou PNJ lié.");
                // For dialogues, primary picks an existing dialogue, secondary opens the dialogue
                // editor and tertiary picks the speaker mode.
                primaryBtn.field_22764 = secondaryBtn.field_22764 = true;
                primaryBtn.method_25355(class_2561.method_43470("Choisir…"));
                secondaryBtn.method_25355(class_2561.method_43470("Éditer"));
                tertiaryBtn.field_22764 = true;
                tertiaryBtn.method_25355(class_2561.method_43470("Intervenant"));
            }
            case "PLAY_SOUND", "PLAY_MUSIC" -> {
                set(0, "Ressource audio", str(config, "sound_id"), "Identifiant du catalogue Audio de la Structure.");
                set(1, "Volume (0–1)", str(config, "volume"), "1 = volume complet.");
                set(2, "Pitch (0.25–4)", str(config, "pitch"), "1 = hauteur normale.");
                set(3, "Portée (blocs)", str(config, "radius"), "Distance d'audition, 0 à 256.");
                set(4, "Mode", str(config, "play_mode"), "ONE_SHOT, LOOP ou TRANSITION.");
                primaryBtn.field_22764 = true;
                primaryBtn.method_25355(class_2561.method_43470("Catalogue"));
            }
            case "PLAY_CINEMATIC" -> {
                set(0, "Étape cinématique", str(config, "step_id"), "Étape CINEMATIC du graphe jouée par la zone.");
                primaryBtn.field_22764 = secondaryBtn.field_22764 = true;
                primaryBtn.method_25355(class_2561.method_43470("Choisir…"));
                // With no step chosen, the button reads as creating one, because editCinematic
                // creates a CINEMATIC step when the id matches none.
                secondaryBtn.method_25355(class_2561.method_43470(str(config, "step_id").isBlank() ? "Nouvelle" : "Éditer"));
            }
            case "COMPLETE_STEP" -> {
                set(0, "Étape à valider", str(config, "step_id"), "Étape du graphe marquée comme faite.");
                primaryBtn.field_22764 = true;
                primaryBtn.method_25355(class_2561.method_43470("Choisir…"));
            }
            case "OPEN_RECEPTION" -> {
                set(0, "PNJ de réception", str(config, "npc_id"), "PNJ de la Structure qui accueille le joueur.");
                set(1, "Dialogue (facultatif)", str(config, "dialogue_id"), "Si vide, l'accueil standard s'ouvre.");
                primaryBtn.field_22764 = secondaryBtn.field_22764 = true;
                primaryBtn.method_25355(class_2561.method_43470("PNJ…"));
                secondaryBtn.method_25355(class_2561.method_43470("Dialogue…"));
            }
            case "DOOR_CODE" -> {
                set(0, "Moniteur de code", str(config, "monitor_id"), "PC ou document qui révèle le code au joueur.");
                set(1, "Portes liées", doors(config), "Portes ouvertes par un code correct.");
                set(2, "Étape requise", str(config, "required_step_id"), "Facultatif : étape à valider avant la saisie.");
                set(3, "Refus FR", str(config, "failure_text_fr"), "Message affiché en cas de refus.");
                set(4, "Refus EN", str(config, "failure_text_en"), "Traduction anglaise du refus.");
                set(5, "Condition · clé", conditionPart(config, 0), "Variable de visite exigée avant la saisie.");
                set(6, "Condition · opérateur", conditionPart(config, 1), "EQUALS, NOT_EQUALS, GREATER_OR_EQUAL ou EXISTS.");
                set(7, "Condition · valeur", conditionPart(config, 2), "Valeur comparée, vide pour EXISTS.");
                primaryBtn.field_22764 = secondaryBtn.field_22764 = tertiaryBtn.field_22764 = true;
                primaryBtn.method_25355(class_2561.method_43470("Moniteur…"));
                secondaryBtn.method_25355(class_2561.method_43470("＋ Porte"));
                tertiaryBtn.method_25355(class_2561.method_43470("Vider"));
            }
            case "CAMERA_SHAKE" -> {
                set(0, "Intensité (0–5)", str(config, "intensity"), "Amplitude de la secousse.");
                set(1, "Durée (s)", str(config, "duration_seconds"), "Entre 0,1 et 30 secondes.");
            }
            case "TOGGLE_COMPONENT_GROUP" -> {
                set(0, "Groupe", str(config, "group_id"), "Identifiant du groupe de portes.");
                set(1, "Mode", str(config, "mode"), "OPEN, CLOSE ou TOGGLE.");
            }
            case "SET_VARIABLE" -> {
                set(0, "Variable", str(config, "key"), "Clé enregistrée dans la visite ou la tentative.");
                set(1, "Valeur", str(config, "value"), "Texte, nombre, true ou false.");
            }
            case "INCREMENT_COUNTER" -> {
                set(0, "Compteur", str(config, "key"), "Clé numérique incrémentée.");
                set(1, "Quantité", str(config, "amount"), "Valeur ajoutée, négative pour décrémenter.");
            }
            // The payload is shown as serialized JSON, "{}" when absent; sync parses it back into
            // an object.
            case "CUSTOM" -> {
                set(0, "Événement", str(config, "event"), "Identifiant d'événement avancé.");
                set(1, "Payload JSON", config.has("payload") ? config.get("payload").toString() : "{}", "Objet JSON borné à 4000 caractères.");
            }
            // A CONDITION card has no text rows; its expression and both branches are edited only
            // through the three side buttons.
            case "CONDITION" -> {
                primaryBtn.field_22764 = secondaryBtn.field_22764 = tertiaryBtn.field_22764 = true;
                primaryBtn.method_25355(class_2561.method_43470("Condition…"));
                secondaryBtn.method_25355(class_2561.method_43470("Actions SI…"));
                tertiaryBtn.method_25355(class_2561.method_43470("Actions SINON…"));
            }
            default -> {
            }
        }
        // Runs after the visibility of each side button is decided, since stacking depends on
        // which are shown.
        layoutSideButtons();
    }

    /**
     * Fills one row and makes it visible; a null value shows as empty, and drawCardDetail draws a
     * label only for visible rows with a non-blank label.
     */
    private void set(int i, String label, String value, String hint) {
        labels[i] = label;
        hints[i] = hint;
        fields[i].method_1852(value == null ? "" : value);
        fields[i].field_22764 = true;
    }

    /**
     * Stacks the visible side buttons into rows 0, 1, 2 and narrows the same number of fields so
     * they end 8 pixels before the buttons. For DOOR_CODE, all three buttons show, so fields 0 to
     * 2 are narrowed and fields 3 to 7 keep the full width.
     */
    private void layoutSideButtons() {
        int dx = px + 14 + listW + 10;
        int sideWidth = 86;
        int sideX = dx + detailW - sideWidth - 8;
        int labelW = 95;
        int fieldX = dx + labelW + 10;
        int fieldW = detailW - labelW - 20;
        int visibleButtons = 0;
        ArenaModernButton[] buttons = {primaryBtn, secondaryBtn, tertiaryBtn};
        for (ArenaModernButton button : buttons) {
            if (button.field_22764) {
                button.method_48229(sideX, py + 68 + visibleButtons * ROW_H);
                visibleButtons++;
            }
        }
        for (int i = 0; i < FIELDS; i++) {
            fields[i].method_25358(i < visibleButtons ? sideX - fieldX - 8 : fieldW);
        }
    }

    /**
     * Inverse of refreshDetail: copies the visible rows of the selected card back into its config
     * by type. Text is trimmed, blank text falls back to the type default where one is given, and
     * numbers that fail to parse fall back the same way. Does nothing without a selection.
     */
    private void sync() {
        StructureUniversalZoneConfig.Action action = current();
        if (action == null) {
            return;
        }
        JsonObject config = action.config;
        switch (action.type) {
            case "SHOW_TITLE" -> {
                put(config, "title_fr", 0);
                put(config, "title_en", 1);
                put(config, "title_color", 2, "#ffaa00");
                number(config, "duration_ticks", 3, 60);
                put(config, "description_fr", 4);
                put(config, "description_en", 5);
                put(config, "description_color", 6, "#ffff55");
            }
            case "SHOW_MESSAGE" -> {
                put(config, "text_fr", 0);
                put(config, "text_en", 1);
                put(config, "color", 2, "#ff55ff");
            }
            case "OPEN_DIALOGUE" -> {
                put(config, "dialogue_id", 0);
                put(config, "speaker_mode", 1, "BOUND_NPC_3D");
                put(config, "speaker_id", 2);
                // box_style has no input row, so it is only added if absent and otherwise left as
                // loaded.
                if (!config.has("box_style")) {
                    config.addProperty("box_style", "DEFAULT");
                }
            }
            case "PLAY_SOUND", "PLAY_MUSIC" -> {
                put(config, "sound_id", 0);
                number(config, "volume", 1, 1);
                number(config, "pitch", 2, 1);
                number(config, "radius", 3, 32);
                put(config, "play_mode", 4, "PLAY_MUSIC".equals(action.type) ? "TRANSITION" : "ONE_SHOT");
            }
            case "PLAY_CINEMATIC", "COMPLETE_STEP" -> put(config, "step_id", 0);
            case "OPEN_RECEPTION" -> {
                put(config, "npc_id", 0);
                put(config, "dialogue_id", 1);
            }
            case "DOOR_CODE" -> {
                put(config, "monitor_id", 0);
                // Rebuilds the whole doors array from the comma list, so each door object holds
                // only world_object_id; for example, " a, ,b" becomes two doors, a and b.
                JsonArray doors = new JsonArray();
                for (String id : fields[1].method_1882().split(",")) {
                    String clean = id.trim();
                    if (!clean.isBlank()) {
                        JsonObject door = new JsonObject();
                        door.addProperty("world_object_id", clean);
                        doors.add(door);
                    }
                }
                config.add("doors", doors);
                // The link id is written only when absent, so an existing one survives every sync.
                if (!config.has("link_id")) {
                    config.addProperty("link_id", action.id);
                }
                put(config, "required_step_id", 2);
                put(config, "failure_text_fr", 3);
                put(config, "failure_text_en", 4);
                // A blank key removes the condition entirely. Otherwise the operator is
                // upper-cased and defaults to EQUALS; for example, key "tries", operator
                // "greater_or_equal" and value "3" give {key:"tries", operator:"GREATER_OR_EQUAL",
                // value:3.0}.
                String key = fields[5].method_1882().trim();
                if (key.isBlank()) {
                    config.remove("condition");
                } else {
                    JsonObject condition = new JsonObject();
                    condition.addProperty("key", key);
                    String operator = fields[6].method_1882().trim().toUpperCase(Locale.ROOT);
                    condition.addProperty("operator", operator.isBlank() ? "EQUALS" : operator);
                    String value = fields[7].method_1882().trim();
                    // The value is left out for EXISTS, compared after upper-casing so "exists"
                    // also counts, and also when blank.
                    if (!"EXISTS".equals(operator) && !value.isBlank()) {
                        addScalar(condition, "value", value);
                    }
                    config.add("condition", condition);
                }
            }
            case "CAMERA_SHAKE" -> {
                number(config, "intensity", 0, 0.5);
                number(config, "duration_seconds", 1, 1);
            }
            case "TOGGLE_COMPONENT_GROUP" -> {
                put(config, "group_id", 0);
                put(config, "mode", 1, "TOGGLE");
            }
            case "SET_VARIABLE" -> {
                put(config, "key", 0);
                put(config, "value", 1);
            }
            case "INCREMENT_COUNTER" -> {
                put(config, "key", 0);
                number(config, "amount", 1, 1);
            }
            case "CUSTOM" -> {
                put(config, "event", 0);
                // The payload must parse as a JSON object; invalid text, or valid JSON that is not
                // an object such as "[1]", is replaced by an empty object, which the next
                // refreshDetail shows as "{}".
                try {
                    config.add("payload", JsonParser.parseString(fields[1].method_1882()).getAsJsonObject());
                } catch (Exception ignored) {
                    config.add("payload", new JsonObject());
                }
            }
            // Only ensures both branch arrays exist; the expression and child actions are changed
            // through editCondition and editBranch, not through text rows.
            case "CONDITION" -> {
                if (!config.has("if_actions")) {
                    config.add("if_actions", new JsonArray());
                }
                if (!config.has("else_actions")) {
                    config.add("else_actions", new JsonArray());
                }
            }
            default -> {
            }
        }
    }

    /**
     * Stores the field's trimmed text under key; blank text is stored as an empty string, so the
     * key stays present.
     */
    private void put(JsonObject object, String key, int field) {
        put(object, key, field, "");
    }

    private void put(JsonObject object, String key, int field, String fallback) {
        String value = fields[field].method_1882().trim();
        object.addProperty(key, value.isBlank() ? fallback : value);
    }

    /**
     * Stores the parsed value as a double, so "20" is kept as 20.0 and shows back as "20.0"; blank
     * or unparseable text such as "abc" stores the fallback instead.
     */
    private void number(JsonObject object, String key, int field, double fallback) {
        try {
            object.addProperty(key, Double.parseDouble(fields[field].method_1882().trim()));
        } catch (Exception ignored) {
            object.addProperty(key, fallback);
        }
    }

    /**
     * Picks the JSON type from the text: "true" or "false" in any case become booleans, numeric
     * text becomes a double, and anything else stays a string; for example, "TRUE" gives true, "3"
     * gives 3.0 and "red" gives "red".
     */
    private static void addScalar(JsonObject object, String key, String value) {
        if ("true".equalsIgnoreCase(value) || "false".equalsIgnoreCase(value)) {
            object.addProperty(key, Boolean.parseBoolean(value));
            return;
        }
        try {
            object.addProperty(key, Double.parseDouble(value));
        } catch (NumberFormatException exception) {
            object.addProperty(key, value);
        }
    }

    /**
     * Dispatches the first side button by card type after syncing; each picker callback writes its
     * result into a field and syncs again, so the choice reaches the config and survives the next
     * rebuild.
     */
    private void primary() {
        if (current() == null) {
            return;
        }
        sync();
        switch (current().type) {
            case "OPEN_DIALOGUE" -> chooseDialogue(0);
            case "OPEN_RECEPTION" -> chooseNpc(0);
            case "PLAY_SOUND", "PLAY_MUSIC" ->
                    field_22787.method_1507(new ArenaSoundLibraryScreen(this, arena, id -> {
                        fields[0].method_1852(id);
                        sync();
                    }));
            case "PLAY_CINEMATIC" -> chooseStep(true);
            case "COMPLETE_STEP" -> chooseStep(false);
            case "DOOR_CODE" -> chooseWorldObject(true);
            case "CONDITION" -> editCondition();
            default -> {
            }
        }
    }
    /**
     * Second side button: edit dialogue, pick the reception dialogue into row 1, edit or create
     * the cinematic, add a door, or edit the SI branch.
     */
    private void secondary() {
        if (current() == null) return;
        sync();
        switch (current().type) {
            case "OPEN_DIALOGUE" -> editDialogue();
            case "OPEN_RECEPTION" -> chooseDialogue(1);
            case "PLAY_CINEMATIC" -> editCinematic();
            case "DOOR_CODE" -> chooseWorldObject(false);
            case "CONDITION" -> editBranch("if_actions", "Actions SI");
            default -> {
            }
        }
    }

    /**
     * Third side button: edit the SINON branch, clear the door list, or choose the dialogue
     * speaker mode; clearing the doors then syncing stores an empty doors array.
     */
    private void tertiary() {
        if (current() == null) {
            return;
        }
        sync();
        if ("CONDITION".equals(current().type)) {
            editBranch("else_actions", "Actions SINON");
        } else if ("DOOR_CODE".equals(current().type)) {
            fields[1].method_1852("");
            sync();
        } else if ("OPEN_DIALOGUE".equals(current().type)) {
            chooseSpeakerMode();
        }
    }
    
    /**
     * Offers the fixed set of speaker modes; the chosen id goes into row 1, which sync stores as
     * speaker_mode.
     */
    private void chooseSpeakerMode() {
        List<LibrarySelectionScreen.SelectionItem> items = List.of(
                new LibrarySelectionScreen.SelectionItem(
                        "BOUND_NPC_3D", "PNJ lié (3D)",
                        "Rend le PNJ de la Structure indiqué dans Espèce / sprite."),
                new LibrarySelectionScreen.SelectionItem(
                        "PLAYER", "Joueur",
                        "Rend le joueur qui déclenche la zone."),
                new LibrarySelectionScreen.SelectionItem(
                        "POKEMON_MODEL", "Modèle Pokémon 3D",
                        "Modèle Cobblemon ; repli automatique sur le sprite si indisponible."),
                new LibrarySelectionScreen.SelectionItem(
                        "POKEMON_SPRITE", "Sprite Pokémon",
                        "Sprite de face du Pokémon indiqué."),
                new LibrarySelectionScreen.SelectionItem(
                        "TRAINER_SPRITE", "Sprite dresseur",
                        "Sprite de dresseur du catalogue."),
                new LibrarySelectionScreen.SelectionItem(
                        "NONE", "Aucun", "Boîte de dialogue sans intervenant."));
        field_22787.method_1507(new AdminSelectionScreen(this, "Intervenant du dialogue", items, mode -> {
            fields[1].method_1852(mode);
            sync();
        }));
    }

    
    /**
     * Lists only active dialogues of the structure being edited; field is 0 for OPEN_DIALOGUE and
     * 1 for OPEN_RECEPTION, matching the row each type uses for dialogue_id.
     */
    private void chooseDialogue(int field) {
        List<LibrarySelectionScreen.SelectionItem> items = StructureEditMode.dialogues().stream()
                .filter(d -> d.active)
                .map(d -> new LibrarySelectionScreen.SelectionItem(d.id, d.displayName(), d.displayDescription()))
                .toList();
        field_22787.method_1507(new AdminSelectionScreen(this, "Dialogue de la Structure", items, id -> {
            fields[field].method_1852(id);
            sync();
        }));
    }

    /**
     * Opens the dialogue editor on the dialogue whose id matches row 0 exactly, or on a new draft
     * when none matches. The draft id has a "tmp:" prefix, which missingDialogue accepts, so the
     * card can pass validation before the draft gets a lasting id; the callback writes the
     * returned id back into row 0.
     */
    private void editDialogue() {
        String id = fields[0].method_1882().trim();
        StructureDialogueDraft draft = StructureEditMode.dialogues().stream()
                .filter(d -> d.id.equals(id)).findFirst().orElse(null);
        if (draft == null) {
            draft = new StructureDialogueDraft();
            draft.id = "tmp:dialogue:" + UUID.randomUUID();
            draft.name = "Dialogue de zone";
            draft.nameEn = "Zone dialogue";
        }
        field_22787.method_1507(new StructureDialogueEditorScreen(this, draft, saved -> {
            fields[0].method_1852(saved);
            sync();
        }));
    }

    /**
     * With cinematicOnly, lists only steps whose type is CINEMATIC in any case; otherwise lists
     * every step of the arena. The chosen id goes into row 0, which sync stores as step_id.
     */
    private void chooseStep(boolean cinematicOnly) {
        List<LibrarySelectionScreen.SelectionItem> items = arena.questSteps.stream()
                .filter(s -> !cinematicOnly || "CINEMATIC".equalsIgnoreCase(s.type))
                .map(s -> new LibrarySelectionScreen.SelectionItem(s.getStepIdStr(), s.displayLabel(), s.type))
                .toList();
        field_22787.method_1507(new AdminSelectionScreen(this, cinematicOnly ? "Cinématique de la Structure" : "Étape du graphe", items, id -> {
            fields[0].method_1852(id);
            sync();
        }));
    }

    /**
     * Opens the cinematic editor on the step whose id matches row 0 exactly. When none matches, a
     * new CINEMATIC step is appended to arena.questSteps with order equal to the old step count,
     * its id is written into row 0 and synced, and the definition is marked dirty. That step stays
     * in the arena whether or not this zone is saved.
     */
    private void editCinematic() {
        String stepId = fields[0].method_1882().trim();
        ArenaQuestStep target = arena.questSteps.stream()
                .filter(s -> s.getStepIdStr().equals(stepId)).findFirst().orElse(null);
        if (target == null) {
            target = new ArenaQuestStep();
            target.stepId = UUID.randomUUID();
            target.type = "CINEMATIC";
            target.label = "Cinématique de zone";
            target.order = arena.questSteps.size();
            target.nextNodeIds = new ArrayList<>();
            arena.questSteps.add(target);
            fields[0].method_1852(target.getStepIdStr());
            sync();
            StructureEditMode.markDefinitionDirty();
        }
        field_22787.method_1507(new ArenaCinematicEditorScreen(target, arena, this));
    }

    /**
     * Lists active NPCs in the arena's dimension whose structure id matches the arena; the chosen
     * id goes into the given row.
     */
    private void chooseNpc(int field) {
        List<LibrarySelectionScreen.SelectionItem> items = NpcCache.getActiveInDimension(arena.dimension).stream()
                .filter(n -> arena.matchesId(n.structureId))
                .map(n -> new LibrarySelectionScreen.SelectionItem(n.id, n.displayName, n.interactionType))
                .toList();
        field_22787.method_1507(new AdminSelectionScreen(this, "PNJ de la Structure", items, id -> {
            fields[field].method_1852(id);
            sync();
        }));
    }

    /**
     * Monitor mode lists arena_pc and structure_document_pc objects of this arena, and door mode
     * lists arena_door objects. A chosen monitor replaces row 0, while a chosen door is appended
     * to the comma list in row 1 unless that text already contains the id.
     */
    private void chooseWorldObject(boolean monitor) {
        List<LibrarySelectionScreen.SelectionItem> items = WorldObjectCache.all().stream()
                .filter(o -> arena.matchesId(o.structureId))
                .filter(o -> monitor
                        ? "arena_pc".equalsIgnoreCase(o.type) || "structure_document_pc".equalsIgnoreCase(o.type)
                        : "arena_door".equalsIgnoreCase(o.type))
                .map(o -> new LibrarySelectionScreen.SelectionItem(o.id, o.displayName, o.type))
                .toList();
        field_22787.method_1507(new AdminSelectionScreen(this, monitor ? "Moniteur de code" : "Porte à lier", items, id -> {
            if (monitor) {
                fields[0].method_1852(id);
            } else {
                String current = fields[1].method_1882().trim();
                if (!current.contains(id)) {
                    fields[1].method_1852(current.isBlank() ? id : current + "," + id);
                }
            }
            sync();
        }));
    }

    /**
     * Passes the stored expression object, or a new empty one if it is missing or not an object,
     * to the condition editor; the callback replaces the expression and rebuilds the screen.
     */
    private void editCondition() {
        JsonObject config = current().config;
        JsonObject expression = config.has("expression") && config.get("expression").isJsonObject()
                ? config.getAsJsonObject("expression") : new JsonObject();
        field_22787.method_1507(new StructureUniversalConditionScreen(this, arena, expression, updated -> {
            config.add("expression", updated);
            method_25426();
        }));
    }

    /**
     * Turns the branch array into Action objects, skipping elements that are not objects and any
     * that Gson rejects, then opens a nested editor one level deeper. On save the callback
     * serializes the returned list and replaces the whole array, so skipped elements are not
     * written back.
     */
    private void editBranch(String key, String title) {
        JsonArray array = current().config.has(key) && current().config.get(key).isJsonArray()
                ? current().config.getAsJsonArray(key) : new JsonArray();
        List<StructureUniversalZoneConfig.Action> actions = new ArrayList<>();
        for (JsonElement element : array) {
            if (element.isJsonObject()) {
                try {
                    actions.add(ArenaJson.GSON.fromJson(element, StructureUniversalZoneConfig.Action.class));
                } catch (RuntimeException ignored) {
                }
            }
        }
        // The nested editor shares this arena and step; its title becomes the heading shown in
        // branch mode.
        field_22787.method_1507(new StructureUniversalZoneEditorScreen(this, arena, step, actions, changed -> {
            JsonArray data = new JsonArray();
            for (StructureUniversalZoneConfig.Action action : changed) {
                data.add(ArenaJson.GSON.toJsonTree(action));
            }
            // current() is read when the nested editor returns, and selected is unchanged
            // meanwhile, so the array lands on the same CONDITION card.
            current().config.add(key, data);
            method_25426();
        }, title, conditionDepth + 1));
    }

    /**
     * Lists readable problems for one card from its stored config without syncing; the list
     * tooltip, the preview and save all use only the first entry. A null card has no problems.
     */
    private List<String> problems(StructureUniversalZoneConfig.Action action) {
        List<String> errors = new ArrayList<>();
        if (action == null) {
            return errors;
        }
        JsonObject config = action.config;
        switch (action.type) {
            case "SHOW_TITLE" -> {
                if (str(config, "title_fr").isBlank() && str(config, "title_en").isBlank()) {
                    errors.add("Titre FR ou EN obligatoire");
                }
                colorIssue(errors, str(config, "title_color"), "Couleur titre");
                colorIssue(errors, str(config, "description_color"), "Couleur description");
            }
            case "SHOW_MESSAGE" -> {
                if (str(config, "text_fr").isBlank() && str(config, "text_en").isBlank()) {
                    errors.add("Message FR ou EN obligatoire");
                }
                colorIssue(errors, str(config, "color"), "Couleur");
            }
            case "OPEN_DIALOGUE" -> {
                String dialogueId = str(config, "dialogue_id");
                if (dialogueId.isBlank()) {
                    errors.add("Dialogue obligatoire");
                } else if (missingDialogue(dialogueId)) {
                    errors.add("Dialogue introuvable dans cette Structure");
                }

                String mode = str(config, "speaker_mode");
                String speakerId = str(config, "speaker_id");

                // Pokémon model and sprite modes cannot render without a species, so speaker_id is
                // required for them; other modes accept it blank.
                if (("POKEMON_MODEL".equals(mode) || "POKEMON_SPRITE".equals(mode)) && speakerId.isBlank()) {
                    errors.add("Espèce obligatoire pour ce mode");
                }

                // A bound NPC id is checked only when one is given; a blank id passes here.
                if ("BOUND_NPC_3D".equals(mode) && !speakerId.isBlank() && missingNpc(speakerId)) {
                    errors.add("PNJ lié introuvable");
                }
            }
            case "PLAY_SOUND", "PLAY_MUSIC" -> {
                if (str(config, "sound_id").isBlank()) {
                    errors.add("Ressource audio obligatoire");
                } else if (str(config, "sound_id").contains("|")) {
                    errors.add("Identifiant audio invalide");
                }
            }
            case "PLAY_CINEMATIC" -> {
                String stepId = str(config, "step_id");
                if (stepId.isBlank()) {
                    errors.add("Étape cinématique obligatoire");
                } else if (missingStep(stepId)) {
                    errors.add("Étape introuvable");
                }
            }
            case "COMPLETE_STEP" -> {
                if (str(config, "step_id").isBlank()) {
                    errors.add("Étape obligatoire");
                } else if (missingStep(str(config, "step_id"))) {
                    errors.add("Étape introuvable");
                }
            }
            // Both ids are optional, but a dialogue without an NPC is reported, as is any id that
            // resolves to nothing.
            case "OPEN_RECEPTION" -> {
                String npcId = str(config, "npc_id");
                String dialogueId = str(config, "dialogue_id");
                if (!npcId.isBlank() && missingNpc(npcId)) {
                    errors.add("PNJ introuvable");
                }
                if (!dialogueId.isBlank() && missingDialogue(dialogueId)) {
                    errors.add("Dialogue introuvable");
                }
                if (!dialogueId.isBlank() && npcId.isBlank()) {
                    errors.add("PNJ obligatoire avec un dialogue");
                }
            }
            case "DOOR_CODE" -> {
                String monitorId = str(config, "monitor_id");
                if (monitorId.isBlank()) {
                    errors.add("Moniteur obligatoire");
                } else if (missingWorldObject(monitorId)) {
                    errors.add("Moniteur introuvable");
                }
                List<String> doors = doorList(config);
                if (doors.isEmpty()) {
                    errors.add("Au moins une porte est requise");
                }
                for (String door : doors) {
                    if (missingWorldObject(door)) {
                        errors.add("Porte introuvable : " + door);
                    }
                }
                String required = str(config, "required_step_id");
                if (!required.isBlank() && missingStep(required)) {
                    errors.add("Étape requise introuvable");
                }
            }
            case "TOGGLE_COMPONENT_GROUP" -> {
                if (str(config, "group_id").isBlank()) {
                    errors.add("Groupe obligatoire");
                }
            }
            case "SET_VARIABLE", "INCREMENT_COUNTER" -> {
                if (str(config, "key").isBlank()) {
                    errors.add("Clé obligatoire");
                }
            }

            case "CUSTOM" -> {
                if (str(config, "event").isBlank()) {
                    errors.add("Événement obligatoire");
                }
            }

            // Checks the expression tree starting at depth 1 with a fresh leaf counter, then
            // requires at least one child across both branches. Children are checked recursively
            // with this same method whatever their enabled flag, and only the first failing child
            // of each branch is reported, prefixed by its label.
            case "CONDITION" -> {
                if (config.has("expression") && config.get("expression").isJsonObject()) {
                    String conditionProblem = conditionProblem(
                            config.getAsJsonObject("expression"),
                            1,
                            new int[] { 0 });

                    if (!conditionProblem.isBlank()) {
                        errors.add(conditionProblem);
                    }
                } else {
                    errors.add("Condition obligatoire");
                }

                // Counts only entries of arrays that exist and are arrays; a missing branch adds
                // nothing.
                int children = 0;

                if (config.has("if_actions") && config.get("if_actions").isJsonArray()) {
                    children += config.getAsJsonArray("if_actions").size();
                }

                if (config.has("else_actions") && config.get("else_actions").isJsonArray()) {
                    children += config.getAsJsonArray("else_actions").size();
                }

                if (children == 0) {
                    errors.add("Ajoutez une action SI ou SINON");
                }

                for (String branch : List.of("if_actions", "else_actions")) {
                    if (!config.has(branch) || !config.get(branch).isJsonArray()) {
                        continue;
                    }

                    for (JsonElement element : config.getAsJsonArray(branch)) {
                        if (!element.isJsonObject()) {
                            continue;
                        }

                        StructureUniversalZoneConfig.Action child = ArenaJson.GSON.fromJson(
                                element,
                                StructureUniversalZoneConfig.Action.class);

                        List<String> childErrors = problems(child);

                        if (!childErrors.isEmpty()) {
                            errors.add(label(child.type) + " enfant · " + childErrors.get(0));
                            break;
                        }
                    }
                }
            }

            default -> {
            }
        }
        return errors;
    }

    /**
     * A blank color is allowed; any other value must be # followed by exactly six hex digits in
     * either case, so "#FFAA00" passes while "ffaa00" and "#ffaa0" fail.
     */
    private static void colorIssue(List<String> errors, String value, String label) {
        if (!value.isBlank() && !value.matches("(?i)#[0-9a-f]{6}")) {
            errors.add(label + " : format #RRGGBB attendu");
        }
    }

    /**
     * Ids with a "tmp:" prefix count as present, so drafts created by editDialogue validate; other
     * ids are compared ignoring case.
     */
    private boolean missingDialogue(String id) {
        if (id.startsWith("tmp:")) {
            return false;
        }

        return StructureEditMode.dialogues().stream().noneMatch(dialogue -> dialogue.id.equalsIgnoreCase(id));
    }

    /**
     * An NPC is missing only when neither the cache nor StructureEditMode resolves the id.
     */
    private boolean missingNpc(String id) {
        return NpcCache.get(id) == null && StructureEditMode.resolveNpcTarget(id) == null;
    }

    /**
     * Matches the id or objectId of any cached world object ignoring case, then falls back to
     * StructureEditMode; missing only when both fail.
     */
    private boolean missingWorldObject(String id) {
        return WorldObjectCache.all().stream().noneMatch(object -> String.valueOf(object.id).equalsIgnoreCase(id)
                || String.valueOf(object.objectId).equalsIgnoreCase(id))
                && StructureEditMode.resolveWorldObjectTarget(id) == null;
    }

    /**
     * Step ids are compared ignoring case, unlike the exact match used in editCinematic.
     */
    private boolean missingStep(String id) {
        return arena.questSteps.stream().noneMatch(step -> step.getStepIdStr().equalsIgnoreCase(id));
    }

    /**
     * Accepts doors stored either as plain strings or as objects with world_object_id; objects
     * without a usable id are skipped, and a missing or non-array doors key gives an empty list.
     */
    private static List<String> doorList(JsonObject config) {
        List<String> ids = new ArrayList<>();
        if (!config.has("doors") || !config.get("doors").isJsonArray()) {
            return ids;
        }
        for (JsonElement element : config.getAsJsonArray("doors")) {
            if (element.isJsonPrimitive()) {
                ids.add(element.getAsString());
            } else if (element.isJsonObject()) {
                String id = str(element.getAsJsonObject(), "world_object_id");
                if (!id.isBlank()) {
                    ids.add(id);
                }
            }
        }
        return ids;
    }

    /**
     * Steps run in this order: sync, count limits, unique ids, problems of enabled cards, then
     * commit. Disabled cards are not checked for problems but still count toward limits and ids. A
     * failure sets error and returns without leaving the screen.
     */
    private void save() {
        sync();
        // Limits are 32 cards per list and 128 in total for the top level, nested branch cards
        // included; for example, 30 entry cards, one of them a CONDITION with 10 children, plus 30
        // exit cards make 70, which passes.
        if (cards().size() > 32 || (!branchMode() && (zone.actions.size() > 32 || zone.exitActions.size() > 32
                || totalActions(zone.actions) + totalActions(zone.exitActions) > 128))) {
            // The per-tab test is evaluated again only to choose which of the two messages to
            // show.
            error = cards().size() > 32 || (!branchMode() && (zone.actions.size() > 32 || zone.exitActions.size() > 32))
                    ? "32 cartes maximum par onglet" : "128 cartes maximum branches comprises";
            return;
        }
        Set<String> identifiers = new HashSet<>();
        // All ids, nested ones included, go into one set, so an id used once in the entry list and
        // once in the exit list also fails.
        if (!collectIds(branchMode() ? List.of(cards()) : List.of(zone.actions, zone.exitActions), identifiers)) {
            error = "Chaque carte et action enfant doit avoir un identifiant unique";
            return;
        }
        for (List<StructureUniversalZoneConfig.Action> group : branchMode() ? List.of(cards())
                : List.of(zone.actions, zone.exitActions)) {
            for (StructureUniversalZoneConfig.Action action : group) {
                if (action.enabled) {
                    List<String> problems = problems(action);
                    if (!problems.isEmpty()) {
                        // Jumps to the first enabled card with a problem: switches to its tab at
                        // the top level, selects it and shows the card label with its first
                        // message.
                        if (!branchMode()) {
                            activeExit = group == zone.exitActions;
                        }
                        selected = group.indexOf(action);
                        error = label(action.type) + " · " + problems.get(0);
                        refreshDetail();
                        return;
                    }
                }
            }
        }
        // Order values are recomputed before the list is handed on or serialized.
        StructureUniversalZoneConfig.normalizeOrder(cards());
        if (branchMode()) {
            // In branch mode the enclosing editor's callback receives a copy and rewrites that
            // CONDITION's array there; this screen then returns to that editor.
            branchCallback.accept(new ArrayList<>(cards()));
            field_22787.method_1507(parent);
            return;
        }
        // At the top level the zone is serialized onto the step with policy version 2, the step's
        // parsed cache is invalidated, and the definition is marked dirty and logged.
        step.zoneTriggerV2 = zone.toJson();
        step.zonePolicyVersion = 2;
        step.invalidateParsedConfiguration();
        StructureEditMode.markDefinitionDirty();
        StructureEditMode.noteAction("Déclencheur universel · " + step.displayLabel());
        field_22787.method_1507(parent);
    }

    /**
     * Counts the cards in the list plus, recursively, the children in both branches of each
     * CONDITION card; for example, 2 cards where one is a CONDITION with 3 SI and 1 SINON children
     * count 2 + 4 = 6.
     */
    private static int totalActions(List<StructureUniversalZoneConfig.Action> actions) {
        int count = actions.size();
        for (StructureUniversalZoneConfig.Action action : actions) {
            if ("CONDITION".equals(action.type)) {
                for (String branch : List.of("if_actions", "else_actions")) {
                    if (action.config.has(branch) && action.config.get(branch).isJsonArray()) {
                        List<StructureUniversalZoneConfig.Action> children = new ArrayList<>();
                        for (JsonElement element : action.config.getAsJsonArray(branch)) {
                            if (element.isJsonObject()) {
                                children.add(ArenaJson.GSON.fromJson(element, StructureUniversalZoneConfig.Action.class));
                            }
                        }
                        count += totalActions(children);
                    }
                }
            }
        }
        return count;
    }

    /**
     * Walks every card depth first and adds its id to the shared set; returns false at the first
     * null, blank or repeated id, including ids inside branch children.
     */
    private static boolean collectIds(List<List<StructureUniversalZoneConfig.Action>> groups, Set<String> identifiers) {
        for (List<StructureUniversalZoneConfig.Action> group : groups) {
            for (StructureUniversalZoneConfig.Action action : group) {
                if (action.id == null || action.id.isBlank() || !identifiers.add(action.id)) {
                    return false;
                }
                if ("CONDITION".equals(action.type)) {
                    for (String branch : List.of("if_actions", "else_actions")) {
                        if (action.config.has(branch) && action.config.get(branch).isJsonArray()) {
                            List<StructureUniversalZoneConfig.Action> children = new ArrayList<>();
                            for (JsonElement element : action.config.getAsJsonArray(branch)) {
                                if (element.isJsonObject()) {
                                    children.add(ArenaJson.GSON.fromJson(element, StructureUniversalZoneConfig.Action.class));
                                }
                            }
                            if (!collectIds(List.of(children), identifiers)) {
                                return false;
                            }
                        }
                    }
                }
            }
        }
        return true;
    }

    /**
     * Validates an expression tree. A node with "op" is a group that must be ALL, ANY or NOT with
     * a non-empty conditions array, and NOT takes exactly one entry. Any other node is a leaf
     * whose type must be one of seven names. Returns the first problem, or an empty string when
     * the tree is valid.
     */
    private static String conditionProblem(JsonObject expression, int depth, int[] leaves) {
        // Depth starts at 1, so ALL > ANY > NOT > leaf puts the leaf at depth 4 and passes; one
        // more group level pushes the leaf to 5, which fails.
        if (depth > 4) {
            return "Conditions limitées à quatre niveaux";
        }
        if (expression.has("op")) {
            String operator = str(expression, "op");
            if (!List.of("ALL", "ANY", "NOT").contains(operator)
                    || !expression.has("conditions")
                    || !expression.get("conditions").isJsonArray()
                    || expression.getAsJsonArray("conditions").isEmpty()
                    || ("NOT".equals(operator) && expression.getAsJsonArray("conditions").size() != 1)) {
                return "Groupe de conditions invalide";
            }

            for (JsonElement child : expression.getAsJsonArray("conditions")) {
                if (!child.isJsonObject()) {
                    return "Condition invalide";
                }

                String problem = conditionProblem(child.getAsJsonObject(), depth + 1, leaves);
                if (!problem.isBlank()) {
                    return problem;
                }
            }
            return "";
        }
        // A one-element array is used so all recursive calls share one leaf count; the 33rd leaf
        // in the whole tree fails.
        leaves[0]++;
        if (leaves[0] > 32) {
            return "32 conditions maximum";
        }
        String type = str(expression, "type");

        return List.of("VARIABLE", "STEP", "VELNEZA_ITEM","STRUCTURE_ITEM","OFFICIAL_BADGE_COUNT","OFFICIAL_BADGE","STRUCTURE_COMPLETED").contains(type)
                ? ""
                : "Type de condition invalide";
    }

    /**
     * Draws the world backdrop when a world is loaded, or the default background otherwise, then
     * covers the whole screen with a translucent fill so the panel stands out.
     */
    private void renderBackdropFirst(class_332 ctx, float delta) {
        if (field_22787 != null && field_22787.field_1687 != null) {
            method_57734(delta);
            method_52752(ctx);
        } else {
            super.method_25420(ctx, 0, 0, delta);
        }
        ctx.method_51452();
        ctx.method_25294(0, 0, field_22789, field_22790, 0x88000000);
        ctx.method_51452();
    }

    /**
     * Left empty so the background drawn by the superclass render call does not cover the panel
     * that was just drawn.
     */
    @Override
    public void method_25420(class_332 ctx, int mouseX, int mouseY, float delta) {
        // Backdrop is drawn once at the start of method_25394.
    }

    /**
     * Draw order is backdrop, panel, heading, active count, card list, detail or placeholder,
     * error text, then the widgets through super, and finally the tooltip. tooltip is cleared
     * before the hover checks so only this frame's hover shows.
     */
    @Override
    public void method_25394(class_332 ctx, int mx, int my, float delta) {
        renderBackdropFirst(ctx, delta);

        LeagueUI.panel(ctx, px, py, w, h, 34, 1f);
        tooltip = "";

        // Branch mode shows its branch title near the left edge; the top level is shifted right to
        // clear the two tab buttons.
        ctx.method_25303(field_22793,
                branchMode() ? "§d§l" + branchTitle : "§6§lDÉCLENCHEUR UNIVERSEL §8· §b" + step.displayLabel(),
                px + (branchMode() ? 16 : 270), py + 12, 0xffffffff);

        // Counts enabled cards only; the "s" suffix is added for more than one, so 1 gives "1
        // carte active" and 2 gives "2 cartes actives".
        int active = (int) cards().stream().filter(c -> c.enabled).count();

        ctx.method_51433(
                field_22793,
                "§7" + active + " carte" + (active > 1 ? "s" : "") + " active"
                        + (active > 1 ? "s" : "") + " §8· §7exécutées de haut en bas",
                px + 16,
                py + 23,
                0xff94a3b8,
                false);

        drawCardList(ctx, mx, my);

        int dx = px + 14 + listW + 10;

        if (current() == null) {
            ModernRenderer.drawRoundedRectWithBorder(
                    ctx,
                    dx,
                    py + 62,
                    detailW,
                    h - 100,
                    6,
                    0xff0d1829,
                    0xff1e3250,
                    1);

            ctx.method_25300(
                    field_22793,
                    "§7Sélectionnez une carte pour la développer",
                    dx + detailW / 2,
                    py + h / 2 - 10,
                    0xff94a3b8);

        } else {
            drawCardDetail(ctx, mx, my);
        }

        if (!error.isBlank()) {
            ctx.method_51433(field_22793, "§c" + error, px + 175, py + h - 23, 0xffef4444, false);
        }

        super.method_25394(ctx, mx, my, delta);

        if (!tooltip.isBlank()) {
            ctx.method_51438(field_22793, class_2561.method_43470(tooltip), mx, my);
        }
    }

    /**
     * Draws the list frame and visible rows. The row count matches the click and scroll handlers;
     * for h = 446, listH is 346 and (346 - 12) / 26 gives 12 rows, with a minimum of 3.
     */
    private void drawCardList(class_332 ctx, int mouseX, int mouseY) {
        int listH = h - 100;

        ModernRenderer.drawRoundedRectWithBorder(
                ctx,
                px + 14,
                py + 62,
                listW,
                listH,
                6,
                0xff0d1829,
                0xff1e3250,
                1);

        // An empty list shows a notice instead of rows; there is nothing to select or scroll.
        if (cards().isEmpty()) {
            ctx.method_25300(
                    field_22793,
                    "§7Aucune carte",
                    px + 14 + listW / 2,
                    py + 120,
                    0xff94a3b8);

            ctx.method_25300(
                    field_22793,
                    "§8La zone reste inerte.",
                    px + 14 + listW / 2,
                    py + 136,
                    0xff64748b);

            return;
        }

        int rows = Math.max(3, (listH - 12) / ROW_H);

        for (int row = 0; row < rows && scroll + row < cards().size(); row++) {
            int i = scroll + row;
            int y = py + 68 + row * ROW_H;

            StructureUniversalZoneConfig.Action action = cards().get(i);
            boolean hovered = mouseX >= px + 18
                    && mouseX <= px + 10 + listW
                    && mouseY >= y
                    && mouseY <= y + ROW_H - 3;

            LeagueUI.listRow(ctx, px + 18, y, listW - 8, 23, i == selected || hovered, 1f);

            String marker = i == selected ? "§b▾ " : "§8▸ ";
            String enabled = action.enabled ? "§a☑ " : "§7☐ ";

            ctx.method_51433(
                    field_22793,
                    marker
                            + enabled
                            + "§f"
                            + (i + 1)
                            + ". "
                            + field_22793.method_27523(label(action.type), listW - 60),
                    px + 22,
                    y + 6,
                    0xffffffff,
                    false);

            // The warning mark appears only on enabled cards, matching save, which checks problems
            // only for enabled cards; hovering the mark shows the first problem.
            if (action.enabled && !problems(action).isEmpty()) {
                ctx.method_51433(field_22793, "§c⚠", px + listW - 14, y + 6, 0xffef4444, false);

                if (mouseX >= px + listW - 18
                        && mouseX <= px + listW
                        && mouseY >= y
                        && mouseY <= y + ROW_H - 3) {
                    tooltip = problems(action).get(0);
                }
            }
        }
    }

    /**
     * Draws the label of each visible row, shows its hint when the label is hovered, and draws a
     * color swatch at the right end of any field whose text is # followed by six hex digits, made
     * opaque by adding full alpha.
     */
    private void drawCardDetail(class_332 ctx, int mouseX, int mouseY) {
        StructureUniversalZoneConfig.Action action = current();
        int dx = px + 14 + listW + 10;
        ModernRenderer.drawRoundedRectWithBorder(ctx, dx, py + 62, detailW, h - 100, 6, 0xff0d1829, 0xff1e3250, 1);

        int labelWidth = 95;
        for (int i = 0; i < FIELDS; i++) {
            if (!fields[i].field_22764 || labels[i].isBlank()) {
                continue;
            }
            int y = py + 68 + i * ROW_H;
            ctx.method_51433(field_22793,
                    "§7" + field_22793.method_27523(labels[i], labelWidth),
                    dx + 8, y + 5, 0xff94a3b8, false);
            if (mouseX >= dx + 8 && mouseX <= dx + labelWidth + 6 && mouseY >= y && mouseY <= y + 18
                    && !hints[i].isBlank()) {
                tooltip = hints[i];
            }
            String value = fields[i].method_1882().trim();
            if (value.matches("(?i)#[0-9a-f]{6}")) {
                int rgb = 0xff000000 | Integer.parseInt(value.substring(1), 16);
                ctx.method_25294(fields[i].method_46426() + fields[i].method_25368() - 16, y + 2,
                        fields[i].method_46426() + fields[i].method_25368() - 2, y + 16, rgb);
            }
        }
        drawPreview(ctx, action);
    }

    /**
     * Draws a short preview of the card type in a box near the bottom of the detail pane, then the
     * first problem if any. It reads the stored config, not the fields, so it shows values as of
     * the last sync.
     */
    private void drawPreview(class_332 ctx, StructureUniversalZoneConfig.Action action) {
        int dx = px + 14 + listW + 10;
        int y = py + h - 86;
        ctx.method_51433(field_22793, "§7Aperçu", dx + 10, y - 11, 0xff94a3b8, false);
        ModernRenderer.drawRoundedRectWithBorder(ctx, dx + 6, y - 1, detailW - 12, 42, 5, 0xff0b1422, 0xff1e3250, 1);
        JsonObject config = action.config;
        switch (action.type) {
            case "SHOW_TITLE" -> {
                ctx.method_25300(field_22793,
                        colored(str(config, "title_fr"), str(config, "title_color")),
                        dx + detailW / 2, y + 5, 0xffffffff);
                ctx.method_25300(field_22793,
                        colored(field_22793.method_27523(str(config, "description_fr"), detailW - 30),
                                str(config, "description_color")),
                        dx + detailW / 2, y + 19, 0xff94a3b8);
            }
            case "SHOW_MESSAGE" -> ctx.method_51433(field_22793,
                    colored("> " + field_22793.method_27523(str(config, "text_fr"), detailW - 30),
                            str(config, "color")),
                    dx + 12, y + 12, 0xffffffff, false);
            case "OPEN_DIALOGUE" -> {
                String mode = str(config, "speaker_mode");
                String intervenant = str(config, "speaker_id");
                ctx.method_51433(field_22793, "§7Boîte VelneZa §8· §f" + speakerLabel(mode), dx + 12, y + 5,
                        0xff94a3b8, false);
                ctx.method_51433(field_22793, speakerStatus(mode, intervenant), dx + 12, y + 18,
                        0xff94a3b8, false);
            }
            case "PLAY_SOUND", "PLAY_MUSIC" -> {
                ctx.method_51433(field_22793, "§7Ressource §8· §f" + field_22793.method_27523(str(config, "sound_id"), detailW - 30), dx + 12, y + 5, 0xff94a3b8, false);
                ctx.method_51433(field_22793, "§7Mode §8· §f" + str(config, "play_mode") + " §8· §7Portée §8· §f" + str(config, "radius"), dx + 12, y + 18, 0xff94a3b8, false);
            }
            case "DOOR_CODE" -> {
                List<String> doors = doorList(config);
                ctx.method_51433(field_22793, "§7Moniteur §8· §f" + field_22793.method_27523(str(config, "monitor_id"), detailW - 30), dx + 12, y + 5, 0xff94a3b8, false);
                ctx.method_51433(field_22793, "§7Portes §8· §f" + field_22793.method_27523(doors.isEmpty() ? "aucune" : String.join(", ", doors), detailW - 30), dx + 12, y + 18, 0xff94a3b8, false);
            }
            case "OPEN_RECEPTION" -> {
                ctx.method_51433(field_22793, field_22793.method_27523(
                        str(config, "dialogue_id").isBlank()
                                ? "§7Ouvre l'accueil standard de la Structure."
                                : "§7Joue le dialogue §f" + str(config, "dialogue_id") + " §7avec le PNJ §f" + str(config, "npc_id"),
                        detailW - 30), dx + 12, y + 12, 0xff94a3b8, false);
            }
            case "CONDITION" -> {
                int yes = config.has("if_actions") && config.get("if_actions").isJsonArray() ? config.getAsJsonArray("if_actions").size() : 0;
                int no = config.has("else_actions") && config.get("else_actions").isJsonArray() ? config.getAsJsonArray("else_actions").size() : 0;
                ctx.method_51433(field_22793, "§dSI §f" + conditionSummary(config) + " §8· §a" + yes + " action(s) §8· §cSINON " + no, dx + 12, y + 12, 0xff94a3b8, false);
            }
            default -> ctx.method_51433(field_22793, "§8" + field_22793.method_27523(help(action.type), detailW - 30), dx + 12, y + 12, 0xff64748b, false);
        }
        List<String> problems = problems(action);
        if (!problems.isEmpty()) {
            ctx.method_51433(field_22793, "§c⚠ " + field_22793.method_27523(problems.get(0), detailW - 30), dx + 12, y + 30, 0xffef4444, false);
        }
    }
    
    /**
     * Describes whether the chosen speaker can be shown: model availability, sprite lookup by
     * lower-cased key, or NPC resolution; a blank id gives the no-speaker message and other modes
     * just echo the id.
     */
    private String speakerStatus(String mode, String speakerId) {
        if (speakerId.isBlank()) {
            return "§8Aucun intervenant sélectionné";
        }

        return switch (mode) {
            case "POKEMON_MODEL" ->
                DialoguePokemonModel.available()
                        ? "§aModèle 3D disponible §8· §7" + speakerId
                        : "§eModèle 3D indisponible, repli sprite §8· §7" + speakerId;

            case "POKEMON_SPRITE" ->
                DsBattleSpriteRepository.findByKey(speakerId.toLowerCase(Locale.ROOT), "front", false) != null
                        ? "§aSprite trouvé §8· §7" + speakerId
                        : "§cSprite introuvable §8· §7" + speakerId;

            case "BOUND_NPC_3D" ->
                missingNpc(speakerId)
                        ? "§cPNJ introuvable §8· §7" + speakerId
                        : "§aPNJ lié §8· §7" + speakerId;

            default -> "§7" + speakerId;
        };
    }
    
    /**
     * BOUND_NPC_3D and any unknown mode fall into the default label.
     */
    private static String speakerLabel(String mode) {
        return switch (mode) {
            case "PLAYER" -> "Joueur";
            case "POKEMON_MODEL" -> "Modèle Pokémon 3D";
            case "POKEMON_SPRITE" -> "Sprite Pokémon";
            case "TRAINER_SPRITE" -> "Sprite dresseur";
            case "NONE" -> "Aucun intervenant";
            default -> "PNJ lié (3D)";
        };
    }

    /**
     * Blank or null text gives a dash placeholder; other text is returned white.
     */
    private static String colored(String value, String hex) {
        if (value == null || value.isBlank()) {
            return "§8—";
        }
        return "§f" + value;
    }

    private String describe(StructureUniversalZoneConfig.Action action) {
        JsonObject config = action.config;
        return switch (action.type) {
            case "SHOW_TITLE" -> str(config, "title_fr");
            case "SHOW_MESSAGE" -> str(config, "text_fr");
            case "OPEN_DIALOGUE" -> str(config, "dialogue_id");
            case "PLAY_SOUND", "PLAY_MUSIC" -> str(config, "sound_id");
            case "PLAY_CINEMATIC", "COMPLETE_STEP" -> str(config, "step_id");
            case "OPEN_RECEPTION" -> str(config, "npc_id");
            case "DOOR_CODE" -> str(config, "monitor_id") + " → " + doorList(config).size() + " porte(s)";
            case "TOGGLE_COMPONENT_GROUP" -> str(config, "group_id");
            case "SET_VARIABLE", "INCREMENT_COUNTER" -> str(config, "key");
            case "CUSTOM" -> str(config, "event");
            case "CONDITION" -> conditionSummary(config);
            default -> "";
        };
    }

    /**
     * Hit tests the visible list rows with the same geometry as drawCardList. A click syncs the
     * current card, then selects the row, or deselects it if it was already selected, and clears
     * the error. Clicks outside the rows go to the widgets through super.
     */
    @Override
    public boolean method_25402(double mx, double my, int button) {
        int listH = h - 100;
        int rows = Math.max(3, (listH - 12) / ROW_H);
        for (int row = 0; row < rows && scroll + row < cards().size(); row++) {
            int index = scroll + row;
            int y = py + 68 + row * ROW_H;
            if (mx >= px + 18 && mx <= px + 10 + listW && my >= y && my <= y + ROW_H - 3) {
                sync();
                selected = selected == index ? -1 : index;
                error = "";
                refreshDetail();
                return true;
            }
        }
        return super.method_25402(mx, my, button);
    }

    /**
     * Moves one row per scroll event, down increasing scroll, clamped between 0 and card count
     * minus visible rows; for example, 15 cards with 12 visible rows allow scroll values 0 to 3.
     */
    @Override
    public boolean method_25401(double mx, double my, double horizontal, double vertical) {
        int listH = h - 100;
        int rows = Math.max(3, (listH - 12) / ROW_H);
        scroll = Math.max(0, Math.min(Math.max(0, cards().size() - rows), scroll + (vertical < 0 ? 1 : -1)));
        return true;
    }

    /**
     * Joins door ids with commas for row 1; sync splits that text on commas, so the two
     * round-trip.
     */
    private static String doors(JsonObject config) {
        return String.join(",", doorList(config));
    }

    /**
     * Part 0 is the key, 1 the operator and 2 the value of the stored door condition. Without a
     * condition the operator shows EQUALS and the others are empty, and a stored number shows as
     * text, so 3.0 reads "3.0".
     */
    private static String conditionPart(JsonObject config, int part) {
        if (!config.has("condition") || !config.get("condition").isJsonObject()) {
            return part == 1 ? "EQUALS" : "";
        }
        JsonObject condition = config.getAsJsonObject("condition");
        return switch (part) {
            case 0 -> str(condition, "key");
            case 1 -> str(condition, "operator").isBlank() ? "EQUALS" : str(condition, "operator");
            default -> condition.has("value") ? String.valueOf(condition.get("value").getAsString()) : "";
        };
    }

    /**
     * Returns an empty string for a null object, a missing key, a JSON null, or any value that
     * getAsString rejects, so callers never get null.
     */
    private static String str(JsonObject object, String key) {
        try {
            return object != null && object.has(key) && !object.get(key).isJsonNull() ? object.get(key).getAsString() : "";
        } catch (Exception ignored) {
            return "";
        }
    }

    /**
     * Types without a case, CUSTOM included, get the custom action label.
     */
    private static String label(String type) {
        return switch (type) {
            case "SHOW_TITLE" -> "Titre écran";
            case "SHOW_MESSAGE" -> "Message chat";
            case "OPEN_DIALOGUE" -> "Dialogue";
            case "PLAY_SOUND" -> "Son";
            case "PLAY_MUSIC" -> "Musique";
            case "PLAY_CINEMATIC" -> "Cinématique";
            case "OPEN_RECEPTION" -> "Réception";
            case "DOOR_CODE" -> "Porte et code";
            case "CAMERA_SHAKE" -> "Secousse caméra";
            case "TOGGLE_COMPONENT_GROUP" -> "Groupe de portes";
            case "SET_VARIABLE" -> "Définir variable";
            case "INCREMENT_COUNTER" -> "Incrémenter compteur";
            case "COMPLETE_STEP" -> "Valider étape";
            case "CONDITION" -> "Condition SI / SINON";
            default -> "Action personnalisée";
        };
    }

    private static String help(String type) {
        return switch (type) {
            case "SHOW_TITLE" -> "Affiche un titre et une description uniquement à l'écran.";
            case "SHOW_MESSAGE" -> "Affiche dans le chat le message configuré, précédé de >.";
            case "OPEN_DIALOGUE" -> "Ouvre un dialogue Structure avec l'intervenant choisi.";
            case "PLAY_SOUND", "PLAY_MUSIC" -> "Joue une ressource validée du catalogue Audio de la Structure.";
            case "PLAY_CINEMATIC" -> "Lance la cinématique liée sans dupliquer sa progression.";
            case "OPEN_RECEPTION" -> "Ouvre l'accueil de la Structure, ou le dialogue du PNJ choisi.";
            case "DOOR_CODE" -> "Relie un moniteur de code à une ou plusieurs portes.";
            case "CAMERA_SHAKE" -> "Applique une secousse visuelle bornée.";
            case "TOGGLE_COMPONENT_GROUP" -> "Ouvre, ferme ou inverse un groupe de portes.";
            case "SET_VARIABLE", "INCREMENT_COUNTER" -> "Met à jour l'état autoritatif du contexte.";
            case "COMPLETE_STEP" -> "Valide une étape dans la visite ou la tentative en cours.";
            case "CONDITION" -> "Évalue une condition serveur puis exécute la branche SI ou SINON.";
            default -> "Événement avancé borné et validé par le serveur.";
        };
    }

    /**
     * A group shows its op and rule count; a leaf shows its type and the first non-blank of key,
     * step_id, template_id, definition_id or structure_id. The seeded default reads "VARIABLE ·
     * structure.flag".
     */
    private static String conditionSummary(JsonObject config) {
        if (!config.has("expression") || !config.get("expression").isJsonObject()) {
            return "non configurée";
        }
        JsonObject expression = config.getAsJsonObject("expression");
        if (expression.has("op")) {
            return str(expression, "op") + " · " + (expression.has("conditions") && expression.get("conditions").isJsonArray()
                    ? expression.getAsJsonArray("conditions").size() : 0) + " règle(s)";
        }
        String type = str(expression, "type");
        return type + " · " + (!str(expression, "key").isBlank() ? str(expression, "key")
                : !str(expression, "step_id").isBlank() ? str(expression, "step_id")
                : !str(expression, "template_id").isBlank() ? str(expression, "template_id")
                : !str(expression, "definition_id").isBlank() ? str(expression, "definition_id")
                : str(expression, "structure_id"));
    }

    /**
     * Syncs first so typed text counts, then compares the current serialization with the one
     * captured at construction. Any difference opens the unsaved-changes screen with save as its
     * action; otherwise it returns to the parent.
     */
    @Override
    public void method_25419() {
        sync();
        if (!signature().equals(initialSignature)) {
            field_22787.method_1507(new StructureUnsavedConfirmScreen(this, parent, this::save));
        } else {
            field_22787.method_1507(parent);
        }
    }

    private String signature() {
        return branchMode() ? actionsSignature(cards()) : zone.toJson().toString();
    }

    private static String actionsSignature(List<StructureUniversalZoneConfig.Action> actions) {
        return ArenaJson.GSON.toJson(actions);
    }

    /**
     * Returning false keeps the game running while this editor is open.
     */
    @Override
    public boolean method_25421() {
        return false;
    }
}
