/*
 * Renders a phone app that lists arenas and structures fetched from the arena API and lets the
 * player browse them, manage their own creations and answer participation requests. render is the
 * single entry point. Its first call triggers refresh, which fires three independent fetches whose
 * results are written back through client.execute. Each frame then draws the header, the filter
 * chips or create button, the scrolled card list, the bottom tab bar and, when an arena is
 * selected, a detail overlay. Chips, buttons and nav icons run their actions inside the same draw
 * call when a click lands on them, and owner actions report progress in a shared status string.
 */
package net.velneza.client.phone.apps;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.time.Instant;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import net.velneza.VelneZaMod;
import net.velneza.arena.ArenaApiClient;
import net.velneza.arena.ArenaDefinition;
import net.velneza.arena.CinematicAssetManager;
import net.velneza.arena.StructureEditMode;
import net.velneza.arena.gui.ArenaCreateScreen;
import net.velneza.arena.gui.ArenaMasterDashboardScreen;
import net.velneza.client.gui.LeagueProfileScreen;
import net.velneza.client.phone.PhoneDataManager;
import net.velneza.client.phone.gui.ModernLeaguePhoneScreen;
import net.velneza.client.phone.rendering.AppRenderHost;
import net.velneza.client.phone.rendering.ModernRenderer;
import net.velneza.network.BackendSync;
import net.velneza.pokemap.PokeMapClient;
import net.velneza.util.DisplayTimeZone;
import net.velneza.util.LanguageUtil;
import net.minecraft.class_2561;
import net.minecraft.class_2960;
import net.minecraft.class_310;
import net.minecraft.class_327;
import net.minecraft.class_332;
import net.minecraft.class_3532;
import net.minecraft.class_5481;

/**
 * Phone hub for arenas and structures: browsing with filters, owner actions,
 * participation requests and attempt history.
 */
public final class ArenasStructuresApp {
    /**
     * Scope filters on arena.type by name, except ALL, which passes every arena; Kind filters on
     * the kind derived in filtered.
     */
    public enum Scope { ALL, OFFICIAL, COMMUNITY }
    public enum Kind { ALL, ARENA, STRUCTURE }

    /**
     * With these defaults the browse tab opens on official arenas only.
     */
    private Scope scope = Scope.OFFICIAL;
    private Kind kind = Kind.ARENA;
    /**
     * 0 shows the filtered browse list and 1 shows requests plus the player's own creations;
     * applyLegacyFilter and the bottom nav switch it.
     */
    private int tab;
    /**
     * Refresh callbacks replace each of these lists as a whole with an immutable copy; they are
     * never edited in place.
     */
    private List<ArenaDefinition> all = List.of();
    private List<ArenaDefinition> mine = List.of();
    private List<Request> requests = List.of();
    /**
     * Guards initialize so that only the first render triggers a refresh.
     */
    private boolean initialized;
    /**
     * Set by refresh and cleared only when the arena list arrives, so the sync message shows only
     * while that fetch is pending and the list is empty.
     */
    private boolean loading;
    /**
     * scroll is the offset actually drawn and is recomputed toward targetScroll each frame;
     * setters and bounds act on targetScroll.
     */
    private float scroll;
    private float targetScroll;
    /**
     * Non-null means the detail overlay is open, and while it is open, list clicks are suppressed.
     */
    private ArenaDefinition selected;
    /**
     * Null while the history for selected is still loading.
     */
    private ArenaApiClient.HistoryResponse history;
    /**
     * Holds the id awaiting a second Delete click, or "purge:" plus the id for a purge. Because
     * there is one field, only one arena can wait for confirmation, and clicking a different one
     * restarts the prompt.
     */
    private String pendingDelete = "";
    /**
     * Drawn at the top right of the header when non-blank.
     */
    private String status = "";
    private Runnable openMapAction;
    private final AppRenderHost renderHost;

    public ArenasStructuresApp() { this(null, AppRenderHost.PHONE); }
    public ArenasStructuresApp(Runnable openMapAction) { this(openMapAction, AppRenderHost.PHONE); }
    /**
     * A null host falls back to the phone host, so renderHost is never null.
     */
    public ArenasStructuresApp(Runnable openMapAction, AppRenderHost renderHost) {
        this.openMapAction = openMapAction;
        this.renderHost = renderHost == null ? AppRenderHost.PHONE : renderHost;
    }

    public void setOpenMapAction(Runnable action) { this.openMapAction = action; }

    /** Maps a legacy arena app type onto this hub's tab and filters. */
    public void applyLegacyFilter(ModernLeaguePhoneScreen.AppType legacy) {
        // The owned-creations tab keeps the current filters. Any other legacy type opens the
        // browse tab on arenas, with community scope only for ARENA_COMMUNITY and official scope
        // otherwise.
        if (legacy == ModernLeaguePhoneScreen.AppType.ARENA_MY_ARENAS) { tab = 1; return; }
        tab = 0;
        kind = Kind.ARENA;
        scope = legacy == ModernLeaguePhoneScreen.AppType.ARENA_COMMUNITY
                ? Scope.COMMUNITY : Scope.OFFICIAL;
    }

