/*
 * Draws the racing HUD each frame from one PokeKartState snapshot. render picks the layers: a
 * queue banner when there is no match, nothing for ROLLING, only the finish banner for FINISHED or
 * CANCELLED, and otherwise the full race overlay with status-specific panels on top. Timed
 * elements (queue clock, deadlines, countdown, ink, lightning, roulette) compare against
 * PokeKartState.serverNowMs rather than a local clock. The class holds no mutable state, only
 * constant texture ids and sprite-sheet sizes shared by the item, roulette and ink renderers.
 */
package net.velneza.pokekart;

import java.util.List;

import net.fabricmc.fabric.api.client.rendering.v1.HudRenderCallback;
import net.velneza.client.phone.rendering.ModernRenderer;
import net.velneza.parcours.ParcoursManager;
import net.minecraft.class_2960;
import net.minecraft.class_310;
import net.minecraft.class_332;
import net.minecraft.class_9779;

/**
 * Static-only holder; the private constructor stops instances from being created.
 */
public final class PokeKartHud {
    private PokeKartHud() {
    }

    /**
     * Item icons, each drawn as a whole 128×128 image by drawFullTexture; textureFor maps item
     * types onto these ids.
     */
    private static final class_2960 BANANA_TEXTURE = class_2960.method_60655("velneza", "textures/pokekart/banana.png");
    private static final class_2960 SHELL_TEXTURE = class_2960.method_60655("velneza", "textures/pokekart/shell.png");
    private static final class_2960 MUSHROOM_TEXTURE = class_2960.method_60655("velneza", "textures/pokekart/mushroom.png");
    private static final class_2960 LIGHTNING_TEXTURE = class_2960.method_60655("velneza", "textures/pokekart/lightning.png");
    private static final class_2960 STAR_TEXTURE = class_2960.method_60655("velneza", "textures/pokekart/star.png");
    private static final class_2960 BLOOPER_TEXTURE = class_2960.method_60655("velneza", "textures/pokekart/blooper.png");
    private static final class_2960 ROCKET_TEXTURE = class_2960.method_60655("velneza", "textures/pokekart/rocket.png");
    /**
     * Sprite sheet read by renderInk as a grid of BLOOPER_COLUMNS × BLOOPER_ROWS frames, 3200×1800
     * in total.
     */
    private static final class_2960 BLOOPER_ANIMATION = class_2960.method_60655("velneza", "textures/pokekart/blooper_animation.png");

    /**
     * 10 × 6 gives 60 frames; at 50 ms per frame the animation lasts 3000 ms, the same span
     * renderInk assumes when no impact time is known.
     */
    private static final int BLOOPER_COLUMNS = 10;
    private static final int BLOOPER_ROWS = 6;
    private static final int BLOOPER_FRAME_W = 320;
    private static final int BLOOPER_FRAME_H = 180;

    /**
     * Each call adds another listener to the HUD event, so calling it twice would draw every layer
     * twice per frame.
     */
    public static void register() {
        HudRenderCallback.EVENT.register(PokeKartHud::render);
    }

    private static void render(class_332 ctx, class_9779 tickCounter) {
        class_310 mc = class_310.method_1551();
        // Returns before drawing anything, including the sync banner, when field_1724 is null or
        // field_1690.field_1842 is set.
        if (mc.field_1724 == null || mc.field_1690.field_1842) return;

        PokeKartState.Snapshot snapshot = PokeKartState.get();
        PokeKartState.MatchData match = snapshot.match;

        // Checked before the match test, so the reconnect banner can appear while queued or with
        // no match at all.
        if (PokeKartManager.isTransportRecovering()) renderTransportRecovery(ctx);

        // Without a match the only possible panel is the queue banner, and only after the player
        // has joined the queue.
        if (match == null) {
            if (snapshot.queueJoined) renderQueue(ctx, snapshot);
            return;
        }

        // ROLLING shows no race HUD; only the sync banner above can appear.
        if ("ROLLING".equals(match.status)) return;
        // Ended matches show just the finish banner, which itself draws nothing unless
        // PokeKartManager holds one.
        if ("FINISHED".equals(match.status) || "CANCELLED".equals(match.status)) {
            renderFinishBanner(ctx);
            return;
        }

        // Draw order is paint order: the ink overlay covers the bars, board and item slot, and the
        // finish banner sits above the ink. renderItemSlot and renderInk decide for themselves
        // whether to draw.
        renderTopBar(ctx, match);
        renderLiveBoard(ctx, match);
        renderSelfPlacement(ctx, match);
        renderItemSlot(ctx, match);
        renderLightningWarning(ctx);
        renderInk(ctx, match);
        renderFinishBanner(ctx);

        // Status-specific panels come last so they stay on top of everything else.
        if ("PLACEMENT".equals(match.status)) renderPlacement(ctx, match);
        if ("COUNTDOWN".equals(match.status)) renderCountdown(ctx, match);
        if ("RUNNING".equals(match.status)) renderGoFlash(ctx, match);
    }

