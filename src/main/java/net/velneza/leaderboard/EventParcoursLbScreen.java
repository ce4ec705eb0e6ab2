/*
 * Shows a centred panel ranking players on one event's parcours. method_25426 records the local
 * player's UUID without dashes and in lowercase, then fetchData loads the rankings on HttpExecutor
 * and hands the parsed lists back through field_22787.execute. Tab 0 shows the global points
 * ranking, and each later tab shows one parcours, in the key order of the backend JSON.
 * method_25394 draws from the shared fields loading, selectedTab, scrollOffset and the entry
 * collections. The mouse handlers change selectedTab and scrollOffset, and renderEntries clamps
 * the scroll to the list height. method_25402 repeats the drawing geometry to find which tab or
 * button was clicked.
 */
package net.velneza.leaderboard;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.net.URI;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;

import net.velneza.client.gui.LeagueUI;
import net.velneza.client.phone.rendering.ModernRenderer;
import net.velneza.config.VelneZaConfig;
import net.velneza.network.BackendSync;
import net.velneza.npc.NpcSkinLoader;
import net.velneza.util.HttpExecutor;
import net.velneza.util.LanguageUtil;
import net.velneza.util.VelneZaDiagnostics;
import net.velneza.util.VelneZaHttpRequests;
import net.velneza.util.SharedHttpClient;
import net.minecraft.class_1109;
import net.minecraft.class_2561;
import net.minecraft.class_2960;
import net.minecraft.class_332;
import net.minecraft.class_3417;
import net.minecraft.class_437;
import net.minecraft.class_6880;

/**
 * All fetched rankings live on the instance, and closing returns to parentScreen instead of
 * rebuilding a previous screen.
 */
public class EventParcoursLbScreen extends class_437 {

    // ── Dimensions ────────────────────────────────────────────────────────────
    private static final int PANEL_W    = 340;
    /**
     * The panel is centred, and with PANEL_H 280 the content area under the tabs is 280 - 40 - 18
     * - 4 - 14 = 204 pixels tall.
     */
    private static final int PANEL_H    = 280;
    /**
     * ROW_H is the row pitch used both for drawing and for the scroll bound: 20 rows need 440
     * pixels, so in the 204-pixel area they scroll up to 236.
     */
    private static final int ROW_H      = 22;
    private static final int HEAD_SIZE  = 14;
    private static final int TAB_H      = 18;

    /**
     * Indexed by rank - 1 for ranks 1 to 10, where the first three values differ and ranks 4 to 10
     * share one value; renderEntries uses 0xFFAAAAAA above rank 10.
     */
    private static final int[] RANK_COLORS = {
        0xFFFFD700, 0xFFC0C0C0, 0xFFCD7F32,
        0xFFFFFFFF, 0xFFFFFFFF, 0xFFFFFFFF, 0xFFFFFFFF, 0xFFFFFFFF, 0xFFFFFFFF, 0xFFFFFFFF
    };

    // ── État ──────────────────────────────────────────────────────────────────
    private final String  eventId, eventName;
    private final class_437 parentScreen;
    /**
     * 0 selects the global list, and any n of 1 or more selects parcoursList.get(n - 1).
     */
    private int           selectedTab  = 0;
    /**
     * Starts true so that the first method_25426 triggers the fetch; success, a non-200 status and
     * an exception all set it to false, and after that method_25426 does not fetch again.
     */
    private boolean       loading      = true;
    private List<String>  parcoursList = new ArrayList<>();
    /**
     * Filled from parcours_display and read only by labelFor, which falls back to the internal
     * name when a key is missing.
     */
    private Map<String,String> parcoursLabels = new HashMap<>();
    private List<EventParcoursEntry> globalEntries = new ArrayList<>();
    /**
     * LinkedHashMap keeps the order of the parcours object in the JSON, and parcoursList is copied
     * from these keys so the tabs follow that order.
     */
    private Map<String, List<EventParcoursEntry>> perParcoursEntries = new LinkedHashMap<>();
    /**
     * Pixel offset shared by every tab; it is reset to 0 when the tab changes and when new data
     * arrives.
     */
    private int    scrollOffset = 0;
    /**
     * Stays empty when method_25426 finds no field_1724 to read the UUID from.
     */
    private String myUuid = "";