    private boolean en() { return LanguageUtil.isEnglish(); }
    /**
     * Returns the first argument in French mode and the second in English. In the draw methods the
     * parameter named tr is the text renderer, yet tr(...) still calls this method because Java
     * keeps method and variable names apart.
     */
    private String tr(String fr, String english) { return en() ? english : fr; }

    /**
     * Uses the non-blank rawId and otherwise canonicalId(); API calls, map focus and pendingDelete
     * all compare against this key.
     */
    private String id(ArenaDefinition arena) {
        if (arena.rawId != null && !arena.rawId.isBlank()) return arena.rawId;
        return arena == null ? "" : arena.canonicalId();
    }

    private void initialize() {
        if (initialized) return;
        initialized = true;
        refresh();
    }

    /**
     * The three fetches run independently and may finish in any order, and each result is applied
     * through client.execute.
     */
    private void refresh() {
        loading = true;
        class_310 client = class_310.method_1551();
        VelneZaMod.getArenaApiClient().fetchArenas().thenAccept(rows -> client.execute(() -> {
            // A null response becomes an empty list. Every arena's image and badge URLs are
            // preloaded so cards can show them once loaded.
            all = rows == null ? List.of() : List.copyOf(rows);
            for (ArenaDefinition arena : all) {
                CinematicAssetManager.preloadAsync(arena.arenaImgUrl);
                CinematicAssetManager.preloadAsync(arena.badgeImgUrl);
            }
            loading = false;
        }));
        VelneZaMod.getArenaApiClient().fetchOwnedArenas().thenAccept(rows -> client.execute(() ->
                mine = rows == null ? List.of() : List.copyOf(rows)));
        // Only JSON objects become Request rows; other elements are skipped.
        VelneZaMod.getArenaApiClient().fetchMyRequests().thenAccept(rows -> client.execute(() -> {
            List<Request> parsed = new ArrayList<>();
            for (JsonElement element : rows) {
                if (element.isJsonObject()) parsed.add(Request.from(element.getAsJsonObject()));
            }
            requests = List.copyOf(parsed);
        }));
    }

    public void render(class_332 ctx, class_327 tr, int x, int y, int w, int h,
                       double mx, double my, boolean clicked) {
        // initialize does nothing after its first call, so per frame this costs only a flag check.
        initialize();
        // List, filter and nav clicks count only while no detail overlay is open; the overlay
        // itself receives the raw click.
        boolean bodyClicked = clicked && selected == null;
        // scroll is recomputed from itself and targetScroll with factor 0.18 each frame, so the
        // list follows scroll changes gradually.
        scroll = class_3532.method_16439(0.18f, scroll, targetScroll);
        ctx.method_25294(x, y, x + w, y + h, 0xFF0A0E18);
        ctx.method_25294(x, y, x + w, y + 38, 0xFF141B2A);
        ctx.method_51433(tr, "\u00A7lA&S", x + 10, y + 9, 0xFFFFFFFF, false);
        ctx.method_51433(tr, tr("Arena & Structures", "Arena & Structures"), x + 10, y + 22, 0xFFA78BFA, false);
        if (!status.isBlank()) ctx.method_51433(tr, tr(status, status),
                x + w - tr.method_1727(status) - 8, y + 15, 0xFF94A3B8, false);

        int bodyTop = y + 38;
        int navH = 31;
        // drawFilters returns the new body top, 45 px lower. drawMyActions returns nothing, so the
        // 27 px for its create button is added separately below.
        if (tab == 0) bodyTop = drawFilters(ctx, tr, x, bodyTop, w, mx, my, bodyClicked);
        else drawMyActions(ctx, tr, x, bodyTop, w, mx, my, bodyClicked);
        if (tab == 1) bodyTop += 27;

        // The body keeps at least 40 px in very short windows and leaves room for the 31 px nav
        // bar.
        int bodyH = Math.max(40, h - (bodyTop - y) - navH);
        renderHost.pushClip(ctx, x, bodyTop, w, bodyH);
        // Content starts 7 px under the body top and is shifted up by the drawn scroll; the clip
        // keeps the shifted cards inside the body.
        int iy = bodyTop + 7 - (int) scroll;
        if (loading && all.isEmpty()) {
            ctx.method_25300(tr, tr("Synchronisation...", "Synchronizing..."),
                    x + w / 2, bodyTop + 25, 0xFF94A3B8);
        } else if (tab == 0) {
            List<ArenaDefinition> rows = filtered();
            if (rows.isEmpty()) ctx.method_25300(tr, tr("Aucun résultat", "No results"),
                    x + w / 2, bodyTop + 25, 0xFF64748B);
            // Each browse card takes 88 px: 80 px of card plus an 8 px gap.
            for (ArenaDefinition arena : rows) { drawCard(ctx, tr, arena, x + 8, iy, w - 16, mx, my, bodyClicked, false); iy += 88; }
            // The limit is total card height minus visible height plus top padding. For example, 5
            // cards in a 200 px body give 5*88-200+8 = 248, and a list that fits gives 0.
            targetScroll = class_3532.method_15363(targetScroll, 0, Math.max(0, rows.size() * 88 - bodyH + 8));
        } else {
            if (!requests.isEmpty()) {
                // The count includes requests of every status, while the loop below draws only
                // PENDING ones, at 57 px each.
                ctx.method_51433(tr, "\u00A7l" + tr("DEMANDES", "REQUESTS") + " (" + requests.size() + ")",
                        x + 10, iy, 0xFFFBBF24, false);
                iy += 15;
                for (Request request : requests) {
                    if ("PENDING".equalsIgnoreCase(request.status)) {
                        drawRequest(ctx, tr, request, x + 8, iy, w - 16, mx, my, bodyClicked);
                        iy += 57;
                    }
                }
                iy += 5;
            }
            ctx.method_51433(tr, "\u00A7l" + tr("MES ARÈNES & STRUCTURES", "MY ARENAS & STRUCTURES"),
                    x + 10, iy, 0xFFA78BFA, false);
            iy += 15;
            if (mine.isEmpty()) {
                ctx.method_51433(tr, tr("Aucune création administrable", "No manageable creation"),
                        x + 10, iy + 8, 0xFF64748B, false); iy += 40;
            }
            // Owned cards are 92 px tall and spaced 100 px apart to make room for the manage
            // buttons.
            for (ArenaDefinition arena : mine) { drawCard(ctx, tr, arena, x + 8, iy, w - 16, mx, my, bodyClicked, true); iy += 100; }
            // Adding scroll back to iy undoes the shift and gives the full content height. With
            // bodyTop 65, scroll 30 and iy ending at 400, content is 365 px, so a 200 px body
            // allows 165.
            targetScroll = class_3532.method_15363(targetScroll, 0, Math.max(0, iy - bodyTop + (int) scroll - bodyH));
        }
        renderHost.popClip(ctx);
        drawBottomNav(ctx, tr, x, y + h - navH, w, navH, mx, my, bodyClicked);
        // Drawn last, after the clip is popped, so the overlay covers both the list and the nav
        // bar.
        if (selected != null) drawDetail(ctx, tr, x, y, w, h, mx, my, clicked);
    }

