/*
 * Tests, from a joined server, the game-side rules that several mixin handlers rely on: scale and
 * visibility from pushed admin snapshots, blocks held by closed event doors, weapon cosmetics
 * drawn for other players, chat lines withheld from the server, and the F key during a kart race.
 * Each test pushes or stubs backend data through Play, then advances the client with typed ":tick"
 * commands and polls the state a handler would read, up to a deadline. The kart test calls the key
 * handler itself by reflection and reads its cancellation as whether the key was consumed.
 */
package net.velneza.mixin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.mojang.authlib.GameProfile;
import java.lang.reflect.Method;
import java.util.UUID;
import net.minecraft.class_1799;
import net.minecraft.class_1802;
import net.minecraft.class_2338;
import net.minecraft.class_310;
import net.minecraft.class_745;
import net.velneza.Play;
import net.velneza.adminmagic.AdminMagicState;
import net.velneza.dressing.cosmetics.WeaponToolRenderResolver;
import net.velneza.world.VirtualDoorIndex;
import org.junit.jupiter.api.Test;
import org.lwjgl.glfw.GLFW;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * The mod's own work behind the mixin handlers that act on the game object they are woven into (the stand-in
 * game weaves none): the state they read is reached as a player reaches it, and read as the handlers read it.
 */
class MixinGameLogicTest {
    static {
        // Runs once when the class loads, before any test, so every test starts already joined to
        // this server.
        Play.joinServer("alpha.example");
    }

    /**
     * AdminMagic: a staff member's spell on Tester, in the backend's pushed snapshot, scales Tester (eye height, shadow and
     * nametag follow it once the 600 ms transition ends), hides Tester and the nametag; a later state undoes it.
     */
    @Test
    void adminMagicStateScalesAndHidesThePlayer() throws InterruptedException {
        // Waits for the socket line carrying the local player's id; the pushed events below only
        // reach a client whose socket reports connected.
        assertTrue(Play.requestUntil("WS open /ws?uuid=f3d28cb072253cb1baeb2dadd2be89ae (").contains("connected"));
        // The local player's id, whose dashless form is the targetUuid in the pushed payloads, so
        // the state read below is this player's.
        UUID self = class_310.method_1551().field_1724.method_5667();
        Play.backend().push("{\"event\":\"ADMIN_MAGIC_SNAPSHOT\",\"payload\":{\"snapshotRevision\":1,\"entityScales\":[],"
                + "\"snapshot\":[{\"targetUuid\":\"f3d28cb072253cb1baeb2dadd2be89ae\",\"scale\":0.5,\"invisible\":true,\"nametagHidden\":true,\"revision\":1}]}}");
        // Events are applied during ticks, so the loop types one tick, sleeps 20 ms and polls
        // again, giving up after 5 seconds.
        long end = System.currentTimeMillis() + 5_000;
        while (!AdminMagicState.isInvisible(self) && System.currentTimeMillis() < end) {
            Play.type(":tick 1");
            Thread.sleep(20);
        }
        assertTrue(AdminMagicState.isInvisible(self) && AdminMagicState.isNametagHidden(self));
        // Waiting 650 ms outlasts the 600 ms scale transition, so getScale reports the target 0.5
        // rather than a value partway from 1.0.
        Thread.sleep(650);
        assertEquals(0.5f, AdminMagicState.getScale(self), 1e-4f);

        // The change carries revision 2, above the snapshot's 1, and sets scale 1.0 with no
        // invisible or nametagHidden fields; the test expects both flags to end up cleared.
        Play.backend().push("{\"event\":\"ADMIN_MAGIC_STATE_CHANGED\",\"payload\":{\"targetUuid\":\"f3d28cb072253cb1baeb2dadd2be89ae\","
                + "\"scale\":1.0,\"revision\":2}}");
        end = System.currentTimeMillis() + 5_000;
        while (AdminMagicState.isInvisible(self) && System.currentTimeMillis() < end) {
            Play.type(":tick 1");
            Thread.sleep(20);
        }
        // Both flags must be off; the loop above only waited on invisibility.
        assertFalse(AdminMagicState.isInvisible(self) || AdminMagicState.isNametagHidden(self));
    }

    /**
     * Arena puzzle props: a closed PokéVent door the backend pushes blocks its block and the one above, where the
     * banner then reports the tall door's name; an open door blocks nothing.
     */
    @Test
    void closedPokeventDoorsBlockTwoBlocks() throws InterruptedException {
        assertTrue(Play.requestUntil("WS open /ws?uuid=f3d28cb072253cb1baeb2dadd2be89ae (").contains("connected"));
        Play.backend().push("{\"event\":\"POKEVENT_GAME_STATE\",\"payload\":{\"gameState\":\"WAITING\",\"beingTracked\":false,"
                + "\"trackerCount\":0,\"safezone\":{\"centerX\":0,\"centerZ\":0,\"radius\":50},\"doors\":["
                + "{\"id\":1,\"poi_name\":\"gate\",\"access_id\":\"a1\",\"x\":4.5,\"y\":64,\"z\":-2.5,\"yaw\":0,\"is_open\":false},"
                + "{\"id\":2,\"poi_name\":\"hall\",\"access_id\":\"a2\",\"x\":8,\"y\":64,\"z\":0,\"yaw\":0,\"is_open\":true}]}}");
        long end = System.currentTimeMillis() + 5_000;
        // Door 1 sits at x 4.5, y 64, z -2.5; flooring each coordinate gives block (4, 64, -3),
        // the one polled here.
        while (!VirtualDoorIndex.isClosedPokeventDoor(new class_2338(4, 64, -3)) && System.currentTimeMillis() < end) {
            Play.type(":tick 1");
            Thread.sleep(20);
        }
        assertTrue(VirtualDoorIndex.isClosedPokeventDoor(new class_2338(4, 64, -3)));
        // The door is two blocks tall: y 65 is blocked, y 66 above it is not.
        assertTrue(VirtualDoorIndex.isClosedPokeventDoor(new class_2338(4, 65, -3)));
        assertFalse(VirtualDoorIndex.isClosedPokeventDoor(new class_2338(4, 66, -3)));
        // Door 2 at (8, 64, 0) has is_open true, so it blocks nothing.
        assertFalse(VirtualDoorIndex.isClosedPokeventDoor(new class_2338(8, 64, 0)));
    }

