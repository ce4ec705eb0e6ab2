/*
 * Keeps reusable copies of a zone or warp JSON in arena.zoneLibrary and brings one back through
 * the importer callback. The current configuration is deep-copied on entry and again on save, so
 * library entries do not share objects with it or with each other. Saving tags the copy with
 * library_id and name, and importing strips those two keys from a fresh copy before handing it
 * over. selected and scroll are list indices shared by the click handler, the scroll handler and
 * render, which all compute the same row geometry. Saving and removing both mark the structure
 * definition dirty and rebuild the widgets.
 */
package net.velneza.arena.gui;

import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.UUID;
import java.util.function.Consumer;

import net.velneza.arena.ArenaDefinition;
import net.velneza.arena.StructureEditMode;
import net.velneza.client.gui.LeagueUI;
import net.velneza.client.phone.rendering.ModernRenderer;
import net.minecraft.class_2561;
import net.minecraft.class_332;
import net.minecraft.class_342;
import net.minecraft.class_437;

public final class StructureZoneLibraryScreen extends class_437 {
    /**
     * Row pitch in pixels; each row is drawn and hit-tested 3 px shorter, which leaves a gap
     * between rows.
     */
    private static final int ROW_H = 26;

    private final class_437 parent;
    private final ArenaDefinition arena;
    /**
     * Snapshot of the zone or warp being edited, or null when none is open, in which case saving
     * reports an error instead.
     */
    private final JsonObject current;
    /**
     * Receives a detached copy of the chosen entry, after which the screen returns to parent.
     */
    private final Consumer<JsonObject> importer;
    /**
     * selected is -1 when nothing is chosen; scroll is the index of the first visible row.
     */
    private int selected = -1, scroll = 0;
    private int px, py, w = 620, h = 370;
    private class_342 nameField;
    private String error = "";

    /** Tooltip court affiché au survol de l'icône "i". Null si aucun. */
    private String hoveredTooltip = null;

    private ArenaModernButton saveBtn;
    private ArenaModernButton importBtn;
    private ArenaModernButton duplicateBtn;
    private ArenaModernButton removeBtn;
    private ArenaModernButton closeBtn;

    public StructureZoneLibraryScreen(class_437 parent, ArenaDefinition arena, JsonObject current,
                                      Consumer<JsonObject> importer) {
        super(class_2561.method_43470("Bibliothèque Zone & Warp"));
        this.parent = parent; this.arena = arena;
        this.current = current == null ? null : current.deepCopy(); this.importer = importer;
    }

    @Override
    protected void method_25426() {
        method_37067();
        // Creates the list lazily, so the save, import and remove code can call size, get and add
        // without a null check.
        if (arena.zoneLibrary == null) arena.zoneLibrary = new ArrayList<>();
        // The panel is capped at 640x380 and keeps a 10-pixel margin per side; px and py centre
        // it.
        w = Math.min(640, field_22789 - 20);
        h = Math.min(380, field_22790 - 20);
        px = (field_22789 - w) / 2;
        py = (field_22790 - h) / 2;

        int saveBtnW = 140;
        int inputX = px + 130;
        // The name field fills the space between a 130-px label column and the save button, inside
        // 14-px padding; e.g. w = 640 gives 640 - 28 - 130 - 140 - 8 = 334.
        int inputW = w - 28 - 130 - saveBtnW - 8;

        nameField = new class_342(field_22793, inputX, py + 48, inputW, 20, class_2561.method_43470("Nom du modèle"));
        nameField.method_1880(64);
        method_37063(nameField);

        saveBtn = new ArenaModernButton(inputX + inputW + 8, py + 48, saveBtnW, 20,
                class_2561.method_43470("\ud83d\udcbe Enregistrer actuel"), b -> saveCurrent(), 0);
        method_37063(saveBtn);

        int btnY = py + h - 32;
        importBtn = new ArenaModernButton(px + 14, btnY, 100, 22, class_2561.method_43470("✓ Importer"), b -> importSelected(), 0);
        duplicateBtn = new ArenaModernButton(px + 120, btnY, 100, 22, class_2561.method_43470("⧉ Dupliquer"), b -> importSelected(), 2);
        removeBtn = new ArenaModernButton(px + 226, btnY, 100, 22, class_2561.method_43470("✕ Supprimer"), b -> remove(), 1);
        // Close returns to parent without calling importer.
        closeBtn = new ArenaModernButton(px + w - 14 - 85, btnY, 85, 22, class_2561.method_43470("Fermer"), b -> field_22787.method_1507(parent), 2);

        method_37063(importBtn);
        method_37063(duplicateBtn);
        method_37063(removeBtn);
        method_37063(closeBtn);
    }

