/*
 * Runs a short mini-game that must be won before a structure's document PC opens. open asks
 * StructureSecurityApi.startHack for a challenge, and the reply either opens the PC at once,
 * prints an error in chat, or builds this screen. load then reads the game type, difficulty and
 * challenge data. Input for each game kind (MATH, BINARY, SIMON, TIMING) ends in submit, which
 * sends one result tagged with the challenge id. Depending on the reply, submit opens the PC,
 * reports a failed attempt, or swaps the widgets for retry and close buttons. SIMON playback and
 * the TIMING cursor advance in method_25393, and the busy flag blocks a second submit while a
 * reply is pending.
 */
package net.velneza.arena.gui;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.function.Consumer;

import net.velneza.arena.ArenaManager;
import net.velneza.arena.StructureRuntimeEventClient;
import net.velneza.arena.StructureSecurityApi;
import net.velneza.client.gui.OnyxOsScreen;
import net.velneza.client.phone.rendering.ModernRenderer;
import net.velneza.sound.ModSounds;
import net.minecraft.class_1109;
import net.minecraft.class_2561;
import net.minecraft.class_310;
import net.minecraft.class_332;
import net.minecraft.class_3417;
import net.minecraft.class_342;
import net.minecraft.class_4185;
import net.minecraft.class_437;

public final class StructureDocumentPcHackScreen extends class_437 {
	/**
	 * RGB values without alpha, one per Simon tile; the index is both the value sent for a press
	 * and the letter offset A–D, and renderSimon adds the alpha byte.
	 */
	private static final int[] SIMON_COLORS = {0xEF4444, 0x3B82F6, 0x22C55E, 0xF59E0B};
	private final String structure;
	private final String attempt;
	private final String pcId;
	private JsonObject challenge;
	private String challengeId = "";
	private String game = "SIMON";
	private String error = "";
	private int difficulty = 1;
	private int answerIndex;
	/**
	 * Starts at -1 so the first animation step in method_25393 shows sequence index 0.
	 */
	private int shownSimon = -1;
	/**
	 * Index of the tile currently lit, or -1 for none; set both by playback and by the player's
	 * own presses.
	 */
	private int pulseIndex = -1;
	private final List<Integer> sequence = new ArrayList<>();
	private final List<Integer> answer = new ArrayList<>();
	private final List<class_4185> gameButtons = new ArrayList<>();
	private class_342 input;
	/**
	 * Cursor position in the range 0..1; right holds its current direction.
	 */
	private float timing;
	private boolean right = true;
	/**
	 * True from submit until its reply is handled; it freezes the TIMING cursor and disables game
	 * buttons.
	 */
	private boolean busy;
	/**
	 * Whether Simon tiles accept presses; false only while a SIMON sequence is being played back.
	 */
	private boolean simonInput;
	private long openedAt;
	private long lastAnimationAt;

	public static void open(String structure, String attempt, String pcId) {
		class_310 client = class_310.method_1551();
		// The reply is handed to client.execute, so the screen change or chat message happens on
		// the client thread rather than in the future's callback.
		StructureSecurityApi.startHack(structure, attempt, pcId).thenAccept(result -> client.execute(() -> {
			// A "pc" key means no hack is needed. The keys are checked in order pc, error, then
			// challenge, so a reply carrying both pc and error opens the PC.
			if (result.has("pc")) {
				client.method_1507(OnyxOsScreen.forStructureDocuments(result.getAsJsonObject("pc")));
				return;
			}
			if (result.has("error")) {
				if (client.field_1724 != null) {
					client.field_1724.method_7353(class_2561
							.method_43470(
									"§c[Structure] " + result.get("error").getAsString()),
							false);
				}
				return;
			}
			// Any reply without pc or error is treated as a challenge.
			client.method_1507(new StructureDocumentPcHackScreen(structure, attempt, pcId, result));
		}));
	}

	private StructureDocumentPcHackScreen(String structure, String attempt, String pcId, JsonObject response) {
		super(class_2561.method_43470("Onyx Security Hack"));
		this.structure = structure;
		this.attempt = attempt;
		this.pcId = pcId;
		load(response);
	}

