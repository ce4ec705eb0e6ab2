package net.velneza.client.gui;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.velneza.client.phone.PhoneState;
import net.velneza.client.phone.apps.OnyxApp;
import net.velneza.client.phone.rendering.ModernRenderer;
import net.velneza.network.BackendSync;
import net.minecraft.class_2561;
import net.minecraft.class_332;
import net.minecraft.class_437;

@Environment(EnvType.CLIENT)
public class LeagueProfileScreen extends class_437 {

    /**
     * These lists are indexed by slot order and must keep 8 entries in the same order as each
     * other.
     */
    private static final String[] ARENA_TYPES_EN = {"Mineral", "Ground", "Verdant", "Heights", "Classic", "Hive", "Miasma", "Dragon"};
    private static final String[] ARENA_TYPES_FR = {"Pierre", "Sol", "Plante", "Vol", "Normal", "Insecte", "Poison", "Dragon"};

    private String selectedArenaId = null;

    private boolean profileHistoryExpanded = false;
    private PhoneState state = null;
    private int scrollOffset = 0;

    private void renderStatsSectionHeader(class_332 ctx, int x, int y, int w, String emoji, String label, int color) {
        // Keeps the colour's RGB and sets its alpha to 0x40, giving a faint full-width rule. The
        // next line overdraws its first 80 px at full colour.
        ctx.method_25294(x, y + 11, x + w, y + 12, (color & 0x00FFFFFF) | 0x40000000);
        ctx.method_25294(x, y + 11, x + 80, y + 12, color);
        ctx.method_51433(this.field_22793, emoji + " §l" + label, x + 4, y, color, false);
    }

    /**
     * Lays the cards out in two columns. The icons, vals and colors arrays must be at least as
     * long as titles.
     */
    private int renderStatsCards(class_332 ctx, int x, int startY, int mx, int my,
            int leftW, int cardW, int cardH, int gap,
            String[] titles, String[] vals, String[] icons, int[] colors) {
        int lastY = startY;
        for (int i = 0; i < titles.length; i++) {
            int col = i % 2;
            int row = i / 2;
            int cx = x + 12 + col * (cardW + gap);
            int cy = startY + row * (cardH + gap);
            lastY = cy + cardH;
            boolean hover = mx >= cx && mx < cx + cardW && my >= cy && my < cy + cardH;

            ModernRenderer.drawRoundedRectWithBorder(ctx, cx, cy, cardW, cardH, 6,
                    hover ? 0xFF1A263B : 0xFF151D2E,
                    hover ? 0xFF2F405E : 0xFF24344D,
                    1);
            ctx.method_51433(this.field_22793, icons[i], cx + 6, cy + (cardH - 8) / 2, 0xFFFFFFFF, false);
            // Only the title is scaled to 0.75, and the pop restores the matrix before the value
            // is drawn at full size.
            ctx.method_51448().method_22903();
            ctx.method_51448().method_46416(cx + 20, cy + 4, 0.0F);
            ctx.method_51448().method_22905(0.75f, 0.75f, 1.0f);
            ctx.method_51433(this.field_22793, "§7" + titles[i], 0, 0, 0xFF94A3B8, false);
            ctx.method_51448().method_22909();
            ctx.method_51433(this.field_22793, vals[i], cx + 20, cy + 18, colors[i], false);
        }

        // Rounds up for an odd count, e.g. 5 cards give 3 rows. The returned y includes one
        // trailing gap.
        int rows = (titles.length + 1) / 2;
        return startY + rows * (cardH + gap);
    }

    private void renderTabBadges(class_332 ctx, int x, int y, int mx, int my, float alpha) {
        if (this.selectedArenaId == null) {
            renderTabBadgesGrid(ctx, x, y, mx, my, alpha);
        } else {
            renderTabBadgeDetail(ctx, x, y, mx, my, alpha);
        }
    }

