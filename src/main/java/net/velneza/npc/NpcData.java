/*
 * Turns one NPC's JSON object into a plain holder of public fields, reading each key through the
 * str, strOrNull, bool and num helpers, which treat a missing key and a JSON null alike and fall
 * back to a default. fromJson fills the fields in a fixed order, then derives the skin URL, the
 * profile UUID and the cached nametag texts from fields set earlier, so those derivations must
 * stay at the end. Callers then read displayName() or displayNameText() to get the resolved or
 * cached name, and the nested CustomPoseData holds per-limb rotation arrays that are read only for
 * the custom pose.
 */
package net.velneza.npc;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

import net.velneza.arena.StructureLocalizedText;
import net.velneza.arena.StructureNpcPresentation;
import net.velneza.arena.StructureTrainerNamePolicy;
import net.velneza.util.LanguageUtil;
import net.minecraft.class_124;
import net.minecraft.class_243;
import net.minecraft.class_2561;
import net.minecraft.class_5250;

// ── Plain data class — shape of one NPC ──────────────────────────────────────
// This is NOT a Minecraft entity. It is parsed from JSON
// and used only for logic and rendering.
public class NpcData {

	// ── Identity ──────────────────────────────────────────────────────────────
	public String  id;
	public String  name;
	public String  displayName;
	public String  displayNameEn;
	public String  nameColor;
	public boolean isActive;


	// ── Location ──────────────────────────────────────────────────────────────
	public String  dimension;   // "minecraft:overworld"
	/**
	 * These are meaningful only when placed is true; otherwise they keep their default of 0.
	 */
	public double  x, y, z;
	public float   yaw, pitch;
	public boolean placed;      // true = x/y/z were present in the JSON

	// ── Skin ──────────────────────────────────────────────────────────────────
	public String  skinMode;      // defaults to "player"; "upload" uses skinUrl directly
	public String  skinUrl;
	public String  playerUuid;
	public String  playerName;
	/**
	 * fromJson stores this upper-cased, so comparisons must use upper-case values.
	 */
	public String  appearanceMode = "TRAINER";
	public String  pokemonSpecies = "";
	public String  pokemonForm = "";
	public List<String> pokemonAspects = new ArrayList<>();
	public boolean pokemonRandomShiny;
	public double  pokemonScale = 1.0D;
	public boolean randomTrainerName;
	// Shared identity group and its preview fields from "identity_preview".
	public String  identityGroupId = "";
	public String  identityPreviewName = "";
	public String  identityPreviewSkin = "";
	public String  identityPreviewSprite = "";
	public String  identityPreviewGender = "";
	public String  identityPreviewRole = "";
	public String  identityPreviewTrainerType = "";

	// Pre-built texture URL for HTTP/player modes
	public String  calculatedSkinUrl;

	// Parsed once on load, never per-frame
	public UUID       cachedUuid;
	public class_2561 cachedDisplayName; // Formatted Text with nameColor already applied
	public class_2561 cachedDisplayNameEn;

	// ── Pose ──────────────────────────────────────────────────────────────────
	public NpcPose       pose;
	public CustomPoseData customPose; // null unless pose == CUSTOM

	// ── Interaction ───────────────────────────────────────────────────────────
	public String  interactionType;   // defaults to "none"
	public String  interactionTarget;


	public DialogueData dialogueData;

	// ── Animations ────────────────────────────────────────────────────────────
	public String  animationPose;
	public String  onLoadAnim;
	public String  timedAnim;
	public int     timedInterval = 90;
	public String  proximityAnim;
	public int     proximityAnimTime = 30;

	// ── Instancing & Components ──────────────────────────────────────────────
	public String  instanceType;
	/**
	 * Boxed so that an absent or null instance_number stays null instead of 0.
	 */
	public Integer instanceNumber;
	public String  structureId;         // non-null for NPCs belonging to a structure
	public int     componentRevision = 1;

	public boolean globalInteraction;

	// ── Conditional visibility ───────────────────────────────────────────────
	public boolean visibilityDefault;
	public String  visibilityCondVar; // variable to check
	public String  visibilityCondOp;  // comparison operator, defaults to "=="
	public String  visibilityCondVal; // value to compare against

	// ── Leaderboard podium association ───────────────────────────────────────
	public String  communityId;
	public String  communityNpcKind;
	public String  leaderboardType;
	/**
	 * fromJson keeps this within 1 to 5 and resets any other value to 1.
	 */
	public int     leaderboardRank = 1;

