/*
 * Draws and drives an interactive world map inside a host render area: a header with search, an
 * instance toolbar, layer filter chips, a pannable and zoomable marker map, a details card, a
 * favourites list and overlays such as the instance picker and waypoint editor. Everything runs in
 * immediate mode: render is called every frame and draws each widget, and a widget runs its action
 * in that same pass when the frame's click lands on it. mouseScrolled, mouseDragged, keyPressed
 * and charTyped change the same fields between frames. Many PokeMapClient callbacks check the
 * disposed flag and generation counters, so they drop late or superseded replies. Markers are
 * indexed once per snapshot, then filtered and grouped into screen clusters through caches that
 * invalidateFilters resets; initialize runs lazily on the first render and dispose stops further
 * updates.
 */
package net.velneza.client.phone.apps;

import com.google.gson.JsonArray;
import com.google.gson.JsonParser;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import net.fabricmc.loader.api.FabricLoader;
import net.velneza.client.integration.JourneyMapTerrain;
import net.velneza.client.phone.rendering.AppRenderHost;
import net.velneza.client.phone.rendering.ModernRenderer;
import net.velneza.client.session.SessionManager;
import net.velneza.pokemap.PokeMapClient;
import net.velneza.social.SocialPlayerSkinResolver;
import net.velneza.util.HttpExecutor;
import net.velneza.util.LanguageUtil;
import net.minecraft.class_1068;
import net.minecraft.class_310;
import net.minecraft.class_327;
import net.minecraft.class_332;
import net.minecraft.class_3532;
import net.minecraft.class_3675;
import net.minecraft.class_8685;

import org.lwjgl.glfw.GLFW;

public final class MapsApp {
    /**
     * Selects which body fills the area between the filter row and the bottom bar. Only MAP shows
     * the details card.
     */
    private enum View { MAP, FAVORITES }
    /**
     * Handoff between callers: queueStructureFocus may write it from any thread, and the first
     * render that sees it reads and clears it in consumeStructureFocus. volatile makes the write
     * visible to the render thread.
     */
    private static volatile String pendingStructureFocus = "";
    /**
     * A snapshot marker paired with its filter-layer key and the lower-cased text built in
     * acceptSnapshot. With these precomputed, per-frame filtering and suggestion matching only
     * need substring checks.
     */
    private record IndexedMarker(PokeMapClient.Marker marker, String layer, String searchText) {}
    /**
     * One drawn map symbol: the representative marker, how many markers share its screen cell, and
     * the representative's pixel position.
     */
    private record RenderCluster(PokeMapClient.Marker marker, int count, int screenX, int screenY) {}

    /**
     * Mutable accumulator used only inside clusters(). The first marker that falls in a cell
     * becomes the representative, and later ones only raise count.
     */
    private static final class ClusterBuilder {
        final PokeMapClient.Marker marker; final int screenX, screenY; int count = 1;
        ClusterBuilder(PokeMapClient.Marker marker, int screenX, int screenY) {
            this.marker = marker; this.screenX = screenX; this.screenY = screenY;
        }
    }

    /**
     * Blank or null input leaves nothing queued, since consumeStructureFocus skips blank ids.
     */
    public static void queueStructureFocus(String id) {
        pendingStructureFocus = id == null ? "" : id.trim();
    }

    /**
     * Minimum age of the favourites list before a non-forced loadFavorites asks the server again.
     */
    private static final long FAVORITES_REFRESH_MS = 15_000L;
    /**
     * Side length of the decoded banner grid. decodeBanner produces exactly 14 x 14 = 196 pixels,
     * and only arrays of that length are cached or drawn.
     */
    private static final int BANNER_RENDER_SIZE = 14;
    private final PokeMapClient api = PokeMapClient.get();
    private final AppRenderHost renderHost;
    private PokeMapClient.Snapshot snapshot;
    private List<PokeMapClient.Instance> instances = List.of();
    /**
     * loading and reloadPending serialise snapshot requests. centered records that centerX/centerZ
     * hold a chosen position, which stops acceptSnapshot from re-centring on the marker bounds.
     * disposed turns later callbacks into no-ops.
     */
    private boolean initialized, loading, reloadPending, centered, searchFocused, favoritesLoading, waypointEditor, dropdownDraggingScroll, disposed;
    /**
     * instanceType, instanceNumber and dimension name the world being shown, which may differ from
     * the player's own, and every snapshot request is keyed on them. error holds a code that
     * localError turns into text; blank means no error.
     */
    private String error = "", instanceType = "", dimension = "minecraft:overworld", waypointName = "";
    /**
     * Id of a marker that should become selected once a snapshot containing it arrives; it is
     * cleared when matched.
     */
    private String pendingFocusMarkerId = "";
    /**
     * lastMap* is the map rectangle from the latest render and the origin for all world/screen
     * conversion, the zoom buttons and scroll anchoring; it is all zero before the first render.
     * waypointIcon and waypointColor index the WAYPOINT arrays.
     */
    private int instanceNumber, favoriteScroll, lastMapX, lastMapY, lastMapW, lastMapH, waypointIcon, waypointColor;
    /**
     * zoom is screen pixels per world block, clamped by changeZoom to 0.006..8, so the start value
     * 0.20 shows 5 blocks per pixel. centerX/centerZ is the world point drawn at the map's middle.
     */
    private double centerX, centerZ, zoom = .20D;
    private String search = "";
    private View view = View.MAP;
    /**
     * globalSearchResults holds the server search reply, searchSuggestions is the merged popup
     * list of at most six, and favorites is the last loaded or locally updated favourites list.
     */
    private List<PokeMapClient.Marker> globalSearchResults = List.of(), searchSuggestions = List.of(), favorites = List.of();
    /**
     * Id set mirroring favorites for constant-time star lookups, kept in step wherever favorites
     * is replaced or edited.
     */
    private final Set<String> favoriteIds = new HashSet<>();
    /**
     * searchGeneration tags each debounced search so only the newest reply is applied, and
     * favoritesLoadedAtMs stays zero until the first successful load. renderNowMs is one timestamp
     * per frame, shared by caret blinking and skin retry checks. skinCacheGeneration starts at -1
     * so the first drawHead call clears the caches and adopts the resolver's generation.
     */
    private long searchGeneration, favoritesLoadedAtMs, waypointSequence = 1L, renderNowMs, skinCacheGeneration = -1L;
    /**
     * assetGeneration and revisionReloadGeneration invalidate outstanding banner decodes and
     * delayed reloads, and filterVersion feeds the cluster cache key. A clusterViewKey of
     * Long.MIN_VALUE forces the next clusters() call to rebuild.
     */
    private long assetGeneration, revisionReloadGeneration, filterVersion, clusterViewKey = Long.MIN_VALUE;
    /**
     * Layer visibility by layer key, in insertion order. Keys missing from the map count as
     * visible in layerEnabled.
     */
    private final Map<String, Boolean> layers = new LinkedHashMap<>();
    private PokeMapClient.Marker selected;
    /**
     * deleteConfirmationMarkerId arms the two-click delete for one waypoint.
     * deletingWaypointMarkerId is set while a removal request is outstanding and blocks a second
     * one.
     */
    private String deleteConfirmationMarkerId = "", deletingWaypointMarkerId = "";
    /**
     * Parallel with WAYPOINT_GLYPHS: the icon id sent to the server and the glyph shown in the
     * editor share one index, and markerGlyph maps the ids back to the same glyphs.
     */
    private static final String[] WAYPOINT_ICONS = {"pin", "star", "camp", "loot"};
    private static final String[] WAYPOINT_GLYPHS = {"◆", "★", "⌂", "✦"};
    /**
     * Waypoint colours as opaque ARGB. saveWaypoint strips the alpha to send #RRGGBB, so
     * 0xFF22C55E becomes #22C55E.
     */
    private static final int[] WAYPOINT_COLORS = {0xFF22C55E, 0xFFA855F7, 0xFF38BDF8, 0xFFF59E0B, 0xFFEF4444};
    /**
     * Least-recently-used caches built by boundedMap. They hold resolved skins by owner key, the
     * time after which a failed skin lookup may retry, and decoded banner pixels by bannerKey.
     */
    private final Map<String, class_8685> skinCache = boundedMap(128);
    private final Map<String, Long> missingSkinRetryAt = boundedMap(128);
    private final Map<String, int[]> bannerCache = boundedMap(64);
    /**
     * markerIndex is rebuilt per snapshot. filteredCache is valid while filterDirty is false, and
     * clusterCache is valid while clusterViewKey matches the current view hash.
     */
    private List<IndexedMarker> markerIndex = List.of();
    private List<PokeMapClient.Marker> filteredCache = List.of();
    private List<RenderCluster> clusterCache = List.of();
    private boolean filterDirty = true;
    /**
     * Remaining skin resolutions allowed in the current drawMap pass. It is reset to 2 each frame,
     * so uncached heads load across several frames.
     */
    private int skinResolveBudget;
    /**
     * Held as a field so the same Runnable added in initialize can be detached in dispose.
     */
    private final Runnable revisionListener = this::scheduleRevisionReload;

    public MapsApp() { this(AppRenderHost.PHONE); }

    public MapsApp(AppRenderHost renderHost) {
        // A null host falls back to the phone host. All seven layers start visible, and their keys
        // match those produced by layerKey and the filter chips in render.
        this.renderHost = renderHost == null ? AppRenderHost.PHONE : renderHost;
        layers.put("OFFICIAL_ARENA", true); layers.put("COMMUNITY_ARENA", true);
        layers.put("OFFICIAL_STRUCTURE", true); layers.put("COMMUNITY_STRUCTURE", true);
        layers.put("PLAYER_HOME", true); layers.put("COMMUNITY_HOME", true); layers.put("WAYPOINT", true);
    }

    private boolean english() { return LanguageUtil.isEnglish(); }
    /**
     * Picks the French or English string from the current language setting on each call, so a
     * language change shows on the next frame.
     */
    private String tr(String fr, String en) { return english() ? en : fr; }

    /**
     * Runs once, lazily from render, and never after dispose. It registers for revision pushes,
     * adopts the session's instance and current dimension, and centres on the player when present.
     * It then requests the instance list, the snapshot and the favourites.
     */
    private void initialize() {
        if (initialized || disposed) return;
        initialized = true;
        api.addRevisionListener(revisionListener);
        // Missing session values become UNKNOWN and 0. The type is upper-cased because later
        // comparisons use equalsIgnoreCase or upper-case constants.
        instanceType = SessionManager.getCurrentInstanceType() == null ? "UNKNOWN" : SessionManager.getCurrentInstanceType().toUpperCase(Locale.ROOT);
        instanceNumber = SessionManager.getCurrentInstanceNumber() == null ? 0 : SessionManager.getCurrentInstanceNumber();
        dimension = api.currentDimension();
        var client = class_310.method_1551();
        // Setting centered here keeps the first snapshot from moving the view to its marker
        // bounds.
        if (client.field_1724 != null) {
            centerX = client.field_1724.method_23317(); centerZ = client.field_1724.method_23321(); centered = true;
        }
        // The instance list is completed before use: an empty reply is replaced by
        // defaultInstances, and a reply with no WILD entry gets the whole default list appended.
        // The result is then sorted by INSTANCE_COMPARATOR. On failure the defaults are used and
        // the error is shown. A reload is issued only if no snapshot has arrived yet.
        api.loadInstances(rows -> { if (!disposed) { List<PokeMapClient.Instance> list = new ArrayList<>(rows == null ? List.of() : rows); if (list.isEmpty()) { list = defaultInstances(); } else { boolean hasWild = list.stream().anyMatch(i -> "WILD".equalsIgnoreCase(i.category())); if (!hasWild) list.addAll(defaultInstances()); } list.sort(INSTANCE_COMPARATOR); instances = list; if (snapshot == null) reload(); } },
                value -> { if (!disposed) { instances = defaultInstances(); setError(value); } });
        // Both requests go out at once; reload coalesces with any reload triggered by the instance
        // callback.
        reload(); loadFavorites(false);
    }

