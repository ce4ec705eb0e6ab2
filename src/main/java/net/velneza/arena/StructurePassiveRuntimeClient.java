/*
 * Tracks which structure zones the local player stands in, reports that presence to the arena API
 * and plays the server's reply back as a queue of presentation actions. On every tenth client
 * tick, tick computes the zone set for each candidate arena and calls sendPresence when the set
 * changed, a five-second heartbeat is due or a resync was forced. The response callback stores the
 * arena's context and door links, then dispatch turns the reply's zones into batches in a shared
 * queue. pumpUi runs on each tick and plays one action at a time, holding the next until a timer
 * expires or the opened screen closes. Door objects are routed through onWorldObjectInteract, and
 * reset clears all shared state.
 */
package net.velneza.arena;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;

import net.velneza.VelneZaMod;
import net.velneza.arena.gui.ArenaReceptionistScreen;
import net.velneza.arena.gui.StructurePassiveDoorCodeScreen;
import net.velneza.client.session.SessionManager;
import net.velneza.npc.DialogueData;
import net.velneza.npc.DialoguePokemonModel;
import net.velneza.npc.DialogueScreen;
import net.velneza.npc.NpcCache;
import net.velneza.npc.NpcData;
import net.velneza.pokevent.PokeventTerminalScreen;
import net.velneza.sound.SoundManager;
import net.velneza.util.LanguageUtil;
import net.velneza.util.VelneZaTime;
import net.velneza.world.WorldObjectData;
import net.minecraft.class_2561;
import net.minecraft.class_2583;
import net.minecraft.class_310;
import net.minecraft.class_5251;

public final class StructurePassiveRuntimeClient {
    /**
     * Per arena id, the zone set last acknowledged by a non-null presence response; tick compares
     * the current prediction with it to decide whether to report.
     */
    private static final Map<String, Set<String>> LAST_PREDICTED = new ConcurrentHashMap<>();
    /**
     * Arena id to server context id; pumpUi also checks its values to drop batches whose context
     * has ended.
     */
    private static final Map<String, String> CONTEXTS = new ConcurrentHashMap<>();
    /**
     * Arena id to a presence request id that stays the same across resends until a non-null
     * response arrives, so retries of one report carry one id.
     */
    private static final Map<String, String> IN_FLIGHT_REQUESTS = new ConcurrentHashMap<>();
    /**
     * Request ids for code reveals and door code submissions, keyed by context and link (plus the
     * typed code for submissions); an entry is removed once a non-null result arrives.
     */
    private static final Map<String, String> MUTATION_REQUESTS = new ConcurrentHashMap<>();
    /**
     * Monotonic time of the last presence send per arena, read by the five-second heartbeat check.
     */
    private static final Map<String, Long> LAST_SENT_MS = new ConcurrentHashMap<>();
    private static final Map<String, JsonArray> DOOR_LINKS = new ConcurrentHashMap<>(); // structureId -> door links
    /**
     * Arenas with a presence call outstanding; no second report goes out for an arena until its
     * callback removes it.
     */
    private static final Set<String> IN_FLIGHT = ConcurrentHashMap.newKeySet();
    /**
     * Pending batches, guarded by synchronizing on the queue itself; enqueue refuses new batches
     * once 256 are waiting.
     */
    private static final ArrayDeque<ZoneBatch> UI_QUEUE = new ArrayDeque<>();
    /**
     * Event ids already queued, kept in insertion order so the oldest can be evicted past 1024; a
     * repeated id is ignored.
     */
    private static final LinkedHashSet<String> EVENT_IDS = new LinkedHashSet<>();
    /**
     * The batch whose actions are being played; null between batches.
     */
    private static ZoneBatch currentBatch;
    /**
     * Set when an action is dispatched and cleared by finishUi; while set, no further action
     * starts.
     */
    private static boolean actionActive;
    private static boolean waitForScreenClose;
    /**
     * Set when a batch was discarded because the queue was full; tick then forces a fresh report.
     */
    private static boolean resyncRequired;
    /**
     * Deadline of a timed action on the monotonic clock; 0 means no timer is running.
     */
    private static long waitUntilMs;
    private static int ticks;

    /**
     * One zone's actions from a presence response, with the context and event id used for purging
     * and de-duplication, plus the arena and a copy of the full response handed to each action.
     */
    private record ZoneBatch(String contextId, String eventId, ArrayDeque<JsonObject> actions, ArenaDefinition arena, JsonObject response){}

    private StructurePassiveRuntimeClient(){}

