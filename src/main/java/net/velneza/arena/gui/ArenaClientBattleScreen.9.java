package net.velneza.arena.gui;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Queue;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.velneza.arena.ArenaManager;
import net.velneza.arena.ArenaQuestStep;
import net.velneza.arena.NpcBattleEngine;
import net.velneza.pokevent.PokeventCobblemonBridge;
import net.minecraft.class_437;

@Environment(EnvType.CLIENT)
public class ArenaClientBattleScreen extends class_437 {
    private boolean isRealBattle;
    /**
     * Holds the pending server requests used to submit choices in a real battle. While null, move
     * choices are dropped.
     */
    private PokeventCobblemonBridge.ActiveBattleState latestRealBattleState = null;
    private final ArenaQuestStep questStep;
    private final List<NpcBattleEngine.NpcPokemonConfig> playerTeam;
    private final List<NpcBattleEngine.NpcPokemonConfig> opponentTeam;
    private int activePlayerIndex = 0;
    /**
     * -1 means no second player Pokémon on the field; the same holds for the opponent index below.
     */
    private int activePlayerIndex2 = -1;
    private int activeOpponentIndex2 = -1;
    private boolean isDoubleBattle = false;

    private boolean battleFinished = false;
    private boolean playerWon = false;

    private enum DSMenu {
        MAIN, MOVE_SELECT, TARGET_SELECT_P1, TARGET_SELECT_P2, PARTY_SWAP, BAG_SELECT
    }
    private DSMenu currentMenu = DSMenu.MAIN;
    private boolean selectingForP2 = false;

    private String p1ChosenMove = null;
    private int p1ChosenTarget = 0;
    private String p2ChosenMove = null;
    private int p1MoveIdx = -1;
    private int p2MoveIdx = -1;

    private final Queue<BattleEvent> eventQueue = new ArrayDeque<>();
    private boolean isProcessingQueue = false;

    /**
     * One queued action for the simulator: the acting Pokémon, its slot id, its move and the slot
     * id it targets.
     */
    private static class Combatant {
        final NpcBattleEngine.NpcPokemonConfig poke;
        final String id;
        final String move;
        final String targetId;
        Combatant(NpcBattleEngine.NpcPokemonConfig poke, String id, String move, String targetId) {
            this.poke = poke; this.id = id; this.move = move; this.targetId = targetId;
        }
    }

