/*
 * Draws the werewolf-game overlay on top of the HUD each frame, reading from the shared
 * LoupGarouState: phase bar and countdown, a centered role reveal that later becomes a corner role
 * card, the narrator box, item and claw panels, wolf points, love and infection badges, the player
 * list, a game chat box and timed full-screen notices. onHudRender is the entry point added by
 * register(). It picks one of three layouts: the victory screen, the night blackout, or the full
 * day layout. The first two return early. All state is static and keyed on last-seen values or
 * wall-clock timestamps, so it carries over between frames and is cleared by reset(). The trigger*
 * methods and updateServerTimer only record a time, and sometimes play a sound, for later frames
 * to read. handleMouseScroll repeats the chat box geometry from renderCustomChatBox so that wheel
 * hits match what is drawn.
 */
package net.velneza.loupgarou;

import java.util.ArrayList;
import java.util.List;

import net.fabricmc.fabric.api.client.rendering.v1.HudRenderCallback;
import net.velneza.client.phone.rendering.ModernRenderer;
import net.velneza.sound.ModSounds;
import net.velneza.util.LanguageUtil;
import net.minecraft.class_1043;
import net.minecraft.class_1044;
import net.minecraft.class_1799;
import net.minecraft.class_1802;
import net.minecraft.class_2561;
import net.minecraft.class_2960;
import net.minecraft.class_310;
import net.minecraft.class_332;
import net.minecraft.class_5481;
import net.minecraft.class_8685;
import net.minecraft.class_9779;

import org.lwjgl.glfw.GLFW;

/**
 * Holds no instance fields; register() creates the single instance, and every method reads and
 * writes the static fields below.
 */
public class LoupGarouHud implements HudRenderCallback {

    /**
     * TEX_WOLF points at the bone item texture and is the default icon for the claw panel, the
     * infection badge, the role fallback and any unrecognised item id in getIconForItem.
     */
    private static final class_2960 TEX_WOLF     = class_2960.method_60655("minecraft", "textures/item/bone.png");
    private static final class_2960 TEX_FUSIL    = class_2960.method_60655("minecraft", "textures/item/bow.png");
    /**
     * Unlike the other textures, this one is in the mod's own namespace and is drawn with a
     * 150x150 source size, so the whole image is scaled down into the 16x16 icon slot.
     */
    private static final class_2960 TEX_BOUCLIER = class_2960.method_60655("velneza", "textures/item/shield_lg.png");
    private static final class_2960 TEX_DETECTEUR= class_2960.method_60655("minecraft", "textures/item/compass.png");
    private static final class_2960 TEX_HEART    = class_2960.method_60655("minecraft", "textures/gui/sprites/hud/heart/full.png");
    private static final class_2960 TEX_HORN     = class_2960.method_60655("minecraft", "textures/item/goat_horn.png");
    /**
     * Role seen on the previous day-layout frame; when the snapshot reports a different known
     * role, the 8 s centered reveal restarts.
     */
    private static String lastRole = null;
    /**
     * Wall-clock start of the centered reveal; 0 means it started long ago, so the corner card
     * shows instead.
     */
    private static long roleRevealedAt = 0L;
    /**
     * One 8 s window shared by the centered reveal, its progress bar, and the role-corner checks
     * that position the chat box.
     */
    private static final long ROLE_CENTER_DURATION_MS = 8000L;
    /**
     * Counts frames, not seconds: every in-game frame refills it to 200, and it drains by one per
     * frame after isInGame turns false so the HUD does not vanish on a brief state gap.
     */
    private static int antiFlickerTicks = 0;
    /**
     * Frames for which the night screen stays up after blind mode ends; see the anti-flicker step
     * in onHudRender.
     */
    private static int nightFlickerTicks = 0;
    /**
     * Last countdown in seconds pushed by updateServerTimer, with the wall-clock time it arrived;
     * together they let getInterpolatedTimer tick down between server updates.
     */
    private static int lastServerTimer = 0;
    private static long lastTimerSync = 0L;

    /**
     * Re-anchors the countdown: later frames subtract whole seconds elapsed since this call.
     */
    public static void updateServerTimer(int newTimer) {
        lastServerTimer = newTimer;
        lastTimerSync = System.currentTimeMillis();
    }

    /**
     * Example: the server sends 30, and 2.7 s later diff is 2700 ms, so 30 - 2 = 28; after 31 s
     * the result would be -1 and is clamped to 0. A stored value of 0 or less returns 0 at once,
     * whatever the time.
     */
    private static int getInterpolatedTimer() {
        if (lastServerTimer <= 0) return 0;
        long diff = System.currentTimeMillis() - lastTimerSync;
        int ticks = lastServerTimer - (int)(diff / 1000L);
        return Math.max(0, ticks);
    }

    /**
     * Formats seconds as zero-padded mm:ss, e.g. 125 gives "02:05"; minutes are not capped, so
     * 6000 gives "100:00".
     */
    private static String fmt(int s) {
        int m = s / 60; int sec = s % 60;
        return (m < 10 ? "0" + m : String.valueOf(m)) + ":" +
                (sec < 10 ? "0" + sec : String.valueOf(sec));
    }
    /**
     * Stacks drawn for the "detecteur" and "fusil" items in the item panel in place of a flat
     * texture; they are built once and reused every frame.
     */
    private static final class_1799 COMPASS_STACK = new class_1799(class_1802.field_8251);
    private static final class_1799 BOW_STACK     = new class_1799(class_1802.field_8102);
    /**
     * Narrator wrap cache: the wrapped lines are recomputed only when the message text or the
     * screen width (stored in lastNarratorBoxW) changes.
     */
    private static String lastNarratorMessage = "";
    private static List<class_5481> wrappedNarratorLines = null;
    private static int lastNarratorBoxW = 0;
    /**
     * Phase bar cache: the text and border colour are rebuilt only when one of the last* keys
     * below differs from the current frame.
     */
    private static String lastPhaseKey = "";
    private static class_2561 cachedPhaseText = null;
    private static int cachedPhaseColor = 0xFFFFFF;
    /**
     * Timer value at the last phase-bar rebuild; it also gates the cached mm:ss string. Only the
     * day-layout rebuild updates it, so on the night screen the string is reformatted each frame
     * while the timer differs from it.
     */
    private static int lastTimerTextValue = -1;
    private static String cachedTimerStr = "00:00";
    private static class_2561 cachedTimerText = null;
    private static String lastRoleNameText = "";
    private static class_2561 cachedRoleNameText = null;
    private static String lastItemNameText = "";
    /**
     * Lets the blind-mode step clear mc.field_1690.field_1842 only once, on the first frame after
     * blind mode ends, instead of writing it every frame.
     */
    private static boolean wasBlindLastFrame = false;
    private static class_2561 cachedItemNameText = null;
    private static String lastPhase = "";
    private static String lastSubPhase = "";
    private static int lastDay = -1;
    /**
     * Shared by the phase bar cache and the night bar cache; a language switch rebuilds whichever
     * of the two runs next.
     */
    private static boolean lastIsFr = false;

    // Night Overlay state
    private static int lastNightDay = -1;
    /**
     * Night bar cache keys; cachedNightText also sizes the night bar on the frame after it is
     * built.
     */
    private static int lastNightTimer = -1;
    private static class_2561 cachedNightText = null;
    // Skip Cinematic state
    private static long fKeyPressTime = 0;
    /**
     * Set once a full one-second F hold sends skipIntro; until reset() it stops further skip
     * requests and hides the prompt.
     */
    private static boolean introSkippedLocal = false;
    /**
     * Reason and time of the local player's death; renderTopOverlays shows the elimination screen
     * for 8 s after myDeathTime.
     */
    private static String myDeathReason = null;
    private static long myDeathTime = 0L;
    /**
     * Start times of the love and infection notices; 0 means none, and each notice lasts 6 s.
     */
    private static long loveRevealedAt = 0L;
    private static long infectionRevealedAt = 0L;
    /**
     * Number of wrapped lines scrolled back from the newest; renderCustomChatBox clamps it to the
     * range that exists.
     */
    private static int chatScrollOffset = 0;
    /**
     * Starts the 8 s elimination overlay; reason picks the subtitle, and unknown values fall back
     * to the stake text.
     */
    public static void triggerMyDeath(String reason) { 
        myDeathReason = reason; 
        myDeathTime = System.currentTimeMillis(); 
        LoupGarouSoundManager.playIfExists(ModSounds.LG_DEATH);
    }
    /**
     * Starts the 6 s love notice; its partner name is read fresh on every frame it is shown.
     */
    public static void triggerLoveReveal() { 
        loveRevealedAt = System.currentTimeMillis(); 
        LoupGarouSoundManager.playIfExists(ModSounds.LG_LOVE);
    }
    /**
     * Starts the 6 s infection notice, drawn 55 px below the love notice so both can show
     * together.
     */
    public static void triggerInfectionReveal() { 
        infectionRevealedAt = System.currentTimeMillis(); 
        LoupGarouSoundManager.playIfExists(ModSounds.LG_INFECTION);
    }
    /**
     * Each call adds another callback instance, and all instances share the same static state.
     */
    public static void register() { HudRenderCallback.EVENT.register(new LoupGarouHud()); }
    /**
     * Returns the overlay to its pre-game state; the last* keys are set to values no real frame
     * matches, so the next frame rebuilds every cached text.
     */
    public static void reset() { 
        lastRole = null; 
        roleRevealedAt = 0; 
        lastServerTimer = 0;
        lastTimerSync = 0;
        lastNarratorMessage = ""; 
        wrappedNarratorLines = null;
        introSkippedLocal = false; 
        fKeyPressTime = 0;
        myDeathReason = null;
        myDeathTime = 0;
        loveRevealedAt = 0;
        infectionRevealedAt = 0;
        chatScrollOffset = 0;
        
        
        // Reset caches
        cachedPhaseText = null;
        cachedTimerText = null;
        cachedRoleNameText = null;
        cachedItemNameText = null;
        cachedNightText = null;
        lastPhase = "";
        lastSubPhase = "";
        lastDay = -1;
        lastNightDay = -1;
        lastNightTimer = -1;
        lastIsFr = false;
        lastTimerTextValue = -1;
        lastRoleNameText = "";
        lastItemNameText = "";
        
        // With the grace counter at 0, the overlay stops on the first frame that isInGame is
        // false, instead of lingering for 200 frames.
        antiFlickerTicks = 0;
        nightFlickerTicks = 0;
    }
    /**
     * Restarts the 8 s centered reveal for the current role; onHudRender also does this by itself
     * when the role changes.
     */
    public static void triggerRoleReveal() { 
        roleRevealedAt = System.currentTimeMillis(); 
    }
    /**
     * Flips the shared HUD flag and returns the new value, true meaning the overlay is now on.
     */
    public static boolean toggleHud() { boolean n = !LoupGarouState.isHudEnabled(); LoupGarouState.setHudEnabled(n); return n; }