    /**
     * Does nothing until a player, a world and a validated session exist. Calls not divisible by
     * ten only advance the UI queue, so presence is evaluated on every tenth call.
     */
    public static void tick(class_310 client) {
        if (client == null || client.field_1724 == null || client.field_1687 == null || !SessionManager.isValidated()) return;
        if (++ticks % 10 != 0) { pumpUi(client); return; }
        List<ArenaDefinition> candidates = new ArrayList<>();
        // During an attempt only the active arena is checked; otherwise every cached arena that is
        // published, active and not TRIAL_ONLY.
        if (ArenaAttemptState.current.inProgress && ArenaManager.activeArena != null) candidates.add(ArenaManager.activeArena);
        else for (ArenaDefinition definition : ArenaCache.values()) if (definition != null && !"TRIAL_ONLY".equals(definition.normalizedRuntimeMode()) && definition.published && definition.active) candidates.add(definition);
        // Arena ids seen in this pass, so arenas that dropped out can be cleaned up after the
        // loop.
        Set<String> activeIds = new HashSet<>(); long now = VelneZaTime.monotonicMillis();
        for (ArenaDefinition arena : candidates) {
            String arenaId = arena.canonicalId(); if (arenaId.isBlank()) continue; activeIds.add(arenaId);
            Set<String> predicted = predicted(arena, client); Set<String> previous = LAST_PREDICTED.getOrDefault(arenaId, Set.of());
            // A heartbeat applies only to an arena that already has a context and whose last send
            // is at least 5000 ms old; last send at 12000 with now at 17000 qualifies.
            boolean heartbeat = CONTEXTS.containsKey(arenaId) && now - LAST_SENT_MS.getOrDefault(arenaId, 0L) >= 5000L;
            // While the presentation policy finds the backlog (queued plus playing batch) too
            // long, no reports go out for any arena.
            if (StructureZonePresentationPolicy.pausePresence(queueSize())) continue;
            // A sentinel previous set forces a fresh presence report after the queue overflowed
            if (resyncRequired && StructureZonePresentationPolicy.resumePresence(queueSize())) { LAST_PREDICTED.remove(arenaId); resyncRequired=false; previous=Set.of("@resync"); }
            // Reads as (unchanged and no heartbeat) or already in flight: a changed set or due
            // heartbeat triggers a send, but never while a call for the same arena is pending.
            if (predicted.equals(previous) && !heartbeat || IN_FLIGHT.contains(arenaId)) continue;
            sendPresence(arena, client, predicted);
        }
        // Arenas no longer among the candidates lose their prediction, context, queued batches,
        // door links and passive group context; only arenas with an acknowledged prediction are
        // visited.
        for (String old : new HashSet<>(LAST_PREDICTED.keySet())) if (!activeIds.contains(old)) { LAST_PREDICTED.remove(old); String context=CONTEXTS.remove(old); purgeContext(context); DOOR_LINKS.remove(old); StructureComponentGroupState.removePassiveContext(context); }
        pumpUi(client);
    }

    private static Set<String> predicted(ArenaDefinition arena, class_310 client) {
        Set<String> ids = new HashSet<>(); double x=client.field_1724.method_23317(), y=client.field_1724.method_23318(), z=client.field_1724.method_23321();
        if (inside(arena.zone, x,y,z)) ids.add("@main");
        if (arena.questSteps != null) for (ArenaQuestStep step : arena.questSteps) if ("EVENT_ZONE".equalsIgnoreCase(step.type) && step.zoneTriggerV2 != null && inside(step.getParsedZone(), x,y,z)) ids.add(step.getStepIdStr());
        return ids;
    }
    /**
     * Corners may come in either order; the upper bound gets +1.0 so the block at the max corner
     * counts whole. With x1=12 and x2=10, x from 10.0 to 13.0 is accepted.
     */
    private static boolean inside(ArenaDefinition.BoundingBox b,double x,double y,double z){return b!=null&&x>=Math.min(b.x1,b.x2)&&x<=Math.max(b.x1,b.x2)+1.0&&y>=Math.min(b.y1,b.y2)&&y<=Math.max(b.y1,b.y2)+1.0&&z>=Math.min(b.z1,b.z2)&&z<=Math.max(b.z1,b.z2)+1.0;}
    /**
     * Box zones test x and z like the bounding box; cylinders compare horizontal distance squared
     * with radius squared, so centre (0,0), radius 5 and player at x=3, z=4 gives 25 ≤ 25, inside.
     * For y, a set height with a non-wildcard lower bound means [lower, lower+height]; otherwise
     * any wildcard accepts every y, else both bounds span inclusively with +1.0 on top.
     */
    private static boolean inside(ArenaQuestStep.ParsedZone zone,double x,double y,double z){return zone==null?false:zone.isBox?(x>=Math.min(zone.x1,zone.x2)&&x<=Math.max(zone.x1,zone.x2)+1.0&&(zone.heightVal!=null&&!zone.y1IsWildcard?y>=zone.y1Val&&y<=zone.y1Val+zone.heightVal.doubleValue():(zone.y1IsWildcard||zone.y2IsWildcard||(y>=Math.min(zone.y1Val,zone.y2Val)&&y<=Math.max(zone.y1Val,zone.y2Val)+1.0)))&&z>=Math.min(zone.z1,zone.z2)&&z<=Math.max(zone.z1,zone.z2)+1.0):((x-zone.cx)*(x-zone.cx)+(z-zone.cz)*(z-zone.cz)<=zone.radius*zone.radius&&(zone.heightVal!=null&&!zone.yminIsWildcard?y>=zone.yminVal&&y<=zone.yminVal+zone.heightVal.doubleValue():(zone.yminIsWildcard||zone.ymaxIsWildcard||(y>=Math.min(zone.yminVal,zone.ymaxVal)&&y<=Math.max(zone.yminVal,zone.ymaxVal)+1.0))));}

