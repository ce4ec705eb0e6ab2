/*
 * Shows one of two lists in the same screen, chosen by the dex flag: the player's adventure bag or
 * a Pokédex. The list is fetched as JSON over HTTP, split into pocket tabs, searched, sorted,
 * paged and paired with a detail panel for the chosen entry. load fills rows from the response,
 * filter derives visible from rows using pocket, query and ascending, and build recreates every
 * widget. Almost every state change calls filter and then build in that order, so the list, the
 * page and the widgets stay in step. The selection is held as an id string rather than an index,
 * so it survives re-filtering and re-sorting. A request counter drops responses that arrive after
 * a newer request or after the screen has been removed.
 */
package net.velneza.pokeadventure;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.List;

import net.velneza.arena.gui.DsBattleSpriteRepository;
import net.velneza.client.phone.rendering.ModernRenderer;
import net.velneza.util.LanguageUtil;

/**
 * One instance serves both modes, and dex is fixed at construction, so a screen never switches
 * between bag and Pokédex.
 */
public final class PokeAdventureCollectionScreen extends PokeAdventureMenuScreen {

    /**
     * Screen reopened by method_25419, so Back and closing both return here instead of leaving the
     * menu.
     */
    private final net.minecraft.class_437 parent;
    /**
     * Chooses the endpoint, the tab set, the sort key, the search rules, the detail drawing and
     * whether the Use button exists.
     */
    private final boolean dex;
    /**
     * Every entry from the last successful load, replaced wholesale each time; visible is the
     * filtered and sorted subset that paging, clicks and the cursor index into.
     */
    private final List<JsonObject> rows = new ArrayList<>();
    private final List<JsonObject> visible = new ArrayList<>();

    /**
     * Must be one of the ids from pockets(); the bag opens on BALLS and the constructor switches
     * the Pokédex to ALL.
     */
    private String pocket = "BALLS";
    private String query = "";
    /**
     * Empty means nothing is selected; filter moves it to the first visible row whenever the held
     * id drops out of the list.
     */
    private String selected = "";
    /**
     * When not blank, this replaces the subtitle in renderContent, which is how loading and error
     * messages reach the player.
     */
    private String status = "";

    /**
     * page is zero-based; detailScroll is a pixel offset for the description text; requestSequence
     * rises once per load and once on removal.
     */
    private int page;
    private int detailScroll;
    private int requestSequence;

    /**
     * Set while a request is pending; it blocks a second load and blocks use until the matching
     * response or failure clears it.
     */
    private boolean busy;
    private boolean ascending = true;

    /**
     * Recreated on every build and null until the first build, so renderContent relies on
     * initContent building before anything is drawn.
     */
    private net.minecraft.class_342 search;

    /**
     * The Pokédex title is a fixed string in both languages; only the bag title goes through
     * translation.
     */
    public PokeAdventureCollectionScreen(net.minecraft.class_437 parent, boolean dex) {
        super(net.minecraft.class_2561.method_43470(dex ? "POKÉDEX" : PokeAdventureMenuChrome.tr("SAC D’AVENTURE", "ADVENTURE BAG")));

        this.parent = parent;
        this.dex = dex;

        if (dex) {
            pocket = "ALL";
        }
    }

    /**
     * French text comes first and English second, the same order used at every call site in this
     * class.
     */
    private String tr(String fr, String en) {
        return PokeAdventureMenuChrome.tr(fr, en);
    }

    /**
     * Returns "" for a null object, a missing key or a JSON null, so callers can compare or test
     * isBlank without null checks.
     */
    private static String string(JsonObject obj, String key) {
        return obj != null && obj.has(key) && !obj.get(key).isJsonNull()
                ? obj.get(key).getAsString()
                : "";
    }

    /**
     * Uses names.en or names.fr by the current language and falls back to the raw id when that
     * name is blank or missing; for example {"id":"potion","names":{"fr":"Potion"}} shown in
     * English gives "potion".
     */
    private String label(JsonObject row) {
        JsonObject names = row.has("names") ? row.getAsJsonObject("names") : null;
        String result = string(names, LanguageUtil.isEnglish() ? "en" : "fr");

        return result.isBlank() ? string(row, "id") : result;
    }

    /**
     * The order of these ids must match pocketLabels, since both arrays are indexed by the same
     * tab index.
     */
    private String[] pockets() {
        return dex
                ? new String[] {"ALL", "SEEN", "CAUGHT"}
                : new String[] {"ITEMS", "HEALING", "BALLS", "RESOURCES", "EVOLUTION", "TICKETS", "EQUIPMENT", "KEY"};
    }

    /**
     * The Pokédex counts run over all rows, not the filtered list, so they don't change with the
     * search; with 151 rows, 40 seen and 12 caught the tabs read "All (151)", "Seen (40)" and
     * "Caught (12)".
     */
    private String[] pocketLabels() {
        if (dex) {
            int seenCount = (int) rows.stream().filter(r -> r.has("seen") && r.get("seen").getAsBoolean()).count();
            int caughtCount = (int) rows.stream().filter(r -> r.has("caught") && r.get("caught").getAsBoolean()).count();

            return new String[] {
                    tr("Tous", "All") + " (" + rows.size() + ")",
                    tr("Vus", "Seen") + " (" + seenCount + ")",
                    tr("Capturés", "Caught") + " (" + caughtCount + ")"
            };
        }

        return new String[] {
                tr("Objets", "Items"),
                tr("Soins", "Healing"),
                "Balls",
                tr("Ressources", "Resources"),
                tr("Évolution", "Evolution"),
                "Tickets",
                tr("Équipement", "Equipment"),
                tr("Importants", "Key")
        };
    }

    /**
     * Accent colours are ARGB with full alpha; any pocket not listed, ALL included, gets the same
     * blue as ITEMS.
     */
    private static int pocketColor(String p) {
        return switch (p) {
            case "ITEMS" -> 0xFF3B82F6;
            case "HEALING" -> 0xFF10B981;
            case "BALLS" -> 0xFFEF4444;
            case "RESOURCES" -> 0xFFF59E0B;
            case "EVOLUTION" -> 0xFF8B5CF6;
            case "TICKETS" -> 0xFF06B6D4;
            case "KEY" -> 0xFFEAB308;
            case "EQUIPMENT" -> 0xFFEC4899;
            case "SEEN" -> 0xFF06B6D4;
            case "CAUGHT" -> 0xFF10B981;
            default -> 0xFF3B82F6;
        };
    }

