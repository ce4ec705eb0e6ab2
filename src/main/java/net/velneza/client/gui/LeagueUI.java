/*
 * Stateless drawing helpers for a dark-themed league screen: a shared ARGB palette plus routines
 * for panels, headers, sidebar and tab navigation, cards, badges, progress bars, modals and
 * buttons, with most shapes delegated to ModernRenderer. Most drawing routines take an alpha
 * factor and pass every color through applyAlpha, so a caller can fade a whole screen with one
 * value. The navigation and info helpers draw and then return what the mouse is over (an index,
 * -1, or a boolean), leaving click handling to the caller. Two nested classes hold per-area state:
 * Scroll for inertial scrolling advanced once per frame, and HoverRegion for rectangles whose
 * tooltip lines come from a supplier.
 */
package net.velneza.client.gui;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Supplier;

import net.velneza.client.phone.rendering.ModernRenderer;
import net.minecraft.class_2561;
import net.minecraft.class_327;
import net.minecraft.class_332;
import net.minecraft.class_3532;

public class LeagueUI {

	/**
	 * Helper to apply an alpha value to an ARGB color.
	 * A color with zero alpha is treated as fully opaque.
	 */
	public static int applyAlpha(int color, float alpha) {
		// The top 8 bits hold alpha; BORDER_CYAN (0x40...) gives 64 here.
		int originalA = (color >> 24) & 0xFF;
		if (originalA == 0) originalA = 255;
		
		// Scales the original alpha rather than replacing it: PANEL's 0xF2 (242) at alpha 0.5
		// becomes 121 after truncation, and the clamp keeps factors outside 0..1 inside one byte.
		int a = (int)(alpha * originalA);
		a = class_3532.method_15340(a, 0, 255);
		// Only the alpha byte changes; the low 24 RGB bits pass through untouched.
		return (a << 24) | (color & 0xFFFFFF);
	}

	// ═══════════════════════════════════════════════════════════════════
	// COLOR PALETTE
	// ═══════════════════════════════════════════════════════════════════

	public static final int PANEL = 0xF20A0D18;
	public static final int SURFACE = 0xFF151D2E;
	/**
	 * Same value as SURFACE, so cards and progress-bar tracks share one fill.
	 */
	public static final int CARD_BG = 0xFF151D2E;
	public static final int CARD_HOVER = 0xFF1A263B;
	public static final int BORDER = 0xFF24344D;
	public static final int BORDER_HOVER = 0xFF2F405E;
	public static final int BORDER_CYAN = 0x4038BDF8;

	public static final int TEXT_PRI = 0xFFFFFFFF;
	public static final int TEXT_SEC = 0xFF94A3B8;
	public static final int TEXT_DIM = 0xFF64748B;

	public static final int ACCENT = 0xFF38BDF8;
	public static final int ACCENT_GLOW = 0xFF7DD3FC;
	public static final int GOLD = 0xFFFFB830;
	public static final int RED = 0xFFEF4444;
	public static final int SPECIAL = 0xFFD166FF;

	public static final int SUCCESS = 0xFF10B981;
	public static final int WARNING = 0xFFF59E0B;
	/**
	 * Same value as RED.
	 */
	public static final int ERROR = 0xFFEF4444;

	// ═══════════════════════════════════════════════════════════════════
	// SCRIM / OVERLAY
	// ═══════════════════════════════════════════════════════════════════

	public static void scrim(class_332 ctx, int width, int height) {
		// Black at alpha 0xB0 (176 of 255); this color is not passed through applyAlpha, so the
		// scrim does not fade with the other elements.
		ctx.method_25294(0, 0, width, height, 0xB0000000);
	}

	// ═══════════════════════════════════════════════════════════════════
	// PANEL DRAWING
	// ═══════════════════════════════════════════════════════════════════

	public static void panel(class_332 ctx, int x, int y, int w, int h, float alpha) {
		// Default header band height is 22 px.
		panel(ctx, x, y, w, h, 22, alpha);
	}

