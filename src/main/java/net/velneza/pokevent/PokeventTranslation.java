/*
 * Supplies the French or English text shown to players, reading the language from LanguageUtil on
 * every call instead of storing it. Crate and item names and backend crate error codes become
 * short localised strings. French server messages are rewritten into English by an ordered chain
 * of literal and regex replacements, and the results are kept in a size-bounded concurrent cache.
 * UI labels come from a fixed key-to-text switch, inventory helpers decide from registry ids and
 * display names whether a player still holds a party, items or bags, and two senders push the
 * rules and tutorial one chat line at a time. The translation cache and its language flag are the
 * only state shared between calls.
 */
package net.velneza.pokevent;

import java.lang.reflect.Method;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Consumer;

import net.velneza.network.BackendSync;
import net.velneza.util.LanguageUtil;
import net.minecraft.class_1304;
import net.minecraft.class_1657;
import net.minecraft.class_1799;
import net.minecraft.class_2561;
import net.minecraft.class_7923;

/**
 * FR/EN translation and text helpers.
 *
 * The language is taken from {@link LanguageUtil}; each routine branches
 * explicitly on it.
 */
public class PokeventTranslation {

    // ── Language ────────────────────────────────────────────────────────

    public static boolean isFrench() {
        // Delegates to LanguageUtil on every call with nothing cached, so a language switch there
        // is seen by the very next call of any routine in this class.
        return LanguageUtil.isFrench();
    }

    public static boolean isEnglish() {
        // Kept separate from isFrench rather than being its negation. The name helpers and
        // translateServerString test this method, whereas crateError, get and the two senders
        // branch on isFrench and take English whenever it is false.
        return LanguageUtil.isEnglish();
    }

    /**
     * Localised display name of a catalogue item. In English the English name
     * is used when it is present and not blank, otherwise the original `name`
     * is returned (or an empty string when there is none).
     */
    public static String crateItemName(BackendSync.CrateItem item) {
        // A null item yields the empty string, never null, so callers can render or concatenate
        // the result without their own check.
        if (item == null) return "";
        // isBlank treats whitespace-only text as missing: with name_en "  " and name "Potion", the
        // English branch is skipped and "Potion" is returned even in English.
        if (isEnglish() && item.name_en != null && !item.name_en.isBlank()) {
            return item.name_en;
        }
        // Reached in French, and in English when name_en is null or blank; a null name becomes ""
        // so the method never returns null.
        return item.name == null ? "" : item.name;
    }

    /** Localised display name of a crate (same EN-first / fallback rule). */
    public static String crateName(BackendSync.CrateInfo crate) {
        // Same contract as crateItemName: a null crate gives "", and the English name wins only
        // when it has a non-whitespace character.
        if (crate == null) return "";
        if (isEnglish() && crate.name_en != null && !crate.name_en.isBlank()) {
            return crate.name_en;
        }
        return crate.name == null ? "" : crate.name;
    }

    /**
     * Converts crate backend/API error codes into a short player-facing message
     * with no code variants and no technical diagnostics.
     */
    public static String crateError(String raw) {
        // Null input is treated as "" and so falls through every test to the generic rejection
        // message at the end. Trimming removes only outer whitespace; inner spaces become
        // underscores on the next line.
        String value = raw == null ? "" : raw.trim();
        // Normalising makes the tests ignore case and spaces: " insufficient tokens " becomes
        // "INSUFFICIENT_TOKENS" and hits the first branch. Locale.ROOT keeps the upper-casing
        // independent of the machine locale, and accented letters are upper-cased too, which is
        // why some fragments below are written with É and À.
        String normalized = value.toUpperCase(Locale.ROOT).replace(' ', '_');
        // Read once so every branch below answers in the same language even if the setting changes
        // while the method runs.
        boolean fr = isFrench();

        // Branches are tested top to bottom and the first substring match wins, so a raw code
        // containing fragments of several branches gets the message of the earliest one. New codes
        // with overlapping wording have to be placed with that order in mind.
        if (normalized.contains("INSUFFICIENT_CRATE_KEYS") || normalized.contains("INSUFFICIENT_TOKENS")) {
            return fr ? "Vous ne possédez pas assez de clés pour cette caisse."
                : "You do not own enough keys for this crate.";
        }
        // The accented fragment matches French text after the normalisation above: "récompenses
        // uniques épuisées" becomes "RÉCOMPENSES_UNIQUES_ÉPUISÉES", which contains it.
        if (normalized.contains("CRATE_NO_REWARDS_REMAINING") || normalized.contains("RÉCOMPENSES_UNIQUES")
            || normalized.contains("REWARDS_REMAINING")) {
            return fr ? "Cette caisse ne contient plus aucun objet disponible."
                : "This crate has no remaining reward.";
        }
        // CRATE_NOT_FOUND and ITEM_NOT_FOUND share "_NOT_FOUND" but neither contains the other, so
        // "CRATE_NOT_FOUND" lands here and "ITEM_NOT_FOUND" reaches the inventory branch below.
        if (normalized.contains("CRATE_NOT_FOUND")) {
            return fr ? "Cette caisse n'existe plus ou a été désactivée."
                : "This crate no longer exists or was disabled.";
        }
        // "DÉJÀ_RÉCLAM" is only a prefix, so "déjà réclamé" and "déjà réclamée" both match once
        // spaces have become underscores.
        if (normalized.contains("ALREADY_CLAIMED") || normalized.contains("DÉJÀ_RÉCLAM")) {
            return fr ? "Cette récompense a déjà été réclamée."
                : "This reward has already been claimed.";
        }
        // Both spellings are listed because normalisation replaces spaces but keeps hyphens:
        // "auto-delivered" becomes "AUTO-DELIVERED", not "AUTO_DELIVERED".
        if (normalized.contains("AUTO-DELIVERED") || normalized.contains("AUTO_DELIVERED")) {
            return fr ? "Cette récompense a déjà été distribuée automatiquement."
                : "This reward was already delivered automatically.";
        }
        // The second fragment lets phrased errors reach this branch: "reward not found in
        // inventory" normalises to "REWARD_NOT_FOUND_IN_INVENTORY", which contains
        // NOT_FOUND_IN_INVENTORY.
        if (normalized.contains("ITEM_NOT_FOUND") || normalized.contains("NOT_FOUND_IN_INVENTORY")) {
            return fr ? "Cette récompense n'est plus présente dans l'inventaire de caisse."
                : "This reward is no longer present in the crate inventory.";
        }
        // The bare "SESSION" fragment makes this branch take any code that mentions a session, so
        // it sits after the crate and reward branches and before the connectivity branch;
        // "SESSION_EXPIRED" lands here, and so does a code mentioning both a session and the
        // network.
        if (normalized.contains("SESSION_NOT_VALIDATED") || normalized.contains("SESSION")) {
            return fr ? "Votre session Brightfold doit être reconnectée."
                : "Your Brightfold session must be reconnected.";
        }
        // HTTP_ERROR is matched only as a prefix: "HTTP_ERROR_503" lands here, but
        // "UPSTREAM_HTTP_ERROR" falls through to the generic message unless it also contains
        // CONNECTION or NETWORK.
        if (normalized.contains("CONNECTION") || normalized.startsWith("HTTP_ERROR") || normalized.contains("NETWORK")) {
            return fr ? "Connexion au service de caisses impossible. Réessayez."
                : "Could not connect to the crate service. Please retry.";
        }
        // Fallback for null, empty and every unrecognised code, so the method never returns null
        // and never echoes the raw backend text to the player.
        return fr ? "Le service de caisses a refusé l'action. Réessayez."
            : "The crate service rejected the action. Please retry.";
    }

    // ── Dynamic server text (pattern replacement) ──────────────────────

    /**
     * Bounded cache of already-translated server strings, keyed by the raw
     * text, so the long replacement ladder runs only once per message. The
     * cache is cleared whenever it reaches TRANSLATION_CACHE_MAX entries.
     */
    private static final Map<String, String> TRANSLATION_CACHE = new ConcurrentHashMap<>();
    /**
     * Upper bound on stored messages; the map is emptied as a whole, not trimmed, when it holds
     * this many entries.
     */
    private static final int TRANSLATION_CACHE_MAX = 512;
    /**
     * Declared volatile so a thread that sees it set also skips the clear. This class only ever
     * sets it to true, so the clear in translateServerString runs on the first English call after
     * class loading and not again.
     */
    private static volatile boolean translationCacheIsEnglish = false;

    public static String translateServerString(String text) {
        // Null and empty text are returned unchanged and never cached; ConcurrentHashMap rejects
        // null keys, so this guard also keeps the get and put below from throwing.
        if (text == null || text.isEmpty()) return text;
        // French text is returned as is and bypasses the cache entirely, so the cache only ever
        // holds English results.
        if (!isEnglish()) return text;
        // Clear the cache once, the first time English translations are requested.
        if (!translationCacheIsEnglish) {
            TRANSLATION_CACHE.clear();
            translationCacheIsEnglish = true;
        }
        // Keyed by the exact raw text: the same message with another player name or number is a
        // separate entry and runs the whole ladder again.
        String cached = TRANSLATION_CACHE.get(text);
        if (cached != null) return cached;
        // Computed outside any lock, so two threads that miss on the same text can both run the
        // ladder; they produce the same string and the later put overwrites it with an equal
        // value.
        String translated = translateServerStringUncached(text);
        // Worked case: with 512 entries held, a new text empties the map and then becomes its only
        // entry, so after any insert the map holds between 1 and 512 messages.
        if (TRANSLATION_CACHE.size() >= TRANSLATION_CACHE_MAX) TRANSLATION_CACHE.clear();
        // The stored value can equal the key when no pattern matched, which still spares the next
        // caller a full run of the ladder.
        TRANSLATION_CACHE.put(text, translated);
        return translated;
    }