	/**
	 * Resets every per-challenge field, so a fresh reply never mixes with an earlier one. Missing
	 * fields fall back to "", 1 or an empty challenge object.
	 */
	private void load(JsonObject response) {
		this.challengeId = str(response, "challenge_id");
		this.game = str(response, "game_type").toUpperCase(Locale.ROOT);
		this.difficulty = integer(response, "difficulty", 1);
		this.challenge = response.has("challenge") && response.get("challenge").isJsonObject()
				? response.getAsJsonObject("challenge")
				: new JsonObject();
		this.sequence.clear();
		this.answer.clear();
		if (challenge.has("sequence")) {
			for (JsonElement element : challenge.getAsJsonArray("sequence")) {
				sequence.add(element.getAsInt());
			}
		}
		this.answerIndex = 0;
		this.timing = 0;
		this.right = true;
		this.error = "";
		this.busy = false;
		this.openedAt = System.currentTimeMillis();
		this.lastAnimationAt = openedAt;
		// Only SIMON with a non-empty sequence starts in playback mode. Other games, or an empty
		// sequence, accept input at once; with an empty sequence the first press submits
		// immediately.
		this.simonInput = !"SIMON".equals(game) || sequence.isEmpty();
	}

	@Override
	protected void method_25426() {
		// Clearing both the widgets and gameButtons keeps a second setup pass from stacking
		// duplicate buttons.
		this.method_37067();
		gameButtons.clear();
		int cx = field_22789 / 2;
		int cy = field_22790 / 2;
		if ("MATH".equals(game)) {
			input = new class_342(field_22793, cx - 74, cy + 17, 100, 22, class_2561.method_43470("Réponse"));
			input.method_1880(8);
			// The filter accepts an optional minus and up to seven digits, including the empty
			// string, so the field can be cleared while typing; seven digits cannot overflow an
			// int in submitMath.
			input.method_1890(text -> text.matches("-?\\d{0,7}"));
			method_37063(input);
			addGameButton(cx + 32, cy + 18, 62, "VALIDER", b -> submitMath());
		} else if ("BINARY".equals(game)) {
			int bits = integer(challenge, "bits", 5);
			for (int i = 0; i < bits; i++) {
				final int bit = i;
				// Buttons start bits*15 left of centre and sit 30 px apart; with 5 bits they run
				// from cx-75 to cx+70.
				addGameButton(cx - bits * 15 + i * 30, cy + 18, 25, "0", b -> {
					// answer holds the indexes of bits switched to 1. A click toggles membership
					// and the label, and order does not matter because submitBinary ORs them
					// together.
					int at = answer.indexOf(bit);
					if (at >= 0) {
						answer.remove(at);
						b.method_25355(class_2561.method_43470("0"));
					} else {
						answer.add(bit);
						b.method_25355(class_2561.method_43470("1"));
					}
					clickSound(1.05F);
				});
			}
			addGameButton(cx - 45, cy + 53, 90, "CONFIRMER", b -> submitBinary());
		} else if ("SIMON".equals(game)) {
			for (int i = 0; i < 4; i++) {
				final int color = i;
				// Tiles form a 2×2 grid, with i % 2 giving the column (72 px apart) and i / 2 the
				// row (37 px apart).
				addGameButton(cx - 67 + i % 2 * 72, cy - 2 + i / 2 * 37, 62,
						String.valueOf((char) ('A' + i)), b -> clickSimon(color));
			}
			// Disables the tiles while the sequence plays.
			updateSimonButtons();
		} else if ("TIMING".equals(game)) {
			addGameButton(cx - 50, cy + 48, 100, "STOP", b -> submitTiming());
		}
		// The close button is kept out of gameButtons, so enabling or disabling the game buttons
		// never affects it.
		method_37063(button(cx - 145, cy + 77, 75, "FERMER", b -> method_25419()));
		class_310.method_1551().method_1483()
				.method_4873(class_1109.method_4758(ModSounds.PC_APP_OPEN, 1.0F));
	}

