/*
 * Tests the services that run behind world drawing on a joined server: the NPC render gate while
 * no connection exists, entity occlusion culling through the mixin hook called by reflection, the
 * skin stability cache, the spreading of skin texture registration over ticks and the per-tick
 * particle cap. The setup seeds one active NPC and waits for the client to fetch the zone. Tests
 * change shared client state (network handler, interaction manager, camera, blocks, smoke clouds)
 * and put back or clear what later tests would trip on.
 */
package net.velneza.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.lang.reflect.Method;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.util.UUID;
import javax.imageio.ImageIO;
import net.minecraft.class_1297;
import net.minecraft.class_1533;
import net.minecraft.class_2960;
import net.minecraft.class_310;
import net.minecraft.class_4184;
import net.minecraft.class_4587;
import net.minecraft.class_4597;
import net.minecraft.class_634;
import net.minecraft.class_636;
import net.minecraft.class_640;
import net.minecraft.class_742;
import net.minecraft.class_8685;
import net.velneza.Play;
import net.velneza.client.skin.VanillaSkinStabilityCache;
import net.velneza.mixin.WorldRendererEntityCullingMixin;
import net.velneza.npc.NpcRenderer;
import net.velneza.npc.NpcSkinLoader;
import net.velneza.pokevent.PokeventState;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * The services that run behind the world's drawing, on the official server: the world render gate between worlds,
 * the occlusion culler, the skin stability cache, the texture work spread over ticks and the particle budget.
 */
class BackgroundRenderServicesTest {
    static {
        Play.joinServer("alpha.example");
    }

    @BeforeAll
    static void seed() {
        Play.put("/api/sessions/sync", "{\"validated\":true,\"session_key\":\"test-session\",\"progression_allowed\":true}");
        // One active NPC, Guide at (0, 0, 4) in the overworld; the render test looks for it under
        // the key "guide".
        Play.put("/api/npcs/zone", "[{\"id\":\"Guide\",\"name\":\"Guide\",\"is_active\":true,\"dimension\":\"minecraft:overworld\",\"x\":0,\"y\":0,\"z\":4}]");
        Play.requestUntil("GET /api/npcs/zone");
        Play.type(":tick 50", ":esc");
    }

    /**
     * Between worlds (no connection yet), a drawn frame builds no NPC; once connected (the stand-in game has no
     * interaction manager of its own, so this one is set for the test), the next frame does.
     */
    @Test
    void noNpcIsDrawnBetweenWorlds() {
        class_310 client = class_310.method_1551();
        class_634 connection = client.standinNetworkHandler;
        // Empties the renderer cache so ENTITY_POOL starts without the guide.
        NpcRenderer.clearRendererCache();
        // A connected frame needs an interaction manager; one is set here and set back to null in
        // finally.
        client.field_1761 = new class_636();
        try {
            // With the handler null, the drawn frame counts as between worlds and must build
            // nothing.
            client.standinNetworkHandler = null;
            Play.type(":world");
            client.standinNetworkHandler = connection;
            assertTrue(NpcRenderer.ENTITY_POOL.isEmpty(), NpcRenderer.ENTITY_POOL.toString());
            Play.type(":world");
            assertTrue(NpcRenderer.ENTITY_POOL.containsKey("guide"), NpcRenderer.ENTITY_POOL.toString());
        } finally {
            client.standinNetworkHandler = connection;
            client.field_1761 = null;
        }
    }

    /** The culling hook at the head of the world renderer's renderEntity, as woven: whether it cancels the draw. */
    private static boolean culled(class_1297 entity) throws Exception {
        // Looks the private hook up by its exact parameter list; a changed signature throws
        // NoSuchMethodException here.
        Method hook = WorldRendererEntityCullingMixin.class.getDeclaredMethod("velneza$cullTargetedEntity", class_1297.class,
                double.class, double.class, double.class, float.class, class_4587.class, class_4597.class, CallbackInfo.class);
        hook.setAccessible(true);
        // The callback is created cancellable, so a cancel by the hook is recorded and read back.
        CallbackInfo ci = new CallbackInfo("renderEntity", true);
        // An empty anonymous subclass supplies the receiver; the pose and vertex consumers are
        // null, which the hook must not need.
        hook.invoke(new WorldRendererEntityCullingMixin() {}, entity, 0d, 0d, 0d, 0f, null, null, ci);
        return ci.isCancelled();
    }

    /** Draws frames (one per tick) until the entity's culling matches, 200 ticks at most. */
    private static boolean culledWithin(class_1297 entity, boolean expected) throws Exception {
        // Culling follows traces spread over frames, so the result may lag; it ticks up to 200
        // times, 5 ms apart, until it matches.
        for (int i = 0; i < 200; i++) {
            if (culled(entity) == expected) return true;
            Play.type(":tick 1");
            Thread.sleep(5);
        }
        return false;
    }

    /**
     * An item frame behind a wall is no longer drawn once its traces agree it is hidden, and is drawn again once the
     * wall is gone; the player itself, no culled type, is always drawn.
     */
    @Test
    void anItemFrameBehindAWallIsCulledUntilTheWallGoes() throws Exception {
        Play.type(":tick 1");
        class_310 client = class_310.method_1551();
        class_4184 camera = client.field_1773.method_19418();
        // The camera sits at (0.5, 65.6, 0.5), the frame at (10.5, 64, 0.5); the wall at x=5 spans
        // y 58 to 72 and z -7 to 7, squarely between them.
        camera.standinX = 0.5;
        camera.standinY = 65.6;
        camera.standinZ = 0.5;
        class_1533 frame = new class_1533(client.field_1687);
        frame.method_5814(10.5, 64, 0.5);
        client.field_1687.standinAddEntity(frame);
        for (int y = 58; y <= 72; y++) {
            for (int z = -7; z <= 7; z++) {
                Play.type(":block 5 " + y + " " + z + " barrier");
            }
        }

        assertTrue(culledWithin(frame, true), "the hidden frame is culled");
        // The local player is not a culled type and must never be cancelled.
        assertFalse(culled(client.field_1724));

        for (int y = 58; y <= 72; y++) {
            for (int z = -7; z <= 7; z++) {
                Play.type(":block 5 " + y + " " + z + " air");
            }
        }
        assertTrue(culledWithin(frame, false), "the frame is drawn again");
    }

