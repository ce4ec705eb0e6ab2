/*
 * Keeps the client's copy of the player's quest progression and derives everything the phone UI
 * and notifications need from it. Backend responses go through updateFromResponse, which replaces
 * the static cachedQuests list, compares it with the previous snapshot to raise progress or
 * completion notices, and then runs checkAndApplyAutoTrack to pick the tracked quest. Live
 * EPHEMERAL_QUEST_PROGRESS social events are hopped onto the client thread and merged by
 * applyEphemeralUpdates. refreshAfterEphemeralEvent schedules delayed refetches that a newer call
 * or reset cancels through a shared sequence counter. While an arena trial is running,
 * getTrackedQuest builds a quest on the fly from arena data instead of reading the cache.
 */
package net.velneza.client.phone;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;

import net.velneza.arena.ArenaManager;
import net.velneza.arena.ArenaQuestStep;
import net.velneza.arena.StructureLocalizedText;
import net.velneza.arena.StructureTrainerObjective;
import net.velneza.client.quest.EphemeralBonusTracker;
import net.velneza.client.quest.QuestNotificationPolicy;
import net.velneza.client.quest.QuestNotifier;
import net.velneza.client.session.SessionManager;
import net.velneza.items.ItemBackendClient;
import net.velneza.network.BackendSync;
import net.velneza.npc.NpcCache;
import net.velneza.npc.NpcData;
import net.velneza.util.LanguageUtil;
import net.velneza.world.WorldObjectCache;
import net.velneza.world.WorldObjectData;
import net.minecraft.class_310;
import net.minecraft.class_327;

public class QuestManager {
    /**
     * Quest objects are immutable, so every change swaps a whole entry; the copy-on-write list
     * lets UI code iterate while another thread replaces entries, without
     * ConcurrentModificationException.
     */
    private static final CopyOnWriteArrayList<Quest> cachedQuests = new CopyOnWriteArrayList<>();
    /**
     * Set from the backend's tracked_quest_id, by the auto-track pass, or by setTrackedQuestId;
     * null means nothing is tracked.
     */
    private static String trackedQuestId = null;
    private static boolean autoTrackEnabled = false;
    private static long lastRefresh = 0;
    /**
     * Milliseconds; a non-forced refreshQuests call within this window of the previous one sends
     * no request.
     */
    private static final long REFRESH_COOLDOWN = 10000; // 10 seconds
    /**
     * Generation counter for delayed ephemeral refreshes: each new refreshAfterEphemeralEvent and
     * each reset increments it, and a scheduled refresh acts only while its captured value is
     * still current.
     */
    private static final AtomicLong EPHEMERAL_REFRESH_SEQUENCE = new AtomicLong();
    /**
     * False until the first response has been applied, so the first load after startup or reset
     * has no previous snapshot and raises no progress notifications.
     */
    private static boolean questSnapshotInitialized = false;

    static {
        // Registered once when the class loads; it listens for every social event and keeps only
        // those typed EPHEMERAL_QUEST_PROGRESS whose payload carries an "updates" JSON array.
        ItemBackendClient.get().onSocialEvent(event -> {
            if (event == null
                    || !"EPHEMERAL_QUEST_PROGRESS".equals(event.type)
                    || event.payload == null
                    || !event.payload.has("updates")
                    || !event.payload.get("updates").isJsonArray()) {
                return;
            }
            java.util.List<BackendSync.EphemeralQuestUpdate> updates = new ArrayList<>();
            for (com.google.gson.JsonElement element : event.payload.getAsJsonArray("updates")) {
                // Each array element is parsed on its own, so a non-object or malformed entry is
                // dropped without discarding the rest of the batch.
                if (!element.isJsonObject()) continue;
                try {
                    updates.add(new com.google.gson.Gson()
                            .fromJson(element, BackendSync.EphemeralQuestUpdate.class));
                } catch (Exception ignored) {
                }
            }
            // Updates are applied only when an authenticated UUID exists; that UUID is later
            // compared with each update's player_uuid to drop updates meant for other players.
            String uuid = SessionManager.getAuthenticatedPlayerUuid();
            class_310 client = class_310.method_1551();
            if (client != null && uuid != null && !uuid.isBlank()) {
                // The listener may run off the client thread, so the cache change and any
                // notifications are queued onto the client's executor.
                client.execute(() -> applyEphemeralUpdates(uuid, updates));
            }
        });
    }

    /**
     * Returns all quest state to its startup values; the sequence increment makes any ephemeral
     * refresh still in flight discard its result.
     */
    public static void reset() {
        cachedQuests.clear();
        trackedQuestId = null;
        autoTrackEnabled = false;
        lastRefresh = 0;
        questSnapshotInitialized = false;
        EPHEMERAL_REFRESH_SEQUENCE.incrementAndGet();
    }

    /**
     * Exact, case-sensitive match on "main"; claimed quests are left out.
     */
    public static List<Quest> getMainQuests() {
        List<Quest> result = new ArrayList<>();
        for (Quest q : cachedQuests) {
            if ("main".equals(q.questType) && !q.claimed) result.add(q);
        }
        return result;
    }

    /**
     * Matches by id across every quest type, not only main quests; id must be non-null because
     * equals is called on it.
     */
    public static Quest getMainQuest(String id) {
        for (Quest q : cachedQuests) {
            if (id.equals(q.id)) return q;
        }
        return null;
    }

    /**
     * Same filter as getMainQuests but for the exact type "secondary".
     */
    public static List<Quest> getSecondaryQuests() {
        List<Quest> result = new ArrayList<>();
        for (Quest q : cachedQuests) {
            if ("secondary".equals(q.questType) && !q.claimed) result.add(q);
        }
        return result;
    }

    /**
     * During an arena trial, as flagged by LeagueSideMenuScreen's static fields, the tracked quest
     * is built fresh on each call: from the loaded ArenaDefinition when ArenaManager.activeArena
     * is set, otherwise from the hard-coded legacy trial for the arena id.
     */
    public static Quest getTrackedQuest() {
        if (net.velneza.client.gui.LeagueSideMenuScreen.enEpreuve && net.velneza.client.gui.LeagueSideMenuScreen.activeArenaId != null && !net.velneza.client.gui.LeagueSideMenuScreen.activeArenaId.isEmpty()) {
            String activeId = net.velneza.client.gui.LeagueSideMenuScreen.activeArenaId;
            if (ArenaManager.activeArena != null) {
                return getArenaDynamicQuest();
            }
            return getLegacyArenaDynamicQuest(activeId);
        }
        if (trackedQuestId == null) return null;
        for (Quest q : cachedQuests) {
            if (trackedQuestId.equals(q.id)) return q;
        }
        return null;
    }

