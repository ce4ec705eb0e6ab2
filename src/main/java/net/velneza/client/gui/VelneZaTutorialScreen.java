/*
 * Builds and runs a seven-page, tabbed player guide screen in English or French, with widgets
 * rebuilt from scratch each time the page or language changes. method_25426 lays out the panel,
 * close and language buttons, tab row and footer buttons from the current page and language, and
 * every navigation path (tabs, footer buttons, keys, scroll wheel) changes currentPage, resets
 * scrollOffset and calls method_25426 again. method_25394 draws the backdrop, frame and header,
 * then the current page's cards inside a scissored, scrollable area, and records the drawn height
 * that the next frame and method_25401 use to limit scrolling. Card text is wrapped by
 * wrappedLines through a small least-recently-used cache, because each card wraps every bullet
 * twice per frame, once to size the card and once to draw it.
 */
package net.velneza.client.gui;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.velneza.client.phone.PhoneDataManager;
import net.velneza.client.phone.PhoneState;
import net.velneza.client.phone.rendering.ModernRenderer;
import net.velneza.client.tutorial.TutorialManager;
import net.velneza.util.LanguageUtil;
import net.minecraft.class_1109;
import net.minecraft.class_2561;
import net.minecraft.class_310;
import net.minecraft.class_332;
import net.minecraft.class_3417;
import net.minecraft.class_3532;
import net.minecraft.class_4185;
import net.minecraft.class_437;
import net.minecraft.class_5481;
import net.minecraft.class_6880;
import net.minecraft.class_7919;

/**
 * VelneZaTutorialScreen — Tabbed interactive player guide (7 pages).
 * Broken into logical chapters for easy reading and quick discovery of features.
 */
@Environment(EnvType.CLIENT)
public class VelneZaTutorialScreen extends class_437 {
	/**
	 * Upper bound on cached wrap results; once a put pushes the map past this size, the least
	 * recently used entries are dropped until it is back at 128.
	 */
	private static final int MAX_WRAPPED_TEXT_CACHE = 128;
	/**
	 * The third constructor argument true makes iteration follow access order, so a get moves an
	 * entry to the end and the first key is always the least recently used one, which the eviction
	 * loop in wrappedLines relies on.
	 */
	private final LinkedHashMap<String, WrappedText> wrappedTextCache = new LinkedHashMap<>(32, 0.75f, true);

	/**
	 * currentPage runs 0 to TOTAL_PAGES - 1; the constructor clamp, the key and scroll navigation,
	 * the footer dots and the Done label all depend on it, while the render switch and the tab
	 * label arrays each cover exactly seven pages by hand.
	 */
	public static final int TOTAL_PAGES = 7;
	/**
	 * Largest panel size; method_25426 shrinks it to fit the screen with 6 px margins but never
	 * below 320 by 220.
	 */
	private static final int BASE_PANEL_W = 492;
	private static final int BASE_PANEL_H = 285;

	// Colors
	private static final int C_BG = 0xF2080C16;
	/**
	 * Colors are packed ARGB; values such as C_BORDER and C_NOTE_BG keep a partial alpha byte so
	 * they tint what lies under them instead of covering it.
	 */
	private static final int C_BORDER = 0x6038BDF8;
	private static final int C_ACCENT = 0xFF38BDF8;
	private static final int C_CARD_BG = 0xFF101928;
	private static final int C_CARD_BORDER = 0xFF22314A;
	private static final int C_GOLD = 0xFFFFB830;
	private static final int C_TEXT_PRI = 0xFFFFFFFF;
	private static final int C_TEXT_SEC = 0xFF94A3B8;
	private static final int C_NOTE_BG = 0x22FFAA00;
	private static final int C_NOTE_BORDER = 0x90FFAA00;

	/**
	 * Index of the page being shown, kept in 0..6 by every code path that changes it.
	 */
	private int currentPage = 0;
	/**
	 * Vertical scroll of the content area in pixels; method_25394 clamps it every frame to
	 * 0..maxScroll, and every page change sets it back to 0.
	 */
	private double scrollOffset = 0;
	/**
	 * Height the current page reported on the last frame; method_25401 and the next method_25394
	 * read it to work out maxScroll, so on the first frame after opening it is 0 and nothing can
	 * scroll yet.
	 */
	private int currentContentHeight = 0;
	/**
	 * Stays null until the language button is pressed; after that it wins over the phone setting
	 * and the game language for the rest of this screen's life.
	 */
	private Boolean languageOverride = null;

	/**
	 * Panel geometry is computed in method_25426 and read by method_25394 and method_25401, so
	 * those two assume method_25426 has run at least once.
	 */
	private int panelW;
	private int panelH;
	private int panelX;
	private int panelY;

	/**
	 * Replaced with new instances on every method_25426 call; only these references to the latest
	 * instances are kept.
	 */
	private class_4185 prevBtn;
	private class_4185 nextBtn;
	private class_4185 langBtn;
	private class_4185 closeBtn;
	/**
	 * Cleared at the start of each method_25426 so it only ever holds the seven tabs of the latest
	 * layout.
	 */
	private final List<class_4185> tabButtons = new ArrayList<>();

	/**
	 * Opens on the first page.
	 */
	public VelneZaTutorialScreen() {
		this(0);
	}

	public VelneZaTutorialScreen(int initialPage) {
		super(class_2561.method_43470("VelneZa Tutorial"));
		// Out-of-range pages are clamped instead of rejected: 9 becomes 6 and -3 becomes 0.
		this.currentPage = Math.max(0, Math.min(TOTAL_PAGES - 1, initialPage));
	}

	/**
	 * Resolves the display language in three steps: a session override from the language button,
	 * then the phone state's language if it is exactly EN or FR in any case, then the game
	 * language through LanguageUtil. A null state, a null language or any other value such as "DE"
	 * falls through to the last step.
	 */
	public boolean isEn() {
		if (languageOverride != null) return languageOverride;
		PhoneState state = PhoneDataManager.getState();
		if (state != null && state.language != null) {
			if ("EN".equalsIgnoreCase(state.language)) return true;
			if ("FR".equalsIgnoreCase(state.language)) return false;
		}
		// Reached when no override is set and the phone state has no usable EN or FR choice.
		return LanguageUtil.isEnglish();
	}

