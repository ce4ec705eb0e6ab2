/*
 * Draws the event game's heads-up overlay every frame from static state held in PokeventState,
 * PokeventTicker, PokeventChestSpawn, TournamentManager and ArenaManager. onHudRender picks one
 * path from the instance type, join flag, lobby countdown and gameState, then calls the render
 * helpers in a fixed order, so later ones land on top of earlier ones and the custom announcement
 * comes last. Some helpers write back to shared state: they clear expired announcements, panic
 * targets, discovery titles and followed quest ids. The safezone check keeps a static countdown
 * that can mark the local player dead and trigger the elimination steps. Instance and static
 * caches keep rebuilt text and wrapped lines until their inputs change.
 */
package net.velneza.pokevent;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.fabricmc.fabric.api.client.rendering.v1.HudRenderCallback;
import net.velneza.arena.ArenaManager;
import net.velneza.client.session.SessionManager;
import net.velneza.tournament.TournamentManager;
import net.velneza.util.LanguageUtil;

/**
 * Client-side HUD callback. The timers for the safezone and the border cue are static, so they are
 * shared by every registered instance, while the balance, tracker and vision text caches are per
 * instance.
 */
@Environment(EnvType.CLIENT)
public class PokeventHud implements HudRenderCallback {

    /**
     * Colours are packed as 0xAARRGGBB, the same layout the POI title relies on when it ORs alpha
     * bits in at bit 24; COLOR_BG has a high byte below 0xFF, so panels drawn with it stay
     * see-through.
     */
    private static final int COLOR_GOLD = 0xFFF5C842;
    private static final int COLOR_RED = 0xFFFF453A;
    private static final int COLOR_GREEN = 0xFF30D158;
    private static final int COLOR_ORANGE = 0xFFFF9F0A;
    private static final int COLOR_BG = 0xAA000000;

    // ── Cache quête : évite le word-wrap à chaque frame ──
    private static String       questWrapKeyText  = null;
    /**
     * -1 can never equal a real wrap width, so the first call always misses the cache even before
     * questWrapCache is set.
     */
    private static int          questWrapKeyWidth = -1;
    /**
     * Holds the wrapped lines from the last miss; it is reused only while both the text and the
     * width stay the same.
     */
    private static java.util.List<net.minecraft.class_5481> questWrapCache = null;

    /**
     * A hit needs a non-null desc equal to the cached text and the same width. A null description
     * never hits, so it is rewrapped as an empty string on every frame, and the cache key is then
     * set to null. Any width change, for example when the card widens to fit a longer title,
     * forces a rewrap.
     */
    private static java.util.List<net.minecraft.class_5481> getWrappedQuestDesc(
            net.minecraft.class_310 client, String desc, int width) {
        if (questWrapCache != null && width == questWrapKeyWidth
                && desc != null && desc.equals(questWrapKeyText)) {
            return questWrapCache;
        }
        // Wraps the description to the given width through method_1728; a null desc is replaced by
        // an empty string so the text factory never receives null.
        var lines = client.field_1772.method_1728(
                net.minecraft.class_2561.method_43470(desc == null ? "" : desc), width);
        // The three cache fields are written together after the wrap so a later hit can never pair
        // one text with lines built for another.
        questWrapKeyText  = desc;
        questWrapKeyWidth = width;
        questWrapCache    = lines;
        return lines;
    }

    /**
     * Each call adds another instance to the Fabric event, so a second call would draw the whole
     * overlay twice per frame.
     */
    public static void register() {
        HudRenderCallback.EVENT.register(new PokeventHud());
    }

    /**
     * Millisecond timestamp of the first frame the player was seen outside the visual safezone; 0
     * means "not currently outside", and each reset path writes 0 back.
     */
    private static long outsideSince = 0;
    /**
     * Last countdown second for which the method_5783 cue was played, so the cue fires once per
     * second step rather than once per frame; -1 means none yet.
     */
    private static int lastTickRemaining = -1;

    // ── Cache balance HUD (recalcul seulement si la valeur change) ──
    private int cachedBalance = Integer.MIN_VALUE;
    /**
     * cachedBalance starts at Integer.MIN_VALUE and this text starts null, so the first call
     * always builds the text even for a balance of 0.
     */
    private net.minecraft.class_2561 cachedBalanceText;
    private int cachedBalanceW;

    // ── Cache trackerCount (sous-texte panneau traque) ──
    private int cachedTrackerCount = -1;
    /**
     * Paired with cachedTrackerCount (initially -1): both the text and its measured width are
     * rebuilt only when the tracker count changes.
     */
    private net.minecraft.class_2561 cachedTrackerSubText;
    private int cachedTrackerSubW;

    // ── Textes d'alerte statiques (jamais réassignés → zéro allocation) ──
    private static final net.minecraft.class_2561 TRACK_WARN_RED =
            net.minecraft.class_2561.method_43470("§c§l⚠ HORS-LA-LOI DÉTECTÉ : VOUS ÊTES TRAQUÉ !");
    /**
     * Only the French alert lines are prebuilt; the English branch in renderTrackerWarning still
     * builds new text objects each frame.
     */
    private static final net.minecraft.class_2561 TRACK_WARN_YELLOW =
            net.minecraft.class_2561.method_43470("§e§l⚠ ALERT TRAQUE : PROTÉGEZ-VOUS !");

    // ── Caches vision divine ──
    private String                cachedPreyText;
    private net.minecraft.class_2561 cachedPreyTextObj;
    private int                   cachedPreyTextW;
    /**
     * Long.MIN_VALUE cannot match any tenth-of-a-second key from renderActiveEffects, so the first
     * active frame always builds the text.
     */
    private long                  cachedVisionKey  = Long.MIN_VALUE;
    private net.minecraft.class_2561 cachedVisionText;
    private int                   cachedVisionW;

    /**
     * Static timestamp shared by both border-distance bands, so moving from the 25-block band into
     * the 15-block band keeps the previous timing rather than resetting it.
     */
    private static long lastBorderWarningSoundTime = 0;

    /**
     * Runs every frame; it returns before any drawing when the pause/hidden flag is set, when the
     * event is disabled, or when there is no player or world, and otherwise branches on lobby and
     * game state.
     */
    @Override
    public void onHudRender(net.minecraft.class_332 ctx, net.minecraft.class_9779 tickCounter) 
    {
        net.minecraft.class_310 client = net.minecraft.class_310.method_1551();

        // Helpers such as renderBeaconCompass and renderPanicGeneral read client.field_1724 with
        // no null check of their own, so they depend on this guard having already returned for a
        // null player or world.
        if (client.field_1690.field_1842 || client.field_1724 == null || client.field_1687 == null) {
            return;
        }

        // These two values from method_22683 are the layout bounds passed down to every helper;
        // all positions below are computed against them.
        int width = client.method_22683().method_4486();
        int height = client.method_22683().method_4502();

        // When the event is disabled nothing at all is drawn, not even a pending announcement, and
        // the announcement timer keeps running meanwhile.
        if (PokeventState.isPokeventDisabled)
        {
            return;
        }

        // In a "Spawn" instance (matched case-insensitively) only the announcement card is drawn,
        // whatever the join or game state.
        String instType = SessionManager.getCurrentInstanceType();
        if (instType != null && instType.equalsIgnoreCase("Spawn"))
        {
            renderCustomAnnouncement(ctx, client, width, height);
            return;
        }

        // Players who have not joined see only announcements; the lobby countdown and game widgets
        // need hasJoined.
        if (!PokeventState.hasJoined)
        {
            renderCustomAnnouncement(ctx, client, width, height);
            return;
        }

        // A running lobby countdown (0 or more) takes priority over gameState, so a countdown
        // during "WAITING" shows the countdown rather than the waiting banner.
        if (PokeventState.lobbyCountdown >= 0)
        {
            renderLobbyCountdown(ctx, client, width, height);
            renderCustomAnnouncement(ctx, client, width, height);
            return;
        }

        // Covers the pre-game states; since any countdown returned above, the banner is drawn
        // here, centred 10 px from the top.
        if (("WAITING".equals(PokeventState.gameState) || "STARTING".equals(PokeventState.gameState)) && PokeventState.hasJoined) {
            if (PokeventState.lobbyCountdown < 0)
            {
                boolean isEn = LanguageUtil.isEnglish();
                String waitingText = isEn ? "§e§lWaiting for Players..." : "§e§lEn Attente des Joueurs...";
                net.minecraft.class_2561 text = net.minecraft.class_2561.method_43470(waitingText);
                int textW = client.field_1772.method_27525(text);
                ctx.method_51439(client.field_1772, text, (width - textW) / 2, 10, 0xFFFFFFFF, true);
            }
            renderCustomAnnouncement(ctx, client, width, height);
            return;
        }

        // Game widgets start here: the beacon panel at y 38 and the compass strip at y 2 come
        // first, so later panels that share screen space are drawn over them.
        renderBeaconCompass(ctx, client, width);
        renderHUDCompasses(ctx, client, width, height);

        // The chest, vault/PC and death-drop prompts are all centred below the crosshair (height/2
        // + 30 and + 50), so when more than one applies they stack on the same area.
        renderChestHarvestPrompt(ctx, client, width, height);
        renderVaultAndPcPrompt(ctx, client, width, height);
        renderDeathDropPrompt(ctx, client, width, height);

        renderActiveQuest(ctx, client, width, height);
        renderFollowedQuestHud(ctx, client, width, height);
        renderPoiDiscoveryTitle(ctx, client, width, height);

        renderPanicGeneral(ctx, client, width, height);
        renderTrackerWarning(ctx, client, width, height);
        renderZoneCaptureHud(ctx, client, width, height);

        // Only "INGAME", "RUNNING" and "SUDDEN_DEATH" count as active; in those the stats card
        // replaces the plain balance widget, and the same three-state test is repeated in
        // renderSafezoneWarning and renderHUDCompasses.
        boolean isGameActive = "INGAME".equals(PokeventState.gameState) || "RUNNING".equals(PokeventState.gameState) || "SUDDEN_DEATH".equals(PokeventState.gameState);
        if (isGameActive)
        {
            renderPlayerStatsWidgetBottomRight(ctx, client, width, height);
        }
        else
        {
            renderBalanceWidget(ctx, client, width, height);
        }

        // The safezone check runs late so its red tint and warning lines overlay the panels drawn
        // before it; it is also the call that can eliminate the player.
        renderActiveEffects(ctx, client, width, height);
        renderSafezoneWarning(ctx, client, width, height);
        renderPokedexLockProgress(ctx, client, width, height);

        // Drawn last on the in-game path so the announcement card sits above every other widget.
        renderCustomAnnouncement(ctx, client, width, height);
    }

    /**
     * The card stays up for customAnnounceDuration ms after customAnnounceTime. Once that has
     * passed, the title and subtitle are cleared in PokeventState, so later frames leave at the
     * first check without computing the time again.
     */
    private void renderCustomAnnouncement(net.minecraft.class_332 ctx, net.minecraft.class_310 client, int width, int height) {
        if (PokeventState.customAnnounceTitle == null || PokeventState.customAnnounceTitle.isEmpty()) return;
        long elapsed = System.currentTimeMillis() - PokeventState.customAnnounceTime;
        if (elapsed >= PokeventState.customAnnounceDuration) {
            PokeventState.customAnnounceTitle = null;
            PokeventState.customAnnounceSubtitle = null;
            return;
        }

        // Starts a saved transform that the method_22909 call at the end restores; nothing between
        // them returns early, so the pair always balances.
        ctx.method_51448().method_22903();
        
        // Scale down the announcement card
        ctx.method_51448().method_22905(0.75f, 0.75f, 1.0f);
        // All card coordinates live in the 0.75-scaled space, so the screen size is enlarged by
        // 1/0.75 to centre there; width 480 gives (int)(480 × 1.33333333) = 639, and the card is
        // centred on 639 before the scale brings it back on screen.
        float inverseScale = 1.33333333f; // 1 / 0.75
        int scaledWidth = (int)(width * inverseScale);
        int scaledHeight = (int)(height * inverseScale);

        String title = PokeventState.customAnnounceTitle;
        String subtitle = PokeventState.customAnnounceSubtitle;
        
        net.minecraft.class_2561 titleText = net.minecraft.class_2561.method_43470(title);
        net.minecraft.class_2561 subtitleText = (subtitle != null && !subtitle.isEmpty()) ? net.minecraft.class_2561.method_43470(subtitle) : null;

        int titleW = client.field_1772.method_27525(titleText);
        int subtitleW = subtitleText != null ? client.field_1772.method_27525(subtitleText) : 0;
        int textMaxW = Math.max(titleW, subtitleW);

        int paddingX = 20;
        int cardW = textMaxW + paddingX * 2;
        // 24 units fit one title line at fy + 6; with a subtitle at fy + 18 the card grows to 36.
        int cardH = subtitleText != null ? 36 : 24;

        // The card is centred horizontally in scaled space and placed at one fifth of the scaled
        // height.
        int fx = (scaledWidth - cardW) / 2;
        int fy = scaledHeight / 5;

        // Dark body first, then a 1-unit strip along the top edge and a gold 1-unit strip along
        // the bottom edge.
        ctx.method_25294(fx, fy, fx + cardW, fy + cardH, 0xDC080808);
        ctx.method_25294(fx, fy, fx + cardW, fy + 1, 0xFFD6BBFF);
        ctx.method_25294(fx, fy + cardH - 1, fx + cardW, fy + cardH, COLOR_GOLD);

        int titleX = fx + (cardW - titleW) / 2;
        int titleY = fy + 6;
        ctx.method_51439(client.field_1772, titleText, titleX, titleY, 0xFFFFFFFF, true);

        if (subtitleText != null) {
            int subX = fx + (cardW - subtitleW) / 2;
            int subY = fy + 18;
            ctx.method_51439(client.field_1772, subtitleText, subX, subY, 0xFFFFFFFF, true);
        }

        // Restores the transform pushed above so the 0.75 scale does not leak into any later
        // drawing.
        ctx.method_51448().method_22909();
    }

