/*
 * Draws one centered panel at the top of the screen for whichever of two timed events is running,
 * and is registered once as a HUD render callback. On each frame onHudRender stops unless the
 * client checks pass and no kart match or joined pokevent is in progress. It then triggers each
 * active manager's auto-sync and picks the head-hunt panel when that event is active, otherwise
 * the safari panel. Each panel first checks that the player's current instance suits the event,
 * then draws either a compact three-block layout (rank and participants, timer, item progress) or,
 * in battle mode, two facing gauges with identities and a lead badge. Static helpers draw the
 * shared glass frame, timer capsule, dividers and bars, while one pair of instance fields caches
 * the formatted event timer between frames.
 */
package net.velneza.client.gui;

import net.fabricmc.fabric.api.client.rendering.v1.HudRenderCallback;
import net.velneza.client.phone.rendering.ModernRenderer;
import net.velneza.client.session.SessionManager;
import net.velneza.community.CommunityManager;
import net.velneza.community.gui.CommunityBannerRenderer;
import net.velneza.community.model.CommunityData;
import net.velneza.headevent.HeadEventManager;
import net.velneza.pokekart.PokeKartState;
import net.velneza.pokevent.PokeventState;
import net.velneza.safarihunt.SafariHuntManager;
import net.velneza.social.SocialPlayerSkinResolver;
import net.velneza.util.LanguageUtil;
import net.minecraft.class_310;
import net.minecraft.class_332;
import net.minecraft.class_8685;
import net.minecraft.class_9779;

/**
 * Glassmorphism top HUD for active event participation (HeadHunt & SafariHunt).
 * Features translucent styling and a pulsing timer when time runs short.
 */
public class UnifiedEventTopHud implements HudRenderCallback {

    /**
     * Static guard so repeated register() calls attach only one callback; nothing ever resets it.
     */
    private static boolean registered = false;
    /**
     * Whole-second value last formatted by formatTimer; Long.MIN_VALUE can never equal a clamped,
     * non-negative second count, so the first call always formats.
     */
    private long cachedTimerSecond = Long.MIN_VALUE;
    /**
     * Text matching cachedTimerSecond, returned unchanged while the remaining second stays the
     * same.
     */
    private String cachedTimerText = "00:00";

    public static void register() {
        if (registered) {
            return;
        }
        registered = true;
        // Only this one instance is created, so both event panels share the timer cache fields.
        HudRenderCallback.EVENT.register(new UnifiedEventTopHud());
    }

    @Override
    public void onHudRender(class_332 graphics, class_9779 deltaTracker) {
        class_310 client = class_310.method_1551();
        // Drawing stops when the client, its field_1724 or the field_1842 flag rules it out;
        // renderBattleGauges later reads field_1724 without its own null check, relying on this
        // guard.
        if (client == null || client.field_1724 == null || client.field_1690.field_1842) {
            return;
        }

        // Kart matches and joined pokevents take precedence, and this HUD stays hidden during
        // either.
        if (PokeKartState.match() != null || PokeventState.hasJoined) {
            return;
        }

        boolean headActive = HeadEventManager.get().hasActiveEvent();
        boolean safariActive = SafariHuntManager.get().hasActiveEvent();

        if (!headActive && !safariActive) {
            return;
        }

        // Auto-sync is invoked every frame, only for managers with an active event, and before any
        // drawing.
        if (headActive) {
            HeadEventManager.get().checkAutoSync();
        }
        if (safariActive) {
            SafariHuntManager.get().checkAutoSync();
        }

        String currentInstance = SessionManager.getCurrentInstanceType();
        // A null instance becomes empty so the case-insensitive contains check in the head-hunt
        // panel never sees null; an empty instance then matches only an event with no required
        // instance.
        if (currentInstance == null) currentInstance = "";

        // When both events are active, only the head-hunt panel is drawn.
        if (headActive) {
            renderHeadHuntHud(graphics, client, currentInstance);
        } else {
            renderSafariHuntHud(graphics, client, currentInstance);
        }
    }

    /**
     * Prefers the manager's banner data, falls back to the active community's banner and then to
     * an empty string; any Throwable from the community lookup also yields empty, which callers
     * treat as no banner.
     */
    private String resolveBannerData(String mgrBanner) {
        if (mgrBanner != null && !mgrBanner.isBlank()) return mgrBanner;
        try {
            CommunityData active = CommunityManager.get().getActiveCommunity();
            return (active != null && active.bannerData != null && !active.bannerData.isBlank())
                    ? active.bannerData : "";
        } catch (Throwable ignored) { return ""; }
    }