    private static void renderTransportRecovery(class_332 ctx) {
        class_310 mc = class_310.method_1551();
        int sw = mc.method_22683().method_4486();
        String text = PokeKartI18n.tr("§6Synchronisation en cours…", "§6Reconnecting race sync…");
        // Box width is the text width plus 14 px padding, centred horizontally at y 36.
        int width = mc.field_1772.method_1727(text) + 14;
        int x = (sw - width) / 2;
        ModernRenderer.drawGlassRect(ctx, x, 36, width, 18, 5, 0xD0161110);
        ctx.method_25300(mc.field_1772, text, sw / 2, 41, 0xFFFFFFFF);
    }

    private static void renderQueue(class_332 ctx, PokeKartState.Snapshot snapshot) {
        class_310 mc = class_310.method_1551();
        int sw = mc.method_22683().method_4486();
        // A positive deadline means a match was found; zero or less means the queue is still
        // searching. remaining is clamped at 0 so the clock never shows a negative time.
        boolean matchFound = snapshot.queueDeadlineMs > 0L;
        long remaining = Math.max(0L, snapshot.queueDeadlineMs - PokeKartState.serverNowMs());
        // A found match shows the countdown and count against maxPlayers, while searching shows
        // the count against minPlayers.
        String line = matchFound
                ? PokeKartI18n.tr("§a§lMATCH TROUVÉ §f· ", "§a§lMATCH FOUND §f· ") + clock(remaining) + " §7· " + snapshot.queueCount + "/" + snapshot.maxPlayers
                : "§b§lPOKEKART §f· " + PokeKartI18n.tr("Recherche", "Searching") + " §7(" + snapshot.queueCount + "/" + snapshot.minPlayers + " " + PokeKartI18n.tr("minimum", "minimum") + ")";
        int width = mc.field_1772.method_1727(line) + 18;
        int x = (sw - width) / 2;
        ModernRenderer.drawGlassRect(ctx, x, 8, width, 24, 7, 0xD00B1220);
        // Accent strip under the text is green once a match is found, blue while searching.
        ctx.method_25294(x + 5, 28, x + width - 5, 30, matchFound ? 0xFF4ADE80 : 0xFF38BDF8);
        ctx.method_25300(mc.field_1772, line, sw / 2, 15, 0xFFFFFFFF);
    }

    private static void renderTopBar(class_332 ctx, PokeKartState.MatchData match) {
        class_310 mc = class_310.method_1551();
        int sw = mc.method_22683().method_4486();
        String timer = ParcoursManager.formatTime(PokeKartManager.elapsedMs());
        int effectiveRing = PokeKartManager.effectiveNextRingIndex(match);
        int effectiveLap = PokeKartManager.effectiveLap(match);
        // Ring counter examples with ringCount 8: next ring 8 or more shows 8, next ring 0 shows
        // 7, next ring 3 shows 2.
        int passedRings = effectiveRing >= match.ringCount ? match.ringCount : (effectiveRing == 0 ? Math.max(0, match.ringCount - 1) : Math.max(0, effectiveRing - 1));
        // Stays 0 when no finish deadline is set, which leaves finishClock empty.
        long finishRemaining = match.finishDeadlineMs > 0L ? Math.max(0L, match.finishDeadlineMs - PokeKartState.serverNowMs()) : 0L;
        // Rounded up to whole seconds with a floor of 1: 1500 ms shows 2s, 200 ms shows 1s.
        String finishClock = finishRemaining > 0L ? "  §c⌛ " + Math.max(1, (int) Math.ceil(finishRemaining / 1000.0)) + "s" : "";
        // The lap is capped at match.laps, so a 3-lap race never shows 4/3 after the last lap.
        String progress = "§6" + PokeKartI18n.tr("MANCHE", "ROUND") + " §f" + match.roundIndex + "§7/§f" + match.roundCount + "  §f⏱ " + timer + "  §b" + PokeKartI18n.tr("TOUR", "LAP") + " §f" + Math.min(effectiveLap, match.laps) + "§7/§f" + match.laps + "  §d" + PokeKartI18n.tr("ANNEAU", "RING") + " §f" + passedRings + "§7/§f" + match.ringCount + "  §e" + match.cumulativePoints + " pts" + finishClock;
        int width = mc.field_1772.method_1727(progress) + 22;
        int x = (sw - width) / 2;
        ModernRenderer.drawGlassRect(ctx, x, 8, width, 25, 7, 0xDD080B16);
        ctx.method_25294(x + 8, 30, x + width - 8, 32, 0xFF22D3EE);
        ctx.method_25300(mc.field_1772, progress, sw / 2, 16, 0xFFFFFFFF);
    }

