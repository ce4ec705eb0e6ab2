/*
 * Registers a client-side "showcase" command. With no argument it opens the showcase editor once
 * chat has closed; with a single-word player argument it opens that player's showcase. Each
 * handler returns 1, which Brigadier counts as one successful execution.
 */
package net.velneza.social;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.arguments.StringArgumentType;

import net.fabricmc.fabric.api.client.command.v2.ClientCommandManager;
import net.fabricmc.fabric.api.client.command.v2.FabricClientCommandSource;

public final class ShowcaseCommands {
    private ShowcaseCommands() {}

    public static void register(CommandDispatcher<FabricClientCommandSource> dispatcher) {
        dispatcher.register(ClientCommandManager.literal("showcase")
                .executes(context -> openEditor())
                .then(ClientCommandManager.argument("player", StringArgumentType.word())
                        .executes(context -> {
                            String player = StringArgumentType.getString(context, "player");
                            return openPlayer(player);
                        })));
    }

    private static int openEditor() {
        ShowcaseEditorScreen.openDeferred();
        return 1;
    }

    private static int openPlayer(String player) {
        // The typed name is passed as both arguments.
        ShowcaseScreen.openForPlayer(player, player);
        return 1;
    }
}
