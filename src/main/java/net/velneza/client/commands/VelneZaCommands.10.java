package net.velneza.client.commands;
import com.mojang.brigadier.arguments.IntegerArgumentType;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import net.fabricmc.fabric.api.client.command.v2.ClientCommandManager;
import net.fabricmc.fabric.api.client.command.v2.FabricClientCommandSource;
import net.velneza.client.admin.AdminPendingCasesScreen;
import net.velneza.client.admin.AdminPlayerCasesScreen;
import net.velneza.client.permissions.ClientAdminPermissions;
import net.minecraft.class_2561;
import net.minecraft.class_310;

/**
 * Client-side admin command tree. Each action runs only on the client and returns 1 once it has
 * been handed off.
 */
public class VelneZaCommands {

    /**
     * Builds the admin subtree under the given label. The label is spliced into every usage
     * message, so each registered name shows its own syntax. The whole subtree is hidden unless
     * canGlobalAdmin() holds.
     */
    private static LiteralArgumentBuilder<FabricClientCommandSource> buildDresseurCommand(String label) {
        return ClientCommandManager.literal(label)
            .requires(source -> ClientAdminPermissions.canGlobalAdmin())
            .executes(ctx -> {
                // Bare label with no subcommand prints a usage summary and still counts as success
                // (1). The summary lists only the dressing, item and lvl forms.
                ctx.getSource().sendFeedback(class_2561.method_43470("§eUsage:\n- /velneza admin " + label + " dressing give <player> <itemId>\n- /velneza admin " + label + " item give <player> <itemId> [qty]\n- /velneza admin " + label + " lvl global give <player> <xp>\n- /velneza admin " + label + " lvl <expertise> give <player> <xp>"));
                return 1;
            })
            .then(ClientCommandManager.literal("dressing")
                .executes(ctx -> {
                    ctx.getSource().sendFeedback(class_2561.method_43470("§eUsage: /velneza admin " + label + " dressing give <player> <itemId>"));
                    return 1;
                })
                .then(ClientCommandManager.literal("give")
                    .then(ClientCommandManager.argument("player", StringArgumentType.word())
                        .suggests((ctx, sb) -> suggestPlayers(sb))
                        .then(ClientCommandManager.argument("itemId", StringArgumentType.string())
                            .suggests((ctx, sb) -> suggestDressingItems(sb))
                            .executes(ctx -> {
                                // Permission is checked again at run time, on top of requires().
                                // On 0 the action is skipped and Brigadier treats the command as
                                // failed.
                                if (!checkGlobalAdminPermission(ctx.getSource())) return 0;
                                String targetName = StringArgumentType.getString(ctx, "player");
                                // string() takes either an unquoted run of letters, digits and _ -
                                // . + or a quoted string. An item id containing ':' or spaces must
                                // therefore be typed in quotes.
                                String itemId = StringArgumentType.getString(ctx, "itemId");
                                executeDressingGive(ctx.getSource(), targetName, itemId);
                                return 1;
                            })
                        )
                    )
                )
                .then(ClientCommandManager.literal("give-all")
                    .then(ClientCommandManager.argument("player", StringArgumentType.word())
                        .suggests((ctx, sb) -> suggestPlayers(sb))
                        .executes(ctx -> {
                            if (!checkGlobalAdminPermission(ctx.getSource())) return 0;
                            executeDressingGiveAll(ctx.getSource(), StringArgumentType.getString(ctx, "player"));
                            return 1;
                        })
                    )
                )
            )
            .then(ClientCommandManager.literal("item")
                .executes(ctx -> {
                    ctx.getSource().sendFeedback(class_2561.method_43470("§eUsage: /velneza admin " + label + " item give <player> <itemId> [qty]"));
                    return 1;
                })
                .then(ClientCommandManager.literal("give")
                    .then(ClientCommandManager.argument("player", StringArgumentType.word())
                        .suggests((ctx, sb) -> suggestPlayers(sb))
                        .then(ClientCommandManager.argument("itemId", StringArgumentType.string())
                            .suggests((ctx, sb) -> suggestBackpackItems(sb))
                            .executes(ctx -> {
                                if (!checkGlobalAdminPermission(ctx.getSource())) return 0;
                                String targetName = StringArgumentType.getString(ctx, "player");
                                String itemId = StringArgumentType.getString(ctx, "itemId");
                                // When the quantity is omitted it defaults to 1. The explicit
                                // quantity below is bounded by integer(1), so it is never below 1.
                                executeItemGive(ctx.getSource(), targetName, itemId, 1);
                                return 1;
                            })
                            .then(ClientCommandManager.argument("quantity", IntegerArgumentType.integer(1))
                                .executes(ctx -> {
                                    if (!checkGlobalAdminPermission(ctx.getSource())) return 0;
                                    String targetName = StringArgumentType.getString(ctx, "player");
                                    String itemId = StringArgumentType.getString(ctx, "itemId");
                                    int qty = IntegerArgumentType.getInteger(ctx, "quantity");
                                    executeItemGive(ctx.getSource(), targetName, itemId, qty);
                                    return 1;
                                })
                            )
                        )
                    )
                )
            )
            .then(ClientCommandManager.literal("dressings")
                .executes(ctx -> {
                    // "dressings" repeats the "dressing" branch with the same handlers and
                    // suggestions. Change both branches together.
                    ctx.getSource().sendFeedback(class_2561.method_43470("§eUsage: /velneza admin " + label + " dressings give <player> <itemId>"));
                    return 1;
                })
                .then(ClientCommandManager.literal("give")
                    .then(ClientCommandManager.argument("player", StringArgumentType.word())
                        .suggests((ctx, sb) -> suggestPlayers(sb))
                        .then(ClientCommandManager.argument("itemId", StringArgumentType.string())
                            .suggests((ctx, sb) -> suggestDressingItems(sb))
                            .executes(ctx -> {
                                if (!checkGlobalAdminPermission(ctx.getSource())) return 0;
                                String targetName = StringArgumentType.getString(ctx, "player");
                                String itemId = StringArgumentType.getString(ctx, "itemId");
                                executeDressingGive(ctx.getSource(), targetName, itemId);
                                return 1;
                            })
                        )
                    )
                )
                .then(ClientCommandManager.literal("give-all")
                    .then(ClientCommandManager.argument("player", StringArgumentType.word())
                        .suggests((ctx, sb) -> suggestPlayers(sb))
                        .executes(ctx -> {
                            if (!checkGlobalAdminPermission(ctx.getSource())) return 0;
                            executeDressingGiveAll(ctx.getSource(), StringArgumentType.getString(ctx, "player"));
                            return 1;
                        })
                    )
                )
            )
            .then(ClientCommandManager.literal("music-chip")
                .then(ClientCommandManager.literal("give-all")
                    .executes(ctx -> {
                        if (!checkGlobalAdminPermission(ctx.getSource())) return 0;
                        class_310 mc = class_310.method_1551();
                        // With no local player there is nobody to give the chips to. The command
                        // fails without any feedback.
                        if (mc.field_1724 == null) return 0;
                        // Auto-detect: give all chips to the admin himself
                        String targetUuid = mc.field_1724.method_5845().replace("-", "").toLowerCase();
                        // Uses the admin's own display name and an id normalised to lowercase with
                        // hyphens removed, e.g. "AB-CD" becomes "abcd".
                        executeGiveAllMusicChips(ctx.getSource(), mc.field_1724.method_5477().getString(), targetUuid);
                        return 1;
                    })
                    .then(ClientCommandManager.argument("player", StringArgumentType.word())
                        .suggests((ctx, sb) -> suggestPlayers(sb))
                        .executes(ctx -> {
                            if (!checkGlobalAdminPermission(ctx.getSource())) return 0;
                            class_310 mc = class_310.method_1551();
                            String targetName = StringArgumentType.getString(ctx, "player");
                            // A null id means the name could not be resolved. The player is told
                            // and nothing is sent.
                            String targetUuid = resolvePlayerUuid(mc, targetName);
                            if (targetUuid == null) {
                                ctx.getSource().sendFeedback(class_2561.method_43470("§8[§cVelneza§8] §cJoueur introuvable en ligne : " + targetName));
                                return 0;
                            }
                            executeGiveAllMusicChips(ctx.getSource(), targetName, targetUuid);
                            return 1;
                        })
                    )
                )
            )
            .then(ClientCommandManager.literal("lvl")
                .then(ClientCommandManager.literal("global")
                    .then(ClientCommandManager.literal("give")
                        .then(ClientCommandManager.argument("player", StringArgumentType.word())
                            .suggests((ctx, sb) -> suggestPlayers(sb))
                            .then(ClientCommandManager.argument("xp", IntegerArgumentType.integer(1))
                                .executes(ctx -> {
                                    if (!checkGlobalAdminPermission(ctx.getSource())) return 0;
                                    String targetName = StringArgumentType.getString(ctx, "player");
                                    int xp = IntegerArgumentType.getInteger(ctx, "xp");
                                    // The global track carries no expertise, so the last argument
                                    // is null.
                                    executeDressingGrantXp(ctx.getSource(), targetName, xp, "global", null);
                                    return 1;
                                })
                            )
                        )
                    )
                )
                .then(ClientCommandManager.argument("expertise", NonReservedStringArgumentType.word("global"))
                    .suggests((ctx, sb) -> suggestDressingExpertises(sb))
                    .then(ClientCommandManager.literal("give")
                        .then(ClientCommandManager.argument("player", StringArgumentType.word())
                            .suggests((ctx, sb) -> suggestPlayers(sb))
                            .then(ClientCommandManager.argument("xp", IntegerArgumentType.integer(1))
                                .executes(ctx -> {
                                    if (!checkGlobalAdminPermission(ctx.getSource())) return 0;
                                    String expertise = StringArgumentType.getString(ctx, "expertise");
                                    // "dresseur", in any letter case, is rewritten to
                                    // "dresseur_pro" before sending. Any other value passes
                                    // through as typed.
                                    if ("dresseur".equalsIgnoreCase(expertise)) {
                                        expertise = "dresseur_pro";
                                    }
                                    String targetName = StringArgumentType.getString(ctx, "player");
                                    int xp = IntegerArgumentType.getInteger(ctx, "xp");
                                    executeDressingGrantXp(ctx.getSource(), targetName, xp, "expertise", expertise);
                                    return 1;
                                })
                            )
                        )
                    )
                )
            )
            .then(ClientCommandManager.literal("give-key")
                .then(ClientCommandManager.argument("player", StringArgumentType.word())
                    .suggests((ctx, sb) -> suggestPlayers(sb))
                    .then(ClientCommandManager.argument("quantity", IntegerArgumentType.integer())
                        .executes(ctx -> {
                            if (!checkGlobalAdminPermission(ctx.getSource())) return 0;
                            String targetName = StringArgumentType.getString(ctx, "player");
                            // Unlike the other quantity arguments this one has no lower bound.
                            // Zero and negative values reach executeGiveKey unchanged.
                            int qty = IntegerArgumentType.getInteger(ctx, "quantity");
                            // With no category, null is passed.
                            executeGiveKey(ctx.getSource(), targetName, qty, null);
                            return 1;
                        })
                        .then(ClientCommandManager.argument("category", StringArgumentType.word())
                            .suggests((ctx, sb) -> {
                                // These are suggestions only. The typed category is not checked
                                // against this list here.
                                for (String c : getKeyCategorySuggestions()) sb.suggest(c);
                                return sb.buildFuture();
                            })
                            .executes(ctx -> {
                                if (!checkGlobalAdminPermission(ctx.getSource())) return 0;
                                String targetName = StringArgumentType.getString(ctx, "player");
                                int qty = IntegerArgumentType.getInteger(ctx, "quantity");
                                String cat = StringArgumentType.getString(ctx, "category");
                                executeGiveKey(ctx.getSource(), targetName, qty, cat);
                                return 1;
                            })
                        )
                    )
                )
            )
            .then(ClientCommandManager.literal("cases-pending")
                .requires(source -> ClientAdminPermissions.canGlobalAdmin() || ClientAdminPermissions.canPokeventAdmin())
                .executes(ctx -> {
                    if (!checkCasesAdminPermission(ctx.getSource())) return 0;
                    // null player means no target was named on the command line.
                    executePendingClaims(ctx.getSource(), null);
                    return 1;
                })
                .then(ClientCommandManager.literal("menu")
                    .executes(ctx -> {
                        if (!checkCasesAdminPermission(ctx.getSource())) return 0;
                        class_310 mc = class_310.method_1551();
                        // The screen opens after a 100 ms delay, so the change happens after this
                        // command handler has returned. The delayed task runs on a pool thread, so
                        // mc.execute moves the screen call back onto the client thread.
                        CompletableFuture.delayedExecutor(100, TimeUnit.MILLISECONDS).execute(() ->
                            mc.execute(() -> mc.method_1507(new AdminPendingCasesScreen(null))));
                        return 1;
                    })
                )
                .then(ClientCommandManager.argument("player", StringArgumentType.word())
                    .suggests((ctx, sb) -> suggestPlayers(sb))
                    .executes(ctx -> {
                        if (!checkCasesAdminPermission(ctx.getSource())) return 0;
                        executePendingClaims(ctx.getSource(), StringArgumentType.getString(ctx, "player"));
                        return 1;
                    })
                )
            )
            .then(ClientCommandManager.literal("cases-menu")
                .requires(source -> ClientAdminPermissions.canGlobalAdmin() || ClientAdminPermissions.canPokeventAdmin())
                .executes(ctx -> {
                    if (!checkCasesAdminPermission(ctx.getSource())) return 0;
                    class_310 mc = class_310.method_1551();
                    // Without an argument the admin's own profile name is the target. It is empty
                    // when no local player exists.
                    String target = mc.field_1724 != null
                        ? mc.field_1724.method_7334().getName()
                        : "";
                    // An empty target means there is no one to show. The usage message is printed
                    // and the command fails.
                    if (target.isBlank()) {
                        ctx.getSource().sendFeedback(class_2561.method_43470("§cUsage: /velneza admin cases-menu <joueur>"));
                        return 0;
                    }
                    CompletableFuture.delayedExecutor(100, TimeUnit.MILLISECONDS).execute(() ->
                        mc.execute(() -> mc.method_1507(new AdminPlayerCasesScreen(null, target))));
                    return 1;
                })
                .then(ClientCommandManager.argument("player", StringArgumentType.word())
                    .suggests((ctx, sb) -> suggestPlayers(sb))
                    .executes(ctx -> {
                        if (!checkCasesAdminPermission(ctx.getSource())) return 0;
                        // The target is a local so the delayed lambda can capture it. The name is
                        // passed as typed, with no online lookup.
                        String target = StringArgumentType.getString(ctx, "player");
                        class_310 mc = class_310.method_1551();
                        CompletableFuture.delayedExecutor(100, TimeUnit.MILLISECONDS).execute(() ->
                            mc.execute(() -> mc.method_1507(new AdminPlayerCasesScreen(null, target))));
                        return 1;
                    })
                )
            )
            .then(ClientCommandManager.literal("cases-clear")
                .requires(source -> ClientAdminPermissions.canGlobalAdmin() || ClientAdminPermissions.canPokeventAdmin())
                .then(ClientCommandManager.argument("player", StringArgumentType.word())
                    .suggests((ctx, sb) -> suggestPlayers(sb))
                    .executes(ctx -> {
                        if (!checkCasesAdminPermission(ctx.getSource())) return 0;
                        String targetName = StringArgumentType.getString(ctx, "player");
                        // clear and claim-all share one method and differ only in the action
                        // string. "clear-all" and "claim-all" must stay in the form
                        // executeCasesClearOrClaimAll expects.
                        executeCasesClearOrClaimAll(ctx.getSource(), targetName, "clear-all");
                        return 1;
                    })
                )
            )
            .then(ClientCommandManager.literal("cases-claim-all")
                .requires(source -> ClientAdminPermissions.canGlobalAdmin() || ClientAdminPermissions.canPokeventAdmin())
                .then(ClientCommandManager.argument("player", StringArgumentType.word())
                    .suggests((ctx, sb) -> suggestPlayers(sb))
                    .executes(ctx -> {
                        if (!checkCasesAdminPermission(ctx.getSource())) return 0;
                        String targetName = StringArgumentType.getString(ctx, "player");
                        executeCasesClearOrClaimAll(ctx.getSource(), targetName, "claim-all");
                        return 1;
                    })
                )
            );

    }
}