    private static void sendPresence(ArenaDefinition arena, class_310 client, Set<String> predicted) {
        // computeIfAbsent keeps the earlier request id when the previous call returned null, since
        // that id is removed only on success.
        String arenaId = arena.canonicalId(); String request = IN_FLIGHT_REQUESTS.computeIfAbsent(arenaId, k -> "zone:"+UUID.randomUUID()); IN_FLIGHT.add(arenaId); LAST_SENT_MS.put(arenaId, VelneZaTime.monotonicMillis());
        // The attempt id is sent only when the running attempt belongs to this arena.
        String attempt = ArenaAttemptState.current.inProgress && ArenaManager.activeArena != null && ArenaManager.activeArena.matchesId(arenaId) ? ArenaAttemptState.current.attemptId : "";
        String dimension = client.field_1687.method_27983().method_29177().toString();
        // The callback moves onto the client thread through execute before touching any state.
        VelneZaMod.getArenaApiClient().structureRuntimePresence(arenaId, attempt, dimension, client.field_1724.method_23317(), client.field_1724.method_23318(), client.field_1724.method_23321(), request).thenAccept(result -> client.execute(() -> {
            // In-flight is cleared even on a null result, but the request id and the old
            // prediction stay, so a later tick resends with the same id.
            IN_FLIGHT.remove(arenaId); if(result==null)return; IN_FLIGHT_REQUESTS.remove(arenaId); LAST_PREDICTED.put(arenaId,new HashSet<>(predicted));
            // A CLOSED context drops the arena's queued batches, door links and passive context,
            // and no actions from this response play.
            if(result.has("context_status")&&"CLOSED".equalsIgnoreCase(result.get("context_status").getAsString())){String old=CONTEXTS.remove(arenaId); purgeContext(old); DOOR_LINKS.remove(arenaId); StructureComponentGroupState.removePassiveContext(old);return;}
            // A changed context purges batches of the old one; door links are replaced only when
            // the response carries an array, and the passive group context is set only outside an
            // attempt.
            if(result.has("context_id")){String context=result.get("context_id").getAsString();String old=CONTEXTS.put(arenaId,context); if(old!=null&&!old.equals(context))purgeContext(old); if(result.has("door_links")&&result.get("door_links").isJsonArray())DOOR_LINKS.put(arenaId,result.getAsJsonArray("door_links").deepCopy()); if(!ArenaAttemptState.current.inProgress)StructureComponentGroupState.setPassiveContext(context); restoreDoorGroups(arenaId,context,result);}
            applyState(result); dispatch(result,arena);
        }));
    }

    /**
     * Builds one component group per door link with a non-blank link_id; it is open only when the
     * response variables hold true under "component_group:" plus the id, so a missing variable
     * leaves it closed.
     */
    private static void restoreDoorGroups(String structureId,String context,JsonObject response){
        JsonArray links=DOOR_LINKS.get(structureId); JsonObject variables=object(response,"variables"); if(links==null)return;
        for(JsonElement element:links){if(!element.isJsonObject())continue;JsonObject link=element.getAsJsonObject();JsonObject group=new JsonObject();String id=string(link,"link_id");if(id.isBlank())continue;group.addProperty("context_id",context);group.addProperty("group_id",id);group.addProperty("open",variables.has("component_group:"+id)&&variables.get("component_group:"+id).getAsBoolean());group.add("members",link.has("doors")?link.get("doors").deepCopy():new JsonArray());StructureComponentGroupState.apply(group);}
    }

