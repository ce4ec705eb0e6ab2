/*
 * Edits one NPC Pokémon configuration: its species, level, held item and four move slots. The text
 * fields are built from the shared `pokemon` object. `saveTemporaryState` copies them back into it
 * before any catalogue pick or the advanced screen takes over, so both work on the same object.
 * Catalogue picks fetch a list from `AuthoritativeBattleClient`, show it in
 * `LibrarySelectionScreen` and write the chosen id straight into `pokemon`. Apply normalises the
 * fields, hands the object to `callback` and switches back to `parent`. Delete is offered only
 * when a delete callback was given.
 */
package net.velneza.arena.gui;

import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.velneza.arena.AuthoritativeBattleClient;
import net.velneza.arena.NpcBattleEngine;
import net.velneza.client.gui.LeagueUI;
import net.velneza.client.gui.LibrarySelectionScreen;
import net.velneza.util.LanguageUtil;
import net.minecraft.class_2561;
import net.minecraft.class_310;
import net.minecraft.class_332;
import net.minecraft.class_342;
import net.minecraft.class_4185;
import net.minecraft.class_437;

/**
 * Interface de création et de modification des paramètres d'attribution des
 * Pokémon d'un agent d'arène (Admin).
 */
@Environment(EnvType.CLIENT)
public class ArenaPokemonEditScreen extends class_437 {
    /**
     * Screen handed to `method_1507` on cancel, apply and delete.
     */
    private final class_437 parent;
    /**
     * Edited in place by every save step and catalogue pick. Apply passes this same object to
     * `callback`, and the advanced screen receives it too.
     */
    private final NpcBattleEngine.NpcPokemonConfig pokemon;
    private final Consumer<NpcBattleEngine.NpcPokemonConfig> callback;
    /**
     * May be null; the delete button is only added when it is set.
     */
    private final Runnable deleteCallback;

    private static final int PANEL_W = 340, PANEL_H = 260;
    private static final int BG_COLOR    = 0xF50D111E;
    private static final int BORDER_COLOR = 0xFF354E75;
    private static final int ACCENT_GOLD = 0xFFFFD700;
    private static final int TEXT_WHITE  = 0xFFF2F2F2;

    // Champs textuels natifs
    private class_342 speciesField;
    private class_342 levelField;
    private class_342 itemField;
    private final class_342[] moveFields = new class_342[4];

    public ArenaPokemonEditScreen(class_437 parent, NpcBattleEngine.NpcPokemonConfig pokemon,
                                   Consumer<NpcBattleEngine.NpcPokemonConfig> callback) {
        this(parent, pokemon, callback, null);
    }

    public ArenaPokemonEditScreen(class_437 parent, NpcBattleEngine.NpcPokemonConfig pokemon,
                                   Consumer<NpcBattleEngine.NpcPokemonConfig> callback, Runnable deleteCallback) {
        super(class_2561.method_43470("Modifier le Pokémon"));
        this.parent   = parent;
        this.pokemon  = pokemon;
        this.callback = callback;
        this.deleteCallback = deleteCallback;
    }