    // ── Modèles ───────────────────────────────────────────────────────────────

    public static class EventParcoursEntry {
        public int    rank;
        public String playerUuid;
        public String playerName;
        public String skinUrl;
        public long   timeMs;      // temps ou total_time_ms selon l'onglet
        public int    runCount;    // pour onglet spécifique
        public boolean isSelf;
        public int    points;      // pour onglet global
        /**
         * Used only for global rows; valueLabel shows it only when it is above zero.
         */
        public int    parcoursCompleted;

        /**
         * Splits milliseconds into minutes, seconds and millis: 83456 gives s = 83, ms = 456, min
         * = 1, sec = 23, so "1:23.456"; 4500 has min = 0 and gives "4.500 s".
         */
        public String timeLabel() {
            long s = timeMs / 1000, ms = timeMs % 1000;
            long min = s / 60, sec = s % 60;
            if (min > 0) return String.format("%d:%02d.%03d", min, sec, ms);
            return String.format("%d.%03d s", sec, ms);
        }
    }

    // ── Constructor ───────────────────────────────────────────────────────────

    public EventParcoursLbScreen(String eventId, String eventName, class_437 parentScreen) {
        // The title passed to class_437 is fixed at construction and not localized; method_25394
        // draws its own header using LanguageUtil.
        super(class_2561.method_43470("LB Parcours — " + eventName));
        this.eventId      = eventId;
        this.eventName    = eventName;
        this.parentScreen = parentScreen;
    }

    // ── Init ──────────────────────────────────────────────────────────────────

    @Override
    protected void method_25426() {
        super.method_25426();
        // The UUID must be set before fetchData, because the background parse compares each row's
        // player_uuid with myUuid while it builds the entries.
        if (field_22787 != null && field_22787.field_1724 != null) {
            myUuid = field_22787.field_1724.method_5845().replace("-", "").toLowerCase();
        }
        // Fetches only while loading is true, so a later call of method_25426 keeps the lists
        // already loaded.
        if (loading) fetchData();
    }

    // ── Fetch ─────────────────────────────────────────────────────────────────

