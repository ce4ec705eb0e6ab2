/*
 * Shows a paged list on the left and a detail panel on the right for one of three modes: the
 * market, a Pokémon's evolutions, or the campaign journal. One HTTP load stores its JSON in view.
 * refilter copies the mode's array into rows, filtered by category in the market, and rebuild
 * recreates the widgets from rows, page and selected. Buying or evolving opens a confirmation
 * dialog that stores a PendingAction, which the next tick sends before reloading. busy lets only
 * one request run at a time, and sequence drops replies that arrive after a newer request or after
 * the screen is removed.
 */
package net.velneza.pokeadventure;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.UUID;
import java.util.function.Consumer;

import net.velneza.arena.gui.ArenaClientBattleScreen;
import net.velneza.client.phone.rendering.ModernRenderer;
import net.velneza.util.LanguageUtil;
import net.minecraft.class_1792;
import net.minecraft.class_1799;
import net.minecraft.class_2561;
import net.minecraft.class_2960;
import net.minecraft.class_332;
import net.minecraft.class_410;
import net.minecraft.class_4185;
import net.minecraft.class_437;
import net.minecraft.class_5481;
import net.minecraft.class_7923;

public final class PokeAdventureJournalScreen extends PokeAdventureRefreshScreen {
  private final class_437 parent;
  private final String mode, pokemonId;
  private final List<JsonObject> rows = new ArrayList<>();
  private JsonObject view;
  /**
   * selected indexes rows, with -1 meaning no selection. sequence numbers requests so late replies
   * can be recognised. detailHeight is measured during render and bounds detailScroll.
   */
  private int page, selected = -1, sequence, quantity = 1, detailScroll, detailHeight;
  private String category = "ITEMS", status = "";
  /**
   * Sent as request_id. It is replaced whenever the selection or quantity changes and after each
   * successful action, so confirming the same unchanged choice twice reuses the same id.
   */
  private String operationId = UUID.randomUUID().toString();
  private boolean busy;
  /**
   * Written by the confirmation callback and consumed by the tick method, which sends at most one
   * action per tick.
   */
  private PendingAction pendingAction;

  public PokeAdventureJournalScreen(class_437 parent, String mode, String pokemonId) {
    // Any mode other than market or evolution gets the journal title.
    super(class_2561.method_43470(tr(
        mode.equals("market") ? "POKÉMARKET" : mode.equals("evolution") ? "ÉVOLUTIONS" : "JOURNAL ONYX",
        mode.equals("market") ? "POKÉMARKET" : mode.equals("evolution") ? "EVOLUTIONS" : "ONYX JOURNAL")));
    this.parent = parent;
    this.mode = mode;
    this.pokemonId = pokemonId;
  }

  private static String tr(String fr, String en) {
    return LanguageUtil.isEnglish() ? en : fr;
  }

  /**
   * Returns an empty string when the object is null or lacks the current language key.
   */
  private static String localized(JsonObject value) {
    if (value == null) return "";
    String key = LanguageUtil.isEnglish() ? "en" : "fr";
    return value.has(key) ? value.get(key).getAsString() : "";
  }

  /**
   * One third of the width left after 66 pixels of margins, clamped to 140..230; a width of 600
   * gives (600-66)/3 = 178.
   */
  private int listW() {
    return Math.min(230, Math.max(140, (this.field_22789 - 66) / 3));
  }

  /**
   * Each row takes 32 pixels, and the market reserves 24 extra pixels for its tabs; a market
   * height of 300 gives (300-134)/32 = 5 rows. The floor of 1 keeps the page divisions elsewhere
   * from dividing by zero.
   */
  private int perPage() {
    int available = this.field_22790 - (mode.equals("market") ? 134 : 110);
    return Math.max(1, available / 32);
  }

  @Override
  protected void method_25426() {
    // Widgets are built from whatever rows already exist, then replaced when the load reply
    // arrives.
    rebuild();
    load();
  }

