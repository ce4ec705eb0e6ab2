/*
 * Resolves a class_8685 skin value for a social entry from a raw UUID string and a name, and
 * memoizes results in static concurrent maps keyed by the normalized UUID, the raw UUID and the
 * lowercased name. resolve first checks the memo. Otherwise it tries the client's player list,
 * world players, the DressingRoom custom skin through textureFromUrl and NpcSkinLoader, the skin
 * manager, a Mojang name lookup and an external skin URL. Asynchronous fetches write only into the
 * memo through cacheResolvedSkin, so their results show up on a later resolve call.
 * clearResolvedCache bumps a generation counter that cacheGeneration exposes, so readers can
 * notice resets.
 */
package net.velneza.social;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mojang.authlib.GameProfile;

import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

import net.velneza.client.skin.VanillaSkinStabilityCache;
import net.velneza.dressing.RemoteDressingCache;
import net.velneza.npc.NpcSkinLoader;
import net.velneza.util.HttpExecutor;
import net.velneza.util.VelneZaHttpRequests;
import net.velneza.util.SharedHttpClient;
import net.minecraft.class_1068;
import net.minecraft.class_1657;
import net.minecraft.class_2960;
import net.minecraft.class_310;
import net.minecraft.class_640;
import net.minecraft.class_742;
import net.minecraft.class_8685;

/**
 * Résout les skins des joueurs dans l'onglet Social.
 *
 * Ordre :
 * 1. PlayerInfo de la liste des joueurs ;
 * 2. entité joueur présente dans le monde ;
 * 3. skin personnalisé du DressingRoom, prioritaire s'il est chargé ;
 * 4. fetch asynchrone via le SkinManager et l'API Mojang ;
 * 5. fallback mc-heads.net.
 */
public final class SocialPlayerSkinResolver {
    /**
     * Memoized result per key; cacheResolvedSkin stores one value under the stable key, the raw
     * UUID as given, its dash-free lowercase form and the lowercased name, so a lookup by any of
     * them hits.
     */
    private static final Map<String, class_8685> RESOLVED_SKINS = new ConcurrentHashMap<>();
    /**
     * Write time in milliseconds for each memo key, used only to choose the oldest key to evict
     * once RESOLVED_SKINS passes 512 entries.
     */
    private static final Map<String, Long> RESOLVED_AT = new ConcurrentHashMap<>();
    /**
     * Stable keys with a skin manager fetch in flight, so repeated resolve calls start one fetch
     * per entry; the key is removed on completion, failure or a synchronous throw.
     */
    private static final Set<String> PENDING_FETCH = ConcurrentHashMap.newKeySet();
    private static final Set<String> PENDING_MOJANG_LOOKUP = ConcurrentHashMap.newKeySet();
    private static final AtomicLong CACHE_GENERATION = new AtomicLong();

    private SocialPlayerSkinResolver() {
    }

    /**
     * Bumps the generation, then empties the memo and both pending sets. Clearing the pending sets
     * lets the next resolve start new fetches, and callbacks of fetches already in flight can
     * still write into the emptied maps afterwards.
     */
    public static void clearResolvedCache() {
        CACHE_GENERATION.incrementAndGet();
        RESOLVED_SKINS.clear();
        RESOLVED_AT.clear();
        PENDING_FETCH.clear();
        PENDING_MOJANG_LOOKUP.clear();
    }

    public static long cacheGeneration() {
        return CACHE_GENERATION.get();
    }

