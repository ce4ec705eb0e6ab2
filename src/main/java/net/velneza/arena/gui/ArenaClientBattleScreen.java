/*
 * Client-side battle screen laid out as a two-panel handheld console: the upper panel shows
 * sprites, status boxes and a text log, and the lower panel holds touch menus. With isRealBattle
 * set, it mirrors a server battle that it polls from PokeventCobblemonBridge each tick, and it
 * submits move and switch choices back to the bridge. Otherwise it simulates rounds locally with
 * NpcBattleEngine formulas. In both modes, actions become BattleEvent objects in eventQueue, and
 * method_25393 plays them one at a time under eventTimer, applying HP and slot changes as each
 * event starts or finishes while the interpolation arrays animate the result. Menu input is
 * ignored while isProcessingQueue is true, and END_BATTLE or END_BATTLE_CAPTURE events end the
 * battle, start an auto-close countdown and report results to quest, safari and callback
 * consumers.
 */
package net.velneza.arena.gui;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Consumer;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.velneza.arena.ArenaQuestStep;
import net.velneza.arena.NpcBattleEngine;
import net.velneza.pokevent.PokeventCobblemonBridge;
import net.velneza.sound.ModSounds;
import net.minecraft.class_2561;
import net.minecraft.class_2960;
import net.minecraft.class_437;
import net.velneza.arena.ArenaManager;
import net.velneza.client.gui.LeagueBattleStartScreen;
import net.velneza.sound.BattleMusicManager;
import net.velneza.sound.MusicManager;
import net.minecraft.class_310;
import java.util.Random;
import net.velneza.sound.SoundManager;
import net.minecraft.class_3417;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import java.net.URI;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import net.velneza.arena.NpcBattleEngine.NpcPokemonConfig;
import net.velneza.arena.NpcBattleEngine.NpcTrainerConfig;
import net.velneza.config.VelneZaConfig;
import net.velneza.pokeadventure.PokeAdventureSafariScreen;
import net.velneza.util.VelneZaHttpRequests;
import net.velneza.util.SharedHttpClient;
import net.minecraft.class_3414;
import net.velneza.VelneZaMod;
import net.velneza.client.phone.rendering.ModernRenderer;
import net.velneza.util.VelneZaDiagnostics;
import net.minecraft.class_332;
import com.mojang.blaze3d.systems.RenderSystem;
import net.minecraft.class_5481;
import java.io.InputStream;
import java.util.Optional;
import net.velneza.util.LanguageUtil;
import net.minecraft.class_1011;
import net.minecraft.class_1074;
import net.minecraft.class_3298;

/**
 * Every four-element array in this class uses one slot order: 0 is the first player slot, 1 the
 * second player slot, 2 the first opponent slot and 3 the second. getIndexById and
 * getPokemonByIndex convert between that order, the slot id strings used by events, and the team
 * lists.
 */
@Environment(EnvType.CLIENT)
public class ArenaClientBattleScreen extends class_437 {
    /**
     * Drawn behind this screen in method_25394 and shown again by method_25419 on close. It is
     * null for the quest constructor, which then gets a solid fill as backdrop. A
     * PokeAdventureSafariScreen parent also makes isTrainerBattle return false.
     */
    private class_437 parentScreen;
    /**
     * Fixed for the screen's lifetime; only the single-argument constructor sets it to true. When
     * true, the team lists are rebuilt from bridge state every tick and choices are sent to the
     * server. When false, executeRound resolves turns locally.
     */
    private boolean isRealBattle;
    /**
     * The previous tick's state.mustChoose, so updateRealBattleState reacts only when it changes
     * from false to true. Without it the menu would be reset to MAIN or PARTY_SWAP on every tick
     * while a request stays pending.
     */
    private boolean wasMustChoose = false;
    private String chosenMoveId = null;
    /**
     * Last bridge snapshot seen by method_25393. The move menu, the target flow and the party swap
     * read its pendingRequests for move lists, PP and the raw requests to submit. It is set to
     * null when the bridge reports no battle, which makes the bottom panel show the waiting text.
     */
    private PokeventCobblemonBridge.ActiveBattleState latestRealBattleState = null;

    // ── Data ───────────────────────────────────────────────────────
    private final String trainerName;
    /**
     * Null in the real-battle constructor. selectOpponentMove reads its aiLevel for every
     * simulated opponent choice, and isTrainerBattle treats any non-null value as a trainer
     * battle.
     */
    private final NpcBattleEngine.NpcTrainerConfig trainerConfig;
    /**
     * Set only by the quest constructor. The Close button uses it to report either step completion
     * or a final-battle result to ArenaManager, and a step of type TRAINER also marks the battle
     * as a trainer battle.
     */
    private final ArenaQuestStep questStep;

    // 4 slots of Pokémon: index 0 (P1), 1 (P2), 2 (O1), 3 (O2)
    private final List<NpcBattleEngine.NpcPokemonConfig> playerTeam;
    /**
     * In real mode this list holds only the opponent's active members copied from the bridge, so
     * activeOpponentIndex is 0 and, in doubles, activeOpponentIndex2 is 1. In simulated mode it is
     * the whole trainer team, and the active indexes can point anywhere inside it.
     */
    private final List<NpcBattleEngine.NpcPokemonConfig> opponentTeam;

    // Active Pokémon indices
    // Indices for active pokemon (Simple 1v1 and 2v2)
    private int activePlayerIndex = 0; // P1
    /**
     * A value of -1 means the second player slot is empty. The same applies to
     * activeOpponentIndex2.
     * <p>
     * A value of -1 means there is no second active Pokémon on that side.
     * <p>
     * -1 means the second player slot is empty, as in a single battle.
     * <p>
     * -1 means there is no second active slot. These indexes are only read when isDoubleBattle is
     * true.
     * <p>
     * -1 means there is no second active Pokémon.
     * <p>
     * -1 means no second player Pokémon on the field; the same holds for the opponent index below.
     * <p>
     * -1 marks an empty slot. A single battle leaves the second slots at -1, and a faint sets the
     * fainted slot back to -1.
     */
    private int activePlayerIndex2 = -1; // Second active player in doubles
    /**
     * Index into opponentTeam for opponent slot 1. getOpponentActive falls back to entry 0 when
     * the index is out of range. onEventFinished sets it to -1 after a FAINT so the idle tick
     * logic can see that the slot needs a replacement.
     */
    private int activeOpponentIndex = 0;
    private int activeOpponentIndex2 = -1; // Second active opponent in doubles
    /**
     * Every read of the second-slot indexes checks this flag. Real mode recomputes it from the
     * bridge on each update. The quest constructor requires the arena's double flag and at least
     * two members on each side.
     */
    private boolean isDoubleBattle = false;
    /**
     * Message history shown in the upper text box. log() caps it at 50 entries, and drawTopScreen
     * shows only the last two wrapped lines taken from the last five entries. Entries keep their §
     * formatting codes, which are removed at draw time.
     */
    private final List<String> battleLog = new ArrayList<>();

    // State
    private boolean battleFinished = false;
    /**
     * Only meaningful once battleFinished is set. It is read by the Close button, the result text
     * on the lower panel and reportPokeAdventureResult.
     */
    private boolean playerWon = false;

    /**
     * States of the lower panel. drawBottomScreen draws, and handleTouchClick hit-tests, a
     * separate layout for each value, so a button rectangle must be changed in both methods
     * together. TARGET_SELECT_P1 and TARGET_SELECT_P2 record which player slot the target choice
     * belongs to.
     */
    private enum DSMenu { MAIN, MOVE_SELECT, TARGET_SELECT_P1, TARGET_SELECT_P2, PARTY_SWAP, BAG_SELECT }
    private DSMenu currentMenu = DSMenu.MAIN;
    /**
     * True while the move menu is collecting the second player slot's choice in a double battle.
     * At that point p1ChosenMove, and possibly p1ChosenTarget, already hold the first slot's
     * choice.
     */
    private boolean selectingForP2 = false;
    private String p1ChosenMove = null;
    /**
     * 0 selects opponent slot 1 and 1 selects opponent slot 2. executeRound maps it to "opponent1"
     * or "opponent2"; in real mode it is sent to the bridge as a target string, for example "1".
     */
    private int p1ChosenTarget = 0;
    private String p2ChosenMove = null;
    private int p1MoveIdx = -1;
    private int p2MoveIdx = -1;
    // --- VISUAL HP TRACKING ---
    // Animation visual properties
    // Visual HP percentage interpolation (for smooth bar shrinking)
    // Index: 0 = P1, 1 = P2, 2 = O1, 3 = O2
    /**
     * Per-slot arrays use the slot order set by spriteVisible: 0 is player1, 1 is player2, 2 is
     * opponent1 and 3 is opponent2.
     * <p>
     * One entry per status box, matching the idx passed to drawPlayerStatusBox.
     */
    private final float[] visualHps = new float[4];

    // Sliding offsets for status boxes: 0 = in position, +/-150 = off-screen
    private final float[] statusBoxOffsets = new float[4]; // 0:PlayerActive1, 1:PlayerActive2, 2:OppActive1, 3:OppActive2

    // Sprites and Physics
    // --- SPRITE ANIMATIONS ---
    private final float[] spriteOffsetsX = new float[4]; // Horizontal sprite offset
    /**
     * Attack lunge offsets. executeEvent sets X to ±25 and Y to ∓15, and updateAnimationTicks
     * moves them back toward 0 by 3 and 2 pixels per tick, so a lunge settles in about nine ticks.
     */
    private final float[] spriteOffsetsY = new float[4]; // Vertical sprite offset
    /**
     * Set on the defender by a DAMAGE event that deals positive damage. drawTopScreen then skips
     * that sprite on alternate 50 ms windows, and updateAnimationTicks clears the flag once the
     * current event is no longer DAMAGE.
     */
    private final boolean[] spriteFlicker = new boolean[4]; // Flicker blink

    // Faint fall offsets (pixels down) for Pokémon sprite drop
    private final int[] spriteFaintOffsets = new int[4]; // 0 = shown, rises to 80 while fading out

    // Entrance sliding offsets for sprites: 0 = in position, non-zero = offset
    // sliding
    private final float[] entranceOffsets = new float[4]; // slide-in offset

    // Visibility flag for sprites to hide them cleanly before introduction
    private final boolean[] spriteVisible = new boolean[4]; // true = rendered, false = hidden
    /**
     * These countdowns of 15 ticks drive renderProtectAnimation, renderStatBoostAnimation and
     * renderStatDecreaseAnimation. The renderers compute progress as (15 - ticks) / 15, so the 15
     * set by the trigger methods must match.
     */
    private final int[] protectTimers = new int[4];
    private final int[] statBoostTimers = new int[4];
    private final int[] statDecreaseTimers = new int[4];

    /**
     * Immutable step of the animation script. Fields are reused per type: hpDamage carries damage
     * (negative for healing), the team index for SWITCH, or the XP amount for EXP_GAIN.
     * targetHpAfter carries the HP to apply, or 1 to signal a level-up on EXP_GAIN. text carries a
     * log line or the outcome word of END_BATTLE.
     */
    private static class BattleEvent {
        /**
         * executeEvent gives each type its own duration in ticks: INTRO and FAINT hold for 40,
         * TEXT for 25, POKEBALL_THROW for 45, POKEBALL_SUCCESS for 80, and most other types for
         * 20.
         */
        enum Type { INTRO, TEXT, ANIMATION_ATTACK, DAMAGE, FAINT, WITHDRAW, SWITCH, POKEBALL_THROW, POKEBALL_WIGGLE, POKEBALL_SUCCESS, POKEBALL_BREAK, EXP_GAIN, END_BATTLE, END_BATTLE_CAPTURE }
        final Type type;
        final String text;
        final String actorId;
        final String targetId;
        final int hpDamage;
        final int targetHpAfter;
        final String moveName;

        BattleEvent(Type type, String text, String actorId, String targetId, int hpDamage, int targetHpAfter, String moveName) {
            this.type = type;
            this.text = text;
            this.actorId = actorId;
            this.targetId = targetId;
            this.hpDamage = hpDamage;
            this.targetHpAfter = targetHpAfter;
            this.moveName = moveName;
        }

        /**
         * The factories fill the fields a type does not use with null or 0. Events built directly
         * with the constructor, such as END_BATTLE and the capture events, pass their own values.
         */
        static BattleEvent intro() { return new BattleEvent(Type.INTRO, null, null, null, 0, 0, null); }
        static BattleEvent text(String text) { return new BattleEvent(Type.TEXT, text, null, null, 0, 0, null); }
        static BattleEvent attack(String actorId, String targetId) { return new BattleEvent(Type.ANIMATION_ATTACK, null, actorId, targetId, 0, 0, null); }
        static BattleEvent attack(String actorId, String targetId, String moveName) { return new BattleEvent(Type.ANIMATION_ATTACK, null, actorId, targetId, 0, 0, moveName); }
        /**
         * targetHpAfter is the target's absolute HP after the hit, taken from the simulator's
         * running totals, not a difference. executeEvent and onEventFinished both assign it
         * directly to the target.
         */
        static BattleEvent damage(String actorId, String targetId, int hpDamage, int targetHpAfter, String moveName) { return new BattleEvent(Type.DAMAGE, null, actorId, targetId, hpDamage, targetHpAfter, moveName); }
        static BattleEvent faint(String targetId, String text) { return new BattleEvent(Type.FAINT, text, null, targetId, 0, 0, null); }
        static BattleEvent withdraw(String targetId, String text) { return new BattleEvent(Type.WITHDRAW, text, null, targetId, 0, 0, null); }
        // The slot index travels in the hpDamage field
        static BattleEvent switchIn(String targetId, int slotIdx, String text) { return new BattleEvent(Type.SWITCH, text, null, targetId, slotIdx, 0, null); }
    }

    // Events Queue
    // Event Queue System
    private final Queue<BattleEvent> eventQueue = new ArrayDeque<>();

    // --- EVENT SYSTEM ---
    private BattleEvent currentEvent = null;
    /**
     * Ticks left for currentEvent. method_25393 decrements it and moves to the next event once it
     * reaches 0, but a DAMAGE event is also held until the target's displayed HP bar reaches the
     * real value.
     */
    private int eventTimer = 0;
    /**
     * While true, method_25393 advances the queue and handleTouchClick ignores menu input.
     * Producers set it after enqueuing events. It becomes false only when the queue is empty,
     * which also triggers checkBattleStatus.
     */
    private boolean isProcessingQueue = false;

    // Hold-F keyboard timer
    private boolean fKeyHeld = false;
    /**
     * Wall-clock milliseconds when F went down. Both the per-tick check and the key-release
     * handler compare the elapsed time against 2000 ms to decide whether the music is skipped as
     * well as the animation.
     */
    private long fKeyHeldStart = 0;

    /**
     * drawTopScreen samples a 1024×768 region starting at v = 128 of this 1024×1024 texture and
     * scales it into the 256×192 upper panel.
     */
    private static final class_2960 BATTLE_BG = class_2960.method_60655("velneza", "textures/gui/arena/ds_battle_bg.png");
    private static final int ACCENT_GOLD = 0xFFFFD700;

    // Auto close timer after battle
    // Auto-close countdown in ticks (-1 = inactive)
    private int autoCloseTimer = -1;
    private float ballX = -50f;
    private float ballY = 50f;
    private int wiggleProgress = 0;
    private int currentWiggles = 0;
    private int totalWigglesNeeded = 3;

    // Safari catching
    private boolean catchResultCaught = false;
    /**
     * Server message from the last catch reply; it becomes the text of the POKEBALL_SUCCESS or
     * POKEBALL_BREAK event.
     */
    private String catchResultMessage = "";

    // Capture animation states
    private int capturePhase = 0; // 0: throw, 1: wiggle, 4: success
    private int captureWiggleIndex = 0;
    private int captureSubTimer = 0;

    // --- CAPTURE ANIMATION FIELDS ---
    private float captureFlashAlpha = 0.0f;    // Alpha of the capture overlay flash
    /**
     * Chooses the overlay tint in drawTopScreen: gold when true, a red tint during POKEBALL_BREAK,
     * and white otherwise. captureFlashAlpha is decreased inside drawTopScreen, so it fades per
     * drawn frame rather than per tick.
     */
    private boolean captureFlashGold = false;  // Gold tint instead of white/red
    // Confetti particles on success: [screenX, screenY, velX, velY, color]
    private final List<int[]> captureConfetti = new ArrayList<>(); // [x, y, vx, vy, color]
    /**
     * Holds System.currentTimeMillis() from the moment the confetti is spawned; the renderer turns
     * the elapsed milliseconds into 16 ms steps for the particle motion.
     */
    private long captureConfettiSpawnTick = 0;
    /**
     * Backend ids aligned by position with playerTeam. saveTeamHpToBackend pairs entry i with
     * playerTeam.get(i) and skips null or empty ids, so the two lists must be kept in the same
     * order.
     */
    public final List<String> safariTeamIds = new ArrayList<>();
    /**
     * Set by the caller. When true, END_BATTLE and END_BATTLE_CAPTURE send the remaining HP to the
     * backend, and awardExperienceAndQueueEnd posts the battle result when safariPlayerUuid is
     * also set.
     */
    public boolean isSafariWildBattle = false;
    /**
     * Makes repeated END_BATTLE victory events play the victory sound only once.
     */
    private boolean victorySoundPlayed = false;

    // Sprite system
    /**
     * Describes a horizontal strip of square animation frames in one texture.
     * <p>
     * Informations d'une sprite sheet (id, largeur, hauteur, nombre de frames).
     */
    public static class SpriteInfo {
        public final class_2960 id;
        public final int width;
        public final int height;
        public final int totalFrames;

        /**
         * totalFrames assumes square frames placed side by side: a 384×64 sheet gives 6 frames,
         * and a sheet narrower than it is tall still counts as 1 frame.
         */
        public SpriteInfo(class_2960 id, int width, int height) {
            this.id = id;
            this.width = width;
            this.height = height;
            this.totalFrames = Math.max(1, width / height);
        }
    }

    /**
     * The cache is static, so all screens share it, and it is concurrent, so it can be filled from
     * any thread.
     * <p>
     * Static and concurrent, so the cache is shared by every battle screen. It holds only
     * successful lookups.
     */
    private static final Map<String, SpriteInfo> SPRITE_CACHE = new ConcurrentHashMap<>();

    /**
     * One queued action for the round; the target is a slot id string, not a team index.
     * <p>
     * One queued action. The id's prefix, "player" or "opponent", decides which side the combatant
     * is on. Move and target are fixed when the action is built and may be redirected when it
     * runs.
     * <p>
     * One queued action for the simulator: the acting Pokémon, its slot id, its move and the slot
     * id it targets.
     */
    private static class Combatant {
        final NpcBattleEngine.NpcPokemonConfig poke;
        final String id; // "player1", "player2", "opponent1", "opponent2"
        final String move;
        final String targetId; // "player1", "player2", "opponent1", "opponent2"
        Combatant(NpcBattleEngine.NpcPokemonConfig poke, String id, String move, String targetId) { this.poke = poke; this.id = id; this.move = move; this.targetId = targetId; }
    }

    /**
     * Optional consumer that receives playerWon. reportPokeAdventureResult is reached from
     * END_BATTLE, END_BATTLE_CAPTURE, the Close button and method_25419, and the reported flag
     * lets only the first of these calls through.
     */
    public Consumer<Boolean> pokeAdventureResultCallback = null;
    private boolean pokeAdventureResultReported = false;

    /**
     * The flag is set before the callback runs, so a callback that throws is not retried. The
     * exception is swallowed so that closing the screen continues.
     */
    private void reportPokeAdventureResult() {
        if (pokeAdventureResultCallback != null && !pokeAdventureResultReported) {
            pokeAdventureResultReported = true;
            try { pokeAdventureResultCallback.accept(playerWon); } catch (Exception ignored) {}
        }
    }

    /**
     * Builds a mirror of the server battle from the current bridge snapshot. If no battle is
     * active yet, both team lists stay empty until the first tick fills them. Unlike the quest
     * constructor, sprites and status boxes start in place, so the queued intro plays only the
     * curtain animation.
     */
    public ArenaClientBattleScreen(class_437 parentScreen) {
        super(class_2561.method_43470("Combat"));
        this.parentScreen = parentScreen;
        this.isRealBattle = true;
        this.trainerName = "";
        this.trainerConfig = null;
        this.questStep = null;

        this.playerTeam = new ArrayList<>();
        this.opponentTeam = new ArrayList<>();
        // updateRealBattleState also seeds the team lists, the active indexes and the menu state,
        // and recomputes isDoubleBattle with the same rule used here.
        PokeventCobblemonBridge.ActiveBattleState state = PokeventCobblemonBridge.getActiveBattleState();
        if (state != null) {
            this.isDoubleBattle = state.playerActive.size() >= 2 || state.opponentActive.size() >= 2;
            updateRealBattleState(state);
        } else {
            this.isDoubleBattle = false;
        }

        statusBoxOffsets[0] = 0f;
        statusBoxOffsets[1] = 0f;
        statusBoxOffsets[2] = 0f;
        statusBoxOffsets[3] = 0f;
        spriteVisible[0] = true;
        spriteVisible[1] = true;
        spriteVisible[2] = true;
        spriteVisible[3] = true;
        entranceOffsets[0] = 0f;
        entranceOffsets[1] = 0f;
        entranceOffsets[2] = 0f;
        entranceOffsets[3] = 0f;
        // Replaces any earlier entries with a single opening line. Its language is chosen once
        // here, while later lines check isEn() again each time they are added.
        battleLog.clear();
        battleLog.add(isEn() ? "\u00A7eReal Battle started!" : "\u00A7eLe combat commence !");
        eventQueue.add(BattleEvent.intro());
        isProcessingQueue = true;
    }

    /**
     * Entry point for server battle messages in real mode. A message equal to the last log entry
     * is not logged again. Plain text is then matched against English and French patterns: an "X
     * uses Y!" sentence queues an attack animation for the slot whose translated species equals X,
     * and a stat rose/fell sentence starts a 15-tick boost or drop overlay. Messages that match no
     * active slot are only logged.
     */
    public void addIncomingMessage(String message) {
        if (message == null || message.isBlank()) return;
        if (battleLog.isEmpty() || !battleLog.get(battleLog.size() - 1).equals(message)) {
            log(message);
        }
        if (isRealBattle) {
            // Removes § colour and format codes so the pattern matching sees plain text; for
            // example "§aFoo uses Bar!" becomes "Foo uses Bar!".
            String clean = message.replaceAll("§[0-9a-fk-or]", "").trim();
            String actorName = null, moveName = null;
            // The French marker is tested first. The actor is everything before the first marker
            // and the move is everything after it, minus a trailing "!". For example, "Foo utilise
            // Bar !" gives actor "Foo" and move "Bar".
            if (clean.contains(" utilise ")) {
                int idx = clean.indexOf(" utilise ");
                actorName = clean.substring(0, idx).trim();
                String rest = clean.substring(idx + " utilise ".length()).trim();
                if (rest.endsWith("!")) rest = rest.substring(0, rest.length() - 1).trim();
                moveName = rest;
            } else if (clean.contains(" uses ")) {
                int idx = clean.indexOf(" uses ");
                actorName = clean.substring(0, idx).trim();
                String rest = clean.substring(idx + " uses ".length()).trim();
                if (rest.endsWith("!")) rest = rest.substring(0, rest.length() - 1).trim();
                moveName = rest;
            }

            if (actorName != null && moveName != null) {
                String actorId = null, targetId = null;
                NpcBattleEngine.NpcPokemonConfig p1 = getPokemonByIndex(0);
                NpcBattleEngine.NpcPokemonConfig p2 = getPokemonByIndex(1);
                NpcBattleEngine.NpcPokemonConfig o1 = getPokemonByIndex(2);
                NpcBattleEngine.NpcPokemonConfig o2 = getPokemonByIndex(3);
                // The message does not name a target, so the target is a fixed guess: player slots
                // aim at opponent1 and opponent slots aim at player1. Matching compares translated
                // species names without regard to case, so two active members of the same species
                // resolve to the first slot checked.
                if (p1 != null && translateSpecies(p1.species).equalsIgnoreCase(actorName)) { actorId = "player1"; targetId = "opponent1"; }
                else if (p2 != null && translateSpecies(p2.species).equalsIgnoreCase(actorName)) { actorId = "player2"; targetId = "opponent1"; }
                else if (o1 != null && translateSpecies(o1.species).equalsIgnoreCase(actorName)) { actorId = "opponent1"; targetId = "player1"; }
                else if (o2 != null && translateSpecies(o2.species).equalsIgnoreCase(actorName)) { actorId = "opponent2"; targetId = "player1"; }
                if (actorId != null) {
                    eventQueue.add(BattleEvent.attack(actorId, targetId, moveName));
                    isProcessingQueue = true;
                }
            }

            String statPokeName = null;
            Boolean isBoost = null;
            // An English stat sentence is recognised by a possessive "'s " plus " rose" or "
            // fell". The name is the text before the first "'s ", so "Foo's Attack rose!" gives
            // "Foo" with a boost.
            if (clean.contains("'s ") && (clean.contains(" rose") || clean.contains(" fell"))) {
                int idx = clean.indexOf("'s ");
                statPokeName = clean.substring(0, idx).trim();
                isBoost = clean.contains(" rose");
            } else if (clean.contains(" voit son ") && (clean.contains("augmenter") || clean.contains("baisser") || clean.contains("diminuer"))) {
                int idx = clean.indexOf(" voit son ");
                statPokeName = clean.substring(0, idx).trim();
                isBoost = clean.contains("augmenter");
            }
            // Uses the same slot matching by translated name as the attack pattern above; a name
            // that matches no active slot plays no overlay.
            if (statPokeName != null && isBoost != null) {
                NpcBattleEngine.NpcPokemonConfig p1 = getPokemonByIndex(0);
                NpcBattleEngine.NpcPokemonConfig p2 = getPokemonByIndex(1);
                NpcBattleEngine.NpcPokemonConfig o1 = getPokemonByIndex(2);
                NpcBattleEngine.NpcPokemonConfig o2 = getPokemonByIndex(3);
                int slotIdx = -1;
                if (p1 != null && translateSpecies(p1.species).equalsIgnoreCase(statPokeName)) slotIdx = 0;
                else if (p2 != null && translateSpecies(p2.species).equalsIgnoreCase(statPokeName)) slotIdx = 1;
                else if (o1 != null && translateSpecies(o1.species).equalsIgnoreCase(statPokeName)) slotIdx = 2;
                else if (o2 != null && translateSpecies(o2.species).equalsIgnoreCase(statPokeName)) slotIdx = 3;
                if (slotIdx != -1) triggerStatChangeAnimation(slotIdx, isBoost);
            }
        }
    }

