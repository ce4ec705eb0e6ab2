/*
 * Lets the user choose which arena doors of the structure being edited belong to a door group, and
 * whether the group opens, closes or toggles them. The constructor gathers door candidates from
 * the world object cache and the draft markers, then seeds the selection from the action's
 * "members" and the mode from "open". Clicks in the list toggle door ids, and render shows nine
 * rows per page. Only save writes back into the action object; cancel returns to the parent screen
 * without changing it.
 */
package net.velneza.arena.gui;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.UUID;

import net.velneza.arena.StructureEditMode;
import net.velneza.client.gui.LeagueUI;
import net.velneza.util.LanguageUtil;
import net.velneza.world.WorldObjectCache;
import net.velneza.world.WorldObjectData;
import net.minecraft.class_2561;
import net.minecraft.class_332;
import net.minecraft.class_437;

public final class StructureDoorGroupPickerScreen extends class_437 {
    private final class_437 parent;
    private final JsonObject action;
    /**
     * Sorted by display name once, so a page and row index map to the same door in both render and
     * click handling.
     */
    private final List<WorldObjectData> doors = new ArrayList<>();
    /**
     * Door ids in insertion order; save emits members in this order.
     */
    private final LinkedHashSet<String> selected = new LinkedHashSet<>();
    /**
     * page is zero-based, nine rows per page; mode indexes MODES.
     */
    private int px, py, page, mode;
    private static final String[] MODES = {"OUVRIR", "FERMER", "TOGGLE"};
    private ArenaModernButton modeBtn, prevBtn, nextBtn, saveBtn, cancelBtn;

    public StructureDoorGroupPickerScreen(class_437 parent, JsonObject action) {
        super(class_2561.method_43470("Groupe de portes"));
        this.parent = parent;
        // A null action is replaced by an empty object so reads here and writes in save still
        // work.
        this.action = action == null ? new JsonObject() : action;
        // With no arena in edit mode the structure id is empty, so only cached doors whose
        // structureId is the empty string are listed.
        String structure = StructureEditMode.arena() == null ? "" : StructureEditMode.arena().canonicalId();
        for (WorldObjectData o : WorldObjectCache.all()) {
            if (o.isActive && "arena_door".equalsIgnoreCase(o.type) && structure.equals(o.structureId)) doors.add(o);
        }
        // Also offer doors placed in the current draft that are not in the cache yet.
        for (StructureEditMode.Marker marker : StructureEditMode.draftMarkers()) {
            // Skips markers that are not world objects, are not doors, or whose object_id matches
            // an already listed door's objectId ignoring case, so cached doors take precedence.
            if (marker.kind != StructureEditMode.Kind.WORLD_OBJECT
                    || !"arena_door".equalsIgnoreCase(str(marker.data, "type"))
                    || doors.stream().anyMatch(door -> String.valueOf(door.objectId).equalsIgnoreCase(str(marker.data, "object_id")))) continue;
            try {
                // The marker data is copied before "id" is added, so the draft marker is left
                // untouched; markers that fromJson rejects are dropped silently.
                JsonObject staged = marker.data.deepCopy();
                staged.addProperty("id", marker.id);
                WorldObjectData data = WorldObjectData.fromJson(staged);
                data.structureId = structure;
                data.isActive = true;
                doors.add(data);
            } catch (Exception ignored) {}
        }
        // Null display names sort as the text "null".
        doors.sort(Comparator.comparing(door -> String.valueOf(door.displayName)));
        if (this.action.has("members") && this.action.get("members").isJsonArray()) {
            for (JsonElement element : this.action.getAsJsonArray("members")) {
                // Each member must be a JSON object, or this call throws out of the constructor.
                JsonObject member = element.getAsJsonObject();
                String id = str(member, "world_object_id");
                if (!id.isBlank()) selected.add(id);
            }
        }
        // A true "open" maps to OUVRIR (0) and false maps to FERMER (1); a missing "open" maps to
        // TOGGLE (2) on a saved group and to OUVRIR on a new one. Save writes these back the same way.
        this.mode = !this.action.has("open") ? (str(this.action, "group_id").isBlank() ? 0 : 2) : (this.action.get("open").getAsBoolean() ? 0 : 1);
    }

    /**
     * Rebuilds every widget; the page buttons call it again so their enabled flags follow the new
     * page.
     */
    @Override protected void method_25426() {
        method_37067();
        // Centres the 500 by 310 panel.
        px = field_22789 / 2 - 250; py = field_22790 / 2 - 160;
        boolean en = LanguageUtil.isEnglish();
        modeBtn = new ArenaModernButton(px + 290, py + 50, 175, 20,
                class_2561.method_43470((en ? "Mode: " : "Mode : ") + MODES[mode]),
                b -> { mode = (mode + 1) % MODES.length; b.method_25355(class_2561.method_43470((en ? "Mode: " : "Mode : ") + MODES[mode])); }, 2);
        method_37063(modeBtn);
        prevBtn = new ArenaModernButton(px + 18, py + 270, 35, 20, class_2561.method_43470("◀"), b -> { if (page > 0) { page--; method_25426(); } }, 2);
        prevBtn.field_22763 = page > 0; method_37063(prevBtn);
        // With 18 doors, page 0 allows next because 9 < 18, while page 1 does not because 18 is
        // not less than 18.
        nextBtn = new ArenaModernButton(px + 58, py + 270, 35, 20, class_2561.method_43470("▶"), b -> { if ((page + 1) * 9 < doors.size()) { page++; method_25426(); } }, 2);
        nextBtn.field_22763 = (page + 1) * 9 < doors.size(); method_37063(nextBtn);
        saveBtn = new ArenaModernButton(px + 300, py + 270, 85, 20, class_2561.method_43470(en ? "Save" : "Enregistrer"), b -> save(), 0); method_37063(saveBtn);
        cancelBtn = new ArenaModernButton(px + 395, py + 270, 75, 20, class_2561.method_43470(en ? "Cancel" : "Annuler"), b -> method_25419(), 2); method_37063(cancelBtn);
    }