    /**
     * Besides drawing, this method drives the elimination timer. It eases the shown radius toward
     * the real one, measures horizontal distance to the centre, and runs a 10-second countdown
     * while the player is outside. When the countdown hits 0 it calls triggerSafezoneExitDeath,
     * and when the player is inside but near the edge it hands off to
     * renderBorderApproachingWarning.
     */
    private void renderSafezoneWarning(net.minecraft.class_332 ctx, net.minecraft.class_310 client, int width, int height) {
        boolean isGameActive = "INGAME".equals(PokeventState.gameState) || "RUNNING".equals(PokeventState.gameState) || "SUDDEN_DEATH".equals(PokeventState.gameState);
        if (!isGameActive || client.field_1724 == null)
        {
            // Leaving the active game states resets the countdown and cue tracker, so a later game
            // starts with a fresh 10 seconds.
            outsideSince = 0;
            lastTickRemaining = -1;
            return;
        }

        // Compared in lower case because triggerSafezoneExitDeath stores names lower-cased; a dead
        // player never gets a second countdown or elimination.
        String myName = client.field_1724.method_5477().getString().toLowerCase();
        if (PokeventState.deadPlayers.contains(myName))
        {
            outsideSince = 0;
            lastTickRemaining = -1;
            return;
        }

        // A negative shown radius is treated as uninitialised and snaps straight to the real
        // radius. Otherwise it moves each frame by |diff| × 0.003 + 0.03, so a 100-block gap moves
        // 0.33 per frame and a 5-block gap 0.045, and it snaps once the gap is smaller than the
        // step. The speed is per frame, so it depends on frame rate.
        if (PokeventState.visualSafezoneRadius < 0)
        {
            PokeventState.visualSafezoneRadius = PokeventState.safezoneRadius;
        }
        else if (Math.abs(PokeventState.visualSafezoneRadius - PokeventState.safezoneRadius) > 0.01)
        {
            double diff = PokeventState.safezoneRadius - PokeventState.visualSafezoneRadius;
            double step = Math.abs(diff) * 0.003 + 0.03;
            if (Math.abs(diff) < step)
            {
                PokeventState.visualSafezoneRadius = PokeventState.safezoneRadius;
            }
            else
            {
                PokeventState.visualSafezoneRadius += Math.signum(diff) * step;
            }
        }

        // Only X and Z are used, so the zone is a vertical cylinder and height has no effect.
        double dx = client.field_1724.method_23317() - PokeventState.safezoneCenterX;
        double dz = client.field_1724.method_23321() - PokeventState.safezoneCenterZ;
        double dist = Math.sqrt(dx * dx + dz * dz);

        // Both the inside test and the border distance use the animated radius, so while the zone
        // shrinks the player is judged against the shown edge rather than the server's final
        // radius.
        double visualRad = PokeventState.visualSafezoneRadius < 0 ? PokeventState.safezoneRadius : PokeventState.visualSafezoneRadius;
        if (dist > visualRad)
        {
            // Stamped on the first outside frame only; each later frame measures from that moment.
            if (outsideSince == 0)
            {
                outsideSince = System.currentTimeMillis();
            }
            long elapsed = System.currentTimeMillis() - outsideSince;
            // Whole seconds are floored: 3400 ms outside gives 10 − 3 = 7, and 10000 ms or more
            // gives 0, which triggers the elimination and skips the warning drawing for that
            // frame.
            int remaining = 10 - (int)(elapsed / 1000L);
            if (remaining < 0) remaining = 0;

            if (remaining <= 0)
            {
                triggerSafezoneExitDeath(client);
                return;
            }

            // Toggles every 250 ms, so the full-screen tint blinks about twice per second.
            boolean flash = (System.currentTimeMillis() / 250L) % 2L == 0L;
            boolean isEn = LanguageUtil.isEnglish();
            String warningTitle = isEn ? "§c§l⚠ DANGER: OUTSIDE OF ZONE!" : "§c§l⚠ DANGER : DEHORS DE LA ZONE !";
            String warningSub = isEn ? "§eDamage imminent in: §f§l" + remaining + "s" : "§eDégâts imminents dans : §f§l" + remaining + "s";

            net.minecraft.class_2561 tTitle = net.minecraft.class_2561.method_43470(warningTitle);
            net.minecraft.class_2561 tSub = net.minecraft.class_2561.method_43470(warningSub);

            int titleW = client.field_1772.method_27525(tTitle);
            int subW = client.field_1772.method_27525(tSub);
            int py = height / 4;

            // Plays the method_5783 cue once each time the shown second changes, including the
            // first outside frame, where lastTickRemaining is still -1.
            if (remaining != lastTickRemaining && remaining > 0)
            {
                lastTickRemaining = remaining;
                client.field_1724.method_5783(net.minecraft.class_3417.field_15204.comp_349(), 1.0F, 1.2F);
            }

            if (flash)
            {
                // Translucent full-screen tint, only on the "on" half of the blink.
                ctx.method_25294(0, 0, width, height, 0x1AFA2525);
            }

            ctx.method_51439(client.field_1772, tTitle, (width - titleW) / 2, py, 0xFFFFFFFF, true);
            ctx.method_51439(client.field_1772, tSub, (width - subW) / 2, py + 14, 0xFFFFFFFF, true);
        }
        else
        {
            // Stepping back inside clears the countdown completely, so a player who goes out again
            // gets the full 10 seconds.
            outsideSince = 0;
            lastTickRemaining = -1;

            // Within 25 blocks of the shown edge an extra distance line appears; at dist 190 with
            // radius 200 the gap is 10.0, which is in the close band.
            double distanceToBorder = visualRad - dist;
            if (distanceToBorder <= 25.0)
            {
                renderBorderApproachingWarning(ctx, client, width, height, distanceToBorder);
            }
        }
    }

    /**
     * Two bands set the look and cue rate: at 15 blocks or less red with a cue every 1000 ms at
     * pitch 1.4, otherwise orange every 2000 ms at pitch 1.0. The distance is formatted with
     * Locale.ROOT so the decimal separator is always a dot, for example "12.3m".
     */
    private void renderBorderApproachingWarning(net.minecraft.class_332 ctx, net.minecraft.class_310 client, int width, int height, double distanceToBorder)
    {
        boolean isClose = distanceToBorder <= 15.0;
        String color = isClose ? "§c§l" : "§e§l";
        boolean isEn = LanguageUtil.isEnglish();
        String label = isEn ? "⚠ ZONE BORDER CLOSE: " : "⚠ BORDURE DE ZONE PROCHE : ";
        String borderWarningText = color + label + String.format(java.util.Locale.ROOT, "%.1fm", distanceToBorder);
        net.minecraft.class_2561 text = net.minecraft.class_2561.method_43470(borderWarningText);
        int textW = client.field_1772.method_27525(text);
        // Sits 28 px below height/4, under the outside-zone title and subtitle slots (py and py +
        // 14) used by renderSafezoneWarning.
        int py = height / 4 + 28;
        int paddingH = 6;
        int paddingV = 3;
        int boxW = textW + paddingH * 2;
        int boxH = 9 + paddingV * 2;
        int boxX = (width - boxW) / 2;
        // The box spans the text plus 6 px on each side and 9 + 3 + 3 px tall; method_49601 then
        // draws on the same rectangle in the band colour.
        ctx.method_25294(boxX, py - paddingV, boxX + boxW, py + 9 + paddingV, 0xCC000000);
        ctx.method_49601(boxX, py - paddingV, boxW, boxH, isClose ? COLOR_RED : COLOR_ORANGE);
        ctx.method_51439(client.field_1772, text, (width - textW) / 2, py, 0xFFFFFFFF, true);

        long now = System.currentTimeMillis();
        long soundDelay = isClose ? 1000L : 2000L;
        // Throttled against the static timestamp, so the cue fires at most once per delay however
        // many frames are drawn.
        if (now - lastBorderWarningSoundTime >= soundDelay)
        {
            lastBorderWarningSoundTime = now;
            float pitch = isClose ? 1.4F : 1.0F;
            client.field_1724.method_5783(net.minecraft.class_3417.field_15015.comp_349(), 0.3F, pitch);
        }
    }

    /**
     * Runs once per elimination. It resets the countdown, adds the lower-cased name to
     * deadPlayers, which makes renderSafezoneWarning return early on every later frame, posts the
     * chat line, sends "warp " + lobbyWarp through field_3944 when that is present, spawns the
     * firework and reports the death.
     */
    private static void triggerSafezoneExitDeath(net.minecraft.class_310 client)
    {
        if (client.field_1724 == null) return;
        String playerName = client.field_1724.method_5477().getString();
        outsideSince = 0;
        lastTickRemaining = -1;
        // Must happen before the other steps' effects are seen next frame; without it the
        // countdown would start over and fire this method again.
        PokeventState.deadPlayers.add(playerName.toLowerCase());

        boolean isEn = LanguageUtil.isEnglish();
        String deathMsg = isEn ? "§c§l☠ ELIMINATION ☠ §eYou succumbed outside the safezone!" : "§c§l☠ ÉLIMINATION ☠ §eVous avez succombé en dehors de la safezone !";
        client.field_1724.method_7353(net.minecraft.class_2561.method_43470(deathMsg), false);

        // When field_3944 is null only the warp is skipped; the message, firework and death report
        // still go out.
        if (client.field_1724.field_3944 != null)
        {
            client.field_1724.field_3944.method_45731("warp " + PokeventState.lobbyWarp);
        }

        PokeventTicker.spawnDeathFirework(client);
        PokeventWebSocketClient.sendDeath();
    }

    /**
     * Rebuilds the text and its width only when the balance changes, then draws a bottom-left
     * panel whose top is height − 20; the body reaches py + 19, one pixel above the bottom edge,
     * with a gold strip on its top row.
     */
    private void renderBalanceWidget(net.minecraft.class_332 ctx, net.minecraft.class_310 client, int width, int height) {
        if (PokeventState.balance != cachedBalance || cachedBalanceText == null) {
            cachedBalance = PokeventState.balance;
            cachedBalanceText = net.minecraft.class_2561.method_43470("§6§l💰 " + cachedBalance + " $");
            cachedBalanceW = client.field_1772.method_27525(cachedBalanceText);
        }
        net.minecraft.class_2561 text = cachedBalanceText;
        int textW = cachedBalanceW;
        int px = 10;
        int py = height - 20;
        int paddingH = 8;
        int paddingV = 5;
        ctx.method_25294(px - paddingH, py, px + textW + paddingH, py + 14 + paddingV, COLOR_BG);
        ctx.method_25294(px - paddingH, py, px + textW + paddingH, py + 1, COLOR_GOLD);
        ctx.method_51439(client.field_1772, text, px, py + paddingV, 0xFFFFFFFF, true);
    }

    /**
     * Shows the vision timer in a small panel 100 px above the bottom while vision is active.
     * Remaining time is clamped at 0 so a late frame never shows a negative value.
     */
    private void renderActiveEffects(net.minecraft.class_332 ctx, net.minecraft.class_310 client, int width, int height) {
        int startY = height - 100;
        if (PokeventState.isVisionActive()) {
            long remainingMs = PokeventState.visionActiveUntil - System.currentTimeMillis();
            double remainingSec = Math.max(0, remainingMs / 1000.0);

            // Recalcul uniquement si le dixième de seconde change
            long visionKey = (long)(remainingSec * 10); // résolution 0.1s
            if (visionKey != cachedVisionKey || cachedVisionText == null) {
                cachedVisionKey  = visionKey;
                boolean isEn = LanguageUtil.isEnglish();
                String label = isEn ? "§b§l👁 Divine Vision: " : "§b§l👁 Vision Divine: ";
                // Locale.ROOT keeps a dot separator; 4.37 is formatted as "4.4s".
                cachedVisionText  = net.minecraft.class_2561.method_43470(label + String.format(java.util.Locale.ROOT, "%.1fs", remainingSec));
                cachedVisionW     = client.field_1772.method_27525(cachedVisionText);
            }
            net.minecraft.class_2561 textObj = cachedVisionText;
            int textW = cachedVisionW;
            ctx.method_25294(10, startY, 20 + textW, startY + 16, COLOR_BG);
            ctx.method_25294(10, startY, 12, startY + 16, 0xFF5AC8FA);
            ctx.method_51439(client.field_1772, textObj, 16, startY + 4, 0xFFFFFFFF, true);
        }
    }

