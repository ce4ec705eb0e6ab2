/*
 * Static drawing and text helpers for the adventure menu screens. It draws a framed backdrop with
 * title and footer, builds two kinds of clickable button that restyle themselves when focused, and
 * draws icons: textured menu icons picked by a string key, animated species sprites from
 * DsBattleSpriteRepository, and a pokeball fallback. It also draws HP and EXP gauges plus status,
 * gender and type badges, and turns raw move, ability, stat and nature ids into French or English
 * display text. The button renderers call drawMenuIcon and drawPokemonIcon, which fall back to
 * drawPokeball when there is nothing to show. Nothing is stored between calls, and the animation
 * phases are read from the wall clock on every draw.
 */
package net.velneza.pokeadventure;

import java.util.Locale;
import java.util.function.Supplier;

import net.velneza.arena.gui.DsBattleSpriteRepository;
import net.velneza.client.phone.rendering.ModernRenderer;
import net.velneza.util.LanguageUtil;
import net.minecraft.class_1074;
import net.minecraft.class_1109;
import net.minecraft.class_1144;
import net.minecraft.class_2561;
import net.minecraft.class_2960;
import net.minecraft.class_327;
import net.minecraft.class_332;
import net.minecraft.class_3417;
import net.minecraft.class_4185;

/**
 * Holds only static members, and its private constructor means it is never instantiated.
 */
public final class PokeAdventureMenuChrome {
    /**
     * Texture identifiers in the "velneza" namespace, built once when the class loads. The
     * pokeball texture is also the fallback for unknown menu keys and for missing species sprites.
     */
    public static final class_2960 TEX_POKEBALL = class_2960.method_60655("velneza", "textures/gui/icons/pokeballs_standard.png");
    public static final class_2960 TEX_APP_BAG = class_2960.method_60655("velneza", "textures/gui/pc/apps/pokelaunchpad.png");
    public static final class_2960 TEX_APP_DEX = class_2960.method_60655("velneza", "textures/gui/pc/apps/wiki.png");
    public static final class_2960 TEX_APP_MAIL = class_2960.method_60655("velneza", "textures/gui/pc/apps/mail.png");
    public static final class_2960 TEX_APP_MULTI = class_2960.method_60655("velneza", "textures/gui/pc/apps/arenas_structures.png");
    public static final class_2960 TEX_APP_SETTINGS = class_2960.method_60655("velneza", "textures/gui/pc/apps/settingicon.png");
    public static final class_2960 TEX_APP_PC = class_2960.method_60655("velneza", "textures/gui/pc/boot_logo.png");
    public static final class_2960 TEX_ENERGY = class_2960.method_60655("velneza", "textures/gui/icons/energy_natural.png");
    public static final class_2960 TEX_POKEDOLLARS = class_2960.method_60655("velneza", "textures/gui/icons/pokedollars.png");

    private PokeAdventureMenuChrome() {
    }

    /**
     * Returns the English argument when LanguageUtil.isEnglish() is true and the French one
     * otherwise. Both strings are evaluated by the caller either way, and a null argument is
     * returned as is.
     */
    public static String tr(String fr, String en) {
        return LanguageUtil.isEnglish() ? en : fr;
    }

    /**
     * Paints the full screen, back to front: a gradient over w by h, stripes, a bordered panel
     * inset 12, an outline inset 15, a header band and two rule rows. The pokeball and title come
     * next, then the footer line h - 34 pixels down. Later calls overdraw earlier ones, so this
     * order decides what stays visible.
     */
    public static void frame(class_332 ctx, class_327 font, int w, int h, String title, String subtitle) {
        ModernRenderer.drawVerticalGradient(ctx, 0, 0, w, h, -15850959, -15124660);
        int gridColor = 0x12FFFFFF;
        // One-pixel stripes every 6 rows. For h = 240 that is 40 stripes, starting at y = 0, 6, …,
        // 234.
        for (int y = 0; y < h; y += 6) {
            ctx.method_25294(0, y, w, y + 1, gridColor);
        }
        ModernRenderer.drawRoundedRectWithBorder(ctx, 12, 12, w - 24, h - 24, 9, -920080, -8743256, 3);
        ModernRenderer.drawRoundedOutline(ctx, 15, 15, w - 30, h - 30, 7, -3549476, 1);
        // The header band runs 34 pixels from y = 15 to y = 49, so the two rule rows at 48–51 sit
        // over its lower edge.
        ModernRenderer.drawVerticalGradient(ctx, 15, 15, w - 30, 34, 7, -14988958, -14130047);
        ctx.method_25294(15, 48, w - 15, 50, -1720232);
        ctx.method_25294(15, 50, w - 15, 51, -7442136);
        // The pokeball is centred at (28, 32) with radius 8, which puts it left of the title text
        // that starts at x = 42.
        drawPokeball(ctx, 28, 32, 8);
        ctx.method_51433(font, title, 42, 27, -1, true);
        int footerY = h - 34;
        // A null or blank subtitle is skipped. Otherwise it gets a width budget of w - 190, so
        // that it stays clear of the right-aligned hints; for w = 400 that budget is 210.
        if (subtitle != null && !subtitle.isBlank()) {
            ctx.method_51433(font, font.method_27523(subtitle, w - 190), 26, footerY, -13218208, false);
        }
        String hints = tr("[\u21b5] Valider   [\u00c9chap] Retour", "[\u21b5] Select   [Esc] Back");
        // Right-aligns the key hints 24 pixels from the right edge. For w = 400 and a hint string
        // 150 wide, x = 226.
        ctx.method_51433(font, hints, w - font.method_1727(hints) - 24, footerY, -10125166, false);
    }

    /**
     * Same as the icon overload with a null iconKey, so the label starts at the left padding with
     * no icon slot.
     */
    public static class_4185 button(class_327 font, String label, int x, int y, int w, int h, Runnable action) {
        return button(font, label, null, x, y, w, h, action);
    }