	public static void panel(class_332 ctx, int x, int y, int w, int h, int headerH, float alpha) {
		// Layers are drawn back to front: body with border, header gradient, glass tint, then the
		// separator; the inner layers use radius 9 and a 1 px inset so they sit inside the
		// radius-10 border.
		ModernRenderer.drawRoundedRectWithBorder(ctx, x, y, w, h, 10,
				applyAlpha(PANEL, alpha), applyAlpha(0xFF2A3A58, alpha), 1);

		ModernRenderer.drawVerticalGradient(ctx, x + 1, y + 1, w - 2, headerH,
				9, applyAlpha(0xFF141F36, alpha), applyAlpha(0xFF0E1626, alpha));

		ModernRenderer.drawGlassRect(ctx, x + 1, y + 1, w - 2, headerH, 9, applyAlpha(0x15FFFFFF, alpha));

		// One-pixel separator directly under the header, inset 14 px on each side.
		ctx.method_25294(x + 14, y + headerH, x + w - 14, y + headerH + 1,
				applyAlpha(BORDER_CYAN, alpha));
	}

	public static void header(class_332 ctx, class_327 textRenderer,
			int x, int y, int w, String title, String subtitle, float alpha) {
		// The title gets a star prefix and a 14 px indent matching the separator inset; the
		// subtitle is skipped when null or empty.
		ctx.method_25303(textRenderer, "✦ " + title, x + 14, y + 8, applyAlpha(TEXT_PRI, alpha));
		if (subtitle != null && !subtitle.isEmpty()) {
			ctx.method_51433(textRenderer, subtitle, x + 14, y + 21, applyAlpha(TEXT_SEC, alpha), false);
		}
	}

	// ═══════════════════════════════════════════════════════════════════
	// NAVIGATION
	// ═══════════════════════════════════════════════════════════════════

	public static int sidebarNav(class_332 ctx, class_327 textRenderer,
			int x, int y, int w, int h,
			String[] items, int active, int mx, int my, float alpha) {
		// Stays -1 when no row is under the mouse.
		int hoveredIdx = -1;
		int itemH = 22;
		int curY = y + 8;

		for (int i = 0; i < items.length; i++) {
			// Inclusive hit test over the drawn row, inset 8 px from each side; rows are 22 px
			// tall with a 3 px gap that reports no hover.
			boolean hovered = mx >= x + 8 && mx <= x + w - 8 && my >= curY && my <= curY + itemH;
			if (hovered) hoveredIdx = i;

			int bgCol = 0x00000000;
			int textCol = TEXT_SEC;

			// Active styling wins over hover; a hovered inactive row gets its background at half
			// alpha.
			if (i == active) {
				bgCol = applyAlpha(0xFF1E2D44, alpha);
				textCol = TEXT_PRI;
			} else if (hovered) {
				bgCol = applyAlpha(CARD_HOVER, alpha * 0.5f);
				textCol = TEXT_PRI;
			}

			// Rows that are neither active nor hovered keep the transparent marker and get no box
			// at all.
			if (bgCol != 0x00000000) {
				ModernRenderer.drawRoundedRectWithBorder(ctx, x + 8, curY, w - 16, itemH, 6, bgCol,
						applyAlpha(i == active ? ACCENT : BORDER, alpha), 1);
			}

			ctx.method_51433(textRenderer, items[i], x + 16, curY + 7, applyAlpha(textCol, alpha), false);
			// Rows step 25 px, so row i starts at y + 8 + 25 * i.
			curY += itemH + 3;
		}
		return hoveredIdx;
	}

