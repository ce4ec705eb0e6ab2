package net.velneza.arena.gui;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import java.util.Locale;
import net.velneza.arena.AuthoritativeBattleClient;
import net.velneza.arena.BattleSpectatorClient;
import net.velneza.pokeadventure.PokeAdventureBattlePresentation;
import net.velneza.util.LanguageUtil;
import net.minecraft.class_437;

/**
 * Screen that turns battle events into one-line English or French messages, depending on
 * LanguageUtil.isEnglish() at the moment each line is built.
 */
public final class AuthoritativeBattleScreen extends class_437 implements AuthoritativeBattleClient.EventSink, BattleSpectatorClient.Sink {

    private String opponentName;
    private final boolean pokeAdventure;
    private boolean wildEncounter;

    /**
     * Unknown event types and hidden details come back as an empty string. A missing or non-array
     * "args" behaves like an empty list, so raw and detail fall back to "".
     */
    private String describe(JsonObject event) {
        String type = string(event, "type");
        JsonArray args = event.has("args") && event.get("args").isJsonArray() ? event.getAsJsonArray("args") : new JsonArray();
        String raw = args.size() > 0 ? args.get(0).getAsString() : "";
        String who = eventPokemonDisplayName(event, raw);
        // A non-null move_name wins over args[1]. A JSON null move_name falls through to the
        // second argument.
        String detail = event.has("move_name") && !event.get("move_name").isJsonNull() ? event.get("move_name").getAsString() : (args.size() > 1 ? args.get(1).getAsString() : "");
        boolean en = LanguageUtil.isEnglish();
        return switch (type) {
            case "WILD_ESCAPE" -> booleanValue(event, "escaped")
                    ? (en ? "Got away safely!" : "Fuite réussie !")
                    : (en ? "Couldn't escape!" : "Fuite impossible !");
            case "MOVE" -> who + (en ? " used " : " utilise ") + battleMoveName(detail);
            case "DAMAGE" -> describeDamage(event, who);
            case "HEAL" -> describeHealing(event, who);
            case "STATUS" -> describeStatus(who, detail);
            case "CURE_STATUS" -> who + (en ? " is cured" : " est soigné");
            case "BOOST", "UNBOOST" -> describeStatChange(event, who, "BOOST".equals(type));
            case "SET_BOOST" -> who + (en ? "'s " : " : ") + localizedStat(string(event, "stat_id"), false)
                    + (en ? " is now at stage " : " passe au cran ") + intValue(event, "stat_value", 0);
            case "COPY_BOOST" -> who + (en ? " copied the stat changes!" : " copie les variations de statistiques !");
            case "SWAP_BOOST" -> who + (en ? " swapped stat changes!" : " échange les variations de statistiques !");
            case "INVERT_BOOSTS" -> who + (en ? " inverted its stat changes!" : " inverse ses variations de statistiques !");
            case "CLEAR_BOOST", "CLEAR_ALL_BOOSTS", "CLEAR_POSITIVE_BOOSTS", "CLEAR_NEGATIVE_BOOSTS" ->
                    who + (en ? "'s stat changes were cleared!" : " perd ses variations de statistiques !");
            case "CRITICAL" -> en ? "A critical hit!" : "Coup critique !";
            case "SUPER_EFFECTIVE" -> en ? "It's super effective!" : "C'est super efficace !";
            case "RESISTED" -> en ? "It's not very effective…" : "Ce n'est pas très efficace…";
            case "MISS" -> who + (en ? " missed its attack!" : " rate son attaque !");
            case "IMMUNE" -> who + (en ? " is immune!" : " est immunisé !");
            case "CANNOT_MOVE" -> describeCannotMove(event, who);
            case "FAIL" -> who + (en ? " cannot act!" : " ne peut pas agir !");
            case "ACTIVATE" -> describeActivation(who, detail);
            // Only the exact "move: " prefix is removed here, case-sensitively.
            case "SINGLE_TURN", "SINGLE_MOVE" -> detail.isBlank()
                    ? who
                    : who + " — " + battleMoveName(detail.replace("move: ", ""));
            case "PREPARE" -> who + (en ? " is preparing " : " prépare ") + battleMoveName(detail) + "…";
            case "MUST_RECHARGE" -> who + (en ? " must recharge!" : " doit se recharger !");
            // The sender counts as the opponent only when raw starts with "p2", in any case. Every
            // other value, including "", is treated as the player's send-out.
            case "SWITCH", "FORCED_SWITCH" -> PokeAdventureBattlePresentation.sendOutText(
                    pokeAdventure,
                    wildEncounter,
                    raw.toLowerCase(Locale.ROOT).startsWith("p2"),
                    opponentName,
                    who,
                    en);
            case "FAINT" -> who + (en ? " fainted!" : " est K.O. !");
            case "WEATHER" -> (en ? "Weather: " : "Météo : ") + who;
            case "FIELD_START" -> (en ? "Field: " : "Terrain : ") + who;
            case "FIELD_END" -> (en ? "Field effect ended: " : "Effet de terrain terminé : ") + who;
            case "SIDE_START" -> describeSideCondition(event, true);
            case "SIDE_END" -> describeSideCondition(event, false);
            case "ABILITY" -> who + (en ? " — Ability: " : " — Talent : ") + detail;
            case "ITEM", "ITEM_CONSUMED" -> describePublicItem(event, who, detail);
            case "TRANSFORMATION", "FORM_CHANGE" -> who + (en ? " transforms!" : " se transforme !");
            // In PokeAdventure mode this event yields no text, and the throw is described through
            // LW_CAPTURE instead.
            case "CAPTURE" -> pokeAdventure ? "" : (en ? "Capture attempt!" : "Tentative de capture !");
            case "LW_CAPTURE" -> describeCaptureThrow(event, en);
            case "LW_CAPTURE_RESULT" -> booleanValue(event, "capture_caught")
                    ? (en ? "Gotcha! The Pokémon was caught!" : "Super ! Le Pokémon est capturé !")
                    : (en ? "Oh no! The Pokémon broke free!" : "Oh non ! Le Pokémon s'est libéré !");
            case "LW_CAPTURE_DELIVERY" -> "TEAM".equals(string(event, "capture_destination"))
                    ? (en ? "The Pokémon joined your team!" : "Le Pokémon rejoint votre équipe !")
                    : (en ? "The Pokémon was sent to your PC." : "Le Pokémon a été envoyé dans votre PC.");
            case "TURN" -> (en ? "Turn " : "Tour ") + who;
            case "ERROR" -> en ? "Simulator unavailable" : "Simulateur indisponible";
            default -> "";
        };
    }

