/*
 * Gson model of an arena or structure definition, with nested types for rewards, battle rules,
 * reward policy, discs and bounding boxes. Identity comes from canonicalId, which prefers the
 * string id and falls back to the UUID; matchesId and the association checks build on it. Quest
 * steps are found through a lazily built lowercase map that must be cleared with
 * invalidateStepCache whenever questSteps changes. isNpcAssociated and isWorldObjectAssociated
 * decide membership first by explicit structure id, then by legacy id matching.
 */
package net.velneza.arena;

import com.google.gson.JsonObject;
import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import net.velneza.npc.NpcData;
import net.velneza.world.WorldObjectData;

/**
 * Modèle de données pour une définition d'arène.
 */
public class ArenaDefinition {

    @SerializedName("arenaId")
    public UUID arenaId;

    @SerializedName("type")
    public String type;

    @SerializedName("structure_kind")
    public String structureKind = "ARENA";

    /**
     * Read through normalizedRuntimeMode, which accepts only three values and otherwise derives
     * the mode from trialEnabled and globalInteractions.
     */
    @SerializedName("runtime_mode")
    public String runtimeMode = "TRIAL_ONLY";

    @SerializedName("trial_enabled")
    public boolean trialEnabled = true;

    @SerializedName("global_interactions")
    public boolean globalInteractions = false;

    /**
     * setRuntimeFlags sets this to 2.
     */
    @SerializedName("interaction_policy_version")
    public int interactionPolicyVersion = 0;

    @SerializedName("name")
    public String name;

    /**
     * The alternate key is accepted when reading; Gson writes the primary name.
     */
    @SerializedName(value = "display_name_en", alternate = "name_en")
    public String nameEn;

    @SerializedName("description")
    public String description;

    @SerializedName("description_en")
    public String descriptionEn;

    @SerializedName("loreText")
    public String loreText;

    @SerializedName(value = "lore_text_en", alternate = "loreTextEn")
    public String loreTextEn;

    @SerializedName("ownerUUID")
    public UUID ownerUUID;

    @SerializedName("badgeId")
    public Integer badgeId;

    @SerializedName("pokemonType")
    public String pokemonType;

    @SerializedName("zone")
    public BoundingBox zone;

    @SerializedName("spectatorZone")
    public BoundingBox spectatorZone;

    @SerializedName("questSteps")
    public List<ArenaQuestStep> questSteps = new ArrayList<>();

    @SerializedName("finalBattleMode")
    public String finalBattleMode = "PVP";

    @SerializedName("cloneTeam")
    public List<String> cloneTeam = new ArrayList<>();

    @SerializedName("absentMode")
    public String absentMode = "CLONE";

    @SerializedName("battleRules")
    public BattleRules battleRules = new BattleRules();

    @SerializedName("rewards")
    public RewardBundle rewards = new RewardBundle();

    @SerializedName("published")
    public boolean published;

    @SerializedName("active")
    public boolean active;

    @SerializedName("spectatorEnabled")
    public boolean spectatorEnabled;

    @SerializedName("cooldownDefeatHours")
    public int cooldownDefeatHours = 6;

    /**
     * Boxed, unlike cooldownDefeatHours, so it can hold null.
     */
    @SerializedName("cooldownWinHours")
    public Integer cooldownWinHours = 24;

    @SerializedName("permitRequired")
    public boolean permitRequired;

    @SerializedName("hasFeaturePermit")
    public boolean hasFeaturePermit;

    @SerializedName("hasCinematicPermit")
    public boolean hasCinematicPermit;

    @SerializedName("hasAudioPermit")
    public boolean hasAudioPermit;

    @SerializedName("hasPuzzlePermit")
    public boolean hasPuzzlePermit = false;

    @SerializedName("maxPuzzles")
    public Integer maxPuzzles = 1;

    public static class AssociatedDisc {
        @SerializedName("instanceId")
        public String instanceId;
        @SerializedName("templateId")
        public String templateId;
        @SerializedName("name")
        public String name;
        @SerializedName("mcItemId")
        public String mcItemId;
    }

    @SerializedName("associatedDiscs")
    public List<AssociatedDisc> associatedDiscs = new ArrayList<>();

    @SerializedName("warpStart")
    public String warpStart = "";