    /**
     * Rebuilds both team lists from the bridge snapshot, then derives the active indexes, sprite
     * visibility, faint-drop state and menu state, and compares old and new values to choose one
     * sound. It runs on every tick in real mode, so anything needed for that comparison is
     * captured before the lists are cleared.
     */
    private void updateRealBattleState(PokeventCobblemonBridge.ActiveBattleState state) {
        // Captures the UUID and HP of each active slot before the rebuild. Only the UUIDs are
        // compared below, to detect switches.
        UUID oldP1Uuid = null; int oldP1Hp = -1;
        if (activePlayerIndex >= 0 && activePlayerIndex < playerTeam.size()) { oldP1Uuid = playerTeam.get(activePlayerIndex).uuid; oldP1Hp = playerTeam.get(activePlayerIndex).currentHp; }
        UUID oldP2Uuid = null; int oldP2Hp = -1;
        if (activePlayerIndex2 >= 0 && activePlayerIndex2 < playerTeam.size()) { oldP2Uuid = playerTeam.get(activePlayerIndex2).uuid; oldP2Hp = playerTeam.get(activePlayerIndex2).currentHp; }
        UUID oldO1Uuid = null; int oldO1Hp = -1;
        if (activeOpponentIndex >= 0 && activeOpponentIndex < opponentTeam.size()) { oldO1Uuid = opponentTeam.get(activeOpponentIndex).uuid; oldO1Hp = opponentTeam.get(activeOpponentIndex).currentHp; }
        UUID oldO2Uuid = null; int oldO2Hp = -1;
        if (activeOpponentIndex2 >= 0 && activeOpponentIndex2 < opponentTeam.size()) { oldO2Uuid = opponentTeam.get(activeOpponentIndex2).uuid; oldO2Hp = opponentTeam.get(activeOpponentIndex2).currentHp; }

        // HP by UUID across both teams. Entries without a UUID are left out and so never produce
        // hit or faint sounds.
        Map<UUID, Integer> oldHps = new HashMap<>();
        for (NpcBattleEngine.NpcPokemonConfig p : playerTeam) { if (p.uuid != null) oldHps.put(p.uuid, p.currentHp); }
        for (NpcBattleEngine.NpcPokemonConfig p : opponentTeam) { if (p.uuid != null) oldHps.put(p.uuid, p.currentHp); }

        // The player side takes the whole party, but the opponent side only its active members,
        // because the snapshot is read from opponentActive rather than an opponent party.
        playerTeam.clear();
        for (PokeventCobblemonBridge.ActiveBattlePokemonInfo info : state.playerParty) { playerTeam.add(mapFromBridgePokemon(info)); }
        opponentTeam.clear();
        for (PokeventCobblemonBridge.ActiveBattlePokemonInfo info : state.opponentActive) { opponentTeam.add(mapFromBridgePokemon(info)); }

        activePlayerIndex = 0; activePlayerIndex2 = -1;
        if (!state.playerActive.isEmpty()) {
            // If the active UUID is not found in the party, the first player slot falls back to
            // entry 0. The second slot keeps -1 in that case, which hides its sprite below.
            activePlayerIndex = findIndexInTeam(playerTeam, state.playerActive.get(0).uuid);
            if (activePlayerIndex == -1) activePlayerIndex = 0;
            if (state.playerActive.size() >= 2) activePlayerIndex2 = findIndexInTeam(playerTeam, state.playerActive.get(1).uuid);
        }
        activeOpponentIndex = 0; activeOpponentIndex2 = -1;
        // Opponent indexes are positional because opponentTeam was built from opponentActive in
        // the same order.
        if (!state.opponentActive.isEmpty()) {
            activeOpponentIndex = 0;
            if (state.opponentActive.size() >= 2) activeOpponentIndex2 = 1;
        }
        isDoubleBattle = state.playerActive.size() >= 2 || state.opponentActive.size() >= 2;

        // Visibility is derived again on every call, overriding changes made by animations.
        // Because activePlayerIndex and activeOpponentIndex are at least 0 at this point, slots 0
        // and 2 are always visible here.
        spriteVisible[0] = activePlayerIndex != -1;
        spriteVisible[1] = activePlayerIndex2 != -1;
        spriteVisible[2] = activeOpponentIndex != -1;
        spriteVisible[3] = activeOpponentIndex2 != -1;

        // A member at 0 HP or less starts its faint drop at 1 unless a drop is already running, so
        // updateAnimationTicks can carry it toward 80 over the following ticks. A living member
        // has its offset reset, so a member that was switched in appears in place.
        for (int i = 0; i < 4; i++) {
            NpcBattleEngine.NpcPokemonConfig p = getPokemonByIndex(i);
            if (p != null && p.currentHp <= 0) { if (spriteFaintOffsets[i] == 0) spriteFaintOffsets[i] = 1; }
            else spriteFaintOffsets[i] = 0;
        }

        // Acts once per new decision point. Each request that has no moves, is not a forced switch
        // and allows cancelling is answered with a cancel right away, and if any existed the menu
        // is left unchanged for this tick. Otherwise a forced switch opens PARTY_SWAP and anything
        // else returns to MAIN, and the second-slot selection is reset.
        if (state.mustChoose && !wasMustChoose) {
            boolean hasForceSwitch = false;
            for (PokeventCobblemonBridge.SingleActionRequestInfo req : state.pendingRequests) { if (req.forceSwitch) { hasForceSwitch = true; break; } }
            boolean hasWaitRequest = false;
            for (PokeventCobblemonBridge.SingleActionRequestInfo req : state.pendingRequests) { if (!req.forceSwitch && req.moves.isEmpty() && req.canCancel) { hasWaitRequest = true; PokeventCobblemonBridge.submitCancelChoice(req.rawRequest); } }
            if (hasWaitRequest) { wasMustChoose = state.mustChoose; return; }
            if (hasForceSwitch) currentMenu = DSMenu.PARTY_SWAP;
            else currentMenu = DSMenu.MAIN;
            selectingForP2 = false;
        }
        wasMustChoose = state.mustChoose;

        UUID newP1Uuid = null; int newP1Hp = -1;
        if (activePlayerIndex >= 0 && activePlayerIndex < playerTeam.size()) { newP1Uuid = playerTeam.get(activePlayerIndex).uuid; newP1Hp = playerTeam.get(activePlayerIndex).currentHp; }
        UUID newP2Uuid = null; int newP2Hp = -1;
        if (activePlayerIndex2 >= 0 && activePlayerIndex2 < playerTeam.size()) { newP2Uuid = playerTeam.get(activePlayerIndex2).uuid; newP2Hp = playerTeam.get(activePlayerIndex2).currentHp; }
        UUID newO1Uuid = null; int newO1Hp = -1;
        if (activeOpponentIndex >= 0 && activeOpponentIndex < opponentTeam.size()) { newO1Uuid = opponentTeam.get(activeOpponentIndex).uuid; newO1Hp = opponentTeam.get(activeOpponentIndex).currentHp; }
        UUID newO2Uuid = null; int newO2Hp = -1;
        if (activeOpponentIndex2 >= 0 && activeOpponentIndex2 < opponentTeam.size()) { newO2Uuid = opponentTeam.get(activeOpponentIndex2).uuid; newO2Hp = opponentTeam.get(activeOpponentIndex2).currentHp; }

        // A switch is any active slot whose UUID changed to a non-null value; a slot that becomes
        // empty does not count. One sound plays however many slots changed.
        boolean playSwitch = false;
        if (newP1Uuid != null && !newP1Uuid.equals(oldP1Uuid)) playSwitch = true;
        if (newP2Uuid != null && !newP2Uuid.equals(oldP2Uuid)) playSwitch = true;
        if (newO1Uuid != null && !newO1Uuid.equals(oldO1Uuid)) playSwitch = true;
        if (newO2Uuid != null && !newO2Uuid.equals(oldO2Uuid)) playSwitch = true;
        if (playSwitch) playSound(ModSounds.COMBAT_SWAP_SWITCH);

        // Compares HP by UUID. A drop from above 0 to 0 or less counts as a faint and any other
        // drop counts as a hit. The faint sound takes precedence, so a tick with both plays only
        // the faint sound, and healing plays nothing.
        boolean playFaint = false, playHit = false;
        for (NpcBattleEngine.NpcPokemonConfig p : playerTeam) {
            if (p.uuid != null && oldHps.containsKey(p.uuid)) {
                int oldHp = oldHps.get(p.uuid);
                if (p.currentHp < oldHp) { if (oldHp > 0 && p.currentHp <= 0) playFaint = true; else playHit = true; }
            }
        }
        for (NpcBattleEngine.NpcPokemonConfig p : opponentTeam) {
            if (p.uuid != null && oldHps.containsKey(p.uuid)) {
                int oldHp = oldHps.get(p.uuid);
                if (p.currentHp < oldHp) { if (oldHp > 0 && p.currentHp <= 0) playFaint = true; else playHit = true; }
            }
        }
        if (playFaint) playSound(ModSounds.COMBAT_FAINTED);
        else if (playHit) playSound(ModSounds.COMBAT_HIT);
    }

    /**
     * Linear search by UUID. It returns -1 for a null UUID or no match, which callers treat as an
     * empty slot.
     */
    private int findIndexInTeam(List<NpcBattleEngine.NpcPokemonConfig> team, UUID uuid) {
        if (uuid == null) return -1;
        for (int i = 0; i < team.size(); i++) { if (uuid.equals(team.get(i).uuid)) return i; }
        return -1;
    }

    /**
     * Copies only identity, level, HP and types from the bridge entry. heldItem is empty and the
     * move list is empty, so in real mode move data is read from the pending request instead of
     * the team entry.
     */
    private NpcBattleEngine.NpcPokemonConfig mapFromBridgePokemon(PokeventCobblemonBridge.ActiveBattlePokemonInfo info) {
        NpcBattleEngine.NpcPokemonConfig c = new NpcBattleEngine.NpcPokemonConfig();
        c.uuid = info.uuid; c.species = info.species; c.level = info.level;
        c.currentHp = info.hp; c.maxHp = info.maxHp; c.types = info.types;
        c.heldItem = ""; c.moves = new ArrayList<>();
        return c;
    }

    /**
     * Simulated battle with ready-made teams; a null list becomes an empty one. It keeps the given
     * HP values, leaves the active indexes at 0 and -1 and isDoubleBattle false, and queues only
     * the intro, so sprites and status boxes start on screen without a send-out sequence.
     */
    public ArenaClientBattleScreen(class_437 parentScreen, String trainerName,
            NpcBattleEngine.NpcTrainerConfig trainerConfig,
            List<NpcBattleEngine.NpcPokemonConfig> playerTeam,
            List<NpcBattleEngine.NpcPokemonConfig> opponentTeam) {
        super(net.minecraft.class_2561.method_43470("Combat : " + trainerName));
        this.parentScreen = parentScreen;
        this.isRealBattle = false;
        this.trainerName = trainerName;
        this.trainerConfig = trainerConfig;
        this.questStep = null;
        this.playerTeam = playerTeam != null ? playerTeam : new ArrayList<>();
        this.opponentTeam = opponentTeam != null ? opponentTeam : new ArrayList<>();

        // Status boxes and sprites start visible and in position
        statusBoxOffsets[0] = 0.0F;
        statusBoxOffsets[1] = 0.0F;
        statusBoxOffsets[2] = 0.0F;
        statusBoxOffsets[3] = 0.0F;
        spriteVisible[0] = true;
        spriteVisible[1] = true;
        spriteVisible[2] = true;
        spriteVisible[3] = true;
        entranceOffsets[0] = 0.0F;
        entranceOffsets[1] = 0.0F;
        entranceOffsets[2] = 0.0F;
        entranceOffsets[3] = 0.0F;

        this.battleLog.clear();
        this.battleLog.add("§eUn Pokémon sauvage apparaît !");

        // Queue intro animation
        this.eventQueue.add(BattleEvent.intro());
        this.isProcessingQueue = true;
    }

    /**
     * Arena quest battle. It builds the opponent team from trainerConfig, recalculates stats for
     * both teams, picks the first living members as actives, then queues the send-out sequence.
     * parentScreen is null here, so no parent screen is restored on close and a solid fill
     * replaces the backdrop.
     */
    public ArenaClientBattleScreen(
            String trainerName,
            NpcBattleEngine.NpcTrainerConfig trainerConfig,
            ArenaQuestStep questStep,
            List<NpcBattleEngine.NpcPokemonConfig> playerTeam) {
        super(net.minecraft.class_2561.method_43470("Combat d'Arène : " + trainerName));
        this.parentScreen = null;
        this.isRealBattle = false;
        this.trainerName = trainerName;
        this.trainerConfig = trainerConfig;
        this.questStep = questStep;
        this.playerTeam = playerTeam;

        // Generate the opponent team
        List<NpcBattleEngine.NpcPokemonConfig> opponentTeamTemp;
        // A preset trainer gets a freshly generated team. Otherwise the configured list itself is
        // used, so the level override and the stat recalculation below change the entries of
        // trainerConfig.team in place.
        if (trainerConfig.usePreset) {
            NpcBattleEngine.NpcTrainerConfig generated = NpcBattleEngine.generatePresetConfig(trainerConfig.aiLevel,
                    trainerConfig.presetType, trainerConfig.customLevelEnabled, trainerConfig.customLevel);
            opponentTeamTemp = generated.team;
        } else {
            opponentTeamTemp = trainerConfig.team;
        }

        if (trainerConfig.customLevelEnabled) {
            // The custom level is clamped to 1..100 (0 becomes 1 and 150 becomes 100) and applied
            // to every opponent entry before stats are computed.
            int targetLvl = Math.max(1, Math.min(100, trainerConfig.customLevel));
            for (NpcBattleEngine.NpcPokemonConfig p : opponentTeamTemp) {
                p.level = targetLvl;
            }
        }
        this.opponentTeam = opponentTeamTemp;

        // Recalculate stats (based on level/IVs) for all team Pokémon
        for (net.velneza.arena.NpcBattleEngine.NpcPokemonConfig p : this.playerTeam) {
            // HP is saved before initializePokemonStats recalculates the entry, so damage carried
            // over from earlier fights can be restored afterwards.
            int originalHp = p.currentHp;
            int originalMaxHp = p.maxHp;

            // Entries named "shedinja" or "munja" are forced to 1 max HP after recalculation: a
            // living entry gets 1 HP and a fainted one gets 0.
            boolean isShedinja = "shedinja".equalsIgnoreCase(p.species) || "munja".equalsIgnoreCase(p.species);

            net.velneza.arena.NpcBattleEngine.initializePokemonStats(p);

            // Restore the previous max HP if one was set
            if (originalMaxHp > 0) {
                p.maxHp = originalMaxHp;
            }

            if (isShedinja) {
                p.maxHp = 1;
                p.currentHp = originalHp > 0 ? 1 : 0;
            } else {
                // Keep the previous current HP if one was set
                if (originalHp >= originalMaxHp && p.maxHp > 0) {
                    // Reached when the member was at full HP, or when it had no stored max (0/0),
                    // in which case it gets full computed HP. For example, a stored 30/40 keeps
                    // max 40 and takes the next branch, giving 30. A stored 0 with a positive max
                    // leaves the value produced by initializePokemonStats.
                    p.currentHp = p.maxHp;
                } else if (originalHp > 0) {
                    p.currentHp = Math.min(p.maxHp, originalHp);
                }
            }
        }
        // Opponent entries keep whatever HP initializePokemonStats assigns; nothing is carried
        // over for them.
        for (net.velneza.arena.NpcBattleEngine.NpcPokemonConfig p : this.opponentTeam) {
            net.velneza.arena.NpcBattleEngine.initializePokemonStats(p);
        }

        // Dynamically assign active indices for alive Pokémon
        List<Integer> alivePlayer = new ArrayList<>();
        // The active members are the first and second entries with HP above 0, in team order. If
        // no entry is alive, the index stays at its default of 0.
        for (int i = 0; i < playerTeam.size(); i++) {
            if (playerTeam.get(i).currentHp > 0)
                alivePlayer.add(i);
        }
        if (alivePlayer.size() >= 1)
            activePlayerIndex = alivePlayer.get(0);
        if (alivePlayer.size() >= 2)
            activePlayerIndex2 = alivePlayer.get(1);

        List<Integer> aliveOpponent = new ArrayList<>();
        for (int i = 0; i < opponentTeam.size(); i++) {
            if (opponentTeam.get(i).currentHp > 0)
                aliveOpponent.add(i);
        }
        if (aliveOpponent.size() >= 1)
            activeOpponentIndex = aliveOpponent.get(0);
        if (aliveOpponent.size() >= 2)
            activeOpponentIndex2 = aliveOpponent.get(1);

        // Doubles require the arena's double flag and at least two entries on each side, fainted
        // ones included. If a side has only one living entry, its second index stays -1 even in a
        // double battle.
        this.isDoubleBattle = net.velneza.arena.ArenaManager.isDoubleBattleForActive() &&
                this.playerTeam.size() >= 2 && this.opponentTeam.size() >= 2;
        if (!this.isDoubleBattle) {
            this.activePlayerIndex2 = -1;
            this.activeOpponentIndex2 = -1;
        }

        // Seeds the bars with the real ratios so they do not slide up from 0 on the first tick.
        // Both getPlayerActive() and getOpponentActive() are dereferenced here, so each team must
        // have at least one entry.
        this.visualHps[0] = (float) getPlayerActive().currentHp / getPlayerActive().maxHp;
        if (isDoubleBattle && activePlayerIndex2 != -1) {
            this.visualHps[1] = (float) playerTeam.get(activePlayerIndex2).currentHp
                    / playerTeam.get(activePlayerIndex2).maxHp;
        }
        this.visualHps[2] = (float) getOpponentActive().currentHp / getOpponentActive().maxHp;
        if (isDoubleBattle && activeOpponentIndex2 != -1) {
            this.visualHps[3] = (float) opponentTeam.get(activeOpponentIndex2).currentHp
                    / opponentTeam.get(activeOpponentIndex2).maxHp;
        }

        // Pre-populate intro queue: intro -> text -> opponent Poké -> player Poké
        this.spriteVisible[0] = false;
        this.spriteVisible[1] = false;
        this.spriteVisible[2] = false;
        this.spriteVisible[3] = false;
        this.entranceOffsets[0] = 0.0F;
        this.entranceOffsets[1] = 0.0F;
        this.entranceOffsets[2] = 0.0F;
        this.entranceOffsets[3] = 0.0F;

        // All UI status boxes are initially hidden (off-screen in the direction they
        // return):
        // Player panels (P1/P2) slide right by +150F
        this.statusBoxOffsets[0] = 150.0F;
        if (isDoubleBattle && activePlayerIndex2 != -1) {
            this.statusBoxOffsets[1] = 150.0F;
        }
        // Opponent panels (O1/O2) slide left by -150F
        this.statusBoxOffsets[2] = -150.0F;
        if (isDoubleBattle && activeOpponentIndex2 != -1) {
            this.statusBoxOffsets[3] = -150.0F;
        }

        // The queue order matters: the intro curtains, the opening text, the opponent send-outs,
        // then the player send-outs. Each SWITCH makes its slot visible and slides the sprite in
        // from ±200 pixels, and the status boxes then slide in from ±150 because the tick loop
        // targets 0 for visible slots.
        boolean isEn = isEn();
        this.eventQueue.add(BattleEvent.intro());
        this.eventQueue.add(
                BattleEvent.text(isEn ? "§eBattle starts against §6" + trainerName + "§e !"
                        : "§eLe combat commence contre §6" + trainerName + "§e !"));
        this.eventQueue.add(BattleEvent.switchIn("opponent1", activeOpponentIndex,
                isEn ? "§7" + trainerName + " sends out " + translateSpecies(getOpponentActive().species) + "."
                        : "§7" + trainerName + " envoie " + translateSpecies(getOpponentActive().species) + "."));
        if (isDoubleBattle && activeOpponentIndex2 != -1) {
            this.eventQueue.add(BattleEvent.switchIn("opponent2", activeOpponentIndex2,
                    isEn ? "§7" + trainerName + " sends out also "
                            + translateSpecies(opponentTeam.get(activeOpponentIndex2).species) + "."
                            : "§7" + trainerName + " envoie aussi "
                                    + translateSpecies(opponentTeam.get(activeOpponentIndex2).species) + "."));
        }
        this.eventQueue.add(BattleEvent.switchIn("player1", activePlayerIndex,
                isEn ? "§7Go! " + translateSpecies(getPlayerActive().species) + "!"
                        : "§7Vous envoyez " + translateSpecies(getPlayerActive().species) + "."));
        if (isDoubleBattle && activePlayerIndex2 != -1) {
            this.eventQueue.add(BattleEvent.switchIn("player2", activePlayerIndex2,
                    isEn ? "§7Go! " + translateSpecies(playerTeam.get(activePlayerIndex2).species) + "!"
                            : "§7Vous envoyez aussi "
                                    + translateSpecies(playerTeam.get(activePlayerIndex2).species) + "."));
        }
        this.isProcessingQueue = true;
    }

    /**
     * Returns null only for an empty team. An index of -1 or out of range falls back to entry 0,
     * so after a faint clears the index, callers get entry 0 whatever its HP.
     */
    private NpcBattleEngine.NpcPokemonConfig getPlayerActive() {
        if (playerTeam == null || playerTeam.isEmpty())
            return null;
        int idx = activePlayerIndex;
        if (idx < 0 || idx >= playerTeam.size())
            idx = 0;
        return playerTeam.get(idx);
    }

    private NpcBattleEngine.NpcPokemonConfig getOpponentActive() {
        if (opponentTeam == null || opponentTeam.isEmpty())
            return null;
        int idx = activeOpponentIndex;
        if (idx < 0 || idx >= opponentTeam.size())
            idx = 0;
        return opponentTeam.get(idx);
    }

    /**
     * Maps slot positions 0–3 to team entries. The second slots return an entry only in double
     * battles with an in-range index, while the first slots go through the fallbacks above and
     * return one whenever the team is non-empty.
     */
    private NpcBattleEngine.NpcPokemonConfig getPokemonByIndex(int idx) {
        switch (idx) {
            case 0:
                return getPlayerActive();
            case 1:
                return (isDoubleBattle && activePlayerIndex2 >= 0 && activePlayerIndex2 < playerTeam.size())
                        ? playerTeam.get(activePlayerIndex2)
                        : null;
            case 2:
                return getOpponentActive();
            case 3:
                return (isDoubleBattle && activeOpponentIndex2 >= 0 && activeOpponentIndex2 < opponentTeam.size())
                        ? opponentTeam.get(activeOpponentIndex2)
                        : null;
            default:
                return null;
        }
    }

    /**
     * Inverse of the slot order used by the four-element arrays. An unknown or null id gives -1,
     * which every caller checks before indexing.
     */
    private int getIndexById(String id) {
        if (id == null)
            return -1;
        switch (id) {
            case "player1":
                return 0;
            case "player2":
                return 1;
            case "opponent1":
                return 2;
            case "opponent2":
                return 3;
            default:
                return -1;
        }
    }

    private NpcBattleEngine.NpcPokemonConfig getPokemonById(String id) {
        int idx = getIndexById(id);
        return idx != -1 ? getPokemonByIndex(idx) : null;
    }

    private String getDisplayName(String species) {
        if (species == null || species.isEmpty())
            return "";
        return species.substring(0, 1).toUpperCase() + species.substring(1).toLowerCase();
    }

    /**
     * Adding a 51st entry removes the oldest one, so the list never holds more than 50.
     */
    private void log(String message) {
        battleLog.add(message);
        if (battleLog.size() > 50) {
            battleLog.remove(0);
        }
    }

    /**
     * Besides calling method_37067, makes sure some battle music is playing; layout needs no
     * set-up here because it is recomputed every frame.
     */
    @Override
    protected void method_25426() {
        method_37067();
        BattleMusicManager.ensureDefaultIfInactive();
    }