    /**
     * Picks the beacon with the smallest 3D distance, then builds a panel at y 38 with its name,
     * its distance and an arrow from the horizontal bearing relative to player yaw. On ties the
     * earlier beacon in the list wins because the test is strictly less-than.
     */
    private void renderBeaconCompass(net.minecraft.class_332 ctx, net.minecraft.class_310 client, int width) {
        if (PokeventState.beacons == null || PokeventState.beacons.isEmpty()) return;
        double playerX = client.field_1724.method_23317();
        double playerY = client.field_1724.method_23318();
        double playerZ = client.field_1724.method_23321();
        PokeventState.BeaconData nearest = null;
        double minDistance = Double.MAX_VALUE;
        for (PokeventState.BeaconData b : PokeventState.beacons) {
            double dx = b.x - playerX;
            double dy = b.y - playerY;
            double dz = b.z - playerZ;
            double dist = Math.sqrt(dx * dx + dy * dy + dz * dz);
            if (dist < minDistance) {
                minDistance = dist;
                nearest = b;
            }
        }
        if (nearest == null) return;
        double dx = nearest.x - playerX;
        double dz = nearest.z - playerZ;
        // Bearing in the same convention as yaw: a target straight along +Z (dx 0, dz 10) gives
        // atan2 = 90° and 90 − 90 = 0; with yaw 0 the relative angle is 0 and the up arrow is
        // chosen.
        double targetAngle = Math.toDegrees(Math.atan2(dz, dx)) - 90.0;
        double playerYaw = client.field_1724.method_36454();
        // Java's % keeps the sign, so negative results are lifted by 360 into [0, 360); −30
        // becomes 330, which still falls in the up sector (337.5 or more, or under 22.5) only when
        // it is at least 337.5.
        double relativeAngle = (targetAngle - playerYaw) % 360.0;
        if (relativeAngle < 0) relativeAngle += 360.0;
        String arrow;
        // Eight 45° sectors centred on the arrows; the first test wraps around 0 by OR-ing both
        // ends.
        if (relativeAngle >= 337.5 || relativeAngle < 22.5) arrow = "⬆";
        else if (relativeAngle >= 22.5 && relativeAngle < 67.5) arrow = "↗";
        else if (relativeAngle >= 67.5 && relativeAngle < 112.5) arrow = "➡";
        else if (relativeAngle >= 112.5 && relativeAngle < 157.5) arrow = "↘";
        else if (relativeAngle >= 157.5 && relativeAngle < 202.5) arrow = "⬇";
        else if (relativeAngle >= 202.5 && relativeAngle < 247.5) arrow = "↙";
        else if (relativeAngle >= 247.5 && relativeAngle < 292.5) arrow = "⬅";
        else arrow = "↖";
        boolean isEn = LanguageUtil.isEnglish();
        String diffText = nearest.difficulty;
        int colorAccent = COLOR_ORANGE;
        String colorCode = "§6";
        // Matches by substring, so any difficulty containing "EASY" is green and any containing
        // "HARD" is red; everything else keeps the orange default. difficulty must be non-null
        // because contains is called on it.
        if (diffText.contains("EASY")) { colorAccent = COLOR_GREEN; colorCode = "§a"; }
        else if (diffText.contains("HARD")) { colorAccent = COLOR_RED; colorCode = "§c"; }
        String title = (isEn ? "🌐 INTERACTION ZONE — " : "🌐 ZONE INTERACTION — ") + colorCode + nearest.name;
        String distance = String.format(java.util.Locale.ROOT, "Dist: %.1fm %s [%s]", minDistance, arrow, diffText);
        net.minecraft.class_2561 titleTextObj = net.minecraft.class_2561.method_43470(title);
        net.minecraft.class_2561 distanceTextObj = net.minecraft.class_2561.method_43470("§e" + distance);
        int titleW = client.field_1772.method_27525(titleTextObj);
        int distW = client.field_1772.method_27525(distanceTextObj);
        int maxW = Math.max(titleW, distW);
        int paddingH = 12;
        int paddingV = 5;
        int frameW = maxW + paddingH * 2;
        // Two text rows 13 px apart plus 5 px padding top and bottom give a 36 px frame.
        int frameH = 26 + paddingV * 2;
        int fx = (width - frameW) / 2;
        int fy = 38;
        ctx.method_25294(fx, fy, fx + frameW, fy + frameH, COLOR_BG);
        ctx.method_25294(fx, fy, fx + frameW, fy + 1, colorAccent);
        ctx.method_25294(fx, fy + frameH - 1, fx + frameW, fy + frameH, colorAccent);
        int titleX = fx + (frameW - titleW) / 2;
        int distX = fx + (frameW - distW) / 2;
        ctx.method_51439(client.field_1772, titleTextObj, titleX, fy + paddingV, 0xFFFFFFFF, true);
        ctx.method_51439(client.field_1772, distanceTextObj, distX, fy + paddingV + 13, 0xFFFFFFFF, true);
    }

    /**
     * Two modes. When this player is being tracked it shows a blinking alert, the list of live
     * trackers or a count line, and the first unfinished survival quest timer, then returns.
     * Otherwise it shows one panel per live target this player is tracking, stacked 26 px apart.
     */
    private void renderTrackerWarning(net.minecraft.class_332 ctx, net.minecraft.class_310 client, int width, int height) {
        int baseY = 40;
        if (PokeventState.beingTracked) {
            long time = System.currentTimeMillis();
            // 400 ms phases alternate the red and yellow alert lines.
            boolean flash = (time / 400) % 2 == 0;
            boolean isEn = LanguageUtil.isEnglish();
            net.minecraft.class_2561 t1;
            if (isEn) {
                t1 = flash
                    ? net.minecraft.class_2561.method_43470("§c§l⚠ OUTLAW DETECTED: YOU ARE BEING TRACKED!")
                    : net.minecraft.class_2561.method_43470("§e§l⚠ TRACKING ALERT: PROTECT YOURSELF!");
            } else {
                t1 = flash ? TRACK_WARN_RED : TRACK_WARN_YELLOW;
            }
            int w1 = client.field_1772.method_27525(t1);
            ctx.method_51439(client.field_1772, t1, (width - w1) / 2, baseY, 0xFFFFFFFF, true);
            baseY += 12;

            long now = System.currentTimeMillis();
            // Works on a copy so removing expired entries never changes the shared list; an
            // endTime of 0 or less means no expiry and is kept.
            java.util.List<PokeventState.TrackerEntry> entries = new java.util.ArrayList<>(PokeventState.trackerEntries);
            // Suppression des traques expirées
            entries.removeIf(e -> e.endTime > 0 && now > e.endTime);

            if (!entries.isEmpty()) {
                for (PokeventState.TrackerEntry entry : entries) {
                    long rem = Math.max(0, entry.endTime - now);
                    // mm:ss from milliseconds: 125000 ms gives 125000 / 60000 = 2 and (125000 %
                    // 60000) / 1000 = 5, shown as "02:05".
                    String mins = String.format("%02d:%02d", rem / 60000, (rem % 60000) / 1000);
                    String trackLabel = isEn ? "Track: " : "Traque: ";
                    net.minecraft.class_2561 tEntry = net.minecraft.class_2561.method_43470(
                        "§c🎯 §e" + entry.name + " §7| §f" + trackLabel + "§c" + mins);
                    int wEntry = client.field_1772.method_27525(tEntry);
                    ctx.method_51439(client.field_1772, tEntry, (width - wEntry) / 2, baseY, 0xFFFFFFFF, true);
                    baseY += 11;
                }
            } else {
                // Recalcul seulement si trackerCount change
                if (PokeventState.trackerCount != cachedTrackerCount || cachedTrackerSubText == null) {
                    cachedTrackerCount   = PokeventState.trackerCount;
                    String countLabel = isEn ? "§f(By §6" + cachedTrackerCount + " §factive trainer(s))" : "§f(Par §6" + cachedTrackerCount + " §fdresseur(s) actif(s))";
                    cachedTrackerSubText = net.minecraft.class_2561.method_43470(countLabel);
                    cachedTrackerSubW    = client.field_1772.method_27525(cachedTrackerSubText);
                }
                ctx.method_51439(client.field_1772, cachedTrackerSubText, (width - cachedTrackerSubW) / 2, baseY, 0xFFFFFFFF, true);
                baseY += 11;
            }

            // Only the first unfinished SURVIVAL quest is shown; target − progress is read as
            // seconds, so target 300 and progress 120 give 180000 ms and "03:00".
            for (PokeventState.ActiveQuest q : PokeventState.activeQuestsList) {
                if ("SURVIVAL".equalsIgnoreCase(q.type) && !q.completed) {
                    long rem = Math.max(0, (q.target - q.progress) * 1000L);
                    String qTitle = isEn ? "⏱ Survival Quest: " : "⏱ Quête Survie : ";
                    String survStr = "§b" + qTitle + "§e" + String.format("%02d:%02d", rem / 60000, (rem % 60000) / 1000);
                    net.minecraft.class_2561 tSurv = net.minecraft.class_2561.method_43470(survStr);
                    int wSurv = client.field_1772.method_27525(tSurv);
                    ctx.method_51439(client.field_1772, tSurv, (width - wSurv) / 2, baseY, 0xFFFFFFFF, true);
                    break;
                }
            }
            // Returning here means a tracked player never sees their own target panels in the same
            // frame.
            return;
        }
        java.util.List<PokeventState.TrackTargetEntry> targets = new java.util.ArrayList<>(PokeventState.trackTargets);
        long now = System.currentTimeMillis();
        // Same copy-and-prune rule as the tracker list: endTime 0 keeps the entry.
        targets.removeIf(t -> t.endTime > 0 && now > t.endTime);
        // With no live list entries, the single targetName/targetX/targetZ fields are used
        // instead, with trackerEndTime as the timer.
        if (targets.isEmpty() && PokeventState.targetName != null) {
            renderSingleTrackTarget(ctx, client, width, baseY, PokeventState.targetName, PokeventState.targetX, PokeventState.targetZ, PokeventState.trackerEndTime);
        } else {
            for (PokeventState.TrackTargetEntry entry : targets) {
                renderSingleTrackTarget(ctx, client, width, baseY, entry.name, entry.x, entry.z, entry.endTime);
                baseY += 26;
            }
        }
    }

    /**
     * Draws one target block at y: the name with an optional mm:ss timer, a line with the
     * horizontal distance and an arrow, and at y + 22 the first unfinished TRACK quest whose extra
     * names this target (case-insensitive).
     */
    private void renderSingleTrackTarget(net.minecraft.class_332 ctx, net.minecraft.class_310 client, int width, int y, String targetName, double targetX, double targetZ, long endTime) {
        double playerX = client.field_1724.method_23317();
        double playerZ = client.field_1724.method_23321();
        double dx = targetX - playerX;
        double dz = targetZ - playerZ;
        double dist = Math.sqrt(dx * dx + dz * dz);
        double targetAngle = Math.toDegrees(Math.atan2(dz, dx)) - 90.0;
        double playerYaw = client.field_1724.method_36454();
        double relativeAngle = (targetAngle - playerYaw) % 360.0;
        if (relativeAngle < 0) relativeAngle += 360.0;
        String arrow;
        // Same eight sectors as the beacon arrow; each else-if relies on the earlier tests, so
        // only the upper bound is checked.
        if (relativeAngle >= 337.5 || relativeAngle < 22.5) arrow = "⬆";
        else if (relativeAngle < 67.5) arrow = "↗";
        else if (relativeAngle < 112.5) arrow = "➡";
        else if (relativeAngle < 157.5) arrow = "↘";
        else if (relativeAngle < 202.5) arrow = "⬇";
        else if (relativeAngle < 247.5) arrow = "↙";
        else if (relativeAngle < 292.5) arrow = "⬅";
        else arrow = "↖";

        String timerStr = "";
        // An endTime of 0 or less shows no timer, which is how targets without a time limit
        // appear.
        if (endTime > 0) {
            long rem = Math.max(0, endTime - System.currentTimeMillis());
            timerStr = " §7[§c" + String.format("%02d:%02d", rem / 60000, (rem % 60000) / 1000) + "§7]";
        }

        boolean isEn = LanguageUtil.isEnglish();
        String activeTrackLabel = isEn ? "§6§lACTIVE TRACK: §e§n" : "§6§lTRAQUE ACTIVE : §e§n";
        net.minecraft.class_2561 t1 = net.minecraft.class_2561.method_43470(activeTrackLabel + targetName + timerStr);
        net.minecraft.class_2561 t2 = net.minecraft.class_2561.method_43470(String.format(java.util.Locale.ROOT, "§fDist: §a%.1fm §f| Dir: §e%s", dist, arrow));

        int w1 = client.field_1772.method_27525(t1);
        int w2 = client.field_1772.method_27525(t2);
        ctx.method_51439(client.field_1772, t1, (width - w1) / 2, y, 0xFFFFFFFF, true);
        ctx.method_51439(client.field_1772, t2, (width - w2) / 2, y + 12, 0xFFFFFFFF, true);

        for (PokeventState.ActiveQuest q : PokeventState.activeQuestsList) {
            if ("TRACK".equalsIgnoreCase(q.type) && !q.completed) {
                if (q.extra != null && q.extra.equalsIgnoreCase(targetName)) {
                    String qLabel = isEn ? "§d🎯 Track Quest: §f" : "§d🎯 Quête Traque : §f";
                    net.minecraft.class_2561 tQ = net.minecraft.class_2561.method_43470(qLabel + q.title + " §7(" + q.progress + "/" + q.target + ")");
                    int wQ = client.field_1772.method_27525(tQ);
                    ctx.method_51439(client.field_1772, tQ, (width - wQ) / 2, y + 22, 0xFFFFFFFF, true);
                    break;
                }
            }
        }
    }

