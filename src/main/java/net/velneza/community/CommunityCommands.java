/*
 * Registers the client-side chat commands /cc, /lw and /community on a Brigadier dispatcher, and
 * carries out each command through CommunityManager, its API client and SpeakerApi. Most
 * /community subcommands go through withActiveContext, which fetches the active community context,
 * checks a named capability flag and only then runs the action with the decoded CommunityData.
 * Server results arrive on futures and are handled inside client.execute before the reply goes to
 * the command source. Removing a speaker, equipment item or NPC, and leaving a community, first
 * open a class_410 prompt and act only on a positive answer. Two static concurrent collections,
 * shared by every call, hold invitations in flight and the request id reused when a leave is
 * retried.
 */
package net.velneza.community;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.mojang.brigadier.arguments.IntegerArgumentType;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.suggestion.Suggestions;
import com.mojang.brigadier.suggestion.SuggestionsBuilder;

import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.function.Consumer;

import net.fabricmc.fabric.api.client.command.v2.ClientCommandManager;
import net.fabricmc.fabric.api.client.command.v2.ClientCommandRegistrationCallback;
import net.fabricmc.fabric.api.client.command.v2.FabricClientCommandSource;
import net.velneza.client.commands.NonReservedStringArgumentType;
import net.velneza.community.gui.CommunityManageScreen;
import net.velneza.util.VelneZaDiagnostics;

/**
 * Holds no instance state: every field and method is static, and the commands exist only once one
 * of the register methods has run.
 */
public class CommunityCommands {
    /**
     * Lower-cased names of players whose invitation request is still in flight. invitePlayer adds
     * the name before calling the server and removes it in the completion callback, so a second
     * invite for the same name, in any letter case, returns 0 and sends nothing until the first
     * request answers.
     */
    private static final java.util.Set<String> pendingInvitations = java.util.concurrent.ConcurrentHashMap.newKeySet();
    /**
     * Maps a community id to the request id of a leave that has not been confirmed yet. A retried
     * leave reuses the stored id so the server sees the same operation again; only
     * completeCommunityLeave removes the entry.
     */
    private static final Map<String, String> pendingLeaveRequests = new java.util.concurrent.ConcurrentHashMap<>();
    /**
     * Hooks the command tree into ClientCommandRegistrationCallback, so the tree is built each
     * time that event fires; the registry access argument is not used.
     */
    public static void register() {
        ClientCommandRegistrationCallback.EVENT.register((dispatcher, registryAccess) -> register(dispatcher));
    }

    /**
     * Builds three roots: /cc, /lw and /community. Under /cc the greedy message argument is given
     * the words "switch" and "list", the same words as its sibling literals, so those first words
     * are kept for the subcommands and any other text is sent as a chat message.
     */
    public static void register(com.mojang.brigadier.CommandDispatcher<net.fabricmc.fabric.api.client.command.v2.FabricClientCommandSource> dispatcher) {
        // Enregistre /cc list, /cc <message>, et /cc switch <communauté>
        dispatcher.register(ClientCommandManager.literal("cc")
            .then(ClientCommandManager.argument("message", NonReservedStringArgumentType.greedy("switch", "list"))
                .executes(context -> {
                    // The greedy argument holds the whole rest of the line, spaces included, and
                    // is passed to sendMessage unchanged.
                    String msg = StringArgumentType.getString(context, "message");
                    CommunityManager.get().sendMessage(msg);
                    return 1;
                })
            )
            .then(ClientCommandManager.literal("switch")
                .then(ClientCommandManager.argument("target", StringArgumentType.string())
                    .suggests((context, builder) -> {
                        // Suggestions come only from the manager's current lists, with no server
                        // fetch. Each community adds both its name and its id, then every channel
                        // name of the current channel list is added, because executeSwitch accepts
                        // either a community reference or a channel name as its first argument.
                        CommunityManager manager = CommunityManager.get();
                        // Suggest names and IDs of user's communities
                        for (net.velneza.community.model.CommunityData cd : manager.getMyCommunities()) {
                            builder.suggest(cd.name);
                            builder.suggest(cd.id);
                        }
                        // Suggest channel names
                        for (net.velneza.community.model.ChatChannel ch : manager.getChannels()) {
                            builder.suggest(ch.name);
                        }
                        return builder.buildFuture();
                    })
                    .executes(context -> {
                        String target = StringArgumentType.getString(context, "target");
                        // A null channel tells executeSwitch to stop after selecting the
                        // community, or to treat the target itself as a channel name when no
                        // community matches.
                        executeSwitch(target, null);
                        return 1;
                    })
                    .then(ClientCommandManager.argument("channel", StringArgumentType.string())
                        .suggests((context, builder) -> {
                            // StringArgumentType.getString throws when the context holds no parsed
                            // "target", so the lookup is wrapped. A failure only logs a warning
                            // under the "community-command-suggestions" key with a 30_000L
                            // argument, and whatever was already suggested is still returned.
                            try {
                                String target = StringArgumentType.getString(context, "target");
                                CommunityManager manager = CommunityManager.get();
                                // Resolve the community first to provide appropriate channels
                                net.velneza.community.model.CommunityData cd = manager.getMyCommunities().stream()
                                    .filter(c -> c.name.equalsIgnoreCase(target) || c.id.equalsIgnoreCase(target))
                                    .findFirst().orElse(null);
                                if (cd != null) {
                                    // Channel names come only from the per-community cache keyed
                                    // by community id; a community whose channels are not cached
                                    // yet yields no suggestions.
                                    java.util.List<net.velneza.community.model.ChatChannel> chans = manager.getCommunityChannelsCache().get(cd.id);
                                    if (chans != null) {
                                        for (net.velneza.community.model.ChatChannel ch : chans) {
                                            builder.suggest(ch.name);
                                        }
                                    }
                                }
                            } catch (Exception error) {
                                VelneZaDiagnostics.warnRateLimited("community-command-suggestions", 30_000L, "[Community] Channel suggestions failed: {}", error.getMessage());
                            }
                            return builder.buildFuture();
                        })
                        .executes(context -> {
                            String target = StringArgumentType.getString(context, "target");
                            String channel = StringArgumentType.getString(context, "channel");
                            // Both arguments are single quoted-or-plain words, so names containing
                            // spaces need quotes here.
                            executeSwitch(target, channel);
                            return 1;
                        })
                    )
                )
            )
            .then(ClientCommandManager.literal("list")
                .executes(context -> {
                    // Prints cached communities and channels only; see listChannels.
                    listChannels();
                    return 1;
                })
            )
        );

        // /lw with text forwards the whole rest of the line to VelneZaGlobalChat.send; bare /lw
        // prints the "velneza.global_chat.usage" translation to field_1724 and returns 0.
        dispatcher.register(ClientCommandManager.literal("lw")
            .then(ClientCommandManager.argument("message", StringArgumentType.greedyString())
                .executes(context -> {
                    VelneZaGlobalChat.send(StringArgumentType.getString(context, "message"));
                    return 1;
                })
            )
            .executes(context -> {
                // Nothing is printed when field_1724 is null, but the command still returns 0.
                net.minecraft.class_310 mc = net.minecraft.class_310.method_1551();
                if (mc.field_1724 != null) {
                    mc.field_1724.method_7353(net.minecraft.class_2561.method_43471("velneza.global_chat.usage"), false);
                }
                return 0;
            })
        );

        // Enregistre /community et ses sous-commandes.
        dispatcher.register(ClientCommandManager.literal("community")
            .executes(context -> executeCommunityWarp())
            .then(manageNode())
            .then(eventNode())
            .then(ClientCommandManager.literal("leave").executes(context -> leaveActive(context.getSource())))
            .then(warpLibraryNode("warplibrary"))
            .then(warpLibraryNode("wl"))
            .then(activeNode())
            .then(inviteNode())
        );
    }

    /**
     * Backs bare /community. It passes the fixed text "warp OnyxCommunity" to
     * field_3944.method_45731 only when field_1724 and its field_3944 are both non-null, and
     * returns 1 either way.
     */
    public static int executeCommunityWarp() {
        net.minecraft.class_310 mc = net.minecraft.class_310.method_1551();
        if (mc.field_1724 != null && mc.field_1724.field_3944 != null) {
            mc.field_1724.field_3944.method_45731("warp OnyxCommunity");
        }
        return 1;
    }

