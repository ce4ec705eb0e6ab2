/*
 * Shows the player's party as a two-column grid of up to six cards fetched from the /team
 * endpoint. The player can reorder it through a swap mode, through drag and drop, or through a
 * per-card action drawer that also opens the summary and move screens. Clicks, drags and releases
 * share dragSourceSlot, isDragging, selectedSlot and swapSource, and these decide whether a
 * gesture opens the drawer or performs a swap. Each reorder posts the full id list to /team/order
 * and then reloads the team. busy and sequence keep one load in flight and drop replies that
 * arrive after the screen is removed.
 */
package net.velneza.pokeadventure;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.Locale;
import java.util.UUID;

import net.velneza.arena.gui.DsBattleSpriteRepository;
import net.velneza.client.phone.rendering.ModernRenderer;
import net.minecraft.class_2561;
import net.minecraft.class_332;
import net.minecraft.class_437;

/**
 * Card geometry is recomputed from the current field_22789 and field_22790 on every call, so
 * slotAt, actionDrawerRect and renderContent stay in agreement after a resize.
 */
public final class PokeAdventurePartyOverviewScreen extends PokeAdventureMenuScreen {
  private final class_437 parent;
  /**
   * Starts as an empty array, so frames drawn before the first /team reply show six empty slots.
   */
  private JsonArray team = new JsonArray();
  /**
   * Opaque token from the last /team reply, deep-copied and sent back as expected_revision with
   * each reorder; while it is null the field is left out of the body.
   */
  private JsonElement revision;
  /**
   * True while a request is pending; it makes loadTeam return early, makes swap cancel, and makes
   * clickContent pass left clicks to the superclass.
   */
  private boolean busy;
  /**
   * Incremented for each load and on removal; a reply whose captured seq no longer matches is
   * ignored.
   */
  private int sequence;
  private String status = "";
  /**
   * Index of the card whose action drawer is open, or -1; it may hold an empty slot's index, in
   * which case actionDrawerRect returns null and no drawer appears.
   */
  private int selectedSlot = -1;
  /**
   * Index of the first card of a pending swap, or -1 outside swap mode; the next slot click passes
   * it to swap.
   */
  private int swapSource = -1;

  // Drag-and-drop
  private int dragSourceSlot = -1;
  /**
   * Press position, used to tell a click from a drag.
   */
  private double dragStartX, dragStartY;
  /**
   * Becomes true only after the pointer moves more than 5 pixels from the press point.
   */
  private boolean isDragging;

  public PokeAdventurePartyOverviewScreen(class_437 parent) {
    super(class_2561.method_43470(PokeAdventureMenuChrome.tr("ÉQUIPE POKÉMON", "POKÉMON PARTY")));
    this.parent = parent;
  }

  private String tr(String fr, String en) {
    return PokeAdventureMenuChrome.tr(fr, en);
  }

  @Override
  protected void initContent() {
    // initContent is re-run after each swap-mode change so the second button's label follows
    // swapSource.
    method_37067();
    // Both buttons sit 76 pixels above the bottom edge given by field_22790.
    int y = field_22790 - 76;
    method_37063(PokeAdventureMenuChrome.button(field_22793, tr("Retour", "Back"), "back", 24, y, 110, 26, this::method_25419));
    String swapLabel = swapSource >= 0 ? tr("Annuler échange", "Cancel swap") : tr("Changer l’ordre", "Switch order");
    method_37063(PokeAdventureMenuChrome.button(field_22793, swapLabel, field_22789 - 224, y, 200, 26, () -> {
      if (swapSource >= 0) {
        swapSource = -1;
        status = "";
        initContent();
      } else if (team.size() > 1) {
        swapSource = 0;
        status = tr("Sélectionnez le Pokémon à échanger.", "Select a Pokémon to swap with.");
        initContent();
      }
    }));
    // Because loadTeam returns while busy, the repeated initContent calls made after a swap start
    // no duplicate request.
    loadTeam();
  }

