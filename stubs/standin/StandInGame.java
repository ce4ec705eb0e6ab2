// Stand-in for the host game (Minecraft with the Fabric loader), which can't be had here: it does the
// host's part and no more. It reads fabric.mod.json from the classpath, creates the `main` then the
// `client` entry points and runs them, brings up the stand-in client with a local player in a
// single-player world, fires the client-started and join events, then takes typed lines (see README).
// `:world` draws one frame of the world: the camera goes to the player's eyes and the world render
// event after entities fires (draw calls land on the no-op render types). `:tooltip` prints the
// held item's tooltip lines, built as the game builds them (the tooltip callback included).
package standin;

import com.cobblemon.mod.common.api.storage.player.client.ClientPokedexManager;
import com.cobblemon.mod.common.api.storage.player.client.PokedexEntryProgress;
import com.cobblemon.mod.common.client.CobblemonClient;
import com.cobblemon.mod.common.client.battle.ClientBattle;
import com.cobblemon.mod.common.entity.pokemon.PokemonEntity;
import com.cobblemon.mod.common.pokemon.Pokemon;
import com.cobblemon.mod.common.pokemon.Species;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mojang.authlib.GameProfile;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.UUID;
import net.fabricmc.api.ClientModInitializer;
import net.fabricmc.api.ModInitializer;
import net.fabricmc.fabric.api.client.command.v2.ClientCommandRegistrationCallback;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientLifecycleEvents;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.fabric.api.client.keybinding.v1.KeyBindingHelper;
import net.fabricmc.fabric.api.client.message.v1.ClientReceiveMessageEvents;
import net.fabricmc.fabric.api.client.message.v1.ClientSendMessageEvents;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayConnectionEvents;
import net.fabricmc.fabric.api.client.item.v1.ItemTooltipCallback;
import net.fabricmc.fabric.api.client.rendering.v1.HudRenderCallback;
import net.fabricmc.fabric.api.client.rendering.v1.WorldRenderContext;
import net.fabricmc.fabric.api.client.rendering.v1.WorldRenderEvents;
import net.fabricmc.fabric.impl.command.client.ClientCommandInternals;
import net.fabricmc.loader.api.FabricLoader;
import net.fabricmc.fabric.api.event.player.UseBlockCallback;
import net.minecraft.class_1268;
import net.minecraft.class_1269;
import net.minecraft.class_1792;
import net.minecraft.class_1799;
import net.minecraft.class_1836;
import net.minecraft.class_2338;
import net.minecraft.class_2350;
import net.minecraft.class_243;
import net.minecraft.class_2561;
import net.minecraft.class_2591;
import net.minecraft.class_2625;
import net.minecraft.class_2680;
import net.minecraft.class_2960;
import net.minecraft.class_3675;
import net.minecraft.class_3965;
import net.minecraft.class_4184;
import net.minecraft.class_4587;
import net.minecraft.class_4597;
import net.minecraft.class_7923;
import net.minecraft.class_8242;
import net.minecraft.class_304;
import net.minecraft.class_310;
import net.minecraft.class_320;
import net.minecraft.class_332;
import net.minecraft.class_339;
import net.minecraft.class_364;
import net.minecraft.class_437;
import net.minecraft.class_634;
import net.minecraft.class_638;
import net.minecraft.class_746;
import net.minecraft.class_9779;

public final class StandInGame {
    private final class_310 client;

    private final List<java.util.function.Consumer<de.maxhenkel.voicechat.api.events.Event>> voiceListeners = new ArrayList<>();

    /** Hands a voice chat event to the listeners the plugins registered, as Simple Voice Chat does. */
    public void voiceEvent(de.maxhenkel.voicechat.api.events.Event event) {
        voiceListeners.forEach(listener -> listener.accept(event));
    }