    /** The pattern-replacement ladder, only used for English. */
    private static String translateServerStringUncached(String text) {
        // Each step rewrites the current string, so later patterns see the output of earlier ones.
        // A pattern only matches text that no earlier step has changed, and a longer phrase has to
        // come before any shorter phrase it contains.
        String res = text;
        
        // ── Lootable Chest & Map Messages ──────────────────────────────────────────────────────────────
        res = res.replace("COFFRE PILLÉ", "CHEST LOOTED");
        // String.replace is literal, not a regex: every occurrence is rewritten, and characters
        // such as "(", "." or "$" need no escaping anywhere in the literal section.
        res = res.replace("Obtenu : ", "Obtained: ");
        res = res.replace("Coffre vide !", "Empty chest!");
        
        res = res.replace("CARTE DOUBLON", "DUPLICATE MAP");
        // "+150$" is plain text here because replace is literal; in the replaceAll lines near the
        // end a "$" in the replacement would instead be read as a group reference.
        res = res.replace("Vous avez trouvé un Plan en doublon. +150$ accordés !", "You found a duplicate Map. +150$ granted!");
        
        res = res.replace("PLAN DE L'ARÈNE", "ARENA MAP");
        // Must stay above the generic "Plan de l'Arène" item rewrite lower down, which would
        // otherwise turn this sentence into "Vous avez trouvé le Arena Map !" so that it no longer
        // matches.
        res = res.replace("Vous avez trouvé le Plan de l'Arène !", "You found the Arena Map!");
        res = res.replace("Aucun autre joueur vivant à traquer. +300$ accordés !", "No other living players to track. +300$ granted!");

        // ── Crate keys ─────────────────────────────────────────────────────
        res = res.replace("a obtenu", "obtained");
        // With the line above and the one below, "X a obtenu 2 Clé(s) de Caisse Pokévent dans un
        // coffre !" becomes "X obtained 2 Pokévent Crate Key(s) in a chest!". "a obtenu" is
        // matched anywhere in the message, not only in key drops.
        res = res.replace("Clé(s) de Caisse Pokévent", "Pokévent Crate Key(s)");
        res = res.replace("dans un coffre !", "in a chest!");

        // ── Winner Announcements ───────────────────────────────────────────
        res = res.replace("VICTOIRE ! Le joueur", "VICTORY! Player");
        // Example with the line above: "VICTOIRE ! Le joueur X a remporté le Pokévent !" becomes
        // "VICTORY! Player X won the Pokévent!".
        res = res.replace("a remporté le Pokévent !", "won the Pokévent!");
        res = res.replace("a gagné la partie !", "won the game!");
        
        // ── Quests English ────────────────────────────────────────────────
        res = res.replace("Tueur à Gages", "Bounty Hunter");
        // These quest titles and descriptions are the same French sentences as the quests.q1 to q3
        // entries in get, so the server copies read the same as the static table once translated.
        res = res.replace("Éliminez un Pokémon sauvage légendaire ou méga-évolué", "Defeat a wild legendary or mega-evolved Pokémon");
        res = res.replace("Collectionneur Natif", "Nature Collector");
        res = res.replace("Capturez 5 Pokémon de type Plante, Feu ou Eau", "Capture 5 Grass, Fire, or Water type Pokémon");
        res = res.replace("Survivant de l'Ombre", "Shadow Survivor");
        res = res.replace("Survivez pendant plus de 20 minutes actives dans l'arène", "Survive for more than 20 active minutes in the arena");
        
        // ── General Cobblemon Combat & Catch Translations ──────────────────────────────────────────────
        res = res.replace(" pour sa victoire au Pokévent UHC (TOP 1) ! Félicitations également aux TOP 2 et TOP 3 !", " on winning the Pokévent UHC (TOP 1)! Congratulations to the TOP 2 and TOP 3 as well!");
        // The podium sentence just above is replaced in one piece and has to stay ahead of the "
        // et " rewrite further down, since its text contains "TOP 2 et TOP 3" and would stop
        // matching once that changed.
        res = res.replace("Félicitations à ", "Congratulations to ");
        res = res.replace("CLASSEMENT FINAL & RÉCOMPENSES :", "FINAL RANKINGS & REWARDS:");
        res = res.replace("TOP 1 : ", "TOP 1: ");
        res = res.replace("TOP 2 : ", "TOP 2: ");
        res = res.replace("TOP 3 : ", "TOP 3: ");
        // Key counts are matched together with their parentheses, so "(3 Clés)" becomes "(3 Keys)"
        // while an unlisted count such as "(4 Clés)" stays French.
        res = res.replace("(3 Clés)", "(3 Keys)");
        res = res.replace("(2 Clés)", "(2 Keys)");
        res = res.replace("(1 Clé)", "(1 Key)");
        // Ordered longest first: " vous a provoqué en duel !" ends with " en duel !", so if the
        // shorter line ran first the result would be " vous a provoqué to a duel!" and this
        // pattern would no longer match.
        res = res.replace(" vous a provoqué en duel !", " challenged you to a duel!");
        res = res.replace("Vous avez provoqué ", "You challenged ");
        res = res.replace(" en duel !", " to a duel!");
        // Example with the next line: "X a défié Y dans un duel ... !" keeps the player names in
        // place and rewrites only the fixed French phrases around them.
        res = res.replace(" a défié ", " challenged ");
        res = res.replace(" dans un duel Cobblemon !", " in a Cobblemon duel!");
        res = res.replace("a été vaincu par ", "was defeated by ");
        res = res.replace("Attention, duel en cours entre ", "Attention, duel in progress between ");
        // Example with the line above: "Attention, duel en cours entre X et Y, mais qui sera
        // gagnant ?!" becomes "Attention, duel in progress between X et Y, who will win?!", and
        // the general " et " rewrite below then gives "X and Y".
        res = res.replace(", mais qui sera gagnant ?!", ", who will win?!");
        res = res.replace("Restez 25s dans la zone de capture", "Stay 25s in the capture zone");
        // The bare verb with its trailing space is replaced wherever it appears, so any objective
        // starting with it is rewritten while the words after it are left to later lines.
        res = res.replace("Capturer ", "Capture ");
        res = res.replace("Trouver et ouvrir un coffre au trésor", "Find and open a treasure chest");
        res = res.replace("Fouiller les Coffres", "Search Chests");
        res = res.replace("Fouiller un coffre", "Search a chest");
        // Both the infinitive and the imperative wordings are listed, and the plural "Attraper 3
        // Pokémon sauvages !" is handled at the end of the ladder, so each server variant ends as
        // the same English objective.
        res = res.replace("Attraper 3 Pokémon sauvage !", "Catch 3 wild Pokémon!");
        res = res.replace("Attrapez 3 Pokémon sauvages !", "Catch 3 wild Pokémon!");
        res = res.replace("Attraper 2 Pokémon de type : ", "Catch 2 Pokémon of type: ");
        res = res.replace("Attrapez 2 Pokémon de type : ", "Catch 2 Pokémon of type: ");
        res = res.replace("Gagner un duel PvP contre un autre joueur !", "Win a PvP duel against another player!");
        res = res.replace("Éliminer 2 dresseurs en PvP !", "Defeat 2 players in PvP!");
        res = res.replace("Éliminez 2 dresseurs en PvP !", "Defeat 2 players in PvP!");
        res = res.replace("Survivez pendant 15 minutes ! Des traqueurs ont été envoyés à vos trousses !", "Survive for 15 minutes! Trackers have been sent after you!");
        res = res.replace("Sa position s'affiche sur votre Boussole !", "Their position is shown on your Compass!");
        // A bare prefix like "Capturer ": the target name that follows is left exactly as sent.
        res = res.replace("Traquez ", "Track ");
        res = res.replace("Quête reçue : ", "Quest received: ");
        res = res.replace("Mission de ", "Mission from ");
        res = res.replace("Quête Événementielle", "Event Quest");
        res = res.replace("Vous avez été battu par votre traqueur !", "You were defeated by your tracker!");
        res = res.replace("Vous avez été éliminé par votre traqueur !", "You were eliminated by your tracker!");
        res = res.replace("Quête accomplie !", "Quest completed!");
        // Runs on the whole message, so every French " et " still present becomes " and "; any
        // literal containing " et " has to sit above this line to match at all.
        res = res.replace(" et ", " and ");

        // ── Server Chat Events ─────────────────────────────────────────────
        res = res.replace("☠ ÉLIMINATION", "☠ ELIMINATION");
        // Emoji and symbol prefixes are part of the matched text, so a header sent without its
        // emoji, or with another one, stays French.
        res = res.replace("❌ QUÊTE ÉCHOUÉE", "❌ QUEST FAILED");
        res = res.replace("🏆 QUÊTE RÉUSSIE", "🏆 QUEST COMPLETED");
        res = res.replace("🚪 ABANDON", "🚪 FORFEIT");
        res = res.replace(" a abandonné la partie !", " left the game!");
        res = res.replace("🎯 DÉBUT DE TRAQUE", "🎯 TRACKING STARTED");
        res = res.replace(" a activé un Tracker Légendaire !", " activated a Legendary Tracker!");
        res = res.replace("🎯 NOUVELLE CIBLE", "🎯 NEW TARGET");
        res = res.replace("⚡ QUÊTE DE SURVIE", "⚡ SURVIVAL QUEST");
        res = res.replace("⚡ QUÊTE DE CONTRAT", "⚡ CONTRACT QUEST");
        res = res.replace("🏆 ZONE CAPTURÉE !", "🏆 ZONE CAPTURED!");
        res = res.replace(" a capturé ", " captured ");
        // The spawn count is fixed at 5 in this literal; the differently worded "N coffres ont
        // apparu en" message is handled by a regex near the end.
        res = res.replace(" — 5 coffres ont apparu !", " — 5 chests spawned!");
        res = res.replace("💰 PAS DE VOL", "💰 NO STEAL");
        res = res.replace(" a choisi de ne rien voler à ", " chose not to steal anything from ");
        // Must precede " a volé ": " vous a volé votre " contains " a volé ", so reversing the two
        // lines would leave " vous stole votre ".
        res = res.replace(" vous a volé votre ", " stole your ");
        res = res.replace(" a volé ", " stole ");
        res = res.replace("💾 DÉCRYPTAGE RÉUSSI", "💾 DECRYPTION SUCCESSFUL");
        // Example with the next line: "Le code du coffre-fort de X est : 4821" becomes "The safe
        // code for X is: 4821". It must run before the final " de " rewrite, which would otherwise
        // produce "coffre-fort from X".
        res = res.replace("Le code du coffre-fort de ", "The safe code for ");
        res = res.replace(" est : ", " is: ");
        res = res.replace("🔒 COFFRE DÉVERROUILLÉ", "🔒 CHEST UNLOCKED");
        res = res.replace("🚨 BRAQUAGE RÉUSSI", "🚨 ROBBERY SUCCESSFUL");
        res = res.replace(" a été braqué par ", " was robbed by ");
        res = res.replace("🔑 CARTE RAMASSÉE", "🔑 KEYCARD COLLECTED");
        res = res.replace("Carte d'Accès - ", "Access Card - ");
        // With the card line above, "Carte d'Accès - Rouge obtenue !" becomes "Access Card - Rouge
        // obtained!"; the word after the dash is not translated by any step.
        res = res.replace(" obtenue !", " obtained!");
        res = res.replace("🔓 ACCÈS ACCORDÉ", "🔓 ACCESS GRANTED");
        // With the next line, "La porte B est maintenant ouverte !" becomes "Door B is now open!".
        res = res.replace("La porte ", "Door ");
        res = res.replace(" est maintenant ouverte !", " is now open!");
        res = res.replace("🔓 PORTE PIRATÉE", "🔓 DOOR HACKED");
        res = res.replace(" a piraté le PC d'accès ", " hacked access PC ");
        res = res.replace("🔮 INVOCATION DE POKÉMON", "🔮 POKÉMON SUMMON");
        res = res.replace("Pokémon(s) équipé(s)", "Pokémon equipped");
        res = res.replace("inventaire non vide", "non-empty inventory");
        // "a invoqué un " must precede "a invoqué ", otherwise "a invoqué un X" would become
        // "summoned un X".
        res = res.replace("a invoqué un ", "summoned a ");
        res = res.replace("a invoqué ", "summoned ");
        res = res.replace("personnalisé !", "custom!");
        // "à l'Hôtel de " must precede "à l'Hôtel", and both must precede the final " de "
        // rewrite: "à l'Hôtel de Ville" becomes "at the Hotel of Ville", whereas the reverse order
        // would give "at the Hotel from Ville".
        res = res.replace("à l'Hôtel de ", "at the Hotel of ");
        res = res.replace("à l'Hôtel", "at the Hotel");
        
        // ── UHC Specific Items Translations ──────────────────────────────────────────────
        res = res.replace("Légendaire", "Legendary");
        // Both the accented and the unaccented French spellings of this rarity map to "Legendary",
        // and the replacement applies wherever the word occurs in the message.
        res = res.replace("Legendaire", "Legendary");
        res = res.replace("Épique", "Epic");
        res = res.replace("Epic", "Epic");
        // Pokémon species names
        res = res.replace("rotom form=wash",   "Wash Rotom");
        // "rotom form=wash" is listed before "rotom" because the shorter id is its prefix;
        // reversed, the text would become "Rotom form=wash" and the form line would never match.
        // Species ids are matched as case-sensitive lowercase substrings and capitalised in place.
        res = res.replace("rotom",             "Rotom");
        res = res.replace("archaludon",        "Archaludon");
        res = res.replace("sneasler",          "Sneasler");
        res = res.replace("annihilape",        "Annihilape");
        res = res.replace("ceruledge",         "Ceruledge");
        res = res.replace("gholdengo",         "Gholdengo");
        // Two replacements share a line here only for layout; each is still its own step, applied
        // in left-to-right, top-to-bottom order.
        res = res.replace("ditto",    "Ditto");    res = res.replace("gastly",   "Gastly");
        res = res.replace("magikarp", "Magikarp"); res = res.replace("scyther", "Scyther");
        res = res.replace("wingull",  "Wingull");  res = res.replace("ralts",   "Ralts");
        res = res.replace("shroomish","Shroomish"); res = res.replace("aron",   "Aron");
        res = res.replace("feebas",   "Feebas");   res = res.replace("beldum",  "Beldum");
        res = res.replace("timburr",  "Timburr");  res = res.replace("eelektrik","Eelektrik");
        res = res.replace("litwick",  "Litwick");  res = res.replace("goomy",   "Goomy");
        res = res.replace("minior",   "Minior");   res = res.replace("rookidee","Rookidee");
        res = res.replace("hatenna",  "Hatenna");  res = res.replace("charcadet","Charcadet");
        res = res.replace("glimmet",  "Glimmet");
        res = res.replace("omanyte",  "Omanyte");  res = res.replace("kabuto",  "Kabuto");
        res = res.replace("aerodactyl","Aerodactyl"); res = res.replace("lileep", "Lileep");
        res = res.replace("anorith",  "Anorith");  res = res.replace("cranidos","Cranidos");
        res = res.replace("shieldon", "Shieldon"); res = res.replace("tirtouga","Tirtouga");
        res = res.replace("archen",   "Archen");   res = res.replace("amaura",  "Amaura");
        res = res.replace("tyranitar","Tyranitar");
        // General Item Translations
        res = res.replace("Artefact d'Invocation (Legendaire)", "Summoning Artifact (Legendary)");
        // Qualified item names come before the bare "Artefact d'Invocation" so a matching name is
        // rewritten whole; the accented "Artéfact" spelling maps to the same English name.
        res = res.replace("Artefact d'Invocation (Epic)", "Summoning Artifact (Epic)");
        res = res.replace("Artefact d'Invocation", "Summoning Artifact");
        res = res.replace("Artéfact d'Invocation", "Summoning Artifact");
        res = res.replace("Sac de Billet (Peu commun)", "Money Bag (Uncommon)");
        res = res.replace("Sac de Billet (Legendaire)", "Money Bag (Legendary)");
        res = res.replace("Sac de Billet (Commun)", "Money Bag (Common)");
        res = res.replace("Sac de Billet (Rare)", "Money Bag (Rare)");
        res = res.replace("Sac de Billet (Epic)", "Money Bag (Epic)");
        // The bare name follows its qualified forms, so it handles only what those lines left; an
        // unlisted rarity such as "Sac de Billet (Mythique)" becomes "Money Bag (Mythique)".
        res = res.replace("Sac de Billet", "Money Bag");
        res = res.replace("Chip de PokeCrypto (Legendaire)", "PokeCrypto Chip (Legendary)");
        res = res.replace("Chip de PokeCrypto (Rare)", "PokeCrypto Chip (Rare)");
        res = res.replace("Chip de PokeCrypto (Epic)", "PokeCrypto Chip (Epic)");
        // Each of these names contains " de ", so without its own line the final rewrite would
        // leave a mix such as "Chip from PokeCrypto".
        res = res.replace("Chip de PokeCrypto", "PokeCrypto Chip");
        res = res.replace("Sac de Crédit", "Credit Bag");
        res = res.replace("Clé Pokévent Cases (Legendaire)", "Pokévent Cases Key (Legendary)");
        res = res.replace("Clé de Caisse", "Crate Key");
        res = res.replace("Plan de l'Arène", "Arena Map");
        res = res.replace("Boussoles Pokévent", "Pokévent Compasses");
        res = res.replace("Gros Backpack", "Huge Backpack");
        res = res.replace("PokéCanne", "Poké Rod");
        // Each power item is matched by its full two-word name, so none of these lines overlaps
        // another and their order is free.
        res = res.replace("Poids Pouv", "Power Weight");
        res = res.replace("Poignet Pouv", "Power Bracer");
        res = res.replace("Ceinture Pouv", "Power Belt");
        res = res.replace("Lentille Pouv", "Power Lens");
        res = res.replace("Bandeau Pouv", "Power Band");
        res = res.replace("Chaine Pouv", "Power Anklet");
        res = res.replace("Oeuf Chance", "Lucky Egg");
        res = res.replace("Multi Exp", "Exp. Share");
        res = res.replace("PêcheNav", "FishingNav");
        // "Rappel Max" precedes "Rappel" because reversed it would become "Revive Max"; "Huile
        // Max" precedes "Huile" for the same reason.
        res = res.replace("Rappel Max", "Max Revive");
        res = res.replace("Rappel", "Revive");
        res = res.replace("Huile Max", "Max Ether");
        res = res.replace("Huile", "Ether");
        res = res.replace("Total Soin", "Full Heal");
        res = res.replace("Potion Max", "Max Potion");
        res = res.replace("Rapide Ball", "Quick Ball");
        res = res.replace("Pv Plus", "HP Up");
        res = res.replace("Protéine", "Protein");
        res = res.replace("Carbone", "Carbos");
        res = res.replace("Restes", "Leftovers");
        res = res.replace("Orbe Vie", "Life Orb");
        res = res.replace("Grosses Bottes", "Heavy-Duty Boots");
        // Colour words are translated only as part of the "Aromate ..." phrase, so a colour not
        // listed here stays French.
        res = res.replace("Aromate Bleu", "Blue Mint Leaf");
        res = res.replace("Aromate Rouge", "Red Mint Leaf");
        res = res.replace("Aromate Cyan", "Cyan Mint Leaf");
        res = res.replace("Aromate Rose", "Pink Mint Leaf");
        res = res.replace("Aromate Vert", "Green Mint Leaf");
        res = res.replace("Aromate Blanc", "White Mint Leaf");
        // The special-stat forms come first: "Gateaux IV ATKSP" contains "Gateaux IV ATK", so
        // running the ATK line first would turn it into "IV ATK CakesSP". DEFSP and DEF follow the
        // same rule.
        res = res.replace("Gateaux IV ATKSP", "IV SP.ATK Cakes");
        res = res.replace("Gateaux IV DEFSP", "IV SP.DEF Cakes");
        res = res.replace("Gateaux IV PV", "IV HP Cakes");
        res = res.replace("Gateaux IV ATK", "IV ATK Cakes");
        res = res.replace("Gateaux IV DEF", "IV DEF Cakes");
        res = res.replace("Gateaux IV VIT", "IV SPEED Cakes");

        // Moves
        res = res.replace("Télluriforce", "Earth Power");
        // "Psykoud'boul" starts with "Psyko", so it must be replaced before the bare "Psyko" line,
        // which would otherwise produce "Psychicud'boul".
        res = res.replace("Psykoud'boul", "Zen Headbutt");
        res = res.replace("Psyko", "Psychic");
        res = res.replace("Séisme", "Earthquake");
        res = res.replace("Ebullition", "Scald");
        res = res.replace("Surf", "Surf");
        res = res.replace("Liquidation", "Liquidation");
        res = res.replace("Lance-flamme", "Flamethrower");
        res = res.replace("Déflagration", "Fire Blast");
        res = res.replace("Poing feu", "Fire Punch");
        res = res.replace("Boutefeu", "Flare Blitz");
        res = res.replace("Choc psy", "Psyshock");
        res = res.replace("Giga-Sangsue", "Giga Drain");
        res = res.replace("Tranch'herbe", "Razor Leaf");
        res = res.replace("Ecosphère", "Energy Ball");
        // Matching is case-sensitive: "Tonnerre" is translated but "tonnerre" or "TONNERRE" is
        // not, and the same holds for every move name here.
        res = res.replace("Tonnerre", "Thunderbolt");
        res = res.replace("Change éclair", "Volt Switch");
        res = res.replace("Poing éclair", "Thunder Punch");
        res = res.replace("Eclair Fou", "Wild Charge");
        // Contains " de ", so it must run before the final rewrite; the literals expect unaccented
        // spellings, and an accented "Tête de fer" would not match this line.
        res = res.replace("Tete de fer", "Iron Head");
        res = res.replace("Pisto-poing", "Bullet Punch");
        res = res.replace("Luminocanon", "Flash Cannon");
        res = res.replace("Esprit Frappeur", "Poltergeist");
        res = res.replace("Ball'ombre", "Shadow Ball");
        res = res.replace("Ombre portée", "Shadow Sneak");
        res = res.replace("Griffe ombre", "Shadow Claw");
        res = res.replace("Coup bas", "Sucker Punch");
        res = res.replace("Vibroscur", "Dark Pulse");
        res = res.replace("Machouille", "Crunch");
        res = res.replace("Bourdon", "Bug Buzz");
        res = res.replace("Demi tour", "U-turn");
        res = res.replace("Coup-Croix", "X-Scissor");
        res = res.replace("Eboulement", "Rock Slide");
        res = res.replace("Draco Griffe", "Dragon Claw");
        res = res.replace("Draco météore", "Draco Meteor");
        res = res.replace("Triple Axel", "Triple Axel");
        res = res.replace("Chute Glace", "Icicle Crash");
        res = res.replace("Eclat Glace", "Ice Shard");
        res = res.replace("Mégaphone", "Hyper Voice");
        res = res.replace("Plaquage", "Body Slam");
        res = res.replace("Exploforce", "Focus Blast");
        res = res.replace("Big splash", "Body Press");
        res = res.replace("Close combat", "Close Combat");
        res = res.replace("Bomb beurk", "Sludge Bomb");
        res = res.replace("Direct Toxic", "Poison Jab");
        res = res.replace("Pouvoir Lunaire", "Moonblast");
        res = res.replace("Calinerie", "Play Rough");
        res = res.replace("Eclat Magique", "Dazzling Gleam");
        res = res.replace("Piège de roc", "Stealth Rock");

        // EXP Candies & items
        res = res.replace("Bonbon Xp XS", "XS EXP Candy");
        // The "Bonbon Xp" forms are replaced before the shorter "Bonbon" forms, so "Bonbon Xp S"
        // becomes "Small EXP Candy" in one step rather than being split.
        res = res.replace("Bonbon Xp S", "Small EXP Candy");
        res = res.replace("Bonbon Xp M", "Medium EXP Candy");
        res = res.replace("Bonbon Xp L", "Large EXP Candy");
        // "Bonbon Xp L" does not occur inside "Bonbon Xp XL", so the L line above leaves XL
        // candies alone and the order of these two lines does not matter.
        res = res.replace("Bonbon Xp XL", "XL EXP Candy");
        res = res.replace("Bonbon XS", "XS EXP Candy");
        res = res.replace("Bonbon S", "Small EXP Candy");
        res = res.replace("Bonbon M", "Medium EXP Candy");
        res = res.replace("Super Bonbon", "Rare Candy");
        res = res.replace("Ballon", "Air Balloon");
        res = res.replace("Enderpearls", "Ender Pearls");
        res = res.replace("Hyper Ball", "Ultra Ball");
        res = res.replace("Lumargile", "Light Clay");
        res = res.replace("Perle du Néant", "Ender Pearl");
        res = res.replace("Pokeball", "Poké Ball");
        res = res.replace("Pomme Dorée", "Golden Apple");
        res = res.replace("Potion Speed", "Potion of Swiftness");
        res = res.replace("Splash Invisibility", "Splash Potion of Invisibility");
        res = res.replace("Super Ball", "Great Ball");
        res = res.replace("Trial Potion", "Trial Potion");

        // Held items
        res = res.replace("Healing machine", "Healing Machine");
        // Entries whose two sides differ only in capitals normalise server casing, e.g. "Black
        // belt" becomes "Black Belt"; entries with identical sides change nothing.
        res = res.replace("Black belt", "Black Belt");
        res = res.replace("Black glasses", "Black Glasses");
        res = res.replace("Charcoal", "Charcoal");
        res = res.replace("Choice Band", "Choice Band");
        res = res.replace("Choice Scarf", "Choice Scarf");
        res = res.replace("Choice Specs", "Choice Specs");
        res = res.replace("Dragon fang", "Dragon Fang");
        res = res.replace("Eject Button", "Eject Button");
        res = res.replace("Eviolite", "Eviolite");
        res = res.replace("Flame Orb", "Flame Orb");
        res = res.replace("Focus Sash", "Focus Sash");
        res = res.replace("Hard stone", "Hard Stone");
        res = res.replace("Magnet", "Magnet");
        res = res.replace("Metal coat", "Metal Coat");
        res = res.replace("Metronome", "Metronome");
        res = res.replace("Miracle seed", "Miracle Seed");
        res = res.replace("Mystic water", "Mystic Water");
        res = res.replace("Nevermelt Ice", "Never-Melt Ice");
        res = res.replace("Poison barb", "Poison Barb");
        res = res.replace("Power gem", "Power Gem");
        res = res.replace("Power whip", "Power Whip");
        res = res.replace("Rocky Helmet", "Rocky Helmet");
        res = res.replace("Sharp beak", "Sharp Beak");
        res = res.replace("Silk scarf", "Silk Scarf");
        res = res.replace("Silver powder", "Silver Powder");
        res = res.replace("Soft Sand", "Soft Sand");
        res = res.replace("Spell tag", "Spell Tag");
        res = res.replace("Toxic Orb", "Toxic Orb");
        res = res.replace("Twisted spoon", "Twisted Spoon");
        res = res.replace("Weakness Policy", "Weakness Policy");
        res = res.replace("Whooper by PlushMaker01", "Whooper by PlushMaker01");

        // Miscellaneous items & server messages
        res = res.replace("Pc", "PC");
        res = res.replace("Aura sphere", "Aura Sphere");
        res = res.replace("PP Max", "Max PP");
        res = res.replace("Lum berry", "Lum Berry");
        res = res.replace("Sitrus berry", "Sitrus Berry");
        // The parenthesised variant is a separate literal: "Vous êtes déjà en combat (sauvage ou
        // PVE)." does not contain "Vous êtes déjà en combat." because the period does not follow
        // "combat" directly, so each form needs its own line.
        res = res.replace("Vous êtes déjà en combat (sauvage ou PVE).", "You are already in battle (wild or PVE).");
        res = res.replace("La cible est déjà en combat (sauvage ou PVE).", "The target is already in battle (wild or PVE).");
        res = res.replace("Vous êtes déjà en combat.", "You are already in battle.");
        res = res.replace("La cible est déjà en combat.", "The target is already in battle.");
        res = res.replace("Vous êtes banni du Pokévent.", "You are banned from the Pokévent.");
        res = res.replace("Le Pokévent est actuellement en whitelist privée.", "The Pokévent is currently under a private whitelist.");
        res = res.replace("Inscriptions fermées pour le Pokévent !", "Registrations are closed for the Pokévent!");
        res = res.replace("Le Pokévent n'est pas ouvert aux inscriptions.", "The Pokévent is not open for registration.");
        res = res.replace("Vous ne participez pas à cet événement.", "You are not participating in this event.");
        res = res.replace("Ce coffre a déjà été fouillé/pillé.", "This chest has already been searched/looted.");
        res = res.replace("Vous êtes trop loin du coffre !", "You are too far from the chest!");
        // Errors are matched as complete sentences including the final period, so any change of
        // wording or punctuation on the server side leaves them in French.
        res = res.replace("Signature invalide pour le déclenchement de capacité.", "Invalid signature for ability trigger.");
        res = res.replace("Joueur non inscrit au Pokévent.", "Player not registered in the Pokévent.");
        res = res.replace("Vous ne possédez pas l'Onde de Choc !", "You do not possess Shockwave!");
        res = res.replace("Vous ne possédez pas la Vision Divine !", "You do not possess Divine Vision!");
        res = res.replace("Vous ne possédez pas la Brume d'Éclipse !", "You do not possess Eclipse Mist!");
        res = res.replace("Erreur interne lors de l'exécution de la capacité.", "Internal error during ability execution.");
        res = res.replace("Vous avez déjà accompli la quête de ce PNJ.", "You have already completed this NPC's quest.");
        res = res.replace("Vous avez déjà une quête active de ce type !", "You already have an active quest of this type!");
        res = res.replace("Vous avez quitté la zone de capture.", "You left the capture zone.");
        res = res.replace("Cette cible n'existe pas.", "This target does not exist.");
        res = res.replace("Vous ne pouvez pas voler ce joueur sans l'avoir vaincu.", "You cannot steal from this player without defeating them.");
        res = res.replace("Index de capture/vol invalide.", "Invalid capture/steal index.");
        res = res.replace("Le joueur n'a pas de Pokémon à cet emplacement.", "The player does not have a Pokémon in this slot.");
        res = res.replace("Données de Pokémon invalides.", "Invalid Pokémon data.");
        res = res.replace("Aucun Terminal trouvé sur ce POI.", "No terminal found at this POI.");
        res = res.replace("Aucun Coffre-Fort trouvé sur ce POI.", "No Safe found at this POI.");
        res = res.replace("Ce Coffre-Fort a déjà été ouvert !", "This Safe has already been opened!");
        res = res.replace("Code incorrect ! Le Coffre-Fort reste verrouillé.", "Incorrect code! The Safe remains locked.");
        res = res.replace("Joueur non inscrit.", "Player not registered.");
        res = res.replace("Carte introuvable.", "Card not found.");
        res = res.replace("Cette carte a déjà été ramassée !", "This card has already been collected!");
        res = res.replace("Vous êtes trop loin de la carte !", "You are too far from the card!");
        res = res.replace("Lecteur de carte introuvable.", "Card reader not found.");
        res = res.replace("Accès refusé — mauvaise carte.", "Access denied — wrong card.");
        res = res.replace("Vous êtes trop loin du lecteur !", "You are too far from the reader!");
        res = res.replace("DUEL EN COURS", "DUEL IN PROGRESS");
        res = res.replace("😱 VOL DE POKÉMON !", "😱 POKÉMON STOLEN!");
        res = res.replace("💀 VOL POKÉMON", "💀 POKÉMON STOLEN");
        // Contains " de " and must run before the final rewrite: "Le Coffre-Fort de X" becomes
        // "The Safe of X" rather than "Le Coffre-Fort from X".
        res = res.replace("Le Coffre-Fort de ", "The Safe of ");
        res = res.replace("🔮 CANALISATION ÉCHOUÉE", "🔮 CHANNELING FAILED");
        res = res.replace("Vous vous êtes trop éloigné ! (Carte restituée)", "You moved too far away! (Card returned)");
        res = res.replace("🔮 CANALISATION INVOCATION", "🔮 SUMMON CHANNELING");
        res = res.replace("🔮 COMPENSÉ (POOL VIDE)", "🔮 COMPENSATED (EMPTY POOL)");
        res = res.replace(" (Invocation ", " (Summon ");
        res = res.replace("⚡ POKÉMON INVOQUÉ !", "⚡ POKÉMON SUMMONED!");
        // The § formatting codes are part of the literal, so this line only matches text carrying
        // exactly these codes in this order.
        res = res.replace("§c§l⚔ PVP ACTIVÉ ⚔", "§c§l⚔ PVP ACTIVATED ⚔");
        res = res.replace("§eLa période de grâce est terminée ! Bon combat !", "§eThe grace period has ended! Good luck!");
        res = res.replace("⚠ BORDURE DE ZONE", "⚠ ZONE BORDER");
        res = res.replace("☠ ELIMINATION ADMIN", "☠ ADMIN ELIMINATION");
        res = res.replace(" a été éliminé par le staff", " was eliminated by staff");
        res = res.replace("😇 RÉANIMATION ADMIN", "😇 ADMIN RESURRECTION");
        res = res.replace(" a été réanimé par le staff !", " was resurrected by staff!");
        res = res.replace("La partie a été réinitialisée — inscriptions fermées", "The game has been reset — registration closed");
        res = res.replace("🚸 EXCLUSION ADMIN", "🚸 ADMIN KICK");
        // The apostrophe here is the typographic ’ rather than ', so text sent with a straight
        // apostrophe does not match; the phrase also contains " de " and has to precede the final
        // rewrite.
        res = res.replace(" a été exclu de l’événement par le staff", " was kicked from the event by staff");
        res = res.replace("🟢 REJOINDRE LOBBY", "🟢 JOIN LOBBY");
        res = res.replace("Inscriptions ouvertes ! Lancez /pokevent !", "Registration open! Run /pokevent!");
        res = res.replace("🚀 LA PARTIE COMMENCE", "🚀 GAME STARTING");
        res = res.replace("Spawn aléatoire effectué ! Bonne chance !", "Random spawns completed! Good luck!");
        res = res.replace("🎯 ÉVÉNEMENT TERMINÉ", "🎯 EVENT ENDED");
        res = res.replace("La zone de capture a expiré sans être capturée !", "The capture zone expired without being captured!");
        res = res.replace("🛒 MARCHAND AMBULANT", "🛒 WANDERING MERCHANT");
        res = res.replace("Commun", "Common");
        res = res.replace("commun", "common");
        res = res.replace("Peu commun", "Uncommon");
        res = res.replace("peu commun", "uncommon");
        res = res.replace("Crédits", "Credits");
        res = res.replace("Crédit", "Credit");
        res = res.replace("Attraper 3 Pokémon sauvages !", "Catch 3 wild Pokémon!");

        // replaceAll takes a regex: the escaped parentheses match literal brackets and (\\d+)
        // captures the seconds, which $1 puts back, so "... rechargement (12s) !" becomes
        // "Shockwave is on cooldown (12s)!".
        res = res.replaceAll("L'Onde de Choc est en cours de rechargement \\((\\d+)s\\) !", "Shockwave is on cooldown ($1s)!");
        res = res.replaceAll("La Vision Divine est en cours de rechargement \\((\\d+)s\\) !", "Divine Vision is on cooldown ($1s)!");
        res = res.replaceAll("La Brume d'Éclipse est en cours de rechargement \\((\\d+)s\\) !", "Eclipse Mist is on cooldown ($1s)!");
        // Example: "Vous devez encore survivre pendant 90 secondes !" becomes "You must survive
        // for another 90 seconds!".
        res = res.replaceAll("Vous devez encore survivre pendant (\\d+) secondes !", "You must survive for another $1 seconds!");
        // Two groups keep both counts: "Progression de quête : 3/5" becomes "Quest progress: 3/5".
        res = res.replaceAll("Progression de quête : (\\d+)/(\\d+)", "Quest progress: $1/$2");
        // (?i) folds only ASCII letters by default, so "ÉLIMINER 3 DRESSEURS EN PVP !" matches but
        // a lowercase "éliminer" does not. The count-2 literal earlier has already handled "2"
        // before this point.
        res = res.replaceAll("(?i)Éliminer (\\d+) dresseurs en PvP !", "Defeat $1 players in PvP!");
        res = res.replaceAll("(?i)Éliminez (\\d+) dresseurs en PvP !", "Defeat $1 players in PvP!");
        // Example: "7 coffres ont apparu en zone nord" becomes "7 chests spawned at zone nord";
        // the words after "en" are not translated.
        res = res.replaceAll("(\\d+) coffres ont apparu en", "$1 chests spawned at");
        // The unescaped dots are regex wildcards that also match the literal "...", so
        // "Canalisation... 8s restantes" becomes "Channeling... 8s remaining".
        res = res.replaceAll("Canalisation... (\\d+)s restantes", "Channeling... $1s remaining");
        // (.*?) is lazy and captures the merchant name up to " vient d'appara", and [îi] accepts
        // the spelling with or without the circumflex: "Le Marchand X vient d'apparaitre !"
        // becomes "Wandering Merchant X has appeared!".
        res = res.replaceAll("Le Marchand (.*?) vient d'appara[îi]tre !", "Wandering Merchant $1 has appeared!");
        // This rewrites every " de " left in the whole message, so it comes after every literal or
        // regex pattern that contains " de ".
        res = res.replace(" de ", " from ");

        // Returned even when nothing matched, in which case it equals the input and is still
        // cached by the caller.
        return res;
    }

