package net.velneza.arena.gui;

import com.google.gson.Gson;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.velneza.VelneZaMod;
import net.velneza.arena.ArenaDefinition;
import net.velneza.arena.ArenaQuestStep;
import net.velneza.arena.StructureEditMode;
import net.velneza.client.permissions.ClientAdminPermissions;
import net.velneza.npc.NpcData;
import net.velneza.world.WorldObjectData;
import net.minecraft.class_2561;
import net.minecraft.class_310;
import net.minecraft.class_332;
import net.minecraft.class_342;
import net.minecraft.class_437;

/**
 * Library screen that builds one arena element from the selected category and either places it or
 * records it in the arena definition. Every path that acts on the arena closes the screen.
 */
@Environment(EnvType.CLIENT)
public class ArenaLibraryScreen extends class_437 {
    private final class_437 parent;
    private final ArenaDefinition arena;
    private static final Gson GSON = new Gson();
    /**
     * Category codes used by placeInWorld: 0 virtual object, 1 logic trigger, 2 world object, 3
     * trainer, 4 other NPC, 5 door, 6 interactive object, 7 event zone. Codes 4 and 9 to 12 first
     * go through structure edit mode.
     */
    private int activeCategory = 0;
    private int activeSelection = 0;
    private class_342 nameField;
    private class_342 idField;
    private class_342 xField;
    private class_342 yField;
    private class_342 zField;
    private class_342 x2Field;
    private class_342 y2Field;
    private class_342 z2Field;
    private class_342 targetIdField;
    private class_342 triggerParamField;
    private class_342 triggerParamEnField;
    private class_342 triggerParam2Field;
    private class_342 triggerParam2EnField;
    private class_342 triggerDelayField;
    private String selectedSkinUrl = null;
    private String triggerActionType = "dialogue";
    private String triggerMode = "immediate";
    /**
     * -1 means no model was picked, so the trainer skin is derived from a seed instead.
     */
    private int selectedModelIndex = -1;
    private int simpleNpcSubtypeIndex = 0;
    /**
     * Only "box" is matched; any other value builds a cylinder condition.
     */
    private String eventZoneShape = "box";
    private boolean eventZoneRepeatable = false;