    private static void renderLiveBoard(class_332 ctx, PokeKartState.MatchData match) {
        class_310 mc = class_310.method_1551();
        List<PokeKartState.Standing> board = match.standings;
        // At most ten rows are listed; an empty standings list returns before any panel is drawn.
        int count = Math.min(10, board.size());
        if (count <= 0) return;
        int sw = mc.method_22683().method_4486();
        int panelW = 156;
        // 27 px header plus 15 px per row, so ten rows give a 177 px panel, anchored 8 px from the
        // right edge.
        int panelH = 27 + count * 15;
        int x = sw - panelW - 8;
        int y = 42;
        PokeKartUi.card(ctx, x, y, panelW, panelH, 0xFF38BDF8, false);
        ctx.method_25294(x + 7, y + 22, x + panelW - 7, y + 24, 0xFFFFC83D);
        ctx.method_25303(mc.field_1772, "§6§l◇ " + PokeKartI18n.tr("CLASSEMENT LIVE", "LIVE STANDINGS"), x + 10, y + 8, 0xFFFFFFFF);
        String self = PokeKartState.localUuid();
        for (int i = 0; i < count; i++) {
            PokeKartState.Standing row = board.get(i);
            int ry = y + 29 + i * 15;
            // The local player's row gets a translucent highlight and a bold name.
            boolean isSelf = self.equals(row.uuid());
            if (isSelf) ctx.method_25294(x + 5, ry - 2, x + panelW - 5, ry + 11, PokeKartUi.tint(0xFF38BDF8, 80));
            // Places 1–3 each get their own accent colour; every lower place uses grey.
            int rankAccent = row.placement() == 1 ? 0xFFFFB830 : (row.placement() == 2 ? 0xFF38BDF8 : (row.placement() == 3 ? 0xFFF472D0 : 0xFF64748B));
            ctx.method_25294(x + 6, ry - 1, x + 8, ry + 10, PokeKartUi.tint(rankAccent, 208));
            String rank = (row.placement() == 1 ? "§e" : (row.placement() == 2 ? "§7" : (row.placement() == 3 ? "§6" : "§f"))) + PokeKartI18n.ordinal(row.placement());
            String name = trim(row.name(), 12);
            // A row counts as finished only with FINISHED status and a positive time. FINISHED
            // with time 0, or DNF, shows DNF; anything else shows the current lap with a T/L
            // prefix.
            boolean validFinish = "FINISHED".equals(row.status()) && row.finishTimeMs() > 0L;
            String suffix = validFinish ? "§a" + ParcoursManager.formatTime(row.finishTimeMs()) : (("DNF".equals(row.status()) || "FINISHED".equals(row.status())) ? "§cDNF" : "§7" + PokeKartI18n.tr("T", "L") + row.lap());
            ctx.method_25303(mc.field_1772, rank, x + 9, ry, 0xFFFFFFFF);
            ctx.method_25303(mc.field_1772, (isSelf ? "§b§l" : "§f") + name, x + 34, ry, 0xFFFFFFFF);
            // The suffix is measured so it ends 8 px inside the panel's right edge.
            int suffixWidth = mc.field_1772.method_1727(suffix);
            ctx.method_25303(mc.field_1772, suffix, x + panelW - suffixWidth - 8, ry, 0xFFFFFFFF);
        }
    }

    private static void renderSelfPlacement(class_332 ctx, PokeKartState.MatchData match) {
        class_310 mc = class_310.method_1551();
        int sh = mc.method_22683().method_4502();
        // Placement and player count are clamped to 1, so missing data shows 1/1 rather than 0/0.
        int place = Math.max(1, match.placement);
        String large = "§e§l" + place + "§f/§7" + Math.max(1, match.playerCount);
        String label = "§f" + PokeKartI18n.tr("POSITION", "POSITION");
        int x = 12;
        int y = sh - 54;
        PokeKartUi.card(ctx, x, y, 92, 42, 0xFFFFB830, true);
        ctx.method_25294(x + 5, y + 5, x + 8, y + 37, 0xFFFFC83D);
        ctx.method_25303(mc.field_1772, label, x + 16, y + 8, 0xFFFFFFFF);
        // Translating before scaling makes the 1.55× number grow from the card's inner corner; the
        // paired method_22903/method_22909 calls stop the scale from reaching later layers.
        ctx.method_51448().method_22903();
        ctx.method_51448().method_46416(x + 16, y + 21, 0);
        ctx.method_51448().method_22905(1.55f, 1.55f, 1f);
        ctx.method_25303(mc.field_1772, large, 0, 0, 0xFFFFFFFF);
        ctx.method_51448().method_22909();
    }

