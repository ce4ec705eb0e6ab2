package net.velneza.client.commands;
import static net.fabricmc.fabric.api.client.command.v2.ClientCommandManager.argument;
import static net.fabricmc.fabric.api.client.command.v2.ClientCommandManager.literal;

import com.mojang.brigadier.Command;
import com.mojang.brigadier.arguments.BoolArgumentType;
import com.mojang.brigadier.arguments.DoubleArgumentType;
import com.mojang.brigadier.arguments.IntegerArgumentType;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.suggestion.Suggestions;
import com.mojang.brigadier.suggestion.SuggestionsBuilder;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import net.fabricmc.fabric.api.client.command.v2.FabricClientCommandSource;
import net.velneza.client.admin.AdminCaseClaimTracker;
import net.velneza.client.admin.AdminPendingCasesScreen;
import net.velneza.client.admin.AdminPlayerCasesScreen;
import net.velneza.client.permissions.ClientAdminPermissions;
import net.velneza.dressing.api.AdminCatalogCache;
import net.velneza.dressing.api.DressingApiClient;
import net.velneza.pokevent.PokeventCommands;
import net.minecraft.class_2172;
import net.minecraft.class_2561;
import net.minecraft.class_310;

public class VelneZaCommands {

    private static CompletableFuture<Suggestions> suggestMatchingAdminCatalog(
            List<DressingApiClient.DressingItemSummary> items,
            SuggestionsBuilder builder,
            String remaining
    ) {
        // Alias counts are taken over the whole catalog once, so an alias shared by two items is
        // never offered for either.
        Map<String, Integer> aliasCounts = AdminCatalogCache.aliasCounts(items);

        for (DressingApiClient.DressingItemSummary item : items) {
            String canonical = item.id;
            String readableAlias = toOneWordNoSpecial(item.name);
            // The id matches without regard to case, since remaining was lowercased by the caller.
            if (canonical.toLowerCase().startsWith(remaining)) {
                builder.suggest(canonical, class_2561.method_43470(item.name));
            }
            // L'alias lisible n'est proposé que s'il est unique dans le catalogue
            if (!readableAlias.equalsIgnoreCase(canonical)
                    && aliasCounts.getOrDefault(readableAlias, 0) == 1
                    && readableAlias.startsWith(remaining)) {
                // The tooltip adds the id in brackets so the admin can see which item a short
                // alias stands for.
                builder.suggest(readableAlias, class_2561.method_43470(item.name + " [" + canonical + "]"));
            }
        }
        return builder.buildFuture();
    }

    private static CompletableFuture<Suggestions> suggestAdminCatalog(
            AdminCatalogCache.Kind kind,
            SuggestionsBuilder builder
    ) {
        // The typed text is lowercased once, before the catalog lookup, and the same builder is
        // used inside the async continuation.
        String remaining = builder.getRemaining().toLowerCase();
        return AdminCatalogCache.get(kind)
                .thenCompose(items -> {
                    // Only an empty backpack catalog falls back to the fixed BACKPACK_ITEMS_LIST.
                    // An empty catalog of any other kind yields no suggestions.
                    if (items.isEmpty() && kind == AdminCatalogCache.Kind.BACKPACK_ITEM) {
                        return class_2172.method_9265(BACKPACK_ITEMS_LIST, builder);
                    }
                    return suggestMatchingAdminCatalog(items, builder, remaining);
                });
    }

    /** Suggestions des cosmétiques Dressing. */
    private static CompletableFuture<Suggestions> suggestDressingItems(SuggestionsBuilder builder) {
        return suggestAdminCatalog(AdminCatalogCache.Kind.COSMETIC, builder);
    }

    /**
     * This is a fixed list of suggestions only. The argument that uses it is not limited to these
     * values.
     */
    private static final List<String> DRESSING_EXPERTISES = Arrays.asList(
        "safari_hunter", "farmer", "collector", "dresseur_pro", "dresseur", "explorateur", "challenger");

    /** Suggestions des métiers Dressing. */
    private static CompletableFuture<Suggestions> suggestDressingExpertises(SuggestionsBuilder builder) {
        return class_2172.method_9265(DRESSING_EXPERTISES, builder);
    }