    private void fetchData() {
        // Set again so that the loading text shows until one of the callbacks clears it.
        loading = true;
        // Network access and JSON parsing run on HttpExecutor; the screen fields are assigned only
        // inside field_22787.execute callbacks.
        CompletableFuture.runAsync(() -> {
            try {
                String baseUrl = VelneZaConfig.getResolvedLoupGarouBackendUrl();
                // Derives the site root from the Loup-Garou backend URL by removing the
                // /api/loupgarou segment and then one trailing slash, before
                // /api/events/<id>/parcours-lb is appended.
                if (baseUrl.endsWith("/api/loupgarou")) baseUrl = baseUrl.replace("/api/loupgarou", "");
                if (baseUrl.endsWith("/")) baseUrl = baseUrl.substring(0, baseUrl.length() - 1);

                // A missing session key is sent as an empty X-Session-Key header rather than left
                // out.
                String sessionKey = BackendSync.activeSessionKey;
                HttpRequest req = VelneZaHttpRequests.newBuilder()
                    .uri(URI.create(baseUrl + "/api/events/" + eventId + "/parcours-lb"))
                    .header("X-Session-Key", sessionKey != null ? sessionKey : "")
                    .timeout(Duration.ofSeconds(6))
                    .GET()
                    .build();

                // This send blocks the executor thread, and the request's 6-second timeout bounds
                // the wait.
                HttpResponse<String> resp = SharedHttpClient.INSTANCE.send(req, HttpResponse.BodyHandlers.ofString());
                // Any other status leaves the previous lists in place and only clears loading.
                if (resp.statusCode() == 200) {
                    JsonObject json = JsonParser.parseString(resp.body()).getAsJsonObject();

                    // Parcourir parcours
                    Map<String, List<EventParcoursEntry>> byParcours = new LinkedHashMap<>();
                    // Expected shape: parcours maps each internal parcours name to an array of row
                    // objects; a missing or non-object value gives no parcours tabs.
                    if (json.has("parcours") && json.get("parcours").isJsonObject()) {
                        JsonObject parcoursMap = json.getAsJsonObject("parcours");
                        for (String pName : parcoursMap.keySet()) {
                            JsonArray rows = parcoursMap.getAsJsonArray(pName);
                            List<EventParcoursEntry> pEntries = new ArrayList<>();
                            for (int i = 0; i < rows.size(); i++) {
                                JsonObject row = rows.get(i).getAsJsonObject();
                                EventParcoursEntry e = new EventParcoursEntry();
                                e.playerUuid = str(row, "player_uuid");
                                e.playerName = str(row, "player_name", "?");
                                // A missing or null time_ms becomes 0, which timeLabel shows as
                                // "0.000 s".
                                e.timeMs     = row.has("time_ms") && !row.get("time_ms").isJsonNull()
                                             ? row.get("time_ms").getAsLong() : 0;
                                e.runCount   = intOf(row, "run_count", 1);
                                // Without rank_in_parcours, the rank is the 1-based array
                                // position, so the array order then decides the ranks shown.
                                e.rank       = intOf(row, "rank_in_parcours", i + 1);
                                e.skinUrl    = str(row, "skin_url");
                                // Compared case-insensitively against the lowercase, dashless
                                // myUuid.
                                e.isSelf     = e.playerUuid.equalsIgnoreCase(myUuid);
                                pEntries.add(e);
                            }
                            byParcours.put(pName, pEntries);
                        }
                    }

                    // Global
                    List<EventParcoursEntry> global = new ArrayList<>();
                    // global must be an array of rows; if it is missing, the All tab shows the
                    // empty-list message.
                    if (json.has("global") && json.get("global").isJsonArray()) {
                        JsonArray arr = json.getAsJsonArray("global");
                        for (int i = 0; i < arr.size(); i++) {
                            JsonObject row = arr.get(i).getAsJsonObject();
                            EventParcoursEntry e = new EventParcoursEntry();
                            e.playerUuid         = str(row, "player_uuid");
                            e.playerName         = str(row, "player_name", "?");
                            e.skinUrl            = str(row, "skin_url");
                            e.points             = intOf(row, "points", 0);
                            e.parcoursCompleted  = intOf(row, "parcours_completed", 0);
                            e.timeMs             = row.has("total_time_ms") && !row.get("total_time_ms").isJsonNull()
                                                 ? row.get("total_time_ms").getAsLong() : 0;
                            // Same positional fallback as the parcours rows: the third row gets
                            // rank 3 when the rank field is missing.
                            e.rank               = intOf(row, "rank", i + 1);
                            e.isSelf             = e.playerUuid.equalsIgnoreCase(myUuid);
                            global.add(e);
                        }
                    }

                    // Noms d'affichage des parcours
                    Map<String, String> labels = new HashMap<>();
                    // Empty display names are skipped so that labelFor falls back to the internal
                    // name.
                    if (json.has("parcours_display") && json.get("parcours_display").isJsonObject()) {
                        JsonObject disp = json.getAsJsonObject("parcours_display");
                        for (String key : disp.keySet()) {
                            String label = str(disp, key);
                            if (!label.isEmpty()) labels.put(key, label);
                        }
                    }

                    Map<String,String> finalLabels = labels;
                    Map<String, List<EventParcoursEntry>> finalByParcours = byParcours;
                    List<EventParcoursEntry> finalGlobal = global;
                    // A copy of the keys in insertion order, so tab n lines up with the n-th
                    // parcours of the JSON object.
                    List<String> finalNames = new ArrayList<>(byParcours.keySet());

                    // All fields are swapped together in one callback; scrollOffset goes back to 0
                    // because the old offset may exceed the new list.
                    if (field_22787 != null) field_22787.execute(() -> {
                        perParcoursEntries = finalByParcours;
                        parcoursLabels     = finalLabels;
                        globalEntries      = finalGlobal;
                        parcoursList       = finalNames;
                        loading = false;
                        scrollOffset = 0;
                    });
                } else {
                    // A non-200 reply ends loading with whatever lists were there, so with none
                    // loaded the tabs show the empty-list message.
                    if (field_22787 != null) field_22787.execute(() -> loading = false);
                }
            } catch (Exception e) {
                VelneZaDiagnostics.exception("Unhandled VelneZa exception", e);
                // Parse or network failures are logged through VelneZaDiagnostics and end loading
                // the same way as a bad status.
                if (field_22787 != null) field_22787.execute(() -> loading = false);
            }
        }, HttpExecutor.INSTANCE);
    }