    /**
     * Selected ids whose door is no longer in the list are skipped, so their members are dropped.
     */
    private void save() {
        JsonArray members = new JsonArray();
        for (String id : selected) {
            WorldObjectData door = doors.stream().filter(d -> id.equals(d.id)).findFirst().orElse(null);
            if (door == null) continue;
            JsonObject member = new JsonObject();
            member.addProperty("world_object_id", door.id); member.addProperty("world_object_key", door.objectId);
            members.add(member);
        }
        action.add("members", members);
        // Only a missing or blank group id gets a new one: "doors-" plus the first 8 characters of
        // a random UUID.
        if (!action.has("group_id") || str(action, "group_id").isBlank()) action.addProperty("group_id", "doors-" + UUID.randomUUID().toString().substring(0, 8));
        // TOGGLE is stored as the absence of "open", which the constructor reads back as mode 2
        // because the group now has an id.
        if (mode == 2) action.remove("open"); else action.addProperty("open", mode == 0);
        field_22787.method_1507(parent);
    }

    @Override public boolean method_25402(double mx, double my, int button) {
        // Rows are 24 px apart starting at py + 48, so a click at py + 100 falls in row 2 and
        // picks door page * 9 + 2.
        if (button == 0 && mx >= px + 18 && mx <= px + 270 && my >= py + 48 && my <= py + 268) {
            int index = page * 9 + (int)((my - (py + 48)) / 24.0);
            if (index >= 0 && index < doors.size()) {
                String id = doors.get(index).id;
                // remove returns false when the id was absent, in which case it is added instead,
                // so each click flips membership.
                if (!selected.remove(id)) selected.add(id);
                return true;
            }
        }
        return super.method_25402(mx, my, button);
    }

    @Override public void method_25394(class_332 context, int mx, int my, float delta) {
        // Outside edit mode the parent is drawn behind with the mouse at -1000 so none of its
        // widgets show hover, then a dark overlay covers it.
        if (parent != null && !StructureEditMode.isActive()) {
            parent.method_25394(context, -1000, -1000, delta); context.method_51452();
            context.method_25294(0, 0, field_22789, field_22790, 0xEE060A14); context.method_51452();
        } else context.method_25294(0, 0, field_22789, field_22790, 0xFF080D1A);
        LeagueUI.panel(context, px, py, 500, 310, 1.0F);
        boolean en = LanguageUtil.isEnglish();
        context.method_25300(field_22793, en ? "DOOR GROUP" : "GROUPE DE PORTES", px + 250, py + 14, 0xFFFFD45A);
        context.method_51433(field_22793, en ? "Multiple selection · Default: open" : "Sélection multiple · ouverture par défaut", px + 18, py + 32, 0xFF94A3B8, false);
        int y = py + 48;
        for (int i = page * 9; i < Math.min(doors.size(), page * 9 + 9); i++, y += 24) {
            // Hover uses the same x range as the click handler, but only the 20 px row height, not
            // the 4 px gap.
            WorldObjectData door = doors.get(i); boolean chosen = selected.contains(door.id); boolean hov = mx >= px + 18 && mx <= px + 270 && my >= y && my <= y + 20;
            LeagueUI.listRow(context, px + 18, y, 252, 20, chosen || hov, 1.0F);
            context.method_51433(field_22793, (chosen ? "§a✓ " : "§8○ ") + door.displayName + " §8(" + door.objectId + ")", px + 24, y + 6, 0xFFFFFFFF, false);
        }
        context.method_25294(px + 285, py + 80, px + 475, py + 255, 0x600D1829);
        context.method_25294(px + 285, py + 80, px + 475, py + 81, 0x4038BDF8);
        context.method_25294(px + 285, py + 254, px + 475, py + 255, 0x4038BDF8);
        context.method_25294(px + 285, py + 80, px + 286, py + 255, 0x4038BDF8);
        context.method_25294(px + 474, py + 80, px + 475, py + 255, 0x4038BDF8);
        context.method_51433(field_22793, "§6§lCOMPORTEMENT", px + 295, py + 88, 0xFFFFFFFF, false);
        context.method_51440(field_22793, class_2561.method_43470("§bOUVRIR : §7reste ouverte pendant la tentative.\n\n§cFERMER : §7force la fermeture.\n\n§eTOGGLE : §7alterne l'état à chaque interaction."), px + 295, py + 104, 165, 0xFFFFFFFF);
        if (doors.isEmpty()) context.method_51440(field_22793, class_2561.method_43470(en ? "§ePlace doors affiliated with this structure first." : "§ePlacez d’abord une ou plusieurs portes affiliées à cette Structure."), px + 295, py + 185, 165, 0xFFFFFFFF);
        super.method_25394(context, mx, my, delta);
    }

    /**
     * Returns "" for a missing key, a JSON null, or a value getAsString rejects, such as an object
     * or array.
     */
    private static String str(JsonObject o, String key) { try { return o.has(key) && !o.get(key).isJsonNull() ? o.get(key).getAsString() : ""; } catch (Exception ignored) { return ""; } }
    /**
     * Closing goes back to the parent without writing the selection.
     */
    @Override public void method_25419() { if (field_22787 != null) field_22787.method_1507(parent); }
    @Override public boolean method_25421() { return false; }
    /**
     * Left empty because render draws its own backdrop.
     */
    @Override public void method_25420(class_332 ctx, int mouseX, int mouseY, float delta) {}
}
