/*
 * Wraps the Cheezy music-project endpoints as static calls on RankApi, which performs each request
 * and hands the JSON reply to the given callback. Drives list projects, and projects are created,
 * loaded, saved and deleted by id. Publishing turns a project into a release that can be listed,
 * searched, liked and counted as played. Each id or query put into a URL goes through path()
 * first.
 */
package net.velneza.cheezy;

import com.google.gson.JsonObject;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.UUID;
import java.util.function.Consumer;

import net.velneza.ranks.RankApi;

public final class CheezyApi {
    private CheezyApi() {}

    /**
     * URL-encodes a path segment or query value, treating null as empty. URLEncoder uses form
     * encoding, in which a space becomes "+", so that is rewritten as "%20"; a literal "+" is
     * already encoded as "%2B" and is left alone. Example: "my drive" becomes "my%20drive".
     */
    private static String path(String value) {
        return URLEncoder.encode(value == null ? "" : value, StandardCharsets.UTF_8).replace("+", "%20");
    }

    public static void drives(Consumer<JsonObject> callback) {
        RankApi.get("/api/cheezy/drives", callback);
    }

    public static void projects(String driveId, Consumer<JsonObject> callback) {
        RankApi.get("/api/cheezy/drives/" + path(driveId) + "/projects", callback);
    }

    public static void create(String driveId, CheezyProject project, Consumer<JsonObject> callback) {
        JsonObject body = new JsonObject();
        // Generates a new random UUID on each call, so two calls never share an operation_key,
        // even for the same project.
        body.addProperty("operation_key", UUID.randomUUID().toString());
        body.add("project", project.toJson());
        RankApi.post("/api/cheezy/drives/" + path(driveId) + "/projects", body, callback);
    }

    public static void load(String projectId, Consumer<JsonObject> callback) {
        RankApi.get("/api/cheezy/projects/" + path(projectId), callback);
    }

    public static void save(String projectId, int revision, CheezyProject project, Consumer<JsonObject> callback) {
        JsonObject body = new JsonObject();
        // Sends the caller's revision as expected_revision together with the whole project JSON,
        // not a diff.
        body.addProperty("expected_revision", revision);
        body.add("project", project.toJson());
        RankApi.put("/api/cheezy/projects/" + path(projectId), body, callback);
    }

    public static void delete(String projectId, Consumer<JsonObject> callback) {
        // Sends an empty JSON object as the body, because RankApi.delete takes one.
        RankApi.delete("/api/cheezy/projects/" + path(projectId), new JsonObject(), callback);
    }

    public static void publish(String projectId, String title, String visibility, Consumer<JsonObject> callback) {
        JsonObject body = new JsonObject();
        body.addProperty("operation_key", UUID.randomUUID().toString());
        body.addProperty("title", title);
        body.addProperty("visibility", visibility);
        RankApi.post("/api/cheezy/projects/" + path(projectId) + "/publish", body, callback);
    }

    public static void setPublished(String releaseId, boolean published, Consumer<JsonObject> callback) {
        JsonObject body = new JsonObject();
        body.addProperty("operation_key", UUID.randomUUID().toString());
        body.addProperty("published", published);
        RankApi.post("/api/cheezy/releases/" + path(releaseId) + "/publication", body, callback);
    }

    public static void releases(boolean mine, Consumer<JsonObject> callback) {
        // Maps the flag to the MINE or PUBLIC scope with an empty search query.
        releases(mine ? "MINE" : "PUBLIC", "", callback);
    }

    public static void releases(String scope, String query, Consumer<JsonObject> callback) {
        RankApi.get("/api/cheezy/releases?scope=" + path(scope) + "&q=" + path(query), callback);
    }

    public static void library(String query, Consumer<JsonObject> callback) {
        RankApi.get("/api/cheezy/library?q=" + path(query), callback);
    }

    public static void artists(boolean includeInactive, Consumer<JsonObject> callback) {
        // Requests inactive artists through the admin endpoint; otherwise the public artist list
        // is used.
        RankApi.get(includeInactive ? "/api/cheezy/admin/artists" : "/api/cheezy/artists", callback);
    }

    public static void setArtist(String player, boolean active, Consumer<JsonObject> callback) {
        JsonObject body = new JsonObject();
        body.addProperty("player", player);
        body.addProperty("active", active);
        RankApi.post("/api/cheezy/admin/artists", body, callback);
    }

    public static void release(String id, Consumer<JsonObject> callback) {
        RankApi.get("/api/cheezy/releases/" + path(id), callback);
    }

    public static void like(String id, boolean liked, Consumer<JsonObject> callback) {
        JsonObject body = new JsonObject();
        body.addProperty("liked", liked);
        RankApi.post("/api/cheezy/releases/" + path(id) + "/like", body, callback);
    }

    public static void played(String id) {
        // Fire-and-forget: an empty callback discards the reply.
        RankApi.post("/api/cheezy/releases/" + path(id) + "/play", new JsonObject(), response -> {});
    }
}
