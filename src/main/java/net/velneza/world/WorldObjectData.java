/*
 * Holds one world object's settings, position and display data as mutable public fields. fromJson
 * fills them from a JSON object, falling back to a default for every absent or JSON-null key. It
 * deep-copies the nested component objects or parses their string forms. It also precomputes the
 * skin URL and the class_2561 label values once, so they need not be rebuilt per use. The cache
 * only keeps instances whose isActive and placed flags are both set.
 */
package net.velneza.world;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.Locale;

import net.velneza.arena.StructureLocalizedText;
import net.minecraft.class_243;
import net.minecraft.class_2561;

public class WorldObjectData {
    /**
     * The id is fixed at construction and serves as the cache key.
     */
    public final String id;
    public String objectId;
    public String name;
    public String displayName;
    public String displayNameEn;
    public boolean isActive;
    public boolean isInvisible;
    public boolean isTrueBlock;
    public boolean allowOutsideAttempt;
    public boolean visibilityDefault;
    public String visibilityCondVar;
    public String visibilityCondOp;
    public String visibilityCondVal;
    public String instanceType;
    public Integer instanceNumber;
    public String structureId;
    public String equipmentCommunityId;
    public String communityBannerData;
    public int communitySpeakerSlot;
    /**
     * Parsed as a number and truncated, so 2.9 in JSON becomes 2.
     */
    public int componentRevision = 1;
    public String dimension;
    public double x, y, z;
    public float yaw;
    /**
     * Set only when the JSON carries a non-null x. Until then the cache rejects the object.
     */
    public boolean placed;

    public String type;
    public String subType;
    public String playerName;
    public String playerUuid;
    public String skinUrl;
    public Placement placement;

    public double width = 1.0;
    public double height = 1.0;
    public double depth = 1.0;
    public double alpha = 1.0;
    public double scale = 1.0;

    // Custom block bindings
    public String customBlockMode = "MODEL";
    public String customBlockSnapMode = "FREE";
    public String blockModelId = "minecraft:stone";
    public String boundBlockId = "";
    public boolean solidHitbox;
    public boolean globalInteraction;
    public String customBindingActionType = "COMPLETE_STEP";
    public String customBindingStepId = "";
    public int customBindingRevision = 1;
    /**
     * Starts as an empty object and is replaced only when the JSON holds an object under that key,
     * so it is never null after fromJson.
     */
    public com.google.gson.JsonObject customBindingAction = new com.google.gson.JsonObject();

    // Expanded arena component data
    public boolean cauldronPreset;
    public com.google.gson.JsonObject cauldronRecipe = new com.google.gson.JsonObject();
    public com.google.gson.JsonObject structureNote = new com.google.gson.JsonObject();
    public com.google.gson.JsonObject structureGroundItem = new com.google.gson.JsonObject();
    public com.google.gson.JsonObject structureWayPad = new com.google.gson.JsonObject();

    /**
     * Taken from skinUrl when that is non-empty. Otherwise fromJson builds it from playerName, or
     * from name if playerName is empty.
     */
    public String calculatedSkinUrl;
    /**
     * These label fields come in pairs: a base variant and an En variant built from the resolved
     * English name. They are filled only by fromJson, so a hand-built instance leaves them null.
     */
    public net.minecraft.class_2561 cachedDisplayNameText;
    public net.minecraft.class_2561 cachedDisplayNameTextEn;
    public net.minecraft.class_2561 cachedBillboardLabelText;
    public net.minecraft.class_2561 cachedBillboardLabelTextEn;
    public net.minecraft.class_2561 cachedImageLabelText;
    public net.minecraft.class_2561 cachedImageLabelTextEn;
    public net.minecraft.class_2561 cachedIncubatorLabelText;
    public net.minecraft.class_2561 cachedIncubatorLabelTextEn;

    /** Interaction kind; defaults to "none". */
    public String interactionType;
    /** Placement-specific target. */
    public String interactionTarget;
    /** Ranking id for leaderboard displays. */
    public String leaderboardType;
    /**
     * Parsed as a number and truncated, like the other integer settings.
     */
    public int leaderboardLimit = 10;

    public enum Placement {
        FLOOR, WALL, FLOATING
    }

