/*
 * Draws a narrow panel on the right edge of the screen for the active safari or wild hunt: a timer
 * header, list or remaining-target counts, a progress strip, up to six round target slots with
 * sprites and badges, and an optional rank and score footer. onHudRender runs each frame once
 * register has hooked it into the HUD event. It reads all of its state from SafariHuntManager and
 * SessionManager and returns early at each gate that fails. drawSideBar and drawCircleOutline
 * build their rounded shapes from one-pixel-high filled spans, and formatTimer builds the time
 * labels.
 */
package net.velneza.safarihunt.gui;

import com.mojang.blaze3d.systems.RenderSystem;

import java.util.List;
import java.util.Locale;

import net.fabricmc.fabric.api.client.rendering.v1.HudRenderCallback;
import net.velneza.arena.gui.DsBattleSpriteRepository;
import net.velneza.client.phone.rendering.ModernRenderer;
import net.velneza.client.session.SessionManager;
import net.velneza.loupgarou.LoupGarouState;
import net.velneza.pokekart.PokeKartState;
import net.velneza.pokevent.PokeventState;
import net.velneza.safarihunt.SafariHuntManager;
import net.minecraft.class_310;
import net.minecraft.class_327;
import net.minecraft.class_332;
import net.minecraft.class_9779;

/**
 * HUD vertical des chasses secrètes, ancré au bord droit de l'écran et centré verticalement.
 */
public class SafariHuntSideHud implements HudRenderCallback {
    /**
     * Set by the first register call, so later calls do not add a second callback that would draw
     * the panel twice per frame.
     */
    private static boolean registered = false;

    /**
     * Enregistre le callback HUD de la barre latérale Safari Hunt.
     */
    public static void register() {
        if (registered) return;
        registered = true;
        HudRenderCallback.EVENT.register(new SafariHuntSideHud());
    }

