/*
 * Builds the client-side auction command trees with Brigadier: a user tree, and an admin tree that
 * only resolves when ClientAdminPermissions.canGlobalAdmin() is true. Each executor reads its
 * arguments and hands them to AuctionApi or AuctionManager along with a callback. On success the
 * callback invalidates the house-suggestion cache and refreshes auction state; on failure it
 * reports the server's error text. House-ID tab completion reads a lock-guarded cache of houses
 * fetched from the server, keyed by the authenticated player and reused for 5 s after a good fetch
 * or 2 s after a failed one. Completions asked for while a fetch is running share that fetch. The
 * short control commands act on the house chosen earlier with manage, while control <house_id>
 * names the house explicitly.
 */
package net.velneza.auction;

import com.google.gson.JsonObject;
import com.mojang.brigadier.arguments.IntegerArgumentType;
import com.mojang.brigadier.arguments.LongArgumentType;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.suggestion.Suggestions;
import com.mojang.brigadier.suggestion.SuggestionsBuilder;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.CompletableFuture;

import net.fabricmc.fabric.api.client.command.v2.ClientCommandManager;
import net.fabricmc.fabric.api.client.command.v2.FabricClientCommandSource;
import net.velneza.client.permissions.ClientAdminPermissions;
import net.velneza.client.session.SessionManager;
import net.velneza.npc.NpcRenderer;
import net.velneza.util.LanguageUtil;
import net.velneza.world.WorldObjectRenderer;
import net.minecraft.class_2172;
import net.minecraft.class_2561;
import net.minecraft.class_310;

public final class AuctionCommands {
    /**
     * Every member is static, so the private constructor only blocks instantiation.
     */
    private AuctionCommands() {}

    /**
     * Returns an unattached "auction" literal for a parent command to mount. A bare invocation and
     * "open" both open the browser. Each executor returns 1 once a request is dispatched, not once
     * the server accepts it.
     */
    public static LiteralArgumentBuilder<FabricClientCommandSource> buildUserSubcommand() {
        var root = ClientCommandManager.<FabricClientCommandSource>literal("auction")
                .executes(context -> {AuctionManager.openBrowser(); return 1;})
                .then(ClientCommandManager.literal("open").executes(context -> {AuctionManager.openBrowser(); return 1;}))
                .then(ClientCommandManager.literal("leave").executes(context -> {AuctionManager.leave(null); return 1;}))
                .then(ClientCommandManager.literal("bid")
                        .then(ClientCommandManager.argument("amount_pokedollar", LongArgumentType.longArg(1L, 1000000000000L))
                                .executes(context -> {
                                    // LongArgumentType.longArg(1, 1000000000000) makes Brigadier
                                    // reject amounts outside that range before this executor runs,
                                    // so zero, negative and oversized bids never reach
                                    // AuctionManager.bid.
                                    AuctionManager.bid(LongArgumentType.getLong(context, "amount_pokedollar"), null);
                                    return 1;
                                })))
                .then(ClientCommandManager.literal("manage")
                        .then(ClientCommandManager.argument("house_id", StringArgumentType.word())
                                .suggests((context, builder) -> suggestHouseIds(builder, HouseScope.MANAGED))
                                .executes(context -> openManage(StringArgumentType.getString(context, "house_id")))))
                .then(managerNode())
                .then(houseOwnerNode())
                .then(entityNode("npc"))
                .then(entityNode("board"))
                .then(controlNode())
                .then(ClientCommandManager.literal("community")
                        .then(ClientCommandManager.literal("create")
                                .then(ClientCommandManager.argument("house_id", StringArgumentType.word())
                                        .then(ClientCommandManager.argument("community_id", StringArgumentType.word())
                                                .executes(context -> createCommunity(StringArgumentType.getString(context, "house_id"), StringArgumentType.getString(context, "community_id"), "PRIMARY"))
                                                .then(ClientCommandManager.literal("primary")
                                                        .executes(context -> createCommunity(StringArgumentType.getString(context, "house_id"), StringArgumentType.getString(context, "community_id"), "PRIMARY")))
                                                .then(ClientCommandManager.literal("secondary")
                                                        .executes(context -> createCommunity(StringArgumentType.getString(context, "house_id"), StringArgumentType.getString(context, "community_id"), "SECONDARY")))))))
                ;
        // The short controls are attached through the root variable after the chain is built. They
        // carry no house argument and resolve the house through shortAction.
        root.then(shortControl("start", null, false));
        root.then(shortControl("next", null, false));
        // skip is built by hand rather than with shortControl because it needs a second executor
        // for "skip confirm", which passes confirm as true.
        root.then(ClientCommandManager.literal("skip")
                .executes(context -> shortAction("skip", null, false))
                .then(ClientCommandManager.literal("confirm").executes(context -> shortAction("skip", null, true))));
        root.then(shortControl("end", null, false));
        // The rank is bounded to 1..3 by the argument type, so out-of-range ranks fail at parse
        // time.
        root.then(ClientCommandManager.literal("award")
                .then(ClientCommandManager.argument("rank", IntegerArgumentType.integer(1, 3))
                        .executes(context -> shortAction("award", IntegerArgumentType.getInteger(context, "rank"), false))));
        return root;
    }

