/*
 * Shows a group story scene's text in the player's language and sends one acknowledgement to
 * /groups/scene/ack through the Continue button, Enter, space or E. The screen stays open until
 * the scene polled by PokeAdventureGroupClient changes id or disappears, and then returns to the
 * parent. A status line shows either a retry message or that other players are still reading.
 */
package net.velneza.pokeadventure;

import com.google.gson.JsonObject;

import net.velneza.util.LanguageUtil;
import net.minecraft.class_2561;
import net.minecraft.class_332;
import net.minecraft.class_437;
import net.minecraft.class_5481;

public final class PokeAdventureGroupStoryScreen extends PokeAdventureMenuScreen {
  private final class_437 parent;
  private final JsonObject scene;
  /**
   * Starts from the server's read flag, so an already acknowledged scene only shows the waiting
   * message.
   */
  private boolean read;
  /**
   * True while the acknowledgement request is in flight.
   */
  private boolean busy;
  /**
   * Pixel offset of the text, kept within 0–2 000.
   */
  private int scroll;
  private String error = "";

  public PokeAdventureGroupStoryScreen(class_437 parent, JsonObject scene) {
    super(class_2561.method_43470("Onyx"));
    this.parent = parent;
    this.scene = scene;
    this.read = scene.get("read").getAsBoolean();
  }

  protected void initContent() {
    method_37063(PokeAdventureMenuChrome.button(field_22793,
        PokeAdventureMenuChrome.tr("Continuer", "Continue"), field_22789 - 186, field_22790 - 82, 150, 30, this::acknowledge));
  }

  /**
   * Ignored once read or while a request is in flight, so at most one acknowledgement is pending
   * at a time.
   */
  private void acknowledge() {
    if (read || busy) {
      return;
    }
    JsonObject body = new JsonObject();
    body.addProperty("scene_id", scene.get("id").getAsString());
    busy = true;
    // On success, refreshSoon makes the next tick poll, which brings in the next scene or clears
    // this one.
    PokeAdventureHttp.json("/groups/scene/ack", body).thenAccept(result -> {
      if (field_22787 != null) {
        field_22787.execute(() -> {
          busy = false;
          read = true;
          PokeAdventureGroupClient.refreshSoon();
        });
      }
    }).exceptionally(failure -> {
      if (field_22787 != null) {
        field_22787.execute(() -> {
          busy = false;
          error = PokeAdventureMenuChrome.tr("Réessayez pour continuer.", "Retry to continue.");
        });
      }
      return null;
    });
  }

  public void method_25393() {
    // Return to the parent once the server no longer shows this scene.
    JsonObject current = PokeAdventureGroupClient.scene();
    // A null scene or a different id means the server has moved on.
    if (current == null || !PokeAdventureGroupClient.text(scene, "id")
        .equals(PokeAdventureGroupClient.text(current, "id"))) {
      field_22787.method_1507(parent);
    }
  }

  protected void renderContent(class_332 context, int mouseX, int mouseY, float delta) {
    // The status line shows the error first, then the waiting message once read, otherwise
    // nothing.
    PokeAdventureMenuChrome.frame(context, field_22793, field_22789, field_22790, "ONYX",
        !error.isBlank() ? error : read
            ? PokeAdventureMenuChrome.tr("En attente des autres joueurs…", "Waiting for the other players…")
            : "");
    JsonObject text = scene.getAsJsonObject("content").getAsJsonObject("text");
    String message = PokeAdventureGroupClient.text(text, LanguageUtil.isEnglish() ? "en" : "fr");
    clip(context, 32, 68, field_22789 - 32, field_22790 - 108);
    int y = 76 - scroll;
    for (class_5481 line : field_22793.method_1728(class_2561.method_43470(message), field_22789 - 80)) {
      context.method_51430(field_22793, line, 40, y, 0xFF304F60, false);
      y += 16;
    }
    context.method_44380();
    super.renderContent(context, mouseX, mouseY, delta);
  }

  protected boolean scrollContent(double mouseX, double mouseY, double horizontal, double vertical) {
    // Each wheel step moves 20 px. Example: scroll 30 with vertical 1.0 gives 10; the 2 000
    // ceiling does not depend on text length.
    scroll = Math.max(0, Math.min(2_000, scroll - (int) (vertical * 20.0)));
    return true;
  }

  public boolean method_25404(int key, int scan, int modifiers) {
    // Enter, space and E acknowledge the scene.
    if (key == 257 || key == 32 || key == 69) {
      acknowledge();
      return true;
    }
    return super.method_25404(key, scan, modifiers);
  }

  public boolean method_25422() { return false; }
  public void method_25420(class_332 context, int mouseX, int mouseY, float delta) {}
}
