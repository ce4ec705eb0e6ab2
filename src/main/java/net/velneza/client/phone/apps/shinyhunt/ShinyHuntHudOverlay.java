package net.velneza.client.phone.apps.shinyhunt;

import com.mojang.blaze3d.systems.RenderSystem;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.fabricmc.fabric.api.client.rendering.v1.HudRenderCallback;
import net.velneza.arena.gui.DsBattleSpriteRepository;
import net.velneza.client.phone.MusicHudOverlay;
import net.velneza.client.phone.PhoneDataManager;
import net.velneza.client.phone.PhoneState;
import net.velneza.client.phone.rendering.ModernRenderer;
import net.velneza.util.LanguageUtil;
import net.minecraft.class_310;
import net.minecraft.class_327;
import net.minecraft.class_332;
import net.minecraft.class_9779;

/**
 * The Shiny Hunt HUD for favorites. When the player marks up to 4 hunts as favorites, this
 * overlay renders them as a compact stack at the bottom left of the gameplay screen - one card
 * per hunt: a sprite, the species name, the reroll count, the success probability, and a thin
 * progress bar toward the expected odds.
 *
 * <p>It is purely client-side and reads the mirrored phone state. It is hidden while a screen is
 * open or the HUD is hidden, and floats above the music HUD when that one is visible.
 */
public final class ShinyHuntHudOverlay {
	private static final int MARGIN = 8;
	private static final int GAP = 4;

	private static final int MAX_VISUAL_CACHE_ENTRIES = 64;
	/**
	 * Access-ordered LinkedHashMap: every get moves the key to the end, so the eviction loop in
	 * visualFor drops the least recently used visual first.
	 */
	private static final Map<String, HuntVisual> VISUAL_CACHE = new LinkedHashMap<>(16, 0.75f, true);
	private static final Map<String, Integer> LAST_KNOWN_COUNTS = new ConcurrentHashMap<>();
	private static final Map<String, Long> BUMP_TIMESTAMPS = new ConcurrentHashMap<>();
	/**
	 * Reused every frame and cleared at the start of render, so its contents hold only until the
	 * next render call.
	 */
	private static final List<PhoneState.ShinyHuntCounter> FAVORITE_BUFFER = new ArrayList<>(4);
	private static long lastTrackingPruneMs = 0L;

	private record HuntVisual(DsBattleSpriteRepository.SpriteInfo sprite, String speciesName) {}

	/**
	 * Starts far off-screen to the left so the first appearance slides in.
	 */
	private static float animX = -300.0f;
	/**
	 * Negative means "not yet placed". The first frame snaps to the target baseline instead of
	 * easing in from the top.
	 */
	private static float animBaselineY = -1.0f;
	private static boolean registered = false;

	private ShinyHuntHudOverlay() {
	}

	public static void register() {
		// Guards against registering twice, which would draw the stack twice per frame.
		if (registered) {
			return;
		}
		registered = true;
		HudRenderCallback.EVENT.register((HudRenderCallback) ShinyHuntHudOverlay::render);
	}

