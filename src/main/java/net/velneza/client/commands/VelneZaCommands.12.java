package net.velneza.client.commands;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.suggestion.Suggestions;
import com.mojang.brigadier.suggestion.SuggestionsBuilder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;

import net.fabricmc.fabric.api.client.command.v2.ClientCommandManager;
import net.fabricmc.fabric.api.client.command.v2.FabricClientCommandSource;
import net.velneza.client.permissions.ClientAdminPermissions;
import net.velneza.client.phone.apps.MusicApp;
import net.velneza.client.phone.gui.ModernLeaguePhoneScreen;
import net.velneza.speaker.SpeakerApi;
import net.velneza.util.LanguageUtil;
import net.velneza.world.WorldObjectRenderer;
import net.minecraft.class_2172;
import net.minecraft.class_2561;
import net.minecraft.class_310;

public class VelneZaCommands {

    private static LiteralArgumentBuilder<FabricClientCommandSource> buildWorldSpeakerUserCommand() {
        // The argument is greedy, so group names containing spaces can be typed without quotes.
        // Any text left after "control" is taken as the group.
        return ClientCommandManager.literal("speaker")
                .then(ClientCommandManager.literal("control")
                        .then(ClientCommandManager.argument("group", StringArgumentType.greedyString())
                                .suggests((ctx, builder) -> suggestControllableSpeakerGroups(builder))
                                .executes(ctx -> openWorldSpeakerGroupControls(
                                        ctx.getSource(),
                                        StringArgumentType.getString(ctx, "group")))));
    }

