/*
 * Shows a client-side shop panel with four tabs (abilities, items, TRs, special purchases) and
 * sends purchases to a backend over HTTP. The constructor fills one shared item list from a fixed
 * catalog chosen by the shop target. For the default shop, an asynchronous request later swaps in
 * the TR entries on the client thread. Every frame, the render override filters that list by the
 * active tab, lays it out either as a two-column grid or as sub-category sections, and draws cards
 * inside a clipped, scrollable area. Scroll, click and drag handlers recompute the same geometry
 * to map the pointer back to offsets and cards. A card click checks ownership and balance locally,
 * then posts a signed purchase request whose reply updates the shared balance and ownership flags.
 */
package net.velneza.pokevent;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CompletableFuture;

import net.velneza.client.phone.PhoneDataManager;
import net.velneza.client.phone.rendering.ModernRenderer;
import net.velneza.config.VelneZaConfig;
import net.velneza.util.HttpExecutor;
import net.velneza.util.LanguageUtil;
import net.velneza.util.VelneZaDiagnostics;
import net.velneza.util.VelneZaHttpRequests;
import net.velneza.util.SharedHttpClient;
import net.minecraft.class_1792;
import net.minecraft.class_1799;
import net.minecraft.class_1802;
import net.minecraft.class_2561;
import net.minecraft.class_2960;
import net.minecraft.class_310;
import net.minecraft.class_332;
import net.minecraft.class_3417;
import net.minecraft.class_437;
import net.minecraft.class_7923;

/**
 * Pokévent shop screen with abilities, items, TRs and special purchases.
 */
public class PokeventShopScreen extends class_437 {

    /**
     * One client is shared by both backend calls. Each send runs inside a CompletableFuture on
     * HttpExecutor, so the blocking call stays off the thread that renders and handles input.
     */
    private static final HttpClient HTTP_CLIENT = SharedHttpClient.INSTANCE;

    /**
     * Each tab maps to one category string in getFilteredItems: ABILITIES to capacite, ITEMS to
     * objets, EVENTS to event, DTS to dt.
     */
    private enum Tab {
        ABILITIES, ITEMS, EVENTS, DTS
    }

    /**
     * Starts on the abilities tab and is changed only by checkTabClick, which also zeroes every
     * scroll offset.
     */
    private Tab activeTab = Tab.ABILITIES;

    // Shop items models
    private static class ShopItem {
        /**
         * Key sent to the backend as itemId and matched by the ownership checks (SLOW, VISION, TP,
         * ARENA_MAP). Fetched TR entries use DT_ followed by the upper-cased move.
         */
        String id;
        String name;
        String desc;
        /**
         * Compared against the cached PokeventState.balance before any request is made; the
         * balance itself is only replaced by the backend's newBalance.
         */
        int price;
        /**
         * One of capacite, objets, event or dt. It picks the tab, the success message after a
         * purchase and whether the card name gets a TR/DT prefix.
         */
        String category;
        /**
         * Registry id used for the card sprite and sent in the purchase body. An empty string
         * makes the card draw a coloured square instead of a sprite.
         */
        String mcItemId;
        /**
         * Stack count sent in the purchase body. The card does not show it; names carry their own
         * xN suffix.
         */
        int quantity;
        /**
         * ARGB value drawn as the card's top accent strip and as the fill of the fallback icon.
         */
        int color;
        /**
         * Groups objets entries into Items-tab sections. Only Pokéballs, Soins, Evolution, EV, XP
         * and Equipment are laid out, so any other value, including the empty default, keeps an
         * entry out of that tab.
         */
        String subCategory;

        ShopItem(String id, String name, String desc, int price, String category, String mcItemId, int quantity, int color, String subCategory) {
            this.id = id;
            this.name = name;
            this.desc = desc;
            this.price = price;
            this.category = category;
            this.mcItemId = mcItemId;
            this.quantity = quantity;
            this.color = color;
            this.subCategory = subCategory;
        }
        /**
         * Shorthand for entries outside the Items tab; their subCategory is never read because
         * only buildItemsLayout uses it, and only for objets entries.
         */
        ShopItem(String id, String name, String desc, int price, String category, String mcItemId, int quantity, int color) {
            this(id, name, desc, price, category, mcItemId, quantity, color, "");
        }
    }

    /**
     * Shared catalog for all tabs. It is filled in the constructor and later changed only inside
     * tasks posted to the client thread, the same thread that renders and handles input.
     */
    private final List<ShopItem> items = new ArrayList<>();
    /**
     * Shown under the header until statusMessageExpires, in milliseconds since the epoch, has
     * passed; showStatusMessage sets both together.
     */
    private String statusMessage = null;
    private long statusMessageExpires = 0;
    /**
     * Per-tab scroll offsets in pixels from the top of that tab's content. The wheel handler
     * clamps each to [0, content height minus visible height]. scrollOffset belongs to the Items
     * tab.
     */
    private int dtScrollOffset = 0;
    private int scrollOffset = 0;
    private int abilitiesScrollOffset = 0;
    private int eventsScrollOffset = 0;
    /**
     * Catalog selector: shop_troubadour, in any case, loads the troubadour catalog. Any other
     * value loads the default catalog and starts the remote TR fetch.
     */
    private String shopTarget = "shop_pokevent";
    /**
     * Set when a press lands in the scrollbar strip and cleared on any mouse release. While it is
     * set, drag events move the active tab's offset.
     */
    private boolean isDraggingScrollbar = false;

    private static final String[] DT_MOVES = {"absorb", "acid", "acidarmor", "acidspray", "acrobatics", "acupressure",
            "aerialace", "afteryou", "agility", "aircutter", "airslash", "alluringvoice", "allyswitch", "amnesia",
            "ancientpower", "aquacutter", "aquajet", "aquaring", "aquatail", "armthrust", "aromatherapy",
            "aromaticmist", "assist", "assurance", "astonish", "attract", "aurasphere", "aurorabeam", "auroraveil",
            "autotomize", "avalanche", "axekick", "babydolleyes", "barrier", "batonpass", "beatup", "belch",
            "bellydrum", "bestow", "bide", "bind", "bite", "blastburn", "blazekick", "blizzard", "block", "bodypress",
            "bodyslam", "boomburst", "bounce", "bravebird", "breakingswipe", "brickbreak", "brine", "brutalswing",
            "bubble", "bubblebeam", "bugbite", "bugbuzz", "bulkup", "bulldoze", "bulletpunch", "bulletseed",
            "burningjealousy", "burnup", "calmmind", "camouflage", "captivate", "celebrate", "charge", "chargebeam",
            "charm", "chillingwater", "chipaway", "circlethrow", "clamp", "clearsmog", "closecombat", "coaching",
            "coil", "cometpunch", "comeuppance", "confide", "confuseray", "confusion", "constrict", "copycat",
            "corrosivegas", "cosmicpower", "cottonguard", "cottonspore", "counter", "covet", "crabhammer",
            "craftyshield", "crosschop", "crosspoison", "crunch", "crushclaw", "curse", "cut", "darkestlariat",
            "darkpulse", "dazzlinggleam", "defensecurl", "defog", "destinybond", "detect", "dig", "disable",
            "disarmingvoice", "discharge", "dive", "dizzypunch", "doubleedge", "doublehit", "doublekick", "doubleslap",
            "doubleteam", "dracometeor", "dragonbreath", "dragoncheer", "dragonclaw", "dragondance", "dragonhammer",
            "dragonpulse", "dragonrage", "dragonrush", "dragontail", "drainingkiss", "drainpunch", "dreameater",
            "drillpeck", "drillrun", "dualchop", "dualwingbeat", "dynamicpunch", "earthpower", "earthquake",
            "echoedvoice", "eerieimpulse", "eggbomb", "electricterrain", "electrify", "electroball", "electroweb",
            "embargo", "ember", "encore", "endeavor", "endure", "energyball", "entrainment", "eruption",
            "expandingforce", "explosion", "extrasensory", "extremespeed", "facade", "fairywind", "fakeout",
            "faketears", "falseswipe", "featherdance", "feint", "feintattack", "fellstinger", "fierywrath",
            "finalgambit", "fireblast", "firefang", "firelash", "firepledge", "firepunch", "firespin",
            "firstimpression", "fissure", "flail", "flameburst", "flamecharge", "flamethrower", "flamewheel",
            "flareblitz", "flash", "flashcannon", "flatter", "fling", "flipturn", "flowershield", "fly", "focusblast",
            "focusenergy", "focuspunch", "followme", "forcepalm", "foresight", "foulplay", "freezedry", "frenzyplant",
            "frostbreath", "frustration", "furyattack", "furycutter", "furyswipes", "futuresight", "gastroacid",
            "gigadrain", "gigaimpact", "glare", "grassknot", "grasspledge", "grasswhistle", "grassyglide",
            "grassyterrain", "gravity", "growl", "growth", "grudge", "guardsplit", "guardswap", "guillotine",
            "gunkshot", "gust", "gyroball", "hail", "hammerarm", "happyhour", "harden", "hardpress", "haze", "headbutt",
            "headlongrush", "headsmash", "healbell", "healblock", "healingwish", "healpulse", "heartstamp", "heartswap",
            "heatcrash", "heatwave", "heavyslam", "helpinghand", "hex", "hiddenpower", "highhorsepower", "highjumpkick",
            "holdback", "holdhands", "honeclaws", "hornattack", "horndrill", "hornleech", "howl", "hurricane",
            "hydrocannon", "hydropump", "hyperbeam", "hyperfang", "hypervoice", "hypnosis", "iceball", "icebeam",
            "icefang", "icehammer", "icepunch", "iceshard", "icespinner", "iciclecrash", "iciclespear", "icywind",
            "imprison", "incinerate", "inferno", "infestation", "ingrain", "iondeluge", "irondefense", "ironhead",
            "irontail", "jumpkick", "karatechop", "knockoff", "laserfocus", "lashout", "lastresort", "lastrespects",
            "lavaplume", "leafage", "leafblade", "leafstorm", "leaftornado", "leechlife", "leechseed", "leer", "lick",
            "lifedew", "lightscreen", "liquidation", "lockon", "lowkick", "lowsweep", "luckychant", "lunge",
            "machpunch", "magicalleaf", "magiccoat", "magicroom", "magnetbomb", "magneticflux", "magnetrise",
            "magnitude", "matblock", "meanlook", "meditate", "mefirst", "megadrain", "megahorn", "megakick",
            "megapunch", "memento", "metalburst", "metalclaw", "metalsound", "meteorbeam", "meteormash", "metronome",
            "milkdrink", "mimic", "mindreader", "minimize", "miracleeye", "mirrorcoat", "mirrormove", "mirrorshot",
            "mist", "mistyexplosion", "mistyterrain", "moonblast", "moonlight", "morningsun", "mudbomb", "muddywater",
            "mudshot", "mudslap", "mudsport", "mysticalfire", "nastyplot", "naturalgift", "naturepower", "needlearm",
            "nightdaze", "nightmare", "nightshade", "nightslash", "nobleroar", "nuzzle", "octazooka", "odorsleuth",
            "ominouswind", "orderup", "outrage", "overheat", "painsplit", "paraboliccharge", "partingshot", "payback",
            "payday", "peck", "perishsong", "petalblizzard", "petaldance", "phantomforce", "photongeyser", "pinmissile",
            "playnice", "playrough", "pluck", "poisonfang", "poisongas", "poisonjab", "poisonpowder", "poisonsting",
            "poisontail", "pollenpuff", "poltergeist", "pounce", "pound", "powdersnow", "powergem", "powershift",
            "powersplit", "powerswap", "powertrick", "powertrip", "poweruppunch", "powerwhip", "protect", "psybeam",
            "psychic", "psychicfangs", "psychicnoise", "psychicterrain", "psychocut", "psychoshift", "psychup",
            "psyshock", "psywave", "punishment", "pursuit", "quash", "quickattack", "quickguard", "quiverdance", "rage",
            "ragepowder", "ragingfury", "raindance", "rapidspin", "razorleaf", "razorshell", "razorwind", "recover",
            "recycle", "reflect", "reflecttype", "refresh", "rest", "retaliate", "return", "revenge", "reversal",
            "risingvoltage", "roar", "rockblast", "rockclimb", "rockpolish", "rockslide", "rocksmash", "rockthrow",
            "rocktomb", "rockwrecker", "roleplay", "rollingkick", "rollout", "roost", "rototiller", "round",
            "sacredfire", "sacredsword", "safeguard", "sandattack", "sandstorm", "sandtomb", "scald", "scaleshot",
            "scaryface", "scorchingsands", "scratch", "screech", "secretpower", "seedbomb", "seismictoss",
            "selfdestruct", "shadowball", "shadowclaw", "shadowpunch", "shadowsneak", "sharpen", "shedtail",
            "sheercold", "shellsidearm", "shellsmash", "shiftgear", "shockwave", "signalbeam", "silverwind",
            "simplebeam", "sing", "skillswap", "skittersmack", "skullbash", "skyattack", "skydrop", "skyuppercut",
            "slackoff", "slam", "slash", "sleeppowder", "sleeptalk", "sludge", "sludgebomb", "sludgewave", "smackdown",
            "smartstrike", "smellingsalts", "smog", "smokescreen", "snarl", "snatch", "snore", "snowscape", "soak",
            "solarbeam", "solarblade", "sonicboom", "spark", "speedswap", "spiderweb", "spikecannon", "spikes",
            "spikyshield", "spinout", "spite", "spitup", "splash", "spore", "spotlight", "stealthrock", "steamroller",
            "steelbeam", "steelroller", "steelwing", "stickyweb", "stockpile", "stomp", "stompingtantrum", "stoneedge",
            "storedpower", "stormthrow", "strength", "strengthsap", "stringshot", "struggle", "strugglebug",
            "stuffcheeks", "stunspore", "submission", "substitute", "suckerpunch", "sunnyday", "supercellslam",
            "superfang", "superpower", "supersonic", "surf", "swagger", "swallow", "sweetkiss", "sweetscent", "swift",
            "switcheroo", "swordsdance", "synchronoise", "synthesis", "syrupbomb", "tackle", "tailslap", "tailwhip",
            "tailwind", "takedown", "taunt", "tearfullook", "teeterdance", "telekinesis", "teleport", "temperflare",
            "terablast", "terrainpulse", "thief", "thrash", "throatchop", "thunder", "thunderbolt", "thunderfang",
            "thunderouskick", "thunderpunch", "thundershock", "thunderwave", "tickle", "tidyup", "torment", "toxic",
            "toxicspikes", "trailblaze", "transform", "triattack", "trick", "trickroom", "tripleaxel", "triplekick",
            "trumpcard", "twineedle", "twister", "upperhand", "uproar", "uturn", "vacuumwave", "vcreate", "venomdrench",
            "venoshock", "vinewhip", "visegrip", "vitalthrow", "voltswitch", "wakeupslap", "waterfall", "watergun",
            "waterpledge", "waterpulse", "watersport", "waterspout", "wavecrash", "weatherball", "whirlpool",
            "whirlwind", "wideguard", "wildcharge", "willowisp", "wingattack", "wish", "withdraw", "wonderroom",
            "woodhammer", "workup", "worryseed", "wrap", "wringout", "xscissor", "yawn", "zapcannon", "zenheadbutt",
            "zingzap"};