    /**
     * Gate for the management screen: it follows the same steps as withActiveContext but always
     * demands the "manage" capability and uses its own refusal text. The section string picks the
     * tab, "equipment" for bare /community manage and "auctions" for its subcommand.
     */
    private static void openManagementScreen(FabricClientCommandSource source, String section) {
        net.minecraft.class_310 client = net.minecraft.class_310.method_1551();
        CommunityManager.get().getApi().fetchActiveCommunityContext().whenComplete((context, error) -> client.execute(() -> {
            // An error, a null context, a missing "community" key and a JSON-null community all
            // give the same "no active community" message.
            if (error != null || context == null || !context.has("community") || context.get("community").isJsonNull()) {
                source.sendError(net.minecraft.class_2561.method_43470(tr("§d[COMM] §cAucune communauté active.", "§d[COMM] §cNo active community.")));
                return;
            }
            // When "capabilities" is absent an empty object is used, so the manage check below
            // fails and the user is refused.
            JsonObject capabilities = context.has("capabilities") ? context.getAsJsonObject("capabilities") : new JsonObject();
            if (!capabilities.has("manage") || !capabilities.get("manage").getAsBoolean()) {
                source.sendError(net.minecraft.class_2561.method_43470(tr("§d[COMM] §cSeuls le chef et les adjoints peuvent ouvrir la gestion.", "§d[COMM] §cOnly the owner and deputies can open management.")));
                return;
            }
            // The nested "community" object is decoded by Gson into CommunityData, which the
            // screen receives as its subject.
            net.velneza.community.model.CommunityData community = new Gson()
                .fromJson(context.getAsJsonObject("community"), net.velneza.community.model.CommunityData.class);
            // If field_1724 or method_1562() is null by the time the answer arrives, no screen
            // opens and nothing is reported.
            if (client.field_1724 != null && client.method_1562() != null) {
                client.method_1507(new CommunityManageScreen(community, section));
            }
        }));
    }

    /**
     * Construit le noeud /community manage : écran de gestion, équipements, panneaux, enceintes et NPC
     * représentants de la communauté active.
     */
    public static LiteralArgumentBuilder<FabricClientCommandSource> manageNode() {
        // Builds /community manage. The bare node and "auctions" open the management screen; the
        // coat_of_arms, billboard and speaker branches edit in-world items; the npc branch is
        // attached last.
        LiteralArgumentBuilder<FabricClientCommandSource> node = ClientCommandManager.literal("manage")
            .executes(context -> { openManagementScreen(context.getSource(), "equipment"); return 1; })
            .then(ClientCommandManager.literal("auctions").executes(context -> { openManagementScreen(context.getSource(), "auctions"); return 1; }))
            .then(equipmentKindNode("coat_of_arms", "coat_of_arms"))
            .then(billboardNode())
            .then(speakerNode());
        // Four NPC kinds are fixed literals, each with place, move and del. The lb branch takes a
        // rank from 1 to 3 and builds the kind from it, for example lb 3 move gives XP_RANK_3.
        LiteralArgumentBuilder<FabricClientCommandSource> npc = ClientCommandManager.literal("npc")
            .then(npcKindNode("hub", "HUB"))
            .then(npcKindNode("market", "MARKET"))
            .then(npcKindNode("public_market", "PUBLIC_MARKET"))
            .then(npcKindNode("auction", "AUCTION"))
            // Le classement compte trois NPC distincts (XP_RANK_1 à XP_RANK_3).
            .then(ClientCommandManager.literal("lb").then(ClientCommandManager.argument("rank", IntegerArgumentType.integer(1, 3))
                .then(npcActionNode("place", false, true))
                .then(npcActionNode("move", false, true))
                .then(npcActionNode("del", true, true))));
        return node.then(npc);
    }

    /**
     * The user-typed word and the kind sent to the server are separate parameters. "list"/"liste",
     * "move"/"moove" and "del"/"delete" are aliases: the server only ever receives the actions
     * "place", "move" and "remove". Place needs no identifier, so it passes empty id, content and
     * source id.
     */
    private static LiteralArgumentBuilder<FabricClientCommandSource> equipmentKindNode(String command, String kind) {
        return ClientCommandManager.literal(command)
            .then(ClientCommandManager.literal("list").executes(c -> { listEquipment(c.getSource(), kind); return 1; }))
            .then(ClientCommandManager.literal("liste").executes(c -> { listEquipment(c.getSource(), kind); return 1; }))
            .then(ClientCommandManager.literal("place").executes(c -> { mutateEquipment(c.getSource(), kind, "place", "", "", ""); return 1; }))
            .then(equipmentExistingNode("move", kind, "move"))
            .then(equipmentExistingNode("moove", kind, "move"))
            .then(equipmentExistingNode("del", kind, "remove"))
            .then(equipmentExistingNode("delete", kind, "remove"));
    }

    /**
     * Builds /community manage speaker: list/liste plus one child per slot, "1" and "2", each with
     * place, move/moove and del/delete.
     */
    private static LiteralArgumentBuilder<FabricClientCommandSource> speakerNode() {
        LiteralArgumentBuilder<FabricClientCommandSource> root = ClientCommandManager.literal("speaker")
            .then(ClientCommandManager.literal("list").executes(c -> { listSpeakers(c.getSource()); return 1; }))
            .then(ClientCommandManager.literal("liste").executes(c -> { listSpeakers(c.getSource()); return 1; }));
        for (int slot = 1; slot <= 2; slot++) {
            // The lambdas below capture this per-iteration copy, because the loop variable slot
            // changes and cannot be captured.
            int selected = slot;
            LiteralArgumentBuilder<FabricClientCommandSource> child = ClientCommandManager.literal(String.valueOf(slot))
                .then(ClientCommandManager.literal("place").executes(c -> { mutateSpeaker(c.getSource(), selected, "place"); return 1; }))
                .then(ClientCommandManager.literal("move").executes(c -> { mutateSpeaker(c.getSource(), selected, "move"); return 1; }))
                .then(ClientCommandManager.literal("moove").executes(c -> { mutateSpeaker(c.getSource(), selected, "move"); return 1; }))
                .then(ClientCommandManager.literal("del").executes(c -> { mutateSpeaker(c.getSource(), selected, "remove"); return 1; }))
                .then(ClientCommandManager.literal("delete").executes(c -> { mutateSpeaker(c.getSource(), selected, "remove"); return 1; }));
            root.then(child);
        }
        return root;
    }

    /**
     * Needs the manage_events capability. It lists the active community's speakers from
     * SpeakerApi.communityList as "Slot n" followed by the speaker id; a missing "speakers" array
     * counts as empty. Replies are sent directly from the list callback.
     */
    private static void listSpeakers(FabricClientCommandSource source) {
        withActiveContext(source, "manage_events", (community, context) ->
            net.velneza.speaker.SpeakerApi.communityList(community.id, result -> {
                JsonArray rows = result.has("speakers") ? result.getAsJsonArray("speakers") : new JsonArray();
                if (rows.isEmpty()) source.sendFeedback(net.minecraft.class_2561.method_43470(tr("§d[COMM] §7Aucune enceinte communautaire.", "§d[COMM] §7No Community speaker.")));
                for (JsonElement e : rows) {
                    JsonObject row = e.getAsJsonObject();
                    source.sendFeedback(net.minecraft.class_2561.method_43470("§7• §bSlot " + row.get("community_slot").getAsInt() + " §7" + row.get("speaker_id").getAsString()));
                }
            }));
    }