    private static LiteralArgumentBuilder<FabricClientCommandSource> buildWorldSpeakerAdminCommand() {
        // The "all" child passes true to list every instance; plain "list" passes false.
        LiteralArgumentBuilder<FabricClientCommandSource> world = ClientCommandManager.literal("world")
                .then(ClientCommandManager.literal("list")
                        .executes(ctx -> listWorldSpeakers(ctx.getSource(), false))
                        .then(ClientCommandManager.literal("all")
                                .executes(ctx -> listWorldSpeakers(ctx.getSource(), true))))
                .then(ClientCommandManager.literal("place")
                        .then(ClientCommandManager.argument("name", StringArgumentType.greedyString())
                                .executes(ctx -> {
                                    if (!checkGlobalAdminPermission(ctx.getSource())) return 0;
                                    class_310 mc = class_310.method_1551();
                                    // Placement needs both the current player and the loaded
                                    // world, because the position, yaw and world identifier are
                                    // all read from them at execution time. Without them nothing
                                    // is sent, and the command returns 0.
                                    if (mc.field_1724 == null || mc.field_1687 == null) return 0;
                                    SpeakerApi.worldPlace(
                                            StringArgumentType.getString(ctx, "name"),
                                            mc.field_1724.method_23317(),
                                            mc.field_1724.method_23318(),
                                            mc.field_1724.method_23321(),
                                            mc.field_1724.method_36454(),
                                            mc.field_1687.method_27983().method_29177().toString(),
                                            response -> {
                                                // A response without a "success" field counts as
                                                // failure and falls through to the error branch.
                                                if (response.has("success") && response.get("success").getAsBoolean()) {
                                                    ctx.getSource().sendFeedback(class_2561.method_43470(LanguageUtil.isEnglish()
                                                            ? "§a[VelneZa] Permanent world speaker placed in this instance."
                                                            : "§a[VelneZa] Enceinte monde permanente posée dans cette instance."));
                                                    // The renderer is refreshed only after a confirmed
                                                    // placement, so a failed request leaves the
                                                    // displayed objects untouched.
                                                    WorldObjectRenderer.forceRefresh();
                                                } else {
                                                    ctx.getSource().sendError(class_2561.method_43470("[VelneZa] "
                                                            + (response.has("error") ? response.get("error").getAsString() : "WORLD_SPEAKER_PLACE_FAILED")));
                                                }
                                            });
                                    // The return value only means the request was sent. The
                                    // outcome arrives later in the callback, which reports success
                                    // or the server error code.
                                    return 1;
                                })))
                .then(ClientCommandManager.literal("remove")
                        .then(ClientCommandManager.argument("id", StringArgumentType.greedyString())
                                .executes(ctx -> {
                                    if (!checkGlobalAdminPermission(ctx.getSource())) return 0;
                                    SpeakerApi.worldRemove(StringArgumentType.getString(ctx, "id"), response -> {
                                        if (response.has("success") && response.get("success").getAsBoolean()) {
                                            ctx.getSource().sendFeedback(class_2561.method_43470(LanguageUtil.isEnglish()
                                                    ? "§a[VelneZa] World speaker removed."
                                                    : "§a[VelneZa] Enceinte monde supprimée."));
                                            // The return keeps the error handling below from
                                            // running after a successful removal.
                                            WorldObjectRenderer.forceRefresh();
                                            return;
                                        }
                                        // WORLD_SPEAKER_REMOVE_FAILED is used only when the
                                        // response carries no error code.
                                        String code = response.has("error") ? response.get("error").getAsString() : "WORLD_SPEAKER_REMOVE_FAILED";
                                        // Only the not-found and ambiguous-name codes get an
                                        // explanatory hint. Any other code is shown verbatim.
                                        String detail = switch (code) {
                                            case "WORLD_SPEAKER_NOT_FOUND" -> LanguageUtil.isEnglish()
                                                    ? "World speaker not found in this instance. Use /velneza admin speaker world list, then remove with its exact name or blue ID."
                                                    : "Enceinte monde introuvable dans cette instance. Utilisez /velneza admin speaker world list, puis remove avec son nom exact ou son ID bleu.";
                                            case "WORLD_SPEAKER_NAME_AMBIGUOUS" -> LanguageUtil.isEnglish()
                                                    ? "Several world speakers have that name. Use the blue technical ID shown by the list command."
                                                    : "Plusieurs enceintes monde portent ce nom. Utilisez l’ID technique bleu affiché par la commande list.";
                                            default -> code;
                                        };
                                        ctx.getSource().sendError(class_2561.method_43470("[VelneZa] " + detail));
                                    });
                                    // This returns 1 as soon as the request is sent. Whether the
                                    // speaker was actually removed is reported only by the
                                    // callback.
                                    return 1;
                                })))
                .then(ClientCommandManager.literal("control")
                        .then(ClientCommandManager.argument("id", StringArgumentType.word())
                                .executes(ctx -> {
                                    if (!checkGlobalAdminPermission(ctx.getSource())) return 0;
                                    // The second argument is passed as true only on this admin
                                    // path.
                                    MusicApp.connectSpeaker(StringArgumentType.getString(ctx, "id"), true);
                                    class_310 mc = class_310.method_1551();
                                    // Open the music app shortly after the connection request, on the client thread.
                                    CompletableFuture.delayedExecutor(100, TimeUnit.MILLISECONDS)
                                            .execute(() -> mc.execute(() -> mc.method_1507(new ModernLeaguePhoneScreen(ModernLeaguePhoneScreen.AppType.MUSIC))));
                                    return 1;
                                })))
                .then(buildWorldSpeakerGroupAdminCommand());
        // The group subtree is built twice, once under "world" and once directly under "speaker",
        // so both paths reach the same commands. Each call makes a fresh node tree. The requires
        // check hides the whole admin tree from players without global admin. Each executor still
        // re-checks the permission itself.
        return ClientCommandManager.literal("speaker")
                .requires(source -> ClientAdminPermissions.canGlobalAdmin())
                .then(world)
                .then(buildWorldSpeakerGroupAdminCommand());
    }

