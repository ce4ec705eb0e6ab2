/*
 * Loads league data from remote services into LeagueData and turns remote image URLs into client
 * textures. fetchAsync builds up to eight badges from the player's progression and the arena list.
 * fetchEventsAsync fetches announcements and two event feeds, merges the two event feeds by
 * canonical id, and publishes one LeagueEvent list. Both paths call downloadAndRegisterImage,
 * which downloads on HttpExecutor and hands a converted image to the client thread, where an
 * access-ordered cache with count and byte limits holds it. Generation counters let
 * clearDynamicTextures void pending texture registrations and event results, and a pending flag
 * plus a waiter list let overlapping event requests share one fetch.
 */
package net.velneza.network;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.net.URI;
import java.net.http.HttpResponse;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;

import javax.imageio.ImageIO;

import net.velneza.VelneZaMod;
import net.velneza.arena.ArenaDefinition;
import net.velneza.client.session.SessionManager;
import net.velneza.data.Badge;
import net.velneza.data.LeagueData;
import net.velneza.data.LeagueEvent;
import net.velneza.util.HttpExecutor;
import net.velneza.util.VelneZaDiagnostics;
import net.minecraft.class_1011;
import net.minecraft.class_1043;
import net.minecraft.class_2960;
import net.minecraft.class_310;

/**
 * Every member is static, so the texture caches, byte counter and fetch flags are shared by all
 * callers in the process.
 */
public class GoogleSheetsSync {

    /**
     * Keys, in the form "velneza:<path>", of textures currently held in DYNAMIC_TEXTURES. A
     * download is skipped when its key is already here. Keys leave when trimDynamicTextures evicts
     * them or when clearDynamicTextures runs.
     */
    private static final Set<String> REGISTERED_TEXTURES =
            Collections.newSetFromMap(new ConcurrentHashMap<>());
    /**
     * Keys whose download or registration is in progress. Set.add doubles as an atomic claim, so
     * two calls for the same key at the same time start only one download.
     */
    private static final Set<String> IN_FLIGHT_TEXTURES =
            Collections.newSetFromMap(new ConcurrentHashMap<>());
    /**
     * bytes is width × height × 4, the figure added to and subtracted from dynamicTextureBytes.
     */
    private record DynamicTexture(class_2960 id, class_1043 texture, long bytes) {}
    /**
     * The third constructor argument turns on access order. Iteration therefore runs from the
     * least to the most recently put or read entry, and trimDynamicTextures evicts from the front.
     * The map has no locking, so every access must run on the thread that runs client.execute
     * tasks.
     */
    private static final LinkedHashMap<String, DynamicTexture> DYNAMIC_TEXTURES =
            new LinkedHashMap<>(64, 0.75f, true);
    /**
     * Count limit. A 60×60 badge image is 14,400 bytes, so 512 of them stay far below the byte
     * cap. Large images hit the byte cap first.
     */
    private static final int MAX_DYNAMIC_TEXTURES = 512;

    /**
     * 134,217,728 bytes. At 524,288 bytes per 512×256 image, 256 large arena images reach this
     * cap.
     */
    private static final long MAX_DYNAMIC_TEXTURE_BYTES = 128L * 1024L * 1024L;

    /**
     * Volatile so that dynamicTextureBytes() sees the latest total from any thread. The += and -=
     * updates are not atomic, so all writes must come from one thread.
     */
    private static volatile long dynamicTextureBytes;

    public static long dynamicTextureBytes() { return dynamicTextureBytes; }

    /**
     * 16 MiB (16,777,216 bytes) cap on a downloaded body, checked before decoding.
     */
    private static final int MAX_IMAGE_DOWNLOAD_BYTES = 16 * 1024 * 1024;
    /**
     * Captured when a download starts. clearDynamicTextures increments it, and a registration
     * whose captured value no longer matches drops its image instead of registering it.
     */
    private static final AtomicLong TEXTURE_GENERATION = new AtomicLong();
    /**
     * True while an event fetch is running. compareAndSet in fetchEventsAsync lets only one fetch
     * start at a time.
     */
    private static final AtomicBoolean EVENT_FETCH_PENDING = new AtomicBoolean();
    /**
     * Callbacks waiting for the running event fetch. It is copy-on-write so
     * finishEventFetchOnClient can take a snapshot while fetchEventsAsync adds to it from another
     * thread.
     */
    private static final List<Runnable> EVENT_FETCH_WAITERS = new CopyOnWriteArrayList<>();
    /**
     * Identifies the current event fetch. Results and completion from a fetch started before
     * clearDynamicTextures bumped this value are discarded.
     */
    private static final AtomicLong EVENT_FETCH_GENERATION = new AtomicLong();

