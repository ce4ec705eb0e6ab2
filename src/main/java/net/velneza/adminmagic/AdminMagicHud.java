/*
 * Builds the AdminMagic side panel on each render call. It first gathers colour-coded text lines
 * for the title, sword state, available modes, controls, target and warnings. It then draws a box
 * sized to the widest line, right-aligned and vertically centred. The selected mode from
 * AdminMagicState decides both the highlighted entry and the top border colour. Some modes add
 * control lines of their own, including the live dash charge read from AdminMagicDashController.
 */
package net.velneza.adminmagic;

import java.util.ArrayList;
import java.util.List;

import net.velneza.util.LanguageUtil;
import net.minecraft.class_1657;
import net.minecraft.class_1802;
import net.minecraft.class_310;
import net.minecraft.class_332;
import net.minecraft.class_9779;

/**
 * HUD overlay for AdminMagic.
 */
public class AdminMagicHud {

    /**
     * Renders the HUD overlay for AdminMagic — mode list with title, state, controls, and target info.
     *
     * @param ctx context de rendu
     * @param tickCounter compteur de ticks
     */
    public static void render(class_332 ctx, class_9779 tickCounter) {
        if (!AdminMagicManager.isModeEnabled()) {
            return;
        }

        class_310 mc = class_310.method_1551();
        // Nothing is drawn while the player is absent or the options flag field_1842 is set.
        if (mc.field_1724 == null || mc.field_1690.field_1842) return;

        // True when the main-hand stack from method_6047 is item class_1802.field_22022. This
        // alone decides the active/suspended state line and the closing warning.
        boolean holdingSword = mc.field_1724.method_6047().method_31574(class_1802.field_22022);
        List<String> lines = new ArrayList<>();

        // Title
        lines.add("§6§l" + AdminMagicI18n.get(AdminMagicState.isApprentice() ? "hud_apprentice_title" : "hud_title"));

        // État
        lines.add("§7" + AdminMagicI18n.get("hud_state") + (holdingSword ? "§a§l" + AdminMagicI18n.get("state_active") : "§c§l" + AdminMagicI18n.get("state_suspended")));
        // Empty strings act as spacer rows: they are not drawn but still take 11 pixels of height.
        lines.add("");

        // Liste des modes
        AdminMagicMode selMode = AdminMagicState.getSelectedMode();
        for (AdminMagicMode mode : AdminMagicMode.values()) {
            // Apprentices see SAFE plus the modes whose isApprenticeMode() is true; everyone else
            // sees every mode in enum order.
            if (AdminMagicState.isApprentice() && mode != AdminMagicMode.SAFE && !mode.isApprenticeMode()) {
                continue;
            }
            boolean isSel = mode == selMode;
            String prefix = isSel ? "§f> " : "  ";

            // This switch has no default, so it must name every AdminMagicMode constant. A new
            // constant needs a case here and in the border switch below, or the file stops
            // compiling.
            String color = isSel ? switch (mode) {
                case SAFE -> "§a§l";
                case FREEZE -> "§b§l";
                case CUFF -> "§7§l";
                case MINIMIZE -> "§9§l";
                case MAXIMIZE -> "§c§l";
                case SHACO -> "§5§l";
                case CHAMELEON -> "§a§l";
                case MORPH -> "§d§l";
                case DONT_TALK -> "§8§l";
                case DASH -> "§e§l";
                case HARD_FREEZE -> "§3§l";
                case SCREAMER -> "§4§l";
                case METEOR_FALLS -> "§6§l";
            } : "§8";

            // Label keys come from the lower-cased constant name, so HARD_FREEZE looks up
            // "mode_hard_freeze".
            String modeLabel = AdminMagicI18n.get("mode_" + mode.name().toLowerCase());
            lines.add(prefix + mode.getIcon() + " " + color + modeLabel);
        }

        lines.add("");
        lines.add("§6" + AdminMagicI18n.get("controls_header"));
        lines.add("§7• §e" + AdminMagicI18n.get("controls_scroll"));
        lines.add("§7• §e" + AdminMagicI18n.get("controls_click"));
        lines.add("§7• §e" + AdminMagicI18n.get("controls_range"));
        if (selMode == AdminMagicMode.CHAMELEON) {
            lines.add("§7• §eMiddle-click: Chameleon menu");
        } else if (selMode == AdminMagicMode.MORPH) {
            lines.add("§7• §eMiddle-click: Morph menu");
            lines.add("§7  §f" + AdminMagicState.getSelectedMorphLabel());
            lines.add(LanguageUtil.isEnglish() ? "§7• §eSneak + right-click entity: copy" : "§7• §eAccroupi + clic droit entité : copier");
            lines.add(LanguageUtil.isEnglish() ? "§7• §eSneak + right-click air: apply" : "§7• §eAccroupi + clic droit vide : appliquer");
        } else if (selMode == AdminMagicMode.DASH && AdminMagicDashController.isCharging()) {
            // For example, a charge held for 1.5 s shows "Charge: 3/10 blocks".
            lines.add("§eCharge: §f" + AdminMagicDashController.getChargeBlocks() + "/10 blocks");
        }

        // Cible
        class_1657 raycastTarget = AdminMagicManager.canUseAdminMagic()
                ? AdminMagicManager.raycastTargetPlayer(20.0) : null;
        String targetDisplay = raycastTarget != null
                ? raycastTarget.method_5477().getString()
                : AdminMagicManager.getTargetedPlayerName();
        if (!targetDisplay.isEmpty()) {
            lines.add("");
            lines.add("§d" + AdminMagicI18n.get("target_prefix") + "§f§l" + targetDisplay);
        }

        // Warning if no sword in hand
        if (!holdingSword) {
            lines.add("");
            lines.add("§c§l" + AdminMagicI18n.get("equip_sword"));
        }

        // Calculate dimensions
        int maxW = 0;
        // Width is measured on the raw strings, § formatting codes included, with the client
        // font's method_1727.
        for (String line : lines) {
            int w = mc.field_1772.method_1727(line);
            if (w > maxW) maxW = w;
        }

        int padding = 6;
        int boxW = maxW + padding * 2;
        // Each line takes 11 pixels, plus 6 pixels of padding above and below. For example, 14
        // lines give 14 × 11 + 12 = 166.
        int boxH = lines.size() * 11 + padding * 2;

        int screenW = mc.method_22683().method_4486();
        int screenH = mc.method_22683().method_4502();

        // Position: Right-aligned, centered Y
        int rightX = screenW - 10;
        int leftX = rightX - boxW;
        int topY = screenH / 2 - boxH / 2;

        // Background
        ctx.method_25294(leftX, topY, rightX, topY + boxH, 0xC010141D);

        // Top border (accent line over 2px)
        int borderColor = switch (selMode) {
            case SAFE -> 0xFF888888;
            case FREEZE -> 0xFF3FB2E1;
            case CUFF -> 0xFFAAAAAA;
            case MINIMIZE -> 0xFF5555FF;
            case MAXIMIZE -> 0xFFFF5555;
            case SHACO -> 0xFFAA55FF;
            case CHAMELEON -> 0xFF55FF88;
            case MORPH -> 0xFFFF55CC;
            case DONT_TALK -> 0xFF777777;
            case DASH -> 0xFFFFDD55;
            case HARD_FREEZE -> 0xFF22BBDD;
            case SCREAMER -> 0xFF991122;
            case METEOR_FALLS -> 0xFFFF8800;
        };
        // The 2-pixel accent strip is painted over the top of the background just filled.
        ctx.method_25294(leftX, topY, rightX, topY + 2, borderColor);

        // Text
        int curY = topY + padding;
        // Each line starts 6 pixels in from the box's left and top edges and is drawn in opaque
        // white, so its own § codes supply the colour.
        for (String line : lines) {
            if (!line.isEmpty()) {
                ctx.method_25303(mc.field_1772, line, leftX + padding, curY, 0xFFFFFFFF);
            }
            curY += 11;
        }
    }
}
