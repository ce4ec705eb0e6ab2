/*
 * Shows a two-panel admin screen for item spawn points: the left side lists spawns loaded from the
 * backend, filtered by POI, and the right side shows the spawn closest to the player plus counts.
 * Opening the screen triggers an asynchronous GET whose parsed result replaces both `spawnEntries`
 * and the shared `PokeventState.itemSpawnPoints` together. Deleting sends a signed POST and, on
 * success, triggers a fresh fetch. The drawing method and the click handler each recompute the
 * same layout from the frame constants and the same filtered list, so hit boxes line up with what
 * was drawn.
 */
package net.velneza.pokevent;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CompletableFuture;

import net.velneza.config.VelneZaConfig;
import net.velneza.util.HttpExecutor;
import net.velneza.util.SharedHttpClient;

/**
 * All mutable fields are read and written by the drawing, click and scroll methods and by the
 * `execute` callbacks, never directly by the HTTP worker thread.
 */
public class PokeventChestToolScreen extends net.minecraft.class_437 {

    /**
     * The frame is centred on screen; the left list runs to x offset 186, and a vertical separator
     * sits at 190.
     */
    private static final int FRAME_W       = 380;
    private static final int FRAME_H       = 250;
    private static final int ROW_H         = 13;
    /**
     * With `ROW_H` 13 this gives a list area of 16 * 13 = 208 pixels, which the scrollbar math
     * uses as its track height.
     */
    private static final int MAX_VISIBLE   = 16;

    private static final HttpClient HTTP_CLIENT = SharedHttpClient.INSTANCE;

    /**
     * Replaced wholesale by `fetchSpawns`, never edited in place. With the "All" filter,
     * `getFilteredEntries` returns this same list, so callers must not mutate it.
     */
    private List<SpawnEntry> spawnEntries = new ArrayList<>();
    /**
     * Index of the first visible row in the filtered list, clamped in the scroll handler to
     * 0..size-16, and reset when the filter changes.
     */
    private int scrollOffset = 0;
    private String statusMessage = null;
    private long statusTime = 0;
    /**
     * "All" means no filter; any other value is compared case-insensitively against `poiName`.
     */
    private String selectedPoiFilter = "All";
    private boolean poiDropdownOpen = false;
    /**
     * First visible row of the POI dropdown. It is not reset when a selection is made.
     */
    private int poiDropdownScrollOffset = 0;

    /**
     * `poiName` is never null after parsing, because missing or null JSON values become "". `type`
     * defaults to "item" in the same way.
     */
    private static class SpawnEntry {
        String id;
        String poiName;
        double x, y, z;
        String type;
    }

    public PokeventChestToolScreen() {
        super(net.minecraft.class_2561.method_43470("Chest Spawn Manager"));
    }

    @Override
    protected void method_25426() {
        super.method_25426();
        // Each time this method runs, the list is reloaded from the backend.
        fetchSpawns();
    }