    /**
     * Opens the default catalog.
     */
    public PokeventShopScreen() {
        this("shop_pokevent");
    }

    /**
     * A null target keeps the default. The catalog is built immediately, so the language at
     * construction time fixes every name and description until a new screen is created.
     */
    public PokeventShopScreen(String shopTarget) {
        // The screen title follows the language at construction; the header text drawn in render
        // is chosen again on each frame.
        super(class_2561.method_43470(LanguageUtil.isEnglish() ? "Pokévent Shop" : "Boutique Pokévent"));
        if (shopTarget != null) this.shopTarget = shopTarget;
        loadShopItems();
    }

    /**
     * Rebuilds items from scratch. The three abilities are common to both catalogs, then one of
     * two branches adds the target-specific objets, event and dt entries. Only the default branch
     * starts the asynchronous TR fetch, so its TR tab stays empty until that fetch succeeds.
     */
    private void loadShopItems() {
        // Clearing first means a repeat call does not duplicate entries.
        items.clear();
        boolean isEn = LanguageUtil.isEnglish();

        // Abilities
        items.add(new ShopItem("SLOW", isEn ? "Shockwave" : "Onde de Choc",
                isEn ? "Slows II & blinds\nall nearby players (15m).\nTrigger with V." : "Ralentit II & aveugle\ntous les joueurs proches (15m).\nDéclenchable avec V.", 1500, "capacite", "", 1, 0xFFFF453A));
        // Ability prices are 1500, 2000 and 1500. The ids SLOW, VISION and TP are the keys matched
        // by both ownership checks and by the success handler.
        items.add(new ShopItem("VISION", isEn ? "Divine Vision" : "Vision Divine",
                isEn ? "Reveals the glowing outline\nof players through walls\nfor 15 seconds." : "Révèle les contours brillants\ndes joueurs à travers les murs\npendant 15 secondes.", 2000, "capacite", "", 1, 0xFF5AC8FA));
        items.add(new ShopItem("TP", isEn ? "Eclipse Mist" : "Brume d'Éclipse",
                isEn ? "Deploys a large opaque cloud\n(9x9x3) for 30s and grants\nSpeed II (15s) to the caster." : "Déploie un grand nuage opaque\n(9x9x3) pendant 30s et octroie\nSpeed II (15s) au lanceur.", 1500, "capacite", "", 1, 0xFFBF5AF2));

        // Troubadour catalog. Its TR tab holds only the blank TR added below, because no fetch is
        // made in this branch. The else branch holds the default catalog, where every objets entry
        // carries one of the six section names.
        if ("shop_troubadour".equalsIgnoreCase(shopTarget)) {
            // Troubadour shop items
            items.add(new ShopItem("DREAMBALL", isEn ? "Dream Ball x4" : "Dream Ball x4",
                    isEn ? "Higher capture rate if the\nPokémon is asleep." : "Taux de capture supérieur si le\nPokémon dort.", 950, "objets", "cobblemon:dream_ball", 4, 0xFFBF5AF2, "Pokéballs"));
            items.add(new ShopItem("TIMERBALL", isEn ? "Timer Ball x6" : "Chrono Ball x6",
                    isEn ? "Higher capture rate the more\nturns the battle lasts." : "Taux de capture plus élevé\nplus le combat dure.", 950, "objets", "cobblemon:timer_ball", 6, 0xFF5AC8FA, "Pokéballs"));
            
            items.add(new ShopItem("WATER_STONE", isEn ? "Water Stone" : "Pierre eau",
                    isEn ? "Evolution item used to\nevolve certain Pokémon." : "Objet d'évolution pour\ncertains Pokémon.", 1000, "objets", "cobblemon:water_stone", 1, 0xFF5AC8FA, "Evolution"));
            items.add(new ShopItem("LEAF_STONE", isEn ? "Leaf Stone" : "Pierre plante",
                    isEn ? "Evolution item used to\nevolve certain Pokémon." : "Objet d'évolution pour\ncertains Pokémon.", 1000, "objets", "cobblemon:leaf_stone", 1, 0xFF30D158, "Evolution"));
            items.add(new ShopItem("SUN_STONE", isEn ? "Sun Stone" : "Pierre soleil",
                    isEn ? "Evolution item used to\nevolve certain Pokémon." : "Objet d'évolution pour\ncertains Pokémon.", 1000, "objets", "cobblemon:sun_stone", 1, 0xFFFFCC00, "Evolution"));
            items.add(new ShopItem("SHINY_STONE", isEn ? "Shiny Stone" : "Pierre éclat",
                    isEn ? "Evolution item used to\nevolve certain Pokémon." : "Objet d'évolution pour\ncertains Pokémon.", 1000, "objets", "cobblemon:shiny_stone", 1, 0xFFE0E0E0, "Evolution"));
            items.add(new ShopItem("ICE_STONE", isEn ? "Ice Stone" : "Pierre glace",
                    isEn ? "Evolution item used to\nevolve certain Pokémon." : "Objet d'évolution pour\ncertains Pokémon.", 1000, "objets", "cobblemon:ice_stone", 1, 0xFF5AC8FA, "Evolution"));
            items.add(new ShopItem("FIRE_STONE", isEn ? "Fire Stone" : "Pierre feu",
                    isEn ? "Evolution item used to\nevolve certain Pokémon." : "Objet d'évolution pour\ncertains Pokémon.", 1000, "objets", "cobblemon:fire_stone", 1, 0xFFFF453A, "Evolution"));
            items.add(new ShopItem("THUNDER_STONE", isEn ? "Thunder Stone" : "Pierre foudre",
                    isEn ? "Evolution item used to\nevolve certain Pokémon." : "Objet d'évolution pour\ncertains Pokémon.", 1000, "objets", "cobblemon:thunder_stone", 1, 0xFFFFD700, "Evolution"));
            items.add(new ShopItem("MOON_STONE", isEn ? "Moon Stone" : "Pierre lune",
                    isEn ? "Evolution item used to\nevolve certain Pokémon." : "Objet d'évolution pour\ncertains Pokémon.", 1000, "objets", "cobblemon:moon_stone", 1, 0xFFBF5AF2, "Evolution"));
            items.add(new ShopItem("DUSK_STONE", isEn ? "Dusk Stone" : "Pierre nuit",
                    isEn ? "Evolution item used to\nevolve certain Pokémon." : "Objet d'évolution pour\ncertains Pokémon.", 1000, "objets", "cobblemon:dusk_stone", 1, 0xFFBF5AF2, "Evolution"));
            items.add(new ShopItem("DAWN_STONE", isEn ? "Dawn Stone" : "PIerre aube",
                    isEn ? "Evolution item used to\nevolve certain Pokémon." : "Objet d'évolution pour\ncertains Pokémon.", 1000, "objets", "cobblemon:dawn_stone", 1, 0xFFE0E0E0, "Evolution"));
            items.add(new ShopItem("CABLE_LINK", isEn ? "Link Cable" : "Cable link",
                    isEn ? "Evolution item used to\nevolve certain Pokémon." : "Objet d'évolution pour\ncertains Pokémon.", 1000, "objets", "cobblemon:link_cable", 1, 0xFFE0E0E0, "Evolution"));
            items.add(new ShopItem("AUSPICIOUS_ARMOR", isEn ? "Auspicious Armor" : "Armure de la fortune",
                    isEn ? "Evolution item used to\nevolve certain Pokémon." : "Objet d'évolution pour\ncertains Pokémon.", 1000, "objets", "cobblemon:auspicious_armor", 1, 0xFFFFCC00, "Evolution"));
            items.add(new ShopItem("MALICIOUS_ARMOR", isEn ? "Malicious Armor" : "Armure de la rancune",
                    isEn ? "Evolution item used to\nevolve certain Pokémon." : "Objet d'évolution pour\ncertains Pokémon.", 1000, "objets", "cobblemon:malicious_armor", 1, 0xFFBF5AF2, "Evolution"));
            items.add(new ShopItem("GALARICA_CUFF", isEn ? "Galarica Cuff" : "Bracelet Galanoa",
                    isEn ? "Evolution item used to\nevolve certain Pokémon." : "Objet d'évolution pour\ncertains Pokémon.", 1000, "objets", "cobblemon:galarica_cuff", 1, 0xFFFF9F0A, "Evolution"));
            items.add(new ShopItem("UPGRADE", isEn ? "Upgrade" : "Ameliorator",
                    isEn ? "Evolution item used to\nevolve certain Pokémon." : "Objet d'évolution pour\ncertains Pokémon.", 1000, "objets", "cobblemon:upgrade", 1, 0xFFBF5AF2, "Evolution"));
            items.add(new ShopItem("DUBIOUS_DISC", isEn ? "Dubious Disc" : "CD Douteux",
                    isEn ? "Evolution item used to\nevolve certain Pokémon." : "Objet d'évolution pour\ncertains Pokémon.", 1000, "objets", "cobblemon:dubious_disc", 1, 0xFFBF5AF2, "Evolution"));
            items.add(new ShopItem("RAZOR_FANG", isEn ? "Razor Fang" : "Croc rasoir",
                    isEn ? "Evolution item used to\nevolve certain Pokémon." : "Objet d'évolution pour\ncertains Pokémon.", 1000, "objets", "cobblemon:razor_fang", 1, 0xFFE0E0E0, "Evolution"));
            items.add(new ShopItem("GALARICA_WREATH", isEn ? "Galarica Wreath" : "Couronne galanoa",
                    isEn ? "Evolution item used to\nevolve certain Pokémon." : "Objet d'évolution pour\ncertains Pokémon.", 1000, "objets", "cobblemon:galarica_wreath", 1, 0xFFFFD700, "Evolution"));
            items.add(new ShopItem("DRAGON_SCALE", isEn ? "Dragon Scale" : "Ecaille draco",
                    isEn ? "Evolution item used to\nevolve certain Pokémon." : "Objet d'évolution pour\ncertains Pokémon.", 1000, "objets", "cobblemon:dragon_scale", 1, 0xFF5AC8FA, "Evolution"));
            items.add(new ShopItem("ELECTIRIZER", isEn ? "Electirizer" : "Electriseur",
                    isEn ? "Evolution item used to\nevolve certain Pokémon." : "Objet d'évolution pour\ncertains Pokémon.", 1000, "objets", "cobblemon:electirizer", 1, 0xFFFFD700, "Evolution"));
            items.add(new ShopItem("RAZOR_CLAW", isEn ? "Razor Claw" : "Griffe rasoir",
                    isEn ? "Evolution item used to\nevolve certain Pokémon." : "Objet d'évolution pour\ncertains Pokémon.", 1000, "objets", "cobblemon:razor_claw", 1, 0xFFE0E0E0, "Evolution"));
            items.add(new ShopItem("METAL_COMPOSITE", isEn ? "Metal Coat (Composite)" : "Metal composite",
                    isEn ? "Evolution item used to\nevolve certain Pokémon." : "Objet d'évolution pour\ncertains Pokémon.", 1000, "objets", "cobblemon:metal_coat", 1, 0xFFE0E0E0, "Evolution"));
            items.add(new ShopItem("BLACK_AUGURITE", isEn ? "Black Augurite" : "Obsidienne",
                    isEn ? "Evolution item used to\nevolve certain Pokémon." : "Objet d'évolution pour\ncertains Pokémon.", 1000, "objets", "cobblemon:black_augurite", 1, 0x18FFFFFF, "Evolution"));
            items.add(new ShopItem("PEAU_METAL", isEn ? "Metal Coat (Peau)" : "Peau métal",
                    isEn ? "Evolution item used to\nevolve certain Pokémon." : "Objet d'évolution pour\ncertains Pokémon.", 1000, "objets", "cobblemon:metal_coat", 1, 0xFFE0E0E0, "Evolution"));
            items.add(new ShopItem("KINGS_ROCK", isEn ? "King's Rock" : "Roche royale",
                    isEn ? "Evolution item used to\nevolve certain Pokémon." : "Objet d'évolution pour\ncertains Pokémon.", 1000, "objets", "cobblemon:kings_rock", 1, 0xFFFFD700, "Evolution"));

            // Apricorns are filed under Evolution, so they are listed at the end of that section
            // in the Items tab rather than in a section of their own.
            items.add(new ShopItem("RED_APRICORN", isEn ? "Red Apricorn x12" : "Noigrume Rouge x12",
                    isEn ? "Crafting ingredient for Pokéballs." : "Ingrédient pour fabriquer des Pokéballs.", 450, "objets", "cobblemon:red_apricorn", 12, 0xFFFF453A, "Evolution"));
            items.add(new ShopItem("BLUE_APRICORN", isEn ? "Blue Apricorn x12" : "Noigrume Bleu x12",
                    isEn ? "Crafting ingredient for Pokéballs." : "Ingrédient pour fabriquer des Pokéballs.", 450, "objets", "cobblemon:blue_apricorn", 12, 0xFF5AC8FA, "Evolution"));
            items.add(new ShopItem("YELLOW_APRICORN", isEn ? "Yellow Apricorn x6" : "Noigrume Jaune x6",
                    isEn ? "Crafting ingredient for Pokéballs." : "Ingrédient pour fabriquer des Pokéballs.", 450, "objets", "cobblemon:yellow_apricorn", 6, 0xFFFFD700, "Evolution"));
            items.add(new ShopItem("BLACK_APRICORN", isEn ? "Black Apricorn x6" : "Noigrume Noir x6",
                    isEn ? "Crafting ingredient for Pokéballs." : "Ingrédient pour fabriquer des Pokéballs.", 450, "objets", "cobblemon:black_apricorn", 6, 0x18FFFFFF, "Evolution"));

            // Filed under Equipment, the last section of the Items layout.
            items.add(new ShopItem("TRIAL_POTION", isEn ? "Trial Potion" : "Potion de Trial",
                    isEn ? "Powerful potion reserved\nfor Trial events." : "Potion puissante réservée\naux événements Trial.", 2150, "objets", "minecraft:lingering_potion", 1, 0xFFFF9F0A, "Equipment"));

            // The special-tab entries are repeated in both branches. TRACKING has no mcItemId and
            // no ownership flag, so it is never marked owned locally and always shows its price.
            items.add(new ShopItem("TRACKING", isEn ? "Start a Hunt" : "Lancer une Traque",
                    isEn ? "Activates a global tracking\non a random player\nfor everyone." : "Active un traquage mondial\nsur un joueur aléatoire\npour tout le monde.", 3700, "event", "", 1, 0xFFFF375F));
            // ARENA_MAP is the only special-tab entry with an ownership flag, hasMapUnlocked,
            // which is read both when drawing and when buying.
            items.add(new ShopItem("ARENA_MAP", isEn ? "Arena Map" : "Plan de l'arène",
                    isEn ? "Official map of the UHC arena.\nPermanently unlocks the map\nin the Maps tab." : "Plan officiel de l'arène UHC.\nDébloque définitivement la carte\ndans l'onglet Plans.", 1350, "event", "", 1, 0xFFFFD700));
            // Its compass id gives it a sprite, unlike the other two special-tab entries, which
            // draw the coloured square.
            items.add(new ShopItem("POKEVENT_COMPASS", isEn ? "Pokévent Compass" : "Boussole Pokévent",
                    isEn ? "Indicates direction of nearest Trial.\nTracks beacons in real-time." : "Indique la direction du\nTrial le plus proche.", 1750, "event", "minecraft:compass", 1, 0xFFBF5AF2));

            // Same entry that the remote fetch puts first in the default shop's TR list.
            items.add(new ShopItem("DT_BLANK", isEn ? "Blank TR" : "DT Vierge",
                    isEn ? "TR - Technical Record\nUsed to record custom moves." : "DT - Disque Technique\nVierge pour enregistrer des capacités.", 1750, "dt", "simpletms:tr_blank", 1, 0xFF30A0FF));
        } else {
            // Pokévent Shop items
            items.add(new ShopItem("POKEBALL_X8", isEn ? "Poké Ball x8" : "Poké Ball x8",
                    isEn ? "Basic capture tool for\nyour quests and captures." : "Outil de capture de base pour\nvos quêtes et captures.", 320, "objets", "cobblemon:poke_ball", 8, 0xFFE0E0E0, "Pokéballs"));
            items.add(new ShopItem("GREATBALL_X6", isEn ? "Great Ball x6" : "Great Ball x6",
                    isEn ? "Higher capture rate than a\nnormal Poké Ball." : "Taux de capture supérieur à la\nPoké Ball normale.", 420, "objets", "cobblemon:great_ball", 6, 0xFF5AC8FA, "Pokéballs"));
            items.add(new ShopItem("ULTRABALL_X4", isEn ? "Ultra Ball x4" : "Ultra Ball x4",
                    isEn ? "Very high capture rate\nto secure your Cobblemon." : "Taux de capture très élevé\npour sécuriser vos Cobblemon.", 460, "objets", "cobblemon:ultra_ball", 4, 0xFFFFD700, "Pokéballs"));
            items.add(new ShopItem("QUICKBALL_X2", isEn ? "Quick Ball x2" : "Quick Ball x2",
                    isEn ? "Maximum capture rate at the\nvery first turn of battle." : "Taux de capture maximal au\ntout premier tour du combat.", 520, "objets", "cobblemon:quick_ball", 2, 0xFF34C759, "Pokéballs"));

            items.add(new ShopItem("HYPERPOTION_X4", isEn ? "Hyper Potion x4" : "Hyper Potion x4",
                    isEn ? "Restores 120 HP to one of\nyour injured Pokémon." : "Restaure 120 PV à l'un de\nvos Pokémon blessés.", 540, "objets", "cobblemon:hyper_potion", 4, 0xFFFF2D55, "Soins"));
            items.add(new ShopItem("MAXPOTION", isEn ? "Max Potion x2" : "Max Potion x2",
                    isEn ? "Restores all HP to two of\nyour injured Pokémon." : "Restaure tous les PV à deux\nde vos Pokémon blessés.", 580, "objets", "cobblemon:max_potion", 2, 0xFFFF9F0A, "Soins"));
            items.add(new ShopItem("FULLRESTORE", isEn ? "Full Restore x1" : "Full Restore x1",
                    isEn ? "Heals all HP and all\nstatus conditions." : "Soigne tous les PV et toutes\nles altérations de statut.", 540, "objets", "cobblemon:full_restore", 1, 0xFF30D158, "Soins"));
            items.add(new ShopItem("REVIVE", isEn ? "Revive x2" : "Revive x2",
                    isEn ? "Revives two fainted Pokémon and\nrestores half of their HP." : "Ranime deux Pokémon K.O. et\nrestaure la moitié de leurs PV.", 970, "objets", "cobblemon:revive", 2, 0xFFFFCC00, "Soins"));

            items.add(new ShopItem("ANTIDOTE", isEn ? "Antidote x2" : "Antidote x2",
                    isEn ? "Cures the Poisoned status of\ntwo of your Pokémon." : "Soigne le statut Empoisonné\nde deux de vos Pokémon.", 380, "objets", "cobblemon:antidote", 2, 0xFFBF5AF2, "Soins"));
            items.add(new ShopItem("AWAKENING", isEn ? "Awakening x2" : "Awakening x2",
                    isEn ? "Cures the Sleep status of\ntwo of your Pokémon." : "Soigne le statut Sommeil\nde deux de vos Pokémon.", 380, "objets", "cobblemon:awakening", 2, 0xFF5AC8FA, "Soins"));
            items.add(new ShopItem("BURNHEAL", isEn ? "Burn Heal x2" : "Burn Heal x2",
                    isEn ? "Cures the Burned status of\ntwo of your Pokémon." : "Soigne le statut Brûlé\nde deux de vos Pokémon.", 380, "objets", "cobblemon:burn_heal", 2, 0xFFFF453A, "Soins"));
            items.add(new ShopItem("ICEHEAL", isEn ? "Ice Heal x2" : "Ice Heal x2",
                    isEn ? "Cures the Frozen status of\ntwo of your Pokémon." : "Soigne le statut Gelé\nde deux de vos Pokémon.", 380, "objets", "cobblemon:ice_heal", 2, 0xFFAF52DE, "Soins"));
            items.add(new ShopItem("PARALYZEHEAL", isEn ? "Paralyze Heal x2" : "Paralyze Heal x2",
                    isEn ? "Cures the Paralyzed status of\ntwo of your Pokémon." : "Soigne le statut Paralysé\nde deux de vos Pokémon.", 380, "objets", "cobblemon:paralyze_heal", 2, 0xFFFFCC00, "Soins"));
            items.add(new ShopItem("FULLHEAL", isEn ? "Full Heal x2" : "Full Heal x2",
                    isEn ? "Heals any status condition of\ntwo of your Pokémon." : "Soigne n'importe quelle altération\nde deux de vos Pokémon.", 830, "objets", "cobblemon:full_heal", 2, 0xFFE0E0E0, "Soins"));

            items.add(new ShopItem("LAVACOOKIE", isEn ? "Lava Cookie x2" : "Lava Cookie x2",
                    isEn ? "Local specialty that heals all\nstatus conditions of two Pokémon." : "Spécialité locale soignant toutes\nles altérations de deux Pokémon.", 820, "objets", "cobblemon:lava_cookie", 2, 0xFFFF9F0A, "Soins"));
            items.add(new ShopItem("HEALPOWDER", isEn ? "Heal Powder x2" : "Heal Powder x2",
                    isEn ? "Bitter powder that heals status\nof two of your Pokémon." : "Poudre amère soignant le statut\nde deux de vos Pokémon.", 720, "objets", "cobblemon:heal_powder", 2, 0xFFFFD700, "Soins"));
            items.add(new ShopItem("HEALING_MACHINE", isEn ? "Healing Machine x1" : "Machine à Soins x1",
                    isEn ? "Heals all Pokémon in your\nparty when placed." : "Soigne tous les Pokémon\nde votre équipe une fois posée.", 2500, "objets", "cobblemon:healing_machine", 1, 0xFF30D158, "Soins"));

            items.add(new ShopItem("HPUP_X8", isEn ? "HP Up x8" : "HP Up x8",
                    isEn ? "Increases the HP EVs of your\nPokémon." : "Augmente les EV de PV de votre\nPokémon.", 770, "objets", "cobblemon:hp_up", 8, 0xFF30D158, "EV"));
            items.add(new ShopItem("PROTEIN_X8", isEn ? "Protein x8" : "Protein x8",
                    isEn ? "Increases the Attack EVs of\nyour Pokémon." : "Augmente les EV d'Attaque de\nvotre Pokémon.", 770, "objets", "cobblemon:protein", 8, 0xFFFF453A, "EV"));
            items.add(new ShopItem("IRON_X8", isEn ? "Iron x8" : "Iron x8",
                    isEn ? "Increases the Defense EVs of\nyour Pokémon." : "Augmente les EV de Défense de\nvotre Pokémon.", 770, "objets", "cobblemon:iron", 8, 0xFF5AC8FA, "EV"));
            items.add(new ShopItem("CALCIUM_X8", isEn ? "Calcium x8" : "Calcium x8",
                    isEn ? "Increases the Special Attack EVs\nof your Pokémon." : "Augmente les EV d'Attaque Spéciale\nde votre Pokémon.", 770, "objets", "cobblemon:calcium", 8, 0xFFBF5AF2, "EV"));
            items.add(new ShopItem("ZINC_X8", isEn ? "Zinc x8" : "Zinc x8",
                    isEn ? "Increases the Special Defense EVs\nof your Pokémon." : "Augmente les EV de Défense Spéciale\nde votre Pokémon.", 770, "objets", "cobblemon:zinc", 8, 0xFFFFD700, "EV"));
            items.add(new ShopItem("CARBOS_X8", isEn ? "Carbos x8" : "Carbos x8",
                    isEn ? "Increases the Speed EVs of\nyour Pokémon." : "Augmente les EV de Vitesse de\nvotre Pokémon.", 770, "objets", "cobblemon:carbos", 8, 0xFFFF2D55, "EV"));

            items.add(new ShopItem("EXPCANDYM", isEn ? "Exp Candy M x1" : "Exp Candy M x1",
                    isEn ? "Grants a medium amount of\nXP to your Pokémon." : "Confère une quantité moyenne\nd'XP à votre Pokémon.", 750, "objets", "cobblemon:exp_candy_m", 1, 0xFF30D158, "XP"));
            items.add(new ShopItem("LUCKYEGG", isEn ? "Lucky Egg x1" : "Oeuf Chance x1",
                    isEn ? "An item to be held by a\nPokémon. It boosts XP gained." : "Objet à faire tenir par un\nPokémon. Augmente l'XP gagnée.", 2500, "objets", "cobblemon:lucky_egg", 1, 0xFFFFCC00, "XP"));

            items.add(new ShopItem("DIAMONDBOOTS_FF3", isEn ? "Diamond Boots (FF III)" : "Bottes en Diamant (FF III)",
                    isEn ? "Protective boots with built-in\nFeather Falling III." : "Bottes de protection avec\nFeather Falling III intégré.", 1500, "objets", "minecraft:diamond_boots", 1, 0xFF5AC8FA, "Equipment"));
            items.add(new ShopItem("SPLASHPOTION_SPEED2", isEn ? "Splash Potion of Swiftness II" : "Potion Jetable Vitesse II",
                    isEn ? "Splash potion granting Speed II\nfor 1:07." : "Splash potion conférant l'effet\nSpeed II pendant 1:07.", 800, "objets", "minecraft:splash_potion", 1, 0xFF30D158, "Equipment"));

            // Same three special-tab entries as the troubadour branch, with identical ids and
            // prices.
            items.add(new ShopItem("TRACKING", isEn ? "Start a Hunt" : "Lancer une Traque",
                    isEn ? "Activates a global tracking\non a random player\nfor everyone." : "Active un traquage mondial\nsur un joueur aléatoire\npour tout le monde.", 3700, "event", "", 1, 0xFFFF375F));
            items.add(new ShopItem("ARENA_MAP", isEn ? "Arena Map" : "Plan de l'arène",
                    isEn ? "Official map of the UHC arena.\nPermanently unlocks the map\nin the Maps tab." : "Plan officiel de l'arène UHC.\nDébloque définitivement la carte\ndans l'onglet Plans.", 1350, "event", "", 1, 0xFFFFD700));
            items.add(new ShopItem("POKEVENT_COMPASS", isEn ? "Pokévent Compass" : "Boussole Pokévent",
                    isEn ? "Indicates direction of nearest Trial.\nTracks beacons in real-time." : "Indique la direction du\nTrial le plus proche.", 1750, "event", "minecraft:compass", 1, 0xFFBF5AF2));

            // Runs after all static entries exist. Its completion removes and re-adds only dt
            // entries, so the rest of the catalog is untouched.
            loadBlackPoolDtMoves(isEn);
        }
    }

