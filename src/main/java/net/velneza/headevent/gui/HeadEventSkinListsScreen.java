/*
 * Shows a two-column panel for managing named skin lists. The left column lists every list that
 * HeadEventSkinManager returns and lets the user pick one to edit. The right column shows the
 * usernames in that list, with controls to add and remove them. Each edit builds a new name list
 * and passes it to HeadEventSkinManager.createOrUpdateList, and that call's callback reloads the
 * local copy through refreshLists. The panel geometry is computed with the same formulas in setup,
 * drawing, scrolling and clicking, so hit tests only line up with what is drawn while those
 * formulas stay identical.
 */
package net.velneza.headevent.gui;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

import net.velneza.headevent.HeadEventApi;
import net.velneza.headevent.HeadEventSkinManager;
import net.velneza.util.LanguageUtil;
import net.minecraft.class_2561;
import net.minecraft.class_332;
import net.minecraft.class_3417;
import net.minecraft.class_342;
import net.minecraft.class_3532;
import net.minecraft.class_4185;
import net.minecraft.class_437;

/**
 * GUI avancée pour gérer les listes de skins de l'Head Event.
 */
public class HeadEventSkinListsScreen extends class_437 {

    /**
     * Screen that method_25419 switches back to.
     */
    private final class_437 parent;
    /**
     * May be null; it receives the confirmed list just before the screen closes.
     */
    private final Consumer<HeadEventApi.SkinList> onSelectedCallback;

    /**
     * Local snapshot of the manager's lists, replaced in full by refreshLists. Row indices into it
     * only hold until the next refresh.
     */
    private final List<HeadEventApi.SkinList> lists = new ArrayList<>();
    /**
     * Row being edited, which is separate from the list chosen for the event. refreshLists keeps
     * it within 0..size-1, or at 0 when there are no lists, so every use checks the bound first.
     */
    private int selectedListIndex = 0;

    /**
     * Pixel amount subtracted from each row's y position. The scroll handler clamps it to
     * 0..maxScroll.
     */
    private int listsScrollOffset = 0;
    /**
     * Reset to 0 whenever a different list is clicked, so a newly picked list starts at its first
     * player.
     */
    private int playersScrollOffset = 0;

    private class_342 newListNameField;
    private class_342 addPlayerField;

    public HeadEventSkinListsScreen(class_437 parent, Consumer<HeadEventApi.SkinList> onSelectedCallback) {
        super(class_2561.method_43470("Head Event Skin Lists"));
        this.parent = parent;
        this.onSelectedCallback = onSelectedCallback;
    }

