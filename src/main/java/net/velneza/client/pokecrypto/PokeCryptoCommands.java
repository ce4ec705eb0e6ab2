/*
 * Registers the client-side "pokecrypto" command tree for players and builds a separate
 * global-admin branch that a caller attaches under its own parent. Each executed command either
 * opens a screen through openScreenDeferred, which waits for a class_408 screen to go away first,
 * or calls ItemBackendClient asynchronously and reports the outcome through feedback, which picks
 * French or English text at send time. Suggestions for review ids, launch round ids and community
 * targets come from three parallel caches. Each cache has its own lock, is keyed by the
 * authenticated player's UUID, expires after a few seconds and shares one in-flight request among
 * concurrent lookups. Commands that change rounds or reviews reset the matching cache's expiry so
 * the next suggestion lookup refetches.
 */
package net.velneza.client.pokecrypto;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.arguments.DoubleArgumentType;
import com.mojang.brigadier.arguments.IntegerArgumentType;
import com.mojang.brigadier.arguments.LongArgumentType;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.suggestion.Suggestions;
import com.mojang.brigadier.suggestion.SuggestionsBuilder;

import java.time.Instant;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import net.fabricmc.fabric.api.client.command.v2.ClientCommandManager;
import net.fabricmc.fabric.api.client.command.v2.FabricClientCommandSource;
import net.velneza.client.permissions.ClientAdminPermissions;
import net.velneza.client.session.SessionManager;
import net.velneza.community.CommunityApiClient;
import net.velneza.config.VelneZaConfig;
import net.velneza.items.ItemBackendClient;
import net.velneza.items.ItemManager;
import net.velneza.util.LanguageUtil;
import net.minecraft.class_2561;
import net.minecraft.class_310;
import net.minecraft.class_408;
import net.minecraft.class_437;
import net.minecraft.class_640;

/**
 * Holds only static members, so all state lives in the static cache fields and every handler is
 * reached through the command lambdas built below.
 */
public class PokeCryptoCommands {
    /**
     * Guards the four review-suggestion fields below as one unit: the cached rows, the in-flight
     * request, the expiry time in epoch milliseconds and the actor string the cache belongs to.
     * Every multi-field update in loadReviewSuggestions, in its completion callback and in
     * invalidateReviewSuggestions takes this lock.
     */
    private static final Object REVIEW_SUGGEST_LOCK = new Object();
    /**
     * Starts empty. It is replaced by an immutable copy after a successful fetch and reset to
     * empty when the actor changes; it is also the fallback list returned when a fetch fails.
     */
    private static volatile List<ReviewSuggestion> reviewSuggestions = List.of();
    private static volatile CompletableFuture<List<ReviewSuggestion>> reviewSuggestRequest;
    /**
     * Compared against System.currentTimeMillis(); the initial 0 means the first lookup always
     * starts a fetch.
     */
    private static volatile long reviewSuggestExpiresAt;
    /**
     * String form of SessionManager.getAuthenticatedPlayerUuid(); String.valueOf turns a null
     * result into "null", so even a missing session counts as a distinct actor. Starting at ""
     * makes the first lookup take the reset branch, which is harmless on an empty cache.
     */
    private static volatile String reviewSuggestActor = "";

    /**
     * Same four-field layout and locking rules as the review cache, for launch round ids; a
     * successful fetch stays fresh for 5 seconds.
     */
    private static final Object LAUNCH_SUGGEST_LOCK = new Object();
    private static volatile List<LaunchRoundSuggestion> launchRoundSuggestions = List.of();
    private static volatile CompletableFuture<List<LaunchRoundSuggestion>> launchSuggestRequest;
    private static volatile long launchSuggestExpiresAt;
    private static volatile String launchSuggestActor = "";

    /**
     * Same four-field layout and locking rules as the review cache, for community targets; a
     * successful fetch stays fresh for 10 seconds.
     */
    private static final Object COMMUNITY_LWRC_SUGGEST_LOCK = new Object();
    private static volatile List<CommunityLwrcSuggestion> communityLwrcSuggestions = List.of();
    private static volatile CompletableFuture<List<CommunityLwrcSuggestion>> communityLwrcSuggestRequest;
    private static volatile long communityLwrcSuggestExpiresAt;
    private static volatile String communityLwrcSuggestActor = "";

    /**
     * Builds the player command tree. Every executes lambda returns 1 whatever the outcome,
     * because the real work happens later in backend callbacks or in a deferred screen open, so
     * the result can't reflect success. The bare command and "menu" both end in openPlayerMenu,
     * and the "banker" literal is offered only while ItemManager reports the player as a banker.
     */
    public static void register(CommandDispatcher<FabricClientCommandSource> dispatcher) {
        dispatcher.register(ClientCommandManager.literal("pokecrypto")
            .executes(context -> {
                openPlayerMenu();
                return 1;
            })
            .then(ClientCommandManager.literal("bal")
                .executes(context -> {
                    // A null pseudo selects the own-wallet branch of showBalance, which refreshes
                    // both the market price and the wallet.
                    showBalance(context.getSource(), null);
                    return 1;
                })
                .then(ClientCommandManager.argument("pseudo", StringArgumentType.string())
                    .executes(context -> {
                        String pseudo = StringArgumentType.getString(context, "pseudo");
                        showBalance(context.getSource(), pseudo);
                        return 1;
                    })))
            .then(ClientCommandManager.literal("menu")
                .executes(context -> {
                    openPlayerMenu();
                    return 1;
                }))
            .then(ClientCommandManager.literal("banker")
                .requires(source -> ItemManager.get().isBanker())
                .executes(context -> {
                    // The banker screen is built around a new PokeCryptoScreen instance before the
                    // deferred open.
                    openScreenDeferred(new PokeCryptoBankerScreen(new PokeCryptoScreen()));
                    return 1;
                }))
            .then(ClientCommandManager.literal("send")
                .then(ClientCommandManager.argument("pseudo", StringArgumentType.string())
                    .then(ClientCommandManager.argument("amount", DoubleArgumentType.doubleArg(0.0001))
                        .executes(context -> {
                            String pseudo = StringArgumentType.getString(context, "pseudo");
                            double amount = DoubleArgumentType.getDouble(context, "amount");
                            sendCrypto(context.getSource(), pseudo, amount);
                            return 1;
                        }))))
            .then(ClientCommandManager.literal("depot")
                .then(ClientCommandManager.argument("amount", DoubleArgumentType.doubleArg(5000.0))
                    .executes(context -> {
                        handleDepot(context.getSource(), DoubleArgumentType.getDouble(context, "amount"));
                        return 1;
                    })))
            .then(ClientCommandManager.literal("retrait")
                .then(ClientCommandManager.argument("amount", DoubleArgumentType.doubleArg(15000.0))
                    .executes(context -> {
                        handleRetrait(context.getSource(), DoubleArgumentType.getDouble(context, "amount"));
                        return 1;
                    }))));
    }

    /**
     * Returns the admin branch instead of registering it, so the caller decides where it hangs.
     * The requires check on canGlobalAdmin hides the whole branch and all of its children when it
     * is false. Many actions exist under an English and a French literal that reach the same
     * handler, and the ones that move funds or change roles for several players need a trailing
     * confirm literal, so a partly typed command never runs them.
     */
    public static LiteralArgumentBuilder<FabricClientCommandSource> buildAdminSubcommand() {
        return ClientCommandManager.literal("pokecrypto")
            .requires(source -> ClientAdminPermissions.canGlobalAdmin())
            .then(ClientCommandManager.literal("menu")
                .executes(context -> openAdminMenu()))
            .then(ClientCommandManager.literal("banker")
                .then(ClientCommandManager.literal("add")
                    .then(ClientCommandManager.argument("player", StringArgumentType.word())
                        .suggests((context, builder) -> suggestOnlinePlayers(builder))
                        .executes(context -> updateBanker(context.getSource(),
                            StringArgumentType.getString(context, "player"), true))))
                .then(ClientCommandManager.literal("remove")
                    .then(ClientCommandManager.argument("player", StringArgumentType.word())
                        .suggests((context, builder) -> suggestOnlinePlayers(builder))
                        .executes(context -> updateBanker(context.getSource(),
                            StringArgumentType.getString(context, "player"), false))))
                .then(ClientCommandManager.literal("transfer")
                    .then(ClientCommandManager.argument("from", StringArgumentType.word())
                        .suggests((context, builder) -> suggestOnlinePlayers(builder))
                        .then(ClientCommandManager.argument("to", StringArgumentType.word())
                            .suggests((context, builder) -> suggestOnlinePlayers(builder))
                            .then(ClientCommandManager.literal("confirm")
                                .executes(context -> transferBankerCustody(context.getSource(),
                                    StringArgumentType.getString(context, "from"),
                                    StringArgumentType.getString(context, "to")))))))
                .then(ClientCommandManager.literal("list")
                    .executes(context -> listBankers(context.getSource()))))
            .then(ClientCommandManager.literal("review")
                .then(ClientCommandManager.literal("list").executes(context -> listReviews(context.getSource(), 1))
                    .then(ClientCommandManager.argument("page", IntegerArgumentType.integer(1))
                        .executes(context -> listReviews(context.getSource(),
                            IntegerArgumentType.getInteger(context, "page")))))
                .then(forceReviewNode("validate", "SETTLE"))
                .then(forceReviewNode("valider", "SETTLE"))
                .then(forceReviewNode("cancel", "CANCEL"))
                .then(forceReviewNode("annuler", "CANCEL")))
            .then(ClientCommandManager.literal("quest-rewards")
                .then(ClientCommandManager.literal("status")
                    .executes(context -> questRewardStatus(context.getSource())))
                .then(ClientCommandManager.literal("off")
                    .executes(context -> setQuestRewards(context.getSource(), false)))
                .then(ClientCommandManager.literal("on")
                    .executes(context -> setQuestRewards(context.getSource(), true)))
                .then(ClientCommandManager.literal("disable")
                    .executes(context -> setQuestRewards(context.getSource(), false)))
                .then(ClientCommandManager.literal("enable")
                    .executes(context -> setQuestRewards(context.getSource(), true))))
            .then(buildTreasuryCommand("treasury"))
            .then(buildTreasuryCommand("tresorerie"))
            .then(buildAdminLwrcCommand())
            .then(ClientCommandManager.literal("launch")
                .then(ClientCommandManager.literal("distribute")
                    .then(ClientCommandManager.argument("round_id", StringArgumentType.word())
                        .suggests((context, builder) -> suggestLaunchRoundIds(builder, LaunchAction.DISTRIBUTE))
                        .executes(context -> distributeLaunch(context.getSource(),
                            StringArgumentType.getString(context, "round_id")))))
                .then(ClientCommandManager.literal("test-create")
                    .then(ClientCommandManager.argument("supply_lwc", DoubleArgumentType.doubleArg(1.0, 10_000.0))
                        .executes(context -> createTestLaunch(context.getSource(),
                            DoubleArgumentType.getDouble(context, "supply_lwc")))))
                .then(ClientCommandManager.literal("force-finish")
                    .then(ClientCommandManager.argument("round_id", StringArgumentType.word())
                        .suggests((context, builder) -> suggestLaunchRoundIds(builder, LaunchAction.FORCE_FINISH))
                        .then(ClientCommandManager.literal("confirm")
                            .executes(context -> forceFinishLaunch(context.getSource(),
                                StringArgumentType.getString(context, "round_id"))))))
                .then(ClientCommandManager.literal("test-reset")
                    .then(ClientCommandManager.argument("round_id", StringArgumentType.word())
                        .suggests((context, builder) -> suggestLaunchRoundIds(builder, LaunchAction.TEST_RESET))
                        .then(ClientCommandManager.literal("confirm")
                            .executes(context -> resetTestLaunch(context.getSource(),
                                StringArgumentType.getString(context, "round_id")))))));
    }