  private void load() {
    String path = mode.equals("market") ? "/market"
        : mode.equals("evolution") ? "/pokemon/" + pokemonId + "/evolutions" : "/campaign";
    request(path, null, json -> {
      this.view = json;
      refilter();
      rebuild();
    });
  }

  private void request(String path, JsonObject body, Consumer<JsonObject> done) {
    // A call made while another request is running is dropped without notice, including a refresh
    // press.
    if (busy) return;
    busy = true;
    status = tr("Chargement…", "Loading…");
    // The captured number lets only the latest request change state; removing the screen also
    // bumps sequence, so replies arriving afterwards are ignored.
    int seq = ++sequence;
    PokeAdventureHttp.json(path, body)
        .thenAccept(json -> {
          // The work is moved onto the client thread before any field is touched.
          if (field_22787 != null) field_22787.execute(() -> {
            if (seq != sequence) return;
            busy = false;
            status = "";
            // While another screen, such as the confirmation dialog, is shown, busy is still
            // cleared but done is skipped, so the reply's data is not applied.
            if (field_22787.field_1755 != this) return;
            done.accept(json);
          });
        })
        .exceptionally(error -> {
          if (field_22787 != null) field_22787.execute(() -> {
            if (seq != sequence) return;
            busy = false;
            // Unwraps the completion wrapper to show the underlying message; status stays in the
            // footer until the next request starts.
            Throwable cause = error.getCause() == null ? error : error.getCause();
            status = cause.getMessage() == null ? cause.toString() : cause.getMessage();
            rebuild();
          });
          return null;
        });
  }

  private void refilter() {
    rows.clear();
    if (view == null) return;
    JsonArray source = mode.equals("market") ? view.getAsJsonArray("items")
        : mode.equals("evolution") ? view.getAsJsonArray("evolutions")
            : view.getAsJsonObject("campaign").getAsJsonArray("journal");
    if (source != null) {
      for (JsonElement element : source) {
        JsonObject row = element.getAsJsonObject();
        // Market rows must carry a category string, because only rows matching the selected tab
        // are kept.
        if (mode.equals("market") && !category.equals(row.get("category").getAsString())) continue;
        rows.add(row);
      }
    }
    // Clamps page to the last page that still exists; 11 rows at 5 per page gives a last index of
    // (11-1)/5 = 2, and an empty list gives 0.
    page = Math.min(page, Math.max(0, (rows.size() - 1) / perPage()));
    // An index that is still in range is kept even if it now points to a different row.
    if (selected >= rows.size()) selected = -1;
  }

  /**
   * Falls back from the localized names, to to_species, to id, and finally to an empty string.
   */
  private String name(JsonObject row) {
    if (row.has("names")) {
      String label = localized(row.getAsJsonObject("names"));
      if (!label.isBlank()) return label;
    }

    if (row.has("to_species")) return row.get("to_species").getAsString();

    return row.has("id") ? row.get("id").getAsString() : "";
  }