    @SerializedName("warpStructure")
    public String warpStructure = "";

    @SerializedName("linkedWarps")
    public List<String> linkedWarps = new ArrayList<>();

    /**
     * Kept as raw JSON objects with no typed model.
     */
    @SerializedName("zone_library")
    public List<JsonObject> zoneLibrary = new ArrayList<>();

    @SerializedName("activationType")
    public String activationType = "NPC";

    @SerializedName("requiredItems")
    public List<RewardItem> requiredItems = new ArrayList<>();

    @SerializedName("createdAt")
    public long createdAt;

    @SerializedName("updatedAt")
    public long updatedAt;

    @SerializedName("revision")
    public int revision = 1;

    @SerializedName("lifecycle_status")
    public String lifecycleStatus = "DRAFT";

    @SerializedName("runtime_engine")
    public String runtimeEngine = "DYNAMIC";

    @SerializedName("verified")
    public boolean verified;

    @SerializedName("instance_type")
    public String instanceType;

    @SerializedName("instance_number")
    public Integer instanceNumber;

    @SerializedName("dimension")
    public String dimension;

    /**
     * transient, so Gson neither reads nor writes it.
     */
    public transient boolean bindInstance;

    @SerializedName("reward_policy")
    public RewardPolicy rewardPolicy;

    public static class RewardPolicy {
        public boolean verified;
        public boolean official;
        @SerializedName("first_completion_xp")
        public int firstCompletionXp;
        @SerializedName("repeat_completion_xp")
        public int repeatCompletionXp;
        @SerializedName("already_rewarded")
        public boolean alreadyRewarded;
        @SerializedName("eligible_now")
        public boolean eligibleNow;
        @SerializedName("verified_cap_per_creator")
        public int verifiedCapPerCreator;
    }

    /**
     * String id from the arena_id key; canonicalId prefers it over arenaId.
     */
    @SerializedName("arena_id")
    public String rawId;

    /**
     * For example, rawId "fire-gym" gives "fire-gym"; a blank rawId with a UUID gives the UUID
     * string; with neither, the result is "", which the cache and the association checks treat as
     * having no identity.
     */
    public String canonicalId() {
        return rawId != null && !rawId.isBlank() ? rawId : (arenaId == null ? "" : arenaId.toString());
    }

    /**
     * Trims the candidate and compares case-insensitively, first to the canonical id and then to
     * the UUID. This way an arena with a string id can still be found by its UUID.
     */
    public boolean matchesId(String candidate) {
        if (candidate == null || candidate.isBlank()) return false;
        String value = candidate.trim();
        if (canonicalId().equalsIgnoreCase(value)) return true;
        return arenaId != null && arenaId.toString().equalsIgnoreCase(value);
    }

    /**
     * A null engine counts as DYNAMIC. " dynamic " passes after trim and upper-casing; any other
     * value, such as "LEGACY", returns false.
     */
    public boolean usesDynamicRuntime() {
        String engine = runtimeEngine == null ? "DYNAMIC" : runtimeEngine.trim().toUpperCase(Locale.ROOT);
        return engine.equals("DYNAMIC") || engine.equals("DYNAMIC_WITH_LEGACY_FALLBACK");
    }

    /**
     * Recognised values pass through normalised. Otherwise, for example with runtimeMode "bogus",
     * trialEnabled true and globalInteractions false give TRIAL_ONLY. trialEnabled false gives
     * GLOBAL_ONLY whatever the global flag is.
     */
    public String normalizedRuntimeMode() {
        String normalized = runtimeMode == null ? "" : runtimeMode.trim().toUpperCase(Locale.ROOT);
        if (normalized.equals("TRIAL_ONLY") || normalized.equals("GLOBAL_ONLY") || normalized.equals("GLOBAL_AND_TRIAL")) {
            return normalized;
        }
        return trialEnabled ? (globalInteractions ? "GLOBAL_AND_TRIAL" : "TRIAL_ONLY") : "GLOBAL_ONLY";
    }

    /**
     * Writes the flags and the matching mode string together, so normalizedRuntimeMode and the
     * booleans agree.
     */
    public void setRuntimeFlags(boolean trial, boolean global) {
        this.trialEnabled = trial;
        this.globalInteractions = global;
        this.runtimeMode = trial ? (global ? "GLOBAL_AND_TRIAL" : "TRIAL_ONLY") : "GLOBAL_ONLY";
        this.interactionPolicyVersion = 2;
    }

