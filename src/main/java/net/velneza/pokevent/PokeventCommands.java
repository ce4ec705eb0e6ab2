/*
 * Registers the client-side /pokevent command tree, whose admin branch is hidden unless
 * ClientAdminPermissions allows it, and provides helpers that the /velneza admin commands call.
 * Each action takes one of three routes. Some run a chat command through the player's connection.
 * Others send a signed POST through PokeventCrypto or call BackendSync. Every asynchronous
 * callback is moved onto the client thread with mc.execute before it gives feedback. Successful
 * actions are reported by logAdminAction as a JSON line over the Pokévent web socket.
 */
package net.velneza.pokevent;

import static net.fabricmc.fabric.api.client.command.v2.ClientCommandManager.argument;
import static net.fabricmc.fabric.api.client.command.v2.ClientCommandManager.literal;

import com.google.gson.JsonObject;
import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.arguments.DoubleArgumentType;
import com.mojang.brigadier.arguments.IntegerArgumentType;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import net.fabricmc.fabric.api.client.command.v2.FabricClientCommandSource;
import net.minecraft.class_1799;
import net.minecraft.class_2561;
import net.minecraft.class_310;
import net.minecraft.class_437;
import net.minecraft.class_7923;
import net.velneza.client.permissions.ClientAdminPermissions;
import net.velneza.network.BackendSync;

import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.function.Supplier;

/** The /pokevent client command tree and the Pokévent admin helpers the /velneza admin commands call. */
public final class PokeventCommands {
    /**
     * Placed before every feedback message this class sends, so the chat lines share one coloured
     * tag.
     */
    private static final String PREFIX = "§8[§6Pokévent§8] ";
    /** Crate tiers as the crate editor names them, with its colours. */
    private static final List<String> TIERS = List.of("Commun", "Uncommun", "Rare", "Epic", "Legendary", "Mythics");
    /**
     * Matched to TIERS by index, so both lists must keep the same length and order; the colour
     * sent for a tier is the entry at that tier's position.
     */
    private static final long[] TIER_COLORS = {0xFF8A8F9EL, 0xFF4DDB8AL, 0xFF3BAFFFL, 0xFFA335EEL, 0xFFFFD700L, 0xFFFF4444L};

    private PokeventCommands() {}

    public static void register(CommandDispatcher<FabricClientCommandSource> dispatcher) {
        // A bare /pokevent opens the main menu through the delayed openScreen path rather than
        // directly.
        dispatcher.register(literal("pokevent")
                .executes(c -> { openScreen(PokeventMainMenuScreen::new); return 1; })
                .then(literal("tuto").executes(c -> { PokeventTranslation.sendTuto(c.getSource()::sendFeedback); return 1; }))
                .then(literal("rules").executes(c -> { PokeventTranslation.sendRules(c.getSource()::sendFeedback); return 1; }))
                .then(literal("tp-to-player")
                        .then(argument("name", StringArgumentType.word()).executes(c -> {
                            // The word() argument stops at whitespace, so the name has no spaces;
                            // it goes unchanged into the server tp command and the log line.
                            String name = StringArgumentType.getString(c, "name");
                            serverCommand("tp " + name);
                            logAdminAction("Teleported to player: " + name);
                            return 1;
                        })))
                .then(buildAdmin()));
    }