    /**
     * Convertit un identifiant logique de l’inventaire en vrai stack vanilla/Cobblemon.
     */
    public static net.minecraft.class_1799 itemStack(String rawId) {
        // A null or blank id yields field_8037, which every caller here treats as "no stack"
        // through method_7960 and then tries a texture instead.
        if (rawId == null || rawId.isBlank()) {
            return net.minecraft.class_1799.field_8037;
        }

        // Lowercasing with Locale.ROOT and trimming lets "  PokeBall " match "pokeball" whatever
        // the default locale's case rules are.
        String id = rawId.toLowerCase(java.util.Locale.ROOT).trim();

        // These four ids are mapped straight to fixed items and never reach the registry lookups
        // below.
        if (id.equals("boots")) {
            return net.minecraft.class_1802.field_8370.method_7854();
        }
        if (id.equals("pickaxe")) {
            return net.minecraft.class_1802.field_8377.method_7854();
        }
        if (id.equals("magnet")) {
            return net.minecraft.class_1802.field_8251.method_7854();
        }
        if (id.equals("teleport_chip")) {
            return net.minecraft.class_1802.field_8634.method_7854();
        }

        // Aliases are turned into names in the cobblemon namespace; any other id passes through
        // unchanged, so "poke_ball" resolves the same way "pokeball" does.
        String cobbleId = switch (id) {
            case "pokeball", "pokeballs_standard" -> "poke_ball";
            case "superball", "pokeballs_super" -> "great_ball";
            case "hyperball", "pokeballs_hyper" -> "ultra_ball";
            case "pokeballs_master", "masterball" -> "master_ball";

            case "apricorns_red", "apricorn_red" -> "red_apricorn";
            case "apricorns_blue", "apricorn_blue" -> "blue_apricorn";
            case "apricorns_green", "apricorn_green" -> "green_apricorn";
            case "apricorns_yellow", "apricorn_yellow" -> "yellow_apricorn";
            case "apricorns_pink", "apricorn_pink" -> "pink_apricorn";
            case "apricorns_black", "apricorn_black" -> "black_apricorn";
            case "apricorns_white", "apricorn_white" -> "white_apricorn";

            default -> id;
        };

        // The pattern keeps the lookup to characters a resource path accepts, so an id with spaces
        // or other symbols skips this step instead of building an identifier from it.
        if (cobbleId.matches("[a-z0-9_./-]+")) {
            net.minecraft.class_1792 cobbleItem = net.minecraft.class_7923.field_41178.method_10223(
                    net.minecraft.class_2960.method_60655("cobblemon", cobbleId)
            );

            // A miss in the registry comes back as field_8162, so comparing against it separates a
            // found item from an unknown name.
            if (cobbleItem != net.minecraft.class_1802.field_8162) {
                return cobbleItem.method_7854();
            }
        }

        // This table switches on the original id, not cobbleId; for "ores_iron" the cobblemon
        // lookup of "ores_iron" runs first, and only if that namespace has no such item does it
        // become "raw_iron" in the minecraft namespace.
        String mcId = switch (id) {
            case "ores_iron", "iron_ore", "ore_iron" -> "raw_iron";
            case "ores_gold", "gold_ore", "ore_gold" -> "raw_gold";
            case "ores_diamond", "diamond_ore", "ore_diamond" -> "diamond";
            case "ores_platinum", "platinum_ore", "ore_platinum" -> "netherite_scrap";

            case "wood_pickaxe" -> "wooden_pickaxe";
            case "platinum_pickaxe" -> "netherite_pickaxe";

            case "iron_ingot", "iron_ingots" -> "iron_ingot";
            case "gold_ingot", "gold_ingots" -> "gold_ingot";
            case "copper_ingot", "copper_ingots" -> "copper_ingot";

            case "diamond", "diamonds" -> "diamond";
            case "emerald", "emeralds" -> "emerald";
            case "coal" -> "coal";
            case "stick", "sticks" -> "stick";
            case "stone" -> "stone";
            case "feather" -> "feather";
            case "leather" -> "leather";

            default -> id;
        };

        if (mcId.matches("[a-z0-9_./-]+")) {
            net.minecraft.class_1792 mcItem = net.minecraft.class_7923.field_41178.method_10223(
                    net.minecraft.class_2960.method_60655("minecraft", mcId)
            );

            if (mcItem != net.minecraft.class_1802.field_8162) {
                return mcItem.method_7854();
            }
        }

        // Last-resort substring tests for ids that matched neither namespace; "ores" already
        // contains "ore", so any id holding both "iron" and "ore" lands on the first branch.
        if (id.contains("iron") && (id.contains("ore") || id.contains("ores"))) {
            return net.minecraft.class_1802.field_33400.method_7854();
        }
        if (id.contains("iron") && id.contains("ingot")) {
            return net.minecraft.class_1802.field_8620.method_7854();
        }
        // Anything unresolved ends as the empty stack, which makes the drawing code fall back to
        // customResourceTexture or a placeholder glyph.
        return net.minecraft.class_1799.field_8037;
    }

    /**
     * Maps known ids to textures in the velneza namespace and returns null otherwise; callers only
     * ask for it after itemStack came back empty, so for an id that resolves to an item, the item
     * wins.
     */
    public static net.minecraft.class_2960 customResourceTexture(String rawId) {
        if (rawId == null || rawId.isBlank()) return null;
        String id = rawId.toLowerCase(java.util.Locale.ROOT).trim();

        return switch (id) {
            case "energy_natural", "energy", "energie" -> net.minecraft.class_2960.method_60655("velneza", "textures/gui/icons/energy_natural.png");
            case "pokedollars", "dollars", "money" -> net.minecraft.class_2960.method_60655("velneza", "textures/gui/icons/pokedollars.png");
            case "apricorns_red", "apricorn_red" -> net.minecraft.class_2960.method_60655("velneza", "textures/gui/icons/apricorns_red.png");
            case "apricorns_blue", "apricorn_blue" -> net.minecraft.class_2960.method_60655("velneza", "textures/gui/icons/apricorns_blue.png");
            case "apricorns_green", "apricorn_green" -> net.minecraft.class_2960.method_60655("velneza", "textures/gui/icons/apricorns_green.png");
            case "ores_iron", "iron_ore", "ore_iron" -> net.minecraft.class_2960.method_60655("velneza", "textures/gui/icons/ores_iron.png");
            case "iron_ingot" -> net.minecraft.class_2960.method_60655("velneza", "textures/gui/icons/iron_ingot.png");
            case "iron_ingots" -> net.minecraft.class_2960.method_60655("velneza", "textures/gui/icons/iron_ingots.png");
            case "pokeballs_standard", "pokeball", "poke_ball" -> net.minecraft.class_2960.method_60655("velneza", "textures/gui/icons/pokeballs_standard.png");
            case "pokeballs_super", "superball", "great_ball" -> net.minecraft.class_2960.method_60655("velneza", "textures/gui/icons/pokeballs_super.png");
            case "pokeballs_hyper", "hyperball", "ultra_ball" -> net.minecraft.class_2960.method_60655("velneza", "textures/gui/icons/pokeballs_hyper.png");
            case "cake_simple" -> net.minecraft.class_2960.method_60655("velneza", "textures/gui/icons/cake_simple.png");
            case "cake_royal" -> net.minecraft.class_2960.method_60655("velneza", "textures/gui/icons/cake_royal.png");
            case "cake_celeste" -> net.minecraft.class_2960.method_60655("velneza", "textures/gui/icons/cake_celeste.png");
            default -> null;
        };
    }