    /**
     * Builds the player's badge list. The progression from BackendSync supplies the earned flags,
     * the arena list supplies the content, and the result replaces LeagueData's badges on the
     * client thread. Each exit path, including failures, hands onDone to client.execute when it is
     * non-null. On failure the badges are left untouched.
     */
    public static void fetchAsync(class_310 client, Runnable onDone) {
        // Without a validated session or a field_1724 value there is no id to query, so only the
        // callback runs.
        if (!SessionManager.isValidated() || client.field_1724 == null) {
            if (onDone != null) {
                client.execute(onDone);
            }
            return;
        }
        String rawUuid = client.field_1724.method_5845();
        // Removes dashes and lowercases, e.g. "AB-cd" becomes "abcd". This form is both the
        // progression key and the owner id stored in each Badge.
        String uuidNoDash = rawUuid.replace("-", "").toLowerCase();

        BackendSync.fetchProgressionAsync(uuidNoDash, response -> {
            if (response == null || response.progression == null) {
                if (onDone != null) {
                    client.execute(onDone);
                }
                return;
            }
            // badges is indexed by position in officialIds: slot i is 1 when the i-th official
            // arena is earned.
            int[] earnedArray = response.progression.badges;
            // A missing or short array is replaced by eight zeros. A progression with 5 slots
            // therefore counts as nothing earned instead of being read past its end.
            if (earnedArray == null || earnedArray.length < 8) {
                earnedArray = new int[8];
            }
            final int[] finalEarnedArray = earnedArray;
            // exceptionally is attached to the stage returned by thenAccept. It therefore covers
            // both a failed fetchArenas and an exception thrown while building the badges.
            net.velneza.VelneZaMod.getArenaApiClient().fetchArenas().thenAccept(arenas -> {
                if (arenas == null || arenas.isEmpty()) {
                    if (onDone != null) {
                        client.execute(onDone);
                    }
                    return;
                }

                // If method_1526 or method_4669 throws, lang stays "fr". A null result also counts
                // as non-English.
                String lang = "fr";
                try {
                    lang = client.method_1526().method_4669();
                } catch (Exception ignored) {}
                // Any code beginning with "en" or "EN", such as "en_us" or "en_gb", selects the
                // English arena variants.
                boolean isEnglish = lang != null && (lang.startsWith("en") || lang.startsWith("EN"));

                // Fixed order of the eight official arenas. Index i here matches slot i of the
                // earned array.
                String[] officialIds = {
                        "arena_pierre",
                        "arena_sol",
                        "arena_plante",
                        "arena_vol",
                        "arena_normal",
                        "arena_insecte",
                        "arena_poison",
                        "arena_dragon"
                };

                List<Badge> badgeList = new ArrayList<>();

                // For each slot, English clients first look for an arena whose rawId is the base
                // id plus "_en" (case-insensitive), then fall back to the base id. An arena found
                // under neither id is skipped. badgeList can therefore hold fewer than eight
                // entries, and its positions need not match the slot numbers.
                for (int i = 0; i < 8; i++) {
                    String baseId = officialIds[i];
                    String enId = baseId + "_en";
                    ArenaDefinition def = null;
                    if (isEnglish) {
                        for (ArenaDefinition a : arenas) {
                            if (a.rawId != null && a.rawId.equalsIgnoreCase(enId)) {
                                def = a;
                                break;
                            }
                        }
                    }
                    if (def == null) {
                        for (ArenaDefinition a : arenas) {
                            if (a.rawId != null && a.rawId.equalsIgnoreCase(baseId)) {
                                def = a;
                                break;
                            }
                        }
                    }
                    
                    if (def != null) {
                        boolean isEarned = finalEarnedArray[i] == 1;
                        // champDispo is a nullable number; only exactly 1 counts as true.
                        boolean isChampDispo = def.champDispo != null && def.champDispo == 1;
                        
                        // Null text fields from the definition become empty strings and a null
                        // linkedWarps becomes an empty list, so Badge never receives null for
                        // them. The remaining literals are the same for every badge.
                        Badge b = new Badge(
                                uuidNoDash,
                                client.field_1724.method_5477().getString(),
                                def.rawId != null ? def.rawId : baseId,
                                def.name != null ? def.name : "",
                                def.masterName != null ? def.masterName : "",
                                def.badgeName != null ? def.badgeName : "",
                                def.badgeValue,
                                isEarned,
                                def.description != null ? def.description : "",
                                def.rules != null ? def.rules : "",
                                def.objective != null ? def.objective : "",
                                def.badgeImgUrl != null ? def.badgeImgUrl : "",
                                def.arenaImgUrl != null ? def.arenaImgUrl : "",
                                def.arenaLargeImgUrl != null ? def.arenaLargeImgUrl : "",
                                def.difficulty != null ? def.difficulty : "",
                                def.coordinates != null ? def.coordinates : "",
                                isChampDispo,
                                true,
                                "CLONE", "PVP", 6, 24,
                                def.warpStart != null ? def.warpStart : "",
                                def.warpStructure != null ? def.warpStructure : "",
                                def.linkedWarps != null ? def.linkedWarps : new ArrayList<>()
                        );
                        badgeList.add(b);
                        // Each non-blank image URL starts its own background download keyed by
                        // rawId and prefix. These downloads run independently of the badge list
                        // and register their textures later.
                        if (def.arenaImgUrl != null && !def.arenaImgUrl.trim().isEmpty()) {
                            downloadAndRegisterImage(client, def.arenaImgUrl, def.rawId, "arena_img_");
                        }
                        if (def.badgeImgUrl != null && !def.badgeImgUrl.trim().isEmpty()) {
                            downloadAndRegisterImage(client, def.badgeImgUrl, def.rawId, "badge_img_");
                        }
                        if (def.arenaLargeImgUrl != null && !def.arenaLargeImgUrl.trim().isEmpty()) {
                            downloadAndRegisterImage(client, def.arenaLargeImgUrl, def.rawId, "arena_large_");
                        }
                    }
                }

                // The list is built off the client thread, then installed in one step on the
                // client thread before onDone runs.
                client.execute(() -> {
                    LeagueData.getInstance().setBadges(badgeList);
                    if (onDone != null) {
                        onDone.run();
                    }
                });
            }).exceptionally(err -> {
                if (onDone != null) {
                    client.execute(onDone);
                }
                return null;
            });
        }, error -> {
            if (onDone != null) {
                client.execute(onDone);
            }
        });
    }

    /**
     * Returns "" for a null object, a missing or JSON-null field, or a value that getAsString
     * rejects, such as an array or object. Callers can therefore chain isEmpty or isBlank
     * fallbacks.
     */
    private static String jsonString(JsonObject obj, String field) {
        if (obj == null || !obj.has(field) || obj.get(field).isJsonNull()) return "";
        try { return obj.get(field).getAsString(); }
        catch (Exception e) { return ""; }
    }

    /**
     * Blocking GET with a 15-second timeout. Any status other than 200, even another 2xx, becomes
     * a RuntimeException, and the callers in fetchEventsAsync turn any exception into "[]".
     */
    private static String fetchRaw(String url) throws Exception {
        var request = net.velneza.util.VelneZaHttpRequests.newBuilder()
                .uri(URI.create(url))
                .header("User-Agent", "VelneZaMod/1.0 Minecraft/1.21.1")
                .timeout(Duration.ofSeconds(15))
                .GET()
                .build();
        var response = net.velneza.util.SharedHttpClient.INSTANCE.send(request, HttpResponse.BodyHandlers.ofString());
        if (response.statusCode() != 200) {
            throw new RuntimeException("HTTP " + response.statusCode() + " pour " + url);
        }
        return response.body();
    }