	public static int tabRow(class_332 ctx, class_327 textRenderer,
			int x, int y, int w,
			String[] items, int active, int mx, int my, float alpha) {
		int hoveredIdx = -1;

		// Returning early avoids the division by zero in the width calculation below.
		if (items.length == 0) return -1;

		// Splits the width after 4 px gaps: w = 300 with 3 tabs gives (300 - 8) / 3 = 97, at
		// offsets 0, 101 and 202; integer division can leave a few pixels unused on the right.
		int tabW = (w - (items.length - 1) * 4) / items.length;

		for (int i = 0; i < items.length; i++) {
			int tx = x + i * (tabW + 4);
			boolean isSel = (i == active);
			boolean hovered = mx >= tx && mx <= tx + tabW && my >= y && my <= y + 20;
			if (hovered) hoveredIdx = i;

			int bg = isSel ? 0xFF1E2D44 : (hovered ? 0xFF151D2E : 0xFF0F172A);
			int border = isSel ? ACCENT : (hovered ? BORDER_HOVER : BORDER);
			ModernRenderer.drawRoundedRectWithBorder(ctx, tx, y, tabW, 20, 5,
					applyAlpha(bg, alpha), applyAlpha(border, alpha), 1);

			int textCol = isSel ? TEXT_PRI : (hovered ? 0xFFCBD5E1 : TEXT_DIM);
			int textWidth = textRenderer.method_1727(items[i]);
			// Shrinks labels wider than the tab minus 8 px padding; Math.max guards a zero text
			// width. A 120 px label in a 97 px tab scales to 89 / 120, about 0.74.
			float textScale = Math.min(1.0f, (float)(tabW - 8) / Math.max(1, textWidth));
			// Scales of 0.98 or more are drawn unscaled at the normal position.
			if (textScale < 0.98f) {
				// The transform is saved, moved to the tab centre, scaled, used to draw at the
				// origin and then restored, so the scaling does not carry into later draws.
				ctx.method_51448().method_22903();
				// The vertical offset grows as the scale shrinks; at 0.74 it adds about 1 px,
				// keeping smaller text near the tab's middle.
				ctx.method_51448().method_22904(tx + tabW / 2.0, y + 6 + (1.0f - textScale) * 4.0f, 0);
				ctx.method_51448().method_22905(textScale, textScale, 1.0f);
				ctx.method_25300(textRenderer, items[i], 0, 0, applyAlpha(textCol, alpha));
				ctx.method_51448().method_22909();
			} else {
				ctx.method_25300(textRenderer, items[i], tx + tabW / 2, y + 6, applyAlpha(textCol, alpha));
			}
		}
		return hoveredIdx;
	}

	// ═══════════════════════════════════════════════════════════════════
	// CARDS & CONTAINERS
	// ═══════════════════════════════════════════════════════════════════

	public static void card(class_332 ctx, int x, int y, int w, int h, boolean hover, float alpha) {
		int bg = hover ? CARD_HOVER : CARD_BG;
		int border = hover ? BORDER_HOVER : BORDER;
		ModernRenderer.drawRoundedRectWithBorder(ctx, x, y, w, h, 6,
				applyAlpha(bg, alpha), applyAlpha(border, alpha), 1);
	}

	public static void listRow(class_332 ctx, int x, int y, int w, int h, boolean hover, float alpha) {
		if (hover) {
			// The hover fill is drawn at 40% alpha, while the 1 px bottom separator is always
			// drawn at half alpha.
			ModernRenderer.drawRoundedRect(ctx, x, y, w, h, 4, applyAlpha(CARD_HOVER, alpha * 0.4f));
		}
		ctx.method_25294(x, y + h - 1, x + w, y + h, applyAlpha(BORDER, alpha * 0.5f));
	}

	public static void sectionTitle(class_332 ctx, class_327 textRenderer, int x, int y, String title, float alpha) {
		// The title is uppercased and prefixed with a formatting code carried in the string
		// itself.
		ctx.method_51433(textRenderer, "§7" + title.toUpperCase(), x, y, applyAlpha(TEXT_SEC, alpha), false);
	}

	// ═══════════════════════════════════════════════════════════════════
	// BADGES & INDICATORS
	// ═══════════════════════════════════════════════════════════════════

	public static void pill(class_332 ctx, int x, int y, int w, int h, int color, float alpha) {
		// A radius of half the height makes both ends fully round.
		ModernRenderer.drawRoundedRect(ctx, x, y, w, h, h / 2, applyAlpha(color, alpha));
	}