    /**
     * Orders arena steps with Kahn's algorithm over nextNodeIds, breaking ties by each step's
     * order field. Example: A(order 0) leads to B(order 2) and C(order 1) → result A, C, B. A step
     * with several parents is released only after every parent has been emitted.
     */
    private static List<ArenaQuestStep> sortStepsTopologically(List<ArenaQuestStep> steps) {
        java.util.Map<String, List<ArenaQuestStep>> adj = new java.util.HashMap<>();
        java.util.Map<String, Integer> inDegree = new java.util.HashMap<>();
        java.util.Map<String, ArenaQuestStep> stepMap = new java.util.HashMap<>();

        for (ArenaQuestStep step : steps) {
            String id = step.stepId.toString();
            stepMap.put(id, step);
            adj.put(id, new ArrayList<>());
            inDegree.put(id, 0);
        }

        for (ArenaQuestStep step : steps) {
            String id = step.stepId.toString();
            if (step.nextNodeIds != null) {
                for (String childId : step.nextNodeIds) {
                    // Links to ids that are not in this arena's step list are ignored and add
                    // nothing to in-degree.
                    if (stepMap.containsKey(childId)) {
                        adj.get(id).add(stepMap.get(childId));
                        inDegree.put(childId, inDegree.get(childId) + 1);
                    }
                }
            }
        }

        List<ArenaQuestStep> roots = new ArrayList<>();
        for (ArenaQuestStep s : steps) {
            // Roots are the steps that no other listed step points to; they are queued first,
            // lowest order first.
            if (inDegree.get(s.stepId.toString()) == 0) {
                roots.add(s);
            }
        }
        roots.sort(java.util.Comparator.comparingInt(s -> s.order));

        List<ArenaQuestStep> result = new ArrayList<>();
        // The FIFO queue makes the walk breadth-first, so siblings come before the children of
        // either sibling.
        java.util.Queue<ArenaQuestStep> queue = new java.util.LinkedList<>(roots);

        while (!queue.isEmpty()) {
            ArenaQuestStep curr = queue.poll();
            result.add(curr);
            String currId = curr.stepId.toString();
            List<ArenaQuestStep> children = adj.get(currId);
            if (children != null) {
                children.sort(java.util.Comparator.comparingInt(s -> s.order));
                for (ArenaQuestStep child : children) {
                    String childId = child.stepId.toString();
                    // The child is queued only when its last remaining parent has been emitted,
                    // which keeps join steps after all of their branches.
                    inDegree.put(childId, inDegree.get(childId) - 1);
                    if (inDegree.get(childId) == 0) {
                        queue.add(child);
                    }
                }
            }
        }

        // Steps inside a cycle never reach in-degree zero; they are appended afterwards in their
        // original list order, so every step still appears once.
        if (result.size() < steps.size()) {
            for (ArenaQuestStep s : steps) {
                if (!result.contains(s)) {
                    result.add(s);
                }
            }
        }
        return result;
    }

    /**
     * Turns ArenaManager.activeArena into a Quest with one single-goal Step per visible step.
     * progress is the position of the first visible step that is active but not done, so
     * getCurrentStep and the HUD point at it. Example: visible steps [done, active, locked] →
     * progress 1, goal 3.
     */
    public static Quest getArenaDynamicQuest() {
        net.velneza.arena.ArenaDefinition active = net.velneza.arena.ArenaManager.activeArena;
        if (active == null) {
            return null;
        }
        boolean isEn = net.velneza.util.LanguageUtil.isEnglish();
        // A blank display name falls back to a generic trial title in the current language.
        String name = active.displayName().isBlank() ? (isEn ? "Arena Trial" : "Épreuve d'Arène") : active.displayName();
        String description = active.displayDescription();
        
        List<Step> steps = new ArrayList<>();
        int goal = 0;
        
        List<ArenaQuestStep> sortedSteps = sortStepsTopologically(active.questSteps);
        // Counts hidden TRIGGER, EVENT_ZONE and CINEMATIC steps too, so an arena holding only
        // START plus one trigger is not "single node" and its START step is hidden.
        boolean isSingleNode = sortedSteps.size() <= 1;
        
        // Count trainers and defeated trainers for the trainer objective text
        int totalTrainers = 0;
        int defeatedTrainers = 0;
        // Totals cover every sorted step of type TRAINER_BATTLE, including any that the label
        // filter below later hides; StructureTrainerObjective uses them for its counter.
        for (ArenaQuestStep s : sortedSteps) {
            if ("TRAINER_BATTLE".equalsIgnoreCase(s.type)) {
                totalTrainers++;
                if (net.velneza.arena.ArenaAttemptState.isStepDone(s.stepId.toString())) {
                    defeatedTrainers++;
                }
            }
        }
        
        int firstUncompletedIndex = -1;
        
        int index = 0;
        for (ArenaQuestStep s : sortedSteps) {
            // Scripting nodes never appear in the list shown to the player.
            if ("TRIGGER".equalsIgnoreCase(s.type) || "EVENT_ZONE".equalsIgnoreCase(s.type) || "CINEMATIC".equalsIgnoreCase(s.type)) {
                continue;
            }
            String lbl = s.label != null ? s.label.trim() : "";
            // Steps are also hidden by a case-insensitive label prefix, which catches trigger,
            // zone or cinematic nodes saved under another type.
            if (lbl.toLowerCase().startsWith("trigger") || lbl.toLowerCase().startsWith("zone") || lbl.toLowerCase().startsWith("cinematic") || lbl.toLowerCase().startsWith("cinématique")) {
                continue;
            }
            
            // START steps are hidden in multi-step sequences.
            // If the arena has only one single node, that node's task is displayed.
            boolean isStart = "START".equalsIgnoreCase(s.type);
            if (isStart && !isSingleNode) {
                continue;
            }
            
            // Completion comes from the current attempt's state; activity is decided by
            // ArenaManager for this arena definition.
            boolean isDone = net.velneza.arena.ArenaAttemptState.isStepDone(s.stepId.toString());
            boolean isActive = net.velneza.arena.ArenaManager.isStepActive(s, active);
            
            // firstUncompletedIndex is set to steps.size() before this step is added, so it equals
            // the step's position in the visible list.
            if (!isDone && isActive && firstUncompletedIndex == -1) {
                firstUncompletedIndex = steps.size();
            }
            
            // The fallback number counts only visible steps: the third shown step is "Step 3" even
            // if hidden steps came before it.
            String stepName = s.displayLabel(isEn).isBlank() ? (isEn ? "Step " : "Étape ") + (index + 1) : s.displayLabel(isEn);
            String stepDesc = "";
            
            Double x = null, y = null, z = null;
            String dim = "minecraft:overworld";
            // Initial radius guess before any target is resolved: 1.5 for NPC targets, 5
            // otherwise.
            double radius = s.targetNpcId != null && !s.targetNpcId.isEmpty() ? 1.5 : 5.0;
            boolean goToLoc = false;
            boolean circleOn = false;
            
            NpcData targetNpc = null;
            if (s.targetNpcId != null && !s.targetNpcId.isEmpty()) {
                // If the NPC is not in NpcCache, x, y and z stay null, so Step.hasLocation is
                // false and no marker or route is shown.
                targetNpc = NpcCache.getByNameOrId(s.targetNpcId);
                if (targetNpc != null) {
                    x = targetNpc.x; y = targetNpc.y; z = targetNpc.z; dim = targetNpc.dimension;
                    circleOn = true;
                    // Battle steps still get a circle around the trainer, but no go-to-location
                    // guidance.
                    goToLoc = !"TRAINER_BATTLE".equalsIgnoreCase(s.type) && !"FINAL_BATTLE".equalsIgnoreCase(s.type);
                    radius = 1.5;
                }
            } else if (s.targetWoId != null && !s.targetWoId.isEmpty()) {
                // World-object targets are used only when no NPC id is set; the NPC id always
                // takes precedence.
                WorldObjectData obj = WorldObjectCache.getByNameOrId(s.targetWoId);
                if (obj != null) {
                    x = obj.x; y = obj.y; z = obj.z; dim = obj.dimension;
                    circleOn = true;
                    // WORLD_INTERACT steps circle the object without route guidance; other types
                    // also get the route.
                    goToLoc = !"WORLD_INTERACT".equalsIgnoreCase(s.type);
                    radius = 5.0;
                }
            }
            
            // Adapt localizations for battle types
            if ("TRAINER_BATTLE".equalsIgnoreCase(s.type)) {
                // Trainer battle steps always take their name from StructureTrainerObjective,
                // which replaces any label or "Step n" fallback set above.
                stepName = StructureTrainerObjective.objective(
                        s,
                        targetNpc,
                        totalTrainers,
                        defeatedTrainers,
                        isEn
                );
            }

            // Override with custom config from completion condition JSON
            if (s.completionCondition != null && !s.completionCondition.isEmpty() && !isStart && !"TRAINER_BATTLE".equalsIgnoreCase(s.type)) {
                try {
                    net.velneza.arena.gui.ArenaStepObjectiveConfigScreen.ArenaStepCustomConfig customConf = new com.google.gson.Gson().fromJson(s.completionCondition, net.velneza.arena.gui.ArenaStepObjectiveConfigScreen.ArenaStepCustomConfig.class);
                    if (customConf != null) {
                        // Only a non-empty text in the current language replaces the step name;
                        // there is no fallback to the other language.
                        String descText = isEn ? customConf.textEn : customConf.textFr;
                        if (descText != null && !descText.isEmpty()) {
                            stepName = descText;
                        }
                        // Configured coordinates replace any NPC or world-object position,
                        // including its dimension and radius, and always enable go-to guidance.
                        if (customConf.hasCoords) {
                            x = customConf.destX; y = customConf.destY; z = customConf.destZ;
                            dim = customConf.destDimension;
                            radius = customConf.radius;
                            goToLoc = true;
                        }
                        if (customConf.npcName != null && !customConf.npcName.isEmpty()) {
                            // The NPC name is resolved in the current language and becomes the
                            // step description, not its name.
                            String npcName = StructureLocalizedText.resolve(customConf.npcName, customConf.npcNameEn, isEn);
                            stepDesc = isEn ? "Talk to " + npcName : "Parler à " + npcName;
                        }
                    }
                } catch (Exception ignored) {}
            }
            
            // The lone START step of a single-node arena gets its label, or a generic "complete
            // the trial" text when the label is blank.
            if (isStart && isSingleNode) {
                stepName = s.displayLabel(isEn).isBlank() ? (isEn ? "Complete the trial" : "Terminer l'épreuve") : s.displayLabel(isEn);
            }
            
            // A backend QuestStep is filled in so the same Step constructor serves arena steps and
            // backend steps.
            net.velneza.network.BackendSync.QuestStep qs = new net.velneza.network.BackendSync.QuestStep();
            qs.step_index = index;
            qs.name = stepName;
            qs.description = stepDesc;
            qs.goal = 1;
            qs.x = x;
            qs.y = y;
            qs.z = z;
            qs.dimension = dim;
            qs.radius = radius;
            qs.go_to_location = goToLoc;
            qs.circle_on = circleOn;
            
            Step engineStep = new Step(qs);
            // Step's constructor does not take an id, so the arena step id is attached afterwards;
            // the HUD can use it to link the row back to arena state.
            engineStep.stepId = s.stepId.toString();
            steps.add(engineStep);
            // goal and index grow together, so goal always equals the number of visible steps.
            goal++;
            index++;
        }
        
        // When every step is hidden, one placeholder step is added with a French-only name;
        // progress is then computed as steps.size(), so the quest shows 1/1 and isCompleted is
        // true.
        if (steps.isEmpty()) {
            net.velneza.network.BackendSync.QuestStep qs = new net.velneza.network.BackendSync.QuestStep();
            qs.step_index = 0;
            qs.name = "Terminer l'épreuve";
            qs.description = "";
            qs.goal = 1;
            steps.add(new Step(qs));
            goal = 1;
        }
        
        // With no step both active and undone, progress equals goal and isCompleted reports true,
        // even if locked steps remain.
        int progress = (firstUncompletedIndex != -1) ? firstUncompletedIndex : steps.size();
        
        // Fixed id "arena_active", no XP, type "main" and auto-track on, so UI filters treat it
        // like a main quest.
        return new Quest("arena_active", name, description, progress, goal, 0, "main", "arena", steps, true, name, description);
    }