    /**
     * Two independent capture displays. If a zone-capture event exists and is not yet captured,
     * its 25-second timer and bar show while the player is inside its radius and a start time is
     * set. Otherwise, a capture-type quest shows a bar driven by PokeventTicker's progress while
     * the player is inside the quest radius.
     */
    private void renderZoneCaptureHud(net.minecraft.class_332 ctx, net.minecraft.class_310 client, int width, int height) {
        if (client.field_1724 == null) return;
        PokeventState.ZoneCaptureEvent evt = PokeventState.activeZoneCaptureEvent;
        if (evt != null && !PokeventState.zoneCaptured) {
            double dx = client.field_1724.method_23317() - evt.x;
            double dz = client.field_1724.method_23321() - evt.z;
            double dist = Math.sqrt(dx * dx + dz * dz);
            boolean inZone = dist <= evt.radius;
            if (inZone && PokeventState.zoneCaptureStartTime > 0) {
                long elapsed = System.currentTimeMillis() - PokeventState.zoneCaptureStartTime;
                // Fixed 25 s capture: 10000 ms elapsed leaves 15000 ms ("00:15") and progress 0.4,
                // which fills 48 of the 120 px bar.
                long remaining = Math.max(0, 25000 - elapsed);
                float progress = Math.min(1.0f, elapsed / 25000.0f);
                String rc;
                // Lower-cased with the default locale; rarity must be non-null here, and unknown
                // rarities use the white code.
                switch (evt.rarity.toLowerCase()) {
                    case "legendaire": rc = "§6"; break;
                    case "epique":     rc = "§d"; break;
                    case "rare":       rc = "§a"; break;
                    default:           rc = "§f"; break;
                }
                int centerY = height / 2 + 30;
                boolean isEn = LanguageUtil.isEnglish();
                
                net.minecraft.class_2561 label;
                if (PokeventState.isZoneContested) {
                    String labelStr = isEn ? "§c§l⚠ Zone Contested! §7— " : "§c§l⚠ Zone Contestée ! §7— ";
                    label = net.minecraft.class_2561.method_43470(labelStr + String.format("%02d:%02d", remaining / 60000, (remaining % 60000) / 1000));
                } else {
                    String labelStr = isEn ? "§l⚑ Zone Capture §7— " : "§l⚑ Capture de Zone §7— ";
                    label = net.minecraft.class_2561.method_43470(rc + labelStr + String.format("%02d:%02d", remaining / 60000, (remaining % 60000) / 1000));
                }

                int labelW = client.field_1772.method_27525(label);
                ctx.method_51439(client.field_1772, label, (width - labelW) / 2, centerY - 14, 0xFFFFFFFF, true);
                int barW = 120;
                int barH = 6;
                int barX = (width - barW) / 2;
                int barY = centerY;
                ctx.method_25294(barX - 1, barY - 1, barX + barW + 1, barY + barH + 1, 0x88000000);
                ctx.method_25294(barX, barY, barX + barW, barY + barH, 0xFF333333);
                int fillW = (int)(barW * progress);
                // A contested zone always uses the red bar; otherwise the colour follows the same
                // rarity names as the label.
                int barColor = PokeventState.isZoneContested ? 0xFFFF5555 : (evt.rarity.equalsIgnoreCase("legendaire") ? 0xFFFFAA00 : (evt.rarity.equalsIgnoreCase("epique") ? 0xFFAA00FF : (evt.rarity.equalsIgnoreCase("rare") ? 0xFF55FF55 : 0xFFFFFFFF)));
                ctx.method_25294(barX, barY, barX + fillW, barY + barH, barColor);
            }
        } else {
            // Quête de capture de zone
            if (PokeventState.activeQuestName != null && (PokeventState.activeQuestName.contains("🎯") || PokeventState.activeQuestName.startsWith("Capture")) && PokeventState.activeQuestPos != null) {
                // Block coordinates plus 0.5 aim at the block centre; these act as the fallback
                // when no capture quest gives its own position.
                double qx = PokeventState.activeQuestPos.method_10263() + 0.5;
                double qz = PokeventState.activeQuestPos.method_10260() + 0.5;
                // Default radius of 15 blocks, replaced by the radius of the POI whose name
                // matches the quest's extra field.
                double maxDist = 15.0;
                
                if (PokeventState.activeQuestsList != null) {
                    for (PokeventState.ActiveQuest q : PokeventState.activeQuestsList) {
                        // Only the first EVENT_POC_CAPTURE quest is used; its x/z override the
                        // fallback only when both are present.
                        if (q.type != null && q.type.equalsIgnoreCase("EVENT_POC_CAPTURE")) {
                            if (q.extra != null && PokeventState.pois != null) {
                                for (PokeventState.PoiData poi : PokeventState.pois) {
                                    if (poi.name != null && poi.name.equalsIgnoreCase(q.extra)) {
                                        maxDist = poi.radius;
                                        break;
                                    }
                                }
                            }
                            if (q.x != null && q.z != null) {
                                qx = q.x;
                                qz = q.z;
                            }
                            break;
                        }
                    }
                }

                double dx = qx - client.field_1724.method_23317();
                double dz = qz - client.field_1724.method_23321();
                double dist = Math.sqrt(dx * dx + dz * dz);
                boolean inQuestZone = dist <= maxDist;
                float progress = PokeventTicker.getQuestCaptureProgress();
                
                // L'HUD s'affiche si le progrès est > 0
                if (inQuestZone && progress > 0.0f) {
                    // Elapsed time is rebuilt from the ticker's progress so the label uses the
                    // same 25 s scale as the event branch: progress 0.6 gives 15000 ms elapsed and
                    // "00:10" remaining.
                    long elapsed = (long)(progress * 25000);
                    long remaining = Math.max(0, 25000 - elapsed);
                    boolean isContested = PokeventTicker.isQuestZoneContested();
                    int centerY = height / 2 + 30;
                    boolean isEn = LanguageUtil.isEnglish();
                    
                    net.minecraft.class_2561 label;
                    if (isContested) {
                        String labelStr = isEn ? "§c§l⚠ Capture Contested! §7— " : "§c§l⚠ Capture Contestée ! §7— ";
                        label = net.minecraft.class_2561.method_43470(labelStr + String.format("%02d:%02d", remaining / 60000, (remaining % 60000) / 1000));
                    } else {
                        String labelStr = isEn ? "§d§l⚡ Capture of Interest §7— " : "§d§l⚡ Capture d'Intérêt §7— ";
                        label = net.minecraft.class_2561.method_43470(labelStr + String.format("%02d:%02d", remaining / 60000, (remaining % 60000) / 1000));
                    }
                    
                    int labelW = client.field_1772.method_27525(label);
                    ctx.method_51439(client.field_1772, label, (width - labelW) / 2, centerY - 14, 0xFFFFFFFF, true);
                    
                    int barW = 120;
                    int barH = 6;
                    int barX = (width - barW) / 2;
                    int barY = centerY;
                    
                    ctx.method_25294(barX - 1, barY - 1, barX + barW + 1, barY + barH + 1, 0x88000000);
                    ctx.method_25294(barX, barY, barX + barW, barY + barH, 0xFF333333);
                    int fillW = (int)(barW * progress);
                    int barColor = isContested ? 0xFFFF5555 : 0xFFBF5AF2;
                    ctx.method_25294(barX, barY, barX + fillW, barY + barH, barColor);
                }
            }
        }
    }

    /**
     * Three looks by seconds left. Above 10 a card with a bar that fills seconds / 15 of its
     * width. From 10 down to 1 a number scaled 5× in the centre. At 0 nothing is drawn. Colours go
     * blue, orange at 10 or less, red at 5 or less.
     */
    private void renderLobbyCountdown(net.minecraft.class_332 ctx, net.minecraft.class_310 client, int width, int height) {
        if (PokeventState.lobbyCountdown < 0) return;
        int seconds = PokeventState.lobbyCountdown;
        int colorAccent = 0xFF5AC8FA;
        String colorCode = "§b";
        if (seconds <= 5) { colorAccent = COLOR_RED; colorCode = "§c"; }
        else if (seconds <= 10) { colorAccent = COLOR_ORANGE; colorCode = "§6"; }
        if (seconds <= 10 && seconds > 0) {
            ctx.method_51448().method_22903();
            // Translated before scaling, so the screen point lands at the centre and -numW/2
            // centres the number in scaled units.
            ctx.method_51448().method_46416(width / 2.0F, height / 2.0F - 30.0F, 0.0F);
            ctx.method_51448().method_22905(5.0F, 5.0F, 5.0F);
            String bigNumber = colorCode + "§l" + seconds;
            int numW = client.field_1772.method_1727(bigNumber);
            ctx.method_51439(client.field_1772, net.minecraft.class_2561.method_43470(bigNumber), -numW / 2, 0, 0xFFFFFFFF, true);
            ctx.method_51448().method_22909();
        } else if (seconds > 10) {
            int cardW = 220;
            int cardH = 38;
            int fx = (width - cardW) / 2;
            int fy = 15;
            ctx.method_25294(fx, fy, fx + cardW, fy + cardH, 0xD0000000);
            ctx.method_25294(fx, fy, fx + cardW, fy + 1, colorAccent);
            ctx.method_25294(fx, fy + cardH - 1, fx + cardW, fy + cardH, colorAccent);
            boolean isEn = LanguageUtil.isEnglish();
            net.minecraft.class_2561 titleText = net.minecraft.class_2561.method_43470("§6§l🏆 POKÉVENT UHC — LOBBY");
            String countdownStr = (isEn ? "Launching in: " : "Lancement dans : ") + colorCode + "§l" + seconds + "s";
            net.minecraft.class_2561 countText = net.minecraft.class_2561.method_43470(countdownStr);
            int titleW = client.field_1772.method_27525(titleText);
            int countW = client.field_1772.method_27525(countText);
            ctx.method_51439(client.field_1772, titleText, fx + (cardW - titleW) / 2, fy + 5, 0xFFFFFFFF, true);
            ctx.method_51439(client.field_1772, countText, fx + (cardW - countW) / 2, fy + 18, 0xFFFFFFFF, true);
            // 12 s gives 12/15 × 200 = 160 px; 20 s would give 266 and is clamped to the 200 px
            // track.
            int progressW = (int)(((double)seconds / 15.0) * (cardW - 20));
            progressW = Math.max(0, Math.min(cardW - 20, progressW));
            int bx = fx + 10;
            int by = fy + 31;
            ctx.method_25294(bx, by, bx + cardW - 20, by + 2, 0x33FFFFFF);
            ctx.method_25294(bx, by, bx + progressW, by + 2, colorAccent);
        }
    }