    private static String str(JsonObject o, String f) { return str(o, f, ""); }
    /**
     * Returns the fallback for a null object, a missing or JSON-null field, an empty string, or a
     * value on which getAsString throws.
     */
    private static String str(JsonObject o, String f, String fallback) {
        if (o == null || !o.has(f) || o.get(f).isJsonNull()) return fallback;
        try { String v = o.get(f).getAsString(); return (v != null && !v.isEmpty()) ? v : fallback; }
        catch (Exception e) { return fallback; }
    }

    /**
     * A missing or null field gives the fallback, as does any value on which getAsInt throws, such
     * as a non-numeric string.
     */
    private static int intOf(JsonObject o, String f, int fallback) {
        if (o == null || !o.has(f) || o.get(f).isJsonNull()) return fallback;
        try { return o.get(f).getAsInt(); } catch (Exception e) { return fallback; }
    }

    // ── Render ────────────────────────────────────────────────────────────────

    @Override
    public void method_25394(class_332 ctx, int mx, int my, float delta) {
        boolean en = LanguageUtil.isEnglish();
        LeagueUI.scrim(ctx, field_22789, field_22790);

        // Centres the panel: with field_22789 = 854, px = (854 - 340) / 2 = 257.
        int px = (field_22789 - PANEL_W) / 2;
        int py = (field_22790 - PANEL_H) / 2;

        LeagueUI.panel(ctx, px, py, PANEL_W, PANEL_H, 1.0f);

        // Header
        String headerTitle = "\uD83C\uDFC3 " + (en ? "EVENT RANKING — " : "CLASSEMENT EVENT — ") + eventName.toUpperCase();
        LeagueUI.header(ctx, field_22793, px, py, PANEL_W, headerTitle, null, 1.0f);
        // This hit box must match the one in method_25402, or clicks and the hover colour will
        // disagree.
        boolean backHov = mx >= px + PANEL_W - 68 && mx <= px + PANEL_W - 12 && my >= py + 8 && my <= py + 22;
        ctx.method_51433(field_22793, en ? "← BACK" : "← RETOUR",
            px + PANEL_W - 68, py + 12, backHov ? 0xFF7DD3FC : 0xFF94A3B8, false);

        // Onglets parcours
        int tabY = py + 40;
        renderTabs(ctx, px, tabY, mx, my, en);

        // Contenu
        int contentY = tabY + TAB_H + 4;
        // contentH = 280 - (40 + 18 + 4) - 14 = 204 whatever py is, leaving a strip at the bottom
        // for the ESC hint.
        int contentH = py + PANEL_H - contentY - 14;

        if (loading) {
            ctx.method_25300(field_22793,
                "\u00a77" + (en ? "Loading..." : "Chargement..."),
                px + PANEL_W / 2, contentY + contentH / 2, 0xFFFFFFFF);
        } else {
            if (selectedTab == 0) {
                renderEntries(ctx, px + 8, contentY, PANEL_W - 16, contentH, globalEntries, en, true);
            } else {
                // The bound check makes a selectedTab beyond parcoursList fall back to an empty
                // list, which shows the no-runs message.
                String pName = (selectedTab - 1 < parcoursList.size()) ? parcoursList.get(selectedTab - 1) : null;
                List<EventParcoursEntry> entries = pName != null ? perParcoursEntries.getOrDefault(pName, new ArrayList<>()) : new ArrayList<>();
                renderEntries(ctx, px + 8, contentY, PANEL_W - 16, contentH, entries, en, false);
            }
        }

        // ESC
        ctx.method_25300(field_22793, "\u00a77[ESC] " + (en ? "Close" : "Fermer"),
            px + PANEL_W / 2, py + PANEL_H - 10, 0xFF64748B);

        // The superclass call comes after the panel, so anything it draws lands on top.
        super.method_25394(ctx, mx, my, delta);
    }