	// ── Constructor ───────────────────────────────────────────────────────────

	public NpcData(String id) {
		// Ids are lower-cased with the default locale, so JSON id "Guard_A" is stored as "guard_a"
		// and lookups must use the lower-cased form.
		this.id   = id != null ? id.toLowerCase() : null;
		this.pose = NpcPose.STANDING;
	}

	// ── Factory — builds an NPC from a raw JSON object ────────────────────────
	public static NpcData fromJson(JsonObject j) {
		// The id key is required: Gson's get returns null for a missing key, so an absent id
		// throws here.
		String id = j.get("id").getAsString();
		NpcData n = new NpcData(id);

		// name falls back to "NPC" and is therefore non-null after parsing; display_name falls
		// back to that name.
		n.name        = str(j, "name", "NPC");
		n.displayName = str(j, "display_name", n.name);
		n.displayNameEn = str(j, "display_name_en", "");
		n.nameColor   = str(j, "name_color", "");
		n.isActive    = bool(j, "is_active", true);

		n.dimension = str(j, "dimension", "minecraft:overworld");

		// Placed?
		if (j.has("x") && !j.get("x").isJsonNull()) {
			n.x      = j.get("x").getAsDouble();
			n.y      = j.get("y").getAsDouble();
			n.z      = j.get("z").getAsDouble();
			n.placed = true;
		}

		n.yaw   = (float) num(j, "yaw",   0f);
		n.pitch = (float) num(j, "pitch", 0f);

		n.skinMode   = str(j, "skin_mode", "player");
		n.skinUrl    = strOrNull(j, "skin_url");
		n.playerUuid = strOrNull(j, "player_uuid");
		n.playerName = strOrNull(j, "player_name");
		n.appearanceMode = str(j, "appearance_mode", "TRAINER").toUpperCase(Locale.ROOT);
		n.pokemonSpecies = str(j, "pokemon_species", "");
		n.pokemonForm = str(j, "pokemon_form", "");
		n.pokemonRandomShiny = bool(j, "pokemon_random_shiny", false);
		// Clamped to 0.25..4.0, so a scale of 10 becomes 4.0 and 0.1 becomes 0.25.
		n.pokemonScale = Math.max(0.25D, Math.min(4.0D, num(j, "pokemon_scale", 1.0D)));
		n.randomTrainerName = bool(j, "random_trainer_name", false);
		// A real JSON array under pokemon_aspects takes precedence; only when it is absent is
		// pokemon_aspects_json read as a string holding an encoded array. Both paths skip
		// non-primitive elements.
		n.pokemonAspects = new ArrayList<>();
		if (j.has("pokemon_aspects") && j.get("pokemon_aspects").isJsonArray()) {
			for (JsonElement element : j.getAsJsonArray("pokemon_aspects")) {
				if (element.isJsonPrimitive()) n.pokemonAspects.add(element.getAsString());
			}
		} else if (j.has("pokemon_aspects_json") && !j.get("pokemon_aspects_json").isJsonNull()) {
			// A malformed string is swallowed, leaving any aspects that were added before the
			// failure.
			try {
				for (JsonElement element : JsonParser.parseString(j.get("pokemon_aspects_json").getAsString()).getAsJsonArray()) {
					if (element.isJsonPrimitive()) n.pokemonAspects.add(element.getAsString());
				}
			} catch (Exception ignored) {}
		}

		// Pose
		n.pose = NpcPose.fromId(str(j, "pose", "standing"));
		// custom_pose is read only for the custom pose, and in that case it must be a JSON object.
		if (n.pose == NpcPose.CUSTOM && j.has("custom_pose") && !j.get("custom_pose").isJsonNull()) {
			n.customPose = CustomPoseData.fromJson(j.getAsJsonObject("custom_pose"));
		}

		// Interaction
		n.interactionType   = str(j, "interaction_type", "none");
		n.interactionTarget = strOrNull(j, "interaction_target");
		n.identityGroupId = str(j, "identity_group_id", "");
		// The preview fields stay empty strings unless identity_preview is an object;
		// identityPreviewName later decides whether the preview is applied.
		if (j.has("identity_preview") && j.get("identity_preview").isJsonObject()) {
			JsonObject preview = j.getAsJsonObject("identity_preview");
			n.identityPreviewName = str(preview, "resolved_name", "");
			n.identityPreviewSkin = str(preview, "skin_ref", "");
			n.identityPreviewSprite = str(preview, "trainer_sprite", "");
			n.identityPreviewGender = str(preview, "gender", "");
			n.identityPreviewRole = str(preview, "role", "");
			n.identityPreviewTrainerType = str(preview, "trainer_type", "");
		}

		// Dialogue
		if (j.has("dialogue_data") && !j.get("dialogue_data").isJsonNull()) {
			n.dialogueData = DialogueData.fromJson(j.getAsJsonObject("dialogue_data"));
		}

		// Animations
		n.animationPose      = strOrNull(j, "animation_pose");
		n.onLoadAnim         = strOrNull(j, "on_load_anim");
		n.timedAnim          = strOrNull(j, "timed_anim");
		// Numbers are read as doubles and truncated, so 90.7 becomes 90.
		n.timedInterval      = (int) num(j, "timed_interval",      90);
		n.proximityAnim      = strOrNull(j, "proximity_anim");
		n.proximityAnimTime  = (int) num(j, "proximity_anim_time", 30);

		n.instanceType       = strOrNull(j, "instance_type");
		n.instanceNumber     = j.has("instance_number") && !j.get("instance_number").isJsonNull() ? j.get("instance_number").getAsInt() : null;
		n.structureId        = strOrNull(j, "structure_id");
		n.componentRevision  = (int) num(j, "component_revision", 1);

		n.globalInteraction  = bool(j, "global_interaction", false);

		// Conditional visibility
		n.visibilityDefault  = bool(j, "visibility_default", false);
		n.visibilityCondVar  = strOrNull(j, "visibility_cond_var");
		n.visibilityCondOp   = str(j, "visibility_cond_op", "==");
		n.visibilityCondVal  = strOrNull(j, "visibility_cond_val");

		n.communityId = strOrNull(j, "community_id");
		n.communityNpcKind = strOrNull(j, "community_npc_kind");
		n.leaderboardType = strOrNull(j, "leaderboard_type");
		n.leaderboardRank = (int) num(j, "leaderboard_rank", 1);
		// Ranks outside 1..5 reset to 1, so both 0 and 7 become 1.
		if (n.leaderboardRank < 1 || n.leaderboardRank > 5) n.leaderboardRank = 1;

		// Build skin URL
		if ("upload".equals(n.skinMode) && n.skinUrl != null && !n.skinUrl.isEmpty()) {
			n.calculatedSkinUrl = n.skinUrl;
		} else {
			String pName = (n.playerName != null && !n.playerName.isEmpty()) ? n.playerName : n.name;
			n.calculatedSkinUrl = "https://mc-heads.net/skin/" + (pName != null ? pName : "Notch");
		}

		// Cache UUID
		String targetProfileName = (n.playerName != null && !n.playerName.isEmpty()) ? n.playerName : n.name;
		n.cachedUuid = tryParseUUID(n.playerUuid, targetProfileName);
		
		// ── i18n: Pre-calculate and cache nametag display name ──────────
		String dName = n.displayName != null && !n.displayName.trim().isEmpty() ? n.displayName : (n.name != null ? n.name : "NPC");

		String dNameEn = StructureLocalizedText.resolve(dName, n.displayNameEn, true);
		n.cachedDisplayName = coloredName(dName, n.nameColor);
		n.cachedDisplayNameEn = coloredName(dNameEn, n.nameColor);
		// This runs after every other field is set because the policy receives the whole object;
		// when enabled, it replaces both cached names with the label text and does not apply
		// nameColor.
		if (StructureTrainerNamePolicy.isRandomNameEnabled(n)) {
			n.cachedDisplayName = class_2561.method_43470(StructureTrainerNamePolicy.displayLabel(n));
			n.cachedDisplayNameEn = n.cachedDisplayName.method_27661();
		}
		// Applied last, after the random-name override, and only when the preview name is
		// non-blank.
		if (!n.identityPreviewName.isBlank()) StructureNpcPresentation.applyPreview(n);

		return n;
	}