    /**
     * Group IDs for delete, link, unlink, scope and control are single words. The access add and
     * remove commands take a quotable string for the group, and access list takes the rest of the
     * line. The player argument node is the one that executes, so the player is required.
     */
    private static LiteralArgumentBuilder<FabricClientCommandSource> buildWorldSpeakerGroupAdminCommand() {
        return ClientCommandManager.literal("group")
                .then(ClientCommandManager.literal("list")
                        .executes(ctx -> listWorldSpeakerGroups(ctx.getSource(), false))
                        .then(ClientCommandManager.literal("all")
                                .executes(ctx -> listWorldSpeakerGroups(ctx.getSource(), true))))
                .then(ClientCommandManager.literal("create")
                        .then(ClientCommandManager.argument("name", StringArgumentType.greedyString())
                                .executes(ctx -> {
                                    if (!checkGlobalAdminPermission(ctx.getSource())) return 0;
                                    class_310 mc = class_310.method_1551();
                                    // The group is created for the current world identifier, so a
                                    // world must be loaded; otherwise nothing is sent.
                                    if (mc.field_1687 == null) return 0;
                                    SpeakerApi.groupCreate(
                                            StringArgumentType.getString(ctx, "name"),
                                            mc.field_1687.method_27983().method_29177().toString(),
                                            response -> sendSpeakerGroupResult(ctx.getSource(), response, "Groupe créé.", "Group created."));
                                    return 1;
                                })))
                .then(ClientCommandManager.literal("delete")
                        .then(ClientCommandManager.argument("group", StringArgumentType.word())
                                .executes(ctx -> {
                                    if (!checkGlobalAdminPermission(ctx.getSource())) return 0;
                                    SpeakerApi.groupDelete(
                                            StringArgumentType.getString(ctx, "group"),
                                            response -> sendSpeakerGroupResult(ctx.getSource(), response, "Groupe supprimé.", "Group deleted."));
                                    return 1;
                                })))
                .then(ClientCommandManager.literal("link")
                        .then(ClientCommandManager.argument("group", StringArgumentType.word())
                                .then(ClientCommandManager.argument("speaker", StringArgumentType.word())
                                        .executes(ctx -> {
                                            if (!checkGlobalAdminPermission(ctx.getSource())) return 0;
                                            SpeakerApi.groupLink(
                                                    StringArgumentType.getString(ctx, "group"),
                                                    StringArgumentType.getString(ctx, "speaker"),
                                                    response -> sendSpeakerGroupResult(ctx.getSource(), response, "Enceinte liée au groupe.", "Speaker linked to group."));
                                            return 1;
                                        }))))
                .then(ClientCommandManager.literal("unlink")
                        .then(ClientCommandManager.argument("group", StringArgumentType.word())
                                .then(ClientCommandManager.argument("speaker", StringArgumentType.word())
                                        .executes(ctx -> {
                                            if (!checkGlobalAdminPermission(ctx.getSource())) return 0;
                                            SpeakerApi.groupUnlink(
                                                    StringArgumentType.getString(ctx, "group"),
                                                    StringArgumentType.getString(ctx, "speaker"),
                                                    response -> sendSpeakerGroupResult(ctx.getSource(), response, "Enceinte déliée du groupe.", "Speaker unlinked from group."));
                                            return 1;
                                        }))))
                .then(ClientCommandManager.literal("scope")
                        .then(ClientCommandManager.argument("group", StringArgumentType.word())
                                .then(ClientCommandManager.literal("exact")
                                        .executes(ctx -> setWorldSpeakerGroupScope(ctx.getSource(), StringArgumentType.getString(ctx, "group"), "EXACT_INSTANCE", List.of())))
                                .then(ClientCommandManager.literal("global")
                                        .executes(ctx -> setWorldSpeakerGroupScope(ctx.getSource(), StringArgumentType.getString(ctx, "group"), "GLOBAL", List.of())))
                                .then(ClientCommandManager.literal("types")
                                        .then(ClientCommandManager.argument("types", StringArgumentType.greedyString())
                                                .executes(ctx -> setWorldSpeakerGroupScope(ctx.getSource(), StringArgumentType.getString(ctx, "group"), "INSTANCE_TYPES", Arrays.stream(StringArgumentType.getString(ctx, "types").split("[,; ]+")).filter(value -> !value.isBlank()).toList()))))))
                .then(ClientCommandManager.literal("control")
                        .then(ClientCommandManager.argument("group", StringArgumentType.word())
                                .executes(ctx -> openWorldSpeakerGroupControls(ctx.getSource(), StringArgumentType.getString(ctx, "group")))))
                .then(ClientCommandManager.literal("access")
                        .then(ClientCommandManager.literal("add")
                                .then(ClientCommandManager.argument("group", StringArgumentType.string())
                                        .then(ClientCommandManager.argument("player", StringArgumentType.word())
                                                .suggests((ctx, builder) -> suggestPlayers(builder))
                                        .executes(ctx -> updateWorldSpeakerGroupAccess(ctx.getSource(), true, StringArgumentType.getString(ctx, "group"), StringArgumentType.getString(ctx, "player"))))))
                        .then(ClientCommandManager.literal("remove")
                                .then(ClientCommandManager.argument("group", StringArgumentType.string())
                                        .then(ClientCommandManager.argument("player", StringArgumentType.word())
                                                .suggests((ctx, builder) -> suggestPlayers(builder))
                                        .executes(ctx -> updateWorldSpeakerGroupAccess(ctx.getSource(), false, StringArgumentType.getString(ctx, "group"), StringArgumentType.getString(ctx, "player"))))))
                        .then(ClientCommandManager.literal("list")
                                .then(ClientCommandManager.argument("group", StringArgumentType.greedyString())
                                        .executes(ctx -> listWorldSpeakerGroupAccess(ctx.getSource(), StringArgumentType.getString(ctx, "group"))))));
    }

