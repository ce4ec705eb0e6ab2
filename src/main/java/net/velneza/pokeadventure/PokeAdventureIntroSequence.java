/*
 * Drives the client-side intro of the lab screen: a stage number pushed from the server, a
 * tick-counted awakening cinematic, and a queue of typewriter dialogue lines. syncStage clamps the
 * server stage and can start the cinematic or the power briefing. tick advances the cinematic
 * counter or reveals dialogue text, and keyPressed, mouseClicked and skip move through lines and
 * run an end callback after the last one. The owning screen must call tick every tick and forward
 * input. It also reads the rendering and query methods, which all derive from the same counters:
 * cinematicTicks, dialogIndex and textLength.
 */
package net.velneza.pokeadventure;

import com.google.gson.JsonObject;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.velneza.client.phone.rendering.ModernRenderer;
import net.velneza.config.VelneZaConfig;
import net.velneza.util.LanguageUtil;
import net.minecraft.class_2561;
import net.minecraft.class_2960;
import net.minecraft.class_310;
import net.minecraft.class_327;
import net.minecraft.class_332;
import net.minecraft.class_3417;
import net.minecraft.class_5481;
import org.lwjgl.glfw.GLFW;

/**
 * Holds the intro state for one screen; stage starts at -1, so until the first syncStage isActive
 * is false and both objective switches return an empty string.
 */
@Environment(EnvType.CLIENT)
final class PokeAdventureIntroSequence {
    /**
     * Stage values must stay in this increasing order, because syncStage and isActive compare them
     * with < and >=.
     */
    static final int STAGE_AWAKENING = 0;
    static final int STAGE_CHOOSE_STARTER = 1;
    static final int STAGE_REPAIR_POWER = 2;
    static final int STAGE_PROFESSOR_GUIDE = 3;
    static final int STAGE_MERCHANT = 4;
    static final int STAGE_TELEPORTER = 5;
    static final int STAGE_DONE = 6;

    /**
     * Any non-zero portrait draws a 64-pixel image in renderDialogue; the merchant id selects u
     * 256 and every other non-zero id selects u 0.
     */
    static final int PORTRAIT_NONE = 0;
    static final int PORTRAIT_PROFESSOR = 1;
    static final int PORTRAIT_MERCHANT = 2;

    private static final class_2960 SPRITESHEET =
            class_2960.method_60655("velneza", "textures/poke_adventure_spritesheet.png");

    /**
     * Exclusive tick bounds for the cinematic: lying for ticks 0–45, rising over 46–77 (32 ticks),
     * facing left 78–107, front 108–125, then right; the exclamation runs 158–195 and the
     * cinematic ends when the counter reaches 196.
     */
    private static final int LYING_UNTIL = 46;
    private static final int RISING_UNTIL = 78;
    private static final int LOOK_LEFT_UNTIL = 108;
    private static final int LOOK_FRONT_UNTIL = 126;
    private static final int LOOK_RIGHT_UNTIL = 158;
    private static final int EXCLAIM_UNTIL = 196;

    /**
     * A zero-length dialogs array is what marks "no dialogue open", so dialogs is reset to this
     * array and never to null.
     */
    private static final String[] EMPTY = new String[0];

    private final PokeAdventureLab2DScreen screen;
    private int stage = -1;
    private boolean diagnosticPending;

    private boolean cinematicActive;
    private int cinematicTicks;
    /**
     * Set once and never cleared, so the awakening cinematic plays at most once per instance, even
     * if the server keeps reporting stage 0.
     */
    private boolean awakeningRequested;

    private String[] dialogs = EMPTY;
    private int dialogIndex;
    /**
     * Number of characters of the current line revealed so far, from 0 up to that line's length.
     */
    private int textLength;
    private int portrait = PORTRAIT_NONE;
    /**
     * Index of the first dialogue line from which focusesBag reports true; -1 disables bag focus.
     */
    private int bagFocusFrom = -1;
    private Runnable onDialogEnd;

    PokeAdventureIntroSequence(PokeAdventureLab2DScreen screen) {
        this.screen = screen;
    }