    /**
     * A null or unrecognised type falls back to "Poké Ball". Master Ball is the same in both
     * languages.
     */
    private static String captureBallLabel(String value, boolean en) {
        return switch (value == null ? "" : value) {
            case "pokeballs_super" -> en ? "Great Ball" : "Super Ball";
            case "pokeballs_hyper" -> en ? "Ultra Ball" : "Hyper Ball";
            case "pokeballs_master" -> "Master Ball";
            default -> "Poké Ball";
        };
    }

    private String describeCaptureThrow(JsonObject event, boolean en) {
        String ball = captureBallLabel(string(event, "pokeball_type"), en);
        return en ? "You threw a " + ball + "!" : "Vous lancez une " + ball + " !";
    }

    /**
     * Builds the hazard start or end line from args[0] (side) and args[1] (effect).
     */
    private String describeSideCondition(JsonObject event, boolean started) {
        JsonArray args = event.has("args") && event.get("args").isJsonArray() ? event.getAsJsonArray("args") : new JsonArray();
        String rawSide = (args.size() > 0 ? args.get(0).getAsString() : "").toLowerCase(Locale.ROOT);
        String rawEffect = args.size() > 1 ? args.get(1).getAsString() : "";
        // Strips a leading "move:" or "ability:" in any case, then lowercases and drops
        // non-alphanumerics. For example, "move: Stealth Rock" becomes "stealthrock".
        String effectId = rawEffect.replaceFirst("(?i)^(?:move|ability):\\s*", "")
                .toLowerCase(Locale.ROOT).replaceAll("[^a-z0-9]", "");
        // Only a side id starting with "p1" is the player's side. Anything else, including an
        // empty id, is reported as the opponent's.
        boolean mine = rawSide.startsWith("p1");
        boolean en = LanguageUtil.isEnglish();
        String effect = switch (effectId) {
            case "stealthrock" -> en ? "Stealth Rock" : "Piège de Roc";
            case "spikes" -> en ? "Spikes" : "Picots";
            case "toxicspikes" -> en ? "Toxic Spikes" : "Pics Toxik";
            case "stickyweb" -> en ? "Sticky Web" : "Toile Gluante";
            // Unlisted effects keep their original casing, with only the prefix removed.
            default -> battleMoveName(rawEffect.replaceFirst("(?i)^(?:move|ability):\\s*", ""));
        };
        String side = mine
                ? (en ? "Your side" : "Votre camp")
                : (en ? "Opponent's side" : "Camp adverse");
        if (started) {
            return side + (en ? " gained " : " reçoit ") + effect + " !";
        }
        // Lowercases the side for mid-sentence use, so "Your side" becomes "your side".
        return effect + (en ? " disappeared from " : " disparaît de ")
                + side.toLowerCase(Locale.ROOT) + " !";
    }