	private void addGameButton(int x, int y, int width, String text,
							   Consumer<class_4185> action) {
		class_4185 button = button(x, y, width, text, action);
		gameButtons.add(button);
		method_37063(button);
	}

	private class_4185 button(int x, int y, int width, String text,
							  Consumer<class_4185> action) {
		return class_4185
				.method_46430(class_2561.method_43470(text),
						b -> action.accept(b))
				.method_46434(x, y, width, 20).method_46431();
	}

	@Override
	public void method_25393() {
		long now = System.currentTimeMillis();
		// The cursor moves only while not busy, so it stays where it was stopped during
		// validation. It bounces between 0 and 1 by speed per call; at the default 0.012 one full
		// sweep takes about 84 calls.
		if ("TIMING".equals(game) && !busy) {
			float speed = (float) num(challenge, "speed", 0.012);
			timing += right ? speed : -speed;
			if (timing >= 1) {
				timing = 1;
				right = false;
			}
			if (timing <= 0) {
				timing = 0;
				right = true;
			}
		}
		// Advances playback one step every 620 ms. For a 3-item sequence, items show at steps 1–3
		// and the fourth step ends playback and enables input.
		if ("SIMON".equals(game) && !simonInput && now - lastAnimationAt >= 620) {
			shownSimon++;
			lastAnimationAt = now;
			if (shownSimon >= sequence.size()) {
				pulseIndex = -1;
				simonInput = true;
				updateSimonButtons();
			} else {
				pulseIndex = sequence.get(shownSimon);
				clickSound(0.8F + pulseIndex * 0.12F);
			}
		}
	}

	private void updateSimonButtons() {
		for (class_4185 button : gameButtons) {
			// For non-SIMON games simonInput is always true, so this only disables the game
			// buttons while busy.
			button.field_22763 = simonInput && !busy;
		}
	}

	private void clickSimon(int value) {
		if (busy || !simonInput) {
			return;
		}
		pulseIndex = value;
		// Resetting lastAnimationAt lights the pressed tile for the 380 ms window used in
		// renderSimon.
		lastAnimationAt = System.currentTimeMillis();
		clickSound(0.9F + value * 0.12F);
		answer.add(value);
		// A wrong press is sent right away so the server can reject the attempt.
		if (answerIndex >= sequence.size() || sequence.get(answerIndex) != value) {
			submit(resultArray("sequence", answer));
			return;
		}
		// Once the whole sequence has been matched, the full answer is submitted. For example,
		// with sequence [2,0], pressing 2 and then 0 sends [2,0]; a wrong press sends the presses
		// so far, including the wrong one.
		answerIndex++;
		if (answerIndex >= sequence.size()) {
			submit(resultArray("sequence", answer));
		}
	}

	private void submitBinary() {
		int bits = integer(challenge, "bits", 5);
		int value = 0;
		// Button 0 is the most significant bit.
		for (int bit : answer) {
			// Additive operators bind tighter than the shift, so this is 1 << (bits-1-bit). With 5
			// bits and answer [0,3], value = 16 | 2 = 18.
			value |= 1 << bits - 1 - bit;
		}
		JsonObject result = new JsonObject();
		result.addProperty("value", value);
		submit(result);
	}

	private void submitMath() {
		try {
			JsonObject result = new JsonObject();
			// An empty field or a lone "-" fails to parse; the error text is shown and nothing is
			// sent.
			result.addProperty("answer", Integer.parseInt(input.method_1882().trim()));
			submit(result);
		} catch (Exception ignored) {
			error = "Réponse invalide";
		}
	}

	private void submitTiming() {
		JsonObject result = new JsonObject();
		// Sends the raw cursor position; the client does not compare it with target_start or
		// target_end.
		result.addProperty("position", timing);
		submit(result);
	}

