/*
 * Tests the client jobs that read the Cobblemon party and Pokédex, along with the mixin handlers
 * for ride speed, battle messages and Spawn Alerts captures, all in one joined world. The
 * BeforeAll step serves the backend answers, gives the player an Eevee, replays the full Pokédex
 * sync hook and forces a session sync so the Safari instance is set. Each test then reads the
 * requests the client sent. Handlers the game does not reach by itself are called by reflection,
 * with records built to match the packets those handlers read.
 */
package net.velneza.cobblemon;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.TimeUnit;
import net.minecraft.class_1297;
import net.minecraft.class_243;
import net.minecraft.class_2561;
import net.minecraft.class_310;
import net.velneza.Play;
import net.velneza.client.session.SessionManager;
import net.velneza.mixin.PokeventCobblemonBattleMessageMixin;
import net.velneza.mixin.PokeventCobblemonCaptureMixin;
import net.velneza.mixin.PokeventCobblemonIncrementalMixin;
import net.velneza.mixin.SpawnAlertsCaptureMixin;
import net.velneza.pokekart.PokeKartMountSpeedController;
import net.velneza.pokevent.PokeventState;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * The jobs that read the Cobblemon party and Pokédex (the stand-in game fills them with :capture). Cobblemon's
 * Pokédex packets reach the mod through two hooks the stand-in game does not weave: the tests call them as the
 * woven game would, after Cobblemon applied the packet.
 */
class CobblemonJobsTest {
    static {
        Play.joinServer("alpha.example");
    }

    /** Tester holds grade 1, is in a Safari instance where a hunt for Pikachu runs, and already has an Eevee. */
    @BeforeAll
    static void safariWithAParty() throws Exception {
        // The canonical instance fields put the player in a Safari instance, which the hunt claim
        // later reports back as instance_type.
        Play.put("/api/sessions/sync", "{\"validated\":true,\"session_key\":\"test-session\",\"progression_allowed\":true,\"canonical_instance_type\":\"safari\","
                + "\"canonical_instance_number\":1}");
        // tier 1 for the player gives the grade the showcase test relies on.
        Play.put("/api/ranks/online-display", "{\"success\":true,\"players\":[{\"uuid\":\"f3d28cb072253cb1baeb2dadd2be89ae\","
                + "\"name\":\"Tester\",\"tier\":1}]}");
        Play.put("/api/showcase/team/sync", "{\"success\":true}");
        Play.put("/api/events/safari-hunt/active", "{\"active\":true,\"event\":{\"id\":\"e7\",\"title\":\"Chasse Safari\","
                + "\"config\":{\"mode\":\"SOLO\",\"hunt_type\":\"SAFARI\",\"end_time_ms\":4102444800000,\"total_pokemon\":1}},"
                + "\"targets\":[{\"species\":\"pikachu\",\"points\":5}]}");
        Play.put("/api/events/safari-hunt/claim", "{\"success\":true,\"points\":5,\"score\":5}");
        Play.put("/api/progression/f3d28cb072253cb1baeb2dadd2be89ae/ephemeral/event", "{\"accepted\":true}");
        Play.type(":capture eevee 8");
        // Replays the full sync hook so the Eevee is registered before any test runs; the later
        // Pokédex count of 2 includes it.
        pokedexHook(PokeventCobblemonCaptureMixin.class, "pokevent$onFullPokedexSync");
        // The world join clears the instance; the next session sync (sooner than the game's own) sets it again.
        Play.type(":tick 5");
        // Waits up to 10 s for this forced sync, so the instance is set before the 60 ticks in
        // which the jobs run.
        SessionManager.syncSessionFuture().get(10, TimeUnit.SECONDS);
        Play.type(":tick 60");
    }

    /** Social 27: the party reaches the showcase once the grade allows it. */
    @Test
    void partyIsSyncedToTheShowcase() {
        // requestUntil waits until the client sends a matching request and returns the logged
        // request with its body.
        String sync = Play.requestUntil("POST /api/showcase/team/sync");
        assertTrue(sync.contains("\"species\":\"eevee\"") && sync.contains("\"level\":8"), sync);
    }