    /**
     * Builds a class_4185 whose press callback runs action. The anonymous subclass overrides
     * method_25354 and method_48579 with this menu's sound and look. A null or blank iconKey
     * leaves out the icon slot.
     */
    public static class_4185 button(class_327 font, String label, String iconKey, int x, int y, int w, int h, Runnable action) {
        return new class_4185(x, y, w, h, class_2561.method_43470(label), b -> action.run(), supplier -> supplier.get()){
            
            // Plays class_3417.field_15015 with the values 1.0f and
            // PokeAdventureAudio.effects(1.0f) instead of the inherited behaviour.
            public void method_25354(class_1144 sounds) {
                sounds.method_4873(class_1109.method_4757(class_3417.field_15015.comp_349(), 1.0f, PokeAdventureAudio.effects(1.0f)));
            }

            // Reads position and size from the widget on each draw, so moving or resizing the
            // button later takes effect without rebuilding it.
            protected void method_48579(class_332 ctx, int mx, int my, float delta) {
                // Either method_49606 or method_25370 being true is enough to switch to the
                // focused colours, the thicker outline and the arrow marker.
                boolean focus = this.method_49606() || this.method_25370();
                int bx = this.method_46426();
                int by = this.method_46427();
                int bw = this.method_25368();
                int bh = this.method_25364();
                // When field_22763 is false, only a flat box and the label are drawn, and the
                // early return skips the icon, arrow and highlight. The label width budget is bw -
                // 14; for bw = 120 that is 106.
                if (!this.field_22763) {
                    ModernRenderer.drawRoundedRectWithBorder(ctx, bx, by, bw, bh, 5, -4537141, -7693400, 1);
                    ctx.method_51433(font, font.method_27523(this.method_25369().getString(), bw - 14), bx + 8, by + (bh - 8) / 2, -10325121, false);
                    return;
                }
                // Cycles 0, 1, 2 with one step per 200 ms, and only while focused. For example, at
                // 1,000,450 ms, 1000450 / 200 = 5002 and 5002 % 3 = 1.
                int bounceOff = focus ? (int)(System.currentTimeMillis() / 200L % 3L) : 0; 

                int bgTop = focus ? -13270368 : -14461838;
                int bgBot = focus ? -14460302 : -15122859;
                ModernRenderer.drawVerticalGradient(ctx, bx, by, bw, bh, 5, bgTop, bgBot);

                int bd = focus ? -208051 : -8741968;
                // The outline is 2 pixels when focused and 1 otherwise. The rectangle stays the
                // same size, so the button does not shift.
                ModernRenderer.drawRoundedOutline(ctx, bx, by, bw, bh, 5, bd, focus ? 2 : 1);

                // A one-pixel highlight row inset 4 pixels from each side, just below the top
                // edge.
                ctx.method_25294(bx + 4, by + 1, bx + bw - 4, by + 2, focus ? 1627389951 : 721420287);

                int txtX = bx + 8;
                // A 14-pixel icon at bx + 6, vertically centred: for bh = 20 the offset is (20 -
                // 14) / 2 = 3. The text start then moves to bx + 24 to clear it.
                if (iconKey != null && !iconKey.isBlank()) {
                    PokeAdventureMenuChrome.drawMenuIcon(ctx, iconKey, bx + 6, by + (bh - 14) / 2, 14);
                    txtX = bx + 24;
                }

                if (focus) {
                    // The arrow is drawn just before the text start and moved by the bounce
                    // offset. The text is then pushed 10 pixels right so that the two never
                    // overlap.
                    ctx.method_51433(font, "\u25b6", txtX - 2 + bounceOff, by + (bh - 8) / 2, -2078648, true);
                    txtX += 10;
                }

                int txtCol = focus ? -1 : -1642507;
                // The label width budget is what remains after the left slot, minus 8 on the
                // right. For bw = 120 with an icon and focus, txtX - bx = 34, so the budget is 120
                // - 34 - 8 = 78.
                String visibleText = font.method_27523(this.method_25369().getString(), bw - (txtX - bx) - 8);
                ctx.method_51433(font, visibleText, txtX, by + (bh - 8) / 2, txtCol, true);
            }
        };
    }

    /**
     * Like button, except the left slot shows a species icon. speciesSupplier is queried on every
     * draw, so the icon follows the current species without rebuilding the widget. A null supplier
     * or a null result shows the pokeball.
     */
    public static class_4185 pokemonButton(class_327 font, String label, Supplier<String> speciesSupplier, int x, int y, int w, int h, Runnable action) {
        return new class_4185(x, y, w, h, class_2561.method_43470(label), b -> action.run(), supplier -> supplier.get()){
            
            public void method_25354(class_1144 sounds) {
                sounds.method_4873(class_1109.method_4757(class_3417.field_15015.comp_349(), 1.0f, PokeAdventureAudio.effects(1.0f)));
            }

            // Identical to button's renderer up to the highlight row; only the icon slot and the
            // text start differ.
            protected void method_48579(class_332 ctx, int mx, int my, float delta) {
                boolean focus = this.method_49606() || this.method_25370();
                int bx = this.method_46426();
                int by = this.method_46427();
                int bw = this.method_25368();
                int bh = this.method_25364();
                if (!this.field_22763) {
                    ModernRenderer.drawRoundedRectWithBorder(ctx, bx, by, bw, bh, 5, -4537141, -7693400, 1);
                    ctx.method_51433(font, font.method_27523(this.method_25369().getString(), bw - 14), bx + 8, by + (bh - 8) / 2, -10325121, false);
                    return;
                }
                int bounceOff = focus ? (int)(System.currentTimeMillis() / 200L % 3L) : 0; 

                int bgTop = focus ? -13270368 : -14461838;
                int bgBot = focus ? -14460302 : -15122859;
                ModernRenderer.drawVerticalGradient(ctx, bx, by, bw, bh, 5, bgTop, bgBot);

                int bd = focus ? -208051 : -8741968;
                ModernRenderer.drawRoundedOutline(ctx, bx, by, bw, bh, 5, bd, focus ? 2 : 1);

                ctx.method_25294(bx + 4, by + 1, bx + bw - 4, by + 2, focus ? 1627389951 : 721420287);

                // The icon is at most 18 pixels and shrinks for short buttons: bh = 16 gives 14,
                // bh = 30 gives 18.
                int size = Math.min(18, bh - 4);
                String species = speciesSupplier != null ? speciesSupplier.get() : null;
                PokeAdventureMenuChrome.drawPokemonIcon(ctx, species, bx + 5, by + (bh - size) / 2, size);
                // The text starts after the icon plus a gap. For size 18 that is bx + 26, and 10
                // more when the arrow is shown.
                int txtX = bx + size + 8;

                if (focus) {
                    ctx.method_51433(font, "\u25b6", txtX - 2 + bounceOff, by + (bh - 8) / 2, -2078648, true);
                    txtX += 10;
                }

                int txtCol = focus ? -1 : -1642507;
                String visibleText = font.method_27523(this.method_25369().getString(), bw - (txtX - bx) - 8);
                ctx.method_51433(font, visibleText, txtX, by + (bh - 8) / 2, txtCol, true);
            }
        };
    }