    /**
     * Parsing fails as a whole if any element lacks `id`, `x`, `y` or `z`, or is not an object.
     * The exception is logged and the previous list stays in place.
     */
    private void fetchSpawns() {
        VelneZaConfig cfg = VelneZaConfig.get();
        String baseUrl = cfg.backendUrl;
        // An empty or missing config value falls back to a fixed default URL.
        if (baseUrl == null || baseUrl.isEmpty()) baseUrl = "https://api.backend.example";
        // Only one trailing slash is removed, so that appending a path starting with "/" does not
        // double it.
        if (baseUrl.endsWith("/")) baseUrl = baseUrl.substring(0, baseUrl.length() - 1);
        
        final String finalUrl = baseUrl + "/api/pokevent/admin/poi/item-spawns";

        CompletableFuture.runAsync(() -> {
            try {
                HttpRequest req = net.velneza.util.VelneZaHttpRequests.newBuilder()
                        .uri(URI.create(finalUrl))
                        .header("x-lw-admin-secret", VelneZaConfig.getPokeventAdminToken())
                        .GET().build();

                HttpResponse<String> resp = HTTP_CLIENT.send(req, HttpResponse.BodyHandlers.ofString());
                // Any status other than 200 is ignored silently: nothing is logged and no status
                // message is shown.
                if (resp.statusCode() == 200) {
                    JsonArray arr = JsonParser.parseString(resp.body()).getAsJsonArray();
                    List<SpawnEntry> loaded = new ArrayList<>();
                    List<net.velneza.pokevent.PokeventState.ItemSpawnData> stateList = new ArrayList<>();
                    for (int i = 0; i < arr.size(); i++) {
                        JsonObject obj = arr.get(i).getAsJsonObject();
                        SpawnEntry e = new SpawnEntry();
                        e.id = obj.get("id").getAsString();
                        // A missing name and an explicit JSON null both become "", which keeps the
                        // comparator at the sort below free of nulls.
                        e.poiName = obj.has("poi_name") && !obj.get("poi_name").isJsonNull() ? obj.get("poi_name").getAsString() : "";
                        e.x = obj.get("x").getAsDouble();
                        e.y = obj.get("y").getAsDouble();
                        e.z = obj.get("z").getAsDouble();
                        // Any type other than "vault" or "pc" is shown and counted as an item, so
                        // the default "item" falls into that bucket.
                        e.type = obj.has("type") && !obj.get("type").isJsonNull() ? obj.get("type").getAsString() : "item";
                        loaded.add(e);

                        // The shared state list keeps the response order, not the sorted order
                        // used for display.
                        stateList.add(new net.velneza.pokevent.PokeventState.ItemSpawnData(e.id, e.poiName, e.x, e.y, e.z));
                    }

                    // Sort by POI name, then by x
                    loaded.sort(java.util.Comparator.comparing((SpawnEntry a) -> a.poiName).thenComparingDouble(a -> a.x));

                    // Both lists are swapped inside one `execute` callback, after the whole
                    // response has been parsed, so readers never see a half-built list.
                    net.minecraft.class_310.method_1551().execute(() -> {
                        this.spawnEntries = loaded;
                        net.velneza.pokevent.PokeventState.itemSpawnPoints.clear();
                        net.velneza.pokevent.PokeventState.itemSpawnPoints.addAll(stateList);
                    });
                }
            } catch (Exception e) {
                net.velneza.util.VelneZaDiagnostics.error("[ChestTool] Failed to fetch spawns: " + e.getMessage());
            }
        }, HttpExecutor.INSTANCE);
    }

    /**
     * Needs the local player for its uuid and returns without feedback when there is none. The
     * request and the follow-up refresh run asynchronously.
     */
    private void deleteSpawn(String id) {
        net.minecraft.class_310 mc = net.minecraft.class_310.method_1551();
        if (mc.field_1724 == null) return;
        // The uuid string loses its dashes and is lowercased before signing, for example "AB-CD"
        // becomes "abcd".
        String uuid = mc.field_1724.method_5845().replace("-", "").toLowerCase();

        JsonObject checkData = new JsonObject();
        checkData.addProperty("uuid", uuid);
        checkData.addProperty("id", id);

        String secret = net.velneza.client.phone.PhoneDataManager.getState().securitySecret;
        // When the secret from `PhoneDataManager` is null, empty or the literal "security-secret",
        // a fixed value from the code is used instead.
        if (secret == null || secret.isEmpty() || "security-secret".equals(secret)) {
            secret = "<HMAC_SECRET>";
        }
        // The signature covers a JSON object holding only `uuid` and `id`. The request body below
        // repeats those two fields and adds `signature`.
        String sig = PokeventCrypto.calculateHMAC(checkData, secret);

        JsonObject body = new JsonObject();
        body.addProperty("uuid", uuid);
        body.addProperty("id", id);
        body.addProperty("signature", sig);

        VelneZaConfig cfg = VelneZaConfig.get();
        String baseUrl = cfg.backendUrl;
        if (baseUrl == null || baseUrl.isEmpty()) baseUrl = "https://api.backend.example";
        if (baseUrl.endsWith("/")) baseUrl = baseUrl.substring(0, baseUrl.length() - 1);
        
        final String finalUrl = baseUrl + "/api/pokevent/admin/poi/item-spawns/remove";

        CompletableFuture.runAsync(() -> {
            try {
                HttpRequest req = net.velneza.util.VelneZaHttpRequests.newBuilder()
                        .uri(URI.create(finalUrl))
                        .header("Content-Type", "application/json")
                        .POST(HttpRequest.BodyPublishers.ofString(body.toString())).build();

                HttpResponse<String> resp = HTTP_CLIENT.send(req, HttpResponse.BodyHandlers.ofString());
                net.minecraft.class_310 mcThread = net.minecraft.class_310.method_1551();
                // Only a 200 status counts as success; on success the status is set, the action is
                // logged and the list is re-fetched, all inside the `execute` callback.
                if (resp.statusCode() == 200) {
                    mcThread.execute(() -> {
                        showStatus("§2✓ Spawn supprimé !");
                        PokeventCommands.logAdminAction("Deleted item spawn via Chest Tool: " + id);
                        fetchSpawns();
                    });
                } else {
                    // A non-200 body is expected to be a JSON object. If it is not, parsing throws
                    // and the user sees the "Réseau:" message from the catch block instead.
                    JsonObject err = JsonParser.parseString(resp.body()).getAsJsonObject();
                    // When there is no `error` field, the status code is shown, for example
                    // "Statut 404".
                    String errStr = err.has("error") ? err.get("error").getAsString() : "Statut " + resp.statusCode();
                    mcThread.execute(() -> showStatus("§cErreur: " + errStr));
                }
            } catch (Exception ex) {
                net.minecraft.class_310.method_1551().execute(() -> showStatus("§cRéseau: " + ex.getMessage()));
            }
        }, HttpExecutor.INSTANCE);
    }