    private void renderTabs(class_332 ctx, int px, int tabY, int mx, int my, boolean en) {
        // Counts the global tab plus one tab per parcours.
        int total = 1 + parcoursList.size();  // 1 = Global
        if (total < 1) total = 1;
        // Tab width example: 3 parcours give total 4 and a width of 324 / 4 = 81; only 6 tabs are
        // drawn, so 10 parcours give a width of 54 and no tab for the sixth parcours onward.
        int tabW = (PANEL_W - 16) / Math.min(total, 6);

        for (int i = 0; i < Math.min(total, 6); i++) {
            int tx  = px + 8 + i * tabW;
            boolean sel = i == selectedTab;
            boolean hov = mx >= tx && mx < tx + tabW - 2 && my >= tabY && my < tabY + TAB_H;

            // The selected tab takes precedence over hover, and any other tab gets the fixed faint
            // fill 0x15FFFFFF.
            int bg3 = sel    ? LeagueUI.applyAlpha(0xFF38BDF8, 0.25f) :
                      hov    ? LeagueUI.applyAlpha(0x334155FF, 0.15f) : 0x15FFFFFF;
            ModernRenderer.drawGlassRect(
                ctx, tx, tabY, tabW - 2, TAB_H, 3, bg3);
            // A thin underline marks the selected tab in addition to its fill.
            if (sel) ctx.method_25294(tx + 2, tabY + TAB_H - 2, tx + tabW - 4, tabY + TAB_H - 1, 0xFF38BDF8);

            // The display label from parcours_display is cut down by shortName to fit the narrow
            // tabs.
            String label = i == 0 ? (en ? "All" : "Tous") :
                shortName(labelFor(parcoursList.get(i - 1)));
            // Moves to the tab centre and scales by 0.75 so the label drawn at (0, 0) is centred
            // and small; method_22903 and method_22909 bracket these changes for this one label.
            ctx.method_51448().method_22903();
            ctx.method_51448().method_22904(tx + (tabW - 2) / 2.0, tabY + TAB_H / 2.0 - 2, 0);
            ctx.method_51448().method_22905(0.75f, 0.75f, 1f);
            ctx.method_25300(field_22793, label, 0, 0,
                sel ? 0xFF7DD3FC : 0xFF94A3B8);
            ctx.method_51448().method_22909();
        }
    }