    /**
     * Draws the pokeball texture with its top-left corner at (cx - radius, cy - radius). The drawn
     * size is never below 8, so radius 2 still gives an 8-pixel square, and it is not centred on
     * (cx, cy).
     */
    public static void drawPokeball(class_332 ctx, int cx, int cy, int radius) {
        int size = Math.max(8, radius * 2);
        ctx.method_25290(TEX_POKEBALL, cx - radius, cy - radius, 0.0f, 0.0f, size, size, size, size);
    }

    /**
     * Draws an animated sprite icon in a size by size square. A null or blank species, a missing
     * sprite, or a sprite with a non-positive width or height gets a pokeball of radius size / 2
     * in the same square instead.
     */
    public static void drawPokemonIcon(class_332 ctx, String species, int x, int y, int size) {
        if (species == null || species.isBlank()) {
            PokeAdventureMenuChrome.drawPokeball(ctx, x + size / 2, y + size / 2, size / 2);
            return;
        }
        DsBattleSpriteRepository.SpriteInfo icon = DsBattleSpriteRepository.findByKey(species, "icon", false);
        if (icon == null || icon.height() <= 0 || icon.width() <= 0) {
            PokeAdventureMenuChrome.drawPokeball(ctx, x + size / 2, y + size / 2, size / 2);
            return;
        }
        long time = System.currentTimeMillis();
        // The frame count is kept at 1 or more, so the modulo never divides by zero. The frame
        // advances every 180 ms: with 2 frames, the time 540 ms gives 540 / 180 = 3 and 3 % 2 = 1.
        int frames = Math.max(1, icon.totalFrames());
        int frame = (int)(time / 180L % frames);
        // The offset frame * icon.height(), with a region icon.height() square, treats the sheet
        // as frames placed side by side, each as wide as the sheet is tall. With height 32, frame
        // 1 starts at 32.
        ctx.method_25293(icon.id(), x, y, size, size, frame * icon.height(), 0.0f, icon.height(), icon.height(), icon.width(), icon.height());
    }

    /**
     * Resolves an icon key. A null key draws nothing. The prefix "pokemon:" is checked
     * case-sensitively and the rest is passed as a species, so "pokemon:pikachu" draws the
     * "pikachu" sprite, while "Pokemon:pikachu" reaches the switch and falls to the pokeball
     * default.
     */
    public static void drawMenuIcon(class_332 ctx, String iconKey, int x, int y, int size) {
        if (iconKey == null) {
            return;
        }
        if (iconKey.startsWith("pokemon:")) {
            PokeAdventureMenuChrome.drawPokemonIcon(ctx, iconKey.substring("pokemon:".length()), x, y, size);
            return;
        }
        // Lowercasing with Locale.ROOT keeps the matching the same in every default locale. Each
        // texture is listed under an English and a French alias, and any unlisted key draws the
        // pokeball.
        switch (iconKey.toLowerCase(Locale.ROOT)) {
            case "party": case "pokemon": {
                ctx.method_25290(TEX_POKEBALL, x, y, 0.0f, 0.0f, size, size, size, size);
                break;
            }
            case "bag": case "sac": {
                ctx.method_25290(TEX_APP_BAG, x, y, 0.0f, 0.0f, size, size, size, size);
                break;
            }
            case "pokedex": case "dex": {
                ctx.method_25290(TEX_APP_DEX, x, y, 0.0f, 0.0f, size, size, size, size);
                break;
            }
            case "journal": case "quest": {
                ctx.method_25290(TEX_APP_MAIL, x, y, 0.0f, 0.0f, size, size, size, size);
                break;
            }
            case "multiplayer": case "coop": {
                ctx.method_25290(TEX_APP_MULTI, x, y, 0.0f, 0.0f, size, size, size, size);
                break;
            }
            case "options": case "settings": {
                ctx.method_25290(TEX_APP_SETTINGS, x, y, 0.0f, 0.0f, size, size, size, size);
                break;
            }
            case "pc": {
                ctx.method_25290(TEX_APP_PC, x, y, 0.0f, 0.0f, size, size, size, size);
                break;
            }
            // The quit and back icons are drawn from filled rectangles rather than textures.
            case "quit": case "exit": {
                PokeAdventureMenuChrome.drawQuitIcon(ctx, x, y, size);
                break;
            }
            case "back": case "retour": {
                PokeAdventureMenuChrome.drawBackIcon(ctx, x, y, size);
                break;
            }
            default: {
                ctx.method_25290(TEX_POKEBALL, x, y, 0.0f, 0.0f, size, size, size, size);
                break;
            }
        }
    }

