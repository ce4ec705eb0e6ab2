/*
 * Runs a client tick listener that drives the Arena Poison quest while a trial is active in
 * "arena_poison". Each tick it checks whether the player is within 50 blocks of either of two
 * centre points, toggling the PoisonFilter boundary effect and an Ethan warning dialogue. It then
 * advances ArenaQuestState.poisonStep when a named quest item turns up in the player's cursor slot
 * or inventory. Quest state changes at once on the tick thread, while the dialogues, sounds and
 * effects are queued with client.execute. A timed spoon sub-sequence runs on its own flag and
 * timer before moving the quest to step 4.
 */
package net.velneza.client;

import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.velneza.client.gui.LeagueDialogueScreen;
import net.velneza.client.gui.LeagueSideMenuScreen;
import net.velneza.util.LanguageUtil;
import net.minecraft.class_1293;
import net.minecraft.class_1294;
import net.minecraft.class_1657;
import net.minecraft.class_1799;
import net.minecraft.class_2960;
import net.minecraft.class_310;
import net.minecraft.class_3417;
import net.minecraft.class_490;
import net.minecraft.class_7923;
import net.minecraft.class_9334;

/**
 * Client-side quest handler for Arena Poison.
 * <p>
 * Handles the boundary filter and warning, quest item detection and the quest dialogues.
 */
public class PoisonQuestHandler {

    /**
     * Time in epoch milliseconds of the last boundary warning. It starts at 0, so the first time
     * the player leaves the zones the warning fires at once.
     */
    private static long lastBoundaryWarningTime = 0;

