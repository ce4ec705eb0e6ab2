/*
 * Shows a modal form for creating a new auction lot or editing an existing one, drawn over the
 * screen that opened it. Initialisation fills seven text fields from the existing lot, or from the
 * session defaults when there is none, and adds Cancel and Save buttons. Saving parses the numeric
 * fields and builds a JSON body, then sends it through AuctionApi as either a new lot or an
 * update. On success the house is refreshed before the manage screen opens; on failure the error
 * text is shown. Rendering recomputes the same layout and previews the typed prices on every
 * frame.
 */
package net.velneza.auction;

import com.google.gson.JsonObject;

import java.util.Locale;
import java.util.function.Consumer;

import net.velneza.client.gui.LeagueButton;
import net.velneza.client.gui.LeagueUI;
import net.velneza.util.LanguageUtil;
import net.minecraft.class_2561;
import net.minecraft.class_332;
import net.minecraft.class_342;
import net.minecraft.class_437;

public final class AuctionLotEditorScreen extends class_437 {
	private final AuctionState.AuctionSession session;
	/**
	 * Null means create mode; this choice drives the prefilled values, the save button label,
	 * which API call is made and which version key is sent.
	 */
	private final AuctionState.AuctionLot existing;
	private final class_437 parent;
	private class_342 titleFr;
	private class_342 titleEn;
	private class_342 descFr;
	private class_342 descEn;
	private class_342 startPrice;
	private class_342 increment;
	private class_342 duration;
	/**
	 * Stays empty until a number fails to parse or the server reports an error; it is drawn only
	 * when not blank.
	 */
	private String status = "";
	/**
	 * Blocks repeat saves while a request is in flight; only the response callback clears it.
	 */
	private boolean pending;

	public AuctionLotEditorScreen(AuctionState.AuctionSession session, AuctionState.AuctionLot existing, class_437 parent) {
		super(class_2561.method_43470(LanguageUtil.isEnglish() ? "Auction lot" : "Lot d’enchère"));
		this.session = session;
		this.existing = existing;
		this.parent = parent;
	}

	@Override
	protected void method_25426() {
		boolean en = LanguageUtil.isEnglish();
		// The same box maths is repeated in method_25394, so both must change together. For an
		// 800x480 screen, w=560, h=340, x=120, y=70.
		int w = Math.min(560, field_22789 - 24);
		int h = Math.min(340, field_22790 - 20);
		int x = (field_22789 - w) / 2;
		int y = (field_22790 - h) / 2;
		// Half-width fields are w/2-27 wide: with w=560 the left field spans x+18..x+271 and the
		// right one x+289..x+542, leaving an 18px gap and an 18px margin.
		titleFr = field(x + 18, y + 59, w / 2 - 27, existing == null ? "" : existing.titleFr(), "Titre FR");
		titleEn = field(x + w / 2 + 9, y + 59, w / 2 - 27, existing == null ? "" : existing.titleEn(), "Title EN");
		descFr = field(x + 18, y + 108, w / 2 - 27, existing == null ? "" : existing.descriptionFr(), "Description FR");
		descEn = field(x + w / 2 + 9, y + 108, w / 2 - 27, existing == null ? "" : existing.descriptionEn(), "Description EN");
		startPrice = field(x + 18, y + 169, 120, AuctionManager.formatPokedollar(existing == null ? session.defaults().startPricePokedollar() : existing.startPricePokedollar()), "P$");
		increment = field(x + 148, y + 169, 120, AuctionManager.formatPokedollar(existing == null ? session.defaults().minIncrementPokedollar() : existing.minIncrementPokedollar()), "P$");
		duration = field(x + 278, y + 169, 120, Integer.toString(existing == null ? session.defaults().durationSeconds() : existing.durationSeconds()), "seconds");
		method_37063(new LeagueButton(x + 18, y + h - 34, 100, 20, class_2561.method_43470(en ? "Cancel" : "Annuler"), b -> field_22787.method_1507(parent), 2));
		method_37063(new LeagueButton(x + w - 132, y + h - 34, 114, 20, class_2561.method_43470(existing == null ? (en ? "Create lot" : "Créer le lot") : (en ? "Save lot" : "Enregistrer")), b -> save()));
	}

	private class_342 field(int x, int y, int w, String value, String placeholder) {
		class_342 field = new class_342(this.field_22793, x, y, w, 20, class_2561.method_43470(placeholder));
		// A placeholder containing "description" (case-insensitive) gets 2000 here; all other
		// fields get 160.
		field.method_1880(placeholder.toLowerCase(Locale.ROOT).contains("description") ? 2000 : 160);
		field.method_1852(value);
		field.method_47404(class_2561.method_43470(placeholder));
		method_37063(field);
		return field;
	}