    /**
     * Passes the smaller of w and h as a square size anchored at (x, y). For a 30 by 20 area the
     * icon is 20 pixels and is not centred horizontally.
     */
    public static void drawProceduralIcon(class_332 ctx, String iconKey, int x, int y, int w, int h) {
        PokeAdventureMenuChrome.drawMenuIcon(ctx, iconKey, x, y, Math.min(w, h));
    }

    private static void drawBagIcon(class_332 ctx, int x, int y, int s) {
        ctx.method_25294(x + 2, y + 3, x + s - 2, y + s - 1, -2978254);
        ctx.method_25294(x + 1, y + 5, x + s - 1, y + s - 2, -4688608);
        ctx.method_25294(x + 2, y + 2, x + s - 2, y + 7, -7449832);
        ctx.method_25294(x + s / 2 - 1, y + 6, x + s / 2 + 1, y + 9, -663424);
        ctx.method_25294(x + 4, y + 1, x + s - 4, y + 3, -9420784);
    }

    private static void drawPokedexIcon(class_332 ctx, int x, int y, int s) {
        ModernRenderer.drawRoundedRect(ctx, x + 2, y + 1, s - 4, s - 2, 3, -2611160);
        ModernRenderer.drawCircle(ctx, x + 5, y + 4, 2, -13058568);
        ctx.method_25294(x + 5, y + 4, x + 6, y + 5, -1);
        ctx.method_25294(x + 9, y + 3, x + 11, y + 5, -11870592);
        ctx.method_25294(x + 11, y + 3, x + 13, y + 5, -340971);
        ModernRenderer.drawRoundedRect(ctx, x + 4, y + 7, s - 8, s - 10, 2, -15457238);
        ctx.method_25294(x + 5, y + 9, x + s - 5, y + 10, -13058568);
    }

    private static void drawJournalIcon(class_332 ctx, int x, int y, int s) {
        ctx.method_25294(x + 2, y + 1, x + s - 3, y + s - 1, -8041178);
        ctx.method_25294(x + 4, y + 2, x + s - 2, y + s - 2, -659477);
        ctx.method_25294(x + 2, y + 1, x + 4, y + s - 1, -10734826);
        ctx.method_25294(x + s / 2, y + s - 4, x + s / 2 + 2, y + s + 1, -2541512);
    }

    private static void drawMultiplayerIcon(class_332 ctx, int x, int y, int s) {
        ModernRenderer.drawCircle(ctx, x + 5, y + 5, 3, -13058568);
        ModernRenderer.drawCircle(ctx, x + s - 5, y + 5, 3, -11870592);
        ctx.method_25294(x + 2, y + 9, x + 8, y + s - 2, -14856488);
        ctx.method_25294(x + s - 8, y + 9, x + s - 2, y + s - 2, -15368131);
        ctx.method_25294(x + 7, y + 4, x + s - 7, y + 6, -208051);
    }

    private static void drawOptionsIcon(class_332 ctx, int x, int y, int s) {
        int cx = x + s / 2;
        int cy = y + s / 2;
        ModernRenderer.drawCircle(ctx, cx, cy, s / 2 - 1, -8875876);
        ctx.method_25294(cx - 1, y, cx + 1, y + s, -11243910);
        ctx.method_25294(x, cy - 1, x + s, cy + 1, -11243910);
        ModernRenderer.drawCircle(ctx, cx, cy, 2, -14273992);
    }

    /**
     * Built from four rectangles scaled by s: a narrow left panel, a wider panel, a bar through
     * the middle row and a short upright bar at the right end. For s = 14 the middle bar spans y +
     * 6 to y + 8.
     */
    private static void drawQuitIcon(class_332 ctx, int x, int y, int s) {
        ctx.method_25294(x + 2, y + 1, x + 6, y + s - 1, -7431774);
        ctx.method_25294(x + 6, y + 2, x + s - 2, y + s - 2, -139193);
        ctx.method_25294(x + 4, y + s / 2 - 1, x + s - 1, y + s / 2 + 1, -1096636);
        ctx.method_25294(x + s - 3, y + s / 2 - 3, x + s - 1, y + s / 2 + 3, -1096636);
    }

    /**
     * Draws a horizontal bar through the middle, a taller block at its left end and an upright
     * stroke near the right edge. All three use one colour, and their positions come from s / 2
     * and fixed insets.
     */
    private static void drawBackIcon(class_332 ctx, int x, int y, int s) {
        ctx.method_25294(x + 2, y + s / 2 - 1, x + s - 3, y + s / 2 + 1, -13058568);
        ctx.method_25294(x + 2, y + s / 2 - 3, x + 5, y + s / 2 + 3, -13058568);
        ctx.method_25294(x + s - 5, y + 3, x + s - 3, y + s / 2, -13058568);
    }