    /**
     * The language is resolved when a dialogue array is built, so lines already queued keep the
     * language they were created in.
     */
    private static String tr(String fr, String en) {
        return LanguageUtil.isEnglish() ? en : fr;
    }

    /**
     * Clamps the server value into 0..6, e.g. 9 becomes STAGE_DONE and -3 becomes STAGE_AWAKENING.
     */
    void syncStage(int serverStage) {
        int previous = this.stage;
        this.stage = Math.max(STAGE_AWAKENING, Math.min(STAGE_DONE, serverStage));

        // Moving past the power stage drops any dialogue still open, such as the power briefing,
        // without running its end callback.
        if (previous == STAGE_REPAIR_POWER && stage >= STAGE_PROFESSOR_GUIDE) {
            dialogs = EMPTY;
            dialogIndex = 0;
            textLength = 0;
            onDialogEnd = null;
            bagFocusFrom = -1;
        }

        // The awakening starts only when nothing else is on screen, and awakeningRequested keeps
        // later syncs at stage 0 from restarting it.
        if (stage == STAGE_AWAKENING && !awakeningRequested && !cinematicActive && !isDialogueOpen()) {
            awakeningRequested = true;
            startAwakening();
        }

        // The briefing fires only on entering stage 2 from a lower stage; the initial -1 counts,
        // so a first sync straight into stage 2 also shows it, while repeated syncs at 2 do not.
        if (stage == STAGE_REPAIR_POWER && previous < STAGE_REPAIR_POWER && !isDialogueOpen()) {
            startPowerBriefing();
        }
    }

    int stage() {
        return stage;
    }

    void setDiagnosticPending(boolean pending) {
        this.diagnosticPending = pending;
    }

    boolean isBusy() {
        return cinematicActive || isDialogueOpen();
    }

    boolean isDialogueOpen() {
        return dialogs.length > 0;
    }

    /**
     * False both before the first sync (-1) and once the intro is finished.
     */
    boolean isActive() {
        return stage >= STAGE_AWAKENING && stage < STAGE_DONE;
    }

    private void startAwakening() {
        cinematicActive = true;
        cinematicTicks = 0;
    }

    private void startPowerBriefing() {
        startDialogue(new String[]{
                tr("Le laboratoire est encore plongé dans le noir…",
                        "The laboratory is still pitch dark…"),
                tr("Je devrais réparer l'électricité. Ça pourrait nous servir.",
                        "I should get the power back on. We are going to need it.")
        }, PORTRAIT_NONE, -1, null);
    }

    /**
     * Missing or null loot keys count as 0, e.g. {"pokeballs_super":2} gives "2 Great Ball(s), 0
     * iron and 0 Pokédollars."
     */
    void startBagDialogue(JsonObject loot, Runnable onEnd) {
        int balls = intOf(loot, "pokeballs_super");
        int iron = intOf(loot, "iron_ingots");
        int dollars = intOf(loot, "pokedollars");
        String haul = tr(balls + " Super Ball(s), " + iron + " Fer et " + dollars + " Pokédollars.",
                balls + " Great Ball(s), " + iron + " iron and " + dollars + " Pokédollars.");
        startDialogue(new String[]{
                tr("C'est bien mon sac !", "This really is my bag!"),
                tr("À l'intérieur : " + haul, "Inside: " + haul),
                tr("J’y retrouve aussi mes chaussures de base : 40 pas par expédition.",
                        "My basic shoes are here too: 40 steps per expedition."),
                tr("Et… une valise. Trois Poké Balls à l'intérieur !",
                        "And… a case. Three Poké Balls inside!")
        }, PORTRAIT_NONE, -1, onEnd);
    }

