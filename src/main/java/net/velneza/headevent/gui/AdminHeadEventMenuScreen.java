/*
 * Builds an admin panel for head-hunt categories: it fetches the category list through
 * HeadEventApi, draws it as a clickable table, and offers buttons to create or delete a category,
 * start edit mode on one, open the spawn, skin and event-creation screens, and end the running
 * event. Selection lives in selectedIndex, which the click handler, the draw pass and the button
 * lambdas share; the button lambdas check it against the list bounds before use. Each create or
 * delete is followed by loadCategories, so the table refetches rather than patching itself. The
 * panel geometry is recomputed the same way in method_25426, method_25394 and method_25402, so all
 * three must change together.
 */
package net.velneza.headevent.gui;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import net.velneza.client.session.SessionManager;
import net.velneza.headevent.HeadEventApi;
import net.velneza.headevent.HeadEventEditMode;
import net.velneza.headevent.HeadEventManager;
import net.velneza.util.LanguageUtil;
import net.minecraft.class_2561;
import net.minecraft.class_310;
import net.minecraft.class_332;
import net.minecraft.class_3417;
import net.minecraft.class_342;
import net.minecraft.class_408;
import net.minecraft.class_4185;
import net.minecraft.class_437;

/**
 * Écran de gestion des catégories par les admins.
 * Les catégories servent à catégoriser et recenser les têtes placées.
 */
public class AdminHeadEventMenuScreen extends class_437 {

    /**
     * Screen handed to method_1507 by method_25419; null when opened through the no-argument
     * openDeferred.
     */
    private final class_437 parent;

    /**
     * Filled only by loadCategories, which clears and refills it on each fetch; table row i and
     * selectedIndex both index into it.
     */
    private final List<HeadEventApi.Category> categories = new ArrayList<>();
    /**
     * -1 means nothing chosen; loadCategories moves it to 0 when rows arrive, and the buttons
     * check its range before reading the list.
     */
    private int selectedIndex = -1;

    // UI
    private class_342 newCategoryField;

    public AdminHeadEventMenuScreen(class_437 parent) {
        super(class_2561.method_43470("Head Event Admin Menu"));
        this.parent = parent;
    }

    public static void openDeferred() {
        openDeferred(null);
    }

    /**
     * If the current screen is a class_408, it is first cleared by passing null to method_1507.
     * The new screen is built only after a 100 ms wait on CompletableFuture's default delayed
     * executor, then inside mc.execute, and only if field_1724 is still present at that moment.
     */
    public static void openDeferred(class_437 parent) {
        class_310 mc = class_310.method_1551();
        if (mc == null) return;

        if (mc.field_1755 instanceof class_408) {
            mc.method_1507(null);
        }

        CompletableFuture.delayedExecutor(100L, TimeUnit.MILLISECONDS).execute(() -> mc.execute(() -> {
            if (mc.field_1724 == null) return;
            mc.method_1507(new AdminHeadEventMenuScreen(parent));
        }));
    }

