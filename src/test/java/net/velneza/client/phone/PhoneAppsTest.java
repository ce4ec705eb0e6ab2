/*
 * Tests the PokéPhone's apps against a stubbed backend. The class joins a server when it loads.
 * phoneSetUpAndUnlocked stubs contacts, SMS, feed, mail, events, progression, wallet, calls, map
 * and academy, then leaves the phone on its home screen through PhoneTaps.openAndUnlock. Each test
 * taps an icon by its coordinates, reads the app and closes it by its bottom bar, so the next test
 * starts from the same home screen. app() bundles those three steps for apps that are only read.
 * The dock sits on row y 188, and the home icons sit on rows 90 and 121.
 */
package net.velneza.client.phone;

import static net.velneza.client.phone.PhoneTaps.after;
import static org.junit.jupiter.api.Assertions.assertTrue;

import net.velneza.Play;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** The PokéPhone's apps, each opened from the unlocked home screen by its icon and showing the backend's data. */
class PhoneAppsTest {
    static {
        // Runs when the class loads, before the stubs and before any test.
        Play.joinServer("alpha.example");
    }

    /**
     * Player id used in the progression, wallet, feed and call stubs.
     */
    private static final String TESTER = "f3d28cb072253cb1baeb2dadd2be89ae";
    @BeforeAll
    static void phoneSetUpAndUnlocked() throws InterruptedException {
        Play.put("/api/sessions/sync", "{\"validated\":true,\"session_key\":\"test-session\",\"progression_allowed\":true}");
        // The number 0611111111 is what Contacts shows as 06 11 11 11 11 and what the call request
        // sends.
        Play.put("/api/social/contacts", "{\"contacts\":[{\"uuid\":\"0000000000000000000000000000abcd\",\"username\":\"Alice\",\"display_name\":\"Alice\",\"phone_number\":\"0611111111\"}],\"pending\":[]}");
        // peer_uuid is the id a reply in this thread has to target.
        Play.put("/api/social/sms/conversations", "[{\"thread_id\":\"t1\",\"peer_uuid\":\"0000000000000000000000000000beef\",\"peer_name\":\"Bob\",\"peer_number\":\"0622222222\",\"last_message\":\"See you at the gym\",\"unread\":1}]");
        // The post's one image media item is what the Poké-Snap part opens in the preview.
        Play.put("/api/social/x/bootstrap", "{\"me\":{\"player_uuid\":\"" + TESTER + "\",\"handle\":\"tester\"},\"feed\":{\"items\":[{\"id\":\"p1\",\"author_uuid\":\"0000000000000000000000000000abcd\",\"display_name\":\"Misty\",\"handle\":\"misty\",\"body\":\"Caught a shiny Staryu\",\"created_at_ms\":1,\"media\":[{\"media_id\":\"img1\",\"media_kind\":\"IMAGE\",\"width\":160,\"height\":90}]}]},\"stories\":{\"items\":[]}}");
        Play.put("/api/social/mail", "[{\"id\":\"1\",\"subject\":\"Welcome trainer\",\"sender_name\":\"Prof. Oak\",\"body_markdown\":\"Hello\",\"created_at_ms\":1}]");
        // Dated today in the Europe/Paris zone, so Calendar counts the event as today's whatever
        // the machine's zone is.
        Play.put("/api/events", "[{\"id\":7,\"title\":\"Winter Cup\",\"description\":\"A cup\",\"start_date\":\"" + java.time.LocalDate.now(java.time.ZoneId.of("Europe/Paris")) + "\",\"start_time\":\"18:00\",\"type\":\"tournament\",\"status\":\"scheduled\"}]");
        Play.put("/api/progression/" + TESTER, "{\"global\":{\"level\":12,\"xp_current\":340,\"xp_required\":600,\"streak_days\":5}}");
        // 12.5 is drawn with two decimals, as 12.50 LWC.
        Play.put("/api/pokecrypto/wallet/" + TESTER, "{\"lwc_balance\":12.5,\"pokdollar_balance\":900}");
        Play.put("/api/social/sms/threads/t1", "{\"thread\":{\"thread_id\":\"t1\",\"revision\":1},\"messages\":[{\"id\":\"m1\",\"sender_uuid\":\"0000000000000000000000000000beef\",\"sender_name\":\"Bob\",\"body\":\"See you at the gym\",\"kind\":\"TEXT\",\"created_at_ms\":1}]}");
        // The send answer carries the tester's message at revision 2, one above the thread's
        // revision 1.
        Play.put("/api/social/sms/send", "{\"thread_id\":\"t1\",\"revision\":2,\"message\":{\"id\":\"m2\",\"sender_uuid\":\"" + TESTER + "\",\"sender_name\":\"Tester\",\"body\":\"On my way\",\"kind\":\"TEXT\",\"created_at_ms\":2}}");
        // The ringing call expires two minutes from now, so it is still live while the test runs.
        Play.put("/api/social/calls", "{\"call_id\":\"c9\",\"status\":\"RINGING\",\"revision\":1,\"caller_uuid\":\"" + TESTER + "\",\"caller_name\":\"Tester\",\"callee_uuid\":\"0000000000000000000000000000abcd\",\"callee_name\":\"Alice\",\"expires_at_ms\":" + (System.currentTimeMillis() + 120_000) + "}");
        // The end answer reports c9 as ENDED, and c9 is the id the hang-up path uses.
        Play.put("/api/social/calls/c9/end", "{\"id\":\"c9\",\"status\":\"ENDED\",\"revision\":2,\"caller_uuid\":\"" + TESTER + "\",\"callee_uuid\":\"0000000000000000000000000000abcd\",\"callee_name\":\"Alice\"}");
        Play.put("/api/pokemap/snapshot", "{\"markers\":[{\"id\":\"mk1\",\"type\":\"ARENA\",\"name\":\"Pewter Gym\",\"dimension\":\"minecraft:overworld\",\"x\":40,\"y\":64,\"z\":-30,\"official\":true}]}");
        Play.put("/api/academy/catalog", "{\"courses\":[{\"id\":\"c1\",\"title\":\"Type matchups\"}],\"progress\":{\"revision\":1}}");
        // Sixty ticks let the client settle, then :esc clears any open screen.
        Play.type(":tick 60", ":esc");
        // Every test taps coordinates that assume the home screen this call leaves.
        PhoneTaps.openAndUnlock();
    }

