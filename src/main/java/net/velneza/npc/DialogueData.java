/*
 * Reads and writes a dialogue graph as JSON with Gson. The static fromJson methods build a
 * DialogueData from a JSON string or object and hand each node to DialogueNode.fromJson, which
 * parses that node's NodeAction, Choice and ConditionBranch entries. toJsonObject writes back the
 * snake_case keys the parsers read first. Missing or null keys fall back to defaults through the
 * shared getStr, getStrNull and getFloat helpers. Lookups work on the nodes list: getEntryNode
 * takes its first element, findNode matches by id, and getAllUniqueSoundIds collects sound ids
 * from node fields and PLAY_SOUND actions.
 */
package net.velneza.npc;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/**
 * 自定义交互图结构。nodes 列表第一项为入口节点，其余通过 next 关系连接。
 */
public class DialogueData {
    /**
     * Order matters: index 0 is the entry node returned by getEntryNode, and findNode scans in
     * list order, so with duplicate ids the earliest node wins.
     */
    public List<DialogueNode> nodes = new ArrayList<>();

    // 持久化时附带（为空时不写出）
    public String structureId;
    /**
     * fromJson reads this through getFloat and truncates it, so 2.9 becomes 2 and a missing or
     * non-numeric value becomes 1.
     */
    public int runtimeVersion = 1;
    /**
     * fromJson takes dialogue_id first, then the root id key, then the empty string.
     */
    public String dialogueId = "";
    /**
     * fromJson reads this with getAsInt and falls back to 1 only when the key is absent or JSON
     * null.
     */
    public int componentRevision = 1;

    /**
     * Other nodes are referenced only by id strings, through choices, condition branches and
     * defaultNextNodeId, and findNode resolves those ids.
     */
    public static class DialogueNode {
        public String id;
        public String nodeType = "dialogue";
        public String characterName;
        public String characterNameEn;
        /**
         * fromJson always leaves this as one of six upper-case names: BOUND_NPC_3D, POKEMON_MODEL,
         * POKEMON_SPRITE, TRAINER_SPRITE, LOCAL_IMAGE or NONE.
         */
        public String appearanceType = "BOUND_NPC_3D";
        public String modelSpecies = "";
        public String imageUrl;
        public String soundId;
        public float soundVolume = 1.0f;
        public String soundMode = "ONE_SHOT";
        public float soundDuration = 0;
        public float soundDelay = 0;
        public boolean stopPreviousSound = false;
        public float attenuationPercent = 0.0f;
        public List<NodeAction> actions = new ArrayList<>();
        public List<String> dialogueLines = new ArrayList<>();
        public List<String> dialogueLinesEn = new ArrayList<>();
        public List<Choice> choices = new ArrayList<>();

        // --- 条件分支 ---
        public List<ConditionBranch> conditionBranches = new ArrayList<>();
        public String defaultNextNodeId;
        public Integer editorChoiceModel; // 可选，范围 0-3；空值保持空值

        /**
         * Stored as double, but fromJson reads the values through getFloat, so precision beyond
         * float is lost on load.
         */
        public double x, y;