    /**
     * The requires predicate is checked against the current permission state each time the tree is
     * evaluated. The whole admin subtree, including its npc and board nodes, is unavailable unless
     * canGlobalAdmin() returns true.
     */
    public static LiteralArgumentBuilder<FabricClientCommandSource> buildAdminSubcommand() {
        return ClientCommandManager.<FabricClientCommandSource>literal("auction")
                .requires(source -> ClientAdminPermissions.canGlobalAdmin())
                .executes(context -> {AuctionAdminScreen.openDeferred(); return 1;})
                .then(ClientCommandManager.literal("menu").executes(context -> {AuctionAdminScreen.openDeferred(); return 1;}))
                .then(ClientCommandManager.literal("create")
                        .then(ClientCommandManager.argument("house_id", StringArgumentType.word())
                                .then(ClientCommandManager.argument("owner", StringArgumentType.word())
                                        .suggests((context, builder) -> suggestPlayers(builder))
                                        .executes(context -> {
                                            String id = StringArgumentType.getString(context, "house_id");
                                            String owner = StringArgumentType.getString(context, "owner");
                                            // The API call is asynchronous, so returning 1 only
                                            // means the request was sent; adminFeedback reports
                                            // the real outcome later.
                                            AuctionApi.createOfficial(id, owner, AuctionCommands::adminFeedback);
                                            return 1;
                                        }))))
                .then(ClientCommandManager.literal("transfer")
                        .then(ClientCommandManager.argument("house_id", StringArgumentType.word())
                                .suggests((context, builder) -> suggestHouseIds(builder, HouseScope.OFFICIAL_PRINCIPAL))
                                .then(ClientCommandManager.argument("owner", StringArgumentType.word())
                                        .suggests((context, builder) -> suggestPlayers(builder))
                                        .executes(context -> {
                                            // Completion for this argument lists only OFFICIAL
                                            // houses on which the player is principal or admin.
                                            AuctionApi.transferOfficial(StringArgumentType.getString(context, "house_id"), StringArgumentType.getString(context, "owner"), AuctionCommands::adminFeedback);
                                            return 1;
                                        }))))
                .then(ClientCommandManager.literal("delete")
                        .then(ClientCommandManager.argument("house_id", StringArgumentType.word())
                                .suggests((context, builder) -> suggestHouseIds(builder, HouseScope.PRINCIPAL))
                                .then(ClientCommandManager.argument("confirm", StringArgumentType.word())
                                        .suggests(AuctionCommands::suggestHouseConfirmation)
                                        .executes(context -> {
                                            String id = StringArgumentType.getString(context, "house_id");
                                            // Deletion needs the house ID typed twice, e.g.
                                            // "delete market market". "delete market Market" fails
                                            // because equals is case-sensitive, returns 0 and
                                            // sends no request.
                                            if (!id.equals(StringArgumentType.getString(context, "confirm"))) {
                                                context.getSource().sendError(class_2561.method_43470(LanguageUtil.isEnglish() ? "Confirmation must exactly match the house ID." : "La confirmation doit correspondre exactement à l’ID de maison."));
                                                return 0;
                                            }
                                            AuctionApi.deleteOfficial(id, AuctionCommands::adminFeedback);
                                            return 1;
                                        }))))
                .then(entityNode("npc"))
                .then(entityNode("board"))
                ;
    }