    /**
     * Loads the community's speaker list to find the row for the slot, then applies the action.
     * Place is refused when the slot already has a row, while move and remove are refused when it
     * has none, so each call changes only a slot in the expected state.
     */
    private static void mutateSpeaker(FabricClientCommandSource source, int slot, String action) {
        withActiveContext(source, "manage_events", (community, context) -> {
            net.minecraft.class_310 client = net.minecraft.class_310.method_1551();
            net.velneza.speaker.SpeakerApi.communityList(community.id, result -> client.execute(() -> {
                JsonObject current = null;
                JsonArray rows = result.has("speakers") ? result.getAsJsonArray("speakers") : new JsonArray();
                // Only the first row whose community_slot equals the requested slot is used.
                for (JsonElement e : rows) { JsonObject row = e.getAsJsonObject(); if (row.get("community_slot").getAsInt() == slot) { current = row; break; } }
                if ("place".equals(action) && current != null) { source.sendError(net.minecraft.class_2561.method_43470(tr("§d[COMM] §cCette enceinte existe déjà.", "§d[COMM] §cThis speaker already exists."))); return; }
                if (!"place".equals(action) && current == null) { source.sendError(net.minecraft.class_2561.method_43470(tr("§d[COMM] §cCette enceinte n’est pas placée.", "§d[COMM] §cThis speaker is not placed."))); return; }
                // Remove and move send the row's revision with the request; for example a slot 2
                // row at revision 7 sends 7. Place has no row, so revision stays 0 and is not
                // sent.
                long revision = current == null ? 0 : current.get("revision").getAsLong();
                // The mutation is built once so the remove path can defer it behind the
                // confirmation prompt while place and move run it at once.
                Runnable mutation = () -> {
                    if ("remove".equals(action)) net.velneza.speaker.SpeakerApi.communityRemove(community.id, slot, revision, r -> source.sendFeedback(net.minecraft.class_2561.method_43470(tr("§d[COMM] §aEnceinte retirée.", "§d[COMM] §aSpeaker removed."))));
                    else {
                        // Place and move need both field_1724 and field_1687 for position, yaw and
                        // dimension; without them the mutation silently does nothing.
                        if (client.field_1724 == null || client.field_1687 == null) return;
                        net.minecraft.class_746 player = client.field_1724;
                        // The dimension is sent as the string form of the identifier from
                        // field_1687.method_27983().method_29177().
                        String dimension = client.field_1687.method_27983().method_29177().toString();
                        Consumer<JsonObject> done = r -> source.sendFeedback(net.minecraft.class_2561.method_43470(tr("§d[COMM] §aEnceinte placée ou déplacée.", "§d[COMM] §aSpeaker placed or moved.")));
                        if ("place".equals(action)) net.velneza.speaker.SpeakerApi.communityPlace(community.id, slot, player.method_23317(), player.method_23318(), player.method_23321(), player.method_36454(), dimension, done);
                        else net.velneza.speaker.SpeakerApi.communityMove(community.id, slot, player.method_23317(), player.method_23318(), player.method_23321(), player.method_36454(), dimension, revision, done);
                    }
                };
                // The prompt callback first clears the screen with method_1507(null), then runs
                // the removal only on yes; a no answer just closes the prompt.
                if ("remove".equals(action)) client.method_1507(new net.minecraft.class_410(yes -> { client.method_1507(null); if (yes) mutation.run(); }, net.minecraft.class_2561.method_43470(tr("Retirer l’enceinte ?", "Remove speaker?")), net.minecraft.class_2561.method_43470(community.name + " · " + slot)));
                else mutation.run();
            }));
        });
    }

    /**
     * Builds /community manage billboard. Five kinds share billboardKindNode, and the user word
     * "community" is sent as kind "general". The event branch requires a single-word event
     * argument on place, which mutateEquipment sends as source_id.
     */
    private static LiteralArgumentBuilder<FabricClientCommandSource> billboardNode() {
        LiteralArgumentBuilder<FabricClientCommandSource> root = ClientCommandManager.literal("billboard");
        for (String value : new String[]{"community", "job", "public", "shop", "shop_public"}) {
            // Example: "billboard community list" filters rows of kind "general", while "billboard
            // shop list" filters kind "shop".
            String kind = "community".equals(value) ? "general" : value;
            root.then(billboardKindNode(value, kind));
        }
        LiteralArgumentBuilder<FabricClientCommandSource> event = ClientCommandManager.literal("event")
            .then(ClientCommandManager.literal("list").executes(c -> { listEquipment(c.getSource(), "event"); return 1; }))
            .then(ClientCommandManager.literal("liste").executes(c -> { listEquipment(c.getSource(), "event"); return 1; }))
            .then(ClientCommandManager.literal("place").then(ClientCommandManager.argument("event", StringArgumentType.word()).executes(c -> {
                mutateEquipment(c.getSource(), "event", "place", "", "", StringArgumentType.getString(c, "event")); return 1; })))
            .then(equipmentExistingNode("move", "event", "move"))
            .then(equipmentExistingNode("moove", "event", "move"))
            .then(equipmentExistingNode("del", "event", "remove"))
            .then(equipmentExistingNode("delete", "event", "remove"));
        root.then(event);
        return root;
    }

    /**
     * Place accepts optional free text; the greedy argument keeps spaces and becomes the body's
     * "content". Without text, place sends no content.
     */
    private static LiteralArgumentBuilder<FabricClientCommandSource> billboardKindNode(String command, String kind) {
        LiteralArgumentBuilder<FabricClientCommandSource> root = ClientCommandManager.literal(command)
            .then(ClientCommandManager.literal("list").executes(c -> { listEquipment(c.getSource(), kind); return 1; }))
            .then(ClientCommandManager.literal("liste").executes(c -> { listEquipment(c.getSource(), kind); return 1; }))
            .then(ClientCommandManager.literal("place").executes(c -> { mutateEquipment(c.getSource(), kind, "place", "", "", ""); return 1; })
                .then(ClientCommandManager.argument("text", StringArgumentType.greedyString()).executes(c -> {
                    mutateEquipment(c.getSource(), kind, "place", "", StringArgumentType.getString(c, "text"), ""); return 1; })));
        return root.then(equipmentExistingNode("move", kind, "move")).then(equipmentExistingNode("moove", kind, "move")).then(equipmentExistingNode("del", kind, "remove")).then(equipmentExistingNode("delete", kind, "remove"));
    }

    /**
     * Shared move/remove branch: one word names the existing equipment id, which mutateEquipment
     * must find in the current list before it sends anything.
     */
    private static LiteralArgumentBuilder<FabricClientCommandSource> equipmentExistingNode(String command, String kind, String action) {
        return ClientCommandManager.literal(command).then(ClientCommandManager.argument("equipment", StringArgumentType.word()).executes(c -> {
            mutateEquipment(c.getSource(), kind, action, StringArgumentType.getString(c, "equipment"), "", ""); return 1; }));
    }

    /**
     * Needs the "manage" capability. It fetches all equipment rows of the active community and
     * keeps those whose "kind" matches ignoring case; rows without a kind never match. Each line
     * shows the id and "T" followed by the revision, or 0 when absent.
     */
    private static void listEquipment(FabricClientCommandSource source, String kind) {
        withActiveContext(source, "manage", (community, context) -> CommunityManager.get().getApi()
            .fetchManagement(community.id, "equipment", "")
            .whenComplete((data, error) -> net.minecraft.class_310.method_1551().execute(() -> {
                if (error != null) { source.sendError(net.minecraft.class_2561.method_43470("§d[COMM] §c" + error.getMessage())); return; }
                int count = 0; JsonArray rows = data.has("rows") ? data.getAsJsonArray("rows") : new JsonArray();
                for (JsonElement element : rows) { JsonObject row = element.getAsJsonObject();
                    // Example: with rows of kinds "general", "shop" and "GENERAL", listing kind
                    // "general" prints two lines and the count ends at 2.
                    if (!kind.equalsIgnoreCase(row.has("kind") ? row.get("kind").getAsString() : "")) continue;
                    count++; source.sendFeedback(net.minecraft.class_2561.method_43470("§7• §b" + row.get("id").getAsString() + " §7(T" + (row.has("revision") ? row.get("revision").getAsLong() : 0) + ")")); }
                if (count == 0) source.sendFeedback(net.minecraft.class_2561.method_43470(tr("§d[COMM] §7Aucun élément placé.", "§d[COMM] §7No placed item.")));
            })));
    }