    /**
     * Combines two JSON arrays of events keyed by canonical id. The portal payload goes in first,
     * then backend fields overwrite matching fields, and order follows first appearance. Example:
     * portal {"id":5,"title":"A","img":"x"} and backend {"id":"evt_5","title":"B","img":null} both
     * key as evt_5 and give {"id":"evt_5","title":"B","img":"x"}, because JSON nulls never
     * overwrite. Invalid JSON in either input throws out of this method.
     */
    static String mergeEventPayloads(String portalJson, String backendJson) {
        LinkedHashMap<String, JsonObject> merged = new LinkedHashMap<>();

        mergeEventArrayInto(merged, portalJson);
        mergeEventArrayInto(merged, backendJson);

        JsonArray result = new JsonArray();
        for (JsonObject value : merged.values()) {
            result.add(value);
        }
        return result.toString();
    }

    /**
     * Blank or non-array input is ignored, but text that is not valid JSON makes parseString
     * throw.
     */
    private static void mergeEventArrayInto(LinkedHashMap<String, JsonObject> merged, String rawJson) {
        if (rawJson == null || rawJson.isBlank()) return;

        JsonElement parsed = JsonParser.parseString(rawJson);
        if (!parsed.isJsonArray()) return;

        // Anonymous keys start at the current map size. After the first call the size is at least
        // the number of anonymous keys already made, so keys from the second payload cannot
        // collide with them. Entries without an id are never merged with each other.
        int anonymousIndex = merged.size();
        for (JsonElement element : parsed.getAsJsonArray()) {
            if (element == null || !element.isJsonObject()) continue;

            JsonObject incoming = element.getAsJsonObject();
            String key = canonicalEventId(incoming);

            if (key.isBlank()) {
                key = "__anonymous_" + anonymousIndex++;
            }

            // Starts from a copy of the stored object, or an empty one, adds every non-null
            // incoming field, then replaces the map value. put on an existing key keeps that key's
            // original position.
            JsonObject combined = merged.containsKey(key) ? merged.get(key).deepCopy() : new JsonObject();

            for (Map.Entry<String, JsonElement> entry : incoming.entrySet()) {
                if (entry.getValue() == null || entry.getValue().isJsonNull()) continue;
                combined.add(entry.getKey(), entry.getValue().deepCopy());
            }
            merged.put(key, combined);
        }
    }

    /**
     * Gives the trimmed id, lowercased with Locale.ROOT, with "evt_" prepended unless already
     * present: " 42 " becomes "evt_42" and "evt_Ab" becomes "evt_ab". The prefix test is
     * case-sensitive, so "EVT_7" becomes "evt_evt_7". Returns "" for a missing, null or blank id,
     * or one getAsString rejects.
     */
    private static String canonicalEventId(JsonObject event) {
        if (event == null || !event.has("id") || event.get("id").isJsonNull()) return "";

        String raw;
        try {
            raw = event.get("id").getAsString().trim();
        } catch (Exception ignored) {
            return "";
        }

        if (raw.isBlank()) return "";
        return raw.startsWith("evt_") ? raw.toLowerCase(Locale.ROOT) : ("evt_" + raw).toLowerCase(Locale.ROOT);
    }

