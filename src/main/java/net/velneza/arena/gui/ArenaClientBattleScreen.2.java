package net.velneza.arena.gui;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.List;
import java.util.Queue;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.velneza.arena.ArenaManager;
import net.velneza.arena.ArenaQuestStep;
import net.velneza.arena.NpcBattleEngine;
import net.velneza.client.gui.LeagueBattleStartScreen;
import net.velneza.pokevent.PokeventCobblemonBridge;
import net.velneza.sound.BattleMusicManager;
import net.velneza.sound.MusicManager;
import net.minecraft.class_2561;
import net.minecraft.class_310;
import net.minecraft.class_437;

@Environment(EnvType.CLIENT)
public class ArenaClientBattleScreen extends class_437 {

    private class_437 parentScreen;
    private boolean isRealBattle;
    private PokeventCobblemonBridge.ActiveBattleState latestRealBattleState = null;

    private final String trainerName;
    private final NpcBattleEngine.NpcTrainerConfig trainerConfig;
    private final ArenaQuestStep questStep;

    // 4 slots of Pokémon: index 0 (P1), 1 (P2), 2 (O1), 3 (O2)
    private final List<NpcBattleEngine.NpcPokemonConfig> playerTeam;
    private final List<NpcBattleEngine.NpcPokemonConfig> opponentTeam;

    // Active Pokémon indices
    private int activePlayerIndex = 0;
    /**
     * A value of -1 means the second player slot is empty. The same applies to
     * activeOpponentIndex2.
     */
    private int activePlayerIndex2 = -1; // Second active player in doubles
    private int activeOpponentIndex = 0;
    private int activeOpponentIndex2 = -1; // Second active opponent in doubles

    private boolean isDoubleBattle = false;

    private final List<String> battleLog = new ArrayList<>();
    private boolean battleFinished = false;
    private boolean playerWon = false;

    private enum DSMenu {
        MAIN, MOVE_SELECT, TARGET_SELECT_P1, TARGET_SELECT_P2, PARTY_SWAP, BAG_SELECT;
    }

    private DSMenu currentMenu = DSMenu.MAIN;

    // Visual HP percentage interpolation (for smooth bar shrinking)
    // Index: 0 = P1, 1 = P2, 2 = O1, 3 = O2
    private final float[] visualHps = new float[4];

    // Sliding offsets for status boxes: 0 = in position, +/-150 = off-screen
    private final float[] statusBoxOffsets = new float[4];

    // Faint fall offsets (pixels down) for Pokémon sprite drop
    private final int[] spriteFaintOffsets = new int[4];

    // Entrance sliding offsets for sprites: 0 = in position, non-zero = offset
    // sliding
    private final float[] entranceOffsets = new float[4];

    // Visibility flag for sprites to hide them cleanly before introduction
    private final boolean[] spriteVisible = new boolean[4];

    // Event Queue System
    private final Queue<BattleEvent> eventQueue = new ArrayDeque<>();
    private BattleEvent currentEvent = null;
    private int eventTimer = 0;
    private boolean isProcessingQueue = false;

    // Hold-F keyboard timer
    private boolean fKeyHeld = false;
    private long fKeyHeldStart = 0;

    // Auto-close countdown in ticks (-1 = inactive)
    private int autoCloseTimer = -1;

    /**
     * This constructor has no quest step and keeps the parent screen. Null teams become empty
     * lists. Only the intro is queued, with every sprite and box already in place.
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
     * This arena constructor has no parent screen. It builds the opponent team from the trainer
     * config and queues the full intro with switch-ins.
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
        if (trainerConfig.usePreset) {
            NpcBattleEngine.NpcTrainerConfig generated = NpcBattleEngine.generatePresetConfig(trainerConfig.aiLevel,
                    trainerConfig.presetType, trainerConfig.customLevelEnabled, trainerConfig.customLevel);
            opponentTeamTemp = generated.team;
        } else {
            opponentTeamTemp = trainerConfig.team;
        }

        if (trainerConfig.customLevelEnabled) {
            // The level is clamped to 1..100, so 150 becomes 100 and 0 becomes 1. The loop writes
            // into the team objects themselves, and without a preset those are the trainer
            // config's own list.
            int targetLvl = Math.max(1, Math.min(100, trainerConfig.customLevel));
            for (NpcBattleEngine.NpcPokemonConfig p : opponentTeamTemp) {
                p.level = targetLvl;
            }
        }
        this.opponentTeam = opponentTeamTemp;

        // Recalculate stats (based on level/IVs) for all team Pokémon
        for (net.velneza.arena.NpcBattleEngine.NpcPokemonConfig p : this.playerTeam) {
            // initializePokemonStats overwrites the HP fields, so the previous current and max HP
            // are saved first and reapplied below.
            int originalHp = p.currentHp;
            int originalMaxHp = p.maxHp;

            boolean isShedinja = "shedinja".equalsIgnoreCase(p.species) || "munja".equalsIgnoreCase(p.species);

            net.velneza.arena.NpcBattleEngine.initializePokemonStats(p);

            // Restore the previous max HP if one was set
            if (originalMaxHp > 0) {
                p.maxHp = originalMaxHp;
            }

            // This species is pinned to 1 max HP. It keeps 1 HP only if it had any HP before, so a
            // fainted one stays fainted.
            if (isShedinja) {
                p.maxHp = 1;
                p.currentHp = originalHp > 0 ? 1 : 0;
            } else {
                // Keep the previous current HP if one was set
                if (originalHp >= originalMaxHp && p.maxHp > 0) {
                    p.currentHp = p.maxHp;
                } else if (originalHp > 0) {
                    p.currentHp = Math.min(p.maxHp, originalHp);
                }
            }
        }
        // Opponent HP is not carried over, so each opponent gets whatever initializePokemonStats
        // sets.
        for (net.velneza.arena.NpcBattleEngine.NpcPokemonConfig p : this.opponentTeam) {
            net.velneza.arena.NpcBattleEngine.initializePokemonStats(p);
        }

        // Dynamically assign active indices for alive Pokémon
        List<Integer> alivePlayer = new ArrayList<>();
        for (int i = 0; i < playerTeam.size(); i++) {
            if (playerTeam.get(i).currentHp > 0)
                alivePlayer.add(i);
        }
        // With no Pokémon alive, the index keeps its default of 0. A second index is set only when
        // two are alive.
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

        // Doubles needs at least two entries per team by list size, not by alive count. A doubles
        // battle can still have activePlayerIndex2 or activeOpponentIndex2 at -1, which is why
        // every second-slot use below also checks for -1.
        this.isDoubleBattle = net.velneza.arena.ArenaManager.isDoubleBattleForActive() &&
                this.playerTeam.size() >= 2 && this.opponentTeam.size() >= 2;
        if (!this.isDoubleBattle) {
            this.activePlayerIndex2 = -1;
            this.activeOpponentIndex2 = -1;
        }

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

        boolean isEn = isEn();
        // The queue order is intro, start text, opponent slot(s), then player slot(s).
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
     * This falls back to slot 0 when the index is out of range, and returns null only for an empty
     * team.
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
     * Slots 0 and 1 are the player side and slots 2 and 3 the opponent side. Slots 1 and 3 return
     * null outside doubles or while no second Pokémon is assigned.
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
     * This maps event ids to the same slot numbers used by the visual arrays. Unknown ids give -1.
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
        // This gives a leading capital and the rest in lower case, so "pIKACHU" becomes "Pikachu".
        return species.substring(0, 1).toUpperCase() + species.substring(1).toLowerCase();
    }

    /**
     * The log keeps at most the 50 newest lines, dropping the oldest first.
     */
    private void log(String message) {
        battleLog.add(message);
        if (battleLog.size() > 50) {
            battleLog.remove(0);
        }
    }