    @Override
    protected void method_25426() {
        super.method_25426();
        method_37067();

        boolean en = LanguageUtil.isEnglish();

        // Panel is at most 500 by 320 with a 20-pixel margin each side; with field_22789 = 640 and
        // field_22790 = 360 this gives panelW = 500, panelH = 320, panelX = 70, panelY = 20.
        int panelW = Math.min(500, field_22789 - 40);
        int panelH = Math.min(320, field_22790 - 40);
        int panelX = (field_22789 - panelW) / 2;
        int panelY = (field_22790 - panelH) / 2;

        // ── Champ création catégorie ──
        newCategoryField = new class_342(field_22793, panelX + 16, panelY + 45, 180, 20, class_2561.method_43470(""));
        newCategoryField.method_47404(class_2561.method_43470(en ? "New category name..." : "Nom nouvelle catégorie..."));
        method_37063(newCategoryField);

        // ── Bouton CRÉER catégorie ──
        method_37063(class_4185.method_46430(class_2561.method_43470(en ? "+ Create" : "+ Créer"), btn -> {
            // Input is trimmed, so a name of only spaces does nothing.
            String name = newCategoryField.method_1882().trim();
            if (!name.isBlank()) {
                String currentInst = SessionManager.getCurrentInstanceType();
                // A missing or blank instance type is stored as "Spawn".
                if (currentInst == null || currentInst.isBlank()) currentInst = "Spawn";

                // Dimension id comes from the key of field_1687, defaulting to
                // "minecraft:overworld" when that is null.
                String dim = field_22787.field_1687 != null ? field_22787.field_1687.method_27983().method_29177().toString() : "minecraft:overworld";

                // The text box is cleared and the list refetched only in the success callback, so
                // the new row appears once the API answers.
                HeadEventApi.createCategory(name, currentInst, dim, cat -> {
                    newCategoryField.method_1852("");
                    loadCategories();
                });
            }
        }).method_46434(panelX + 202, panelY + 45, 80, 20).method_46431());

        // ── Bouton SUPPRIMER catégorie sélectionnée ──
        method_37063(class_4185.method_46430(class_2561.method_43470("🗑"), btn -> {
            // Bounds check guards against an index left stale after the list shrank or before any
            // fetch.
            if (selectedIndex >= 0 && selectedIndex < categories.size()) {
                var c = categories.get(selectedIndex);
                HeadEventApi.deleteCategory(c.id(), ok -> {
                    // Selection resets to the first row after a delete, because loadCategories
                    // leaves a non-negative index as it is.
                    selectedIndex = 0;
                    loadCategories();
                });
            }
        }).method_46434(panelX + 286, panelY + 45, 26, 20).method_46431());

        // ── Bouton Configurer Spawns ──
        method_37063(class_4185.method_46430(class_2561.method_43470(en ? "🔧 Spawns" : "🔧 Spawns"), btn -> {
            if (field_22787 != null) field_22787.method_1507(new HeadPlacementConfigScreen(this));
        }).method_46434(panelX + 316, panelY + 45, 80, 20).method_46431());

        // ── Bouton FREECAM (Mode Édition) ──
        method_37063(class_4185.method_46430(class_2561.method_43470(en ? "✈ Freecam" : "✈ Édition"), btn -> {
            // Uses the selected category, or falls back to the first one when the index is out of
            // range; with an empty list the button does nothing. The screen is left through
            // method_25419 before edit mode is set and toggled with the category id as a string.
            if (selectedIndex >= 0 && selectedIndex < categories.size()) {
                var c = categories.get(selectedIndex);
                method_25419();
                if (field_22787.field_1724 != null) {
                    HeadEventEditMode.setCategory(c.id(), c.name(), c.instanceType());
                    HeadEventEditMode.toggle(field_22787.field_1724, String.valueOf(c.id()));
                }
            } else if (!categories.isEmpty()) {
                var c = categories.get(0);
                method_25419();
                if (field_22787.field_1724 != null) {
                    HeadEventEditMode.setCategory(c.id(), c.name(), c.instanceType());
                    HeadEventEditMode.toggle(field_22787.field_1724, String.valueOf(c.id()));
                }
            }
        }).method_46434(panelX + 400, panelY + 45, 84, 20).method_46431());

        // ── Bouton SKINS ──
        method_37063(class_4185.method_46430(class_2561.method_43470(en ? "🎨 Skins" : "🎨 Skins"), btn -> {
            if (field_22787 != null) field_22787.method_1507(new HeadEventSkinListsScreen(this, null));
        }).method_46434(panelX + panelW - 130, panelY + panelH - 28, 64, 20).method_46431());


        // ── Configurer et Lancer Épreuve (Gros bouton principal) ──
        method_37063(class_4185.method_46430(class_2561.method_43470(en ? "✦ Configure & Start Event ✦" : "✦ Configurer & Lancer Épreuve ✦"), btn -> {
            if (field_22787 != null) {
                // Ouvre l'écran de création d'épreuve
                field_22787.method_1507(new AdminHeadEventCreateScreen(this));
            }
        }).method_46434(panelX + 16, panelY + panelH - 58, 230, 22).method_46431());

        // ── Arrêter Événement ──
        if (HeadEventManager.get().hasActiveEvent()) {
            method_37063(class_4185.method_46430(class_2561.method_43470(en ? "■ Stop Event" : "■ Clôturer Événement"), btn -> {
                // Event id is read at click time. On callback it plays class_3417.field_15195 if
                // field_1724 exists, refreshes HeadEventManager's active event and leaves the
                // screen.
                HeadEventApi.finishEvent(HeadEventManager.get().getEventId(), success -> {
                    if (field_22787.field_1724 != null) {
                        field_22787.field_1724.method_5783(class_3417.field_15195, 1.0f, 1.0f);
                    }
                    HeadEventManager.get().refreshActiveEvent();
                    this.method_25419();
                });
            }).method_46434(panelX + 254, panelY + panelH - 58, 110, 22).method_46431());

            method_37063(class_4185.method_46430(class_2561.method_43470(en ? "✖ Force Stop" : "✖ Arrêt Forcé"), btn -> {
                // Same flow as the normal stop but through forceFinishEvent and without the sound.
                HeadEventApi.forceFinishEvent(HeadEventManager.get().getEventId(), success -> {
                    HeadEventManager.get().refreshActiveEvent();
                    method_25419();
                });
            }).method_46434(panelX + 370, panelY + panelH - 58, 114, 22).method_46431());
        }

        // ── Fermer ──
        method_37063(class_4185.method_46430(class_2561.method_43470(en ? "Close" : "Fermer"), btn -> method_25419())
            .method_46434(panelX + panelW / 2 - 60, panelY + panelH - 28, 120, 20).method_46431());

        // Fetch starts after every widget exists; until its callback refills categories, the table
        // shows whatever the list already holds.
        loadCategories();
    }

