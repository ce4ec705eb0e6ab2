/*
 * Registers two identical admin command trees, /dresseur and /dresseurs, which hand out cosmetic
 * unlocks and backpack items and add experience by calling DressingApiClient and
 * ItemBackendClient. Two insertion-ordered tables map item keys to display names. The same tables
 * drive tab-completion and let resolveCosmeticId turn a typed display name, in any case and
 * without accents or punctuation, back into a key. Each executes handler reads its arguments and
 * resolves the id, then passes the work to checkAdminAndRun, which may defer it until an
 * asynchronous role check answers. The give and grant methods report their outcome only through
 * chat messages, so the command's return value of 1 says nothing about success.
 */
package net.velneza.dressing.command;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.arguments.IntegerArgumentType;
import com.mojang.brigadier.arguments.StringArgumentType;

import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.fabricmc.fabric.api.command.v2.CommandRegistrationCallback;
import net.velneza.dressing.api.DressingApiClient;
import net.velneza.items.ItemBackendClient;
import net.minecraft.class_2168;
import net.minecraft.class_2170;
import net.minecraft.class_2186;
import net.minecraft.class_3222;

/**
 * Commandes admin /dresseur et /dresseurs :
 * - dressing give <player> <itemId>  → débloque un item cosmétique
 * - item give <player> <itemId> [quantity]  → donne un item du sac à dos
 * - lvl global give <player> <xp>  → ajoute de l'XP globale
 * - lvl <expertise> give <player> <xp>  → ajoute de l'XP à une expertise
 */
public class DressingCommand {

    /**
     * Feeds only the tab-completion of the expertise argument. The executes handler never checks
     * the typed value against this list, so any string reaches executeGrantXp. "global" appears
     * here, but the literal global branch always takes that word first.
     */
    private static final List<String> EXPERTISES = Arrays.asList(
            "global", "safari_hunter", "farmer", "collector",
            "dresseur_pro", "dresseur", "explorateur", "challenger");

    /**
     * Maps each cosmetic key to its display name. The key is what executeGive sends and shows; the
     * name is used only for completion and for resolving typed names. LinkedHashMap keeps
     * insertion order, which sets the order of suggestions and decides which key wins when
     * resolveCosmeticId finds several matches.
     */
    private static final Map<String, String> COSMETIC_ITEMS = new LinkedHashMap<>();
    /**
     * Maps each backpack key to its display name. suggestBackpackItems and the second half of
     * resolveCosmeticId use it the same way as the cosmetic table; the key is what executeItemGive
     * sends.
     */
    private static final Map<String, String> BACKPACK_ITEMS = new LinkedHashMap<>();