    /**
     * Coordinates are cast to int, which truncates toward zero, so -3.7 becomes -3 rather than -4.
     */
    private void teleportTo(double x, double y, double z) {
        net.minecraft.class_310 mc = net.minecraft.class_310.method_1551();
        // If the player or `field_3944` is null, nothing is sent and no status appears.
        if (mc.field_1724 != null && mc.field_1724.field_3944 != null) {
            // Use server command
            mc.field_1724.field_3944.method_45731("pokevent admin tp " + (int)x + " " + (int)y + " " + (int)z);
            showStatus("§6📍 TP → §f" + (int)x + ", " + (int)y + ", " + (int)z);
        }
    }

    /**
     * The message stays visible for 3000 ms after this timestamp; see the check in the drawing
     * method.
     */
    private void showStatus(String msg) {
        this.statusMessage = msg;
        this.statusTime = System.currentTimeMillis();
    }

    @Override
    public void method_25420(net.minecraft.class_332 ctx, int mouseX, int mouseY, float delta) {}

    @Override
    public void method_25394(net.minecraft.class_332 context, int mouseX, int mouseY, float delta) {
        super.method_25394(context, mouseX, mouseY, delta);

        // The frame is centred; for example, a width of 854 gives cx 427 and fx = 427 - 190 = 237.
        int cx = this.field_22789 / 2;
        int cy = this.field_22790 / 2;
        int fx = cx - FRAME_W / 2;
        int fy = cy - FRAME_H / 2;

        // Main panel
        context.method_25294(fx, fy, fx + FRAME_W, fy + FRAME_H, 0xDD101020);
        context.method_25294(fx, fy, fx + FRAME_W, fy + 1, 0xFF44AACC);
        context.method_25294(fx, fy + FRAME_H - 1, fx + FRAME_W, fy + FRAME_H, 0xFF44AACC);
        context.method_25294(fx, fy, fx + 1, fy + FRAME_H, 0xFF44AACC);
        context.method_25294(fx + FRAME_W - 1, fy, fx + FRAME_W, fy + FRAME_H, 0xFF44AACC);

        // Header
        context.method_25294(fx + 1, fy + 1, fx + FRAME_W - 1, fy + 18, 0xFF1A2A3A);
        context.method_51433(this.field_22793, "§6⛏ §bChest Spawn Manager", fx + 8, fy + 5, 0xFFFFFF, true);
        context.method_51433(this.field_22793, "§7Total: §f" + spawnEntries.size(), fx + FRAME_W - 80, fy + 5, 0xFFFFFF, true);

        // Separator
        context.method_25294(fx + 190, fy + 18, fx + 191, fy + FRAME_H - 1, 0xFF44AACC);

        // Left panel: Spawn list
        int leftX = fx + 4;
        int topY = fy + 22;

        context.method_51433(this.field_22793, "§e§l📦 Spawns", leftX, topY, 0xFFFFFF, true);

        // POI Filter Dropdown Button
        int filterBtnX = fx + 75; int filterBtnY = topY - 2;
        int filterBtnW = 110; int filterBtnH = 11;
        // Hover edges are inclusive on both sides, which matches the click test in `method_25402`.
        boolean filterHovered = mouseX >= filterBtnX && mouseX <= filterBtnX + filterBtnW && mouseY >= filterBtnY && mouseY <= filterBtnY + filterBtnH;
        context.method_25294(filterBtnX, filterBtnY, filterBtnX + filterBtnW, filterBtnY + filterBtnH, filterHovered ? 0x60FFFFFF : 0x30FFFFFF);
        context.method_49601(filterBtnX, filterBtnY, filterBtnW, filterBtnH, 0xFF44AACC);
        String filterText = "§7Filtre: §f" + truncate(selectedPoiFilter, 10);
        context.method_51433(this.field_22793, filterText, filterBtnX + 4, filterBtnY + 2, 0xFFFFFF, false);

        int listY = topY + 12;

        // Filtering runs again on every frame, and the click handler repeats it, so both see the
        // same rows as long as the data and the filter are unchanged in between.
        List<SpawnEntry> filtered = getFilteredEntries();

        // Draws at most `MAX_VISIBLE` rows, starting at `scrollOffset`.
        for (int i = scrollOffset; i < filtered.size() && (i - scrollOffset) < MAX_VISIBLE; i++) {
            SpawnEntry e = filtered.get(i);
            int py = listY + (i - scrollOffset) * ROW_H;
            // With the current constants the last row ends at fy+242, inside the fy+246 limit, so
            // this break only takes effect if the sizes change.
            if (py + ROW_H > fy + FRAME_H - 4) break;

            boolean hovered = mouseX >= leftX && mouseX <= fx + 186 && mouseY >= py && mouseY <= py + ROW_H - 1;
            int rowBg = hovered ? 0x40FFFFFF : 0x20FFFFFF;
            context.method_25294(leftX, py, fx + 186, py + ROW_H - 1, rowBg);

            // The short tags here match the long forms in the right panel: vault [V], pc [P],
            // anything else [I].
            String typeIcon = "vault".equals(e.type) ? "§d[V]" : ("pc".equals(e.type) ? "§a[P]" : "§f[I]");
            String poiLabel = e.poiName.isEmpty() ? "§8---" : "§7" + truncate(e.poiName, 8);
            String coords   = "§f" + (int)e.x + "," + (int)e.y + "," + (int)e.z;

            context.method_51433(this.field_22793, typeIcon + " " + poiLabel, leftX + 2, py + 2, 0xFFFFFF, false);
            context.method_51433(this.field_22793, coords, leftX + 80, py + 2, 0xFFFFFF, false);

            // TP button
            int tpBtnX = fx + 152;
            boolean tpHov = mouseX >= tpBtnX && mouseX <= tpBtnX + 14 && mouseY >= py && mouseY <= py + ROW_H - 1;
            context.method_25294(tpBtnX, py, tpBtnX + 14, py + ROW_H - 1, tpHov ? 0x60FFAA00 : 0x30FFAA00);
            context.method_51433(this.field_22793, "§6📍", tpBtnX + 2, py + 2, 0xFFFFFF, false);

            // Delete button
            int delBtnX = fx + 170;
            boolean delHov = mouseX >= delBtnX && mouseX <= delBtnX + 14 && mouseY >= py && mouseY <= py + ROW_H - 1;
            context.method_25294(delBtnX, py, delBtnX + 14, py + ROW_H - 1, delHov ? 0x60FF4444 : 0x30FF4444);
            context.method_51433(this.field_22793, "§c✕", delBtnX + 3, py + 2, 0xFFFFFF, false);
        }

        // Scrollbar
        if (filtered.size() > MAX_VISIBLE) {
            int sbX = fx + 186;
            // The thumb height scales with the visible share; for example, 40 entries give 16/40 *
            // 208 = 83 px, and the thumb starts at offset/40 * 208, which is 52 px for an offset
            // of 10.
            int sbH = (int)((float)MAX_VISIBLE / filtered.size() * (MAX_VISIBLE * ROW_H));
            int sbY = listY + (int)((float)scrollOffset / filtered.size() * (MAX_VISIBLE * ROW_H));
            // A minimum height of 8 px keeps the thumb visible for large lists; for example, 500
            // entries would give only 6 px.
            context.method_25294(sbX, sbY, sbX + 3, sbY + Math.max(sbH, 8), 0x80FFFFFF);
        }

        // Right panel: Nearest spawn info
        int rightX = fx + 196;
        int rightTopY = fy + 22;
        context.method_51433(this.field_22793, "§e§l🎯 Spawn le plus proche", rightX, rightTopY, 0xFFFFFF, true);

        net.minecraft.class_310 mc = net.minecraft.class_310.method_1551();
        int playerInfoY = rightTopY + 16;

        // Find nearest spawn
        SpawnEntry nearest = null;
        double nearestDist = Double.MAX_VALUE;
        if (mc.field_1724 != null) {
            for (SpawnEntry e : filtered) {
                double dx = mc.field_1724.method_23317() - e.x;
                double dy = mc.field_1724.method_23318() - e.y;
                double dz = mc.field_1724.method_23321() - e.z;
                double dist = Math.sqrt(dx*dx + dy*dy + dz*dz);
                if (dist < nearestDist) { nearestDist = dist; nearest = e; }
            }
        }

        // `nearest` is null when there is no player or the filtered list is empty; in both cases
        // the empty-POI text is shown.
        if (nearest != null) {
            context.method_25294(rightX, playerInfoY, fx + FRAME_W - 4, playerInfoY + 70, 0x30FFFFFF);
            context.method_25294(rightX, playerInfoY, fx + FRAME_W - 4, playerInfoY + 1, 0xFF44AACC);
            String typeIcon = "vault".equals(nearest.type) ? "§d[Vault]" : ("pc".equals(nearest.type) ? "§a[PC]" : "§f[Item]");
            context.method_51433(this.field_22793, typeIcon + " §b" + nearest.id, rightX + 4, playerInfoY + 4, 0xFFFFFF, false);
            context.method_51433(this.field_22793, "§7POI: §f" + (nearest.poiName.isEmpty() ? "§8Aucun" : nearest.poiName), rightX + 4, playerInfoY + 16, 0xFFFFFF, false);
            context.method_51433(this.field_22793, "§7Pos: §f" + (int)nearest.x + ", " + (int)nearest.y + ", " + (int)nearest.z, rightX + 4, playerInfoY + 28, 0xFFFFFF, false);
            context.method_51433(this.field_22793, "§7Dist: §e" + (int)nearestDist + " blocs", rightX + 4, playerInfoY + 40, 0xFFFFFF, false);

            // TP Button
            int tpY2X = rightX + 4, tpY2Y = playerInfoY + 54;
            boolean tpY2Hov = mouseX >= tpY2X && mouseX <= tpY2X + 60 && mouseY >= tpY2Y && mouseY <= tpY2Y + 12;
            context.method_25294(tpY2X, tpY2Y, tpY2X + 60, tpY2Y + 12, tpY2Hov ? 0x80FFAA00 : 0x40FFAA00);
            context.method_51433(this.field_22793, "§6📍 TP", tpY2X + 8, tpY2Y + 2, 0xFFFFFF, false);

            // Delete
            int delX = rightX + 70;
            boolean delHov2 = mouseX >= delX && mouseX <= delX + 80 && mouseY >= tpY2Y && mouseY <= tpY2Y + 12;
            context.method_25294(delX, tpY2Y, delX + 80, tpY2Y + 12, delHov2 ? 0x80FF4444 : 0x40FF4444);
            context.method_51433(this.field_22793, "§c🗑 Supprimer", delX + 4, tpY2Y + 2, 0xFFFFFF, false);
        } else {
            context.method_51433(this.field_22793, "§8Aucun spawn dans ce POI.", rightX + 4, playerInfoY + 4, 0x888888, false);
        }

        // Statistics section
        int statsY = playerInfoY + 80;
        context.method_25294(rightX, statsY, fx + FRAME_W - 4, statsY + 1, 0xFF44AACC);
        String statsHeader = "All".equals(selectedPoiFilter) ? "§e§l📊 Statistiques Globales" : "§e§l📊 Stats POI: " + truncate(selectedPoiFilter, 12);
        context.method_51433(this.field_22793, statsHeader, rightX, statsY + 4, 0xFFFFFF, true);
        
        int items = 0, vaults = 0, pcs = 0;
        Set<String> uniquePois = new HashSet<>();
        // With "All" this uses the full list; otherwise it filters again, giving the same rows as
        // `filtered`.
        List<SpawnEntry> statsSet = "All".equals(selectedPoiFilter) ? spawnEntries : getFilteredEntries();
        for (SpawnEntry e : statsSet) {
            if ("vault".equals(e.type)) vaults++;
            else if ("pc".equals(e.type)) pcs++;
            else items++;
            // Distinct POIs are counted by exact string, so "Beach" and "beach" count as two,
            // although the filter treats them as one.
            if (e.poiName != null && !e.poiName.isEmpty()) uniquePois.add(e.poiName);
        }
        context.method_51433(this.field_22793, "§7Items: §f" + items + "  §7Vaults: §d" + vaults + "  §7PCs: §a" + pcs, rightX + 4, statsY + 18, 0xFFFFFF, false);
        if ("All".equals(selectedPoiFilter)) {
            context.method_51433(this.field_22793, "§7POIs couverts: §f" + uniquePois.size(), rightX + 4, statsY + 30, 0xFFFFFF, false);
        } else {
            context.method_51433(this.field_22793, "§7Total Spawns POI: §f" + statsSet.size(), rightX + 4, statsY + 30, 0xFFFFFF, false);
        }
        context.method_51433(this.field_22793, "§7Total global: §f" + spawnEntries.size(), rightX + 4, statsY + 42, 0xFFFFFF, false);

        // Instruction box
        int instrY = statsY + 60;
        context.method_25294(rightX, instrY, fx + FRAME_W - 4, instrY + 1, 0xFF44AACC);
        context.method_51433(this.field_22793, "§e§l📋 Raccourcis", rightX, instrY + 4, 0xFFFFFF, true);
        context.method_51433(this.field_22793, "§7Sneak + Clic Droit §8= §fNouveau spawn", rightX + 4, instrY + 18, 0xFFFFFF, false);
        context.method_51433(this.field_22793, "§7Clic Droit §8= §fOuvrir ce menu", rightX + 4, instrY + 30, 0xFFFFFF, false);

        // Status
        if (statusMessage != null && System.currentTimeMillis() - statusTime < 3000) {
            context.method_51433(this.field_22793, statusMessage, fx + 8, fy + FRAME_H - 12, 0xFFFFFF, true);
        }

        // Draw POI Dropdown Menu (on top of everything)
        if (poiDropdownOpen) {
            List<String> pois = getAvailablePois();
            int ddX = filterBtnX;
            int ddY = filterBtnY + filterBtnH;
            int ddW = filterBtnW;
            int ddRowH = 12;
            int ddMaxVisible = 8;
            // `getAvailablePois` always contains "All", so the dropdown is at least one 12 px row
            // tall, and at most 8 rows (96 px).
            int ddH = Math.min(pois.size(), ddMaxVisible) * ddRowH;

            context.method_25294(ddX, ddY, ddX + ddW, ddY + ddH, 0xF0050510);
            context.method_49601(ddX, ddY, ddW, ddH, 0xFF44AACC);

            for (int i = poiDropdownScrollOffset; i < pois.size() && (i - poiDropdownScrollOffset) < ddMaxVisible; i++) {
                String poi = pois.get(i);
                int rowY = ddY + (i - poiDropdownScrollOffset) * ddRowH;
                boolean rowHovered = mouseX >= ddX && mouseX <= ddX + ddW && mouseY >= rowY && mouseY <= rowY + ddRowH;
                
                context.method_25294(ddX + 1, rowY, ddX + ddW - 1, rowY + ddRowH, rowHovered ? 0x40FFFFFF : 0x00000000);
                
                // Show number of spawns in this POI next to the name
                int count = 0;
                // The count is the total number of entries for "All", or a case-insensitive name
                // match otherwise. For example, entries named "Beach" and "beach" both count under
                // either spelling.
                if (poi.equals("All")) {
                    count = spawnEntries.size();
                } else {
                    for (SpawnEntry e : spawnEntries) {
                        if (poi.equalsIgnoreCase(e.poiName)) count++;
                    }
                }
                String text = truncate(poi, 8) + " (" + count + ")";
                context.method_51433(this.field_22793, text, ddX + 4, rowY + 2, poi.equals(selectedPoiFilter) ? 0xFFFFAA00 : 0xFFFFFF, false);
            }
            
            if (pois.size() > ddMaxVisible) {
                int sbX = ddX + ddW - 3;
                // Same thumb math as the main list, but over `ddH`; for example, 16 POIs give 8/16
                // * 96 = 48 px.
                int sbH = (int)((float)ddMaxVisible / pois.size() * ddH);
                int sbY = ddY + (int)((float)poiDropdownScrollOffset / pois.size() * ddH);
                context.method_25294(sbX, sbY, sbX + 2, sbY + Math.max(sbH, 4), 0x80FFFFFF);
            }
        }
    }

