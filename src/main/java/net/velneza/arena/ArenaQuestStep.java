/*
 * Holds one quest step as read from JSON by Gson and lazily derives three cached values from it:
 * the step id as a string, a puzzle configuration parsed from completionCondition for PUZZLE
 * steps, and a zone for EVENT_ZONE steps. The zone comes from the structured zone_trigger_v2
 * object when present, otherwise from a pipe-separated completionCondition string, and both paths
 * fill the same ParsedZone. Each cache uses double-checked locking on the instance with a volatile
 * flag, so it is computed once per step until invalidateParsedConfiguration clears it.
 */
package net.velneza.arena;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

public class ArenaQuestStep {
    @SerializedName("stepId") public UUID stepId;
    @SerializedName("type") public String type;
    @SerializedName("label") public String label;
    /**
     * When reading, Gson accepts either the snake_case key or the camelCase alternate, and it
     * writes the first name.
     */
    @SerializedName(value = "label_en", alternate = "labelEn") public String labelEn;
    @SerializedName(value = "event_text_en", alternate = "eventTextEn") public String eventTextEn;
    @SerializedName(value = "event_title_en", alternate = "eventTitleEn") public String eventTitleEn;

    /**
     * Both overloads pass label and labelEn to StructureLocalizedText.resolve; the second also
     * passes the caller's language choice.
     */
    public String displayLabel() { return StructureLocalizedText.resolve(label, labelEn); }
    public String displayLabel(boolean english) { return StructureLocalizedText.resolve(label, labelEn, english); }

    /**
     * Stays 1 when the JSON omits the key, because Gson builds the object through the no-argument
     * constructor, which runs this initializer.
     */
    @SerializedName("requiredCount") public int requiredCount = 1;
    @SerializedName("optional") public boolean optional;
    @SerializedName("order") public int order;
    @SerializedName("requiresPermit") public boolean requiresPermit;
    @SerializedName("globalZone") public boolean globalZone;
    @SerializedName("zonePolicyVersion") public int zonePolicyVersion;
    /**
     * For an EVENT_ZONE step, a non-null value here wins over completionCondition in
     * getParsedZone, even when it fails to parse.
     */
    @SerializedName("zone_trigger_v2") public JsonObject zoneTriggerV2;
    @SerializedName("globalDuringAttempt") public boolean globalDuringAttempt;
    @SerializedName("activationCondition") public JsonObject activationCondition;
    @SerializedName("targetNpcId") public String targetNpcId;
    @SerializedName("targetWoId") public String targetWoId;
    /**
     * Has two uses: JSON for PUZZLE steps, and a zone: or cylinder: string for EVENT_ZONE steps
     * without zone_trigger_v2.
     */
    @SerializedName("completionCondition") public String completionCondition;
    @SerializedName("x") public double x;
    @SerializedName("y") public double y;
    @SerializedName("nextNodeIds") public List<String> nextNodeIds = new ArrayList<>();

    /** Lazily cached string form of stepId. */
    private transient volatile String cachedStepIdStr;

    /**
     * The volatile read avoids locking after the first call, and the second read inside the lock
     * stops two threads from both converting. With a null stepId nothing is cached, so each call
     * returns null.
     */
    public String getStepIdStr() {
        String s = cachedStepIdStr;
        if (s == null) {
            synchronized (this) {
                s = cachedStepIdStr;
                if (s == null && stepId != null) {
                    s = stepId.toString();
                    cachedStepIdStr = s;
                }
            }
        }
        return s;
    }

    /**
     * Takes the same lock as the getters, so no getter can publish a stale result after this
     * returns. Call it after changing type, completionCondition or zone_trigger_v2. The step id
     * string cache is left as it is.
     */
    public void invalidateParsedConfiguration() {
        synchronized (this) {
            cachedZone = null;
            zoneParsed = false;
            cachedPuzzleConfig = null;
            puzzleConfigParsed = false;
        }
    }

    private transient ArenaPuzzleConfig cachedPuzzleConfig;
    /**
     * The flag is written after cachedPuzzleConfig, so a thread that sees true without locking
     * also sees the config.
     */
    private transient volatile boolean puzzleConfigParsed;

    public ArenaPuzzleConfig getPuzzleConfig() {
        if (!puzzleConfigParsed) {
            synchronized (this) {
                if (!puzzleConfigParsed) {
                    // Only steps whose type matches PUZZLE case-insensitively and that have a
                    // non-empty condition are parsed; all other steps cache null.
                    if ("PUZZLE".equalsIgnoreCase(type) && completionCondition != null && !completionCondition.isEmpty()) {
                        try { cachedPuzzleConfig = new Gson().fromJson(completionCondition, ArenaPuzzleConfig.class); } catch (Exception ignored) {}
                    }
                    // The flag is set even when parsing failed, so malformed JSON is not parsed
                    // again until invalidation.
                    puzzleConfigParsed = true;
                }
            }
        }
        return cachedPuzzleConfig;
    }