    /**
     * Draws a 20-pixel "PV" badge, then a bar starting 4 pixels to its right and at least 10 wide.
     * maxHp is raised to 1 or more and hp is clamped to 0..max, so bad input cannot overfill the
     * bar or divide by zero.
     */
    public static void drawHpGauge(class_332 ctx, class_327 font, int x, int y, int w, int h, int hp, int maxHp, boolean showNumbers) {
        int safeMax = Math.max(1, maxHp);
        int safeHp = Math.max(0, Math.min(hp, safeMax));
        float ratio = (float)safeHp / safeMax;
        int badgeW = 20;
        ModernRenderer.drawRoundedRectWithBorder(ctx, x, y, badgeW, h, 3, -2609104, -7727080, 1);
        ctx.method_25300(font, "PV", x + badgeW / 2, y + (h - 8) / 2, -1);
        int barX = x + badgeW + 4;
        int barW = Math.max(10, w - badgeW - 4);
        ModernRenderer.drawRoundedRectWithBorder(ctx, barX, y, barW, h, 3, -15457234, -11900808, 1);
        // Three colour bands: a ratio above 0.5, above 0.2, or 0.2 and below. At 30 of 100 HP the
        // ratio is 0.3, which picks the middle pair.
        int colorTop = ratio > 0.5f ? -9574250 : (ratio > 0.2f ? -208051 : -495247);
        int colorBottom = ratio > 0.5f ? -14112955 : (ratio > 0.2f ? -2525434 : -2349530);
        // The fill is rounded over the inner width barW - 2. For barW = 100 and ratio 0.3, 98 ×
        // 0.3 = 29.4 rounds to 29, and a zero fill skips the gradient and highlight entirely.
        int fillW = Math.round((barW - 2) * ratio);
        if (fillW > 0) {
            ModernRenderer.drawVerticalGradient(ctx, barX + 1, y + 1, fillW, h - 2, 2, colorTop, colorBottom);
            ctx.method_25294(barX + 2, y + 1, barX + fillW, y + 2, 1442840575);
        }
        // The "hp / max" text is drawn only when asked for and when the bar is at least 10 pixels
        // tall. It shows the clamped values, so hp = -5 with max 0 reads "0 / 1".
        if (showNumbers && h >= 10) {
            String label = safeHp + " / " + safeMax;
            ctx.method_25300(font, label, barX + barW / 2, y + (h - 8) / 2, -1);
        }
    }

    /**
     * Clamps ratio to 0..1 before filling the inner width w - 2. A NaN ratio passes through the
     * clamp, but Math.round(NaN) is 0, so nothing is filled.
     */
    public static void drawExpGauge(class_332 ctx, int x, int y, int w, int h, float ratio) {
        float safeRatio = Math.max(0.0f, Math.min(1.0f, ratio));
        ModernRenderer.drawRoundedRect(ctx, x, y, w, h, 2, -15718342);
        int fillW = Math.round((w - 2) * safeRatio);
        if (fillW > 0) {
            ModernRenderer.drawVerticalGradient(ctx, x + 1, y + 1, fillW, h - 2, 2, -10304257, -16612153);
            ctx.method_25294(x + 1, y + 1, x + fillW, y + 2, 1728053247);
        }
    }

    /**
     * Draws a 12-pixel-tall badge as wide as its label plus 8. A null or blank status draws
     * nothing, and a status matching no rule gets the "FORME"/"HEALTHY" label.
     */
    public static void drawStatusBadge(class_332 ctx, class_327 font, String status, int x, int y) {
        if (status == null || status.isBlank()) {
            return;
        }
        String clean = status.trim().toUpperCase(Locale.ROOT);
        int bg = -15681151;
        int border = -16484265;
        String label = PokeAdventureMenuChrome.tr("FORME", "HEALTHY");
        // The tests run in this order and the first match wins, so "FAINTED_PSN" shows K.O. and
        // "frozen", uppercased to "FROZEN", matches FROZ and shows GEL. The value "0" counts as
        // K.O. only as an exact match.
        if (clean.contains("K.O") || clean.contains("FAINT") || clean.equals("0")) {
            bg = -2349530;
            border = -8446691;
            label = "K.O.";
        } else if (clean.contains("PSN") || clean.contains("POISON")) {
            bg = -5745161;
            border = -9756248;
            label = "PSN";
        } else if (clean.contains("PAR")) {
            bg = -680437;
            border = -4959479;
            label = "PAR";
        } else if (clean.contains("BRN") || clean.contains("BRUL") || clean.contains("BURN")) {
            bg = -429290;
            border = -4046580;
            label = "BRN";
        } else if (clean.contains("GEL") || clean.contains("FRZ") || clean.contains("FROZ") || clean.contains("FREEZ")) {
            bg = -13058568;
            border = -16612153;
            label = "GEL";
        } else if (clean.contains("SLP") || clean.contains("SOM") || clean.contains("SLEEP")) {
            bg = -10193781;
            border = -13418155;
            label = "SOM";
        }
        int w = font.method_1727(label) + 8;
        ModernRenderer.drawRoundedRectWithBorder(ctx, x, y, w, 12, 3, bg, border, 1);
        ctx.method_25300(font, label, x + w / 2, y + 2, -1);
    }

    /**
     * Trims and uppercases the value, then picks a symbol. Values starting with M, such as "male",
     * get ♂, and values starting with F, such as "Female", get ♀. A value that already holds a
     * symbol keeps it, and anything else draws nothing.
     */
    public static void drawGender(class_332 ctx, class_327 font, String gender, int x, int y) {
        if (gender == null || gender.isBlank()) {
            return;
        }
        String g = gender.trim().toUpperCase(Locale.ROOT);
        if (g.startsWith("M") || g.contains("\u2642")) {
            ctx.method_25303(font, "\u2642", x, y, -13058568);
        } else if (g.startsWith("F") || g.contains("\u2640")) {
            ctx.method_25303(font, "\u2640", x, y, -757066);
        }
    }

    /**
     * The fill colour and label come from typeColor and typeLabel, so an unknown type shows the
     * default colour with "NORMAL". The label width budget is w - 4, and it is centred on x + w /
     * 2.
     */
    public static void drawTypeBadge(class_332 ctx, class_327 font, String type, int x, int y, int w, int h) {
        int color = PokeAdventureMenuChrome.typeColor(type);
        ModernRenderer.drawRoundedRectWithBorder(ctx, x, y, w, h, 4, color, 1090519039, 1);
        ctx.method_25294(x + 2, y + 1, x + w - 2, y + 2, 1090519039);
        String label = PokeAdventureMenuChrome.typeLabel(type);
        ctx.method_25300(font, font.method_27523(label, w - 4), x + w / 2, y + (h - 8) / 2, -1);
    }