    // ── Static UI translation table ─────────────────────────────────────

    public static String get(String key) {
        // Language read once per lookup; every case below returns from inside the switch, so no
        // branch falls through.
        boolean fr = isFrench();
        // Keys are compared exactly and case-sensitively; a switch on a null String throws
        // NullPointerException rather than reaching default.
        switch (key) {
            // Headers / Tabs
            case "screen.starter.title": return fr ? "§6§l🧬 SÉLECTION DU STARTER POKÉVENT" : "§6§l🧬 POKÉVENT STARTER SELECTION";
            // Many values carry § formatting codes inside the returned text; a value appended
            // after a label inherits its last code, e.g. text after "status.label" is drawn in the
            // §d colour.
            case "screen.starter.subtitle": return fr ? "§7Choisissez le compagnon qui vous accompagnera dans l'arène !" : "§7Choose the companion that will accompany you in the arena!";
            case "tab.join": return fr ? "🎮 Inscription" : "🎮 Registration";
            case "tab.stats": return fr ? "📊 Vos Stats" : "📊 Your Stats";
            case "tab.participants": return fr ? "👥 Participants" : "👥 Participants";
            case "tab.leaderboard": return fr ? "🏆 Classement" : "🏆 Leaderboard";
            case "tab.quests": return fr ? "📜 Quêtes" : "📜 Quests";
            case "tab.admin": return fr ? "⚙ Contrôles Staff" : "⚙ Staff Controls";
            case "btn.close": return fr ? "Fermer" : "Close";

            // Main Status
            case "status.label": return fr ? "§7Statut: §d" : "§7Status: §d";
            case "status.waiting": return fr ? "§7Lancement: §6En attente" : "§7Launch: §6Waiting";
            case "status.elapsed": return fr ? "§7Temps Écoulé: §e" : "§7Elapsed Time: §e";
            case "status.remaining": return fr ? "§7Temps Restant: §a" : "§7Time Remaining: §a";

            // Join Tab
            case "join.title": return fr ? "§e§lINSCRIPTION AUX ARÈNES" : "§e§lARENA REGISTRATION";
            case "join.subtitle": return fr ? "§7Rejoignez l'arène de combat !" : "§7Join the battle arena!";
            case "join.starter": return fr ? "§7Votre Starter : §a§l" : "§7Your Starter: §a§l";
            case "join.status": return fr ? "§7Statut d'équipe : §d" : "§7Team Status: §d";
            case "join.already_running": return fr ? "§c🔴 PARTIE DÉJÀ LANCÉE !" : "§c🔴 GAME ALREADY RUNNING!";
            case "join.twitch": return fr ? "🎥 VOIR SUR TWITCH" : "🎥 WATCH ON TWITCH";
            case "join.registered": return fr ? "§2✓ BIEN INSCRIT !" : "§2✓ REGISTERED!";
            case "join.will_start": return fr ? "§7Le combat va bientôt commencer." : "§7The battle will start soon.";
            case "join.button": return fr ? "⚔ REJOINDRE L'EVENT" : "⚔ JOIN THE EVENT";

            // Stats Tab
            case "stats.loading": return fr ? "§eChargement des statistiques..." : "§eLoading statistics...";
            case "stats.unregistered": return fr ? "§cInscrivez-vous pour générer vos statistiques." : "§cRegister to see your statistics.";
            case "stats.title": return fr ? "§6§lSTATISTIQUES DU JOUEUR" : "§6§lPLAYER STATISTICS";
            case "stats.kills": return fr ? "§7Kills Pokémon exécutés : §e" : "§7Wild Pokémon kills: §e";
            case "stats.captures": return fr ? "§7Captures Cobblemon réussies : §e" : "§7Successful captures: §e";
            case "stats.survival": return fr ? "§7Temps de survie accumulé : §b" : "§7Total survival time: §b";
            case "stats.starter": return fr ? "§7Starter choisi : §a" : "§7Chosen starter: §a";
            case "stats.balance": return fr ? "§7Solde Pokévent Dollar : §6" : "§7Pokévent Dollar balance: §6";

            // Participants Tab
            case "participants.title": return fr ? "§e§lPARTICIPANTS A L'ÉVÈNEMENT (" : "§e§lEVENT PARTICIPANTS (";
            case "participants.scroll": return fr ? "§7(Utilisez la molette de la souris pour faire défiler la liste)" : "§7(Use scroll wheel to navigate the list)";
            case "participants.empty": return fr ? "§7Aucun joueur inscrit pour le moment." : "§7No registered players yet.";
            case "participants.none": return fr ? "§8Aucun inscrit..." : "§8No registrations...";

            // Leaderboard Tab
            case "leaderboard.title": return fr ? "§e§lCLASSEMENT GÉNÉRAL DES CAPTURES" : "§e§lGENERAL CAPTURE LEADERBOARD";
            case "leaderboard.subtitle": return fr ? "§7Les meilleurs dresseurs Cobblemon de l'arène !" : "§7The best Cobblemon trainers in the arena!";
            case "leaderboard.loading": return fr ? "§eChargement du classement..." : "§eLoading leaderboard...";
            case "leaderboard.empty": return fr ? "§7Aucune donnée disponible pour le classement." : "§7No leaderboard data available.";

            // Quests Tab
            case "quests.title": return fr ? "§e§lQUÊTES & OBJECTIFS SECONDAIRES" : "§e§lQUESTS & OPTIONAL OBJECTIVES";
            case "quests.subtitle": return fr ? "§7Gagnez des Pokévent Dollars additionnels pendant la partie !" : "§7Earn additional Pokévent Dollars during the match!";
            case "quests.q1.title": return fr ? "§e1. ⚔ Tueur à Gages" : "§e1. ⚔ Bounty Hunter";
            case "quests.q1.desc": return fr ? "§7  Éliminez un Pokémon sauvage légendaire ou méga-évolué (§6+150 $)" : "§7  Defeat a wild legendary or mega-evolved Pokémon (§6+150 $)";
            case "quests.q2.title": return fr ? "§e2. 🌾 Collectionneur Natif" : "§e2. 🌾 Nature Collector";
            case "quests.q2.desc": return fr ? "§7  Capturez 5 Pokémon de type Plante, Feu ou Eau (§6+100 $)" : "§7  Capture 5 Grass, Fire, or Water type Pokémon (§6+100 $)";
            case "quests.q3.title": return fr ? "§e3. 🛡 Survivant de l'Ombre" : "§e3. 🛡 Shadow Survivor";
            case "quests.q3.desc": return fr ? "§7  Survivez pendant plus de 20 minutes actives dans l'arène (§6+200 $)" : "§7  Survive for more than 20 active minutes in the arena (§6+200 $)";
            case "quests.cashprize": return fr ? "§6§l🏆 CASH PRIZE - PODIUM TOP 3" : "§6§l🏆 CASH PRIZE - PODIUM TOP 3";
            // "podium.1st" holds both first and second place on one line, and "podium.3rd" holds
            // only third.
            case "podium.1st": return fr ? "§e🥇 1er: 500€ §7| §f🥈 2e: 250€" : "§e🥇 1st: 500€ §7| §f🥈 2nd: 250€";
            case "podium.3rd": return fr ? "§c🥉 3e: 100€" : "§c🥉 3rd: 100€";
            // Like "participants.title" and "crate.inv.title", this value ends with an open
            // parenthesis, so it reads complete only after a count and ")" are appended.
            case "participants.list": return fr ? "§b👥 Participants (" : "§b👥 Participants (";
            case "participants.none_listed": return fr ? "§8Aucun inscrit..." : "§8No registrations...";

            // Starter Component
            case "warn.select_starter": return fr ? "§c⚠ Sélectionnez d'abord un Pokémon starter pour continuer" : "§c⚠ Please select a starter Pokémon first to continue";
            case "btn.confirm": return fr ? "VALIDER LE COMPAGNON ET REJOINDRE L'ARENE" : "CONFIRM COMPANION & JOIN THE ARENA";

            // Crate Screen
            case "crate.title": return fr ? "§lOUVERTURE DE CAISSES" : "§lCRATE OPENING";
            case "crate.keys": return fr ? "🔑 Clés: " : "🔑 Keys: ";
            case "crate.return": return fr ? "← Retour" : "← Back";
            case "crate.drops": return fr ? "🔍 Drops" : "🔍 Drops";
            case "crate.open": return fr ? "🎁 OUVRIR" : "🎁 OPEN";
            case "crate.inventory": return fr ? "📜 Invent." : "📜 Inv.";
            case "crate.name": return fr ? "🔑 Caisse Pokévent Premium" : "🔑 Premium Pokévent Crate";
            case "crate.price": return fr ? "Prix : 1 Clé" : "Price: 1 Key";
            case "crate.exclusive_content": return fr ? "§lContenu exclusif :" : "§lExclusive Content:";
            case "crate.desc1": return fr ? "Tickets Safaris, Pokédollars, Peluches Uniques" : "Safari Tickets, Pokédollars, Unique Plushes";
            case "crate.desc2": return fr ? "Boosters, Fossiles Sacrés & Pokémon Shiny" : "Boosters, Sacred Fossils & Shiny Pokémon";
            case "crate.desc3": return fr ? "§c(Les récompenses uniques déjà obtenues sont retirées)" : "§c(Unique rewards already obtained are removed)";
            case "crate.status.key_required": return fr ? "§cClé requise ! Obtenez-en via les quêtes, PokéKart ou les évènements !" : "§cKey required! Obtain them via Quests, PokéKart, or Events!";
            case "crate.status.have_keys": return fr ? "§aVous possédez des clés, cliquez sur ouvrir !" : "§aYou have keys, click open!";
            
            // Crate Inventory
            case "crate.inv.title": return fr ? "§6§lVOTRE INVENTAIRE DE CAISSE (" : "§6§lYOUR CRATE INVENTORY (";
            case "crate.inv.empty": return fr ? "§7Vous n'avez encore rien gagné." : "§7You haven't won anything yet.";
            case "crate.inv.claimed": return fr ? "Réclamé" : "Claimed";
            case "crate.inv.claim": return fr ? "Réclamer" : "Claim";
            case "crate.inv.claim_sent": return fr ? "§aRéclamation envoyée pour " : "§aClaim request sent for ";
            case "crate.inv.auto_claimed": return fr ? "Distribué automatiquement" : "Delivered automatically";
            case "crate.inv.physical": return fr ? "Objet physique à réclamer" : "Physical item to claim";
            case "crate.preview": return fr ? "Aperçu" : "Preview";
            case "crate.history": return fr ? "Historique" : "History";
            case "crate.network_error": return fr ? "Erreur réseau. Réessayez." : "Network error. Please retry.";
            
            // Crate Loot Screen
            case "crate.loot.title": return fr ? "§6§lRÉCOMPENSES & CHANCES DE DROP" : "§6§lREWARDS & DROP CHANCES";
            case "crate.loot.loading": return fr ? "§7Chargement du butin..." : "§7Loading loot...";
            case "crate.loot.out_of_stock": return fr ? " (Épuisé)" : " (Out of stock)";
            case "crate.loot.out_of_stock_badge": return fr ? "§cÉpuisé" : "§cOut of stock";
            case "crate.loot.stock": return fr ? "§eStock: " : "§eStock: ";
            case "crate.loot.infinite": return fr ? "§7Infini" : "§7Infinite";
            case "crate.loot.chance": return fr ? " | Chance: " : " | Chance: ";

            // Crate Spin Screen
            case "crate.spin.loading": return fr ? "§7Chargement des lots..." : "§7Loading items...";
            case "crate.spin.won_title": return fr ? "§aLot Obtenu !" : "§aItem Won!";
            case "crate.spin.won_badge": return fr ? "§6§lGAGNÉ ! §f" : "§6§lWON! §f";
            case "crate.spin.tier": return fr ? "Tier : " : "Tier: ";
            // The leading spaces and separator are part of the value, so it can be appended
            // straight after the tier text.
            case "crate.spin.value": return fr ? "  |  Valeur : " : "  |  Value: ";
            // Starts with a space so that a number placed before it reads naturally: "5" followed
            // by this value gives "5 Wandering Tokens".
            case "crate.spin.tokens": return fr ? " Jetons Itinérants" : " Wandering Tokens";
            case "crate.spin.preparing": return fr ? "§ePréparation de la caisse..." : "§ePreparing crate...";
            case "crate.spin.claim": return fr ? "Récupérer le lot" : "Claim Reward";

            // Admin / Edit Screen
            case "crate.edit.title": return fr ? "🛠️ Éditeur de Caisse Pokévent" : "🛠️ Pokévent Crate Editor";
            case "crate.edit.global_stock": return fr ? "🔄 Stock G." : "🔄 Global Stock";
            case "crate.edit.pool_title": return fr ? "Pool d'Items (" : "Item Pool (";
            case "crate.edit.add_manually": return fr ? "Ajouter manuellement" : "Add Manually";
            case "crate.edit.item_name": return fr ? "Nom de l'item" : "Item Name";
            case "crate.edit.mc_item_id": return fr ? "ID de l'item Minecraft" : "Minecraft Item ID";
            case "crate.edit.weight": return fr ? "Poids (Weight)" : "Weight";
            case "crate.edit.qty_stock": return fr ? "§eQuantité (Stock)" : "§eQuantity (Stock)";
            case "crate.edit.qty_na": return fr ? "§7Quantité (N/A)" : "§7Quantity (N/A)";
            case "crate.edit.rarity_color": return fr ? "Rareté / Couleur" : "Rarity / Color";
            case "crate.edit.import_hand": return fr ? "Importer" : "Import";
            case "crate.edit.import_btn": return fr ? "📥 Import" : "📥 Import";
            case "crate.edit.import_inv": return fr ? "Inventaire" : "Inventory";
            case "crate.edit.import_inv_no_crate": return fr ? "Sélectionnez d'abord une caisse !" : "Select a crate first!";
            case "crate.edit.import_inv_empty": return fr ? "Inventaire vide : rien à importer." : "Empty inventory: nothing to import.";
            case "crate.edit.import_inv_nothing_new": return fr ? "Tous ces items sont déjà dans la caisse." : "Every one of those items is already in the crate.";
            case "crate.edit.import_success": return fr ? "Item importé de votre main !" : "Item imported from hand!";
            case "crate.edit.hand_empty": return fr ? "Erreur: Main vide !" : "Error: Hand empty!";
            case "crate.edit.name_required": return fr ? "Le nom est requis !" : "Name is required!";
            case "crate.edit.unique_yes": return fr ? "Unique: OUI" : "Unique: YES";
            case "crate.edit.unique_no": return fr ? "Unique: NON" : "Unique: NO";
            case "crate.edit.save": return fr ? "💾 Sauver" : "💾 Save";
            case "crate.edit.cancel": return fr ? "❌ Annuler" : "❌ Cancel";
            case "crate.edit.reset_stock": return fr ? "🔄 Réinitialiser le Stock" : "🔄 Reset Stock";
            case "crate.edit.add": return fr ? "➕ Ajouter" : "➕ Add";

            // Edit progress / result messages
            case "crate.edit.deleting": return fr ? "Suppression..." : "Deleting...";
            case "crate.edit.deleted": return fr ? "Item supprimé !" : "Item deleted!";
            case "crate.edit.adding": return fr ? "Ajout en cours..." : "Adding...";
            case "crate.edit.added": return fr ? "Item ajouté !" : "Item added!";
            case "crate.edit.saving": return fr ? "Sauvegarde en cours..." : "Saving...";
            case "crate.edit.saved": return fr ? "Item mis à jour !" : "Item updated!";
            case "crate.edit.reset_global": return fr ? "Réinitialisation globale..." : "Global resetting...";
            case "crate.edit.reset_global_success": return fr ? "Stocks réinitialisés !" : "Stocks reset!";
            case "crate.edit.reset_item": return fr ? "Réinitialisation item..." : "Item resetting...";
            case "crate.edit.reset_item_success": return fr ? "Stock réinitialisé !" : "Stock reset!";
            case "crate.edit.out_of_stock": return fr ? "RUPTURE" : "OUT OF STOCK";
            // No trailing space, so a weight appended directly reads "Wgt:10".
            case "crate.edit.weight_prefix": return fr ? "Pds:" : "Wgt:";
            
            // Other tabs
            case "tab.abilities": return fr ? "✨ Compétences" : "✨ Abilities";
            case "tab.history": return fr ? "📜 Historique" : "📜 History";
            case "tab.plans": return fr ? "🗺 Plans" : "🗺 Maps";
            // Unknown keys come back unchanged in both languages, e.g. get("tab.unknown") returns
            // "tab.unknown", so a missing entry shows the raw key.
            default: return key;
        }
    }

