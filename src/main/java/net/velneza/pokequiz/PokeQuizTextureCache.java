/*
 * Caches sprites keyed by a 24-character hex token, each held as a colour image and an alpha-only
 * silhouette registered with the client. get and getSilhouette return an id only once registered;
 * otherwise they start at most one load per token, preferring a sprite named in a bundled JSON
 * manifest and falling back to an authenticated HTTP fetch. Loads run through a bounded queue
 * whose results are registered only when tick drains it, so tick must be called regularly.
 * Failures are kept with a reason and a retry time, and registered sprites are evicted
 * least-recently-used past 64 entries or 128 MiB.
 */
package net.velneza.pokequiz;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URI;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import net.velneza.client.session.SessionManager;
import net.velneza.util.BoundedResourceQueue;
import net.velneza.util.BudgetedNativeImage;
import net.velneza.util.ClientPerfTelemetry;
import net.velneza.util.VelneZaHttpRequests;
import net.velneza.util.LimitedBodyHandler;
import net.velneza.util.SharedHttpClient;
import net.minecraft.class_1011;
import net.minecraft.class_1043;
import net.minecraft.class_2960;
import net.minecraft.class_310;
import net.minecraft.class_3300;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class PokeQuizTextureCache {
    private static final Logger LOGGER = LoggerFactory.getLogger("PokeQuizTextureCache");
    /**
     * Built once at class load from the bundled manifest; empty if the manifest is absent or
     * unreadable.
     */
    private static final Map<String, class_2960> LOCAL_IDS = loadLocalIds();
    private static final Map<String, class_2960> IDS = new ConcurrentHashMap<>();
    private static final Map<String, class_2960> SILHOUETTE_IDS = new ConcurrentHashMap<>();
    /**
     * Access-ordered maps guarded by their own monitors; registerImages locks TEXTURES before
     * SILHOUETTES, and no method takes them in the other order.
     */
    private static final Map<String, class_1043> TEXTURES =
            new LinkedHashMap<>(64, 0.75F, true);
    private static final Map<String, class_1043> SILHOUETTES =
            new LinkedHashMap<>(64, 0.75F, true);
    private static final int MAX_TEXTURES = 64;
    /**
     * Tokens with a load in flight; adding to this set is what lets only one caller start a load.
     */
    private static final Set<String> LOADING = ConcurrentHashMap.newKeySet();
    /**
     * Earliest time a token may be requested again: 30 s after a recorded failure, or 1 s after
     * the queue refused a request.
     */
    private static final Map<String, Long> RETRY_AFTER = new ConcurrentHashMap<>();
    private static final Set<String> FAILED = ConcurrentHashMap.newKeySet();
    private static final Map<String, String> FAILURE_REASONS = new ConcurrentHashMap<>();
    private static final long FAILURE_RETRY_DELAY_MS = 30_000L;

    public enum LoadState { EMPTY, LOADING, READY, FAILED }

    private PokeQuizTextureCache() {}

    /**
     * Returns the colour id only while its entry is still retained; an id whose entry was evicted
     * is dropped with a conditional remove, so a newer id put concurrently survives. For example,
     * a failure recorded at t=1,000 blocks loads until t=31,000, when the failure is cleared and a
     * new load may start.
     */
    public static class_2960 get(String token) {
        String key = normalizeToken(token);
        if (key == null) return null;
        class_2960 ready = IDS.get(key);
        if (ready != null) {
            synchronized (TEXTURES) {
                if (TEXTURES.get(key) != null) {
                    touch(key);
                    return ready;
                }
            }
            IDS.remove(key, ready);
        }
        long now = System.currentTimeMillis();
        long retryAt = RETRY_AFTER.getOrDefault(key, 0L);
        if (FAILED.contains(key)) {
            if (now < retryAt) return null;
            FAILED.remove(key);
            FAILURE_REASONS.remove(key);
            RETRY_AFTER.remove(key);
        }
        // Also applies to tokens that never failed, such as the 1 s back-off after a refused queue
        // request.
        if (now < retryAt) return null;
        if (LOADING.add(key)) loadPreferred(key);
        return null;
    }

    /**
     * Never loads a silhouette on its own: a miss delegates to get, because each load registers
     * both images together.
     */
    public static class_2960 getSilhouette(String token) {
        String key = normalizeToken(token);
        if (key == null) return null;
        class_2960 ready = SILHOUETTE_IDS.get(key);
        if (ready != null) {
            boolean retained;
            synchronized (SILHOUETTES) {
                retained = SILHOUETTES.get(key) != null;
            }
            if (retained) { touch(key); return ready; }
            SILHOUETTE_IDS.remove(key, ready);
        }
        get(key);
        return null;
    }

    /**
     * READY requires both ids, so a token whose colour id is present but whose silhouette id is
     * not reports LOADING, FAILED or EMPTY instead.
     */
    public static LoadState state(String token) {
        String key = normalizeToken(token);
        if (key == null) return LoadState.FAILED;
        class_2960 full = IDS.get(key);
        class_2960 silhouette = SILHOUETTE_IDS.get(key);
        if (full != null && silhouette != null) return LoadState.READY;
        if (LOADING.contains(key)) return LoadState.LOADING;
        if (FAILED.contains(key)) return LoadState.FAILED;
        return LoadState.EMPTY;
    }

    public static boolean isFailed(String token) {
        return state(token) == LoadState.FAILED;
    }

    /**
     * Unparseable tokens get a fixed reason; a valid token with no recorded failure gives an empty
     * string.
     */
    public static String failureReason(String token) {
        String key = normalizeToken(token);
        return key == null ? "invalid_sprite_token"
                : FAILURE_REASONS.getOrDefault(key, "");
    }

    /**
     * Clearing first drops any pending 30 s retry delay, so a new question can try again at once.
     */
    public static void prepareForQuestion(String token) {
        clearFailure(token);
        getSilhouette(token);
    }

    public static void clearFailure(String token) {
        String key = normalizeToken(token);
        if (key == null) return;
        FAILED.remove(key);
        FAILURE_REASONS.remove(key);
        RETRY_AFTER.remove(key);
    }

    /**
     * Trims and lower-cases, then accepts exactly 24 hex digits: "  ABCDEF0123456789ABCDEF01 "
     * becomes "abcdef0123456789abcdef01", while a 23-digit or non-hex string gives null.
     */
    static String normalizeToken(String token) {
        if (token == null) return null;
        String key = token.trim().toLowerCase(Locale.ROOT);
        return key.matches("[a-f0-9]{24}") ? key : null;
    }

    static int localMappingCount() {
        return LOCAL_IDS.size();
    }

    static class_2960 mappedLocalTexture(String token) {
        String key = normalizeToken(token);
        return key == null ? null : LOCAL_IDS.get(key);
    }

    static boolean requiresHttpFallback(String token) {
        String key = normalizeToken(token);
        return key != null && !LOCAL_IDS.containsKey(key);
    }

    /**
     * Reads the "sprites" object as token-to-id strings; entries whose key fails normalizeToken or
     * whose id parses to null are skipped. A value that is not a string throws, and the catch then
     * empties the whole map, sending every token to HTTP.
     */
    private static Map<String, class_2960> loadLocalIds() {
        try (InputStream input = PokeQuizTextureCache.class.getResourceAsStream(
                "/assets/velneza/pokequiz/sprite_tokens.json")) {
            if (input == null) return Map.of();
            JsonObject root = JsonParser.parseReader(
                    new InputStreamReader(input, StandardCharsets.UTF_8)).getAsJsonObject();
            JsonObject sprites = root.has("sprites") && root.get("sprites").isJsonObject()
                    ? root.getAsJsonObject("sprites") : new JsonObject();
            Map<String, class_2960> result = new LinkedHashMap<>();
            for (Map.Entry<String, JsonElement> entry : sprites.entrySet()) {
                String token = normalizeToken(entry.getKey());
                class_2960 id = class_2960.method_12829(entry.getValue().getAsString());
                if (token != null && id != null) result.put(token, id);
            }
            return Collections.unmodifiableMap(result);
        } catch (Exception error) {
            LOGGER.error("Could not load the local PokéQuiz sprite manifest", error);
            return Map.of();
        }
    }

    /**
     * Without a client or resource manager the mapped id is returned unchecked; otherwise it is
     * kept only when the resource manager can find it.
     */
    private static class_2960 localTexture(String key) {
        class_2960 id = LOCAL_IDS.get(key);
        if (id == null) return null;
        class_310 client = class_310.method_1551();
        if (client == null || client.method_1478() == null) return id;
        return client.method_1478().method_14486(id).isPresent() ? id : null;
    }

    private static final BoundedResourceQueue<SpriteImages> LOADS =
            new BoundedResourceQueue<>("VelneZa-QuizDecode", 2, 64, (key, error) ->
                    markFailure(key, "sprite_load_failed"));

    /**
     * Owns both images until registerImages takes each one and nulls its field, so close releases
     * only what was not handed over.
     */
    private static final class SpriteImages implements AutoCloseable {
        class_1011 color;
        class_1011 silhouette;

        /**
         * The source is always closed; if building the silhouette throws, the already-made colour
         * frame is closed before rethrowing.
         */
        SpriteImages(BudgetedNativeImage source) {
            try {
                color = firstFrameOf(source.image());
                silhouette = silhouetteOf(color);
            } catch (Throwable error) {
                if (color != null) color.close();
                throw error;
            } finally {
                source.close();
            }
        }

        @Override public void close() {
            if (color != null) color.close();
            if (silhouette != null) silhouette.close();
        }
    }

    /**
     * A token listed in the manifest but missing from resources falls through to HTTP.
     */
    private static void loadPreferred(String token) {
        class_2960 localId = localTexture(token);
        if (localId != null) {
            loadLocalFrames(token, localId);
            return;
        }
        load(token);
    }

    private static void loadLocalFrames(String token, class_2960 localId) {
        class_310 client = class_310.method_1551();
        class_3300 resources = client.method_1478();
        boolean queued = LOADS.request(token, () -> new SpriteImages(BudgetedNativeImage.read(
                () -> resources.open(localId), 2)), images -> registerImages(client, token, images));
        // A refused request releases the loading claim and waits 1 s rather than recording a
        // failure.
        if (!queued) { LOADING.remove(token); RETRY_AFTER.put(token, System.currentTimeMillis() + 1_000L); }
    }

    /**
     * Drained results are registered here; telemetry gets the processed count even if draining
     * throws.
     */
    public static void tick() {
        long measured = ClientPerfTelemetry.begin();
        int processed = 0;
        try { processed = LOADS.drain(1, 1_000_000L); }
        finally { ClientPerfTelemetry.end("tick.pokequiz_texture_registration", measured, processed); }
    }

    /**
     * Pending loads and failure records are dropped, but already-registered sprites stay cached.
     */
    public static void onDisconnect() {
        LOADS.invalidate();
        LOADING.clear();
        FAILED.clear(); FAILURE_REASONS.clear(); RETRY_AFTER.clear();
    }

    public static int queuedLoads() { return LOADS.queued() + LOADS.ready(); }
    public static long dynamicBytes() {
        // SIZES shares the TEXTURES monitor in every method that touches it.
        synchronized (TEXTURES) { return SIZES.values().stream().mapToLong(Long::longValue).sum(); }
    }

    /**
     * Keeps each pixel's top byte and zeroes the rest, so 0x80FF00AA becomes 0x80000000: same
     * shape, no colour.
     */
    static class_1011 silhouetteOf(class_1011 source) {
        class_1011 silhouette = new class_1011(
                source.method_4307(), source.method_4323(), false);
        for (int y = 0; y < source.method_4323(); y++) {
            for (int x = 0; x < source.method_4307(); x++) {
                int alpha = (source.method_4315(x, y) >>> 24) & 0xFF;
                silhouette.method_4305(x, y, alpha << 24);
            }
        }
        return silhouette;
    }

    /**
     * Copies the top-left square whose side is the smaller dimension, so a 64x128 strip yields its
     * first 64x64 frame.
     */
    static class_1011 firstFrameOf(class_1011 source) {
        int side = Math.max(1, Math.min(source.method_4307(), source.method_4323()));
        class_1011 frame = new class_1011(side, side, false);
        for (int y = 0; y < side; y++) {
            for (int x = 0; x < side; x++) {
                frame.method_4305(x, y, source.method_4315(x, y));
            }
        }
        return frame;
    }

    private static final long MAX_TEXTURE_BYTES = 128L * 1024L * 1024L;
    private static final Map<String, Long> SIZES =
            new LinkedHashMap<>(64, 0.75F, true);

    // Access-ordered map: a lookup marks the entry as most recently used for eviction.
    private static void touch(String token) {
        synchronized (TEXTURES) { SIZES.get(token); }
    }

    private static void registerImages(class_310 client, String token, SpriteImages images) {
        class_2960 id = class_2960.method_60655(
                "velneza", "pokequiz/" + token);
        class_2960 silhouetteId = class_2960.method_60655(
                "velneza", "pokequiz_silhouette/" + token);
        // Charged at eight bytes per pixel for the pair, e.g. 64x64 gives 32,768 bytes.
        long bytes = (long) images.color.method_4307() * images.color.method_4323() * 8L;
        class_1043 texture = null;
        class_1043 shadow = null;
        boolean colorRegistered = false; boolean shadowRegistered = false;
        try {
            // Nulling the field after wrapping stops a later SpriteImages.close from closing an
            // image the wrapper now owns.
            texture = new class_1043(images.color); images.color = null;
            client.method_1531().method_4616(id, texture); colorRegistered = true;
            shadow = new class_1043(images.silhouette); images.silhouette = null;
            client.method_1531().method_4616(silhouetteId, shadow); shadowRegistered = true;
            synchronized (TEXTURES) {
                TEXTURES.put(token, texture); IDS.put(token, id);
                synchronized (SILHOUETTES) {
                    SILHOUETTES.put(token, shadow); SILHOUETTE_IDS.put(token, silhouetteId);
                }
                // Removing before putting places the token at the newest end of the eviction
                // order, even when it was already present.
                SIZES.remove(token); SIZES.put(token, bytes);
                long total = SIZES.values().stream().mapToLong(Long::longValue).sum();
                // Evicts from the oldest end, dropping both ids and releasing each from the
                // client, until at most 64 entries and 128 MiB remain; the just-added token is
                // last in order, so it goes only if nothing else is left.
                while (SIZES.size() > MAX_TEXTURES || total > MAX_TEXTURE_BYTES) {
                    String oldest = SIZES.keySet().iterator().next();
                    total -= SIZES.remove(oldest); TEXTURES.remove(oldest);
                    class_2960 old = IDS.remove(oldest);
                    if (old != null) client.method_1531().method_4615(old);
                    synchronized (SILHOUETTES) {
                        SILHOUETTES.remove(oldest);
                        old = SILHOUETTE_IDS.remove(oldest);
                        if (old != null) client.method_1531().method_4615(old);
                    }
                }
            }
            clearFailure(token);
        } catch (Throwable error) {
            // Ids already registered are released through the client; wrappers not yet registered
            // are closed directly, then the error is rethrown.
            if (colorRegistered) client.method_1531().method_4615(id); else if (texture != null) texture.close();
            if (shadowRegistered) client.method_1531().method_4615(silhouetteId); else if (shadow != null) shadow.close();
            throw error;
        } finally { LOADING.remove(token); }
    }

    private static void markFailure(String token, String reason) {
        LOADING.remove(token);
        String resolved = reason == null || reason.isBlank() ? "sprite_load_failed" : reason;
        // Caps failure records near 256 by clearing the one whose retry time is earliest.
        if (RETRY_AFTER.size() >= 256) {
            String oldest = RETRY_AFTER.entrySet().stream().min(Map.Entry.comparingByValue())
                    .map(Map.Entry::getKey).orElse(null);
            if (oldest != null) clearFailure(oldest);
        }
        boolean firstFailure = FAILED.add(token);
        FAILURE_REASONS.put(token, resolved);
        RETRY_AFTER.put(token, System.currentTimeMillis() + FAILURE_RETRY_DELAY_MS);
        // Logs only when the token was not already marked failed, so repeated failures do not log
        // again until cleared.
        if (firstFailure) LOGGER.warn("PokéQuiz sprite {} unavailable: {}", token, resolved);
    }

    private static void load(String token) {
        String playerUuid = SessionManager.getAuthenticatedPlayerUuid();
        String sessionKey = SessionManager.getSessionKey();
        if (playerUuid == null || playerUuid.isBlank()
                || sessionKey == null || sessionKey.isBlank()) {
            markFailure(token, "authentication_required");
            return;
        }
        // A RuntimeException while building the request, as URI.create throws for a malformed
        // address, is recorded as invalid_sprite_uri without queueing anything.
        HttpRequest request;
        try {
            request = VelneZaHttpRequests.newBuilder()
                    .uri(URI.create(PokeQuizApi.baseUrl()
                            + "/api/pokequiz/sprites/" + token))
                    .timeout(Duration.ofSeconds(10))
                    .header("X-Player-UUID", playerUuid)
                    .header("X-Session-Key", sessionKey)
                    .GET().build();
        } catch (RuntimeException invalid) {
            markFailure(token, "invalid_sprite_uri");
            return;
        }
        boolean queued = LOADS.request(token, () -> {
            HttpResponse<byte[]> response = SharedHttpClient.INSTANCE.send(
                    request,
                    new LimitedBodyHandler(2_000_000));
            if (response.statusCode() == 200 && response.body().length != 0) {
                byte[] body = response.body();
                return new SpriteImages(BudgetedNativeImage.read(
                        () -> new ByteArrayInputStream(body), 2));
            }
            // The status only reaches the exception text; the queue's error callback still records
            // sprite_load_failed.
            throw new IOException("http_" + response.statusCode());
        }, images -> registerImages(class_310.method_1551(), token, images));
        if (!queued) { LOADING.remove(token); RETRY_AFTER.put(token, System.currentTimeMillis() + 1_000L); }
    }
}