	/**
	 * Lays out every widget for the current page and language. It is called on open and again on
	 * each navigation or language change, so widgets that depend on state, such as tab highlights,
	 * prevBtn's active flag and the Next/Done label, are correct simply because they are rebuilt.
	 */
	@Override
	protected void method_25426() {
		// Removes the previous widgets first; because method_25426 is called again on every page
		// change, skipping this would stack a new set of buttons over the old ones each time.
		this.method_37067();
		this.tabButtons.clear();
		// Runs on every layout pass, including rebuilds after navigation, not only when the screen
		// first opens.
		TutorialManager.markTutorialCompleted();

		// Example: a 400 px wide screen gives min(492, max(320, 388)) = 388; a 300 px screen gives
		// the 320 minimum, and panelX becomes (300 - 320) / 2 = -10 so the panel overhangs both
		// sides equally.
		this.panelW = Math.min(BASE_PANEL_W, Math.max(320, this.field_22789 - 12));
		this.panelH = Math.min(BASE_PANEL_H, Math.max(220, this.field_22790 - 12));
		// Centers the panel; integer division rounds an odd leftover toward the left and top.
		this.panelX = (this.field_22789 - this.panelW) / 2;
		this.panelY = (this.field_22790 - this.panelH) / 2;
		// Read once per layout; the language button changes the result and then calls method_25426
		// again, so every label below is rebuilt in the new language.
		boolean en = isEn();

		// ── Header Close Button ──
		this.closeBtn = this.method_37063(new TutorialButton(
				this.panelX + this.panelW - 24, this.panelY + 6, 18, 17,
				class_2561.method_43470("✕"), true, false,
				btn -> this.method_25419()));
		// The tooltip follows the language resolved for this layout pass.
		this.closeBtn.method_47400(class_7919.method_47407(class_2561.method_43470(en ? "Close (ESC)" : "Fermer (Échap)")));

		// ── Language Switch Button (EN / FR) ──
		String langLabel = en ? "EN" : "FR";
		// The language button ends 28 px from the panel's right edge, leaving a 4 px gap before
		// the 18 px close button that starts 24 px from the edge.
		int langW = 32;
		this.langBtn = this.method_37063(new TutorialButton(
				this.panelX + this.panelW - 28 - langW, this.panelY + 6, langW, 17,
				class_2561.method_43470(langLabel), false, true,
				btn -> {
					// Flips the effective language, not just the override, so the first press also
					// works when the language so far came from the phone state or the game
					// setting.
					boolean nextEn = !isEn();
					// Setting the override means the new choice applies even when there is no
					// phone state to store it in.
					this.languageOverride = nextEn;
					PhoneState state = PhoneDataManager.getState();
					if (state != null) {
						state.language = nextEn ? "EN" : "FR";
						// Only written and saved when a phone state exists; otherwise the switch
						// lasts only as long as this screen's override.
						PhoneDataManager.saveAsync();
					}
					playClickSound();
					// Rebuilds so that every label, tooltip and tab switches to the new language
					// at once.
					this.method_25426();
				}));
		// The label shows the current language while the tooltip describes the one a press
		// switches to.
		this.langBtn.method_47400(class_7919.method_47407(class_2561.method_43470(en ? "Passer la langue en français (FR)" : "Switch language to English (EN)")));

		// ── Interactive Tabs Menu (Sub-Menu) ──
		String[] tabLabels = en ?
				new String[]{"1. Overview", "2. PokéPhone", "3. Progress", "4. Ranks", "5. Mini-Games", "6. Gyms", "7. Community"} :
				new String[]{"1. Général", "2. PokéPhone", "3. Progrès", "4. Rangs", "5. Mini-Jeux", "6. Arènes", "7. Communauté"};

		// Index-aligned with tabLabels; entry i is shown on tab i, which opens page i.
		String[] tabTooltips = en ?
				new String[]{
					"Page 1 • Overview & VelneZa Philosophy",
					"Page 2 • The PokéPhone 2.0 & Connected Apps (PokéSnap, Portal Teams)",
					"Page 3 • Trainer Levels (1-100), 6 Masteries & Reward Crates",
					"Page 4 • 8 Official Ranks, Grade Kits (/kit) & Dual Economy",
					"Page 5 • Action Mini-Games: PokéKart, Werewolf & Parcours",
					"Page 6 • 8 Official Gyms, Elite League & Structure Builder (Beta)",
					"Page 7 • Community System, Guilds, Custom Banners & Tech Tree"
				} :
				new String[]{
					"Page 1 • Présentation & Philosophie de VelneZa",
					"Page 2 • Le PokéPhone 2.0 & Applications (PokéSnap, Portal Teams)",
					"Page 3 • Niveau Dresseur (1-100), 6 Maîtrises & Caisses de Récompenses",
					"Page 4 • 8 Rangs Officiels, Kits de Grade (/kit) & Double Économie",
					"Page 5 • Mini-Jeux : PokéKart, Loup-Garou & Parcours",
					"Page 6 • 8 Arènes Officielles, Ligue des Champions & Structure Builder",
					"Page 7 • Système Communautaire, Guildes, Bannières & Arbre Technologique"
				};

		// Must match the seven entries in tabLabels and tabTooltips and TOTAL_PAGES; a larger
		// count would index past the arrays.
		int tabCount = 7;
		int gap = 2;
		int availableW = this.panelW - 20;
		// Example: panelW 492 gives availableW 472 and tabW (472 - 6 * 2) / 7 = 65, so the row
		// spans 7 * 65 + 12 = 467 px and the rounding leaves 5 px unused at the right.
		int tabW = (availableW - (tabCount - 1) * gap) / tabCount;
		int tabH = 18;
		// Puts the tab row just below the header divider drawn at panelY + 28; the row ends at
		// panelY + 49, just above the content area at panelY + 52.
		int tabY = this.panelY + 31;

		for (int i = 0; i < tabCount; i++) {
			// A separate final copy is needed because the lambda cannot capture the loop variable
			// i.
			final int pageIdx = i;
			// The selected flag is fixed when the tab is built; it stays correct because any page
			// change rebuilds all tabs.
			TutorialTabButton tabBtn = new TutorialTabButton(
					this.panelX + 10 + i * (tabW + gap), tabY, tabW, tabH,
					class_2561.method_43470(tabLabels[i]), (currentPage == i),
					btn -> {
						this.currentPage = pageIdx;
						this.scrollOffset = 0;
						playClickSound();
						// Rebuilding refreshes which tab is highlighted and the footer buttons'
						// states.
						this.method_25426();
					});
			tabBtn.method_47400(class_7919.method_47407(class_2561.method_43470(tabTooltips[i])));
			this.tabButtons.add(tabBtn);
			this.method_37063(tabBtn);
		}

		// ── Footer Nav Buttons (Edge Aligned) ──
		int bottomY = this.panelY + this.panelH - 24;
		// method_25394 repeats this 72 px width to center the page dots between the two footer
		// buttons, so the two values must change together.
		int navBtnW = 72;
		int navBtnH = 17;

		this.prevBtn = this.method_37063(new TutorialButton(
				this.panelX + 12, bottomY, navBtnW, navBtnH,
				class_2561.method_43470(en ? "◀ Prev" : "◀ Préc"), false, false,
				btn -> {
					if (this.currentPage > 0) {
						this.currentPage--;
						this.scrollOffset = 0;
						playClickSound();
						this.method_25426();
					}
				}));
		// Greyed out on the first page; the click handler also checks the page, so a press there
		// does nothing.
		this.prevBtn.field_22763 = (this.currentPage > 0);
		this.prevBtn.method_47400(class_7919.method_47407(class_2561.method_43470(en ? "Previous page (Left Arrow / Q / A)" : "Page précédente (Flèche Gauche / Q / A)")));

		// Captured by the lambda below at layout time; this is enough because reaching any other
		// page rebuilds the button with a new value.
		boolean isLastPage = (this.currentPage == TOTAL_PAGES - 1);
		String nextLabel = isLastPage ? (en ? "Done ✓" : "Terminer ✓") : (en ? "Next ▶" : "Suiv ▶");
		this.nextBtn = this.method_37063(new TutorialButton(
				this.panelX + this.panelW - 12 - navBtnW, bottomY, navBtnW, navBtnH,
				class_2561.method_43470(nextLabel), false, false,
				btn -> {
					// On the last page the button reads Done and closes the screen instead of
					// advancing, so currentPage never goes past the end through it.
					if (isLastPage) {
						playClickSound();
						this.method_25419();
					} else {
						this.currentPage++;
						this.scrollOffset = 0;
						playClickSound();
						this.method_25426();
					}
				}));
		// Always clickable, since on the last page it acts as the close action.
		this.nextBtn.field_22763 = true;
		this.nextBtn.method_47400(class_7919.method_47407(class_2561.method_43470(isLastPage ? (en ? "Close guide (ESC)" : "Fermer le guide (Échap)") : (en ? "Next page (Right Arrow / D)" : "Page suivante (Flèche Droite / D)"))));
	}

	/**
	 * Plays the button click sound through the client's sound manager, and silently skips it when
	 * the screen has no client reference.
	 */
	private void playClickSound() {
		if (this.field_22787 != null) {
			this.field_22787.method_1483().method_4873(
					class_1109.method_47978((class_6880) class_3417.field_15015, 1.0f));
		}
	}

	/**
	 * Keyboard navigation using GLFW key codes. A key that would not change the page, such as Left
	 * on page 0 or the number of the page already shown, falls through to the base handler so
	 * Escape and other default keys keep working.
	 */
	@Override
	public boolean method_25404(int keyCode, int scanCode, int modifiers) {
		// 263 is the left arrow and 81 and 65 are Q and A, which covers the left key on both
		// QWERTY and AZERTY layouts.
		if (keyCode == 263 || keyCode == 81 || keyCode == 65) { // Left Arrow, Q, A
			if (this.currentPage > 0) {
				this.currentPage--;
				this.scrollOffset = 0;
				playClickSound();
				this.method_25426();
				return true;
			}
		} else if (keyCode == 262 || keyCode == 68) { // Right Arrow, D
			if (this.currentPage < TOTAL_PAGES - 1) {
				this.currentPage++;
				this.scrollOffset = 0;
				playClickSound();
				this.method_25426();
				return true;
			}
		} else if (keyCode >= 49 && keyCode <= 55) { // Keys 1-7
			// Top-row digit codes run from 49 for "1" to 55 for "7", so subtracting 49 gives the
			// page index; for example "3" (51) opens page 2.
			int targetPage = keyCode - 49;
			if (targetPage != this.currentPage) {
				this.currentPage = targetPage;
				this.scrollOffset = 0;
				playClickSound();
				this.method_25426();
				return true;
			}
		} else if (keyCode >= 321 && keyCode <= 327) { // Numpad keys 1-7
			// Keypad codes 321 to 327 are keypad 1 to 7, mapped the same way: keypad 5 (325) opens
			// page 4.
			int targetPage = keyCode - 321;
			if (targetPage != this.currentPage) {
				this.currentPage = targetPage;
				this.scrollOffset = 0;
				playClickSound();
				this.method_25426();
				return true;
			}
		}
		// Reached for any key this screen does not use, and for navigation keys that would not
		// change the page.
		return super.method_25404(keyCode, scanCode, modifiers);
	}

