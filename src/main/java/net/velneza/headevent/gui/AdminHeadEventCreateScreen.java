/*
 * Builds an admin form for a new head hunt event: a title, a category loaded asynchronously from
 * HeadEventApi, a spawn count, a duration from fixed presets, solo or community mode, a skin list
 * chosen through HeadEventSkinManager, and a time-attack or battle win mode with a head target.
 * Each cycling button flips or advances a field of this screen and relabels itself. launchEvent
 * later reads those fields and the text widgets into a JSON payload for HeadEventApi.createEvent.
 * On a successful response it plays a sound, asks HeadEventManager to refresh the active event and
 * returns to the parent screen. Widget placement and the drawn panel use the same panel geometry
 * formula, so they must change together.
 */
package net.velneza.headevent.gui;

import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.List;

import net.velneza.headevent.HeadEventApi;
import net.velneza.headevent.HeadEventManager;
import net.velneza.headevent.HeadEventSkinManager;
import net.velneza.util.LanguageUtil;
import net.minecraft.class_2561;
import net.minecraft.class_332;
import net.minecraft.class_3417;
import net.minecraft.class_342;
import net.minecraft.class_4185;
import net.minecraft.class_437;

public class AdminHeadEventCreateScreen extends class_437 {
    private final class_437 parent;
    /**
     * Filled only by the fetchCategories callback, so it is empty until that answer arrives; while
     * empty, the category button ignores clicks and launchEvent sends nothing.
     */
    private final List<HeadEventApi.Category> categories = new ArrayList<>();
    /**
     * Index into categories; reset to 0 when a fetch result arrives and wrapped modulo the list
     * size by the category button.
     */
    private int selectedCategoryIndex = 0;

    private class_342 titleField;
    private class_342 spawnCountField;
    private class_342 skinsField;
    private class_342 battleTargetField;
    /**
     * Starts at DURATION_PRESETS[0] with durationIndex 0, so the first click moves to 60 instead
     * of repeating 30.
     */
    private int durationMinutes = 30;
    private static final int[] DURATION_PRESETS = {30, 60, 120, 240, 1440, 2880, 10080}; // 30m, 1h, 2h, 4h, 1j, 2j, 7j
    private int durationIndex = 0;
    private boolean isCommunity = false;
    private boolean isBattle = false;

    /**
     * The parent is kept so that method_25419 can switch back to it instead of leaving no screen.
     */
    public AdminHeadEventCreateScreen(class_437 parent) {
        super(class_2561.method_43470("Create Head Event"));
        this.parent = parent;
    }