    /**
     * Per-tick driver. It runs, in order: the auto-close countdown, either bridge polling or
     * simulator upkeep, HP bar interpolation, sprite and status-box slides, effect timers, the
     * F-hold check, and finally the event queue. The animation steps run every tick whatever the
     * queue is doing, so bars and slides keep moving while an event waits.
     */
    @Override
    public void method_25393() {
        super.method_25393();

        // Counts down from the 70 set by END_BATTLE; reaching 0 closes the screen and skips the
        // rest of the tick. A value of -1 means the countdown is inactive.
        if (autoCloseTimer > 0) {
            autoCloseTimer--;
            if (autoCloseTimer == 0) {
                method_25419();
                return;
            }
        }

        if (isRealBattle) {
            // Each snapshot replaces latestRealBattleState and rebuilds the mirrored teams before
            // the end checks below read them.
            PokeventCobblemonBridge.ActiveBattleState state = PokeventCobblemonBridge.getActiveBattleState();
            if (state != null) {
                latestRealBattleState = state;
                updateRealBattleState(state);

                // On each tick, check if the local player has been defeated, or if the opponent
                // has been defeated
                net.minecraft.class_310 mc = net.minecraft.class_310.method_1551();
                if (mc.field_1724 != null && !battleFinished) {
                    String selfName = mc.field_1724.method_5477().getString();

                    // Condition 1: the local player has been defeated
                    boolean playerDefeated = PokeventCobblemonBridge.isLocalPlayerDefeatedInActiveBattle(selfName);
                    // Condition 2: our entire custom team has fainted
                    boolean playerTeamFainted = true;
                    // Defeat is checked first, from either the bridge's own verdict or a local
                    // team with no entry above 0 HP. An empty team does not count as fainted, so a
                    // mirror that has not yet received bridge data cannot end the battle.
                    if (!playerTeam.isEmpty()) {
                        for (NpcBattleEngine.NpcPokemonConfig p : playerTeam) {
                            if (p.currentHp > 0) {
                                playerTeamFainted = false;
                                break;
                            }
                        }
                    } else {
                        playerTeamFainted = false;
                    }

                    // battleFinished is set before the END_BATTLE event is queued, so later ticks
                    // skip these checks and checkBattleStatus returns early.
                    if (playerDefeated || playerTeamFainted) {
                        battleFinished = true;
                        playerWon = false;
                        eventQueue.add(new BattleEvent(BattleEvent.Type.END_BATTLE, "DEFAITE", null, null, 0, 0, null));
                        isProcessingQueue = true;
                    } else {
                        // We are still active; let's see if the opponent is dead/fled
                        boolean opponentDefeated = PokeventCobblemonBridge
                                .isOpponentDefeatedInActiveBattleNoName(selfName);
                        if (opponentDefeated) {
                            battleFinished = true;
                            playerWon = true;
                            eventQueue.add(new BattleEvent(BattleEvent.Type.END_BATTLE, "VICTOIRE", null, null, 0, 0,
                                    null));
                            isProcessingQueue = true;
                        }
                    }
                }
            } else {
                // No active battle found on return - we might have won!
                if (!battleFinished) {
                    // The bridge no longer reports a battle, so the outcome is inferred from the
                    // last mirrored HP: the player wins if any team entry is above 0. An empty
                    // team therefore counts as a loss here.
                    latestRealBattleState = null;
                    boolean allFainted = true;
                    for (NpcBattleEngine.NpcPokemonConfig p : this.playerTeam) {
                        if (p.currentHp > 0) {
                            allFainted = false;
                            break;
                        }
                    }
                    this.battleFinished = true;
                    this.playerWon = !allFainted;
                    this.eventQueue.add(
                            new BattleEvent(BattleEvent.Type.END_BATTLE, playerWon ? "VICTOIRE" : "DEFAITE", null, null,
                                    0, 0, null));
                    this.isProcessingQueue = true;
                }
            }
        } else {
            // Simulation / Client NPC Battle logic
            if (!battleFinished && eventQueue.isEmpty() && !isProcessingQueue) {
                // Simulator upkeep runs only when nothing is queued or playing. After
                // checkBattleStatus, an emptied or fainted opponent slot gets the first living
                // bench member that is not already active, filling one slot per tick. If no
                // opponent replacement was queued, a fainted player slot opens PARTY_SWAP so the
                // player chooses the replacement.
                checkBattleStatus();
                if (!battleFinished) {
                    // Check if active opponent has fainted
                    boolean op1NeedsSwitch = (activeOpponentIndex == -1)
                            || (opponentTeam.get(activeOpponentIndex).currentHp <= 0);
                    boolean op2NeedsSwitch = isDoubleBattle && ((activeOpponentIndex2 == -1)
                            || (opponentTeam.get(activeOpponentIndex2).currentHp <= 0));

                    // activeOpponentIndex becomes -1 when a FAINT event finishes, so both -1 and 0
                    // HP mean the slot needs filling; the -1 test comes first, so
                    // opponentTeam.get(-1) is not reached.
                    if (op1NeedsSwitch) {
                        int nextIdx = -1;
                        // Skips both active indexes; an index of -1 matches no real position, so
                        // an empty second slot excludes nothing.
                        for (int i = 0; i < opponentTeam.size(); i++) {
                            if (i != activeOpponentIndex && i != activeOpponentIndex2
                                    && opponentTeam.get(i).currentHp > 0) {
                                nextIdx = i;
                                break;
                            }
                        }
                        if (nextIdx != -1) {
                            boolean isEnVal = isEn();
                            eventQueue.add(BattleEvent.switchIn("opponent1", nextIdx,
                                    isEnVal
                                            ? trainerName + " sends out "
                                                    + translateSpecies(opponentTeam.get(nextIdx).species) + "!"
                                            : trainerName + " envoie "
                                                    + translateSpecies(opponentTeam.get(nextIdx).species)
                                                    + "."));
                            isProcessingQueue = true;
                        }
                    } else if (op2NeedsSwitch) {
                        int nextIdx = -1;
                        for (int i = 0; i < opponentTeam.size(); i++) {
                            if (i != activeOpponentIndex && i != activeOpponentIndex2
                                    && opponentTeam.get(i).currentHp > 0) {
                                nextIdx = i;
                                break;
                            }
                        }
                        if (nextIdx != -1) {
                            boolean isEnVal = isEn();
                            eventQueue.add(BattleEvent.switchIn("opponent2", nextIdx,
                                    isEnVal
                                            ? trainerName + " sends out "
                                                    + translateSpecies(opponentTeam.get(nextIdx).species) + "!"
                                            : trainerName + " envoie "
                                                    + translateSpecies(opponentTeam.get(nextIdx).species)
                                                    + "."));
                            isProcessingQueue = true;
                        }
                    }

                    // The player check waits until no opponent send-out was queued, so the swap
                    // menu does not open while a replacement is still animating.
                    if (!isProcessingQueue) {
                        // Check if active player Pokémon have fainted
                        boolean player1Fainted = (activePlayerIndex == -1) || (getPlayerActive().currentHp <= 0);
                        boolean player2Fainted = isDoubleBattle && ((activePlayerIndex2 == -1)
                                || (playerTeam.get(activePlayerIndex2).currentHp <= 0));

                        if (player1Fainted || player2Fainted) {
                            this.currentMenu = DSMenu.PARTY_SWAP;
                        }
                    }
                }
            }
        }

        // 1. Interpolation of visualHps
        for (int i = 0; i < 4; i++) {
            NpcBattleEngine.NpcPokemonConfig p = getPokemonByIndex(i);
            if (p != null) {
                float targetPct = (float) p.currentHp / p.maxHp;
                float diff = Math.abs(visualHps[i] - targetPct);
                // The step is 15% of the gap with a floor of 0.012, so large drops move quickly
                // and small ones still finish in a few ticks. For example, going from 1.0 toward
                // 0.4 the first step is 0.09, giving 0.91. A gap of 0.05 moves 0.012 per tick and
                // closes in 5 ticks. The min and max below stop the bar from overshooting.
                float speed = Math.max(0.012f, diff * 0.15f); // Smooth and fast bar slide

                if (visualHps[i] > targetPct) {
                    visualHps[i] = Math.max(targetPct, visualHps[i] - speed);
                } else if (visualHps[i] < targetPct) {
                    visualHps[i] = Math.min(targetPct, visualHps[i] + speed);
                }
            }
        }

        // 2. Entrance animations sliding of sprites
        for (int i = 0; i < 4; i++) {
            // Entrance offsets of ±200 from a SWITCH close by 15 pixels per tick, so a send-out
            // slide lasts 14 ticks.
            if (entranceOffsets[i] > 0) {
                entranceOffsets[i] = Math.max(0, entranceOffsets[i] - 15.0F);
            } else if (entranceOffsets[i] < 0) {
                entranceOffsets[i] = Math.min(0, entranceOffsets[i] + 15.0F);
            }
        }

        // 3. Sliding of the status boxes (based on visibility & faint state)
        for (int i = 0; i < 4; i++) {
            // The target is off-screen (+150 for player boxes, -150 for opponent boxes) while the
            // slot is hidden or its faint drop is running, and 0 otherwise. At 15 pixels per tick
            // a box takes 10 ticks to slide fully in or out.
            boolean playerSide = (i == 0 || i == 1);
            float targetOffset;
            if (!spriteVisible[i] || spriteFaintOffsets[i] > 0) {
                targetOffset = playerSide ? 150.0F : -150.0F;
            } else {
                targetOffset = 0.0F;
            }

            if (statusBoxOffsets[i] < targetOffset) {
                statusBoxOffsets[i] = Math.min(targetOffset, statusBoxOffsets[i] + 15.0F);
            } else if (statusBoxOffsets[i] > targetOffset) {
                statusBoxOffsets[i] = Math.max(targetOffset, statusBoxOffsets[i] - 15.0F);
            }
        }

        updateAnimationTicks();

        // 4. Hold F keyboard state validation for intro
        if (fKeyHeld && currentEvent != null && currentEvent.type == BattleEvent.Type.INTRO) {
            // Lets a held F finish the skip after 2 seconds without waiting for the key release.
            // fKeyHeld is cleared first so the release handler does not skip a second time.
            long duration = System.currentTimeMillis() - fKeyHeldStart;
            if (duration >= 2000) { // 2.0 seconds
                fKeyHeld = false;
                skipIntroAnimationAndSounds();
            }
        }

        // 5. Process queued events
        if (isProcessingQueue) {
            // Check if we are still animating an HP interpolation slide (e.g. for DAMAGE)
            boolean hpBarSliding = false;
            // A DAMAGE event is held past its 20 ticks while the target's bar is more than 0.001
            // away from the real ratio, so the next line of text does not appear before the bar
            // finishes.
            if (currentEvent != null && currentEvent.type == BattleEvent.Type.DAMAGE) {
                int defIdx = getIndexById(currentEvent.targetId);
                if (defIdx != -1) {
                    NpcBattleEngine.NpcPokemonConfig targetPoke = getPokemonByIndex(defIdx);
                    if (targetPoke != null) {
                        float targetPct = (float) targetPoke.currentHp / targetPoke.maxHp;
                        if (Math.abs(visualHps[defIdx] - targetPct) > 0.001f) {
                            hpBarSliding = true;
                        }
                    }
                }
            }

            // eventTimer keeps decrementing while the bar slides, so it can go below 0. The event
            // ends on the first tick where the timer is at or below 0 and the bar has settled.
            if (currentEvent != null && (eventTimer > 0 || hpBarSliding)) {
                eventTimer--;
            } else {
                // Finish the current event before moving on
                if (currentEvent != null) {
                    // onEventFinished applies changes that must wait until the animation ends,
                    // such as clearing a fainted slot's index, before the next event starts.
                    onEventFinished(currentEvent);
                }

                // Next event
                if (eventQueue.isEmpty()) {
                    // Once the queue is empty, checkBattleStatus may queue an END_BATTLE and set
                    // isProcessingQueue again, so the ending plays without extra input.
                    isProcessingQueue = false;
                    currentEvent = null;
                    checkBattleStatus();
                } else {
                    currentEvent = eventQueue.poll();
                    executeEvent(currentEvent);
                }
            }
        }
    }

    /**
     * Setting eventTimer to 0 makes the next tick end the INTRO event. Only the intro is skipped;
     * the send-outs queued after it still play. A chat confirmation is sent when a local player
     * exists.
     */
    private void skipIntroAnimationOnly() {
        if (currentEvent != null && currentEvent.type == BattleEvent.Type.INTRO) {
            eventTimer = 0;
            net.minecraft.class_310 mc = net.minecraft.class_310.method_1551();
            if (mc.field_1724 != null) {
                boolean en = isEn();
                mc.field_1724.method_7353(net.minecraft.class_2561.method_43470(
                        en ? "§e[Arena] Animation skipped" : "§e[Arène] Animation passée"), false);
            }
        }
    }

    /**
     * Same as skipIntroAnimationOnly, but it also stops the arena soundtrack and the league start
     * sound before confirming in chat.
     */
    private void skipIntroAnimationAndSounds() {
        if (currentEvent != null && currentEvent.type == BattleEvent.Type.INTRO) {
            eventTimer = 0;
            MusicManager.stopArenaOST();
            LeagueBattleStartScreen.stopBattleSound();
            net.minecraft.class_310 mc = net.minecraft.class_310.method_1551();
            if (mc.field_1724 != null) {
                boolean en = isEn();
                mc.field_1724.method_7353(net.minecraft.class_2561.method_43470(
                        en ? "§e[Arena] Animation and music skipped" : "§e[Arène] Animation et musique passées"), false);
            }
        }
    }

    /**
     * Key code 70 (the F named in the on-screen hint) during INTRO starts the hold timer and
     * consumes the key. Repeated presses while F is already held keep the original start time.
     * Other keys, and F outside the intro, go to the superclass.
     */
    @Override
    public boolean method_25404(int keyCode, int scanCode, int modifiers) {
        if (keyCode == 70 && this.currentEvent != null && this.currentEvent.type == BattleEvent.Type.INTRO) {
            if (!this.fKeyHeld) {
                this.fKeyHeld = true;
                this.fKeyHeldStart = System.currentTimeMillis();
            }
            return true;
        }
        return super.method_25404(keyCode, scanCode, modifiers);
    }

    /**
     * Every F release is consumed, even outside the intro. During the intro, a short press skips
     * only the animation and a hold of 2 s or more also stops the music, unless the tick loop
     * already did so and cleared fKeyHeld.
     */
    @Override
    public boolean method_16803(int keyCode, int scanCode, int modifiers) {
        if (keyCode == 70) {
            if (this.fKeyHeld) {
                this.fKeyHeld = false;
                if (this.currentEvent != null && this.currentEvent.type == BattleEvent.Type.INTRO) {
                    long duration = System.currentTimeMillis() - this.fKeyHeldStart;
                    // Holding F for two seconds also skips the intro sounds
                    if (duration >= 2000) {
                        skipIntroAnimationAndSounds();
                    } else {
                        skipIntroAnimationOnly();
                    }
                }
            }
            return true;
        }
        return super.method_16803(keyCode, scanCode, modifiers);
    }

    private void playMoveSound(String moveName) {
        // Intentionally silent
    }

    /**
     * Starts an event: applies its immediate effect (sprite offsets, HP, slot index, sounds or log
     * lines) and sets eventTimer to the event's duration in ticks. Effects that must wait until
     * the animation ends are in onEventFinished instead.
     */
    private void executeEvent(BattleEvent ev) {
        boolean isEn = isEn();
        switch (ev.type) {
            case INTRO:
                // drawTopScreen splits these 40 ticks into curtains closing during the first 20
                // and opening during the last 20, with a white flash in the first 8.
                eventTimer = 40;
                break;
            case TEXT:
                if (ev.text != null) {
                    log(ev.text);
                }
                eventTimer = 25;
                break;
            case ANIMATION_ATTACK:
                // Only an attack aimed at another slot lunges. Player sprites move right and up
                // and opponent sprites left and down, toward the other side.
                int attackerIdx = getIndexById(ev.actorId);
                if (attackerIdx != -1 && ev.targetId != null && !ev.targetId.equals(ev.actorId)) {
                    spriteOffsetsX[attackerIdx] = ev.actorId.startsWith("player") ? 25 : -25;
                    spriteOffsetsY[attackerIdx] = ev.actorId.startsWith("player") ? -15 : 15;
                }
                
                // A move counts as status only when NpcBattleEngine classifies it that way, and
                // that also guarantees moveName is non-null for the lowercase call below. Damaging
                // moves lunge. Status moves instead pick an overlay by substring:
                // growl/rugissement shows a drop on the target, and the other listed names show a
                // rise on the user.
                boolean isStatus = "status".equals(ev.moveName != null ? NpcBattleEngine.getMoveCategory(ev.moveName) : null);
                if (attackerIdx != -1) {
                    if (!isStatus) {
                        boolean isPlayer = ev.actorId.startsWith("player");
                        spriteOffsetsX[attackerIdx] = isPlayer ? 25 : -25;
                        spriteOffsetsY[attackerIdx] = isPlayer ? -15 : 15;
                    } else {
                        String moveClean = ev.moveName.toLowerCase().trim();
                        if (moveClean.contains("protect") || moveClean.contains("abri")) {
                            triggerProtectAnimation(attackerIdx);
                        } else if (moveClean.contains("swords dance") || moveClean.contains("danse") || moveClean.contains("dragon dance") || moveClean.contains("boost") || moveClean.contains("calm mind") || moveClean.contains("plénitude") || moveClean.contains("hail") || moveClean.contains("growl") || moveClean.contains("rugissement")) {
                            if (moveClean.contains("growl") || moveClean.contains("rugissement")) {
                                int targetIdx = getIndexById(ev.targetId);
                                if (targetIdx != -1) triggerStatChangeAnimation(targetIdx, false);
                            } else {
                                triggerStatChangeAnimation(attackerIdx, true);
                            }
                        }
                    }
                }
                
                playMoveSound(ev.moveName);
                if (isStatus) {
                    playSound(ModSounds.COMBAT_BOOSTUP);
                } else {
                    playSound(ModSounds.COMBAT_LAUNCH_ATTACK);
                }
                eventTimer = 20;
                break;
            case DAMAGE:
                // Positive damage jolts and flickers the target; healing, which uses negative
                // hpDamage, does not.
                if (ev.hpDamage > 0) {
                    int dmgDefIdx = getIndexById(ev.targetId);
                    if (dmgDefIdx != -1) {
                        spriteOffsetsX[dmgDefIdx] = 5;
                        spriteFlicker[dmgDefIdx] = true;
                    }
                }

                // HP is applied when the event starts so the bar begins sliding at once;
                // onEventFinished assigns the same value again at the end.
                NpcBattleEngine.NpcPokemonConfig def = getPokemonById(ev.targetId);
                if (def != null) {
                    def.currentHp = ev.targetHpAfter;
                }
                if (ev.hpDamage < 0) {
                    playSound(ModSounds.COMBAT_BOOSTUP);
                } else {
                    // The sound tier follows the move type's effectiveness against the target's
                    // types: above 2.5 plays the very-effective sound, above 1.5 the effective
                    // sound, and anything else the plain hit. Events without a move name use the
                    // plain hit.
                    double mult = 1.0;
                    if (ev.moveName != null && def != null) {
                        mult = NpcBattleEngine.getEffectiveness(NpcBattleEngine.getMoveType(ev.moveName), def.types);
                    }
                    if (mult > 2.5) {
                        playSound(ModSounds.COMBAT_HIT_VERY_EFFECTIVE);
                    } else if (mult > 1.5) {
                        playSound(ModSounds.COMBAT_HIT_EFFECTIVE);
                    } else {
                        playSound(ModSounds.COMBAT_HIT);
                    }
                }
                eventTimer = 20;
                break;
            case FAINT:
                int faintIdx = getIndexById(ev.targetId);
                if (faintIdx != -1) {
                    // Starting the offset at 1 hands the drop to updateAnimationTicks, which adds
                    // 4 per tick until it passes 80 after 20 ticks and then hides the sprite. The
                    // slot index is cleared only when this 40-tick event finishes.
                    spriteFaintOffsets[faintIdx] = 1;
                }
                if (ev.text != null) {
                    log(ev.text);
                }
                playSound(ModSounds.COMBAT_FAINTED);
                eventTimer = 40;
                break;
            case WITHDRAW:
                int wdIdx = getIndexById(ev.targetId);
                // Reuses the faint drop to remove the outgoing sprite. Unlike FAINT,
                // onEventFinished does not clear the slot index here; the SWITCH that follows
                // overwrites it.
                if (wdIdx != -1) {
                    spriteFaintOffsets[wdIdx] = 1;
                }
                if (ev.text != null) {
                    log(ev.text);
                }
                playSound(ModSounds.COMBAT_SWAP_SWITCH);
                eventTimer = 20;
                break;
            case SWITCH:
                int swIdx = getIndexById(ev.targetId);
                if (swIdx != -1) {
                    // A switch to index -1, used when the second opponent moves forward, empties
                    // the slot. getPokemonById then returns null, so the bar is left as it was.
                    int slotIndex = ev.hpDamage; // stored target's slot index inside the team list
                    if (ev.targetId.equals("player1")) {
                        activePlayerIndex = slotIndex;
                    } else if (ev.targetId.equals("player2")) {
                        activePlayerIndex2 = slotIndex;
                    } else if (ev.targetId.equals("opponent1")) {
                        activeOpponentIndex = slotIndex;
                    } else if (ev.targetId.equals("opponent2")) {
                        activeOpponentIndex2 = slotIndex;
                    }
                    spriteVisible[swIdx] = true;
                    spriteFaintOffsets[swIdx] = 0;
                    // Player sprites enter from +200 on the right and opponents from -200 on the
                    // left. The bar jumps to the new member's ratio instead of sliding from the
                    // previous occupant's value.
                    entranceOffsets[swIdx] = ev.targetId.startsWith("player") ? 200 : -200;
                    // Reset visual HP bar
                    NpcBattleEngine.NpcPokemonConfig poke = getPokemonById(ev.targetId);
                    if (poke != null) {
                        visualHps[swIdx] = (float)poke.currentHp / poke.maxHp;
                    }
                }
                if (ev.text != null) {
                    log(ev.text);
                }
                playSound(ModSounds.COMBAT_SWAP_SWITCH);
                eventTimer = 20;
                break;
            // Resets the capture visuals. The 45-tick timer is also the clock drawTopScreen uses
            // to move the ball along its arc.
            case POKEBALL_THROW:
                playSound(ModSounds.COMBAT_LAUNCH_ATTACK);
                capturePhase = 0;
                captureFlashAlpha = 0.0f;
                captureFlashGold = false;
                captureConfetti.clear();
                eventTimer = 45;
                break;
            case POKEBALL_WIGGLE:
                // The 37 ticks match the wiggle keyframes in drawTopScreen, which compute elapsed
                // = 37 - eventTimer.
                playSound(net.minecraft.class_3417.field_15053);
                captureSubTimer = 37;
                capturePhase = 1;
                eventTimer = 37;
                break;
            // Success plays a sound, turns the gold flash to full strength, logs the capture and
            // spawns confetti; the 80 ticks also drive the expanding star ring.
            case POKEBALL_SUCCESS:
                playSound(net.minecraft.class_3417.field_14709);
                captureFlashGold = true;
                captureFlashAlpha = 1.0f;
                capturePhase = 4;
                NpcBattleEngine.NpcPokemonConfig caughtPoke = getOpponentActive();
                String caughtName = caughtPoke != null ? translateSpecies(caughtPoke.species) : "Le Pokémon";
                log("§a🎉 " + caughtName + " a été capturé !");
                log("§a" + caughtName + " a été envoyé à votre réserve PC !");
                
                // Spawn confetti on the victory screen!
                java.util.Random confettiRng = new java.util.Random();
                int[] confettiColors = {0xFFFF5252, 0xFFFFD740, 0xFF69F0AE, 0xFF40C4FF, 0xFFFF4081, 0xFFE040FB};
                for (int ci = 0; ci < 18; ci++) {
                    int color = confettiColors[ci % confettiColors.length];
                    // Velocities are stored multiplied by 100 so they fit the int array: vx falls
                    // in [-300, 300) and vy in (-600, -100], so every particle starts moving
                    // upward from the ball position (60, -110). The colours cycle through six
                    // values, three particles each.
                    int vx = (int)((confettiRng.nextFloat() * 6.0f - 3.0f) * 100);
                    int vy = (int)((confettiRng.nextFloat() * -5.0f - 1.0f) * 100);
                    captureConfetti.add(new int[]{60, -110, vx, vy, color});
                }
                captureConfettiSpawnTick = System.currentTimeMillis();
                
                eventTimer = 80; // Hold timer for success animation
                break;
            // Shows the opponent again, sliding in from the left under a red flash, then calls
            // executeEnemyTurnOnly right away. That gives the opponent a free turn whose events
            // play after this 30-tick event.
            case POKEBALL_BREAK:
                playSound(net.minecraft.class_3417.field_15075);
                captureFlashGold = false;
                captureFlashAlpha = 0.6f;
                spriteVisible[2] = true;
                entranceOffsets[2] = -200.0f;
                NpcBattleEngine.NpcPokemonConfig breakPoke = getOpponentActive();
                String breakName = breakPoke != null ? translateSpecies(breakPoke.species) : "Le Pokémon";
                log("§c💥 Oh non ! " + breakName + " s'est libéré de la Pokéball !");
                eventTimer = 30;
                executeEnemyTurnOnly();
                break;
            case EXP_GAIN:
                // The level shown is the raised one, because awardExperienceAndQueueEnd increments
                // level before queueing this event.
                NpcBattleEngine.NpcPokemonConfig expActive = getPlayerActive();
                String expPokeName = expActive != null ? translateSpecies(expActive.species) : "Votre Pokémon";
                log("§a" + expPokeName + " a gagné " + ev.hpDamage + " Points d'Exp. !");
                // targetHpAfter == 1 marks a level up
                if (ev.targetHpAfter == 1 && expActive != null) {
                    log("§a" + expPokeName + " monte au niveau " + expActive.level + " !");
                    playSound(net.minecraft.class_3417.field_14709);
                } else {
                    playSound(ModSounds.COMBAT_BOOSTUP);
                }
                eventTimer = 35;
                break;
            case END_BATTLE:
                // The outcome comes from the text: only "VICTOIRE" is a win, and any other text,
                // including "DEFAITE", is a loss. The event sets the 70-tick auto-close, logs
                // trainer lines in the client language, stops arena music and sounds, saves safari
                // HP and reports to the callback.
                battleFinished = true;
                playerWon = "VICTOIRE".equals(ev.text);
                autoCloseTimer = 70;
                
                // Trainer defeat dialogues
                String displayTrainer = (trainerName != null && !trainerName.isEmpty()) ? trainerName : (isEn ? "Trainer" : "Dresseur");
                if (playerWon) {
                    log(isEn ? "§6§lVictory! You defeated " + displayTrainer + "!" : "§6§lVictoire ! Vous avez vaincu l'équipe de " + displayTrainer + " !");
                    log(isEn ? "§6" + displayTrainer + ": §f\"You did well... That was a great battle!\"" : "§6" + displayTrainer + " : §f« Bien joué... C'était un excellent combat ! »");
                    net.velneza.sound.MusicManager.stopArenaOST();
                    net.velneza.client.gui.LeagueBattleStartScreen.stopBattleSound();
                    net.velneza.sound.SoundManager.stopSounds();
                    // Played at half volume once per screen; the victorySoundPlayed flag prevents
                    // a repeat.
                    if (!victorySoundPlayed) {
                        victorySoundPlayed = true;
                        playSound(net.velneza.sound.ModSounds.COMBAT_VICTORY, 0.5f);
                    }
                } else {
                    log(isEn ? "§c§lDéfaite ! Tous vos Pokémon sont K.O." : "§c§lDéfaite ! Tous vos Pokémon sont K.O.");
                    log(isEn ? "§6" + displayTrainer + ": §f\"Don't be discouraged. Train more and try again!\"" : "§6" + displayTrainer + " : §f« Ne te décourage pas. Entraîne-toi encore et réessaie ! »");
                    net.velneza.sound.MusicManager.stopArenaOST();
                    net.velneza.client.gui.LeagueBattleStartScreen.stopBattleSound();
                    net.velneza.sound.SoundManager.stopSounds();
                    playSound(net.velneza.sound.ModSounds.COMBAT_FAINTED);
                }
                if (this.isSafariWildBattle) {
                    saveTeamHpToBackend();
                }
                reportPokeAdventureResult();
                eventTimer = 20;
                break;
            case END_BATTLE_CAPTURE:
                // A capture ends the battle as a win without trainer lines or the victory sound,
                // but with the same music stop, safari HP save, callback report and auto-close as
                // END_BATTLE.
                battleFinished = true;
                playerWon = true;
                net.velneza.sound.MusicManager.stopArenaOST();
                net.velneza.client.gui.LeagueBattleStartScreen.stopBattleSound();
                net.velneza.sound.SoundManager.stopSounds();
                if (this.isSafariWildBattle) {
                    saveTeamHpToBackend();
                }
                reportPokeAdventureResult();
                autoCloseTimer = 70;
                eventTimer = 20;
                break;
        }
    }

    /**
     * Out-of-range slots are ignored; the 15 ticks must match the duration used by
     * renderProtectAnimation.
     */
    private void triggerProtectAnimation(int slotIdx) {
        if (slotIdx >= 0 && slotIdx < 4) protectTimers[slotIdx] = 15;
    }

    /**
     * A boost and a drop can run at the same time on one slot because they use separate timers.
     */
    private void triggerStatChangeAnimation(int slotIdx, boolean boost) {
        if (slotIdx >= 0 && slotIdx < 4) {
            if (boost) statBoostTimers[slotIdx] = 15;
            else statDecreaseTimers[slotIdx] = 15;
        }
    }

    /**
     * Per-tick animation upkeep: counts down the effect timers, returns lunge offsets to 0,
     * jitters a damaged sprite and advances faint drops. It runs every tick regardless of the
     * queue.
     */
    private void updateAnimationTicks() {
        for (int i = 0; i < 4; i++) {
            // Update protection timers
            if (protectTimers[i] > 0) {
                protectTimers[i]--;
            }
            // Update stat change timers
            if (statBoostTimers[i] > 0) statBoostTimers[i]--;
            if (statDecreaseTimers[i] > 0) statDecreaseTimers[i]--;

            // Slide return logic
            if (spriteOffsetsX[i] > 0) {
                spriteOffsetsX[i] = Math.max(0, spriteOffsetsX[i] - 3);
            } else if (spriteOffsetsX[i] < 0) {
                spriteOffsetsX[i] = Math.min(0, spriteOffsetsX[i] + 3);
            }
            if (spriteOffsetsY[i] > 0) {
                spriteOffsetsY[i] = Math.max(0, spriteOffsetsY[i] - 2);
            } else if (spriteOffsetsY[i] < 0) {
                spriteOffsetsY[i] = Math.min(0, spriteOffsetsY[i] + 2);
            }

            // Flicker/vibrate logic on hit
            if (currentEvent != null && currentEvent.type == BattleEvent.Type.DAMAGE) {
                int defIdx = getIndexById(currentEvent.targetId);
                if (defIdx == i) {
                    spriteOffsetsX[i] = spriteOffsetsX[i] > 0 ? -4 : 4; // jitter effect
                }
            } else {
                spriteFlicker[i] = false;
            }

            // Dissolve on faint / withdraw
            if (spriteFaintOffsets[i] > 0 && spriteFaintOffsets[i] < 80) {
                spriteFaintOffsets[i] += 4;
                if (spriteFaintOffsets[i] >= 80) {
                    spriteVisible[i] = false;
                }
            }
        }
    }