    /**
     * Keeps at most one snapshot request in flight. It captures the requested type, number and
     * dimension and compares them with the current fields when the reply arrives. A reply for a
     * world the user has since left is discarded and a fresh request follows. Example: switching
     * from Wild #2 to Wild #3 mid-request drops the Wild #2 reply and reloads Wild #3.
     */
    private void reload() {
        if (!initialized || disposed) return;
        // A call made during a request is remembered rather than dropped, and runPendingReload
        // replays it when the request ends.
        if (loading) { reloadPending = true; return; }
        loading = true;
        String requestedType = instanceType, requestedDimension = dimension; int requestedNumber = instanceNumber;
        api.loadSnapshot(requestedType, requestedNumber, requestedDimension, value -> {
            if (disposed) return;
            boolean current = requestedType.equalsIgnoreCase(instanceType) && requestedNumber == instanceNumber && requestedDimension.equals(dimension);
            if (current) { acceptSnapshot(value); error = ""; } else reloadPending = true;
            // loading is cleared before runPendingReload so the replayed reload is not deferred
            // again.
            loading = false; runPendingReload();
        }, value -> { if (disposed) return; loading = false; setError(value); runPendingReload(); });
    }

    /**
     * The flag is consumed before calling reload, so one pending request yields one reload.
     */
    private void runPendingReload() { if (!reloadPending || disposed) return; reloadPending = false; reload(); }

    /**
     * Installs a snapshot and rebuilds everything derived from it: the search index, the pending
     * focus selection, an initial centre, the filter caches, the selected marker object, banner
     * decodes and suggestions.
     */
    private void acceptSnapshot(PokeMapClient.Snapshot next) {
        snapshot = next;
        var indexed = new ArrayList<IndexedMarker>(next.markers().size());
        for (var marker : next.markers()) {
            // Search text joins name, owner, community name and tag, address, warp and rounded
            // X/Z, lower-cased, so typing a coordinate such as 1200 also matches.
            String text = (marker.name() + " " + marker.ownerName() + " " + marker.communityName() + " " + marker.communityTag() + " " + marker.address() + " " + marker.warp() + " " + Math.round(marker.x()) + " " + Math.round(marker.z())).toLowerCase(Locale.ROOT);
            indexed.add(new IndexedMarker(marker, layerKey(marker), text));
        }
        markerIndex = List.copyOf(indexed);
        // Selects the marker focusMarker asked for from this snapshot. When it is absent the id is
        // kept, so a later snapshot can still satisfy it.
        if (!pendingFocusMarkerId.isBlank()) {
            String focusId = pendingFocusMarkerId;
            selected = next.markers().stream().filter(marker -> marker.id().equals(focusId)).findFirst().orElse(selected);
            if (selected != null && selected.id().equals(focusId)) pendingFocusMarkerId = "";
        }
        // With no chosen centre yet, the view centres on the midpoint of the markers' bounding
        // box. For example, X from -300 to 500 gives centerX 100.
        if (!centered && !next.markers().isEmpty()) {
            double minX = Double.POSITIVE_INFINITY, maxX = Double.NEGATIVE_INFINITY, minZ = Double.POSITIVE_INFINITY, maxZ = Double.NEGATIVE_INFINITY;
            for (var marker : next.markers()) { minX = Math.min(minX, marker.x()); maxX = Math.max(maxX, marker.x()); minZ = Math.min(minZ, marker.z()); maxZ = Math.max(maxZ, marker.z()); }
            centerX = (minX + maxX) / 2D; centerZ = (minZ + maxZ) / 2D; centered = true;
        }
        invalidateFilters();
        // Swaps the selected object for the same-id marker from the new snapshot, so the details
        // card shows fresh data. The selection is dropped if the marker is gone.
        if (selected != null) { String id = selected.id(); selected = indexed.stream().map(IndexedMarker::marker).filter(marker -> marker.id().equals(id)).findFirst().orElse(null); }
        prepareBanners(next.markers());
        rebuildSearchSuggestions();
    }

    /**
     * Throttled favourites fetch: it is skipped while one is in flight and, unless forced, while
     * the last success is under 15 s old. A failure keeps any earlier list and empties it only
     * when nothing was ever loaded.
     */
    private void loadFavorites(boolean force) {
        long now = System.currentTimeMillis();
        if (favoritesLoading || (!force && favoritesLoadedAtMs > 0L && now - favoritesLoadedAtMs < FAVORITES_REFRESH_MS)) return;
        favoritesLoading = true;
        api.loadFavorites(markers -> { if (disposed) return; favoritesLoading = false; favorites = markers; favoriteIds.clear(); for (var m : markers) favoriteIds.add(m.id()); favoriteScroll = 0; favoritesLoadedAtMs = System.currentTimeMillis(); },
                value -> { if (disposed) return; favoritesLoading = false; if (favoritesLoadedAtMs == 0L) { favorites = List.of(); favoriteIds.clear(); } });
    }

    /**
     * Debounces server revision pushes. Each call bumps the generation, waits 120 ms on the HTTP
     * executor, then hops to the client thread through execute before reloading. Only the newest
     * call in a burst passes both generation checks, so five pushes within 120 ms cause one
     * reload.
     */
    private void scheduleRevisionReload() {
        if (disposed) return;
        long generation = ++revisionReloadGeneration;
        CompletableFuture.delayedExecutor(120L, TimeUnit.MILLISECONDS, HttpExecutor.INSTANCE).execute(() -> {
            if (disposed || generation != revisionReloadGeneration) return;
            var client = class_310.method_1551();
            if (client != null) client.execute(() -> { if (!disposed && generation == revisionReloadGeneration) reload(); });
        });
    }

    /**
     * Runs on each edit of the search text. Local filtering updates at once through
     * invalidateFilters and rebuildSearchSuggestions. The server search is debounced by 250 ms and
     * tagged with a generation, so only the reply to the latest text is kept. Queries under two
     * characters clear the server results without a request, and search errors are ignored.
     */
    private void scheduleSearch() {
        invalidateFilters();
        long generation = ++searchGeneration; String query = search.trim();
        if (query.length() < 2) { globalSearchResults = List.of(); rebuildSearchSuggestions(); return; }
        CompletableFuture.delayedExecutor(250L, TimeUnit.MILLISECONDS, HttpExecutor.INSTANCE).execute(() -> {
            if (disposed || generation != searchGeneration) return;
            api.searchMarkers(query, markers -> { if (disposed || generation != searchGeneration) return; globalSearchResults = markers; rebuildSearchSuggestions(); }, value -> {});
        });
        // Rebuilds from the index right away, which may still merge server results for the
        // previous text until the new reply lands.
        rebuildSearchSuggestions();
    }

    /**
     * Merges at most five local index hits with server results, de-duplicated by id and capped at
     * six. Local hits whose name starts with the query sort first because false orders before
     * true; the stable sort keeps the other order. Example: query ar over Bazar and Arena Nord
     * puts Arena Nord first.
     */
    private void rebuildSearchSuggestions() {
        String query = search.trim().toLowerCase(Locale.ROOT);
        if (query.length() < 2) { searchSuggestions = List.of(); return; }
        Map<String, PokeMapClient.Marker> merged = new LinkedHashMap<>();
        markerIndex.stream().filter(entry -> entry.searchText().contains(query)).sorted(Comparator.comparing(entry -> !entry.marker().name().toLowerCase(Locale.ROOT).startsWith(query))).limit(5L).forEach(entry -> merged.put(entry.marker().id(), entry.marker()));
        for (var marker : globalSearchResults) { merged.putIfAbsent(marker.id(), marker); if (merged.size() >= 6) break; }
        searchSuggestions = List.copyOf(merged.values().stream().limit(6L).toList());
    }

    /**
     * Decodes uncached banners on the HTTP executor and stores them on the client thread. The
     * generation discards results once a newer snapshot or dispose has started its own pass. A
     * failed decode returns an empty array, which is not stored, so that banner is tried again on
     * the next snapshot.
     */
    private void prepareBanners(List<PokeMapClient.Marker> markers) {
        long generation = ++assetGeneration;
        Map<String, String> pending = new LinkedHashMap<>();
        for (var marker : markers) {
            if (marker.communityBanner().isBlank()) continue;
            String key = bannerKey(marker);
            // putIfAbsent keeps one decode per key when several markers share a community banner.
            if (!bannerCache.containsKey(key)) pending.putIfAbsent(key, marker.communityBanner());
        }
        if (pending.isEmpty()) return;
        CompletableFuture.supplyAsync(() -> {
            Map<String, int[]> decoded = new LinkedHashMap<>();
            for (var entry : pending.entrySet()) decoded.put(entry.getKey(), decodeBanner(entry.getValue()));
            return decoded;
        }, HttpExecutor.INSTANCE).thenAccept(decoded -> {
            var client = class_310.method_1551();
            if (client == null) return;
            client.execute(() -> {
                if (disposed || generation != assetGeneration) return;
                for (var entry : decoded.entrySet()) if (entry.getValue().length == BANNER_RENDER_SIZE * BANNER_RENDER_SIZE) bannerCache.put(entry.getKey(), entry.getValue());
            });
        });
    }

    /**
     * Marks the filtered list stale and bumps filterVersion, which changes the cluster view hash.
     * Resetting clusterViewKey also forces a cluster rebuild on the next frame.
     */
    private void invalidateFilters() { filterDirty = true; filterVersion++; clusterViewKey = Long.MIN_VALUE; }

    /**
     * Reads and clears the static handoff before the request, so a queued id is requested once.
     * The reply switches to the marker's instance and dimension, centres on and selects it, then
     * reloads.
     */
    private void consumeStructureFocus() {
        String structureId = pendingStructureFocus;
        if (structureId.isBlank()) return;
        pendingStructureFocus = "";
        api.loadStructureMarker(structureId, marker -> { instanceType = marker.instanceType(); instanceNumber = marker.instanceNumber(); dimension = marker.dimension(); centerX = marker.x(); centerZ = marker.z(); centered = true; selected = marker; reload(); }, this::setError);
    }

    /**
     * A null code becomes pokemap_network_error, so error is never null.
     */
    private void setError(String value) { error = value == null ? "pokemap_network_error" : value; }