    /**
     * Builds four lines (alive/dead, kills and score, money and credits, zone radius and centre),
     * sizes the card to the widest and anchors it 10 px from the bottom-right corner.
     */
    private void renderPlayerStatsWidgetBottomRight(net.minecraft.class_332 ctx, net.minecraft.class_310 client, int width, int height) {
        boolean isEn = LanguageUtil.isEnglish();
        String aliveLabel = isEn ? "Alive" : "Vivants";
        String deadLabel = isEn ? "Eliminated" : "Éliminés";
        net.minecraft.class_2561 aliveDeadText = net.minecraft.class_2561.method_43470("§a🟢 " + PokeventState.aliveCount + " §7" + aliveLabel + "  §f|  §c☠ " + PokeventState.deadCount + " §7" + deadLabel);
        // Score is kills × 100 + credits × 0.3; 2 kills and 45 credits give 213.5 shown as
        // "213.5", while 3 kills and 0 credits give 300.0 shown as "300".
        double score = PokeventState.kills * 100 + PokeventState.credits * 0.3;
        String scoreStr = score == (int) score ? String.valueOf((int) score) : String.format(java.util.Locale.ROOT, "%.1f", score);
        net.minecraft.class_2561 killsText = net.minecraft.class_2561.method_43470("§e⚔ Kills: §f§l" + PokeventState.kills + "  §7|  §5★ Score: §f§l" + scoreStr);
        net.minecraft.class_2561 moneyCreditsText = net.minecraft.class_2561.method_43470("§6💰 " + PokeventState.balance + " $   §d✨ " + PokeventState.credits + " PokéCrypto");
        // Shows the animated radius when initialised so the number matches the edge used by the
        // outside check.
        double visualRad = PokeventState.visualSafezoneRadius < 0 ? PokeventState.safezoneRadius : PokeventState.visualSafezoneRadius;
        String zoneRadiusStr = String.format(java.util.Locale.ROOT, "%.0f", visualRad);
        net.minecraft.class_2561 zoneText = net.minecraft.class_2561.method_43470("§b🌐 Zone: §e" + zoneRadiusStr + "m §7(§f" + (int)PokeventState.safezoneCenterX + "§7, §f" + (int)PokeventState.safezoneCenterY + "§7, §f" + (int)PokeventState.safezoneCenterZ + "§7)");
        int w1 = client.field_1772.method_27525(aliveDeadText);
        int w2 = client.field_1772.method_27525(killsText);
        int w3 = client.field_1772.method_27525(moneyCreditsText);
        int w4 = client.field_1772.method_27525(zoneText);
        int maxW = Math.max(Math.max(w1, w2), Math.max(w3, w4));
        int paddingH = 8;
        int paddingV = 5;
        int cardW = maxW + paddingH * 2;
        // Four rows 13 px apart need 52 px plus 5 px padding above and below, 62 in all.
        int cardH = 52 + paddingV * 2;
        int px = width - cardW - 10;
        int py = height - cardH - 10;
        ctx.method_25294(px, py, px + cardW, py + cardH, COLOR_BG);
        ctx.method_25294(px, py, px + cardW, py + 1, COLOR_GOLD);
        ctx.method_25294(px, py, px + 2, py + cardH, COLOR_GOLD);
        ctx.method_51439(client.field_1772, aliveDeadText, px + paddingH, py + paddingV, 0xFFFFFFFF, true);
        ctx.method_51439(client.field_1772, killsText, px + paddingH, py + paddingV + 13, 0xFFFFFFFF, true);
        ctx.method_51439(client.field_1772, moneyCreditsText, px + paddingH, py + paddingV + 26, 0xFFFFFFFF, true);
        ctx.method_51439(client.field_1772, zoneText, px + paddingH, py + paddingV + 39, 0xFFFFFFFF, true);
    }

    /**
     * Shows a discovery title for 3500 ms after discoveredPoiTime and then clears
     * discoveredPoiName. Alpha ramps up over the first 500 ms and down over the last 500. The
     * colour code comes from keywords or hex fragments in discoveredPoiColor, and the subtitle
     * depends on whether the zone is locked, a first discovery or already explored.
     */
    private void renderPoiDiscoveryTitle(net.minecraft.class_332 ctx, net.minecraft.class_310 client, int width, int height) {
        if (PokeventTicker.discoveredPoiName == null) return;
        long elapsed = System.currentTimeMillis() - PokeventTicker.discoveredPoiTime;
        if (elapsed > 3500) { PokeventTicker.discoveredPoiName = null; return; }
        float alpha = 1.0f;
        // 250 ms in gives alpha 0.5; 3250 ms gives (3500 − 3250) / 500 = 0.5 on the way out.
        if (elapsed < 500) alpha = elapsed / 500.0f;
        else if (elapsed > 3000) alpha = (3500 - elapsed) / 500.0f;
        // 0.5 × 255 = 127, shifted into the top byte as the alpha bits.
        int alphaBits = ((int)(alpha * 255) & 0xFF) << 24;
        String colorCode = "§a";
        if (PokeventTicker.discoveredPoiColor != null) {
            String col = PokeventTicker.discoveredPoiColor.trim().toLowerCase();
            // Checks run in order and stop at the first match, so a value containing both a red
            // and a blue keyword is treated as red.
            if (col.contains("red") || col.contains("ff453a") || col.contains("rouge")) colorCode = "§c";
            else if (col.contains("blue") || col.contains("007aff") || col.contains("bleu")) colorCode = "§b";
            else if (col.contains("yellow") || col.contains("gold") || col.contains("ffd60a") || col.contains("jaune")) colorCode = "§e";
            else if (col.contains("purple") || col.contains("magenta") || col.contains("d000ff")) colorCode = "§d";
            else if (col.contains("green") || col.contains("vert") || col.contains("30d158")) colorCode = "§a";
        }
        boolean isEn = LanguageUtil.isEnglish();
        String poiName = PokeventTicker.discoveredPoiName;
        // The server sends the French locked name; it is swapped for English so both spellings
        // reach the same branch below.
        if (isEn && "Zone Verrouillée".equals(poiName)) poiName = "Locked Zone";
        net.minecraft.class_2561 tTitle;
        net.minecraft.class_2561 tSub;
        if (poiName != null && ("Zone Verrouillée".equals(poiName) || "Locked Zone".equals(poiName))) {
            tTitle = net.minecraft.class_2561.method_43470(isEn ? "§c§l🔒 Locked Zone 🔒" : "§c§l🔒 Zone Verrouillée 🔒");
            tSub = net.minecraft.class_2561.method_43470(isEn ? "§eDiscovery available after 5 min of play" : "§eDécouverte disponible après 5 min de jeu");
        } else if (PokeventTicker.discoveredPoiIsFirst) {
            tTitle = net.minecraft.class_2561.method_43470(isEn ? "§d§l✨ New zone discovered ✨" : "§d§l✨ Nouvelle zone découverte ✨");
            tSub = net.minecraft.class_2561.method_43470(colorCode + "§l" + poiName + " §6(+" + PokeventTicker.lastDiscoverDollars + " $ & +" + PokeventTicker.lastDiscoverCredits + " PokéCrypto)");
        } else {
            tTitle = net.minecraft.class_2561.method_43470(colorCode + "§l" + poiName);
            tSub = net.minecraft.class_2561.method_43470(isEn ? "§7(Zone already explored)" : "§7(Zone déjà explorée)");
        }
        int titleW = client.field_1772.method_27525(tTitle);
        int subW = client.field_1772.method_27525(tSub);
        int py = height / 3;
        // The whole packed colour is multiplied by alpha; with zero RGB only the alpha byte
        // changes, so 0.5 turns 0x77000000 into 0x3B800000.
        ctx.method_25294((width - Math.max(titleW, subW)) / 2 - 12, py - 4, (width + Math.max(titleW, subW)) / 2 + 12, py + 26, (int)(0x77000000 * alpha));
        ctx.method_51439(client.field_1772, tTitle, (width - titleW) / 2, py, 0xFFFFFFFF | alphaBits, true);
        ctx.method_51439(client.field_1772, tSub, (width - subW) / 2, py + 12, 0xFFFFFFFF | alphaBits, true);
    }

    private void renderActiveQuest(net.minecraft.class_332 ctx, net.minecraft.class_310 client, int width, int height) {
        // Désactivé : l'affichage de la quête passe par renderFollowedQuestHud
    }



    /**
     * Finds the followed quest by id. If it is gone, it unfollows and stops. Otherwise it resolves
     * a target position, draws a compact card at 0.75 scale in the top-right corner with the
     * title, the wrapped description at 0.8 scale, a progress bar and, when a position is known, a
     * distance line with an arrow.
     */
    private void renderFollowedQuestHud(net.minecraft.class_332 ctx, net.minecraft.class_310 client, int width, int height) {
        if (PokeventState.followedQuestId == null || client.field_1724 == null) return;

        // Chercher la quête suivie dans la liste des quêtes actives
        PokeventState.ActiveQuest q = null;
        for (PokeventState.ActiveQuest aq : PokeventState.activeQuestsList) {
            if (aq.id.equals(PokeventState.followedQuestId)) {
                q = aq;
                break;
            }
        }
        // Clearing here also removes the quest marker from the compass, but only from the next
        // frame, because the compass was drawn earlier in this frame.
        if (q == null) {
            // Quête non trouvée, on dé-suit
            PokeventState.followedQuestId = null;
            return;
        }

        Double qX = q.x, qY = q.y, qZ = q.z;
        // Quests whose type starts with "NPC_" hide their target until completed. Others lacking
        // coordinates borrow a merchant's position when the quest id equals the merchant id, ends
        // with "_" + id, or equals "uhc_" + id; the same rules are repeated in
        // renderUnifiedCompass.
        boolean isNpcQuest = q.type != null && q.type.toUpperCase().startsWith("NPC_");

        if (isNpcQuest && !q.completed) {
            qX = null; qY = null; qZ = null; // On cache le marqueur
        } else if (qX == null || qZ == null) {
            for (PokeventState.MerchantData m : PokeventState.merchants) {
                if (m.id.equalsIgnoreCase(q.id) || q.id.endsWith("_" + m.id) || q.id.equalsIgnoreCase("uhc_" + m.id)) {
                    qX = m.x; qY = m.y; qZ = m.z;
                    break;
                }
            }
        }

        String distStr = "";
        String arrowStr = "";
        if (qX != null && qZ != null) {
            double dx = qX - client.field_1724.method_23317();
            double dz = qZ - client.field_1724.method_23321();
            double dist = Math.sqrt(dx * dx + dz * dz);
            // Rounded to whole blocks, so 123.6 shows as "124m".
            distStr = String.format(java.util.Locale.ROOT, "%.0fm", dist);

            // Fléchette directionnelle (orientation)
            double targetAngle = Math.toDegrees(Math.atan2(dz, dx)) - 90.0;
            double playerYaw = client.field_1724.method_36454();
            double relativeAngle = (targetAngle - playerYaw) % 360.0;
            if (relativeAngle < 0) relativeAngle += 360.0;

            if (relativeAngle >= 337.5 || relativeAngle < 22.5) arrowStr = "⬆";
            else if (relativeAngle < 67.5) arrowStr = "↗";
            else if (relativeAngle < 112.5) arrowStr = "➡";
            else if (relativeAngle < 157.5) arrowStr = "↘";
            else if (relativeAngle < 202.5) arrowStr = "⬇";
            else if (relativeAngle < 247.5) arrowStr = "↙";
            else if (relativeAngle < 292.5) arrowStr = "⬅";
            else arrowStr = "↖";
        }

        String translatedTitle = net.velneza.pokevent.PokeventTranslation.translateServerString(q.title);
        String translatedDesc  = net.velneza.pokevent.PokeventTranslation.translateServerString(q.description);

        int titleW = client.field_1772.method_27525(net.minecraft.class_2561.method_43470("§d§l" + translatedTitle));
        boolean isEn = LanguageUtil.isEnglish();
        String label = q.completed ? (isEn ? "§a✔ Return" : "§a✔ Retour") : (isEn ? "§e🎯 Go to" : "§e🎯 Aller");
        String distText = label + " §f" + distStr + " " + arrowStr;
        // Measured only when a distance exists, so a hidden target never widens the card.
        int distW = distStr.isEmpty() ? 0 : client.field_1772.method_27525(net.minecraft.class_2561.method_43470(distText));

        // Largeur minimale 140, agrandie selon le titre et la distance
        int cardW = Math.max(140, Math.max(titleW, distW) + 16);
        // The description is drawn at 0.8 scale, so the wrap width in text units is the free width
        // divided by 0.8: cardW 140 gives 124 / 0.8 = 155.
        int wrapWidth = (int)((cardW - 16) / 0.8f);
        
        // On identifie la liste des lignes de description wrappées (cache aide à réduire le lag)
        java.util.List<net.minecraft.class_5481> wrappedLines = getWrappedQuestDesc(client, translatedDesc, wrapWidth);
        int descLineCount = wrappedLines.size();
        
        // Calcul de la hauteur locale
        int localPx = 0;
        int localPy = 0;
        // Title row at 4, description from 15 in 8-unit rows. Two lines put the bar at 33 and the
        // distance at 40, so the card is 53 tall with a distance or 40 without.
        int barY = localPy + 15 + (descLineCount * 8) + 2;
        int distY = barY + 7;
        int cardH = distStr.isEmpty() ? (barY + 3 + 4 - localPy) : (distY + 9 + 4 - localPy);
        
        // Repositionnement extrême-droite physique
        float hudScale = 0.75f;
        // The card occupies cardW × 0.75 on screen, so this keeps a 10 px right margin: width 480
        // and cardW 140 give 480 − 105 − 10 = 365.
        float physX = width - cardW * hudScale - 10.0F;
        float physY = 4.0F; // Placé en haut du HUD
        
        // Outer transform for the whole card, restored by the method_22909 call at the end of the
        // method.
        ctx.method_51448().method_22903();
        ctx.method_51448().method_46416(physX, physY, 0.0F);
        ctx.method_51448().method_22905(hudScale, hudScale, 1.0F);

        ctx.method_25294(localPx, localPy, localPx + cardW, localPy + cardH, COLOR_BG);
        ctx.method_25294(localPx + cardW - 2, localPy, localPx + cardW, localPy + cardH, 0xFFBF5AF2);

        // Titre
        ctx.method_51439(client.field_1772, net.minecraft.class_2561.method_43470("§d§l" + translatedTitle),
            localPx + 6, localPy + 4, 0xFFFFFFFF, true);

        // Description translatée avec autowrap et scale ultra compact (0.8f) !
        for (int i = 0; i < descLineCount; i++) {
            // Each line gets its own nested transform so its 0.8 scale does not build up from line
            // to line.
            ctx.method_51448().method_22903();
            ctx.method_51448().method_46416(localPx + 6, localPy + 15 + (i * 8), 0.0F);
            ctx.method_51448().method_22905(0.8f, 0.8f, 1.0f);
            ctx.method_51430(client.field_1772, wrappedLines.get(i), 0, 0, 0x88FFFFFF, false);
            ctx.method_51448().method_22909();
        }

        // Barre de progression
        int barW = cardW - 12;
        // A target of 0 or less gives an empty bar rather than a division by zero, and progress
        // past the target is clamped to a full bar.
        float pct = q.target > 0 ? (float)q.progress / q.target : 0f;
        pct = Math.min(1.0f, pct);
        int fillW = (int)(barW * pct);
        ctx.method_25294(localPx + 6, barY, localPx + 6 + barW, barY + 3, 0x44FFFFFF);
        ctx.method_25294(localPx + 6, barY, localPx + 6 + fillW, barY + 3,
            q.completed ? COLOR_GREEN : 0xFFBF5AF2);

        // Texte distance + flèche (si la position cible est connue)
        if (!distStr.isEmpty()) {
            ctx.method_51439(client.field_1772, net.minecraft.class_2561.method_43470(distText),
                localPx + 6, distY, 0xFFFFFFFF, true);
        }
        
        // Balances the push before the card; without it the 0.75 scale and offset would apply to
        // every widget drawn afterwards.
        ctx.method_51448().method_22909();
    }