    /**
     * Event billboards need manage_events, every other kind needs manage. The current equipment
     * list is loaded first so that move and remove can confirm the id exists and attach its
     * revision. The request body is then built and sent, and removal waits for a confirmation
     * prompt. The id, content and sourceId arguments use the empty string for "not given".
     */
    private static void mutateEquipment(FabricClientCommandSource source, String kind, String action, String id, String content, String sourceId) {
        String capability = "event".equals(kind) ? "manage_events" : "manage";
        withActiveContext(source, capability, (community, context) -> {
            net.minecraft.class_310 client = net.minecraft.class_310.method_1551();
            CommunityManager.get().getApi().fetchManagement(community.id, "equipment", "")
                .whenComplete((data, loadError) -> client.execute(() -> {
                    if (loadError != null || client.field_1724 == null) { source.sendError(net.minecraft.class_2561.method_43470("§d[COMM] §c" + loadError)); return; }
                    JsonObject existing = null; JsonArray rows = data.has("rows") ? data.getAsJsonArray("rows") : new JsonArray();
                    // The id is matched exactly, case included; for place the id is empty, so
                    // existing stays null and no id or revision is sent.
                    for (JsonElement element : rows) { JsonObject row = element.getAsJsonObject(); if (id.equals(row.has("id") ? row.get("id").getAsString() : "")) { existing = row; break; } }
                    if (!"place".equals(action) && existing == null) { source.sendError(net.minecraft.class_2561.method_43470(tr("§d[COMM] §cIdentifiant introuvable.", "§d[COMM] §cUnknown identifier."))); return; }
                    // A new random idempotency key is made on every command, so typing the same
                    // command twice produces two separate requests.
                    JsonObject body = new JsonObject(); body.addProperty("action", action); body.addProperty("kind", kind); body.addProperty("idempotency_key", "community-equipment-" + java.util.UUID.randomUUID());
                    // Blank content or source id is left out of the body entirely rather than sent
                    // as an empty value.
                    if (!content.isBlank()) body.addProperty("content", content); if (!sourceId.isBlank()) body.addProperty("source_id", sourceId);
                    if ("event".equals(kind)) body.addProperty("management_scope", "event");
                    // expected_revision copies the row's "revision" element as it is, so the
                    // server compares against the revision the list showed.
                    if (existing != null) { body.addProperty("id", existing.get("id").getAsString()); body.add("expected_revision", existing.get("revision")); }
                    // Place and move send the player's current x, y, z and yaw, read at the moment
                    // the list answer is handled; remove sends no position.
                    if (!"remove".equals(action)) { body.addProperty("x", client.field_1724.method_23317()); body.addProperty("y", client.field_1724.method_23318()); body.addProperty("z", client.field_1724.method_23321()); body.addProperty("yaw", client.field_1724.method_36454()); }
                    Runnable send = () -> CommunityManager.get().getApi().manageEquipment(community.id, body).whenComplete((result, error) -> client.execute(() -> {
                        if (error != null) source.sendError(net.minecraft.class_2561.method_43470("§d[COMM] §c" + error.getMessage()));
                        else source.sendFeedback(net.minecraft.class_2561.method_43470(tr("§d[COMM] §aÉquipement communautaire mis à jour.", "§d[COMM] §aCommunity equipment updated.")));
                    }));
                    // The confirmation shows the typed id as its detail line; closing it with no
                    // sends nothing.
                    if ("remove".equals(action)) client.method_1507(new net.minecraft.class_410(yes -> { client.method_1507(null); if (yes) send.run(); }, net.minecraft.class_2561.method_43470(tr("Supprimer cet équipement ?", "Delete this equipment?")), net.minecraft.class_2561.method_43470(id)));
                    else send.run();
                }));
        });
    }

    /**
     * Binds place, move and del to one fixed NPC kind such as "HUB"; only del is marked as a
     * delete.
     */
    private static LiteralArgumentBuilder<FabricClientCommandSource> npcKindNode(String label, String kind) {
        return ClientCommandManager.literal(label)
            .then(npcActionNode("place", false, false, kind))
            .then(npcActionNode("move", false, false, kind))
            .then(npcActionNode("del", true, false, kind));
    }

    /**
     * Overload for the ranked branch: the kind is left empty here because npcActionNode builds it
     * from the "rank" argument at execution time.
     */
    private static LiteralArgumentBuilder<FabricClientCommandSource> npcActionNode(String action, boolean delete, boolean ranked) {
        return npcActionNode(action, delete, ranked, "");
    }

    private static LiteralArgumentBuilder<FabricClientCommandSource> npcActionNode(String action, boolean delete, boolean ranked,
                                                                                   String fixedKind) {
        return ClientCommandManager.literal(action).executes(context -> {
            // Example: "npc lb 2 del" reads rank 2 and manages kind "XP_RANK_2"; unranked nodes
            // use their fixed kind unchanged.
            String kind = ranked
                ? "XP_RANK_" + IntegerArgumentType.getInteger(context, "rank")
                : fixedKind;
            manageNpc(context.getSource(), kind, action, delete);
            return 1;
        });
    }

    /**
     * Central gate for /community subcommands. It fetches the active community context, refuses
     * when there is none, and refuses when the named capability flag is absent or false. A null
     * capability skips the permission check but still requires an active community. The action
     * receives the decoded CommunityData and the raw context JSON, for fields such as membership.
     */
    private static void withActiveContext(FabricClientCommandSource source, String capability,
                                          java.util.function.BiConsumer<net.velneza.community.model.CommunityData, JsonObject> action) {
        net.minecraft.class_310 client = net.minecraft.class_310.method_1551();
        CommunityManager.get().getApi().fetchActiveCommunityContext().whenComplete((context, error) -> client.execute(() -> {
            if (error != null || context == null || !context.has("community") || context.get("community").isJsonNull()) {
                source.sendError(net.minecraft.class_2561.method_43470(tr("§d[COMM] §cAucune communauté active.", "§d[COMM] §cNo active community.")));
                return;
            }
            JsonObject caps = context.has("capabilities") ? context.getAsJsonObject("capabilities") : new JsonObject();
            // A capabilities object that lists the flag as false is refused the same way as one
            // that omits it.
            if (capability != null && (!caps.has(capability) || !caps.get(capability).getAsBoolean())) {
                source.sendError(net.minecraft.class_2561.method_43470(tr("§d[COMM] §cVous n’avez pas les droits nécessaires.", "§d[COMM] §cYou do not have the required permission.")));
                return;
            }
            action.accept(new Gson().fromJson(context.getAsJsonObject("community"),
                net.velneza.community.model.CommunityData.class), context);
        }));
    }

    /**
     * Bare "event", "propose" and "create" all open the event creation screen with no capability
     * required, while "manage" needs manage_events. Manager list, add and remove check "manage"
     * inside the methods they call; only add offers player-name completion.
     */
    private static LiteralArgumentBuilder<FabricClientCommandSource> eventNode() {
        return ClientCommandManager.literal("event")
            .executes(context -> { openEvent(context.getSource(), false); return 1; })
            .then(ClientCommandManager.literal("propose").executes(context -> { openEvent(context.getSource(), false); return 1; }))
            .then(ClientCommandManager.literal("create").executes(context -> { openEvent(context.getSource(), false); return 1; }))
            .then(ClientCommandManager.literal("manage").executes(context -> { openEvent(context.getSource(), true); return 1; }))
            .then(ClientCommandManager.literal("manager")
                .then(ClientCommandManager.literal("list").executes(context -> { listEventManagers(context.getSource()); return 1; }))
                .then(ClientCommandManager.literal("add").then(ClientCommandManager.argument("player", StringArgumentType.word())
                    .suggests((context, builder) -> suggestInvitePlayers(builder))
                    .executes(context -> { setEventManager(context.getSource(), StringArgumentType.getString(context, "player"), true); return 1; })))
                .then(ClientCommandManager.literal("remove").then(ClientCommandManager.argument("player", StringArgumentType.word())
                    .executes(context -> { setEventManager(context.getSource(), StringArgumentType.getString(context, "player"), false); return 1; }))));
    }

    /**
     * For manage=true it opens the management screen on its "events" section; otherwise it opens
     * LeagueAdminCreateEventScreen for the active community's id. Nothing opens when field_1724 is
     * null.
     */
    private static void openEvent(FabricClientCommandSource source, boolean manage) {
        withActiveContext(source, manage ? "manage_events" : null, (community, context) -> {
            if (net.minecraft.class_310.method_1551().field_1724 != null) {
                net.minecraft.class_310.method_1551().method_1507(manage
                    ? new net.velneza.community.gui.CommunityManageScreen(community, "events", true)
                    : new net.velneza.client.gui.LeagueAdminCreateEventScreen(null, null, community.id));
            }
        });
    }

    /**
     * Prints a header naming the community, then one line per appointed event manager. A username
     * that is missing or JSON null falls back to the row's player_uuid.
     */
    private static void listEventManagers(FabricClientCommandSource source) {
        withActiveContext(source, "manage", (community, context) -> CommunityManager.get().getApi()
            .fetchEventManagers(community.id).whenComplete((result, error) -> net.minecraft.class_310.method_1551().execute(() -> {
                if (error != null || result == null) { source.sendError(net.minecraft.class_2561.method_43470("§d[COMM] §c" + error)); return; }
                JsonArray rows = result.has("managers") ? result.getAsJsonArray("managers") : new JsonArray();
                source.sendFeedback(net.minecraft.class_2561.method_43470(tr("§d[COMM] §fResponsables événement de ", "§d[COMM] §fEvent managers for ") + community.name + " :"));
                if (rows.isEmpty()) source.sendFeedback(net.minecraft.class_2561.method_43470(tr("§7Aucun responsable nommé.", "§7No appointed manager.")));
                for (JsonElement element : rows) {
                    JsonObject row = element.getAsJsonObject();
                    String name = row.has("username") && !row.get("username").isJsonNull() ? row.get("username").getAsString() : row.get("player_uuid").getAsString();
                    source.sendFeedback(net.minecraft.class_2561.method_43470("§7• §f" + name));
                }
            })));
    }