    @Override
    protected void method_25426() {
        super.method_25426();
        this.method_37067();

        boolean en = LanguageUtil.isEnglish();

        // The panel is capped at 520x330 and keeps at least 20 pixels of margin on each side. For
        // example, an 854x480 screen gives a 520x330 panel at (167, 75).
        int panelW = Math.min(520, field_22789 - 40);
        int panelH = Math.min(330, field_22790 - 40);
        int panelX = (field_22789 - panelW) / 2;
        int panelY = (field_22790 - panelH) / 2;

        // Loads the snapshot before the first frame, so the list and player columns have data to
        // draw.
        refreshLists();

        // Left Column: Manage Lists
        this.newListNameField = new class_342(field_22793, panelX + 16, panelY + 45, 140, 20, class_2561.method_43470(""));
        this.newListNameField.method_47404(class_2561.method_43470(en ? "New list name..." : "Nom nouvelle liste..."));
        this.method_37063(newListNameField);

        this.method_37063(class_4185.method_46430(class_2561.method_43470(en ? "+ New List" : "+ Nouvelle"), btn -> {
            String name = newListNameField.method_1882().trim();
            // The name must be non-blank and must differ case-insensitively from every existing
            // name, so "Abc" is rejected when "abc" exists. A new list is seeded with two fixed
            // usernames.
            if (!name.isBlank() && lists.stream().noneMatch(l -> l.name().equalsIgnoreCase(name))) {
                HeadEventSkinManager.createOrUpdateList(name, List.of("Doc", "Notch"), created -> {
                    newListNameField.method_1852("");
                    refreshLists();

                    // Select the newly added list
                    for (int i = 0; i < lists.size(); i++) {
                        if (lists.get(i).id() == created.id()) {
                            selectedListIndex = i;
                            break;
                        }
                    }
                });
            }
        }).method_46434(panelX + 160, panelY + 45, 80, 20).method_46431());

        // Right Column: Selection Manager
        this.addPlayerField = new class_342(field_22793, panelX + 260, panelY + 45, 150, 20, class_2561.method_43470(""));
        this.addPlayerField.method_47404(class_2561.method_43470(en ? "Player username..." : "Pseudo joueur..."));
        this.method_37063(addPlayerField);

        this.method_37063(class_4185.method_46430(class_2561.method_43470(en ? "+ Add" : "+ Ajouter"), btn -> {
            String p = addPlayerField.method_1882().trim();
            // The bound check keeps the button inert when there are no lists.
            if (!p.isBlank() && selectedListIndex >= 0 && selectedListIndex < lists.size()) {
                HeadEventApi.SkinList cur = lists.get(selectedListIndex);
                // The full updated name list is built here and sent as a whole. The contains test
                // is case-sensitive, so an existing "Abc" does not block "abc".
                java.util.List<String> updatedSkins = new ArrayList<>(cur.skins());
                if (!updatedSkins.contains(p)) {
                    updatedSkins.add(p);
                    // The list is addressed by its name, so the update lands on the list currently
                    // being edited.
                    HeadEventSkinManager.createOrUpdateList(cur.name(), updatedSkins, updated -> {
                        addPlayerField.method_1852("");
                        refreshLists();
                    });
                }
            }
        }).method_46434(panelX + 416, panelY + 45, 88, 20).method_46431());

        // Bottom Actions
        this.method_37063(class_4185.method_46430(class_2561.method_43470(en ? "✔ Select for Event" : "✔ Choisir cette Liste"), btn -> {
            if (selectedListIndex >= 0 && selectedListIndex < lists.size()) {
                HeadEventApi.SkinList cur = lists.get(selectedListIndex);
                HeadEventSkinManager.setSelectedListId(cur.id());
                // The confirmation sound (pitch 1.2) plays only when a client and a local player
                // exist; the selection is stored either way.
                if (field_22787 != null && field_22787.field_1724 != null) {
                    field_22787.field_1724.method_5783(class_3417.field_14627, 1.0f, 1.2f);
                }
                if (onSelectedCallback != null) {
                    onSelectedCallback.accept(cur);
                }
                // Closing comes last, so the callback sees the screen still open.
                this.method_25419();
            }
        }).method_46434(panelX + 16, panelY + panelH - 35, 170, 22).method_46431());

        this.method_37063(class_4185.method_46430(class_2561.method_43470(en ? "🗑 Delete List" : "🗑 Supprimer Liste"), btn -> {
            if (selectedListIndex >= 0 && selectedListIndex < lists.size()) {
                HeadEventApi.SkinList cur = lists.get(selectedListIndex);
                HeadEventSkinManager.deleteList(cur.id(), ok -> {
                    // The deleted row's index may no longer exist, so the selection returns to the
                    // first row before the reload.
                    selectedListIndex = 0;
                    refreshLists();
                });
            }
        }).method_46434(panelX + 196, panelY + panelH - 35, 140, 22).method_46431());

        this.method_37063(class_4185.method_46430(class_2561.method_43470(en ? "Back" : "Retour"), btn -> this.method_25419())
                .method_46434(panelX + panelW - 130, panelY + panelH - 35, 114, 22).method_46431());
    }

    /**
     * Reloads the snapshot and clamps a selection that now points past the end to the last row.
     * For example, with 3 lists and index 5 the index becomes 2; with no lists it becomes 0.
     */
    private void refreshLists() {
        lists.clear();
        lists.addAll(HeadEventSkinManager.getSkinLists());
        if (selectedListIndex >= lists.size()) {
            selectedListIndex = Math.max(0, lists.size() - 1);
        }
    }

    @Override
    public void method_25420(class_332 ctx, int mouseX, int mouseY, float delta) {
        // Le fond sombre est dessiné directement dans le rendu principal.
    }