    private void renderEntries(class_332 ctx, int ex, int ey, int ew, int eh,
                                List<EventParcoursEntry> entries, boolean en, boolean pointsMode) {
        if (entries.isEmpty()) {
            ctx.method_25300(field_22793,
                "\u00a77" + (en ? "No runs yet." : "Aucun run enregistré."),
                ex + ew / 2, ey + eh / 2, 0xFFFFFFFF);
            return;
        }

        EventParcoursEntry selfEntry = null;
        // The first isSelf row is taken as the player's own row and pinned below the list.
        for (EventParcoursEntry e : entries) if (e.isSelf) { selfEntry = e; break; }

        // Reserves ROW_H + 4 = 26 pixels for the pinned row, so the 204-pixel area leaves 178 for
        // scrolling rows.
        int actualH   = eh - (selfEntry != null ? ROW_H + 4 : 0);
        // 20 rows with a pinned row give max(0, 440 - 178) = 262; a list that fits gives 0.
        int maxScroll = Math.max(0, entries.size() * ROW_H - actualH);
        // Clamps here because method_25401 only bounds the offset at 0.
        scrollOffset  = Math.max(0, Math.min(maxScroll, scrollOffset));

        // Rows are drawn between method_44379 on the list rectangle and method_44380, so rows
        // shifted outside that rectangle by scrollOffset are cut off at its edges.
        ctx.method_44379(ex, ey, ex + ew, ey + actualH);

        int drawY = ey - scrollOffset;
        for (int i = 0; i < entries.size(); i++) {
            EventParcoursEntry e = entries.get(i);
            // The own row gets its own fill, and other rows alternate by list index rather than by
            // rank.
            int rowBg = e.isSelf ? 0x3330A0FF : i % 2 == 0 ? 0x18FFFFFF : 0x08FFFFFF;
            ModernRenderer.drawGlassRect(
                ctx, ex, drawY, ew, ROW_H - 1, 4, rowBg);
            if (e.isSelf) ModernRenderer
                .drawRoundedRectWithBorder(ctx, ex, drawY, ew, ROW_H - 1, 4, 0,
                    LeagueUI.applyAlpha(0xFF38BDF8, 0.5f), 1);

            // Rang
            int rankColor = e.rank - 1 < RANK_COLORS.length ? RANK_COLORS[e.rank - 1] : 0xFFAAAAAA;
            // Ranks 1 to 3 use three fixed strings, and any other rank is shown as "#" followed by
            // the number.
            String rankStr = e.rank <= 3 ? new String[]{"\uD83E\uDD47","\uD83E\uDD48","\uD83E\uDD49"}[e.rank - 1]
                : "\u00a77#" + e.rank;
            ctx.method_51433(field_22793, rankStr, ex + 4, drawY + 7, rankColor, false);

            // Tête du joueur
            drawHead(ctx, e.skinUrl, ex + 22, drawY + 4);

            // Nom
            String name = e.playerName != null ? e.playerName : "?";
            // Names wider than 100 pixels are trimmed to 100 pixels and an ellipsis is appended,
            // so they stay clear of the value column.
            if (field_22793.method_1727(name) > 100)
                name = field_22793.method_27523(name, 100) + "\u2026";
            ctx.method_51433(field_22793, (e.isSelf ? "\u00a7b" : "\u00a7f") + name,
                ex + 40, drawY + 7, e.isSelf ? 0xFF7DD3FC : 0xFFFFFFFF, false);

            // Score / Temps
            String valStr = pointsMode ? valueLabel(e, en) : e.timeLabel();
            // The value is right-aligned 4 pixels from the row edge using its measured width.
            int valW = field_22793.method_1727(valStr);
            ctx.method_51433(field_22793, "\u00a7e" + valStr,
                ex + ew - valW - 4, drawY + 7, rankColor, false);

            drawY += ROW_H;
        }

        ctx.method_44380();

        // Ligne perso fixe
        if (selfEntry != null) {
            // The pinned row sits 2 pixels below the scrolled area and is drawn after
            // method_44380, so it always stays visible.
            int py2 = ey + actualH + 2;
            ctx.method_25294(ex, py2 - 1, ex + ew, py2, 0x40FFFFFF);
            ModernRenderer.drawGlassRect(
                ctx, ex, py2, ew, ROW_H, 4, LeagueUI.applyAlpha(0xFF38BDF8, 0.25f));
            ModernRenderer
                .drawRoundedRectWithBorder(ctx, ex, py2, ew, ROW_H, 4, 0,
                    LeagueUI.applyAlpha(0xFF38BDF8, 0.5f), 1);
            String rankStr = selfEntry.rank <= 3
                ? new String[]{"\uD83E\uDD47","\uD83E\uDD48","\uD83E\uDD49"}[selfEntry.rank - 1]
                : "\u00a7b#" + selfEntry.rank;
            ctx.method_51433(field_22793, rankStr, ex + 4, py2 + 7, 0xFF7DD3FC, false);
            drawHead(ctx, selfEntry.skinUrl, ex + 22, py2 + 4);
            String selfName = (en ? "You" : "Vous") + " (" + selfEntry.playerName + ")";
            ctx.method_51433(field_22793, "\u00a7f" + selfName, ex + 40, py2 + 7, 0xFFFFFFFF, false);
            String selfVal = pointsMode ? valueLabel(selfEntry, en) : selfEntry.timeLabel();
            int valW = field_22793.method_1727(selfVal);
            ctx.method_51433(field_22793, "\u00a7e" + selfVal, ex + ew - valW - 4, py2 + 7, 0xFF7DD3FC, false);
        }
    }

    /**
     * Example: 120 points with 3 parcours completed gives "120 pts", then a separator and "3p";
     * with 0 completed only "120 pts" is shown.
     */
    private String valueLabel(EventParcoursEntry e, boolean en) {
        String pts = e.points + (en ? " pts" : " pts");
        if (e.parcoursCompleted > 0) pts += " \u00a77\u00b7 " + e.parcoursCompleted + (en ? "p" : "p");
        return pts;
    }

