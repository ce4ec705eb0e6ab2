/*
 * Builds the onyx-speaker client command tree and turns each subcommand into a SpeakerApi request
 * whose JSON reply is shown as chat feedback in English or French. Subcommands that may leave out
 * a speaker ID go through resolveOwned. It uses the speaker connected in MusicApp, or otherwise
 * asks the server for the player's speakers and picks one. When several match, it prints clickable
 * IDs that run the command again with an explicit ID. Speaker suggestions come from the same
 * server listing, and player suggestions come from the client's handler. Replies are checked with
 * ok, and failures in the action paths are shown through error.
 */
package net.velneza.client.commands;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.suggestion.Suggestions;
import com.mojang.brigadier.suggestion.SuggestionsBuilder;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.function.Consumer;

import net.fabricmc.fabric.api.client.command.v2.ClientCommandManager;
import net.fabricmc.fabric.api.client.command.v2.FabricClientCommandSource;
import net.velneza.client.phone.apps.MusicApp;
import net.velneza.client.session.SessionManager;
import net.velneza.items.SpeakerItemHandler;
import net.velneza.speaker.SpeakerApi;
import net.velneza.util.LanguageUtil;
import net.minecraft.class_2172;
import net.minecraft.class_2338;
import net.minecraft.class_239;
import net.minecraft.class_2558;
import net.minecraft.class_2561;
import net.minecraft.class_310;
import net.minecraft.class_3965;

/**
 * Client-side onyx-speaker subcommands. Server replies arrive through SpeakerApi callbacks and are
 * shown as chat lines. Retry prefixes assume the tree is mounted under /velneza.
 */
public final class OnyxSpeakerCommands {
    private OnyxSpeakerCommands() {}

    /**
     * The root literal alone prints the usage line. Without an argument, list and reset resolve a
     * speaker by themselves. With an argument, list treats "all" as the ALL scope with no ID,
     * while reset sends any word as the ID.
     */
    public static LiteralArgumentBuilder<FabricClientCommandSource> build() {
        return ClientCommandManager.literal("onyx-speaker")
                .executes(context -> { feedback(help()); return 1; })
                .then(ClientCommandManager.literal("place").executes(context -> {
                    place();
                    return 1;
                }))
                .then(playerMutation("add-player", true))
                .then(playerMutation("remove-player", false))
                .then(ClientCommandManager.literal("list")
                        .executes(context -> {
                            // The retry prefix ends with a space, so a clicked ID is appended as
                            // the speaker argument.
                            resolveOwned(null, "/velneza onyx-speaker list ", id -> list("SPEAKER", id));
                            return 1;
                        })
                        .then(ClientCommandManager.argument("speaker", StringArgumentType.word())
                                .suggests((ctx, b) -> suggestSpeakers(b, true)).executes(context -> {
                                    String speaker = StringArgumentType.getString(context, "speaker");
                                    if ("all".equalsIgnoreCase(speaker)) list("ALL", null);
                                    else list("SPEAKER", speaker);
                                    return 1;
                                })))
                .then(ClientCommandManager.literal("reset")
                        .executes(context -> {
                            resolveOwned(null, "/velneza onyx-speaker reset ", OnyxSpeakerCommands::reset);
                            return 1;
                        })
                        .then(ClientCommandManager.argument("speaker", StringArgumentType.word())
                                .suggests((ctx, b) -> suggestSpeakers(b, false)).executes(context -> {
                                    reset(StringArgumentType.getString(context, "speaker"));
                                    return 1;
                                })));
    }

    /**
     * Shared by add-player (grant true) and remove-player (grant false). For the speaker word,
     * "all" sends scope ALL with a null ID. "speaker", or no word at all, resolves one owned
     * speaker. Any other word is sent as an explicit SPEAKER ID.
     */
    private static LiteralArgumentBuilder<FabricClientCommandSource> playerMutation(String literal, boolean grant) {
        return ClientCommandManager.literal(literal)
                .then(ClientCommandManager.argument("player", StringArgumentType.word())
                        .suggests((ctx, b) -> class_2172.method_9265(onlinePlayers(), b))
                        .executes(context -> {
                            String player = StringArgumentType.getString(context, "player");
                            // The player is built into the retry prefix, as "/velneza onyx-speaker
                            // add-player " + player + " " + id, so a clicked line keeps the same
                            // target player.
                            resolveOwned(null, "/velneza onyx-speaker " + literal + " " + player + " ", id -> mutate(grant, player, "SPEAKER", id));
                            return 1;
                        })
                        .then(ClientCommandManager.argument("speaker", StringArgumentType.word())
                                .suggests((ctx, b) -> suggestSpeakers(b, true))
                                .executes(context -> {
                                    String player = StringArgumentType.getString(context, "player");
                                    String speaker = StringArgumentType.getString(context, "speaker");
                                    if ("all".equalsIgnoreCase(speaker)) mutate(grant, player, "ALL", null);
                                    else if ("speaker".equalsIgnoreCase(speaker)) resolveOwned(null, "/velneza onyx-speaker " + literal + " " + player + " ", id -> mutate(grant, player, "SPEAKER", id));
                                    else mutate(grant, player, "SPEAKER", speaker);
                                    return 1;
                                })));
    }