    @Override
    public void method_25394(class_332 context, int mouseX, int mouseY, float delta) {
        // Translucent dim over the whole screen, drawn here because method_25420 draws nothing.
        context.method_25294(0, 0, field_22789, field_22790, 0xB0000000);

        boolean en = LanguageUtil.isEnglish();
        int panelW = Math.min(520, field_22789 - 40);
        int panelH = Math.min(330, field_22790 - 40);
        int panelX = (field_22789 - panelW) / 2;
        int panelY = (field_22790 - panelH) / 2;

        // Draw main overlay box
        context.method_25294(panelX, panelY, panelX + panelW, panelY + panelH, 0xF0101824);
        context.method_25294(panelX, panelY, panelX + panelW, panelY + 2, 0xFFFF00D4); // Hot pink top border

        context.method_25303(field_22793, en ? "§d§lHEAD EVENT — SKIN LISTS MANAGER" : "§d§lCHASSE AUX TÊTES — GESTION DES LISTES DE SKINS", panelX + 16, panelY + 16, 0xFFFFFFFF);

        // Read from the manager every frame, so the label follows the stored selection rather than
        // the highlighted row.
        String activeName = HeadEventSkinManager.getSelectedList().name();
        context.method_25303(field_22793, (en ? "§7Active List: §a" : "§7Liste Active : §a") + activeName, panelX + 16, panelY + 30, 0xFFFFFFFF);

        // -----------------------------------------------------
        // LEFT PANEL: LIST OF ALL SKIN LISTS
        // -----------------------------------------------------
        int leftBoxW = 224;
        int boxY = panelY + 74;
        // Leaves 74 pixels above the boxes for the title and fields, and 44 below for the bottom
        // buttons. A 330-pixel panel gives 212.
        int boxH = panelH - 118;

        context.method_25294(panelX + 16, boxY, panelX + 16 + leftBoxW, boxY + boxH, 0xD008101D);

        int totalListsH = lists.size() * 18;
        // Clips drawing to the left box, so rows that are partly scrolled out are cut at its
        // edges.
        context.method_44379(panelX + 16, boxY, panelX + 16 + leftBoxW, boxY + boxH);

        for (int i = 0; i < lists.size(); i++) {
            // Rows are spaced 18 pixels apart starting 6 pixels below the box top and shifted up
            // by the scroll offset. Rows lying wholly outside the box are skipped.
            int rowY = boxY + 6 + i * 18 - listsScrollOffset;
            if (rowY + 18 < boxY || rowY > boxY + boxH) continue;

            HeadEventApi.SkinList l = lists.get(i);
            boolean isSelected = (i == selectedListIndex);
            // The filled green marker shows the list chosen for the event. The pink highlight
            // shows the row being edited, and the two can sit on different rows.
            boolean isActiveForEvent = (l.id() == HeadEventSkinManager.getSelectedList().id());

            if (isSelected) {
                context.method_25294(panelX + 18, rowY - 2, panelX + 14 + leftBoxW, rowY + 14, 0x40FF00D4);
            }

            String prefix = isActiveForEvent ? "§a● " : "§7○ ";
            String title = prefix + "§f" + l.name() + " §7(" + l.skins().size() + ")";
            context.method_25303(field_22793, title, panelX + 22, rowY, 0xFFFFFFFF);
        }
        context.method_44380();

        // Scrollbar for LEFT lists panel
        if (totalListsH > boxH - 12) {
            int trackH = boxH - 8;
            // The thumb length is proportional to the visible share, with a minimum of 14. In the
            // example, 204 * 200 / 216 gives 188.
            int thumbH = Math.max(14, (int) ((float) trackH * (boxH - 12) / totalListsH));
            int maxScroll = totalListsH - (boxH - 12);
            // The thumb moves across the track space the thumb does not fill. With maxScroll 16,
            // an offset of 8 places it 4 + 0.5 * 16 = 12 pixels below boxY.
            int thumbY = boxY + 4 + (int) ((float) listsScrollOffset / maxScroll * (trackH - thumbH));
            int barX = panelX + 16 + leftBoxW - 5;
            context.method_25294(barX, boxY + 4, barX + 3, boxY + 4 + trackH, 0x40000000);
            context.method_25294(barX, thumbY, barX + 3, thumbY + thumbH, 0x90FF00D4);
        }

        // -----------------------------------------------------
        // RIGHT PANEL: PLAYERS IN SELECTED SKIN LIST
        // -----------------------------------------------------
        int rightBoxX = panelX + 250;
        // Fills the rest of the panel to the right of the left column, keeping a 16-pixel margin;
        // a 520-wide panel gives 254.
        int rightBoxW = panelW - 266;
        context.method_25294(rightBoxX, boxY, rightBoxX + rightBoxW, boxY + boxH, 0xD008101D);

        if (selectedListIndex >= 0 && selectedListIndex < lists.size()) {
            HeadEventApi.SkinList cur = lists.get(selectedListIndex);
            context.method_25303(field_22793, "§e" + cur.name() + " §7(" + cur.skins().size() + (en ? " players)" : " joueurs)"), rightBoxX + 8, boxY + 6, 0xFFFFFFFF);

            int totalPlayersH = cur.skins().size() * 16;
            // Player rows start below the 20-pixel header line and are 16 pixels apart.
            int contentBoxY = boxY + 20;
            int contentBoxH = boxH - 24;

            context.method_44379(rightBoxX, contentBoxY, rightBoxX + rightBoxW, contentBoxY + contentBoxH);

            for (int pIdx = 0; pIdx < cur.skins().size(); pIdx++) {
                int pRowY = contentBoxY + 2 + pIdx * 16 - playersScrollOffset;
                if (pRowY + 16 < contentBoxY || pRowY > contentBoxY + contentBoxH) continue;

                String playerName = cur.skins().get(pIdx);
                context.method_25294(rightBoxX + 8, pRowY - 1, rightBoxX + rightBoxW - 8, pRowY + 13, 0x30FFFFFF);
                context.method_25303(field_22793, "§b" + playerName, rightBoxX + 14, pRowY + 1, 0xFFFFFFFF);

                // Modern Player Remove Button (small X)
                int removeX = rightBoxX + rightBoxW - 24;
                // Hover highlighting covers 14 pixels wide starting 2 pixels left of the marker,
                // over the row's height.
                boolean hoveringX = mouseX >= removeX - 2 && mouseX <= removeX + 12 && mouseY >= pRowY - 1 && mouseY <= pRowY + 13;
                context.method_25303(field_22793, hoveringX ? "§c[✕]" : "§7[✕]", removeX, pRowY + 1, 0xFFFFFFFF);
            }
            context.method_44380();

            // Scrollbar for RIGHT player panel
            if (totalPlayersH > contentBoxH) {
                int trackH = contentBoxH - 4;
                // Same proportional thumb as the left column, measured against the full content
                // height with no padding subtracted.
                int thumbH = Math.max(14, (int) ((float) trackH * contentBoxH / totalPlayersH));
                int maxScroll = totalPlayersH - contentBoxH;
                int thumbY = contentBoxY + 2 + (int) ((float) playersScrollOffset / maxScroll * (trackH - thumbH));
                int barX = rightBoxX + rightBoxW - 5;
                context.method_25294(barX, contentBoxY + 2, barX + 3, contentBoxY + 2 + trackH, 0x40000000);
                context.method_25294(barX, thumbY, barX + 3, thumbY + thumbH, 0x90FF00D4);
            }

            if (cur.skins().isEmpty()) {
                // A placeholder is centred in the right box when the list is empty.
                context.method_25300(field_22793, en ? "§7No players in this list." : "§7Aucun joueur dans cette liste.", rightBoxX + rightBoxW / 2, boxY + boxH / 2 - 4, 0xFF888888);
            }
        }

        // Called after the panel is drawn, so the added fields and buttons appear on top of it.
        super.method_25394(context, mouseX, mouseY, delta);
    }