	/**
	 * Scrolls the page text when the cursor is over the content area and the page is taller than
	 * that area; otherwise the wheel changes pages.
	 */
	@Override
	public boolean method_25401(double mouseX, double mouseY, double horizontalAmount, double verticalAmount) {
		// This rectangle must match the content area computed in method_25394, or scroll
		// hit-testing and drawing would disagree.
		int contentX = this.panelX + 10;
		int contentY = this.panelY + 52;
		int contentW = this.panelW - 20;
		int contentH = this.panelH - 80;

		// Uses the height measured on the last frame, because the page is only measured while it
		// is being drawn.
		int maxScroll = Math.max(0, this.currentContentHeight - contentH);

		if (mouseX >= contentX && mouseX <= contentX + contentW &&
			mouseY >= contentY && mouseY <= contentY + contentH && maxScroll > 0) {
			// Each wheel notch moves 18 px, with wheel-down (negative amount) scrolling further
			// into the page; from offset 0, one notch down gives 18, and the result is clamped to
			// 0..maxScroll.
			this.scrollOffset = class_3532.method_15350(this.scrollOffset - verticalAmount * 18, 0, maxScroll);
			return true;
		}

		// Quick page navigation when the content area doesn't consume the scroll
		if (verticalAmount < 0 || horizontalAmount > 0) {
			// Wheel down or scroll right moves to the next page, but only when the cursor is
			// outside the content area or the page does not overflow; at the last page the event
			// goes to the base handler.
			if (this.currentPage < TOTAL_PAGES - 1) {
				this.currentPage++;
				this.scrollOffset = 0;
				playClickSound();
				this.method_25426();
				return true;
			}
		} else if (verticalAmount > 0 || horizontalAmount < 0) {
			// Wheel up or scroll left moves to the previous page, and does nothing on page 0
			// beyond passing the event on.
			if (this.currentPage > 0) {
				this.currentPage--;
				this.scrollOffset = 0;
				playClickSound();
				this.method_25426();
				return true;
			}
		}
		// Also reached for a zero scroll amount, which matches neither direction.
		return super.method_25401(mouseX, mouseY, horizontalAmount, verticalAmount);
	}

	/**
	 * Left empty because the base render pass invokes this before drawing widgets; keeping it
	 * empty stops that call at the end of method_25394 from painting a second backdrop over the
	 * panel.
	 */
	@Override
	public void method_25420(class_332 ctx, int mx, int my, float delta) {
		// The backdrop is drawn by renderBackdropFirst.
	}

	/**
	 * Draws the screen backdrop at the start of method_25394, before anything else, so the panel
	 * is layered on top of it.
	 */
	private void renderBackdropFirst(class_332 ctx, float delta) {
		// With a world loaded, the game view behind the screen is blurred and darkened; without
		// one (for example from the title screen), the inherited background is drawn instead.
		if (this.field_22787 != null && this.field_22787.field_1687 != null) {
			this.method_57734(delta);
			this.method_52752(ctx);
		} else {
			super.method_25420(ctx, 0, 0, delta);
		}

		// Flushing pending draws before and after the scrim keeps it above the backdrop and below
		// the panel drawn next.
		ctx.method_51452();
		// The scrim is given the full screen size, not the panel bounds, so it covers everything
		// behind the guide.
		LeagueUI.scrim(ctx, this.field_22789, this.field_22790);
		ctx.method_51452();
	}

	/**
	 * Draws the whole screen in back-to-front order: backdrop, frame and header, the clipped page
	 * content, then the scrollbar, the page dots and finally the widgets.
	 */
	@Override
	public void method_25394(class_332 ctx, int mx, int my, float delta) {
		boolean en = isEn();
		// Must come first, because everything after it paints over what is already drawn.
		renderBackdropFirst(ctx, delta);

		// ── Main Frame Panel Card ──
		ModernRenderer.drawRoundedRectWithBorder(ctx, panelX, panelY, panelW, panelH, 10, C_BG, C_BORDER, 1);
		// The 27 px header band sits 1 px inside the frame on every side so the 1 px border stays
		// visible.
		ModernRenderer.drawVerticalGradient(ctx, panelX + 1, panelY + 1, panelW - 2, 27, 9, 0xFF141F36, 0xFF0E1626);
		ModernRenderer.drawGlassRect(ctx, panelX + 1, panelY + 1, panelW - 2, 27, 9, 0x15FFFFFF);
		// A 1 px divider at panelY + 28 separates the header from the tab row that starts at
		// panelY + 31.
		ctx.method_25294(panelX + 12, panelY + 28, panelX + panelW - 12, panelY + 29, 0x4038BDF8);

		// ── Draw Header Titles ──
		String mainTitle = en ? "✦ VELNEZA • OFFICIAL PLAYER GUIDE" : "✦ VELNEZA • GUIDE OFFICIEL DU JOUEUR";
		ctx.method_51433(this.field_22793, mainTitle, panelX + 12, panelY + 7, C_GOLD, false);

		// Shows the page as 1-based, for example "Page 3 / 7 • …" when currentPage is 2.
		String pageSubtitle = String.format("Page %d / %d • %s",
				currentPage + 1, TOTAL_PAGES, getPageTitle(currentPage, en));
		ctx.method_51433(this.field_22793, pageSubtitle, panelX + 12, panelY + 18, C_ACCENT, false);

		// ── Scrollable Content Area ──
		int contentX = panelX + 10;
		// Same rectangle as in method_25401: the area runs from panelY + 52 to panelY + panelH -
		// 28, which stops 4 px above the footer buttons at panelY + panelH - 24.
		int contentY = panelY + 52;
		int contentW = panelW - 20;
		int contentH = panelH - 80;

		int maxScroll = Math.max(0, this.currentContentHeight - contentH);
		// Clamped every frame so a stale offset can never leave blank space, for example after a
		// page becomes shorter or when the screen is resized.
		this.scrollOffset = class_3532.method_15350(this.scrollOffset, 0, maxScroll);

		int scrollY = (int) this.scrollOffset;
		// Clips all page drawing to the content area, so cards scrolled above or below it are cut
		// off instead of spilling over the header or footer.
		ctx.method_44379(contentX, contentY, contentX + contentW, contentY + contentH);

		// Shifting the start upward by the scroll amount is what scrolls the content; page
		// renderers draw at this y without knowing the offset.
		int renderY = contentY - scrollY;
		int drawnH = 0;

		// Each page method draws its cards from renderY and returns their combined height; no case
		// draws anything for an index outside 0..6.
		switch (currentPage) {
			case 0 -> drawnH = renderPage0General(ctx, contentX, renderY, contentW, en);
			case 1 -> drawnH = renderPage1PokePhone(ctx, contentX, renderY, contentW, en);
			case 2 -> drawnH = renderPage2Progression(ctx, contentX, renderY, contentW, en);
			case 3 -> drawnH = renderPage3RanksAndEconomy(ctx, contentX, renderY, contentW, en);
			case 4 -> drawnH = renderPage4MiniGamesAndEvents(ctx, contentX, renderY, contentW, en);
			case 5 -> drawnH = renderPage5GymsLeagueAndStructures(ctx, contentX, renderY, contentW, en);
			case 6 -> drawnH = renderPage6Community(ctx, contentX, renderY, contentW, en);
		}

		// Stored for the next frame and for method_25401, since maxScroll was already computed
		// above from the previous value.
		this.currentContentHeight = drawnH;
		// Clipping ends here so the scrollbar and footer below are drawn unclipped.
		ctx.method_44380();

		// Draw scrollbar
		if (maxScroll > 0) {
			int sbX = contentX + contentW - 4;
			ModernRenderer.drawRoundedRect(ctx, sbX, contentY + 2, 3, contentH - 4, 1, 0x30151D2E);
			// The thumb scales with the visible fraction of the page, with at least 16 px.
			// Example: panelH 285 gives contentH 205; a 410 px page gives maxScroll 205 and thumbH
			// = 205 * 205 / 410 = 102.
			int thumbH = Math.max(16, (int) ((float) contentH * contentH / this.currentContentHeight));
			// The thumb moves over the track minus its own height in proportion to scrollOffset /
			// maxScroll; in the example it moves 201 - 102 = 99 px, reaching contentY + 101 at
			// full scroll. maxScroll is positive here, so the division is safe.
			int thumbY = contentY + 2 + (int) ((contentH - 4 - thumbH) * (this.scrollOffset / maxScroll));
			ModernRenderer.drawRoundedRect(ctx, sbX, thumbY, 3, thumbH, 1, 0x8038BDF8);
		}

		// ── Draw Pagination Dots in Footer ──
		int navBtnW = 72;
		int centerLeft = panelX + 12 + navBtnW;
		int centerRight = panelX + panelW - 12 - navBtnW;
		// Midpoint of the two inner button edges; because the buttons have equal width and
		// margins, this is also the panel's center.
		int centerX = (centerLeft + centerRight) / 2;
		int bottomY = panelY + panelH - 24;
		int centerY = bottomY + 8;

		int dotCount = TOTAL_PAGES;
		int dotSize = 5;
		int dotGap = 6;
		// Seven 5 px dots with 6 px gaps span 35 + 36 = 71 px, so the row starts 35 px left of
		// center.
		int totalDotsW = dotCount * dotSize + (dotCount - 1) * dotGap;
		int dotsStartX = centerX - totalDotsW / 2;

		for (int i = 0; i < dotCount; i++) {
			int dx = dotsStartX + i * (dotSize + dotGap);
			int dy = centerY - 2;
			// The current page's dot is drawn as a wider accent pill, 9 by 7 px, that extends 2 px
			// past the dot on each side.
			if (i == currentPage) {
				ModernRenderer.drawRoundedRect(ctx, dx - 2, dy - 1, dotSize + 4, dotSize + 2, 2, C_ACCENT);
			} else {
				ModernRenderer.drawRoundedRect(ctx, dx, dy, dotSize, dotSize, 2, 0x4094A3B8);
			}
		}

		// Flushes all custom drawing so the widgets drawn by the base render pass appear above the
		// panel and dots.
		ctx.method_51452();
		// Draws the buttons, tabs and their tooltips last, on top of everything else.
		super.method_25394(ctx, mx, my, delta);
	}

