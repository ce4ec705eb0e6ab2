// Stand-in for the host game (Minecraft with the Fabric loader), which can't be had here: it does the
// host's part and no more. It reads fabric.mod.json from the classpath, creates the `main` then the
// `client` entry points and runs them, brings up the stand-in client with a local player in a
// single-player world, fires the client-started and join events, then takes typed lines (see README).
// Texts are translated with the en_us.json language files on the classpath, loaded at start (class_1074).
// `:world` draws one frame of the world: the camera goes to the player's eyes and the world render
// event after entities fires (draw calls land on the no-op render types). `:tooltip` prints the
// held item's tooltip lines, built as the game builds them (the tooltip callback included).
// `:rightclick` is the use key with the mod's use hook woven (its last branch: the NPC, world object and hunt
// head handlers on what the player aims at, else the game's use events); `:tp`, `:look` and `:aim` place and
// turn the player and take the crosshair target again; `:press` is a key as the keyboard hands it on (to the
// open screen, else to the bindings bound to it); `:give` and `:clear` are the server's /give and /clear;
// `:player` brings another player into the player list and the world, `:painting` a painting of a variant into
// the world; `:block` refuses an id the block registry doesn't hold, and with the rest of the line a `*_banner`
// id makes a banner holding it as its custom name, a lectern one holding a written book of that title; `:hold`
// and `:release` hold the key bindings bound to the key with it, and a mouse button (key.mouse.right, the use
// key) is pressed with the Robot's.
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
import java.util.Optional;
import java.util.UUID;
import net.fabricmc.api.ClientModInitializer;
import net.fabricmc.api.ModInitializer;
import net.fabricmc.fabric.api.client.command.v2.ClientCommandRegistrationCallback;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientLifecycleEvents;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientEntityEvents;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.fabric.api.client.keybinding.v1.KeyBindingHelper;
import net.fabricmc.fabric.api.client.message.v1.ClientReceiveMessageEvents;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayConnectionEvents;
import net.fabricmc.fabric.api.client.item.v1.ItemTooltipCallback;
import net.fabricmc.fabric.api.client.rendering.v1.HudRenderCallback;
import net.fabricmc.fabric.api.client.rendering.v1.WorldRenderContext;
import net.fabricmc.fabric.api.client.rendering.v1.WorldRenderEvents;
import net.fabricmc.fabric.impl.command.client.ClientCommandInternals;
import net.fabricmc.loader.api.FabricLoader;
import net.fabricmc.fabric.api.event.player.UseBlockCallback;
import net.fabricmc.fabric.api.event.player.UseEntityCallback;
import net.fabricmc.fabric.api.event.player.UseItemCallback;
import net.minecraft.class_1074;
import net.minecraft.class_1268;
import net.minecraft.class_1269;
import net.minecraft.class_1297;
import net.minecraft.class_1534;
import net.minecraft.class_1657;
import net.minecraft.class_1661;
import net.minecraft.class_1792;
import net.minecraft.class_1799;
import net.minecraft.class_1802;
import net.minecraft.class_1836;
import net.minecraft.class_2248;
import net.minecraft.class_2338;
import net.minecraft.class_239;
import net.minecraft.class_2350;
import net.minecraft.class_2378;
import net.minecraft.class_2487;
import net.minecraft.class_243;
import net.minecraft.class_2561;
import net.minecraft.class_2573;
import net.minecraft.class_2591;
import net.minecraft.class_2625;
import net.minecraft.class_2680;
import net.minecraft.class_2960;
import net.minecraft.class_3675;
import net.minecraft.class_3965;
import net.minecraft.class_3966;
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
import net.minecraft.class_3715;
import net.minecraft.class_3722;
import net.minecraft.class_437;
import net.minecraft.class_4970;
import net.minecraft.class_5321;
import net.minecraft.class_634;
import net.minecraft.class_638;
import net.minecraft.class_6880;
import net.minecraft.class_746;
import net.minecraft.class_745;
import net.minecraft.class_9279;
import net.minecraft.class_9334;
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
        class_1074.standinLoad(client.method_1478());
        if (!StandInWindow.open(client.method_22683().method_4480(), client.method_22683().method_4507())) {
            System.out.println("[game] no display: the window isn't opened, and keys held can't reach GLFW");
        }
        // The local player always gets the offline id of the name; in the game the id is the
        // signed-in account's.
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
        // Cobblemon's items and blocks are in the registries once the game has started, as Cobblemon registers them.
        java.util.Objects.requireNonNull(com.cobblemon.mod.common.CobblemonItems.POKEDEX_RED);
        java.util.Objects.requireNonNull(com.cobblemon.mod.common.CobblemonBlocks.TUMBLESTONE_CLUSTER);
        // So is the Templates mod's door, as that mod registers it (the server's builds use it: the Poison trial's house).
        class_2378.method_10230(class_7923.field_41175, class_2960.method_60655("templates", "door"), new class_2248(class_4970.class_2251.method_9637()));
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
        // The world and the player already exist when this fires; in the game the client-started
        // event comes before any world is joined.
        ClientLifecycleEvents.CLIENT_STARTED.invoker().onClientStarted(client);
        // The packet sender is null here; Fabric hands the join listeners a sender for the
        // connection.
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
                // Only plain class names with a no-argument constructor are read; Fabric also
                // takes the object form with an adapter, and field or method references.
                created.add(Class.forName(name.getAsString()).getDeclaredConstructor().newInstance());
            } catch (ClassNotFoundException e) {
                // A listed class that is absent is skipped with a note, where the Fabric loader
                // fails the launch.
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
            client.method_1562().method_45730(line.substring(1));
        } else if (line.startsWith(":tick")) {
            int n = line.length() > 5 ? Integer.parseInt(line.substring(5).trim()) : 1;
            for (int i = 0; i < n; i++) {
                tick();
            }
        } else if (line.startsWith(":key ")) {
            pressKey(line.substring(5).trim());
        } else if (line.equals(":keys")) {
            // the mod's key bindings as the game's controls list shows them: category, name, bound key
            for (class_304 binding : KeyBindingHelper.standinRegistered()) {
                System.out.println("[keys] " + class_1074.method_4662(binding.method_1423()) + ": "
                        + class_1074.method_4662(binding.method_1431()) + " = " + binding.method_16007().getString());
            }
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
                    StandInWindow.mouse(0, true);
                }
                client.field_1755.method_25402(x1, y1, 0);
                if (client.field_1755 != null) {
                    client.field_1755.method_25394(new class_332(client), (int) x1, (int) y1, 0f);
                }
                if (client.field_1755 != null) {
                    // One drag event carries the whole move; the game sends one per cursor
                    // movement, each with its own delta.
                    client.field_1755.method_25403(x2, y2, 0, x2 - x1, y2 - y1);
                    client.field_1755.method_25406(x2, y2, 0);
                }
                if (StandInWindow.handle() != 0L) {
                    StandInWindow.mouse(0, false);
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
                // Only the key-down is sent, with scancode 0; the game's keyboard also reports the
                // release.
                client.field_1755.method_25404(256, 0, 0);
            }
        } else if (line.equals(":hud")) {
            class_332 context = new class_332(client);
            // Only the mod's HUD callback draws, so none of the game's own HUD is in the printed
            // text.
            HudRenderCallback.EVENT.invoker().onHudRender(context, TICK_COUNTER);
            for (String text : context.standinDrawnStrings()) {
                System.out.println("[hud] " + text);
            }
        } else if (line.equals(":world")) {
            class_4184 camera = client.field_1773.method_19418();
            // The camera is always at the eyes, as in first person; the game's third-person views
            // place it away from them.
            class_243 eyes = client.field_1724.method_33571();
            camera.standinX = eyes.field_1352;
            camera.standinY = eyes.field_1351;
            camera.standinZ = eyes.field_1350;
            camera.standinYaw = client.field_1724.method_36454();
            camera.standinPitch = client.field_1724.method_36455();
            class_4587 matrices = new class_4587();
            // Only the after-entities event fires; the game fires the frame's other world render
            // events around it.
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
            hold(line.substring(line.indexOf(' ') + 1).trim(), line.startsWith(":hold "));
        } else if (line.startsWith(":block ")) {
            placeBlock(line.substring(7).trim().split(" ", 5));
        } else if (line.startsWith(":use ")) {
            String[] parts = line.substring(5).trim().split(" ");
            class_2338 pos = blockPos(parts);
            class_3965 hit = new class_3965(class_243.method_24953(pos), class_2350.field_11036, pos, false);
            class_1269 result = UseBlockCallback.EVENT.invoker().interact(client.field_1724, client.field_1687, class_1268.field_5808, hit);
            // When the callback passes, nothing of the block's own use runs; only the note is
            // printed.
            if (result == class_1269.field_5811) {
                System.out.println("[game] the block at " + parts[0] + " " + parts[1] + " " + parts[2] + " is used as the game would");
            }
        } else if (line.equals(":ride")) {
            ride();
        } else if (line.startsWith(":capture ")) {
            capture(line.substring(9).trim().split(" "));
        } else if (line.startsWith(":battle ")) {
            battle(line.substring(8).trim().split(" "));
        } else if (line.equals(":rightclick")) {
            rightClick();
        } else if (line.startsWith(":tp ") || line.startsWith(":look ") || line.startsWith(":aim ")) {
            place(line.substring(1, line.indexOf(' ')), line.substring(line.indexOf(' ') + 1).trim().split(" "));
        } else if (line.startsWith(":press ")) {
            press(line.substring(7).trim().split(" "));
        } else if (line.startsWith(":give ")) {
            give(line.substring(6).trim());
        } else if (line.equals(":clear") || line.startsWith(":clear ")) {
            clearInventory(line.substring(6).trim());
        } else if (line.startsWith(":player ")) {
            otherPlayer(line.substring(8).trim().split(" "));
        } else if (line.startsWith(":painting ")) {
            painting(line.substring(10).trim().split(" "));
        } else if (line.startsWith(":server ")) {
            class_2561 message = class_2561.method_43470(line.substring(8));
            // The modify event isn't fired, and a refused message doesn't fire the canceled one,
            // as Fabric does for game messages.
            if (ClientReceiveMessageEvents.ALLOW_GAME.invoker().allowReceiveGameMessage(message, false)) {
                ClientReceiveMessageEvents.GAME.invoker().onReceiveGameMessage(message, false);
                System.out.println("[chat] " + message.getString());
            }
        } else if (!line.isBlank()) {
            client.method_1562().method_45729(line);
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

    /**
     * Places a block by id at X Y Z, an id the block registry doesn't hold refused; with a text after the id, a sign
     * holding those lines (split at |), a banner holding it as its custom name, or a lectern holding a written book
     * of that title.
     */
    private void placeBlock(String[] parts) {
        class_2338 pos = blockPos(parts);
        class_2960 id = class_2960.method_12829(parts[3]);
        if (id == null || !class_7923.field_41175.method_10250(id)) {
            System.out.println("[game] no block " + parts[3]);
            return;
        }
        class_2680 state = class_7923.field_41175.method_10223(id).method_9564();
        if (parts.length < 5) {
            client.field_1687.standinSetBlock(pos, state);
            return;
        }
        if (parts[3].endsWith("_banner")) {
            // a banner holds its custom name whole
            client.field_1687.standinSetBlockEntity(new class_2573(new class_2591<>(), pos, state, class_2561.method_43470(parts[4])));
            return;
        }
        if (state.method_26204() instanceof class_3715) {
            // the game names a written book by its title, in the place of the item's own name (a custom name comes first)
            class_1799 book = new class_1799(class_1802.field_8360);
            // The title is set only as the item name; a written book in the game holds it in its
            // written book content, which isn't set here.
            book.method_57379(class_9334.field_50239, class_2561.method_43470(parts[4]));
            client.field_1687.standinSetBlockEntity(new class_3722(new class_2591<>(), pos, state, book));
            return;
        }
        // Any other block given a text gets a sign's block entity, whatever the block; in the game
        // only sign blocks hold one.
        String[] lines = parts[4].split("\\|");
        class_2561[] texts = new class_2561[lines.length];
        for (int i = 0; i < lines.length; i++) {
            texts[i] = class_2561.method_43470(lines[i]);
        }
        client.field_1687.standinSetBlockEntity(new class_2625(new class_2591<>(), pos, state, new class_8242(texts), new class_8242()));
    }

    /**
     * A right-click on the world, as the game's use key with the mod's use hook woven: with no screen open and
     * none of the hook's earlier branches taking it, the NPC, world object then hunt head handlers (main hand) on
     * what the player aims at, the first that takes it ending it; else the game's own use of the crosshair target
     * (an entity, a block) and then of the held items, through Fabric's use events.
     */
    private void rightClick() {
        if (client.field_1755 != null) {
            System.out.println("[game] a screen is open: a right-click goes to it");
            return;
        }
        aimCrosshair();
        if (net.velneza.arena.StructureWayPadClient.isMovementLocked() || net.velneza.arena.ArenaSelection.selectionActive
                || net.velneza.arena.StructureEditMode.isActive() || net.velneza.headevent.HeadEventEditMode.isActive()
                || net.velneza.adminmagic.AdminMagicManager.canUseAdminMagic() || net.velneza.parcours.ParcoursEditMode.isActive()
                || net.velneza.pokekart.PokeKartState.match() != null) {
            System.out.println("[game] the use hook's earlier branches (way pad, editors, admin magic, kart match) take this right-click: they aren't woven here");
            return;
        }
        if (net.velneza.npc.NpcInteractionHandler.onInteract(client, class_1268.field_5808)
                || net.velneza.world.WorldObjectInteractionHandler.onInteract(client, class_1268.field_5808)
                || net.velneza.headevent.HeadEventInteractionHandler.onInteract(client, class_1268.field_5808)) {
            return;
        }
        for (class_1268 hand : class_1268.values()) {
            class_1269 result = class_1269.field_5811;
            if (client.field_1765 instanceof class_3966 entityHit) {
                result = UseEntityCallback.EVENT.invoker().interact(client.field_1724, client.field_1687, hand, entityHit.method_17782(), entityHit);
            } else if (client.field_1765 instanceof class_3965 blockHit && blockHit.method_17783() == class_239.class_240.field_1332) {
                result = UseBlockCallback.EVENT.invoker().interact(client.field_1724, client.field_1687, hand, blockHit);
            }
            if (result == class_1269.field_5811 && !client.field_1724.method_5998(hand).method_7960()) {
                result = UseItemCallback.EVENT.invoker().interact(client.field_1724, client.field_1687, hand).method_5467();
            }
            if (result != class_1269.field_5811) {
                return;
            }
        }
        // Neither the target's own use nor the item's runs here; when every callback passes, only
        // this note is printed.
        System.out.println("[game] the right-click is used as the game would");
    }

    /** The crosshair target, as the game takes it: the nearest entity within 3 blocks along the look, else the block within 4.5. */
    private void aimCrosshair() {
        class_746 player = client.field_1724;
        class_243 eye = player.method_33571();
        class_239 block = player.method_5745(4.5, 1f, false);
        double reach = block.method_17783() == class_239.class_240.field_1333 ? 3 : Math.min(3, block.method_17784().method_1022(eye));
        class_243 end = eye.method_1019(player.method_5828(1f).method_1021(reach));
        client.field_1765 = block;
        client.field_1692 = null;
        for (class_1297 entity : client.field_1687.method_18112()) {
            // Every entity but the player can be hit here, with its box as it stands; the game
            // skips spectators and entities that can't be hit, and grows each box by its targeting
            // margin.
            Optional<class_243> hit = entity == player ? Optional.empty() : entity.method_5829().method_992(eye, end);
            if (hit.isPresent() && (client.field_1692 == null || hit.get().method_1022(eye) < client.field_1765.method_17784().method_1022(eye))) {
                client.field_1692 = entity;
                client.field_1765 = new class_3966(entity, hit.get());
            }
        }
    }

    /**
     * Places or turns the player, then takes the crosshair target again: `tp X Y Z` (the look kept), `look YAW
     * [PITCH]` (degrees, yaw 0 facing +Z and 90 facing -X, pitch 90 straight down), `aim X Y Z` (the eyes toward that point).
     */
    private void place(String kind, String[] parts) {
        class_746 player = client.field_1724;
        double[] n = new double[parts.length];
        try {
            for (int i = 0; i < parts.length; i++) {
                n[i] = Double.parseDouble(parts[i]);
            }
        } catch (NumberFormatException e) {
            n = new double[0];
        }
        if (kind.equals("look") ? n.length == 0 || n.length > 2 : n.length != 3) {
            System.out.println("[game] :tp X Y Z, :look YAW [PITCH], :aim X Y Z");
            return;
        }
        if (kind.equals("tp")) {
            player.method_5808(n[0], n[1], n[2], player.method_36454(), player.method_36455());
        } else if (kind.equals("look")) {
            player.method_36456((float) n[0]);
            player.method_36457(n.length > 1 ? (float) n[1] : player.method_36455());
        } else {
            class_243 to = new class_243(n[0], n[1], n[2]).method_1020(player.method_33571());
            player.method_36456((float) Math.toDegrees(Math.atan2(-to.field_1352, to.field_1350)));
            player.method_36457((float) Math.toDegrees(-Math.atan2(to.field_1351, Math.hypot(to.field_1352, to.field_1350))));
        }
        player.method_5847(player.method_36454()); // the head turns with the look
        aimCrosshair();
    }

    /**
     * A key pressed and let go (KEY [shift] [ctrl] [alt]), as the game's keyboard hands it on: with a screen open, to
     * the screen (key down, the typed character of a printable key unless Ctrl or Alt is held, key up), with GLFW's
     * modifier bits; else to the key bindings bound to that key, held down for one tick.
     */
    private void press(String[] parts) {
        class_3675.class_306 key;
        try {
            key = class_3675.method_15981(parts[0].startsWith("key.") ? parts[0] : "key.keyboard." + parts[0]);
        } catch (IllegalArgumentException e) {
            System.out.println("[game] no key " + parts[0]);
            return;
        }
        int code = key.method_1444();
        int modifiers = 0;
        for (int i = 1; i < parts.length; i++) {
            int bit = List.of("shift", "ctrl", "alt").indexOf(parts[i]);
            if (bit < 0) {
                System.out.println("[game] :press KEY [shift] [ctrl] [alt]");
                return;
            }
            modifiers |= 1 << bit;
        }
        if (client.field_1755 != null) {
            // The scancode is always 0; GLFW reports the key's own.
            client.field_1755.method_25404(code, 0, modifiers);
            if (code >= 32 && code <= 96 && (modifiers & 6) == 0 && client.field_1755 != null) {
                // Shift only capitalizes letters: Shift with a digit or sign types the unshifted
                // character, where GLFW gives the layout's shifted one, such as ! for 1 on a US
                // layout.
                client.field_1755.method_25400((modifiers & 1) == 0 ? Character.toLowerCase((char) code) : (char) code, modifiers);
            }
            if (client.field_1755 != null) {
                client.field_1755.method_16803(code, 0, modifiers);
            }
            return;
        }
        List<class_304> bound = boundTo(key);
        if (bound.isEmpty()) {
            System.out.println("[game] no key binding on " + parts[0]);
            return;
        }
        for (class_304 binding : bound) {
            binding.method_23481(true);
            binding.standinPress();
        }
        tick();
        for (class_304 binding : bound) {
            binding.method_23481(false);
        }
    }

    /**
     * Holds down or lets go a key (named as for `:press`, a mouse button as key.mouse.right), as the game's keyboard
     * and mouse callbacks do: on the window when there is one (GLFW reports it), else a keyboard key held as the
     * window would report it; the key bindings bound to it are held down and let go with it, a hold counting one press.
     */
    private void hold(String name, boolean down) {
        class_3675.class_306 key = class_3675.method_15981(name.startsWith("key.") ? name : "key.keyboard." + name);
        boolean mouse = key.method_1442() == class_3675.class_307.field_1672;
        if (StandInWindow.handle() == 0L) {
            if (!mouse) class_3675.standinSetHeld(key.method_1444(), down);
        } else if (!(mouse ? StandInWindow.mouse(key.method_1444(), down) : StandInWindow.key(key.method_1444(), down))) {
            System.out.println("[game] the key " + name + " can't be pressed on the window");
            return;
        }
        for (class_304 binding : boundTo(key)) {
            binding.method_23481(down);
            if (down) binding.standinPress();
        }
    }

    /** The key bindings bound to that key: the mod's, then the game's. */
    private List<class_304> boundTo(class_3675.class_306 key) {
        return java.util.stream.Stream.concat(KeyBindingHelper.standinRegistered().stream(), java.util.Arrays.stream(client.field_1690.field_1839))
                .filter(binding -> binding.method_1428().equals(key.method_1441())).toList();
    }

    /**
     * Gives the player an item (ID[custom_data={...}] [COUNT] [NAME...]), as the server's /give: into the main hand
     * when it is empty, else into the first free slot; the SNBT compound in brackets becomes the stack's custom data,
     * a name its custom name.
     */
    private void give(String text) {
        // Only custom_data is read in the brackets; the game's /give takes any component there.
        java.util.regex.Matcher given = java.util.regex.Pattern.compile("([^\\s\\[]+)(?:\\[custom_data=(\\{.*})])?(?: (\\d+))?(?: (.+))?").matcher(text);
        class_2960 id = given.matches() ? class_2960.method_12829(given.group(1)) : null;
        if (id == null || !class_7923.field_41178.method_10250(id)) {
            System.out.println("[game] no item " + text);
            return;
        }
        // The count isn't split by stack size, and the stack never merges into one already held;
        // the game's /give fills matching stacks, then free slots, and drops what doesn't fit.
        class_1799 stack = new class_1799(class_7923.field_41178.method_10223(id), given.group(3) == null ? 1 : Integer.parseInt(given.group(3)));
        if (given.group(2) != null) {
            try {
                stack.method_57379(class_9334.field_49628, class_9279.method_57456(compound(JsonParser.parseString(given.group(2)).getAsJsonObject())));
            } catch (RuntimeException e) {
                System.out.println("[game] no custom data " + given.group(2));
                return;
            }
        }
        if (given.group(4) != null) {
            stack.method_57379(class_9334.field_49631, class_2561.method_43470(given.group(4)));
        }
        if (client.field_1724.method_6047().method_7960()) {
            client.field_1724.method_6122(class_1268.field_5808, stack);
            return;
        }
        class_1661 inventory = client.field_1724.method_31548();
        int free = inventory.field_7547.indexOf(class_1799.field_8037);
        if (free < 0) {
            System.out.println("[game] the inventory is full");
            return;
        }
        inventory.method_5447(free, stack);
    }

    /**
     * The NBT compound of an SNBT compound read by Gson's lenient reader (unquoted keys and strings): compounds,
     * strings, and numbers, an int without a fraction, else a double.
     */
    private static class_2487 compound(JsonObject json) {
        class_2487 nbt = new class_2487();
        for (var entry : json.entrySet()) {
            JsonElement value = entry.getValue();
            // Unlike the game's SNBT reader, suffixed numbers such as 1b or 2.5f and the words
            // true and false end up as strings, and a list makes the read throw, so :give reports
            // no custom data.
            if (value.isJsonObject()) {
                nbt.method_10566(entry.getKey(), compound(value.getAsJsonObject()));
            } else if (value.getAsJsonPrimitive().isNumber()) {
                nbt.standinPut(entry.getKey(), value.getAsString().matches("-?\\d+") ? (Object) value.getAsInt() : value.getAsDouble());
            } else {
                nbt.method_10582(entry.getKey(), value.getAsString());
            }
        }
        return nbt;
    }

    /** Empties the player's inventory, or with an item id takes that item's stacks out of it, as the server's /clear. */
    private void clearInventory(String id) {
        class_1661 inventory = client.field_1724.method_31548();
        for (int slot = 0; slot < inventory.method_5439(); slot++) {
            class_1792 item = inventory.method_5438(slot).method_7909();
            // An id naming no item clears nothing and says nothing, where the game's /clear
            // refuses it.
            if (id.isEmpty() || class_7923.field_41178.method_10221(item).equals(class_2960.method_12829(id))) {
                inventory.method_5447(slot, class_1799.field_8037);
            }
        }
    }

    /**
     * Another player (NAME X Y Z), as the server shows him: an entry in the player list, then his entity in the
     * world there (the entity load event fired); his id is the one the game derives for his name offline. A player
     * already there is moved.
     */
    private void otherPlayer(String[] parts) {
        double[] at;
        try {
            at = new double[] {Double.parseDouble(parts[1]), Double.parseDouble(parts[2]), Double.parseDouble(parts[3])};
        } catch (RuntimeException e) {
            at = null;
        }
        if (at == null || parts.length != 4) {
            System.out.println("[game] :player NAME X Y Z");
            return;
        }
        GameProfile profile = new GameProfile(offlineId(parts[0]), parts[0]);
        class_1657 known = client.field_1687.method_18470(profile.getId());
        if (known != null) {
            known.method_5808(at[0], at[1], at[2], known.method_36454(), known.method_36455());
            return;
        }
        client.method_1562().standinAddPlayer(profile);
        class_745 other = new class_745(client.field_1687, profile);
        other.method_5808(at[0], at[1], at[2], 0f, 0f);
        client.field_1687.standinAddEntity(other);
        ClientEntityEvents.ENTITY_LOAD.invoker().onLoad(other, client.field_1687);
    }

    /**
     * A painting of that variant (VARIANT X Y Z), as the server shows it: its entity in the world at that block (the
     * entity load event fired), its variant the entry of that id (the server's) in the painting variant registry.
     */
    private void painting(String[] parts) {
        class_2960 variant = class_2960.method_12829(parts[0]);
        if (variant == null || !String.join(" ", parts).matches("\\S+( -?\\d+){3}")) {
            System.out.println("[game] :painting VARIANT X Y Z");
            return;
        }
        class_5321<Object> key = class_5321.method_29179(class_5321.method_29180(class_2960.method_60656("painting_variant")), variant);
        // The entry's value is the variant's id itself, with no size or texture; the game's
        // registry entry holds the painting variant's data.
        class_1534 painting = new class_1534(client.field_1687, blockPos(java.util.Arrays.copyOfRange(parts, 1, 4)), new class_6880.class_6883<>(key, variant));
        client.field_1687.standinAddEntity(painting);
        ClientEntityEvents.ENTITY_LOAD.invoker().onLoad(painting, client.field_1687);
    }

    /**
     * The game runs queued tasks in its render loop before the tick, so before the start event,
     * and its tick does more, handling the key bindings' presses among it.
     */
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
                // A click on a label sends no release and leaves the pointer where it was; a click
                // at coordinates, like the game's, follows the press with a release.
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

    /**
     * The partial tick is always 1, frozen or not; the game's counter gives the part of the tick
     * elapsed at the frame, from 0 up to 1.
     */
    private static final class_9779 TICK_COUNTER = ignoreFreeze -> 1f;
}