  private void loadTeam() {
    if (busy) return;
    busy = true;
    // The captured seq lets each callback check that no newer load or removal happened since this
    // request started.
    int seq = ++sequence;
    PokeAdventureHttp.json("/team", null)
      .thenAccept(response -> {
        // Replies are applied through field_22787.execute; when field_22787 is null nothing is
        // applied.
        if (field_22787 != null) field_22787.execute(() -> {
          if (seq != sequence) return;
          busy = false;
          team = response.getAsJsonArray("team");
          // A reply without revision keeps the previous token.
          if (response.has("revision")) revision = response.get("revision").deepCopy();
          if (!team.isEmpty()) {
            JsonObject first = team.get(0).getAsJsonObject();
            // The first card is the leader, so its species is passed to
            // PokeAdventureSideMenu4GScreen after every successful load.
            if (first.has("species")) PokeAdventureSideMenu4GScreen.setLeaderSpecies(first.get("species").getAsString());
          }
          status = "";
        });
      })
      .exceptionally(failure -> {
        if (field_22787 != null) field_22787.execute(() -> {
          // A stale failure is ignored like a stale success, leaving busy as the newer request set
          // it.
          if (seq != sequence) return;
          busy = false;
          status = tr("Impossible de charger l’équipe.", "Could not load the party.");
        });
        return null;
      });
  }

  /**
   * Exchanges two positions by sending the whole reordered id list to /team/order rather than the
   * two indices.
   */
  private void swap(int fromIdx, int toIdx) {
    // Equal indices, an index past the last Pokémon, or a pending request leave swap mode without
    // sending anything; for example, clicking the leader right after entering swap mode gives
    // swap(0, 0).
    if (fromIdx == toIdx || fromIdx >= team.size() || toIdx >= team.size() || busy) {
      swapSource = -1;
      initContent();
      return;
    }
    JsonArray ids = new JsonArray();
    // Builds the new order by copying ids and exchanging the two positions: ids [a, b, c] with
    // swap(0, 2) become [c, b, a].
    for (int i = 0; i < team.size(); i++) {
      String currentId = team.get(i).getAsJsonObject().get("id").getAsString();
      if (i == fromIdx) {
        ids.add(team.get(toIdx).getAsJsonObject().get("id").getAsString());
      } else if (i == toIdx) {
        ids.add(team.get(fromIdx).getAsJsonObject().get("id").getAsString());
      } else {
        ids.add(currentId);
      }
    }
    JsonObject body = new JsonObject();
    body.add("pokemon_ids", ids);
    if (revision != null) body.add("expected_revision", revision.deepCopy());
    // A fresh random request_id is generated for each attempt.
    body.addProperty("request_id", UUID.randomUUID().toString());
    swapSource = -1;
    busy = true;
    status = tr("Mise à jour de l’ordre…", "Updating order…");
    PokeAdventureHttp.json("/team/order", body)
      .thenAccept(response -> {
        if (field_22787 != null) field_22787.execute(() -> {
          busy = false;
          status = tr("Ordre mis à jour !", "Order updated!");
          // busy is cleared first because loadTeam refuses to start while it is set; the loadTeam
          // call inside initContent then returns early.
          loadTeam();
          initContent();
        });
      })
      .exceptionally(failure -> {
        if (field_22787 != null) field_22787.execute(() -> {
          busy = false;
          // On failure the shown order is unchanged, since team is only replaced by a successful
          // load.
          status = tr("Échec de la permutation.", "Swap failed.");
          initContent();
        });
        return null;
      });
  }

  /**
   * Two columns with 24-pixel outer margins and a 14-pixel gutter: at field_22789 = 400 each card
   * is (400 - 62) / 2 = 169 wide, the columns start at 24 and 207, and the right card ends at 376.
   */
  private int cardWidth() { return (field_22789 - 62) / 2; }

  /**
   * Three rows fit below the header, capped at 88: field_22790 = 300 gives min(88, 142 / 3) = 47.
   */
  private int cardHeight() { return Math.min(88, (field_22790 - 158) / 3); }