    /**
     * Adds or removes the named player as event manager of the active community; the enabled flag
     * picks both the request and the colour and wording of the reply.
     */
    private static void setEventManager(FabricClientCommandSource source, String player, boolean enabled) {
        withActiveContext(source, "manage", (community, context) -> CommunityManager.get().getApi()
            .setEventManager(community.id, player, enabled, -1L)
            .whenComplete((result, error) -> net.minecraft.class_310.method_1551().execute(() -> {
                if (error != null) source.sendError(net.minecraft.class_2561.method_43470("§d[COMM] §c" + error.getMessage()));
                else source.sendFeedback(net.minecraft.class_2561.method_43470((enabled ? "§a" : "§e")
                    + (enabled ? tr("Responsable événement ajouté : ", "Event manager added: ") : tr("Responsable événement retiré : ", "Event manager removed: ")) + player));
            })));
    }

    /**
     * Same as the one-argument form with the literal "warplibrary".
     */
    private static LiteralArgumentBuilder<FabricClientCommandSource> warpLibraryNode() {
        return warpLibraryNode("warplibrary");
    }

    /**
     * Registered twice, under "warplibrary" and under "wl", so both spellings build identical
     * subtrees.
     */
    private static LiteralArgumentBuilder<FabricClientCommandSource> warpLibraryNode(String literal) {
        return ClientCommandManager.literal(literal)
            .executes(context -> { openCommunityWarpLibrary(context.getSource(), false); return 1; })
            .then(ClientCommandManager.literal("manage").executes(context -> { openCommunityWarpLibrary(context.getSource(), true); return 1; }));
    }

    /**
     * Viewing needs only an active community; "manage" also needs the manage_warp_library
     * capability. WarpLibraryScreen opens for the active community's id.
     */
    private static void openCommunityWarpLibrary(FabricClientCommandSource source, boolean manage) {
        withActiveContext(source, manage ? "manage_warp_library" : null, (community, context) ->
            net.minecraft.class_310.method_1551().method_1507(new net.velneza.ranks.WarpLibraryScreen(null, community.id, 0, true, manage)));
    }

    /**
     * Owners are refused before any prompt; other members confirm through class_410, then the
     * leave request is sent. The method returns 1 immediately, and the outcome is reported later
     * from the callbacks.
     */
    private static int leaveActive(FabricClientCommandSource source) {
        withActiveContext(source, null, (community, context) -> {
            // Reads membership.role from the context, so the active context is expected to carry a
            // membership object with a role.
            String role = context.getAsJsonObject("membership").get("role").getAsString();
            if ("owner".equalsIgnoreCase(role)) {
                source.sendError(net.minecraft.class_2561.method_43470(tr("§d[COMM] §cTransférez la propriété ou supprimez la communauté avant de partir.", "§d[COMM] §cTransfer ownership or delete the community before leaving.")));
                return;
            }
            net.minecraft.class_310 client = net.minecraft.class_310.method_1551();
            // Example: tag "ABC" gives " [ABC]" appended to the name in prompts and messages; a
            // null or blank tag gives an empty suffix.
            String tag = community.tag == null || community.tag.isBlank() ? "" : " [" + community.tag + "]";
            // The membership revision is sent with the leave request, and -1L is used when the
            // context gives none.
            long membershipRevision = context.getAsJsonObject("membership").has("revision") ? context.getAsJsonObject("membership").get("revision").getAsLong() : -1L;
            client.method_1507(new net.minecraft.class_410(yes -> {
                client.method_1507(null);
                if (!yes) return;
                String actor = net.velneza.client.session.SessionManager.getAuthenticatedPlayerUuid();
                // computeIfAbsent keeps the first request id for this community until a leave is
                // confirmed, so confirming again after an unconfirmed attempt resends the same id.
                String requestId = pendingLeaveRequests.computeIfAbsent(community.id, key -> "community-leave-" + java.util.UUID.randomUUID());
                CommunityManager.get().getApi().leaveCommunity(community.id, actor, requestId, membershipRevision)
                    .whenComplete((result, error) -> client.execute(() -> {
                        if (error == null) { completeCommunityLeave(source, community, tag, actor); return; }
                        // When the leave call fails, the active context is fetched again to settle
                        // the outcome. Any answer whose active community is not this one,
                        // including no community at all, counts as a completed leave; a failed
                        // fetch confirms nothing.
                        CommunityManager.get().getApi().fetchActiveCommunityContext().whenComplete((fresh, reconcileError) -> client.execute(() -> {
                            // The community id the server now reports as active, or "" when it
                            // reports none.
                            String active = fresh != null && fresh.has("community") && !fresh.get("community").isJsonNull() ? fresh.getAsJsonObject("community").get("id").getAsString() : "";
                            if (reconcileError == null && !community.id.equals(active)) completeCommunityLeave(source, community, tag, actor);
                            else source.sendError(net.minecraft.class_2561.method_43470(tr("§d[COMM] §cDépart non confirmé ; relancez la commande pour reprendre la même opération.", "§d[COMM] §cLeave not confirmed; run the command again to resume the same operation.")));
                        }));
                    }));
            }, net.minecraft.class_2561.method_43470(tr("Quitter la communauté ?", "Leave community?")), net.minecraft.class_2561.method_43470(community.name + tag)));
        });
        return 1;
    }

    /**
     * Confirms a leave: it drops the stored request id so a later leave starts a new operation,
     * refreshes the player's community list for the same actor id, and tells the user.
     */
    private static void completeCommunityLeave(FabricClientCommandSource source, net.velneza.community.model.CommunityData community, String tag, String actor) {
        pendingLeaveRequests.remove(community.id);
        CommunityManager.get().refreshMyCommunities(actor);
        source.sendFeedback(net.minecraft.class_2561.method_43470(tr("§d[COMM] §aVous avez quitté ", "§d[COMM] §aYou left ") + community.name + tag));
    }

    /**
     * Loads the community's representative NPC rows, finds the one for this kind, checks that its
     * placed state fits the action, and then deletes it after confirmation or upserts it at the
     * player's position.
     */
    private static void manageNpc(FabricClientCommandSource source, String kind, String action, boolean delete) {
        // Les NPC d'enchères demandent la capacité manage_events, les autres la capacité manage.
        withActiveContext(source, "AUCTION".equals(kind) ? "manage_events" : "manage", (community, context) -> {
            net.velneza.community.CommunityApiClient api = CommunityManager.get().getApi();
            String actor = net.velneza.client.session.SessionManager.getAuthenticatedPlayerUuid();
            api.fetchRepresentativeNpcs(community.id, actor).whenComplete((data, error) -> net.minecraft.class_310.method_1551().execute(() -> {
                if (error != null || data == null) { source.sendError(net.minecraft.class_2561.method_43470("§d[COMM] §c" + error)); return; }
                JsonObject current = null;
                JsonArray rows = data.has("representatives") ? data.getAsJsonArray("representatives") : new JsonArray();
                // The first row whose npc_kind matches ignoring case is used; without one the NPC
                // counts as not placed.
                for (JsonElement element : rows) { JsonObject row = element.getAsJsonObject(); if (kind.equalsIgnoreCase(row.get("npc_kind").getAsString())) { current = row; break; } }
                // A row that exists but lacks "placed", or has it false, is treated as not placed;
                // its revision is still sent when present, and 0 is used otherwise.
                boolean placed = current != null && current.has("placed") && current.get("placed").getAsBoolean();
                long revision = current != null && current.has("revision") ? current.get("revision").getAsLong() : 0L;
                if ("place".equals(action) && placed) { source.sendError(net.minecraft.class_2561.method_43470(tr("§cCe NPC existe déjà ; utilisez move.", "§cThis NPC already exists; use move."))); return; }
                // Move and delete both require a placed NPC; place is refused when one is already
                // placed, so move must be used to reposition it.
                if ("move".equals(action) || delete) if (!placed) { source.sendError(net.minecraft.class_2561.method_43470(tr("§cCe NPC n’est pas placé.", "§cThis NPC is not placed."))); return; }
                // Place and move both go through upsertRepresentativeNpc with the player's
                // position and the yaw and pitch from NpcPlacementUtil; only the delete flag picks
                // deleteRepresentativeNpc.
                Runnable mutation = () -> {
                    if (delete) api.deleteRepresentativeNpc(community.id, kind, revision, actor)
                        .whenComplete((r, e) -> npcResult(source, e, true));
                    else {
                        net.minecraft.class_746 player = net.minecraft.class_310.method_1551().field_1724;
                        if (player == null) return;
                        api.upsertRepresentativeNpc(community.id, kind, player.method_23317(), player.method_23318(), player.method_23321(),
                            net.velneza.npc.NpcPlacementUtil.viewYaw(player), net.velneza.npc.NpcPlacementUtil.viewPitch(player), revision, actor)
                            .whenComplete((r, e) -> npcResult(source, e, false));
                    }
                };
                // Deletion waits for the prompt, which names the community and the kind; the
                // prompt is closed before the mutation runs.
                if (delete) net.minecraft.class_310.method_1551().method_1507(new net.minecraft.class_410(yes -> {
                    net.minecraft.class_310.method_1551().method_1507(null); if (yes) mutation.run(); }, net.minecraft.class_2561.method_43470(tr("Supprimer ce NPC communautaire ?", "Delete this community NPC?")), net.minecraft.class_2561.method_43470(community.name + " · " + kind)));
                else mutation.run();
            }));
        });
    }