    @Override
    public void onHudRender(class_332 ctx, class_9779 tickCounter) {
        class_310 mc = class_310.method_1551();
        // Nothing is drawn until both the player and the world exist.
        if (mc.field_1724 == null || mc.field_1687 == null) return;
        if (!LoupGarouState.isHudEnabled()) return;

        // Grace period: after leaving a game the overlay keeps drawing for up to 200 frames, about
        // 3.3 s at 60 fps, before returning early.
        if (!LoupGarouState.isInGame()) {
            if (antiFlickerTicks > 0) antiFlickerTicks--;
            else return;
        } else {
            antiFlickerTicks = 200;
        }
        // W and H are the units every position below uses; handleMouseScroll converts the mouse
        // into the same units.
        int W = mc.method_22683().method_4486();
        int H = mc.method_22683().method_4502();

        // --- Données ---
        LoupGarouState.GameSnapshot snapshot = LoupGarouState.getSnapshot();
        LoupGarouState.PhaseInfo pInfo = snapshot.phaseInfo();
        String phase = pInfo.phase;
        String sub   = pInfo.subPhase;
        String role  = snapshot.playerRole();
        int    day   = snapshot.dayCount();
        // The interpolated value is used here rather than the snapshot, so the countdown moves
        // every second even between server updates.
        int    timer = getInterpolatedTimer();
        snapshot.isAlive();

        // --- OPTIMISATION : Mise en cache de la chaîne de texte du timer globalement ---
        if (timer != lastTimerTextValue) {
            cachedTimerStr = fmt(timer);
            cachedTimerText = class_2561.method_43470(cachedTimerStr);
        }

        // --- Skip Intro (Cinematic) ---
        if (mc.field_1755 == null && ("intro".equals(sub) || "starting".equals(phase))) {
            if (!introSkippedLocal) {
                // Reads the raw key state from the window handle each frame rather than through a
                // key binding, so holding F is measured even without key events.
                long handle = mc.method_22683().method_4490();
                boolean isPressed = GLFW.glfwGetKey(handle, GLFW.GLFW_KEY_F) == GLFW.GLFW_PRESS;

                if (isPressed) {
                    if (fKeyPressTime == 0) fKeyPressTime = System.currentTimeMillis();
                    else if (System.currentTimeMillis() - fKeyPressTime > 1000) {
                        LoupGarouNarrator.skipIntro();
                        introSkippedLocal = true;
                        fKeyPressTime = 0;
                    }
                } else {
                    fKeyPressTime = 0;
                }
            } else {
                fKeyPressTime = 0;
            }
        } else {
            fKeyPressTime = 0;
        }

        // A finished game shows only the victory screen; nothing else is drawn on those frames.
        if ("finished".equals(LoupGarouState.getGameStatus())) {
            renderVictoryScreen(ctx, mc, W, H);
            return;
        }

        boolean isFr = LanguageUtil.isFrench();

        // Blind Mode - masque le HUD vanilla (Client-side)
        boolean shouldBeBlack = LoupGarouState.isBlindMode();
        // Blind mode sets mc.field_1690.field_1842 on every frame; the else branch restores it
        // once, guarded by wasBlindLastFrame.
        if (shouldBeBlack) {
            mc.field_1690.field_1842 = true;
            wasBlindLastFrame = true;
        } else if (wasBlindLastFrame) {
            mc.field_1690.field_1842 = false;
            wasBlindLastFrame = false;
        }

        // Sleep Anti-Flicker logic
        if (shouldBeBlack) {
            // The first blind frame sets 10, and any later blind frame sets 100 because 10 is not
            // below 10. So a single blind frame lingers 10 frames, while a longer blind spell
            // lingers 100 frames after it ends.
            nightFlickerTicks = (nightFlickerTicks < 10) ? 10 : 100; // Fade-in court, fade-out plus long
        } else if (nightFlickerTicks > 0) {
            nightFlickerTicks--;
            // Anticipation: if the server already moved to wakeup or day, we reduce the clock better
            if ("wakeup".equals(LoupGarouState.getSubPhase()) || "day".equals(LoupGarouState.getPhase())) {
                nightFlickerTicks = 0;
            }
        }

        // --- ÉCRAN DE NUIT (le village dort) ---
        if (shouldBeBlack || nightFlickerTicks > 0) {
            // The full-screen dark cover and sleep text are skipped while
            // LoupGarouNightActionScreen is open, so that screen stays visible; the bar and the
            // other panels below are still drawn.
            if (!(mc.field_1755 instanceof LoupGarouNightActionScreen)) {
                ctx.method_25294(0, 0, W, H, 0xFF050510);
                String sleepLine1 = isFr ? "§7Le soleil est couché, le village s'endort..." : "§7The sun has set, the village falls asleep...";
                String sleepLine2 = isFr ? "§7chhhhh..." : "§7shhhhh...";
                int centerY = H / 2 - 10;
                ctx.method_25300(mc.field_1772, sleepLine1, W / 2, centerY, 0x888888);
                ctx.method_25300(mc.field_1772, sleepLine2, W / 2, centerY + 12, 0x666666);
            }

            // Barre de nuit (largeur basée sur le texte de la frame précédente)
            class_2561 nightText = cachedNightText != null ? cachedNightText : class_2561.method_43470("");
            int textW = mc.field_1772.method_27525(nightText);
            int barW = Math.max(130, textW + 30);
            int centerX = W / 2;
            int barX1 = centerX - barW / 2;
            ctx.method_25294(barX1, 5, barX1 + barW, 22, 0xAA000033);
            ctx.method_49601(barX1, 5, barW, 17, 0x5555FFFF);

            // Rebuilt on a new day, a new second or a language switch; it reuses cachedTimerStr
            // and omits the countdown when the timer is 0.
            if (day != lastNightDay || timer != lastNightTimer || isFr != lastIsFr || cachedNightText == null) {
                lastNightDay = day;
                lastNightTimer = timer;
                lastIsFr = isFr;
                String nightLabel = isFr ? "§9§l🌙 NUIT " : "§9§l🌙 NIGHT ";
                cachedNightText = class_2561.method_43470(nightLabel + day + (timer > 0 ? " (" + cachedTimerStr + ")" : ""));
            }
            ctx.method_27534(mc.field_1772, cachedNightText, centerX, 8, 0x5555FF);

            // On the night path the role card is drawn even during the 8 s reveal window, and the
            // player list ignores the player-list toggle. The item, claw and chat panels are not
            // drawn at all before the return.
            renderRoleCorner(ctx, mc, role, W, H);
            renderWaypoints(ctx, mc, LoupGarouState.getPhase(), LoupGarouState.getSubPhase(), W, H);
            if (LoupGarouState.isHudEnabled()) renderScoreboard(ctx, mc, W, H);
            renderNarrator(ctx, mc, W, H);
            renderTopOverlays(ctx, mc, W, H, isFr);
            return;
        }

        // Si en stand-by (mais pendant la préparation du jeu), on ne dessine rien
        if ("waiting".equals(LoupGarouState.getPhase()) && !LoupGarouState.isParticipant()) return;

        // --- Révélation de Rôle au centre ---
        if (role != null && !role.equals("unknown") && !role.equals(lastRole)) {
            lastRole = role;
            roleRevealedAt = System.currentTimeMillis();
        }

        boolean showRoleCenter = role != null && !role.equals("unknown")
                && System.currentTimeMillis() - roleRevealedAt < ROLE_CENTER_DURATION_MS;
        if (showRoleCenter) {
            // 200x120 panel centered on screen: the portrait goes at the left (70x93 from cx+10,
            // cy+15) and the text column starts at cx+135.
            int cW = 200, cH = 120;
            int cx = (W - cW) / 2, cy = (H - cH) / 2;
            
            int roleColor = LoupGarouState.getRoleColor(role);

            String roleImageUrl = LoupGarouState.getRoleImage();
            // The texture is looked up first by the role image URL, then by the role id; if both
            // give null, no portrait is drawn.
            class_2960 roleTexture = LoupGarouTextureCache.getOrLoad(roleImageUrl);
            if (roleTexture == null) roleTexture = LoupGarouTextureCache.getOrLoad(role);
            
            if (roleTexture != null) {
                // Taille 70x93 (Ratio ~0.75)
                class_1044 tex = mc.method_1531().method_4619(roleTexture);
                // When the texture's pixel size is known, the whole image is scaled into 70x93;
                // otherwise it is drawn as if its source were exactly 70x93.
                if (tex instanceof class_1043 nbt && nbt.method_4525() != null) {
                    int tw = nbt.method_4525().method_4307();
                    int th = nbt.method_4525().method_4323();
                    ctx.method_25293(roleTexture, cx + 10, cy + 15, 70, 93, 0.0f, 0.0f, tw, th, tw, th);
                } else {
                    // Fallback
                    ctx.method_25290(roleTexture, cx + 10, cy + 15, 0.0f, 0.0f, 70, 93, 70, 93);
                }
            }

            // CACHE pour le nom du rôle dans le cadre central
            String roleName = LoupGarouState.getRoleDisplayName(role, LanguageUtil.isEnglish());
            // The role name text is rebuilt only when the display name changes.
            if (!roleName.equals(lastRoleNameText)) {
                lastRoleNameText = roleName;
                cachedRoleNameText = class_2561.method_43470("§l" + roleName);
            }

            int textX = cx + 135;
            ctx.method_25303(mc.field_1772,
                    isFr ? "§7Votre rôle :" : "§7Your role:", textX, cy + 30, 0xAAAAAA);
            ctx.method_27535(mc.field_1772, cachedRoleNameText, textX, cy + 45, roleColor);

            // Barre de progression
            long elapsed = System.currentTimeMillis() - roleRevealedAt;
            float pct = 1.0f - elapsed / (float)ROLE_CENTER_DURATION_MS;
            int barW = (int)(pct * 60);
            ctx.method_25294(textX, cy + 60, textX + 60, cy + 62, 0x44FFFFFF);
            ctx.method_25294(textX, cy + 60, textX + barW, cy + 62, roleColor);
        }

        // --- NARRATEUR (Document-style Box) ---
        renderNarrator(ctx, mc, W, H);

        // --- Endroit Jour/Nuit & barre top ---------------------------------------------
        // CACHE : On évite de recréer les Text si le timer n'a pas encore changé de seconde
        if (!phase.equals(lastPhase) || !sub.equals(lastSubPhase) || day != lastDay || timer != lastTimerTextValue || isFr != lastIsFr) {
            lastPhase = phase;
            lastSubPhase = sub;
            lastDay = day;
            lastIsFr = isFr;
            
            String ptxt;
            int pcol;
            // The starting phase shows raw seconds, not mm:ss.
            if ("starting".equals(phase)) {
                ptxt = (isFr ? "§c§l⏳ Commencement dans " : "§c§l⏳ Starting in ") + timer + "s";
                pcol = 0xFFAA00;
            } else if ("day".equals(phase)) {
                String prefix = switch (sub) {
                    case "wakeup"    -> isFr ? "§e§l☀ JOUR " : "§e§l☀ DAY ";
                    case "quartier_libre" -> isFr ? "§a§l☀ JOUR " : "§a§l☀ DAY ";
                    case "vote_maire", "vote_maire_result", "vote_maire_announcement" -> isFr ? "§6§l👑 JOUR " : "§6§l👑 DAY ";
                    case "vote", "vote_result", "vote_announcement" -> isFr ? "§c§l⚖ JOUR " : "§c§l⚖ DAY ";
                    case "repas"     -> isFr ? "§2§l🍲 REPAS " : "§2§l🍲 MEAL ";
                    case "sunset"    -> isFr ? "§6§l🌇 COUCHER " : "§6§l🌇 SUNSET ";
                    default          -> isFr ? "§e§l☀ JOUR " : "§e§l☀ DAY ";
                };
                String suffix = switch (sub) {
                    case "wakeup"    -> isFr ? " – Réveil" : " – Waking Up";
                    case "quartier_libre" -> isFr ? " – Quartier Libre" : " – Free Roam";
                    case "vote_maire" -> isFr ? " – Vote Maire" : " – Mayor Vote";
                    case "vote_maire_result" -> isFr ? " – Dépouillement..." : " – Tallying...";
                    case "vote_maire_announcement" -> isFr ? " – Résultat" : " – Result";
                    case "vote"      -> isFr ? " – Vote" : " – Voting";
                    case "vote_result" -> isFr ? " – Dépouillement..." : " – Tallying...";
                    case "vote_announcement" -> isFr ? " – Sentence" : " – Sentence";
                    case "sunset"    -> isFr ? " – " + timer + "s" : " – " + timer + "s";
                    case "repas"     -> isFr ? " – À table !" : " – Meal Time";
                    default          -> "";
                };
                // Adds "(mm:ss)" when the timer is above 0, except for wakeup, sunset (its suffix
                // already shows seconds) and vote_maire_result. Example: day 3, sub "vote", timer
                // 95 gives the day prefix + "3 – Vote (01:35)".
                String tStr = (timer > 0 && !("wakeup".equals(sub) || "sunset".equals(sub) || "vote_maire_result".equals(sub))) ? " (" + fmt(timer) + ")" : "";
                ptxt = prefix + day + suffix + tStr;
                // Sub-phases with no case here, such as vote_result, vote_announcement and
                // vote_maire_announcement, get the default yellow border.
                pcol = switch (sub) { case "wakeup"->0xFFFF55; case "quartier_libre","repas"->0x55FF55; case "vote_maire","vote_maire_result"->0xFFD700; case "vote"->0xFF5555; case "sunset"->0xFFAA00; default->0xFFFF55; };
            } else if ("night".equals(phase)) {
                String nTxt = switch (sub) {
                    case "cupidon"  -> isFr ? "💘 Cupidon tire ses flèches..." : "💘 Cupid shoots his arrows...";
                    case "voleur"   -> isFr ? "🦊 Le Voleur agit..." : "🦊 The Thief acts...";
                    case "tireur_de_carte" -> isFr ? "🃏 Le Tireur de Cartes agit..." : "🃏 The Card Dealer acts...";
                    case "voyante"  -> isFr ? "🔮 La Voyante observe la nuit...": "🔮 The Seer watches the night...";
                    case "loups"    -> isFr ? "🐺 Les Loups chassent..." : "🐺 Wolves are hunting...";
                    case "sorciere" -> isFr ? "🧪 La Sorcière agit..." : "🧪 The Witch acts...";
                    case "joueur_flute" -> isFr ? "🎶 Le Joueur de Flûte agit..." : "🎶 The Flute Player acts...";
                    case "infect_pere"  -> isFr ? "🧪 L'Infect Père agit..." : "🧪 The Infect Father acts...";
                    case "wakeup"   -> isFr ? "🌅 L'aube se lève..." : "🌅 Dawn is breaking...";
                    default         -> (isFr ? "🌙 NUIT " : "🌙 NIGHT ") + day;
                };
                // Every night sub-phase shares one blue colour; unknown sub-phases show the night
                // label with the day number.
                ptxt = "§9§l" + nTxt + (timer > 0 ? " (" + cachedTimerStr + ")" : "");
                pcol = 0x5555FF; // light blue
            } else {
                ptxt = isFr ? "§7⌛ EN ATTENTE" : "§7⌛ WAITING";
                pcol = 0xAAAAAA;
            }
            
            cachedPhaseText = class_2561.method_43470(ptxt);
            cachedPhaseColor = pcol;
            // Recording the displayed second here is what stops the timer-string and phase-text
            // caches from rebuilding again within the same second.
            lastTimerTextValue = timer;
        }

        // --- DESSIN DE LA BARRE DE PHASE (Incluant Intro) ---
        if (cachedPhaseText != null) {
            // The bar is sized from the text width plus 15 px on each side; the border colour gets
            // a full alpha byte so a plain RGB colour stays opaque.
            String ptxt = cachedPhaseText.getString();
            int pcol = cachedPhaseColor;
            int txtW = mc.field_1772.method_1727(ptxt);
            int zoneW = txtW + 30;
            int zx = W / 2 - zoneW / 2;
            ctx.method_25294(zx, 2, zx + zoneW, 20, 0xAA000000);
            ctx.method_49601(zx, 2, zoneW, 18, 0xFF000000 | pcol);
            ctx.method_25300(mc.field_1772, ptxt, W/2, 7, 0xFFFFFF);
        }

        // --- PRESS F PROMPT (Below Phase Bar) ---
        if (("intro".equals(LoupGarouState.getSubPhase()) || "starting".equals(LoupGarouState.getPhase())) && !"day".equals(LoupGarouState.getPhase()) && !introSkippedLocal) {
            String skipTxt = isFr ? "§e§l[F] §fMaintenir pour passer l'introduction" : "§e§l[F] §fHold to skip introduction";
            if (fKeyPressTime > 0) {
                float progress = Math.min(1.0f, (System.currentTimeMillis() - fKeyPressTime) / 1000f);
                skipTxt = (isFr ? "§6§l[F] §ePassage en cours... " : "§6§l[F] §eSkipping... ") + (int)(progress*100) + "%";
            }
            ctx.method_25300(mc.field_1772, skipTxt, W / 2, H - 120, 0xFFFFFF);
        }

        // --- ALERTE FERMETURE MAISON ---
        if ("day".equals(LoupGarouState.getPhase()) && timer > 0) {
            String housePrompt = null;
            switch (LoupGarouState.getSubPhase()) {
                case "sunset" -> housePrompt = (isFr ? "§6Rentrez chez vous ! " : "§6Go home! ") + timer + "s " + (isFr ? "restantes" : "remaining");
                case "repas"  -> housePrompt = isFr ? "§2L'heure du repas... restez dans votre maison." : "§2Meal time... stay in your house.";
            }
            if (housePrompt != null) ctx.method_25300(mc.field_1772, housePrompt, W / 2, 25, 0xFFFFFF);
        }

        // --- DIALOGUE DE RAMASSAGE D'ITEM (CENTRAL) ---
        if (LoupGarouItemSpawn.showPickupDialog && LoupGarouItemSpawn.activeItemName != null) {
            int dW = 180, dH = 50;
            int dX = (W - dW) / 2, dY = H / 2 + 30;
            
            ctx.method_25294(dX, dY, dX + dW, dY + dH, 0xEE111133);
            ctx.method_49601(dX, dY, dW, dH, 0xFFDDAA00);
            
            // Logique pour Loup-Garou : Si Loup ou Infecté, proposer la destruction
            boolean isWolfForPickup = (role != null && (role.equals("loup") || role.equals("loup_blanc") || role.equals("infect_pere"))) || LoupGarouState.isInfected();
            
            // Wolf-side players are offered destroying the item instead of picking it up.
            String actionTxt = isWolfForPickup 
                ? (isFr ? "§cDétruire : §f" : "§cDestroy: §f")
                : (isFr ? "§eRamasser : §f" : "§ePick up: §f");
                
            ctx.method_25300(mc.field_1772, actionTxt + LoupGarouItemSpawn.activeItemName, W / 2, dY + 7, 0xFFFFFF);
            
            ctx.method_25300(mc.field_1772,
                    isFr ? "§a[F] Oui   §c[G] Non" : "§a[F] Yes   §c[G] No", W / 2, dY + 22, 0xFFFFFF);
        }

        // --- RÔLE : Après 8s, le Rôle s'affiche en bas à gauche ---
        if (!showRoleCenter) {
            renderRoleCorner(ctx, mc, role, W, H);
        }

        // --- Révélation Publique (Voyante) ---
        if (LoupGarouState.isPublicRevealActive()) {
            String revealedRole = LoupGarouState.getPublicRevealRole();
            int cW = 200, cH = 120;
            int cx = (W - cW) / 2, cy = (H - cH) / 2;
            
            ctx.method_25300(mc.field_1772, 
                isFr ? "§b§l🔮 Révélation de la Voyante :" : "§b§l🔮 Seer's Revelation:", 
                W / 2, cy + 30, 0x55FFFF);
            
            ctx.method_25300(mc.field_1772, "§f§l" + revealedRole, 
                W / 2, cy + 50, 0xFFFFFF);
        }

        // --- WAYPOINTS (Maisons & Centre) ---
        renderWaypoints(ctx, mc, LoupGarouState.getPhase(), LoupGarouState.getSubPhase(), W, H);

        // --- ITEMS (Loups & Ville) ---
        String itemId = LoupGarouState.getItemId();
        if (itemId != null && !itemId.isEmpty()) {
            int ix = 10, iy = H - 110; // Un peu plus haut pour laisser de la place en bas
            ctx.method_25294(ix, iy, ix + 105, iy + 35, 0x88000000);
            ctx.method_49601(ix, iy, 105, 35, 0xFFAA6600);
            
            // Icône (bouclier, détecteur, etc.)
            class_2960 icon = getIconForItem(itemId);
            // Ids are compared ignoring case here and in getIconForItem, but fmtItem and the horn
            // layout check use exact strings.
            if ("detecteur".equalsIgnoreCase(itemId)) {
                 ctx.method_51427(COMPASS_STACK, ix + 8, iy + 10);
            } else if ("fusil".equalsIgnoreCase(itemId)) {
                 ctx.method_51427(BOW_STACK, ix + 8, iy + 10);
            } else {
                if (icon == TEX_BOUCLIER) {
                    ctx.method_25293(icon, ix + 8, iy + 10, 16, 16, 0.0f, 0.0f, 150, 150, 150, 150);
                } else {
                    ctx.method_25290(icon, ix + 8, iy + 10, 0.0f, 0.0f, 16, 16, 16, 16);
                }
            }
            
            // CACHE pour le nom de l'item
            String iName = fmtItem(itemId);
            if (!iName.equals(lastItemNameText)) {
                lastItemNameText = iName;
                cachedItemNameText = class_2561.method_43470("§f§l" + iName);
            }

            // Info : Texte principal en haut
            if (itemId.contains("corne_vagabond")) {
                // Nom réduit (scale 0.45)
                ctx.method_51448().method_22903();
                ctx.method_51448().method_46416(ix + 65, iy + 12, 0.0f);
                ctx.method_51448().method_22905(0.45f, 0.45f, 1.0f);
                ctx.method_27534(mc.field_1772, cachedItemNameText, 0, 0, 0xFFFFFF);
                ctx.method_51448().method_22909();

                // Texte secondaire [F] Utiliser dynamique
                ctx.method_51448().method_22903();
                ctx.method_51448().method_46416(ix + 65, iy + 22, 0.0f);
                ctx.method_51448().method_22905(0.7f, 0.7f, 1.0f);
                String useTxt = isFr ? "§e[F] " + "Utiliser" : "§e[F] Use";
                ctx.method_25300(mc.field_1772, useTxt, 0, 0, 0xFFFFFF);
                ctx.method_51448().method_22909();
            } else {
                // Texte principal en haut
                ctx.method_27534(mc.field_1772, cachedItemNameText,
                        ix + 62, iy + 10, 0xFFFFFF);

                // Texte secondaire (utilisation) en bas - réduit à 80%
                ctx.method_51448().method_22903();
                ctx.method_51448().method_46416(ix + 62, iy + 24, 0.0f);
                ctx.method_51448().method_22905(0.8f, 0.8f, 1.0f);
                String useTxt = isFr ? "§e[F] " + "Utiliser" : "§e[F] Use";
                ctx.method_25300(mc.field_1772, useTxt, 0, 0, 0xFFFFFF);
                ctx.method_51448().method_22909();
            }
        }

        // --- GRIFFE DU LOUP (Interaction) ---
        if (LoupGarouState.isWolf() && LoupGarouState.isInGame() && LoupGarouState.isAlive()) {
            // The claw panel sits 40 px above the item panel when an item is held, at H - 150;
            // otherwise it takes the item slot at H - 110.
            int gx = 10, gy = (itemId != null && !itemId.isEmpty()) ? H - 150 : H - 110;
            
            boolean isNight = "night".equals(LoupGarouState.getPhase());
            // True from day count 1 upward.
            boolean isDay2Plus = LoupGarouState.getDayCount() >= 1;
            int playerCount = LoupGarouState.getPlayers().size();
            int wolfPts = LoupGarouState.getWolfPoints();
            boolean isLoupBlanc = "loup_blanc".equals(LoupGarouState.getPlayerRole());
            
            // Règle des 18 joueurs : besoin de 1 point (sauf si loup blanc)
            boolean hasPointsIfLargeGame = (playerCount < 18 || wolfPts >= 1 || isLoupBlanc);
            
            // The claw is active only at night, from day 1, with the points rule met and the claw
            // not yet used this game.
            boolean clawActive = isNight && isDay2Plus && hasPointsIfLargeGame && !LoupGarouState.isWolfClawUsed();
            
            if (clawActive) {
                // ACTIVÉ (Fond fumé + Encadré)
                ctx.method_25294(gx, gy, gx + 105, gy + 35, 0x88000000); // Identique à Corne
                ctx.method_49601(gx, gy, 105, 35, 0xFFAA6600);
                
                ctx.method_25290(TEX_WOLF, gx + 8, gy + 10, 0.0f, 0.0f, 16, 16, 16, 16);
                ctx.method_25300(mc.field_1772, isFr ? "§c§lGriffe" : "§c§lClaw", gx + 62, gy + 10, 0xFFFFFF);
                
                ctx.method_51448().method_22903();
                ctx.method_51448().method_46416(gx + 62, gy + 24, 0.0f);
                ctx.method_51448().method_22905(0.8f, 0.8f, 1.0f);
                ctx.method_25300(mc.field_1772, isFr ? "§e[F] Utiliser" : "§e[F] Use", 0, 0, 0xFFFFFF);
                ctx.method_51448().method_22909();
            } else {
                // DÉSACTIVÉ (Fond gris transparent + Encadré translucide)
                ctx.method_25294(gx, gy, gx + 105, gy + 35, 0x88333333); 
                ctx.method_49601(gx, gy, 105, 35, 0xAA555555);
                
                ctx.method_25290(TEX_WOLF, gx + 8, gy + 10, 0.0f, 0.0f, 16, 16, 16, 16);
                ctx.method_25300(mc.field_1772, isFr ? "§8§lGriffe" : "§8§lClaw", gx + 62, gy + 10, 0xFFFFFF);
                
                ctx.method_51448().method_22903();
                ctx.method_51448().method_46416(gx + 62, gy + 24, 0.0f);
                ctx.method_51448().method_22905(0.8f, 0.8f, 1.0f);
                String lockReason = isFr ? "§cDéverrouiller" : "§cLocked";
                ctx.method_25300(mc.field_1772, lockReason, 0, 0, 0xFFFFFF);
                ctx.method_51448().method_22909();
            }
        }

        // --- POINTS LOUP (BAS DROITE) ---
        boolean isLoup = (role != null && (role.equals("loup") || role.equals("loup_blanc") || role.equals("infect_pere"))) || LoupGarouState.isInfected();
        // Bottom-right wolf point counter, shown as "pts / 3".
        if (isLoup) {
            int pts = LoupGarouState.getWolfPoints();
            int lx = W - 110, ly = H - 42;
            ctx.method_25294(lx, ly, lx + 105, ly + 35, 0xAA000000);
            ctx.method_49601(lx, ly, 105, 35, 0xAAFF0000);
            
            ctx.method_25290(TEX_WOLF, lx + 5, ly + 9, 0.0f, 0.0f, 16, 16, 16, 16);
            ctx.method_25303(mc.field_1772, isFr ? "§cPoints Loup" : "§cWolf Points", lx + 25, ly + 5, 0xFFFFFF);
            ctx.method_25303(mc.field_1772, "§e" + pts + " / 3", lx + 25, ly + 18, 0xFFFFFF);
        }

        // --- AMOUR & INFECTION (HAUT GAUCHE) ---
        String loveWith = LoupGarouState.getInLoveWith();
        int infoY = 25;
        // The literal strings "null" and "none", in any case, count as having no partner, like
        // null or an empty string.
        if (loveWith != null && !loveWith.isEmpty() && !"null".equalsIgnoreCase(loveWith) && !"none".equalsIgnoreCase(loveWith)) {
            // Trouver le nom du partenaire
            String partner = LoupGarouState.getInLovePartnerName();
            if (partner == null) partner = "???";

            int hx = 12, hy = infoY;
            ctx.method_25294(hx, hy, hx + 110, hy + 20, 0x66FF55FF); // Fond rose translucide
            ctx.method_49601(hx, hy, 110, 20, 0xFFFF55FF);
            ctx.method_25290(TEX_HEART, hx + 5, hy + 5, 0.0f, 0.0f, 9, 9, 9, 9);
            ctx.method_25303(mc.field_1772, "§d❤ " + partner, hx + 18, hy + 6, 0xFFFFFF);
            infoY += 25;
        }
        if (LoupGarouState.isInfected()) {
            int hx = 12, hy = infoY;
            ctx.method_25294(hx, hy, hx + 110, hy + 20, 0x66AA0000); // Fond rouge sang translucide
            ctx.method_49601(hx, hy, 110, 20, 0xFFAA0000);
            ctx.method_25290(TEX_WOLF, hx + 5, hy + 5, 0.0f, 0.0f, 10, 10, 10, 10);
            ctx.method_25303(mc.field_1772, isFr ? "§c🐺 Infecté" : "§c🐺 Infected", hx + 18, hy + 6, 0xFFFFFF);
            infoY += 25;
        }

        // --- Scoreboard ---
        if (LoupGarouState.isHudEnabled() && LoupGarouState.isPlayerListEnabled()) renderScoreboard(ctx, mc, W, H);

        // --- CHAT OVERLAY (OVERLAY SPÉCIAL POUR LES INTERACTIONS) ---
        renderCustomChatBox(ctx, mc, W, H);

        // --- NOTIFS ---
        renderTopOverlays(ctx, mc, W, H, isFr);
    }