    /**
     * Fetches the TR move list on HttpExecutor and converts it to shop items off-thread. Only the
     * final swap into items happens on the client thread.
     */
    private void loadBlackPoolDtMoves(boolean isEn) {
        String baseUrl = VelneZaConfig.get().backendUrl;
        if (baseUrl == null || baseUrl.isEmpty()) baseUrl = "https://api.backend.example";
        if (baseUrl.endsWith("/")) baseUrl = baseUrl.substring(0, baseUrl.length() - 1);
        // The path is fixed; only the base comes from configuration.
        final String finalUrl = baseUrl + "/api/pokevent/shop/dt-moves";

        CompletableFuture.runAsync(() -> {
            try {
                HttpRequest request = VelneZaHttpRequests.newBuilder()
                        .uri(URI.create(finalUrl))
                        .header("Content-Type", "application/json")
                        .GET()
                        .build();

                // Blocking send, which runs on HttpExecutor rather than the client thread.
                HttpResponse<String> response = HTTP_CLIENT.send(request, HttpResponse.BodyHandlers.ofString());
                // Any status other than 200, or a body without moves, leaves items untouched, so
                // the TR tab keeps whatever dt entries it had; the default catalog has none.
                if (response.statusCode() == 200) {
                    // Throws if the body is not a JSON object. The catch below logs the error and
                    // the list stays as it was.
                    JsonObject resObj = JsonParser.parseString(response.body()).getAsJsonObject();
                    if (resObj.has("moves")) {
                        JsonArray movesArray = resObj.getAsJsonArray("moves");
                        // Built as a fresh local list, so nothing shared is touched off the client
                        // thread.
                        List<ShopItem> dtItems = new ArrayList<>();
                        
                        // Always add a blank TR at the start
                        dtItems.add(new ShopItem("DT_BLANK", isEn ? "Blank TR" : "DT Vierge",
                                isEn ? "TR - Technical Record\nUsed to record custom moves." : "DT - Disque Technique\nVierge pour enregistrer des capacités.", 1750, "dt", "simpletms:tr_blank", 1, 0xFF30A0FF));

                        // Each element must be a non-empty string. For example, ThunderBolt
                        // becomes move thunderbolt, display Thunderbolt, id DT_THUNDERBOLT and
                        // sprite simpletms:tr_thunderbolt, priced at 5000. An empty or non-string
                        // element throws, and the catch discards the whole conversion.
                        for (JsonElement el : movesArray) {
                            // Lower-casing makes the sprite id and display name independent of the
                            // server's casing.
                            String move = el.getAsString().toLowerCase();
                            String display = Character.toUpperCase(move.charAt(0)) + move.substring(1);
                            dtItems.add(new ShopItem("DT_" + move.toUpperCase(), display,
                                    isEn ? "TR - Technical Record\nLearnt by compatible\nCobblemon." : "DT - Disque Technique\nAppris par Cobblemon\ncompatibles.", 5000, "dt", "simpletms:tr_" + move, 1, 0xFF30A0FF));
                        }

                        // The finished list is handed over whole, so render and click code on the
                        // client thread never see a half-filled TR list.
                        class_310.method_1551().execute(() -> {
                            // Replace any existing TR entries with the fetched list
                            items.removeIf(item -> "dt".equals(item.category));
                            // Fetched entries go to the end of items. Within the TR tab, order
                            // follows the server's array with the blank TR first.
                            items.addAll(dtItems);
                        });
                    }
                }
            } catch (Exception e) {
                // Network, parse and conversion failures are only logged; no status message is
                // shown for this fetch.
                VelneZaDiagnostics.exception("Unhandled VelneZa exception", e);
            }
        }, HttpExecutor.INSTANCE);
    }