    // ── Execute one turn ───────────────────────────────────────────
    private void executeRound(String p1Move, int p1TargetIdx, String p2Move, int p2TargetIdx) {
        // Simulates one full round from the player's choices and queues its events. Status, stat
        // stages, protection flags and consumed items change on the team objects right away. HP is
        // tracked in simulatedHps so later actions in the round see earlier damage, while each
        // real currentHp value changes only when its DAMAGE event plays.
        NpcBattleEngine.NpcPokemonConfig p1 = getPlayerActive();
        NpcBattleEngine.NpcPokemonConfig p2 = isDoubleBattle && activePlayerIndex2 >= 0 && activePlayerIndex2 < playerTeam.size() ? playerTeam.get(activePlayerIndex2) : null;
        NpcBattleEngine.NpcPokemonConfig o1 = getOpponentActive();
        NpcBattleEngine.NpcPokemonConfig o2 = isDoubleBattle && activeOpponentIndex2 >= 0 && activeOpponentIndex2 < opponentTeam.size() ? opponentTeam.get(activeOpponentIndex2) : null;

        // Holds the running HP of every team entry for this round; helpers read and write it
        // instead of currentHp.
        Map<NpcBattleEngine.NpcPokemonConfig, Integer> simulatedHps = new HashMap<>();
        for (NpcBattleEngine.NpcPokemonConfig p : playerTeam) simulatedHps.put(p, p.currentHp);
        for (NpcBattleEngine.NpcPokemonConfig p : opponentTeam) simulatedHps.put(p, p.currentHp);

        // Opponent selections
        String o1Move = selectOpponentMove(o1, p1);
        String o2Move = o2 != null ? selectOpponentMove(o2, p2 != null ? p2 : p1) : "Tackle";

        // Combatants list
        List<Combatant> list = new ArrayList<>();
        // The first player slot is always listed; if it has fainted, executeCombatantAction skips
        // it. A p1TargetIdx of 0 means opponent1 and any other value means opponent2.
        list.add(new Combatant(p1, "player1", p1Move, p1TargetIdx == 0 ? "opponent1" : "opponent2"));
        if (p2 != null && simulatedHps.getOrDefault(p2, 0) > 0) {
            list.add(new Combatant(p2, "player2", p2Move, p2TargetIdx == 0 ? "opponent1" : "opponent2"));
        }
        
        // Opponent target logic: pick a random player slot while the second player Pokémon still stands
        int o1Target = (p2 != null && simulatedHps.getOrDefault(p2, 0) > 0) ? (new Random().nextBoolean() ? 1 : 0) : 0;
        // Each opponent aims at a random player slot while the second player slot is alive, and at
        // player1 otherwise; a target that has fainted is redirected inside
        // executeCombatantAction.
        list.add(new Combatant(o1, "opponent1", o1Move, o1Target == 0 ? "player1" : "player2"));
        if (o2 != null && simulatedHps.getOrDefault(o2, 0) > 0) {
            int o2Target = (p2 != null && simulatedHps.getOrDefault(p2, 0) > 0) ? (new Random().nextBoolean() ? 1 : 0) : 0;
            list.add(new Combatant(o2, "opponent2", o2Move, o2Target == 0 ? "player1" : "player2"));
        }

        // Sort by priority and speed
        list.sort((c1, c2) -> {
            // Higher move priority goes first, then higher modified speed. List.sort is stable, so
            // equal speeds keep insertion order: player1, player2, opponent1, opponent2.
            int prio1 = NpcBattleEngine.getMovePriority(c1.move);
            int prio2 = NpcBattleEngine.getMovePriority(c2.move);
            if (prio1 != prio2) return Integer.compare(prio2, prio1);
            double speed1 = NpcBattleEngine.getModifiedStat(c1.poke, "speed");
            double speed2 = NpcBattleEngine.getModifiedStat(c2.poke, "speed");
            return Double.compare(speed2, speed1); // Descending speed
        });

        boolean isEn = isEn();
        
        for (Combatant c : list) {
            executeCombatantAction(c, simulatedHps, isEn, null);
        }

        // Apply recoil and status recovery effects
        applyRecoilAndRecoverySim(p1, "player1", simulatedHps);
        // End-of-round effects run in a fixed order: held items for all four slots, then burn and
        // poison. A second slot that fainted during the round is skipped here, while the first
        // slots are filtered inside the helpers.
        if (p2 != null && simulatedHps.getOrDefault(p2, 0) > 0) applyRecoilAndRecoverySim(p2, "player2", simulatedHps);
        applyRecoilAndRecoverySim(o1, "opponent1", simulatedHps);
        if (o2 != null && simulatedHps.getOrDefault(o2, 0) > 0) applyRecoilAndRecoverySim(o2, "opponent2", simulatedHps);

        // Apply status condition damage
        applyStatusDamageSim(p1, "player1", simulatedHps);
        if (p2 != null && simulatedHps.getOrDefault(p2, 0) > 0) applyStatusDamageSim(p2, "player2", simulatedHps);
        applyStatusDamageSim(o1, "opponent1", simulatedHps);
        if (o2 != null && simulatedHps.getOrDefault(o2, 0) > 0) applyStatusDamageSim(o2, "opponent2", simulatedHps);

        // Clean up turn-based volatile states
        for (NpcBattleEngine.NpcPokemonConfig p : playerTeam) p.isProtected = false;
        // Protection lasts one round; protectConsecutive is kept, so repeated Protect keeps
        // getting less reliable.
        for (NpcBattleEngine.NpcPokemonConfig p : opponentTeam) p.isProtected = false;

        // Replacements and the end check read simulatedHps, so the send-outs and the END_BATTLE
        // they queue play after the events that caused them.
        simulateFaintStateReplacements(simulatedHps);

        // Check whether the battle is over
        simulateEndBattleCheck(simulatedHps);

        isProcessingQueue = true;
    }

    /*
     * Resolves one combatant's turn in a simulated battle: status effects, protection, stat changes,
     * healing and damage, each queued as a battle event.
     */
    private void executeCombatantAction(Combatant c, Map<NpcBattleEngine.NpcPokemonConfig, Integer> simulatedHps, boolean isEn, Map<String, NpcBattleEngine.NpcPokemonConfig> activeOverrides) {
        // A fainted actor loses its turn. HP comes from simulatedHps, so a member knocked out
        // earlier in the same round does not act.
        if (simulatedHps.getOrDefault(c.poke, 0) <= 0) return;
        String attackerName = translateSpecies(c.poke.species);

        // Check status condition penalties
        if ("SLP".equals(c.poke.status)) {
            // The sleep counter decrements before the check, so the 3 set by Rest skips two turns
            // and wakes on the third, acting that same turn.
            c.poke.statusTurns--;
            if (c.poke.statusTurns > 0) {
                eventQueue.add(BattleEvent.text(isEn ? attackerName + " is fast asleep!" : attackerName + " dort profondément !"));
                return;
            } else {
                c.poke.status = "NONE";
                eventQueue.add(BattleEvent.text(isEn ? attackerName + " woke up!" : attackerName + " s'est réveillé !"));
            }
        } else if ("FRZ".equals(c.poke.status)) {
            // Freeze thaws on a 20% roll and the member then acts in the same turn; otherwise the
            // turn is lost.
            if (new Random().nextDouble() < 0.2) {
                // 20% thaw out chance
                c.poke.status = "NONE";
                eventQueue.add(BattleEvent.text(isEn ? attackerName + " thawed out!" : attackerName + " a dégelé !"));
            } else {
                eventQueue.add(BattleEvent.text(isEn ? attackerName + " is frozen solid!" : attackerName + " est complètement gelé !"));
                return;
            }
        } else if ("PAR".equals(c.poke.status)) {
            // Paralysis costs the turn on a 25% roll and does not wear off here.
            if (new Random().nextDouble() < 0.25) {
                eventQueue.add(BattleEvent.text(isEn ? attackerName + " is fully paralyzed! It can't move!" : attackerName + " est complètement paralysé ! Il ne peut pas bouger !"));
                return;
            }
        }

        // Protection handling
        boolean isProtectMove = c.move.toLowerCase().trim().contains("protect") || c.move.toLowerCase().trim().contains("abri");
        // Matched by substring on the lowercased name, so any move containing "protect" or "abri"
        // takes this path. The success roll depends on the count of consecutive successes; a
        // failure, or using any other move, resets it. The turn ends either way.
        if (isProtectMove) {
            eventQueue.add(BattleEvent.text(isEn ? (c.id.startsWith("opponent") ? "Opponent " : "") + attackerName + " uses Protect!" : (c.id.startsWith("opponent") ? "L'adversaire " : "") + attackerName + " utilise Abri !"));
            double protectChance = 1.0 / (1 << c.poke.protectConsecutive); // 1.0, 0.5, 0.25, ...
            if (new Random().nextDouble() < protectChance) {
                c.poke.isProtected = true;
                c.poke.protectConsecutive++;
                eventQueue.add(BattleEvent.text(isEn ? attackerName + " protected itself!" : attackerName + " se protège !"));
            } else {
                c.poke.protectConsecutive = 0;
                eventQueue.add(BattleEvent.text(isEn ? "But it failed!" : "Mais cela a échoué !"));
            }
            return;
        } else {
            c.poke.protectConsecutive = 0; // reset if used non-protect move
        }

        // Dynamic Retargeting
        String targetId = c.targetId;
        // activeOverrides lets a caller say who stands in a slot before the SWITCH event has
        // played, as the party-swap handler does for "player1". If the chosen target is missing or
        // fainted, the action moves to the other slot on that side.
        NpcBattleEngine.NpcPokemonConfig defender = activeOverrides != null && activeOverrides.containsKey(targetId) ? activeOverrides.get(targetId) : getPokemonById(targetId);
        if (defender == null || simulatedHps.getOrDefault(defender, 0) <= 0) {
            // Target is missing or fainted: retarget to the other slot of that camp
            String otherId;
            if (c.id.startsWith("player")) {
                otherId = targetId.equals("opponent1") ? "opponent2" : "opponent1";
            } else {
                otherId = targetId.equals("player1") ? "player2" : "player1";
            }
            defender = activeOverrides != null && activeOverrides.containsKey(otherId) ? activeOverrides.get(otherId) : getPokemonById(otherId);
            targetId = otherId;
        }
        // If both slots on the target side are empty or fainted, the action is dropped without any
        // announcement.
        if (defender == null || simulatedHps.getOrDefault(defender, 0) <= 0) return;
        String defenderName = translateSpecies(defender.species);

        // Announce the move
        String transMove = translateMove(c.move);
        String textLine;
        if (c.id.startsWith("opponent")) {
            textLine = isEn ? "Opponent " + attackerName + " uses " + transMove + "!" : "L'adversaire " + attackerName + " utilise " + transMove + " !";
        } else {
            textLine = isEn ? attackerName + " uses " + transMove + "!" : attackerName + " utilise " + transMove + " !";
        }
        eventQueue.add(BattleEvent.text(textLine));

        // Protection on the defender blocks the whole move after the announcement, status moves
        // included.
        if (defender.isProtected) {
            eventQueue.add(BattleEvent.text(isEn ? defenderName + " protected itself!" : defenderName + " s'est protégé !"));
            return;
        }

        // Accuracy below 100 rolls a number from 0 to 99; for example, accuracy 70 misses on rolls
        // 70–99, which is 30% of the time.
        int accuracy = NpcBattleEngine.getMoveAccuracy(c.move);
        if (accuracy < 100) {
            if (new Random().nextInt(100) >= accuracy) {
                eventQueue.add(BattleEvent.text(isEn ? "But the attack missed!" : "Mais l'attaque a échoué !"));
                return;
            }
        }

        boolean isStatusMove = "status".equals(NpcBattleEngine.getMoveCategory(c.move));
        // Status moves resolve by name against fixed English and French lists. Exact matches
        // decide self-targeting for the animation, while the effect chain mixes exact and
        // substring matches. A name that matches none of them fails with the standard message.
        if (isStatusMove) {
            String cleanMove = c.move.toLowerCase().trim();
            boolean selfTarget = cleanMove.equals("swords dance") || cleanMove.equals("danse-lames") || cleanMove.equals("danse lames") ||
                                 cleanMove.equals("dragon dance") || cleanMove.equals("danse draco") || 
                                 cleanMove.equals("recover") || cleanMove.equals("soin") || 
                                 cleanMove.equals("roost") || cleanMove.equals("atterrissage") || 
                                 cleanMove.equals("soft-boiled") || cleanMove.equals("softboiled") || cleanMove.equals("e-coque") || cleanMove.equals("ecoque") || 
                                 cleanMove.equals("rest") || cleanMove.equals("repos") || 
                                 cleanMove.equals("nasty plot") || cleanMove.equals("machination") || 
                                 cleanMove.equals("calm mind") || cleanMove.equals("plénitude") || cleanMove.equals("plenitude") || 
                                 cleanMove.equals("agility") || cleanMove.equals("hâte") || cleanMove.equals("hate") || 
                                 cleanMove.equals("double team") || cleanMove.equals("reflet") || 
                                 cleanMove.equals("iron defense") || cleanMove.equals("mur de fer") || cleanMove.equals("mur defer") || 
                                 cleanMove.equals("shell smash") || cleanMove.equals("exuviation");

            // A self-targeted move animates on its user, which makes executeEvent skip the lunge;
            // other moves aim at the resolved target.
            String actualTarget = selfTarget ? c.id : targetId;
            eventQueue.add(BattleEvent.attack(c.id, actualTarget, c.move));

            // Status / Buff move handling
            if (cleanMove.equals("swords dance") || cleanMove.equals("danse-lames") || cleanMove.equals("danse lames")) {
                // Stat stages are capped at +6: a stage of 5 rises to 6, and a stage already at 6
                // only prints the refusal message.
                int stage = c.poke.statStages.getOrDefault("attack", 0);
                if (stage >= 6) {
                    eventQueue.add(BattleEvent.text(isEn ? attackerName + "'s Attack won't go any higher!" : "L'Attaque de " + attackerName + " ne peut plus augmenter !"));
                } else {
                    c.poke.statStages.put("attack", Math.min(6, stage + 2));
                    eventQueue.add(BattleEvent.text(isEn ? attackerName + "'s Attack sharply rose!" : "L'Attaque de " + attackerName + " augmente beaucoup !"));
                }
            } else if (cleanMove.equals("dragon dance") || cleanMove.equals("danse draco")) {
                int atkStage = c.poke.statStages.getOrDefault("attack", 0);
                int spdStage = c.poke.statStages.getOrDefault("speed", 0);
                if (atkStage < 6) c.poke.statStages.put("attack", atkStage + 1);
                if (spdStage < 6) c.poke.statStages.put("speed", spdStage + 1);
                eventQueue.add(BattleEvent.text(isEn ? attackerName + "'s Attack and Speed rose!" : "L'Attaque et la Vitesse de " + attackerName + " augmentent !"));
            } else if (cleanMove.equals("recover") || cleanMove.equals("soin")) {
                // Heals maxHp / 2 rounded down, capped at max HP. The DAMAGE event carries the
                // negative amount, which plays the boost sound, and the absolute new HP. For
                // example, max 37 at 10 HP heals 18 and reaches 28.
                int healAmount = c.poke.maxHp / 2;
                int newHp = Math.min(c.poke.maxHp, simulatedHps.getOrDefault(c.poke, 0) + healAmount);
                simulatedHps.put(c.poke, newHp);
                eventQueue.add(new BattleEvent(BattleEvent.Type.DAMAGE, null, c.id, c.id, -healAmount, newHp, c.move));
                eventQueue.add(BattleEvent.text(isEn ? attackerName + " recovered HP!" : attackerName + " a récupéré des PV !"));
            } else if (cleanMove.equals("roost") || cleanMove.equals("atterrissage") || cleanMove.equals("soft-boiled") || cleanMove.equals("softboiled") || cleanMove.equals("e-coque") || cleanMove.equals("ecoque")) {
                int healAmount = c.poke.maxHp / 2;
                int newHp = Math.min(c.poke.maxHp, simulatedHps.getOrDefault(c.poke, 0) + healAmount);
                simulatedHps.put(c.poke, newHp);
                eventQueue.add(new BattleEvent(BattleEvent.Type.DAMAGE, null, c.id, c.id, -healAmount, newHp, c.move));
                eventQueue.add(BattleEvent.text(isEn ? attackerName + " recovered HP!" : attackerName + " a récupéré des PV !"));
            } else if (cleanMove.equals("rest") || cleanMove.equals("repos")) {
                // Restores the user to full HP and puts it to sleep with a counter of 3; at full
                // HP, missingHp is 0.
                int missingHp = c.poke.maxHp - simulatedHps.getOrDefault(c.poke, 0);
                simulatedHps.put(c.poke, c.poke.maxHp);
                c.poke.status = "SLP";
                c.poke.statusTurns = 3;
                eventQueue.add(new BattleEvent(BattleEvent.Type.DAMAGE, null, c.id, c.id, -missingHp, c.poke.maxHp, c.move));
                eventQueue.add(BattleEvent.text(isEn ? attackerName + " went to sleep and restored HP!" : attackerName + " s'est endormi et a récupéré tous ses PV !"));
            } else if (cleanMove.equals("nasty plot") || cleanMove.equals("machination")) {
                int stage = c.poke.statStages.getOrDefault("spatk", 0);
                if (stage >= 6) {
                    eventQueue.add(BattleEvent.text(isEn ? attackerName + "'s Sp. Atk won't go any higher!" : "L'Attaque Spéciale de " + attackerName + " ne peut plus augmenter !"));
                } else {
                    c.poke.statStages.put("spatk", Math.min(6, stage + 2));
                    eventQueue.add(BattleEvent.text(isEn ? attackerName + "'s Sp. Atk sharply rose!" : "L'Attaque Spéciale de " + attackerName + " augmente beaucoup !"));
                }
            } else if (cleanMove.equals("calm mind") || cleanMove.equals("plénitude") || cleanMove.equals("plenitude")) {
                int spatkStage = c.poke.statStages.getOrDefault("spatk", 0);
                int spdefStage = c.poke.statStages.getOrDefault("spdef", 0);
                if (spatkStage < 6) c.poke.statStages.put("spatk", spatkStage + 1);
                if (spdefStage < 6) c.poke.statStages.put("spdef", spdefStage + 1);
                eventQueue.add(BattleEvent.text(isEn ? attackerName + "'s Sp. Atk and Sp. Def rose!" : "L'Attaque Spéciale et la Défense Spéciale de " + attackerName + " augmentent !"));
            } else if (cleanMove.equals("agility") || cleanMove.equals("hâte") || cleanMove.equals("hate")) {
                int stage = c.poke.statStages.getOrDefault("speed", 0);
                if (stage >= 6) {
                    eventQueue.add(BattleEvent.text(isEn ? attackerName + "'s Speed won't go any higher!" : "La Vitesse de " + attackerName + " ne peut plus augmenter !"));
                } else {
                    c.poke.statStages.put("speed", Math.min(6, stage + 2));
                    eventQueue.add(BattleEvent.text(isEn ? attackerName + "'s Speed sharply rose!" : "La Vitesse de " + attackerName + " augmente beaucoup !"));
                }
            } else if (cleanMove.equals("iron defense") || cleanMove.equals("mur de fer") || cleanMove.equals("mur defer")) {
                int stage = c.poke.statStages.getOrDefault("defense", 0);
                if (stage >= 6) {
                    eventQueue.add(BattleEvent.text(isEn ? attackerName + "'s Defense won't go any higher!" : "La Défense de " + attackerName + " ne peut plus augmenter !"));
                } else {
                    c.poke.statStages.put("defense", Math.min(6, stage + 2));
                    eventQueue.add(BattleEvent.text(isEn ? attackerName + "'s Defense sharply rose!" : "La Défense de " + attackerName + " augmente beaucoup !"));
                }
            } else if (cleanMove.equals("shell smash") || cleanMove.equals("exuviation")) {
                int atk = c.poke.statStages.getOrDefault("attack", 0);
                int spatk = c.poke.statStages.getOrDefault("spatk", 0);
                int spd = c.poke.statStages.getOrDefault("speed", 0);
                int def = c.poke.statStages.getOrDefault("defense", 0);
                int spdef = c.poke.statStages.getOrDefault("spdef", 0);
                c.poke.statStages.put("attack", Math.min(6, atk + 2));
                c.poke.statStages.put("spatk", Math.min(6, spatk + 2));
                c.poke.statStages.put("speed", Math.min(6, spd + 2));
                c.poke.statStages.put("defense", Math.max(-6, def - 1));
                c.poke.statStages.put("spdef", Math.max(-6, spdef - 1));
                eventQueue.add(BattleEvent.text(isEn ? attackerName + " shattered its shell to boost stats!" : attackerName + " a brisé sa coquille pour augmenter ses stats !"));
            } else if (cleanMove.contains("double team") || cleanMove.contains("reflet")) {
                // This branch matches by substring and raises defence and special defence by one
                // stage each while printing an evasiveness message.
                int defStage = c.poke.statStages.getOrDefault("defense", 0);
                int spdefStage = c.poke.statStages.getOrDefault("spdef", 0);
                if (defStage < 6) c.poke.statStages.put("defense", defStage + 1);
                if (spdefStage < 6) c.poke.statStages.put("spdef", spdefStage + 1);
                eventQueue.add(BattleEvent.text(isEn ? attackerName + "'s Evasiveness rose!" : "L'Esquive de " + attackerName + " augmente !"));
            } else if (cleanMove.contains("growl") || cleanMove.contains("rugissement")) {
                // Lowering moves act on the resolved defender, not the user, with stages floored
                // at -6.
                int stage = defender.statStages.getOrDefault("attack", 0);
                if (stage <= -6) {
                    eventQueue.add(BattleEvent.text(isEn ? defenderName + "'s Attack won't go any lower!" : "L'Attaque de " + defenderName + " ne peut plus baisser !"));
                } else {
                    defender.statStages.put("attack", Math.max(-6, stage - 1));
                    eventQueue.add(BattleEvent.text(isEn ? defenderName + "'s Attack fell!" : "L'Attaque de " + defenderName + " baisse !"));
                }
            } else if (cleanMove.contains("tail whip") || cleanMove.contains("mimi-queue") || cleanMove.contains("mimi queue")) {
                int stage = defender.statStages.getOrDefault("defense", 0);
                if (stage <= -6) {
                    eventQueue.add(BattleEvent.text(isEn ? defenderName + "'s Defense won't go any lower!" : "La Défense de " + defenderName + " ne peut plus baisser !"));
                } else {
                    defender.statStages.put("defense", Math.max(-6, stage - 1));
                    eventQueue.add(BattleEvent.text(isEn ? defenderName + "'s Defense fell!" : "La Défense de " + defenderName + " baisse !"));
                }
            } else if (cleanMove.contains("confuse ray") || cleanMove.contains("onde folie") || cleanMove.contains("onde-folie")) {
                eventQueue.add(BattleEvent.text(isEn ? defenderName + " became confused!" : defenderName + " est devenu confus !"));
            } else if (cleanMove.contains("screech") || cleanMove.contains("grincement")) {
                int stage = defender.statStages.getOrDefault("defense", 0);
                if (stage <= -6) {
                    eventQueue.add(BattleEvent.text(isEn ? defenderName + "'s Defense won't go any lower!" : "La Défense de " + defenderName + " ne peut plus baisser !"));
                } else {
                    defender.statStages.put("defense", Math.max(-6, stage - 2));
                    eventQueue.add(BattleEvent.text(isEn ? defenderName + "'s Defense sharply fell!" : "La Défense de " + defenderName + " baisse beaucoup !"));
                }
            } else if (cleanMove.contains("sand attack") || cleanMove.contains("jet de sable") || cleanMove.contains("jet desable")) {
                eventQueue.add(BattleEvent.text(isEn ? defenderName + "'s accuracy fell!" : "La Précision de " + defenderName + " baisse !"));
            } else if (cleanMove.contains("leech seed") || cleanMove.contains("vampigraine")) {
                eventQueue.add(BattleEvent.text(isEn ? defenderName + " was seeded!" : "Une Graine de Sangsue est plantée sur " + defenderName + " !"));
            } else if (cleanMove.contains("sleep powder") || cleanMove.contains("poudre dodo")
                    || (cleanMove.contains("spore") && !cleanMove.contains("stun spore")
                            && !cleanMove.contains("para-spore") && !cleanMove.contains("para spore"))) {
                // The spore test excludes the paralysis-spore names so they reach the next branch.
                // Sleep gets a counter of 2 to 4, and since the counter decrements before its
                // check, the target misses 1 to 3 turns.
                if (!"NONE".equals(defender.status)) {
                    eventQueue.add(BattleEvent.text(isEn ? "But it failed!" : "Mais cela a échoué !"));
                } else {
                    defender.status = "SLP";
                    defender.statusTurns = 2 + new Random().nextInt(3); // 2 to 4 status turns
                    eventQueue.add(BattleEvent.text(isEn ? defenderName + " fell asleep!" : defenderName + " s'est endormi !"));
                }
            } else if (cleanMove.contains("stun spore") || cleanMove.contains("para-spore") || cleanMove.contains("para spore")) {
                // Paralysis fails on any existing status and on defenders whose types list
                // contains "ground" or "electric"; type names are compared as lowercase strings.
                if (!"NONE".equals(defender.status)) {
                    eventQueue.add(BattleEvent.text(isEn ? "But it failed!" : "Mais cela a échoué !"));
                } else if (defender.types.contains("ground") || defender.types.contains("electric")) {
                    eventQueue.add(BattleEvent.text(isEn ? defenderName + " is immune to paralysis!" : defenderName + " est immunisé contre la paralysie !"));
                } else {
                    defender.status = "PAR";
                    eventQueue.add(BattleEvent.text(isEn ? defenderName + " is paralyzed! It may be unable to move!" : defenderName + " est paralysé ! Il risque de ne pas pouvoir attaquer !"));
                }
            } else if (cleanMove.contains("will-o-wisp") || cleanMove.contains("feu follet")) {
                if (!"NONE".equals(defender.status)) {
                    eventQueue.add(BattleEvent.text(isEn ? "But it failed!" : "Mais cela a échoué !"));
                } else if (defender.types.contains("fire")) {
                    eventQueue.add(BattleEvent.text(isEn ? defenderName + " is immune to burn!" : defenderName + " est immunisé contre les brûlures !"));
                } else {
                    defender.status = "BRN";
                    eventQueue.add(BattleEvent.text(isEn ? defenderName + " was burned!" : defenderName + " a été brûlé !"));
                }
            } else if (cleanMove.contains("thunder wave") || cleanMove.contains("cage-eclair") || cleanMove.contains("cage eclair")) {
                if (!"NONE".equals(defender.status)) {
                    eventQueue.add(BattleEvent.text(isEn ? "But it failed!" : "Mais cela a échoué !"));
                } else if (defender.types.contains("ground") || defender.types.contains("electric")) {
                    eventQueue.add(BattleEvent.text(isEn ? defenderName + " is immune to paralysis!" : defenderName + " est immunisé contre la paralysie !"));
                } else {
                    defender.status = "PAR";
                    eventQueue.add(BattleEvent.text(isEn ? defenderName + " is paralyzed! It may be unable to move!" : defenderName + " est paralysé ! Il risque de ne pas pouvoir attaquer !"));
                }
            } else if (cleanMove.contains("toxic")) {
                // Toxic sets PSN, which applyStatusDamageSim treats as a flat eighth of max HP per
                // round.
                if (!"NONE".equals(defender.status)) {
                    eventQueue.add(BattleEvent.text(isEn ? "But it failed!" : "Mais cela a échoué !"));
                } else if (defender.types.contains("poison") || defender.types.contains("steel")) {
                    eventQueue.add(BattleEvent.text(isEn ? defenderName + " is immune to poison!" : defenderName + " est immunisé contre le poison !"));
                } else {
                    defender.status = "PSN";
                    eventQueue.add(BattleEvent.text(isEn ? defenderName + " was badly poisoned!" : defenderName + " a été gravement empoisonné !"));
                }
            } else if (cleanMove.contains("yawn") || cleanMove.contains("baillement")) {
                if (!"NONE".equals(defender.status)) {
                    eventQueue.add(BattleEvent.text(isEn ? "But it failed!" : "Mais cela a échoué !"));
                } else {
                    // A counter of 2 puts the target to sleep at once and costs it one turn before
                    // it wakes.
                    defender.status = "SLP";
                    defender.statusTurns = 2;
                    eventQueue.add(BattleEvent.text(isEn ? defenderName + " became drowsy!" : defenderName + " commence à somnoler !"));
                }
            } else {
                // Unknown status move
                eventQueue.add(BattleEvent.text(isEn ? "But it failed!" : "Mais cela a échoué !"));
            }
            return;
        }

        eventQueue.add(BattleEvent.attack(c.id, targetId, c.move));
        // calculateDamage's result is subtracted from the simulated HP, which is floored at 0. The
        // DAMAGE event records the raw damage, which can exceed the remaining HP, together with
        // the clamped HP the bar should reach.
        int damage = NpcBattleEngine.calculateDamage(c.poke, defender, c.move);
        int defenderNewHp = Math.max(0, simulatedHps.getOrDefault(defender, 0) - damage);
        simulatedHps.put(defender, defenderNewHp);
        eventQueue.add(BattleEvent.damage(c.id, targetId, damage, defenderNewHp, c.move));

        // Check effectiveness message
        double mult = NpcBattleEngine.getEffectiveness(NpcBattleEngine.getMoveType(c.move), defender.types);
        // Thresholds: above 1.5 prints super effective, strictly between 0 and 0.5 prints not very
        // effective, and exactly 0 prints the no-effect line; any other value prints nothing.
        if (mult > 1.5) {
            eventQueue.add(BattleEvent.text(isEn ? "It's super effective!" : "C'est super efficace !"));
        } else if (mult < 0.5 && mult > 0.0) {
            eventQueue.add(BattleEvent.text(isEn ? "It's not very effective..." : "Ce n'est pas très efficace..."));
        } else if (mult == 0.0) {
            eventQueue.add(BattleEvent.text(isEn ? "It doesn't affect " + defenderName + "..." : "Ça n'affecte pas " + defenderName + "..."));
        }

        // The faint event is queued after the damage and effectiveness lines, so the knockout
        // plays last.
        if (defenderNewHp <= 0) {
            String msg = targetId.startsWith("opponent")
                    ? (isEn ? "Opponent " + defenderName + " fainted!" : "L'adversaire " + defenderName + " est K.O. !")
                    : (isEn ? defenderName + " fainted!" : defenderName + " est K.O. !");
            eventQueue.add(BattleEvent.faint(targetId, msg));
        }
    }