	private static void render(class_332 ctx, class_9779 tickCounter) {
		class_310 mc = class_310.method_1551();
		if (mc == null) {
			return;
		}
		PhoneState state = PhoneDataManager.getState();
		boolean hudEnabled = state != null && state.shinyHunt != null && state.shinyHunt.hudEnabled;
		FAVORITE_BUFFER.clear();
		List<PhoneState.ShinyHuntCounter> favHunts = FAVORITE_BUFFER;
		if (hudEnabled && state.shinyHunt.favoriteHuntIds != null) {
			for (String id : state.shinyHunt.favoriteHuntIds) {
				if (id == null || id.isBlank()) {
					continue;
				}
				PhoneState.ShinyHuntCounter found = null;
				if (state.shinyHunt.activeHunts != null) {
					for (PhoneState.ShinyHuntCounter h : state.shinyHunt.activeHunts) {
						if (id.equals(h.id)) {
							found = h;
							break;
						}
					}
				}
				if (found == null && state.shinyHunt.historyHunts != null) {
					for (PhoneState.ShinyHuntCounter h : state.shinyHunt.historyHunts) {
						if (id.equals(h.id)) {
							found = h;
							break;
						}
					}
				}
				// Duplicate ids in the favorites list resolve to one counter, which is added only
				// once.
				if (found != null && !favHunts.contains(found)) {
					favHunts.add(found);
				}
				// Checked after adding, so the stack holds at most 4 cards.
				if (favHunts.size() >= 4) {
					break;
				}
			}
		}
		int favoriteCount = favHunts.size();

		boolean eligible = hudEnabled
			&& mc.field_1724 != null
			&& mc.field_1755 == null
			&& !mc.field_1690.field_1842
			&& favoriteCount > 0;

		// Adapt cell size to the number of favorites so the widget height doesn't overflow the screen
		int cellW;
		int cellH;
		int cols;
		int rows;

		if (favoriteCount == 1) {
			// 1 favorite -> single wide card
			cellW = 146;
			cellH = 42;
			cols = 1;
			rows = 1;
		} else if (favoriteCount == 2) {
			// 2 favorites -> 1 column, 2 rows
			cellW = 144;
			cellH = 38;
			cols = 1;
			rows = 2;
		} else {
			// 3+ favorites -> 2 columns
			cellW = 108;
			cellH = 38;
			cols = 2;
			// Ceiling of half, so 3 favorites give 2 rows and 4 give 2 rows.
			rows = (favoriteCount + 1) / 2;
		}

		// With 4 favorites, width is 2*108+4 = 220 and height is 2*38+4 = 80.
		int hudW = cols * cellW + (cols - 1) * GAP;
		int hudH = rows * cellH + (rows - 1) * GAP;

		// Anchor near the bottom-left corner. Mirror the music HUD's vertical-float approach so the
		// two never overlap: float on top of Music HUD if it's visible, else anchor directly to
		// screen bottom.
		int targetX = eligible ? MARGIN : -hudW - 40;
		// Per-frame exponential easing: each frame covers 20% (sliding in) or 15% (sliding out) of
		// the remaining distance. Speed therefore depends on frame rate.
		animX += (targetX - animX) * (eligible ? 0.20f : 0.15f);
		// Drawing stops only once the widget is fully past the left edge, so the slide-out stays
		// visible.
		if (!eligible && animX <= -hudW) {
			return;
		}

		int screenH = mc.method_22683().method_4502();
		// Sits 5px above the music HUD when that one is visible, otherwise MARGIN above the screen
		// bottom.
		int targetBaselineY = MusicHudOverlay.isVisible()
			? (MusicHudOverlay.getTopY() - 5)
			: (screenH - MARGIN);
		if (animBaselineY < 0.0f) {
			animBaselineY = targetBaselineY;
		} else {
			animBaselineY += (targetBaselineY - animBaselineY) * 0.18f;
		}
		int startY = (int) animBaselineY - hudH;
		// Keeps the top at least GAP below the screen top. A tall stack may then reach past its
		// baseline.
		if (startY < GAP) {
			startY = GAP;
		}

		int startX = (int) animX;

		class_327 textRenderer = mc.field_1772;
		if (textRenderer == null) return;

		long now = System.currentTimeMillis();
		for (PhoneState.ShinyHuntCounter hunt : favHunts) {
			Integer last = LAST_KNOWN_COUNTS.get(hunt.id);
			// A bump fires only when a count rises over a value already seen. The first sighting
			// and any decrease do not bump.
			if (last != null && hunt.count > last) {
				BUMP_TIMESTAMPS.put(hunt.id, now);
			}
			LAST_KNOWN_COUNTS.put(hunt.id, hunt.count);
		}
		// 1) Prune bump animation timestamps older than 1s
		// 2) Trim LAST_KNOWN_COUNTS/BUMP_TIMESTAMPS if they grow unexpectedly large
		if (now - lastTrackingPruneMs >= 1000L) {
			lastTrackingPruneMs = now;
			// The bump glow lasts 400ms, so timestamps older than 1s are never read again.
			BUMP_TIMESTAMPS.entrySet().removeIf(entry -> now - entry.getValue() > 1000L);
			trimTrackingCache(LAST_KNOWN_COUNTS);
			trimTrackingCache(BUMP_TIMESTAMPS);
		}

		for (int i = 0; i < favoriteCount; i++) {
			PhoneState.ShinyHuntCounter hunt = favHunts.get(i);
			// Row-major placement: with 2 columns, index 2 lands in row 1, column 0.
			int col = i % cols;
			int row = i / cols;
			int cx = startX + col * (cellW + GAP);
			int cy = startY + row * (cellH + GAP);
			
			Long bumpAt = BUMP_TIMESTAMPS.get(hunt.id);
			float bump = 0.0f;
			// Linear fade from 1 to 0 over 400ms. For example, 100ms after the bump gives 0.75.
			if (bumpAt != null && now - bumpAt < 400L) {
				bump = 1.0f - (now - bumpAt) / 400.0f;
			}
			
			renderCard(ctx, textRenderer, cx, cy, cellW, cellH, hunt, bump, now, favoriteCount == 1);
		}
	}

