/*
 * Shows the most recent Pokévent admin log entries and offers buttons to open the console screen
 * or close this one. The logs are fetched over HTTP from the resolved backend on every init and
 * again whenever onLogPushed is called. The reply is parsed on the HTTP completion thread, and its
 * results are then handed to the client thread as one swap of logLines and status. Rendering only
 * reads those two fields, so it needs no locking.
 */
package net.velneza.pokevent;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import net.minecraft.class_2561;
import net.minecraft.class_310;
import net.minecraft.class_332;
import net.minecraft.class_4185;
import net.minecraft.class_437;
import net.velneza.config.VelneZaConfig;
import net.velneza.util.SharedHttpClient;
import net.velneza.util.VelneZaHttpRequests;

import java.net.URI;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.util.ArrayList;
import java.util.List;

/**
 * Pokévent staff dashboard: the latest admin log lines, refreshed when the server pushes one
 * (POKEVENT_LOG_PUSH), and the way to the administration console.
 */
public class PokeventAdminMenuScreen extends class_437 {
    /**
     * Only the tail of the log array is kept: with 30 entries the loop starts at index 18 and
     * keeps entries 18 through 29.
     */
    private static final int MAX_LINES = 12;
    /**
     * Replaced as a whole and never mutated, starting as an empty immutable list, so the screen
     * shows the placeholder until the first reply arrives.
     */
    private List<String> logLines = List.of();
    /**
     * An empty status means the last fetch succeeded; a non-empty one takes the place of the
     * placeholder line.
     */
    private String status = "";

    public PokeventAdminMenuScreen() {
        super(class_2561.method_43470("Tableau de bord Pokévent"));
    }

    @Override
    protected void method_25426() {
        // The two 100-pixel buttons sit at cx-102 and cx+2, leaving a 4-pixel gap around the
        // centre, 30 pixels above the bottom edge.
        int cx = this.field_22789 / 2;
        this.method_37063(class_4185.method_46430(class_2561.method_43470("Console"), b -> field_22787.method_1507(new PokeventAdminScreen()))
                .method_46434(cx - 102, this.field_22790 - 30, 100, 20).method_46431());
        this.method_37063(class_4185.method_46430(class_2561.method_43470("Fermer"), b -> method_25419())
                .method_46434(cx + 2, this.field_22790 - 30, 100, 20).method_46431());
        fetchLogs();
    }

    /** Called on the client thread when the server announces a new log line. */
    public void onLogPushed() {
        fetchLogs();
    }

    private void fetchLogs() {
        String baseUrl = VelneZaConfig.getResolvedBackendUrl();
        // Drops one trailing slash so that a base URL ending in "/" does not produce "//api/..."
        // when the path is appended.
        if (baseUrl.endsWith("/")) baseUrl = baseUrl.substring(0, baseUrl.length() - 1);
        HttpRequest request = VelneZaHttpRequests.newBuilder()
                .uri(URI.create(baseUrl + "/api/pokevent/admin/logs"))
                .header("x-lw-admin-secret", VelneZaConfig.getPokeventAdminToken())
                .GET().build();
        // Captured before the async call so the callback, which runs off the client thread, can
        // post its results back through mc.execute.
        class_310 mc = class_310.method_1551();
        SharedHttpClient.INSTANCE.sendAsync(request, HttpResponse.BodyHandlers.ofString()).whenComplete((response, failure) -> {
            List<String> lines = new ArrayList<>();
            String error = "";
            try {
                // Rethrowing the transport failure lets one catch block turn network errors,
                // non-200 codes and parse errors into the same status line.
                if (failure != null) throw failure;
                if (response.statusCode() != 200) throw new IllegalStateException("HTTP " + response.statusCode());
                JsonElement root = JsonParser.parseString(response.body());
                // Both a bare JSON array and an object holding a "logs" array are accepted; an
                // object without "logs" gives no lines and no error, while a root that is neither
                // ends in the catch.
                JsonArray logs = root.isJsonArray() ? root.getAsJsonArray()
                        : root.getAsJsonObject().has("logs") ? root.getAsJsonObject().getAsJsonArray("logs") : new JsonArray();
                for (int i = Math.max(0, logs.size() - MAX_LINES); i < logs.size(); i++) lines.add(line(logs.get(i)));
            } catch (Throwable e) {
                error = "§cLogs indisponibles : " + e.getMessage();
            }
            String finalError = error;
            // Both fields are assigned together on the client thread, so a frame never sees new
            // lines paired with an old status.
            mc.execute(() -> { logLines = lines; status = finalError; });
        });
    }

    private static String line(JsonElement entry) {
        // Non-object entries are shown as their plain string; an array entry makes getAsString
        // throw, which the caller's catch reports.
        if (!entry.isJsonObject()) return "§f" + entry.getAsString();
        JsonObject o = entry.getAsJsonObject();
        // A missing or JSON-null admin shows as "?" and a missing action as empty text, so a
        // sparse entry still renders.
        String admin = o.has("admin") && !o.get("admin").isJsonNull() ? o.get("admin").getAsString() : "?";
        String action = o.has("action") && !o.get("action").isJsonNull() ? o.get("action").getAsString() : "";
        return "§b" + admin + " §7: §f" + action;
    }

    @Override
    public void method_25394(class_332 ctx, int mouseX, int mouseY, float delta) {
        super.method_25394(ctx, mouseX, mouseY, delta);
        // Text starts 150 pixels left of centre, under the title drawn at y 14.
        int x = this.field_22789 / 2 - 150;
        ctx.method_27534(this.field_22793, this.field_22785, this.field_22789 / 2, 14, 0xFFFFD700);
        int y = 34;
        // Lines start at y 34 and step 12 pixels, so the maximum of 12 lines ends near y 166.
        if (!status.isEmpty()) ctx.method_25303(this.field_22793, status, x, y, 0xFFFFFFFF);
        else if (logLines.isEmpty()) ctx.method_25303(this.field_22793, "§7Aucune action enregistrée.", x, y, 0xFFFFFFFF);
        for (String l : logLines) {
            ctx.method_25303(this.field_22793, l, x, y, 0xFFFFFFFF);
            y += 12;
        }
    }

    @Override
    public boolean method_25421() {
        return false;
    }
}