    static {
        // ── Items de base / Chapeaux ──
        COSMETIC_ITEMS.put("basic_hat_1", "ChapeauBasique1");
        COSMETIC_ITEMS.put("basic_hat_2", "ChapeauBasique2");
        COSMETIC_ITEMS.put("beret", "Beret");
        COSMETIC_ITEMS.put("cowboy_hat", "ChapeauCowboy");
        COSMETIC_ITEMS.put("deadmau5_hat", "CasqueDeadmau5");
        COSMETIC_ITEMS.put("deerstalker_hat", "ChapeauSherlock");
        COSMETIC_ITEMS.put("librarian_book", "LivreDArchiviste");
        COSMETIC_ITEMS.put("mario_cap", "CasquetteMario");
        COSMETIC_ITEMS.put("miner_helmet", "CasqueDeMineur");
        COSMETIC_ITEMS.put("party_hat", "ChapeauDeFete");
        COSMETIC_ITEMS.put("pirate_hat", "ChapeauDePirate");
        COSMETIC_ITEMS.put("plague_mask", "MasqueDePeste");
        COSMETIC_ITEMS.put("pokemon_hat", "CasquettePokemon");
        COSMETIC_ITEMS.put("propeller_hat", "ChapeauHelice");
        COSMETIC_ITEMS.put("reality_vision", "LunettesRealityVision");
        COSMETIC_ITEMS.put("royal_crown", "CouronneRoyale");
        COSMETIC_ITEMS.put("santa_hat", "ChapeauDeNoel");
        COSMETIC_ITEMS.put("snow_hat", "BonnetDeNeige");
        COSMETIC_ITEMS.put("toad_head", "TeteDeToad");
        COSMETIC_ITEMS.put("top_hat", "HautDeForme");
        COSMETIC_ITEMS.put("ushanka_hat", "Ouchanka");

        // Numeric keys are plain strings compared as text, so "318" and "0318" differ. Typing the
        // name "Chapeau318" also resolves here, because its cleaned, lowercased form "chapeau318"
        // matches.
        COSMETIC_ITEMS.put("318", "Chapeau318");
        COSMETIC_ITEMS.put("319", "Chapeau319");
        COSMETIC_ITEMS.put("320", "Chapeau320");
        COSMETIC_ITEMS.put("321", "ChapeauDePaille");
        COSMETIC_ITEMS.put("322", "ChapeauBlanc");
        COSMETIC_ITEMS.put("323", "ChapeauBleu");
        COSMETIC_ITEMS.put("324", "ChapeauNoir");
        COSMETIC_ITEMS.put("325", "ChapeauVert");
        COSMETIC_ITEMS.put("326", "ChapeauRouge");
        COSMETIC_ITEMS.put("327", "MasqueDeLaPierre");
        COSMETIC_ITEMS.put("328", "MasqueDuFoyer");
        COSMETIC_ITEMS.put("329", "MasqueTurquoise");
        COSMETIC_ITEMS.put("330", "MasqueDeLaSource");
        COSMETIC_ITEMS.put("331", "SceauSpirituel");
        COSMETIC_ITEMS.put("332", "ChapeauDeAce");
        COSMETIC_ITEMS.put("333", "ChapeauDeLuffy");
        COSMETIC_ITEMS.put("334", "ChapeauDeSabo");
        COSMETIC_ITEMS.put("335", "ChapeauDeMegumin");
        COSMETIC_ITEMS.put("336", "ChapeauPoissonBleu");
        COSMETIC_ITEMS.put("337", "ChapeauPoissonOrange");
        COSMETIC_ITEMS.put("338", "ChapeauPoissonRose");
        COSMETIC_ITEMS.put("339", "CouronneDeFleurs");
        COSMETIC_ITEMS.put("340", "ChapeauFreddy");
        COSMETIC_ITEMS.put("341", "CasqueNoir");
        COSMETIC_ITEMS.put("342", "CasqueBlanc");
        COSMETIC_ITEMS.put("343", "ChapeauPanda");
        COSMETIC_ITEMS.put("344", "Sombrero");
        COSMETIC_ITEMS.put("345", "ChapeauStitch");
        COSMETIC_ITEMS.put("346", "ChapeauGrenouille");
        COSMETIC_ITEMS.put("347", "ChapeauDePeche");
        COSMETIC_ITEMS.put("348", "ChapeauOmbrelle");
        COSMETIC_ITEMS.put("349", "MasqueDePlongee");
        COSMETIC_ITEMS.put("350", "ChapeauPandaRoux");
        COSMETIC_ITEMS.put("351", "ChapeauDePailleArtisanal");
        // Generates thirty entries whose key is 351 + i as a string: i = 1 gives key "352" →
        // "MageHat1", and i = 30 gives key "381" → "MageHat30".
        for (int i = 1; i <= 30; i++)
            COSMETIC_ITEMS.put(String.valueOf(351 + i), "MageHat" + i);
        COSMETIC_ITEMS.put("383", "MageHat32");

        COSMETIC_ITEMS.put("388", "SpookyAmogus");
        COSMETIC_ITEMS.put("389", "SpookyArrow");
        COSMETIC_ITEMS.put("390", "SpookyAxe");
        COSMETIC_ITEMS.put("391", "SpookyBucket");
        COSMETIC_ITEMS.put("392", "SpookyCone");
        COSMETIC_ITEMS.put("393", "SpookyGhost");
        COSMETIC_ITEMS.put("394", "SpookyKoopashell");
        COSMETIC_ITEMS.put("395", "SpookyMask");
        COSMETIC_ITEMS.put("396", "SpookyMushroom");
        COSMETIC_ITEMS.put("397", "SpookyPaperbag");
        COSMETIC_ITEMS.put("398", "SpookySonicrings");
        COSMETIC_ITEMS.put("399", "SpookyWitchhat");

        // ── Nouveaux Chapeaux et Masques ──
        COSMETIC_ITEMS.put("crown_dark", "CouronneSombre");
        COSMETIC_ITEMS.put("crown_light", "CouronneDeLumiere");
        COSMETIC_ITEMS.put("crown_rainbow", "CouronneArcEnCiel");
        COSMETIC_ITEMS.put("void_crown", "CouronneDuVide");
        COSMETIC_ITEMS.put("ember_halo", "HaloDeBraises");
        COSMETIC_ITEMS.put("frostpeak", "PicDeGivre");
        COSMETIC_ITEMS.put("shadow_veil", "VoileDOmbre");
        COSMETIC_ITEMS.put("storm_wreath", "CouronneDeTempete");
        COSMETIC_ITEMS.put("nether_tiara", "TiaraDuNeant");
        COSMETIC_ITEMS.put("celestial_cap", "CasquetteCeleste");
        COSMETIC_ITEMS.put("withered_helm", "HeaumeFletri");
        COSMETIC_ITEMS.put("bloom_crown", "CouronneFlorale");
        COSMETIC_ITEMS.put("eclipse_hood", "CapucheDEclipse");

        // ── Ailes ──
        COSMETIC_ITEMS.put("volt_wings", "AilesVolt");
        COSMETIC_ITEMS.put("asura_wings", "AilesAsura");
        COSMETIC_ITEMS.put("2300001", "AilesArcade");

        // Builds ten keys by appending the counter to "220000": i = 1 gives "2200001" →
        // "AilesPapillon1" and i = 9 gives "2200009". i = 10 takes the ternary's "10" branch,
        // giving "22000010" → "AilesPapillon10".
        for (int i = 1; i <= 10; i++) {
            COSMETIC_ITEMS.put("220000" + (i == 10 ? "10" : String.valueOf(i)), "AilesPapillon" + i);
        }

        // ── Items d'armes et outils (Dressing) ──
        COSMETIC_ITEMS.put("1100001", "EpeePurpleWorld");
        COSMETIC_ITEMS.put("1100002", "HaxePurpleWorld");
        COSMETIC_ITEMS.put("1100003", "BattleaxePurpleWorld");
        COSMETIC_ITEMS.put("1100004", "ArcPurpleWorld");
        COSMETIC_ITEMS.put("1100005", "PiochePurpleWorld");
        COSMETIC_ITEMS.put("1100006", "PellePurpleWorld");
        COSMETIC_ITEMS.put("1100007", "HouePurpleWorld");
        COSMETIC_ITEMS.put("1100008", "DaguePurpleWorld");

        COSMETIC_ITEMS.put("1200001", "EpeeDarkQueen");
        COSMETIC_ITEMS.put("1200002", "HaxeDarkQueen");
        COSMETIC_ITEMS.put("1200003", "ArcDarkQueen");
        COSMETIC_ITEMS.put("1200004", "SpearDarkQueen");
        COSMETIC_ITEMS.put("1200005", "StaffDarkQueen");

        COSMETIC_ITEMS.put("1300001", "EpeeAsura");

        COSMETIC_ITEMS.put("1400001", "EpeeRuby");
        COSMETIC_ITEMS.put("1400002", "HaxeRuby");
        COSMETIC_ITEMS.put("1400003", "ArcRuby");
        COSMETIC_ITEMS.put("1400004", "SpearRuby");
        COSMETIC_ITEMS.put("1400005", "StaffRuby");

        COSMETIC_ITEMS.put("1500001", "HaxeCarnivoret");
        COSMETIC_ITEMS.put("1500002", "HoueCarnivoret");
        COSMETIC_ITEMS.put("1500003", "PiocheCarnivoret");
        COSMETIC_ITEMS.put("1500004", "PelleCarnivoret");
        COSMETIC_ITEMS.put("1500005", "EpeeCarnivoret");
        COSMETIC_ITEMS.put("1500006", "ArcCarnivoret");
        COSMETIC_ITEMS.put("1500007", "SpearCarnivoret");
        COSMETIC_ITEMS.put("1500008", "StaffCarnivoret");
        COSMETIC_ITEMS.put("1500009", "HammerCarnivoret");
        COSMETIC_ITEMS.put("1500010", "ScytheCarnivoret");
        COSMETIC_ITEMS.put("1500011", "ShieldCarnivoret");
        COSMETIC_ITEMS.put("1500012", "ChapeauCarnivoret");
        COSMETIC_ITEMS.put("1500013", "AilesCarnivoret");

        COSMETIC_ITEMS.put("1600001", "EpeePeacekeeper");
        COSMETIC_ITEMS.put("1600002", "EpeeVanquisher");
        COSMETIC_ITEMS.put("1600003", "EpeeIllithid");
        COSMETIC_ITEMS.put("1600004", "MasterSword");

        // ── Traces (Trails) ──
        COSMETIC_ITEMS.put("dragon_dor", "TrailDragonDOr");
        COSMETIC_ITEMS.put("void_walker", "TrailVoidWalker");
        COSMETIC_ITEMS.put("phoenix_reborn", "TrailPhoenixReborn");
        COSMETIC_ITEMS.put("ghost_specter", "TrailGhostSpecter");
        COSMETIC_ITEMS.put("crystal_storm", "TrailCrystalStorm");
        COSMETIC_ITEMS.put("phantom_step", "TrailPasFantome");
        COSMETIC_ITEMS.put("ironclad_boots", "TrailBottesCuirassees");
        COSMETIC_ITEMS.put("duskwalker", "TrailMarcheDeLAube");
        COSMETIC_ITEMS.put("blazepath", "TrailCheminEmbrase");
        COSMETIC_ITEMS.put("frostglide", "TrailGlisseDeGlace");
        COSMETIC_ITEMS.put("voidstrider", "TrailMarcheurDuVide");
        COSMETIC_ITEMS.put("thornwalker", "TrailMarcheurDEpines");
        COSMETIC_ITEMS.put("stormtreads", "TrailBottesDeTempete");
        COSMETIC_ITEMS.put("nether_sole", "TrailSemellesDuNether");
        COSMETIC_ITEMS.put("celestial_stride", "TrailFouleeCeleste");

        // ── Familiers (Pets) ──
        COSMETIC_ITEMS.put("mini_dolphin", "PetMiniDauphin");
        COSMETIC_ITEMS.put("pokedoll_bulbasaur", "PetBulbizarre");
        COSMETIC_ITEMS.put("pokedoll_ivysaur", "PetHerbizarre");
        COSMETIC_ITEMS.put("pokedoll_venusaur", "PetFlorizarre");
        COSMETIC_ITEMS.put("pokedoll_charmander", "PetSalameche");
        COSMETIC_ITEMS.put("pokedoll_squirtle", "PetCarapuce");
        COSMETIC_ITEMS.put("pokedoll_wartortle", "PetCarabaffe");
        COSMETIC_ITEMS.put("pokedoll_blastoise", "PetTortank");
        COSMETIC_ITEMS.put("pokedoll_eevee", "PetEvoli");
        COSMETIC_ITEMS.put("pokedoll_gengar", "PetEctoplasma");
        COSMETIC_ITEMS.put("pokedoll_snorlax", "PetRonflex");
        COSMETIC_ITEMS.put("pokedoll_mimikyu", "PetMimiqui");
        COSMETIC_ITEMS.put("pokedoll_riolu", "PetRiolu");
        COSMETIC_ITEMS.put("pokedoll_kyogre", "PetKyogre");
        COSMETIC_ITEMS.put("pokedoll_gholdengo", "PetGholdengo");
        COSMETIC_ITEMS.put("pokedoll_treecko", "PetArcko");
        COSMETIC_ITEMS.put("pokedoll_rowlet", "PetBrindibou");
        COSMETIC_ITEMS.put("pokedoll_drifloon", "PetBaudrive");
        COSMETIC_ITEMS.put("pokedoll_spheal", "PetObalie");
        COSMETIC_ITEMS.put("pokedoll_wooper", "PetUpah");
        COSMETIC_ITEMS.put("pokedoll_quagsire", "PetMaraiste");

        COSMETIC_ITEMS.put("cubee_good", "PetCubeeGentil");
        COSMETIC_ITEMS.put("cubee_evil", "PetCubeeMalefique");
        COSMETIC_ITEMS.put("cubee_fire", "PetCubeeDeFeu");
        COSMETIC_ITEMS.put("cubee_water", "PetCubeeDAeau");
        COSMETIC_ITEMS.put("cubee_grass", "PetCubeeDePlante");
        COSMETIC_ITEMS.put("cubee_stone", "PetCubeeDePierre");
        COSMETIC_ITEMS.put("cubee_tnt", "PetCubeeTNT");
        COSMETIC_ITEMS.put("cubee_skeleton", "PetCubeeSquelette");

        COSMETIC_ITEMS.put("embercub", "PetLionceauDeBraises");
        COSMETIC_ITEMS.put("voidling", "PetNeantin");
        COSMETIC_ITEMS.put("frostfang", "PetCrocDeGivre");
        COSMETIC_ITEMS.put("phantom_pup", "PetChiotFantome");
        COSMETIC_ITEMS.put("stormwing", "PetAileDeTempete");
        COSMETIC_ITEMS.put("hollow_sprite", "PetEspritFollet");
        COSMETIC_ITEMS.put("blazetail", "PetQueueDeFeu");
        COSMETIC_ITEMS.put("lunar_cub", "PetOursLunaire");
        COSMETIC_ITEMS.put("thornshade", "PetOmbreDEpines");
        COSMETIC_ITEMS.put("celestial_wisp", "PetFeuFolletCeleste");

        // ═══════════════════════════════════════════════════════════════
        // Cobblemon Pets
        // ═══════════════════════════════════════════════════════════════

        COSMETIC_ITEMS.put("cobblemon_fletchling", "PetPasserouge");
        COSMETIC_ITEMS.put("cobblemon_fletchling_shiny", "PetPasserougeShiny");
        COSMETIC_ITEMS.put("cobblemon_fletchinder", "PetBraisillon");
        COSMETIC_ITEMS.put("cobblemon_fletchinder_shiny", "PetBraisillonShiny");
        COSMETIC_ITEMS.put("cobblemon_talonflame", "PetFlambusard");
        COSMETIC_ITEMS.put("cobblemon_talonflame_shiny", "PetFlambusardShiny");
        COSMETIC_ITEMS.put("cobblemon_psyduck", "PetPsykokwak");
        COSMETIC_ITEMS.put("cobblemon_psyduck_shiny", "PetPsykokwakShiny");
        COSMETIC_ITEMS.put("cobblemon_shedinja", "PetMunja");
        COSMETIC_ITEMS.put("cobblemon_shedinja_shiny", "PetMunjaShiny");
        COSMETIC_ITEMS.put("cobblemon_ditto", "PetMetamorph");
        COSMETIC_ITEMS.put("cobblemon_ditto_shiny", "PetMetamorphShiny");
        // This value repeats the one used for pokedoll_eevee earlier. Name resolution scans in
        // insertion order and returns the first match, so typing "PetEvoli" yields
        // "pokedoll_eevee"; this entry is reachable only through its key "cobblemon_eevee".
        COSMETIC_ITEMS.put("cobblemon_eevee", "PetEvoli");
        COSMETIC_ITEMS.put("cobblemon_eevee_shiny", "PetEvoliShiny");
        COSMETIC_ITEMS.put("cobblemon_vaporeon", "PetAquali");
        COSMETIC_ITEMS.put("cobblemon_vaporeon_shiny", "PetAqualiShiny");
        COSMETIC_ITEMS.put("cobblemon_jolteon", "PetVoltali");
        COSMETIC_ITEMS.put("cobblemon_jolteon_shiny", "PetVoltaliShiny");
        COSMETIC_ITEMS.put("cobblemon_flareon", "PetPyroli");
        COSMETIC_ITEMS.put("cobblemon_flareon_shiny", "PetPyroliShiny");
        COSMETIC_ITEMS.put("cobblemon_leafeon", "PetPhyllali");
        COSMETIC_ITEMS.put("cobblemon_leafeon_shiny", "PetPhyllaliShiny");
        COSMETIC_ITEMS.put("cobblemon_glaceon", "PetGivrali");
        COSMETIC_ITEMS.put("cobblemon_glaceon_shiny", "PetGivraliShiny");
        COSMETIC_ITEMS.put("cobblemon_sylveon", "PetNymphali");
        COSMETIC_ITEMS.put("cobblemon_sylveon_shiny", "PetNymphaliShiny");
        // Shares its display name with pokedoll_gengar, so the name "PetEctoplasma" resolves to
        // that earlier key; only the key "cobblemon_gengar" reaches this entry.
        COSMETIC_ITEMS.put("cobblemon_gengar", "PetEctoplasma");
        COSMETIC_ITEMS.put("cobblemon_gengar_shiny", "PetEctoplasmaShiny");
        COSMETIC_ITEMS.put("cobblemon_charizard", "PetDracaufeu");
        COSMETIC_ITEMS.put("cobblemon_charizard_shiny", "PetDracaufeuShiny");
        COSMETIC_ITEMS.put("cobblemon_chikorita", "PetGermignon");
        COSMETIC_ITEMS.put("cobblemon_chikorita_shiny", "PetGermignonShiny");
        COSMETIC_ITEMS.put("cobblemon_meganium", "PetMeganium");
        COSMETIC_ITEMS.put("cobblemon_meganium_shiny", "PetMeganiumShiny");
        COSMETIC_ITEMS.put("cobblemon_cyndaquil", "PetHericendre");
        COSMETIC_ITEMS.put("cobblemon_cyndaquil_shiny", "PetHericendreShiny");
        COSMETIC_ITEMS.put("cobblemon_typhlosion", "PetTyphlosion");
        COSMETIC_ITEMS.put("cobblemon_typhlosion_shiny", "PetTyphlosionShiny");
        COSMETIC_ITEMS.put("cobblemon_totodile", "PetKaiminus");
        COSMETIC_ITEMS.put("cobblemon_totodile_shiny", "PetKaiminusShiny");
        COSMETIC_ITEMS.put("cobblemon_feraligatr", "PetAligatueur");
        COSMETIC_ITEMS.put("cobblemon_feraligatr_shiny", "PetAligatueurShiny");
        COSMETIC_ITEMS.put("cobblemon_sceptile", "PetJungko");
        COSMETIC_ITEMS.put("cobblemon_sceptile_shiny", "PetJungkoShiny");
        COSMETIC_ITEMS.put("cobblemon_torchic", "PetPoussifeu");
        COSMETIC_ITEMS.put("cobblemon_torchic_shiny", "PetPoussifeuShiny");
        COSMETIC_ITEMS.put("cobblemon_mudkip", "PetGobou");
        COSMETIC_ITEMS.put("cobblemon_mudkip_shiny", "PetGobouShiny");
        COSMETIC_ITEMS.put("cobblemon_swampert", "PetLaggron");
        COSMETIC_ITEMS.put("cobblemon_swampert_shiny", "PetLaggronShiny");
        COSMETIC_ITEMS.put("cobblemon_turtwig", "PetTortipouss");
        COSMETIC_ITEMS.put("cobblemon_turtwig_shiny", "PetTortipoussShiny");
        COSMETIC_ITEMS.put("cobblemon_torterra", "PetTorterra");
        COSMETIC_ITEMS.put("cobblemon_torterra_shiny", "PetTorterraShiny");
        COSMETIC_ITEMS.put("cobblemon_chimchar", "PetOuisticram");
        COSMETIC_ITEMS.put("cobblemon_chimchar_shiny", "PetOuisticramShiny");
        COSMETIC_ITEMS.put("cobblemon_infernape", "PetSimiabraz");
        COSMETIC_ITEMS.put("cobblemon_infernape_shiny", "PetSimiabrazShiny");
        COSMETIC_ITEMS.put("cobblemon_piplup", "PetTiplouf");
        COSMETIC_ITEMS.put("cobblemon_piplup_shiny", "PetTiploufShiny");
        COSMETIC_ITEMS.put("cobblemon_empoleon", "PetPingoleon");
        COSMETIC_ITEMS.put("cobblemon_empoleon_shiny", "PetPingoleonShiny");
        COSMETIC_ITEMS.put("cobblemon_snivy", "PetVipelierre");
        COSMETIC_ITEMS.put("cobblemon_snivy_shiny", "PetVipelierreShiny");
        COSMETIC_ITEMS.put("cobblemon_serperior", "PetMajaspic");
        COSMETIC_ITEMS.put("cobblemon_serperior_shiny", "PetMajaspicShiny");
        COSMETIC_ITEMS.put("cobblemon_tepig", "PetGruikui");
        COSMETIC_ITEMS.put("cobblemon_tepig_shiny", "PetGruikuiShiny");
        COSMETIC_ITEMS.put("cobblemon_emboar", "PetRoitiflam");
        COSMETIC_ITEMS.put("cobblemon_emboar_shiny", "PetRoitiflamShiny");
        COSMETIC_ITEMS.put("cobblemon_oshawott", "PetMoustillon");
        COSMETIC_ITEMS.put("cobblemon_oshawott_shiny", "PetMoustillonShiny");
        COSMETIC_ITEMS.put("cobblemon_samurott", "PetClamiral");
        COSMETIC_ITEMS.put("cobblemon_samurott_shiny", "PetClamiralShiny");
        COSMETIC_ITEMS.put("cobblemon_chespin", "PetMarisson");
        COSMETIC_ITEMS.put("cobblemon_chespin_shiny", "PetMarissonShiny");
        COSMETIC_ITEMS.put("cobblemon_chesnaught", "PetBlindepique");
        COSMETIC_ITEMS.put("cobblemon_chesnaught_shiny", "PetBlindepiqueShiny");
        COSMETIC_ITEMS.put("cobblemon_fennekin", "PetFeunnec");
        COSMETIC_ITEMS.put("cobblemon_fennekin_shiny", "PetFeunnecShiny");
        COSMETIC_ITEMS.put("cobblemon_delphox", "PetGoupelin");
        COSMETIC_ITEMS.put("cobblemon_delphox_shiny", "PetGoupelinShiny");
        COSMETIC_ITEMS.put("cobblemon_froakie", "PetGrenousse");
        COSMETIC_ITEMS.put("cobblemon_froakie_shiny", "PetGrenousseShiny");
        COSMETIC_ITEMS.put("cobblemon_decidueye", "PetArcheduc");
        COSMETIC_ITEMS.put("cobblemon_decidueye_shiny", "PetArcheducShiny");
        COSMETIC_ITEMS.put("cobblemon_litten", "PetFlamiaou");
        COSMETIC_ITEMS.put("cobblemon_litten_shiny", "PetFlamiaouShiny");
        COSMETIC_ITEMS.put("cobblemon_incineroar", "PetFelinferno");
        COSMETIC_ITEMS.put("cobblemon_incineroar_shiny", "PetFelinfernoShiny");
        COSMETIC_ITEMS.put("cobblemon_popplio", "PetOtaquin");
        COSMETIC_ITEMS.put("cobblemon_popplio_shiny", "PetOtaquinShiny");
        COSMETIC_ITEMS.put("cobblemon_primarina", "PetOratoria");
        COSMETIC_ITEMS.put("cobblemon_primarina_shiny", "PetOratoriaShiny");
        COSMETIC_ITEMS.put("cobblemon_grookey", "PetOuistempo");
        COSMETIC_ITEMS.put("cobblemon_grookey_shiny", "PetOuistempoShiny");
        COSMETIC_ITEMS.put("cobblemon_rillaboom", "PetGorythmic");
        COSMETIC_ITEMS.put("cobblemon_rillaboom_shiny", "PetGorythmicShiny");
        COSMETIC_ITEMS.put("cobblemon_scorbunny", "PetFlambino");
        COSMETIC_ITEMS.put("cobblemon_scorbunny_shiny", "PetFlambinoShiny");
        COSMETIC_ITEMS.put("cobblemon_cinderace", "PetPyrobut");
        COSMETIC_ITEMS.put("cobblemon_cinderace_shiny", "PetPyrobutShiny");
        COSMETIC_ITEMS.put("cobblemon_sobble", "PetLarmeleon");
        COSMETIC_ITEMS.put("cobblemon_sobble_shiny", "PetLarmeleonShiny");
        COSMETIC_ITEMS.put("cobblemon_inteleon", "PetLezargus");
        COSMETIC_ITEMS.put("cobblemon_inteleon_shiny", "PetLezargusShiny");
        COSMETIC_ITEMS.put("cobblemon_sprigatito", "PetPoussacha");
        COSMETIC_ITEMS.put("cobblemon_sprigatito_shiny", "PetPoussachaShiny");
        COSMETIC_ITEMS.put("cobblemon_meowscarada", "PetMiascarade");
        COSMETIC_ITEMS.put("cobblemon_meowscarada_shiny", "PetMiascaradeShiny");
        COSMETIC_ITEMS.put("cobblemon_fuecoco", "PetChochodile");
        COSMETIC_ITEMS.put("cobblemon_fuecoco_shiny", "PetChochodileShiny");
        COSMETIC_ITEMS.put("cobblemon_skeledirge", "PetFlamigator");
        COSMETIC_ITEMS.put("cobblemon_skeledirge_shiny", "PetFlamigatorShiny");
        COSMETIC_ITEMS.put("cobblemon_quaxly", "PetCoiffeton");
        COSMETIC_ITEMS.put("cobblemon_quaxly_shiny", "PetCoiffetonShiny");
        COSMETIC_ITEMS.put("cobblemon_quaquaval", "PetPalmaval");
        COSMETIC_ITEMS.put("cobblemon_quaquaval_shiny", "PetPalmavalShiny");
        COSMETIC_ITEMS.put("cobblemon_togepi", "PetTogepi");
        COSMETIC_ITEMS.put("cobblemon_togepi_shiny", "PetTogepiShiny");
        COSMETIC_ITEMS.put("cobblemon_pichu", "PetPichu");
        COSMETIC_ITEMS.put("cobblemon_pichu_shiny", "PetPichuShiny");
        COSMETIC_ITEMS.put("cobblemon_vulpix", "PetGoupix");
        COSMETIC_ITEMS.put("cobblemon_vulpix_shiny", "PetGoupixShiny");
        COSMETIC_ITEMS.put("cobblemon_teddiursa", "PetTeddiursa");
        COSMETIC_ITEMS.put("cobblemon_teddiursa_shiny", "PetTeddiursaShiny");
        COSMETIC_ITEMS.put("cobblemon_wooloo", "PetMoumouton");
        COSMETIC_ITEMS.put("cobblemon_wooloo_shiny", "PetMoumoutonShiny");
        COSMETIC_ITEMS.put("cobblemon_morpeko", "PetMorpeko");
        COSMETIC_ITEMS.put("cobblemon_morpeko_shiny", "PetMorpekoShiny");
        COSMETIC_ITEMS.put("cobblemon_dedenne", "PetDedenne");
        COSMETIC_ITEMS.put("cobblemon_dedenne_shiny", "PetDedenneShiny");
        COSMETIC_ITEMS.put("cobblemon_zorua", "PetZorua");
        COSMETIC_ITEMS.put("cobblemon_zorua_shiny", "PetZoruaShiny");
        COSMETIC_ITEMS.put("cobblemon_yamper", "PetVoltoutou");
        COSMETIC_ITEMS.put("cobblemon_yamper_shiny", "PetVoltoutouShiny");
        COSMETIC_ITEMS.put("cobblemon_tinkatink", "PetForgerette");
        COSMETIC_ITEMS.put("cobblemon_tinkatink_shiny", "PetForgeretteShiny");

        COSMETIC_ITEMS.put("pika_hat", "PikaHat");

        // Unique Hats
        COSMETIC_ITEMS.put("onyx_league_crown", "OnyxLeagueCrown");

        // Accents are folded during resolution, so typing "Tenue Dorée" in quotes cleans to
        // "tenuedoree", matches "TenueDoree" and returns "skin_gold".
        COSMETIC_ITEMS.put("skin_red", "TenueRouge");
        COSMETIC_ITEMS.put("skin_blue", "TenueBleue");
        COSMETIC_ITEMS.put("skin_gold", "TenueDoree");

        // ── Items à ajouter au Sac à dos (Backpack) ──
        BACKPACK_ITEMS.put("badge_case", "PorteBadges");
        BACKPACK_ITEMS.put("pokephone", "PokePhone");
        BACKPACK_ITEMS.put("mysterious_chip", "PuceMysterieuse");
        BACKPACK_ITEMS.put("crypto_key", "CryptoKey");
        BACKPACK_ITEMS.put("arena_temp_key", "CleDAreneTemporaire");
        BACKPACK_ITEMS.put("arena_magnetic_card", "CarteMagnetiqueDArene");
        BACKPACK_ITEMS.put("arena_ocarina", "OcarinaDArene");

        // XP Chips (multiplier chips & Global chips)
        BACKPACK_ITEMS.put("x1.5_xp_chip_30m", "XPChipx1530m");
        // These keys contain dots, which an unquoted Brigadier string accepts, so
        // "x1.5_xp_chip_30m" can be typed as is. The cleaned name "XPChipx1530m" resolves to the
        // same key.
        BACKPACK_ITEMS.put("x1.5_xp_chip_2h", "XPChipx152h");
        BACKPACK_ITEMS.put("x1.5_xp_chip_4h", "XPChipx154h");

        BACKPACK_ITEMS.put("x2_xp_chip_30m", "XPChipx230m");
        BACKPACK_ITEMS.put("x2_xp_chip_2h", "XPChipx22h");
        BACKPACK_ITEMS.put("x2_xp_chip_4h", "XPChipx24h");

        BACKPACK_ITEMS.put("x3_xp_chip_30m", "XPChipx330m");
        BACKPACK_ITEMS.put("x3_xp_chip_2h", "XPChipx32h");
        BACKPACK_ITEMS.put("x3_xp_chip_4h", "XPChipx34h");

        // Global chips follow the same scheme: the cleaned name "GlobalXPChipx24h" lowercases to
        // "globalxpchipx24h" and resolves to "global_x2_xp_chip_4h".
        BACKPACK_ITEMS.put("global_x2_xp_chip_4h", "GlobalXPChipx24h");
        BACKPACK_ITEMS.put("global_x2_xp_chip_8h", "GlobalXPChipx28h");

        // ── Musiques (Babinski) ──
        BACKPACK_ITEMS.put("velneza:babinski.music.216_ma_came", "Babinski216MaCame");
        // Keys in this group contain ':', which an unquoted Brigadier string does not accept, so
        // the raw key must be quoted. Typing the cleaned display name, e.g. "BabinskiVillage14",
        // needs no quotes and resolves to the key.
        BACKPACK_ITEMS.put("velneza:babinski.music.gazo_haine_and_sex", "BabinskiGazoHaineSex");
        BACKPACK_ITEMS.put("velneza:babinski.music.kerchak_calme_toi", "BabinskiKerchakCalmeToi");
        BACKPACK_ITEMS.put("velneza:babinski.music.la_feve_finis_les", "BabinskiLaFeveFinisLes");
        BACKPACK_ITEMS.put("velneza:babinski.music.pull_up_avec_mes_slime", "BabinskiPullUpAvecMesSlime");
        BACKPACK_ITEMS.put("velneza:babinski.music.sensation_v3", "BabinskiSensationV3");
        BACKPACK_ITEMS.put("velneza:babinski.music.tayc_room_69", "BabinskiTaycRoom69");
        BACKPACK_ITEMS.put("velneza:babinski.music.vald_prozaczopixan_reloaded", "BabinskiValdProzaczopixanReloaded");
        BACKPACK_ITEMS.put("velneza:babinski.music.yvnnis_presidentiel", "BabinskiYvnnisPresidentiel");
        BACKPACK_ITEMS.put("velneza:babinski.music.village14", "BabinskiVillage14");
    }