    private int drawFilters(class_332 ctx, class_327 tr, int x, int y, int w,
                             double mx, double my, boolean clicked) {
        ctx.method_25294(x, y, x + w, y + 45, 0xFF0E1522);
        int px = x + 7;
        // Chips are laid out left to right, each 12 px wider than its label with a 4 px gap.
        // Clicking one sets the filter and resets scroll, which also closes any detail.
        for (Scope value : Scope.values()) {
            String label = switch (value) {
                case ALL -> tr("Toutes", "All");
                case OFFICIAL -> tr("Officielles", "Official");
                case COMMUNITY -> tr("Communautaires", "Community");
            };
            int bw = tr.method_1727(label) + 12;
            boolean active = scope == value;
            chip(ctx, tr, px, y + 4, bw, label, active, mx, my, clicked, () -> { scope = value; resetScroll(); });
            px += bw + 4;
        }
        px = x + 7;
        // The kind row sits 20 px below the scope row, inside the same 45 px band.
        for (Kind value : Kind.values()) {
            String label = switch (value) {
                case ALL -> tr("Tout", "All");
                case ARENA -> tr("Arènes", "Arenas");
                case STRUCTURE -> tr("Structures", "Structures");
            };
            int bw = tr.method_1727(label) + 12;
            boolean active = kind == value;
            chip(ctx, tr, px, y + 24, bw, label, active, mx, my, clicked, () -> { kind = value; resetScroll(); });
            px += bw + 4;
        }
        return y + 45;
    }

    private void drawMyActions(class_332 ctx, class_327 tr, int x, int y, int w,
                                 double mx, double my, boolean clicked) {
        button(ctx, tr, x + 8, y + 4, w - 16, 20, "+ " + tr("CRÉER UNE ARÈNE OU STRUCTURE", "CREATE ARENA OR STRUCTURE"),
                0xFF6D28D9, mx, my, clicked, () -> class_310.method_1551()
                        .method_1507(new ArenaCreateScreen("", null)));
    }

    /**
     * Keeps only published entries that match both filters. The kind is structureKind when
     * non-blank; otherwise badgeValue above 0 means arena and anything else means structure, so a
     * blank structureKind with badgeValue 3 passes the Arenas chip.
     */
    private List<ArenaDefinition> filtered() {
        List<ArenaDefinition> result = new ArrayList<>();
        for (ArenaDefinition arena : all) {
            if (!arena.published) continue;
            // Scope ALL accepts every type; other scopes need arena.type to equal the scope name,
            // ignoring case.
            if (scope == Scope.ALL ? false : !scope.name().equalsIgnoreCase(arena.type)) continue;
            String actualKind = arena.structureKind != null && !arena.structureKind.isBlank()
                    ? arena.structureKind : (arena.badgeValue > 0 ? "ARENA" : "STRUCTURE");
            if (kind != Kind.ALL && !kind.name().equalsIgnoreCase(actualKind)) continue;
            result.add(arena);
        }
        return result;
    }