    private StandInGame(String playerName, String server) {
        pointAtBackendStandIn();
        // As in the game, the client exists before the mod's entry points run.
        client = new class_310();
        if (!StandInWindow.open(client.method_22683().method_4480(), client.method_22683().method_4507())) {
            System.out.println("[game] no display: the window isn't opened, and keys held can't reach GLFW");
        }
        UUID id = offlineId(playerName);
        client.standinSession = new class_320(playerName, id);
        JsonObject mod = readModJson();
        JsonObject entrypoints = mod.getAsJsonObject("entrypoints");
        for (Object entry : create(entrypoints, "main")) {
            ((ModInitializer) entry).onInitialize();
        }
        for (Object entry : create(entrypoints, "client")) {
            ((ClientModInitializer) entry).onInitializeClient();
        }
        // As Simple Voice Chat does: each plugin is initialized (no voice chat API here) and registers its listeners.
        for (Object entry : create(entrypoints, "voicechat")) {
            ((de.maxhenkel.voicechat.api.VoicechatPlugin) entry).initialize(null);
            ((de.maxhenkel.voicechat.api.VoicechatPlugin) entry).registerEvents(new de.maxhenkel.voicechat.api.events.EventRegistration() {
                @Override
                public <T extends de.maxhenkel.voicechat.api.events.Event> void registerEvent(Class<T> type, java.util.function.Consumer<T> listener) {
                    voiceListeners.add(event -> {
                        if (type.isInstance(event)) listener.accept(type.cast(event));
                    });
                }
            });
        }
        class_638 world = new class_638();
        client.field_1687 = world;
        client.standinNetworkHandler = new class_634();
        if (!server.isBlank()) {
            // a multiplayer world on the server of that address (no connection is made to it)
            client.standinServerEntry = new net.minecraft.class_642(server);
        }
        client.field_1724 = new class_746(client, world, new GameProfile(id, playerName));
        world.standinAddEntity(client.field_1724);
        ClientCommandInternals.initDispatcher();
        ClientLifecycleEvents.CLIENT_STARTED.invoker().onClientStarted(client);
        ClientPlayConnectionEvents.JOIN.invoker().onPlayReady(client.method_1562(), null, client);
        System.out.println("[game] " + playerName + " joined " + (server.isBlank() ? "the single-player world" : "the server " + server));
    }

    /** Starts the mod in the stand-in game with a local player of that name, in a single-player world. */
    public static StandInGame start(String playerName) {
        return new StandInGame(playerName, "");
    }

    /** Starts it with the player in a multiplayer world on the server of that address (for a test's own use). */
    public static StandInGame start(String playerName, String server) {
        return new StandInGame(playerName, server);
    }

    public static void main(String[] args) throws Exception {
        StandInGame game = start(args.length > 0 ? args[0] : "Player");
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        String line;
        while ((line = in.readLine()) != null) {
            game.handle(line);
        }
        game.stop();
    }

