/*
 * Writes a resolved identity into the names, display texts and skin fields of an NpcData. The
 * identity comes either from the NPC's own preview fields or from an attempt's JSON object. Both
 * paths end in apply, which rewrites the French and English labels and, when a skin is given, the
 * skin fields. The render entry is invalidated only when the name or skin actually changed.
 */
package net.velneza.arena;

import com.google.gson.JsonObject;

import java.util.Locale;

import net.velneza.npc.NpcData;
import net.velneza.npc.NpcRenderer;
import net.minecraft.class_2561;

/** Applies resolved structure NPC names and skins to cached NPC data. */
public final class StructureNpcPresentation {
    private StructureNpcPresentation() {}

    public static void applyPreview(NpcData npc) {
        // A preview never invalidates the renderer and does nothing without a preview name.
        if (npc == null || npc.identityPreviewName == null || npc.identityPreviewName.isBlank()) return;
        apply(npc, npc.identityPreviewName, npc.identityPreviewSkin,
                npc.identityPreviewGender, npc.identityPreviewRole, npc.identityPreviewTrainerType, false);
    }

    public static void applyAttempt(NpcData npc, JsonObject value) {
        applyAttempt(npc, value, true);
    }

    public static void applyAttempt(NpcData npc, JsonObject value, boolean invalidate) {
        if (npc == null || value == null) return;
        apply(npc, str(value, "resolved_name"), str(value, "skin_ref"), str(value, "gender"),
                str(value, "role"), str(value, "trainer_type"), invalidate);
    }

    /**
     * A blank name becomes NPC or PNJ. role goes through String.valueOf, so a null role reads as
     * "null" and falls to the default. For example, ("Mira", "guard", _, false) gives "Garde -
     * Mira".
     */
    public static String label(String name, String role, String trainerType, boolean english) {
        String raw = name == null || name.isBlank() ? (english ? "NPC" : "PNJ") : name.trim();
        return switch (String.valueOf(role).toUpperCase(Locale.ROOT)) {
            case "TRAINER" -> StructureTrainerNamePolicy.localizedLabel(raw, trainerType, english);
            case "GUARD" -> (english ? "Guard - " : "Garde - ") + raw;
            default -> raw;
        };
    }

    /**
     * Prefers playerName, then name, and gives NPC when both are blank.
     */
    public static String profileName(NpcData npc) {
        if (npc == null) return "NPC";
        if (npc.playerName != null && !npc.playerName.isBlank()) return npc.playerName;
        return npc.name != null && !npc.name.isBlank() ? npc.name : "NPC";
    }

    private static void apply(NpcData npc, String name, String skin, String gender,
                              String role, String trainerType, boolean invalidate) {
        // A blank name skips the whole update, skin included.
        if (name == null || name.isBlank()) return;
        String fr = label(name, role, trainerType, false);
        String en = label(name, role, trainerType, true);
        // Computed before the fields are overwritten; a blank skin never counts as a change.
        boolean identityChanged = !name.equals(npc.name)
                || (skin != null && !skin.isBlank()
                    && !skin.equals(npc.calculatedSkinUrl));

        npc.name = name;
        npc.displayName = fr;
        npc.displayNameEn = en;
        npc.cachedDisplayName = class_2561.method_43470(fr);
        npc.cachedDisplayNameEn = class_2561.method_43470(en);
        // A skin switches the NPC to upload mode and clears playerName and playerUuid. The
        // cachedUuid comes from tryParseUUID given a string built from the id, gender and skin.
        if (skin != null && !skin.isBlank()) {
            npc.skinMode = "upload";
            npc.skinUrl = skin;
            npc.playerName = "";
            npc.playerUuid = "";
            npc.calculatedSkinUrl = skin;
            npc.cachedUuid = NpcData.tryParseUUID(null, npc.id + ":" + gender + ":" + skin);
        }
        // Because unchanged identities are skipped, the per-tick reapply does not invalidate the
        // renderer on every tick.
        if (invalidate && identityChanged) {
            NpcRenderer.invalidateNpc(npc.id);
        }
    }

    private static String str(JsonObject value, String key) {
        try { return value.has(key) && !value.get(key).isJsonNull() ? value.get(key).getAsString() : ""; }
        catch (Exception ignored) { return ""; }
    }
}