  private void rebuild() {
    // Clears every widget so each rebuild starts from nothing.
    this.method_37067();
    int lw = listW();
    this.method_37063(PokeAdventureMenuChrome.button(this.field_22793,
        tr("Retour", "Back"), "back", this.field_22789 - 106, this.field_22790 - 34, 80, 22, this::method_25419));
    this.method_37063(PokeAdventureMenuChrome.button(this.field_22793,
        "↻", "refresh", this.field_22789 - 134, this.field_22790 - 34, 24, 22, this::load));
    if (mode.equals("market")) {
      String[] ids = {"ITEMS", "EVOLUTION", "TICKETS"};
      String[] labels = {
          tr("Objets", "Items"),
          tr("Évolutions", "Evolutions"), "Tickets"
      };
      // The three tabs share the list width with two 4-pixel gaps.
      int tabW = (lw - 8) / 3;
      for (int i = 0; i < 3; i++) {
        final String id = ids[i];
        this.method_37063(PokeAdventureMenuChrome.button(this.field_22793,
            labels[i], 26 + i * (tabW + 4), 56, tabW, 20, () -> {
              // Switching tabs resets the page and the selection before refiltering, so the clamp
              // in refilter starts from page 0.
              category = id;
              page = 0;
              selected = -1;
              refilter();
              rebuild();
            }));
      }
    }
    int listStartY = mode.equals("market") ? 82 : 56;
    int first = page * perPage();
    for (int i = 0; i < perPage() && first + i < rows.size(); i++) {
      int index = first + i;
      // Trims the label to the row width minus 24 pixels, leaving room for the selection marker.
      String label = this.field_22793.method_27523(name(rows.get(index)), lw - 24);
      // Captured when the button is built; every selection change calls rebuild, so this snapshot
      // stays current.
      boolean isChosen = selected == index;
      this.method_37063(new class_4185(26, listStartY + i * 32, lw, 28,
          class_2561.method_43470(label), press -> {
            selected = index;
            detailScroll = 0;
            // A new selection gets a fresh request id.
            operationId = UUID.randomUUID().toString();
            rebuild();
          }, supplier -> supplier.get()) {
        @Override
        protected void method_48579(class_332 g, int mx, int my, float partialTick) {
          boolean hovered = method_49606();
          int bg = isChosen ? -14130047 : hovered ? -14988958 : -15718600;
          int border = isChosen ? -208051 : hovered ? -13058568 : -14006176;
          ModernRenderer.drawRoundedRectWithBorder(g, method_46426(), method_46427(), method_25368(), method_25364(),
              5, bg, border, isChosen ? 2 : 1);
          if (isChosen) {
            g.method_51433(PokeAdventureJournalScreen.this.field_22793, "▶", method_46426() + 6, method_46427() + 10,
                -1096636, true);
          }
          g.method_51433(PokeAdventureJournalScreen.this.field_22793, method_25369().getString(),
              method_46426() + (isChosen ? 16 : 10), method_46427() + 10,
              isChosen ? 0xFFFFFFFF : -2563352, isChosen);
        }
      });
    }
    this.method_37063(PokeAdventureMenuChrome.button(this.field_22793,
        "<", 26, this.field_22790 - 34, 24, 22, () -> {
          page = Math.max(0, page - 1);
          rebuild();
        }));
    this.method_37063(PokeAdventureMenuChrome.button(this.field_22793,
        ">", 54, this.field_22790 - 34, 24, 22, () -> {
          // Stops at the last page; with 11 rows at 5 per page, page never exceeds 2.
          page = Math.min(Math.max(0, (rows.size() - 1) / perPage()), page + 1);
          rebuild();
        }));
    // Quantity and action buttons appear only in market and evolution modes, and only for an
    // in-range selection.
    if (selected >= 0 && selected < rows.size() && !mode.equals("journal")) {
      JsonObject row = rows.get(selected);
      int x = 26 + lw + 14;
      int w = Math.max(40, this.field_22789 - x - 26);
      if (mode.equals("market")) {
        this.method_37063(PokeAdventureMenuChrome.button(this.field_22793,
            "−", x, this.field_22790 - 60, 24, 22, () -> {
              quantity = Math.max(1, quantity - 1);
              operationId = UUID.randomUUID().toString();
              rebuild();
            }));
        this.method_37063(PokeAdventureMenuChrome.button(this.field_22793,
            "+", x + 28, this.field_22790 - 60, 24, 22, () -> {
              // Quantity stays within 1..99.
              quantity = Math.min(99, quantity + 1);
              operationId = UUID.randomUUID().toString();
              rebuild();
            }));
      }
      int actX = mode.equals("market") ? x + 58 : x;
      int actW = mode.equals("market") ? w - 58 : w;
      class_4185 action = PokeAdventureMenuChrome.button(this.field_22793,
          mode.equals("market") ? tr("Acheter", "Buy") : tr("Évoluer", "Evolve"),
          actX, this.field_22790 - 60, actW, 22, () -> confirm(row));
      // In the market the button is enabled only if the balance covers quantity × price, computed
      // in long; 3 × 1500 = 4500 needs a balance of at least 4500. In evolution mode it follows
      // can_evolve. This state is set only when rebuild runs, not every frame.
      action.field_22763 = !busy && (mode.equals("market")
          ? view != null && view.get("balance").getAsLong() >= (long) quantity * row.get("price").getAsLong()
          : row.has("can_evolve") && row.get("can_evolve").getAsBoolean());
      this.method_37063(action);
    }
  }