    /**
     * Called twice, with "treasury" and "tresorerie", so two independent node trees with the same
     * handlers exist. The English "withdraw" path needs "confirm" and the French "retirer" path
     * needs "confirmer"; mixing them does not parse.
     */
    private static LiteralArgumentBuilder<FabricClientCommandSource> buildTreasuryCommand(String name) {
        return ClientCommandManager.literal(name)
            .then(ClientCommandManager.literal("status")
                .executes(context -> treasuryStatus(context.getSource())))
            .then(ClientCommandManager.literal("withdraw")
                .then(ClientCommandManager.argument("amount_pokedollar",
                        LongArgumentType.longArg(1, 1_000_000_000L))
                    .then(ClientCommandManager.literal("confirm")
                        .executes(context -> withdrawTreasury(context.getSource(),
                            LongArgumentType.getLong(context, "amount_pokedollar"))))))
            .then(ClientCommandManager.literal("retirer")
                .then(ClientCommandManager.argument("amount_pokedollar",
                        LongArgumentType.longArg(1, 1_000_000_000L))
                    .then(ClientCommandManager.literal("confirmer")
                        .executes(context -> withdrawTreasury(context.getSource(),
                            LongArgumentType.getLong(context, "amount_pokedollar"))))));
    }

    /**
     * give/donner grant LWRC to one player, and the community/communaute subtrees grant to a
     * community treasury. Amounts are bounded from 0.000001 to 1,000,000 by the parser.
     */
    private static LiteralArgumentBuilder<FabricClientCommandSource> buildAdminLwrcCommand() {
        return ClientCommandManager.literal("lwrc")
            .then(ClientCommandManager.literal("give")
                .then(ClientCommandManager.argument("player", StringArgumentType.word())
                    .suggests((context, builder) -> suggestOnlinePlayers(builder))
                    .then(ClientCommandManager.argument("amount", DoubleArgumentType.doubleArg(0.000001, 1_000_000.0))
                        .then(ClientCommandManager.literal("confirm")
                            .executes(context -> grantLwrc(context.getSource(),
                                StringArgumentType.getString(context, "player"),
                                DoubleArgumentType.getDouble(context, "amount")))))))
            .then(ClientCommandManager.literal("donner")
                .then(ClientCommandManager.argument("player", StringArgumentType.word())
                    .suggests((context, builder) -> suggestOnlinePlayers(builder))
                    .then(ClientCommandManager.argument("amount", DoubleArgumentType.doubleArg(0.000001, 1_000_000.0))
                        .then(ClientCommandManager.literal("confirmer")
                            .executes(context -> grantLwrc(context.getSource(),
                                StringArgumentType.getString(context, "player"),
                                DoubleArgumentType.getDouble(context, "amount")))))))
            .then(buildAdminCommunityLwrcCommand("community"))
            .then(buildAdminCommunityLwrcCommand("communaute"));
    }

    /**
     * Yields paths such as "community give … confirm" and "communaute donner … confirmer"; the
     * confirmation word follows the action word, not the community literal.
     */
    private static LiteralArgumentBuilder<FabricClientCommandSource> buildAdminCommunityLwrcCommand(String name) {
        return ClientCommandManager.literal(name)
            .then(buildAdminCommunityLwrcGrantAction("give", "confirm"))
            .then(buildAdminCommunityLwrcGrantAction("donner", "confirmer"));
    }

    /**
     * Builds "<action> <community> <amount> <confirmation>". The community argument uses string(),
     * so a name with spaces must be quoted, and suggestCommunityLwrcTargets escapes names that
     * need quoting so that a picked suggestion parses back.
     */
    private static LiteralArgumentBuilder<FabricClientCommandSource> buildAdminCommunityLwrcGrantAction(
            String action,
            String confirmation
    ) {
        return ClientCommandManager.literal(action)
            .then(ClientCommandManager.argument("community", StringArgumentType.string())
                .suggests((context, builder) -> suggestCommunityLwrcTargets(builder))
                .then(ClientCommandManager.argument("amount", DoubleArgumentType.doubleArg(0.000001, 1_000_000.0))
                    .then(ClientCommandManager.literal(confirmation)
                        .executes(context -> grantCommunityLwrc(context.getSource(),
                            StringArgumentType.getString(context, "community"),
                            DoubleArgumentType.getDouble(context, "amount"))))));
    }

    /**
     * The loader guarantees a non-blank id; name and tag come from jsonText and may be empty
     * strings.
     */
    private record CommunityLwrcSuggestion(String id, String name, String tag) {
    }

    /**
     * Uses handle rather than thenApply, so a load that ends in an error still yields a built,
     * possibly empty, suggestion set instead of a failed completion future.
     */
    private static CompletableFuture<Suggestions> suggestCommunityLwrcTargets(SuggestionsBuilder builder) {
        return loadCommunityLwrcSuggestions().handle((rows, error) -> {
            // Quote characters are stripped so that a partly typed quoted name such as "Blue Te
            // still matches the unquoted name text.
            String remaining = builder.getRemainingLowerCase().replace("\"", "");
            if (rows != null) {
                for (CommunityLwrcSuggestion row : rows) {
                    // The filter matches anywhere in "id name tag", lower-cased; for example,
                    // typing "team" keeps a row named "Blue Team", while an empty input keeps
                    // every row.
                    String searchable = (row.id + " " + row.name + " " + row.tag).toLowerCase(Locale.ROOT);
                    if (!remaining.isBlank() && !searchable.contains(remaining)) {
                        continue;
                    }
                    // A matching row yields up to two suggestions: its tag with the tooltip "Blue
                    // Team [BT]", and its escaped name with the tooltip "[BT]". A row without a
                    // tag yields only the name, with its id as the tooltip.
                    String label = row.name + (row.tag.isBlank() ? "" : " [" + row.tag + "]");
                    if (!row.tag.isBlank()) {
                        builder.suggest(row.tag, class_2561.method_43470(label));
                    }
                    // A name equal to the tag, ignoring case, is skipped so the same text is not
                    // offered twice.
                    if (!row.name.isBlank() && !row.name.equalsIgnoreCase(row.tag)) {
                        builder.suggest(StringArgumentType.escapeIfRequired(row.name),
                            class_2561.method_43470(row.tag.isBlank() ? row.id : "[" + row.tag + "]"));
                    }
                }
            }
            return builder.build();
        });
    }