	public static void badge(class_332 ctx, class_327 textRenderer,
			int x, int y, String text, int color, float alpha) {
		int tw = textRenderer.method_1727(text);
		// Badge width is the text width plus 5 px padding per side; height is fixed at 13.
		int bw = tw + 10;
		int bh = 13;
		// The background uses the badge color at a quarter of the alpha; the centred text uses it
		// at full alpha.
		pill(ctx, x, y, bw, bh, color, alpha * 0.25f);
		ctx.method_25300(textRenderer, text, x + bw / 2, y + 3, applyAlpha(color, alpha));
	}

	public static void progressBar(class_332 ctx, int x, int y, int w, int h,
			float progress, int color, float alpha) {
		ModernRenderer.drawRoundedRect(ctx, x, y, w, h, h / 2, applyAlpha(SURFACE, alpha));
		// Progress is clamped to 0..1 so the fill never passes the track: w = 100 and progress
		// 0.37 give 37 px.
		int fillW = (int)(w * class_3532.method_15363(progress, 0, 1));
		if (fillW > 0) {
			// The radius is capped at half the fill width, so a 3 px sliver in an 8 px bar uses
			// radius 1 instead of 4.
			ModernRenderer.drawRoundedRect(ctx, x, y, fillW, h, Math.min(h / 2, fillW / 2), applyAlpha(color, alpha));
		}
	}

	public static void emptyState(class_332 ctx, class_327 textRenderer,
			int x, int y, int w, int h, String text, float alpha) {
		// Centred horizontally; the -4 offsets the text by about half of an 8 px line.
		ctx.method_25300(textRenderer, text, x + w / 2, y + h / 2 - 4, applyAlpha(TEXT_SEC, alpha));
	}

	// ═══════════════════════════════════════════════════════════════════
	// MODAL / DIALOG
	// ═══════════════════════════════════════════════════════════════════

	public static void modal(class_332 ctx, int x, int y, int w, int h, float alpha) {
		// Like panel but with a fixed 30 px header, a plain BORDER outline and a separator across
		// the full inner width at y + 31.
		ModernRenderer.drawRoundedRectWithBorder(ctx, x, y, w, h, 10,
				applyAlpha(PANEL, alpha), applyAlpha(BORDER, alpha), 1);
		ModernRenderer.drawVerticalGradient(ctx, x + 1, y + 1, w - 2, 30, 9,
				applyAlpha(0xFF141F36, alpha), applyAlpha(0xFF0E1626, alpha));
		ctx.method_25294(x + 1, y + 31, x + w - 1, y + 32, applyAlpha(BORDER_CYAN, alpha));
	}

	// ═══════════════════════════════════════════════════════════════════
	// DIVIDERS & UTILITIES
	// ═══════════════════════════════════════════════════════════════════

	public static void divider(class_332 ctx, int x, int y, int w, float alpha) {
		ctx.method_25294(x, y, x + w, y + 1, applyAlpha(BORDER, alpha));
	}