    /**
     * Shows a blinking panic banner until activePanicEndTime, then clears activePanicTarget. The
     * player named as the target (case-insensitive) sees a warning line; everyone else sees the
     * target's name, both with an mm:ss countdown.
     */
    private void renderPanicGeneral(net.minecraft.class_332 ctx, net.minecraft.class_310 client, int width, int height)
    {
        if (PokeventState.activePanicTarget == null) return;
        long remaining = PokeventState.activePanicEndTime - System.currentTimeMillis();
        if (remaining <= 0) { PokeventState.activePanicTarget = null; return; }
        // 125400 ms left floors to 125 s, giving mins 2 and secs 5.
        int secs = (int)(remaining / 1000);
        int mins = secs / 60;
        secs = secs % 60;
        boolean isTarget = client.field_1724.method_5477().getString().equalsIgnoreCase(PokeventState.activePanicTarget);
        boolean isEn = LanguageUtil.isEnglish();
        boolean flash = (System.currentTimeMillis() / 400) % 2 == 0;
        
        net.minecraft.class_2561 panicText = flash ? 
            net.minecraft.class_2561.method_43470(isEn ? "§c§l⚠ GENERAL PANIC ⚠" : "§c§l⚠ PANIQUE GÉNÉRALE ⚠") : 
            net.minecraft.class_2561.method_43470(isEn ? "§e§l⚠ GENERAL TRACKING ALERT ⚠" : "§e§l⚠ ALERT TRAQUE GÉNÉRALE ⚠");
        net.minecraft.class_2561 subText;
        if (isTarget)
        {
            String subStr = isEn ? "§c§lYOU ARE THE TARGET OF ALL PLAYERS! §7(" : "§c§lVOUS ÊTES LA CIBLE DE TOUS LES JOUEURS ! §7(";
            subText = net.minecraft.class_2561.method_43470(subStr + String.format("%02d:%02d", mins, secs) + ")");
        }
        else
        {
            String subStr = isEn ? "§eTARGET TO ELIMINATE: §f§l" : "§eCIBLE À ABATTRE : §f§l";
            subText = net.minecraft.class_2561.method_43470(subStr + PokeventState.activePanicTarget + " §7(" + String.format("%02d:%02d", mins, secs) + ")");
        }

        int w1 = client.field_1772.method_27525(panicText);
        int w2 = client.field_1772.method_27525(subText);
        int maxW = Math.max(w1, w2);
        // The box is 20 px wider than the widest line and centred, leaving 10 px on each side.
        int fx = (width - maxW - 20) / 2;
        int fy = height / 5;
        ctx.method_25294(fx, fy, fx + maxW + 20, fy + 28, 0xCC1A0505);
        ctx.method_25294(fx, fy, fx + maxW + 20, fy + 2, 0xFFFA2525);
        ctx.method_51439(client.field_1772, panicText, fx + (maxW + 20 - w1) / 2, fy + 4, 0xFFFFFFFF, true);
        ctx.method_51439(client.field_1772, subText, fx + (maxW + 20 - w2) / 2, fy + 15, 0xFFFFFFFF, true);
    }

    /**
     * Draws the compass strip only in the three active game states and with a player present.
     */
    private void renderHUDCompasses(net.minecraft.class_332 ctx, net.minecraft.class_310 client, int width, int height)
    {
        boolean isGameActive = "INGAME".equals(PokeventState.gameState) || "RUNNING".equals(PokeventState.gameState) || "SUDDEN_DEATH".equals(PokeventState.gameState);
        if (!isGameActive || client.field_1724 == null)
        {
            return;
        }
        renderUnifiedCompass(ctx, client, width);
    }

    /**
     * Draws a 180 px strip at the top centre at 1 px per degree, so 90° either side of the facing
     * direction is visible. It places the direction letters, minor ticks and up to five markers
     * (safezone, legendary tracker, followed quest, temporary marker, map marker), then side
     * labels and the PVP status line beneath.
     */
    private void renderUnifiedCompass(net.minecraft.class_332 ctx, net.minecraft.class_310 client, int width)
    {
        int centerY = 2;
        int centerX = width / 2;
        int compassW = 180;
        int compassH = 16;
        int halfW = compassW / 2;
        int fx = centerX - halfW;
        int accentColor = 0xFF5AC8FA;

        ctx.method_25294(fx, centerY, fx + compassW, centerY + compassH, 0x99000000);
        ctx.method_25294(fx, centerY, fx + compassW, centerY + 1, accentColor);
        ctx.method_25294(fx, centerY + compassH - 1, fx + compassW, centerY + compassH, accentColor);

        double playerX = client.field_1724.method_23317();
        double playerZ = client.field_1724.method_23321();
        // Yaw is folded into [0, 360) so it can be compared with the fixed angles below.
        double playerYaw = client.field_1724.method_36454() % 360.0;
        if (playerYaw < 0) playerYaw += 360.0;
        double scale = 1.0;

        // Angles follow the yaw convention used by the bearing formula, with 0 at S, 90 at W, 180
        // at N and 270 at E; S is listed at both 0 and 360.
        Object[][] directions = { {180.0, "N"}, {225.0, "NE"}, {270.0, "E"}, {315.0, "SE"}, {0.0, "S"}, {360.0, "S"}, {45.0, "SW"}, {90.0, "W"}, {135.0, "NW"} };

        // Paired with the method_44380 call after the markers; letters, ticks and markers are
        // drawn between the two, while the centre line and side labels come after.
        ctx.method_44379(fx + 2, centerY + 1, fx + compassW - 2, centerY + compassH - 1);

        for (Object[] dir : directions)
        {
            double angle = (Double) dir[0];
            String name = (String) dir[1];
            // Folds the difference into [−180, 180): at yaw 350, E (270) gives −80 and sits 80 px
            // left of centre, while N (180) gives −170 and is skipped.
            double diff = angle - playerYaw;
            diff = (diff + 180) % 360;
            if (diff < 0) diff += 360;
            diff -= 180;
            if (Math.abs(diff) <= 90.0)
            {
                int dx = centerX + (int)(diff * scale);
                int nameW = client.field_1772.method_1727(name);
                ctx.method_51439(client.field_1772, net.minecraft.class_2561.method_43470("§f" + name), dx - nameW / 2, centerY + 4, 0xFFFFFFFF, false);
            }
        }

        // Ticks every 15° except the multiples of 45, which already carry letters.
        for (int angle = 0; angle < 360; angle += 15)
        {
            if (angle % 45 != 0)
            {
                double diff = angle - playerYaw;
                diff = (diff + 180) % 360;
                if (diff < 0) diff += 360;
                diff -= 180;
                if (Math.abs(diff) <= 90.0)
                {
                    int dx = centerX + (int)(diff * scale);
                    ctx.method_51439(client.field_1772, net.minecraft.class_2561.method_43470("§7|"), dx, centerY + 3, 0xFFFFFFFF, false);
                }
            }
        }

        // Markers are drawn in this order, so when several share a bearing the later ones (quest,
        // temporary, map) cover the earlier ones.
        drawMarkerOnCompass(ctx, client, centerX, centerY, fx, compassW, playerX, playerZ, playerYaw, scale, PokeventState.safezoneCenterX, PokeventState.safezoneCenterZ, "§b▼", "§b◀", "§b▶");

        // The legendary tracker marker needs both a target UUID and a trackerEndTime still in the
        // future.
        boolean hasLegendaryTracker = (PokeventState.trackerTargetUuid != null && System.currentTimeMillis() < PokeventState.trackerEndTime);
        if (hasLegendaryTracker && PokeventState.targetName != null)
        {
            drawMarkerOnCompass(ctx, client, centerX, centerY, fx, compassW, playerX, playerZ, playerYaw, scale, PokeventState.targetX, PokeventState.targetZ, "§6▼", "§6◀", "§6▶");
        }

        // Resolves the followed quest target with the same NPC and merchant rules as
        // renderFollowedQuestHud; if one is changed the other has to match, or the card and the
        // compass will disagree.
        boolean hasFollowedQuest = false;
        if (PokeventState.followedQuestId != null)
        {
            PokeventState.ActiveQuest q = null;
            for (PokeventState.ActiveQuest aq : PokeventState.activeQuestsList) {
                if (aq.id.equals(PokeventState.followedQuestId)) {
                    q = aq;
                    break;
                }
            }
            if (q != null)
            {
                Double qX = q.x, qZ = q.z;
                boolean isNpcQuest = q.type != null && q.type.toUpperCase().startsWith("NPC_");
                if (isNpcQuest && !q.completed)
                {
                    qX = null; qZ = null; // On cache le marqueur du compas
                }
                else if (qX == null || qZ == null)
                {
                    for (PokeventState.MerchantData m : PokeventState.merchants)
                    {
                        if (m.id.equalsIgnoreCase(q.id) || q.id.endsWith("_" + m.id) || q.id.equalsIgnoreCase("uhc_" + m.id))
                        {
                            qX = m.x; qZ = m.z; break;
                        }
                    }
                }
                if (qX != null && qZ != null)
                {
                    hasFollowedQuest = true;
                    drawMarkerOnCompass(ctx, client, centerX, centerY, fx, compassW, playerX, playerZ, playerYaw, scale, qX, qZ, "§d▼", "§d◀", "§d▶");
                }
            }
        }

        // The temporary marker expires at tempMarkerEndTime, while the map marker stays until its
        // coordinates are cleared elsewhere.
        boolean hasTempMarker = (PokeventState.tempMarkerX != null && System.currentTimeMillis() < PokeventState.tempMarkerEndTime);
        if (hasTempMarker)
        {
            drawMarkerOnCompass(ctx, client, centerX, centerY, fx, compassW, playerX, playerZ, playerYaw, scale, PokeventState.tempMarkerX, PokeventState.tempMarkerZ, "§e▼", "§e◀", "§e▶");
        }

        boolean hasMapMarker = (PokeventState.mapMarkerX != null && PokeventState.mapMarkerZ != null);
        if (hasMapMarker)
        {
            drawMarkerOnCompass(ctx, client, centerX, centerY, fx, compassW, playerX, playerZ, playerYaw, scale, PokeventState.mapMarkerX, PokeventState.mapMarkerZ, "§c▼", "§c◀", "§c▶");
        }

        ctx.method_44380();
        // One-pixel red line marking the exact facing direction, drawn after the bracketed
        // section.
        ctx.method_25294(centerX, centerY + 1, centerX + 1, centerY + 3, 0xFFFF0000);

        boolean isEnComp = LanguageUtil.isEnglish();
        String leftLabel = "§b🌐 SAFEZONE";
        ctx.method_51439(client.field_1772, net.minecraft.class_2561.method_43470(leftLabel), fx - client.field_1772.method_1727(leftLabel) - 6, centerY + 4, 0xFFFFFFFF, true);
        
        // Only one right-side label is shown, by priority: followed quest, then tracker, then
        // temporary marker, then map marker.
        if (hasFollowedQuest)
        {
            String rightLabel = isEnComp ? "§d⚡ QUEST" : "§d⚡ QUÊTE";
            ctx.method_51439(client.field_1772, net.minecraft.class_2561.method_43470(rightLabel), fx + compassW + 6, centerY + 4, 0xFFFFFFFF, true);
        }
        else if (hasLegendaryTracker)
        {
            String rightLabel = isEnComp ? "§6🎯 TRACK" : "§6🎯 TRAQUE";
            ctx.method_51439(client.field_1772, net.minecraft.class_2561.method_43470(rightLabel), fx + compassW + 6, centerY + 4, 0xFFFFFFFF, true);
        }
        else if (hasTempMarker)
        {
            String rightLabel = PokeventState.tempMarkerLabel;
            ctx.method_51439(client.field_1772, net.minecraft.class_2561.method_43470(rightLabel), fx + compassW + 6, centerY + 4, 0xFFFFFFFF, true);
        }
        else if (hasMapMarker)
        {
            String markerName = (PokeventState.mapMarkerLabel != null && !PokeventState.mapMarkerLabel.isEmpty()) ? PokeventState.mapMarkerLabel : (isEnComp ? "MARKER" : "MARQUEUR");
            String rightLabel = "§c📍 " + markerName;
            ctx.method_51439(client.field_1772, net.minecraft.class_2561.method_43470(rightLabel), fx + compassW + 6, centerY + 4, 0xFFFFFFFF, true);
        }

        // gameStartTime is in seconds. With a 300 s delay and 75 s elapsed, 225 s remain and show
        // as "03:45"; a negative elapsed time, or a start time or delay of 0, shows no timer.
        long elapsedSec = (System.currentTimeMillis() / 1000L) - PokeventState.gameStartTime;
        if (!PokeventState.pvpActive && PokeventState.gameStartTime > 0 && PokeventState.pvpStartDelay > 0 && elapsedSec >= 0 && elapsedSec < PokeventState.pvpStartDelay)
        {
            long remaining = PokeventState.pvpStartDelay - elapsedSec;
            String timerText = isEnComp ? String.format("§c§lPVP Disabled §7: §e%02d:%02d", (int)(remaining / 60), (int)(remaining % 60)) : String.format("§c§lPVP Désactivé §7: §e%02d:%02d", (int)(remaining / 60), (int)(remaining % 60));
            net.minecraft.class_2561 textObj = net.minecraft.class_2561.method_43470(timerText);
            int textW = client.field_1772.method_27525(textObj);
            int tx = (width - textW) / 2;
            int ty = centerY + compassH + 2;
            ctx.method_51439(client.field_1772, textObj, tx, ty, 0xFFFFFFFF, true);
        }
        else if (PokeventState.pvpActive)
        {
            String timerText = isEnComp ? "§c§l⚔ PVP ACTIVE" : "§c§l⚔ PVP ACTIF";
            net.minecraft.class_2561 textObj = net.minecraft.class_2561.method_43470(timerText);
            int textW = client.field_1772.method_27525(textObj);
            int tx = (width - textW) / 2;
            int ty = centerY + compassH + 2;
            ctx.method_51439(client.field_1772, textObj, tx, ty, 0xFFFFFFFF, true);
        }
    }