    @Override
    public boolean method_25402(double mouseX, double mouseY, int button) {
        // Only button 0 is handled here; every other button goes straight to the superclass.
        if (button != 0) return super.method_25402(mouseX, mouseY, button);

        int cx = this.field_22789 / 2;
        int cy = this.field_22790 / 2;
        int fx = cx - FRAME_W / 2;
        int fy = cy - FRAME_H / 2;

        int leftX = fx + 4;
        int topY = fy + 22;
        int listY = topY + 12;

        // Handle POI Dropdown Menu clicks first (if open)
        if (poiDropdownOpen) {
            int filterBtnX = fx + 75;
            int filterBtnY = topY - 2;
            int filterBtnW = 110;
            int filterBtnH = 11;

            List<String> pois = getAvailablePois();
            int ddX = filterBtnX;
            int ddY = filterBtnY + filterBtnH;
            int ddRowH = 12;
            int ddMaxVisible = 8;
            int ddH = Math.min(pois.size(), ddMaxVisible) * ddRowH;
            int ddW = filterBtnW;

            if (mouseX >= ddX && mouseX <= ddX + ddW && mouseY >= ddY && mouseY <= ddY + ddH) {
                // Maps the click to a row; for example, 30 px below `ddY` gives row 30/12 = 2,
                // plus the dropdown scroll offset.
                int clickedIndex = poiDropdownScrollOffset + (int)((mouseY - ddY) / ddRowH);
                if (clickedIndex >= 0 && clickedIndex < pois.size()) {
                    selectedPoiFilter = pois.get(clickedIndex);
                    // The new filtered list may be shorter than the old offset, which would leave
                    // no rows visible.
                    scrollOffset = 0; // Reset list scroll
                    poiDropdownOpen = false;
                    playClickSound();
                    return true;
                }
            } else {
                // Clicked outside dropdown, close it
                poiDropdownOpen = false;
                // Don't return true yet to also allow clicking other things if they were under it
            }
        }

        // These values must match the filter button drawn in the drawing method.
        int filterBtnX = fx + 75;
        int filterBtnY = topY - 2;
        int filterBtnW = 110;
        int filterBtnH = 11;
        if (mouseX >= filterBtnX && mouseX <= filterBtnX + filterBtnW && mouseY >= filterBtnY && mouseY <= filterBtnY + filterBtnH) {
            poiDropdownOpen = !poiDropdownOpen;
            playClickSound();
            return true;
        }

        List<SpawnEntry> filtered = getFilteredEntries();

        // Rebuilds the row layout exactly as it is drawn, so each click hits the row the user saw
        // under the cursor.
        for (int i = scrollOffset; i < filtered.size() && (i - scrollOffset) < MAX_VISIBLE; i++) {
            SpawnEntry e = filtered.get(i);
            int py = listY + (i - scrollOffset) * ROW_H;
            if (py + ROW_H > fy + FRAME_H - 4) break;

            // TP button
            int tpBtnX = fx + 152;
            if (mouseX >= tpBtnX && mouseX <= tpBtnX + 14 && mouseY >= py && mouseY <= py + ROW_H - 1) {
                playClickSound();
                teleportTo(e.x, e.y, e.z);
                return true;
            }

            // Delete button
            int delBtnX = fx + 170;
            if (mouseX >= delBtnX && mouseX <= delBtnX + 14 && mouseY >= py && mouseY <= py + ROW_H - 1) {
                playClickSound();
                deleteSpawn(e.id);
                return true;
            }
        }

        // Check right panel buttons
        int rightX = fx + 196;
        int rightTopY = fy + 22;
        int playerInfoY = rightTopY + 16;

        // Repeats the nearest-spawn search from the drawing method so that the right-panel buttons
        // act on the entry that was displayed.
        net.minecraft.class_310 mc = net.minecraft.class_310.method_1551();
        SpawnEntry nearest = null;
        double nearestDist = Double.MAX_VALUE;
        if (mc.field_1724 != null) {
            for (SpawnEntry e : filtered) {
                double dx = mc.field_1724.method_23317() - e.x;
                double dy = mc.field_1724.method_23318() - e.y;
                double dz = mc.field_1724.method_23321() - e.z;
                double dist = Math.sqrt(dx*dx + dy*dy + dz*dz);
                if (dist < nearestDist) { nearestDist = dist; nearest = e; }
            }
        }

        if (nearest != null) {
            int tpX2 = rightX + 4, tpY2 = playerInfoY + 54;
            if (mouseX >= tpX2 && mouseX <= tpX2 + 60 && mouseY >= tpY2 && mouseY <= tpY2 + 12) {
                playClickSound();
                teleportTo(nearest.x, nearest.y, nearest.z);
                return true;
            }

            int delX = rightX + 70;
            if (mouseX >= delX && mouseX <= delX + 80 && mouseY >= tpY2 && mouseY <= tpY2 + 12) {
                playClickSound();
                deleteSpawn(nearest.id);
                return true;
            }
        }

        // Clicks that hit no control are passed to the superclass.
        return super.method_25402(mouseX, mouseY, button);
    }

