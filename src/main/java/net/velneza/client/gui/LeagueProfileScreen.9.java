package net.velneza.client.gui;

import java.util.ArrayList;
import java.util.List;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.velneza.client.phone.apps.OnyxApp;
import net.velneza.client.phone.rendering.ModernRenderer;
import net.velneza.network.BackendSync;
import net.velneza.util.DisplayTimeZone;
import net.minecraft.class_2561;
import net.minecraft.class_332;
import net.minecraft.class_437;
import net.minecraft.class_5481;
import net.minecraft.class_7529;

@Environment(EnvType.CLIENT)
public class LeagueProfileScreen extends class_437 {
    private static final String[] ARENA_TYPES_EN = { "Mineral", "Ground", "Verdant", "Heights", "Classic", "Hive", "Miasma", "Dragon" };
    private static final String[] ARENA_TYPES_FR = { "Pierre", "Sol", "Plante", "Vol", "Normal", "Insecte", "Poison", "Dragon" };

    private String selectedArenaId = null;

    private boolean editingTitles = false;

    private boolean editingBio = false;

    private class_7529 bioInputField = null;

    private int scrollOffset = 0;

    private boolean draggingProfileScrollbar = false;

    /**
     * Draws the detail page for the selected arena as stacked cards. scrollY advances by each
     * card's height plus a 10px gap, so every section sits below the one before it and all of them
     * move with scrollOffset.
     */
    private void renderTabBadgeDetail(class_332 ctx, int x, int y, int mx, int my, float alpha) {
        int leftW = 270;
        // Content starts 70px below the panel top and shifts up by scrollOffset. The hover tests
        // below also require the mouse to be inside the visible band y+68 to y+272, so rows
        // scrolled out of view do not react.
        int startY = y + 70 - this.scrollOffset;
        boolean isEn = isEnglish();

        boolean hovBack = (mx >= x + 12 && mx <= x + 65 && my >= startY && my <= startY + 12 && my >= y + 68 && my <= y + 68 + 204);
        ctx.method_51433(this.field_22793, (hovBack ? "§f" : "§7") + (isEn ? "← BACK" : "← RETOUR"), x + 12, startY, -1, false);

        int scrollY = startY + 20;

        String[] badgeIcons = { "🪨", "⛰", "🌿", "🪽", "🔘", "🪲", "☠", "🐉" };
        String[] badgeNames = isEn ? ARENA_TYPES_EN : ARENA_TYPES_FR;

        Object arenaObj = findArenaById(this.selectedArenaId);
        String badgeIcon = "🏆";
        String typeName = isEn ? "Unknown" : "Inconnu";
        String name = isEn ? "UNKNOWN ARENA" : "ARÈNE INCONNUE";
        String champion = isEn ? "Unknown" : "Inconnu";
        String statusLabel = isEn ? "§7Offline" : "§7Hors ligne";
        String scheduleStr = isEn ? "No schedule" : "Aucun planning";
        String descStr = isEn ? "No description available for this gym." : "Aucune description disponible pour cette arène.";
        String difficultyStr = "★★★☆☆";

        // Without a master_name the slot counts as vacant. It gets the "?" icon, the "???" type,
        // the slot's type label as its name, an unavailable status and empty difficulty stars.
        if (arenaObj instanceof BackendSync.OfficialArenaInfo arena) {
            boolean hasChampion = (arena.master_name != null && !arena.master_name.isEmpty());
            badgeIcon = hasChampion ? OnyxApp.getBadgeIcon(arena.pokemon_type) : "?";
            typeName = hasChampion ? OnyxApp.getTypeName(arena.pokemon_type, isEn) : "???";
            // badge_value is 1-based and clamped into the 8-entry table. For example, 0 maps to
            // index 0 and 9 maps to index 7.
            name = (arena.display_name != null && hasChampion) ? arena.display_name.toUpperCase() : badgeNames[Math.max(0, Math.min(7, arena.badge_value - 1))].toUpperCase();
            champion = hasChampion ? arena.master_name : (isEn ? "None" : "Aucun");

            if (hasChampion) {
                // A status not matched here keeps the grey offline label set above.
                if ("online".equals(arena.status)) {
                    statusLabel = isEn ? "§aOnline" : "§aEn ligne";
                } else if ("available".equals(arena.status)) {
                    statusLabel = isEn ? "§bAvailable" : "§bDisponible";
                } else if ("offline_available".equals(arena.status)) {
                    statusLabel = isEn ? "§6Offline" : "§6Hors ligne";
                } else if ("indisponible".equalsIgnoreCase(arena.status)) {
                    statusLabel = isEn ? "§cUnavailable" : "§cIndisponible";
                }
            } else {
                statusLabel = isEn ? "§7Unavailable" : "§7Indisponible";
            }

            scheduleStr = hasChampion && arena.current_schedule != null && !arena.current_schedule.isEmpty() ? arena.current_schedule : scheduleStr;
            descStr = hasChampion && arena.description != null && !arena.description.isEmpty()
                    ? arena.description
                    : (isEn ? "No official gym is currently assigned to this slot." : "Aucune arène officielle n'est actuellement assignée à cet emplacement.");
            difficultyStr = hasChampion ? ((arena.difficulty != null && !arena.difficulty.isEmpty()) ? arena.difficulty : difficultyStr) : "☆☆☆☆☆";
        } else if (arenaObj instanceof BackendSync.WonArenaInfo wa) {
            badgeIcon = wa.pokemon_type != null ? OnyxApp.getBadgeIcon(wa.pokemon_type) : badgeIcon;
            typeName = wa.pokemon_type != null ? OnyxApp.getTypeName(wa.pokemon_type, isEn) : typeName;
            name = wa.display_name != null ? wa.display_name.toUpperCase() : name;
            champion = (wa.master_name != null && !wa.master_name.isEmpty()) ? wa.master_name : champion;

            // A won arena counts as official when its type says so or when its badge_value is a
            // slot number from 1 to 8.
            boolean wasOfficial = "OFFICIAL".equalsIgnoreCase(wa.type) || (wa.badge_value >= 1 && wa.badge_value <= 8);
            if (wasOfficial) {
                descStr = isEn
                        ? ("Former official Onyx gym (Slot " + wa.badge_value + ") defeated in the past.")
                        : ("Ancienne arène officielle Onyx (Slot " + wa.badge_value + ") vaincue par le passé.");
            } else {
                descStr = isEn
                        ? "This is a community or archived arena you have defeated."
                        : "Il s'agit d'une arène communautaire ou archivée que vous avez vaincue.";
            }
        } else if (this.selectedArenaId != null && this.selectedArenaId.startsWith("empty-slot-")) {
            name = isEn ? "EMPTY SLOT" : "EMPLACEMENT LIBRE";
            champion = "-";
            descStr = isEn ? "No official gym is currently assigned to this slot." : "Aucune arène officielle n'est actuellement assignée à cet emplacement.";
            difficultyStr = "☆☆☆☆☆";
        }

        String titleText = name;
        // The type prefix is added only when the type resolved to something other than these
        // placeholder labels.
        if (arenaObj != null && typeName != null && !typeName.equalsIgnoreCase("Unknown") && !typeName.equalsIgnoreCase("Inconnu") && !typeName.equals("???")) {
            titleText = (isEn ? "GYM " : "ARÈNE ") + typeName.toUpperCase() + " : " + name;
        }
        ctx.method_51433(this.field_22793, "§l" + titleText, x + 12, scrollY, -18384, false);
        scrollY += 16;

        int cardH = 85;
        ModernRenderer.drawRoundedRectWithBorder(ctx, x + 12, scrollY, leftW - 24, cardH, 6, LeagueUI.applyAlpha(-15393490, alpha),
                LeagueUI.applyAlpha(-14404531, alpha), 1);

        int avatarW = 44;
        int avatarH = 44;
        int avatarX = x + 12 + 10;
        int avatarY = scrollY + (cardH - avatarH) / 2;
        ModernRenderer.drawRoundedRectWithBorder(ctx, avatarX, avatarY, avatarW, avatarH, 8, 806361384,
                LeagueUI.applyAlpha(-14404531, alpha), 1);

        // Push, translate, scale and pop must stay paired. Translating before scaling keeps the
        // 2.2x icon anchored at the avatar's centre column instead of scaling its position too.
        ctx.method_51448().method_22903();
        ctx.method_51448().method_46416(avatarX + avatarW / 2, avatarY + 12, 0.0F);
        ctx.method_51448().method_22905(2.2F, 2.2F, 1.0F);
        ctx.method_25300(this.field_22793, badgeIcon, 0, 0, -1);
        ctx.method_51448().method_22909();

        int textX1 = x + 12 + 60;
        int textX2 = x + 12 + 153;

        double avgRating = 0.0D;
        if (arenaObj instanceof BackendSync.OfficialArenaInfo o) {
            avgRating = o.avg_rating;
        } else if (arenaObj instanceof BackendSync.WonArenaInfo w) {
            avgRating = w.avg_rating;
        }

        ctx.method_51433(this.field_22793, "§lCHAMPION", textX1, scrollY + 8, -7035976, false);
        ctx.method_51448().method_22903();
        ctx.method_51448().method_46416(textX1, scrollY + 18, 0.0F);
        ctx.method_51448().method_22905(0.85F, 0.85F, 1.0F);
        ctx.method_51433(this.field_22793, "§e" + champion, 0, 0, -1, false);
        ctx.method_51448().method_22909();

        ctx.method_51433(this.field_22793, isEn ? "§lSTATUS" : "§lSTATUT", textX2, scrollY + 8, -7035976, false);
        ctx.method_51448().method_22903();
        ctx.method_51448().method_46416(textX2, scrollY + 18, 0.0F);
        ctx.method_51448().method_22905(0.85F, 0.85F, 1.0F);
        ctx.method_51433(this.field_22793, statusLabel, 0, 0, -1, false);
        ctx.method_51448().method_22909();

        ctx.method_51433(this.field_22793, isEn ? "§lDIFFICULTY" : "§lDIFFICULTÉ", textX1, scrollY + 44, -7035976, false);
        ctx.method_51448().method_22903();
        ctx.method_51448().method_46416(textX1, scrollY + 54, 0.0F);
        ctx.method_51448().method_22905(0.85F, 0.85F, 1.0F);
        ctx.method_51433(this.field_22793, "§b" + difficultyStr, 0, 0, -1, false);
        ctx.method_51448().method_22909();

        ctx.method_51433(this.field_22793, isEn ? "§lRATING" : "§lAVIS/NOTE", textX2, scrollY + 44, -7035976, false);
        ctx.method_51448().method_22903();
        ctx.method_51448().method_46416(textX2, scrollY + 54, 0.0F);
        ctx.method_51448().method_22905(0.85F, 0.85F, 1.0F);
        String ratingStarsStr = formatStars(avgRating);
        ctx.method_51433(this.field_22793, ratingStarsStr, 0, 0, -3053825, false);
        ctx.method_51448().method_22909();

        scrollY += cardH + 10;

        // Text width is 234px: the 246px card minus padding on both sides.
        int maxW = leftW - 36;

        ctx.method_51433(this.field_22793, (isEn ? "📅 SCHEDULE · " : "📅 PLANNING · ") + DisplayTimeZone.selectedLabelWithCurrentOffset(isEn), x + 16, scrollY, -18384, false);
        scrollY += 14;

        // Lignes "jour : heures" colorées puis découpées à la largeur du panneau ; les suites sont indentées.
        List<String> rawSchedule = formatSchedule(scheduleStr, isEn);
        List<class_5481> finalLines = new ArrayList<>();
        List<Boolean> isIndented = new ArrayList<>();
        for (String slot : rawSchedule) {
            // Only the first colon splits day from hours, so "Mon: 18:00-20:00" keeps its times
            // intact. A line with no colon, or with a colon at index 0, is wrapped as plain text.
            int colonIdx = slot.indexOf(':');
            if (colonIdx > 0) {
                String day = slot.substring(0, colonIdx).trim();
                String hours = slot.substring(colonIdx + 1).trim();
                // Drops a doubled separator. For example, "Mon::18h" gives the hours "18h".
                if (hours.startsWith(":")) hours = hours.substring(1).trim();
                String fullText = "§6• " + day + " §f: §7" + hours;
                List<class_5481> wrapped = this.field_22793.method_1728(
                        class_2561.method_43470(fullText), maxW);
                for (int j = 0; j < wrapped.size(); j++) {
                    finalLines.add(wrapped.get(j));
                    // isIndented runs parallel to finalLines. Wrapped continuation lines (j > 0)
                    // are drawn 10px further right.
                    isIndented.add(j > 0);
                }
            } else {
                List<class_5481> wrapped = this.field_22793.method_1728(
                        class_2561.method_43470(slot), maxW);
                for (int j = 0; j < wrapped.size(); j++) {
                    finalLines.add(wrapped.get(j));
                    isIndented.add(j > 0);
                }
            }
        }
        // Each line takes 13px (9px font plus a 4px gap), plus 8px padding. For example, 3 lines
        // give 47px.
        int schedH = finalLines.size() * (9 + 4) + 8;

        ModernRenderer.drawRoundedRectWithBorder(ctx, x + 12, scrollY, leftW - 24, schedH, 6, LeagueUI.applyAlpha(-15393490, alpha),
                LeagueUI.applyAlpha(-14404531, alpha), 1);

        for (int i = 0; i < finalLines.size(); i++) {
            int dx = x + 18 + (isIndented.get(i) ? 10 : 0);
            ctx.method_51430(this.field_22793, finalLines.get(i), dx, scrollY + 5 + i * (9 + 4), -4471599, false);
        }
        scrollY += schedH + 10;

        ctx.method_51433(this.field_22793, (isEn ? "📝 DESCRIPTION" : "📝 DESCRIPTION"), x + 16, scrollY, -18384, false);
        scrollY += 14;
        List<String> wrappedDesc = wrapParagraphs(descStr, maxW);
        // Description lines use an 11px pitch. For example, 4 lines give 52px, and empty text
        // still leaves an 8px card.
        int descH = wrappedDesc.size() * (9 + 2) + 8;
        ModernRenderer.drawRoundedRectWithBorder(ctx, x + 12, scrollY, leftW - 24, descH, 6, LeagueUI.applyAlpha(-15393490, alpha),
                LeagueUI.applyAlpha(-14404531, alpha), 1);
        for (int i = 0; i < wrappedDesc.size(); i++) {
            ctx.method_51433(this.field_22793, wrappedDesc.get(i), x + 18, scrollY + 4 + i * (9 + 2), -4471599, false);
        }
        scrollY += descH + 10;

        ctx.method_51433(this.field_22793, (isEn ? "📜 RULES" : "📜 RÈGLES"), x + 16, scrollY, -18384, false);
        scrollY += 14;
        String rulesStr = isEn ? "No specific rules configured." : "Aucune règle spécifique configurée.";
        if (arenaObj instanceof BackendSync.OfficialArenaInfo o) {
            String r = o.rules;
            if (r != null && !r.trim().isEmpty())
                rulesStr = r;
        } else if (arenaObj instanceof BackendSync.WonArenaInfo w) {
            String r = w.rules;
            if (r != null && !r.trim().isEmpty())
                rulesStr = r;
        }
        List<String> wrappedRules = wrapParagraphs(rulesStr, maxW);
        int rulesH = wrappedRules.size() * (9 + 2) + 8;
        ModernRenderer.drawRoundedRectWithBorder(ctx, x + 12, scrollY, leftW - 24, rulesH, 6, LeagueUI.applyAlpha(-15393490, alpha),
                LeagueUI.applyAlpha(-14404531, alpha), 1);
        for (int i = 0; i < wrappedRules.size(); i++) {
            ctx.method_51433(this.field_22793, wrappedRules.get(i), x + 18, scrollY + 4 + i * (9 + 2), -4471599, false);
        }
        scrollY += rulesH + 10;

        // CHALLENGE GYM BUTTON
        String warpStructure = "";
        String arenaId = "";
        String arenaName = "";
        if (arenaObj instanceof BackendSync.OfficialArenaInfo o) {
            warpStructure = o.warp_structure;
            arenaId = o.arena_id;
            arenaName = o.display_name;
        } else if (arenaObj instanceof BackendSync.WonArenaInfo w) {
            warpStructure = w.warp_structure;
            arenaId = w.arena_id;
            arenaName = w.display_name;
        }

        // The challenge button appears only when the arena has a non-blank warp structure. A
        // missing or empty-slot arena therefore shows no button.
        if (warpStructure != null && !warpStructure.trim().isEmpty()) {
            boolean hasWon = hasPlayerWonArena(arenaId);
            LeagueProfileScreen.GymButtonProps props = getGymButtonProps(arenaObj, isEn);
            // When the player has won, the row is 120px for the button, a 10px gap and 80px for
            // the rate button, 210px in total. The row is centred in the 270px column, giving btnX
            // = x+30, or x+55 for the single 160px button.
            int totalW = hasWon ? 210 : 160;
            int btnX = x + (leftW - totalW) / 2;
            int btnY = scrollY;
            int btnW = hasWon ? 120 : 160;
            int btnH = 20;

            boolean hovered = (mx >= btnX && mx <= btnX + btnW && my >= btnY && my <= btnY + btnH && my >= y + 68 && my <= y + 68 + 204);

            // A disabled button ignores hover and always uses the muted colours.
            int buttonColor = props.enabled ? (hovered ? -16612153 : -15788246) : -14800581;
            int buttonBorder = props.enabled ? (hovered ? -13058568 : 1614331384) : 1080325259;

            ModernRenderer.drawRoundedRectWithBorder(ctx, btnX, btnY, btnW, btnH, 5, buttonColor, buttonBorder, 1);
            ctx.method_25300(this.field_22793, props.text, btnX + btnW / 2, btnY + (btnH - 8) / 2, props.enabled ? -1 : -6246720);

            if (hasWon) {
                ensureMyRatingLoaded(arenaId);
                double mine = myRatingFor(arenaId);
                // A rating of 0 or less is treated as no rating yet.
                boolean rated = mine > 0;
                int noterX = btnX + btnW + 10;
                int noterW = 80;
                boolean noterHovered = (mx >= noterX && mx <= noterX + noterW && my >= btnY && my <= btnY + btnH && my >= y + 68
                        && my <= y + 68 + 204);
                ModernRenderer.drawRoundedRectWithBorder(ctx, noterX, btnY, noterW, btnH, 5, noterHovered ? -7130134 : -11002745,
                        noterHovered ? -4160260 : -8510770, 1);
                String label = rated ? ((isEn ? "Edit " : "Modifier ") + formatRatingShort(mine)) : (isEn ? "Rate" : "Noter");
                ctx.method_25300(this.field_22793, label, noterX + noterW / 2, btnY + (btnH - 8) / 2, -1);
            }
        }
    }

