/*
 * Draws a fixed 360x232 staff console centred on the window and turns clicks on it into chat
 * commands sent through the player's field_3944. The left panel has six action buttons, each with
 * a ⚡ selector that stores its row in PokeventState. executeActionByIndex, getActionNameByIndex
 * and the labels array all share that 0–5 row index. The right panel reads the trimmed ID field
 * and two cycling selectors, and appends their values to spawn-placement commands. Drawing and
 * click handling each recompute the same frame origin and hard-coded offsets, so any layout change
 * must be made in both method_25394 and method_25402.
 */
package net.velneza.pokevent;

import net.velneza.client.permissions.ClientAdminPermissions;
import net.velneza.client.phone.rendering.ModernRenderer;
import net.minecraft.class_2561;
import net.minecraft.class_310;
import net.minecraft.class_332;
import net.minecraft.class_3417;
import net.minecraft.class_342;
import net.minecraft.class_437;

public class PokeventQuickAdminScreen extends class_437 {
    /**
     * The frame origin is the centre minus half the frame size. For example, an 854x480 window
     * gives fx = 427 - 180 = 247 and fy = 240 - 116 = 124.
     */
    private static final int FRAME_W = 360;
    private static final int FRAME_H = 232;

    private static final int COLOR_BG = 0xF908090C;
    private static final int COLOR_BORDER = 0xFFD4AF37;
    /**
     * Colour of the 1-pixel top and bottom lines of a hovered action button.
     */
    private static final int COLOR_HIGHLIGHT = 0xAAFFD4AF;
    private static final int COLOR_TEXT = 0xFFFFFFFF;

    /**
     * Set only in method_25426, and only after the permission check passes; the key and character
     * handlers guard against it still being null.
     */
    private class_342 inputField;

    // Rareté selection (1, 2, 3, 4)
    private static final String[] RARITY_LABELS = {"§aRare", "§dEpic", "§6Légendaire", "§cCustom"};
    /**
     * Parallel to RARITY_LABELS by index. The vault command sends the value at activeRarityIndex,
     * so index 2 (Légendaire) sends 3.
     */
    private static final int[] RARITY_VALUES = {1, 2, 3, 4};
    /**
     * Cycles through 0..3 on each click of the Rar box, and starts at the first entry for every
     * new screen instance.
     */
    private int activeRarityIndex = 0;

    // Game Type selection (0: Simon, 1: Timing, 2: Binary, 3: Math) for PC
    private static final String[] GAMETYPE_LABELS = {"§bSimon", "§eTiming", "§aBinary", "§dMath"};
    /**
     * Parallel to GAMETYPE_LABELS; only the PC-door command appends the selected value.
     */
    private static final int[] GAMETYPE_VALUES = {0, 1, 2, 3};
    private int activeGameTypeIndex = 0;

    public PokeventQuickAdminScreen() {
        super(class_2561.method_43470("Console Administrative Pokévent"));
    }

    @Override
    protected void method_25426() {
        // Without admin permission the screen sets the current screen to null and returns before
        // the input field is built.
        if (!ClientAdminPermissions.canPokeventAdmin()) {
            class_310.method_1551().method_1507(null);
            return;
        }

        int centerX = this.field_22789 / 2;
        int centerY = this.field_22790 / 2;
        int fx = centerX - (FRAME_W / 2);
        int fy = centerY - (FRAME_H / 2);

        // Placed at the top of the right panel, with the same x and width (195, 145) as the spawn
        // buttons below it.
        this.inputField = new class_342(this.field_22793, fx + 195, fy + 35, 145, 14, class_2561.method_43470("Code / ID"));
        this.inputField.method_1880(24);
        this.inputField.method_1852("temp_id");
        this.method_25429(this.inputField);
    }

    /**
     * The empty body replaces the parent's method_25420, so the frame drawn by method_25394 is the
     * only backdrop.
     */
    @Override
    public void method_25420(class_332 ctx, int mouseX, int mouseY, float delta) {
        // Do not call super.renderBackground()
    }

