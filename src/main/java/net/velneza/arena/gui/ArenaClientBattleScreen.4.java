package net.velneza.arena.gui;
import java.util.ArrayDeque;
import java.util.Map;
import java.util.Queue;
import java.util.Random;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.velneza.arena.NpcBattleEngine;
import net.minecraft.class_437;

@Environment(EnvType.CLIENT)
public class ArenaClientBattleScreen extends class_437 {

    /**
     * Events are appended in the order they happen, so this queue's order is the order the turn is
     * shown.
     */
    private final Queue<BattleEvent> eventQueue = new ArrayDeque<>();

    /**
     * One queued action. The id's prefix, "player" or "opponent", decides which side the combatant
     * is on. Move and target are fixed when the action is built and may be redirected when it
     * runs.
     */
    private static class Combatant {
        final NpcBattleEngine.NpcPokemonConfig poke;
        final String id;
        final String move;
        final String targetId;
        Combatant(NpcBattleEngine.NpcPokemonConfig poke, String id, String move, String targetId) {
            this.poke = poke;
            this.id = id;
            this.move = move;
            this.targetId = targetId;
        }
    }

    /*
     * Resolves one combatant's turn in a simulated battle: status effects, protection, stat changes,
     * healing and damage, each queued as a battle event.
     */
    private void executeCombatantAction(Combatant c, Map<NpcBattleEngine.NpcPokemonConfig, Integer> simulatedHps, boolean isEn, Map<String, NpcBattleEngine.NpcPokemonConfig> activeOverrides) {
        if (simulatedHps.getOrDefault(c.poke, 0) <= 0) return;
        String attackerName = translateSpecies(c.poke.species);

        // Check status condition penalties
        if ("SLP".equals(c.poke.status)) {
            // The counter is decremented before it is checked. Rest's 3 gives two skipped turns,
            // then the combatant wakes and acts on the third (3→2 skip, 2→1 skip, 1→0 wake). Sleep
            // Powder's 2–4 gives 1–3 skipped turns, and Yawn's 2 gives one.
            c.poke.statusTurns--;
            if (c.poke.statusTurns > 0) {
                eventQueue.add(BattleEvent.text(isEn ? attackerName + " is fast asleep!" : attackerName + " dort profondément !"));
                return;
            } else {
                c.poke.status = "NONE";
                eventQueue.add(BattleEvent.text(isEn ? attackerName + " woke up!" : attackerName + " s'est réveillé !"));
            }
        } else if ("FRZ".equals(c.poke.status)) {
            // A frozen combatant that thaws (20%) still acts this turn. Otherwise it loses the
            // whole turn.
            if (new Random().nextDouble() < 0.2) {
                // 20% thaw out chance
                c.poke.status = "NONE";
                eventQueue.add(BattleEvent.text(isEn ? attackerName + " thawed out!" : attackerName + " a dégelé !"));
            } else {
                eventQueue.add(BattleEvent.text(isEn ? attackerName + " is frozen solid!" : attackerName + " est complètement gelé !"));
                return;
            }
        } else if ("PAR".equals(c.poke.status)) {
            // Paralysis never clears here. It only costs the turn on 25% of rolls.
            if (new Random().nextDouble() < 0.25) {
                eventQueue.add(BattleEvent.text(isEn ? attackerName + " is fully paralyzed! It can't move!" : attackerName + " est complètement paralysé ! Il ne peut pas bouger !"));
                return;
            }
        }

        // Protection handling
        boolean isProtectMove = c.move.toLowerCase().trim().contains("protect") || c.move.toLowerCase().trim().contains("abri");
        if (isProtectMove) {
            eventQueue.add(BattleEvent.text(isEn ? (c.id.startsWith("opponent") ? "Opponent " : "") + attackerName + " uses Protect!" : (c.id.startsWith("opponent") ? "L'adversaire " : "") + attackerName + " utilise Abri !"));
            // Worked values: a count of 0 gives 1.0, 1 gives 0.5 and 2 gives 0.25. A success
            // raises the count and a failure resets it to 0.
            double protectChance = 1.0 / (1 << c.poke.protectConsecutive); // 1.0, 0.5, 0.25, ...
            if (new Random().nextDouble() < protectChance) {
                c.poke.isProtected = true;
                c.poke.protectConsecutive++;
                eventQueue.add(BattleEvent.text(isEn ? attackerName + " protected itself!" : attackerName + " se protège !"));
            } else {
                c.poke.protectConsecutive = 0;
                eventQueue.add(BattleEvent.text(isEn ? "But it failed!" : "Mais cela a échoué !"));
            }
            // Protect uses up the turn. It skips targeting, the accuracy roll and damage.
            return;
        } else {
            // Any other move breaks the Protect chain, so the next Protect starts again at full
            // chance.
            c.poke.protectConsecutive = 0; // reset if used non-protect move
        }

        // Dynamic Retargeting
        String targetId = c.targetId;
        // activeOverrides, which may be null, take priority over getPokemonById for a slot id. A
        // combatant missing from simulatedHps counts as fainted.
        NpcBattleEngine.NpcPokemonConfig defender = activeOverrides != null && activeOverrides.containsKey(targetId) ? activeOverrides.get(targetId) : getPokemonById(targetId);
        if (defender == null || simulatedHps.getOrDefault(defender, 0) <= 0) {
            // Target is missing or fainted: retarget to the other slot of that camp
            String otherId;
            // The replacement side comes from the attacker's prefix, not the target's. A player
            // attacker always redirects to an opponent slot, taking whichever of opponent1 or
            // opponent2 was not the original target.
            if (c.id.startsWith("player")) {
                otherId = targetId.equals("opponent1") ? "opponent2" : "opponent1";
            } else {
                otherId = targetId.equals("player1") ? "player2" : "player1";
            }
            defender = activeOverrides != null && activeOverrides.containsKey(otherId) ? activeOverrides.get(otherId) : getPokemonById(otherId);
            targetId = otherId;
        }
        // If both slots on that side are empty or fainted, the turn ends with no announcement and
        // no event.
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

        // Protection blocks status and damaging moves alike, after the move is announced.
        // isProtected is not cleared here.
        if (defender.isProtected) {
            eventQueue.add(BattleEvent.text(isEn ? defenderName + " protected itself!" : defenderName + " s'est protégé !"));
            return;
        }

        // An accuracy of 100 or more skips the roll. For 85, nextInt(100) values 85–99 miss, which
        // is 15%.
        int accuracy = NpcBattleEngine.getMoveAccuracy(c.move);
        if (accuracy < 100) {
            if (new Random().nextInt(100) >= accuracy) {
                eventQueue.add(BattleEvent.text(isEn ? "But the attack missed!" : "Mais l'attaque a échoué !"));
                return;
            }
        }

        boolean isStatusMove = "status".equals(NpcBattleEngine.getMoveCategory(c.move));
        if (isStatusMove) {
            String cleanMove = c.move.toLowerCase().trim();
            // These are exact, lower-cased matches that include French and unaccented spellings.
            // Only listed names are animated on the attacker itself.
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

            // Self-targeted moves send an attack event from the attacker to itself, so the
            // animation plays on the user.
            String actualTarget = selfTarget ? c.id : targetId;
            eventQueue.add(BattleEvent.attack(c.id, actualTarget, c.move));

            // Status / Buff move handling
            if (cleanMove.equals("swords dance") || cleanMove.equals("danse-lames") || cleanMove.equals("danse lames")) {
                int stage = c.poke.statStages.getOrDefault("attack", 0);
                if (stage >= 6) {
                    eventQueue.add(BattleEvent.text(isEn ? attackerName + "'s Attack won't go any higher!" : "L'Attaque de " + attackerName + " ne peut plus augmenter !"));
                } else {
                    // +2 capped at 6. For example, stage 5 becomes 6 and the "sharply rose" text
                    // is still shown.
                    c.poke.statStages.put("attack", Math.min(6, stage + 2));
                    eventQueue.add(BattleEvent.text(isEn ? attackerName + "'s Attack sharply rose!" : "L'Attaque de " + attackerName + " augmente beaucoup !"));
                }
            } else if (cleanMove.equals("dragon dance") || cleanMove.equals("danse draco")) {
                int atkStage = c.poke.statStages.getOrDefault("attack", 0);
                int spdStage = c.poke.statStages.getOrDefault("speed", 0);
                // Each stat is capped on its own. The "rose" message is shown even when both stats
                // are already at 6.
                if (atkStage < 6) c.poke.statStages.put("attack", atkStage + 1);
                if (spdStage < 6) c.poke.statStages.put("speed", spdStage + 1);
                eventQueue.add(BattleEvent.text(isEn ? attackerName + "'s Attack and Speed rose!" : "L'Attaque et la Vitesse de " + attackerName + " augmentent !"));
            } else if (cleanMove.equals("recover") || cleanMove.equals("soin")) {
                // Integer division: maxHp 101 heals 50. newHp is capped at maxHp, but the event's
                // amount stays the full nominal heal. For example, maxHp 100 at 80 HP gives newHp
                // 100 and an amount of -50.
                int healAmount = c.poke.maxHp / 2;
                int newHp = Math.min(c.poke.maxHp, simulatedHps.getOrDefault(c.poke, 0) + healAmount);
                simulatedHps.put(c.poke, newHp);
                // A DAMAGE event with a negative amount, from the user to itself, stands for
                // healing.
                eventQueue.add(new BattleEvent(BattleEvent.Type.DAMAGE, null, c.id, c.id, -healAmount, newHp, c.move));
                eventQueue.add(BattleEvent.text(isEn ? attackerName + " recovered HP!" : attackerName + " a récupéré des PV !"));
            } else if (cleanMove.equals("roost") || cleanMove.equals("atterrissage") || cleanMove.equals("soft-boiled") || cleanMove.equals("softboiled") || cleanMove.equals("e-coque") || cleanMove.equals("ecoque")) {
                int healAmount = c.poke.maxHp / 2;
                int newHp = Math.min(c.poke.maxHp, simulatedHps.getOrDefault(c.poke, 0) + healAmount);
                simulatedHps.put(c.poke, newHp);
                eventQueue.add(new BattleEvent(BattleEvent.Type.DAMAGE, null, c.id, c.id, -healAmount, newHp, c.move));
                eventQueue.add(BattleEvent.text(isEn ? attackerName + " recovered HP!" : attackerName + " a récupéré des PV !"));
            } else if (cleanMove.equals("rest") || cleanMove.equals("repos")) {
                // Rest restores exactly the missing HP and replaces any existing status with sleep
                // for 3 counted turns.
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
                int defStage = c.poke.statStages.getOrDefault("defense", 0);
                int spdefStage = c.poke.statStages.getOrDefault("spdef", 0);
                if (defStage < 6) c.poke.statStages.put("defense", defStage + 1);
                if (spdefStage < 6) c.poke.statStages.put("spdef", spdefStage + 1);
                eventQueue.add(BattleEvent.text(isEn ? attackerName + "'s Evasiveness rose!" : "L'Esquive de " + attackerName + " augmente !"));
            } else if (cleanMove.contains("growl") || cleanMove.contains("rugissement")) {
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
                // Every status-inflicting branch fails on a target that already has any status
                // other than "NONE".
                if (!"NONE".equals(defender.status)) {
                    eventQueue.add(BattleEvent.text(isEn ? "But it failed!" : "Mais cela a échoué !"));
                } else {
                    defender.status = "SLP";
                    defender.statusTurns = 2 + new Random().nextInt(3); // 2 to 4 status turns
                    eventQueue.add(BattleEvent.text(isEn ? defenderName + " fell asleep!" : defenderName + " s'est endormi !"));
                }
            } else if (cleanMove.contains("stun spore") || cleanMove.contains("para-spore") || cleanMove.contains("para spore")) {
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
                    defender.status = "SLP";
                    defender.statusTurns = 2;
                    eventQueue.add(BattleEvent.text(isEn ? defenderName + " became drowsy!" : defenderName + " commence à somnoler !"));
                }
            } else {
                // Unknown status move
                eventQueue.add(BattleEvent.text(isEn ? "But it failed!" : "Mais cela a échoué !"));
            }
            // Status moves never deal damage, so they never reach the effectiveness or faint
            // messages.
            return;
        }