    /** A Pikachu caught during the hunt is claimed; /pokedex sync sends the caught count. */
    @Test
    void aCaughtHuntTargetIsClaimedAndCounted() {
        Play.type(":capture pikachu 12");
        pokedexHook(PokeventCobblemonIncrementalMixin.class, "pokevent$onIncrementalUpdate");
        assertTrue(Play.tickUntil("+5 Pts").contains("[action bar] §6✦ §fPikachu §7· §a+5 Pts"));
        String claim = Play.requestUntil("POST /api/events/safari-hunt/claim");
        assertTrue(claim.contains("\"event_id\":\"e7\",\"species\":\"pikachu\"") && claim.contains("\"instance_type\":\"safari\""), claim);

        assertTrue(Play.type("/pokedex sync").contains("Sync requested."));
        // The Eevee from setup plus the Pikachu just captured give the awaited count of 2.
        String count = Play.requestUntil("\"pokedex_count\":2");
        assertTrue(count.contains("POST /api/progression/f3d28cb072253cb1baeb2dadd2be89ae/pokedex -> 200 {\"pokedex_count\":2,"
                + "\"pokedex_total\":2}"), count);
    }

    /**
     * Social 21, Cobblemon part: holding use with the Pokédex aimed at a player three blocks ahead fills the scan,
     * then opens the interaction wheel for that player.
     */
    @Test
    void aPokedexScanOpensTheWheelForTheAimedPlayer() {
        class_310 client = class_310.method_1551();
        // Closes up to five stacked screens so the right-click reaches the world. The limit of
        // five ends the loop if a screen never closes.
        for (int i = 0; i < 5 && client.field_1755 != null; i++) {
            Play.type(":esc", ":tick 1");
        }
        // Facing 0 0 with the other player placed at 0 0 3 puts that player three blocks ahead, in
        // line with the held Pokédex.
        String wheel = Play.screenAfter("Rival", ":clear", ":give cobblemon:pokedex_red", ":look 0 0", ":player Rival 0 0 3",
                ":hold key.mouse.right");
        // Releasing the key and clearing the inventory keep the held use and the Pokédex from
        // carrying into later tests.
        Play.type(":release key.mouse.right", ":clear", ":esc");
        assertTrue(wheel.contains("[screen] net.velneza.social.PlayerInteractionWheelScreen"), wheel);
    }

    /**
     * PokeKart ride speed (the ride hook of Cobblemon's Pokémon entity): the Pokémon the player rides moves at the
     * kart's base speed, vertical moves under 0.08 untouched; a Pokémon the player does not ride keeps its speed.
     */
    @Test
    void aRiddenPokemonMovesAtKartSpeed() {
        class_310 client = class_310.method_1551();
        Play.type(":ride");
        class_1297 mount = client.field_1724.method_5854();
        // Worked example while ridden: x 1 and z -0.5 are scaled by 0.7 to 0.7 and -0.35, and y
        // 0.05, being under 0.08, is kept.
        class_243 ridden = PokeKartMountSpeedController.scaleDesiredVelocity(mount, new class_243(1, 0.05, -0.5));
        client.field_1724.method_5848();
        // The same mount, now no longer ridden by the player, gets its velocity back unscaled.
        class_243 free = PokeKartMountSpeedController.scaleDesiredVelocity(mount, new class_243(1, 0.05, -0.5));
        assertEquals("0.7 0.05 -0.35", ridden.field_1352 + " " + ridden.field_1351 + " " + ridden.field_1350);
        assertEquals("1.0 0.05 -0.5", free.field_1352 + " " + free.field_1351 + " " + free.field_1350);
    }

    /** A Cobblemon battle message packet, as the battle hooks read it. */
    public record BattleMessages(List<class_2561> messages) {
        /**
         * Adds a getMessages accessor next to the record's own messages(), for readers that look
         * the list up by that name.
         */
        public List<class_2561> getMessages() {
            return messages;
        }
    }