	private void submit(JsonObject result) {
		if (busy) {
			return;
		}
		busy = true;
		// Disables the game buttons for the whole round trip.
		updateSimonButtons();
		StructureSecurityApi.submitHack(structure, attempt, pcId, challengeId, result)
				.thenAccept(response -> field_22787.execute(() -> {
					busy = false;
					if (response.has("pc")) {
						field_22787.method_1483().method_4873(
								class_1109.method_4758(ModSounds.PC_BOOT_END, 1.0F));
						field_22787.method_1507(OnyxOsScreen.forStructureDocuments(response.getAsJsonObject("pc")));
						return;
					}
					// Reports a failed attempt to ArenaManager and returns, leaving the screen as
					// it is.
					if (response.has("attempt_failed")) {
						ArenaManager.onExternalAttemptFailed("PC_SECURITY_FAILED");
						return;
					}
					// Any other reply is a plain failure. It is passed to
					// StructureRuntimeEventClient.dispatch, and then every widget is replaced by
					// retry and close buttons.
					StructureRuntimeEventClient.dispatch(response);
					error = "Échec — réessayez immédiatement";
					field_22787.method_1483().method_4873(class_1109.method_4758(
							class_3417.field_14624.comp_349(), 0.65F));
					method_37067();
					gameButtons.clear();
					method_37063(button(field_22789 / 2 - 55, field_22790 / 2 + 20, 110,
							"RÉESSAYER", b -> open(structure, attempt, pcId)));
					method_37063(button(field_22789 / 2 - 55, field_22790 / 2 + 48, 110,
							"FERMER", b -> method_25419()));
				}));
	}

	@Override
	public void method_25394(class_332 ctx, int mouseX, int mouseY, float delta) {
		method_25420(ctx, mouseX, mouseY, delta);
		int x = field_22789 / 2 - 180;
		int y = field_22790 / 2 - 120;
		int w = 360;
		int h = 240;
		ModernRenderer.drawGlassRect(ctx, x, y, w, h, 16, 0xF00A0F18);
		ModernRenderer.drawRoundedRectWithBorder(ctx, x, y, w, h, 16, 0, 0xB038BDF8, 2);
		// pulse swings between 0 and 1 with a period of about 1131 ms. The scan line sweeps 182 px
		// down from y+38 every 1800 ms; at 900 ms it sits at y+129.
		float pulse = 0.5F + 0.5F * (float) Math.sin((System.currentTimeMillis() - openedAt) / 180.0);
		int scan = y + 38 + (int) ((System.currentTimeMillis() - openedAt) % 1800 / 1800.0 * (h - 58));
		ctx.method_25294(x + 10, scan, x + w - 10, scan + 1,
				(int) (35 + pulse * 40) << 24 | 0x38BDF8);
		ctx.method_25300(field_22793, "§b§lONYX SECURITY · " + game, field_22789 / 2, y + 14,
				0xFFFFFFFF);
		ctx.method_25300(field_22793, "§7Niveau de sécurité " + difficulty, field_22789 / 2,
				y + 30, 0xFFB8C5D6);
		if ("SIMON".equals(game)) {
			renderSimon(ctx, x, y);
		} else if ("BINARY".equals(game)) {
			ctx.method_25300(field_22793,
					"§fConvertissez en binaire : §e" + integer(challenge, "target", 0),
					field_22789 / 2, y + 66, 0xFFFFFFFF);
			ctx.method_25300(field_22793, "§7Activez les bits puis confirmez", field_22789 / 2,
					y + 82, 0xFF9FB0C5);
		} else if ("MATH".equals(game)) {
			ctx.method_25300(field_22793, "§e§l" + integer(challenge, "a", 0) + " "
					+ str(challenge, "op") + " " + integer(challenge, "b", 0) + " = ?",
					field_22789 / 2, y + 75, 0xFFFFFFFF);
		} else {
			// Covers TIMING and any other game value.
			renderTiming(ctx, x, y, w);
		}
		if (busy) {
			ctx.method_25300(field_22793, "§bVALIDATION…", field_22789 / 2, y + 190,
					0xFFFFFFFF);
		}
		if (!error.isBlank()) {
			ctx.method_25300(field_22793,
					"§c" + field_22793.method_27523(error, 320), field_22789 / 2, y + 205,
					0xFFFFFFFF);
		}
		super.method_25394(ctx, mouseX, mouseY, delta);
	}