    // Nom lisible d'un cosmétique, ou null si l'ID est inconnu
    public static String getCosmeticName(String itemId) {
        // Exact, case-sensitive lookup only. Unlike resolveCosmeticId, it does not fold case, does
        // not match display names and does not search BACKPACK_ITEMS.
        return COSMETIC_ITEMS.get(itemId);
    }

    /**
     * Adds a listener to the command-registration event. The trees are built only when that event
     * fires, once for each dispatcher it supplies.
     */
    public static void register() {
        CommandRegistrationCallback.EVENT.register((dispatcher, registryAccess, environment) -> {
            // Each call builds a fresh node tree, so both labels accept exactly the same
            // subcommands and share no node objects.
            registerCommand(dispatcher, "dresseur");
            registerCommand(dispatcher, "dresseurs");
        });
    }

    /**
     * Builds one root literal with three branches: dressing give, item give with an optional
     * quantity, and lvl (global or per expertise). Every executes handler reads its arguments,
     * hands the work to checkAdminAndRun and returns 1 at once, before any backend answer. The
     * outcome is therefore only ever reported by chat messages.
     */
    private static void registerCommand(CommandDispatcher<class_2168> dispatcher, String label) {
        dispatcher.register(
                class_2170.method_9247(label)
                        .requires(src -> {
                            // Joueurs : niveau de permission 4
                            var entity = src.method_9228();
                            // Brigadier evaluates this requirement before the node can be used or
                            // suggested. A source whose entity is a class_3222 must pass
                            // method_9259(4). Any other source passes here and is let through
                            // again by the non-player branch of checkAdminAndRun.
                            if (entity instanceof class_3222 player) {
                                return src.method_9259(4);
                            }
                            return true; // Autorisé pour console / command blocks
                        })
                        // ── dressing give — cosmétiques ──
                        .then(class_2170.method_9247("dressing")
                                .then(class_2170.method_9247("give")
                                        .then(class_2170.method_9244("player", class_2186.method_9305())
                                                .then(class_2170.method_9244("itemId",
                                                        StringArgumentType.string())
                                                        .suggests(
                                                                (context, builder) -> suggestItems(context, builder))
                                                        .executes(context -> {
                                                            // Arguments are read now, while the command runs,
                                                            // because the action built below may run later from
                                                            // a future's callback.
                                                            class_2168 source = context.getSource();
                                                            class_3222 target = class_2186.method_9315(context,
                                                                    "player");
                                                            String itemId = StringArgumentType.getString(context,
                                                                    "itemId");
                                                            // Maps whatever was typed to a key. "cowboy_hat"
                                                            // stays as it is, and "Chapeau de Fête" (quoted)
                                                            // becomes "party_hat". Unknown text is passed on
                                                            // unchanged, so the unlock request is still sent
                                                            // with it.
                                                            String resolvedId = resolveCosmeticId(itemId);

                                                            // The action may run immediately or only after the
                                                            // role lookup completes. If the role check refuses,
                                                            // executeGive is never called.
                                                            checkAdminAndRun(source,
                                                                    () -> executeGive(source, target, resolvedId));
                                                            return 1;
                                                        })))))
                        // ── item give — items du sac à dos ──
                        .then(class_2170.method_9247("item")
                                .then(class_2170.method_9247("give")
                                        .then(class_2170.method_9244("player", class_2186.method_9305())
                                                .then(class_2170.method_9244("itemId",
                                                        StringArgumentType.string())
                                                        .suggests((context, builder) -> suggestBackpackItems(context,
                                                                builder))
                                                        .executes(context -> {
                                                            // Same argument reading as in the dressing branch.
                                                            // This handler serves the form without a quantity;
                                                            // the nested handler below repeats the reads plus
                                                            // one more.
                                                            class_2168 source = context.getSource();
                                                            class_3222 target = class_2186.method_9315(context,
                                                                    "player");
                                                            String itemId = StringArgumentType.getString(context,
                                                                    "itemId");
                                                            // Uses the same resolver, which also covers backpack
                                                            // keys and names. "PorteBadges" cleans to
                                                            // "portebadges", matches no cosmetic name, then
                                                            // matches badge_case's name and returns
                                                            // "badge_case".
                                                            String resolvedId = resolveCosmeticId(itemId);

                                                            // Without the quantity argument, the short form
                                                            // always gives exactly one.
                                                            checkAdminAndRun(source,
                                                                    () -> executeItemGive(source, target, resolvedId, 1));
                                                            return 1;
                                                        })
                                                        .then(class_2170.method_9244("quantity",
                                                                IntegerArgumentType.integer(1))
                                                                .executes(context -> {
                                                                    // Brigadier runs only the executes of the deepest
                                                                    // matched node, so this handler, not the one above,
                                                                    // serves commands that include a quantity.
                                                                    class_2168 source = context.getSource();
                                                                    class_3222 target = class_2186.method_9315(context,
                                                                            "player");
                                                                    String itemId = StringArgumentType
                                                                            .getString(context, "itemId");
                                                                    String resolvedId = resolveCosmeticId(itemId);
                                                                    // IntegerArgumentType.integer(1) makes Brigadier
                                                                    // reject values below 1 while parsing, so this
                                                                    // handler never sees a zero or negative quantity.
                                                                    int qty = IntegerArgumentType.getInteger(context,
                                                                            "quantity");

                                                                    checkAdminAndRun(source, () -> executeItemGive(
                                                                            source, target, resolvedId, qty));
                                                                        return 1;
                                                                    }))))))
                        // ── lvl — système d'expertises ──
                        .then(class_2170.method_9247("lvl")
                                // lvl global give <player> <xp> → Ajoute de l'XP Globale
                                .then(class_2170.method_9247("global")
                                        .then(class_2170.method_9247("give")
                                                .then(class_2170.method_9244("player", class_2186.method_9305())
                                                        .then(class_2170.method_9244("xp",
                                                                IntegerArgumentType.integer(1))
                                                                .executes(context -> {
                                                                    class_2168 source = context.getSource();
                                                                    class_3222 target = class_2186.method_9315(context,
                                                                            "player");
                                                                    // The same minimum of 1 applies to xp, so both lvl
                                                                    // branches only ever add positive amounts.
                                                                    int xp = IntegerArgumentType.getInteger(context,
                                                                            "xp");

                                                                    // The global branch sends type "global" with a null
                                                                    // domain. executeGrantXp also uses the type to
                                                                    // choose the label of its feedback.
                                                                    checkAdminAndRun(source, () -> executeGrantXp(
                                                                            source, target, xp, "global", null));
                                                                        return 1;
                                                                    })))))
                                // lvl <expertise> give <player> <xp> → Ajoute de l'XP à une expertise
                                .then(class_2170.method_9244("expertise", StringArgumentType.string())
                                        .suggests((context, builder) -> suggestExpertises(context, builder))
                                        .then(class_2170.method_9247("give")
                                                .then(class_2170.method_9244("player", class_2186.method_9305())
                                                        .then(class_2170.method_9244("xp",
                                                                IntegerArgumentType.integer(1))
                                                                .executes(context -> {
                                                                    // Reached only when the word after lvl is not
                                                                    // "global". Brigadier prefers a matching literal
                                                                    // over an argument, so "lvl global give ..." always
                                                                    // goes to the branch above.
                                                                    class_2168 source = context.getSource();
                                                                    String expertise = StringArgumentType.getString(
                                                                            context,
                                                                            "expertise");

                                                                    // "dresseur" est envoyé comme "dresseur_pro"
                                                                    String finalExpertise = expertise;
                                                                    // The comparison ignores case, so "Dresseur" also
                                                                    // becomes "dresseur_pro". Every other value is
                                                                    // forwarded exactly as typed, case included.
                                                                    if ("dresseur".equalsIgnoreCase(expertise)) {
                                                                        finalExpertise = "dresseur_pro";
                                                                    }

                                                                    class_3222 target = class_2186.method_9315(context,
                                                                            "player");
                                                                    int xp = IntegerArgumentType.getInteger(context,
                                                                            "xp");

                                                                    // finalExpertise is reassigned above, so it is not
                                                                    // effectively final and the lambda cannot capture
                                                                    // it; this copy can be captured.
                                                                    final String fExpertise = finalExpertise;
                                                                    checkAdminAndRun(source, () -> executeGrantXp(
                                                                            source, target, xp, "expertise",
                                                                            fExpertise));
                                                                        return 1;
                                                                    })))))));
    }