    /**
     * In a PokéVent, Cobblemon's battle message that Tester challenged a player sends the
     * force-battle payload for that player (read from the packet's texts, colour codes dropped).
     */
    @Test
    void aBattleMessageChallengeForcesTheBattle() throws Exception {
        Play.type(":player Rival 0 0 -30");
        // The offline-mode id is the name-based (type 3) UUID of "OfflinePlayer:" followed by the
        // name; the payload must carry it as the target.
        UUID rival = UUID.nameUUIDFromBytes("OfflinePlayer:Rival".getBytes(StandardCharsets.UTF_8));
        // The joined flag is set for this test only and cleared right after the tick, so later
        // tests do not run as if joined.
        PokeventState.hasJoined = true;
        Method handler = PokeventCobblemonBattleMessageMixin.class.getDeclaredMethod("pokevent$onBattleMessage", Object.class,
                Object.class, CallbackInfo.class);
        handler.setAccessible(true);
        // Cobblemon handles the packet on the client thread.
        class_310.method_1551().execute(() -> {
            try {
                handler.invoke(new PokeventCobblemonBattleMessageMixin(),
                        new BattleMessages(List.of(class_2561.method_43470("§e[Duel] §fTester challenged Rival!"))), null, new CallbackInfo("handle", false));
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException(e);
            }
        });
        // One tick lets the task queued on the client thread run, and the payload it sends shows
        // up in this output.
        String sent = Play.type(":tick 1");
        PokeventState.hasJoined = false;
        assertTrue(sent.contains("[to server] payload academy:c2s_force_battle target=" + rival), sent);
    }

    /** The Cobblemon Spawn Alerts despawn packet, its spawn and its rarity, as the decoder reads them. */
    public record Despawn(String despawnReason, String playerName, Spawn spawnData, Rarity rarity) {
    }

    public record Spawn(UUID pokemonUUID, String translatedPokemonName) {
    }

    public record Rarity(boolean isLegendary, boolean isMythical, boolean isUltraBeast, boolean isParadox, boolean isShiny) {
    }

    /**
     * Spawn Alerts: a packet that Tester captured a legendary confirms a rare capture to the backend;
     * another player's capture confirms nothing.
     */
    @Test
    void aRareCapturePacketIsConfirmed() throws Exception {
        Method handler = SpawnAlertsCaptureMixin.class.getDeclaredMethod("velneza$rareCapture", Object.class, CallbackInfo.class);
        handler.setAccessible(true);
        // Passing null as the receiver works because the handler is static. This first packet is
        // another player's capture and must confirm nothing.
        handler.invoke(null, new Despawn("CAPTURED", "Rival", new Spawn(UUID.randomUUID(), "Mew"), new Rarity(true, false, false, false, false)),
                new CallbackInfo("handleDespawnDataPacket", false));
        handler.invoke(null, new Despawn("CAPTURED", "Tester", new Spawn(UUID.randomUUID(), "Mewtwo"), new Rarity(true, false, false, false, false)),
                new CallbackInfo("handleDespawnDataPacket", false));
        // Waits for the confirmation that carries the second packet's name in lower case as its
        // species.
        String confirmed = Play.requestUntil("\"species\":\"mewtwo\"");
        assertTrue(confirmed.contains("\"event_type\":\"mastery_capture_confirmed\""), confirmed);
        // This check runs after the second confirmation has arrived, so the first packet had its
        // turn and sent no request.
        assertTrue(Play.backend().log().stream().noneMatch(line -> line.contains("\"species\":\"mew\"")));
    }

    /**
     * The hooks take only a CallbackInfo. Each call builds a new mixin instance through its
     * no-argument constructor and rethrows any reflection failure as IllegalStateException, so
     * setup fails at once.
     */
    private static void pokedexHook(Class<?> mixin, String handler) {
        try {
            Method method = mixin.getDeclaredMethod(handler, CallbackInfo.class);
            method.setAccessible(true);
            method.invoke(mixin.getDeclaredConstructor().newInstance(), new CallbackInfo(handler, false));
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }
}