    /**
     * Builds "manager <house_id> add|remove <player>". Both leaves go through setManager and
     * differ only in the add flag.
     */
    private static LiteralArgumentBuilder<FabricClientCommandSource> managerNode() {
        return ClientCommandManager.<FabricClientCommandSource>literal("manager")
                .then(ClientCommandManager.argument("house_id", StringArgumentType.word())
                        .suggests((context, builder) -> suggestHouseIds(builder, HouseScope.MANAGED))
                        .then(ClientCommandManager.literal("add")
                                .then(ClientCommandManager.argument("player", StringArgumentType.word())
                                        .suggests((context, builder) -> suggestPlayers(builder))
                                        .executes(context -> setManager(context, true))))
                        .then(ClientCommandManager.literal("remove")
                                .then(ClientCommandManager.argument("player", StringArgumentType.word())
                                        .suggests((context, builder) -> suggestPlayers(builder))
                                        .executes(context -> setManager(context, false)))));
    }

    /**
     * Same shape as the admin transfer and delete nodes, but it calls transferOwned and
     * deleteOwned and has no requires check, so it is offered in the user tree.
     */
    private static LiteralArgumentBuilder<FabricClientCommandSource> houseOwnerNode() {
        return ClientCommandManager.<FabricClientCommandSource>literal("house")
                .then(ClientCommandManager.literal("transfer")
                        .then(ClientCommandManager.argument("house_id", StringArgumentType.word())
                                .suggests((context, builder) -> suggestHouseIds(builder, HouseScope.OFFICIAL_PRINCIPAL))
                                .then(ClientCommandManager.argument("owner", StringArgumentType.word())
                                        .suggests((context, builder) -> suggestPlayers(builder))
                                        .executes(context -> {
                                            String house = StringArgumentType.getString(context, "house_id");
                                            AuctionApi.transferOwned(house, StringArgumentType.getString(context, "owner"), AuctionCommands::adminFeedback);
                                            return 1;
                                        }))))
                .then(ClientCommandManager.literal("delete")
                        .then(ClientCommandManager.argument("house_id", StringArgumentType.word())
                                .suggests((context, builder) -> suggestHouseIds(builder, HouseScope.PRINCIPAL))
                                .then(ClientCommandManager.argument("confirm", StringArgumentType.word())
                                        .suggests(AuctionCommands::suggestHouseConfirmation)
                                        .executes(context -> {
                                            String house = StringArgumentType.getString(context, "house_id");
                                            // Same typed-twice confirmation rule as the admin
                                            // delete, with the same case-sensitive comparison.
                                            if (!house.equals(StringArgumentType.getString(context, "confirm"))) {
                                                context.getSource().sendError(class_2561.method_43470(LanguageUtil.isEnglish() ? "Confirmation must exactly match the house ID." : "La confirmation doit correspondre exactement à l’ID de maison."));
                                                return 0;
                                            }
                                            AuctionApi.deleteOwned(house, AuctionCommands::adminFeedback);
                                            return 1;
                                        }))));
    }