    @Override
    public boolean method_25401(double mouseX, double mouseY, double horizontalAmount, double verticalAmount) {
        int panelW = Math.min(520, field_22789 - 40);
        int panelH = Math.min(330, field_22790 - 40);
        int panelX = (field_22789 - panelW) / 2;
        int panelY = (field_22790 - panelH) / 2;

        int leftBoxW = 224;
        int boxY = panelY + 74;
        int boxH = panelH - 118;

        // Scroll on Lists (Left)
        if (mouseX >= panelX + 16 && mouseX <= panelX + 16 + leftBoxW && mouseY >= boxY && mouseY <= boxY + boxH) {
            int totalH = lists.size() * 18;
            int maxScroll = Math.max(0, totalH - (boxH - 12));
            // A positive verticalAmount lowers the offset by 20 pixels per unit, then the value is
            // clamped. For example, scrolling down by one step from offset 0 with maxScroll 16
            // gives 20, which is clamped to 16.
            listsScrollOffset = class_3532.method_15340(listsScrollOffset - (int) (verticalAmount * 20.0), 0, maxScroll);
            return true;
        }

        // Scroll on Players (Right)
        int rightBoxX = panelX + 250;
        int rightBoxW = panelW - 266;
        if (mouseX >= rightBoxX && mouseX <= rightBoxX + rightBoxW && mouseY >= boxY && mouseY <= boxY + boxH) {
            // With no list selected, the event falls through to super.
            if (selectedListIndex >= 0 && selectedListIndex < lists.size()) {
                HeadEventApi.SkinList cur = lists.get(selectedListIndex);
                int totalH = cur.skins().size() * 16;
                int contentBoxH = boxH - 24;
                int maxScroll = Math.max(0, totalH - contentBoxH);
                playersScrollOffset = class_3532.method_15340(playersScrollOffset - (int) (verticalAmount * 18.0), 0, maxScroll);
                return true;
            }
        }

        return super.method_25401(mouseX, mouseY, horizontalAmount, verticalAmount);
    }