    void startMerchantBriefing(Runnable onEnd) {
        startDialogue(new String[]{
                tr("Tiens ! Un visage que je ne connais pas.",
                        "Well now! A face I don't know."),
                tr("Tu veux savoir ce qu’il se passe ? Ces passages changent sans cesse… et tu n’es pas le premier à avoir perdu ses souvenirs.",
                        "You want to know what is happening? These passages keep changing… and you are not the first to lose your memories."),
                tr("Une voix t’a guidé jusqu’ici ? Je n’ai rien entendu. Elle ne parle qu’à l’intérieur.",
                        "A voice guided you here? I heard nothing. It only speaks inside."),
                tr("Il te faut des Pokédollars pour réparer et améliorer tes bâtiments.",
                        "You will need Pokédollars to repair and upgrade your buildings."),
                tr("Tu devrais filer au TÉLÉPORTEUR pour aller capturer des Pokémon…",
                        "You should head to the TELEPORTER and go catch some Pokémon…"),
                tr("…et revenir me les revendre !",
                        "…then come back and sell them to me!"),
                tr("Plus ils sont rares, ou d'un niveau rare, plus je te les reprends cher !",
                        "The rarer they are — or the rarer their level — the more I pay!"),
                tr("Et si la voix te dit de revenir… écoute-la. Le précédent n’est pas revenu.",
                        "And if the voice tells you to come back… listen to it. The last one didn't.")
        }, PORTRAIT_MERCHANT, -1, onEnd);
    }

    void startHuntBriefing(Runnable onEnd) {
        startDialogue(new String[]{
                tr("Le terminal a raison : il lui faut un corps pour travailler.",
                        "The terminal is right: it needs a body to work with."),
                tr("Je dois aller chercher au moins deux Pokémon dans les hautes herbes.",
                        "I need to find at least two Pokémon in the tall grass."),
                tr("J'en aurai besoin pour la suite : un pour la dynamo, un pour le collecteur.",
                        "I'll need them for what comes next: one for the dynamo, one for the collector.")
        }, PORTRAIT_NONE, -1, onEnd);
    }

    private void startDialogue(String[] lines, int portraitId, int bagFocusIndex, Runnable onEnd) {
        this.dialogs = lines == null || lines.length == 0 ? EMPTY : lines;
        this.dialogIndex = 0;
        this.textLength = 0;
        this.portrait = portraitId;
        this.bagFocusFrom = bagFocusIndex;
        this.onDialogEnd = onEnd;
    }

    private static int intOf(JsonObject source, String key) {
        return source != null && source.has(key) && !source.get(key).isJsonNull()
                ? source.get(key).getAsInt()
                : 0;
    }

    /**
     * Rotation eases linearly from 90 to 0 while rising, e.g. tick 62 gives progress (62-46)/32 =
     * 0.5, so 45 degrees.
     */
    float spriteRotationDegrees() {
        if (!cinematicActive) return 0.0F;
        if (cinematicTicks < LYING_UNTIL) return 90.0F;
        if (cinematicTicks < RISING_UNTIL) {
            float progress = (cinematicTicks - LYING_UNTIL) / (float) (RISING_UNTIL - LYING_UNTIL);
            return 90.0F * (1.0F - progress);
        }
        return 0.0F;
    }

    /**
     * An empty string means no direction is forced and the caller keeps its own facing.
     */
    String forcedDirection() {
        if (!cinematicActive) return "";
        if (cinematicTicks < RISING_UNTIL) return "FRONT";
        if (cinematicTicks < LOOK_LEFT_UNTIL) return "LEFT";
        if (cinematicTicks < LOOK_FRONT_UNTIL) return "FRONT";
        return "RIGHT";
    }

    boolean showExclamation() {
        return cinematicActive && cinematicTicks >= LOOK_RIGHT_UNTIL && cinematicTicks < EXCLAIM_UNTIL;
    }

    /**
     * During the cinematic the bag gains focus from tick 158, together with the exclamation.
     * Afterwards the awakening dialogue passes 4, so focus holds from its fifth line to the end.
     */
    boolean focusesBag() {
        if (cinematicActive) return cinematicTicks >= LOOK_RIGHT_UNTIL;
        return isDialogueOpen() && bagFocusFrom >= 0 && dialogIndex >= bagFocusFrom;
    }

