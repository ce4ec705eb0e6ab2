package net.velneza.client.gui;

import java.util.HashMap;
import java.util.Map;

import net.velneza.client.phone.PhoneDataManager;
import net.velneza.client.phone.PhoneState;
import net.velneza.client.phone.apps.OnyxApp;
import net.velneza.client.phone.rendering.ModernRenderer;
import net.velneza.network.BackendSync;
import net.velneza.util.DisplayTimeZone;
import net.velneza.util.LanguageUtil;
import net.minecraft.class_1792;
import net.minecraft.class_1799;
import net.minecraft.class_1802;
import net.minecraft.class_2561;
import net.minecraft.class_2960;
import net.minecraft.class_327;
import net.minecraft.class_332;
import net.minecraft.class_5481;
import net.minecraft.class_7923;

public class OnyxLeagueDashboard {

    /**
     * Shared by every dashboard and keyed by the reward's item id string, so each stack is built
     * once instead of once per card per frame. Entries are never removed.
     */
    private static final Map<String, class_1799> ITEM_STACK_CACHE = new HashMap<>();
    /**
     * Zero-based badge index (0 to 7), with -1 meaning none. renderArenaDetail indexes the 8-entry
     * fallback arrays with it, so it must be in range before that view is drawn.
     */
    private int selectedBadge = -1;
    private float scrollOffset = 0;
    private float horizontalScrollOffset = 0;

    private float animationTimer = 0.0f;
    private float maxScrollOffset = 0;

    private void renderLeagueHistory(class_332 ctx, class_327 tr, int x, int y, int w, int h, double mx, double my) {
        // The int cast drops the fractional part of the scroll, so content moves in whole pixels.
        int scrollY = y + 10 - (int) scrollOffset;
        // Back Button
        boolean hovBack = mx >= x && mx <= x + 50 && my >= scrollY && my <= scrollY + 12;
        ctx.method_51433(tr, (hovBack ? "\u00A7f" : "\u00A77") + "\u2190 RETOUR", x,
                scrollY, 0xFF94A3B8, false);
        ctx.method_51433(tr, "\u00A7lHISTOIRE DE LEAGUE-WAY", x + 65,
                scrollY, 0xFFFFFFFF, true);

        scrollY += 45;
        String history = "Fondée il y a des siècles par le Grand Maître Onyx, League-Way était à l'origine un refuge pour les Pokémon rares. Avec le temps, ce sanctuaire s'est transformé en un empire de compétition. Aujourd'hui, l'histoire se écrit chaque jour à travers vos combats.";
        int maxW = w - 20;
        for (class_5481 line : tr.method_1728(class_2561.method_30163(history), maxW)) {
            ctx.method_51430(tr, line, x + 10, scrollY, 0xFFFFFFFF, false);
            scrollY += 12;
        }
        // scrollY already has scrollOffset subtracted, so adding it back gives the content bottom
        // in unscrolled coordinates. Example: y=0, h=200, content ending at 350 gives a max scroll
        // of 150. The result is never negative.
        this.maxScrollOffset = Math.max(0, scrollY + scrollOffset - (y + h));
    }