    private void drawCard(class_332 ctx, class_327 tr, ArenaDefinition arena, int x, int y, int w,
                           double mx, double my, boolean clicked, boolean manageable) {
        boolean archived = "ARCHIVED".equalsIgnoreCase(arena.lifecycleStatus);
        ModernRenderer.drawRoundedRect(ctx, x, y, w, manageable ? 92 : 80, 8, 0xFF151E2E);
        // Same kind rule as filtered, used here for the accent colour and the labels.
        String actualKind = arena.structureKind != null && !arena.structureKind.isBlank()
                ? arena.structureKind : (arena.badgeValue > 0 ? "ARENA" : "STRUCTURE");
        int accent = "ARENA".equalsIgnoreCase(actualKind) ? 0xFFEF4444 : 0xFFA855F7;
        ctx.method_25294(x, y, x + 3, y + (manageable ? 92 : 80), accent);
        int textX = x + 10;
        // The text column moves to x+58 when a loaded image is drawn, or when a URL exists but no
        // texture is ready and a letter placeholder fills the slot; with no URL the text starts at
        // x+10.
        class_2960 image = CinematicAssetManager.getOrRegister(arena.arenaImgUrl);
        if (image != null) { ctx.method_25293(image, x + 9, y + 7, 44, 44, 0.0f, 0.0f, 1, 1, 1, 1); textX = x + 58; }
        else if (arena.arenaImgUrl != null && !arena.arenaImgUrl.isBlank()) {
            ModernRenderer.drawRoundedRect(ctx, x + 9, y + 7, 44, 44, 7, 0xFF202C40);
            ctx.method_25300(tr, "ARENA".equalsIgnoreCase(actualKind) ? "A" : "S",
                    x + 31, y + 25, accent); textX = x + 58;
        }
        // The title width leaves 28 px on the right for the 16 px badge icon drawn at x+w-25.
        ctx.method_51433(tr, "\u00A7l" + trim(tr, safe(arena.displayName(), tr("Sans nom", "Unnamed")),
                x + w - textX - 28), textX, y + 7, 0xFFFFFFFF, false);
        String badges = (("OFFICIAL".equalsIgnoreCase(arena.type) ? tr("OFFICIELLE", "OFFICIAL")
                : tr("COMMUNAUTAIRE", "COMMUNITY")) + " • "
                + ("ARENA".equalsIgnoreCase(actualKind) ? tr("ARÈNE", "ARENA") : tr("STRUCTURE", "STRUCTURE"))
                + (archived ? " • " + tr("ARCHIVÉE", "ARCHIVED") : ""));
        ctx.method_51448().method_22903();
        ctx.method_51448().method_46416((float) textX, y + 20f, 0f);
        ctx.method_51448().method_22905(0.82f, 0.82f, 1.0f);
        ctx.method_51433(tr, badges, 0, 0, accent, false);
        ctx.method_51448().method_22909();
        String owner = safe(arena.masterName, "VelneZa");
        String battleInfo = safe(arena.pokemonType, "—") + " \u00A78• \u00A77"
                + tr("Diff. ", "Diff. ") + safe(arena.difficulty, "—");
        ctx.method_51448().method_22903();
        ctx.method_51448().method_46416((float) textX, (float) (y + 31), 0f);
        ctx.method_51448().method_22905(0.8f, 0.8f, 1.0f);
        // This line is drawn at 0.8 scale, so the available width is divided by 0.8 to trim in
        // unscaled text units: 160 px of space allows 200 units.
        ctx.method_51433(tr, trim(tr, owner + " \u00A78• \u00A77" + battleInfo,
                (int) ((x + w - textX - 10) / 0.8f)), 0, 0, 0xFFCBD5E1, false);
        ctx.method_51448().method_22909();
        ctx.method_51448().method_22903();
        ctx.method_51448().method_46416((float) textX, y + 43f, 0f);
        ctx.method_51448().method_22905(0.82f, 0.82f, 1.0f);
        // Archived entries show the restore hint in place of the active state and rating.
        ctx.method_51433(tr, archived
                ? "\u00A7c\u25CF " + tr("Archivée — restauration possible", "Archived — can be restored")
                : (arena.active ? "\u00A7a\u25CF " : "\u00A7c\u25CF ") +
                  (arena.active ? tr("Active", "Active") : tr("Inactive", "Inactive"))
                + " \u00A78• \u00A77\u2605 " + String.format(Locale.ROOT, "%.1f", arena.avgRating),
                0, 0, 0xFF94A3B8, false);
        ctx.method_51448().method_22909();
        class_2960 badge = CinematicAssetManager.getOrRegister(arena.badgeImgUrl);
        if (badge != null) ctx.method_25293(badge, x + w - 25, y + 7, 16, 16, 0.0f, 0.0f, 1, 1, 1, 1);

        // Buttons share the row evenly with 3 px gaps and a 26 px floor. On a 264 px card, 3
        // buttons get (264-20-6)/3 = 79 px each and 6 get (264-20-15)/6 = 38 px.
        int actionCount = manageable ? 6 : 3;
        int actionGap = 3;
        int actionW = Math.max(26, (w - 20 - (actionCount - 1) * actionGap) / actionCount);
        int actionX = x + 10;
        button(ctx, tr, actionX, y + 57, actionW, 16, tr("Voir", "View"), 0xFF334155, mx, my, clicked,
                () -> select(arena));
        actionX += actionW + actionGap;
        button(ctx, tr, actionX, y + 57, actionW, 16, tr("Carte", "Map"), 0xFF1D4ED8, mx, my, clicked,
                () -> openMap(arena));
        actionX += actionW + actionGap;
        if (!manageable) {
            button(ctx, tr, actionX, y + 57, actionW, 16, tr("Participer", "Join"), 0xFF047857, mx, my, clicked,
                    () -> request(arena));
        } else {
            button(ctx, tr, actionX, y + 57, actionW, 16, tr("Éditer", "Edit"), 0xFF6D28D9, mx, my, clicked,
                    () -> class_310.method_1551().method_1507(new ArenaMasterDashboardScreen(arena)));
            actionX += actionW + actionGap;
            button(ctx, tr, actionX, y + 57, actionW, 16, tr("Monde", "World"), 0xFF0891B2, mx, my, clicked,
                    () -> StructureEditMode.start(arena));
            actionX += actionW + actionGap;
            // The success and error callbacks write status directly.
            button(ctx, tr, actionX, y + 57, actionW, 16, tr("Placer", "Locate"), 0xFF0F766E, mx, my, clicked,
                    () -> PokeMapClient.get().setStructure(id(arena),
                            value -> status = tr("Position publiée", "Location published"), err -> status = err));
            actionX += actionW + actionGap;
            // While pendingDelete holds this arena's id, the Delete button switches to its confirm
            // label and colour.
            boolean confirm = pendingDelete.equals(id(arena));
            if (archived) {
                // Archived entries offer purge, keyed with a "purge:" prefix so it never matches a
                // pending delete of the same arena, plus a one-click restore.
                boolean confirmPurge = ("purge:" + id(arena)).equals(pendingDelete);
                button(ctx, tr, actionX, y + 57, actionW, 16,
                        confirmPurge ? tr("Purger ?", "Purge ?") : tr("Purger", "Purge"),
                        confirmPurge ? 0xFFDC2626 : 0xFF7F1D1D, mx, my, clicked, () -> purge(arena));
                actionX += actionW + actionGap;
                button(ctx, tr, actionX, y + 57, actionW, 16, tr("Restaur.", "Restore"),
                        0xFF166534, mx, my, clicked, () -> restore(arena));
            } else {
                button(ctx, tr, actionX, y + 57, actionW, 16, confirm ? tr("OK ?", "Sure?") : tr("Suppr.", "Delete"),
                        confirm ? 0xFFB91C1C : 0xFF3F2430, mx, my, clicked, () -> delete(arena));
            }
        }
    }