    /**
     * Rendu du HUD latéral si la feature est active et pertinente.
     */
    @Override
    public void onHudRender(class_332 context, class_9779 tickCounter) {
        class_310 mc = class_310.method_1551();
        // Nothing is drawn without a client or player, or while field_1842 is set.
        if (mc == null || mc.field_1724 == null || mc.field_1690.field_1842) return;
        // Any non-null field_1755 hides the panel for that frame.
        if (mc.field_1755 != null) return;

        // Masquer si un autre mode (PokeKart, Pokevent, Loup-Garou) est activé
        try { if (PokeKartState.match() != null) return; } catch (Throwable ignored) {}
        try { if (PokeventState.hasJoined) return; } catch (Throwable ignored) {}
        try { if (LoupGarouState.isInGame()) return; } catch (Throwable ignored) {}

        SafariHuntManager mgr = SafariHuntManager.get();
        // Both an active event and the right-HUD setting are needed.
        if (!mgr.hasActiveEvent() || !mgr.isHudRightEnabled()) return;

        // Vérification de l'instance courante (SAFARI ou WILD)
        String currentInstance = SessionManager.getCurrentInstanceType();
        // The instance check applies only to the SAFARI and WILD hunt types. Any other hunt type
        // skips it and draws in every instance.
        if ("SAFARI".equalsIgnoreCase(mgr.getHuntType())) {
            if (!SessionManager.isSafariInstance(currentInstance)) return;
        } else if ("WILD".equalsIgnoreCase(mgr.getHuntType())) {
            if (!SessionManager.isWildEquivalent(currentInstance)) return;
        }

        // A player counts as a participant once any score, item count or rotation item count is
        // above zero. Non-participants see only their favourites, and with no favourites the panel
        // is skipped.
        boolean isParticipant = mgr.getMyScore() > 0 || mgr.getMyItemsCount() > 0 || mgr.getMyRotationItemsCount() > 0;
        boolean hasFavorites = !mgr.getFavoriteSpecies().isEmpty();
        if (!isParticipant && !hasFavorites) return;

        // Récupérer la liste de Pokémon cibles appropriée
        List<SafariHuntManager.TargetPokemon> displayed = !isParticipant ? mgr.getFavoritePokemonForHud() : mgr.getDisplayedPokemonForHud();
        // An empty list returns here, before any sizing. This keeps circlesCount at one or more
        // below.
        if (displayed.isEmpty()) return;

        class_327 tr = mc.field_1772;
        int screenW = mc.method_22683().method_4486();
        int screenH = mc.method_22683().method_4502();

        boolean isSafari = "SAFARI".equalsIgnoreCase(mgr.getHuntType());
        // Green and cyan accents for SAFARI, amber and orange for any other type. The border
        // colour keeps its alpha at 0x90.
        int primaryAccent = isSafari ? 0xFF00FF88 : 0xFFF59E0B;  // Vert (Safari) / Ambre (Wild)
        int secondaryAccent = isSafari ? 0xFF00E5FF : 0xFFFB923C; // Cyan (Safari) / Orange (Wild)
        int borderAccent = isSafari ? 0x9000FF88 : 0x90F59E0B; // Bordure translucide (avec alpha)

        // Dimensions de la barre latérale
        int barW = 48;
        int radius = 8;
        int headerH = 28;
        int circleSize = 28;
        int circleGap = 4;
        // At most six slots are shown. With six, circlesH = 6*28 + 5*4 = 188, and barH = 28 + 188
        // + 22 = 238 with the footer, or 28 + 188 + 8 = 224 without it.
        int circlesCount = Math.min(6, displayed.size());
        int circlesH = circlesCount * circleSize + Math.max(0, circlesCount - 1) * circleGap;
        boolean showScoreFooter = isParticipant && mgr.getMyScore() > 0;
        int footerH = showScoreFooter ? 16 : 0;
        int barH = headerH + circlesH + (showScoreFooter ? footerH + 6 : 8);

        int barX = screenW - barW;
        // Centres the bar vertically while keeping 12 px margins. Example: screenH 300 and barH
        // 238 give min(50, 31) = 31. When the screen is too short, for instance screenH 240, the
        // result is max(12, -10) = 12, so the top margin wins and the bar runs past the bottom.
        int barY = Math.max(12, Math.min(screenH - barH - 12, (screenH - barH) / 2)); // Toujours aligné au centre à droite

        // Fond général de la barre latérale (translucide)
        drawSideBar(context, barX, barY, barW, barH, radius, 0xD408101E, borderAccent);
        // Barre d'accent latérale à gauche
        ModernRenderer.drawVerticalGradient(context, barX, barY + radius, 2, barH - radius * 2, primaryAccent, secondaryAccent);

        // Reflet de la barre latérale
        context.method_25294(barX + 2, barY + radius + 2, barX + 3, barY + barH - radius - 2, 0x20FFFFFF);

        // ─── Bloc d'en-tête compact ───
        boolean reroll = mgr.isRerollEnabled();
        if (reroll) {
            // The reroll countdown is used only when the next reroll time is positive. Otherwise
            // the label reads AUTO and rerollMs is unused.
            long rerollMs = mgr.getNextRerollAtMs() > 0 ? Math.max(0L, mgr.getNextRerollAtMs() - System.currentTimeMillis()) : 0L;
            String timeStr = mgr.getNextRerollAtMs() > 0 ? formatTimer(rerollMs) : "AUTO";
            context.method_25300(tr, "\u00a7a\u21BB " + timeStr, barX + barW / 2, barY + 4, 0xFFFFFFFF);
        } else {
            long endMs = Math.max(0L, mgr.getEndTimeMs() - System.currentTimeMillis());
            String timeStr = formatTimer(endMs);
            // Under two minutes left, the timer colour alternates between red and yellow every 350
            // ms.
            boolean urgent = endMs < 120000L;
            String color = urgent ? ((System.currentTimeMillis() / 350L % 2L == 0L) ? "\u00a7c" : "\u00a7e") : "\u00a7f";
            context.method_25300(tr, color + "\u23F1 " + timeStr, barX + barW / 2, barY + 4, 0xFFFFFFFF);
        }

        // Statistiques de chasse compactes (restants/total ou liste courante/max)
        int rem = 0;
        int total = Math.max(1, mgr.getTargetPokemon().size());
        for (SafariHuntManager.TargetPokemon tp : mgr.getTargetPokemon()) {
            if (!tp.claimed) rem++;
        }
        // A positive list maximum switches the label to current list over maximum. Otherwise it
        // shows unclaimed over total targets.
        if (mgr.getMaxLists() > 0) {
            String roundStr = "\u00a7bL" + mgr.getCurrentList() + "\u00a77/\u00a7b" + mgr.getMaxLists();
            context.method_25300(tr, roundStr, barX + barW / 2, barY + 14, 0xFF38BDF8);
        } else {
            String remStr = "\u00a7e" + rem + "\u00a77/\u00a7f" + total;
            context.method_25300(tr, remStr, barX + barW / 2, barY + 14, 0xFFF59E0B);
        }

        // Barre de progression horizontale
        int progTrackW = barW - 10;
        int progX = barX + 5;
        int progY = barY + 24;
        context.method_25294(progX, progY, progX + progTrackW, progY + 2, 0xFF1E293B); // piste sombre
        int claimedTargets = total - rem;
        // Example: 5 targets with 2 claimed gives 0.4, so the 38 px track gets a 15 px fill after
        // truncation. A zero fill draws nothing.
        float progRatio = Math.min(1.0f, Math.max(0.0f, (float) claimedTargets / total));
        int progFillW = (int) (progTrackW * progRatio);
        if (progFillW > 0) {
            ModernRenderer.drawHorizontalGradient(context, progX, progY, progFillW, 2, primaryAccent, secondaryAccent);
        }

        // ─── Colonne circulaire de Pokémon ───
        int circlesStartY = barY + headerH + 2;
        int r = circleSize / 2;
        for (int i = 0; i < circlesCount; i++) {
            SafariHuntManager.TargetPokemon tp = displayed.get(i);
            int cx = barX + barW / 2;
            int cy = circlesStartY + i * (circleSize + circleGap) + r;

            boolean claimed = tp.claimed;
            boolean isFav = mgr.isFavorite(tp.species);

            // Rendu des emplacements circulaires
            int bgCol = claimed ? 0xD83D0707 : 0xD0091322;
            // Claimed slots are red. Unclaimed favourites are then recoloured gold, and a
            // multiplier above 1.0 finally overrides the border and glow of any unclaimed slot,
            // favourite or not.
            int borderCol = claimed ? 0xFFEF4444 : primaryAccent;
            int glowCol = claimed ? 0x60EF4444 : (isSafari ? 0x3800FF88 : 0x38F59E0B);

            if (isFav && !claimed) {
                bgCol = 0xD00F1B2E;
                borderCol = 0xFFFFD700;
                glowCol = 0x60FFD700;
            }
            if (tp.rewardMultiplier > 1.0 && !claimed) {
                borderCol = 0xFFFFB830;
                glowCol = 0x60FFB830;
            }

            ModernRenderer.drawCircle(context, cx, cy, r - 1, bgCol);
            drawCircleOutline(context, cx, cy, r, borderCol);
            // The glow is a second ring, one pixel outside the border ring.
            drawCircleOutline(context, cx, cy, r + 1, glowCol); // Glow extérieur

            // Ombre portée circulaire à la base de l'avatar
            ModernRenderer.drawCircle(context, cx, cy + r - 5, 5, 0x40000000);

            DsBattleSpriteRepository.SpriteInfo sprite = DsBattleSpriteRepository.find(tp.species, "icon", "SHINY".equalsIgnoreCase(tp.form));
            // Tries the icon sprite first, then the front sprite, each with the shiny flag taken
            // from the form.
            if (sprite == null) sprite = DsBattleSpriteRepository.find(tp.species, "front", "SHINY".equalsIgnoreCase(tp.form));

            int sprSize = 24;
            int sprX = cx - sprSize / 2;
            int sprY = cy - sprSize / 2;

            if (sprite != null) {
                // The frame advances every 150 ms and wraps at totalFrames. The floor of 1 avoids
                // a modulo by zero.
                int frame = (int) ((System.currentTimeMillis() / 150L) % Math.max(1, sprite.totalFrames()));
                RenderSystem.enableBlend();
                RenderSystem.defaultBlendFunc();
                // Claimed sprites are tinted red and made partly transparent.
                if (claimed) RenderSystem.setShaderColor(1.0f, 0.4f, 0.4f, 0.75f);
                else RenderSystem.setShaderColor(1.0f, 1.0f, 1.0f, 1.0f);

                // The source x offset is frame times height, so frames are read as squares of side
                // height placed side by side across a texture width wide.
                context.method_25293(sprite.id(), sprX, sprY, sprSize, sprSize, frame * sprite.height(), 0.0f, sprite.height(), sprite.height(), sprite.width(), sprite.height());
                // Resets the shader colour so the red tint does not carry over to later draws.
                RenderSystem.setShaderColor(1.0f, 1.0f, 1.0f, 1.0f);
            } else {
                // Without any sprite, a star glyph stands in, red if claimed and blue if not.
                context.method_25300(tr, "\u2726", cx, cy - 4, claimed ? 0xFFEF4444 : 0xFF38BDF8);
            }

            // Badges de notification
            if (claimed) {
                // Badge "✔" en bas à droite
                context.method_25303(tr, "\u00a7c\u2714", cx + r - 7, cy + r - 8, 0xFFEF4444);
            } else if (isFav) {
                // Badge "★" favori en haut à droite
                context.method_25303(tr, "\u00a7e\u2605", cx + r - 6, cy - r - 1, 0xFFFFD700);
            }
            // Multiplicateur
            if (tp.rewardMultiplier > 1.0) {
                context.method_25303(tr, "\u00a76\u2726", cx - r + 1, cy + r - 8, 0xFFFFB830);
            }
            // Shiny / Radiant
            if ("SHINY".equalsIgnoreCase(tp.form)) {
                context.method_25303(tr, "\u00a76\u2605", cx - r + 1, cy - r, 0xFFF59E0B);
            } else if ("RADIANT".equalsIgnoreCase(tp.form)) {
                context.method_25303(tr, "\u00a7d\u2726", cx - r + 1, cy - r, 0xFFE879F9);
            }
        }

        // ─── Pied du HUD : Score de participation Safari ───
        if (showScoreFooter) {
            // Places the 14 px footer box 3 px above the bar's bottom edge, inside the 22 px
            // reserved for it.
            int footY = barY + barH - footerH - 3;
            ModernRenderer.drawRoundedRectWithBorder(context, barX + 4, footY, barW - 8, 14, 3, 0xD00B1424, 0xFF1E293B, 1);
            // Rank 1 is yellow, rank 2 white, and any other rank aqua.
            String rankStr = mgr.getMyRank() == 1 ? "\u00a7e#" + mgr.getMyRank() : (mgr.getMyRank() == 2 ? "\u00a7f#" + mgr.getMyRank() : "\u00a7b#" + mgr.getMyRank());
            String ptsStr = " \u00a7a" + mgr.getMyScore() + "p";
            context.method_25300(tr, rankStr + ptsStr, barX + barW / 2, footY + 3, 0xFFFFFFFF);
        }
    }