    /**
     * Returns true when the tap was consumed by the current menu.
     */
    private boolean handleTouchClick(double rx, double ry) {
        // Anything outside -128..128 horizontally or 2..196 vertically is not consumed.
        if (rx < -128 || rx > 128 || ry < 2 || ry > 196) return false;

        // After the battle only the central button reacts. A loss is always reported as a failed
        // final battle, whatever the step type. A win reports a final battle or completes any
        // other step. Results are sent before the screen closes.
        if (battleFinished) {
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

        // Taps are ignored while queued events are still playing.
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
                // Fleeing only marks the battle as lost; the result is reported when the closing
                // button is pressed.
                if (rx >= -40 && rx <= 40 && ry >= 160 && ry <= 185) {
                    log("\u00a7cVous fuyez le combat !");
                    this.battleFinished = true;
                    this.playerWon = false;
                    return true;
                }
                break;

            case MOVE_SELECT:
                if (rx >= -40 && rx <= 40 && ry >= 168 && ry <= 190) {
                    // Back from the second Pokémon's move list returns to the first Pokémon's move
                    // list, not to the main menu.
                    if (this.selectingForP2) {
                        this.currentMenu = DSMenu.MOVE_SELECT;
                        this.selectingForP2 = false;
                    } else {
                        this.currentMenu = DSMenu.MAIN;
                    }
                    return true;
                }
                // Moves sit in a 2x2 grid: 0 top left, 1 top right, 2 bottom left, 3 bottom right.
                // The strip between -10 and 10 hits nothing.
                int moveIndex = -1;
                if (rx >= -110 && rx <= -10) {
                    if (ry >= 25 && ry <= 85) moveIndex = 0;
                    else if (ry >= 95 && ry <= 155) moveIndex = 2;
                } else if (rx >= 10 && rx <= 110) {
                    if (ry >= 25 && ry <= 85) moveIndex = 1;
                    else if (ry >= 95 && ry <= 155) moveIndex = 3;
                }

                if (moveIndex >= 0) {
                    // While selectingForP2 is set, activePlayerIndex2 must name a valid team slot,
                    // or get throws.
                    NpcBattleEngine.NpcPokemonConfig active = this.selectingForP2 ? playerTeam.get(this.activePlayerIndex2) : getPlayerActive();
                    // A slot with no move, or with a null or empty move name, ignores the tap.
                    if (active.moves != null && moveIndex < active.moves.size()) {
                        String m = active.moves.get(moveIndex);
                        if (m != null && !m.isEmpty()) {
                            if (isRealBattle) {
                                // With no request waiting from the server there is nothing to
                                // answer, so the choice is dropped and the main menu returns.
                                if (latestRealBattleState == null || latestRealBattleState.pendingRequests.isEmpty()) {
                                    this.currentMenu = DSMenu.MAIN;
                                    return true;
                                }
                                // Request 0 belongs to the first player Pokémon and request 1 to
                                // the second. The first choice is held until the second is made,
                                // so both are sent together in that order.
                                if (isDoubleBattle) {
                                    if (!this.selectingForP2) {
                                        this.p1MoveIdx = moveIndex;
                                        this.p1ChosenMove = m;
                                        NpcBattleEngine.NpcPokemonConfig op2 = (activeOpponentIndex2 != -1) ? opponentTeam.get(activeOpponentIndex2) : null;
                                        // The target menu appears only while the second opponent
                                        // is alive; otherwise target 0 is implied.
                                        if (op2 != null && op2.currentHp > 0) {
                                            this.currentMenu = DSMenu.TARGET_SELECT_P1;
                                        } else {
                                            this.p1ChosenTarget = 0;
                                            // The second Pokémon is asked for only when the server
                                            // sent a second request.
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
                                            // In the simulator the second Pokémon is asked for
                                            // only if it is on the field and alive.
                                            boolean hasP2 = activePlayerIndex2 != -1 && playerTeam.get(activePlayerIndex2).currentHp > 0;
                                            if (hasP2) {
                                                this.selectingForP2 = true;
                                                this.currentMenu = DSMenu.MOVE_SELECT;
                                            } else {
                                                // A null second move and a -1 target mean the second
                                                // player Pokémon takes no action this round.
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
                if (rx >= -40 && rx <= 40 && ry >= 155 && ry <= 180) {
                    // Back from the second Pokémon's target returns to its move list. Back from
                    // the first Pokémon's target returns to the first move list.
                    if (this.currentMenu == DSMenu.TARGET_SELECT_P2) {
                        this.currentMenu = DSMenu.MOVE_SELECT;
                    } else {
                        this.currentMenu = DSMenu.MOVE_SELECT;
                        this.selectingForP2 = false;
                    }
                    return true;
                }
                int targetIdx = -1;
                if (rx >= -100 && rx <= 100) {
                    if (ry >= 45 && ry <= 85) {
                        targetIdx = 0;
                    } else if (ry >= 95 && ry <= 135) {
                        // The lower target row counts only while the second opponent is alive;
                        // otherwise a tap there does nothing.
                        NpcBattleEngine.NpcPokemonConfig op2Check = (isDoubleBattle && activeOpponentIndex2 != -1) ? opponentTeam.get(activeOpponentIndex2) : null;
                        if (op2Check != null && op2Check.currentHp > 0) {
                            targetIdx = 1;
                        }
                    }
                }
                if (targetIdx != -1) {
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
                            // Both choices are sent only if two requests are still pending; either
                            // way the menu returns to main.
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
                // Cancel is offered only when no active player Pokémon has fainted, so a faint
                // forces a replacement to be picked.
                boolean canCancelVal = (getPlayerActive().currentHp > 0) && (!isDoubleBattle || activePlayerIndex2 == -1 || playerTeam.get(activePlayerIndex2).currentHp > 0);
                if (canCancelVal && rx >= -40 && rx <= 40 && ry >= 172 && ry <= 192) {
                    this.currentMenu = DSMenu.MAIN;
                    return true;
                }
                int slotIdx = -1;
                // Party slots are two columns of three rows, numbered left to right: 0 and 1, then
                // 2 and 3, then 4 and 5. Slots past the team size are ignored.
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
                    // Fainted Pokémon and those already on the field cannot be sent in.
                    if (p.currentHp > 0 && slotIdx != activePlayerIndex && slotIdx != activePlayerIndex2) {
                        if (isRealBattle) {
                            if (latestRealBattleState != null && !latestRealBattleState.pendingRequests.isEmpty()) {
                                // In a real battle a switch always answers the first pending
                                // request, the one for the first player slot.
                                PokeventCobblemonBridge.submitSwitchChoice(latestRealBattleState.pendingRequests.get(0).rawRequest, p.uuid);
                            }
                            this.currentMenu = DSMenu.MAIN;
                            return true;
                        } else {
                            NpcBattleEngine.NpcPokemonConfig pOld = getPlayerActive();
                            boolean isEnVal = isEn();
                            // Replacing a fainted Pokémon is free: only the switch-in is queued
                            // and the opponents do not act.
                            if (pOld.currentHp <= 0) {
                                eventQueue.add(BattleEvent.switchIn("player1", slotIdx, isEnVal ? "Go! " + translateSpecies(p.species) + "!" : "En avant, " + translateSpecies(p.species) + " !"));
                                isProcessingQueue = true;
                                return true;
                            } else if (isDoubleBattle && activePlayerIndex2 != -1 && playerTeam.get(activePlayerIndex2).currentHp <= 0) {
                                eventQueue.add(BattleEvent.switchIn("player2", slotIdx, isEnVal ? "Go! " + translateSpecies(p.species) + "!" : "En avant, " + translateSpecies(p.species) + " !"));
                                isProcessingQueue = true;
                                return true;
                            } else {
                                // A voluntary switch costs the turn. Old events are dropped, the
                                // withdraw must come before the switch-in, and then the opponents
                                // attack.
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

                                // Damage is worked out on this copy of every Pokémon's current HP,
                                // keyed by its config object. The real values change only as the
                                // queued events play back.
                                Map<NpcBattleEngine.NpcPokemonConfig, Integer> simulatedHps = new HashMap<>();
                                for (NpcBattleEngine.NpcPokemonConfig pk : playerTeam) simulatedHps.put(pk, pk.currentHp);
                                for (NpcBattleEngine.NpcPokemonConfig pk : opponentTeam) simulatedHps.put(pk, pk.currentHp);

                                // The opponents' attacks are resolved against the incoming
                                // Pokémon. Mapping "player1" to it makes damage land on p rather
                                // than on the one being withdrawn, even though the switch-in event
                                // has not played yet.
                                Map<String, NpcBattleEngine.NpcPokemonConfig> activeOverrides = new HashMap<>();
                                activeOverrides.put("player1", p);
                                for (Combatant c : list) {
                                    executeCombatantAction(c, simulatedHps, isEnVal, activeOverrides);
                                    // Once the incoming Pokémon is down, the remaining opponents
                                    // do not act this turn.
                                    if (simulatedHps.getOrDefault(p, 0) <= 0) break;
                                }

                                // Recoil and recovery always run for the incoming Pokémon and the
                                // first opponent. The second opponent gets them only if it
                                // survived the simulation.
                                applyRecoilAndRecoverySim(p, "player1", simulatedHps);
                                applyRecoilAndRecoverySim(o1, "opponent1", simulatedHps);
                                if (o2 != null && simulatedHps.getOrDefault(o2, 0) > 0) {
                                    applyRecoilAndRecoverySim(o2, "opponent2", simulatedHps);
                                }
                                // Faint replacements and the end-of-battle check come after all
                                // damage, so they see the final simulated HP.
                                simulateFaintStateReplacements(simulatedHps);
                                simulateEndBattleCheck(simulatedHps);

                                // Input stays blocked until the queued events have played.
                                isProcessingQueue = true;
                                return true;
                            }
                        }
                    }
                }
                break;

            case BAG_SELECT:
                if (rx >= -40 && rx <= 40 && ry >= 170 && ry <= 192) {
                    this.currentMenu = DSMenu.MAIN;
                    return true;
                }
                String selectedBall = null;
                // Four ball rows from top to bottom: standard, super, hyper, master.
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

}
