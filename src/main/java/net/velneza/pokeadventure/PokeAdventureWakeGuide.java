/*
 * Holds the seven wake-up lines in French and English, indexed by step, and maps each step to a
 * speaker, a tile key and a fallback letter. Callers pass the same step index to text, speaker,
 * tile and fallback.
 */
package net.velneza.pokeadventure;

/** Répliques du réveil, avec l'orateur, la tuile et la lettre de repli de chaque étape. */
public final class PokeAdventureWakeGuide {
    private PokeAdventureWakeGuide() {
    }

    /**
     * Each row is one step: column 0 is French and column 1 is English, matching the english flag
     * in text.
     */
    private static final String[][] LINES = {
            {"C’est réparé… Je vais enfin pouvoir mieux y voir. Mais où suis-je ?",
                    "It’s repaired… I can finally see more clearly. But where am I?"},
            {"…Tu m’entends ? Ici, je garde ce que tu étais. Pas ce dont tu te souviens.",
                    "…Can you hear me? Here, I keep what you were. Not what you remember."},
            {"NRG-014n. Ce que tu viens de rallumer ne sert pas à t’éclairer. Il sert à te ramener.",
                    "NRG-014n. What you just switched back on isn’t there to light your way. It’s there to bring you back."},
            {"Le Téléporteur Onyx. Ils ne mènent jamais deux fois au même endroit. C’est ce qui nous a détruits.",
                    "The Onyx Teleporter. They never lead to the same place twice. That is what destroyed us."},
            {"Qui es-tu ? — Ce qu’il est resté. Et tu es ce que j’ai réussi à reconstruire.",
                    "Who are you? — What remained. And you are what I managed to rebuild."},
            {"J’ai déjà fait cette visite.", "I have given this tour before."},
            {"Il y a quelqu’un près de l’étal. Il n’est pas d’ici. Je devrais aller lui demander ce qu’il se passe.",
                    "There’s someone by the stall. He isn’t from here. I should go and ask him what is going on."}
    };

    /** Nombre de répliques (index 0..size-1). */
    public static int size() { return LINES.length; }

    /**
     * A step outside 0 to size() − 1 throws ArrayIndexOutOfBoundsException.
     */
    public static String text(int step, boolean english) { return LINES[step][english ? 1 : 0]; }

    /** Nom de l'orateur de la réplique. */
    public static String speaker(int step, boolean english) {
        // Steps 0 and 6 are spoken by the player ("You"/"Moi"), steps 1 to 3 by the unknown voice,
        // and steps 4 and 5 by ONYX-03. Any step above 6 also resolves to ONYX-03, and a negative
        // step to the unknown voice.
        return (step == 0 || step == 6)
                ? (english ? "You" : "Moi") : ((step >= 4) ? "ONYX-03" : (english ? "Unknown voice" : "Voix inconnue"));
    }

    /** Tuile associée à l'étape ; vide si aucune. */
    public static String tile(int step) {
        return switch (step) {
            // Step 0 and unlisted steps return an empty string.
            case 1, 4, 5 -> "PC_TERMINAL"; case 2 -> "GENERATOR"; case 3 -> "NPC_SAFARI_GUIDE";
            case 6 -> "NPC_MERCHANT";
            default -> "";
        };
    }

    /** Lettre de repli associée à l'étape ; vide si aucune. */
    public static String fallback(int step) {
        return switch (step) {
            // Each step with a tile has a letter and step 0 has neither, so changes to tile and
            // fallback must stay in step.
            case 1, 4, 5 -> "X"; case 2 -> "Y"; case 3 -> "J"; case 6 -> "H";
            default -> "";
        };
    }
}