    /**
     * Builds hard-coded trial quests for the older arena ids from flags in ArenaQuestState. Each
     * flag adds one to progress on its own, so progress counts passed checkpoints rather than a
     * contiguous prefix. The final step of each trial has no flag, so progress never reaches goal
     * here.
     */
    public static Quest getLegacyArenaDynamicQuest(String arenaId) {
        boolean isEn = net.velneza.util.LanguageUtil.isEnglish();
        // The default title capitalises what follows "arena_": "arena_feu" → substring "feu" → "F"
        // + "eu" → "Épreuve Feu"; other ids are used whole.
        String name = "Épreuve " + (arenaId.startsWith("arena_") ? arenaId.substring(6).substring(0, 1).toUpperCase() + arenaId.substring(7) : arenaId);
        String description = "Épreuve de l'Arène";
        List<Step> steps = new ArrayList<>();
        int progress = 0;
        int goal = 0;

        if ("arena_vol".equals(arenaId)) {
            name = isEn ? "Flying Trial" : "Épreuve Vol";

            net.velneza.network.BackendSync.QuestStep qs1 = new net.velneza.network.BackendSync.QuestStep();
            qs1.step_index = 0;
            qs1.name = isEn ? "Talk to the Flying Pokémon" : "Allez parler au pokemon vol";
            qs1.goal = 1;
            steps.add(new Step(qs1));
            // Vol: goal 3, and progress can reach at most 2 (NPC talked, all buttons found).
            if (net.velneza.client.ArenaQuestState.npcTalked) progress++;
            goal++;

            net.velneza.network.BackendSync.QuestStep qs2 = new net.velneza.network.BackendSync.QuestStep();
            qs2.step_index = 1;
            qs2.name = isEn ? "Find the 5 buttons" : "Trouver les 5 boutons";
            // The button counter appears only in the description; progress moves for this step
            // only once isQuestComplete reports true.
            qs2.description = isEn ? "Buttons found: " + net.velneza.client.ArenaQuestState.getButtonsFoundCount() + "/5" : "Boutons trouvés : " + net.velneza.client.ArenaQuestState.getButtonsFoundCount() + "/5";
            qs2.goal = 5;
            steps.add(new Step(qs2));
            if (net.velneza.client.ArenaQuestState.isQuestComplete()) progress++;
            goal++;

            net.velneza.network.BackendSync.QuestStep qs3 = new net.velneza.network.BackendSync.QuestStep();
            qs3.step_index = 2;
            qs3.name = isEn ? "Meet the Champion" : "Allez rencontrer le champion";
            qs3.goal = 1;
            steps.add(new Step(qs3));
            goal++;

        } else if ("arena_sol".equals(arenaId)) {
            name = isEn ? "Ground Trial" : "Épreuve Sol";

            net.velneza.network.BackendSync.QuestStep qs1 = new net.velneza.network.BackendSync.QuestStep();
            qs1.step_index = 0;
            qs1.name = isEn ? "Read the engravings at the temple entrance" : "Lire les gravures à l'entrée du temple ancien";
            steps.add(new Step(qs1));
            if (net.velneza.client.ArenaQuestState.solTableauRead) progress++;
            goal++;

            net.velneza.network.BackendSync.QuestStep qs2 = new net.velneza.network.BackendSync.QuestStep();
            qs2.step_index = 1;
            qs2.name = isEn ? "Talk to Teddiursa to start the trial" : "Parler à Teddiursa pour commencer l'épreuve";
            steps.add(new Step(qs2));
            if (net.velneza.client.ArenaQuestState.solNpcTalked) progress++;
            goal++;

            net.velneza.network.BackendSync.QuestStep qs3 = new net.velneza.network.BackendSync.QuestStep();
            qs3.step_index = 2;
            qs3.name = isEn ? "Trial of Dexterity: Choose your path" : "Épreuve de Dextérité : Choisissez votre chemin";
            steps.add(new Step(qs3));
            if (net.velneza.client.ArenaQuestState.solEnigmaViewed) progress++;
            goal++;

            net.velneza.network.BackendSync.QuestStep qs4 = new net.velneza.network.BackendSync.QuestStep();
            qs4.step_index = 3;
            // The fourth step's wording switches once solPathOpened is set, while its progress
            // depends on solVigilanceStarted.
            qs4.name = net.velneza.client.ArenaQuestState.solPathOpened 
                    ? (isEn ? "Trial of Wisdom: Continue your path" : "Épreuve de Sagesse : Continuer votre chemin") 
                    : (isEn ? "Trial of Wisdom: Decrypt the engravings" : "Épreuve de Sagesse : Décrypter les gravures");
            steps.add(new Step(qs4));
            if (net.velneza.client.ArenaQuestState.solVigilanceStarted) progress++;
            goal++;

            // The glyph counter shown in the name is the size of the found-glyph collection; the
            // step advances only with solGlyphPuzzleComplete.
            int found = net.velneza.client.ArenaQuestState.solGlyphsFound.size();
            net.velneza.network.BackendSync.QuestStep qs5 = new net.velneza.network.BackendSync.QuestStep();
            qs5.step_index = 4;
            qs5.name = isEn ? "Trial of Vigilance: Gather each glyph piece (" + found + "/5)" : "Épreuve de Vigilance : Rassembler chaque morceaux de glyph (" + found + "/5)";
            steps.add(new Step(qs5));
            if (net.velneza.client.ArenaQuestState.solGlyphPuzzleComplete) progress++;
            goal++;

            net.velneza.network.BackendSync.QuestStep qs6 = new net.velneza.network.BackendSync.QuestStep();
            qs6.step_index = 5;
            qs6.name = isEn ? "Enter the Pokémon's name in the book" : "Écrivez le nom du Pokémon dans le livre";
            steps.add(new Step(qs6));
            if (net.velneza.client.ArenaQuestState.solNameEntered) progress++;
            goal++;

            net.velneza.network.BackendSync.QuestStep qs7 = new net.velneza.network.BackendSync.QuestStep();
            qs7.step_index = 6;
            qs7.name = isEn ? "Check the source of the noise" : "Allez vérifier d'où provenait le bruit";
            steps.add(new Step(qs7));
            goal++;

        } else if ("arena_plante".equals(arenaId)) {
            name = isEn ? "Grass Trial" : "Épreuve Plante";

            net.velneza.network.BackendSync.QuestStep qs1 = new net.velneza.network.BackendSync.QuestStep();
            qs1.step_index = 0;
            qs1.name = isEn ? "Go talk to Ogerpon" : "Aller parler à Ogerpon";
            steps.add(new Step(qs1));
            if (net.velneza.client.ArenaQuestState.planteOgerponTalked) progress++;
            goal++;

            // The flower count is shown only in the name; this step counts as passed once
            // planteLabyrinthSignRead is set.
            int flowers = net.velneza.client.ArenaQuestState.planteFlowersFound.size();
            net.velneza.network.BackendSync.QuestStep qs2 = new net.velneza.network.BackendSync.QuestStep();
            qs2.step_index = 1;
            qs2.name = isEn ? "Find the 8 Rare Flowers (" + flowers + "/8)" : "Trouver les 8 Fleurs Rares (" + flowers + "/8)";
            steps.add(new Step(qs2));
            if (net.velneza.client.ArenaQuestState.planteLabyrinthSignRead) progress++;
            goal++;

            net.velneza.network.BackendSync.QuestStep qs3 = new net.velneza.network.BackendSync.QuestStep();
            qs3.step_index = 2;
            qs3.name = isEn ? "Traverse the Vegetal Labyrinth" : "Traverser le Labyrinthe Végétal";
            steps.add(new Step(qs3));
            if (net.velneza.client.ArenaQuestState.planteLabyrinthComplete) progress++;
            goal++;

            net.velneza.network.BackendSync.QuestStep qs4 = new net.velneza.network.BackendSync.QuestStep();
            qs4.step_index = 3;
            qs4.name = isEn ? "Face the Arena Champion" : "Affronter le Champion d'Arène";
            steps.add(new Step(qs4));
            goal++;

        } else if ("arena_poison".equals(arenaId)) {
            name = isEn ? "Poison Trial" : "Épreuve Poison";
            String stepName;
            // Poison is one step whose text follows poisonStep; progress stays 0 with goal 1.
            // Cases 7 and 8 share a text, and any value outside 0–10 shows the final hand-in
            // instruction.
            switch (net.velneza.client.ArenaQuestState.poisonStep) {
                case 0: stepName = isEn ? "Recover the Cassette" : "Récupérer la Casette"; break;
                case 1: stepName = isEn ? "Explore the house" : "Explorer la maison"; break;
                case 2: stepName = isEn ? "Start with the kitchen" : "Commencer par la cuisine"; break;
                case 3: stepName = isEn ? "Find the bathroom" : "Trouver la salle de bain"; break;
                case 4: stepName = isEn ? "Return to the living room" : "Retourner fouiller le salon"; break;
                case 5: stepName = isEn ? "Examine the library" : "Examiner la bibliothèque"; break;
                case 6: stepName = isEn ? "Return to the bathroom" : "Retourner à la salle de bain"; break;
                case 7: stepName = isEn ? "Return to the library" : "Retourner à la bibliothèque"; break;
                case 8: stepName = isEn ? "Return to the library" : "Retourner à la bibliothèque"; break;
                case 9: stepName = isEn ? "Follow the skull's gaze" : "Suivre le regard du crâne"; break;
                case 10: stepName = isEn ? "Use the lantern to open the secret passage" : "Utiliser la lanterne pour ouvrir le passage secret"; break;
                default: stepName = isEn ? "Give all items to the Arena Champion" : "Donner tous les objets au Champion de l'Arène"; break;
            }
            net.velneza.network.BackendSync.QuestStep qs1 = new net.velneza.network.BackendSync.QuestStep();
            qs1.step_index = 0;
            qs1.name = stepName;
            steps.add(new Step(qs1));
            goal++;
        } else {
            // Unknown arena ids get a single generic step with goal 1 and progress 0.
            net.velneza.network.BackendSync.QuestStep qs1 = new net.velneza.network.BackendSync.QuestStep();
            qs1.step_index = 0;
            qs1.name = isEn ? "Complete the trial" : "Terminer l'épreuve";
            steps.add(new Step(qs1));
            goal++;
        }

        return new Quest(arenaId, name, description, progress, goal, 0, "main", "arena", steps, true, name, description);
    }