	private void renderSimon(class_332 ctx, int x, int y) {
		String status = simonInput
				? "§aÀ VOUS · " + answerIndex + "/" + sequence.size()
				: "§eMÉMORISATION · " + Math.max(0, shownSimon + 1) + "/" + sequence.size();
		ctx.method_25300(field_22793, status, field_22789 / 2, y + 58, 0xFFFFFFFF);
		int cx = field_22789 / 2;
		int cy = field_22790 / 2;
		for (int i = 0; i < 4; i++) {
			// Tiles sit 3 px left and up of their buttons (-70 vs -67, -5 vs -2) and are 66×23
			// against 62×20, so the colour frames each button.
			int px = cx - 70 + i % 2 * 72;
			int py = cy - 5 + i / 2 * 37;
			// The 380 ms glow is shorter than the 620 ms step, so a colour repeated in the
			// sequence shows as two separate flashes.
			boolean lit = pulseIndex == i && System.currentTimeMillis() - lastAnimationAt < 380;
			int color = SIMON_COLORS[i];
			int alpha = lit ? 0xE0 : 0x45;
			ModernRenderer.drawRoundedRect(ctx, px, py, 66, 23, 6, alpha << 24 | color & 0xFFFFFF);
			if (lit) {
				ModernRenderer.drawRoundedRectWithBorder(ctx, px - 2, py - 2, 70, 27, 7, 0,
						0xFFFFFFFF, 2);
			}
		}
	}

	private void renderTiming(class_332 ctx, int x, int y, int w) {
		int bx = x + 35;
		int by = y + 92;
		int bw = w - 70;
		ctx.method_25294(bx, by, bx + bw, by + 14, 0xFF18273A);
		// The zone edges are fractions of the bar width; with w=360 the bar is 290 px and the
		// default zone runs from 87 to 145 px.
		int left = (int) (num(challenge, "target_start", 0.3) * bw);
		int right = (int) (num(challenge, "target_end", 0.5) * bw);
		ctx.method_25294(bx + left, by, bx + right, by + 14, 0xFF16A66A);
		int marker = bx + (int) (timing * bw);
		ctx.method_25294(marker - 2, by - 6, marker + 2, by + 20, 0xFFFFFFFF);
		ctx.method_25300(field_22793, "§fArrêtez le curseur dans la zone verte", field_22789 / 2,
				y + 66, 0xFFFFFFFF);
	}

	private void clickSound(float pitch) {
		if (field_22787 != null) {
			field_22787.method_1483().method_4873(class_1109.method_4757(ModSounds.PC_CLICK,
					pitch, 0.55F));
		}
	}

	/**
	 * Wraps the values into a one-key object {key: [..]}.
	 */
	private static JsonObject resultArray(String key, List<Integer> values) {
		JsonObject result = new JsonObject();
		JsonArray array = new JsonArray();
		values.forEach(array::add);
		result.add(key,
				array);
		return result;
	}

	/**
	 * These helpers return the fallback for a missing key or a value of the wrong type, so a
	 * malformed reply never throws while drawing.
	 */
	private static String str(JsonObject object, String key) {
		try {
			return object.has(key) ? object.get(key).getAsString() : "";
		} catch (Exception ignored) {
			return "";
		}
	}

	private static int integer(JsonObject object, String key, int fallback) {
		try {
			return object.has(key) ? object.get(key).getAsInt() : fallback;
		} catch (Exception ignored) {
			return fallback;
		}
	}

	private static double num(JsonObject object, String key, double fallback) {
		try {
			return object.has(key) ? object.get(key).getAsDouble() : fallback;
		} catch (Exception ignored) {
			return fallback;
		}
	}

	@Override
	public boolean method_25421() {
		return false;
	}

	@Override
	public void method_25420(class_332 ctx, int mouseX, int mouseY, float delta) {
		// Fills the whole screen with black at alpha 0xB0; method_25394 calls this before anything
		// else.
		ctx.method_25294(0, 0, field_22789, field_22790, 0xB0000000);
	}
}