    // ── Inventory / equipment helpers ─────────────────────────────────

    public static boolean isBagOrCardAlbum(class_1799 stack) {
        // A null stack, or one for which method_7960 reports true, counts as neither bag nor
        // album.
        if (stack == null || stack.method_7960()) return false;
        // Uses the whole registry identifier, namespace included, so a match can come from either
        // part: an id whose namespace contains "backpack" qualifies even if its path does not.
        String id = class_7923.field_41178.method_10221(stack.method_7909()).toString().toLowerCase();
        if (id.contains("backpack") || id.contains("sophisticatedbackpacks")) return true;
        // Any id containing "album" or "binder" qualifies, so a path such as "card_binder" returns
        // true.
        if (id.contains("album") || id.contains("binder")) return true;
        return false;
    }

    /**
     * Looks in three places and returns true at the first bag or album: the main inventory, then
     * each class_1304 slot, then the trinket slots when that library is loaded.
     */
    public static boolean hasBagOrCardAlbum(class_1657 player) {
        if (player == null) return false;
        // Walks the inventory by index from 0 up to the count given by method_5439, reading each
        // slot through method_5438.
        for (int i = 0; i < player.method_31548().method_5439(); i++) {
            class_1799 stack = player.method_31548().method_5438(i);
            if (isBagOrCardAlbum(stack)) return true;
        }
        // Every value of class_1304 is read through method_6118; each read has its own try, so a
        // slot that throws is skipped without stopping the others.
        for (class_1304 slot : class_1304.values()) {
            try {
                // Reads through method_6118 for the current class_1304 value; a throw here is
                // caught below and only skips this one slot.
                class_1799 stack = player.method_6118(slot);
                if (isBagOrCardAlbum(stack)) return true;
            } catch (Throwable ignored) {}
        }
        // Trinkets API compatibility block (looked up by reflection so the mod is optional)
        try {
            // Reflection lets this run without the Trinkets library present: when the class is
            // absent Class.forName throws, the outer catch swallows it, and the method falls
            // through to return false.
            Class<?> trinketsApiClass = Class.forName("dev.emi.trinkets.api.TrinketsApi");
            Method getTrinketComponentMethod = trinketsApiClass.getMethod("getTrinketComponent", class_1657.class);
            // The method is static, so invoke is given null as its target; the result is checked
            // to be an Optional first, and an empty one skips the whole block.
            Object optionalComponent = getTrinketComponentMethod.invoke(null, player);
            if (optionalComponent instanceof Optional<?>) {
                Optional<?> opt = (Optional<?>) optionalComponent;
                if (opt.isPresent()) {
                    Object component = opt.get();
                    // getAllEquipped is looked up on the component's runtime class and its result
                    // cast to List; a non-list result throws ClassCastException, which the outer
                    // handler swallows, ending the scan with false.
                    Method getAllEquippedMethod = component.getClass().getMethod("getAllEquipped");
                    List<?> equipped = (List<?>) getAllEquippedMethod.invoke(component);
                    if (equipped != null) {
                        // Each element is an opaque pair object; the stack is pulled out of it by
                        // calling accessors by name rather than through a compiled type.
                        for (Object pair : equipped) {
                            class_1799 stack = null;
                            for (Method m : pair.getClass().getMethods()) {
                                if (m.getParameterCount() == 0) {
                                    String name = m.getName();
                                    // Only these four names are tried in the first pass, and the
                                    // first that returns a class_1799 is taken even if it is not a
                                    // bag; the bag test happens after both loops.
                                    if (name.equals("getB") || name.equals("getRight") || name.equals("getSecond") || name.equals("value")) {
                                        try {
                                            Object val = m.invoke(pair);
                                            if (val instanceof class_1799) {
                                                stack = (class_1799) val;
                                                break;
                                            }
                                        } catch (Throwable ignored) {}
                                    }
                                }
                            }
                            // Fallback when no named accessor returned a stack: every public
                            // zero-argument method of the pair is invoked, and the first result
                            // that is a class_1799 and passes isBagOrCardAlbum is kept, with
                            // failures ignored per method.
                            if (stack == null) {
                                for (Method m : pair.getClass().getMethods()) {
                                    if (m.getParameterCount() == 0) {
                                        try {
                                            Object val = m.invoke(pair);
                                            if (val instanceof class_1799) {
                                                class_1799 testStack = (class_1799) val;
                                                if (isBagOrCardAlbum(testStack)) {
                                                    stack = testStack;
                                                    break;
                                                }
                                            }
                                        } catch (Throwable ignored) {}
                                    }
                                }
                            }
                            // A stack taken by the first pass still has to pass the bag test here;
                            // a non-bag stack from that pass means this pair is skipped without
                            // trying the fallback.
                            if (stack != null && isBagOrCardAlbum(stack)) return true;
                        }
                    }
                }
            }
        } catch (Throwable ignored) {}
        // Reached when no inventory slot, equipment slot or trinket holds a bag or album, and also
        // after any reflection failure in the trinket block.
        return false;
    }