    private void renderLeagueArenas(class_332 ctx, class_327 tr, int x, int y, int w, int h, double mx, double my) {
        PhoneState state = PhoneDataManager.getState();
        int scrollY = y + 10 - (int) scrollOffset;

        // Back Button
        boolean hovBack = mx >= x && mx <= x + 50 && my >= scrollY && my <= scrollY + 12;
        ctx.method_51433(tr, (hovBack ? "\u00A7f" : "\u00A77") + "\u2190 RETOUR", x,
                scrollY, 0xFF94A3B8, false);
        ctx.method_51433(tr, "\u00A7lSÉRIE MONDIALE ONYX", x + 65,
                scrollY, 0xFFFFFFFF, true);

        scrollY += 40;

        // 8 badges in a 4x2 grid
        int bSize = (w - 60) / 4;
        String[] icons = { "🪨", "⛰", "🌿", "🪽", "🔘", "🪲", "☠", "🐉" };
        String[] badgeNames = { "Mineral", "Ground", "Verdant", "Heights", "Classic", "Hive", "Miasma", "Dragon" };

        boolean[] earned = new boolean[8];
        for (int i = 0; i < 8; i++) {
            // A missing or too-short badges array counts as not earned. Only the value 1 marks a
            // badge as earned.
            earned[i] = state.badges != null && state.badges.length > i && state.badges[i] == 1;
        }

        int lastBy = scrollY;
        for (int i = 0; i < 8; i++) {
            int r = i / 4;
            int c = i % 4;
            int bx = x + c * (bSize + 20);
            // The extra 45 px per row leaves room for the name (bSize+5) and the status line
            // (bSize+16) under each badge.
            int by = scrollY + r * (bSize + 45);
            // Overwritten on every pass, so after the loop it holds the bottom of the second row
            // plus 40.
            lastBy = by + bSize + 40;

            // Find Arena data
            BackendSync.OfficialArenaInfo arena = null;
            if (state.officialArenas != null) {
                for (BackendSync.OfficialArenaInfo oa : state.officialArenas) {
                    // badge_value is 1-based while i is 0-based. The first matching arena wins.
                    if (oa.badge_value == i + 1) {
                        arena = oa;
                        break;
                    }
                }
            }

            String badgeIcon = arena != null && arena.pokemon_type != null
                    ? OnyxApp.getBadgeIcon(arena.pokemon_type)
                    : icons[i];
            String badgeTypeName = arena != null && arena.pokemon_type != null
                    ? OnyxApp.getTypeName(arena.pokemon_type, false)
                    : badgeNames[i];

            boolean hov = mx >= bx && mx <= bx + bSize && my >= by && my <= by + bSize;

            // Glassmorphism Badge Button
            ModernRenderer.drawGlassRect(ctx, bx, by, bSize, bSize, 16,
                    earned[i] ? 0x40FFA700 : (hov ? 0x25FFFFFF : 0x15FFFFFF));
            if (earned[i]) {
                // Animated Gold Glow
                float pulse = (float) Math.sin(this.animationTimer * 4.0f) * 5.0f + 5.0f;
                ModernRenderer.drawCircle(ctx, bx + bSize / 2, by + bSize / 2, (int) (bSize / 2 - pulse), 0x10FFA700);
            }

            // Live indicator dot
            if (arena != null) {
                int dotColor = 0xFF94A3B8; // Offline Gray
                if ("online".equals(arena.status))
                    dotColor = 0xFF2ECC71; // Green
                else if ("available".equals(arena.status))
                    dotColor = 0xFF0A84FF; // Blue
                ModernRenderer.drawCircle(ctx, bx + 12, by + 12, 4, dotColor);
            }

            // Push, translate and scale must end with the pop below. Otherwise every later draw
            // would inherit the 2.5x scale. The icon is drawn at 0,0 so it scales around the badge
            // centre.
            ctx.method_51448().method_22903();
            ctx.method_51448().method_46416(bx + bSize / 2, by + bSize / 2 - 5, 0);
            ctx.method_51448().method_22905(2.5f, 2.5f, 1.0f);
            ctx.method_25300(tr, badgeIcon, 0, 0, earned[i] ? 0xFFFFFFFF : 0x40FFFFFF);
            ctx.method_51448().method_22909();

            String name = arena != null ? arena.display_name.toUpperCase() : badgeNames[i].toUpperCase();
            ctx.method_25300(tr, "§l" + name, bx + bSize / 2, by + bSize + 5,
                    earned[i] ? 0xFFFFA700 : 0xFF64748B); // Gold vs Muted Gray

            if (earned[i]) {
                ctx.method_25300(tr, "§a✓ ACQUIS (" + badgeTypeName + ")", bx + bSize / 2, by + bSize + 16, 0xFF55FF55);
            } else if (arena != null && arena.master_name != null && !arena.master_name.isEmpty()) {
                ctx.method_25300(tr, "§e" + arena.master_name + " §7(" + badgeTypeName + ")",
                        bx + bSize / 2, by + bSize + 16, 0xFFFFFFFF);
            }
        }

        // --- OBTAINED BADGES SECTION ---
        scrollY = lastBy + 10;
        ctx.method_51433(tr, "§lHISTORIQUE DES BADGES ACQUIS", x, scrollY, 0xFFFFFFFF, true);
        scrollY += 18;

        if (state.wonArenas != null && !state.wonArenas.isEmpty()) {
            int itemsPerRow = 2;
            // Two cards per row with a 10 px gap. The second card ends at x + w - 10.
            int cardW = (w - 20) / itemsPerRow;
            int cardH = 45;

            for (int i = 0; i < state.wonArenas.size(); i++) {
                BackendSync.WonArenaInfo wa = state.wonArenas.get(i);
                int r = i / itemsPerRow;
                int c = i % itemsPerRow;
                int bx = x + c * (cardW + 10);
                int by = scrollY + r * (cardH + 10);

                boolean isActiveOfficial = false;
                if (state.officialArenas != null) {
                    for (BackendSync.OfficialArenaInfo oa : state.officialArenas) {
                        if (oa.arena_id.equals(wa.arena_id)) {
                            isActiveOfficial = true;
                            break;
                        }
                    }
                }

                ModernRenderer.drawGlassRect(ctx, bx, by, cardW, cardH, 8, 0x15FFFFFF);

                // Gold stripe for a won arena that is still in the official list. Blue for one
                // marked OFFICIAL that no longer is.
                if (isActiveOfficial) {
                    ctx.method_25294(bx, by, bx + 3, by + cardH, 0xFFFFA700);
                } else if ("OFFICIAL".equalsIgnoreCase(wa.type)) {
                    ctx.method_25294(bx, by, bx + 3, by + cardH, 0xFF0A84FF);
                }

                String emoji = "🏆";
                if (wa.badge_name != null) {
                    String bn = wa.badge_name.toLowerCase();
                    // Matching is lowercase substring, and the first branch that matches wins.
                    // Reordering the branches changes the icon for names that contain more than
                    // one keyword.
                    if (bn.contains("roche") || bn.contains("mineral"))
                        emoji = "🪨";
                    else if (bn.contains("sol") || bn.contains("ground"))
                        emoji = "⛰";
                    else if (bn.contains("plante") || bn.contains("verdant"))
                        emoji = "🌿";
                    else if (bn.contains("vol") || bn.contains("height"))
                        emoji = "🪽";
                    else if (bn.contains("normal") || bn.contains("classic"))
                        emoji = "🔘";
                    else if (bn.contains("insecte") || bn.contains("hive"))
                        emoji = "🪲";
                    else if (bn.contains("poison") || bn.contains("miasma"))
                        emoji = "☠";
                    else if (bn.contains("dragon"))
                        emoji = "🐉";
                }

                ctx.method_51433(tr, emoji, bx + 10, by + 18, 0xFFFFFFFF, false);
                ctx.method_51433(tr, wa.display_name, bx + 28, by + 8, 0xFFFFFFFF, false);
                String label = "§7Champion : " + wa.master_name;
                if ("OFFICIAL".equalsIgnoreCase(wa.type) && !isActiveOfficial) {
                    label += " §b(Ancien)";
                } else if (isActiveOfficial) {
                    label += " §6(Actif)";
                }
                ctx.method_51433(tr, label, bx + 28, by + 23, 0xFF94A3B8, false);

                // Rows only grow downward, so the last card's bottom plus 15 is the section
                // bottom.
                if (i == state.wonArenas.size() - 1)
                    scrollY = by + cardH + 15;
            }
        } else {
            ctx.method_51433(tr, "§oAucun badge supplémentaire acquis.", x + 10, scrollY, 0xFF94A3B8, false);
            scrollY += 15;
        }

        this.maxScrollOffset = Math.max(0, scrollY + scrollOffset - (y + h));
    }

