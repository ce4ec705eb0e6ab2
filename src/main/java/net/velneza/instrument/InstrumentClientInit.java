/*
 * Wires the instrument feature into the client a single time: sample reloads, item models, a
 * studio key, per-tick upkeep, item and entity use hooks, a tooltip, chat commands and connection
 * lifecycle handlers. The key and the /instrument and /instruments commands go through openOrWarn,
 * which checks for an equipped instrument and a held or virtual one. Item use skips that held
 * check because it already needs the item in hand. Sneak-using the item or running the band
 * commands opens the band lobby, and sneak-using another player hands that player to
 * InstrumentBandManager.
 */
package net.velneza.instrument;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.arguments.StringArgumentType;

import net.fabricmc.fabric.api.client.command.v2.ClientCommandManager;
import net.fabricmc.fabric.api.client.command.v2.ClientCommandRegistrationCallback;
import net.fabricmc.fabric.api.client.command.v2.FabricClientCommandSource;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientLifecycleEvents;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.fabric.api.client.item.v1.ItemTooltipCallback;
import net.fabricmc.fabric.api.client.keybinding.v1.KeyBindingHelper;
import net.fabricmc.fabric.api.client.model.loading.v1.ModelLoadingPlugin;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayConnectionEvents;
import net.fabricmc.fabric.api.event.player.UseEntityCallback;
import net.fabricmc.fabric.api.event.player.UseItemCallback;
import net.velneza.items.ItemBackendClient;
import net.minecraft.class_1269;
import net.minecraft.class_1271;
import net.minecraft.class_1657;
import net.minecraft.class_1802;
import net.minecraft.class_2561;
import net.minecraft.class_2960;
import net.minecraft.class_304;
import net.minecraft.class_310;
import net.minecraft.class_3675;

public final class InstrumentClientInit {
    /**
     * Guards register(), so a second call adds no duplicate listeners, models or key binding.
     */
    private static boolean registered;
    private static class_304 openStudio;

    private InstrumentClientInit() {}

    public static synchronized void register() {
        if (registered) return;
        registered = true;
        InstrumentSampleLibrary.registerReloadListener();
        // Extra item models to load: seven instrument models under velneza:item/instruments.
        ModelLoadingPlugin.register(context -> context.addModels(
            class_2960.method_60655("velneza", "item/instruments/piano"),
            class_2960.method_60655("velneza", "item/instruments/flute"),
            class_2960.method_60655("velneza", "item/instruments/guitar"),
            class_2960.method_60655("velneza", "item/instruments/kalimba"),
            class_2960.method_60655("velneza", "item/instruments/ocarina"),
            class_2960.method_60655("velneza", "item/instruments/organ"),
            class_2960.method_60655("velneza", "item/instruments/harp")));
        // The binding is created with code -1 and kept in a field so the tick handler can poll it.
        openStudio = KeyBindingHelper.registerKeyBinding(new class_304("key.velneza.instrument_studio", class_3675.class_307.field_1668, -1, "key.categories.velneza"));

        // maintainContext runs first, so a dropped virtual safari mode has already stopped
        // playback before the manager and overlay tick. The closing loop then calls openOrWarn
        // once for each time the key poll reports true.
        ClientTickEvents.END_CLIENT_TICK.register((ClientTickEvents.EndTick) client -> {
            InstrumentEquipmentClient.maintainContext();
            InstrumentManager.tick(client);
            InstrumentMiniOverlay.tick(client);
            while (openStudio.method_1436()) openOrWarn(client);
        });
        InstrumentMiniOverlay.register();
        // Acts only on the trigger item, when the world check passes and the player has an
        // instrument equipped. Sneaking opens the band lobby; otherwise the studio opens.
        UseItemCallback.EVENT.register((player, world, hand) -> {
            if (world.method_8608() && player.method_5998(hand).method_31574(class_1802.field_8695)
                && InstrumentEquipmentClient.equipped(player) != null) {
                if (player.method_5715()) {
                    InstrumentBandManager.open();
                    return class_1271.method_22427(player.method_5998(hand));
                } else {
                    InstrumentStudioScreen.openDeferred();
                    return class_1271.method_22427(player.method_5998(hand));
                }
            }
            // Any other use returns method_22430 with the unchanged stack instead of the handled
            // result.
            return class_1271.method_22430(player.method_5998(hand));
        });
        UseEntityCallback.EVENT.register((player, world, hand, entity, hitResult) -> {
            // Sneak-using a player other than oneself starts a band interaction. An active virtual
            // safari mode can stand in for the item in hand, but an equipped instrument is still
            // required.
            if (world.method_8608() && player.method_5715()
                    && (player.method_5998(hand).method_31574(class_1802.field_8695) || InstrumentEquipmentClient.isSafariVirtualActive() )
                    && InstrumentEquipmentClient.equipped(player) != null
                    && entity instanceof class_1657 target && target != player) {
                InstrumentBandManager.handleTargetInteraction(target);
                return class_1269.field_5812;
            }
            return class_1269.field_5811;
        });
        // Adds three hint lines only to the trigger item and only while the local player has an
        // instrument equipped; other stacks are left untouched.
        ItemTooltipCallback.EVENT.register((stack, context, type, lines) -> {
            if (!stack.method_31574(class_1802.field_8695)) return;
            InstrumentType instrument = InstrumentEquipmentClient.equipped(class_310.method_1551().field_1724);
            if (instrument == null) return;
            lines.add(class_2561.method_43471("instrument.velneza.tooltip.open"));
            lines.add(class_2561.method_43471("instrument.velneza.tooltip.range"));
            lines.add(class_2561.method_43471("instrument.velneza.tooltip.band"));
        });

        ClientCommandRegistrationCallback.EVENT.register((dispatcher, registryAccess) -> registerCommands(dispatcher));
        // On join, reloads the local player's equipment from the backend, since disconnect keeps
        // that entry cached.
        ClientPlayConnectionEvents.JOIN.register((handler, sender, client) -> InstrumentEquipmentClient.refreshLocal());
        // Tears down the overlay, band membership and playback, then drops other players'
        // equipment while keeping the local entry.
        ClientPlayConnectionEvents.DISCONNECT.register((handler, client) -> {
            InstrumentMiniOverlay.reset();
            InstrumentBandManager.leave();
            InstrumentManager.reset();
            InstrumentEquipmentClient.clearRemoteKeepLocal();
        });
        // MIDI devices are shut down when the client stops, while device listing starts in the
        // background, so registration does not wait on it.
        ClientLifecycleEvents.CLIENT_STOPPING.register((ClientLifecycleEvents.ClientStopping) client -> InstrumentMidiController.shutdown());
        InstrumentMidiController.refreshDevicesAsync();
    }