    private void drawRequest(class_332 ctx, class_327 tr, Request request, int x, int y, int w,
                              double mx, double my, boolean clicked) {
        ModernRenderer.drawRoundedRect(ctx, x, y, w, 50, 8, 0xFF181D29);
        ctx.method_51433(tr, request.player + " → " + request.arena, x + 9, y + 8, 0xFFFFFFFF, false);
        // timeMs comes from parseTime, so a missing or unreadable requested_at yields 0.
        ctx.method_51433(tr, DisplayTimeZone.format(request.timeMs, "dd/MM HH:mm", false), x + 9, y + 20,
                0xFF94A3B8, false);
        // Accept and Decline both send the request id, and respond refreshes all lists once the
        // call completes, whatever its outcome.
        button(ctx, tr, x + w - 112, y + 28, 48, 16, tr("Accepter", "Accept"), 0xFF047857, mx, my, clicked,
                () -> respond(request.id, "ACCEPTED"));
        button(ctx, tr, x + w - 59, y + 28, 49, 16, tr("Refuser", "Decline"), 0xFF991B1B, mx, my, clicked,
                () -> respond(request.id, "REFUSED"));
    }

    /**
     * Opens the overlay and clears history, so it shows loading until the first 8 history entries
     * for this arena arrive.
     */
    private void select(ArenaDefinition arena) {
        selected = arena;
        history = null;
        VelneZaMod.getArenaApiClient().fetchHistory("challenger", "ALL", "ALL", id(arena), 0, 8)
                .thenAccept(value -> class_310.method_1551().execute(() -> history = value));
    }

