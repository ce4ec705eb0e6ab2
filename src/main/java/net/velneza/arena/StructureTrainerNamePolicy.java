/*
 * Picks the name, label, team type and player model shown for a trainer NPC placed in an arena
 * structure. Per-NPC settings come from the quest step whose targetNpcId matches the NPC id. The
 * code reads the JSON text of that step's completionCondition before any "|gives_item:" suffix, in
 * an arena found by arenaFor. Generated names and models hash a key of structure, attempt id and
 * NPC id with SHA-256, so they repeat within one attempt and may change in the next. An NPC with a
 * non-blank identityGroupId gets no generated name, and hasGeneratedModel reports false for it.
 */
package net.velneza.arena;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.List;
import java.util.Locale;

import net.velneza.npc.NpcData;
import net.velneza.util.LanguageUtil;

public final class StructureTrainerNamePolicy {
    /**
     * Pool of generated names; its size is the modulus used by stable, and its first entry is the
     * fallback for blank names and hashing failures.
     */
    private static final List<String> NAMES = List.of("Alex", "Camille", "Charlie", "Lou", "Max", "Noa", "Robin", "Sam", "Sasha", "Taylor");

    private StructureTrainerNamePolicy() {}

    /**
     * A null NPC yields an empty string; otherwise it gives a generated name when enabled, else
     * displayName, then name, then "NPC". A blank displayName is returned as is here, while
     * displayLabel skips it.
     */
    public static String resolve(NpcData npc) {
        if (npc != null && isRandomNameEnabled(npc)) return randomName(npc);
        return npc == null ? "" : npc.displayName != null ? npc.displayName : npc.name != null ? npc.name : "NPC";
    }

    public static String randomName(NpcData npc) {
        String structure = npc == null ? "" : String.valueOf(npc.structureId);
        // String.valueOf turns a null structureId into the text "null", so that text is treated
        // like a blank one and replaced by interactionTarget.
        if (structure.isBlank() || "null".equalsIgnoreCase(structure)) {
            structure = npc == null ? "" : String.valueOf(npc.interactionTarget);
        }
        // The attempt id keeps a name stable within one attempt and lets it change between attempts.
        String attempt = ArenaAttemptState.current.inProgress && ArenaManager.activeArena != null
                && ArenaAttemptState.current.attemptId != null
                ? ArenaAttemptState.current.attemptId : "preview";
        // Outside a running attempt in an active arena every call uses the "preview" token, so
        // previews show one fixed name per NPC.
        return stable("structure-trainer-name:" + structure + ":" + attempt + ":" + (npc == null ? "" : npc.id));
    }

    public static String displayLabel(NpcData npc) {
        if (npc == null) return "";
        // Generated names get the type-aware form, e.g. "Trainer Fire - Sam" in English, with the
        // team type read from the NPC's quest step.
        if (isRandomNameEnabled(npc)) return localizedLabel(randomName(npc), teamType(npc), LanguageUtil.isEnglish());
        String n = npc.displayName != null && !npc.displayName.isBlank() ? npc.displayName : npc.name;
        return n == null ? "NPC" : n;
    }

    public static String localizedLabel(String name, boolean english) {
        String clean = name == null ? "" : name.trim();
        // An empty name makes the label repeat the title, e.g. null in English gives "Trainer
        // Trainer".
        if (clean.isBlank()) clean = english ? "Trainer" : "Dresseur";
        return (english ? "Trainer " : "Dresseur ") + clean;
    }

    public static String localizedLabel(String name, String type, boolean english) {
        String normalized = type == null ? "balanced" : type.toLowerCase(Locale.ROOT);
        // ("Sam", "FIRE", true) normalises to "fire" and returns "Trainer Fire - Sam"; a null or
        // "generic" type becomes "balanced", and a blank name becomes the pool's first entry.
        if (normalized.isBlank() || "generic".equals(normalized)) normalized = "balanced";
        String typeLabel = typeLabel(normalized, english);
        String personal = name == null ? "" : name.trim();
        if (personal.isBlank()) personal = NAMES.getFirst();
        return (english ? "Trainer " : "Dresseur ") + typeLabel + " - " + personal;
    }