    /** Taps the home icon at X Y and answers the app once it draws the text, then closes it by its bottom bar. */
    private static String app(int x, int y, String text) {
        Play.type(":click " + x + " " + y);
        // Waits until the app draws the text, so its data has arrived before the app is closed.
        String shown = Play.screenUntil(text);
        // Closing before returning leaves the home screen ready for the next app() call.
        closeApp();
        return shown;
    }

    /** The bottom bar closes the app; the home screen's labels come back once it has shrunk away. */
    private static void closeApp() {
        // 213 220 is the bottom bar.
        Play.type(":click 213 220", ":screen");
        // Poké-Apps is a home label, drawn again only once the app has shrunk away; a tap made
        // earlier would land on the closing app.
        Play.screenUntil("[text] Poké-Apps");
    }

    /**
     * The dock: Messages lists the backend's threads and a reply typed in one reaches the backend; Contacts lists its
     * contacts and calls one by number, then hangs up; Maps finds its marker; Poké-Snap shows its feed, whose photo opens in the preview and Close goes back.
     */
    @Test
    void dockAppsShowTheBackendsThreadsContactsMapAndFeed() throws InterruptedException {
        // 183 188 is Messages in the dock.
        Play.type(":click 183 188", ":screen");
        String sms = after(1500);
        // The number 0622222222 is shown in pairs, as 06 22 22 22 22.
        assertTrue(sms.contains("§f§lBob") && sms.contains("§806 22 22 22 22") && sms.contains("§7See you at the gym"), sms);
        // 213 72 is Bob's thread row.
        String thread = Play.type(":click 213 72") + Play.screenUntil("§7Message…");
        assertTrue(thread.contains("§f§lBob") && thread.contains("[text] See you at the gym"), thread);
        // 252 192 is the send button.
        Play.type(":type On my way", ":click 252 192", ":screen");
        String sent = Play.requestUntil("POST /api/social/sms/send");
        // The reply targets the thread's peer_uuid.
        assertTrue(sent.contains("\"target_uuid\":\"0000000000000000000000000000beef\"") && sent.contains("\"body\":\"On my way\""), sent);
        assertTrue(Play.screenUntil("On my way").contains("[text] On my way"));
        closeApp();
        Play.type(":click 203 188", ":screen");
        String contacts = after(1500);
        assertTrue(contacts.contains("§f§lAlice") && contacts.contains("§706 11 11 11 11"), contacts);
        // 247 77 is Alice's call button.
        String calling = Play.type(":click 247 77") + Play.screenUntil("Calling…");
        assertTrue(calling.contains("§f§lAlice") && calling.contains("☎ Hang up"), calling);
        // The call is placed by the contact's number.
        assertTrue(Play.requestUntil("POST /api/social/calls ").contains("{\"phone_number\":\"0611111111\"}"));
        // 213 176 is Hang up.
        Play.type(":click 213 176", ":screen");
        assertTrue(Play.requestUntil("POST /api/social/calls/c9/end").startsWith("HTTP POST /api/social/calls/c9/end -> 200"));
        // Back on the contacts list, the calling view is gone.
        assertTrue(!Play.screenUntil("§7⌕ Search player").contains("Calling…"), "the ended call leaves the contacts");
        closeApp();
        // 243 188 is Maps.
        Play.type(":click 243 188", ":screen");
        after(1500);
        // 232 49 focuses the search field.
        Play.type(":click 232 49", ":screen", ":type Pewter");
        assertTrue(Play.screenUntil("[text] Pew\n").contains("[text] Pew\n[text] Spawn"), "the search suggests the backend's marker");
        // 232 60 picks the suggestion.
        String maps = Play.type(":click 232 60") + Play.screenUntil("Pewter Gym");
        assertTrue(maps.contains("✦ §lMAPS") && maps.contains("Pewter Gym"), maps);
        closeApp();
        // 223 188 is Poké-Snap.
        Play.type(":click 223 188", ":screen");
        String snap = after(1500);
        assertTrue(snap.contains("§f§lPokéSnap") && snap.contains("Misty") && snap.contains("Caught a shiny Staryu"), snap);
        // 225 140 is the post's photo.
        Play.type(":click 225 140");
        assertTrue(Play.screenUntil("PHOTO").contains("[screen] net.velneza.client.phone.gui.PhoneMediaPreviewScreen"));
        // 69 205 is the preview's Close.
        Play.type(":click 69 205");
        String back = Play.screenUntil("Caught a shiny Staryu");
        assertTrue(back.contains("[screen] net.velneza.client.phone.gui.ModernLeaguePhoneScreen") && back.contains("§f§lPokéSnap"), back);
        closeApp();
    }