    /**
     * Draws back to front: frame, header band, left action column, separator, then the right
     * panel, where the input field comes before the selectors and buttons.
     */
    @Override
    public void method_25394(class_332 ctx, int mouseX, int mouseY, float delta) {
        int centerX = this.field_22789 / 2;
        int centerY = this.field_22790 / 2;
        int fx = centerX - (FRAME_W / 2);
        int fy = centerY - (FRAME_H / 2);

        // Fond et Bordures premium
        ModernRenderer.drawRoundedRectWithBorder(ctx, fx, fy, FRAME_W, FRAME_H, 10, 0xF20A0D18, 0xFF24344D, 1);

        // Bandeau supérieur de la consule
        ModernRenderer.drawVerticalGradient(ctx, fx + 1, fy + 1, FRAME_W - 2, 32, 9, 0xFF141F36, 0xFF0E1626);
        // Ajout effet de brillance en haut (Glass Reflection)
        ModernRenderer.drawGlassRect(ctx, fx + 1, fy + 1, FRAME_W - 2, 32, 9, 0x15FFFFFF);
        ctx.method_25294(fx + 14, fy + 32, fx + FRAME_W - 14, fy + 33, 0x4038BDF8);
        ctx.method_25303(this.field_22793, "✦ CONSOLE ADMINISTRATIVE POKÉVENT", fx + 14, fy + 10, 0xFFFFB830);

        // --- PANEL GAUCHE: ACTIONS RAPIDES ---
        ctx.method_51439(this.field_22793, class_2561.method_43470("§e📂 Actions Rapides"), fx + 15, fy + 24, COLOR_TEXT, false);
        
        String[] labels = {
            "§b🎭 Mode Spectateur",
            "§a✈ Mode Vol (Fly)",
            "§e🔓 Ouvrir Inscriptions",
            "§2🏁 Commencer Match",
            "§c⚠ Réinitialiser",
            "§d⚙ Tableau de Bord"
        };
        
        int[] defaultColors = {0x33007AFF, 0x3330D158, 0x33FF9F0A, 0x3334C759, 0x33FF3B30, 0x33BF5AF2};
        int[] hoverColors = {0x88007AFF, 0x8830D158, 0x88FF9F0A, 0x8834C759, 0x88FF3B30, 0x88BF5AF2};
        
        // Row i sits at fy + 35 + 25 * i and is 20 high, leaving a 5-pixel gap. method_25402 uses
        // the same formula to map a click back to i, so both loops must change together.
        for (int i = 0; i < 6; i++) {
            int btnY = fy + 35 + i * 25;
            // Bouton principal
            drawActionButton(ctx, fx + 15, btnY, 122, 20, labels[i], mouseX, mouseY, defaultColors[i], hoverColors[i]);
            
            // Petit bouton rapide de sélection Sneak (⚡) à droite !
            boolean isSneak = PokeventState.getSneakActionIndex() == i;
            // Hit box for the ⚡ column (x 141..160 from the frame), which is separate from the
            // 122-wide action button ending at x 137.
            boolean hovShortcut = mouseX >= fx + 141 && mouseX <= fx + 141 + 19 && mouseY >= btnY && mouseY <= btnY + 20;
            // The stored sneak row takes priority over hover, so the active selector stays blue
            // even under the cursor.
            int selectorBg = isSneak ? 0x4438BDF8 : (hovShortcut ? 0xFF1E2D44 : 0xFF151D2E);
            int selectorBorder = isSneak ? 0xFF38BDF8 : (hovShortcut ? 0xFF2F405E : 0xFF24344D);
            ModernRenderer.drawRoundedRectWithBorder(ctx, fx + 141, btnY, 19, 20, 5, selectorBg, selectorBorder, 1);
            
            String symbol = isSneak ? "§e⚡" : "§7⚡";
            ctx.method_51439(this.field_22793, class_2561.method_43470(symbol), fx + 141 + 6, btnY + 6, COLOR_TEXT, false);
        }

        // --- SÉPARATEUR VERTICAL ---
        ctx.method_25294(fx + 179, fy + 20, fx + 180, fy + FRAME_H - 12, 0x4038BDF8);

        // --- PANEL DROITE: GESTION SPAWNS ---
        ctx.method_51439(this.field_22793, class_2561.method_43470("§b🛠 Placement de Spawns"), fx + 195, fy + 24, COLOR_TEXT, false);

        // Champ de saisie de l'ID
        this.inputField.method_25394(ctx, mouseX, mouseY, delta);

        // Sélecteurs Rareté & Jeu
        boolean hovRarity = mouseX >= fx + 195 && mouseX <= fx + 195 + 70 && mouseY >= fy + 56 && mouseY <= fy + 70;
        ctx.method_25294(fx + 195, fy + 56, fx + 195 + 70, fy + 70, hovRarity ? 0x66FFFFFF : 0x22FFFFFF);
        // Shows the current index, which method_25402 advances; the change appears on the next
        // frame.
        ctx.method_51439(this.field_22793, class_2561.method_43470("Rar: " + RARITY_LABELS[activeRarityIndex]), fx + 198, fy + 60, COLOR_TEXT, false);

        boolean hovGameType = mouseX >= fx + 270 && mouseX <= fx + 270 + 70 && mouseY >= fy + 56 && mouseY <= fy + 70;
        ctx.method_25294(fx + 270, fy + 56, fx + 270 + 70, fy + 70, hovGameType ? 0x66FFFFFF : 0x22FFFFFF);
        ctx.method_51439(this.field_22793, class_2561.method_43470("Jeu: " + GAMETYPE_LABELS[activeGameTypeIndex]), fx + 273, fy + 60, COLOR_TEXT, false);

        // Boutons d'action d'Injection
        drawActionButton(ctx, fx + 195, fy + 78, 145, 17, "📦 Spawn d'Item", mouseX, mouseY, 0x22FFFFFF, 0x44FFFFFF);
        drawActionButton(ctx, fx + 195, fy + 99, 145, 17, "🔑 Clé d'Accès", mouseX, mouseY, 0x22FFFFFF, 0x44FFFFFF);
        drawActionButton(ctx, fx + 195, fy + 120, 145, 17, "📟 Lecteur de Clé", mouseX, mouseY, 0x22FFFFFF, 0x44FFFFFF);
        drawActionButton(ctx, fx + 195, fy + 141, 145, 17, "🚪 Porte de Clé", mouseX, mouseY, 0x22FFFFFF, 0x44FFFFFF);
        drawActionButton(ctx, fx + 195, fy + 162, 145, 17, "🚪 Porte à PC", mouseX, mouseY, 0x22FFFFFF, 0x44FFFFFF);
        drawActionButton(ctx, fx + 195, fy + 183, 145, 17, "🖥 PC Code", mouseX, mouseY, 0x22FFFFFF, 0x44FFFFFF);
        drawActionButton(ctx, fx + 195, fy + 204, 145, 17, "🛡 Coffre Fort (Vault)", mouseX, mouseY, 0x22FFFFFF, 0x44FFFFFF);
    }

