/*
 * Builds the client-side pokedex command tree. The bare command reads the Pokédex figures from the
 * phone's cached state and prints them in the client's language. The "sync" subcommand asks
 * PokedexSyncCoordinator to push an update and replies at once.
 */
package net.velneza.client.commands;

import static net.fabricmc.fabric.api.client.command.v2.ClientCommandManager.literal;

import com.mojang.brigadier.builder.LiteralArgumentBuilder;

import java.util.Locale;

import net.fabricmc.fabric.api.client.command.v2.FabricClientCommandSource;
import net.velneza.client.phone.PhoneDataManager;
import net.velneza.client.phone.PhoneState;
import net.velneza.client.phone.PokedexSyncCoordinator;
import net.velneza.util.LanguageUtil;
import net.minecraft.class_2561;

/**
 * /pokedex (also /velneza pokedex): the Pokédex progress the phone shows, and "sync" to send the
 * current Pokédex count to the backend now.
 */
public final class PokedexCommands {
    private PokedexCommands() {}

    public static LiteralArgumentBuilder<FabricClientCommandSource> build() {
        return literal("pokedex")
                .executes(c -> { status(c.getSource()); return 1; })
                .then(literal("sync").executes(c -> {
                    // The reply only confirms that a sync was requested. It does not wait for, or
                    // report, the result of the sync.
                    PokedexSyncCoordinator.onIncrementalPokedexUpdate();
                    c.getSource().sendFeedback(class_2561.method_43470(LanguageUtil.isEnglish()
                            ? "§6[Pokédex] §eSync requested."
                            : "§6[Pokédex] §eSynchronisation demandée."));
                    return 1;
                }));
    }

    private static void status(FabricClientCommandSource source) {
        PhoneState state = PhoneDataManager.getState();
        // Before any phone state exists, every figure is 0.
        int count = state == null ? 0 : state.pokedexCount;
        int total = state == null ? 0 : state.pokedexTotal;
        double percent = state == null ? 0.0 : state.pokedexPercentage;
        // Locale.ROOT keeps the decimal point a dot in either language. For example, 37.5 prints
        // as "37.5%".
        source.sendFeedback(class_2561.method_43470(String.format(Locale.ROOT,
                (LanguageUtil.isEnglish() ? "§6[Pokédex] §f%d§7/§f%s §7caught (§e%.1f%%§7)"
                        : "§6[Pokédex] §f%d§7/§f%s §7capturés (§e%.1f%%§7)"),
                count, total > 0 ? String.valueOf(total) : "?", percent)));
    }
}