    /**
     * The mod's backend is the stand-in on this machine: a first start writes the mod's settings file with
     * its three backend URLs at 127.0.0.1:3000 (a settings file already there is kept as it is).
     */
    private static void pointAtBackendStandIn() {
        Path config = FabricLoader.getInstance().getConfigDir().resolve("velneza.json");
        if (Files.exists(config)) {
            return;
        }
        JsonObject settings = new JsonObject();
        for (String key : new String[] {"backendUrl", "npcBackendUrl", "loupgarouBackendUrl"}) {
            settings.addProperty(key, "http://127.0.0.1:3000");
        }
        try {
            Files.writeString(config, settings.toString());
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    private static JsonObject readModJson() {
        try (InputStream in = StandInGame.class.getResourceAsStream("/fabric.mod.json")) {
            return JsonParser.parseReader(new InputStreamReader(in, StandardCharsets.UTF_8)).getAsJsonObject();
        } catch (Exception e) {
            throw new IllegalStateException("fabric.mod.json can't be read", e);
        }
    }

    private static List<Object> create(JsonObject entrypoints, String kind) {
        List<Object> created = new ArrayList<>();
        JsonArray names = entrypoints.getAsJsonArray(kind);
        if (names == null) {
            return created;
        }
        for (JsonElement name : names) {
            try {
                created.add(Class.forName(name.getAsString()).getDeclaredConstructor().newInstance());
            } catch (ClassNotFoundException e) {
                System.out.println("[game] " + kind + " entry point " + name.getAsString() + " is not built yet");
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException(e);
            }
        }
        return created;
    }

    /** Takes one typed line, as the player would type it. */
    public void handle(String line) {
        if (line.startsWith("/")) {
            String command = line.substring(1);
            if (ClientSendMessageEvents.ALLOW_COMMAND.invoker().allowSendCommandMessage(command)
                    && !ClientCommandInternals.executeCommand(command)) {
                client.method_1562().method_45730(command);
                ClientSendMessageEvents.COMMAND.invoker().onSendCommandMessage(command);
            }
        } else if (line.startsWith(":tick")) {
            int n = line.length() > 5 ? Integer.parseInt(line.substring(5).trim()) : 1;
            for (int i = 0; i < n; i++) {
                tick();
            }
        } else if (line.startsWith(":key ")) {
            pressKey(line.substring(5).trim());
        } else if (line.equals(":screen")) {
            printScreen();
        } else if (line.startsWith(":click ")) {
            click(line.substring(7).trim());
        } else if (line.startsWith(":scroll ")) {
            String[] parts = line.substring(8).trim().split(" ");
            if (client.field_1755 != null && parts.length == 3) {
                client.field_1755.method_25401(Double.parseDouble(parts[0]), Double.parseDouble(parts[1]), 0, Double.parseDouble(parts[2]));
            }
        } else if (line.startsWith(":drag ")) {
            // press at X1 Y1, move the held button to X2 Y2, release there
            String[] parts = line.substring(6).trim().split(" ");
            double x1 = Double.parseDouble(parts[0]), y1 = Double.parseDouble(parts[1]), x2 = Double.parseDouble(parts[2]), y2 = Double.parseDouble(parts[3]);
            // with a window the button is held on it meanwhile, and a frame is drawn while it is held, as the game draws them
            if (client.field_1755 != null) {
                if (StandInWindow.handle() != 0L) {
                    StandInWindow.mouse(true);
                }
                client.field_1755.method_25402(x1, y1, 0);
                if (client.field_1755 != null) {
                    client.field_1755.method_25394(new class_332(client), (int) x1, (int) y1, 0f);
                }
                if (client.field_1755 != null) {
                    client.field_1755.method_25403(x2, y2, 0, x2 - x1, y2 - y1);
                    client.field_1755.method_25406(x2, y2, 0);
                }
                if (StandInWindow.handle() != 0L) {
                    StandInWindow.mouse(false);
                }
            }
        } else if (line.startsWith(":type ")) {
            for (char c : line.substring(6).toCharArray()) {
                if (client.field_1755 != null) {
                    client.field_1755.method_25400(c, 0);
                }
            }
        } else if (line.equals(":esc")) {
            if (client.field_1755 != null) {
                client.field_1755.method_25404(256, 0, 0);
            }
        } else if (line.equals(":hud")) {
            class_332 context = new class_332(client);
            HudRenderCallback.EVENT.invoker().onHudRender(context, TICK_COUNTER);
            for (String text : context.standinDrawnStrings()) {
                System.out.println("[hud] " + text);
            }
        } else if (line.equals(":world")) {
            class_4184 camera = client.field_1773.method_19418();
            class_243 eyes = client.field_1724.method_33571();
            camera.standinX = eyes.field_1352;
            camera.standinY = eyes.field_1351;
            camera.standinZ = eyes.field_1350;
            camera.standinYaw = client.field_1724.method_36454();
            camera.standinPitch = client.field_1724.method_36455();
            class_4587 matrices = new class_4587();
            WorldRenderEvents.AFTER_ENTITIES.invoker().afterEntities(new WorldRenderContext() {
                public class_4587 matrixStack() { return matrices; }
                public class_4597 consumers() { return client.method_22940().method_23000(); }
                public class_4184 camera() { return camera; }
                public class_9779 tickCounter() { return TICK_COUNTER; }
            });
        } else if (line.equals(":tooltip")) {
            class_1799 held = client.field_1724.method_6047();
            class_1792.class_9635 context = class_1792.class_9635.method_59528(client.field_1687);
            List<class_2561> lines = held.method_7950(context, client.field_1724, class_1836.field_41070);
            ItemTooltipCallback.EVENT.invoker().getTooltip(held, context, class_1836.field_41070, lines);
            for (class_2561 text : lines) {
                System.out.println("[tooltip] " + text.getString());
            }
        } else if (line.startsWith(":hold ") || line.startsWith(":release ")) {
            // pressed on the window when there is one (GLFW reports it), else held as the window would report it
            String name = line.substring(line.indexOf(' ') + 1).trim();
            int code = class_3675.method_15981(name.startsWith("key.") ? name : "key.keyboard." + name).method_1444();
            if (StandInWindow.handle() == 0L) {
                class_3675.standinSetHeld(code, line.startsWith(":hold "));
            } else if (!StandInWindow.key(code, line.startsWith(":hold "))) {
                System.out.println("[game] the key " + name + " can't be pressed on the window");
            }
        } else if (line.startsWith(":block ")) {
            placeBlock(line.substring(7).trim().split(" ", 5));
        } else if (line.startsWith(":use ")) {
            String[] parts = line.substring(5).trim().split(" ");
            class_2338 pos = blockPos(parts);
            class_3965 hit = new class_3965(class_243.method_24953(pos), class_2350.field_11036, pos, false);
            class_1269 result = UseBlockCallback.EVENT.invoker().interact(client.field_1724, client.field_1687, class_1268.field_5808, hit);
            if (result == class_1269.field_5811) {
                System.out.println("[game] the block at " + parts[0] + " " + parts[1] + " " + parts[2] + " is used as the game would");
            }
        } else if (line.equals(":ride")) {
            ride();
        } else if (line.startsWith(":capture ")) {
            capture(line.substring(9).trim().split(" "));
        } else if (line.startsWith(":battle ")) {
            battle(line.substring(8).trim().split(" "));
        } else if (line.startsWith(":server ")) {
            class_2561 message = class_2561.method_43470(line.substring(8));
            if (ClientReceiveMessageEvents.ALLOW_GAME.invoker().allowReceiveGameMessage(message, false)) {
                ClientReceiveMessageEvents.GAME.invoker().onReceiveGameMessage(message, false);
                System.out.println("[chat] " + message.getString());
            }
        } else if (!line.isBlank()) {
            if (ClientSendMessageEvents.ALLOW_CHAT.invoker().allowSendChatMessage(line)) {
                client.method_1562().method_45729(line);
            }
        }
    }

    /** Catches a Pokémon (SPECIES [LEVEL] [shiny]): it joins the Cobblemon party and the species counts as caught in the Pokédex. */
    private void capture(String[] parts) {
        Pokemon pokemon = new Pokemon(new Species(parts[0]), parts.length > 1 ? Integer.parseInt(parts[1]) : 5,
                parts.length > 2 && parts[2].equals("shiny"));
        if (!CobblemonClient.INSTANCE.getStorage().getMyParty().add(pokemon)) {
            System.out.println("[game] the party is full");
            return;
        }
        ClientPokedexManager.Companion.runIncremental(CobblemonClient.INSTANCE.getClientPokedexData(),
                pokemon.getSpecies().getResourceIdentifier(), PokedexEntryProgress.CAUGHT);
    }

    /** Sends out the party's first Pokémon where the player stands and mounts the player on it. */
    private void ride() {
        Iterator<Pokemon> party = CobblemonClient.INSTANCE.getStorage().getMyParty().iterator();
        if (!party.hasNext()) {
            System.out.println("[game] the party is empty");
            return;
        }
        PokemonEntity mount = new PokemonEntity(client.field_1687, party.next());
        mount.method_33574(client.field_1724.method_19538());
        client.field_1687.standinAddEntity(mount);
        client.field_1724.standinStartRiding(mount);
    }

    /**
     * Starts a one-against-one Cobblemon battle (OPPONENT SPECIES [LEVEL]): the party's first Pokémon against the
     * opponent player's Pokémon; `:battle end` ends it.
     */
    private void battle(String[] parts) {
        if (parts[0].equals("end")) {
            CobblemonClient.INSTANCE.setBattle(null);
            return;
        }
        Iterator<Pokemon> party = CobblemonClient.INSTANCE.getStorage().getMyParty().iterator();
        if (!party.hasNext() || parts.length < 2) {
            System.out.println(party.hasNext() ? "[game] :battle OPPONENT SPECIES [LEVEL]" : "[game] the party is empty");
            return;
        }
        Pokemon theirs = new Pokemon(new Species(parts[1]), parts.length > 2 ? Integer.parseInt(parts[2]) : 5, false);
        UUID opponent = offlineId(parts[0]);
        CobblemonClient.INSTANCE.setBattle(new ClientBattle(
                new ClientBattle.Actor(client.field_1724.method_5477().getString(), client.field_1724.method_5667(), "PLAYER",
                        List.of(new ClientBattle.ActivePokemon("p1a", party.next()))),
                new ClientBattle.Actor(parts[0], opponent, "PLAYER", List.of(new ClientBattle.ActivePokemon("p2a", theirs)))));
    }

    /** The block position the first three parts name (X Y Z). */
    private static class_2338 blockPos(String[] parts) {
        return new class_2338(Integer.parseInt(parts[0]), Integer.parseInt(parts[1]), Integer.parseInt(parts[2]));
    }

    /** The id a player of that name has on a server without sign-in, as the game derives it. */
    private static UUID offlineId(String name) {
        return UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8));
    }

