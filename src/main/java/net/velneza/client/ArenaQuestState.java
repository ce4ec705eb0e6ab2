/*
 * Holds client-side arena quest progress as static flags, counters and integer sets. Other code
 * reads and writes these directly, and reset returns them to their defaults.
 */
package net.velneza.client;

import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class ArenaQuestState {
    // --- Quête Bouton ---
    public static boolean npcTalked = false;
    /**
     * This set is private and filled only through onButtonFound, so it holds each of the ids 1 to
     * 5 at most once.
     */
    private static final Set<Integer> buttonsFound = ConcurrentHashMap.newKeySet();
    public static final int TOTAL_BUTTONS = 5;

    // --- Quête Sol ---
    public static boolean insectIntroPlayed      = false;
    public static boolean solTableauRead         = false;
    public static boolean solNpcTalked          = false;
    public static boolean solEnigmaViewed       = false;
    public static boolean hasTranslationSlate   = false;
    public static boolean solPathOpened         = false;
    public static String slateNotes = "";

    public static boolean solVigilanceStarted = false;

    // --- Quête Sol : glyphes ---
    public static final int TOTAL_GLYPHS = 5;
    /**
     * Unlike buttonsFound, this set is public and mutable, and callers add to it directly with no
     * range check here.
     */
    public static Set<Integer> solGlyphsFound = ConcurrentHashMap.newKeySet();
    public static boolean solGlyphPuzzleComplete = false;
    public static boolean solNameEntered = false;
    /**
     * Five slots, each null until filled. reset swaps in a new array, so a reference kept from
     * before still shows the old contents.
     */
    public static Integer[] puzzleSlots = new Integer[5];

    // --- Quête Plante ---
    public static boolean planteOgerponTalked = false;
    public static final int TOTAL_FLOWERS = 8;
    /**
     * Like solGlyphsFound, this set is public; nothing here ties its contents to TOTAL_FLOWERS.
     */
    public static Set<Integer> planteFlowersFound = ConcurrentHashMap.newKeySet();
    public static boolean planteLabyrinthSignRead = false;
    public static boolean planteLabyrinthComplete = false;

    // --- Quête Poison ---
    /** Étape atteinte ; à partir de 3 le joueur peut se faufiler (voir canPoisonSneak). */
    public static int poisonStep = 0;
    public static boolean poisonIndiceFound = false;
    public static boolean poisonSpoonEventActive = false;
    public static long poisonSpoonEventTimer = 0;
    public static int poisonSpoonEventSubStep = 0;
    public static double poisonSpoonTriggerY = 0;

    /**
     * Calls disable on PoisonFilter.INSTANCE first, then puts every non-constant field back to its
     * declared starting value.
     */
    public static void reset() {
        net.velneza.client.PoisonFilter.INSTANCE.disable();
        npcTalked = false;
        buttonsFound.clear();
        insectIntroPlayed = false;
        solTableauRead = false;
        solNpcTalked = false;
        solEnigmaViewed = false;
        hasTranslationSlate = false;
        solPathOpened = false;
        slateNotes = "";
        solVigilanceStarted = false;
        solGlyphsFound.clear();
        solGlyphPuzzleComplete = false;
        solNameEntered = false;
        puzzleSlots = new Integer[5];
        planteOgerponTalked = false;
        planteFlowersFound.clear();
        planteLabyrinthSignRead = false;
        planteLabyrinthComplete = false;
        poisonStep = 0;
        poisonIndiceFound = false;
        poisonSpoonEventActive = false;
        poisonSpoonEventTimer = 0;
        poisonSpoonEventSubStep = 0;
        poisonSpoonTriggerY = 0;
    }

    public static boolean canPoisonSneak() {
        return poisonStep >= 3;
    }

    public static void onButtonFound(int id) {
        // Ids outside 1 to 5 are ignored and repeats leave the set unchanged, so the count cannot
        // pass 5.
        if (id >= 1 && id <= 5) {
            buttonsFound.add(id);
        }
    }

    public static int getButtonsFoundCount() {
        return buttonsFound.size();
    }

    public static boolean hasFoundButton(int id) {
        return buttonsFound.contains(id);
    }

    public static boolean isQuestComplete() {
        // Complete once all five distinct ids have been recorded.
        return buttonsFound.size() >= TOTAL_BUTTONS;
    }
}
