/*
 * Holds per-category enabled and admin-only flags for the Customs screen, fetched from the backend
 * and answered from local snapshots. refresh and adminSet send HTTP requests through send, whose
 * success callback runs on the client thread and passes the reply to applyBackendSnapshot before
 * the caller's own callback. A snapshot is applied only when its revision is strictly higher than
 * the stored one. Applying it swaps in new immutable maps, rebuilds the cached admin and public
 * category lists, then clears preview, remote and pet state and forces a player data resync.
 * Battle sound and trainer sprite are always reported enabled and never admin-only.
 */
package net.velneza.dressing;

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
import java.util.Collections;
import java.util.EnumMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.function.Consumer;

import net.velneza.client.permissions.ClientAdminPermissions;
import net.velneza.client.session.SessionManager;
import net.velneza.config.VelneZaConfig;
import net.velneza.dressing.cosmetics.pet.PetRenderer;
import net.velneza.dressing.data.DressingCategory;
import net.velneza.dressing.gui.DressingScreen;
import net.velneza.dressing.manager.DressingManager;
import net.velneza.util.HttpExecutor;
import net.velneza.util.VelneZaHttpRequests;
import net.velneza.util.SharedHttpClient;
import net.minecraft.class_310;

/**
 * Client-side source of truth for Customs (dressing) category availability.
 *
 * Trainer sprite and battle music are never disabled by admins.
 * Everything else is gated by the backend-synchronized policy and its revision.
 */
public final class DressingCategoryPolicy {

    /** Canonical user-facing order for the Customs category navigation. */
    public static final List<DressingCategory> DISPLAY_ORDER = List.of(
            DressingCategory.SKIN,
            DressingCategory.HAT,
            DressingCategory.BODY,
            DressingCategory.PARTICULES,
            DressingCategory.ARMES,
            DressingCategory.OUTILS,
            DressingCategory.BATTLE_SOUND,
            DressingCategory.TRAINER_SPRITE,
            DressingCategory.PET);

    /**
     * Defaults before any snapshot arrives: every category enabled, none admin-only, revision 0,
     * and both cached lists equal to DISPLAY_ORDER, which matches those maps.
     */
    private static final Map<DressingCategory, Boolean> ALL_ENABLED = allEnabled();
    private static final Map<DressingCategory, Boolean> NONE_ADMIN_ONLY = allFalse();

    /**
     * Each map is replaced whole by an unmodifiable copy and never mutated, so a reader on another
     * thread sees either the old policy or the new one, not a mix.
     */
    private static volatile Map<DressingCategory, Boolean> enabled   = ALL_ENABLED;
    private static volatile Map<DressingCategory, Boolean> adminOnly = NONE_ADMIN_ONLY;
    /**
     * Stays 0 until a snapshot with a strictly higher revision is applied, so at startup a
     * snapshot carrying revision 0 or no revision is ignored.
     */
    private static volatile long revision = 0L;

    /**
     * Precomputed by rebuildCachedLists so the GUI can read a visible list without re-evaluating
     * the maps.
     */
    private static volatile List<DressingCategory> cachedAdminVisible  = DISPLAY_ORDER;
    private static volatile List<DressingCategory> cachedPublicVisible = DISPLAY_ORDER;

    private static Map<DressingCategory, Boolean> allEnabled() {
        EnumMap<DressingCategory, Boolean> values = new EnumMap<>(DressingCategory.class);
        for (DressingCategory category : DressingCategory.values()) values.put(category, true);
        return Collections.unmodifiableMap(values);
    }

    private static Map<DressingCategory, Boolean> allFalse() {
        EnumMap<DressingCategory, Boolean> values = new EnumMap<>(DressingCategory.class);
        for (DressingCategory category : DressingCategory.values()) values.put(category, false);
        return Collections.unmodifiableMap(values);
    }