    /**
     * Per-frame entry point that both draws and handles the click passed in mouseClicked. Layout
     * runs top down: a 36 px header with search, a 26 px toolbar, 23 px filter chips, the map or
     * favourites, an optional details card and a 36 px navigation bar. Overlays are drawn last so
     * they sit on top.
     */
    public void render(class_332 ctx, class_327 tr, int x, int y, int w, int h, double mouseX, double mouseY, boolean mouseClicked) {
        initialize();
        if (disposed) return;
        renderNowMs = System.currentTimeMillis();
        consumeStructureFocus();
        boolean editorWasOpen = waypointEditor;
        boolean dropdownWasOpen = instanceDropdownOpen;
        // While the editor or dropdown was open at frame start, base widgets see no click, so a
        // click meant for an overlay cannot also act on what lies beneath it.
        boolean clicked = mouseClicked && !editorWasOpen && !dropdownWasOpen;
        ctx.method_25294(x, y, x + w, y + h, 0xFF08111E);
        int headerH = 36;
        ctx.method_25294(x, y, x + w, y + headerH, 0xFF101C2D);
        ctx.method_51433(tr, "✦ §l" + tr("CARTES", "MAPS"), x + 10, y + 14, 0xFFF8FAFC, false);
        int searchX = x + Math.max(90, w / 2 - 5), searchY = y + 6, searchW = Math.max(68, w - (searchX - x) - 10);
        ModernRenderer.drawRoundedRect(ctx, searchX, searchY, searchW, 24, 8, searchFocused ? 0xFF243B53 : 0xFF17263A);
        String shown = search.isEmpty() ? tr("Rechercher...", "Search...") : search;
        // The caret blinks by toggling every 500 ms of renderNowMs.
        ctx.method_51433(tr, (searchFocused ? "§f" : "§7") + shown + (searchFocused && renderNowMs / 500L % 2L == 0L ? "▏" : ""), searchX + 8, searchY + 8, 0xFFFFFFFF, false);
        if (clicked && inside(mouseX, mouseY, searchX, searchY, searchW, 24)) searchFocused = true;
        // The suggestion popup covers the toolbar and map, so a click on it is masked from those
        // widgets before they run. The popup itself still gets the raw click later in the frame.
        boolean mouseConsumedByPopup = mouseClicked && searchFocused && !searchSuggestions.isEmpty() && inside(mouseX, mouseY, searchX, searchY + 26, searchW, searchSuggestions.size() * 20 + 4);
        if (mouseConsumedByPopup) clicked = false;
        int toolbarY = y + headerH;
        ctx.method_25294(x, toolbarY, x + w, toolbarY + 26, 0xFF0E1928);
        String instance = formatInstanceLabel(instanceType, instanceNumber);
        // The instance button width follows the label, bounded to 64..110 px.
        int instanceW = Math.min(110, Math.max(64, tr.method_1727(instance) + 18));
        button(ctx, tr, x + 7, toolbarY + 4, instanceW, 18, "⌄ " + instance, 0xFF1D4ED8, mouseX, mouseY, clicked, () -> { instanceDropdownOpen = !instanceDropdownOpen; if (instanceDropdownOpen) dropdownDraggingScroll = false; });
        button(ctx, tr, x + 12 + instanceW, toolbarY + 4, 22, 18, "⌖", 0xFF0F766E, mouseX, mouseY, clicked, this::recenter);
        button(ctx, tr, x + w - 83, toolbarY + 4, 22, 18, "◆", 0xFF047857, mouseX, mouseY, clicked, this::openWaypointEditor);
        // The zoom buttons anchor on the map centre from the previous frame, so the world point at
        // the centre stays fixed.
        button(ctx, tr, x + w - 57, toolbarY + 4, 22, 18, "−", 0xFF334155, mouseX, mouseY, clicked, () -> changeZoom(.75D, lastMapX + lastMapW / 2D, lastMapY + lastMapH / 2D));
        button(ctx, tr, x + w - 31, toolbarY + 4, 22, 18, "+", 0xFF334155, mouseX, mouseY, clicked, () -> changeZoom(1.25D, lastMapX + lastMapW / 2D, lastMapY + lastMapH / 2D));
        int filterY = toolbarY + 27; ctx.method_25294(x, filterY, x + w, filterY + 23, 0xFF0A1422);
        // Chip keys must match the layers map keys; the labels are short codes and glyphs.
        String[] layerKeys = {"OFFICIAL_ARENA", "COMMUNITY_ARENA", "OFFICIAL_STRUCTURE", "COMMUNITY_STRUCTURE", "PLAYER_HOME", "COMMUNITY_HOME", "WAYPOINT"};
        String[] layerLabels = {"OA", "CA", "OS", "CS", "⌂", "G", "◆"};
        int fx = x + 7;
        for (int i = 0; i < layerKeys.length; i++) {
            String key = layerKeys[i]; boolean enabled = layerEnabled(key); int fw = Math.max(22, tr.method_1727(layerLabels[i]) + 12);
            ModernRenderer.drawRoundedRect(ctx, fx, filterY + 3, fw, 16, 7, enabled ? 0xFF6D28D9 : 0xFF1E293B);
            ctx.method_25300(tr, layerLabels[i], fx + fw / 2, filterY + 7, enabled ? 0xFFFFFFFF : 0xFF64748B);
            if (clicked && inside(mouseX, mouseY, fx, filterY + 3, fw, 16)) toggleLayer(key);
            fx += fw + 4;
        }
        // The details card is h/4 bounded to 62..82 px, or at least 76 px for the user's own
        // waypoint so the delete button fits; h = 240 gives 62. The map keeps at least 70 px of
        // what remains.
        int navH = 36, detailH = view == View.MAP && selected != null ? Math.min(82, Math.max(isOwnPersonalWaypoint(selected) ? 76 : 62, h / 4)) : 0;
        int mapY = filterY + 23, mapH = Math.max(70, h - (mapY - y) - detailH - navH);
        // Stored before drawing, so coordinate conversion this frame and the input handlers until
        // the next frame use this rectangle.
        lastMapX = x; lastMapY = mapY; lastMapW = w; lastMapH = mapH;
        if (view == View.MAP) drawMap(ctx, tr, x, mapY, w, mapH, mouseX, mouseY, clicked);
        else drawFavorites(ctx, tr, x, mapY, w, mapH, mouseX, mouseY, clicked);
        if (view == View.MAP && selected != null) drawDetails(ctx, tr, x, y + h - navH - detailH, w, detailH, mouseX, mouseY, clicked);
        drawNavigation(ctx, tr, x, y + h - navH, w, navH, mouseX, mouseY, clicked);
        // The loading badge takes precedence over the error banner.
        if (loading) { ModernRenderer.drawRoundedRect(ctx, x + w / 2 - 46, mapY + mapH / 2 - 12, 92, 24, 8, 0xD0101C2D); ctx.method_25300(tr, tr("Synchronisation...", "Synchronizing..."), x + w / 2, mapY + mapH / 2 - 3, 0xFF7DD3FC); }
        else if (!error.isBlank()) { ModernRenderer.drawRoundedRect(ctx, x + 12, mapY + 12, w - 24, 26, 8, 0xCC7F1D1D); ctx.method_51433(tr, localError(error), x + 19, mapY + 21, 0xFFFFFFFF, false); }
        // The dropdown and editor receive the raw click because clicked was masked while they were
        // open. Each only acts if it was already open, so the click that opened it is ignored.
        if (instanceDropdownOpen) drawInstanceDropdown(ctx, tr, x, toolbarY, w, h, mouseX, mouseY, mouseClicked && dropdownWasOpen && !editorWasOpen);
        if (waypointEditor) drawWaypointEditor(ctx, tr, x, y, w, h, mouseX, mouseY, mouseClicked && editorWasOpen);
        // Suggestions receive the raw click, but are drawn only while no overlay is open.
        if (searchFocused && !instanceDropdownOpen && !waypointEditor && !searchSuggestions.isEmpty()) drawSearchSuggestions(ctx, tr, searchX, searchY + 26, searchW, mouseX, mouseY, mouseClicked);
    }

    /**
     * Draws the map clipped to its area: optional JourneyMap terrain, a labelled grid, zone boxes,
     * marker clusters, the player dot, a scale readout and a terrain note. A click selects a
     * single marker, zooms into a cluster, or clears the selection when it lands away from it.
     */
    private void drawMap(class_332 ctx, class_327 tr, int x, int y, int w, int h, double mx, double my, boolean clicked) {
        renderHost.pushClip(ctx, x, y, w, h);
        ctx.method_25294(x, y, x + w, y + h, 0xFF07101B);
        // The shown world counts as the player's when the instance matches and the dimension is
        // blank or equal to the current one.
        boolean isCurrentWorld = isCurrentInstance() && (dimension == null || dimension.isBlank() || dimension.equals(api.currentDimension()));
        // Terrain is requested only for the player's world or once a centre was chosen, and its
        // result decides which footer note appears.
        boolean terrainRendered = (isCurrentWorld || centered) && JourneyMapTerrain.render(ctx, x, y, w, h, centerX, centerZ, zoom, instanceType, instanceNumber, dimension, isCurrentWorld);
        boolean terrainKnown = JourneyMapTerrain.hasReference(instanceType, instanceNumber, dimension);
        // Allows two new skin lookups this frame; drawHead decrements the budget.
        skinResolveBudget = 2;
        double grid = gridSpacing();
        // Grid lines start at the first multiple of the spacing before the view edge, w/(2*zoom)
        // blocks from centre. Example: zoom 0.2, w 200 and centerX 0 span -500..500 with spacing
        // 500, so lines fall at -500, 0 and 500.
        for (double gx = Math.floor((centerX - w / (2D * zoom)) / grid) * grid; gx <= centerX + w / (2D * zoom); gx += grid) { int sx = worldToScreenX(gx); ctx.method_25294(sx, y, sx + 1, y + h, 0x2038BDF8); ctx.method_51433(tr, compact(gx), sx + 2, y + 2, 0x807DD3FC, false); }
        for (double gz = Math.floor((centerZ - h / (2D * zoom)) / grid) * grid; gz <= centerZ + h / (2D * zoom); gz += grid) { int sy = worldToScreenY(gz); ctx.method_25294(x, sy, x + w, sy + 1, 0x2038BDF8); ctx.method_51433(tr, compact(gz), x + 2, sy + 2, 0x807DD3FC, false); }
        List<PokeMapClient.Marker> markers = filteredMarkers();
        // Zones are drawn first so marker symbols draw over them.
        for (var marker : markers) drawZone(ctx, tr, marker, x, y, w, h);
        for (RenderCluster cluster : clusters(markers, x, y, w, h)) {
            var marker = cluster.marker();
            int sx = cluster.screenX(), sy = cluster.screenY();
            if (cluster.count() > 1) { ModernRenderer.drawCircle(ctx, sx, sy, 11, 0xFF06111F); ModernRenderer.drawCircle(ctx, sx, sy, 9, markerColor(marker)); ctx.method_25300(tr, Integer.toString(cluster.count()), sx, sy - 4, 0xFFFFFFFF); }
            else drawMarker(ctx, tr, marker, sx, sy);
            if (clicked && Math.abs(mx - sx) <= 13 && Math.abs(my - sy) <= 13) {
                // Below the zoom ceiling, a click on a cluster centres on its representative and
                // zooms by 1.85 instead of selecting; continue skips the selection. At zoom 7.9 or
                // more the representative is selected instead.
                if (cluster.count() > 1 && zoom < 7.9D) { centerX = marker.x(); centerZ = marker.z(); changeZoom(1.85D, lastMapX + lastMapW / 2D, lastMapY + lastMapH / 2D); selected = null; continue; }
                selected = marker;
            }
        }
        var client = class_310.method_1551();
        if (client.field_1724 != null && isCurrentInstance() && dimension.equals(api.currentDimension())) { int px = worldToScreenX(client.field_1724.method_23317()), py = worldToScreenY(client.field_1724.method_23321()); ModernRenderer.drawCircle(ctx, px, py, 5, 0xFFFFFFFF); ModernRenderer.drawCircle(ctx, px, py, 3, 0xFF22D3EE); }
        // The scale shows blocks per pixel, rounded, so zoom 0.2 gives 5. The max guards against
        // division by zero.
        String scale = Math.round(1D / Math.max(1.0E-6D, zoom)) + tr(" blocs/px", " blocks/px"); int scaleW = tr.method_1727(scale) + 10;
        ModernRenderer.drawRoundedRect(ctx, x + w - scaleW - 5, y + h - 18, scaleW, 14, 5, 0xB008111E); ctx.method_51433(tr, scale, x + w - scaleW, y + h - 15, 0xFFCBD5E1, false);
        // Shows the JourneyMap badge when terrain was drawn. Otherwise, when that mod is loaded
        // and has no reference for this world, a hint asks the user to visit it.
        if (terrainRendered) { ModernRenderer.drawRoundedRect(ctx, x + 5, y + h - 18, 77, 14, 5, 0xB008111E); ctx.method_51433(tr, "§bJourneyMap", x + 10, y + h - 15, 0xFFFFFFFF, false); }
        else if (FabricLoader.getInstance().isModLoaded("journeymap") && !terrainKnown) { String message = tr("Carte locale non référencée · visitez cette instance", "Local map not referenced · visit this instance"); ctx.method_25300(tr, trim(tr, message, Math.max(40, w - 24)), x + w / 2, y + h - 15, 0xFF64748B); }
        // Runs after the cluster loop. Any click in the map that lies more than 12 px from the
        // selected marker on either axis clears the selection.
        if (clicked && inside(mx, my, x, y, w, h) && selected != null) { int sx = worldToScreenX(selected.x()), sy = worldToScreenY(selected.z()); if (Math.abs(mx - sx) > 12 || Math.abs(my - sy) > 12) selected = null; }
        renderHost.popClip(ctx);
    }