    /**
     * The hover test includes both edges, matching the checks in method_25402. It draws the fill,
     * then a 1-pixel line along the top and the bottom, then the label.
     */
    private void drawActionButton(class_332 ctx, int x, int y, int w, int h, String label, int mouseX, int mouseY, int defaultColor, int hoverColor) {
        boolean hovered = mouseX >= x && mouseX <= x + w && mouseY >= y && mouseY <= y + h;
        ctx.method_25294(x, y, x + w, y + h, hovered ? hoverColor : defaultColor);
        ctx.method_25294(x, y, x + w, y + 1, hovered ? COLOR_HIGHLIGHT : 0x22FFFFFF);
        ctx.method_25294(x, y + h - 1, x + w, y + h, hovered ? COLOR_HIGHLIGHT : 0x22FFFFFF);
        // Centres an 8-pixel text row: h = 20 gives 6, and h = 17 gives (17 - 8) / 2 = 4 after
        // integer division.
        int textOffset = (h - 8) / 2;
        ctx.method_51439(this.field_22793, class_2561.method_43470(label), x + 6, y + textOffset, COLOR_TEXT, false);
    }

    /**
     * Tests regions in order: left actions, sneak selectors, the rarity and game-type boxes, then
     * the spawn column. The first hit returns true; anything else falls through to the parent.
     */
    @Override
    public boolean method_25402(double mouseX, double mouseY, int button) {
        int centerX = this.field_22789 / 2;
        int centerY = this.field_22790 / 2;
        int fx = centerX - (FRAME_W / 2);
        int fy = centerY - (FRAME_H / 2);

        // Passes whether the click lands on the field to method_25365 on every click, before the
        // player check and before any other region is tested.
        this.inputField.method_25365(this.inputField.method_25405(mouseX, mouseY));

        class_310 mc = class_310.method_1551();
        // Without a player or its field_3944 no command can be sent, so the click goes straight to
        // the parent.
        if (mc.field_1724 == null || mc.field_1724.field_3944 == null) return super.method_25402(mouseX, mouseY, button);

        // --- PANEL GAUCHE ACTIONS ---
        if (mouseX >= fx + 15 && mouseX <= fx + 15 + 122) {
            // Uses the same row formula as drawing; a click in the 5-pixel gaps between rows
            // matches no button and falls through.
            for (int i = 0; i < 6; i++) {
                int btnY = fy + 35 + i * 25;
                if (mouseY >= btnY && mouseY <= btnY + 20) {
                    playClickSound();
                    executeActionByIndex(mc, i);
                    return true;
                }
            }
        }

        // --- CLICS SUR LES SÉLECTEURS DE RACCOURCIS SNEAK (⚡) ---
        if (mouseX >= fx + 141 && mouseX <= fx + 141 + 19) {
            for (int i = 0; i < 6; i++) {
                int btnY = fy + 35 + i * 25;
                if (mouseY >= btnY && mouseY <= btnY + 20) {
                    playClickSound();
                    // Stores the row in PokeventState, which the ⚡ highlight reads on each frame,
                    // then names it through getActionNameByIndex in the confirmation message.
                    PokeventState.setSneakActionIndex(i);
                    String actionName = getActionNameByIndex(i);
                    mc.field_1724.method_7353(class_2561.method_43470("§8[§6Staff§8] §aRaccourci Sneak défini sur : §e" + actionName), true);
                    return true;
                }
            }
        }

        // --- PANEL DROITE SPAWNS ---
        String val = this.inputField.method_1882().trim();

        // Clic sur sélecteur de Rareté
        if (mouseX >= fx + 195 && mouseX <= fx + 195 + 70 && mouseY >= fy + 56 && mouseY <= fy + 70) {
            // Wraps round: from the last entry (3) it returns to 0. The same applies to the game
            // type below.
            activeRarityIndex = (activeRarityIndex + 1) % RARITY_LABELS.length;
            return true;
        }

        // Clic sur sélecteur de Type de Jeu
        if (mouseX >= fx + 270 && mouseX <= fx + 270 + 70 && mouseY >= fy + 56 && mouseY <= fy + 70) {
            activeGameTypeIndex = (activeGameTypeIndex + 1) % GAMETYPE_LABELS.length;
            return true;
        }

        // Clic sur le spawn d'Item
        if (mouseX >= fx + 195 && mouseX <= fx + 195 + 145) {
            if (mouseY >= fy + 78 && mouseY <= fy + 78 + 17) {
                // Needs no ID, so this is the only spawn button that ignores the text field.
                mc.field_1724.field_3944.method_45731("pokevent admin set-item-spawn");
                return true;
            }
            // Clé d'Accès
            if (mouseY >= fy + 99 && mouseY <= fy + 99 + 17) {
                // An empty or whitespace-only ID still consumes the click but sends nothing; every
                // ID-based button below follows the same rule.
                if (val.isEmpty()) return true;
                mc.field_1724.field_3944.method_45731("pokevent admin set-spawn-acces " + val);
                return true;
            }
            // Lecteur de Clé
            if (mouseY >= fy + 120 && mouseY <= fy + 120 + 17) {
                if (val.isEmpty()) return true;
                mc.field_1724.field_3944.method_45731("pokevent admin set-spawn-reader " + val);
                return true;
            }
            // Porte de Clé
            if (mouseY >= fy + 141 && mouseY <= fy + 141 + 17) {
                if (val.isEmpty()) return true;
                mc.field_1724.field_3944.method_45731("pokevent admin set-spawn-door " + val);
                return true;
            }
            // Porte à PC
            if (mouseY >= fy + 162 && mouseY <= fy + 162 + 17) {
                if (val.isEmpty()) return true;
                // Appends the selected game-type value. For example, ID abc with Binary selected
                // sends "pokevent admin set-spawn-pc-door abc 2".
                mc.field_1724.field_3944.method_45731("pokevent admin set-spawn-pc-door " + val + " " + GAMETYPE_VALUES[activeGameTypeIndex]);
                return true;
            }
            // PC Code
            if (mouseY >= fy + 183 && mouseY <= fy + 183 + 17) {
                if (val.isEmpty()) return true;
                mc.field_1724.field_3944.method_45731("pokevent admin set-spawn-pc " + val);
                return true;
            }
            // Vault
            if (mouseY >= fy + 204 && mouseY <= fy + 204 + 17) {
                if (val.isEmpty()) return true;
                // Appends the rarity value. For example, ID abc with Légendaire selected sends
                // "pokevent admin set-spawn-vault abc 3".
                mc.field_1724.field_3944.method_45731("pokevent admin set-spawn-vault " + val + " " + RARITY_VALUES[activeRarityIndex]);
                return true;
            }
        }

        // Reached when the click hits no region, including the space between the spawn buttons.
        return super.method_25402(mouseX, mouseY, button);
    }