    /**
     * Shown only before rising ends; fade stays 1 until tick 46 and then falls linearly, e.g. tick
     * 62 gives 0.5 and alpha round(127.5) = 128.
     */
    void renderRestorationHeader(class_332 context, class_327 textRenderer, int width, int height, int cycle) {
        if (!cinematicActive || cinematicTicks >= RISING_UNTIL) return;
        boolean english = LanguageUtil.isEnglish();
        float fade = cinematicTicks < LYING_UNTIL
                ? 1.0F
                : 1.0F - ((cinematicTicks - LYING_UNTIL) / (float) (RISING_UNTIL - LYING_UNTIL));
        int alpha = Math.max(0, Math.min(255, Math.round(fade * 255.0F)));
        if (alpha <= 4) return;
        String[] lines = {
                PokeAdventureStationLog.restorationHeader(cycle, english),
                PokeAdventureStationLog.patternLine(english),
                PokeAdventureStationLog.memoryLine(english)
        };
        int top = height / 2 - 44;
        // Lines appear one after another, 12 ticks apart
        for (int index = 0; index < lines.length && cinematicTicks >= index * 12; index++) {
            // The alpha is shifted into the top byte of the colour; the first line uses a
            // different base colour from the two below it.
            int color = (alpha << 24) | (index == 0 ? 0x00E5B26C : 0x0084B6C8);
            context.method_25300(textRenderer, lines[index], width / 2, top + index * 13, color);
        }
    }

    /**
     * The veil fades linearly from 190 over the lying phase, e.g. tick 23 gives round(0.5 * 190) =
     * 95, and it is 0 from tick 46.
     */
    int cinematicVeilAlpha() {
        if (!cinematicActive) return 0;
        if (cinematicTicks >= LYING_UNTIL) return 0;
        float progress = cinematicTicks / (float) LYING_UNTIL;
        return Math.max(0, Math.round((1.0F - progress) * 190.0F));
    }

    /**
     * While the cinematic runs, this only advances it and returns, so the awakening dialogue
     * begins revealing text on the following tick.
     */
    void tick() {
        if (cinematicActive) {
            cinematicTicks++;
            class_310 client = class_310.method_1551();
            // The cue fires exactly once, on the tick where the exclamation and bag focus begin,
            // and only when a client player exists.
            if (cinematicTicks == LOOK_RIGHT_UNTIL && client != null && client.field_1724 != null) {
                client.field_1724.method_5783(
                        class_3417.field_14622.comp_349(),
                        PokeAdventureAudio.effects(0.7F),
                        1.8F
                );
            }
            if (cinematicTicks >= EXCLAIM_UNTIL) {
                cinematicActive = false;
                // The awakening dialogue is opened here with bag focus from index 4 and no end
                // callback.
                startDialogue(new String[]{
                        tr("Ngh… ma tête…", "Ugh… my head…"),
                        tr("Je ne sais pas où je suis.", "I don't know where I am."),
                        tr("Mais mes mains, elles, savent. Elles ont déjà ouvert cette porte.",
                                "But my hands do. They have opened this door before."),
                        tr("Un laboratoire. Tout est éteint, et je connais cette pièce.",
                                "A laboratory. Everything is shut down, and I know this room."),
                        tr("Je ne me souviens même pas de mon nom.", "I don't even remember my own name."),
                        tr("…Cette valise, là-bas, sur ma droite.",
                                "…That case over there, on my right."),
                        tr("Je devrais aller voir ce que c'est. C'est peut-être mon sac.",
                                "I should go and see what it is. It might be my bag.")
                }, PORTRAIT_NONE, 4, null);
            }
            return;
        }
        if (!isDialogueOpen()) return;
        String active = dialogs[dialogIndex];
        if (textLength < active.length()) {
            // The configured speed is clamped to 1–3 characters per tick and capped at the line
            // length. The cue plays on even lengths: every tick at speed 2, and every other tick
            // at speeds 1 and 3 (3, 6, 9…).
            textLength = Math.min(active.length(), textLength + Math.clamp(VelneZaConfig.get().pokeAdventureTextSpeed, 1, 3));
            class_310 client = class_310.method_1551();
            if (textLength % 2 == 0 && client != null && client.field_1724 != null) {
                client.field_1724.method_5783(
                        class_3417.field_15015.comp_349(),
                        PokeAdventureAudio.effects(0.15F),
                        1.2F
                );
            }
        }
    }