    @Override
    protected void method_25426() {
        method_37067();
        BattleMusicManager.ensureDefaultIfInactive();
    }

    @Override
    public void method_25393() {
        super.method_25393();

        // A value of -1 or 0 means no countdown. Reaching 0 closes the screen and skips the rest
        // of the tick.
        if (autoCloseTimer > 0) {
            autoCloseTimer--;
            if (autoCloseTimer == 0) {
                method_25419();
                return;
            }
        }

        if (isRealBattle) {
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
                    // An empty team is not counted as fainted here, so only the bridge's defeat
                    // checks can end the battle.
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

                    if (playerDefeated || playerTeamFainted) {
                        // Setting battleFinished first makes sure the end event is queued only
                        // once, since every later tick skips these checks.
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
                    latestRealBattleState = null;
                    // Once the battle state is gone, the outcome is judged from local HP alone. An
                    // empty team counts as all fainted here and gives a defeat, unlike in the
                    // check above.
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
                checkBattleStatus();
                if (!battleFinished) {
                    // Check if active opponent has fainted
                    boolean op1NeedsSwitch = (activeOpponentIndex == -1)
                            || (opponentTeam.get(activeOpponentIndex).currentHp <= 0);
                    boolean op2NeedsSwitch = isDoubleBattle && ((activeOpponentIndex2 == -1)
                            || (opponentTeam.get(activeOpponentIndex2).currentHp <= 0));

                    // Only one opponent slot is refilled per idle tick, because of the else-if.
                    // Once the queued switch-in has played and the queue is idle again, the next
                    // tick can refill the second slot.
                    if (op1NeedsSwitch) {
                        int nextIdx = -1;
                        for (int i = 0; i < opponentTeam.size(); i++) {
                            // Both active indices are excluded, so a Pokémon already on the field
                            // is never sent out into the other slot.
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

                    // Player replacements are offered only when no opponent switch-in was queued
                    // on this tick, so the two never overlap.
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
                // A large gap closes fast, and small gaps move at least 0.012 per tick. A gap of
                // 1.0 moves 0.15 on the first tick. A gap of 0.05 moves 0.012, since 0.0075 is
                // below the floor. The steps below clamp to the target, so the bar never
                // overshoots.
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
            if (entranceOffsets[i] > 0) {
                entranceOffsets[i] = Math.max(0, entranceOffsets[i] - 15.0F);
            } else if (entranceOffsets[i] < 0) {
                entranceOffsets[i] = Math.min(0, entranceOffsets[i] + 15.0F);
            }
        }

        // 3. Sliding of the status boxes (based on visibility & faint state)
        for (int i = 0; i < 4; i++) {
            boolean playerSide = (i == 0 || i == 1);
            float targetOffset;
            // A hidden or falling sprite sends its box back off-screen, to the right for the
            // player side and to the left for the opponent side.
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
            // The bar counts as settled within 0.001 of the target fraction.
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

            // A DAMAGE event stays current until its timer has run out and the target's bar has
            // reached its real HP. The timer keeps counting down while the bar slides, so it can
            // go below zero.
            if (currentEvent != null && (eventTimer > 0 || hpBarSliding)) {
                eventTimer--;
            } else {
                // Finish the current event before moving on
                if (currentEvent != null) {
                    // The finished event is handled before the next one is polled. When the queue
                    // runs dry, the battle status is checked again.
                    onEventFinished(currentEvent);
                }

                // Next event
                if (eventQueue.isEmpty()) {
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
     * This only zeroes the intro timer so the next tick finishes the intro. Music keeps playing.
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
     * Same as skipIntroAnimationOnly, but it also stops the arena music and the battle start
     * sound.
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

}
