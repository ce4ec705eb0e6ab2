/*
 * Handles the Onyx Speaker item on the client: finding speaker stacks, placing a speaker through
 * the backpack backend, retrieving a placed one, and checking the world object cache for placed
 * objects. placeSpeaker first waits for the session context and calls itself again once the sync
 * succeeds. It then uses the first unlocked onyx_speaker backpack entry and sends that entry's
 * position and instance details. Retrieval goes through SpeakerApi, and on failure a second
 * SpeakerApi call lists the player's speakers to point at the nearest one. A successful placement
 * or retrieval reloads the backpack and forces the world renderer to refresh.
 */
package net.velneza.items;

import net.velneza.backpack.BackpackApiClient;
import net.velneza.backpack.BackpackDataManager;
import net.velneza.backpack.BackpackEntry;
import net.velneza.client.session.SessionManager;
import net.velneza.speaker.SpeakerApi;
import net.velneza.util.LanguageUtil;

public class SpeakerItemHandler {

    /**
     * Key names for speaker stack data; only NBT_ACTIVE is read in this class.
     */
    public static final String NBT_ACTIVE = "speaker_active";
    public static final String NBT_INSTANCE = "speaker_instance";
    public static final String NBT_OWNER = "speaker_owner";

    /**
     * True when any stack in the player's list counts as a speaker by display name and is not
     * marked active.
     */
    public static boolean hasSpeakerAvailable(net.minecraft.class_1657 player) {
        for (net.minecraft.class_1799 stack : player.method_31548().field_7547) {
            if (isSpeakerItem(stack) && !isActive(stack)) return true;
        }
        return false;
    }

    public static boolean hasSpeakerActive(net.minecraft.class_1657 player) {
        for (net.minecraft.class_1799 stack : player.method_31548().field_7547) {
            if (isSpeakerItem(stack) && isActive(stack)) return true;
        }
        return false;
    }

    /**
     * Returns the first active speaker stack in list order, or null when there is none.
     */
    public static net.minecraft.class_1799 getActiveSpeaker(net.minecraft.class_1657 player) {
        for (net.minecraft.class_1799 stack : player.method_31548().field_7547) {
            if (isSpeakerItem(stack) && isActive(stack)) return stack;
        }
        return null;
    }