    /**
     * Same lookup order as resolveBannerData but for the color string, ending at the fixed default
     * "#00E5FF" when neither source is non-blank or the lookup throws.
     */
    private String resolveBannerColor(String mgrColor) {
        if (mgrColor != null && !mgrColor.isBlank()) return mgrColor;
        try {
            CommunityData active = CommunityManager.get().getActiveCommunity();
            return (active != null && active.color != null && !active.color.isBlank())
                    ? active.color : "#00E5FF";
        } catch (Throwable ignored) { return "#00E5FF"; }
    }

    private void renderHeadHuntHud(class_332 ctx, class_310 mc, String currentInstance) {
        HeadEventManager mgr = HeadEventManager.get();
        String reqInst = mgr.getInstanceType();
        // A blank required instance accepts any location; otherwise the current instance must
        // contain it, ignoring case, so required "nether" matches current "NETHER_2".
        if (reqInst != null && !reqInst.isBlank() && !currentInstance.toLowerCase().contains(reqInst.toLowerCase())) {
            return;
        }

        boolean en = LanguageUtil.isEnglish();
        // The battle layout needs both the BATTLE win mode and a positive target; BATTLE with
        // target 0 falls back to the compact layout.
        boolean isBattle = "BATTLE".equalsIgnoreCase(mgr.getWinMode()) && mgr.getBattleTarget() > 0;
        boolean isCommu = mgr.isCommunityMode();

        // Outside battle the panel stays hidden until the player has at least one point or one
        // item.
        if (!isBattle && mgr.getMyScore() < 1 && mgr.getMyItemsCount() < 1) return;

        // Remaining time is clamped at zero, so an ended event shows 00:00 rather than a negative
        // count.
        long remMs = Math.max(0, mgr.getEndTimeMs() - System.currentTimeMillis());
        String timerStr = formatTimer(remMs);

        int screenW = mc.method_22683().method_4486();
        int hudH = isBattle ? 48 : 38;
        int hudW = isBattle ? 460 : 340;
        // Centered horizontally: on an 854-wide screen with the compact width 340, hudX = (854 -
        // 340) / 2 = 257.
        int hudX = (screenW - hudW) / 2;
        int hudY = 6;

        String bannerData = resolveBannerData(mgr.getCommunityBannerData());
        String bannerColor = resolveBannerColor(mgr.getCommunityColor());

        // Palette (Sky blue/Amber)
        int pAccent = 0xFF38BDF8;
        int sAccent = 0xFFF59E0B;
        int pOutline = 0xFF1E3A8A;

        // 1. Modern Glassmorphism Background
        renderGlassContainer(ctx, hudX, hudY, hudW, hudH, pOutline, pAccent, sAccent);

        // The 12-pixel left padding mirrors the 12-pixel right margin used by the progress block.
        int contentX = hudX + 12;

        if (isBattle) {
            // Head hunt passes true for useItemCounts together with the head target, so the labels
            // show items and points, while the gauge fill still follows score over the battle
            // target.
            renderBattleGauges(ctx, hudX, hudY, hudW, hudH, mgr.getMyScore(), mgr.getOpponentScore(),
                    mgr.getBattleTarget(), mgr.getMyRank(), mgr.getOpponentRank(), mgr.getMyItemsCount(),
                    mgr.getOpponentItems(), mgr.getBattleTargetHeads(), true, mgr.hasOpponent(),
                    isCommu, mgr.getParticipantId(), mgr.getParticipantName(), bannerData, bannerColor,
                    mgr.isOpponentCommunity(), mgr.getOpponentId(), mgr.getOpponentName(),
                    mgr.getOpponentBannerData(), mgr.getOpponentCommunityColor(), timerStr, en, pAccent, remMs);
        } else {
            // Vertical separators around the center block
            int centerX = hudX + (hudW / 2);
            // Dividers sit 56 pixels either side of center, clear of the 68-wide timer capsule,
            // which reaches 34 each side.
            drawVerticalDivider(ctx, centerX - 56, hudY + 5, hudH - 10);
            drawVerticalDivider(ctx, centerX + 56, hudY + 5, hudH - 10);

            // Left Block: Rank Badge + Identity
            int rankPillW = renderRankBadge(ctx, mc, contentX, hudY + 6, mgr.getMyRank());
            // The badge width returned by renderRankBadge plus a 5-pixel gap places the
            // participant info just after the badge, whatever the rank text width.
            int rankInfoX = contentX + rankPillW + 5;
            if (isCommu) {
                if (!bannerData.isBlank()) {
                    int accent = 0xFF00E5FF;
                    try {
                        // Unlike parseColor, this inline parse accepts any hex length and keeps
                        // the default accent only when parsing throws; OR-ing 0xFF000000 forces a
                        // fully opaque alpha byte.
                        if (!bannerColor.isBlank()) accent = (int) Long.parseLong(bannerColor.replace("#", ""), 16) | 0xFF000000;
                    } catch (Exception ignored) {}
                    CommunityBannerRenderer.draw(ctx, bannerData, rankInfoX, hudY + 6, 12, accent);
                    // Moves past the 12-pixel banner, leaving a 3-pixel gap before the text.
                    rankInfoX += 15;
                }
                String commuStr = "§7/§f" + mgr.getTotalParticipants() + "§8 C.";
                // A non-blank community tag is prepended in brackets ahead of the participant
                // count.
                if (!mgr.getCommunityTag().isBlank()) {
                    commuStr = "§d[" + mgr.getCommunityTag() + "] " + commuStr;
                }
                ctx.method_25303(mc.field_1772, commuStr, rankInfoX, hudY + 8, 0xFFFFFFFF);
            } else {
                ctx.method_25303(mc.field_1772, "§7/§f" + mgr.getTotalParticipants() + (en ? "§8 P." : "§8 J."), rankInfoX, hudY + 8, 0xFFFFFFFF);
            }
            ctx.method_25303(mc.field_1772, "§e" + mgr.getMyScore() + " §6Pts", contentX, hudY + 21, 0xFFF59E0B);

            // Center Block: Timer + Integrated Info
            renderTimerCapsule(ctx, mc, centerX, hudY + 5, timerStr, remMs);
            ctx.method_25300(mc.field_1772, "§6HEAD §eHUNT", centerX, hudY + 21, 0xFFF59E0B);

            // Right Block: Mini Progress
            int totalHeads = Math.max(1, mgr.getTotalHeads());
            String progressText = "§b💀 §f" + mgr.getMyItemsCount() + "§7/§f" + totalHeads;
            int progW = mc.field_1772.method_1727(progressText);
            // Right-aligning to hudX + hudW - 12 lines the text's right edge up with the bar
            // below, whose right edge is barX + barW.
            ctx.method_25303(mc.field_1772, progressText, hudX + hudW - 12 - progW, hudY + 7, 0xFFFFFFFF);
            
            int barW = 80;
            int barH = 5;
            int barX = hudX + hudW - 12 - barW;
            int barY = hudY + 21;
            // Example: 3 of 10 heads gives ratio 0.3, and the 80-wide bar fills (int)(80 * 0.3) =
            // 24 pixels; ratios above 1 are capped.
            float ratio = Math.min(1.0f, Math.max(0f, (float) mgr.getMyItemsCount() / totalHeads));
            drawModernProgressBar(ctx, barX, barY, barW, barH, ratio, pAccent, sAccent);
        }
    }