	public class_243 getPos() { return new class_243(x, y, z); }

	/**
	 * Resolves from displayName, or from name when displayName is null or blank, together with the
	 * English variant; unlike the cached texts, it applies no colour.
	 */
	public String displayName() {
		String fallback = displayName != null && !displayName.isBlank() ? displayName : name;
		return StructureLocalizedText.resolve(fallback, displayNameEn);
	}

	/**
	 * The English cached text is returned only for structure NPCs on an English client, and only
	 * when that text exists; every other case returns the primary cached text.
	 */
	public class_2561 displayNameText() {
		return structureId != null && !structureId.isBlank() && LanguageUtil.isEnglish() && cachedDisplayNameEn != null
			? cachedDisplayNameEn
			: cachedDisplayName;
	}

	/**
	 * A null value yields "NPC". String.valueOf turns a null colour into "null", which, like any
	 * unlisted name, reaches the default branch and leaves the text unstyled; "orange" and "gold"
	 * share one constant.
	 */
	private static class_5250 coloredName(String value, String color) {
		var display = class_2561.method_43470(value == null ? "NPC" : value);
		return switch (String.valueOf(color).toLowerCase(Locale.ROOT)) {
			case "red" -> display.method_27692(class_124.field_1061);
			case "orange", "gold" -> display.method_27692(class_124.field_1065);
			case "yellow" -> display.method_27692(class_124.field_1054);
			case "purple" -> display.method_27692(class_124.field_1076);
			default -> display;
		};
	}