    /**
     * Returns at once. The download runs on HttpExecutor, and registration runs on the client
     * thread under velneza:<prefix><sanitized id>.
     */
    public static void downloadAndRegisterImage(class_310 client, String rawUrl, String arenaId, String prefix) {
            if (rawUrl == null) return;
        String imageUrl = rawUrl.trim();
        // The empty string and these sentinel values mean there is no image, so nothing is
        // downloaded.
        if (imageUrl.isEmpty() || imageUrl.equalsIgnoreCase("null") || 
            imageUrl.equalsIgnoreCase("default") || imageUrl.equalsIgnoreCase("placeholder") ||
            imageUrl.equalsIgnoreCase("→ event_img_url")) {
            return;
        }

        // A path starting with "/" is made absolute with the portal URL. When that URL is null,
        // blank or contains "localhost", the LG backend URL is used instead, with "/api/loupgarou"
        // removed: "X/api/loupgarou" and "/img/a.png" give "X/img/a.png". One trailing slash on
        // the base is dropped first.
        if (imageUrl.startsWith("/")) {
            String configUrl = net.velneza.config.VelneZaConfig.getResolvedPortalUrl();
            if (configUrl == null || configUrl.trim().isEmpty() || configUrl.contains("localhost")) {
                String lgUrl = net.velneza.config.VelneZaConfig.getResolvedLoupGarouBackendUrl();
                if (lgUrl != null && !lgUrl.trim().isEmpty()) {
                    configUrl = lgUrl;
                    if (configUrl.endsWith("/api/loupgarou")) {
                        configUrl = configUrl.replace("/api/loupgarou", "");
                    }
                }
            }
            String baseUrl = configUrl;
            if (baseUrl.endsWith("/")) {
                baseUrl = baseUrl.substring(0, baseUrl.length() - 1);
            }
            imageUrl = baseUrl + imageUrl;
        }

        // Page links on imgur.com are rewritten to the direct i.imgur.com host using the last path
        // segment. ".png" is added when that segment has no dot, so a link ending in "/Ab12"
        // becomes i.imgur.com/Ab12.png.
        if (imageUrl.contains("imgur.com") && !imageUrl.contains("i.imgur.com")) {
            String[] parts = imageUrl.split("/");
            String imgId = parts[parts.length - 1];
            if (!imgId.contains(".")) {
                imgId += ".png";
            }
            imageUrl = "https://i.imgur.com/" + imgId;
        }

        // For these hosts the requested format is forced to PNG. format=webp becomes format=png
        // and the lossless quality parameter is removed. format=png is appended after "?" or "&"
        // when no png, jpg or jpeg format is already present.
        if (imageUrl.contains("cdn.discordapp.com") || imageUrl.contains("media.discordapp.net") || imageUrl.contains("discordapp.net")) {
            imageUrl = imageUrl.replace("format=webp", "format=png");
            imageUrl = imageUrl.replace("&quality=lossless", "");
            if (!imageUrl.contains("format=png") && !imageUrl.contains("format=jpg") && !imageUrl.contains("format=jpeg")) {
                imageUrl += (imageUrl.contains("?") ? "&" : "?") + "format=png";
            }
        }

        try {
            // Only checks that the string parses as a URI and converts to a URL; a malformed URL
            // ends the call silently.
            new java.net.URI(imageUrl).toURL();
        } catch (Exception ignored) {
            return;
        }

        // The id is lowercased, and every character outside a-z, 0-9, "_", "." and "-" becomes
        // "_". Arena "Arena Sol" with prefix "badge_img_" gives velneza:badge_img_arena_sol.
        // Different ids that sanitize to the same text share one texture key.
        String texturePath = prefix + arenaId.toLowerCase().replaceAll("[^a-z0-9_.-]", "_");
        class_2960 id = class_2960.method_60655("velneza", texturePath);
        String textureKey = id.toString();
        // Skips keys already loaded. Otherwise add claims the key, and a false result means
        // another download for it is already under way.
        if (REGISTERED_TEXTURES.contains(textureKey) || !IN_FLIGHT_TEXTURES.add(textureKey)) {
            return;
        }
        String finalImageUrl = imageUrl;
        // Captured now so the client-thread step can tell whether clearDynamicTextures ran in
        // between.
        long textureGeneration = TEXTURE_GENERATION.get();
        // Tells the whenComplete handler whether a client task was queued that will itself free
        // the in-flight key.
        AtomicBoolean registrationScheduled = new AtomicBoolean();

        CompletableFuture.runAsync(() -> {
                try {
                    VelneZaDiagnostics.info("[VelneZa] Telechargement image {} : {}", arenaId, finalImageUrl);
                    var req = net.velneza.util.VelneZaHttpRequests.newBuilder()
                            .uri(URI.create(finalImageUrl))
                            .header("User-Agent", "Mozilla/5.0 VelneZaMod/1.0")
                            .header("Accept", "image/png,image/jpeg,image/*,*/*")
                            .timeout(Duration.ofSeconds(10))
                            .GET()
                            .build();

                    // The body is streamed so it can be read under a size cap instead of being
                    // buffered whole.
                    HttpResponse<InputStream> res =
                            net.velneza.util.SharedHttpClient.INSTANCE.send(req, HttpResponse.BodyHandlers.ofInputStream());
                    // On a non-200 status the unread body is closed before giving up.
                    if (res.statusCode() != 200) {
                        try { res.body().close(); } catch (Exception ignored) {}
                        VelneZaMod.LOGGER.error("[VelneZa] HTTP {} pour image {} : {}", res.statusCode(), arenaId, finalImageUrl);
                        return;
                    }
                    byte[] body;
                    try (InputStream input = res.body()) {
                        // Reads at most one byte past the cap. A length above
                        // MAX_IMAGE_DOWNLOAD_BYTES then proves the body was too large without
                        // reading all of it.
                        body = input.readNBytes(MAX_IMAGE_DOWNLOAD_BYTES + 1);
                    }
                    if (body.length > MAX_IMAGE_DOWNLOAD_BYTES) {
                        VelneZaMod.LOGGER.warn("[VelneZa] Image {} trop volumineuse ({} octets) — ignorée", arenaId, body.length);
                        return;
                    }

                    // A missing Content-Type is accepted and left to the decoder; only a present
                    // non-image type is rejected. WebP is refused because ImageIO has no built-in
                    // WebP reader.
                    String ct = res.headers().firstValue("Content-Type").orElse("").toLowerCase();
                    if (!ct.isEmpty() && !ct.startsWith("image/")) {
                        VelneZaMod.LOGGER.warn("[VelneZa] Réponse non-image (Content-Type: {}) pour {} — ignoré", ct, arenaId);
                        return;
                    }
                    if (ct.contains("webp")) {
                        VelneZaMod.LOGGER.warn("[VelneZa] Format WebP non supporté par Java ImageIO pour {} — ignoré (mettre à jour l'URL en PNG/JPEG)", arenaId);
                        return;
                    }
                    if (body.length == 0) {
                        VelneZaMod.LOGGER.warn("[VelneZa] Corps vide reçu pour l'image {} — ignoré", arenaId);
                        return;
                    }

                    // Target size depends on the prefix: event_ gives 256×256, arena_large_
                    // 512×256, arena_img_ and badge_img_ 60×60, and anything else, such as
                    // event_large_, 128×128. The image is stretched to this size with no
                    // aspect-ratio handling.
                    int targetW = 128;
                    int targetH = 128;
                    if (prefix.equals("event_")) {
                        targetW = 256;
                        targetH = 256;
                    } else if (prefix.equals("arena_large_")) {
                        targetW = 512;
                        targetH = 256;
                    } else if (prefix.equals("arena_img_") || prefix.equals("badge_img_")) {
                        targetW = 60;
                        targetH = 60;
                    }

                    try {
                        // ImageIO.read returns null for a format it has no reader for; the else
                        // branch logs that case.
                        BufferedImage original = ImageIO.read(new ByteArrayInputStream(body));
                        if (original != null) {
                            BufferedImage resized = new BufferedImage(targetW, targetH, BufferedImage.TYPE_INT_ARGB);
                            java.awt.Graphics2D g2d = resized.createGraphics();
                            g2d.setRenderingHint(java.awt.RenderingHints.KEY_INTERPOLATION, java.awt.RenderingHints.VALUE_INTERPOLATION_BILINEAR);
                            g2d.drawImage(original, 0, 0, targetW, targetH, null);
                            g2d.dispose();
                            
                            int fw = targetW;
                            int fh = targetH;
                            // The pixels are copied into class_1011 on the background thread, so
                            // the client thread only has to wrap the result.
                            final class_1011 preparedImage = new class_1011(fw, fh, true);
                            // Swap red and blue: AWT gives ARGB, the native image expects ABGR
                            for (int py = 0; py < fh; py++) {
                                for (int px = 0; px < fw; px++) {
                                    int argb = resized.getRGB(px, py);
                                    int a = (argb >> 24) & 0xFF;
                                    int r = (argb >> 16) & 0xFF;
                                    int g = (argb >> 8) & 0xFF;
                                    int b2 = argb & 0xFF;
                                    preparedImage.method_4305(px, py, (a << 24) | (b2 << 16) | (g << 8) | r);
                                }
                            }
                            // Releases the AWT images' cached resources; only preparedImage is
                            // passed on.
                            original.flush();
                            resized.flush();

                            final String finalArenaId = arenaId;
                            final String finalPrefix = prefix;

                            // Set before execute. Once the background task completes, whenComplete
                            // then leaves the in-flight key for the client task to remove.
                            registrationScheduled.set(true);
                            client.execute(() -> {
                                class_1043 texture = null;
                                try {
                                    // A changed generation means clearDynamicTextures ran after
                                    // this download began. Returning here leaves the key
                                    // unrecorded, so the finally block closes the prepared image.
                                    if (textureGeneration != TEXTURE_GENERATION.get()) {
                                        return;
                                    }

                                    // Wraps preparedImage in class_1043 and passes it with the id
                                    // to method_4616. The key is recorded as registered only after
                                    // that call returns.
                                    texture = new class_1043(preparedImage);
                                    client.method_1531().method_4616(id, texture);
                                    REGISTERED_TEXTURES.add(textureKey);
                                    // put moves the key to the newest end of the access-ordered
                                    // map. If an entry already existed, its bytes are subtracted
                                    // before the new size is added, e.g. 60×60×4 = 14,400 bytes.
                                    DynamicTexture previous = DYNAMIC_TEXTURES.put(
                                            textureKey,
                                            new DynamicTexture(id, texture, (long) fw * fh * 4L)
                                    );
                                    if (previous != null) dynamicTextureBytes -= previous.bytes();
                                    dynamicTextureBytes += (long) fw * fh * 4L;
                                    // Runs after the new entry is counted, so the limits include
                                    // it; the new key is passed as protected.
                                    trimDynamicTextures(client, textureKey);

                                    // Tells LeagueData which id holds the image, chosen by prefix.
                                    // Any prefix not listed, including badge_img_, goes to
                                    // registerBadgeTexture.
                                    if (finalPrefix.equals("arena_img_")) {
                                        LeagueData.getInstance().registerArenaTexture(finalArenaId, id);
                                    } else if (finalPrefix.equals("arena_large_")) {
                                        LeagueData.getInstance().registerArenaLargeTexture(finalArenaId, id);
                                    } else if (finalPrefix.equals("event_")) {
                                        LeagueData.getInstance().registerEventTexture(finalArenaId, id);
                                    } else if (finalPrefix.equals("event_large_")) {
                                        LeagueData.getInstance().registerEventLargeTexture(finalArenaId, id);
                                    } else {
                                        LeagueData.getInstance().registerBadgeTexture(finalArenaId, id);
                                    }
                                    VelneZaDiagnostics.info(
                                            "[VelneZa] Image enregistree ({}x{}) pour {} : {}",
                                            fw,
                                            fh,
                                            finalArenaId,
                                            id
                                    );
                                } catch (Exception e) {
                                    VelneZaMod.LOGGER.error("[VelneZa] Erreur enregistrement texture pour {} : {}", finalArenaId, e.getMessage());
                                } finally {
                                    // If the key never reached REGISTERED_TEXTURES (a stale
                                    // generation or an exception before the add), the image data
                                    // is released here. It goes through the texture when one was
                                    // created, otherwise through the prepared image. The in-flight
                                    // key is freed in every case so a later call can retry.
                                    if (!REGISTERED_TEXTURES.contains(textureKey)) {
                                        if (texture != null) {
                                            texture.close();
                                        } else {
                                            preparedImage.close();
                                        }
                                    }
                                    IN_FLIGHT_TEXTURES.remove(textureKey);
                                }
                            });
                        } else {
                            VelneZaMod.LOGGER.warn("[VelneZa] ImageIO ne peut pas décoder l'image pour {} (Content-Type: {}, taille: {} octets) — URL à corriger dans la BDD", arenaId, ct, body.length);
                        }
                    } catch (Exception e) {
                        VelneZaMod.LOGGER.error("[VelneZa] Erreur décodage image pour {} : {}", arenaId, e.getMessage());
                    }
                } catch (Exception e) {
                    VelneZaMod.LOGGER.error("[VelneZa] Erreur telechargement image pour " + arenaId + " (URL: " + finalImageUrl + ") : " + e.getMessage());
                }
        }, HttpExecutor.INSTANCE).whenComplete((ignored, error) -> {
            if (!registrationScheduled.get()) {
                IN_FLIGHT_TEXTURES.remove(textureKey);
            }
        });
    }