        eventQueue.add(BattleEvent.attack(c.id, targetId, c.move));
        int damage = NpcBattleEngine.calculateDamage(c.poke, defender, c.move);
        // HP is floored at 0. The map is updated before events are queued, so later combatants
        // this turn see the fainted defender and retarget.
        int defenderNewHp = Math.max(0, simulatedHps.getOrDefault(defender, 0) - damage);
        simulatedHps.put(defender, defenderNewHp);
        eventQueue.add(BattleEvent.damage(c.id, targetId, damage, defenderNewHp, c.move));

        // Check effectiveness message
        double mult = NpcBattleEngine.getEffectiveness(NpcBattleEngine.getMoveType(c.move), defender.types);
        // Multipliers of 2 and 4 print "super effective", 0.25 prints "not very effective" and 0
        // prints "doesn't affect". Values of 0.5 and 1 print nothing.
        if (mult > 1.5) {
            eventQueue.add(BattleEvent.text(isEn ? "It's super effective!" : "C'est super efficace !"));
        } else if (mult < 0.5 && mult > 0.0) {
            eventQueue.add(BattleEvent.text(isEn ? "It's not very effective..." : "Ce n'est pas très efficace..."));
        } else if (mult == 0.0) {
            eventQueue.add(BattleEvent.text(isEn ? "It doesn't affect " + defenderName + "..." : "Ça n'affecte pas " + defenderName + "..."));
        }

        // targetId may already be the redirected slot, so the faint event names the combatant
        // actually hit.
        if (defenderNewHp <= 0) {
            String msg = targetId.startsWith("opponent")
                    ? (isEn ? "Opponent " + defenderName + " fainted!" : "L'adversaire " + defenderName + " est K.O. !")
                    : (isEn ? defenderName + " fainted!" : defenderName + " est K.O. !");
            eventQueue.add(BattleEvent.faint(targetId, msg));
        }
    }

}
