/*
 * Shows the enigma panel texture over three quarters of the screen with a gold frame and a Close
 * button below it. Once ArenaQuestState.hasTranslationSlate is set, K toggles a translation slate
 * drawn in the lower right corner. On the first close, the screen marks the enigma as viewed,
 * grants the slate, plays a click and opens a LeagueDialogueScreen whose lines explain the slate
 * and the K key. Later openings skip that dialogue because firstView is read once, when the screen
 * is built.
 */
package net.velneza.client.gui;

import net.velneza.client.ArenaQuestState;
import net.velneza.data.Dialogue;
import net.velneza.sound.ModSounds;
import net.velneza.util.LanguageUtil;
import net.minecraft.class_2561;
import net.minecraft.class_2960;
import net.minecraft.class_310;
import net.minecraft.class_332;
import net.minecraft.class_4185;
import net.minecraft.class_437;

public class LeagueEnigmaScreen extends class_437 {

    private static final class_2960 ENIGMA_TEXTURE =
            class_2960.method_60655("velneza", "textures/gui/panneau_enigme_sol.png");
    private static final class_2960 TRANSLATION_TEXTURE =
            class_2960.method_60655("velneza", "textures/gui/traduction_gravure.png");

    /**
     * Taken from solEnigmaViewed at construction, so only a screen built before the flag was set
     * will run the first-close dialogue.
     */
    private final boolean firstView;
    /**
     * Toggled by K; starts hidden each time the screen opens.
     */
    private boolean showTranslationOverlay = false;

    public LeagueEnigmaScreen() {
        super(class_2561.method_43470("Tableau Énigme"));
        this.firstView = !ArenaQuestState.solEnigmaViewed;
    }

    @Override
    protected void method_25426() {
        super.method_25426();
        int btnW = 80, btnH = 16;
        int btnX = this.field_22789 / 2 - btnW / 2;
        // Puts the button 6 px under the image's bottom edge; at height 240 the image ends at 210
        // and btnY = 120 + 90 + 6 = 216.
        int btnY = this.field_22790 / 2 + (int)(this.field_22790 * 0.375f) + 6;

        boolean isEn = isEnglish();
        this.method_37063(class_4185.method_46430(
                class_2561.method_43470(isEn ? "Close ✕" : "Fermer ✕"), btn -> this.method_25419())
                .method_46434(btnX, btnY, btnW, btnH).method_46431());
    }

    @Override
    public void method_25420(class_332 ctx, int mx, int my, float delta) {
        ctx.method_25296(0, 0, this.field_22789, this.field_22790, 0xCC000000, 0xCC000000);

        // The image takes 75% of each dimension and is centred; at 400×240 it is 300×180 at (50,
        // 30).
        int imgW = (int)(this.field_22789  * 0.75f);
        int imgH = (int)(this.field_22790 * 0.75f);
        int imgX = (this.field_22789  - imgW) / 2;
        int imgY = (this.field_22790 - imgH) / 2;

        ctx.method_25293(ENIGMA_TEXTURE, imgX, imgY, imgW, imgH, 0.0f, 0.0f, 1, 1, 1, 1);

        // Four 1 px strips frame the image: top, bottom, left and right.
        ctx.method_25294(imgX - 1,          imgY - 1,          imgX + imgW + 1, imgY,           0xFFD4AF37);
        ctx.method_25294(imgX - 1,          imgY + imgH,       imgX + imgW + 1, imgY + imgH + 1, 0xFFD4AF37);
        ctx.method_25294(imgX - 1,          imgY,              imgX,            imgY + imgH,     0xFFD4AF37);
        ctx.method_25294(imgX + imgW,       imgY,              imgX + imgW + 1, imgY + imgH,     0xFFD4AF37);
    }