    @Override
    protected void method_25426() {
        super.method_25426();
        this.method_37067();

        // Every label built here and inside the button lambdas uses this captured language flag.
        boolean en = LanguageUtil.isEnglish();
        // The panel is at most 480 by 340 and keeps at least 20 pixels of margin on each side; a
        // 400-wide window gives panelW 360 and panelX (400 - 360) / 2 = 20.
        int panelW = Math.min(480, this.field_22789 - 40);
        int panelH = Math.min(340, this.field_22790 - 40);
        int panelX = (this.field_22789 - panelW) / 2;
        int panelY = (this.field_22790 - panelH) / 2;

        // Line 1: Title
        this.titleField = new class_342(this.field_22793, panelX + 16, panelY + 40, panelW - 32, 20, class_2561.method_43470(""));
        this.titleField.method_1852(en ? "Special Head Hunt" : "Grande Chasse aux Têtes");
        this.method_37063(this.titleField);

        // Line 2: Category
        class_4185 catBtn = class_4185.method_46430(class_2561.method_43470(en ? "Category: Loading..." : "Catégorie : Chargement..."), btn -> {
            if (categories.isEmpty()) return;
            // Wraps around, e.g. with 3 categories index 2 goes back to 0.
            selectedCategoryIndex = (selectedCategoryIndex + 1) % categories.size();
            HeadEventApi.Category cur = categories.get(selectedCategoryIndex);
            btn.method_25355(class_2561.method_43470((en ? "Category: " : "Catégorie : ") + cur.name() + " (" + cur.instanceType() + ")"));
            // Clamps the category's points count into 1..20, so 35 becomes 20 and 0 becomes 1.
            if (spawnCountField != null) spawnCountField.method_1852(String.valueOf(Math.min(20, Math.max(1, cur.pointsCount()))));
        }).method_46434(panelX + 16, panelY + 70, panelW - 32, 20).method_46431();
        this.method_37063(catBtn);

        // Pre-fetch categories
        HeadEventApi.fetchCategories(cats -> {
            categories.clear();
            selectedCategoryIndex = 0;
            // A null result leaves the list empty, and the button keeps its loading label.
            if (cats != null) categories.addAll(cats);
            if (!categories.isEmpty()) {
                HeadEventApi.Category cur = categories.get(0);
                catBtn.method_25355(class_2561.method_43470((en ? "Category: " : "Catégorie : ") + cur.name() + " (" + cur.instanceType() + ")"));
                // This callback may run before the code below assigns spawnCountField, so the null check
                // is needed; the field then keeps its default of 20.
                if (spawnCountField != null) spawnCountField.method_1852(String.valueOf(Math.min(20, Math.max(1, cur.pointsCount()))));
            }
        });

        // Line 3: Spawn Count & Duration
        this.spawnCountField = new class_342(this.field_22793, panelX + 16, panelY + 110, 100, 20, class_2561.method_43470(""));
        // Same value as the fallback launchEvent uses when this text is not a number.
        this.spawnCountField.method_1852("20");
        this.method_37063(this.spawnCountField);

        class_4185 durBtn = class_4185.method_46430(class_2561.method_43470((en ? "Duration: " : "Durée : ") + formatDuration(durationMinutes, en)), btn -> {
            // Wraps from the last preset, 10080, back to 30.
            durationIndex = (durationIndex + 1) % DURATION_PRESETS.length;
            durationMinutes = DURATION_PRESETS[durationIndex];
            btn.method_25355(class_2561.method_43470((en ? "Duration: " : "Durée : ") + formatDuration(durationMinutes, en)));
        }).method_46434(panelX + 126, panelY + 110, 140, 20).method_46431();
        this.method_37063(durBtn);

        // Community Mode Toggle
        class_4185 modeBtn = class_4185.method_46430(class_2561.method_43470((en ? "Mode: " : "Mode : ") + (isCommunity ? (en ? "Community" : "Communautaire") : "Solo")), btn -> {
            isCommunity = !isCommunity;
            btn.method_25355(class_2561.method_43470((en ? "Mode: " : "Mode : ") + (isCommunity ? (en ? "Community" : "Communautaire") : "Solo")));
        }).method_46434(panelX + 276, panelY + 110, panelW - 276 - 16, 20).method_46431();
        this.method_37063(modeBtn);

        // Line 4: Skins List
        HeadEventApi.SkinList activeList = HeadEventSkinManager.getSelectedList();
        class_4185 skinListBtn = class_4185.method_46430(class_2561.method_43470((en ? "🎨 Skin List: " : "🎨 Liste : ") + activeList.name() + " (" + activeList.skins().size() + ")"), btn -> {
            // Cycle to next list
            List<HeadEventApi.SkinList> allLists = HeadEventSkinManager.getSkinLists();
            if (!allLists.isEmpty()) {
                // If the selected id is not in the lists, curIdx stays 0, so the click moves to
                // index 1, or stays on the only list when there is one.
                int curIdx = 0;
                for (int i = 0; i < allLists.size(); i++) {
                    if (allLists.get(i).id() == HeadEventSkinManager.getSelectedList().id()) {
                        curIdx = i;
                        break;
                    }
                }
                int nextIdx = (curIdx + 1) % allLists.size();
                HeadEventApi.SkinList nextList = allLists.get(nextIdx);
                HeadEventSkinManager.setSelectedListId(nextList.id());
                btn.method_25355(class_2561.method_43470((en ? "🎨 Skin List: " : "🎨 Liste : ") + nextList.name() + " (" + nextList.skins().size() + ")"));
                // Replaces whatever was typed in skinsField with the new list's names joined by ",
                // ".
                if (skinsField != null) skinsField.method_1852(String.join(", ", nextList.skins()));
            }
        }).method_46434(panelX + 16, panelY + 145, panelW - 160, 20).method_46431();
        this.method_37063(skinListBtn);

        this.method_37063(class_4185.method_46430(class_2561.method_43470(en ? "⚙ Manage Lists" : "⚙ Gérer Listes"), btn -> {
            if (this.field_22787 != null) {
                // The list manager gets this screen as its parent and a callback that relabels the
                // list button and refills skinsField with the list chosen there.
                this.field_22787.method_1507(new HeadEventSkinListsScreen(this, selectedList -> {
                    skinListBtn.method_25355(class_2561.method_43470((en ? "🎨 Skin List: " : "🎨 Liste : ") + selectedList.name() + " (" + selectedList.skins().size() + ")"));
                    if (skinsField != null) skinsField.method_1852(String.join(", ", selectedList.skins()));
                }));
            }
        }).method_46434(panelX + panelW - 138, panelY + 145, 122, 20).method_46431());

        this.skinsField = new class_342(this.field_22793, panelX + 16, panelY + 170, panelW - 32, 20, class_2561.method_43470(""));
        this.skinsField.method_47404(class_2561.method_43470(en ? "Skins (e.g. Doc, Notch, Ash)" : "Skins (ex: Doc, Notch, Ash)"));
        this.skinsField.method_1852(String.join(", ", activeList.skins()));
        this.method_37063(this.skinsField);

        // Line 5: Win Mode & Battle Target
        class_4185 winModeBtn = class_4185.method_46430(class_2561.method_43470((en ? "Victory: " : "Victoire : ") + (isBattle ? "Battle" : (en ? "Time Attack" : "Chronomètre"))), btn -> {
            isBattle = !isBattle;
            btn.method_25355(class_2561.method_43470((en ? "Victory: " : "Victoire : ") + (isBattle ? "Battle" : (en ? "Time Attack" : "Chronomètre"))));
            // The target field is shown only in Battle mode; the code below sets the same visibility
            // when the screen is built.
            if (battleTargetField != null) battleTargetField.method_1862(isBattle);
        }).method_46434(panelX + 16, panelY + 195, 200, 20).method_46431();
        this.method_37063(winModeBtn);

        this.battleTargetField = new class_342(this.field_22793, panelX + 226, panelY + 195, 120, 20, class_2561.method_43470(""));
        this.battleTargetField.method_47404(class_2561.method_43470(en ? "Target heads (e.g. 10)" : "Objectif têtes (ex: 10)"));
        // Matches the fallback target in launchEvent.
        this.battleTargetField.method_1852("10");
        this.battleTargetField.method_1862(isBattle);
        this.method_37063(this.battleTargetField);

        // Bottom Buttons
        this.method_37063(class_4185.method_46430(class_2561.method_43470(en ? "✦ Launch Head Hunt ✦" : "✦ Lancer la Chasse aux Têtes ✦"), btn -> launchEvent())
                .method_46434(panelX + 16, panelY + panelH - 55, panelW - 32, 22).method_46431());

        // Cancel goes through method_25419, so it returns to the parent screen like any other
        // close.
        this.method_37063(class_4185.method_46430(class_2561.method_43470(en ? "Cancel" : "Annuler"), btn -> method_25419())
                .method_46434(panelX + panelW / 2 - 50, panelY + panelH - 26, 100, 18).method_46431());
    }

