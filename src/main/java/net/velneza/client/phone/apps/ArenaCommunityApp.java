/*
 * Draws a scrollable list of published community arenas inside a phone screen, with type filter
 * pills, a status stripe and label per card, and a warp button where one is set. The arena list is
 * fetched once, lazily, on the first render call; the async result replaces the list and clears
 * loading. render both draws and handles input: the caller passes the mouse position and a clicked
 * flag each frame, and pill and button clicks take effect while drawing. Outside code sets scroll
 * through setScrollOffset as a target, which render eases toward and clamps to the content height.
 */
package net.velneza.client.phone.apps;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import net.velneza.VelneZaMod;
import net.velneza.arena.ArenaDefinition;
import net.velneza.client.phone.gui.ModernLeaguePhoneScreen;
import net.velneza.client.phone.rendering.ModernRenderer;
import net.velneza.client.phone.rendering.PhoneTheme;
import net.minecraft.class_310;
import net.minecraft.class_327;
import net.minecraft.class_332;
import net.minecraft.class_3417;
import net.minecraft.class_3532;

public class ArenaCommunityApp {
    /**
     * Replaced as a whole when a fetch completes, and holds only entries whose type is COMMUNITY
     * and whose published flag is set.
     */
    private List<ArenaDefinition> arenas = new ArrayList<>();
    private boolean loading = false;
    private boolean initialized = false;
    /**
     * scrollOffset is the drawn position; targetScrollOffset is the wanted one, set by
     * setScrollOffset and by filter clicks.
     */
    private float scrollOffset = 0;
    private float targetScrollOffset = 0;

    private String selectedTypeFilter = "ALL"; // ALL, FIRE, WATER, GRASS, ELEC
    private final String[] typeFilters = {"ALL", "FIRE", "WATER", "GRASS", "ELEC"};

    /**
     * The flag makes the fetch run once per instance rather than every frame, and nothing in this
     * class fetches again.
     */
    private void ensureInitialized() {
        if (initialized) return;
        initialized = true;
        refreshData();
    }

    private void refreshData() {
        loading = true;
        VelneZaMod.getArenaApiClient().fetchArenas().thenAccept(list -> {
            class_310 mc = class_310.method_1551();
            // The list swap and the loading reset are handed to mc.execute rather than run in the
            // future's callback, so render never sees a half-updated state from another thread.
            mc.execute(() -> {
                arenas = list.stream()
                        .filter(a -> "COMMUNITY".equalsIgnoreCase(a.type) && a.published)
                        .collect(Collectors.toList());
                loading = false;
            });
        });
    }