    /**
     * The success line prefers the server's controller_name over the typed player name, and it
     * echoes the scope as it was passed.
     */
    private static void mutate(boolean grant, String player, String scope, String speakerId) {
        Consumer<JsonObject> callback = response -> {
            if (ok(response)) {
                JsonObject access = response.getAsJsonObject("access");
                feedback("§5[§fVelneZa§5] §a" + (LanguageUtil.isEnglish() ? "Speaker access updated for " : "Accès à l’enceinte mis à jour pour ") + "§f" + (access.has("controller_name") ? access.get("controller_name").getAsString() : player) + " §7(" + scope + ")");
            } else error(response);
        };
        if (grant) SpeakerApi.grantAccess(player, scope, speakerId, callback);
        else SpeakerApi.revokeAccess(player, scope, speakerId, callback);
    }

    /**
     * A missing access array counts as empty, which gives a count of 0 and the "no authorized
     * player" line. Each row falls back from controller_name to controller_uuid and then to "?".
     * Only rows whose scope is exactly SPEAKER get a "#speaker_id" suffix.
     */
    private static void list(String scope, String speakerId) {
        SpeakerApi.accessList(scope, speakerId, response -> {
            if (!ok(response)) { error(response); return; }
            JsonArray access = response.has("access") ? response.getAsJsonArray("access") : new JsonArray();
            feedback("§5[§fVelneZa§5] §d" + (LanguageUtil.isEnglish() ? "Speaker permissions" : "Autorisations des enceintes") + " §7— §f" + access.size());
            if (access.isEmpty()) feedback("§7" + (LanguageUtil.isEnglish() ? "No authorized player." : "Aucun joueur autorisé."));
            for (JsonElement element : access) {
                JsonObject row = element.getAsJsonObject();
                feedback("§8• §f" + string(row, "controller_name", string(row, "controller_uuid", "?")) + " §7— §d" + string(row, "scope", "SPEAKER") + ("SPEAKER".equals(string(row, "scope", "")) ? " §8#" + string(row, "speaker_id", "?") : ""));
            }
        });
    }

    /**
     * After a successful reply, the client's MusicApp speaker connection is dropped. A true
     * "replayed" flag adds an "(idempotent)" marker.
     */
    private static void reset(String speakerId) {
        SpeakerApi.reset(speakerId, response -> {
            if (!ok(response)) { error(response); return; }
            MusicApp.disconnectSpeaker();
            feedback("§5[§fVelneZa§5] §a" + (LanguageUtil.isEnglish() ? "Speaker safely returned to your backpack." : "Enceinte récupérée de façon sécurisée dans votre sac.") + (response.has("replayed") && response.get("replayed").getAsBoolean() ? " §7(idempotent)" : ""));
        });
    }

    /**
     * Starts from the player's own block position. When the client's hit result qualifies, it
     * tries a position next to the hit, then a second position derived from the hit. It keeps the
     * first one whose block state passes method_45474, and keeps the player's position if neither
     * does.
     */
    private static void place() {
        class_310 client = class_310.method_1551();
        if (client.field_1724 == null) return;
        class_2338 pos = client.field_1724.method_24515();
        if (client.field_1765 instanceof class_3965 hit && client.field_1765.method_17783() == class_239.class_240.field_1332) {
            class_2338 candidate = hit.method_17777().method_10093(hit.method_17780());
            if (!client.field_1724.method_37908().method_8320(candidate).method_45474()) {
                candidate = hit.method_17777().method_10084();
            }
            if (client.field_1724.method_37908().method_8320(candidate).method_45474()) {
                pos = candidate;
            }
        }
        SpeakerItemHandler.placeSpeaker(client.field_1724, pos);
    }