    /**
     * End-of-round item effects, each using the HP read on entry. Life Orb costs a tenth of max HP
     * (at least 1). Leftovers restores a sixteenth (at least 1) below full HP. An Oran Berry
     * restores 20 at half HP or less and is consumed. heldItem holds one name, so at most one
     * branch applies. For max HP 45, Life Orb costs 4 and Leftovers heals 2.
     */
    private void applyRecoilAndRecoverySim(NpcPokemonConfig p, String id,
            Map<NpcPokemonConfig, Integer> simulatedHps) {
        if (p == null)
            return;
        int currentSimHp = simulatedHps.getOrDefault(p, 0);
        if (currentSimHp <= 0)
            return;

        boolean isEn = isEn();

        if ("Life Orb".equalsIgnoreCase(p.heldItem)) {
            // The minimum of 1 keeps very small max HP values from making the recoil 0.
            int recoil = Math.max(1, p.maxHp / 10);
            int newHp = Math.max(0, currentSimHp - recoil);
            simulatedHps.put(p, newHp);

            String owner = id.startsWith("opponent") ? (isEn ? "Opponent " : "L'adversaire ") : "";
            eventQueue.add(BattleEvent
                    .text(isEn ? owner + translateSpecies(p.species) + " was hurt by its Life Orb!"
                            : owner + translateSpecies(p.species) + " subit le contrecoup de l'Orbe Vie !"));
            eventQueue.add(new BattleEvent(BattleEvent.Type.DAMAGE, null, id, id, recoil, newHp, "Life Orb"));
            if (newHp <= 0) {
                eventQueue.add(BattleEvent.faint(id,
                        isEn ? owner + translateSpecies(p.species) + " fainted!"
                                : owner + translateSpecies(p.species) + " est K.O. !"));
            }
        }
        // Leftovers does nothing at full HP, so no heal event or message is queued then.
        if ("Leftovers".equalsIgnoreCase(p.heldItem) && currentSimHp > 0 && currentSimHp < p.maxHp) {
            int heal = Math.max(1, p.maxHp / 16);
            int newHp = Math.min(p.maxHp, currentSimHp + heal);
            simulatedHps.put(p, newHp);

            String owner = id.startsWith("opponent") ? (isEn ? "Opponent " : "L'adversaire ") : "";
            eventQueue.add(BattleEvent.text(isEn
                    ? owner + translateSpecies(p.species) + " restored HP using its Leftovers!"
                    : owner + translateSpecies(p.species) + " récupère des PV avec ses Restes !"));
            eventQueue.add(new BattleEvent(BattleEvent.Type.DAMAGE, null, id, id, -heal, newHp, "Leftovers"));
        }

        // Half HP uses integer division: with max HP 45 the berry triggers at 22 HP or less.
        if ("Oran Berry".equalsIgnoreCase(p.heldItem) && currentSimHp > 0 && currentSimHp <= p.maxHp / 2) {
            int heal = 20;
            int newHp = Math.min(p.maxHp, currentSimHp + heal);
            simulatedHps.put(p, newHp);
            p.heldItem = "";

            String owner = id.startsWith("opponent") ? (isEn ? "Opponent " : "L'adversaire ") : "";
            eventQueue.add(BattleEvent.text(isEn
                    ? owner + translateSpecies(p.species) + " ate its Oran Berry and restored HP!"
                    : owner + translateSpecies(p.species) + " mange sa Baie Oran et récupère des PV !"));
            eventQueue.add(new BattleEvent(BattleEvent.Type.DAMAGE, null, id, id, -heal, newHp, "Oran Berry"));
        }
    }

    /**
     * End-of-round status damage: burn costs a sixteenth and poison an eighth of max HP, each at
     * least 1, so max HP 100 loses 6 to burn or 12 to poison. A member already at 0 simulated HP
     * is skipped.
     */
    private void applyStatusDamageSim(NpcPokemonConfig p, String id,
            Map<NpcPokemonConfig, Integer> simulatedHps) {
        if (p == null)
            return;
        int currentSimHp = simulatedHps.getOrDefault(p, 0);
        if (currentSimHp <= 0)
            return;

        boolean isEn = isEn();

        if ("BRN".equals(p.status)) {
            // The damage is applied to simulatedHps and announced with its own DAMAGE event, so
            // the bar and a possible faint play after the round's actions.
            int dmg = Math.max(1, p.maxHp / 16);
            int newHp = Math.max(0, currentSimHp - dmg);
            simulatedHps.put(p, newHp);

            String owner = id.startsWith("opponent") ? (isEn ? "Opponent " : "L'adversaire ") : "";
            eventQueue.add(BattleEvent
                    .text(isEn ? owner + translateSpecies(p.species) + " is hurt by its burn!"
                            : owner + translateSpecies(p.species) + " subit des dégâts de sa brûlure !"));
            eventQueue.add(new BattleEvent(BattleEvent.Type.DAMAGE, null, id, id, dmg, newHp, "Burn"));
            if (newHp <= 0) {
                eventQueue.add(BattleEvent.faint(id,
                        isEn ? owner + translateSpecies(p.species) + " fainted!"
                                : owner + translateSpecies(p.species) + " est K.O. !"));
            }
        } else if ("PSN".equals(p.status)) {
            int dmg = Math.max(1, p.maxHp / 8);
            int newHp = Math.max(0, currentSimHp - dmg);
            simulatedHps.put(p, newHp);

            String owner = id.startsWith("opponent") ? (isEn ? "Opponent " : "L'adversaire ") : "";
            eventQueue.add(BattleEvent
                    .text(isEn ? owner + translateSpecies(p.species) + " is hurt by poison!"
                            : owner + translateSpecies(p.species) + " subit des dégâts du poison !"));
            eventQueue.add(new BattleEvent(BattleEvent.Type.DAMAGE, null, id, id, dmg, newHp, "Poison"));
            if (newHp <= 0) {
                eventQueue.add(BattleEvent.faint(id,
                        isEn ? owner + translateSpecies(p.species) + " fainted!"
                                : owner + translateSpecies(p.species) + " est K.O. !"));
            }
        }
    }

    /**
     * Queues send-outs for fainted opponent slots using simulated HP. It works on local copies of
     * the indexes, so the search for slot 2 already excludes slot 1's replacement. The real
     * indexes change only when the SWITCH events play. Player slots are not handled here;
     * PARTY_SWAP in the tick logic takes care of them.
     */
    private void simulateFaintStateReplacements(Map<NpcPokemonConfig, Integer> simulatedHps) {
        boolean isEn = isEn();
        int tempActivePlayer = activePlayerIndex;
        int tempActivePlayer2 = activePlayerIndex2;
        int tempActiveOpponent = activeOpponentIndex;
        int tempActiveOpponent2 = activeOpponentIndex2;

        if (tempActiveOpponent >= 0 && tempActiveOpponent < opponentTeam.size()) {
            NpcPokemonConfig o1 = opponentTeam.get(tempActiveOpponent);
            if (o1 != null && simulatedHps.getOrDefault(o1, 0) <= 0) {
                int nextIdx = -1;
                for (int i = 0; i < opponentTeam.size(); i++) {
                    if (i != tempActiveOpponent && i != tempActiveOpponent2
                            && simulatedHps.getOrDefault(opponentTeam.get(i), 0) > 0) {
                        nextIdx = i;
                        break;
                    }
                }
                if (nextIdx != -1) {
                    tempActiveOpponent = nextIdx;
                    eventQueue.add(BattleEvent.switchIn("opponent1", nextIdx,
                            isEn ? trainerName + " sends out " + translateSpecies(opponentTeam.get(nextIdx).species)
                                    + "!"
                                    : trainerName + " envoie " + translateSpecies(opponentTeam.get(nextIdx).species)
                                            + "."));
                } else {
                    // With no bench left in a double, the surviving second opponent moves to slot
                    // 1, and a SWITCH with index -1 empties slot 2.
                    if (isDoubleBattle && tempActiveOpponent2 >= 0 && tempActiveOpponent2 < opponentTeam.size()
                            && simulatedHps.getOrDefault(opponentTeam.get(tempActiveOpponent2), 0) > 0) {
                        int shiftingIdx = tempActiveOpponent2;
                        tempActiveOpponent = tempActiveOpponent2;
                        tempActiveOpponent2 = -1;
                        eventQueue.add(BattleEvent.switchIn("opponent1", shiftingIdx,
                                isEn
                                        ? trainerName + " shifts " + translateSpecies(opponentTeam.get(shiftingIdx).species)
                                                + " to the front!"
                                        : translateSpecies(opponentTeam.get(shiftingIdx).species)
                                                + " prend la place principale !"));
                        eventQueue.add(BattleEvent.switchIn("opponent2", -1, null));
                    }
                }
            }
        }

        if (isDoubleBattle && tempActiveOpponent2 >= 0 && tempActiveOpponent2 < opponentTeam.size()) {
            NpcPokemonConfig o2 = opponentTeam.get(tempActiveOpponent2);
            if (o2 != null && simulatedHps.getOrDefault(o2, 0) <= 0) {
                int nextIdx = -1;
                for (int i = 0; i < opponentTeam.size(); i++) {
                    if (i != tempActiveOpponent && i != tempActiveOpponent2
                            && simulatedHps.getOrDefault(opponentTeam.get(i), 0) > 0) {
                        nextIdx = i;
                        break;
                    }
                }
                if (nextIdx != -1) {
                    tempActiveOpponent2 = nextIdx;
                    eventQueue.add(BattleEvent.switchIn("opponent2", nextIdx,
                            isEn ? trainerName + " sends out " + translateSpecies(opponentTeam.get(nextIdx).species)
                                    + "!"
                                    : trainerName + " envoie " + translateSpecies(opponentTeam.get(nextIdx).species)
                                            + "."));
                } else {
                    // Only the local copy is cleared; the real slot 2 index is cleared later by
                    // the FAINT event's completion.
                    tempActiveOpponent2 = -1;
                }
            }
        }
    }

    /**
     * Queues END_BATTLE from simulated HP at the end of the action. Player defeat is checked
     * first, so if both sides are out the result is a loss. battleFinished is not set here;
     * executeEvent sets it when the event plays.
     */
    private void simulateEndBattleCheck(Map<NpcPokemonConfig, Integer> simulatedHps) {
        boolean playerAlive = false;
        for (NpcPokemonConfig p : playerTeam) {
            if (simulatedHps.getOrDefault(p, 0) > 0) {
                playerAlive = true;
                break;
            }
        }
        boolean opponentAlive = false;
        for (NpcPokemonConfig p : opponentTeam) {
            if (simulatedHps.getOrDefault(p, 0) > 0) {
                opponentAlive = true;
                break;
            }
        }
        // The outcome word in the event text is what executeEvent reads to set playerWon.
        if (!playerAlive) {
            eventQueue.add(new BattleEvent(BattleEvent.Type.END_BATTLE, "DEFAITE", null, null, 0, 0, null));
        } else if (!opponentAlive) {
            eventQueue.add(new BattleEvent(BattleEvent.Type.END_BATTLE, "VICTOIRE", null, null, 0, 0, null));
        }
    }

    /**
     * A safari parent takes precedence over everything else. Otherwise any trainerConfig, or a
     * quest step of type TRAINER, makes this a trainer battle, which blocks ball throws and skips
     * experience.
     */
    private boolean isTrainerBattle() {
        if (parentScreen instanceof PokeAdventureSafariScreen) {
            return false;
        }
        return trainerConfig != null || (questStep != null && "TRAINER".equalsIgnoreCase(questStep.type));
    }

    /**
     * Gives the first opponent a free action after a failed catch. It uses the same action and
     * end-of-round helpers as executeRound, but only for slot 1 on each side and without faint
     * replacement or end checks. Those come later from checkBattleStatus and the tick upkeep once
     * the queue drains.
     */
    private void executeEnemyTurnOnly() {
        NpcPokemonConfig p1 = getPlayerActive();
        NpcPokemonConfig o1 = getOpponentActive();
        if (p1 == null || o1 == null || p1.currentHp <= 0 || o1.currentHp <= 0)
            return;

        Map<NpcPokemonConfig, Integer> simulatedHps = new HashMap<>();
        for (NpcPokemonConfig p : playerTeam)
            simulatedHps.put(p, p.currentHp);
        for (NpcPokemonConfig p : opponentTeam)
            simulatedHps.put(p, p.currentHp);

        String o1Move = selectOpponentMove(o1, p1);
        List<Combatant> list = new ArrayList<>();
        list.add(new Combatant(o1, "opponent1", o1Move, "player1"));

        boolean isEn = isEn();

        for (Combatant c : list) {
            executeCombatantAction(c, simulatedHps, isEn, null);
        }

        applyRecoilAndRecoverySim(p1, "player1", simulatedHps);
        applyRecoilAndRecoverySim(o1, "opponent1", simulatedHps);
        applyStatusDamageSim(p1, "player1", simulatedHps);
        applyStatusDamageSim(o1, "opponent1", simulatedHps);

        for (NpcPokemonConfig p : playerTeam)
            p.isProtected = false;
        for (NpcPokemonConfig p : opponentTeam)
            p.isProtected = false;

        isProcessingQueue = true;
    }

    /**
     * Used for wins outside trainer battles. XP is 25 per opponent level plus 40, at least 35, so
     * a level-10 opponent gives 290. At most one level can be gained per award, checked against
     * the cube curve (level + 1)^3 × 10 that calculateExpPercent also uses.
     */
    private void awardExperienceAndQueueEnd() {
        NpcPokemonConfig playerActive = getPlayerActive();
        NpcPokemonConfig enemy = getOpponentActive();
        if (playerActive != null && enemy != null) {
            // The 35 floor only matters for levels below 0, since level 0 already gives 40.
            int xpGained = Math.max(35, (enemy.level * 25) + 40);
            int oldLevel = playerActive.level;
            playerActive.exp += xpGained;

            // Example: a level-5 member with 2000 exp that gains 290 reaches 2290, which is at
            // least the 2160 threshold, so it becomes level 6.
            int nextThreshold = (playerActive.level + 1) * (playerActive.level + 1) * (playerActive.level + 1) * 10;
            boolean leveledUp = playerActive.exp >= nextThreshold;
            if (leveledUp) {
                playerActive.level += 1;
            }

            eventQueue.add(new BattleEvent(
                    BattleEvent.Type.EXP_GAIN,
                    "EXP",
                    playerActive.species,
                    null,
                    xpGained,
                    leveledUp ? 1 : 0,
                    null));
            // Si c'est un combat Safari, notifier le backend
            if (isSafariWildBattle && safariPlayerUuid != null) {
                // The backend reply is handled on the client thread through mc.execute, because
                // log() changes battleLog, which rendering reads. Parse errors and request
                // failures are ignored.
                int wildLevel = enemy.level;
                String backendUrl = VelneZaConfig.getResolvedBackendUrl();
                JsonObject body = new JsonObject();
                body.addProperty("uuid", safariPlayerUuid);
                body.addProperty("won", true);
                body.addProperty("wild_level", wildLevel);
                SharedHttpClient.INSTANCE
                        .sendAsync(
                                VelneZaHttpRequests.newBuilder()
                                        .uri(URI.create(backendUrl + "/api/poke-adventure/safari/battle-result"))
                                        .header("Content-Type", "application/json")
                                        .POST(HttpRequest.BodyPublishers.ofString(body.toString()))
                                        .build(),
                                HttpResponse.BodyHandlers.ofString())
                        .thenAccept(res -> {
                            class_310 mc = class_310.method_1551();
                            mc.execute(() -> {
                                try {
                                    JsonObject obj = JsonParser.parseString(res.body()).getAsJsonObject();
                                    if (obj.has("leveledUp") && obj.getAsJsonArray("leveledUp").size() > 0) {
                                        for (JsonElement el : obj.getAsJsonArray("leveledUp")) {
                                            JsonObject lv = el.getAsJsonObject();
                                            log("§e⬆ " + lv.get("display_name").getAsString()
                                                    + " → Niv." + lv.get("to").getAsInt() + " !");
                                        }
                                    }
                                } catch (Exception ignored) {
                                }
                            });
                        })
                        .exceptionally(ex -> null);
            }
        }
        // END_BATTLE is queued after EXP_GAIN, so the experience lines play before the result.
        eventQueue.add(new BattleEvent(BattleEvent.Type.END_BATTLE, "VICTOIRE", null, null, 0, 0, null));
        isProcessingQueue = true;
    }

    /**
     * Both backend calls require this value; while it is null, battle results and HP saves are not
     * sent.
     */
    public String safariPlayerUuid = null;

    /**
     * Posts the current HP of each team entry that has a backend id at the same position. It stops
     * at the shorter of the two lists and sends nothing when no entry qualifies. The response is
     * not read, and failures are swallowed.
     */
    private void saveTeamHpToBackend() {
        if (safariPlayerUuid == null || playerTeam == null || safariTeamIds.isEmpty())
            return;
        String backendUrl = VelneZaConfig.getResolvedBackendUrl();

        // Un objet { pokemon_id, current_hp } par Pokémon de l'équipe ayant un identifiant
        JsonArray teamArray = new JsonArray();
        // Entry i of safariTeamIds identifies playerTeam entry i; a null or empty id leaves that
        // member out of the payload.
        for (int i = 0; i < playerTeam.size() && i < safariTeamIds.size(); i++) {
            NpcPokemonConfig p = playerTeam.get(i);
            String pid = safariTeamIds.get(i);
            if (pid == null || pid.isEmpty())
                continue;
            JsonObject entry = new JsonObject();
            entry.addProperty("pokemon_id", pid);
            entry.addProperty("current_hp", p.currentHp);
            teamArray.add(entry);
        }
        if (teamArray.size() == 0)
            return;

        JsonObject body = new JsonObject();
        body.addProperty("uuid", safariPlayerUuid);
        body.add("team", teamArray);

        SharedHttpClient.INSTANCE
                .sendAsync(VelneZaHttpRequests.newBuilder()
                        .uri(URI.create(backendUrl + "/api/poke-adventure/safari/save-team-hp"))
                        .header("Content-Type", "application/json")
                        .POST(HttpRequest.BodyPublishers.ofString(body.toString()))
                        .build(), HttpResponse.BodyHandlers.ofString())
                .exceptionally(ex -> null);
    }

    /**
     * End check on live HP, run when the queue drains and from the idle tick upkeep. It sets
     * battleFinished at once, which keeps it from firing twice. A win outside trainer battles goes
     * through awardExperienceAndQueueEnd so the XP event plays before END_BATTLE.
     */
    private void checkBattleStatus() {
        if (battleFinished)
            return;

        boolean playerAlive = false;
        for (NpcPokemonConfig p : playerTeam) {
            if (p.currentHp > 0) {
                playerAlive = true;
                break;
            }
        }

        boolean opponentAlive = false;
        for (NpcPokemonConfig p : opponentTeam) {
            if (p.currentHp > 0) {
                opponentAlive = true;
                break;
            }
        }

        if (!playerAlive) {
            battleFinished = true;
            playerWon = false;
            eventQueue.add(new BattleEvent(BattleEvent.Type.END_BATTLE, "DEFAITE", null, null, 0, 0, null));
            isProcessingQueue = true;
        } else if (!opponentAlive) {
            battleFinished = true;
            playerWon = true;
            // Trainer battles, including quest battles with a trainerConfig, go straight to
            // END_BATTLE without experience.
            if (!isTrainerBattle()) {
                awardExperienceAndQueueEnd();
            } else {
                eventQueue.add(new BattleEvent(BattleEvent.Type.END_BATTLE, "VICTOIRE", null, null, 0, 0, null));
                isProcessingQueue = true;
            }
        }
    }

    /**
     * Filters out moves that would be wasted: Rest at full HP or while asleep, healing moves at
     * full HP, and Protect right after a successful Protect. If every move is filtered out, the
     * full list is used. An opponent without moves uses "Tackle".
     */
    private String selectOpponentMove(NpcPokemonConfig opponent, NpcPokemonConfig player) {
        if (opponent.moves == null || opponent.moves.isEmpty()) {
            return "Tackle";
        }
        List<String> possibleMoves = new ArrayList<>();
        for (String m : opponent.moves) {
            String clean = m.toLowerCase().trim();
            if ((clean.contains("rest") || clean.contains("repos"))
                    && (opponent.currentHp >= opponent.maxHp || "SLP".equals(opponent.status)))
                continue;
            if ((clean.contains("recover") || clean.contains("soin") || clean.contains("roost")
                    || clean.contains("atterrissage")
                    || clean.contains("soft-boiled") || clean.contains("softboiled") || clean.contains("e-coque")
                    || clean.contains("ecoque"))
                    && opponent.currentHp >= opponent.maxHp)
                continue;
            if ((clean.contains("protect") || clean.contains("abri")) && opponent.protectConsecutive >= 1)
                continue;
            possibleMoves.add(m);
        }
        // Falling back to the unfiltered list keeps the random picks below from running on an
        // empty list.
        if (possibleMoves.isEmpty())
            possibleMoves.addAll(opponent.moves);
        // aiLevel sets how often a move with effectiveness above 1.0 is preferred: level 1 never
        // prefers one, level 2 does on a 20% roll, level 3 on a 50% roll, and any other level
        // whenever one exists. Otherwise the pick is uniform over the filtered list, which still
        // includes the effective moves.
        int lvl = trainerConfig.aiLevel;
        Random rand = new Random();
        if (lvl == 1)
            return possibleMoves.get(rand.nextInt(possibleMoves.size()));

        List<String> effectiveMoves = new ArrayList<>();
        List<String> regularMoves = new ArrayList<>();
        for (String m : possibleMoves) {
            // Effectiveness is measured against the given player member's types; in doubles the
            // second opponent is measured against player slot 2 when it exists.
            double eff = NpcBattleEngine.getEffectiveness(NpcBattleEngine.getMoveType(m), player.types);
            if (eff > 1.0)
                effectiveMoves.add(m);
            else
                regularMoves.add(m);
        }

        if (lvl == 2) {
            if (rand.nextInt(100) < 20 && !effectiveMoves.isEmpty())
                return effectiveMoves.get(rand.nextInt(effectiveMoves.size()));
            return possibleMoves.get(rand.nextInt(possibleMoves.size()));
        }
        if (lvl == 3) {
            if (rand.nextInt(100) < 50 && !effectiveMoves.isEmpty())
                return effectiveMoves.get(rand.nextInt(effectiveMoves.size()));
            return possibleMoves.get(rand.nextInt(possibleMoves.size()));
        }
        if (!effectiveMoves.isEmpty())
            return effectiveMoves.get(rand.nextInt(effectiveMoves.size()));
        return possibleMoves.get(rand.nextInt(possibleMoves.size()));
    }

    private void playSound(class_3414 sound) {
        playSound(sound, 1.0f);
    }

    /**
     * The volume is masterSoundVolume as a percentage times the factor, so 80 with a factor of 0.5
     * gives 0.4. Playback goes through SoundManager using the sound's id string. Any Throwable is
     * logged, so a sound failure does not interrupt the battle flow.
     */
    private void playSound(class_3414 event, float volumeFactor) {
        if (event == null) {
            return;
        }
        try {
            float volVal = VelneZaConfig.get().masterSoundVolume / 100.0F * volumeFactor;
            VelneZaDiagnostics.info("[VelneZa] Playing combat sound: {}", event.method_14833());
            SoundManager.playAt(
                event.method_14833().toString(),
                volVal,
                "ONE_SHOT",
                0f, 0f,
                0.0, 0.0, 0.0,
                true,
                false,
                "ACTION"
            );
        } catch (Throwable e) {
            VelneZaMod.LOGGER.error("[VelneZa] Error playing combat sound: " + event.method_14833(), e);
        }
    }

    /**
     * Reports any unreported result first, then returns to parentScreen when both the client and a
     * parent are set.
     */
    @Override
    public void method_25419() {
        reportPokeAdventureResult();
        super.method_25419();
        if (this.field_22787 != null && this.parentScreen != null) {
            this.field_22787.method_1507(this.parentScreen);
        }
    }

    /**
     * On removal, stops the arena soundtrack, the league start sound and other managed sounds.
     */
    @Override
    public void method_25432() {
        super.method_25432();
        MusicManager.stopArenaOST();
        LeagueBattleStartScreen.stopBattleSound();
        SoundManager.stopSounds();
    }

    /**
     * Draws nothing; method_25394 supplies the backdrop itself by drawing the parent screen or a
     * solid fill.
     */
    @Override
    public void method_25420(class_332 ctx, int mouseX, int mouseY, float delta) {
    }

    /**
     * Lays out a handheld-style frame in a 320×432 virtual space centred on the window and scaled
     * to fit. The upper panel spans (-128, -196) to (128, -4) and the lower panel (-128, 4) to
     * (128, 196). Each panel is drawn inside method_44379 bounds computed in window pixels with
     * the same scale.
     */
    @Override
    public void method_25394(class_332 ctx, int mx, int my, float delta) {
        if (this.parentScreen != null) {
            this.parentScreen.method_25394(ctx, mx, my, delta);
        } else {
            ctx.method_25294(0, 0, this.field_22789, this.field_22790, 0xFF0D0D11);
        }
        super.method_25394(ctx, mx, my, delta);

        int cx = this.field_22789 / 2;
        int cy = this.field_22790 / 2;

        // Fits a 360×460 footprint. For example, an 854×480 window gives min(2.37, 1.04) = 1.04,
        // and the 1.2 cap stops large windows from growing further. method_25402 repeats this
        // formula to map clicks, so the two must stay identical.
        float scale = Math.min(1.2F, Math.min((float) this.field_22789 / 360.0F, (float) this.field_22790 / 460.0F));

        ctx.method_51448().method_22903();
        ctx.method_51448().method_46416(cx, cy, 0);
        ctx.method_51448().method_22905(scale, scale, 1);

        // Half-sizes of the outer frame in virtual units; the panels and the side strips in
        // drawScreenMasks are placed relative to them.
        int chassisHalfW = 160;
        int chassisHalfH = 216;

        ModernRenderer.drawRoundedRectWithBorder(ctx, -chassisHalfW, -chassisHalfH, chassisHalfW * 2, chassisHalfH * 2, 16, 0xFF3E3E45, 0xFF1B1B1E, 2);

        ctx.method_51452();

        int baseScreenX1 = -128;
        int baseScreenY1 = -196;
        int baseScreenX2 = 128;
        int baseScreenY2 = -4;

        for (int i = 0; i < 5; i++) {
            ctx.method_25294(-chassisHalfW + 10, -145 + i * 8, -chassisHalfW + 12, -141 + i * 8, 0xFF18181D);
            ctx.method_25294(chassisHalfW - 14, -145 + i * 8, chassisHalfW - 12, -141 + i * 8, 0xFF18181D);
        }

        ctx.method_51452();

        ModernRenderer.drawRoundedRectWithBorder(ctx, baseScreenX1 - 2, baseScreenY1 - 2, (baseScreenX2 - baseScreenX1) + 4, (baseScreenY2 - baseScreenY1) + 4, 2, 0xFF000000, 0xFF121215, 2);
        ModernRenderer.drawRoundedRectWithBorder(ctx, baseScreenX1 - 2, 4 - 2, (baseScreenX2 - baseScreenX1) + 4, (196 - 4) + 4, 2, 0xFF000000, 0xFF121215, 2);

        ctx.method_51452();

        // The panel corners are converted back to window pixels with the same centre and scale
        // before being passed to method_44379, and method_44380 after drawing pairs with it.
        int topX1 = cx + (int) (baseScreenX1 * scale);
        int topY1 = cy + (int) (baseScreenY1 * scale);
        int topX2 = cx + (int) (baseScreenX2 * scale);
        int topY2 = cy + (int) (baseScreenY2 * scale);

        ctx.method_44379(topX1, topY1, topX2, topY2);
        drawTopScreen(ctx);
        ctx.method_51452();
        ctx.method_44380();

        int botX1 = cx + (int) (baseScreenX1 * scale);
        int botY1 = cy + (int) (4 * scale);
        int botX2 = cx + (int) (baseScreenX2 * scale);
        int botY2 = cy + (int) (196 * scale);

        ctx.method_44379(botX1, botY1, botX2, botY2);
        drawBottomScreen(ctx);
        ctx.method_51452();
        ctx.method_44380();

        drawScreenMasks(ctx);

        ctx.method_51452();

        ModernRenderer.drawRoundedRectWithBorder(ctx, -chassisHalfW + 4, -6, (chassisHalfW * 2) - 8, 12, 4, 0xFF2A2A30, 0xFF18181F, 1);

        int ledColor = battleFinished ? 0xFFFF3B30 : 0xFF34C759;
        ModernRenderer.drawCircle(ctx, 110, 0, 3, ledColor);

        ctx.method_51452();

        ctx.method_51448().method_22909();
    }

