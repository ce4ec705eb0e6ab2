/*
 * Talks to the PokéMap backend over HTTP and caches a few answers for screens to read
 * synchronously. Every public call builds a JSON body, often from change() or here(), and passes
 * it to send. send adds the language, player and session headers, sends the request asynchronously
 * through the shared client, and turns the answer into either a parsed object or an error code.
 * When a client exists, it then runs one of the two callbacks on the client thread. The revision
 * field is shared state: successful answers and POKEMAP_REVISION social events update it, and
 * changes send it back as expected_revision. Load methods that cache store the answer before
 * calling back, so the getters already return it inside the callback.
 */
package net.velneza.pokemap;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;

import net.velneza.client.session.SessionManager;
import net.velneza.config.VelneZaConfig;
import net.velneza.items.ItemBackendClient;
import net.velneza.util.LanguageUtil;
import net.velneza.util.SharedHttpClient;
import net.velneza.util.VelneZaHttpRequests;
import net.minecraft.class_310;

/**
 * Client of the PokéMap backend ({@code /api/pokemap}): the player's homes, community home,
 * structure locations and marker warps, the Maps app's instances, snapshots, favourites, search and
 * waypoints, and the admin marker registry. Every callback runs on the client thread; failures
 * give the backend's error code ({@code pokemap_network_error} when there is none). Changes carry
 * the last map revision seen ({@code expected_revision}) and the player's position and instance.
 */
public final class PokeMapClient {
    /**
     * One shared instance reached through get(); its cached fields last until resetSession.
     */
    private static final PokeMapClient INSTANCE = new PokeMapClient();

    /** One map marker as the backend describes it; text fields are never null. */
    public record Marker(String id, String type, String name, String description, String address, String warp,
                         String category, String visibility, String structureKind, String instanceType,
                         int instanceNumber, String dimension, double x, double y, double z, String ownerUuid,
                         String ownerName, String communityId, String communityName, String communityTag,
                         String communityBanner, boolean official, String icon, String color, long revision,
                         String zoneDimension, double zoneMinX, double zoneMaxX, double zoneMinZ, double zoneMaxZ) {}

    /** A world instance the map can show. */
    public record Instance(String id, String category, String label, int number, String dimension, boolean enabled) {}

    /** The markers of one instance and dimension. */
    public record Snapshot(List<Marker> markers) {}

    /**
     * Copy-on-write, so the event loop iterates over a snapshot and a listener may detach itself
     * while it runs.
     */
    private final List<Runnable> revisionListeners = new CopyOnWriteArrayList<>();
    /**
     * Latest map revision seen; 0 until an answer or event carries one.
     */
    private volatile long revision;
    private volatile JsonObject lastMine;
    private volatile List<Instance> instances = List.of();
    private volatile List<Marker> adminMarkers = List.of();
    private volatile JsonObject adminHelpers;
    /**
     * Guarded by the synchronized addRevisionListener so the social-event handler is registered
     * only once; resetSession does not clear it.
     */
    private boolean listening;

    private PokeMapClient() {}

    public static PokeMapClient get() {
        return INSTANCE;
    }

    // ---- Player ----

    public void setHome(String name, Consumer<JsonObject> onSuccess, Consumer<String> onError) {
        // The body carries position, dimension and instance from here(), plus the name.
        JsonObject body = here();
        body.addProperty("name", name);
        send("POST", "/homes", body, onSuccess, onError);
    }

    public void removeHome(String name, Consumer<JsonObject> onSuccess, Consumer<String> onError) {
        // The name is percent-encoded into the path.
        send("DELETE", "/homes/" + enc(name), change(), onSuccess, onError);
    }

    public void setCommunityHome(Consumer<JsonObject> onSuccess, Consumer<String> onError) {
        send("POST", "/community-home", here(), onSuccess, onError);
    }

    public void removeCommunityHome(Consumer<JsonObject> onSuccess, Consumer<String> onError) {
        send("DELETE", "/community-home", change(), onSuccess, onError);
    }