    /**
     * Only during an attempt, copies each response variable and step completion flag into the
     * attempt state; otherwise both are ignored.
     */
    private static void applyState(JsonObject response){ if(response.has("variables")&&response.get("variables").isJsonObject()&&ArenaAttemptState.current.inProgress)for(String k:response.getAsJsonObject("variables").keySet())ArenaAttemptState.current.variables.put(k,response.getAsJsonObject("variables").get(k)); if(response.has("steps_completed")&&response.get("steps_completed").isJsonObject()&&ArenaAttemptState.current.inProgress)for(String k:response.getAsJsonObject("steps_completed").keySet())ArenaAttemptState.markStep(k,response.getAsJsonObject("steps_completed").get(k).getAsBoolean()); }

    private static void dispatch(JsonObject response, ArenaDefinition arena) {
        // Each zone with an actions array becomes one batch; non-object zones and actions are
        // skipped, and each batch gets its own deep copy of the response.
        if (!response.has("zones") || !response.get("zones").isJsonArray()) return; String context=string(response,"context_id");
        // Without an event_id the de-duplication key joins context, zone, phase and entry
        // sequence, e.g. "c1:z2:ENTER:3", so one entry reported twice is queued once.
        for(JsonElement zoneElement:response.getAsJsonArray("zones")){ if(!zoneElement.isJsonObject())continue; JsonObject zone=zoneElement.getAsJsonObject(); if(!zone.has("actions")||!zone.get("actions").isJsonArray())continue; String event=string(zone,"event_id"); if(event.isBlank())event=context+":"+string(zone,"zone_id")+":"+string(zone,"phase")+":"+string(zone,"entry_sequence"); ArrayDeque<JsonObject> actions=new ArrayDeque<>(); for(JsonElement element:zone.getAsJsonArray("actions")) if(element.isJsonObject()) actions.add(element.getAsJsonObject().deepCopy()); enqueue(new ZoneBatch(context,event,actions,arena,response.deepCopy())); }
    }