    /**
     * Builds a version 2 trigger condition as JSON. Unknown action types fall back to
     * SHOW_MESSAGE, and "music" and "audio" both map to PLAY_MUSIC.
     */
    private String triggerConditionV2() {
        JsonObject root = new JsonObject();
        JsonObject action = new JsonObject();
        root.addProperty("version", 2);
        String kind = switch (triggerActionType) {
            case "open_dialogue" -> "OPEN_DIALOGUE";
            case "title" -> "SHOW_TITLE";
            case "shake" -> "CAMERA_SHAKE";
            case "sound" -> "PLAY_SOUND";
            case "music", "audio" -> "PLAY_MUSIC";
            case "cinematic" -> "PLAY_CINEMATIC";
            case "doors" -> "TOGGLE_COMPONENT_GROUP";
            case "variable" -> "SET_VARIABLE";
            case "counter" -> "INCREMENT_COUNTER";
            case "complete_step" -> "COMPLETE_STEP";
            default -> "SHOW_MESSAGE";
        };
        root.addProperty("action_type", kind);
        root.addProperty("completion_policy", "blocking".equalsIgnoreCase(triggerMode) ? "AFTER_DELAY" : "after_action".equalsIgnoreCase(triggerMode) ? "AFTER_ACTION" : "IMMEDIATE");
        // An unparsable delay keeps 3.0. In blocking mode the delay is clamped to 0.1 to 3600, so
        // "0" gives 0.1 and "5000" gives 3600. Other modes always store 0.0.
        double delay = 3.0; try { delay = Double.parseDouble(triggerDelayField.method_1882().trim()); } catch (Exception ignored) {}
        root.addProperty("delay_seconds", "blocking".equalsIgnoreCase(triggerMode) ? Math.max(0.1, Math.min(3600, delay)) : 0.0);
        // Parameter formats: shake is "duration|intensity" (clamped to 0.1 to 30 and 0 to 5,
        // defaults 1.0 and 0.5). Sound and music take the part before "|" and gain a "minecraft:"
        // namespace when none is given. Variables use "key=value", and counters use "key|amount"
        // with a default of 1.0. Title is the only kind that reads the second parameter fields.
        String raw = triggerParamField.method_1882().trim(), rawEn = triggerParamEnField.method_1882().trim();
        if ("SHOW_TITLE".equals(kind)) { action.addProperty("title_fr", raw); action.addProperty("title_en", rawEn); action.addProperty("subtitle_fr", triggerParam2Field.method_1882().trim()); action.addProperty("subtitle_en", triggerParam2EnField.method_1882().trim()); }
        else if ("CAMERA_SHAKE".equals(kind)) { String[] values = raw.split("\\|", 2); double duration = 1.0, intensity = 0.5; try { duration = Double.parseDouble(values[0].trim()); } catch (Exception ignored) {} if (values.length > 1) try { intensity = Double.parseDouble(values[1].trim()); } catch (Exception ignored) {} action.addProperty("duration_seconds", Math.max(0.1, Math.min(30, duration))); action.addProperty("intensity", Math.max(0, Math.min(5, intensity))); }
        else if ("PLAY_MUSIC".equals(kind) || "PLAY_SOUND".equals(kind)) { String id = raw.split("\\|", 2)[0].trim(); if (!id.contains(":")) id = "minecraft:" + id; action.addProperty("sound_id", id); action.addProperty("volume", 1); action.addProperty("pitch", 1); }
        else if ("OPEN_DIALOGUE".equals(kind)) action.addProperty("dialogue_id", raw);
        else if ("PLAY_CINEMATIC".equals(kind) || "COMPLETE_STEP".equals(kind)) action.addProperty("step_id", raw);
        else if ("TOGGLE_COMPONENT_GROUP".equals(kind)) { action.addProperty("group_id", raw); action.addProperty("mode", "TOGGLE"); }
        else if ("SET_VARIABLE".equals(kind)) { String[] values = raw.split("=", 2); action.addProperty("key", values[0].trim()); action.addProperty("value", values.length > 1 ? values[1].trim() : ""); }
        else if ("INCREMENT_COUNTER".equals(kind)) { String[] values = raw.split("\\|", 2); action.addProperty("key", values[0].trim()); double amount = 1.0; if (values.length > 1) try { amount = Double.parseDouble(values[1].trim()); } catch (Exception ignored) {} action.addProperty("amount", amount); }
        else { action.addProperty("text_fr", raw); action.addProperty("text_en", rawEn); }
        root.add("action", action);
        return GSON.toJson(root);
    }

    /**
     * Splits "fr / en" at the first slash. "Bonjour / Hello" gives [Bonjour, Hello], and "Salut"
     * gives [Salut, Salut]. A blank French part becomes "…", and a blank English part copies the
     * French one, so null gives [… , …].
     */
    private static String[] bilingual(String value) {
        String raw = value == null ? "" : value.trim();
        String[] parts = raw.split("\\s*/\\s*", 2);
        String fr = parts.length > 0 ? parts[0].trim() : "";
        String en = parts.length > 1 ? parts[1].trim() : fr;
        if (fr.isBlank()) fr = "…";
        if (en.isBlank()) en = fr;
        return new String[] { fr, en };
    }

    /**
     * An in-range model index wins. Otherwise the seed's hash picks a skin, so the same seed
     * always yields the same skin. A null seed hashes as the text "null".
     */
    private String selectedTrainerSkin(String seed) {
        if (selectedModelIndex >= 0 && selectedModelIndex < TRAINER_SKINS.length) {
            return TRAINER_SKINS[selectedModelIndex];
        }
        int hash = Math.abs(String.valueOf(seed).hashCode());
        return TRAINER_SKINS[hash % TRAINER_SKINS.length];
    }