    /**
     * Whole days from 1440 minutes up, whole hours from 60, minutes below that: 1440 gives "1
     * day", 2880 "2 days", 10080 "7 days", 120 "2 h", 30 "30 min"; integer division would show 90
     * as "1 h".
     */
    private static String formatDuration(int mins, boolean en) {
        if (mins >= 1440) {
            int days = mins / 1440;
            if (en) return days > 1 ? days + " days" : "1 day";
            return days > 1 ? days + " jours" : "1 jour";
        } else if (mins >= 60) {
            return (mins / 60) + " h";
        } else {
            return mins + " min";
        }
    }

    private void launchEvent() {
        // Nothing is sent before categories have loaded.
        if (categories.isEmpty() || selectedCategoryIndex < 0 || selectedCategoryIndex >= categories.size()) return;
        HeadEventApi.Category cat = categories.get(selectedCategoryIndex);
        String title = titleField.method_1882().trim();
        int spawnCount = 20;
        // Empty or non-numeric text keeps 20; a parsed number is sent as typed, since only the
        // category button clamps to 1..20.
        try { spawnCount = Integer.parseInt(spawnCountField.method_1882().trim()); } catch (Exception ignored) {}
        String skins = skinsField.method_1882().trim();

        int battleTarget = 10;
        // The target is read only in battle mode; in time-attack mode the payload still carries
        // 10.
        if (isBattle) {
            try { battleTarget = Integer.parseInt(battleTargetField.method_1882().trim()); } catch (Exception ignored) {}
        }

        JsonObject payload = new JsonObject();
        payload.addProperty("title", title);
        // The same title text is sent under both title keys.
        payload.addProperty("title_en", title);
        payload.addProperty("category_id", cat.id());
        payload.addProperty("spawn_count", spawnCount);
        payload.addProperty("duration_minutes", durationMinutes);
        payload.addProperty("skins", skins);
        payload.addProperty("mode", isCommunity ? "COMMUNITY" : "SOLO");
        payload.addProperty("win_mode", isBattle ? "BATTLE" : "TIME_ATTACK");
        payload.addProperty("battle_target", battleTarget);

        // Only a response whose success flag is true closes the screen; a null or failed response
        // leaves the form open with its values.
        HeadEventApi.createEvent(payload, resp -> {
            if (resp != null && resp.has("success") && resp.get("success").getAsBoolean()) {
                // The sound needs a player, so it is skipped when there is none.
                if (this.field_22787 != null && this.field_22787.field_1724 != null) {
                    this.field_22787.field_1724.method_5783(class_3417.field_15195, 1.0f, 1.0f);
                }
                HeadEventManager.get().refreshActiveEvent();
                method_25419();
            }
        });
    }