    /**
     * Used by hasItemsOrPokemonOrBackpack, where true means the stack does not count as a carried
     * item.
     */
    public static boolean isLobbyAllowedItem(class_1799 stack) {
        // Opposite default from isBagOrCardAlbum: a null stack, or one for which method_7960 is
        // true, is allowed.
        if (stack == null || stack.method_7960()) return true;
        String idStr = class_7923.field_41178.method_10221(stack.method_7909()).toString().toLowerCase();
        // Id tests come first: an id containing "compass" is allowed whatever its display name
        // says.
        if (idStr.contains("phone") || idStr.contains("badge_case") || idStr.contains("pokedex_red") || idStr.contains("compass")) return true;
        // Falls back to the display name from method_7964, lower-cased with the default locale, so
        // an item named "Boussole Pokévent" passes through the "boussole" test even if its id
        // holds none of the fragments above.
        String name = stack.method_7964().getString().toLowerCase();
        // Accented and plain spellings are both listed because lower-casing keeps accents:
        // "Téléphone" becomes "téléphone", which only the accented fragment matches.
        if (name.contains("téléphone") || name.contains("telephone") || name.contains("badge") || name.contains("console d'administration") || name.contains("pokédex") || name.contains("pokedex") || name.contains("boussole")) return true;
        return false;
    }