    /**
     * Takes the first row in that category whose id resolves to an item, so the tab icon follows
     * the server's row order and stays empty before the first load.
     */
    private net.minecraft.class_1799 pocketIcon(String id) {
        for (JsonObject row : rows) {
            if (!id.equals(string(row, "category"))) continue;
            net.minecraft.class_1799 stack = itemStack(string(row, "id"));
            if (!stack.method_7960()) return stack;
        }
        return net.minecraft.class_1799.field_8037;
    }

    /**
     * Same search as pocketIcon but for textures, ending with the fixed per-pocket texture when no
     * row supplies one.
     */
    private net.minecraft.class_2960 pocketCustomTexture(String id) {
        for (JsonObject row : rows) {
            if (!id.equals(string(row, "category"))) continue;
            net.minecraft.class_2960 tex = customResourceTexture(string(row, "id"));
            if (tex != null) return tex;
        }
        return pocketResourceTexture(id);
    }

    /**
     * All eight bag pockets have a case here, so a bag tab always shows some icon; the Pokédex
     * pockets return null, but the tabs never call this in Pokédex mode.
     */
    private static net.minecraft.class_2960 pocketResourceTexture(String p) {
        return switch (p) {
            case "BALLS" -> net.minecraft.class_2960.method_60655("velneza", "textures/gui/icons/pokeballs_standard.png");
            case "HEALING" -> net.minecraft.class_2960.method_60655("velneza", "textures/gui/icons/energy_natural.png");
            case "RESOURCES" -> net.minecraft.class_2960.method_60655("velneza", "textures/gui/icons/ores_iron.png");
            case "ITEMS" -> net.minecraft.class_2960.method_60655("velneza", "textures/gui/icons/iron_ingot.png");
            case "KEY" -> net.minecraft.class_2960.method_60655("velneza", "textures/gui/icons/pokedollars.png");
            case "EQUIPMENT" -> net.minecraft.class_2960.method_60655("velneza", "textures/gui/icons/iron_ingot.png");
            case "EVOLUTION" -> net.minecraft.class_2960.method_60655("velneza", "textures/gui/icons/cake_simple.png");
            case "TICKETS" -> net.minecraft.class_2960.method_60655("velneza", "textures/gui/pc/apps/mail.png");
            default -> null;
        };
    }

    /**
     * build runs first so search exists before any frame reads it; load comes second, and its
     * callback calls build again once rows arrive.
     */
    @Override
    protected void initContent() {
        build();
        load();
    }

    /**
     * Rows per page depend on field_22790; the result is used as a divisor by every paging
     * calculation below.
     */
    private int perPage() {
        return PokeAdventureLayout.bagVisibleRows(field_22790);
    }

    /**
     * Starts one asynchronous fetch; the response is applied on field_22787's executor, and only
     * if it is still the newest request.
     */
    private void load() {
        // A refresh pressed while a request is pending is ignored rather than queued.
        if (busy) return;

        busy = true;
        status = tr("Chargement…", "Loading…");

        // The captured number is compared on arrival; any later load or method_25432 raises
        // requestSequence, and the older response is dropped.
        int sequence = ++requestSequence;

        // The completion stage may run off the render thread, so each callback hands its work to
        // field_22787.execute and skips it entirely when field_22787 is null.
        PokeAdventureHttp.json(dex ? "/pokedex" : "/bag", null)
                .thenAccept(result -> {
                    if (field_22787 != null) {
                        field_22787.execute(() -> {
                            // A stale response leaves busy, status and rows untouched, because the
                            // newer request owns them.
                            if (sequence != requestSequence) return;

                            busy = false;
                            status = "";
                            // Old rows are cleared only once a response has arrived, so a failed
                            // refresh keeps the previous list on screen.
                            rows.clear();

                            // Pokédex responses carry their rows under "entries" and bag responses
                            // under "items".
                            for (JsonElement element : result.getAsJsonArray(dex ? "entries" : "items")) {
                                JsonObject row = element.getAsJsonObject();
                                String id = string(row, "id");

                                // When the response also has an equipment array, inventory rows
                                // whose ids start with "equip_" or end with "_pickaxe" are
                                // skipped, so each piece of equipment is listed once, from that
                                // array.
                                if (!dex && result.has("equipment")) {
                                    if (id.startsWith("equip_") || id.endsWith("_pickaxe")) {
                                        continue;
                                    }
                                }

                                rows.add(row);
                            }

                            // Each equipment entry is deep-copied and forced into the EQUIPMENT
                            // pocket with quantity 1, so filter shows it, and action INFO, so use
                            // only prints the generic message.
                            if (!dex && result.has("equipment")) {
                                for (JsonElement element : result.getAsJsonArray("equipment")) {
                                    JsonObject source = element.getAsJsonObject();
                                    JsonObject row = source.deepCopy();

                                    row.addProperty("category", "EQUIPMENT");
                                    row.addProperty("quantity", 1);
                                    row.addProperty("action", "INFO");

                                    // Tier defaults to 1 when absent; steps is optional and only
                                    // adds text to the description.
                                    int tier = source.has("tier") ? source.get("tier").getAsInt() : 1;
                                    String extra = source.has("steps")
                                            ? " · " + source.get("steps").getAsInt() + " pas"
                                            : "";

                                    // The pickaxe id is replaced by a tier-specific id; tier 1
                                    // gives "wood_pickaxe", which itemStack's second table turns
                                    // into "wooden_pickaxe", and any tier not in 1–4 falls to
                                    // "platinum_pickaxe".
                                    if ("pickaxe".equals(string(source, "id"))) {
                                        String pickaxeId = switch (tier) {
                                            case 1 -> "wood_pickaxe";
                                            case 2 -> "iron_pickaxe";
                                            case 3 -> "gold_pickaxe";
                                            case 4 -> "diamond_pickaxe";
                                            default -> "platinum_pickaxe";
                                        };
                                        row.addProperty("id", pickaxeId);
                                    }

                                    // Both languages are written because drawDetail reads
                                    // description.fr or description.en at draw time; tier 2 with
                                    // 500 steps reads "Permanent equipment · Tier 2 · 500 steps"
                                    // in English.
                                    JsonObject description = new JsonObject();
                                    description.addProperty(
                                            "fr",
                                            "Équipement permanent · Tier " + tier + extra
                                    );
                                    description.addProperty(
                                            "en",
                                            "Permanent equipment · Tier " + tier
                                                    + (source.has("steps")
                                                    ? " · " + source.get("steps").getAsInt() + " steps"
                                                    : "")
                                    );

                                    row.add("description", description);
                                    rows.add(row);
                                }
                            }

                            // filter must run before build so the new visible list, page and
                            // selection are in place before the widgets are rebuilt.
                            filter();
                            build();
                        });
                    }
                })
                .exceptionally(error -> {
                    // On failure the previous rows stay, busy is cleared so Refresh works again,
                    // and the message shows as the subtitle; returning null completes the chained
                    // stage normally.
                    if (field_22787 != null) {
                        field_22787.execute(() -> {
                            if (sequence != requestSequence) return;

                            busy = false;
                            status = tr(
                                    "Connexion indisponible. Actualiser pour réessayer.",
                                    "Connection unavailable. Refresh to retry."
                            );
                        });
                    }

                    return null;
                });
    }