    /** Places a block by id at X Y Z; with a text after the id, a sign holding those lines (split at |). */
    private void placeBlock(String[] parts) {
        class_2338 pos = blockPos(parts);
        class_2680 state = class_7923.field_41175.method_10223(class_2960.method_60654(parts[3])).method_9564();
        if (parts.length < 5) {
            client.field_1687.standinSetBlock(pos, state);
            return;
        }
        String[] lines = parts[4].split("\\|");
        class_2561[] texts = new class_2561[lines.length];
        for (int i = 0; i < lines.length; i++) {
            texts[i] = class_2561.method_43470(lines[i]);
        }
        client.field_1687.standinSetBlockEntity(new class_2625(new class_2591<>(), pos, state, new class_8242(texts), new class_8242()));
    }

    private void tick() {
        ClientTickEvents.START_CLIENT_TICK.invoker().onStartTick(client);
        client.standinRunTasks();
        client.field_1687.standinTick();
        client.field_1705.standinTick();
        if (client.field_1755 != null) {
            client.field_1755.method_25393();
        }
        ClientTickEvents.END_CLIENT_TICK.invoker().onEndTick(client);
    }

    private void pressKey(String name) {
        for (class_304 binding : KeyBindingHelper.standinRegistered()) {
            String key = binding.method_1431();
            if (key.equals(name) || key.endsWith("." + name)) {
                binding.standinPress();
                tick();
                return;
            }
        }
        System.out.println("[game] no key binding " + name);
    }