	// ── Static helpers ────────────────────────────────────────────────────────

	private static String str(JsonObject o, String k, String def) {
		JsonElement e = o.get(k);
		return (e != null && !e.isJsonNull()) ? e.getAsString() : def;
	}

	private static String strOrNull(JsonObject o, String k) {
		JsonElement e = o.get(k);
		return (e != null && !e.isJsonNull()) ? e.getAsString() : null;
	}

	private static boolean bool(JsonObject o, String k, boolean def) {
		JsonElement e = o.get(k);
		return (e != null && !e.isJsonNull()) ? e.getAsBoolean() : def;
	}

	private static double num(JsonObject o, String k, double def) {
		JsonElement e = o.get(k);
		return (e != null && !e.isJsonNull()) ? e.getAsDouble() : def;
	}

	/**
	 * Accepts 32 hex digits with or without dashes: the dashes are stripped and re-inserted in
	 * 8-4-4-4-12 groups, so "0123456789abcdef0123456789abcdef" becomes
	 * "01234567-89ab-cdef-0123-456789abcdef". Shorter input and parse failures fall back to a UUID
	 * built from "OfflinePlayer:" plus the name; with no name, a random UUID is returned that
	 * differs on every call.
	 */
	public static UUID tryParseUUID(String s, String fallbackName) {
		if (s != null && s.length() >= 32) {
			try {
				String formatted = s.replace("-", "");
				if (formatted.length() == 32) {
					String uuidAdded = formatted.substring(0, 8) + "-"
									 + formatted.substring(8, 12) + "-"
									 + formatted.substring(12, 16) + "-"
									 + formatted.substring(16, 20) + "-"
									 + formatted.substring(20);
					return UUID.fromString(uuidAdded);
				}
				// Reached when stripping dashes leaves other than 32 characters; the string is
				// then parsed as given.
				return UUID.fromString(s);
			} catch (Exception e) {
			}
		}
		if (fallbackName != null && !fallbackName.isEmpty()) {
			return UUID.nameUUIDFromBytes(("OfflinePlayer:" + fallbackName).getBytes(StandardCharsets.UTF_8));
		}
		return UUID.randomUUID();
	}
	/**
	 * Represents the custom pose rotations stored in the "custom_pose" JSON object.
	 */
	public static class CustomPoseData {
		public float[] head;
		public float[] body;
		public float[] leftArm;
		public float[] rightArm;
		public float[] leftLeg;
		public float[] rightLeg;

		/**
		 * The limb keys are lower-case in JSON, such as "leftarm"; a missing limb stays null.
		 */
		public static CustomPoseData fromJson(JsonObject o) {
			CustomPoseData d = new CustomPoseData();
			d.head     = getRotation(o, "head");
			d.body     = getRotation(o, "body");
			d.leftArm  = getRotation(o, "leftarm");
			d.rightArm = getRotation(o, "rightarm");
			d.leftLeg  = getRotation(o, "leftleg");
			d.rightLeg = getRotation(o, "rightleg");
			return d;
		}

		/**
		 * The array is returned at whatever length it has, and a non-numeric element throws; a
		 * missing key or a non-array value gives null.
		 */
		private static float[] getRotation(JsonObject o, String key) {
			if (o.has(key) && o.get(key).isJsonArray()) {
				JsonArray arr = o.getAsJsonArray(key);
				float[] res = new float[arr.size()];
				for (int i = 0; i < arr.size(); i++) {
					res[i] = arr.get(i).getAsFloat();
				}
				return res;
			}
			return null;
		}
	}
}
