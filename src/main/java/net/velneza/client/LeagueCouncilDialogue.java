/*
 * Opens a short spoken dialogue from the league's hooded figure in the client's language. When the
 * player closes it, the game moves on to the Council of Four screen.
 */
package net.velneza.client;

import net.velneza.client.gui.LeagueCouncilScreen;
import net.velneza.client.gui.LeagueDialogueScreen;
import net.velneza.data.Dialogue;
import net.velneza.util.LanguageUtil;
import net.minecraft.class_310;

/** The hooded figure of the league (banner "l_png_myst"): a few words, then the Council of Four. */
public final class LeagueCouncilDialogue {
    private LeagueCouncilDialogue() { }

    public static void startDialogue(class_310 client) {
        if (client == null) return;
        boolean en = LanguageUtil.isEnglish();
        // Three lines are chosen once, English or French, from the language setting at the moment
        // the dialogue starts.
        String[] lines = en
                ? new String[] { "...So you made it this far.", "Beyond this hall waits the Council of Four.", "Register your team, then challenge them when you are ready." }
                : new String[] { "...Tu es donc arrivé jusqu'ici.", "Au-delà de cette salle t'attend le Conseil des Quatre.", "Enregistre ton équipe, puis défie-les quand tu seras prêt." };
        LeagueDialogueScreen screen = new LeagueDialogueScreen(Dialogue.createDialogue("none", "???", lines));
        // The council screen is queued through client.execute rather than opened directly inside
        // the close callback.
        screen.setOnCloseAction(() -> client.execute(() -> client.method_1507(new LeagueCouncilScreen())));
        client.method_1507(screen);
    }
}
