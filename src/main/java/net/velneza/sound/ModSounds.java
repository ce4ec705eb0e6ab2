/*
 * Declares the mod's sound events as static constants that other code plays by field. Each
 * initializer calls registerSoundEvent, which builds an id from the fixed namespace plus the given
 * string and registers a new event made from that id. Calling register() triggers class
 * initialization, so all registrations happen on its first call if nothing touched the class
 * earlier. Its body only logs.
 */
package net.velneza.sound;

import net.velneza.util.VelneZaDiagnostics;
import net.minecraft.class_2378;
import net.minecraft.class_2960;
import net.minecraft.class_3414;
import net.minecraft.class_7923;

/**
 * Every constant registers a sound event under the "velneza" namespace with its name as the
 * path. This runs during static initialization in declaration order, not in register().
 */
public class ModSounds {
    // Sons originaux du mod
    public static final class_3414 BUTTON_CLICK = registerSoundEvent("button_click");
    /**
     * Paths need not match field names: CASINO_SOUND is registered as casinosound, so the path
     * string, not the constant name, is what the sound resources must use.
     */
    public static final class_3414 CASINO_SOUND = registerSoundEvent("casinosound");
    public static final class_3414 CASINO_RETURN = registerSoundEvent("casinoreturnsound");
    public static final class_3414 CASINO_WIN = registerSoundEvent("casinowinsound");
    public static final class_3414 SLOT_SPIN = registerSoundEvent("soundeffectslot");
    public static final class_3414 POKEMON_DOOR = registerSoundEvent("pokemondoor");
    public static final class_3414 SLOT_STOP = registerSoundEvent("stopslotcasino");
    /**
     * ROULETTE_SPIN is registered under lucky_wheel; editing the string changes the registered id,
     * not the field.
     */
    public static final class_3414 ROULETTE_SPIN = registerSoundEvent("lucky_wheel");
    public static final class_3414 CSGO_CASE = registerSoundEvent("csgo_case");
    public static final class_3414 SCRATCH = registerSoundEvent("scratch");
    
    // Sons associés aux données
    public static final class_3414 WALL_BUMP = registerSoundEvent("wall_bump");
    public static final class_3414 DIALOGUE_SOUND = registerSoundEvent("dialoguesound");
    public static final class_3414 NEXT_DIALOG = registerSoundEvent("nextdialog");
    public static final class_3414 ARENA_NORMAL_OST = registerSoundEvent("arena_normal_ost");
    public static final class_3414 ARENA_POISON_OST = registerSoundEvent("arena_poison_ost");
    public static final class_3414 ARENA_VOL_OST = registerSoundEvent("arena_vol_ost");
    /**
     * The path is kept exactly as battledefautsound; any change to the spelling produces a
     * different id.
     */
    public static final class_3414 BATTLE_DEFAULT_SOUND = registerSoundEvent("battledefautsound");
    public static final class_3414 INTRO_CLEAN = registerSoundEvent("intro_clean");
    /**
     * French and English variants are separate events; choosing between them is left to the
     * caller.
     */
    public static final class_3414 CINEMATIC_INTRO_FR = registerSoundEvent("cinematic_intro_fr");
    public static final class_3414 CINEMATIC_INTRO_EN = registerSoundEvent("cinematic_intro_en");
    public static final class_3414 CINEMATIC_GOOD_FR = registerSoundEvent("cinematic_good_fr");
    public static final class_3414 CINEMATIC_GOOD_EN = registerSoundEvent("cinematic_good_en");
    public static final class_3414 CINEMATIC_BAD_FR = registerSoundEvent("cinematic_bad_fr");
    public static final class_3414 CINEMATIC_BAD_EN = registerSoundEvent("cinematic_bad_en");
    public static final class_3414 FINDITEM_POKE = registerSoundEvent("finditem_poke");
    public static final class_3414 LVLUP_SOUND = registerSoundEvent("lvlup_sound");
    public static final class_3414 NORMAL_ARENA_CINEMATIC = registerSoundEvent("normal_arena_cinematic");

    // Sons généraux
    public static final class_3414 ARENA_SOL_OST = registerSoundEvent("arena_sol_ost");

    // Sons des Cinématiques Normal
    public static final class_3414 NORMAL_CIN_BG_1 = registerSoundEvent("normal_cin_bg_1");
    /**
     * Each string here yields one registration with the id velneza:<string>, for example
     * velneza:normal_cin_impact.
     */
    public static final class_3414 NORMAL_CIN_IMPACT = registerSoundEvent("normal_cin_impact");