  private void confirm(JsonObject row) {
    if (busy || field_22787 == null)
      return;
    // Snapshots quantity and id now, so changes made after the dialog opens do not alter what was
    // confirmed.
    int confirmedQuantity = quantity;
    String confirmedOperation = operationId;
    // A non-empty assignments array switches the prompt to the unassign wording.
    boolean assigned = row.has("assignments") && row.getAsJsonArray("assignments").size() > 0;
    String description = name(row) + (mode.equals("market")
        ? " ×" + quantity + " — " + ((long) quantity * row.get("price").getAsLong()) + " P$"
        : assigned
            ? tr(" — désaffecter ce Pokémon du laboratoire ?",
                " — unassign this Pokémon from the laboratory?")
            : tr(" — confirmer l’évolution ?", " — confirm evolution?"));
    field_22787.method_1507(new class_410(yes -> {
      // Opening the dialog removed this screen, which bumped sequence and cleared busy. Showing
      // the screen again runs its init hook, which rebuilds and starts a reload.
      field_22787.method_1507(this);
      if (!yes)
        return;
      // The request itself is sent on the next tick.
      pendingAction = new PendingAction(row.deepCopy(), confirmedQuantity, confirmedOperation);
    }, this.field_22785, class_2561.method_43470(description)));
  }

  /**
   * The row is deep-copied so later refilters cannot change the confirmed data.
   */
  private record PendingAction(JsonObject row, int quantity, String requestId) {}

  @Override
  public void method_25393() {
    super.method_25393();
    // Waits while a request, such as the reload started when the dialog closed, is still running.
    if (pendingAction == null || busy)
      return;
    PendingAction confirmed = pendingAction;
    JsonObject row = confirmed.row();
    // Cleared before sending so the action goes out only once.
    pendingAction = null;
    JsonObject body = new JsonObject();
    body.addProperty("request_id", confirmed.requestId());
    String path;
    if (mode.equals("market")) {
      body.addProperty("item_id", row.get("id").getAsString());
      body.addProperty("quantity", confirmed.quantity());
      path = "/market/buy";
    } else {
      body.addProperty("rule_id", row.get("rule_id").getAsString());
      // Always true, because the dialog already asked about unassignment when assignments existed.
      body.addProperty("confirm_assignments", true);
      path = "/pokemon/" + pokemonId + "/evolve";
    }
    request(path, body, json -> {
      // A fresh id after success keeps the next purchase from reusing this request id.
      operationId = UUID.randomUUID().toString();
      load();
    });
  }

