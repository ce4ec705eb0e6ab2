/*
 * Lists the map markers reported by the shared PokeMap client, filtered by marker type, and edits,
 * moves or deletes the selected one. Setup computes the panel rectangle and starts the
 * asynchronous loads of markers and of the unresolved-location count. Each draw call paints the
 * frame, the filter chips, the scrolling list and the detail panel, and it also handles clicks.
 * The mouse handlers only record the button state, and a click acts only on the frame where the
 * button first went down. Field edits stay local until saved, and every successful server action
 * triggers a reload.
 */
package net.velneza.pokemap;

import com.google.gson.JsonObject;

import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import net.velneza.client.gui.LeagueTabletFrame;
import net.velneza.client.phone.rendering.ModernRenderer;
import net.velneza.pokemap.PokeMapClient.Marker;
import net.velneza.util.LanguageUtil;
import net.minecraft.class_2561;
import net.minecraft.class_310;
import net.minecraft.class_332;
import net.minecraft.class_3532;
import net.minecraft.class_437;

public final class PokeMapAdminScreen extends class_437 {
   private final PokeMapClient api;
   /**
    * Replaced as a whole by each successful load, and empty until the first one arrives.
    */
   private List<Marker> rows = List.of();
   private Marker selected;
   /**
    * Marker id to select once loaded; it is cleared after the first successful load even when no
    * row matches, so later reloads keep the user's own selection.
    */
   private String selectedOnOpen;
   private String filter = "";
   private boolean loading = true;
   private String status = "";
   /**
    * Size of the "locations" array from the queue load, or 0 when that key is absent; a failed
    * load leaves the old count because its error handler does nothing.
    */
   private int unresolved;
   /**
    * The shown offset eases toward targetScroll, which the wheel moves and each draw call clamps.
    */
   private float scroll;
   private float targetScroll;
   /**
    * Inner panel rectangle set by layout(); all drawing and hit tests are relative to it.
    */
   private int px;
   private int py;
   private int pw;
   private int ph;
   /**
    * Index 0 to 4 into name, description, address, warp and category, in the order used by value()
    * and setEditValue(); -1 means typed keys go to the default handling.
    */
   private int editField = -1;
   private String editName = "";
   private String editDescription = "";
   private String editAddress = "";
   private String editWarp = "";
   private String editCategory = "";
   private String editVisibility = "PUBLIC";
   private String editKind = "STRUCTURE";
   /**
    * The pair gives a press edge: the two differ only between a press and the end of the next
    * frame.
    */
   private boolean previousMouse;
   private boolean currentMouse;

   public PokeMapAdminScreen(String selectedOnOpen) {
      super(class_2561.method_43470("PokéMap Admin"));
      this.api = PokeMapClient.get();
      this.selectedOnOpen = selectedOnOpen;
   }

   public static void openDeferred() {
      openDeferred(null);
   }

   /**
    * Waits 100 ms on a background executor, then hands the screen creation back to the client's
    * own thread through client.execute.
    */
   public static void openDeferred(String markerId) {
      class_310 client = class_310.method_1551();
      CompletableFuture.delayedExecutor(100L, TimeUnit.MILLISECONDS)
            .execute(() -> client.execute(() -> client.method_1507(new PokeMapAdminScreen(markerId))));
   }

   private boolean en() {
      return LanguageUtil.isEnglish();
   }

   private String tr(String fr, String english) {
      return this.en() ? english : fr;
   }

   protected void method_25426() {
      this.layout();
      this.refresh();
   }

   private void layout() {
      // The frame is clamped to 340 to 1000 by 250 to 670. A 1200-wide window gives min(1000,
      // 1174) = 1000. A 300-wide window still gives 340, wider than the window.
      int fw = Math.min(1000, Math.max(340, this.field_22789 - 26));
      int fh = Math.min(670, Math.max(250, this.field_22790 - 24));
      int fx = (this.field_22789 - fw) / 2;
      int fy = (this.field_22790 - fh) / 2;
      int bezel = LeagueTabletFrame.bezel(fw);
      this.px = fx + bezel;
      this.py = fy + 34;
      this.pw = fw - bezel * 2;
      // 43 is the 34 px header plus 9 px below the panel.
      this.ph = fh - 43;
   }