    /**
     * The returned future completes only inside the SpeakerApi callback, so suggestions appear
     * once the response arrives. Both group_id and name are offered, so either can be typed. A
     * failed or malformed response, or rows that are not objects, yield an empty list. A failure
     * while building the suggestions is passed on to the future.
     */
    private static CompletableFuture<Suggestions> suggestControllableSpeakerGroups(SuggestionsBuilder builder) {
        CompletableFuture<Suggestions> future = new CompletableFuture<>();
        SpeakerApi.controllableGroups(response -> {
            List<String> values = new ArrayList<>();
            if (response != null && response.has("success") && response.get("success").getAsBoolean()
                    && response.has("groups") && response.get("groups").isJsonArray()) {
                for (JsonElement element : response.getAsJsonArray("groups")) {
                    if (!element.isJsonObject()) continue;
                    JsonObject row = element.getAsJsonObject();
                    if (row.has("group_id")) values.add(row.get("group_id").getAsString());
                    if (row.has("name")) values.add(row.get("name").getAsString());
                }
            }
            class_2172.method_9265(values, builder)
                    .whenComplete((suggestions, throwable) -> {
                        if (throwable != null) future.completeExceptionally(throwable);
                        else future.complete(suggestions);
                    });
        });
        return future;
    }

    /**
     * With the "types" branch, the raw argument is split on any run of commas, semicolons or
     * spaces, and blank pieces are dropped. For example, ",a; b,,c" becomes [a, b, c]; the leading
     * empty piece from the split is filtered out. "exact" and "global" always send an empty list.
     */
    private static int setWorldSpeakerGroupScope(FabricClientCommandSource source, String group,
            String scope, List<String> types) {
        if (!checkGlobalAdminPermission(source)) return 0;
        SpeakerApi.groupScope(group, scope, types, response -> sendSpeakerGroupResult(source,
                response, "Portée du groupe mise à jour.", "Group scope updated."));
        return 1;
    }