	/**
	 * Header subtitle for each page in the chosen language; an index outside 0..6 yields an empty
	 * string.
	 */
	private String getPageTitle(int page, boolean en) {
		return switch (page) {
			case 0 -> en ? "General Overview & Philosophy" : "Introduction Générale & Philosophie";
			case 1 -> en ? "The PokéPhone 2.0 (Open Beta) & Connected Apps" : "Le PokéPhone 2.0 (Bêta Ouverte) & Applications";
			case 2 -> en ? "Progression, 6 Masteries & Rewards" : "Progressions, 6 Maîtrises & Récompenses";
			case 3 -> en ? "8 Official Ranks, Grade Kits & Economy" : "8 Rangs Officiels, Kits de Grade & Économie";
			case 4 -> en ? "Action Mini-Games: PokéKart, Werewolf & Parcours" : "Mini-Jeux : PokéKart, Loup-Garou & Parcours";
			case 5 -> en ? "Official Gyms, Elite League & Structure Builder" : "Arènes Officielles, Ligue & Structure Builder";
			case 6 -> en ? "Community System, Guilds & Tech Tree" : "Système Communautaire, Guildes & Technologies";
			default -> "";
		};
	}

	// ════════════════════════════════════════════════════════════════════════
	//  PAGE RENDERING SUB-ROUTINES
	// ════════════════════════════════════════════════════════════════════════

	private int renderPage0General(class_332 ctx, int x, int y, int w, boolean en) {
		// Every page method follows the same pattern: cards are stacked top to bottom with a 6 px
		// gap between them, and the method returns the total height with no gap after the last
		// card.
		int cardGap = 6;
		int totalH = 0;

		// Card 1: Welcome & Philosophy
		List<CardBullet> c1 = new ArrayList<>();
		// The third argument is the extra spacing added under this bullet's last line; a final
		// bullet uses 0 so the card's bottom padding alone closes the card.
		c1.add(new CardBullet(en ?
				"VelneZa is a community mod created by the community, for the community. Its objective is to breathe new life into the Cobblemon Academy 2.0 experience, offering richer content, rewarding progression, and diverse activities." :
				"VelneZa est un mod communautaire créé par la communauté, pour la communauté. Son objectif est de donner un nouveau souffle à l'expérience sur Cobblemon Academy 2.0, avec davantage de contenu, de progression et d'activités à découvrir.", C_TEXT_PRI, 4));
		c1.add(new CardBullet(en ?
				"• §eWorld & Interfaces:§f The mod gathers storyline adventures, competitive game modes, social interactions, and immersive tools such as the PokéPhone and Onyx computers." :
				"• §eUnivers & Interfaces :§f Le mod rassemble des aventures scénarisées, des modes de jeu compétitifs, des fonctionnalités sociales et différentes interfaces immersives comme le PokéPhone et les ordinateurs Onyx.", C_TEXT_SEC, 3));
		c1.add(new CardBullet(en ?
				"• §bIndependent Project:§f Developed by Nova_Dev for the Cobblemon Academy 2.0 community to provide true challenges, official progression, and a lasting Trainer journey." :
				"• §bProjet Indépendant :§f Développé par Nova_Dev pour la communauté de Cobblemon Academy 2.0 afin d'offrir de vrais défis, une progression officielle et une aventure de dresseur durable.", C_TEXT_SEC, 0));

		// renderCard both draws the card and returns its height, which places the next card.
		int h1 = renderCard(ctx, x, y, w, "✦ " + (en ? "What is VelneZa?" : "Qu'est-ce que VelneZa ?"), C_ACCENT, c1);
		// The gap is added only between cards, never after the last one.
		totalH += h1 + cardGap;

		// Card 2: How to access & Wiki
		List<CardBullet> c2 = new ArrayList<>();
		c2.add(new CardBullet(en ?
				"• §6In-game Wiki on PokéPhone:§f Open your §aPokéPhone§f > §bApp Store§f > §eVelneZa Wiki§f to inspect drop tables, Pokédex guides, boss strategies, and game rules anywhere!" :
				"• §6Wiki Intégré sur le PokéPhone :§f Ouvrez votre §aPokéPhone§f > §bApp Store§f > §eWiki VelneZa§f pour consulter le Pokédex, les tables de drop, les boss et guides complets directement en jeu !", C_TEXT_PRI, 4));
		c2.add(new CardBullet(en ?
				"• §b/velneza§f : Main dashboard & status • §b/tuto§f : Reopen this official player guide\n" +
				"• §b/community§f : Community & guilds hub • §b/lw <message>§f : VelneZa global chat\n" +
				"• §b/onyxschool§f : Official Trainer Academy • §eResources:§f guide-site.example & Discord." :
				"• §b/velneza§f : Menu et tableau de bord principal • §b/tuto§f : Réouvrir ce guide interactif\n" +
				"• §b/community§f : Hub communauté & guildes • §b/lw <message>§f : Chat global VelneZa\n" +
				"• §b/onyxschool§f : Académie officielle des dresseurs • §eRessources :§f guide-site.example & Discord.", C_TEXT_SEC, 0));

		// Drawn at y + totalH, directly under the first card plus the gap.
		int h2 = renderCard(ctx, x, y + totalH, w, "✦ " + (en ? "In-Game Wiki & Essential Commands" : "Le Wiki sur le PokéPhone & Commandes Clés"), C_GOLD, c2);
		totalH += h2;

		// This height becomes currentContentHeight and drives the scroll range and scrollbar.
		return totalH;
	}