    @Override
    public void method_25394(class_332 ctx, int mx, int my, float delta) {
        super.method_25394(ctx, mx, my, delta);

        boolean isEn = isEnglish();
        String hint = isEn ? "[ESC / Close to exit]" : "[Echap / Fermer pour quitter]";
        // The hint sits 12 px above the image's bottom edge, at y 198 when the height is 240.
        ctx.method_27534(this.field_22793,
                class_2561.method_43470("§7" + hint),
                this.field_22789 / 2, this.field_22790 / 2 + (int)(this.field_22790 * 0.375f) - 12, 0xFFFFFF);

        // The slate hint and overlay appear only once the slate has been granted; the hint goes 26
        // px below the image's bottom edge.
        if (ArenaQuestState.hasTranslationSlate) {
            String slateHint = showTranslationOverlay
                    ? (isEn ? "§e[K] Hide Translation Slate" : "§e[K] Cacher l'Ardoise")
                    : (isEn ? "§e[K] Show Translation Slate" : "§e[K] Montrer l'Ardoise Traductrice");
            ctx.method_27534(this.field_22793,
                    class_2561.method_43470(slateHint),
                    this.field_22789 / 2, this.field_22790 / 2 + (int)(this.field_22790 * 0.375f) + 26, 0xFFFFFF);

            if (showTranslationOverlay) {
                // The overlay is 28% wide and 45% tall, anchored 10 px from the right and 30 px
                // from the bottom, with a 2 px gold frame around a 1 px dark one.
                int ovW = (int)(this.field_22789  * 0.28f);
                int ovH = (int)(this.field_22790 * 0.45f);
                int ovX = this.field_22789  - ovW - 10;
                int ovY = this.field_22790 - ovH - 30;

                ctx.method_25294(ovX - 2, ovY - 2, ovX + ovW + 2, ovY + ovH + 2, 0xFFD4AF37);
                ctx.method_25294(ovX - 1, ovY - 1, ovX + ovW + 1, ovY + ovH + 1, 0xFF0D1117);

                ctx.method_25293(TRANSLATION_TEXTURE, ovX, ovY, ovW, ovH, 0.0f, 0.0f, 1, 1, 1, 1);

                String slateLabel = isEn ? "§l§6Slate" : "§l§6Ardoise";
                ctx.method_27534(this.field_22793,
                        class_2561.method_43470(slateLabel),
                        ovX + ovW / 2, ovY - 12, 0xFFFFFF);
            }
        }
    }

    @Override
    public void method_25419() {
        // The parent close runs first; the dialogue is then posted through client.execute.
        super.method_25419();

        if (firstView) {
            ArenaQuestState.solEnigmaViewed = true;
            class_310 client = class_310.method_1551();
            client.execute(() -> {
                boolean isEn = isEnglish();

                String[] linesFr = {
                    "Voyageur ! Voyageur !",
                    "Je connais ces lettres, ce sont celles de ma maman !",
                    "Mais je ne les connais pas toutes et je ne sais pas encore lire...",
                    "Merci de m'avoir emmené avec toi !",
                    "Je vais te noter l'alphabet que m'a appris ma maman sur cette ardoise...",
                    "J'espère que cela nous sera utile !",
                    "Utilise [K] pour l'ouvrir !"
                };

                String[] linesEn = {
                    "Traveler! Traveler!",
                    "I know these letters, they're my mom's!",
                    "But I don't know all of them and I can't read yet...",
                    "Thank you for bringing me along!",
                    "I'll write down the alphabet my mom taught me on this slate...",
                    "I hope it will be useful to us!",
                    "Press [K] to open it!"
                };

                // Granting the slate here is what later enables the K toggle and the slate hint on
                // this screen.
                ArenaQuestState.hasTranslationSlate = true;

                if (client.field_1724 != null) {
                    client.field_1724.method_5783(ModSounds.BUTTON_CLICK, 1.0f, 1.0f);
                }

                // The French or English lines are picked by the current language setting.
                Dialogue teddiursaDialogue = Dialogue.createDialogue(
                    "teddyursa_dial",
                    isEn ? "Teddiursa" : "Teddiursa",
                    isEn ? linesEn : linesFr
                );
                LeagueDialogueScreen screen = new LeagueDialogueScreen(teddiursaDialogue);
                client.method_1507(screen);
            });
        }
    }

    @Override
    public boolean method_25404(int keyCode, int scanCode, int modifiers) {
        // 75 = touche K
        if (keyCode == 75 && ArenaQuestState.hasTranslationSlate) {
            showTranslationOverlay = !showTranslationOverlay;
            return true;
        }
        return super.method_25404(keyCode, scanCode, modifiers);
    }

    @Override public boolean method_25421() { return false; }

    private static boolean isEnglish() {
        return LanguageUtil.isEnglish();
    }
}