    private void renderSafariHuntHud(class_332 ctx, class_310 mc, String currentInstance) {
        SafariHuntManager mgr = SafariHuntManager.get();
        // SAFARI hunts show only in a safari instance and WILD hunts only in a wild-equivalent
        // one; any other hunt type skips the location check.
        if ("SAFARI".equalsIgnoreCase(mgr.getHuntType())) {
            if (!SessionManager.isSafariInstance(currentInstance)) return;
        } else if ("WILD".equalsIgnoreCase(mgr.getHuntType())) {
            if (!SessionManager.isWildEquivalent(currentInstance)) return;
        }

        boolean en = LanguageUtil.isEnglish();
        boolean isBattle = "BATTLE".equalsIgnoreCase(mgr.getWinMode()) && mgr.getBattleTarget() > 0;
        boolean isCommu = mgr.isCommunityMode();

        boolean reroll = mgr.isRerollEnabled();
        // Reroll mode keeps the compact panel visible even with no score, so the rotation
        // countdown stays on screen.
        if (!isBattle && mgr.getMyScore() < 1 && mgr.getMyItemsCount() < 1 && !reroll) return;

        long remMs = Math.max(0, mgr.getEndTimeMs() - System.currentTimeMillis());
        String timerStr = formatTimer(remMs);
        // In reroll mode, the rotation countdown is shown alongside the event timer.
        String rerollTimer = reroll ? formatPlainTimer(Math.max(0, mgr.getNextRerollAtMs() - System.currentTimeMillis())) : "";
        // The battle layout has a single timer slot, so both countdowns are joined there, for
        // example "↻ 01:30 · 12:45".
        String battleTimerStr = reroll ? ("↻ " + rerollTimer + " · " + timerStr) : timerStr;
        int screenW = mc.method_22683().method_4486();
        int hudH = isBattle ? 48 : 38;
        // The compact panel widens to 380 in reroll mode to fit the longer rotation progress text.
        int hudW = isBattle ? 460 : (reroll ? 380 : 340);
        int hudX = (screenW - hudW) / 2;
        int hudY = 6;

        String bannerData = resolveBannerData(mgr.getCommunityBannerData());
        String bannerColor = resolveBannerColor(mgr.getCommunityColor());

        // Palette (Emerald/Mint)
        int pAccent = 0xFF00FF88;
        int sAccent = 0xFF00E5FF;
        int pOutline = 0xFF064E3B;

        // 1. Modern Glassmorphism Background
        renderGlassContainer(ctx, hudX, hudY, hudW, hudH, pOutline, pAccent, sAccent);

        int contentX = hudX + 12;

        if (isBattle) {
            // Safari passes 0 and false for the item target, so the gauge labels show only score
            // over the battle target.
            renderBattleGauges(ctx, hudX, hudY, hudW, hudH, mgr.getMyScore(), mgr.getOpponentScore(),
                    mgr.getBattleTarget(), mgr.getMyRank(), mgr.getOpponentRank(), mgr.getMyItemsCount(),
                    mgr.getOpponentItems(), 0, false, mgr.hasOpponent(),
                    isCommu, mgr.getParticipantId(), mgr.getParticipantName(), bannerData, bannerColor,
                    mgr.isOpponentCommunity(), mgr.getOpponentId(), mgr.getOpponentName(),
                    mgr.getOpponentBannerData(), mgr.getOpponentCommunityColor(), battleTimerStr, en, pAccent, remMs);
        } else {
            // Vertical separators around the center block
            int centerX = hudX + (hudW / 2);
            // Dividers sit 58 pixels either side of center, slightly wider apart than the
            // head-hunt panel's 56.
            drawVerticalDivider(ctx, centerX - 58, hudY + 5, hudH - 10);
            drawVerticalDivider(ctx, centerX + 58, hudY + 5, hudH - 10);

            // Left Block: Rank Badge + Identity
            int rankPillW = renderRankBadge(ctx, mc, contentX, hudY + 6, mgr.getMyRank());
            int rankInfoX = contentX + rankPillW + 5;
            if (isCommu) {
                if (!bannerData.isBlank()) {
                    int accent = 0xFF00FF88;
                    try {
                        if (!bannerColor.isBlank()) accent = (int) Long.parseLong(bannerColor.replace("#", ""), 16) | 0xFF000000;
                    } catch (Exception ignored) {}
                    CommunityBannerRenderer.draw(ctx, bannerData, rankInfoX, hudY + 6, 12, accent);
                    rankInfoX += 15;
                }
                String commuStr = "§7/§f" + mgr.getTotalParticipants() + "§8 C.";
                if (!mgr.getCommunityTag().isBlank()) {
                    commuStr = "§d[" + mgr.getCommunityTag() + "] " + commuStr;
                }
                ctx.method_25303(mc.field_1772, commuStr, rankInfoX, hudY + 8, 0xFFFFFFFF);
            } else {
                ctx.method_25303(mc.field_1772, "§7/§f" + mgr.getTotalParticipants() + (en ? "§8 P." : "§8 J."), rankInfoX, hudY + 8, 0xFFFFFFFF);
            }
            ctx.method_25303(mc.field_1772, "§a" + mgr.getMyScore() + " §2Pts", contentX, hudY + 21, 0xFF00FF88);

            // Center Block: Timer + Integrated Info
            renderTimerCapsule(ctx, mc, centerX, hudY + 5, timerStr, remMs);
            if (reroll) {
                // Reroll mode: show the rotation countdown under the event timer.
                ctx.method_25300(mc.field_1772, "§a↻ " + rerollTimer, centerX, hudY + 21, 0xFF00FF88);
            } else {
                ctx.method_25300(mc.field_1772, "§3SAFARI §7HUNT", centerX, hudY + 21, 0xFF38BDF8);
            }

            // Right Block: Mini Progress
            int totalPokemon = Math.max(1, mgr.getTotalPokemon());
            // In reroll mode progress counts only the current rotation's items, against the same
            // total.
            int myItems = reroll ? mgr.getMyRotationItemsCount() : mgr.getMyItemsCount();
            // The rotation index is shown one-based, so index 0 appears as #1.
            String progressText = reroll
                    ? ("§b↻ #" + (mgr.getRotationIndex() + 1) + " · §f" + myItems + "§7/§f" + totalPokemon)
                    : ("§b🎯 §f" + myItems + "§7/§f" + totalPokemon);
            int progW = mc.field_1772.method_1727(progressText);
            ctx.method_25303(mc.field_1772, progressText, hudX + hudW - 12 - progW, hudY + 7, 0xFFFFFFFF);

            int barW = 80;
            int barH = 5;
            int barX = hudX + hudW - 12 - barW;
            int barY = hudY + 21;
            float ratio = Math.min(1.0f, Math.max(0f, (float) myItems / totalPokemon));
            drawModernProgressBar(ctx, barX, barY, barW, barH, ratio, pAccent, sAccent);
        }
    }