    /**
     * Specific causes are checked before public_cause_type, so a known id wins whatever type the
     * event declares.
     */
    private String describeDamage(JsonObject event, String who) {
        boolean en = LanguageUtil.isEnglish();
        String publicCauseType = string(event, "public_cause_type").toLowerCase(Locale.ROOT);
        String publicCause = string(event, "public_cause_name").trim();
        // Lowercased with non-alphanumerics removed, so "Leech Seed" becomes "leechseed" and
        // "Stealth Rock" becomes "stealthrock".
        String causeId = publicCause.toLowerCase(Locale.ROOT).replaceAll("[^a-z0-9]", "");
        if (causeId.equals("psn") || causeId.equals("poison")) {
            return who + (en ? " is poisoned and takes damage!" : " est empoisonné et subit des dégâts !");
        }
        if (causeId.equals("tox") || causeId.equals("toxic")) {
            return who + (en ? " is badly poisoned and takes damage!" : " est gravement empoisonné et subit des dégâts !");
        }
        if (causeId.equals("brn") || causeId.equals("burn")) {
            return who + (en ? " is burned and takes damage!" : " est brûlé et subit des dégâts !");
        }
        if (causeId.equals("sandstorm")) {
            return who + (en ? " is buffeted by the sandstorm!" : " est blessé par la tempête de sable !");
        }
        if (causeId.equals("hail")) {
            return who + (en ? " is buffeted by the hail!" : " est blessé par la grêle !");
        }
        if (causeId.equals("recoil")) {
            return who + (en ? " is hurt by recoil!" : " subit des dégâts de recul !");
        }
        if (causeId.equals("confusion")) {
            return who + (en ? " hurts itself in confusion!" : " se blesse dans sa confusion !");
        }
        if (causeId.equals("leechseed")) {
            return who + (en ? " has its HP drained by Leech Seed!" : " perd des PV à cause de Vampigraine !");
        }
        if (causeId.equals("stealthrock")) {
            return who + (en ? " is hurt by Stealth Rock!" : " est blessé par les Pièges de Roc !");
        }
        if (causeId.equals("spikes")) {
            return who + (en ? " is hurt by Spikes!" : " est blessé par les Picots !");
        }
        if (causeId.equals("curse")) {
            return who + (en ? " is afflicted by the curse!" : " souffre de la malédiction !");
        }
        // The item branch and the final fallback produce the same text. Only "ability" adds the
        // word "ability".
        if (!publicCause.isBlank()) {
            String cause = localizedPublicEffect(publicCause);
            if (publicCauseType.equals("item")) {
                return who + (en ? " takes damage from " : " subit des dégâts à cause de ")
                        + cause + " !";
            }
            if (publicCauseType.equals("ability")) {
                return who + (en ? " takes damage from the ability " : " subit des dégâts à cause du talent ")
                        + cause + " !";
            }
            return who + (en ? " takes damage from " : " subit des dégâts à cause de ")
                    + cause + " !";
        }
        return who + (en ? " takes damage!" : " subit des dégâts !");
    }

    private String describeStatus(String who, String raw) {
        boolean en = LanguageUtil.isEnglish();
        // Matching uses the trimmed, lowercased code.
        String status = raw == null ? "" : raw.trim().toLowerCase(Locale.ROOT);
        return switch (status) {
            case "brn" -> who + (en ? " was burned!" : " est brûlé !");
            case "par" -> who + (en ? " was paralyzed!" : " est paralysé !");
            case "slp" -> who + (en ? " fell asleep!" : " s'endort !");
            case "frz" -> who + (en ? " was frozen solid!" : " est gelé !");
            case "psn" -> who + (en ? " was poisoned!" : " est empoisonné !");
            case "tox" -> who + (en ? " was badly poisoned!" : " est gravement empoisonné !");
            // An unknown code is shown raw, untrimmed and uppercased, so "xyz" becomes " [XYZ]". A
            // blank or null code leaves just the name.
            default -> who + (raw == null || raw.isBlank() ? "" : " [" + raw.toUpperCase(Locale.ROOT) + "]");
        };
    }