    private void printScreen() {
        class_437 screen = client.field_1755;
        if (screen == null) {
            System.out.println("[screen] none");
            return;
        }
        System.out.println("[screen] " + screen.getClass().getName());
        for (class_364 child : screen.method_25396()) {
            if (child instanceof class_339 widget) {
                System.out.println("[widget] " + widget.getClass().getSimpleName() + " \"" + widget.method_25369().getString()
                        + "\" at " + widget.method_46426() + "," + widget.method_46427());
            }
        }
        class_332 context = new class_332(client);
        screen.method_25394(context, pointerX, pointerY, 0f);
        for (String text : context.standinDrawnStrings()) {
            System.out.println("[text] " + text);
        }
    }

    private void click(String target) {
        class_437 screen = client.field_1755;
        if (screen == null) {
            System.out.println("[game] no screen is open");
            return;
        }
        String[] parts = target.split(" ");
        if (parts.length == 2 && parts[0].matches("-?\\d+") && parts[1].matches("-?\\d+")) {
            // the pointer stays where it clicked, so the next render sees it there
            pointerX = Integer.parseInt(parts[0]);
            pointerY = Integer.parseInt(parts[1]);
            screen.method_25402(pointerX, pointerY, 0);
            if (client.field_1755 != null) {
                client.field_1755.method_25406(pointerX, pointerY, 0); // the button comes back up
            }
            return;
        }
        for (class_364 child : screen.method_25396()) {
            if (child instanceof class_339 widget && widget.method_25369().getString().equals(target)) {
                screen.method_25402(widget.method_46426() + widget.method_25368() / 2.0, widget.method_46427() + widget.method_25364() / 2.0, 0);
                return;
            }
        }
        System.out.println("[game] no widget \"" + target + "\"");
    }

    /** Leaves the world and stops the client, firing the disconnect and stopping events. */
    public void stop() {
        ClientPlayConnectionEvents.DISCONNECT.invoker().onPlayDisconnect(client.method_1562(), client);
        ClientLifecycleEvents.CLIENT_STOPPING.invoker().onClientStopping(client);
        System.out.println("[game] disconnected");
    }

    private int pointerX;
    private int pointerY;

    private static final class_9779 TICK_COUNTER = ignoreFreeze -> 1f;
}