    @Override
    protected void method_25426() {
        this.method_37067();

        // Centres the panel. With an 854×480 window, cx is 427 and px is 257, so the panel spans x
        // 257 to 597. Likewise cy is 240 and py is 110, giving y 110 to 370.
        int cx = this.field_22789 / 2;
        int cy = this.field_22790 / 2;
        int px = cx - PANEL_W / 2;
        int py = cy - PANEL_H / 2;

        boolean isEn = LanguageUtil.isEnglish();
        this.method_37063(new ModernButton(px + PANEL_W - 102, py + 12, 82, 18,
                class_2561.method_43470(isEn ? "Advanced" : "Avancé"), b -> {
            // Copies the typed values into `pokemon` first, so unapplied edits reach the advanced
            // screen, which is built with the same object.
            saveTemporaryState();
            class_310.method_1551().method_1507(new ArenaPokemonAdvancedEditScreen(this, pokemon));
        }));

        // 1. Espèce
        speciesField = new class_342(this.field_22793, px + 120, py + 40, 110, 20, class_2561.method_43470("Espèce"));
        // A null species shows as an empty field instead of failing.
        speciesField.method_1852(pokemon.species != null ? pokemon.species : "");
        this.method_25429(speciesField);
        this.method_37063(new ModernButton(px + 235, py + 40, 45, 20,
                class_2561.method_43470(isEn ? "Pick" : "Sélec."), b -> {
            saveTemporaryState();
            // The pick writes straight into `pokemon.species`, not into the text field. The field
            // only shows it once it is built again from `pokemon`.
            openCatalog("species", isEn ? "Choose species" : "Choisir l'espèce", selected -> pokemon.species = selected);
        }));

        // 2. Niveau
        levelField = new class_342(this.field_22793, px + 120, py + 65, 60, 20, class_2561.method_43470("Niveau"));
        // The int level is shown as text. `saveTemporaryState` parses it back and clamps it.
        levelField.method_1852(String.valueOf(pokemon.level));
        this.method_25429(levelField);

        // 3. Objet
        itemField = new class_342(this.field_22793, px + 120, py + 90, 110, 20, class_2561.method_43470("Objet Tenu"));
        itemField.method_1852(pokemon.heldItem != null ? pokemon.heldItem : "");
        this.method_25429(itemField);
        this.method_37063(new ModernButton(px + 235, py + 90, 45, 20,
                class_2561.method_43470(isEn ? "Pick" : "Sélec."), b -> {
            saveTemporaryState();
            openCatalog("items", isEn ? "Choose held item" : "Choisir l'objet tenu", selected -> pokemon.heldItem = selected);
        }));

        // 4. Attaques (4 lignes)
        for (int i = 0; i < 4; i++) {
            // Copied into a final per-row variable so each Pick button's lambda refers to its own
            // slot.
            final int index = i;
            // A null or shorter moves list leaves the remaining rows blank.
            final String initialMove = (pokemon.moves != null && i < pokemon.moves.size()) ? pokemon.moves.get(i) : "";
            moveFields[index] = new class_342(this.field_22793, px + 120, py + 120 + i * 25, 110, 20, class_2561.method_43470("Attaque " + (i + 1)));
            moveFields[index].method_1852(initialMove);
            this.method_25429(moveFields[index]);
            this.method_37063(new ModernButton(px + 235, py + 120 + i * 25, 45, 20,
                    class_2561.method_43470(isEn ? "Pick" : "Sélec."), b -> {
                // Snapshot of all four slot texts, taken before `saveTemporaryState` compacts the
                // list. `moveFields` has four entries, so `slots` always has four, and unbuilt
                // fields count as blank.
                final List<String> slots = new ArrayList<>();
                for (class_342 f : moveFields) slots.add(f != null ? f.method_1882().trim() : "");
                saveTemporaryState();
                openCatalog("moves", isEn ? "Choose move" : "Choisir l'attaque", selected -> {
                    if (pokemon.moves == null) pokemon.moves = new java.util.ArrayList<>();
                    // The list is rebuilt from the slot texts taken before the save, blanks
                    // included, so each move keeps its slot. With [a] and the fourth slot, it
                    // becomes [a, "", "", x]. The blanks are dropped again on the next save.
                    pokemon.moves.clear();
                    pokemon.moves.addAll(slots);
                    // The chosen move id overwrites the snapshot text at this row's index.
                    if (index < pokemon.moves.size()) pokemon.moves.set(index, selected);
                    else {
                        // Remplit les emplacements manquants avant l'index choisi
                        while (pokemon.moves.size() < index) pokemon.moves.add("");
                        pokemon.moves.add(selected);
                    }
                });
            }));
        }

        // Boutons d'action principaux
        this.method_37063(new ModernButton(cx - 95, py + PANEL_H - 30, 90, 20,
                class_2561.method_43470(isEn ? "Cancel" : "Annuler"), b -> method_25419()));

        // Saves, normalises and passes the result to `callback` through `applyChanges`.
        this.method_37063(new ModernButton(cx + 5, py + PANEL_H - 30, 90, 20,
                class_2561.method_43470(isEn ? "Apply" : "Appliquer"), b -> applyChanges()));

        // Bouton de suppression (si autorisé)
        if (deleteCallback != null) {
            // Runs the delete callback, then switches to `parent` directly. It skips
            // `applyChanges`, so text typed in the fields is not passed to `callback`.
            this.method_37063(new ModernButton(cx - 145, py + PANEL_H - 30, 45, 20,
                    class_2561.method_43470(isEn ? "Delete" : "Suppr."), b -> {
                deleteCallback.run();
                class_310.method_1551().method_1507(parent);
            }));
        }
    }