    private static LiteralArgumentBuilder<FabricClientCommandSource> buildCasesCommand(String rootName) {
        // The requires filter hides the whole subtree unless one of the two permissions holds.
        // Most handlers below check again when they run and return 0 if refused.
        LiteralArgumentBuilder<FabricClientCommandSource> cases = literal(rootName)
            .requires(source -> ClientAdminPermissions.canGlobalAdmin()
                || ClientAdminPermissions.canPokeventAdmin());

        // Only the root named "case" opens the editor when typed alone. Any other root prints this
        // help instead.
        if ("case".equalsIgnoreCase(rootName)) {
            cases.executes(ctx -> {
                if (!checkCasesAdminPermission(ctx.getSource())) return 0;
                PokeventCommands.openCrateEditScreen();
                return 1;
            });
        } else {
            cases.executes(ctx -> {
                ctx.getSource().sendFeedback(class_2561.method_43470(
                    "\u00a76\u00a7lCaisses \u2014 commandes admin\n"
                    + "\u00a7e/velneza admin case \u00a77\u2014 ouvrir l'\u00e9diteur de caisses\n"
                    + "\u00a7e/velneza admin case edit \u00a77\u2014 ouvrir l'\u00e9diteur de caisses\n"
                    + "\u00a7e/velneza admin case edit-add [tier] [weight] [unique] \u00a77\u2014 ajouter l'item en main\n"
                    + "\u00a7e/velneza admin case menu [joueur] \u00a77\u2014 ouvrir le menu des lots d'un joueur\n"
                    + "\u00a7e/velneza admin case pending menu \u00a77\u2014 ouvrir le menu des lots en attente\n"
                    + "\u00a7e/velneza admin case pending [joueur] \u00a77\u2014 lots en attente de remise\n"
                    + "\u00a7e/velneza admin case inv-list <joueur> \u00a77\u2014 lister les lots d'un joueur\n"
                    + "\u00a7e/velneza admin case claimed <joueur> <id> \u00a77\u2014 marquer un lot comme remis\n"
                    + "\u00a7e/velneza admin case give-key <joueur> <qt\u00e9> [cat\u00e9gorie] \u00a77\u2014 donner des cl\u00e9s\n"
                    + "\u00a7e/velneza admin case clear <joueur> \u00a77\u2014 vider l'inventaire de caisses d'un joueur\n"
                    + "\u00a7e/velneza admin case claim-all <joueur> \u00a77\u2014 tout marquer comme remis\n"
                    + "\u00a7e/velneza admin case track stop \u00a77\u2014 arr\u00eater le suivi de liste HUD"
                ));
                return 1;
            });
        }

        // One command object is shared by "edit" and its alias, so both behave the same.
        Command<FabricClientCommandSource> openEditCmd = ctx -> {
            if (!checkCasesAdminPermission(ctx.getSource())) return 0;
            PokeventCommands.openCrateEditScreen();
            return 1;
        };
        cases.then(literal("edit").executes(openEditCmd));
        // Alias de "edit".
        cases.then(literal("cases-edit").executes(openEditCmd));

        // The same subtree is registered under both names. Omitted arguments default to tier
        // "Commun", weight 10.0 and not unique.
        for (String addName : new String[]{"edit-add", "cases-edit-add"}) {
            cases.then(literal(addName)
                .executes(ctx -> {
                    if (!checkCasesAdminPermission(ctx.getSource())) return 0;
                    PokeventCommands.addMainHandItemToCrate(ctx.getSource(), "Commun", 10.0, false);
                    return 1;
                })
                .then(argument("tier", StringArgumentType.string())
                    .executes(ctx -> {
                        if (!checkCasesAdminPermission(ctx.getSource())) return 0;
                        String tier = StringArgumentType.getString(ctx, "tier");
                        PokeventCommands.addMainHandItemToCrate(ctx.getSource(), tier, 10.0, false);
                        return 1;
                    })
                    .then(argument("weight", DoubleArgumentType.doubleArg(0.0001))
                        .executes(ctx -> {
                            if (!checkCasesAdminPermission(ctx.getSource())) return 0;
                            String tier = StringArgumentType.getString(ctx, "tier");
                            double weight = DoubleArgumentType.getDouble(ctx, "weight");
                            PokeventCommands.addMainHandItemToCrate(ctx.getSource(), tier, weight, false);
                            return 1;
                        })
                        .then(argument("is_unique", BoolArgumentType.bool())
                            .executes(ctx -> {
                                if (!checkCasesAdminPermission(ctx.getSource())) return 0;
                                String tier = StringArgumentType.getString(ctx, "tier");
                                double weight = DoubleArgumentType.getDouble(ctx, "weight");
                                boolean isUnique = BoolArgumentType.getBool(ctx, "is_unique");
                                PokeventCommands.addMainHandItemToCrate(ctx.getSource(), tier, weight, isUnique);
                                return 1;
                            })
                        )
                    )
                )
            );
        }

        // "pseudo" uses string() and so accepts a quoted name. The player arguments further down
        // use word().
        for (String listName : new String[]{"inv-list", "cases-inv-list"}) {
            cases.then(literal(listName)
                .then(argument("pseudo", StringArgumentType.string())
                    .suggests((ctx, builder) -> suggestPlayers(builder))
                    .executes(ctx -> {
                        if (!checkCasesAdminPermission(ctx.getSource())) return 0;
                        String target = StringArgumentType.getString(ctx, "pseudo");
                        PokeventCommands.fetchAndPrintPlayerCases(ctx.getSource(), target);
                        return 1;
                    })
                )
            );
        }

        for (String claimName : new String[]{"claimed", "cases-claimed"}) {
            cases.then(literal(claimName)
                .then(argument("pseudo", StringArgumentType.string())
                    .suggests((ctx, builder) -> suggestPlayers(builder))
                    .then(argument("id", IntegerArgumentType.integer())
                        .executes(ctx -> {
                            if (!checkCasesAdminPermission(ctx.getSource())) return 0;
                            String target = StringArgumentType.getString(ctx, "pseudo");
                            int itemId = IntegerArgumentType.getInteger(ctx, "id");
                            PokeventCommands.resolvePlayerClaim(ctx.getSource(), target, itemId);
                            return 1;
                        })
                    )
                )
            );
        }

        return cases
            .then(literal("menu")
                .executes(ctx -> {
                    if (!checkCasesAdminPermission(ctx.getSource())) return 0;
                    var mc = class_310.method_1551();
                    // With no own player entity the target is empty, and the command shows usage
                    // and returns 0.
                    String target = mc.field_1724 != null ? mc.field_1724.method_7334().getName() : "";
                    if (target.isBlank()) {
                        ctx.getSource().sendFeedback(class_2561.method_43470("\u00a7cUsage: /velneza admin cases menu <joueur>"));
                        return 0;
                    }
                    // Ouvre l'écran après 100 ms, sur le thread client
                    CompletableFuture.delayedExecutor(100, TimeUnit.MILLISECONDS)
                        .execute(() -> mc.execute(() -> mc.method_1507(new AdminPlayerCasesScreen(null, target))));
                    return 1;
                })
                .then(argument("player", StringArgumentType.word())
                    .suggests((ctx, sb) -> suggestPlayers(sb))
                    .executes(ctx -> {
                        if (!checkCasesAdminPermission(ctx.getSource())) return 0;
                        String target = StringArgumentType.getString(ctx, "player");
                        var mc = class_310.method_1551();
                        // Same delay and thread handoff as the no-argument form, with the typed
                        // player as target.
                        CompletableFuture.delayedExecutor(100, TimeUnit.MILLISECONDS)
                            .execute(() -> mc.execute(() -> mc.method_1507(new AdminPlayerCasesScreen(null, target))));
                        return 1;
                    })
                )
            )
            .then(literal("pending")
                .executes(ctx -> {
                    if (!checkCasesAdminPermission(ctx.getSource())) return 0;
                    // A null player asks for pending items of every player.
                    executePendingClaims(ctx.getSource(), null);
                    return 1;
                })
                .then(literal("menu")
                    .executes(ctx -> {
                        if (!checkCasesAdminPermission(ctx.getSource())) return 0;
                        var mc = class_310.method_1551();
                        // Same delay and thread handoff as "menu", for the screen listing pending
                        // items of all players.
                        CompletableFuture.delayedExecutor(100, TimeUnit.MILLISECONDS)
                            .execute(() -> mc.execute(() -> mc.method_1507(new AdminPendingCasesScreen(null))));
                        return 1;
                    })
                )
                .then(argument("player", StringArgumentType.word())
                    .suggests((ctx, sb) -> suggestPlayers(sb))
                    .executes(ctx -> {
                        if (!checkCasesAdminPermission(ctx.getSource())) return 0;
                        executePendingClaims(ctx.getSource(), StringArgumentType.getString(ctx, "player"));
                        return 1;
                    })
                )
            )
            .then(literal("track")
                .then(literal("stop")
                    .executes(ctx -> {
                        // "stop" and "off" do the same thing. Neither re-checks the permission, so
                        // only the requires filter on the root applies.
                        AdminCaseClaimTracker.stopTracking();
                        ctx.getSource().sendFeedback(class_2561.method_43470("\u00a78[\u00a76Caisses Admin\u00a78] \u00a7aSuivi de la liste d\u00e9sactiv\u00e9."));
                        return 1;
                    })
                )
                .then(literal("off")
                    .executes(ctx -> {
                        AdminCaseClaimTracker.stopTracking();
                        ctx.getSource().sendFeedback(class_2561.method_43470("\u00a78[\u00a76Caisses Admin\u00a78] \u00a7aSuivi de la liste d\u00e9sactiv\u00e9."));
                        return 1;
                    })
                )
            )
            .then(literal("resolve-all")
                .then(argument("player", StringArgumentType.word())
                    .suggests((ctx, sb) -> suggestPlayers(sb))
                    .executes(ctx -> {
                        if (!checkCasesAdminPermission(ctx.getSource())) return 0;
                        // The target is a single word, so a name with spaces cannot be given here.
                        String target = StringArgumentType.getString(ctx, "player");
                        executeResolveAllClaims(ctx.getSource(), target);
                        return 1;
                    })
                )
            )
            .then(literal("give-key")
                .then(argument("player", StringArgumentType.word())
                    .suggests((ctx, sb) -> suggestPlayers(sb))
                    .then(argument("quantity", IntegerArgumentType.integer())
                        .executes(ctx -> {
                            if (!checkCasesAdminPermission(ctx.getSource())) return 0;
                            // Quantity has no bounds at parse time, so zero or negative values are
                            // passed on as typed. The category is null when omitted.
                            executeGiveKey(ctx.getSource(),
                                StringArgumentType.getString(ctx, "player"),
                                IntegerArgumentType.getInteger(ctx, "quantity"),
                                null);
                            return 1;
                        })
                        .then(argument("category", StringArgumentType.word())
                            .suggests((ctx, sb) -> {
                                // Suggestions come from getKeyCategorySuggestions, and the
                                // category argument still accepts any word.
                                for (String c : getKeyCategorySuggestions()) sb.suggest(c);
                                return sb.buildFuture();
                            })
                            .executes(ctx -> {
                                if (!checkCasesAdminPermission(ctx.getSource())) return 0;
                                executeGiveKey(ctx.getSource(),
                                    StringArgumentType.getString(ctx, "player"),
                                    IntegerArgumentType.getInteger(ctx, "quantity"),
                                    StringArgumentType.getString(ctx, "category"));
                                return 1;
                            })
                        )
                    )
                )
            )
            .then(literal("clear")
                .then(argument("player", StringArgumentType.word())
                    .suggests((ctx, sb) -> suggestPlayers(sb))
                    .executes(ctx -> {
                        if (!checkCasesAdminPermission(ctx.getSource())) return 0;
                        // The action string sent is "clear-all", not the literal "clear".
                        executeCasesClearOrClaimAll(ctx.getSource(), StringArgumentType.getString(ctx, "player"), "clear-all");
                        return 1;
                    })
                )
            )
            .then(literal("claim-all")
                .then(argument("player", StringArgumentType.word())
                    .suggests((ctx, sb) -> suggestPlayers(sb))
                    .executes(ctx -> {
                        if (!checkCasesAdminPermission(ctx.getSource())) return 0;
                        // "claim-all" shares the same handler as "clear" and differs only in the
                        // action string.
                        executeCasesClearOrClaimAll(ctx.getSource(), StringArgumentType.getString(ctx, "player"), "claim-all");
                        return 1;
                    })
                )
            );
    }

}
