package net.velneza.arena.gui;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import java.util.ArrayList;
import java.util.List;
import net.velneza.adminmagic.AdminMagicMorphRenderer;
import net.velneza.arena.AuthoritativeBattleClient;
import net.velneza.arena.BattleSpectatorClient;
import net.velneza.client.phone.rendering.ModernRenderer;
import net.velneza.util.LanguageUtil;
import net.minecraft.class_332;
import net.minecraft.class_437;
import net.minecraft.class_490;

public final class AuthoritativeBattleScreen extends class_437
		implements AuthoritativeBattleClient.EventSink, BattleSpectatorClient.Sink {

	private final boolean pokeAdventure;
	private final boolean spectator;
	private JsonObject battle = new JsonObject();
	private JsonObject request;
	private boolean sending;
	private boolean ended;
	private boolean confirmForfeit;
	private String result = "";
	private int panel = 0;
	private int activeChoiceIndex;

	private JsonObject pendingTargetChoice;
	private List<Integer> pendingTargets = List.of();
	private String selectedTransformation = "";
	private final List<Integer> teamPreviewOrder = new ArrayList<>();
	private int teamPreviewSwap = -1;
	private AdminMagicMorphRenderer.CobblemonPreview playerPreview;
	private AdminMagicMorphRenderer.CobblemonPreview opponentPreview;
	private String playerPreviewKey = "";
	private String opponentPreviewKey = "";

	private void renderPreview(class_332 context, AdminMagicMorphRenderer.CobblemonPreview preview, JsonObject pokemon,
			int x, int y, int w, int h, int mouseX, int mouseY, String label, float visualHp) {
		// Below 54 px there is no room for the header, name, bar and HP text that take the first
		// 49 px.
		if (h < 54) return;
		ModernRenderer.drawRoundedRectWithBorder(context, x, y, w, h, 5,
				-1712787726, -11908526, 1);
		context.method_25300(field_22793, field_22793.method_27523(label, w - 8), x + w / 2, y + 5, -14400164);
		if (pokemon != null) {
			String display = string(pokemon, "name");
			if (display.isBlank()) display = string(pokemon, "species");
			if (pokemon.has("level")) display += "  Nv." + pokemon.get("level").getAsInt();
			context.method_25300(field_22793, field_22793.method_27523(display, w - 8), x + w / 2, y + 18, 0xFF202020);
			int hp = pokemon.has("hp") ? pokemon.get("hp").getAsInt() : 0;
			// Max HP is floored at 1 so the ratio below never divides by zero.
			int maxHp = pokemon.has("max_hp") ? Math.max(1, pokemon.get("max_hp").getAsInt()) : 1;
			int barX = x + 8, barY = y + 31, barW = Math.max(8, w - 16);
			context.method_25294(barX, barY, barX + barW, barY + 5, -15392724);
			// A non-negative visualHp overrides the real ratio, and a negative one means use
			// hp/maxHp.
			float shownHp = visualHp >= 0.0F ? visualHp : (float) hp / maxHp;
			// Clamped because shownHp may fall outside 0..1. For example barW 84 and shownHp 1.2
			// still draws 84.
			int healthWidth = Math.max(0, Math.min(barW, Math.round(barW * shownHp)));
			int healthColor = hp * 4 > maxHp ? -11151240 : hp * 2 > maxHp ? 0xFFFFD166 : 0xFFFF6262;
			context.method_25294(barX, barY, barX + healthWidth, barY + 5, healthColor);
			String status = string(pokemon, "status");
			context.method_25300(field_22793, hp + "/" + maxHp + (status.isBlank() ? "" : "  [" + status.toUpperCase() + "]"), x + w / 2, y + 39, -14207424);
		}
		if (preview != null && preview.entity() != null) {
			// Model scale is 2/5 of the width or of the height left after 50 px, kept in 20..54.
			// For example w 100 and h 120 give min(40, 28) = 28.
			int scale = Math.max(20, Math.min(54, Math.min(w * 2 / 5, Math.max(20, h - 50) * 2 / 5)));
			try {
				class_490.method_2486(context, x + 4, y + 49, x + w - 4, y + h - 3, scale, 0.0625F, mouseX, mouseY, preview.entity());
			} catch (Throwable ignored) {
				// Model rendering failures are ignored so the rest of the screen still draws.
			}
		}
	}

	private void renderTeamPips(class_332 context, JsonObject side, int anchorX, int y, boolean alignRight) {
		drawDsTeamPips(context, side, anchorX, y, alignRight);
	}

	private void closePreviews() {
		if (playerPreview != null) playerPreview.close();
		if (opponentPreview != null) opponentPreview.close();
		// Previews and their keys are cleared together so they stay paired.
		playerPreview = null;
		opponentPreview = null;
		playerPreviewKey = "";
		opponentPreviewKey = "";
	}

	private void renderEnded(class_332 context, int margin, int y) {
		// Results are matched case-insensitively. Unknown values get the generic ended title.
		String title = "CAPTURE".equalsIgnoreCase(result) ? (LanguageUtil.isEnglish() ? "POKÉMON CAPTURED" : "POKÉMON CAPTURÉ")
				: "WIN".equalsIgnoreCase(result) ? (LanguageUtil.isEnglish() ? "VICTORY" : "VICTOIRE")
				: "UNAVAILABLE".equalsIgnoreCase(result) ? (LanguageUtil.isEnglish() ? "BATTLE INTERRUPTED" : "COMBAT INTERROMPU")
				: (LanguageUtil.isEnglish() ? "BATTLE ENDED" : "COMBAT TERMINÉ");
		context.method_25300(field_22793, title, field_22789 / 2, y + 22, "WIN".equalsIgnoreCase(result) || "CAPTURE".equalsIgnoreCase(result) ? -10682470 : 0xFFFFD166);
		drawButton(context, field_22789 / 2 - 70, y + 54, 140, 28, LanguageUtil.isEnglish() ? "Continue" : "Continuer", false);
	}

	private void renderForfeit(class_332 context, int margin, int y) {
		context.method_25300(field_22793, pokeAdventure && wildEncounter
				? (LanguageUtil.isEnglish() ? "Try to escape?" : "Tenter de fuir ?")
				: (LanguageUtil.isEnglish() ? "Forfeit this battle?" : "Abandonner ce combat ?"), field_22789 / 2, y + 22, 0xFFFFD166);
		drawButton(context, field_22789 / 2 - 130, y + 50, 120, 28, LanguageUtil.isEnglish() ? "Cancel" : "Annuler", false);
		drawButton(context, field_22789 / 2 + 10, y + 50, 120, 28, escapeLabel(LanguageUtil.isEnglish()), true);
	}

	private void renderControls(class_332 context, int margin, int y, int mouseX, int mouseY) {
		if (request.has("teamPreview") && request.get("teamPreview").getAsBoolean()) {
			renderTeamPreview(context, margin, y);
			return;
		}
		if (pendingTargetChoice != null) {
			renderTargetSelector(context, margin, y);
			return;
		}
		// The command tab content appears directly below the tabs.
		int tabsY = y + 8;
		// Tab width is shared by three or four tabs depending on the bag tab, never below 70.
		int tabW = Math.max(70, (field_22789 - margin * 2 - 40) / (pokeAdventure ? 4 : 3));
		drawButton(context, margin + 12, tabsY, tabW, 22, LanguageUtil.isEnglish() ? "Moves" : "Attaques", panel != 0);
		drawButton(context, margin + 18 + tabW, tabsY, tabW, 22, LanguageUtil.isEnglish() ? "Team" : "Équipe", panel != 1);
		if (pokeAdventure) drawButton(context, margin + 24 + tabW * 2, tabsY, tabW, 22, LanguageUtil.isEnglish() ? "Bag" : "Sac", panel != 2);
		drawButton(context, field_22789 - margin - tabW - 12, tabsY, tabW, 22,
				LanguageUtil.isEnglish() ? "Forfeit" : "Abandon", true);
		// Any panel value other than 0 or 1 shows the bag.
		if (panel == 0) renderMoves(context, margin, y + 38, mouseX, mouseY);
		else if (panel == 1) renderTeam(context, margin, y + 38);
		else renderBag(context, margin, y + 38);
	}

	private void renderTeamPreview(class_332 context, int margin, int y) {
		context.method_25300(field_22793, LanguageUtil.isEnglish() ? "Select two Pokémon to swap their order" : "Sélectionnez deux Pokémon pour permuter l’ordre", field_22789 / 2, y + 8, 0xFFFFFFFF);
		JsonObject side = object(request, "side");
		JsonArray team = side != null && side.has("pokemon") ? side.getAsJsonArray("pokemon") : new JsonArray();
		int w = Math.max(82, (field_22789 - margin * 2 - 38) / 3);
		for (int position = 0; position < teamPreviewOrder.size(); position++) {
			// Entries are 1-based team indices. An index outside the team shows "?".
			int source = teamPreviewOrder.get(position) - 1;
			JsonObject pokemon = source >= 0 && source < team.size() ? team.get(source).getAsJsonObject() : null;
			boolean fainted = teamPreviewFainted(pokemon);
			String name = pokemon != null ? requestPokemonDisplayName(pokemon) + (fainted ? " · K.O." : "") : "?";
			int bx = margin + 10 + (position % 3) * (w + 5), by = y + 24 + (position / 3) * 25;
			drawButton(context, bx, by, w, 21, (position + 1) + ". " + field_22793.method_27523(name, w - 24), fainted || teamPreviewSwap == position);
		}
		// Confirm is drawn disabled unless the lead in the current order is alive.
		drawButton(context, field_22789 / 2 - 90, y + 78, 180, 28, LanguageUtil.isEnglish() ? "Confirm team" : "Confirmer l’équipe", !teamPreviewLeadAlive(teamPreviewOrder, team));
	}

	private void renderTargetSelector(class_332 context, int margin, int y) {
		context.method_25300(field_22793, LanguageUtil.isEnglish() ? "Choose a target" : "Choisissez une cible", field_22789 / 2, y + 14, 0xFFFFFFFF);
		// At least 1 so an empty target list cannot divide by zero.
		int count = Math.max(1, pendingTargets.size());
		// Buttons are 72..150 wide and the row is centred. For example width 400 and margin 20
		// give 165, capped to 150, and a total of 306 for two targets.
		int w = Math.min(150, Math.max(72, (field_22789 - margin * 2 - 30) / count));
		int total = count * w + Math.max(0, count - 1) * 6;
		int x = field_22789 / 2 - total / 2;
		for (int i = 0; i < pendingTargets.size(); i++) {
			int target = pendingTargets.get(i);
			// A positive target is a foe slot, a negative one is an ally, and zero is the user
			// itself.
			String label = target > 0 ? (LanguageUtil.isEnglish() ? "Foe " : "Adversaire ") + target
					: target < 0 ? (LanguageUtil.isEnglish() ? "Ally" : "Allié")
					: (LanguageUtil.isEnglish() ? "Self" : "Soi-même");
			drawButton(context, x + i * (w + 6), y + 42, w, 28, label, false);
		}
		drawButton(context, field_22789 / 2 - 55, y + 82, 110, 24, LanguageUtil.isEnglish() ? "Back" : "Retour", true);
	}

	private JsonObject activeRequest() {
		// Returns null when the request, the active array or the current index is missing or out
		// of range.
		if (request == null || !request.has("active") || !request.get("active").isJsonArray()) return null;
		JsonArray active = request.getAsJsonArray("active");
		return activeChoiceIndex >= 0 && activeChoiceIndex < active.size() && active.get(activeChoiceIndex).isJsonObject()
				? active.get(activeChoiceIndex).getAsJsonObject() : null;
	}

	private void renderMoves(class_332 context, int margin, int y, int mouseX, int mouseY) {
		JsonObject active = activeRequest();
		if (active == null || !active.has("moves")) return;
		JsonArray moves = active.getAsJsonArray("moves");
		int gap = 6;
		int w = (field_22789 - margin * 2 - 34 - gap) / 2;
		JsonObject hovered = null;
		// At most four moves are shown, in a 2×2 grid.
		for (int i = 0; i < Math.min(4, moves.size()); i++) {
			JsonObject move = moves.get(i).getAsJsonObject();
			int bx = margin + 12 + (i % 2) * (w + gap), by = y + (i / 2) * 32;
			String name = string(move, "move");
			if (name.isBlank()) name = string(move, "id");
			// Max PP is read from either key spelling, and "?" is shown when both are absent.
			String pp = "  " + (move.has("pp") ? move.get("pp").getAsInt() : 0) + "/" + (move.has("maxpp") ? move.get("maxpp").getAsInt()
					: move.has("maxPp") ? move.get("maxPp").getAsInt() : "?");
			drawButton(context, bx, by, w, 27, field_22793.method_27523(name + pp, w - 12), move.has("disabled") && move.get("disabled").getAsBoolean());
			if (inside(mouseX, mouseY, bx, by, w, 27)) hovered = move;
		}
		if (hovered != null) {
			String type = string(hovered, "lw_type"), category = string(hovered, "lw_category");
			int power = hovered.has("lw_power") ? hovered.get("lw_power").getAsInt() : 0;
			int accuracy = hovered.has("lw_accuracy") ? hovered.get("lw_accuracy").getAsInt() : 0;
			// Zero or negative power and accuracy show as a dash.
			String detail = type + " · " + category + " · " + (LanguageUtil.isEnglish() ? "Power " : "Puissance ") + (power <= 0 ? "—" : power)
					+ " · " + (LanguageUtil.isEnglish() ? "Accuracy " : "Précision ") + (accuracy <= 0 ? "—" : accuracy + "%");
			context.method_25300(field_22793, field_22793.method_27523(detail, field_22789 - margin * 2 - 24), field_22789 / 2, y + 66, -6496257);
		}

		List<String> transformations = availableTransformations(active);
		if (!transformations.isEmpty()) {
			// With nothing selected, the first option is shown but the button is not armed.
			String kind = selectedTransformation.isBlank() ? transformations.getFirst() : selectedTransformation;
			int transformW = Math.min(142, Math.max(104, field_22789 / 5));
			int transformX = field_22789 - margin - transformW - 12;
			drawTransformationButton(context, transformX, y + 76, transformW, 23, transformationLabel(kind), !selectedTransformation.isBlank());
			String help = transformations.size() > 1 ? (LanguageUtil.isEnglish() ? "Click again to change" : "Recliquez pour changer")
					: (LanguageUtil.isEnglish() ? "Then choose a move" : "Puis choisissez une attaque");
			context.method_25303(field_22793, field_22793.method_27523(help, Math.max(40, transformX - margin - 22)), margin + 12, y + 84, -4217381);
		}
	}

	private void renderTeam(class_332 context, int margin, int y) {
		JsonObject side = request == null ? null : object(request, "side");
		if (side == null || !side.has("pokemon")) return;
		JsonArray team = side.getAsJsonArray("pokemon");
		int w = Math.max(110, (field_22789 - margin * 2 - 40) / 3);
		// At most six Pokémon, three per row.
		for (int i = 0; i < Math.min(6, team.size()); i++) {
			JsonObject pokemon = team.get(i).getAsJsonObject();
			int bx = margin + 12 + (i % 3) * (w + 5), by = y + (i / 3) * 32;
			String name = requestPokemonDisplayName(pokemon);
			String condition = string(pokemon, "condition");
			boolean revivalTarget = BattleTeamSelectionPolicy.requiresFaintedTarget(request, activeChoiceIndex);
			String shownCondition = revivalTarget && isFaintedCondition(condition)
					? (LanguageUtil.isEnglish() ? "REVIVE" : "RÉANIMER") : displayCondition(condition);
			boolean selectable = BattleTeamSelectionPolicy.isLegalSwitchTarget(request, activeChoiceIndex, pokemon)
					&& !switchAlreadySelected(i + 1);
			drawButton(context, bx, by, w, 27, field_22793.method_27523(name + " " + shownCondition, w - 10), !selectable);
		}
	}

	private void renderBag(class_332 context, int margin, int y) {
		String[] labels = LanguageUtil.isEnglish()
				? new String[] { "Poké Ball", "Great Ball", "Ultra Ball", "Master Ball", "Potion", "Super Potion", "Hyper Potion" }
				: new String[] { "Poké Ball", "Super Ball", "Hyper Ball", "Master Ball", "Potion", "Super Potion", "Hyper Potion" };
		// Keys match labels by index, so both arrays must keep the same length and order.
		String[] keys = { "pokeballs_standard", "pokeballs_super", "pokeballs_hyper", "pokeballs_master", "potions_standard", "potions_super", "potions_hyper" };
		JsonObject bag = object(battle, "bag");
		int w = (field_22789 - margin * 2 - 40) / 2;
		for (int i = 0; i < labels.length; i++) {
			// A missing bag or key counts as 0 and greys the button.
			int count = bag != null && bag.has(keys[i]) ? bag.get(keys[i]).getAsInt() : 0;
			drawButton(context, margin + 12 + (i % 2) * (w + 6), y + (i / 2) * 25, w, 21, labels[i] + " ×" + count, count <= 0);
		}
	}

	private void drawButton(class_332 context, int x, int y, int w, int h, String label, boolean dangerOrDisabled) {
		// One flag drives the style for both danger and disabled buttons.
		int fill = dangerOrDisabled ? -11980732 : -14849398;
		context.method_25294(x, y, x + w, y + h, fill);
		context.method_25294(x + 1, y + 1, x + w - 1, y + h - 1, dangerOrDisabled ? -13294022 : -15250071);
		context.method_25300(field_22793, label, x + w / 2, y + (h - 8) / 2, 0xFFFFFFFF);
	}

	private void drawTransformationButton(class_332 context, int x, int y, int w, int h, String label, boolean armed) {
		context.method_25294(x, y, x + w, y + h, armed ? 0xFFFFD166 : -5804328);
		context.method_25294(x + 2, y + 2, x + w - 2, y + h - 2, armed ? -8762104 : -12245153);
		String shown = armed ? "✓ " + label : label;
		context.method_25300(field_22793, field_22793.method_27523(shown, w - 10), x + w / 2, y + (h - 8) / 2, 0xFFFFFFFF);
	}

	@Override
	public boolean method_25402(double mouseX, double mouseY, int button) {
		// Clicks are swallowed while the adventure intro is playing.
		if (adventureIntroTicks > 0) return true;
		// Only the left mouse button interacts with DS controls.
		if (button != 0) return super.method_25402(mouseX, mouseY, button);
		float scale = dsScale();
		double rx = (mouseX - field_22789 / 2.0) / scale;
		double ry = (mouseY - field_22790 / 2.0) / scale;
		if (handleAudioClick(rx, ry)) return true;
		// Adventure choice buttons may sit above the handheld's lower screen.
		if (rx >= -128 && rx <= 128 && ry >= -46 && ry <= 198 && clickAdventureChoices(rx, ry)) return true;
		// Clicks outside the lower screen (x -128..128, y 2..198) go to the default handling.
		if (rx < -128 || rx > 128 || ry < 2 || ry > 198) {
			return super.method_25402(mouseX, mouseY, button);
		}
		// Checks run in priority order: ended, spectator, forfeit confirmation, then locked
		// commands. Each returns, so later controls never see the click.
		if (ended) {
			// Continue is ignored while a send is still in progress.
			if (!sending && inside(rx, ry, -50, 80, 100, 35)) continueAfterBattle();
			return true;
		}
		if (spectator) {
			if (inside(rx, ry, -55, 150, 110, 34)) closeToParent();
			return true;
		}
		if (confirmForfeit) {
			if (inside(rx, ry, -112, 75, 104, 37)) confirmForfeit = false;
			else if (inside(rx, ry, 8, 75, 104, 37)) sendForfeit();
			return true;
		}
		// With no request, or while commands are locked, only the forfeit button reacts.
		if (request == null || commandsLocked(sending, presentationBusy())) {
			if (inside(rx, ry, -55, 150, 110, 34)) confirmForfeit = true;
			return true;
		}
		if (request.has("teamPreview") && request.get("teamPreview").getAsBoolean()) {
			// Team preview uses a two-click swap. The first click marks a position and the second
			// swaps it with the marked one and clears the mark. Hit boxes use two columns, 36
			// units per row.
			for (int position = 0; position < teamPreviewOrder.size(); position++) {
				int x = position % 2 == 0 ? -112 : 4;
				int y = 28 + (position / 2) * 36;
				if (inside(rx, ry, x, y, 108, 30)) {
					if (teamPreviewSwap < 0) teamPreviewSwap = position;
					else {
						tryTeamPreviewSwap(teamPreviewSwap, position);
						teamPreviewSwap = -1;
					}
					return true;
				}
			}
			if (inside(rx, ry, -60, 155, 120, 32)) confirmTeamPreview();
			return true;
		}
		// A pending target choice takes over the click whatever DS menu is open.
		if (pendingTargetChoice != null || dsMenu == DsMenu.TARGET) { clickDsTarget(rx, ry); return true; }
		switch (dsMenu) {
			case MAIN -> {
				if (inside(rx, ry, -90, 25, 180, 70)) dsMenu = DsMenu.MOVES;
				else if (inside(rx, ry, -95, 110, 85, 40)) dsMenu = DsMenu.TEAM;
				else if (pokeAdventure && inside(rx, ry, 10, 110, 85, 40)) dsMenu = DsMenu.BAG;
				else if (inside(rx, ry, -40, 160, 80, 25)) confirmForfeit = true;
			}
			case MOVES -> clickDsMove(rx, ry);
			case TEAM -> clickDsTeam(rx, ry);
			case BAG -> clickDsBag(rx, ry);
			case TARGET -> clickDsTarget(rx, ry);
		}
		return true;
	}

	@Override
	public boolean method_25403(double mouseX, double mouseY, int button, double deltaX, double deltaY) {
		// While a slider is being dragged, only the horizontal position is used.
		if (button == 0 && audioDraggingSlider != 0) {
			double rx = (mouseX - field_22789 / 2.0) / dsScale();
			updateAudioSlider(rx);
			return true;
		}
		return super.method_25403(mouseX, mouseY, button, deltaX, deltaY);
	}

	@Override
	public boolean method_25406(double mouseX, double mouseY, int button) {
		if (button == 0 && audioDraggingSlider != 0) {
			// The audio config is saved once on release, not on every drag step.
			audioDraggingSlider = 0;
			saveAudioConfig();
			return true;
		}
		return super.method_25406(mouseX, mouseY, button);
	}


	private enum DsMenu { MAIN, MOVES, TEAM, BAG, TARGET }
	private DsMenu dsMenu = DsMenu.MAIN; private boolean wildEncounter;
	private int adventureIntroTicks;
	private int audioDraggingSlider;

}