    /**
     * Matches lowercase English names and French names, with and without accents. A null type maps
     * to "" and, like any unlisted name, including "normal", gets the default colour.
     */
    public static int typeColor(String type) {
        return switch (type == null ? "" : type.toLowerCase(Locale.ROOT)) {
            case "fire", "feu" -> -1943490;
            case "water", "eau" -> -10517022;
            case "grass", "plante" -> -10505377;
            case "electric", "electrik", "\u00e9lectrik" -> -1920194;
            case "ice", "glace" -> -9190718;
            case "fighting", "combat" -> -5947842;
            case "poison" -> -5939291;
            case "ground", "sol" -> -2969505;
            case "flying", "vol" -> -6314542;
            case "psychic", "psy" -> -1941627;
            case "bug", "insecte" -> -6311106;
            case "rock", "roche" -> -5003937;
            case "ghost", "spectre" -> -8757339;
            case "dragon" -> -9216030;
            case "dark", "tenebres", "t\u00e9n\u00e8bres" -> -10531250;
            case "steel", "acier" -> -5000254;
            case "fairy", "fee", "f\u00e9e" -> -1925197;
            default -> -5724040;
        };
    }

    /**
     * Uses the same keys as typeColor. A null, unlisted or "normal" type returns "NORMAL", and
     * POISON and DRAGON are the same in both languages.
     */
    public static String typeLabel(String type) {
        boolean en = LanguageUtil.isEnglish();
        return switch (type == null ? "" : type.toLowerCase(Locale.ROOT)) {
            case "fire", "feu" -> en ? "FIRE" : "FEU";
            case "water", "eau" -> en ? "WATER" : "EAU";
            case "grass", "plante" -> en ? "GRASS" : "PLANTE";
            case "electric", "electrik", "\u00e9lectrik" -> en ? "ELECTRIC" : "\u00c9LECTRIK";
            case "ice", "glace" -> en ? "ICE" : "GLACE";
            case "fighting", "combat" -> en ? "FIGHT" : "COMBAT";
            case "poison" -> "POISON";
            case "ground", "sol" -> en ? "GROUND" : "SOL";
            case "flying", "vol" -> en ? "FLYING" : "VOL";
            case "psychic", "psy" -> en ? "PSYCHIC" : "PSY";
            case "bug", "insecte" -> en ? "BUG" : "INSECTE";
            case "rock", "roche" -> en ? "ROCK" : "ROCHE";
            case "ghost", "spectre" -> en ? "GHOST" : "SPECTRE";
            case "dragon" -> "DRAGON";
            case "dark", "tenebres", "t\u00e9n\u00e8bres" -> en ? "DARK" : "T\u00c9N\u00c8BRES";
            case "steel", "acier" -> en ? "STEEL" : "ACIER";
            case "fairy", "fee", "f\u00e9e" -> en ? "FAIRY" : "F\u00c9E";
            default -> "NORMAL";
        };
    }

    /**
     * Draws only the box, the glyph and possibly the placeholder; the query text itself is not
     * drawn here. The placeholder shows at x + 22 only while the field is unfocused and the query
     * is null or empty.
     */
    public static void drawSearchFieldFrame(class_332 ctx, class_327 font, int x, int y, int w, int h, String query, String placeholder, boolean focused) {
        int bg = -985870;
        int border = focused ? -680437 : -8151890;
        ModernRenderer.drawRoundedRectWithBorder(ctx, x, y, w, h, 5, bg, border, focused ? 2 : 1);
        ctx.method_51433(font, "\ud83d\udd0d", x + 6, y + (h - 8) / 2, -10193781, false);
        if ((query == null || query.isEmpty()) && placeholder != null && !focused) {
            ctx.method_51433(font, placeholder, x + 22, y + (h - 8) / 2, -7035976, false);
        }
    }

    /**
     * Uppercases the first letter after any whitespace, '-', '/', or either apostrophe and
     * lowercases all other letters. "LANCE-flammes" becomes "Lance-Flammes". Null or blank input
     * returns "".
     */
    public static String capitalizeWords(String str) {
        if (str == null || str.isBlank()) return "";
        char[] chars = str.toCharArray();
        boolean capitalizeNext = true;
        for (int i = 0; i < chars.length; i++) {
            char c = chars[i];
            if (Character.isWhitespace(c) || c == '-' || c == '/' || c == '\'' || c == '\u2019') {
                capitalizeNext = true;
            } else {
                if (capitalizeNext) {
                    chars[i] = Character.toUpperCase(c);
                    capitalizeNext = false;
                } else {
                    chars[i] = Character.toLowerCase(c);
                }
            }
        }
        String res = new String(chars);
        // Lowercases a lone capitalised "à" before O or Eau. For example, "pistolet a o"
        // capitalises to "Pistolet A O" and becomes "Pistolet à O", and "pistolet à o" first
        // becomes "Pistolet À O" and then the same.
        res = res.replace(" A O", " \u00e0 O").replace(" A Eau", " \u00e0 Eau");
        res = res.replace(" \u00c0 O", " \u00e0 O");
        res = res.replace(" D'o", " d'O").replace(" D'eau", " d'Eau")
                 .replace(" D'air", " d'Air").replace(" D'boule", " d'Boule");
        return res;
    }

