/*
 * Replays a player's taps on the phone screen. It holds the PIN taps, a wait that keeps drawing
 * frames while the phone's clock-driven animations run, and the full open, set-PIN and unlock
 * sequence built from both. Every step that starts an animation is followed by a call to after.
 */
package net.velneza.client.phone;

import net.velneza.Play;

/** The PokéPhone as a player works it in the stand-in game: its keypad, its wall-clock animations, its unlocking. */
public final class PhoneTaps {
    /** Keypad digits 1, 2, 3 and 4 on the phone as drawn; each tap is taken by the next frame. */
    public static final String[] PIN_1234 = {":click 189 99", ":screen", ":click 213 99", ":screen", ":click 237 99", ":screen", ":click 189 123", ":screen"};

    private PhoneTaps() {
    }

    /** The screen after the phone's wall-clock animations ran: one frame each 100 ms meanwhile, as the game draws them. */
    public static String after(long millis) throws InterruptedException {
        // For example, after(2300) loops 23 times (t = 0 to 2200), sleeping 100 ms and drawing one
        // frame each time, then adds two ticks.
        for (long t = 0; t < millis; t += 100) {
            Thread.sleep(100);
            Play.type(":screen");
        }
        return Play.type(":tick 2", ":screen");
    }

    /** Opens the phone from the side menu, sets the PIN 1234 on its first start and unlocks it; answers the home screen. */
    public static String openAndUnlock() throws InterruptedException {
        Play.type(":key open_side_menu", ":tick 1", ":click Phone");
        after(2300);
        // The first entry sets the PIN on a phone with none. The second entry, made after the
        // setup animation, unlocks the phone with it.
        Play.type(PIN_1234);
        after(2300);
        Play.type(PIN_1234);
        return after(1500);
    }
}