	/**
	 * Same two-card layout as page 0, for the phone page.
	 */
	private int renderPage1PokePhone(class_332 ctx, int x, int y, int w, boolean en) {
		int cardGap = 6;
		int totalH = 0;

		// Card 1: Apparatus and access
		List<CardBullet> c1 = new ArrayList<>();
		c1.add(new CardBullet(en ?
				"The PokéPhone gathers key VelneZa services directly in your pocket. Designed with intuitive iOS-style ergonomics, it features Dynamic Island alerts, PIN code security, and cloud sync with Onyx PCs." :
				"Le PokéPhone rassemble les principaux services VelneZa dans votre poche. Conçu avec une ergonomie fluide style iOS, il intègre la Dynamic Island, la sécurité par code PIN et la synchronisation avec les PC Onyx.", C_TEXT_PRI, 4));
		c1.add(new CardBullet(en ?
				"• §eAccess & Quick Controls:§f Open via your Backpack, hotbar item, or configured keybind (Options > Controls > VelneZa). Press §6[F]§f (Swap Hands) to answer incoming phone calls instantly!" :
				"• §eAccès & Raccourcis Rapides :§f Ouvrez-le via le sac à dos, la barre rapide ou votre touche dédiée (Options > Commandes > VelneZa). Appuyez sur §6[F]§f pour décrocher instantanément lors d'un appel !", C_TEXT_SEC, 0));

		int h1 = renderCard(ctx, x, y, w, "📱 " + (en ? "The PokéPhone 2.0 — Connected Device (Open Beta)" : "Le PokéPhone 2.0 — Smartphone Connecté (Bêta Ouverte)"), C_ACCENT, c1);
		totalH += h1 + cardGap;

		// Card 2: Social & Multiplayer
		List<CardBullet> c2 = new ArrayList<>();
		// The embedded "\n" forces a line break inside one bullet, so both items share a single
		// color and a single spacing value.
		c2.add(new CardBullet(en ?
				"• §dPoké-Snap:§f In-game social network! Capture and share your PokéSnap photos, videos, and voice memos with every trainer on the server, and browse the public discovery feed.\n" +
				"• §bPortal Teams:§f Find companions and assemble squads to tackle dimensional Portals, challenging Dungeons, secret Hideouts, and cooperative boss Raids together!" :
				"• §dPoké-Snap :§f Véritable réseau social en jeu ! Capturez et partagez vos photos, vidéos et audios PokéSnap avec tous les dresseurs du serveur et parcourez le fil d'actualités communautaire.\n" +
				"• §bPortal Teams :§f Trouvez des coéquipiers et recrutez une escouade pour explorer les Portails dimensionnels, Donjons palpitants, Hideouts secrets et Raids coopératifs !", C_TEXT_PRI, 3));
		c2.add(new CardBullet(en ?
				"• §eApp Store & Wiki:§f Download official apps, consult drop tables, Pokédex guides, and boss battle strategies.\n" +
				"• §aShiny Hunt & Maps:§f Track your Shiny catch streaks, live rates, official gyms, and world beacons (A&S).\n" +
				"• §6Calls, SMS & Mailbox:§f Direct voice calling, private trainer SMS messaging, and system alerts.\n" +
				"• §cCheezer Music & Notes:§f Stream iconic Pokémon soundtracks, compose tracks, take personal memos, and read journals." :
				"• §eApp Store & Wiki :§f Téléchargez des applications et consultez les tables de drop, le Pokédex et les boss.\n" +
				"• §aShiny Hunt & Cartes :§f Suivez vos chaînes Shiny, taux en direct, arènes officielles et balises mondiales (A&S).\n" +
				"• §6Appels, SMS & Courriers :§f Appels vocaux directs, messagerie privée SMS entre dresseurs et alertes officielles.\n" +
				"• §cMusique Cheezer & Notes :§f Écoutez les OSTs Pokémon, composez, écrivez vos mémos et lisez les journaux de lore.", C_TEXT_SEC, 0));

		int h2 = renderCard(ctx, x, y + totalH, w, "✦ " + (en ? "Connected Apps & Social Ecosystem" : "Applications & Écosystème Connecté"), C_GOLD, c2);
		totalH += h2;

		return totalH;
	}

	/**
	 * Two cards: trainer level and rewards, then masteries and crates.
	 */
	private int renderPage2Progression(class_332 ctx, int x, int y, int w, boolean en) {
		int cardGap = 6;
		int totalH = 0;

		// Card 1: Trainer level & Rewards
		List<CardBullet> c1 = new ArrayList<>();
		c1.add(new CardBullet(en ?
				"• §eRewards & Milestone Titles:§f Advance from Level 1 to 100 to claim VelneZa Pass rewards, unlock high-tier crates, and earn honorable titles: §fApprentice Trainer§7 (Lv. 1), §fNovice§7 (Lv. 10), §fConfirmed§7 (Lv. 25), §fElite§7 (Lv. 50), §fOnyx Legend§7 (Lv. 75), and §fAbsolute Onyx Master§7 (Lv. 100)." :
				"• §eRécompenses & Titres de Palier :§f Progressez du niveau 1 à 100 pour débloquer les récompenses du Pass VelneZa, des caisses d'élite et des titres prestigieux : §fApprenti Dresseur§7 (Niv. 1), §fNovice§7 (Niv. 10), §fConfirmé§7 (Niv. 25), §fÉlite§7 (Niv. 50), §fLégende d'Onyx§7 (Niv. 75) et §fMaître Absolu d'Onyx§7 (Niv. 100).", C_TEXT_PRI, 3));
		c1.add(new CardBullet(en ?
				"• §bProgression & Grade Level Caps:§f Each Grade imposes a temporary level cap (e.g. Lv. 20 for Starter). Complete your Grade promotion mission to unlock the next cap: all excess XP accumulated is fully preserved!" :
				"• §bProgression & Plafonds de Grade :§f Chaque Grade fixe un plafond de niveau temporaire (ex. Niv. 20 pour Starter). Validez votre mission de promotion pour débloquer le palier supérieur : toute l'XP excédentaire est conservée !", C_TEXT_SEC, 3));
		c1.add(new CardBullet(en ?
				"• §6Competitive Access & XP Boosts:§f Higher levels grant access to elite Dungeons, official Gyms, and ranked tournaments. Use personal or global boost chips and maintain your daily login streak for powerful XP multipliers!" :
				"• §6Accès Compétitif & Boosts d'XP :§f Votre niveau conditionne l'accès aux Donjons de haut rang, aux Arènes officielles et aux tournois. Activez des puces de boost et maintenez votre série quotidienne pour décupler vos gains d'XP !", C_TEXT_SEC, 0));

		int h1 = renderCard(ctx, x, y, w, "⭐ " + (en ? "Global Trainer Level (1-100) — What is it for?" : "Niveau Global (1-100) — À quoi sert-il ?"), C_ACCENT, c1);
		totalH += h1 + cardGap;

		// Card 2: Masteries & Crates
		List<CardBullet> c2 = new ArrayList<>();
		c2.add(new CardBullet(en ?
				"• §b6 Official Masteries:§f Specialize freely across 6 independent domains: §ePro Trainer§f (battles), §eSafari Hunter§f (captures), §eFarmer§f (harvesting), §eCollector§f (Pokédex & cards), §eExplorer§f (courses & dungeons), and §eChallenger§f (tournaments). Reach milestones and infinite Prestige!" :
				"• §b6 Maîtrises Officielles :§f Progressez librement dans 6 voies d'expertise : §eDresseur Pro§f (combats), §eSafari Hunter§f (captures), §eFermier§f (récoltes), §eCollectionneur§f (Pokédex & cartes), §eExplorateur§f (parcours & donjons) et §eChallenger§f (compétition). Paliers et Prestige infini !", C_TEXT_PRI, 3));
		c2.add(new CardBullet(en ?
				"• §aReward Crates (/velneza crates):§f Obtain keys through quests, gyms, and milestones. Open Common, Rare, Epic, and Legendary crates for exclusive Pokémon, Pokéballs, and rare artifacts.\n" +
				"• §6Live Leaderboards:§f Compare your rank in real time: Top Level, Gym Victories, Fastest Courses, and Quests." :
				"• §aCaisses de Récompenses (/velneza crates) :§f Obtenez des clés via les quêtes et arènes pour ouvrir des caisses Communes, Rares, Épiques ou Légendaires renfermant Pokémon et objets exclusifs.\n" +
				"• §6Classements en Direct :§f Mesurez-vous aux meilleurs : Top Niveau, Victoires d'Arène, Chronos de Parcours et Quêtes.", C_TEXT_SEC, 0));

		int h2 = renderCard(ctx, x, y + totalH, w, "🎁 " + (en ? "6 Masteries, Reward Crates & Leaderboards" : "6 Maîtrises, Caisses & Classements"), C_GOLD, c2);
		totalH += h2;

		return totalH;
	}

