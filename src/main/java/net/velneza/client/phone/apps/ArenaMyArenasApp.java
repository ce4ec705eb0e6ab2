/*
 * Shows the player's own gyms and the participation requests sent to them, in two tabs drawn by
 * one render call per frame. The first render starts fetches of owned arenas, permits and requests
 * through the arena API client. Each result is applied inside mc.execute, so the lists are
 * replaced on the client thread rather than on the future's thread. render draws the tabs and the
 * chosen list and handles clicks in the same pass: it opens the create, editor or purge-confirm
 * screens, or sends delete and respond calls that refresh the lists when they finish. Scrolling
 * eases scrollOffset toward targetScrollOffset, which callers set and render clamps to the list
 * height.
 */
package net.velneza.client.phone.apps;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.time.Instant;
import java.time.LocalDateTime;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;

import net.velneza.VelneZaMod;
import net.velneza.arena.ArenaDefinition;
import net.velneza.arena.ArenaPermit;
import net.velneza.arena.gui.ArenaCreateScreen;
import net.velneza.arena.gui.ArenaMasterDashboardScreen;
import net.velneza.arena.gui.StructurePurgeConfirmScreen;
import net.velneza.client.phone.gui.ModernLeaguePhoneScreen;
import net.velneza.client.phone.rendering.ModernRenderer;
import net.velneza.client.phone.rendering.PhoneTheme;
import net.velneza.sound.ModSounds;
import net.velneza.util.DisplayTimeZone;
import net.velneza.util.LanguageUtil;
import net.minecraft.class_1109;
import net.minecraft.class_2561;
import net.minecraft.class_310;
import net.minecraft.class_327;
import net.minecraft.class_332;
import net.minecraft.class_3532;

public class ArenaMyArenasApp {

    /**
     * Replaced as a whole by each owned-arena fetch; read by the gyms tab and by the create-button
     * rule.
     */
    private List<ArenaDefinition> myArenas = new ArrayList<>();
    /**
     * Only its emptiness is used: it decides whether the create button is enabled and which label
     * it shows.
     */
    private List<ArenaPermit> permits = new ArrayList<>();
    /**
     * Cleared and refilled in place by refreshRequests, inside a client-thread task.
     */
    private List<ParticipationRequest> requests = new ArrayList<>();
    /**
     * Set by refreshData and cleared only when the owned-arena list arrives; the permit fetch does
     * not touch it.
     */
    private boolean loading = false;
    private boolean requestsLoading = false;
    private boolean initialized = false;
    private int selectedTab = 0; // 0: My Arenas, 1: Requests
    /**
     * scrollOffset is the eased value used for drawing; targetScrollOffset is where input asks it
     * to go. Both tabs share this one pair.
     */
    private float scrollOffset = 0;
    private float targetScrollOffset = 0;

    /**
     * One row of the requests tab. Field names match the JSON keys read in refreshRequests, and
     * any key absent from the response is stored as an empty string.
     */
    public static class ParticipationRequest {
        public String request_id;
        public String arena_id;
        public String arena_name;
        public String challenger_uuid;
        public String challenger_name;
        public String status;
        public String requested_at;
    }

    /**
     * Runs the first fetch once, on the first render; later reloads come from tab clicks and from
     * finished delete, purge and respond calls.
     */
    private void ensureInitialized() {
        if (initialized) return;
        initialized = true;
        refreshData();
    }

    /**
     * Starts three independent fetches whose results may land in any order. The gym list leaves
     * its loading state as soon as the owned arenas arrive, even if the permits arrive later and
     * change the create button.
     */
    private void refreshData() {
        loading = true;
        var mc = class_310.method_1551();
        // No fetch is started while there is no player.
        if (mc.field_1724 == null) return;
        VelneZaMod.getArenaApiClient().fetchOwnedArenas().thenAccept(list -> {
            mc.execute(() -> {
                myArenas = list;
                loading = false;
            });
        });
        VelneZaMod.getArenaApiClient().fetchPermits().thenAccept(list -> {
            mc.execute(() -> {
                permits = list;
            });
        });
        // Requests are reloaded too, so clicking the gyms tab refreshes the data of both tabs.
        refreshRequests();
    }