    private static void renderItemSlot(class_332 ctx, PokeKartState.MatchData match) {
        // The slot is shown only while the race is RUNNING and the local player is still RACING.
        if (!"RUNNING".equals(match.status) || !"RACING".equals(match.playerStatus)) return;
        class_310 mc = class_310.method_1551();
        int sw = mc.method_22683().method_4486();
        int sh = mc.method_22683().method_4502();
        int size = 68;
        int x = sw - size - 12;
        int y = sh - size - 12;

        long now = PokeKartState.serverNowMs();
        boolean rolling = PokeKartItemManager.isRouletteRolling(match, now);
        PokeKartItemType displayed = PokeKartItemManager.rouletteDisplayItem(match, now);
        String itemLabel = PokeKartI18n.item(displayed);
        // Once the roulette stops, a triple item's label follows its charges: 3 keeps the triple
        // name, 2 uses the plural "2 …" text, 1 falls back to the single item's name.
        if (!rolling && match.heldItem.startsWith("triple_")) {
            PokeKartItemType single = switch (match.heldItem) {
                case "triple_banana" -> PokeKartItemType.BANANA;
                case "triple_green_shell" -> PokeKartItemType.GREEN_SHELL;
                case "triple_mushroom" -> PokeKartItemType.MUSHROOM;
                // Triple ids not listed here keep the displayed type.
                default -> displayed;
            };
            if (match.itemCharges == 2) itemLabel = switch (match.heldItem) {
                case "triple_banana" -> PokeKartI18n.tr("2 bananes", "2 Bananas");
                case "triple_green_shell" -> PokeKartI18n.tr("2 carapaces vertes", "2 Green Shells");
                case "triple_mushroom" -> PokeKartI18n.tr("2 champignons", "2 Mushrooms");
                default -> itemLabel;
            };
            else if (match.itemCharges == 1) itemLabel = PokeKartI18n.item(single);
        }

        PokeKartUi.card(ctx, x, y, size, size, displayed.color, true);
        ctx.method_25294(x + 5, y + 5, x + size - 5, y + 8, rolling ? 0xFFFFC83D : displayed.color);
        ctx.method_25300(mc.field_1772, "§f§l" + PokeKartI18n.tr("OBJET", "ITEM"), x + size / 2, y + 12, 0xFFFFFFFF);

        class_2960 itemTexture = textureFor(displayed);
        // A 54×31 area inset 7 px at the sides and 21 px from the card top, below the ITEM title.
        ItemViewport viewport = new ItemViewport(x + 7, y + 21, size - 14, 31);
        ctx.method_51448().method_22903();
        // Drawing is clipped to the viewport. The finally block releases that region, resets the
        // tint and pops the transform even if a draw call throws.
        ctx.method_44379(viewport.x, viewport.y, viewport.right(), viewport.bottom());
        try {
            if (rolling) {
                renderRouletteTextures(ctx, match, now, viewport);
            } else if (itemTexture != null) {
                // Triple items show one icon per remaining charge, clamped to 1..3; any other item
                // shows one.
                int visibleCharges = match.heldItem.startsWith("triple_")
                        ? Math.max(1, Math.min(3, match.itemCharges))
                        : 1;
                renderItemTexture(ctx, displayed, itemTexture, viewport, visibleCharges);
            } else {
                // Fallback for types with no texture: the item's glyph scaled 2.05× in its own
                // colour.
                ctx.method_51448().method_22903();
                ctx.method_51448().method_46416(viewport.centerX(), viewport.y + 7, 0);
                ctx.method_51448().method_22905(2.05f, 2.05f, 1f);
                ctx.method_25300(mc.field_1772, displayed.glyph, 0, 0, displayed.color);
                ctx.method_51448().method_22909();
            }
        } finally {
            ctx.method_44380();
            ctx.method_51422(1f, 1f, 1f, 1f);
            ctx.method_51448().method_22909();
        }

        String footer;
        // A blank held item prompts for an item box, a spinning roulette says so, and otherwise
        // the label is shown with the F key hint, cut to 19 characters.
        if (match.heldItem.isBlank()) {
            footer = "§7" + PokeKartI18n.tr("CUBE ?", "ITEM BOX ?");
        } else if (rolling) {
            footer = "§e" + PokeKartI18n.tr("ROULETTE…", "ROLLING…");
        } else {
            footer = "§f[F] " + itemLabel;
        }
        ctx.method_25300(mc.field_1772, trim(footer, 19), x + size / 2, y + 54, 0xFFFFFFFF);
    }