    public void setStructure(String arenaId, Consumer<JsonObject> onSuccess, Consumer<String> onError) {
        send("POST", "/structures/" + enc(arenaId), here(), onSuccess, onError);
    }

    public void removeStructure(String arenaId, Consumer<JsonObject> onSuccess, Consumer<String> onError) {
        send("DELETE", "/structures/" + enc(arenaId), change(), onSuccess, onError);
    }

    /** Links a warp to one of the player's markers; an empty warp removes the link. */
    public void setMarkerWarp(String markerId, String warp, Consumer<JsonObject> onSuccess, Consumer<String> onError) {
        JsonObject body = change();
        // Null is sent as "" and so also removes the link.
        body.addProperty("warp", warp == null ? "" : warp);
        send("PUT", "/markers/" + enc(markerId) + "/warp", body, onSuccess, onError);
    }

    /** The player's own markers, structures and the markers they may manage; kept for {@link #lastMine()}. */
    public void loadMine(Consumer<JsonObject> onSuccess, Consumer<String> onError) {
        send("GET", "/mine", null, json -> {
            // Cached before the callback, so lastMine() inside it already returns this answer.
            lastMine = json;
            onSuccess.accept(json);
        }, onError);
    }

    public JsonObject lastMine() {
        return lastMine;
    }

    // ---- Maps app ----

    /** Runs the listener on each POKEMAP_REVISION event from the backend. */
    public synchronized void addRevisionListener(Runnable listener) {
        if (!listening) {
            listening = true;
            ItemBackendClient.get().onSocialEvent(event -> {
                if (!"POKEMAP_REVISION".equals(event.type)) return;
                // The revision is stored before the listeners run, so changes sent from a listener
                // carry the new value.
                if (event.payload != null && event.payload.has("revision")) revision = number(event.payload, "revision");
                for (Runnable r : revisionListeners) r.run();
            });
        }
        // A null listener only makes sure the handler is registered; a listener already present is
        // not added twice.
        if (listener != null && !revisionListeners.contains(listener)) revisionListeners.add(listener);
    }

    public void detachListener(Runnable listener) {
        revisionListeners.remove(listener);
    }

    /** The dimension the player is in, {@code minecraft:overworld} without a world. */
    public String currentDimension() {
        class_310 client = class_310.method_1551();
        if (client == null || client.field_1687 == null) return "minecraft:overworld";
        // Otherwise the id of the current world, as text.
        return client.field_1687.method_27983().method_29177().toString();
    }

    public void loadInstances(Consumer<List<Instance>> onSuccess, Consumer<String> onError) {
        send("GET", "/instances", null, json -> {
            List<Instance> list = new ArrayList<>();
            for (JsonElement e : array(json, "instances")) {
                if (!e.isJsonObject()) continue;
                JsonObject o = e.getAsJsonObject();
                // A missing enabled flag counts as enabled; number is narrowed from long to int.
                list.add(new Instance(text(o, "id"), text(o, "category"), text(o, "label"), (int) number(o, "number"),
                        text(o, "dimension"), !o.has("enabled") || bool(o, "enabled")));
            }
            // Immutable copy shared by the callback and instances().
            instances = List.copyOf(list);
            onSuccess.accept(instances);
        }, onError);
    }

    public List<Instance> instances() {
        return instances;
    }

    public void loadSnapshot(String instanceType, int instanceNumber, String dimension, Consumer<Snapshot> onSuccess, Consumer<String> onError) {
        // The path now holds "?", so send appends lang with "&".
        String query = "?instance_type=" + enc(instanceType) + "&instance_number=" + instanceNumber + "&dimension=" + enc(dimension);
        send("GET", "/snapshot" + query, null, json -> onSuccess.accept(new Snapshot(markers(json))), onError);
    }

    public void loadFavorites(Consumer<List<Marker>> onSuccess, Consumer<String> onError) {
        send("GET", "/favorites", null, json -> onSuccess.accept(markers(json)), onError);
    }