    /**
     * Returns, in this order: a completed future for a fresh cache, the shared in-flight request,
     * or a new fetch. A successful result is kept for 10 seconds. After a failure, lookups return
     * the old list without network access for 2 seconds; for example, a failure at t=0 means no
     * new request before t=2000 ms.
     */
    private static CompletableFuture<List<CommunityLwrcSuggestion>> loadCommunityLwrcSuggestions() {
        String actor = String.valueOf(SessionManager.getAuthenticatedPlayerUuid());
        long now = System.currentTimeMillis();
        synchronized (COMMUNITY_LWRC_SUGGEST_LOCK) {
            // A different actor drops the list, the expiry and the request reference, so one
            // account never sees suggestions loaded for another.
            if (!actor.equals(communityLwrcSuggestActor)) {
                communityLwrcSuggestions = List.of();
                communityLwrcSuggestExpiresAt = 0L;
                communityLwrcSuggestRequest = null;
                communityLwrcSuggestActor = actor;
            }
            if (now < communityLwrcSuggestExpiresAt) {
                return CompletableFuture.completedFuture(communityLwrcSuggestions);
            }
            // Returning the running future lets several suggestion lookups made while it runs
            // share one backend call.
            if (communityLwrcSuggestRequest != null && !communityLwrcSuggestRequest.isDone()) {
                return communityLwrcSuggestRequest;
            }
            CompletableFuture<List<CommunityLwrcSuggestion>> request =
                new CommunityApiClient(VelneZaConfig.getResolvedBackendUrl())
                    .fetchAdminCommunities("")
                    .thenApply(json -> {
                        List<CommunityLwrcSuggestion> fresh = new ArrayList<>();
                        // A response without "communities" counts as an empty success and caches
                        // an empty list for 10 seconds; a non-array value makes getAsJsonArray
                        // throw, which fails the future and takes the 2-second path.
                        JsonArray rows = json != null && json.has("communities")
                            ? json.getAsJsonArray("communities")
                            : new JsonArray();
                        for (JsonElement element : rows) {
                            if (!element.isJsonObject()) {
                                continue;
                            }
                            JsonObject row = element.getAsJsonObject();
                            String id = jsonText(row, "id");
                            // Rows without an id are dropped because the id is the last-resort
                            // tooltip for a tag-less row.
                            if (id.isBlank()) {
                                continue;
                            }
                            fresh.add(new CommunityLwrcSuggestion(
                                id,
                                jsonText(row, "name"),
                                jsonText(row, "tag")));
                        }
                        // An immutable snapshot, so the list later shared through the cache fields
                        // can't be modified by callers.
                        return List.copyOf(fresh);
                    });
            communityLwrcSuggestRequest = request;
            // Registered after the request field is set. If the request has already finished, this
            // callback runs at once on the current thread, which already holds the lock; Java
            // monitors are reentrant, so it still updates the cache and clears the field.
            request.whenComplete((fresh, error) -> {
                synchronized (COMMUNITY_LWRC_SUGGEST_LOCK) {
                    if (error == null && fresh != null) {
                        communityLwrcSuggestions = fresh;
                        communityLwrcSuggestExpiresAt = System.currentTimeMillis() + 10_000L;
                    } else {
                        communityLwrcSuggestExpiresAt = System.currentTimeMillis() + 2_000L;
                    }
                    communityLwrcSuggestRequest = null;
                }
            });
            // Callers get the cached list as it stands when the failure is handled, instead of an
            // exception; the stored field keeps the unwrapped future.
            return request.exceptionally(error -> communityLwrcSuggestions);
        }
    }

    /**
     * Returns "" for a null object, a missing key or a JSON null, unlike text(), which returns
     * "?". getAsString throws if the value is an object or an array.
     */
    private static String jsonText(JsonObject object, String key) {
        return object != null && object.has(key) && !object.get(key).isJsonNull()
            ? object.get(key).getAsString() : "";
    }

    /**
     * Chooses which rounds each launch subcommand offers as suggestions, through
     * LaunchRoundSuggestion.supports.
     */
    private enum LaunchAction {
        DISTRIBUTE,
        FORCE_FINISH,
        TEST_RESET
    }

    private record LaunchRoundSuggestion(
            String id,
            String state,
            boolean test,
            double supplyLwc,
            int participants,
            long startsAt,
            long closesAt
    ) {
        /**
         * States are compared as exact upper-case strings, and a missing state reads "?", which
         * matches none of them. TEST_RESET ignores the state and looks only at the test flag; for
         * example, an OPEN test round is offered for force-finish and test-reset but not for
         * distribute.
         */
        boolean supports(LaunchAction action) {
            return switch (action) {
                case DISTRIBUTE -> state.equals("AWAITING_ALLOCATION")
                    || state.equals("ALLOCATING")
                    || state.equals("ALLOCATED")
                    || state.equals("CANCELLED_NO_PARTICIPANTS");
                case FORCE_FINISH -> state.equals("SCHEDULED")
                    || state.equals("OPEN")
                    || state.equals("AWAITING_ALLOCATION");
                case TEST_RESET -> test;
            };
        }
    }

    /**
     * Only a case-insensitive prefix of the id is matched, unlike the review and community
     * suggesters, which also search other fields.
     */
    private static CompletableFuture<Suggestions> suggestLaunchRoundIds(
            SuggestionsBuilder builder,
            LaunchAction action
    ) {
        return loadLaunchRoundSuggestions().handle((rounds, error) -> {
            String remaining = builder.getRemainingLowerCase();
            if (rounds != null) {
                for (LaunchRoundSuggestion round : rounds) {
                    // && binds tighter than ||, so a round is skipped when it does not support the
                    // action, or when text was typed and the id does not start with it.
                    if (!round.supports(action)
                            || !remaining.isBlank()
                            && !round.id.toLowerCase(Locale.ROOT).startsWith(remaining)) {
                        continue;
                    }
                    String kind = round.test ? "TEST" : "GENESIS";
                    // Only SCHEDULED rounds show a start time and only OPEN rounds show a close
                    // time; both are epoch seconds printed by Instant in ISO-8601 UTC form, and a
                    // missing value reads 0, which prints as 1970-01-01T00:00:00Z.
                    String timing = round.state.equals("SCHEDULED")
                        ? " • start " + Instant.ofEpochSecond(round.startsAt)
                        : round.state.equals("OPEN")
                            ? " • close " + Instant.ofEpochSecond(round.closesAt) : "";
                    // The supply is printed in US format with six decimals: 1234.5 becomes
                    // "1,234.500000 LWC".
                    String tooltip = kind + " / " + round.state
                        + " • " + String.format(Locale.US, "%,.6f LWC", round.supplyLwc)
                        + " • " + round.participants + " participant(s)" + timing;
                    builder.suggest(round.id, class_2561.method_43470(tooltip));
                }
            }
            return builder.build();
        });
    }

    /**
     * Same cache protocol as loadCommunityLwrcSuggestions, but ItemBackendClient reports through
     * callbacks, so a CompletableFuture is created here and completed by hand. A successful result
     * is kept for 5 seconds and a failure blocks refetching for 2 seconds.
     */
    private static CompletableFuture<List<LaunchRoundSuggestion>> loadLaunchRoundSuggestions() {
        String actor = String.valueOf(SessionManager.getAuthenticatedPlayerUuid());
        long now = System.currentTimeMillis();
        synchronized (LAUNCH_SUGGEST_LOCK) {
            if (!actor.equals(launchSuggestActor)) {
                launchRoundSuggestions = List.of();
                launchSuggestExpiresAt = 0L;
                launchSuggestRequest = null;
                launchSuggestActor = actor;
            }
            if (now < launchSuggestExpiresAt) {
                return CompletableFuture.completedFuture(launchRoundSuggestions);
            }
            if (launchSuggestRequest != null && !launchSuggestRequest.isDone()) {
                return launchSuggestRequest;
            }
            // Stored before the fetch starts, so a lookup made while the fetch runs finds it and
            // shares it.
            CompletableFuture<List<LaunchRoundSuggestion>> request = new CompletableFuture<>();
            launchSuggestRequest = request;
            // Any exception thrown while parsing fails the request, and the error callback wraps
            // the failure in an IllegalStateException; in both cases the cache takes the 2-second
            // retry path.
            ItemBackendClient.get().fetchCryptoLaunchRounds(json -> {
                try {
                    List<LaunchRoundSuggestion> fresh = new ArrayList<>();
                    // Unlike the community parser, a non-array "rounds" value is treated as empty
                    // rather than throwing.
                    JsonArray rounds = json.has("rounds") && json.get("rounds").isJsonArray()
                        ? json.getAsJsonArray("rounds") : new JsonArray();
                    for (JsonElement element : rounds) {
                        if (!element.isJsonObject()) {
                            continue;
                        }
                        JsonObject round = element.getAsJsonObject();
                        String id = text(round, "round_id");
                        // text() returns "?" for a missing key, so both the blank id and "?" must
                        // be rejected to drop rows without an id.
                        if (id.isBlank() || id.equals("?")) {
                            continue;
                        }
                        // A round counts as test only when campaign_key starts with
                        // VELNEZA_TEST_LAUNCH:. A missing key reads as "?" and so is not test.
                        String campaign = text(round, "campaign_key");
                        fresh.add(new LaunchRoundSuggestion(
                            id,
                            text(round, "state"),
                            campaign.startsWith("VELNEZA_TEST_LAUNCH:"),
                            number(round, "supply_lwc"),
                            integer(round, "participants"),
                            integerLong(round, "starts_at"),
                            integerLong(round, "closes_at")));
                    }
                    // Immutable copy, so the cached list shared with suggestion handlers can't
                    // change afterwards.
                    request.complete(List.copyOf(fresh));
                } catch (Exception exception) {
                    request.completeExceptionally(exception);
                }
            }, error -> request.completeExceptionally(new IllegalStateException(error)));
            // If the backend callback ran synchronously the request is already done, and this runs
            // at once; the reentrant lock still allows the cache update.
            request.whenComplete((fresh, error) -> {
                synchronized (LAUNCH_SUGGEST_LOCK) {
                    if (error == null && fresh != null) {
                        launchRoundSuggestions = fresh;
                        launchSuggestExpiresAt = System.currentTimeMillis() + 5_000L;
                    } else {
                        launchSuggestExpiresAt = System.currentTimeMillis() + 2_000L;
                    }
                    launchSuggestRequest = null;
                }
            });
            // A failed request hands callers the list cached at that moment, which is empty right
            // after an actor switch.
            return request.exceptionally(error -> launchRoundSuggestions);
        }
    }