    /**
     * Writes the fields into `pokemon`. Null checks let it run even before the fields exist.
     */
    private void saveTemporaryState() {
        if (speciesField != null) pokemon.species = speciesField.method_1882().trim();
        try {
            if (levelField != null) {
                // Clamps the level to 1–100: "250" gives 100 and "0" gives 1. Non-numeric text
                // throws, is caught, and leaves the previous level unchanged.
                pokemon.level = Math.max(1, Math.min(100, Integer.parseInt(levelField.method_1882().trim())));
            }
        } catch (NumberFormatException ignored) {}
        if (itemField != null) pokemon.heldItem = itemField.method_1882().trim();
        // Creates the list if the configuration had none, so the clear and adds below cannot fail.
        if (pokemon.moves == null) pokemon.moves = new ArrayList<>();
        pokemon.moves.clear();
        for (int i = 0; i < 4; i++) {
            if (moveFields[i] != null) {
                String mv = moveFields[i].method_1882().trim();
                // Blank slots are dropped, so later moves shift down. Slots "a", "", "c", ""
                // become [a, c].
                if (!mv.isEmpty()) pokemon.moves.add(mv);
            }
        }
    }

    /**
     * Saves, fills a default species, hands the object to `callback` and switches back to `parent`
     * through `method_25419`.
     */
    private void applyChanges() {
        saveTemporaryState();
        // The Apply button only exists after `method_25426` has built the fields, so `species` has
        // just been set from a text field and is not null. An empty entry becomes "Pikachu".
        if (pokemon.species.isEmpty()) pokemon.species = "Pikachu";
        callback.accept(pokemon);
        method_25419();
    }

    private void openCatalog(String kind, String title, Consumer<String> selected) {
        // Asks for the whole catalogue of `kind` with an empty query string. The result arrives
        // asynchronously as a JSON object.
        AuthoritativeBattleClient.get().adminCatalogSearch(kind, "")
                .thenAccept(response -> {
                    List<LibrarySelectionScreen.SelectionItem> items = new ArrayList<>();
                    if (response.has("results") && response.get("results").isJsonArray()) {
                        response.getAsJsonArray("results").forEach(element -> {
                            // Non-object entries are skipped, and so are entries whose id is
                            // missing or blank (checked further down).
                            if (!element.isJsonObject()) return;
                            JsonObject value = element.getAsJsonObject();
                            String id = value.has("id") ? value.get("id").getAsString() : "";
                            // The display name falls back to the id when "name" is absent.
                            String name = value.has("name") ? value.get("name").getAsString() : id;
                            if (id.isBlank()) return;
                            // Moves get a summary line; species and items get a fixed label.
                            // {"type":"Fire","category":"Special","power":90} gives "Fire ·
                            // Special · Power 90", and a missing power shows 0.
                            String description = kind.equals("moves")
                                    ? (value.has("type") ? value.get("type").getAsString() : "") + " · "
                                    + (value.has("category") ? value.get("category").getAsString() : "") + " · "
                                    + (LanguageUtil.isEnglish() ? "Power " : "Puissance ")
                                    + (value.has("power") ? value.get("power").getAsInt() : 0)
                                    : "Cobblemon / Cobbled";
                            items.add(new LibrarySelectionScreen.SelectionItem(id, name, description));
                        });
                    }
                    class_310 mc = class_310.method_1551();
                    // The screen switch goes through `execute` so it runs on the client thread,
                    // not on whichever thread completed the future.
                    mc.execute(() -> mc.method_1507(new LibrarySelectionScreen(this, title, items, selected)));
                })
                .exceptionally(error -> {
                    class_310 mc = class_310.method_1551();
                    mc.execute(() -> {
                        if (mc.field_1724 != null) {
                            mc.field_1724.method_7353(class_2561.method_43470(LanguageUtil.isEnglish()
                                    ? "§cThe authoritative Cobblemon catalogue is unavailable."
                                    : "§cLe catalogue Cobblemon autoritatif est indisponible."), false);
                        }
                    });
                    return null;
                });
    }