    /**
     * Rebuilds visible from rows using pocket, query and ascending, then clamps page and repairs
     * the selection.
     */
    private void filter() {
        visible.clear();

        for (JsonObject row : rows) {
            // ALL takes every Pokédex row; a bag row needs a matching category and a quantity
            // above zero, so used-up items disappear from their pocket.
            boolean included = dex
                    ? "ALL".equals(pocket)
                    || ("SEEN".equals(pocket) && row.get("seen").getAsBoolean())
                    || ("CAUGHT".equals(pocket) && row.get("caught").getAsBoolean())
                    : pocket.equals(string(row, "category")) && row.get("quantity").getAsInt() > 0;

            if (!included) continue;

            // A row stays when the query is blank or is a case-insensitive substring of its label;
            // in the Pokédex it also stays when the query equals its number text, so "25" finds
            // number 25 but "025" does not.
            if (!query.isBlank()
                    && !label(row).toLowerCase(java.util.Locale.ROOT).contains(query.toLowerCase(java.util.Locale.ROOT))
                    && (!dex || !string(row, "number").equals(query))) {
                continue;
            }

            visible.add(row);
        }

        // The Pokédex sorts by number and the bag by label ignoring case; ascending only chooses
        // between the comparator and its reverse.
        java.util.Comparator<JsonObject> comparator = dex
                ? java.util.Comparator.comparingInt(row -> row.get("number").getAsInt())
                : java.util.Comparator.comparing(this::label, String.CASE_INSENSITIVE_ORDER);

        visible.sort(ascending ? comparator : comparator.reversed());

        // The last page index is (size − 1) / perPage, so 25 rows at 10 per page allow pages 0 to
        // 2; for an empty list (−1) / 10 truncates to 0 and page becomes 0.
        page = Math.min(page, Math.max(0, (visible.size() - 1) / perPage()));

        // A selection that is still visible is kept; otherwise the first visible row is selected,
        // or none when the list is empty.
        if (visible.stream().noneMatch(row -> selected.equals(string(row, "id")))) {
            selected = visible.isEmpty() ? "" : string(visible.getFirst(), "id");
        }
    }

    /**
     * Gives the visible row with the selected id, or null when nothing matches; with duplicate ids
     * the first one wins.
     */
    private JsonObject current() {
        return visible.stream()
                .filter(row -> selected.equals(string(row, "id")))
                .findFirst()
                .orElse(null);
    }

    /**
     * Returns −1 when the selection is not visible, which moveCursor then clamps into range.
     */
    private int selectedIndex() {
        for (int index = 0; index < visible.size(); index++) {
            if (selected.equals(string(visible.get(index), "id"))) {
                return index;
            }
        }

        return -1;
    }

    /**
     * Moves without wrapping, so Up on the first row stays on it, and turns to the page holding
     * the new row; index 12 at 10 per page gives page 1.
     */
    private void moveCursor(int delta) {
        if (visible.isEmpty()) return;

        int index = Math.max(0, Math.min(visible.size() - 1, selectedIndex() + delta));
        selected = string(visible.get(index), "id");

        detailScroll = 0;
        page = index / perPage();

        build();
    }

