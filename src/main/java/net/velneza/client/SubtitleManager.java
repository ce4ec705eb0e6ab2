/*
 * Plays timed subtitle lines for one of three tracks, each stored per language code as lists of
 * (second offset, text) pairs in a static map filled once when the class loads. A caller first
 * invokes start, which records the wall-clock start time and the active track, then polls
 * getCurrentSubtitle, which turns elapsed milliseconds into whole seconds, picks a language
 * through getLanguage and returns the latest line whose offset has passed. The two static fields
 * are the only playback state, so just one track plays at a time and a new start replaces the
 * running one.
 */
package net.velneza.client;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.velneza.config.VelneZaConfig;
import net.minecraft.class_310;

public class SubtitleManager {
    
    /**
     * Wall-clock start in milliseconds, or -1 when nothing is playing; getCurrentSubtitle treats
     * -1 as idle and resets the field to -1 past 85 seconds.
     */
    private static long startTime = -1;
    /**
     * Track being played, or null when idle; getCurrentSubtitle returns null unless both this and
     * startTime are set.
     */
    private static SubtitleTrack currentTrack = null;

    /**
     * Every constant needs an entry in TRACKS, because getCurrentSubtitle dereferences
     * TRACKS.get(currentTrack) without a null check.
     */
    public enum SubtitleTrack {
        INTRO,
        GOOD,
        BAD
    }

    /**
     * The timestamp is whole seconds after start; within one list, timestamps must ascend because
     * the lookup stops at the first entry that is still in the future.
     */
    private static class SubtitleEntry {
        final int timestamp;
        final String text;

        SubtitleEntry(int timestamp, String text) {
            this.timestamp = timestamp;
            this.text = text;
        }
    }

    // Structure : Track -> Language -> List
    private static final Map<SubtitleTrack, Map<String, List<SubtitleEntry>>> TRACKS = new HashMap<>();