    /**
     * Returns true at the first of three findings: a non-empty party, an inventory stack refused
     * by isLobbyAllowedItem, or a bag or album anywhere hasBagOrCardAlbum looks.
     */
    public static boolean hasItemsOrPokemonOrBackpack(class_1657 player) {
        if (player == null) return false;
        try {
            // The party check runs first; if PokeventCobblemonBridge.getParty throws, the error is
            // swallowed and the inventory checks still run.
            if (!PokeventCobblemonBridge.getParty(player).isEmpty()) return true;
        } catch (Throwable ignored) {}
        try {
            // Any stack that is not reported empty by method_7960 and is not on the allow-list
            // makes the player count as carrying items; an exception mid-scan abandons only this
            // loop, not the bag check.
            for (int i = 0; i < player.method_31548().method_5439(); i++) {
                class_1799 stack = player.method_31548().method_5438(i);
                if (!stack.method_7960() && !isLobbyAllowedItem(stack)) {
                    return true;
                }
            }
        } catch (Throwable ignored) {}
        try {
            // Covers the class_1304 and trinket slots, which the loop above does not read;
            // main-inventory slots are scanned again inside it.
            if (hasBagOrCardAlbum(player)) return true;
        } catch (Throwable ignored) {}
        // False only when every stage either found nothing or failed with an exception.
        return false;
    }

