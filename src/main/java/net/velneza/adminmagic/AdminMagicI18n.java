/*
 * Returns a display string for a key, in English or French depending on LanguageUtil.isEnglish().
 * It covers HUD labels, control hints, the action-bar template and mode names under a "mode_"
 * prefix. Unknown keys come back unchanged, so a missing entry shows its raw key instead of
 * failing.
 */
package net.velneza.adminmagic;

import net.velneza.util.LanguageUtil;

public class AdminMagicI18n {

    public static String get(String key) {
        // The language is read again on every call, so a change in LanguageUtil applies on the
        // next lookup.
        boolean en = LanguageUtil.isEnglish();
        return switch (key) {
            // HUD
            case "hud_title"       -> en ? "⚔ WARDEN'S AUTHORITY" : "⚔ LAME DE L'AUTORITÉ";
            case "hud_apprentice_title" -> en ? "⚔ APPRENTICE'S BLADE" : "⚔ LAME DE L'APPRENTI";
            case "hud_state"       -> en ? "State: " : "État : ";
            case "state_active"    -> en ? "ACTIVE" : "ACTIF";
            case "state_suspended" -> en ? "SUSPENDED" : "SUSPENDU";

            // Contrôles
            case "controls_header"   -> en ? "Controls :" : "Contrôles :";
            case "controls_scroll"   -> en ? "Sneak + Scroll: select mode" : "Sneak + Molette : sélectionner";
            case "controls_click"    -> en ? "Right-Click: apply on target" : "Clic droit : utiliser";
            case "controls_range"    -> en ? "Range: 20 blocks" : "Portée : 20 blocs";

            // Garde
            case "equip_sword" -> en ? "Equip a Netherite Sword" : "Équipez une Netherite Sword";

            // Action bar
            case "actionbar_format" -> en ? "⚔ Warden's Authority — [%s]" : "⚔ Lame de l’Autorité — [%s]";

            // Noms des modes
            case "mode_safe"      -> en ? "SAFE" : "SÉCURISÉ";
            case "mode_freeze"    -> en ? "FREEZE" : "GEL";
            case "mode_cuff"      -> en ? "CUFF" : "MENOTTES";
            case "mode_minimize"  -> en ? "MINIMIZE" : "MINIMISER";
            case "mode_maximize"  -> en ? "MAXIMIZE" : "MAXIMISER";
            // Names that are the same word in both languages still need an entry so a mode_ lookup
            // does not fall through to the raw key.
            case "mode_shaco"     -> en ? "SHACO" : "SHACO";
            case "mode_chameleon" -> en ? "CHAMELEON" : "CAMÉLÉON";
            case "mode_morph"     -> en ? "MORPH" : "MORPHING";
            case "mode_dont_talk" -> en ? "DON'T TALK" : "NE PARLE PAS";
            case "mode_dash"      -> en ? "DASH" : "DASH";
            case "mode_hard_freeze" -> en ? "HARD FREEZE" : "GEL ABSOLU";
            case "mode_screamer"  -> en ? "SCREAMER" : "SCREAMER";
            case "mode_meteor_falls" -> en ? "METEOR FALLS" : "PLUIE DE MÉTÉORES";

            case "target_prefix" -> en ? "Target: " : "Cible : ";
            // Holds one %s placeholder to be filled through String.format.
            case "cuffed_by"     -> en ? "Cuffed by %s" : "Menotté par %s";
            // Falling back to the key means an unlisted key, e.g. "mode_xyz", is shown as-is
            // rather than throwing.
            default              -> key;
        };
    }
}