    static {
        // --- INTRO TRACK ---
        Map<String, List<SubtitleEntry>> introMap = new HashMap<>();
        // A line is shown from its own second until the next entry's second, or for at most 8
        // seconds; for example, the line at 6 shows only during second 6, since the next starts at
        // 7.
        List<SubtitleEntry> introFr = new ArrayList<>();
        introFr.add(new SubtitleEntry(0, "Ha ! vous voilà enfin !"));
        introFr.add(new SubtitleEntry(2, "Si je vous permets de poser vos pieds ici,"));
        introFr.add(new SubtitleEntry(4, "c'est parce que j'ai une mission pour vous."));
        introFr.add(new SubtitleEntry(6, "Il se trouve qu'un horrible"));
        introFr.add(new SubtitleEntry(7, "serpent s'amuse à corrompre mon royaume."));
        introFr.add(new SubtitleEntry(10, "Ce goujat doit sûrement être jaloux"));
        introFr.add(new SubtitleEntry(11, "de mes compétences. Il ne perd rien"));
        introFr.add(new SubtitleEntry(14, "pour attendre. Cependant,"));
        introFr.add(new SubtitleEntry(16, "une demoiselle ne se bat jamais"));
        introFr.add(new SubtitleEntry(18, "le ventre creux. C'est là"));
        introFr.add(new SubtitleEntry(20, "que vous intervenez."));
        introFr.add(new SubtitleEntry(22, "J'ai pris goût à"));
        introFr.add(new SubtitleEntry(24, "l'une de vos créations et j'ai décrété que"));
        introFr.add(new SubtitleEntry(25, "ce repas me sera préparé dans les plus"));
        introFr.add(new SubtitleEntry(28, "brefs délais. Vous trouverez les ingrédients un peu"));
        introFr.add(new SubtitleEntry(30, "partout, dans l'arbre. Quant à la recette,"));
        introFr.add(new SubtitleEntry(32, "débrouillez-vous, vous êtes"));
        introFr.add(new SubtitleEntry(34, "grands assez ! Allez !"));
        introFr.add(new SubtitleEntry(36, "Prenez donc cette feuille, dépêchez-vous,"));
        introFr.add(new SubtitleEntry(37, "j'ai horreur d'attendre ! Allez, chop chop chop !"));
        // Keys are lowercase codes matching what getLanguage returns, so "fr" and "en" are the
        // only languages resolved.
        introMap.put("fr", introFr);

        List<SubtitleEntry> introEn = new ArrayList<>();
        introEn.add(new SubtitleEntry(0, "Ha! You're finally here!"));
        introEn.add(new SubtitleEntry(2, "If I allow you to set foot here,"));
        introEn.add(new SubtitleEntry(4, "it is because I have a mission for you."));
        introEn.add(new SubtitleEntry(6, "It happens that a horrible"));
        introEn.add(new SubtitleEntry(7, "serpent is amusing itself by corrupting my kingdom."));
        introEn.add(new SubtitleEntry(10, "That rascal must surely be jealous"));
        introEn.add(new SubtitleEntry(11, "of my skills. He has everything"));
        introEn.add(new SubtitleEntry(14, "to wait for. However,"));
        introEn.add(new SubtitleEntry(16, "a lady never fights"));
        introEn.add(new SubtitleEntry(18, "on an empty stomach. That is where"));
        introEn.add(new SubtitleEntry(20, "you come in."));
        introEn.add(new SubtitleEntry(22, "I have taken a liking to"));
        introEn.add(new SubtitleEntry(24, "one of your creations and I have decreed that"));
        introEn.add(new SubtitleEntry(25, "this meal will be prepared for me in the"));
        introEn.add(new SubtitleEntry(28, "shortest possible time. You will find ingredients a bit"));
        introEn.add(new SubtitleEntry(30, "everywhere, in the tree. As for the recipe,"));
        introEn.add(new SubtitleEntry(32, "figure it out, you're"));
        introEn.add(new SubtitleEntry(34, "old enough! Go!"));
        introEn.add(new SubtitleEntry(36, "Take this leaf, hurry up,"));
        introEn.add(new SubtitleEntry(37, "I hate waiting! Come on, chop chop chop!"));
        introMap.put("en", introEn);
        TRACKS.put(SubtitleTrack.INTRO, introMap);

        // --- GOOD TRACK ---
        Map<String, List<SubtitleEntry>> goodMap = new HashMap<>();
        // The last entry is at second 37, so with the 8-second limit this track shows text until
        // second 45 and nothing after it.
        List<SubtitleEntry> goodFr = new ArrayList<>();
        goodFr.add(new SubtitleEntry(0, "Ah, enfin de retour, il était presque temps."));
        goodFr.add(new SubtitleEntry(4, "Alors, le repas est servi."));
        goodFr.add(new SubtitleEntry(6, "Oh, cette odeur..."));
        goodFr.add(new SubtitleEntry(9, "Oh oui, c'est ça, c'est ça, c'est ça !"));
        goodFr.add(new SubtitleEntry(15, "Ah, qu'excellent !"));
        goodFr.add(new SubtitleEntry(17, "Quel délice, vous êtes splendide, rayonnant."));
        goodFr.add(new SubtitleEntry(20, "Peut-être devrais-je vous garder comme mes pierres."));
        goodFr.add(new SubtitleEntry(23, "J'ai des choses à faire."));
        goodFr.add(new SubtitleEntry(25, "Commençons par l'autre affreux."));
        goodFr.add(new SubtitleEntry(27, "Je vous octroie le droit de poursuivre votre chemin."));
        goodFr.add(new SubtitleEntry(29, "Allez donc défier les champions, ou que sais-je."));
        goodFr.add(new SubtitleEntry(32, "Je n'y apporte que peu d'intérêt de toute façon."));
        goodFr.add(new SubtitleEntry(34, "Allez donc, vivons."));
        goodFr.add(new SubtitleEntry(36, "Et que je ne vous rends plus."));
        goodFr.add(new SubtitleEntry(37, "Qui sait ? Il n'est pas impossible que votre chair soit le menu de ma prochaine pittance."));
        goodMap.put("fr", goodFr);

        List<SubtitleEntry> goodEn = new ArrayList<>();
        goodEn.add(new SubtitleEntry(0, "Ah, finally back, it was almost time."));
        goodEn.add(new SubtitleEntry(4, "So, high dinner is served."));
        goodEn.add(new SubtitleEntry(6, "Oh, that smell..."));
        goodEn.add(new SubtitleEntry(9, "Oh yes, that's it, that's it, that's it!"));
        goodEn.add(new SubtitleEntry(15, "Ah, how excellent!"));
        goodEn.add(new SubtitleEntry(17, "What a delight, you are splendid, radiant."));
        goodEn.add(new SubtitleEntry(20, "Perhaps I should keep you like my stones."));
        goodEn.add(new SubtitleEntry(23, "I have things to do."));
        goodEn.add(new SubtitleEntry(25, "Let's start with the other dreadful one."));
        goodEn.add(new SubtitleEntry(27, "I grant you the right to continue on your way."));
        goodEn.add(new SubtitleEntry(29, "Go on, challenge the Gym Leaders, or whatever."));
        goodEn.add(new SubtitleEntry(32, "I have little interest in it anyway."));
        goodEn.add(new SubtitleEntry(34, "Go on then, let us live."));
        goodEn.add(new SubtitleEntry(36, "And may I not see you again."));
        goodEn.add(new SubtitleEntry(37, "Who knows? It's not impossible that your flesh will be the menu of my next pittance."));
        goodMap.put("en", goodEn);
        TRACKS.put(SubtitleTrack.GOOD, goodMap);

        // --- BAD TRACK ---
        Map<String, List<SubtitleEntry>> badMap = new HashMap<>();
        // This track ends earlier than the others: its last line at second 28 stays visible
        // through second 36.
        List<SubtitleEntry> badFr = new ArrayList<>();
        badFr.add(new SubtitleEntry(0, "Ah, enfin de retour, il était presque temps."));
        badFr.add(new SubtitleEntry(4, "Alors, le repas est servi."));
        badFr.add(new SubtitleEntry(6, "Qu'attendez-vous donc là de me regarder dans les yeux ?"));
        badFr.add(new SubtitleEntry(9, "Je ne perçois pas le parfum enivrant du plat que vous deviez concocter."));
        badFr.add(new SubtitleEntry(14, "Alors, vous avez échoué ?"));
        badFr.add(new SubtitleEntry(16, "Vous n'avez pas été capable d'une tâche si simple."));
        badFr.add(new SubtitleEntry(19, "C'est vraiment risible."));
        badFr.add(new SubtitleEntry(21, "Mais vous savez, je n'avais pas réellement besoin de ce plat."));
        badFr.add(new SubtitleEntry(24, "Après tout, moi, je préfère la chair au fraîche."));
        badFr.add(new SubtitleEntry(28, "À moi, serviteur, dévorez-les tous jusqu'au..."));
        badMap.put("fr", badFr);

        List<SubtitleEntry> badEn = new ArrayList<>();
        badEn.add(new SubtitleEntry(0, "Ah, finally back, it was almost time."));
        badEn.add(new SubtitleEntry(4, "So, dinner is served."));
        badEn.add(new SubtitleEntry(6, "What are you waiting for, staring me in the eye?"));
        badEn.add(new SubtitleEntry(9, "I do not perceive the intoxicating scent of the dish you were to concoct."));
        badEn.add(new SubtitleEntry(14, "So, you failed?"));
        badEn.add(new SubtitleEntry(16, "You were not capable of such a simple task."));
        badEn.add(new SubtitleEntry(19, "It really is risible."));
        badEn.add(new SubtitleEntry(21, "But you know, I didn't really need that dish."));
        badEn.add(new SubtitleEntry(24, "After all, I prefer fresh flesh."));
        badEn.add(new SubtitleEntry(28, "To me, my servants, devour them all until..."));
        badMap.put("en", badEn);
        TRACKS.put(SubtitleTrack.BAD, badMap);
    }