    private String describeCannotMove(JsonObject event, String who) {
        boolean en = LanguageUtil.isEnglish();
        // Only the lowercased value is matched. Unlike describeDamage, spaces and punctuation are
        // kept, so an id must be written exactly as in a case label.
        String reasonId = string(event, "cannot_reason_id").toLowerCase(Locale.ROOT);
        String reasonType = string(event, "cannot_reason_type").toLowerCase(Locale.ROOT);
        String reasonName = string(event, "cannot_reason_name");
        return switch (reasonId) {
            case "slp", "sleep" -> who + (en ? " is fast asleep!" : " dort profondément !");
            case "frz", "freeze", "frozen" -> who + (en ? " is frozen solid!" : " est complètement gelé !");
            case "par", "paralysis" -> who + (en ? " is paralyzed and cannot move!" : " est paralysé et ne peut pas attaquer !");
            case "flinch" -> who + (en ? " flinched and couldn't move!" : " a la trouille et ne peut pas attaquer !");
            case "recharge", "mustrecharge" -> who + (en ? " must recharge!" : " doit se recharger !");
            case "confusion" -> who + (en ? " is confused and cannot act!" : " est confus et ne peut pas agir !");
            case "attract" -> who + (en ? " is immobilized by love!" : " est immobilisé par l’amour !");
            case "truant" -> who + (en ? " is loafing around!" : " paresse et ne peut pas agir !");
            case "nopp", "pp" -> who + (en ? " has no PP left for this move!" : " n’a plus de PP pour cette capacité !");
            case "focuspunch" -> who + (en ? " lost its focus!" : " perd sa concentration !");
            // A named move reason takes priority over a named ability reason. Without a name, both
            // fall back to the generic line.
            default -> "move".equals(reasonType) && !reasonName.isBlank()
                    ? who + (en ? " cannot use " : " ne peut pas utiliser ")
                    + battleMoveName(reasonName) + " !"
                    : "ability".equals(reasonType) && !reasonName.isBlank()
                    ? who + (en ? " cannot act because of " : " ne peut pas agir à cause du talent ")
                    + localizedPublicEffect(reasonName) + " !"
                    : who + (en ? " cannot act!" : " ne peut pas agir !");
        };
    }

    private String describeHealing(JsonObject event, String who) {
        boolean english = LanguageUtil.isEnglish();
        // The cause type is compared case-sensitively here, while describeDamage lowercases it
        // first.
        String publicCauseType = string(event, "public_cause_type");
        String publicCause = localizedPublicEffect(string(event, "public_cause_name"));
        // Causes of any other type, or a blank cause, give the generic heal line.
        if (!publicCause.isBlank() && "item".equals(publicCauseType)) {
            return who + (english ? " recovers HP thanks to " : " récupère des PV grâce à ") + publicCause + " !";
        }
        if (!publicCause.isBlank() && ("ability".equals(publicCauseType) || "move".equals(publicCauseType))) {
            return who + (english ? " recovers HP thanks to " : " récupère des PV grâce à ") + publicCause + " !";
        }
        return who + (english ? " recovers HP!" : " récupère des PV !");
    }

    private String describeActivation(String who, String raw) {
        if (raw == null || raw.isBlank()) {
            return who;
        }
        boolean english = LanguageUtil.isEnglish();
        String value = raw.trim();
        // Case-insensitive prefix check. 5 and 8 are the lengths of "item:" and "ability:".
        if (value.regionMatches(true, 0, "item:", 0, 5)) {
            String item = localizedPublicEffect(value.substring(5).trim());
            return english ? who + "'s " + item + " activates!"
                    : "L'objet " + item + " de " + who + " s'active !";
        }
        if (value.regionMatches(true, 0, "ability:", 0, 8)) {
            String ability = localizedPublicEffect(value.substring(8).trim());
            return english ? who + "'s ability " + ability + " activates!"
                    : "Le talent " + ability + " de " + who + " s'active !";
        }
        // Anything without an item or ability prefix is treated as a move, with a leading "move:"
        // removed in any case.
        return who + " — " + battleMoveName(value.replaceFirst("(?i)^move:\\s*", ""));
    }