	/**
	 * The first bullet has nine lines before wrapping, so this page is the most likely to overflow
	 * and need scrolling.
	 */
	private int renderPage3RanksAndEconomy(class_332 ctx, int x, int y, int w, boolean en) {
		int cardGap = 6;
		int totalH = 0;

		// Card 1: Official 8 Ranks
		List<CardBullet> c1 = new ArrayList<>();
		c1.add(new CardBullet(en ?
				"• §eThe 8 Official Ranks (/rank):§f Advance across 8 tiers:\n" +
				"  - §6Starter§f (Cap Lv. 20, XP ×1)\n" +
				"  - §6Trainer§f (Cap Lv. 30, XP ×1.5, Portal Team +15%, unlocks trades & warp signs)\n" +
				"  - §6Explorer§f (Cap Lv. 40, XP ×2, Team +30%, -7.5% fees, unlocks Warp Library)\n" +
				"  - §6Ranger§f (Cap Lv. 50, XP ×2.5, unlocks 1st Structure with NPCs and tools)\n" +
				"  - §6Architect§f (Cap Lv. 60, XP ×3, unlocks Community Structures & guild headquarters)\n" +
				"  - §6Expert§f (Cap Lv. 70, XP ×4, unlocks Cinematic & Puzzle Structures)\n" +
				"  - §6Virtuoso§f (Cap Lv. 80, XP ×5, Team +45%, -37.5% fees, advanced permissions)\n" +
				"  - §6Mythic§f (Final Cap Lv. 100, XP ×6, Team +60%, -45% fees, maximum privileges)!" :
				"• §eLes 8 Rangs Officiels (/rank) :§f Gravissez les 8 échelons majeurs :\n" +
				"  - §6Starter§f (Cap Niv. 20, XP ×1)\n" +
				"  - §6Dresseur§f (Cap Niv. 30, XP ×1,5, Bonus Team +15%, débloque échanges & panneaux Warp)\n" +
				"  - §6Explorateur§f (Cap Niv. 40, XP ×2, Team +30%, -7,5% frais, débloque la Warp Library)\n" +
				"  - §6Ranger§f (Cap Niv. 50, XP ×2,5, débloque votre 1ère Structure avec PNJ et outils)\n" +
				"  - §6Architecte§f (Cap Niv. 60, XP ×3, débloque les Structures de communauté et QG)\n" +
				"  - §6Expert§f (Cap Niv. 70, XP ×4, débloque les Structures Cinématiques et Puzzles)\n" +
				"  - §6Virtuose§f (Cap Niv. 80, XP ×5, Team +45%, -37,5% frais, capacités avancées)\n" +
				"  - §6Mythique§f (Cap final Niv. 100, XP ×6, Team +60%, -45% frais, privilèges maximaux) !", C_TEXT_PRI, 3));
		c1.add(new CardBullet(en ?
				"• §bPromotion Missions:§f Reaching the required level is not enough: validate your gym badges, catches, and monetary deposits to unlock your promotion." :
				"• §bMissions de Promotion :§f Atteindre le niveau requis ne suffit pas : validez vos badges d'arène, captures d'élite et dépôts requis pour réussir votre passage.", C_TEXT_SEC, 0));

		int h1 = renderCard(ctx, x, y, w, "🏆 " + (en ? "8 Official Ranks & Promotion Missions (/rank)" : "Les 8 Rangs Officiels & Missions de Passage (/rank)"), C_ACCENT, c1);
		totalH += h1 + cardGap;

		// Card 2: Grade Kits, Economy & Community Hub
		List<CardBullet> c2 = new ArrayList<>();
		c2.add(new CardBullet(en ?
				"• §6Promotion Rewards & Signature Cosmetics:§f Each promotion awards 3 Grade Crate rolls, Sprite and Music keys, plus an exclusive signature cosmetic (PokéBackpack, Snorlax Bag, Mew Backpack, Charizard Wings, Honedge Sword...).\n" +
				"• §aDaily & Monthly Kits (/kit):§f Claim free daily Grade Crate draws (2 to 8 rolls per day) and monthly crates granting long-duration XP chips (×1.5 to ×2 global) and cumulative keys!" :
				"• §6Récompenses de Promotion & Cosmétiques Signatures :§f Chaque promotion offre 3 tirages de Caisse de Grade, des clés et un cosmétique permanent (PokéBackpack, Sac Ronflex, Sac Mew, Ailes Dracaufeu, Épée Monorpale...).\n" +
				"• §aKits Journaliers & Mensuels (/kit) :§f Récupérez chaque jour des tirages gratuits de caisses (2 à 8 selon le grade) et chaque mois des puces d'XP (×1,5 à ×2 globales) et des clés cumulatives !", C_TEXT_PRI, 3));
		c2.add(new CardBullet(en ?
				"• §dDual Economy (LWC & LWRC):§f LWC is the common currency earned via battles, trade, and courses. LWRC is the prestige token from tournaments used for passes and special permits.\n" +
				"• §bCommunity Hub (/community):§f Inspect player public showcases (/showcase), manage secure trades, issue battle challenges, and join squads." :
				"• §dDouble Économie (LWC & LWRC) :§f LWC est la monnaie courante des combats, ventes et parcours. LWRC est le jeton de prestige des tournois requis pour les permis et passes.\n" +
				"• §bHub Communauté (/community) :§f Consultez les vitrines de dresseurs (/showcase), réalisez des échanges sécurisés, lancez des duels et rejoignez des équipes.", C_TEXT_SEC, 0));

		int h2 = renderCard(ctx, x, y + totalH, w, "🎁 " + (en ? "Grade Kits (/kit), Dual Economy & Community Hub (/community)" : "Kits de Grade (/kit), Économie & Hub Communauté (/community)"), C_GOLD, c2);
		totalH += h2;

		return totalH;
	}

	/**
	 * Both cards have a single bullet with spacing 0, so their height is only the title band, the
	 * wrapped lines and the bottom padding.
	 */
	private int renderPage4MiniGamesAndEvents(class_332 ctx, int x, int y, int w, boolean en) {
		int cardGap = 6;
		int totalH = 0;

		// Card 1: Fun & Action Mini-Games
		List<CardBullet> c1 = new ArrayList<>();
		c1.add(new CardBullet(en ?
				"• §ePokéKart (/pokekart):§f Arcade kart racing inspired by Mario Kart! Race on custom circuits with drifts, speed boosts, obstacle ramps, and mystery battle items.\n" +
				"• §cWerewolf / Loup-Garou (/werewolf):§f Multiplayer social deduction with custom Pokémon roles, day/night cycles, and atmospheric narration where bluffing determines survival.\n" +
				"• §bObstacle Course (/onyxparcours):§f Aerial agility courses through glowing rings with split-second timing and record boards." :
				"• §ePokéKart (/pokekart) :§f Courses arcade de karts dans l'esprit de Mario Kart ! Défiez vos rivaux sur circuits avec dérapages, tremplins, turbos et objets d'attaque.\n" +
				"• §cLoup-Garou / Werewolf (/werewolf) :§f Jeu de déduction sociale avec rôles Cobblemon uniques, cycle jour/nuit et narrateur immersif où bluff et alliances décident des survivants.\n" +
				"• §bParcours Aérien (/onyxparcours) :§f Épreuves d'agilité à travers des anneaux lumineux avec chronométrage précis et classements des records.", C_TEXT_PRI, 0));

		int h1 = renderCard(ctx, x, y, w, "🎮 " + (en ? "Action Mini-Games & Competitions" : "Mini-Jeux d'Action & Compétitions"), C_ACCENT, c1);
		totalH += h1 + cardGap;

		// Card 2: Community Events
		List<CardBullet> c2 = new ArrayList<>();
		c2.add(new CardBullet(en ?
				"• §6Official Tournaments:§f Join scheduled Head Hunts, Safari Hunts, and Swiss bracket tournaments with massive XP, titles, and legendary crate rewards.\n" +
				"• §aCommunity Events:§f Discover events created and hosted directly by other players, or create and broadcast your own server gatherings!" :
				"• §6Événements Officiels :§f Rejoignez les Chasses aux têtes, Safari Hunts et Tournois en ronde suisse dotés d'importantes récompenses en XP, titres et caisses.\n" +
				"• §aÉvénements Communautaires :§f Participez aux animations créées par les joueurs ou lancez vos propres rassemblements avec récompenses !", C_TEXT_PRI, 0));

		int h2 = renderCard(ctx, x, y + totalH, w, "🎪 " + (en ? "Server Tournaments & Player Events" : "Événements Serveur & Chasses Communautaires"), C_GOLD, c2);
		totalH += h2;

		return totalH;
	}