    /**
     * Draws a marker's area box only when its zone dimension matches the shown one. Corners may
     * arrive in any order, so they are sorted, and each box is at least 2 px per side. Boxes fully
     * outside the map are skipped. The fill reuses the marker's RGB at alpha 0x18, and the name is
     * drawn inside only when the box is at least 40 x 18 px.
     */
    private void drawZone(class_332 ctx, class_327 tr, PokeMapClient.Marker marker, int mapX, int mapY, int mapW, int mapH) {
        if (marker.zoneDimension().isBlank() || !marker.zoneDimension().equalsIgnoreCase(dimension)) return;
        int x1 = worldToScreenX(marker.zoneMinX()), x2 = worldToScreenX(marker.zoneMaxX());
        int y1 = worldToScreenY(marker.zoneMinZ()), y2 = worldToScreenY(marker.zoneMaxZ());
        int left = Math.min(x1, x2), right = Math.max(left + 2, Math.max(x1, x2));
        int top = Math.min(y1, y2), bottom = Math.max(top + 2, Math.max(y1, y2));
        if (right < mapX || left > mapX + mapW || bottom < mapY || top > mapY + mapH) return;
        int color = markerColor(marker); int fill = 0x18000000 | (color & 0x00FFFFFF);
        ctx.method_25294(left, top, Math.max(left + 1, right), Math.max(top + 1, bottom), fill);
        ctx.method_25294(left, top, right, top + 1, color); ctx.method_25294(left, bottom - 1, right, bottom, color);
        ctx.method_25294(left, top, left + 1, bottom, color); ctx.method_25294(right - 1, top, right, bottom, color);
        if (right - left >= 40 && bottom - top >= 18) ctx.method_51433(tr, trim(tr, marker.name(), Math.max(20, right - left - 6)), left + 3, top + 3, color, false);
    }

    /**
     * Picks the richest symbol available: a community banner for community homes, otherwise the
     * owner's head for player homes and non-official structures, otherwise a coloured disc with a
     * glyph. Banner and head fall back to the disc when not ready, so a marker changes look once
     * its asset loads.
     */
    private void drawMarker(class_332 ctx, class_327 tr, PokeMapClient.Marker marker, int sx, int sy) {
        int color = markerColor(marker);
        if ("COMMUNITY_HOME".equals(marker.type()) && drawCommunityBanner(ctx, marker, sx - 7, sy - 7, 14)) {
            frame(ctx, sx - 8, sy - 8, 16, color);
            return;
        }
        boolean headMarker = "PLAYER_HOME".equals(marker.type())
                || ("STRUCTURE".equals(marker.type()) && !marker.official());
        if (headMarker && drawHead(ctx, marker, sx - 7, sy - 7, 14)) {
            frame(ctx, sx - 8, sy - 8, 16, color);
            return;
        }
        ModernRenderer.drawCircle(ctx, sx, sy, 9, 0xFF06111F); ModernRenderer.drawCircle(ctx, sx, sy, 7, color);
        String glyph = marker.official() ? "LW" : markerGlyph(marker);
        // Two-letter glyphs are scaled to 0.62 around the marker centre so they fit in the 7 px
        // disc. The push and pop keep the scale from leaking into later drawing.
        ctx.method_51448().method_22903(); float scale = glyph.length() > 1 ? .62F : 1F; ctx.method_51448().method_46416(sx, sy, 0); ctx.method_51448().method_22905(scale, scale, 1F); ctx.method_25300(tr, glyph, 0, -4, 0xFFFFFFFF); ctx.method_51448().method_22909();
    }

    /**
     * Draws the owner's face from a skin cache keyed by the dash-free lower-case UUID, or by the
     * lower-case owner name when there is no UUID. Uncached owners are resolved within the frame
     * budget. A result equal to the default skin for that UUID counts as not loaded and is retried
     * after 2.5 s, while no result is retried after 10 s. Returning false makes drawMarker fall
     * back to the disc.
     */
    private boolean drawHead(class_332 ctx, PokeMapClient.Marker marker, int x, int y, int size) {
        long currentGeneration = SocialPlayerSkinResolver.cacheGeneration();
        // When the resolver's generation moves, both local caches are emptied so heads are
        // resolved again.
        if (currentGeneration != skinCacheGeneration) { skinCacheGeneration = currentGeneration; skinCache.clear(); missingSkinRetryAt.clear(); }
        String cacheKey = !marker.ownerUuid().isBlank() ? marker.ownerUuid().replace("-", "").toLowerCase(Locale.ROOT) : marker.ownerName().toLowerCase(Locale.ROOT);
        if (cacheKey.isBlank()) return false;
        try {
            var skin = skinCache.get(cacheKey); long now = renderNowMs;
            if (skin == null && skinResolveBudget > 0 && now >= missingSkinRetryAt.getOrDefault(cacheKey, 0L)) {
                skinResolveBudget--;
                skin = SocialPlayerSkinResolver.resolve(class_310.method_1551(), marker.ownerUuid(), marker.ownerName());
                if (skin != null) {
                    UUID uuid = SocialPlayerSkinResolver.parseUuid(marker.ownerUuid());
                    // Without a parseable UUID, a name-based UUID built from OfflinePlayer:<name>
                    // picks the default skin to compare against.
                    if (uuid == null) uuid = UUID.nameUUIDFromBytes(("OfflinePlayer:" + marker.ownerName().trim()).getBytes(StandardCharsets.UTF_8));
                    var defaultSkin = class_1068.method_4648(uuid);
                    if (!skin.comp_1626().equals(defaultSkin.comp_1626())) { skinCache.put(cacheKey, skin); missingSkinRetryAt.remove(cacheKey); }
                    else missingSkinRetryAt.put(cacheKey, now + 2500L);
                } else missingSkinRetryAt.put(cacheKey, now + 10000L);
            }
            if (skin == null) return false;
            // Draws the region at (8,8) of the 64 x 64 texture, then draws the region at (40,8)
            // over it at the same spot.
            ctx.method_25293(skin.comp_1626(), x, y, size, size, 8F, 8F, 8, 8, 64, 64);
            ctx.method_25293(skin.comp_1626(), x, y, size, size, 40F, 8F, 8, 8, 64, 64);
            return true;
        } catch (Throwable ignored) { return false; }
    }

    /**
     * Paints the cached 14 x 14 banner scaled to size. Each cell spans from its scaled start to
     * the next cell's start and is at least 1 px, so with size 14 the scale is 1 and each pixel is
     * one rectangle. Fully transparent pixels are skipped.
     */
    private boolean drawCommunityBanner(class_332 ctx, PokeMapClient.Marker marker, int x, int y, int size) {
        if (marker.communityBanner().isBlank()) return false;
        int[] pixels = bannerCache.get(bannerKey(marker));
        if (pixels == null || pixels.length != BANNER_RENDER_SIZE * BANNER_RENDER_SIZE) return false;
        float scale = size / (float) BANNER_RENDER_SIZE;
        for (int i = 0; i < pixels.length; i++) {
            int color = pixels[i];
            if ((color >>> 24) == 0) continue;
            int px = x + (int) ((i % BANNER_RENDER_SIZE) * scale), py = y + (int) ((i / BANNER_RENDER_SIZE) * scale);
            int nextX = x + (int) ((i % BANNER_RENDER_SIZE + 1) * scale), nextY = y + (int) ((i / BANNER_RENDER_SIZE + 1) * scale);
            ctx.method_25294(px, py, Math.max(px + 1, nextX), Math.max(py + 1, nextY), color);
        }
        return true;
    }

    /**
     * Turns a JSON array of at least 4096 colour strings, read row-major as a 64 x 64 grid, into
     * 196 ARGB ints. Input over 131072 characters, a non-array, too few entries or any unparsable
     * entry gives an empty array, which callers treat as no banner.
     */
    private static int[] decodeBanner(String raw) {
        try {
            if (raw == null || raw.length() > 131_072) return new int[0];
            JsonArray source = JsonParser.parseString(raw).getAsJsonArray();
            if (source.size() < 4096) return new int[0];
            int[] result = new int[BANNER_RENDER_SIZE * BANNER_RENDER_SIZE];
            // Sample the 64x64 source grid at the centre of each banner cell
            for (int y = 0; y < BANNER_RENDER_SIZE; y++) for (int x = 0; x < BANNER_RENDER_SIZE; x++) {
                // Maps each cell to its centre in the source grid: x = 0 gives (0+32)/14 = 2 and x
                // = 13 gives 864/14 = 61. The min with 63 keeps indices in range.
                int sourceX = Math.min(63, (x * 64 + 32) / BANNER_RENDER_SIZE), sourceY = Math.min(63, (y * 64 + 32) / BANNER_RENDER_SIZE);
                String hex = source.get(sourceY * 64 + sourceX).getAsString().replace("#", "");
                long value = Long.parseUnsignedLong(hex, 16);
                // Six or fewer hex digits are treated as RGB and made opaque; longer values keep
                // their own alpha bits.
                result[y * BANNER_RENDER_SIZE + x] = hex.length() <= 6 ? (int) (0xFF000000L | value) : (int) value;
            }
            return result;
        } catch (Exception ignored) { return new int[0]; }
    }

    /**
     * One-pixel square outline drawn as four edge strips.
     */
    private static void frame(class_332 ctx, int x, int y, int size, int color) { ctx.method_25294(x, y, x + size, y + 1, color); ctx.method_25294(x, y + size - 1, x + size, y + size, color); ctx.method_25294(x, y, x + 1, y + size, color); ctx.method_25294(x + size - 1, y, x + size, y + size, color); }