   /**
    * Passes the current filter to the load. The selection loop does not stop at a match, so with
    * duplicate ids the last match is selected, which also resets the edit fields.
    */
   private void refresh() {
      this.loading = true;
      this.api.loadAdminMarkers(this.filter, "", j -> {
         this.rows = this.api.adminMarkers();
         this.loading = false;
         this.status = this.tr("● SYNCHRONISÉ", "● SYNCHRONIZED");
         if (this.selectedOnOpen != null) {
            for (Marker marker : this.rows) {
               if (marker.id().equals(this.selectedOnOpen)) {
                  this.select(marker);
               }
            }
         }

         this.selectedOnOpen = null;
      }, e -> {
         this.loading = false;
         this.status = e;
      });
      this.api.loadAdminQueue(j -> this.unresolved = j.has("locations") ? j.getAsJsonArray("locations").size() : 0, e -> {});
   }

   public void method_25394(class_332 ctx, int mouseX, int mouseY, float delta) {
      ctx.method_25294(0, 0, this.field_22789, this.field_22790, -804779246);
      // Rebuilds the outer frame from the stored panel rectangle, so nothing here depends on the
      // window size directly.
      int fw = this.pw + LeagueTabletFrame.bezel(this.pw + 20) * 2;
      int fh = this.ph + 43;
      int fx = this.px - LeagueTabletFrame.bezel(fw);
      int fy = this.py - 34;
      LeagueTabletFrame.render(ctx, this.field_22793, fx, fy, fw, fh, "POKÉMAP ADMIN", this.status);
      ctx.method_25294(this.px, this.py, this.px + this.pw, this.py + this.ph, -16051680);
      ctx.method_51433(
         this.field_22793,
         "§l" + this.tr("REGISTRE DES MARQUEURS", "MARKER REGISTRY"),
         this.px + 15,
         this.py + 13,
         -1,
         false
      );
      ctx.method_51433(
         this.field_22793,
         this.tr("Localisations à compléter : ", "Locations to complete: ") + this.unresolved,
         this.px + 15,
         this.py + 28,
         this.unresolved > 0 ? -680437 : -14498466,
         false
      );
      // The empty value means no type filter and is shown as "all". Clicking a chip jumps back to
      // the top and reloads the list with that filter.
      String[] filters = new String[]{"", "PLAYER_HOME", "COMMUNITY_HOME", "STRUCTURE", "WAYPOINT"};
      int bx = this.px + 15;

      for (String value : filters) {
         String label = value.isEmpty() ? this.tr("TOUS", "ALL") : value;
         int bw = this.field_22793.method_1727(label) + 14;
         boolean active = this.filter.equals(value);
         ModernRenderer.drawRoundedRect(ctx, bx, this.py + 43, bw, 18, 7, active ? -9623335 : -14800581);
         ctx.method_25300(this.field_22793, label, bx + bw / 2, this.py + 48, active ? -1 : -7035976);
         if (inside(mouseX, mouseY, bx, this.py + 43, bw, 18) && this.mouseDown()) {
            this.filter = value;
            this.scroll = 0.0F;
            this.targetScroll = 0.0F;
            this.refresh();
         }

         bx += bw + 5;
      }

      // Each frame covers 20% of the remaining distance. From 0 toward 100 the offset goes to 20,
      // then 36, then 48.8, and so on.
      this.scroll = class_3532.method_16439(0.2F, this.scroll, this.targetScroll);
      int listY = this.py + 69;
      // When no marker is selected the detail panel takes no width. Otherwise it is a third of the
      // panel, but at least 230.
      int detailW = this.selected == null ? 0 : Math.max(230, this.pw / 3);
      int listW = this.pw - 24 - detailW;
      // Clips row drawing to the list area until the matching call after the loop.
      ctx.method_44379(this.px + 10, listY, this.px + 10 + listW, this.py + this.ph - 10);
      int iy = listY - (int)this.scroll;
      if (this.loading) {
         ctx.method_51433(this.field_22793, this.tr("Chargement...", "Loading..."), this.px + 17, iy + 10, -7035976, false);
      }

      for (Marker marker : this.rows) {
         boolean active = this.selected != null && this.selected.id().equals(marker.id());
         ModernRenderer.drawRoundedRect(ctx, this.px + 12, iy, listW - 6, 43, 7, active ? -14272938 : -15392976);
         ctx.method_51433(this.field_22793, "§l" + marker.name(), this.px + 21, iy + 7, -1, false);
         ctx.method_51433(
            this.field_22793, marker.type() + " • " + marker.instanceType() + " #" + marker.instanceNumber(), this.px + 21, iy + 20, -5796870, false
         );
         ctx.method_51433(this.field_22793, marker.id(), this.px + 21, iy + 31, -10193781, false);
         // The second check needs the pointer inside the visible list, so rows scrolled outside
         // the clip cannot be clicked.
         if (inside(mouseX, mouseY, this.px + 12, iy, listW - 6, 43)
            && inside(mouseX, mouseY, this.px + 10, listY, listW, this.ph - 79)
            && this.mouseDown()) {
            this.select(marker);
         }

         // Each row is 43 px tall plus a 5 px gap.
         iy += 48;
      }

      ctx.method_44380();
      // The largest offset is the total row height minus the visible height. With 10 rows and ph
      // 400 that is 480 - 318 = 162; a short list gives 0.
      this.targetScroll = class_3532.method_15363(this.targetScroll, 0.0F, Math.max(0, this.rows.size() * 48 - (this.ph - 82)));
      if (this.selected != null) {
         this.renderDetail(ctx, mouseX, mouseY, this.px + this.pw - detailW - 8, listY, detailW, this.ph - 79);
      }

      super.method_25394(ctx, mouseX, mouseY, delta);
      // Recorded after all widgets have been tested, so one press triggers at most one frame of
      // actions.
      this.previousMouse = this.currentMouse;
   }

