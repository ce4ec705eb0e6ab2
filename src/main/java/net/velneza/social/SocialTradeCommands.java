/*
 * Builds two Brigadier "trade" literal trees for client commands: a player tree whose handlers
 * pass a single-word id to SocialTradeManager, and an admin tree, gated by ClientAdminPermissions,
 * that opens TradeAdminLogsScreen in one of three modes. Payment subcommands skip the manager and
 * go through the private payment helper, which calls SocialTradeApi directly and reports the
 * outcome as command feedback. The caller owns mounting both returned builders under its own root.
 */
package net.velneza.social;

import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;

import net.fabricmc.fabric.api.client.command.v2.ClientCommandManager;
import net.fabricmc.fabric.api.client.command.v2.FabricClientCommandSource;
import net.velneza.client.permissions.ClientAdminPermissions;
import net.minecraft.class_2172;
import net.minecraft.class_2561;
import net.minecraft.class_310;

/**
 * Builds the "trade" subtrees that the caller mounts under its own root. The clickable chat links
 * in SocialTradeManager run "/velneza trade ...", so they only resolve when this subtree sits
 * under a "velneza" literal.
 */
public final class SocialTradeCommands {
    private SocialTradeCommands() {}

    /**
     * A bare "trade" opens the active trade, and open, accept and decline each take one
     * word-argument id, so an id containing spaces cannot match. Every executor returns 1 at once
     * because the outcome arrives later through the manager's callbacks, so failures are reported
     * in chat rather than through the command result.
     */
    public static LiteralArgumentBuilder<FabricClientCommandSource> buildTradeSubcommand() {
        return ClientCommandManager.literal("trade")
                .executes(ctx -> {
                    SocialTradeManager.openActive();
                    return 1;
                })
                .then(ClientCommandManager.literal("open")
                        .then(ClientCommandManager.argument("id", StringArgumentType.word()).executes(ctx -> {
                            SocialTradeManager.open(StringArgumentType.getString(ctx, "id"));
                            return 1;
                        })))
                .then(ClientCommandManager.literal("accept")
                        .then(ClientCommandManager.argument("id", StringArgumentType.word()).executes(ctx -> {
                            SocialTradeManager.accept(StringArgumentType.getString(ctx, "id"));
                            return 1;
                        })))
                .then(ClientCommandManager.literal("decline")
                        .then(ClientCommandManager.argument("id", StringArgumentType.word()).executes(ctx -> {
                            SocialTradeManager.decline(StringArgumentType.getString(ctx, "id"));
                            return 1;
                        })))
                .then(ClientCommandManager.literal("payment")
                        .then(ClientCommandManager.literal("accept")
                                .then(ClientCommandManager.argument("id", StringArgumentType.word())
                                        .executes(ctx -> payment(ctx.getSource(), StringArgumentType.getString(ctx, "id"), "accept"))))
                        .then(ClientCommandManager.literal("decline")
                                .then(ClientCommandManager.argument("id", StringArgumentType.word())
                                        .executes(ctx -> payment(ctx.getSource(), StringArgumentType.getString(ctx, "id"), "decline")))));
    }

    /**
     * The requires predicate sits on the "trade" node itself, so none of the admin branches is
     * usable unless canGlobalAdmin returns true. A bare "logs" opens GLOBAL mode with an empty
     * query string.
     */
    public static LiteralArgumentBuilder<FabricClientCommandSource> buildAdminSubcommand() {
        return ClientCommandManager.literal("trade")
                .requires(source -> ClientAdminPermissions.canGlobalAdmin())
                .then(ClientCommandManager.literal("logs")
                        .executes(ctx -> {
                            TradeAdminLogsScreen.open(TradeAdminLogsScreen.Mode.GLOBAL, "");
                            return 1;
                        })
                        .then(ClientCommandManager.literal("check-player")
                                .then(ClientCommandManager.argument("player", StringArgumentType.word())
                                        .suggests((ctx, builder) -> {
                                            // Suggestions come from the names in the method_2880
                                            // entries of method_1562; when method_1562 is null, an
                                            // empty suggestion set is returned instead of failing.
                                            class_310 mc = class_310.method_1551();
                                            if (mc.method_1562() != null) return class_2172.method_9264(mc.method_1562().method_2880().stream().map(entry -> entry.method_2966().getName()), builder);
                                            return builder.buildFuture();
                                        })
                                        .executes(ctx -> {
                                            TradeAdminLogsScreen.open(TradeAdminLogsScreen.Mode.PLAYER, StringArgumentType.getString(ctx, "player"));
                                            return 1;
                                        })))
                        .then(ClientCommandManager.literal("inspect")
                                .then(ClientCommandManager.argument("trade-id", StringArgumentType.word())
                                        .executes(ctx -> {
                                            // "inspect" reuses the same screen entry point, with
                                            // DETAIL mode and the trade id as the query string.
                                            TradeAdminLogsScreen.open(TradeAdminLogsScreen.Mode.DETAIL, StringArgumentType.getString(ctx, "trade-id"));
                                            return 1;
                                        }))));
    }

    /**
     * Success is judged by SocialTradeManager.success, so a response missing "success" but with a
     * 2xx or absent http_status still prints OK. Otherwise errorText maps the backend code to a
     * localized message. The method returns 1 whatever the response turns out to be.
     */
    private static int payment(FabricClientCommandSource source, String id, String action) {
        SocialTradeApi.paymentAction(id, action, response -> source.sendFeedback(class_2561.method_43470(SocialTradeManager.success(response)
                ? "§a[VelneZa] OK"
                : "§c[VelneZa] " + SocialTradeManager.errorText(response))));
        return 1;
    }
}