    // Default background is skipped; method_25394 draws its own overlay
    @Override
    public void method_25420(class_332 ctx, int mouseX, int mouseY, float delta) {}

    @Override
    public void method_25394(class_332 context, int mouseX, int mouseY, float delta) {
        // Dims the whole window, standing in for the default background that method_25420 leaves
        // out.
        context.method_25294(0, 0, this.field_22789, this.field_22790, 0xB0000000);

        boolean en = LanguageUtil.isEnglish();
        int panelW = Math.min(480, this.field_22789 - 40);
        int panelH = Math.min(340, this.field_22790 - 40);
        int panelX = (this.field_22789 - panelW) / 2;
        int panelY = (this.field_22790 - panelH) / 2;

        // Dark panel with a 2-pixel accent strip along its top edge.
        context.method_25294(panelX, panelY, panelX + panelW, panelY + panelH, 0xF0101824);
        context.method_25294(panelX, panelY, panelX + panelW, panelY + 2, 0xFF00E5FF);

        context.method_25303(field_22793, en ? "§b§lCREATE NEW HEAD HUNT" : "§b§lCRÉER UNE CHASSE AUX TÊTES", panelX + 16, panelY + 14, 0xFFFFFFFF);

        // Title and spawn-count captions sit 12 pixels above their widgets (28 above 40, 98 above
        // 110).
        context.method_25303(field_22793, en ? "§7Event Title:" : "§7Titre de l'événement :", panelX + 16, panelY + 28, 0xFFAAAAAA);
        context.method_25303(field_22793, en ? "§7Heads to spawn:" : "§7Nombre de têtes :", panelX + 16, panelY + 98, 0xFFAAAAAA);
        context.method_25303(field_22793, en ? "§7Skin list (comma separated):" : "§7Liste des skins (séparés par virgule) :", panelX + 16, panelY + 142, 0xFFAAAAAA);
        // Follows the same isBattle flag that controls battleTargetField's visibility, so caption
        // and field appear together.
        if (isBattle) {
            context.method_25303(field_22793, en ? "§7Target heads:" : "§7Objectif de têtes :", panelX + 226, panelY + 182, 0xFFAAAAAA);
        }

        // Called last so the widgets draw over the panel and captions.
        super.method_25394(context, mouseX, mouseY, delta);
    }

    @Override
    public void method_25419() {
        // Switches back to the parent screen rather than closing to nothing.
        if (this.field_22787 != null) this.field_22787.method_1507(parent);
    }

    @Override
    public boolean method_25421() { return false; }
}