    private static void renderInk(class_332 ctx, PokeKartState.MatchData match) {
        long remaining = match.effects.inkUntilMs - PokeKartState.serverNowMs();
        // The ink lasts until inkUntilMs; after that nothing is drawn.
        if (remaining <= 0L) return;
        class_310 mc = class_310.method_1551();
        int sw = mc.method_22683().method_4486();
        int sh = mc.method_22683().method_4502();

        long impactAt = PokeKartItemManager.blooperImpactAtMs();
        // With no known impact time, impact is taken as 3000 ms before the ink ends, the full
        // length of the 60-frame animation.
        if (impactAt <= 0L) {
            impactAt = match.effects.inkUntilMs - 3000L;
        }
        long age = Math.max(0L, PokeKartState.serverNowMs() - impactAt);
        // One sprite-sheet frame every 50 ms, clamped to the last frame
        int frame = Math.max(0, Math.min(BLOOPER_COLUMNS * BLOOPER_ROWS - 1, (int) (age / 50L)));
        // For example, age 1234 ms gives frame 24, column 4, row 2, so the source rectangle starts
        // at 1280,360.
        int column = frame % BLOOPER_COLUMNS;
        int row = frame / BLOOPER_COLUMNS;
        // The chosen 320×180 frame is stretched over the whole screen.
        ctx.method_25293(
                BLOOPER_ANIMATION,
                0, 0, sw, sh,
                column * BLOOPER_FRAME_W,
                row * BLOOPER_FRAME_H,
                BLOOPER_FRAME_W,
                BLOOPER_FRAME_H,
                BLOOPER_COLUMNS * BLOOPER_FRAME_W,
                BLOOPER_ROWS * BLOOPER_FRAME_H
        );
    }

    private static void renderLightningWarning(class_332 ctx) {
        long warningAt = PokeKartItemManager.lightningWarningAtMs();
        long strikeAt = PokeKartItemManager.lightningStrikeAtMs();
        // Both timestamps must be set and the strike must come after the warning. The icon shows
        // from the warning until 260 ms after the strike.
        if (warningAt <= 0L || strikeAt <= warningAt) return;
        long now = PokeKartState.serverNowMs();
        if (now < warningAt || now > strikeAt + 260L) return;

        class_310 mc = class_310.method_1551();
        int sw = mc.method_22683().method_4486();
        int sh = mc.method_22683().method_4502();

        if (now >= strikeAt) {
            // After the strike a pale yellow flash fades from alpha 105 to 0 over 260 ms; at 130
            // ms fade is 0.5 and alpha is 52, shifted into the top byte of the colour.
            float fade = Math.max(0f, 1f - (float) (now - strikeAt) / 260f);
            int alpha = Math.max(0, Math.min(105, (int) (105f * fade)));
            ctx.method_25294(0, 0, sw, sh, (alpha << 24) | 0x00FFF2A8);
        }

        // progress runs from 0 to 1 across the warning. The pulse swings between 0.76 and 1.0 for
        // 2.5 cycles, while the base size grows from 72 to 114. At progress 0.5, sin(2.5π) is 1,
        // so the size is 93.
        float progress = Math.max(0f, Math.min(1f, (float) (now - warningAt) / (strikeAt - warningAt)));
        float pulse = 0.88f + 0.12f * (float) Math.sin(progress * Math.PI * 5.0);
        int size = (int) ((72f + progress * 42f) * pulse);
        // The icon stays fully opaque until the strike, then fades over the same 260 ms as the
        // flash.
        float alpha = now <= strikeAt ? 1f : Math.max(0f, 1f - (float) (now - strikeAt) / 260f);
        ctx.method_51422(1f, 1f, 1f, alpha);
        ctx.method_25290(LIGHTNING_TEXTURE, (sw - size) / 2, sh / 2 - size / 2 - 18, 0f, 0f, size, size, 128, 128);
        // The tint is reset so later draws are not faded.
        ctx.method_51422(1f, 1f, 1f, 1f);
    }