    // Méthode statique globale d'exécution accessible par les raccourcis Sneak ou les clics
    public static void executeActionByIndex(class_310 mc, int index) {
        // Static, so it can run without this screen open. It checks the player and field_3944
        // itself, and an index outside 0..5 matches no case and does nothing.
        if (mc.field_1724 == null || mc.field_1724.field_3944 == null) return;
        switch (index) {
            case 0:
                // Mode Spectateur
                mc.field_1724.field_3944.method_45731("pokevent admin spec-switch");
                break;
            case 1:
                // Mode Fly
                mc.field_1724.field_3944.method_45731("fly");
                break;
            case 2:
                // Ouvrir
                mc.field_1724.field_3944.method_45731("pokevent admin open");
                break;
            case 3:
                // Commencer
                mc.field_1724.field_3944.method_45731("pokevent admin start");
                break;
            case 4:
                // Reinitialiser
                mc.field_1724.field_3944.method_45731("pokevent admin reset");
                break;
            case 5:
                // Tableau de bord
                mc.execute(() -> mc.method_1507(new PokeventAdminMenuScreen()));
                break;
        }
    }

    /**
     * Index order must match the labels array and executeActionByIndex. Unlike the labels, the
     * names carry no colour codes or icons, and any other index yields Inconnu.
     */
    public static String getActionNameByIndex(int index) {
        switch (index) {
            case 0: return "Mode Spectateur";
            case 1: return "Mode Vol (Fly)";
            case 2: return "Ouvrir Inscriptions";
            case 3: return "Commencer Match";
            case 4: return "Réinitialiser";
            case 5: return "Tableau de Bord";
            default: return "Inconnu";
        }
    }

    /**
     * Plays only when a player exists. It runs before a left-panel action or a sneak selection,
     * not for the spawn buttons.
     */
    private void playClickSound() {
        class_310 mc = class_310.method_1551();
        if (mc.field_1724 != null) {
            mc.field_1724.method_5783(class_3417.field_15015.comp_349(), 1.0F, 1.0F);
        }
    }

    @Override
    public boolean method_25421() {
        return false;
    }

    @Override
    public boolean method_25404(int keyCode, int scanCode, int modifiers) {
        // The field gets the key first, and the parent handles it only if the field does not
        // consume it. The null check covers a screen whose setup returned early for lack of
        // permission.
        if (this.inputField != null && this.inputField.method_25404(keyCode, scanCode, modifiers)) {
            return true;
        }
        return super.method_25404(keyCode, scanCode, modifiers);
    }

    @Override
    public boolean method_25400(char chr, int modifiers) {
        // Typed characters follow the same order: the field first, then the parent.
        if (this.inputField != null && this.inputField.method_25400(chr, modifiers)) {
            return true;
        }
        return super.method_25400(chr, modifiers);
    }
}