    /**
     * Jumps the chat box back to the newest lines.
     */
    public static void resetChatScroll() { chatScrollOffset = 0; }

    /**
     * Returns true when the wheel event falls on the game chat box, meaning it was used here. It
     * works only while mc.field_1755 is non-null and a game is running. The box position must
     * match renderCustomChatBox exactly, or scrolling would hit a different area from the one
     * drawn.
     */
    public static boolean handleMouseScroll(double horizontal, double vertical) {
        class_310 mc = class_310.method_1551();
        if (mc.field_1755 == null) return false;
        if (!LoupGarouState.isInGame() || "waiting".equals(LoupGarouState.getGameStatus())) return false;

        // Converts the mouse position from window pixels into the same scaled units as W and H by
        // the ratio of scaled size to window size.
        double mouseX = mc.field_1729.method_1603() * mc.method_22683().method_4486() / mc.method_22683().method_4480();
        double mouseY = mc.field_1729.method_1604() * mc.method_22683().method_4502() / mc.method_22683().method_4507();

        int boxW = 165;
        int boxH = 85;
        int boxX = 12;

        int H = mc.method_22683().method_4502();
        int bottomOffset = 12;
        String role = LoupGarouState.getPlayerRole();
        // Same stacking rule as the chat box: the bottom offset starts at 12 and becomes 70 for
        // the role card, 110 for an item or claw alone, and 150 for both. Example: H = 360 with
        // item and claw gives boxY = 360 - 150 - 85 - 5 = 120.
        boolean hasRoleCorner = role != null && !role.equals("unknown") &&
                !"waiting".equals(LoupGarouState.getPhase()) &&
                System.currentTimeMillis() - roleRevealedAt >= ROLE_CENTER_DURATION_MS;
        if (hasRoleCorner) bottomOffset = 70;

        String itemId = LoupGarouState.getItemId();
        boolean hasItem = itemId != null && !itemId.isEmpty();
        boolean isWolf = LoupGarouState.isWolf() && LoupGarouState.isInGame() && LoupGarouState.isAlive();

        if (hasItem) bottomOffset = 110;
        if (isWolf) {
            if (hasItem) bottomOffset = 150;
            else bottomOffset = 110;
        }

        int boxY = H - bottomOffset - boxH - 5;

        if (mouseX >= boxX && mouseX <= boxX + boxW && mouseY >= boxY && mouseY <= boxY + boxH) {
            // Wheel input is doubled and rounded, e.g. 0.3 gives 1; small inputs like 0.2 round to
            // 0 and are forced to ±1. Positive values move the view toward older lines.
            int delta = (int) Math.round(vertical * 2.0);
            if (delta == 0 && vertical != 0) delta = vertical > 0 ? 1 : -1;
            chatScrollOffset += delta;
            return true;
        }

        return false;
    }