    /**
     * The NPC API futures complete outside client.execute, so the reply is wrapped in it here. A
     * non-null error prints its message; otherwise the deleted flag picks the wording.
     */
    private static void npcResult(FabricClientCommandSource source, Throwable error, boolean deleted) {
        net.minecraft.class_310.method_1551().execute(() -> {
            if (error != null) source.sendError(net.minecraft.class_2561.method_43470("§d[COMM] §c" + error.getMessage()));
            else source.sendFeedback(net.minecraft.class_2561.method_43470(deleted ? tr("§d[COMM] §aNPC supprimé.", "§d[COMM] §aNPC deleted.") : tr("§d[COMM] §aNPC placé ou déplacé.", "§d[COMM] §aNPC placed or moved.")));
        });
    }

    // --- Implémentations /community active + /community invite ---

    /** `/community active [<communauté-ciblée>]` — sans paramètre, montre l'active + la liste
     *  des communautés disponibles. Avec un paramètre, sélectionne la communauté demandée. */
    public static LiteralArgumentBuilder<FabricClientCommandSource> activeNode() {
        // The community argument is greedy, so names containing spaces can be typed without
        // quotes.
        return ClientCommandManager.literal("active")
            .executes(ctx -> showActive(ctx.getSource()))
            .then(ClientCommandManager
                .argument("community", StringArgumentType.greedyString())
                .suggests((ctx, builder) -> suggestActiveCommunities(builder))
                .executes(ctx -> selectActive(ctx.getSource(), StringArgumentType.getString(ctx, "community")))
            );
    }

    /**
     * With no cached list it needs field_1724, and otherwise returns empty suggestions. The
     * fetched list is used only for this completion and is not stored. A failed fetch still
     * completes with whatever the builder holds.
     */
    private static CompletableFuture<Suggestions> suggestActiveCommunities(SuggestionsBuilder builder) {
        // Si la liste n'est pas en cache, on la charge puis on renvoie les suggestions une fois
        // résolues. Suggère le tag ou le nom (tooltip), jamais l'identifiant.
        java.util.List<net.velneza.community.model.CommunityData> myCommunities = CommunityManager.get().getMyCommunities();
        if (myCommunities != null && !myCommunities.isEmpty()) {
            return buildCommunityTagOrNameSuggestions(myCommunities, builder);
        }
        net.minecraft.class_310 client = net.minecraft.class_310.method_1551();
        if (client.field_1724 == null) return builder.buildFuture();
        String authenticated = net.velneza.client.session.SessionManager.getAuthenticatedPlayerUuid();
        // The authenticated session UUID is preferred; when it is null or blank,
        // field_1724.method_5845() supplies the actor id.
        String actor = authenticated == null || authenticated.isBlank()
            ? client.field_1724.method_5845() : authenticated;
        return CommunityManager.get().getApi().fetchPlayerCommunities(actor)
            .thenApply(list -> {
                // The future returned by the helper is not used here; builder.build() turns the
                // entries it added into the result.
                buildCommunityTagOrNameSuggestions(list, builder);
                return builder.build();
            })
            .exceptionally(err -> builder.build());
    }

    /**
     * Each community can add two entries: its tag, with the name as tooltip, and its name, with
     * "[tag]" as tooltip. An entry is offered when the input is blank, when the entry starts with
     * the input, or when the other field contains it. Example: input "bl" with tag "BLU" and name
     * "Blue Moon" offers both.
     */
    private static CompletableFuture<Suggestions> buildCommunityTagOrNameSuggestions(
            java.util.List<net.velneza.community.model.CommunityData> list,
            SuggestionsBuilder builder
    ) {
        // Matching lower-cases both sides with Locale.ROOT, so it ignores case whatever the system
        // locale.
        String remaining = builder.getRemainingLowerCase();
        for (net.velneza.community.model.CommunityData community : list) {
            if (community.tag != null && !community.tag.isBlank()) {
                String tag = community.tag;
                if (remaining.isBlank()
                        || tag.toLowerCase(java.util.Locale.ROOT).startsWith(remaining)
                        || (community.name != null && community.name.toLowerCase(java.util.Locale.ROOT).contains(remaining))) {
                    String tooltip = community.name != null && !community.name.isBlank() ? community.name : tag;
                    builder.suggest(tag, net.minecraft.class_2561.method_43470(tooltip));
                }
            }
            if (community.name != null && !community.name.isBlank()) {
                String name = community.name;
                if (remaining.isBlank()
                        || name.toLowerCase(java.util.Locale.ROOT).startsWith(remaining)
                        || (community.tag != null && community.tag.toLowerCase(java.util.Locale.ROOT).contains(remaining))) {
                    String tooltip = community.tag != null && !community.tag.isBlank()
                        ? "[" + community.tag + "]" : name;
                    builder.suggest(name, net.minecraft.class_2561.method_43470(tooltip));
                }
            }
        }
        return builder.buildFuture();
    }

    /**
     * Prints the active community, then, from a second fetch chained after the first, the list of
     * the player's communities with switch hints. The list is printed whether or not an active
     * community was found and always comes after the active line. It returns 0 without output when
     * field_1724 is null.
     */
    private static int showActive(FabricClientCommandSource source) {
        net.minecraft.class_310 client = net.minecraft.class_310.method_1551();
        if (client.field_1724 == null) return 0;
        String authenticated = net.velneza.client.session.SessionManager.getAuthenticatedPlayerUuid();
        String actor = authenticated == null || authenticated.isBlank()
            ? client.field_1724.method_5845() : authenticated;
        var manager = CommunityManager.get();
        manager.getApi().fetchActiveCommunity().whenComplete((row, error) -> client.execute(() -> {
            // A row without a non-null community_id counts as no active community; a missing name
            // falls back to the id.
            if (error != null || row == null || !row.has("community_id") || row.get("community_id").isJsonNull()) {
                source.sendFeedback(net.minecraft.class_2561.method_43470(tr("§d[COMM] §cAucune communauté active.", "§d[COMM] §cNo active community.")));
            } else {
                String name = row.has("name") && !row.get("name").isJsonNull()
                    ? row.get("name").getAsString() : row.get("community_id").getAsString();
                String tag = row.has("tag") && !row.get("tag").isJsonNull() ? row.get("tag").getAsString() : "";
                source.sendFeedback(net.minecraft.class_2561.method_43470(
                    tr("§d[COMM] §7Communauté active : §f", "§d[COMM] §7Active community: §f") + name + (tag.isBlank() ? "" : " §8[" + tag + "]")
                ));
            }
            manager.getApi().fetchPlayerCommunities(actor).whenComplete((communities, loadErr) -> client.execute(() -> {
                // When the community list fails, is null or is empty, the hint and the list are
                // silently left out.
                if (loadErr != null || communities == null || communities.isEmpty()) return;
                source.sendFeedback(net.minecraft.class_2561.method_43470(
                    tr("§7Pour changer : §f/community active <tag ou nom>", "§7To switch: §f/community active <tag or name>")
                ));
                net.minecraft.class_5250 listText = net.minecraft.class_2561.method_43470(tr("§7Vos communautés : ", "§7Your communities: "));
                for (int i = 0; i < communities.size(); i++) {
                    var cd = communities.get(i);
                    // A separator is added before every entry except the first, giving "A, B, C".
                    if (i > 0) listText.method_10852(net.minecraft.class_2561.method_43470("§7, "));
                    String tagLabel = cd.tag != null && !cd.tag.isBlank() ? "§d[" + cd.tag + "] " : "";
                    // The tag is preferred for the click command because it is what the resolver
                    // accepts unambiguously; the name is used only when the tag is null or blank.
                    String switchRef = cd.tag != null && !cd.tag.isBlank() ? cd.tag : cd.name;
                    // Each entry carries a click event holding "/community active " plus that
                    // reference, and a hover text with the name, the tag and the command.
                    net.minecraft.class_5250 itemText = net.minecraft.class_2561.method_43470(tagLabel + "§f" + cd.name)
                        .method_27694(style -> style
                            .method_10958(new net.minecraft.class_2558(
                                net.minecraft.class_2558.class_2559.field_11745,
                                "/community active " + switchRef
                            ))
                            .method_10949(new net.minecraft.class_2568(
                                net.minecraft.class_2568.class_5247.field_24342,
                                net.minecraft.class_2561.method_43470(
                                    "§d" + cd.name
                                    + (cd.tag != null && !cd.tag.isBlank() ? " §8[" + cd.tag + "]" : "")
                                    + "\n§eCliquer pour insérer /community active " + switchRef
                                )
                            ))
                        );
                    listText.method_10852(itemText);
                }
                source.sendFeedback(listText);
            }));
        }));
        return 1;
    }