    /**
     * Changes only the local id; unlike the auto-track pass it sends nothing to the backend.
     */
    public static void setTrackedQuestId(String id) {
        trackedQuestId = id;
    }

    public static String getTrackedQuestId() {
        return trackedQuestId;
    }

    public static boolean isAutoTrackEnabled() {
        return autoTrackEnabled;
    }

    /**
     * Turning auto-track on runs a selection pass at once, with no forced quest.
     */
    public static void setAutoTrackEnabled(boolean enabled) {
        autoTrackEnabled = enabled;
        if (enabled) {
            checkAndApplyAutoTrack(null);
        }
    }

    public static void refreshQuests(String uuid) {
        refreshQuests(uuid, false);
    }

    /**
     * lastRefresh is stamped before the request is sent, so a failed fetch still uses up the
     * cooldown; errors are ignored and a null response leaves the cache unchanged.
     */
    public static void refreshQuests(String uuid, boolean force) {
        long now = System.currentTimeMillis();
        if (!force && now - lastRefresh < REFRESH_COOLDOWN) return;
        lastRefresh = now;

        BackendSync.fetchProgressionAsync(uuid,
            resp -> {
                if (resp != null) {
                    updateFromResponse(resp);
                }
            },
            err -> {}
        );
    }

    /**
     * True while any cached, unclaimed, uncompleted quest measures the "online_minutes" metric.
     */
    public static boolean hasActiveOnlineTimeQuest() {
        for (Quest quest : cachedQuests) {
            if ("online_minutes".equals(quest.metricKey) && !quest.isCompleted() && !quest.claimed) {
                return true;
            }
        }
        return false;
    }