  @Override
  public void method_25394(class_332 g, int mx, int my, float partialTick) {
    String subtitle = mode.equals("market")
        ? tr("Boutique d'objets, soins et tickets", "Shop items, healing and tickets")
        : mode.equals("evolution")
            ? tr("Conditions et choix d'évolution Pokémon", "Pokémon evolution choices and requirements")
            : tr("Archives de l'aventure Sinnoh · Récits et souvenirs",
                "Sinnoh adventure archives · Stories and memories");
    PokeAdventureMenuChrome.frame(g, this.field_22793, this.field_22789, this.field_22790,
        this.field_22785.getString(), subtitle);
    PokeAdventureChatHelper.renderMiddleChatOverlay(g, field_22787, mx, my, partialTick);
    int lw = listW();
    int x = 26 + lw + 14;
    int w = Math.max(40, this.field_22789 - x - 26);
    int top = 56;
    // Leaves 68 pixels at the bottom for the action row when one is shown, otherwise 38.
    int bottom = this.field_22790 - (selected >= 0 && !mode.equals("journal") ? 68 : 38);
    ModernRenderer.drawRoundedRectWithBorder(g, x, top, w, Math.max(20, bottom - top),
        6, -301130196, -13282200, 1);
    // Clips drawing to the panel interior until the matching call after the detail loop.
    g.method_44379(x + 4, top + 4, x + w - 4, bottom - 4);
    // Content is shifted up by the scroll offset.
    int y = top + 8 - detailScroll;
    if (selected >= 0 && selected < rows.size()) {
      JsonObject row = rows.get(selected);
      List<String> details = new ArrayList<>();
      details.add(name(row));
      if (mode.equals("market")) {
        String itemId = row.get("id").getAsString();
        // Icon lookup tries a custom texture, then the cobblemon namespace, then minecraft. An
        // identifier that throws is ignored, and no icon is drawn.
        class_2960 customRes = PokeAdventureCollectionScreen
            .customResourceTexture(itemId);
        if (customRes != null) {
          g.method_25290(customRes, x + 10, y, 0.0F, 0.0F, 24, 24, 24, 24);
          y += 30;
        } else {
          try {
            Optional<class_1792> item = class_7923.field_41178
                .method_17966(class_2960.method_60655("cobblemon", itemId));
            if (item.isEmpty()) {
              item = class_7923.field_41178
                  .method_17966(class_2960.method_60655("minecraft", itemId));
            }
            if (item.isPresent()) {
              g.method_51427(new class_1799(item.get()), x + 10, y);
              y += 24;
            }
          } catch (Exception ignored) {
          }
        }
        details.add(row.get("price") + " P$ × " + quantity + " = "
            + ((long) quantity * row.get("price").getAsLong()) + " P$");
        details.add(tr("Possédé : ", "Owned: ") + (row.has("owned") ? row.get("owned").getAsString() : "0"));
        if (row.has("targets") && row.getAsJsonArray("targets").size() > 0) {
          details.add(tr("Compatibilité : ", "Compatibility: ") + row.get("targets"));
        }
      } else if (mode.equals("evolution")) {
        // Only the first word of to_species is used to look up the sprite.
        String species = row.get("to_species").getAsString().split(" ")[0];
        ArenaClientBattleScreen.SpriteInfo sprite = ArenaClientBattleScreen.getSpriteInfo(species, "front");
        if (sprite != null && sprite.height > 0) {
          // The sprite is at most 64 pixels, and smaller on narrow panels.
          int size = Math.min(64, w - 16);
          g.method_25293(sprite.id, x + 10, y, size, size, 0.0F, 0.0F, sprite.height, sprite.height,
              sprite.width, sprite.height);
          y += size + 6;
        }
        if (row.has("requirements")) {
          for (JsonElement req : row.getAsJsonArray("requirements")) {
            details.add(requirementLabel(req.getAsJsonObject()));
          }
        }
        if (row.has("items")) {
          for (JsonElement item : row.getAsJsonArray("items")) {
            JsonObject needed = item.getAsJsonObject();
            details.add(needed.get("item_key").getAsString() + " : "
                + needed.get("owned") + " / " + needed.get("quantity"));
          }
        }
        if (row.has("missing") && row.getAsJsonArray("missing").size() > 0) {
          details.add(tr("Conditions manquantes :", "Missing requirements:"));
          for (JsonElement missing : row.getAsJsonArray("missing")) {
            details.add("• " + missing.getAsString().replace('_', ' '));
          }
        }
      } else if (row.has("text")) {
        details.add(localized(row.getAsJsonObject("text")));
      }
      // The first line, the name, uses the highlight colour. Wrapped lines take 11 pixels each,
      // plus 6 pixels between entries.
      for (int i = 0; i < details.size(); i++) {
        String line = details.get(i);
        int color = i == 0 ? -208051 : -1906448;
        for (class_5481 wrapped : this.field_22793.method_1728(
            class_2561.method_43470(line), Math.max(20, w - 24))) {
          g.method_51430(this.field_22793, wrapped, x + 10, y, color, false);
          y += 11;
        }
        y += 6;
      }
    } else {
      g.method_51433(this.field_22793, tr("Sélectionnez une entrée dans la liste", "Select an entry from the list"),
          x + 10, y, -9336680, false);
    }
    // Content height without the scroll offset, used to bound detailScroll when scrolling.
    detailHeight = Math.max(0, y + detailScroll - (top + 8));
    g.method_44380();
    // A non-blank status takes priority. Otherwise the market shows the balance and the other
    // modes show the page count; 11 rows at 5 per page gives (11+4)/5 = 3, so "1 / 3".
    String footer = status.isBlank()
        ? (mode.equals("market") && view != null
            ? tr("Solde : ", "Balance: ") + view.get("balance") + " P$"
            : (page + 1) + " / " + Math.max(1, (rows.size() + perPage() - 1) / perPage()))
        : status;
    g.method_51433(this.field_22793, footer, 86, this.field_22790 - 27,
        status.isBlank() ? -13058568 : -30080, false);
    super.method_25394(g, mx, my, partialTick);
  }