  /**
   * Hit-tests all six card rectangles, empty ones included, with the same formula renderContent
   * uses; gaps and points outside the grid give -1.
   */
  private int slotAt(double x, double y) {
    int w = cardWidth(), h = cardHeight();
    for (int index = 0; index < 6; index++) {
      // Index 3 is column 1, row 1, so it starts at x = 24 + w + 14 and y = 60 + h + 8.
      int bx = 24 + (index % 2) * (w + 14), by = 60 + (index / 2) * (h + 8);
      if (x >= bx && x < bx + w && y >= by && y < by + h) return index;
    }
    return -1;
  }

  private int[] actionDrawerRect() {
    if (selectedSlot < 0 || selectedSlot >= team.size()) return null;
    int w = cardWidth(), h = cardHeight();
    int sx = 24 + (selectedSlot % 2) * (w + 14), sy = 60 + (selectedSlot / 2) * (h + 8);
    int dw = 144, dh = 88;
    // Right-aligns the 144-wide drawer 4 pixels inside the card's right edge, clamped to stay 20
    // pixels from both screen sides.
    int dx = Math.min(field_22789 - dw - 20, Math.max(20, sx + w - dw - 4));
    // If the drawer fits below the card with 42 pixels to spare at the bottom, it overlaps the
    // card's last 10 pixels; otherwise it is raised so its bottom sits 4 pixels above the card's
    // bottom, but never above y = 54.
    int dy = sy + h + dh + 4 <= field_22790 - 42 ? sy + h - 10 : Math.max(54, sy + h - dh - 4);
    return new int[] { dx, dy, dw, dh };
  }