        /**
         * A missing id gets a fresh random UUID, so parsing the same id-less JSON twice gives
         * nodes with different ids.
         */
        public static DialogueNode fromJson(JsonObject json) {
            DialogueNode n = new DialogueNode();
            n.id = getStr(json, "id", UUID.randomUUID().toString());
            n.characterName = getStr(json, "character_name", "NPC");
            n.characterNameEn = getStr(json, "character_name_en", "");
            n.imageUrl = getStrNull(json, "image_url");
            n.modelSpecies = getStr(json, "model_species", "");
            // The default depends on the image: a missing or blank image_url gives BOUND_NPC_3D,
            // otherwise LOCAL_IMAGE. The value is then trimmed and upper-cased, so " pokemon_model
            // " becomes POKEMON_MODEL.
            n.appearanceType = getStr(json, "appearance_type",
                    n.imageUrl == null || n.imageUrl.isBlank() ? "BOUND_NPC_3D" : "LOCAL_IMAGE")
                    .trim().toUpperCase(java.util.Locale.ROOT);
            // An unknown value such as "HOLOGRAM" is replaced with BOUND_NPC_3D instead of causing
            // an error.
            if (!java.util.Set.of("BOUND_NPC_3D", "POKEMON_MODEL", "POKEMON_SPRITE", "TRAINER_SPRITE", "LOCAL_IMAGE", "NONE")
                    .contains(n.appearanceType)) {
                n.appearanceType = "BOUND_NPC_3D";
            }
            // 兼容旧 key（驼峰命名）
            n.soundId = json.has("sound_id") ? getStrNull(json, "sound_id") : getStrNull(json, "soundId");
            // The snake_case key wins whenever it is present, even as JSON null. In that case
            // getFloat returns the default and the camelCase key is never read.
            n.soundVolume = json.has("sound_volume") ? getFloat(json, "sound_volume", 1.0f) : getFloat(json, "soundVolume", 1.0f);
            n.soundMode = json.has("sound_mode") ? getStr(json, "sound_mode", "ONE_SHOT") : getStr(json, "soundMode", "ONE_SHOT");
            n.soundDuration = json.has("sound_duration") ? getFloat(json, "sound_duration", 0) : getFloat(json, "soundDuration", 0);
            n.soundDelay = json.has("sound_delay") ? getFloat(json, "sound_delay", 0) : getFloat(json, "soundDelay", 0);
            // Both boolean keys are read directly with getAsBoolean. If neither key is present the
            // value is false.
            n.stopPreviousSound = json.has("stop_previous_sound") ? json.get("stop_previous_sound").getAsBoolean() : (json.has("stopPreviousSound") ? json.get("stopPreviousSound").getAsBoolean() : false);
            n.attenuationPercent = json.has("attenuation_percent") ? getFloat(json, "attenuation_percent", 0) : getFloat(json, "attenuationPercent", 0);

            // 各 key 均可缺失
            if (json.has("actions") && json.get("actions").isJsonArray()) {
                // Each array element is expected to be a JSON object, because getAsJsonObject is
                // applied to it directly.
                for (JsonElement el : json.getAsJsonArray("actions")) n.actions.add(NodeAction.fromJson(el.getAsJsonObject()));
            }
            if (json.has("dialogue_lines") && json.get("dialogue_lines").isJsonArray()) {
                for (JsonElement el : json.getAsJsonArray("dialogue_lines")) n.dialogueLines.add(el.getAsString());
            }
            // Guarantees at least one line: a missing or empty dialogue_lines array leaves a
            // single empty string. The English list gets no such padding and may stay empty.
            if (n.dialogueLines.isEmpty()) n.dialogueLines.add("");
            if (json.has("dialogue_lines_en") && json.get("dialogue_lines_en").isJsonArray()) {
                for (JsonElement el : json.getAsJsonArray("dialogue_lines_en")) n.dialogueLinesEn.add(el.getAsString());
            }
            if (json.has("choices") && json.get("choices").isJsonArray()) {
                for (JsonElement el : json.getAsJsonArray("choices")) n.choices.add(Choice.fromJson(el.getAsJsonObject()));
            }
            n.nodeType = getStr(json, "node_type", "dialogue");
            n.defaultNextNodeId = getStrNull(json, "default_next_node_id");
            if (json.has("editor_choice_model") && !json.get("editor_choice_model").isJsonNull()) {
                // Clamped to 0-3, so 7 becomes 3 and -2 becomes 0. An absent or null key leaves
                // the field null.
                n.editorChoiceModel = Math.max(0, Math.min(3, json.get("editor_choice_model").getAsInt()));
            }
            if (json.has("condition_branches") && json.get("condition_branches").isJsonArray()) {
                for (JsonElement el : json.getAsJsonArray("condition_branches")) n.conditionBranches.add(ConditionBranch.fromJson(el.getAsJsonObject()));
            }
            // A non-numeric x or y falls back to 0 through getFloat instead of throwing.
            n.x = getFloat(json, "x", 0);
            n.y = getFloat(json, "y", 0);
            return n;
        }
    }