    /**
     * Returns an empty stack, which makes the card draw its coloured square, for a null or empty
     * id, an id that does not parse, or an id that resolves to nothing or to air. A new stack is
     * built on every call, which happens once per visible card per frame.
     */
    private static class_1799 getItemStack(String mcItemId) {
        if (mcItemId == null || mcItemId.isEmpty()) return class_1799.field_8037;
        try {
            class_2960 id = class_2960.method_60654(mcItemId);
            class_1792 item = class_7923.field_41178.method_10223(id);
            // A lookup for an unknown id in the item registry yields air rather than null, so both
            // count as having no sprite.
            if (item == null || item == class_1802.field_8162) return class_1799.field_8037;
            return new class_1799(item);
        } catch (Exception e) {
            return class_1799.field_8037;
        }
    }

    /**
     * One laid-out piece of the Items tab: either a section header 18 px tall or a row of one or
     * two cards 46 px tall. Cards are 42 px, so rows leave a 4 px gap. y is measured from the top
     * of the list content before scrolling.
     */
    private static class ShopLayoutElement {
        boolean isHeader;
        String headerTitle;
        /**
         * item2 is null on the last row of a section that has an odd number of entries.
         */
        ShopItem item1;
        ShopItem item2;
        int y;
        int height;

        /**
         * Header form with a fixed 18 px height, matching the currentY step in buildItemsLayout.
         */
        ShopLayoutElement(String headerTitle, int y) {
            this.isHeader = true;
            this.headerTitle = headerTitle;
            this.y = y;
            this.height = 18;
        }
        /**
         * Row form with a fixed 46 px height, matching the row step in buildItemsLayout.
         */
        ShopLayoutElement(ShopItem item1, ShopItem item2, int y) {
            this.isHeader = false;
            this.item1 = item1;
            this.item2 = item2;
            this.y = y;
            this.height = 46;
        }
    }