    /**
     * Recreates all widgets from the current fields, which is why state such as the search text
     * lives in fields and not in the widgets.
     */
    private void build() {
        // Focus is read before the old widgets go, since the old search box is discarded below.
        boolean searchFocused = search != null && search.method_25370();
        // Previous widgets are dropped here, so every build adds the full set again and nothing is
        // added twice.
        method_37067();

        int toolsX = PokeAdventureLayout.bagListX(field_22789);
        int toolsW = PokeAdventureLayout.bagListW(field_22789);

        // The text field sits 22px into the tool row; renderContent draws its frame, placeholder
        // and text separately using query.
        search = new net.minecraft.class_342(
                field_22793,
                toolsX + 22,
                96,
                toolsW - 140,
                24,
                net.minecraft.class_2561.method_43470(tr("Recherche", "Search"))
        );

        search.method_1858(false);
        // Seeding the new box from query keeps the typed text across rebuilds.
        search.method_1852(query);
        // Every edit returns to page 0, re-filters and rebuilds, so the search box is replaced
        // while it is being typed in.
        search.method_1863(value -> {
            query = value;
            page = 0;
            filter();
            build();
        });

        method_37063(search);
        // A focused search stays focused through the rebuild, so the next keys still edit it.
        if (searchFocused) method_25395(search);

        method_37063(PokeAdventureMenuChrome.button(
                field_22793,
                tr("Tri", "Sort"),
                toolsX + toolsW - 112,
                96,
                54,
                24,
                () -> {
                    // Flips only the direction; filter re-sorts with the same key.
                    ascending = !ascending;
                    filter();
                    build();
                }
        ));

        // Refresh reuses load, so it does nothing while a request is pending.
        method_37063(PokeAdventureMenuChrome.button(
                field_22793,
                "↻",
                toolsX + toolsW - 54,
                96,
                54,
                24,
                this::load
        ));

        // The footer sits 10px below the list, whose top is the same 130 used by drawEntries.
        int footerY = 130 + PokeAdventureLayout.bagListH(field_22790) + 10;

        method_37063(PokeAdventureMenuChrome.button(
                field_22793,
                "◀",
                toolsX,
                footerY,
                40,
                24,
                () -> {
                    page = Math.max(0, page - 1);
                    build();
                }
        ));

        method_37063(PokeAdventureMenuChrome.button(
                field_22793,
                "▶",
                toolsX + 48,
                footerY,
                40,
                24,
                () -> {
                    // Uses the same last-page bound as filter, so Next on the last page does
                    // nothing.
                    page = Math.min(Math.max(0, (visible.size() - 1) / perPage()), page + 1);
                    build();
                }
        ));

        // Back goes through method_25419, which opens the parent screen.
        method_37063(PokeAdventureMenuChrome.button(
                field_22793,
                tr("Retour", "Back"),
                "back",
                toolsX + 96,
                footerY,
                100,
                24,
                this::method_25419
        ));

        // Only the bag gets a Use button; in the Pokédex Enter does nothing either.
        if (!dex) {
            method_37063(PokeAdventureMenuChrome.button(
                    field_22793,
                    tr("Utiliser", "Use"),
                    PokeAdventureLayout.bagDetailX(field_22789),
                    footerY,
                    PokeAdventureLayout.bagDetailW(field_22789),
                    24,
                    this::use
            ));
        }
    }

    /**
     * Acts on the selected row by its action field and does nothing when nothing is selected or a
     * load is pending.
     */
    private void use() {
        JsonObject item = current();
        if (item == null || busy) return;

        String action = string(item, "action");

        // Healing and evolving items with stock open a target screen that gets this screen as its
        // parent and the row itself.
        if ((action.equals("HEAL") || action.equals("EVOLVE")) && item.get("quantity").getAsInt() > 0) {
            field_22787.method_1507(new PokeAdventureItemTargetScreen(this, item));
            return;
        }

        if (action.equals("TRAVEL")) {
            field_22787.method_1507(new PokeAdventureZoneSelectScreen(this));
            return;
        }

        // Every other action only sets status: BATTLE gets the ball hint, and anything else, INFO
        // included, gets the generic message.
        status = action.equals("BATTLE")
                ? tr(
                "Cette Ball s’utilise pendant un combat sauvage.",
                "Use this Ball during a wild battle."
        )
                : tr(
                "Objet actif automatiquement ou depuis son atelier.",
                "Active automatically or at its machine."
        );
    }

    /**
     * Draws the frame, search box, tabs, list, detail panel and footer each frame, then hands off
     * to the base class last so its output lands on top.
     */
    @Override
    protected void renderContent(
            net.minecraft.class_332 ctx,
            int mx,
            int my,
            float delta
    ) {
        // A pending status message takes priority over the mode's normal subtitle.
        String subtitle = !status.isBlank()
                ? status
                : dex
                ? tr(
                "Explorer · examiner · répertorier",
                "Explore · examine · register"
        )
                : tr(
                "Choisir · consulter · utiliser",
                "Choose · inspect · use"
        );

        PokeAdventureMenuChrome.frame(
                ctx,
                field_22793,
                field_22789,
                field_22790,
                field_22785.getString(),
                subtitle
        );

        int toolsX = PokeAdventureLayout.bagListX(field_22789);
        int toolsW = PokeAdventureLayout.bagListW(field_22789);

        // The search frame is drawn 22px wider than the text field so it encloses the field that
        // build placed 22px to its right.
        PokeAdventureMenuChrome.drawSearchFieldFrame(
                ctx,
                field_22793,
                toolsX,
                96,
                toolsW - 118,
                24,
                query,
                dex
                        ? tr("Nom ou n°...", "Name or no...")
                        : tr("Rechercher un objet...", "Search an item..."),
                search.method_25370()
        );

        // Tabs, list and detail are independent, and all three read visible, page and selected as
        // filter left them.
        drawPocketTabs(ctx, mx, my);
        drawEntries(ctx, mx, my);
        drawDetail(ctx);

        // Page count is the ceiling of size / perPage, with at least one page; 25 rows at 10 per
        // page show "1 / 3", and an empty list shows "1 / 1".
        String pageInfo = (page + 1) + " / " + Math.max(
                1,
                (visible.size() + perPage() - 1) / perPage()
        );

        ctx.method_51433(
                field_22793,
                pageInfo,
                PokeAdventureLayout.bagListX(field_22789) + 202,
                130 + PokeAdventureLayout.bagListH(field_22790) + 18,
                0xFF355468,
                false
        );

        // Counted over all rows every frame, matching the tab labels; hidden until the first rows
        // arrive.
        if (dex && !rows.isEmpty()) {
            int caught = (int) rows.stream()
                    .filter(r -> r.has("caught") && r.get("caught").getAsBoolean())
                    .count();

            int seen = (int) rows.stream()
                    .filter(r -> r.has("seen") && r.get("seen").getAsBoolean())
                    .count();

            String statsStr = tr("VUS : ", "SEEN: ") + seen + "   " + tr("PRIS : ", "CAUGHT: ") + caught;
            ctx.method_51433(
                    field_22793,
                    statsStr,
                    field_22789 - field_22793.method_1727(statsStr) - 30,
                    27,
                    0xFFFCD34D,
                    true
            );
        }

        super.renderContent(ctx, mx, my, delta);
    }