    /**
     * number, integer and integerLong default to zero for a missing key or a JSON null, but unlike
     * jsonText they read the object without a null check, so callers must pass a non-null object.
     * A non-numeric string value makes the Gson getter throw NumberFormatException.
     */
    private static double number(JsonObject object, String key) {
        return object.has(key) && !object.get(key).isJsonNull() ? object.get(key).getAsDouble() : 0.0d;
    }

    /**
     * getAsInt truncates a fractional JSON number, so 3.9 reads as 3.
     */
    private static int integer(JsonObject object, String key) {
        return object.has(key) && !object.get(key).isJsonNull() ? object.get(key).getAsInt() : 0;
    }

    private static long integerLong(JsonObject object, String key) {
        return object.has(key) && !object.get(key).isJsonNull() ? object.get(key).getAsLong() : 0L;
    }

    /**
     * Only the expiry is reset: the next lookup refetches, while the old list stays as the
     * fallback if that refetch fails. A request already running is neither cancelled nor replaced.
     */
    private static void invalidateLaunchSuggestions() {
        synchronized (LAUNCH_SUGGEST_LOCK) {
            launchSuggestExpiresAt = 0L;
        }
    }

    /**
     * Returns 1 as soon as the request is sent. The success and error callbacks are both posted
     * through class_310.method_1551().execute before they touch the cache or send feedback. The
     * launch cache is invalidated first so the new round can show up in the next suggestions.
     */
    private static int createTestLaunch(FabricClientCommandSource source, double supply) {
        ItemBackendClient.get().createCryptoTestLaunch(supply, json ->
            class_310.method_1551().execute(() -> {
                invalidateLaunchSuggestions();
                // The French text uses Locale.FRANCE, which groups with spaces and uses a decimal
                // comma; the English text uses Locale.US, so a supply of 2500 shows as
                // "2,500.000000 LWC".
                feedback(source,
                    "§8[§6PokéCrypto§8] §aRound TEST réel créé : §f" + text(json, "roundId")
                        + " §7· §6" + String.format(Locale.FRANCE, "%,.6f LWC", supply) + "§7.",
                    "§8[§6PokéCrypto§8] §aReal TEST round created: §f" + text(json, "roundId")
                        + " §7· §6" + String.format(Locale.US, "%,.6f LWC", supply) + "§7.");
            }), error -> class_310.method_1551().execute(() -> feedback(source,
                "§cCréation TEST refusée : " + error, "§cTEST creation rejected: " + error)));
        return 1;
    }

    /**
     * Same callback and invalidation pattern as createTestLaunch; the reply body is not read, only
     * its arrival is reported.
     */
    private static int forceFinishLaunch(FabricClientCommandSource source, String roundId) {
        ItemBackendClient.get().forceFinishCryptoLaunch(roundId, json ->
            class_310.method_1551().execute(() -> {
                invalidateLaunchSuggestions();
                feedback(source,
                    "§8[§6PokéCrypto§8] §aTimer forcé à zéro. Distribution maintenant disponible.",
                    "§8[§6PokéCrypto§8] §aTimer forced to zero. Distribution is now available.");
            }), error -> class_310.method_1551().execute(() -> feedback(source,
                "§cForce-finish refusé : " + error, "§cForce-finish rejected: " + error)));
        return 1;
    }

    /**
     * Same pattern as forceFinishLaunch, with a separate backend call and message.
     */
    private static int resetTestLaunch(FabricClientCommandSource source, String roundId) {
        ItemBackendClient.get().resetCryptoTestLaunch(roundId, json ->
            class_310.method_1551().execute(() -> {
                invalidateLaunchSuggestions();
                feedback(source,
                    "§8[§6PokéCrypto§8] §aRound TEST archivé. Les transactions économiques sont conservées et Genesis reste disponible.",
                    "§8[§6PokéCrypto§8] §aTEST round archived. Economic transactions remain and Genesis stays available.");
            }), error -> class_310.method_1551().execute(() -> feedback(source,
                "§cReset TEST refusé : " + error, "§cTEST reset rejected: " + error)));
        return 1;
    }

    /**
     * Calls closeCryptoLaunch and reports the allocated amount, the participant count and the
     * clearing price taken from the reply, each falling back to zero when missing.
     */
    private static int distributeLaunch(FabricClientCommandSource source, String roundId) {
        ItemBackendClient.get().closeCryptoLaunch(roundId, json ->
            class_310.method_1551().execute(() -> {
                invalidateLaunchSuggestions();
                // Only the presence of the key is checked here, whereas clearing_price below also
                // accepts a JSON null and then shows 0.00.
                double allocated = json.has("allocated_lwc") ? json.get("allocated_lwc").getAsDouble() : 0.0d;
                int participants = json.has("participants") ? json.get("participants").getAsInt() : 0;
                double price = json.has("clearing_price") && !json.get("clearing_price").isJsonNull()
                    ? json.get("clearing_price").getAsDouble() : 0.0d;
                feedback(source,
                    "§8[§6PokéCrypto§8] §aGenesis réparti : §f" + String.format(Locale.FRANCE, "%,.6f LWC", allocated)
                        + " §7à §f" + participants + " joueur(s) §7· cours §6"
                        + String.format(Locale.FRANCE, "%,.2f$", price) + "/LWC§7.",
                    "§8[§6PokéCrypto§8] §aGenesis allocated: §f" + String.format(Locale.US, "%,.6f LWC", allocated)
                        + " §7to §f" + participants + " player(s) §7· clearing §6"
                        + String.format(Locale.US, "$%,.2f", price) + "/LWC§7.");
            }), error -> class_310.method_1551().execute(() -> feedback(source,
                "§8[§6PokéCrypto§8] §cDistribution refusée : " + error,
                "§8[§6PokéCrypto§8] §cDistribution rejected: " + error)));
        return 1;
    }

    /**
     * Reads a summary: the enabled flag (false unless present and true), pending, failed and
     * claimable counts, and the pending Pokédollar total. The claimable count is kept as text, so
     * a missing or null value prints "?" instead of a misleading zero.
     */
    private static int questRewardStatus(FabricClientCommandSource source) {
        ItemBackendClient.get().fetchQuestLwrcRewardStatus(json ->
            class_310.method_1551().execute(() -> {
                boolean enabled = json.has("enabled") && json.get("enabled").getAsBoolean();
                int pending = json.has("pending_count") ? json.get("pending_count").getAsInt() : 0;
                long pokedollar = json.has("pending_pokedollar") ? json.get("pending_pokedollar").getAsLong() : 0L;
                // Accepting a string keeps the value exactly as sent, whether a number or another
                // token.
                String claimable = json.has("claimable_count") && !json.get("claimable_count").isJsonNull()
                    ? json.get("claimable_count").getAsString() : "?";
                int failed = json.has("failed_count") ? json.get("failed_count").getAsInt() : 0;
                feedback(source,
                    "§8[§6PokéCrypto§8] " + (enabled
                        ? "§aRécompenses de quêtes LWRC actives"
                        : "§eRécompenses de quêtes LWRC en pause")
                        + " §7— §f" + pending + " récompense(s) réclamée(s), §6"
                        + String.format(Locale.FRANCE, "%,d$", pokedollar) + "§f en attente de distribution. "
                        + "§7À réclamer : §f" + claimable + " §7| En erreur (réessai auto) : §f" + failed,
                    "§8[§6PokéCrypto§8] " + (enabled
                        ? "§aQuest LWRC rewards enabled"
                        : "§eQuest LWRC rewards paused")
                        + " §7— §f" + pending + " claimed reward(s), §6"
                        + String.format(Locale.US, "$%,d", pokedollar) + "§f awaiting payout. "
                        + "§7Unclaimed: §f" + claimable + " §7| Errors (auto retry): §f" + failed);
            }), error -> class_310.method_1551().execute(() -> feedback(source,
                "§8[§6PokéCrypto§8] §cStatut indisponible : " + error,
                "§8[§6PokéCrypto§8] §cStatus unavailable: " + error)));
        return 1;
    }

    /**
     * A new random UUID string is generated on each call and sent with the flag. The headline uses
     * the enabled value returned by the backend, while the suffix depends on the requested flag;
     * the two can therefore differ if the backend refused the change.
     */
    private static int setQuestRewards(FabricClientCommandSource source, boolean enabled) {
        ItemBackendClient.get().setQuestLwrcRewardsEnabled(enabled,
            UUID.randomUUID().toString(), json ->
            class_310.method_1551().execute(() -> {
                boolean active = json.has("enabled") && json.get("enabled").getAsBoolean();
                int pending = json.has("pending_count") ? json.get("pending_count").getAsInt() : 0;
                double price = json.has("activation_price") && !json.get("activation_price").isJsonNull()
                    ? json.get("activation_price").getAsDouble() : 0.0d;
                // The frozen rate appears only when enabling and the reply carries a positive
                // activation_price; a price of 0.125 prints "0.125000$/LWC". Both languages use
                // Locale.US for this number.
                String suffixFr = enabled && price > 0.0d
                    ? " §7— §fCours figé : §b" + String.format(Locale.US, "%.6f$", price)
                        + "/LWC§7, §f" + pending + " droit(s)."
                    : " §7— §f" + pending + " droit(s) en attente.";
                String suffixEn = enabled && price > 0.0d
                    ? " §7— §fFrozen rate: §b" + String.format(Locale.US, "%.6f$", price)
                        + "/LWC§7, §f" + pending + " entitlement(s)."
                    : " §7— §f" + pending + " entitlement(s) pending.";
                feedback(source,
                    "§8[§6PokéCrypto§8] " + (active
                        ? "§aRécompenses LWRC actives." : "§eRécompenses LWRC désactivées.") + suffixFr,
                    "§8[§6PokéCrypto§8] " + (active
                        ? "§aLWRC rewards enabled." : "§eLWRC rewards disabled.") + suffixEn);
            }), error -> class_310.method_1551().execute(() -> feedback(source,
                "§8[§6PokéCrypto§8] §cÉchec : " + error,
                "§8[§6PokéCrypto§8] §cFailed: " + error)));
        return 1;
    }