    /**
     * Resolution order: the built-in French table (only when LanguageUtil.isFrench() is true),
     * then DsBattleSpriteRepository.moveName, then PokeAdventureBattleText.move. The last resort
     * is the raw id with underscores turned into spaces, so "dragon_tail" becomes "Dragon Tail".
     */
    public static String formatMoveName(String rawMove) {
        if (rawMove == null || rawMove.isBlank()) return "";
        boolean isFr = LanguageUtil.isFrench();
        // Keeps only lowercase ASCII letters and digits, so "Water_Gun" and "water gun" both
        // become "watergun", which maps to "Pistolet à O". Accented letters are dropped rather
        // than kept.
        String clean = rawMove.toLowerCase(Locale.ROOT).replaceAll("[^a-z0-9]", "");
        
        if (isFr) {
            String fallback = switch (clean) {
                case "tackle" -> "Charge";
                case "tailwhip" -> "Mimi-Queue";
                case "bubble" -> "Écume";
                case "watergun" -> "Pistolet à O";
                case "scratch" -> "Griffe";
                case "growl" -> "Rugissement";
                case "ember" -> "Flammèche";
                case "vinewhip" -> "Fouet Lianes";
                case "leechseed" -> "Vampigraine";
                case "quickattack" -> "Vive-Attaque";
                case "bite" -> "Morsure";
                case "headbutt" -> "Coup d'Boule";
                case "protect" -> "Abri";
                case "thunderbolt" -> "Tonnerre";
                case "flamethrower" -> "Lance-Flammes";
                case "surf" -> "Surf";
                case "icebeam" -> "Laser Glace";
                case "psychic" -> "Psyko";
                case "earthquake" -> "Séisme";
                case "shadowball" -> "Ball'Ombre";
                case "swordsdance" -> "Danse-Lames";
                case "toxic" -> "Toxik";
                case "rest" -> "Repos";
                case "sleeppowder" -> "Poudre Dodo";
                case "spore" -> "Spore";
                case "hyperbeam" -> "Ultralaser";
                case "gigadrain" -> "Giga-Sangsue";
                case "hydropump" -> "Hydrocanon";
                case "fireblast" -> "Déflagration";
                case "blizzard" -> "Blizzard";
                case "solarbeam" -> "Lance-Soleil";
                case "thunder" -> "Fatal-Foudre";
                case "confuseray" -> "Onde Folie";
                case "agility" -> "Hâte";
                case "recover" -> "Soin";
                case "doubleteam" -> "Reflet";
                case "irondefense" -> "Mur de Fer";
                case "calmmind" -> "Plénitude";
                case "nastyplot" -> "Machination";
                case "dragonpulse" -> "Dracochoc";
                case "dracometeor" -> "Draco-Météore";
                case "closecombat" -> "Close Combat";
                case "bravebird" -> "Rapace";
                case "woodhammer" -> "Martobois";
                case "focusblast" -> "Exploforce";
                case "darkpulse" -> "Vibrobscur";
                case "energyball" -> "Éco-Sphère";
                case "roost" -> "Atterrissage";
                case "stealthrock" -> "Piège de Roc";
                case "voltswitch" -> "Change Éclair";
                case "uturn" -> "Demi-Tour";
                case "scald" -> "Ébullition";
                case "playrough" -> "Câlinerie";
                case "moonblast" -> "Pouvoir Lunaire";
                case "dazzlinggleam" -> "Éclat Magique";
                default -> null;
            };
            if (fallback != null) return fallback;
        }
        
        var key = DsBattleSpriteRepository.moveName(rawMove);
        // Any result that equals the raw id, ignoring case, counts as no translation, and the next
        // source is tried.
        if (key != null && !key.isBlank() && !key.equalsIgnoreCase(rawMove)) {
            return PokeAdventureMenuChrome.capitalizeWords(key);
        }
        
        String txt = PokeAdventureBattleText.move(rawMove);
        if (txt != null && !txt.isBlank() && !txt.equalsIgnoreCase(rawMove)) {
            return PokeAdventureMenuChrome.capitalizeWords(txt);
        }
        
        String fallbackEn = rawMove.replace('_', ' ');
        return PokeAdventureMenuChrome.capitalizeWords(fallbackEn);
    }