    private void loadCategories() {
        HeadEventApi.fetchCategories(cats -> {
            categories.clear();
            if (cats != null) {
                categories.addAll(cats);
            }
            // Keeps an existing selection; only a fill that finds -1 selects row 0.
            if (!categories.isEmpty() && selectedIndex < 0) {
                selectedIndex = 0;
            }
        });
    }

    @Override
    public void method_25420(class_332 ctx, int mouseX, int mouseY, float delta) {}

    @Override
    public void method_25394(class_332 context, int mouseX, int mouseY, float delta) {
        context.method_25294(0, 0, this.field_22789, this.field_22790, 0xB0000000);

        boolean en = LanguageUtil.isEnglish();

        int panelW = Math.min(500, field_22789 - 40);
        int panelH = Math.min(320, field_22790 - 40);
        int panelX = (field_22789 - panelW) / 2;
        int panelY = (field_22790 - panelH) / 2;

        // Dark panel body, then a 2-pixel accent strip along its top edge.
        context.method_25294(panelX, panelY, panelX + panelW, panelY + panelH, 0xF0101824);
        context.method_25294(panelX, panelY, panelX + panelW, panelY + 2, 0xFF00E5FF);

        // Titre
        context.method_25303(this.field_22793, en ? "§b§lHEAD HUNT — ADMIN MANAGER" : "§b§lCHASSE AUX TÊTES — GESTION ADMIN", panelX + 16, panelY + 16, 0xFFFFFFFF);

        // Status line reads HeadEventManager on every draw, unlike the stop buttons, which are
        // fixed when widgets are built.
        if (HeadEventManager.get().hasActiveEvent()) {
            String activeInfo = (en ? "§a● Ongoing: §e" : "§a● En cours : §e") + HeadEventManager.get().getTitle() + " §7(" + HeadEventManager.get().getMode() + ") · " + HeadEventManager.get().getActiveHeads().size() + " têtes";
            context.method_25303(this.field_22793, activeInfo, panelX + 16, panelY + 30, 0xFFFFFFFF);
        } else {
            context.method_25303(this.field_22793, en ? "§7No head hunt currently running." : "§7Aucune chasse aux têtes en cours.", panelX + 16, panelY + 30, 0xFF888888);
        }

        // Tableau des catégories
        int tableY = panelY + 75;
        // With panelH = 320 the table spans panelY+75 to panelY+250, between the top button row
        // ending at panelY+65 and the bottom buttons starting at panelY+262.
        int tableH = panelH - 145;

        context.method_25294(panelX + 16, tableY, panelX + panelW - 16, tableY + tableH, 0xD008101D);

        int rowY = tableY + 6;
        for (int i = 0; i < categories.size(); i++) {
            // Rows are 18 pixels apart after a 6-pixel top inset, and a row that would overflow
            // the table is not drawn. With tableH = 175, rows 0 to 8 fit, since 6 + 18*8 + 18 =
            // 168 is within 175 while row 9 would reach 186.
            if (rowY + 18 > tableY + tableH) break;

            var cat = categories.get(i);
            boolean isSelected = (i == selectedIndex);

            if (isSelected) {
                context.method_25294(panelX + 18, rowY - 2, panelX + panelW - 18, rowY + 14, 0x4000E5FF);
            }

            // Locale.ROOT keeps number formatting the same whatever the user's locale; the § pairs
            // are formatting codes.
            String text = String.format(Locale.ROOT, "§e#%d §f%s §7(%s) — §a%d têtes", cat.id(), cat.name(), cat.instanceType(), cat.pointsCount());
            context.method_25303(this.field_22793, text, panelX + 24, rowY, 0xFFFFFFFF);

            rowY += 18;
        }

        if (categories.isEmpty()) {
            context.method_25300(this.field_22793, en ? "§7No categories yet. Create one above!" : "§7Aucune catégorie. Créez-en une ci-dessus !", panelX + panelW / 2, tableY + tableH / 2 - 4, 0xFF888888);
        }

        // Widgets are drawn last so they sit above the panel and table.
        super.method_25394(context, mouseX, mouseY, delta);
    }