    /**
     * Layers are drawn back to front (shadow, surface, top highlight, outline, accent strip), so
     * each one sits over the previous; the strip is inset 12 pixels per side, and a null context
     * or non-positive size draws nothing.
     */
    static void renderGlassContainer(class_332 ctx, int x, int y, int w, int h, int outlineColor, int colorLeft, int colorRight) {
        if (ctx == null || w <= 0 || h <= 0) return;
        int r = 8;
        
        // 1. Soft outer shadow for visual lift
        ModernRenderer.drawShadow(ctx, x, y, w, h, 4, 0x50000000);
        
        // 2. Main frosted glass surface
        ModernRenderer.drawRoundedRect(ctx, x, y, w, h, r, 0xEE080E1B);
        
        // 3. Inner top light flare gradient (White highlight fading down)
        ModernRenderer.drawVerticalGradient(ctx, x, y, w, h, r, 0x1EFFFFFF, 0x00000000);
        
        // 4. Outer border frame (with accent color)
        ModernRenderer.drawRoundedOutline(ctx, x, y, w, h, r, outlineColor, 1);
        
        // 5. Accent strip on top (Left to Right Gradient)
        ModernRenderer.drawHorizontalGradient(ctx, x + 12, y + 1, w - 24, 2,
                colorLeft, colorRight);
    }