    /**
     * The unset values fromJson falls back to are the empty string for ids and -1 for lineIndex.
     */
    public static class NodeAction {
        public String type;
        public String value;
        public String condition;
        public String actionId = "";
        // ON_ENTER is the default trigger.
        public String trigger = "ON_ENTER";
        public String choiceId = "";
        public int lineIndex = -1;
        /**
         * conditionJson and payload are non-null after construction and after fromJson, which
         * deep-copies them so later edits do not reach the source tree. toJsonObject still checks
         * for null because the fields are public.
         */
        public JsonObject conditionJson = new JsonObject();
        public JsonObject payload = new JsonObject();

        public static NodeAction fromJson(JsonObject json) {
            NodeAction a = new NodeAction();
            a.type = getStr(json, "type", "");
            a.value = getStr(json, "value", "");
            a.condition = getStr(json, "condition", "");
            a.actionId = getStr(json, "action_id", "");
            // Upper-cased with Locale.ROOT, so "on_enter" matches "ON_ENTER" in any default
            // locale. Unlike appearanceType, the value is not trimmed.
            a.trigger = getStr(json, "trigger", "ON_ENTER").toUpperCase(java.util.Locale.ROOT);
            // Truncated through a float, so 2.7 becomes 2. A missing or non-numeric value gives
            // -1.
            a.lineIndex = (int) getFloat(json, "line_index", -1);
            a.choiceId = getStr(json, "choice_id", "");
            if (json.has("condition_json") && json.get("condition_json").isJsonObject()) {
                a.conditionJson = json.getAsJsonObject("condition_json").deepCopy();
            }
            if (json.has("payload") && json.get("payload").isJsonObject()) {
                a.payload = json.getAsJsonObject("payload").deepCopy();
            }
            return a;
        }
    }

    public static class Choice {
        public String id;
        public String text;
        public String textEn;
        public String nextNodeId;
        public String action;
        public String condition;
        public JsonObject conditionJson = new JsonObject();

        /**
         * Both checks treat an empty string the same as null.
         */
        public boolean hasNextNode() { return nextNodeId != null && !nextNodeId.isEmpty(); }
        public boolean hasAction() { return action != null && !action.isEmpty(); }

        /** Parse action string into [type, value]. "execute_command:start battle" → ["execute_command","start battle"] */
        public String[] parseAction() {
            // A null action gives ["close",""], but an empty string has no colon and gives
            // ["",""].
            if (action == null) return new String[]{"close", ""};
            int sep = action.indexOf(':');
            if (sep < 0) return new String[]{action, ""};
            // Splits only at the first colon, so "a:b:c" becomes ["a","b:c"].
            return new String[]{action.substring(0, sep), action.substring(sep + 1)};
        }

        public static Choice fromJson(JsonObject json) {
            Choice c = new Choice();
            c.id = getStr(json, "id", "");
            c.text = getStr(json, "text", "...");
            // Prefers text_en, then the camelCase textEn, otherwise null. Missing text above
            // defaults to "...".
            c.textEn = json.has("text_en") ? getStrNull(json, "text_en") : (json.has("textEn") ? getStrNull(json, "textEn") : null);
            c.nextNodeId = getStrNull(json, "next_node_id");
            c.action = getStrNull(json, "action");
            c.condition = getStrNull(json, "condition");
            if (json.has("condition_json") && json.get("condition_json").isJsonObject()) {
                c.conditionJson = json.getAsJsonObject("condition_json").deepCopy();
            }
            return c;
        }
    }