    // Sons des Cinématiques Poison
    public static final class_3414 POISON_CIN_BG_FR = registerSoundEvent("cinematic.poison.poison_cin_bg_fr");
    /**
     * Dotted paths are passed through whole; the dots are part of the path string, and nothing in
     * this class splits or nests them.
     */
    public static final class_3414 POISON_CIN_BG_EN = registerSoundEvent("cinematic.poison.poison_cin_bg_en");
    public static final class_3414 POISON_CREEPY_ATMOSPHERE = registerSoundEvent("cinematic.poison.creepy_atmosphere");
    public static final class_3414 POISON_SUBTLE_AMBIENT = registerSoundEvent("cinematic.poison.subtle_ambient");
    public static final class_3414 POISON_DOOR_KNOCK = registerSoundEvent("cinematic.poison.door_knock");

    // Sons de l'Ordinateur
    public static final class_3414 PC_CLICK = registerSoundEvent("pc_click");
    /**
     * The computer sounds are independent events with no link among them beyond their shared pc_
     * prefix.
     */
    public static final class_3414 PC_BOOT_END = registerSoundEvent("pc_boot_end");
    public static final class_3414 PC_MENU_OPEN = registerSoundEvent("pc_menu_open");
    public static final class_3414 PC_APP_OPEN = registerSoundEvent("pc_app_open");
    public static final class_3414 PC_APP_CLOSE = registerSoundEvent("pc_app_close");
    public static final class_3414 PC_SHUTDOWN = registerSoundEvent("pc_shutdown");

    // Loup-Garou
    public static final class_3414 LG_WEREWOLF_HOWL = registerSoundEvent("loupgarou.werewolf_howl");
    /**
     * The loupgarou. prefix is just part of each path; for example, LG_OST is registered as
     * velneza:loupgarou.ost.
     */
    public static final class_3414 LG_CREEPY_AMBIENT = registerSoundEvent("loupgarou.creepy_ambient");
    public static final class_3414 LG_OST = registerSoundEvent("loupgarou.ost");
    public static final class_3414 LG_INTRO_FR = registerSoundEvent("loupgarou.intro_fr");
    public static final class_3414 LG_INTRO_EN = registerSoundEvent("loupgarou.intro_en");

    // Loup-Garou Phases & Events
    public static final class_3414 LG_ROOSTER = registerSoundEvent("loupgarou.rooster_wakeup");
    public static final class_3414 LG_DEATH = registerSoundEvent("loupgarou.death");
    public static final class_3414 LG_LOVE = registerSoundEvent("loupgarou.love");
    public static final class_3414 LG_INFECTION = registerSoundEvent("loupgarou.infection");
    /**
     * A path may start with a digit, as in loupgarou.5sec_avant_la_nuit; registerSoundEvent passes
     * it through unchanged.
     */
    public static final class_3414 LG_5SEC_BEFORE_NIGHT = registerSoundEvent("loupgarou.5sec_avant_la_nuit");
    public static final class_3414 LG_1_DEATH_NIGHT = registerSoundEvent("loupgarou.1_mort_pendant_la_nuit");
    public static final class_3414 LG_1DAY_NO_VOTE = registerSoundEvent("loupgarou.1day_no_vote");
    public static final class_3414 LG_1DEATH_WITCH = registerSoundEvent("loupgarou.1mort_par_sorciere");
    public static final class_3414 LG_30SEC_ELECT_MAYOR = registerSoundEvent("loupgarou.30_sec_pour_elire_un_maire");
    public static final class_3414 LG_SUNSET = registerSoundEvent("loupgarou.le_soleil_se_couche");
    public static final class_3414 LG_NO_DEAD = registerSoundEvent("loupgarou.no_dead");
    public static final class_3414 LG_NO_MAYORS = registerSoundEvent("loupgarou.plus_de_maires_car_mort");
    public static final class_3414 LG_QUARTIER_LIBRE_END_SOON = registerSoundEvent("loupgarou.quartier_libre_bientot_finis");
    public static final class_3414 LG_MAYOR_VOTE_TIME = registerSoundEvent("loupgarou.heure_du_vote_villagoie");
    public static final class_3414 LG_TIME_TO_GO_HOME = registerSoundEvent("loupgarou.lheure_de_rentrer");
    public static final class_3414 LG_CUPIDON_DEATH = registerSoundEvent("loupgarou.mort_couple_cupidon");
    public static final class_3414 LG_MAYOR_DEATH_NIGHT = registerSoundEvent("loupgarou.mort_du_maire_la_nuit");
    public static final class_3414 LG_SHIELD_SAVED_NO_DEAD = registerSoundEvent("loupgarou.proteger_par_un_bouclier_pas_de_mort");
    public static final class_3414 LG_QUARTIER_LIBRE = registerSoundEvent("loupgarou.quartier_libre_loup_garou");
    public static final class_3414 LG_QUARTIER_LIBRE_VOTE_MAYOR_SOON = registerSoundEvent("loupgarou.quartier_libre_vote_maire_a_venir");
    public static final class_3414 LG_MAYOR_VOTE_GATHERING = registerSoundEvent("loupgarou.rassemblement_vote_du_maire");
    public static final class_3414 LG_REPAS_J1 = registerSoundEvent("loupgarou.repas_j1");
    public static final class_3414 LG_SUN_RISES = registerSoundEvent("loupgarou.soleil_se_leve");
    public static final class_3414 LG_MAYOR_ELECTED = registerSoundEvent("loupgarou.un_maire_a_ete_elu");
    public static final class_3414 LG_NO_MAYOR_EQUALITY = registerSoundEvent("loupgarou.pas_de_maire_elu_egalite");
    /**
     * LG_ROOSTER_LONG is a separate event from LG_ROOSTER, with its own path and its own
     * registration.
     */
    public static final class_3414 LG_ROOSTER_LONG = registerSoundEvent("loupgarou.rooster_sound_lever_du_soleil_reveil");