    /**
     * Cosmetics in hand: another player's weapon cosmetic, loaded from the backend, is drawn in place of the sword
     * that player holds (model data of the cosmetic); an item that is no weapon or tool keeps its look.
     */
    @Test
    void anotherPlayersWeaponCosmeticReplacesTheHeldSword() throws InterruptedException {
        assertTrue(Play.requestUntil("WS open /ws?uuid=f3d28cb072253cb1baeb2dadd2be89ae (").contains("connected"));
        UUID rival = UUID.randomUUID();
        // Stubs the batch answer for the rival's dashless id, with one weapon cosmetic whose
        // itemId 1100001 is the model data expected below.
        Play.put("/api/dressing/public/cosmetics/batch", "{\"players\":[{\"uuid\":\"" + rival.toString().replace("-", "")
                + "\",\"equipped\":{\"ARMES\":[{\"slot\":0,\"itemId\":\"1100001\",\"name\":\"Blade\"}]}}]}");
        // A player entity for the rival in the client's current world, built so the resolver can
        // look it up by id.
        class_745 other = new class_745(class_310.method_1551().field_1687, new GameProfile(rival, "Rival"));
        class_1799 sword = new class_1799(class_1802.field_8371);
        WeaponToolRenderResolver.EquippedCosmetic cosmetic = null;
        long end = System.currentTimeMillis() + 5_000;
        // Polls until the batch request has been answered and the cosmetic resolves for the main
        // hand.
        while ((cosmetic = WeaponToolRenderResolver.resolveForHand(other, sword, false)) == null && System.currentTimeMillis() < end) {
            Play.type(":tick 1");
            Thread.sleep(20);
        }
        // A timeout leaves cosmetic null, which maps to 0 so the test fails on the value rather
        // than with a null pointer.
        assertEquals(1100001, cosmetic == null ? 0 : cosmetic.command());
        // An item that is no weapon or tool must resolve to null, keeping its own look.
        assertNull(WeaponToolRenderResolver.resolveForHand(other, new class_1799(class_1802.field_8695), false));
    }

    /** A login line typed as chat, without its slash, is not sent: the password would be public; other chat is sent. */
    @Test
    void aLoginLineTypedAsChatIsNotSent() {
        // The login line is typed without its slash; the output must never show the password.
        assertFalse(Play.type("velneza login Tester hunter2").contains("hunter2"));
        // Ordinary chat shows up as sent with the "[to server]" marker.
        assertTrue(Play.type("hello all").contains("[to server] hello all"));
    }

    /** PokeKart: during a race, F uses the held item (the key goes no further); out of a race, F passes on. */
    @Test
    void fUsesTheHeldKartItemOnlyWhileRacing() throws Exception {
        Play.game();
        // With no race state loaded, the handler must leave F uncancelled.
        assertFalse(pressF());
        String match = "{\"version\":3,\"queue\":{\"joined\":false},\"match\":{\"id\":\"m1\",\"status\":\"RUNNING\",\"player_status\":\"RACING\","
                + "\"map_name\":\"c1\",\"held_item\":\"mushroom\"}}";
        // The same match JSON answers both the menu and the sync, so whichever the client reads
        // reports a running race with a held mushroom.
        Play.put("/api/pokekart/menu", match);
        Play.put("/api/pokekart/sync", match);
        Play.put("/api/pokekart/item/use", "{\"success\":true}");
        // Opening the kart screen makes the client fetch the menu; the escape then closes it
        // again.
        Play.type("/pokekart");
        Play.requestUntil("GET /api/pokekart/menu");
        Play.type(":tick 5", ":esc");
        boolean kept = pressF();
        // Up to 200 tries at about 20 ms each, roughly four seconds plus tick time, before giving
        // up.
        for (int i = 0; i < 200 && !kept; i++) { // the race state is applied once the sync answers
            Play.type(":tick 1");
            Thread.sleep(20);
            kept = pressF();
        }
        assertTrue(kept);
        // Consuming F must also have posted the item use, answered with status 200 by the stub.
        assertTrue(Play.requestUntil("POST /api/pokekart/item/use").contains("-> 200"));
    }

    /** Presses F as GLFW reports it to the keyboard handler; answers whether the handler kept the key. */
    private static boolean pressF() throws Exception {
        // The handler is private, so it is looked up by name with GLFW's key callback parameter
        // types and made accessible.
        Method handler = PokeKartInputMixin.class.getDeclaredMethod("velneza$usePokeKartItem", long.class, int.class, int.class, int.class,
                int.class, CallbackInfo.class);
        handler.setAccessible(true);
        // A cancellable callback; the handler signals that it kept the key by cancelling it.
        CallbackInfo ci = new CallbackInfo("onKey", true);
        var ctor = PokeKartInputMixin.class.getDeclaredConstructor();
        ctor.setAccessible(true);
        // A new handler instance for each press, given window 0, key F, scancode 0, action PRESS
        // and no modifiers.
        handler.invoke(ctor.newInstance(), 0L, GLFW.GLFW_KEY_F, 0, GLFW.GLFW_PRESS, 0, ci);
        return ci.isCancelled();
    }
}