    /**
     * Escape is always consumed, even when nothing is running. During the cinematic every key is
     * swallowed; during dialogue only Enter, Space and E advance, but other keys are still
     * consumed.
     */
    boolean keyPressed(int keyCode) {
        if (keyCode == GLFW.GLFW_KEY_ESCAPE) {
            skip();
            return true;
        }
        if (cinematicActive) return true;
        if (!isDialogueOpen()) return false;
        if (keyCode == GLFW.GLFW_KEY_ENTER || keyCode == GLFW.GLFW_KEY_SPACE
                || keyCode == GLFW.GLFW_KEY_E) {
            advanceDialogue();
        }
        return true;
    }

    /**
     * For the cinematic, this moves the counter to 195 so the next tick reaches 196 and opens the
     * awakening dialogue normally. For dialogue, it jumps to the last line fully revealed and then
     * advances, so the end callback still runs.
     */
    private void skip() {
        if (cinematicActive) {
            cinematicTicks = EXCLAIM_UNTIL - 1;
            return;
        }
        if (!isDialogueOpen()) return;
        dialogIndex = dialogs.length - 1;
        textLength = dialogs[dialogIndex].length();
        advanceDialogue();
    }

    /**
     * Any click while the intro is busy is consumed, so it never reaches the screen underneath.
     */
    boolean mouseClicked() {
        if (cinematicActive) return true;
        if (!isDialogueOpen()) return false;
        advanceDialogue();
        return true;
    }

    /**
     * The first press on a partly revealed line only completes it; the next press plays the cue
     * and moves on, and the press on the last line closes the dialogue.
     */
    private void advanceDialogue() {
        String active = dialogs[dialogIndex];
        if (textLength < active.length()) {
            textLength = active.length();
            return;
        }
        class_310 client = class_310.method_1551();
        if (client != null && client.field_1724 != null) {
            client.field_1724.method_5783(
                    class_3417.field_15015.comp_349(),
                    PokeAdventureAudio.effects(0.5F),
                    1.0F
            );
        }
        if (dialogIndex < dialogs.length - 1) {
            dialogIndex++;
            textLength = 0;
            return;
        }
        // The callback is captured and all dialogue state cleared before it runs. That lets the
        // callback start a new dialogue without its state being wiped afterwards.
        Runnable finished = onDialogEnd;
        dialogs = EMPTY;
        dialogIndex = 0;
        textLength = 0;
        onDialogEnd = null;
        bagFocusFrom = -1;
        if (finished != null) finished.run();
    }

    /**
     * Box height follows the wrapped line count, e.g. 3 lines give 40 + 36 = 76, raised to the 90
     * minimum and capped at height - 32. The box sits 16 pixels above the bottom edge, and the
     * text area loses 40 pixels of width without a portrait and 108 with one.
     */
    void renderDialogue(class_332 context, class_327 textRenderer, int width, int height, long animTicks) {
        if (!isDialogueOpen()) return;
        context.method_25294(0, 0, width, height, 0x70000000);

        int boxX = 20;
        int boxW = width - 40;
        int textWidth = Math.max(40, boxW - (portrait == PORTRAIT_NONE ? 40 : 108));
        int lineCount = textRenderer.method_1728(
                class_2561.method_43470(dialogs[dialogIndex]), textWidth).size();
        int boxH = Math.max(90, Math.min(height - 32, 40 + lineCount * 12));
        int boxY = height - boxH - 16;

        ModernRenderer.drawRoundedRectWithBorder(context, boxX, boxY, boxW, boxH, 8, 0xEE0A0E0A, 0xFF3E503C, 2);
        int textX = boxX + 20;

        if (portrait != PORTRAIT_NONE) {
            int size = 64;
            int u = portrait == PORTRAIT_MERCHANT ? 256 : 0;
            context.method_25293(SPRITESHEET, boxX + 12, boxY + 12, size, size,
                    u, 256.0F, 256, 256, 1024, 1024);
            textX = boxX + 88;
        }

        // Only the revealed prefix is wrapped and drawn, so the text grows as tick raises
        // textLength.
        String visible = dialogs[dialogIndex].substring(0, textLength);
        int lineY = boxY + 18;
        for (class_5481 line : textRenderer.method_1728(
                class_2561.method_43470(visible), Math.max(40, boxX + boxW - textX - 20))) {
            context.method_51430(textRenderer, line, textX, lineY, 0xFF81C784, false);
            lineY += 12;
        }

        // The prompt appears only once the line is fully revealed, and the arrow blinks, visible
        // for 10 animation ticks and hidden for the next 10.
        if (textLength == dialogs[dialogIndex].length()) {
            if (animTicks / 10 % 2 == 0) {
                context.method_51433(textRenderer, "▼", boxX + boxW - 25, boxY + boxH - 22, 0xFF81C784, false);
            }
            context.method_51433(textRenderer,
                    "§7" + tr("[Espace / E] Suite", "[Space / E] Next"),
                    textX, boxY + boxH - 22, 0xFF4CAF50, false);
        }
    }