    /**
     * Card for the selected marker: cleaned name, owner line with rounded coordinates, address or
     * description, and buttons for warp, delete (own waypoints only), favourite and close. The
     * owner line prefers the community name, then the owner name, then an official label.
     */
    private void drawDetails(class_332 ctx, class_327 tr, int x, int y, int w, int h, double mx, double my, boolean clicked) {
        if (selected == null) return;
        ctx.method_25294(x, y, x + w, y + h, 0xF2101C2D); ctx.method_25294(x, y, x + w, y + 2, markerColor(selected));
        String titleName = PokeMapClient.cleanText(selected.name());
        ctx.method_51433(tr, "§l" + trim(tr, titleName, Math.max(30, w - 78)), x + 9, y + 8, 0xFFFFFFFF, false);
        String owner = !selected.communityName().isBlank() ? PokeMapClient.cleanText(selected.communityName()) : (!selected.ownerName().isBlank() ? PokeMapClient.cleanText(selected.ownerName()) : tr("VelneZa officiel", "Official VelneZa"));
        ctx.method_51433(tr, owner + " §8• §7" + Math.round(selected.x()) + ", " + Math.round(selected.y()) + ", " + Math.round(selected.z()), x + 9, y + 22, 0xFFCBD5E1, false);
        String secondary = !selected.address().isBlank() ? PokeMapClient.cleanText(selected.address()) : PokeMapClient.cleanText(selected.description());
        if (!secondary.isBlank()) ctx.method_51433(tr, trim(tr, secondary, w - 92), x + 9, y + 35, 0xFF94A3B8, false);
        // The button actions read selected when they run, and they run during this draw, so they
        // act on the marker shown.
        if (!selected.warp().isBlank()) button(ctx, tr, x + w - 97, y + h - 25, 88, 18, trim(tr, "➜ /warp " + selected.warp(), 80), 0xFF2563EB, mx, my, clicked, () -> warp(selected.warp()));
        if (isOwnPersonalWaypoint(selected)) {
            // armed means the first delete click has happened; deleting means the request is in
            // flight and is shown as an ellipsis.
            boolean armed = selected.id().equals(deleteConfirmationMarkerId);
            boolean deleting = selected.id().equals(deletingWaypointMarkerId);
            String label = deleting ? "…" : (armed ? tr("Confirmer", "Confirm") : tr("Supprimer", "Delete"));
            int width = Math.min(82, Math.max(58, tr.method_1727(label) + 14));
            button(ctx, tr, x + w - width - 9, y + h - 25, width, 18, label, deleting ? 0xFF475569 : (armed ? 0xFFB91C1C : 0xFF7F1D1D), mx, my, clicked, () -> requestWaypointDeletion(selected));
        }
        boolean favorite = favoriteIds.contains(selected.id());
        button(ctx, tr, x + w - 45, y + 5, 16, 16, favorite ? "★" : "☆", favorite ? 0xFFF59E0B : 0xFF334155, mx, my, clicked, () -> toggleFavorite(selected));
        button(ctx, tr, x + w - 24, y + 5, 16, 16, "×", 0xFF334155, mx, my, clicked, () -> { deleteConfirmationMarkerId = ""; selected = null; });
    }

    /**
     * Two equal-width tabs. The active tab gets a bordered pill and a top indicator; a hovered
     * inactive tab gets a plain pill.
     */
    private void drawNavigation(class_332 ctx, class_327 tr, int x, int y, int w, int h, double mx, double my, boolean clicked) {
        // Glass bar background
        ModernRenderer.drawGlassRect(ctx, x, y, w, h, 0, 0xF80B1019);
        ctx.method_25294(x, y, x + w, y + 1, 0xFF1C2D44);
        int tabW = w / 2;
        String[] icons = {"⌖", "★"};
        String[] labels = {tr("Carte", "Map"), tr("Favoris", "Favorites")};
        View[] views = {View.MAP, View.FAVORITES};
        for (int i = 0; i < 2; i++) {
            boolean active = (view == views[i]);
            int tx = x + i * tabW;
            boolean hov = inside(mx, my, tx, y, tabW, h);
            if (active) {
                // Active tab: pill highlight + cyan top bar
                ModernRenderer.drawRoundedRectWithBorder(ctx, tx + 4, y + 3, tabW - 8, h - 6, 6, 0xFF14243A, 0xFF38BDF8, 1);
                // Cyan indicator line at top of active tab
                ModernRenderer.drawRoundedRect(ctx, tx + tabW / 2 - 8, y + 4, 16, 2, 1, 0xFF38BDF8);
            } else if (hov) {
                ModernRenderer.drawRoundedRect(ctx, tx + 4, y + 3, tabW - 8, h - 6, 6, 0xFF141E34);
            }
            // Icon
            int iconColor = active ? 0xFFFFFFFF : (hov ? 0xFFE2E8F0 : 0xFF8896AB);
            ctx.method_25300(tr, icons[i], tx + tabW / 2, y + 6, iconColor);
            // Label (small)
            int labelColor = active ? 0xFFE0F2FE : (hov ? 0xFFCBD5E1 : 0xFF64748B);
            // Labels are drawn at 0.75 scale around the tab centre, and the push and pop confine
            // the transform.
            ctx.method_51448().method_22903();
            ctx.method_51448().method_22904(tx + tabW / 2.0, y + 21, 0);
            float scale = 0.75f;
            ctx.method_51448().method_22905(scale, scale, 1.0f);
            ctx.method_25300(tr, labels[i], 0, 0, labelColor);
            ctx.method_51448().method_22909();
            // Opening Favourites clears the selection and asks for a throttled favourites refresh.
            if (clicked && hov) {
                if (i == 0) {
                    view = View.MAP;
                } else { view = View.FAVORITES; selected = null; loadFavorites(false); }
            }
        }
    }

    /**
     * Scrollable favourites list at 42 px per row. favoriteScroll is clamped to 0..(rows*42 - h),
     * so 10 favourites in 300 px allow at most 120. Rows fully outside the area are skipped, and
     * clicking a row focuses its marker on the map.
     */
    private void drawFavorites(class_332 ctx, class_327 tr, int x, int y, int w, int h, double mx, double my, boolean clicked) {
        ctx.method_25294(x, y, x + w, y + h, 0xFF07101B); int rowH = 42, max = Math.max(0, favorites.size() * rowH - h); favoriteScroll = class_3532.method_15340(favoriteScroll, 0, max);
        renderHost.pushClip(ctx, x, y, w, h);
        for (int i = 0; i < favorites.size(); i++) { var marker = favorites.get(i); int ry = y + i * rowH - favoriteScroll; if (ry + 38 < y || ry > y + h) continue; boolean hover = inside(mx, my, x + 7, ry + 3, w - 14, 36); ModernRenderer.drawRoundedRectWithBorder(ctx, x + 7, ry + 3, w - 14, 36, 6, hover ? 0xFF203450 : 0xFF111D2E, favoriteIds.contains(marker.id()) ? 0xFFF59E0B : 0xFF334155, 1); ctx.method_51433(tr, "§e★ §f" + trim(tr, marker.name(), Math.max(30, w - 92)), x + 15, ry + 10, 0xFFFFFFFF, false); String sub = !marker.address().isBlank() ? marker.address() : formatInstanceLabel(marker.instanceType(), marker.instanceNumber()); ctx.method_51433(tr, trim(tr, sub, Math.max(30, w - 92)), x + 28, ry + 23, 0xFF94A3B8, false); ctx.method_51433(tr, "›", x + w - 23, ry + 16, 0xFFC4B5FD, true); if (clicked && hover) focusMarker(marker); }
        renderHost.popClip(ctx);
        if (favorites.isEmpty()) ctx.method_25300(tr, tr("Aucune adresse favorite", "No favorite address"), x + w / 2, y + h / 2, 0xFF64748B);
    }

    /**
     * Popup raised to depth 550 so it draws over the map and the toolbar. Each 20 px row shows a
     * name with its address or instance label, and a click focuses that marker.
     */
    private void drawSearchSuggestions(class_332 ctx, class_327 tr, int x, int y, int w, double mx, double my, boolean clicked) {
        ctx.method_51448().method_22903(); ctx.method_51448().method_46416(0, 0, 550); int rowH = 20; ModernRenderer.drawRoundedRectWithBorder(ctx, x, y, w, searchSuggestions.size() * rowH + 4, 6, 0xFA0B1625, 0xFF38BDF8, 1);
        for (int i = 0; i < searchSuggestions.size(); i++) { var marker = searchSuggestions.get(i); int ry = y + 2 + i * rowH; boolean hover = inside(mx, my, x + 2, ry, w - 4, rowH); if (hover) ctx.method_25294(x + 2, ry, x + w - 2, ry + rowH, 0xFF1E3A5F); ctx.method_51433(tr, trim(tr, marker.name(), Math.max(20, w - 80)), x + 8, ry + 6, 0xFFFFFFFF, false); String where = !marker.address().isBlank() ? marker.address() : formatInstanceLabel(marker.instanceType(), marker.instanceNumber()); ctx.method_51433(tr, trim(tr, where, 65), x + w - 70, ry + 6, 0xFF7DD3FC, false); if (clicked && hover) focusMarker(marker); }
        ctx.method_51448().method_22909();
    }

    /**
     * Jumps to a marker from any view: it switches the shown world to the marker's instance and
     * dimension, centres on and selects the marker, zooms to at least 0.45 and reloads.
     * pendingFocusMarkerId lets acceptSnapshot replace the selection with the copy from the new
     * snapshot.
     */
    private void focusMarker(PokeMapClient.Marker marker) {
        if (marker == null) return;
        view = View.MAP;
        instanceType = marker.instanceType(); instanceNumber = marker.instanceNumber(); dimension = marker.dimension();
        centerX = marker.x(); centerZ = marker.z(); centered = true; selected = marker; deleteConfirmationMarkerId = "";
        zoom = Math.max(zoom, 0.45D); searchFocused = false;
        pendingFocusMarkerId = marker.id();
        invalidateFilters();
        reload();
    }

    /**
     * True only for a WAYPOINT owned by the authenticated player; UUIDs are compared with dashes,
     * case and outer spaces ignored.
     */
    private boolean isOwnPersonalWaypoint(PokeMapClient.Marker marker) {
        if (marker == null || !"WAYPOINT".equalsIgnoreCase(marker.type())) return false;
        String current = SessionManager.getAuthenticatedPlayerUuid();
        return current != null && normalizeUuid(current).equals(normalizeUuid(marker.ownerUuid()));
    }

    /**
     * Two-step delete: the first call on a marker only arms confirmation, and a second call on the
     * same id sends the removal by waypoint name. While a removal is in flight, further calls do
     * nothing. Success purges the id from the selection, favourites, search lists and pending
     * focus, then forces a favourites reload and a map reload. A revision conflict error also
     * reloads.
     */
    private void requestWaypointDeletion(PokeMapClient.Marker marker) {
        if (!isOwnPersonalWaypoint(marker) || !deletingWaypointMarkerId.isBlank()) return;
        if (!marker.id().equals(deleteConfirmationMarkerId)) { deleteConfirmationMarkerId = marker.id(); return; }
        final String markerId = marker.id(), markerName = marker.name();
        deletingWaypointMarkerId = markerId;
        api.removeWaypoint(markerName, ignored -> {
            deletingWaypointMarkerId = ""; deleteConfirmationMarkerId = "";
            if (selected != null && markerId.equals(selected.id())) selected = null;
            favoriteIds.remove(markerId);
            favorites = favorites.stream().filter(favorite -> !markerId.equals(favorite.id())).toList();
            globalSearchResults = globalSearchResults.stream().filter(result -> !markerId.equals(result.id())).toList();
            searchSuggestions = searchSuggestions.stream().filter(suggestion -> !markerId.equals(suggestion.id())).toList();
            if (markerId.equals(pendingFocusMarkerId)) pendingFocusMarkerId = "";
            error = "";
            invalidateFilters();
            loadFavorites(true);
            reload();
        }, value -> {
            deletingWaypointMarkerId = ""; deleteConfirmationMarkerId = "";
            setError(value);
            if ("pokemap_revision_conflict".equals(value)) reload();
        });
    }