    /**
     * Swaps in the backend's full quest list, then notifies and auto-tracks in that order. The
     * tracked id and auto-track flag are taken from the response before the selection pass, so the
     * backend's choice stands unless that quest is now missing, completed or claimed.
     */
    public static void updateFromResponse(BackendSync.ProgressionResponse resp) {
        if (resp == null || resp.quests == null) return;

        Map<String, Quest> previous = new HashMap<>();
        List<QuestTransition> transitions = new ArrayList<>();
        // Before the first snapshot, previous stays empty, so no transitions are recorded.
        if (questSnapshotInitialized) {
            for (Quest quest : cachedQuests) {
                previous.put(quest.id, quest);
            }
        }

        cachedQuests.clear();
        trackedQuestId = resp.tracked_quest_id;
        autoTrackEnabled = resp.auto_track_quests;

        String forceTrackId = null;

        for (BackendSync.QuestProgress qp : resp.quests) {
            List<Step> steps = new ArrayList<>();
            if (qp.steps != null) {
                for (BackendSync.QuestStep qs : qp.steps) {
                    steps.add(new Step(qs));
                }
            }
            // Every backend field is passed through, so constructor normalisation (mode
            // lowercasing, negative clamping) applies here too.
            Quest updatedQuest = new Quest(qp.id, qp.name, qp.description, qp.progress, qp.goal, qp.xp_reward, qp.quest_type, qp.domain, steps, qp.auto_track, qp.name_en, qp.description_en, qp.claimed, qp.metric_key, qp.period_key, qp.notification_mode, qp.notification_interval, qp.next_reset_at_ms, qp.reward_pokedollar, qp.reward_lwrc_estimate, qp.reward_lwrc_state, qp.reward_lwrc_granted, qp.reward_lwrc_price);
            cachedQuests.add(updatedQuest);
            Quest old = previous.get(qp.id);
            // Only progress increases between snapshots count; new quests, unchanged ones and
            // decreases raise no notification.
            if (old != null && updatedQuest.progress > old.progress) {
                transitions.add(new QuestTransition(old, updatedQuest));
            }

            // Assigned on every match, so when several auto_track quests are unfinished the last
            // one in the response wins.
            if (qp.auto_track && qp.progress < qp.goal) {
                forceTrackId = qp.id;
            }
        }
        questSnapshotInitialized = true;
        notifyQuestTransitions(transitions);

        // A completion notice raised above may already have moved tracking by calling
        // checkAndApplyAutoTrack(null); this second pass then sees a valid tracked quest and
        // returns early.
        checkAndApplyAutoTrack(forceTrackId);
    }

    /**
     * Keeps the current tracked quest while it still exists and is neither completed nor claimed.
     * Otherwise candidates are tried in order: the forced id, "spawn_intro_quest", then, only with
     * auto-track on, main/secondary/special, daily, weekly, monthly and finally any open quest. In
     * each tier the first match in cache order wins.
     */
    public static void checkAndApplyAutoTrack(String forceTrackId) {
        Quest currentlyTracked = findQuest(trackedQuestId);
        boolean needsTrack = trackedQuestId == null || trackedQuestId.trim().isEmpty()
                || currentlyTracked == null || currentlyTracked.isCompleted() || currentlyTracked.claimed;

        if (!needsTrack) return;

        String toTrack = null;

        if (forceTrackId != null) {
            Quest fq = findQuest(forceTrackId);
            if (fq != null && !fq.isCompleted() && !fq.claimed) {
                toTrack = forceTrackId;
            }
        }

        // The intro quest is picked even when auto-track is disabled.
        if (toTrack == null) {
            for (Quest q : cachedQuests) {
                if ("spawn_intro_quest".equals(q.id)) {
                    if (!q.isCompleted() && !q.claimed) {
                        toTrack = q.id;
                        break;
                    }
                }
            }
        }

        if (toTrack == null && autoTrackEnabled) {
            for (Quest q : cachedQuests) {
                if (!q.isCompleted() && !q.claimed && ("main".equalsIgnoreCase(q.questType) || "secondary".equalsIgnoreCase(q.questType) || "special".equalsIgnoreCase(q.questType))) {
                    toTrack = q.id;
                    break;
                }
            }
        }

        if (toTrack == null && autoTrackEnabled) {
            for (Quest q : cachedQuests) {
                if (!q.isCompleted() && !q.claimed && "daily".equalsIgnoreCase(q.questType)) {
                    toTrack = q.id;
                    break;
                }
            }
        }

        if (toTrack == null && autoTrackEnabled) {
            for (Quest q : cachedQuests) {
                if (!q.isCompleted() && !q.claimed && "weekly".equalsIgnoreCase(q.questType)) {
                    toTrack = q.id;
                    break;
                }
            }
        }

        if (toTrack == null && autoTrackEnabled) {
            for (Quest q : cachedQuests) {
                if (!q.isCompleted() && !q.claimed && "monthly".equalsIgnoreCase(q.questType)) {
                    toTrack = q.id;
                    break;
                }
            }
        }

        if (toTrack == null && autoTrackEnabled) {
            for (Quest q : cachedQuests) {
                if (!q.isCompleted() && !q.claimed) {
                    toTrack = q.id;
                    break;
                }
            }
        }

        // The local id changes before the backend call and whatever its outcome; if the choice
        // matches the current id, nothing is sent.
        if (toTrack != null && !toTrack.equals(trackedQuestId)) {
            trackedQuestId = toTrack;
            final String questIdToTrack = toTrack;
            
            String uuid = SessionManager.getAuthenticatedPlayerUuid();
            // Without a session UUID, the local player's UUID is used, lowercased and without
            // dashes to match the session format.
            if (uuid == null || uuid.isBlank()) {
                class_310 mc = class_310.method_1551();
                if (mc != null && mc.field_1724 != null) {
                    uuid = mc.field_1724.method_5667().toString().replace("-", "").toLowerCase();
                }
            }
            // With no UUID at all the local choice stays, but the backend is not told.
            if (uuid == null || uuid.isBlank()) {
                return;
            }
            // The callback ignores the result, so a failed call is not retried.
            BackendSync.trackQuestAsync(uuid, questIdToTrack, success -> {});
        }
    }

    /**
     * Quest is immutable, so the matching entry is rebuilt with only progress changed and written
     * back with set; the steps list is shared with the replaced quest. An unknown id is a no-op,
     * questId must be non-null, and no notification is raised here.
     */
    public static void forceUpdateQuestProgressLocally(String questId, int newProgress) {
        for (int i = 0; i < cachedQuests.size(); i++) {
            Quest q = cachedQuests.get(i);
            if (questId.equals(q.id)) {
                Quest updated = new Quest(q.id, q.name, q.description, newProgress, q.goal, q.xpReward,
                        q.questType, q.domain, q.steps, q.autoTrack, q.nameEn, q.descriptionEn,
                        q.claimed, q.metricKey, q.periodKey, q.notificationMode, q.notificationInterval,
                        q.nextResetAtMs, q.rewardPokedollar, q.rewardLwrcEstimate, q.rewardLwrcState,
                        q.rewardLwrcGranted, q.rewardLwrcPrice);
                cachedQuests.set(i, updated);
                break;
            }
        }
    }

    /**
     * Merges live progress pushed over the social channel. Updates for other players are skipped,
     * progress never goes down, and an increase over the cached value is reported through the
     * normal notification path. Example: cached 3, update 2 → stays 3, no notice; update 5 → 5,
     * notice for 3→5.
     */
    public static void applyEphemeralUpdates(
            String localUuid, List<BackendSync.EphemeralQuestUpdate> updates
    ) {
        if (updates == null || updates.isEmpty()) return;
        // Both sides are normalised to lowercase without dashes so either UUID format compares
        // equal.
        String normalized = localUuid == null ? "" : localUuid.replace("-", "").toLowerCase();
        List<QuestTransition> transitions = new ArrayList<>();
        for (BackendSync.EphemeralQuestUpdate update : updates) {
            if (update == null || update.quest_id == null) continue;
            // An update without player_uuid is treated as belonging to the local player.
            String owner = update.player_uuid == null ? normalized : update.player_uuid
                    .replace("-", "").toLowerCase();
            if (!normalized.equals(owner)) continue;

            Quest previous = findQuest(update.quest_id);
            // For a quest not yet cached, the update's value is used, but
            // forceUpdateQuestProgressLocally finds no entry, so the update is dropped until the
            // next full refresh.
            int authoritativeProgress = previous == null
                    ? update.progress
                    : Math.max(previous.progress, update.progress);
            forceUpdateQuestProgressLocally(update.quest_id, authoritativeProgress);
            Quest current = findQuest(update.quest_id);
            if (previous != null && current != null && current.progress > previous.progress) {
                transitions.add(new QuestTransition(previous, current));
            }
        }
        notifyQuestTransitions(transitions);
    }