    /**
     * Splits text into lines no wider than maxW. Literal "\r\n" has to be replaced before literal
     * "\n", otherwise a stray "\r" would be left behind.
     */
    private List<String> wrapParagraphs(String text, int maxW) {
        List<String> out = new ArrayList<>();
        if (text == null)
            return out;
        // Normalise tous les cas de retour à la ligne : vrais sauts (\n), CRLF
        // (\r\n) et sauts échappés littéraux (séquence à 2 caractères "\n").
        String normalised = text
                .replace("\\r\\n", "\n") // "\r\n" littéral
                .replace("\\n", "\n") // "\n"   littéral
                .replace("\r\n", "\n") // vrai  CRLF
                .replace('\r', '\n'); // retour chariot seul
        // The -1 limit keeps trailing empty pieces, so blank lines survive as empty entries until
        // the trim at the end.
        for (String paragraph : normalised.split("\n", -1)) {
            String trimmed = paragraph.trim();
            if (trimmed.isEmpty()) {
                out.add("");
                continue;
            }
            StringBuilder line = new StringBuilder();
            // Consecutive spaces produce empty words, which are skipped.
            for (String word : trimmed.split(" ")) {
                if (word.isEmpty())
                    continue;
                // A break happens only when the line already has content. A single word wider than
                // maxW is therefore put on its own line unbroken.
                if (line.length() > 0 && this.field_22793.method_1727(line + " " + word) > maxW) {
                    out.add(line.toString());
                    line = new StringBuilder();
                }
                if (line.length() > 0)
                    line.append(' ');
                line.append(word);
            }
            if (line.length() > 0)
                out.add(line.toString());
        }
        // Trailing blank lines are dropped. Null, empty or all-blank text yields an empty list.
        while (!out.isEmpty() && out.get(out.size() - 1).isEmpty())
            out.remove(out.size() - 1);
        return out;
    }

