/*
 * Deduplicates snapshot loads: calls for the same actor and community share one in-flight future
 * from the loader, which leaves the pending map once it completes, so a later call starts a fresh
 * load. Each caller gets its own deep copy, so edits by one never reach another, and a null result
 * becomes an empty object. tier looks up a technology tier by domain and level inside a snapshot.
 */
package net.velneza.community;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.function.Function;

/**
 * Shares one snapshot request per actor and community and hands each caller a detached copy.
 * This is independent from Minecraft UI classes.
 */
public final class CommunityProgressionController {
    private final Function<String, CompletableFuture<JsonObject>> loader;
    private final Map<String, CompletableFuture<JsonObject>> pending = new HashMap<>();

    public CommunityProgressionController(Function<String, CompletableFuture<JsonObject>> loader) {
        this.loader = loader;
    }

    public synchronized CompletableFuture<JsonObject> load(String actor, String community) {
        String key = actor + '/' + community;
        CompletableFuture<JsonObject> request = pending.get(key);
        if (request == null) {
            // The loader receives only the community; the actor just keeps keys apart.
            request = loader.apply(community);
            pending.put(key, request);
            CompletableFuture<JsonObject> expected = request;
            request.whenComplete((value, error) -> {
                synchronized (this) {
                    // If the future was already complete, this runs at once on the same thread and
                    // the reentrant lock lets it remove the entry immediately; the two-argument
                    // remove leaves any newer future under the key alone.
                    pending.remove(key, expected);
                }
            });
        }
        // A failed load reaches the caller as a failed future, since thenApply passes errors
        // through.
        return request.thenApply(value -> value == null ? new JsonObject() : value.deepCopy());
    }

    public static JsonObject tier(JsonObject snapshot, String domain, int level) {
        if (snapshot == null || !snapshot.has("technologies")
                || !snapshot.get("technologies").isJsonArray()) {
            return null;
        }
        for (JsonElement entry : snapshot.getAsJsonArray("technologies")) {
            if (!entry.isJsonObject()) continue;
            JsonObject branch = entry.getAsJsonObject();
            if (!branch.has("domain") || !domain.equals(branch.get("domain").getAsString())
                    || !branch.has("tiers")) {
                continue;
            }
            for (JsonElement element : branch.getAsJsonArray("tiers")) {
                if (element.isJsonObject() && element.getAsJsonObject().has("level")
                        && element.getAsJsonObject().get("level").getAsInt() == level) {
                    // The first matching tier wins, and it is the snapshot's own object, not a
                    // copy.
                    return element.getAsJsonObject();
                }
            }
        }
        return null;
    }
}