    /**
     * Linear search returning the first quest with this id; a null id returns null.
     */
    private static Quest findQuest(String questId) {
        if (questId == null) return null;
        for (Quest quest : cachedQuests) {
            if (questId.equals(quest.id)) return quest;
        }
        return null;
    }

    /**
     * Pairs the snapshots from before and after one change so the notification rules can compare
     * them.
     */
    private record QuestTransition(Quest previous, Quest current) {}

    /**
     * Chooses the notice for each increase. Crossing into completion always gives a completion
     * notice. "completion_only" suppresses progress notices. The two bucket modes notify only when
     * QuestNotificationPolicy says a bucket boundary was passed, and online-minute quests are then
     * merged into one summary. Any other mode notifies on every increase.
     */
    private static void notifyQuestTransitions(List<QuestTransition> transitions) {
        if (transitions == null || transitions.isEmpty()) return;
        List<QuestTransition> onlineProgress = new ArrayList<>();
        for (QuestTransition transition : transitions) {
            Quest previous = transition.previous();
            Quest current = transition.current();
            // Re-checked so a transition list built elsewhere cannot trigger a notice for a drop
            // or no change.
            if (previous == null || current == null || current.progress <= previous.progress) continue;
            if (!previous.isCompleted() && current.isCompleted()) {
                notifyQuestCompletion(current);
                continue;
            }
            String mode = current.notificationMode == null ? "immediate" : current.notificationMode;
            if ("completion_only".equals(mode)) continue;
            if ("time_bucket".equals(mode) || "progress_bucket".equals(mode)) {
                // The constructor already clamps the interval to zero or more; this raises 0 to 1
                // so the bucket check always receives a positive width.
                int interval = Math.max(1, current.notificationInterval);
                if (!QuestNotificationPolicy.shouldNotifyBucket(previous.progress, current.progress, interval)) continue;
                if ("online_minutes".equals(current.metricKey)) onlineProgress.add(transition);
                else notifyQuestProgress(current);
            } else {
                notifyQuestProgress(current);
            }
        }
        notifyOnlineProgress(onlineProgress);
    }

    /**
     * After the finish notice, a tracked quest that just completed hands tracking on to the next
     * candidate, but only when auto-track is on; the cache already holds the new snapshot at this
     * point.
     */
    private static void notifyQuestCompletion(Quest current) {
        String displayName = localizedQuestName(current);
        QuestNotifier.notifyFinish(
                current.id,
                displayName,
                current.questType,
                current.progress,
                current.goal
        );
        if (autoTrackEnabled && current != null && current.id != null && current.id.equals(trackedQuestId)) {
            checkAndApplyAutoTrack(null);
        }
    }

    private static void notifyQuestProgress(Quest current) {
        String displayName = localizedQuestName(current);
        QuestNotifier.notifyProgress(
                current.id,
                displayName,
                current.questType,
                current.progress,
                current.goal
        );
    }

    /**
     * Uses the English name only when the client language is English and nameEn is non-blank;
     * otherwise the base name.
     */
    private static String localizedQuestName(Quest current) {
        boolean english = LanguageUtil.isEnglish();
        return english && current.nameEn != null && !current.nameEn.isBlank() ? current.nameEn : current.name;
    }

    /**
     * Sends one combined line for every online-time quest that hit a bucket in this batch, ordered
     * daily, weekly, monthly, then others. Example: daily 30/60 and weekly 30/300 → "Online time
     * §7· Daily §e30/60 §8• §fWeekly §e30/300", keyed "online_minutes:30".
     */
    private static void notifyOnlineProgress(List<QuestTransition> transitions) {
        if (transitions == null || transitions.isEmpty()) return;
        // List.sort is stable, so quests of equal rank keep their batch order.
        transitions.sort(Comparator.comparingInt(transition -> questTypeOrder(transition.current().questType)));
        List<String> french = new ArrayList<>();
        List<String> english = new ArrayList<>();
        int greatestProgress = 0;
        for (QuestTransition transition : transitions) {
            Quest quest = transition.current();
            // The summary key uses the largest progress among the batched quests.
            greatestProgress = Math.max(greatestProgress, quest.progress);
            french.add(questTypeLabel(quest.questType, false) + " §e" + quest.progress + "/" + quest.goal);
            english.add(questTypeLabel(quest.questType, true) + " §e" + quest.progress + "/" + quest.goal);
        }
        QuestNotifier.notifyProgressSummary(
                "online_minutes:" + greatestProgress,
                "Temps connecté §7· " + String.join(" §8• §f", french),
                "Online time §7· " + String.join(" §8• §f", english)
        );
    }

    /**
     * Sort rank for the online summary; anything not daily, weekly or monthly sorts last.
     */
    private static int questTypeOrder(String type) {
        if ("daily".equalsIgnoreCase(type)) return 0;
        if ("weekly".equalsIgnoreCase(type)) return 1;
        if ("monthly".equalsIgnoreCase(type)) return 2;
        return 3;
    }

    /**
     * Short labels for the online summary; unmatched types get a generic "Quest" label.
     */
    private static String questTypeLabel(String type, boolean english) {
        if ("daily".equalsIgnoreCase(type)) return english ? "Daily" : "Journalier";
        if ("weekly".equalsIgnoreCase(type)) return english ? "Weekly" : "Hebdo";
        if ("monthly".equalsIgnoreCase(type)) return english ? "Monthly" : "Mensuel";
        return english ? "Quest" : "Quête";
    }

    /**
     * XP alone when the quest pays no Pokédollars. Otherwise it appends the amount with grouping
     * and no decimals, then an LWRC part chosen by state. Example: 50 XP, 1500 P$, state
     * "granted", 0.25 granted → "§e+ 50 XP §8| §61,500 P$ §7(0.2500 LWRC granted)".
     */
    public static String rewardDisplay(Quest quest, boolean english) {
        if (quest == null) return "";
        String xp = "§e+ " + quest.xpReward + " XP";
        if (quest.rewardPokedollar <= 0D) return xp;
        String pokedollar = String.format(Locale.ROOT, "%,.0f P$", quest.rewardPokedollar);
        // The state is uppercased, so any casing matches; a null state becomes "PREVIEW", and that
        // or any other unknown value shows the estimate.
        String state = quest.rewardLwrcState == null ? "PREVIEW" : quest.rewardLwrcState.toUpperCase(Locale.ROOT);
        String reward;
        if ("GRANTED".equals(state)) {
            reward = String.format(Locale.ROOT, "%.4f LWRC %s", quest.rewardLwrcGranted, english ? "granted" : "versés");
        } else if ("PENDING".equals(state)) {
            reward = english ? "LWRC queued" : "LWRC en attente";
        } else {
            reward = String.format(Locale.ROOT, "≈ %.4f LWRC", quest.rewardLwrcEstimate);
        }
        return xp + " §8| §6" + pokedollar + " §7(" + reward + ")";
    }

    /**
     * Only safari capture quests get a hint; the next notice threshold comes from
     * QuestNotificationPolicy using the quest's interval.
     */
    public static String safariHuntProgressHint(Quest quest, boolean english) {
        if (quest == null || !"safari_hunt_capture".equals(quest.metricKey)) return "";
        int next = QuestNotificationPolicy.nextNotificationProgress(
                quest.progress, quest.goal, quest.notificationInterval
        );
        return english
                ? "Qualifying captures: " + quest.progress + "/" + quest.goal + " · Next notice: " + next
                : "Captures validées : " + quest.progress + "/" + quest.goal + " · Prochaine alerte : " + next;
    }