    private static LiteralArgumentBuilder<FabricClientCommandSource> buildAdmin() {
        // The permission predicate is checked by Brigadier on the client, so without Pokévent
        // admin rights the entire admin subtree is unavailable.
        LiteralArgumentBuilder<FabricClientCommandSource> admin = literal("admin")
                .requires(s -> ClientAdminPermissions.canPokeventAdmin());
        // These three actions carry an empty JSON body; each lambda captures its own loop value,
        // so every literal posts to its own endpoint.
        for (String action : new String[]{"open", "start", "reset"}) {
            admin.then(literal(action).executes(c -> { signedAdminAction(c.getSource(), action, new JsonObject()); return 1; }));
        }
        admin.then(literal("spec-switch").executes(c -> {
            class_310 mc = class_310.method_1551();
            // With no player entity this counts as not spectator and picks spectator mode, but
            // serverCommand then sends nothing.
            boolean spectator = mc.field_1724 != null && mc.field_1724.method_7325();
            serverCommand(spectator ? "gamemode survival" : "gamemode spectator");
            logAdminAction("Switched to " + (spectator ? "survival" : "spectator") + " mode");
            return 1;
        }));
        admin.then(literal("tp")
                .then(argument("x", DoubleArgumentType.doubleArg())
                        .then(argument("y", DoubleArgumentType.doubleArg())
                                .then(argument("z", DoubleArgumentType.doubleArg()).executes(c -> {
                                    // Coordinates go through fmt, so "/pokevent admin tp 10 64.5
                                    // -3" sends "tp 10 64.5 -3" instead of "10.0 64.5 -3.0".
                                    String target = fmt(DoubleArgumentType.getDouble(c, "x")) + " "
                                            + fmt(DoubleArgumentType.getDouble(c, "y")) + " "
                                            + fmt(DoubleArgumentType.getDouble(c, "z"));
                                    serverCommand("tp " + target);
                                    logAdminAction("Teleported to " + target);
                                    return 1;
                                })))));
        // Only this action takes no id; the null id and null extra key leave both out of the
        // payload.
        admin.then(literal("set-item-spawn").executes(c -> { spawnAction(c.getSource(), "set-item-spawn", null, null, 0); return 1; }));
        for (String action : new String[]{"set-spawn-acces", "set-spawn-reader", "set-spawn-door", "set-spawn-pc"}) {
            admin.then(literal(action).then(argument("id", StringArgumentType.word()).executes(c -> {
                spawnAction(c.getSource(), action, StringArgumentType.getString(c, "id"), null, 0);
                return 1;
            })));
        }
        admin.then(literal("set-spawn-pc-door").then(argument("id", StringArgumentType.word())
                .then(argument("gameType", IntegerArgumentType.integer(0, 3)).executes(c -> {
                    spawnAction(c.getSource(), "set-spawn-pc-door", StringArgumentType.getString(c, "id"),
                            "gameType", IntegerArgumentType.getInteger(c, "gameType"));
                    return 1;
                }))));
        admin.then(literal("set-spawn-vault").then(argument("id", StringArgumentType.word())
                .then(argument("rarity", IntegerArgumentType.integer(1, 4)).executes(c -> {
                    spawnAction(c.getSource(), "set-spawn-vault", StringArgumentType.getString(c, "id"),
                            "rarity", IntegerArgumentType.getInteger(c, "rarity"));
                    return 1;
                }))));
        return admin;
    }

    /** Places a Pokévent object at the player's feet: the id, the extra value and the position are signed and sent. */
    private static void spawnAction(FabricClientCommandSource source, String action, String id, String extraKey, int extra) {
        class_310 mc = class_310.method_1551();
        // Without a player there is no position to send, so the command returns silently with no
        // feedback.
        if (mc.field_1724 == null) return;
        JsonObject data = new JsonObject();
        if (id != null) data.addProperty("id", id);
        // The extra value is written only when a key is given, so the 0 passed by the other
        // actions never reaches the payload.
        if (extraKey != null) data.addProperty(extraKey, extra);
        data.addProperty("x", mc.field_1724.method_23317());
        data.addProperty("y", mc.field_1724.method_23318());
        data.addProperty("z", mc.field_1724.method_23321());
        data.addProperty("yaw", mc.field_1724.method_36454());
        // When no world is loaded the dimension falls back to the overworld id; otherwise the
        // world's registry key id is sent.
        data.addProperty("dimension", mc.field_1687 == null ? "minecraft:overworld" : mc.field_1687.method_27983().method_29177().toString());
        signedAdminAction(source, action, data);
    }