    public static void placeSpeaker(net.minecraft.class_1657 player, net.minecraft.class_2338 spawnPos) {
        if (!SessionManager.isContextReady()) {
            player.method_7353(net.minecraft.class_2561.method_43470(
                    LanguageUtil.isEnglish()
                            ? "§eSynchronizing the current VelneZa instance…"
                            : "§eSynchronisation de l’instance VelneZa actuelle…"
            ), true);
            // Waits at most 12 seconds, then handles the result on the client thread. It retries
            // placement only if the sync reported true and the context is now ready; a timeout, an
            // error or a false result shows the authentication message instead.
            SessionManager.syncSessionFuture()
                    .orTimeout(12, java.util.concurrent.TimeUnit.SECONDS)
                    .whenComplete((valid, error) -> net.minecraft.class_310.method_1551().execute(() -> {
                        if (error == null && Boolean.TRUE.equals(valid) && SessionManager.isContextReady()) {
                            placeSpeaker(player, spawnPos);
                        } else {
                            player.method_7353(net.minecraft.class_2561.method_43470(
                                    LanguageUtil.isEnglish()
                                            ? "§cThe instance could not be authenticated. Please retry shortly."
                                            : "§cL’instance n’a pas pu être authentifiée. Réessayez dans quelques secondes."
                            ), true);
                        }
                    }));
            return;
        }

        // Takes the first unlocked entry whose template id matches case-insensitively, in the
        // order getAll returns them.
        BackpackEntry entry = BackpackDataManager.getInstance().getAll().stream()
                .filter(candidate -> "onyx_speaker".equalsIgnoreCase(candidate.getTemplateId()) && !candidate.isLocked())
                .findFirst()
                .orElse(null);
        if (entry == null) {
            player.method_7353(net.minecraft.class_2561.method_43470(
                    LanguageUtil.isEnglish()
                            ? "§cNo available Onyx Speaker was found in your VelneZa backpack."
                            : "§cAucune Onyx Speaker disponible dans votre sac VelneZa."
            ), true);
            return;
        }

        com.google.gson.JsonObject params = new com.google.gson.JsonObject();
        // X and z are shifted to the block centre, while y stays at the block floor. For example,
        // block (10, 64, -3) sends x 10.5, y 64, z -2.5.
        params.addProperty("x", spawnPos.method_10263() + 0.5D);
        params.addProperty("y", spawnPos.method_10264());
        params.addProperty("z", spawnPos.method_10260() + 0.5D);
        params.addProperty("yaw", player.method_36454());
        params.addProperty("dimension", player.method_37908().method_27983().method_29177().toString());
        params.addProperty("instance_type", SessionManager.getCurrentInstanceType());
        params.addProperty("instance_number", SessionManager.getCurrentInstanceNumber());

        player.method_7353(net.minecraft.class_2561.method_43470(LanguageUtil.isEnglish() ? "§e⌛ Sending placement request..." : "§e⌛ Envoi de la requête de pose..."), true);

        // Success requires an explicit true "success" flag. The response is then handed to the
        // playback manager before the backpack reload and the world refresh.
        BackpackApiClient.getInstance().useEntry(player.method_5845(), entry.getId(), params, response -> {
            if (response.has("success") && response.get("success").getAsBoolean()) {
                net.velneza.speaker.SpeakerPlaybackManager.applyAuthoritativeResponse(response);
                BackpackDataManager.getInstance().loadForPlayer(player.method_5845());
                net.velneza.world.WorldObjectRenderer.forceRefresh();
                player.method_7353(net.minecraft.class_2561.method_43470(LanguageUtil.isEnglish() ? "§a✓ Onyx Speaker placed." : "§a✓ Onyx Speaker posée."), true);
            } else {
                // Shows the backend's error code, or SPEAKER_PLACE_FAILED when none is given. A
                // transport error is shown as its raw text.
                player.method_7353(net.minecraft.class_2561.method_43470("§c" + (response.has("error") ? response.get("error").getAsString() : "SPEAKER_PLACE_FAILED")), true);
            }
        }, error -> player.method_7353(net.minecraft.class_2561.method_43470("§c" + error), true));
    }

    public static void retrieveSpeaker(net.minecraft.class_1657 player, String instanceId) {
        // A null or blank id returns without any message to the player.
        if (instanceId == null || instanceId.isBlank()) return;
        SpeakerApi.retrieve(instanceId, response -> {
            if (response.has("success") && response.get("success").getAsBoolean()) {
                BackpackDataManager.getInstance().loadForPlayer(player.method_5845());
                // Falls back to the instance id when the response names no world object to drop
                // from the cache.
                String worldObjectId = response.has("world_object_id") ? response.get("world_object_id").getAsString() : instanceId;
                net.velneza.world.WorldObjectCache.remove(worldObjectId);
                net.velneza.world.WorldObjectRenderer.forceRefresh();
                player.method_7353(net.minecraft.class_2561.method_43470(LanguageUtil.isEnglish() ? "§e↩ Speaker retrieved." : "§e↩ Enceinte récupérée."), true);
            } else {
                String code = response.has("error")
                        ? response.get("error").getAsString()
                        : "SPEAKER_RETRIEVE_FAILED";
                // On failure, the help lookup runs as a second request whose answer arrives in its
                // own callback.
                showRetrieveHelp(player, code);
            }
        });
    }