    public static class ConditionBranch {
        public String condition;
        public String nextNodeId;
        public JsonObject conditionJson = new JsonObject();
        public static ConditionBranch fromJson(JsonObject json) {
            ConditionBranch cb = new ConditionBranch();
            cb.condition = getStr(json, "condition", "");
            // A missing next_node_id stays null here, while condition defaults to the empty
            // string.
            cb.nextNodeId = getStrNull(json, "next_node_id");
            if (json.has("condition_json") && json.get("condition_json").isJsonObject()) {
                cb.conditionJson = json.getAsJsonObject("condition_json").deepCopy();
            }
            return cb;
        }
    }

    /** Serialize to GSON JsonObject. */
    public JsonObject toJsonObject() {
        // Every listed field is written, and null strings or numbers become JSON null through
        // addProperty. JSON sub-objects are deep-copied, so the returned tree shares no objects
        // with this instance.
        JsonObject root = new JsonObject();
        com.google.gson.JsonArray arr = new com.google.gson.JsonArray();
        for (DialogueNode node : nodes) {
            JsonObject n = new JsonObject();
            n.addProperty("id", node.id);
            n.addProperty("node_type", node.nodeType);
            n.addProperty("character_name", node.characterName);
            n.addProperty("character_name_en", node.characterNameEn);
            n.addProperty("appearance_type", node.appearanceType);
            n.addProperty("model_species", node.modelSpecies);
            n.addProperty("image_url", node.imageUrl);
            n.addProperty("sound_id", node.soundId);
            n.addProperty("sound_volume", node.soundVolume);
            n.addProperty("sound_mode", node.soundMode);
            n.addProperty("sound_duration", node.soundDuration);
            n.addProperty("sound_delay", node.soundDelay);
            n.addProperty("stop_previous_sound", node.stopPreviousSound);
            n.addProperty("attenuation_percent", node.attenuationPercent);
            n.addProperty("default_next_node_id", node.defaultNextNodeId);
            // A null editorChoiceModel is written as JSON null, which fromJson reads back as null.
            n.addProperty("editor_choice_model", node.editorChoiceModel);
            n.addProperty("x", node.x);
            n.addProperty("y", node.y);
            com.google.gson.JsonArray lines = new com.google.gson.JsonArray();
            for (String l : node.dialogueLines) lines.add(l);
            n.add("dialogue_lines", lines);
            com.google.gson.JsonArray linesEn = new com.google.gson.JsonArray();
            for (String l : node.dialogueLinesEn) linesEn.add(l);
            n.add("dialogue_lines_en", linesEn);
            com.google.gson.JsonArray actArr = new com.google.gson.JsonArray();
            for (NodeAction act : node.actions) {
                JsonObject a = new JsonObject();
                a.addProperty("type", act.type); a.addProperty("value", act.value);
                a.addProperty("condition", act.condition); a.addProperty("action_id", act.actionId);
                a.addProperty("trigger", act.trigger); a.addProperty("line_index", act.lineIndex);
                a.addProperty("choice_id", act.choiceId);
                a.add("condition_json", act.conditionJson == null ? new JsonObject() : act.conditionJson.deepCopy());
                a.add("payload", act.payload == null ? new JsonObject() : act.payload.deepCopy());
                actArr.add(a);
            }
            n.add("actions", actArr);
            com.google.gson.JsonArray choicesArr = new com.google.gson.JsonArray();
            for (Choice c : node.choices) {
                JsonObject cho = new JsonObject();
                cho.addProperty("id", c.id); cho.addProperty("text", c.text); cho.addProperty("text_en", c.textEn);
                cho.addProperty("next_node_id", c.nextNodeId); cho.addProperty("action", c.action);
                cho.addProperty("condition", c.condition);
                cho.add("condition_json", c.conditionJson == null ? new JsonObject() : c.conditionJson.deepCopy());
                choicesArr.add(cho);
            }
            n.add("choices", choicesArr);
            com.google.gson.JsonArray condArr = new com.google.gson.JsonArray();
            for (ConditionBranch cb : node.conditionBranches) {
                JsonObject cond = new JsonObject();
                cond.addProperty("condition", cb.condition); cond.addProperty("next_node_id", cb.nextNodeId);
                cond.add("condition_json", cb.conditionJson == null ? new JsonObject() : cb.conditionJson.deepCopy());
                condArr.add(cond);
            }
            n.add("condition_branches", condArr);
            arr.add(n);
        }
        root.add("nodes", arr);
        // Only structure_id is skipped when null; the other root keys are always written.
        if (structureId != null) root.addProperty("structure_id", structureId);
        root.addProperty("dialogue_id", dialogueId);
        root.addProperty("runtime_version", runtimeVersion);
        root.addProperty("component_revision", componentRevision);
        return root;
    }