    /**
     * requestsLoading stays true until the response has been parsed; entries of the array that are
     * not JSON objects are skipped.
     */
    private void refreshRequests() {
        requestsLoading = true;
        class_310 mc = class_310.method_1551();
        VelneZaMod.getArenaApiClient().fetchMyRequests().thenAccept(arr -> mc.execute(() -> {
            // Clearing and refilling happen in one client-thread task, so the list is rebuilt in a
            // single step from the render loop's point of view.
            requests.clear();
            for (JsonElement el : arr) {
                if (el.isJsonObject()) {
                    JsonObject o = el.getAsJsonObject();
                    ParticipationRequest r = new ParticipationRequest();
                    r.request_id = o.has("request_id") ? o.get("request_id").getAsString() : "";
                    r.arena_id = o.has("arena_id") ? o.get("arena_id").getAsString() : "";
                    r.arena_name = o.has("arena_name") ? o.get("arena_name").getAsString() : "";
                    r.challenger_uuid = o.has("challenger_uuid") ? o.get("challenger_uuid").getAsString() : "";
                    r.challenger_name = o.has("challenger_name") ? o.get("challenger_name").getAsString() : "";
                    r.status = o.has("status") ? o.get("status").getAsString() : "";
                    r.requested_at = o.has("requested_at") ? o.get("requested_at").getAsString() : "";
                    requests.add(r);
                }
            }
            requestsLoading = false;
        }));
    }