    /**
     * This path has no client-side admin check, because it also serves the player-facing "speaker
     * control" command. A refusal comes back as an error code such as
     * SPEAKER_GROUP_CONTROL_REQUIRED and is shown through sendSpeakerGroupResult.
     */
    private static int openWorldSpeakerGroupControls(FabricClientCommandSource source, String groupId) {
        SpeakerApi.groupControlState(groupId, response -> {
            if (response != null && response.has("success") && response.get("success").getAsBoolean()) {
                JsonObject group = response.has("group") && response.get("group").isJsonObject()
                        ? response.getAsJsonObject("group") : null;
                // A success response without a group object or group_id still counts as an error,
                // and no connection is attempted.
                if (group == null || !group.has("group_id")) {
                    source.sendError(class_2561.method_43470(adminTr("§cÉtat du groupe indisponible.", "§cSpeaker group state unavailable.")));
                    return;
                }
                // The connection uses the group_id from the response, not the typed text. The user
                // may have typed a group name with spaces, and only the resolved ID is passed on.
                String resolvedGroupId = group.get("group_id").getAsString();
                MusicApp.connectSpeakerGroup(resolvedGroupId);
                class_310 mc = class_310.method_1551();
                // The 100 ms delay only spaces the screen opening after the connection request; it
                // does not wait for the connection to finish. The delayed task runs off the client
                // thread, so mc.execute moves the screen change back onto it.
                CompletableFuture.delayedExecutor(100, TimeUnit.MILLISECONDS)
                        .execute(() -> mc.execute(() -> mc.method_1507(new ModernLeaguePhoneScreen(ModernLeaguePhoneScreen.AppType.MUSIC))));
            } else {
                // Empty success strings are fine here, because this branch only runs when the
                // response is null or not successful, so only the error path of
                // sendSpeakerGroupResult is used.
                sendSpeakerGroupResult(source, response, "", "");
            }
        });
        return 1;
    }

    /**
     * The single flag selects both the endpoint and the message, so grant and revoke always pair
     * the right call with the right text.
     */
    private static int updateWorldSpeakerGroupAccess(FabricClientCommandSource source, boolean grant,
            String group, String player) {
        if (!checkGlobalAdminPermission(source)) return 0;
        Consumer<JsonObject> callback = response -> sendSpeakerGroupResult(source, response,
                grant ? "Contrôleur ajouté au groupe." : "Contrôleur retiré du groupe.",
                grant ? "Controller added to the group." : "Controller removed from the group.");
        if (grant) SpeakerApi.grantGroupController(group, player, callback);
        else SpeakerApi.revokeGroupController(group, player, callback);
        return 1;
    }

    private static int listWorldSpeakerGroupAccess(FabricClientCommandSource source, String group) {
        if (!checkGlobalAdminPermission(source)) return 0;
        SpeakerApi.groupControllers(group, response -> {
            if (response != null && response.has("success") && response.get("success").getAsBoolean()) {
                JsonArray rows = response.has("access") && response.get("access").isJsonArray()
                        ? response.getAsJsonArray("access") : new JsonArray();
                // The count is sent first, so an empty access array still prints a line with 0.
                source.sendFeedback(class_2561.method_43470(adminTr("§b[VelneZa] Contrôleurs du groupe : ",
                        "§b[VelneZa] Group controllers: ") + rows.size()));
                for (JsonElement element : rows) {
                    JsonObject row = element.getAsJsonObject();
                    // A missing or JSON-null controller_name falls back to the UUID, so every row
                    // prints some label.
                    String name = row.has("controller_name") && !row.get("controller_name").isJsonNull()
                            ? row.get("controller_name").getAsString()
                            : row.get("controller_uuid").getAsString();
                    source.sendFeedback(class_2561.method_43470("§7- §f" + name + " §8[§b" +
                            row.get("controller_uuid").getAsString() + "§8]"));
                }
            } else {
                // Only the error branch of sendSpeakerGroupResult can run here, so the empty
                // success texts are never shown.
                sendSpeakerGroupResult(source, response, "", "");
            }
        });
        return 1;
    }