    /**
     * Walks DISPLAY_ORDER, so only its categories can appear and TRAINER never does. Protected
     * categories go in both lists, admin-only ones in the admin list only, enabled ones in both,
     * and disabled ones in neither. Example: with only HAT admin-only and BODY disabled, admins
     * see every display category except BODY, and the public list also drops HAT.
     */
    private static void rebuildCachedLists(Map<DressingCategory, Boolean> enMap, Map<DressingCategory, Boolean> admOnlyMap) {
        List<DressingCategory> adminList  = new ArrayList<>();
        List<DressingCategory> publicList = new ArrayList<>();
        for (DressingCategory cat : DISPLAY_ORDER) {
            if (isProtected(cat)) { adminList.add(cat); publicList.add(cat); continue; }
            // Missing keys count as off here, unlike the query methods below, which default
            // enabled to true.
            boolean isAdmOnly = admOnlyMap.getOrDefault(cat, false);
            boolean isEn      = enMap.getOrDefault(cat, false);
            if (isAdmOnly) {
                adminList.add(cat);
            } else if (isEn) {
                adminList.add(cat);
                publicList.add(cat);
            }
        }
        cachedAdminVisible  = Collections.unmodifiableList(adminList);
        cachedPublicVisible = Collections.unmodifiableList(publicList);
    }

    private DressingCategoryPolicy() {}

    /** Returns the cached visible categories for an admin or a regular viewer. */
    public static List<DressingCategory> getVisibleCategories(boolean isAdmin) {
        // Both lists are unmodifiable; callers must copy one before editing it.
        return isAdmin ? cachedAdminVisible : cachedPublicVisible;
    }

    /** Returns the visible categories based on real-time permission evaluation (GUI-friendly). */
    public static List<DressingCategory> getVisibleCategories() {
        return getVisibleCategories(ClientAdminPermissions.canGlobalAdmin());
    }

    /** Checks visibility for the given viewer privilege. */
    public static boolean isVisible(DressingCategory category, boolean isAdmin) {
        // Null and protected categories count as visible; an admin-only category depends only on
        // the viewer; otherwise the global flag decides.
        if (category == null || isProtected(category)) return true;
        if (isAdminOnly(category)) return isAdmin;
        return isGloballyEnabled(category);
    }

    /** Default-variant GUI visibility check. */
    public static boolean isVisible(DressingCategory category) {
        return isVisible(category, ClientAdminPermissions.canGlobalAdmin());
    }

    /** Returns the category enabled state with privileged admin-only resolution. */
    public static boolean isEnabled(DressingCategory category) {
        // Same resolution as isVisible, but the admin check comes from the live permission and a
        // category absent from the map counts as enabled.
        if (category == null || isProtected(category)) return true;
        if (isAdminOnly(category)) return ClientAdminPermissions.canGlobalAdmin();
        return enabled.getOrDefault(category, true);
    }

    public static boolean isEnabled(String rawCategory) {
        DressingCategory category = fromApiCategory(rawCategory);
        // An unrecognised name maps to null and is treated as enabled, so unknown backend
        // categories are never blocked here.
        return category == null || isEnabled(category);
    }

    public static boolean isAdminOnly(DressingCategory category) {
        if (category == null || isProtected(category)) return false;
        return adminOnly.getOrDefault(category, false);
    }

    public static boolean isAdminOnly(String rawCategory) {
        DressingCategory category = fromApiCategory(rawCategory);
        // Unrecognised names are never admin-only.
        return category != null && isAdminOnly(category);
    }

    /** A globally enabled category, regardless of the current viewer's privilege. */
    public static boolean isGloballyEnabled(DressingCategory category) {
        if (category == null || isProtected(category)) return true;
        // Admin-only categories report false here even for admins, because this check ignores the
        // viewer's privilege.
        return enabled.getOrDefault(category, true) && !isAdminOnly(category);
    }

    public static boolean isGloballyEnabled(String rawCategory) {
        DressingCategory category = fromApiCategory(rawCategory);
        return category == null || isGloballyEnabled(category);
    }

