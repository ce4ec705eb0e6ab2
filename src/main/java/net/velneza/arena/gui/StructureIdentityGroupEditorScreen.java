/*
 * Edits an identity group held as JSON, taken as a deep copy or built from defaults when none is
 * given. It has French and English name fields and a gender toggle that selects whether the other
 * buttons edit the male_ or the female_ arrays. The name, skin and sprite buttons open sub-screens
 * whose callbacks replace one array in the group and then rerun method_25426, which rebuilds
 * labels and counts from the group. Because the name fields are rebuilt from the group, sync
 * copies their text back before each rebuild. A catalog of skins and sprites is fetched once in
 * the background, and saving creates or updates the group through StructureEditorApi before
 * returning to the parent.
 */
package net.velneza.arena.gui;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.concurrent.CompletableFuture;

import net.velneza.arena.StructureEditorApi;
import net.velneza.client.phone.rendering.ModernRenderer;
import net.velneza.util.LanguageUtil;
import net.minecraft.class_2561;
import net.minecraft.class_2960;
import net.minecraft.class_332;
import net.minecraft.class_342;
import net.minecraft.class_437;

final class StructureIdentityGroupEditorScreen extends class_437 {
    private final class_437 parent;
    private final String structure;
    /**
     * All edits accumulate in this copy until save sends it; the caller's object is never
     * modified.
     */
    private final JsonObject group;
    private JsonObject catalog = new JsonObject();
    private boolean catalogRequested;
    /**
     * Not stored in the group; it only chooses the prefix used by key.
     */
    private boolean female;
    /**
     * True while a save request is pending, and it keeps the save button disabled.
     */
    private boolean busy;
    private String error = "";
    private class_342 nameFr;
    private class_342 nameEn;

    StructureIdentityGroupEditorScreen(class_437 parent, String structure, JsonObject group) {
        super(class_2561.method_43470("Groupe d'identité"));
        this.parent = parent;
        this.structure = structure;
        this.group = group == null ? defaults() : group.deepCopy();
    }

    /**
     * Provides default names plus an empty array for each gender's names, skins and sprites.
     */
    private static JsonObject defaults() {
        JsonObject value = new JsonObject();
        value.addProperty("name_fr", "Nouveau groupe");
        value.addProperty("name_en", "New group");
        for (String key : new String[]{"male_names", "female_names", "male_skins", "female_skins", "male_sprites", "female_sprites"}) {
            value.add(key, new JsonArray());
        }
        return value;
    }

    @Override
    protected void method_25426() {
        method_37067();
        // The panel is capped at 560 by 320 with a 10 pixel margin; a 400 pixel width gives w =
        // 380 and x = 10.
        int w = Math.min(560, field_22789 - 20);
        int h = Math.min(320, field_22790 - 20);
        int x = (field_22789 - w) / 2;
        int y = (field_22790 - h) / 2;
        boolean en = LanguageUtil.isEnglish();
        nameFr = field(x + 120, y + 42, w - 140, str(group, "name_fr"));
        nameEn = field(x + 120, y + 68, w - 140, str(group, "name_en"));
        String genderTxt = female
                ? (en ? "♀ GENDER: FEMALE" : "♀ GENRE : FÉMININ")
                : (en ? "♂ GENDER: MALE" : "♂ GENRE : MASCULIN");
        // Sync runs before the flip because the rebuild refills the name fields from the group,
        // which would otherwise drop typed text.
        method_37063(new ArenaModernButton(x + 18, y + 96, 170, 22, class_2561.method_43470(genderTxt), b -> {
            sync();
            female = !female;
            method_25426();
        }, 0));
        // The key is fixed when the button is built, so the callback writes to the array that was
        // shown.
        String listKey = key("names");
        String namesTxt = (en ? "Manage names: " : "Gérer les noms : ") + list(listKey).size() + " / 64";
        method_37063(new ArenaModernButton(x + 195, y + 96, w - 213, 22, class_2561.method_43470(namesTxt), b -> {
            sync();
            String label = female ? (en ? "female" : "féminins") : (en ? "male" : "masculins");
            // list returns a fresh copy, and the callback replaces the whole array rather than
            // editing it in place.
            field_22787.method_1507(new StructureIdentityNameListScreen(this, label, list(listKey), values -> {
                JsonArray array = new JsonArray();
                values.forEach(array::add);
                group.add(listKey, array);
                method_25426();
            }));
        }, 2));
        String skinsTxt = (en ? "Selected skins: " : "Skins sélectionnés : ") + list(key("skins")).size();
        method_37063(new ArenaModernButton(x + 18, y + 124, (w - 42) / 2, 22, class_2561.method_43470(skinsTxt), b -> {
            sync();
            openPicker("skins");
        }, 2));
        String spritesTxt = (en ? "Selected sprites: " : "Sprites sélectionnés : ") + list(key("sprites")).size();
        method_37063(new ArenaModernButton(x + 24 + (w - 42) / 2, y + 124, (w - 42) / 2, 22, class_2561.method_43470(spritesTxt), b -> {
            sync();
            openPicker("sprites");
        }, 2));
        method_37063(new ArenaModernButton(x + 18, y + h - 30, 85, 20, class_2561.method_43470(en ? "Cancel" : "Annuler"), b -> field_22787.method_1507(parent), 2));
        ArenaModernButton save = new ArenaModernButton(x + w - 120, y + h - 30, 102, 20, class_2561.method_43470(en ? "💾 Save" : "💾 Enregistrer"), b -> save(), 0);
        // Groups flagged system_default can never be saved from here, and no save is allowed while
        // one is in flight.
        save.field_22763 = !bool(group, "system_default") && !busy;
        method_37063(save);
        // Requested once per screen while the catalog is empty. An empty reply leaves it empty
        // without asking again.
        if (catalog.size() == 0 && !catalogRequested) {
            catalogRequested = true;
            // The reply is handed to field_22787.execute before the screen state is touched, and
            // the fields are synced first so that the rebuild does not lose typed names.
            StructureEditorApi.identityCatalog(structure).thenAccept(result -> field_22787.execute(() -> {
                sync();
                catalog = result;
                method_25426();
            }));
        }
    }