  @Override
  protected void renderContent(class_332 context, int mouseX, int mouseY, float delta) {
    // Subtitle priority: loading, then any status message, then the drag hint, the swap hint, and
    // the default help text.
    String subtitle = busy ? tr("Chargement…", "Loading…")
      : !status.isBlank() ? status
      : isDragging ? tr("Déposez sur un autre Pokémon pour permuter sa place", "Drop onto another Pokémon to swap places")
      : swapSource >= 0 ? tr("Cliquez sur un 2e Pokémon pour permuter leur place", "Click a 2nd Pokémon to swap places")
      : tr("Sélectionner ou glisser un Pokémon pour gérer l’équipe", "Select or drag a Pokémon to manage party");
    PokeAdventureMenuChrome.frame(context, field_22793, field_22789, field_22790, field_22785.getString(), subtitle);

    // Fond de liste avec dégradé subtil
    ModernRenderer.drawVerticalGradient(context, 16, 51, field_22789 - 32, field_22790 - 86, 0, 0xFF0D1B28, 0xFF142636);
    for (int gy = 52; gy < field_22790 - 36; gy += 6) context.method_25294(16, gy, field_22789 - 16, gy + 1, 0x0EFFFFFF);

    int w = cardWidth(), h = cardHeight();
    // Computed once per frame from the pointer, so the highlighted drop card matches where a
    // release would land.
    int targetDropSlot = isDragging ? slotAt(mouseX, mouseY) : -1;

    for (int index = 0; index < 6; index++) {
      int x = 24 + (index % 2) * (w + 14), y = 60 + (index / 2) * (h + 8);
      boolean present = index < team.size();
      JsonObject row = present ? team.get(index).getAsJsonObject() : null;
      int hp = present ? number(row, "current_hp") : 0;
      // max_hp is clamped to at least 1, and a missing current_hp reads as 0, so such a card
      // counts as fainted.
      int maximum = present ? Math.max(1, number(row, "max_hp")) : 1;
      boolean fainted = present && hp == 0;
      boolean hover = mouseX >= x && mouseX < x + w && mouseY >= y && mouseY < y + h;
      boolean isSwapSource = index == swapSource;
      boolean isDragTarget = isDragging && index == targetDropSlot && index != dragSourceSlot;
      boolean isDragOrigin = isDragging && index == dragSourceSlot;

      if (!present) {
        ModernRenderer.drawRoundedRect(context, x, y, w, h, 8, 0x5508131C);
        ModernRenderer.drawRoundedOutline(context, x, y, w, h, 8, 0x5041657D, 1);
        PokeAdventureMenuChrome.drawPokeball(context, x + 24, y + h / 2, 9);
        context.method_25300(field_22793, tr("— Emplacement libre —", "— Empty slot —"), x + w / 2 + 10, y + h / 2 - 4, 0x907D9DB0);
        continue;
      }

      // Fond de carte selon l'état
      int bgTop, bgBottom;
      // Background priority is drop target, swap source, fainted, leader, hover, then default; the
      // drag origin then overrides it with a translucent fill.
      if (isDragTarget) {
        bgTop = 0xFF3D684A; bgBottom = 0xFF254B33;
      } else if (isSwapSource) {
        bgTop = 0xFF5A4822; bgBottom = 0xFF3D2F12;
      } else if (fainted) {
        bgTop = 0xFF4A2B35; bgBottom = 0xFF331B24;
      } else if (index == 0) {
        bgTop = 0xFF1D4D65; bgBottom = 0xFF14394D;
      } else if (hover) {
        bgTop = 0xFF2D6884; bgBottom = 0xFF1F4C62;
      } else {
        bgTop = 0xFF23516B; bgBottom = 0xFF183B50;
      }
      if (isDragOrigin) { bgTop = 0x88152D3D; bgBottom = 0x880E1F2B; }
      ModernRenderer.drawVerticalGradient(context, x, y, w, h, 8, bgTop, bgBottom);

      // Bordure
      int borderColor;
      if (isDragTarget) borderColor = 0xFF4ADE80;
      else if (isSwapSource) borderColor = 0xFFFFD54F;
      else if (index == 0) borderColor = 0xFFFCD34D;
      else if (hover) borderColor = 0xFFE2F1F8;
      else borderColor = 0xFF779DB2;
      // Highlighted cards get a 2-pixel border; fainted cards keep the plain one.
      int borderWidth = (isDragTarget || isSwapSource || index == 0 || hover) ? 2 : 1;
      ModernRenderer.drawRoundedOutline(context, x, y, w, h, 8, borderColor, borderWidth);
      context.method_25294(x + 8, y + 1, x + w - 8, y + 2, 0x40FFFFFF);

      // Icône Pokémon (emplacement) — clip pour ne montrer qu'une seule frame animée
      String species = row.get("species").getAsString();
      boolean shiny = row.has("shiny") && row.get("shiny").getAsBoolean();
      DsBattleSpriteRepository.SpriteInfo sprite =
        PokeAdventureBattleSpriteLoader.get(species, "front", shiny);
      int size = Math.min(54, h - 18);
      if (sprite != null) {
        // Frames advance every 130 ms and are square cells laid side by side: with 4 frames at
        // 1000 ms, 1000 / 130 = 7 and 7 % 4 = 3, so the source u is 3 * height.
        int frame = (int) ((System.currentTimeMillis() / 130L) % sprite.totalFrames());
        context.method_25293(sprite.id(), x + 6, y + 8, size, size, frame * sprite.height(), 0.0F,
          sprite.height(), sprite.height(), sprite.width(), sprite.height());
      }

      // Infos Alignées
      String name = row.get("display_name").getAsString();
      // When display_name is only the species, the text from PokeAdventureBattleText.species is
      // shown instead.
      if (name.equalsIgnoreCase(species)) name = PokeAdventureBattleText.species(species);
      if (shiny) name = "★ " + name;
      int contentX = x + 66;
      // The name is trimmed to w - 150 pixels, leaving room for the LEADER badge on the right.
      context.method_51433(field_22793, field_22793.method_27523(name, w - 150), contentX, y + 10, 0xFFFFFFFF, true);

      // Badge LEADER moderne
      if (index == 0) {
        int leaderW = field_22793.method_1727(tr("LEADER", "LEADER")) + 6;
        ModernRenderer.drawRoundedRect(context, x + w - leaderW - 8, y + 8, leaderW, 11, 3, 0xFFD97706);
        context.method_25300(field_22793, tr("LEADER", "LEADER"), x + w - leaderW / 2 - 8, y + 9, 0xFFFFFFFF);
      }

      // Niveau + genre
      int level = number(row, "level");
      String levelText = tr("Nv. ", "Lv. ") + level;
      context.method_51433(field_22793, levelText, contentX, y + 23, 0xFFE2EBF0, false);
      // The gender mark follows the level text, and type badges start 14 pixels after it.
      int genderX = contentX + field_22793.method_1727(levelText) + 4;
      PokeAdventureMenuChrome.drawGender(context, field_22793, row.get("gender").getAsString(), genderX, y + 23);
      int badgeX = genderX + 14;

      // Affiche le(s) type(s) Pokémon.
      if (row.has("types") && !row.get("types").isJsonNull()) {
        // types may be an array or a string; arrays are joined with commas so both forms go
        // through the same split.
        String rawTypes = row.get("types").isJsonArray()
          ? String.join(",", row.getAsJsonArray("types").asList().stream().map(JsonElement::getAsString).toList())
          : row.get("types").getAsString();
        // Splits on commas, slashes, spaces or hyphens, so "grass/poison" yields two badges placed
        // 42 pixels apart.
        for (String t : rawTypes.split("[,/ -]+")) {
          if (!t.isBlank()) {
            PokeAdventureMenuChrome.drawTypeBadge(context, field_22793, t.trim(), badgeX, y + 22, 38, 11);
            badgeX += 42;
          }
        }
      } else {
        // Without types, at most one badge is drawn from the built-in species table.
        String inferred = defaultSpeciesType(species);
        if (inferred != null) {
          PokeAdventureMenuChrome.drawTypeBadge(context, field_22793, inferred, badgeX, y + 22, 38, 11);
        }
      }

      // Badges d'état uniformes: KO ou forme RPG.
      if (fainted) {
        PokeAdventureMenuChrome.drawStatusBadge(context, field_22793, "K.O.", x + w - 46, y + 22);
      } else {
        PokeAdventureMenuChrome.drawStatusBadge(context, field_22793, "FORME", x + w - 58, y + 22);
      }

      int gaugeW = Math.max(20, w - 80);
      PokeAdventureMenuChrome.drawHpGauge(context, field_22793, contentX, y + 37, gaugeW, 11, hp, maximum, true);
      // Missing xp or xp_to_next keys read as 0 through number before reaching xpRatio.
      float xp         = PokeAdventureBattlePresentation.xpRatio(level, number(row, "xp"), number(row, "xp_to_next"));
      PokeAdventureMenuChrome.drawExpGauge(context, contentX, y + h - 10, gaugeW, 4, xp);
    }

    // Fantôme drag-&-drop
    if (isDragging && dragSourceSlot >= 0 && dragSourceSlot < team.size()) {
      context.method_51448().method_22903();
      context.method_51448().method_46416(0.0F, 0.0F, 400.0F);
      int ghostW = 124, ghostH = 34;
      int gx = mouseX - ghostW / 2, gy = mouseY - ghostH / 2;
      ModernRenderer.drawRoundedRect(context, gx + 3, gy + 3, ghostW, ghostH, 6, 0x80000000);
      ModernRenderer.drawRoundedRectWithBorder(context, gx, gy, ghostW, ghostH, 6, 0xEE112A3D, 0xFFFCD34D, 2);
      JsonObject dRow = team.get(dragSourceSlot).getAsJsonObject();
      String dSpecies = dRow.get("species").getAsString();
      PokeAdventureMenuChrome.drawPokemonIcon(context, dSpecies, gx + 4, gy + 4, 26);
      String dName = dRow.get("display_name").getAsString();
      if (dName.equalsIgnoreCase(dSpecies)) dName = PokeAdventureBattleText.species(dSpecies);
      context.method_51433(field_22793, field_22793.method_27523(dName, ghostW - 36), gx + 34, gy + 6, 0xFFFFFFFF, true);
      context.method_51433(field_22793, tr("Nv. ", "Lv. ") + number(dRow, "level"), gx + 34, gy + 18, 0xFFCAD6DE, false);
      context.method_51448().method_22909();
    }

    // Drawer d'action
    if (!isDragging && selectedSlot >= 0 && selectedSlot < team.size()) {
      drawActionDrawer(context, mouseX, mouseY);
    }

    super.renderContent(context, mouseX, mouseY, delta);
  }