    /**
     * Centres a 14×16 bubble over the tile, 2 pixels above y, with a small tail rectangle drawn
     * below it.
     */
    void renderExclamation(class_332 context, class_327 textRenderer, int x, int y, int tileSize) {
        int w = 14;
        int h = 16;
        int bx = x + tileSize / 2 - w / 2;
        int by = y - h - 2;
        ModernRenderer.drawRoundedRectWithBorder(context, bx, by, w, h, 3, 0xFFFFFFFF, 0xFF202020, 1);
        context.method_25294(bx + w / 2 - 1, by + h - 1, bx + w / 2 + 2, by + h + 3, 0xFFFFFFFF);
        context.method_25300(textRenderer, "!", bx + w / 2, by + 4, 0xFFD32F2F);
    }

    /**
     * At stage 1 the label depends on diagnosticPending; the professor stage has text here but no
     * tile in objectiveTile, and -1 or STAGE_DONE give an empty string.
     */
    String objectiveLabel() {
        return switch (stage) {
            case STAGE_AWAKENING ->
                    tr("🧳 Allez voir la valise au centre du laboratoire",
                            "🧳 Go and check the case in the middle of the lab");
            case STAGE_CHOOSE_STARTER -> diagnosticPending
                    ? tr("🖥️ Consultez le terminal d'archivage",
                    "🖥️ Read the archive terminal")
                    : tr("🔴 Choisissez votre Pokémon dans la valise",
                    "🔴 Choose your Pokémon from the case");
            case STAGE_REPAIR_POWER ->
                    tr("⚡ Réparez la Centrale Énergétique",
                            "⚡ Repair the power generator");
            case STAGE_PROFESSOR_GUIDE ->
                    tr("Écoutez la voix inconnue et observez le laboratoire",
                            "Listen to the unknown voice and look around the laboratory");
            case STAGE_MERCHANT ->
                    tr("💰 Allez parler au Marchand",
                            "💰 Go and talk to the Merchant");
            case STAGE_TELEPORTER ->
                    tr("🌀 Rendez-vous au Téléporteur Onyx",
                            "🌀 Head to the Onyx Teleporter");
            default -> "";
        };
    }

    /**
     * Tile keys paired with objectiveLabel; STAGE_PROFESSOR_GUIDE, -1 and STAGE_DONE fall to the
     * empty default.
     */
    String objectiveTile() {
        return switch (stage) {
            case STAGE_AWAKENING -> "SUITCASE";
            case STAGE_CHOOSE_STARTER -> diagnosticPending ? "PC_TERMINAL" : "SUITCASE";
            case STAGE_REPAIR_POWER -> "GENERATOR";
            case STAGE_MERCHANT -> "NPC_MERCHANT";
            case STAGE_TELEPORTER -> "NPC_SAFARI_GUIDE";
            default -> "";
        };
    }
}