    private void openPicker(String type) {
        boolean en = LanguageUtil.isEnglish();
        List<StructureIdentityMultiSelectScreen.Option> options = new ArrayList<>();
        // Skin entries use "ref" as the id and "source" as the detail; sprite entries use "id",
        // with a detail of Système or Dressing depending on system_default. A blank name falls
        // back to the id, and a missing catalog gives an empty picker.
        if (catalog.has(type) && catalog.get(type).isJsonArray()) {
            for (JsonElement element : catalog.getAsJsonArray(type)) {
                JsonObject value = element.getAsJsonObject();
                String id = str(value, type.equals("skins") ? "ref" : "id");
                String label = str(value, "name");
                String detail = type.equals("skins") ? str(value, "source") : (bool(value, "system_default") ? "Système" : "Dressing");
                options.add(new StructureIdentityMultiSelectScreen.Option(id, label.isBlank() ? id : label, detail));
            }
        }
        field_22787.method_1507(new StructureIdentityMultiSelectScreen(
                this,
                type.equals("skins")
                        ? (en ? "Skin Library" : "Bibliothèque de skins")
                        : (en ? "Unlocked Sprites" : "Sprites débloqués"),
                options,
                new LinkedHashSet<>(list(key(type))),
                selected -> {
                    // The chosen ids replace the current gender's array in the order the selection
                    // set yields them.
                    JsonArray values = new JsonArray();
                    selected.forEach(values::add);
                    group.add(key(type), values);
                    method_25426();
                }));
    }

    private void save() {
        sync();
        // The screen is rebuilt before the request so that the save button already shows as
        // disabled.
        busy = true;
        error = "";
        method_25426();
        String id = str(group, "group_id");
        CompletableFuture<JsonObject> call;
        // Without a group_id the group is created; otherwise it is updated with expected_revision
        // taken from revision, or 1 when revision is missing or not an integer.
        if (id.isBlank()) {
            call = StructureEditorApi.createIdentityGroup(structure, group);
        } else {
            group.addProperty("expected_revision", integer(group, "revision", 1));
            call = StructureEditorApi.updateIdentityGroup(structure, id, group);
        }
        call.thenAccept(result -> field_22787.execute(() -> {
            busy = false;
            // On an error reply the screen stays open with the message shown, and clearing busy
            // re-enables save on the rebuild.
            if (result.has("error")) {
                error = result.get("error").getAsString();
                method_25426();
                return;
            }
            // The groups screen is shown again first, then told to refresh so that the saved group
            // appears.
            if (parent instanceof StructureIdentityGroupsScreen groups) {
                field_22787.method_1507(groups);
                groups.refreshAfterEdit();
            } else {
                field_22787.method_1507(parent);
            }
        }));
    }

    private void sync() {
        if (nameFr == null) {
            return;
        }
        // Names are stored trimmed, so a name of spaces only becomes empty.
        group.addProperty("name_fr", nameFr.method_1882().trim());
        group.addProperty("name_en", nameEn.method_1882().trim());
    }

    private String key(String suffix) {
        // With female set, "skins" gives "female_skins".
        return (female ? "female_" : "male_") + suffix;
    }

    private List<String> list(String key) {
        List<String> out = new ArrayList<>();
        if (group.has(key) && group.get(key).isJsonArray()) {
            for (JsonElement value : group.getAsJsonArray(key)) {
                out.add(value.getAsString());
            }
        }
        return out;
    }

    private class_342 field(int x, int y, int width, String value) {
        class_342 field = new class_342(field_22793, x, y, width, 20, class_2561.method_43473());
        // Raises the input limit to 2000 characters.
        field.method_1880(2000);
        field.method_1852(value);
        method_37063(field);
        return field;
    }