  private void drawActionDrawer(class_332 context, int mx, int my) {
    int[] rect = actionDrawerRect();
    if (rect == null) return;
    int dx = rect[0], dy = rect[1], dw = rect[2], dh = rect[3];

    context.method_51448().method_22903();
    context.method_51448().method_46416(0.0F, 0.0F, 300.0F);
    ModernRenderer.drawRoundedRect(context, dx + 3, dy + 3, dw, dh, 6, 0x90000000);
    ModernRenderer.drawRoundedRectWithBorder(context, dx, dy, dw, dh, 6, 0xFF0D1E2C, 0xFFFCD34D, 2);
    context.method_25294(dx + 4, dy + 2, dx + dw - 4, dy + 3, 0x40FFFFFF);

    String[] actions = { tr("🔍 Consulter la fiche", "🔍 View Summary"), tr("⇄ Déplacer / Permuter", "⇄ Switch order"), tr("⚔ Attaques & PP", "⚔ Moves & PP"), tr("✕ Fermer", "✕ Close") };
    for (int i = 0; i < actions.length; i++) {
      // Rows are 19 pixels apart starting 6 pixels below the top, the same spacing clickContent
      // divides by.
      int ay = dy + 6 + i * 19;
      boolean aHover = mx >= dx + 6 && mx < dx + dw - 6 && my >= ay && my < ay + 17;
      if (aHover) ModernRenderer.drawRoundedRect(context, dx + 6, ay, dw - 12, 17, 3, 0xFF286481);
      context.method_51433(field_22793, actions[i], dx + 10, ay + 4, aHover ? 0xFFFFFFFF : 0xFFCFDEE8, false);
    }
    context.method_51448().method_22909();
  }