    private static void renderPlacement(class_332 ctx, PokeKartState.MatchData match) {
        class_310 mc = class_310.method_1551();
        int sw = mc.method_22683().method_4486();
        int sh = mc.method_22683().method_4502();
        String title = match.inSlot
                ? PokeKartI18n.tr("§a§lPLACEMENT VALIDÉ", "§a§lPOSITION CONFIRMED")
                : PokeKartI18n.tr("§e§lREJOIGNEZ VOTRE EMPLACEMENT", "§e§lMOVE TO YOUR STARTING SLOT");
        // slotIndex is zero-based and shown plus one. The deadline is rounded up to seconds,
        // clamped at 0, and left out when unset.
        String detail = "§f" + PokeKartI18n.tr("Emplacement", "Slot") + " §b#" + (match.slotIndex + 1) + " §7· " + PokeKartI18n.tr("Prêts ", "Ready ") + match.readyCount + "/" + match.playerCount
                + (match.placementDeadlineMs > 0L ? " §7· §e" + Math.max(0, (int) Math.ceil((match.placementDeadlineMs - PokeKartState.serverNowMs()) / 1000.0)) + "s" : "");
        int w = Math.max(mc.field_1772.method_1727(title), mc.field_1772.method_1727(detail)) + 30;
        int x = (sw - w) / 2;
        // Sits 112 px above the bottom but never higher than y 42.
        int y = Math.max(42, sh - 112);
        PokeKartUi.card(ctx, x, y, w, 48, match.inSlot ? 0xFF10B981 : 0xFFFFB830, true);
        ctx.method_25300(mc.field_1772, title, sw / 2, y + 11, 0xFFFFFFFF);
        ctx.method_25300(mc.field_1772, detail, sw / 2, y + 28, 0xFFFFFFFF);
    }

    private static void renderCountdown(class_332 ctx, PokeKartState.MatchData match) {
        class_310 mc = class_310.method_1551();
        int sw = mc.method_22683().method_4486();
        int sh = mc.method_22683().method_4502();
        long remaining = Math.max(0L, match.raceStartsAtMs - PokeKartState.serverNowMs());
        // Rounded up with a floor of 1: 2100 ms shows 3, 900 ms shows 1. In the last 150 ms the
        // number becomes GO!.
        int number = Math.max(1, (int) Math.ceil(remaining / 1000.0));
        String text = remaining <= 150L ? "§a§lGO!" : "§e§l" + number;
        // Dark band across the screen, with a yellow line above and a cyan line below.
        ctx.method_25294(0, sh / 2 - 28, sw, sh / 2 + 28, 0x9A05070D);
        ctx.method_25294(0, sh / 2 - 30, sw, sh / 2 - 27, 0xFFFFC83D);
        ctx.method_25294(0, sh / 2 + 27, sw, sh / 2 + 30, 0xFF22D3EE);
        ctx.method_51448().method_22903();
        ctx.method_51448().method_46416(sw / 2f, sh / 2f - 13f, 0);
        ctx.method_51448().method_22905(3.5f, 3.5f, 1f);
        ctx.method_25300(mc.field_1772, text, 0, 0, 0xFFFFFFFF);
        ctx.method_51448().method_22909();
    }

    private static void renderFinishBanner(class_332 ctx) {
        if (!PokeKartManager.hasFinishBanner()) return;
        class_310 mc = class_310.method_1551();
        int sw = mc.method_22683().method_4486();
        int sh = mc.method_22683().method_4502();
        boolean dnf = PokeKartManager.finishBannerDnf();
        int placement = PokeKartManager.finishBannerPlacement();
        // A DNF shows the lost title and the mapped reason. Otherwise it shows the placement
        // ordinal, clamped to at least 1st.
        String title = dnf
                ? PokeKartI18n.tr("§c§lCOURSE PERDUE", "§c§lRACE LOST")
                : PokeKartI18n.tr("§6§lARRIVÉE · ", "§6§lFINISH · ") + "§f§l" + PokeKartI18n.ordinal(Math.max(1, placement));
        String detail = dnf
                ? PokeKartI18n.tr("§7Motif : §f", "§7Reason: §f") + dnfReasonLabel(PokeKartManager.finishBannerReason())
                : PokeKartI18n.tr("§fPosition validée pour cette manche", "§fPosition locked for this round");
        // At least 230 px wide, or the wider text plus 44 px.
        int width = Math.max(230, Math.max(mc.field_1772.method_1727(title), mc.field_1772.method_1727(detail)) + 44);
        int x = (sw - width) / 2;
        // About 50 px above screen centre, never higher than y 46.
        int y = Math.max(46, sh / 2 - 50);
        PokeKartUi.card(ctx, x, y, width, 58, dnf ? 0xFFF472D0 : 0xFFFFB830, true);
        ctx.method_25294(x + 7, y + 6, x + 11, y + 52, dnf ? 0xFFFF3E78 : 0xFFFFC83D);
        ctx.method_25294(x + width - 11, y + 6, x + width - 7, y + 52, dnf ? 0xFFFF3E78 : 0xFF22D3EE);
        ctx.method_25300(mc.field_1772, title, sw / 2, y + 15, 0xFFFFFFFF);
        ctx.method_25300(mc.field_1772, detail, sw / 2, y + 35, 0xFFFFFFFF);
    }

