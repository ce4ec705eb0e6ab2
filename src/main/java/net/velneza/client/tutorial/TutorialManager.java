/*
 * Shows a one-time tutorial invitation in chat after a world join, and opens the tutorial screen
 * on request. onWorldJoin arms a countdown and tick counts it down. When it reaches zero,
 * triggerJoinPingIfEligible sends the invitation unless the stored PhoneState marks the tutorial
 * completed or a ping already went out this session. The two static fields are the shared state:
 * onDisconnect disarms them and resetPingState re-arms them. openTutorial can send a warp command,
 * then opens VelneZaTutorialScreen shortly after on the client thread, and markTutorialCompleted
 * persists the flag that stops future pings.
 */
package net.velneza.client.tutorial;

import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.velneza.client.gui.VelneZaTutorialScreen;
import net.velneza.client.phone.PhoneDataManager;
import net.velneza.client.phone.PhoneState;
import net.velneza.util.LanguageUtil;
import net.minecraft.class_1109;
import net.minecraft.class_2558;
import net.minecraft.class_2561;
import net.minecraft.class_2568;
import net.minecraft.class_310;
import net.minecraft.class_3417;
import net.minecraft.class_5250;

@Environment(EnvType.CLIENT)
public class TutorialManager {

    /**
     * The delay is counted in tick calls that find both field_1724 and field_1687 set, not in
     * wall-clock time.
     */
    private static final int JOIN_PING_DELAY_TICKS = 100;
    /**
     * -1 means disarmed and positive values count down. 0 means the countdown has already fired,
     * and it stays idle until re-armed.
     */
    private static int pingCountdown = -1;
    /**
     * Latches once a ping goes out, so later triggers in the same session do nothing. Only
     * onDisconnect and resetPingState clear it.
     */
    private static boolean pingSentInSession = false;

    public static void initialize() {

    }

    public static void onWorldJoin() {
        pingCountdown = JOIN_PING_DELAY_TICKS;
    }

    public static void onDisconnect() {
        pingCountdown = -1;
        pingSentInSession = false;
    }

    public static void tick(class_310 client) {
        // Returning before the countdown while field_1724 or field_1687 is null makes the delay
        // pause rather than run down until both are set.
        if (client == null || client.field_1724 == null || client.field_1687 == null) return;

        if (pingCountdown > 0) {
            pingCountdown--;
            // Fires only on the step to zero. Starting at 100, the hundredth qualifying call
            // decrements to 0 and triggers; later calls see 0 and skip, so each arming gives at
            // most one attempt.
            if (pingCountdown == 0) {
                triggerJoinPingIfEligible(client);
            }
        }
    }

    public static void triggerJoinPingIfEligible(class_310 client) {
        if (client == null || client.field_1724 == null || client.field_1687 == null) return;
        if (pingSentInSession) return;

        PhoneState state = PhoneDataManager.getState();
        // A completed tutorial returns without setting the latch. A missing PhoneState counts as
        // not completed, so the ping is sent.
        if (state != null && state.tutorialCompleted) return;

        // The latch is set before sending, so even if sendTutorialPing throws there is no retry
        // this session.
        pingSentInSession = true;
        sendTutorialPing(client);
    }