    // ── Résolution des IDs et suggestions auto-complétion ──

    public static String toOneWordNoSpecial(String name) {
        // Null yields an empty string, so callers can lowercase and compare the result without a
        // null check.
        if (name == null)
            return "";
        // NFD splits an accented letter into its base letter plus a combining mark, e.g. "ê" into
        // "e" and a circumflex; the next line removes those marks. "Chapeau de Fête" thus becomes
        // "Chapeau de Fete" before punctuation and spaces are dropped.
        String normalized = java.text.Normalizer.normalize(name, java.text.Normalizer.Form.NFD);
        normalized = normalized.replaceAll("[\\p{InCombiningDiacriticalMarks}]", "");
        // Spaces, underscores, dots, colons, apostrophes and any non-Latin letters are removed, so
        // "x1.5_xp" becomes "x15xp" and "Chapeau de Fete" becomes "ChapeaudeFete". A string made
        // only of such characters becomes empty. Case is kept; callers lowercase the result
        // themselves.
        normalized = normalized.replaceAll("[^a-zA-Z0-9]", "");
        return normalized;
    }

    /**
     * Tries in order: the exact cosmetic key, the cosmetic key ignoring case, the cosmetic display
     * name after cleaning, then the same three passes over BACKPACK_ITEMS. The first hit returns a
     * key. If nothing matches, the input comes back unchanged, so callers cannot tell a resolved
     * key from an unknown value. Each call scans and re-cleans every entry.
     */
    public static String resolveCosmeticId(String input) {
        if (input == null || input.isEmpty())
            return input;
        // Direct ID match
        if (COSMETIC_ITEMS.containsKey(input))
            return input;
        // Ignore case ID
        for (String key : COSMETIC_ITEMS.keySet()) {
            // Iteration follows insertion order, so if two keys differ only by case, the earlier
            // one is returned.
            if (key.equalsIgnoreCase(input))
                return key;
        }
        // Match by cleaned name
        String normalizedInput = toOneWordNoSpecial(input).toLowerCase();
        for (java.util.Map.Entry<String, String> entry : COSMETIC_ITEMS.entrySet()) {
            String cleanName = toOneWordNoSpecial(entry.getValue()).toLowerCase();
            // The first match in insertion order wins. When two entries share a display name, only
            // the earlier key is reachable by name; the later one is reachable only by its key.
            if (cleanName.equals(normalizedInput)) {
                return entry.getKey();
            }
        }

        // BACKPACK items too
        if (BACKPACK_ITEMS.containsKey(input))
            return input;
        for (String key : BACKPACK_ITEMS.keySet()) {
            if (key.equalsIgnoreCase(input))
                return key;
        }
        for (java.util.Map.Entry<String, String> entry : BACKPACK_ITEMS.entrySet()) {
            String cleanName = toOneWordNoSpecial(entry.getValue()).toLowerCase();
            if (cleanName.equals(normalizedInput)) {
                return entry.getKey();
            }
        }

        // Unresolved input is returned untouched, which leaves the backend to accept or reject it.
        return input;
    }