  private String requirementLabel(JsonObject condition) {
    String variant = condition.has("variant") ? condition.get("variant").getAsString() : "";
    // When a field is missing, level defaults to 1 and friendship to 220. Unknown variants show
    // their name with underscores replaced by spaces.
    return switch (variant) {
      case "level" ->
        tr("Niveau minimum : ", "Minimum level: ") + (condition.has("minLevel") ? condition.get("minLevel") : 1);
      case "friendship" ->
        tr("Bonheur : ", "Friendship: ") + (condition.has("amount") ? condition.get("amount") : 220);
      case "has_move" ->
        tr("Attaque connue : ", "Known move: ") + (condition.has("move") ? condition.get("move").getAsString() : "");
      case "has_move_type" ->
        tr("Attaque de type : ", "Move type: ") + (condition.has("type") ? condition.get("type").getAsString() : "");
      case "time_range" ->
        tr("Période UTC : ", "UTC period: ") + (condition.has("range") ? condition.get("range").getAsString() : "");
      case "held_item" ->
        tr("Objet tenu ou possédé : ", "Held or owned item: ")
            + (condition.has("itemCondition") ? condition.get("itemCondition").getAsString() : "");
      case "properties" -> condition.has("target") ? condition.get("target").getAsString() : "";
      default -> tr("Condition : ", "Condition: ") + variant.replace('_', ' ');
    };
  }

  @Override
  public boolean method_25401(double mx, double my, double hAmount, double vAmount) {
    int lw = listW();
    int x = 26 + lw + 14;
    // Right of the list the wheel scrolls the details 22 pixels per notch, up to detailHeight
    // minus the visible height (bottom - top - 16). Over the list it changes page, with wheel-down
    // going to the next page.
    if (mx > x) {
      int top = 56;
      int bottom = this.field_22790 - (selected >= 0 && !mode.equals("journal") ? 68 : 38);
      detailScroll = Math.max(0, Math.min(
          Math.max(0, detailHeight - (bottom - top - 16)),
          detailScroll - (int) (vAmount * 22)));
    } else {
      page = Math.max(0, Math.min(Math.max(0, (rows.size() - 1) / perPage()),
          page + (vAmount < 0 ? 1 : -1)));
      rebuild();
    }
    return true;
  }

  @Override
  public void method_25432() {
    // Bumping sequence makes any in-flight reply ignored, and clearing busy lets a later init
    // start a new load.
    sequence++;
    busy = false;
  }

  @Override
  public void method_25419() {
    if (field_22787 != null)
      field_22787.method_1507(parent);
  }

  @Override
  public boolean method_25421() {
    return false;
  }

  /**
   * Left empty because render draws the frame itself.
   */
  @Override
  public void method_25420(class_332 g, int mx, int my, float partialTick) {}
}
