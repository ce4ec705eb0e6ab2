/*
 * Shows the documents of an unlocked structure PC as a desktop of icons and a document reader. The
 * constructor keeps a deep copy of the PC JSON and reports its world_object_id to ArenaManager.
 * Drawing shows a 650 ms boot overlay, then either the icon grid or the selected document, whose
 * body is parsed by WikiMarkdown and wrapped line by line. method_25402 repeats the frame and grid
 * arithmetic of the drawing code, so the two must change together. Scrolling affects only the
 * reader.
 */
package net.velneza.arena.gui;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.util.List;
import java.util.Optional;

import net.velneza.arena.ArenaManager;
import net.velneza.arena.StructureLocalizedText;
import net.velneza.client.wiki.WikiMarkdown;
import net.minecraft.class_1792;
import net.minecraft.class_1799;
import net.minecraft.class_1802;
import net.minecraft.class_2561;
import net.minecraft.class_2960;
import net.minecraft.class_332;
import net.minecraft.class_437;
import net.minecraft.class_5481;
import net.minecraft.class_7923;

public final class StructureDocumentPcScreen extends class_437 {
	private static final class_2960 WALLPAPER = class_2960.method_60655("velneza",
			"textures/gui/pc/desktop_wallpaper.png");
	private final JsonObject pc;
	private JsonObject selected;
	private int scroll;
	/**
	 * Set at construction, so the boot overlay runs for 650 ms after the screen is created.
	 */
	private long bootAt = System.currentTimeMillis();

	public StructureDocumentPcScreen(JsonObject pc) {
		super(class_2561.method_43470("Onyx Document PC"));
		// A null argument becomes an empty object, giving a PC with no documents. The deep copy
		// keeps later edits to the caller's object out of this screen.
		this.pc = pc == null ? new JsonObject() : pc.deepCopy();
		String target = str(this.pc, "world_object_id");
		if (!target.isBlank()) {
			ArenaManager.onWorldObjectInteract(target);
		}
	}

	@Override
	public void method_25394(class_332 ctx, int mouseX, int mouseY, float delta) {
		// The frame is at most 760×440 and keeps at least a 12 px margin on each side, centred on
		// screen.
		int mw = Math.min(field_22789 - 24, 760);
		int mh = Math.min(field_22790 - 24, 440);
		int x = (field_22789 - mw) / 2;
		int y = (field_22790 - mh) / 2;
		ctx.method_25294(x - 6, y - 6, x + mw + 6, y + mh + 6, 0xFF11151D);
		ctx.method_25293(WALLPAPER, x, y, mw, mh, 0.0F, 0.0F, 256, 256, 256, 256);
		ctx.method_25294(x, y, x + mw, y + 18, 0xDD0A101B);
		ctx.method_25303(field_22793, "§b◆ ONYX DOCUMENT OS", x + 8, y + 5, 0xFFFFFFFF);
		ctx.method_51433(field_22793, "§7" + local(pc, "name_fr", "name_en"), x + 160, y + 5,
				0xFFFFFFFF, false);
		if (System.currentTimeMillis() - bootAt < 650) {
			ctx.method_25294(x, y + 18, x + mw, y + mh, 0xEE05080D);
			ctx.method_25300(field_22793, "§bINITIALISATION…", field_22789 / 2, field_22790 / 2,
					0xFFFFFFFF);
			super.method_25394(ctx, mouseX, mouseY, delta);
			return;
		}
		if (selected == null) {
			renderDesktop(ctx, x, y, mw, mh, mouseX, mouseY);
		} else {
			renderDocument(ctx, x, y, mw, mh);
		}
		super.method_25394(ctx, mouseX, mouseY, delta);
	}

	private void renderDesktop(class_332 ctx, int x, int y, int w, int h, int mouseX, int mouseY) {
		JsonArray docs = pc.has("documents") ? pc.getAsJsonArray("documents") : new JsonArray();
		for (int i = 0; i < docs.size(); i++) {
			JsonObject doc = docs.get(i).getAsJsonObject();
			// The grid is 7 columns 88 px apart with rows 74 px apart; document 9 lands at col 2,
			// row 1, that is x+200, y+116. The 58×58 hover box is larger than the 42×38 tile.
			int col = i % 7;
			int row = i / 7;
			int ix = x + 24 + col * 88;
			int iy = y + 42 + row * 74;
			boolean hover = mouseX >= ix && mouseX <= ix + 58 && mouseY >= iy && mouseY <= iy + 58;
			ctx.method_25294(ix, iy, ix + 42, iy + 38, hover ? 0xAA2563A8 : 0xAA1B2A42);
			class_2960 icon = class_2960.method_12829(str(doc, "icon"));
			Optional<class_1792> item = icon == null ? Optional.empty()
					: class_7923.field_41178.method_17966(icon);
			// An unparsable id, an unknown item or the class_1802.field_8162 result all fall back
			// to the drawn TXT marker.
			if (item.isPresent() && item.get() != class_1802.field_8162) {
				ctx.method_51427(new class_1799(item.get()), ix + 13, iy + 10);
			} else {
				ctx.method_25294(ix + 5, iy + 6, ix + 37, iy + 8, 0xFF5BC0FF);
				ctx.method_25300(field_22793, "§fTXT", ix + 21, iy + 18, 0xFFFFFFFF);
			}
			String title = local(doc, "title_fr", "title_en");
			// A document with no title in either language is labelled by its file_key.
			if (title.isBlank()) {
				title = str(doc, "file_key");
			}
			ctx.method_25300(field_22793, "§f" + field_22793.method_27523(title, 76),
					ix + 21, iy + 45, 0xFFFFFFFF);
		}
	}