    // Draws a sprite cropped to the top screen area, adjusting the texture region to match.
    private void drawClippedSprite(class_332 ctx, class_2960 texture, int x, int y, int width, int height,
                                  int u, int v, int regionWidth, int regionHeight, int textureWidth, int textureHeight) {
        // Clips against the upper panel bounds in layout space and shrinks the source region in
        // the same proportion, so a sprite partly off the panel keeps its scale. For example, an
        // 80-pixel sprite from a 64-pixel frame drawn at x = -148 loses 20 destination pixels, so
        // round(20 × 64 / 80) = 16 source pixels are skipped. A sprite fully outside the panel is
        // not drawn.
        int intersectLeft = Math.max(x, -128);
        int intersectRight = Math.min(x + width, 128);
        int intersectTop = Math.max(y, -196);
        int intersectBottom = Math.min(y + height, -4);
        if (intersectLeft >= intersectRight || intersectTop >= intersectBottom) {
            return;
        }

        int clippedWidth = intersectRight - intersectLeft;
        int clippedHeight = intersectBottom - intersectTop;
        int cutLeft = intersectLeft - x;
        int cutTop = intersectTop - y;
        // The source cuts are clamped into the frame and kept at least 1 pixel wide, so rounding
        // cannot select outside the frame or an empty region.
        int cutU = Math.max(0, Math.min(regionWidth, (int) Math.round((double) cutLeft * regionWidth / width)));
        int cutV = Math.max(0, Math.min(regionHeight, (int) Math.round((double) cutTop * regionHeight / height)));
        int cutWidth = Math.max(1, Math.min(regionWidth - cutU, (int) Math.round((double) clippedWidth * regionWidth / width)));
        int cutHeight = Math.max(1, Math.min(regionHeight - cutV, (int) Math.round((double) clippedHeight * regionHeight / height)));
        ctx.method_25293(texture, intersectLeft, intersectTop,
            clippedWidth, clippedHeight,
            u + cutU, v + cutV,
            cutWidth, cutHeight,
            textureWidth, textureHeight);
    }

    /**
     * Draws the battle panel back to front: background, shadows, opponent sprites, player sprites,
     * effect overlays, status boxes, the text box, capture animations with their flash, and last
     * the intro curtains, which cover everything. Each sprite position adds three offsets: the
     * lunge, the entrance slide and the faint drop.
     */
    private void drawTopScreen(class_332 ctx) {
        ctx.method_25293(BATTLE_BG, -128, -196, 256, 192, 0, 128, 1024, 768, 1024, 1024);

        ctx.method_51452();
        NpcBattleEngine.NpcPokemonConfig opponent1 = getOpponentActive();
        // The second slots are read straight from the lists here; a -1 index gives null and their
        // drawing is skipped.
        NpcBattleEngine.NpcPokemonConfig opponent2 = (isDoubleBattle && activeOpponentIndex2 != -1)
                ? opponentTeam.get(activeOpponentIndex2) : null;

        NpcBattleEngine.NpcPokemonConfig player1 = getPlayerActive();
        NpcBattleEngine.NpcPokemonConfig player2 = (isDoubleBattle && activePlayerIndex2 != -1)
                ? playerTeam.get(activePlayerIndex2) : null;

        long time = System.currentTimeMillis();

        // Ground shadows under each visible sprite
        if (spriteVisible[2]) ctx.method_25294(30, -112, 50, -108, 0x60000000); // Opp 1
        if (isDoubleBattle && opponent2 != null && spriteVisible[3])
            ctx.method_25294(70, -102, 90, -98, 0x60000000); // Opp 2
        if (spriteVisible[0]) ctx.method_25294(-75, -37, -45, -33, 0x60000000); // Player 1
        if (isDoubleBattle && player2 != null && spriteVisible[1])
            ctx.method_25294(-35, -27, -5, -23, 0x60000000); // Player 2
        ctx.method_51452();

        // Draw Opponents
        if (spriteVisible[2]) {
            SpriteInfo oppSprite1 = getSpriteInfo(opponent1.species, "front");
            if (oppSprite1 != null) {
                int h = oppSprite1.height;
                // Frames advance every 80 ms of wall-clock time, so a 6-frame sheet loops every
                // 480 ms. Frame i is sampled at u = i × height because the frames are square.
                int frameIndex = (int) ((time / 80) % oppSprite1.totalFrames);
                int vS = 0;
                // Opponent sprites are capped at 80 pixels and player sprites at 100. The x
                // position is centred and y is the bottom edge (anchor minus size), so the
                // sprites' feet stay on the same line whatever the sheet size.
                int destSize = Math.min(oppSprite1.height, 80);
                RenderSystem.setShaderColor(1.0F, 1.0F, 1.0F, 1.0F);
                int drawX1 = (isDoubleBattle ? 40 : 60);
                float ox1 = spriteOffsetsX[2] + entranceOffsets[2];
                float oy1 = spriteOffsetsY[2] + spriteFaintOffsets[2];
                // Flicker: shown only on even 50ms ticks when spriteFlicker[2] is set
                if (!spriteFlicker[2] || (time / 50L) % 2 == 0) {
                    // The faint offset pushes the sprite downward, where drawClippedSprite cuts it
                    // off at the panel's bottom edge.
                    drawClippedSprite(ctx, oppSprite1.id, (int) (drawX1 + ox1 - destSize / 2), (int) (-110 + oy1 - destSize),
                        destSize, destSize, frameIndex * h, vS, h, h, oppSprite1.width, oppSprite1.height);
                }
            }
        }

        if (isDoubleBattle && opponent2 != null && spriteVisible[3]) {
            SpriteInfo oppSprite2 = getSpriteInfo(opponent2.species, "front");
            if (oppSprite2 != null) {
                int h = oppSprite2.height;
                int frameIndex = (int) ((time / 80) % oppSprite2.totalFrames);
                int vS = 0;
                int destSize = Math.min(oppSprite2.height, 80);
                RenderSystem.setShaderColor(1.0F, 1.0F, 1.0F, 1.0F);
                float ox2 = spriteOffsetsX[3] + entranceOffsets[3];
                float oy2 = spriteOffsetsY[3] + spriteFaintOffsets[3];
                if (!spriteFlicker[3] || (time / 50L) % 2 == 0) {
                    drawClippedSprite(ctx, oppSprite2.id, (int) (80 + ox2 - destSize / 2), (int) (-100 + oy2 - destSize),
                        destSize, destSize, frameIndex * h, vS, h, h, oppSprite2.width, oppSprite2.height);
                }
            }
        }

        // Draw Players
        if (spriteVisible[0]) {
            SpriteInfo playerSprite1 = getSpriteInfo(player1.species, "back");
            if (playerSprite1 != null) {
                int h = playerSprite1.height;
                int frameIndex = (int) ((time / 80) % playerSprite1.totalFrames);
                int vS = 0;
                int destSize = Math.min(playerSprite1.height, 100);
                RenderSystem.setShaderColor(1.0F, 1.0F, 1.0F, 1.0F);
                int drawX1 = (isDoubleBattle ? -80 : -60);
                float ox3 = spriteOffsetsX[0] + entranceOffsets[0];
                float oy3 = spriteOffsetsY[0] + spriteFaintOffsets[0];
                if (!spriteFlicker[0] || (time / 50L) % 2 == 0) {
                    drawClippedSprite(ctx, playerSprite1.id, (int) (drawX1 + ox3 - destSize / 2), (int) (-35 + oy3 - destSize),
                        destSize, destSize, frameIndex * h, vS, h, h, playerSprite1.width, playerSprite1.height);
                }
            }
        }

        if (isDoubleBattle && player2 != null && spriteVisible[1]) {
            SpriteInfo playerSprite2 = getSpriteInfo(player2.species, "back");
            if (playerSprite2 != null) {
                int h = playerSprite2.height;
                int frameIndex = (int) ((time / 80) % playerSprite2.totalFrames);
                int vS = 0;
                int destSize = Math.min(playerSprite2.height, 100);
                RenderSystem.setShaderColor(1.0F, 1.0F, 1.0F, 1.0F);
                float ox4 = spriteOffsetsX[1] + entranceOffsets[1];
                float oy4 = spriteOffsetsY[1] + spriteFaintOffsets[1];
                if (!spriteFlicker[1] || (time / 50L) % 2 == 0) {
                    drawClippedSprite(ctx, playerSprite2.id, (int) (-40 + ox4 - destSize / 2), (int) (-25 + oy4 - destSize),
                        destSize, destSize, frameIndex * h, vS, h, h, playerSprite2.width, playerSprite2.height);
                }
            }
        }
        ctx.method_51452();

        // Draw combat effect animations (Protect / stat boost / stat decrease) over the sprites
        for (int ei = 0; ei < 4; ei++) {
            renderProtectAnimation(ctx, ei);
            renderStatBoostAnimation(ctx, ei);
            renderStatDecreaseAnimation(ctx, ei);
        }
        ctx.method_51452();

        // Draw Opponent Status Boxes (top-left)
        int oppX1 = -122 + (int) statusBoxOffsets[2];
        ModernRenderer.drawRoundedRectWithBorder(ctx, oppX1, -188, 114, 32, 4, 0xFFF2F2F2, 0xFF4A4A52, 1);
        ctx.method_25294(oppX1 + 2, -186, oppX1 + 4, -158, 0xFF7A7A82); // Accent stripe
        String oppName1 = translateSpecies(opponent1.species);
        // Names wider than 64 pixels are scaled down to fit; for example, a 96-pixel name is drawn
        // at 0.667.
        int oppNameW1 = field_22793.method_1727(oppName1);
        if (oppNameW1 > 64) {
            float nameScale = 64.0f / oppNameW1;
            drawScaledText(ctx, oppName1, oppX1 + 10, -184, 0xFF202020, nameScale, false);
        } else {
            ctx.method_51433(field_22793, oppName1, oppX1 + 10, -184, 0xFF202020, false);
        }
        ctx.method_51433(field_22793, "Lv" + opponent1.level, oppX1 + 78, -184, 0xFF5A5A62, false);
        ctx.method_51433(field_22793, "HP", oppX1 + 10, -172, 0xFFD6A84A, true);
        ctx.method_25294(oppX1 + 26, -171, oppX1 + 102, -167, 0xFFDDDDDD);
        ctx.method_49601(oppX1 + 25, -172, 78, 6, 0xFF6A6A72);
        float oppPct1 = visualHps[2];
        // A full bar fill is 76 pixels. The colour thresholds are above 50% and above 20%, read
        // from the interpolated value, so the colour changes as the bar slides.
        int oppFillW1 = (int) (oppPct1 * 76);
        int oppHpColor1 = oppPct1 > 0.5f ? 0xFF34C759 : (oppPct1 > 0.2f ? 0xFFFFCC00 : 0xFFFF3B30);
        if (oppFillW1 > 0) {
            ctx.method_25294(oppX1 + 26, -171, oppX1 + 26 + oppFillW1, -167, oppHpColor1);
        }

        if (isDoubleBattle && opponent2 != null) {
            int oppX2 = -122 + (int) statusBoxOffsets[3];
            ModernRenderer.drawRoundedRectWithBorder(ctx, oppX2, -154, 114, 32, 4, 0xFFF2F2F2, 0xFF4A4A52, 1);
            ctx.method_25294(oppX2 + 2, -152, oppX2 + 4, -124, 0xFF7A7A82); // Accent stripe
            String oppName2 = translateSpecies(opponent2.species);
            int oppNameW2 = field_22793.method_1727(oppName2);
            if (oppNameW2 > 64) {
                float nameScale = 64.0f / oppNameW2;
                drawScaledText(ctx, oppName2, oppX2 + 10, -150, 0xFF202020, nameScale, false);
            } else {
                ctx.method_51433(field_22793, oppName2, oppX2 + 10, -150, 0xFF202020, false);
            }
            ctx.method_51433(field_22793, "Lv" + opponent2.level, oppX2 + 78, -150, 0xFF5A5A62, false);
            ctx.method_51433(field_22793, "HP", oppX2 + 10, -138, 0xFFD6A84A, true);
            ctx.method_25294(oppX2 + 26, -137, oppX2 + 102, -133, 0xFFDDDDDD);
            ctx.method_49601(oppX2 + 25, -138, 78, 6, 0xFF6A6A72);
            float oppPct2 = visualHps[3];
            int oppFillW2 = (int) (oppPct2 * 76);
            int oppHpColor2 = oppPct2 > 0.5f ? 0xFF34C759 : (oppPct2 > 0.2f ? 0xFFFFCC00 : 0xFFFF3B30);
            if (oppFillW2 > 0) {
                ctx.method_25294(oppX2 + 26, -137, oppX2 + 26 + oppFillW2, -133, oppHpColor2);
            }
        }

        // Draw Player Status Boxes
        drawPlayerStatusBox(ctx, player1, -122, 0);
        // The second player box shares drawPlayerStatusBox and its slide offset comes from index
        // 1.
        if (isDoubleBattle && player2 != null) {
            drawPlayerStatusBox(ctx, player2, -82, 1);
        }

        // Draw the textbox fill and its two outlines
        ctx.method_25294(-126, -46, 126, -6, 0xFFFFFFFF); // White fill
        ctx.method_49601(-126, -46, 252, 40, 0xFF181820); // Dark outer outline
        ctx.method_49601(-124, -44, 248, 36, 0xFFD6A84A);  // Inner accent outline

        // Print the last wrapped lines of the recent log entries, formatting codes stripped
        ctx.method_51452();
        List<class_5481> wrappedLines = new ArrayList<>();
        // Takes the last five entries, strips § codes and wraps each to 236 pixels, then shows
        // only the final two wrapped lines, 15 pixels apart. Older text stays in battleLog but is
        // not visible.
        int logStart = Math.max(0, battleLog.size() - 5);
        for (int i = logStart; i < battleLog.size(); i++) {
            String line = battleLog.get(i).replaceAll("§.", "");
            wrappedLines.addAll(field_22793.method_1728(class_2561.method_43470(line), 236)); // wrapped size bounds inside box width
        }

        // Showing the last two wrapped lines means a long newest message can push out its own
        // first line.
        int dispStart = Math.max(0, wrappedLines.size() - 2);
        int txtY = -40;
        for (int i = dispStart; i < wrappedLines.size(); i++) {
            ctx.method_51430(field_22793, wrappedLines.get(i), -118, txtY, 0xFF202020, false);
            txtY += 15;
        }
        ctx.method_51452();

        // --- DRAW POKEBALL ANIMATIONS OVER TOP OF EVERYTHING ---
        if (currentEvent != null &&
            (currentEvent.type == BattleEvent.Type.POKEBALL_THROW ||
             currentEvent.type == BattleEvent.Type.POKEBALL_WIGGLE ||
             currentEvent.type == BattleEvent.Type.POKEBALL_SUCCESS ||
             currentEvent.type == BattleEvent.Type.POKEBALL_BREAK)) {

            // The ball rests at (60, -110), the first opponent's sprite anchor in single battles.
            float bx = 60, by = -110;

            if (currentEvent.type == BattleEvent.Type.POKEBALL_THROW) {
                // progress runs from 0 to 1 as eventTimer falls from 45 to 0. x moves from -50 to
                // 60 and y from 40 to -110, with a 55-pixel upward sine arc; at progress 0.5 the
                // ball is at (5, -90).
                float progress = (float) (45 - eventTimer) / 45.0f;
                // Travel trajectory: Bottom Player -> Top Opponent
                bx = -50 + (progress * 110);
                by = 40 - (progress * 150) - (float) Math.sin(progress * Math.PI) * 55; // Arc

                // Spin angle: two full turns over the throw
                float spinAngle = progress * (float) Math.PI * 4;

                // --- Capture anticipation flash: starts near end of travel ---
                if (progress >= 0.82f) {
                    // Start hiding the sprite as the ball connects
                    spriteVisible[2] = false;
                    // The flash alpha ramps over the 10% of travel after 0.82 and stays at 0.7
                    // after that; progress 0.87 gives 0.35.
                    float flashIntensity = Math.min(1.0f, (progress - 0.82f) / 0.10f);
                    captureFlashAlpha = flashIntensity * 0.70f;
                    captureFlashGold  = false;
                } else {
                    captureFlashAlpha = Math.max(0f, captureFlashAlpha - 0.08f);
                }

                ctx.method_51448().method_22903(); // push
                ctx.method_51448().method_46416(bx, by, 0);
                // Half red / half white ball (10px radius)
                boolean isSpinFlip = (int)(progress * 8) % 2 == 1; // Swaps the red and white halves
                ModernRenderer.drawCircle(ctx, 0, 0, 10, isSpinFlip ? 0xFFFAFAFA : 0xFFE53935); // top half (alternation)
                ctx.method_25294(-10, 0, 10, 10, isSpinFlip ? 0xFFE53935 : 0xFFFAFAFA); // bottom half (alternation)
                ctx.method_25294(-10, -1, 10, 1, 0xFF212121); // outline dark divider line
                ModernRenderer.drawCircle(ctx, 0, 0, 4, 0xFFFFFFFF); // center core white
                ModernRenderer.drawCircle(ctx, 0, 0, 2, 0xFF212121); // inner core outline
                ctx.method_51448().method_22909(); // pop
            }

            if (currentEvent.type == BattleEvent.Type.POKEBALL_WIGGLE) {
                // Keyframe-driven wiggle math:
                // eventTimer runs 37 → 0. elapsed goes 0 → 37.
                // Frame  0–14: wide swing.
                // Frame 15–26: tighter, faster shake
                // Frame 27+: small settle
                int elapsed = 37 - eventTimer; // 0 at start, 37 at end
                float wiggleAngle = 0;

                if (elapsed < 15) {
                    // Wide swing (amplitude ±18 deg)
                    wiggleAngle = (float) Math.sin(elapsed * 0.21f) * 18.0f;
                } else if (elapsed < 27) {
                    // Tighter shake (amplitude ±14 deg, faster frequency)
                    wiggleAngle = (float) Math.sin((elapsed - 15) * 0.52f * 2f) * 14.0f;
                } else {
                    // Small settle (amplitude ±1.5 deg)
                    wiggleAngle = (float) Math.sin((elapsed - 27) * 3.1f) * 1.5f;
                }

                ctx.method_51448().method_22903(); // push
                ctx.method_51448().method_46416(bx, by, 0);
                // The angle only becomes a sideways shift: at the 18° peak the ball moves about
                // 1.9 pixels, and it is not rotated.
                float tiltX = (float) Math.sin(Math.toRadians(wiggleAngle)) * 6.0f;
                ctx.method_51448().method_46416(tiltX, 0, 0);
                ModernRenderer.drawCircle(ctx, 0, 0, 10, 0xFFE53935); // top half red
                ctx.method_25294(-10, 0, 10, 10, 0xFFFAFAFA); // bottom half white
                ctx.method_25294(-10, -1, 10, 1, 0xFF212121); // outline dark divider line
                ModernRenderer.drawCircle(ctx, 0, 0, 4, 0xFFFFFFFF); // center core white
                ModernRenderer.drawCircle(ctx, 0, 0, 2, 0xFF212121); // inner core dark
                ctx.method_51448().method_22909(); // pop
            }

            if (currentEvent.type == BattleEvent.Type.POKEBALL_SUCCESS) {
                ctx.method_51448().method_22903(); // push

                ctx.method_51448().method_46416(bx, by, 0);
                ModernRenderer.drawCircle(ctx, 0, 0, 10, 0xFFE53935); // top half red
                ctx.method_25294(-10, 0, 10, 10, 0xFFFAFAFA); // bottom half white
                ctx.method_25294(-10, -1, 10, 1, 0xFF212121); // outline dark divider line
                ModernRenderer.drawCircle(ctx, 0, 0, 4, 0xFFFFD700); // center core gold
                ModernRenderer.drawCircle(ctx, 0, 0, 2, 0xFF212121); // center outline
                ctx.method_51448().method_22909(); // pop

                // Ring of stars orbiting the ball, expanding outward
                long tMs = System.currentTimeMillis();
                // The stars move outward from radius 14 to 36 over the first 25 ticks of the
                // 80-tick success event and keep spinning with wall-clock time; the eight stars
                // are spaced 0.785 radians apart.
                float orbitProgress = Math.min(1f, (float)(80 - eventTimer) / 25f);
                float orbitRadius = 14f + orbitProgress * 22f;
                for (int s = 0; s < 8; s++) {
                    double ang = (tMs / 100.0) + s * 0.785;
                    float sx = (float)(bx + Math.cos(ang) * orbitRadius);
                    float sy = (float)(by + Math.sin(ang) * orbitRadius);
                    int starColor = (s % 2 == 0) ? 0xFFFFD740 : 0xFFFFFFFF;
                    ctx.method_25300(field_22793, "✦", (int) sx, (int) sy, starColor);
                }

                // Colorful falling confetti, fading out over time
                long elapsedMs = tMs - captureConfettiSpawnTick;
                // Time is counted in 16 ms steps since spawn. The stored velocities are divided by
                // 100 again, and the quadratic term adds a downward pull.
                float dt = elapsedMs / 16f;
                for (int[] c : captureConfetti) {
                    float cx2 = c[0] + (c[2] / 100f) * dt * 0.06f;
                    float cy2 = c[1] + (c[3] / 100f) * dt * 0.06f + dt * dt * 0.004f;
                    // Alpha falls by 3 per step, so a particle disappears after 85 steps, about
                    // 1.36 s.
                    int alpha = Math.max(0, 255 - (int)(dt * 3f));
                    if (alpha <= 0) continue;
                    int argb = (alpha << 24) | (c[4] & 0x00FFFFFF);
                    ctx.method_25294((int) cx2, (int) cy2, (int) cx2 + 3, (int) cy2 + 3, argb);
                }
            }

            ctx.method_51452();

            // --- GLOBAL CAPTURE FLASH OVERLAY (drawn after ball so it's on top) ---
            if (captureFlashAlpha > 0.01f) {
                // The tint is chosen by captureFlashGold first, then by whether the current event
                // is a break; the red tint uses a lower alpha scale of 200.
                int flashColor;
                if (captureFlashGold) {
                    // Golden overlay
                    int fa = Math.min(255, (int)(captureFlashAlpha * 255));
                    flashColor = (fa << 24) | 0x00FFD700;
                } else if (currentEvent.type == BattleEvent.Type.POKEBALL_BREAK) {
                    // Break flash: red alert tint
                    int fa = Math.min(255, (int)(captureFlashAlpha * 200));
                    flashColor = (fa << 24) | 0x00FF0000;
                } else {
                    // White flash otherwise
                    int fa = Math.min(255, (int)(captureFlashAlpha * 255));
                    flashColor = (fa << 24) | 0x00FFFFFF;
                }
                ctx.method_25294(-128, -196, 128, -4, flashColor);
                ctx.method_51452();

                // Decay
                if (currentEvent.type == BattleEvent.Type.POKEBALL_SUCCESS) {
                    // The decay depends on the event: slow for success, quicker for a break, and
                    // faster still during the throw.
                    captureFlashAlpha = Math.max(0f, captureFlashAlpha - 0.018f); // slow fade
                } else if (currentEvent.type == BattleEvent.Type.POKEBALL_BREAK) {
                    captureFlashAlpha = Math.max(0f, captureFlashAlpha - 0.05f);  // quick snap
                } else {
                    captureFlashAlpha = Math.max(0f, captureFlashAlpha - 0.07f);  // normal decay
                }
            }
        }

        // Intro curtains, white flash and skip hint
        if (currentEvent != null && currentEvent.type == BattleEvent.Type.INTRO) {
            float progress;
            // While eventTimer goes from 40 to 21 the curtains close (progress reaches 0.95), and
            // from 20 to 0 they open again. Each curtain grows up to 96 pixels, so at full
            // progress they meet in the middle of the 192-pixel panel.
            if (eventTimer > 20) {
                progress = (float)(40 - eventTimer) / 20.0f;
            } else {
                progress = eventTimer / 20.0f;
            }

            // Clamp to [0, 1]
            progress = Math.max(0, Math.min(1, progress));

            int shutterHeight = (int) (progress * 96); // Each curtain grows up to 96px
            if (shutterHeight > 0) {
                // Black curtains anchored at top & bottom of the top screen
                ctx.method_25294(-128, -196, 128, -196 + shutterHeight, 0xFF000000); // top curtain
                ctx.method_25294(-128, -4 - shutterHeight, 128, -4, 0xFF000000); // bottom curtain
            }

            // White flash fading out at the start of the intro
            if (eventTimer > 32) {
                // The white flash covers eventTimer 40 down to 33: full at 40 and half at 36.
                float alpha = (float)(eventTimer - 32) / 8.0f;
                alpha = Math.max(0, Math.min(1, alpha));
                int alphaInt = (int)(alpha * 255);
                int color = (alphaInt << 24) | 0xFFFFFF;
                ctx.method_25294(-128, -196, 128, -4, color);
            }

            // Skip hint over the curtains
            boolean en = isEn();
            String hint = en ? "Press [F] to skip animation | Hold [F] to mute & skip animation" : 
                                 "Appuyez sur [F] pour passer l'animation | Maintenez [F] pour couper le son & passer l'animation";
            ctx.method_51433(field_22793, hint, -120, -18, 0xFFFFFFFF, true); // white text with shadow

            // Filling progress bar for long-press of F
            if (fKeyHeld) {
                long elapsed = System.currentTimeMillis() - fKeyHeldStart;
                // The hold bar fills its 120 pixels over the same 2 seconds the key handlers
                // require.
                float progressHold = Math.min(1.0f, elapsed / 2000.0f); // full after 2 seconds
                int barW = 120;
                int barH = 3;
                int bx = -120;
                int by = -7;
                ctx.method_25294(bx, by, bx + barW, by + barH, 0x40FFFFFF); // background track
                ctx.method_25294(bx, by, bx + (int)(progressHold * barW), by + barH, 0xFF3FB2E1); // progress fill
            }

            ctx.method_51452();
        }
    }

    /**
     * Draws a player box at x = 8 plus its slide offset. idx selects both the offset and the
     * visualHps entry, so it must be the slot index, 0 or 1.
     */
    private void drawPlayerStatusBox(class_332 ctx, NpcBattleEngine.NpcPokemonConfig player, int y, int idx) {
        int x = 8 + (int) statusBoxOffsets[idx];
        ModernRenderer.drawRoundedRectWithBorder(ctx, x, y, 114, 36, 4, -855310, -11908526, 1);
        
        String pName = translateSpecies(player.species);
        int nameW = field_22793.method_1727(pName);
        if (nameW > 64) {
            float nameScale = 64f / nameW;
            drawScaledText(ctx, pName, x + 6, y + 4, -14671840, nameScale, false);
        } else {
            ctx.method_51433(field_22793, pName, x + 6, y + 4, -14671840, false);
        }

        ctx.method_51433(field_22793, "Lv" + player.level, x + 74, y + 4, -10855838, false);
        ctx.method_51433(field_22793, "HP", x + 6, y + 15, -2709430, true);

        ctx.method_25294(x + 22, y + 16, x + 98, y + 20, -2236963);
        ctx.method_49601(x + 21, y + 15, 78, 6, -9803150);

        // The bar uses the same 76-pixel width and colour thresholds as the opponent boxes.
        float playerPct = visualHps[idx];
        int playerFillW = (int) (playerPct * 76f);
        int playerHpColor = playerPct > 0.5f ? -13318311 : (playerPct > 0.2f ? -13312 : -50384);
        if (playerFillW > 0) {
            ctx.method_25294(x + 22, y + 16, x + 22 + playerFillW, y + 20, playerHpColor);
        }

        // The number is derived from the sliding ratio, so it changes together with the bar: 0.5
        // of 60 max gives 30.
        int visualHpVal = Math.round(playerPct * player.maxHp);
        String hpStr = visualHpVal + " / " + player.maxHp;

        ctx.method_25294(x + 22, y + 31, x + 98, y + 33, -3090979);
        // The thin bar under the HP bar shows experience progress within the current level.
        float xpPct = calculateExpPercent(player);
        int xpFillW = (int) (xpPct * 76f);
        if (xpFillW > 0) {
            ctx.method_25294(x + 22, y + 31, x + 22 + xpFillW, y + 33, -16731905);
        }
    }