    /** The home page: Onyx shows the progression, Mail the inbox, Calendar today's event, Poke-Crypto the wallet. */
    @Test
    void homeAppsShowTheBackendsProgressionMailEventsAndWallet() throws InterruptedException {
        // Each app() call closes its app, so the icons are tapped from the home screen one after
        // another.
        String onyx = app(203, 90, "LEVEL 12");
        assertTrue(onyx.contains("LEVEL 12 §8| §7340 / 600 XP"), onyx);
        String mail = app(246, 90, "Welcome trainer");
        assertTrue(mail.contains("§f§lProf. Oak") && mail.contains("§b● §fWelcome trainer") && mail.contains("Unread (1)"), mail);
        String calendar = app(181, 121, "Winter Cup");
        assertTrue(calendar.contains("§e★ §f§lWinter Cup") && calendar.contains("Events (1)"), calendar);
        // 224 121 is Poké-Crypto and 203 121 is the school app; their texts are checked once both
        // have been opened.
        String crypto = app(224, 121, "12.50 LWC");
        String school = app(203, 121, "Type matchups");
        assertTrue(school.contains("Type matchups"), school);
        assertTrue(crypto.contains("12.50 LWC"), crypto);
    }

    /** Poké-Apps lists Notes as unlocked but not installed; its install button asks the backend, then the phone keeps it on a home page. */
    @Test
    void storeInstallsAnUnlockedAppThroughTheBackend() throws InterruptedException {
        // 246 121 opens Poké-Apps.
        Play.type(":click 246 121", ":screen");
        String store = after(1500);
        // ⤓ marks Notes as not yet installed.
        assertTrue(store.contains("§lNotes") && store.contains("⤓"), store);
        // 243 124 is Notes' install button.
        Play.type(":click 243 124", ":screen");
        String installed = Play.requestUntil("PUT /api/social/apps/NOTES");
        // The install is followed by a layout PUT listing NOTES, which is what keeps the app on a
        // home page.
        String layout = Play.requestUntil("[\"NOTES\"]");
        // Closed only after both requests have been seen.
        closeApp();
        assertTrue(installed.contains("-> 200 {\"installed\":true}"), installed);
        assertTrue(layout.startsWith("HTTP PUT /api/social/apps/layout"), layout);
    }