    /**
     * Only the id, FLOOR placement and the "head" type are set. placed stays false, so the object
     * is not cached until a position is assigned.
     */
    public WorldObjectData(String id) {
        this.id = id;
        this.placement = Placement.FLOOR;
        this.type = "head";
    }

    public class_243 getPos() {
        // A new class_243 is built on every call from the current coordinates.
        return new class_243(x, y, z);
    }

    /**
     * Returns the display name (or the name when it is blank), resolved through
     * StructureLocalizedText.
     */
    public String displayName() {
        // Here a whitespace-only display name counts as blank, whereas fromJson checks isEmpty and
        // would keep it.
        String fallback =
            displayName != null && !displayName.isBlank() ?
            displayName : name;
        return StructureLocalizedText.resolve(
            fallback,
            displayNameEn
        );
    }

    public static WorldObjectData fromJson(JsonObject json) {
        // The id key is required. If it is absent, Gson returns null and getAsString fails with a
        // NullPointerException.
        String idStr = json.get("id").getAsString();
        WorldObjectData d = new WorldObjectData(idStr);

        d.objectId = getStr(json, "object_id", "unknown");
        d.name = getStr(json, "name", "Object");
        // The name is parsed first, so the display name falls back to it.
        d.displayName = getStr(json, "display_name", d.name);
        d.displayNameEn = getStr(json, "display_name_en", "");
        d.isActive = getBool(json, "is_active", true);
        d.isInvisible = getBool(json, "is_invisible", false);
        d.isTrueBlock = getBool(json, "is_true_block", false);
        d.allowOutsideAttempt = getBool(json, "allow_outside_attempt", false);
        d.visibilityDefault = getBool(json, "visibility_default", false);
        d.visibilityCondVar = getStrNull(json, "visibility_cond_var");
        d.visibilityCondOp = getStr(json, "visibility_cond_op", "==");
        d.visibilityCondVal = getStrNull(json, "visibility_cond_val");
        // Absent and null both give null, which the cache treats as visible in every instance.
        d.instanceType = getStr(json, "instance_type", null);
        // A non-null instance number must be numeric for getAsInt.
        d.instanceNumber = (json.has("instance_number") && !json.get("instance_number").isJsonNull()) ? json.get("instance_number").getAsInt() : null;
        d.structureId = getStrNull(json, "structure_id");
        d.componentRevision =
            (int) getDouble(json, "component_revision", 1D);

        d.dimension = getStr(json, "dimension", "minecraft:overworld");

        d.type = getStr(json, "type", "head");
        d.subType = getStr(json, "sub_type", "player");

        d.playerName = getStr(json, "player_name", "");
        d.playerUuid = getStr(json, "player_uuid", "");
        d.equipmentCommunityId =
            getStr(json, "equipment_community_id", "");
        d.communitySpeakerSlot =
            (int) getDouble(json, "community_speaker_slot", 0D);
        d.communityBannerData =
            getStr(json, "community_banner_data", "");
        d.skinUrl = getStr(json, "skin_url", "");

        d.interactionType = getStr(json, "interaction_type", "none");
        d.interactionTarget = getStr(json, "interaction_target", "");
        d.leaderboardType = getStrNull(json, "leaderboard_type");
        d.leaderboardLimit = (int) getDouble(json, "leaderboard_limit", 10.0);

        String p = getStr(json, "placement", "floor");
        d.placement = switch (p) {
        case "wall" -> Placement.WALL;
        case "floating" -> Placement.FLOATING;
        case "horizontal" -> Placement.FLOOR;
        case "vertical" -> Placement.FLOATING;

        default -> Placement.FLOOR;
        };
        // These checks run after the switch and take precedence: "vertical" ends as WALL and
        // "horizontal" as FLOOR.
        if ("vertical".equals(p)) d.placement = Placement.WALL;
        if ("horizontal".equals(p)) d.placement = Placement.FLOOR;

        d.width = getDouble(json, "width", 1.0);
        d.height = getDouble(json, "height", 1.0);
        d.depth = getDouble(json, "depth", 1.0);
        d.alpha = getDouble(json, "alpha", 1.0);
        d.scale = getDouble(json, "scale", 1.0);
        // The default depends on isTrueBlock, which is parsed earlier: a true block defaults to
        // BOUND_BLOCK. Upper-casing uses the root locale, so "bound_block" matches BOUND_BLOCK
        // regardless of the system language.
        d.customBlockMode = getStr(
            json,
            "custom_block_mode",
            d.isTrueBlock ? "BOUND_BLOCK" : "MODEL")
            .toUpperCase(Locale.ROOT);
        d.customBlockSnapMode = getStr(
            json,
            "custom_block_snap_mode",
            "FREE")
            .toUpperCase(Locale.ROOT);
        d.blockModelId = getStr(json, "block_model_id", "minecraft:stone");
        d.boundBlockId = getStr(json, "bound_block_id", "");
        d.solidHitbox = getBool(json, "solid_hitbox", false);
        d.globalInteraction = getBool(json, "global_interaction", false);
        d.customBindingActionType = getStr(
            json,
            "custom_binding_action_type",
            "COMPLETE_STEP")
            .toUpperCase(Locale.ROOT);
        d.customBindingStepId =
            getStr(json, "custom_binding_step_id", "");
        d.customBindingRevision =
            (int) getDouble(json, "custom_binding_revision", 1D);
        // The deep copy keeps later edits to the source JSON from leaking into this object. A
        // non-object value leaves the empty default.
        if (json.has("custom_binding_action") &&
            json.get("custom_binding_action").isJsonObject()) {
            d.customBindingAction =
                json.getAsJsonObject("custom_binding_action")
                    .deepCopy();
        }

        d.cauldronPreset = getBool(json, "cauldron_preset", false);
        // The object form wins. Otherwise the string form is parsed, and text that is malformed or
        // not a JSON object is swallowed, leaving the empty default. The structure note, ground
        // item and way pad below follow the same order.
        if (json.has("cauldron_recipe") &&
            json.get("cauldron_recipe").isJsonObject()) {
            d.cauldronRecipe =
                json.getAsJsonObject("cauldron_recipe").deepCopy();
        } else if (
            json.has("cauldron_recipe_json") &&
            !json.get("cauldron_recipe_json").isJsonNull()
        ) {
            try {
                d.cauldronRecipe = JsonParser.parseString(
                    json.get("cauldron_recipe_json")
                        .getAsString()).getAsJsonObject();
            } catch (Exception ignored) {}
        }
        if (json.has("structure_note") &&
            json.get("structure_note").isJsonObject()) {
            d.structureNote =
                json.getAsJsonObject("structure_note").deepCopy();
        } else if (
            json.has("structure_note_json") &&
            !json.get("structure_note_json").isJsonNull()
        ) {
            try {
                d.structureNote = JsonParser.parseString(
                    json.get("structure_note_json")
                        .getAsString()).getAsJsonObject();
            } catch (Exception ignored) {}
        }
        if (json.has("structure_ground_item") &&
            json.get("structure_ground_item").isJsonObject()) {
            d.structureGroundItem =
                json.getAsJsonObject("structure_ground_item").deepCopy();
        } else if (
            json.has("structure_ground_item_json") &&
            !json.get("structure_ground_item_json").isJsonNull()
        ) {
            try {
                d.structureGroundItem = JsonParser.parseString(
                    json.get("structure_ground_item_json")
                        .getAsString()).getAsJsonObject();
            } catch (Exception ignored) {}
        }
        if (json.has("structure_way_pad") &&
            json.get("structure_way_pad").isJsonObject()) {
            d.structureWayPad =
                json.getAsJsonObject("structure_way_pad").deepCopy();
        } else if (
            json.has("structure_way_pad_json") &&
            !json.get("structure_way_pad_json").isJsonNull()
        ) {
            try {
                d.structureWayPad = JsonParser.parseString(
                    json.get("structure_way_pad_json")
                        .getAsString()).getAsJsonObject();
            } catch (Exception ignored) {}
        }

        // Only x is checked. Once x is present, y and z must also be present, or getAsDouble fails
        // on null.
        if (json.has("x") && !json.get("x").isJsonNull()) {
            d.x = json.get("x").getAsDouble();
            d.y = json.get("y").getAsDouble();
            d.z = json.get("z").getAsDouble();
            d.placed = true;
        }
        d.yaw = (float) getDouble(json, "yaw", 0.0);

        // Fallback image (Minecraft HEAD)
        if (d.skinUrl != null && !d.skinUrl.isEmpty()) {
            d.calculatedSkinUrl = d.skinUrl;
        } else {
            String pn = (d.playerName != null && !d.playerName.isEmpty()) ? d.playerName : d.name;
            d.calculatedSkinUrl = "https://mc-heads.net/skin/" + pn;
        }

        // On calcule les Textes UNE SEULE FOIS ici
        String mainDisplayName =
            d.displayName != null && !d.displayName.isEmpty()
            ? d.displayName : d.name;
        String mainDisplayNameEn =
            StructureLocalizedText.resolve(
                mainDisplayName,
                d.displayNameEn,
                true
            );
        // Each label pair uses the same formatting prefix for its base and English variants,
        // applied to the main display name and its resolved English form.
        if (mainDisplayName != null && !mainDisplayName.isEmpty()) {
            d.cachedDisplayNameText =
                net.minecraft.class_2561.method_43470(mainDisplayName);
            d.cachedDisplayNameTextEn =
                net.minecraft.class_2561.method_43470(
                    mainDisplayNameEn
                );
            d.cachedImageLabelText = net.minecraft.class_2561.method_43470("§f" + mainDisplayName);
            d.cachedImageLabelTextEn = net.minecraft.class_2561.method_43470("§f" + mainDisplayNameEn);
            d.cachedIncubatorLabelText = net.minecraft.class_2561.method_43470("§d" + mainDisplayName);
            d.cachedIncubatorLabelTextEn = net.minecraft.class_2561.method_43470("§d" + mainDisplayNameEn);
        } else {
            // With no usable name, the literal "Object" is used, and each English field shares the
            // same instance as its base field.
            d.cachedDisplayNameText = net.minecraft.class_2561.method_43470("Object");
            d.cachedDisplayNameTextEn = d.cachedDisplayNameText;
            d.cachedImageLabelText = net.minecraft.class_2561.method_43470("§fObject");
            d.cachedImageLabelTextEn = d.cachedImageLabelText;
            d.cachedIncubatorLabelText = net.minecraft.class_2561.method_43470("§dObject");
            d.cachedIncubatorLabelTextEn = d.cachedIncubatorLabelText;
        }

        // The billboard falls back to the "[Sans Nom]" placeholder, whose own formatting is then
        // preceded by the billboard prefix.
        String billboardText = (d.displayName != null && !d.displayName.isEmpty()) ? d.displayName : d.name;
        if (billboardText == null || billboardText.isEmpty()) billboardText = "§4[Sans Nom]";
        d.cachedBillboardLabelText = net.minecraft.class_2561.method_43470("§e§l" + billboardText);
        d.cachedBillboardLabelTextEn =
            net.minecraft.class_2561.method_43470("§e§l" + StructureLocalizedText.resolve(
                billboardText,
                d.displayNameEn,
                true
            ));

        return d;
    }

    private static String getStr(JsonObject o, String k, String def) {
        // Absent keys and JSON null give the default. Any other value goes through Gson's
        // getAsString, so numbers come back as their text and arrays or objects throw.
        JsonElement e = o.get(k);
        return e != null && !e.isJsonNull() ? e.getAsString() : def;
    }

    private static String getStrNull(JsonObject o, String k) {
        // Absent keys and JSON null give null, with the same conversion as getStr otherwise.
        JsonElement e = o.get(k);
        return e != null && !e.isJsonNull() ? e.getAsString() : null;
    }

    private static boolean getBool(JsonObject o, String k, boolean def) {
        // Absent keys and JSON null give the default. A string value is converted by Gson, so only
        // "true" (ignoring case) yields true.
        JsonElement e = o.get(k);
        return e != null && !e.isJsonNull() ? e.getAsBoolean() : def;
    }

    private static double getDouble(JsonObject o, String k, double def) {
        // Absent keys and JSON null give the default. Numeric strings are parsed by Gson, while
        // non-numeric text throws NumberFormatException.
        JsonElement e = o.get(k);
        return e != null && !e.isJsonNull() ? e.getAsDouble() : def;
    }
}