    private void renderArenaDetail(class_332 ctx, class_327 tr, int x, int y, int w, int h, double mx, double my) {
        PhoneState state = PhoneDataManager.getState();
        int scrollY = y + 10 - (int) scrollOffset;

        // Back Button
        boolean hovBack = mx >= x && mx <= x + 50 && my >= scrollY && my <= scrollY + 12;
        ctx.method_51433(tr, (hovBack ? "\u00A7f" : "\u00A77") + "← RETOUR", x, scrollY, 0xFF94A3B8, false);

        String[] icons = { "🪨", "⛰", "🌿", "🪽", "🔘", "🪲", "☠", "🐉" };
        String[] badgeNames = { "Mineral", "Ground", "Verdant", "Heights", "Classic", "Hive", "Miasma", "Dragon" };

        // Find matching data
        BackendSync.OfficialArenaInfo arena = null;
        if (state.officialArenas != null) {
            for (BackendSync.OfficialArenaInfo oa : state.officialArenas) {
                // Same 1-based badge_value mapping as the arenas grid.
                if (oa.badge_value == selectedBadge + 1) {
                    arena = oa;
                    break;
                }
            }
        }

        String badgeIcon = arena != null && arena.pokemon_type != null
                ? OnyxApp.getBadgeIcon(arena.pokemon_type)
                : icons[selectedBadge];
        String typeName = arena != null && arena.pokemon_type != null
                ? OnyxApp.getTypeName(arena.pokemon_type, false)
                : badgeNames[selectedBadge];
        String name = arena != null ? arena.display_name.toUpperCase() : badgeNames[selectedBadge].toUpperCase();
        String champion = arena != null && arena.master_name != null && !arena.master_name.isEmpty()
                ? arena.master_name
                : "Inconnu";

        String statusLabel = "§7Hors ligne";
        if (arena != null) {
            if ("online".equals(arena.status))
                statusLabel = "§aEn ligne";
            else if ("available".equals(arena.status))
                statusLabel = "§bDisponible (Horaires)";
        }

        String scheduleStr = arena != null ? arena.current_schedule : "Aucun planning";
        scheduleStr = String.join(" | ", LeagueProfileScreen.formatSchedule(scheduleStr, LanguageUtil.isEnglish()));

        ctx.method_51433(tr, "§lARÈNE : " + name, x + 65, scrollY, 0xFFFFFFFF, true);
        scrollY += 45;

        // Info Card
        ModernRenderer.drawGlassRect(ctx, x, scrollY, w, 120, 16, 0x20FFFFFF);

        // Badge icon
        ctx.method_51448().method_22903();
        ctx.method_51448().method_46416(x + 50, scrollY + 50, 0);
        ctx.method_51448().method_22905(4.0f, 4.0f, 1.0f);
        ctx.method_25300(tr, badgeIcon, 0, 0, 0xFFFFFFFF);
        ctx.method_51448().method_22909();

        ctx.method_51433(tr, "§lCHAMPION : §e" + champion + " §7(" + typeName
                + ")", x + 100, scrollY + 20, 0xFFFFFFFF, true);
        ctx.method_51433(tr, "§lSTATUT : " + statusLabel, x + 100, scrollY + 40,
                0xFFFFFFFF, true);
        ctx.method_51433(tr,
                "§7Planning (" + DisplayTimeZone.selectedLabelWithCurrentOffset(LanguageUtil.isEnglish())
                        + ") : §f" + scheduleStr,
                x + 100, scrollY + 60, 0xFFFFFFFF, false);
        ctx.method_51433(tr, "§7Difficulté : ★★★★☆", x + 100, scrollY + 80,
                0xFFFFFFFF, false);

        // The 120 px info card is included so the card can be scrolled fully into view.
        this.maxScrollOffset = Math.max(0, scrollY + 120 + scrollOffset - (y + h));
    }