    @Override
    public boolean method_25402(double mouseX, double mouseY, int button) {
        int panelW = Math.min(500, field_22789 - 40);
        int panelH = Math.min(320, field_22790 - 40);
        int panelX = (field_22789 - panelW) / 2;
        int panelY = (field_22790 - panelH) / 2;

        int tableY = panelY + 75;
        int tableH = panelH - 145;

        if (mouseX >= panelX + 16 && mouseX <= panelX + panelW - 16 && mouseY >= tableY && mouseY <= tableY + tableH) {
            // Inverts the row layout: mouseY = tableY + 42 gives (42 - 6) / 18 = 2. The cast
            // truncates toward zero, so clicks in the 6-pixel inset above the first row also give
            // 0.
            int clickedIndex = (int) ((mouseY - tableY - 6) / 18);
            if (clickedIndex >= 0 && clickedIndex < categories.size()) {
                selectedIndex = clickedIndex;
                // Set global state for Freecam
                var selected = categories.get(selectedIndex);
                // Clicking a row also pushes it into HeadEventEditMode, so edit mode has the
                // choice even before the freecam button is used.
                HeadEventEditMode.setCategory(selected.id(), selected.name(), selected.instanceType());
                // Consumes the click; clicks outside the table, or below the last row, fall
                // through to the widgets.
                return true;
            }
        }

        return super.method_25402(mouseX, mouseY, button);
    }

    @Override
    public void method_25419() {
        if (field_22787 != null) {
            // Returns to the stored parent instead of just dismissing; when parent is null, that
            // null is what method_1507 receives.
            field_22787.method_1507(parent);
        }
    }

    @Override
    public boolean method_25421() {
        return false;
    }
}