    private void drawDetail(class_332 ctx, class_327 tr, int x, int y, int w, int h,
                             double mx, double my, boolean clicked) {
        // Kept in a local because the close button can clear selected during this call.
        ArenaDefinition detail = selected;
        if (detail == null) return;
        ctx.method_51448().method_22903();
        ctx.method_51448().method_46416(0f, 0f, 100f);
        ctx.method_25294(x, y, x + w, y + h, 0xF5080B12);
        ctx.method_51433(tr, "\u00A7l" + safe(detail.displayName(), "A&S"), x + 12, y + 14, 0xFFFFFFFF, false);
        button(ctx, tr, x + w - 29, y + 8, 20, 20, "\u00D7", 0xFF334155, mx, my, clicked, () -> selected = null);
        // If the close button just cleared selected, the rest is skipped. The state pushed at the
        // start must still be popped here to keep pushes and pops paired.
        if (selected != detail) {
            ctx.method_51448().method_22909();
            return;
        }

        int iy = y + 39;
        // English mode uses descriptionEn when non-blank; otherwise the French description or a
        // fallback is shown.
        String description = en() && detail.descriptionEn != null && !detail.descriptionEn.isBlank()
                ? detail.descriptionEn : safe(detail.description, tr("Aucune description.", "No description."));
        for (class_5481 line : tr.method_1728(class_2561.method_43470(description), w - 24)) {
            ctx.method_51430(tr, line, x + 12, iy, 0xFFCBD5E1, false);
            iy += 11;
            // Lines start at y+39, 11 px apart, and the loop stops after the one drawn at y+83, so
            // at most five lines show.
            if (iy > y + 92) break;
        }
        // The next block never starts above y+104. After five lines iy+8 is y+102, so y+104 wins.
        iy = Math.max(iy + 8, y + 104);
        ctx.method_51433(tr, tr("Type Pokémon : ", "Pokémon type: ") + safe(detail.pokemonType, "—")
                + " \u00A78• \u00A77" + tr("Badge : ", "Badge: ") + safe(detail.badgeName, "—"), x + 12, iy,
                0xFFCBD5E1, false);
        iy += 15;
        ctx.method_51433(tr, tr("Propriétaire : ", "Owner: ") + safe(detail.masterName, "VelneZa")
                + " \u00A78• \u00A77\u2605 " + String.format(Locale.ROOT, "%.1f", detail.avgRating), x + 12, iy,
                0xFF94A3B8, false);
        iy += 15;
        // Empty unless an official arena entry matches; only the first two formatted slots are
        // drawn.
        String schedule = scheduleFor(detail);
        if (!schedule.isBlank()) {
            List<String> slots = LeagueProfileScreen.formatSchedule(schedule, en());
            ctx.method_51433(tr, tr("Horaire — ", "Schedule — ") + DisplayTimeZone.selectedLabelWithCurrentOffset(en()),
                    x + 12, iy, 0xFFFBBF24, false);
            iy += 13;
            for (int i = 0; i < Math.min(2, slots.size()); i++) { ctx.method_51433(tr, trim(tr, slots.get(i), w - 24), x + 12, iy, 0xFFCBD5E1, false); iy += 12; }
        }
        ctx.method_51433(tr, tr("Coordonnées : ", "Coordinates: ") + safe(detail.coordinates, tr("À compléter", "To complete")),
                x + 12, iy, 0xFF7DD3FC, false);
        iy += 15;
        // The warp button appears only when a warp name exists, while the map button keeps its x
        // position either way.
        if (detail.warpStructure != null && !detail.warpStructure.isBlank()) {
            button(ctx, tr, x + 12, iy, 72, 19, "\u279C /warp", 0xFF1D4ED8, mx, my, clicked,
                    () -> warp(detail.warpStructure));
        }
        button(ctx, tr, x + 90, iy, 76, 19, tr("Voir carte", "View map"), 0xFF6D28D9, mx, my, clicked,
                () -> openMap(detail));
        iy += 32;
        ctx.method_51433(tr, "\u00A7l" + tr("HISTORIQUE", "HISTORY"), x + 12, iy, 0xFFFFFFFF, false);
        iy += 16;
        // A null history means the fetch started in select is still pending.
        if (history == null) ctx.method_51433(tr, tr("Chargement...", "Loading..."), x + 12, iy, 0xFF64748B, false);
        else if (history.entries.isEmpty()) ctx.method_51433(tr, tr("Aucun essai terminé", "No completed attempt"),
                x + 12, iy, 0xFF64748B, false);
        else for (ArenaApiClient.HistoryEntry row : history.entries) {
            // WIN is green, LOSS red and any other result amber; rows stop before reaching 18 px
            // from the bottom.
            int color = "WIN".equalsIgnoreCase(row.result) ? 0xFF22C55E : "LOSS".equalsIgnoreCase(row.result) ? 0xFFEF4444 : 0xFFF59E0B;
            ctx.method_51433(tr, row.result + " • " + DisplayTimeZone.format(parseTime(row.completed_at),
                    "dd/MM/yyyy HH:mm", false) + " • " + row.champion_name, x + 12, iy, color, false);
            iy += 13;
            if (iy > y + h - 18) break;
        }
        ctx.method_51448().method_22909();
    }