    // Loup-Garou Night Roles
    public static final class_3414 LG_STEP_VOYANTE = registerSoundEvent("loupgarou.step_voyante");
    public static final class_3414 LG_STEP_RENARD = registerSoundEvent("loupgarou.step_renard");
    /**
     * No second registration happens here: LG_STEP_LOUPS is the same object as LG_WEREWOLF_HOWL.
     * It must stay below that field, because a simple-name forward reference in an initializer
     * does not compile.
     */
    public static final class_3414 LG_STEP_LOUPS = LG_WEREWOLF_HOWL; // Werewolves reuse the original howl
    public static final class_3414 LG_STEP_SORCIERE = registerSoundEvent("loupgarou.step_sorciere");
    public static final class_3414 LG_STEP_CUPIDON = registerSoundEvent("loupgarou.step_cupidon");
    public static final class_3414 LG_STEP_VOLEUR = registerSoundEvent("loupgarou.step_voleur");
    public static final class_3414 LG_STEP_TIREUR = registerSoundEvent("loupgarou.step_tireur");
    public static final class_3414 LG_STEP_FLUTE = registerSoundEvent("loupgarou.step_flute");
    public static final class_3414 LG_STEP_INFECT_PERE = registerSoundEvent("loupgarou.step_infect_pere");
    public static final class_3414 LG_STEP_BOUCLIER = registerSoundEvent("loupgarou.step_bouclier");
    public static final class_3414 LG_STEP_CORBEAU = registerSoundEvent("loupgarou.step_corbeau");
    /**
     * The step constants follow declaration order, so each one is registered before any constant
     * below this block.
     */
    public static final class_3414 LG_STEP_WAKEUP = registerSoundEvent("loupgarou.step_wakeup");


    /**
     * Creates the event from the id and registers it with method_10230 in class_7923.field_41172.
     * The constant keeps the value that call returns. Being static, it can be called from
     * initializers declared above it.
     */
    private static class_3414 registerSoundEvent(String name) {
        class_2960 id = class_2960.method_60655("velneza", name);
        return class_2378.method_10230(class_7923.field_41172, id, class_3414.method_47908(id));
    }

    // Ajout des effets sonores pour l'arène
    public static final class_3414 COMBAT_BOOSTUP = registerSoundEvent("combat_boostup");
    /**
     * The combat constants sit below registerSoundEvent but are still initialized in textual
     * order, after every field above them.
     */
    public static final class_3414 COMBAT_HIT = registerSoundEvent("combat_hit");
    public static final class_3414 COMBAT_HIT_EFFECTIVE = registerSoundEvent("combat_hit_effective");
    public static final class_3414 COMBAT_HIT_VERY_EFFECTIVE = registerSoundEvent("combat_hit_very_effective");
    public static final class_3414 COMBAT_SWAP_SWITCH = registerSoundEvent("combat_swap_switch");
    public static final class_3414 COMBAT_LAUNCH_ATTACK = registerSoundEvent("combat_launch_attack");
    public static final class_3414 COMBAT_FAINTED = registerSoundEvent("combat_fainted");
    /**
     * Like every constant here, COMBAT_VICTORY is assigned once during class initialization and
     * never reassigned.
     */
    public static final class_3414 COMBAT_VICTORY = registerSoundEvent("combat_victory");

    // --- Son de l'appareil photo ---
    public static final class_3414 CAMERA_SCREENSHOT = registerSoundEvent("phone.camera_screenshot");

    /**
     * Invoking this static method is what forces class initialization, and with it every
     * registration above, if the class was not already initialized.
     */
    public static void register() {
        // The message is logged on every call, while the registrations themselves run only once,
        // during class initialization.
        VelneZaDiagnostics.info("[VelneZa] Enregistrement des sons...");


    }
}