    /**
     * Dessine une barre latérale vectorielle aux coins gauches arrondis.
     */
    public static void drawSideBar(class_332 ctx, int x, int y, int width, int height, int radius, int fillColor, int borderColor) {
        if (width <= 0 || height <= 0) return;
        // Limits the corner radius to the width and half the height, so the top and bottom corners
        // never overlap. With height 10 and radius 8, r becomes 5.
        int r = Math.min(radius, Math.min(width, height / 2));

        // Remplissage avec coins arrondis à gauche (left sides rounded)
        if ((fillColor >> 24 & 0xFF) > 0) {
            ctx.method_25294(x + r, y, x + width, y + height, fillColor);
            ctx.method_25294(x, y + r, x + r, y + height - r, fillColor);
            for (int i = 0; i < r; i++) {
                // Row i of a corner spans h pixels left of x + r. With r = 8, row 0 gives
                // round(sqrt(15)) = 4 and row 7 gives 8, which curves the corner.
                int h = (int) Math.round(Math.sqrt(r * r - (r - 1 - i) * (r - 1 - i)));
                ctx.method_25294(x + r - h, y + i, x + r, y + i + 1, fillColor);
                ctx.method_25294(x + r - h, y + height - 1 - i, x + r, y + height - i, fillColor);
            }
        }

        // Contour
        if ((borderColor >> 24 & 0xFF) > 0) {
            ctx.method_25294(x + r, y, x + width, y + 1, borderColor);
            ctx.method_25294(x + r, y + height - 1, x + width, y + height, borderColor);
            ctx.method_25294(x, y + r, x + 1, y + height - r, borderColor);

            for (int i = 0; i < r; i++) {
                // The border on each corner row is the gap between the outer quarter circle and an
                // inner one of radius r - 1, shifted down one row. Row 0 has no inner span, so its
                // full outer width is drawn.
                int hOuter = (int) Math.round(Math.sqrt(r * r - (r - 1 - i) * (r - 1 - i)));
                int rInner = r - 1;
                int hInner = 0;
                if (rInner > 0) {
                    int innerIdx = i - 1;
                    if (innerIdx >= 0 && innerIdx < rInner) {
                        hInner = (int) Math.round(Math.sqrt(rInner * rInner - (rInner - 1 - innerIdx) * (rInner - 1 - innerIdx)));
                    }
                }
                int xOuter = x + r - hOuter;
                int xInner = x + r - hInner;
                // Rows where the inner span reaches the outer one draw no border pixels.
                if (xInner > xOuter) {
                    ctx.method_25294(xOuter, y + i, xInner, y + i + 1, borderColor);
                    ctx.method_25294(xOuter, y + height - 1 - i, xInner, y + height - i, borderColor);
                }
            }
        }
    }