    /** Whether a remote category may be received and displayed by this client. */
    public static boolean isRemoteVisible(DressingCategory category) {
        if (category == null || isProtected(category)) return true;
        // Admin-only categories return true even for non-admins, so remote data for them is still
        // accepted; only plainly disabled categories are refused.
        return enabled.getOrDefault(category, true) || isAdminOnly(category);
    }

    public static boolean isRemoteVisible(String rawCategory) {
        DressingCategory category = fromApiCategory(rawCategory);
        return category == null || isRemoteVisible(category);
    }

    public static boolean isProtected(DressingCategory category) {
        // These two bypass every admin flag in the query methods and are forced back on by each
        // applied snapshot.
        return category == DressingCategory.BATTLE_SOUND || category == DressingCategory.TRAINER_SPRITE;
    }

    public static long revision() { return revision; }

    public static void refresh(Consumer<JsonObject> success, Consumer<String> failure) {
        // Unauthenticated GET; on success the reply is applied as a snapshot before the caller's
        // callback sees it.
        HttpRequest request = requestBuilder("/api/dressing/category-settings", false)
                .GET()
                .build();
        send(request, json -> {
            applyBackendSnapshot(json);
            if (success != null) success.accept(json);
        }, failure);
    }

    public static void adminSet(String category, boolean value, Consumer<JsonObject> success, Consumer<String> failure) {
        // true maps to the enabled mode and false to the disabled mode.
        adminSet(category, value ? "true" : "false", success, failure);
    }

    public static void adminSet(String category, String mode, Consumer<JsonObject> success, Consumer<String> failure) {
        // Rejects names fromApiCategory cannot map before any request is sent; the failure
        // callback receives the code on the client thread.
        if (fromApiCategory(category) == null) {
            fail(failure, "dressing_category_unknown");
            return;
        }
        JsonObject body = new JsonObject();
        // Mode is matched case-insensitively after trimming, and any spelling not listed,
        // including null or blank, falls to the disabled branch. Example: " Admin_Only " becomes
        // "admin_only" and sends enabled false, admin_only true, mode admin-only.
        String m = (mode == null) ? "" : mode.trim().toLowerCase(Locale.ROOT);
        if ("admin-only".equals(m) || "admin_only".equals(m) || "admin only".equals(m) || "adminonly".equals(m)) {
            body.addProperty("enabled", false);
            body.addProperty("admin_only", true);
            body.addProperty("mode", "admin-only");
        } else if ("true".equals(m) || "enabled".equals(m) || "enable".equals(m)) {
            body.addProperty("enabled", true);
            body.addProperty("admin_only", false);
            body.addProperty("mode", "enabled");
        } else {
            body.addProperty("enabled", false);
            body.addProperty("admin_only", false);
            body.addProperty("mode", "disabled");
        }
        // URLEncoder turns spaces into '+', which a path segment does not read as a space, so they
        // are rewritten: "battle music" becomes "battle%20music". The path uses the caller's
        // spelling, not the enum name.
        String encoded = URLEncoder.encode(category, StandardCharsets.UTF_8).replace("+", "%20");
        // Authenticated PUT whose reply is applied as a snapshot just like refresh, so the local
        // policy changes only when the backend returns a newer revision.
        HttpRequest request = requestBuilder("/api/dressing/admin/category-settings/" + encoded, true)
                .PUT(HttpRequest.BodyPublishers.ofString(body.toString()))
                .build();
        send(request, json -> {
            applyBackendSnapshot(json);
            if (success != null) success.accept(json);
        }, failure);
    }