    /**
     * Always resolves against a freshly fetched membership list rather than the cache. An
     * ambiguous reference is reported before the not-found case; a match is selected through the
     * manager, which is then refreshed before the reply names the selected community.
     */
    private static int selectActive(FabricClientCommandSource source, String reference) {
        net.minecraft.class_310 client = net.minecraft.class_310.method_1551();
        if (client.field_1724 == null) return 0;
        String authenticated = net.velneza.client.session.SessionManager.getAuthenticatedPlayerUuid();
        String actor = authenticated == null || authenticated.isBlank()
            ? client.field_1724.method_5845() : authenticated;
        var manager = CommunityManager.get();
        manager.getApi().fetchPlayerCommunities(actor).whenComplete((communities, loadError) -> client.execute(() -> {
            if (loadError != null) {
                source.sendFeedback(net.minecraft.class_2561.method_43470(tr("§d[COMM] §cImpossible de charger vos communautés.", "§d[COMM] §cUnable to load your communities.")));
                return;
            }
            // CommunitySelectionResolver returns an ambiguous flag and an optional community; both
            // are checked in that order.
            var result = net.velneza.community.CommunitySelectionResolver.resolve(communities, reference);
            if (result.ambiguous()) {
                source.sendFeedback(net.minecraft.class_2561.method_43470(
                    tr("§d[COMM] §cNom ambigu : utilisez le tag ou le nom précis (ex: /community active <tag>).", "§d[COMM] §cAmbiguous name: use the tag or exact name (e.g. /community active <tag>).")
                ));
                return;
            }
            var target = result.community();
            if (target == null) {
                source.sendFeedback(net.minecraft.class_2561.method_43470(
                    tr("§d[COMM] §cCommunauté introuvable parmi vos communautés. Utilisez le tag ou le nom (ex: /community active <tag>).", "§d[COMM] §cCommunity not found among your memberships. Use tag or name (e.g. /community active <tag>).")
                ));
                return;
            }
            manager.selectActiveCommunity(target).whenComplete((selected, selectError) -> client.execute(() -> {
                if (selectError != null) {
                    source.sendFeedback(net.minecraft.class_2561.method_43470(tr("§d[COMM] §cSélection refusée ou session expirée.", "§d[COMM] §cSelection refused or session expired.")));
                    return;
                }
                manager.refreshMyCommunities(client.field_1724.method_5845());
                source.sendFeedback(net.minecraft.class_2561.method_43470(
                    tr("§d[COMM] §aCommunauté active : §f", "§d[COMM] §aActive community: §f") + selected.name
                    + (selected.tag != null && !selected.tag.isBlank() ? " §8[" + selected.tag + "]" : "")
                ));
            }));
        }));
        return 1;
    }

    /**
     * The language is checked on every call, so a language change applies from the next message
     * on.
     */
    private static String tr(String fr, String en) {
        return net.velneza.util.LanguageUtil.isEnglish() ? en : fr;
    }

    /**
     * Bare invite and "invite player" without a name print help. accept and decline pass a
     * single-word invitation id to CommunityInviteNotifications.respond with true or false.
     */
    public static LiteralArgumentBuilder<FabricClientCommandSource> inviteNode() {
        return ClientCommandManager.literal("invite")
            // Help par défaut : si l'utilisateur tape juste /community invite, on lui rappelle la syntaxe.
            .executes(ctx -> inviteHelp(ctx.getSource()))
            .then(ClientCommandManager.literal("player")
                // /community invite player (sans pseudo) -> même aide.
                .executes(ctx -> inviteHelp(ctx.getSource()))
                .then(ClientCommandManager.argument("pseudo", StringArgumentType.word())
                    .suggests((ctx, builder) -> suggestInvitePlayers(builder))
                    .executes(ctx -> invitePlayer(ctx.getSource(), StringArgumentType.getString(ctx, "pseudo")))
                )
            )
            .then(ClientCommandManager.literal("accept")
                .then(ClientCommandManager.argument("id", StringArgumentType.word())
                    .executes(ctx -> {
                        CommunityInviteNotifications.respond(StringArgumentType.getString(ctx, "id"), true);
                        return 1;
                    })
                )
            )
            .then(ClientCommandManager.literal("decline")
                .then(ClientCommandManager.argument("id", StringArgumentType.word())
                    .executes(ctx -> {
                        CommunityInviteNotifications.respond(StringArgumentType.getString(ctx, "id"), false);
                        return 1;
                    })
                )
            );
    }

    /**
     * Prints the usage line for invitations and returns 1 so the command counts as handled.
     */
    private static int inviteHelp(FabricClientCommandSource source) {
        source.sendFeedback(net.minecraft.class_2561.method_43470(tr(
            "§d[COMM] §f/community invite player <pseudo> §7— inviter dans votre communauté active (chef, adjoint ou responsable). TAB complète les pseudos.",
            "§d[COMM] §f/community invite player <name> §7— invite to your active community (leader, deputy or manager). TAB completes names."
        )));
        return 1;
    }

    /**
     * Merges the names of online players from method_1562().method_2880() with the server's invite
     * suggestions for the active community, filtered by the text typed so far. A failed server
     * call only drops the server names, because handle replaces it with the online list alone.
     */
    private static CompletableFuture<Suggestions> suggestInvitePlayers(SuggestionsBuilder builder) {
        net.velneza.community.CommunityApiClient api = CommunityManager.get().getApi();
        net.minecraft.class_310 client = net.minecraft.class_310.method_1551();
        java.util.List<String> online = client.method_1562() == null
            ? java.util.List.of()
            : client.method_1562().method_2880().stream()
                .map(entry -> entry.method_2966().getName()).toList();
        return api.fetchActiveCommunity()
            .thenCompose(active -> {
                String id = active == null || !active.has("community_id") || active.get("community_id").isJsonNull()
                    ? "" : active.get("community_id").getAsString();
                // With no active community an empty array is used and no suggestion request is
                // made.
                return id.isBlank() ? CompletableFuture.completedFuture(new com.google.gson.JsonArray())
                    : api.inviteSuggestions(id, builder.getRemaining());
            })
            .handle((rows, error) -> {
                // The case-insensitive TreeSet sorts the names and drops duplicates differing only
                // in case; "Alex" online and "alex" from the server give one entry, the online
                // spelling kept.
                java.util.Set<String> names = new java.util.TreeSet<>(String.CASE_INSENSITIVE_ORDER);
                names.addAll(online);
                if (rows != null) for (JsonElement element : rows) {
                    if (element.isJsonObject() && element.getAsJsonObject().has("username")) {
                        names.add(element.getAsJsonObject().get("username").getAsString());
                    }
                }
                return names;
            })
            .thenCompose(names -> net.minecraft.class_2172.method_9265(names, builder));
    }

    /**
     * Names must be 1 to 16 letters, digits or underscores; anything else shows the help instead
     * of sending. Duplicate requests are cut off by pendingInvitations, and the active community
     * id is fetched before inviteMember is called.
     */
    private static int invitePlayer(FabricClientCommandSource source, String pseudo) {
        if (!pseudo.matches("[A-Za-z0-9_]{1,16}")) return inviteHelp(source);
        // Example: "Steve" and "STEVE" share the key "steve", so the second returns 0 while the
        // first is pending.
        String key = pseudo.toLowerCase(java.util.Locale.ROOT);
        if (!pendingInvitations.add(key)) return 0;
        net.velneza.community.CommunityApiClient api = CommunityManager.get().getApi();
        api.fetchActiveCommunity()
            .thenCompose(active -> {
                String id = active == null || !active.has("community_id") || active.get("community_id").isJsonNull()
                    ? "" : active.get("community_id").getAsString();
                if (id.isBlank()) {
                    // A missing active community becomes a failed future carrying the code
                    // inviteError looks for, so it is reported through the same path as server
                    // errors.
                    return CompletableFuture.failedFuture(new IllegalStateException("community_no_active"));
                }
                return api.inviteMember(id, pseudo);
            })
            .whenComplete((result, error) -> net.minecraft.class_310.method_1551().execute(() -> {
                // The name is released before either reply, whether the request succeeded or
                // failed, so the user can retry at once.
                pendingInvitations.remove(key);
                // Success also needs an "id" in the response; an answer without one goes to the
                // error branch with a null error.
                if (error == null && result != null && result.has("id")) {
                    source.sendFeedback(net.minecraft.class_2561.method_43470(
                        tr("§d[COMM] §aInvitation envoyée à §f", "§d[COMM] §aInvitation sent to §f") + pseudo
                        + tr("§7 (valable 24 h).", "§7 (valid for 24 hours).")
                    ));
                } else {
                    source.sendError(net.minecraft.class_2561.method_43470("§d[COMM] §c" + inviteError(error)));
                }
            }));
        return 1;
    }