    /**
     * Returns a new list, in items order, of entries whose category matches the active tab,
     * ignoring case. The switch covers every Tab, so cat is never null.
     */
    private List<ShopItem> getFilteredItems() {
        String cat = switch (activeTab) {
            case ITEMS -> "objets";
            case EVENTS -> "event";
            case DTS -> "dt";
            case ABILITIES -> "capacite";
        };
        List<ShopItem> result = new ArrayList<>();
        for (ShopItem item : items) {
            if (item.category.equalsIgnoreCase(cat)) result.add(item);
        }
        return result;
    }

    /**
     * Walks the six sections in fixed order and skips empty ones. Each section adds an 18 px
     * header, rows of two at 46 px, then a 6 px gap. For example, the default Pokéballs section
     * has 4 entries: header at y=0, rows at 18 and 64, and the next section starts at 116.
     */
    private List<ShopLayoutElement> buildItemsLayout() {
        List<ShopLayoutElement> layout = new ArrayList<>();
        List<ShopItem> allItems = getFilteredItems();
        boolean isEn = LanguageUtil.isEnglish();
        String[] subCategories = {"Pokéballs", "Soins", "Evolution", "EV", "XP", "Equipment"};
        // Titles line up by index with subCategories, so both arrays must keep the same order and
        // length.
        String[] subTitles = isEn ? new String[]{
                "🎯 Pokéballs", "❤ Healing & Status", "💎 Evolution Stones", "🧬 EV Training", "🍬 XP Candies", "🛡 Equipment & Combat"
        } : new String[]{
                "🎯 Pokéballs", "❤ Soins & Statut", "💎 Pierres & Objets d'Évolution", "🧬 EV Training (vitamines)", "🍬 Bonbons XP", "🛡 Équipement & Combat"
        };
        
        // Running content y. Each element stores the value current when it is added.
        int currentY = 0;
        for (int i = 0; i < subCategories.length; i++) {
            String subCat = subCategories[i];
            String subTitle = subTitles[i];
            List<ShopItem> subCatItems = new ArrayList<>();
            for (ShopItem it : allItems) {
                if (subCat.equals(it.subCategory)) {
                    subCatItems.add(it);
                }
            }
            // Empty sections get no header. The troubadour Items tab therefore shows only
            // Pokéballs, Evolution and Equipment.
            if (subCatItems.isEmpty()) continue;
            
            layout.add(new ShopLayoutElement(subTitle, currentY));
            currentY += 18;
            
            for (int j = 0; j < subCatItems.size(); j += 2) {
                ShopItem it1 = subCatItems.get(j);
                // An odd trailing entry gets a null partner; the renderer and the click code check
                // item2 before using it.
                ShopItem it2 = (j + 1 < subCatItems.size()) ? subCatItems.get(j + 1) : null;
                layout.add(new ShopLayoutElement(it1, it2, currentY));
                currentY += 46;
            }
            // The 6 px gap is also added after the last section, but callers take the content
            // height from the last element's y plus its height, so that final gap is not counted.
            currentY += 6;
        }
        return layout;
    }

    /**
     * Panel size in GUI pixels. Every handler recomputes the frame origin by centring these values
     * on the current screen size rather than storing it.
     */
    private static final int FRAME_W = 340;
    private static final int FRAME_H = 220;

    /**
     * Draws the frame, header, balance pill, transient status line and tab buttons, then hands the
     * list area to one of three renderers. Here the list starts 64 px below the frame top (tab row
     * at 40, plus 24) and is clipped 12 px above the frame bottom, leaving 144 px of visible
     * height.
     */
    @Override
    public void method_25394(class_332 ctx, int mouseX, int mouseY, float delta) {
        // Recomputed every frame, so a resize needs no extra handling.
        int centerX = this.field_22789 / 2;
        int centerY = this.field_22790 / 2;

        int fx = centerX - FRAME_W / 2;
        int fy = centerY - FRAME_H / 2;

        // Translucent frame background
        ModernRenderer.drawRoundedRectWithBorder(ctx, fx, fy, FRAME_W, FRAME_H, 10, 0xF20A0D18, 0xFF24344D, 1);

        // Header banner
        ModernRenderer.drawVerticalGradient(ctx, fx + 1, fy + 1, FRAME_W - 2, 34, 9, 0xFF141F36, 0xFF0E1626);
        // A faint white glass layer over the gradient banner, both 34 px tall and inset by the 1
        // px border.
        ModernRenderer.drawGlassRect(ctx, fx + 1, fy + 1, FRAME_W - 2, 34, 9, 0x15FFFFFF);
        // One-pixel divider under the header banner, inset 14 px on each side.
        ctx.method_25294(fx + 14, fy + 34, fx + FRAME_W - 14, fy + 35, 0x4038BDF8);

        // Header Text
        boolean isEn = LanguageUtil.isEnglish();
        // Title is drawn with a shadow in gold, 14 px in and 12 px down from the frame corner.
        ctx.method_25303(this.field_22793, isEn ? "\u2726 POKEVENT SHOP" : "\u2726 BOUTIQUE POKEVENT", fx + 14, fy + 12, 0xFFFFB830);

        // Balance pill badge
        String balStr = isEn ? "\uD83D\uDCB0 " + PokeventState.balance + " $" : "\uD83D\uDCB0 " + PokeventState.balance + " $";
        // Pill width is the text width plus 14 px of padding. The pill is right-aligned 14 px from
        // the frame edge, and the text is centred on it.
        int balW = this.field_22793.method_1727(balStr);
        int pillW = balW + 14;
        ModernRenderer.drawRoundedRectWithBorder(ctx, fx + FRAME_W - pillW - 14, fy + 8, pillW, 18, 5, 0xFF1E2D44, 0xFF38BDF8, 1);
        ctx.method_25300(this.field_22793, balStr, fx + FRAME_W - pillW / 2 - 14, fy + 13, 0xFFFFB830);

        // Status messages
        if (statusMessage != null && System.currentTimeMillis() < statusMessageExpires) {
            // Drawn only before its expiry time. Once expired, the field keeps its text but is no
            // longer shown.
            ctx.method_51439(this.field_22793, class_2561.method_43470(statusMessage), fx + 14, fy + 24, 0xFF38BDF8, false);
        }

        // Tabs
        int tabY = fy + 40;
        // Button widths come from the label text. The click handler applies the same width formula
        // to the same strings, so label text must be kept identical in both places.
        drawTabButton(ctx, fx + 14, tabY, isEn ? "\uD83D\uDCA5 Abilities" : "\uD83D\uDCA5 Capacités", activeTab == Tab.ABILITIES, mouseX, mouseY);
        drawTabButton(ctx, fx + 96, tabY, isEn ? "\uD83C\uDF92 Items" : "\uD83C\uDF92 Objets", activeTab == Tab.ITEMS, mouseX, mouseY);
        drawTabButton(ctx, fx + 164, tabY, isEn ? "\uD83D\uDCC0 TRs" : "\uD83D\uDCC0 DTs", activeTab == Tab.DTS, mouseX, mouseY);
        drawTabButton(ctx, fx + 218, tabY, isEn ? "\u2B50 Special" : "\u2B50 Spécial", activeTab == Tab.EVENTS, mouseX, mouseY);

        // Separator line
        ctx.method_25294(fx + 14, tabY + 18, fx + FRAME_W - 14, tabY + 19, 0x2238BDF8);

        // Items list / grid
        List<ShopItem> currentTabItems = getFilteredItems();
        // The card area starts 24 px below the top of the tab row; each renderer receives this y.
        int itemY = tabY + 24;

        // The abilities and special tabs share one renderer and differ only in which offset is
        // passed.
        if (activeTab == Tab.DTS) {
            renderDtsTab(ctx, fx, fy, itemY, currentTabItems, mouseX, mouseY);
        } else if (activeTab == Tab.ITEMS) {
            // The Items renderer reads scrollOffset itself and builds its own layout, so it takes
            // no item list.
            renderItemsTab(ctx, fx, fy, itemY, mouseX, mouseY);
        } else if (activeTab == Tab.ABILITIES) {
            renderScrollableListTab(ctx, fx, fy, itemY, currentTabItems, abilitiesScrollOffset, mouseX, mouseY);
        } else if (activeTab == Tab.EVENTS) {
            renderScrollableListTab(ctx, fx, fy, itemY, currentTabItems, eventsScrollOffset, mouseX, mouseY);
        }
    }

    /**
     * Left empty, so nothing is painted behind the panel and the world stays visible around the
     * frame.
     */
    @Override
    public void method_25420(class_332 ctx, int mouseX, int mouseY, float delta) {
        // No background is drawn behind the shop.
    }

    /**
     * Builds the section layout every frame, draws the elements that overlap the visible band
     * under a scissor, then draws the scrollbar and hint outside the clip.
     */
    private void renderItemsTab(class_332 ctx, int fx, int fy, int itemY, int mouseX, int mouseY) {
        // The band runs from itemY to 12 px above the frame bottom; the hint text uses that bottom
        // strip.
        int bottomBound = fy + FRAME_H - 12;
        int visibleH = bottomBound - itemY;

        List<ShopLayoutElement> layout = buildItemsLayout();
        int totalH = 0;
        if (!layout.isEmpty()) {
            // Content height is the bottom edge of the last element. With an empty layout it stays
            // 0 and no scrollbar is drawn.
            totalH = layout.get(layout.size() - 1).y + layout.get(layout.size() - 1).height;
        }

        // Clip to the list area
        ctx.method_44379(fx + 10, itemY, fx + FRAME_W - 10, bottomBound);

        for (ShopLayoutElement el : layout) {
            // Screen y is the list top plus the element's content y minus the Items offset.
            // Elements wholly above or below the band are skipped, and partial ones are cut by the
            // scissor.
            int relativeY = itemY + el.y - scrollOffset;
            if (relativeY + el.height <= itemY || relativeY >= bottomBound) continue;
            
            if (el.isHeader) {
                // Sub-category header
                ctx.method_25294(fx + 16, relativeY + 8, fx + FRAME_W - 16, relativeY + 9, 0x2238BDF8); // horizontal line
                // The title pill spans the measured text plus 16 px of padding in total, and the
                // text sits 4 px inside it.
                int titleW = this.field_22793.method_27525(class_2561.method_43470(el.headerTitle)) + 8;
                ModernRenderer.drawRoundedRect(ctx, fx + 14, relativeY, titleW + 8, 14, 4, 0xFF141F36); // title bg
                ctx.method_51439(this.field_22793, class_2561.method_43470("§6§l" + el.headerTitle), fx + 18, relativeY + 3, 0xFFFFFFFF, false);
            } else {
                renderItemCard(ctx, fx + 16, relativeY, el.item1, mouseX, mouseY);
                if (el.item2 != null) {
                    // The second column sits 155 px right of the first (16 to 171), which is the
                    // 150 px card width plus a 5 px gutter.
                    renderItemCard(ctx, fx + 171, relativeY, el.item2, mouseX, mouseY);
                }
            }
        }
        
        // The scissor ends before the scrollbar, so the bar at fx+332, outside the clip's right
        // edge at fx+330, is not cut.
        ctx.method_44380();

        // Draw Scrollbar
        if (totalH > visibleH) {
            // Track is 4 px wide, 8 px in from the frame's right edge, spanning the full band
            // height.
            int barX = fx + FRAME_W - 8;
            int barH = visibleH;
            ModernRenderer.drawRoundedRect(ctx, barX, itemY, 4, barH, 2, 0x33FFFFFF);
            
            // Thumb length is proportional to the visible fraction, with a 12 px minimum. For
            // example, a visible height of 144 and content of 480 give 144*144/480 = 43 px.
            int thumbH = Math.max(12, barH * visibleH / totalH);
            // Maps offset 0..(content minus visible) onto 0..(bar minus thumb). With the numbers
            // above, offset 336 gives 336*101/336 = 101, so the thumb ends flush with the bar. The
            // long cast keeps the product within range, and max(1, ...) keeps the divisor
            // positive.
            int thumbY = itemY + (int) ((long) scrollOffset * (barH - thumbH) / Math.max(1, totalH - visibleH));
            ModernRenderer.drawRoundedRect(ctx, barX, thumbY, 4, thumbH, 2, 0xFFFFB830);
        }

        // Hint at the bottom-left inside the panel
        String hint = LanguageUtil.isEnglish() ? "§7↑↓ Mouse Scroll" : "§7↑↓ Défilement souris";
        // The hint sits on the bottom strip below the clipped band, 12 px above the frame bottom.
        ctx.method_51439(this.field_22793, class_2561.method_43470(hint), fx + 16, fy + FRAME_H - 12, 0xFF94A3B8, false);
    }