    /** Signed POST to /api/pokevent/admin/<action>, as PokeventAdminScreen sends its actions. */
    private static void signedAdminAction(FabricClientCommandSource source, String action, JsonObject data) {
        class_310 mc = class_310.method_1551();
        // Both callbacks run on the caller's thread and re-post to the client thread; on success
        // the log line includes the id when present, for example "Executed set-spawn-door d1".
        PokeventCrypto.sendSignedAdminRequest("/api/pokevent/admin/" + action, data, data,
                response -> mc.execute(() -> {
                    source.sendFeedback(class_2561.method_43470(PREFIX + "§aAction §e" + action + " §aexécutée."));
                    logAdminAction("Executed " + action + (data.has("id") ? " " + data.get("id").getAsString() : ""));
                }),
                error -> mc.execute(() -> source.sendFeedback(class_2561.method_43470(PREFIX + "§cÉchec de " + action + " : " + error))));
    }

    /** Sends a staff log line over the Pokévent socket; callable from any thread. */
    public static void logAdminAction(String action) {
        class_310 mc = class_310.method_1551();
        // Uses the in-world player name, or the session username when no player entity exists, so
        // the helper works from menus too.
        String admin = mc.field_1724 != null ? mc.field_1724.method_5477().getString() : mc.method_1548().method_1676();
        JsonObject packet = new JsonObject();
        packet.addProperty("type", "POKEVENT_ADMIN_LOG");
        packet.addProperty("admin", admin);
        packet.addProperty("action", action);
        PokeventWebSocketClient.sendText(packet.toString());
    }

    public static void openCrateEditScreen() {
        openScreen(PokeventCrateEditScreen::new);
    }

    /** Adds the main-hand stack to the default Pokévent crate's loot pool. */
    public static void addMainHandItemToCrate(FabricClientCommandSource source, String tier, double weight, boolean isUnique) {
        class_310 mc = class_310.method_1551();
        if (mc.field_1724 == null) return;
        class_1799 stack = mc.field_1724.method_6047();
        if (stack.method_7960()) {
            source.sendFeedback(class_2561.method_43470(PREFIX + "§cTenez un item en main principale."));
            return;
        }
        // An unknown tier gives index -1, which is clamped to 0 and takes the first colour, while
        // the tier string is still sent exactly as typed; "Rare" maps to index 2.
        int tierIndex = Math.max(0, TIERS.indexOf(tier));
        String name = stack.method_7964().getString();
        JsonObject payload = new JsonObject();
        payload.addProperty("crateId", "crate_pokevent");
        payload.addProperty("name", name);
        payload.addProperty("item_id", class_7923.field_41178.method_10221(stack.method_7909()).toString());
        payload.addProperty("color", TIER_COLORS[tierIndex]);
        payload.addProperty("price", 0);
        payload.addProperty("weight", weight);
        payload.addProperty("tier", tier);
        payload.addProperty("is_unique", isUnique ? 1 : 0);
        // Unique items carry the held stack count (a unique stack of 16 sends 16); non-unique
        // items always send quantity 1.
        payload.addProperty("quantity", isUnique ? stack.method_7947() : 1);
        // The stack is encoded with the world's registry access; with no world loaded an empty
        // string is sent instead.
        payload.addProperty("nbt", mc.field_1687 == null ? "" : stack.method_57358(mc.field_1687.method_30349()).toString());
        BackendSync.addCratePoolItemAsync(payload,
                ok -> mc.execute(() -> {
                    source.sendFeedback(class_2561.method_43470(PREFIX + "§a" + name + " §aajouté à la caisse (§e" + tier + "§a, poids " + weight + ")."));
                    logAdminAction("Added crate item: " + name + " (" + tier + ")");
                }),
                err -> mc.execute(() -> source.sendFeedback(class_2561.method_43470(PREFIX + "§cÉchec : " + err))));
    }

