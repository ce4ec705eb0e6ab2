package net.velneza.arena.gui;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import net.velneza.adminmagic.AdminMagicMorphRenderer;
import net.velneza.arena.AuthoritativeBattleClient;
import net.velneza.arena.BattleSpectatorClient;
import net.velneza.client.phone.rendering.ModernRenderer;
import net.velneza.pokeadventure.PokeAdventureBattleText;
import net.velneza.util.LanguageUtil;
import net.minecraft.class_332;
import net.minecraft.class_437;

/**
 * GUI de combat Velneza authoritatif.
 */
public final class AuthoritativeBattleScreen extends class_437 implements AuthoritativeBattleClient.EventSink,
        BattleSpectatorClient.Sink {
    private enum FieldLifecycle { EMPTY, BALL_INCOMING, VISIBLE, FAINTING, FAINTED_HIDDEN, RECALLING }

    private final boolean pokeAdventure;
    private JsonObject battle = new JsonObject();
    private JsonObject request;
    /** Dernier snapshot public connu. */
    private JsonObject publicState;
    private String result = "";
    private int activeChoiceIndex;
    private List<Integer> pendingTargets = List.of();
    private final List<Integer> teamPreviewOrder = new ArrayList<>();
    /**
     * -1 means no entry is selected for a swap.
     */
    private int teamPreviewSwap = -1;

    /**
     * Etat visuel d'un slot du terrain.
     */
    private static final class DsFieldVisual {
        FieldLifecycle lifecycle = FieldLifecycle.EMPTY;
        JsonObject displayed;
        JsonObject incoming;
        boolean hasOutgoing;

        void restore(JsonObject pokemon) {
            // This is a deep copy, so merging into displayed never changes the snapshot it came
            // from.
            displayed = pokemon == null ? null : pokemon.deepCopy();
            incoming = null;
            hasOutgoing = false;
            lifecycle = displayed == null ? FieldLifecycle.EMPTY
                    : booleanValue(displayed, "fainted") ? FieldLifecycle.FAINTED_HIDDEN : FieldLifecycle.VISIBLE;
        }
    }

    // [P1 slot 0, P1 slot 1, P2 slot 0, P2 slot 1] : un slot par position doubles.
    private final DsFieldVisual[] fieldVisuals = {new DsFieldVisual(), new DsFieldVisual(), new DsFieldVisual(), new DsFieldVisual()};
    private boolean fieldVisualsInitialized;
    private boolean sendOutBootstrap;
    private boolean sendOutBootstrapConsumed;

    private void drawDsTeam(class_332 ctx) {
        JsonObject side = request == null ? null : object(request, "side");
        JsonArray team = side != null && side.has("pokemon") ? side.getAsJsonArray("pokemon") : new JsonArray();
        long time = System.currentTimeMillis();
        // There are six cells in two columns of three rows: row 2 spans y 112 to 155.
        for (int i = 0; i < 6; i++) {
            int column = i % 2;
            int row = i / 2;
            int x1 = column == 0 ? -115 : 5;
            int x2 = column == 0 ? -5 : 115;
            int y1 = 14 + row * 49;
            int y2 = y1 + 43;
            if (i >= team.size()) {
                drawDsButton(ctx, x1, y1, x2, y2, "—", 0xFF25252B, false);
                continue;
            }
            JsonObject pokemon = team.get(i).getAsJsonObject();
            String condition = string(pokemon, "condition");
            boolean active = booleanValue(pokemon, "active");
            boolean fainted = isFaintedCondition(condition);
            // Switch choices are 1-based, so team index 0 is choice 1.
            boolean selectedForSwitch = switchAlreadySelected(i + 1);
            boolean forcedFaintedSwitch = BattleTeamSelectionPolicy.requiresFaintedTarget(request, activeChoiceIndex);
            boolean legalSwitch = BattleTeamSelectionPolicy.isLegalSwitchTarget(request, activeChoiceIndex, pokemon)
                    && !selectedForSwitch;
            // Colour priority: a legal switch during a forced fainted switch, then active, then
            // fainted, then the default.
            int top = legalSwitch && forcedFaintedSwitch ? 0xFF235E48
                    : active ? 0xFF5C4B2E : (fainted ? 0xFF402A2A : 0xFF263847);
            drawDsButton(ctx, x1, y1, x2, y2, "", top, legalSwitch);
            String species = requestPokemonSpriteKey(pokemon);
            DsBattleSpriteRepository.SpriteInfo icon = DsBattleSpriteRepository.findByKey(species, "icon", false);
            if (icon != null) {
                // Each frame lasts 150 ms, so a 4-frame icon loops every 600 ms.
                int frame = (int) ((time / 150L) % icon.totalFrames());
                ctx.method_25293(icon.id(), x1 + 4, y1 + 5, 32, 32,
                        frame * icon.height(), 0F, icon.height(), icon.height(), icon.width(), icon.height());
            }
            String name = field_22793.method_27523(requestPokemonDisplayName(pokemon), 66);
            ctx.method_51433(field_22793, name, x1 + 38, y1 + 5, 0xFFFFFFFF, false);
            // During a forced fainted switch, fainted members are labelled as revive targets
            // instead of FNT.
            String shownCondition = forcedFaintedSwitch && fainted
                    ? (LanguageUtil.isEnglish() ? "REVIVE" : "RÉANIMER")
                    : displayCondition(condition);
            ctx.method_51433(field_22793, field_22793.method_27523(shownCondition, 66), x1 + 38, y1 + 22,
                    forcedFaintedSwitch && fainted ? 0xFF72E6A7 : (fainted ? 0xFFFF6B6B : 0xFFCCCCCC), false);
            if (selectedForSwitch) {
                ctx.method_51433(field_22793, "✓", x2 - 13, y1 + 5, 0xFF65E58A, true);
            }
        }
        if (!isForceSwitchRequest(request)) {
            drawDsButton(ctx, -42, 166, 42, 191, LanguageUtil.isEnglish() ? "BACK" : "RETOUR", 0xFF4A4A52, true);
        }
    }

    private void drawDsBag(class_332 ctx) {
        String[] labels = LanguageUtil.isEnglish()
                ? new String[] {"Poké Ball", "Great Ball", "Ultra Ball", "Master Ball", "Potion", "Super Potion",
                "Hyper Potion"}
                : new String[] {"Poké Ball", "Super Ball", "Hyper Ball", "Master Ball", "Potion", "Super Potion",
                "Hyper Potion"};
        // Keys pair with labels by index, so both arrays must keep the same order. The first four
        // entries are balls and are drawn in red.
        String[] keys = {"pokeballs_standard", "pokeballs_super", "pokeballs_hyper", "pokeballs_master",
                "potions_standard", "potions_super", "potions_hyper"};
        JsonObject bag = object(battle, "bag");
        for (int i = 0; i < labels.length; i++) {
            int column = i % 2;
            int row = i / 2;
            int x1 = column == 0 ? -114 : 4;
            int x2 = column == 0 ? -4 : 114;
            int y1 = 13 + row * 36;
            int y2 = y1 + 30;
            // A missing bag or key counts as 0, which draws the button inactive.
            int count = bag == null ? 0 : intValue(bag, keys[i], 0);
            drawDsButton(ctx, x1, y1, x2, y2, labels[i] + " ×" + count, i < 4 ? 0xFF8E3040 : 0xFF356C55, count > 0);
        }
        drawDsButton(ctx, -42, 164, 42, 190, LanguageUtil.isEnglish() ? "BACK" : "RETOUR", 0xFF4A4A52, true);
    }

    private void drawDsTargets(class_332 ctx) {
        ctx.method_25300(field_22793, LanguageUtil.isEnglish() ? "Choose a target" : "Choisissez une cible", 0, 16, 0xFFFFD166);
        // This is at least 1, so with no targets the back button sits at y 81.
        int count = Math.max(1, pendingTargets.size());
        for (int i = 0; i < pendingTargets.size(); i++) {
            int target = pendingTargets.get(i);
            // A positive target is an opponent number, 0 is the user, and a negative target is an
            // ally.
            String label = target > 0 ? (LanguageUtil.isEnglish() ? "Opponent " : "Adversaire ") + target
                    : target == 0 ? (LanguageUtil.isEnglish() ? "Self" : "Soi-même") : (LanguageUtil.isEnglish() ? "Ally" : "Allié");
            int y1 = 35 + i * 36;
            drawDsButton(ctx, -95, y1, 95, y1 + 30, label, 0xFF457B9D, true);
        }
        // Three targets give 45 + 108 = 153. Capped at 164, the button stays on screen.
        int backY = Math.min(164, 45 + count * 36);
        drawDsButton(ctx, -42, backY, 42, backY + 25, LanguageUtil.isEnglish() ? "BACK" : "RETOUR", 0xFF4A4A52, true);
    }

    private void drawDsTeamPreview(class_332 ctx) {
        ctx.method_25300(field_22793, LanguageUtil.isEnglish() ? "TEAM ORDER" : "ORDRE DE L’ÉQUIPE", 0, 12, 0xFFFFD166);
        JsonObject side = object(request, "side");
        JsonArray team = side != null && side.has("pokemon") ? side.getAsJsonArray("pokemon") : new JsonArray();
        for (int position = 0; position < teamPreviewOrder.size(); position++) {
            // Order entries are 1-based team indices. Anything out of range shows "?".
            int source = teamPreviewOrder.get(position) - 1;
            JsonObject pokemon = source >= 0 && source < team.size() ? team.get(source).getAsJsonObject() : null;
            boolean fainted = teamPreviewFainted(pokemon);
            String name = pokemon != null ? requestPokemonDisplayName(pokemon)
                    + (fainted ? " · K.O." : "") : "?";
            int x1 = position % 2 == 0 ? -112 : 4;
            int x2 = position % 2 == 0 ? -4 : 112;
            int y1 = 28 + (position / 2) * 36;
            // Fainted entries are drawn inactive. The swap candidate gets the amber colour.
            drawDsButton(ctx, x1, y1, x2, y1 + 30, (position + 1) + ". " + name,
                    position == teamPreviewSwap ? 0xFF9A6C22 : 0xFF2A607C, !fainted);
        }
        boolean validLead = teamPreviewLeadAlive(teamPreviewOrder, team);
        drawDsButton(ctx, -60, 155, 60, 187, LanguageUtil.isEnglish() ? "CONFIRM" : "CONFIRMER", 0xFF2A9D8F, validLead);
    }

    private void drawDsButton(class_332 ctx, int x1, int y1, int x2, int y2, String label, int color, boolean active) {
        int fill = active ? color : 0xFF35353C;
        int border = active ? ModernRenderer.blendColors(color, 0xFFFFFFFF, 0.20F) : 0xFF55555C;
        ModernRenderer.drawRoundedRectWithBorder(ctx, x1, y1, x2 - x1, y2 - y1, 6, fill, border, 1);
        if (active) {
            ctx.method_25294(x1 + 3, y1 + 1, x2 - 3, y1 + 2, 0x30FFFFFF);
        }
        if (label != null && !label.isBlank()) {
            // The label width is the button width minus 8, but never below 8. A 30-pixel-high
            // button puts text at y1 + 11.
            ctx.method_25300(field_22793, field_22793.method_27523(label, Math.max(8, x2 - x1 - 8)),
                    (x1 + x2) / 2, y1 + Math.max(1, (y2 - y1 - 8) / 2),
                    active ? 0xFFFFFFFF : 0xFF7A7A82);
        }
    }

    private static int dsTypeColor(String type) {
        // Matching ignores case. Null or unknown types get the neutral grey.
        return switch (type == null ? "" : type.toLowerCase(Locale.ROOT)) {
            case "fire" -> 0xFFE2583E;
            case "water" -> 0xFF5F85E2;
            case "grass" -> 0xFF5FB35F;
            case "electric" -> 0xFFE2B33E;
            case "ice" -> 0xFF73C2C2;
            case "fighting" -> 0xFFA53E3E;
            case "poison" -> 0xFFA55FA5;
            case "ground" -> 0xFFD2B05F;
            case "flying" -> 0xFF9FA5D2;
            case "psychic" -> 0xFFE25F85;
            case "bug" -> 0xFF9FB33E;
            case "rock" -> 0xFFB3A55F;
            case "ghost" -> 0xFF7A5FA5;
            case "dragon" -> 0xFF735FE2;
            case "dark" -> 0xFF5F4E4E;
            case "steel" -> 0xFFB3B3C2;
            case "fairy" -> 0xFFE29FB3;
            default -> 0xFF9FA59F;
        };
    }

    private void drawDsScreenMasks(class_332 ctx) {
        // These cover x ±130 to ±160 on both halves, leaving the band from y -2 to 2 open between
        // the two screens.
        ctx.method_25294(-160, -198, -130, -2, 0xFF3E3E45);
        ctx.method_25294(130, -198, 160, -2, 0xFF3E3E45);
        ctx.method_25294(-160, 2, -130, 198, 0xFF3E3E45);
        ctx.method_25294(130, 2, 160, 198, 0xFF3E3E45);
        ctx.method_49601(-130, -198, 260, 196, 0xFF121215);
        ctx.method_49601(-130, 2, 260, 196, 0xFF121215);
    }

    /**
     * A null object, a missing key, a JSON null or a non-numeric value such as "abc" all give the
     * fallback.
     */
    private static int intValue(JsonObject value, String key, int fallback) { try { return value == null || !value.has(key) || value.get(key).isJsonNull() ? fallback : value.get(key).getAsInt(); } catch (RuntimeException ignored) { return fallback; } }

    private static double doubleValue(JsonObject value, String key, double fallback) { try { return value == null || !value.has(key) || value.get(key).isJsonNull() ? fallback : value.get(key).getAsDouble(); } catch (RuntimeException ignored) { return fallback; } }

    private String battleSpeciesName(String species) { return pokeAdventure ? PokeAdventureBattleText.species(species) : DsBattleSpriteRepository.speciesName(species); }

    private String battleMoveName(String move) { return pokeAdventure ? PokeAdventureBattleText.move(move) : DsBattleSpriteRepository.moveName(move); }

    private String publicPokemonName(JsonObject pokemon) {
        if (pokemon == null) return "Pokémon";
        String name = string(pokemon, "display_name");
        if (name.isBlank()) name = string(pokemon, "name");
        String species = string(pokemon, "battle_species");
        if (species.isBlank()) species = string(pokemon, "species");
        // An explicit is_nickname flag wins. Without it, a name counts as a nickname only when it
        // is non-blank, differs from the species ignoring case, and is not a side reference like
        // "p1" or "p2a".
        boolean nickname = pokemon.has("is_nickname") ? booleanValue(pokemon, "is_nickname")
                : !name.isBlank() && !name.equalsIgnoreCase(species) && !name.matches("(?i)p[12][a-f]?");
        return nickname ? name : battleSpeciesName(species);
    }

    private String requestPokemonDisplayName(JsonObject pokemon) {
        String display = string(pokemon, "display_name");
        if (display.isBlank()) display = string(pokemon, "lw_display_name");
        // A display name is used only when lw_is_nickname is true. An explicit false always gives
        // the species name.
        if (booleanValue(pokemon, "lw_is_nickname") && !display.isBlank()) return display;
        if (pokemon.has("lw_is_nickname") && !booleanValue(pokemon, "lw_is_nickname")) return battleSpeciesName(requestPokemonSpecies(pokemon));
        // "p1a: Pikachu" gives "Pikachu": the text after the first colon and before any comma.
        String ident = string(pokemon, "ident");
        int colon = ident.indexOf(':');
        if (colon >= 0) ident = ident.substring(colon + 1).trim();
        int comma = ident.indexOf(',');
        if (comma >= 0) ident = ident.substring(0, comma).trim();
        if (!ident.isBlank()) return ident;
        return battleSpeciesName(requestPokemonSpecies(pokemon));
    }

    private static String requestPokemonSpecies(JsonObject pokemon) {
        String species = string(pokemon, "battle_species");
        if (species.isBlank()) species = string(pokemon, "lw_battle_species");
        if (species.isBlank()) species = string(pokemon, "base_species");
        if (species.isBlank()) species = string(pokemon, "lw_species");
        if (!species.isBlank()) return species;
        String details = string(pokemon, "details");
        // "Pikachu, L50, M" gives "Pikachu".
        if (!details.isBlank()) return details.split(",", 2)[0].trim();
        // "000" is the key returned when no species field is present.
        return "000";
    }

    private static String requestPokemonSpriteKey(JsonObject pokemon) {
        String key = string(pokemon, "sprite_key");
        if (key.isBlank()) key = string(pokemon, "lw_sprite_key");
        return key.isBlank() ? requestPokemonSpecies(pokemon) : key;
    }

    private static List<JsonObject> activePublicPokemonList(JsonObject side) {
        List<JsonObject> result = new ArrayList<>(2);
        if (side == null || !side.has("pokemon") || !side.get("pokemon").isJsonArray()) return result;
        for (JsonElement element : side.getAsJsonArray("pokemon")) {
            if (element.isJsonObject() && booleanValue(element.getAsJsonObject(), "active")) {
                result.add(element.getAsJsonObject());
            }
        }
        if (result.isEmpty()) {
            // With nothing flagged active, this yields the first non-fainted Pokémon, or nothing.
            JsonObject fallback = activePublicPokemon(side);
            if (fallback != null) result.add(fallback);
        }
        // A missing active_slot sorts as 0. List.sort is stable, so ties keep their array order.
        result.sort(Comparator.comparingInt(value -> intValue(value, "active_slot", 0)));
        return result;
    }

    private void updatePreviews(JsonObject publicState) {
        if (publicState == null) return;
        // The snapshot is copied so the caller's object can change without altering the stored
        // state.
        this.publicState = publicState.deepCopy();
        if (!fieldVisualsInitialized) {
            fieldVisualsInitialized = true;
            // When the first send-out is animated, every slot starts empty and
            // sendOutBootstrapConsumed records that the bootstrap was used. Otherwise the slots
            // are filled directly from this first snapshot. In both cases this call stops here
            // without diffing.
            if (sendOutBootstrap) {
                // Le premier send-out sera joue par l'animation : le terrain part vide.
                sendOutBootstrapConsumed = true;
                for (DsFieldVisual visual : fieldVisuals) {
                    visual.restore(null);
                }
            } else {
                restoreVisualSlotsFromSnapshot();
            }
            return;
        }
        // While a presentation is running, the new snapshot is still stored, but the slots are
        // left alone and resynced on a later update.
        if (presentationBusy()) return;
        for (int field = 0; field < fieldVisuals.length; field++) {
            DsFieldVisual visual = fieldVisuals[field];
            JsonObject authoritative = authoritativeActiveForField(field);
            // A fainted slot stays hidden until a different, non-fainted Pokémon (by uuid) takes
            // the position. The same uuid keeps it hidden.
            if (visual.lifecycle == FieldLifecycle.FAINTED_HIDDEN) {
                if (authoritative != null && !booleanValue(authoritative, "fainted")
                        && !samePokemon(visual.displayed, authoritative)) {
                    visual.restore(authoritative);
                }
            } else if (authoritative == null) {
                // Only a VISIBLE slot is emptied when no active Pokémon is reported. The other
                // lifecycles keep what they show.
                if (visual.lifecycle == FieldLifecycle.VISIBLE) visual.restore(null);
            } else if (visual.displayed != null && samePokemon(visual.displayed, authoritative)) {
                // The same uuid is updated in place, so the displayed object and its lifecycle are
                // kept instead of being reset by restore.
                mergePokemonState(visual.displayed, authoritative);
            } else {
                visual.restore(authoritative);
            }
        }
    }

    private void restoreVisualSlotsFromSnapshot() {
        for (int field = 0; field < fieldVisuals.length; field++) {
            fieldVisuals[field].restore(authoritativeActiveForField(field));
        }
        syncLegacyVisualHpFromFields();
    }

    private JsonObject authoritativeActiveForField(int field) {
        String side = field >= 2 ? "p2" : "p1";
        // field & 1 is the slot inside the side: field 3 gives p2 slot 1, and field 0 gives p1
        // slot 0.
        return activePublicPokemon(object(publicState, side), field & 1);
    }

    private static boolean samePokemon(JsonObject left, JsonObject right) {
        if (left == null || right == null) return false;
        String leftUuid = string(left, "uuid");
        String rightUuid = string(right, "uuid");
        // A blank uuid never matches, so Pokémon without a uuid are restored on every update
        // instead of merged.
        return !leftUuid.isBlank() && leftUuid.equals(rightUuid);
    }

    private static JsonObject activePublicPokemon(JsonObject side) {
        if (side == null || !side.has("pokemon") || !side.get("pokemon").isJsonArray()) return null;
        JsonArray pokemon = side.getAsJsonArray("pokemon");
        // Sans Pokemon actif, le premier Pokemon non K.O. sert de repli.
        JsonObject fallback = null;
        for (JsonElement element : pokemon) {
            if (!element.isJsonObject()) continue;
            JsonObject value = element.getAsJsonObject();
            if (fallback == null && !booleanValue(value, "fainted")) fallback = value;
            if (booleanValue(value, "active")) return value;
        }
        return fallback;
    }

    private static JsonObject activePublicPokemon(JsonObject side, int slot) {
        List<JsonObject> active = activePublicPokemonList(side);
        for (JsonObject pokemon : active) {
            // A negative slot is compared as slot 0 here.
            if (intValue(pokemon, "active_slot", 0) == Math.max(0, slot)) return pokemon;
        }
        // When no active_slot matches, the list index is used. Only slot 0 falls back further, to
        // the first non-fainted Pokémon.
        return slot >= 0 && slot < active.size() ? active.get(slot) : slot == 0 ? activePublicPokemon(side) : null;
    }

    // "p1a" -> 0, "p2b" -> 1 ; toute autre reference donne 0.
    private static int protocolSlot(String reference) {
        if (reference == null) return 0;
        String clean = reference.trim().toLowerCase(Locale.ROOT);
        if (clean.length() >= 3 && clean.charAt(0) == 'p' && (clean.charAt(1) == '1' || clean.charAt(1) == '2')) {
            char position = clean.charAt(2);
            // 'a' to 'f' give 0 to 5. The caller then caps this to the two doubles positions.
            if (position >= 'a' && position <= 'f') return position - 'a';
        }
        return 0;
    }

    private static int fieldSlot(String reference) {
        String clean = reference == null ? "" : reference.trim().toLowerCase(Locale.ROOT);
        int sideOffset = clean.startsWith("p2") ? 2 : 0;
        // The result is clamped to 0..3, and slots past b fold onto 1: "p2b" gives 2 + 1 = 3,
        // "p1c" gives 0 + 1 = 1. Anything not starting with "p2" is treated as side p1.
        return Math.max(0, Math.min(3, sideOffset + Math.min(1, protocolSlot(clean))));
    }

    private static boolean booleanValue(JsonObject value, String key) {
        return value != null && value.has(key) && !value.get(key).isJsonNull() && value.get(key).getAsBoolean();
    }

    private static boolean isFaintedCondition(String condition) {
        // This accepts "fnt", "0 fnt" or "0/100 fnt" in any case. "0/100" on its own does not
        // count as fainted.
        return condition != null && condition.trim().toLowerCase(Locale.ROOT).matches("(?:0(?:/\\d+)?\\s+)?fnt");
    }

    private static String displayCondition(String condition) {
        return isFaintedCondition(condition) ? "FNT" : condition == null ? "" : condition;
    }

    /**
     * Any change to identity, form, shininess, tera type or aspects gives a new key. Aspect order
     * also changes the key.
     */
    private static String previewKey(JsonObject pokemon) {
        if (pokemon == null) return "";
        StringBuilder result = new StringBuilder(string(pokemon, "uuid")).append('|')
                .append(string(pokemon, "battle_species")).append('|').append(string(pokemon, "sprite_key")).append('|')
                .append(string(pokemon, "species")).append('|').append(string(pokemon, "form")).append('|')
                .append(booleanValue(pokemon, "shiny")).append('|').append(string(pokemon, "terastallized"));
        if (pokemon.has("aspects") && pokemon.get("aspects").isJsonArray()) {
            for (JsonElement aspect : pokemon.getAsJsonArray("aspects")) {
                result.append('|').append(aspect.getAsString());
            }
        }
        return result.toString();
    }

    private AdminMagicMorphRenderer.CobblemonPreview createPreview(JsonObject pokemon) {
        // No preview can be made without a client and a world, so the caller must handle null.
        if (pokemon == null || field_22787 == null || field_22787.field_1687 == null) {
            return null;
        }
        // The set drops duplicate aspects and keeps their order. The radiant flag is passed as one
        // more aspect.
        Set<String> aspects = new LinkedHashSet<>();
        if (pokemon.has("aspects") && pokemon.get("aspects").isJsonArray()) {
            for (JsonElement aspect : pokemon.getAsJsonArray("aspects")) {
                aspects.add(aspect.getAsString());
            }
        }
        if (booleanValue(pokemon, "radiant")) {
            aspects.add("radiant");
        }
        return AdminMagicMorphRenderer.createCobblemonPreview(field_22787.field_1687, string(pokemon, "species"),
                string(pokemon, "form"), booleanValue(pokemon, "shiny"),
                aspects);
    }

}