    private void saveCurrent() {
        // Checks run in order: no snapshot, blank name, then the 64-entry cap; the first failure
        // sets the message and stops.
        if (current == null) { error = "Ouvrez d'abord une zone ou la page Warps."; return; }
        String label = nameField.method_1882().trim();
        if (label.isBlank()) { error = "Nom du modèle obligatoire"; return; }
        if (arena.zoneLibrary.size() >= 64) { error = "64 modèles maximum"; return; }
        JsonObject entry = current.deepCopy();
        // A random UUID keeps each library_id distinct, even for entries with identical names.
        entry.addProperty("library_id", "zone-template-" + UUID.randomUUID());
        entry.addProperty("name", label); arena.zoneLibrary.add(entry);
        StructureEditMode.markDefinitionDirty();
        // The new entry is last, so selecting size - 1 highlights it; the name field is cleared
        // before the rebuild.
        selected = arena.zoneLibrary.size() - 1; nameField.method_1852(""); error = ""; method_25426();
    }

    private void importSelected() {
        // The bounds check also rejects an index left over after the list shrank.
        if (selected < 0 || selected >= arena.zoneLibrary.size()) { error = "Sélectionnez un modèle"; return; }
        JsonObject copy = arena.zoneLibrary.get(selected).deepCopy();
        // library_id and name only identify the library entry, so the imported object carries
        // neither.
        copy.remove("library_id"); copy.remove("name");
        importer.accept(copy); field_22787.method_1507(parent);
    }

    private void remove() {
        // An out-of-range selection is ignored silently, while import reports it.
        if (selected < 0 || selected >= arena.zoneLibrary.size()) return;
        // Selection resets to none because the rows after the removed one shift down by one index.
        arena.zoneLibrary.remove(selected); selected = -1; error = "";
        StructureEditMode.markDefinitionDirty(); method_25426();
    }

    @Override
    public boolean method_25402(double mx, double my, int button) {
        // Same geometry as render: the list starts 80 px below the panel top and at least 3 rows
        // are scanned; e.g. h = 380 gives listH 260 and (260 - 8) / 26 = 9 rows.
        int listY = py + 80, listH = h - 120;
        int maxRows = Math.max(3, (listH - 8) / ROW_H);
        // Stops at the end of the list, so clicks below the last entry fall through to the
        // widgets.
        for (int r = 0; r < maxRows && scroll + r < arena.zoneLibrary.size(); r++) {
            int idx = scroll + r, y = listY + 6 + r * ROW_H;
            // The hit box spans the row width minus 18 px per side and the row height minus 3; a
            // hit selects the row and clears any error.
            if (mx >= px + 18 && mx <= px + w - 18 && my >= y && my <= y + ROW_H - 3) {
                selected = idx; error = ""; return true;
            }
        }
        return super.method_25402(mx, my, button);
    }

    @Override
    public boolean method_25401(double mx, double my, double hAmt, double vAmt) {
        int listH = h - 120, maxRows = Math.max(3, (listH - 8) / ROW_H);
        // Moves one row per event whatever the amount, and a negative vertical amount scrolls
        // down. The result is clamped between 0 and size - maxRows; e.g. 12 entries with 9 rows
        // allow at most 3.
        scroll = Math.max(0, Math.min(Math.max(0, arena.zoneLibrary.size() - maxRows), scroll + (vAmt < 0 ? 1 : -1)));
        return true;
    }

    /** Rend l'arrière-plan avant le panneau. */
    private void renderBackdropFirst(class_332 g, float partialTick) {
        // When field_1687 is non-null, the two calls below process the world behind the panel.
        // Otherwise the inherited method_25420 is called through super, because this class
        // overrides its own to draw nothing.
        if (field_22787 != null && field_22787.field_1687 != null) {
            // Flou puis assombrissement du monde
            method_57734(partialTick);
            method_52752(g);
        } else {
            super.method_25420(g, 0, 0, partialTick);
        }
        // Couche explicite pour garder le menu lisible.
        g.method_51452();
        g.method_25294(0, 0, field_22789, field_22790, 0x88000000);
        g.method_51452();
    }

    /**
     * Neutralise le fond vanilla appelé automatiquement par Screen.
     */
    @Override
    public void method_25420(class_332 guiGraphics, int mouseX, int mouseY, float partialTick) {
    }