    private void renderTabBadgesGrid(class_332 ctx, int x, int y, int mx, int my, float alpha) {
        int leftW = 270;
        // Scrolling moves the whole grid and everything below it upward.
        int startY = y + 70 - this.scrollOffset;

        String[] badgeIcons = { "🪨", "⛰", "🌿", "🪽", "🔘", "🪲", "☠", "🐉" };
        String[] badgeNames = isEnglish() ? ARENA_TYPES_EN : ARENA_TYPES_FR;

        int badgeSize = 52;
        int spacingX = 8;
        int spacingY = 12;

        int gridBottomY = startY;

        for (int i = 0; i < 8; i++) {
            int row = i / 4;
            int col = i % 4;

            int bx = x + 16 + col * (badgeSize + spacingX);
            // Each row is 52 + 12 + 12 = 76 px tall, leaving room for the name label drawn below
            // the badge.
            int by = startY + row * (badgeSize + spacingY + 12);
            gridBottomY = Math.max(gridBottomY, by + badgeSize + 22);

            BackendSync.OfficialArenaInfo arena = null;
            if (state.officialArenas != null) {
                for (BackendSync.OfficialArenaInfo oa : state.officialArenas) {
                    // Slots are 1-based on the backend, so loop index i maps to badge_value i+1.
                    if (oa.badge_value == i + 1) {
                        arena = oa;
                        break;
                    }
                }
            }

            // Without a non-empty master_name the slot shows "?" and no status dot.
            boolean hasChampion = arena != null && arena.master_name != null && !arena.master_name.isEmpty();

            String badgeIcon;
            if (hasChampion) {
                badgeIcon = OnyxApp.getBadgeIcon(arena.pokemon_type);
            } else {
                badgeIcon = "?";
            }

            // The badges array is indexed by slot. Only a value of 1 counts as earned, and a
            // shorter or null array leaves the remaining slots unearned.
            boolean earned = state.badges != null && state.badges.length > i && state.badges[i] == 1;

            int badgeBg = earned ? 0x3578350F : LeagueUI.applyAlpha(0xFF151D2E, alpha);
            int badgeBorder = earned ? 0xFFFFB830 : LeagueUI.applyAlpha(0xFF24344D, alpha);
            ModernRenderer.drawRoundedRectWithBorder(ctx, bx, by, badgeSize, badgeSize, 8, badgeBg, badgeBorder, 1);

            if (earned) {
                ctx.method_25294(bx + 4, by + 1, bx + badgeSize - 4, by + 2, 0xFFFFAA00);
            }

            if (arena != null && hasChampion) {
                int dotColor = 0xFF94A3B8;
                // Unknown or null statuses keep the grey dot. Only "indisponible" is matched
                // case-insensitively.
                if ("online".equals(arena.status))
                    dotColor = 0xFF2ECC71;
                else if ("available".equals(arena.status))
                    dotColor = 0xFF0A84FF;
                else if ("offline_available".equals(arena.status))
                    dotColor = 0xFFFFA500;
                else if ("indisponible".equalsIgnoreCase(arena.status))
                    dotColor = 0xFFEF4444;

                ModernRenderer.drawCircle(ctx, bx + 8, by + 8, 3, dotColor);
            }

            int iw = this.field_22793.method_1727(badgeIcon);
            ctx.method_51433(this.field_22793, badgeIcon, bx + (badgeSize - iw) / 2, by + (badgeSize - 8) / 2, 0xFFFFFFFF, false);

            String displayName = (arena != null && arena.display_name != null && !arena.display_name.isEmpty())
                    ? arena.display_name
                    : (isEnglish() ? ARENA_TYPES_EN[i] : ARENA_TYPES_FR[i]);
            // Names wider than 60 px are cut to 55 px plus "..", so the label stays roughly within
            // the badge width.
            if (this.field_22793.method_1727(displayName) > 60) {
                displayName = this.field_22793.method_27523(displayName, 55) + "..";
            }
            ctx.method_51448().method_22903();
            // The label is drawn centred at the origin, so translating to the badge's horizontal
            // middle centres it under the badge.
            ctx.method_51448().method_22904(bx + badgeSize / 2.0, by + badgeSize + 4, 0.0);
            ctx.method_51448().method_22905(0.85f, 0.85f, 1.0f);
            ctx.method_27534(this.field_22793, class_2561.method_43470((earned ? "§a" : "§8") + displayName), 0, 0, 0xFFFFFFFF);
            ctx.method_51448().method_22909();
        }

        int accordionX = x + 12;
        int accordionW = leftW - 24;
        int accordionH = 22;
        int accordionY = gridBottomY + 10;

        // Hover also requires the pointer to be between y+68 and y+272, so the accordion does not
        // highlight outside that band.
        boolean isHoveredAcc = mx >= accordionX && mx <= accordionX + accordionW && my >= accordionY
                && my <= accordionY + accordionH && my >= y + 68 && my <= y + 68 + 204;

        ModernRenderer.drawRoundedRectWithBorder(ctx, accordionX, accordionY, accordionW, accordionH, 6,
                isHoveredAcc ? 0xFF1A263B : LeagueUI.applyAlpha(0xFF151D2E, alpha),
                isHoveredAcc ? 0xFF38BDF8 : LeagueUI.applyAlpha(0xFF24344D, alpha), 1);

        boolean isEn = isEnglish();
        String toggleText = (profileHistoryExpanded ? "▲ " : "▼ ")
                + (isEn ? "VIEW ALL EARNED BADGES" : "VOIR TOUS LES BADGES ACQUIS");
        int textW = this.field_22793.method_1727(toggleText);
        ctx.method_51433(this.field_22793, toggleText, accordionX + (accordionW - textW) / 2, accordionY + 7, 0xFFFFFFFF, false);

        if (profileHistoryExpanded) {
            int listY = accordionY + accordionH + 10;

            if (state.wonArenas != null && !state.wonArenas.isEmpty()) {
                List<BackendSync.WonArenaInfo> sortedWon = new ArrayList<>(state.wonArenas);
                // Official arenas first
                sortedWon.sort((a, b) -> {
                    // An arena counts as official if its type is OFFICIAL in any case, or if it
                    // holds a slot from 1 to 8, even when the type says otherwise.
                    boolean aOfficial = "OFFICIAL".equalsIgnoreCase(a.type) || (a.badge_value >= 1 && a.badge_value <= 8);
                    boolean bOfficial = "OFFICIAL".equalsIgnoreCase(b.type) || (b.badge_value >= 1 && b.badge_value <= 8);
                    if (aOfficial && !bOfficial)
                        return -1;
                    if (!aOfficial && bOfficial)
                        return 1;
                    return 0;
                });

                for (BackendSync.WonArenaInfo wa : sortedWon) {
                    boolean isActiveOfficial = false;
                    if (state.officialArenas != null) {
                        for (BackendSync.OfficialArenaInfo oa : state.officialArenas) {
                            // Active means the won arena is still in the current official list; a
                            // won official arena missing from that list shows as a former
                            // official.
                            if (oa.arena_id.equals(wa.arena_id)) {
                                isActiveOfficial = true;
                                break;
                            }
                        }
                    }

                    boolean isOfficial = "OFFICIAL".equalsIgnoreCase(wa.type) || (wa.badge_value >= 1 && wa.badge_value <= 8);

                    int bg = isOfficial ? (isActiveOfficial ? 0x25FFAA00 : 0x250284C7) : LeagueUI.applyAlpha(0xFF151D2E, alpha);
                    int border = isOfficial ? (isActiveOfficial ? 0xFFFFB830 : 0xFF38BDF8) : LeagueUI.applyAlpha(0xFF24344D, alpha);

                    ModernRenderer.drawRoundedRectWithBorder(ctx, x + 16, listY, leftW - 32, 28, 6, bg, border, 1);

                    if (isActiveOfficial) {
                        ctx.method_25294(x + 16, listY, x + 18, listY + 28, 0xFFFFAA00);
                    } else if (isOfficial) {
                        ctx.method_25294(x + 16, listY, x + 18, listY + 28, 0xFF0A84FF);
                    }

                    String emoji = OnyxApp.getBadgeIcon(wa.pokemon_type);
                    ctx.method_51433(this.field_22793, emoji, x + 24, listY + 9, 0xFFFFFFFF, false);
                    ctx.method_51433(this.field_22793, wa.display_name, x + 42, listY + 4, 0xFFFFFFFF, false);

                    String roleText = isEn ? "Community" : "Communautaire";
                    if (isOfficial && !isActiveOfficial) {
                        roleText = (isEn ? "Former official" : "Ancien officiel") + " - Slot " + wa.badge_value;
                    } else if (isActiveOfficial) {
                        roleText = (isEn ? "Active official" : "Officiel actif") + " - Slot " + wa.badge_value;
                    }
                    ctx.method_51448().method_22903();
                    ctx.method_51448().method_46416(x + 42, listY + 16, 0.0F);
                    ctx.method_51448().method_22905(0.8f, 0.8f, 1.0f);
                    ctx.method_51433(this.field_22793, "§7" + roleText + " - " + wa.master_name, 0, 0, 0xFF94A3B8, false);
                    ctx.method_51448().method_22909();

                    // Each row is 28 px tall plus a 4 px gap.
                    listY += 32;
                }
            } else {
                ctx.method_51433(this.field_22793, isEn ? "§oNo badges acquired" : "§oAucun badge acquis", x + 20, listY, 0xFF94A3B8, false);
                listY += 18;
            }

            // This button sits just below whatever the list drew, including the empty-state line.
            int fullY = listY + 4;
            boolean hoverFull = mx >= x + 16 && mx <= x + leftW - 16 && my >= fullY && my <= fullY + 22;
            ModernRenderer.drawRoundedRectWithBorder(ctx, x + 16, fullY, leftW - 32, 22, 6, hoverFull ? 0xFF0284C7 : 0xFF0F172A,
                    hoverFull ? 0xFF38BDF8 : 0x6038BDF8, 1);

            String fullLabel = isEn ? "VIEW FULL ATTEMPT HISTORY" : "VOIR L'HISTORIQUE COMPLET";
            ctx.method_25300(this.field_22793, fullLabel, x + leftW / 2, fullY + 7, 0xFFFFFFFF);
        }
    }

    /**
     * Returns an OfficialArenaInfo or a WonArenaInfo, so callers must check the type. Official
     * arenas are searched first and win when an id appears in both lists. Returns null when state
     * is unset or nothing matches.
     */
    private Object findArenaById(String arenaId) {
        if (state == null) return null;
        if (state.officialArenas != null) {
            for (BackendSync.OfficialArenaInfo oa : state.officialArenas) {
                if (oa.arena_id.equals(arenaId)) return oa;
            }
        }
        if (state.wonArenas != null) {
            for (BackendSync.WonArenaInfo wa : state.wonArenas) {
                if (wa.arena_id.equals(arenaId)) return wa;
            }
        }
        return null;
    }
}