    public static void fetchAndPrintPlayerCases(FabricClientCommandSource source, String pseudo) {
        class_310 mc = class_310.method_1551();
        BackendSync.fetchPlayerCaseInventoryAsync(pseudo, items -> mc.execute(() -> {
            // An empty inventory yields a single notice line instead of a header with a zero
            // count.
            if (items.isEmpty()) {
                source.sendFeedback(class_2561.method_43470(PREFIX + "§7Aucun lot pour §e" + pseudo + "§7."));
                return;
            }
            source.sendFeedback(class_2561.method_43470("§6§l── Lots de " + pseudo + " (" + items.size() + ") ──"));
            for (BackendSync.CrateItem item : items) {
                // Any non-zero is_claimed counts as delivered; the shown ID is what
                // resolvePlayerClaim expects as its itemId.
                source.sendFeedback(class_2561.method_43470("§8• §f" + item.name + " §7[" + item.tier + "] "
                        + (item.is_claimed != 0 ? "§aremis" : "§eà remettre") + " §8(ID " + item.id + ")"));
            }
        }), err -> mc.execute(() -> source.sendFeedback(class_2561.method_43470(PREFIX + "§cÉchec : " + err))));
    }

    public static void resolvePlayerClaim(FabricClientCommandSource source, String pseudo, int itemId) {
        class_310 mc = class_310.method_1551();
        BackendSync.resolveClaimAsync(pseudo, itemId, removed -> mc.execute(() -> {
            source.sendFeedback(class_2561.method_43470(PREFIX + "§aLot §f" + removed + " §ade §e" + pseudo + " §amarqué comme remis."));
            // The log records the itemId as typed, while the chat line shows the value the backend
            // callback returns.
            logAdminAction("Resolved claim " + itemId + " of " + pseudo);
        }), err -> mc.execute(() -> source.sendFeedback(class_2561.method_43470(PREFIX + "§cÉchec : " + err))));
    }

    /** "on" reconnects the Pokévent socket, "off" closes it, "status" reports it. */
    public static void executePokeventWsToggle(FabricClientCommandSource source, String mode) {
        // Any mode other than "on" or "off", "status" included, falls through to the status
        // report, which also shows PokeventState.isPokeventDisabled.
        switch (mode) {
            case "on" -> {
                PokeventWebSocketClient.forceInit();
                source.sendFeedback(class_2561.method_43470(PREFIX + "§aConnexion WebSocket relancée."));
            }
            case "off" -> {
                PokeventWebSocketClient.close();
                source.sendFeedback(class_2561.method_43470(PREFIX + "§cWebSocket fermé."));
            }
            default -> source.sendFeedback(class_2561.method_43470(PREFIX + "§7WebSocket : "
                    + (PokeventWebSocketClient.isConnected() ? "§aconnecté" : "§cdéconnecté")
                    + " §7| Pokévent : " + (PokeventState.isPokeventDisabled ? "§cdésactivé" : "§aactif")));
        }
    }

    /** Opens the screen once the chat screen the command was typed in has closed. */
    private static void openScreen(Supplier<class_437> screen) {
        class_310 mc = class_310.method_1551();
        // The delayed executor runs the task on a background thread after 100 ms, so it must go
        // back through mc.execute before the screen is switched.
        CompletableFuture.delayedExecutor(100, TimeUnit.MILLISECONDS)
                .execute(() -> mc.execute(() -> mc.method_1507(screen.get())));
    }

    private static void serverCommand(String command) {
        class_310 mc = class_310.method_1551();
        // Sent without a leading slash and dropped silently when there is no player or connection,
        // so callers still log the action either way.
        if (mc.field_1724 != null && mc.field_1724.field_3944 != null) mc.field_1724.field_3944.method_45731(command);
    }

    private static String fmt(double v) {
        // A value equal to its rint is whole and is printed through a long cast, so -3.0 becomes
        // "-3" and 2.25 stays "2.25".
        return v == Math.rint(v) ? String.valueOf((long) v) : String.valueOf(v);
    }
}