    private static void renderCustomChatBox(class_332 ctx, class_310 mc, int W, int H) {
        // Hidden outside a game, in the waiting status, and when there is no chat history.
        if (!LoupGarouState.isInGame() || "waiting".equals(LoupGarouState.getGameStatus())) return;

        List<LoupGarouChatHandler.ChatMessage> history = LoupGarouChatHandler.getGameChatHistory();
        if (history.isEmpty()) return;

        int boxW = 165;
        int boxH = 85;
        int boxX = 12;

        int H2 = H;
        int bottomOffset = 12;
        String role = LoupGarouState.getPlayerRole();
        boolean hasRoleCorner = role != null && !role.equals("unknown") &&
                !"waiting".equals(LoupGarouState.getPhase()) &&
                System.currentTimeMillis() - roleRevealedAt >= ROLE_CENTER_DURATION_MS;
        if (hasRoleCorner) bottomOffset = 70;

        String itemId = LoupGarouState.getItemId();
        boolean hasItem = itemId != null && !itemId.isEmpty();
        boolean isWolf = LoupGarouState.isWolf() && LoupGarouState.isInGame() && LoupGarouState.isAlive();

        if (hasItem) bottomOffset = 110;
        if (isWolf) {
            if (hasItem) bottomOffset = 150;
            else bottomOffset = 110;
        }

        // Must match the geometry in handleMouseScroll.
        int boxY = H2 - bottomOffset - boxH - 5;

        ctx.method_25294(boxX, boxY, boxX + boxW, boxY + boxH, 0x99101015);
        ctx.method_49601(boxX, boxY, boxW, boxH, 0x88FFAA00);

        boolean isFr = LanguageUtil.isFrench();
        ctx.method_25303(mc.field_1772, isFr ? "§6§l💬 CHAT DE PARTIE" : "§6§l💬 GAME CHAT", boxX + 6, boxY + 5, 0xFFAA00);
        ctx.method_25294(boxX + 5, boxY + 15, boxX + boxW - 5, boxY + 16, 0x33FFFFFF);

        List<class_5481> allLines = new ArrayList<>();
        // Text is drawn at 0.8 scale, so the wrap width is divided by 0.8: (165 - 12) / 0.8 = 191
        // units.
        int wrapW = (int) ((boxW - 12) / 0.8f);
        // Only the last 150 messages are wrapped, and the wrapping is redone every frame.
        int totalToLoad = 150;
        
        for (int i = Math.max(0, history.size() - totalToLoad); i < history.size(); i++) {
            allLines.addAll(mc.field_1772.method_1728(history.get(i).text, wrapW));
        }

        int linesToShow = 8;
        int maxScroll = Math.max(0, allLines.size() - linesToShow);
        if (chatScrollOffset > maxScroll) chatScrollOffset = maxScroll;
        if (chatScrollOffset < 0) chatScrollOffset = 0;

        int endLine = allLines.size() - chatScrollOffset;
        int startLine = Math.max(0, endLine - linesToShow);

        ctx.method_51448().method_22903();
        ctx.method_51448().method_46416(boxX + 6, boxY + 18, 0.0f);
        ctx.method_51448().method_22905(0.8f, 0.8f, 1.0f);
        int textY = 0;
        // 10 units per line at 0.8 scale is 8 px, so 8 lines take 64 px below the header at +18
        // and stay inside the 85 px box.
        for (int i = startLine; i < endLine; i++) {
            ctx.method_35720(mc.field_1772, allLines.get(i), 0, textY, 0xFFFFFF);
            textY += 10;
        }
        ctx.method_51448().method_22909();
    }