    @Override
    public void method_25420(class_332 guiGraphics, int mouseX, int mouseY, float tickDelta) {
    }

    @Override
    public void method_25394(class_332 g, int mx, int my, float d) {
        g.method_25294(0, 0, field_22789, field_22790, 0xEE080D1A);
        boolean en = LanguageUtil.isEnglish();
        int w = Math.min(560, field_22789 - 20);
        int h = Math.min(320, field_22790 - 20);
        int x = (field_22789 - w) / 2;
        int y = (field_22790 - h) / 2;

        ModernRenderer.drawRoundedRectWithBorder(g, x, y, w, h, 14, 0xFF0B1019, 0x3038BDF8, 1);

        String title = "§6♟ §f§l" + (en ? "NPC IDENTITY GROUP EDITOR" : "ÉDITEUR DE GROUPE D'IDENTITÉ PNJ");
        g.method_25300(field_22793, title, field_22789 / 2, y + 14, -1);

        g.method_51433(field_22793, "§7" + (en ? "Name FR:" : "Nom FR :"), x + 18, y + 48, 0xFFCBD5E1, false);
        g.method_51433(field_22793, "§7" + (en ? "Name EN:" : "Nom EN :"), x + 18, y + 74, 0xFFCBD5E1, false);

        int pX = x + 18, pY = y + 155, pW = w - 36, pH = 120;
        ModernRenderer.drawGlassRect(g, pX, pY, pW, pH, 8, 0x20000000);
        ModernRenderer.drawRoundedRectWithBorder(g, pX, pY, pW, pH, 8, 0x00000000, 0x2038BDF8, 1);

        String gender = female ? "female" : "male";
        // The preview shows the first entry of each array for the current gender, or a dash when
        // the array is empty.
        String previewName = list(gender + "_names").stream().findFirst().orElse("—");
        String previewSkin = list(gender + "_skins").stream().findFirst().orElse("—");
        String previewSprite = list(gender + "_sprites").stream().findFirst().orElse("—");

        g.method_51433(field_22793, "§6✦ " + (en ? "Selected Sample Preview:" : "Aperçu de sélection :"), pX + 10, pY + 10, 0xFFFFD700, false);

        g.method_51433(field_22793, "§7Nom : §f" + previewName, pX + 10, pY + 27, -1, false);
        g.method_51433(field_22793, "§7Skin : §b" + field_22793.method_27523(previewSkin, w - 160), pX + 10, pY + 43, 0xFFCBD5E1, false);
        g.method_51433(field_22793, "§7Sprite : §d" + field_22793.method_27523(previewSprite, w - 160), pX + 10, pY + 59, 0xFFCBD5E1, false);

        if (!"—".equals(previewSprite)) {
            int frameS = 68;
            int frameX = x + w - 95;
            int frameY = pY + 5;
            ModernRenderer.drawGlassRect(g, frameX, frameY, frameS, frameS, 6, 0x30000000);
            ModernRenderer.drawRoundedRectWithBorder(g, frameX, frameY, frameS, frameS, 6, 0x00000000, 0x3038BDF8, 1);
            try {
                // Removing ".png" and then adding it back makes both "a" and "a.png" resolve to
                // the same texture path.
                class_2960 texture = class_2960.method_60655("velneza", "textures/gui/pc/trainers/" + previewSprite.replace(".png", "") + ".png");
                // An id that cannot form a valid resource path throws here; the frame is then left
                // empty instead of interrupting the draw.
                g.method_25293(texture, frameX + 2, frameY + 2, 64, 64, 0, 0, 80, 80, 80, 80);
            } catch (RuntimeException ignored) {}
        }

        if (!error.isBlank()) {
            g.method_51433(field_22793, "§c⚠ " + error, x + 18, y + h - 50, -1, false);
        }

        super.method_25394(g, mx, my, d);
    }

    /**
     * Missing keys, JSON null and values that cannot be read as a string all give "".
     */
    private static String str(JsonObject json, String key) {
        try {
            return json.has(key) && !json.get(key).isJsonNull() ? json.get(key).getAsString() : "";
        } catch (Exception ignored) {
            return "";
        }
    }

    /**
     * Returns the fallback both for a missing key and for a value that cannot be read as an int.
     */
    private static int integer(JsonObject json, String key, int fallback) {
        try {
            return json.has(key) ? json.get(key).getAsInt() : fallback;
        } catch (Exception ignored) {
            return fallback;
        }
    }

    private static boolean bool(JsonObject json, String key) {
        try {
            return json.has(key) && json.get(key).getAsBoolean();
        } catch (Exception ignored) {
            return false;
        }
    }

    /**
     * Returns to the parent straight away, so edits not yet saved are dropped without any prompt.
     */
    public void method_25419() {
        field_22787.method_1507(parent);
    }

    public boolean method_25421() {
        return false;
    }
}