    private void placeInWorld() {
        if (arena == null)
            return;
        class_310 mc = class_310.method_1551();
        if (mc.field_1724 == null)
            return;

        try {
            // When edit mode is not yet active, these categories start it and defer placement to
            // its callback. Nothing else runs on this call.
            if ((activeCategory == 4 || activeCategory == 9 || activeCategory == 10 || activeCategory == 11 || activeCategory == 12) && !StructureEditMode.isActive()) {
                StructureEditMode.start(arena, () -> placePhysicalFromStructureLibrary(class_310.method_1551()));
                return;
            }
            // While in edit mode, structure library placement takes priority. Category 4 only
            // reaches its own branch below when that placement returns false.
            if (StructureEditMode.isActive() && placePhysicalFromStructureLibrary(mc)) return;

            // Categories 0 and 1 are never placed from here; they only produce a warning.
            if (activeCategory == 0) {
                mc.field_1724.method_7353(class_2561
                        .method_43470("§c⚠ Les objets virtuels ne peuvent pas être placés directement. Utilisez un PNJ ou un bloc custom pour les distribuer/requérir."),
                        false);
                return;
            }

            if (activeCategory == 1) {
                mc.field_1724.method_7353(class_2561
                        .method_43470("§c⚠ Les triggers logiques doivent être configurés via le Graphe d'Épreuve."),
                        false);
                return;
            }

            if (activeCategory == 2) { // Objet Monde
                WorldObjectData obj = new WorldObjectData("0");
                obj.objectId = targetIdField.method_1882().trim();
                obj.name = nameField.method_1882().trim();
                obj.displayName = obj.name;

                // Blank or non-numeric coordinates throw here. The catch at the end reports the
                // error, and nothing is placed.
                obj.x = Double.parseDouble(xField.method_1882().trim());
                obj.y = Double.parseDouble(yField.method_1882().trim());
                obj.z = Double.parseDouble(zField.method_1882().trim());

                // Selection 0 uses the typed identifier, defaulting to oak_button. Selection 1 is
                // oak_button, 2 is stone_button, and any higher value is feather.
                if (activeSelection == 0) {
                    obj.playerName = idField.method_1882().trim();
                    if (obj.playerName.isEmpty())
                        obj.playerName = "oak_button";
                } else {
                    obj.playerName = (activeSelection == 1) ? "oak_button"
                            : (activeSelection == 2) ? "stone_button" : "feather";
                }
                obj.type = "head";
                obj.subType = "player";
                obj.instanceType = arena.canonicalId();
                obj.interactionType = "none";

                StructurePlacementActions.placeObject(arena, obj, parent);
                method_25419();
            } else if (activeCategory == 3) { // Dresseur / Arène
                NpcData npc = new NpcData("");
                npc.id = targetIdField.method_1882().trim();
                npc.name = nameField.method_1882().trim();
                npc.displayName = npc.name;

                // An uploaded skin overrides the generated one. calculatedSkinUrl is kept equal to
                // the skin actually used.
                if (selectedSkinUrl != null) {
                    npc.skinMode = "upload";
                    npc.skinUrl = selectedSkinUrl;
                    npc.calculatedSkinUrl = selectedSkinUrl;
                    npc.playerName = null;
                } else {
                    npc.skinMode = "player";
                    // The seed is the untrimmed field text, so surrounding spaces change which
                    // skin is picked.
                    npc.playerName = selectedTrainerSkin(targetIdField.method_1882());
                    npc.skinUrl = null;
                    npc.calculatedSkinUrl = "https://mc-heads.net/skin/" + npc.playerName;
                }
                npc.interactionType = "arena_trainer";
                npc.interactionTarget = arena.canonicalId();
                configurePokemonNpc(npc);
                StructurePlacementActions.placeNpc(arena, "trainer", npc, parent);
                method_25419();
            } else if (activeCategory == 4) { // Autre PNJ
                NpcData npc = new NpcData("");
                npc.id = targetIdField.method_1882().trim();
                npc.name = nameField.method_1882().trim();
                npc.displayName = npc.name;

                if (selectedSkinUrl != null) {
                    npc.skinMode = "upload";
                    npc.skinUrl = selectedSkinUrl;
                    npc.calculatedSkinUrl = selectedSkinUrl;
                    npc.playerName = null;
                } else if (simpleNpcSubtypeIndex == 0) { // Préposé
                    npc.skinMode = "upload";
                    npc.skinUrl = "/uploads/skins/npc_master_60085894-4a24-404b-9742-6ff7b611e768.png";
                    npc.calculatedSkinUrl = npc.skinUrl;
                    npc.playerName = null;
                } else { // PNJ Simple
                    npc.skinMode = "player";
                    npc.playerName = "Steve";
                    npc.skinUrl = null;
                    npc.calculatedSkinUrl = "https://mc-heads.net/skin/" + npc.playerName;
                }
                // Only subtype 0 gets the receptionist interaction, even when an uploaded skin
                // replaced its default look.
                npc.interactionType = (simpleNpcSubtypeIndex == 0) ? "arena_receptionist" : "none";
                npc.interactionTarget = arena.canonicalId();
                StructurePlacementActions.placeNpc(arena, "custom", npc, parent);
                method_25419();
            } else if (activeCategory == 5) { // Porte
                WorldObjectData obj = new WorldObjectData("0");
                obj.objectId = targetIdField.method_1882().trim();
                obj.name = nameField.method_1882().trim();
                obj.displayName = obj.name;

                obj.x = Double.parseDouble(xField.method_1882().trim());
                obj.y = Double.parseDouble(yField.method_1882().trim());
                obj.z = Double.parseDouble(zField.method_1882().trim());

                // Selection 0 uses the typed identifier, defaulting to oak_door. Selection 1 is
                // oak_door, 2 is iron_door, and any higher value is smooth_stone.
                if (activeSelection == 0) {
                    obj.playerName = idField.method_1882().trim();
                    if (obj.playerName.isEmpty())
                        obj.playerName = "oak_door";
                } else {
                    obj.playerName = (activeSelection == 1) ? "oak_door"
                            : (activeSelection == 2) ? "iron_door" : "smooth_stone";
                }
                obj.type = "head";
                obj.subType = "player";
                obj.instanceType = arena.canonicalId();
                obj.interactionType = "none";

                StructurePlacementActions.placeObject(arena, obj, parent);
                method_25419();
            } else if (activeCategory == 6) { // Objet Interactif
                WorldObjectData obj = new WorldObjectData("0");
                obj.objectId = targetIdField.method_1882().trim();
                obj.name = nameField.method_1882().trim();
                obj.displayName = obj.name;

                obj.x = Double.parseDouble(xField.method_1882().trim());
                obj.y = Double.parseDouble(yField.method_1882().trim());
                obj.z = Double.parseDouble(zField.method_1882().trim());

                obj.playerName = idField.method_1882().trim(); // Interactive ID saved as identifier
                obj.type = "head";
                obj.subType = "player";
                obj.instanceType = arena.canonicalId();
                obj.interactionType = "arena_interact";

                StructurePlacementActions.placeObject(arena, obj, parent);
                method_25419();
            } else if (activeCategory == 7) { // Zone d'événement
                // Takes the checkpoint before questSteps is modified.
                if (StructureEditMode.isActive()) StructureEditMode.checkpoint();
                ArenaQuestStep step = new ArenaQuestStep();
                step.stepId = UUID.randomUUID();
                // The order is 1-based and places the new step after all existing ones.
                step.order = arena.questSteps.size() + 1;
                step.x = 0;
                step.y = 0;
                step.type = "EVENT_ZONE";
                step.label = nameField.method_1882().trim();

                // Selections 0 and 4, and any value above 5, all map to "custom".
                String actionLabel = "custom";
                if (activeSelection == 1)
                    actionLabel = "sound";
                else if (activeSelection == 2)
                    actionLabel = "dialogue";
                else if (activeSelection == 3)
                    actionLabel = "open_door";
                else if (activeSelection == 4)
                    actionLabel = "custom";
                else if (activeSelection == 5)
                    actionLabel = "receptionist";

                String repeatSuffix = eventZoneRepeatable ? "|repeatable" : "";
                if ("box".equals(eventZoneShape)) {
                    String x1 = xField.method_1882().trim(), y1 = yField.method_1882().trim(), z1 = zField.method_1882().trim();
                    String x2 = x2Field.method_1882().trim(), y2 = y2Field.method_1882().trim(), z2 = z2Field.method_1882().trim();
                    // Empty Y bounds become the wildcard "*"; X and Z are passed through as typed.
                    // Example: "zone:10,*,5,20,*,15|action:sound:bell|repeatable".
                    if (y1.isEmpty()) y1 = "*";
                    if (y2.isEmpty()) y2 = "*";
                    step.completionCondition = "zone:" + x1 + "," + y1 + "," + z1 + "," + x2 + "," + y2 + "," + z2 + "|action:" + actionLabel + ":" + triggerParamField.method_1882().trim() + repeatSuffix;
                } else {
                    // Cylinder mode reuses the fields: x2 holds the radius, y the minimum Y and y2
                    // the maximum Y.
                    String cx = xField.method_1882().trim(), cz = zField.method_1882().trim();
                    String radius = x2Field.method_1882().trim(), ymin = yField.method_1882().trim(), ymax = y2Field.method_1882().trim();
                    if (ymin.isEmpty()) ymin = "*";
                    if (ymax.isEmpty()) ymax = "*";
                    step.completionCondition = "cylinder:" + cx + "," + cz + "," + radius + "," + ymin + "," + ymax + "|action:" + actionLabel + ":" + triggerParamField.method_1882().trim() + repeatSuffix;
                }
                // The new step is linked after every leaf, meaning any non-START step with no
                // successors. If there are no leaves it is linked after START, and if neither
                // exists it is left unlinked. The contains checks keep the links free of
                // duplicates.
                List<ArenaQuestStep> leaves = new ArrayList<>();
                ArenaQuestStep startNode = null;
                for (ArenaQuestStep s : arena.questSteps) {
                    if ("START".equalsIgnoreCase(s.type)) {
                        startNode = s;
                    } else if (s.nextNodeIds == null || s.nextNodeIds.isEmpty()) {
                        leaves.add(s);
                    }
                }
                String sid = step.stepId.toString();
                if (!leaves.isEmpty()) {
                    for (ArenaQuestStep s : leaves) {
                        if (s.nextNodeIds == null) s.nextNodeIds = new ArrayList<>();
                        if (!s.nextNodeIds.contains(sid)) s.nextNodeIds.add(sid);
                    }
                } else if (startNode != null) {
                    if (startNode.nextNodeIds == null) startNode.nextNodeIds = new ArrayList<>();
                    if (!startNode.nextNodeIds.contains(sid)) startNode.nextNodeIds.add(sid);
                }

                // Only global admins may save a condition that contains "gives_item:".
                if (!ClientAdminPermissions.canGlobalAdmin() && step.completionCondition != null && step.completionCondition.contains("gives_item:")) {
                    mc.field_1724.method_7353(class_2561.method_43470("§c[Structure] Seul un administrateur global peut configurer une récompense d'objet."), false);
                    return;
                }
                arena.questSteps.add(step);

                // In edit mode the zone stays in the draft and is not saved. The screen closes to
                // the game, not to the parent screen.
                if (StructureEditMode.isActive()) {
                    StructureEditMode.markDefinitionDirty();
                    StructureEditMode.noteAction("Zone ajoutée · " + step.label);
                    mc.field_1724.method_7353(
                            class_2561.method_43470("§a[Structure] Zone d'événement ajoutée au brouillon atomique."), false);
                    field_22787.method_1507(null);
                    return;
                }

                mc.field_1724.method_7353(class_2561.method_43470("§e⌛ Enregistrement de la zone d'événement..."), false);
                // The save is asynchronous, and the screen closes without waiting for it. The
                // result message is posted on the client thread and is skipped if the player is
                // gone by then.
                VelneZaMod.getArenaApiClient().saveArena(arena).thenAccept(success -> {
                    mc.execute(() -> {
                        if (mc.field_1724 != null) {
                            mc.field_1724.method_7353(class_2561.method_43470(success
                                    ? "§a✓ Zone d'événement ajoutée et enregistrée !"
                                    : "§c✕ Erreur lors de la sauvegarde de la zone d'événement."), false);
                        }
                    });
                });
                method_25419();
            }
        } catch (Exception e) {
            // The player was null-checked before the try, so this message can always be sent.
            mc.field_1724.method_7353(class_2561.method_43470("§c✕ Erreur lors du placement : " + e.getMessage()), false);
        }
    }

    private static final String[] TRAINER_SKINS = {
            "Blue", "Red", "Ash", "Misty", "Brock", "Cynthia", "Steven", "Lance", "Leon", "Dawn", "May", "Serena", "Iris", "Lillie", "Gladion", "Hau"
    };

    /**
     * Returns the fallback for null, empty or whitespace-only input, and the trimmed value
     * otherwise.
     */
    private static String safeName(String value, String fallback) { String result = value == null ? "" : value.trim(); return result.isBlank() ? fallback : result; }

    /**
     * Draws no background.
     */
    @Override
    public void method_25420(class_332 ctx, int mouseX, int mouseY, float delta) {
    }
}