    /**
     * Full-screen death notice, then the love and infection boxes, each lasting a fixed time from
     * its trigger timestamp and fading at the end.
     */
    private static void renderTopOverlays(class_332 ctx, class_310 mc, int W, int H, boolean isFr) {
        // --- NOTIF DE MORT PERSO ---
        if (myDeathReason != null && System.currentTimeMillis() - myDeathTime < 8000) {
            long elapsed = System.currentTimeMillis() - myDeathTime;
            float alpha = 1.0f;
            if (elapsed > 6000) alpha = 1.0f - (elapsed - 6000) / 2000f;
            
            int colorBg = ((int)(alpha * 220) << 24) | 0x220000;
            ctx.method_25294(0, 0, W, H, colorBg);
            
            ctx.method_51448().method_22903();
            ctx.method_51448().method_46416(W / 2, H / 2 - 40, 0.0f);
            ctx.method_51448().method_22905(2.5f, 2.5f, 1.0f);
            ctx.method_25300(mc.field_1772, isFr ? "§4§lÉLIMINÉ" : "§4§lELIMINATED", 0, 0, 0xFFFFFF);
            ctx.method_51448().method_22909();
            
            String sub = "";
            // Maps froid, amour and night to subtitles; any other reason, including unknown ones,
            // gets the stake line.
            if ("froid".equals(myDeathReason)) sub = isFr ? "§cVous êtes mort de froid hors de votre maison." : "§cYou froze to death outside your house.";
            else if ("amour".equals(myDeathReason)) sub = isFr ? "§cVous vous êtes suicidé par chagrin d'amour." : "§cYou committed suicide out of love.";
            else if ("night".equals(myDeathReason)) sub = isFr ? "§cVous n'avez pas survécu à la nuit." : "§cYou did not survive the night.";
            else sub = isFr ? "§cLe village vous a mis au bûcher." : "§cThe village put you at the stake.";
            
            ctx.method_25300(mc.field_1772, sub, W / 2, H / 2 + 10, 0xFFFFFF);
        }

        // --- NOTIF AMOUR ---
        if (loveRevealedAt > 0 && System.currentTimeMillis() - loveRevealedAt < 6000) {
            long elapsed = System.currentTimeMillis() - loveRevealedAt;
            float alpha = 1.0f;
            if (elapsed > 4500) alpha = 1.0f - (elapsed - 4500) / 1500f;

            int boxW = 220; int boxH = 45;
            int bx = (W - boxW) / 2; int by = H / 4;
            int colorBg = ((int)(alpha * 221) << 24) | 0x2B051D;
            ctx.method_25294(bx, by, bx + boxW, by + boxH, colorBg);
            ctx.method_49601(bx, by, boxW, boxH, ((int)(alpha * 255) << 24) | 0xFF66CC);
            
            ctx.method_25300(mc.field_1772, isFr ? "§d§l❤ EN COUPLE ❤" : "§d§l❤ IN LOVE ❤", W / 2, by + 8, 0xFFFFFF);
            String partner = LoupGarouState.getInLovePartnerName();
            String loveSub = isFr ? "Vous êtes lié à §b" + (partner != null ? partner : "???") : "You are linked to §b" + (partner != null ? partner : "???");
            ctx.method_25300(mc.field_1772, loveSub, W / 2, by + 23, 0xFFFFFF);
        }

        // --- NOTIF INFECTION ---
        if (infectionRevealedAt > 0 && System.currentTimeMillis() - infectionRevealedAt < 6000) {
            long elapsed = System.currentTimeMillis() - infectionRevealedAt;
            float alpha = 1.0f;
            if (elapsed > 4500) alpha = 1.0f - (elapsed - 4500) / 1500f;

            int boxW = 220; int boxH = 45;
            // Placed 55 px below the love box (45 px box plus a 10 px gap) so both notices can
            // show at once.
            int bx = (W - boxW) / 2; int by = H / 4 + 55;
            int colorBg = ((int)(alpha * 221) << 24) | 0x1A0505;
            ctx.method_25294(bx, by, bx + boxW, by + boxH, colorBg);
            ctx.method_49601(bx, by, boxW, boxH, ((int)(alpha * 255) << 24) | 0xCF222E);
            
            ctx.method_25300(mc.field_1772, isFr ? "§c§l☣ INFECTÉ ☣" : "§c§l☣ INFECTED ☣", W / 2, by + 8, 0xFFFFFF);
            ctx.method_25300(mc.field_1772, isFr ? "§7Vous avez rejoint le camp des Loups-Garous." : "§7You have joined the Werewolf pack.", W / 2, by + 23, 0xCCCCCC);
        }
    }