    @Override
    public void method_25394(class_332 g, int mx, int my, float pt) {
        // IMPORTANT : le fond/textures doivent être rendus dans une couche avant le panneau.
        renderBackdropFirst(g, pt);

        hoveredTooltip = null; // reset à chaque frame

        // Panneau modal
        LeagueUI.panel(g, px, py, w, h, 34, 1.0f);

        // Icône info à côté du titre
        drawInfoIcon(g, px + 14, py + 11,
                "Modèles de zones et warps réutilisables dans cette structure. " +
                "Permet de sauvegarder une configuration et de la réimporter ou dupliquer instantanément.",
                mx, my);

        g.method_51433(field_22793, "§6§lBIBLIOTHÈQUE ZONE & WARP", px + 32, py + 13, -1, false);
        // Guards against a null list; the count takes an s above one and is right-aligned 16 px
        // from the panel edge.
        int totalCount = arena.zoneLibrary != null ? arena.zoneLibrary.size() : 0;
        String countStr = totalCount + " modèle" + (totalCount > 1 ? "s" : "");
        g.method_51433(field_22793, "§7" + countStr, px + w - 16 - field_22793.method_1727(countStr), py + 13, 0xFF94A3B8, false);

        // Champ nom modèle
        ModernRenderer.drawRoundedRectWithBorder(g, px + 14, py + 42, w - 28, 34, 6, 0xFF0D1829, 0xFF1E3250, 1);
        g.method_51433(field_22793, "§7Nom du modèle :", px + 22, py + 54, 0xFF94A3B8, false);

        // Liste des modèles
        int listY = py + 80, listH = h - 120;
        ModernRenderer.drawRoundedRectWithBorder(g, px + 14, listY, w - 28, listH, 6, 0xFF0D1829, 0xFF1E3250, 1);

        if (arena.zoneLibrary == null || arena.zoneLibrary.isEmpty()) {
            // État vide
            g.method_25300(field_22793, "§7Aucun modèle enregistré", px + w / 2, listY + listH / 2 - 10, 0xFF94A3B8);
            g.method_25300(field_22793, "§8Enregistrez la zone ou le warp actuel pour créer un modèle réutilisable.",
                    px + w / 2, listY + listH / 2 + 4, 0xFF64748B);
        } else {
            // Must stay equal to the row count in method_25402 and method_25401, or clicks and
            // scrolling would not match the drawn rows.
            int maxRows = Math.max(3, (listH - 8) / ROW_H);
            for (int r = 0; r < maxRows && scroll + r < arena.zoneLibrary.size(); r++) {
                int idx = scroll + r, y = listY + 6 + r * ROW_H;
                JsonObject entry = arena.zoneLibrary.get(idx);
                boolean hovered = mx >= px + 18 && mx <= px + w - 18 && my >= y && my <= y + ROW_H - 3;
                LeagueUI.listRow(g, px + 18, y, w - 36, ROW_H - 3, idx == selected || hovered, 1.0f);
                // Without a kind key, an entry with warpStart shows as WARP and any other as ZONE;
                // unrecognised kinds also fall to the ZONE badge.
                String kind = entry.has("kind") ? entry.get("kind").getAsString()
                        : (entry.has("warpStart") ? "WARP" : "ZONE");
                String label = entry.has("name") ? entry.get("name").getAsString() : "Modèle sans nom";
                String kindBadge = switch (kind.toUpperCase(java.util.Locale.ROOT)) {
                    case "CYLINDER" -> "§d[CYLINDRE]";
                    case "WARP"     -> "§e[WARP]";
                    case "BOX"      -> "§b[BOÎTE]";
                    default         -> "§a[ZONE]";
                };
                // Names are trimmed to w - 120 px so long labels fit inside the row.
                g.method_51433(field_22793, kindBadge + " §f" + field_22793.method_27523(label, w - 120),
                        px + 26, y + 6, -1, false);
            }
        }

        // The error starts at x offset 335, just right of the three 100-px buttons at 14, 120 and
        // 226.
        if (!error.isBlank()) g.method_51433(field_22793, "§c" + error, px + 335, py + h - 25, 0xFFEF4444, false);
        super.method_25394(g, mx, my, pt);

        // Drawn after the widgets and moved forward 500 on z so it covers them. x is clamped to
        // stay 8 px inside both screen edges, and y sits 22 px above the cursor but never above 8.
        if (hoveredTooltip != null) {
            int tw = field_22793.method_1727(hoveredTooltip) + 16;
            int tx = Math.min(field_22789 - tw - 8, Math.max(8, mx + 8));
            int ty = Math.max(8, my - 22);
            g.method_51448().method_22903();
            g.method_51448().method_46416(0.0F, 0.0F, 500.0F);
            g.method_25294(tx, ty, tx + tw, ty + 18, 0xFF060B14);
            ModernRenderer.drawRoundedRectWithBorder(g, tx, ty, tw, 18, 4, 0xFF081220, 0xFF38BDF8, 1);
            g.method_25303(field_22793, hoveredTooltip, tx + 8, ty + 5, -1);
            g.method_51448().method_22909();
        }
    }

    /** Dessine une petite icône "i" survolable. */
    private void drawInfoIcon(class_332 g, int x, int y, String tooltip, int mx, int my) {
        int sz = 12;
        // The hover test includes every edge of the 12-px square. The letter is centred by its
        // width and by an assumed 8-px glyph height. On hover it records the tooltip for render to
        // draw after the widgets; render clears it at the start of each frame.
        boolean hov = mx >= x && mx <= x + sz && my >= y && my <= y + sz;
        ModernRenderer.drawRoundedRectWithBorder(g, x, y, sz, sz, 3,
                hov ? 0xFF1E3A5F : 0xFF14243A,
                hov ? 0xFF38BDF8 : 0xFF3B82F6, 1);
        int tw = field_22793.method_1727("i");
        int tx = x + (sz - tw) / 2, ty = y + (sz - 8) / 2;
        g.method_25303(field_22793, "i", tx, ty, hov ? 0xFF38BDF8 : 0xFF93C5FD);
        if (hov) hoveredTooltip = tooltip;
    }

    /**
     * Closing returns to parent without importing anything.
     */
    @Override
    public void method_25419() { field_22787.method_1507(parent); }
    @Override
    public boolean method_25421() { return false; }
}