    public static void applyBackendSnapshot(JsonObject root) {
        // A reply without a categories array leaves the policy untouched.
        if (root == null || !root.has("categories") || !root.get("categories").isJsonArray()) return;
        // A missing or unreadable revision falls back to the current one and is therefore rejected
        // by the strict comparison below.
        long incomingRevision = number(root, "revision", revision);
        if (incomingRevision <= revision) return;

        // Starts from all enabled and none admin-only, so any category the payload omits becomes
        // enabled.
        EnumMap<DressingCategory, Boolean> next = new EnumMap<>(DressingCategory.class);
        EnumMap<DressingCategory, Boolean> nextAdminOnly = new EnumMap<>(DressingCategory.class);
        for (DressingCategory category : DressingCategory.values()) {
            next.put(category, true);
            nextAdminOnly.put(category, false);
        }

        JsonArray categories = root.getAsJsonArray("categories");
        for (JsonElement element : categories) {
            if (!element.isJsonObject()) continue;
            JsonObject row = element.getAsJsonObject();
            DressingCategory category = fromApiCategory(string(row, "category"));
            // Unknown names and protected categories in the payload are skipped.
            if (category == null || isProtected(category)) continue;
            String modeStr = string(row, "mode").trim().toLowerCase(Locale.ROOT);
            // A row is admin-only if its admin_only flag is true or its mode spells admin-only in
            // any accepted form. Example: {"category":"hats","mode":"admin-only","enabled":true}
            // makes HAT admin-only and not enabled, since enabled is stored as !isAdmOnly && isEn.
            boolean isAdmOnly = bool(row, "admin_only", false) || "admin-only".equals(modeStr) || "admin_only".equals(modeStr)
                    || "admin only".equals(modeStr) || "adminonly".equals(modeStr);
            boolean isEn = bool(row, "enabled", true);
            nextAdminOnly.put(category, isAdmOnly);
            next.put(category, !isAdmOnly && isEn);
        }
        // Reasserts the protected categories after the loop, whatever the payload held.
        next.put(DressingCategory.BATTLE_SOUND, true);
        next.put(DressingCategory.TRAINER_SPRITE, true);
        nextAdminOnly.put(DressingCategory.BATTLE_SOUND, false);
        nextAdminOnly.put(DressingCategory.TRAINER_SPRITE, false);

        // The new maps and cached lists are published before the revision advances.
        enabled   = Collections.unmodifiableMap(next);
        adminOnly = Collections.unmodifiableMap(nextAdminOnly);
        rebuildCachedLists(next, nextAdminOnly);
        revision = incomingRevision;

        // Drops previews, remote dressing data and pet state and resyncs the player's data so they
        // are rebuilt under the new policy.
        DressingPreviewState.clear();
        DressingScreen.skinPreviewOverride = null;
        RemoteDressingCache.clear();
        PetRenderer.clear();
        DressingManager.getInstance().forceSyncPlayerData();
    }

    public static DressingCategory fromApiCategory(String value) {
        // Null or blank input normalises to "" and falls to the default, returning null. Spellings
        // that differ only in case, underscores, hyphens or repeated spaces map alike:
        // "Battle_Music" and "battle-music" both give BATTLE_SOUND.
        String key = normalize(value);
        return switch (key) {
            case "skin", "skins" -> DressingCategory.SKIN;
            case "hat", "hats", "chapeau", "chapeaux" -> DressingCategory.HAT;
            case "body", "corps", "aile", "ailes", "wings", "corps / ailes" -> DressingCategory.BODY;
            case "particule", "particules", "particle", "particles" -> DressingCategory.PARTICULES;
            // Internal category; not part of the public display order.
            case "trainer", "trail", "trails", "trainee", "trainees" -> DressingCategory.TRAINER;
            case "pet", "pets", "companion", "companions", "compagnon", "compagnons", "pet / compagnon" -> DressingCategory.PET;
            case "arme", "armes", "weapon", "weapons" -> DressingCategory.ARMES;
            case "outil", "outils", "tool", "tools" -> DressingCategory.OUTILS;
            case "battle music", "battle sound" -> DressingCategory.BATTLE_SOUND;
            case "trainer sprite", "trainer sprites", "sprite de dresseur", "sprites de dresseur" -> DressingCategory.TRAINER_SPRITE;
            default -> null;
        };
    }