    static void renderTimerCapsule(class_332 ctx, class_310 mc, int centerX, int y, String timerStr, long remMs) {
        if (ctx == null || mc == null || mc.field_1772 == null) return;
        // Urgency starts strictly below 120000 ms, so at exactly two minutes the capsule is still
        // neutral.
        boolean urgent = remMs < 120000; // under 2 minutes
        int timerBoxW = 68;
        int timerBoxH = 13;
        // The 68-wide capsule is centered on centerX, spanning centerX - 34 to centerX + 34.
        int timerBoxX = centerX - (timerBoxW / 2);
        
        // Modern semi-transparent rounded rect capsule for timer background
        int timerBg = 0x40000000;
        int timerBorder = 0x22FFFFFF;
        // Pulse effect if under 2 minutes
        if (urgent) {
            // Integer division by 400 flips the phase every 400 ms, giving an 800 ms blink cycle
            // for the background.
            boolean pulse = (System.currentTimeMillis() / 400) % 2 == 0;
            timerBg = pulse ? 0x66EF4444 : 0x557F1D1D;
            timerBorder = 0xCCEF4444;
        }
        
        ModernRenderer.drawRoundedRectWithBorder(ctx, timerBoxX, y, timerBoxW, timerBoxH, 4, timerBg, timerBorder, 1);
        
        // The text color follows the same 400 ms phase as the background, switching between two
        // color codes while urgent.
        String timeColor = urgent ? ((System.currentTimeMillis() / 400) % 2 == 0 ? "§c" : "§e") : "§f";
        ctx.method_25300(mc.field_1772, timeColor + "⏱ " + timerStr, centerX, y + 2, 0xFFFFFFFF);
    }

    /**
     * Two stacked gradients fade from faint at both ends to brighter in the middle; the second
     * takes h - halfH so odd heights are fully covered, e.g. h = 27 gives segments of 13 and 14.
     */
    static void drawVerticalDivider(class_332 ctx, int x, int y, int h) {
        if (ctx == null || h <= 0) return;
        int halfH = h / 2;
        ModernRenderer.drawVerticalGradient(ctx, x, y, 1, halfH, 0x02FFFFFF, 0x1EFFFFFF);
        ModernRenderer.drawVerticalGradient(ctx, x, y + halfH, 1, h - halfH, 0x1EFFFFFF, 0x02FFFFFF);
    }