    // ── Tuto and Rules components ───────────────────────────────────────

    public static void sendRules(Consumer<class_2561> sender) {
        // Language read once so the whole block stays in one language.
        boolean isFr = isFrench();
        // Each line is wrapped by method_43470 into its own class_2561 and handed to the consumer
        // in order, so the consumer decides where the lines go; the empty string gives a blank
        // spacer line.
        sender.accept(class_2561.method_43470(""));
        sender.accept(class_2561.method_43470("§6§l━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━"));
        // Both branches send 36 lines with the same structure, an allowed header and list, a
        // separator and a forbidden header and list, while the opening and closing separators are
        // shared outside the branch.
        if (isFr) {
            sender.accept(class_2561.method_43470("§a§l✅ AUTORISÉ ✅"));
            sender.accept(class_2561.method_43470(""));
            sender.accept(class_2561.method_43470("§a- §fTous les Pokémon sont autorisés."));
            sender.accept(class_2561.method_43470("§a- §fTous les talents sont autorisés."));
            sender.accept(class_2561.method_43470("§a- §fL'élevage (Breed / Daycare) est autorisé."));
            sender.accept(class_2561.method_43470("§a- §fLe vol d'objets dans les coffres est autorisé."));
            sender.accept(class_2561.method_43470(""));
            sender.accept(class_2561.method_43470("§a- §fToutes les ressources obtenues pendant la partie peuvent être utilisées."));
            sender.accept(class_2561.method_43470("§a- §fLes objets obtenus dans les POI, Vaults, PNJ, Shops ou événements sont autorisés."));
            sender.accept(class_2561.method_43470("§a- §fToutes les captures réalisées pendant l'événement sont autorisées."));
            sender.accept(class_2561.method_43470(""));
            sender.accept(class_2561.method_43470("§a- §fLes combats Pokémon sont le seul moyen d'éliminer un autre joueur."));
            sender.accept(class_2561.method_43470(""));
            sender.accept(class_2561.method_43470("§6§l━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━"));
            sender.accept(class_2561.method_43470("§c§l❌ INTERDIT ❌"));
            sender.accept(class_2561.method_43470(""));
            sender.accept(class_2561.method_43470("§c- §fUtiliser un Pokémon obtenu avant l'événement."));
            sender.accept(class_2561.method_43470("§c- §fUtiliser des objets ou ressources obtenus avant l'événement."));
            sender.accept(class_2561.method_43470("§c- §fFaire des échanges avec d'autres joueurs."));
            sender.accept(class_2561.method_43470("§c- §fJouer en équipe (Team-Up)."));
            // Command names are underlined with §n, and §r resets formatting before §c sets the
            // colour again for each separator between them.
            sender.accept(class_2561.method_43470("§c- §f§n/gts§r§c - §n/wondertrade§r§c - §n/home§r§c - §n/tpa§r§c - §n/rtp§r§c - §n/heal§r§c - §n/enderchest§r§c - §n/kit"));
            sender.accept(class_2561.method_43470("§c- §fChanger de serveur pendant l'événement."));
            sender.accept(class_2561.method_43470("§c- §fParticiper à des Raids."));
            sender.accept(class_2561.method_43470("§c- §fParticiper à des Hideouts."));
            sender.accept(class_2561.method_43470("§c- §fAccéder au Nether."));
            sender.accept(class_2561.method_43470("§c- §fAccéder à l'End."));
            sender.accept(class_2561.method_43470("§c- §fClaim des terrains."));
            sender.accept(class_2561.method_43470("§c- §fConstruire des pièges destinés à tuer des joueurs via le PvP Minecraft."));
            sender.accept(class_2561.method_43470("§c- §fRefuser un combat après avoir été scanné."));
            sender.accept(class_2561.method_43470("§c- §fFuir volontairement un combat engagé."));
            sender.accept(class_2561.method_43470("§c- §fUtiliser des soins pendant un combat Pokémon (Potions, rappel, ect...)"));
            sender.accept(class_2561.method_43470("§c- §fUniquement 3 attaques de pokémon bannies : Relais, Queulonage, Hommage Posthume"));
            sender.accept(class_2561.method_43470("§c- §fLe stall abusif & le gain de temps volontaire"));
            sender.accept(class_2561.method_43470("§c- §fL'intervention dans un combat entre deux joueurs."));
            sender.accept(class_2561.method_43470("§c- §fDéconnexion volontaire en combat = disqualification."));
            sender.accept(class_2561.method_43470("§c- §fLes problèmes techniques seront étudiés au cas par cas par le staff."));
        } else {
            sender.accept(class_2561.method_43470("§a§l✅ ALLOWED ✅"));
            sender.accept(class_2561.method_43470(""));
            sender.accept(class_2561.method_43470("§a- §fAll Pokémon are allowed."));
            sender.accept(class_2561.method_43470("§a- §fAll Abilities are allowed."));
            sender.accept(class_2561.method_43470("§a- §fBreeding (Breed / Daycare) is allowed."));
            sender.accept(class_2561.method_43470("§a- §fStealing items from chests is allowed."));
            sender.accept(class_2561.method_43470(""));
            sender.accept(class_2561.method_43470("§a- §fAll resources obtained during the match may be used."));
            sender.accept(class_2561.method_43470("§a- §fItems obtained from POIs, Vaults, NPCs, Shops, or events are allowed."));
            sender.accept(class_2561.method_43470("§a- §fAll Pokémon caught during the event are allowed."));
            sender.accept(class_2561.method_43470(""));
            sender.accept(class_2561.method_43470("§a- §fPokémon battles are the only way to eliminate another player."));
            sender.accept(class_2561.method_43470(""));
            sender.accept(class_2561.method_43470("§6§l━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━"));
            sender.accept(class_2561.method_43470("§c§l❌ FORBIDDEN ❌"));
            sender.accept(class_2561.method_43470(""));
            sender.accept(class_2561.method_43470("§c- §fUsing a Pokémon obtained before the event."));
            sender.accept(class_2561.method_43470("§c- §fUsing items or resources obtained before the event."));
            sender.accept(class_2561.method_43470("§c- §fTrading with other players."));
            sender.accept(class_2561.method_43470("§c- §fTeaming up with other players (Team-Up)."));
            sender.accept(class_2561.method_43470("§c- §f§n/gts§r§c - §n/wondertrade§r§c - §n/home§r§c - §n/tpa§r§c - §n/rtp§r§c - §n/heal§r§c - §n/enderchest§r§c - §n/kit"));
            sender.accept(class_2561.method_43470("§c- §fSwitching servers during the event."));
            sender.accept(class_2561.method_43470("§c- §fParticipating in Raids."));
            sender.accept(class_2561.method_43470("§c- §fParticipating in Hideouts."));
            sender.accept(class_2561.method_43470("§c- §fAccessing the Nether."));
            sender.accept(class_2561.method_43470("§c- §fAccessing the End."));
            sender.accept(class_2561.method_43470("§c- §fClaiming land."));
            sender.accept(class_2561.method_43470("§c- §fBuilding traps intended to kill players through Minecraft PvP."));
            sender.accept(class_2561.method_43470("§c- §fRefusing a battle after being scanned."));
            sender.accept(class_2561.method_43470("§c- §fIntentionally fleeing from an initiated battle."));
            sender.accept(class_2561.method_43470("§c- §fUsing healing items during a Pokémon battle (Potions, Revives, etc.)."));
            sender.accept(class_2561.method_43470("§c- §fOnly 3 Pokémon moves are banned: Baton Pass, Shed Tail, Last Respects."));
            sender.accept(class_2561.method_43470("§c- §fExcessive stalling & intentionally wasting time."));
            sender.accept(class_2561.method_43470("§c- §fInterfering in a battle between two players."));
            sender.accept(class_2561.method_43470("§c- §fIntentionally disconnecting during a battle = disqualification."));
            sender.accept(class_2561.method_43470("§c- §fTechnical issues will be reviewed by the staff on a case-by-case basis."));
        }
        // Closing separator sent for either language.
        sender.accept(class_2561.method_43470("§6§l━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━"));
    }