	/**
	 * Variant types: 0 = primary, 1 = danger, 2 = secondary, 3 = success.
	 * Any other value is drawn like primary but with a dark base color.
	 */
	public static void drawLeagueButton(class_332 ctx, class_327 textRenderer, int x, int y, int w, int h, String text, boolean hovered, boolean enabled, int variantType, float alpha) {
		// Strips Unicode variation selectors U+FE0F and U+FE0E so they are neither measured nor
		// drawn.
		if (text != null) {
			text = text.replace("\uFE0F", "").replace("\uFE0E", "");
		}
		int baseCol;
		int borderCol;

		// Case 2 and the default share a base color but differ in border; case 2 also gets its own
		// fill below.
		switch (variantType) {
			case 0:
				baseCol = 0xFF0284C7;
				borderCol = hovered ? ACCENT_GLOW : ACCENT;
				break;
			case 1:
				baseCol = RED;
				borderCol = hovered ? 0xFFF87171 : RED;
				break;
			case 3:
				baseCol = SUCCESS;
				borderCol = hovered ? 0xFF34D399 : SUCCESS;
				break;
			case 2:
				baseCol = 0xFF101928;
				borderCol = hovered ? 0x8038BDF8 : BORDER;
				break;
			default:
				baseCol = 0xFF101928;
				borderCol = hovered ? ACCENT_GLOW : ACCENT;
				break;
		}

		int fillCol;
		// A disabled button ignores hover for its fill and replaces the border chosen above with a
		// faint one.
		if (!enabled) {
			fillCol = applyAlpha(0xFF0C1220, alpha * 0.5f);
			borderCol = applyAlpha(BORDER, alpha * 0.3f);
		} else {
			if (variantType == 2) {
				// The secondary variant never uses its base color; unhovered it is a barely
				// visible 0x15-alpha tint.
				fillCol = hovered ? applyAlpha(CARD_HOVER, alpha * 0.6f) : applyAlpha(0x15101A28, alpha);
			} else {
				// Other variants fill with their base color at 90% alpha when hovered and 70%
				// otherwise.
				fillCol = hovered ? applyAlpha(baseCol, alpha * 0.9f) : applyAlpha(baseCol, alpha * 0.7f);
			}
		}

		ModernRenderer.drawRoundedRectWithBorder(ctx, x, y, w, h, 6, fillCol, applyAlpha(borderCol, alpha), 1);

		int textCol = enabled ? (hovered ? 0xFFFFFFFF : 0xFFCBD5E1) : TEXT_DIM;

		if (text != null && !text.isEmpty()) {
			final int textW = textRenderer.method_1727(text);
			// Leaves 4 px padding per side; the floor of 1 keeps very narrow buttons from getting
			// a zero or negative limit.
			final int maxW = Math.max(1, w - 8);
			if (textW <= maxW) {
				// (h - 8) / 2 vertically centres an 8 px line.
				ctx.method_25300(textRenderer, text, x + w / 2, y + (h - 8) / 2, applyAlpha(textCol, alpha));
			} else {
				// Marquee: pause, scroll to the end, pause, then jump back
				final int overflow = textW - maxW;
				final long now = System.currentTimeMillis();
				// An offset taken from the text's hash shifts each label's phase, so buttons with
				// different texts do not scroll in lockstep.
				final long hashOffset = Math.abs(((long) text.hashCode())) % 1000L;
				final long pauseStart = 1200L;
				// Scrolls at 40 ms per overflow pixel with an 800 ms minimum: overflow 30 gives
				// 1200 ms and a cycle of 1200 + 1200 + 1200 + 600 = 4200 ms.
				final long scrollDuration = Math.max(800L, (long) overflow * 40L);
				final long pauseEnd = 1200L;
				final long pauseReset = 600L;
				final long totalCycle = pauseStart + scrollDuration + pauseEnd + pauseReset;
				// t is the position inside the current cycle, in 0 to totalCycle - 1.
				final long t = (now + hashOffset) % totalCycle;

				final int scrollX;
				if (t < pauseStart) {
					scrollX = 0;
				} else if (t < pauseStart + scrollDuration) {
					final float progress = (float)(t - pauseStart) / scrollDuration;
					// Linear scroll: with a 1200 ms scroll and overflow 30, t = 1800 gives
					// progress 0.5 and a 15 px shift.
					scrollX = (int)(progress * overflow);
				} else if (t < pauseStart + scrollDuration + pauseEnd) {
					scrollX = overflow;
				} else {
					// The final reset pause shows the start of the text again before the cycle
					// repeats.
					scrollX = 0;
				}

				final int clipX1 = x + 4;
				final int clipX2 = x + w - 4;
				final int clipY1 = y + 1;
				final int clipY2 = y + h - 1;

				// Clipping is used only when the inset box has positive size; a button too small
				// for it falls back to plain centred text.
				if (clipX2 > clipX1 && clipY2 > clipY1) {
					// The clip is set before the draw and cleared right after, so later draws are
					// not clipped.
					ctx.method_44379(clipX1, clipY1, clipX2, clipY2);
					// The text is drawn left-aligned at the clip edge and shifted left by the
					// scroll amount, so the clip hides what spills over.
					ctx.method_25303(textRenderer, text, clipX1 - scrollX, y + (h - 8) / 2, applyAlpha(textCol, alpha));
					ctx.method_44380();
				} else {
					ctx.method_25300(textRenderer, text, x + w / 2, y + (h - 8) / 2, applyAlpha(textCol, alpha));
				}
			}
		}
	}