    public static String teamType(NpcData npc) {
        if (npc == null || npc.id == null) return "balanced";
        ArenaDefinition a = arenaFor(npc);
        if (a == null || a.questSteps == null) return "balanced";
        for (ArenaQuestStep step : a.questSteps) {
            // Matching ignores case; a matching step whose condition isn't a JSON object, or that
            // lacks both keys, is passed over and the loop goes on to the next matching step.
            if (npc.id.equalsIgnoreCase(String.valueOf(step.targetNpcId))) {
                try {
                    JsonObject cfg = JsonParser.parseString(String.valueOf(step.completionCondition)
                            .split("\\|gives_item:", 2)[0]).getAsJsonObject();
                    // teamType wins over presetType when both are present.
                    if (cfg.has("teamType")) return cfg.get("teamType").getAsString();
                    if (cfg.has("presetType")) return cfg.get("presetType").getAsString();
                } catch (Exception ignored) {}
            }
        }
        return "balanced";
    }

    public static boolean isRandomNameEnabled(NpcData npc) {
        if (npc == null) return false;
        // This check runs before the randomTrainerName flag, so an identity group disables
        // generated names even when the flag is set.
        if (npc.identityGroupId != null && !npc.identityGroupId.isBlank()) return false;
        if (npc.randomTrainerName) return true;
        ArenaDefinition a = arenaFor(npc);
        if (a == null || a.questSteps == null || npc.id == null) return false;
        for (ArenaQuestStep step : a.questSteps) {
            if (!npc.id.equalsIgnoreCase(String.valueOf(step.targetNpcId))) continue;
            try {
                JsonObject cfg = JsonParser.parseString(String.valueOf(step.completionCondition).split("\\|gives_item:", 2)[0]).getAsJsonObject();
                // The first matching step whose condition parses decides the answer; only a step
                // that fails to parse lets the loop continue.
                return cfg.has("randomTrainerName") && cfg.get("randomTrainerName").getAsBoolean();
            } catch (Exception ignored) {}
        }
        return false;
    }

    /**
     * Sixteen models: SPECIFIC mode uses indexes 0-7, GENERAL mode uses 8-15, and RANDOM mode
     * hashes over all of them.
     */
    private static final String[] MODELS = {"Blue", "Red", "Ash", "Misty", "Brock", "Cynthia", "Steven", "Lance", "Leon", "Dawn", "May", "Serena", "Iris", "Lillie", "Gladion", "Hau"};
    public static String modelPlayerName(NpcData npc) {
        if (npc == null) return "Blue";
        ArenaDefinition a = arenaFor(npc);
        String mode = "LEGACY";
        String id = "";
        if (a != null && a.questSteps != null) for (ArenaQuestStep step : a.questSteps) {
            if (!String.valueOf(npc.id).equalsIgnoreCase(String.valueOf(step.targetNpcId))) continue;
            try {
                JsonObject cfg = JsonParser.parseString(String.valueOf(step.completionCondition).split("\\|gives_item:", 2)[0]).getAsJsonObject();
                mode = cfg.has("modelMode") ? cfg.get("modelMode").getAsString() : "LEGACY";
                id = cfg.has("modelId") ? cfg.get("modelId").getAsString() : "";
                // Only the first matching step that parses sets mode and id; without one, mode
                // stays LEGACY.
                break;
            } catch (Exception ignored) {}
        }
        if ("SPECIFIC".equalsIgnoreCase(mode) || "GENERAL".equalsIgnoreCase(mode)) try {
            // Digits are pulled out of modelId and clamped to 1..8. GENERAL with "model12" gives
            // 12, clamped to 8, so the index is 8 + 8 - 1 = 15. A modelId with no digits makes
            // parseInt throw, and the code falls through to the checks below.
            int n = Math.max(1, Math.min(8, Integer.parseInt(id.replaceAll("\\D+", ""))));
            return MODELS[("GENERAL".equalsIgnoreCase(mode) ? 8 : 0) + n - 1];
        } catch (Exception ignored) {}
        // LEGACY, any unknown mode and a failed SPECIFIC or GENERAL parse all use the NPC's own
        // playerName, defaulting to "Blue".
        if (!"RANDOM".equalsIgnoreCase(mode)) return npc.playerName == null || npc.playerName.isBlank() ? "Blue" : npc.playerName;
        // Hash-based pick: the same structure, attempt and NPC always give the same model.
        String attempt = ArenaAttemptState.current.inProgress && ArenaAttemptState.current.attemptId != null
                ? ArenaAttemptState.current.attemptId : "preview";
        return MODELS[stableIndex("structure-trainer-model:" + npc.structureId + ":" + attempt + ":" + npc.id, MODELS.length)];
    }
    /**
     * True only when the first matching step that parses has a modelMode key, whatever its value;
     * an identity group rules it out, as in isRandomNameEnabled.
     */
    public static boolean hasGeneratedModel(NpcData npc) {
        if (npc == null || npc.id == null) return false;
        if (npc.identityGroupId != null && !npc.identityGroupId.isBlank()) return false;
        ArenaDefinition arena = arenaFor(npc);
        if (arena == null || arena.questSteps == null) return false;
        for (ArenaQuestStep step : arena.questSteps) {
            if (!npc.id.equalsIgnoreCase(String.valueOf(step.targetNpcId))) continue;
            try { return JsonParser.parseString(String.valueOf(step.completionCondition).split("\\|gives_item:", 2)[0]).getAsJsonObject().has("modelMode"); }
            catch (Exception ignored) {}
        }
        return false;
    }

