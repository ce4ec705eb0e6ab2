/*
 * Registers a client command node named journal that only passes when
 * ClientAdminPermissions.canGlobalAdmin() holds. Run bare, it opens the journal with an empty
 * target, which PlayerJournalApi resolves to the local player. With a single-word player argument
 * it opens that player's journal, and names for the argument are suggested from the client's
 * method_1562() entry list.
 */
package net.velneza.journal;

import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.suggestion.Suggestions;
import com.mojang.brigadier.suggestion.SuggestionsBuilder;

import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import net.fabricmc.fabric.api.client.command.v2.ClientCommandManager;
import net.fabricmc.fabric.api.client.command.v2.FabricClientCommandSource;
import net.velneza.client.permissions.ClientAdminPermissions;
import net.minecraft.class_2172;
import net.minecraft.class_310;

public final class JournalCommands {
    private JournalCommands() {}

    public static LiteralArgumentBuilder<FabricClientCommandSource> buildAdminSubcommand() {
        return ClientCommandManager.literal("journal")
                .requires(source -> ClientAdminPermissions.canGlobalAdmin())
                .executes(context -> open(""))
                .then(ClientCommandManager.argument("player", StringArgumentType.word())
                        .suggests((context, builder) -> suggestPlayers(builder))
                        .executes(context -> open(StringArgumentType.getString(context, "player"))));
    }

    /**
     * Returns an empty suggestion set when method_1562() is null. Otherwise it passes each entry's
     * method_2966().getName() together with the builder to class_2172.method_9264.
     */
    private static CompletableFuture<Suggestions> suggestPlayers(SuggestionsBuilder builder) {
        class_310 client = class_310.method_1551();
        if (client.method_1562() == null) {
            return builder.buildFuture();
        }
        return class_2172.method_9264(client.method_1562().method_2880().stream()
                .map(entry -> entry.method_2966().getName()), builder);
    }

    private static int open(String target) {
        class_310 client = class_310.method_1551();
        // The screen is set 100 ms later through client.execute, not inside the command callback,
        // and the parent is null. Returning 1 reports success to Brigadier at once.
        CompletableFuture.delayedExecutor(100L, TimeUnit.MILLISECONDS).execute(() -> client.execute(() ->
                PlayerJournalScreen.open(null, target)));
        return 1;
    }
}