	/**
	 * The only page with three blocks: two regular cards followed by a highlighted note card.
	 */
	private int renderPage5GymsLeagueAndStructures(class_332 ctx, int x, int y, int w, boolean en) {
		int cardGap = 6;
		int totalH = 0;

		// Card 1: Official Gyms & Elite League
		List<CardBullet> c1 = new ArrayList<>();
		c1.add(new CardBullet(en ?
				"• §e8 Official Gyms:§f Defeat each regional Gym Leader to earn official badges, unlock high-level zones, and qualify for the grand finale.\n" +
				"• §6Pokémon League (/onyxleague):§f Challenge the Elite Four and reigning Champion in consecutive battles to enter the Hall of Fame." :
				"• §e8 Arènes Officielles :§f Battez les Champions officiels dans chaque biome pour remporter les badges régionaux et débloquer les zones d'élite.\n" +
				"• §6Ligue Pokémon (/onyxleague) :§f Affrontez le Conseil des 4 et le Maître en combats d'anthologie pour entrer au Panthéon des dresseurs.", C_TEXT_PRI, 0));

		int h1 = renderCard(ctx, x, y, w, "🏛 " + (en ? "The 8 Official Gyms & Elite League" : "Les 8 Arènes Officielles & La Ligue"), C_ACCENT, c1);
		totalH += h1 + cardGap;

		// Card 2: Player-created Custom Structures & Gyms (Beta Banner)
		List<CardBullet> c2 = new ArrayList<>();
		c2.add(new CardBullet(en ?
				"• §bCreation Permits (/structure create or /arena):§f Deserving trainers can build their own custom gym or structure! Configure NPC guardians, custom battle rules, dialogues, and welcome challengers." :
				"• §bPermis de Création (/structure create ou /arena) :§f Les dresseurs méritants peuvent bâtir leur propre arène ou structure ! Définissez vos PNJ gardiens, règles de combat, dialogues et accueillez vos rivaux.", C_TEXT_PRI, 0));

		int h2 = renderCard(ctx, x, y + totalH, w, "🛠 " + (en ? "Structure Builder & Custom Gyms (Closed Beta)" : "Structure Builder & Arènes de Joueurs (Bêta Fermée)"), C_GOLD, c2);
		// Unlike the other pages, a gap follows the second card because the note card comes after
		// it.
		totalH += h2 + cardGap;

		// Card 3: Coming Soon Roadmap Note banner
		String noteTitle = en ? "✦ ROADMAP NOTE (COMING SOON) :" : "✦ NOTE DE FEUILLE DE ROUTE (À VENIR) :";
		String noteContent = en ?
				"The core gameplay systems of League-Way are now established! Development is focusing on continuous refinement, expanding features in Beta (Community & PokéPhone in Open Beta, Structure Builder in Closed Beta), and bringing the grand next chapter to life: the League-Way Story." :
				"Les systèmes majeurs de League-Way sont désormais en place ! Le développement se consacre à l'optimisation continue, à l'évolution des fonctionnalités en Bêta (Communauté & PokéPhone en Bêta ouverte, Structure Builder en Bêta fermée), et à l'avènement du grand chapitre : l'Histoire narrative de League-Way.";
		// The note card sizes itself the same way as a regular card and returns its height, so it
		// is counted in the page height and the scroll range.
		int h3 = renderNoteCard(ctx, x, y + totalH, w, noteTitle, noteContent);
		totalH += h3;

		return totalH;
	}

	/**
	 * Two cards: guilds and banners, then the shared tech tree and vault.
	 */
	private int renderPage6Community(class_332 ctx, int x, int y, int w, boolean en) {
		int cardGap = 6;
		int totalH = 0;

		// Card 1: Guilds & Organizations
		List<CardBullet> c1 = new ArrayList<>();
		c1.add(new CardBullet(en ?
				"• §eFound Your Community (/community):§f Unite with allies under a shared banner! Establish your hierarchy (Leader, Officers, Members, Recruits) and recruit fellow trainers to build a powerful collective guild." :
				"• §eFondez votre Communauté (/community) :§f Rassemblez vos alliés sous une même bannière ! Établissez votre hiérarchie (Chef, Officiers, Membres, Recrues) et recrutez des dresseurs pour former une puissante guilde collective.", C_TEXT_PRI, 3));
		c1.add(new CardBullet(en ?
				"• §bCustom Graphical Banners & Insignia:§f Design your community's unique crest using the built-in graphical banner editor (custom layers, colors, charges, and heraldic symbols)!\n" +
				"• §6Private Community Chat Channel:§f Communicate instantly with your comrades through a dedicated, secure community chat channel (/cc <message>, or /cc switch to change channels)." :
				"• §bBannières & Armoiries Graphiques Sur Mesure :§f Concevez l'emblème unique de votre communauté grâce à l'éditeur graphique de bannières intégré (motifs, couleurs, calques et symboles héraldiques) !\n" +
				"• §6Canal de Discussion Communautaire Dédié :§f Coordonnez vos stratégies en direct grâce à un chat textuel privé et réservé aux membres de votre communauté (/cc <message>, ou /cc switch pour changer de salon).", C_TEXT_SEC, 0));

		int h1 = renderCard(ctx, x, y, w, "🏛 " + (en ? "Trainer Guilds & Custom Banners" : "Guildes de Dresseurs & Bannières"), C_ACCENT, c1);
		totalH += h1 + cardGap;

		// Card 2: Shared Tech Tree, Vault & Structures
		List<CardBullet> c2 = new ArrayList<>();
		c2.add(new CardBullet(en ?
				"• §aTechnology Tree & Guild Research:§f Fund and complete community research missions to unlock shared perks: collective XP multipliers, marketplace tax discounts, vault expansions, and localized territory buffs!" :
				"• §aArbre Technologique & Recherche de Guilde :§f Financez et accomplissez des missions de communauté pour débloquer des technologies partagées : multiplicateurs d'XP collectifs, réductions de taxes au marché et bonus de territoire !", C_TEXT_PRI, 3));
		c2.add(new CardBullet(en ?
				"• §dShared Vault & Treasury:§f Securely store common resources, rare items, Pokémon, and shared funds to finance major collective projects and community upgrades.\n" +
				"• §6Community Structures & HQ:§f Unlocked at Architect rank, construct your community's official headquarters, custom guild dungeon, or private stadium!\n" +
				"• §eBulletin Board:§f Check active community announcements, priority quests, and private events (billboard placed via /community manage billboard)." :
				"• §dCoffre & Trésorerie Partagés :§f Déposez des ressources, objets rares, Pokémon et fonds communs dans la banque sécurisée de la communauté pour financer vos projets.\n" +
				"• §6Structures de Communauté & QG :§f Débloquées dès le rang Architecte, bâtissez le quartier général officiel de votre guilde, vos donjons et stades privés !\n" +
				"• §eTableau d'Affichage :§f Consultez les annonces de communauté, les quêtes prioritaires et les événements internes (panneau posé via /community manage billboard).", C_TEXT_SEC, 0));

		int h2 = renderCard(ctx, x, y + totalH, w, "🔬 " + (en ? "Tech Tree, Shared Vault & Headquarters" : "Arbre Technologique, Coffre & Quartier Général"), C_GOLD, c2);
		totalH += h2;

		return totalH;
	}

	// ════════════════════════════════════════════════════════════════════════
	//  HELPERS FOR CARDS AND DYNAMIC WRAP PLACEMENT
	// ════════════════════════════════════════════════════════════════════════

	private static class CardBullet {
		/**
		 * Text may contain "\n" and section-sign formatting codes; both go through the wrap step
		 * together with the rest of the string.
		 */
		final String text;
		final int color;
		/**
		 * Pixels added after the bullet's last line; it is counted in the card height as well as
		 * in the drawing, so both stay in step.
		 */
		final int extraSpacingBelow;

		/**
		 * Defaults the spacing below the bullet to 3 px.
		 */
		CardBullet(String text, int color) {
			this(text, color, 3);
		}

		CardBullet(String text, int color, int extraSpacingBelow) {
			this.text = text;
			this.color = color;
			this.extraSpacingBelow = extraSpacingBelow;
		}
	}

	/**
	 * Measures, draws and returns the height of one card. It first wraps each bullet to size the
	 * card, draws the frame and title, then wraps again to draw the lines; the second wrap is
	 * served from the cache. Example: bullets of 3 lines with spacing 4 and 2 lines with spacing 0
	 * give 18 + 30 + 4 + 20 + 0 = 72, plus 4 = 76 px.
	 */
	private int renderCard(class_332 ctx, int x, int y, int w, String title, int titleColor, List<CardBullet> bullets) {
		// 8 px of padding on each side; text is drawn at x + 8, so wrapping at w - 16 leaves
		// matching space on the right.
		int contentW = w - 16;
		// 18 px reserved for the title band above the first bullet line.
		int innerH = 18;
		for (CardBullet b : bullets) {
			List<class_5481> lines = wrappedLines(b.text, contentW);
			// Each wrapped line takes 10 px, and the bullet's own spacing is added after it.
			innerH += lines.size() * 10 + b.extraSpacingBelow;
		}
		// 4 px of bottom padding below the last bullet.
		int cardH = innerH + 4;

		ModernRenderer.drawRoundedRectWithBorder(ctx, x, y, w, cardH, 6, C_CARD_BG, C_CARD_BORDER, 1);
		// The title is drawn at y + 6, within the 18 px band, without a shadow.
		ctx.method_51433(this.field_22793, title, x + 8, y + 6, titleColor, false);

		// The first text line starts at the same offset reserved in innerH, so the drawn lines end
		// where the measured height says.
		int lineY = y + 18;
		for (CardBullet b : bullets) {
			// Wrapped again with the same text and width, which the cache answers without new
			// work.
			List<class_5481> lines = wrappedLines(b.text, contentW);
			for (class_5481 line : lines) {
				ctx.method_51430(this.field_22793, line, x + 8, lineY, b.color, false);
				lineY += 10;
			}
			// Same spacing as in the measuring loop, so drawing and sizing cannot drift apart.
			lineY += b.extraSpacingBelow;
		}
		return cardH;
	}