    @SerializedName("community_id")
    public String communityId;

    @SerializedName("master_name")
    public String masterName;

    @SerializedName("badge_name")
    public String badgeName;

    @SerializedName("badge_name_en")
    public String badgeNameEn;

    @SerializedName("badge_value")
    public int badgeValue;

    @SerializedName("objective")
    public String objective;

    @SerializedName("objective_en")
    public String objectiveEn;

    @SerializedName("rules")
    public String rules;

    @SerializedName("rules_en")
    public String rulesEn;

    @SerializedName("difficulty")
    public String difficulty;

    @SerializedName("avg_rating")
    public double avgRating;

    @SerializedName("rating_count")
    public int ratingCount;

    @SerializedName("coordinates")
    public String coordinates;

    @SerializedName("arena_img_url")
    public String arenaImgUrl;

    @SerializedName("badge_img_url")
    public String badgeImgUrl;

    @SerializedName("arena_large_img_url")
    public String arenaLargeImgUrl;

    @SerializedName("champ_dispo")
    public Integer champDispo;

    /**
     * Each display method pairs the base text with its English variant; StructureLocalizedText
     * picks between them.
     */
    public String displayName() { return net.velneza.arena.StructureLocalizedText.resolve(name, nameEn); }
    public String displayDescription() { return net.velneza.arena.StructureLocalizedText.resolve(description, descriptionEn); }
    public String displayLore() { return net.velneza.arena.StructureLocalizedText.resolve(loreText, loreTextEn); }
    public String displayObjective() { return net.velneza.arena.StructureLocalizedText.resolve(objective, objectiveEn); }
    public String displayRules() { return net.velneza.arena.StructureLocalizedText.resolve(rules, rulesEn); }
    public String displayBadgeName() { return net.velneza.arena.StructureLocalizedText.resolve(badgeName, badgeNameEn); }

    /**
     * volatile so the double-checked locking in getQuestStep publishes a fully built map;
     * transient keeps it out of JSON.
     */
    private transient volatile Map<String, ArenaQuestStep> stepMap;

    public void invalidateStepCache() {
        this.stepMap = null;
    }

    /**
     * Builds the map at most once, under the instance lock, then reads without locking. Lookup is
     * case-insensitive. When two step ids differ only in case, the later step wins. The map is not
     * rebuilt until invalidateStepCache clears it.
     */
    public ArenaQuestStep getQuestStep(String stepIdStr) {
        if (stepIdStr == null) return null;
        Map<String, ArenaQuestStep> localMap = this.stepMap;
        if (localMap == null) {
            synchronized (this) {
                localMap = this.stepMap;
                if (localMap == null) {
                    localMap = new HashMap<>();
                    // A null step list yields an empty map, so every lookup returns null.
                    if (this.questSteps != null) {
                        for (ArenaQuestStep s : this.questSteps) {
                            if (s.getStepIdStr() != null) {
                                localMap.put(s.getStepIdStr().toLowerCase(), s);
                            }
                        }
                    }
                    this.stepMap = localMap;
                }
            }
        }
        return localMap.get(stepIdStr.toLowerCase());
    }

    public static class BattleRules {
        public int maxLevel = 100;
        public int teamSize = 6;
        public List<String> clauses = new ArrayList<>();
        @SerializedName("doubleBattle")
        public boolean doubleBattle = false;
        @SerializedName("hpResetCombat")
        public boolean hpResetCombat = false;
    }

    public static class RewardBundle {
        public List<RewardItem> items = new ArrayList<>();
        public int xpReward = 0;
        public int moneyReward = 0;
    }

    public static class RewardItem {
        public String itemId;
        public int quantity = 1;
        public String nbt = "";
    }

