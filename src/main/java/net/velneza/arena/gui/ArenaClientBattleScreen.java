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

@Environment(EnvType.CLIENT)
public class ArenaClientBattleScreen extends class_437 {
    private class_437 parentScreen;
    private boolean isRealBattle;
    private boolean wasMustChoose = false;
    private String chosenMoveId = null;
    private PokeventCobblemonBridge.ActiveBattleState latestRealBattleState = null;
    private final String trainerName;
    private final NpcBattleEngine.NpcTrainerConfig trainerConfig;
    private final ArenaQuestStep questStep;
    private final List<NpcBattleEngine.NpcPokemonConfig> playerTeam;
    private final List<NpcBattleEngine.NpcPokemonConfig> opponentTeam;
    private int activePlayerIndex = 0;
    /**
     * A value of -1 means there is no second active Pokémon on that side.
     */
    private int activePlayerIndex2 = -1;
    private int activeOpponentIndex = 0;
    private int activeOpponentIndex2 = -1;
    private boolean isDoubleBattle = false;
    private final List<String> battleLog = new ArrayList<>();
    private boolean battleFinished = false;
    private boolean playerWon = false;

    private enum DSMenu { MAIN, MOVE_SELECT, TARGET_SELECT_P1, TARGET_SELECT_P2, PARTY_SWAP, BAG_SELECT }
    private DSMenu currentMenu = DSMenu.MAIN;
    private boolean selectingForP2 = false;
    private String p1ChosenMove = null;
    private int p1ChosenTarget = 0;
    private String p2ChosenMove = null;
    private int p1MoveIdx = -1;
    private int p2MoveIdx = -1;
    /**
     * Per-slot arrays use the slot order set by spriteVisible: 0 is player1, 1 is player2, 2 is
     * opponent1 and 3 is opponent2.
     */
    private final float[] visualHps = new float[4];
    private final float[] statusBoxOffsets = new float[4];
    private final float[] spriteOffsetsX = new float[4];
    private final float[] spriteOffsetsY = new float[4];
    private final boolean[] spriteFlicker = new boolean[4];
    private final int[] spriteFaintOffsets = new int[4];
    private final float[] entranceOffsets = new float[4];
    private final boolean[] spriteVisible = new boolean[4];
    private final int[] protectTimers = new int[4];
    private final int[] statBoostTimers = new int[4];
    private final int[] statDecreaseTimers = new int[4];

    private static class BattleEvent {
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

        static BattleEvent intro() { return new BattleEvent(Type.INTRO, null, null, null, 0, 0, null); }
        static BattleEvent text(String text) { return new BattleEvent(Type.TEXT, text, null, null, 0, 0, null); }
        static BattleEvent attack(String actorId, String targetId) { return new BattleEvent(Type.ANIMATION_ATTACK, null, actorId, targetId, 0, 0, null); }
        static BattleEvent attack(String actorId, String targetId, String moveName) { return new BattleEvent(Type.ANIMATION_ATTACK, null, actorId, targetId, 0, 0, moveName); }
        static BattleEvent damage(String actorId, String targetId, int hpDamage, int targetHpAfter, String moveName) { return new BattleEvent(Type.DAMAGE, null, actorId, targetId, hpDamage, targetHpAfter, moveName); }
        static BattleEvent faint(String targetId, String text) { return new BattleEvent(Type.FAINT, text, null, targetId, 0, 0, null); }
        static BattleEvent withdraw(String targetId, String text) { return new BattleEvent(Type.WITHDRAW, text, null, targetId, 0, 0, null); }
        // The slot index travels in the hpDamage field
        static BattleEvent switchIn(String targetId, int slotIdx, String text) { return new BattleEvent(Type.SWITCH, text, null, targetId, slotIdx, 0, null); }
    }

    private final Queue<BattleEvent> eventQueue = new ArrayDeque<>();
    private BattleEvent currentEvent = null;
    private int eventTimer = 0;
    private boolean isProcessingQueue = false;
    private boolean fKeyHeld = false;
    private long fKeyHeldStart = 0;

    private static final class_2960 BATTLE_BG = class_2960.method_60655("velneza", "textures/gui/arena/ds_battle_bg.png");
    private static final int ACCENT_GOLD = 0xFFFFD700;