	/**
	 * Single-text version of renderCard with a tinted background and a gold title; its bottom
	 * padding is 6 px instead of 4.
	 */
	private int renderNoteCard(class_332 ctx, int x, int y, int w, String title, String content) {
		int contentW = w - 16;
		List<class_5481> lines = wrappedLines(content, contentW);

		// Example: content that wraps to 4 lines gives 18 + 40 + 6 = 64 px.
		int cardH = 18 + lines.size() * 10 + 6;
		ModernRenderer.drawRoundedRectWithBorder(ctx, x, y, w, cardH, 6, C_NOTE_BG, C_NOTE_BORDER, 1);
		ctx.method_51433(this.field_22793, title, x + 8, y + 6, C_GOLD, false);

		int lineY = y + 18;
		for (class_5481 line : lines) {
			ctx.method_51430(this.field_22793, line, x + 8, lineY, C_TEXT_PRI, false);
			lineY += 10;
		}
		return cardH;
	}

	/**
	 * Returns the text split into lines that fit the given pixel width, using the text renderer.
	 * Results are cached by text. A cached entry is reused only if it was made for the same width;
	 * otherwise the text is wrapped again and the entry replaced.
	 */
	private List<class_5481> wrappedLines(String value, int width) {
		// A null value is treated as empty text so it can still be wrapped and used as a map key.
		String text = value == null ? "" : value;
		WrappedText cached = wrappedTextCache.get(text);
		// The get also marks the entry as recently used in the access-ordered map.
		if (cached != null && cached.width == width) return cached.lines;
		// Copied into an immutable list so the cached value cannot be changed by a caller.
		List<class_5481> lines = List.copyOf(this.field_22793.method_1728(class_2561.method_43470(text), width));
		// Overwrites any entry for the same text made at another width; one text keeps only its
		// latest width.
		wrappedTextCache.put(text, new WrappedText(width, lines));
		// Evict least-recently-used entries beyond the cache limit
		while (wrappedTextCache.size() > MAX_WRAPPED_TEXT_CACHE) {
			Iterator<String> iterator = wrappedTextCache.keySet().iterator();
			if (!iterator.hasNext()) break;
			iterator.next();
			iterator.remove();
		}
		return lines;
	}

	/**
	 * Pairs the wrap width with its lines so a lookup can tell whether a cached result matches the
	 * width being asked for.
	 */
	private record WrappedText(int width, List<class_5481> lines) {}


	/**
	 * Tab-row button drawn with its own style and shrinking label. Its highlight comes only from
	 * the selected flag given at construction.
	 */
	private static class TutorialTabButton extends class_4185 {
		private final boolean selected;
		public TutorialTabButton(int x, int y, int width, int height, class_2561 message, boolean selected, class_4185.class_4241 onPress) {
			// Uses the default narration supplier for accessibility output.
			super(x, y, width, height, message, onPress, field_40754);
			this.selected = selected;
		}
		@Override
		public void method_48579(class_332 ctx, int mouseX, int mouseY, float delta) {
			// Hover styling also applies when the widget has keyboard focus, but never while the
			// widget is inactive.
			boolean hovered = (this.method_25367() || this.method_49606()) && this.field_22763;
			// Selected state takes priority over hover, which takes priority over the idle style,
			// for background, border and text alike.
			int bg = selected ? 0xFF1E3A5F : hovered ? 0xFF17253B : 0xFF0E1726;
			int border = selected ? C_ACCENT : hovered ? 0xFF3B82F6 : C_CARD_BORDER;
			int textColor = selected ? 0xFFFFFFFF : hovered ? 0xFFE2E8F0 : C_TEXT_SEC;

			ModernRenderer.drawRoundedRectWithBorder(ctx, this.method_46426(), this.method_46427(), this.field_22758, this.field_22759, 4, bg, border, 1);
			// The selected tab also gets a 1 px accent underline inset 3 px from each side, 2 px
			// above its bottom edge.
			if (selected) {
				ctx.method_25294(this.method_46426() + 3, this.method_46427() + this.field_22759 - 2, this.method_46426() + this.field_22758 - 3, this.method_46427() + this.field_22759 - 1, C_ACCENT);
			}
			// Label width in pixels at normal size, used to decide whether the label must be
			// shrunk.
			int textWidth = class_310.method_1551().field_1772.method_27525(this.method_25369());
			int maxW = this.field_22758 - 6;
			if (textWidth > maxW) {
				// Shrink labels that don't fit the tab width
				float scale = (float) maxW / textWidth;
				// Example: a 65 px tab allows 59 px, so a 70 px label is scaled by 59 / 70 ≈ 0.84;
				// push and pop keep the scale from affecting later drawing.
				ctx.method_51448().method_22903();
				// Moves the origin to the horizontal center and to the top that vertically centers
				// scaled 8 px text; for an 18 px tab at 0.84 scale that is about 5.6 px down.
				ctx.method_51448().method_22904(this.method_46426() + this.field_22758 / 2.0, this.method_46427() + (this.field_22759 - 8.0f * scale) / 2.0, 0);
				ctx.method_51448().method_22905(scale, scale, 1.0f);
				// Drawn at the transformed origin; the centered draw places the label's middle at
				// the tab's middle.
				ctx.method_27534(class_310.method_1551().field_1772, this.method_25369(), 0, 0, textColor);
				// Restores the transform so the scale does not leak into the next widget.
				ctx.method_51448().method_22909();
			} else {
				// A label that fits is centered directly, with (height - 8) / 2 placing the 8 px
				// text vertically in the middle.
				ctx.method_27534(class_310.method_1551().field_1772, this.method_25369(), this.method_46426() + this.field_22758 / 2, this.method_46427() + (this.field_22759 - 8) / 2, textColor);
			}
		}
	}

	/**
	 * Footer, close and language button styled three ways by the isClose and isLang flags; the
	 * plain style is the only one that looks dimmed when the button is inactive.
	 */
	private static class TutorialButton extends class_4185 {
		private final boolean isClose;
		private final boolean isLang;
		public TutorialButton(int x, int y, int width, int height, class_2561 message, boolean isClose, boolean isLang, class_4185.class_4241 onPress) {
			super(x, y, width, height, message, onPress, field_40754);
			this.isClose = isClose;
			this.isLang = isLang;
		}
		@Override
		public void method_48579(class_332 ctx, int mouseX, int mouseY, float delta) {
			boolean hovered = (this.method_25367() || this.method_49606()) && this.field_22763;
			// The close button turns red on hover.
			if (isClose) {
				int bg = hovered ? 0xDDDC2626 : 0x301E293B;
				int border = hovered ? 0xFFEF4444 : 0x5038BDF8;
				int textColor = hovered ? 0xFFFFFFFF : C_TEXT_SEC;
				ModernRenderer.drawRoundedRectWithBorder(ctx, this.method_46426(), this.method_46427(), this.field_22758, this.field_22759, 4, bg, border, 1);
				ctx.method_27534(class_310.method_1551().field_1772, this.method_25369(), this.method_46426() + this.field_22758 / 2, this.method_46427() + (this.field_22759 - 8) / 2, textColor);
			} else if (isLang) {
				// The language style has no inactive look and only changes on hover.
				int bg = hovered ? 0xFF1E3A5F : C_CARD_BG;
				int border = hovered ? C_ACCENT : C_BORDER;
				int textColor = hovered ? 0xFFFFFFFF : 0xFFCBD5E1;
				ModernRenderer.drawRoundedRectWithBorder(ctx, this.method_46426(), this.method_46427(), this.field_22758, this.field_22759, 4, bg, border, 1);
				ctx.method_27534(class_310.method_1551().field_1772, this.method_25369(), this.method_46426() + this.field_22758 / 2, this.method_46427() + (this.field_22759 - 8) / 2, textColor);
			} else {
				// Inactive plain buttons, such as Prev on the first page, get a darker fill,
				// border and text, and no hover change because hovered is false when the button is
				// inactive.
				int bg = this.field_22763 ? (hovered ? 0xFF1E2D44 : 0xFF111928) : 0xFF0A0F1A;
				int border = this.field_22763 ? (hovered ? C_ACCENT : 0x5038BDF8) : 0xFF1A2638;
				int textColor = this.field_22763 ? (hovered ? 0xFFFFFFFF : 0xFFCBD5E1) : 0xFF475569;
				ModernRenderer.drawRoundedRectWithBorder(ctx, this.method_46426(), this.method_46427(), this.field_22758, this.field_22759, 4, bg, border, 1);
				ctx.method_27534(class_310.method_1551().field_1772, this.method_25369(), this.method_46426() + this.field_22758 / 2, this.method_46427() + (this.field_22759 - 8) / 2, textColor);
			}
		}
	}
}