    public static void sendTuto(Consumer<class_2561> sender) {
        // Same pattern as sendRules: the language is read once, then lines are pushed one at a
        // time through the consumer.
        boolean isFr = isFrench();
        sender.accept(class_2561.method_43470(""));
        sender.accept(class_2561.method_43470("§6§l━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━"));
        // The French and English branches each send 19 lines in the same positions, so their blank
        // spacer lines line up between languages.
        if (isFr) {
            sender.accept(class_2561.method_43470("§a§l📖 TUTORIEL POKÉVENT UHC"));
            sender.accept(class_2561.method_43470(""));
            sender.accept(class_2561.method_43470("§fVous commencez la partie sans équipe Pokémon."));
            sender.accept(class_2561.method_43470(""));
            sender.accept(class_2561.method_43470("§fPour progresser, vous devrez explorer la map, capturer des Pokémon sauvage, fouiller la map et récupérer des ressources."));
            sender.accept(class_2561.method_43470("§fPlus vous vous rapprochez du centre de la carte, plus les récompenses deviennent intéressantes, mais les risques augmentent également."));
            sender.accept(class_2561.method_43470(""));
            sender.accept(class_2561.method_43470("§fDurant la partie vous trouverez objets de soin, balls, magasins, bunkers, quetes et plus encore ..."));
            sender.accept(class_2561.method_43470("§fJouez la partie comme bon vous semble."));
            sender.accept(class_2561.method_43470(""));
            sender.accept(class_2561.method_43470("§fPensez également à consulter votre §b/mail §fpour récuperer votre pokémon de départ."));
            sender.accept(class_2561.method_43470(""));
            sender.accept(class_2561.method_43470("§fAprès 30 minutes, la période de protection prend fin."));
            sender.accept(class_2561.method_43470("§fPour attaquer un joueur, vous devez utiliser le scan de votre Pokédex."));
            sender.accept(class_2561.method_43470("§fUne fois détecté, le combat Pokémon peut être engagé avec règle tout est permis."));
            sender.accept(class_2561.method_43470("§fLes combats sont à élimination directe : si vous perdez, votre aventure s'arrête."));
            sender.accept(class_2561.method_43470("§fSi vous gagnez, vous récupérez le loot ainsi qu'un Pokémon de votre choix de votre adversaire."));
            sender.accept(class_2561.method_43470(""));
            sender.accept(class_2561.method_43470("§a§l✨ Construisez votre équipe, prenez des risques au bon moment et soyez le dernier survivant. ✨"));
        } else {
            sender.accept(class_2561.method_43470("§a§l📖 POKÉVENT UHC TUTORIAL"));
            sender.accept(class_2561.method_43470(""));
            sender.accept(class_2561.method_43470("§fYou start the game without Pokémons."));
            sender.accept(class_2561.method_43470(""));
            sender.accept(class_2561.method_43470("§fTo progress, you'll need to explore the map, capture wild Pokémon, loot the world, and gather resources."));
            sender.accept(class_2561.method_43470("§fThe closer you get to the center of the map, the better the rewards become, but the greater the risks as well."));
            sender.accept(class_2561.method_43470(""));
            sender.accept(class_2561.method_43470("§fThroughout the game, you'll find healing items, Poké Balls, shops, bunkers, quests, and much more..."));
            sender.accept(class_2561.method_43470("§fPlay the game however you like."));
            sender.accept(class_2561.method_43470(""));
            sender.accept(class_2561.method_43470("§fDon't forget to check your §b/mail §fto claim your starter Pokémon."));
            sender.accept(class_2561.method_43470(""));
            sender.accept(class_2561.method_43470("§fAfter 30 minutes, the PVP protection period ends."));
            sender.accept(class_2561.method_43470("§fTo attack another player, you must use your Pokédex scan."));
            sender.accept(class_2561.method_43470("§fOnce detected, a Pokémon battle can be initiated with an \"anything goes\" ruleset."));
            sender.accept(class_2561.method_43470("§fBattles are single-elimination: if you lose, your adventure ends."));
            sender.accept(class_2561.method_43470("§fIf you win, you will obtain your opponent's loot as well as one Pokémon of your choice from their team."));
            sender.accept(class_2561.method_43470(""));
            sender.accept(class_2561.method_43470("§a§l✨ Build your team, take risks at the right time, and become the last survivor standing. ✨"));
        }
        sender.accept(class_2561.method_43470("§6§l━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━"));
    }

}