    /**
     * Builds "<name> <transaction_id> confirm [note]". Only the English "confirm" literal exists
     * here, even under the French verbs. Without a note, an empty string is passed to forceReview.
     */
    private static LiteralArgumentBuilder<FabricClientCommandSource> forceReviewNode(
            String name, String resolution) {
        return ClientCommandManager.literal(name)
            .then(ClientCommandManager.argument("transaction_id", StringArgumentType.word())
                .suggests((context, builder) -> suggestReviewIds(builder))
                .then(ClientCommandManager.literal("confirm")
                    .executes(context -> forceReview(context.getSource(),
                        StringArgumentType.getString(context, "transaction_id"), resolution, ""))
                    .then(ClientCommandManager.argument("note", StringArgumentType.greedyString())
                        .executes(context -> forceReview(context.getSource(),
                            StringArgumentType.getString(context, "transaction_id"), resolution,
                            StringArgumentType.getString(context, "note"))))));
    }

    /**
     * Text fields come from text() and read "?" when missing; amount reads 0 when absent.
     */
    private record ReviewSuggestion(String id, String state, String type, String player,
                                    String banker, double amount) {}

    /**
     * Same handle-based shape as the other suggesters, so a failed load produces an empty
     * suggestion set rather than an error.
     */
    private static CompletableFuture<Suggestions> suggestReviewIds(SuggestionsBuilder builder) {
        return loadReviewSuggestions().handle((rows, error) -> {
            String remaining = builder.getRemainingLowerCase();
            if (rows != null) {
                for (ReviewSuggestion row : rows) {
                    String searchable = (row.id + " " + row.state + " " + row.type + " "
                        + row.player + " " + row.banker).toLowerCase(Locale.ROOT);
                    // A row is kept when nothing is typed, when the id starts with the typed text,
                    // or when any of id, state, type, player or banker contains it.
                    if (!remaining.isBlank() && !row.id.toLowerCase(Locale.ROOT).startsWith(remaining)
                            && !searchable.contains(remaining)) {
                        continue;
                    }
                    // Amounts are rounded to whole Pokédollars with US grouping: 12345.6 shows as
                    // "12,346$".
                    String tooltip = row.type + " / " + row.state + " • " + row.player + " ↔ "
                        + row.banker + " • " + String.format(Locale.US, "%,.0f$", row.amount);
                    builder.suggest(row.id, class_2561.method_43470(tooltip));
                }
            }
            return builder.build();
        });
    }

    /**
     * Same cache protocol as the launch cache, with a 5-second lifetime after success and a
     * 2-second pause after failure. The rows are gathered across several backend pages by
     * loadReviewSuggestionPage before the shared future completes.
     */
    private static CompletableFuture<List<ReviewSuggestion>> loadReviewSuggestions() {
        String actor = String.valueOf(SessionManager.getAuthenticatedPlayerUuid());
        long now = System.currentTimeMillis();
        synchronized (REVIEW_SUGGEST_LOCK) {
            if (!actor.equals(reviewSuggestActor)) {
                reviewSuggestions = List.of();
                reviewSuggestExpiresAt = 0L;
                reviewSuggestRequest = null;
                reviewSuggestActor = actor;
            }
            if (now < reviewSuggestExpiresAt) {
                return CompletableFuture.completedFuture(reviewSuggestions);
            }
            if (reviewSuggestRequest != null && !reviewSuggestRequest.isDone()) {
                return reviewSuggestRequest;
            }
            // Stored in the field before the first page request, so lookups during a multi-page
            // load share it.
            CompletableFuture<List<ReviewSuggestion>> request = new CompletableFuture<>();
            reviewSuggestRequest = request;
            // Starts at page 1 with one assumed page and a new accumulator that the recursive page
            // loads share and append to.
            loadReviewSuggestionPage(1, 1, new ArrayList<>(), request);
            request.whenComplete((fresh, error) -> {
                synchronized (REVIEW_SUGGEST_LOCK) {
                    if (error == null && fresh != null) {
                        // The page loader already completes with an immutable list; copying again
                        // keeps the cache immutable whatever completes the future.
                        reviewSuggestions = List.copyOf(fresh);
                        reviewSuggestExpiresAt = System.currentTimeMillis() + 5_000L;
                    } else {
                        reviewSuggestExpiresAt = System.currentTimeMillis() + 2_000L;
                    }
                    reviewSuggestRequest = null;
                }
            });
            // On failure the caller receives whatever list was cached, possibly from an earlier
            // fetch by the same actor.
            return request.exceptionally(error -> reviewSuggestions);
        }
    }

    /**
     * Requests pages of 50 one after another: the next page is only requested from inside the
     * previous page's callback. Loading stops at 500 rows, so at most 10 pages are read. For
     * example, 120 rows over 3 pages take three requests and complete with all 120.
     */
    private static void loadReviewSuggestionPage(int page, int knownPages,
            List<ReviewSuggestion> out, CompletableFuture<List<ReviewSuggestion>> future) {
        // Any exception while parsing fails the shared future; the error callback wraps its value
        // in an IllegalStateException.
        ItemBackendClient.get().fetchBankReviews(page, 50, json -> {
            try {
                JsonArray rows = json.has("rows") ? json.getAsJsonArray("rows") : new JsonArray();
                for (JsonElement element : rows) {
                    // break, not continue: a non-object element stops reading the rest of the
                    // page, and reaching 500 rows stops as well.
                    if (!element.isJsonObject() || out.size() >= 500) {
                        break;
                    }
                    JsonObject row = element.getAsJsonObject();
                    String id = text(row, "transactionId");
                    if (id.isBlank()) {
                        continue;
                    }
                    out.add(new ReviewSuggestion(id, text(row, "state"), text(row, "type"),
                        text(row, "player_name"), text(row, "banker_name"),
                        row.has("amount_p$") ? row.get("amount_p$").getAsDouble() : 0.0d));
                }
                // A page count below 1 is raised to 1; a reply without "pages" keeps the count
                // known from earlier pages.
                int pages = json.has("pages") ? Math.max(1, json.get("pages").getAsInt()) : knownPages;
                // Stops once the last reported page is read or the 500-row cap is reached; either
                // way the future completes with what was gathered.
                if (page < pages && out.size() < 500) {
                    loadReviewSuggestionPage(page + 1, pages, out, future);
                } else {
                    future.complete(List.copyOf(out));
                }
            } catch (Exception exception) {
                future.completeExceptionally(exception);
            }
        }, error -> future.completeExceptionally(new IllegalStateException(error)));
    }

    /**
     * Returns "?" for a null row, a missing key or a JSON null, so messages show a visible marker;
     * a caller that needs to detect absence must test for "?", as the round loader does.
     */
    private static String text(JsonObject row, String key) {
        return row != null && row.has(key) && !row.get(key).isJsonNull()
            ? row.get(key).getAsString() : "?";
    }

    /**
     * Only forces the next lookup to refetch; the cached rows remain the fallback if that refetch
     * fails.
     */
    private static void invalidateReviewSuggestions() {
        synchronized (REVIEW_SUGGEST_LOCK) {
            reviewSuggestExpiresAt = 0L;
        }
    }

    /**
     * Returns 1 so the executes lambda can return its result directly.
     */
    private static int openAdminMenu() {
        openScreenDeferred(new PokeCryptoAdminScreen(new PokeCryptoScreen()));
        return 1;
    }

    /**
     * Accepts the figures either nested under a "treasury" object or at the top level of the
     * reply. Every missing figure reads as zero through number or integer, and formatPokedollar
     * shows negative values as 0.00$.
     */
    private static int treasuryStatus(FabricClientCommandSource source) {
        ItemBackendClient.get().fetchCryptoTreasury(json ->
            class_310.method_1551().execute(() -> {
                JsonObject treasury = json.has("treasury") && json.get("treasury").isJsonObject()
                    ? json.getAsJsonObject("treasury") : json;
                feedback(source,
                    "§8[§6PokéCrypto§8] §6Trésorerie administrateur sécurisée",
                    "§8[§6PokéCrypto§8] §6Secured administrator treasury");
                // The bullet lines are sent directly and choose their language suffix inline
                // instead of going through feedback.
                source.sendFeedback(class_2561.method_43470("§8• §e"
                    + formatLwc(number(treasury, "sales_treasury_lwc"))
                    + " §7(≈ §a" + formatPokedollar(number(treasury, "sales_value_pokedollar")) + "§7)"));
                source.sendFeedback(class_2561.method_43470("§8• §6"
                    + formatPokedollar(number(treasury, "fee_treasury_pokedollar"))
                    + (LanguageUtil.isEnglish()
                        ? " §7in reconciled bank fees" : " §7de frais bancaires réconciliés")));
                source.sendFeedback(class_2561.method_43470("§8• §b"
                    + integer(treasury, "available_banker_count")
                    + (LanguageUtil.isEnglish()
                        ? " §7available banker(s)" : " §7banquier(s) disponible(s)")));
                feedback(source,
                    "§7Retrait : §f/velneza admin pokecrypto treasury withdraw <Pokédollars> confirm",
                    "§7Withdrawal: §f/velneza admin pokecrypto treasury withdraw <PokéDollars> confirm");
            }), error -> class_310.method_1551().execute(() -> feedback(source,
                "§8[§6PokéCrypto§8] §cLecture impossible : " + error,
                "§8[§6PokéCrypto§8] §cUnable to read treasury: " + error)));
        return 1;
    }

