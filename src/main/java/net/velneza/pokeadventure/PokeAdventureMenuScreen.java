/*
 * Runs a menu screen on a fixed logical canvas that a viewport scales and offsets into the real
 * window. Init replaces the screen width and height with the viewport's logical size before
 * subclass setup. Render pushes a translate-and-scale transform, draws the subclass content and
 * the party HUD with mouse coordinates mapped to logical space, then pops it. Every mouse entry
 * point converts window coordinates to logical ones and then calls an overridable hook. Backdrop
 * and chat drawing apply the inverse transform so they draw in window coordinates.
 */
package net.velneza.pokeadventure;

import net.minecraft.class_2561;
import net.minecraft.class_332;
import net.minecraft.class_437;

public abstract class PokeAdventureMenuScreen extends PokeAdventureRefreshScreen {
	/**
	 * Starts from a 720×520 fit so the field is never null before the first init.
	 */
	private PokeAdventureViewport viewport =
		PokeAdventureViewport.fit(720, 520);

	protected PokeAdventureMenuScreen(class_2561 title) { super(title); }

	@Override
	protected final void method_25426() {
		viewport = PokeAdventureViewport.fit(
			field_22787.method_22683().method_4486(),
			field_22787.method_22683().method_4502());
		// Must come before initContent so that subclass layout, for example PokeAdventureLayout
		// calls, works in logical units.
		field_22789 = viewport.width();
		field_22790 = viewport.height();
		initContent();
	}

	protected void initContent() {
		// Calls the parent's init directly. The final override cannot be re-entered, so subclasses
		// override this hook instead.
		super.method_25426();
	}

	@Override
	public final void method_25394(class_332 context, int mouseX,
			int mouseY, float delta) {
		var pose = context.method_51448();
		pose.method_22903();
		try {
			// Translate first and then scale, so logical (0,0) lands at the viewport's left/top
			// and content is also pushed forward 300 in depth.
			pose.method_46416((float) viewport.left(), (float) viewport.top(), 300.0F);
			pose.method_22905((float) viewport.scale(), (float) viewport.scale(), 1.0F);
			// Mouse coordinates are mapped to logical space and floored so hover checks use the
			// same units as the layout.
			renderContent(context, (int) Math.floor(viewport.logicalX(mouseX)),
				(int) Math.floor(viewport.logicalY(mouseY)), delta);
			renderPartyHud(context);
			context.method_51452();
		} finally {
			// Popping in finally keeps the pose stack balanced even if content rendering throws.
			pose.method_22909();
		}
	}

	protected void renderContent(class_332 context, int mouseX,
			int mouseY, float delta) {
		super.method_25394(context, mouseX, mouseY, delta);
	}

	protected final void renderPartyHud(class_332 context) {
		PokeAdventurePartyHud.draw(
			context, field_22793, field_22789, field_22790);
	}

	protected final void renderBackdrop(class_332 context,
			class_437 parent, int mouseX, int mouseY, float delta) {
		if (parent == null) return;
		var pose = context.method_51448();
		pose.method_22903();
		try {
			// Undoes the outer transform in reverse order: scale by 1/scale, then translate by
			// -left/-top. The parent then draws in window coordinates. This assumes it is called
			// inside the transform set up by render.
			pose.method_22905((float) (1.0D / viewport.scale()),
				(float) (1.0D / viewport.scale()), 1.0F);
			pose.method_46416((float) -viewport.left(),
				(float) -viewport.top(), 0.0F);
			// The logical mouse position is mapped back to window coordinates, which is what the
			// parent screen lays itself out in.
			parent.method_25394(context, (int) viewport.actualX(mouseX),
				(int) viewport.actualY(mouseY), delta);
			context.method_51452();

			// Dim the parent screen with a translucent layer over the whole window.
			if (field_22787 == null || field_22787.method_22683() == null) {
				return;
			}

			int screenWidth = field_22787.method_22683().method_4486();
			int screenHeight = field_22787.method_22683().method_4502();
			context.method_25294(0, 0, screenWidth, screenHeight, 0xA0000000);
			context.method_51452();
		} finally {
			pose.method_22909();
		}
	}

	protected final void renderMenuChat(class_332 context,
			int mouseX, int mouseY, float delta) {
		var pose = context.method_51448();
		pose.method_22903();
		try {
			// Same inverse transform as the backdrop, so the chat overlay uses window coordinates.
			pose.method_22905((float) (1.0D / viewport.scale()),
				(float) (1.0D / viewport.scale()), 1.0F);
			pose.method_46416((float) -viewport.left(),
				(float) -viewport.top(), 0.0F);
			PokeAdventureChatHelper.renderMiddleChatOverlay(context,
				field_22787,
				(int) viewport.actualX(mouseX),
				(int) viewport.actualY(mouseY), delta);
		} finally {
			pose.method_22909();
		}
	}

	protected final void clip(class_332 context, int left, int top,
			int right, int bottom) {
		// Logical clip edges go through the viewport's clip helpers before the scissor box is set.
		context.method_44379(viewport.clipLeft(left), viewport.clipTop(top),
			viewport.clipRight(right), viewport.clipBottom(bottom));
	}

	@Override
	public final boolean method_25402(double x, double y, int button) {
		return clickContent(viewport.logicalX(x), viewport.logicalY(y), button);
	}

	protected boolean clickContent(double x, double y, int button) {
		return super.method_25402(x, y, button);
	}

	@Override
	public final boolean method_25406(double x, double y, int button) {
		return releaseContent(viewport.logicalX(x),
			viewport.logicalY(y), button);
	}

	protected boolean releaseContent(double x, double y, int button) {
		return super.method_25406(x, y, button);
	}

	@Override
	public final boolean method_25403(double x, double y, int button,
			double dx, double dy) {
		// Drag deltas are divided by the scale so they are logical too. At scale 2, a 10 px drag
		// arrives as 5.
		return dragContent(viewport.logicalX(x), viewport.logicalY(y),
			button, dx / viewport.scale(), dy / viewport.scale());
	}

	protected boolean dragContent(double x, double y, int button,
			double dx, double dy) {
		return super.method_25403(x, y, button, dx, dy);
	}

	@Override
	public final boolean method_25401(double x, double y, double horizontal,
			double vertical) {
		return scrollContent(viewport.logicalX(x),
			viewport.logicalY(y), horizontal, vertical);
	}

	protected boolean scrollContent(double x, double y,
			double horizontal, double vertical) {
		return super.method_25401(x, y, horizontal, vertical);
	}

	@Override
	public void method_16014(double x, double y) {
		// Not final: subclasses may override it, but this default forwards logical coordinates to
		// the parent.
		super.method_16014(viewport.logicalX(x), viewport.logicalY(y));
	}
}