    /**
     * Calling this while a track plays restarts the clock at zero and switches tracks; passing
     * null makes getCurrentSubtitle return null.
     */
    public static void start(SubtitleTrack track) {
        startTime = System.currentTimeMillis();
        currentTrack = track;
    }

    /**
     * Recomputes the line from the clock on every call, so it can be polled at any rate, and
     * returns null when idle, when the latest line is more than 8 seconds old, or after 85
     * seconds.
     */
    public static String getCurrentSubtitle() {
        if (startTime == -1 || currentTrack == null) return null;
        long now = System.currentTimeMillis();
        // Integer division truncates, so 5999 ms counts as 5 seconds and a line stamped 6 appears
        // only once 6000 ms have passed.
        long elapsedSeconds = (now - startTime) / 1000;
        
        String lang = getLanguage();
        // A language without its own list, such as "de" from the config, falls back to the English
        // list of the same track.
        List<SubtitleEntry> entries = TRACKS.get(currentTrack).getOrDefault(lang, TRACKS.get(currentTrack).get("en"));
        
        // Only null if neither the chosen language nor "en" has a list for this track.
        if (entries == null) return null;

        String current = null;
        int lastTimestamp = -1;

        // Linear scan that keeps the last entry already reached; for example, at 12 seconds into
        // INTRO it passes the entries at 0 to 11, breaks at 14, and leaves current on the
        // second-11 line with lastTimestamp 11.
        for (SubtitleEntry entry : entries) {
            if (elapsedSeconds >= entry.timestamp) {
                current = entry.text;
                lastTimestamp = entry.timestamp;
            } else {
                break;
            }
        }
        
        // Hide subtitle if it's too old (8 seconds duration)
        if (current != null && elapsedSeconds > lastTimestamp + 8) {
            // The test uses a strict greater-than, so a line stamped 28 is still returned at
            // second 36 and hidden from second 37 on.
            return null;
        }
        
        // Stop after 85 seconds to clear subtitles for any track
        if (elapsedSeconds > 85) {
            // Clearing both fields puts the manager back in the idle state, so later calls return
            // null at once until start is called again.
            startTime = -1;
            currentTrack = null;
            return null;
        }
        
        // Text of the latest entry reached, still within its 8-second window.
        return current;
    }

    /**
     * Resolves the subtitle language from the config value, or from the class_310 instance when
     * the config says "auto" in any letter case.
     */
    private static String getLanguage() {
        String configLang = VelneZaConfig.get().textLanguage;
        if (!"auto".equalsIgnoreCase(configLang)) {
            // An explicit setting is used as is, only lowercased, so "FR" gives "fr"; a value with
            // no matching list falls back to English in getCurrentSubtitle.
            return configLang.toLowerCase();
        }
        
        // Any exception thrown while querying the client is caught and ignored, and control falls
        // through to the "en" default.
        try {
            class_310 client = class_310.method_1551();
            String l = client.method_1526().method_4669();
            // Only codes beginning with "fr" choose French, so "fr_ca" maps to "fr"; a null code
            // or any other value gives "en".
            if (l != null && l.startsWith("fr")) {
                return "fr";
            }
        } catch (Exception e) {}
        return "en";
    }
}