    /**
     * Nothing is drawn when there is nothing to scroll.
     */
    private void renderScrollbar(class_332 ctx, int panelX, int contentTop, int contentBottom, float alpha, int mx, int my) {
        int max = getMaxScroll();
        if (max <= 0)
            return;
        // The track sits at x+264, just inside the 270px content column.
        int sbX = panelX + 264;
        int sbH = contentBottom - contentTop;

        int visibleH = sbH;
        int totalH = max + visibleH;
        // The thumb is proportional to the visible share, with a minimum of 20px. For example, sbH
        // 204 and max 204 give a ratio of 0.5 and a 102px thumb. scrollOffset is expected to stay
        // within 0..max so that scrollP stays within 0..1.
        float ratio = (float) visibleH / (float) totalH;
        int thumbH = Math.max(20, (int) (sbH * ratio));
        float scrollP = (float) this.scrollOffset / (float) max;
        int thumbY = contentTop + (int) ((sbH - thumbH) * scrollP);

        // The hover area reaches 4px left and 5px right of the 3px track, to make it easier to
        // hit.
        boolean hovered = (mx >= sbX - 4 && mx <= sbX + 8 && my >= contentTop && my <= contentBottom);

        int trackCol = LeagueUI.applyAlpha(369098751, alpha);
        ModernRenderer.drawRoundedRect(ctx, sbX, contentTop, 3, sbH, 1, trackCol);

        int thumbCol = this.draggingProfileScrollbar ? LeagueUI.applyAlpha(-13058568, alpha)
                : (hovered ? LeagueUI.applyAlpha(-8530948, alpha) : LeagueUI.applyAlpha(1614331384, alpha));
        ModernRenderer.drawRoundedRect(ctx, sbX, thumbY, 3, thumbH, 1, thumbCol);
    }