    /**
     * Each call adds another END_CLIENT_TICK listener, so calling this more than once would run
     * every check below more than once per tick.
     */
    public static void register() {
        ClientTickEvents.END_CLIENT_TICK.register(client -> {
            // Every later step reads field_1724, so the tick does nothing until it is non-null.
            if (client.field_1724 == null) return;

            // Boundary filter + quest tracking in Poison arena
            if (LeagueSideMenuScreen.enEpreuve &&
                "arena_poison".equals(LeagueSideMenuScreen.activeArenaId)) {

                // The language is read once per tick, and both item-name fragments and dialogue
                // lines are picked from it.
                boolean isEn = LanguageUtil.isEnglish();

                // ============================================================================
                // 1. BOUNDARY CHECK + FILTER (two allowed zones, radius 50)
                // ============================================================================
                double dx1 = client.field_1724.method_23317() - 2470.0;
                double dz1 = client.field_1724.method_23321() - (-960.0);
                double dist1Sq = dx1 * dx1 + dz1 * dz1;
                double dx2 = client.field_1724.method_23317() - 27.0;
                double dz2 = client.field_1724.method_23321() - 9.0;
                double dist2Sq = dx2 * dx2 + dz2 * dz2;
                // 2500 is 50 squared, so each zone is a circle of radius 50 around (2470, -960) or
                // (27, 9). For example, x=2510, z=-930 gives 40²+30² = 2500, which is not greater
                // than 2500, so the player is still inside. The effect turns on only when the
                // player is outside both circles.
                if (dist1Sq > 2500 && dist2Sq > 2500) {
                    PoisonFilter.INSTANCE.setBoundaryEffectActive(true);
                    long now = System.currentTimeMillis();
                    // The warning is sent at most once every 10 seconds, and only while field_1755
                    // is null. If field_1755 is set, the attempt is skipped without touching the
                    // timestamp, so a warning can fire as soon as it clears.
                    if (now - lastBoundaryWarningTime > 10000 && client.field_1755 == null) {
                        lastBoundaryWarningTime = now;
                        // The timestamp is written on the tick, before the deferred dialogue
                        // opens, so the following ticks cannot queue a second warning.
                        client.execute(() -> {
                            String[] lines = isEn
                                ? new String[]{"I should go back to the house."}
                                : new String[]{"Je devrais retourner vers la maison."};
                            net.velneza.data.Dialogue dial = net.velneza.data.Dialogue.createDialogue("none", "Ethan", lines);
                            client.method_1507(new LeagueDialogueScreen(dial));
                        });
                    }
                } else {
                    PoisonFilter.INSTANCE.setBoundaryEffectActive(false);
                }

                // ============================================================================
                // 2. QUEST TRACKING
                // ============================================================================

                // Step 0: Waiting for Mia's Cassette
                if (ArenaQuestState.poisonStep == 0) {
                    // Both item ids accept the fragment "Mia" in either language. The check needs
                    // a matching id and a custom name that contains the fragment, so an unnamed
                    // stack of the same item does not count.
                    if (hasQuestItem(client.field_1724, "minecraft:music_disc_11", "cobblemon:dubious_disk", "Mia")) {
                        // The step is advanced before the dialogue is queued through triggerEvent.
                        // Because the step-0 check then fails on later ticks, the event fires only
                        // once.
                        ArenaQuestState.poisonStep = 1;
                        triggerEvent(client, isEn, false, 
                            new String[]{"*You have Recovered Mia's Cassette*", "Perfect, now that I am ready let's explore this house."},
                            new String[]{"*Vous avez Récupéré la Cassette de Mia*", "Parfait, maintenant que je suis prêt explorons cette maison."});
                    }
                }

                // Step 2: Waiting for Human Flesh
                if (ArenaQuestState.poisonStep == 2) {
                    // The name fragment depends on the current language. An item named "Viande
                    // Humaine" is not found while isEn is true, and the reverse also holds.
                    if (hasQuestItem(client.field_1724, "minecraft:rotten_flesh", null, isEn ? "Human Flesh" : "Viande Humaine")) {
                        ArenaQuestState.poisonStep = 3;
                        client.field_1724.method_5783(net.velneza.sound.ModSounds.POISON_SUBTLE_AMBIENT, 1.0f, 1.0f);
                        triggerEvent(client, isEn, true, 
                            new String[]{"It's... no. No, it's not possible. This smell. This texture.", "It makes you feel nauseous. Find the bathroom to wash your face."},
                            new String[]{"C'est... non. Non, c'est pas possible. Cette odeur. Cette texture.", "Cela vous donne la nausée. Trouvez la salle de bain pour vous rincer le visage."});
                        // On top of the amplifier-0 field_5916 that triggerEvent adds, this
                        // applies field_5916 for 400 ticks at amplifier 4 and field_38092 for 100
                        // ticks, straight away on the tick rather than deferred.
                        client.field_1724.method_6092(new class_1293(class_1294.field_5916, 400, 4, false, false, false));
                        client.field_1724.method_6092(new class_1293(class_1294.field_38092, 100, 0, false, false, false));
                    }
                }

                // Step 3: Nausea + Twisted Spoon
                if (ArenaQuestState.poisonStep == 3) {
                    // Keeps field_5916 present while the quest stays at step 3 and the spoon event has not started.
                    if (!ArenaQuestState.poisonSpoonEventActive && !client.field_1724.method_6059(class_1294.field_5916)) {
                        // This runs only while method_6059 reports the effect missing. It re-adds
                        // field_5916 at amplifier 0, not 4, so the stronger effect from step 2 is
                        // not restored once it lapses.
                        client.field_1724.method_6092(new class_1293(class_1294.field_5916, 400, 0, false, false, false));
                    }

                    // Spoon found: clear the nausea and start the spoon event
                    if (!ArenaQuestState.poisonSpoonEventActive && hasQuestItem(client.field_1724, "cobblemon:twisted_spoon", "minecraft:shield", isEn ? "Dirty Spoon" : "Cuillère Sale")) {
                        // The flag is set first, so both step-3 checks skip from the next tick on
                        // even though poisonStep stays 3. Sub-step 0 means the event waits for the
                        // dialogue to close. The current Y is saved as the reference for the
                        // height check in sub-step 3.
                        ArenaQuestState.poisonSpoonEventActive = true;
                        ArenaQuestState.poisonSpoonEventSubStep = 0;
                        ArenaQuestState.poisonSpoonTriggerY = client.field_1724.method_23318();
                        client.field_1724.method_6016(class_1294.field_5916);

                        client.execute(() -> {
                            String[] lr = isEn
                                ? new String[]{"*You find a Twisted Spoon as if someone bent it with their bare hands...*", "I feel better, I should keep searching in the living room."}
                                : new String[]{"*Vous trouvez une Cuillère Tordue comme si quelqu'un l'avait pliée à mains nues...*", "Je me sens mieux, je devrais continuer à chercher dans le salon."};
                            LeagueDialogueScreen dial = new LeagueDialogueScreen(net.velneza.data.Dialogue.createDialogue("none", "Ethan", lr));
                            // Only closing the spoon dialogue moves the event on: sub-step 1 then
                            // waits a further 1000 ms before the knock.
                            dial.setOnCloseAction(() -> {
                                ArenaQuestState.poisonSpoonEventSubStep = 1;
                                ArenaQuestState.poisonSpoonEventTimer = System.currentTimeMillis() + 1000;
                            });
                            client.method_1507(dial);
                        });
                    }
                }

                // Spoon Event
                if (ArenaQuestState.poisonSpoonEventActive) {
                    long now = System.currentTimeMillis();
                    // Sub-steps 1 and 2 each wait for their deadline and for field_1755 to be
                    // null. With a screen open, the transition is held back until it is closed,
                    // however overdue the timer is.
                    if (ArenaQuestState.poisonSpoonEventSubStep == 1 && now >= ArenaQuestState.poisonSpoonEventTimer && client.field_1755 == null) {
                        ArenaQuestState.poisonSpoonEventSubStep = 2;
                        client.field_1724.method_5783(net.velneza.sound.ModSounds.POISON_DOOR_KNOCK, 1.0f, 1.0f);
                        ArenaQuestState.poisonSpoonEventTimer = now + 1000;
                    } else if (ArenaQuestState.poisonSpoonEventSubStep == 2 && now >= ArenaQuestState.poisonSpoonEventTimer && client.field_1755 == null) {
                        // The sub-step is set to 3 before the dialogue is queued, so this branch
                        // cannot queue it twice.
                        ArenaQuestState.poisonSpoonEventSubStep = 3;
                        client.execute(() -> {
                            String[] fr = {"AH c'était quoi ça, je devrais aller vérifier."};
                            String[] en = {"AH what was that, I should go check."};
                            client.method_1507(new LeagueDialogueScreen(net.velneza.data.Dialogue.createDialogue("none", "Ethan", isEn ? en : fr)));
                        });
                    } else if (ArenaQuestState.poisonSpoonEventSubStep == 3) {
                        // The event ends once the player's Y is at least 5 blocks from the saved
                        // trigger height, whether up or down. For example, a trigger Y of 64 and a
                        // current Y of 69 or 59 both pass, and the quest moves to step 4.
                        if (Math.abs(client.field_1724.method_23318() - ArenaQuestState.poisonSpoonTriggerY) >= 5.0) {
                            ArenaQuestState.poisonSpoonEventActive = false;
                            ArenaQuestState.poisonStep = 4; // Go to rose step
                        }
                    }
                }

                // Step 4: Wither Rose
                if (ArenaQuestState.poisonStep == 4) {
                    // Setting step 5 here lets the step-5 block below run on the same tick, so a
                    // clue book already carried is found right away.
                    if (hasQuestItem(client.field_1724, "minecraft:wither_rose", null, isEn ? "Poisonous Rose" : "Rose Vénéneuse")) {
                        ArenaQuestState.poisonStep = 5;
                        triggerEvent(client, isEn, false, 
                            new String[]{"A rose. Fresh. In this house dead for years. How is it possible?", "It reminds me of something... I should go check the books in the library."},
                            new String[]{"Une rose. Fraîche. Dans cette maison morte depuis des années. Comment c'est possible ?", "Elle me rappelle quelque chose... Je devrais aller voir les livres de la bibliothèque."});
                    }
                }

                // Step 5: Indice book
                if (ArenaQuestState.poisonStep == 5 && !ArenaQuestState.poisonIndiceFound) {
                    // Finding the book sets poisonIndiceFound rather than changing poisonStep, so
                    // this block can fire only once while the step stays at 5.
                    if (hasQuestItem(client.field_1724, "minecraft:book", "minecraft:written_book", isEn ? "Clue" : "Indice")) {
                        ArenaQuestState.poisonIndiceFound = true;
                        triggerEvent(client, isEn, false, 
                            new String[]{"You find a small piece of paper slipped between the pages. To find the access to the library, I must find the 24th letter of the alphabet and aim for the heights."},
                            new String[]{"Vous trouvez un petit bout de papier glisser entre les pages. Pour trouver l'accès à la bibliothèque, je dois trouver la 24ème lettre de l'alphabet et viser la hauteur."});
                    }
                }

                // Step 6: Mycotoxic Mushrooms (Moisissure)
                if (ArenaQuestState.poisonStep == 6) {
                    if (hasQuestItem(client.field_1724, "regions_unexplored:mycotoxic_mushrooms", "minecraft:warped_fungus", isEn ? "Mold" : "Moisissure")) {
                        ArenaQuestState.poisonStep = 7;
                        triggerEvent(client, isEn, false, 
                            new String[]{"It's mold. Thick, black, almost alive...", "I should go back to the library, I missed something."},
                            new String[]{"C'est de la moisissure. Épaisse, noire, presque vivante...", "Je devrais retourner à la bibliothèque, j'ai manqué quelque chose."});
                    }
                }

                // Steps 7-8: Lantern
                if (ArenaQuestState.poisonStep == 7 || ArenaQuestState.poisonStep == 8) {
                    // Both step 7 and step 8 accept either lantern id, and the quest jumps
                    // straight to 9.
                    if (hasQuestItem(client.field_1724, "minecraft:lantern", "minecraft:soul_lantern", isEn ? "Mother's Lantern" : "Lanterne de la mère")) {
                        ArenaQuestState.poisonStep = 9;

                        client.execute(() -> {
                            // This does the same as triggerEvent, but also plays
                            // class_3417.field_14567 after LVLUP_SOUND. If field_1755 is set and
                            // is not a class_490, method_7346 is called before the dialogue opens.
                            if (client.field_1755 != null && !(client.field_1755 instanceof class_490)) {
                                client.field_1724.method_7346();
                            }
                            client.field_1724.method_5783(net.velneza.sound.ModSounds.LVLUP_SOUND, 0.35f, 1.0f);
                            client.field_1724.method_5783(class_3417.field_14567, 1.0f, 1.0f);
                            String[] en = {"There it is. The lantern. It's still warm. Someone lit it recently.", "After everything I've been through in this house... I have a little urge. What if I went to the loo?"};
                            String[] fr = {"Voilà. La lanterne. Elle est encore chaude. Quelqu'un l'a allumée récemment.", "Après tout ce que j'ai traversé dans cette maison... j'ai une petite envie. Et si j'allais au petit coin ?"};
                            net.velneza.data.Dialogue dial = net.velneza.data.Dialogue.createDialogue("none", "Ethan", isEn ? en : fr);
                            client.method_1507(new LeagueDialogueScreen(dial));
                        });
                    }
                }
            }
        });
    }