    private static String normalize(String value) {
        // Lowercases, turns underscores and hyphens into spaces and collapses whitespace runs: "
        // Corps  /  Ailes " becomes "corps / ailes".
        return String.valueOf(value == null ? "" : value).trim().toLowerCase(Locale.ROOT)
                .replace('_', ' ')
                .replace('-', ' ')
                .replaceAll("\\s+", " ");
    }

    private static HttpRequest.Builder requestBuilder(String path, boolean authenticated) {
        String base = VelneZaConfig.getResolvedBackendUrl();
        // Drops one trailing slash so joining with a path that starts with "/" does not produce a
        // double slash.
        if (base.endsWith("/")) base = base.substring(0, base.length() - 1);
        HttpRequest.Builder builder = VelneZaHttpRequests.newBuilder()
                .uri(URI.create(base + path))
                .timeout(Duration.ofSeconds(12))
                .header("Accept", "application/json")
                .header("Content-Type", "application/json");
        // Identity headers are added only when present, and the UUID is sent without dashes.
        if (authenticated) {
            String actor = SessionManager.getAuthenticatedPlayerUuid();
            String session = SessionManager.getSessionKey();
            if (actor != null && !actor.isBlank()) builder.header("X-Player-UUID", actor.replace("-", ""));
            if (session != null && !session.isBlank()) builder.header("X-Session-Key", session);
        }
        return builder;
    }

    private static void send(HttpRequest request, Consumer<JsonObject> success, Consumer<String> failure) {
        SharedHttpClient.INSTANCE.sendAsync(request, HttpResponse.BodyHandlers.ofString())
                .thenAcceptAsync(response -> {
                    try {
                        // An empty body is treated as an empty object so status handling still
                        // runs.
                        JsonObject json = (response.body() == null || response.body().isBlank())
                                ? new JsonObject()
                                : JsonParser.parseString(response.body()).getAsJsonObject();
                        // Non-2xx replies report the body's code, else its error, else http_ plus
                        // the status, for example http_503. A body that is not a JSON object lands
                        // in the catch as invalid_response.
                        if (response.statusCode() / 100 == 2) runClient(() -> success.accept(json));
                        else fail(failure, json.has("code") ? json.get("code").getAsString()
                                : (json.has("error") ? json.get("error").getAsString() : "http_" + response.statusCode()));
                    } catch (Exception ignored) {
                        fail(failure, "invalid_response");
                    }
                }, HttpExecutor.INSTANCE)
                .exceptionally(error -> { fail(failure, "network_error"); return null; });
    }

    private static boolean bool(JsonObject json, String key, boolean fallback) {
        // Missing, null or non-boolean values give the fallback.
        try { return json.has(key) && !json.get(key).isJsonNull() ? json.get(key).getAsBoolean() : fallback; }
        catch (Exception ignored) { return fallback; }
    }

    private static long number(JsonObject json, String key, long fallback) {
        // Missing or non-numeric values give the fallback.
        try { return json.has(key) ? json.get(key).getAsLong() : fallback; }
        catch (Exception ignored) { return fallback; }
    }

    private static String string(JsonObject json, String key) {
        // Missing or unreadable values give "", so callers can trim without a null check.
        try { return json.has(key) ? json.get(key).getAsString() : ""; }
        catch (Exception ignored) { return ""; }
    }

    private static void fail(Consumer<String> failure, String error) {
        // A null failure callback silently drops the error; otherwise it runs on the client
        // thread.
        if (failure != null) runClient(() -> failure.accept(error));
    }

    private static void runClient(Runnable runnable) {
        // The runnable is queued through the client's execute; if method_1551 returns null, it is
        // discarded.
        class_310 client = class_310.method_1551();
        if (client != null) client.execute(runnable);
    }
}