    @Override
    public boolean method_25404(int keyCode, int scanCode, int modifiers) {
        // Bio editing is handled first. Escape (GLFW 256) cancels without saving and is consumed,
        // so it does not close the screen.
        if (this.editingBio) {
            if (keyCode == 256) {
                this.editingBio = false;
                playClickSound();
                return true;
            }
            // Enter or keypad Enter (GLFW 257/335) saves, then leaves edit mode.
            if (keyCode == 257 || keyCode == 335) {
                saveBio();
                this.editingBio = false;
                playClickSound();
                return true;
            }
            // Keys the field does not consume fall through to the screen's default handling.
            if (this.bioInputField != null && this.bioInputField.method_25404(keyCode, scanCode, modifiers)) {
                return true;
            }
        }
        if (this.editingTitles) {
            // Escape only leaves title editing here. The screen stays open.
            if (keyCode == 256) {
                this.editingTitles = false;
                playClickSound();
                return true;
            }
        }
        return super.method_25404(keyCode, scanCode, modifiers);
    }

    @Override
    public boolean method_25400(char chr, int modifiers) {
        // Typed characters go to the bio field only while it is being edited.
        if (this.editingBio && this.bioInputField != null) {
            if (this.bioInputField.method_25400(chr, modifiers)) {
                return true;
            }
        }
        return super.method_25400(chr, modifiers);
    }

    /**
     * Label and enabled state for the challenge button. enabled selects between the active and
     * muted colours.
     */
    public static class GymButtonProps {
        public String text;

        public int color;

        public boolean enabled;

        public String actionType;
    }
}