    private static java.util.concurrent.CompletableFuture<com.mojang.brigadier.suggestion.Suggestions> suggestExpertises(
            com.mojang.brigadier.context.CommandContext<class_2168> context,
            com.mojang.brigadier.suggestion.SuggestionsBuilder builder) {
        return net.minecraft.class_2172.method_9265(EXPERTISES, builder);
    }

    /**
     * For each cosmetic entry, offers the key when it starts with the typed prefix, with the
     * cleaned name as tooltip. It also offers the cleaned name when that matches, with the key as
     * tooltip. Both tests ignore case. With "petc" typed, suggestions include "PetCarapuce"
     * (tooltip "pokedoll_squirtle") and the "PetCubee" names; with nothing typed, every key and
     * name is offered.
     */
    private static java.util.concurrent.CompletableFuture<com.mojang.brigadier.suggestion.Suggestions> suggestItems(
            com.mojang.brigadier.context.CommandContext<class_2168> context,
            com.mojang.brigadier.suggestion.SuggestionsBuilder builder) {
        // getRemaining is the text typed so far for this argument. Lowercasing it once means each
        // comparison only has to lowercase the candidate.
        String remaining = builder.getRemaining().toLowerCase();
        for (java.util.Map.Entry<String, String> entry : COSMETIC_ITEMS.entrySet()) {
            String id = entry.getKey();
            // Cleaned once per entry and reused for both the tooltip and the name test.
            String cleanedName = toOneWordNoSpecial(entry.getValue());
            // Suggest on ID
            if (id.toLowerCase().startsWith(remaining)) {
                builder.suggest(id, net.minecraft.class_2561.method_43470(cleanedName));
            }
            // Suggest on cleaned Name
            if (!cleanedName.equalsIgnoreCase(id) && cleanedName.toLowerCase().startsWith(remaining)) {
                // Accepting a name suggestion inserts the cleaned name, which resolveCosmeticId
                // maps back to the key. Either suggestion therefore gives the same result, except
                // for shared names, which map back to the earlier key.
                builder.suggest(cleanedName, net.minecraft.class_2561.method_43470(id));
            }
        }
        // Suggestions are collected synchronously; buildFuture wraps the finished list in an
        // already completed future.
        return builder.buildFuture();
    }