    /**
     * Each branch must end in finishUi, a timed wait or a screen-close wait, because pumpUi starts
     * nothing while actionActive is set.
     */
    private static void dispatchAction(JsonObject action, ArenaDefinition arena, JsonObject response) {
        String type=string(action,"type").toUpperCase(Locale.ROOT); JsonObject config=object(action,"config"); class_310 client=class_310.method_1551(); boolean english=LanguageUtil.isEnglish();
        switch(type){
            // duration_ticks is clamped to 10..400 with 60 as default, so 1000 becomes 400; the
            // description wraps at 46 characters and appears only when non-blank, then the queue
            // waits as long as the policy says.
            case "SHOW_TITLE": { int duration=(int)Math.max(10,Math.min(400,number(config,"duration_ticks",60))); class_2561 title=colored(local(config,"title",english),string(config,"title_color"),0xFFAA00); class_2561 subtitle=colored(wrap(local(config,"description",english),46),string(config,"description_color"),0xFFFF55); client.field_1705.method_34001(5,duration,10); client.field_1705.method_34004(title); if(!subtitle.getString().isBlank())client.field_1705.method_34002(subtitle); waitFor(StructureZonePresentationPolicy.waitMillis(action)); break;}
            // A chat line needs no wait, so the next action can start on the following pump.
            case "SHOW_MESSAGE": if(client.field_1724!=null)client.field_1724.method_7353(colored("> "+local(config,"text",english),string(config,"color"),0xFF55FF),false); finishUi(); break;
            // A failing sound call is swallowed so the action still reaches its wait instead of
            // stalling the queue.
            case "PLAY_SOUND": { String id=string(config,"sound_id"); try{SoundManager.playById(id,(float)number(config,"volume",1),string(config,"play_mode"),0,0);}catch(RuntimeException ignored){} waitFor(StructureZonePresentationPolicy.waitMillis(action)); break;}
            case "PLAY_MUSIC": { String id=string(config,"sound_id"); if(!id.isBlank())SoundManager.transitionZoneMusic(id); finishUi(); break; }
            // Duration is clamped to 0.1..30 seconds and intensity to 0..5; the tick count is
            // seconds times 20, so 2.5 s gives 50 ticks.
            case "CAMERA_SHAKE": { double duration=Math.max(.1,Math.min(30,number(config,"duration_seconds",1))); ArenaManager.shakeIntensity=(float)Math.max(0,Math.min(5,number(config,"intensity",.5))); ArenaManager.shakeTicks=(int)(duration*20); waitFor(StructureZonePresentationPolicy.waitMillis(action)); break;}
            // Only BOUND_NPC_3D looks speaker_id up as an NPC; other modes use a generic speaker
            // named "Structure". Either the completion callback or the screen closing releases the
            // queue.
            case "OPEN_DIALOGUE": { JsonObject data=object(config,"dialogue_data"); DialogueData dialogue=DialogueData.fromJson(data); NpcData npc=("BOUND_NPC_3D".equalsIgnoreCase(string(config,"speaker_mode"))?resolveNpc(string(config,"speaker_id"),"Structure"):resolveNpc("","Structure")); applySpeakerPresentation(dialogue,config,npc,client); waitForScreenClose=true; client.method_1507(new DialogueScreen(npc,dialogue).onComplete(StructurePassiveRuntimeClient::finishUi)); break;}
            case "PLAY_CINEMATIC": { JsonObject value=object(config,"cinematic_step"); ArenaQuestStep step=ArenaJson.GSON.fromJson(value,ArenaQuestStep.class); waitForScreenClose=true; ArenaManager.startCinematicPresentation(step,StructurePassiveRuntimeClient::finishUi); break;}
            // Non-empty dialogue_data opens a dialogue with the NPC from npc_id, falling back to
            // the configured display name; otherwise the arena's receptionist screen opens.
            case "OPEN_RECEPTION": { JsonObject dialogueData=object(config,"dialogue_data"); if(dialogueData.size()>0){JsonObject npcConfig=object(config,"npc");NpcData npc=resolveNpc(string(config,"npc_id"),string(npcConfig,"display_name"));client.method_1507(new DialogueScreen(npc,DialogueData.fromJson(dialogueData)).onComplete(StructurePassiveRuntimeClient::finishUi));}else client.method_1507(new ArenaReceptionistScreen(arena.canonicalId())); waitForScreenClose=true; break;}
            case "TOGGLE_COMPONENT_GROUP": { JsonObject mutation=object(action,"mutation"); JsonObject group=object(mutation,"component_group"); if(group.size()>0)StructureComponentGroupState.apply(group); finishUi(); break;}
            // Unknown types act like a component-group toggle, applying the mutation's group if
            // present.
            default: { JsonObject mutation=object(action,"mutation"); JsonObject group=object(mutation,"component_group"); if(group.size()>0)StructureComponentGroupState.apply(group); finishUi(); }
        }
    }

    /**
     * A duplicate event id is dropped; with 256 batches waiting the batch is discarded without
     * recording its id and resyncRequired asks tick for a fresh report. pumpUi runs at once so an
     * idle queue starts without waiting for a tick.
     */
    private static void enqueue(ZoneBatch batch){synchronized(UI_QUEUE){if(EVENT_IDS.contains(batch.eventId))return;if(UI_QUEUE.size()>=256){resyncRequired=true;return;}EVENT_IDS.add(batch.eventId);while(EVENT_IDS.size()>1024)EVENT_IDS.remove(EVENT_IDS.iterator().next());UI_QUEUE.add(batch);}pumpUi(class_310.method_1551());}
    /**
     * Counts the playing batch too, so the presence policy sees the whole backlog.
     */
    private static int queueSize(){synchronized(UI_QUEUE){return UI_QUEUE.size()+(currentBatch==null?0:1);}}
    /**
     * At least 1 ms so waitUntilMs stays above 0, which pumpUi reads as a running timer.
     */
    private static void waitFor(long millis){waitUntilMs=VelneZaTime.monotonicMillis()+Math.max(1,millis);}
    /**
     * Public so screens and callbacks can release the queue; clearing every flag lets the next
     * pump start the following action.
     */
    public static void finishUi(){actionActive=false;waitForScreenClose=false;waitUntilMs=0;}
    private static void pumpUi(class_310 client){
        if(client==null)return;
        long now=VelneZaTime.monotonicMillis();
        // An action ends when its timer expires or, for screen actions, when no screen is open;
        // either way the next action waits for a later call.
        if(actionActive){
            if((waitUntilMs>0&&now>=waitUntilMs)||(waitForScreenClose&&client.field_1755==null))finishUi();
            return;
        }
        // No action starts over an open screen, whoever opened it.
        if(client.field_1755!=null)return;
        // Skips empty batches and drops those whose non-blank context is neither a known context
        // nor the current attempt id.
        while(currentBatch==null||currentBatch.actions.isEmpty()){
            synchronized(UI_QUEUE){currentBatch=UI_QUEUE.poll();}
            if(currentBatch==null)return;
            if(!currentBatch.contextId.isBlank()&&!CONTEXTS.containsValue(currentBatch.contextId)&&!currentBatch.contextId.equals(ArenaAttemptState.current.attemptId))currentBatch=null;
        }
        JsonObject next=currentBatch.actions.poll();
        actionActive=true;
        dispatchAction(next,currentBatch.arena,currentBatch.response);
    }
    /**
     * Removes queued batches of the context and abandons the playing batch if it belongs to it; a
     * screen it already opened stays open.
     */
    private static void purgeContext(String context){if(context==null||context.isBlank())return;synchronized(UI_QUEUE){UI_QUEUE.removeIf(batch->context.equals(batch.contextId));}if(currentBatch!=null&&context.equals(currentBatch.contextId)){currentBatch=null;actionActive=false;waitForScreenClose=false;waitUntilMs=0;}}