    /**
     * Uses the same bearing and folding as the compass letters. Within ±90° it draws the marker
     * and its whole-block distance at 0.75 scale under it; otherwise it pins an arrow to the left
     * edge when the target is to the left (negative diff) or to the right edge.
     */
    private void drawMarkerOnCompass(net.minecraft.class_332 ctx, net.minecraft.class_310 client, int centerX, int y, int fx, int compassW, double playerX, double playerZ, double playerYaw, double scale, double targetX, double targetZ, String markerChar, String leftArrow, String rightArrow)
    {
        double dx = targetX - playerX;
        double dz = targetZ - playerZ;
        double dist = Math.sqrt(dx * dx + dz * dz);
        double targetAngle = Math.toDegrees(Math.atan2(dz, dx)) - 90.0;
        double diff = targetAngle - playerYaw;
        diff = (diff + 180) % 360;
        if (diff < 0) diff += 360;
        diff -= 180;
        if (Math.abs(diff) <= 90.0)
        {
            int px = centerX + (int)(diff * scale);
            int markerW = client.field_1772.method_1727(markerChar);
            ctx.method_51439(client.field_1772, net.minecraft.class_2561.method_43470(markerChar), px - markerW / 2, y + 2, 0xFFFFFFFF, true);

            String distText = (int)dist + "m";
            // The measured width is scaled by 0.75 to match the scaled drawing, so a "123m" label
            // is centred under its marker.
            int distW = (int)(client.field_1772.method_1727(distText) * 0.75F);
            ctx.method_51448().method_22903();
            ctx.method_51448().method_46416(px - distW / 2.0F, y + 10, 0.0F);
            ctx.method_51448().method_22905(0.75F, 0.75F, 1.0F);
            ctx.method_51439(client.field_1772, net.minecraft.class_2561.method_43470(distText), 0, 0, 0xFFFFFFFF, true);
            ctx.method_51448().method_22909();
        }
        else if (diff < 0)
        {
            ctx.method_51439(client.field_1772, net.minecraft.class_2561.method_43470(leftArrow), fx + 4, y + 4, 0xFFFFFFFF, true);
        }
        else
        {
            ctx.method_51439(client.field_1772, net.minecraft.class_2561.method_43470(rightArrow), fx + compassW - 12, y + 4, 0xFFFFFFFF, true);
        }
    }

    /**
     * Offers the search prompt only for the nearest chest in 3D and only within 3 blocks; English
     * shows the translated rarity, while French shows the raw rarity string.
     */
    private void renderChestHarvestPrompt(net.minecraft.class_332 ctx, net.minecraft.class_310 client, int width, int height)
    {
        if (client.field_1724 == null) return;
        if (PokeventState.activeChests == null || PokeventState.activeChests.isEmpty()) return;

        double playerX = client.field_1724.method_23317();
        double playerY = client.field_1724.method_23318();
        double playerZ = client.field_1724.method_23321();
        PokeventState.ChestData closestChest = null;
        double minDistance = Double.MAX_VALUE;

        for (PokeventState.ChestData chest : PokeventState.activeChests)
        {
            double dx = chest.x - playerX;
            double dy = chest.y - playerY;
            double dz = chest.z - playerZ;
            double dist = Math.sqrt(dx * dx + dy * dy + dz * dz);
            if (dist < minDistance)
            {
                minDistance = dist;
                closestChest = chest;
            }
        }

        if (closestChest != null && minDistance <= 3.0)
        {
            boolean isEnChest = LanguageUtil.isEnglish();
            String chestRarity = translateRarity(closestChest.rarity, isEnChest);
            String text = isEnChest
                ? ("§6§l[F] §f§lSearch Chest " + chestRarity)
                : ("§6§l[F] §f§lFouiller le Coffre " + closestChest.rarity);
            net.minecraft.class_2561 textObj = net.minecraft.class_2561.method_43470(text);
            int textW = client.field_1772.method_27525(textObj);
            int px = (width - textW) / 2;
            int py = height / 2 + 30;
            int paddingH = 8;
            int paddingV = 4;

            ctx.method_25294(px - paddingH, py - paddingV, px + textW + paddingH, py + 8 + paddingV, 0xCC000000);
            ctx.method_25294(px - paddingH, py - paddingV, px + textW + paddingH, py - paddingV + 1, COLOR_GOLD);
            ctx.method_51439(client.field_1772, textObj, px, py, 0xFFFFFFFF, true);
        }
    }