    private static ArenaDefinition arenaFor(NpcData npc) {
        // Lookup order is the running arena, then the arena open in edit mode, both matched by
        // canonical id ignoring case, then the cache by structureId.
        if (ArenaManager.activeArena != null && String.valueOf(ArenaManager.activeArena.canonicalId()).equalsIgnoreCase(String.valueOf(npc.structureId))) return ArenaManager.activeArena;
        if (StructureEditMode.arena() != null && String.valueOf(StructureEditMode.arena().canonicalId()).equalsIgnoreCase(String.valueOf(npc.structureId))) return StructureEditMode.arena();
        return npc.structureId == null ? null : ArenaCache.get(npc.structureId);
    }

    public static String typeLabel(String t, boolean en) {
        String k = (t == null ? "balanced" : t.toLowerCase(Locale.ROOT));
        if (k.isBlank() || "generic".equals(k)) k = "balanced";
        // The three arrays are parallel: the type id at index i has its French label in fr[i] and
        // its English label in e[i], so they must keep the same order and length.
        String[] id = {"balanced","normal","fire","water","electric","grass","ice","fighting","poison","ground","flying","psychic","bug","rock","ghost","dragon","steel","dark","fairy"};
        String[] fr = {"Équilibré","Normal","Feu","Eau","Électrik","Plante","Glace","Combat","Poison","Sol","Vol","Psy","Insecte","Roche","Spectre","Dragon","Acier","Ténèbres","Fée"};
        String[] e = {"Balanced","Normal","Fire","Water","Electric","Grass","Ice","Fighting","Poison","Ground","Flying","Psychic","Bug","Rock","Ghost","Dragon","Steel","Dark","Fairy"};
        for (int i = 0; i < id.length; i++) if (id[i].equals(k)) return en ? e[i] : fr[i];
        // Any unknown type, e.g. "shadow", shows as the balanced label.
        return en ? "Balanced" : "Équilibré";
    }

    private static int stableIndex(String key, int size) {
        // Deterministic index from the first two bytes of the key's SHA-256 digest.
        try {
            byte[] digest = MessageDigest.getInstance("SHA-256").digest(String.valueOf(key).getBytes(StandardCharsets.UTF_8));
            // The two bytes form an unsigned 16-bit value 0..65535 before the modulus; bytes 0x01
            // and 0x2C give 300, and 300 % 10 = 0 for the name pool. Any exception yields index 0.
            return ((Byte.toUnsignedInt(digest[0]) << 8) | Byte.toUnsignedInt(digest[1])) % size;
        } catch (Exception ignored) { return 0; }
    }

    static String stable(String key) {
        // Picks a name from the pool by hash of the key.
        try {
            MessageDigest.getInstance("SHA-256").digest(String.valueOf(key).getBytes(StandardCharsets.UTF_8));
            // The index comes from stableIndex over the pool size, so the same key always picks
            // the same name.
            return NAMES.get(stableIndex(key, NAMES.size()));
        } catch (Exception ignored) {
            return NAMES.getFirst();
        }
    }
}