    /**
     * Reads house_id and player from the context, so it only works under a node that defines both
     * arguments. A manager change can alter can_manage, which is why the suggestion cache is
     * invalidated and the managed list refreshed on success.
     */
    private static int setManager(CommandContext<FabricClientCommandSource> context, boolean add) {
        String house = StringArgumentType.getString(context, "house_id");
        String player = StringArgumentType.getString(context, "player");
        AuctionApi.setManager(house, player, add, response -> {
            if (AuctionManager.success(response)) {
                invalidateHouseSuggestions();
                AuctionManager.refreshManaged();
                AuctionManager.feedback(LanguageUtil.isEnglish() ? "§aAuction manager ACL updated." : "§aDroits du gestionnaire mis à jour.", false);
            } else AuctionManager.feedback(AuctionManager.errorText(error(response)), true);
        });
        return 1;
    }

    /**
     * Builds "<kind> <house_id> spawn|move|delete". Callers pass "npc" or "board", and both trees
     * mount both kinds.
     */
    private static LiteralArgumentBuilder<FabricClientCommandSource> entityNode(String kind) {
        return ClientCommandManager.<FabricClientCommandSource>literal(kind)
                .then(ClientCommandManager.argument("house_id", StringArgumentType.word())
                        .suggests((context, builder) -> suggestHouseIds(builder, HouseScope.MANAGED))
                        .then(entityAction(kind, "spawn"))
                        .then(entityAction(kind, "move"))
                        .then(entityAction(kind, "delete")));
    }

    private static LiteralArgumentBuilder<FabricClientCommandSource> entityAction(String kind, String action) {
        return ClientCommandManager.<FabricClientCommandSource>literal(action).executes(context -> {
            String house = StringArgumentType.getString(context, "house_id");
            // The player's current position is sent with every action, including delete. On
            // success the response snapshot is applied before the world objects are refreshed and
            // the NPC renderer cache is cleared, so the redraw sees the updated state.
            AuctionApi.entity(house, kind, action, AuctionApi.currentPosition(), response -> {
                if (AuctionManager.success(response)) {
                    invalidateHouseSuggestions();
                    JsonResponse.applySnapshot(response);
                    AuctionManager.feedback(LanguageUtil.isEnglish() ? "§aAuction entity updated." : "§aEntité d’enchère mise à jour.", false);
                    WorldObjectRenderer.superRefresh();
                    NpcRenderer.clearRendererCache();
                } else AuctionManager.feedback(AuctionManager.errorText(error(response)), true);
            });
            return 1;
        });
    }

    /**
     * Builds the explicit-house form "control <house_id> start|next|skip [confirm]|end|award
     * <rank>". It reaches the same control path as the short forms.
     */
    private static LiteralArgumentBuilder<FabricClientCommandSource> controlNode() {
        return ClientCommandManager.<FabricClientCommandSource>literal("control")
                .then(ClientCommandManager.argument("house_id", StringArgumentType.word())
                        .suggests((context, builder) -> suggestHouseIds(builder, HouseScope.MANAGED))
                        .then(longControl("start", null, false))
                        .then(longControl("next", null, false))
                        .then(ClientCommandManager.literal("skip")
                                .executes(context -> {control(StringArgumentType.getString(context, "house_id"), "skip", null, false); return 1;})
                                .then(ClientCommandManager.literal("confirm").executes(context -> {control(StringArgumentType.getString(context, "house_id"), "skip", null, true); return 1;})))
                        .then(longControl("end", null, false))
                        .then(ClientCommandManager.literal("award")
                                .then(ClientCommandManager.argument("rank", IntegerArgumentType.integer(1, 3))
                                        .executes(context -> {control(StringArgumentType.getString(context, "house_id"), "award", IntegerArgumentType.getInteger(context, "rank"), false); return 1;}))));
    }

    /**
     * rank and confirm are fixed when the node is built; every caller in this class passes null
     * and false. house_id is read from the context, so this node must sit under a house_id
     * argument.
     */
    private static LiteralArgumentBuilder<FabricClientCommandSource> longControl(String action, Integer rank, boolean confirm) {
        return ClientCommandManager.<FabricClientCommandSource>literal(action).executes(context -> {
            control(StringArgumentType.getString(context, "house_id"), action, rank, confirm);
            return 1;
        });
    }