    private void drawBottomNav(class_332 ctx, class_327 tr, int x, int y, int w, int h,
                                double mx, double my, boolean clicked) {
        ctx.method_25294(x, y, x + w, y + h, 0xFF0D1424);
        ctx.method_25294(x, y, x + w, y + 1, 0x4038BDF8);
        // The bar is split into two halves, and the right half gets w-half so odd widths leave no
        // gap.
        int half = w / 2;
        navIcon(ctx, tr, x, y, half, h, "\uD83C\uDFDF", tab == 0, mx, my, clicked,
                () -> { tab = 0; resetScroll(); });
        // Switching to the owned tab also refreshes, so requests and owned creations reload each
        // time it opens.
        navIcon(ctx, tr, x + half, y, w - half, h, "\uD83D\uDC64", tab == 1, mx, my, clicked,
                () -> { tab = 1; resetScroll(); refresh(); });
    }

    private void navIcon(class_332 ctx, class_327 tr, int x, int y, int w, int h,
                          String icon, boolean active, double mx, double my, boolean clicked,
                          Runnable action) {
        boolean hover = inside(mx, my, x, y, w, h);
        int bg = active ? 0x25A78BFA : (hover ? 0x1538BDF8 : 0);
        // The highlight pill is 36 px wide and centred in the half; active tabs also get a 24 px
        // bar along the top edge.
        if (bg != 0) ModernRenderer.drawRoundedRect(ctx, x + (w - 36) / 2, y + 3, 36, h - 6, 6, bg);
        int color = active ? 0xFFA78BFA : (hover ? 0xFFCBD5E1 : 0xFF64748B);
        ctx.method_25300(tr, icon, x + w / 2, y + (h - 8) / 2, color);
        if (active) ctx.method_25294(x + (w - 24) / 2, y + 1, x + (w + 24) / 2, y + 3, 0xFFA78BFA);
        if (clicked && hover) action.run();
    }

    private void chip(class_332 ctx, class_327 tr, int x, int y, int w, String label,
                       boolean active, double mx, double my, boolean clicked, Runnable action) {
        ModernRenderer.drawRoundedRect(ctx, x, y, w, 16, 7, active ? 0xFF6D28D9 : 0xFF1E293B);
        ctx.method_25300(tr, label, x + w / 2, y + 4, active ? 0xFFFFFFFF : 0xFF94A3B8);
        if (clicked && inside(mx, my, x, y, w, 16)) action.run();
    }

    /**
     * Hover brightens the colour by OR-ing 0x202020 into it, so 0xFF334155 becomes 0xFF336175. The
     * action runs in the same frame the click is seen inside the bounds.
     */
    private void button(class_332 ctx, class_327 tr, int x, int y, int w, int h, String label,
                         int color, double mx, double my, boolean clicked, Runnable action) {
        boolean hover = inside(mx, my, x, y, w, h);
        ModernRenderer.drawRoundedRect(ctx, x, y, w, h, 6, hover ? (color | 0x202020) : color);
        ctx.method_25300(tr, label, x + w / 2, y + (h - 8) / 2, 0xFFFFFFFF);
        if (clicked && hover) action.run();
    }

    /**
     * Sends the request under the name from client.method_1548().method_1676(). The status becomes
     * a failure message when the response JSON has an "error" key.
     */
    private void request(ArenaDefinition arena) {
        class_310 client = class_310.method_1551();
        String name = client.method_1548().method_1676();
        status = tr("Envoi...", "Sending...");
        VelneZaMod.getArenaApiClient().requestParticipation(id(arena), name)
                .thenAccept(json -> client.execute(() -> status = json.has("error")
                        ? tr("Demande impossible", "Request failed") : tr("Demande envoyée", "Request sent")));
    }

    private void respond(String id, String decision) {
        VelneZaMod.getArenaApiClient().respondToRequest(id, decision).thenAccept(ok ->
                class_310.method_1551().execute(this::refresh));
    }

    /**
     * Delete takes two clicks. The first only records the id and asks for confirmation; a second
     * click on the same arena calls deleteArena, clears the pending key, reports success as
     * archived and refreshes.
     */
    private void delete(ArenaDefinition arena) {
        String arenaId = id(arena);
        if (!pendingDelete.equals(arenaId)) {
            pendingDelete = arenaId;
            status = tr("Cliquez encore pour confirmer", "Click again to confirm");
            return;
        }
        VelneZaMod.getArenaApiClient().deleteArena(arenaId).thenAccept(ok ->
                class_310.method_1551().execute(() -> {
                    pendingDelete = "";
                    status = ok ? tr("Archivé", "Archived") : tr("Échec", "Failed");
                    refresh();
                }));
    }