    /**
     * Winner id picks title, subtitle and colour; a 140 px bar and a whole-second count run down
     * over 7 s from getFinishedAt.
     */
    private void renderVictoryScreen(class_332 ctx, class_310 mc, int W, int H) {
        String winner = LoupGarouState.getWinner();
        long elapsed = System.currentTimeMillis() - LoupGarouState.getFinishedAt();

        // Fond semi-transparent
        ctx.method_25294(0, 0, W, H, 0xCC000000);

        boolean isFr = LanguageUtil.isFrench();
        String title = isFr ? "FIN DE PARTIE" : "GAME OVER";
        String sub = "";
        int color = 0xFFFFFF;

        if ("village".equalsIgnoreCase(winner)) {
            title = isFr ? "VICTOIRE DU VILLAGE" : "VILLAGE VICTORY";
            sub = isFr ? "Tous les Loups-Garous ont été éliminés !" : "All Werewolves have been eliminated!";
            color = 0x55FF55;
        } else if ("loups".equalsIgnoreCase(winner)) {
            title = isFr ? "VICTOIRE DES LOUPS" : "WEREWOLF VICTORY";
            sub = isFr ? "Les Loups-Garous ont dévoré le village..." : "The Werewolves have devoured the village...";
            color = 0xFF5555;
        } else if ("joueur_flute".equalsIgnoreCase(winner)) {
            title = isFr ? "VICTOIRE DU JOUEUR DE FLÛTE" : "FLUTE PLAYER VICTORY";
            sub = isFr ? "Tout le monde est sous son charme !" : "Everyone is under his spell!";
            color = 0xFF55FF;
        } else if ("amoureux".equalsIgnoreCase(winner)) {
            title = isFr ? "VICTOIRE DES AMOUREUX" : "LOVERS VICTORY";
            sub = isFr ? "L'amour a triomphé de tout !" : "Love has triumphed over all!";
            color = 0xFFC0CB;
        } else if ("loup_blanc".equalsIgnoreCase(winner)) {
            title = isFr ? "VICTOIRE DU LOUP BLANC" : "WHITE WEREWOLF VICTORY";
            sub = isFr ? "Il est le seul survivant de la meute..." : "He is the pack's only survivor...";
            color = 0xFFFFFF;
        } else if ("angel".equalsIgnoreCase(winner)) {
            title = isFr ? "VICTOIRE DE L'ANGE" : "ANGEL VICTORY";
            sub = isFr ? "Il s'est envolé vers la victoire !" : "He has soared to victory!";
            color = 0x55FFFF;
        } else {
            // Autre gagnant (nom de joueur) ou match nul
            title = isFr ? "PARTIE TERMINÉE" : "GAME FINISHED";
            // Unknown winner values are shown as a player name, except null or "???", which show a
            // draw.
            sub = (winner != null && !winner.equals("???")) ? (isFr ? "Gagnant : " : "Winner: ") + winner
                    : (isFr ? "Match Nul" : "Draw");
        }

        ctx.method_51448().method_22903();
        ctx.method_51448().method_46416(W / 2, H / 2 - 30, 0.0f);
        ctx.method_51448().method_22905(2.0f, 2.0f, 1.0f);
        ctx.method_25300(mc.field_1772, "§l" + title, 0, 0, color);
        ctx.method_51448().method_22909();

        ctx.method_25300(mc.field_1772, sub, W / 2, H / 2 + 10, 0xFFFFFF);

        // Timer pour le retour au lobby (environ 7s)
        float pct = 1.0f - (elapsed / 7000f);
        if (pct < 0) pct = 0;
        int barW = 140;
        int bx = (W - barW) / 2, by = H / 2 + 40;
        ctx.method_25294(bx, by, bx + barW, by + 2, 0x44FFFFFF);
        ctx.method_25294(bx, by, bx + (int)(barW * pct), by + 2, 0xFF000000 | color);

        // Integer seconds left: at 2.5 s elapsed, 7 - 2 = 5.
        int timeLeft = Math.max(0, (int)(7 - (elapsed / 1000)));
        ctx.method_25300(mc.field_1772, (isFr ? "§7Retour au lobby dans " : "§7Back to lobby in ") + timeLeft + "s...", W / 2, by + 8, 0xAAAAAA);
    }

    /**
     * Inserts hyphens in an 8-4-4-4-rest layout into a 32-character string; input shorter than 20
     * characters throws.
     */
    private static String addDashes(String u) {
        return u.substring(0, 8) + "-" + u.substring(8, 12) + "-" + u.substring(12, 16) + "-" + u.substring(16, 20) + "-" + u.substring(20);
    }

    /**
     * Normal HUD path: the narrator stays hidden while LoupGarouNightActionScreen is open.
     */
    public static void renderNarrator(class_332 ctx, class_310 mc, int W, int H) {
        renderNarrator(ctx, mc, W, H, false);
    }