    @Override
    public boolean method_25401(double mouseX, double mouseY, double horizontalAmount, double verticalAmount) {
        // While the dropdown is open, scrolling moves only the dropdown, and the event is always
        // consumed.
        if (poiDropdownOpen) {
            List<String> pois = getAvailablePois();
            int ddMaxVisible = 8;
            if (pois.size() > ddMaxVisible) {
                // A positive `verticalAmount` moves the view up. The cast truncates, so 0.5 has no
                // effect. For example, 12 POIs clamp the offset to the range 0..4.
                poiDropdownScrollOffset = Math.max(0, Math.min(pois.size() - ddMaxVisible, poiDropdownScrollOffset - (int) verticalAmount));
            }
            return true;
        }
        List<SpawnEntry> filtered = getFilteredEntries();
        if (filtered.size() > MAX_VISIBLE) {
            // For example, with 20 entries the offset stays within 0..4; lists of 16 or fewer
            // never scroll.
            scrollOffset = Math.max(0, Math.min(filtered.size() - MAX_VISIBLE, scrollOffset - (int) verticalAmount));
        }
        return true;
    }

    /**
     * Returns "All" first, then the distinct non-empty names sorted case-insensitively. For
     * example, "Beach", "arena" and "Beach" give [All, arena, Beach]. A POI literally named "All"
     * merges with the filter entry.
     */
    private List<String> getAvailablePois() {
        java.util.Set<String> uniquePois = new java.util.HashSet<>();
        uniquePois.add("All");
        for (SpawnEntry e : spawnEntries) {
            if (e.poiName != null && !e.poiName.isEmpty()) {
                uniquePois.add(e.poiName);
            }
        }
        java.util.List<String> list = new ArrayList<>(uniquePois);
        list.sort((a, b) -> {
            if (a.equals("All")) return -1;
            if (b.equals("All")) return 1;
            return a.compareToIgnoreCase(b);
        });
        return list;
    }