    /**
     * The short variant has no house argument; shortAction resolves the target house when the
     * command runs.
     */
    private static LiteralArgumentBuilder<FabricClientCommandSource> shortControl(String action, Integer rank, boolean confirm) {
        return ClientCommandManager.<FabricClientCommandSource>literal(action).executes(context -> shortAction(action, rank, confirm));
    }

    private static int shortAction(String action, Integer rank, boolean confirm) {
        String house = AuctionManager.selectedManagedHouseId();
        // A blank selection means no house was chosen with manage. The command then prints a hint
        // and returns 0 without sending anything.
        if (house.isBlank()) {
            AuctionManager.feedback(LanguageUtil.isEnglish() ? "§cOpen /velneza auction manage <house_id> first." : "§cOuvrez d’abord /velneza auction manage <house_id>.", true);
            return 0;
        }
        control(house, action, rank, confirm);
        return 1;
    }

    /**
     * On success the cache is invalidated, because suggestion tooltips show session status. The
     * house is then refreshed with a no-op callback, so only the refresh's side effects on
     * AuctionManager matter.
     */
    private static void control(String house, String action, Integer rank, boolean confirm) {
        AuctionManager.control(house, action, rank, confirm, ok -> {
            if (ok) {
                invalidateHouseSuggestions();
                AuctionManager.refreshManagedHouse(house, ignored -> {});
            }
        });
    }

    /**
     * The house is selected before its refresh result arrives, so the selection stays in place
     * even when the refresh returns null. A null result is reported as AUCTION_MANAGE_FORBIDDEN;
     * any other result opens AuctionManageScreen for that house.
     */
    private static int openManage(String house) {
        AuctionManager.selectManagedHouse(house);
        AuctionManager.refreshManagedHouse(house, raw -> {
            if (raw == null) AuctionManager.feedback(AuctionManager.errorText("AUCTION_MANAGE_FORBIDDEN"), true);
            else class_310.method_1551().method_1507(new AuctionManageScreen(house));
        });
        return 1;
    }

    /**
     * The slot is "PRIMARY" when omitted or given as "primary", and "SECONDARY" for "secondary".
     * The French and English display names are fixed strings. Success refreshes both the full list
     * and the managed list, because the new house belongs in both.
     */
    private static int createCommunity(String house, String community, String slot) {
        AuctionApi.createCommunity(house, community, slot, "Enchères communautaires", "Community Auctions", response -> {
            if (AuctionManager.success(response)) {
                invalidateHouseSuggestions();
                AuctionManager.refreshAll();
                AuctionManager.refreshManaged();
                AuctionManager.feedback(LanguageUtil.isEnglish() ? "§aCommunity auction house created." : "§aMaison d’enchères communautaire créée.", false);
            } else AuctionManager.feedback(AuctionManager.errorText(error(response)), true);
        });
        return 1;
    }

    /**
     * Selects which cached houses a house_id completion offers; see HouseSuggestion.supports.
     */
    enum HouseScope { MANAGED, PRINCIPAL, OFFICIAL_PRINCIPAL }

    record HouseSuggestion(
            String id, String kind, String nameFr, String nameEn,
            boolean enabled, boolean npcPlaced, boolean boardPlaced,
            boolean canManage, boolean canPrincipal, boolean canAdmin,
            String sessionStatus) {
        /**
         * MANAGED needs canManage. PRINCIPAL needs canPrincipal or canAdmin. OFFICIAL_PRINCIPAL
         * also needs a kind equal to "OFFICIAL" ignoring case, so a community house never appears
         * in the transfer completions.
         */
        boolean supports(HouseScope scope) {
            return switch (scope) {
                case MANAGED -> canManage;
                case PRINCIPAL -> canPrincipal || canAdmin;
                case OFFICIAL_PRINCIPAL -> "OFFICIAL".equalsIgnoreCase(kind) && (canPrincipal || canAdmin);
            };
        }

        /**
         * Uses the name in the current language, then the other language, then the ID. Example:
         * english with nameEn "" and nameFr "Marché" gives "Marché"; with both blank it gives the
         * ID.
         */
        String name(boolean english) {
            String preferred = english ? nameEn : nameFr;
            String fallback = english ? nameFr : nameEn;
            return preferred != null && !preferred.isBlank() ? preferred : fallback != null && !fallback.isBlank() ? fallback : id;
        }
    }