    /**
     * Prints a pending message before the asynchronous call, then handles three outcomes: an
     * optional self-service notice, a started bank transaction handed to BankChatScraper, or a
     * warning that the revenue was reserved but the bank step did not start.
     */
    private static int withdrawTreasury(FabricClientCommandSource source, long amountPokedollar) {
        feedback(source,
            "§8[§6PokéCrypto§8] §7Réservation et ouverture du retrait sécurisé de §a"
                + formatPokedollar(amountPokedollar) + "§7…",
            "§8[§6PokéCrypto§8] §7Reserving and opening the secured §a"
                + formatPokedollar(amountPokedollar) + " §7withdrawal…");
        // A new random UUID string is sent with each withdrawal request.
        ItemBackendClient.get().withdrawCryptoTreasury(amountPokedollar,
            UUID.randomUUID().toString(), json ->
                class_310.method_1551().execute(() -> {
                    double sales = number(json, "sales_claimed_lwc");
                    double fees = number(json, "fees_claimed_pokedollar");
                    // The self-service notice is independent of the outcome below and can precede
                    // either message.
                    if (json.has("self_service") && json.get("self_service").getAsBoolean()) {
                        feedback(source,
                            "§8[§6PokéCrypto§8] §eInfo : aucun autre banquier disponible, "
                                + "vous êtes votre propre contrepartie sur ce retrait (opération tracée).",
                            "§8[§6PokéCrypto§8] §eInfo: no other banker available, you are "
                                + "your own counterparty on this withdrawal (fully audited).");
                    }
                // Both conditions are needed: bank_started must be true and "bank" must be a JSON
                // object, since that object is what BankChatScraper.beginPlayerTransaction
                // receives. Otherwise the else branch reports bank_error, which reads "?" when
                // absent.
                if (json.has("bank_started") && json.get("bank_started").getAsBoolean()
                        && json.has("bank") && json.get("bank").isJsonObject()) {
                    BankChatScraper.beginPlayerTransaction(json.getAsJsonObject("bank"));
                    feedback(source,
                        "§8[§6PokéCrypto§8] §aRevenus réservés : §e" + formatLwc(sales)
                            + " §a+ §6" + formatPokedollar(fees)
                            + "§a. Le protocole bancaire va vous verser §f"
                            + formatPokedollar(amountPokedollar) + "§a sans frais.",
                        "§8[§6PokéCrypto§8] §aRevenue reserved: §e" + formatLwc(sales)
                            + " §a+ §6" + formatPokedollar(fees)
                            + "§a. The bank protocol will pay §f"
                            + formatPokedollar(amountPokedollar) + "§a without fees.");
                } else {
                    feedback(source,
                        "§8[§6PokéCrypto§8] §eLes revenus sont dans votre portefeuille LWC, "
                            + "mais le retrait bancaire n'a pas démarré : §c" + text(json, "bank_error"),
                        "§8[§6PokéCrypto§8] §eRevenue is now in your LWC wallet, but the bank "
                            + "withdrawal did not start: §c" + text(json, "bank_error"));
                }
                }), error -> class_310.method_1551().execute(() -> feedback(source,
                    "§8[§6PokéCrypto§8] §cRetrait refusé : " + treasuryError(error, false),
                    "§8[§6PokéCrypto§8] §cWithdrawal rejected: " + treasuryError(error, true))));
        return 1;
    }

    /**
     * Matches by substring, so a known code still maps when it is wrapped in a longer message; any
     * other text is returned trimmed, and null becomes "".
     */
    private static String treasuryError(String code, boolean english) {
        String clean = code == null ? "" : code.trim();
        if (clean.contains("ADMIN_TREASURY_NO_ELIGIBLE_BANKER")) {
            return english
                ? "no banker holds enough managed PokeDollars. Appoint one with /pokecrypto banker add."
                : "aucun banquier ne détient assez de pokédollars gérés. Nommez-en un avec /pokecrypto banker add.";
        }
        if (clean.contains("ADMIN_TREASURY_INSUFFICIENT_LIQUIDITY")) {
            return english
                ? "a banker is available but the reserve/sales liquidity cannot back this amount. Lower it or fund the reserve."
                : "un banquier est disponible mais la liquidité réserve/ventes ne couvre pas ce montant. Réduisez-le ou alimentez la réserve.";
        }
        return clean;
    }

    /**
     * The message shows the amount and balance returned by the backend, not the typed amount;
     * missing numbers print as 0.0000 LWRC and a missing target_name prints "?".
     */
    private static int grantLwrc(FabricClientCommandSource source, String player, double amount) {
        ItemBackendClient.get().grantAdminLwrc(player, amount, UUID.randomUUID().toString(),
            json -> class_310.method_1551().execute(() -> feedback(source,
                "§8[§6PokéCrypto§8] §a" + formatToken(number(json, "amount_lwrc"), "LWRC")
                    + " §aajoutés à §b" + text(json, "target_name") + "§a. Nouveau solde : §f"
                    + formatToken(number(json, "balance_lwrc"), "LWRC"),
                "§8[§6PokéCrypto§8] §a" + formatToken(number(json, "amount_lwrc"), "LWRC")
                    + " §aadded to §b" + text(json, "target_name") + "§a. New balance: §f"
                    + formatToken(number(json, "balance_lwrc"), "LWRC"))),
            error -> class_310.method_1551().execute(() -> feedback(source,
                "§8[§6PokéCrypto§8] §cAttribution LWRC refusée : " + error,
                "§8[§6PokéCrypto§8] §cLWRC grant rejected: " + error)));
        return 1;
    }

    /**
     * Same reply handling as grantLwrc, but the community shown comes from the reply when
     * possible.
     */
    private static int grantCommunityLwrc(
            FabricClientCommandSource source,
            String community,
            double amount
    ) {
        ItemBackendClient.get().grantAdminCommunityLwrc(community, amount,
            UUID.randomUUID().toString(), json -> class_310.method_1551().execute(() -> {
                String name = jsonText(json, "community_name");
                String tag = jsonText(json, "community_tag");
                // jsonText gives "" for a missing name, which falls back to the typed argument; a
                // name "Alpha" with tag "A" prints "Alpha [A]", and without a tag just "Alpha".
                String display = name.isBlank() ? community
                    : name + (tag.isBlank() ? "" : " [" + tag + "]");
                feedback(source,
                    "§8[§6PokéCrypto§8] §a" + formatToken(number(json, "amount_lwrc"), "LWRC")
                        + " §aajoutés à la trésorerie de §b" + display
                        + "§a. Nouveau solde : §f"
                        + formatToken(number(json, "balance_lwrc"), "LWRC"),
                    "§8[§6PokéCrypto§8] §a" + formatToken(number(json, "amount_lwrc"), "LWRC")
                        + " §aadded to §b" + display + "§a's treasury. New balance: §f"
                        + formatToken(number(json, "balance_lwrc"), "LWRC"));
            }), error -> class_310.method_1551().execute(() -> feedback(source,
                "§8[§6PokéCrypto§8] §cAttribution LWRC communautaire refusée : " + error,
                "§8[§6PokéCrypto§8] §cCommunity LWRC grant rejected: " + error)));
        return 1;
    }

    /**
     * Completes synchronously: when method_1562() returns null the builder is returned with no
     * suggestions. Otherwise every entry's method_2966().getName() is offered, without any
     * filtering against the typed text here.
     */
    private static CompletableFuture<Suggestions> suggestOnlinePlayers(SuggestionsBuilder builder) {
        class_310 mc = class_310.method_1551();
        if (mc.method_1562() != null) {
            for (class_640 entry : mc.method_1562().method_2880()) {
                builder.suggest(entry.method_2966().getName());
            }
        }
        return builder.buildFuture();
    }

    /**
     * Rejects identical source and target names locally, ignoring case, and returns 0 without any
     * backend call. Otherwise it returns 1 at once and reports the reply later.
     */
    private static int transferBankerCustody(
            FabricClientCommandSource source,
            String from,
            String to
    ) {
        if (from != null && from.equalsIgnoreCase(to)) {
            feedback(source,
                "§8[§6PokéCrypto§8] §cLe banquier source et le banquier cible doivent être différents.",
                "§8[§6PokéCrypto§8] §cSource and target banker must be different.");
            return 0;
        }
        ItemBackendClient.get().transferBankerCustody(from, to, json ->
            class_310.method_1551().execute(() -> {
                double moved = number(json, "moved_managed_pokedollar");
                // The amount to pay over is read independently of the amount moved; the second
                // message appears only when it is positive.
                double owed = number(json, "pokedollar_to_pay_over");
                feedback(source,
                    "§8[§6PokéCrypto§8] §aCustody transférée de §f" + from
                        + " §avers §f" + to + "§a : §6" + formatPokedollar(moved)
                        + "§a. " + from + " n'est plus banquier.",
                    "§8[§6PokéCrypto§8] §aCustody moved from §f" + from
                        + " §ato §f" + to + "§a: §6" + formatPokedollar(moved)
                        + "§a. " + from + " is no longer a banker.");
                if (owed > 0.0d) {
                    feedback(source,
                        "§8[§6PokéCrypto§8] §eÀ faire en jeu : §f" + from
                            + " §edoit payer §6" + formatPokedollar(owed)
                            + " §eà §f" + to + "§e. L'écart restera visible jusqu'au versement.",
                        "§8[§6PokéCrypto§8] §eStill to do in game: §f" + from
                            + " §emust pay §6" + formatPokedollar(owed)
                            + " §eto §f" + to + "§e. The gap stays visible until then.");
                }
            }), error -> class_310.method_1551().execute(() -> feedback(source,
                "§8[§6PokéCrypto§8] §cTransfert refusé : " + error,
                "§8[§6PokéCrypto§8] §cTransfer rejected: " + error)));
        return 1;
    }