    /**
     * Null becomes an empty string; dashes, outer spaces and case are removed.
     */
    private static String normalizeUuid(String value) { return value == null ? "" : value.replace("-", "").trim().toLowerCase(Locale.ROOT); }

    /**
     * Flips the favourite state on the server and updates local lists only after success. An add
     * moves the marker to the top; a removal drops it. The timestamp is reset, so the next
     * non-forced load waits the full 15 s.
     */
    private void toggleFavorite(PokeMapClient.Marker marker) {
        if (marker == null) return; boolean add = !favoriteIds.contains(marker.id());
        api.setFavorite(marker.id(), add, json -> { List<PokeMapClient.Marker> next = new ArrayList<>(favorites); next.removeIf(value -> value.id().equals(marker.id())); if (add) { favoriteIds.add(marker.id()); next.add(0, marker); } else favoriteIds.remove(marker.id()); favorites = List.copyOf(next); favoritesLoadedAtMs = System.currentTimeMillis(); favoriteScroll = 0; }, this::setError);
    }

    /**
     * Returns the cache unless invalidated. Otherwise it keeps index entries whose layer is
     * enabled and whose search text contains the trimmed lower-case query, or all enabled entries
     * for an empty query.
     */
    private List<PokeMapClient.Marker> filteredMarkers() {
        if (!filterDirty) return filteredCache;
        if (snapshot == null) { filteredCache = List.of(); filterDirty = false; return filteredCache; }
        String query = search.trim().toLowerCase(Locale.ROOT);
        var result = new ArrayList<PokeMapClient.Marker>();
        for (var entry : markerIndex) if (layerEnabled(entry.layer()) && (query.isEmpty() || entry.searchText().contains(query))) result.add(entry.marker());
        filteredCache = List.copyOf(result); filterDirty = false; clusterViewKey = Long.MIN_VALUE; return filteredCache;
    }

    /**
     * Groups markers into screen-space cells so overlapping symbols draw as one counted bubble.
     * The result is cached under a hash of filter version, centre, zoom and map rectangle, so an
     * unchanged view reuses it. Markers more than 20 px outside the map are dropped. Cells grow as
     * zoom shrinks: 38 px below 0.08, 34 below 0.22, 30 below 0.55, else 27.
     */
    private List<RenderCluster> clusters(List<PokeMapClient.Marker> markers, int x, int y, int w, int h) {
        long viewKey = 17L;
        viewKey = viewKey * 31L + filterVersion; viewKey = viewKey * 31L + Double.doubleToLongBits(centerX);
        viewKey = viewKey * 31L + Double.doubleToLongBits(centerZ); viewKey = viewKey * 31L + Double.doubleToLongBits(zoom);
        viewKey = viewKey * 31L + x; viewKey = viewKey * 31L + y; viewKey = viewKey * 31L + w; viewKey = viewKey * 31L + h;
        if (viewKey == clusterViewKey) return clusterCache;
        Map<Long, ClusterBuilder> cells = new HashMap<>();
        for (var marker : markers) {
            int sx = worldToScreenX(marker.x()), sy = worldToScreenY(marker.z());
            if (sx < x - 20 || sx > x + w + 20 || sy < y - 20 || sy > y + h + 20) continue;
            // At the default zoom of 0.20 cells are 34 px, so a marker 70 px right of the map edge
            // lands in column 2. floorDiv keeps negative offsets in their own columns.
            int cell = zoom < .08D ? 38 : zoom < .22D ? 34 : zoom < .55D ? 30 : 27;
            // Pack the screen grid cell (column, row) into a single key
            long key = ((long) Math.floorDiv(sx - x, cell) << 32) ^ (Math.floorDiv(sy - y, cell) & 0xffffffffL);
            var existing = cells.get(key);
            if (existing == null) cells.put(key, new ClusterBuilder(marker, sx, sy));
            else existing.count++;
        }
        var clusters = new ArrayList<RenderCluster>(cells.size());
        // HashMap iteration order is unspecified, so cluster draw order need not follow marker
        // order.
        for (var builder : cells.values()) clusters.add(new RenderCluster(builder.marker, builder.count, builder.screenX, builder.screenY));
        clusterCache = List.copyOf(clusters); clusterViewKey = viewKey; return clusterCache;
    }

    /**
     * Structures split into four layers by official flag and ARENA kind; every other marker uses
     * its type as its layer key.
     */
    private String layerKey(PokeMapClient.Marker marker) { if ("STRUCTURE".equals(marker.type())) return (marker.official() ? "OFFICIAL_" : "COMMUNITY_") + ("ARENA".equals(marker.structureKind()) ? "ARENA" : "STRUCTURE"); return marker.type(); }

    /**
     * STRUCTURES acts as a combined key that is on when either structure layer is on.
     */
    private boolean layerEnabled(String key) { if ("STRUCTURES".equals(key)) return Boolean.TRUE.equals(layers.get("OFFICIAL_STRUCTURE")) || Boolean.TRUE.equals(layers.get("COMMUNITY_STRUCTURE")); return layers.getOrDefault(key, true); }

    /**
     * Toggling STRUCTURES sets both structure layers to the same value, while other keys flip
     * alone. Either way the filter caches are invalidated.
     */
    private void toggleLayer(String key) { if ("STRUCTURES".equals(key)) { boolean next = !(Boolean.TRUE.equals(layers.get("OFFICIAL_STRUCTURE")) || Boolean.TRUE.equals(layers.get("COMMUNITY_STRUCTURE"))); layers.put("OFFICIAL_STRUCTURE", next); layers.put("COMMUNITY_STRUCTURE", next); } else layers.put(key, !layerEnabled(key)); invalidateFilters(); }

    /**
     * Arena kind wins over type, so any arena is red. Other types get fixed colours, and waypoints
     * use their own colour string, or green when it cannot be parsed.
     */
    private int markerColor(PokeMapClient.Marker marker) { if ("ARENA".equals(marker.structureKind())) return 0xFFEF4444; if ("STRUCTURE".equals(marker.type())) return 0xFFA855F7; if ("PLAYER_HOME".equals(marker.type())) return 0xFF38BDF8; if ("COMMUNITY_HOME".equals(marker.type())) return 0xFFC084FC; return parseColor(marker.color(), 0xFF22C55E); }

    private String markerGlyph(PokeMapClient.Marker marker) { return switch (marker.type()) { case "PLAYER_HOME" -> "⌂"; case "COMMUNITY_HOME" -> "G"; case "WAYPOINT" -> switch (marker.icon()) { case "star" -> "★"; case "camp" -> "⌂"; case "loot" -> "✦"; default -> "◆"; }; default -> "ARENA".equals(marker.structureKind()) ? "A" : "S"; }; }

    /**
     * Routes the wheel to whichever surface is active. The dropdown scrolls 24 px per unit, the
     * editor ignores the wheel and favourites move 38 px per notch. The map zooms 1.25x in or 0.8x
     * out around the cursor when it is over the map, otherwise around the map centre.
     */
    public void mouseScrolled(double amount, double mouseX, double mouseY) {
        if (instanceDropdownOpen) {
            dropdownTargetScroll = class_3532.method_15350(dropdownTargetScroll - amount * 24.0, 0.0, dropdownMaxScroll);
            return;
        }
        if (waypointEditor) return;
        // Only the lower bound is applied here; drawFavorites clamps the upper bound on the next
        // frame.
        if (view == View.FAVORITES) { favoriteScroll = Math.max(0, favoriteScroll + (amount < 0 ? 38 : -38)); return; }
        boolean overMap = inside(mouseX, mouseY, lastMapX, lastMapY, lastMapW, lastMapH);
        double anchorX = overMap ? mouseX : lastMapX + lastMapW / 2D, anchorY = overMap ? mouseY : lastMapY + lastMapH / 2D;
        changeZoom(amount > 0 ? 1.25D : .80D, anchorX, anchorY);
    }

    /**
     * Zooms while keeping the world point under (mx,my) fixed: it reads that point before and
     * after changing zoom and shifts the centre by the difference. Example: map centre at screen
     * 100, centerX 0 and zoom 0.2 put the anchor 150 at world 250. After x1.25 it would read 200,
     * so centerX becomes 50 and 150 again shows 250.
     */
    private void changeZoom(double multiplier, double mx, double my) {
        double beforeX = screenToWorldX(mx), beforeZ = screenToWorldZ(my);
        zoom = class_3532.method_15350(zoom * multiplier, .006D, 8D);
        double afterX = screenToWorldX(mx), afterZ = screenToWorldZ(my);
        centerX += beforeX - afterX; centerZ += beforeZ - afterZ;
    }

    /**
     * A scrollbar drag moves dropdown content in proportion to the track, dy over (lastDropdownH -
     * 12) times the max scroll, with no easing. Otherwise a drag pans the map by dx/zoom blocks,
     * so 10 px at zoom 0.2 moves 50 blocks, and marks the centre as chosen. Returns whether the
     * drag was used.
     */
    public boolean mouseDragged(double dx, double dy) {
        if (instanceDropdownOpen) {
            if (dropdownDraggingScroll && dropdownMaxScroll > 0) {
                int trackH = lastDropdownH - 12;
                if (trackH > 0) {
                    double ratio = dy / (double) trackH;
                    dropdownTargetScroll = class_3532.method_15350(dropdownTargetScroll + ratio * dropdownMaxScroll, 0.0, dropdownMaxScroll);
                    dropdownScroll = dropdownTargetScroll;
                }
                return true;
            }
            return false;
        }
        if (waypointEditor) return false;
        if (view == View.FAVORITES || lastMapW <= 0 || zoom <= 0D) return false;
        centerX -= dx / zoom; centerZ -= dy / zoom; centered = true; return true;
    }

    /**
     * While the editor is open every key is consumed. While search is focused every key is also
     * consumed: editing and paste are handled here, and typed characters in charTyped. The paste
     * branch appends the clipboard text and cuts the result to 48 characters before searching.
     */
    public boolean keyPressed(int key, int scanCode, int mods) {
        if (instanceDropdownOpen && key == 256) {
            instanceDropdownOpen = false;
            return true;
        }
        if (waypointEditor) {
            if (key == 256) { waypointEditor = false; return true; }
            if (key == 259 && !waypointName.isEmpty()) { waypointName = waypointName.substring(0, waypointName.length() - 1); return true; }
            if (key == 257) { saveWaypoint(); return true; }
            return true;
        }
        if (!searchFocused) return false;
        if (key == 256 || key == 257) { searchFocused = false; return true; }
        if (key == 259 && !search.isEmpty()) { search = search.substring(0, search.length() - 1); scheduleSearch(); return true; }
        if (class_3675.method_15987(class_310.method_1551().method_22683().method_4490(), 341) && key == 86) { String clipboard = class_310.method_1551().field_1774.method_1460(); search = trimText(search + clipboard, 48); scheduleSearch(); return true; }
        return true;
    }