    /**
     * Draws every tab from pockets() and pocketLabels() with one rectangle per index from the
     * layout helper.
     */
    private void drawPocketTabs(net.minecraft.class_332 ctx, int mx, int my) {
        String[] ids = pockets();
        String[] labels = pocketLabels();

        for (int index = 0; index < ids.length; index++) {
            // The rectangle is read as x, y, width and height, the same four values the hover test
            // uses.
            int[] rect = PokeAdventureLayout.bagTabRect(field_22789, index, ids.length);

            boolean active = ids[index].equals(pocket);
            // Hover uses half-open bounds, so a pixel on a shared edge belongs to one tab only.
            boolean hover = mx >= rect[0]
                    && mx < rect[0] + rect[2]
                    && my >= rect[1]
                    && my < rect[1] + rect[3];

            int pColor = pocketColor(ids[index]);
            int bg = active ? 0xFFF2F6F3 : (hover ? 0xFF2A6882 : 0xFF1D4960);
            int border = active ? pColor : 0xFF7194A8;

            // The active tab is drawn 6px taller and with a 2px border in its pocket colour, so it
            // reaches down toward the list.
            ModernRenderer.drawRoundedRectWithBorder(
                    ctx,
                    rect[0],
                    rect[1],
                    rect[2],
                    rect[3] + (active ? 6 : 0),
                    6,
                    bg,
                    border,
                    active ? 2 : 1
            );

            if (active) {
                ctx.method_25294(
                        rect[0] + 4,
                        rect[1] + 1,
                        rect[0] + rect[2] - 4,
                        rect[1] + 3,
                        pColor
                );
            }

            // Only bag tabs get an icon: an item stack first, then a texture; without either, the
            // label starts 6px in rather than 24px.
            net.minecraft.class_1799 icon = dex ? net.minecraft.class_1799.field_8037 : pocketIcon(ids[index]);
            net.minecraft.class_2960 customTex = !dex && icon.method_7960() ? pocketCustomTexture(ids[index]) : null;
            int textX = rect[0] + 6;

            if (!icon.method_7960()) {
                ctx.method_51427(icon, rect[0] + 5, rect[1] + 7);
                textX = rect[0] + 24;
            } else if (customTex != null) {
                ctx.method_25290(customTex, rect[0] + 5, rect[1] + 7, 0, 0, 16, 16, 16, 16);
                textX = rect[0] + 24;
            }

            int textColor = active ? 0xFF1B3B50 : 0xFFE2EFF6;
            // The label is cut to the width left after the icon and a 4px margin.
            ctx.method_51433(
                    field_22793,
                    field_22793.method_27523(labels[index], rect[2] - (textX - rect[0]) - 4),
                    textX,
                    rect[1] + 11,
                    textColor,
                    false
            );
        }
    }

    /**
     * Draws the list panel and the rows of the current page, each 30px tall, with a selection
     * marker and an icon.
     */
    private void drawEntries(net.minecraft.class_332 ctx, int mx, int my) {
        int listX = PokeAdventureLayout.bagListX(field_22789);
        int listW = PokeAdventureLayout.bagListW(field_22789);
        int listY = 130;
        int listH = PokeAdventureLayout.bagListH(field_22790);

        ModernRenderer.drawRoundedRectWithBorder(
                ctx,
                listX,
                listY - 6,
                listW,
                listH + 12,
                6,
                0xFFF2F6F3,
                0xFF7D9DB0,
                2
        );

        int rowsPerPage = perPage();

        // An empty list shows "Loading…" while a request is pending and the empty-section message
        // otherwise.
        if (visible.isEmpty()) {
            ctx.method_25300(
                    field_22793,
                    busy
                            ? tr("Chargement…", "Loading…")
                            : tr("Cette catégorie est vide.", "This section is empty."),
                    listX + listW / 2,
                    listY + 24,
                    0xFF627D90
            );
            return;
        }

        // The second bound stops early on a short last page; page 2 at 10 per page with 25 rows
        // draws indexes 20 to 24.
        for (int row = 0; row < rowsPerPage && page * rowsPerPage + row < visible.size(); row++) {
            JsonObject entry = visible.get(page * rowsPerPage + row);
            String id = string(entry, "id");

            boolean chosen = id.equals(selected);
            int top = PokeAdventureLayout.bagRowY(field_22790, row);

            boolean hover = mx >= listX
                    && mx < listX + listW
                    && my >= top
                    && my < top + 30;

            if (chosen || hover) {
                int fill = chosen ? 0xFFDCECE6 : 0x257099AF;

                ModernRenderer.drawRoundedRect(
                        ctx,
                        listX + 4,
                        top,
                        listW - 8,
                        30,
                        4,
                        fill
                );

                if (chosen) {
                    ModernRenderer.drawRoundedOutline(
                            ctx,
                            listX + 4,
                            top,
                            listW - 8,
                            30,
                            4,
                            0xFFFCD34D,
                            1
                    );
                }
            }

            if (chosen) {
                ctx.method_51433(
                        field_22793,
                        "▶",
                        listX + 8,
                        top + 11,
                        0xFFDC2626,
                        true
                );
            }

            int textX = listX + 22;

            if (dex) {
                boolean seen = entry.has("seen") && entry.get("seen").getAsBoolean();
                // Unseen Pokédex rows draw the "000" icon so the species is not shown before it is
                // seen.
                String iconSpecies = seen ? id : "000";

                PokeAdventureMenuChrome.drawPokemonIcon(
                        ctx,
                        iconSpecies,
                        listX + 18,
                        top + 7,
                        16
                );

                textX = listX + 40;
            } else {
                net.minecraft.class_1799 icon = itemStack(id);

                if (!icon.method_7960()) {
                    ctx.method_51427(icon, listX + 18, top + 7);
                    textX = listX + 40;
                } else {
                    net.minecraft.class_2960 customRes = customResourceTexture(id);
                    if (customRes != null) {
                        ctx.method_25290(customRes, listX + 18, top + 7, 0, 0, 16, 16, 16, 16);
                        textX = listX + 40;
                    }
                }
            }

            // Pokédex numbers are zero-padded to three digits, so 7 shows as "#007 "; larger
            // numbers simply grow wider.
            String name = (dex
                    ? String.format("#%03d ", entry.get("number").getAsInt())
                    : "")
                    + label(entry);

            int textColor = chosen ? 0xFF142B38 : 0xFF224357;

            // The name is cut so 50px on the right stay free for the caught marker or quantity
            // badge.
            ctx.method_51433(
                    field_22793,
                    field_22793.method_27523(name, listW - (textX - listX) - 50),
                    textX,
                    top + 11,
                    textColor,
                    chosen
            );

            // Caught wins over seen, and a row that is neither gets a "?".
            if (dex) {
                boolean caught = entry.has("caught") && entry.get("caught").getAsBoolean();
                boolean seen = entry.has("seen") && entry.get("seen").getAsBoolean();

                if (caught) {
                    PokeAdventureMenuChrome.drawPokeball(
                            ctx,
                            listX + listW - 20,
                            top + 15,
                            5
                    );
                } else if (seen) {
                    ctx.method_51433(
                            field_22793,
                            "👁",
                            listX + listW - 22,
                            top + 11,
                            0xFF0284C7,
                            false
                    );
                } else {
                    ctx.method_51433(
                            field_22793,
                            "?",
                            listX + listW - 20,
                            top + 11,
                            0xFF64748B,
                            false
                    );
                }
            } else {
                // The quantity badge is sized from the text width and drawn from the right edge
                // inward, with the text centred inside it.
                String amount = "×" + entry.get("quantity").getAsInt();
                int amountW = field_22793.method_1727(amount);

                ModernRenderer.drawRoundedRect(
                        ctx,
                        listX + listW - amountW - 16,
                        top + 8,
                        amountW + 8,
                        14,
                        3,
                        0xFF285772
                );

                ctx.method_25300(
                        field_22793,
                        amount,
                        listX + listW - amountW / 2 - 12,
                        top + 11,
                        0xFFFFFFFF
                );
            }
        }
    }

