/*
 * Runs the departure animation for a travelling trip: a reel of zone cards slides past a centre
 * marker, timed from the trip's starts_at against the estimated server time. When the fade reaches
 * full black and the group is OPEN, it opens the safari screen with the trip's session. Filler
 * card names come from a random generator seeded by the trip id, and card 42 always carries the
 * destination name.
 */
package net.velneza.pokeadventure;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.util.Random;

import net.velneza.client.phone.rendering.ModernRenderer;
import net.velneza.client.session.SessionManager;
import net.velneza.util.LanguageUtil;
import net.minecraft.class_2561;
import net.minecraft.class_332;
import net.minecraft.class_437;
import net.minecraft.class_5481;

public final class PokeAdventureGroupDepartureScreen extends class_437 {
  private final class_437 parent;
  private final JsonObject trip;
  private final JsonObject session;
  /**
   * Set once a frame has been drawn at full fade; the tick waits for it before switching screens.
   */
  private boolean blackRendered;

  public PokeAdventureGroupDepartureScreen(class_437 parent, JsonObject trip) {
    super(class_2561.method_43470("Téléporteur Onyx"));
    this.parent = parent;
    this.trip = trip;
    this.session = trip.getAsJsonObject("session");
  }

  /**
   * Ticks since the trip started, at 50 ms each and clamped at 0 before the start. Example: 1 000
   * ms after starts_at gives 20.0.
   */
  private double tickTime() {
    return Math.max(0, (PokeAdventureGroupClient.serverNow() - trip.get("starts_at").getAsLong()) / 50.0);
  }

  /**
   * While hostMissing is true, the switch is held back even after the black frame.
   */
  public void method_25393() {
    // Switch to the safari once the fade to black has been fully shown.
    if (blackRendered && field_22787 != null && !PokeAdventureGroupClient.hostMissing()) {
      field_22787.method_1507(new PokeAdventureSafariScreen(
          parent, SessionManager.getAuthenticatedPlayerUuid(), session));
    }
  }

  public void method_25394(class_332 context, int mouseX, int mouseY, float delta) {
    context.method_25294(0, 0, field_22789, field_22790, 0xFF102132);
    context.method_27534(field_22793, field_22785, field_22789 / 2, 28, 0xFFFFD976);
    double tick = tickTime();
    double offset = PokeAdventureTravelAnimation.offset(tick);
    // Card width is a quarter of the screen width, clamped to 76–130. Example: width 400 gives
    // 100.
    int card = Math.max(76, Math.min(130, field_22789 / 4));
    int center = field_22790 / 2;
    context.method_44379(8, center - 52, field_22789 - 8, center + 52);
    // Seeding with the trip id's hash makes the filler names identical on every frame, so cards do
    // not flicker.
    Random random = new Random(PokeAdventureGroupClient.text(trip, "id").hashCode());
    for (int i = 0; i < 49; i++) {
      // offset is the reel position measured in cards, and card i is centred when offset equals i.
      // Example: width 400, card 100, offset 42 gives card 42 x = 200 − 50 = 150.
      int x = (int) Math.round(field_22789 / 2 + (i - offset) * card - card / 2);
      // This draw happens on every card, even when definitions replace the name, which keeps the
      // random sequence fixed from frame to frame.
      String name = "Zone " + (random.nextInt(10) + 1);
      if (trip.has("definitions") && !trip.getAsJsonArray("definitions").isEmpty()) {
        JsonArray definitions = trip.getAsJsonArray("definitions");
        JsonObject definition = definitions.get(random.nextInt(definitions.size())).getAsJsonObject();
        name = PokeAdventureGroupClient.text(definition,
            LanguageUtil.isEnglish() ? "name_en" : "name_fr");
      }
      // Card 42 is where the reel stops: the actual destination.
      if (i == 42) {
        name = PokeAdventureGroupClient.text(session,
            LanguageUtil.isEnglish() ? "name_en" : "name_fr");
      }
      ModernRenderer.drawRoundedRectWithBorder(
          context, x + 3, center - 44, card - 6, 88, 7,
          i == 42 ? 0xFF386C75 : 0xFF294456, 0xFFD4BB67, 2);
      int y = center - 12;
      for (class_5481 line : field_22793.method_1728(class_2561.method_43470(name), card - 18)) {
        context.method_51430(field_22793, line, x + 10, y, 0xFFEAF1F3, false);
        y += 12;
      }
    }
    context.method_44380();
    context.method_25294(field_22789 / 2 - 1, center - 48, field_22789 / 2 + 2, center + 48, 0xFFF4D57A);
    int fade = PokeAdventureTravelAnimation.fade(tick);
    // The fade value goes into the alpha byte of a black overlay; 255 is fully opaque.
    context.method_25294(0, 0, field_22789, field_22790, fade << 24);
    if (fade == 255) {
      blackRendered = true;
    }
    // Shown while the group reports waiting_for_host.
    if (PokeAdventureGroupClient.waitingHost()) {
      context.method_25300(
          field_22793, PokeAdventureMenuChrome.tr(
              "En attente de l’hôte…", "Waiting for the host…"), field_22789 / 2, field_22790 - 28, 0xFFFFFFFF);
    }
  }

  public boolean method_25422() { return false; }
  public boolean method_25421() { return false; }
  public void method_25420(class_332 context, int mouseX, int mouseY, float delta) {}
}