    private static void registerCommands(CommandDispatcher<FabricClientCommandSource> dispatcher) {
        // /instrument and /instruments are aliases that run the same checks; both return 1.
        dispatcher.register(ClientCommandManager.literal("instrument").executes(context -> {
            openOrWarn(context.getSource().getClient());
            return 1;
        }));
        dispatcher.register(ClientCommandManager.literal("instruments").executes(context -> {
            openOrWarn(context.getSource().getClient());
            return 1;
        }));
        // The band command is registered under two spellings with the same tree.
        registerBandCommand(dispatcher, "instrument-band");
        registerBandCommand(dispatcher, "instrumentband");
    }

    private static void registerBandCommand(CommandDispatcher<FabricClientCommandSource> dispatcher, String name) {
        // The bare command and "open" both open the lobby. accept and decline take one word as the
        // invite id and pass true or false to answer(), and leave quits the band.
        dispatcher.register(ClientCommandManager.literal(name)
            .executes(context -> { InstrumentBandManager.open(); return 1; })
            .then(ClientCommandManager.literal("open").executes(context -> { InstrumentBandManager.open(); return 1; }))
            .then(ClientCommandManager.literal("accept").then(ClientCommandManager.argument("invite", StringArgumentType.word())
                .executes(context -> { InstrumentBandManager.answer(StringArgumentType.getString(context, "invite"), true); return 1; })))
            .then(ClientCommandManager.literal("decline").then(ClientCommandManager.argument("invite", StringArgumentType.word())
                .executes(context -> { InstrumentBandManager.answer(StringArgumentType.getString(context, "invite"), false); return 1; })))
            .then(ClientCommandManager.literal("leave").executes(context -> { InstrumentBandManager.leave(); return 1; })));
    }

    private static void openOrWarn(class_310 client) {
        // With no player there is nobody to warn, so it returns silently.
        if (client.field_1724 == null) return;
        // Requests the realtime connection before the checks, so it is asked for even when opening
        // is refused.
        ItemBackendClient.get().ensureRealtimeConnection();
        if (InstrumentEquipmentClient.equipped(client.field_1724) == null) {
            client.field_1724.method_7353(class_2561.method_43471("instrument.velneza.require_equipped"), false);
            return;
        }
        // A physically held instrument is checked first. Only if there is none does it try virtual
        // safari mode, and a successful try also switches that mode on.
        if (InstrumentManager.heldInstrument(client.field_1724) == null && !InstrumentEquipmentClient.activateSafariVirtual(client.field_1724)) {
            client.field_1724.method_7353(class_2561.method_43471("instrument.velneza.require_gold"), false);
            return;
        }
        InstrumentStudioScreen.openDeferred();
    }
}