    /**
     * Returns null when client is null, or when the UUID does not parse, the name is blank and
     * nothing is memoized under the raw UUID. In every other case a value is returned, at worst
     * class_1068.method_4648's value for the UUID. Fetches started here never change this call's
     * result.
     */
    public static class_8685 resolve(class_310 client, String rawUuid, String rawName) {
        if (client == null) return null;

        // A null name becomes empty, which turns off every name-based step below.
        String cleanName = rawName == null ? "" : rawName.trim();
        UUID parsedUuid = parseUuid(rawUuid);
        // When the UUID does not parse, a version 3 UUID is derived from "OfflinePlayer:" plus the
        // name, so a name-only entry still gets UUID-based lookups.
        if (parsedUuid == null && !cleanName.isBlank()) {
            parsedUuid = UUID.nameUUIDFromBytes(("OfflinePlayer:" + cleanName).getBytes(StandardCharsets.UTF_8));
        }

        // Memo key is the raw UUID with dashes removed and lowercased, or the lowercased name when
        // no UUID string is given; "AB-CD" gives "abcd". An unparseable raw UUID is still used as
        // the key.
        String stableKey = rawUuid != null && !rawUuid.isBlank()
                ? rawUuid.replace("-", "").toLowerCase(Locale.ROOT)
                : cleanName.toLowerCase(Locale.ROOT);

        // Déjà résolu pour cette entrée sociale : on vérifie juste si un skin personnalisé
        // du DressingRoom remplace le skin mémorisé.
        if (!stableKey.isBlank()) {
            class_8685 cached = RESOLVED_SKINS.get(stableKey);
            if (cached != null) {
                if (parsedUuid != null) {
                    RemoteDressingCache.RemoteEquipment remoteEquipment = RemoteDressingCache.get(parsedUuid);
                    String remoteCustomSkin = remoteEquipment == null ? null : remoteEquipment.getCustomSkin();
                    class_8685 remoteTextures = textureFromUrl(client, remoteCustomSkin, parsedUuid, true);
                    // A memoized value is replaced only by a DressingRoom skin with a different
                    // comp_1626; while NpcSkinLoader is still loading, textureFromUrl returns null
                    // and the memo wins.
                    if (remoteTextures != null && !remoteTextures.comp_1626().equals(cached.comp_1626())) {
                        cacheResolvedSkin(stableKey, rawUuid, cleanName, remoteTextures);
                        return remoteTextures;
                    }
                }
                return cached;
            }
        }

        class_640 entry = null;
        class_8685 textures = null;

        // 1) PlayerInfo de la liste des joueurs.
        if (client.method_1562() != null) {
            if (parsedUuid != null) entry = client.method_1562().method_2871(parsedUuid);
            if (entry == null && !cleanName.isBlank()) entry = client.method_1562().method_2874(cleanName);
            if (entry != null) textures = entry.method_52810();
        }

        // 2) Se replier sur l'entité joueur présente dans le monde.
        if (textures == null && client.field_1687 != null) {
            if (parsedUuid != null) {
                class_1657 player = client.field_1687.method_18470(parsedUuid);
                if (player instanceof class_742 remote) textures = remote.method_52814();
            }
            if (textures == null && !cleanName.isBlank()) {
                for (class_742 remote : client.field_1687.method_18456()) {
                    if (remote.method_5477().getString().equalsIgnoreCase(cleanName)) {
                        textures = remote.method_52814();
                        break;
                    }
                }
            }
        }

        // Checked after the list and world lookups so that a loaded DressingRoom skin overrides
        // them; if it is still loading, resolution goes on and a later call picks it up.
        if (parsedUuid != null) {
            // Source prioritaire : skin personnalisé du DressingRoom, y compris pour les UUID offline.
            RemoteDressingCache.RemoteEquipment remoteEquipment = RemoteDressingCache.get(parsedUuid);
            String remoteCustomSkin = remoteEquipment == null ? null : remoteEquipment.getCustomSkin();
            class_8685 remoteTextures = textureFromUrl(client, remoteCustomSkin, parsedUuid, true);
            if (remoteTextures != null) {
                cacheResolvedSkin(stableKey, rawUuid, cleanName, remoteTextures);
                return remoteTextures;
            }
        }

        if (textures != null && parsedUuid != null) {
            // Éviter de reprendre le fallback par défaut Steve/Alex si autre chose existe.
            class_8685 fallback = class_1068.method_4648(parsedUuid);
            // A value whose comp_1626 equals that of class_1068.method_4648 for this UUID is
            // neither cached nor returned here, so the slower sources below still get their
            // chance.
            if (!textures.comp_1626().equals(fallback.comp_1626())) {
                cacheResolvedSkin(stableKey, rawUuid, cleanName, textures);
                // Mémorise aussi dans VanillaSkinStabilityCache.
                return VanillaSkinStabilityCache.stabilize(parsedUuid, entry, textures);
            }
        }

        // 3) Demander explicitement au SkinManager avec une GameProfile complète.
        if (parsedUuid != null && !PENDING_FETCH.contains(stableKey)) {
            UUID finalParsedUuid = parsedUuid;
            GameProfile profile = new GameProfile(finalParsedUuid, cleanName);
            try {
                // Marked before the call and removed on success, exceptional completion or a
                // thrown exception, so a failed fetch does not block later retries.
                PENDING_FETCH.add(stableKey);
                // Results matching the per-UUID class_1068 value are dropped, so only a distinct
                // skin reaches the memo for the next resolve call.
                client.method_1582().method_52863(profile).thenAccept(resolved -> {
                    PENDING_FETCH.remove(stableKey);
                    if (resolved != null) {
                        class_8685 fallback = class_1068.method_4648(finalParsedUuid);
                        if (!resolved.comp_1626().equals(fallback.comp_1626())) {
                            cacheResolvedSkin(stableKey, rawUuid, cleanName, resolved);
                            VanillaSkinStabilityCache.stabilize(finalParsedUuid, null, resolved);
                        }
                    }
                }).exceptionally(ignored -> {
                    PENDING_FETCH.remove(stableKey);
                    return null;
                });
            } catch (Throwable ignored) {
                PENDING_FETCH.remove(stableKey);
            }
            // method_52862's value for the same profile becomes textures, used by the final
            // stabilize step if the external URL yields nothing; this runs even when a fetch is
            // already pending.
            textures = client.method_1582().method_52862(profile);
        }
        // Pour un UUID absent ou offline, retrouve l'UUID en ligne via l'API Mojang.
        final UUID finalParsedUuid = parsedUuid;
        // Set.add returns false when a lookup for this lowercased name is already running, so each
        // name has at most one request in flight. UUIDs built from the name above are version 3, so offline
        // entries are looked up here too.
        if (!cleanName.isBlank() && (finalParsedUuid == null || finalParsedUuid.version() == 3)
                && PENDING_MOJANG_LOOKUP.add(cleanName.toLowerCase(Locale.ROOT))) {
            // The request is built on HttpExecutor and sent with sendAsync, so resolve returns
            // without waiting for it.
            CompletableFuture.runAsync(() -> {
                try {
                    HttpRequest request = VelneZaHttpRequests.newBuilder()
                            .uri(URI.create("https://api.mojang.com/users/profiles/minecraft/" + cleanName))
                            .timeout(Duration.ofSeconds(6))
                            .header("Accept", "application/json")
                            .GET()
                            .build();
                    SharedHttpClient.INSTANCE.sendAsync(request, HttpResponse.BodyHandlers.ofString())
                            .thenAccept(response -> {
                                try {
                                    // Only a 200 with a non-blank body is parsed; any parse or
                                    // type error is swallowed by the catch below, and the lookup
                                    // then yields nothing.
                                    if (response.statusCode() == 200 && response.body() != null && !response.body().isBlank()) {
                                        JsonObject json = JsonParser.parseString(response.body()).getAsJsonObject();
                                        if (json.has("id")) {
                                            String rawId = json.get("id").getAsString();
                                            UUID realUuid = parseUuid(rawId);
                                            if (realUuid != null) {
                                                GameProfile onlineProfile = new GameProfile(realUuid, cleanName);
                                                // The skin manager is asked with the online UUID,
                                                // but the result is memoized under the original keys
                                                // and stabilized under the offline UUID, so the
                                                // offline entry later finds the online skin.
                                                client.method_1582().method_52863(onlineProfile).thenAccept(resolved -> {
                                                    if (resolved != null) {
                                                        class_8685 fallback = class_1068.method_4648(realUuid);
                                                        if (!resolved.comp_1626().equals(fallback.comp_1626())) {
                                                            cacheResolvedSkin(stableKey, rawUuid, cleanName, resolved);
                                                            if (finalParsedUuid != null) VanillaSkinStabilityCache.stabilize(finalParsedUuid, null, resolved);
                                                        }
                                                    }
                                                });
                                            }
                                        }
                                    }
                                } catch (Throwable ignored) {}
                            })
                            .whenComplete((res, ex) -> PENDING_MOJANG_LOOKUP.remove(cleanName.toLowerCase(Locale.ROOT)));
                } catch (Throwable ignored) {
                    // Reached when building or sending the request throws before whenComplete is
                    // attached.
                    PENDING_MOJANG_LOOKUP.remove(cleanName.toLowerCase(Locale.ROOT));
                }
            }, HttpExecutor.INSTANCE);
        }

        // 4) Fallback externe via mc-heads.net.
        String url = "";
        // The name is preferred and URL-encoded; the UUID form is its 32 hex digits without
        // dashes.
        if (!cleanName.isBlank()) {
            url = "https://mc-heads.net/skin/" + URLEncoder.encode(cleanName, StandardCharsets.UTF_8);
        } else if (parsedUuid != null) {
            url = "https://mc-heads.net/skin/" + parsedUuid.toString().replace("-", "");
        }
        // When both name and UUID are missing the URL is empty, and textureFromUrl returns null at
        // once.
        class_8685 external = textureFromUrl(client, url, parsedUuid, false);
        if (external != null) {
            cacheResolvedSkin(stableKey, rawUuid, cleanName, external);
            return external;
        }

        // Last resort: stabilize whatever entry and textures were found, or fall back to
        // class_1068.method_4648's value when stabilize returns null.
        if (parsedUuid != null) {
            class_8685 stabilized = VanillaSkinStabilityCache.stabilize(parsedUuid, entry, textures);
            return stabilized != null ? stabilized : class_1068.method_4648(parsedUuid);
        }
        // Reached only with no parsed or derived UUID, which requires a blank name, so textures is
        // still null.
        return textures;
    }