    /**
     * Returns true when the object belongs to a door link, consuming the interaction. TRIAL_ONLY
     * arenas count only during an attempt. The context falls back to the attempt id; if both are
     * empty a retry notice goes to the action bar. A monitor requests the code, reusing the
     * request id per context and link until a non-null result, then shows it or the error; a door
     * opens the code entry screen over the current one.
     */
    public static boolean onWorldObjectInteract(WorldObjectData object){if(object==null||object.structureId==null||object.structureId.isBlank())return false;ArenaDefinition arena=ArenaCache.get(object.structureId);if(arena==null||"TRIAL_ONLY".equals(arena.normalizedRuntimeMode())&&!ArenaAttemptState.current.inProgress)return false;DoorLink match=findDoorLink(arena,object);if(match==null)return false;class_310 client=class_310.method_1551();String context=CONTEXTS.getOrDefault(arena.canonicalId(),ArenaAttemptState.current.attemptId==null?"":ArenaAttemptState.current.attemptId);String attempt=ArenaAttemptState.current.inProgress?ArenaAttemptState.current.attemptId:"";if(context.isBlank()){if(client.field_1724!=null)client.field_1724.method_7353(class_2561.method_43470("§e[Structure] Synchronisation en cours, réessayez."),true);return true;}if(match.monitor){String key="reveal:"+context+":"+match.linkId;String request=MUTATION_REQUESTS.computeIfAbsent(key,k->"monitor:"+UUID.randomUUID());String dimension=client.field_1687.method_27983().method_29177().toString();VelneZaMod.getArenaApiClient().revealStructureDoorCode(arena.canonicalId(),context,attempt,match.linkId,dimension,client.field_1724.method_23317(),client.field_1724.method_23318(),client.field_1724.method_23321(),request).thenAccept(result->client.execute(()->{if(result==null)return;MUTATION_REQUESTS.remove(key);if(result.has("code")){String code=result.get("code").getAsString();client.method_1507(new PokeventTerminalScreen(object.name==null?"Moniteur PC Code":object.name,"0",code,true,false,true,object.id));}else if(client.field_1724!=null)client.field_1724.method_7353(class_2561.method_43470("§c[Structure] "+string(result,"error")),false);}));}else client.method_1507(new StructurePassiveDoorCodeScreen(client.field_1755,arena.canonicalId(),context,attempt,match.linkId));return true;}
    private record DoorLink(String linkId,boolean monitor){}
    /**
     * Server-sent links are searched first, then enabled DOOR_CODE actions in the arena's steps;
     * the first match wins. Row id or object key is compared with monitor_id (monitor) or a door's
     * world_object_id/world_object_key. An action without link_id uses its own id.
     */
    private static DoorLink findDoorLink(ArenaDefinition arena,WorldObjectData object){String row=String.valueOf(object.id);String key=String.valueOf(object.objectId);JsonArray pinned=DOOR_LINKS.get(arena.canonicalId());if(pinned!=null)for(JsonElement element:pinned){if(!element.isJsonObject())continue;JsonObject link=element.getAsJsonObject();String id=string(link,"link_id");String monitor=string(link,"monitor_id");if(row.equals(monitor)||key.equals(monitor))return new DoorLink(id,true);if(link.has("doors")&&link.get("doors").isJsonArray())for(JsonElement doorElement:link.getAsJsonArray("doors")){JsonObject door=doorElement.isJsonObject()?doorElement.getAsJsonObject():new JsonObject();if(row.equals(string(door,"world_object_id"))||key.equals(string(door,"world_object_key")))return new DoorLink(id,false);}}if(arena.questSteps==null)return null;for(ArenaQuestStep step:arena.questSteps){StructureUniversalZoneConfig config=StructureUniversalZoneConfig.from(step);for(StructureUniversalZoneConfig.Action action:allActions(config)){if(!action.enabled||!"DOOR_CODE".equals(action.type))continue;String link=string(action.config,"link_id");if(link.isBlank())link=action.id;String monitor=string(action.config,"monitor_id");if(row.equals(monitor)||key.equals(monitor))return new DoorLink(link,true);if(action.config.has("doors")&&action.config.get("doors").isJsonArray())for(JsonElement element:action.config.getAsJsonArray("doors")){JsonObject door=element.isJsonObject()?element.getAsJsonObject():new JsonObject();if(row.equals(string(door,"world_object_id"))||key.equals(string(door,"world_object_key")))return new DoorLink(link,false);}}}return null;}
    /**
     * Entry actions are searched before exit actions.
     */
    private static List<StructureUniversalZoneConfig.Action> allActions(StructureUniversalZoneConfig config){List<StructureUniversalZoneConfig.Action>result=new ArrayList<>();collectActions(config.actions,result);collectActions(config.exitActions,result);return result;}
    /**
     * CONDITION actions are not returned; objects in their if_actions and else_actions are parsed
     * and walked recursively, flattening nested conditions. An element that fails to parse is
     * skipped.
     */
    private static void collectActions(List<StructureUniversalZoneConfig.Action> values,List<StructureUniversalZoneConfig.Action>result){for(StructureUniversalZoneConfig.Action action:values){if("CONDITION".equals(action.type)){for(String key:List.of("if_actions","else_actions"))if(action.config.has(key)&&action.config.get(key).isJsonArray())for(JsonElement element:action.config.getAsJsonArray(key)){if(!element.isJsonObject())continue;try{collectActions(List.of(ArenaJson.GSON.fromJson(element,StructureUniversalZoneConfig.Action.class)),result);}catch(RuntimeException ignored){}}}else result.add(action);}}
    /**
     * Returns a completed null future without a player or world. The key includes the typed code,
     * so resubmitting the same code reuses its request id while another code gets a new one.
     */
    public static CompletableFuture<JsonObject> submitDoorCode(String arenaId,String contextId,String attemptId,String linkId,String code){class_310 client=class_310.method_1551();if(client.field_1724==null||client.field_1687==null)return CompletableFuture.completedFuture(null);String key="door:"+contextId+":"+linkId+":"+code;String request=MUTATION_REQUESTS.computeIfAbsent(key,k->"door:"+UUID.randomUUID());String dimension=client.field_1687.method_27983().method_29177().toString();return VelneZaMod.getArenaApiClient().submitStructureDoorCode(arenaId,contextId,attemptId,linkId,code,dimension,client.field_1724.method_23317(),client.field_1724.method_23318(),client.field_1724.method_23321(),request).thenApply(result->{if(result!=null)MUTATION_REQUESTS.remove(key);return result;});}
    /**
     * A result without a component_group changes nothing.
     */
    public static void applyDoorResult(JsonObject result){JsonObject group=object(result,"component_group");if(group.size()>0)StructureComponentGroupState.apply(group);}