    /**
     * Both messages echo the identity as typed, not a name resolved by the backend.
     */
    private static int updateBanker(FabricClientCommandSource source, String identity, boolean enabled) {
        ItemBackendClient.get().setBankerRole(identity, enabled,
            json -> class_310.method_1551().execute(() -> feedback(source,
                enabled
                    ? "§8[§6PokéCrypto§8] §a" + identity + " est maintenant banquier."
                    : "§8[§6PokéCrypto§8] §eLe rôle banquier de " + identity + " a été retiré.",
                enabled
                    ? "§8[§6PokéCrypto§8] §a" + identity + " is now a banker."
                    : "§8[§6PokéCrypto§8] §eBanker role removed from " + identity + ".")),
            error -> class_310.method_1551().execute(() -> feedback(source,
                "§8[§6PokéCrypto§8] §cÉchec: " + error,
                "§8[§6PokéCrypto§8] §cFailed: " + error)));
        return 1;
    }

    /**
     * Fetches the admin dashboard and keeps only active bankers. A row with no is_active key
     * counts as active; any other value than 1 drops it. Frozen bankers stay in the list and are
     * labelled with a frozen state.
     */
    private static int listBankers(FabricClientCommandSource source) {
        ItemBackendClient.get().fetchCryptoAdminDashboard(json ->
            class_310.method_1551().execute(() -> {
                JsonArray bankers = json.has("bankers") && json.get("bankers").isJsonArray()
                    ? json.getAsJsonArray("bankers") : new JsonArray();
                List<JsonObject> activeBankers = new ArrayList<>();
                for (JsonElement element : bankers) {
                    if (!element.isJsonObject()) {
                        continue;
                    }
                    JsonObject banker = element.getAsJsonObject();
                    // getAsInt means a boolean true here would fail to parse rather than count as
                    // active, so the check expects a numeric flag.
                    if (banker.has("is_active") && banker.get("is_active").getAsInt() != 1) {
                        continue;
                    }
                    activeBankers.add(banker);
                }
                feedback(source,
                    "§8[§6PokéCrypto§8] §6Banquiers actifs: §f" + activeBankers.size(),
                    "§8[§6PokéCrypto§8] §6Active bankers: §f" + activeBankers.size());
                if (activeBankers.isEmpty()) {
                    feedback(source, "§7Aucun banquier enregistré.", "§7No registered banker.");
                    return;
                }
                for (JsonObject banker : activeBankers) {
                    // The username is preferred; otherwise banker_uuid is used, and that key is
                    // read without a presence check.
                    String name = banker.has("username") && !banker.get("username").isJsonNull()
                        ? banker.get("username").getAsString() : banker.get("banker_uuid").getAsString();
                    boolean frozen = banker.has("is_frozen") && banker.get("is_frozen").getAsInt() == 1;
                    String state = frozen ? "§cGELÉ" : "§aACTIF";
                    source.sendFeedback(class_2561.method_43470("§8• §f" + name + " §7— " + state));
                }
            }), error -> class_310.method_1551().execute(() -> feedback(source,
                "§8[§6PokéCrypto§8] §cImpossible de charger les banquiers: " + error,
                "§8[§6PokéCrypto§8] §cUnable to load bankers: " + error)));
        return 1;
    }

    /**
     * Uses the two-argument fetchBankReviews, unlike the suggestion loader, which passes an
     * explicit page size of 50.
     */
    private static int listReviews(FabricClientCommandSource source, int page) {
        ItemBackendClient.get().fetchBankReviews(page, json ->
            class_310.method_1551().execute(() -> {
                JsonArray rows = json.has("rows") ? json.getAsJsonArray("rows") : new JsonArray();
                // The header uses the page and page count reported by the backend, falling back to
                // the requested page and to 1.
                int current = json.has("page") ? json.get("page").getAsInt() : page;
                int pages = json.has("pages") ? json.get("pages").getAsInt() : 1;
                feedback(source,
                    "§8[§6PokéCrypto§8] §6Révisions: §f" + current + "/" + pages,
                    "§8[§6PokéCrypto§8] §6Reviews: §f" + current + "/" + pages);
                // An empty page returns early, so the override hint below only appears when rows
                // were listed.
                if (rows.isEmpty()) {
                    feedback(source, "§7Aucune révision en attente.", "§7No pending review.");
                    return;
                }
                for (JsonElement element : rows) {
                    // Each element is taken as an object without a check; missing text fields
                    // print "?" and a missing amount prints 0$.
                    JsonObject row = element.getAsJsonObject();
                    String id = row.has("transactionId") ? row.get("transactionId").getAsString() : "?";
                    String state = row.has("state") ? row.get("state").getAsString() : "?";
                    String type = row.has("type") ? row.get("type").getAsString() : "?";
                    String player = row.has("player_name") ? row.get("player_name").getAsString() : "?";
                    String banker = row.has("banker_name") ? row.get("banker_name").getAsString() : "?";
                    double amount = row.has("amount_p$") ? row.get("amount_p$").getAsDouble() : 0.0d;
                    source.sendFeedback(class_2561.method_43470("§8• §e" + type + " §7/ §c" + state + " §f"
                        + player + " §7↔ §f" + banker + " §7• §a"
                        + String.format(Locale.US, "%,.0f$", amount) + " §7• §f" + id));
                }
                // The hint shows only the French verbs in French and only the English verbs in
                // English, although both spellings are registered.
                feedback(source,
                    "§7Forçage global-admin: §f/velneza admin pokecrypto review valider|annuler <id> confirm [note]",
                    "§7Global-admin override: §f/velneza admin pokecrypto review validate|cancel <id> confirm [note]");
            }), error -> class_310.method_1551().execute(() -> feedback(source,
                "§8[§6PokéCrypto§8] §cImpossible de charger les révisions: " + error,
                "§8[§6PokéCrypto§8] §cUnable to load reviews: " + error)));
        return 1;
    }

    /**
     * Prints an in-progress notice first, then sends the resolution and note. On success it
     * invalidates the review suggestions so the next lookup refetches. Any resolution other than
     * "SETTLE" gets the cancel message.
     */
    private static int forceReview(FabricClientCommandSource source, String transactionId,
                                   String resolution, String note) {
        feedback(source,
            "§8[§6PokéCrypto§8] §eArbitrage forcé en cours ; le banquier devra être réconcilié ensuite…",
            "§8[§6PokéCrypto§8] §eForced arbitration in progress; the banker will require reconciliation…");
        ItemBackendClient.get().forceResolveBankReview(transactionId, resolution, note, result ->
            class_310.method_1551().execute(() -> {
                invalidateReviewSuggestions();
                feedback(source,
                    "SETTLE".equals(resolution)
                        ? "§8[§6PokéCrypto§8] §aRévision validée et auditée. Banquier sorti de la rotation jusqu'à réconciliation."
                        : "§8[§6PokéCrypto§8] §eRévision annulée et auditée. Banquier gelé jusqu'à réconciliation.",
                    "SETTLE".equals(resolution)
                        ? "§8[§6PokéCrypto§8] §aReview settled and audited. Banker removed from rotation until reconciliation."
                        : "§8[§6PokéCrypto§8] §eReview cancelled and audited. Banker frozen until reconciliation.");
            }), error -> class_310.method_1551().execute(() -> feedback(source,
                "§8[§6PokéCrypto§8] §cÉchec: " + error,
                "§8[§6PokéCrypto§8] §cFailed: " + error)));
        return 1;
    }

    /**
     * Private entry point for the command lambdas; it simply defers to the public method below.
     */
    private static void openPlayerMenu() {
        openPlayerMenuDeferred();
    }

    /** Ouvre l'interface PokéCrypto pour le joueur après la fermeture du chat. */
    public static void openPlayerMenuDeferred() {
        openScreenDeferred(new PokeCryptoScreen());
    }

    /**
     * Captures the screen present when the command runs as source; openAfterChat compares later
     * screens against it to decide whether it may replace them.
     */
    private static void openScreenDeferred(class_437 destination) {
        class_310 client = class_310.method_1551();
        class_437 source = client.field_1755;
        openAfterChat(client, source, destination, 0);
    }