    /**
     * Guards the cache fields as a group. volatile alone would not make the check-then-update
     * sequences in loadHouseSuggestions atomic.
     */
    private static final Object HOUSE_SUGGEST_LOCK = new Object();
    /**
     * The last list fetched successfully for houseSuggestActor; it is immutable and empty after a
     * reset.
     */
    private static volatile List<HouseSuggestion> houseSuggestions = List.of();
    /**
     * The fetch currently in flight, or null. It is compared by identity so that completions of
     * stale fetches are ignored.
     */
    private static volatile CompletableFuture<List<HouseSuggestion>> houseSuggestRequest;
    /**
     * Wall-clock time in milliseconds until which houseSuggestions is reused; 0 forces a fetch on
     * the next lookup.
     */
    private static volatile long houseSuggestExpiresAt;
    /**
     * The actor the cache belongs to; a different actor clears everything.
     */
    private static volatile String houseSuggestActor = "";

    /**
     * handle runs whether or not the list loaded. houses is null only when a caller joined an
     * in-flight fetch that then failed, and in that case no suggestions are offered.
     */
    private static CompletableFuture<Suggestions> suggestHouseIds(SuggestionsBuilder builder, HouseScope scope) {
        return loadHouseSuggestions().handle((houses, failure) -> {
            String remaining = builder.getRemainingLowerCase();
            boolean english = LanguageUtil.isEnglish();
            if (houses != null) for (HouseSuggestion house : houses) {
                if (!house.supports(scope)) continue;
                String searchable = (house.id + " " + house.kind + " " + house.nameFr + " " + house.nameEn + " " + house.sessionStatus).toLowerCase(Locale.ROOT);
                // A house matches when the typed text appears anywhere in its ID, kind, names or
                // session status. Typing "off" therefore matches both an ID starting with "off"
                // and any house whose kind is OFFICIAL.
                if (!remaining.isBlank() && !house.id.toLowerCase(Locale.ROOT).startsWith(remaining) && !searchable.contains(remaining)) continue;
                // Any kind other than OFFICIAL, including an empty one, is labelled Community.
                String kind = "OFFICIAL".equalsIgnoreCase(house.kind) ? (english ? "Official" : "Officielle") : (english ? "Community" : "Communautaire");
                // A disabled house shows "disabled" even when it has a session; an enabled house
                // with a blank status shows "no session".
                String state = !house.enabled ? (english ? "disabled" : "désactivée") :
                        (house.sessionStatus == null || house.sessionStatus.isBlank() ? (english ? "no session" : "aucune session") : house.sessionStatus);
                String entities = (english ? "NPC " : "PNJ ") + (house.npcPlaced ? "✓" : "—") + " • " +
                        (english ? "Board " : "Panneau ") + (house.boardPlaced ? "✓" : "—");
                // The inserted text is only the ID; the tooltip reads, for example, "Grand Market
                // • Official • no session • NPC ✓ • Board —".
                builder.suggest(house.id, class_2561.method_43470(house.name(english) + " • " + kind + " • " + state + " • " + entities));
            }
            return builder.build();
        });
    }