    /**
     * Clears every map, the queue, the event ids, the playing batch, all flags and the passive
     * group context.
     */
    public static void reset(){LAST_PREDICTED.clear();CONTEXTS.clear();IN_FLIGHT_REQUESTS.clear();MUTATION_REQUESTS.clear();LAST_SENT_MS.clear();DOOR_LINKS.clear();IN_FLIGHT.clear();synchronized(UI_QUEUE){UI_QUEUE.clear();EVENT_IDS.clear();}currentBatch=null;actionActive=false;waitForScreenClose=false;waitUntilMs=0;resyncRequired=false;StructureComponentGroupState.clearPassiveContext();}
    /**
     * Missing, null or non-primitive values give "" rather than throwing, so callers never get
     * null.
     */
    private static String string(JsonObject value,String key){try{return value.has(key)&&!value.get(key).isJsonNull()?value.get(key).getAsString():"";}catch(RuntimeException ignored){return "";}}
    private static JsonObject object(JsonObject value,String key){try{return value.has(key)&&value.get(key).isJsonObject()?value.getAsJsonObject(key):new JsonObject();}catch(RuntimeException ignored){return new JsonObject();}}
    /**
     * Missing keys and non-numeric values give the fallback.
     */
    private static double number(JsonObject value,String key,double fallback){try{return value.has(key)?value.get(key).getAsDouble():fallback;}catch(RuntimeException ignored){return fallback;}}
    /**
     * Tries the suffix for the client language, then the other; English with title_en blank and
     * title_fr set returns title_fr.
     */
    private static String local(JsonObject config,String base,boolean english){String selected=string(config,base+(english?"_en":"_fr"));if(selected.isBlank())selected=string(config,base+(english?"_fr":"_en"));return selected;}
    /**
     * Accepts six hex digits with or without "#", so "#FF0000" gives 0xFF0000; any other length or
     * a bad digit keeps the fallback.
     */
    private static class_2561 colored(String value,String color,int fallback){int rgb=fallback;try{String cleaned=color.startsWith("#")?color.substring(1):color;if(cleaned.length()==6)rgb=Integer.parseInt(cleaned,16);}catch(RuntimeException ignored){}return class_2561.method_43470(value).method_10862(class_2583.field_24360.method_27703(class_5251.method_27717(rgb)));}
    /**
     * Text no longer than width returns unchanged; otherwise whitespace runs become single spaces
     * and a word that would pass the width starts a new line. Width 10 turns "aaaa bbbb cccc" into
     * "aaaa bbbb" and "cccc", since 9+1+4 exceeds 10. Long words are never split.
     */
    private static String wrap(String value,int width){if(value==null||value.length()<=width)return value==null?"":value;StringBuilder out=new StringBuilder();int line=0;for(String word:value.split("\\s+")){if(line>0&&line+1+word.length()>width){out.append('\n');line=0;}else if(line>0){out.append(' ');line++;}out.append(word);line+=word.length();}return out.toString();}
    /**
     * A cached NPC with that id wins; otherwise a new one gets the fallback name, or "Structure"
     * when it is blank.
     */
    private static NpcData resolveNpc(String npcId,String fallbackName){NpcData cached=npcId!=null&&!npcId.isBlank()?NpcCache.get(npcId):null;if(cached!=null)return cached;NpcData npc=new NpcData("universal_zone_dialogue");String name=fallbackName!=null&&!fallbackName.isBlank()?fallbackName:"Structure";npc.name=name;npc.displayName=name;return npc;}