    /**
     * All the work is deferred to the client thread through client.execute. The effect added when
     * addNausea is set is field_5916 for 400 ticks at amplifier 0. The caller has already advanced
     * the quest step before this is queued.
     */
    private static void triggerEvent(class_310 client, boolean isEn, boolean addNausea, String[] linesEn, String[] linesFr) {
        client.execute(() -> {
            if (client.field_1755 != null && !(client.field_1755 instanceof class_490)) {
                client.field_1724.method_7346();
            }
            client.field_1724.method_5783(net.velneza.sound.ModSounds.LVLUP_SOUND, 0.35f, 1.0f);
            if (addNausea) {
                client.field_1724.method_6092(new class_1293(class_1294.field_5916, 400, 0, false, false, false));
            }
            String[] lines = isEn ? linesEn : linesFr;
            net.velneza.data.Dialogue dial = net.velneza.data.Dialogue.createDialogue("none", "Ethan", lines);
            client.method_1507(new LeagueDialogueScreen(dial));
        });
    }

    /**
     * Checks the stack under the cursor of field_7512 first, then every slot index from 0 to
     * method_5439()-1. It returns true on the first match and false if no stack matches.
     */
    private static boolean hasQuestItem(class_1657 player, String id1, String id2, String targetNameFragment) {
        // Scan the stack held by the cursor
        class_1799 cursorStack = player.field_7512.method_34255();
        if (checkStack(cursorStack, id1, id2, targetNameFragment)) return true;

        // Scan the whole player inventory (including hotbar)
        for (int i = 0; i < player.method_31548().method_5439(); i++) {
            // Only the first matching stack is needed, so the loop returns early rather than
            // counting items.
            class_1799 stack = player.method_31548().method_5438(i);
            if (checkStack(stack, id1, id2, targetNameFragment)) return true;
        }
        return false;
    }

    private static boolean checkStack(class_1799 stack, String id1, String id2, String targetNameFragment) {
        // Null or empty stacks never match.
        if (stack == null || stack.method_7960()) return false;
        class_2960 id = class_7923.field_41178.method_10221(stack.method_7909());
        String idStr = id.toString();
        // The registry id string, such as "minecraft:rotten_flesh", must equal id1 exactly, or id2
        // when id2 is not null.
        if (idStr.equals(id1) || (id2 != null && idStr.equals(id2))) {
            if (stack.method_57826(class_9334.field_49631)) {
                String customName = stack.method_57824(class_9334.field_49631).getString();
                // The match ignores case and accepts a substring. For example, a custom name
                // "Mia's Cassette" contains "mia", which matches the fragment "Mia".
                if (customName.toLowerCase().contains(targetNameFragment.toLowerCase())) {
                    return true;
                }
            }
        }
        return false;
    }
}