    /**
     * Draws the detail panel for current(): name, a plinth with a sprite or item, type badges or
     * "???", and a scrolled description box.
     */
    private void drawDetail(net.minecraft.class_332 ctx) {
        int x = PokeAdventureLayout.bagDetailX(field_22789);
        int w = PokeAdventureLayout.bagDetailW(field_22789);
        int y = 124;
        int h = PokeAdventureLayout.bagListH(field_22790) + 12;

        ModernRenderer.drawRoundedRectWithBorder(
                ctx,
                x,
                y,
                w,
                h,
                6,
                0xFFE2ECE8,
                0xFF7D9DB0,
                2
        );

        JsonObject row = current();
        // With no selection only the empty panel is drawn.
        if (row == null) return;

        ctx.method_25300(
                field_22793,
                field_22793.method_27523(label(row), w - 16),
                x + w / 2,
                y + 12,
                0xFF183B52
        );

        int plinthY = y + 28;

        ModernRenderer.drawCircle(ctx, x + w / 2, plinthY + 48, 44, 0xFFC0D5D1);
        ModernRenderer.drawCircle(ctx, x + w / 2, plinthY + 48, 40, 0xFFD8E8E4);

        ctx.method_25294(
                x + w / 2 - 20,
                plinthY + 16,
                x + w / 2 + 20,
                plinthY + 18,
                0x40FFFFFF
        );

        if (dex && row.has("seen") && row.get("seen").getAsBoolean()) {
            DsBattleSpriteRepository.SpriteInfo sprite = PokeAdventureBattleSpriteLoader.get(
                    string(row, "id"),
                    "front",
                    false
            );

            if (sprite != null) {
                // The sprite is drawn no larger than 84px square, whatever its sheet height.
                int size = Math.min(84, sprite.height());
                // Frames change every 120 ms and the frame's horizontal offset is frame × height,
                // so frames are read as height-wide squares side by side; at 1,000,000 ms with 4
                // frames, 8333 % 4 gives frame 1.
                int frame = (int) ((System.currentTimeMillis() / 120L) % sprite.totalFrames());

                ctx.method_25293(
                        sprite.id(),
                        x + w / 2 - size / 2,
                        plinthY + 48 - size / 2,
                        size,
                        size,
                        frame * sprite.height(),
                        0.0F,
                        sprite.height(),
                        sprite.height(),
                        sprite.width(),
                        sprite.height()
                );
            }

            if (row.has("types")) {
                JsonArray typesArr = row.getAsJsonArray("types");

                int typeW = 44;
                int typeH = 12;
                int typeSpacing = 4;

                // Badges are centred as a group; two types take 2 × 44 + 4 = 92px, starting 46px
                // left of centre.
                int totalW = typesArr.size() * typeW
                        + Math.max(0, typesArr.size() - 1) * typeSpacing;

                int typeStartX = x + w / 2 - totalW / 2;

                for (int t = 0; t < typesArr.size(); t++) {
                    String tName = typesArr.get(t).getAsString();

                    PokeAdventureMenuChrome.drawTypeBadge(
                            ctx,
                            field_22793,
                            tName,
                            typeStartX + t * (typeW + typeSpacing),
                            plinthY + 98,
                            typeW,
                            typeH
                    );
                }
            }
        } else if (!dex) {
            // The item is scaled 3×, so a 16px icon fills a 48px square; the matrix push and pop
            // keep the translate and scale local to this one item.
            net.minecraft.class_1799 icon = itemStack(string(row, "id"));

            if (!icon.method_7960()) {
                ctx.method_51448().method_22903();
                ctx.method_51448().method_46416(x + w / 2 - 24, plinthY + 24, 0);
                ctx.method_51448().method_22905(3, 3, 1);
                ctx.method_51427(icon, 0, 0);
                ctx.method_51448().method_22909();
            } else {
                net.minecraft.class_2960 customRes = customResourceTexture(string(row, "id"));
                if (customRes != null) {
                    // A texture is drawn at 48 × 48 so it fills the same square as the scaled
                    // item.
                    ctx.method_25290(customRes, x + w / 2 - 24, plinthY + 24, 0, 0, 48, 48, 48, 48);
                } else {
                    ctx.method_25300(field_22793, "◈", x + w / 2, plinthY + 44, 0xFF426881);
                }
            }
        } else {
            // Unseen Pokédex rows show the "000" sprite at a slower 150 ms per frame, a "?" if
            // that sprite is missing, and a fixed "???" badge in place of types.
            DsBattleSpriteRepository.SpriteInfo unkSprite = PokeAdventureBattleSpriteLoader.get(
                    "000",
                    "front",
                    false
            );

            if (unkSprite != null) {
                int size = Math.min(80, unkSprite.height());
                int frame = (int) ((System.currentTimeMillis() / 150L) % unkSprite.totalFrames());

                ctx.method_25293(
                        unkSprite.id(),
                        x + w / 2 - size / 2,
                        plinthY + 48 - size / 2,
                        size,
                        size,
                        frame * unkSprite.height(),
                        0.0F,
                        unkSprite.height(),
                        unkSprite.height(),
                        unkSprite.width(),
                        unkSprite.height()
                );
            } else {
                ctx.method_25300(field_22793, "?", x + w / 2, plinthY + 38, 0xFF658092);
            }

            ModernRenderer.drawRoundedRectWithBorder(
                    ctx,
                    x + w / 2 - 28,
                    plinthY + 98,
                    56,
                    12,
                    3,
                    0xFF334155,
                    0xFF64748B,
                    1
            );

            ctx.method_25300(field_22793, "???", x + w / 2, plinthY + 100, 0xFFCBD5E1);
        }

        // The Pokédex uses one of three fixed texts by seen and caught; the bag reads the row's
        // description in the current language, which is "" when absent.
        String description = dex
                ? row.has("seen") && row.get("seen").getAsBoolean()
                ? (row.has("caught") && row.get("caught").getAsBoolean()
                ? tr(
                "Données enregistrées dans le Pokédex.\nCe Pokémon a été capturé.",
                "Data registered in Pokédex.\nThis Pokémon was caught."
        )
                : tr(
                "Aperçu dans la nature.\nCapturez ce Pokémon pour obtenir sa fiche complète.",
                "Spotted in the wild.\nCatch this Pokémon to complete its file."
        ))
                : tr(
                "Données inconnues.\nRencontrez ce Pokémon dans la nature pour compléter ses données.",
                "Unknown data.\nEncounter this Pokémon to register it."
        )
                : string(
                row.getAsJsonObject("description"),
                LanguageUtil.isEnglish() ? "en" : "fr"
        );

        int boxY = PokeAdventureLayout.bagDescriptionY(field_22790);
        int boxH = PokeAdventureLayout.bagDescriptionH(field_22790);

        ModernRenderer.drawRoundedRectWithBorder(
                ctx,
                x + 8,
                boxY,
                w - 16,
                boxH,
                5,
                0xFFF2F6F3,
                0xFF8AA8B8,
                1
        );

        // The description is clipped to the box interior so scrolled lines don't spill out; the
        // call after the loop releases the clip.
        clip(ctx, x + 10, boxY + 2, x + w - 10, boxY + boxH - 2);

        int textY = boxY + 6 - detailScroll;

        // Text is wrapped to the box width minus margins and stepped 13px per line; the "\n" in
        // the fixed texts forces breaks.
        for (net.minecraft.class_5481 line : field_22793.method_1728(
                net.minecraft.class_2561.method_43470(description),
                w - 28
        )) {
            ctx.method_51430(
                    field_22793,
                    line,
                    x + 14,
                    textY,
                    0xFF223E52,
                    false
            );

            textY += 13;
        }

        ctx.method_44380();
    }