    private int autoCloseTimer = -1;
    private float ballX = -50f;
    private float ballY = 50f;
    private int wiggleProgress = 0;
    private int currentWiggles = 0;
    private int totalWigglesNeeded = 3;
    private boolean catchResultCaught = false;
    private String catchResultMessage = "";
    private int capturePhase = 0;
    private int captureWiggleIndex = 0;
    private int captureSubTimer = 0;
    private float captureFlashAlpha = 0;
    private boolean captureFlashGold = false;
    private final List<int[]> captureConfetti = new ArrayList<>();
    private long captureConfettiSpawnTick = 0;
    public final List<String> safariTeamIds = new ArrayList<>();
    public boolean isSafariWildBattle = false;
    private boolean victorySoundPlayed = false;

    public static class SpriteInfo {
        public final class_2960 id;
        public final int width;
        public final int height;
        public final int totalFrames;
        /**
         * The frame count assumes frames of height × height laid side by side. A 192×64 sheet
         * gives 3 frames, and a sheet narrower than it is tall still gives 1.
         */
        public SpriteInfo(class_2960 id, int w, int h) { this.id = id; this.width = w; this.height = h; this.totalFrames = Math.max(1, w / h); }
    }

    /**
     * The cache is static, so all screens share it, and it is concurrent, so it can be filled from
     * any thread.
     */
    private static final Map<String, SpriteInfo> SPRITE_CACHE = new ConcurrentHashMap<>();

    private static class Combatant {
        final NpcBattleEngine.NpcPokemonConfig poke;
        final String id;
        final String move;
        final String targetId;
        Combatant(NpcBattleEngine.NpcPokemonConfig poke, String id, String move, String targetId) { this.poke = poke; this.id = id; this.move = move; this.targetId = targetId; }
    }

    /**
     * The callback receives playerWon.
     */
    public Consumer<Boolean> pokeAdventureResultCallback = null;
    private boolean pokeAdventureResultReported = false;

    /**
     * The result is reported at most once, and exceptions thrown by the callback are swallowed.
     * With no callback set, the flag stays false, so a callback assigned later can still fire.
     */
    private void reportPokeAdventureResult() {
        if (pokeAdventureResultCallback != null && !pokeAdventureResultReported) {
            pokeAdventureResultReported = true;
            try { pokeAdventureResultCallback.accept(playerWon); } catch (Exception ignored) {}
        }
    }