	private void save() {
		if (pending) return;
		JsonObject body = new JsonObject();
		body.addProperty("title_fr", titleFr.method_1882());
		body.addProperty("title_en", titleEn.method_1882());
		body.addProperty("description_fr", descFr.method_1882());
		body.addProperty("description_en", descEn.method_1882());
		try {
			// Spaces are stripped so a value like "1 500" parses as 1500; the duration below is
			// parsed as typed, so any space in it fails.
			body.addProperty("start_price_pokedollar", Long.parseLong(startPrice.method_1882().replace(" ", "")));
			body.addProperty("min_increment_pokedollar", Long.parseLong(increment.method_1882().replace(" ", "")));
			body.addProperty("duration_seconds", Integer.parseInt(duration.method_1882()));
		} catch (NumberFormatException error) {
			status = "§c" + (LanguageUtil.isEnglish() ? "Invalid numeric value." : "Valeur numérique invalide.");
			return;
		}
		pending = true;
		Consumer<JsonObject> callback = response -> {
			pending = false;
			if (AuctionManager.success(response)) {
				// The manage screen opens only after the house refresh completes; the refreshed
				// data passed in is not used here.
				AuctionManager.refreshManagedHouse(session.houseId(), raw -> field_22787.method_1507(new AuctionManageScreen(session.houseId())));
			} else {
				status = AuctionManager.errorText(string(response, "error"));
			}
		};
		// A new lot sends the session's state version as expected_revision, while an edit sends
		// the lot's own revision.
		if (existing == null) {
			body.addProperty("expected_revision", session.stateVersion());
			AuctionApi.addLot(session.sessionId(), body, callback);
		} else {
			body.addProperty("revision", existing.revision());
			AuctionApi.updateLot(existing.lotId(), body, callback);
		}
	}

	@Override
	public void method_25394(class_332 context, int mouseX, int mouseY, float delta) {
		// Parent is drawn behind the overlay with an off-screen mouse so it shows no hover state
		if (parent != null) parent.method_25394(context, -999, -999, delta);
		LeagueUI.scrim(context, field_22789, field_22790);
		boolean en = LanguageUtil.isEnglish();
		int w = Math.min(560, field_22789 - 24);
		int h = Math.min(340, field_22790 - 20);
		int x = (field_22789 - w) / 2;
		int y = (field_22790 - h) / 2;
		LeagueUI.panel(context, x, y, w, h, 1f);
		LeagueUI.header(context, field_22793, x, y, w, en ? "AUCTION LOT" : "LOT D’ENCHÈRE", en ? "One to five assets may be attached" : "Un à cinq actifs peuvent être joints", 1f);
		context.method_51433(field_22793, "§7" + (en ? "Titles" : "Titres"), x + 18, y + 48, -1, false);
		context.method_51433(field_22793, "§7Descriptions", x + 18, y + 97, -1, false);
		context.method_51433(field_22793, "§7" + (en ? "Start price (P$)" : "Prix de départ (P$)"), x + 18, y + 157, -1, false);
		context.method_51433(field_22793, "§7" + (en ? "Minimum increment (P$)" : "Incrément minimum (P$)"), x + 148, y + 157, -1, false);
		context.method_51433(field_22793, "§7" + (en ? "Duration (seconds)" : "Durée (secondes)"), x + 278, y + 157, -1, false);
		AuctionState state = AuctionManager.get(session.houseId());
		// Parsed on every frame; text that does not parse previews as 0 rather than raising an
		// error.
		double startP = parsePokedollar(startPrice);
		double incrementP = parsePokedollar(increment);
		context.method_51433(field_22793, "§8" + AuctionManager.formatPrice(startP, AuctionManager.estimateLwc(state, startP), true) + "  •  +" + AuctionManager.formatPrice(incrementP, AuctionManager.estimateLwc(state, incrementP), true), x + 18, y + 197, -1, false);
		if (!status.isBlank()) context.method_51439(field_22793, class_2561.method_43470(status), x + 18, y + h - 60, -1, false);
		// Called last so that the fields and buttons draw above the labels.
		super.method_25394(context, mouseX, mouseY, delta);
	}

	@Override
	public void method_25420(class_332 context, int mouseX, int mouseY, float delta) { }

	@Override public boolean method_25421() { return false; }
	/**
	 * Returns an empty string when the key is absent, the value is not a string-like primitive, or
	 * any other exception occurs.
	 */
	private static String string(JsonObject value, String key) { try { return value.get(key).getAsString(); } catch (Exception ignored) { return ""; } }
	/**
	 * Gives the whole amount as a double, or 0 for empty or malformed input.
	 */
	private static double parsePokedollar(class_342 field) { try { return Long.parseLong(field.method_1882().trim().replace(" ", "")); } catch (Exception ignored) { return 0; } }
}