    /**
     * Same two-way, case-insensitive prefix matching as suggestItems, over BACKPACK_ITEMS. The
     * cleaned names drop colons, so they can be typed without quotes where a raw key containing
     * ':' cannot.
     */
    private static java.util.concurrent.CompletableFuture<com.mojang.brigadier.suggestion.Suggestions> suggestBackpackItems(
            com.mojang.brigadier.context.CommandContext<class_2168> context,
            com.mojang.brigadier.suggestion.SuggestionsBuilder builder) {
        String remaining = builder.getRemaining().toLowerCase();
        for (java.util.Map.Entry<String, String> entry : BACKPACK_ITEMS.entrySet()) {
            String id = entry.getKey();
            String cleanedName = toOneWordNoSpecial(entry.getValue());
            // Suggest on ID
            if (id.toLowerCase().startsWith(remaining)) {
                builder.suggest(id, net.minecraft.class_2561.method_43470(cleanedName));
            }
            // Suggest on cleaned Name
            if (!cleanedName.equalsIgnoreCase(id) && cleanedName.toLowerCase().startsWith(remaining)) {
                // resolveCosmeticId maps an accepted name back to its backpack key when the
                // command runs.
                builder.suggest(cleanedName, net.minecraft.class_2561.method_43470(id));
            }
        }
        return builder.buildFuture();
    }