   // True only on the first frame after the button went down.
   private boolean mouseDown() {
      return this.currentMouse && !this.previousMouse;
   }

   /**
    * Consumes every press, whatever the button, and only records state for the next draw call to
    * act on.
    */
   public boolean method_25402(double mx, double my, int button) {
      this.previousMouse = this.currentMouse;
      this.currentMouse = true;
      return true;
   }

   public boolean method_25406(double mx, double my, int button) {
      this.previousMouse = this.currentMouse;
      this.currentMouse = false;
      return true;
   }

   /**
    * Worked case for the row layout: with y=100 and h=200 the bottom anchor is 221. togglesY is
    * 269, so 221 < 294 and the buttons share a row at min(294, height - 23).
    */
   private void renderDetail(class_332 ctx, int mx, int my, int x, int y, int w, int h) {
      ModernRenderer.drawRoundedRect(ctx, x, y, w, h, 9, -15656149);
      ctx.method_51433(this.field_22793, "§l" + this.selected.name(), x + 12, y + 12, -1, false);
      ctx.method_51433(this.field_22793, this.selected.type() + " • r" + this.selected.revision(), x + 12, y + 28, -5796870, false);
      int fieldY = y + 42;
      int togglesY = fieldY + 127;
      // The action buttons are anchored to the panel bottom, 25 px apart. Where that would cover the
      // toggles they share one row below them, kept on screen, and a click on that row goes to it alone.
      boolean row = y + h - 79 < togglesY + 25;
      int actionsY = row ? Math.min(togglesY + 25, this.field_22790 - 23) : y + h - 79;
      boolean onActions = row && inside(mx, my, x + 12, actionsY, w - 24, 19);
      // In the shared row, three buttons with two 5 px gaps fill w - 24, so each is (w - 34) / 3
      // wide.
      int bw = row ? (w - 34) / 3 : w - 24;
      String[] labels = new String[]{
         this.tr("Nom", "Name"),
         this.tr("Description", "Description"),
         this.tr("Adresse", "Address"),
         "Warp",
         this.tr("Catégorie", "Category")
      };
      String[] values = new String[]{this.editName, this.editDescription, this.editAddress, this.editWarp, this.editCategory};

      for (int i = 0; i < values.length; i++) {
         int fy = fieldY + i * 25;
         ctx.method_51433(this.field_22793, labels[i], x + 12, fy, -10193781, false);
         ModernRenderer.drawRoundedRect(ctx, x + 12, fy + 9, w - 24, 15, 5, this.editField == i ? -14272938 : -15195081);
         // Trims the text to the box width. While the field is being edited, a caret is shown
         // during alternate 450 ms periods.
         String value = this.field_22793.method_27523(values[i], w - 34);
         ctx.method_51433(
            this.field_22793,
            value + (this.editField == i && System.currentTimeMillis() / 450L % 2L == 0L ? "▏" : ""),
            x + 17,
            fy + 12,
            -1906448,
            false
         );
         // The onActions guard stops a click on the shared action row from also focusing a field
         // underneath it.
         if (!onActions && inside(mx, my, x + 12, fy + 9, w - 24, 15) && this.mouseDown()) {
            this.editField = i;
         }
      }

      this.button(
         ctx,
         x + 12,
         togglesY,
         (w - 29) / 2,
         this.editVisibility,
         -13418155,
         mx,
         my,
         () -> {
            if (!onActions) this.editVisibility = "PUBLIC".equals(this.editVisibility) ? "HIDDEN" : "PUBLIC";
         }
      );
      // The arena/structure kind toggle is offered only for markers of type STRUCTURE.
      if ("STRUCTURE".equals(this.selected.type())) {
         this.button(
            ctx,
            x + 17 + (w - 29) / 2,
            togglesY,
            (w - 29) / 2,
            this.editKind,
            "ARENA".equals(this.editKind) ? -6743269 : -10804810,
            mx,
            my,
            () -> {
               if (!onActions) this.editKind = "ARENA".equals(this.editKind) ? "STRUCTURE" : "ARENA";
            }
         );
      }

      this.button(ctx, x + 12, actionsY, bw, this.tr("ENREGISTRER", "SAVE"), -14856488, mx, my, this::saveSelected);
      // Without the shared row, the three action buttons stack 25 px apart from actionsY downward.
      this.button(
         ctx,
         row ? x + 17 + bw : x + 12,
         row ? actionsY : actionsY + 25,
         bw,
         this.tr("DÉPLACER ICI", "MOVE HERE"),
         -15763858,
         mx,
         my,
         () -> this.api.moveAdminMarker(this.selected.id(), j -> {
            this.status = this.tr("Marqueur déplacé", "Marker moved");
            this.refresh();
         }, e -> this.status = e)
      );
      // The selection is cleared before the reload so that the detail panel no longer shows the
      // deleted marker.
      this.button(ctx, row ? x + 22 + bw * 2 : x + 12, row ? actionsY : actionsY + 50, bw, this.tr("SUPPRIMER", "DELETE"), -6743269, mx, my, () -> this.api.deleteAdminMarker(this.selected.id(), j -> {
         this.selected = null;
         this.status = this.tr("Marqueur supprimé", "Marker deleted");
         this.refresh();
      }, e -> this.status = e));
   }