    public void setFavorite(String markerId, boolean add, Consumer<JsonObject> onSuccess, Consumer<String> onError) {
        // Unlike change(), this body carries no expected_revision.
        send(add ? "POST" : "DELETE", "/favorites/" + enc(markerId), new JsonObject(), onSuccess, onError);
    }

    public void searchMarkers(String query, Consumer<List<Marker>> onSuccess, Consumer<String> onError) {
        send("GET", "/search?q=" + enc(query), null, json -> onSuccess.accept(markers(json)), onError);
    }

    /** The marker placed for one structure or arena. */
    public void loadStructureMarker(String structureId, Consumer<Marker> onSuccess, Consumer<String> onError) {
        send("GET", "/structures/" + enc(structureId) + "/marker", null, json -> {
            // Accepts the marker either nested under "marker" or as the answer itself.
            JsonObject o = json.has("marker") && json.get("marker").isJsonObject() ? json.getAsJsonObject("marker") : json;
            // A blank id, as from an empty answer, reports pokemap_marker_not_found instead of a
            // success.
            if (text(o, "id").isBlank()) onError.accept("pokemap_marker_not_found");
            else onSuccess.accept(marker(o));
        }, onError);
    }

    /** A personal waypoint in the player's instance; icon pin|star|camp|loot, colour #RRGGBB. */
    public void setWaypoint(String name, double x, double y, double z, String icon, String colorHex,
                            Consumer<JsonObject> onSuccess, Consumer<String> onError) {
        // here() supplies the dimension and instance; the x, y and z set below replace the player
        // position it added, since addProperty overwrites an existing member.
        JsonObject body = here();
        body.addProperty("name", name);
        body.addProperty("x", x);
        body.addProperty("y", y);
        body.addProperty("z", z);
        body.addProperty("icon", icon);
        body.addProperty("color", colorHex);
        send("POST", "/waypoints", body, onSuccess, onError);
    }

    public void removeWaypoint(String name, Consumer<JsonObject> onSuccess, Consumer<String> onError) {
        send("DELETE", "/waypoints/" + enc(name), change(), onSuccess, onError);
    }

    /** Forgets what was cached for the last session (on disconnect). */
    public void resetSession() {
        // Listeners and the social-event registration stay; only the cached answers and the
        // revision are reset.
        revision = 0L;
        lastMine = null;
        instances = List.of();
        adminMarkers = List.of();
        adminHelpers = null;
    }

    // ---- Admin ----

    /** Markers of one type and instance category (empty = all); kept for {@link #adminMarkers()}. */
    public void loadAdminMarkers(String type, String instance, Consumer<JsonObject> onSuccess, Consumer<String> onError) {
        // enc turns a null into an empty parameter as well.
        String query = "?type=" + enc(type) + "&instance=" + enc(instance);
        send("GET", "/admin/markers" + query, null, json -> {
            // Stored before the callback, and only when the answer is a success.
            adminMarkers = markers(json);
            onSuccess.accept(json);
        }, onError);
    }

    public List<Marker> adminMarkers() {
        return adminMarkers;
    }

    /** Creates an official marker of a type (PLAYER, COMMUNITY, STRUCTURE) for a target at the admin's position. */
    public void createAdminMarker(String type, String target, Consumer<JsonObject> onSuccess, Consumer<String> onError) {
        JsonObject body = here();
        body.addProperty("type", type);
        body.addProperty("target", target);
        send("POST", "/admin/markers", body, onSuccess, onError);
    }

    /** Moves a marker to the admin's position. */
    public void moveAdminMarker(String id, Consumer<JsonObject> onSuccess, Consumer<String> onError) {
        send("POST", "/admin/markers/" + enc(id) + "/move", here(), onSuccess, onError);
    }

    public void editAdminMarker(String id, JsonObject changes, Consumer<JsonObject> onSuccess, Consumer<String> onError) {
        // The deep copy leaves the caller's object untouched when expected_revision is added; any
        // expected_revision already in changes is replaced by the held one.
        JsonObject body = changes == null ? new JsonObject() : changes.deepCopy();
        body.addProperty("expected_revision", revision);
        send("PATCH", "/admin/markers/" + enc(id), body, onSuccess, onError);
    }

