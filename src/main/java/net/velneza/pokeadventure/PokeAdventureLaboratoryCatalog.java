/*
 * Keeps one copy of the laboratory catalogue JSON, tagged with the context it arrived in: backend
 * URL, authenticated player UUID and HTTP generation joined by "|". accept stores a deep copy and
 * stamps the current context. Readers go through current, which returns null once any part of the
 * context differs, so stale data behaves like data not yet loaded. Each lookup catches runtime
 * exceptions from a null catalogue or missing keys and returns a fallback: a loading label, a cost
 * of Integer.MAX_VALUE for both values, or a duration of 0.
 */
package net.velneza.pokeadventure;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import net.velneza.client.session.SessionManager;
import net.velneza.config.VelneZaConfig;
import net.velneza.util.LanguageUtil;

/** Catalogue du laboratoire, valable uniquement pour le backend, le joueur et la génération HTTP courants. */
public final class PokeAdventureLaboratoryCatalog {
  /**
   * Both fields are volatile for lock-free reads; accept is synchronized so the data and owner are
   * written together.
   */
  private static volatile JsonObject catalogue;
  private static volatile String owner = "";

  private PokeAdventureLaboratoryCatalog() {}

  private static String context() {
    return VelneZaConfig.getResolvedBackendUrl() + "|"
        + SessionManager.getAuthenticatedPlayerUuid() + "|" + PokeAdventureHttp.generation();
  }

  public static synchronized void accept(JsonObject value) {
    catalogue = value.deepCopy();
    owner = context();
  }

  private static JsonObject current() {
    // A change of backend, player or generation makes current return null until accept is called
    // again.
    return owner.equals(context()) ? catalogue : null;
  }

  public static String effect(String key, int level) {
    try {
      return current().getAsJsonObject("machines").getAsJsonObject(key)
          .getAsJsonObject("effects").getAsJsonObject(Integer.toString(level))
          .get(LanguageUtil.isEnglish() ? "en" : "fr").getAsString();
    } catch (RuntimeException pending) {
      return LanguageUtil.isEnglish() ? "Loading…" : "Chargement…";
    }
  }

  /**
   * Paths are machines.key.costs.tier, repairs.key, or section.tier for any other section. The
   * node is either an object or a two-element array read as its two numbers.
   */
  public static PokeAdventureUi.MachineCost cost(String section, String key, int tier) {
    JsonObject data = current();
    try {
      if (data == null) throw new IllegalStateException("catalogue_pending");
      JsonElement node;
      if (section.equals("machines"))
        node = data.getAsJsonObject(section).getAsJsonObject(key).getAsJsonObject("costs")
            .get(Integer.toString(tier));
      else if (section.equals("repairs")) node = data.getAsJsonObject(section).get(key);
      else node = data.getAsJsonObject(section).get(Integer.toString(tier));
      if (node.isJsonObject()) return PokeAdventureUi.MachineCost.of(node.getAsJsonObject());
      JsonArray values = node.getAsJsonArray();
      return new PokeAdventureUi.MachineCost(values.get(0).getAsInt(), values.get(1).getAsInt());
    } catch (RuntimeException absent) {
      // The fallback cost uses Integer.MAX_VALUE for both values.
      return new PokeAdventureUi.MachineCost(Integer.MAX_VALUE, Integer.MAX_VALUE);
    }
  }

  public static PokeAdventureUi.MachineCost fieldPlotCost(int plot) {
    JsonObject data = current();
    try {
      return PokeAdventureUi.MachineCost.of(data.getAsJsonObject("field_plots")
          .getAsJsonObject(Integer.toString(plot)).getAsJsonObject("cost"));
    } catch (RuntimeException absent) {
      return new PokeAdventureUi.MachineCost(Integer.MAX_VALUE, Integer.MAX_VALUE);
    }
  }

  public static int fieldPlotDuration(int plot) {
    try {
      return current().getAsJsonObject("field_plots").getAsJsonObject(Integer.toString(plot))
          .get("duration_seconds").getAsInt();
    } catch (RuntimeException absent) {
      // The duration falls back to 0 when the catalogue or the plot entry is absent.
      return 0;
    }
  }
}