    /**
     * Progress within the current level on the cube curve, where level L spans L^3 × 10 to (L +
     * 1)^3 × 10. For example, level 5 with 1500 exp lies in 1250..2160, giving (1500 - 1250) / 910
     * ≈ 0.27. Exp below the floor shows 0 and exp past the next threshold shows 1.
     */
    private float calculateExpPercent(NpcBattleEngine.NpcPokemonConfig poke) {
        if (poke == null) return 0f;
        int lvl = Math.max(1, poke.level);
        int curThreshold = lvl * lvl * lvl * 10;
        int nextThreshold = (lvl + 1) * (lvl + 1) * (lvl + 1) * 10;
        int diff = Math.max(1, nextThreshold - curThreshold);
        int curExp = Math.max(curThreshold, poke.exp);
        return Math.min(1.0f, Math.max(0f, (float)(curExp - curThreshold) / diff));
    }

    /**
     * Translates before scaling, so the text scales around its top-left corner and x and y stay in
     * unscaled layout units.
     */
    private void drawScaledText(class_332 ctx, String text, float x, float y, int color, float scale, boolean shadow) {
        ctx.method_51448().method_22903();
        ctx.method_51448().method_46416(x, y, 0);
        ctx.method_51448().method_22905(scale, scale, 1f);
        ctx.method_51433(field_22793, text, 0, 0, color, shadow);
        ctx.method_51448().method_22909();
    }

    /**
     * Chooses one view in priority order: the result with a Close button once battleFinished is
     * set, a progress note while events play, a waiting note in real mode when the server has no
     * pending request, and otherwise the current DSMenu. The button rectangles here must match
     * handleTouchClick.
     */
    private void drawBottomScreen(class_332 ctx) {
        long time = System.currentTimeMillis();
        boolean isEn = isEn();

        ModernRenderer.drawRoundedRect(ctx, -128, 4, 256, 192, 2, -14935006);
        ctx.method_51452();
        ctx.method_25294(-126, 6, 126, 7, 0x15FFFFFF);
        ctx.method_25294(-126, 193, 126, 194, 0x15FFFFFF);
        ctx.method_51452();

        // This view takes priority over everything else, so a finished battle leaves only the
        // Close button clickable.
        if (battleFinished) {
            String resultText = playerWon ? (isEn ? "VICTORY!" : "VICTOIRE !") : (isEn ? "DEFEAT..." : "DÉFAITE...");
            int colorText = playerWon ? -13318311 : -50384;
            int tw = field_22793.method_1727(resultText);
            ctx.method_51433(field_22793, resultText, -tw / 2, 40, colorText, true);
            drawTouchButton(ctx, -50, 80, 50, 115, isEn ? "Close" : "Fermer", -13984369, -1, true);
            ctx.method_51452();
            return;
        }

        if (isProcessingQueue) {
            String runTxt = isEn ? "The battle progresses..." : "Le combat se déroule...";
            int tw = field_22793.method_1727(runTxt);
            ctx.method_51433(field_22793, runTxt, -tw / 2, 90, -4473925, true);
            ctx.method_51452();
            return;
        }

        // In real mode a menu is shown only when the server has a pending request to answer.
        if (isRealBattle && (latestRealBattleState == null || latestRealBattleState.pendingRequests.isEmpty())) {
            String waitTxt = isEn ? "Waiting for opponent..." : "En attente de l'adversaire...";
            int tw = field_22793.method_1727(waitTxt);
            ctx.method_51433(field_22793, waitTxt, -tw / 2, 90, -4473925, true);
            ctx.method_51452();
            return;
        }

        switch (currentMenu) {
            case MAIN -> {
                drawTouchButton(ctx, -90, 25, 90, 95, "FIGHT", -2742232, -1, true);

                drawTouchButton(ctx, -95, 110, -10, 150, "POKÉMON", -13984369, -1, true);
                drawTouchButton(ctx, 10, 110, 95, 150, "BAG", -1609903, -1, true);
                drawTouchButton(ctx, -40, 160, 40, 185, "RUN", -12223587, -1, true);
                ctx.method_51452();
            }
            case MOVE_SELECT -> {
                // The title names the member whose move is being chosen, the second player slot
                // while selectingForP2 is set.
                NpcBattleEngine.NpcPokemonConfig active = selectingForP2 ? playerTeam.get(activePlayerIndex2) : getPlayerActive();
                String title = isEn ? "Select move for " + translateSpecies(active.species) + " :" : "Sélec. attaque de " + translateSpecies(active.species) + " :";
                ctx.method_51433(field_22793, title, -110, 12, -10496, false);

                for (int i = 0; i < 4; i++) {
                    int x1 = i % 2 == 0 ? -110 : 10;
                    int x2 = i % 2 == 0 ? -10 : 110;
                    int y1 = i / 2 == 0 ? 25 : 95;
                    int y2 = i / 2 == 0 ? 85 : 155;
                    
                    String moveLabel = "-";
                    boolean isMoveValid = false;
                    String type = "normal";
                    String ppLabel = "";

                    // In real mode the labels, types, disabled flags and PP are read from the
                    // first pending request.
                    if (isRealBattle) {
                        if (latestRealBattleState != null && !latestRealBattleState.pendingRequests.isEmpty()) {
                            List<PokeventCobblemonBridge.BattleMoveInfo> bmoves = latestRealBattleState.pendingRequests.get(0).moves;
                            if (i < bmoves.size()) {
                                PokeventCobblemonBridge.BattleMoveInfo bmi = bmoves.get(i);
                                moveLabel = translateMove(bmi.name);
                                isMoveValid = !bmi.disabled;
                                type = bmi.type;
                                ppLabel = "PP " + bmi.pp + "/" + bmi.maxPp;
                            }
                        }
                    } else {
                        if (active.moves != null && i < active.moves.size()) {
                            String m = active.moves.get(i);
                            if (m != null && !m.isEmpty()) {
                                moveLabel = translateMove(m);
                                isMoveValid = true;
                                type = NpcBattleEngine.getMoveType(m);
                                // Simulated mode does not track PP, so the label shows the
                                // power-based default as both current and max; a 90-power move
                                // reads PP 10/10.
                                int defaultMaxPp = getMoveDefaultMaxPp(m);
                                ppLabel = "PP " + defaultMaxPp + "/" + defaultMaxPp;
                            }
                        }
                    }
                    
                    int typeColor = getTypeColor(type);
                    drawTouchButton(ctx, x1, y1, x2, y2, "", typeColor, -1, isMoveValid);

                    if (isMoveValid) {
                        int mtw = field_22793.method_1727(moveLabel);
                        // Labels wider than 90 pixels are drawn at 0.75 and those wider than 75 at
                        // 0.85, so most names fit inside the 100-pixel button.
                        float moveScale = mtw > 90 ? 0.75f : (mtw > 75 ? 0.85f : 1.0f);
                        int labelX = x1 + (int) ((x2 - x1 - (mtw * moveScale)) / 2f);
                        drawScaledText(ctx, moveLabel, labelX, y1 + 12, -1, moveScale, false);

                        String typeTag = type.toUpperCase();
                        float tagScale = 0.75f;
                        int ttw = (int)(field_22793.method_1727(typeTag) * tagScale);
                        int tx1 = x1 + 8;
                        int ty1 = y1 + 35;
                        ModernRenderer.drawRoundedRect(ctx, tx1, ty1, ttw + 4, 9, 2, 0x40000000);
                        drawScaledText(ctx, typeTag, tx1 + 2, ty1 + 1, -1118482, tagScale, false);

                        if (!ppLabel.isEmpty()) {
                            float ppScale = 0.75f;
                            int ppw = (int)(field_22793.method_1727(ppLabel) * ppScale);
                            int ppx = x2 - 8 - ppw;
                            int ppy = y1 + 35;
                            drawScaledText(ctx, ppLabel, ppx, ppy, -3355444, ppScale, false);
                        }
                    } else {
                        ctx.method_51433(field_22793, "-", x1 + (x2 - x1 - field_22793.method_1727("-")) / 2, y1 + 25, -7697774, false);
                    }
                }

                drawTouchButton(ctx, -40, 168, 40, 190, isEn ? "BACK" : "RETOUR", -11908526, -1, true);
                ctx.method_51452();
            }
            case TARGET_SELECT_P1, TARGET_SELECT_P2 -> {
                String activePokeName = currentMenu == DSMenu.TARGET_SELECT_P1 ? getPlayerActive().species : playerTeam.get(activePlayerIndex2).species;
                String targetTitle = isEn ? "Target for " + translateSpecies(activePokeName) + " :" : "Cible pour " + translateSpecies(activePokeName) + " :";
                ctx.method_51433(field_22793, targetTitle, -100, 20, -10496, false);

                NpcBattleEngine.NpcPokemonConfig op1 = getOpponentActive();
                String labelOp1 = translateSpecies(op1.species) + " (PV: " + op1.currentHp + "/" + op1.maxHp + ")";
                drawTouchButton(ctx, -100, 45, 100, 85, labelOp1, -12223587, -1, op1.currentHp > 0);

                NpcBattleEngine.NpcPokemonConfig op2 = (isDoubleBattle && activeOpponentIndex2 != -1) ? opponentTeam.get(activeOpponentIndex2) : null;
                if (op2 != null) {
                    String labelOp2 = translateSpecies(op2.species) + " (PV: " + op2.currentHp + "/" + op2.maxHp + ")";
                    drawTouchButton(ctx, -100, 95, 100, 135, labelOp2, -12223587, -1, op2.currentHp > 0);
                }
                drawTouchButton(ctx, -40, 155, 40, 180, isEn ? "BACK" : "RETOUR", -11908526, -1, true);
                ctx.method_51452();
            }
            case PARTY_SWAP -> {
                // Six fixed cells in two columns and three rows, 42 pixels tall and 48 pixels
                // apart; positions past the team size are drawn as empty cells. Active members are
                // highlighted, and fainted ones get a red veil and K.O. text.
                for (int i = 0; i < 6; i++) {
                    int col = i % 2;
                    int row = i / 2;
                    int x1 = col == 0 ? -115 : 5;
                    int x2 = col == 0 ? -5 : 115;
                    int y1 = 20 + row * 48;
                    int y2 = y1 + 42;
                    
                    if (i < playerTeam.size()) {
                        NpcBattleEngine.NpcPokemonConfig p = playerTeam.get(i);
                        boolean isSelf = (i == activePlayerIndex || i == activePlayerIndex2);
                        boolean isDead = p.currentHp <= 0;
                        
                        // Being active takes priority over being fainted for the cell colours.
                        int slotBg = isSelf ? -12766427 : (isDead ? -14013905 : -14537931);
                        int slotBorder = isSelf ? -1457046 : (isDead ? -10864070 : -12759970);
                        
                        ModernRenderer.drawRoundedRectWithBorder(ctx, x1, y1, x2 - x1, y2 - y1, 6, slotBg, slotBorder, 1);
                        ctx.method_51452();

                        SpriteInfo iconSprite = getSpriteInfo(p.species, "icon");
                        if (iconSprite != null) {
                            int h = iconSprite.height;
                            int frameIndex = (int) ((time / 150) % iconSprite.totalFrames);
                            int destSize = 32;
                            RenderSystem.setShaderColor(1f, 1f, 1f, 1f);
                            int iconY = y1 + 5;
                            int iconX = x1 + 4;
                            ctx.method_25293(iconSprite.id, iconX, iconY, destSize, destSize, frameIndex * h, 0, h, h, iconSprite.width, iconSprite.height);
                            ctx.method_51452();
                        }

                        int textX = x1 + (iconSprite != null ? 38 : 6);
                        String specTrans = translateSpecies(p.species);
                        int specW = field_22793.method_1727(specTrans);
                        float specScale = specW > 70 ? 0.75f : (specW > 55 ? 0.85f : 1.0f);
                        drawScaledText(ctx, specTrans, textX, y1 + 4, -1, specScale, false);
                        
                        // The party bars use the real HP, not the interpolated visualHps, because
                        // the list includes members that are not on the field.
                        float pct = (float) p.currentHp / p.maxHp;
                        int hpColor = pct > 0.5f ? -13318311 : (pct > 0.2f ? -13312 : -50384);
                        int barW = x2 - textX - 6;
                        ModernRenderer.drawProgressBar(ctx, textX, y1 + 16, barW, 4, pct, hpColor, 0x30FFFFFF);

                        float detailScale = 0.75f;
                        drawScaledText(ctx, "Lv" + p.level, textX, y1 + 25, -4473925, detailScale, false);

                        String hpText = p.currentHp + "/" + p.maxHp;
                        int hW = (int)(field_22793.method_1727(hpText) * detailScale);
                        drawScaledText(ctx, hpText, x2 - hW - 6, y1 + 25, isDead ? -50384 : -2236963, detailScale, false);
                        
                        if (isDead) {
                            ModernRenderer.drawRoundedRect(ctx, x1, y1, x2 - x1, y2 - y1, 6, 0x40FF0000);
                            int koW = field_22793.method_1727("K.O.");
                            ctx.method_51433(field_22793, "K.O.", x1 + (x2 - x1 - koW) / 2, y1 + (y2 - y1 - 9) / 2, -50384, true);
                        }
                        ctx.method_51452();
                    } else {
                        ModernRenderer.drawRoundedRectWithBorder(ctx, x1, y1, x2 - x1, y2 - y1, 6, -14869214, -13882318, 1);
                        ctx.method_51433(field_22793, "-", x1 + (x2 - x1 - field_22793.method_1727("-")) / 2, y1 + (y2 - y1 - 9) / 2, -10855838, false);
                        ctx.method_51452();
                    }
                }
                
                // BACK is offered only when no active slot has fainted, so a forced replacement
                // cannot be dismissed; handleTouchClick repeats the same test before accepting
                // BACK.
                boolean canCancel = getPlayerActive().currentHp > 0 && (!isDoubleBattle || (activePlayerIndex2 == -1 || playerTeam.get(activePlayerIndex2).currentHp > 0));
                if (canCancel) {
                    drawTouchButton(ctx, -40, 172, 40, 192, isEn ? "BACK" : "RETOUR", -11908526, -1, true);
                }
                ctx.method_51452();
            }
            case BAG_SELECT -> {
                drawTouchButton(ctx, -110, 20, 110, 52, "🔴 Poké Ball Standard", -3790808, -1, true);
                drawTouchButton(ctx, -110, 58, 110, 90, "🔵 Super Ball", -15374912, -1, true);
                drawTouchButton(ctx, -110, 96, 110, 128, "🟡 Hyper Ball", -688361, -1, true);
                drawTouchButton(ctx, -110, 134, 110, 166, "⚫ Master Ball", -11922292, -1, true);
                drawTouchButton(ctx, -40, 170, 40, 192, isEn ? "BACK" : "RETOUR", -11908526, -1, true);
                ctx.method_51452();
            }
        }
    }

    /**
     * Inactive buttons ignore baseColor and use fixed greys, with greyed label text. Active
     * buttons get a border blended 20% toward -1 and a thin top highlight. Labels are centred
     * assuming a 9-pixel line height.
     */
    private void drawTouchButton(class_332 ctx, int x1, int y1, int x2, int y2, String label, int baseColor, int textColor, boolean active) {
        int w = x2 - x1;
        int h = y2 - y1;
        int fillColor = active ? baseColor : -13290180;
        int borderColor = active ? ModernRenderer.blendColors(baseColor, -1, 0.2f) : -11184804;
        
        ModernRenderer.drawRoundedRectWithBorder(ctx, x1, y1, w, h, 6, fillColor, borderColor, 1);

        if (active) {
            ctx.method_25294(x1 + 3, y1 + 1, x2 - 3, y1 + 2, 0x30FFFFFF);
        }

        if (label != null && !label.isEmpty()) {
            int tw = field_22793.method_1727(label);
            int tx = x1 + (w - tw) / 2;
            int ty = y1 + (h - 9) / 2;
            ctx.method_51433(field_22793, label, tx, ty, active ? textColor : -8750462, false);
        }
    }

    /**
     * Matches lowercase, trimmed type names; null and unknown names share the default colour.
     */
    private int getTypeColor(String type) {
        if (type == null) return -6314593;
        return switch (type.toLowerCase().trim()) {
            case "fire" -> -1943490;
            case "water" -> -10517022;
            case "grass" -> -10505377;
            case "electric" -> -1920194;
            case "ice" -> -9190718;
            case "fighting" -> -5947842;
            case "poison" -> -5939291;
            case "ground" -> -2969505;
            case "flying" -> -6314542;
            case "psychic" -> -1941627;
            case "bug" -> -6311106;
            case "rock" -> -5003937;
            case "ghost" -> -8757339;
            case "dragon" -> -9216030;
            case "dark" -> -10531250;
            case "steel" -> -5000254;
            case "fairy" -> -1925197;
            default -> -6314593;
        };
    }

    /**
     * Undoes the layout transform from method_25394 to get layout coordinates: on an 854×480
     * window with scale 1.04, a click at (427, 300) maps to about (0, 57.5).
     */
    @Override
    public boolean method_25402(double mouseX, double mouseY, int button) {
        int cx = field_22789 / 2;
        int cy = field_22790 / 2;
        float scale = Math.min(1.2f, Math.min((float) field_22789 / 360f, (float) field_22790 / 460f));
        // Convert screen coordinates into the centered, scaled layout space
        double rx = (mouseX - cx) / scale;
        double ry = (mouseY - cy) / scale;

        // A click that hits a button plays a UI click sound and is consumed; other clicks go to
        // the superclass.
        if (handleTouchClick(rx, ry)) {
            playSound(class_3417.field_15015.comp_349());
            return true;
        }
        return super.method_25402(mouseX, mouseY, button);
    }

