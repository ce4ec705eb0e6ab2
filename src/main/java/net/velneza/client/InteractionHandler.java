/*
 * Registers two Fabric interaction callbacks, one for entities and one for blocks, that turn
 * right-clicks into scripted arena trial events: dialogue screens, puzzle screens, sounds, warp
 * commands and progress flags. Each callback first drops clicks when world.field_9236 is false,
 * when the hand is not class_1268.field_5808, or when a screen is already open. It then lets
 * StructureBindingClient claim the click and walks an ordered chain of checks in which the first
 * matching branch returns. Progress lives in static fields of ArenaQuestState and
 * LeagueSideMenuScreen, and branches are gated on flags that earlier branches set, so each arena
 * has a required order of clicks.
 */
package net.velneza.client;

import net.fabricmc.fabric.api.event.player.UseBlockCallback;
import net.fabricmc.fabric.api.event.player.UseEntityCallback;
import net.velneza.arena.LegacyArenaRuntime;
import net.velneza.arena.gui.ArenaReceptionistScreen;
import net.velneza.client.gui.LeagueDialogueScreen;
import net.velneza.client.gui.LeagueEnigmaScreen;
import net.velneza.client.gui.LeagueGlyphPuzzleScreen;
import net.velneza.client.gui.LeagueSideMenuScreen;
import net.velneza.client.gui.OnyxOsScreen;
import net.velneza.client.sign.WarpSigns;
import net.velneza.data.Dialogue;
import net.minecraft.class_1268;
import net.minecraft.class_1269;
import net.minecraft.class_1534;
import net.minecraft.class_1657;
import net.minecraft.class_2185;
import net.minecraft.class_2246;
import net.minecraft.class_2478;
import net.minecraft.class_2561;
import net.minecraft.class_2573;
import net.minecraft.class_2586;
import net.minecraft.class_2625;
import net.minecraft.class_2680;
import net.minecraft.class_310;
import net.minecraft.class_3417;
import net.minecraft.class_7923;
import net.minecraft.class_8242;

public class InteractionHandler {

    /**
     * Read again on every click, so a language change applies to the next dialogue that opens.
     */
    private static boolean isEnglish() {
        return net.velneza.util.LanguageUtil.isEnglish();
    }

    /**
     * Time of the last warp sign click that sent a command, in epoch milliseconds. It is shared by
     * all signs, so the cooldown is global rather than per sign. Starting at 0 means the first
     * click passes the check.
     */
    private static long lastWarpSignClickMs = 0;
    /**
     * Minimum gap between two warp commands. For example, clicks at 1000 ms and 1500 ms are 500 ms
     * apart, which is under 750, so the second click is consumed without sending anything.
     */
    private static final long WARP_SIGN_COOLDOWN_MS = 750;

    /** Destination de /warp portée par un panneau (null si ce n'est pas un panneau de warp). */
    private static String warpTokenOf(class_2625 sign, class_1657 player) {
        // The face chosen by method_49834 is read first and the other face is the fallback. A
        // token written on either side therefore works, and the face the player is looking at wins
        // when both sides carry one.
        boolean front = sign.method_49834(player);
        String token = firstWarpToken(sign.method_49843(front));
        return token != null ? token : firstWarpToken(sign.method_49843(!front));
    }

    /**
     * Reads the four lines of one face as plain strings and passes them to WarpSigns.tokenOf,
     * whose result is returned unchanged. A null face gives null, and the caller treats null as no
     * warp.
     */
    private static String firstWarpToken(class_8242 text) {
        if (text == null) return null;
        String[] lines = new String[4];

        for (int i = 0; i < 4; i++) {
            class_2561 line = text.method_49859(i, false);
            // Missing lines become empty strings, so tokenOf always receives four non-null
            // entries.
            lines[i] = line == null ? "" : line.getString();
        }
        return WarpSigns.tokenOf(lines);
    }

    /**
     * Accepts exactly nine banner names. The caller derives the arena id from the name, and null
     * returns false. Unnamed banners reach this method as an empty string, which also returns
     * false.
     */
    private static boolean isArenaBanner(String name) {
        if (name == null) return false;
        return name.equals("pierre_menu") || name.equals("sol_menu") || name.equals("roche_menu") ||
               name.equals("plante_menu") || name.equals("vol_menu")  || name.equals("normal_menu") ||
               name.equals("insect_menu") || name.equals("poison_menu") || name.equals("dragon_menu");
    }