    /**
     * Tabs are checked before rows, and a click on neither goes to the base class.
     */
    @Override
    protected boolean clickContent(double x, double y, int button) {
        String[] ids = pockets();

        int tab = PokeAdventureLayout.bagTabAt(
                field_22789,
                x,
                y,
                ids.length
        );

        if (tab >= 0) {
            // Clicking the active tab keeps the page and selection but is still consumed.
            if (!ids[tab].equals(pocket)) {
                pocket = ids[tab];
                page = 0;
                selected = "";
                detailScroll = 0;

                filter();
                build();
            }

            return true;
        }

        // The helper gets page and visible.size() and its result indexes visible directly, so it
        // is an absolute index or −1.
        int row = PokeAdventureLayout.bagRowAt(
                field_22789,
                field_22790,
                x,
                y,
                page,
                visible.size()
        );

        if (row >= 0) {
            selected = string(visible.get(row), "id");
            detailScroll = 0;

            return true;
        }

        return super.clickContent(x, y, button);
    }

    /**
     * While the search box has focus every key goes to the base handling, so arrows and Enter edit
     * the text instead of moving the list.
     */
    @Override
    public boolean method_25404(int key, int scan, int modifiers) {
        if (search != null && search.method_25370()) {
            return super.method_25404(key, scan, modifiers);
        }

        return switch (key) {
            case org.lwjgl.glfw.GLFW.GLFW_KEY_UP -> {
                moveCursor(-1);
                yield true;
            }

            case org.lwjgl.glfw.GLFW.GLFW_KEY_DOWN -> {
                moveCursor(1);
                yield true;
            }

            case org.lwjgl.glfw.GLFW.GLFW_KEY_LEFT -> {
                cyclePocket(-1);
                yield true;
            }

            case org.lwjgl.glfw.GLFW.GLFW_KEY_RIGHT -> {
                cyclePocket(1);
                yield true;
            }

            // Enter is consumed in both modes but only triggers use in the bag.
            case org.lwjgl.glfw.GLFW.GLFW_KEY_ENTER,
                 org.lwjgl.glfw.GLFW.GLFW_KEY_KP_ENTER -> {
                if (!dex) {
                    use();
                }

                yield true;
            }

            default -> super.method_25404(key, scan, modifiers);
        };
    }

    /**
     * Moves between tabs with wrap-around and resets page, selection and scroll, as a tab click
     * does.
     */
    private void cyclePocket(int delta) {
        String[] ids = pockets();
        // An unknown pocket gives indexOf −1, clamped to 0 so cycling starts from the first tab.
        int index = Math.max(0, java.util.Arrays.asList(ids).indexOf(pocket));

        // floorMod keeps the result non-negative, so Left from tab 0 of 3 gives tab 2.
        pocket = ids[Math.floorMod(index + delta, ids.length)];
        page = 0;
        selected = "";
        detailScroll = 0;

        filter();
        build();
    }

    /**
     * The wheel scrolls the description to the right of the detail panel's left edge and turns
     * list pages anywhere else.
     */
    @Override
    protected boolean scrollContent(
            double x,
            double y,
            double horizontal,
            double vertical
    ) {
        if (x >= PokeAdventureLayout.bagDetailX(field_22789)) {
            // One notch moves the text 18px, and scrolling up lowers the offset; it stays between
            // 0 and 400 whatever the text length.
            detailScroll = Math.max(
                    0,
                    Math.min(
                            400,
                            detailScroll - (int) (vertical * 18)
                    )
            );
        } else {
            // Only the sign of the wheel delta counts, so one event turns at most one page,
            // clamped to the same last page filter uses.
            page = Math.clamp(
                    page - (int) Math.signum(vertical),
                    0,
                    Math.max(
                            0,
                            (visible.size() - 1) / perPage()
                    )
            );

            build();
        }

        return true;
    }

    /**
     * Closing opens the parent screen instead of leaving the menu.
     */
    @Override
    public void method_25419() {
        field_22787.method_1507(parent);
    }

    /**
     * Raising the counter makes any pending response stale, and clearing busy lets a later load on
     * this instance start.
     */
    @Override
    public void method_25432() {
        requestSequence++;
        busy = false;
    }

    /**
     * The empty body means this screen draws no background through this method.
     */
    @Override
    public void method_25420(
            net.minecraft.class_332 ctx,
            int x,
            int y,
            float delta
    ) {
    }
}