    /**
     * Two-column grid of TR cards. Entry i goes to column i%2, 155 px apart, and row i/2, 48 px
     * apart, shifted up by dtScrollOffset.
     */
    private void renderDtsTab(class_332 ctx, int fx, int fy, int itemY, List<ShopItem> dtItems, int mouseX, int mouseY) {
        int bottomBound = fy + FRAME_H - 12;
        int visibleH = bottomBound - itemY;

        // Rows round up, so 5 entries give 3 rows and a content height of 144 px. This includes
        // the 6 px below the last 42 px card.
        int totalRows = (dtItems.size() + 1) / 2;
        int totalH = totalRows * 48;

        // Clip to the list area
        ctx.method_44379(fx + 10, itemY, fx + FRAME_W - 10, bottomBound);

        int index = 0;
        for (ShopItem item : dtItems) {
            int cardX = fx + 16 + (index % 2) * 155;
            // Example: index 5 lands in column 1 (x offset 155) and row 2 (y offset 96) before
            // scrolling.
            int cardY = itemY + (index / 2) * 48 - dtScrollOffset;

            // A card is drawn when any part of its 42 px overlaps the band; partial cards are
            // trimmed by the scissor.
            if (cardY + 42 > itemY && cardY < bottomBound) {
                renderItemCard(ctx, cardX, cardY, item, mouseX, mouseY);
            }
            index++;
        }

        // The clip ends before the scrollbar, which sits two pixels past the clip's right edge.
        ctx.method_44380();

        // Draw Scrollbar
        if (totalH > visibleH) {
            int barX = fx + FRAME_W - 8;
            int barH = visibleH;
            ModernRenderer.drawRoundedRect(ctx, barX, itemY, 4, barH, 2, 0x33FFFFFF);
            
            int thumbH = Math.max(12, barH * visibleH / totalH);
            // Same thumb mapping as the Items tab, using the TR offset.
            int thumbY = itemY + (int) ((long) dtScrollOffset * (barH - thumbH) / Math.max(1, totalH - visibleH));
            ModernRenderer.drawRoundedRect(ctx, barX, thumbY, 4, thumbH, 2, 0xFFFFB830);
        }

        // Hint inside bounds
        String hint = LanguageUtil.isEnglish() ? "§7↑↓ Mouse Scroll" : "§7↑↓ Défilement souris";
        // Same bottom-strip hint as the other renderers.
        ctx.method_51439(this.field_22793, class_2561.method_43470(hint), fx + 16, fy + FRAME_H - 12, 0xFF94A3B8, false);
    }

    /**
     * Same grid and scrollbar as renderDtsTab, but the offset is passed in so the abilities and
     * special tabs can each keep their own value.
     */
    private void renderScrollableListTab(class_332 ctx, int fx, int fy, int itemY, List<ShopItem> tabItems, int scrollOffsetVal, int mouseX, int mouseY) {
        int bottomBound = fy + FRAME_H - 12;
        int visibleH = bottomBound - itemY;

        // With the three abilities this is 2 rows, or 96 px, which is below the 144 px band, so
        // that tab shows no scrollbar.
        int totalRows = (tabItems.size() + 1) / 2;
        int totalH = totalRows * 48;

        ctx.method_44379(fx + 10, itemY, fx + FRAME_W - 10, bottomBound);

        int index = 0;
        for (ShopItem item : tabItems) {
            int cardX = fx + 16 + (index % 2) * 155;
            // Row pitch is 48 px; the card drawn within it is 42 px tall.
            int cardY = itemY + (index / 2) * 48 - scrollOffsetVal;

            if (cardY + 42 > itemY && cardY < bottomBound) {
                renderItemCard(ctx, cardX, cardY, item, mouseX, mouseY);
            }
            index++;
        }

        ctx.method_44380();

        // Draw Scrollbar
        if (totalH > visibleH) {
            int barX = fx + FRAME_W - 8;
            int barH = visibleH;
            ModernRenderer.drawRoundedRect(ctx, barX, itemY, 4, barH, 2, 0x33FFFFFF);
            
            // Thumb and track use the same formulas as the other two renderers.
            int thumbH = Math.max(12, barH * visibleH / totalH);
            int thumbY = itemY + (int) ((long) scrollOffsetVal * (barH - thumbH) / Math.max(1, totalH - visibleH));
            ModernRenderer.drawRoundedRect(ctx, barX, thumbY, 4, thumbH, 2, 0xFFFFB830);
        }

        String hint = LanguageUtil.isEnglish() ? "§7↑↓ Mouse Scroll" : "§7↑↓ Défilement souris";
        ctx.method_51439(this.field_22793, class_2561.method_43470(hint), fx + 16, fy + FRAME_H - 12, 0xFF94A3B8, false);
    }

    /**
     * Button width is the label width plus 12, and height is 16; the hover test includes the far
     * edges. When picking colours, active takes precedence over hovered.
     */
    private void drawTabButton(class_332 ctx, int x, int y, String label, boolean active, int mouseX, int mouseY) {
        int w = this.field_22793.method_1727(label) + 12;
        boolean hovered = mouseX >= x && mouseX <= x + w && mouseY >= y && mouseY <= y + 16;

        int bg = active ? 0xFF1E2D44 : (hovered ? 0xFF151D2E : 0xFF0F172A);
        int border = active ? 0xFF38BDF8 : (hovered ? 0xFF2F405E : 0xFF24344D);

        ModernRenderer.drawRoundedRectWithBorder(ctx, x, y, w, 16, 5, bg, border, 1);

        int textColor = active ? 0xFFFFFFFF : (hovered ? 0xFFCBD5E1 : 0xFF94A3B8);
        ctx.method_51439(this.field_22793, class_2561.method_43470(label), x + 6, y + 4, textColor, false);
    }

    /**
     * Draws one 150x42 card. Ownership sets the colour scheme and replaces the price with OWNED.
     * The sprite comes from mcItemId or falls back to a coloured square. The name is shrunk to fit
     * beside the price, and up to three description lines follow in small type.
     */
    private void renderItemCard(class_332 ctx, int x, int y, ShopItem item, int mouseX, int mouseY) {
        int CARD_W = 150;
        int CARD_H = 42;
        // Hover uses the same 150x42 box that the click handler tests, including the far edges.
        boolean hovered = mouseX >= x && mouseX <= x + CARD_W && mouseY >= y && mouseY <= y + CARD_H;

        // Only the three abilities and ARENA_MAP can be owned. tryBuyItem repeats the same checks,
        // so a new ownable item needs both places updated.
        boolean owned = false;
        if ("capacite".equals(item.category)) {
            if ("SLOW".equals(item.id))        owned = PokeventState.hasAbilitySlow;
            else if ("VISION".equals(item.id)) owned = PokeventState.hasAbilityVision;
            else if ("TP".equals(item.id))     owned = PokeventState.hasAbilityTp;
        } else if ("ARENA_MAP".equals(item.id)) {
            owned = PokeventState.hasMapUnlocked;
        }

        // Card background
        int bg = owned ? 0xF2152620 : (hovered ? 0xF21E2D44 : 0xF2151D2E);
        // Owned cards keep a green scheme regardless of hover.
        int border = owned ? 0xFF10B981 : (hovered ? 0xFF38BDF8 : 0xFF24344D);
        ModernRenderer.drawRoundedRectWithBorder(ctx, x, y, CARD_W, CARD_H, 6, bg, border, 1);

        // Colored top accent inside card
        ModernRenderer.drawRoundedRect(ctx, x + 3, y + 1, CARD_W - 6, 2, 1, item.color);

        // Sprite area on left
        int SPRITE_SIZE = 16;
        // Sprite slot sits 5 px in from the left and 13 px down, vertically centred in the 42 px
        // card.
        int SPRITE_X = x + 5;
        int SPRITE_Y = y + 13;
        // Text starts 26 px right of the card edge: a 5 px margin, the 16 px sprite slot and a 5
        // px gap.
        int TEXT_X = SPRITE_X + SPRITE_SIZE + 5;

        // The stack is looked up on each draw; an empty result selects the square fallback.
        class_1799 stack = getItemStack(item.mcItemId);
        // The sprite is drawn at 1.1 scale from one pixel up and left, so the 16 px icon covers
        // about 17.6 px around the slot. Push and pop keep the transform from affecting later
        // draws.
        if (!stack.method_7960()) {
            ctx.method_51448().method_22903();
            ctx.method_51448().method_46416(SPRITE_X - 1, SPRITE_Y - 1, 0);
            ctx.method_51448().method_22905(1.1f, 1.1f, 1.0f);

            // Item sprite and its overlay
            ctx.method_51427(stack, 0, 0);
            // The overlay draws stack decorations such as a count; a stack built from just an item
            // has a count of one, so no number appears.
            ctx.method_51431(this.field_22793, stack, 0, 0);

            ctx.method_51448().method_22909();
        } else {
            // The fallback icon is a dark 16 px rounded square holding a 12 px inner square in the
            // accent colour.
            int iconColor = item.color;
            ModernRenderer.drawRoundedRect(ctx, SPRITE_X, SPRITE_Y, SPRITE_SIZE, SPRITE_SIZE, 4, 0xFF101928);
            ModernRenderer.drawRoundedRect(ctx, SPRITE_X + 2, SPRITE_Y + 2, SPRITE_SIZE - 4, SPRITE_SIZE - 4, 3, iconColor);
        }

        // Price tag / Status
        boolean isEn = LanguageUtil.isEnglish();
        // The label and price are measured and drawn in the current language on every frame.
        String ownedText = isEn ? "OWNED" : "ACQUIS";
        // The section codes make OWNED green and the price gold.
        String priceText = owned ? "\u00a7a" + ownedText : "\u00a76" + item.price + " $";
        // Width is measured on the plain text without the colour prefix, so the right-aligned
        // price ends 5 px from the card edge.
        int priceW = this.field_22793.method_27525(class_2561.method_43470(owned ? ownedText : item.price + " $"));
        ctx.method_51439(this.field_22793, class_2561.method_43470(priceText), x + CARD_W - priceW - 5, y + 5, 0xFFFFFFFF, false);

        // Item name, scaled down when it does not fit
        String nameStr = item.name;
        // TR entries get a coloured TR or DT prefix depending on language. The prefix is part of
        // the measured width, so it is shrunk along with the name.
        String fullStyledName = "dt".equals(item.category) ? (isEn ? "§b§lTR §f§l" : "§b§lDT §f§l") + nameStr : "§l" + nameStr;
        int nameW = this.field_22793.method_27525(class_2561.method_43470(fullStyledName));
        // Name space is the card width minus 26 px to the text start, minus the price width, minus
        // 8. For example, a 30 px price leaves 86 px.
        int maxNameSpace = CARD_W - (TEXT_X - x) - priceW - 8;
        if (nameW > maxNameSpace) {
            // Shrinks to an exact fit but not below 0.6. A 120 px name in 86 px scales to about
            // 0.72, while a 200 px name stops at 0.6 and can reach into the price area.
            float scale = (float) maxNameSpace / nameW;
            scale = Math.max(0.6f, scale);
            ctx.method_51448().method_22903();
            ctx.method_51448().method_46416(TEXT_X, y + 5, 0);
            ctx.method_51448().method_22905(scale, scale, 1.0f);
            // Drawn at the translated origin, so scaling shrinks the text toward its start instead
            // of moving it.
            ctx.method_51439(this.field_22793, class_2561.method_43470(fullStyledName), 0, 0, 0xFFFFFFFF, false);
            ctx.method_51448().method_22909();
        } else {
            ctx.method_51439(this.field_22793, class_2561.method_43470(fullStyledName), TEXT_X, y + 5, 0xFFFFFFFF, false);
        }

        // Description lines at reduced font scale
        String[] descLines = item.desc.split("\n");
        // Lines are drawn at 0.75 scale and 10 scaled units apart (7.5 px on screen), starting 16
        // px below the card top. Only the first three lines are shown; a fourth would be dropped.
        // The first line uses a lighter grey.
        ctx.method_51448().method_22903();
        ctx.method_51448().method_46416(TEXT_X, y + 16, 0);
        ctx.method_51448().method_22905(0.75f, 0.75f, 1.0f);
        for (int i = 0; i < Math.min(3, descLines.length); i++) {
            String colorCode = (i == 0) ? "§7" : "§8";
            ctx.method_51439(this.field_22793, class_2561.method_43470(colorCode + descLines[i]), 0, i * 10, 0xFFFFFFFF, false);
        }
        ctx.method_51448().method_22909();
    }