    /**
     * A second gate, run after Brigadier's requirement. A player source either matches one
     * hard-coded name and runs the action at once, or gets a progress message and waits for
     * DressingApiClient.checkStaffRole. Any other source runs the action immediately. The action
     * runs at most once, and never on refusal.
     */
    private static void checkAdminAndRun(class_2168 source, Runnable action) {
        // Only a class_3222 entity takes the role path; a null entity or any other type falls to
        // the final else and runs the action.
        var entity = source.method_9228();
        if (entity instanceof class_3222 adminPlayer) {
            String adminUuid = adminPlayer.method_5845();
            String adminName = adminPlayer.method_5477().getString();

            // Player301 works independently of the website
            if ("Player301".equals(adminName)) {
                // This name check is case-sensitive and skips the role lookup entirely, running
                // the action synchronously.
                action.run();
                return;
            }

            // Verify role on Panel Website
            source.method_9226(() -> net.minecraft.class_2561.method_43470("Vérification des permissions...")
                    .method_27692(net.minecraft.class_124.field_1080), false);
            // Only a role equal to "Admin", ignoring case, runs the action; a null or any other
            // role gets the refusal. If the future completes exceptionally, the thenAccept body
            // never runs, so neither the action nor an error message follows the progress message.
            DressingApiClient.getInstance().checkStaffRole(adminUuid).thenAccept(role -> {
                if ("Admin".equalsIgnoreCase(role)) {
                    // Runs on whichever thread completes the role future, or on this one if the
                    // future is already complete. The give methods therefore cannot assume they
                    // run on the command's thread.
                    action.run();
                } else {
                    source.method_9213(
                            net.minecraft.class_2561.method_43470(
                                    "Vous n'avez pas le rôle 'Admin' sur le panel pour cette commande."));
                }
            });
        } else {
            // Si c'est la console ou un commandblock, on autorise automatiquement
            action.run();
        }
    }