    private static void showRetrieveHelp(
            net.minecraft.class_1657 player,
            String code
    ) {
        SpeakerApi.mine(false, response -> {
            // Any failure, missing or non-array list, or empty list gives the generic not-found
            // message instead of a nearest-speaker hint.
            if (!response.has("success")
                    || !response.get("success").getAsBoolean()
                    || !response.has("speakers")
                    || !response.get("speakers").isJsonArray()
                    || response.getAsJsonArray("speakers").isEmpty()) {
                player.method_7353(
                        net.minecraft.class_2561.method_43470(
                                LanguageUtil.isEnglish()
                                        ? "§5[§fVelneZa§5] §cSpeaker not found in this instance. It may already be retrieved; refresh your backpack."
                                        : "§5[§fVelneZa§5] §cEnceinte introuvable dans cette instance. Elle est peut-être déjà récupérée ; actualisez votre sac."
                        ),
                        false
                );
                return;
            }

            com.google.gson.JsonObject nearest = null;
            double nearestDistance = Double.MAX_VALUE;
            for (com.google.gson.JsonElement element : response.getAsJsonArray("speakers")) {
                if (!element.isJsonObject()) continue;
                com.google.gson.JsonObject candidate = element.getAsJsonObject();
                try {
                    double dx = candidate.get("x").getAsDouble() - player.method_23317();
                    double dy = candidate.get("y").getAsDouble() - player.method_23318();
                    double dz = candidate.get("z").getAsDouble() - player.method_23321();
                    // Squared distance is enough for picking the minimum. For example, offsets 3,
                    // 0 and 4 give 25. Entries with missing or non-numeric coordinates throw here
                    // and are skipped by the catch.
                    double distance = dx * dx + dy * dy + dz * dz;
                    if (distance < nearestDistance) {
                        nearestDistance = distance;
                        nearest = candidate;
                    }
                } catch (Exception ignored) {}
            }

            // When no entry had usable coordinates, no message is shown at all.
            if (nearest == null) return;

            String id = nearest.has("speaker_id")
                    ? nearest.get("speaker_id").getAsString()
                    : "?";
            // Floors rather than truncates, so -2.5 becomes -3, matching the block the speaker
            // stands in.
            int sx = nearest.has("x")
                    ? (int) Math.floor(nearest.get("x").getAsDouble())
                    : 0;
            int sy = nearest.has("y")
                    ? (int) Math.floor(nearest.get("y").getAsDouble())
                    : 0;
            int sz = nearest.has("z")
                    ? (int) Math.floor(nearest.get("z").getAsDouble())
                    : 0;

            player.method_7353(
                    net.minecraft.class_2561.method_43470(
                            LanguageUtil.isEnglish()
                                    ? "§5[§fVelneZa§5] §eRetrieval failed (§7" + code + "§e). Nearest owned speaker: §b#" + id + " §7at " + sx + ", " + sy + ", " + sz + "§e. Sneak-right-click that speaker to retry."
                                    : "§5[§fVelneZa§5] §eRécupération impossible (§7" + code + "§e). Enceinte possédée la plus proche : §b#" + id + " §7en " + sx + ", " + sy + ", " + sz + "§e. Sneak-clic droit dessus pour réessayer."
                    ),
                    false
            );
        });
    }

    /**
     * Matches on the lowercased display name, using the English or French word, so a renamed stack
     * counts too. Null or empty stacks are never speakers.
     */
    public static boolean isSpeakerItem(net.minecraft.class_1799 stack) {
        if (stack == null || stack.method_7960()) return false;
        String name = stack.method_7964().getString().toLowerCase();
        return name.contains("onyx speaker") || name.contains("enceinte");
    }

    /**
     * A stack without the component read here is never active; otherwise the NBT_ACTIVE flag from
     * it decides.
     */
    public static boolean isActive(net.minecraft.class_1799 stack) {
        net.minecraft.class_9279 nbtComp = stack.method_57824(net.minecraft.class_9334.field_49628);
        return nbtComp != null && nbtComp.method_57461().method_10577(NBT_ACTIVE);
    }

    /**
     * Checks only the local client's player; with no player present it returns false. An object
     * matches only if its objectId equals the template id case-insensitively, its owner uuid is
     * the player's, and it is both active and placed.
     */
    public static boolean isPlacedInWorld(String templateId) {
        net.minecraft.class_310 mc = net.minecraft.class_310.method_1551();
        if (mc.field_1724 == null) return false;
        String uuid = mc.field_1724.method_5845();
        for (net.velneza.world.WorldObjectData obj : net.velneza.world.WorldObjectCache.all()) {
            if (templateId.equalsIgnoreCase(obj.objectId) && uuid.equalsIgnoreCase(obj.playerUuid) && obj.isActive && obj.placed) {
                return true;
            }
        }
        return false;
    }

    /**
     * Only resets speaker playback state; nothing else is cleared here on disconnect.
     */
    public static void cleanupOnDisconnect(net.minecraft.class_1657 player) {
        net.velneza.speaker.SpeakerPlaybackManager.reset();
    }
}