    private String describePublicItem(JsonObject event, String who, String rawItem) {
        // Returns no text unless the event marks the item as public, so hidden items never reach
        // the log.
        if (!booleanValue(event, "public_item_visible")) {
            return "";
        }
        boolean english = LanguageUtil.isEnglish();
        String item = localizedPublicEffect(rawItem);
        String action = string(event, "public_item_action");
        // Actions are matched case-sensitively. Any other value, including a missing one, is shown
        // as a reveal.
        if ("CONSUMED".equals(action)) {
            return english ? who + " consumes " + item + "!" : who + " consomme " + item + " !";
        }
        if ("REMOVED".equals(action)) {
            return english ? who + " loses " + item + "!" : who + " perd " + item + " !";
        }
        return english ? who + "'s " + item + " is revealed!"
                : "L'objet " + item + " de " + who + " est révélé !";
    }

    /**
     * Null becomes "". Any leading "item:", "ability:" or "move:" is removed. In French, only
     * these two names are translated, and every other name passes through unchanged.
     */
    private static String localizedPublicEffect(String raw) {
        String name = raw == null ? "" : raw.trim()
                .replaceFirst("(?i)^(item|ability|move):\\s*", "");
        if (!LanguageUtil.isEnglish()) {
            if (name.equalsIgnoreCase("Leftovers")) {
                return "Restes";
            }
            if (name.equalsIgnoreCase("Air Balloon")) {
                return "Ballon";
            }
        }
        return name;
    }

    /**
     * BOOST and UNBOOST share this text; the boost flag picks "rose" or "fell".
     */
    private String describeStatChange(JsonObject event, String who, boolean boost) {
        boolean english = LanguageUtil.isEnglish();
        String stat = localizedStat(string(event, "stat_id"), false);
        // Stages are clamped to at least 1. Values 0, negative or missing give no adverb, 2 gives
        // "sharply", and 3 or more gives "drastically".
        int stages = Math.max(1, intValue(event, "stat_stages", 1));
        String amount = stages >= 3 ? (english ? " drastically" : " énormément")
                : (stages == 2 ? (english ? " sharply" : " beaucoup") : "");
        if (english) {
            return who + "'s " + stat + (boost ? " rose" : " fell") + amount + "!";
        }
        return "La statistique " + stat + " de " + who
                + (boost ? " augmente" : " baisse") + amount + " !";
    }

    /**
     * The compact flag selects short labels. Unknown ids map to a generic "Stats" label instead of
     * echoing the id.
     */
    private static String localizedStat(String id, boolean compact) {
        boolean english = LanguageUtil.isEnglish();
        return switch (id == null ? "" : id.toLowerCase(Locale.ROOT)) {
            case "atk", "attack" -> compact ? (english ? "ATK" : "ATQ") : (english ? "Attack" : "Attaque");
            case "def", "defense" -> compact ? "DEF" : (english ? "Defense" : "Défense");
            case "spa", "spatk", "specialattack" -> compact ? (english ? "SP.A" : "ATQ.S") : (english ? "Sp. Atk" : "Attaque Spéciale");
            case "spd", "spdef", "specialdefense" -> compact ? (english ? "SP.D" : "DEF.S") : (english ? "Sp. Def" : "Défense Spéciale");
            case "spe", "speed" -> compact ? (english ? "SPE" : "VIT") : (english ? "Speed" : "Vitesse");
            case "accuracy" -> compact ? (english ? "ACC" : "PRÉC") : (english ? "Accuracy" : "Précision");
            case "evasion" -> compact ? (english ? "EVA" : "ESQ") : (english ? "Evasiveness" : "Esquive");
            default -> english ? "Stats" : "Statistiques";
        };
    }

    /**
     * Lists the same event types that describe routes to stat-change wording.
     */
    private static boolean isStatPresentation(String type) {
        return switch (type) {
            case "BOOST", "UNBOOST", "SET_BOOST", "SWAP_BOOST", "COPY_BOOST",
                 "CLEAR_BOOST", "CLEAR_ALL_BOOSTS", "CLEAR_POSITIVE_BOOSTS",
                 "CLEAR_NEGATIVE_BOOSTS", "INVERT_BOOSTS" -> true;
            default -> false;
        };
    }

}