    /**
     * Writes the value under up to four keys with one timestamp, then evicts oldest keys until
     * RESOLVED_SKINS is back to 512. Each eviction scans all of RESOLVED_AT.
     */
    private static void cacheResolvedSkin(String stableKey, String rawUuid, String cleanName, class_8685 textures) {
        if (textures == null) return;

        long now = System.currentTimeMillis();
        if (stableKey != null && !stableKey.isBlank()) {
            RESOLVED_SKINS.put(stableKey, textures);
            RESOLVED_AT.put(stableKey, now);
        }
        if (rawUuid != null && !rawUuid.isBlank()) {
            RESOLVED_SKINS.put(rawUuid, textures);
            // When the raw UUID is already dash-free and lowercase, both puts hit the same key and
            // count once.
            RESOLVED_SKINS.put(rawUuid.replace("-", "").toLowerCase(Locale.ROOT), textures);
            RESOLVED_AT.put(rawUuid, now);
            RESOLVED_AT.put(rawUuid.replace("-", "").toLowerCase(Locale.ROOT), now);
        }
        if (cleanName != null && !cleanName.isBlank()) {
            RESOLVED_SKINS.put(cleanName.toLowerCase(Locale.ROOT), textures);
            RESOLVED_AT.put(cleanName.toLowerCase(Locale.ROOT), now);
        }

        // Garde un cache borné en évinçant les entrées les plus anciennes.
        while (RESOLVED_SKINS.size() > 512) {
            // Keys written together share a timestamp, so ties go to whichever key min meets
            // first; if RESOLVED_AT is empty while RESOLVED_SKINS is still too large, the loop
            // stops.
            String oldest = RESOLVED_AT.entrySet().stream()
                    .min(Map.Entry.comparingByValue())
                    .map(Map.Entry::getKey)
                    .orElse(null);
            if (oldest == null) break;
            RESOLVED_AT.remove(oldest);
            RESOLVED_SKINS.remove(oldest);
        }
    }