    /**
     * Shows at most one interaction prompt, chosen by priority: merchant shop, vault, hotel
     * summon, terminal, card pickup, card reader, door PC. Only the first non-null
     * PokeventChestSpawn prompt field is used, so a second nearby object waits until the first
     * clears.
     */
    private void renderVaultAndPcPrompt(net.minecraft.class_332 ctx, net.minecraft.class_310 client, int width, int height)
    {
        if (client.field_1724 == null) return;

        boolean isEn = LanguageUtil.isEnglish();

        // ── Prompt Marchand Troubadour ──
        if (PokeventChestSpawn.activeTroubadourPromptId != null)
        {
            String text = isEn
                ? "§d§l[F] §f§lOpen Shop"
                : "§d§l[F] §f§lOuvrir la boutique";
            net.minecraft.class_2561 textObj = net.minecraft.class_2561.method_43470(text);
            int textW = client.field_1772.method_27525(textObj);
            int px = (width - textW) / 2;
            int py = height / 2 + 30;
            int paddingH = 8;
            int paddingV = 4;

            ctx.method_25294(px - paddingH, py - paddingV, px + textW + paddingH, py + 8 + paddingV, 0xCC000000);
            ctx.method_25294(px - paddingH, py - paddingV, px + textW + paddingH, py - paddingV + 1, 0xFFD000FF);
            ctx.method_51439(client.field_1772, textObj, px, py, 0xFFFFFFFF, true);
        }
        // ── Coffre-fort ──
        else if (PokeventChestSpawn.activeVaultPromptPoi != null)
        {
            // Only the English vault text uses the translated rarity; the French text keeps the
            // raw value.
            String vaultRarity = translateRarity(PokeventChestSpawn.activeVaultPromptRarity, isEn);
            String text = isEn
                ? "§e§l[F] §f§lHack the Vault (" + vaultRarity + ")"
                : "§e§l[F] §f§lPirater le Coffre-Fort (" + PokeventChestSpawn.activeVaultPromptRarity + ")";
            net.minecraft.class_2561 textObj = net.minecraft.class_2561.method_43470(text);
            int textW = client.field_1772.method_27525(textObj);
            int px = (width - textW) / 2;
            int py = height / 2 + 30;
            int paddingH = 8;
            int paddingV = 4;
            ctx.method_25294(px - paddingH, py - paddingV, px + textW + paddingH, py + 8 + paddingV, 0xCC000000);
            ctx.method_25294(px - paddingH, py - paddingV, px + textW + paddingH, py - paddingV + 1, COLOR_GOLD);
            ctx.method_51439(client.field_1772, textObj, px, py, 0xFFFFFFFF, true);
        }
        // ── Hôtel : invocation de Pokémon ──
        else if (PokeventChestSpawn.activeHotelPromptPoi != null)
        {
            String text = isEn
                ? "§d§l[F] §f§lSummon a Pokémon (" + PokeventChestSpawn.activeHotelPromptPoi + ")"
                : "§d§l[F] §f§lInvoquer un Pokémon (" + PokeventChestSpawn.activeHotelPromptPoi + ")";
            net.minecraft.class_2561 textObj = net.minecraft.class_2561.method_43470(text);
            int textW = client.field_1772.method_27525(textObj);
            int px = (width - textW) / 2;
            int py = height / 2 + 30;
            int paddingH = 8;
            int paddingV = 4;
            ctx.method_25294(px - paddingH, py - paddingV, px + textW + paddingH, py + 8 + paddingV, 0xCC000000);
            ctx.method_25294(px - paddingH, py - paddingV, px + textW + paddingH, py - paddingV + 1, 0xFFD000FF);
            ctx.method_51439(client.field_1772, textObj, px, py, 0xFFFFFFFF, true);
        }
        // ── Terminal / PC ──
        else if (PokeventChestSpawn.activePcPromptPoi != null)
        {
            String text;
            if (isEn)
            {
                // A resolved terminal switches the text to the reconnect wording with a green tag;
                // otherwise the connect wording uses orange.
                text = PokeventChestSpawn.activePcPromptResolved
                    ? "§a§l[Right Click] §f§lReconnect to Terminal (" + PokeventChestSpawn.activePcPromptPoi + ")"
                    : "§6§l[Right Click] §f§lConnect to Terminal (" + PokeventChestSpawn.activePcPromptPoi + ")";
            }
            else
            {
                text = PokeventChestSpawn.activePcPromptResolved
                    ? "§a§l[Right Click] §f§lSe reconnecter au Terminal (" + PokeventChestSpawn.activePcPromptPoi + ")"
                    : "§6§l[Right Click] §f§lSe connecter au Terminal (" + PokeventChestSpawn.activePcPromptPoi + ")";
            }
            net.minecraft.class_2561 textObj = net.minecraft.class_2561.method_43470(text);
            int textW = client.field_1772.method_27525(textObj);
            int px = (width - textW) / 2;
            int py = height / 2 + 30;
            int paddingH = 8;
            int paddingV = 4;
            ctx.method_25294(px - paddingH, py - paddingV, px + textW + paddingH, py + 8 + paddingV, 0xCC000000);
            ctx.method_25294(px - paddingH, py - paddingV, px + textW + paddingH, py - paddingV + 1, COLOR_GOLD);
            ctx.method_51439(client.field_1772, textObj, px, py, 0xFFFFFFFF, true);
        }
        // ── Carte d'accès : ramasser la carte ──
        else if (PokeventChestSpawn.activeCardPromptAccessId != null)
        {
            String text = isEn
                ? "§e§l[F] §f§lPick up Access Card - " + PokeventChestSpawn.activeCardPromptAccessId
                : "§e§l[F] §f§lRamasser la Carte d'accès - " + PokeventChestSpawn.activeCardPromptAccessId;
            net.minecraft.class_2561 textObj = net.minecraft.class_2561.method_43470(text);
            int textW = client.field_1772.method_27525(textObj);
            int px = (width - textW) / 2;
            int py = height / 2 + 30;
            ctx.method_25294(px - 8, py - 4, px + textW + 8, py + 8 + 4, 0xCC000000);
            ctx.method_25294(px - 8, py - 4, px + textW + 8, py - 4 + 1, COLOR_GOLD);
            ctx.method_51439(client.field_1772, textObj, px, py, 0xFFFFFFFF, true);
        }
        // ── Lecteur : scanner la carte ──
        else if (PokeventChestSpawn.activeReaderPromptAccessId != null)
        {
            String text;
            int glowColor;
            // Reader states are tested in order: holding the right card, holding a wrong card,
            // card only in inventory, and no card. The strip colour follows the state: green, red,
            // gold, red.
            if (PokeventChestSpawn.activeReaderHasCard)
            {
                text = isEn
                    ? "§a§l[Right Click] §f§lScan Access Card - " + PokeventChestSpawn.activeReaderPromptAccessId
                    : "§a§l[Right Click] §f§lScanner la Carte d'accès - " + PokeventChestSpawn.activeReaderPromptAccessId;
                glowColor = COLOR_GREEN;
            }
            else if (PokeventChestSpawn.activeReaderIsHoldingWrongCard)
            {
                text = isEn
                    ? "§c§l[Wrong Card] §f§lTake Access Card - " + PokeventChestSpawn.activeReaderPromptAccessId
                    : "§c§l[Mauvaise Carte] §f§lPrendre la Carte d'accès - " + PokeventChestSpawn.activeReaderPromptAccessId;
                glowColor = 0xFFFF3B30;
            }
            else if (PokeventChestSpawn.activeReaderHasCardInInventory)
            {
                text = isEn
                    ? "§6§l[Right Click] §e§lHold Access Card - " + PokeventChestSpawn.activeReaderPromptAccessId
                    : "§6§l[Right Click] §e§lPrendre en main la Carte d'accès - " + PokeventChestSpawn.activeReaderPromptAccessId;
                glowColor = COLOR_GOLD;
            }
            else
            {
                text = isEn
                    ? "§c§l[Required] §f§lAccess Card - " + PokeventChestSpawn.activeReaderPromptAccessId
                    : "§c§l[Requis] §f§lCarte d'accès - " + PokeventChestSpawn.activeReaderPromptAccessId;
                glowColor = 0xFFFF3B30;
            }
            net.minecraft.class_2561 textObj = net.minecraft.class_2561.method_43470(text);
            int textW = client.field_1772.method_27525(textObj);
            int px = (width - textW) / 2;
            int py = height / 2 + 30;
            ctx.method_25294(px - 8, py - 4, px + textW + 8, py + 8 + 4, 0xCC000000);
            ctx.method_25294(px - 8, py - 4, px + textW + 8, py - 4 + 1, glowColor);
            ctx.method_51439(client.field_1772, textObj, px, py, 0xFFFFFFFF, true);
        }
        // ── PC d'accès de porte ──
        else if (PokeventChestSpawn.activeDoorPcPromptAccessId != null)
        {
            String text;
            if (isEn)
            {
                // A resolved door PC shows the open wording; otherwise it offers the hack action.
                text = PokeventChestSpawn.activeDoorPcPromptResolved
                    ? "§a§l[Right Click] §f§lAccess PC - " + PokeventChestSpawn.activeDoorPcPromptAccessId + " (Open)"
                    : "§6§l[Right Click] §f§lHack Access PC - " + PokeventChestSpawn.activeDoorPcPromptAccessId;
            }
            else
            {
                text = PokeventChestSpawn.activeDoorPcPromptResolved
                    ? "§a§l[Right Click] §f§lPC d'accès - " + PokeventChestSpawn.activeDoorPcPromptAccessId + " (Ouvert)"
                    : "§6§l[Right Click] §f§lPirater le PC d'accès - " + PokeventChestSpawn.activeDoorPcPromptAccessId;
            }
            net.minecraft.class_2561 textObj = net.minecraft.class_2561.method_43470(text);
            int textW = client.field_1772.method_27525(textObj);
            int px = (width - textW) / 2;
            int py = height / 2 + 30;
            ctx.method_25294(px - 8, py - 4, px + textW + 8, py + 8 + 4, 0xCC000000);
            ctx.method_25294(px - 8, py - 4, px + textW + 8, py - 4 + 1, COLOR_GOLD);
            ctx.method_51439(client.field_1772, textObj, px, py, 0xFFFFFFFF, true);
        }
    }

    /**
     * Takes the lock-on progress from the first source that is active: chest-spawn progress above
     * 0, then the tournament's progress when the tournament is active, else the arena scan. It
     * draws a card below the crosshair only if the chosen progress is above 0 and has a target
     * name.
     */
    private void renderPokedexLockProgress(net.minecraft.class_332 ctx, net.minecraft.class_310 client, int width, int height)
    {
        float progress = 0.0f;
        String targetName = null;
        
        if (PokeventChestSpawn.pokedexProgress > 0.0f) {
            progress = PokeventChestSpawn.pokedexProgress;
            targetName = PokeventChestSpawn.pokedexTargetName;
        } else if (TournamentManager.active && TournamentManager.pokedexProgress > 0.0f) {
            progress = TournamentManager.pokedexProgress;
            targetName = TournamentManager.pokedexTargetName;
        } else {
            progress = ArenaManager.pvpScanProgress;
            targetName = ArenaManager.pvpScanTargetName;
        }

        // A zero progress from the chosen source hides the card even if a lower-priority source
        // has progress, because only one source is read.
        if (client.field_1724 == null || progress <= 0.0f || targetName == null)
        {
            return;
        }

        int cardW = 120;
        int cardH = 26;
        int px = width / 2 - cardW / 2;
        int py = height / 2 + 25;

        ctx.method_25294(px, py, px + cardW, py + cardH, 0xCC000000);
        ctx.method_25294(px, py, px + cardW, py + 1, 0xFFBF5AF2);
        ctx.method_25294(px, py, px + 2, py + cardH, 0xFFBF5AF2);

        boolean isEn = LanguageUtil.isEnglish();
        net.minecraft.class_2561 title = net.minecraft.class_2561.method_43470(isEn ? "§d§lLOCKING ON..." : "§d§lVERROUILLAGE...");
        net.minecraft.class_2561 targetText = net.minecraft.class_2561.method_43470(isEn ? "§eTarget: §f§l" + targetName : "§eCible: §f§l" + targetName);

        int titleW = client.field_1772.method_27525(title);
        int targetW = client.field_1772.method_27525(targetText);

        ctx.method_51439(client.field_1772, title, px + (cardW - titleW) / 2, py + 3, 0xFFFFFFFF, true);
        ctx.method_51439(client.field_1772, targetText, px + (cardW - targetW) / 2, py + 11, 0xFFFFFFFF, true);

        int barW = cardW - 10;
        int barH = 3;
        int barX = px + 5;
        int barY = py + 20;

        ctx.method_25294(barX, barY, barX + barW, barY + barH, 0xFF333333);
        // Progress above 1 is clamped so the fill never passes the 110 px track.
        int fillW = (int)(barW * Math.min(1.0f, progress));
        ctx.method_25294(barX, barY, barX + fillW, barY + barH, 0xFFBF5AF2);
    }

    /**
     * Maps the known French rarity words, compared in lower case with Locale.ROOT and accepting
     * "legendaire" with or without the accent, to English. Unknown words, null, and every
     * French-language call return the input unchanged.
     */
    private String translateRarity(String rarity, boolean isEn)
    {
        if (!isEn || rarity == null) return rarity;
        switch (rarity.toLowerCase(java.util.Locale.ROOT)) {
            case "commun": return "Common";
            case "rare": return "Rare";
            case "epique": return "Epic";
            case "legendaire":
            case "légendaire": return "Legendary";
            default: return rarity;
        }
    }

    /**
     * Offers the claim prompt for the nearest unexpired death drop in the current dimension within
     * 3 blocks in 3D, with the time left before it expires.
     */
    private void renderDeathDropPrompt(net.minecraft.class_332 ctx, net.minecraft.class_310 client, int width, int height)
    {
        if (client.field_1724 == null || PokeventState.activeDeathDrops == null || PokeventState.activeDeathDrops.isEmpty()) return;

        double playerX = client.field_1724.method_23317();
        double playerY = client.field_1724.method_23318();
        double playerZ = client.field_1724.method_23321();
        // The world key's identifier as text, compared to each drop's dimension by dimEquals so a
        // missing namespace still matches.
        String currentDim = client.field_1687.method_27983().method_29177().toString();

        PokeventState.DeathDrop closestDrop = null;
        double minDistance = Double.MAX_VALUE;

        for (PokeventState.DeathDrop drop : PokeventState.activeDeathDrops)
        {
            if (drop.isExpired()) continue;
            if (!dimEquals(drop.dimension, currentDim)) continue;

            double dx = drop.x - playerX;
            double dy = drop.y - playerY;
            double dz = drop.z - playerZ;
            double dist = Math.sqrt(dx * dx + dy * dy + dz * dz);
            if (dist < minDistance)
            {
                minDistance = dist;
                closestDrop = drop;
            }
        }

        if (closestDrop != null && minDistance <= 3.0)
        {
            boolean isEn = LanguageUtil.isEnglish();
            
            long remainingMs = closestDrop.expireAt - System.currentTimeMillis();
            // Clamped so a drop expiring between the check and this line shows "0m 0s"; 95000 ms
            // shows "1m 35s".
            if (remainingMs < 0) remainingMs = 0;
            long mins = (remainingMs / 1000) / 60;
            long secs = (remainingMs / 1000) % 60;
            String timeStr = mins + "m " + secs + "s";

            String promptText = isEn
                ? "§6§l[F] §f§lClaim " + closestDrop.victim + "'s inventory"
                : "§6§l[F] §f§lRamasser l'inventaire de " + closestDrop.victim;
            
            String timeText = isEn
                ? "§7Time remaining: " + timeStr
                : "§7Temps restant : " + timeStr;

            net.minecraft.class_2561 promptObj = net.minecraft.class_2561.method_43470(promptText);
            net.minecraft.class_2561 timeObj = net.minecraft.class_2561.method_43470(timeText);

            int textW = Math.max(client.field_1772.method_27525(promptObj), client.field_1772.method_27525(timeObj));
            int px = (width - textW) / 2;
            int py = height / 2 + 50;
            int paddingH = 8;
            int paddingV = 4;

            ctx.method_25294(px - paddingH, py - paddingV, px + textW + paddingH, py + 18 + paddingV, 0xCC000000);
            ctx.method_25294(px - paddingH, py - paddingV, px + textW + paddingH, py - paddingV + 1, COLOR_GOLD);

            ctx.method_51439(client.field_1772, promptObj, px, py, 0xFFFFFFFF, true);
            ctx.method_51439(client.field_1772, timeObj, px, py + 10, 0xFFFFFFFF, true);
        }
    }

    /**
     * Compares the part after the first colon, case-insensitively, so "minecraft:the_nether"
     * matches "the_nether"; for "a:b:c" only "b" is kept, and a null on either side never matches.
     */
    private static boolean dimEquals(String dim1, String dim2)
    {
        if (dim1 == null || dim2 == null) return false;
        String d1 = dim1.contains(":") ? dim1.split(":")[1] : dim1;
        String d2 = dim2.contains(":") ? dim2.split(":")[1] : dim2;
        return d1.equalsIgnoreCase(d2);
    }
}