    /**
     * Dessine un contour circulaire (anneau) autour d'un point central.
     */
    public static void drawCircleOutline(class_332 ctx, int cx, int cy, int r, int color) {
        // A transparent colour or a non-positive radius draws nothing.
        if ((color >> 24 & 0xFF) == 0) return;
        if (r <= 0) return;
        int rIn = r - 1;
        for (int row = -r; row <= r; row++) {
            int halfOuter = (int) Math.round(Math.sqrt(r * r - row * row));
            // Rows beyond the inner radius form the ring's top and bottom caps and are filled
            // across their full width. Inner rows draw only the two side segments between the
            // inner and outer half-widths. With r = 3, rows -3 and 3 are caps and rows -2 to 2 are
            // split.
            if (Math.abs(row) > rIn) {
                ctx.method_25294(cx - halfOuter, cy + row, cx + halfOuter + 1, cy + row + 1, color);
            } else {
                int halfInner = (int) Math.round(Math.sqrt(rIn * rIn - row * row));
                ctx.method_25294(cx - halfOuter, cy + row, cx - halfInner, cy + row + 1, color);
                ctx.method_25294(cx + halfInner + 1, cy + row, cx + halfOuter + 1, cy + row + 1, color);
            }
        }
    }

    /**
     * Formate le temps restant sous la forme 00:00 ou 0h00.
     */
    private static String formatTimer(long ms) {
        // Example: 3,725,000 ms is 3725 s and reads 1h02, while 95,000 ms reads 01:35. Seconds are
        // dropped once an hour or more remains.
        long totalSeconds = Math.max(0L, ms / 1000L);
        long hours = totalSeconds / 3600L;
        long minutes = (totalSeconds % 3600L) / 60L;
        long seconds = totalSeconds % 60L;
        if (hours > 0) {
            return String.format(Locale.ROOT, "%dh%02d", hours, minutes);
        }
        return String.format(Locale.ROOT, "%02d:%02d", minutes, seconds);
    }
}