    /**
     * Returns the cached list while it is fresh, otherwise joins or starts a single server fetch.
     * All cache state is read and written under HOUSE_SUGGEST_LOCK.
     */
    private static CompletableFuture<List<HouseSuggestion>> loadHouseSuggestions() {
        // String.valueOf turns a null UUID into "null", so the unauthenticated state gets its own
        // cache key instead of throwing.
        String actor = String.valueOf(SessionManager.getAuthenticatedPlayerUuid());
        long now = System.currentTimeMillis();
        synchronized (HOUSE_SUGGEST_LOCK) {
            // Switching actor drops the list and orphans any in-flight fetch; that fetch's
            // completion later fails the identity check and writes nothing.
            if (!actor.equals(houseSuggestActor)) {
                houseSuggestions = List.of();
                houseSuggestExpiresAt = 0L;
                houseSuggestRequest = null;
                houseSuggestActor = actor;
            }
            if (now < houseSuggestExpiresAt) return CompletableFuture.completedFuture(houseSuggestions);
            // Completions asked for during a fetch share its future rather than issuing duplicate
            // requests.
            if (houseSuggestRequest != null && !houseSuggestRequest.isDone()) return houseSuggestRequest;
            CompletableFuture<List<HouseSuggestion>> request = new CompletableFuture<>();
            houseSuggestRequest = request;
            AuctionApi.managedHouses(response -> {
                try {
                    // A failed response completes the request exceptionally, carrying the server's
                    // error string, and is handled in whenComplete below.
                    if (!AuctionManager.success(response)) throw new IllegalStateException(jsonString(response, "error"));
                    var rows = response.has("houses") && response.get("houses").isJsonArray()
                            ? response.getAsJsonArray("houses") : new com.google.gson.JsonArray();
                    List<HouseSuggestion> fresh = new ArrayList<>();
                    for (var element : rows) {
                        // break rather than continue: the first non-object element, or reaching
                        // 200 houses, ends the scan and drops every later row.
                        if (!element.isJsonObject() || fresh.size() >= 200) break;
                        var row = element.getAsJsonObject();
                        String id = jsonString(row, "house_id");
                        // Rows without an ID are skipped and do not count toward the 200 limit.
                        if (id.isBlank()) continue;
                        // Each row is also pushed into AuctionManager, so fetching suggestions
                        // also refreshes auction state.
                        AuctionManager.applySnapshot(row);
                        // Absent flags default permissively: can_manage to true, can_admin to the
                        // local global-admin flag, and can_principal to can_manage or can_admin.
                        boolean canManage = jsonBoolean(row, "can_manage", true);
                        boolean canAdmin = jsonBoolean(row, "can_admin", ClientAdminPermissions.canGlobalAdmin());
                        boolean canPrincipal = jsonBoolean(row, "can_principal", canManage || canAdmin);
                        // session may be null; jsonString then returns "", which is shown as "no
                        // session".
                        var session = jsonObject(row, "session");
                        fresh.add(new HouseSuggestion(id, jsonString(row, "kind"),
                                jsonString(row, "display_name_fr"), jsonString(row, "display_name_en"),
                                jsonBoolean(row, "enabled", false), !jsonString(row, "npc_id").isBlank(),
                                !jsonString(row, "board_id").isBlank(), canManage, canPrincipal, canAdmin,
                                jsonString(session, "status")));
                    }
                    // List.copyOf makes the cached list immutable, so sharing it between
                    // completions is harmless.
                    request.complete(List.copyOf(fresh));
                } catch (Exception e) {
                    request.completeExceptionally(e);
                }
            });
            // Registered while the lock is held. If the API callback has already completed the
            // request on this thread, this handler runs at once, and that works only because
            // synchronized is reentrant.
            request.whenComplete((fresh, failure) -> {
                synchronized (HOUSE_SUGGEST_LOCK) {
                    // Ignores a fetch that was replaced or orphaned by an actor change, so it
                    // cannot overwrite the newer state.
                    if (request != houseSuggestRequest) return;
                    // Success for the same actor caches the rows for 5 s. Any other outcome keeps
                    // the old list and delays the next fetch by only 2 s, so a failing server is
                    // retried at most about every two seconds.
                    if (failure == null && fresh != null && actor.equals(houseSuggestActor)) {
                        houseSuggestions = fresh;
                        houseSuggestExpiresAt = System.currentTimeMillis() + 5_000L;
                    } else houseSuggestExpiresAt = System.currentTimeMillis() + 2_000L;
                    houseSuggestRequest = null;
                }
            });
            // Callers that started this fetch fall back to the cached list on failure; callers
            // that joined at the in-flight check get the raw future instead.
            return request.exceptionally(failure -> houseSuggestions);
        }
    }