    /**
     * Tries a non-blank explicit ID first, then the speaker connected in MusicApp, then an
     * asynchronous server lookup. In the first two cases the action runs at once. In the third it
     * runs later, inside the response callback. It does not run at all when the lookup fails,
     * finds no speakers, or stays ambiguous.
     */
    private static void resolveOwned(String explicit, String retryPrefix, Consumer<String> action) {
        if (explicit != null && !explicit.isBlank()) {
            action.accept(explicit);
            return;
        }

        String connected = MusicApp.connectedSpeakerId();
        if (connected != null) {
            action.accept(connected);
            return;
        }

        // The reply's speakers array is copied into a list so that the carried check, the distance
        // scan and the fallbacks can each walk it.
        SpeakerApi.mine(true, response -> {
            if (!ok(response)) {
                error(response);
                return;
            }
            JsonArray array = response.has("speakers") ? response.getAsJsonArray("speakers") : new JsonArray();
            List<JsonObject> speakers = new ArrayList<>();
            array.forEach(e -> speakers.add(e.getAsJsonObject()));

            // A carried speaker takes priority over placed ones
            for (JsonObject speaker : speakers) {
                if ("CARRIED".equalsIgnoreCase(string(speaker, "placement_mode", ""))) {
                    action.accept(string(speaker, "speaker_id", ""));
                    return;
                }
            }

            // Otherwise pick the closest speaker in the player's current instance
            class_310 client = class_310.method_1551();
            // String.valueOf turns a null instance type into the text "null", which then matches
            // only a speaker whose instance_type is that text, ignoring case.
            String type = String.valueOf(SessionManager.getCurrentInstanceType());
            Integer number = SessionManager.getCurrentInstanceNumber();
            JsonObject nearest = null;
            double best = Double.MAX_VALUE;
            if (client.field_1724 != null) {
                for (JsonObject speaker : speakers) {
                    if (!type.equalsIgnoreCase(string(speaker, "instance_type", ""))) continue;
                    // number is unboxed and compared by value. A null number skips this filter,
                    // and speakers with no instance_number count as 0.
                    if (number != null && number != integer(speaker, "instance_number", 0)) continue;
                    // Missing coordinates read as 0.0. The squared distance is enough to find the
                    // minimum: a speaker 3 blocks east gives 9, which beats one offset by 2,2,2,
                    // which gives 12.
                    double dx = decimal(speaker, "x") - client.field_1724.method_23317();
                    double dy = decimal(speaker, "y") - client.field_1724.method_23318();
                    double dz = decimal(speaker, "z") - client.field_1724.method_23321();
                    double distance = dx * dx + dy * dy + dz * dz;
                    if (distance < best) { best = distance; nearest = speaker; }
                }
            }

            if (nearest != null) {
                action.accept(string(nearest, "speaker_id", ""));
                return;
            }

            // Reached when no speaker is in the current instance or no player exists. A single
            // owned speaker elsewhere is still chosen.
            if (speakers.size() == 1) {
                action.accept(string(speakers.getFirst(), "speaker_id", ""));
                return;
            }

            if (speakers.isEmpty()) {
                feedback("§5[§fVelneZa§5] §c" + (LanguageUtil.isEnglish()
                        ? "You own no active personal speaker."
                        : "Vous ne possédez aucune enceinte personnelle active."));
                return;
            }

            // Ambiguous: list clickable IDs that re-run the command with the chosen speaker
            feedback("§5[§fVelneZa§5] §e" + (LanguageUtil.isEnglish()
                    ? "Several speakers match; click an ID:"
                    : "Plusieurs enceintes correspondent ; cliquez sur un ID :"));

            // Clicking runs retryPrefix + id, e.g. "/velneza onyx-speaker reset " + "abc", which
            // re-enters the command with an explicit speaker.
            for (JsonObject speaker : speakers) {
                // Each line shows the ID with its instance type and number, and a missing
                // instance_number prints as #0.
                String id = string(speaker, "speaker_id", "?");
                class_2561 line = class_2561.method_43470(
                        " §b[" + id + "] §7" + string(speaker, "instance_type", "?") + " #" + integer(speaker, "instance_number", 0)
                ).method_27694(style -> style.method_10958(new class_2558(
                        class_2558.class_2559.field_11745,
                        retryPrefix + id
                )));

                // Lines are sent only while a player exists, the same condition that feedback
                // uses.
                if (client.field_1724 != null) {
                    client.field_1724.method_7353(line, false);
                }
            }
        });
    }