    private static int listWorldSpeakerGroups(FabricClientCommandSource source, boolean allInstances) {
        if (!checkGlobalAdminPermission(source)) return 0;
        SpeakerApi.groupList(allInstances, response -> {
            if (!response.has("success") || !response.get("success").getAsBoolean()) {
                // Only the error path is reached here, so the empty success texts are never
                // displayed.
                sendSpeakerGroupResult(source, response, "", "");
                return;
            }
            JsonArray groups = response.has("groups") && response.get("groups").isJsonArray()
                    ? response.getAsJsonArray("groups") : new JsonArray();
            source.sendFeedback(class_2561.method_43470(adminTr(
                    "§b[VelneZa] Groupes d’enceintes : ",
                    "§b[VelneZa] Speaker groups: ") + groups.size()));
            for (JsonElement element : groups) {
                if (!element.isJsonObject()) continue;
                JsonObject group = element.getAsJsonObject();
                // Missing fields print as "?". The scope defaults to EXACT_INSTANCE, and the
                // member count is the size of the "members" array, or 0 when it is absent.
                String id = group.has("group_id") ? group.get("group_id").getAsString() : "?";
                String name = group.has("name") ? group.get("name").getAsString() : "?";
                String scope = group.has("scope_mode") ? group.get("scope_mode").getAsString() : "EXACT_INSTANCE";
                int members = group.has("members") && group.get("members").isJsonArray()
                        ? group.getAsJsonArray("members").size() : 0;
                source.sendFeedback(class_2561.method_43470("§7- §f" + name + " §8[§b" + id +
                        "§8] §d" + scope + " §8· §f" + members));
            }
        });
        return 1;
    }

    /**
     * The French text comes before the English one in the parameters. A null response is reported
     * as NETWORK_ERROR. A missing or false "success" counts as failure. Codes with no entry below
     * are shown as received.
     */
    private static void sendSpeakerGroupResult(FabricClientCommandSource source, JsonObject response,
            String successFr, String successEn) {
        if (response != null && response.has("success") && response.get("success").getAsBoolean()) {
            source.sendFeedback(class_2561.method_43470("§a[VelneZa] " + (LanguageUtil.isEnglish() ? successEn : successFr)));
            return;
        }
        String code = response != null && response.has("error") ? response.get("error").getAsString() : "NETWORK_ERROR";
        boolean en = LanguageUtil.isEnglish();
        // The same lookup serves every group command, so codes from world speakers and players are
        // mapped here too.
        String message = switch (code) {
            case "SPEAKER_GROUP_NOT_FOUND" -> en ? "Speaker group not found." : "Groupe d’enceintes introuvable.";
            case "SPEAKER_GROUP_NAME_AMBIGUOUS" -> en ? "Several groups have that name; use the technical ID."
                    : "Plusieurs groupes portent ce nom ; utilisez l’ID technique.";
            case "SPEAKER_GROUP_INSTANCE_TYPES_REQUIRED" -> en ? "Provide at least one instance type." : "Indiquez au moins un type d’instance.";
            case "SPEAKER_ALREADY_GROUPED" -> en ? "This speaker already belongs to a group." : "Cette enceinte appartient déjà à un groupe.";
            case "SPEAKER_NOT_IN_GROUP" -> en ? "This speaker is not linked to that group." : "Cette enceinte n’est pas liée à ce groupe.";
            case "WORLD_SPEAKER_NOT_FOUND" -> en ? "World speaker not found in the selected scope." : "Enceinte monde introuvable dans la portée sélectionnée.";
            case "SPEAKER_GROUP_CONTROL_REQUIRED" -> en ? "You are not authorized to control this group." : "Vous n’êtes pas autorisé à contrôler ce groupe.";
            case "SPEAKER_GROUP_EMPTY" -> en ? "This group contains no World Speaker." : "Ce groupe ne contient aucune enceinte World Speaker.";
            case "SPEAKER_PLAYER_NOT_FOUND" -> en ? "Player not found." : "Joueur introuvable.";
            case "NETWORK_ERROR" -> en ? "Network unavailable; try again." : "Réseau indisponible ; réessayez.";
            default -> code;
        };
        source.sendError(class_2561.method_43470("§c[VelneZa] " + message));
    }

}