    public void deleteAdminMarker(String id, Consumer<JsonObject> onSuccess, Consumer<String> onError) {
        send("DELETE", "/admin/markers/" + enc(id), change(), onSuccess, onError);
    }

    /** Locations still to complete ({@code locations[]}). */
    public void loadAdminQueue(Consumer<JsonObject> onSuccess, Consumer<String> onError) {
        send("GET", "/admin/queue", null, onSuccess, onError);
    }

    /** Players, communities and structures an admin marker can target; kept for {@link #adminHelpers()}. */
    public void loadAdminHelpers(Consumer<JsonObject> onSuccess, Consumer<String> onError) {
        send("GET", "/admin/helpers", null, json -> {
            adminHelpers = json;
            onSuccess.accept(json);
        }, onError);
    }

    public JsonObject adminHelpers() {
        return adminHelpers;
    }

    /** Removes Minecraft formatting codes ({@code §x}) and surrounding spaces; null gives "". */
    public static String cleanText(String value) {
        // "§.?" also removes a lone § at the end; for example, "§aHello §l" becomes "Hello".
        return value == null ? "" : value.replaceAll("§.?", "").trim();
    }

    // ---- Transport ----

    /** A change body with the revision it was made on. */
    private JsonObject change() {
        JsonObject body = new JsonObject();
        body.addProperty("expected_revision", revision);
        return body;
    }

    /** A change body with the player's position, dimension and instance. */
    private JsonObject here() {
        // Starts from change(), so every positional body also carries expected_revision.
        JsonObject body = change();
        class_310 client = class_310.method_1551();
        // Without a player the coordinates are left out, but the dimension and instance are still
        // sent.
        if (client != null && client.field_1724 != null) {
            body.addProperty("x", client.field_1724.method_23317());
            body.addProperty("y", client.field_1724.method_23318());
            body.addProperty("z", client.field_1724.method_23321());
        }
        body.addProperty("dimension", currentDimension());
        String type = SessionManager.getCurrentInstanceType();
        Integer number = SessionManager.getCurrentInstanceNumber();
        body.addProperty("instance_type", type == null ? "" : type);
        // Missing instance data is sent as "" and 0.
        body.addProperty("instance_number", number == null ? 0 : number);
        return body;
    }

    private void send(String method, String path, JsonObject body, Consumer<JsonObject> onSuccess, Consumer<String> onError) {
        String base = VelneZaConfig.getResolvedBackendUrl();
        // One trailing slash is removed so the joined path has no double slash.
        if (base.endsWith("/")) base = base.substring(0, base.length() - 1);
        String lang = LanguageUtil.isEnglish() ? "en" : "fr";
        HttpRequest.Builder builder = VelneZaHttpRequests.newBuilder()
                .uri(URI.create(base + "/api/pokemap" + path + (path.contains("?") ? "&" : "?") + "lang=" + lang))
                .timeout(Duration.ofSeconds(12))
                .header("Accept", "application/json")
                .header("Content-Type", "application/json")
                .header("X-Player-UUID", playerUuid());
        String key = SessionManager.getSessionKey();
        if (key != null && !key.isBlank()) builder.header("X-Session-Key", key);
        // Every request other than GET carries a JSON body, "{}" when body is null; GET sends
        // none.
        HttpRequest.BodyPublisher publisher = HttpRequest.BodyPublishers.ofString(body == null ? "{}" : body.toString(), StandardCharsets.UTF_8);
        if ("GET".equals(method)) builder.GET();
        else builder.method(method, publisher);
        SharedHttpClient.INSTANCE.sendAsync(builder.build(), HttpResponse.BodyHandlers.ofString()).whenComplete((response, error) -> {
            JsonObject parsed = new JsonObject();
            String code = null;
            // A transport failure, or no response at all, gives the generic code.
            if (error != null || response == null) {
                code = "pokemap_network_error";
            } else {
                // A body that is not a JSON object becomes an empty object, so a 2xx answer with
                // such a body still succeeds with {}.
                try { parsed = JsonParser.parseString(response.body()).getAsJsonObject(); } catch (Exception ignored) { parsed = new JsonObject(); }
                // A status outside 200-299 uses the body's error field or the generic code, so a
                // 404 with body {} reports pokemap_network_error. A success that carries a
                // revision updates the shared revision here, before any callback runs.
                if (response.statusCode() / 100 != 2) code = text(parsed, "error").isBlank() ? "pokemap_network_error" : text(parsed, "error");
                else if (parsed.has("revision")) revision = number(parsed, "revision");
            }
            // Copied into effectively final locals for the lambda below.
            JsonObject result = parsed;
            String failure = code;
            class_310 client = class_310.method_1551();
            // Without a client, neither callback runs.
            if (client != null) client.execute(() -> {
                if (failure != null) onError.accept(failure);
                else onSuccess.accept(result);
            });
        });
    }