    /**
     * Case-insensitive match, so selecting "Beach" also includes entries named "beach". A selected
     * name that no longer exists yields an empty list.
     */
    private List<SpawnEntry> getFilteredEntries() {
        if ("All".equals(selectedPoiFilter)) {
            return spawnEntries;
        }
        List<SpawnEntry> filtered = new ArrayList<>();
        for (SpawnEntry e : spawnEntries) {
            if (selectedPoiFilter.equalsIgnoreCase(e.poiName)) {
                filtered.add(e);
            }
        }
        return filtered;
    }

    @Override
    public boolean method_25421() { return false; }

    /**
     * Plays nothing when there is no local player.
     */
    private void playClickSound() {
        net.minecraft.class_310 mc = net.minecraft.class_310.method_1551();
        if (mc.field_1724 != null) {
            mc.field_1724.method_5783(
                    net.minecraft.class_3417.field_15015.comp_349(), 0.5f, 1.0f);
        }
    }

    /**
     * Null gives ""; otherwise the first `max` characters are kept plus an ellipsis, for example
     * "Lighthouse" with a max of 8 becomes "Lighthou…".
     */
    private static String truncate(String s, int max) {
        if (s == null) return "";
        return s.length() <= max ? s : s.substring(0, max) + "…";
    }
}