  /**
   * Absent keys and JSON nulls read as 0.
   */
  private int number(JsonObject row, String key) { return row.has(key) && !row.get(key).isJsonNull() ? row.get(key).getAsInt() : 0; }

  @Override
  protected boolean clickContent(double x, double y, int button) {
    // Non-left buttons and clicks made while a request is pending go straight to the superclass.
    if (button != 0 || busy) return super.clickContent(x, y, button);

    // Drawer ouvert → intercepte les clics dessus
    int[] rect = actionDrawerRect();
    if (rect != null) {
      int dx = rect[0], dy = rect[1], dw = rect[2], dh = rect[3];
      if (x >= dx && x < dx + dw && y >= dy && y < dy + dh) {
        // Maps the click to a row: 30 pixels below the drawer top gives (30 - 6) / 19 = 1, the
        // switch-order action. The int cast truncates toward zero, so the top 6-pixel padding
        // counts as row 0, and rows past the third fall to default and close the drawer.
        int actionIdx = (int)((y - dy - 6) / 19);
        JsonObject chosen = team.get(selectedSlot).getAsJsonObject();
        String chosenId = chosen.get("id").getAsString();
        switch (actionIdx) {
          // selectedSlot is cleared before leaving, so the drawer is closed when this screen,
          // passed as parent, is shown again.
          case 0 -> { selectedSlot = -1; field_22787.method_1507(new PokeAdventureTeamScreen(this, chosenId)); }
          // Makes the selected card the swap source, so the next card click completes the swap.
          case 1 -> { swapSource = selectedSlot; selectedSlot = -1; status = tr("Cliquez sur le Pokémon avec lequel échanger sa place.", "Click the Pokémon to swap with."); initContent(); }
          case 2 -> { selectedSlot = -1; field_22787.method_1507(new PokeAdventureMoveOrderScreen(this, chosen)); }
          default -> selectedSlot = -1;
        }
        return true;
      }
      // Any click outside an open drawer only closes it and is consumed, so it cannot also start a
      // drag or swap.
      selectedSlot = -1;
      return true;
    }

    int slot = slotAt(x, y);
    if (slot >= 0) {
      // In swap mode a click on any card, empty ones included, goes to swap, which cancels for
      // invalid targets.
      if (swapSource >= 0) {
        swap(swapSource, slot);
        return true;
      }
      // Prépare le drag
      dragSourceSlot = slot;
      dragStartX = x;
      dragStartY = y;
      isDragging = false;
      return true;
    }
    return super.clickContent(x, y, button);
  }

