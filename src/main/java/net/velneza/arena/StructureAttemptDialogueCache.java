/*
 * Holds the dialogue data for each step in a structure attempt, keyed by step node id and rebuilt
 * in full by load. Each JSON row is turned into a dialogue object with nodes, dialogue_id,
 * runtime_version and the optional structure fields, then parsed with DialogueData.fromJson. Rows
 * that fail at any point are dropped without affecting the rest. get and clear read and empty the
 * same static map.
 */
package net.velneza.arena;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.velneza.npc.DialogueData;

public final class StructureAttemptDialogueCache {

    private static final Map<String, DialogueData> VALUES =
            new ConcurrentHashMap<>();

    private StructureAttemptDialogueCache() {}

    public static void load(JsonArray nodesByStep) {
        // Clears before the null check, so load(null) leaves the cache empty rather than keeping
        // the previous data.
        VALUES.clear();

        if (nodesByStep == null) {
            return;
        }

        for (JsonElement element : nodesByStep) {
            try {
                JsonObject entry =
                        element.getAsJsonObject();

                String stepNodeId =
                        entry.get("id")
                                .getAsString();

                JsonArray nodes;

                // If "nodes" is missing or not an array, the row falls back to parsing the
                // "nodes_json" string. When that key is also absent, the resulting exception skips
                // the row.
                if (
                        entry.has("nodes")
                                && entry.get("nodes")
                                .isJsonArray()
                ) {
                    nodes =
                            entry.getAsJsonArray(
                                    "nodes"
                            );
                } else {
                    nodes =
                            JsonParser.parseString(
                                            entry.get(
                                                    "nodes_json"
                                            ).getAsString()
                                    )
                                    .getAsJsonArray();
                }

                JsonObject dialogue =
                        new JsonObject();

                // Deep-copies the node array so the cached dialogue does not share JSON objects
                // with the caller's array.
                dialogue.add(
                        "nodes",
                        nodes.deepCopy()
                );

                dialogue.addProperty(
                        "dialogue_id",
                        stepNodeId
                );

                // Rows without runtime_version get version 1. A non-numeric value throws, and the
                // row is skipped.
                dialogue.addProperty(
                        "runtime_version",
                        entry.has(
                                "runtime_version"
                        )
                                ? entry.get(
                                "runtime_version"
                        ).getAsInt()
                                : 1
                );

                if (entry.has("structure_id")) {
                    dialogue.add(
                            "structure_id",
                            entry.get(
                                    "structure_id"
                            )
                    );
                }

                if (
                        entry.has(
                                "component_revision"
                        )
                ) {
                    dialogue.add(
                            "component_revision",
                            entry.get(
                                    "component_revision"
                            )
                    );
                }

                // A later row with the same id replaces the earlier one.
                VALUES.put(
                        stepNodeId,
                        DialogueData.fromJson(
                                dialogue
                        )
                );
            } catch (Exception ignored) {
                // Invalid rows are skipped.
            }
        }
    }

    public static DialogueData get(
            String stepNodeId
    ) {
        // A null id returns null instead of reaching the map lookup.
        return stepNodeId == null
                ? null
                : VALUES.get(stepNodeId);
    }

    public static void clear() {
        VALUES.clear();
    }
}