    private transient ParsedZone cachedZone;
    private transient volatile boolean zoneParsed;

    public ParsedZone getParsedZone() {
        if (!zoneParsed) {
            synchronized (this) {
                if (!zoneParsed) {
                    // If the v2 object is present but parses to null, the completionCondition
                    // string is not tried.
                    if ("EVENT_ZONE".equalsIgnoreCase(type) && zoneTriggerV2 != null) {
                        cachedZone = parseZoneV2(zoneTriggerV2);
                    } else if ("EVENT_ZONE".equalsIgnoreCase(type) && completionCondition != null && !completionCondition.isEmpty()) {
                        cachedZone = parseZoneFromCondition(completionCondition);
                    }
                    zoneParsed = true;
                }
            }
        }
        return cachedZone;
    }

    /**
     * Accepts only version 2 objects that have a geometry. A missing priority means 0,
     * repeat_policy ON_EACH_ENTRY makes the zone repeatable, and any kind other than CYLINDER,
     * including a missing kind, gives a box. A missing coordinate key makes get return null, so
     * the next call throws and the catch returns null.
     */
    private ParsedZone parseZoneV2(JsonObject config) {
        try {
            if (!config.has("version") || config.get("version").getAsInt() != 2 || !config.has("geometry")) return null;
            JsonObject g = config.getAsJsonObject("geometry");
            ParsedZone pz = new ParsedZone();
            pz.v2 = true;
            pz.priority = config.has("priority") ? config.get("priority").getAsInt() : 0;
            pz.repeatable = config.has("repeat_policy") && "ON_EACH_ENTRY".equalsIgnoreCase(config.get("repeat_policy").getAsString());
            String kind = g.has("kind") ? g.get("kind").getAsString() : "BOX";
            pz.heightVal = g.has("height") ? g.get("height").getAsDouble() : null;

            if ("CYLINDER".equalsIgnoreCase(kind)) {
                pz.isBox = false;
                pz.cx = g.get("cx").getAsDouble();
                pz.cz = g.get("cz").getAsDouble();
                pz.radius = g.get("radius").getAsDouble();
                // The y bounds are read as strings so that "*" can mark an open bound. A wildcard
                // stores 0, so callers must check the flag before using the value; the box branch
                // works the same way.
                String yminStr = g.get("y1").getAsString();
                String ymaxStr = g.get("y2").getAsString();
                pz.yminIsWildcard = "*".equals(yminStr);
                pz.ymaxIsWildcard = "*".equals(ymaxStr);
                pz.yminVal = pz.yminIsWildcard ? 0 : Double.parseDouble(yminStr);
                pz.ymaxVal = pz.ymaxIsWildcard ? 0 : Double.parseDouble(ymaxStr);
            } else {
                pz.isBox = true;
                pz.x1 = g.get("x1").getAsDouble();
                pz.z1 = g.get("z1").getAsDouble();
                pz.x2 = g.get("x2").getAsDouble();
                pz.z2 = g.get("z2").getAsDouble();
                String y1Str = g.get("y1").getAsString();
                String y2Str = g.get("y2").getAsString();
                pz.y1IsWildcard = "*".equals(y1Str);
                pz.y2IsWildcard = "*".equals(y2Str);
                pz.y1Val = pz.y1IsWildcard ? 0 : Double.parseDouble(y1Str);
                pz.y2Val = pz.y2IsWildcard ? 0 : Double.parseDouble(y2Str);
            }
            return pz;
        } catch (RuntimeException ignored) {
            return null;
        }
    }