    /**
     * Builds a class_8685 from a skin NpcSkinLoader has loaded for the URL, or returns null while
     * it is not loaded yet. Other fields come from class_1068.method_4648 for fallbackUuid, or for
     * a UUID derived from the URL when fallbackUuid is null. The model comes from
     * NpcSkinLoader.getModel.
     */
    private static class_8685 textureFromUrl(class_310 client, String model, UUID fallbackUuid, boolean secure) {
        if (client == null || model == null || model.isBlank()) return null;
        UUID baseUuid = fallbackUuid == null ? UUID.nameUUIDFromBytes(model.getBytes(StandardCharsets.UTF_8)) : fallbackUuid;
        class_8685 base = class_1068.method_4648(baseUuid);
        class_2960 skin = NpcSkinLoader.getSkin(model);
        if (skin == null) {
            // Déclenche le chargement du skin via le loader ; rien n'est encore disponible.
            NpcSkinLoader.getOrDefault(model, base.comp_1626());
            return null;
        }
        return new class_8685(skin, null, base.comp_1627(), base.comp_1628(), NpcSkinLoader.getModel(model), secure);
    }

    /**
     * Accepts 32 hex digits with or without dashes; dashes are stripped and reinserted at
     * 8-4-4-4-12, so "0123456789abcdef0123456789abcdef" becomes
     * "01234567-89ab-cdef-0123-456789abcdef". Null, other lengths or strings UUID.fromString
     * rejects give null.
     */
    public static UUID parseUuid(String raw) {
        if (raw == null) return null;
        String clean = raw.replace("-", "").trim();
        if (clean.length() != 32) return null;
        try {
            return UUID.fromString(clean.substring(0, 8) + "-"
                    + clean.substring(8, 12) + "-"
                    + clean.substring(12, 16) + "-"
                    + clean.substring(16, 20) + "-"
                    + clean.substring(20));
        } catch (Exception ignored) {
            return null;
        }
    }
}