    /**
     * Bumps both generations so every pending registration and event result is dropped. It then
     * forgets the event waiters without running them, clears the in-flight keys, releases every
     * cached texture and zeroes the byte count. Must run on the thread that handles client.execute
     * tasks, because the texture map has no locking. Downloads still running finish, see the new
     * generation and drop their images.
     */
    public static void clearDynamicTextures(class_310 client) {
        TEXTURE_GENERATION.incrementAndGet();
        EVENT_FETCH_GENERATION.incrementAndGet();
        // Clearing the flag lets the next fetchEventsAsync call start a new fetch at once. The old
        // fetch's completion is ignored because its generation no longer matches.
        EVENT_FETCH_PENDING.set(false);
        EVENT_FETCH_WAITERS.clear();
        IN_FLIGHT_TEXTURES.clear();
        // Iterates a snapshot of the values. Each texture id is passed to method_4615, and if that
        // call throws, the texture is closed directly instead.
        for (DynamicTexture texture : List.copyOf(DYNAMIC_TEXTURES.values())) {
            try {
                client.method_1531().method_4615(texture.id());
            } catch (Exception ignored) {
                try {
                    texture.texture().close();
                } catch (Exception closeIgnored) {
                }
            }
        }
        DYNAMIC_TEXTURES.clear();
        dynamicTextureBytes = 0L;
        REGISTERED_TEXTURES.clear();
    }

    /**
     * Evicts least recently used entries from the front while either limit is exceeded. Each one
     * is removed from the map, REGISTERED_TEXTURES and the byte total, and its id is passed to
     * method_4615. protectedKey was just moved to the end, so it is reached last. The loop stops
     * at it only when it is the sole entry, so one over-limit texture can stay. Example: adding a
     * 513th entry evicts the oldest entry.
     */
    private static void trimDynamicTextures(class_310 client, String protectedKey) {
        Iterator<Map.Entry<String, DynamicTexture>> iterator = DYNAMIC_TEXTURES.entrySet().iterator();
        while ((DYNAMIC_TEXTURES.size() > MAX_DYNAMIC_TEXTURES
                || dynamicTextureBytes > MAX_DYNAMIC_TEXTURE_BYTES) && iterator.hasNext()) {
            Map.Entry<String, DynamicTexture> entry = iterator.next();
            if (entry.getKey().equals(protectedKey) && DYNAMIC_TEXTURES.size() == 1) break;
            DynamicTexture removed = entry.getValue();
            iterator.remove();
            REGISTERED_TEXTURES.remove(entry.getKey());
            dynamicTextureBytes -= removed.bytes();
            try { client.method_1531().method_4615(removed.id()); }
            catch (Exception ignored) {
                try { removed.texture().close(); } catch (Exception ignoredClose) {}
            }
        }
    }