    /**
     * A blank speaker_mode leaves the dialogue unchanged. PLAYER skins the NPC with the local
     * player's name and UUID and then behaves as BOUND_NPC_3D. Every node takes the mode as its
     * appearance type.
     */
    private static void applySpeakerPresentation(DialogueData dialogue, JsonObject config, NpcData npc, class_310 client) {
        String mode = string(config, "speaker_mode").toUpperCase(Locale.ROOT);
        String speaker = string(config, "speaker_id");
        if (mode.isBlank()) return;
        if ("PLAYER".equals(mode)) {
            npc.skinMode = "player";
            if (client.field_1724 != null) { npc.playerName = client.field_1724.method_5477().getString(); npc.playerUuid = client.field_1724.method_5845(); }
            mode = "BOUND_NPC_3D";
        }
        for (DialogueData.DialogueNode node : dialogue.nodes) {
            node.appearanceType = mode;
            if ("POKEMON_MODEL".equals(mode) && !speaker.isBlank()) node.modelSpecies = DialoguePokemonModel.normaliseSpecies(speaker);
            // A speaker starting with "asset:" is used as is; otherwise the lowercased speaker
            // picks a file in a fixed folder, so TRAINER_SPRITE with "Rival" gives
            // .../trainers/rival.png.
            if (("POKEMON_MODEL".equals(mode) || "POKEMON_SPRITE".equals(mode) || "TRAINER_SPRITE".equals(mode) || "LOCAL_IMAGE".equals(mode)) && !speaker.isBlank()) {
                if (speaker.startsWith("asset:")) node.imageUrl = speaker;
                else if ("TRAINER_SPRITE".equals(mode)) node.imageUrl = "asset:velneza:textures/gui/pc/trainers/" + speaker.toLowerCase(Locale.ROOT) + ".png";
                else node.imageUrl = "asset:velneza:textures/gui/arena/pokemon/front/" + speaker.toLowerCase(Locale.ROOT) + ".png";
            }
        }
    }

}