    /**
     * Printable characters go to the waypoint name, up to 32, when the editor is open, otherwise
     * to the search text, up to 48, when search is focused. Control characters are ignored.
     */
    public boolean charTyped(char chr, int mods) {
        if (waypointEditor) {
            if (!Character.isISOControl(chr) && waypointName.length() < 32) waypointName += chr;
            return true;
        }
        if (!searchFocused || Character.isISOControl(chr)) return false;
        search = trimText(search + chr, 48); scheduleSearch(); return true;
    }

    /**
     * Dropdown state: dropdownScroll is the drawn offset easing toward dropdownTargetScroll, and
     * dropdownMaxScroll is the largest offset for the current list. lastDropdownH is the panel
     * height from the last frame, read by mouseDragged.
     */
    private boolean instanceDropdownOpen;
    private double dropdownScroll = 0.0;
    private double dropdownTargetScroll = 0.0;
    private double dropdownMaxScroll = 0.0;
    private int lastDropdownH = 150;

    /**
     * Scrollable instance picker drawn at depth 400 below the instance button. Its height is
     * min(156, max(80, h - 56)) because the toolbar sits 24 px below the area top, so h = 240
     * gives 156. Each frame dropdownScroll moves 45% of the way to its target and snaps when
     * within 0.05. Picking an entry switches the shown world, re-centres when it is the player's
     * world, closes the picker and reloads.
     */
    private void drawInstanceDropdown(class_332 ctx, class_327 tr, int x, int toolbarY, int w, int h, double mx, double my, boolean clicked) {
        ctx.method_51448().method_22903();
        ctx.method_51448().method_46416(0, 0, 400);
        // An empty list, before the instance reply arrives, shows the defaults.
        List<PokeMapClient.Instance> list = instances.isEmpty() ? defaultInstances() : instances;
        int dw = 124, dh = Math.min(156, Math.max(80, h - (toolbarY - (lastMapY - 48 - 26)) - 32));
        lastDropdownH = dh;
        int dx = x + 7, dy = toolbarY + 23, itemH = 20;
        int totalH = list.size() * itemH + 6;
        dropdownMaxScroll = Math.max(0, totalH - (dh - 6));
        dropdownTargetScroll = class_3532.method_15350(dropdownTargetScroll, 0.0, dropdownMaxScroll);
        dropdownScroll += (dropdownTargetScroll - dropdownScroll) * 0.45;
        if (Math.abs(dropdownTargetScroll - dropdownScroll) < 0.05) dropdownScroll = dropdownTargetScroll;
        ModernRenderer.drawRoundedRectWithBorder(ctx, dx, dy, dw, dh, 6, 0xF608111E, 0xFF38BDF8, 1);
        boolean hasScrollbar = dropdownMaxScroll > 0;
        int trackW = 6, trackX = dx + dw - trackW - 3, trackY = dy + 4, trackH = dh - 8;
        if (hasScrollbar) {
            // Thumb height is the visible fraction of the track, at least 16 px. For example, dh
            // 156 with 37 items (746 px) on a 148 px track gives 30 px.
            int thumbH = Math.max(16, (int) ((double) dh / (double) totalH * (double) trackH));
            int thumbY = trackY + (int) ((dropdownScroll / dropdownMaxScroll) * (trackH - thumbH));
            boolean overTrack = inside(mx, my, trackX - 2, trackY, trackW + 4, trackH);
            if (clicked && overTrack) {
                dropdownDraggingScroll = true;
                // A track click jumps so the thumb centres on the cursor, and it starts a drag.
                double clickRatio = class_3532.method_15350((my - trackY - thumbH / 2.0) / (double) (trackH - thumbH), 0.0, 1.0);
                dropdownTargetScroll = clickRatio * dropdownMaxScroll;
                dropdownScroll = dropdownTargetScroll;
            }
            ModernRenderer.drawRoundedRect(ctx, trackX + 1, trackY, 4, trackH, 2, 0x301E293B);
            int thumbColor = (dropdownDraggingScroll || overTrack) ? 0xFF38BDF8 : 0xFF0284C7;
            ModernRenderer.drawRoundedRect(ctx, trackX + 1, thumbY, 4, thumbH, 2, thumbColor);
        }
        int viewW = dw - (hasScrollbar ? (trackW + 6) : 6);
        renderHost.pushClip(ctx, dx + 3, dy + 3, viewW, dh - 6);
        int offset = -(int) dropdownScroll;
        int itemY = dy + 4 + offset;
        for (var inst : list) {
            // Rows outside the visible band are skipped but still advance itemY.
            if (itemY + itemH < dy + 3 || itemY > dy + dh) { itemY += itemH; continue; }
            boolean isCurrent = inst.category().equalsIgnoreCase(instanceType) && inst.number() == instanceNumber;
            // Hover needs the cursor inside both the row and the panel, with no drag in progress.
            boolean hover = inside(mx, my, dx + 3, itemY, viewW, itemH - 2) && inside(mx, my, dx, dy, dw, dh) && !dropdownDraggingScroll;
            int bg = isCurrent ? 0xFF1D4ED8 : (hover ? 0xFF1E293B : 0x0);
            if (bg != 0x0) { ModernRenderer.drawRoundedRect(ctx, dx + 3, itemY, viewW, itemH - 2, 4, bg); }
            String label = formatInstanceLabel(inst.category(), inst.number());
            ctx.method_51433(tr, (isCurrent ? "§e● " : "§7  ") + label, dx + 6, itemY + 4, isCurrent ? 0xFFFFFFFF : (hover ? 0xFFF1F5F9 : 0xFF94A3B8), false);
            // A click on the scrollbar is not also taken as a row pick.
            if (clicked && hover && (!hasScrollbar || !inside(mx, my, trackX - 2, trackY, trackW + 4, trackH))) {
                instanceType = inst.category().toUpperCase(Locale.ROOT);
                instanceNumber = inst.number();
                // A blank dimension falls back to the category default, for example SAFARI to
                // safari:safari.
                dimension = inst.dimension().isBlank() ? defaultDimension(inst.category()) : inst.dimension();
                selected = null; centered = isCurrentInstance(); if (centered) recenter();
                instanceDropdownOpen = false;
                dropdownDraggingScroll = false;
                reload(); break;
            }
            itemY += itemH;
        }
        renderHost.popClip(ctx);
        // An outside click closes the dropdown, including one on the toggle button, whose own
        // click is masked while the dropdown is open.
        if (clicked && !inside(mx, my, dx, dy, dw, dh)) { instanceDropdownOpen = false; dropdownDraggingScroll = false; }
        // Ends the scrollbar drag by polling GLFW for button 0 on every frame.
        if (dropdownDraggingScroll && GLFW.glfwGetMouseButton(class_310.method_1551().method_22683().method_4490(), 0) == 0) {
            dropdownDraggingScroll = false;
        }
        ctx.method_51448().method_22909();
    }

    /**
     * A null or blank category shows "Spawn", and Wild numbers of 0 or below show as #1. Other unknown
     * categories are capitalised and show a number only when positive.
     */
    public static String formatInstanceLabel(String cat, int number) {
        if (cat == null || cat.isBlank()) return "Spawn";
        String type = cat.toUpperCase(Locale.ROOT);
        if ("WILD".equals(type)) return "Wild #" + (number <= 0 ? 1 : number);
        String result = switch (type) {
            case "SPAWN" -> "Spawn";
            case "SAFARI" -> "Safari";
            case "DONJON", "DUNGEON" -> "Donjon";
            case "RAID" -> "Raid";
            case "HIDEOUT", "REPAIRE" -> "Hideout";
            default -> {
                String capitalized = cat.substring(0, 1).toUpperCase(Locale.ROOT) + (cat.length() > 1 ? cat.substring(1).toLowerCase(Locale.ROOT) : "");
                yield number > 0 ? capitalized + " #" + number : capitalized;
            }
        };
        return result;
    }

    /**
     * Sort rank for instance categories: unknown ones rank 100 and null ranks 999, after every
     * known category.
     */
    private static int instanceCategoryPriority(String cat) {
        if (cat == null) return 999;
        return switch (cat.toUpperCase(Locale.ROOT)) {
            case "SPAWN" -> 1; case "SAFARI" -> 2; case "WILD" -> 3; case "DONJON", "DUNGEON" -> 4; case "RAID" -> 5; case "HIDEOUT", "REPAIRE" -> 6; default -> 100;
        };
    }

    /**
     * Orders by category rank, then category name ignoring case, then number. Wild #2 sorts before
     * Wild #10 because numbers compare as ints.
     */
    private static final Comparator<PokeMapClient.Instance> INSTANCE_COMPARATOR = (a, b) -> {
        int pa = instanceCategoryPriority(a.category()), pb = instanceCategoryPriority(b.category());
        if (pa != pb) return Integer.compare(pa, pb);
        int catComp = a.category().compareToIgnoreCase(b.category());
        if (catComp != 0) return catComp;
        return Integer.compare(a.number(), b.number());
    };

    /**
     * Fallback list of 37 instances: Spawn, Safari, Wild #1 to #32, Donjon, Raid and Hideout, each
     * with its own dimension.
     */
    private static List<PokeMapClient.Instance> defaultInstances() {
        List<PokeMapClient.Instance> list = new ArrayList<>();
        list.add(new PokeMapClient.Instance("spawn", "SPAWN", "Spawn", 0, "minecraft:overworld", true));
        list.add(new PokeMapClient.Instance("safari", "SAFARI", "Safari", 0, "safari:safari", true));
        for (int i = 1; i <= 32; i++) {
            list.add(new PokeMapClient.Instance("wild_" + i, "WILD", "Wild #" + i, i, "minecraft:overworld", true));
        }
        list.add(new PokeMapClient.Instance("donjon", "DONJON", "Donjon", 0, "dungeons:dungeons", true));
        list.add(new PokeMapClient.Instance("raid", "RAID", "Raid", 0, "minecraft:overworld", true));
        list.add(new PokeMapClient.Instance("hideout", "HIDEOUT", "Hideout", 0, "hideouts:hideouts", true));
        return list;
    }

    /**
     * Dimension used when an instance entry has none; unknown and null categories use
     * minecraft:overworld.
     */
    private static String defaultDimension(String cat) {
        if (cat == null) return "minecraft:overworld";
        return switch (cat.toUpperCase(Locale.ROOT)) {
            case "SAFARI" -> "safari:safari";
            case "DONJON", "DUNGEON" -> "dungeons:dungeons";
            case "HIDEOUT", "REPAIRE" -> "hideouts:hideouts";
            default -> "minecraft:overworld";
        };
    }

    /**
     * Waypoints can only be created in the player's own instance and dimension; otherwise an error
     * code is shown. The editor opens with a numbered default name and takes focus from search.
     */
    private void openWaypointEditor() { if (!isCurrentInstance() || !dimension.equals(api.currentDimension())) { setError("pokemap_waypoint_current_instance_required"); return; } waypointName = tr("Repère ", "Waypoint ") + waypointSequence++; waypointEditor = true; searchFocused = false; }