   /**
    * Copies the marker into the edit fields with null turned into "", defaulting a blank
    * visibility to PUBLIC and a blank kind to STRUCTURE, and drops the focus from any field.
    */
   private void select(Marker marker) {
      this.selected = marker;
      this.editField = -1;
      this.editName = safe(marker.name());
      this.editDescription = safe(marker.description());
      this.editAddress = safe(marker.address());
      this.editWarp = safe(marker.warp());
      this.editCategory = safe(marker.category());
      this.editVisibility = safe(marker.visibility()).isBlank() ? "PUBLIC" : marker.visibility();
      this.editKind = safe(marker.structureKind()).isBlank() ? "STRUCTURE" : marker.structureKind();
   }

   /**
    * Sends every field, even unchanged ones, and adds structure_kind only for STRUCTURE markers.
    * It does nothing while no marker is selected.
    */
   private void saveSelected() {
      if (this.selected != null) {
         JsonObject changes = new JsonObject();
         changes.addProperty("name", this.editName);
         changes.addProperty("description", this.editDescription);
         changes.addProperty("address", this.editAddress);
         changes.addProperty("warp", this.editWarp);
         changes.addProperty("category", this.editCategory);
         changes.addProperty("visibility", this.editVisibility);
         if ("STRUCTURE".equals(this.selected.type())) {
            changes.addProperty("structure_kind", this.editKind);
         }

         this.api.editAdminMarker(this.selected.id(), changes, j -> {
            this.status = this.tr("Marqueur enregistré", "Marker saved");
            this.refresh();
         }, e -> this.status = e);
      }
   }

