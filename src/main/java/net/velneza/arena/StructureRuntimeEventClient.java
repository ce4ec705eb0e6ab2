/*
 * Routes a backend event payload to the client effect it names by switching on the upper-cased
 * action_type. A payload without action_type is treated as a wrapper: each nested event or events
 * entry is dispatched recursively, so one answer can trigger several effects in order. Reads go
 * through str, num and object. These turn missing, null or mistyped fields into empty strings,
 * fallbacks or empty objects, so a malformed action degrades to empty text or a no-op. A dialogue
 * fetched by id is opened later, when its future completes, through mc.execute.
 */
package net.velneza.arena;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import net.minecraft.class_2561;
import net.minecraft.class_310;
import net.velneza.VelneZaMod;
import net.velneza.npc.DialogueData;
import net.velneza.npc.DialogueScreen;
import net.velneza.npc.NpcCache;
import net.velneza.npc.NpcData;
import net.velneza.sound.SoundManager;
import net.velneza.util.LanguageUtil;
import net.velneza.util.VelneZaDiagnostics;

/**
 * Plays a structure event sent by the backend ({"action_type": ..., "action": {...}}) on the
 * client: the same event kinds the structure event editor writes. State changes (variables,
 * counters, steps) are made by the backend; only a component group it sends back is applied
 * here. A whole server answer may be passed too: the "event" or "events" it carries are played.
 * Delays (action.delay_ms) are the caller's business. Runs on the client thread.
 */
public final class StructureRuntimeEventClient {
    private StructureRuntimeEventClient() {}

    public static void dispatch(JsonObject payload) {
        if (payload == null) return;
        if (!payload.has("action_type")) {
            // When a wrapper carries both fields, the single event plays before the array;
            // non-object elements are skipped.
            if (payload.has("event") && payload.get("event").isJsonObject()) dispatch(payload.getAsJsonObject("event"));
            if (payload.has("events") && payload.get("events").isJsonArray()) {
                for (JsonElement element : payload.getAsJsonArray("events")) {
                    if (element.isJsonObject()) dispatch(element.getAsJsonObject());
                }
            }
            return;
        }
        class_310 mc = class_310.method_1551();
        boolean en = LanguageUtil.isEnglish();
        // A missing action becomes an empty object, so every lookup below falls back to "" or its
        // default.
        JsonObject action = object(payload, "action");
        // Trimming and upper-casing make " show_message" match SHOW_MESSAGE.
        String type = str(payload, "action_type").trim().toUpperCase(java.util.Locale.ROOT);
        switch (type) {
            case "SHOW_MESSAGE" -> {
                // With no player the message is dropped.
                if (mc.field_1724 != null) mc.field_1724.method_7353(class_2561.method_43470("§e[Structure] "
                        + StructureLocalizedText.resolve(str(action, "text_fr"), str(action, "text_en"), en)), false);
            }
            case "SHOW_TITLE" -> {
                // The title and subtitle are both set on every SHOW_TITLE, even when the subtitle
                // fields are absent.
                mc.field_1705.method_34004(class_2561.method_43470("§6"
                        + StructureLocalizedText.resolve(str(action, "title_fr"), str(action, "title_en"), en)));
                mc.field_1705.method_34002(class_2561.method_43470("§e"
                        + StructureLocalizedText.resolve(str(action, "subtitle_fr"), str(action, "subtitle_en"), en)));
            }
            case "CAMERA_SHAKE" -> {
                // Intensity defaults to 0.5 and is clamped to 0..5; for example, 8 becomes 5 and
                // -1 becomes 0.
                ArenaManager.shakeIntensity = (float) Math.max(0, Math.min(5, num(action, "intensity", .5)));
                // Seconds are clamped to 0.1..30, then multiplied by 20 and truncated: 2.5 gives
                // 50 ticks, 0 gives 0.1 and so 2 ticks, and 60 gives 600.
                ArenaManager.shakeTicks = (int) (Math.max(.1, Math.min(30, num(action, "duration_seconds", 1))) * 20);
            }
            case "PLAY_SOUND" -> {
                try {
                    // Volume defaults to 1, and a blank play_mode becomes ONE_SHOT; the two
                    // trailing zeros are passed as given.
                    SoundManager.playById(str(action, "sound_id"), (float) num(action, "volume", 1),
                            str(action, "play_mode").isBlank() ? "ONE_SHOT" : str(action, "play_mode"), 0, 0);
                } catch (RuntimeException error) {
                    VelneZaDiagnostics.debug("[Structure] Event sound failed: {}", error.getMessage());
                }
            }
            case "PLAY_MUSIC" -> {
                // A blank sound_id leaves the current music unchanged.
                if (!str(action, "sound_id").isBlank()) SoundManager.transitionZoneMusic(str(action, "sound_id"));
            }
            case "OPEN_DIALOGUE" -> openDialogue(mc, action);
            case "PLAY_CINEMATIC" -> {
                // An inline cinematic_step takes priority over step_id; without an active arena
                // and without an inline step, nothing plays.
                ArenaQuestStep step = action.has("cinematic_step") && action.get("cinematic_step").isJsonObject()
                        ? ArenaJson.GSON.fromJson(action.get("cinematic_step"), ArenaQuestStep.class)
                        : ArenaManager.activeArena == null ? null : ArenaManager.activeArena.getQuestStep(str(action, "step_id"));
                if (step != null) ArenaManager.startCinematicPresentation(step, null);
            }
            case "WARP_PLAYER" -> {
                String warp = str(action, "warp_name").trim();
                // Sends the text "warp " plus the trimmed name through field_3944.method_45731; a
                // blank name or a missing player does nothing.
                if (!warp.isEmpty() && mc.field_1724 != null) mc.field_1724.field_3944.method_45731("warp " + warp);
            }
            case "TOGGLE_COMPONENT_GROUP" -> {
                // A top-level component_group wins over one nested under mutation; missing levels
                // become empty objects, so the group_id check skips apply.
                JsonObject group = payload.has("component_group") ? object(payload, "component_group")
                        : object(object(payload, "mutation"), "component_group");
                if (group.has("group_id")) StructureComponentGroupState.apply(group);
            }
            // Applied by the backend; nothing to show.
            case "SET_VARIABLE", "INCREMENT_COUNTER", "COMPLETE_STEP" -> { }
            default -> VelneZaDiagnostics.debug("[Structure] Unknown event type {}", type);
        }
    }