    /**
     * Each call starts a new generation, which cancels any earlier refresh chain; the first fetch
     * runs 300 ms later.
     */
    public static void refreshAfterEphemeralEvent(String uuid) {
        if (uuid == null || uuid.isBlank()) return;
        long sequence = EPHEMERAL_REFRESH_SEQUENCE.incrementAndGet();
        scheduleEphemeralRefresh(uuid, sequence, 0, 300L);
    }

    /**
     * Runs one fetch after delayMs on the common delayed executor. On error it retries after 1 s,
     * then after 3 s, so at most three fetches run. The generation is checked before the fetch,
     * when the response arrives, and again on the client thread, so a later call or reset drops
     * stale data.
     */
    private static void scheduleEphemeralRefresh(String uuid, long sequence, int attempt, long delayMs) {
        CompletableFuture.delayedExecutor(delayMs, TimeUnit.MILLISECONDS).execute(() -> {
            if (sequence != EPHEMERAL_REFRESH_SEQUENCE.get()) return;
            BackendSync.fetchProgressionAsync(uuid, response -> {
                if (sequence != EPHEMERAL_REFRESH_SEQUENCE.get() || response == null) return;
                class_310 client = class_310.method_1551();
                if (client != null) {
                    // The response is applied on the client thread, and EphemeralBonusTracker is
                    // checked only after the cache holds the new snapshot.
                    client.execute(() -> {
                        if (sequence == EPHEMERAL_REFRESH_SEQUENCE.get()) {
                            updateFromResponse(response);
                            EphemeralBonusTracker.checkNow();
                        }
                    });
                }
            }, error -> {
                if (sequence != EPHEMERAL_REFRESH_SEQUENCE.get() || attempt >= 2) return;
                long nextDelay = attempt == 0 ? 1_000L : 3_000L;
                scheduleEphemeralRefresh(uuid, sequence, attempt + 1, nextDelay);
            });
        });
    }

    /**
     * Immutable snapshot of one quest. The shorter constructors fill defaults: not claimed, empty
     * metric and period keys, "immediate" mode, interval 0, no reset time, zero rewards and LWRC
     * state "NONE".
     */
    public static class Quest {
        public final String id;
        public final String name;
        public final String description;
        public final int progress;
        public final int goal;
        public final int xpReward;
        public final String questType;
        public final String domain;
        public final List<Step> steps;
        public final boolean autoTrack;
        public final String nameEn;
        public final String descriptionEn;
        public final boolean claimed;
        public final String metricKey;
        public final String periodKey;
        public final String notificationMode;
        public final int notificationInterval;
        public final long nextResetAtMs;
        public final double rewardPokedollar;
        public final double rewardLwrcEstimate;
        public final String rewardLwrcState;
        public final double rewardLwrcGranted;
        public final double rewardLwrcPrice;

        public Quest(String id, String name, String description, int progress, int goal, int xpReward, String questType, String domain, List<Step> steps, boolean autoTrack, String nameEn, String descriptionEn) {
            this(id, name, description, progress, goal, xpReward, questType, domain, steps, autoTrack, nameEn, descriptionEn, false);
        }

        public Quest(String id, String name, String description, int progress, int goal, int xpReward, String questType, String domain, List<Step> steps, boolean autoTrack, String nameEn, String descriptionEn, boolean claimed) {
            this(id, name, description, progress, goal, xpReward, questType, domain, steps, autoTrack, nameEn, descriptionEn, claimed, "", "", "immediate", 0, 0L, 0D, 0D, "NONE", 0D, 0D);
        }

        public Quest(String id, String name, String description, int progress, int goal, int xpReward, String questType, String domain, List<Step> steps, boolean autoTrack, String nameEn, String descriptionEn, boolean claimed, String metricKey, String periodKey, String notificationMode, int notificationInterval) {
            this(id, name, description, progress, goal, xpReward, questType, domain, steps, autoTrack, nameEn, descriptionEn, claimed, metricKey, periodKey, notificationMode, notificationInterval, 0L, 0D, 0D, "NONE", 0D, 0D);
        }

        public Quest(String id, String name, String description, int progress, int goal, int xpReward, String questType, String domain, List<Step> steps, boolean autoTrack, String nameEn, String descriptionEn, boolean claimed, String metricKey, String periodKey, String notificationMode, int notificationInterval, long nextResetAtMs) {
            this(id, name, description, progress, goal, xpReward, questType, domain, steps, autoTrack, nameEn, descriptionEn, claimed, metricKey, periodKey, notificationMode, notificationInterval, nextResetAtMs, 0D, 0D, "NONE", 0D, 0D);
        }

        public Quest(String id, String name, String description, int progress, int goal, int xpReward, String questType, String domain, List<Step> steps, boolean autoTrack, String nameEn, String descriptionEn, boolean claimed, String metricKey, String periodKey, String notificationMode, int notificationInterval, long nextResetAtMs, double rewardPokedollar, double rewardLwrcEstimate, String rewardLwrcState, double rewardLwrcGranted, double rewardLwrcPrice) {
            this.id = id;
            this.name = name;
            this.description = description;
            this.progress = progress;
            this.goal = goal;
            this.xpReward = xpReward;
            this.questType = questType;
            this.domain = domain;
            // A null steps list becomes empty, so getCurrentStep and the UI can always read steps.
            this.steps = steps != null ? steps : new ArrayList<>();
            this.autoTrack = autoTrack;
            this.nameEn = nameEn;
            this.descriptionEn = descriptionEn;
            this.claimed = claimed;
            this.metricKey = metricKey == null ? "" : metricKey;
            this.periodKey = periodKey == null ? "" : periodKey;
            // A blank mode means "immediate", and modes are lowercased so uppercase backend values
            // still match the lowercase checks in notifyQuestTransitions.
            this.notificationMode = notificationMode == null || notificationMode.isBlank()
                    ? "immediate" : notificationMode.toLowerCase(Locale.ROOT);
            // Negative intervals, times and reward amounts are clamped to zero; progress and goal
            // are stored unchanged.
            this.notificationInterval = Math.max(0, notificationInterval);
            this.nextResetAtMs = Math.max(0L, nextResetAtMs);
            this.rewardPokedollar = Math.max(0D, rewardPokedollar);
            this.rewardLwrcEstimate = Math.max(0D, rewardLwrcEstimate);
            this.rewardLwrcState = rewardLwrcState == null ? "NONE" : rewardLwrcState;
            this.rewardLwrcGranted = Math.max(0D, rewardLwrcGranted);
            this.rewardLwrcPrice = Math.max(0D, rewardLwrcPrice);
        }

        /**
         * A goal of 0 or below counts as completed at once.
         */
        public boolean isCompleted() {
            return progress >= goal;
        }

        /**
         * A share of the goal rather than a percentage: 0 when goal is not positive, and above 1
         * when progress passes the goal.
         */
        public float getPercent() {
            return goal > 0 ? (float) progress / goal : 0f;
        }

        /**
         * Progress doubles as the step index, clamped to the last step. Example: three steps,
         * progress 5 → third step; progress 1 → second step.
         */
        public Step getCurrentStep() {
            if (steps.isEmpty()) return null;
            int idx = Math.min(progress, steps.size() - 1);
            return steps.get(idx);
        }
    }

    /**
     * A copy, so callers can sort or change it without touching the cache.
     */
    public static List<Quest> getAllQuests() {
        return new ArrayList<>(cachedQuests);
    }