    /**
     * Returns "—" for null or blank input. In French it tries the built-in table first, then the
     * translation key, and otherwise capitalises the raw id, so in English "rough_skin" becomes
     * "Rough Skin".
     */
    public static String formatAbilityName(String rawAbility) {
        if (rawAbility == null || rawAbility.isBlank()) return "\u2014";
        String clean = rawAbility.toLowerCase(Locale.ROOT).replaceAll("[^a-z0-9]", "");
        boolean isFr = LanguageUtil.isFrench();
        
        if (isFr) {
            String fallback = switch (clean) {
                case "torrent" -> "Torrent";
                case "blaze" -> "Brasier";
                case "overgrow" -> "Engrais";
                case "swarm" -> "Essaim";
                case "keeneye" -> "Regard Vif";
                case "intimidate" -> "Intimidation";
                case "static" -> "Statik";
                case "levitate" -> "Lévitation";
                case "synchronize" -> "Synchro";
                case "guts" -> "Cran";
                case "thickfat" -> "Isograisse";
                case "naturalcure" -> "Médic Nature";
                case "serenegrace" -> "Sérénité";
                case "swiftswim" -> "Glissade";
                case "chlorophyll" -> "Chlorophylle";
                case "sturdy" -> "Fermeté";
                case "rockhead" -> "Tête de Roc";
                case "shellarmor" -> "Coque Armure";
                case "waterveil" -> "Ignifu-Voile";
                case "soundproof" -> "Anti-Bruit";
                case "raindish" -> "Cuvette";
                case "sandveil" -> "Voile Sable";
                case "pressure" -> "Pression";
                case "innerfocus" -> "Attention";
                case "voltabsorb" -> "Absorb Volt";
                case "waterabsorb" -> "Absorb Eau";
                case "flashfire" -> "Torche";
                case "runaway" -> "Fuite";
                case "pickup" -> "Ramassage";
                case "effectspore" -> "Pose Spore";
                case "limber" -> "Échauffement";
                case "damp" -> "Moiteur";
                case "insomnia" -> "Insomnia";
                case "speedboost" -> "Turbo";
                case "battlearmor" -> "Armurbaston";
                case "trace" -> "Calque";
                case "hugepower" -> "Coloforce";
                case "purepower" -> "Force Pure";
                case "marvelscale" -> "Écaille Spéciale";
                case "drought" -> "Sécheresse";
                case "drizzle" -> "Crachin";
                case "sandstream" -> "Sable Volant";
                case "snowwarning" -> "Alerte Neige";
                case "adaptability" -> "Adaptabilité";
                case "technician" -> "Technicien";
                case "skilllink" -> "Multi-Coups";
                case "ironfist" -> "Poing de Fer";
                case "poisonheal" -> "Soin Poison";
                case "magicguard" -> "Garde Magik";
                case "moldbreaker" -> "Brise-Moule";
                case "superluck" -> "Chanceux";
                case "sniper" -> "Sniper";
                case "hydration" -> "Hydratation";
                case "solarpower" -> "Force Soleil";
                case "unnerve" -> "Tension";
                case "moxie" -> "Impudence";
                case "prankster" -> "Farceur";
                case "sandrush" -> "Baigne Sable";
                case "sheerforce" -> "Sans Limite";
                case "regenerator" -> "Régé-Force";
                case "protean" -> "Protéen";
                case "bulletproof" -> "Pare-Balles";
                case "toughclaws" -> "Griffe Dure";
                case "pixilate" -> "Peau Féerique";
                case "aerilate" -> "Peau Céleste";
                case "refrigerate" -> "Peau Gelée";
                case "stamina" -> "Endurance";
                case "disguise" -> "Fantômasque";
                case "beastboost" -> "Boost Chimère";
                case "libero" -> "Libéro";
                default -> null;
            };
            if (fallback != null) return fallback;
            
            // The key is built from the cleaned id, so "rough_skin" looks up
            // "cobblemon.ability.roughskin". Any exception from the two class_1074 calls is
            // swallowed, and the raw id fallback is used instead.
            var key = "cobblemon.ability." + clean;
            try {
                if (class_1074.method_4663(key)) {
                    return PokeAdventureMenuChrome.capitalizeWords(class_1074.method_4662(key, new Object[0]));
                }
            } catch (Exception ignored) {}
        }
        
        return PokeAdventureMenuChrome.capitalizeWords(rawAbility.replace('_', ' '));
    }

    /**
     * Returns "—" for null input only. The input is lowercased but not trimmed, so " hp" misses
     * the table and becomes " Hp". Unknown stats are capitalised with underscores turned into
     * spaces, so "accuracy" becomes "Accuracy".
     */
    public static String formatStatName(String rawStat) {
        if (rawStat == null) return "\u2014";
        boolean en = LanguageUtil.isEnglish();
        return switch (rawStat.toLowerCase(Locale.ROOT)) {
            case "hp" -> en ? "HP" : "PV";
            case "attack", "atk" -> en ? "Attack" : "Attaque";
            case "defence", "defense", "def" -> en ? "Defense" : "Défense";
            case "special_attack", "spa", "spatk" -> en ? "Sp. Atk" : "Att. Spé";
            case "special_defence", "special_defense", "spdef" -> en ? "Sp. Def" : "Déf. Spé";
            case "speed", "spe", "spd" -> en ? "Speed" : "Vitesse";
            default -> PokeAdventureMenuChrome.capitalizeWords(rawStat.replace('_', ' '));
        };
    }

    /**
     * Uses the same aliases as formatStatName. A null or unknown stat gets the same colour as the
     * default branch.
     */
    public static int getStatColor(String rawStat) {
        if (rawStat == null) return -13058568;
        return switch (rawStat.toLowerCase(Locale.ROOT)) {
            case "hp" -> -14498466;
            case "attack", "atk" -> -429290;
            case "defence", "defense", "def" -> -1395960;
            case "special_attack", "spa", "spatk" -> -16337196;
            case "special_defence", "special_defense", "spdef" -> -5745161;
            case "speed", "spe", "spd" -> -1292135;
            default -> -13058568;
        };
    }

    /**
     * Returns "—" for null or blank input. The id is trimmed and lowercased first, so in French "
     * ADAMANT " becomes "Rigide", while in English, or for a name not among the 25 listed, it is
     * only capitalised, giving "Adamant".
     */
    public static String formatNatureName(String rawNature) {
        if (rawNature == null || rawNature.isBlank()) return "\u2014";
        String clean = rawNature.toLowerCase(Locale.ROOT).trim();
        boolean isFr = LanguageUtil.isFrench();
        if (isFr) {
            return switch (clean) {
                case "adamant" -> "Rigide";
                case "bashful" -> "Pudique";
                case "bold" -> "Assuré";
                case "brave" -> "Brave";
                case "calm" -> "Calme";
                case "careful" -> "Prudent";
                case "docile" -> "Docile";
                case "gentle" -> "Gentil";
                case "hardy" -> "Hardi";
                case "hasty" -> "Pressé";
                case "impish" -> "Malin";
                case "jolly" -> "Jovial";
                case "lax" -> "Lâche";
                case "lonely" -> "Solo";
                case "mild" -> "Doux";
                case "modest" -> "Modeste";
                case "naive" -> "Naïf";
                case "naughty" -> "Mauvais";
                case "quiet" -> "Discret";
                case "quirky" -> "Bizarre";
                case "rash" -> "Foufou";
                case "relaxed" -> "Relax";
                case "sassy" -> "Malpoli";
                case "serious" -> "Sérieux";
                case "timid" -> "Timide";
                default -> PokeAdventureMenuChrome.capitalizeWords(clean);
            };
        }
        return PokeAdventureMenuChrome.capitalizeWords(clean);
    }
}