    /** Inline dialogue_data wins over dialogue_id; the speaker is npc_id when it is loaded. */
    private static void openDialogue(class_310 mc, JsonObject action) {
        // A blank npc_id or an NPC not in the cache falls back to a generic speaker named
        // Structure.
        NpcData speaker = str(action, "npc_id").isBlank() ? null : NpcCache.get(str(action, "npc_id"));
        if (speaker == null) {
            speaker = new NpcData("structure_event");
            speaker.name = "Structure";
            speaker.displayName = "Structure";
        }
        // Copied to a variable that is never reassigned, so the async lambda below can capture it.
        NpcData npc = speaker;
        if (action.has("dialogue_data") && action.get("dialogue_data").isJsonObject()) {
            mc.method_1507(new DialogueScreen(npc, DialogueData.fromJson(action.getAsJsonObject("dialogue_data"))));
            return;
        }
        String id = str(action, "dialogue_id");
        // No dialogue id, or no REST client, means nothing opens.
        if (id.isBlank() || VelneZaMod.getNpcRestClient() == null) return;
        // The fetch completes off the client thread, so the screen is opened through mc.execute; a
        // null dialogue is ignored.
        VelneZaMod.getNpcRestClient().fetchDialogue(id).thenAccept(dialogue -> mc.execute(() -> {
            if (dialogue != null) mc.method_1507(new DialogueScreen(npc, dialogue));
        }));
    }

    private static JsonObject object(JsonObject o, String key) {
        return o != null && o.has(key) && o.get(key).isJsonObject() ? o.getAsJsonObject(key) : new JsonObject();
    }

    private static String str(JsonObject o, String key) {
        try {
            // Objects and arrays make getAsString throw, and the catch turns them into "".
            return o.has(key) && !o.get(key).isJsonNull() ? o.get(key).getAsString() : "";
        } catch (RuntimeException ignored) {
            return "";
        }
    }

    private static double num(JsonObject o, String key, double fallback) {
        try {
            // A JSON null also makes getAsDouble throw, so it falls back the same way as a missing
            // key.
            return o.has(key) ? o.get(key).getAsDouble() : fallback;
        } catch (RuntimeException ignored) {
            return fallback;
        }
    }
}