    /**
     * Retries on client ticks until the destination can be shown. An empty field_1755 opens the
     * destination at once, a matching class_408 screen is closed and another attempt scheduled,
     * and the unchanged source screen is replaced. Any other screen ends the attempt without
     * opening anything.
     */
    private static void openAfterChat(
            class_310 client,
            class_437 source,
            class_437 destination,
            int attempt
    ) {
        // The first attempt waits 60 ms and each retry 45 ms; the delayed executor only schedules,
        // and the screen work itself is posted through client.execute.
        CompletableFuture.delayedExecutor(attempt == 0 ? 60L : 45L, TimeUnit.MILLISECONDS)
            .execute(() -> client.execute(() -> {
                // A null field_1724 abandons the open with no retry.
                if (client.field_1724 == null) {
                    return;
                }
                class_437 current = client.field_1755;
                // The usual path for a typed command: attempt 0 finds the class_408 screen, closes
                // it, and attempt 1 about 45 ms later finds field_1755 empty and opens the
                // destination.
                if (current == null) {
                    client.method_1507(destination);
                } else if (current instanceof class_408 && (current == source || attempt < 4)) {
                    // Le chat est encore ouvert : on le ferme puis on retente. Un autre
                    // écran ouvert entre-temps n'est jamais remplacé.
                    client.method_1507(null);
                    openAfterChat(client, source, destination, attempt + 1);
                } else if (current == source) {
                    client.method_1507(destination);
                }
            }));
    }

    /**
     * With no pseudo, the market snapshot is fetched first and the wallet snapshot only inside its
     * success callback, so a market failure reports a price error and skips the wallet. With a
     * pseudo, one balance request is made and the price comes from ItemManager's current value.
     */
    private static void showBalance(FabricClientCommandSource source, String pseudo) {
        if (pseudo == null) {
            feedback(source, "§8[§6PokéCrypto§8] §7Actualisation du portefeuille et du cours…",
                "§8[§6PokéCrypto§8] §7Refreshing wallet and market price…");
            // The balance lines read from ItemManager rather than from the wallet reply, whose
            // JSON is not used here.
            ItemBackendClient.get().fetchMarketSnapshot("24h", market ->
                ItemBackendClient.get().fetchWalletSnapshot(wallet ->
                    class_310.method_1551().execute(() -> {
                        ItemManager im = ItemManager.get();
                        // Falls back to ItemManager's current price when the reply lacks
                        // market.current_price.
                        double price = market.has("market") && market.get("market").isJsonObject()
                            && market.getAsJsonObject("market").has("current_price")
                            ? market.getAsJsonObject("market").get("current_price").getAsDouble()
                            : im.getCurrentPrice();
                        feedback(source, "§8[§6PokéCrypto§8] §7--- Vos soldes VelneZa ---",
                            "§8[§6PokéCrypto§8] §7--- Your VelneZa balances ---");
                        source.sendFeedback(class_2561.method_43470("§f- §eLWC: §f"
                            + formatLwc(im.getCryptoBalance())
                            + " §7(≈ " + CryptoValueFormatter.equivalent(im.getCryptoBalance(), price)
                            + (LanguageUtil.isEnglish() ? " withdrawable)" : " retirables)")));
                        source.sendFeedback(class_2561.method_43470("§f- §bLWRC: §f"
                            + formatToken(im.getRewardCryptoBalance(), "LWRC")
                            + " §7(≈ "
                            + CryptoValueFormatter.equivalent(im.getRewardCryptoBalance(), price)
                            + (LanguageUtil.isEnglish()
                                ? " internal value, non-withdrawable)" : " de valeur interne, non retirable)")));
                        feedback(source, "§f- §aPokéDollar observés: §f"
                            + formatPokedollar(im.getPokdollarBalance()),
                            "§f- §aObserved PokéDollar: §f"
                                + formatPokedollar(im.getPokdollarBalance()));
                        feedback(source, "§f- §6Cours: §f1 LWC = " + formatPokedollar(price),
                            "§f- §6Market: §f1 LWC = " + formatPokedollar(price));
                        feedback(source, "§f- §7Adresse: " + im.getWalletAddress(),
                            "§f- §7Address: " + im.getWalletAddress());
                    }), err -> class_310.method_1551().execute(() -> feedback(source,
                        "§8[§6PokéCrypto§8] §cImpossible d'actualiser le portefeuille: " + err,
                        "§8[§6PokéCrypto§8] §cUnable to refresh wallet: " + err))),
                err -> class_310.method_1551().execute(() -> feedback(source,
                    "§8[§6PokéCrypto§8] §cImpossible d'actualiser le cours: " + err,
                    "§8[§6PokéCrypto§8] §cUnable to refresh market price: " + err)));
        } else {
            feedback(source, "§8[§6PokéCrypto§8] §7Récupération du solde de §b" + pseudo + "§7...",
                "§8[§6PokéCrypto§8] §7Fetching §b" + pseudo + "§7's balance...");
            // In this branch feedback is sent from inside the backend callbacks themselves,
            // without the class_310.method_1551().execute step used by the branch above.
            ItemBackendClient.get().fetchBalanceByName(pseudo, json -> {
                double price = ItemManager.get().getCurrentPrice();
                // "lwc" and "pokdollar" are read without a presence check, while "lwrc" is
                // optional and defaults to 0.
                double lwc = json.get("lwc").getAsDouble();
                double lwrc = json.has("lwrc") ? json.get("lwrc").getAsDouble() : 0.0d;
                feedback(source, "§8[§6PokéCrypto§8] §7--- Soldes de §b" + pseudo + "§7 ---",
                    "§8[§6PokéCrypto§8] §7--- §b" + pseudo + "§7's balances ---");
                source.sendFeedback(class_2561.method_43470("§f- §eLWC: §f" + formatLwc(lwc)
                    + " §7(≈ " + CryptoValueFormatter.equivalent(lwc, price) + ")"));
                // The LWRC line appears only when the reply includes it, so a zero default is
                // never shown as a real balance.
                if (json.has("lwrc")) {
                    source.sendFeedback(class_2561.method_43470("§f- §bLWRC: §f"
                        + formatToken(lwrc, "LWRC") + " §7(≈ "
                        + CryptoValueFormatter.equivalent(lwrc, price)
                        + (LanguageUtil.isEnglish() ? " internal value)" : " de valeur interne)")));
                }
                feedback(source, "§f- §aPokéDollar (observés): §f"
                    + formatPokedollar(json.get("pokdollar").getAsDouble()),
                    "§f- §aPokéDollar (observed): §f"
                        + formatPokedollar(json.get("pokdollar").getAsDouble()));
                feedback(source, "§f- §6Cours indicatif: §f1 LWC = " + formatPokedollar(price),
                    "§f- §6Indicative price: §f1 LWC = " + formatPokedollar(price));
            }, err -> feedback(source, "§8[§6PokéCrypto§8] §cErreur: " + err,
                "§8[§6PokéCrypto§8] §cError: " + err));
        }
    }

    /**
     * Announces the send before the request, reports success with the typed amount, and adds a fee
     * line only when the reply carries "fee". Like the named-balance branch, feedback goes out
     * directly from the callbacks.
     */
    private static void sendCrypto(FabricClientCommandSource source, String pseudo, double amount) {
        feedback(source, "§8[§6PokéCrypto§8] §7Envoi de §e" + formatLwc(amount) + " §7à §b" + pseudo + "§7...",
            "§8[§6PokéCrypto§8] §7Sending §e" + formatLwc(amount) + " §7to §b" + pseudo + "§7...");
        // The pseudo and amount go as typed; the 0.0001 minimum has already been enforced by the
        // parser.
        ItemBackendClient.get().transferLwcByName(pseudo, amount, json -> {
            feedback(source, "§8[§6PokéCrypto§8] §aSuccès ! §e" + formatLwc(amount) + " §aenvoyés à §b" + pseudo,
                "§8[§6PokéCrypto§8] §aSuccess! §e" + formatLwc(amount) + " §asent to §b" + pseudo);
            if (json.has("fee")) {
                feedback(source,
                    "§8[§6PokéCrypto§8] §7Frais déduits: " + formatLwc(json.get("fee").getAsDouble()),
                    "§8[§6PokéCrypto§8] §7Fee deducted: " + formatLwc(json.get("fee").getAsDouble()));
            }
        }, err -> feedback(source, "§8[§6PokéCrypto§8] §cÉchec: " + err,
            "§8[§6PokéCrypto§8] §cFailed: " + err));
    }

    /**
     * The source parameter is not used; the screen is built with null, the "DEPOSIT" kind and the
     * parsed amount, and opened after the chat closes.
     */
    private static void handleDepot(FabricClientCommandSource source, double amount) {
        openScreenDeferred(new BankTransactionConfirmScreen(null, "DEPOSIT", amount));
    }

    /**
     * Same as handleDepot with the "WITHDRAW" kind.
     */
    private static void handleRetrait(FabricClientCommandSource source, double amount) {
        openScreenDeferred(new BankTransactionConfirmScreen(null, "WITHDRAW", amount));
    }

    /**
     * The language is checked on each message, so a language change applies from the next line
     * sent.
     */
    private static void feedback(FabricClientCommandSource source, String fr, String en) {
        source.sendFeedback(class_2561.method_43470(LanguageUtil.isEnglish() ? en : fr));
    }

    /**
     * Negative values are clamped to zero and printed with US grouping and two decimals followed
     * by "$": 1234.5 gives "1,234.50$" and -3 gives "0.00$".
     */
    private static String formatPokedollar(double value) {
        return String.format(Locale.US, "%,.2f$", Math.max(0.0d, value));
    }

    /**
     * LWC shorthand for formatToken, so it shows four decimals like every token amount.
     */
    private static String formatLwc(double value) {
        return formatToken(value, "LWC");
    }

    /**
     * Negative values are clamped to zero and rounded to four decimals with US grouping: 0.123456
     * gives "0.1235 LWC", and a six-decimal grant such as 0.000001 displays as "0.0000 LWRC".
     */
    private static String formatToken(double value, String symbol) {
        return String.format(Locale.US, "%,.4f %s", Math.max(0.0d, value), symbol);
    }
}