    /**
     * Sends the grant through DressingApiClient.grantXp and reacts when it answers. On success it
     * sends feedback to the source, then reward notices to the target if found, then tries a
     * client-side sync; otherwise it sends an error. type is "global" or "expertise", and domain
     * is null for global.
     */
    private static void executeGrantXp(class_2168 source, class_3222 target, int xp, String type, String domain) {
        String targetUuid = target.method_5845();
        String targetName = target.method_5477().getString();

        // Console and command blocks send an empty admin id. A player admin's method_5845 value is
        // sent with dashes removed and lowercased, so "AB-cd" would become "abcd".
        String adminUuid = "";
        if (source.method_9228() instanceof class_3222 adminPlayer) {
            adminUuid = adminPlayer.method_5845().replace("-", "").toLowerCase();
        }

        DressingApiClient.getInstance()
                .grantXp(targetUuid, targetName, xp, type, domain, adminUuid)
                .thenAccept(response -> {
                    // A null response counts as failure, the same as success being false.
                    if (response != null && response.success) {
                        // Example: type "expertise" with domain "farmer" and xp 50 gives the label
                        // "XP Expertise (farmer)", so the feedback reads "Ajout de 50 XP Expertise
                        // (farmer) pour" followed by the target's name.
                        final String label = "global".equals(type) ? "XP Global" : "XP Expertise (" + domain + ")";
                        source.method_9226(() -> net.minecraft.class_2561.method_43470("Ajout de ")
                                .method_10852(net.minecraft.class_2561.method_43470(String.valueOf(xp))
                                        .method_27692(net.minecraft.class_124.field_1060))
                                .method_27693(" " + label + " pour ")
                                .method_10852(net.minecraft.class_2561.method_43470(targetName)
                                        .method_27692(net.minecraft.class_124.field_1054))
                                .method_27693("."), true);

                        // Msg à target
                        class_3222 localPlayer = source.method_9211().method_3760().method_14602(target.method_5667());
                        // The target is looked up again by its method_5667 value through
                        // method_9211().method_3760().method_14602. A null result skips all reward
                        // notices but not the feedback already sent.
                        if (localPlayer != null) {
                            // Prepended to every reward notice below.
                            String prefix = "§7[OnyxVelneZa] ";
                            // Notices are sent only when the flag is true and the list is
                            // non-null. Each list entry yields one message, so a repeated type
                            // produces a repeated notice.
                            if (response.rewards_available && response.available_reward_types != null) {
                                for (String rtype : response.available_reward_types) {
                                    // A case-insensitive match on "GENERAL" picks the Battle Pass
                                    // message; every other type is treated as an expertise name.
                                    if ("GENERAL".equalsIgnoreCase(rtype)) {
                                        localPlayer.method_7353(net.minecraft.class_2561.method_43470(
                                                prefix
                                                        + "§a🎁 Nouvelles récompenses disponibles dans votre Battle Pass !"),
                                                false);
                                    } else {
                                        // Uppercases the first character and turns underscores
                                        // into spaces in the rest: "safari_hunter" → "Safari
                                        // hunter" and "dresseur_pro" → "Dresseur pro". Other
                                        // characters keep their case.
                                        String domainName = rtype.substring(0, 1).toUpperCase()
                                                + rtype.substring(1).replace("_", " ");
                                        localPlayer.method_7353(net.minecraft.class_2561.method_43470(
                                                prefix
                                                        + "§a🎁 Nouvelles récompenses disponibles pour votre Expertise "
                                                        + domainName + " !"),
                                                false);
                                    }
                                }
                            }
                        }

                        // Force the phone data sync when running on the client
                        try {
                            // The environment check means the reflective lookup is tried only in a
                            // client environment. The class and its static forceSync method are
                            // found by name at run time, and any failure, such as the class being
                            // absent, is swallowed so it cannot affect a grant that already
                            // succeeded.
                            if (net.fabricmc.loader.api.FabricLoader.getInstance()
                                    .getEnvironmentType() == net.fabricmc.api.EnvType.CLIENT) {
                                Class.forName("net.velneza.client.phone.PhoneDataManager")
                                        .getMethod("forceSync").invoke(null);
                            }
                        } catch (Exception ignored) {
                        }
                    } else {
                        // Also reached on a null response; the message is the same whatever the
                        // cause.
                        source.method_9213(
                                net.minecraft.class_2561.method_43470(
                                        "Erreur lors de l'ajout d'XP. Vérifiez l'expertise (si applicable)."));
                    }
                });
    }

    /**
     * Asks DressingApiClient.unlockItem to unlock the resolved key for the target, then messages
     * both the source and the target on success. The key, not the display name, appears in both
     * messages. The target object is the one parsed when the command ran.
     */
    private static void executeGive(class_2168 source, class_3222 target, String itemId) {
        String targetUuid = target.method_5845();
        String targetName = target.method_5477().getString();

        // The returned future's value is tested directly as the success flag; the handler runs on
        // whatever thread completes it.
        DressingApiClient.getInstance()
                .unlockItem(targetUuid, targetName, itemId)
                .thenAccept(success -> {
                    if (success) {
                        source.method_9226(() -> net.minecraft.class_2561.method_43470("L'item cosméstique '")
                                .method_10852(net.minecraft.class_2561.method_43470(itemId)
                                        .method_27692(net.minecraft.class_124.field_1075))
                                .method_27693("' a été débloqué pour ")
                                .method_10852(net.minecraft.class_2561.method_43470(targetName)
                                        .method_27692(net.minecraft.class_124.field_1054))
                                .method_27693("."), true);

                        // Sent to the parsed target directly, without looking the player up again
                        // as executeGrantXp does.
                        target.method_7353(net.minecraft.class_2561.method_43470("Vous avez reçu un nouveau cosmétique : ")
                                .method_10852(net.minecraft.class_2561.method_43470(itemId)
                                        .method_27692(net.minecraft.class_124.field_1075))
                                .method_27693(" ! (Vérifiez votre menu Dressing)"), false);
                    } else {
                        // The reported id is the resolved key, or the raw input when it matched
                        // nothing, which helps spot a mistyped id.
                        source.method_9213(
                                net.minecraft.class_2561.method_43470(
                                        "Erreur serveur lors du déblocage de l'item. Vérifiez l'ID: " + itemId));
                    }
                });
    }

    /**
     * Gives a backpack item through ItemBackendClient's callback API rather than a future. The
     * target's method_5845 value is sent with dashes removed and lowercased. quantity is at least
     * 1, since both call sites pass either 1 or a parsed value with that minimum.
     */
    private static void executeItemGive(class_2168 source, class_3222 target, String itemId, int quantity) {
        String targetUuid = target.method_5845().replace("-", "").toLowerCase();

        ItemBackendClient.get().giveBackpackItem(targetUuid, itemId, quantity, null, success -> {
            // The callback body is re-posted through method_9211().execute(...), so both messages
            // are sent from that executor rather than from the thread that ran the callback.
            source.method_9211().execute(() -> {
                if (success) {
                    // The target's name is read when the reply arrives, not when the command ran.
                    source.method_9226(() -> net.minecraft.class_2561.method_43470("L'item de sac à dos '")
                            .method_10852(net.minecraft.class_2561.method_43470(itemId)
                                    .method_27692(net.minecraft.class_124.field_1075))
                            .method_27693("' (qté: " + quantity + ") a été donné à ")
                            .method_10852(net.minecraft.class_2561.method_43470(target.method_5477().getString())
                                    .method_27692(net.minecraft.class_124.field_1054))
                            .method_27693("."), true);
                } else {
                    // The same message covers every reason the callback reports false.
                    source.method_9213(
                            net.minecraft.class_2561.method_43470("Échec du don backend pour l'item : " + itemId));
                }
            });
        });
    }
}