    @Override
    public void method_25394(class_332 ctx, int mx, int my, float delta) {
        int cx = this.field_22789 / 2;
        int cy = this.field_22790 / 2;
        int px = cx - PANEL_W / 2;
        int py = cy - PANEL_H / 2;

        LeagueUI.panel(ctx, px, py, PANEL_W, PANEL_H, 1f);

        boolean isEn = LanguageUtil.isEnglish();
        // Labels sit 6 px below their field's top (field at py+40, label at py+46) so they line up
        // with the field text. The same offset applies to every row.
        ctx.method_51433(this.field_22793, isEn ? "EDIT POKEMON" : "MODIFIER LE POKÉMON", px + 20, py + 20, ACCENT_GOLD, true);
        ctx.method_51433(this.field_22793, isEn ? "Species:" : "Espèce :", px + 20, py + 46, TEXT_WHITE, false);
        ctx.method_51433(this.field_22793, isEn ? "Level:" : "Niveau :", px + 20, py + 71, TEXT_WHITE, false);
        ctx.method_51433(this.field_22793, isEn ? "Held item:" : "Objet :", px + 20, py + 96, TEXT_WHITE, false);
        for (int i = 0; i < 4; i++) {
            ctx.method_51433(this.field_22793, (isEn ? "Move " : "Attaque ") + (i+1) + " :", px + 20, py + 126 + i * 25, TEXT_WHITE, false);
            // Text fields are drawn explicitly here, before the super call at the end.
            moveFields[i].method_25394(ctx, mx, my, delta);
        }

        speciesField.method_25394(ctx, mx, my, delta);
        levelField.method_25394(ctx, mx, my, delta);
        itemField.method_25394(ctx, mx, my, delta);

        super.method_25394(ctx, mx, my, delta);
    }

    @Override
    public boolean method_25421() { return false; }

    @Override
    public boolean method_25404(int key, int scan, int mod) {
        // Offers the key to each field in turn: species, level, item, then moves. The first one
        // that accepts it stops the chain, and only then does the screen's own handling run.
        if (speciesField != null && speciesField.method_25404(key, scan, mod)) return true;
        if (levelField != null && levelField.method_25404(key, scan, mod)) return true;
        if (itemField != null && itemField.method_25404(key, scan, mod)) return true;
        for (class_342 f : moveFields) {
            if (f != null && f.method_25404(key, scan, mod)) return true;
        }
        return super.method_25404(key, scan, mod);
    }

    @Override
    public boolean method_25400(char chr, int mod) {
        // The same ordered chain as key presses, applied to typed characters.
        if (speciesField != null && speciesField.method_25400(chr, mod)) return true;
        if (levelField != null && levelField.method_25400(chr, mod)) return true;
        if (itemField != null && itemField.method_25400(chr, mod)) return true;
        for (class_342 f : moveFields) {
            if (f != null && f.method_25400(chr, mod)) return true;
        }
        return super.method_25400(chr, mod);
    }

    @Override
    public void method_25419() {
        class_310.method_1551().method_1507(parent);
    }

    // ── Bouton moderne ────────────
    private static class ModernButton extends ArenaModernButton {
        /**
         * @param x Position X
         * @param y Position Y
         * @param w Largeur
         * @param h Hauteur
         * @param label Texte du bouton
         * @param onPress Action au clic
         */
        protected ModernButton(int x, int y, int w, int h, class_2561 label, class_4185.class_4241 onPress) {
            super(x, y, w, h, label, onPress);
        }
    }

    // Pas de fond par défaut : le panneau est dessiné dans le rendu
    @Override
    public void method_25420(class_332 ctx, int mouseX, int mouseY, float delta) {}
}