    private static String dnfReasonLabel(String reason) {
        // A null reason is treated as empty and, like any unknown reason, gets the generic
        // not-classified label.
        return switch (reason == null ? "" : reason) {
            case "disconnect" -> PokeKartI18n.tr("déconnexion prolongée", "connection lost for too long");
            case "placement_timeout" -> PokeKartI18n.tr("placement non validé à temps", "starting slot not confirmed in time");
            case "timeout" -> PokeKartI18n.tr("temps maximal de la carte dépassé", "track time limit exceeded");
            case "last_racer_timeout" -> PokeKartI18n.tr("délai du dernier pilote dépassé", "last-racer deadline exceeded");
            case "finish_window_timeout" -> PokeKartI18n.tr("délai après la première arrivée dépassé", "post-finish deadline exceeded");
            case "not_enough_players" -> PokeKartI18n.tr("pas assez de joueurs", "not enough players");
            case "left_match" -> PokeKartI18n.tr("partie quittée", "left the match");
            default -> PokeKartI18n.tr("non classé pour cette manche", "not classified this round");
        };
    }

    private static void renderGoFlash(class_332 ctx, PokeKartState.MatchData match) {
        long elapsed = PokeKartState.serverNowMs() - match.raceStartsAtMs;
        // The GO! flash shows only during the first 1200 ms after the start, and never before it.
        if (elapsed < 0L || elapsed > 1200L) return;
        class_310 mc = class_310.method_1551();
        int sw = mc.method_22683().method_4486();
        int sh = mc.method_22683().method_4502();
        ctx.method_51448().method_22903();
        ctx.method_51448().method_46416(sw / 2f, sh / 2f - 18f, 0);
        ctx.method_51448().method_22905(4f, 4f, 1f);
        ctx.method_25300(mc.field_1772, "§a§lGO!", 0, 0, 0xFFFFFFFF);
        ctx.method_51448().method_22909();
    }

    private static String trim(String value, int max) {
        if (value == null) return "?";
        // null becomes "?". A longer string keeps max-1 characters plus an ellipsis, so a
        // 14-character name with max 12 becomes 11 characters and "…". At least one character is
        // always kept.
        return value.length() <= max ? value : value.substring(0, Math.max(1, max - 1)) + "…";
    }

    /**
     * Every shell shares SHELL_TEXTURE, so these types are tinted with their own colour when
     * drawn.
     */
    private static boolean isShell(PokeKartItemType item) {
        return item == PokeKartItemType.GREEN_SHELL || item == PokeKartItemType.TRIPLE_GREEN_SHELL
                || item == PokeKartItemType.RED_SHELL || item == PokeKartItemType.BLUE_SHELL;
    }

    /**
     * Triple types get the multi-icon layout in the slot and a ×3 badge in the roulette.
     */
    private static boolean isTriple(PokeKartItemType item) {
        return item == PokeKartItemType.TRIPLE_BANANA || item == PokeKartItemType.TRIPLE_GREEN_SHELL
                || item == PokeKartItemType.TRIPLE_MUSHROOM;
    }

    private static class_2960 textureFor(PokeKartItemType item) {
        return switch (item) {
            case BANANA, TRIPLE_BANANA -> BANANA_TEXTURE;
            case GREEN_SHELL, TRIPLE_GREEN_SHELL, RED_SHELL, BLUE_SHELL -> SHELL_TEXTURE;
            case MUSHROOM, TRIPLE_MUSHROOM -> MUSHROOM_TEXTURE;
            case LIGHTNING -> LIGHTNING_TEXTURE;
            case STAR -> STAR_TEXTURE;
            case BLOOPER -> BLOOPER_TEXTURE;
            case ROCKET -> ROCKET_TEXTURE;
            // Types not listed return null; the slot then draws the glyph and the roulette skips
            // that entry.
            default -> null;
        };
    }

