package net.velneza.arena.gui;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import java.net.URI;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.Random;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.velneza.arena.ArenaQuestStep;
import net.velneza.arena.NpcBattleEngine;
import net.velneza.arena.NpcBattleEngine.NpcPokemonConfig;
import net.velneza.arena.NpcBattleEngine.NpcTrainerConfig;
import net.velneza.config.VelneZaConfig;
import net.velneza.pokeadventure.PokeAdventureSafariScreen;
import net.velneza.util.VelneZaHttpRequests;
import net.velneza.util.SharedHttpClient;
import net.minecraft.class_310;
import net.minecraft.class_3414;
import net.minecraft.class_437;

@Environment(EnvType.CLIENT)
public class ArenaClientBattleScreen extends class_437 {

    private class_437 parentScreen;
    private final String trainerName;
    private final NpcTrainerConfig trainerConfig;
    private final ArenaQuestStep questStep;
    private final List<NpcPokemonConfig> playerTeam;
    private final List<NpcPokemonConfig> opponentTeam;
    private int activePlayerIndex = 0;
    private int activePlayerIndex2 = -1;
    private int activeOpponentIndex = 0;
    private int activeOpponentIndex2 = -1;
    private boolean isDoubleBattle = false;
    private boolean battleFinished = false;
    private boolean playerWon = false;

    private final Queue<BattleEvent> eventQueue = new ArrayDeque<>();
    private boolean isProcessingQueue = false;
    public final List<String> safariTeamIds = new ArrayList<>();
    public boolean isSafariWildBattle = false;

    private static class Combatant {
        final NpcPokemonConfig poke;
        final String id;
        final String move;
        final String targetId;

        Combatant(NpcPokemonConfig poke, String id, String move, String targetId) {
            this.poke = poke;
            this.id = id;
            this.move = move;
            this.targetId = targetId;
        }
    }

    private void applyRecoilAndRecoverySim(NpcPokemonConfig p, String id,
            Map<NpcPokemonConfig, Integer> simulatedHps) {
        if (p == null)
            return;
        int currentSimHp = simulatedHps.getOrDefault(p, 0);
        if (currentSimHp <= 0)
            return;

        boolean isEn = isEn();

        if ("Life Orb".equalsIgnoreCase(p.heldItem)) {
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

    private void applyStatusDamageSim(NpcPokemonConfig p, String id,
            Map<NpcPokemonConfig, Integer> simulatedHps) {
        if (p == null)
            return;
        int currentSimHp = simulatedHps.getOrDefault(p, 0);
        if (currentSimHp <= 0)
            return;

        boolean isEn = isEn();

        if ("BRN".equals(p.status)) {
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
                    tempActiveOpponent2 = -1;
                }
            }
        }
    }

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
        if (!playerAlive) {
            eventQueue.add(new BattleEvent(BattleEvent.Type.END_BATTLE, "DEFAITE", null, null, 0, 0, null));
        } else if (!opponentAlive) {
            eventQueue.add(new BattleEvent(BattleEvent.Type.END_BATTLE, "VICTOIRE", null, null, 0, 0, null));
        }
    }

    private boolean isTrainerBattle() {
        if (parentScreen instanceof PokeAdventureSafariScreen) {
            return false;
        }
        return trainerConfig != null || (questStep != null && "TRAINER".equalsIgnoreCase(questStep.type));
    }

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

    private void awardExperienceAndQueueEnd() {
        NpcPokemonConfig playerActive = getPlayerActive();
        NpcPokemonConfig enemy = getOpponentActive();
        if (playerActive != null && enemy != null) {
            int xpGained = Math.max(35, (enemy.level * 25) + 40);
            int oldLevel = playerActive.level;
            playerActive.exp += xpGained;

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
        eventQueue.add(new BattleEvent(BattleEvent.Type.END_BATTLE, "VICTOIRE", null, null, 0, 0, null));
        isProcessingQueue = true;
    }

    public String safariPlayerUuid = null;

    private void saveTeamHpToBackend() {
        if (safariPlayerUuid == null || playerTeam == null || safariTeamIds.isEmpty())
            return;
        String backendUrl = VelneZaConfig.getResolvedBackendUrl();

        // Un objet { pokemon_id, current_hp } par Pokémon de l'équipe ayant un identifiant
        JsonArray teamArray = new JsonArray();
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
            if (!isTrainerBattle()) {
                awardExperienceAndQueueEnd();
            } else {
                eventQueue.add(new BattleEvent(BattleEvent.Type.END_BATTLE, "VICTOIRE", null, null, 0, 0, null));
                isProcessingQueue = true;
            }
        }
    }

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
        if (possibleMoves.isEmpty())
            possibleMoves.addAll(opponent.moves);
        int lvl = trainerConfig.aiLevel;
        Random rand = new Random();
        if (lvl == 1)
            return possibleMoves.get(rand.nextInt(possibleMoves.size()));

        List<String> effectiveMoves = new ArrayList<>();
        List<String> regularMoves = new ArrayList<>();
        for (String m : possibleMoves) {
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

}