    /**
     * Returns the first reward whose type matches, ignoring case, at that exact level. Returns
     * null when the list is missing or nothing matches.
     */
    private BackendSync.BattlePassReward getReward(String bpType, int level) {
        PhoneState state = PhoneDataManager.getState();
        if (state.bpRewards == null) return null;
        for (BackendSync.BattlePassReward r : state.bpRewards) {
            if (r.bp_type.equalsIgnoreCase(bpType) && r.level == level) return r;
        }
        return null;
    }

    // --- MAIN BATTLE PASS RENDERER ---

    private void renderBattlePass(class_332 ctx, class_327 tr, int x, int y, int w, int h, double mx, double my) {
        PhoneState state = PhoneDataManager.getState();
        int scrollY = y + 10 - (int) scrollOffset;

        // "Expertises" Nav Pill
        boolean backHover = mx >= x && mx <= x + 92 && my >= scrollY && my <= scrollY + 18;
        ModernRenderer.drawRoundedRect(ctx, x, scrollY, 92, 18, 7, backHover ? 0xFF6D28D9 : 0xFF31205B);
        ctx.method_25300(tr, isEnglish() ? "‹ EXPERTISES" : "‹ EXPERTISES", x + 46, scrollY + 5, 0xFFFFFFFF);

        scrollY += 27;
        ctx.method_51433(tr, isEnglish() ? "§6§lGENERAL EXPERIENCE PASS" : "§6§lPASS D'EXPÉRIENCE GÉNÉRALE", x, scrollY,
                0xFFF59E0B, true);
        ctx.method_51433(tr,
                isEnglish() ? "§7Play to unlock the rewards tied to your global level"
                        : "§7Jouez pour débloquer les récompenses liées à votre niveau global",
                x, scrollY + 12, 0xFF94A3B8, false);

        scrollY += 30;

        // Current XP Progression Block
        ModernRenderer.drawGlassRect(ctx, x, scrollY, w, 65, 14, 0x30FFFFFF);
        ctx.method_51433(tr, isEnglish() ? "§lCURRENT PROGRESSION" : "§lPROGRESSION ACTUELLE", x + 18, scrollY + 15,
                0xFFFFFFFF, true);

        int lv = state.globalLevel;
        // Guards the division when no XP is required. Example: 250 of 1000 XP gives 0.25.
        float p = state.globalXpRequired > 0 ? (float) state.globalXp / (float) state.globalXpRequired : 0;
        ModernRenderer.drawProgressBar(ctx, x + 18, scrollY + 42, w - 120, 10, p, 0xFFF59E0B, 0x10FFFFFF);

        // Level Bubble
        ctx.method_51448().method_22903();
        ctx.method_51448().method_46416(x + w - 50, scrollY + 30, 0);
        ctx.method_51448().method_22905(1.8f, 1.8f, 1.0f);
        ctx.method_25300(tr, String.valueOf(lv), 0, 0, 0xFFF59E0B);
        ctx.method_51448().method_22909();
        ctx.method_25300(tr, isEnglish() ? "LEVEL" : "NIVEAU", x + w - 50, scrollY + 48, 0xFFFFFFFF);

        scrollY += 90;

        // Single Container for Horizontal Rewards
        ModernRenderer.drawGlassRect(ctx, x, scrollY - 10, w, 170, 16, 0x10FFFFFF);

        // Horizontal Rewards Track
        int rewW = 120;
        int rewH = 150;
        int spacing = 10;
        float hx = x + 10 - this.horizontalScrollOffset;

        // One card per level from 1 to 100. Each card is 130 px further right, so with no
        // horizontal scroll card 3 starts at x + 270.
        for (int i = 1; i <= 100; i++) {
            boolean ok = state.globalLevel >= i;
            boolean hov = mx >= hx + (i - 1) * (rewW + spacing) && mx <= hx + (i - 1) * (rewW + spacing) + rewW
                    && my >= scrollY && my <= scrollY + rewH;

            // Card positions only increase, so cards past the left edge are skipped. The loop
            // stops at the first card beyond the right edge.
            if (hx + (i - 1) * (rewW + spacing) + rewW < x)
                continue; // Skip cards scrolled off the left edge
            if (hx + (i - 1) * (rewW + spacing) > x + w)
                break;

            BackendSync.BattlePassReward reward = getReward("GENERAL", i);

            boolean claimed = false;
            if (state.bpClaims != null) {
                for (BackendSync.BPClaim c : state.bpClaims) {
                    // Claim matching is case-sensitive on "GENERAL", while reward lookup ignores
                    // case.
                    if (c.level == i && c.bp_type.equals("GENERAL")) {
                        claimed = true;
                        break;
                    }
                }
            }

            renderRewardCard(ctx, tr, (int) (hx + (i - 1) * (rewW + spacing)), scrollY, rewW, rewH, i, reward, ok,
                    claimed, hov);
        }

        // 170 is the height of the rewards container drawn above.
        this.maxScrollOffset = Math.max(0, scrollY + 170 + scrollOffset - (y + h));
    }