    /**
     * Hit-tests a click in layout space against the lower panel's buttons for the current state
     * and performs the action; it returns true when a button was hit. Clicks outside the lower
     * panel, and menu clicks while events are playing, return false.
     */
    private boolean handleTouchClick(double rx, double ry) {
        // The bounds of the lower panel in layout space; clicks on the upper panel are not
        // handled.
        if (rx < -128 || rx > 128 || ry < 2 || ry > 196) return false;

        if (battleFinished) {
            // With a quest step, a win reports through completeStep, or through
            // reportFinalBattleResult for FINAL_BATTLE steps, and a loss through
            // reportFinalBattleResult(false). The result is reported before the screen closes.
            if (rx >= -50 && rx <= 50 && ry >= 80 && ry <= 115) {
                if (questStep != null) {
                    if (playerWon) {
                        if ("FINAL_BATTLE".equalsIgnoreCase(questStep.type)) {
                            ArenaManager.reportFinalBattleResult(questStep, true);
                        } else {
                            ArenaManager.completeStep(questStep);
                        }
                    } else {
                        ArenaManager.reportFinalBattleResult(questStep, false);
                    }
                }
                reportPokeAdventureResult();
                this.method_25419();
                return true;
            }
            return false;
        }

        if (isProcessingQueue) return false;

        switch (currentMenu) {
            case MAIN:
                if (rx >= -90 && rx <= 90 && ry >= 25 && ry <= 95) {
                    this.currentMenu = DSMenu.MOVE_SELECT;
                    this.selectingForP2 = false;
                    return true;
                }
                if (rx >= -95 && rx <= -10 && ry >= 110 && ry <= 150) {
                    this.currentMenu = DSMenu.PARTY_SWAP;
                    return true;
                }
                if (rx >= 10 && rx <= 95 && ry >= 110 && ry <= 150) {
                    this.currentMenu = DSMenu.BAG_SELECT;
                    return true;
                }
                // Run marks the battle finished as a loss directly, so the lower panel switches to
                // the defeat view with its Close button.
                if (rx >= -40 && rx <= 40 && ry >= 160 && ry <= 185) {
                    log("\u00a7cVous fuyez le combat !");
                    this.battleFinished = true;
                    this.playerWon = false;
                    return true;
                }
                break;

            case MOVE_SELECT:
                // BACK while choosing for the second slot returns to the first slot's move choice;
                // from the first slot it returns to MAIN.
                if (rx >= -40 && rx <= 40 && ry >= 168 && ry <= 190) {
                    if (this.selectingForP2) {
                        this.currentMenu = DSMenu.MOVE_SELECT;
                        this.selectingForP2 = false;
                    } else {
                        this.currentMenu = DSMenu.MAIN;
                    }
                    return true;
                }
                // Grid cells are numbered row by row (top-left 0, top-right 1, bottom-left 2,
                // bottom-right 3), matching the draw loop's i % 2 column and i / 2 row.
                int moveIndex = -1;
                if (rx >= -110 && rx <= -10) {
                    if (ry >= 25 && ry <= 85) moveIndex = 0;
                    else if (ry >= 95 && ry <= 155) moveIndex = 2;
                } else if (rx >= 10 && rx <= 110) {
                    if (ry >= 25 && ry <= 85) moveIndex = 1;
                    else if (ry >= 95 && ry <= 155) moveIndex = 3;
                }

                if (moveIndex >= 0) {
                    // The move list starts as the team entry's moves, which real mode replaces
                    // just below.
                    NpcBattleEngine.NpcPokemonConfig active = this.selectingForP2 ? playerTeam.get(this.activePlayerIndex2) : getPlayerActive();
                    List<String> moveNames = active.moves;
                    // In a real battle the moves come from the pending request, as in the move menu, by the id the server takes.
                    if (isRealBattle && latestRealBattleState != null && !latestRealBattleState.pendingRequests.isEmpty()) {
                        // The second request answers for the second slot when two requests are
                        // pending; otherwise the first is used.
                        int reqIdx = this.selectingForP2 && latestRealBattleState.pendingRequests.size() >= 2 ? 1 : 0;
                        moveNames = new ArrayList<>();
                        for (PokeventCobblemonBridge.BattleMoveInfo bmi : latestRealBattleState.pendingRequests.get(reqIdx).moves) moveNames.add(bmi.id);
                    }
                    if (moveNames != null && moveIndex < moveNames.size()) {
                        String m = moveNames.get(moveIndex);
                        if (m != null && !m.isEmpty()) {
                            if (isRealBattle) {
                                if (latestRealBattleState == null || latestRealBattleState.pendingRequests.isEmpty()) {
                                    this.currentMenu = DSMenu.MAIN;
                                    return true;
                                }
                                // In real doubles the first slot's choice is held until the second
                                // slot's choice is made, then both are submitted in request order.
                                // The target menu opens only when a living second opponent exists;
                                // otherwise target 0 is used.
                                if (isDoubleBattle) {
                                    if (!this.selectingForP2) {
                                        this.p1MoveIdx = moveIndex;
                                        this.p1ChosenMove = m;
                                        NpcBattleEngine.NpcPokemonConfig op2 = (activeOpponentIndex2 != -1) ? opponentTeam.get(activeOpponentIndex2) : null;
                                        if (op2 != null && op2.currentHp > 0) {
                                            this.currentMenu = DSMenu.TARGET_SELECT_P1;
                                        } else {
                                            this.p1ChosenTarget = 0;
                                            boolean hasP2 = latestRealBattleState.pendingRequests.size() >= 2;
                                            if (hasP2) {
                                                this.selectingForP2 = true;
                                                this.currentMenu = DSMenu.MOVE_SELECT;
                                            } else {
                                                // Submit directly if only one request is pending
                                                PokeventCobblemonBridge.submitMoveChoice(latestRealBattleState.pendingRequests.get(0).rawRequest, m, "0");
                                                this.currentMenu = DSMenu.MAIN;
                                            }
                                        }
                                    } else {
                                        this.p2MoveIdx = moveIndex;
                                        this.p2ChosenMove = m;
                                        NpcBattleEngine.NpcPokemonConfig op2 = (activeOpponentIndex2 != -1) ? opponentTeam.get(activeOpponentIndex2) : null;
                                        if (op2 != null && op2.currentHp > 0) {
                                            this.currentMenu = DSMenu.TARGET_SELECT_P2;
                                        } else {
                                            // Submit both
                                            PokeventCobblemonBridge.submitMoveChoice(latestRealBattleState.pendingRequests.get(0).rawRequest, p1ChosenMove, String.valueOf(p1ChosenTarget));
                                            PokeventCobblemonBridge.submitMoveChoice(latestRealBattleState.pendingRequests.get(1).rawRequest, m, "0");
                                            this.selectingForP2 = false;
                                            this.currentMenu = DSMenu.MAIN;
                                        }
                                    }
                                } else {
                                    // Single battle real
                                    PokeventCobblemonBridge.submitMoveChoice(latestRealBattleState.pendingRequests.get(0).rawRequest, m, "0");
                                    this.currentMenu = DSMenu.MAIN;
                                }
                            } else {
                                // Simulator logic
                                if (this.isDoubleBattle) {
                                    if (!this.selectingForP2) {
                                        this.p1ChosenMove = m;
                                        NpcBattleEngine.NpcPokemonConfig op2 = (isDoubleBattle && activeOpponentIndex2 != -1) ? opponentTeam.get(activeOpponentIndex2) : null;
                                        if (op2 != null && op2.currentHp > 0) {
                                            this.currentMenu = DSMenu.TARGET_SELECT_P1;
                                        } else {
                                            this.p1ChosenTarget = 0;
                                            boolean hasP2 = activePlayerIndex2 != -1 && playerTeam.get(activePlayerIndex2).currentHp > 0;
                                            if (hasP2) {
                                                this.selectingForP2 = true;
                                                this.currentMenu = DSMenu.MOVE_SELECT;
                                            } else {
                                                executeRound(this.p1ChosenMove, 0, null, -1);
                                                this.currentMenu = DSMenu.MAIN;
                                            }
                                        }
                                    } else {
                                        this.p2ChosenMove = m;
                                        NpcBattleEngine.NpcPokemonConfig op2 = (isDoubleBattle && activeOpponentIndex2 != -1) ? opponentTeam.get(activeOpponentIndex2) : null;
                                        if (op2 != null && op2.currentHp > 0) {
                                            this.currentMenu = DSMenu.TARGET_SELECT_P2;
                                        } else {
                                            executeRound(this.p1ChosenMove, this.p1ChosenTarget, this.p2ChosenMove, 0);
                                            this.selectingForP2 = false;
                                            this.currentMenu = DSMenu.MAIN;
                                        }
                                    }
                                } else {
                                    executeRound(m, 0, null, -1);
                                    this.currentMenu = DSMenu.MAIN;
                                }
                            }
                            return true;
                        }
                    }
                }
                break;

            case TARGET_SELECT_P1:
            case TARGET_SELECT_P2:
                // BACK from either target menu returns to move selection; coming from the first
                // slot it also clears selectingForP2.
                if (rx >= -40 && rx <= 40 && ry >= 155 && ry <= 180) {
                    if (this.currentMenu == DSMenu.TARGET_SELECT_P2) {
                        this.currentMenu = DSMenu.MOVE_SELECT;
                    } else {
                        this.currentMenu = DSMenu.MOVE_SELECT;
                        this.selectingForP2 = false;
                    }
                    return true;
                }
                int targetIdx = -1;
                // The second target row counts only when a living second opponent exists, matching
                // the enabled state of the drawn button.
                if (rx >= -100 && rx <= 100) {
                    if (ry >= 45 && ry <= 85) {
                        targetIdx = 0;
                    } else if (ry >= 95 && ry <= 135) {
                        NpcBattleEngine.NpcPokemonConfig op2Check = (isDoubleBattle && activeOpponentIndex2 != -1) ? opponentTeam.get(activeOpponentIndex2) : null;
                        if (op2Check != null && op2Check.currentHp > 0) {
                            targetIdx = 1;
                        }
                    }
                }
                if (targetIdx != -1) {
                    // Choosing the first slot's target leads to the second slot's move choice when
                    // there is one; otherwise the action is submitted or simulated right away.
                    if (this.currentMenu == DSMenu.TARGET_SELECT_P1) {
                        this.p1ChosenTarget = targetIdx;
                        if (isRealBattle) {
                            boolean hasP2 = latestRealBattleState != null && latestRealBattleState.pendingRequests.size() >= 2;
                            if (hasP2) {
                                this.selectingForP2 = true;
                                this.currentMenu = DSMenu.MOVE_SELECT;
                            } else {
                                if (latestRealBattleState != null && !latestRealBattleState.pendingRequests.isEmpty()) {
                                    PokeventCobblemonBridge.submitMoveChoice(latestRealBattleState.pendingRequests.get(0).rawRequest, p1ChosenMove, String.valueOf(targetIdx));
                                }
                                this.currentMenu = DSMenu.MAIN;
                            }
                        } else {
                            boolean hasP2 = activePlayerIndex2 != -1 && playerTeam.get(activePlayerIndex2).currentHp > 0;
                            if (hasP2) {
                                this.selectingForP2 = true;
                                this.currentMenu = DSMenu.MOVE_SELECT;
                            } else {
                                executeRound(this.p1ChosenMove, this.p1ChosenTarget, null, -1);
                                this.currentMenu = DSMenu.MAIN;
                            }
                        }
                    } else {
                        // P2 target choice
                        if (isRealBattle) {
                            // Both choices are sent together, and only when two requests are
                            // pending.
                            if (latestRealBattleState != null && latestRealBattleState.pendingRequests.size() >= 2) {
                                PokeventCobblemonBridge.submitMoveChoice(latestRealBattleState.pendingRequests.get(0).rawRequest, p1ChosenMove, String.valueOf(this.p1ChosenTarget));
                                PokeventCobblemonBridge.submitMoveChoice(latestRealBattleState.pendingRequests.get(1).rawRequest, p2ChosenMove, String.valueOf(targetIdx));
                            }
                        } else {
                            executeRound(this.p1ChosenMove, this.p1ChosenTarget, this.p2ChosenMove, targetIdx);
                        }
                        this.selectingForP2 = false;
                        this.currentMenu = DSMenu.MAIN;
                    }
                    return true;
                }
                break;
            case PARTY_SWAP:
                // Same test as the drawn BACK button: cancelling is refused while any active slot
                // has fainted.
                boolean canCancelVal = (getPlayerActive().currentHp > 0) && (!isDoubleBattle || activePlayerIndex2 == -1 || playerTeam.get(activePlayerIndex2).currentHp > 0);
                if (canCancelVal && rx >= -40 && rx <= 40 && ry >= 172 && ry <= 192) {
                    this.currentMenu = DSMenu.MAIN;
                    return true;
                }
                // The cells match the drawing grid: even indexes on the left and odd on the right,
                // with rows at 20, 68 and 116, each 42 pixels tall.
                int slotIdx = -1;
                if (rx >= -115 && rx <= -5) {
                    if (ry >= 20 && ry <= 62) slotIdx = 0;
                    else if (ry >= 68 && ry <= 110) slotIdx = 2;
                    else if (ry >= 116 && ry <= 158) slotIdx = 4;
                } else if (rx >= 5 && rx <= 115) {
                    if (ry >= 20 && ry <= 62) slotIdx = 1;
                    else if (ry >= 68 && ry <= 110) slotIdx = 3;
                    else if (ry >= 116 && ry <= 158) slotIdx = 5;
                }

                if (slotIdx >= 0 && slotIdx < playerTeam.size()) {
                    NpcBattleEngine.NpcPokemonConfig p = playerTeam.get(slotIdx);
                    // The chosen member must be alive and not already in either active slot.
                    if (p.currentHp > 0 && slotIdx != activePlayerIndex && slotIdx != activePlayerIndex2) {
                        // In real mode the switch is sent against the first pending request, and
                        // the result arrives through later bridge snapshots.
                        if (isRealBattle) {
                            if (latestRealBattleState != null && !latestRealBattleState.pendingRequests.isEmpty()) {
                                PokeventCobblemonBridge.submitSwitchChoice(latestRealBattleState.pendingRequests.get(0).rawRequest, p.uuid);
                            }
                            this.currentMenu = DSMenu.MAIN;
                            return true;
                        } else {
                            NpcBattleEngine.NpcPokemonConfig pOld = getPlayerActive();
                            boolean isEnVal = isEn();
                            // Three cases: a fainted or empty first slot is refilled with a free
                            // SWITCH; otherwise, in doubles, a fainted or empty second slot is
                            // refilled the same way; otherwise a voluntary switch costs the turn.
                            if (activePlayerIndex == -1 || pOld.currentHp <= 0) {
                                eventQueue.add(BattleEvent.switchIn("player1", slotIdx, isEnVal ? "Go! " + translateSpecies(p.species) + "!" : "En avant, " + translateSpecies(p.species) + " !"));
                                isProcessingQueue = true;
                                return true;
                            } else if (isDoubleBattle && (activePlayerIndex2 == -1 || playerTeam.get(activePlayerIndex2).currentHp <= 0)) {
                                eventQueue.add(BattleEvent.switchIn("player2", slotIdx, isEnVal ? "Go! " + translateSpecies(p.species) + "!" : "En avant, " + translateSpecies(p.species) + " !"));
                                isProcessingQueue = true;
                                return true;
                            } else {
                                // A voluntary switch clears the queue, then queues the withdraw
                                // and the send-out. Each opponent then attacks player slot 1.
                                eventQueue.clear();
                                eventQueue.add(BattleEvent.withdraw("player1", isEnVal ? "Come back, " + translateSpecies(pOld.species) + "!" : "Reviens, " + translateSpecies(pOld.species) + " !"));
                                eventQueue.add(BattleEvent.switchIn("player1", slotIdx, isEnVal ? "Go! " + translateSpecies(p.species) + "!" : "En avant, " + translateSpecies(p.species) + " !"));
                                NpcBattleEngine.NpcPokemonConfig o1 = getOpponentActive();
                                NpcBattleEngine.NpcPokemonConfig o2 = (isDoubleBattle && activeOpponentIndex2 != -1) ? opponentTeam.get(activeOpponentIndex2) : null;

                                String o1Move = selectOpponentMove(o1, p);
                                String o2Move = (o2 != null) ? selectOpponentMove(o2, p) : "Tackle";

                                List<Combatant> list = new ArrayList<>();
                                list.add(new Combatant(o1, "opponent1", o1Move, "player1"));
                                if (o2 != null && o2.currentHp > 0) {
                                    list.add(new Combatant(o2, "opponent2", o2Move, "player1"));
                                }

                                Map<NpcBattleEngine.NpcPokemonConfig, Integer> simulatedHps = new HashMap<>();
                                for (NpcBattleEngine.NpcPokemonConfig pk : playerTeam) simulatedHps.put(pk, pk.currentHp);
                                for (NpcBattleEngine.NpcPokemonConfig pk : opponentTeam) simulatedHps.put(pk, pk.currentHp);

                                // The attacks resolve against the incoming member through
                                // activeOverrides, because activePlayerIndex changes only when the
                                // SWITCH event plays.
                                Map<String, NpcBattleEngine.NpcPokemonConfig> activeOverrides = new HashMap<>();
                                activeOverrides.put("player1", p);
                                for (Combatant c : list) {
                                    executeCombatantAction(c, simulatedHps, isEnVal, activeOverrides);
                                    // Stops further opponent actions once the incoming member is
                                    // down; replacements and the end check are then queued as in a
                                    // normal round.
                                    if (simulatedHps.getOrDefault(p, 0) <= 0) break;
                                }

                                // End-of-round item effects run for the incoming member and the
                                // opponents.
                                applyRecoilAndRecoverySim(p, "player1", simulatedHps);
                                applyRecoilAndRecoverySim(o1, "opponent1", simulatedHps);
                                if (o2 != null && simulatedHps.getOrDefault(o2, 0) > 0) {
                                    applyRecoilAndRecoverySim(o2, "opponent2", simulatedHps);
                                }
                                simulateFaintStateReplacements(simulatedHps);
                                simulateEndBattleCheck(simulatedHps);

                                isProcessingQueue = true;
                                return true;
                            }
                        }
                    }
                }
                break;

            case BAG_SELECT:
                // Each ball row maps to a backend id. Choosing one starts executeCatchAttempt and
                // returns to MAIN, and input stays blocked while the throw plays.
                if (rx >= -40 && rx <= 40 && ry >= 170 && ry <= 192) {
                    this.currentMenu = DSMenu.MAIN;
                    return true;
                }
                // The ids sent to the backend are fixed strings; the log shows the part after
                // "pokeballs_" in upper case.
                String selectedBall = null;
                if (rx >= -110 && rx <= 110) {
                    if (ry >= 20 && ry <= 52) selectedBall = "pokeballs_standard";
                    else if (ry >= 58 && ry <= 90) selectedBall = "pokeballs_super";
                    else if (ry >= 96 && ry <= 128) selectedBall = "pokeballs_hyper";
                    else if (ry >= 134 && ry <= 166) selectedBall = "pokeballs_master";
                }

                if (selectedBall != null) {
                    executeCatchAttempt(selectedBall);
                    this.currentMenu = DSMenu.MAIN;
                    return true;
                }
                break;
        }
        return false;
    }

    /**
     * Resolves and caches a sprite sheet for a species and view ("front", "back" or "icon"). The
     * lookup order is: the exact cleaned name, then the part before the first '-', '_' or space,
     * then for shiny names the same two in the non-shiny folder, then a 000.png placeholder.
     * Results are cached by name and view; failures return null without caching, so they are tried
     * again on every later call.
     */
    public static SpriteInfo getSpriteInfo(String species, String side) {
        boolean isShiny = species.toLowerCase().contains("shiny");
        // For example, "shinyfoo-bar" with side "front" gives cleanName "foobar", key
        // "foobar_front_shiny" and the base-name fallback "foo".
        String cleanName = species.toLowerCase().replace("shiny", "").replaceAll("[^a-z0-9_]", "");
        String key = cleanName + "_" + side + (isShiny ? "_shiny" : "");

        // A cache hit skips every resource lookup; because the cache is static, sheets found by
        // one screen serve all later screens.
        SpriteInfo cached = SPRITE_CACHE.get(key);
        if (cached != null) return cached;

        // try the exact sprite first
        String folder = side;
        if (isShiny) folder += "_shiny";
        class_2960 id = class_2960.method_60655("velneza", "textures/gui/arena/pokemon/" + folder + "/" + cleanName + ".png");
        Optional<class_3298> resourceOpt = class_310.method_1551().method_1478().method_14486(id);

        // A missing exact sprite falls back to the base name, which handles names that carry a
        // form suffix.
        if (!resourceOpt.isPresent()) {
            String baseName = species.split("[-_\\s]")[0].toLowerCase().replace("shiny", "").replaceAll("[^a-z0-9_]", "");
            id = class_2960.method_60655("velneza", "textures/gui/arena/pokemon/" + folder + "/" + baseName + ".png");
            resourceOpt = class_310.method_1551().method_1478().method_14486(id);
        }

        // if not found and shiny, try the non-shiny sprites before the placeholder
        if (isShiny && !resourceOpt.isPresent()) {
            folder = side;
            id = class_2960.method_60655("velneza", "textures/gui/arena/pokemon/" + folder + "/" + cleanName + ".png");
            resourceOpt = class_310.method_1551().method_1478().method_14486(id);
            if (!resourceOpt.isPresent()) {
                String baseName = species.split("[-_\\s]")[0].toLowerCase().replace("shiny", "").replaceAll("[^a-z0-9_]", "");
                id = class_2960.method_60655("velneza", "textures/gui/arena/pokemon/" + folder + "/" + baseName + ".png");
                resourceOpt = class_310.method_1551().method_1478().method_14486(id);
            }
        }

        // The placeholder is tried in the view folder; if that is also missing, null is returned
        // and callers skip drawing.
        if (!resourceOpt.isPresent()) {
            String fallbackFolder = side;
            id = class_2960.method_60655("velneza", "textures/gui/arena/pokemon/" + fallbackFolder + "/000.png");
            resourceOpt = class_310.method_1551().method_1478().method_14486(id);
            if (!resourceOpt.isPresent()) {
                id = class_2960.method_60655("velneza", "textures/gui/arena/pokemon/" + folder + "/000.png");
                resourceOpt = class_310.method_1551().method_1478().method_14486(id);
                if (!resourceOpt.isPresent()) {
                    return null;
                }
            }
        }

        try {
            // The image is opened only to read its width and height; both the stream and the
            // decoded image are closed right after.
            try (InputStream is = resourceOpt.get().method_14482(); class_1011 img = class_1011.method_4309(is)) {
                SpriteInfo info = new SpriteInfo(id, img.method_4307(), img.method_4323());
                SPRITE_CACHE.put(key, info);
                return info;
            }
        } catch (Exception e) {
            VelneZaDiagnostics.exception("Unhandled VelneZa exception", e);
        }
        return null;
    }

    /**
     * Looks up a translation key built from the cleaned, lowercase name. A result equal to the key
     * counts as missing, and the name is then title-cased, so "FOO" becomes "Foo".
     * addIncomingMessage compares server text against this output.
     */
    public static String translateSpecies(String species) {
        if (species == null || species.isEmpty()) return "";
        String clean = species.toLowerCase().trim().replaceAll("[^a-z0-9_]", "");
        String key = "cobblemon.species." + clean;
        String trans = class_1074.method_4662(key, new Object[0]);
        if (trans.equals(key)) {
            return species.substring(0, 1).toUpperCase() + species.substring(1).toLowerCase();
        }
        return trans;
    }

    /**
     * Same lookup for moves with every non-alphanumeric character removed, so "Thunder Wave" uses
     * a key ending in "thunderwave". When no entry exists, the original text is returned
     * unchanged.
     */
    public static String translateMove(String move) {
        if (move == null || move.isEmpty()) return "";
        String moveId = move.toLowerCase().replaceAll("[^a-z0-9]", "");
        String key = "cobblemon.move." + moveId;
        String trans = class_1074.method_4662(key, new Object[0]);
        if (trans.equals(key)) return move;
        return trans;
    }

    /**
     * Applies end-of-event state. DAMAGE assigns the final HP again, a player SWITCH returns the
     * menu to MAIN after a send-out, and FAINT sets the fainted slot's index to -1 so the idle
     * tick logic queues an opponent replacement or opens PARTY_SWAP for the player.
     */
    private void onEventFinished(BattleEvent ev) {
        if (ev.type == BattleEvent.Type.DAMAGE) {
            NpcBattleEngine.NpcPokemonConfig def = getPokemonById(ev.targetId);
            if (def != null) def.currentHp = ev.targetHpAfter;
        } else if (ev.type == BattleEvent.Type.SWITCH) {
            if (ev.targetId != null && ev.targetId.startsWith("player")) {
                currentMenu = DSMenu.MAIN;
            }
        } else if (ev.type == BattleEvent.Type.FAINT && ev.targetId != null) {
            if (ev.targetId.equals("player1")) activePlayerIndex = -1;
            else if (ev.targetId.equals("player2")) activePlayerIndex2 = -1;
            else if (ev.targetId.equals("opponent1")) activeOpponentIndex = -1;
            else if (ev.targetId.equals("opponent2")) activeOpponentIndex2 = -1;
        }
    }

    /**
     * Four strips: the top and bottom span the full width, and the sides fill only the space
     * between them, so the corners are painted once.
     */
    private void drawRectBorder(class_332 ctx, int x, int y, int width, int height, int borderWidth, int color) {
        ctx.method_25294(x, y, x + width, y + borderWidth, color); // Top
        ctx.method_25294(x, y + height - borderWidth, x + width, y + height, color); // Bottom
        ctx.method_25294(x, y + borderWidth, x + borderWidth, y + height - borderWidth, color); // Left
        ctx.method_25294(x + width - borderWidth, y + borderWidth, x + width, y + height - borderWidth, color); // Right
    }

    /**
     * Paints frame-coloured strips beside both panels and dark 2-pixel outlines around them, after
     * the panel contents have been drawn.
     */
    private void drawScreenMasks(class_332 ctx) {
        ctx.method_25294(-160, -198, -130, -2, 0xFF3E3E45); // top left
        ctx.method_25294(130, -198, 160, -2, 0xFF3E3E45); // top right
        ctx.method_25294(-160, 2, -130, 198, 0xFF3E3E45); // bottom left
        ctx.method_25294(130, 2, 160, 198, 0xFF3E3E45); // bottom right

        // Inner border lines
        drawRectBorder(ctx, -130, -198, 260, 196, 2, 0xFF121215); // top
        drawRectBorder(ctx, -130, 2, 260, 196, 2, 0xFF121215); // bottom
    }

    /**
     * Power tiers: 110 and above gives 5, 90 and above 10, 60 and above 15, and anything else 20.
     */
    private static int getMoveDefaultMaxPp(String move) {
        if (move == null) return 20;
        int power = NpcBattleEngine.getMovePower(move);
        if (power >= 110) return 5;
        if (power >= 90) return 10;
        if (power >= 60) return 15;
        return 20;
    }

    public static boolean isEn() { return LanguageUtil.isEnglish(); }

    @Override public boolean method_25421() { return false; }

    /**
     * Estimates a slot's sprite centre from its draw anchor plus the lunge, entrance and faint
     * offsets, using the capped sizes (100 for player slots, 80 for opponents); the effect
     * overlays are placed around this point.
     */
    private void getSlotCenter(int slotIdx, float[] out) {
        int destSize = (slotIdx == 0 || slotIdx == 1) ? 100 : 80;
        float ox = spriteOffsetsX[slotIdx] + entranceOffsets[slotIdx];
        float oy = spriteOffsetsY[slotIdx] + spriteFaintOffsets[slotIdx];

        float cx = 0;
        float cy = 0;
        if (slotIdx == 0) { // Player 1
            int drawX = isDoubleBattle ? -80 : -60;
            cx = (float) drawX + ox;
            cy = -35 + oy - (destSize / 2);
        } else if (slotIdx == 1) { // Player 2
            cx = -25 - 15 + ox;
            cy = -25 + oy - (destSize / 2);
        } else if (slotIdx == 2) { // Opponent 1
            int drawX = isDoubleBattle ? 40 : 60;
            cx = (float) drawX + ox;
            cy = -110 + oy - (destSize / 2);
        } else if (slotIdx == 3) { // Opponent 2
            cx = 80 + ox;
            cy = -100 + oy - (destSize / 2);
        }

        out[0] = cx;
        out[1] = cy;
    }

    /**
     * Over 15 ticks the ring grows from radius 10 to 40 while its alpha falls from 180 to 0. With
     * 5 ticks left, progress is 0.67, the radius 30 and the alpha 60.
     */
    private void renderProtectAnimation(class_332 ctx, int slotIdx) {
        int ticks = protectTimers[slotIdx];
        if (ticks <= 0) return;

        float[] center = new float[2];
        getSlotCenter(slotIdx, center);
        float cx = center[0];
        float cy = center[1];

        // Progress and alpha are both derived from the remaining ticks, so the overlay fades out
        // exactly when the timer reaches 0.
        float progress = (15f - ticks) / 15f;
        float radius = 10f + progress * 30f;
        float alpha = 1.0f - progress;
        int alphaVal = (int) (alpha * 180);
        int color = (alphaVal << 24) | 0x80FFD0;
        int borderColor = (alphaVal << 24) | 0x33FFB2;

        ModernRenderer.drawCircle(ctx, (int) cx, (int) cy, (int) radius, color);
        ModernRenderer.drawCircle(ctx, (int) cx, (int) cy, (int) (radius + 1), borderColor);
        ModernRenderer.drawCircle(ctx, (int) cx, (int) cy, (int) (radius - 1), borderColor);
    }

    /**
     * Three up-arrows rise 50 pixels each with phases 0.3 apart, wrapping around and swaying
     * sideways by up to 10 pixels, while the colour fades with progress.
     */
    private void renderStatBoostAnimation(class_332 ctx, int slotIdx) {
        int ticks = statBoostTimers[slotIdx];
        if (ticks <= 0) return;

        float[] center = new float[2];
        getSlotCenter(slotIdx, center);
        float cx = center[0];
        float cy = center[1];

        float progress = (15f - ticks) / 15f;
        float alpha = 1.0f - progress;
        int alphaVal = (int) (alpha * 255);
        int redColor = (alphaVal << 24) | 0xFF3B30;

        // Each arrow is two filled rectangles sharing a corner at the tip, drawn above the sprite
        // centre as its phase advances.
        for (int a = 0; a < 3; a++) {
            float arrowProgress = (progress + a * 0.3f) % 1.0f;
            float yOffset = 25f - arrowProgress * 50f;
            float xOffset = (float) Math.sin(arrowProgress * 6.28f + a) * 10f;

            int ax = (int) (cx + xOffset);
            int ay = (int) (cy + yOffset);
            // draw up-arrow
            ctx.method_25294(ax - 6, ay + 2, ax, ay - 4, redColor);
            ctx.method_25294(ax, ay - 4, ax + 6, ay + 2, redColor);
        }
    }

    /**
     * Mirror of the boost effect: three down-arrows fall 50 pixels from above the centre in a
     * fading colour.
     */
    private void renderStatDecreaseAnimation(class_332 ctx, int slotIdx) {
        int ticks = statDecreaseTimers[slotIdx];
        if (ticks <= 0) return;

        float[] center = new float[2];
        getSlotCenter(slotIdx, center);
        float cx = center[0];
        float cy = center[1];

        float progress = (15f - ticks) / 15f;
        float alpha = 1.0f - progress;
        int alphaVal = (int) (alpha * 255);
        int blueColor = (alphaVal << 24) | 0x3060FF;

        for (int a = 0; a < 3; a++) {
            float arrowProgress = (progress + a * 0.3f) % 1.0f;
            float yOffset = -25f + arrowProgress * 50f;
            float xOffset = (float) Math.sin(arrowProgress * 6.28f + a) * 10f;

            int ax = (int) (cx + xOffset);
            int ay = (int) (cy + yOffset);
            // draw down-arrow
            ctx.method_25294(ax - 6, ay - 2, ax, ay + 4, blueColor);
            ctx.method_25294(ax, ay + 4, ax + 6, ay - 2, blueColor);
        }
    }

    /**
     * Posts a catch attempt for the first opponent and queues the throw at once, so the animation
     * plays while the request is in flight. The reply adds either three wiggles, a success and
     * END_BATTLE_CAPTURE, or 1–3 wiggles and a break that gives the opponent a free turn. An error
     * reply or parse failure adds a log line and shows the opponent sprite again.
     */
    private void executeCatchAttempt(String ballType) {
        // Trainer battles refuse the throw with a log line and queue nothing.
        if (isTrainerBattle()) {
            log("§cImpossible de capturer le Pokémon d'un Dresseur !");
            return;
        }

        class_310 mc = class_310.method_1551();
        if (mc.field_1724 == null || opponentTeam.isEmpty()) return;
        NpcBattleEngine.NpcPokemonConfig wildPoke = getOpponentActive();
        if (wildPoke == null) return;

        // The local player's id string identifies the catching player in the request body.
        String uuid = mc.field_1724.method_5845();
        String species = wildPoke.species;
        int level = wildPoke.level;
        String backendUrl = VelneZaConfig.getResolvedBackendUrl();

        JsonObject body = new JsonObject();
        body.addProperty("uuid", uuid);
        body.addProperty("species", species);
        body.addProperty("level", level);
        body.addProperty("pokeball_type", ballType);

        // For example, "pokeballs_super" is logged as "SUPER".
        String displayBall = ballType.replace("pokeballs_", "").toUpperCase();
        log("§e⚾ Lancé de " + displayBall + "...");

        // The throw starts before the reply arrives; the throw animation hides the target sprite
        // near the end of its arc.
        eventQueue.add(new BattleEvent(BattleEvent.Type.POKEBALL_THROW, displayBall, "player1", "opponent1", 0, 0, null));
        isProcessingQueue = true;

        SharedHttpClient.INSTANCE.sendAsync(VelneZaHttpRequests.newBuilder()
                .uri(URI.create(backendUrl + "/api/poke-adventure/safari/catch"))
                .header("Content-Type", "application/json")
                .POST(HttpRequest.BodyPublishers.ofString(body.toString()))
                .build(), HttpResponse.BodyHandlers.ofString())
                .thenAccept(res -> {
                    // The reply is handled on the client thread, because it changes the queue, the
                    // log and sprite visibility, which the tick and render code read.
                    mc.execute(() -> {
                        try {
                            JsonObject json = JsonParser.parseString(res.body()).getAsJsonObject();
                            if (json.get("success").getAsBoolean()) {
                                boolean caught = json.get("caught").getAsBoolean();
                                catchResultCaught = caught;
                                catchResultMessage = json.get("message").getAsString();

                                if (caught) {
                                    // Report the XP gained and any level-ups
                                    if (json.has("xp_gained")) {
                                        int gained = json.get("xp_gained").getAsInt();
                                        log("§b⭐ +" + gained + " XP pour votre équipe active !");
                                    }
                                    if (json.has("leveledUp") && json.get("leveledUp").isJsonArray()) {
                                        for (JsonElement el : json.getAsJsonArray("leveledUp")) {
                                            JsonObject lv = el.getAsJsonObject();
                                            log("§e⬆ " + lv.get("display_name").getAsString() + " → Niv." + lv.get("to").getAsInt() + " !");
                                        }
                                    }

                                    // Catching success wiggle chain
                                    log("§7... 1...");
                                    eventQueue.add(new BattleEvent(BattleEvent.Type.POKEBALL_WIGGLE, "1", "player1", "opponent1", 1, 0, null));
                                    log("§7... 2...");
                                    eventQueue.add(new BattleEvent(BattleEvent.Type.POKEBALL_WIGGLE, "2", "player1", "opponent1", 2, 0, null));
                                    log("§7... 3...");
                                    eventQueue.add(new BattleEvent(BattleEvent.Type.POKEBALL_WIGGLE, "3", "player1", "opponent1", 3, 0, null));
                                    eventQueue.add(new BattleEvent(BattleEvent.Type.POKEBALL_SUCCESS, catchResultMessage, "player1", "opponent1", 0, 0, null));
                                    eventQueue.add(new BattleEvent(BattleEvent.Type.END_BATTLE_CAPTURE, "CAPTURE", null, null, 0, 0, null));
                                } else {
                                    // Catching failed wiggle chain: 1 to 3 wiggles
                                    int wiggles = new Random().nextInt(3) + 1; // random between 1 and 3
                                    // A failed catch wiggles 1 to 3 times at random before
                                    // breaking, each wiggle logged with its number.
                                    for (int w = 1; w <= wiggles; w++) {
                                        log("§7... " + w + "...");
                                        eventQueue.add(new BattleEvent(BattleEvent.Type.POKEBALL_WIGGLE, String.valueOf(w), "player1", "opponent1", w, 0, null));
                                    }
                                    eventQueue.add(new BattleEvent(BattleEvent.Type.POKEBALL_BREAK, catchResultMessage, "player1", "opponent1", 0, 0, null));
                                }
                                // Set again because the throw may already have finished and
                                // drained the queue before the reply arrived.
                                isProcessingQueue = true;
                            } else {
                                // An unsuccessful reply shows the opponent sprite again, because
                                // the throw animation hid it.
                                log("§c" + json.get("error").getAsString());
                                spriteVisible[2] = true;
                            }
                        } catch (Exception e) {
                            log("§cErreur lors du lancer de Pokéball.");
                            spriteVisible[2] = true;
                        }
                    });
                });
    }
}