    static void drawModernProgressBar(class_332 ctx, int x, int y, int w, int h, float ratio, int colorStart, int colorEnd) {
        if (ctx == null || w <= 0 || h <= 0) return;
        // The radius is capped at half the height: a 5-high bar gets 2 and an 8-high gauge gets 3.
        int cornerRadius = Math.min(3, h / 2);
        
        // 1. Rounded background track (translucent dark track with faint outline)
        ModernRenderer.drawRoundedRectWithBorder(ctx, x, y, w, h, cornerRadius, 0x900F172A, 0x25FFFFFF, 1);
        
        // 2. Rounded filled progress
        int fillW = (int) (w * Math.min(1.0f, Math.max(0f, ratio)));
        // For example, ratio 0.01 on an 80-wide bar gives fillW 0, so only the empty track
        // remains.
        if (fillW < 2) return; // Minimum visible fill size
        
        // The fill corner shrinks for short fills so its radius never exceeds half the fill width.
        int fillCorner = Math.min(cornerRadius, fillW / 2);
        
        // Draw rounded fill
        ModernRenderer.drawRoundedRect(ctx, x, y, fillW, h, fillCorner, colorStart);
        
        // Add horizontal progress gradient if width is large enough
        if (fillW > 4 && colorStart != colorEnd) {
            // The gradient is skipped for fills of 4 pixels or less and when both colors match,
            // leaving the solid rounded fill.
            ModernRenderer.drawHorizontalGradient(ctx, x, y, fillW, h, colorStart, colorEnd);
        }
        
        // Semi-transparent white line at the very top for a glass finish
        ctx.method_25294(x + 1, y, x + fillW - 1, y + 1, 0x35FFFFFF);
    }

    /**
     * Mirror of drawModernProgressBar: the fill grows from the right edge and the gradient runs
     * from colorEnd to colorStart, so colorStart stays at the track's outer edge.
     */
    static void drawModernProgressBarInverted(class_332 ctx, int x, int y, int w, int h, float ratio, int colorStart, int colorEnd) {
        if (ctx == null || w <= 0 || h <= 0) return;
        int cornerRadius = Math.min(3, h / 2);
        
        // Rounded track background & outline
        ModernRenderer.drawRoundedRectWithBorder(ctx, x, y, w, h, cornerRadius, 0x900F172A, 0x25FFFFFF, 1);
        
        int fillW = (int) (w * Math.min(1.0f, Math.max(0f, ratio)));
        if (fillW < 2) return;
        
        // Anchors the fill on the right: w = 135 and ratio 0.5 give fillW 67 and fillX = x + 68.
        int fillX = x + w - fillW;
        int fillCorner = Math.min(cornerRadius, fillW / 2);
        
        // Draw inverted rounded fill
        ModernRenderer.drawRoundedRect(ctx, fillX, y, fillW, h, fillCorner, colorStart);
        
        if (fillW > 4 && colorStart != colorEnd) {
            ModernRenderer.drawHorizontalGradient(ctx, fillX, y, fillW, h, colorEnd, colorStart);
        }
        
        // Semi-transparent white highlight at the very top
        ctx.method_25294(fillX + 1, y, fillX + fillW - 1, y + 1, 0x35FFFFFF);
    }

    /**
     * Ranks 1 to 3 get their own text and colors, and any other rank uses the default style,
     * showing "-" when it is zero or negative; the returned pill width is the text width plus 4
     * pixels of padding on each side.
     */
    private int renderRankBadge(class_332 ctx, class_310 mc, int x, int y, int rank) {
        String badgeText;
        int bgCol, borderCol;
        
        if (rank == 1) {
            badgeText = "§e★ #1";
            bgCol = 0xDD78350F; // Translucent dark amber
            borderCol = 0xFFF59E0B; // Gold solid
        } else if (rank == 2) {
            badgeText = "§f#2";
            bgCol = 0xDD334155; // Translucent slate
            borderCol = 0xFFCBD5E1; // Silver solid
        } else if (rank == 3) {
            badgeText = "§6#3";
            bgCol = 0xDD582A0E; // Translucent bronze
            borderCol = 0xFFD97706; // Amber solid
        } else {
            badgeText = "§b#" + (rank > 0 ? rank : "-");
            bgCol = 0xDD0F172A; // Dark slate translucent
            borderCol = 0xFF38BDF8; // Sky blue
        }
        
        int pillW = mc.field_1772.method_1727(badgeText) + 8;
        int pillH = 12;
        
        ModernRenderer.drawRoundedRectWithBorder(ctx, x, y, pillW, pillH, 4, bgCol, borderCol, 1);
        ctx.method_25303(mc.field_1772, badgeText, x + 4, y + 2, 0xFFFFFFFF);
        return pillW;
    }