    public static void sendTutorialPing(class_310 client) {
        if (client == null || client.field_1724 == null) return;

        // A failure while playing the sound is swallowed, so the chat lines below are still sent.
        try {
            client.method_1483().method_4873(class_1109.method_4758(class_3417.field_14627, 1.0F));
        } catch (Throwable ignored) {
        }

        // Starts from LanguageUtil.isEnglish and lets the stored language override it. "en" in any
        // case forces English and "fr" forces French; null or any other value keeps the default.
        boolean isEn = LanguageUtil.isEnglish();
        PhoneState state = PhoneDataManager.getState();
        if (state != null && state.language != null) {
            if ("EN".equalsIgnoreCase(state.language)) {
                isEn = true;
            } else if ("FR".equalsIgnoreCase(state.language)) {
                isEn = false;
            }
        }
        final boolean effectiveEn = isEn;

        // Each line exists in both languages and effectiveEn picks one; the § sequences are
        // formatting codes inside the literal text.
        class_2561 line1 = class_2561.method_43470(effectiveEn ? "§8[§bVelneZa§8] §e✦ Welcome! New to the adventure?" : "§8[§bVelneZa§8] §e✦ Bienvenue ! Nouveau sur l'aventure ?");
        class_2561 line2 = class_2561.method_43470(effectiveEn ? "§8[§bVelneZa§8] §7Discover the basics, PokéPhone, gyms, ranks and rewards:" : "§8[§bVelneZa§8] §7Découvrez les bases, le PokéPhone, les arènes, rangs et récompenses :");
        
        String hoverText = effectiveEn ? "§b/tuto\n§eClick to open the interactive player guide\n§7(7 pages)" : "§b/tuto\n§eCliquez pour ouvrir le guide officiel interactif\n§7(7 pages)";
        
        // The click runs "/velneza tuto" while the visible text and hover advertise /tuto. Keep
        // them in step if either changes.
        class_5250 actionBtn = class_2561.method_43470(effectiveEn ? "§b§n[Click here to open the Tutorial]§r" : "§b§n[Cliquez ici pour ouvrir le Tutoriel]§r")
                .method_27694(style -> style
                        .method_10958(new class_2558(class_2558.class_2559.field_11750, "/velneza tuto"))
                        .method_10949(new class_2568(class_2568.class_5247.field_24342, class_2561.method_43470(hoverText)))
                );

        // Appends the clickable button after the arrow prefix, then a plain hint naming the typed
        // command.
        class_5250 line3 = class_2561.method_43470("§8[§bVelneZa§8] §6➔ ")
                .method_10852(actionBtn)
                .method_10852(class_2561.method_43470(effectiveEn ? " §7(or type §f/tuto§7)" : " §7(ou tapez §f/tuto§7)"));

        client.field_1724.method_7353(line1, false);
        client.field_1724.method_7353(line2, false);
        client.field_1724.method_7353(line3, false);
    }

    /**
     * Opens the tutorial at page index 0.
     */
    public static void openTutorial(class_310 client, boolean doWarp) {
        openTutorial(client, doWarp, 0);
    }

    public static void openTutorial(class_310 client, boolean doWarp, int initialPage) {
        // The warp command is sent only when doWarp is true, field_1724 exists and method_1542
        // returns false. In every other case the screen still opens, just without the command.
        if (client != null && client.field_1724 != null && doWarp && !client.method_1542()) {
            client.field_1724.field_3944.method_45731("warp OnyxTuto");
        }

        // The screen opens 100 ms later from CompletableFuture's delayed executor, which runs off
        // the client thread, so the work is handed back through client.execute. The delay applies
        // whether or not a warp was sent.
        CompletableFuture.delayedExecutor(100, TimeUnit.MILLISECONDS).execute(() -> {
            if (client != null) {
                client.execute(() -> {
                    // Rechecked on the client thread because field_1724 or field_1687 may have
                    // cleared during the delay; if so, nothing opens.
                    if (client.field_1724 != null && client.field_1687 != null) {
                        client.method_1507(new VelneZaTutorialScreen(initialPage));
                    }
                });
            }
        });
    }

    /**
     * Flips and saves only on the false-to-true change, so repeat calls cause no extra write, and
     * with no PhoneState it does nothing. Once this is set, triggerJoinPingIfEligible stops
     * sending.
     */
    public static void markTutorialCompleted() {
        PhoneState state = PhoneDataManager.getState();
        if (state != null && !state.tutorialCompleted) {
            state.tutorialCompleted = true;
            PhoneDataManager.saveAsync();
        }
    }

    /**
     * Unlike onDisconnect, this re-arms the countdown as well as clearing the latch, so the ping
     * can fire again after JOIN_PING_DELAY_TICKS qualifying ticks.
     */
    public static void resetPingState() {
        pingSentInSession = false;
        pingCountdown = JOIN_PING_DELAY_TICKS;
    }

    /**
     * These return the raw ping state, including a countdown of -1 when disarmed.
     */
    public static boolean isPingSentInSession() {
        return pingSentInSession;
    }

    public static int getPingCountdown() {
        return pingCountdown;
    }
}