    /**
     * The returned future is completed only from SpeakerApi's callback, so suggestions appear once
     * the server replies. The wildcards "all" and "speaker" are added first, and after a failed
     * reply only they are offered.
     */
    private static CompletableFuture<Suggestions> suggestSpeakers(SuggestionsBuilder b, boolean includeWildcards) {
        CompletableFuture<Suggestions> future = new CompletableFuture<>();
        SpeakerApi.mine(true, response -> {
            List<String> values = new ArrayList<>();
            if (includeWildcards) { values.add("all"); values.add("speaker"); }
            if (ok(response) && response.has("speakers")) response.getAsJsonArray("speakers").forEach(e -> values.add(string(e.getAsJsonObject(), "speaker_id", "")));
            // The outcome of method_9265, whether success or error, is forwarded to the future
            // already handed back to Brigadier.
            class_2172.method_9265(values, b).whenComplete((suggestions, error) -> { if (error != null) future.completeExceptionally(error); else future.complete(suggestions); });
        });
        return future;
    }

    /**
     * Returns the entry names sorted in natural String order, or an empty list when the client has
     * no handler.
     */
    private static List<String> onlinePlayers() {
        class_310 client = class_310.method_1551();
        if (client.method_1562() == null) return List.of();
        return client.method_1562().method_2880().stream().map(entry -> entry.method_2966().getName()).sorted().toList();
    }

    /**
     * A null reply, a missing success field or a false success value all count as failure.
     */
    private static boolean ok(JsonObject response) { return response != null && response.has("success") && response.get("success").getAsBoolean(); }
    /**
     * A null reply, or one with no error field, reports "network_error". Known codes are
     * translated before display.
     */
    private static void error(JsonObject response) { String raw = response != null && response.has("error") ? response.get("error").getAsString() : "network_error"; feedback("§5[§fVelneZa§5] §c" + (LanguageUtil.isEnglish() ? "Operation refused: " : "Opération refusée : ") + translate(raw)); }

    /**
     * Known codes map to English or French text. Any other code, such as "network_error", is shown
     * unchanged.
     */
    private static String translate(String raw) {
        return switch (raw) {
            case "SPEAKER_NOT_FOUND" -> LanguageUtil.isEnglish() ? "speaker not found" : "enceinte introuvable";
            case "SPEAKER_NOT_OWNER" -> LanguageUtil.isEnglish() ? "you are not the owner" : "vous n’êtes pas propriétaire";
            case "SPEAKER_WORLD_ADMIN_REQUIRED" -> LanguageUtil.isEnglish() ? "world speakers cannot be managed here" : "les enceintes monde ne sont pas gérées ici";
            case "SPEAKER_PLAYER_NOT_FOUND" -> LanguageUtil.isEnglish() ? "player not found" : "joueur introuvable";
            default -> raw;
        };
    }

    private static String help() { return LanguageUtil.isEnglish() ? "§5[§fVelneZa§5] §f/velneza onyx-speaker place|add-player|remove-player|list|reset" : "§5[§fVelneZa§5] §f/velneza onyx-speaker place|add-player|remove-player|list|reset"; }
    /**
     * Messages are dropped when no player exists.
     */
    private static void feedback(String text) { class_310 client = class_310.method_1551(); if (client.field_1724 != null) client.field_1724.method_7353(class_2561.method_43470(text), false); }
    /**
     * Missing keys, JSON nulls and values that cannot be read as a string all return fallback
     * instead of throwing.
     */
    private static String string(JsonObject o, String key, String fallback) { try { return o.has(key) && !o.get(key).isJsonNull() ? o.get(key).getAsString() : fallback; } catch (Exception ignored) { return fallback; } }
    /**
     * An explicit JSON null is not checked first as it is in string. The read throws, the catch
     * handles it, and fallback is returned.
     */
    private static int integer(JsonObject o, String key, int fallback) { try { return o.has(key) ? o.get(key).getAsInt() : fallback; } catch (Exception ignored) { return fallback; } }
    /**
     * Missing or unreadable coordinates give 0.0, which puts that speaker at the origin for the
     * distance check.
     */
    private static double decimal(JsonObject o, String key) { try { return o.has(key) ? o.get(key).getAsDouble() : 0.0; } catch (Exception ignored) { return 0.0; } }
}
