/*
 * Shows the localized text of a travel effect in a clipped, scrollable area. It builds one button
 * per entry of the effect's "choices" array, or a single continue button when there are none. A
 * choice button passes the parent to method_1507 before calling onChoice, so the callback runs
 * after the parent has been handed back. The title comes from the effect's "kind", and a true
 * "completed" flag adds a status line.
 */
package net.velneza.pokeadventure;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.function.Consumer;

import net.velneza.util.LanguageUtil;
import net.minecraft.class_2561;
import net.minecraft.class_332;
import net.minecraft.class_437;
import net.minecraft.class_5481;

/**
 * Dialogue or trial met on an expedition (the effect of /travel/interact): its text, and one
 * button per choice. A choice returns to the parent and hands its id to onChoice; closing without
 * a choice (a completed one has none) only returns to the parent.
 */
public final class PokeAdventureConversationScreen extends PokeAdventureMenuScreen {
  private final class_437 parent;
  private final JsonObject effect;
  private final Consumer<String> onChoice;
  private int scroll;

  public PokeAdventureConversationScreen(class_437 parent, JsonObject effect, Consumer<String> onChoice) {
    // Any kind other than "TRIAL", including a missing one, gets the DIALOGUE title.
    super(class_2561.method_43470("TRIAL".equals(PokeAdventureUi.getString(effect, "kind"))
        ? PokeAdventureMenuChrome.tr("ÉPREUVE", "TRIAL") : "DIALOGUE"));
    this.parent = parent;
    this.effect = effect;
    this.onChoice = onChoice;
  }

  /** A plain string, or an object with "fr" and "en" texts. */
  private static String localized(JsonElement value) {
    if (value == null || value.isJsonNull()) return "";
    if (value.isJsonPrimitive()) return value.getAsString();
    // Arrays and other non-object values give an empty string.
    if (!value.isJsonObject()) return "";
    return PokeAdventureUi.getString(value.getAsJsonObject(), LanguageUtil.isEnglish() ? "en" : "fr");
  }

  private JsonArray choices() {
    // A missing or non-array "choices" gives a new empty array, so callers never need to check for
    // null.
    return effect.has("choices") && effect.get("choices").isJsonArray() ? effect.getAsJsonArray("choices") : new JsonArray();
  }

  @Override
  protected void initContent() {
    super.initContent();
    JsonArray choices = choices();
    // Choices are stacked above the footer, the first one at the top.
    int y = field_22790 - 82 - (choices.size() - 1) * 26;
    for (JsonElement element : choices) {
      // A choice may be a bare string, used as both id and label, or an object with "id" and an
      // optional localized "label"; a blank label falls back to the id.
      String id = element.isJsonObject() ? PokeAdventureUi.getString(element.getAsJsonObject(), "id") : element.getAsString();
      String label = element.isJsonObject() ? localized(element.getAsJsonObject().get("label")) : id;
      method_37063(PokeAdventureMenuChrome.button(field_22793, label.isBlank() ? id : label,
          40, y, field_22789 - 80, 22, () -> choose(id)));
      y += 26;
    }
    if (choices.isEmpty()) {
      method_37063(PokeAdventureMenuChrome.button(field_22793, PokeAdventureMenuChrome.tr("Continuer", "Continue"),
          field_22789 - 186, field_22790 - 82, 150, 22, this::method_25419));
    }
  }

  private void choose(String id) {
    if (field_22787 != null) field_22787.method_1507(parent);
    // onChoice runs even when field_22787 is null.
    onChoice.accept(id);
  }

  @Override
  public void method_25419() {
    if (field_22787 != null) field_22787.method_1507(parent);
  }

  @Override
  protected void renderContent(class_332 context, int mouseX, int mouseY, float delta) {
    PokeAdventureMenuChrome.frame(context, field_22793, field_22789, field_22790, field_22785.getString(),
        PokeAdventureUi.getBool(effect, "completed") ? PokeAdventureMenuChrome.tr("Déjà terminé", "Already completed") : "");
    // The text area ends 90 px above the bottom and rises by the same 26 px per extra choice as
    // the buttons, so the text doesn't run under them.
    int bottom = field_22790 - 90 - Math.max(0, choices().size() - 1) * 26;
    clip(context, 32, 60, field_22789 - 32, bottom);
    int y = 68 - scroll;
    // Text wraps at field_22789 − 80 px, and each wrapped line takes 14 px.
    for (class_5481 line : field_22793.method_1728(class_2561.method_43470(localized(effect.get("text"))), field_22789 - 80)) {
      context.method_51430(field_22793, line, 40, y, 0xFF304F60, false);
      y += 14;
    }
    context.method_44380();
    super.renderContent(context, mouseX, mouseY, delta);
  }

  @Override
  protected boolean scrollContent(double mouseX, double mouseY, double horizontal, double vertical) {
    // The upper limit is a fixed 2,000 px rather than one derived from the text height, and one
    // notch moves 20 px.
    scroll = Math.max(0, Math.min(2_000, scroll - (int) (vertical * 20.0)));
    return true;
  }
}