    @Override
    public boolean method_25402(double mouseX, double mouseY, int button) {
        int panelW = Math.min(520, field_22789 - 40);
        int panelH = Math.min(330, field_22790 - 40);
        int panelX = (field_22789 - panelW) / 2;
        int panelY = (field_22790 - panelH) / 2;

        int leftBoxW = 224;
        int boxY = panelY + 74;
        int boxH = panelH - 118;

        // Select a skin list (Left)
        if (mouseX >= panelX + 16 && mouseX <= panelX + 16 + leftBoxW && mouseY >= boxY && mouseY <= boxY + boxH) {
            // Reverses the row placement: subtract the box top and the 6-pixel padding, add the
            // offset, then divide by 18. For example, mouseY = boxY + 46 at offset 0 gives 2.2,
            // which becomes row 2. The cast truncates toward zero, so the 6-pixel strip above the
            // first row also maps to 0.
            int clickedIdx = (int) ((mouseY - boxY - 6.0 + listsScrollOffset) / 18.0);
            if (clickedIdx >= 0 && clickedIdx < lists.size()) {
                if (selectedListIndex != clickedIdx) {
                    selectedListIndex = clickedIdx;
                    playersScrollOffset = 0;
                }
                return true;
            }
        }

        // Remove a skin from the selected list (Right)
        int rightBoxX = panelX + 250;
        int rightBoxW = panelW - 266;
        int contentBoxY = boxY + 20;
        int contentBoxH = boxH - 24;
        // Only the area below the header line counts as player rows.
        if (mouseX >= rightBoxX && mouseX <= rightBoxX + rightBoxW && mouseY >= contentBoxY && mouseY <= contentBoxY + contentBoxH) {
            if (selectedListIndex >= 0 && selectedListIndex < lists.size()) {
                HeadEventApi.SkinList cur = lists.get(selectedListIndex);
                // The same reversal as the left column, using 2 pixels of padding and 16-pixel
                // rows.
                int pIdx = (int) ((mouseY - contentBoxY - 2.0 + playersScrollOffset) / 16.0);
                if (pIdx >= 0 && pIdx < cur.skins().size()) {
                    // Checked X button clicked
                    int removeX = rightBoxX + rightBoxW - 24;
                    // The click zone is 20 pixels wide, starting 4 pixels left of the marker.
                    // Clicks elsewhere on the row fall through to super.
                    if (mouseX >= removeX - 4 && mouseX <= removeX + 16) {
                        java.util.List<String> updated = new ArrayList<>(cur.skins());
                        // Removes by position with remove(int), so when a name appears twice only
                        // the clicked entry goes.
                        updated.remove(pIdx);
                        // Sent under the same name. The local snapshot, and so the drawn rows,
                        // only change once the callback runs refreshLists.
                        HeadEventSkinManager.createOrUpdateList(cur.name(), updated, res -> refreshLists());
                        return true;
                    }
                }
            }
        }

        return super.method_25402(mouseX, mouseY, button);
    }

    @Override
    public void method_25419() {
        // Hands control back to the parent screen instead of closing, and does nothing when no
        // client is set.
        if (field_22787 != null) {
            field_22787.method_1507(parent);
        }
    }

    @Override
    public boolean method_25421() {
        return false;
    }
}