    /**
     * Moves the active tab's offset by 20 px per unit of vertical amount, with positive amounts
     * scrolling toward the top, then clamps to [0, content minus visible]. Content height uses the
     * same formulas as the renderers, and the list top is taken as 60 px below the frame top. All
     * four tabs return true, so the event is consumed.
     */
    @Override
    public boolean method_25401(double mouseX, double mouseY, double horizontalAmount, double verticalAmount) {
        if (activeTab == Tab.DTS) {
            List<ShopItem> dtItems = getFilteredItems();
            int centerX = this.field_22789 / 2;
            int centerY = this.field_22790 / 2;
            int fx = centerX - FRAME_W / 2;
            int fy = centerY - FRAME_H / 2;
            int itemY = fy + 36 + 24;
            int visibleH = (fy + FRAME_H - 12) - itemY;
            int totalH = ((dtItems.size() + 1) / 2) * 48;
            int maxScroll = Math.max(0, totalH - visibleH);
            // Example: at offset 40, one notch up (verticalAmount 1.0) gives 40 - 20 = 20. Two
            // notches at offset 10 would give -30, which clamps to 0.
            dtScrollOffset = Math.max(0, Math.min(maxScroll, dtScrollOffset - (int)(verticalAmount * 20)));
            return true;
        } else if (activeTab == Tab.ABILITIES) {
            List<ShopItem> abItems = getFilteredItems();
            int centerX = this.field_22789 / 2;
            int centerY = this.field_22790 / 2;
            int fx = centerX - FRAME_W / 2;
            int fy = centerY - FRAME_H / 2;
            int itemY = fy + 36 + 24;
            int visibleH = (fy + FRAME_H - 12) - itemY;
            int totalH = ((abItems.size() + 1) / 2) * 48;
            int maxScroll = Math.max(0, totalH - visibleH);
            abilitiesScrollOffset = Math.max(0, Math.min(maxScroll, abilitiesScrollOffset - (int)(verticalAmount * 20)));
            return true;
        } else if (activeTab == Tab.EVENTS) {
            List<ShopItem> evItems = getFilteredItems();
            int centerX = this.field_22789 / 2;
            int centerY = this.field_22790 / 2;
            int fx = centerX - FRAME_W / 2;
            int fy = centerY - FRAME_H / 2;
            int itemY = fy + 36 + 24;
            int visibleH = (fy + FRAME_H - 12) - itemY;
            int totalH = ((evItems.size() + 1) / 2) * 48;
            int maxScroll = Math.max(0, totalH - visibleH);
            eventsScrollOffset = Math.max(0, Math.min(maxScroll, eventsScrollOffset - (int)(verticalAmount * 20)));
            return true;
        } else if (activeTab == Tab.ITEMS) {
            // Items height comes from the layout's last element, as in renderItemsTab, so adding
            // or removing sections changes the scroll limit with no further edits.
            List<ShopLayoutElement> layout = buildItemsLayout();
            int centerX = this.field_22789 / 2;
            int centerY = this.field_22790 / 2;
            int fx = centerX - FRAME_W / 2;
            int fy = centerY - FRAME_H / 2;
            int itemY = fy + 36 + 24;
            int visibleH = (fy + FRAME_H - 12) - itemY;
            
            int totalH = 0;
            if (!layout.isEmpty()) {
                totalH = layout.get(layout.size() - 1).y + layout.get(layout.size() - 1).height;
            }
            
            int maxScroll = Math.max(0, totalH - visibleH);
            // Same clamp as the grid tabs, applied to scrollOffset.
            scrollOffset = Math.max(0, Math.min(maxScroll, scrollOffset - (int)(verticalAmount * 20)));
            return true;
        }

        return super.method_25401(mouseX, mouseY, horizontalAmount, verticalAmount);
    }

    /**
     * Local check before any network call. An owned ability or map only shows a message. A price
     * above the cached balance shows a message and plays a sound. Otherwise the purchase request
     * starts. Every path returns true, so the click is consumed.
     */
    private boolean tryBuyItem(ShopItem item) {
        boolean owned = false;
        if ("capacite".equals(item.category)) {
            if ("SLOW".equals(item.id))        owned = PokeventState.hasAbilitySlow;
            else if ("VISION".equals(item.id)) owned = PokeventState.hasAbilityVision;
            else if ("TP".equals(item.id))     owned = PokeventState.hasAbilityTp;
        } else if ("ARENA_MAP".equals(item.id)) {
            owned = PokeventState.hasMapUnlocked;
        }

        if (owned) {
            // The map message covers ARENA_MAP; every other owned entry reaching here is an
            // ability.
            showStatusMessage("ARENA_MAP".equals(item.id) ? (LanguageUtil.isEnglish() ? "§cYou already own this map!" : "§cVous possédez déjà ce plan !") : (LanguageUtil.isEnglish() ? "§cYou already own this ability!" : "§cVous possédez déjà cette capacité !"));
            return true;
        }

        // Uses the locally cached balance. The backend still decides, and its reply can fail with
        // its own insufficient-balance error, which is translated in the reply handler.
        if (PokeventState.balance < item.price) {
            showStatusMessage(LanguageUtil.isEnglish() ? "§cInsufficient balance!" : "§cSolde insuffisant !");
            // The sound is skipped when there is no player entity; the message is still shown.
            if (class_310.method_1551().field_1724 != null) {
                class_310.method_1551().field_1724.method_5783(class_3417.field_15008, 1.0f, 1.0f);
            }
            return true;
        }

        buyItemOnBackend(item);
        return true;
    }

    /**
     * Checks the scrollbar strip first, then the tab row, then the cards of the active tab; the
     * first hit wins. Geometry is recomputed from the screen size, with the tab row 36 px and the
     * list 60 px below the frame top.
     */
    @Override
    public boolean method_25402(double mouseX, double mouseY, int button) {
        // Rebuilt rather than cached, so clicks stay aligned with the current screen size after a
        // resize.
        int centerX = this.field_22789 / 2;
        int centerY = this.field_22790 / 2;
        int fx = centerX - FRAME_W / 2;
        int fy = centerY - FRAME_H / 2;
        int tabY = fy + 36;
        int itemY = tabY + 24;
        int bottomBound = fy + FRAME_H - 12;
        int visibleH = bottomBound - itemY;

        // Check if drag on scrollbar
        if (mouseX >= fx + FRAME_W - 12 && mouseX <= fx + FRAME_W && mouseY >= itemY && mouseY <= bottomBound) {
            // The strip is the rightmost 12 px of the frame over the list height. A press anywhere
            // in it jumps the thumb to the pointer and starts a drag; when the content fits, the
            // offset is left alone but the press is still consumed.
            isDraggingScrollbar = true;
            updateScrollFromMouse(mouseY, itemY, visibleH);
            return true;
        }

        // Tab hits use a 14 px tall band and each label's width plus 12. A press between labels
        // falls through to the card checks.
        if (mouseY >= tabY && mouseY <= tabY + 14) {
            boolean isEn = LanguageUtil.isEnglish();
            // Labels must match those drawn in render, because the hit widths come from the label
            // text.
            if (checkTabClick(fx + 16, isEn ? "\uD83D\uDCA5 Abilities" : "\uD83D\uDCA5 Capacités", Tab.ABILITIES, mouseX)) return true;
            if (checkTabClick(fx + 100, isEn ? "\uD83C\uDF92 Items" : "\uD83C\uDF92 Objets", Tab.ITEMS, mouseX)) return true;
            if (checkTabClick(fx + 168, isEn ? "\uD83D\uDCC0 TRs" : "\uD83D\uDCC0 DTs", Tab.DTS, mouseX)) return true;
            if (checkTabClick(fx + 220, isEn ? "\u2B50 Special" : "\u2B50 Spécial", Tab.EVENTS, mouseX)) return true;
        }

        // The Items tab uses the section layout; the other tabs use the two-column grid with their
        // own offset.
        List<ShopItem> currentTabItems = getFilteredItems();
        if (activeTab == Tab.ITEMS) {
            List<ShopLayoutElement> layout = buildItemsLayout();
            for (ShopLayoutElement el : layout) {
                if (el.isHeader) continue;
                // Headers are skipped. Each row is tested for 150x42 cards at fx+16 and fx+171, so
                // the 4 px gap between rows and the gutter between columns hit nothing.
                int cardY = itemY + el.y - scrollOffset;
                if (cardY + 42 <= itemY || cardY >= bottomBound) continue;

                // Left item hit
                if (mouseX >= fx + 16 && mouseX <= fx + 16 + 150 && mouseY >= cardY && mouseY <= cardY + 42) {
                    // Left card of the row; returning the purchase result ends the search.
                    return tryBuyItem(el.item1);
                }
                // Right item hit
                if (el.item2 != null && mouseX >= fx + 171 && mouseX <= fx + 171 + 150 && mouseY >= cardY && mouseY <= cardY + 42) {
                    return tryBuyItem(el.item2);
                }
            }
            // A press in the Items tab that misses every card goes to the default handler without
            // reaching the grid loop below.
            return super.method_25402(mouseX, mouseY, button);
        }

        int index = 0;
        // Same bottom edge as the render band.
        int tabBottomBound = fy + FRAME_H - 12;
        for (ShopItem item : currentTabItems) {
            int cardX = fx + 16 + (index % 2) * 155;
            int offset = 0;
            // The offset is chosen per tab; the Items tab never reaches this loop.
            if (activeTab == Tab.DTS) offset = dtScrollOffset;
            else if (activeTab == Tab.ABILITIES) offset = abilitiesScrollOffset;
            else if (activeTab == Tab.EVENTS) offset = eventsScrollOffset;

            // Same row and column formula as the renderers. Cards outside the visible band are
            // skipped, so hidden cards cannot be bought through the clipped area.
            int cardY = itemY + (index / 2) * 48 - offset;

            // The index still advances for skipped cards, so later cards keep their row and
            // column.
            if (cardY + 42 <= itemY || cardY >= tabBottomBound) {
                index++;
                continue;
            }

            // Check if clicked this active card
            if (mouseX >= cardX && mouseX <= cardX + 150 && mouseY >= cardY && mouseY <= cardY + 42) {
                // The first card whose box contains the pointer is bought; the boxes do not
                // overlap, so at most one can match.
                return tryBuyItem(item);
            }
            index++;
        }

        // A press that missed everything goes to the default handler.
        return super.method_25402(mouseX, mouseY, button);
    }

    /**
     * While a drag is active, each drag event maps the pointer y to an offset for the active tab.
     * x is ignored, so the thumb follows even after the pointer leaves the strip.
     */
    @Override
    public boolean method_25403(double mouseX, double mouseY, int button, double deltaX, double deltaY) {
        if (isDraggingScrollbar) {
            int centerX = this.field_22789 / 2;
            int centerY = this.field_22790 / 2;
            int fy = centerY - FRAME_H / 2;
            // Rebuilt with the same 60 px list offset used by the click handler that started the
            // drag.
            int itemY = fy + 36 + 24;
            int bottomBound = fy + FRAME_H - 12;
            int visibleH = bottomBound - itemY;
            
            updateScrollFromMouse(mouseY, itemY, visibleH);
            return true;
        }
        return super.method_25403(mouseX, mouseY, button, deltaX, deltaY);
    }