	public static boolean infoBadge(class_332 ctx, class_327 textRenderer,
			int x, int y, int size, int mx, int my, float alpha) {
		// Inclusive hit test over the square.
		boolean hovered = mx >= x && mx <= x + size && my >= y && my <= y + size;
		int bg = hovered ? 0xFF0284C7 : 0xFF151D2E;
		int border = hovered ? ACCENT : BORDER;
		ModernRenderer.drawRoundedRectWithBorder(ctx, x, y, size, size,
				Math.max(2, size / 2), applyAlpha(bg, alpha), applyAlpha(border, alpha), 1);
		int textCol = hovered ? 0xFFFFFFFF : 0xFF93C5FD;
		ctx.method_25300(textRenderer, "\u2139", x + size / 2, y + (size - 8) / 2, applyAlpha(textCol, alpha));
		// Returns the hover state so the caller can decide whether to show a tooltip.
		return hovered;
	}

	// ═══════════════════════════════════════════════════════════════════
	// TOOLTIPS (centralized)
	// ═══════════════════════════════════════════════════════════════════

	/**
	 * Build a simple multi-line tooltip:
	 * - First line typically title
	 * - Remaining lines plain text
	 */
	public static List<class_2561> tip(String title, String... lines) {
		// Null or empty titles and null lines are skipped, and a null varargs array is allowed, so
		// the result can be an empty list.
		List<class_2561> out = new ArrayList<>();
		if (title != null && !title.isEmpty()) {
			out.add(class_2561.method_43470(title));
		}
		if (lines != null) {
			for (String l : lines) {
				if (l == null) continue;
				out.add(class_2561.method_43470(l));
			}
		}
		return out;
	}

	/**
	 * Simple scroll/inertia helper. One instance per scrollable area.
	 * Call update(maxScroll) each frame, mouseScrolled(amount) on scroll, and use offset for rendering.
	 */
	public static class Scroll {
		public double offset = 0;
		public double velocity = 0;

		public void update(double maxScroll) {
			// Velocity loses 15% per frame: one scroll of amount 1 sets it to -12, and the next
			// update moves the offset by -10.2.
			velocity *= 0.85; // Smooth deceleration
			offset += velocity;
			clamp(maxScroll);
		}

		public void clamp(double maxScroll) {
			// Hitting either edge also zeroes velocity, so leftover momentum does not keep
			// pressing against the bound.
			if (offset < 0) { offset = 0; velocity = 0; }
			else if (offset > maxScroll) { offset = maxScroll; velocity = 0; }
		}

		public void mouseScrolled(double amount) {
			// A positive amount lowers the offset and a negative one raises it, 12 units per unit
			// of scroll.
			velocity -= amount * 12;
		}
	}

	/**
	 * Rectangular hover region whose tooltip lines come from a supplier.
	 */
	public static class HoverRegion {
		public final int x, y, w, h;
		/**
		 * The supplier is only stored here; it is never called inside this class.
		 */
		public final Supplier<List<class_2561>> tooltipSupplier;

		public HoverRegion(int x, int y, int w, int h, Supplier<List<class_2561>> tooltipSupplier) {
			this.x = x;
			this.y = y;
			this.w = w;
			this.h = h;
			this.tooltipSupplier = tooltipSupplier;
		}

		public boolean isHovered(int mx, int my) {
			// Edges are inclusive, so the region covers w + 1 by h + 1 pixels.
			return mx >= x && mx <= x + w && my >= y && my <= y + h;
		}
	}

}
