package net.velneza.client;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import net.velneza.Play;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** Jobs a signed-in player starts by key or command on the server: CardDex, phone, League menu, support ticket, proximity chat, shortcuts. */
class PlayerToolsTest {
    static {
        System.setProperty("standin.server", "alpha.example");
    }

    @BeforeAll
    static void signedInPastTheWelcome() {
        Play.put("/api/sessions/sync", "{\"validated\":true,\"session_key\":\"test-session\",\"progression_allowed\":true}");
        Play.put("/api/carddex/cobblemon_academy", "{\"templates\":[{\"id\":\"pika01\",\"nameEn\":\"Thunder Pikachu\",\"nameFr\":\"Pikachu Tonnerre\",\"rarity\":\"rare\"}],\"registered\":[{\"templateId\":\"pika01\",\"bestGrade\":9.5}]}");
        Play.type(":tick 60", ":esc");
    }

    private static String shownAfter(long millis, String... lines) throws InterruptedException {
        Play.type(lines);
        Thread.sleep(millis);
        return Play.type(":tick 2", ":screen", ":screen"); // a render moves the screen on, the next shows it
    }

    @Test
    void cardDexKeyShowsTheBackendCollection() {
        String binder = Play.type(":key carddex", ":tick 3", ":screen", ":esc");
        assertTrue(binder.contains("[screen] net.velneza.client.carddex.CardDexScreen"), binder);
        assertTrue(binder.contains("Thunder Pik"), binder);
    }

    /** The phone boots from the side menu to its first setup; the phone key alone needs the PokéPhone item. */
    @Test
    void phoneBootsToSetupAndItsKeyNeedsThePhoneItem() throws InterruptedException {
        assertTrue(Play.type(":key open_phone", ":tick 2", ":screen").contains("[screen] none"));
        Play.type(":key open_side_menu", ":tick 1", ":click menu.velneza.side.phone");
        String phone = shownAfter(2300, ":tick 1");
        assertTrue(phone.contains("[screen] net.velneza.client.phone.gui.ModernLeaguePhoneScreen"), phone);
        assertTrue(phone.contains("Set your PIN (4 digits)"), phone);
        Play.type(":esc");
    }

    @Test
    void leagueMenuKeyOpensTheBadgesAndGyms() {
        String menu = Play.type(":key open_menu", ":tick 3", ":screen", ":esc");
        assertTrue(menu.contains("[screen] net.velneza.client.gui.LeagueMenuScreen"), menu);
    }

    @Test
    void supportTicketReachesTheBackendWithItsMessage() {
        String said = Play.type("/velneza ticket new bug The warp is broken");
        said += Play.tickUntil("Ticket created");
        assertTrue(said.contains("Ticket created"), said);
        assertTrue(Play.backend().log().stream().anyMatch(l -> l.contains("POST /api/tickets/")
                && l.contains("\"type\":\"bug\"") && l.contains("\"message\":\"The warp is broken\"")), String.join("\n", Play.backend().log()));
    }

    /** While proximity chat is on, typed chat is kept from the server chat; with nobody near, the player is told. */
    @Test
    void proximityChatSwallowsChatUntilToggledOff() {
        String on = Play.type("/pxc", "Hello neighbours");
        assertTrue(on.contains("[PXC]") && on.contains("ACTIVÉ"), on);
        assertFalse(on.contains("[to server] Hello") || on.contains("[chat] <Tester> Hello"), on);
        String off = Play.type("/pxc", "Hello again");
        assertTrue(off.contains("DÉSACTIVÉ"), off);
    }

    @Test
    void safariShortcutWarpsInsteadOfReachingTheServer() {
        String sent = Play.type("/safari");
        assertTrue(sent.contains("[to server] /warp safari") && !sent.contains("[to server] /safari"), sent);
    }
}