    @Override
    public boolean method_25406(double mouseX, double mouseY, int button) {
        // Any button release ends a drag, whichever button started it.
        this.isDraggingScrollbar = false;
        return super.method_25406(mouseX, mouseY, button);
    }

    /**
     * Converts a pointer y into an offset: progress = (y - list top - half thumb) / (visible -
     * thumb), clamped to 0..1, times the maximum offset. Example: visible 148 and content 480 give
     * a 45 px thumb and a maximum of 332. A pointer 74 px below the list top gives (74 - 22.5)/103
     * = 0.5, so the offset is 166.
     */
    private void updateScrollFromMouse(double mouseY, int itemY, int visibleH) {
        int totalH = 0;
        if (activeTab == Tab.ITEMS) {
            List<ShopLayoutElement> layout = buildItemsLayout();
            if (!layout.isEmpty()) {
                totalH = layout.get(layout.size() - 1).y + layout.get(layout.size() - 1).height;
            }
        } else {
            List<ShopItem> currentTabItems = getFilteredItems();
            totalH = ((currentTabItems.size() + 1) / 2) * 48;
        }

        // When the content fits, nothing changes. Past this point content exceeds the view, so for
        // views over 12 px the thumb is shorter than the view and the divisor stays positive.
        if (totalH <= visibleH) return;

        // Maximum offset is content minus visible height, the same limit the wheel handler uses.
        int maxScroll = totalH - visibleH;
        int thumbH = Math.max(12, visibleH * visibleH / totalH);
        double scrollProgress = (mouseY - itemY - thumbH / 2.0) / (visibleH - thumbH);
        scrollProgress = Math.max(0, Math.min(1, scrollProgress));
        // Because progress is clamped, the truncated result stays within 0..maxScroll.
        int newOffset = (int)(scrollProgress * maxScroll);

        // Only the active tab's offset is written.
        if (activeTab == Tab.ITEMS) scrollOffset = newOffset;
        else if (activeTab == Tab.DTS) dtScrollOffset = newOffset;
        else if (activeTab == Tab.ABILITIES) abilitiesScrollOffset = newOffset;
        else if (activeTab == Tab.EVENTS) eventsScrollOffset = newOffset;
    }

    /**
     * Hit-tests one tab label by width alone; the caller has already checked y. On a hit, the tab
     * switches, all four offsets reset to 0 and a click sound plays through the player.
     */
    private boolean checkTabClick(int x, String label, Tab tab, double mouseX) {
        int w = this.field_22793.method_1727(label) + 12;
        if (mouseX >= x && mouseX <= x + w) {
            activeTab = tab;
            dtScrollOffset = 0; // reset on switch
            scrollOffset = 0;
            abilitiesScrollOffset = 0;
            eventsScrollOffset = 0;
            class_310.method_1551().field_1724.method_5783(class_3417.field_15015.comp_349(), 1.0f, 1.0f);
            return true;
        }
        return false;
    }

    /**
     * Messages last 3000 ms from now. A new message replaces the old one and restarts the timer.
     */
    private void showStatusMessage(String msg) {
        statusMessage = msg;
        statusMessageExpires = System.currentTimeMillis() + 3000;
    }

    /**
     * Sends the purchase. The signed JSON body is built on the client thread, posted to
     * backendUrl/api/pokevent/shop/buy on HttpExecutor, and the reply is applied back on the
     * client thread.
     */
    private void buyItemOnBackend(ShopItem item) {
        class_310 mc = class_310.method_1551();
        // Without a player there is no UUID or name to send, so nothing happens beyond the click
        // already consumed by tryBuyItem.
        if (mc.field_1724 == null) return;

        boolean isEn = LanguageUtil.isEnglish();
        // Shown immediately and replaced by the outcome message when the reply arrives.
        showStatusMessage(isEn ? "§ePurchase in progress..." : "§eAchat en cours...");

        // UUID in its 32-character lower-case form without dashes. The same value goes into the
        // signed fields and the body.
        String uuid = mc.field_1724.method_5845().replace("-", "").toLowerCase();
        // The player name is sent in the body but is not among the signed fields.
        String playerName = mc.field_1724.method_5477().getString();
        String secret = PhoneDataManager.getState().securitySecret;
        if (secret == null || secret.isEmpty() || "security-secret".equals(secret)) {
            secret = "YOUR_POKEVENT_SECRET";
        }

        // Calculate HMAC signature
        JsonObject requestJson = new JsonObject();
        // Only uuid, itemId and category are signed. The other body fields (name, mcItemId,
        // quantity, player name) are sent alongside but are not part of the signature input.
        requestJson.addProperty("uuid", uuid);
        requestJson.addProperty("itemId", item.id);
        requestJson.addProperty("category", item.category);
        // PokeventCrypto.calculateHMAC receives the three-field object and the key; the resulting
        // string goes into the body as signature.
        String signature = PokeventCrypto.calculateHMAC(requestJson, secret);

        // The body repeats the three signed fields and adds the descriptive ones.
        JsonObject body = new JsonObject();
        body.addProperty("uuid", uuid);
        body.addProperty("itemId", item.id);
        body.addProperty("category", item.category);
        body.addProperty("itemName", item.name);
        body.addProperty("mcItemId", item.mcItemId);
        body.addProperty("quantity", item.quantity);
        body.addProperty("playerName", playerName);
        body.addProperty("signature", signature);

        // Same base URL fallback and trailing-slash trimming as the TR fetch.
        String baseUrl = VelneZaConfig.get().backendUrl;
        if (baseUrl == null || baseUrl.isEmpty()) baseUrl = "https://api.backend.example";
        if (baseUrl.endsWith("/")) baseUrl = baseUrl.substring(0, baseUrl.length() - 1);
        // Copied into final locals so the async lambda can capture them.
        final String finalBaseUrl = baseUrl;
        final String finalSecret = secret;

        // The item, uuid, name and language flag captured here keep their click-time values, even
        // if the language changes before the reply.
        CompletableFuture.runAsync(() -> {
            try {
                HttpRequest request = VelneZaHttpRequests.newBuilder()
                        .uri(URI.create(finalBaseUrl + "/api/pokevent/shop/buy"))
                        .header("Content-Type", "application/json")
                        .POST(HttpRequest.BodyPublishers.ofString(new Gson().toJson(body)))
                        .build();

                HttpResponse<String> response = HTTP_CLIENT.send(request, HttpResponse.BodyHandlers.ofString());
                // Parsed before the status check. A reply that is not a JSON object fails here and
                // goes to the catch, which shows the exception message instead of the server's
                // error field.
                JsonObject resObj = JsonParser.parseString(response.body()).getAsJsonObject();

                // Balance, flags, messages and sounds are all changed on the client thread through
                // execute.
                mc.execute(() -> {
                    // Success needs status 200 and success set to true. newBalance must then be
                    // present as a number, and it replaces the cached balance regardless of the
                    // local price.
                    if (response.statusCode() == 200 && resObj.has("success") && resObj.get("success").getAsBoolean()) {
                        // Sync balance
                        PokeventState.balance = resObj.get("newBalance").getAsInt();

                        // Update ownership flags
                        if ("capacite".equals(item.category)) {
                            // Setting the matching flag turns the card to OWNED and makes further
                            // clicks stop in tryBuyItem.
                            if ("SLOW".equals(item.id)) PokeventState.hasAbilitySlow = true;
                            else if ("VISION".equals(item.id)) PokeventState.hasAbilityVision = true;
                            else if ("TP".equals(item.id)) PokeventState.hasAbilityTp = true;
                            showStatusMessage(isEn ? "§aAbility unlocked: §f" + item.name : "§aCapacité débloquée : §f" + item.name);
                            
                            // The chat confirmation tells the player that the V key triggers the
                            // ability.
                            mc.field_1724.method_7353(
                                class_2561.method_43470(isEn ? "§8[§6Shop§8] §aAbility §f" + item.name + " §aunlocked! Press §eV §ato use." : "§8[§6Boutique§8] §aCapacité §f" + item.name + " §adébloquée ! Appuyez sur §eV §apour l'utiliser."),
                                false
                            );
                            // notifyAdmins is called in every success branch with the same key
                            // that was used for signing.
                            notifyAdmins(mc, uuid, playerName, item, finalSecret);
                        } else if ("objets".equals(item.category)) {
                            showStatusMessage(isEn ? "§aPurchase successful! Delivery in progress..." : "§aAchat confirmé ! Livraison en cours...");
                            // Item and TR purchases tell the player that delivery follows a few
                            // seconds later; the screen itself only updates the balance.
                            mc.field_1724.method_7353(
                                class_2561.method_43470(isEn ? "§8[§6Shop§8] §aYour purchase of §f" + item.name + " §ahas been processed!" : "§8[§6Boutique§8] §aVotre achat de §f" + item.name + " §aa été effectué !"),
                                false
                            );
                            mc.field_1724.method_7353(
                                class_2561.method_43470(isEn ? "§7You will receive your cargo in a few seconds, please wait." : "§7Vous allez recevoir votre cargaison dans quelques secondes, veuillez patienter."),
                                false
                            );
                            notifyAdmins(mc, uuid, playerName, item, finalSecret);
                        } else if ("dt".equals(item.category)) {
                            // Differs from the objets branch only in message wording.
                            showStatusMessage(isEn ? "§aPurchase successful! Delivery in progress..." : "§aAchat confirmé ! Livraison en cours...");
                            mc.field_1724.method_7353(
                                class_2561.method_43470(isEn ? "§8[§6Shop§8] §aYour TR §f" + item.name + " §ahas been purchased!" : "§8[§6Boutique§8] §aVotre DT §f" + item.name + " §aa été acheté !"),
                                false
                            );
                            mc.field_1724.method_7353(
                                class_2561.method_43470(isEn ? "§7You will receive your TR in a few seconds, please wait." : "§7Vous allez recevoir votre DT dans quelques secondes, veuillez patienter."),
                                false
                            );
                            notifyAdmins(mc, uuid, playerName, item, finalSecret);
                        } else {
                            // Special-tab purchases reach this branch and get only a status line,
                            // with no chat message.
                            showStatusMessage(isEn ? "§aPurchase successful: §f" + item.name : "§aAchat réussi : §f" + item.name);
                            notifyAdmins(mc, uuid, playerName, item, finalSecret);
                        }

                        // Play success sound
                        mc.field_1724.method_5783(class_3417.field_14709, 1.0f, 1.5f);
                    } else {
                        // The server's error text is shown as-is, except that in English the two
                        // known French messages are translated. A missing error field yields the
                        // unknown-error text.
                        String rawErr = resObj.has("error") ? resObj.get("error").getAsString() : "Erreur inconnue";
                        String errMsg = rawErr;
                        // Translation applies only in English mode; other error strings pass
                        // through unchanged.
                        if (isEn) {
                            if ("Erreur inconnue".equalsIgnoreCase(rawErr)) errMsg = "Unknown error";
                            else if ("Solde insuffisant".equalsIgnoreCase(rawErr)) errMsg = "Insufficient balance";
                        }
                        showStatusMessage(isEn ? "§cPurchase failed: " + errMsg : "§cÉchec de l'achat : " + errMsg);
                        mc.field_1724.method_5783(class_3417.field_15008, 1.0f, 1.0f);
                    }
                });

            } catch (Exception e) {
                // Covers network failures and unreadable replies. Only a message is shown, with no
                // sound.
                mc.execute(() -> {
                    showStatusMessage(LanguageUtil.isEnglish() ? "§cServer error: " + e.getMessage() : "§cErreur serveur : " + e.getMessage());
                });
            }
        }, HttpExecutor.INSTANCE);
    }

    private void notifyAdmins(class_310 mc, String uuid, String playerName, ShopItem item, String secret) {
    }


    /**
     * Returning false keeps the game running while the shop is open in single player.
     */
    @Override
    public boolean method_25421() {
        return false;
    }

}