    /**
     * Parses the legacy string form: a shape prefix with comma-separated numbers, then optional
     * pipe-separated segments. For example,
     * "zone:0,*,0,10,64,10|title:Gate|action:teleport:1,2,3|repeatable" gives a repeatable box
     * with x1=0, z1=0, x2=10, z2=10, an open lower y and y2=64, and actionType "teleport" with
     * actionParam "1,2,3".
     */
    private ParsedZone parseZoneFromCondition(String condition) {
        try {
            ParsedZone pz = new ParsedZone();
            pz.pipeIdx = condition.indexOf('|');
            pz.repeatable = condition.contains("|repeatable");

            pz.title = ArenaManager.parseParamFromCondition(condition, "title");
            pz.music = ArenaManager.parseParamFromCondition(condition, "music");
            String heightStr = ArenaManager.parseParamFromCondition(condition, "height");
            if (heightStr != null && !heightStr.isEmpty()) {
                // An unparsable height is ignored and heightVal stays null; the rest of the zone
                // still parses.
                try { pz.heightVal = Double.parseDouble(heightStr); } catch (Exception ignored) {}
            }

            if (pz.pipeIdx != -1) {
                String remaining = condition.substring(pz.pipeIdx + 1);
                // Title, music and height segments are dropped and the rest joined again, so they
                // cannot end up inside the action parameter.
                String[] parts = remaining.split("\\|");
                StringBuilder actionPart = new StringBuilder();
                for (String p : parts) {
                    if (!p.startsWith("title:") && !p.startsWith("music:") && !p.startsWith("height:")) {
                        if (actionPart.length() > 0) actionPart.append("|");
                        actionPart.append(p);
                    }
                }
                remaining = actionPart.toString();
                int idx = remaining.indexOf("action:");
                if (idx != -1) {
                    // 7 is the length of "action:". Only the first colon after the type splits it
                    // from the parameter, so a parameter may itself contain colons.
                    String sub = remaining.substring(idx + 7);
                    int rIdx = sub.indexOf("|repeatable");
                    if (rIdx != -1) sub = sub.substring(0, rIdx).trim();
                    String[] ap = sub.split(":", 2);
                    if (ap.length > 0) {
                        pz.actionType = ap[0].trim().toLowerCase();
                        pz.actionParam = ap.length > 1 ? ap[1].trim() : "";
                    }
                }
            }

            if (condition.startsWith("zone:")) {
                pz.isBox = true;
                // Coordinates stop at the first pipe, and 5 skips "zone:". The order is x1, y1,
                // z1, x2, y2, z2.
                String zoneStr = (pz.pipeIdx != -1) ? condition.substring(5, pz.pipeIdx) : condition.substring(5);
                String[] parts = zoneStr.split(",");
                if (parts.length >= 6) {
                    pz.x1 = Double.parseDouble(parts[0].trim());
                    String y1Str = parts[1].trim();
                    pz.z1 = Double.parseDouble(parts[2].trim());
                    pz.x2 = Double.parseDouble(parts[3].trim());
                    String y2Str = parts[4].trim();
                    pz.z2 = Double.parseDouble(parts[5].trim());
                    pz.y1IsWildcard = "*".equals(y1Str);
                    pz.y1Val = pz.y1IsWildcard ? 0 : Double.parseDouble(y1Str);
                    pz.y2IsWildcard = "*".equals(y2Str);
                    pz.y2Val = pz.y2IsWildcard ? 0 : Double.parseDouble(y2Str);
                    return pz;
                }
            } else if (condition.startsWith("cylinder:")) {
                pz.isBox = false;
                // 9 skips "cylinder:". The order is cx, cz, radius, ymin, ymax.
                String cylStr = (pz.pipeIdx != -1) ? condition.substring(9, pz.pipeIdx) : condition.substring(9);
                String[] parts = cylStr.split(",");
                if (parts.length >= 5) {
                    pz.cx = Double.parseDouble(parts[0].trim());
                    pz.cz = Double.parseDouble(parts[1].trim());
                    pz.radius = Double.parseDouble(parts[2].trim());
                    String yminStr = parts[3].trim();
                    String ymaxStr = parts[4].trim();
                    pz.yminIsWildcard = "*".equals(yminStr);
                    pz.yminVal = pz.yminIsWildcard ? 0 : Double.parseDouble(yminStr);
                    pz.ymaxIsWildcard = "*".equals(ymaxStr);
                    pz.ymaxVal = pz.ymaxIsWildcard ? 0 : Double.parseDouble(ymaxStr);
                    return pz;
                }
            }
            // Reached for an unknown prefix or too few comma parts. A bad number throws
            // NumberFormatException, and the catch also returns null.
            return null;
        } catch (Exception ignored) {
            return null;
        }
    }

    /**
     * isBox picks which coordinate group applies: x1 to z2 with y1/y2 for boxes, or cx, cz and
     * radius with ymin/ymax for cylinders. Only the string parser sets title, music, action and
     * pipeIdx; only the v2 parser sets priority and v2.
     */
    public static class ParsedZone {
        public boolean isBox;
        public double x1, z1, x2, z2;
        public boolean y1IsWildcard, y2IsWildcard;
        public double y1Val, y2Val;
        public double cx, cz, radius;
        public boolean yminIsWildcard, ymaxIsWildcard;
        public double yminVal, ymaxVal;
        public Double heightVal;
        public String title, music;
        public String actionType, actionParam;
        public boolean repeatable;
        public int pipeIdx;
        public boolean v2;
        public int priority;
    }
}