	private static void renderCard(
		class_332 ctx,
		class_327 textRenderer,
		int x,
		int y,
		int width,
		int height,
		PhoneState.ShinyHuntCounter hunt,
		float bump,
		long now,
		boolean singleWide
	) {
		boolean completed = hunt.completed;
		// Only a form equal to "SHINY" (any case) counts as shiny. Every other form gets the
		// purple RAD styling.
		boolean isShiny = "SHINY".equalsIgnoreCase(hunt.targetForm);
		boolean isEnglish = LanguageUtil.isEnglish();
		// Vibrant, saturated Neon Palette
		int accentColor = completed ? 0xFF10B981 : (isShiny ? 0xFFF59E0B : 0xFFA855F7);

		// Pulse the neon border outline when the count goes up
		int baseBorderAlpha = completed ? 0x78 : (isShiny ? 0x5A : 0x64);
		// At full bump the alpha is base + 0x87. The largest base, 0x78, reaches exactly 0xFF.
		int dynamicBorderAlpha = Math.min(0xFF, baseBorderAlpha + (int) (bump * 0x87));
		int borderColor = ModernRenderer.addAlpha(accentColor, dynamicBorderAlpha);
		if (bump > 0.0f) {
			borderColor = ModernRenderer.blendColors(borderColor, 0xFFFDE047, bump * 0.75f);
		}

		// 1. Unified Card Fill with vertical gradient
		int bgTop = completed ? 0xEA062013 : 0xEA070E1A;
		int bgBottom = completed ? 0xF204120A : 0xF2040710;
		ModernRenderer.drawVerticalGradient(ctx, x, y, width, height, 6, bgTop, bgBottom);

		// 2. Modern Border outline
		ModernRenderer.drawRoundedOutline(ctx, x, y, width, height, 6, borderColor, 1);

		// 3. Subtle Top Reflection Glare sheen
		ctx.method_25294(x + 5, y + 1, x + width - 5, y + 2, 0x22FFFFFF);

		// 4. Vertical Glowing Neon Side Stripe
		int neonAlpha = Math.min(0xFF, (int) (0xA0 + bump * 0x5F));
		int neonColor = ModernRenderer.addAlpha(accentColor, neonAlpha);
		ctx.method_25294(x + 1, y + 4, x + 3, y + height - 4, neonColor);

		// ------------------------------------------------------------
		// Layout coordinates setup
		// ------------------------------------------------------------
		int boxSize = singleWide ? 32 : (height - 10);
		int boxX = x + 5;
		int boxY = y + (height - boxSize) / 2;

		// Draw clean, single-container Sprite Frame
		ModernRenderer.drawRoundedRect(ctx, boxX, boxY, boxSize, boxSize, 5, 0x48000000);
		ModernRenderer.drawRoundedRectWithBorder(ctx, boxX, boxY, boxSize, boxSize, 5, 0x00000000, 0x25FFFFFF, 1);

		// Render the sprite scaled into the frame with a small padding
		HuntVisual visual = visualFor(hunt.species, isShiny);
		DsBattleSpriteRepository.SpriteInfo sprite = visual.sprite();
		if (sprite != null) {
			int sprPad = 2;
			int sprW = boxSize - sprPad * 2;
			int sprH = boxSize - sprPad * 2;
			int sprX = boxX + sprPad;
			int sprY = boxY + sprPad;

			// Cycle through the sprite frames every 150 ms
			int frame = (int) ((now / 150L) % Math.max(1, sprite.totalFrames()));
			RenderSystem.enableBlend();
			RenderSystem.defaultBlendFunc();
			ctx.method_25293(
				sprite.id(),
				sprX,
				sprY,
				sprW,
				sprH,
				frame * sprite.height(),
				0.0f,
				sprite.height(),
				sprite.height(),
				sprite.width(),
				sprite.height()
			);
		} else {
			// Fallback typographic glyph if sprite is missing
			String icon = completed ? "✔" : (isShiny ? "★" : "✦");
			ctx.method_51433(
				textRenderer,
				icon,
				boxX + (boxSize - textRenderer.method_1727(icon)) / 2,
				boxY + (boxSize - 8) / 2,
				accentColor,
				false
			);
		}

		// ------------------------------------------------------------
		// Sparkle and Twinkle animation
		// ------------------------------------------------------------
		int seed = hunt.id != null ? hunt.id.hashCode() : 42;
		// Soft primary sparkle shimmering on the top right corner of the sprite slot
		renderTwinkleSparkle(ctx, boxX + boxSize - 3, boxY - 1, now, seed, accentColor);
		// A twinkle sparkle with a different rhythm on the other angle
		if (completed || bump > 0.0f) {
			// The half-second offset and shifted seed keep this sparkle out of step with the
			// first.
			renderTwinkleSparkle(ctx, boxX - 1, boxY + boxSize - 5, now + 500L, seed + 31, 0xFFFFFFFF);
		}

		// ------------------------------------------------------------
		// Data Column Area
		// ------------------------------------------------------------
		int textX = boxX + boxSize + 5;
		int availW = x + width - textX - 4;

		// Status Badge at the right corner
		String badgeText;
		int badgeBg;
		int badgeColor;
		if (completed) {
			badgeText = isEnglish ? "✔ FOUND" : "✔ TROUVÉ";
			badgeBg = 0x5010B981;
			badgeColor = 0xFF6EE7B7;
		} else if (isShiny) {
			badgeText = "★ SHINY";
			badgeBg = 0x45B45309;
			badgeColor = 0xFFFDE047;
		} else {
			badgeText = "✦ RAD";
			badgeBg = 0x456B21A8;
			badgeColor = 0xFFE9D5FF;
		}

		// Species Name - high contrast, scaled font.
		// The localized species name comes from the repository (cached per language).
		String speciesName = visual.speciesName();
		ctx.method_51448().method_22903();
		ctx.method_51448().method_46416(textX, y + 4, 0.0f);
		float nameScale = singleWide ? 0.78f : 0.72f;
		ctx.method_51448().method_22905(nameScale, nameScale, 1.0f);
		ctx.method_51433(textRenderer, speciesName, 0, 0, 0xFFF1F5F9, false);
		ctx.method_51448().method_22909();

		// Calculate tightly fitting Rounded Box width for badge text
		int badgeTextW = textRenderer.method_1727(badgeText);
		float badgeScale = 0.60f;
		int badgeBoxW = (int) (badgeTextW * badgeScale) + 6;
		int badgeBoxH = 10;
		int badgeX = x + width - badgeBoxW - 4;
		int badgeY = y + 3;
		
		// Rendering the Status Badge as a delicate translucent rounded pill
		ModernRenderer.drawRoundedRect(ctx, badgeX, badgeY, badgeBoxW, badgeBoxH, 3, badgeBg);
		// High readability small sub-font text for Badge labels
		ctx.method_51448().method_22903();
		ctx.method_51448().method_46416(badgeX + 3, badgeY + 2, 0.0f);
		ctx.method_51448().method_22905(badgeScale, badgeScale, 1.0f);
		ctx.method_51433(textRenderer, badgeText, 0, 0, badgeColor, false);
		ctx.method_51448().method_22909();

		// Row 1: Reroll Number Area (The Star Stat, Big and Bold)
		String formattedCount = String.format(Locale.ROOT, "%,d", hunt.count).replace(',', ' ');
		if (completed) {
			formattedCount = "✔ " + formattedCount;
		}
		int countColor = completed ? 0xFF10B981 : (bump > 0.0f ? 0xFFFDE047 : 0xFFFFFFFF);
		
		ctx.method_51448().method_22903();
		ctx.method_51448().method_46416(textX, y + (singleWide ? 14 : 13), 0.0f);
		float countScale = singleWide ? 0.92f : 0.84f;
		ctx.method_51448().method_22905(countScale, countScale, 1.0f);
		ctx.method_51433(textRenderer, "§l" + formattedCount, 0, 0, countColor, false);
		ctx.method_51448().method_22909();

		// ------------------------------------------------------------
		// Row 2: Probability Calculator
		// ------------------------------------------------------------
		int baseRate = hunt.baseRate > 0 ? hunt.baseRate : (isShiny ? 8192 : 245760);
		// Chance of at least one hit in count tries at 1/baseRate. With baseRate 8192 and count
		// 8192 this is about 63.2%; with count 0 it is 0%.
		double binomialChance = 1.0D - Math.pow(1.0D - (1.0D / baseRate), hunt.count);
		// Capped at 99.9 so the label never reads 100% before the hunt completes.
		float chancePercent = (float) Math.min(99.9D, binomialChance * 100.0D);
		String probStr = String.format(Locale.ROOT, "%.1f%%", chancePercent);
		
		// Measured with the bold code so the width matches what was drawn, then scaled. Without
		// that, the percentage would overlap the count.
		int countW = (int) (textRenderer.method_1727("§l" + formattedCount) * countScale);
		int probX = textX + countW + 4;
		// The percentage is left out entirely when it would run past the card's right edge.
		if (probX + (textRenderer.method_1727(probStr) * 0.68f) <= x + width - 4) {
			ctx.method_51448().method_22903();
			ctx.method_51448().method_46416(probX, y + (singleWide ? 16 : 14), 0.0f);
			float probScale = 0.68f;
			ctx.method_51448().method_22905(probScale, probScale, 1.0f);
			
			// Color transition according to the probability percentage
			// 1 - (1 - 1/N)^N ~ 0.632 -> 63.2% after N rerolls at 1/N odds
			int probColor = (chancePercent >= 63.2f) ? 0xFFF59E0B : 0xFF38BDF8;
			ctx.method_51433(textRenderer, probStr, 0, 0, probColor, false);
			ctx.method_51448().method_22909();
		}

		// ------------------------------------------------------------
		// Row 3: Progress Bar
		// ------------------------------------------------------------
		int barH = 2;
		int barY = y + height - barH - 3;
		int barX = textX;
		int barW = x + width - barX - 5;
		float progress = Math.min(1.0f, (float) hunt.count / Math.max(1, baseRate));
		// A completed hunt always shows a full bar, whatever its progress.
		int barFillW = completed ? barW : (int) (barW * progress);

		// Draw Progress background track (crisp rounded)
		ModernRenderer.drawRoundedRect(ctx, barX, barY, barW, barH, 1, 0x30334155);

		// Color shifts: Sky blue (early) -> Amber (from 70%) -> Rose (past the base rate), Green when found
		int barColor;
		if (completed) {
			barColor = 0xFF10B981;
		} else if (hunt.count >= baseRate) {
			barColor = 0xFFF43F5E;
		} else if (progress >= 0.70f) {
			barColor = 0xFFF59E0B;
		} else {
			barColor = 0xFF38BDF8;
		}

		if (barFillW > 0) {
			ModernRenderer.drawRoundedRect(ctx, barX, barY, barFillW, barH, 1, barColor);
		}

		// Row 4: Appraisal Stats Summary
		String statsStr = "★" + hunt.shiniesEncountered + " ✦" + hunt.radiantsEncountered;
		ctx.method_51448().method_22903();
		ctx.method_51448().method_46416(textX, y + (singleWide ? 26 : 24), 0.0f);
		float statsScale = singleWide ? 0.64f : 0.58f;
		ctx.method_51448().method_22905(statsScale, statsScale, 1.0f);
		ctx.method_51433(textRenderer, statsStr, 0, 0, 0xFF94A3B8, false);
		ctx.method_51448().method_22909();
	}