    private void renderBattleGauges(class_332 ctx, int x, int y, int w, int h, int myScore, int opponentScore,
                                    int target, int myRank, int opponentRank, int myItems, int opponentItems,
                                    int itemTarget, boolean useItemCounts, boolean hasOpponent, boolean isCommu, String participantId, String participantName,
                                    String bannerData, String bannerColor, boolean opponentCommunity, String opponentId,
                                    String opponentName, String opponentBannerData, String opponentBannerColor,
                                    String timerStr, boolean en, int pAccent, long remMs) {
        class_310 mc = class_310.method_1551();
        // A non-positive target becomes 1 so the ratios never divide by zero; the labels then show
        // "/1p".
        if (target <= 0) target = 1;
        
        int gaugeW = 135;
        int gaugeH = 8;
        // The gauges sit 33 pixels down, below the name labels at y + 9 and inside the 48-high
        // battle panel.
        int gaugeY = y + 33;

        // Left Gauge (Primary / Local Player)
        float myRatio = Math.min(1.0f, Math.max(0f, (float) myScore / target));
        // The left gauge starts 14 pixels in and the right one ends 14 pixels from the far edge;
        // with w = 460 the right gauge spans x + 311 to x + 446.
        int leftGaugeX = x + 14;
        drawModernProgressBar(ctx, leftGaugeX, gaugeY, gaugeW, gaugeH, myRatio, pAccent, 0xFF00E5FF);

        // A null or blank participantName falls back to a name read from the client.
        String localName = (participantName == null || participantName.isBlank())
                ? mc.field_1724.method_5477().getString() : participantName;
        drawIdentityIcon(ctx, mc, isCommu, participantId, localName, bannerData, bannerColor, leftGaugeX, y + 8, 18, pAccent);

        // With item counts, 4 items of 10 and 25 points give "4/10 ☠ · 25p" (plus color codes);
        // without them, 25 points of target 60 give "25/60p".
        String myProgress = useItemCounts ? (myItems + "/" + Math.max(1, itemTarget) + " ☠ §8· §a" + myScore + "p")
                : (myScore + "/" + target + "p");
        String myLabel = "§e#" + (myRank > 0 ? myRank : "-") + " §f" + mc.field_1772.method_27523(localName, 70)
                + " §7" + myProgress;
        ctx.method_25303(mc.field_1772, myLabel, leftGaugeX + 22, y + 9, 0xFFFFFFFF);

        // Center: timer
        int centerX = x + (w / 2);
        renderTimerCapsule(ctx, mc, centerX, y + 6, timerStr, remMs);

        // TIE / WINNING badge text
        int diff = myScore - opponentScore;
        String diffStr;
        int diffBg, diffBorder;
        if (!hasOpponent) {
            diffStr = en ? "§8Waiting for rival" : "§8En attente d'un rival";
            diffBg = 0x301E293B;
            diffBorder = 0x20FFFFFF;
        } else if (diff > 0) {
            diffStr = "§a▲ +" + diff + (en ? " Ahead" : " Devant");
            diffBg = 0x3510B981;
            diffBorder = 0x7010B981;
        } else if (diff < 0) {
            diffStr = "§c▼ " + diff + (en ? " Behind" : " Retard");
            diffBg = 0x35EF4444;
            diffBorder = 0x70EF4444;
        } else {
            diffStr = en ? "§b◆ Tied" : "§b◆ Égalité";
            diffBg = 0x303B82F6;
            diffBorder = 0x603B82F6;
        }
        // The badge is as wide as its text plus 12 and sits centered under the timer capsule.
        int leadW = mc.field_1772.method_1727(diffStr) + 12;
        int leadH = 12;
        ModernRenderer.drawRoundedRectWithBorder(ctx, centerX - (leadW / 2), y + 21, leadW, leadH, 4, diffBg, diffBorder, 1);
        ctx.method_25300(mc.field_1772, diffStr, centerX, y + 23, 0xFFFFFFFF);
        
        // Vertical Modern Dividers surrounding the Center Block
        drawVerticalDivider(ctx, centerX - 58, y + 5, h - 10);
        drawVerticalDivider(ctx, centerX + 58, y + 5, h - 10);

        // Right Gauge (Opponent)
        float oppRatio = Math.min(1.0f, Math.max(0f, (float) opponentScore / target));
        int rightGaugeX = x + w - 14 - gaugeW;
        int oppColor = opponentRank == 1 ? 0xFFF59E0B : 0xFFEF4444; // Gold if opponent is first, Red otherwise
        drawModernProgressBarInverted(ctx, rightGaugeX, gaugeY, gaugeW, gaugeH, oppRatio, oppColor, 0xFFFB923C);

        if (hasOpponent) {
            drawIdentityIcon(ctx, mc, opponentCommunity, opponentId, opponentName, opponentBannerData, opponentBannerColor, rightGaugeX + gaugeW - 18, y + 8, 18, oppColor);
            String opponentProgress = useItemCounts ? (opponentItems + "/" + Math.max(1, itemTarget) + " ☠ §8· §c" + opponentScore + "p")
                    : (opponentScore + "/" + target + "p");
            String label = "§e#" + opponentRank + " §f" + mc.field_1772.method_27523(opponentName, 70)
                    + " §7" + opponentProgress;
            int labelW = mc.field_1772.method_1727(label);
            // The label is right-aligned 22 pixels inside the gauge's right edge, leaving room for
            // the 18-pixel icon drawn there.
            ctx.method_25303(mc.field_1772, label, rightGaugeX + gaugeW - 22 - labelW, y + 9, 0xFFFFFFFF);
        } else {
            String waiting = en ? "§8No opponent yet" : "§8Aucun adversaire";
            int waitingW = mc.field_1772.method_1727(waiting);
            // With no icon to clear, the waiting text is right-aligned flush with the gauge edge.
            ctx.method_25303(mc.field_1772, waiting, rightGaugeX + gaugeW - waitingW, y + 9, 0xFFFFFFFF);
        }
    }