    private static String playerUuid() {
        String authenticated = SessionManager.getAuthenticatedPlayerUuid();
        // The authenticated id takes precedence over the in-game player's; both are lower-cased
        // with the dashes removed.
        if (authenticated != null && !authenticated.isBlank()) return authenticated.replace("-", "").toLowerCase();
        class_310 client = class_310.method_1551();
        return client == null || client.field_1724 == null ? "" : client.field_1724.method_5845().replace("-", "").toLowerCase();
    }

    // ---- JSON ----

    private static List<Marker> markers(JsonObject json) {
        List<Marker> list = new ArrayList<>();
        // Entries that are not objects are skipped; the returned list is immutable.
        for (JsonElement e : array(json, "markers")) if (e.isJsonObject()) list.add(marker(e.getAsJsonObject()));
        return List.copyOf(list);
    }

    private static Marker marker(JsonObject o) {
        return new Marker(text(o, "id"), text(o, "type"), text(o, "name"), text(o, "description"), text(o, "address"),
                text(o, "warp"), text(o, "category"), text(o, "visibility"), text(o, "structure_kind"),
                text(o, "instance_type"), (int) number(o, "instance_number"), text(o, "dimension"),
                decimal(o, "x"), decimal(o, "y"), decimal(o, "z"), text(o, "owner_uuid"), text(o, "owner_name"),
                text(o, "community_id"), text(o, "community_name"), text(o, "community_tag"), text(o, "community_banner"),
                bool(o, "official"), text(o, "icon"), text(o, "color"), number(o, "revision"),
                text(o, "zone_dimension"), decimal(o, "zone_min_x"), decimal(o, "zone_max_x"),
                decimal(o, "zone_min_z"), decimal(o, "zone_max_z"));
    }

    private static JsonArray array(JsonObject o, String key) {
        return o != null && o.has(key) && o.get(key).isJsonArray() ? o.getAsJsonArray(key) : new JsonArray();
    }

    /** A string field, or the JSON text of a non-string value (a banner's pixel array); "" when absent. */
    private static String text(JsonObject o, String key) {
        if (o == null || !o.has(key) || o.get(key).isJsonNull()) return "";
        JsonElement e = o.get(key);
        // For example, an array value [1,2] comes back as the text [1,2].
        return e.isJsonPrimitive() ? e.getAsString() : e.toString();
    }

    private static double decimal(JsonObject o, String key) {
        // A missing key makes o.get return null, and the exception path gives 0; number and bool
        // behave the same way.
        try { return o.get(key).getAsDouble(); } catch (Exception ignored) { return 0D; }
    }

    private static long number(JsonObject o, String key) {
        try { return o.get(key).getAsLong(); } catch (Exception ignored) { return 0L; }
    }

    private static boolean bool(JsonObject o, String key) {
        try { return o.get(key).getAsBoolean(); } catch (Exception ignored) { return false; }
    }

    private static String enc(String value) {
        // URLEncoder turns spaces into "+", which is rewritten as %20 for use in paths; a literal
        // "+" is already encoded as %2B and is not affected.
        return URLEncoder.encode(value == null ? "" : value, StandardCharsets.UTF_8).replace("+", "%20");
    }
}
