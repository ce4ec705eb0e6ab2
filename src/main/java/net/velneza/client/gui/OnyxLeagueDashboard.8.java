package net.velneza.client.gui;

import java.util.List;

import net.velneza.client.phone.PhoneDataManager;
import net.velneza.client.phone.PhoneState;
import net.velneza.client.phone.TitleSelectionManager;
import net.velneza.client.phone.rendering.ModernRenderer;
import net.velneza.network.BackendSync;
import net.velneza.sound.ModSounds;
import net.velneza.util.LanguageUtil;
import net.minecraft.class_1109;
import net.minecraft.class_2561;
import net.minecraft.class_310;
import net.minecraft.class_327;
import net.minecraft.class_332;
import net.minecraft.class_3532;
import net.minecraft.class_5481;

/**
 * Profile dashboard popups for choosing equipped titles and writing the bio. Layout is recomputed
 * per call from the same constants in both render and click code.
 */
public class OnyxLeagueDashboard {

    // ── State ───────────────────────────────────────────────────────────────
    private boolean editingTitles            = false;
    /**
     * Index of the title slot being edited: 0 is primary, 1 and 2 are the secondary slots.
     */
    private int     selectedTitleSlot        = 0;
    /**
     * First visible row of the unlocked-title grid. Each row holds two titles.
     */
    private int     titleListScrollRow       = 0;

    private boolean editingBio               = false;
    /**
     * Text being edited in the bio popup. It is submitted only through the save button.
     */
    private String  draftBio                 = "";

    // ── Title Edit Popup ───────────────────────────────────────────────────────