    /**
     * Modal at depth 200 over a dimmed backdrop. It holds a name field with a blinking caret, icon
     * and colour buttons that cycle through their arrays, and Cancel and Create buttons.
     */
    private void drawWaypointEditor(class_332 ctx, class_327 tr, int x, int y, int w, int h, double mx, double my, boolean clicked) {
        ctx.method_51448().method_22903(); ctx.method_51448().method_46416(0,0,200); ctx.method_25294(x, y, x + w, y + h, 0xD0050911); int pw = Math.min(w - 24, 250), ph = 126, px = x + (w - pw) / 2, py = y + (h - ph) / 2; ModernRenderer.drawRoundedRect(ctx, px, py, pw, ph, 12, 0xFF162236); ctx.method_51433(tr, "§l" + tr("NOUVEAU WAYPOINT", "NEW WAYPOINT"), px + 12, py + 12, 0xFFFFFFFF, false); ModernRenderer.drawRoundedRect(ctx, px + 12, py + 31, pw - 24, 22, 6, 0xFF0D1726); ctx.method_51433(tr, waypointName + (renderNowMs / 500L % 2L == 0L ? "▏" : ""), px + 19, py + 38, 0xFFFFFFFF, false);
        int color = WAYPOINT_COLORS[waypointColor % WAYPOINT_COLORS.length]; button(ctx, tr, px + 12, py + 62, (pw - 28) / 2, 20, WAYPOINT_GLYPHS[waypointIcon] + " " + tr("Icône", "Icon"), 0xFF334155, mx, my, clicked, () -> waypointIcon = (waypointIcon + 1) % WAYPOINT_ICONS.length); button(ctx, tr, px + 16 + (pw - 28) / 2, py + 62, (pw - 28) / 2, 20, tr("Couleur", "Color"), color, mx, my, clicked, () -> waypointColor = (waypointColor + 1) % WAYPOINT_COLORS.length); button(ctx, tr, px + 12, py + 93, (pw - 28) / 2, 21, tr("Annuler", "Cancel"), 0xFF475569, mx, my, clicked, () -> waypointEditor = false); button(ctx, tr, px + 16 + (pw - 28) / 2, py + 93, (pw - 28) / 2, 21, tr("Créer", "Create"), 0xFF047857, mx, my, clicked, this::saveWaypoint); ctx.method_51448().method_22909();
    }

    /**
     * Creates a waypoint at the map centre's X/Z, not the player's, using the player's current Y,
     * or 64 when there is no player. The editor closes before the request; success reloads the map
     * and an error shows its code. A blank trimmed name stops with an error and leaves the editor
     * open.
     */
    private void saveWaypoint() {
        String name = waypointName.trim(); if (name.isBlank()) { setError("pokemap_waypoint_name_required"); return; } String color = String.format(Locale.ROOT, "#%06X", WAYPOINT_COLORS[waypointColor] & 0xFFFFFF); double y = class_310.method_1551().field_1724 == null ? 64D : class_310.method_1551().field_1724.method_23318(); waypointEditor = false; api.setWaypoint(name, centerX, y, centerZ, WAYPOINT_ICONS[waypointIcon], color, ignored -> reload(), this::setError);
    }

    /**
     * Teardown that runs once. Bumping the asset and revision generations makes in-flight banner
     * work and delayed reloads drop out. It then detaches the listener and empties the caches and
     * lists, and callbacks that check disposed return early from then on.
     */
    public void dispose() {
        if (disposed) return; disposed = true; assetGeneration++; revisionReloadGeneration++; reloadPending = false;
        api.detachListener(revisionListener); skinCache.clear(); missingSkinRetryAt.clear();
        bannerCache.clear(); markerIndex = List.of(); filteredCache = List.of(); clusterCache = List.of(); snapshot = null; selected = null;
        favorites = List.of(); favoriteIds.clear(); globalSearchResults = List.of(); searchSuggestions = List.of();
    }

    /**
     * Advances to the next instance in the list and wraps at the end. If the current instance is
     * not found the index stays -1, so the first entry is chosen. With no list yet, it only
     * requests one.
     */
    private void cycleInstance() { if (instances.isEmpty()) { api.loadInstances(rows -> { if (!disposed) instances = rows; }, value -> { if (!disposed) setError(value); }); return; } int index = -1; for (int i = 0; i < instances.size(); i++) if (instances.get(i).category().equalsIgnoreCase(instanceType) && instances.get(i).number() == instanceNumber) { index = i; break; } var next = instances.get((index + 1) % instances.size()); instanceType = next.category().toUpperCase(Locale.ROOT); instanceNumber = next.number(); dimension = next.dimension().isBlank() ? defaultDimension(next.category()) : next.dimension(); selected = null; centered = isCurrentInstance(); if (centered) recenter(); reload(); }

    /**
     * Moves the centre to the player only when the shown instance is the player's; otherwise it
     * leaves the view unchanged.
     */
    private void recenter() { var client = class_310.method_1551(); if (client.field_1724 != null && isCurrentInstance()) { centerX = client.field_1724.method_23317(); centerZ = client.field_1724.method_23321(); centered = true; } }

    /**
     * With no session type, a shown type of DEFAULT, OVERWORLD, blank or equal to the dimension
     * counts as current. With a session type, the types must match ignoring case, and the numbers
     * must match too unless the session number is null.
     */
    private boolean isCurrentInstance() {
        String currType = SessionManager.getCurrentInstanceType();
        Integer currNum = SessionManager.getCurrentInstanceNumber();
        if (currType == null || currType.isBlank()) {
            return instanceType.equalsIgnoreCase("DEFAULT") || instanceType.equalsIgnoreCase("OVERWORLD") || instanceType.isBlank() || instanceType.equalsIgnoreCase(dimension);
        }
        return instanceType.equalsIgnoreCase(currType) && (currNum == null || instanceNumber == currNum.intValue());
    }

    /**
     * Builds the command text warp plus the trimmed name. Nothing is sent when there is no player
     * or the warp is blank.
     */
    private void warp(String warp) { var client = class_310.method_1551(); if (client.field_1724 != null && warp != null && !warp.isBlank()) client.field_1724.field_3944.method_45730("warp " + warp.trim()); }

    /**
     * Immediate-mode button: it draws, brightens on hover, and runs action during this draw when
     * the frame's click is inside. State changed by the action is therefore seen by later widgets
     * in the same frame.
     */
    private void button(class_332 ctx, class_327 tr, int x, int y, int w, int h, String label, int color, double mx, double my, boolean clicked, Runnable action) { boolean hover = inside(mx, my, x, y, w, h); ModernRenderer.drawRoundedRect(ctx, x, y, w, h, Math.min(7, h / 2), hover ? brighten(color) : color); ctx.method_25300(tr, label, x + w / 2, y + (h - 8) / 2, 0xFFFFFFFF); if (clicked && hover) action.run(); }

    /**
     * Maps world to screen as the map centre plus the offset from centerX scaled by zoom, rounded.
     * With map x 0, width 200, centerX 100 and zoom 0.2, X 150 lands at pixel 110. Z maps to
     * screen Y the same way.
     */
    private int worldToScreenX(double x) { return lastMapX + lastMapW / 2 + (int) Math.round((x - centerX) * zoom); }
    private int worldToScreenY(double z) { return lastMapY + lastMapH / 2 + (int) Math.round((z - centerZ) * zoom); }
    /**
     * Inverse of the mapping above, without rounding, used for zoom anchoring.
     */
    private double screenToWorldX(double sx) { return centerX + (sx - (lastMapX + lastMapW / 2D)) / zoom; }
    private double screenToWorldZ(double sy) { return centerZ + (sy - (lastMapY + lastMapH / 2D)) / zoom; }
    /**
     * Picks a grid step of 2, 5 or 10 times a power of ten near 70 screen pixels. At zoom 0.2 the
     * target is 350, the power 100 and the ratio 3.5, so the step is 500.
     */
    private double gridSpacing() { double target = 70D / zoom, p = Math.pow(10D, Math.floor(Math.log10(Math.max(1D, target)))), n = target / p; return (n < 2 ? 2 : n < 5 ? 5 : 10) * p; }
    /**
     * Values of 1000 or more in magnitude become thousands with one decimal: 1250 gives 1.3k and
     * -2500 gives -2.5k.
     */
    private static String compact(double value) { return Math.abs(value) >= 1000D ? (Math.round(value / 100D) / 10D) + "k" : Long.toString(Math.round(value)); }
    /**
     * Edges are inclusive, so a box w wide accepts w+1 pixel positions.
     */
    private static boolean inside(double mx, double my, int x, int y, int w, int h) { return mx >= x && mx <= x + w && my >= y && my <= y + h; }
    /**
     * Cuts text to a pixel width of at least 8 using the text renderer; null becomes empty.
     */
    private static String trim(class_327 tr, String value, int width) { return tr.method_27523(value == null ? "" : value, Math.max(8, width)); }
    /**
     * Cuts by character count; null becomes empty.
     */
    private static String trimText(String value, int max) { return value == null ? "" : value.substring(0, Math.min(max, value.length())); }
    /**
     * Maps known error codes to localised text; unknown codes are shown raw after a generic
     * prefix.
     */
    private String localError(String code) { return switch (code) { case "pokemap_session_required" -> tr("Session VelneZa indisponible", "VelneZa session unavailable"); case "pokemap_instance_mismatch" -> tr("L'instance a changé, actualisez la carte", "Instance changed, refresh the map"); case "pokemap_revision_conflict", "expected_revision_required", "pokemap_expected_revision_required" -> tr("La carte a changé, actualisez puis recommencez", "Map changed; refresh and retry"); case "pokemap_waypoint_name_required" -> tr("Donnez un nom au waypoint", "Give the waypoint a name"); case "pokemap_waypoint_not_found" -> tr("Ce waypoint personnel n'existe plus", "This personal waypoint no longer exists"); case "pokemap_waypoint_current_instance_required" -> tr("Créez le waypoint depuis votre instance actuelle", "Create the waypoint from your current instance"); case "pokemap_structure_location_missing" -> tr("La localisation de cette A&S doit encore être complétée", "This A&S location still needs to be completed"); case "pokemap_marker_not_found" -> tr("Adresse PokéMap introuvable", "PokéMap address not found"); case "pokemap_marker_forbidden" -> tr("Vous ne pouvez pas modifier cette adresse", "You cannot edit this address"); case "pokemap_invalid_warp" -> tr("Nom de warp invalide", "Invalid warp name"); default -> tr("Cartes indisponible : ", "Maps unavailable: ") + code; }; }
    /**
     * Parses hex RGB, ignoring '#', and forces full alpha. Null or malformed input returns
     * fallback.
     */
    private static int parseColor(String value, int fallback) { try { return 0xFF000000 | Integer.parseInt(value.replace("#", ""), 16); } catch (Exception ignored) { return fallback; } }
    /**
     * Adds 22 to each RGB channel, capped at 255, and keeps alpha, so 0xFF334155 becomes
     * 0xFF49576B.
     */
    private static int brighten(int color) { int r = Math.min(255, ((color >> 16) & 255) + 22), g = Math.min(255, ((color >> 8) & 255) + 22), b = Math.min(255, (color & 255) + 22); return (color & 0xFF000000) | (r << 16) | (g << 8) | b; }
    /**
     * The key changes whenever the hash of the banner string changes, so a new banner for the same
     * community is decoded again.
     */
    private static String bannerKey(PokeMapClient.Marker marker) { return marker.communityId() + ":" + Integer.toHexString(marker.communityBanner().hashCode()); }
    /**
     * LinkedHashMap in access order that evicts the least recently used entry once size exceeds
     * maximum. get also refreshes an entry's recency.
     */
    private static <K, V> Map<K, V> boundedMap(int maximum) { return new LinkedHashMap<K, V>(maximum, 0.75F, true) { @Override protected boolean removeEldestEntry(Map.Entry<K, V> eldest) { return size() > maximum; } }; }
}
