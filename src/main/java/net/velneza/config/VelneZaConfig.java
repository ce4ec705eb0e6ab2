/*
 * Holds the mod's user settings and turns the three stored backend addresses and the admin token
 * into the values other code uses. register loads the file through AutoConfig, rewrites outdated
 * addresses back to the public default and saves only if something changed; get then returns the
 * loaded instance. Each getResolved method passes stored addresses through resolveUrl, which asks
 * a cached check whether the client is in singleplayer or on a local server. The cached answer
 * lives until invalidateConnectionResolution clears it.
 */
package net.velneza.config;

import me.shedaniel.autoconfig.AutoConfig;
import me.shedaniel.autoconfig.ConfigData;
import me.shedaniel.autoconfig.annotation.Config;
import me.shedaniel.autoconfig.annotation.ConfigEntry;
import me.shedaniel.autoconfig.serializer.GsonConfigSerializer;

import net.fabricmc.api.EnvType;
import net.fabricmc.loader.api.FabricLoader;
import net.velneza.util.VelneZaDiagnostics;

/**
 * Settings stored by AutoConfig with Gson under the name "velneza". The static helpers turn the
 * stored URLs and token into the values to use. When the game is connected locally, the public
 * backend addresses are swapped for the local default at run time.
 */
@Config(name = "velneza")
public class VelneZaConfig
implements ConfigData {
    /**
     * Null means not yet computed. It is volatile so that the value written inside the lock in
     * isLocalOrSingleplayer is seen by threads that read it without locking.
     */
    private static volatile Boolean localOrSingleplayerCache;

    /**
     * Double-checked locking runs computeLocalOrSingleplayer once per invalidation. The answer
     * found on first use stays fixed after the player joins or leaves a world, until
     * invalidateConnectionResolution clears it.
     */
    private static boolean isLocalOrSingleplayer() {
        Boolean cached = localOrSingleplayerCache;
        if (cached != null) {
            return cached;
        }
        synchronized (VelneZaConfig.class) {
            cached = localOrSingleplayerCache;
            if (cached != null) {
                return cached;
            }
            boolean resolved = VelneZaConfig.computeLocalOrSingleplayer();
            localOrSingleplayerCache = resolved;
            return resolved;
        }
    }

    /**
     * Client classes are reached only by reflection, under the game's run-time (intermediary) names,
     * and a dedicated server returns before any of them is loaded. Any exception, such as a missing class or method or a null unboxed result,
     * counts as not local.
     */
    private static boolean computeLocalOrSingleplayer() {
        try {
            // On a dedicated server none of the client classes below is touched.
            if (FabricLoader.getInstance().getEnvironmentType() == EnvType.SERVER) {
                return false;
            }
            Class<?> mcClass = Class.forName("net.minecraft.class_310");
            Object mc = mcClass.getMethod("method_1551", new Class[0]).invoke(null, new Object[0]);
            if (mc == null) {
                return false;
            }
            boolean isInSingleplayer = (Boolean)mcClass.getMethod("method_1542", new Class[0]).invoke(mc, new Object[0]);
            if (isInSingleplayer) {
                return true;
            }
            // When not in singleplayer, the object returned by method_1558 decides, and null
            // counts as not local.
            Object serverEntry = mcClass.getMethod("method_1558", new Class[0]).invoke(mc, new Object[0]);
            if (serverEntry == null) {
                return false;
            }
            Class<?> serverInfoClass = Class.forName("net.minecraft.class_642");
            String addr = (String)serverInfoClass.getField("field_3761").get(serverEntry);
            if (addr == null) {
                return false;
            }
            addr = addr.toLowerCase();
            // Only the part before the first colon is compared, so "localhost:25565" becomes
            // "localhost" and counts as local, and lowercasing first lets "LOCALHOST" match too.
            // An empty host such as ":25565" also counts as local, while any other name or
            // loopback form does not.
            String cleanAddr = addr.contains(":") ? addr.split(":")[0] : addr;
            return cleanAddr.isEmpty() || cleanAddr.equals("localhost") || cleanAddr.equals("127.0.0.1");
        }
        catch (Exception e) {
            return false;
        }
    }

    /**
     * Clears the cached answer so the next resolveUrl recomputes it; register calls this before
     * loading.
     */
    public static void invalidateConnectionResolution() {
        localOrSingleplayerCache = null;
    }

    /**
     * Null or empty input resolves to the local default whatever the connection. Otherwise the
     * connection check runs first. When it reports local, the two public host forms must match
     * exactly, while the two listed IP addresses may appear anywhere in the string, so the public
     * host followed by a path is not redirected.
     */
    private static String resolveUrl(String url) {
        if (url == null || url.isEmpty()) {
            return "http://localhost:3000";
        }
        // Public backend addresses are redirected to a local backend when playing locally
        if (VelneZaConfig.isLocalOrSingleplayer() && (url.equals("https://api.modbackend.example") || url.equals("http://api.modbackend.example") || url.contains("203.0.113.10") || url.contains("203.0.113.20"))) {
            return "http://localhost:3000";
        }
        return url;
    }

    public static String getResolvedBackendUrl() {
        String baseUrl = VelneZaConfig.resolveUrl(VelneZaConfig.get().backendUrl);
        if (baseUrl.equals("http://localhost:3000")) {
            return baseUrl;
        }
        String npcUrl = VelneZaConfig.resolveUrl(VelneZaConfig.get().npcBackendUrl);
        if (npcUrl.contains("localhost") || npcUrl.contains("127.0.0.1")) {
            return npcUrl;
        }
        return baseUrl;
    }

    /**
     * Derives the portal address from the resolved backend address by text substitution: the
     * public API host maps to the public portal host, and local port 3000 maps to 5001. Any other
     * address is returned unchanged.
     */
    public static String getResolvedPortalUrl() {
        String baseUrl = VelneZaConfig.getResolvedBackendUrl();
        if (baseUrl.contains("api.modbackend.example")) {
            return baseUrl.replace("api.modbackend.example", "modbackend.example");
        }
        if (baseUrl.contains("localhost:3000")) {
            return baseUrl.replace("localhost:3000", "localhost:5001");
        }
        if (baseUrl.contains("127.0.0.1:3000")) {
            return baseUrl.replace("127.0.0.1:3000", "127.0.0.1:5001");
        }
        return baseUrl;
    }

    /**
     * Falls back to the resolved backend address only when its own value resolves to the local
     * default and the backend one does not. Example: an empty loupgarouBackendUrl with a non-local
     * backendUrl yields the backend address.
     */
    public static String getResolvedLoupGarouBackendUrl() {
        String baseUrl = VelneZaConfig.resolveUrl(VelneZaConfig.get().loupgarouBackendUrl);
        if (baseUrl.equals("http://localhost:3000")) {
            String bUrl = VelneZaConfig.getResolvedBackendUrl();
            if (!bUrl.equals("http://localhost:3000")) {
                return bUrl;
            }
        }
        return baseUrl;
    }

    /**
     * Uses the same fallback as getResolvedLoupGarouBackendUrl, but checks resolveUrl(backendUrl)
     * directly instead of getResolvedBackendUrl, which itself reads npcBackendUrl.
     */
    public static String getResolvedNpcBackendUrl() {
        String baseUrl = VelneZaConfig.resolveUrl(VelneZaConfig.get().npcBackendUrl);
        if (baseUrl.equals("http://localhost:3000")) {
            String bUrl = VelneZaConfig.resolveUrl(VelneZaConfig.get().backendUrl);
            if (!bUrl.equals("http://localhost:3000")) {
                return bUrl;
            }
        }
        return baseUrl;
    }

    /**
     * A null or empty adminToken is replaced by a fixed development token only in a development
     * environment. Elsewhere the token is returned as stored, possibly null or empty, and all four
     * public token getters share this one value.
     */
    private static String resolveToken() {
        String token = VelneZaConfig.get().adminToken;
        if ((token == null || token.isEmpty()) && FabricLoader.getInstance().isDevelopmentEnvironment()) {
            return "DEV_ADMIN_TOKEN_PLACEHOLDER";
        }
        return token;
    }

    public static String getNpcAdminToken() {
        return VelneZaConfig.resolveToken();
    }

    public static String getItemAdminToken() {
        return VelneZaConfig.resolveToken();
    }

    public static String getParcoursAdminToken() {
        return VelneZaConfig.resolveToken();
    }

    public static String getPokeventAdminToken() {
        return VelneZaConfig.resolveToken();
    }

    /**
     * This is only the stored default; resolveUrl may swap it for the local default at run time.
     */
    @ConfigEntry.Gui.Tooltip
    public String backendUrl = "https://api.modbackend.example";
    @ConfigEntry.Gui.Tooltip
    public String loupgarouBackendUrl = "https://api.modbackend.example";
    @ConfigEntry.Gui.Tooltip
    public String npcBackendUrl = "https://api.modbackend.example";
    @ConfigEntry.Gui.Tooltip
    public String adminToken = "";
    @ConfigEntry.Gui.Tooltip
    public double mapOffsetX = 0.0;
    @ConfigEntry.Gui.Tooltip
    public double mapOffsetZ = 0.0;
    @ConfigEntry.Gui.Tooltip
    public String discordWebhookUrl = "";
    @ConfigEntry.Gui.Tooltip
    public String discordMentionRoleId = "";
    /**
     * BoundedDiscrete gives the range that AutoConfig's settings screen offers for this value.
     */
    @ConfigEntry.BoundedDiscrete(min=10L, max=600L)
    public int syncIntervalSeconds = 60;
    public boolean showBadgeValues = true;
    @ConfigEntry.Gui.Tooltip
    public String audioLanguage = "auto";
    @ConfigEntry.Gui.Tooltip
    public String textLanguage = "auto";
    public int pokeAdventureMusicVolume = 70;
    public int pokeAdventureEffectsVolume = 100;
    public int pokeAdventureTextSpeed = 2;
    public boolean pokeAdventureReducedMotion = false;
    public boolean pokeAdventureShowPlayers = true;
    public int pokeAdventurePlayerOpacity = 45;
    @ConfigEntry.BoundedDiscrete(min=0L, max=100L)
    public int masterSoundVolume = 65;
    @ConfigEntry.BoundedDiscrete(min=0L, max=100L)
    public int battleMusicVolume = 100;
    @ConfigEntry.BoundedDiscrete(min=0L, max=100L)
    public int battleSoundEffectsVolume = 100;
    public boolean battleMusicMuted = false;
    @ConfigEntry.BoundedDiscrete(min=0L, max=100L)
    public int pokeQuizMusicVolume = 100;
    @ConfigEntry.BoundedDiscrete(min=0L, max=100L)
    public int pokeQuizSoundEffectsVolume = 100;
    public boolean pokeQuizMusicMuted = false;
    @ConfigEntry.BoundedDiscrete(min=0L, max=100L)
    public int onyxSpeakerListenerVolume = 100;
    @ConfigEntry.BoundedDiscrete(min=0L, max=100L)
    public int werewolfNarratorVolume = 100;
    public boolean showMusicHud = true;
    @ConfigEntry.Gui.Tooltip
    public boolean blockVanillaMusic = false;
    @ConfigEntry.Gui.Tooltip
    public boolean entityCullingEnabled = true;
    @ConfigEntry.Gui.Tooltip
    public boolean debugLogs = false;
    @ConfigEntry.BoundedDiscrete(min=8L, max=128L)
    public int npcCullingDistance = 64;
    @ConfigEntry.BoundedDiscrete(min=8L, max=128L)
    public int worldObjectCullingDistance = 64;
    @ConfigEntry.Gui.Tooltip
    public String displayTimeZone = "Europe/Paris";
    /**
     * register forces this back to true on every start, so a saved false does not last past a
     * restart.
     */
    @ConfigEntry.Gui.Tooltip
    public boolean werewolfMode = true;
    @ConfigEntry.BoundedDiscrete(min=0L, max=5L)
    public int selectedSneakActionIndex = 0;
    public boolean kKeyConflictResolved = false;
    public boolean pKeyConflictResolved = false;

    /**
     * Must run before get can return stored values. It clears the connection cache, registers the
     * Gson-backed holder, then repairs the loaded values.
     */
    public static void register() {
        VelneZaConfig.invalidateConnectionResolution();
        AutoConfig.register(VelneZaConfig.class, GsonConfigSerializer::new);
        try {
            VelneZaConfig conf = VelneZaConfig.get();
            boolean changed = false;
            // A value that is null, empty, contains either listed IP or contains localhost:3000 is
            // reset to the public default, while other ports on localhost survive. Redirection to
            // the local backend therefore happens only at run time in resolveUrl.
            if (conf.backendUrl == null || conf.backendUrl.isEmpty() || conf.backendUrl.contains("203.0.113.10") || conf.backendUrl.contains("203.0.113.20") || conf.backendUrl.contains("localhost:3000")) {
                conf.backendUrl = "https://api.modbackend.example";
                changed = true;
            }
            if (conf.loupgarouBackendUrl == null || conf.loupgarouBackendUrl.isEmpty() || conf.loupgarouBackendUrl.contains("203.0.113.10") || conf.loupgarouBackendUrl.contains("203.0.113.20") || conf.loupgarouBackendUrl.contains("localhost:3000")) {
                conf.loupgarouBackendUrl = "https://api.modbackend.example";
                changed = true;
            }
            if (conf.npcBackendUrl == null || conf.npcBackendUrl.isEmpty() || conf.npcBackendUrl.contains("203.0.113.10") || conf.npcBackendUrl.contains("203.0.113.20") || conf.npcBackendUrl.contains("localhost:3000")) {
                conf.npcBackendUrl = "https://api.modbackend.example";
                changed = true;
            }
            if (!conf.werewolfMode) {
                conf.werewolfMode = true;
                changed = true;
            }
            // The file is rewritten only when at least one field was changed above.
            if (changed) {
                AutoConfig.getConfigHolder(VelneZaConfig.class).save();
                VelneZaDiagnostics.info("[VelneZaConfig] Outdated configuration URLs or werewolfMode auto-upgraded/enforced to https://api.modbackend.example");
            }
        }
        catch (Exception e) {
            // Failures here are logged and not rethrown; the holder registered above stays in
            // place.
            VelneZaDiagnostics.error("[VelneZaConfig] Failed to auto-upgrade config file: " + e.getMessage());
        }
    }

    /**
     * Before register, or whenever the holder lookup throws, each call returns a new default
     * instance, so edits made to it are neither kept nor saved.
     */
    public static VelneZaConfig get() {
        try {
            return AutoConfig.getConfigHolder(VelneZaConfig.class).getConfig();
        }
        catch (Throwable ignored) {
            return new VelneZaConfig();
        }
    }
}