    /**
     * Walks to the innermost cause and matches its message against known codes; the first code
     * contained wins. Example: a CompletionException wrapping
     * IllegalStateException("community_no_active") maps to the "no active community" text. A null
     * error gives "community_network_error", and unknown codes are shown raw after a generic
     * prefix.
     */
    private static String inviteError(Throwable error) {
        Throwable cause = error;
        while (cause != null && cause.getCause() != null) cause = cause.getCause();
        // String.valueOf turns a null message into "null", so the contains checks below never see
        // a null.
        String code = cause == null ? "community_network_error" : String.valueOf(cause.getMessage());
        if (code.contains("community_no_active")) {
            return tr("Aucune communauté active. Utilisez /community active.", "No active community. Use /community active.");
        }
        if (code.contains("community_invite_forbidden")) {
            return tr("Seuls le chef, l’adjoint ou le responsable peuvent inviter.", "Only the leader, deputy or manager can invite.");
        }
        if (code.contains("already_community_member")) {
            return tr("Ce joueur est déjà membre.", "This player is already a member.");
        }
        if (code.contains("community_invite_pending")) {
            return tr("Une invitation est déjà en attente pour ce joueur.", "An invitation is already pending for this player.");
        }
        if (code.contains("community_full")) {
            return tr("La communauté est pleine.", "The community is full.");
        }
        if (code.contains("player_not_found")) {
            return tr("Joueur introuvable. Vérifiez son pseudo.", "Player not found. Check their name.");
        }
        return tr("Invitation impossible : ", "Could not send invitation: ") + code;
    }

    /**
     * Resolves the target against the cached communities. A match is selected and, when a channel
     * is named, that channel is switched using the cached list. An ambiguous match is reported.
     * With no match the target is taken as a channel name in the current channel list, which needs
     * an active community.
     */
    private static void executeSwitch(String target, String channelName) {
        CommunityManager manager = CommunityManager.get();
        net.minecraft.class_310 client = net.minecraft.class_310.method_1551();
        if (client.field_1724 == null) return;

        // Only the in-memory community list is searched, so communities not yet loaded cannot be
        // switched to here.
        var resolved = net.velneza.community.CommunitySelectionResolver.resolve(manager.getMyCommunities(), target);
        var targetComm = resolved.community();

        if (targetComm != null) {
            manager.selectActiveCommunity(targetComm).whenComplete((selected, error) -> client.execute(() -> {
                if (error != null) {
                    client.field_1724.method_7353(net.minecraft.class_2561.method_43470(
                        tr("§d[COMM] §cSélection refusée ou session expirée.", "§d[COMM] §cSelection refused or session expired.")
                    ), false);
                    return;
                }
                client.field_1724.method_7353(net.minecraft.class_2561.method_43470(tr("§d[COMM] §7Communauté active : §f", "§d[COMM] §7Active community: §f") + selected.name), false);

                if (channelName == null) {
                    return;
                }

                // Channels come from the cache of the community just selected, matched by name
                // ignoring case, not from the current channel list.
                java.util.List<net.velneza.community.model.ChatChannel> chans = manager.getCommunityChannelsCache().get(targetComm.id);
                if (chans != null) {
                    net.velneza.community.model.ChatChannel targetChan = chans.stream()
                        .filter(ch -> ch.name.equalsIgnoreCase(channelName))
                        .findFirst()
                        .orElse(null);

                    if (targetChan != null) {
                        manager.switchChannel(targetChan);
                        client.field_1724.method_7353(net.minecraft.class_2561.method_43470("§d[COMM] §7Canal sélectionné : §f#" + targetChan.name), false);
                    } else {
                        client.field_1724.method_7353(net.minecraft.class_2561.method_43470("§d[COMM] §cCanal introuvable dans cette communauté : " + channelName), false);
                    }
                } else {
                    // When that community's channels are not cached, only a loading message is
                    // printed; this call does not switch the channel.
                    client.field_1724.method_7353(net.minecraft.class_2561.method_43470("§d[COMM] §7Chargement du canal §f#" + channelName + " §7en cours..."), false);
                }
            }));
        } else if (resolved.ambiguous()) {
            client.field_1724.method_7353(net.minecraft.class_2561.method_43470(
                tr("§d[COMM] §cNom ambigu : utilisez le tag ou l’identifiant.", "§d[COMM] §cAmbiguous name: use the tag or ID.")
            ), false);
        } else {
            // The channel-name fallback requires an active community, because getChannels is
            // expected to hold its channels.
            if (manager.getActiveCommunity() == null) {
                client.field_1724.method_7353(net.minecraft.class_2561.method_43470("§d[COMM] §cVous n'avez pas de communauté active. Taper /cc switch <communauté> d'abord."), false);
                return;
            }

            net.velneza.community.model.ChatChannel targetChan = manager.getChannels().stream()
                .filter(ch -> ch.name.equalsIgnoreCase(target))
                .findFirst()
                .orElse(null);

            if (targetChan != null) {
                manager.switchChannel(targetChan);
                client.field_1724.method_7353(net.minecraft.class_2561.method_43470("§d[COMM] §7Canal sélectionné : §f#" + targetChan.name), false);
            } else {
                client.field_1724.method_7353(net.minecraft.class_2561.method_43470("§d[COMM] §cCommunauté ou canal introuvable : " + target), false);
            }
        }
    }

    /**
     * Prints every cached community with its id and its channels, marking the active community and
     * channel. It makes no network call: channels come from the per-community cache, and the
     * manager's current list is used for the active community when the cache has none.
     */
    private static void listChannels() {
        CommunityManager manager = CommunityManager.get();
        java.util.List<net.velneza.community.model.CommunityData> myComms = manager.getMyCommunities();
        net.minecraft.class_310 client = net.minecraft.class_310.method_1551();
        if (client.field_1724 == null) return;

        if (myComms.isEmpty()) {
            client.field_1724.method_7353(net.minecraft.class_2561.method_43470("§d[COMM] §cVous n'avez rejoint aucune communauté."), false);
            return;
        }

        client.field_1724.method_7353(net.minecraft.class_2561.method_43470("§d[COMM] §bCOMMUNAUTÉS ET CANAUX DISPONIBLES :"), false);

        for (net.velneza.community.model.CommunityData cd : myComms) {
            // Communities are compared by id, so a renamed community is still recognised as
            // active.
            boolean isActive = manager.getActiveCommunity() != null && cd.id.equals(manager.getActiveCommunity().id);
            String prefix = isActive ? " §a➤ §l" : "   §7";
            client.field_1724.method_7353(net.minecraft.class_2561.method_43470(prefix + cd.name + " §7(ID: " + cd.id + ")" + (isActive ? " §6[Active]" : "")), false);

            java.util.List<net.velneza.community.model.ChatChannel> chans = manager.getCommunityChannelsCache().get(cd.id);
            // Only the active community falls back to getChannels; other uncached communities show
            // the loading placeholder.
            if (chans == null && isActive) {
                chans = manager.getChannels();
            }

            if (chans != null) {
                for (net.velneza.community.model.ChatChannel ch : chans) {
                    // A channel is marked active only inside the active community and when its id
                    // equals the active channel's id.
                    boolean isChanActive = isActive && manager.getActiveChannel() != null && ch.id.equals(manager.getActiveChannel().id);
                    String bullet = ch.isSubChannel() ? "     └─ " : "    • ";
                    String chanColor = isChanActive ? "§b" : (isActive ? "§f" : "§7");
                    String activeSuffix = isChanActive ? " §6[Actif]" : "";
                    // Any non-null roleRequired marks the channel as private, whatever role it
                    // names.
                    String privateSuffix = ch.roleRequired != null ? " §8(Privé)" : "";
                    
                    client.field_1724.method_7353(net.minecraft.class_2561.method_43470("§7" + bullet + chanColor + "#" + ch.name + activeSuffix + privateSuffix), false);
                }
            } else {
                client.field_1724.method_7353(net.minecraft.class_2561.method_43470("    §8(Chargement des canaux...)"), false);
            }
        }
    }
}