    private static void renderItemTexture(class_332 ctx, PokeKartItemType item, class_2960 texture, ItemViewport viewport, int requestedCount) {
        // The item colour's RGB bytes become 0–1 tint factors, for example 0xFF gives 1.0.
        if (isShell(item)) {
            float red = ((item.color >> 16) & 0xFF) / 255f;
            float green = ((item.color >> 8) & 0xFF) / 255f;
            float blue = (item.color & 0xFF) / 255f;
            ctx.method_51422(red, green, blue, 1f);
        }
        if (isTriple(item)) {
            int count = Math.max(1, Math.min(3, requestedCount));
            int overlap = (count >= 3) ? 3 : 2;
            // With the 54×31 viewport, 3 icons use overlap 3 and size min(20, 60/3) = 20, so the
            // total width is 54 and icons sit 17 px apart. 2 icons use overlap 2 and size min(25,
            // 56/2) = 25, for a total width of 48.
            int iconSize = count == 1
                    ? Math.min(31, Math.min(viewport.w, viewport.h))
                    : Math.min(viewport.h, Math.min(count == 3 ? 20 : 25, (viewport.w + overlap * (count - 1)) / count));
            int totalWidth = iconSize * count - overlap * (count - 1);
            int startX = viewport.centerX() - totalWidth / 2;
            for (int i = 0; i < count; i++) {
                int iconX = startX + i * (iconSize - overlap);
                // With three icons the middle one sits 2 px lower.
                int iconY = viewport.y + (viewport.h - iconSize) / 2 + ((count == 3 && i == 1) ? 2 : 0);
                drawFullTexture(ctx, texture, iconX, iconY, iconSize, iconSize);
            }
        } else {
            int iconSize = Math.min(31, Math.min(viewport.w, viewport.h));
            drawFullTexture(ctx, texture, viewport.centerX() - iconSize / 2, viewport.y + (viewport.h - iconSize) / 2, iconSize, iconSize);
        }
        // The tint is reset so the next draw is not coloured by the shell tint.
        ctx.method_51422(1f, 1f, 1f, 1f);
    }

    private static void renderRouletteTextures(class_332 ctx, PokeKartState.MatchData match, long now, ItemViewport viewport) {
        // The fractional part of the step slides the strip. At step 5.25 the base is 5 and
        // transition 0.25; with a 29 px icon and 36 px spacing, the current item sits 9 px left of
        // centre.
        double step = PokeKartItemManager.rouletteStep(match, now);
        int baseStep = (int) Math.floor(step);
        float transition = (float) (step - baseStep);

        int iconSize = Math.min(29, viewport.h);
        int spacing = iconSize + 7;
        int centerX = viewport.centerX() - iconSize / 2;

        try {
            // Four neighbours, from one before to two after, are drawn so the strip stays filled
            // while it slides; the viewport clip cuts off the edges.
            for (int offset = -1; offset <= 2; offset++) {
                PokeKartItemType item = PokeKartItemManager.rouletteItemAt(baseStep + offset);
                class_2960 texture = textureFor(item);
                if (texture == null) continue;
                int iconX = centerX + Math.round((offset - transition) * spacing);
                renderSingleItemTexture(ctx, item, texture, iconX, viewport.y + (viewport.h - iconSize) / 2, iconSize);
            }
        } finally {
            ctx.method_51422(1f, 1f, 1f, 1f);
        }
    }

    private static void renderSingleItemTexture(class_332 ctx, PokeKartItemType item, class_2960 texture, int x, int y, int size) {
        if (isShell(item)) {
            float red = ((item.color >> 16) & 0xFF) / 255f;
            float green = ((item.color >> 8) & 0xFF) / 255f;
            float blue = (item.color & 0xFF) / 255f;
            ctx.method_51422(red, green, blue, 1f);
        }
        drawFullTexture(ctx, texture, x, y, size, size);
        ctx.method_51422(1f, 1f, 1f, 1f);
        // A triple item in the roulette is one icon with a ×3 badge in its lower-right corner.
        if (isTriple(item)) {
            class_310 mc = class_310.method_1551();
            ctx.method_25303(mc.field_1772, "§e§l×3", x + size - 12, y + size - 10, 0xFFFFFFFF);
        }
    }

    /**
     * The whole 128×128 source image is scaled into the given width and height.
     */
    private static void drawFullTexture(class_332 ctx, class_2960 texture, int x, int y, int width, int height) {
        ctx.method_25293(texture, x, y, width, height, 0f, 0f, 128, 128, 128, 128);
    }

    private static String clock(long ms) {
        // Formats as minutes:seconds with two-digit seconds; 95400 ms gives "1:35".
        long seconds = Math.max(0L, ms / 1000L);
        return String.format("%d:%02d", seconds / 60L, seconds % 60L);
    }

    /**
     * Pixel rectangle for the item area; right and bottom are x+w and y+h, and centerX rounds half
     * the width down.
     */
    private record ItemViewport(int x, int y, int w, int h) {
        int right() { return x + w; }
        int bottom() { return y + h; }
        int centerX() { return x + w / 2; }
    }
}