    private void renderTitleEditPopup(class_332 ctx, class_327 tr, int x, int y, int w, int h, double mx, double my) {
        int boxW = 360;
        int boxH = 220;
        int bx = x + (w - boxW) / 2;
        int by = y + (h - boxH) / 2;

        PhoneState state = PhoneDataManager.getState();

        // Backdrop
        ctx.method_25294(x, y, x + w, y + h, 0x90000000);
        ModernRenderer.drawGlassRect(ctx, bx, by, boxW, boxH, 16, 0xE01A1A24);
        // A rectangle one pixel larger on every side, drawn over the panel, serves as its outline.
        ModernRenderer.drawGlassRect(ctx, bx - 1, by - 1, boxW + 2, boxH + 2, 17, 0x6060A5FA);

        boolean isEn = isEnglish();
        ctx.method_25300(tr, isEn ? "§b§lEDIT TITLES" : "§b§lÉDITION DES TITRES", bx + boxW / 2, by + 12, 0xFFFFFFFF);

        // Slots
        int slotY = by + 32;
        int slotW = boxW - 40;
        int slotH = 20;

        // Primary Slot
        boolean hov1 = mx >= bx + 20 && mx <= bx + 20 + slotW && my >= slotY && my <= slotY + slotH;
        boolean sel1 = selectedTitleSlot == 0;
        ModernRenderer.drawGlassRect(ctx, bx + 20, slotY, slotW, slotH, 8,
                sel1 ? 0x4060A5FA : (hov1 ? 0x25FFFFFF : 0x15FFFFFF));
        // A blank ID means the slot is empty and shows "None" or "Aucun".
        String primaryId = TitleSelectionManager.at(state.selectedTitles, 0);
        String pTitle = primaryId.isBlank() ? (isEn ? "None" : "Aucun") : formatTitle(primaryId);
        ctx.method_51433(tr, (isEn ? "§7Primary: §b" : "§7Principal: §b") + pTitle, bx + 28, slotY + 6, 0xFFFFFFFF, false);

        slotY += 24;
        // Secondary 1
        boolean hov2 = mx >= bx + 20 && mx <= bx + 20 + slotW && my >= slotY && my <= slotY + slotH;
        boolean sel2 = selectedTitleSlot == 1;
        ModernRenderer.drawGlassRect(ctx, bx + 20, slotY, slotW, slotH, 8,
                sel2 ? 0x4060A5FA : (hov2 ? 0x25FFFFFF : 0x15FFFFFF));
        String secondaryId1 = TitleSelectionManager.at(state.selectedTitles, 1);
        String sTitle1 = secondaryId1.isBlank() ? (isEn ? "None" : "Aucun") : formatTitle(secondaryId1);
        ctx.method_51433(tr, (isEn ? "§7Secondary 1: §b" : "§7Secondaire 1: §b") + sTitle1, bx + 28, slotY + 6, 0xFFFFFFFF, false);

        slotY += 24;
        // Secondary 2
        boolean hov3 = mx >= bx + 20 && mx <= bx + 20 + slotW && my >= slotY && my <= slotY + slotH;
        boolean sel3 = selectedTitleSlot == 2;
        ModernRenderer.drawGlassRect(ctx, bx + 20, slotY, slotW, slotH, 8,
                sel3 ? 0x4060A5FA : (hov3 ? 0x25FFFFFF : 0x15FFFFFF));
        String secondaryId2 = TitleSelectionManager.at(state.selectedTitles, 2);
        String sTitle2 = secondaryId2.isBlank() ? (isEn ? "None" : "Aucun") : formatTitle(secondaryId2);
        ctx.method_51433(tr, (isEn ? "§7Secondary 2: §b" : "§7Secondaire 2: §b") + sTitle2, bx + 28, slotY + 6, 0xFFFFFFFF, false);

        // Titre selection list
        int listY = slotY + 26;
        ctx.method_51433(tr, isEn ? "§7Unlocked titles (click to equip to selected slot):" : "§7Titres débloqués (cliquer pour équiper au slot sélectionné) :", bx + 20, listY, 0xFF94A3B8, false);
        listY += 12;

        List<BackendSync.TitleData> unlocked = state.unlockedTitles;
        if (unlocked == null || unlocked.isEmpty()) {
            ctx.method_25300(tr, "§8Aucun titre débloqué", bx + boxW / 2, listY + 15, 0xFF64748B);
        } else {
            int gridW = (boxW - 50) / 2;
            int gridH = 15;
            int totalRows = (unlocked.size() + 1) / 2;
            // The scroll row counts two-title rows and is clamped so the three visible rows never
            // run past the end. For example, 7 titles give 4 rows, so the maximum row is 1 and the
            // view shows entries 3 to 7.
            titleListScrollRow = class_3532.method_15340(titleListScrollRow, 0, Math.max(0, totalRows - 3));
            
            // Each row holds two entries and at most six entries (three rows) are shown at once.
            int first = titleListScrollRow * 2;
            int end = Math.min(unlocked.size(), first + 6);

            // Compteur de défilement
            String range = (first + 1) + "–" + end + " / " + unlocked.size();
            ctx.method_51433(tr, range, bx + boxW - 20 - tr.method_1727(range), listY - 12, 0xFF64748B, false);

            for (int i = first; i < end; i++) {
                int tx = bx + 20 + (i % 2) * (gridW + 10);
                int ty = listY + ((i - first) / 2) * (gridH + 4);
                
                String tId = unlocked.get(i).id;
                String tName = unlocked.get(i).name;
                // A title is highlighted if it occupies any slot, not only the selected one.
                boolean isEquipped = state.selectedTitles != null && state.selectedTitles.contains(tId);
                
                boolean hovT = mx >= tx && mx <= tx + gridW && my >= ty && my <= ty + gridH;
                ModernRenderer.drawGlassRect(ctx, tx, ty, gridW, gridH, 6, 
                        isEquipped ? 0x3055FF55 : (hovT ? 0x20FFFFFF : 0x10FFFFFF));
                
                // The title name is drawn at 80% scale around its own origin. The push/pop pair
                // keeps the scale from affecting later draws.
                ctx.method_51448().method_22903();
                ctx.method_51448().method_46416(tx + 4, ty + 4, 0);
                ctx.method_51448().method_22905(0.8f, 0.8f, 1f);
                ctx.method_51433(tr, unlocked.get(i).color + tName, 0, 0, 0xFFFFFFFF, true);
                ctx.method_51448().method_22909();
            }
        }

        // Footer controls
        int btnY = by + boxH - 26;
        // Unequip button
        boolean hovUn = mx >= bx + 20 && mx <= bx + 160 && my >= btnY && my <= btnY + 18;
        ModernRenderer.drawGlassRect(ctx, bx + 20, btnY, 140, 18, 8, hovUn ? 0xFFEF4444 : 0x80DC2626);
        ctx.method_25300(tr, isEn ? "UNEQUIP SLOT" : "DÉTIQUETER LE SLOT", bx + 90, btnY + 5, 0xFFFFFFFF);

        // Close button
        boolean hovClose = mx >= bx + boxW - 120 && mx <= bx + boxW - 20 && my >= btnY && my <= btnY + 18;
        ModernRenderer.drawGlassRect(ctx, bx + boxW - 120, btnY, 100, 18, 8, hovClose ? 0xFF60A5FA : 0x803B82F6);
        ctx.method_25300(tr, isEn ? "CLOSE" : "FERMER", bx + boxW - 70, btnY + 5, 0xFFFFFFFF);
    }