    /**
     * Communities get a frame in the parsed accent with their banner inset 2 pixels, or a "◆"
     * glyph when there is no banner; players get a frame in fallbackColor and then skin layers,
     * and the empty frame stays if no skin resolves.
     */
    private void drawIdentityIcon(class_332 ctx, class_310 mc, boolean community, String id,
                                  String name, String bannerData, String bannerColor, int x, int y, int size, int fallbackColor) {
        if (community) {
            // parseColor is used here, so any color that is not six hex digits falls back to the
            // caller's color.
            int accent = parseColor(bannerColor, fallbackColor);
            ModernRenderer.drawRoundedRectWithBorder(ctx, x, y, size, size, 4, 0xD00B1424, accent, 1);
            if (bannerData != null && !bannerData.isBlank()) {
                CommunityBannerRenderer.draw(ctx, bannerData, x + 2, y + 2, size - 4, accent);
            } else {
                ctx.method_25300(mc.field_1772, "◆", x + (size / 2), y + 5, accent);
            }
            return;
        }
        ModernRenderer.drawRoundedRectWithBorder(ctx, x, y, size, size, 4, 0xD00B1424, fallbackColor, 1);
        try {
            class_8685 skin = SocialPlayerSkinResolver.resolve(mc, id, name);
            if (skin == null) {
                return;
            }
            // Face layer, then hat layer
            ctx.method_25293(skin.comp_1626(), x + 2, y + 2, size - 4, size - 4, 8.0f, 8.0f, 8, 8, 64, 64);
            ctx.method_25293(skin.comp_1626(), x + 2, y + 2, size - 4, size - 4, 40.0f, 8.0f, 8, 8, 64, 64);
        } catch (Throwable ignored) {
            // Keep the rounded fallback frame if the skin cannot be resolved.
        }
    }

    /**
     * Accepts an optional "#" and surrounding spaces but requires exactly six hex digits:
     * "#1A2B3C" becomes 0xFF1A2B3C, while "#FFF", null or non-hex text return fallback.
     */
    static int parseColor(String value, int fallback) {
        try {
            String raw = value == null ? "" : value.replace("#", "").trim();
            if (raw.length() != 6) return fallback;
            return (int) Long.parseLong(raw, 16) | 0xFF000000;
        } catch (Exception ignored) {
            return fallback;
        }
    }

    /** Formats remaining time as MM:SS, cached per second. */
    String formatTimer(long remainingMs) {
        // Truncates to whole seconds, so 125400 ms and 125999 ms both map to 125 and reuse the
        // same cached text.
        long totalSeconds = Math.max(0L, remainingMs / 1000L);
        if (totalSeconds == cachedTimerSecond) {
            return cachedTimerText;
        }
        cachedTimerSecond = totalSeconds;
        long minutes = totalSeconds / 60L;
        long seconds = totalSeconds % 60L;
        // Minutes are padded to two digits but never capped: 125 s gives "02:05" and 6000 s gives
        // "100:00".
        cachedTimerText = (minutes < 10 ? "0" : "") + minutes + ":" + (seconds < 10 ? "0" : "") + seconds;
        return cachedTimerText;
    }

    /**
     * Gives the same MM:SS output as formatTimer but leaves the cache alone, so a second countdown
     * can be formatted in the same frame.
     */
    static String formatPlainTimer(long remainingMs) {
        long totalSeconds = Math.max(0L, remainingMs / 1000L);
        long minutes = totalSeconds / 60L;
        long seconds = totalSeconds % 60L;
        return (minutes < 10 ? "0" : "") + minutes + ":" + (seconds < 10 ? "0" : "") + seconds;
    }
}