    public DialogueNode getEntryNode() {
        // An empty graph gives null, which is also what fromJson produces when nodes is missing or
        // not an array.
        return nodes.isEmpty() ? null : nodes.get(0);
    }

    public DialogueNode findNode(String id) {
        // Linear scan. A null argument matches nothing, so the result is null.
        return nodes.stream().filter(n -> n.id.equals(id)).findFirst().orElse(null);
    }

    // ================================================================
    //  序列化 / 反序列化
    // ================================================================

    public static DialogueData fromJson(String jsonStr) {
        // The text must hold a JSON object at the top level; otherwise Gson's parse or
        // getAsJsonObject throws.
        return fromJson(JsonParser.parseString(jsonStr).getAsJsonObject());
    }

    public static DialogueData fromJson(JsonObject root) {
        DialogueData d = new DialogueData();
        d.structureId = getStrNull(root, "structure_id");
        d.dialogueId = getStr(root, "dialogue_id", getStr(root, "id", ""));
        d.runtimeVersion = (int) getFloat(root, "runtime_version", 1);
        d.componentRevision = root.has("component_revision") && !root.get("component_revision").isJsonNull()
                ? root.get("component_revision").getAsInt() : 1;
        if (root.has("nodes") && root.get("nodes").isJsonArray()) {
            for (JsonElement el : root.getAsJsonArray("nodes"))
                d.nodes.add(DialogueNode.fromJson(el.getAsJsonObject()));
        }
        return d;
    }

    /**
     * 扫描引用的音效 ID。PLAY_SOUND 的 value 以 "|" 分隔，此处只取第一段 sound_id。
     */
    public java.util.Set<String> getAllUniqueSoundIds() {
        // The HashSet removes duplicates, so an id used by both a node and an action appears once,
        // in no set order.
        java.util.Set<String> ids = new java.util.HashSet<>();
        if (this.nodes == null) return ids;
        for (DialogueNode node : this.nodes) {
            if (node.soundId != null && !node.soundId.isEmpty()) {
                ids.add(node.soundId);
            }
            if (node.actions != null) {
                for (NodeAction action : node.actions) {
                    if ("PLAY_SOUND".equals(action.type) && action.value != null) {
                        // Limit -1 keeps empty segments. "click|0.5" yields "click", while "|0.5"
                        // yields "" and is skipped below.
                        String soundId = action.value.split("\\|", -1)[0];
                        if (!soundId.isEmpty()) {
                            ids.add(soundId);
                        }
                    }
                }
            }
        }
        return ids;
    }

    // ================================================================
    //  Helpers
    // ================================================================

    private static String getStr(JsonObject o, String k, String def) {
        JsonElement e = o.get(k);
        // A numeric value comes back as its text, so 5 becomes "5"; an object or array value
        // throws.
        return e != null && !e.isJsonNull() ? e.getAsString() : def;
    }

    private static String getStrNull(JsonObject o, String k) {
        JsonElement e = o.get(k);
        return e != null && !e.isJsonNull() ? e.getAsString() : null;
    }

    private static float getFloat(JsonObject o, String k, float def) {
        JsonElement e = o.get(k);
        // Conversion failures fall back to def, so "abc" gives def while the string "1.5" parses
        // to 1.5.
        try { return e != null && !e.isJsonNull() ? e.getAsFloat() : def; }
        catch (Exception ex) { return def; }
    }
}