    /**
     * Loads announcements and events into LeagueData. Calls made while a fetch is running only
     * queue their onDone and share that fetch's result. The three requests run in parallel on
     * HttpExecutor, and each failure yields "[]" so the others still load. When the
     * isCobblemonAcademy check fails, onDone runs on the client thread and nothing is fetched.
     */
    public static void fetchEventsAsync(class_310 client, Runnable onDone) {
        if (!net.velneza.client.gui.OnyxLeagueWelcomeScreen.isCobblemonAcademy()) {
            if (onDone != null) {
                client.execute(onDone);
            }
            return;
        }
        // The callback is queued before compareAndSet, so a caller that loses the race still runs
        // when the running fetch finishes.
        if (onDone != null) {
            EVENT_FETCH_WAITERS.add(onDone);
        }
        if (!EVENT_FETCH_PENDING.compareAndSet(false, true)) {
            return;
        }
        // Ties the completion to this fetch; finishEventFetchOnClient and the result step compare
        // against it.
        long eventFetchGeneration = EVENT_FETCH_GENERATION.get();

        // Same language rule as fetchAsync: "fr" by default, and English fields only for codes
        // starting with "en" or "EN".
        String lang = "fr";
        try {
            lang = client.method_1526().method_4669();
        } catch (Exception ignored) {}
        boolean isEnglish = lang != null && (lang.startsWith("en") || lang.startsWith("EN"));
        // One trailing slash is removed from each base so the "/api/..." paths join without a
        // double slash.
        String baseUrl = net.velneza.config.VelneZaConfig.getResolvedPortalUrl();
        if (baseUrl.endsWith("/")) baseUrl = baseUrl.substring(0, baseUrl.length() - 1);
        final String finalBaseUrl = baseUrl;
        String backendUrl = net.velneza.config.VelneZaConfig.getResolvedBackendUrl();
        if (backendUrl.endsWith("/")) backendUrl = backendUrl.substring(0, backendUrl.length() - 1);
        final String finalBackendUrl = backendUrl;
        CompletableFuture<String> announcementsFuture = CompletableFuture.supplyAsync(() -> {
            try {
                String url = finalBaseUrl + "/api/announcements";
                VelneZaDiagnostics.info("[VelneZa] Requete announcements json URL: {}", url);
                return fetchRaw(url);
            } catch (Exception e) {
                VelneZaMod.LOGGER.error("[VelneZa] Echec fetch announcements: {}", e.getMessage());
                return "[]";
            }
        }, HttpExecutor.INSTANCE);
        CompletableFuture<String> eventsFuture = CompletableFuture.supplyAsync(() -> {
            try {
                String url = finalBaseUrl + "/api/events";
                VelneZaDiagnostics.info("[VelneZa] Requete events json URL: {}", url);
                return fetchRaw(url);
            } catch (Exception e) {
                VelneZaMod.LOGGER.error("[VelneZa] Echec fetch events: {}", e.getMessage());
                return "[]";
            }
        }, HttpExecutor.INSTANCE);
        // When the two bases match ignoring case, the portal events future is reused instead of
        // sending a second request. Merging a payload with itself leaves each event that has an id
        // unchanged.
        CompletableFuture<String> backendEventsFuture = finalBackendUrl.equalsIgnoreCase(finalBaseUrl)
                ? eventsFuture
                : CompletableFuture.supplyAsync(() -> {
            try {
                String url = finalBackendUrl + "/api/events";
                VelneZaDiagnostics.info("[VelneZa] Requete events live URL: {}", url);
                return fetchRaw(url);
            } catch (Exception e) {
                VelneZaMod.LOGGER.error("[VelneZa] Echec fetch events live: {}", e.getMessage());
                return "[]";
            }
        }, HttpExecutor.INSTANCE);

        // thenAcceptAsync keeps the parsing on HttpExecutor. join does not block here because
        // allOf has completed and each supplier catches its own exceptions.
        CompletableFuture.allOf(announcementsFuture, eventsFuture, backendEventsFuture).thenAcceptAsync(v -> {
            try {
                String announcementsJson = announcementsFuture.join();
                String eventsJson = mergeEventPayloads(eventsFuture.join(), backendEventsFuture.join());
                List<LeagueEvent> mergedList = new ArrayList<>();
                // All announcements are parsed in one try block. A bad element stops the remaining
                // announcements but keeps those already added, and events are still parsed
                // afterwards.
                try {
                    JsonArray array = JsonParser.parseString(announcementsJson).getAsJsonArray();
                    for (JsonElement el : array) {
                        JsonObject obj = el.getAsJsonObject();
                        // Ids become "ann_" plus the integer id, which keeps them apart from the
                        // "evt_" event ids.
                        String id = obj.has("id") && !obj.get("id").isJsonNull() ? "ann_" + obj.get("id").getAsInt() : "";
                        if (id.isEmpty()) continue;

                        // Title, content and date each try the localized field first, then the
                        // base field, else "".
                        String titleField = isEnglish ? "title_en" : "title";
                        String title = "";
                        if (obj.has(titleField) && !obj.get(titleField).isJsonNull()) {
                            title = obj.get(titleField).getAsString();
                        } else if (obj.has("title") && !obj.get("title").isJsonNull()) {
                            title = obj.get("title").getAsString();
                        }

                        String descField = isEnglish ? "content_en" : "content";
                        String desc = "";
                        if (obj.has(descField) && !obj.get(descField).isJsonNull()) {
                            desc = obj.get(descField).getAsString();
                        } else if (obj.has("content") && !obj.get("content").isJsonNull()) {
                            desc = obj.get("content").getAsString();
                        }

                        String dateField = isEnglish ? "date_en" : "date";
                        String dateVal = "";
                        if (obj.has(dateField) && !obj.get(dateField).isJsonNull()) {
                            dateVal = obj.get(dateField).getAsString();
                        } else if (obj.has("date") && !obj.get("date").isJsonNull()) {
                            dateVal = obj.get("date").getAsString();
                        }

                        // Known tags map to display labels case-insensitively; a missing or
                        // unknown tag gives "General".
                        String tag = obj.has("tag") && !obj.get("tag").isJsonNull() ? obj.get("tag").getAsString() : "general";
                        String portalTag = "General";
                        if (tag.equalsIgnoreCase("werewolf")) portalTag = "Werewolf";
                        else if (tag.equalsIgnoreCase("pokevent")) portalTag = "Pokevent UHC/BR";
                        else if (tag.equalsIgnoreCase("ligue")) portalTag = "Onyx League";

                        // A missing visible field counts as 1; only an explicit 0 hides the
                        // announcement.
                        int visible = obj.has("visible") && !obj.get("visible").isJsonNull() ? obj.get("visible").getAsInt() : 1;
                        if (visible == 0) continue;

                        LeagueEvent e = new LeagueEvent(
                                id, title, portalTag, "#FFAA00", "", false,
                                "", "", desc, "", dateVal, "", "", "", "", "", "", "",
                                false, "PLANNED"
                        );
                        mergedList.add(e);
                    }
                } catch (Exception e) {
                    VelneZaMod.LOGGER.error("[VelneZa] Error parsing announcements: {}", e.getMessage());
                }
                try {
                    JsonArray array = JsonParser.parseString(eventsJson).getAsJsonArray();
                    for (JsonElement el : array) {
                        JsonObject obj = el.getAsJsonObject();
                        String id = "";
                        // A numeric id 5 gives "evt_5". A string id makes getAsLong throw
                        // NumberFormatException, and then "evt_" is added unless already present,
                        // so "5" gives "evt_5" and "evt_5" stays as is.
                        if (obj.has("id") && !obj.get("id").isJsonNull()) {
                            try {
                                id = "evt_" + obj.get("id").getAsLong();
                            } catch (NumberFormatException nfe) {
                                String raw = obj.get("id").getAsString();
                                id = raw.startsWith("evt_") ? raw : "evt_" + raw;
                            }
                        }
                        if (id.isEmpty()) continue;

                        String titleField = isEnglish ? "title_en" : "title";
                        String title = "";
                        if (obj.has(titleField) && !obj.get(titleField).isJsonNull()) {
                            title = obj.get(titleField).getAsString();
                        } else if (obj.has("title") && !obj.get("title").isJsonNull()) {
                            title = obj.get("title").getAsString();
                        }

                        String descField = isEnglish ? "description_en" : "description";
                        String desc = "";
                        if (obj.has(descField) && !obj.get(descField).isJsonNull()) {
                            desc = obj.get(descField).getAsString();
                        } else if (obj.has("description") && !obj.get("description").isJsonNull()) {
                            desc = obj.get("description").getAsString();
                        }

                        // jsonString returns "" for absent fields, so this and the later lookups
                        // need no null checks.
                        String rules = jsonString(obj, "rules");
                        String shortDesc = jsonString(obj, "short_desc");

                        // start_date and start_time are joined by a space when both exist. Without
                        // start_date, the date_start field is used.
                        String dateVal = "";
                        if (obj.has("start_date") && !obj.get("start_date").isJsonNull()) {
                            dateVal = obj.get("start_date").getAsString();
                            if (obj.has("start_time") && !obj.get("start_time").isJsonNull()) {
                                dateVal += " " + obj.get("start_time").getAsString();
                            }
                        } else {
                            dateVal = jsonString(obj, "date_start");
                        }

                        String type = obj.has("type") && !obj.get("type").isJsonNull() ? obj.get("type").getAsString() : "event";
                        // The display tag falls back from announce_tag to tag to the event type,
                        // which itself defaults to "event".
                        String announceTag = jsonString(obj, "announce_tag");
                        if (announceTag.isBlank()) {
                            announceTag = jsonString(obj, "tag");
                        }
                        if (announceTag.isBlank()) {
                            announceTag = type;
                        }

                        // The creator falls back from creator_name to staff1 to "Staff".
                        // Collaborators come from a JSON array joined with ", ", or else from
                        // staff2.
                        String creator = jsonString(obj, "creator_name");
                        if (creator.isEmpty()) creator = jsonString(obj, "staff1");
                        if (creator.isEmpty()) creator = "Staff";
                        String collabsStr = "";
                        if (obj.has("collaborators") && !obj.get("collaborators").isJsonNull() && obj.get("collaborators").isJsonArray()) {
                            JsonArray collabsArr = obj.getAsJsonArray("collaborators");
                            List<String> cList = new ArrayList<>();
                            for (JsonElement cEl : collabsArr) {
                                cList.add(cEl.getAsString());
                            }
                            collabsStr = String.join(", ", cList);
                        } else {
                            collabsStr = jsonString(obj, "staff2");
                        }

                        String imageUrl = obj.has("image_url") && !obj.get("image_url").isJsonNull() ? obj.get("image_url").getAsString() : "";
                        String status = obj.has("status") && !obj.get("status").isJsonNull() ? obj.get("status").getAsString() : "scheduled";

                        // Only these statuses are shown, and a missing status counts as
                        // "scheduled". Any other value skips the event before its image is
                        // requested.
                        boolean isVisible = status.equalsIgnoreCase("scheduled") ||
                                            status.equalsIgnoreCase("done") ||
                                            status.equalsIgnoreCase("ongoing") ||
                                            status.equalsIgnoreCase("upcoming") ||
                                            status.equalsIgnoreCase("planned") ||
                                            status.equalsIgnoreCase("completed");

                        if (!isVisible) continue;

                        // The image is keyed by the event id with the event_ prefix. It is
                        // therefore resized to 256×256 and registered through
                        // registerEventTexture.
                        if (!imageUrl.isEmpty() && !imageUrl.equalsIgnoreCase("→ event_img_url")) {
                            downloadAndRegisterImage(client, imageUrl, id, "event_");
                        }

                        // Each flag accepts 1 or true. A boolean true makes getAsInt throw, and
                        // the catch reads it with getAsBoolean. A value that is neither throws out
                        // of the events block.
                        boolean requireRegistration = false;
                        if (obj.has("require_registration") && !obj.get("require_registration").isJsonNull()) {
                            try {
                                requireRegistration = obj.get("require_registration").getAsInt() == 1;
                            } catch (Exception ex) {
                                requireRegistration = obj.get("require_registration").getAsBoolean();
                            }
                        }
                        boolean requireTeam = false;
                        if (obj.has("require_team") && !obj.get("require_team").isJsonNull()) {
                            try { requireTeam = obj.get("require_team").getAsInt() == 1; } catch (Exception ex) { requireTeam = obj.get("require_team").getAsBoolean(); }
                        }
                        boolean requireNationalDex = false;
                        if (obj.has("require_national_dex") && !obj.get("require_national_dex").isJsonNull()) {
                            try { requireNationalDex = obj.get("require_national_dex").getAsInt() == 1; } catch (Exception ex) { requireNationalDex = obj.get("require_national_dex").getAsBoolean(); }
                        }
                        String nationalDexBlacklist = (obj.has("national_dex_blacklist") && !obj.get("national_dex_blacklist").isJsonNull())
                                                      ? obj.get("national_dex_blacklist").getAsString() : "";
                        String ownerUuid = (obj.has("owner_uuid") && !obj.get("owner_uuid").isJsonNull()) ? obj.get("owner_uuid").getAsString() : "";

                        // An absent value gives 0. Otherwise the code tries an int, then a rounded
                        // double, then the text before the first "." or ",", and uses 16 if all
                        // fail. Example: the string "12,5" fails both numeric reads and becomes
                        // 12.
                        int maxParticipants = 0;
                        if (obj.has("max_participants") && !obj.get("max_participants").isJsonNull()) {
                            try {
                                maxParticipants = obj.get("max_participants").getAsInt();
                            } catch (Exception ex) {
                                try {
                                    maxParticipants = (int) Math.round(obj.get("max_participants").getAsDouble());
                                } catch (Exception ex2) {
                                    try {
                                        String strVal = obj.get("max_participants").getAsString();
                                        if (strVal.contains(".")) {
                                            strVal = strVal.split("\\.")[0];
                                        }
                                        if (strVal.contains(",")) {
                                            strVal = strVal.split(",")[0];
                                        }
                                        maxParticipants = Integer.parseInt(strVal.trim());
                                    } catch (Exception ex3) {
                                        maxParticipants = 16;
                                    }
                                }
                            }
                        }

                        // The literal arguments are the same for every event. done is true only
                        // for status "done", and the status is stored uppercased.
                        LeagueEvent e = new LeagueEvent(
                                id, title, announceTag, "#00FFAA", imageUrl, false,
                                type, shortDesc, desc, rules, dateVal, "", creator, collabsStr, "", "", "", "",
                                status.equalsIgnoreCase("done"), status.toUpperCase(),
                                requireRegistration, requireTeam, requireNationalDex, nationalDexBlacklist, ownerUuid
                        );
                        e.setMaxParticipants(maxParticipants);
                        e.setEventType(jsonString(obj, "event_type"));
                        e.setRulesetType(jsonString(obj, "ruleset_type"));
                        // A team_size that is not a number is ignored, leaving the event's
                        // existing value.
                        if (obj.has("team_size") && !obj.get("team_size").isJsonNull()) {
                            try { e.setTeamSize(obj.get("team_size").getAsInt()); } catch (Exception ex) {}
                        }
                        if (obj.has("is_tournament") && !obj.get("is_tournament").isJsonNull()) {
                            try { e.setTournament(obj.get("is_tournament").getAsInt() == 1); } catch (Exception ex) { e.setTournament(obj.get("is_tournament").getAsBoolean()); }
                        }
                        // The English variants are stored alongside the chosen-language fields
                        // whatever the client language.
                        e.setBilingual(
                                jsonString(obj, "title_en"), jsonString(obj, "short_desc_en"),
                                jsonString(obj, "description_en"), jsonString(obj, "rules_en"));
                        mergedList.add(e);
                    }
                } catch (Exception e) {
                    VelneZaMod.LOGGER.error("[VelneZa] Error parsing events: {}", e.getMessage());
                }

                VelneZaDiagnostics.info("[VelneZa] Sync complete: loaded {} total entries (announcements + events)", mergedList.size());
                // An immutable copy is handed to the client thread.
                List<LeagueEvent> completedEvents = List.copyOf(mergedList);

                // The results are applied only if clearDynamicTextures has not run since the fetch
                // began. finishEventFetchOnClient is then called in both cases and repeats the
                // same generation check.
                client.execute(() -> {
                    if (eventFetchGeneration == EVENT_FETCH_GENERATION.get()) {
                        LeagueData.getInstance().setEvents(completedEvents);
                    }
                    finishEventFetchOnClient(eventFetchGeneration);
                });

            } catch (Exception e) {
                // On any other failure the fetch is still ended, so the pending flag clears and
                // the waiters run. LeagueData events are left unchanged.
                VelneZaMod.LOGGER.error("[VelneZa] Echec global sync backend: {}", e.getMessage());
                net.velneza.util.VelneZaDiagnostics.exception("Unhandled VelneZa exception", e);
                client.execute(() -> finishEventFetchOnClient(eventFetchGeneration));
            }
        }, HttpExecutor.INSTANCE);
    }

    /**
     * Runs on the client thread. A stale generation returns at once, because clearDynamicTextures
     * already reset the flag and the waiters. Otherwise the flag is cleared first, so a callback
     * that calls fetchEventsAsync starts a new fetch. A snapshot of the waiters is then run, and
     * removeAll takes out only those. Throwables from one callback are dropped so later callbacks
     * still run.
     */
    private static void finishEventFetchOnClient(long generation) {
        if (generation != EVENT_FETCH_GENERATION.get()) return;
        EVENT_FETCH_PENDING.set(false);
        List<Runnable> callbacks = List.copyOf(EVENT_FETCH_WAITERS);
        EVENT_FETCH_WAITERS.removeAll(callbacks);
        for (Runnable callback : callbacks) {
            try {
                callback.run();
            } catch (Throwable callbackError) {
            }
        }
    }

}