    /**
     * Unlike the main and secondary getters, the daily, weekly and monthly lists keep claimed
     * quests, and the type match is case-sensitive.
     */
    public static List<Quest> getDailyQuests() {
        List<Quest> result = new ArrayList<>();
        for (Quest q : cachedQuests) {
            if ("daily".equals(q.questType)) result.add(q);
        }
        return result;
    }

    public static List<Quest> getWeeklyQuests() {
        List<Quest> result = new ArrayList<>();
        for (Quest q : cachedQuests) {
            if ("weekly".equals(q.questType)) result.add(q);
        }
        return result;
    }

    public static List<Quest> getMonthlyQuests() {
        List<Quest> result = new ArrayList<>();
        for (Quest q : cachedQuests) {
            if ("monthly".equals(q.questType)) result.add(q);
        }
        return result;
    }

    /**
     * Scrolls text wider than limit. Each cycle holds at the start for 1 s, moves one character
     * every 250 ms, then holds at the end until the next 1 s pause ends. Steps are estimated from
     * the width of "a". Example: width 130, limit 100, "a" 6 → 5 steps, 3250 ms cycle; at 1600 ms,
     * shift 2.
     */
    public static String getMarqueeText(String text, int limit, class_327 tr) {
        if (tr.method_1727(text) <= limit) return text;

        long time = System.currentTimeMillis();
        long stepDuration = 250L;
        long pauseDuration = 1000L;

        int textW = tr.method_1727(text);
        int overflow = textW - limit;
        int totalSteps = (int) Math.ceil((double) overflow / tr.method_1727("a"));

        long cycleDuration = pauseDuration * 2 + totalSteps * stepDuration;
        long progress = time % cycleDuration;

        int shift = 0;
        if (progress > pauseDuration) {
            long activeProgress = progress - pauseDuration;
            if (activeProgress < totalSteps * stepDuration) {
                shift = (int) (activeProgress / stepDuration);
            } else {
                shift = totalSteps;
            }
        }

        // A gap and a second copy follow the text so the shifted substring still has content to
        // fill the field.
        String extended = text + "     " + text;
        String display = extended.substring(shift);
        return tr.method_27523(display, limit);
    }

    /**
     * Countdown to the next reset of a quest type. The first cached quest of that type with a
     * future backend reset time is used; otherwise the reset is computed at 04:00 Europe/Paris.
     * Daily shows "HHh MMm"; weekly and monthly show days and hours, for example 90,000,000 ms →
     * "1d 01h" or "1j 01h".
     */
    public static String getRemainingTimeStr(String type, boolean isFr) {
        long now = System.currentTimeMillis();

        // 1. Use the backend-provided reset time when available
        for (Quest q : cachedQuests) {
            // The type match ignores case; a null type skips this step and falls through to an
            // empty result.
            if (type != null && type.equalsIgnoreCase(q.questType) && q.nextResetAtMs > now) {
                long msLeft = q.nextResetAtMs - now;
                if ("daily".equalsIgnoreCase(type)) {
                    long hours = msLeft / 3600000L;
                    long minutes = (msLeft % 3600000L) / 60000L;
                    return String.format("%02dh %02dm", hours, minutes);
                } else {
                    long days = msLeft / 86400000L;
                    long hours = (msLeft % 86400000L) / 3600000L;
                    String daySuffix = isFr ? "j" : "d";
                    return String.format("%d%s %02dh", days, daySuffix, hours);
                }
            }
        }

        // 2. Local Paris time fallback
        // Resets happen at 04:00 AM (Europe/Paris)
        Calendar cal = Calendar.getInstance(TimeZone.getTimeZone("Europe/Paris"));

        // Daily fallback: today at 04:00 Paris time, or tomorrow at 04:00 once that time has
        // passed.
        if ("daily".equalsIgnoreCase(type)) {
            cal.set(Calendar.HOUR_OF_DAY, 4);
            cal.set(Calendar.MINUTE, 0);
            cal.set(Calendar.SECOND, 0);
            cal.set(Calendar.MILLISECOND, 0);

            if (now >= cal.getTimeInMillis()) {
                cal.add(Calendar.DAY_OF_MONTH, 1);
            }

            long msLeft = cal.getTimeInMillis() - now;
            if (msLeft < 0) return "00:00";

            long hours = msLeft / 3600000L;
            long minutes = (msLeft % 3600000L) / 60000L;
            return String.format("%02dh %02dm", hours, minutes);

        } else if ("weekly".equalsIgnoreCase(type)) {
            int currentDay = cal.get(Calendar.DAY_OF_WEEK);
            // Calculate days until next Monday (MONDAY = 2)
            int daysUntilMonday = (Calendar.MONDAY - currentDay + 7) % 7;
            // On a Monday after 04:00 the next reset is a week away. Example: Wednesday (4) →
            // (2-4+7)%7 = 5 days; Sunday (1) → 1 day.
            if (daysUntilMonday == 0 && cal.get(Calendar.HOUR_OF_DAY) >= 4) {
                daysUntilMonday = 7;
            }

            cal.add(Calendar.DAY_OF_MONTH, daysUntilMonday);
            cal.set(Calendar.HOUR_OF_DAY, 4);
            cal.set(Calendar.MINUTE, 0);
            cal.set(Calendar.SECOND, 0);
            cal.set(Calendar.MILLISECOND, 0);

            long msLeft = cal.getTimeInMillis() - now;
            if (msLeft < 0) return isFr ? "0j 00h" : "0d 00h";

            long days = msLeft / 86400000L;
            long hours = (msLeft % 86400000L) / 3600000L;
            String daySuffix = isFr ? "j" : "d";
            return String.format("%d%s %02dh", days, daySuffix, hours);

        } else if ("monthly".equalsIgnoreCase(type)) {
            // Monthly fallback: the 1st of this month at 04:00, moved on a month once that time
            // has passed, which is the case for the rest of the month.
            cal.set(Calendar.DAY_OF_MONTH, 1);
            cal.set(Calendar.HOUR_OF_DAY, 4);
            cal.set(Calendar.MINUTE, 0);
            cal.set(Calendar.SECOND, 0);
            cal.set(Calendar.MILLISECOND, 0);

            // If now is beyond the 1st of this month at 04:00 AM, reset on the 1st of next month at 04:00 AM
            if (now >= cal.getTimeInMillis()) {
                cal.add(Calendar.MONTH, 1);
            }

            long msLeft = cal.getTimeInMillis() - now;
            if (msLeft < 0) return isFr ? "0j 00h" : "0d 00h";

            long days = msLeft / 86400000L;
            long hours = (msLeft % 86400000L) / 3600000L;
            String daySuffix = isFr ? "j" : "d";
            return String.format("%d%s %02dh", days, daySuffix, hours);
        }

        // Types other than daily, weekly and monthly get no countdown.
        return "";
    }

    /**
     * Display form of one quest step, copied field by field from a backend QuestStep. stepId is
     * the only mutable field; only the arena builder sets it, so it stays null for steps from the
     * backend.
     */
    public static class Step {
        public final int index;
        public final String name;
        public final String description;
        public final int goal;
        public final Double x;
        public final Double y;
        public final Double z;
        public final String dimension;
        public final String instanceType;
        public final Integer instanceNumber;
        public final double radius;
        public final boolean goToLocation;
        public final boolean circleOn;
        public String stepId;

        public Step(BackendSync.QuestStep qs) {
            this.index = qs.step_index;
            this.name = qs.name;
            this.description = qs.description;
            this.goal = qs.goal;
            this.x = qs.x;
            this.y = qs.y;
            this.z = qs.z;
            this.dimension = qs.dimension;
            this.instanceType = qs.instance_type;
            this.instanceNumber = qs.instance_number;
            this.radius = qs.radius;
            this.goToLocation = qs.go_to_location;
            this.circleOn = qs.circle_on;
        }

        /**
         * A location exists only when all three coordinates are set; otherwise the other location
         * fields are not used for guidance.
         */
        public boolean hasLocation() {
            return x != null && y != null && z != null;
        }
    }
}
