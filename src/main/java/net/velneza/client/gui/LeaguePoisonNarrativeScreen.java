/*
 * Shows the arena's background story as one dialogue, then opens the cinematic screen. The
 * constructor builds the text through createNarrativeDialogue, which picks English or French once
 * and appends the monologue after the lore; its close action queues the cinematic on the client.
 * The overrides add a black backdrop, an extra sound-manager call at init, and return false from
 * method_25421.
 */
package net.velneza.client.gui;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.velneza.data.Dialogue;
import net.velneza.util.LanguageUtil;
import net.minecraft.class_310;
import net.minecraft.class_332;

/**
 * Narrative screen presenting the background story of the Poison Arena.
 * Shown before the cinematic starts.
 */
@Environment(EnvType.CLIENT)
public class LeaguePoisonNarrativeScreen extends LeagueDialogueScreen {

    /**
     * The cinematic opens as a queued client task after the dialogue closes.
     */
    public LeaguePoisonNarrativeScreen() {
        super(createNarrativeDialogue());
        // Go to the cinematic when the dialogue closes
        setOnCloseAction(() -> {
            class_310 client = class_310.method_1551();
            client.execute(() -> {
                client.method_1507(new LeaguePoisonCinematicScreen("arena_poison"));
            });
        });
    }

    private static Dialogue createNarrativeDialogue() {
        // Language is read once; lines already built do not follow a later change.
        boolean isEn = LanguageUtil.isEnglish();
        String[] loreFr = {
            "La famille Baker n'a pas toujours été ce qu'elle est aujourd'hui.",
            "Avant la corruption, avant la moisissure, il y avait une mère.",
            "Une femme qui gardait une lanterne allumée chaque nuit pour que ses enfants retrouvent le chemin de la maison.",
            "Cette lanterne n'a jamais été éteinte. Elle brûle encore, quelque part dans les murs.",
            "Et ce qu'elle éclaire... personne n'aurait voulu le voir."
        };
        String[] monologueFr = {
            "Maison Baker. 19 juillet. Je m'appelle Ethan... je crois.",
            "Je suis venu ici pour elle. Pour Mia. Mais cette maison... elle ne ressemble à rien de ce que j'ai vu.",
            "Il y a cette odeur. De terre, de renfermé, et de quelque chose d'autre que je n'ose pas nommer.",
            "Je dois la trouver. Je dois comprendre."
        };
        String[] loreEn = {
            "The Baker family hasn't always been what it is today.",
            "Before the corruption, before the mold, there was a mother.",
            "A woman who kept a lantern lit every night so her children could find their way home.",
            "That lantern was never extinguished. It still burns, somewhere in the walls.",
            "And what it lights up... nobody would have wanted to see."
        };
        String[] monologueEn = {
            "Baker House. July 19th. My name is Ethan... I think.",
            "I came here for her. For Mia. But this house... it doesn't look like anything I've seen.",
            "There's this smell. Of earth, of musty air, and something else I dare not name.",
            "I must find her. I must understand."
        };
        // Lore always comes first: 5 lore lines followed by 4 monologue lines.
        String[] allLines = isEn ? joinArrays(loreEn, monologueEn) : joinArrays(loreFr, monologueFr);
        return Dialogue.createDialogue("none", "Ethan", allLines);
    }

    /**
     * Example: lengths 5 and 4 give a 9-element array, with b copied starting at index 5.
     */
    private static String[] joinArrays(String[] a, String[] b) {
        String[] res = new String[a.length + b.length];
        System.arraycopy(a, 0, res, 0, a.length);
        System.arraycopy(b, 0, res, a.length, b.length);
        return res;
    }


    @Override
    protected void method_25426() {
        super.method_25426();
        // Same sound-manager call the cinematic makes in its own init, made after the parent
        // setup.
        class_310.method_1551().method_1483().method_4881();
    }

    @Override
    public void method_25394(class_332 context, int mouseX, int mouseY, float delta) {
        // The black fill goes under the parent's dialogue drawing so nothing behind the screen
        // shows through.
        context.method_25294(0, 0, field_22789, field_22790, 0xFF000000);
        super.method_25394(context, mouseX, mouseY, delta);
    }

    @Override
    public boolean method_25421() {
        return false;
    }
}