    // ── Bio Edit Popup ─────────────────────────────────────────────────────────

    private void renderBioEditPopup(class_332 ctx, class_327 tr, int x, int y, int w, int h, double mx, double my) {
        int boxW = 320;
        int boxH = 190;
        int bx = x + (w - boxW) / 2;
        int by = y + (h - boxH) / 2;

        // Backdrop
        ctx.method_25294(x, y, x + w, y + h, 0x90000000);
        ModernRenderer.drawGlassRect(ctx, bx, by, boxW, boxH, 16, 0xE01A1A24);
        ModernRenderer.drawGlassRect(ctx, bx - 1, by - 1, boxW + 2, boxH + 2, 17, 0x6060A5FA);

        boolean isEn = isEnglish();
        ctx.method_25300(tr, isEn ? "§b§lEDIT EPIC STORY" : "§b§lMODIFIER L'ÉPOPÉE", bx + boxW / 2, by + 12, 0xFFFFFFFF);

        ctx.method_51433(tr, isEn ? "YOUR EPIC STORY (BIOGRAPHY):" : "VOTRE ÉPOPÉE (BIOGRAPHIE) :", bx + 20, by + 30, 0xFF94A3B8, false);

        // Bio text area box
        ModernRenderer.drawGlassRect(ctx, bx + 20, by + 44, boxW - 40, 95, 8, 0x20FFFFFF);

        // Blinking cursor, toggled every 500 ms
        String cursor = (System.currentTimeMillis() / 500) % 2 == 0 ? "§b|" : "";
        String displayBio = draftBio.isEmpty() ? (isEn ? cursor + " §8Click to write..." : cursor + " §8Cliquez pour écrire...") : draftBio + cursor;
        // The text is wrapped to 265 pixels (boxW - 55), and lines are spaced 11 pixels apart from
        // the top of the text area.
        List<class_5481> lines = tr.method_1728(class_2561.method_43470(displayBio), boxW - 55);
        for (int i = 0; i < lines.size(); i++) {
            ctx.method_51430(tr, lines.get(i), bx + 28, by + 50 + i * 11, 0xFFE2E8F0, false);
        }

        // Footer controls
        int btnY = by + boxH - 26;
        boolean hovSave = mx >= bx + 20 && mx <= bx + 150 && my >= btnY && my <= btnY + 18;
        ModernRenderer.drawGlassRect(ctx, bx + 20, btnY, 130, 18, 8, hovSave ? 0xFF10B981 : 0x80059669);
        ctx.method_25300(tr, isEn ? "SAVE" : "ENREGISTRER", bx + 85, btnY + 5, 0xFFFFFFFF);

        boolean hovCancel = mx >= bx + boxW - 150 && mx <= bx + boxW - 20 && my >= btnY && my <= btnY + 18;
        ModernRenderer.drawGlassRect(ctx, bx + boxW - 150, btnY, 130, 18, 8, hovCancel ? 0xFFEF4444 : 0x80DC2626);
        ctx.method_25300(tr, isEn ? "CANCEL" : "ANNULER", bx + boxW - 85, btnY + 5, 0xFFFFFFFF);
    }

    // ── Input Handling ────────────────────────────────────────────────────────

