package net.velneza.arena.gui;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.velneza.arena.NpcBattleEngine;
import net.velneza.client.gui.LeagueBattleStartScreen;
import net.velneza.sound.ModSounds;
import net.velneza.sound.MusicManager;
import net.velneza.sound.SoundManager;
import net.minecraft.class_3417;
import net.minecraft.class_437;

/**
 * Client-only screen that works a round out ahead of time into battle events, then plays them back
 * one at a time with timed sprite, HP and sound effects.
 */
@Environment(EnvType.CLIENT)
public class ArenaClientBattleScreen extends class_437 {

    // ── Data ───────────────────────────────────────────────────────
    private final String trainerName;

    private final List<NpcBattleEngine.NpcPokemonConfig> playerTeam;
    private final List<NpcBattleEngine.NpcPokemonConfig> opponentTeam;

    // Indices for active pokemon (Simple 1v1 and 2v2)
    private int activePlayerIndex = 0;
    /**
     * -1 means the second player slot is empty, as in a single battle.
     */
    private int activePlayerIndex2 = -1; 
    private int activeOpponentIndex = 0;
    private int activeOpponentIndex2 = -1;
    private boolean isDoubleBattle = false;

    // State
    private boolean battleFinished = false;
    private boolean playerWon = false;

    // Animation visual properties
    private final float[] visualHps = new float[4];
    private final float[] spriteOffsetsX = new float[4];
    private final float[] spriteOffsetsY = new float[4];
    private final boolean[] spriteFlicker = new boolean[4];
    private final int[] spriteFaintOffsets = new int[4]; // 0 = shown, rises to 80 while fading out
    private final float[] entranceOffsets = new float[4]; // slide-in offset
    private final boolean[] spriteVisible = new boolean[4];
    private final int[] protectTimers = new int[4];
    private final int[] statBoostTimers = new int[4];
    private final int[] statDecreaseTimers = new int[4];

    private BattleEvent currentEvent = null;
    private int eventTimer = 0;
    private boolean isProcessingQueue = false;
    private boolean fKeyHeld = false;
    private long fKeyHeldStart = 0;

    // Auto close timer after battle
    private int autoCloseTimer = -1;

    // Capture animation states
    private int capturePhase = 0; // 0: throw, 1: wiggle, 4: success
    private int captureSubTimer = 0;
    private float captureFlashAlpha = 0.0f;
    private boolean captureFlashGold = false;
    private final java.util.List<int[]> captureConfetti = new java.util.ArrayList<>(); // [x, y, vx, vy, color]
    private long captureConfettiSpawnTick = 0;

    /**
     * One queued action for the round; the target is a slot id string, not a team index.
     */
    private static class Combatant {
        final NpcBattleEngine.NpcPokemonConfig poke;
        final String id; // "player1", "player2", "opponent1", "opponent2"
        final String move;
        final String targetId; // "player1", "player2", "opponent1", "opponent2"
        Combatant(NpcBattleEngine.NpcPokemonConfig poke, String id, String move, String targetId) {
            this.poke = poke;
            this.id = id;
            this.move = move;
            this.targetId = targetId;
        }
    }

    public boolean isSafariWildBattle = false;
    private boolean victorySoundPlayed = false;

    @Override
    public boolean method_25404(int keyCode, int scanCode, int modifiers) {
        // Key code 70 is GLFW's F. Pressing it only starts the hold timer during the intro; the
        // skip itself happens on release.
        if (keyCode == 70 && this.currentEvent != null && this.currentEvent.type == BattleEvent.Type.INTRO) {
            if (!this.fKeyHeld) {
                this.fKeyHeld = true;
                this.fKeyHeldStart = System.currentTimeMillis();
            }
            return true;
        }
        return super.method_25404(keyCode, scanCode, modifiers);
    }