   private void button(class_332 ctx, int x, int y, int w, String label, int color, int mx, int my, Runnable action) {
      ModernRenderer.drawRoundedRect(ctx, x, y, w, 19, 6, color);
      ctx.method_25300(this.field_22793, label, x + w / 2, y + 5, -1);
      if (inside(mx, my, x, y, w, 19) && this.mouseDown()) {
         action.run();
      }
   }

   /**
    * Moves 32 px per wheel step; a positive vertical value moves the list back toward the top.
    */
   public boolean method_25401(double mx, double my, double horizontal, double vertical) {
      this.targetScroll -= (float)vertical * 32.0F;
      return true;
   }

   /**
    * Appends printable characters to the focused field; control characters and unfocused input
    * fall through.
    */
   public boolean method_25400(char chr, int modifiers) {
      if (this.editField >= 0 && !Character.isISOControl(chr)) {
         this.setEditValue(this.value(this.editField) + chr);
         return true;
      } else {
         return super.method_25400(chr, modifiers);
      }
   }

   public boolean method_25404(int keyCode, int scanCode, int modifiers) {
      if (this.editField >= 0) {
         // Code 259 drops the last character, 258 moves focus to the next field (4 wraps to 0),
         // and 257 or 256 end editing.
         if (keyCode == 259) {
            String value = this.value(this.editField);
            if (!value.isEmpty()) {
               this.setEditValue(value.substring(0, value.length() - 1));
            }

            return true;
         }

         if (keyCode == 258) {
            this.editField = (this.editField + 1) % 5;
            return true;
         }

         if (keyCode == 257 || keyCode == 256) {
            this.editField = -1;
            return true;
         }
      }

      return super.method_25404(keyCode, scanCode, modifiers);
   }

   private String value(int field) {
      return switch (field) {
         case 0 -> this.editName;
         case 1 -> this.editDescription;
         case 2 -> this.editAddress;
         case 3 -> this.editWarp;
         default -> this.editCategory;
      };
   }

   private void setEditValue(String value) {
      // The limit is applied after appending, so the description stops at 240 characters and the
      // others at 80; characters typed past the limit are discarded.
      int max = this.editField == 1 ? 240 : 80;
      String bounded = value == null ? "" : value.substring(0, Math.min(max, value.length()));
      switch (this.editField) {
         case 0:
            this.editName = bounded;
            break;
         case 1:
            this.editDescription = bounded;
            break;
         case 2:
            this.editAddress = bounded;
            break;
         case 3:
            this.editWarp = bounded;
            break;
         case 4:
            this.editCategory = bounded;
      }
   }

   /**
    * Recomputes the panel rectangle on resize without reloading the markers.
    */
   public void method_25410(class_310 client, int width, int height) {
      super.method_25410(client, width, height);
      this.layout();
   }

   /**
    * Both edges count as inside, so a box of width w accepts w + 1 pixel columns.
    */
   private static boolean inside(double mx, double my, int x, int y, int w, int h) {
      return mx >= x && mx <= x + w && my >= y && my <= y + h;
   }

   private static String safe(String value) {
      return value == null ? "" : value;
   }

   /**
    * Left empty because the draw method fills its own backdrop before painting the frame.
    */
   public void method_25420(class_332 ctx, int mouseX, int mouseY, float delta) {
   }
}