    private void handleTitleEditClick(double mx, double my, int x, int y, int w, int h) {
        int boxW = 360;
        int boxH = 220;
        int bx = x + (w - boxW) / 2;
        int by = y + (h - boxH) / 2;

        int slotY = by + 32;
        int slotW = boxW - 40;
        int slotH = 20;
        // The first hit wins and returns. The order is the slots, then the title grid, then the
        // unequip and close buttons. Clicks outside every target do nothing and leave the popup
        // open.
        if (mx >= bx + 20 && mx <= bx + 20 + slotW && my >= slotY && my <= slotY + slotH) {
            selectedTitleSlot = 0;
            class_310.method_1551().method_1483().method_4873(class_1109.method_4758(ModSounds.PC_CLICK, 1f));
            return;
        }

        slotY += 24;
        if (mx >= bx + 20 && mx <= bx + 20 + slotW && my >= slotY && my <= slotY + slotH) {
            selectedTitleSlot = 1;
            class_310.method_1551().method_1483().method_4873(class_1109.method_4758(ModSounds.PC_CLICK, 1f));
            return;
        }

        slotY += 24;
        if (mx >= bx + 20 && mx <= bx + 20 + slotW && my >= slotY && my <= slotY + slotH) {
            selectedTitleSlot = 2;
            class_310.method_1551().method_1483().method_4873(class_1109.method_4758(ModSounds.PC_CLICK, 1f));
            return;
        }

        int listY = slotY + 26 + 12;
        PhoneState state = PhoneDataManager.getState();
        List<BackendSync.TitleData> unlocked = state.unlockedTitles;
        if (unlocked != null && !unlocked.isEmpty()) {
            int gridW = (boxW - 50) / 2;
            int gridH = 15;
            int totalRows = (unlocked.size() + 1) / 2;
            // The scroll row is clamped again here, just as in the render, so a list that shrank
            // since the last frame still maps clicks to the entries that were drawn.
            titleListScrollRow = class_3532.method_15340(titleListScrollRow, 0, Math.max(0, totalRows - 3));

            int first = titleListScrollRow * 2;
            int end = Math.min(unlocked.size(), first + 6);
            for (int i = first; i < end; i++) {
                // The column comes from the absolute index. Because first is always even, this
                // matches (i - first) % 2.
                int tx = bx + 20 + (i % 2) * (gridW + 10);
                int ty = listY + ((i - first) / 2) * (gridH + 4);
                if (mx >= tx && mx <= tx + gridW && my >= ty && my <= ty + gridH) {
                    TitleSelectionManager.equip(selectedTitleSlot, unlocked.get(i).id);
                    class_310.method_1551().method_1483().method_4873(class_1109.method_4758(ModSounds.PC_CLICK, 1f));
                    return;
                }
            }
        }

        int btnY = by + boxH - 26;
        if (mx >= bx + 20 && mx <= bx + 160 && my >= btnY && my <= btnY + 18) {
            TitleSelectionManager.clear(selectedTitleSlot);
            class_310.method_1551().method_1483().method_4873(class_1109.method_4758(ModSounds.PC_CLICK, 1f));
            return;
        }
        if (mx >= bx + boxW - 120 && mx <= bx + boxW - 20 && my >= btnY && my <= btnY + 18) {
            editingTitles = false;
            class_310.method_1551().method_1483().method_4873(class_1109.method_4758(ModSounds.PC_CLICK, 1f));
            return;
        }
    }

    private void handleBioEditClick(double mx, double my, int x, int y, int w, int h) {
        int boxW = 320;
        int boxH = 190;
        int bx = x + (w - boxW) / 2;
        int by = y + (h - boxH) / 2;

        int btnY = by + boxH - 26;
        if (mx >= bx + 20 && mx <= bx + 150 && my >= btnY && my <= btnY + 18) {
            // The player UUID is sent without dashes and in lower case, as 32 hex characters.
            String uuid = class_310.method_1551().field_1724.method_5667().toString().replace("-", "").toLowerCase();
            // The draft is copied before the async call, so the callback stores the text that was
            // submitted even if draftBio changes later.
            String bioToSubmit = draftBio;
            BackendSync.updateBioAsync(uuid, bioToSubmit, success -> {
                PhoneState state = PhoneDataManager.getState();
                // Local state is updated and saved only in the success callback. The popup closes
                // right away whatever the outcome.
                state.bioEpopee = bioToSubmit;
                PhoneDataManager.saveAsync();
            }, err -> {});
            editingBio = false;
            class_310.method_1551().method_1483().method_4873(class_1109.method_4758(ModSounds.PC_CLICK, 1f));
            return;
        }
        if (mx >= bx + boxW - 150 && mx <= bx + boxW - 20 && my >= btnY && my <= btnY + 18) {
            editingBio = false;
            class_310.method_1551().method_1483().method_4873(class_1109.method_4758(ModSounds.PC_CLICK, 1f));
            return;
        }
    }

    // ── Helpers ─────────────────────────────────────────────────────────────

    private String formatTitle(String id) {
        if (id == null) return "";
        // Null gives an empty string. The ID is upper-cased before "_DEFAULT" is removed anywhere
        // in it, and underscores become spaces. For example, "knight_default" becomes "KNIGHT" and
        // "first_blood" becomes "FIRST BLOOD".
        return id.toUpperCase().replace("_DEFAULT", "").replace("_", " ").trim();
    }

    private boolean isEnglish() {
        return LanguageUtil.isEnglish();
    }
}