    /**
     * Corners may be given in any order; contains sorts each axis.
     */
    public static class BoundingBox {
        public String dimension;
        public double x1, y1, z1, x2, y2, z2;
        /**
         * A box with a null dimension never contains anything. X and Z are padded by 1 on each
         * side. For a flat box with y 64 to 65, height is ignored. For a box with y 60 to 80, y
         * from 50 to 110 is accepted.
         */
        public boolean contains(String dim, double x, double y, double z) {
            if (dimension == null || !dimension.equalsIgnoreCase(dim)) return false;
            double minX = Math.min(x1, x2), maxX = Math.max(x1, x2);
            double minY = Math.min(y1, y2), maxY = Math.max(y1, y2);
            double minZ = Math.min(z1, z2), maxZ = Math.max(z1, z2);
            
            boolean inXZ = x >= minX - 1 && x <= maxX + 1 && z >= minZ - 1 && z <= maxZ + 1;
            // Zone quasi plate : seule l'emprise XZ compte
            if (Math.abs(maxY - minY) <= 2.0) return inXZ;
            boolean inY = y >= (minY - 10.0) && y <= (maxY + 30.0);
            return inXZ && inY;
        }
    }

    /**
     * Checks run in order: explicit structure id, legacy id in the NPC id or interaction target,
     * quest step targets, then zone and spectator zone.
     */
    public boolean isNpcAssociated(NpcData npc) {
        if (npc == null) return false;
        String canonical = canonicalId();
        if (canonical.isBlank()) return false;
        // An explicit structureId settles the answer. If it is set but does not match, the result
        // is false and no other check runs.
        if (npc.structureId != null && !npc.structureId.isBlank()) {
            return npc.structureId.equalsIgnoreCase(canonical)
                    || (arenaId != null && npc.structureId.equalsIgnoreCase(arenaId.toString()));
        }
        // Legacy matching lowercases and strips hyphens and underscores, so "Ab-12_c" becomes
        // "ab12c". The NPC id only needs to contain it, but the interaction target must equal it.
        String legacyIdentity = arenaId == null ? canonical : arenaId.toString();
        String norm = legacyIdentity.toLowerCase().replace("-", "").replace("_", "");
        if (npc.id != null && npc.id.toLowerCase().replace("-", "").replace("_", "").contains(norm)) return true;
        if (npc.interactionTarget != null && npc.interactionTarget.toLowerCase().replace("-", "").replace("_", "").equals(norm)) return true;

        // PNJ ciblé par une des étapes de l'arène
        if (questSteps != null && npc.id != null) {
            for (ArenaQuestStep step : questSteps) {
                if (step.targetNpcId != null) {
                    // Step targets and NPC ids are normalised the same way and must match exactly.
                    String targetNormalized = step.targetNpcId.trim().toLowerCase().replace("-", "").replace("_", "");
                    String npcIdNormalized = npc.id.trim().toLowerCase().replace("-", "").replace("_", "");
                    if (targetNormalized.equals(npcIdNormalized)) {
                        return true;
                    }
                }
            }
        }

        // Zone checks need a dimension on the NPC, since contains compares it.
        if (npc.dimension != null) {
            if (zone != null && zone.contains(npc.dimension, npc.x, npc.y, npc.z)) return true;
            if (spectatorZone != null && spectatorZone.contains(npc.dimension, npc.x, npc.y, npc.z)) return true;
        }
        return false;
    }
    /**
     * Same explicit structureId rule as for NPCs. Otherwise the legacy id may appear anywhere in
     * any of four fields; no step or zone check applies.
     */
    public boolean isWorldObjectAssociated(WorldObjectData wo) {
        if (wo == null) return false;
        String canonical = canonicalId();
        if (canonical.isBlank()) return false;
        if (wo.structureId != null && !wo.structureId.isBlank()) {
            return wo.structureId.equalsIgnoreCase(canonical)
                    || (arenaId != null && wo.structureId.equalsIgnoreCase(arenaId.toString()));
        }
        String legacyIdentity = arenaId == null ? canonical : arenaId.toString();
        String norm = legacyIdentity.toLowerCase().replace("-", "").replace("_", "");
        return containsLegacyId(wo.objectId, norm)
                || containsLegacyId(wo.name, norm)
                || containsLegacyId(wo.interactionTarget, norm)
                || containsLegacyId(wo.instanceType, norm);
    }

    /**
     * A null field never matches.
     */
    private static boolean containsLegacyId(String value, String norm) {
        return value != null
                && value.toLowerCase().replace("-", "").replace("_", "").contains(norm);
    }
}