    /**
     * Turns a request timestamp into an HH:mm string through DisplayTimeZone. Null or empty input
     * gives an empty string, and anything that cannot be parsed is returned unchanged.
     */
    private String formatTime(String datetime) {
        if (datetime == null || datetime.isEmpty()) return "";
        try {
            String clean = datetime.trim();
            Instant instant;
            // A space-separated timestamp with no zone, shaped like yyyy-MM-dd HH:mm:ss, is read
            // as UTC; every other form must be an ISO-8601 instant that Instant.parse accepts,
            // such as one ending in Z.
            if (clean.matches("\\d{4}-\\d{2}-\\d{2} \\d{2}:\\d{2}:\\d{2}")) {
                instant = LocalDateTime.parse(clean, DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss"))
                        .atZone(ZoneOffset.UTC)
                        .toInstant();
            } else {
                instant = Instant.parse(clean);
            }
            return DisplayTimeZone.format(instant.toEpochMilli(), "HH:mm", false);
        } catch (RuntimeException ignored) {
            // DateTimeParseException is a RuntimeException, so a bad value falls back to the raw
            // text instead of breaking the card.
            return datetime;
        }
    }

    /**
     * Draws one frame of the app in the box x, y, w, h and acts on clicked, which marks a press at
     * mx, my in this frame. A tab click returns at once and skips the rest of the frame; the newly
     * chosen tab is drawn on the next call.
     */
    public void render(class_332 ctx, class_327 textRenderer, int x, int y, int w, int h, double mx, double my, boolean clicked) {
        ensureInitialized();
        var mc = class_310.method_1551();
        ctx.method_25294(x, y, x + w, y + h, PhoneTheme.bgPrimary());
        boolean isEn = LanguageUtil.isEnglish();

        // ── Header ──
        ModernRenderer.drawBlurredBackground(ctx, x, y, w, 40);
        ctx.method_25300(textRenderer, selectedTab == 0 ? (isEn ? "My Gyms" : "Mes Arènes") : (isEn ? "Requests" : "Demandes"), x + w / 2, y + 12, PhoneTheme.textPrimary());

        // Tab navigation
        int tabY = y + 28;
        int tabW = w / 2;
        // Tab 0 tests mx < x + tabW and tab 1 tests mx >= x + tabW, so the dividing column belongs
        // only to the Requests tab.
        boolean hoverTab0 = mx >= x && mx < x + tabW && my >= tabY && my <= tabY + 14;
        ctx.method_25300(textRenderer, isEn ? "Gyms" : "Arènes", x + tabW / 2, tabY + 2,
                selectedTab == 0 ? PhoneTheme.accent() : PhoneTheme.textSecondary());
        if (selectedTab == 0) {
            ctx.method_25294(x + 10, tabY + 12, x + tabW - 10, tabY + 13, PhoneTheme.accent());
        }
        if (hoverTab0 && clicked) {
            mc.method_1483().method_4873(class_1109.method_4758(ModSounds.BUTTON_CLICK, 1.0f));
            selectedTab = 0;
            // The scroll position is reset because both tabs share one offset, which would
            // otherwise carry the old tab's depth into the new list.
            scrollOffset = 0;
            targetScrollOffset = 0;
            refreshData();
            return;
        }

        boolean hoverTab1 = mx >= x + tabW && mx <= x + w && my >= tabY && my <= tabY + 14;
        ctx.method_25300(textRenderer, isEn ? "Requests" : "Demandes", x + tabW + tabW / 2, tabY + 2,
                selectedTab == 1 ? PhoneTheme.accent() : PhoneTheme.textSecondary());
        if (selectedTab == 1) {
            ctx.method_25294(x + tabW + 10, tabY + 12, x + w - 10, tabY + 13, PhoneTheme.accent());
        }
        if (hoverTab1 && clicked) {
            mc.method_1483().method_4873(class_1109.method_4758(ModSounds.BUTTON_CLICK, 1.0f));
            selectedTab = 1;
            scrollOffset = 0;
            targetScrollOffset = 0;
            // Only the requests are refetched for this tab.
            refreshRequests();
            return;
        }

        // Eases the drawn offset 15% of the way to the target each frame: from 0 toward 100 it
        // goes 15, then 27.75, and so on. Once it is within 0.1, the next line snaps it so it
        // settles exactly.
        scrollOffset = class_3532.method_16439(0.15f, scrollOffset, targetScrollOffset);
        if (Math.abs(scrollOffset - targetScrollOffset) < 0.1) scrollOffset = targetScrollOffset;

        if (selectedTab == 0) {
            // ── Create Button ──
            int btnY = y + 46;
            // Creation is allowed with at least one permit, or when the player owns no gym yet;
            // for example, one owned gym and no permit gives the grey button that ignores clicks.
            boolean canCreate = !permits.isEmpty() || myArenas.isEmpty();
            boolean btnHovered = mx >= x + 10 && mx <= x + w - 10 && my >= btnY && my <= btnY + 20;

            int btnColor = canCreate ? (btnHovered ? PhoneTheme.accent() : PhoneTheme.bgSecondary()) : 0xFF3F3F46;
            ModernRenderer.drawRoundedRect(ctx, x + 10, btnY, w - 20, 20, 10, btnColor);
            // The label depends on permits alone, so a player with no gyms and no permit sees the
            // plain label on an enabled button.
            String btnText = permits.isEmpty() ? "+ CREATE NEW GYM" : "+ CREATE GYM (Permit)";
            int tw = textRenderer.method_1727(btnText);
            ctx.method_51433(textRenderer, btnText, x + (w - tw) / 2, btnY + 6, canCreate ? 0xFFFFFFFF : 0xFF8E8E93, false);

            if (canCreate && btnHovered && clicked) {
                mc.method_1483().method_4873(class_1109.method_4758(ModSounds.BUTTON_CLICK, 1.0f));
                mc.method_1507(new ArenaCreateScreen("", null));
                return;
            }

            // ── My Gyms list ──
            int contentY = y + 72;
            int contentH = h - 72;
            ModernLeaguePhoneScreen.enableLocalScissor(ctx, x, contentY, w, contentH);
            // Buttons scrolled out of the clipped list take no clicks.
            boolean listClicked = clicked && my >= contentY && my < contentY + contentH;
            if (loading) {
                String loadingText = "Loading your gyms...";
                tw = textRenderer.method_1727(loadingText);
                ctx.method_51433(textRenderer, loadingText, x + (w - tw) / 2, y + h / 2, PhoneTheme.textSecondary(), false);
            } else if (!myArenas.isEmpty()) {
                // Cards are 80 px tall with an 8 px gap, so each gym moves the next card down 88
                // px; the scroll offset shifts the first card upward.
                int iy = contentY + 5 - (int) scrollOffset;
                for (ArenaDefinition arena : myArenas) {
                    ModernRenderer.drawModernCard(ctx, x + 10, iy, w - 20, 80, 0xEE);
                    int statusColor = arena.active ? 0xFF4DDB8A : 0xFFFF5A5F;
                    ModernRenderer.drawRoundedRect(ctx, x + 10, iy, 4, 80, 2, statusColor);
                    ctx.method_51433(textRenderer, arena.name, x + 22, iy + 8, PhoneTheme.textPrimary(), false);
                    String details = "Type: " + arena.pokemonType + " | " + (arena.published ? "Published" : "Draft");
                    ctx.method_51433(textRenderer, details, x + 22, iy + 22, PhoneTheme.textSecondary(), false);
                    ctx.method_51433(textRenderer, "Steps: " + (arena.questSteps != null ? arena.questSteps.size() : 0), x + 22, iy + 35, PhoneTheme.textTertiary(), false);

                    int editX = x + 22;
                    int editY = iy + 52;
                    boolean editHovered = mx >= editX && mx <= editX + 50 && my >= editY && my <= editY + 20;
                    ModernRenderer.drawRoundedRect(ctx, editX, editY, 50, 20, 6, editHovered ? PhoneTheme.accent() : PhoneTheme.bgSecondary());
                    ctx.method_51433(textRenderer, "EDIT", editX + 13, editY + 6, 0xFFFFFFFF, false);
                    if (editHovered && listClicked) {
                        mc.method_1483().method_4873(class_1109.method_4758(ModSounds.BUTTON_CLICK, 1.0f));
                        mc.method_1507(new ArenaMasterDashboardScreen(arena));
                        // Once a screen has been opened, the remaining cards are not drawn; the
                        // scroll clamp after the loop still runs.
                        break;
                    }

                    int delX = x + 78;
                    int delY = iy + 52;
                    boolean delHovered = mx >= delX && mx <= delX + 50 && my >= delY && my <= delY + 20;
                    // ARCHIVED, in any letter case, turns the second button into PURGE behind a
                    // confirmation screen; every other status deletes at once with no
                    // confirmation.
                    boolean isArchived = "ARCHIVED".equalsIgnoreCase(arena.lifecycleStatus);
                    String btnLabel = isArchived ? "PURGE" : "DEL";
                    int btnBg = isArchived ? (delHovered ? 0xFFDC2626 : 0xFF7F1D1D) : (delHovered ? 0xFFFF5A5F : PhoneTheme.bgSecondary());
                    ModernRenderer.drawRoundedRect(ctx, delX, delY, 50, 20, 6, btnBg);
                    // The x offset centres the longer PURGE label (7) and the shorter DEL label
                    // (15) in the 50 px button.
                    ctx.method_51433(textRenderer, btnLabel, delX + (isArchived ? 7 : 15), delY + 6, 0xFFFFFFFF, false);
                    if (delHovered && listClicked) {
                        mc.method_1483().method_4873(class_1109.method_4758(ModSounds.BUTTON_CLICK, 1.0f));
                        if (isArchived) {
                            // The purge runs only from the confirm screen's callback. On success
                            // refreshData reloads the list; on failure only a chat message is
                            // shown.
                            mc.method_1507(new StructurePurgeConfirmScreen(mc.field_1755, arena.name, true, () -> {
                                mc.field_1724.method_7353(class_2561.method_43470("§e⌛ Purge de la structure..."), false);
                                VelneZaMod.getArenaApiClient().purgeArena(arena.canonicalId()).thenAccept(success -> mc.execute(() -> {
                                    if (success) {
                                        mc.field_1724.method_7353(class_2561.method_43470("§a✓ Structure définitivement supprimée."), false);
                                        refreshData();
                                    } else {
                                        mc.field_1724.method_7353(class_2561.method_43470("§c✕ Échec de la purge."), false);
                                    }
                                }));
                            }));
                        } else {
                            mc.field_1724.method_7353(class_2561.method_43470("§e⌛ Suppression de l'arène..."), false);
                            // Deletion starts immediately. Its success message reports the arena
                            // as archived, and refreshData then reloads the list from the server.
                            VelneZaMod.getArenaApiClient().deleteArena(arena.canonicalId()).thenAccept(success -> mc.execute(() -> {
                                if (success) {
                                    mc.field_1724.method_7353(class_2561.method_43470("§a✓ Arène archivée."), false);
                                    refreshData();
                                } else {
                                    mc.field_1724.method_7353(class_2561.method_43470("§c✕ Échec de la suppression."), false);
                                }
                            }));
                        }
                        break;
                    }

                    String activeText = arena.active ? "ACTIVE" : "INACTIVE";
                    int activeCol = arena.active ? 0xFF4DDB8A : 0xFFFF5A5F;
                    ctx.method_51433(textRenderer, activeText, x + w - 75, iy + 8, activeCol, false);
                    iy += 88;
                }
                // Clamps the target so the last card can scroll fully into view with 10 px to
                // spare: 3 gyms in a 200 px area give 3*88 - 200 + 10 = 74, and a list that fits
                // gives 0.
                int maxScroll = Math.max(0, myArenas.size() * 88 - contentH + 10);
                if (targetScrollOffset > maxScroll) targetScrollOffset = maxScroll;
            } else {
                String noGyms = "You don't own any gyms";
                tw = textRenderer.method_1727(noGyms);
                ctx.method_51433(textRenderer, noGyms, x + (w - tw) / 2, y + h / 2, PhoneTheme.textSecondary(), false);
            }
            ModernLeaguePhoneScreen.disableScissorSafe(ctx);
        } else {
            // ── Requests List ──
            int contentY = y + 46;
            int contentH = h - 46;
            ModernLeaguePhoneScreen.enableLocalScissor(ctx, x, contentY, w, contentH);
            // Uses the same click band as the gyms list, but the list starts at y + 46 because
            // this tab has no create button.
            boolean listClicked = clicked && my >= contentY && my < contentY + contentH;
            if (requestsLoading) {
                String loadingText = "Loading requests...";
                int tw = textRenderer.method_1727(loadingText);
                ctx.method_51433(textRenderer, loadingText, x + (w - tw) / 2, y + h / 2, PhoneTheme.textSecondary(), false);
            } else if (!requests.isEmpty()) {
                int iy = contentY + 5 - (int) scrollOffset;
                for (ParticipationRequest r : requests) {
                    ModernRenderer.drawModernCard(ctx, x + 10, iy, w - 20, 68, 0xEE);

                    // Any status other than ACCEPTED or REFUSED, including an empty one, keeps the
                    // pending colour.
                    int statusColor = 0xFFF5C842; // PENDING
                    if ("ACCEPTED".equalsIgnoreCase(r.status)) statusColor = 0xFF4DDB8A;
                    else if ("REFUSED".equalsIgnoreCase(r.status)) statusColor = 0xFFFF5A5F;
                    ModernRenderer.drawRoundedRect(ctx, x + 10, iy, 4, 68, 2, statusColor);

                    String nameLine = r.challenger_name + " (" + formatTime(r.requested_at) + ")";
                    ctx.method_51433(textRenderer, nameLine, x + 20, iy + 8, PhoneTheme.textPrimary(), false);
                    ctx.method_51433(textRenderer, r.arena_name, x + 20, iy + 22, PhoneTheme.textSecondary(), false);

                    // Only PENDING requests get Accept and Refuse buttons. Each sends
                    // respondToRequest with the matching status and reloads the requests when the
                    // call finishes.
                    if ("PENDING".equalsIgnoreCase(r.status)) {
                        int accX = x + 20;
                        int accY = iy + 38;
                        boolean accHovered = mx >= accX && mx <= accX + 60 && my >= accY && my <= accY + 18;
                        ModernRenderer.drawRoundedRect(ctx, accX, accY, 60, 18, 6, accHovered ? 0xFF4DDB8A : PhoneTheme.bgSecondary());
                        ctx.method_25300(textRenderer, isEn ? "Accept" : "Accepter", accX + 30, accY + 5, 0xFFFFFFFF);

                        if (accHovered && listClicked) {
                            mc.method_1483().method_4873(class_1109.method_4758(ModSounds.BUTTON_CLICK, 1.0f));
                            mc.field_1724.method_7353(class_2561.method_43470(isEn ? "§e⌛ Accepting request..." : "§e⌛ Acceptation de la demande..."), false);
                            VelneZaMod.getArenaApiClient().respondToRequest(r.request_id, "ACCEPTED").thenAccept(res -> mc.execute(() -> {
                                mc.field_1724.method_7353(class_2561.method_43470(isEn ? "§a✓ Request accepted." : "§a✓ Demande acceptée."), false);
                                refreshRequests();
                            }));
                            break;
                        }

                        int refX = x + 90;
                        int refY = iy + 38;
                        boolean refHovered = mx >= refX && mx <= refX + 60 && my >= refY && my <= refY + 18;
                        ModernRenderer.drawRoundedRect(ctx, refX, refY, 60, 18, 6, refHovered ? 0xFFFF5A5F : PhoneTheme.bgSecondary());
                        ctx.method_25300(textRenderer, isEn ? "Refuse" : "Refuser", refX + 30, refY + 5, 0xFFFFFFFF);

                        if (refHovered && listClicked) {
                            mc.method_1483().method_4873(class_1109.method_4758(ModSounds.BUTTON_CLICK, 1.0f));
                            mc.field_1724.method_7353(class_2561.method_43470(isEn ? "§e⌛ Refusing request..." : "§e⌛ Refus de la demande..."), false);
                            VelneZaMod.getArenaApiClient().respondToRequest(r.request_id, "REFUSED").thenAccept(res -> mc.execute(() -> {
                                mc.field_1724.method_7353(class_2561.method_43470(isEn ? "§c✕ Request refused." : "§c✕ Demande refusée."), false);
                                refreshRequests();
                            }));
                            break;
                        }
                    } else {
                        // Any non-PENDING status other than ACCEPTED is labelled as refused.
                        String statusLabel = "ACCEPTED".equalsIgnoreCase(r.status) ? (isEn ? "§aACCEPTED" : "§aACCEPTÉE") : (isEn ? "§cREFUSED" : "§cREFUSÉE");
                        ctx.method_51433(textRenderer, statusLabel, x + 20, iy + 38, PhoneTheme.textTertiary(), false);
                    }
                    // Request cards are 68 px tall plus an 8 px gap.
                    iy += 76;
                }
                // Same clamp with 76 px rows: 4 requests in a 200 px area give 4*76 - 200 + 10 =
                // 114.
                int maxScroll = Math.max(0, requests.size() * 76 - contentH + 10);
                if (targetScrollOffset > maxScroll) targetScrollOffset = maxScroll;
            } else {
                String noReq = "No requests received";
                int tw = textRenderer.method_1727(noReq);
                ctx.method_51433(textRenderer, noReq, x + (w - tw) / 2, y + h / 2, PhoneTheme.textSecondary(), false);
            }
            ModernLeaguePhoneScreen.disableScissorSafe(ctx);
        }
    }

    /**
     * Sets only the target, clamped to at least zero. The upper bound is applied on the next
     * render from the list length, and the drawn offset eases toward the target.
     */
    public void setScrollOffset(float scrollOffset) {
        this.targetScrollOffset = Math.max(0, scrollOffset);
    }

    /**
     * Returns the target rather than the eased value, so a caller adding a wheel step builds on
     * where scrolling is heading.
     */
    public float getScrollOffset() {
        return targetScrollOffset;
    }
}