    /**
     * Each call adds another pair of listeners to the global events. Calling it more than once
     * would run every handler more than once per click.
     */
    public static void register() {

        // Only paintings get trial logic here. Any other entity ends with class_1269.field_5811
        // unless StructureBindingClient claims it.
        UseEntityCallback.EVENT.register((player, world, hand, entity, hitResult) -> {
            // Only main-hand clicks are processed. The callback can fire for each hand, and
            // skipping the other hand keeps one click from running the quest logic twice.
            if (!world.field_9236 || hand != class_1268.field_5808) return class_1269.field_5811;
            // Clicks made while a screen is open are ignored, so a second dialogue cannot stack
            // over one already showing.
            if (class_310.method_1551().field_1755 != null) return class_1269.field_5811;

            // StructureBindingClient gets the first chance at the click. When it returns true,
            // none of the painting checks run.
            if (net.velneza.arena.StructureBindingClient.handleEntity(entity)) return class_1269.field_5812;

            if (entity instanceof class_1534 painting) {
                // Takes the path of the painting variant's registry key, for example 'skeleton'. A
                // variant with no key yields an empty string, which matches neither branch below.
                String variantPath = painting.method_43404().method_40230()
                        .map(k -> k.method_29177().method_12832()).orElse("");
                boolean isEn = isEnglish();
                // First Ground step. The 'skeleton' painting can be read once per trial. Setting
                // solTableauRead unlocks the Teddiursa dialogue in the block callback, and later
                // clicks on this painting fall through to field_5811.
                if (variantPath.equals("skeleton") && LeagueSideMenuScreen.enEpreuve && LegacyArenaRuntime.shouldHandle("arena_sol") && !ArenaQuestState.solTableauRead) {
                    ArenaQuestState.solTableauRead = true;
                    player.method_5783(class_3417.field_15119, 1.0f, 1.0f);
                    String[] fr = {"Vous trouvez de anciennes gravures sur le mur.", "L'Arène Sol demande trois épreuves.", "Dextérité, Sagesse, Vigilance."};
                    String[] en = {"You find ancient engravings on the wall.", "The Ground Arena requires three trials.", "Dexterity, Wisdom, Vigilance."};
                    Dialogue dial = Dialogue.createDialogue("none", isEn?"Ancient Engravings":"Gravures Anciennes", isEn?en:fr);
                    class_310 client = class_310.method_1551();
                    // The screen is opened through client.execute rather than directly inside the
                    // event callback.
                    client.execute(() -> client.method_1507(new LeagueDialogueScreen(dial)));
                    return class_1269.field_5812;
                }
                // Second Ground step. The 'creebet' painting responds only after solNpcTalked is
                // set. solEnigmaViewed is not changed in this file, so the intro dialogue keeps
                // showing until other code sets it; after that, a click goes straight to
                // LeagueEnigmaScreen.
                if (variantPath.equals("creebet") && LeagueSideMenuScreen.enEpreuve && LegacyArenaRuntime.shouldHandle("arena_sol") && ArenaQuestState.solNpcTalked) {
                    if (!ArenaQuestState.solEnigmaViewed) {
                        player.method_5783(class_3417.field_15119, 1.0f, 1.0f);
                        String[] fr = {"Un panneau avec des symboles étranges.", "Vous le regardez..."};
                        String[] en = {"A panel with strange symbols.", "You gaze at it..."};
                        Dialogue dial = Dialogue.createDialogue("none", isEn?"Strange Panel":"Panneau Mystérieux", isEn?en:fr);
                        class_310 client = class_310.method_1551();
                        client.execute(() -> client.method_1507(new LeagueDialogueScreen(dial) {
                            // Overriding method_25419 chains the enigma screen after the dialogue
                            // closes. It is queued through execute again, so closing the intro
                            // leads straight into the puzzle.
                            @Override public void method_25419() { super.method_25419(); field_22787.execute(() -> field_22787.method_1507(new LeagueEnigmaScreen())); }
                        }));
                    } else {
                        class_310.method_1551().execute(() -> class_310.method_1551().method_1507(new LeagueEnigmaScreen()));
                    }
                    return class_1269.field_5812;
                }
            }
            // Any other painting variant, or an unmet trial condition, passes the click on
            // unchanged.
            return class_1269.field_5811;
        });

        // One ordered chain in which every branch returns, so position decides precedence. For
        // example, a 'sol_glyph_' sign during the Ground trial is handled before the general
        // warp-sign check further down.
        UseBlockCallback.EVENT.register((player, world, hand, hitResult) -> {
            // Same hand, side and open-screen gates as the entity callback.
            if (!world.field_9236 || hand != class_1268.field_5808) return class_1269.field_5811;
            if (class_310.method_1551().field_1755 != null) return class_1269.field_5811;

            // A block claimed by StructureBindingClient skips every check below.
            if (net.velneza.arena.StructureBindingClient.handleBlock(hitResult.method_17777())) return class_1269.field_5812;

            // The block state is read once and reused by every check below.
            class_2680 blockState = world.method_8320(hitResult.method_17777());
            boolean isEn = isEnglish();

            // field_16330 blocks play two roles depending on the trial. In Ground, once vigilance
            // has started, they open the glyph puzzle; in the Flying arena they show a dialogue;
            // otherwise the click falls through.
            if (blockState.method_27852(class_2246.field_16330) && LeagueSideMenuScreen.enEpreuve) {
                if (LegacyArenaRuntime.shouldHandle("arena_sol") && ArenaQuestState.solVigilanceStarted) {
                    class_310.method_1551().execute(() -> class_310.method_1551().method_1507(new LeagueGlyphPuzzleScreen()));
                    // field_5814 ends the interaction here. The poison door branch below uses the
                    // same value and its own comment marks it as cancelling the block's normal
                    // use.
                    return class_1269.field_5814;
                }
                // activeArenaId is called with .equals, so it must not be null whenever enEpreuve
                // is true, or this line throws NullPointerException.
                if (LeagueSideMenuScreen.activeArenaId.equals("arena_vol")) {
                    String[] fr = { "J'aime tellement l'eau chaude !", "Mais J'arrête pas de mourir quand je rentre dedans", "Tu peux m'aider ?" };
                    String[] en = { "I love Hot Water so much !", "But I keep dying once I'm in", "Can you help me ?" };
                    Dialogue dial = Dialogue.createDialogue("groomych", isEn?"Goomy":"Mucuscule", isEn?en:fr);
                    class_310.method_1551().execute(() -> class_310.method_1551().method_1507(new LeagueDialogueScreen(dial)));
                    return class_1269.field_5812;
                }
            }

            // Format attendu : "sol_glyph_1" ... "sol_glyph_5"
            if (blockState.method_26204() instanceof class_2478 && LeagueSideMenuScreen.enEpreuve && LegacyArenaRuntime.shouldHandle("arena_sol")) {
                // Only the front text's first line is read here. Warp sign lookup below, by
                // contrast, checks both faces and all four lines.
                class_2586 be = world.method_8321(hitResult.method_17777());
                if (be instanceof class_2625 sign) {
                    class_8242 frontText = sign.method_49853();
                    if (frontText != null && frontText.method_49859(0, false) != null) {
                        String firstLine = frontText.method_49859(0, false).getString().trim();
                        // After trimming, the suffix is parsed, for example 'sol_glyph_3' gives 3.
                        // Ids outside 1..5 fall through without a dialogue, and non-numeric
                        // suffixes do the same because the exception is ignored.
                        if (firstLine.startsWith("sol_glyph_") && ArenaQuestState.solVigilanceStarted) {
                            try {
                                int glyphId = Integer.parseInt(firstLine.substring("sol_glyph_".length()));
                                if (glyphId >= 1 && glyphId <= 5) {
                                    // isNew is read before the add. A second click on the same
                                    // glyph therefore plays the quieter sound and shows the
                                    // 'reread' text.
                                    boolean isNew = !ArenaQuestState.solGlyphsFound.contains(glyphId);
                                    ArenaQuestState.solGlyphsFound.add(glyphId);
                                    if (isNew) player.method_5783(net.velneza.sound.ModSounds.FINDITEM_POKE, 1.0f, 1.0f);
                                    else player.method_5783(class_3417.field_15119, 0.6f, 1.0f);
                                    String[] PieceFr = { "Fragment de CAR", "Fragment de CHA", "Fragment de CROK", "Fragment de TERRE", "Fragment de SABLE" };
                                    String[] PieceEn = { "Piece of CAR", "Piece of CHA", "Piece of CROK", "Piece of EARTH", "Piece of SAND" };
                                    // glyphId-1 maps ids 1..5 onto the five-entry arrays. The
                                    // range check above keeps the index in bounds, for example
                                    // glyph 4 gives index 3.
                                    String text = isEn ? (isNew ? "You found a fragment: " : "You reread the fragment: ") + PieceEn[glyphId-1]
                                                      : (isNew ? "Vous avez trouvé un fragment : " : "Vous relisez le fragment : ") + PieceFr[glyphId-1];
                                    // The second line shows solGlyphsFound.size() after this
                                    // click, for example 'Collected: 3/5'.
                                    Dialogue dial = Dialogue.createDialogue("none", isEn ? "Glyph Fragment" : "Fragment de Glyphe",
                                        new String[]{ text, (isEn?"Collected: ":"Collectés : ") + ArenaQuestState.solGlyphsFound.size() + "/5" });
                                    class_310.method_1551().execute(() -> class_310.method_1551().method_1507(new LeagueDialogueScreen(dial)));
                                    return class_1269.field_5812;
                                }
                            } catch (Exception ignored) {}
                        }
                        // Needs at least 8 flowers. Setting planteLabyrinthSignRead stops
                        // Ogerpon's thank-you branch and enables the labyrinth-finish branch
                        // further down.
                        if (firstLine.equals("sol_pannel_epr") && LeagueSideMenuScreen.enEpreuve && LeagueSideMenuScreen.activeArenaId.equals("arena_plante") && ArenaQuestState.planteFlowersFound.size() >= 8) {
                            ArenaQuestState.planteLabyrinthSignRead = true;
                            String[] fr = { "Bienvenue dans le Labyrinthe Végétal.", "Traversez-le pour atteindre le Champion." };
                            String[] en = { "Welcome to the Vegetal Labyrinth.", "Traverse it to reach the Champion." };
                            Dialogue dial = Dialogue.createDialogue("none", isEn?"Labyrinth Sign":"Panneau Labyrinthe", isEn?en:fr);
                            class_310.method_1551().execute(() -> class_310.method_1551().method_1507(new LeagueDialogueScreen(dial)));
                            return class_1269.field_5812;
                        }
                    }
                }
            }

            // Sneaking skips this branch so the click reaches normal sign use. A sign whose text
            // carries no warp token also falls through.
            if (blockState.method_26204() instanceof class_2478 && !player.method_5715()) {
                class_2586 signBe = world.method_8321(hitResult.method_17777());
                if (signBe instanceof class_2625 warpSign) {
                    String warp = warpTokenOf(warpSign, player);
                    if (warp != null) {
                        // Only the difference between timestamps is compared, so the zero starting
                        // value lets the first click pass.
                        long now = System.currentTimeMillis();
                        // anti double-envoi
                        if (now - lastWarpSignClickMs >= WARP_SIGN_COOLDOWN_MS) {
                            // The timestamp is updated only when a command is actually sent, so
                            // clicks inside the window do not extend it.
                            lastWarpSignClickMs = now;
                            class_310 mc = class_310.method_1551();
                            mc.execute(() -> {
                                // The player and its field_3944 are checked again when the task
                                // runs, since either may be null at that point. The command text
                                // has no leading slash, for example token 'spawn' sends 'warp
                                // spawn'.
                                if (mc.field_1724 != null && mc.field_1724.field_3944 != null) {
                                    mc.field_1724.field_3944.method_45731("warp " + warp);
                                }
                            });
                            player.method_5783(class_3417.field_15015.comp_349(), 0.6f, 1.4f);
                        }
                        // field_5812 is returned even during the cooldown, so a fast second click
                        // is consumed instead of reaching the sign.
                        return class_1269.field_5812;
                    }
                }
            }

            // The banner's custom name selects the action. Both block checks are accepted, so
            // banners of either listed block kind work.
            if (blockState.method_26204() instanceof class_2185 || blockState.method_27852(class_2246.field_10154)) {
                class_2586 be = world.method_8321(hitResult.method_17777());
                if (be instanceof class_2573 banner) {
                    // An unnamed banner gets an empty name, which matches none of the names below.
                    String customName = banner.method_5797() != null ? banner.method_5797().getString() : "";

                    if (isArenaBanner(customName)) {
                        // The arena id is built from the banner name, for example 'poison_menu'
                        // gives 'arena_poison'.
                        String id = "arena_" + customName.replace("_menu", "");
                        class_310.method_1551().execute(() -> class_310.method_1551().method_1507(new ArenaReceptionistScreen(id)));
                        return class_1269.field_5812;
                    }
                    // This is an exact, case-sensitive match that includes the accented character.
                    if (customName.equals("pokéteach_pc")) {
                        class_310.method_1551().execute(() -> class_310.method_1551().method_1507(new OnyxOsScreen()));
                        return class_1269.field_5812;
                    }

                    // --- Boutons de l'épreuve Vol ---
                    if (customName.startsWith("vol_epreuve_button_") && LeagueSideMenuScreen.enEpreuve && LeagueSideMenuScreen.activeArenaId.equals("arena_vol")) {
                        // The number after 'vol_epreuve_button_' is parsed as an int. A
                        // non-numeric suffix throws, the exception is swallowed, and the click
                        // continues to the later checks.
                        try {
                            // On extrait le numéro du nom de la bannière
                            String numStr = customName.substring("vol_epreuve_button_".length());
                            int id = Integer.parseInt(numStr);

                            // Only the first click on each button id counts. A repeated button is
                            // not returned here, so it falls through to the remaining checks.
                            if (!ArenaQuestState.hasFoundButton(id)) {
                                ArenaQuestState.onButtonFound(id); // On sauvegarde l'ID !
                                player.method_5783(class_3417.field_14791, 1.0f, 1.0f);
                                player.method_5783(net.velneza.sound.ModSounds.BUTTON_CLICK, 1.0f, 1.0f);

                                // The count is compared with == 5, so the title and level-up sound
                                // play on the click that brings the count to five and not on later
                                // ones.
                                if (ArenaQuestState.getButtonsFoundCount() == 5) {
                                    class_310 c = class_310.method_1551();
                                    c.field_1705.method_34004(class_2561.method_43470(isEn ? "§6§lTrial Complete" : "§6§lEpreuve Terminée"));
                                    if (c.field_1724 != null) c.field_1724.method_5783(net.velneza.sound.ModSounds.LVLUP_SOUND, 1.0f, 1.0f);
                                }
                                return class_1269.field_5812;
                            }
                        } catch (Exception ignored) {}
                    }

                    // ── L_png_myst ──
                    if (customName.equals("l_png_myst")) {
                        // Starts LeagueCouncilDialogue directly, with no trial or arena gate.
                        LeagueCouncilDialogue.startDialogue(class_310.method_1551());
                        return class_1269.field_5812;
                    }


                    // ── Fleurs rares arène Plante ──────────────────────────────
                    if (customName.startsWith("plante_flower_")
                            && LeagueSideMenuScreen.enEpreuve
                            && LeagueSideMenuScreen.activeArenaId.equals("arena_plante")
                            && ArenaQuestState.planteOgerponTalked) {
                        try {
                            // For example 'plante_flower_6' gives 6. Parse errors are swallowed,
                            // and the click falls through.
                            int id = Integer.parseInt(customName.substring("plante_flower_".length()));
                            // A flower already found falls through silently. Only a new id is
                            // added and counted toward the eight that Ogerpon asks for.
                            if (!ArenaQuestState.planteFlowersFound.contains(id)) {
                                ArenaQuestState.planteFlowersFound.add(id);
                                player.method_5783(net.velneza.sound.ModSounds.FINDITEM_POKE, 1.0f, 1.0f);
                                String[] fr = { "Tsubaki", "Houstonie blanche", "Rose", "Tulipe orange", "Tulipe rouge", "Allium", "Bleuet", "Tulipe blanche" };
                                String[] en = { "Camellia", "Azure Bluet", "Rose", "Orange Tulip", "Red Tulip", "Allium", "Cornflower", "White Tulip" };
                                // Ids 1..8 take a name through index id-1. Any other id is still
                                // added and counted but is shown as '???'.
                                String name = (id >= 1 && id <= 8) ? (isEn ? en[id-1] : fr[id-1]) : "???";
                                Dialogue dial = Dialogue.createDialogue("none", isEn?"Rare Flower":"Fleur Rare",
                                        new String[]{ (isEn?"You found a Rare Flower: ":"Vous avez trouvé une Fleur Rare : ") + name });
                                class_310.method_1551().execute(() -> class_310.method_1551().method_1507(new LeagueDialogueScreen(dial)));
                                return class_1269.field_5812;
                            }
                        } catch (Exception ignored) {}
                    }
                }
            }

            // Ground path step. The field_10494 block opens the path once, after solEnigmaViewed,
            // and solPathOpened then enables Teddiursa's second dialogue below.
            if (blockState.method_27852(class_2246.field_10494) && LeagueSideMenuScreen.enEpreuve && LegacyArenaRuntime.shouldHandle("arena_sol") && ArenaQuestState.solEnigmaViewed && !ArenaQuestState.solPathOpened) {
                ArenaQuestState.solPathOpened = true;
                player.method_5783(class_3417.field_14567, 1.0f, 1.0f);
                player.method_5783(net.velneza.sound.ModSounds.LVLUP_SOUND, 1.0f, 1.0f);
                return class_1269.field_5812;
            }

            // First Teddiursa talk. It requires solTableauRead and sets solNpcTalked, which
            // unlocks the 'creebet' painting in the entity callback.
            if ((blockState.method_27852(class_2246.field_46282) || blockState.method_27852(class_2246.field_10147)) && LeagueSideMenuScreen.enEpreuve && LegacyArenaRuntime.shouldHandle("arena_sol") && ArenaQuestState.solTableauRead && !ArenaQuestState.solNpcTalked) {
                ArenaQuestState.solNpcTalked = true;
                String[] fr = { "Une énergie mystérieuse m'attire ici.", "Pourrais-tu aller voir pour moi ?" };
                String[] en = { "A mysterious energy draws me here.", "Could you go take a look for me?" };
                Dialogue dial = Dialogue.createDialogue("teddyursa_dial", "Teddiursa", isEn?en:fr);
                class_310.method_1551().execute(() -> class_310.method_1551().method_1507(new LeagueDialogueScreen(dial)));
                return class_1269.field_5812;
            }
            // Second Teddiursa talk, available once the path is open. It sets solVigilanceStarted,
            // which enables the glyph signs and the field_16330 puzzle.
            if ((blockState.method_27852(class_2246.field_46282) || blockState.method_27852(class_2246.field_10147)) && LeagueSideMenuScreen.enEpreuve && LegacyArenaRuntime.shouldHandle("arena_sol") && ArenaQuestState.solPathOpened && !ArenaQuestState.solVigilanceStarted) {
                ArenaQuestState.solVigilanceStarted = true;
                String[] fr = { "Wow ! Tu as vu cette énorme trace ?", "Il y a sûrement des indices cachés quelque part !" };
                String[] en = { "Wow! Did you see that huge footprint?", "There must be clues hidden somewhere!" };
                Dialogue dial = Dialogue.createDialogue("teddyursa_dial", "Teddiursa", isEn?en:fr);
                class_310.method_1551().execute(() -> class_310.method_1551().method_1507(new LeagueDialogueScreen(dial)));
                return class_1269.field_5812;
            }

            // The three Ogerpon branches have mutually exclusive conditions, so one click runs at
            // most one of them. For example, after the first talk with 5 flowers the reply reads
            // '(5/8)'. Once planteLabyrinthSignRead is set, clicks on field_10436 fall through.
            if (blockState.method_27852(class_2246.field_10436) && LeagueSideMenuScreen.enEpreuve && LeagueSideMenuScreen.activeArenaId.equals("arena_plante") && !ArenaQuestState.planteOgerponTalked) {
                String[] fr = { "Je sais comment on l'atteint. Mais si je suis ici... c'est pour une autre raison.", "Mon maître m'a envoyée chercher des fleurs rares.", "Si tu m'aides, je t'indique le chemin. Il m'en faudrait 8." };
                String[] en = { "I know how to reach it. But why I'm here... it's for another reason.", "My master sent me to find rare flowers.", "If you help me, I'll show you the way. I need 8." };
                Dialogue dial = Dialogue.createDialogue("ogerpon", "Ogerpon", isEn?en:fr);
                // Set here, so flower banners start counting from this click on.
                ArenaQuestState.planteOgerponTalked = true;
                class_310.method_1551().execute(() -> class_310.method_1551().method_1507(new LeagueDialogueScreen(dial)));
                return class_1269.field_5812;
            }
            if (blockState.method_27852(class_2246.field_10436) && LeagueSideMenuScreen.enEpreuve && LeagueSideMenuScreen.activeArenaId.equals("arena_plante") && ArenaQuestState.planteOgerponTalked && ArenaQuestState.planteFlowersFound.size() < 8) {
                String[] fr = { "Il me manque encore des fleurs (" + ArenaQuestState.planteFlowersFound.size() + "/8)." };
                String[] en = { "I'm still missing flowers (" + ArenaQuestState.planteFlowersFound.size() + "/8)." };
                Dialogue dial = Dialogue.createDialogue("ogerpon", "Ogerpon", isEn?en:fr);
                class_310.method_1551().execute(() -> class_310.method_1551().method_1507(new LeagueDialogueScreen(dial)));
                return class_1269.field_5812;
            }
            if (blockState.method_27852(class_2246.field_10436) && LeagueSideMenuScreen.enEpreuve && LeagueSideMenuScreen.activeArenaId.equals("arena_plante") && ArenaQuestState.planteOgerponTalked && ArenaQuestState.planteFlowersFound.size() >= 8 && !ArenaQuestState.planteLabyrinthSignRead) {
                String[] fr = { "Merci pour les fleurs !", "Le Labyrinthe Végétal se trouve au fond. Lis le panneau à l'entrée." };
                String[] en = { "Thank you for the flowers!", "The Vegetal Labyrinth is at the back. Read the sign at the entrance." };
                Dialogue dial = Dialogue.createDialogue("ogerpon", "Ogerpon", isEn?en:fr);
                class_310.method_1551().execute(() -> class_310.method_1551().method_1507(new LeagueDialogueScreen(dial)));
                return class_1269.field_5812;
            }

            // The same field_10494 block also finishes the Plant trial. The Ground path branch
            // above is checked first, but it needs arena_sol handling.
            if (blockState.method_27852(class_2246.field_10494) && LeagueSideMenuScreen.enEpreuve && LeagueSideMenuScreen.activeArenaId.equals("arena_plante") && ArenaQuestState.planteLabyrinthSignRead && !ArenaQuestState.planteLabyrinthComplete) {
                ArenaQuestState.planteLabyrinthComplete = true;
                player.method_5783(net.velneza.sound.ModSounds.LVLUP_SOUND, 1.0f, 1.0f);
                class_310 c = class_310.method_1551();
                c.field_1705.method_34004(class_2561.method_43470(isEn ? "§6§lTrial Complete" : "§6§lEpreuve Terminée"));
                return class_1269.field_5812;
            }

            if (blockState.method_27852(class_2246.field_46283) && LeagueSideMenuScreen.enEpreuve && LeagueSideMenuScreen.activeArenaId.equals("arena_vol")) {
                String[] fr = { "Bienvenue dans l'arène Vol !", "Active les 5 boutons !" };
                String[] en = { "Welcome to the Flying Arena!", "Activate the 5 buttons!" };
                Dialogue dial = Dialogue.createDialogue("pokecattcheurvol_1", isEn?"Hawlucha":"Brutalibré", isEn?en:fr);
                // Sets npcTalked. The flag is not read anywhere in this file.
                ArenaQuestState.npcTalked = true;
                class_310.method_1551().execute(() -> class_310.method_1551().method_1507(new LeagueDialogueScreen(dial)));
                return class_1269.field_5812;
            }

            // Interactions de l'Arène Poison
            if (LeagueSideMenuScreen.enEpreuve && LeagueSideMenuScreen.activeArenaId.equals("arena_poison")) {
                class_2586 be = world.method_8321(hitResult.method_17777());
                // The block's registry id as 'namespace:path' text, used for substring matches
                // such as 'skull' or 'bookstack'.
                String blockId = class_7923.field_41175.method_10221(blockState.method_26204()).toString();

                // Quand on clique sur la porte (identifiée par son nom "templates:door")
                if (blockId.equals("templates:door") || blockId.contains("templates_door") || (blockState.method_26204().getClass().getSimpleName().contains("DoorBlock") && blockId.contains("templates"))) {
                    // In this file poisonStep moves only from 1 to 2, 5 to 6 and 7 to 8. A door
                    // click at a step other than 0 or 1 falls through to the checks that follow.
                    if (ArenaQuestState.poisonStep == 0) {
                        String[] fr = { "Je dois d'abord ne pas oublier la cassette de mia." };
                        String[] en = { "I must first not forget Mia's cassette." };
                        Dialogue dial = Dialogue.createDialogue("none", "Ethan", isEn?en:fr);
                        class_310.method_1551().execute(() -> class_310.method_1551().method_1507(new LeagueDialogueScreen(dial)));
                        return class_1269.field_5814; // ← cancelCallback : empêche l'ouverture de la porte
                    } else if (ArenaQuestState.poisonStep == 1) {
                        // Moving to step 2 means the next door click falls through rather than
                        // repeating this dialogue.
                        ArenaQuestState.poisonStep = 2;
                        player.method_5783(class_3417.field_14664, 1.0f, 1.0f);
                        String[] fr = { "Cette porte semble mener vers le reste de la maison.", "Je devrais commencer par fouiller la cuisine." };
                        String[] en = { "This door seems to lead to the rest of the house.", "I should start by searching the kitchen." };
                        Dialogue dial = Dialogue.createDialogue("none", "Ethan", isEn?en:fr);
                        class_310.method_1551().execute(() -> class_310.method_1551().method_1507(new LeagueDialogueScreen(dial)));
                        return class_1269.field_5812;
                    }
                }
                // Livre sur la moisissure
                if (blockId.contains("beautify_bookstack") || blockId.contains("bookstack") || blockState.method_27852(class_2246.field_40276)) {
                    // On vérifie qu'on est à la bonne étape
                    if (ArenaQuestState.poisonStep == 5) {
                        // Advancing first means a second click at step 6 shows no dialogue and is
                        // simply consumed by the return below.
                        ArenaQuestState.poisonStep = 6;
                        player.method_5783(class_3417.field_17481, 1.0f, 1.0f);
                        
                        String[] fr = { 
                            "Il y a un livre sur la moisissure. Annoté à la main.", 
                            "Ça me fait penser que dans la salle de bain, il y avait anormalement de la moisissure...", 
                            "C'est vrai que je n'ai pas encore fouillé là-bas, je me suis juste passé un coup d'eau sur le visage. Je devrais regarder." 
                        };
                        String[] en = { 
                            "There's a book on mold. Hand-annotated.", 
                            "It makes me think that in the bathroom, there was an unusual amount of mold...", 
                            "It's true that I haven't searched there yet, I just splashed some water on my face. I should check it out." 
                        };
                        Dialogue dial = Dialogue.createDialogue("none", "Ethan", isEn?en:fr);
                        class_310.method_1551().execute(() -> class_310.method_1551().method_1507(new LeagueDialogueScreen(dial)));
                        return class_1269.field_5812;
                    }
                    // Bookstack clicks are consumed at every step, so outside step 5 nothing is
                    // shown.
                    return class_1269.field_5812; // On empêche d'ouvrir le placard si on n'est pas à la bonne étape
                }
                // Le Crâne
                if (blockState.method_27852(class_2246.field_10481) || blockState.method_27852(class_2246.field_10388) || blockId.contains("skull")) {
                    // Only step 7 advances to step 8 and shows the dialogue.
                    if (ArenaQuestState.poisonStep == 7) {
                        ArenaQuestState.poisonStep = 8;
                        player.method_5783(class_3417.field_21875, 1.0f, 1.0f);
                        
                        String[] fr = { "Le crâne semble regarder quelque chose. Ses orbites sont tournées vers... un point précis du mur." };
                        String[] en = { "The skull seems to be looking at something. Its sockets are turned towards... a specific point on the wall." };
                        Dialogue dial = Dialogue.createDialogue("none", "Ethan", isEn?en:fr);
                        class_310.method_1551().execute(() -> class_310.method_1551().method_1507(new LeagueDialogueScreen(dial)));
                    }
                    // Skull clicks return field_5812 at every step, not only at step 7.
                    return class_1269.field_5812;
                }
            }

            // Any block that matched no branch passes on to other handlers and its normal use.
            return class_1269.field_5811;
        });
    }
}