    @Override
    public boolean method_16803(int keyCode, int scanCode, int modifiers) {
        // An F release is always consumed, even outside the intro, but it only acts if the press
        // was caught during the intro.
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
     * Each event sets eventTimer, which is how long that event stays current; the values differ
     * per type, e.g. 40 for a faint and 20 for a hit.
     */
    private void executeEvent(BattleEvent ev) {
        boolean isEn = isEn();
        switch (ev.type) {
            case INTRO:
                eventTimer = 40;
                break;
            case TEXT:
                if (ev.text != null) {
                    log(ev.text);
                }
                eventTimer = 25;
                break;
            case ANIMATION_ATTACK:
                int attackerIdx = getIndexById(ev.actorId);
                // The non-status branch below sets the same lunge again whatever the target, so
                // this block only changes the outcome for status moves aimed at another slot.
                if (attackerIdx != -1 && ev.targetId != null && !ev.targetId.equals(ev.actorId)) {
                    spriteOffsetsX[attackerIdx] = ev.actorId.startsWith("player") ? 25 : -25;
                    spriteOffsetsY[attackerIdx] = ev.actorId.startsWith("player") ? -15 : 15;
                }
                
                // A null move name counts as not status, which keeps the toLowerCase call on line
                // 146 from ever seeing null.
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
                            // Growl lowers the target's stats, so its arrow goes on the target's
                            // slot; every other listed move boosts the user.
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
                // Only real damage makes the target shake. A negative hpDamage is healing and
                // plays the boost sound.
                if (ev.hpDamage > 0) {
                    int dmgDefIdx = getIndexById(ev.targetId);
                    if (dmgDefIdx != -1) {
                        spriteOffsetsX[dmgDefIdx] = 5;
                        spriteFlicker[dmgDefIdx] = true;
                    }
                }

                NpcBattleEngine.NpcPokemonConfig def = getPokemonById(ev.targetId);
                if (def != null) {
                    // The real HP changes only here, when the event plays, using the value the
                    // simulation stored in the event.
                    def.currentHp = ev.targetHpAfter;
                }
                if (ev.hpDamage < 0) {
                    playSound(ModSounds.COMBAT_BOOSTUP);
                } else {
                    double mult = 1.0;
                    if (ev.moveName != null && def != null) {
                        mult = NpcBattleEngine.getEffectiveness(NpcBattleEngine.getMoveType(ev.moveName), def.types);
                    }
                    // Thresholds between the standard multipliers: 4x plays the very effective
                    // sound, 2x the effective one, and 1x, 0.5x or immunity the plain hit.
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
                    // SWITCH events reuse hpDamage to carry the incoming Pokémon's index in its
                    // team list.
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
                    // Sprites slide in from off-screen, 200 px out, on the side that belongs to
                    // them.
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
            case POKEBALL_THROW:
                playSound(ModSounds.COMBAT_LAUNCH_ATTACK);
                capturePhase = 0;
                captureFlashAlpha = 0.0f;
                captureFlashGold = false;
                captureConfetti.clear();
                eventTimer = 45;
                break;
            case POKEBALL_WIGGLE:
                playSound(net.minecraft.class_3417.field_15053);
                // The sub-timer matches the event duration so the wiggle ends when the event ends.
                captureSubTimer = 37;
                capturePhase = 1;
                eventTimer = 37;
                break;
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
                    // Velocities are kept as ints scaled by 100: vx falls in [-300, 300) and vy in
                    // (-600, -100], so every piece starts out moving upward. The six colours
                    // cycle, three pieces each.
                    int vx = (int)((confettiRng.nextFloat() * 6.0f - 3.0f) * 100);
                    int vy = (int)((confettiRng.nextFloat() * -5.0f - 1.0f) * 100);
                    captureConfetti.add(new int[]{60, -110, vx, vy, color});
                }
                // Wall-clock spawn time, so confetti motion is measured in milliseconds rather
                // than ticks.
                captureConfettiSpawnTick = System.currentTimeMillis();
                
                eventTimer = 80; // Hold timer for success animation
                break;
            case POKEBALL_BREAK:
                playSound(net.minecraft.class_3417.field_15075);
                captureFlashGold = false;
                captureFlashAlpha = 0.6f;
                // After a break, the Pokémon in slot 2 is shown again and slides back in from
                // -200, then the enemy takes its turn.
                spriteVisible[2] = true;
                entranceOffsets[2] = -200.0f;
                NpcBattleEngine.NpcPokemonConfig breakPoke = getOpponentActive();
                String breakName = breakPoke != null ? translateSpecies(breakPoke.species) : "Le Pokémon";
                log("§c💥 Oh non ! " + breakName + " s'est libéré de la Pokéball !");
                eventTimer = 30;
                executeEnemyTurnOnly();
                break;
            case EXP_GAIN:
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
                battleFinished = true;
                // Only the exact text "VICTOIRE" counts as a win; any other text is a loss.
                playerWon = "VICTOIRE".equals(ev.text);
                // The auto-close countdown starts at 70. A value of -1 means it is not running.
                autoCloseTimer = 70;
                
                // Trainer defeat dialogues
                String displayTrainer = (trainerName != null && !trainerName.isEmpty()) ? trainerName : (isEn ? "Trainer" : "Dresseur");
                if (playerWon) {
                    log(isEn ? "§6§lVictory! You defeated " + displayTrainer + "!" : "§6§lVictoire ! Vous avez vaincu l'équipe de " + displayTrainer + " !");
                    log(isEn ? "§6" + displayTrainer + ": §f\"You did well... That was a great battle!\"" : "§6" + displayTrainer + " : §f« Bien joué... C'était un excellent combat ! »");
                    // Arena music and battle sounds stop first so the victory jingle plays alone.
                    net.velneza.sound.MusicManager.stopArenaOST();
                    net.velneza.client.gui.LeagueBattleStartScreen.stopBattleSound();
                    net.velneza.sound.SoundManager.stopSounds();
                    // The flag keeps the victory sound from playing twice if END_BATTLE runs more
                    // than once.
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
                // Only safari wild battles write team HP back.
                if (this.isSafariWildBattle) {
                    saveTeamHpToBackend();
                }
                reportPokeAdventureResult();
                eventTimer = 20;
                break;
            case END_BATTLE_CAPTURE:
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

    private void triggerProtectAnimation(int slotIdx) {
        // The range check keeps a -1 or out-of-range slot from indexing the arrays; the effect
        // lasts 15 ticks.
        if (slotIdx >= 0 && slotIdx < 4) protectTimers[slotIdx] = 15;
    }

    private void triggerStatChangeAnimation(int slotIdx, boolean boost) {
        if (slotIdx >= 0 && slotIdx < 4) {
            if (boost) statBoostTimers[slotIdx] = 15;
            else statDecreaseTimers[slotIdx] = 15;
        }
    }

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
                // Lunges ease back by 3 px a tick in X and 2 in Y, so a 25/15 lunge is back to
                // rest after 9 and 8 ticks.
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
        NpcBattleEngine.NpcPokemonConfig p1 = getPlayerActive();
        NpcBattleEngine.NpcPokemonConfig p2 = isDoubleBattle && activePlayerIndex2 >= 0 && activePlayerIndex2 < playerTeam.size() ? playerTeam.get(activePlayerIndex2) : null;
        NpcBattleEngine.NpcPokemonConfig o1 = getOpponentActive();
        NpcBattleEngine.NpcPokemonConfig o2 = isDoubleBattle && activeOpponentIndex2 >= 0 && activeOpponentIndex2 < opponentTeam.size() ? opponentTeam.get(activeOpponentIndex2) : null;

        // The whole round runs against this HP map, never against currentHp. Real HP is applied
        // later, as each DAMAGE event plays.
        Map<NpcBattleEngine.NpcPokemonConfig, Integer> simulatedHps = new HashMap<>();
        for (NpcBattleEngine.NpcPokemonConfig p : playerTeam) simulatedHps.put(p, p.currentHp);
        for (NpcBattleEngine.NpcPokemonConfig p : opponentTeam) simulatedHps.put(p, p.currentHp);

        // Opponent selections
        String o1Move = selectOpponentMove(o1, p1);
        // "Tackle" is only a filler when there is no second opponent; o2 is never added to the
        // list in that case.
        String o2Move = o2 != null ? selectOpponentMove(o2, p2 != null ? p2 : p1) : "Tackle";

        // Combatants list
        List<Combatant> list = new ArrayList<>();
        // p1 and o1 always act. A target index of 0 means opponent1 and any other value means
        // opponent2.
        list.add(new Combatant(p1, "player1", p1Move, p1TargetIdx == 0 ? "opponent1" : "opponent2"));
        if (p2 != null && simulatedHps.getOrDefault(p2, 0) > 0) {
            list.add(new Combatant(p2, "player2", p2Move, p2TargetIdx == 0 ? "opponent1" : "opponent2"));
        }
        
        // Opponent target logic: pick a random player slot while the second player Pokémon still stands
        int o1Target = (p2 != null && simulatedHps.getOrDefault(p2, 0) > 0) ? (new Random().nextBoolean() ? 1 : 0) : 0;
        list.add(new Combatant(o1, "opponent1", o1Move, o1Target == 0 ? "player1" : "player2"));
        if (o2 != null && simulatedHps.getOrDefault(o2, 0) > 0) {
            int o2Target = (p2 != null && simulatedHps.getOrDefault(p2, 0) > 0) ? (new Random().nextBoolean() ? 1 : 0) : 0;
            list.add(new Combatant(o2, "opponent2", o2Move, o2Target == 0 ? "player1" : "player2"));
        }

        // Sort by priority and speed
        list.sort((c1, c2) -> {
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
        for (NpcBattleEngine.NpcPokemonConfig p : opponentTeam) p.isProtected = false;

        simulateFaintStateReplacements(simulatedHps);

        // Check whether the battle is over
        simulateEndBattleCheck(simulatedHps);

        // Playback starts only once the whole round has been queued.
        isProcessingQueue = true;
    }

}