	/**
	 * Small pulsing sparkle: a center pixel with four dimmer arms, fading in and out over time.
	 */
	private static void renderTwinkleSparkle(class_332 ctx, int cx, int cy, long now, int seed, int color) {
		// Phase runs over [0,1] with a period of about 1.38s. The seed offsets each card so the
		// sparkles don't blink in sync.
		float phase = (float) Math.sin((now + seed * 97L) / 220.0D) * 0.5f + 0.5f;
		// Hidden during the lowest quarter of the cycle, which gives the twinkle its off-beat.
		if (phase < 0.25f) return;
		
		int alpha = (int) (phase * 0xF0);
		int sparkleCol = ModernRenderer.addAlpha(color, alpha);
		// Bright center pixel
		ctx.method_25294(cx, cy, cx + 1, cy + 1, sparkleCol);
		// Subpixel rays
		int armCol = ModernRenderer.addAlpha(sparkleCol, (int)(alpha * 0.60f));
		ctx.method_25294(cx - 1, cy, cx, cy + 1, armCol);
		ctx.method_25294(cx + 1, cy, cx + 2, cy + 1, armCol);
		ctx.method_25294(cx, cy - 1, cx + 1, cy, armCol);
		ctx.method_25294(cx, cy + 1, cx + 1, cy + 2, armCol);
	}