    /**
     * force = true lets a caller draw the narrator even while LoupGarouNightActionScreen is open.
     */
    public static void renderNarrator(class_332 ctx, class_310 mc, int W, int H, boolean force) {
        if (mc == null || !LoupGarouNarrator.isVisible()) return;
        if (!force && mc.field_1755 instanceof LoupGarouNightActionScreen) return;

        String msg = LoupGarouNarrator.getCurrentMessage();
        if (msg == null || msg.isEmpty()) return;

        boolean isLocal = LoupGarouNarrator.isCurrentLocal();
        
        // Config de la boîte
        int maxBoxWidth = Math.min(W - 40, 750);
        int padding = 12;
        int titleSpace = isLocal ? 0 : 14;
        
        // Calcul du wrapping (scale 0.58f)
        float textScale = 0.58f;
        // Text is drawn at 0.58 scale, so the wrap width is in unscaled units: with W = 480, the
        // box limit is 440 and wrapW = (int)(416 / 0.58) - 10 = 707.
        int wrapW = (int)((maxBoxWidth - padding * 2) / textScale) - 10;
        
        // Rewraps only when the message or the screen width changes; the key holds W, not the box
        // width.
        if (!msg.equals(lastNarratorMessage) || wrappedNarratorLines == null || lastNarratorBoxW != W) {
            lastNarratorMessage = msg;
            lastNarratorBoxW = W;
            wrappedNarratorLines = mc.field_1772.method_1728(class_2561.method_43470(msg), wrapW);
        }
        List<class_5481> lines = wrappedNarratorLines;

        int lineCount = lines.size();
        int lineHeight = (int)(11 * textScale);
        int boxH = lineCount * lineHeight + padding * 2 + titleSpace;
        
        int maxLineWidth = 0;
        for (class_5481 line : lines) {
            maxLineWidth = Math.max(maxLineWidth, (int)(mc.field_1772.method_30880(line) * textScale));
        }
        // Minimum widths are 150 for local messages and 250 for narrator messages; otherwise the
        // widest wrapped line plus 34 px sets the width.
        int boxW = Math.max(isLocal ? 150 : 250, maxLineWidth + padding * 2 + 10);
        int boxX = (W - boxW) / 2;
        
        int boxY;
        // Position fixe à 35px du bas pour l'effet "Rideau" situé juste à sa hauteur
        boxY = H - 35 - boxH;

        // Fond de la boîte (Document Style)
        ctx.method_25294(boxX, boxY, boxX + boxW, boxY + boxH, 0xCC000000); // Plus sombre pour lisibilité
        ctx.method_25294(boxX, boxY, boxX + boxW, boxY + 1, 0x88FFFFFF); // Bordure haute
        ctx.method_25294(boxX, boxY + boxH - 1, boxX + boxW, boxY + boxH, 0x22FFFFFF); // Bordure basse
        
        // Narrator messages get a gold accent and a title, which the 14 px titleSpace leaves room
        // for; local messages get a cyan accent and no title.
        if (!isLocal) {
            boolean isFr = LanguageUtil.isFrench();
            // Accent latéral
            ctx.method_25294(boxX, boxY, boxX + 2, boxY + boxH, 0xFFFFCC00);
            
            // Titre
            ctx.method_51448().method_22903();
            ctx.method_51448().method_46416(boxX + 8, boxY + 5, 0.0f);
            ctx.method_51448().method_22905(0.8f, 0.8f, 1.0f);
            ctx.method_25303(mc.field_1772, isFr ? "§6§l✦ NARRATEUR" : "§6§l✦ NARRATOR", 0, 0, 0xFFFFFF);
            ctx.method_51448().method_22909();
        } else {
            // Accent pour action locale
            ctx.method_25294(boxX, boxY, boxX + 2, boxY + boxH, 0xFF55FFFF);
        }

        // Texte
        ctx.method_51448().method_22903();
        ctx.method_51448().method_46416(boxX + padding, boxY + padding + titleSpace, 0.0f);
        ctx.method_51448().method_22905(textScale, textScale, 1.0f);
        for (int i = 0; i < lines.size(); i++) {
            ctx.method_35720(mc.field_1772, lines.get(i), 0, i * 11, 0xFFFFFF);
        }
        ctx.method_51448().method_22909();
    }

    /**
     * Bottom-left role card, 165x58 with a 12 px margin, drawn with the helpers in ModernRenderer;
     * it returns early for a null or unknown role and in the waiting phase.
     */
    private static void renderRoleCorner(class_332 ctx, class_310 mc, String role, int W, int H) {
        if (role == null || role.equals("unknown")) return;
        
        // Pas de rôle affiché pendant l'attente lobby
        String phase = LoupGarouState.getPhase();
        if ("waiting".equals(phase)) return;

        // Image du rôle (logique spécifique du Votre Rôle)
        String roleImageUrl = LoupGarouState.getRoleImage();
        class_2960 roleTexture = LoupGarouTextureCache.getOrLoad(roleImageUrl);
        if (roleTexture == null) roleTexture = LoupGarouTextureCache.getOrLoad(role);

        // The chat box offset of 70 in the other methods leaves room for this card's 58 px height
        // plus its 12 px margin.
        int boxW = 165, boxH = 58;
        int bx = 12, by = H - boxH - 12;

        int roleColor = LoupGarouState.getRoleColor(role);

        // 1. Fond Boîte Moderne (Glassmorphism)
        ModernRenderer.drawRoundedRectWithBorder(ctx, bx, by, boxW, boxH, 8, 0xF20A0D18, 0xFF24344D, 1);
        ModernRenderer.drawGlassRect(ctx, bx + 1, by + 1, boxW - 2, boxH / 2, 7, 0x15FFFFFF);
        
        // 2. Accent latéral (couleur du rôle)
        ModernRenderer.drawRoundedRect(ctx, bx + 2, by + 4, 3, boxH - 8, 1, roleColor);

        // 3. Image (hauteur 46, ratio de la texture conservé)
        int imgH = 46;
        int imgW = 35; // Fallback
        int ix = bx + 12;
        int iy = by + (boxH - imgH) / 2;

        if (roleTexture != null) {
            class_1044 tex = mc.method_1531().method_4619(roleTexture);
            int tw = 70, th = 93; // Fallback 3:4 ratio
            if (tex instanceof class_1043 nbt && nbt.method_4525() != null) {
                tw = nbt.method_4525().method_4307();
                th = nbt.method_4525().method_4323();
            }
            float aspectRatio = (float)tw / th;
            imgW = (int)(imgH * aspectRatio);
            int renderW = imgW;
            int renderH = imgH;
            
            ctx.method_25293(roleTexture, ix, iy, 
                renderW, renderH, 0.0f, 0.0f, tw, th, tw, th);
        } else {
            // Draw a fallback wolf icon if no role image loaded yet
            ctx.method_25293(TEX_WOLF, ix + 8, iy + 14, 16, 16, 0.0f, 0.0f, 16, 16, 16, 16);
        }

        // 4. Textes à droite de l'image
        int tx = ix + imgW + 10;

        // Label "Votre Rôle" réduit de ~20%
        ctx.method_51448().method_22903();
        ctx.method_51448().method_46416(tx, by + 10, 0.0f);
        ctx.method_51448().method_22905(0.8f, 0.8f, 1.0f);
        boolean isFr = LanguageUtil.isFrench();
        ctx.method_25303(mc.field_1772, isFr ? "§7Votre Rôle" : "§7Your Role", 0, 0, 0xAAAAAA);
        ctx.method_51448().method_22909();

        // The English flag is the negation of isFr here, unlike the centered reveal, which asks
        // LanguageUtil.isEnglish.
        String displayName = LoupGarouState.getRoleDisplayName(role, !isFr);
        
        // Correction taille nom du rôle si trop long
        if (displayName.length() > 15) {
            ctx.method_51448().method_22903();
            ctx.method_51448().method_46416(tx, by + 18, 0.0f);
            ctx.method_51448().method_22905(0.5f, 0.5f, 1.0f);
            ctx.method_25303(mc.field_1772, "§l" + displayName, 0, 4, roleColor);
            ctx.method_51448().method_22909();
        } else {
            ctx.method_25303(mc.field_1772, "§l" + displayName, tx, by + 18, roleColor);
        }

        // Affichage du statut MAIRE si applicable (petit détail doré)
        if (LoupGarouState.isMayor()) {
            ctx.method_51448().method_22903();
            ctx.method_51448().method_46416(tx, by + 2, 0.0f);
            ctx.method_51448().method_22905(0.8f, 0.8f, 1.0f);
            ctx.method_25303(mc.field_1772, isFr ? "§e§l👑 MAIRE" : "§e§l👑 MAYOR", 0, 0, 0xFFD700);
            ctx.method_51448().method_22909();
        }

        // Affichage de la maison réduit de ~25%
        String house = LoupGarouState.getHouseName();
        // An empty name or "{}" falls back to the coordinates string; a value of "none" hides the
        // line.
        if (house == null || house.isEmpty() || house.equals("{}")) house = LoupGarouState.getHouseCoords();
        if (house != null && !house.isEmpty() && !house.equals("none")) {
            ctx.method_51448().method_22903();
            ctx.method_51448().method_46416(tx, by + 35, 0.0f);
            ctx.method_51448().method_22905(0.75f, 0.75f, 1.0f);
            ctx.method_25303(mc.field_1772, (isFr ? "§7Maison: §f" : "§7House: §f") + house, 0, 0, 0xFFFFFF);
            ctx.method_51448().method_22909();
        }

        // Dead players keep the card but get a red wash and an eliminated label over its centre.
        if (!LoupGarouState.isAlive()) {
            // Overlay rouge + Mort
            ctx.method_25294(bx, by, bx + boxW, by + boxH, 0x77550000);
            ctx.method_25300(mc.field_1772,
                    isFr ? "§c§l☠ ÉLIMINÉ" : "§c§l☠ ELIMINATED", bx + boxW / 2, by + boxH / 2 - 4, 0xFFFFFF);
        }
    }

    /**
     * Case-insensitive; any id without a case, and "griffe", map to the bone texture. The caller
     * rules out null and empty ids first.
     */
    private static class_2960 getIconForItem(String itemId) {
        return switch(itemId.toLowerCase()) {
            case "fusil" -> TEX_FUSIL;
            case "bouclier" -> TEX_BOUCLIER;
            case "detecteur" -> TEX_DETECTEUR;
            case "corne_vagabond" -> TEX_HORN;
            case "griffe" -> TEX_WOLF;
            default -> TEX_WOLF;
        };
    }
    /**
     * Matches known ids exactly, case included; any other id is capitalised, e.g. "lanterne" gives
     * "Lanterne" and "CORNE_VAGABOND" gives "Corne_vagabond".
     */
    private static String fmtItem(String itemId) {
        boolean isFr = LanguageUtil.isFrench();
        if (itemId == null || itemId.isEmpty()) return isFr ? "Aucun" : "None";
        if ("corne_vagabond".equals(itemId)) return isFr ? "Corne du Vagabond" : "Vagabond's Horn";
        if (itemId.equals("bouclier")) return isFr ? "Bouclier" : "Shield";
        if (itemId.equals("fusil")) return isFr ? "Fusil" : "Rifle";
        if (itemId.equals("detecteur")) return isFr ? "Détecteur" : "Detector";
        if (itemId.equals("griffe")) return isFr ? "Griffe" : "Claw";
        return itemId.substring(0, 1).toUpperCase() + itemId.substring(1).toLowerCase();
    }