  @Override
  protected boolean dragContent(double x, double y, int button, double dx, double dy) {
    if (button == 0 && dragSourceSlot >= 0) {
      // A drag starts once the pointer is more than 5 pixels away: a move of (3, 4) gives exactly
      // 5 and stays a click, while (3, 5) gives about 5.83 and starts a drag.
      double dist = Math.hypot(x - dragStartX, y - dragStartY);
      if (dist > 5) {
        isDragging = true;
        selectedSlot = -1;
      }
      return true;
    }
    return super.dragContent(x, y, button, dx, dy);
  }

  @Override
  protected boolean releaseContent(double x, double y, int button) {
    if (button == 0 && dragSourceSlot >= 0) {
      if (isDragging) {
        int target = slotAt(x, y);
        // Drops onto empty slots, onto the gaps between cards or back onto the source card change
        // nothing.
        if (target >= 0 && target < team.size() && target != dragSourceSlot) {
          swap(dragSourceSlot, target);
        }
        isDragging = false;
        dragSourceSlot = -1;
        return true;
      } else {
        // Simple clic → affiche le drawer
        selectedSlot = dragSourceSlot;
        dragSourceSlot = -1;
        return true;
      }
    }
    // Other releases still reset drag state so a stale source cannot carry into the next gesture.
    isDragging = false;
    dragSourceSlot = -1;
    return super.releaseContent(x, y, button);
  }

  @Override
  public void method_25419() { field_22787.method_1507(parent); }

  @Override
  public void method_25432() {
    // Bumping sequence makes any reply still in flight ignore itself, and busy is cleared so a
    // later load can start.
    sequence++;
    busy = false;
  }

  @Override
  public void method_25420(class_332 context, int mouseX, int mouseY, float delta) {
    // Pas de fond par défaut.
  }

  /** Fallback de type pour les espèces d'une lignée bien connue quand le backend n'envoie pas `types`. */
  private static String defaultSpeciesType(String species) {
    // Lower-cases with Locale.ROOT and trims before matching; null or unlisted species give null,
    // and each listed species maps to a single type.
    if (species == null) return null;
    return switch (species.toLowerCase(Locale.ROOT).trim()) {
      case "bulbasaur", "ivysaur", "venusaur", "chikorita", "bayleef", "meganium",
           "treecko", "grovyle", "sceptile", "turtwig", "grotle", "torterra" -> "grass";
      case "charmander", "charmeleon", "charizard", "cyndaquil", "quilava", "typhlosion",
           "torchic", "combusken", "blaziken", "chimchar", "monferno", "infernape",
           "vulpix", "ninetales", "growlithe", "arcanine", "ponyta", "rapidash" -> "fire";
      case "squirtle", "wartortle", "blastoise", "totodile", "croconaw", "feraligatr",
           "mudkip", "marshtomp", "swampert", "piplup", "prinplup", "empoleon",
           "psyduck", "golduck", "poliwag", "poliwhirl", "poliwrath" -> "water";
      case "pikachu", "raichu", "pichu" -> "electric";
      case "caterpie", "metapod", "butterfree", "weedle", "kakuna", "beedrill" -> "bug";
      case "pidgey", "pidgeotto", "pidgeot", "spearow", "fearow" -> "flying";
      case "ekans", "arbok" -> "poison";
      case "sandshrew", "sandslash", "diglett", "dugtrio" -> "ground";
      case "clefairy", "clefable", "jigglypuff", "wigglytuff" -> "fairy";
      case "abra", "kadabra", "alakazam", "mewtwo", "mew" -> "psychic";
      case "machop", "machoke", "machamp", "riolu", "lucario" -> "fighting";
      case "geodude", "graveler", "golem", "onix" -> "rock";
      case "gastly", "haunter", "gengar" -> "ghost";
      case "dratini", "dragonair", "dragonite", "garchomp", "gabite", "gible" -> "dragon";
      default -> null;
    };
  }
}