    /**
     * This constructor always builds a real battle from the bridge's current state. If there is no
     * state, both teams stay empty and the battle is treated as single.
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
        PokeventCobblemonBridge.ActiveBattleState state = PokeventCobblemonBridge.getActiveBattleState();
        if (state != null) {
            // updateRealBattleState recomputes this same flag from the state.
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
        battleLog.clear();
        battleLog.add(isEn() ? "\u00A7eReal Battle started!" : "\u00A7eLe combat commence !");
        // The intro event is queued and processing is enabled, so the intro plays before any other
        // events.
        eventQueue.add(BattleEvent.intro());
        isProcessingQueue = true;
    }

    public void addIncomingMessage(String message) {
        if (message == null || message.isBlank()) return;
        // Consecutive duplicate lines are kept out of the log, but the message is still parsed
        // below, so a repeated line can queue another animation.
        if (battleLog.isEmpty() || !battleLog.get(battleLog.size() - 1).equals(message)) {
            log(message);
        }
        if (isRealBattle) {
            // Formatting codes are stripped first so the species names compare against plain text.
            String clean = message.replaceAll("§[0-9a-fk-or]", "").trim();
            String actorName = null, moveName = null;
            // French " utilise " is checked before English " uses ". The actor is the text before
            // the first match, and a trailing "!" is dropped. For example, "Pikachu uses
            // Thunderbolt!" gives the actor "Pikachu" and the move "Thunderbolt".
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
                // The target is assumed rather than parsed: player moves aim at opponent1 and
                // opponent moves aim at player1. When two slots share a species, the first slot in
                // this order wins.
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
            // For English, "Pikachu's Attack rose!" gives the name "Pikachu" from the text before
            // the first "'s ". The message is a boost when " rose" appears anywhere, otherwise a
            // drop.
            if (clean.contains("'s ") && (clean.contains(" rose") || clean.contains(" fell"))) {
                int idx = clean.indexOf("'s ");
                statPokeName = clean.substring(0, idx).trim();
                isBoost = clean.contains(" rose");
            } else if (clean.contains(" voit son ") && (clean.contains("augmenter") || clean.contains("baisser") || clean.contains("diminuer"))) {
                int idx = clean.indexOf(" voit son ");
                statPokeName = clean.substring(0, idx).trim();
                // In French only "augmenter" marks a boost. Both "baisser" and "diminuer" count as
                // a drop.
                isBoost = clean.contains("augmenter");
            }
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
                // A name that matches no active species produces no animation.
                if (slotIdx != -1) triggerStatChangeAnimation(slotIdx, isBoost);
            }
        }
    }

    private void updateRealBattleState(PokeventCobblemonBridge.ActiveBattleState state) {
        // The occupants and HP of the active slots are captured before the teams are rebuilt, so
        // the switch check below compares the old occupant with the new one.
        UUID oldP1Uuid = null; int oldP1Hp = -1;
        if (activePlayerIndex >= 0 && activePlayerIndex < playerTeam.size()) { oldP1Uuid = playerTeam.get(activePlayerIndex).uuid; oldP1Hp = playerTeam.get(activePlayerIndex).currentHp; }
        UUID oldP2Uuid = null; int oldP2Hp = -1;
        if (activePlayerIndex2 >= 0 && activePlayerIndex2 < playerTeam.size()) { oldP2Uuid = playerTeam.get(activePlayerIndex2).uuid; oldP2Hp = playerTeam.get(activePlayerIndex2).currentHp; }
        UUID oldO1Uuid = null; int oldO1Hp = -1;
        if (activeOpponentIndex >= 0 && activeOpponentIndex < opponentTeam.size()) { oldO1Uuid = opponentTeam.get(activeOpponentIndex).uuid; oldO1Hp = opponentTeam.get(activeOpponentIndex).currentHp; }
        UUID oldO2Uuid = null; int oldO2Hp = -1;
        if (activeOpponentIndex2 >= 0 && activeOpponentIndex2 < opponentTeam.size()) { oldO2Uuid = opponentTeam.get(activeOpponentIndex2).uuid; oldO2Hp = opponentTeam.get(activeOpponentIndex2).currentHp; }

        // Old HP is keyed by UUID because every entry is recreated from the bridge. A Pokémon
        // without a UUID, or one new to this state, is never compared.
        Map<UUID, Integer> oldHps = new HashMap<>();
        for (NpcBattleEngine.NpcPokemonConfig p : playerTeam) { if (p.uuid != null) oldHps.put(p.uuid, p.currentHp); }
        for (NpcBattleEngine.NpcPokemonConfig p : opponentTeam) { if (p.uuid != null) oldHps.put(p.uuid, p.currentHp); }

        playerTeam.clear();
        for (PokeventCobblemonBridge.ActiveBattlePokemonInfo info : state.playerParty) { playerTeam.add(mapFromBridgePokemon(info)); }
        opponentTeam.clear();
        // The opponent list holds only the opponent's active Pokémon, not its party. That is why
        // the opponent indices are fixed at 0 and 1 below.
        for (PokeventCobblemonBridge.ActiveBattlePokemonInfo info : state.opponentActive) { opponentTeam.add(mapFromBridgePokemon(info)); }

        activePlayerIndex = 0; activePlayerIndex2 = -1;
        if (!state.playerActive.isEmpty()) {
            activePlayerIndex = findIndexInTeam(playerTeam, state.playerActive.get(0).uuid);
            // If the first player active is not found in the party, slot 0 falls back to party
            // index 0. A second active that is not found leaves index 2 at -1.
            if (activePlayerIndex == -1) activePlayerIndex = 0;
            if (state.playerActive.size() >= 2) activePlayerIndex2 = findIndexInTeam(playerTeam, state.playerActive.get(1).uuid);
        }
        activeOpponentIndex = 0; activeOpponentIndex2 = -1;
        if (!state.opponentActive.isEmpty()) {
            activeOpponentIndex = 0;
            if (state.opponentActive.size() >= 2) activeOpponentIndex2 = 1;
        }
        isDoubleBattle = state.playerActive.size() >= 2 || state.opponentActive.size() >= 2;

        spriteVisible[0] = activePlayerIndex != -1;
        spriteVisible[1] = activePlayerIndex2 != -1;
        spriteVisible[2] = activeOpponentIndex != -1;
        spriteVisible[3] = activeOpponentIndex2 != -1;

        for (int i = 0; i < 4; i++) {
            NpcBattleEngine.NpcPokemonConfig p = getPokemonByIndex(i);
            // The faint offset is started at 1 only when it is 0, so a faint already in progress
            // is not restarted. The offset resets to 0 when the slot is empty or has HP.
            if (p != null && p.currentHp <= 0) { if (spriteFaintOffsets[i] == 0) spriteFaintOffsets[i] = 1; }
            else spriteFaintOffsets[i] = 0;
        }

        // This reacts only when mustChoose turns on. A state that keeps mustChoose set does not
        // reset the menu or the P2 selection again.
        if (state.mustChoose && !wasMustChoose) {
            boolean hasForceSwitch = false;
            for (PokeventCobblemonBridge.SingleActionRequestInfo req : state.pendingRequests) { if (req.forceSwitch) { hasForceSwitch = true; break; } }
            boolean hasWaitRequest = false;
            // A pending request with no moves, no forced switch and cancel allowed is a wait
            // prompt, so it is answered with a cancel right away. Every such request is cancelled,
            // not just the first.
            for (PokeventCobblemonBridge.SingleActionRequestInfo req : state.pendingRequests) { if (!req.forceSwitch && req.moves.isEmpty() && req.canCancel) { hasWaitRequest = true; PokeventCobblemonBridge.submitCancelChoice(req.rawRequest); } }
            // Returning here leaves the menu as it was and skips the switch, hit and faint sounds
            // for this update. wasMustChoose is still stored so the same prompt is not handled
            // twice.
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

        boolean playSwitch = false;
        // A slot that becomes empty does not count as a switch. On the first update the old UUIDs
        // are all null, so any occupied slot plays the switch sound.
        if (newP1Uuid != null && !newP1Uuid.equals(oldP1Uuid)) playSwitch = true;
        if (newP2Uuid != null && !newP2Uuid.equals(oldP2Uuid)) playSwitch = true;
        if (newO1Uuid != null && !newO1Uuid.equals(oldO1Uuid)) playSwitch = true;
        if (newO2Uuid != null && !newO2Uuid.equals(oldO2Uuid)) playSwitch = true;
        if (playSwitch) playSound(ModSounds.COMBAT_SWAP_SWITCH);

        boolean playFaint = false, playHit = false;
        for (NpcBattleEngine.NpcPokemonConfig p : playerTeam) {
            if (p.uuid != null && oldHps.containsKey(p.uuid)) {
                int oldHp = oldHps.get(p.uuid);
                // Only HP drops count and healing is ignored. A drop from above 0 to 0 or less
                // counts as a faint, and any other drop counts as a hit.
                if (p.currentHp < oldHp) { if (oldHp > 0 && p.currentHp <= 0) playFaint = true; else playHit = true; }
            }
        }
        for (NpcBattleEngine.NpcPokemonConfig p : opponentTeam) {
            if (p.uuid != null && oldHps.containsKey(p.uuid)) {
                int oldHp = oldHps.get(p.uuid);
                if (p.currentHp < oldHp) { if (oldHp > 0 && p.currentHp <= 0) playFaint = true; else playHit = true; }
            }
        }
        // At most one sound plays per update, and a faint takes precedence over a hit.
        if (playFaint) playSound(ModSounds.COMBAT_FAINTED);
        else if (playHit) playSound(ModSounds.COMBAT_HIT);
    }

    /**
     * This returns -1 for a null UUID or for a UUID that is not in the team.
     */
    private int findIndexInTeam(List<NpcBattleEngine.NpcPokemonConfig> team, UUID uuid) {
        if (uuid == null) return -1;
        for (int i = 0; i < team.size(); i++) { if (uuid.equals(team.get(i).uuid)) return i; }
        return -1;
    }

    /**
     * The held item and moves are not carried over from the bridge info. Every mapped entry starts
     * with an empty item and an empty move list.
     */
    private NpcBattleEngine.NpcPokemonConfig mapFromBridgePokemon(PokeventCobblemonBridge.ActiveBattlePokemonInfo info) {
        NpcBattleEngine.NpcPokemonConfig c = new NpcBattleEngine.NpcPokemonConfig();
        c.uuid = info.uuid; c.species = info.species; c.level = info.level;
        c.currentHp = info.hp; c.maxHp = info.maxHp; c.types = info.types;
        c.heldItem = ""; c.moves = new ArrayList<>();
        return c;
    }
}