    /**
     * Same two-click pattern as delete, but the pending key carries the "purge:" prefix.
     */
    private void purge(ArenaDefinition arena) {
        String arenaId = id(arena);
        String key = "purge:" + arenaId;
        if (!key.equals(pendingDelete)) {
            pendingDelete = key;
            status = tr("Cliquez encore pour purger", "Click again to purge");
            return;
        }
        VelneZaMod.getArenaApiClient().purgeArena(arenaId).thenAccept(ok ->
                class_310.method_1551().execute(() -> {
                    pendingDelete = "";
                    status = ok ? tr("Purgé définitivement", "Purged permanently")
                            : tr("Échec de la purge", "Purge failed");
                    refresh();
                }));
    }

    /**
     * Restores in a single click and refreshes afterwards, whatever the result.
     */
    private void restore(ArenaDefinition arena) {
        status = tr("Restauration...", "Restoring...");
        VelneZaMod.getArenaApiClient().restoreArena(arena).thenAccept(ok ->
                class_310.method_1551().execute(() -> {
                    status = ok ? tr("Restauré en brouillon", "Restored as draft") : tr("Échec", "Failed");
                    refresh();
                }));
    }

    /**
     * The structure focus is queued before the map opens so MapsApp can read it. Without an
     * openMapAction, the maps app opens only when the current screen is a ModernLeaguePhoneScreen;
     * otherwise the focus just stays queued.
     */
    private void openMap(ArenaDefinition arena) {
        MapsApp.queueStructureFocus(id(arena));
        if (openMapAction != null) { openMapAction.run(); return; }
        class_310 client = class_310.method_1551();
        if (client.field_1755 instanceof ModernLeaguePhoneScreen phone) {
            phone.openApp(ModernLeaguePhoneScreen.AppType.MAPS);
        }
    }

    private void warp(String warp) {
        class_310 client = class_310.method_1551();
        // Sends the text "warp " plus the name through client.field_1724.field_3944.method_45730,
        // and only when client.field_1724 is non-null.
        if (client.field_1724 != null) client.field_1724.field_3944.method_45730("warp " + warp);
    }

    /**
     * Negative values are raised to 0; the upper bound is applied on the next render.
     */
    public void setScrollOffset(float value) { targetScroll = Math.max(0, value); }
    public float getScrollOffset() { return targetScroll; }
    /**
     * Also closes the detail overlay, so any tab or filter change returns to the list.
     */
    private void resetScroll() { targetScroll = 0; scroll = 0; selected = null; }

    private static boolean inside(double mx, double my, int x, int y, int w, int h) {
        // Points on the edges count as inside.
        return mx >= x && mx <= x + w && my >= y && my <= y + h;
    }
    private static String safe(String value, String fallback) {
        return value == null || value.isBlank() ? fallback : value;
    }
    /**
     * Matches the arena against the synced official arena list by rawId or by master name, both
     * ignoring case. The first match wins, and a null schedule gives "".
     */
    private static String scheduleFor(ArenaDefinition arena) {
        if (arena == null || PhoneDataManager.getState().officialArenas == null) return "";
        String id = arena.rawId == null ? "" : arena.rawId;
        for (BackendSync.OfficialArenaInfo info : PhoneDataManager.getState().officialArenas) {
            if (info == null) continue;
            if ((!id.isBlank() && id.equalsIgnoreCase(info.arena_id))
                    || (arena.masterName != null && arena.masterName.equalsIgnoreCase(info.master_name))) {
                return info.current_schedule == null ? "" : info.current_schedule;
            }
        }
        return "";
    }
    private static String trim(class_327 renderer, String value, int width) {
        // Widths below 12 are raised to 12, and null text becomes "" before trimming.
        return renderer.method_27523(value == null ? "" : value, Math.max(12, width));
    }
    private static long parseTime(String value) {
        try {
            if (value == null || value.isBlank()) return 0;
            // A space between date and time becomes T, and a Z is appended when absent, so the
            // value is read as UTC; blank, null or unparsable values give 0.
            return Instant.parse(value.replace(' ', 'T') + (value.endsWith("Z") ? "" : "Z")).toEpochMilli();
        } catch (Exception ignored) { return 0; }
    }

    /**
     * A participation request row built from backend JSON. Missing or JSON-null keys become "",
     * and requested_at becomes epoch milliseconds via parseTime.
     */
    private record Request(String id, String arena, String player, String status, long timeMs) {
        static Request from(JsonObject row) {
            return new Request(s(row, "request_id"), s(row, "arena_name"), s(row, "challenger_name"), s(row, "status"), parseTime(s(row, "requested_at")));
        }
        private static String s(JsonObject row, String key) {
            return row.has(key) && !row.get(key).isJsonNull() ? row.get(key).getAsString() : "";
        }
    }
}