    /**
     * The skin drawn for a player: the vanilla getSkinTextures result, given on to the skin cache as its RETURN hook
     * (AbstractClientPlayerEntityMixin) does. That hook casts itself to the player, so unwoven it is applied here.
     */
    private static class_8685 skinDrawn(class_742 player) {
        // Takes the player's list entry, whose skin the cache falls back from.
        class_640 entry = class_310.method_1551().method_1562().method_2871(player.method_5667());
        return VanillaSkinStabilityCache.stabilize(player.method_5667(), entry, player.method_52814());
    }

    /** A player whose list entry falls back to the default skin for a while is still drawn with the skin last seen. */
    @Test
    void aPlayersSkinDoesNotFlashBackToTheDefault() {
        Play.type(":tick 1", ":player Bob 3 0 0");
        class_310 client = class_310.method_1551();
        // The UUID uses the offline-mode scheme, an MD5-based UUID of "OfflinePlayer:" plus the
        // name, matching the player spawned above.
        class_742 bob = (class_742) client.field_1687.method_18470(UUID.nameUUIDFromBytes("OfflinePlayer:Bob".getBytes()));
        class_640 entry = client.method_1562().method_2871(bob.method_5667());
        class_8685 real = new class_8685(class_2960.method_60655("skins", "bob"), null, null, null, class_8685.class_7920.field_41123, true);
        entry.standinSetSkin(real);
        assertEquals(real, skinDrawn(bob));

        // Clearing the entry's skin reproduces the fallback to the default.
        entry.standinSetSkin(null);
        assertEquals(real, skinDrawn(bob), "the skin last seen, not the default");
    }

    /**
     * Two skins downloaded at once are registered as textures on different ticks, three apart: each tick the texture
     * work goes to one cache in turn, and the skin cache registers one skin.
     */
    @Test
    void downloadedSkinsAreRegisteredOnePerTurn() throws Exception {
        Play.type(":tick 1");
        for (String name : new String[] {"a", "b"}) {
            ByteArrayOutputStream png = new ByteArrayOutputStream();
            ImageIO.write(new BufferedImage(64, 64, BufferedImage.TYPE_INT_ARGB), "png", png);
            // Uploads a blank 64x64 PNG to the backend under /skins/a.png and /skins/b.png.
            HttpClient.newHttpClient().send(HttpRequest.newBuilder(URI.create("http://127.0.0.1:" + Play.backend().httpPort() + "/skins/" + name + ".png"))
                    .header("Content-Type", "image/png").PUT(HttpRequest.BodyPublishers.ofByteArray(png.toByteArray())).build(),
                    HttpResponse.BodyHandlers.discarding());
        }
        class_2960 vanilla = class_2960.method_60655("minecraft", "textures/entity/player/wide/steve.png");
        NpcSkinLoader.getOrDefault("/skins/a.png", vanilla);
        NpcSkinLoader.getOrDefault("/skins/b.png", vanilla);
        long end = System.currentTimeMillis() + 10_000;
        // Waits up to ten seconds until both downloads are decoded, so registration itself can
        // only happen on the ticks below.
        while ((NpcSkinLoader.queuedLoads() > 0 || NpcSkinLoader.pendingImages() > 0) && System.currentTimeMillis() < end) {
            Thread.sleep(20);
        }

        int firstAt = -1;
        // Records the tick of the first registration; the second must come exactly three ticks
        // later, e.g. first at tick 1, both at tick 4.
        for (int tick = 1; tick <= 6; tick++) {
            Play.type(":tick 1");
            int registered = (NpcSkinLoader.getSkin("/skins/a.png") != null ? 1 : 0) + (NpcSkinLoader.getSkin("/skins/b.png") != null ? 1 : 0);
            if (registered == 2) {
                assertEquals(3, tick - firstAt, "the second skin three ticks after the first");
                return;
            }
            if (registered == 1 && firstAt < 0) firstAt = tick;
        }
        throw new AssertionError("both skins registered within 6 ticks (first at " + firstAt + ")");
    }

    /** Forty Eclipse Mist clouds, six smoke particles each, add no more than the 192 particles a tick allows. */
    @Test
    void particlesAreCappedPerTick() {
        Play.type(":tick 1");
        class_310 client = class_310.method_1551();
        for (int i = 0; i < 40; i++) {
            // Each cloud expires a minute ahead, so none lapses during the measured tick.
            PokeventState.activeSmokeClouds.add(new PokeventState.ActiveSmokeCloud(i, 64, 0, System.currentTimeMillis() + 60_000));
        }
        int before = client.field_1687.standinParticles;
        Play.type(":tick 1");
        int added = client.field_1687.standinParticles - before;
        // The clouds are cleared before the assert so a failure leaves no clouds for other tests.
        PokeventState.activeSmokeClouds.clear();
        // 40 clouds at six particles ask for 240; the cap lets exactly 192 through.
        assertEquals(192, added);
    }
}