    /** Gallery's Photo button opens the camera; the shutter captures the frame, Save crops and stores it, and the gallery shows it. */
    @Test
    void cameraPhotoIsSavedToTheGallery() throws InterruptedException {
        // 224 90 opens Gallery.
        Play.type(":click 224 90", ":screen");
        // The gallery starts empty.
        assertTrue(after(1500).contains("Photos (0)"));
        // 240 50 is the Photo button.
        String camera = Play.type(":click 240 50") + Play.screenUntil("POKÉPHONE CAMERA");
        assertTrue(camera.contains("[screen] net.velneza.client.phone.gui.PhoneCameraScreen"), camera);
        // 213 195 is the shutter, and the crop view follows it.
        Play.type(":click 213 195");
        assertTrue(Play.screenUntil("PORTRAIT CROP").contains("PORTRAIT CROP"));
        // 356 200 is Save.
        String saved = Play.type(":click 356 200") + Play.screenUntil("Photo saved securely");
        // The gallery then counts 1/1 and names the photo with the VelneZa_Phone_por prefix.
        assertTrue(saved.contains("[screen] net.velneza.client.phone.gui.ModernLeaguePhoneScreen") && saved.contains("1/1 · VelneZa_Phone_por"), saved);
        closeApp();
    }

    /** Settings, Audio: the backend's ringtone is shown, and its ▶ previews it while the game goes on ticking. */
    @Test
    void settingsPreviewsTheBackendsRingtone() throws InterruptedException {
        Play.put("/api/social/settings/ringtone", "{\"builtins\":[{\"id\":\"classic\",\"name_fr\":\"Classique\",\"name_en\":\"Bell\"}],\"setting\":{\"source_type\":\"BUILTIN\",\"source_id\":\"classic\",\"volume\":0.7},\"descriptor\":{\"source_type\":\"BUILTIN\",\"source_id\":\"classic\",\"resource_path\":\"velneza:phone.ringtone_classic\",\"volume\":0.7}}");
        // 181 90 opens Settings.
        Play.type(":click 181 90", ":screen");
        after(1000);
        // 202 189 opens Audio.
        Play.type(":click 202 189", ":screen");
        // Bell is the builtin ringtone's name_en.
        assertTrue(Play.screenUntil("Bell").contains("Bell"));
        // 243 112 is ▶; five ticks follow so the preview plays while the game ticks, and the
        // screen is read before and after them.
        String previewed = Play.type(":click 243 112", ":screen", ":tick 5", ":screen");
        assertTrue(previewed.contains("Bell"), previewed);
        closeApp();
    }

    /** Maps: the instance button opens its list of instances, and a second tap on it closes the list. */
    @Test
    void mapsInstanceButtonOpensThenClosesItsList() throws InterruptedException {
        Play.type(":click 243 188", ":screen");
        after(1500);
        // 187 64 is the instance button, and two ticks let the list open.
        Play.type(":click 187 64", ":screen", ":tick 2");
        String open = Play.type(":screen");
        assertTrue(open.contains("Wild #1"), open);
        Play.type(":click 187 64", ":screen", ":tick 2");
        String closed = Play.type(":screen");
        // A second tap on the same point removes the list.
        assertTrue(!closed.contains("Wild #1"), closed);
        closeApp();
    }

    /** While the backend has SMS closed, the Messages icon is refused with its reason; reopening is told in chat. */
    @Test
    void closedSmsIsRefusedUntilTheBackendReopensIt() {
        // An open state at revision 1 comes first, then a closed one at revision 2 that carries
        // its reason.
        Play.backend().push("{\"event\":\"SMS_STATE\",\"payload\":{\"open\":true,\"revision\":1}}");
        Play.backend().push("{\"event\":\"SMS_STATE\",\"payload\":{\"open\":false,\"reason\":\"maintenance\",\"revision\":2}}");
        assertTrue(Play.tickUntil("SMS was temporarily closed").contains("SMS was temporarily closed."));
        // Taps Messages in the dock again.
        String tapped = Play.type(":click 183 188", ":screen");
        // The refusal carries the pushed reason, and the Messages app does not open.
        assertTrue(tapped.contains("SMS is temporarily unavailable. §7— maintenance") && !tapped.contains("💬 Messages"), tapped);
        // Revision 3 reopens SMS.
        Play.backend().push("{\"event\":\"SMS_STATE\",\"payload\":{\"open\":true,\"revision\":3}}");
        assertTrue(Play.tickUntil("SMS is available again").contains("SMS is available again."));
    }
}