	private void renderDocument(class_332 ctx, int x, int y, int w, int h) {
		int px = x + 24;
		int py = y + 34;
		int pw = w - 48;
		int ph = h - 58;
		ctx.method_25294(px, py, px + pw, py + ph, 0xEE0B111C);
		ctx.method_25294(px, py, px + pw, py + 22, 0xFF17243A);
		ctx.method_25303(field_22793, "§b▣ §f" + local(selected, "title_fr", "title_en"),
				px + 8, py + 7, 0xFFFFFFFF);
		ctx.method_25303(field_22793, "§7×", px + pw - 14, py + 7, 0xFFFFFFFF);
		// Content starts 30 px below the panel top, shifted up by scroll. Hidden blocks still
		// advance cy, so scrolling keeps the layout stable.
		int cy = py + 30 - scroll;
		String body = local(selected, "body_fr", "body_en");
		for (WikiMarkdown.Block block : WikiMarkdown.parse(body)) {
			// Image blocks take no space at all.
			if (block.type() == WikiMarkdown.Type.IMAGE) {
				continue;
			}
			if (block.type() == WikiMarkdown.Type.RULE) {
				// A rule is drawn only inside the panel body, but it always consumes 8 px.
				if (cy >= py + 24 && cy < py + ph) {
					ctx.method_25294(px + 10, cy, px + pw - 10, cy + 1, 0xFF38506D);
				}
				cy += 8;
				continue;
			}
			if (block.type() == WikiMarkdown.Type.TABLE) {
				for (List<String> row : block.rows()) {
					// Table rows are joined with a grey bar separator, and each row is wrapped as
					// its own paragraph.
					String line = String.join("  §8| §f", row);
					cy = drawWrapped(ctx, "§f" + line, px + 12, cy, pw - 24, py + 24,
							py + ph);
				}
				cy += 4;
				continue;
			}
			String prefix = block.type() == WikiMarkdown.Type.BULLET ? "§b• §f"
					: block.type() == WikiMarkdown.Type.NUMBERED ? "§d› §f"
					: block.type() == WikiMarkdown.Type.QUOTE ? "§7▌ §f"
							: block.type() == WikiMarkdown.Type.CODE ? "§7§o" : "§f";
			String value = prefix + WikiMarkdown.inline(block.text());
			int color = block.type() == WikiMarkdown.Type.HEADING ? 0xFF6DC7FF : 0xFFE7EDF7;
			cy = drawWrapped(ctx, value, px + 12, cy, pw - 24, py + 24, py + ph, color);
			// Headings get a lighter blue and 6 px of space after them; other blocks get 3 px.
			cy += block.type() == WikiMarkdown.Type.HEADING ? 6 : 3;
		}
	}

	private int drawWrapped(class_332 ctx, String value, int x, int y, int w, int top,
							int bottom) {
		return drawWrapped(ctx, value, x, y, w, top, bottom, 0xFFE7EDF7);
	}

	// Lines outside [top, bottom) still advance y but are not drawn.
	private int drawWrapped(class_332 ctx, String value, int x, int y, int w, int top,
							int bottom, int color) {
		// Each wrapped line takes 10 px, so three lines starting at y=100 return 130.
		for (class_5481 line : field_22793.method_1728(class_2561.method_43470(value), w)) {
			if (y >= top && y < bottom) {
				ctx.method_51430(field_22793, line, x, y, color, false);
			}
			y += 10;
		}
		return y;
	}

	@Override
	public boolean method_25402(double mouseX, double mouseY, int button) {
		int mw = Math.min(field_22789 - 24, 760);
		int mh = Math.min(field_22790 - 24, 440);
		int x = (field_22789 - mw) / 2;
		int y = (field_22790 - mh) / 2;
		// While a document is open every click is consumed. Only the 20×24 area around the drawn ×
		// returns to the desktop and resets scroll.
		if (selected != null) {
			if (mouseX >= x + mw - 44 && mouseX <= x + mw - 24 && mouseY >= y + 34
					&& mouseY <= y + 58) {
				selected = null;
				scroll = 0;
				return true;
			}
			return true;
		}
		JsonArray docs = pc.has("documents") ? pc.getAsJsonArray("documents") : new JsonArray();
		for (int i = 0; i < docs.size(); i++) {
			int col = i % 7;
			int row = i / 7;
			int ix = x + 24 + col * 88;
			int iy = y + 42 + row * 74;
			// Uses the same 58×58 hit box as the hover test in renderDesktop.
			if (mouseX >= ix && mouseX <= ix + 58 && mouseY >= iy && mouseY <= iy + 58) {
				selected = docs.get(i).getAsJsonObject();
				scroll = 0;
				return true;
			}
		}
		return super.method_25402(mouseX, mouseY, button);
	}

	@Override
	public boolean method_25401(double mouseX, double mouseY, double horizontal,
								 double vertical) {
		if (selected != null) {
			// Each wheel step moves 24 px, downward when vertical < 0, and scroll never goes below
			// 0.
			scroll = Math.max(0, scroll + (vertical < 0 ? 24 : -24));
			return true;
		}
		return super.method_25401(mouseX, mouseY, horizontal, vertical);
	}

	private static String local(JsonObject object, String frKey, String enKey) {
		// Picks between the French and English values through StructureLocalizedText.resolve.
		return StructureLocalizedText.resolve(str(object, frKey), str(object, enKey));
	}

	private static String str(JsonObject object, String key) {
		try {
			// The JSON null check returns "" directly instead of relying on the caught exception.
			return object.has(key) && !object.get(key).isJsonNull()
					? object.get(key).getAsString()
					: "";
		} catch (Exception ignored) {
			return "";
		}
	}

	@Override
	public boolean method_25421() {
		return false;
	}

	@Override
	public void method_25420(class_332 ctx, int mouseX, int mouseY, float delta) {
	}
}