    /**
     * Offers exactly the house_id already typed, so the delete confirmation can be tab-completed.
     * If that argument cannot be read yet, it returns an empty suggestion set.
     */
    private static CompletableFuture<Suggestions> suggestHouseConfirmation(
            CommandContext<FabricClientCommandSource> context, SuggestionsBuilder builder) {
        try {
            return class_2172.method_9265(java.util.List.of(StringArgumentType.getString(context, "house_id")), builder);
        } catch (Exception ignored) {
            return builder.buildFuture();
        }
    }

    /**
     * Only clears the expiry: the current list stays readable, and a fetch already in flight is
     * still shared by the next lookup.
     */
    static void invalidateHouseSuggestions() {
        synchronized (HOUSE_SUGGEST_LOCK) {
            houseSuggestExpiresAt = 0L;
        }
    }

    /**
     * Returns "" for a null object, a missing key, a JSON null, or a value that getAsString cannot
     * convert, such as an array.
     */
    private static String jsonString(JsonObject object, String key) {
        try { return object != null && object.has(key) && !object.get(key).isJsonNull()
                ? object.get(key).getAsString() : ""; }
        catch (Exception ignored) { return ""; }
    }

    /**
     * Returns the fallback in the same missing, null or unconvertible cases, so callers choose the
     * default for absent permission flags.
     */
    private static boolean jsonBoolean(JsonObject object, String key, boolean fallback) {
        try { return object != null && object.has(key) && !object.get(key).isJsonNull()
                ? object.get(key).getAsBoolean() : fallback; }
        catch (Exception ignored) { return fallback; }
    }

    /**
     * Returns null unless the key holds a JSON object; jsonString accepts that null.
     */
    private static JsonObject jsonObject(JsonObject object, String key) {
        try { return object != null && object.has(key) && object.get(key).isJsonObject()
                ? object.getAsJsonObject(key) : null; }
        catch (Exception ignored) { return null; }
    }

    private static CompletableFuture<Suggestions> suggestPlayers(SuggestionsBuilder builder) {
        class_310 client = class_310.method_1551();
        // When method_1562() returns null, no players are suggested.
        if (client.method_1562() == null) return builder.buildFuture();
        return class_2172.method_9265(client.method_1562().method_2880().stream()
                .map(entry -> entry.method_2966().getName()).toList(), builder);
    }

    /**
     * Shared by the admin commands and the owner's house commands. Success invalidates the cache
     * and refreshes both house lists, because creation, transfer and deletion change both.
     */
    private static void adminFeedback(com.google.gson.JsonObject response) {
        if (AuctionManager.success(response)) {
            invalidateHouseSuggestions();
            AuctionManager.refreshAll(); AuctionManager.refreshManaged();
            AuctionManager.feedback(LanguageUtil.isEnglish() ? "§aAuction admin action completed." : "§aAction admin d’enchère effectuée.", false);
        } else AuctionManager.feedback(AuctionManager.errorText(error(response)), true);
    }

    /**
     * Returns "" when there is no error field or it is not a string; AuctionManager.errorText
     * receives that value unchanged.
     */
    private static String error(com.google.gson.JsonObject response) {
        try { return response.has("error") ? response.get("error").getAsString() : ""; } catch (Exception ignored) { return ""; }
    }

    private static final class JsonResponse {
        static void applySnapshot(com.google.gson.JsonObject response) {
            // Applies only a nested snapshot object. Any exception is swallowed, so a malformed
            // snapshot cannot stop the renderer refresh and feedback that follow it in
            // entityAction.
            try { if (response.has("snapshot") && response.get("snapshot").isJsonObject()) AuctionManager.applySnapshot(response.getAsJsonObject("snapshot")); } catch (Exception ignored) {}
        }
    }
}