    private void renderRewardCard(class_332 ctx, class_327 tr, int x, int y, int w, int h, int tier,
            BackendSync.BattlePassReward reward, boolean unlocked, boolean claimed, boolean hovered) {
        ModernRenderer.drawGlassRect(ctx, x, y, w, h, 14,
                unlocked ? (hovered ? 0x60FFA700 : 0x40FFA700) : (hovered ? 0x25FFFFFF : 0x15FFFFFF));

        // Tier Label
        ctx.method_25300(tr, (isEnglish() ? "TIER " : "PALIER ") + tier, x + w / 2, y + 10,
                unlocked ? 0xFFFFA700 : 0xFF94A3B8);

        if (reward != null) {
            // Item Name (Truncated)
            String name = reward.name;
            // When the name is wider than w - 20, it is cut to w - 30 to leave room for the "...".
            // Example: w=120 allows 100 px, so the name is trimmed to 90 px.
            if (tr.method_1727(name) > w - 20)
                name = tr.method_27523(name, w - 30) + "...";
            ctx.method_25300(tr, name, x + w / 2, y + 25, 0xFFFFFFFF);

            // Item Icon
            if (reward.mc_item_id != null && !reward.mc_item_id.isEmpty()) {
                // A null id means the string did not parse, and the icon is skipped.
                class_2960 id = class_2960.method_12829(reward.mc_item_id);
                if (id != null) {
                    class_1792 item = class_7923.field_41178.method_10223(id);
                    // Unknown ids resolve to the registry's default entry rather than null, so
                    // that entry is excluded as well.
                    if (item != null && item != class_1802.field_8162) {
                        ctx.method_51448().method_22903();
                        ctx.method_51448().method_46416(x + w / 2 - 8, y + h / 2 - 8, 0);
                        ctx.method_51448().method_22905(2.0f, 2.0f, 1.0f);
                        class_1799 stack = ITEM_STACK_CACHE.computeIfAbsent(reward.mc_item_id,
                                k -> new class_1799(item));
                        ctx.method_51427(stack, 0, 0);
                        ctx.method_51448().method_22909();
                    }
                }
            } else {
                // Generic Icon
                ctx.method_51448().method_22903();
                ctx.method_51448().method_46416(x + w / 2, y + h / 2, 0);
                float s = hovered ? 3.5f : 3.0f;
                ctx.method_51448().method_22905(s, s, 1.0f);
                // Every fifth tier shows a crown instead of a gift.
                ctx.method_25300(tr, (tier % 5 == 0) ? "👑" : "🎁", 0, -5, unlocked ? 0xFFFFFFFF : 0x40FFFFFF);
                ctx.method_51448().method_22909();
            }

            // Quantity
            if (reward.quantity > 1) {
                ctx.method_51433(tr, "x" + reward.quantity, x + w - 30, y + h - 40, 0xFFFFFFFF, true);
            }
        } else {
            ctx.method_25300(tr, isEnglish() ? "§8No reward" : "§8Aucune récompense", x + w / 2, y + h / 2, 0xFF444444);
        }

        // Action Button
        if (claimed) {
            ModernRenderer.drawRoundedRect(ctx, x + 10, y + h - 25, w - 20, 15, 7, 0x3000FF00);
            ctx.method_25300(tr, "RÉCUPÉRÉ", x + w / 2, y + h - 21, 0xFF55FF55);
        } else if (unlocked) {
            int btnColor = hovered ? 0xFFF59E0B : 0xFFCD7F32;
            ModernRenderer.drawRoundedRect(ctx, x + 10, y + h - 25, w - 20, 15, 7, btnColor);
            ctx.method_25300(tr, "RÉCUPÉRER", x + w / 2, y + h - 21, 0xFFFFFFFF);
        } else {
            ctx.method_25300(tr, "§8VERROUILLÉ", x + w / 2, y + h - 21, 0xFF64748B);
        }

        // Level label below the card
        ctx.method_51448().method_22903();
        ctx.method_51448().method_46416(x + w / 2, y + h + 8, 0);
        ctx.method_51448().method_22905(0.85f, 0.85f, 1.0f);
        ctx.method_25300(tr, "Niveau " + tier, 0, 0, unlocked ? 0xFFFFFFFF : 0xFF64748B);
        ctx.method_51448().method_22909();
    }

}