    public void render(class_332 ctx, class_327 textRenderer, int x, int y, int w, int h, double mx, double my, boolean clicked) {
        ensureInitialized();

        // Background
        ctx.method_25294(x, y, x + w, y + h, PhoneTheme.bgPrimary());

        // Header
        ModernRenderer.drawBlurredBackground(ctx, x, y, w, 40);
        ctx.method_25300(textRenderer, "Community Gyms", x + w / 2, y + 15, PhoneTheme.textPrimary());

        // Filter pills
        int pillY = y + 45;
        int px = x + 10;
        for (String filter : typeFilters) {
            // Each pill is the text width plus 6 px of padding per side, which is why the label is
            // drawn at px + 6.
            int tw = textRenderer.method_1727(filter) + 12;
            boolean active = filter.equalsIgnoreCase(selectedTypeFilter);
            boolean hovered = mx >= px && mx <= px + tw && my >= pillY && my <= pillY + 16;

            int pillColor = active ? PhoneTheme.accent() : (hovered ? PhoneTheme.bgTertiary() : PhoneTheme.bgSecondary());
            ModernRenderer.drawRoundedRect(ctx, px, pillY, tw, 16, 8, pillColor);
            ctx.method_51433(textRenderer, filter, px + 6, pillY + 4, active ? 0xFFFFFFFF : PhoneTheme.textSecondary(), false);

            // Picking a filter sets the target scroll back to 0 so the new, possibly shorter list
            // starts at its top.
            if (hovered && clicked) {
                this.selectedTypeFilter = filter;
                this.targetScrollOffset = 0;
            }
            px += tw + 4;
        }

        // Smooth scroll
        scrollOffset = class_3532.method_16439(0.15f, scrollOffset, targetScrollOffset);
        // Snapping once within 0.1 stops the eased value creeping toward the target forever in
        // ever smaller steps.
        if (Math.abs(scrollOffset - targetScrollOffset) < 0.1) {
            scrollOffset = targetScrollOffset;
        }

        // 68 is the pill row at 45 plus its height of 16 plus a 7 px gap, so cards start below the
        // pills.
        int contentY = y + 68;
        int contentH = h - 68;

        // Scissor zone
        ModernLeaguePhoneScreen.enableLocalScissor(ctx, x, contentY, w, contentH);

        // Filter arenas
        List<ArenaDefinition> filtered = arenas.stream()
                .filter(a -> "ALL".equalsIgnoreCase(selectedTypeFilter) || (a.pokemonType != null && a.pokemonType.equalsIgnoreCase(selectedTypeFilter)))
                .collect(Collectors.toList());

        if (loading) {
            String loadingText = "Syncing with grid...";
            int tw = textRenderer.method_1727(loadingText);
            ctx.method_51433(textRenderer, loadingText, x + (w - tw) / 2, y + h / 2, PhoneTheme.textSecondary(), false);
        } else if (filtered.isEmpty()) {
            String noGyms = "No gyms found";
            int tw = textRenderer.method_1727(noGyms);
            ctx.method_51433(textRenderer, noGyms, x + (w - tw) / 2, y + h / 2, PhoneTheme.textSecondary(), false);
        } else {
            // Cards are 60 tall on a 68 px stride, the first 5 px below the content top and
            // shifted up by the drawn scroll.
            int iy = contentY + 5 - (int) scrollOffset;
            class_310 mc = class_310.method_1551();

            for (ArenaDefinition a : filtered) {
                // Card background
                ModernRenderer.drawModernCard(ctx, x + 10, iy, w - 20, 60, 238);

                // Check online status
                boolean isOnline = false;
                // A card counts as online only when both the owner UUID and mc.method_1562() are
                // non-null and the lookup by that UUID returns an entry.
                if (a.ownerUUID != null && mc.method_1562() != null) {
                    isOnline = mc.method_1562().method_2871(a.ownerUUID) != null;
                }

                // Status indicator
                int statusColor = isOnline ? 0xFF4DDB8A : ("BLOCK".equalsIgnoreCase(a.absentMode) ? 0xFFFF5A5F : 0xFFFFB30F);
                ModernRenderer.drawRoundedRect(ctx, x + 10, iy, 4, 60, 2, statusColor);

                // Text details
                ctx.method_51433(textRenderer, a.name, x + 22, iy + 10, PhoneTheme.textPrimary(), false);
                ctx.method_51433(textRenderer, "Type: " + (a.pokemonType != null ? a.pokemonType : "Unknown"), x + 22, iy + 25, PhoneTheme.textSecondary(), false);
                // A UUID string is 36 characters long, so the first 8 always exist.
                String ownerText = "Owner: " + (a.ownerUUID != null ? a.ownerUUID.toString().substring(0, 8) : "Unknown");
                ctx.method_51433(textRenderer, ownerText, x + 22, iy + 38, PhoneTheme.textTertiary(), false);

                // Teleport button
                if (a.warpStructure != null && !a.warpStructure.trim().isEmpty()) {
                    int btnX = x + w - 60;
                    int btnY = iy + 34;
                    int btnW = 45;
                    int btnH = 15;
                    // Hovering also needs the pointer inside the visible content band, so a button
                    // scrolled out under the scissor cannot be clicked.
                    boolean hovTp = mx >= btnX && mx <= btnX + btnW && my >= btnY && my <= btnY + btnH
                            && my >= contentY && my < contentY + contentH;
                    int tpBgColor = hovTp ? PhoneTheme.accent() : 0x40FFFFFF; // semi-transparent white
                    ModernRenderer.drawRoundedRect(ctx, btnX, btnY, btnW, btnH, 4, tpBgColor);
                    ctx.method_25300(textRenderer, "Allez", btnX + btnW / 2, btnY + 4, 0xFFFFFFFF);

                    if (hovTp && clicked) {
                        // Execute warp command
                        class_310.method_1551().field_1724.field_3944.method_45731("warp " + a.warpStructure.trim());
                        class_310.method_1551().field_1724.method_5783(class_3417.field_14879, 1.0f, 1.0f); // Teleport sound
                    }
                }

                if (isOnline) {
                    ctx.method_51433(textRenderer, "🟢 ONLINE", x + w - 75, iy + 15, 0xFF4DDB8A, false);
                } else if ("BLOCK".equalsIgnoreCase(a.absentMode)) {
                    ctx.method_51433(textRenderer, "🔴 CLOSED", x + w - 75, iy + 15, 0xFFFF5A5F, false);
                } else {
                    ctx.method_51433(textRenderer, "🤖 CLONE", x + w - 70, iy + 15, 0xFFFFB30F, false);
                }

                iy += 68;
            }

            // Example: 5 cards with contentH 200 give 5 * 68 - 200 + 10 = 150; the clamp runs only
            // when cards are shown, not while loading or empty.
            int maxScroll = Math.max(0, filtered.size() * 68 - contentH + 10);
            if (targetScrollOffset > maxScroll) targetScrollOffset = maxScroll;
        }

        ModernLeaguePhoneScreen.disableScissorSafe(ctx);
    }

    /**
     * Negative values become 0 here; the upper bound is applied on the next render.
     */
    public void setScrollOffset(float scrollOffset) {
        this.targetScrollOffset = Math.max(0, scrollOffset);
    }

    /**
     * Returns the target, not the eased position currently drawn.
     */
    public float getScrollOffset() {
        return targetScrollOffset;
    }
}