	/**
	 * Resolves the hunted species' icon (falling back to its front sprite when no atlas icon
	 * exists) plus its localized name. Cached per (species, form, language) so a language switch
	 * never keeps a stale name around.
	 */
	private static HuntVisual visualFor(String species, boolean shiny) {
		class_310 mc = class_310.method_1551();
		String language = (mc != null && mc.method_1526() != null)
			? mc.method_1526().method_4669()
			: "";
		// Language is part of the key so that switching language resolves a fresh localized name.
		String key = species + "|" + shiny + "|" + language;
		HuntVisual cached = VISUAL_CACHE.get(key);
		if (cached != null) {
			return cached;
		}
		DsBattleSpriteRepository.SpriteInfo sprite = DsBattleSpriteRepository.find(species, "icon", shiny);
		if (sprite == null) {
			sprite = DsBattleSpriteRepository.find(species, "front", shiny);
		}
		HuntVisual visual = new HuntVisual(sprite, DsBattleSpriteRepository.speciesName(species));
		VISUAL_CACHE.put(key, visual);
		while (VISUAL_CACHE.size() > MAX_VISUAL_CACHE_ENTRIES) {
			Iterator<String> it = VISUAL_CACHE.keySet().iterator();
			if (!it.hasNext()) break;
			it.next();
			it.remove();
		}
		return visual;
	}

	private static void trimTrackingCache(Map<String, ?> cache) {
		while (cache.size() > MAX_VISUAL_CACHE_ENTRIES) {
			// ConcurrentHashMap iteration order is not insertion order, so the entry removed here
			// is whichever one the iterator yields first.
			Iterator<String> it = cache.keySet().iterator();
			if (!it.hasNext()) break;
			String firstKey = it.next();
			cache.remove(firstKey);
		}
	}
}