    /**
     * Only one waypoint applies at a time: the house during day sunset or repas, or at night; the
     * village centre during day wakeup. Both are drawn at the same y = 40.
     */
    private static void renderWaypoints(class_332 ctx, class_310 mc, String phase, String sub, int W, int H) {
        if (mc.field_1724 == null) return;
        
        // Waypoint Maison : dispo pendant 'sunset' et 'repas' (jour) OU la nuit quand il reste 25s ou moins
        boolean isReturn = "night".equals(phase) && LoupGarouState.getTimer() <= 25;
        if (("day".equals(LoupGarouState.getPhase()) && ("sunset".equals(LoupGarouState.getSubPhase()) || "repas".equals(LoupGarouState.getSubPhase()))) || isReturn) {
            boolean isFr = LanguageUtil.isFrench();
            String coords = LoupGarouState.getHouseCoords();
            if (coords != null && !coords.isEmpty()) {
                String name = LoupGarouState.getHouseName();
                String label = isReturn ? (isFr ? "Rentrer à la Maison" : "Go Back Home") : (isFr ? "Ma Maison" : "My House");
                // The house name is appended only when it differs from the coordinates string.
                if (name != null && !name.isEmpty() && !name.equals(coords)) {
                    label += " (" + name + ")";
                }
                drawWaypoint(ctx, mc, label, coords, 0xFFAA00, W, H);
            }
        }

        // Waypoint Centre : WakeUp jour
        if ("day".equals(LoupGarouState.getPhase())) {
            if ("wakeup".equals(LoupGarouState.getSubPhase())) {
                boolean isFr = LanguageUtil.isFrench();
                String center = LoupGarouState.getVillageCenter();
                if (center != null && !center.isEmpty()) {
                    drawWaypoint(ctx, mc, isFr ? "Centre Village" : "Village Center", center, 0x55FF55, W, H);
                }
            }
        }
    }

    /**
     * coords is "x,y,z"; only x and z are used, so the distance is horizontal. The label hides
     * within HOUSE_RADIUS, and that radius applies to the village centre too. Unparsable input
     * throws and is swallowed, so nothing is drawn.
     */
    private static void drawWaypoint(class_332 ctx, class_310 mc, String label, String coords, int color, int W, int H) {
        try {
            String[] split = coords.split(",");
            if (split.length < 3) return;
            
            double tx = Double.parseDouble(split[0]);
            double tz = Double.parseDouble(split[2]);
            
            double dx = tx - mc.field_1724.method_23317();
            double dz = tz - mc.field_1724.method_23321();
            double dist = Math.sqrt(dx * dx + dz * dz);
            
            // Arrêter l'affichage si on est arrivé à la maison
            if (dist < LoupGarouState.HOUSE_RADIUS) return;
            
            // atan2 minus 90° follows the game's yaw convention, where yaw 0 faces +z. A target
            // due +z gives 0. With a player yaw of 90 the relative angle is -90 and the arrow
            // points left.
            double targetYaw = Math.toDegrees(Math.atan2(dz, dx)) - 90; // Angle de l'objet
            double playerYaw = mc.field_1724.method_36454();
            // Java's % keeps the sign, so the result lies in (-360, 360) and the two checks fold
            // it into [-180, 180], e.g. -270 becomes 90.
            double relYaw = (targetYaw - playerYaw) % 360;
            if (relYaw < -180) relYaw += 360;
            if (relYaw > 180) relYaw -= 360;
            
            String arrow = "↑"; // Front
            if (relYaw < -135 || relYaw > 135) arrow = "↓"; // Derrière
            else if (relYaw < -45) arrow = "←"; // Gauche
            else if (relYaw > 45) arrow = "→"; // Droite
            
            String text = "§l" + arrow + " §f" + label + " (" + (int)dist + "m)";
            int tw = mc.field_1772.method_1727(text);
            ctx.method_25294(W/2 - tw/2 - 4, 40, W/2 + tw/2 + 4, 52, 0x88000000);
            ctx.method_25300(mc.field_1772, text, W / 2, 42, color);
            
        } catch (Exception ignored) {}
    }

    /**
     * Right-side player list: everyone with ready dots while waiting, otherwise only the list from
     * getAlivePlayers. Rows scale down to fit 85% of the screen height.
     */
    private static void renderScoreboard(class_332 ctx, class_310 mc, int W, int H) {
        var allPlayers = LoupGarouState.getPlayers();
        if (allPlayers.isEmpty()) return;
        LoupGarouState.getPhase();
        String sub   = LoupGarouState.getSubPhase();

        // En attente : On garde tout le monde
        // En jeu (jour/nuit) : On filtre les morts
        var players = "waiting".equals(LoupGarouState.getPhase()) ? allPlayers : LoupGarouState.getAlivePlayers();
        if (players.isEmpty()) return;

        // Calcul dynamique de l'échelle pour éviter de déborder de l'écran
        int pCount = players.size();
        float scale = 1.0f;
        int baseRowHeight = 12;
        int sbW   = 120;
        
        // Hauteur maximale autorisée (85% de la hauteur d'écran)
        int maxPossibleHeight = (int)(H * 0.85);
        int estimatedHeight = 18 + (pCount * baseRowHeight);
        
        // Example: H = 360 gives a limit of 306; 30 players estimate 378, so scale = 288 / 360 =
        // 0.8, rows are 9 px and the list is 288 px tall. The scale never goes below 0.5, so very
        // long lists can still overflow.
        if (estimatedHeight > maxPossibleHeight) {
            // On calcule le ratio nécessaire pour faire tenir toute la liste
            scale = (float)(maxPossibleHeight - 18) / (pCount * baseRowHeight);
            // On empêche que ce soit trop petit pour être lisible
            scale = Math.max(0.5f, scale);
        }

        int rowHeight = (int)(baseRowHeight * scale);
        int sbH   = 18 + pCount * rowHeight;
        int sx    = W - sbW - 5;
        int sy    = H / 2 - sbH / 2;

        ctx.method_25294(sx, sy, sx + sbW, sy + sbH, 0x66000000);
        boolean isFr = LanguageUtil.isFrench();
        ctx.method_25300(mc.field_1772,
                isFr ? "§c§lLOUP-GAROU" : "§c§lWEREWOLF", sx + sbW / 2, sy + 4, 0xFFFFFF);

        for (int i = 0; i < pCount; i++) {
            var p  = players.get(i);
            int py = sy + 16 + i * rowHeight;

            String status = "waiting".equals(LoupGarouState.getPhase())
                    ? (p.isReady ? "§a●" : "§c●")
                    : (p.isAlive ? "§a❤" : "§8☠");

            // Dessin de la tête avec échelle
            ctx.method_51448().method_22903();
            ctx.method_51448().method_46416(sx, py, 0.0f);
            ctx.method_51448().method_22905(scale, scale, 1.0f);
            
            // Draws the 8x8 face from a 64x64 skin twice, base layer at (8, 8) then overlay at
            // (40, 8); any failure getting the skin skips the head only.
            if (p.uuid != null && !p.uuid.isEmpty()) {
                try {
                    class_8685 skin = p.getSkinTextures();
                    // FACE BASE (8, 8)
                    ctx.method_25293(skin.comp_1626(), 5, 0, 8, 8, 8.0f, 8.0f, 8, 8, 64, 64);
                    // SUPERPOSITION (40, 8)
                    ctx.method_25293(skin.comp_1626(), 5, 0, 8, 8, 40.0f, 8.0f, 8, 8, 64, 64);
                } catch (Exception ignored) {}
            }
            
            String nc = p.isAlive ? "§f" : "§7§m";
            String infectedDot = "";
            // Privilège Loup : Si je suis loup, je vois les autres infectés
            String role = LoupGarouState.getPlayerRole();
            // Infected players get a dark red dot, visible only to wolf-side viewers.
            boolean viewerIsWolf = (role != null && (role.equals("loup") || role.equals("loup_blanc") || role.equals("infect_pere"))) || LoupGarouState.isInfected();
            if (p.isInfected && viewerIsWolf) {
                infectedDot = "§4●";
            }
            
            ctx.method_25303(mc.field_1772, nc + p.username + infectedDot, 18, 0, 0xFFFFFF);
            
            // The width is measured on the name without colour codes, plus the dot when shown, so
            // the status mark lands just after the visible name.
            int nameWidth = mc.field_1772.method_1727(p.username + ((p.isInfected && viewerIsWolf) ? "●" : ""));
            ctx.method_25303(mc.field_1772, status, 18 + nameWidth + 3, 0, 0xFFFFFF);
            
            // Marqueur du joueur local
            String pUuid = p.uuid != null ? p.uuid : "";
            // The local UUID is stripped of hyphens and lowercased to match the format of p.uuid;
            // the marker sits at sbW / scale - 12 in scaled units, near the panel's right edge.
            String myUuid = mc.field_1724 != null ? mc.field_1724.method_5667().toString().replace("-","").toLowerCase() : "";
            
            if (!pUuid.isEmpty() && pUuid.equals(myUuid)) {
                ctx.method_25303(mc.field_1772, "§b«", (int)(sbW / scale) - 12, 0, 0xFFFFFF);
            }
            
            ctx.method_51448().method_22909();
        }

        // The intro skip hint appears top-right only when this list is drawn, so it follows the
        // same toggles as the list.
        if ("intro".equals(sub)) {
            int skipW = 80;
            int skipH = 16;
            int skipX = W - skipW - 5;
            int skipY = 5;
            ctx.method_25294(skipX, skipY, skipX + skipW, skipY + skipH, 0x88000000);
            ctx.method_25300(mc.field_1772,
                    isFr ? "§f[F] Passer l'Intro" : "§f[F] Skip Intro", skipX + skipW / 2, skipY + 4, 0xCCCCCC);
        }
    }
}