    /**
     * Without a URL, or when NpcSkinLoader returns null for it, a plain square is drawn in place
     * of the head.
     */
    private void drawHead(class_332 ctx, String skinUrl, int hx, int hy) {
        if (skinUrl != null && !skinUrl.isEmpty()) {
            class_2960 skinId = NpcSkinLoader.getOrDefault(skinUrl, null);
            if (skinId != null) {
                // Draws the 8x8 region at (8, 8) and then the region at (40, 8) of a 64x64 skin
                // texture, each scaled to 14 pixels, with the second layered over the first.
                ctx.method_25293(skinId, hx, hy, HEAD_SIZE, HEAD_SIZE, 8f, 8f, 8, 8, 64, 64);
                ctx.method_25293(skinId, hx, hy, HEAD_SIZE, HEAD_SIZE, 40f, 8f, 8, 8, 64, 64);
                return;
            }
        }
        // Skin par défaut — carré gris
        ctx.method_25294(hx, hy, hx + HEAD_SIZE, hy + HEAD_SIZE, 0xFF334155);
    }

    /**
     * A null name gives an empty string, and a missing or empty label gives the internal name
     * itself.
     */
    private String labelFor(String internalName) {
        if (internalName == null) return "";
        String l = parcoursLabels.get(internalName);
        return (l != null && !l.isEmpty()) ? l : internalName;
    }

    /**
     * Keeps only the first word after turning underscores into spaces: "grand_saut_final" gives
     * "grand", and a first word longer than 8 characters such as "montagnes" becomes "montagn"
     * plus an ellipsis.
     */
    private String shortName(String name) {
        if (name == null) return "?";
        String[] parts = name.replace("_", " ").split(" ");
        String first = parts[0];
        return first.length() > 8 ? first.substring(0, 7) + "\u2026" : first;
    }

    // ── Input ─────────────────────────────────────────────────────────────────

    @Override
    public boolean method_25402(double mx, double my, int button) {
        // Recomputes the same panel position as method_25394, since no geometry is stored between
        // frames.
        int px = (field_22789 - PANEL_W) / 2;
        int py = (field_22790 - PANEL_H) / 2;

        // Same rectangle as the back label's hover test in method_25394.
        if (mx >= px + PANEL_W - 68 && mx <= px + PANEL_W - 12 && my >= py + 8 && my <= py + 22) {
            playClick();
            if (field_22787 != null) field_22787.method_1507(parentScreen);
            return true;
        }

        int tabY = py + 40;
        // Mirrors the tab geometry of renderTabs, including the cap of 6 tabs, so a click always
        // selects the tab drawn under the cursor.
        int total = 1 + parcoursList.size();
        int tabW  = (PANEL_W - 16) / Math.min(total, 6);
        for (int i = 0; i < Math.min(total, 6); i++) {
            int tx = px + 8 + i * tabW;
            if (mx >= tx && mx < tx + tabW - 2 && my >= tabY && my < tabY + TAB_H) {
                selectedTab  = i;
                scrollOffset = 0;
                playClick();
                return true;
            }
        }
        // Clicks outside the back button and the tabs go to the superclass.
        return super.method_25402(mx, my, button);
    }

    @Override
    public boolean method_25401(double mx, double my, double hS, double vS) {
        // Each wheel step of 1.0 moves 12 pixels; only the 0 bound is applied here, and
        // renderEntries clamps the upper bound on the next draw.
        scrollOffset = Math.max(0, scrollOffset - (int)(vS * 12));
        return true;
    }

    /**
     * Does nothing when field_22787 is null.
     */
    private void playClick() {
        if (field_22787 != null)
            field_22787.method_1483().method_4873(class_1109.method_47978((class_6880) class_3417.field_15015, 1.0f));
    }

    public boolean method_25421()                  { return false; }
    @Override public boolean method_25422()        { return true;  }
    /**
     * Closing this way returns to parentScreen, the same as the back button.
     */
    @Override public void method_25419()           { if (field_22787 != null) field_22787.method_1507(parentScreen); }
    /**
     * Empty override, so LeagueUI.scrim in method_25394 is the only backdrop this class draws.
     */
    @Override public void method_25420(class_332 ctx, int mx, int my, float d) {}
}
