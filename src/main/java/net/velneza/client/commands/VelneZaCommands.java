package net.velneza.client.commands;

import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import java.net.http.HttpClient;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;

import net.fabricmc.fabric.api.client.command.v2.ClientCommandManager;
import net.fabricmc.fabric.api.client.command.v2.FabricClientCommandSource;
import net.velneza.VelneZaMod;
import net.velneza.arena.ArenaDefinition;
import net.velneza.arena.ArenaManager;
import net.velneza.arena.StructureEditMode;
import net.velneza.arena.gui.ArenaBattleHistoryScreen;
import net.velneza.arena.gui.ArenaCreateScreen;
import net.velneza.arena.gui.ArenaMasterDashboardScreen;
import net.velneza.client.gui.LeagueStructureManagementScreen;
import net.velneza.client.phone.PhoneDataManager;
import net.velneza.network.BackendSync;
import net.velneza.util.SharedHttpClient;
import net.minecraft.class_2558;
import net.minecraft.class_2561;
import net.minecraft.class_2568;
import net.minecraft.class_310;
import net.minecraft.class_5250;
import com.mojang.brigadier.suggestion.Suggestions;
import com.mojang.brigadier.suggestion.SuggestionsBuilder;
import net.velneza.client.permissions.ClientAdminPermissions;
import net.minecraft.class_2172;
import java.util.Comparator;
import java.util.LinkedHashSet;
import java.util.Locale;
import static net.fabricmc.fabric.api.client.command.v2.ClientCommandManager.argument;
import static net.fabricmc.fabric.api.client.command.v2.ClientCommandManager.literal;
import com.mojang.brigadier.arguments.IntegerArgumentType;
import com.mojang.brigadier.builder.RequiredArgumentBuilder;
import java.net.URI;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import net.velneza.community.CommunityCommands;
import net.velneza.pokeadventure.PokeAdventureAdminCommands;
import net.velneza.pokeadventure.PokeAdventureAdminScreen;
import net.velneza.pokeadventure.PokeAdventureHttp;
import net.velneza.pokeadventure.PokeAdventureLab2DScreen;
import net.velneza.pokeadventure.PokeAdventureMultiplayerScreen;
import net.minecraft.class_640;
import net.minecraft.class_746;
import net.velneza.headevent.HeadEventApi;
import net.velneza.headevent.HeadEventEditMode;
import net.velneza.headevent.HeadEventManager;
import net.velneza.headevent.gui.AdminHeadEventMenuScreen;
import net.velneza.safarihunt.SafariHuntManager;
import net.velneza.util.LanguageUtil;
import com.google.gson.JsonObject;
import com.mojang.brigadier.context.CommandContext;
import java.util.Arrays;
import net.velneza.client.session.SessionManager;
import net.velneza.pokekart.PokeKartApiClient;
import net.velneza.pokekart.PokeKartI18n;
import net.velneza.pokekart.PokeKartItemType;
import net.velneza.pokekart.PokeKartState;
import net.velneza.safarihunt.SafariHuntApi;
import net.velneza.safarihunt.gui.AdminSafariHuntMenuScreen;
import net.velneza.safarihunt.gui.SafariHuntScreen;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import java.util.HashSet;
import java.util.Set;
import java.util.function.Consumer;
import net.velneza.leaderboard.LeaderboardCache;
import net.velneza.npc.AdminNpcScreen;
import net.velneza.npc.NpcCache;
import net.velneza.npc.NpcData;
import net.velneza.npc.NpcRestClient;
import net.velneza.pokekart.PokeKartAdminApi;
import net.velneza.world.WorldObjectCache;
import net.velneza.world.WorldObjectData;
import net.velneza.world.WorldObjectRestClient;
import java.util.ArrayList;
import net.velneza.dressing.api.AdminCatalogCache;
import net.velneza.npc.NpcPose;
import net.velneza.parcours.BackendApi;
import net.velneza.parcours.ParcoursEditMode;
import net.velneza.pokekart.PokeKartEditSession;
import net.minecraft.class_239;
import net.minecraft.class_243;
import net.minecraft.class_3417;
import net.minecraft.class_3959;
import net.minecraft.class_3965;
import com.mojang.brigadier.Command;
import com.mojang.brigadier.arguments.BoolArgumentType;
import com.mojang.brigadier.arguments.DoubleArgumentType;
import net.velneza.client.admin.AdminCaseClaimTracker;
import net.velneza.client.admin.AdminPendingCasesScreen;
import net.velneza.client.admin.AdminPlayerCasesScreen;
import net.velneza.dressing.api.DressingApiClient;
import net.velneza.pokevent.PokeventCommands;
import net.velneza.cheezy.CheezyApi;
import net.velneza.dressing.DressingCategoryPolicy;
import net.velneza.client.phone.apps.MusicApp;
import net.velneza.client.phone.gui.ModernLeaguePhoneScreen;
import net.velneza.speaker.SpeakerApi;
import net.velneza.world.WorldObjectRenderer;
import java.util.UUID;
import net.velneza.client.quest.EphemeralActivityTracker;
import net.velneza.client.quest.EphemeralQuestAdminApi;
import net.velneza.client.quest.EphemeralQuestAdminScreen;
import net.velneza.dressing.gui.AdminCosmeticScreen;
import net.velneza.ranks.RankApi;
import net.velneza.ranks.RankDisplayCache;
import net.velneza.items.ItemBackendClient;
import net.velneza.parcours.ParcoursCommands;
import com.google.gson.JsonParser;
import me.shedaniel.autoconfig.AutoConfig;
import net.velneza.config.VelneZaConfig;
import net.velneza.data.LeagueData;
import net.velneza.data.PlayerProfile;
import net.velneza.pokevent.PokeventCrypto;
import com.mojang.brigadier.arguments.FloatArgumentType;
import java.time.Duration;
import net.velneza.client.carddex.CardDexData;
import net.velneza.client.carddex.CardDexModIntegration;
import net.velneza.client.carddex.CardDexNetworkClient;
import net.velneza.client.gui.LeagueTournamentScreen;
import net.velneza.leaderboard.EventBracketScreen;
import net.velneza.tournament.TournamentManager;
import net.velneza.util.HttpExecutor;
import net.velneza.util.VelneZaHttpRequests;
import net.minecraft.class_124;
import net.minecraft.class_1799;
import net.minecraft.class_2487;
import net.minecraft.class_7923;
import net.minecraft.class_9279;
import net.minecraft.class_9334;
import net.velneza.adminmagic.AdminMagicApi;
import net.velneza.adminmagic.AdminMagicState;
import net.velneza.tournament.TeamManager;
import net.velneza.client.phone.PhoneNumberFormatter;
import net.velneza.client.phone.social.PhoneSocialClient;
import net.velneza.client.security.IllegalItemAdminScreen;
import net.velneza.client.security.IllegalItemMonitor;
import net.velneza.client.tickets.SupportTicketClient;
import net.velneza.client.onyx.OnyxAccessPolicy;
import net.velneza.client.phone.apps.SMSApp;
import net.velneza.client.phone.social.PhoneSocialState;
import net.velneza.client.tickets.SupportTicketAdminScreen;
import net.velneza.community.CommunityApiClient;
import java.time.Instant;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import net.velneza.client.phone.PhoneState;

/**
 * Client-side chat commands for arenas and structures, with their suggestion caches
 * and editing state.
 * <p>
 * Client-side command tree.
 * <p>
 * This class holds the client-side editing state for parcours and PokeKart maps, along with the
 * admin command handlers that read and write it.
 * <p>
 * Client-side admin command tree. Each action runs only on the client and returns 1 once it has
 * been handed off.
 * <p>
 * These are client-side builders and handlers for the VelneZa admin subcommands. Every handler
 * re-checks global admin permission and reports server results asynchronously. adminTr takes the
 * French text first and the English text second.
 * <p>
 * Builds the VelneZa client command subtrees. Admin nodes are hidden unless
 * ClientAdminPermissions.canGlobalAdmin() holds. Handlers that issue a request return 1 regardless
 * of its outcome, and results or errors are reported only through the body and error callbacks.
 * <p>
 * Client-side command handlers. Admin handlers send their request to the backend and report the
 * reply as chat feedback, mostly bilingual English or French.
 */
public class VelneZaCommands {

    private record AdminCommunitySuggestion(String id, String name, String tag, String owner, int members) {
    }

    private static final HttpClient HTTP_CLIENT = SharedHttpClient.INSTANCE;
    private static final String DEFAULT_SECRET = "CHANGE_ME_SECRET";

    /**
     * Guards the fields below as a unit: the cached list, its deadline, the shared pending request
     * and the player the cache belongs to.
     */
    private static final Object ADMIN_COMMUNITY_SUGGEST_LOCK = new Object();
    private static volatile List<AdminCommunitySuggestion> adminCommunitySuggestions = List.of();
    private static volatile CompletableFuture<List<AdminCommunitySuggestion>> adminCommunitySuggestRequest = null;
    private static volatile long adminCommunitySuggestExpiresAt = 0L;
    private static volatile String adminCommunitySuggestActor = "";

    /**
     * expiresAt is an epoch-millisecond deadline. names is an immutable copy.
     */
    private record PhonePlayerSuggestionCache(long expiresAt, List<String> names) {
    }

    /**
     * Access-ordered LinkedHashMap with removeEldestEntry turns this into an LRU cache: once a
     * 33rd key is added, the least recently read or written entry is dropped, so it never holds
     * more than 32 entries. The synchronized wrapper covers single calls only; iterating over it
     * still needs a synchronized block on the map.
     */
    private static final Map<String, PhonePlayerSuggestionCache> PHONE_PLAYER_SUGGESTIONS = Collections.synchronizedMap(
            new LinkedHashMap<String, PhonePlayerSuggestionCache>(32, 0.75f, true) {
                @Override
                protected boolean removeEldestEntry(Map.Entry<String, PhonePlayerSuggestionCache> eldest) {
                    return size() > 32;
                }
            });

    /**
     * expiresAt is in epoch milliseconds; names holds only the server candidates, not the online
     * players.
     */
    private record StructureOwnerSuggestionCache(long expiresAt, List<String> names) {
    }

    /**
     * Same 32-entry LRU scheme as the phone player cache, kept separate so the two caches don't
     * evict each other's entries.
     */
    private static final Map<String, StructureOwnerSuggestionCache> STRUCTURE_OWNER_SUGGESTIONS = Collections.synchronizedMap(
            new LinkedHashMap<String, StructureOwnerSuggestionCache>(32, 0.75f, true) {
                @Override
                protected boolean removeEldestEntry(Map.Entry<String, StructureOwnerSuggestionCache> eldest) {
                    return size() > 32;
                }
            });
    /**
     * Empty string with expiry 0 means no pending reset token. These fields are written from
     * request callbacks and read by tab completion, hence volatile.
     */
    private static volatile String pokeSnapResetToken = "";
    private static volatile long pokeSnapResetTokenExpiresAt = 0L;
    private static volatile String phoneResetAllToken = "";
    private static volatile long phoneResetAllTokenExpiresAt = 0L;
    // Liste courante en mémoire des anneaux pla\u00e7\u00e9s avant la sauvegarde finale
    // Parcours edit state
    /**
     * Copy-on-write lists let the editing screens iterate while another thread replaces the
     * contents, without a ConcurrentModificationException.
     */
    public static final List<Map<String, Object>> editingRings = new CopyOnWriteArrayList<>();
    public static final List<String> editingPlaylist = new CopyOnWriteArrayList<>();
    /**
     * These static fields are shared by every command call and are only reset by code that assigns
     * them.
     */
    public static int editingDifficulty = 0;
    public static final List<String> editingParcoursType = new CopyOnWriteArrayList<>();
    public static final List<String> editingMobility = new CopyOnWriteArrayList<>();
    /**
     * An empty name means no session is loaded; edit-mode refuses to run until add or edit has set
     * it.
     */
    public static String editingName = "";
    public static String editingDisplayName = "";
    public static String editingRingColor = "green";
    /**
     * 300000 ms is 5 minutes. It is also the fallback applied when an edited course has no
     * max_time_ms.
     * <p>
     * Default time limit in milliseconds: 300000 ms is 5 minutes.
     * <p>
     * The default limit is 300,000 ms, which is 5 minutes.
     */
    public static long editingMaxTimeMs = 300000L;

    /**
     * Every screen opened here first asks for a fresh phone data sync, then waits briefly before
     * switching screens.
     */
    private static void openStructureScreen(int initialTab) {
        class_310 mc = class_310.method_1551();

        // A failing sync must not stop the screen from opening. Throwable is caught so that errors
        // are swallowed as well as exceptions.
        try {
            PhoneDataManager.forceSync();
        } catch (Throwable ignored) {
        }

        // The delayed executor runs on a background thread, so the screen change is handed back to
        // the client thread. The 100 ms gap means the screen opens only after the command handler
        // has returned.
        CompletableFuture
                .delayedExecutor(100, TimeUnit.MILLISECONDS)
                .execute(() -> mc.execute(() -> mc.method_1507(new LeagueStructureManagementScreen(initialTab))));
    }

    private static LiteralArgumentBuilder<FabricClientCommandSource> buildWarpCommand(String commandName,
                                                                                      String warpTarget) {
        return ClientCommandManager.literal(commandName)
                .executes(ctx -> {
                    class_310 mc = class_310.method_1551();
                    // With no player loaded, nothing is sent, but the command still reports
                    // success.
                    if (mc.field_1724 != null) {
                        mc.field_1724.field_3944.method_45731("warp " + warpTarget);
                    }
                    return 1;
                });
    }

    private static LiteralArgumentBuilder<FabricClientCommandSource> buildArenaOrStructureCommand(String commandName) {
        // This flag changes only the wording of the permit-refusal message. Any command name
        // starting with "struct" counts as a structure.
        boolean isStructure = commandName.startsWith("struct");

        return ClientCommandManager.literal(commandName)
                .executes(ctx -> {
                    openStructureScreen(0);
                    return 1;
                })
                .then(ClientCommandManager.literal("menu").executes(ctx -> {
                    openStructureScreen(0);
                    return 1;
                }))
                .then(ClientCommandManager.literal("ask").executes(ctx -> {
                    openStructureScreen(0);
                    return 1;
                }))
                .then(ClientCommandManager.literal("history").executes(ctx -> {
                    class_310 mc = class_310.method_1551();
                    CompletableFuture
                            .delayedExecutor(100, TimeUnit.MILLISECONDS)
                            .execute(() -> mc.execute(() -> mc.method_1507(new ArenaBattleHistoryScreen(null, "owner", ""))));
                    return 1;
                }))
                .then(ClientCommandManager.literal("create")
                        .then(ClientCommandManager.argument("name", StringArgumentType.greedyString())
                                .executes(ctx -> {
                                    String name = StringArgumentType.getString(ctx, "name");
                                    class_310 mc = class_310.method_1551();
                                    // The permit check runs asynchronously. Its callbacks run off
                                    // the client thread, so both outcomes are handed back through
                                    // mc.execute.
                                    VelneZaMod.getArenaApiClient().fetchPermits().thenAccept(permits -> {
                                        // A plain CREATION permit counts only while it is active
                                        // and not yet tied to an arena. The three UNLIMITED types
                                        // count regardless of their active flag.
                                        boolean hasPermit = permits.stream().anyMatch(p ->
                                                (("CREATION".equalsIgnoreCase(p.type) && p.assignedArenaId == null && p.active))
                                                        || "CREATION-UNLIMITED".equalsIgnoreCase(p.type)
                                                        || "ARENA-UNLIMITED".equalsIgnoreCase(p.type)
                                                        || "STRUCTURE-UNLIMITED".equalsIgnoreCase(p.type)
                                        );
                                        mc.execute(() -> {
                                            if (hasPermit) {
                                                mc.method_1507(new ArenaCreateScreen(name, null));
                                            } else {
                                                mc.field_1724.method_7353(class_2561.method_43470(isStructure ? "§8[§cVelneza§8] §cVous devez posséder un permis de création disponible pour créer une structure." : "§8[§cVelneza§8] §cVous devez posséder un permis de création disponible pour créer une arène."), false);
                                            }
                                        });
                                    }).exceptionally(ex -> {
                                        mc.execute(() -> mc.field_1724.method_7353(class_2561.method_43470("§8[§cVelneza§8] §cErreur lors de la vérification de vos permis."), false));
                                        // Returning null ends the chain here, so the failure is
                                        // reported once and not propagated.
                                        return null;
                                    });
                                    return 1;
                                })))
                .then(ClientCommandManager.literal("edit")
                        .executes(ctx -> {
                            // With no name given, the selector starts with an empty filter.
                            StructureEditMode.openSelectorAndStart("");
                            return 1;
                        })
                        .then(ClientCommandManager.argument("name", StringArgumentType.greedyString())
                                .executes(ctx -> {
                                    StructureEditMode
                                            .openSelectorAndStart(StringArgumentType.getString(ctx, "name"));
                                    return 1;
                                })))
                .then(ClientCommandManager.literal("on")
                        .then(ClientCommandManager.argument("name", StringArgumentType.greedyString())
                                .executes(ctx -> setArenaActiveStatus(ctx.getSource(),
                                        StringArgumentType.getString(ctx, "name"), true))))
                .then(ClientCommandManager.literal("off")
                        .then(ClientCommandManager.argument("name", StringArgumentType.greedyString())
                                .executes(ctx -> setArenaActiveStatus(ctx.getSource(),
                                        StringArgumentType.getString(ctx, "name"), false))))
                .then(ClientCommandManager.literal("leave")
                        .executes(ctx -> {
                            ArenaManager.leaveActiveArena();
                            return 1;
                        }))
                .then(ClientCommandManager.literal("available")
                        .executes(ctx -> executeGymAvailable(ctx.getSource())))
                .then(ClientCommandManager.literal("dashboard")
                        .executes(ctx -> {
                            class_310 mc = class_310
                                    .method_1551();
                            if (mc.field_1724 == null)
                                return 0;
                            String uuid = mc.field_1724.method_5845().replace("-", "").toLowerCase();

                            mc.field_1724.method_7353(class_2561.method_43470("§e[Arène] Recherche de vos arènes..."), false);
                            VelneZaMod.getArenaApiClient().fetchOwnedArenas().thenAccept(myGyms -> mc.execute(() -> {
                                if (myGyms.isEmpty()) {
                                    mc.field_1724.method_7353(class_2561.method_43470(
                                            "§cVous ne possédez aucune arène. Créez-en une avec /velneza arena create <nom>"),
                                            false);
                                } else {
                                    // When several arenas are owned, only the first one returned
                                    // is opened.
                                    mc.method_1507(
                                            new ArenaMasterDashboardScreen(myGyms.get(0)));
                                }
                            }));
                            return 1;
                        }))
                .then(ClientCommandManager.literal("respond-participation")
                        .then(ClientCommandManager.argument("requestId", StringArgumentType.string())
                                .then(ClientCommandManager.argument("status", StringArgumentType.string())
                                        .executes(ctx -> {
                                            String reqId = StringArgumentType.getString(ctx, "requestId");
                                            String status = StringArgumentType.getString(ctx, "status");
                                            executeRespondParticipation(ctx.getSource(), reqId, status);
                                            return 1;
                                        }))));
    }

    /**
     * Returns 0 only when no player is loaded. Otherwise it returns 1 at once, before the backend
     * has answered.
     */
    public static int executeGymAvailable(FabricClientCommandSource source) {
        class_310 mc = class_310.method_1551();
        if (mc.field_1724 == null) return 0;
        // The UUID is sent without dashes and in lower case, e.g.
        // "123E4567-E89B-12D3-A456-426614174000" becomes "123e4567e89b12d3a456426614174000".
        String uuid = mc.field_1724.method_5845().replace("-", "").toLowerCase();

        // Le backend bascule l'état et renvoie le nouvel état
        mc.field_1724.method_7353(
                class_2561.method_43470("§e[VelneZa] Changement de disponibilité d'arène en cours..."), false);

        // No target state is passed. The backend toggles the current one and the callback receives
        // the resulting state.
        BackendSync.setGymAvailableAsync(uuid, null, newState -> {
            mc.execute(() -> {
                if (newState) {
                    mc.field_1724.method_7353(
                            class_2561.method_43470("§a[VelneZa] ✔ Vos arènes sont maintenant §lDISPONIBLES§r§a. Les challengers peuvent vous défier !"),
                            false);
                } else {
                    mc.field_1724.method_7353(
                            class_2561.method_43470("§c[VelneZa] ✖ Vos arènes sont maintenant §lINDISPONIBLES§r§c. Aucun challenger ne peut vous défier tant que vous ne réactivez pas."),
                            false);
                }
            });
        });

        return 1;
    }

    /**
     * Lists every arena or structure with clickable actions built from commandName. The list title
     * and the empty-list message depend only on isStructure.
     */
    private static void executeStructureIdHelper(FabricClientCommandSource source, String commandName, boolean isStructure) {
        class_310 mc = class_310.method_1551();
        if (mc.field_1724 == null) return;

        String listTitle = isStructure ? "Structures" : "Arènes";
        mc.field_1724.method_7353(
                class_2561.method_43470("§e[Admin] Récupération des informations et identifiants des " + listTitle.toLowerCase() + "..."),
                false);

        VelneZaMod.getArenaApiClient().fetchArenas().thenAccept(list -> {
            mc.execute(() -> {
                // The player may have left the world while the request was in flight.
                if (mc.field_1724 == null) return;
                mc.field_1724.method_7353(class_2561.method_43470("\u00a76\u2554\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2557"), false);
                mc.field_1724.method_7353(class_2561.method_43470("§6║  §eVelneZa Admin — Helper IDs " + listTitle), false);
                mc.field_1724.method_7353(class_2561.method_43470("§7║  §8Cliquez sur un ID ou une action"), false);
                mc.field_1724.method_7353(class_2561.method_43470("\u00a76\u255a\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u255d"), false);

                // Header lines are always shown. A null or empty result ends the listing after
                // them.
                if (list == null || list.isEmpty()) {
                    mc.field_1724.method_7353(class_2561.method_43470("§7(Aucune " + (isStructure ? "structure" : "arène") + " trouvée)"), false);
                    return;
                }

                for (ArenaDefinition a : list) {
                    String id = a.canonicalId();
                    // Entries without a canonical id are skipped, because every action below is
                    // built from that id.
                    if (id == null || id.isBlank()) continue;

                    String name = (a.name != null && !a.name.isBlank()) ? a.name : "Sans nom";
                    // An explicit lifecycle status wins. Without one, the status is derived from
                    // the active flag.
                    String status = a.lifecycleStatus != null ? a.lifecycleStatus : (a.active ? "ACTIVE" : "INACTIVE");

                    // Couleur du statut selon l'état de la structure
                    boolean isArchived = "ARCHIVED".equalsIgnoreCase(status) || "DELETED".equalsIgnoreCase(status);
                    // Archived or deleted entries are red whatever their active flag is. Otherwise
                    // green means active and grey means inactive.
                    String statusColor = isArchived ? "§c" : (a.active ? "§a" : "§7");
                    String statusLabel = statusColor + "[" + status + "]";

                    class_5250 line = class_2561.method_43470("§7• ");

                    // Bouton ID (cliquable pour insérer dans le chat la commande de purge directe)
                    class_5250 idText = class_2561.method_43470("§e" + id)
                            .method_27694(s -> s
                                    .method_10958(new class_2558(
                                            class_2558.class_2559.field_11745,
                                            "/velneza admin " + commandName + " purge " + id
                                    ))
                                    .method_10949(new class_2568(
                                            class_2568.class_5247.field_24342,
                                            class_2561.method_43470("§6" + name
                                                    + "\n§7ID: §f" + id
                                                    + "\n§7Type: §f" + a.type
                                                    + "\n§7Owner: §f" + a.ownerUUID
                                                    + "\n§7Statut: " + statusLabel
                                                    + "\n§eCliquer pour insérer /velneza admin " + commandName + " purge " + id)
                                    ))
                            );
                    line.method_10852(idText);

                    // Nom et statut complet pour indiquer le type précis (ARCHIVE vs INACTIF)
                    line.method_10852(class_2561.method_43470(" §f(" + name + ") " + statusLabel + " "));

                    // ACTION 1 : RESTAURER
                    if (isArchived) {
                        line.method_10852(class_2561.method_43470("§a[↺ Restaurer]")
                                .method_27694(s -> s
                                        .method_10958(new class_2558(
                                                class_2558.class_2559.field_11745,
                                                "/velneza admin " + commandName + " restore " + id
                                        ))
                                        .method_10949(new class_2568(
                                                class_2568.class_5247.field_24342,
                                                class_2561.method_43470("§aRestaurer cette structure en brouillon")
                                        ))
                                ));

                        line.method_10852(class_2561.method_43470(" "));

                        line.method_10852(class_2561.method_43470("§c[🗑 Purger]")
                                .method_27694(s -> s
                                        .method_10958(new class_2558(
                                                class_2558.class_2559.field_11745,
                                                "/velneza admin " + commandName + " purge " + id
                                        ))
                                        .method_10949(new class_2568(
                                                class_2568.class_5247.field_24342,
                                                class_2561.method_43470("§cSupprimer définitivement et purger la base de données")
                                        ))
                                ));
                    } else {
                        // ACTION 2 : ARCHIVER (SOFT DELETE)
                        line.method_10852(class_2561.method_43470("§6[📦 Archiver]")
                                .method_27694(s -> s
                                        .method_10958(new class_2558(
                                                class_2558.class_2559.field_11745,
                                                "/velneza admin " + commandName + " delete " + id
                                        ))
                                        .method_10949(new class_2568(
                                                class_2568.class_5247.field_24342,
                                                class_2561.method_43470("§6Archiver (soft delete) cette structure")
                                        ))
                                ));

                        line.method_10852(class_2561.method_43470(" "));

                        // ACTION 3 : PURGER (HARD DELETE)
                        line.method_10852(class_2561.method_43470("§c[🗑 Purger]")
                                .method_27694(s -> s
                                        .method_10958(new class_2558(
                                                class_2558.class_2559.field_11745,
                                                "/velneza admin " + commandName + " purge " + id
                                        ))
                                        .method_10949(new class_2568(
                                                class_2568.class_5247.field_24342,
                                                class_2561.method_43470("§cSupprimer définitivement (purge immédiate)")
                                        ))
                                ));
                    }

                    // One chat line is sent per entry, holding the id, the name, the status and
                    // the action buttons.
                    mc.field_1724.method_7353(line, false);
                }

                mc.field_1724.method_7353(
                        class_2561.method_43470("§7Astuce : Tapez §e/velneza admin " + commandName + " purge <id> §7(TAB pour autocomplétion des IDs)."),
                        false
                );
            });
        }).exceptionally(err -> {
            mc.execute(() -> {
                if (mc.field_1724 != null) {
                    mc.field_1724.method_7353(
                            class_2561.method_43470("§c[Admin] Erreur lors de la récupération des " + listTitle.toLowerCase() + " : " + err.getMessage()),
                            false);
                }
            });
            return null;
        });
    }

    /**
     * Construit une commande d'administration d'arènes ou de structures.
     * Elle ajoute les alias d'identifiant, la liste, la suppression douce, la restauration et la suppression définitive.
     */
    private static LiteralArgumentBuilder<FabricClientCommandSource> buildAdminArenaOrStructureCommand(String commandName) {
        // Any command name starting with "struct" switches the labels and adds the create and
        // owner subcommands. Every other name is handled as arenas.
        boolean isStructure = commandName.startsWith("struct");
        String entityLabel = isStructure ? "la structure" : "l'arène";
        String listTitle = isStructure ? "Structures" : "Arènes";
        // requires hides the node from players without global admin rights. Each executes checks
        // again and returns 0 when refused.
        var root = ClientCommandManager.literal(commandName)
            .requires(source -> ClientAdminPermissions.canGlobalAdmin())
            .executes(context -> {
                // With no subcommand, the root behaves the same as helper and ids.
                if (!checkGlobalAdminPermission(context.getSource())) return 0;
                executeStructureIdHelper(context.getSource(), commandName, isStructure);
                return 1;
            })
            .then(ClientCommandManager.literal("list")
                .executes(context -> {
                    if (!checkGlobalAdminPermission(context.getSource())) return 0;
                    var mc = net.minecraft.class_310.method_1551();
                    // The chat lines below go through this field, so nothing is sent and 0 is
                    // returned when it is null.
                    if (mc.field_1724 == null) return 0;
                    mc.field_1724.method_7353(class_2561.method_43470("§e[Admin] Récupération de la liste des " + listTitle.toLowerCase() + "..."), false);
                    // The command returns 1 as soon as the request is sent; the list is printed
                    // later by the callback, one line per definition.
                    net.velneza.VelneZaMod.getArenaApiClient().fetchArenas().thenAccept(list -> {
                        mc.execute(() -> {
                            mc.field_1724.method_7353(class_2561.method_43470("§6=== Liste des " + listTitle + " ==="), false);
                            for (net.velneza.arena.ArenaDefinition a : list) {
                                String msg = String.format("§e- %s (§7ID: %s, Type: %s, Owner: %s, Active: %b, État: %s)",
                                    a.name, a.canonicalId(), a.type, a.ownerUUID,
                                    a.active, a.lifecycleStatus);
                                mc.field_1724.method_7353(class_2561.method_43470(msg), false);
                            }
                        });
                    });
                    return 1;
                }))
            .then(ClientCommandManager.literal("helper")
                .executes(context -> {
                    if (!checkGlobalAdminPermission(context.getSource())) return 0;
                    executeStructureIdHelper(context.getSource(), commandName, isStructure);
                    return 1;
                }))
            .then(ClientCommandManager.literal("ids")
                .executes(context -> {
                    if (!checkGlobalAdminPermission(context.getSource())) return 0;
                    executeStructureIdHelper(context.getSource(), commandName, isStructure);
                    return 1;
                }))
            .then(ClientCommandManager.literal("purge")
                .executes(context -> {
                    if (!checkGlobalAdminPermission(context.getSource())) return 0;
                    context.getSource().sendFeedback(class_2561.method_43470("§c[Admin] Usage: §f/velneza admin " + commandName + " purge <id>\n§7Utilisez §e/velneza admin " + commandName + " helper §7pour afficher la liste interactive des IDs."));
                    return 1;
                })
                .then(ClientCommandManager.argument("id", StringArgumentType.string())
                    .suggests((context, builder) -> suggestAdminStructures(builder))
                    .executes(context -> {
                        if (!checkGlobalAdminPermission(context.getSource())) return 0;
                        // The id argument uses string(), so a quoted id containing spaces is
                        // accepted here, unlike the word() ids of create.
                        String id = StringArgumentType.getString(context, "id");
                        var mc = net.minecraft.class_310.method_1551();
                        if (mc.field_1724 == null) return 0;
                        mc.field_1724.method_7353(class_2561.method_43470("§c[Admin] Purge définitive de " + entityLabel + " " + id + " en cours..."), false);
                        // Purge is permanent. Delete only archives, and an archived item can be
                        // brought back with restore.
                        net.velneza.VelneZaMod.getArenaApiClient().purgeArena(id).thenAccept(success -> {
                            mc.execute(() -> {
                                if (success) {
                                    mc.field_1724.method_7353(class_2561.method_43470("§a[Admin] " + (isStructure ? "Structure " : "Arène ") + id + " purgée et supprimée définitivement avec succès."), false);
                                } else {
                                    mc.field_1724.method_7353(class_2561.method_43470("§c[Admin] Échec de la purge de " + entityLabel + " " + id + " (introuvable ou erreur serveur)."), false);
                                }
                            });
                        });
                        return 1;
                    })))
            .then(ClientCommandManager.literal("delete")
                .executes(context -> {
                    if (!checkGlobalAdminPermission(context.getSource())) return 0;
                    context.getSource().sendFeedback(class_2561.method_43470("§e[Admin] Usage: §f/velneza admin " + commandName + " delete <id>\n§7Note: Archive " + entityLabel + ". Pour une suppression définitive: §c/velneza admin " + commandName + " purge <id>"));
                    return 1;
                })
                .then(ClientCommandManager.argument("id", StringArgumentType.string())
                    .suggests((context, builder) -> suggestAdminStructures(builder))
                    .executes(context -> {
                        if (!checkGlobalAdminPermission(context.getSource())) return 0;
                        String id = StringArgumentType.getString(context, "id");
                        var mc = net.minecraft.class_310.method_1551();
                        if (mc.field_1724 == null) return 0;
                        // Delete archives the item; the success message points to purge for
                        // permanent removal.
                        mc.field_1724.method_7353(class_2561.method_43470("§e[Admin] Suppression (archivage) de " + entityLabel + " " + id + "..."), false);
                        net.velneza.VelneZaMod.getArenaApiClient().deleteArena(id).thenAccept(success -> {
                            mc.execute(() -> {
                                if (success) {
                                    mc.field_1724.method_7353(class_2561.method_43470("§a[Admin] " + (isStructure ? "Structure " : "Arène ") + id + " archivée avec succès (restauration possible).\n§7Pour la supprimer définitivement : §c/velneza admin " + commandName + " purge " + id), false);
                                } else {
                                    mc.field_1724.method_7353(class_2561.method_43470("§c[Admin] Échec de la suppression de " + entityLabel + " " + id + "."), false);
                                }
                            });
                        });
                        return 1;
                    })));
        // Restore is shared by the arena and structure commands; on success the item comes back as
        // a draft.
        root.then(ClientCommandManager.literal("restore")
            .executes(context -> {
                if (!checkGlobalAdminPermission(context.getSource())) return 0;
                context.getSource().sendFeedback(class_2561.method_43470("§e[Admin] Usage: §f/velneza admin " + commandName + " restore <id>"));
                return 1;
            })
            .then(ClientCommandManager.argument("id", StringArgumentType.string())
                .suggests((context, builder) -> suggestAdminStructures(builder))
                .executes(context -> {
                    if (!checkGlobalAdminPermission(context.getSource())) return 0;
                    String id = StringArgumentType.getString(context, "id");
                    var mc = net.minecraft.class_310.method_1551();
                    if (mc.field_1724 == null) return 0;
                    mc.field_1724.method_7353(class_2561.method_43470("§e[Admin] Restauration de " + entityLabel + " " + id + "..."), false);
                    net.velneza.VelneZaMod.getArenaApiClient().restoreArena(id).thenAccept(success -> {
                        mc.execute(() -> {
                            mc.field_1724.method_7353(class_2561.method_43470(success
                                ? "§a[Admin] " + (isStructure ? "Structure " : "Arène ") + id + " restaurée en brouillon."
                                : "§c[Admin] Échec de la restauration de " + entityLabel + " " + id + "."), false);
                        });
                    });
                    return 1;
                })));
        // Creation and owner transfer exist only on the structure command.
        if (isStructure) {
            // The greedy name argument must come last, because it takes the rest of the line; this
            // lets display names contain spaces.
            root.then(ClientCommandManager.literal("create")
                .then(ClientCommandManager.literal("world")
                    .then(ClientCommandManager.argument("id", StringArgumentType.word())
                        .then(ClientCommandManager.argument("owner", StringArgumentType.word())
                            .suggests((context, builder) -> suggestAdminStructureOwners(builder))
                            .then(ClientCommandManager.argument("name", StringArgumentType.greedyString())
                                .executes(context -> executeAdminWorldStructureCreate(
                                    context.getSource(),
                                    StringArgumentType.getString(context, "id"),
                                    StringArgumentType.getString(context, "owner"),
                                    StringArgumentType.getString(context, "name")
                                )))))));
            root.then(ClientCommandManager.literal("owner")
                .executes(context -> {
                    // With no arguments, owner only prints the usage line.
                    context.getSource().sendFeedback(class_2561.method_43470(
                        "§7[Structures] §f/velneza admin structures owner set <structure> <nouvel_owner>"
                    ));
                    return 1;
                })
                .then(buildAdminStructureOwnerSetNode("set")));
            // set-owner reuses the same node as owner set, so both forms take the same arguments.
            root.then(buildAdminStructureOwnerSetNode("set-owner"));
        }
        return root;
    }

    /**
     * Fournit les sous-commandes d'exceptions du panneau de classement depuis le client : ajout, retrait et inspection.
     */
    private static LiteralArgumentBuilder<FabricClientCommandSource> buildLeaderboardAdminCommand() {
        // Without a subcommand, only the help lines are printed.
        return ClientCommandManager.literal("leaderboard")
            .requires(source -> ClientAdminPermissions.canGlobalAdmin())
            .executes(context -> {
                leaderboardExceptionHelp(context.getSource());
                return 1;
            })
            .then(buildLeaderboardExceptionNode("exceptions"))
            .then(buildLeaderboardExceptionNode("exception"));
    }

    /**
     * Construit la hiérarchie partagée entre les alias singulier et pluriel des exceptions de classement.
     */
    private static LiteralArgumentBuilder<FabricClientCommandSource> buildLeaderboardExceptionNode(String literal) {
        // The plural and singular spellings share this subtree. The greedy joueurs argument takes
        // several names separated by spaces or commas, and leaderboardPlayers splits them.
        return ClientCommandManager.literal(literal)
            .executes(context -> {
                leaderboardExceptionHelp(context.getSource());
                return 1;
            })
            .then(ClientCommandManager.literal("list")
                .then(ClientCommandManager.argument("type", StringArgumentType.word())
                    .suggests((context, builder) -> suggestLeaderboardTypes(builder))
                    .executes(context -> listLeaderboardExceptions(
                        context.getSource(),
                        StringArgumentType.getString(context, "type")))))
            .then(ClientCommandManager.literal("add")
                .then(ClientCommandManager.argument("type", StringArgumentType.word())
                    .suggests((context, builder) -> suggestLeaderboardTypes(builder))
                    .then(ClientCommandManager.argument("joueurs", StringArgumentType.greedyString())
                        .suggests((context, builder) -> suggestLeaderboardPlayers(builder))
                        .executes(context -> mutateLeaderboardExceptions(
                            context.getSource(),
                            StringArgumentType.getString(context, "type"),
                            StringArgumentType.getString(context, "joueurs"),
                            true)))))
            .then(ClientCommandManager.literal("remove")
                .then(ClientCommandManager.argument("type", StringArgumentType.word())
                    .suggests((context, builder) -> suggestLeaderboardTypes(builder))
                    .then(ClientCommandManager.argument("joueurs", StringArgumentType.greedyString())
                        .suggests((context, builder) -> suggestLeaderboardPlayers(builder))
                        .executes(context -> mutateLeaderboardExceptions(
                            context.getSource(),
                            StringArgumentType.getString(context, "type"),
                            StringArgumentType.getString(context, "joueurs"),
                            false)))));
    }

    /**
     * Autocomplète les catégories reconnues par le module de classement.
     */
    private static CompletableFuture<Suggestions> suggestLeaderboardTypes(SuggestionsBuilder builder) {
        return class_2172.method_9265(java.util.Arrays.asList(net.velneza.leaderboard.LeaderboardCache.ALL_TYPES), builder);
    }

    /**
     * Autocomplète un pseudonyme après une virgule ou un espace.
     */
    private static CompletableFuture<Suggestions> suggestLeaderboardPlayers(SuggestionsBuilder builder) {
        String remaining = builder.getRemaining();
        // Suggestions restart after the last comma or space, so only the name being typed is
        // replaced. For example, remaining "alice,bo" gives a separator of 5 and an offset of
        // start + 6, so candidates complete "bo" and keep "alice,".
        int separator = Math.max(remaining.lastIndexOf(','), remaining.lastIndexOf(' '));
        SuggestionsBuilder playerBuilder = separator < 0
            ? builder
            : builder.createOffset(builder.getStart() + separator + 1);
        return suggestPlayers(playerBuilder);
    }

    /**
     * Rappelle les trois formes de la commande de gestion des exceptions de classement.
     */
    private static void leaderboardExceptionHelp(FabricClientCommandSource source) {
        source.sendFeedback(class_2561.method_43470("§6[Leaderboard] §f/velneza admin leaderboard exceptions add <type> <joueur1 joueur2...>"));
        source.sendFeedback(class_2561.method_43470("§6[Leaderboard] §f/velneza admin leaderboard exceptions remove <type> <joueur1 joueur2...>"));
        source.sendFeedback(class_2561.method_43470("§6[Leaderboard] §f/velneza admin leaderboard exceptions list <type>"));
    }

    /**
     * Normalise une liste de joueurs tapée ou autocomplétée en supprimant les doublons et les entrées vides, avec une limite de sécurité.
     */
    private static List<String> leaderboardPlayers(String raw) {
        // Splits on any run of commas and whitespace. A leading separator yields an empty first
        // token, which the blank filter drops. Duplicates are removed case-sensitively before the
        // cap, so at most 100 distinct names reach the server and any further names are ignored.
        return java.util.Arrays.stream(String.valueOf(raw).split("[,\\s]+"))
            .map(String::trim)
            .filter(value -> !value.isBlank())
            .distinct()
            .limit(100)
            .toList();
    }

    /**
     * Vérifie qu'une catégorie saisie par l'administrateur correspond à une catégorie de classement réellement reconnue.
     */
    private static boolean leaderboardTypeValid(String type) {
        for (String value : net.velneza.leaderboard.LeaderboardCache.ALL_TYPES) {
            // Matching ignores case, so callers may pass the category in any case.
            if (value.equalsIgnoreCase(type)) return true;
        }
        return false;
    }

    /**
     * Applique une modification de liste d'exception côté client, puis rafraîchit les caches visibles après le succès du serveur.
     */
    private static int mutateLeaderboardExceptions(FabricClientCommandSource source, String type, String raw, boolean add) {
        if (!checkGlobalAdminPermission(source)) return 0;
        // Lowercasing with Locale.ROOT makes the category independent of the user's locale. The
        // normalized form is what gets validated, sent and refreshed. A null type becomes "null"
        // and fails validation.
        String normalized = String.valueOf(type).toLowerCase(java.util.Locale.ROOT);
        List<String> players = leaderboardPlayers(raw);
        // Unknown categories, and player lists that are empty after normalization, are rejected
        // before any request is made.
        if (!leaderboardTypeValid(normalized) || players.isEmpty()) {
            source.sendError(class_2561.method_43470("§c[Leaderboard] Type ou liste de joueurs invalide."));
            return 0;
        }
        source.sendFeedback(class_2561.method_43470("§7[Leaderboard] " + (add ? "Ajout" : "Retrait") + " de §f" + String.join(", ", players) + " §7pour §e" + normalized + "§7…"));
        CompletableFuture<com.google.gson.JsonObject> request = add
            ? net.velneza.leaderboard.LeaderboardAdminApi.add(normalized, players)
            : net.velneza.leaderboard.LeaderboardAdminApi.remove(normalized, players);
        // thenAccept may run on the thread that completed the request, so the result is handed to
        // the client executor before sending chat or touching caches.
        request.thenAccept(result -> net.minecraft.class_310.method_1551().execute(() -> {
            // A reply without http_status counts as status 0 and is therefore treated as a
            // failure. A 2xx reply that carries an error field is also refused.
            int status = result.has("http_status") ? result.get("http_status").getAsInt() : 0;
            if (status < 200 || status >= 300 || result.has("error")) {
                // The server's error text is shown when present; otherwise the message shows the
                // bare status, e.g. "HTTP 0" when no status came back.
                String error = result.has("error") ? result.get("error").getAsString() : "HTTP " + status;
                source.sendError(class_2561.method_43470("§c[Leaderboard] Modification refusée : " + error));
                return;
            }
            // Caches and renderers are refreshed only after the server accepted the change, so a
            // refused request leaves the displayed rankings untouched.
            net.velneza.leaderboard.LeaderboardCache.invalidateAndRefresh(normalized);
            net.velneza.npc.NpcRenderer.forceCacheRefresh();
            net.velneza.world.WorldObjectRenderer.forceLocalCacheRefresh();
            source.sendFeedback(class_2561.method_43470("§a[Leaderboard] Exceptions mises à jour pour §e" + normalized + "§a."));
        }));
        // A return of 1 means the request was sent, not that the server accepted it.
        return 1;
    }

    /**
     * Récupère puis affiche dans le chat client la liste des exceptions d'une catégorie.
     */
    private static int listLeaderboardExceptions(FabricClientCommandSource source, String type) {
        if (!checkGlobalAdminPermission(source)) return 0;
        String normalized = String.valueOf(type).toLowerCase(java.util.Locale.ROOT);
        // The category is checked locally, so no request is made for an unknown one.
        if (!leaderboardTypeValid(normalized)) {
            source.sendError(class_2561.method_43470("§c[Leaderboard] Type inconnu."));
            return 0;
        }
        net.velneza.leaderboard.LeaderboardAdminApi.list(normalized).thenAccept(result -> net.minecraft.class_310.method_1551().execute(() -> {
            if (result.has("error")) {
                source.sendError(class_2561.method_43470("§c[Leaderboard] " + result.get("error").getAsString()));
                return;
            }
            // A missing or non-array exclusions field is shown as an empty list with a count of 0.
            com.google.gson.JsonArray rows = result.has("exclusions") && result.get("exclusions").isJsonArray()
                ? result.getAsJsonArray("exclusions")
                : new com.google.gson.JsonArray();
            source.sendFeedback(class_2561.method_43470("§6[Leaderboard] Exceptions §e" + normalized + " §7(" + rows.size() + ")"));
            for (com.google.gson.JsonElement element : rows) {
                com.google.gson.JsonObject row = element.getAsJsonObject();
                // The username is preferred when present. The uuid is printed after the name in
                // either case.
                String name = row.has("username") ? row.get("username").getAsString() : row.get("player_uuid").getAsString();
                source.sendFeedback(class_2561.method_43470("§e• §f" + name + " §8(" + row.get("player_uuid").getAsString() + ")"));
            }
        }));
        return 1;
    }

    /**
     * Construit le nœud administratif commun à {@code owner set} et à l'alias plus court {@code set-owner}.
     */
    private static LiteralArgumentBuilder<FabricClientCommandSource> buildAdminStructureOwnerSetNode(String literal) {
        return ClientCommandManager.literal(literal)
            .then(ClientCommandManager.argument("structure", StringArgumentType.word())
                .suggests((context, builder) -> suggestAdminStructures(builder))
                .then(ClientCommandManager.argument("owner", StringArgumentType.word())
                    .suggests((context, builder) -> suggestAdminStructureOwners(builder))
                    .executes(context -> executeAdminStructureOwnerTransfer(
                        context.getSource(),
                        StringArgumentType.getString(context, "structure"),
                        StringArgumentType.getString(context, "owner")))));
    }

    /**
     * Crée un brouillon de structure pour un propriétaire donné ; le joueur doit se trouver dans un monde chargé.
     *
     * @param source source Brigadier portant la confirmation ou l'erreur client
     * @param id identifiant brut saisi par l'administrateur
     * @param owner propriétaire saisi par l'administrateur
     * @param name nom d'affichage pouvant contenir des espaces
     * @return {@code 1} si une requête a été lancée, sinon {@code 0}
     */
    private static int executeAdminWorldStructureCreate(
        FabricClientCommandSource source,
        String id,
        String owner,
        String name
    ) {
        if (!checkGlobalAdminPermission(source)) return 0;
        // Null inputs become empty strings, so the checks below reject them instead of throwing.
        String cleanId = id == null ? "" : id.trim();
        String cleanOwner = owner == null ? "" : owner.trim();
        String cleanName = name == null ? "" : name.trim();
        // The id must be 1 to 100 characters taken from letters, digits, underscore and hyphen,
        // checked after trimming.
        if (!cleanId.matches("[A-Za-z0-9_-]{1,100}")) {
            source.sendError(class_2561.method_43470("§c[Structures] ID invalide : lettres, chiffres, _ et - uniquement."));
            return 0;
        }
        // Owner and name are checked only after trimming, so input made only of spaces counts as
        // missing.
        if (cleanOwner.isBlank() || cleanName.isBlank()) {
            source.sendError(class_2561.method_43470("§c[Structures] Utilisation : /velneza admin structures create world <id> <owner> <nom>"));
            return 0;
        }
        var mc = net.minecraft.class_310.method_1551();
        // Both fields must be set, because the draft is created in the instance the player is
        // currently in.
        if (mc.field_1724 == null || mc.field_1687 == null) {
            source.sendError(class_2561.method_43470("§c[Structures] Vous devez être dans le monde de destination."));
            return 0;
        }
        source.sendFeedback(class_2561.method_43470(
            "§7[Structures] Création du brouillon §b" + cleanId + "§7 pour §e" + cleanOwner
                + "§7 dans l'instance actuelle…"
        ));
        net.velneza.VelneZaMod.getArenaApiClient()
            .createAdminWorldStructure(cleanId, cleanOwner, cleanName)
            .thenAccept(result -> mc.execute(() -> {
                if (result.success()) {
                    source.sendFeedback(class_2561.method_43470(
                        "§a[Structures] Structure §b" + result.arenaId()
                            + "§a créée. Owner : §e" + result.ownerName()
                            + " §8(" + result.ownerUuid() + ")§a. Brouillon non publié, "
                            + "quota Grade et permis non consommés."
                    ));
                    // The editor selection is cleared only after a successful creation; a refused
                    // request leaves it as it was.
                    net.velneza.arena.StructureEditorSelection.clear();
                } else {
                    // A blank server error falls back to the HTTP status, for example "HTTP 409".
                    String detail = result.error().isBlank() ? "HTTP " + result.status() : result.error();
                    source.sendError(class_2561.method_43470("§c[Structures] Création refusée : " + detail));
                }
            }));
        // As elsewhere, 1 only means the creation request was sent.
        return 1;
    }

    private static int executeAdminStructureOwnerTransfer(
            FabricClientCommandSource source, String arenaId, String ownerName
    ) {
        if (!checkGlobalAdminPermission(source)) {
            return 0;
        }

        source.sendFeedback(class_2561.method_43470(
                "§7[Structures] Changement d'owner de §b" + arenaId
                        + "§7 vers §e" + ownerName + "§7…"
        ));
        class_310 mc = class_310.method_1551();
        // The API reply can complete off the client thread, so the result is handed to the client
        // executor before any feedback is sent.
        VelneZaMod.getArenaApiClient()
                .transferAdminStructureOwner(arenaId, ownerName)
                .thenAccept(result -> mc.execute(() -> {
                    if (result.success()) {
                        source.sendFeedback(class_2561.method_43470(result.unchanged()
                                ? "§e[Structures] Cet owner est déjà attribué à la Structure. "
                                + "Aucune donnée modifiée."
                                : "§a[Structures] Owner modifié pour §b" + result.arenaId()
                                + "§a : §e" + result.ownerName()
                                + " §8(" + result.ownerUuid() + ")§a. "
                                + "Révision §f" + result.revision()
                                + "§a. Aucun composant, permis ou contenu "
                                + "déplacé/supprimé."));
                    } else {
                        // A blank error body falls back to the HTTP status, e.g. "HTTP 409".
                        String detail = result.error().isBlank()
                                ? "HTTP " + result.status() : result.error();
                        // The retry hint is added only when the error is exactly
                        // structure_revision_conflict.
                        source.sendError(class_2561.method_43470(
                                "§c[Structures] Changement refusé : " + detail
                                        + (("structure_revision_conflict".equals(detail))
                                        ? " §7(la Structure a été modifiée, relancez "
                                        + "la commande)"
                                        : "")
                        ));
                    }
                }));
        // Returns 1 as soon as the request is sent; success or refusal is reported later through
        // feedback messages.
        return 1;
    }

    private static CompletableFuture<Suggestions> suggestAdminStructures(
            SuggestionsBuilder builder
    ) {
        // If the arena fetch fails, the result is an empty suggestion list.
        return VelneZaMod.getArenaApiClient().fetchArenas()
                .thenApply(arenas -> {
                    // A blank input lists every arena; otherwise the text must start the id or
                    // appear in "id name status".
                    String remaining = builder.getRemainingLowerCase();
                    arenas.stream()
                            .sorted(Comparator.comparing(
                                    a -> a.name == null ? a.canonicalId() : a.name,
                                    String.CASE_INSENSITIVE_ORDER
                            ))
                            .forEach(a -> {
                                String id = a.canonicalId();
                                // Arenas without an id are skipped because the id is the text
                                // inserted into the command.
                                if (id == null || id.isBlank()) {
                                    return;
                                }
                                String status = a.lifecycleStatus != null
                                        ? a.lifecycleStatus
                                        : (a.active ? "ACTIVE" : "INACTIVE");
                                String name = a.name == null || a.name.isBlank()
                                        ? id : a.name;
                                String haystack = (id + " " + name + " "
                                        + status).toLowerCase(java.util.Locale.ROOT);
                                if (remaining.isBlank()
                                        || id.toLowerCase(java.util.Locale.ROOT)
                                        .startsWith(remaining)
                                        || haystack.contains(remaining)) {
                                    builder.suggest(id,
                                            class_2561.method_43470(name + " (" + status + ")"));
                                }
                            });
                    return builder.build();
                })
                .exceptionally(error -> builder.build());
    }

    private static CompletableFuture<Suggestions> suggestAdminStructureOwners(
            SuggestionsBuilder builder
    ) {
        // The trimmed, lower-cased text is the cache key, so "Steve " and "steve" share one entry.
        String query = builder.getRemaining().trim()
                .toLowerCase(java.util.Locale.ROOT);
        class_310 mc = class_310.method_1551();
        // Online players come first, and the set drops a server candidate that repeats one of
        // them.
        LinkedHashSet<String> local = new LinkedHashSet<>();
        if (mc.method_1562() != null) {
            mc.method_1562().method_2880()
                    .forEach(player -> local.add(
                            player.method_2966().getName()
                    ));
        }
        // Server-side owner lookups are reused for five seconds per query.
        StructureOwnerSuggestionCache cached
                = STRUCTURE_OWNER_SUGGESTIONS.get(query);
        // Stale entries stay in the map and are overwritten by the next fetch for the same query.
        if (cached != null
                && cached.expiresAt() > System.currentTimeMillis()) {
            local.addAll(cached.names());
            return class_2172.method_9265(local, builder);
        }
        return VelneZaMod.getArenaApiClient()
                .fetchAdminOwnerSuggestions(query)
                .thenCompose(candidates -> {
                    STRUCTURE_OWNER_SUGGESTIONS.put(query,
                            new StructureOwnerSuggestionCache(
                                    System.currentTimeMillis() + 5_000L,
                                    List.copyOf(candidates)
                            ));
                    local.addAll(candidates);
                    return class_2172.method_9265(local, builder);
                })
                .exceptionally(error -> {
                    local.forEach(builder::suggest);
                    return builder.build();
                });
    }

    // ==================== NPC Leaderboard ====================

    /**
     * Built once when the class loads. It feeds tab suggestions only. The lb type arguments are
     * plain words, so a value outside this set still reaches npcLbCreate or woLbCreate.
     * <p>
     * This is a HashSet, so the type list in the error message has no fixed order.
     */
    private static final java.util.Set<String> VALID_LB_TYPES =
        new java.util.HashSet<>(java.util.Arrays.asList(net.velneza.leaderboard.LeaderboardCache.ALL_TYPES));

    /**
     * Registers the whole client command tree in one pass. The /velneza root carries user
     * subcommands and an admin subtree, and several subcommands are also registered again as
     * standalone roots. The standalone copies of shinyhunt and tuto repeat their lambdas rather
     * than sharing them, so a behaviour change must be made in both copies. Builder methods such
     * as buildArenaOrStructureCommand are called once per place they are attached, so each place
     * gets its own node instance.
     */
    public static void register(com.mojang.brigadier.CommandDispatcher<net.fabricmc.fabric.api.client.command.v2.FabricClientCommandSource> dispatcher, net.minecraft.class_7157 registryAccess) {

        LiteralArgumentBuilder<FabricClientCommandSource> builder = literal("velneza")
            .executes(context -> {
                // The flag defers opening the welcome screen to a later tick instead of opening it
                // from inside the command.
                net.velneza.client.VelneZaClient.openWelcomeScreenNextTick = true;
                return 1;
            })
            .then(literal("poke-adventure")
                .executes(context -> {
                    class_310 mc = class_310.method_1551();
                    // The access check is asynchronous. Both the success and the failure branches
                    // hop back through mc.execute before touching the screen or chat. A response
                    // without can_play counts as denied, and only a true value opens the screen.
                    PokeAdventureHttp.json("/access", null)
                        .thenAccept(access -> mc.execute(() -> {
                            if (access.has("can_play") && access.get("can_play").getAsBoolean()) {
                                mc.method_1507(new PokeAdventureLab2DScreen(null));
                            } else {
                                context.getSource().sendError(class_2561.method_43470(net.velneza.util.LanguageUtil.isEnglish()
                                        ? "PokéAdventure is closed or you are not on its beta whitelist."
                                        : "PokéAdventure est fermé ou vous ne figurez pas sur sa whitelist bêta."));
                            }
                        }))
                        .exceptionally(error -> {
                            mc.execute(() -> context.getSource().sendError(class_2561.method_43470(net.velneza.util.LanguageUtil.isEnglish()
                                    ? "Could not verify PokéAdventure access. Please log in and retry."
                                    : "Impossible de vérifier l’accès PokéAdventure. Connectez-vous et réessayez.")));
                            return null;
                        });
                    return 1;
                })
                .then(literal("invitations").executes(context -> {
                    class_310 mc = class_310.method_1551();
                    // The screen receives whatever field_1755 holds when the queued task runs as
                    // its argument.
                    mc.execute(() -> mc.method_1507(new PokeAdventureMultiplayerScreen(mc.field_1755)));
                    return 1;
                }))
            )
            .then(literal("safari-battle")
                .then(literal("resume")
                    .then(argument("battle_id", StringArgumentType.word())
                        .executes(context -> {
                            net.velneza.safari.SafariNpcClient.get().resumeBattleRecovery(
                                StringArgumentType.getString(context, "battle_id"));
                            return 1;
                        })))
                .then(literal("abandon")
                    .then(argument("battle_id", StringArgumentType.word())
                        .executes(context -> {
                            net.velneza.safari.SafariNpcClient.get().abandonBattleRecovery(
                                StringArgumentType.getString(context, "battle_id"));
                            return 1;
                        })))
            )
            .then(literal("shinyhunt")
                .then(literal("hud")
                    .executes(context -> {
                        net.velneza.client.phone.PhoneState s = net.velneza.client.phone.PhoneDataManager.getState();
                        if (s != null && s.shinyHunt != null) {
                            // The HUD flag flips and is saved in the background. With no phone
                            // state or no shinyHunt data nothing changes, no message is sent, and
                            // the command still returns 1.
                            s.shinyHunt.hudEnabled = !s.shinyHunt.hudEnabled;
                            net.velneza.client.phone.PhoneDataManager.saveAsync();
                            boolean on = s.shinyHunt.hudEnabled;
                            boolean isEn = net.velneza.util.LanguageUtil.isEnglish();
                            // § sequences are chat colour codes; yellow prefix, green for enabled,
                            // red for disabled.
                            context.getSource().sendFeedback(class_2561.method_43470((isEn ? "§e[Shiny Hunt] §fIn-game HUD: " : "§e[Shiny Hunt] §fHUD en jeu : ") + (on ? (isEn ? "§aENABLED" : "§aACTIVÉ") : (isEn ? "§cDISABLED" : "§cDÉSACTIVÉ"))));
                        }
                        return 1;
                    })
                )
            )
            .then(literal("tuto")
                .executes(context -> {
                    class_310 mc = class_310.method_1551();
                    net.velneza.client.tutorial.TutorialManager.openTutorial(mc, false);
                    return 1;
                })
                .then(literal("menu")
                    .executes(context -> {
                        class_310 mc = class_310.method_1551();
                        net.velneza.client.tutorial.TutorialManager.openTutorial(mc, false);
                        return 1;
                    })
                )
                .then(literal("gui")
                    .executes(context -> {
                        class_310 mc = class_310.method_1551();
                        net.velneza.client.tutorial.TutorialManager.openTutorial(mc, false);
                        return 1;
                    })
                )
                .then(argument("page", IntegerArgumentType.integer(1, 7))
                    .executes(context -> {
                        class_310 mc = class_310.method_1551();
                        int page = IntegerArgumentType.getInteger(context, "page") - 1;
                        net.velneza.client.tutorial.TutorialManager.openTutorial(mc, false, page);
                        return 1;
                    })
                )
                .then(literal("reset")
                    .requires(source -> net.velneza.client.permissions.ClientAdminPermissions.canGlobalAdmin())
                    .executes(context -> {
                        net.velneza.client.phone.PhoneState s = net.velneza.client.phone.PhoneDataManager.getState();
                        if (s != null) {
                            s.tutorialCompleted = false;
                            net.velneza.client.phone.PhoneDataManager.saveAsync();
                        }
                        net.velneza.client.tutorial.TutorialManager.resetPingState();
                        context.getSource().sendFeedback(class_2561.method_43470(net.velneza.util.LanguageUtil.isEnglish() ? "§a[VelneZa] Tutorial status reset (unseen)." : "§a[VelneZa] Statut tutoriel réinitialisé (non vu)."));
                        return 1;
                    })
                )
            )
            .then(literal("crates")
                .executes(context -> {
                    class_310 mc = class_310.method_1551();
                    // The screen is set at least 100 ms after the command has returned. The
                    // delayed executor runs on a background pool thread, so method_1507 is routed
                    // back through mc.execute rather than called on that thread.
                    java.util.concurrent.CompletableFuture.delayedExecutor(100, java.util.concurrent.TimeUnit.MILLISECONDS).execute(() -> {
                        mc.execute(() -> mc.method_1507(new net.velneza.pokevent.PokeventCrateScreen()));
                    });
                    return 1;
                })
            )
            .then(literal("cases")
                .executes(context -> {
                    class_310 mc = class_310.method_1551();
                    java.util.concurrent.CompletableFuture.delayedExecutor(100, java.util.concurrent.TimeUnit.MILLISECONDS).execute(() -> {
                        mc.execute(() -> mc.method_1507(new net.velneza.pokevent.PokeventCrateScreen()));
                    });
                    return 1;
                })
            )
            .then(literal("tracknpc")
                .then(RequiredArgumentBuilder.<FabricClientCommandSource, String>argument("npcId", StringArgumentType.word())
                    .executes(context -> {
                        String id = StringArgumentType.getString(context, "npcId");
                        net.velneza.npc.NpcGlowTracker.toggleGlow(id, "NPC");
                        return 1;
                    })
                    .then(RequiredArgumentBuilder.<FabricClientCommandSource, String>argument("displayName", StringArgumentType.greedyString())
                        .executes(context -> {
                            String id = StringArgumentType.getString(context, "npcId");
                            // The display name takes the rest of the line, and underscores become
                            // spaces, so "Prof_Oak" is shown as "Prof Oak". Without it the label
                            // is "NPC".
                            String name = StringArgumentType.getString(context, "displayName").replace("_", " ");
                            net.velneza.npc.NpcGlowTracker.toggleGlow(id, name);
                            return 1;
                        })
                    )
                )
            )
            .then(literal("login")
                .then(argument("password", StringArgumentType.string())
                    .executes(context -> {
                        String password = StringArgumentType.getString(context, "password");
                        executeLogin(context.getSource(), password);
                        return 1;
                    })
                )
            )
            .then(literal("register")
                .then(argument("password", StringArgumentType.string())
                    .then(argument("confirmPassword", StringArgumentType.string())
                        .executes(context -> {
                            String password = StringArgumentType.getString(context, "password");
                            String confirmPassword = StringArgumentType.getString(context, "confirmPassword");
                            executeRegister(context.getSource(), password, confirmPassword);
                            return 1;
                        })
                    )
                )
            )
            .then(buildArenaOrStructureCommand("arena"))
            .then(buildArenaOrStructureCommand("gyms"))
            .then(buildArenaOrStructureCommand("structures"))
            .then(buildArenaOrStructureCommand("structure"))
            .then(literal("campaigns")
                .executes(context -> {
                    class_310.method_1551().execute(() -> {
                        class_310.method_1551().method_1507(new net.velneza.arena.gui.StructureCampaignBrowserScreen(null));
                    });
                    return 1;
                })
            )
            .then(literal("discord-link")
                .executes(context -> {
                    executeDiscordLink(context.getSource());
                    return 1;
                })
            )
            .then(literal("parcours")
                .executes(context -> {
                    class_310 mc = class_310.method_1551();
                    // Nothing is sent when field_1724 is null, and the command still returns 1.
                    if (mc.field_1724 != null) {
                        mc.field_1724.field_3944.method_45731("warp OnyxParcours");
                    }
                    return 1;
                })
                .then(literal("menu")
                    .executes(context -> {
                        net.velneza.parcours.ParcoursMenuScreen.openDeferred();
                        return 1;
                    })
                )
                .then(literal("gui")
                    .executes(context -> {
                        net.velneza.parcours.ParcoursMenuScreen.openDeferred();
                        return 1;
                    })
                )
                .then(literal("leave")
                    .executes(context -> {
                        net.velneza.parcours.ParcoursManager.stopParcours();
                        context.getSource().sendFeedback(class_2561.method_43470(net.velneza.util.LanguageUtil.isEnglish() ? "§cYou left the course." : "§cVous avez quitté le parcours."));
                        return 1;
                    })
                )
                .then(literal("score")
                    .executes(ctx -> {
                        net.velneza.parcours.BackendApi.getMyScore(data -> {
                            if (data == null) {
                                ctx.getSource().sendFeedback(class_2561.method_43470(net.velneza.util.LanguageUtil.isEnglish() ? "§cServer communication error." : "§cErreur de communication avec le serveur."));
                                return;
                            }
                            // The response must carry points. The two counts fall back to 0, so a
                            // reply of {"points":120} prints "120 pts (0/0)".
                            int pts = data.get("points").getAsInt();
                            int completed = data.has("completed_count") ? data.get("completed_count").getAsInt() : 0;
                            int total = data.has("total_count") ? data.get("total_count").getAsInt() : 0;
                            
                            ctx.getSource().sendFeedback(class_2561.method_43470((net.velneza.util.LanguageUtil.isEnglish() ? "§6Your points: §f" : "§6Tes points : §f") + pts + " §6pts §7(" + completed + "/" + total + ")"));
                        });
                        return 1;
                    })
                )
            )
            .then(net.velneza.portalteams.PortalTeamsCommands.buildPortalTeamsSubcommand("portal-teams"))
            .then(net.velneza.social.SocialTradeCommands.buildTradeSubcommand())
            .then(OnyxSpeakerCommands.build())
            .then(literal("band")
                .then(literal("leave")
                    .executes(context -> {
                        net.velneza.instrument.InstrumentBandManager.leaveFromCommand();
                        return 1;
                    })
                )
            );

        // The invite node is built once and attached under community. manageNode is called twice,
        // giving separate nodes directly under /velneza and under community.
        LiteralArgumentBuilder<FabricClientCommandSource> communityInviteCommand = CommunityCommands.inviteNode();
        builder.then(CommunityCommands.manageNode())
            .then(literal("community")
                .executes(context -> {
                    CommunityCommands.executeCommunityWarp();
                    return 1;
                })
                .then(CommunityCommands.manageNode())
                .then(CommunityCommands.activeNode())
                .then(communityInviteCommand)
            )
            .then(buildPhoneUserCommand())
            .then(buildTicketUserCommand())
            .then(net.velneza.auction.AuctionCommands.buildUserSubcommand())
            .then(buildWorldSpeakerUserCommand())
            .then(PokedexCommands.build())
            .then(literal("boosts")
                .executes(VelneZaCommands::executeBoostSummary)
            )
            .then(buildSafariHuntRootCommand())
            .then(literal("event-info")
                .executes(context -> {
                    executeEventInfo(context.getSource());
                    return 1;
                })
            );

        // The admin subtree shows for a present field_1724 that passes method_5687(2) or
        // method_1542(), or for anyone canSeeVelneZaAdmin allows. Brigadier evaluates requires
        // when parsing and suggesting. The execute bodies below additionally call a
        // check*Permission helper and return 0 when it refuses.
        LiteralArgumentBuilder<FabricClientCommandSource> adminBuilder = literal("admin")
            .requires(source -> {
                class_310 mc = class_310.method_1551();
                return (mc.field_1724 != null && (mc.field_1724.method_5687(2) || mc.method_1542())) ||
                       net.velneza.client.permissions.ClientAdminPermissions.canSeeVelneZaAdmin();
            })
            .then(literal("clstudio")
                .requires(source -> net.velneza.client.permissions.ClientAdminPermissions.canGlobalAdmin())
                .executes(context -> {
                    // requires hides clstudio from non-global admins, and this check refuses
                    // execution again before the delayed screen is scheduled.
                    if (!checkGlobalAdminPermission(context.getSource())) return 0;
                    class_310 mc = class_310.method_1551();
                    java.util.concurrent.CompletableFuture.delayedExecutor(100, java.util.concurrent.TimeUnit.MILLISECONDS).execute(() -> {
                        mc.execute(() -> {
                            // field_1724 or method_1562() can be null by the time the delayed task
                            // runs. In that case no screen is opened and the command has already
                            // returned 1.
                            if (mc.field_1724 == null || mc.method_1562() == null) return;
                            mc.method_1507(net.velneza.client.gui.OnyxOsScreen.forAdminApplication(net.velneza.client.gui.OnyxOsScreen.AppType.CHEEZY));
                        });
                    });
                    return 1;
                })
            )
            .then(buildWorldSpeakerAdminCommand())
            .then(SafariNpcCommands.build())
            .then(WildNpcCommands.build())
            .then(WildNpcCommands.eventFlags())
            .then(buildCheezerArtistAdminCommand())
            .then(literal("im_magical")
                .requires(source -> net.velneza.client.permissions.ClientAdminPermissions.canGlobalAdmin())
                .then(literal("true")
                    .executes(context -> {
                        // Enabling sets the local flag, then notifies the backend, then pulls a
                        // state snapshot. Disabling skips the snapshot.
                        net.velneza.adminmagic.AdminMagicState.setActive(true);
                        net.velneza.adminmagic.AdminMagicApi.toggleAdminMagic(true);
                        net.velneza.adminmagic.AdminMagicApi.fetchStateSnapshot();
                        context.getSource().sendFeedback(class_2561.method_43470("§a[AdminMagic] Mode Lame de l'Autorité activé !"));
                        return 1;
                    })
                )
                .then(literal("false")
                    .executes(context -> {
                        net.velneza.adminmagic.AdminMagicState.setActive(false);
                        net.velneza.adminmagic.AdminMagicApi.toggleAdminMagic(false);
                        context.getSource().sendFeedback(class_2561.method_43470("§c[AdminMagic] Mode Lame de l'Autorité désactivé."));
                        return 1;
                    })
                )
                .then(literal("reset")
                    .then(argument("target", StringArgumentType.word())
                        .suggests((ctx, suggestionsBuilder) -> {
                            class_310 mc = class_310.method_1551();
                            if (mc.method_1562() != null) {
                                for (class_640 entry : mc.method_1562().method_2880()) {
                                    suggestionsBuilder.suggest(entry.method_2966().getName());
                                }
                            }
                            suggestionsBuilder.suggest("all");
                            return suggestionsBuilder.buildFuture();
                        })
                        .executes(context -> {
                            String target = StringArgumentType.getString(context, "target");
                            // Any casing of "all" resets everyone. A tab-list player whose name is
                            // "all" therefore cannot be targeted individually through this
                            // argument.
                            if ("all".equalsIgnoreCase(target)) {
                                net.velneza.adminmagic.AdminMagicApi.resetAll();
                                context.getSource().sendFeedback(class_2561.method_43470("§c[AdminMagic] Réinitialisation globale de toutes les contraintes."));
                            } else {
                                net.velneza.adminmagic.AdminMagicApi.resetPlayer(target);
                                context.getSource().sendFeedback(class_2561.method_43470("§c[AdminMagic] Réinitialisation des contraintes pour le joueur: §e" + target));
                            }
                            return 1;
                        })
                    )
                )
            )
            .then(PokeAdventureAdminCommands.build())
            .then(buildApprenticeMagicCommand("im_semi_magic"))
            .then(buildApprenticeMagicCommand("im_semi_magical"))
            .then(literal("Poke-Adventure")
                .requires(source -> net.velneza.client.permissions.ClientAdminPermissions.canPokeventAdmin())
                .executes(context -> {
                    if (!checkAdminPermission(context.getSource())) return 0;
                    class_310 mc = class_310.method_1551();
                    java.util.concurrent.CompletableFuture.delayedExecutor(100, java.util.concurrent.TimeUnit.MILLISECONDS)
                            .execute(() -> mc.execute(() -> mc.method_1507(new PokeAdventureLab2DScreen(null))));
                    return 1;
                })
                .then(literal("menu")
                    .executes(context -> {
                        if (!checkAdminPermission(context.getSource())) return 0;
                        class_310 mc = class_310.method_1551();
                        java.util.concurrent.CompletableFuture.delayedExecutor(100, java.util.concurrent.TimeUnit.MILLISECONDS)
                            .execute(() -> mc.execute(() -> mc.method_1507(new PokeAdventureAdminScreen(mc.field_1755))));
                        return 1;
                    })
                )
                .then(literal("reset")
                    .executes(context -> {
                        if (!checkAdminPermission(context.getSource())) return 0;
                        // The command result is whatever preview("PLAYER") returns, not a fixed 1.
                        return PokeAdventureAdminCommands.preview("PLAYER");
                    })
                )
            )
            .then(buildAdminArenaOrStructureCommand("arena"))
            .then(buildAdminArenaOrStructureCommand("gyms"))
            .then(buildAdminArenaOrStructureCommand("structures"))
            .then(buildAdminArenaOrStructureCommand("structure"))
            .then(buildDresseurCommand("dresseur"))
            .then(buildDresseurCommand("dressing"))
            .then(buildCosmeticsAdminCommand())
            .then(buildItemsAdminCommand())
            .then(buildEphemeralQuestAdminCommand())
            .then(buildRanksAdminCommand())
            .then(buildRankAdminCommand())
            .then(buildBlockedMessagesAdminCommand())
            .then(buildLwChatAdminCommand())
            .then(buildIllegalItemAdminCommand())
            .then(buildTicketAdminCommand())
            .then(buildOnyxPcAdminCommand())
            .then(buildPhoneAdminCommand())
            .then(buildPokeSnapAdminCommand())
            .then(buildSmsAdminCommand())
            .then(buildCommunityAdminCommand())
            .then(buildLeaderboardAdminCommand())
            .then(net.velneza.auction.AuctionCommands.buildAdminSubcommand())
            .then(net.velneza.pokequiz.PokeQuizCommands.buildAdminSubcommand())
            .then(net.velneza.client.pokecrypto.PokeCryptoCommands.buildAdminSubcommand())
            .then(literal("redeem")
                .requires(source -> net.velneza.client.permissions.ClientAdminPermissions.canGlobalAdmin())
                .executes(context -> {
                    if (!checkGlobalAdminPermission(context.getSource())) return 0;
                    net.velneza.redeem.AdminRedeemCodeScreen.openDeferred();
                    return 1;
                })
                .then(literal("menu")
                    .executes(context -> {
                        if (!checkGlobalAdminPermission(context.getSource())) return 0;
                        net.velneza.redeem.AdminRedeemCodeScreen.openDeferred();
                        return 1;
                    })
                )
            )
            .then(buildCasesCommand("cases"))
            .then(buildCasesCommand("case"))
            .then(literal("pokevent")
                .requires(source -> net.velneza.client.permissions.ClientAdminPermissions.canPokeventAdmin())
                .then(literal("ws")
                    .then(literal("on")
                        .executes(context -> {
                            if (!checkAdminPermission(context.getSource())) return 0;
                            net.velneza.pokevent.PokeventCommands.executePokeventWsToggle(context.getSource(), "on");
                            return 1;
                        })
                    )
                    .then(literal("off")
                        .executes(context -> {
                            if (!checkAdminPermission(context.getSource())) return 0;
                            net.velneza.pokevent.PokeventCommands.executePokeventWsToggle(context.getSource(), "off");
                            return 1;
                        })
                    )
                    .then(literal("status")
                        .executes(context -> {
                            if (!checkAdminPermission(context.getSource())) return 0;
                            net.velneza.pokevent.PokeventCommands.executePokeventWsToggle(context.getSource(), "status");
                            return 1;
                        })
                    )
                )
            )
            .then(buildAdminTournamentCommand())
            .then(literal("permit")
                .requires(source -> net.velneza.client.permissions.ClientAdminPermissions.canPokeventAdmin())
                .then(literal("grant")
                    .then(argument("targetPlayer", StringArgumentType.word())
                        .suggests((context, suggBuilder) -> suggestPlayers(suggBuilder))
                        .then(argument("type", StringArgumentType.word())
                            .suggests((context, suggBuilder) -> suggestPermitTypes(suggBuilder))
                            .executes(context -> {
                                if (!checkAdminPermission(context.getSource())) return 0;
                                String targetPlayer = StringArgumentType.getString(context, "targetPlayer");
                                // The type is upper-cased first, so "creation" and "CREATION" both
                                // pass. Exactly 14 values are accepted: the five base permits plus
                                // nine -UNLIMITED variants. Anything else returns 0 without
                                // calling executePermitGrant.
                                String type = StringArgumentType.getString(context, "type").toUpperCase();
                                if (!"CREATION".equals(type) && !"FEATURE".equals(type) && !"CINEMATIC".equals(type) && !"AUDIO".equals(type) && !"PUZZLE".equals(type) && !"CREATION-UNLIMITED".equals(type) && !"ARENA-UNLIMITED".equals(type) && !"STRUCTURE-UNLIMITED".equals(type) && !"FEATURE-UNLIMITED".equals(type) && !"NPC-UNLIMITED".equals(type) && !"WO-UNLIMITED".equals(type) && !"CINEMATIC-UNLIMITED".equals(type) && !"AUDIO-UNLIMITED".equals(type) && !"PUZZLE-UNLIMITED".equals(type)) {
                                    context.getSource().sendFeedback(class_2561.method_43470("§c[Admin] Type de permis invalide (CREATION, FEATURE, CINEMATIC, AUDIO, PUZZLE ou variantes UNLIMITED)."));
                                    return 0;
                                }
                                executePermitGrant(context.getSource(), targetPlayer, type);
                                return 1;
                            })
                        )
                    )
                )
                .then(literal("grand")
                    .then(argument("targetPlayer", StringArgumentType.word())
                        .suggests((context, suggBuilder) -> suggestPlayers(suggBuilder))
                        .then(argument("type", StringArgumentType.word())
                            .suggests((context, suggBuilder) -> suggestPermitTypes(suggBuilder))
                            .executes(context -> {
                                if (!checkAdminPermission(context.getSource())) return 0;
                                String targetPlayer = StringArgumentType.getString(context, "targetPlayer");
                                String type = StringArgumentType.getString(context, "type").toUpperCase();
                                if (!"CREATION".equals(type) && !"FEATURE".equals(type) && !"CINEMATIC".equals(type) && !"AUDIO".equals(type) && !"PUZZLE".equals(type) && !"CREATION-UNLIMITED".equals(type) && !"ARENA-UNLIMITED".equals(type) && !"STRUCTURE-UNLIMITED".equals(type) && !"FEATURE-UNLIMITED".equals(type) && !"NPC-UNLIMITED".equals(type) && !"WO-UNLIMITED".equals(type) && !"CINEMATIC-UNLIMITED".equals(type) && !"AUDIO-UNLIMITED".equals(type) && !"PUZZLE-UNLIMITED".equals(type)) {
                                    context.getSource().sendFeedback(class_2561.method_43470("§c[Admin] Type de permis invalide (CREATION, FEATURE, CINEMATIC, AUDIO, PUZZLE ou variantes UNLIMITED)."));
                                    return 0;
                                }
                                executePermitGrant(context.getSource(), targetPlayer, type);
                                return 1;
                            })
                        )
                    )
                )
            )
            .then(literal("psw-reset")
                .requires(source -> net.velneza.client.permissions.ClientAdminPermissions.canPokeventAdmin())
                .then(argument("targetPlayer", StringArgumentType.word())
                    .suggests((context, suggBuilder) -> suggestPlayers(suggBuilder))
                    .executes(context -> {
                        if (!checkAdminPermission(context.getSource())) return 0;
                        String targetPlayer = StringArgumentType.getString(context, "targetPlayer");
                        executePasswordReset(context.getSource(), targetPlayer);
                        return 1;
                    })
                )
            )
            .then(literal("ban")
                .requires(source -> net.velneza.client.permissions.ClientAdminPermissions.canPokeventAdmin())
                .then(literal("list")
                    .executes(context -> {
                        if (!checkAdminPermission(context.getSource())) return 0;
                        executeGlobalBanList(context.getSource());
                        return 1;
                    })
                )
                .then(argument("pseudo", NonReservedStringArgumentType.word("list"))
                    .suggests((context, suggBuilder) -> suggestPlayers(suggBuilder))
                    .executes(context -> {
                        if (!checkAdminPermission(context.getSource())) return 0;
                        String pseudo = StringArgumentType.getString(context, "pseudo");
                        executeGlobalBan(context.getSource(), pseudo);
                        return 1;
                    })
                )
            )
            .then(literal("unban")
                .requires(source -> net.velneza.client.permissions.ClientAdminPermissions.canPokeventAdmin())
                .then(argument("pseudo", StringArgumentType.word())
                    .suggests((context, suggBuilder) -> suggestPlayers(suggBuilder))
                    .executes(context -> {
                        if (!checkAdminPermission(context.getSource())) return 0;
                        String pseudo = StringArgumentType.getString(context, "pseudo");
                        executeGlobalUnban(context.getSource(), pseudo);
                        return 1;
                    })
                )
            )
            .then(literal("whitelist-switch")
                .requires(source -> net.velneza.client.permissions.ClientAdminPermissions.canPokeventAdmin())
                .executes(context -> {
                    if (!checkAdminPermission(context.getSource())) return 0;
                    executeGlobalWhitelistSwitch(context.getSource());
                    return 1;
                })
            )
            .then(literal("whitelist")
                .requires(source -> net.velneza.client.permissions.ClientAdminPermissions.canPokeventAdmin())
                .then(literal("add")
                    .then(argument("pseudo", StringArgumentType.word())
                        .suggests((context, suggBuilder) -> suggestPlayers(suggBuilder))
                        .executes(context -> {
                            if (!checkAdminPermission(context.getSource())) return 0;
                            String pseudo = StringArgumentType.getString(context, "pseudo");
                            executeGlobalWhitelistAdd(context.getSource(), pseudo);
                            return 1;
                        })
                    )
                )
                .then(literal("remove")
                    .then(argument("pseudo", StringArgumentType.word())
                        .suggests((context, suggBuilder) -> suggestPlayers(suggBuilder))
                        .executes(context -> {
                            if (!checkAdminPermission(context.getSource())) return 0;
                            String pseudo = StringArgumentType.getString(context, "pseudo");
                            executeGlobalWhitelistRemove(context.getSource(), pseudo);
                            return 1;
                        })
                    )
                )
            )
            .then(literal("npc")
                .requires(source -> net.velneza.client.permissions.ClientAdminPermissions.canGlobalAdmin() || net.velneza.client.permissions.ClientAdminPermissions.canManageParcours())
                .then(literal("menu")
                    .executes(context -> {
                        if (!checkParcoursAdminPermission(context.getSource())) return 0;
                        class_310 mc = class_310.method_1551();
                        java.util.concurrent.CompletableFuture.delayedExecutor(100, java.util.concurrent.TimeUnit.MILLISECONDS).execute(() -> {
                            // The screen is chosen when the task runs. Global admins get the
                            // general NPC list, while someone allowed only by canManageParcours
                            // gets the parcours NPC list.
                            mc.execute(() -> mc.method_1507(net.velneza.client.permissions.ClientAdminPermissions.canGlobalAdmin() ? new net.velneza.npc.AdminNpcListScreen() : new net.velneza.parcours.AdminParcoursNpcListScreen(null, null)));
                        });
                        return 1;
                    })
                )
                .then(literal("create")
                    .then(argument("id", StringArgumentType.string())
                        .then(argument("displayName", StringArgumentType.greedyString())
                            .executes(context -> {
                                // The npc node is visible to parcours managers too. create, move,
                                // remove, edit and lb still demand global admin here and return 0
                                // for a parcours-only manager.
                                if (!checkGlobalAdminPermission(context.getSource())) return 0;
                                String id = StringArgumentType.getString(context, "id");
                                String displayName = StringArgumentType.getString(context, "displayName");
                                return npcCreate(id, displayName);
                            })
                        )
                    )
                )
                .then(literal("move")
                    .then(argument("id", StringArgumentType.string())
                        .executes(context -> {
                            if (!checkGlobalAdminPermission(context.getSource())) return 0;
                            return npcMove(StringArgumentType.getString(context, "id"));
                        })
                    )
                )
                .then(literal("remove")
                    .then(argument("id", StringArgumentType.string())
                        .executes(context -> {
                            if (!checkGlobalAdminPermission(context.getSource())) return 0;
                            return npcRemove(StringArgumentType.getString(context, "id"));
                        })
                    )
                )
                .then(literal("edit")
                    .then(argument("id", StringArgumentType.string())
                        .executes(context -> {
                            if (!checkGlobalAdminPermission(context.getSource())) return 0;
                            return npcEdit(StringArgumentType.getString(context, "id"));
                        })
                    )
                )
                .then(literal("lb")
                    .then(literal("create")
                        .then(argument("type", StringArgumentType.word())
                            .suggests((context, suggestions) -> net.minecraft.class_2172.method_9265(VALID_LB_TYPES, suggestions))
                            .then(argument("rank", IntegerArgumentType.integer(1, 5))
                                .executes(context -> {
                                    if (!checkGlobalAdminPermission(context.getSource())) return 0;
                                    return npcLbCreate(
                                        StringArgumentType.getString(context, "type"),
                                        IntegerArgumentType.getInteger(context, "rank")
                                    );
                                })
                            )
                        )
                    )
                    .then(literal("update")
                        .executes(context -> {
                            if (!checkGlobalAdminPermission(context.getSource())) return 0;
                            net.velneza.leaderboard.LeaderboardCache.forceRefreshAll();
                            clientMsg("§aRefresh de tous les leaderboards demandé.");
                            return 1;
                        })
                    )
                )
            )
            .then(literal("wo")
                .requires(source -> net.velneza.client.permissions.ClientAdminPermissions.canGlobalAdmin())
                .then(literal("menu")
                    .executes(context -> {
                        if (!checkGlobalAdminPermission(context.getSource())) return 0;
                        class_310 mc = class_310.method_1551();
                        java.util.concurrent.CompletableFuture.delayedExecutor(100, java.util.concurrent.TimeUnit.MILLISECONDS).execute(() -> {
                            mc.execute(() -> mc.method_1507(new net.velneza.world.AdminWorldObjectListScreen()));
                        });
                        return 1;
                    })
                )
                .then(literal("create")
                    .then(argument("id", StringArgumentType.string())
                        .then(argument("displayName", StringArgumentType.greedyString())
                            .executes(context -> {
                                if (!checkGlobalAdminPermission(context.getSource())) return 0;
                                String id = StringArgumentType.getString(context, "id");
                                String name = StringArgumentType.getString(context, "displayName");
                                return woCreate(id, name);
                            })
                        )
                    )
                )
                .then(literal("move")
                    .then(argument("id", StringArgumentType.string())
                        .executes(context -> {
                            if (!checkGlobalAdminPermission(context.getSource())) return 0;
                            return woMove(StringArgumentType.getString(context, "id"));
                        })
                    )
                )
                .then(literal("place")
                    .then(argument("id", StringArgumentType.string())
                        .then(argument("mode", StringArgumentType.word())
                            .executes(context -> {
                                if (!checkGlobalAdminPermission(context.getSource())) return 0;
                                String id = StringArgumentType.getString(context, "id");
                                String mode = StringArgumentType.getString(context, "mode");
                                return woPlace(id, mode);
                            })
                        )
                    )
                )
                .then(literal("remove")
                    .then(argument("id", StringArgumentType.string())
                        .executes(context -> {
                            if (!checkGlobalAdminPermission(context.getSource())) return 0;
                            return woRemove(StringArgumentType.getString(context, "id"));
                        })
                    )
                )
                .then(literal("addloc")
                    .then(argument("id", StringArgumentType.string())
                        .executes(context -> {
                            if (!checkGlobalAdminPermission(context.getSource())) return 0;
                            return woAddloc(StringArgumentType.getString(context, "id"));
                        })
                    )
                )
                .then(literal("lb")
                    .then(literal("create")
                        .then(argument("type", StringArgumentType.word())
                            .suggests((context, suggestions) -> net.minecraft.class_2172.method_9265(VALID_LB_TYPES, suggestions))
                            .executes(context -> {
                                if (!checkGlobalAdminPermission(context.getSource())) return 0;
                                // Omitting the limit means 10, the same as the highest value the
                                // explicit argument accepts (1..10).
                                return woLbCreate(StringArgumentType.getString(context, "type"), 10);
                            })
                            .then(argument("limit", IntegerArgumentType.integer(1, 10))
                                .executes(context -> {
                                    if (!checkGlobalAdminPermission(context.getSource())) return 0;
                                    return woLbCreate(
                                        StringArgumentType.getString(context, "type"),
                                        IntegerArgumentType.getInteger(context, "limit")
                                    );
                                })
                            )
                        )
                    )
                )
            )
            .then(literal("dialogue")
                .requires(source -> net.velneza.client.permissions.ClientAdminPermissions.canGlobalAdmin())
                .then(literal("menu")
                    .executes(context -> {
                        if (!checkGlobalAdminPermission(context.getSource())) return 0;
                        class_310 mc = class_310.method_1551();
                        java.util.concurrent.CompletableFuture.delayedExecutor(100, java.util.concurrent.TimeUnit.MILLISECONDS).execute(() -> {
                            mc.execute(() -> mc.method_1507(new net.velneza.npc.AdminDialogueListScreen(null)));
                        });
                        return 1;
                    })
                )
            )
            .then(literal("event")
                .requires(source -> net.velneza.client.permissions.ClientAdminPermissions.canPokeventAdmin() || net.velneza.client.permissions.ClientAdminPermissions.canEventMaker())
                .then(net.velneza.tournament.EventAdminCommands.muteVocal())
                .then(net.velneza.tournament.EventAdminCommands.kick())
                .then(literal("menu")
                    .executes(context -> {
                        if (!checkAdminPermission(context.getSource())) return 0;
                        class_310 mc = class_310.method_1551();
                        java.util.concurrent.CompletableFuture.delayedExecutor(100, java.util.concurrent.TimeUnit.MILLISECONDS).execute(() -> {
                            mc.execute(() -> mc.method_1507(new net.velneza.client.gui.LeagueAdminEventScreen()));
                        });
                        return 1;
                    })
                )
            )
            .then(literal("parcours")
                .requires(source -> net.velneza.client.permissions.ClientAdminPermissions.canManageParcours())
                .then(literal("add-modo")
                    .requires(source -> net.velneza.client.permissions.ClientAdminPermissions.canGlobalAdmin())
                    .then(argument("pseudo", StringArgumentType.string())
                        .executes(ctx -> {
                            if (!checkGlobalAdminPermission(ctx.getSource())) return 0;
                            String pseudo = StringArgumentType.getString(ctx, "pseudo");
                            net.velneza.parcours.BackendApi.addModoParcours(pseudo, success -> {
                                if (success) {
                                    ctx.getSource().sendFeedback(class_2561.method_43470(net.velneza.util.LanguageUtil.isEnglish() ? "§aPlayer §f" + pseudo + " §ais now Parcours Moderator (modo-parcours)." : "§aLe joueur §f" + pseudo + " §aest désormais Modérateur Parcours (modo-parcours)."));
                                } else {
                                    ctx.getSource().sendFeedback(class_2561.method_43470(net.velneza.util.LanguageUtil.isEnglish() ? "§cError adding modo-parcours role to " + pseudo + "." : "§cErreur lors de l'ajout du rôle modo-parcours à " + pseudo + "."));
                                }
                            });
                            return 1;
                        })
                    )
                )
                .then(literal("list")
                    .executes(ctx -> {
                        if (!checkParcoursAdminPermission(ctx.getSource())) return 0;
                        ctx.getSource().sendFeedback(class_2561.method_43470(net.velneza.util.LanguageUtil.isEnglish() ? "§7Loading course list..." : "§7Chargement de la liste des parcours..."));
                        net.velneza.parcours.BackendApi.listParcours(list -> {
                            // A null list (request failed) and an empty list produce the same "no
                            // courses" message.
                            if (list == null || list.isEmpty()) {
                                ctx.getSource().sendFeedback(class_2561.method_43470(net.velneza.util.LanguageUtil.isEnglish() ? "§cNo courses available on server." : "§cAucun parcours disponible sur le serveur."));
                                return;
                            }
                            ctx.getSource().sendFeedback(class_2561.method_43470(net.velneza.util.LanguageUtil.isEnglish() ? "§6§l── Courses created on server (" + list.size() + ") ──" : "§6§l── Parcours créés sur le serveur (" + list.size() + ") ──"));
                            for (com.google.gson.JsonObject p : list) {
                                String name          = p.get("name").getAsString();
                                String display       = net.velneza.parcours.ParcoursCommands.getParcoursDisplayName(p);
                                // A course whose rings key is missing or not an array is listed
                                // with 0 rings. Every entry must have a name.
                                int    ringCount     = p.has("rings") && p.get("rings").isJsonArray() ? p.getAsJsonArray("rings").size() : 0;
                                ctx.getSource().sendFeedback(class_2561.method_43470("§e• §f" + display + " §7(" + name + ") — §a" + ringCount + (net.velneza.util.LanguageUtil.isEnglish() ? " rings" : " anneaux")));
                            }
                        });
                        return 1;
                    })
                )
                .then(literal("menu")
                    .executes(ctx -> {
                        if (!checkParcoursAdminPermission(ctx.getSource())) return 0;
                        class_310 mc = class_310.method_1551();
                        java.util.concurrent.CompletableFuture.delayedExecutor(100, java.util.concurrent.TimeUnit.MILLISECONDS).execute(() -> {
                            mc.execute(() -> mc.method_1507(new net.velneza.parcours.AdminParcoursListScreen()));
                        });
                        // This feedback is printed before the screen appears, since the screen
                        // opens only after the 100 ms delay.
                        ctx.getSource().sendFeedback(class_2561.method_43470("§b[Admin] Ouverture du menu Parcours..."));
                        return 1;
                    })
                )
                .then(literal("edit-menu")
                        .executes(ctx -> {
                            if (!checkParcoursAdminPermission(ctx.getSource())) return 0;
                            net.velneza.parcours.ParcoursMenuScreen.openDeferred(null, true);
                            ctx.getSource().sendFeedback(class_2561.method_43470(net.velneza.util.LanguageUtil.isEnglish() ? "§b[Admin] Opening Parcours Menu in Edit Mode..." : "§b[Admin] Ouverture du menu Parcours en Mode Édition..."));
                            return 1;
                        })
                    )
                .then(literal("pokekart")
                    .executes(ctx -> {
                        if (!checkParcoursAdminPermission(ctx.getSource())) return 0;
                        class_310 mc = class_310.method_1551();
                        mc.execute(() -> mc.method_1507(net.velneza.pokekart.PokeKartEditSession.isActive() ? new net.velneza.pokekart.AdminPokeKartEditScreen(null, null, true) : new net.velneza.pokekart.AdminPokeKartListScreen(null)));
                        return 1;
                    })
                    .then(literal("start")
                        .executes(ctx -> forcePokeKartStart(ctx.getSource(), "QUICK"))
                        .then(literal("quick")
                            .executes(ctx -> forcePokeKartStart(ctx.getSource(), "QUICK"))
                        )
                        .then(literal("competitive")
                            .executes(ctx -> forcePokeKartStart(ctx.getSource(), "COMPETITIVE"))
                        )
                    )
                    .then(literal("cancel")
                        .executes(ctx -> cancelPokeKartMatch(ctx.getSource(), ""))
                        .then(argument("session", StringArgumentType.word())
                            .executes(ctx -> cancelPokeKartMatch(ctx.getSource(), StringArgumentType.getString(ctx, "session")))
                        )
                    )
                    .then(literal("give")
                        .then(argument("joueur", StringArgumentType.word())
                            .suggests((ctx, suggestionsBuilder) -> suggestPokeKartPlayers(suggestionsBuilder))
                            .then(argument("objet", StringArgumentType.word())
                                .suggests((ctx, suggestionsBuilder) -> suggestPokeKartItems(suggestionsBuilder))
                                .executes(ctx -> givePokeKartItem(ctx, false))
                                .then(literal("force")
                                    .executes(ctx -> givePokeKartItem(ctx, true))
                                )
                            )
                        )
                    )
                    .then(literal("rocket-items")
                        .executes(ctx -> setPokeKartRocketItems(ctx.getSource(), null))
                        .then(literal("on")
                            .executes(ctx -> setPokeKartRocketItems(ctx.getSource(), true))
                        )
                        .then(literal("off")
                            .executes(ctx -> setPokeKartRocketItems(ctx.getSource(), false))
                        )
                    )
                    .then(literal("kick")
                        .then(argument("joueur", StringArgumentType.word())
                            .suggests((ctx, suggestionsBuilder) -> suggestPokeKartPlayers(suggestionsBuilder))
                            .executes(ctx -> moderatePokeKartPlayer(ctx, "KICK", ""))
                            .then(argument("raison", StringArgumentType.greedyString())
                                .executes(ctx -> moderatePokeKartPlayer(ctx, "KICK", StringArgumentType.getString(ctx, "raison")))
                            )
                        )
                    )
                    .then(literal("ban")
                        .then(argument("joueur", StringArgumentType.word())
                            .suggests((ctx, suggestionsBuilder) -> suggestPokeKartPlayers(suggestionsBuilder))
                            .executes(ctx -> moderatePokeKartPlayer(ctx, "BAN", ""))
                            .then(argument("raison", StringArgumentType.greedyString())
                                .executes(ctx -> moderatePokeKartPlayer(ctx, "BAN", StringArgumentType.getString(ctx, "raison")))
                            )
                        )
                    )
                    .then(literal("unban")
                        .then(argument("joueur", StringArgumentType.word())
                            .executes(ctx -> moderatePokeKartPlayer(ctx, "UNBAN", ""))
                        )
                    )
                    .then(literal("banlist")
                        .executes(ctx -> listPokeKartBans(ctx.getSource()))
                    )
                    .then(literal("numberpartymax")
                        .executes(ctx -> {
                            if (!checkParcoursAdminPermission(ctx.getSource())) return 0;
                            net.velneza.pokekart.PokeKartApiClient.fetchAdminConfig(json -> {
                                // Reading the limit needs a config object in the reply. Absent
                                // fields show as limit 1, 0 active parties and 0 waiting players.
                                com.google.gson.JsonObject cfg = json != null && json.has("config") && json.get("config").isJsonObject() ? json.getAsJsonObject("config") : null;
                                if (cfg == null) {
                                    ctx.getSource().sendFeedback(class_2561.method_43470("§c[PokeKart] Configuration indisponible."));
                                    return;
                                }
                                int value = cfg.has("number_party_max") ? cfg.get("number_party_max").getAsInt() : 1;
                                int active = json.has("active_parties") ? json.get("active_parties").getAsInt() : 0;
                                int waiting = json.has("waiting_players") ? json.get("waiting_players").getAsInt() : 0;
                                ctx.getSource().sendFeedback(class_2561.method_43470("§b[PokeKart] Limite : §f" + value + " §7· actives : §f" + active + " §7· attente : §f" + waiting));
                            });
                            return 1;
                        })
                        .then(argument("x", IntegerArgumentType.integer(1, 16))
                            .executes(ctx -> {
                                if (!checkParcoursAdminPermission(ctx.getSource())) return 0;
                                int value = IntegerArgumentType.getInteger(ctx, "x");
                                net.velneza.pokekart.PokeKartApiClient.adminSetNumberPartyMax(value, json -> {
                                    // Only an explicit success:true counts. Otherwise the
                                    // backend's error text is shown, or a generic message when the
                                    // reply is null or has none. A missing previous value is
                                    // displayed as 1.
                                    boolean ok = json != null && json.has("success") && json.get("success").getAsBoolean();
                                    if (!ok) {
                                        String error = json != null && json.has("error") ? json.get("error").getAsString() : "Configuration indisponible.";
                                        ctx.getSource().sendFeedback(class_2561.method_43470("§c[PokeKart] " + error));
                                        return;
                                    }
                                    int previous = json.has("previous") ? json.get("previous").getAsInt() : 1;
                                    ctx.getSource().sendFeedback(class_2561.method_43470("§a[PokeKart] Parties simultanées : §f" + previous + " §7→ §f" + value + "§a."));
                                });
                                return 1;
                            })
                        )
                    )
                    .then(literal("queue")
                        .requires(source -> net.velneza.client.permissions.ClientAdminPermissions.canManageParcours())
                        .then(literal("ranked")
                            .then(literal("open")
                                .executes(ctx -> togglePokekartQueue(ctx.getSource(), "ranked", true))
                            )
                            .then(literal("force-open")
                                .executes(ctx -> setPokekartQueueOverride(ctx.getSource(), "ranked", "force-open"))
                            )
                            .then(literal("close")
                                .executes(ctx -> togglePokekartQueue(ctx.getSource(), "ranked", false))
                            )
                        )
                        .then(literal("quick")
                            .then(literal("open")
                                .executes(ctx -> togglePokekartQueue(ctx.getSource(), "quick", true))
                            )
                            .then(literal("close")
                                .executes(ctx -> togglePokekartQueue(ctx.getSource(), "quick", false))
                            )
                        )
                    )
                    .then(literal("leaderboard")
                        .requires(source -> net.velneza.client.permissions.ClientAdminPermissions.canGlobalAdmin())
                        .then(literal("reset")
                            .then(literal("all")
                                .executes(ctx -> resetPokeKartLeaderboard(ctx.getSource(), "all", "", false))
                                .then(literal("confirm")
                                    .executes(ctx -> resetPokeKartLeaderboard(ctx.getSource(), "all", "", true))
                                )
                            )
                            .then(literal("quick")
                                .executes(ctx -> resetPokeKartLeaderboard(ctx.getSource(), "quick", "", false))
                                .then(literal("confirm")
                                    .executes(ctx -> resetPokeKartLeaderboard(ctx.getSource(), "quick", "", true))
                                )
                            )
                            .then(literal("ranked")
                                .executes(ctx -> resetPokeKartLeaderboard(ctx.getSource(), "ranked", "", false))
                                .then(literal("confirm")
                                    .executes(ctx -> resetPokeKartLeaderboard(ctx.getSource(), "ranked", "", true))
                                )
                            )
                            .then(literal("player")
                                .then(argument("joueur", StringArgumentType.word())
                                    .suggests((ctx, suggestionsBuilder) -> suggestPlayers(suggestionsBuilder))
                                    .then(literal("all")
                                        .executes(ctx -> resetPokeKartLeaderboard(ctx.getSource(), "all", StringArgumentType.getString(ctx, "joueur"), false))
                                        .then(literal("confirm")
                                            .executes(ctx -> resetPokeKartLeaderboard(ctx.getSource(), "all", StringArgumentType.getString(ctx, "joueur"), true))
                                        )
                                    )
                                    .then(literal("quick")
                                        .executes(ctx -> resetPokeKartLeaderboard(ctx.getSource(), "quick", StringArgumentType.getString(ctx, "joueur"), false))
                                        .then(literal("confirm")
                                            .executes(ctx -> resetPokeKartLeaderboard(ctx.getSource(), "quick", StringArgumentType.getString(ctx, "joueur"), true))
                                        )
                                    )
                                    .then(literal("ranked")
                                        .executes(ctx -> resetPokeKartLeaderboard(ctx.getSource(), "ranked", StringArgumentType.getString(ctx, "joueur"), false))
                                        .then(literal("confirm")
                                            .executes(ctx -> resetPokeKartLeaderboard(ctx.getSource(), "ranked", StringArgumentType.getString(ctx, "joueur"), true))
                                        )
                                    )
                                )
                            )
                        )
                    )
                )
                .then(literal("npc")
                    .then(literal("menu")
                        .executes(ctx -> {
                            if (!checkParcoursAdminPermission(ctx.getSource())) return 0;
                            class_310 mc = class_310.method_1551();
                            java.util.concurrent.CompletableFuture.delayedExecutor(100, java.util.concurrent.TimeUnit.MILLISECONDS).execute(() -> {
                                mc.execute(() -> mc.method_1507(new net.velneza.parcours.AdminParcoursNpcListScreen(null, null)));
                            });
                            // As in the other menu commands, the message precedes the delayed
                            // screen switch.
                            ctx.getSource().sendFeedback(class_2561.method_43470("§a[Admin] Ouverture du menu NPC Parcours..."));
                            return 1;
                        })
                    )
                )
                .then(literal("start")
                    .then(argument("nom", StringArgumentType.string())
                        .suggests((ctx, sb) -> suggestParcoursNames(sb))
                        .executes(ctx -> {
                            if (!checkParcoursAdminPermission(ctx.getSource())) return 0;
                            String nom = StringArgumentType.getString(ctx, "nom");
                            ctx.getSource().sendFeedback(class_2561.method_43470(net.velneza.util.LanguageUtil.isEnglish() ? "§7[Admin] Loading course §f" + nom + "§7..." : "§7[Admin] Chargement du parcours §f" + nom + "§7..."));
                            net.velneza.parcours.BackendApi.getParcours(nom, data -> {
                                if (data == null) {
                                    ctx.getSource().sendFeedback(class_2561.method_43470(net.velneza.util.LanguageUtil.isEnglish() ? "§cCourse not found: " + nom : "§cParcours introuvable : " + nom));
                                    return;
                                }
                                // The course is started only after the backend returns it; a null
                                // reply is reported as not found.
                                net.velneza.parcours.ParcoursCommands.startParcoursAdmin(ctx.getSource(), nom, data);
                            });
                            return 1;
                        })
                    )
                )
                .then(literal("add")
                    .then(argument("nom", StringArgumentType.string())
                        .executes(ctx -> {
                            if (!checkParcoursAdminPermission(ctx.getSource())) return 0;
                            // The chained assignment sets the technical name and the display name
                            // to the same value. Only the ring list is reset. Colour, difficulty,
                            // max time, parcours type, mobility and playlist keep whatever the
                            // previous edit or add session left in them, and a later save sends
                            // them with the new course.
                            editingName = editingDisplayName = StringArgumentType.getString(ctx, "nom");
                            editingRings.clear();
                            ctx.getSource().sendFeedback(class_2561.method_43470(net.velneza.util.LanguageUtil.isEnglish() ? "§aCreation session started: §f" + editingName + "§a. Add rings with §e/velneza admin parcours ring add§a then run §e/velneza admin parcours save §ato save!" : "§aSession de création lancée : §f" + editingName + "§a. Ajoutez des anneaux avec §e/velneza admin parcours ring add§a puis faites §e/velneza admin parcours save §apour sauvegarder !"));
                            return 1;
                        })
                        .then(argument("displayName", StringArgumentType.greedyString())
                            .executes(ctx -> {
                                if (!checkParcoursAdminPermission(ctx.getSource())) return 0;
                                editingName        = StringArgumentType.getString(ctx, "nom");
                                editingDisplayName = StringArgumentType.getString(ctx, "displayName");
                                editingRings.clear();
                                ctx.getSource().sendFeedback(class_2561.method_43470(net.velneza.util.LanguageUtil.isEnglish() ? "§aCreation session started: §f" + editingDisplayName + " §7(" + editingName + ")§a. Add rings with §e/velneza admin parcours ring add§a then run §e/velneza admin parcours save §ato save!" : "§aSession de création lancée : §f" + editingDisplayName + " §7(" + editingName + ")§a. Ajoutez des anneaux avec §e/velneza admin parcours ring add§a puis faites §e/velneza admin parcours save §apour sauvegarder !"));
                                return 1;
                            })
                        )
                    )
                )
                .then(literal("ring")
                    .then(literal("add")
                        .executes(ctx -> parcoursAdminAddRing(ctx.getSource(), 3f, -999f, -999f))
                        .then(argument("radius", IntegerArgumentType.integer(1, 20))
                            .executes(ctx -> parcoursAdminAddRing(ctx.getSource(), (float) IntegerArgumentType.getInteger(ctx, "radius"), -999f, -999f))
                            .then(argument("yaw", IntegerArgumentType.integer(-180, 180))
                                .then(argument("pitch", IntegerArgumentType.integer(-90, 90))
                                    .executes(ctx -> parcoursAdminAddRing(
                                        ctx.getSource(),
                                        (float) IntegerArgumentType.getInteger(ctx, "radius"),
                                        (float) IntegerArgumentType.getInteger(ctx, "yaw"),
                                        (float) IntegerArgumentType.getInteger(ctx, "pitch")
                                    ))
                                )
                            )
                        )
                    )
                    .then(literal("remove")
                        .executes(ctx -> {
                            if (!checkParcoursAdminPermission(ctx.getSource())) return 0;
                            if (!editingRings.isEmpty()) {
                                // Rings are removed last-in first-out; there is no way to remove a
                                // specific index.
                                editingRings.remove(editingRings.size() - 1);
                                ctx.getSource().sendFeedback(class_2561.method_43470(net.velneza.util.LanguageUtil.isEnglish() ? "§eLast ring removed. §7(" + editingRings.size() + " remaining)" : "§eDernier anneau supprimé. §7(" + editingRings.size() + " restants)"));
                                return 1;
                            }
                            ctx.getSource().sendFeedback(class_2561.method_43470(net.velneza.util.LanguageUtil.isEnglish() ? "§cNo rings to remove." : "§cAucun anneau à supprimer."));
                            return 0;
                        })
                    )
                    .then(literal("clear")
                        .executes(ctx -> {
                            if (!checkParcoursAdminPermission(ctx.getSource())) return 0;
                            editingRings.clear();
                            ctx.getSource().sendFeedback(class_2561.method_43470(net.velneza.util.LanguageUtil.isEnglish() ? "§cAll rings cleared." : "§cTous les anneaux effacés."));
                            return 1;
                        })
                    )
                    .then(literal("list")
                        .executes(ctx -> {
                            if (!checkParcoursAdminPermission(ctx.getSource())) return 0;
                            ctx.getSource().sendFeedback(class_2561.method_43470(net.velneza.util.LanguageUtil.isEnglish() ? "§7Rings being edited: §f" + editingRings.size() : "§7Anneaux en édition : §f" + editingRings.size()));
                            for (int i = 0; i < editingRings.size(); i++) {
                                java.util.Map<String, Object> r = editingRings.get(i);
                                // The listing prints the index, position and radius only. Yaw,
                                // pitch and colour stay in the map but are not shown. The index
                                // starts at 0, matching the order ring remove pops from.
                                ctx.getSource().sendFeedback(class_2561.method_43470("§7  [" + i + "] x=" + r.get("x") + " y=" + r.get("y") + " z=" + r.get("z") + " r=" + r.get("radius")));
                            }
                            return 1;
                        })
                    )
                )
                .then(literal("edit")
                    .then(argument("nom", StringArgumentType.string())
                        .suggests((ctx, sb) -> suggestParcoursNames(sb))
                        .executes(ctx -> {
                            if (!checkParcoursAdminPermission(ctx.getSource())) return 0;
                            String nom = StringArgumentType.getString(ctx, "nom");
                            ctx.getSource().sendFeedback(class_2561.method_43470((net.velneza.util.LanguageUtil.isEnglish() ? "§7Loading §f" : "§7Chargement de §f") + nom + (net.velneza.util.LanguageUtil.isEnglish() ? " §7for editing..." : " §7pour édition...")));
                            net.velneza.parcours.BackendApi.getParcours(nom, data -> {
                                if (data == null) {
                                    ctx.getSource().sendFeedback(class_2561.method_43470(net.velneza.util.LanguageUtil.isEnglish() ? "§cCourse not found: " + nom : "§cParcours introuvable : " + nom));
                                    return;
                                }
                                // Every metadata field is overwritten from the backend response,
                                // and each falls back to the same default as the field
                                // initialisers. A missing or JSON-null ring_color becomes green, a
                                // missing difficulty becomes 0, and a missing or null max_time_ms
                                // becomes 300000 ms (5 minutes).
                                editingName        = nom;
                                editingDisplayName = net.velneza.parcours.ParcoursCommands.getParcoursDisplayName(data);
                                // Initialisation des métadonnées depuis l'API
                                editingRingColor   = (data.has("ring_color") && !data.get("ring_color").isJsonNull())
                                        ? data.get("ring_color").getAsString() : "green";
                                editingDifficulty  = data.has("difficulty") ? data.get("difficulty").getAsInt() : 0;
                                editingMaxTimeMs   = (data.has("max_time_ms") && !data.get("max_time_ms").isJsonNull())
                                        ? data.get("max_time_ms").getAsLong() : 300000L;

                                editingParcoursType.clear();
                                if (data.has("parcours_type") && data.get("parcours_type").isJsonArray()) {
                                    for (com.google.gson.JsonElement el : data.getAsJsonArray("parcours_type")) editingParcoursType.add(el.getAsString());
                                }
                                editingMobility.clear();
                                if (data.has("mobility") && data.get("mobility").isJsonArray()) {
                                    for (com.google.gson.JsonElement el : data.getAsJsonArray("mobility")) editingMobility.add(el.getAsString());
                                }

                                editingRings.clear();
                                // Gson returns null from getAsJsonArray when the key is absent, so
                                // a course without rings loads with an empty list. Each ring
                                // object must carry x, y and z. Radius defaults to 3.0, and yaw
                                // and pitch default to 0.
                                com.google.gson.JsonArray raw = data.getAsJsonArray("rings");
                                if (raw != null) {
                                    for (int i = 0; i < raw.size(); i++) {
                                        com.google.gson.JsonObject r = raw.get(i).getAsJsonObject();
                                        java.util.Map<String, Object> ring = new java.util.LinkedHashMap<>();
                                        ring.put("x",        r.get("x").getAsDouble());
                                        ring.put("y",        r.get("y").getAsDouble());
                                        ring.put("z",        r.get("z").getAsDouble());
                                        ring.put("radius",   r.has("radius")   ? r.get("radius").getAsFloat()   : 3.0f);
                                        ring.put("yawDeg",   r.has("yawDeg")   ? r.get("yawDeg").getAsFloat()   : 0.0f);
                                        ring.put("pitchDeg", r.has("pitchDeg") ? r.get("pitchDeg").getAsFloat() : 0.0f);
                                        // Charger la couleur individuelle si elle existe
                                        String rColor = (r.has("color") && !r.get("color").isJsonNull())
                                                ? r.get("color").getAsString() : editingRingColor;
                                        ring.put("color", rColor != null ? rColor : "green");
                                        editingRings.add(ring);
                                    }
                                }
                                editingPlaylist.clear();
                                // playlist takes precedence, and the checkpoints array is read
                                // only when playlist is absent. Only primitive entries become
                                // track names. Nested objects or arrays in the array are skipped
                                // silently, so the reported track count can be lower than the
                                // array length.
                                com.google.gson.JsonArray playRaw = data.has("playlist")
                                        ? data.getAsJsonArray("playlist")
                                        : (data.has("checkpoints") ? data.getAsJsonArray("checkpoints") : null);
                                if (playRaw != null) {
                                    for (int i = 0; i < playRaw.size(); i++) {
                                        if (playRaw.get(i).isJsonPrimitive()) editingPlaylist.add(playRaw.get(i).getAsString());
                                    }
                                }
                                ctx.getSource().sendFeedback(class_2561.method_43470(net.velneza.util.LanguageUtil.isEnglish() ? "§aEditing started: §f" + editingDisplayName + " §7(" + editingRings.size() + " rings, " + editingPlaylist.size() + " tracks)" : "§aEdition lancée : §f" + editingDisplayName + " §7(" + editingRings.size() + " anneaux, " + editingPlaylist.size() + " musiques)"));
                            });
                            return 1;
                        })
                    )
                )
                .then(literal("save")
                    .executes(ctx -> parcoursAdminSave(ctx.getSource(), editingName, editingDisplayName))
                    .then(argument("nom", StringArgumentType.string())
                        .executes(ctx -> {
                            String nom = StringArgumentType.getString(ctx, "nom");
                            return parcoursAdminSave(ctx.getSource(), nom, nom);
                        })
                    )
                )
                .then(literal("edit-mode")
                    .executes(ctx -> {
                        if (!checkParcoursAdminPermission(ctx.getSource())) return 0;
                        // edit-mode refuses when no session name is set. When getPlayer() is null
                        // nothing toggles, yet the command still reports success.
                        if (editingName == null || editingName.isEmpty()) {
                            ctx.getSource().sendFeedback(class_2561.method_43470(net.velneza.util.LanguageUtil.isEnglish() ? "§cPlease first select or create a course using /velneza admin parcours edit <name> or add <name>" : "§cVeuillez d'abord charger ou créer un parcours avec /velneza admin parcours edit <nom> ou add <nom>"));
                            return 0;
                        }
                        class_746 player = ctx.getSource().getPlayer();
                        if (player != null) {
                            net.velneza.parcours.ParcoursEditMode.toggle(player);
                        }
                        return 1;
                    })
                )
                .then(literal("edit-mode-discard")
                    .executes(ctx -> {
                        if (!checkParcoursAdminPermission(ctx.getSource())) return 0;
                        // Discard empties only the ring buffer. The session name and metadata stay
                        // loaded, so edit-mode still runs afterwards against the same course name.
                        // A PokeKart edit layer is discarded only when its session is active.
                        editingRings.clear();
                        if (net.velneza.pokekart.PokeKartEditSession.isActive()) {
                            net.velneza.pokekart.PokeKartEditSession.discardActiveLayer();
                        }
                        ctx.getSource().sendFeedback(class_2561.method_43470(net.velneza.util.LanguageUtil.isEnglish() ? "§c[Edit] Changes discarded. Edit buffer cleared." : "§c[Edit] Modifications annulées. Mémoire tampon vidée."));
                        return 1;
                    })
                )
                .then(literal("delete")
                    .then(argument("nom", StringArgumentType.string())
                        .suggests((ctx, sb) -> suggestParcoursNames(sb))
                        .executes(ctx -> {
                            if (!checkParcoursAdminPermission(ctx.getSource())) return 0;
                            String nom = StringArgumentType.getString(ctx, "nom");
                            // Deletion is reported only from the backend callback, so the chat
                            // line reflects the server's answer.
                            net.velneza.parcours.BackendApi.deleteParcours(nom, success -> {
                                if (success) {
                                    ctx.getSource().sendFeedback(class_2561.method_43470(net.velneza.util.LanguageUtil.isEnglish() ? "§aCourse §f" + nom + " §adeleted from server." : "§aParcours §f" + nom + " §asupprimé du serveur."));
                                } else {
                                    ctx.getSource().sendFeedback(class_2561.method_43470(net.velneza.util.LanguageUtil.isEnglish() ? "§cError deleting course §f" + nom + " §con server." : "§cErreur lors de la suppression du parcours §f" + nom + " §csur le serveur."));
                                }
                            });
                            return 1;
                        })
                    )
                )
                .then(literal("points")
                    .then(literal("set")
                        .then(argument("uuid", StringArgumentType.word())
                            .then(argument("pts", IntegerArgumentType.integer())
                                .executes(ctx -> {
                                    if (!checkParcoursAdminPermission(ctx.getSource())) return 0;
                                    String uuid = StringArgumentType.getString(ctx, "uuid");
                                    int    pts  = IntegerArgumentType.getInteger(ctx, "pts");
                                    // This call takes no callback. The success line below is
                                    // printed immediately and does not reflect the backend's
                                    // answer; the reset command, by contrast, waits for its
                                    // callback.
                                    net.velneza.parcours.BackendApi.adminSetPoints(uuid, pts);
                                    ctx.getSource().sendFeedback(class_2561.method_43470(net.velneza.util.LanguageUtil.isEnglish() ? "§aPoints set: §f" + pts + "§a for §f" + uuid : "§aPoints définis : §f" + pts + "§a pour §f" + uuid));
                                    return 1;
                                })
                            )
                        )
                    )
                    .then(literal("add")
                        .then(argument("uuid", StringArgumentType.word())
                            .then(argument("pts", IntegerArgumentType.integer())
                                .executes(ctx -> {
                                    if (!checkParcoursAdminPermission(ctx.getSource())) return 0;
                                    String uuid = StringArgumentType.getString(ctx, "uuid");
                                    int    pts  = IntegerArgumentType.getInteger(ctx, "pts");
                                    net.velneza.parcours.BackendApi.adminAddPoints(uuid, pts);
                                    ctx.getSource().sendFeedback(class_2561.method_43470(net.velneza.util.LanguageUtil.isEnglish() ? "§aAdded §f" + pts + "§a pts to §f" + uuid : "§aAjouté §f" + pts + "§a pts à §f" + uuid));
                                    return 1;
                                })
                            )
                        )
                    )
                    .then(literal("reset")
                        .then(argument("id_parcours", StringArgumentType.string())
                            .executes(ctx -> {
                                if (!checkParcoursAdminPermission(ctx.getSource())) return 0;
                                String idParcours = StringArgumentType.getString(ctx, "id_parcours");
                                ctx.getSource().sendFeedback(class_2561.method_43470(net.velneza.util.LanguageUtil.isEnglish() ? "§7Resetting leaderboard for course §f" + idParcours + "§7..." : "§7Réinitialisation du classement du parcours §f" + idParcours + "§7..."));
                                // The progress line above is shown before the request, and the
                                // outcome follows from the callback.
                                net.velneza.parcours.BackendApi.resetParcoursLeaderboard(idParcours, success -> {
                                    if (success) {
                                        ctx.getSource().sendFeedback(class_2561.method_43470(net.velneza.util.LanguageUtil.isEnglish() ? "§aLeaderboard for course §f" + idParcours + " §awas reset successfully!" : "§aLe classement du parcours §f" + idParcours + " §aa été réinitialisé avec succès !"));
                                    } else {
                                        ctx.getSource().sendFeedback(class_2561.method_43470(net.velneza.util.LanguageUtil.isEnglish() ? "§cError resetting leaderboard for §f" + idParcours : "§cErreur lors de la réinitialisation du classement pour §f" + idParcours));
                                    }
                                });
                                return 1;
                            })
                        )
                    )
                )
            )
            .then(literal("carddex")
                .requires(source -> net.velneza.client.permissions.ClientAdminPermissions.canGlobalAdmin())
                .then(literal("collection")
                    .then(argument("collectionName", StringArgumentType.word())
                        .then(literal("menu")
                            .executes(context -> {
                                if (!checkGlobalAdminPermission(context.getSource())) return 0;
                                String collectionName = StringArgumentType.getString(context, "collectionName");
                                class_310 mc = class_310.method_1551();
                                java.util.concurrent.CompletableFuture.delayedExecutor(100, java.util.concurrent.TimeUnit.MILLISECONDS)
                                    .execute(() -> mc.execute(() -> mc.method_1507(new net.velneza.client.carddex.CardDexAdminScreen(collectionName))));
                                return 1;
                            })
                        )
                        .then(literal("add")
                            .executes(context -> {
                                if (!checkGlobalAdminPermission(context.getSource())) return 0;
                                String collectionName = StringArgumentType.getString(context, "collectionName");
                                // With no rarity the card is added as common, and sortOrder
                                // defaults to 0. sortOrder accepts any int.
                                executeAddCardCommand(context.getSource(), collectionName, "common", 0);
                                return 1;
                            })
                            .then(argument("rarity", StringArgumentType.word())
                                .executes(context -> {
                                    if (!checkGlobalAdminPermission(context.getSource())) return 0;
                                    String collectionName = StringArgumentType.getString(context, "collectionName");
                                    String rarity = StringArgumentType.getString(context, "rarity");
                                    executeAddCardCommand(context.getSource(), collectionName, rarity, 0);
                                    return 1;
                                })
                                .then(argument("sortOrder", IntegerArgumentType.integer())
                                    .executes(context -> {
                                        if (!checkGlobalAdminPermission(context.getSource())) return 0;
                                        String collectionName = StringArgumentType.getString(context, "collectionName");
                                        String rarity = StringArgumentType.getString(context, "rarity");
                                        int sortOrder = IntegerArgumentType.getInteger(context, "sortOrder");
                                        executeAddCardCommand(context.getSource(), collectionName, rarity, sortOrder);
                                        return 1;
                                    })
                                )
                            )
                        )
                    )
                )
            )
            .then(literal("msg-all")
                .requires(source -> net.velneza.client.permissions.ClientAdminPermissions.canGlobalAdmin())
                .then(argument("msg", StringArgumentType.greedyString())
                    .executes(ctx -> {
                        if (!checkGlobalAdminPermission(ctx.getSource())) return 0;
                        class_310 mc = class_310.method_1551();
                        // Without field_1724 there is no value for x-player-uuid, so the command
                        // stops with 0 before any request is built.
                        if (mc.field_1724 == null) return 0;
                        String playerUuid = mc.field_1724.method_5845();
                        String msg = StringArgumentType.getString(ctx, "msg");
                        String backendUrl = net.velneza.config.VelneZaConfig.getResolvedBackendUrl();
                        String adminToken = net.velneza.config.VelneZaConfig.getParcoursAdminToken();
                        com.google.gson.JsonObject body = new com.google.gson.JsonObject();
                        body.addProperty("message", msg);
                        // The message goes out as JSON {"message": ...} with the admin token and
                        // the value of method_5845() as headers. Only status 200 counts as
                        // delivered, so any other code, including other 2xx, is reported as a
                        // failure with that code.
                        net.velneza.util.SharedHttpClient.INSTANCE.sendAsync(
                            net.velneza.util.VelneZaHttpRequests.newBuilder()
                            .uri(URI.create(backendUrl + "/api/admin/msg-all"))
                            .header("Content-Type", "application/json")
                            .header("x-lw-admin-secret", adminToken)
                            .header("x-player-uuid", playerUuid)
                            .POST(HttpRequest.BodyPublishers.ofString(body.toString()))
                            .build(),
                            HttpResponse.BodyHandlers.ofString()
                        ).thenAccept(res -> mc.execute(() -> {
                            if (res.statusCode() == 200) {
                                ctx.getSource().sendFeedback(class_2561.method_43470("§a[Admin] Message envoyé à tout le monde !"));
                            } else {
                                ctx.getSource().sendFeedback(class_2561.method_43470("§c[Admin] Échec de l'envoi (" + res.statusCode() + ")."));
                            }
                        })).exceptionally(ex -> {
                            // Network errors reach this block instead of thenAccept. The reply is
                            // still sent through mc.execute.
                            mc.execute(() -> ctx.getSource().sendFeedback(class_2561.method_43470("§c[Admin] Erreur réseau : " + ex.getMessage())));
                            return null;
                        });
                        return 1;
                    })
                )
            );

        // These are attached after the chain but before register, so they are still part of the
        // built admin tree.
        adminBuilder.then(net.velneza.social.SocialTradeCommands.buildAdminSubcommand());
        adminBuilder.then(net.velneza.journal.JournalCommands.buildAdminSubcommand());
        adminBuilder.then(net.velneza.pokemap.PokeMapCommands.buildAdminSubcommand());

        adminBuilder.then(buildHeadHuntAdminSubcommand("head-hunt"));
        adminBuilder.then(buildHeadHuntAdminSubcommand("head-event"));
        adminBuilder.then(buildSafariHuntAdminSubcommand("safari-hunt"));

        // Brigadier builds the node tree from the builder when register is called, so every child,
        // including the admin subtree and tournament node, must be attached before that point. A
        // then() added to builder after register would not appear in the dispatcher.
        builder.then(buildTournamentCommand());

        builder.then(adminBuilder);

        dispatcher.register(builder);

        dispatcher.register(net.velneza.pokemap.PokeMapCommands.buildRootCommand());

        // These standalone roots expose the same features as their /velneza subcommands, so both
        // spellings work.
        dispatcher.register(buildWorldSpeakerUserCommand());
        dispatcher.register(buildSafariHuntRootCommand());
        dispatcher.register(PokedexCommands.build());
        dispatcher.register(literal("shinyhunt")
            .then(literal("hud")
                .executes(context -> {
                    net.velneza.client.phone.PhoneState s = net.velneza.client.phone.PhoneDataManager.getState();
                    if (s != null && s.shinyHunt != null) {
                        s.shinyHunt.hudEnabled = !s.shinyHunt.hudEnabled;
                        net.velneza.client.phone.PhoneDataManager.saveAsync();
                        boolean on = s.shinyHunt.hudEnabled;
                        boolean isEn = net.velneza.util.LanguageUtil.isEnglish();
                        context.getSource().sendFeedback(class_2561.method_43470((isEn ? "§e[Shiny Hunt] §fIn-game HUD: " : "§e[Shiny Hunt] §fHUD en jeu : ") + (on ? (isEn ? "§aENABLED" : "§aACTIVÉ") : (isEn ? "§cDISABLED" : "§cDÉSACTIVÉ"))));
                    }
                    return 1;
                })
            )
        );
        dispatcher.register(literal("pokekart")
            .executes(context -> {
                net.velneza.pokekart.PokeKartMenuScreen.openDeferred(null);
                return 1;
            })
            .then(literal("leave")
                .executes(context -> {
                    // Leaving targets the current match when either a match or a cup exists.
                    // Otherwise it leaves the matchmaking queue if one was joined.
                    if (net.velneza.pokekart.PokeKartState.match() == null &&
                        net.velneza.pokekart.PokeKartState.get().cup == null) {
                        if (net.velneza.pokekart.PokeKartState.get().queueJoined) {
                            // The chat line is printed straight away, while local state is updated
                            // only when the backend replies with a non-null body.
                            net.velneza.pokekart.PokeKartApiClient.leaveQueue(json -> {
                                if (json != null) net.velneza.pokekart.PokeKartState.update(json);
                            });
                            context.getSource().sendFeedback(class_2561.method_43470(net.velneza.pokekart.PokeKartI18n.tr("§c[PokeKart] File d'attente quittée.", "§c[PokeKart] Matchmaking queue left.")));
                        } else {
                            context.getSource().sendFeedback(class_2561.method_43470(net.velneza.pokekart.PokeKartI18n.tr("§7[PokeKart] Aucune partie ou recherche active.", "§7[PokeKart] No active match or search.")));
                        }
                    } else {
                        net.velneza.pokekart.PokeKartManager.leaveCurrentMatch();
                        context.getSource().sendFeedback(class_2561.method_43470(net.velneza.pokekart.PokeKartI18n.tr("§c[PokeKart] Vous quittez la partie.", "§c[PokeKart] Leaving the match.")));
                    }
                    return 1;
                })
            )
        );
        // The four arena and structure aliases also exist under /velneza, each built as a
        // separate node.
        dispatcher.register(buildArenaOrStructureCommand("arena"));
        dispatcher.register(buildArenaOrStructureCommand("gyms"));
        dispatcher.register(buildArenaOrStructureCommand("structures"));
        dispatcher.register(buildArenaOrStructureCommand("structure"));
        // Two aliases can lead to one warp; the second argument is the warp target and keeps its
        // own casing.
        dispatcher.register(buildWarpCommand("pokeschool", "onyxschool"));
        dispatcher.register(buildWarpCommand("onyxschool", "onyxschool"));
        dispatcher.register(buildWarpCommand("league", "OnyxLeague"));
        dispatcher.register(buildWarpCommand("onyxleague", "OnyxLeague"));
        dispatcher.register(buildWarpCommand("onyxcommunity", "OnyxCommunity"));
        dispatcher.register(literal("tuto")
            .executes(context -> {
                class_310 mc = class_310.method_1551();
                net.velneza.client.tutorial.TutorialManager.openTutorial(mc, false);
                return 1;
            })
            .then(literal("menu")
                .executes(context -> {
                    class_310 mc = class_310.method_1551();
                    net.velneza.client.tutorial.TutorialManager.openTutorial(mc, false);
                    return 1;
                })
            )
            .then(literal("gui")
                .executes(context -> {
                    class_310 mc = class_310.method_1551();
                    net.velneza.client.tutorial.TutorialManager.openTutorial(mc, false);
                    return 1;
                })
            )
            .then(argument("page", IntegerArgumentType.integer(1, 7))
                .executes(context -> {
                    class_310 mc = class_310.method_1551();
                    int page = IntegerArgumentType.getInteger(context, "page") - 1;
                    net.velneza.client.tutorial.TutorialManager.openTutorial(mc, false, page);
                    return 1;
                })
            )
            .then(literal("reset")
                .requires(source -> net.velneza.client.permissions.ClientAdminPermissions.canGlobalAdmin())
                .executes(context -> {
                    net.velneza.client.phone.PhoneState s = net.velneza.client.phone.PhoneDataManager.getState();
                    if (s != null) {
                        s.tutorialCompleted = false;
                        net.velneza.client.phone.PhoneDataManager.saveAsync();
                    }
                    net.velneza.client.tutorial.TutorialManager.resetPingState();
                    context.getSource().sendFeedback(class_2561.method_43470(net.velneza.util.LanguageUtil.isEnglish() ? "§a[VelneZa] Tutorial status reset (unseen)." : "§a[VelneZa] Statut tutoriel réinitialisé (non vu)."));
                    return 1;
                })
            )
        );
        dispatcher.register(buildWarpCommand("onyxtuto", "OnyxTuto"));
        dispatcher.register(buildWarpCommand("onyxparcours", "OnyxParcours"));
        dispatcher.register(buildWarpCommand("safari", "safari"));

        // The config is read once at registration. Changing werewolfMode later neither adds nor
        // removes the announcement commands until the tree is registered again.
        if (!net.velneza.config.VelneZaConfig.get().werewolfMode) {
            dispatcher.register(net.velneza.annonces.AnnonceCommands.getSubcommandBuilder());
        }
        // Parcours commands register their own roots after everything above, using the same
        // dispatcher and registry access.
        net.velneza.parcours.ParcoursCommands.register(dispatcher, registryAccess);
    }

    private static void executeEventInfo(FabricClientCommandSource source) {
        boolean en = LanguageUtil.isEnglish();
        source.sendFeedback(class_2561.method_43470(en ? "§8[§bVelneZa§8] §7Synchronizing active hunts..." : "§8[§bVelneZa§8] §7Synchronisation des chasses en cours..."));

        // Both refreshes start before anything waits, so they run concurrently. The command
        // returns right after the "synchronizing" line, before any data arrives.
        CompletableFuture<Boolean> headRefresh = HeadEventManager.get().refreshActiveEventAsync();
        CompletableFuture<Boolean> safariRefresh = SafariHuntManager.get().refreshActiveEventAsync();

        // Display on the client thread once both refreshes are done
        CompletableFuture.allOf(headRefresh, safariRefresh).whenComplete((ignored, failure) -> {
            // allOf fails if either refresh fails, so a single failed feed still marks the sync as
            // failed. Only exceptional completion counts; the Boolean results are never read.
            class_310 mc = class_310.method_1551();
            if (mc != null) {
                // The callback may run on whatever thread completed the futures, so display is
                // posted to the client thread. When no client instance is returned, nothing is
                // shown at all.
                mc.execute(() -> displayEventInfo(source, failure != null));
            }
        });
    }

    /**
     * Reads the managers' current state after the refresh attempt. Head and safari blocks are
     * independent, so both can be printed in one run.
     */
    private static void displayEventInfo(FabricClientCommandSource source, boolean syncFailed) {
        boolean en = LanguageUtil.isEnglish();
        boolean headActive = HeadEventManager.get().hasActiveEvent();
        boolean safariActive = SafariHuntManager.get().hasActiveEvent();

        // With nothing active, a failed sync cannot confirm that no event exists. It therefore
        // reports an error instead of "no active hunt".
        if (!headActive && !safariActive) {
            if (syncFailed) {
                source.sendError(class_2561.method_43470(en
                    ? "§c[VelneZa] Active hunts could not be synchronized. The server state is unknown; retry in a few seconds."
                    : "§c[VelneZa] Impossible de synchroniser les chasses. L'état serveur est inconnu ; réessayez dans quelques secondes."));
            } else {
                source.sendFeedback(class_2561.method_43470(en ? "§7[VelneZa] No active hunt event at the moment." : "§7[VelneZa] Aucun événement de chasse en cours actuellement."));
            }
            return;
        }
        // With at least one event active, the cached state is still shown, but only after this
        // warning.
        if (syncFailed) {
            source.sendFeedback(class_2561.method_43470(en
                ? "§8[§bVelneZa§8] §eOne hunt feed is temporarily unavailable; displaying the confirmed state."
                : "§8[§bVelneZa§8] §eUn flux de chasse est temporairement indisponible ; affichage de l'état confirmé."));
        }

        if (headActive) {
            HeadEventManager mgr = HeadEventManager.get();
            // The English title is used only when it is non-blank; otherwise the default title is
            // used.
            String title = (en && !mgr.getTitleEn().isBlank()) ? mgr.getTitleEn() : mgr.getTitle();
            
            long remainingMs = mgr.getEndTimeMs() - System.currentTimeMillis();
            // Clamped so an ended event shows 00:00 instead of a negative time. Integer division
            // truncates; for example, 125500 ms gives 125 s, shown as "02:05". Minutes are not
            // capped at 60, so 3725 s shows as "62:05".
            long remainingSec = Math.max(0, remainingMs / 1000);
            long m = remainingSec / 60;
            long s = remainingSec % 60;
            // Locale.ROOT keeps ASCII digits whatever the player's locale is.
            String timeStr = String.format(Locale.ROOT, "%02d:%02d", m, s);
            
            // A blank category shows only the instance type. Otherwise the result reads "Category
            // (Type)".
            String loc = mgr.getCategoryName().isBlank() ? mgr.getInstanceType() : mgr.getCategoryName() + " (" + mgr.getInstanceType() + ")";

            source.sendFeedback(class_2561.method_43470((en ? "§8[§bVelneZa§8] §b§l☠ HEAD HUNT ACTIVE §8· §f" : "§8[§bVelneZa§8] §b§l☠ CHASSE AUX TÊTES EN COURS §8· §f") + title));
            // The community tag appears only in community mode and only when the tag is non-blank.
            source.sendFeedback(class_2561.method_43470((en ? "§fMode: §a" : "§fMode : §a") + mgr.getMode() + (mgr.isCommunityMode() && !mgr.getCommunityTag().isBlank() ? " §7(§d[" + mgr.getCommunityTag() + "]§7)" : "") + (en ? " §7| §fLocation: §b" : " §7| §fLieu : §b") + loc));
            source.sendFeedback(class_2561.method_43470(en ? "§fObjective: §eFind and click the hidden player heads in the area!" : "§fObjectif : §eTrouvez et faites un clic droit sur les têtes cachées dans la zone !"));
            source.sendFeedback(class_2561.method_43470(en ? "§fScoring: §a+3 pts §7per head found." : "§fBarème : §a+3 pts §7par tête trouvée."));
            // The battle line needs win mode BATTLE (case-insensitive) and a positive target. A
            // target of 0 or less hides it.
            if ("BATTLE".equalsIgnoreCase(mgr.getWinMode()) && mgr.getBattleTarget() > 0) {
                source.sendFeedback(class_2561.method_43470(en ? "§fWin condition: §cFirst to " + mgr.getBattleTarget() + " heads wins the Battle!" : "§fCondition de victoire : §cPremier à " + mgr.getBattleTarget() + " têtes remporte la Battle !"));
            }
            source.sendFeedback(class_2561.method_43470((en ? "§fTime remaining: §b" : "§fTemps restant : §b") + timeStr));
            // A rank of 0 or less is shown as "-", meaning unranked.
            source.sendFeedback(class_2561.method_43470(en
                    ? "§eHeads found: §a" + mgr.getMyItemsCount() + "§7/§f" + mgr.getTotalHeads() + " §7| §eScore: §6" + mgr.getMyScore() + " pts §7| §eRank: §b#" + (mgr.getMyRank() > 0 ? mgr.getMyRank() : "-") + "§7/§f" + mgr.getTotalParticipants()
                    : "§eTêtes trouvées : §a" + mgr.getMyItemsCount() + "§7/§f" + mgr.getTotalHeads() + " §7| §eScore : §6" + mgr.getMyScore() + " pts §7| §eRang : §b#" + (mgr.getMyRank() > 0 ? mgr.getMyRank() : "-") + "§7/§f" + mgr.getTotalParticipants()));
        }

        if (safariActive) {
            SafariHuntManager mgr = SafariHuntManager.get();
            String title = (en && !mgr.getTitleEn().isBlank()) ? mgr.getTitleEn() : mgr.getTitle();
            
            long remainingMs = mgr.getEndTimeMs() - System.currentTimeMillis();
            long remainingSec = Math.max(0, remainingMs / 1000);
            long m = remainingSec / 60;
            long s = remainingSec % 60;
            String timeStr = String.format(Locale.ROOT, "%02d:%02d", m, s);

            // Only hunt type SAFARI maps to the safari world. Any other value, including null,
            // falls through to the wild worlds.
            String allowedLoc = "SAFARI".equalsIgnoreCase(mgr.getHuntType()) ? (en ? "Safari World (/safari)" : "Monde Safari (/safari)") : (en ? "Wild & Community Worlds (/wild)" : "Mondes Sauvage & Communauté (/wild)");

            source.sendFeedback(class_2561.method_43470((en ? "§8[§bVelneZa§8] §a§l✦ SAFARI / WILD HUNT ACTIVE §8· §f" : "§8[§bVelneZa§8] §a§l✦ CHASSE SAFARI / WILD EN COURS §8· §f") + title));
            source.sendFeedback(class_2561.method_43470((en ? "§fMode: §a" : "§fMode : §a") + mgr.getMode() + (mgr.isCommunityMode() && !mgr.getCommunityTag().isBlank() ? " §7(§d[" + mgr.getCommunityTag() + "]§7)" : "") + (en ? " §7| §fAllowed Area: §b" : " §7| §fZone autorisée : §b") + allowedLoc));
            source.sendFeedback(class_2561.method_43470(en ? "§fObjective: §eCatch the target Pokémon as fast as possible (first-come, first-served)!" : "§fObjectif : §eCapturez les Pokémon cibles le plus vite possible (premier arrivé, premier servi) !"));
            source.sendFeedback(class_2561.method_43470(en ? "§fScoring: §7Normal: §a+5 pts §7| Shiny: §e+15 pts §7| Radiant: §d+30 pts" : "§fBarème : §7Normal : §a+5 pts §7| Shiny : §e+15 pts §7| Radiant : §d+30 pts"));
            if ("BATTLE".equalsIgnoreCase(mgr.getWinMode()) && mgr.getBattleTarget() > 0) {
                source.sendFeedback(class_2561.method_43470(en ? "§fWin condition: §cFirst to " + mgr.getBattleTarget() + " points wins the Battle!" : "§fCondition de victoire : §cPremier à " + mgr.getBattleTarget() + " points remporte la Battle !"));
            }
            if (mgr.isRerollEnabled()) {
                long rerollMs = mgr.getNextRerollAtMs() - System.currentTimeMillis();
                // Same clamping and mm:ss format as the remaining-time display.
                long rerollSec = Math.max(0, rerollMs / 1000);
                long rm = rerollSec / 60;
                long rs = rerollSec % 60;
                String rerollTime = String.format(Locale.ROOT, "%02d:%02d", rm, rs);
                // The rotation index is shown 1-based, so index 0 displays as "#1".
                source.sendFeedback(class_2561.method_43470(en ? "§fAutomatic reroll: §aON §7· Rotation #" + (mgr.getRotationIndex() + 1) + " §7· Next list in §e" + rerollTime : "§fReroll automatique : §aON §7· Rotation n°" + (mgr.getRotationIndex() + 1) + " §7· Prochaine liste dans §e" + rerollTime));
            }
            source.sendFeedback(class_2561.method_43470((en ? "§fTime remaining: §b" : "§fTemps restant : §b") + timeStr));
            // With reroll on, the count covers only the current rotation; otherwise it covers the
            // whole event.
            source.sendFeedback(class_2561.method_43470(en
                    ? "§eTargets captured: §a" + (mgr.isRerollEnabled() ? mgr.getMyRotationItemsCount() : mgr.getMyItemsCount()) + "§7/§f" + mgr.getTotalPokemon() + " §7| §eScore: §6" + mgr.getMyScore() + " pts §7| §eRank: §b#" + (mgr.getMyRank() > 0 ? mgr.getMyRank() : "-") + "§7/§f" + mgr.getTotalParticipants()
                    : "§eCibles capturées : §a" + (mgr.isRerollEnabled() ? mgr.getMyRotationItemsCount() : mgr.getMyItemsCount()) + "§7/§f" + mgr.getTotalPokemon() + " §7| §eScore : §6" + mgr.getMyScore() + " pts §7| §eRang : §b#" + (mgr.getMyRank() > 0 ? mgr.getMyRank() : "-") + "§7/§f" + mgr.getTotalParticipants()));
            source.sendFeedback(class_2561.method_43470(en ? "§6Tip: Use §e/velneza safari-hunt§6 to view target species and claims!" : "§6Astuce : Fais §e/velneza safari-hunt§6 pour voir les espèces cibles et les captures !"));
        }
    }

    /**
     * requires hides the subtree from non-admins. Each handler checks again and returns 0 when the
     * check fails. Admin messages here are French only and do not follow LanguageUtil.
     */
    private static LiteralArgumentBuilder<FabricClientCommandSource> buildHeadHuntAdminSubcommand(String literal) {
        return ClientCommandManager.literal(literal)
                .requires(source -> ClientAdminPermissions.canGlobalAdmin())
                        .executes(context -> {
                            if (!checkGlobalAdminPermission(context.getSource())) return 0;
                            AdminHeadEventMenuScreen.openDeferred();
                            return 1;
                        })
                        .then(ClientCommandManager.literal("menu")
                                .executes(context -> {
                                    if (!checkGlobalAdminPermission(context.getSource())) return 0;
                                    AdminHeadEventMenuScreen.openDeferred();
                                    return 1;
                                }))
                        .then(ClientCommandManager.literal("edit-mode")
                                .executes(context -> {
                                    if (!checkGlobalAdminPermission(context.getSource())) return 0;
                                    class_310 mc = class_310.method_1551();
                                    // Without a player, the toggle is skipped but the command
                                    // still returns 1.
                                    if (mc.field_1724 != null) {
                                        // A null category toggles edit mode without a category.
                                        HeadEventEditMode.toggle(mc.field_1724, null);
                                    }
                                    return 1;
                                })
                                .then(ClientCommandManager.argument("category", StringArgumentType.greedyString())
                                        .executes(context -> {
                                            if (!checkGlobalAdminPermission(context.getSource())) return 0;
                                            // greedyString takes the rest of the line, so a
                                            // category may contain spaces.
                                            String cat = StringArgumentType.getString(context, "category");
                                            class_310 mc = class_310.method_1551();
                                            if (mc.field_1724 != null) {
                                                HeadEventEditMode.toggle(mc.field_1724, cat);
                                            }
                                            return 1;
                                        })))
                        .then(ClientCommandManager.literal("edit")
                                .executes(context -> {
                                    if (!checkGlobalAdminPermission(context.getSource())) return 0;
                                    class_310 mc = class_310.method_1551();
                                    if (mc.field_1724 != null) {
                                        HeadEventEditMode.toggle(mc.field_1724, null);
                                    }
                                    return 1;
                                })
                                .then(ClientCommandManager.argument("category", StringArgumentType.greedyString())
                                        .executes(context -> {
                                            if (!checkGlobalAdminPermission(context.getSource())) return 0;
                                            String cat = StringArgumentType.getString(context, "category");
                                            class_310 mc = class_310.method_1551();
                                            if (mc.field_1724 != null) {
                                                HeadEventEditMode.toggle(mc.field_1724, cat);
                                            }
                                            return 1;
                                        })))
                        .then(ClientCommandManager.literal("finish")
                                .executes(context -> {
                                    if (!checkGlobalAdminPermission(context.getSource())) return 0;
                                    HeadEventManager mgr = HeadEventManager.get();
                                    // Returns 0 when no event is active. The event id comes from
                                    // the locally cached state.
                                    if (!mgr.hasActiveEvent()) {
                                        context.getSource().sendFeedback(class_2561.method_43470("§c[Admin] Aucun événement Head Hunt actif."));
                                        return 0;
                                    }
                                    // The result arrives later through the callback. The command
                                    // returns 1 before the outcome is known.
                                    HeadEventApi.finishEvent(mgr.getEventId(), success -> {
                                        context.getSource().sendFeedback(class_2561.method_43470(success ? "§a[Admin] Head Hunt terminé avec succès." : "§c[Admin] Échec de la fermeture du Head Hunt."));
                                    });
                                    return 1;
                                }))
                        .then(ClientCommandManager.literal("force-finish")
                                .executes(context -> {
                                    if (!checkGlobalAdminPermission(context.getSource())) return 0;
                                    HeadEventManager mgr = HeadEventManager.get();
                                    if (!mgr.hasActiveEvent()) {
                                        context.getSource().sendFeedback(class_2561.method_43470("§c[Admin] Aucun événement Head Hunt actif."));
                                        return 0;
                                    }
                                    // Same flow as "finish", but calls the force variant of the
                                    // API.
                                    HeadEventApi.forceFinishEvent(mgr.getEventId(), success -> {
                                        context.getSource().sendFeedback(class_2561.method_43470(success ? "§a[Admin] Head Hunt forcé à la fermeture avec succès." : "§c[Admin] Échec du force-finish du Head Hunt."));
                                    });
                                    return 1;
                                }));
    }

    /**
     * Builds the global-admin Safari Hunt subtree under the given literal, so the same tree can be
     * attached to more than one parent. The requires() predicate only hides the node from players
     * without global admin. Each executes() checks again through checkGlobalAdminPermission, which
     * also sends the error message and runs SessionManager.sync() before acting.
     */
    static LiteralArgumentBuilder<FabricClientCommandSource> buildSafariHuntAdminSubcommand(String literal) {
        return ClientCommandManager.literal(literal)
                .requires(src -> ClientAdminPermissions.canGlobalAdmin())
                .executes(ctx -> {
                    if (!checkGlobalAdminPermission(ctx.getSource())) return 0;
                    AdminSafariHuntMenuScreen.openDeferred();
                    return 1;
                })
                .then(ClientCommandManager.literal("menu")
                        .executes(ctx -> {
                            if (!checkGlobalAdminPermission(ctx.getSource())) return 0;
                            AdminSafariHuntMenuScreen.openDeferred();
                            return 1;
                        }))
                .then(ClientCommandManager.literal("finish")
                        .executes(ctx -> {
                            if (!checkGlobalAdminPermission(ctx.getSource())) return 0;
                            SafariHuntManager mgr = SafariHuntManager.get();
                            if (!mgr.hasActiveEvent()) {
                                ctx.getSource().sendFeedback(class_2561.method_43470("§c[Admin] Aucun événement Safari Hunt actif."));
                                return 0;
                            }
                            // The API call is asynchronous and the result arrives in the callback.
                            // Returning 1 here only means the request was sent, not that the event
                            // was finished.
                            SafariHuntApi.finishEvent(mgr.getEventId(), success ->
                                ctx.getSource().sendFeedback(class_2561.method_43470(success
                                    ? "§a[Admin] Safari Hunt terminé avec succès."
                                    : "§c[Admin] Échec de la fermeture du Safari Hunt.")));
                            return 1;
                        }))
                .then(ClientCommandManager.literal("reroll")
                        .executes(ctx -> {
                            if (!checkGlobalAdminPermission(ctx.getSource())) return 0;
                            SafariHuntManager mgr = SafariHuntManager.get();
                            if (!mgr.hasActiveEvent()) {
                                ctx.getSource().sendFeedback(class_2561.method_43470(
                                    LanguageUtil.isEnglish()
                                        ? "§c[Admin] No active Safari Hunt event."
                                        : "§c[Admin] Aucun événement Safari Hunt actif."));
                                return 0;
                            }
                            // Reroll keeps the current event id, and the callback reports success
                            // or failure in the client language.
                            SafariHuntApi.rerollEvent(mgr.getEventId(), success ->
                                ctx.getSource().sendFeedback(class_2561.method_43470(success
                                    ? (LanguageUtil.isEnglish()
                                        ? "§a[Admin] Safari Hunt target list rerolled successfully."
                                        : "§a[Admin] Liste de cibles du Safari Hunt reroll avec succès.")
                                    : (LanguageUtil.isEnglish()
                                        ? "§c[Admin] Failed to reroll Safari Hunt target list."
                                        : "§c[Admin] Échec du reroll de la liste du Safari Hunt."))));
                            return 1;
                        }))
                .then(ClientCommandManager.literal("force-finish")
                        .executes(ctx -> {
                            if (!checkGlobalAdminPermission(ctx.getSource())) return 0;
                            SafariHuntManager mgr = SafariHuntManager.get();
                            if (!mgr.hasActiveEvent()) {
                                ctx.getSource().sendFeedback(class_2561.method_43470("§c[Admin] Aucun événement Safari Hunt actif."));
                                return 0;
                            }
                            // "force-finish" and "forcefinish" below run the same call with the
                            // same messages. Change both together so the two spellings behave
                            // alike.
                            SafariHuntApi.forceFinishEvent(mgr.getEventId(), success ->
                                ctx.getSource().sendFeedback(class_2561.method_43470(success
                                    ? "§a[Admin] Safari Hunt forcé à la fermeture avec succès."
                                    : "§c[Admin] Échec du force-finish du Safari Hunt.")));
                            return 1;
                        }))
                .then(ClientCommandManager.literal("forcefinish")
                        .executes(ctx -> {
                            if (!checkGlobalAdminPermission(ctx.getSource())) return 0;
                            SafariHuntManager mgr = SafariHuntManager.get();
                            if (!mgr.hasActiveEvent()) {
                                ctx.getSource().sendFeedback(class_2561.method_43470("§c[Admin] Aucun événement Safari Hunt actif."));
                                return 0;
                            }
                            SafariHuntApi.forceFinishEvent(mgr.getEventId(), success ->
                                ctx.getSource().sendFeedback(class_2561.method_43470(success
                                    ? "§a[Admin] Safari Hunt forcé à la fermeture avec succès."
                                    : "§c[Admin] Échec du force-finish du Safari Hunt.")));
                            return 1;
                        }));
    }

    /**
     * A null explicitState flips the current HUD setting, while true or false sets it directly.
     * The bare "hud" and "hud toggle" both pass null.
     */
    private static int executeSafariHuntHudToggle(FabricClientCommandSource source, Boolean explicitState) {
        SafariHuntManager mgr = SafariHuntManager.get();
        boolean newState = explicitState != null ? explicitState : !mgr.isHudRightEnabled();
        mgr.setHudRightEnabled(newState);
        boolean en = LanguageUtil.isEnglish();
        String msg = newState
            ? (en ? "§6[Safari Hunt] §fRight sidebar HUD: §aENABLED"  : "§6[Safari Hunt] §fHUD latéral droit : §aACTIVÉ")
            : (en ? "§6[Safari Hunt] §fRight sidebar HUD: §cDISABLED" : "§6[Safari Hunt] §fHUD latéral droit : §cDÉSACTIVÉ");
        source.sendFeedback(class_2561.method_43470(msg));
        return 1;
    }

    /**
     * The root command has no requires(), so every player can open the screen and change the HUD.
     * Admin actions live in the separate subtree built above.
     */
    static LiteralArgumentBuilder<FabricClientCommandSource> buildSafariHuntRootCommand() {
        return ClientCommandManager.literal("safari-hunt")
                .executes(ctx -> {
                    SafariHuntScreen.openDeferred();
                    return 1;
                })
                .then(ClientCommandManager.literal("hud")
                        .executes(ctx -> executeSafariHuntHudToggle(ctx.getSource(), null))
                        .then(ClientCommandManager.literal("on")
                                .executes(ctx -> executeSafariHuntHudToggle(ctx.getSource(), true)))
                        .then(ClientCommandManager.literal("off")
                                .executes(ctx -> executeSafariHuntHudToggle(ctx.getSource(), false)))
                        .then(ClientCommandManager.literal("toggle")
                                .executes(ctx -> executeSafariHuntHudToggle(ctx.getSource(), null))))
                .then(ClientCommandManager.literal("menu")
                        .executes(ctx -> {
                            SafariHuntScreen.openDeferred();
                            return 1;
                        }));
    }

    /**
     * The source argument is not read here; the decision comes only from the client and the admin
     * roles. Local op needs a player entity, so with no player only the three remote roles can
     * grant access.
     */
    public static boolean canManageEventAdminQuick(FabricClientCommandSource source) {
        class_310 mc = class_310.method_1551();
        // The player must be present and pass either method_5687(2) or mc.method_1542(). Both are
        // checked only after the null test.
        boolean hasLocalOp = mc.field_1724 != null
                && (mc.field_1724.method_5687(2) || mc.method_1542());

        return hasLocalOp
                || ClientAdminPermissions.canGlobalAdmin()
                || ClientAdminPermissions.canPokeventAdmin()
                || ClientAdminPermissions.canEventMaker();
    }

    /**
     * All check* methods follow one pattern. On denial they send a red message, return false and
     * do not sync. On success they call SessionManager.sync() and return true, so callers must
     * stop when they get false.
     */
    public static boolean checkEventAdminPermission(FabricClientCommandSource source) {
        boolean canManage = canManageEventAdminQuick(source);
        if (!canManage) {
            source.sendFeedback(class_2561.method_43470("§8[§cVelneza§8] §cErreur: Cette commande nécessite des droits d'administration événement (Global, Pokévent ou Event Maker) !"));
            return false;
        }
        SessionManager.sync();
        return true;
    }

    /**
     * Only the Pokévent admin role passes here. Global admin alone is not enough, unlike
     * checkCasesAdminPermission.
     */
    private static boolean checkAdminPermission(FabricClientCommandSource source) {
        boolean isAdmin = ClientAdminPermissions.canPokeventAdmin();
        if (!isAdmin) {
            source.sendFeedback(class_2561.method_43470("§8[§cVelneza§8] §cErreur: Cette commande est strictement réservée aux administrateurs !"));
            return false;
        }
        SessionManager.sync();
        return true;
    }

    private static boolean checkGlobalAdminPermission(FabricClientCommandSource source) {
        boolean isGlobalAdmin = ClientAdminPermissions.canGlobalAdmin();
        if (!isGlobalAdmin) {
            source.sendFeedback(class_2561.method_43470("§8[§cVelneza§8] §cErreur: Cette commande est strictement réservée aux administrateurs globaux !"));
            return false;
        }
        SessionManager.sync();
        return true;
    }

    /**
     * Either the Global or the Pokévent admin role is accepted.
     */
    private static boolean checkCasesAdminPermission(FabricClientCommandSource source) {
        boolean canCases = ClientAdminPermissions.canGlobalAdmin()
                || ClientAdminPermissions.canPokeventAdmin();
        if (!canCases) {
            source.sendFeedback(class_2561.method_43470("§8[§cVelneza§8] §cErreur: Cette commande nécessite des droits d'administration (Global ou Pokévent) !"));
            return false;
        }
        SessionManager.sync();
        return true;
    }

    public static boolean checkParcoursAdminPermission(FabricClientCommandSource source) {
        boolean canManageParcours = ClientAdminPermissions.canManageParcours();
        if (!canManageParcours) {
            source.sendFeedback(class_2561.method_43470("§8[§cVelneza§8] §cErreur: Cette commande nécessite d'être Administrateur Global ou Modérateur Parcours !"));
            return false;
        }
        SessionManager.sync();
        return true;
    }

    /**
     * Suggestions come from the standings of the current match. With no match, the list is empty
     * and nothing is suggested.
     */
    private static CompletableFuture<Suggestions> suggestPokeKartPlayers(SuggestionsBuilder builder) {
        PokeKartState.MatchData match = PokeKartState.match();
        List<String> names = match == null
                ? List.of()
                : match.standings.stream().map(PokeKartState.Standing::name).toList();
        return class_2172.method_9265(names, builder);
    }

    private static int forcePokeKartStart(FabricClientCommandSource source, String mode) {
        if (!checkParcoursAdminPermission(source)) return 0;
        // Only the exact string "COMPETITIVE" gets the ranked label; any other mode, including
        // null, is labelled quick. The mode is sent to the server unchanged.
        String label = "COMPETITIVE".equals(mode)
                ? PokeKartI18n.tr("classé", "ranked")
                : PokeKartI18n.tr("rapide", "quick");
        source.sendFeedback(class_2561.method_43470(PokeKartI18n.tr(
                "§7[PokeKart] Lancement admin " + label + " demandé...",
                "§7[PokeKart] Admin " + label + " start requested...")));
        PokeKartApiClient.adminForceStart(mode, json -> {
            // A null response, a missing "success" field or a false value all count as failure.
            boolean ok = json != null && json.has("success") && json.get("success").getAsBoolean();
            if (ok) {
                // When the server omits player_count, the message shows 2 players.
                int players = json.has("player_count") ? json.get("player_count").getAsInt() : 2;
                source.sendFeedback(class_2561.method_43470(PokeKartI18n.tr(
                        "§a[PokeKart] Coupe " + label + " forcée avec §f" + players + " §ajoueur(s). Roulette lancée.",
                        "§a[PokeKart] " + label + " Cup force-started with §f" + players + " §aplayer(s). Map roll started.")));
            } else {
                // A null response or a response with no "error" field falls back to the generic
                // connection or permission message.
                String error = json != null && json.has("error") ? json.get("error").getAsString()
                        : PokeKartI18n.tr("Erreur de connexion ou permissions.", "Connection or permission error.");
                source.sendFeedback(class_2561.method_43470("§c[PokeKart] " + error));
            }
        });
        return 1;
    }

    private static int cancelPokeKartMatch(FabricClientCommandSource source, String sessionId) {
        if (!checkParcoursAdminPermission(source)) return 0;
        PokeKartApiClient.adminCancelMatch(sessionId, json -> {
            // Only an explicit "cancelled": true counts as cancelled. Anything else is reported as
            // a neutral grey message, not a red error.
            boolean cancelled = json != null && json.has("cancelled") && json.get("cancelled").getAsBoolean();
            if (cancelled) {
                source.sendFeedback(class_2561.method_43470(PokeKartI18n.tr(
                        "§e[PokeKart] Partie active annulée.",
                        "§e[PokeKart] Active match cancelled.")));
            } else {
                String error = json != null && json.has("error") ? json.get("error").getAsString()
                        : PokeKartI18n.tr("Aucune partie active.", "No active match.");
                source.sendFeedback(class_2561.method_43470("§7[PokeKart] " + error));
            }
        });
        return 1;
    }

    private static int setPokeKartRocketItems(FabricClientCommandSource source, Boolean enabled) {
        if (!checkParcoursAdminPermission(source)) return 0;
        // A null argument means query only. It reads the server config and reports the Rocket
        // setting without changing it.
        if (enabled == null) {
            PokeKartApiClient.fetchAdminConfig(json -> {
                JsonObject cfg = json != null
                        && json.has("config")
                        && json.get("config").isJsonObject()
                            ? json.getAsJsonObject("config")
                            : null;
                if (cfg == null) {
                    source.sendFeedback(class_2561.method_43470(PokeKartI18n.tr(
                            "§c[PokeKart] Configuration Rocket indisponible.",
                            "§c[PokeKart] Rocket configuration unavailable.")));
                    return;
                }
                // A missing rocket_items_enabled field counts as enabled, and any nonzero integer
                // counts as enabled. For example, 0 shows DISABLED while 1 or 2 shows ENABLED.
                boolean active = !cfg.has("rocket_items_enabled")
                        || cfg.get("rocket_items_enabled").getAsInt() != 0;
                source.sendFeedback(class_2561.method_43470(PokeKartI18n.tr(
                        active
                                ? "§a[PokeKart] Drops Rocket : ACTIVÉS."
                                : "§c[PokeKart] Drops Rocket : DÉSACTIVÉS.",
                        active
                                ? "§a[PokeKart] Rocket drops: ENABLED."
                                : "§c[PokeKart] Rocket drops: DISABLED.")));
            });
            return 1;
        }
        source.sendFeedback(class_2561.method_43470(PokeKartI18n.tr(
                enabled
                        ? "§7[PokeKart] Activation des futurs drops Rocket..."
                        : "§7[PokeKart] Désactivation des futurs drops Rocket...",
                enabled
                        ? "§7[PokeKart] Enabling future Rocket drops..."
                        : "§7[PokeKart] Disabling future Rocket drops...")));
        // The setting only affects future item boxes. The success message states that Rockets
        // already held or active are kept.
        PokeKartApiClient.adminSetRocketItems(enabled, json -> {
            boolean ok = json != null && json.has("success") && json.get("success").getAsBoolean();
            if (!ok) {
                String error = json != null && json.has("error") ? json.get("error").getAsString()
                        : PokeKartI18n.tr("Configuration indisponible.", "Configuration unavailable.");
                source.sendFeedback(class_2561.method_43470("§c[PokeKart] " + error));
                return;
            }
            source.sendFeedback(class_2561.method_43470(PokeKartI18n.tr(
                    enabled
                            ? "§a[PokeKart] Les futurs cubes peuvent de nouveau donner une Rocket."
                            : "§e[PokeKart] Les futurs cubes ne donneront plus de Rocket. Les Rockets déjà tenues/actives sont conservées.",
                    enabled
                            ? "§a[PokeKart] Future item boxes can grant Rockets again."
                            : "§e[PokeKart] Future item boxes will no longer grant Rockets. Held/active Rockets are preserved.")));
        });
        return 1;
    }

    private static CompletableFuture<Suggestions> suggestPokeKartItems(SuggestionsBuilder builder) {
        // Blank ids are dropped so that no empty entry appears among the suggestions.
        List<String> ids = Arrays.stream(PokeKartItemType.values())
                .map(type -> type.id)
                .filter(id -> !id.isBlank())
                .toList();
        return class_2172.method_9265(ids, builder);
    }

    private static int givePokeKartItem(CommandContext<FabricClientCommandSource> ctx, boolean force) {
        if (!checkParcoursAdminPermission(ctx.getSource())) return 0;
        // "joueur" and "objet" must match the names of the registered string arguments, or
        // getString throws.
        String player = StringArgumentType.getString(ctx, "joueur");
        String item = StringArgumentType.getString(ctx, "objet");
        // An id that fromId maps to NONE is rejected here, before any request is sent.
        if (PokeKartItemType.fromId(item) == PokeKartItemType.NONE) {
            ctx.getSource().sendFeedback(class_2561.method_43470(PokeKartI18n.tr(
                    "§c[PokeKart] Objet inconnu : §f" + item,
                    "§c[PokeKart] Unknown item: §f" + item)));
            return 0;
        }

        ctx.getSource().sendFeedback(class_2561.method_43470(PokeKartI18n.tr(
                "§7[PokeKart] Attribution de §f" + item + " §7à §f" + player + "§7...",
                "§7[PokeKart] Giving §f" + item + " §7to §f" + player + "§7...")));

        PokeKartApiClient.adminGiveItem(player, item, force, json -> {
            // "grant" is required as well as "success", because the code below reads grant,
            // player_name, item and charges without further checks. A grant missing one of those
            // fields would throw inside the callback.
            boolean ok = json != null && json.has("success") && json.get("success").getAsBoolean()
                    && json.has("grant");
            if (!ok) {
                String error = json != null && json.has("error") ? json.get("error").getAsString()
                        : PokeKartI18n.tr("Erreur de connexion ou permissions.", "Connection or permission error.");
                ctx.getSource().sendFeedback(class_2561.method_43470("§c[PokeKart] " + error));
                return;
            }

            JsonObject grant = json.getAsJsonObject("grant");
            // The message uses the name and item returned by the server, not the ones typed, so it
            // shows what was actually granted.
            String grantedName = grant.get("player_name").getAsString();
            String grantedItem = grant.get("item").getAsString();
            int charges = grant.get("charges").getAsInt();
            // The charge count is shown only above 1. For example, charges = 3 appends " ×3",
            // while charges = 1 or 0 appends nothing.
            ctx.getSource().sendFeedback(class_2561.method_43470(PokeKartI18n.tr(
                    "§a[PokeKart] §f" + grantedName + " §aa reçu §e" + grantedItem
                            + (charges > 1 ? " ×" + charges : "") + "§a.",
                    "§a[PokeKart] §f" + grantedName + " §areceived §e" + grantedItem
                            + (charges > 1 ? " ×" + charges : "") + "§a.")));
        });
        return 1;
    }

    /**
     * Returns 0 only when the permission check fails. Otherwise it returns 1 at once, and the
     * backend result is reported later through the callback.
     */
    private static int moderatePokeKartPlayer(CommandContext<FabricClientCommandSource> ctx,
                                              String action, String reason)
    {
        if (!checkParcoursAdminPermission(ctx.getSource())) return 0;
        String target = StringArgumentType.getString(ctx, "joueur");
        Consumer<JsonObject> callback = json -> {
            // A null reply, a missing success field or a false one all count as failure. A null
            // reply shows the generic backend or permission text.
            boolean ok = json != null && json.has("success") && json.get("success").getAsBoolean();
            if (!ok)
            {
                String error = json != null && json.has("error") ? json.get("error").getAsString()
                        : PokeKartI18n.tr("Backend indisponible ou permission refusée.", "Backend unavailable or permission denied.");
                ctx.getSource().sendFeedback(class_2561.method_43470("\u00a7c[PokeKart] " + error));
                return;
            }
            // A missing or non-object target falls back to an empty object, so the name shown is
            // the one typed in the command.
            JsonObject resolved = json.has("target") && json.get("target").isJsonObject()
                    ? json.getAsJsonObject("target") : new JsonObject();
            String name = resolved.has("name") ? resolved.get("name").getAsString() : target;
            String audit = json.has("audit_id") ? json.get("audit_id").getAsString() : "";
            String text;
            switch (action)
            {
                case "BAN":
                    text = PokeKartI18n.tr("\u00a7a[PokeKart] \u00a7f" + name
                            + " \u00a7aest désormais banni du PokéKart.",
                            "\u00a7a[PokeKart] \u00a7f" + name + " \u00a7ais now banned from PokéKart.");
                    break;
                case "UNBAN":
                    text = PokeKartI18n.tr("\u00a7a[PokeKart] Bannissement de \u00a7f" + name
                            + " \u00a7arévoqué.", "\u00a7a[PokeKart] \u00a7f" + name + "\u00a7a's ban has been revoked.");
                    break;
                default:
                    text = PokeKartI18n.tr("\u00a7e[PokeKart] \u00a7f" + name
                            + " \u00a7ea été retiré de son activité PokéKart.",
                            "\u00a7e[PokeKart] \u00a7f" + name + " \u00a7ewas removed from their PokéKart activity.");
                    break;
            }
            String message = text;
            // The audit id is cut to at most 8 characters. For example, a 36-character id shows
            // its first 8, and a blank id shows no audit suffix.
            ctx.getSource().sendFeedback(class_2561.method_43470(message + (!audit.isBlank()
                    ? " \u00a78(Audit " + audit.substring(0, Math.min(8, audit.length())) + ")" : "")));
        };
        // This branch must match the switch in the callback. Any action other than BAN or UNBAN is
        // a kick, and the reason is dropped for UNBAN.
        if ("BAN".equals(action))
        {
            PokeKartApiClient.adminBanPlayer(target, reason, callback);
        }
        else if ("UNBAN".equals(action))
        {
            PokeKartApiClient.adminUnbanPlayer(target, callback);
        }
        else
        {
            PokeKartApiClient.adminKickPlayer(target, reason, callback);
        }
        return 1;
    }

    private static int listPokeKartBans(FabricClientCommandSource source)
    {
        if (!checkParcoursAdminPermission(source)) return 0;
        PokeKartApiClient.fetchAdminBans(json -> {
            if (json == null || !json.has("success") || !json.get("success").getAsBoolean())
            {
                source.sendFeedback(class_2561.method_43470(PokeKartI18n.tr(
                        "\u00a7c[PokeKart] Liste des bannissements indisponible.",
                        "\u00a7c[PokeKart] Ban list unavailable.")));
                return;
            }
            JsonArray bans = json.has("bans") && json.get("bans").isJsonArray()
                    ? json.getAsJsonArray("bans") : new JsonArray();
            // The header with the count is always sent first, so an empty list shows a count of 0
            // followed by the no-ban line.
            source.sendFeedback(class_2561.method_43470(PokeKartI18n.tr(
                    "\u00a76\u00a7l── Bannissements PokéKart (" + bans.size() + ") ──",
                    "\u00a76\u00a7l── PokéKart bans (" + bans.size() + ") ──")));
            if (bans.isEmpty())
            {
                source.sendFeedback(class_2561.method_43470(PokeKartI18n.tr(
                        "\u00a77Aucun bannissement actif.", "\u00a77No active ban.")));
                return;
            }
            for (JsonElement element : bans)
            {
                JsonObject ban = element.getAsJsonObject();
                // Missing fields show "?" for the name. A blank reason leaves out the dash part.
                String name = ban.has("player_name") ? ban.get("player_name").getAsString() : "?";
                String reason = ban.has("reason") ? ban.get("reason").getAsString() : "";
                source.sendFeedback(class_2561.method_43470("\u00a7c• \u00a7f" + name
                        + (reason.isBlank() ? "" : " \u00a77— " + reason)));
            }
        });
        return 1;
    }

    /**
     * Opening maps to "schedule", not "force-open", so it only lifts a forced close and the queue
     * then follows its normal calendar. Closing maps to "close".
     */
    private static int togglePokekartQueue(FabricClientCommandSource source, String queue, boolean open)
    {
        return setPokekartQueueOverride(source, queue, open ? "schedule" : "close");
    }

    private static int setPokekartQueueOverride(FabricClientCommandSource source,
                                                String queue, String action)
    {
        if (!checkParcoursAdminPermission(source)) return 0;
        boolean forceOpen = "force-open".equals(action);
        boolean close = "close".equals(action);
        // The force-open text always names the Ranked queue, whatever queue was passed. Any action
        // other than "force-open" or "close" gets the schedule-restore text, but the action is
        // still sent to the backend as given.
        String pendingFr = forceOpen ? "Ouverture forcée de la file classée..."
                : close ? "Fermeture de la file " + queue + "..."
                : "Restauration du calendrier de la file " + queue + "...";
        String pendingEn = forceOpen ? "Force-opening the Ranked queue..."
                : close ? "Closing the " + queue + " queue..."
                : "Restoring the " + queue + " queue schedule...";
        source.sendFeedback(class_2561.method_43470("\u00a77[PokeKart] " + PokeKartI18n.tr(pendingFr, pendingEn)));
        PokeKartApiClient.adminQueueOverride(queue, action, json -> {
            boolean ok = json != null && json.has("success") && json.get("success").getAsBoolean();
            if (!ok)
            {
                String error = json != null && json.has("error") ? json.get("error").getAsString() : "Action impossible.";
                source.sendFeedback(class_2561.method_43470("\u00a7c[PokeKart] " + error));
                return;
            }
            // The reply reports the state the backend sends back, not the action that was asked
            // for. If both flags are set, the forced close is reported.
            boolean currentForcedClosed = json.has("force_closed") && json.get("force_closed").getAsBoolean();
            boolean currentForcedOpen = json.has("force_open") && json.get("force_open").getAsBoolean();
            if (currentForcedClosed)
            {
                source.sendFeedback(class_2561.method_43470(PokeKartI18n.tr("\u00a7a[PokeKart] La file \u00a7f"
                        + queue + " \u00a7aest désormais \u00a7c\u00a7lFERMÉE\u00a7a.",
                        "\u00a7a[PokeKart] The \u00a7f" + queue + " \u00a7aqueue is now \u00a7c\u00a7lCLOSED\u00a7a.")));
            }
            else if (currentForcedOpen)
            {
                source.sendFeedback(class_2561.method_43470(PokeKartI18n.tr("\u00a7a[PokeKart] La file \u00a7fclassée \u00a7aest \u00a7b\u00a7lFORCÉE OUVERTE\u00a7a ; le calendrier est ignoré.",
                        "\u00a7a[PokeKart] The \u00a7fRanked \u00a7aqueue is \u00a7b\u00a7lFORCED OPEN\u00a7a; its schedule is ignored.")));
            }
            else
            {
                source.sendFeedback(class_2561.method_43470(PokeKartI18n.tr("\u00a7a[PokeKart] La file \u00a7f"
                        + queue + " \u00a7asuit de nouveau son \u00a7fcalendrier normal\u00a7a.",
                        "\u00a7a[PokeKart] The \u00a7f" + queue + " \u00a7aqueue now follows its \u00a7fnormal schedule\u00a7a.")));
            }
        });
        return 1;
    }

    /**
     * This is a two-step reset. Without confirm it only asks for a preview count and prints the
     * exact command to run again with confirm. It needs the global admin check, not the parcours
     * one.
     */
    private static int resetPokeKartLeaderboard(FabricClientCommandSource source,
                                                String scope, String player, boolean confirm)
    {
        if (!checkGlobalAdminPermission(source)) return 0;
        source.sendFeedback(class_2561.method_43470(PokeKartI18n.tr(confirm
                ? "\u00a77[PokeKart] Reset sécurisé en cours..." : "\u00a77[PokeKart] Calcul de l’aperçu du reset...",
                confirm ? "\u00a77[PokeKart] Running secured reset..." : "\u00a77[PokeKart] Computing reset preview...")));
        PokeKartAdminApi.resetLeaderboard(scope, player, confirm, json -> {
            boolean ok = json != null && json.has("success") && json.get("success").getAsBoolean();
            if (!ok)
            {
                String error = json != null && json.has("error") ? json.get("error").getAsString()
                        : PokeKartI18n.tr("Backend indisponible.", "Backend unavailable.");
                source.sendFeedback(class_2561.method_43470("\u00a7c[PokeKart] " + error));
                return;
            }
            JsonObject affected = json.has("affected") && json.get("affected").isJsonObject()
                    ? json.getAsJsonObject("affected") : new JsonObject();
            int total = affected.has("total") ? affected.get("total").getAsInt() : 0;
            // A null or blank player means the reset is global.
            String targetLabel = player != null && !player.isBlank() ? player : "global";
            if (!confirm)
            {
                source.sendFeedback(class_2561.method_43470(PokeKartI18n.tr("\u00a7e[PokeKart] Aperçu \u00a7f"
                        + scope + "\u00a7e / \u00a7f" + targetLabel + "\u00a7e : \u00a7f" + total
                        + " \u00a7elignes seront supprimées/recalculées.",
                        "\u00a7e[PokeKart] Preview \u00a7f" + scope + "\u00a7e / \u00a7f" + targetLabel
                        + "\u00a7e: \u00a7f" + total + " \u00a7erows will be deleted/rebuilt.")));
                String prefix = "/velneza admin parcours pokekart leaderboard reset ";
                // The player form puts "player <name>" before the scope. For example, player Bob
                // and scope weekly give "... reset player Bob weekly confirm".
                String command = player != null && !player.isBlank()
                        ? prefix + "player " + player + " " + scope + " confirm"
                        : prefix + scope + " confirm";
                source.sendFeedback(class_2561.method_43470(PokeKartI18n.tr(
                        "\u00a7cConfirmation requise : \u00a7f" + command,
                        "\u00a7cConfirmation required: \u00a7f" + command)));
                return;
            }
            // Here the audit id is read as a number and shows 0 when absent. The moderation reply
            // reads it as a string instead.
            long auditId = json.has("audit_id") ? json.get("audit_id").getAsLong() : 0L;
            source.sendFeedback(class_2561.method_43470(PokeKartI18n.tr("\u00a7a[PokeKart] Reset terminé (\u00a7f"
                    + scope + "\u00a7a, \u00a7f" + targetLabel + "\u00a7a). Audit \u00a7f#"
                    + auditId + "\u00a7a.", "\u00a7a[PokeKart] Reset complete (\u00a7f" + scope
                    + "\u00a7a, \u00a7f" + targetLabel + "\u00a7a). Audit \u00a7f#" + auditId + "\u00a7a.")));
            // Both PokeKart leaderboards are refreshed after any confirmed reset, whatever the
            // scope. A preview never reaches this point.
            LeaderboardCache.invalidateAndRefresh("pokekart");
            LeaderboardCache.invalidateAndRefresh("pokekart_ranked");
        });
        return 1;
    }

    /**
     * Returns 0 when there is no local player. Otherwise the dimension, position, yaw and pitch
     * come from the client state when the command runs.
     */
    private static int npcCreate(String id, String displayName) {
        class_310 client = class_310.method_1551();
        if (client.field_1724 == null) return 0;
        NpcData npc = new NpcData(id);
        // The name starts out equal to the id, so either one finds the NPC later.
        npc.name = id;
        npc.displayName = displayName;
        npc.dimension = client.field_1687.method_27983().method_29177().toString();
        npc.x = client.field_1724.method_23317();
        npc.y = client.field_1724.method_23318();
        npc.z = client.field_1724.method_23321();
        npc.yaw = client.field_1724.method_36454();
        npc.pitch = client.field_1724.method_36455();
        
        // The success text is sent as soon as saveNpc is called. Nothing here checks the save's
        // outcome.
        npcSave(npc, "NPC créé avec succès !");
        return 1;
    }

    private static int npcMove(String idOrName) {
        class_310 client = class_310.method_1551();
        if (client.field_1724 == null) return 0;
        NpcData npc = NpcCache.getByNameOrId(idOrName);
        if (npc == null) {
            clientMsg("§cID ou Nom NPC inconnu: " + idOrName);
            return 0;
        }
        npc.dimension = client.field_1687.method_27983().method_29177().toString();
        npc.x = client.field_1724.method_23317();
        npc.y = client.field_1724.method_23318();
        npc.z = client.field_1724.method_23321();
        npc.yaw = client.field_1724.method_36454();
        npc.pitch = client.field_1724.method_36455();
        
        npcSave(npc, "NPC '" + npc.name + "' déplacé et orienté avec succès !");
        return 1;
    }

    /**
     * The local cache entry is dropped only when a REST client exists. The method returns 1 even
     * when it reports the missing client.
     */
    private static int npcRemove(String idOrName) {
        NpcData npc = NpcCache.getByNameOrId(idOrName);
        if (npc == null) {
            clientMsg("§cID ou Nom NPC inconnu: " + idOrName);
            return 0;
        }
        NpcRestClient rest = VelneZaMod.getNpcRestClient();
        if (rest != null) {
            rest.deleteNpc(npc.id);
            NpcCache.remove(npc.id);
            clientMsg("§aNPC '" + npc.name + "' supprimé avec succès !");
        } else {
            clientMsg("§cErreur: Client REST non initialisé.");
        }
        return 1;
    }

    /**
     * The screen is opened through execute rather than inside the command handler. Unlike the
     * other lookups, this one returns 1 even for an unknown NPC.
     */
    private static int npcEdit(String idOrName) {
        NpcData npc = NpcCache.getByNameOrId(idOrName);
        if (npc != null) {
            class_310.method_1551().execute(() -> {
                class_310.method_1551().method_1507(new AdminNpcScreen(npc));
            });
        } else {
            clientMsg("§cID ou Nom NPC inconnu: " + idOrName);
        }
        return 1;
    }

    private static void npcSave(NpcData npc, String successMsg) {
        NpcRestClient rest = VelneZaMod.getNpcRestClient();
        if (rest != null) {
            rest.saveNpc(npc);
            clientMsg("§a" + successMsg);
        } else {
            clientMsg("§cErreur: Client REST non initialisé.");
        }
    }

    private static int woCreate(String templateId, String displayName) {
        class_310 mc = class_310.method_1551();
        if (mc.field_1724 == null) return 0;
        // The object is built with an empty id, and the template id is carried in objectId and
        // name.
        WorldObjectData obj = new WorldObjectData("");
        obj.objectId = templateId;
        obj.name = templateId;
        obj.displayName = displayName;
        // The display name also fills playerName.
        obj.playerName = displayName;
        obj.dimension = mc.field_1687.method_27983().method_29177().toString();
        obj.x = mc.field_1724.method_23317(); obj.y = mc.field_1724.method_23318(); obj.z = mc.field_1724.method_23321();
        obj.yaw = mc.field_1724.method_36454();
        obj.placed = true; obj.isActive = true;
        // New objects start with no interaction.
        obj.interactionType = "none"; obj.interactionTarget = "";
        woSave(obj, "Objet '" + displayName + "' créé (Template: " + templateId + ") !");
        return 1;
    }

    /**
     * Sends only the new position and keeps the stored placement. The cached object is changed
     * even when the REST client is missing, and then no message is sent.
     */
    private static int woMove(String idOrName) {
        class_310 mc = class_310.method_1551();
        if (mc.field_1724 == null) return 0;
        WorldObjectData obj = WorldObjectCache.getByNameOrId(idOrName);
        if (obj == null) { clientMsg("§cObjet introuvable : " + idOrName); return 0; }
        obj.dimension = mc.field_1687.method_27983().method_29177().toString();
        obj.x = mc.field_1724.method_23317(); obj.y = mc.field_1724.method_23318(); obj.z = mc.field_1724.method_23321();
        obj.yaw = mc.field_1724.method_36454(); obj.placed = true;
        WorldObjectRestClient rest = VelneZaMod.getWorldObjectRestClient();
        if (rest != null) {
            rest.updatePosition(obj.id, obj.dimension, obj.x, obj.y, obj.z, obj.yaw, obj.placement);
            clientMsg("§aObjet '" + obj.name + "' déplacé !");
        }
        return 1;
    }

    /**
     * The mode is matched case-insensitively, and any unknown value becomes FLOOR. The stored
     * position is sent again unchanged.
     */
    private static int woPlace(String idOrName, String mode) {
        WorldObjectData obj = WorldObjectCache.getByNameOrId(idOrName);
        if (obj == null) { clientMsg("§cObjet introuvable : " + idOrName); return 0; }
        WorldObjectData.Placement placement;
        switch (mode.toLowerCase()) {
            case "wall":     placement = WorldObjectData.Placement.WALL; break;
            case "floating": placement = WorldObjectData.Placement.FLOATING; break;
            default:         placement = WorldObjectData.Placement.FLOOR; break;
        }
        obj.placement = placement;
        WorldObjectRestClient rest = VelneZaMod.getWorldObjectRestClient();
        if (rest != null) {
            rest.updatePosition(obj.id, obj.dimension, obj.x, obj.y, obj.z, obj.yaw, placement);
            clientMsg("§aPlacement de '" + obj.name + "' → " + placement.name().toLowerCase());
        }
        return 1;
    }

    private static int woRemove(String idOrName) {
        WorldObjectData obj = WorldObjectCache.getByNameOrId(idOrName);
        if (obj == null) { clientMsg("§cObjet introuvable : " + idOrName); return 0; }
        WorldObjectRestClient rest = VelneZaMod.getWorldObjectRestClient();
        // Nothing is removed or reported when the REST client is missing, yet the method still
        // returns 1.
        if (rest != null) { rest.deleteObject(obj.id); WorldObjectCache.remove(obj.id); clientMsg("§aObjet '" + obj.name + "' supprimé !"); }
        return 1;
    }

    /**
     * Makes a new object that shares the template fields of an existing one. Its empty id keeps
     * the original in place instead of moving it.
     */
    private static int woAddloc(String idOrName) {
        class_310 mc = class_310.method_1551();
        if (mc.field_1724 == null) return 0;
        WorldObjectData original = WorldObjectCache.getByNameOrId(idOrName);
        if (original == null) { clientMsg("§cObjet introuvable : " + idOrName); return 0; }
        
        WorldObjectData clone = new WorldObjectData("");
        // When the original has no objectId, its name is used as the template id.
        clone.objectId = original.objectId != null ? original.objectId : original.name;
        clone.name = original.name;
        clone.displayName = original.displayName;
        clone.type = original.type;
        clone.subType = original.subType;
        clone.playerName = original.playerName;
        clone.playerUuid = original.playerUuid;
        clone.skinUrl = original.skinUrl;
        clone.placement = original.placement;
        clone.interactionType = original.interactionType;
        clone.interactionTarget = original.interactionTarget;
        
        clone.dimension = mc.field_1687.method_27983().method_29177().toString();
        clone.x = mc.field_1724.method_23317(); clone.y = mc.field_1724.method_23318(); clone.z = mc.field_1724.method_23321();
        clone.yaw = mc.field_1724.method_36454();
        clone.placed = true; clone.isActive = true;
        
        woSave(clone, "Nouvelle localisation de '" + original.displayName + "' créée (Template: " + clone.objectId + ") !");
        return 1;
    }

    private static void woSave(WorldObjectData obj, String successMsg) {
        WorldObjectRestClient rest = VelneZaMod.getWorldObjectRestClient();
        if (rest != null) { rest.saveObject(obj); clientMsg("§a" + successMsg); }
        else clientMsg("§cErreur: WorldObjectRestClient non initialisé.");
    }

    /**
     * The type is checked before the player. An unknown type fails even when no player is present,
     * and the limit is stored as given.
     */
    private static int woLbCreate(String type, int limit) {
        if (!VALID_LB_TYPES.contains(type)) {
            clientMsg("§cType invalide. Types disponibles : " + String.join(", ", VALID_LB_TYPES));
            return 0;
        }
        class_310 mc = class_310.method_1551();
        if (mc.field_1724 == null) return 0;
        WorldObjectData obj = new WorldObjectData("");
        obj.objectId = "leaderboard_" + type;
        obj.name = "leaderboard_" + type;
        obj.displayName = LeaderboardCache.getDisplayName(type, false);
        obj.type = "leaderboard_panel";
        obj.subType = "leaderboard";
        obj.leaderboardType = type;
        obj.leaderboardLimit = limit;
        obj.interactionType = "leaderboard";
        obj.interactionTarget = type;
        obj.dimension = mc.field_1687.method_27983().method_29177().toString();
        obj.instanceType = SessionManager.getCurrentInstanceType();
        // The instance type comes from the current session, while the instance number is left
        // null.
        obj.instanceNumber = null;
        obj.x = mc.field_1724.method_23317(); obj.y = mc.field_1724.method_23318(); obj.z = mc.field_1724.method_23321();
        obj.yaw = mc.field_1724.method_36454();
        obj.placed = true; obj.isActive = true;
        // The panel size is fixed at 4.0 by 2.4 and always hangs as a wall panel.
        obj.width = 4.0; obj.height = 2.4; obj.alpha = 1.0; obj.scale = 1.0;
        obj.playerName = ""; obj.playerUuid = ""; obj.skinUrl = "";
        obj.placement = WorldObjectData.Placement.WALL;
        woSave(obj, "Panneau Leaderboard §e" + obj.displayName + " §acréé !");
        // The refresh is asked for right after the save call, so the panel type has data to show.
        LeaderboardCache.forceRefresh(type);
        return 1;
    }

    /**
     * The type must be one of LeaderboardCache.ALL_TYPES and the rank must be 1 to 5. The command
     * returns 0 on rejection and 1 once the save has been issued.
     */
    private static int npcLbCreate(String type, int rank) {
        if (!VALID_LB_TYPES.contains(type)) {
            // The types are listed in HashSet order, which is not stable.
            clientMsg("§cType invalide. Types disponibles : " + String.join(", ", VALID_LB_TYPES));
            return 0;
        }
        if (rank < 1 || rank > 5) {
            clientMsg("§cRank invalide : doit être entre 1 et 5.");
            return 0;
        }

        class_310 mc = class_310.method_1551();
        if (mc.field_1724 == null) return 0;

        String lbLabel = LeaderboardCache.getDisplayName(type, false);
        // For a given type and rank 3, the NPC name becomes "lb_<type>_top3".
        String npcName = "lb_" + type + "_top" + rank;
        // The "???" is a placeholder name shown until the leaderboard data fills it in.
        String displayName = "Top " + rank + " : " + lbLabel + " - ???";

        NpcData npcData = new NpcData("");
        npcData.name = npcName;
        npcData.displayName = displayName;
        npcData.skinMode = "player";
        npcData.playerName = "Notch";
        npcData.leaderboardType = type;
        npcData.leaderboardRank = rank;
        npcData.interactionType = "leaderboard";
        npcData.interactionTarget = type;
        npcData.pose = NpcPose.STANDING;
        npcData.isActive = true;
        npcData.dimension = mc.field_1687.method_27983().method_29177().toString();
        npcData.instanceType = SessionManager.getCurrentInstanceType();
        npcData.instanceNumber = null;

        // Position actuelle du joueur
        npcData.x = mc.field_1724.method_23317();
        npcData.y = mc.field_1724.method_23318();
        npcData.z = mc.field_1724.method_23321();
        npcData.yaw = mc.field_1724.method_36454();
        npcData.placed = true;

        // Pré-calculer pour l'affichage
        npcData.calculatedSkinUrl = "https://mc-heads.net/skin/Notch";
        npcData.cachedDisplayName = class_2561.method_43470("§e§l" + displayName);

        NpcRestClient restClient = VelneZaMod.getNpcRestClient();
        if (restClient != null) {
            restClient.saveNpc(npcData);
            clientMsg("§aNPC Leaderboard §e" + displayName + " §acréé ! Il se mettra à jour automatiquement.");
            // Forcer un rafraîchissement du cache pour remplir les données immédiatement
            LeaderboardCache.forceRefresh(type);
            return 1;
        } else {
            clientMsg("§cErreur: NpcRestClient non initialisé.");
            return 0;
        }
    }

    private static int parcoursAdminAddRing(FabricClientCommandSource source, float radius, float yaw, float pitch) {
        if (!checkParcoursAdminPermission(source)) return 0;
        class_746 player = source.getClient().field_1724;
        if (player == null) return 0;

        class_243 pos = player.method_19538().method_1031(0.0, player.method_18381(player.method_18376()) / 2.0F, 0.0);
        float finalYaw = yaw;
        float finalPitch = pitch;
        // -999 pour yaw et pitch : utiliser l'orientation actuelle du joueur
        if (yaw == -999.0F && pitch == -999.0F) {
            float rawYaw = player.method_5791();
            // This uses the same fold as the edit-mode path. The extra +360 is needed because
            // Java's % keeps the sign, so -90 % 360 is still -90.
            float normalizedYaw = ((rawYaw % 360) + 360) % 360;
            if (normalizedYaw > 180) normalizedYaw -= 360;
            normalizedYaw = Math.round(normalizedYaw * 10.0f) / 10.0f;
            finalYaw = normalizedYaw;
            finalPitch = Math.round(player.method_36455() * 10.0f) / 10.0f;
        }

        LinkedHashMap<String, Object> ring = new LinkedHashMap<>();
        // Coordinates are stored rounded to 0.01. For example, 12.3456 is stored as 12.35. The
        // feedback message below prints the unrounded position to 0.1.
        ring.put("x", Math.round(pos.field_1352 * 100.0) / 100.0);
        ring.put("y", Math.round(pos.field_1351 * 100.0) / 100.0);
        ring.put("z", Math.round(pos.field_1350 * 100.0) / 100.0);
        ring.put("radius", radius);
        ring.put("yawDeg", finalYaw);
        ring.put("pitchDeg", finalPitch);
        ring.put("color", editingRingColor);
        editingRings.add(ring);

        source.sendFeedback(class_2561.method_43470(LanguageUtil.isEnglish() ? "§aRing §f#" + editingRings.size() + "§a added at §f" + String.format(Locale.ROOT, "%.1f %.1f %.1f", pos.field_1352, pos.field_1351, pos.field_1350) + "§a (r=" + radius + ")" : "§aAnneau §f#" + editingRings.size() + "§a ajouté à §f" + String.format(Locale.ROOT, "%.1f %.1f %.1f", pos.field_1352, pos.field_1351, pos.field_1350) + "§a (r=" + radius + ")"));
        return 1;
    }

    private static int parcoursAdminSave(FabricClientCommandSource source, String name, String displayName) {
        if (!checkParcoursAdminPermission(source)) return 0;
        // While a PokeKart edit session is active, saving always goes to that session and the
        // parcours name and rings are ignored.
        if (PokeKartEditSession.isActive()) {
            // The active layer must be captured before the counts are read, so the counts and the
            // validity check include the layer being edited.
            PokeKartEditSession.captureActive();
            int rings = PokeKartEditSession.courseRingCount();
            int slots = PokeKartEditSession.startSlotCount();
            if (!PokeKartEditSession.isValid()) {
                source.sendFeedback(class_2561.method_43470(PokeKartI18n.tr(
                        "§c[PokeKart] Sauvegarde impossible : nom, warp, au moins 1 anneau et 2 à 32 emplacements requis. §7(" + rings + " anneaux, " + slots + " départs)",
                        "§c[PokeKart] Cannot save: name, warp, at least 1 ring and 2 to 32 starting slots required. §7(" + rings + " rings, " + slots + " starts)")));
                return 0;
            }
            source.sendFeedback(class_2561.method_43470(PokeKartI18n.tr(
                    "§7[PokeKart] Sauvegarde de la carte autoritaire...",
                    "§7[PokeKart] Saving authoritative map...")));
            PokeKartEditSession.save(success -> source.sendFeedback(class_2561.method_43470(success
                    ? PokeKartI18n.tr("§a[PokeKart] Carte sauvegardée : §f" + PokeKartEditSession.displayName + " §7(" + rings + " anneaux, " + slots + " départs)",
                    "§a[PokeKart] Map saved: §f" + PokeKartEditSession.displayName + " §7(" + rings + " rings, " + slots + " starts)")
                    : PokeKartI18n.tr("§c[PokeKart] Échec de sauvegarde (connexion ou permissions).",
                    "§c[PokeKart] Save failed (connection or permissions)."))));
            // As with the parcours path, 1 here means the save was started, not that it succeeded.
            return 1;
        }
        if (name == null || name.isEmpty()) {
            source.sendFeedback(class_2561.method_43470(LanguageUtil.isEnglish() ? "§cNo name defined! Use /velneza admin parcours add <name>" : "§cAucun nom défini ! Utilise /velneza admin parcours add <nom>"));
            return 0;
        }
        if (editingRings.isEmpty()) {
            source.sendFeedback(class_2561.method_43470(LanguageUtil.isEnglish() ? "§cNo rings to save! Create rings with /velneza admin parcours ring add" : "§cAucun anneau à sauvegarder ! Créez des anneaux avec /velneza admin parcours ring add"));
            return 0;
        }

        source.sendFeedback(class_2561.method_43470(LanguageUtil.isEnglish() ? "§7Sending course §f" + name + " §7to server..." : "§7Envoi du parcours §f" + name + " §7au serveur..."));
        // The count is read before the asynchronous save, so the callback reports the number of
        // rings that were sent, not the size of the list when it answers.
        int count = editingRings.size();
        // The display name is picked in order: the argument, then editingDisplayName, then the
        // course name. Empty strings count as absent.
        String finalDisplay = (displayName != null && !displayName.isEmpty()) ? displayName : (editingDisplayName != null && !editingDisplayName.isEmpty() ? editingDisplayName : name);
        // The edit lists are copied here, so edits made while the request is pending do not change
        // what gets sent.
        BackendApi.saveParcours(
                name,
                finalDisplay,
                new ArrayList<>(editingRings),
                new ArrayList<>(editingPlaylist),
                editingDifficulty,
                new ArrayList<>(editingParcoursType),
                new ArrayList<>(editingMobility),
                editingRingColor,
                editingMaxTimeMs,
                success -> {
                    if (success) {
                        source.sendFeedback(class_2561.method_43470(LanguageUtil.isEnglish() ? "§aCourse §f" + finalDisplay + " §asaved with §f" + count + " §arings on the server!" : "§aParcours §f" + finalDisplay + " §asauvegardé avec §f" + count + " §aanneaux sur le serveur !"));
                    } else {
                        source.sendFeedback(class_2561.method_43470(LanguageUtil.isEnglish() ? "§cError: Failed to save course §f" + name + " §con server. (Check connection/permissions)" : "§cErreur : Échec de la sauvegarde du parcours §f" + name + " §csur le serveur. (Vérifiez la connexion/permissions)"));
                    }
                }
        );
        // Returning 1 only means the request was sent. The outcome is reported later through the
        // callback.
        return 1;
    }

    /**
     * Ajoute un anneau (ou un élément PokeKart selon le calque actif) à la position
     * actuelle du joueur sans passer par la commande Brigadier.
     */
    public static void parcoursAdminAddRingFromEditMode(class_746 player, float radius) {
        // Recovery zones take two clicks, one per corner. The method returns early so that no
        // entry is added to editingRings.
        if (PokeKartEditSession.isActive()
                && PokeKartEditSession.getActiveLayer()
                == PokeKartEditSession.Layer.RECOVERY_ZONES) {
            int result = PokeKartEditSession.captureRecoveryCorner(player);
            // A result of 1 means the first corner was stored, 2 means the zone was added, and any
            // other value means the selection was rejected.
            String message = result == 1
                    ? PokeKartI18n.tr("§6[PokeKart] Premier coin enregistré. Placez-vous au coin opposé puis cliquez.",
                    "§6[PokeKart] First corner saved. Move to the opposite corner and click.")
                    : result == 2
                    ? PokeKartI18n.tr("§a[PokeKart] Zone de chute ajoutée à cette carte.",
                    "§a[PokeKart] Fall zone added to this map.")
                    : PokeKartI18n.tr("§c[PokeKart] Sélection invalide (warp, dimension ou limite de 128 zones).",
                    "§c[PokeKart] Invalid selection (warp, dimension or 128-zone limit).");
            player.method_7353(class_2561.method_43470(message), false);
            // A positive result plays the success sound, with a higher pitch when the zone is
            // completed.
            player.method_5783(result > 0
                    ? class_3417.field_14627
                    : class_3417.field_15008, 0.5f, result == 2 ? 1.5f : 1.0f);
            return;
        }
        boolean pokeKartStartSlot = PokeKartEditSession.isActive()
                && PokeKartEditSession.getActiveLayer()
                == PokeKartEditSession.Layer.START_SLOTS;
        boolean pokeKartItemBox = PokeKartEditSession.isActive()
                && PokeKartEditSession.getActiveLayer()
                == PokeKartEditSession.Layer.ITEM_BOXES;
        boolean pokeKartRocketGuide = PokeKartEditSession.isActive()
                && PokeKartEditSession.getActiveLayer()
                == PokeKartEditSession.Layer.ROCKET_GUIDES;
        boolean pokeKartBoostPad = PokeKartEditSession.isActive()
                && PokeKartEditSession.getActiveLayer()
                == PokeKartEditSession.Layer.BOOST_PADS;
        // These caps compare against the whole editingRings list, which holds the entries of the
        // current layer.
        if (pokeKartStartSlot && editingRings.size() >= 32) {
            player.method_7353(class_2561.method_43470(PokeKartI18n.tr(
                    "§c[PokeKart] Maximum 32 emplacements de départ.",
                    "§c[PokeKart] Maximum 32 starting slots.")), false);
            return;
        }
        if (pokeKartItemBox && editingRings.size() >= 256) {
            player.method_7353(class_2561.method_43470(PokeKartI18n.tr(
                    "§c[PokeKart] Maximum 256 cubes mystère par carte.",
                    "§c[PokeKart] Maximum 256 item boxes per map.")), false);
            return;
        }
        if (pokeKartRocketGuide && editingRings.size() >= 512) {
            player.method_7353(class_2561.method_43470(PokeKartI18n.tr(
                    "§c[PokeKart] Maximum 512 guides fusée par carte.",
                    "§c[PokeKart] Maximum 512 Rocket guides per map.")), false);
            return;
        }
        if (pokeKartBoostPad && editingRings.size() >= 256) {
            player.method_7353(class_2561.method_43470(PokeKartI18n.tr(
                    "§c[PokeKart] Maximum 256 pads de boost par carte.",
                    "§c[PokeKart] Maximum 256 boost pads per map.")), false);
            return;
        }
        class_243 padGround = pokeKartBoostPad ? resolvePokeKartPadGround(player) : null;
        // Boost pads are only placed on a surface found by the ray, and are never placed at the
        // player's own height.
        if (pokeKartBoostPad && padGround == null) {
            player.method_7353(class_2561.method_43470(PokeKartI18n.tr(
                    "§c[PokeKart] Aucune surface solide trouvée sous le viseur.",
                    "§c[PokeKart] No solid surface found below the crosshair.")), false);
            return;
        }
        // Each layer has its own height offset from the player's feet. Boost pads instead use the
        // ground found by the downward ray, and plain rings sit at half the value returned by
        // method_18381 above the feet.
        class_243 pos = pokeKartStartSlot
                ? player.method_19538().method_1031(0.0, 0.05, 0.0)
                : pokeKartItemBox
                ? player.method_19538().method_1031(0.0, 0.35, 0.0)
                : pokeKartRocketGuide
                ? player.method_19538().method_1031(0.0, 0.25, 0.0)
                : pokeKartBoostPad ? padGround
                : player.method_19538().method_1031(0.0, player.method_18381(player.method_18376()) / 2.0F, 0.0);

        float yaw;
        float pitch;
        if (pokeKartStartSlot
                || (!pokeKartBoostPad && class_310.method_1551().field_1690.field_1832.method_1434()
                && ParcoursEditMode.getSneakToolMode() == 1)) {
            // Orientation fixe : emplacement de départ ou outil accroupi en mode 1
            yaw = 0F;
            pitch = 90F;
        } else {
            // This folds any yaw into the range -180 to 180 and rounds it to 0.1 degree. For
            // example, -450 gives -90 and 270, then -90. A yaw of 190.04 gives -169.96, which
            // rounds to -170.0.
            float rawYaw = player.method_5791();
            float normalizedYaw = ((rawYaw % 360) + 360) % 360;
            if (normalizedYaw > 180) normalizedYaw -= 360;
            yaw = Math.round(normalizedYaw * 10.0f) / 10.0f;
            pitch = Math.round(player.method_36455() * 10.0f) / 10.0f;
        }
        // Boost pads skip the fixed-orientation branch above but still need pitch 90, so it is
        // forced here after the yaw has been taken from the player.
        if (pokeKartBoostPad) pitch = 90f;
        LinkedHashMap<String, Object> ring = new LinkedHashMap<>();
        // The id is 1-based and taken before the add; since only the last entry can be deleted,
        // ids stay R1..Rn with no gaps or repeats.
        ring.put("id", "R" + (editingRings.size() + 1));
        ring.put("x",      Math.round(pos.field_1352 * 100.0) / 100.0);
        ring.put("y",      Math.round(pos.field_1351 * 100.0) / 100.0);
        ring.put("z",      Math.round(pos.field_1350 * 100.0) / 100.0);
        ring.put("radius", radius);
        ring.put("yawDeg", yaw);
        ring.put("pitchDeg", pitch);
        ring.put("color", editingRingColor);
        // A dimension is only recorded for item boxes, rocket guides and boost pads, and only when
        // the player has a world.
        if ((pokeKartItemBox || pokeKartRocketGuide || pokeKartBoostPad) && player.method_37908() != null) {
            ring.put("dimension", player.method_37908().method_27983().method_29177().toString());
        }
        if (pokeKartBoostPad) {
            ring.put("width", 2.0);
            ring.put("length", 2.0);
            // Index and order are 0-based and taken before the add, so the first pad or guide gets
            // 0 while its message shows #1.
            ring.put("index", editingRings.size());
        }
        if (pokeKartRocketGuide) {
            ring.put("order", editingRings.size());
            ring.put("target_ring_index", -1);
        }
        editingRings.add(ring);
        String placementMessage;
        if (pokeKartRocketGuide) {
            placementMessage = PokeKartI18n.tr(
                    "§6[PokeKart] Guide fusée #" + editingRings.size() + " placé.",
                    "§6[PokeKart] Rocket guide #" + editingRings.size() + " placed.");
        } else if (pokeKartBoostPad) {
            placementMessage = PokeKartI18n.tr(
                    "§a[PokeKart] Pad de boost 2×2 #" + editingRings.size() + " placé.",
                    "§a[PokeKart] 2×2 boost pad #" + editingRings.size() + " placed.");
        } else if (pokeKartItemBox) {
            placementMessage = PokeKartI18n.tr(
                    "§d[PokeKart] Cube mystère #" + editingRings.size() + " placé (respawn 30 s).",
                    "§d[PokeKart] Item box #" + editingRings.size() + " placed (30 s respawn).");
        } else if (pokeKartStartSlot) {
            placementMessage = PokeKartI18n.tr(
                    "§e[PokeKart] Emplacement de départ #" + editingRings.size() + " placé.",
                    "§e[PokeKart] Starting slot #" + editingRings.size() + " placed.");
        } else if (LanguageUtil.isEnglish()) {
            placementMessage = "§a[Edit] Ring #" + editingRings.size() + " added (r=" + radius + "m)";
        } else {
            placementMessage = "§a[Edit] Anneau #" + editingRings.size() + " ajouté (r=" + radius + "m)";
        }
        player.method_7353(class_2561.method_43470(placementMessage), false);
        player.method_5783(class_3417.field_14627, 0.5f, 1.5f);
    }

    // Cherche le sol solide sous le joueur (de 3 blocs au-dessus à 14 blocs en dessous)
    private static class_243 resolvePokeKartPadGround(
            class_746 player) {
        if (player == null || player.method_37908() == null) return null;
        class_243 origin = player.method_19538();
        // The ray runs from 3 blocks above the feet to 14 below. With feet at y=64 it spans 67
        // down to 50, and a hit at 63 gives a pad at y=63.0125.
        class_243 from = origin.method_1031(0.0, 3.0, 0.0);
        class_243 to = origin.method_1023(0.0, 14.0, 0.0);
        class_3965 result = player.method_37908().method_17742(new class_3959(
                from, to,
                class_3959.class_3960.field_17558,
                class_3959.class_242.field_1348,
                player));
        // A miss returns null, and the caller then rejects the placement. The pad keeps the
        // player's x and z, not those of the hit point.
        if (result.method_17783() != class_239.class_240.field_1332) return null;
        return new class_243(
                origin.field_1352,
                result.method_17784().field_1351 + 0.0125,
                origin.field_1350);
    }

    /**
     * Supprime le dernier anneau placé en mode édition.
     */
    public static void parcoursAdminDeleteLastRingFromEditMode() {
        class_310 mc = class_310.method_1551();
        if (mc.field_1724 == null) return;
        // Only the last entry is ever removed. An empty list just produces a message and no sound.
        if (!editingRings.isEmpty()) {
            int size = editingRings.size();
            editingRings.remove(size - 1);
            mc.field_1724.method_7353(class_2561.method_43470(LanguageUtil.isEnglish() ? "§c[Edit] Last ring removed (remaining: " + editingRings.size() + ")" : "§c[Edit] Dernier anneau supprimé (restant : " + editingRings.size() + ")"), false);
            mc.field_1724.method_5783(class_3417.field_15008, 0.5f, 0.8f);
        } else {
            mc.field_1724.method_7353(class_2561.method_43470(LanguageUtil.isEnglish() ? "§c[Edit] No rings to delete!" : "§c[Edit] Aucun anneau à supprimer !"), false);
        }
    }

    private static final List<String> BACKPACK_ITEMS_LIST = Arrays.asList(
            "badge_case", "pokephone", "mysterious_chip", "crypto_key",
            "arena_temp_key", "arena_magnetic_card", "arena_ocarina",
            "x1.5_xp_chip_30m", "x1.5_xp_chip_2h", "x1.5_xp_chip_4h",
            "x2_xp_chip_30m", "x2_xp_chip_2h", "x2_xp_chip_4h",
            "x3_xp_chip_30m", "x3_xp_chip_2h", "x3_xp_chip_4h",
            "global_x2_xp_chip_4h", "global_x2_xp_chip_8h"
    );

    private static CompletableFuture<Suggestions> suggestBackpackItems(SuggestionsBuilder builder) {
        return suggestAdminCatalog(
                AdminCatalogCache.Kind.BACKPACK_ITEM,
                builder);
    }

    /**
     * This is a fixed list of suggestions only. The argument that uses it is not limited to these
     * values.
     */
    private static final List<String> DRESSING_EXPERTISES = Arrays.asList(
        "safari_hunter", "farmer", "collector", "dresseur_pro", "dresseur", "explorateur", "challenger");

    public static String toOneWordNoSpecial(String name) {
        return AdminCatalogCache.normalizeAlias(name);
    }

    public static String resolveDressingItemId(String input) {
        return AdminCatalogCache.resolve(AdminCatalogCache.Kind.COSMETIC, input);
    }

    private static String resolveBackpackItemId(String input) {
        return AdminCatalogCache.resolve(AdminCatalogCache.Kind.BACKPACK_ITEM, input);
    }

    private static CompletableFuture<Suggestions> suggestMatchingAdminCatalog(
            List<DressingApiClient.DressingItemSummary> items,
            SuggestionsBuilder builder,
            String remaining
    ) {
        // Alias counts are taken over the whole catalog once, so an alias shared by two items is
        // never offered for either.
        Map<String, Integer> aliasCounts = AdminCatalogCache.aliasCounts(items);

        for (DressingApiClient.DressingItemSummary item : items) {
            String canonical = item.id;
            String readableAlias = toOneWordNoSpecial(item.name);
            // The id matches without regard to case, since remaining was lowercased by the caller.
            if (canonical.toLowerCase().startsWith(remaining)) {
                builder.suggest(canonical, class_2561.method_43470(item.name));
            }
            // L'alias lisible n'est proposé que s'il est unique dans le catalogue
            if (!readableAlias.equalsIgnoreCase(canonical)
                    && aliasCounts.getOrDefault(readableAlias, 0) == 1
                    && readableAlias.startsWith(remaining)) {
                // The tooltip adds the id in brackets so the admin can see which item a short
                // alias stands for.
                builder.suggest(readableAlias, class_2561.method_43470(item.name + " [" + canonical + "]"));
            }
        }
        return builder.buildFuture();
    }

    private static CompletableFuture<Suggestions> suggestAdminCatalog(
            AdminCatalogCache.Kind kind,
            SuggestionsBuilder builder
    ) {
        // The typed text is lowercased once, before the catalog lookup, and the same builder is
        // used inside the async continuation.
        String remaining = builder.getRemaining().toLowerCase();
        return AdminCatalogCache.get(kind)
                .thenCompose(items -> {
                    // Only an empty backpack catalog falls back to the fixed BACKPACK_ITEMS_LIST.
                    // An empty catalog of any other kind yields no suggestions.
                    if (items.isEmpty() && kind == AdminCatalogCache.Kind.BACKPACK_ITEM) {
                        return class_2172.method_9265(BACKPACK_ITEMS_LIST, builder);
                    }
                    return suggestMatchingAdminCatalog(items, builder, remaining);
                });
    }

    /** Suggestions des cosmétiques Dressing. */
    private static CompletableFuture<Suggestions> suggestDressingItems(SuggestionsBuilder builder) {
        return suggestAdminCatalog(AdminCatalogCache.Kind.COSMETIC, builder);
    }

    /** Suggestions des métiers Dressing. */
    private static CompletableFuture<Suggestions> suggestDressingExpertises(SuggestionsBuilder builder) {
        return class_2172.method_9265(DRESSING_EXPERTISES, builder);
    }

    private static LiteralArgumentBuilder<FabricClientCommandSource> buildCasesCommand(String rootName) {
        // The requires filter hides the whole subtree unless one of the two permissions holds.
        // Most handlers below check again when they run and return 0 if refused.
        LiteralArgumentBuilder<FabricClientCommandSource> cases = literal(rootName)
            .requires(source -> ClientAdminPermissions.canGlobalAdmin()
                || ClientAdminPermissions.canPokeventAdmin());

        // Only the root named "case" opens the editor when typed alone. Any other root prints this
        // help instead.
        if ("case".equalsIgnoreCase(rootName)) {
            cases.executes(ctx -> {
                if (!checkCasesAdminPermission(ctx.getSource())) return 0;
                PokeventCommands.openCrateEditScreen();
                return 1;
            });
        } else {
            cases.executes(ctx -> {
                ctx.getSource().sendFeedback(class_2561.method_43470(
                    "\u00a76\u00a7lCaisses \u2014 commandes admin\n"
                    + "\u00a7e/velneza admin case \u00a77\u2014 ouvrir l'\u00e9diteur de caisses\n"
                    + "\u00a7e/velneza admin case edit \u00a77\u2014 ouvrir l'\u00e9diteur de caisses\n"
                    + "\u00a7e/velneza admin case edit-add [tier] [weight] [unique] \u00a77\u2014 ajouter l'item en main\n"
                    + "\u00a7e/velneza admin case menu [joueur] \u00a77\u2014 ouvrir le menu des lots d'un joueur\n"
                    + "\u00a7e/velneza admin case pending menu \u00a77\u2014 ouvrir le menu des lots en attente\n"
                    + "\u00a7e/velneza admin case pending [joueur] \u00a77\u2014 lots en attente de remise\n"
                    + "\u00a7e/velneza admin case inv-list <joueur> \u00a77\u2014 lister les lots d'un joueur\n"
                    + "\u00a7e/velneza admin case claimed <joueur> <id> \u00a77\u2014 marquer un lot comme remis\n"
                    + "\u00a7e/velneza admin case give-key <joueur> <qt\u00e9> [cat\u00e9gorie] \u00a77\u2014 donner des cl\u00e9s\n"
                    + "\u00a7e/velneza admin case clear <joueur> \u00a77\u2014 vider l'inventaire de caisses d'un joueur\n"
                    + "\u00a7e/velneza admin case claim-all <joueur> \u00a77\u2014 tout marquer comme remis\n"
                    + "\u00a7e/velneza admin case track stop \u00a77\u2014 arr\u00eater le suivi de liste HUD"
                ));
                return 1;
            });
        }

        // One command object is shared by "edit" and its alias, so both behave the same.
        Command<FabricClientCommandSource> openEditCmd = ctx -> {
            if (!checkCasesAdminPermission(ctx.getSource())) return 0;
            PokeventCommands.openCrateEditScreen();
            return 1;
        };
        cases.then(literal("edit").executes(openEditCmd));
        // Alias de "edit".
        cases.then(literal("cases-edit").executes(openEditCmd));

        // The same subtree is registered under both names. Omitted arguments default to tier
        // "Commun", weight 10.0 and not unique.
        for (String addName : new String[]{"edit-add", "cases-edit-add"}) {
            cases.then(literal(addName)
                .executes(ctx -> {
                    if (!checkCasesAdminPermission(ctx.getSource())) return 0;
                    PokeventCommands.addMainHandItemToCrate(ctx.getSource(), "Commun", 10.0, false);
                    return 1;
                })
                .then(argument("tier", StringArgumentType.string())
                    .executes(ctx -> {
                        if (!checkCasesAdminPermission(ctx.getSource())) return 0;
                        String tier = StringArgumentType.getString(ctx, "tier");
                        PokeventCommands.addMainHandItemToCrate(ctx.getSource(), tier, 10.0, false);
                        return 1;
                    })
                    .then(argument("weight", DoubleArgumentType.doubleArg(0.0001))
                        .executes(ctx -> {
                            if (!checkCasesAdminPermission(ctx.getSource())) return 0;
                            String tier = StringArgumentType.getString(ctx, "tier");
                            double weight = DoubleArgumentType.getDouble(ctx, "weight");
                            PokeventCommands.addMainHandItemToCrate(ctx.getSource(), tier, weight, false);
                            return 1;
                        })
                        .then(argument("is_unique", BoolArgumentType.bool())
                            .executes(ctx -> {
                                if (!checkCasesAdminPermission(ctx.getSource())) return 0;
                                String tier = StringArgumentType.getString(ctx, "tier");
                                double weight = DoubleArgumentType.getDouble(ctx, "weight");
                                boolean isUnique = BoolArgumentType.getBool(ctx, "is_unique");
                                PokeventCommands.addMainHandItemToCrate(ctx.getSource(), tier, weight, isUnique);
                                return 1;
                            })
                        )
                    )
                )
            );
        }

        // "pseudo" uses string() and so accepts a quoted name. The player arguments further down
        // use word().
        for (String listName : new String[]{"inv-list", "cases-inv-list"}) {
            cases.then(literal(listName)
                .then(argument("pseudo", StringArgumentType.string())
                    .suggests((ctx, builder) -> suggestPlayers(builder))
                    .executes(ctx -> {
                        if (!checkCasesAdminPermission(ctx.getSource())) return 0;
                        String target = StringArgumentType.getString(ctx, "pseudo");
                        PokeventCommands.fetchAndPrintPlayerCases(ctx.getSource(), target);
                        return 1;
                    })
                )
            );
        }

        for (String claimName : new String[]{"claimed", "cases-claimed"}) {
            cases.then(literal(claimName)
                .then(argument("pseudo", StringArgumentType.string())
                    .suggests((ctx, builder) -> suggestPlayers(builder))
                    .then(argument("id", IntegerArgumentType.integer())
                        .executes(ctx -> {
                            if (!checkCasesAdminPermission(ctx.getSource())) return 0;
                            String target = StringArgumentType.getString(ctx, "pseudo");
                            int itemId = IntegerArgumentType.getInteger(ctx, "id");
                            PokeventCommands.resolvePlayerClaim(ctx.getSource(), target, itemId);
                            return 1;
                        })
                    )
                )
            );
        }

        return cases
            .then(literal("menu")
                .executes(ctx -> {
                    if (!checkCasesAdminPermission(ctx.getSource())) return 0;
                    var mc = class_310.method_1551();
                    // With no own player entity the target is empty, and the command shows usage
                    // and returns 0.
                    String target = mc.field_1724 != null ? mc.field_1724.method_7334().getName() : "";
                    if (target.isBlank()) {
                        ctx.getSource().sendFeedback(class_2561.method_43470("\u00a7cUsage: /velneza admin cases menu <joueur>"));
                        return 0;
                    }
                    // Ouvre l'écran après 100 ms, sur le thread client
                    CompletableFuture.delayedExecutor(100, TimeUnit.MILLISECONDS)
                        .execute(() -> mc.execute(() -> mc.method_1507(new AdminPlayerCasesScreen(null, target))));
                    return 1;
                })
                .then(argument("player", StringArgumentType.word())
                    .suggests((ctx, sb) -> suggestPlayers(sb))
                    .executes(ctx -> {
                        if (!checkCasesAdminPermission(ctx.getSource())) return 0;
                        String target = StringArgumentType.getString(ctx, "player");
                        var mc = class_310.method_1551();
                        // Same delay and thread handoff as the no-argument form, with the typed
                        // player as target.
                        CompletableFuture.delayedExecutor(100, TimeUnit.MILLISECONDS)
                            .execute(() -> mc.execute(() -> mc.method_1507(new AdminPlayerCasesScreen(null, target))));
                        return 1;
                    })
                )
            )
            .then(literal("pending")
                .executes(ctx -> {
                    if (!checkCasesAdminPermission(ctx.getSource())) return 0;
                    // A null player asks for pending items of every player.
                    executePendingClaims(ctx.getSource(), null);
                    return 1;
                })
                .then(literal("menu")
                    .executes(ctx -> {
                        if (!checkCasesAdminPermission(ctx.getSource())) return 0;
                        var mc = class_310.method_1551();
                        // Same delay and thread handoff as "menu", for the screen listing pending
                        // items of all players.
                        CompletableFuture.delayedExecutor(100, TimeUnit.MILLISECONDS)
                            .execute(() -> mc.execute(() -> mc.method_1507(new AdminPendingCasesScreen(null))));
                        return 1;
                    })
                )
                .then(argument("player", StringArgumentType.word())
                    .suggests((ctx, sb) -> suggestPlayers(sb))
                    .executes(ctx -> {
                        if (!checkCasesAdminPermission(ctx.getSource())) return 0;
                        executePendingClaims(ctx.getSource(), StringArgumentType.getString(ctx, "player"));
                        return 1;
                    })
                )
            )
            .then(literal("track")
                .then(literal("stop")
                    .executes(ctx -> {
                        // "stop" and "off" do the same thing. Neither re-checks the permission, so
                        // only the requires filter on the root applies.
                        AdminCaseClaimTracker.stopTracking();
                        ctx.getSource().sendFeedback(class_2561.method_43470("\u00a78[\u00a76Caisses Admin\u00a78] \u00a7aSuivi de la liste d\u00e9sactiv\u00e9."));
                        return 1;
                    })
                )
                .then(literal("off")
                    .executes(ctx -> {
                        AdminCaseClaimTracker.stopTracking();
                        ctx.getSource().sendFeedback(class_2561.method_43470("\u00a78[\u00a76Caisses Admin\u00a78] \u00a7aSuivi de la liste d\u00e9sactiv\u00e9."));
                        return 1;
                    })
                )
            )
            .then(literal("resolve-all")
                .then(argument("player", StringArgumentType.word())
                    .suggests((ctx, sb) -> suggestPlayers(sb))
                    .executes(ctx -> {
                        if (!checkCasesAdminPermission(ctx.getSource())) return 0;
                        // The target is a single word, so a name with spaces cannot be given here.
                        String target = StringArgumentType.getString(ctx, "player");
                        executeResolveAllClaims(ctx.getSource(), target);
                        return 1;
                    })
                )
            )
            .then(literal("give-key")
                .then(argument("player", StringArgumentType.word())
                    .suggests((ctx, sb) -> suggestPlayers(sb))
                    .then(argument("quantity", IntegerArgumentType.integer())
                        .executes(ctx -> {
                            if (!checkCasesAdminPermission(ctx.getSource())) return 0;
                            // Quantity has no bounds at parse time, so zero or negative values are
                            // passed on as typed. The category is null when omitted.
                            executeGiveKey(ctx.getSource(),
                                StringArgumentType.getString(ctx, "player"),
                                IntegerArgumentType.getInteger(ctx, "quantity"),
                                null);
                            return 1;
                        })
                        .then(argument("category", StringArgumentType.word())
                            .suggests((ctx, sb) -> {
                                // Suggestions come from getKeyCategorySuggestions, and the
                                // category argument still accepts any word.
                                for (String c : getKeyCategorySuggestions()) sb.suggest(c);
                                return sb.buildFuture();
                            })
                            .executes(ctx -> {
                                if (!checkCasesAdminPermission(ctx.getSource())) return 0;
                                executeGiveKey(ctx.getSource(),
                                    StringArgumentType.getString(ctx, "player"),
                                    IntegerArgumentType.getInteger(ctx, "quantity"),
                                    StringArgumentType.getString(ctx, "category"));
                                return 1;
                            })
                        )
                    )
                )
            )
            .then(literal("clear")
                .then(argument("player", StringArgumentType.word())
                    .suggests((ctx, sb) -> suggestPlayers(sb))
                    .executes(ctx -> {
                        if (!checkCasesAdminPermission(ctx.getSource())) return 0;
                        // The action string sent is "clear-all", not the literal "clear".
                        executeCasesClearOrClaimAll(ctx.getSource(), StringArgumentType.getString(ctx, "player"), "clear-all");
                        return 1;
                    })
                )
            )
            .then(literal("claim-all")
                .then(argument("player", StringArgumentType.word())
                    .suggests((ctx, sb) -> suggestPlayers(sb))
                    .executes(ctx -> {
                        if (!checkCasesAdminPermission(ctx.getSource())) return 0;
                        // "claim-all" shares the same handler as "clear" and differs only in the
                        // action string.
                        executeCasesClearOrClaimAll(ctx.getSource(), StringArgumentType.getString(ctx, "player"), "claim-all");
                        return 1;
                    })
                )
            );
    }

    /**
     * Builds the admin subtree under the given label. The label is spliced into every usage
     * message, so each registered name shows its own syntax. The whole subtree is hidden unless
     * canGlobalAdmin() holds.
     */
    private static LiteralArgumentBuilder<FabricClientCommandSource> buildDresseurCommand(String label) {
        return ClientCommandManager.literal(label)
            .requires(source -> ClientAdminPermissions.canGlobalAdmin())
            .executes(ctx -> {
                // Bare label with no subcommand prints a usage summary and still counts as success
                // (1). The summary lists only the dressing, item and lvl forms.
                ctx.getSource().sendFeedback(class_2561.method_43470("§eUsage:\n- /velneza admin " + label + " dressing give <player> <itemId>\n- /velneza admin " + label + " item give <player> <itemId> [qty]\n- /velneza admin " + label + " lvl global give <player> <xp>\n- /velneza admin " + label + " lvl <expertise> give <player> <xp>"));
                return 1;
            })
            .then(ClientCommandManager.literal("dressing")
                .executes(ctx -> {
                    ctx.getSource().sendFeedback(class_2561.method_43470("§eUsage: /velneza admin " + label + " dressing give <player> <itemId>"));
                    return 1;
                })
                .then(ClientCommandManager.literal("give")
                    .then(ClientCommandManager.argument("player", StringArgumentType.word())
                        .suggests((ctx, sb) -> suggestPlayers(sb))
                        .then(ClientCommandManager.argument("itemId", StringArgumentType.string())
                            .suggests((ctx, sb) -> suggestDressingItems(sb))
                            .executes(ctx -> {
                                // Permission is checked again at run time, on top of requires().
                                // On 0 the action is skipped and Brigadier treats the command as
                                // failed.
                                if (!checkGlobalAdminPermission(ctx.getSource())) return 0;
                                String targetName = StringArgumentType.getString(ctx, "player");
                                // string() takes either an unquoted run of letters, digits and _ -
                                // . + or a quoted string. An item id containing ':' or spaces must
                                // therefore be typed in quotes.
                                String itemId = StringArgumentType.getString(ctx, "itemId");
                                executeDressingGive(ctx.getSource(), targetName, itemId);
                                return 1;
                            })
                        )
                    )
                )
                .then(ClientCommandManager.literal("give-all")
                    .then(ClientCommandManager.argument("player", StringArgumentType.word())
                        .suggests((ctx, sb) -> suggestPlayers(sb))
                        .executes(ctx -> {
                            if (!checkGlobalAdminPermission(ctx.getSource())) return 0;
                            executeDressingGiveAll(ctx.getSource(), StringArgumentType.getString(ctx, "player"));
                            return 1;
                        })
                    )
                )
            )
            .then(ClientCommandManager.literal("item")
                .executes(ctx -> {
                    ctx.getSource().sendFeedback(class_2561.method_43470("§eUsage: /velneza admin " + label + " item give <player> <itemId> [qty]"));
                    return 1;
                })
                .then(ClientCommandManager.literal("give")
                    .then(ClientCommandManager.argument("player", StringArgumentType.word())
                        .suggests((ctx, sb) -> suggestPlayers(sb))
                        .then(ClientCommandManager.argument("itemId", StringArgumentType.string())
                            .suggests((ctx, sb) -> suggestBackpackItems(sb))
                            .executes(ctx -> {
                                if (!checkGlobalAdminPermission(ctx.getSource())) return 0;
                                String targetName = StringArgumentType.getString(ctx, "player");
                                String itemId = StringArgumentType.getString(ctx, "itemId");
                                // When the quantity is omitted it defaults to 1. The explicit
                                // quantity below is bounded by integer(1), so it is never below 1.
                                executeItemGive(ctx.getSource(), targetName, itemId, 1);
                                return 1;
                            })
                            .then(ClientCommandManager.argument("quantity", IntegerArgumentType.integer(1))
                                .executes(ctx -> {
                                    if (!checkGlobalAdminPermission(ctx.getSource())) return 0;
                                    String targetName = StringArgumentType.getString(ctx, "player");
                                    String itemId = StringArgumentType.getString(ctx, "itemId");
                                    int qty = IntegerArgumentType.getInteger(ctx, "quantity");
                                    executeItemGive(ctx.getSource(), targetName, itemId, qty);
                                    return 1;
                                })
                            )
                        )
                    )
                )
            )
            .then(ClientCommandManager.literal("dressings")
                .executes(ctx -> {
                    // "dressings" repeats the "dressing" branch with the same handlers and
                    // suggestions. Change both branches together.
                    ctx.getSource().sendFeedback(class_2561.method_43470("§eUsage: /velneza admin " + label + " dressings give <player> <itemId>"));
                    return 1;
                })
                .then(ClientCommandManager.literal("give")
                    .then(ClientCommandManager.argument("player", StringArgumentType.word())
                        .suggests((ctx, sb) -> suggestPlayers(sb))
                        .then(ClientCommandManager.argument("itemId", StringArgumentType.string())
                            .suggests((ctx, sb) -> suggestDressingItems(sb))
                            .executes(ctx -> {
                                if (!checkGlobalAdminPermission(ctx.getSource())) return 0;
                                String targetName = StringArgumentType.getString(ctx, "player");
                                String itemId = StringArgumentType.getString(ctx, "itemId");
                                executeDressingGive(ctx.getSource(), targetName, itemId);
                                return 1;
                            })
                        )
                    )
                )
                .then(ClientCommandManager.literal("give-all")
                    .then(ClientCommandManager.argument("player", StringArgumentType.word())
                        .suggests((ctx, sb) -> suggestPlayers(sb))
                        .executes(ctx -> {
                            if (!checkGlobalAdminPermission(ctx.getSource())) return 0;
                            executeDressingGiveAll(ctx.getSource(), StringArgumentType.getString(ctx, "player"));
                            return 1;
                        })
                    )
                )
            )
            .then(ClientCommandManager.literal("music-chip")
                .then(ClientCommandManager.literal("give-all")
                    .executes(ctx -> {
                        if (!checkGlobalAdminPermission(ctx.getSource())) return 0;
                        class_310 mc = class_310.method_1551();
                        // With no local player there is nobody to give the chips to. The command
                        // fails without any feedback.
                        if (mc.field_1724 == null) return 0;
                        // Auto-detect: give all chips to the admin himself
                        String targetUuid = mc.field_1724.method_5845().replace("-", "").toLowerCase();
                        // Uses the admin's own display name and an id normalised to lowercase with
                        // hyphens removed, e.g. "AB-CD" becomes "abcd".
                        executeGiveAllMusicChips(ctx.getSource(), mc.field_1724.method_5477().getString(), targetUuid);
                        return 1;
                    })
                    .then(ClientCommandManager.argument("player", StringArgumentType.word())
                        .suggests((ctx, sb) -> suggestPlayers(sb))
                        .executes(ctx -> {
                            if (!checkGlobalAdminPermission(ctx.getSource())) return 0;
                            class_310 mc = class_310.method_1551();
                            String targetName = StringArgumentType.getString(ctx, "player");
                            // A null id means the name could not be resolved. The player is told
                            // and nothing is sent.
                            String targetUuid = resolvePlayerUuid(mc, targetName);
                            if (targetUuid == null) {
                                ctx.getSource().sendFeedback(class_2561.method_43470("§8[§cVelneza§8] §cJoueur introuvable en ligne : " + targetName));
                                return 0;
                            }
                            executeGiveAllMusicChips(ctx.getSource(), targetName, targetUuid);
                            return 1;
                        })
                    )
                )
            )
            .then(ClientCommandManager.literal("lvl")
                .then(ClientCommandManager.literal("global")
                    .then(ClientCommandManager.literal("give")
                        .then(ClientCommandManager.argument("player", StringArgumentType.word())
                            .suggests((ctx, sb) -> suggestPlayers(sb))
                            .then(ClientCommandManager.argument("xp", IntegerArgumentType.integer(1))
                                .executes(ctx -> {
                                    if (!checkGlobalAdminPermission(ctx.getSource())) return 0;
                                    String targetName = StringArgumentType.getString(ctx, "player");
                                    int xp = IntegerArgumentType.getInteger(ctx, "xp");
                                    // The global track carries no expertise, so the last argument
                                    // is null.
                                    executeDressingGrantXp(ctx.getSource(), targetName, xp, "global", null);
                                    return 1;
                                })
                            )
                        )
                    )
                )
                .then(ClientCommandManager.argument("expertise", NonReservedStringArgumentType.word("global"))
                    .suggests((ctx, sb) -> suggestDressingExpertises(sb))
                    .then(ClientCommandManager.literal("give")
                        .then(ClientCommandManager.argument("player", StringArgumentType.word())
                            .suggests((ctx, sb) -> suggestPlayers(sb))
                            .then(ClientCommandManager.argument("xp", IntegerArgumentType.integer(1))
                                .executes(ctx -> {
                                    if (!checkGlobalAdminPermission(ctx.getSource())) return 0;
                                    String expertise = StringArgumentType.getString(ctx, "expertise");
                                    // "dresseur", in any letter case, is rewritten to
                                    // "dresseur_pro" before sending. Any other value passes
                                    // through as typed.
                                    if ("dresseur".equalsIgnoreCase(expertise)) {
                                        expertise = "dresseur_pro";
                                    }
                                    String targetName = StringArgumentType.getString(ctx, "player");
                                    int xp = IntegerArgumentType.getInteger(ctx, "xp");
                                    executeDressingGrantXp(ctx.getSource(), targetName, xp, "expertise", expertise);
                                    return 1;
                                })
                            )
                        )
                    )
                )
            )
            .then(ClientCommandManager.literal("give-key")
                .then(ClientCommandManager.argument("player", StringArgumentType.word())
                    .suggests((ctx, sb) -> suggestPlayers(sb))
                    .then(ClientCommandManager.argument("quantity", IntegerArgumentType.integer())
                        .executes(ctx -> {
                            if (!checkGlobalAdminPermission(ctx.getSource())) return 0;
                            String targetName = StringArgumentType.getString(ctx, "player");
                            // Unlike the other quantity arguments this one has no lower bound.
                            // Zero and negative values reach executeGiveKey unchanged.
                            int qty = IntegerArgumentType.getInteger(ctx, "quantity");
                            // With no category, null is passed.
                            executeGiveKey(ctx.getSource(), targetName, qty, null);
                            return 1;
                        })
                        .then(ClientCommandManager.argument("category", StringArgumentType.word())
                            .suggests((ctx, sb) -> {
                                // These are suggestions only. The typed category is not checked
                                // against this list here.
                                for (String c : getKeyCategorySuggestions()) sb.suggest(c);
                                return sb.buildFuture();
                            })
                            .executes(ctx -> {
                                if (!checkGlobalAdminPermission(ctx.getSource())) return 0;
                                String targetName = StringArgumentType.getString(ctx, "player");
                                int qty = IntegerArgumentType.getInteger(ctx, "quantity");
                                String cat = StringArgumentType.getString(ctx, "category");
                                executeGiveKey(ctx.getSource(), targetName, qty, cat);
                                return 1;
                            })
                        )
                    )
                )
            )
            .then(ClientCommandManager.literal("cases-pending")
                .requires(source -> ClientAdminPermissions.canGlobalAdmin() || ClientAdminPermissions.canPokeventAdmin())
                .executes(ctx -> {
                    if (!checkCasesAdminPermission(ctx.getSource())) return 0;
                    // null player means no target was named on the command line.
                    executePendingClaims(ctx.getSource(), null);
                    return 1;
                })
                .then(ClientCommandManager.literal("menu")
                    .executes(ctx -> {
                        if (!checkCasesAdminPermission(ctx.getSource())) return 0;
                        class_310 mc = class_310.method_1551();
                        // The screen opens after a 100 ms delay, so the change happens after this
                        // command handler has returned. The delayed task runs on a pool thread, so
                        // mc.execute moves the screen call back onto the client thread.
                        CompletableFuture.delayedExecutor(100, TimeUnit.MILLISECONDS).execute(() ->
                            mc.execute(() -> mc.method_1507(new AdminPendingCasesScreen(null))));
                        return 1;
                    })
                )
                .then(ClientCommandManager.argument("player", StringArgumentType.word())
                    .suggests((ctx, sb) -> suggestPlayers(sb))
                    .executes(ctx -> {
                        if (!checkCasesAdminPermission(ctx.getSource())) return 0;
                        executePendingClaims(ctx.getSource(), StringArgumentType.getString(ctx, "player"));
                        return 1;
                    })
                )
            )
            .then(ClientCommandManager.literal("cases-menu")
                .requires(source -> ClientAdminPermissions.canGlobalAdmin() || ClientAdminPermissions.canPokeventAdmin())
                .executes(ctx -> {
                    if (!checkCasesAdminPermission(ctx.getSource())) return 0;
                    class_310 mc = class_310.method_1551();
                    // Without an argument the admin's own profile name is the target. It is empty
                    // when no local player exists.
                    String target = mc.field_1724 != null
                        ? mc.field_1724.method_7334().getName()
                        : "";
                    // An empty target means there is no one to show. The usage message is printed
                    // and the command fails.
                    if (target.isBlank()) {
                        ctx.getSource().sendFeedback(class_2561.method_43470("§cUsage: /velneza admin cases-menu <joueur>"));
                        return 0;
                    }
                    CompletableFuture.delayedExecutor(100, TimeUnit.MILLISECONDS).execute(() ->
                        mc.execute(() -> mc.method_1507(new AdminPlayerCasesScreen(null, target))));
                    return 1;
                })
                .then(ClientCommandManager.argument("player", StringArgumentType.word())
                    .suggests((ctx, sb) -> suggestPlayers(sb))
                    .executes(ctx -> {
                        if (!checkCasesAdminPermission(ctx.getSource())) return 0;
                        // The target is a local so the delayed lambda can capture it. The name is
                        // passed as typed, with no online lookup.
                        String target = StringArgumentType.getString(ctx, "player");
                        class_310 mc = class_310.method_1551();
                        CompletableFuture.delayedExecutor(100, TimeUnit.MILLISECONDS).execute(() ->
                            mc.execute(() -> mc.method_1507(new AdminPlayerCasesScreen(null, target))));
                        return 1;
                    })
                )
            )
            .then(ClientCommandManager.literal("cases-clear")
                .requires(source -> ClientAdminPermissions.canGlobalAdmin() || ClientAdminPermissions.canPokeventAdmin())
                .then(ClientCommandManager.argument("player", StringArgumentType.word())
                    .suggests((ctx, sb) -> suggestPlayers(sb))
                    .executes(ctx -> {
                        if (!checkCasesAdminPermission(ctx.getSource())) return 0;
                        String targetName = StringArgumentType.getString(ctx, "player");
                        // clear and claim-all share one method and differ only in the action
                        // string. "clear-all" and "claim-all" must stay in the form
                        // executeCasesClearOrClaimAll expects.
                        executeCasesClearOrClaimAll(ctx.getSource(), targetName, "clear-all");
                        return 1;
                    })
                )
            )
            .then(ClientCommandManager.literal("cases-claim-all")
                .requires(source -> ClientAdminPermissions.canGlobalAdmin() || ClientAdminPermissions.canPokeventAdmin())
                .then(ClientCommandManager.argument("player", StringArgumentType.word())
                    .suggests((ctx, sb) -> suggestPlayers(sb))
                    .executes(ctx -> {
                        if (!checkCasesAdminPermission(ctx.getSource())) return 0;
                        String targetName = StringArgumentType.getString(ctx, "player");
                        executeCasesClearOrClaimAll(ctx.getSource(), targetName, "claim-all");
                        return 1;
                    })
                )
            );

    }

    private static LiteralArgumentBuilder<FabricClientCommandSource> buildCosmeticsAdminCommand() {
        // The requires check only hides this subtree from non-admins when commands are parsed and
        // suggested. Each executes below repeats the check through checkGlobalAdminPermission and
        // returns 0 on refusal, so adding a leaf without that call leaves requires as its only
        // gate.
        return ClientCommandManager.literal("cosmetics")
                .requires(source -> ClientAdminPermissions.canGlobalAdmin())
                .executes(ctx -> openCosmeticsAdminMenu(ctx.getSource()))
                .then(ClientCommandManager.literal("menu")
                    .executes(ctx -> openCosmeticsAdminMenu(ctx.getSource())))
                .then(ClientCommandManager.literal("categories")
                    .executes(ctx -> {
                        if (!checkGlobalAdminPermission(ctx.getSource())) return 0;
                        executeDressingCategoryList(ctx.getSource());
                        return 1;
                    }))
                .then(ClientCommandManager.literal("category")
                    // "category" with no name: print the usage.
                    .executes(ctx -> {
                        if (!checkGlobalAdminPermission(ctx.getSource())) return 0;
                        // The language is read on each run, so switching it takes effect without
                        // rebuilding the command tree.
                        boolean en = LanguageUtil.isEnglish();
                        ctx.getSource().sendFeedback(class_2561.method_43470(en
                                ? "§e[VelneZa] Usage: §f/velneza admin cosmetics category <name> <true|false|admin-only>\n§7Use §b/velneza admin cosmetics categories §7to view status."
                                : "§e[VelneZa] Usage : §f/velneza admin cosmetics category <nom> <true|false|admin-only>\n§7Utilisez §b/velneza admin cosmetics categories §7pour voir l'état."));
                        return 1;
                    })
                    .then(ClientCommandManager.argument("category", StringArgumentType.word())
                        .suggests((ctx, sb) -> class_2172.method_9265(
                                List.of("skin", "hat", "body", "particules", "trainer", "pet", "armes", "outils"), sb))
                        // "category <cat>" with no state: print the usage for that category.
                        .executes(ctx -> {
                            if (!checkGlobalAdminPermission(ctx.getSource())) return 0;
                            String catName = StringArgumentType.getString(ctx, "category");
                            boolean en = LanguageUtil.isEnglish();
                            ctx.getSource().sendFeedback(class_2561.method_43470(en
                                    ? "§e[VelneZa] Usage: §f/velneza admin cosmetics category " + catName + " <true|false|admin-only>"
                                    : "§e[VelneZa] Usage : §f/velneza admin cosmetics category " + catName + " <true|false|admin-only>"));
                            return 1;
                        })
                        .then(ClientCommandManager.literal("true")
                            .executes(ctx -> {
                                if (!checkGlobalAdminPermission(ctx.getSource())) return 0;
                                executeDressingCategorySet(ctx.getSource(), StringArgumentType.getString(ctx, "category"), "true");
                                return 1;
                            }))
                        .then(ClientCommandManager.literal("false")
                            .executes(ctx -> {
                                if (!checkGlobalAdminPermission(ctx.getSource())) return 0;
                                executeDressingCategorySet(ctx.getSource(), StringArgumentType.getString(ctx, "category"), "false");
                                return 1;
                            }))
                        .then(ClientCommandManager.literal("admin-only")
                            .executes(ctx -> {
                                if (!checkGlobalAdminPermission(ctx.getSource())) return 0;
                                executeDressingCategorySet(ctx.getSource(), StringArgumentType.getString(ctx, "category"), "admin-only");
                                return 1;
                            }))
                        .then(ClientCommandManager.literal("admin_only")
                            .executes(ctx -> {
                                if (!checkGlobalAdminPermission(ctx.getSource())) return 0;
                                executeDressingCategorySet(ctx.getSource(), StringArgumentType.getString(ctx, "category"), "admin-only");
                                return 1;
                            }))
                        .then(ClientCommandManager.literal("adminonly")
                            .executes(ctx -> {
                                if (!checkGlobalAdminPermission(ctx.getSource())) return 0;
                                executeDressingCategorySet(ctx.getSource(), StringArgumentType.getString(ctx, "category"), "admin-only");
                                return 1;
                            }))
                        .then(ClientCommandManager.literal("admin")
                            .then(ClientCommandManager.literal("only")
                                .executes(ctx -> {
                                    if (!checkGlobalAdminPermission(ctx.getSource())) return 0;
                                    executeDressingCategorySet(ctx.getSource(), StringArgumentType.getString(ctx, "category"), "admin-only");
                                    return 1;
                                })))))
                .then(ClientCommandManager.literal("give")
                    .then(ClientCommandManager.argument("player", StringArgumentType.word())
                        .suggests((ctx, sb) -> suggestPlayers(sb))
                        .then(ClientCommandManager.argument("cosmetic", StringArgumentType.word())
                            .suggests((ctx, sb) -> suggestDressingItems(sb))
                            .executes(ctx -> {
                                if (!checkGlobalAdminPermission(ctx.getSource())) return 0;
                                executeDressingGive(
                                        ctx.getSource(),
                                        StringArgumentType.getString(ctx, "player"),
                                        StringArgumentType.getString(ctx, "cosmetic"));
                                return 1;
                            }))))
                .then(ClientCommandManager.literal("give-all")
                    .then(ClientCommandManager.argument("player", StringArgumentType.word())
                        .suggests((ctx, sb) -> suggestPlayers(sb))
                        .executes(ctx -> {
                            if (!checkGlobalAdminPermission(ctx.getSource())) return 0;
                            executeDressingGiveAll(ctx.getSource(), StringArgumentType.getString(ctx, "player"));
                            return 1;
                        })));
    }

    private static void executeDressingCategoryList(FabricClientCommandSource source) {
        DressingCategoryPolicy.refresh(json -> {
            boolean en = LanguageUtil.isEnglish();
            source.sendFeedback(class_2561.method_43470(en
                    ? "§b[VelneZa] Dressing category policy:"
                    : "§b[VelneZa] Politique des catégories Dressing :"));
            // If "categories" is missing or is not an array, only the header line is printed.
            JsonArray rows = json.has("categories") && json.get("categories").isJsonArray()
                    ? json.getAsJsonArray("categories") : new JsonArray();
            for (JsonElement element : rows) {
                if (!element.isJsonObject()) continue;
                JsonObject row = element.getAsJsonObject();
                String category = row.has("category") ? row.get("category").getAsString() : "?";
                // A row with no "enabled" field counts as enabled. Missing "admin_only" or
                // "protected" counts as false.
                boolean enabled = !row.has("enabled") || row.get("enabled").getAsBoolean();
                boolean adminOnly = row.has("admin_only") && row.get("admin_only").getAsBoolean();
                boolean protectedCategory = row.has("protected") && row.get("protected").getAsBoolean();
                String labelKey = en ? "name_en" : "name_fr";
                // With no localized name for the current language, the raw category id is used as
                // the label.
                String label = row.has(labelKey) ? row.get(labelKey).getAsString() : category;
                // admin-only takes precedence over enabled, both in the text and in the marker. A
                // row with enabled=false and admin_only=true therefore shows as admin-only.
                String state = adminOnly ? (en ? "admin-only" : "admin uniquement")
                        : enabled ? (en ? "enabled" : "activée")
                        : (en ? "disabled" : "désactivée");
                String locked = protectedCategory ? (en ? " §8(protected)" : " §8(protégée)") : "";
                String dot = adminOnly ? "§6★ " : enabled ? "§a● " : "§c○ ";
                source.sendFeedback(class_2561.method_43470(dot + label + " §8[" + category + "] §7" + state + locked));
            }
        }, error -> source.sendError(class_2561.method_43470("§c[VelneZa] " + error)));
    }

    private static void executeDressingCategorySet(FabricClientCommandSource source, String category, String mode) {
        DressingCategoryPolicy.adminSet(category, mode, json -> {
            boolean en = LanguageUtil.isEnglish();
            // The success message is built from the requested mode, not from the server reply in
            // json. Every spelling of admin-only is accepted here, "true" matches
            // case-insensitively, and anything else, null included, is reported as disabled.
            String m = mode == null ? "" : mode.trim().toLowerCase(Locale.ROOT);
            String message;
            if ("admin-only".equals(m) || "admin_only".equals(m) || "admin only".equals(m) || "adminonly".equals(m)) {
                message = en
                        ? "§6[VelneZa] Cosmetic category restricted to admins (admin-only): " + category
                        : "§6[VelneZa] Catégorie cosmétique restreinte aux administrateurs (admin-only) : " + category;
            } else if ("true".equalsIgnoreCase(mode)) {
                message = en ? "§a[VelneZa] Cosmetic category enabled: " + category
                        : "§a[VelneZa] Catégorie cosmétique activée : " + category;
            } else {
                message = en ? "§e[VelneZa] Cosmetic category disabled: " + category
                        : "§e[VelneZa] Catégorie cosmétique désactivée : " + category;
            }
            source.sendFeedback(class_2561.method_43470(message));
        }, error -> {
            boolean en = LanguageUtil.isEnglish();
            // Only these server error codes are translated. Any other code is shown to the admin
            // exactly as received.
            String message = switch (error) {
                case "dressing_category_protected" -> en
                        ? "Battle Music and Trainer Sprites cannot be disabled or restricted."
                        : "Les musiques de combat et les sprites de dresseur ne peuvent pas être désactivés ou restreints.";
                case "session_required" -> en
                        ? "Your VelneZa admin session is not active."
                        : "Votre session admin VelneZa n'est pas active.";
                case "dressing_category_unknown" -> en
                        ? "Unknown cosmetic category."
                        : "Catégorie cosmétique inconnue.";
                default -> error;
            };
            source.sendError(class_2561.method_43470("§c[VelneZa] " + message));
        });
    }

    /**
     * This boolean form maps to the same "true" and "false" strings that the literal branches
     * send.
     */
    private static void executeDressingCategorySet(FabricClientCommandSource source, String category, boolean enabled) {
        executeDressingCategorySet(source, category, enabled ? "true" : "false");
    }

    private static LiteralArgumentBuilder<FabricClientCommandSource> buildItemsAdminCommand() {
        return ClientCommandManager.literal("items")
                .requires(source -> ClientAdminPermissions.canGlobalAdmin())
                .then(ClientCommandManager.literal("give")
                    .then(ClientCommandManager.argument("player", StringArgumentType.word())
                        .suggests((ctx, sb) -> suggestPlayers(sb))
                        .then(ClientCommandManager.argument("item", StringArgumentType.word())
                            .suggests((ctx, sb) -> suggestBackpackItems(sb))
                            .executes(ctx -> {
                                if (!checkGlobalAdminPermission(ctx.getSource())) return 0;
                                executeItemGive(
                                        ctx.getSource(),
                                        StringArgumentType.getString(ctx, "player"),
                                        StringArgumentType.getString(ctx, "item"),
                                        1);
                                return 1;
                            })
                            .then(ClientCommandManager.argument("quantity", IntegerArgumentType.integer(1))
                                .executes(ctx -> {
                                    if (!checkGlobalAdminPermission(ctx.getSource())) return 0;
                                    executeItemGive(
                                            ctx.getSource(),
                                            StringArgumentType.getString(ctx, "player"),
                                            StringArgumentType.getString(ctx, "item"),
                                            IntegerArgumentType.getInteger(ctx, "quantity"));
                                    return 1;
                                })))));
    }

    private static LiteralArgumentBuilder<FabricClientCommandSource> buildCheezerArtistAdminCommand() {
        LiteralArgumentBuilder<FabricClientCommandSource> artist = ClientCommandManager.literal("artist")
                .then(ClientCommandManager.literal("list")
                    .executes(ctx -> {
                        if (!checkGlobalAdminPermission(ctx.getSource())) return 0;
                        // The reply arrives later through the callback, so the 1 returned below
                        // only means the request was sent. Any failure is reported only by the
                        // callback.
                        CheezyApi.artists(true, response -> {
                            // A reply with no "success" field is treated as a failure. The fixed
                            // code stands in when the server gives no error text.
                            if (!response.has("success") || !response.get("success").getAsBoolean()) {
                                ctx.getSource().sendError(class_2561.method_43470("[VelneZa] " + (response.has("error") ? response.get("error").getAsString() : "CHEEZER_ARTIST_LIST_FAILED")));
                                return;
                            }
                            JsonArray rows = response.has("artists") && response.get("artists").isJsonArray()
                                    ? response.getAsJsonArray("artists") : new JsonArray();
                            // The count includes every array element, so it can exceed the number
                            // of lines printed when non-object rows are skipped below.
                            ctx.getSource().sendFeedback(class_2561.method_43470((LanguageUtil.isEnglish() ? "§a[VelneZa] Cheezer artists: " : "§a[VelneZa] Artistes Cheezer : ") + rows.size()));
                            for (JsonElement element : rows) {
                                if (!element.isJsonObject()) continue;
                                JsonObject row = element.getAsJsonObject();
                                String name = row.has("artist_name") ? row.get("artist_name").getAsString() : "?";
                                boolean active = row.has("active") && row.get("active").getAsBoolean();
                                // A row without "releases" shows 0. Likewise, missing "active"
                                // shows the inactive marker.
                                int releases = row.has("releases") ? row.get("releases").getAsInt() : 0;
                                ctx.getSource().sendFeedback(class_2561.method_43470((active ? "§a● " : "§7○ ") + name + " §8· §f" + releases + " " + (LanguageUtil.isEnglish() ? "releases" : "publications")));
                            }
                        });
                        return 1;
                    }))
                .then(ClientCommandManager.literal("add")
                    .then(ClientCommandManager.argument("player", StringArgumentType.word())
                        .executes(ctx -> setCheezerArtist(ctx.getSource(), StringArgumentType.getString(ctx, "player"), true))))
                .then(ClientCommandManager.literal("remove")
                    .then(ClientCommandManager.argument("player", StringArgumentType.word())
                        .executes(ctx -> setCheezerArtist(ctx.getSource(), StringArgumentType.getString(ctx, "player"), false))));

        // Unlike cosmetics, this node has no executes, so a bare "cheezer" or "cheezer artist" is
        // not a complete command.
        return ClientCommandManager.literal("cheezer")
                .requires(source -> ClientAdminPermissions.canGlobalAdmin())
                .then(artist);
    }

    private static int setCheezerArtist(FabricClientCommandSource source, String player, boolean active) {
        if (!checkGlobalAdminPermission(source)) return 0;
        CheezyApi.setArtist(player, active, response -> {
            // Same failure rule as the artist list: a missing or false "success" field counts as
            // failure, and the fixed code is shown when there is no "error".
            if (!response.has("success") || !response.get("success").getAsBoolean()) {
                source.sendError(class_2561.method_43470("[VelneZa] " + (response.has("error") ? response.get("error").getAsString() : "CHEEZER_ARTIST_UPDATE_FAILED")));
                return;
            }
            source.sendFeedback(class_2561.method_43470(LanguageUtil.isEnglish()
                    ? (active ? "§a[VelneZa] Cheezer artist approved: " : "§e[VelneZa] Cheezer artist removed: ") + player
                    : (active ? "§a[VelneZa] Artiste Cheezer approuvé : " : "§e[VelneZa] Artiste Cheezer retiré : ") + player));
        });
        // As with the list command, 1 means only that the update was sent. Approval or removal is
        // confirmed in the callback.
        return 1;
    }

    private static LiteralArgumentBuilder<FabricClientCommandSource> buildWorldSpeakerUserCommand() {
        // The argument is greedy, so group names containing spaces can be typed without quotes.
        // Any text left after "control" is taken as the group.
        return ClientCommandManager.literal("speaker")
                .then(ClientCommandManager.literal("control")
                        .then(ClientCommandManager.argument("group", StringArgumentType.greedyString())
                                .suggests((ctx, builder) -> suggestControllableSpeakerGroups(builder))
                                .executes(ctx -> openWorldSpeakerGroupControls(
                                        ctx.getSource(),
                                        StringArgumentType.getString(ctx, "group")))));
    }

    private static LiteralArgumentBuilder<FabricClientCommandSource> buildWorldSpeakerAdminCommand() {
        // The "all" child passes true to list every instance; plain "list" passes false.
        LiteralArgumentBuilder<FabricClientCommandSource> world = ClientCommandManager.literal("world")
                .then(ClientCommandManager.literal("list")
                        .executes(ctx -> listWorldSpeakers(ctx.getSource(), false))
                        .then(ClientCommandManager.literal("all")
                                .executes(ctx -> listWorldSpeakers(ctx.getSource(), true))))
                .then(ClientCommandManager.literal("place")
                        .then(ClientCommandManager.argument("name", StringArgumentType.greedyString())
                                .executes(ctx -> {
                                    if (!checkGlobalAdminPermission(ctx.getSource())) return 0;
                                    class_310 mc = class_310.method_1551();
                                    // Placement needs both the current player and the loaded
                                    // world, because the position, yaw and world identifier are
                                    // all read from them at execution time. Without them nothing
                                    // is sent, and the command returns 0.
                                    if (mc.field_1724 == null || mc.field_1687 == null) return 0;
                                    SpeakerApi.worldPlace(
                                            StringArgumentType.getString(ctx, "name"),
                                            mc.field_1724.method_23317(),
                                            mc.field_1724.method_23318(),
                                            mc.field_1724.method_23321(),
                                            mc.field_1724.method_36454(),
                                            mc.field_1687.method_27983().method_29177().toString(),
                                            response -> {
                                                // A response without a "success" field counts as
                                                // failure and falls through to the error branch.
                                                if (response.has("success") && response.get("success").getAsBoolean()) {
                                                    ctx.getSource().sendFeedback(class_2561.method_43470(LanguageUtil.isEnglish()
                                                            ? "§a[VelneZa] Permanent world speaker placed in this instance."
                                                            : "§a[VelneZa] Enceinte monde permanente posée dans cette instance."));
                                                    // The renderer is refreshed only after a confirmed
                                                    // placement, so a failed request leaves the
                                                    // displayed objects untouched.
                                                    WorldObjectRenderer.forceRefresh();
                                                } else {
                                                    ctx.getSource().sendError(class_2561.method_43470("[VelneZa] "
                                                            + (response.has("error") ? response.get("error").getAsString() : "WORLD_SPEAKER_PLACE_FAILED")));
                                                }
                                            });
                                    // The return value only means the request was sent. The
                                    // outcome arrives later in the callback, which reports success
                                    // or the server error code.
                                    return 1;
                                })))
                .then(ClientCommandManager.literal("remove")
                        .then(ClientCommandManager.argument("id", StringArgumentType.greedyString())
                                .executes(ctx -> {
                                    if (!checkGlobalAdminPermission(ctx.getSource())) return 0;
                                    SpeakerApi.worldRemove(StringArgumentType.getString(ctx, "id"), response -> {
                                        if (response.has("success") && response.get("success").getAsBoolean()) {
                                            ctx.getSource().sendFeedback(class_2561.method_43470(LanguageUtil.isEnglish()
                                                    ? "§a[VelneZa] World speaker removed."
                                                    : "§a[VelneZa] Enceinte monde supprimée."));
                                            // The return keeps the error handling below from
                                            // running after a successful removal.
                                            WorldObjectRenderer.forceRefresh();
                                            return;
                                        }
                                        // WORLD_SPEAKER_REMOVE_FAILED is used only when the
                                        // response carries no error code.
                                        String code = response.has("error") ? response.get("error").getAsString() : "WORLD_SPEAKER_REMOVE_FAILED";
                                        // Only the not-found and ambiguous-name codes get an
                                        // explanatory hint. Any other code is shown verbatim.
                                        String detail = switch (code) {
                                            case "WORLD_SPEAKER_NOT_FOUND" -> LanguageUtil.isEnglish()
                                                    ? "World speaker not found in this instance. Use /velneza admin speaker world list, then remove with its exact name or blue ID."
                                                    : "Enceinte monde introuvable dans cette instance. Utilisez /velneza admin speaker world list, puis remove avec son nom exact ou son ID bleu.";
                                            case "WORLD_SPEAKER_NAME_AMBIGUOUS" -> LanguageUtil.isEnglish()
                                                    ? "Several world speakers have that name. Use the blue technical ID shown by the list command."
                                                    : "Plusieurs enceintes monde portent ce nom. Utilisez l’ID technique bleu affiché par la commande list.";
                                            default -> code;
                                        };
                                        ctx.getSource().sendError(class_2561.method_43470("[VelneZa] " + detail));
                                    });
                                    // This returns 1 as soon as the request is sent. Whether the
                                    // speaker was actually removed is reported only by the
                                    // callback.
                                    return 1;
                                })))
                .then(ClientCommandManager.literal("control")
                        .then(ClientCommandManager.argument("id", StringArgumentType.word())
                                .executes(ctx -> {
                                    if (!checkGlobalAdminPermission(ctx.getSource())) return 0;
                                    // The second argument is passed as true only on this admin
                                    // path.
                                    MusicApp.connectSpeaker(StringArgumentType.getString(ctx, "id"), true);
                                    class_310 mc = class_310.method_1551();
                                    // Open the music app shortly after the connection request, on the client thread.
                                    CompletableFuture.delayedExecutor(100, TimeUnit.MILLISECONDS)
                                            .execute(() -> mc.execute(() -> mc.method_1507(new ModernLeaguePhoneScreen(ModernLeaguePhoneScreen.AppType.MUSIC))));
                                    return 1;
                                })))
                .then(buildWorldSpeakerGroupAdminCommand());
        // The group subtree is built twice, once under "world" and once directly under "speaker",
        // so both paths reach the same commands. Each call makes a fresh node tree. The requires
        // check hides the whole admin tree from players without global admin. Each executor still
        // re-checks the permission itself.
        return ClientCommandManager.literal("speaker")
                .requires(source -> ClientAdminPermissions.canGlobalAdmin())
                .then(world)
                .then(buildWorldSpeakerGroupAdminCommand());
    }

    /**
     * Group IDs for delete, link, unlink, scope and control are single words. The access add and
     * remove commands take a quotable string for the group, and access list takes the rest of the
     * line. The player argument node is the one that executes, so the player is required.
     */
    private static LiteralArgumentBuilder<FabricClientCommandSource> buildWorldSpeakerGroupAdminCommand() {
        return ClientCommandManager.literal("group")
                .then(ClientCommandManager.literal("list")
                        .executes(ctx -> listWorldSpeakerGroups(ctx.getSource(), false))
                        .then(ClientCommandManager.literal("all")
                                .executes(ctx -> listWorldSpeakerGroups(ctx.getSource(), true))))
                .then(ClientCommandManager.literal("create")
                        .then(ClientCommandManager.argument("name", StringArgumentType.greedyString())
                                .executes(ctx -> {
                                    if (!checkGlobalAdminPermission(ctx.getSource())) return 0;
                                    class_310 mc = class_310.method_1551();
                                    // The group is created for the current world identifier, so a
                                    // world must be loaded; otherwise nothing is sent.
                                    if (mc.field_1687 == null) return 0;
                                    SpeakerApi.groupCreate(
                                            StringArgumentType.getString(ctx, "name"),
                                            mc.field_1687.method_27983().method_29177().toString(),
                                            response -> sendSpeakerGroupResult(ctx.getSource(), response, "Groupe créé.", "Group created."));
                                    return 1;
                                })))
                .then(ClientCommandManager.literal("delete")
                        .then(ClientCommandManager.argument("group", StringArgumentType.word())
                                .executes(ctx -> {
                                    if (!checkGlobalAdminPermission(ctx.getSource())) return 0;
                                    SpeakerApi.groupDelete(
                                            StringArgumentType.getString(ctx, "group"),
                                            response -> sendSpeakerGroupResult(ctx.getSource(), response, "Groupe supprimé.", "Group deleted."));
                                    return 1;
                                })))
                .then(ClientCommandManager.literal("link")
                        .then(ClientCommandManager.argument("group", StringArgumentType.word())
                                .then(ClientCommandManager.argument("speaker", StringArgumentType.word())
                                        .executes(ctx -> {
                                            if (!checkGlobalAdminPermission(ctx.getSource())) return 0;
                                            SpeakerApi.groupLink(
                                                    StringArgumentType.getString(ctx, "group"),
                                                    StringArgumentType.getString(ctx, "speaker"),
                                                    response -> sendSpeakerGroupResult(ctx.getSource(), response, "Enceinte liée au groupe.", "Speaker linked to group."));
                                            return 1;
                                        }))))
                .then(ClientCommandManager.literal("unlink")
                        .then(ClientCommandManager.argument("group", StringArgumentType.word())
                                .then(ClientCommandManager.argument("speaker", StringArgumentType.word())
                                        .executes(ctx -> {
                                            if (!checkGlobalAdminPermission(ctx.getSource())) return 0;
                                            SpeakerApi.groupUnlink(
                                                    StringArgumentType.getString(ctx, "group"),
                                                    StringArgumentType.getString(ctx, "speaker"),
                                                    response -> sendSpeakerGroupResult(ctx.getSource(), response, "Enceinte déliée du groupe.", "Speaker unlinked from group."));
                                            return 1;
                                        }))))
                .then(ClientCommandManager.literal("scope")
                        .then(ClientCommandManager.argument("group", StringArgumentType.word())
                                .then(ClientCommandManager.literal("exact")
                                        .executes(ctx -> setWorldSpeakerGroupScope(ctx.getSource(), StringArgumentType.getString(ctx, "group"), "EXACT_INSTANCE", List.of())))
                                .then(ClientCommandManager.literal("global")
                                        .executes(ctx -> setWorldSpeakerGroupScope(ctx.getSource(), StringArgumentType.getString(ctx, "group"), "GLOBAL", List.of())))
                                .then(ClientCommandManager.literal("types")
                                        .then(ClientCommandManager.argument("types", StringArgumentType.greedyString())
                                                .executes(ctx -> setWorldSpeakerGroupScope(ctx.getSource(), StringArgumentType.getString(ctx, "group"), "INSTANCE_TYPES", Arrays.stream(StringArgumentType.getString(ctx, "types").split("[,; ]+")).filter(value -> !value.isBlank()).toList()))))))
                .then(ClientCommandManager.literal("control")
                        .then(ClientCommandManager.argument("group", StringArgumentType.word())
                                .executes(ctx -> openWorldSpeakerGroupControls(ctx.getSource(), StringArgumentType.getString(ctx, "group")))))
                .then(ClientCommandManager.literal("access")
                        .then(ClientCommandManager.literal("add")
                                .then(ClientCommandManager.argument("group", StringArgumentType.string())
                                        .then(ClientCommandManager.argument("player", StringArgumentType.word())
                                                .suggests((ctx, builder) -> suggestPlayers(builder))
                                        .executes(ctx -> updateWorldSpeakerGroupAccess(ctx.getSource(), true, StringArgumentType.getString(ctx, "group"), StringArgumentType.getString(ctx, "player"))))))
                        .then(ClientCommandManager.literal("remove")
                                .then(ClientCommandManager.argument("group", StringArgumentType.string())
                                        .then(ClientCommandManager.argument("player", StringArgumentType.word())
                                                .suggests((ctx, builder) -> suggestPlayers(builder))
                                        .executes(ctx -> updateWorldSpeakerGroupAccess(ctx.getSource(), false, StringArgumentType.getString(ctx, "group"), StringArgumentType.getString(ctx, "player"))))))
                        .then(ClientCommandManager.literal("list")
                                .then(ClientCommandManager.argument("group", StringArgumentType.greedyString())
                                        .executes(ctx -> listWorldSpeakerGroupAccess(ctx.getSource(), StringArgumentType.getString(ctx, "group"))))));
    }

    /**
     * The returned future completes only inside the SpeakerApi callback, so suggestions appear
     * once the response arrives. Both group_id and name are offered, so either can be typed. A
     * failed or malformed response, or rows that are not objects, yield an empty list. A failure
     * while building the suggestions is passed on to the future.
     */
    private static CompletableFuture<Suggestions> suggestControllableSpeakerGroups(SuggestionsBuilder builder) {
        CompletableFuture<Suggestions> future = new CompletableFuture<>();
        SpeakerApi.controllableGroups(response -> {
            List<String> values = new ArrayList<>();
            if (response != null && response.has("success") && response.get("success").getAsBoolean()
                    && response.has("groups") && response.get("groups").isJsonArray()) {
                for (JsonElement element : response.getAsJsonArray("groups")) {
                    if (!element.isJsonObject()) continue;
                    JsonObject row = element.getAsJsonObject();
                    if (row.has("group_id")) values.add(row.get("group_id").getAsString());
                    if (row.has("name")) values.add(row.get("name").getAsString());
                }
            }
            class_2172.method_9265(values, builder)
                    .whenComplete((suggestions, throwable) -> {
                        if (throwable != null) future.completeExceptionally(throwable);
                        else future.complete(suggestions);
                    });
        });
        return future;
    }

    /**
     * With the "types" branch, the raw argument is split on any run of commas, semicolons or
     * spaces, and blank pieces are dropped. For example, ",a; b,,c" becomes [a, b, c]; the leading
     * empty piece from the split is filtered out. "exact" and "global" always send an empty list.
     */
    private static int setWorldSpeakerGroupScope(FabricClientCommandSource source, String group,
            String scope, List<String> types) {
        if (!checkGlobalAdminPermission(source)) return 0;
        SpeakerApi.groupScope(group, scope, types, response -> sendSpeakerGroupResult(source,
                response, "Portée du groupe mise à jour.", "Group scope updated."));
        return 1;
    }

    /**
     * This path has no client-side admin check, because it also serves the player-facing "speaker
     * control" command. A refusal comes back as an error code such as
     * SPEAKER_GROUP_CONTROL_REQUIRED and is shown through sendSpeakerGroupResult.
     */
    private static int openWorldSpeakerGroupControls(FabricClientCommandSource source, String groupId) {
        SpeakerApi.groupControlState(groupId, response -> {
            if (response != null && response.has("success") && response.get("success").getAsBoolean()) {
                JsonObject group = response.has("group") && response.get("group").isJsonObject()
                        ? response.getAsJsonObject("group") : null;
                // A success response without a group object or group_id still counts as an error,
                // and no connection is attempted.
                if (group == null || !group.has("group_id")) {
                    source.sendError(class_2561.method_43470(adminTr("§cÉtat du groupe indisponible.", "§cSpeaker group state unavailable.")));
                    return;
                }
                // The connection uses the group_id from the response, not the typed text. The user
                // may have typed a group name with spaces, and only the resolved ID is passed on.
                String resolvedGroupId = group.get("group_id").getAsString();
                MusicApp.connectSpeakerGroup(resolvedGroupId);
                class_310 mc = class_310.method_1551();
                // The 100 ms delay only spaces the screen opening after the connection request; it
                // does not wait for the connection to finish. The delayed task runs off the client
                // thread, so mc.execute moves the screen change back onto it.
                CompletableFuture.delayedExecutor(100, TimeUnit.MILLISECONDS)
                        .execute(() -> mc.execute(() -> mc.method_1507(new ModernLeaguePhoneScreen(ModernLeaguePhoneScreen.AppType.MUSIC))));
            } else {
                // Empty success strings are fine here, because this branch only runs when the
                // response is null or not successful, so only the error path of
                // sendSpeakerGroupResult is used.
                sendSpeakerGroupResult(source, response, "", "");
            }
        });
        return 1;
    }

    /**
     * The single flag selects both the endpoint and the message, so grant and revoke always pair
     * the right call with the right text.
     */
    private static int updateWorldSpeakerGroupAccess(FabricClientCommandSource source, boolean grant,
            String group, String player) {
        if (!checkGlobalAdminPermission(source)) return 0;
        Consumer<JsonObject> callback = response -> sendSpeakerGroupResult(source, response,
                grant ? "Contrôleur ajouté au groupe." : "Contrôleur retiré du groupe.",
                grant ? "Controller added to the group." : "Controller removed from the group.");
        if (grant) SpeakerApi.grantGroupController(group, player, callback);
        else SpeakerApi.revokeGroupController(group, player, callback);
        return 1;
    }

    private static int listWorldSpeakerGroupAccess(FabricClientCommandSource source, String group) {
        if (!checkGlobalAdminPermission(source)) return 0;
        SpeakerApi.groupControllers(group, response -> {
            if (response != null && response.has("success") && response.get("success").getAsBoolean()) {
                JsonArray rows = response.has("access") && response.get("access").isJsonArray()
                        ? response.getAsJsonArray("access") : new JsonArray();
                // The count is sent first, so an empty access array still prints a line with 0.
                source.sendFeedback(class_2561.method_43470(adminTr("§b[VelneZa] Contrôleurs du groupe : ",
                        "§b[VelneZa] Group controllers: ") + rows.size()));
                for (JsonElement element : rows) {
                    JsonObject row = element.getAsJsonObject();
                    // A missing or JSON-null controller_name falls back to the UUID, so every row
                    // prints some label.
                    String name = row.has("controller_name") && !row.get("controller_name").isJsonNull()
                            ? row.get("controller_name").getAsString()
                            : row.get("controller_uuid").getAsString();
                    source.sendFeedback(class_2561.method_43470("§7- §f" + name + " §8[§b" +
                            row.get("controller_uuid").getAsString() + "§8]"));
                }
            } else {
                // Only the error branch of sendSpeakerGroupResult can run here, so the empty
                // success texts are never shown.
                sendSpeakerGroupResult(source, response, "", "");
            }
        });
        return 1;
    }


    private static int listWorldSpeakerGroups(FabricClientCommandSource source, boolean allInstances) {
        if (!checkGlobalAdminPermission(source)) return 0;
        SpeakerApi.groupList(allInstances, response -> {
            if (!response.has("success") || !response.get("success").getAsBoolean()) {
                // Only the error path is reached here, so the empty success texts are never
                // displayed.
                sendSpeakerGroupResult(source, response, "", "");
                return;
            }
            JsonArray groups = response.has("groups") && response.get("groups").isJsonArray()
                    ? response.getAsJsonArray("groups") : new JsonArray();
            source.sendFeedback(class_2561.method_43470(adminTr(
                    "§b[VelneZa] Groupes d’enceintes : ",
                    "§b[VelneZa] Speaker groups: ") + groups.size()));
            for (JsonElement element : groups) {
                if (!element.isJsonObject()) continue;
                JsonObject group = element.getAsJsonObject();
                // Missing fields print as "?". The scope defaults to EXACT_INSTANCE, and the
                // member count is the size of the "members" array, or 0 when it is absent.
                String id = group.has("group_id") ? group.get("group_id").getAsString() : "?";
                String name = group.has("name") ? group.get("name").getAsString() : "?";
                String scope = group.has("scope_mode") ? group.get("scope_mode").getAsString() : "EXACT_INSTANCE";
                int members = group.has("members") && group.get("members").isJsonArray()
                        ? group.getAsJsonArray("members").size() : 0;
                source.sendFeedback(class_2561.method_43470("§7- §f" + name + " §8[§b" + id +
                        "§8] §d" + scope + " §8· §f" + members));
            }
        });
        return 1;
    }

    /**
     * The French text comes before the English one in the parameters. A null response is reported
     * as NETWORK_ERROR. A missing or false "success" counts as failure. Codes with no entry below
     * are shown as received.
     */
    private static void sendSpeakerGroupResult(FabricClientCommandSource source, JsonObject response,
            String successFr, String successEn) {
        if (response != null && response.has("success") && response.get("success").getAsBoolean()) {
            source.sendFeedback(class_2561.method_43470("§a[VelneZa] " + (LanguageUtil.isEnglish() ? successEn : successFr)));
            return;
        }
        String code = response != null && response.has("error") ? response.get("error").getAsString() : "NETWORK_ERROR";
        boolean en = LanguageUtil.isEnglish();
        // The same lookup serves every group command, so codes from world speakers and players are
        // mapped here too.
        String message = switch (code) {
            case "SPEAKER_GROUP_NOT_FOUND" -> en ? "Speaker group not found." : "Groupe d’enceintes introuvable.";
            case "SPEAKER_GROUP_NAME_AMBIGUOUS" -> en ? "Several groups have that name; use the technical ID."
                    : "Plusieurs groupes portent ce nom ; utilisez l’ID technique.";
            case "SPEAKER_GROUP_INSTANCE_TYPES_REQUIRED" -> en ? "Provide at least one instance type." : "Indiquez au moins un type d’instance.";
            case "SPEAKER_ALREADY_GROUPED" -> en ? "This speaker already belongs to a group." : "Cette enceinte appartient déjà à un groupe.";
            case "SPEAKER_NOT_IN_GROUP" -> en ? "This speaker is not linked to that group." : "Cette enceinte n’est pas liée à ce groupe.";
            case "WORLD_SPEAKER_NOT_FOUND" -> en ? "World speaker not found in the selected scope." : "Enceinte monde introuvable dans la portée sélectionnée.";
            case "SPEAKER_GROUP_CONTROL_REQUIRED" -> en ? "You are not authorized to control this group." : "Vous n’êtes pas autorisé à contrôler ce groupe.";
            case "SPEAKER_GROUP_EMPTY" -> en ? "This group contains no World Speaker." : "Ce groupe ne contient aucune enceinte World Speaker.";
            case "SPEAKER_PLAYER_NOT_FOUND" -> en ? "Player not found." : "Joueur introuvable.";
            case "NETWORK_ERROR" -> en ? "Network unavailable; try again." : "Réseau indisponible ; réessayez.";
            default -> code;
        };
        source.sendError(class_2561.method_43470("§c[VelneZa] " + message));
    }

    // ─── Speaker world list ────────────────────────────────────────────────────

    private static int listWorldSpeakers(FabricClientCommandSource src, boolean includeInactive) {
        // The requires filter on the node only decides whether the command is offered. This check
        // runs again at execution time and returns 0 before any request is sent.
        if (!checkGlobalAdminPermission(src)) return 0;
        SpeakerApi.worldList(includeInactive, response -> {
            // A response without a "success" field counts as a failure, just like an explicit
            // false.
            if (!response.has("success") || !response.get("success").getAsBoolean()) {
                src.sendError(class_2561.method_43470("[VelneZa] " + (response.has("error") ? response.get("error").getAsString() : "WORLD_SPEAKER_LIST_FAILED")));
                return;
            }
            // A missing or non-array "speakers" value becomes an empty array, so the header
            // reports 0 and no rows follow.
            JsonArray rows = response.has("speakers") && response.get("speakers").isJsonArray()
                    ? response.getAsJsonArray("speakers") : new JsonArray();
            // The count is rows.size(), so it includes entries that the loop below skips because
            // they are not objects.
            src.sendFeedback(class_2561.method_43470((LanguageUtil.isEnglish() ? "§b[VelneZa] World speakers: " : "§b[VelneZa] Enceintes monde : ") + rows.size()));
            for (JsonElement element : rows) {
                if (!element.isJsonObject()) continue;
                JsonObject row = element.getAsJsonObject();
                String id = row.has("speaker_id") ? row.get("speaker_id").getAsString() : "?";
                // An absent or JSON-null world name falls back to "World Speaker". An absent
                // status is shown as "STOPPED".
                String name = row.has("world_name") && !row.get("world_name").isJsonNull() ? row.get("world_name").getAsString() : "World Speaker";
                String status = row.has("status") ? row.get("status").getAsString() : "STOPPED";
                src.sendFeedback(class_2561.method_43470(
                        "§7- §f" + name + " §8[§b" + id + "§8] §7" + status + " " + (LanguageUtil.isEnglish() ? "§8— remove accepts this ID or the exact name" : "§8— remove accepte cet ID ou le nom exact")));
            }
        });
        // The speaker list arrives later through the callback, so 1 only means the request was
        // issued, not that it succeeded.
        return 1;
    }

    // ─── Ranks admin commands ──────────────────────────────────────────────────

    private static LiteralArgumentBuilder<FabricClientCommandSource> buildRanksAdminCommand() {
        return ClientCommandManager.literal("ranks")
                .requires(source -> ClientAdminPermissions.canGlobalAdmin())
                .then(ClientCommandManager.literal("community-exception")
                        .then(ClientCommandManager.argument("player", StringArgumentType.word())
                                .suggests((ctx, builder) -> suggestPlayers(builder))
                                .then(ClientCommandManager.argument("state", StringArgumentType.word())
                                        .suggests((ctx, builder) -> class_2172.method_9265(
                                                List.of("on", "off"), builder))
                                        .executes(ctx -> {
                                            if (!checkGlobalAdminPermission(ctx.getSource())) return 0;
                                            String target = StringArgumentType.getString(ctx, "player");
                                            // Locale.ROOT keeps the lowercasing independent of the
                                            // user's locale, so "ON" and "On" are accepted as
                                            // well.
                                            String rawState = StringArgumentType.getString(ctx, "state").toLowerCase(Locale.ROOT);
                                            // A word argument accepts any token, and the on/off
                                            // suggestions are only hints, so other values are
                                            // rejected here.
                                            if (!rawState.equals("on") && !rawState.equals("off")) {
                                                ctx.getSource().sendError(class_2561.method_43470(adminTr(
                                                        "§cÉtat attendu : on ou off.",
                                                        "§cExpected state: on or off.")));
                                                return 0;
                                            }
                                            boolean grant = rawState.equals("on");
                                            RankApi.setCommunityException(target, grant, response -> {
                                                if (!response.has("success") || !response.get("success").getAsBoolean()) {
                                                    String error = response.has("error") ? response.get("error").getAsString() : "network_error";
                                                    ctx.getSource().sendError(class_2561.method_43470(adminTr(
                                                            "§c[Grades] Échec : " + error,
                                                            "§c[Grades] Failed: " + error)));
                                                    return;
                                                }
                                                ctx.getSource().sendFeedback(class_2561.method_43470(adminTr(
                                                        "§a[Grades] Exception de création de communauté "
                                                                + (grant ? "accordée à " : "retirée à ") + target + ".",
                                                        "§a[Grades] Community creation exception "
                                                                + (grant ? "granted to " : "removed from ") + target + ".")));
                                            });
                                            return 1;
                                        }))));
    }

    /**
     * Running bare "rank" only prints usage. The actual change requires the "set <player> <tier>"
     * form.
     */
    private static LiteralArgumentBuilder<FabricClientCommandSource> buildRankAdminCommand() {
        return ClientCommandManager.literal("rank")
                .requires(source -> ClientAdminPermissions.canGlobalAdmin())
                .executes(ctx -> {
                    if (!checkGlobalAdminPermission(ctx.getSource())) return 0;
                    ctx.getSource().sendFeedback(class_2561.method_43470(adminTr(
                            "§6[Grades] Usage : §e/velneza admin rank set <joueur> <0-7>",
                            "§6[Grades] Usage: §e/velneza admin rank set <player> <0-7>")));
                    return 1;
                })
                .then(ClientCommandManager.literal("set")
                        .then(ClientCommandManager.argument("player", StringArgumentType.word())
                                .suggests((ctx, builder) -> suggestPlayers(builder))
                                .then(ClientCommandManager.argument("tier", IntegerArgumentType.integer(0, 7))
                                        .suggests((ctx, builder) -> class_2172.method_9265(
                                                List.of("0", "1", "2", "3", "4", "5", "6", "7"), builder))
                                        .executes(ctx -> {
                                            FabricClientCommandSource src = ctx.getSource();
                                            if (!checkGlobalAdminPermission(src)) return 0;
                                            String target = StringArgumentType.getString(ctx, "player");
                                            // The integer(0, 7) argument makes Brigadier reject
                                            // out-of-range tiers while parsing, so tier is always
                                            // between 0 and 7 here.
                                            int tier = IntegerArgumentType.getInteger(ctx, "tier");
                                            // A new random ID is built for every execution, for
                                            // example "rank-admin:" followed by a UUID, so two
                                            // runs of the same command never share an ID.
                                            String requestId = "rank-admin:" + UUID.randomUUID();
                                            src.sendFeedback(class_2561.method_43470(adminTr(
                                                    "§7[Grades] Mise à jour du rang de §e" + target + "§7…",
                                                    "§7[Grades] Updating §e" + target + "§7's Grade…")));
                                            RankApi.setAdminTier(target, tier, requestId, response -> {
                                                if (!response.has("success") || !response.get("success").getAsBoolean()) {
                                                    String error = response.has("error") ? response.get("error").getAsString() : "network_error";
                                                    src.sendError(class_2561.method_43470(adminTr(
                                                            "§c[Grades] Modification refusée : " + error,
                                                            "§c[Grades] Update rejected: " + error)));
                                                    return;
                                                }
                                                // The name and tier reported by the server take
                                                // priority over what was typed. The typed values are
                                                // used only when the fields are absent.
                                                String resolvedName = response.has("player_name")
                                                        ? response.get("player_name").getAsString() : target;
                                                int resolvedTier = response.has("tier")
                                                        ? response.get("tier").getAsInt() : tier;
                                                // A missing "changed" field is read as false, so the
                                                // message then reports that the player was already
                                                // at this Grade.
                                                boolean changed = response.has("changed") && response.get("changed").getAsBoolean();
                                                // The rank display cache is cleared only after a
                                                // successful update. Failed requests return above
                                                // and leave it untouched.
                                                RankDisplayCache.invalidateNow();
                                                String message = adminTr(
                                                        "§a[Grades] Rang de §f" + resolvedName + "§a réglé sur §e" + resolvedTier
                                                                + (changed ? "§a." : "§7 (déjà à ce rang)."),
                                                        "§a[Grades] §f" + resolvedName + "§a's Grade is now §e" + resolvedTier
                                                                + (changed ? "§a." : "§7 (already at this Grade)."));
                                                src.sendFeedback(class_2561.method_43470(message));
                                            });
                                            return 1;
                                        }))));
    }

    /**
     * All eph-quest subcommands share the node-level admin requirement. Each executing handler
     * also checks permission again before it acts.
     */
    private static LiteralArgumentBuilder<FabricClientCommandSource> buildEphemeralQuestAdminCommand() {
        return ClientCommandManager.literal("eph-quest")
                .requires(source -> ClientAdminPermissions.canGlobalAdmin())
                .then(ClientCommandManager.literal("list")
                        .executes(ctx -> openEphemeralQuestList(ctx.getSource(), localPlayerName()))
                        .then(ClientCommandManager.argument("player", StringArgumentType.word())
                                .suggests((ctx, builder) -> suggestPlayers(builder))
                                .executes(ctx -> openEphemeralQuestList(
                                        ctx.getSource(), StringArgumentType.getString(ctx, "player")))))
                .then(ClientCommandManager.literal("diagnose")
                        .then(ClientCommandManager.argument("player", StringArgumentType.word())
                                .suggests((ctx, builder) -> suggestPlayers(builder))
                                .executes(ctx -> diagnoseEphemeralQuests(ctx.getSource(),
                                        StringArgumentType.getString(ctx, "player")))))
                .then(buildEphemeralQuestResetAction())
                .then(buildEphemeralQuestAction("reroll"))
                .then(buildEphemeralQuestAction("completed"));
    }

    private static int openEphemeralQuestList(FabricClientCommandSource src, String playerName) {
        if (!checkGlobalAdminPermission(src)) return 0;
        // This catches the empty name from localPlayerName as well as a null or whitespace-only
        // name.
        if (playerName == null || playerName.isBlank()) {
            src.sendError(class_2561.method_43470(adminTr(
                    "§c[Admin] Joueur introuvable.", "§c[Admin] Player unavailable.")));
            return 0;
        }
        EphemeralQuestAdminScreen.openDeferred(playerName);
        return 1;
    }

    /**
     * The diagnose command prints one summary line, then Safari metrics, then up to 8 recent
     * events, and finally the local tracker state when it applies. It returns 1 as soon as the
     * request is issued.
     */
    private static int diagnoseEphemeralQuests(FabricClientCommandSource src, String playerName) {
        if (!checkGlobalAdminPermission(src)) return 0;
        src.sendFeedback(class_2561.method_43470(adminTr(
                "§7[Quêtes] Diagnostic de §e" + playerName + "§7…",
                "§7[Quests] Diagnosing §e" + playerName + "§7…")));
        EphemeralQuestAdminApi.diagnose(playerName, response -> {
            // Missing or non-object sections are replaced with empty objects, so every lookup
            // below falls back to its default value instead of failing.
            JsonObject player = response.has("player") && response.get("player").isJsonObject()
                    ? response.getAsJsonObject("player") : new JsonObject();
            JsonObject session = response.has("session") && response.get("session").isJsonObject()
                    ? response.getAsJsonObject("session") : new JsonObject();
            JsonObject context = response.has("context") && response.get("context").isJsonObject()
                    ? response.getAsJsonObject("context") : new JsonObject();
            String name = player.has("username") ? player.get("username").getAsString() : playerName;
            boolean freshSession = session.has("fresh") && session.get("fresh").getAsBoolean();
            String activity = context.has("activity") ? context.get("activity").getAsString() : "";
            boolean freshContext = context.has("fresh") && context.get("fresh").getAsBoolean();
            int huntAssignments = response.has("safari_hunt_assignments")
                    && response.get("safari_hunt_assignments").isJsonArray()
                    ? response.getAsJsonArray("safari_hunt_assignments").size() : 0;
            src.sendFeedback(class_2561.method_43470("§5[VelneZa] §f" + name
                    + " §8— §7session=" + (freshSession ? "§avalide" : "§cinvalide/ancienne")
                    + " §7context=" + (freshContext ? "§a" : "§c") + (activity.isBlank() ? "aucun" : activity)
                    + " §7quêtes Safari Hunt=§e" + huntAssignments));
            // Metric rows without a "total" field show 0. Non-object rows are skipped.
            if (response.has("safari_metrics") && response.get("safari_metrics").isJsonArray()) {
                for (JsonElement value : response.getAsJsonArray("safari_metrics")) {
                    if (!value.isJsonObject()) continue;
                    JsonObject row = value.getAsJsonObject();
                    src.sendFeedback(class_2561.method_43470("§7• métrique §f" + jsonString(row, "metric_key")
                            + " §8= §e" + (row.has("total") ? row.get("total").getAsLong() : 0L)));
                }
            }
            if (response.has("recent_events") && response.get("recent_events").isJsonArray()) {
                int shown = 0;
                for (JsonElement value : response.getAsJsonArray("recent_events")) {
                    // At most 8 events are printed. The counter only increases for JSON objects,
                    // because the isJsonObject test short-circuits first, so non-object entries do
                    // not use up the quota. For example, with 12 object events, events 1–8 are
                    // shown and 9–12 are skipped, though the loop still walks to the end.
                    if (!value.isJsonObject() || shown++ >= 8) continue;
                    JsonObject row = value.getAsJsonObject();
                    String reason = jsonString(row, "reason");
                    src.sendFeedback(class_2561.method_43470("§8• §f" + jsonString(row, "event_type")
                            + " §7→ §b" + jsonString(row, "disposition")
                            + (reason.isBlank() ? "" : " §8(" + reason + ")")));
                }
            }
            class_310 client = class_310.method_1551();
            // The local tracker snapshot is added only when the diagnosed name matches the local
            // player, compared case-insensitively.
            if (client.field_1724 != null && name.equalsIgnoreCase(client.field_1724.method_5477().getString())) {
                JsonObject local = EphemeralActivityTracker.diagnosticSnapshot();
                src.sendFeedback(class_2561.method_43470("§7• client local : attente=§e"
                        + local.get("pending_events").getAsInt() + " §7dernier=§f"
                        + jsonString(local, "last_delivery_disposition")
                        + (jsonString(local, "last_delivery_reason").isBlank()
                        ? "" : " §8(" + jsonString(local, "last_delivery_reason") + ")")));
            }
        }, error -> src.sendError(class_2561.method_43470(adminTr(
                "§c[Quêtes] Diagnostic impossible : " + error,
                "§c[Quests] Diagnostics failed: " + error))));
        return 1;
    }

    /**
     * Returns the local player's name, or "" when no player is loaded.
     */
    private static String localPlayerName() {
        class_310 client = class_310.method_1551();
        return client.field_1724 == null ? "" : client.field_1724.method_5477().getString();
    }

    private static LiteralArgumentBuilder<FabricClientCommandSource> buildEphemeralQuestResetAction() {
        // The literal "all" is not an integer, so "reset all <player>" and "reset <slot> <player>"
        // never compete for the same input.
        return ClientCommandManager.literal("reset")
                .then(ClientCommandManager.literal("all")
                        .then(ClientCommandManager.argument("player", StringArgumentType.word())
                                .suggests((ctx, builder) -> suggestPlayers(builder))
                                .executes(ctx -> {
                                    if (!checkGlobalAdminPermission(ctx.getSource())) return 0;
                                    String playerName = StringArgumentType.getString(ctx, "player");
                                    executeEphemeralQuestResetAll(ctx.getSource(), playerName);
                                    return 1;
                                })))
                .then(ClientCommandManager.argument("slot", IntegerArgumentType.integer(1, 8))
                        .then(ClientCommandManager.argument("player", StringArgumentType.word())
                                .suggests((ctx, builder) -> suggestPlayers(builder))
                                .executes(ctx -> {
                                    if (!checkGlobalAdminPermission(ctx.getSource())) return 0;
                                    int slot = IntegerArgumentType.getInteger(ctx, "slot");
                                    // Resetting a single slot goes through the same mutateSlot
                                    // call as the other slot actions, with "reset" passed as the
                                    // action.
                                    executeEphemeralQuestAction(ctx.getSource(), StringArgumentType.getString(ctx, "player"), slot, "reset");
                                    return 1;
                                })));
    }

    /**
     * The literal name is passed unchanged as the action string, so each subcommand's name is
     * exactly the action sent to mutateSlot.
     */
    private static LiteralArgumentBuilder<FabricClientCommandSource> buildEphemeralQuestAction(String action) {
        return ClientCommandManager.literal(action)
                .then(ClientCommandManager.argument("slot", IntegerArgumentType.integer(1, 8))
                        .then(ClientCommandManager.argument("player", StringArgumentType.word())
                                .suggests((ctx, builder) -> suggestPlayers(builder))
                                .executes(ctx -> {
                                    if (!checkGlobalAdminPermission(ctx.getSource())) return 0;
                                    int slot = IntegerArgumentType.getInteger(ctx, "slot");
                                    String playerName = StringArgumentType.getString(ctx, "player");
                                    executeEphemeralQuestAction(ctx.getSource(), playerName, slot, action);
                                    return 1;
                                })));
    }

    /**
     * The progress line is sent before the request. Success and failure are reported later through
     * the callbacks.
     */
    private static void executeEphemeralQuestAction(FabricClientCommandSource src, String playerName, int slot, String action) {
        src.sendFeedback(class_2561.method_43470(adminTr(
                "§7[Admin] Modification de la quête éphémère §b#" + slot + "§7 de §e" + playerName + "§7…",
                "§7[Admin] Updating ephemeral quest §b#" + slot + "§7 for §e" + playerName + "§7…")));
        EphemeralQuestAdminApi.mutateSlot(playerName, slot, action,
                response -> src.sendFeedback(class_2561.method_43470(adminTr(
                        "§a[Admin] Quête #" + slot + " mise à jour pour " + playerName + ".",
                        "§a[Admin] Quest #" + slot + " updated for " + playerName + "."))),
                error -> src.sendError(class_2561.method_43470(adminTr(
                        "§c[Admin] Échec : " + error, "§c[Admin] Failed: " + error))));
    }

    /**
     * Resets every ephemeral quest slot of the player. The response reports how many were reset
     * and how many were kept because they were already claimed.
     */
    private static void executeEphemeralQuestResetAll(FabricClientCommandSource src, String playerName) {
        src.sendFeedback(class_2561.method_43470(adminTr(
                "§7[Admin] Réinitialisation sécurisée des quêtes éphémères de §e" + playerName + "§7…",
                "§7[Admin] Safely resetting §e" + playerName + "§7's ephemeral quests…")));
        EphemeralQuestAdminApi.resetAll(playerName,
                response -> {
                    // Missing counts default to 0. The "already claimed" suffix appears only when
                    // at least one quest was skipped.
                    int resetCount = response.has("reset_count") ? response.get("reset_count").getAsInt() : 0;
                    int claimedCount = response.has("skipped_claimed")
                            ? response.get("skipped_claimed").getAsInt() : 0;
                    src.sendFeedback(class_2561.method_43470(adminTr(
                            "§a[Admin] " + resetCount + " quête(s) réinitialisée(s) pour " + playerName
                                    + (claimedCount > 0
                                    ? " §7(" + claimedCount + " déjà réclamée(s), conservée(s))" : ""),
                            "§a[Admin] Reset " + resetCount + " quest(s) for " + playerName
                                    + (claimedCount > 0
                                    ? " §7(" + claimedCount + " already claimed, preserved)" : ""))));
                },
                error -> src.sendError(class_2561.method_43470(adminTr(
                        "§c[Admin] Échec : " + error, "§c[Admin] Failed: " + error))));
    }

    // ─── Admin cosmetics ──────────────────────────────────────────────────────

    private static int openCosmeticsAdminMenu(FabricClientCommandSource src) {
        if (!checkGlobalAdminPermission(src)) return 0;
        AdminCosmeticScreen.openDeferred();
        return 1;
    }

    /**
     * Unlocks a cosmetic for a player. It resolves the UUID first, waits for the cosmetic catalog,
     * and then sends the unlock request.
     */
    private static void executeDressingGive(FabricClientCommandSource src, String targetPlayersName, String itemIdInput) {
        class_310 mc = class_310.method_1551();
        // Without a local player, this method returns without sending any feedback.
        if (mc.field_1724 == null) return;

        String uuid = resolvePlayerUuid(mc, targetPlayersName);
        // A null UUID means the name could not be resolved, and nothing is requested in that case.
        if (uuid == null) {
            src.sendFeedback(class_2561.method_43470("§8[§cVelneza§8] §cJoueur introuvable en ligne : " + targetPlayersName));
            return;
        }

        AdminCatalogCache.get(AdminCatalogCache.Kind.COSMETIC).thenAccept(items -> {
            // The item ID is resolved only after the cosmetic catalog future completes, so the
            // lookup always runs after that fetch has finished.
            String finalItemId = resolveDressingItemId(itemIdInput);
            // CompletableFuture callbacks may run off the client thread, so chat feedback is
            // queued onto the Minecraft client thread through execute instead of being sent from
            // the callback.
            mc.execute(() -> {
                src.sendFeedback(class_2561.method_43470(adminTr("§7[Admin] Déblocage du cosmétique §b" + finalItemId + "§7 pour §e" + targetPlayersName + "§7...", "§7[Admin] Unlocking cosmetic §b" + finalItemId + "§7 for §e" + targetPlayersName + "§7...")));
            });

            DressingApiClient.getInstance().unlockItem(uuid, targetPlayersName, finalItemId).thenAccept(ok -> {
                // The unlock result is also handed back to the client thread before touching chat.
                // The failure branch is only reached when ok is false.
                mc.execute(() -> {
                    if (ok) {
                        src.sendFeedback(class_2561.method_43470(adminTr("§8[§cVelneza§8] §aCosmétique §b" + finalItemId + "§a débloqué pour §e" + targetPlayersName + "§a.", "§8[§cVelneza§8] §aCosmetic §b" + finalItemId + "§a unlocked for §e" + targetPlayersName + "§a.")));
                    } else {
                        src.sendFeedback(class_2561.method_43470(adminTr("§8[§cVelneza§8] §cÉchec du déblocage. Vérifiez l'ID : " + finalItemId, "§8[§cVelneza§8] §cUnlock failed. Check ID: " + finalItemId)));
                    }
                });
            });
        });
    }

    private static void executeDressingGiveAll(FabricClientCommandSource source, String targetName) {
        net.minecraft.class_310 mc = net.minecraft.class_310.method_1551();
        if (mc.field_1724 == null) return;

        String targetUuid = resolvePlayerUuid(mc, targetName);
        if (targetUuid == null) {
            source.sendFeedback(net.minecraft.class_2561.method_43470(adminTr(
                    "§8[§cVelneza§8] §cJoueur introuvable en ligne : " + targetName,
                    "§8[§cVelneza§8] §cOnline player not found: " + targetName)));
            return;
        }

        source.sendFeedback(net.minecraft.class_2561.method_43470(adminTr(
                "§7[Admin] Déblocage de tout le Dressing pour §e" + targetName + "§7...",
                "§7[Admin] Unlocking the full Dressing for §e" + targetName + "§7...")));

        // The result is handled through mc.execute. The cosmetic catalog cache is invalidated only
        // on success.
        DressingApiClient.getInstance().unlockAllItems(targetUuid, targetName).thenAccept(result -> mc.execute(() -> {
            if (!result.success()) {
                source.sendFeedback(net.minecraft.class_2561.method_43470(adminTr(
                        "§c[Admin] Échec du give-all Dressing.",
                        "§c[Admin] Dressing give-all failed.")));
                return;
            }
            AdminCatalogCache.invalidate(AdminCatalogCache.Kind.COSMETIC);
            source.sendFeedback(net.minecraft.class_2561.method_43470(adminTr(
                    "§a[Admin] Dressing donné à §e" + targetName + "§a : §b" + result.added()
                            + "§a ajoutés, §7" + result.alreadyOwned() + " déjà possédés, " + result.total() + " au total.",
                    "§a[Admin] Dressing granted to §e" + targetName + "§a: §b" + result.added()
                            + "§a added, §7" + result.alreadyOwned() + " already owned, " + result.total() + " total.")));
        }));
    }

    private static void executeGiveAllMusicChips(FabricClientCommandSource source, String targetName, String targetUuid) {
        source.sendFeedback(net.minecraft.class_2561.method_43470("§7[Admin] Distribution de toutes les Music Chips pour " + targetName + "..."));
        ItemBackendClient.get().giveAllMusicChips(targetUuid, success -> {
            net.minecraft.class_310.method_1551().execute(() -> {
                if (success) {
                    source.sendFeedback(net.minecraft.class_2561.method_43470("§8[§cVelneza§8] §aToutes les musiques existantes ont été données à " + targetName + " !"));
                } else {
                    source.sendFeedback(net.minecraft.class_2561.method_43470("§8[§cVelneza§8] §cÉchec du don des musiques pour " + targetName + "."));
                }
            });
        });
    }

    private static void executeItemGive(FabricClientCommandSource source, String targetName, String itemId, int quantity) {
        net.minecraft.class_310 mc = net.minecraft.class_310.method_1551();
        if (mc.field_1724 == null) return;

        String targetUuid = resolvePlayerUuid(mc, targetName);

        if (targetUuid == null) {
            source.sendFeedback(net.minecraft.class_2561.method_43470("§8[§cVelneza§8] §cJoueur introuvable en ligne : " + targetName));
            return;
        }

        // The item id is resolved only after the BACKPACK_ITEM catalog future completes. If that
        // future fails, this callback never runs and no feedback is sent.
        AdminCatalogCache.get(AdminCatalogCache.Kind.BACKPACK_ITEM).thenAccept(items -> {
            String resolvedItemId = resolveBackpackItemId(itemId);
            mc.execute(() -> source.sendFeedback(net.minecraft.class_2561.method_43470(adminTr(
                    "§7[Admin] Don de l'item §b" + resolvedItemId + "§7 (qté : "
                            + quantity + ") pour §e" + targetName + "§7...",
                    "§7[Admin] Giving item §b" + resolvedItemId + "§7 (qty: " + quantity
                            + ") to §e" + targetName + "§7..."))));
            ItemBackendClient.get().giveBackpackItem(targetUuid, resolvedItemId, quantity, null, success -> {
                mc.execute(() -> {
                    source.sendFeedback(net.minecraft.class_2561.method_43470(success
                            ? adminTr("§8[§cVelneza§8] §aDon confirmé par le backend.",
                            "§8[§cVelneza§8] §aGift confirmed by backend.")
                            : adminTr("§8[§cVelneza§8] §cÉchec du don de l'item " + resolvedItemId + ".",
                            "§8[§cVelneza§8] §cFailed to give item " + resolvedItemId + ".")));
                });
            });
        });
    }

    private static String adminTr(String fr, String en) {
        // English text is chosen only when LanguageUtil reports English. Otherwise the French text
        // is used.
        return net.velneza.util.LanguageUtil.isEnglish() ? en : fr;
    }

    private static void executeDressingGrantXp(FabricClientCommandSource source, String targetName, int xp, String type, String domain) {
        net.minecraft.class_310 mc = net.minecraft.class_310.method_1551();
        if (mc.field_1724 == null) return;

        String targetUuid = resolvePlayerUuid(mc, targetName);

        if (targetUuid == null) {
            source.sendFeedback(net.minecraft.class_2561.method_43470("§8[§cVelneza§8] §cJoueur introuvable en ligne : " + targetName));
            return;
        }

        // Only the exact value "global" is labelled as global XP. Any other type is labelled as
        // expertise for the given domain.
        String label = "global".equals(type) ? "XP Global" : "XP Expertise (" + domain + ")";
        source.sendFeedback(net.minecraft.class_2561.method_43470("§7[Admin] Ajout de §a" + xp + "§7 " + label + " pour §e" + targetName + "§7..."));

        DressingApiClient.getInstance().grantXp(targetUuid, targetName, xp, type, domain).thenAccept(response -> {
            mc.execute(() -> {
                // A null response means the grant failed. The phone data is force-synced only
                // after a grant succeeds.
                if (response != null) {
                    source.sendFeedback(net.minecraft.class_2561.method_43470("§8[§cVelneza§8] §a" + xp + " "  + label + " accordé à §e" + targetName + "§a."));
                    PhoneDataManager.forceSync();
                } else {
                    source.sendFeedback(net.minecraft.class_2561.method_43470("§8[§cVelneza§8] §cÉchec de l'attribution d'XP. Vérifiez l'expertise."));
                }
            });
        });
    }

    private static final java.util.LinkedHashMap<String, String> PARCOURS_NAME_CACHE = new java.util.LinkedHashMap<>();
    private static long lastParcoursSuggestFetch = 0L;
    private static volatile boolean parcoursSuggestFetching = false;

    // Fetches the parcours list in the background so tab-completion suggests real parcours
    // names. Results are cached and, once filled, refreshed at most every 30 s; a failed or
    // empty fetch silently keeps the previous cache, since completion must never throw.
    private static void refreshParcoursSuggestions() {
        // The 30 s window is stamped before the request goes out, so a failed fetch still waits 30
        // s when the cache holds names. While the cache is empty, every call retries unless a
        // fetch is already running.
        long now = System.currentTimeMillis();
        if (parcoursSuggestFetching) return;
        boolean empty;
        synchronized (PARCOURS_NAME_CACHE) { empty = PARCOURS_NAME_CACHE.isEmpty(); }
        // With names cached, a fetch at t=0 blocks refreshes at t=20 s and allows one at t=31 s.
        if (!empty && now - lastParcoursSuggestFetch < 30_000) return;
        parcoursSuggestFetching = true;
        lastParcoursSuggestFetch = now;
        try {
            BackendApi.listParcours(list -> {
                try {
                    // A null or empty list returns early, and the finally block still clears the
                    // in-flight flag. The old names stay in place.
                    if (list == null || list.isEmpty()) return;
                    java.util.LinkedHashMap<String, String> fresh = new java.util.LinkedHashMap<>();
                    for (com.google.gson.JsonObject p : list) {
                        // Entries without a usable name are skipped. Names are trimmed, so " Foo "
                        // and "Foo" share one key and the later entry's display wins.
                        if (p == null || !p.has("name") || p.get("name").isJsonNull()) continue;
                        String name = p.get("name").getAsString().trim();
                        if (name.isEmpty()) continue;
                        String display;
                        // If the display name cannot be derived, the raw name is used instead, so
                        // one bad entry does not drop the whole list.
                        try { display = ParcoursCommands.getParcoursDisplayName(p); }
                        catch (Exception e) { display = name; }
                        fresh.put(name, display);
                    }
                    // The cache is replaced only by a non-empty result. Clearing and refilling
                    // under the lock means readers never see a half-filled map.
                    if (!fresh.isEmpty()) {
                        synchronized (PARCOURS_NAME_CACHE) {
                            PARCOURS_NAME_CACHE.clear();
                            PARCOURS_NAME_CACHE.putAll(fresh);
                        }
                    }
                } catch (Exception ignored) {
                } finally {
                    // The flag must be cleared on every path, or later calls would return early at
                    // the in-flight check forever.
                    parcoursSuggestFetching = false;
                }
            });
        } catch (Exception ignored) {
            // This covers listParcours throwing before its callback runs, where the finally block
            // above never executes.
            parcoursSuggestFetching = false;
        }
    }

    // Suggests cached parcours names whose start matches the typed text case-insensitively.
    // The tooltip shows the display name when it differs from the name.
    private static java.util.concurrent.CompletableFuture<Suggestions> suggestParcoursNames(SuggestionsBuilder builder) {
        // The refresh runs in the background, so the first completion after startup can be empty.
        // Names appear on a later keystroke.
        refreshParcoursSuggestions();
        java.util.List<String> names;
        // A snapshot of the keys lets the loop run without holding the lock while the background
        // fetch may swap the cache.
        synchronized (PARCOURS_NAME_CACHE) { names = new java.util.ArrayList<>(PARCOURS_NAME_CACHE.keySet()); }
        String remaining = builder.getRemaining().toLowerCase(java.util.Locale.ROOT);
        for (String name : names) {
            if (!name.toLowerCase(java.util.Locale.ROOT).startsWith(remaining)) continue;
            String display = PARCOURS_NAME_CACHE.get(name);
            // The cache may have been replaced since the snapshot, so a name can have no display
            // entry. It then gets a plain suggestion.
            if (display != null && !display.equalsIgnoreCase(name)) {
                builder.suggest(name, net.minecraft.class_2561.method_43470(display));
            } else {
                builder.suggest(name);
            }
        }
        return builder.buildFuture();
    }

    private static final java.util.LinkedHashSet<String> KEY_CATEGORY_SUGGESTIONS = new java.util.LinkedHashSet<>(
            java.util.List.of("default", "Trainers_Sprites", "Special", "Battles_Music")
    );
    /**
     * Stamped only on the no-crates path, so the crate fetch runs at most once per 60 s while no
     * crates are cached.
     */
    private static long lastKeyCategoryFetch = 0L;

    /**
     * The set only grows. The four defaults always come first, and crate categories are added
     * trimmed and de-duplicated in first-seen order.
     */
    private static java.util.Collection<String> getKeyCategorySuggestions() {
        if (net.velneza.pokevent.PokeventCrateCache.hasCachedCrates()) {
            java.util.List<net.velneza.network.BackendSync.CrateInfo> cached = net.velneza.pokevent.PokeventCrateCache.getCachedCrates();
            synchronized (KEY_CATEGORY_SUGGESTIONS) {
                for (net.velneza.network.BackendSync.CrateInfo c : cached) {
                    if (c != null && c.category != null && !c.category.trim().isEmpty()) {
                        KEY_CATEGORY_SUGGESTIONS.add(c.category.trim());
                    }
                }
            }
        } else {
            long now = System.currentTimeMillis();
            if (now - lastKeyCategoryFetch > 60_000) {
                lastKeyCategoryFetch = now;
                // Categories from this fetch show up on a later call. Errors are ignored, and the
                // next attempt comes after 60 s.
                net.velneza.pokevent.PokeventCrateCache.fetchActiveCrates(false, crates -> {
                    synchronized (KEY_CATEGORY_SUGGESTIONS) {
                        for (net.velneza.network.BackendSync.CrateInfo c : crates) {
                            if (c != null && c.category != null && !c.category.trim().isEmpty()) {
                                KEY_CATEGORY_SUGGESTIONS.add(c.category.trim());
                            }
                        }
                    }
                }, err -> {});
            }
        }
        java.util.ArrayList<String> list;
        // A copy is returned so callers never iterate the shared set while a callback is adding to
        // it.
        synchronized (KEY_CATEGORY_SUGGESTIONS) { list = new java.util.ArrayList<>(KEY_CATEGORY_SUGGESTIONS); }
        return list;
    }


    private static void executeGiveKey(FabricClientCommandSource source, String targetName, int quantity, String category) {
        net.minecraft.class_310 mc = net.minecraft.class_310.method_1551();
        // A blank or "default" category in any case sends a null category and adds no label to the
        // messages.
        boolean hasCat = category != null && !category.trim().isEmpty() && !"default".equalsIgnoreCase(category.trim());
        String catLabel = hasCat ? " [" + category.trim() + "]" : "";
        source.sendFeedback(net.minecraft.class_2561.method_43470("§7[Admin] Attribution de §6" + quantity + " jetons/clés" + catLabel + "§7 pour §e" + targetName + "§7..."));

        net.velneza.network.BackendSync.giveTokensAsync(targetName, quantity, hasCat ? category.trim() : null, success -> {
            mc.execute(() -> {
                source.sendFeedback(net.minecraft.class_2561.method_43470("§8[§cVelneza§8] §aAttribution réussie ! §e" + targetName + "§a a reçu ses jetons/clés" + catLabel + "§a."));
            });
        }, err -> {
            mc.execute(() -> {
                source.sendFeedback(net.minecraft.class_2561.method_43470("§8[§cVelneza§8] §cÉchec : " + err));
            });
        });
    }

    // ========== HELPERS - CASE REWARDS ADMIN ==========

    private static void executePendingClaims(FabricClientCommandSource source, String playerFilter) {
        net.minecraft.class_310 mc = net.minecraft.class_310.method_1551();
        source.sendFeedback(net.minecraft.class_2561.method_43470(
                "§7[Admin] Chargement des lots en attente de remise..."));

        net.velneza.network.BackendSync.fetchPendingClaimsAsync(playerFilter,
                payload -> mc.execute(() -> {
                    try {
                        // Missing fields fall back to 0, empty arrays, "?" or ID -1, so a partial
                        // payload still prints.
                        int total = payload.has("total_items") ? payload.get("total_items").getAsInt() : 0;
                        int requested = payload.has("requested_items") ? payload.get("requested_items").getAsInt() : 0;
                        com.google.gson.JsonArray players = payload.has("players")
                                && payload.get("players").isJsonArray()
                                ? payload.getAsJsonArray("players") : new com.google.gson.JsonArray();
                        if (players.isEmpty()) {
                            source.sendFeedback(net.minecraft.class_2561.method_43470(
                                    "§8[§6Caisses§8] §aAucun lot en attente de remise."));
                            return;
                        }
                        source.sendFeedback(net.minecraft.class_2561.method_43470(
                                "§6§l── Lots en attente de remise (" + total + ", dont "
                                        + requested + " demandé" + (requested > 1 ? "s" : "") + ") ──"));
                        for (com.google.gson.JsonElement pel : players) {
                            if (!pel.isJsonObject()) continue;
                            com.google.gson.JsonObject p = pel.getAsJsonObject();
                            String username = p.has("username") ? p.get("username").getAsString() : "?";
                            com.google.gson.JsonArray items = p.has("items")
                                    && p.get("items").isJsonArray()
                                    ? p.getAsJsonArray("items") : new com.google.gson.JsonArray();
                            source.sendFeedback(net.minecraft.class_2561.method_43470(
                                    "§e• §f" + username + " §7— " + items.size() + " lot"
                                            + (items.size() > 1 ? "s" : "")));
                            for (com.google.gson.JsonElement iel : items) {
                                if (!iel.isJsonObject()) continue;
                                com.google.gson.JsonObject it = iel.getAsJsonObject();
                                String name = it.has("name") ? it.get("name").getAsString() : "?";
                                String crate = it.has("crate") ? it.get("crate").getAsString() : "?";
                                int id = it.has("id") ? it.get("id").getAsInt() : -1;
                                int ageH = it.has("age_hours") ? it.get("age_hours").getAsInt() : 0;
                                boolean asked = it.has("requested") && it.get("requested").getAsBoolean();
                                int count = it.has("request_count") ? it.get("request_count").getAsInt() : 0;
                                // Ages of 24 h and over are shown in whole days, rounded down: 50
                                // h gives "2 j", 23 h gives "23 h".
                                String age = ageH >= 24 ? (ageH / 24) + " j" : ageH + " h";
                                // The reminder count is shown only above 1, that is, only when the
                                // request was repeated.
                                String state = asked
                                        ? "§adem. il y a " + age + (count > 1 ? " §c(" + count + " relances)" : "")
                                        : "§8gagné, pas encore demandé (" + age + ")";
                                source.sendFeedback(net.minecraft.class_2561.method_43470(
                                        "    §f" + name + " §7[" + crate + "] §7— " + state + " §8(ID " + id + ")"));
                            }
                        }
                        source.sendFeedback(net.minecraft.class_2561.method_43470(
                                "§7Remettre puis valider avec §f/velneza admin cases-resolve §7ou depuis le menu admin."));
                    } catch (Exception e) {
                        // Malformed JSON, such as a non-numeric age_hours, ends the listing with
                        // this one message and does not escape the executor task.
                        source.sendFeedback(net.minecraft.class_2561.method_43470("§cErreur d'affichage : " + e.getMessage()));
                    }
                }),
                err -> mc.execute(() -> source.sendFeedback(net.minecraft.class_2561.method_43470("§8[§cVelneza§8] §cÉchec : " + err))));
    }

    private static void executeCasesClearOrClaimAll(FabricClientCommandSource source, String targetName, String action) {
        net.minecraft.class_310 mc = net.minecraft.class_310.method_1551();
        // Any action other than "clear-all" is labelled as validation. The action string itself is
        // passed through unchanged.
        String actionLabel = "clear-all".equals(action) ? "réinitialisation" : "validation en obtenue";
        source.sendFeedback(net.minecraft.class_2561.method_43470(
                "§7[Admin] Lancement de la " + actionLabel + " des caisses Pokévent de §e" + targetName + "§7..."));

        net.velneza.network.BackendSync.clearOrClaimAllCasesAsync(targetName, action, success -> {
            mc.execute(() -> {
                source.sendFeedback(net.minecraft.class_2561.method_43470(
                        "§8[§cVelneza§8] §aOpération de " + actionLabel + " effectuée avec succès pour §e" + targetName + "§a."));
            });
        }, err -> {
            mc.execute(() -> {
                source.sendFeedback(net.minecraft.class_2561.method_43470("§8[§cVelneza§8] §cÉchec : " + err));
            });
        });
    }

    private static void executeResolveAllClaims(FabricClientCommandSource source, String username) {
        net.minecraft.class_310 mc = net.minecraft.class_310.method_1551();
        source.sendFeedback(net.minecraft.class_2561.method_43470("§8[§6Caisses Admin§8] §eValidation de tous les lots pour " + username + "..."));

        net.velneza.network.BackendSync.resolveAllClaimsAsync(username, count -> {
            mc.execute(() -> {
                // Tracking stops only when it follows this same player, compared
                // case-insensitively. Tracking of another player is kept.
                if (net.velneza.client.admin.AdminCaseClaimTracker.isTracking() && 
                    net.velneza.client.admin.AdminCaseClaimTracker.getTargetPlayer().equalsIgnoreCase(username)) {
                    net.velneza.client.admin.AdminCaseClaimTracker.stopTracking();
                }
                if (mc.field_1724 != null) {
                    mc.field_1724.method_5783(net.minecraft.class_3417.field_15195, 1.0f, 1.0f);
                }
                
                source.sendFeedback(net.minecraft.class_2561.method_43470("§8[§6Caisses Admin§8] §aSuccès ! §f" + count + " §alot(s) de §e" + username + " §aont été marqués comme remis et supprimés."));
            });
        }, err -> {
            mc.execute(() -> {
                source.sendFeedback(net.minecraft.class_2561.method_43470("§8[§cCaisses Admin§8] §cÉchec : " + err));
            });
        });
    }


    // ========== HELPERS ==========

    private static String resolvePlayerUuid(net.minecraft.class_310 mc, String name) {
        // Names are matched case-insensitively against the entries of method_2880(), and the first
        // match wins. The UUID is returned lowercase without hyphens, 32 hex characters. It is
        // null when mc.method_1562() is null or no entry matches.
        if (mc.method_1562() == null) return null;
        return mc.method_1562().method_2880().stream()
                .filter(e -> e.method_2966().getName().equalsIgnoreCase(name))
                .map(e -> e.method_2966().getId().toString().replace("-", "").toLowerCase())
                .findFirst().orElse(null);
    }

    private static java.util.concurrent.CompletableFuture<com.mojang.brigadier.suggestion.Suggestions> suggestPlayers(com.mojang.brigadier.suggestion.SuggestionsBuilder builder) {
        net.minecraft.class_310 mc = net.minecraft.class_310.method_1551();
        if (mc.method_1562() != null) {
            // Offers every name from method_2880(). The list is empty when mc.method_1562() is
            // null.
            return net.minecraft.class_2172.method_9264(mc.method_1562().method_2880().stream().map(entry -> entry.method_2966().getName()), builder);
        }
        return builder.buildFuture();
    }

    private static java.util.concurrent.CompletableFuture<com.mojang.brigadier.suggestion.Suggestions> suggestPermitTypes(com.mojang.brigadier.suggestion.SuggestionsBuilder builder) {
        return net.minecraft.class_2172.method_9265(java.util.List.of("CREATION", "FEATURE", "CINEMATIC", "AUDIO", "PUZZLE", "CREATION-UNLIMITED", "ARENA-UNLIMITED", "STRUCTURE-UNLIMITED", "FEATURE-UNLIMITED", "NPC-UNLIMITED", "WO-UNLIMITED", "CINEMATIC-UNLIMITED", "AUDIO-UNLIMITED", "PUZZLE-UNLIMITED"), builder);
    }



    private static void sendAdminAction(FabricClientCommandSource source, String endpoint, com.google.gson.JsonObject extraData) {
        net.minecraft.class_310 mc = net.minecraft.class_310.method_1551();
        if (mc.field_1724 == null) return;

        // This is a top-level copy of the keys, so adding or removing keys on one object does not
        // affect the other. The value elements themselves are shared.
        com.google.gson.JsonObject checkData = new com.google.gson.JsonObject();
        for (String key : extraData.keySet()) {
            checkData.add(key, extraData.get(key));
        }

        net.minecraft.class_310 mcThread = net.minecraft.class_310.method_1551();
        net.velneza.pokevent.PokeventCrypto.sendSignedAdminRequest(
                endpoint, checkData, extraData,
                response -> mcThread.execute(() -> {
                    source.sendFeedback(net.minecraft.class_2561.method_43470("§8[§cVelneza§8] §2Action administrative exécutée avec succès !"));
                }),
                errorMsg -> mcThread.execute(() -> {
                    source.sendFeedback(net.minecraft.class_2561.method_43470("§8[§cVelneza§8] §cErreur Backend: " + errorMsg));
                })

        );
    }



    private static void executeGlobalBan(FabricClientCommandSource source, String targetPlayer) {
        com.google.gson.JsonObject payload = new com.google.gson.JsonObject();
        payload.addProperty("targetUsername", targetPlayer);
        // The action is logged right after the request is sent, before any backend reply. It is
        // logged even when sendAdminAction returns early.
        sendAdminAction(source, "/api/pokevent/admin/global-ban", payload);
        net.velneza.pokevent.PokeventCommands.logAdminAction("Globally banned player: " + targetPlayer);
    }

    private static void executeGlobalUnban(FabricClientCommandSource source, String targetPlayer) {
        com.google.gson.JsonObject payload = new com.google.gson.JsonObject();
        payload.addProperty("targetUsername", targetPlayer);
        // As with the ban, the unban is logged whatever the backend answers.
        sendAdminAction(source, "/api/pokevent/admin/global-unban", payload);
        net.velneza.pokevent.PokeventCommands.logAdminAction("Globally unbanned player: " + targetPlayer);
    }

	/**
	 * Read-only query with an empty signed body. A missing or JSON-null "list" is shown as an
	 * empty list and not treated as an error.
	 */
	private static void executeGlobalBanList(FabricClientCommandSource source) {

        JsonObject checkData = new JsonObject();
        class_310 mcThread = class_310.method_1551();
        PokeventCrypto.sendSignedAdminRequest("/api/pokevent/admin/global-ban-list", checkData, null, response -> {
        	try {
        		JsonObject resObj = VelneZaCommands.parseSafe(response.body());
        		if(resObj != null) {
                    final JsonArray list = resObj.has("list") && !resObj.get("list").isJsonNull() ? resObj.getAsJsonArray("list") : new JsonArray();
        			// Feedback is handed to mcThread.execute and not sent from the response
        			// callback.
        			mcThread.execute(() -> {

		                source.sendFeedback(class_2561.method_43470("§8[§cVelneza§8] §e§lVelneZa - Joueurs Bannis Globalement :"));
                        if (list.size() == 0) {
                            source.sendFeedback(class_2561.method_43470("§7- Aucun joueur banni globalement."));
                        } else {
                            for (int i = 0; i < list.size(); i++) {
                                source.sendFeedback(class_2561.method_43470("§7- §c" + list.get(i).getAsString()));
                            }
                        }
        			});
        		} else {
        			mcThread.execute(() -> source.sendFeedback(class_2561.method_43470("§8[§cVelneza§8] §cÉchec de la récupération : Réponse vide")));
        		}
        	} catch(Exception e) {
        		mcThread.execute(() -> source.sendFeedback(class_2561.method_43470("§8[§cVelneza§8] §cErreur Réponse : " + e.getMessage())));
        	}
        }, errorMsg -> mcThread.execute(() -> source.sendFeedback(class_2561.method_43470("§8[§cVelneza§8] §cÉchec de la récupération : " + errorMsg))));
    }

    private static void executeGlobalWhitelistSwitch(FabricClientCommandSource source) {

        JsonObject checkData = new JsonObject();
        class_310 mcThread = class_310.method_1551();
        PokeventCrypto.sendSignedAdminRequest("/api/pokevent/admin/global-whitelist-switch", checkData, null, response -> {
        	try {
        		JsonObject resObj = VelneZaCommands.parseSafe(response.body());
        		// A reply without "active" is reported as an empty response, and nothing is logged
        		// in that case.
        		if(resObj != null && resObj.has("active")) {
        			boolean active = resObj.get("active").getAsBoolean();
        			mcThread.execute(() -> source.sendFeedback(class_2561.method_43470("§8[§cVelneza§8] §2Whitelist globale configurée sur : §e" + (active ? "§a§lACTIVÉE" : "§c§lDÉSACTIVÉE"))));
        			// Logged only after the backend has returned the new state, which is the value
        			// shown to the user.
        			PokeventCommands.logAdminAction("Toggled global whitelist to: " + active);
        		} else {
        			mcThread.execute(() -> source.sendFeedback(class_2561.method_43470("§8[§cVelneza§8] §cÉchec du basculement : Réponse vide")));
        		}
        	} catch(Exception e) {
        		mcThread.execute(() -> source.sendFeedback(class_2561.method_43470("§8[§cVelneza§8] §cErreur Réponse : " + e.getMessage())));
        	}
        }, errorMsg -> mcThread.execute(() -> source.sendFeedback(class_2561.method_43470("§8[§cVelneza§8] §cÉchec du basculement : " + errorMsg))));
    }

    private static void executeGlobalWhitelistAdd(FabricClientCommandSource source, String targetPlayer) {

        JsonObject payload = new JsonObject();
        payload.addProperty("targetUsername", targetPlayer);
        sendAdminAction(source, "/api/pokevent/admin/global-whitelist-add", payload);
        // The log entry is written as soon as the request is sent, before any reply arrives, so it
        // does not depend on the outcome.
        PokeventCommands.logAdminAction("Added player to global whitelist: " + targetPlayer);
    }

    private static void executeGlobalWhitelistRemove(FabricClientCommandSource source, String targetPlayer) {

        JsonObject payload = new JsonObject();
        payload.addProperty("targetUsername", targetPlayer);
        sendAdminAction(source, "/api/pokevent/admin/global-whitelist-remove", payload);
        PokeventCommands.logAdminAction("Removed player from global whitelist: " + targetPlayer);
    }

    private static void executeLogin(FabricClientCommandSource source, String password) {

        class_310 mc = class_310.method_1551();
        if (mc.field_1724 == null) return;

        // In singleplayer, only a local backend may be used
        if (mc.method_1542()) {
            String checkUrl = VelneZaConfig.getResolvedBackendUrl();
            // A null or empty URL is replaced by the default before the check. The default
            // contains none of the local markers, so singleplayer login is refused.
            if (checkUrl == null || checkUrl.isEmpty()) checkUrl = "https://api.backend.example";
            boolean isLocal = checkUrl.contains("localhost") || checkUrl.contains("127.0.0.1") || checkUrl.contains("192.168.") || checkUrl.contains("10.") || checkUrl.contains("172.");
            if (!isLocal) {
                source.sendFeedback(class_2561.method_43470("§8[§cVelneza§8] §cErreur : Impossible de se connecter à un serveur de production distant en mode solo. Configurez backendUrl sur localhost dans les options du mod."));
                return;
            }
        }

        JsonObject checkData = new JsonObject();
        checkData.addProperty("password", password);
        class_310 mcThread = class_310.method_1551();
        PokeventCrypto.sendSignedAdminRequest("/api/pokevent/admin/login", checkData, checkData, response -> {
            // Stays null if parsing throws before the assignment. The permission step below then
            // receives null and falls back to a full sync.
            JsonObject loginResponse = null;
        	try {
        		JsonObject resObj = VelneZaCommands.parseSafe(response.body());
        		loginResponse = resObj;
        		if (resObj != null && resObj.has("adminToken") && !resObj.get("adminToken").isJsonNull()) {
                    String receivedToken = resObj.get("adminToken").getAsString();
                    // The saved token is replaced only by a non-empty value. A missing, null or
                    // empty adminToken keeps whatever was stored before.
                    if (!receivedToken.isEmpty()) {
                        VelneZaConfig.get().adminToken = receivedToken;
                        // Saving writes the token to the config file, so it is kept across
                        // restarts and not only for this session.
                        AutoConfig.getConfigHolder(VelneZaConfig.class).save();
                    }
                }
        	} catch(Exception ignored) {}
            final JsonObject finalLoginResponse = loginResponse;
            mcThread.execute(() -> {
                source.sendFeedback(class_2561.method_43470("§8[§cVelneza§8] §2Connexion réussie ! Vos privilèges d'administration sont actifs pour cette session."));
                // When the login reply itself cannot be used for permissions, syncAdminStatus asks
                // the backend again and reports the result.
                boolean accepted = ClientAdminPermissions.acceptLoginResponse(finalLoginResponse, permission ->
                    reportAdminStatus(source, permission));
                if (!accepted) {
                    syncAdminStatus(mcThread, source);
                }
            });
        }, errorMsg -> mcThread.execute(() -> source.sendFeedback(class_2561.method_43470("§8[§cVelneza§8] §cÉchec de la connexion : " + errorMsg))));
    }

    /**
     * Starts at 0, so the first request of a run always passes the cooldown check. It is kept only
     * in memory and is not saved.
     */
    public static long lastDiscordLinkRequestTime = 0;

    private static void executeDiscordLink(FabricClientCommandSource source) {
        class_310 mc = class_310.method_1551();
        if (mc.field_1724 == null) return;

        boolean isEn = LanguageUtil.isEnglish();

        long now = System.currentTimeMillis();
        long elapsed = now - lastDiscordLinkRequestTime;
        // 5 * 60 * 1000 = 300000 ms. With 100000 ms elapsed, 200 s remain and the message reads
        // "3m 20s".
        long COOLDOWN_MS = 5 * 60 * 1000L;

        if (elapsed < COOLDOWN_MS) {
            long remainingSec = (COOLDOWN_MS - elapsed) / 1000L;
            long min = remainingSec / 60L;
            long sec = remainingSec % 60L;
            source.sendFeedback(class_2561.method_43470("§8[§cVelneza§8] " + (isEn ? "§cPlease wait " + min + "m " + sec + "s before requesting a new code." : "§cVeuillez patienter " + min + "m " + sec + "s avant de demander un nouveau code.")));
            return;
        }

        // Dashes are stripped and letters lowercased so that the local profile lookup and both
        // backend calls use the same id form.
        String playerUuid = mc.field_1724.method_5845().replace("-", "").toLowerCase();

        PlayerProfile profile = LeagueData.getInstance().getProfileByUuid(playerUuid);
        // A local profile with a non-empty Discord id ends the command without any network call.
        // Otherwise the backend is asked, because local data may be behind.
        if (profile != null && profile.getDiscordId() != null && !profile.getDiscordId().isEmpty()) {
            source.sendFeedback(class_2561.method_43470("§8[§cVelneza§8] " + (isEn ? "§cYour account is already linked to Discord!" : "§cCe compte est déjà lié à Discord !")));
            return;
        }

        source.sendFeedback(class_2561.method_43470("§8[§cVelneza§8] " + (isEn ? "§eVerifying account link status..." : "§eVérification du statut de liaison en cours...")));

        BackendSync.checkDiscordLinkStatusAsync(playerUuid, discordId -> {
            if (discordId != null && !discordId.isEmpty()) {
                mc.execute(() -> {
                    source.sendFeedback(class_2561.method_43470("§8[§cVelneza§8] " + (isEn ? "§cYour account is already linked to Discord!" : "§cCe compte est déjà lié à Discord !")));
                });
                return;
            }

            mc.execute(() -> {
                source.sendFeedback(class_2561.method_43470("§8[§cVelneza§8] " + (isEn ? "§eRequesting Discord link code..." : "§eDemande du code de liaison Discord en cours...")));
            });

            BackendSync.requestDiscordLinkCodeAsync(playerUuid, responseBody -> {
                try {
                    JsonObject resObj = new JsonParser().parse(responseBody).getAsJsonObject();
                    if (resObj != null && resObj.has("code")) {
                        String code = resObj.get("code").getAsString();
                        mc.execute(() -> {
                            // The cooldown starts only once a code has actually arrived, so a
                            // failed status check, request or parse leaves the player free to
                            // retry at once.
                            lastDiscordLinkRequestTime = System.currentTimeMillis();
                            source.sendFeedback(class_2561.method_43470("§8[§cVelneza§8] " + (isEn ? "§aSend this code in a DM to the bot Velneza: §6" + code : "§aEnvoyez ce code par message privé au bot Velneza : §6" + code)));
                        });
                    } else {
                        mc.execute(() -> {
                            source.sendFeedback(class_2561.method_43470("§8[§cVelneza§8] " + (isEn ? "§cFailed to retrieve code" : "§cÉchec de récupération du code")));
                        });
                    }
                } catch (Exception e) {
                    mc.execute(() -> {
                        source.sendFeedback(class_2561.method_43470("§8[§cVelneza§8] " + (isEn ? "§cFailed to retrieve code" : "§cÉchec de récupération du code")));
                    });
                }
            }, error -> {
                mc.execute(() -> {
                    source.sendFeedback(class_2561.method_43470("§8[§cVelneza§8] " + (isEn ? "§cFailed to retrieve code: " + error : "§cÉchec de récupération du code : " + error)));
                });
            });
        }, error -> {
            // Status check failed: request a code anyway
            mc.execute(() -> {
                source.sendFeedback(class_2561.method_43470("§8[§cVelneza§8] " + (isEn ? "§eRequesting Discord link code..." : "§eDemande du code de liaison Discord en cours...")));
            });
            
            BackendSync.requestDiscordLinkCodeAsync(playerUuid, responseBody -> {
                try {
                    JsonObject resObj = new JsonParser().parse(responseBody).getAsJsonObject();
                    if (resObj != null && resObj.has("code")) {
                        String code = resObj.get("code").getAsString();
                        mc.execute(() -> {
                            lastDiscordLinkRequestTime = System.currentTimeMillis();
                            source.sendFeedback(class_2561.method_43470("§8[§cVelneza§8] " + (isEn ? "§aSend this code in a DM to the bot Velneza: §6" + code : "§aEnvoyez ce code par message privé au bot Velneza : §6" + code)));
                        });
                    } else {
                        mc.execute(() -> {
                            source.sendFeedback(class_2561.method_43470("§8[§cVelneza§8] " + (isEn ? "§cFailed to retrieve code" : "§cÉchec de récupération du code")));
                        });
                    }
                } catch (Exception e) {
                    mc.execute(() -> {
                        source.sendFeedback(class_2561.method_43470("§8[§cVelneza§8] " + (isEn ? "§cFailed to retrieve code" : "§cÉchec de récupération du code")));
                    });
                }
            }, err -> {
                mc.execute(() -> {
                    source.sendFeedback(class_2561.method_43470("§8[§cVelneza§8] " + (isEn ? "§cFailed to retrieve code: " + err : "§cÉchec de récupération du code : " + err)));
                });
            });
        });
    }

    private static void executeRegister(FabricClientCommandSource source, String password, String confirmPassword) {
        class_310 mc = class_310.method_1551();
        if (mc.field_1724 == null) return;
        boolean isEn = LanguageUtil.isEnglish();
        
        // Checked before any network call. A null password is rejected the same way as a mismatch.
        if (password == null || !password.equals(confirmPassword)) {
            source.sendFeedback(class_2561.method_43470("§8[§cVelneza§8] " + (isEn ? "§cError: Passwords do not match! Please check your typing." : "§cErreur : Les mots de passe ne correspondent pas ! Veuillez vérifier votre saisie.")));
            return;
        }

        // In singleplayer, only a local backend may be used
        if (mc.method_1542()) {
            String baseUrl = VelneZaConfig.getResolvedBackendUrl();
            boolean isLocal = baseUrl.contains("localhost") || baseUrl.contains("127.0.0.1") || baseUrl.contains("192.168.") || baseUrl.contains("10.") || baseUrl.contains("172.");
            if (!isLocal) {
                source.sendFeedback(class_2561.method_43470("§8[§cVelneza§8] §cErreur : Impossible de s'enregistrer sur un serveur de production distant en mode solo."));
                return;
            }
        }

        String username = mc.field_1724.method_5477().getString();
        JsonObject checkData = new JsonObject();
        checkData.addProperty("username", username);
        checkData.addProperty("password", password);
        class_310 mcThread = class_310.method_1551();
        PokeventCrypto.sendSignedAdminRequest("/api/pokevent/admin/register", checkData, checkData, response -> {
            mcThread.execute(() -> source.sendFeedback(class_2561.method_43470("§8[§cVelneza§8] §aEnregistrement réussi ! Utilisez /velneza login <mot_de_passe> pour vous connecter.")));
        }, errorMsg -> mcThread.execute(() -> source.sendFeedback(class_2561.method_43470("§8[§cVelneza§8] §cÉchec de l'enregistrement : " + errorMsg))));
    }

    private static void executePermitGrant(FabricClientCommandSource source, String targetPlayer, String type) {

        class_310 mc = class_310.method_1551();
        if (mc.field_1724 == null) return;
        JsonObject checkData = new JsonObject();
        checkData.addProperty("targetUsername", targetPlayer);
        checkData.addProperty("type", type);
        class_310 mcThread = class_310.method_1551();
        PokeventCrypto.sendSignedAdminRequest("/api/pokevent/admin/permit/grant", checkData, checkData, response -> {
            try {
                JsonObject resObj = VelneZaCommands.parseSafe(response.body());
                // Prefers the backend's own message. The French default is shown only when the
                // reply has no "message" field or parses to null.
                String msg = resObj != null && resObj.has("message") ? resObj.get("message").getAsString() : "Le permis a été accordé.";
                mcThread.execute(() -> source.sendFeedback(class_2561.method_43470("§8[§cVelneza§8] §a" + msg)));
            } catch(Exception e) {
                mcThread.execute(() -> source.sendFeedback(class_2561.method_43470("§8[§cVelneza§8] §cErreur Réponse : " + e.getMessage())));
            }
        }, errorMsg -> mcThread.execute(() -> source.sendFeedback(class_2561.method_43470("§8[§cVelneza§8] §cÉchec : " + errorMsg))));
    }

    private static void executePasswordReset(FabricClientCommandSource source, String targetPlayer) {

        class_310 mc = class_310.method_1551();
        if (mc.field_1724 == null) return;
        JsonObject checkData = new JsonObject();
        checkData.addProperty("targetUsername", targetPlayer);
        class_310 mcThread = class_310.method_1551();
        PokeventCrypto.sendSignedAdminRequest("/api/pokevent/admin/psw-reset", checkData, checkData, response -> {
            try {
                JsonObject resObj = VelneZaCommands.parseSafe(response.body());
                // Same rule as the permit grant: the backend message wins, and the default is used
                // only when it is absent.
                String msg = resObj != null && resObj.has("message") ? resObj.get("message").getAsString() : "Le mot de passe a été réinitialisé.";
                mcThread.execute(() -> source.sendFeedback(class_2561.method_43470("§8[§cVelneza§8] §a" + msg)));
            } catch(Exception e) {
                mcThread.execute(() -> source.sendFeedback(class_2561.method_43470("§8[§cVelneza§8] §cErreur Réponse : " + e.getMessage())));
            }
        }, errorMsg -> mcThread.execute(() -> source.sendFeedback(class_2561.method_43470("§8[§cVelneza§8] §cÉchec : " + errorMsg))));
    }

    static void clientMsg(String text) {
        class_310 mc = class_310.method_1551();
        // Does nothing while field_1724 is null, so messages sent at that point are dropped.
        if (mc.field_1724 != null) mc.field_1724.method_7353(class_2561.method_43470(text), false);
    }

    /**
     * Reports the status once resumeAfterLogin calls back, and also starts a separate session
     * sync.
     */
    private static void syncAdminStatus(class_310 mc, FabricClientCommandSource source) {
        ClientAdminPermissions.resumeAfterLogin(permission ->
            reportAdminStatus(source, permission));
        SessionManager.sync();
    }

    /**
     * A global admin gets a single summary line. Otherwise each granted role is listed, with
     * "Aucun rôle administratif" when none apply.
     */
    private static void reportAdminStatus(FabricClientCommandSource source,
            ClientAdminPermissions.Snapshot permission) {
        if (!permission.loggedIn()) {
            source.sendFeedback(class_2561.method_43470("§8[§cVelneza§8] §cSession admin non reconnue par le backend."));
        } else if (permission.canGlobalAdmin()) {
            source.sendFeedback(class_2561.method_43470(
                "§8[§cVelneza§8] §a✔ Statut confirmé : §6Admin Global §a— toutes les commandes admin sont disponibles."));
        } else {
            List<String> roles = new ArrayList<>();
            if (permission.canPokeventAdmin()) roles.add("Admin Pokévent");
            if (permission.canWerewolfAdmin()) roles.add("Admin Werewolf");
            if (permission.canManageParcours()) roles.add("Modérateur Parcours");
            if (permission.canEventMaker()) roles.add("Event Maker");
            // Roles are joined with a grey comma and then switched back to yellow, so each name
            // keeps its colour.
            String roleText = roles.isEmpty() ? "Aucun rôle administratif" : String.join("§7, §e", roles);
            source.sendFeedback(class_2561.method_43470(
                "§8[§cVelneza§8] §a✔ Statut confirmé : §e" + roleText + "§a."));
        }
    }

    /**
     * With refresh set, the status line and details are printed only after refreshNow calls back.
     * Without it, the current snapshot is shown at once and the status line is skipped.
     */
    private static int showAdminDiagnostic(FabricClientCommandSource source, boolean refresh) {
        if (refresh) {
            source.sendFeedback(class_2561.method_43470(
                "§8[§cVelneza§8] §eActualisation des permissions administratives…"));
            ClientAdminPermissions.refreshNow(permission -> {
                reportAdminStatus(source, permission);
                showAdminDiagnosticDetails(source, permission);
            });
        } else {
            showAdminDiagnosticDetails(source, ClientAdminPermissions.snapshot());
        }

        // Always returns 1, even when a refresh is still in flight.
        return 1;
    }

    /**
     * An empty backend URL is shown as "non résolu". The HTTP status appears only when it is
     * positive, and the error line only when the error is not blank.
     */
    private static void showAdminDiagnosticDetails(FabricClientCommandSource source,
                                                   ClientAdminPermissions.Snapshot permission) {
        String backend = ClientAdminPermissions.backendBaseUrl();
        int httpStatus = ClientAdminPermissions.lastHttpStatus();
        String error = ClientAdminPermissions.lastError();
        source.sendFeedback(class_2561.method_43470("§8[§cVelneza§8] §7État : §f"
                + permission.status() + " §8| §7Session : "
                + (permission.loggedIn() ? "§aactive" : "§cinactive")));
        source.sendFeedback(class_2561.method_43470("§8[§cVelneza§8] §7Droits : §fglobal="
                + permission.canGlobalAdmin() + ", pokeevent=" + permission.canPokeventAdmin()
                + ", werewolf=" + permission.canWerewolfAdmin()
                + ", parcours=" + permission.canManageParcours()
                + ", eventMaker=" + permission.canEventMaker()));
        source.sendFeedback(class_2561.method_43470("§8[§cVelneza§8] §7Backend : §f"
                + (backend.isEmpty() ? "non résolu" : backend)
                + (httpStatus > 0 ? " §8| §7HTTP §f" + httpStatus : "")));
        if (!error.isBlank()) {
            source.sendFeedback(class_2561.method_43470("§8[§cVelneza§8] §7Dernière erreur : §c" + error));
        }
    }

    /**
     * Returns null unless the trimmed body starts with "{" and ends with "}". Arrays, plain text
     * or error pages are rejected without being parsed, and any parse failure also gives null.
     */
    private static JsonObject parseSafe(String body) {
        if (body == null) return null;
        String trimmed = body.trim();
        if (!trimmed.startsWith("{") || !trimmed.endsWith("}")) return null;
        try {
            return JsonParser.parseString(trimmed).getAsJsonObject();
        } catch (Exception ignored) {
            return null;
        }
    }

    /**
     * Returns 1 as soon as the lookup starts. Success or failure is reported later through
     * feedback on the client thread.
     */
    private static int setArenaActiveStatus(FabricClientCommandSource source, String arenaName, boolean active) {
        class_310 mc = class_310.method_1551();
        if (mc.field_1724 == null) return 0;

        mc.field_1724.method_5845().replace("-", "").toLowerCase();

        source.sendFeedback(class_2561.method_43470("§e[Arène] Recherche de l'arène '" + arenaName + "'... (Statut demandé : " + (active ? "ACTIVE" : "INACTIVE") + ")"));

        // Récupération des arènes à distance
        VelneZaMod.getArenaApiClient().fetchOwnedArenas().thenAccept(ownedArenas -> {
            // On cherche l'arène possédée par le joueur qui correspond au nom ou à l'ID
            ArenaDefinition targetArena = null;
            for (ArenaDefinition a : ownedArenas) {
                // The first owned arena whose name matches case-insensitively, or whose id
                // matches, wins. Only arenas returned by fetchOwnedArenas are searched.
                if ((a.name != null && a.name.equalsIgnoreCase(arenaName)) || a.matchesId(arenaName)) {
                    targetArena = a;
                    break;
                }
            }

            final ArenaDefinition arena = targetArena;
            mc.execute(() -> {
                if (arena != null) {
                    // The flag is changed on the local object before the save. It is set on the
                    // client thread.
                    arena.active = active;

                    // Sauvegarde de l'arène sur le serveur
                    VelneZaMod.getArenaApiClient().saveArena(arena).thenAccept(success -> {
                        mc.execute(() -> {
                            if (success) {
                                source.sendFeedback(class_2561.method_43470("§a[Arène] L'arène '" + arena.name + "' est maintenant " + (active ? "§aACTIVE (Disponible)" : "§cINACTIVE (Fermée)") + "."));
                            } else {
                                source.sendFeedback(class_2561.method_43470("§c[Arène] Échec de la modification du statut de l'arène."));
                            }
                        });
                    });
                } else {
                    source.sendFeedback(class_2561.method_43470("§c[Arène] Aucune arène trouvée avec le nom ou l'ID '" + arenaName + "' (ou vous n'en êtes pas le propriétaire)."));
                }
            });
        }).exceptionally(ex -> {
            mc.execute(() -> source.sendFeedback(class_2561.method_43470("§c[Arène] Erreur lors de la communication avec le serveur.")));
            return null;
        });

        return 1;
    }

    private static void executeAddCardCommand(FabricClientCommandSource source, String collectionName, String rarity, int sortOrder) {
        class_310 mc = class_310.method_1551();
        if (mc.field_1724 == null) return;

        class_1799 stack = mc.field_1724.method_6047();
        if (stack.method_7960()) {
            source.sendFeedback(class_2561.method_43470("§c[CardDex] Erreur : Vous devez tenir un item en main !"));
            return;
        }

        // On extrait le template_id de l'OnyxCard si elle existe, sinon fallback de secours
        String templateId = "";
        try {
            class_9279 comp = stack.method_57824(class_9334.field_49628);
            if (comp != null) {
                class_2487 nbt = comp.method_57461();
                if (nbt.method_10545("OnyxCard")) {
                    class_2487 card = nbt.method_10562("OnyxCard");
                    if (card.method_10545("template_id")) {
                        templateId = card.method_10558("template_id");
                    }
                }
            }
        } catch (Throwable ignored) {}

        // This fallback is used when the item has no OnyxCard template_id or when it was empty.
        if (templateId.isEmpty()) {
            templateId = class_7923.field_41178.method_10221(stack.method_7909()).method_12832();
        }
        String displayName = class_124.method_539(stack.method_7964().getString());

        // Shorthands are mapped: c, uc/pc, r, e, l, s. Any other value is passed on lowercased and
        // unchanged, so "Mythic" is sent as "mythic".
        String normRarity = rarity.toLowerCase();
        if (normRarity.equals("c")) normRarity = "common";
        if (normRarity.equals("uc") || normRarity.equals("pc")) normRarity = "uncommon";
        if (normRarity.equals("r")) normRarity = "rare";
        if (normRarity.equals("e")) normRarity = "epic";
        if (normRarity.equals("l")) normRarity = "legendary";
        if (normRarity.equals("s")) normRarity = "shiny";

        final String finalTemplateId = templateId;
        source.sendFeedback(class_2561.method_43470("§e[CardDex] Ajout de la carte en cours..."));

        CardDexNetworkClient.addTemplate(
                collectionName,
                finalTemplateId,
                displayName, // name par défaut
                displayName,
                normRarity,
                sortOrder,
                success -> {
                    mc.execute(() -> {
                        if (success) {
                            source.sendFeedback(class_2561.method_43470("§a[CardDex] Carte \"" + displayName + "\" (" + finalTemplateId + ") ajoutée à la collection \"" + collectionName + "\" avec succès !"));
                            // The dex is refreshed only when the open collection name equals the
                            // target exactly, case included.
                            if (CardDexData.getCurrentCollection().equals(collectionName)) {
                                CardDexModIntegration.refreshDex();
                            }
                        } else {
                            source.sendFeedback(class_2561.method_43470("§c[CardDex] Échec de l'ajout de la carte."));
                        }
                    });
                }
        );
    }

    /**
     * Each tournament subcommand calls this as well as the requires() on the root literal. The
     * session is synced only when the check passes.
     */
    private static boolean checkEventMakerPermission(FabricClientCommandSource source) {
        boolean isEventMaker = ClientAdminPermissions.canEventMaker();
        if (!isEventMaker) {
            source.sendFeedback(class_2561.method_43470("§8[§cVelneza§8] §cErreur: Cette commande nécessite le rôle Global Admin, Modérateur, Event Maker ou Organisateur !"));
            return false;
        }
        SessionManager.sync();
        return true;
    }

    // ─── tournament — Gestion manuelle du tournoi organisateur ─────────────

    private static LiteralArgumentBuilder<FabricClientCommandSource> buildAdminTournamentCommand() {
        // Without event-maker rights the whole tournament tree is hidden.
        return ClientCommandManager.literal("tournament")
                .requires(source -> ClientAdminPermissions.canEventMaker())
                .executes(ctx -> { openTournamentScreen(true); return 1; })
                .then(ClientCommandManager.literal("menu").executes(ctx -> {
                    if (!checkEventMakerPermission(ctx.getSource())) return 0;
                    openTournamentScreen(true); return 1; }))
                .then(ClientCommandManager.literal("bracket").executes(ctx -> {
                    if (!checkEventMakerPermission(ctx.getSource())) return 0;
                    openBracketScreen(ctx.getSource()); return 1; }))
                .then(ClientCommandManager.literal("generate").executes(ctx -> {
                    if (!checkEventMakerPermission(ctx.getSource())) return 0;
                    postTournamentAction(ctx.getSource(), "/tournament/generate",
                        "Bracket généré.", "Génération du bracket impossible");
                    return 1; }))
                .then(ClientCommandManager.literal("next-round").executes(ctx -> {
                    if (!checkEventMakerPermission(ctx.getSource())) return 0;
                    postTournamentAction(ctx.getSource(), "/tournament/next-round",
                        "Progression du tournoi synchronisée.", "Progression du tournoi impossible");
                    return 1; }))
                .then(ClientCommandManager.literal("refresh").executes(ctx -> {
                    if (!checkEventMakerPermission(ctx.getSource())) return 0;
                    postTournamentAction(ctx.getSource(), "/tournament/refresh",
                        "Tableau et panneaux rafraîchis.", "Rafraîchissement du tournoi impossible");
                    return 1; }))
                .then(ClientCommandManager.literal("repair").executes(ctx -> {
                    if (!checkEventMakerPermission(ctx.getSource())) return 0;
                    postTournamentAction(ctx.getSource(), "/tournament/repair",
                        "Structure double élimination réparée ; les résultats encore valides ont été restaurés.",
                        "Réparation du tableau impossible");
                    return 1; }))
                // ── Sous-commande match : liste, forçage du vainqueur, réinitialisation ──
                .then(ClientCommandManager.literal("match")
                    // match list [page]
                    .then(ClientCommandManager.literal("list")
                        .executes(ctx -> {
                            if (!checkEventMakerPermission(ctx.getSource())) return 0;
                            listTournamentMatches(ctx.getSource(), 1);
                            return 1; })
                        .then(ClientCommandManager.argument(
                                "page", IntegerArgumentType.integer(1))
                            .executes(ctx -> {
                                if (!checkEventMakerPermission(ctx.getSource())) return 0;
                                listTournamentMatches(ctx.getSource(),
                                    IntegerArgumentType.getInteger(ctx, "page"));
                                return 1; })))
                    // match winner <match> <joueur>
                    .then(ClientCommandManager.literal("winner")
                        .then(ClientCommandManager.argument(
                                "match", StringArgumentType.word())
                            .suggests((ctx, b) -> suggestTournamentMatches(b))
                            .then(ClientCommandManager.argument(
                                    "entrant", StringArgumentType.greedyString())
                                .suggests((c, b) -> suggestMatchEntrants(c, b))
                                .executes(ctx -> {
                                    if (!checkEventMakerPermission(ctx.getSource())) return 0;
                                    overrideTournamentMatch(ctx.getSource(),
                                        StringArgumentType.getString(ctx, "match"),
                                        StringArgumentType.getString(ctx, "entrant"), "correct");
                                    return 1; }))))
                    .then(ClientCommandManager.literal("reset")
                        .then(ClientCommandManager.argument(
                                "match", StringArgumentType.word())
                            .suggests((ctx, b) -> suggestTournamentMatches(b))
                            .executes(ctx -> {
                                    if (!checkEventMakerPermission(ctx.getSource())) return 0;
                                    overrideTournamentMatch(ctx.getSource(),
                                        StringArgumentType.getString(ctx, "match"), null, "reset");
                                    return 1; }))))
                .then(ClientCommandManager.literal("board")
                    .then(ClientCommandManager.literal("place")
                        .then(ClientCommandManager.argument("view", StringArgumentType.word())
                            .suggests((ctx, b) -> suggestBoardViews(b))
                            .executes(ctx -> {
                                if (!checkEventMakerPermission(ctx.getSource())) return 0;
                                placeTournamentBoardView(ctx.getSource(),
                                    StringArgumentType.getString(ctx, "view").toLowerCase());
                                return 1; })))
                    .then(ClientCommandManager.literal("size")
                        .then(ClientCommandManager.argument(
                                "width", IntegerArgumentType.integer(1, 64))
                            .then(ClientCommandManager.argument(
                                    "height", IntegerArgumentType.integer(1, 64))
                                .executes(ctx -> {
                                    if (!checkEventMakerPermission(ctx.getSource())) return 0;
                                    // When no view is given, "" is passed as the view. View names
                                    // are always lowercased before use.
                                    updateTournamentBoardSize(ctx.getSource(), "",
                                        IntegerArgumentType.getInteger(ctx, "width"),
                                        IntegerArgumentType.getInteger(ctx, "height"));
                                    return 1; })
                                .then(ClientCommandManager.argument("view", StringArgumentType.word())
                                    .suggests((ctx, b) -> suggestBoardViews(b))
                                    .executes(ctx -> {
                                        if (!checkEventMakerPermission(ctx.getSource())) return 0;
                                        updateTournamentBoardSize(ctx.getSource(),
                                            StringArgumentType.getString(ctx, "view").toLowerCase(),
                                            IntegerArgumentType.getInteger(ctx, "width"),
                                            IntegerArgumentType.getInteger(ctx, "height"));
                                        return 1; })))))
                    .then(ClientCommandManager.literal("move")
                        .executes(ctx -> {
                            if (!checkEventMakerPermission(ctx.getSource())) return 0;
                            moveTournamentBoard(ctx.getSource(), "");
                            return 1; })
                        .then(ClientCommandManager.argument("view", StringArgumentType.word())
                            .suggests((ctx, b) -> suggestBoardViews(b))
                            .executes(ctx -> {
                                if (!checkEventMakerPermission(ctx.getSource())) return 0;
                                moveTournamentBoard(ctx.getSource(), StringArgumentType.getString(ctx, "view").toLowerCase());
                                return 1; })))
                    .then(ClientCommandManager.literal("rotate")
                        .then(ClientCommandManager.argument("yaw", FloatArgumentType.floatArg(-360F, 360F))
                            .executes(ctx -> {
                                if (!checkEventMakerPermission(ctx.getSource())) return 0;
                                rotateTournamentBoard(ctx.getSource(), FloatArgumentType.getFloat(ctx, "yaw"), "");
                                return 1; })
                            .then(ClientCommandManager.argument("view", StringArgumentType.word())
                                .suggests((ctx, b) -> suggestBoardViews(b))
                                .executes(ctx -> {
                                    if (!checkEventMakerPermission(ctx.getSource())) return 0;
                                    rotateTournamentBoard(ctx.getSource(),
                                        FloatArgumentType.getFloat(ctx, "yaw"),
                                        StringArgumentType.getString(ctx, "view").toLowerCase());
                                    return 1; })))));
    }

    // ─── Open screens ──────────────────────────────────────────────────────

    private static void openTournamentScreen(boolean isAdmin) {
        class_310 mc = class_310.method_1551();
        if (mc.field_1724 == null) return;
        // The UUID is normalised with dashes removed and lowercased, giving 32 characters for a
        // standard UUID.
        String myUuid = mc.field_1724.method_5845().replace("-", "").toLowerCase();
        TournamentManager.fetchActiveTournament(myUuid);
        // The screen opens after a fixed 100 ms delay, not when the fetch completes. Nothing here
        // waits for fetchActiveTournament. The screen is set on the client thread.
        CompletableFuture.delayedExecutor(100, TimeUnit.MILLISECONDS)
                .execute(() -> mc.execute(() -> mc.method_1507(new LeagueTournamentScreen(isAdmin))));
    }

    private static void openBracketScreen(FabricClientCommandSource source) {
        class_310 mc = class_310.method_1551();
        if (mc.field_1724 == null) return;
        String myUuid = mc.field_1724.method_5845().replace("-", "").toLowerCase();
        TournamentManager.fetchActiveTournament(myUuid);
        // eventId is read after a fixed 200 ms delay. If it is still null or empty by then, the
        // player is told there is no active tournament.
        CompletableFuture.delayedExecutor(200, TimeUnit.MILLISECONDS).execute(() -> mc.execute(() -> {
            String evId = TournamentManager.eventId;
            if (evId != null && !evId.isEmpty()) {
                mc.method_1507(new EventBracketScreen(evId, TournamentManager.eventTitle, null));
            } else {
                source.sendFeedback(class_2561.method_43470("§8[§cVelneza§8] §cAucun tournoi actif."));
            }
        }));
    }

    /**
     * Every text field starts as an empty string and round starts at 0, so unfilled values print
     * as "" or 0.
     */
    // ─── Tournament helpers — matchs (tournament match) ────────────────────

    private static final class TournMatchRef {
        /**
         * Fields default to "" so a match built from sparse JSON holds no nulls.
         */
        String id = "", shortId = "", status = "";
        String side = "", winnerName = "", winnerUuid = "";
        String p1Name = "", p1Uuid = "", p2Name = "", p2Uuid = "";
        int round = 0;
    }

    /**
     * Keyed by short id in server order. A repeated short id keeps its first position and its last
     * value. Filled by the list and override commands, read by both suggestion providers, and
     * emptied after any successful action, so suggestions stay empty until the list is fetched
     * again.
     * <p>
     * LinkedHashMap keeps entries in insertion order.
     */
    private static final java.util.Map<String, TournMatchRef> CACHED_MATCHES = new java.util.LinkedHashMap<>();

    private static final Object TOURNAMENT_ADMIN_QUEUE_LOCK = new Object();
    private static CompletableFuture<Void> tournamentAdminQueue =
        CompletableFuture.completedFuture(null);

    /**
     * Runs admin actions one at a time, in the order they were queued, on HttpExecutor.INSTANCE.
     * The handle() step turns a failed previous action into a normal completion, so one failure
     * does not cancel everything queued after it. The lock keeps two callers from chaining onto
     * the same old tail, which would let their actions run side by side.
     */
    private static void enqueueTournamentAdminAction(Runnable action) {
        synchronized (TOURNAMENT_ADMIN_QUEUE_LOCK) {
            tournamentAdminQueue = tournamentAdminQueue
                .handle((ignored, error) -> null)
                .thenRunAsync(action, HttpExecutor.INSTANCE);
        }
    }

    /**
     * Removes a single trailing slash so that paths starting with "/" append without a doubled
     * slash. Only one slash is removed.
     */
    private static String tournamentBaseUrl() {
        String base = VelneZaConfig.getResolvedBackendUrl();
        return base.endsWith("/") ? base.substring(0, base.length() - 1) : base;
    }

    /**
     * Returns "" for a null object, a missing field, a JSON null, or a value getAsString() cannot
     * read. Callers can then test isEmpty() and never see null.
     */
    private static String jsonStr(JsonObject o, String field) {
        if (o == null || !o.has(field) || o.get(field).isJsonNull()) return "";
        try { return o.get(field).getAsString(); }
        catch (Exception ignored) { return ""; }
    }

    private static List<TournMatchRef> fetchTournamentMatches(String eventId, String playerUuid) {
        try {
            // This is a blocking send with an 8 second timeout, so the calling thread waits for
            // the response. The session key header is sent as an empty string when there is no
            // active key.
            HttpRequest req = VelneZaHttpRequests.newBuilder()
                .uri(URI.create(tournamentBaseUrl() + "/api/events/" + eventId + "/tournament"))
                .header("X-Session-Key",
                    BackendSync.activeSessionKey != null ? BackendSync.activeSessionKey : "")
                .header("X-Player-Uuid", playerUuid)
                .timeout(Duration.ofSeconds(8)).GET().build();
            HttpResponse<String> resp = SharedHttpClient.INSTANCE.send(req,
                HttpResponse.BodyHandlers.ofString());
            // A null result means the request failed (non-200 status or any exception below). An
            // empty list means the response had no "matches" array. Callers can tell the two
            // apart, so keep them distinct.
            if (resp.statusCode() != 200) return null;

            // A body that is not a JSON object throws here and ends up in the catch, which returns
            // null.
            JsonObject json = JsonParser.parseString(resp.body()).getAsJsonObject();
            if (!json.has("matches") || !json.get("matches").isJsonArray())
                return Collections.emptyList();

            List<TournMatchRef> out = new ArrayList<>();
            for (JsonElement el : json.getAsJsonArray("matches")) {
                if (!el.isJsonObject()) continue;
                JsonObject m = el.getAsJsonObject();
                TournMatchRef ref = new TournMatchRef();
                ref.id  = jsonStr(m, "id");
                // A match without an id cannot be addressed by the winner or reset subcommands, so
                // it is dropped.
                if (ref.id.isEmpty()) continue;
                // The short id is the first 8 characters. A 36-character id becomes 8 characters,
                // and an id of 8 characters or fewer is kept whole.
                ref.shortId = ref.id.length() > 8 ? ref.id.substring(0, 8) : ref.id;
                // The round stays 0 when the field is missing or cannot be read as an int.
                try { ref.round = m.has("round") ? m.get("round").getAsInt() : 0; }
                catch (Exception ignored) {}
                ref.side       = jsonStr(m, "bracket_side");
                ref.status     = jsonStr(m, "status");
                ref.p1Name     = jsonStr(m, "player1_name");
                ref.p1Uuid     = jsonStr(m, "player1_uuid");
                ref.p2Name     = jsonStr(m, "player2_name");
                ref.p2Uuid     = jsonStr(m, "player2_uuid");
                ref.winnerName = jsonStr(m, "winner_name");
                ref.winnerUuid = jsonStr(m, "winner_uuid");
                out.add(ref);
            }
            return out;
        } catch (Exception ignored) {
            return null;
        }
    }

    /**
     * Lists the first page.
     */
    private static void listTournamentMatches(FabricClientCommandSource source) {
        listTournamentMatches(source, 1);
    }

    private static void listTournamentMatches(FabricClientCommandSource source, int page) {
        class_310 mc = class_310.method_1551();
        if (mc.field_1724 == null) return;
        String evId = net.velneza.tournament.TournamentManager.eventId;
        if (evId == null || evId.isEmpty()) {
            source.sendFeedback(class_2561.method_43470("§8[§6Tournoi§8] §cAucun tournoi actif."));
            return;
        }
        // The uuid is sent without dashes and in lowercase, the same form used by every request in
        // this class.
        String playerUuid = mc.field_1724.method_5845().replace("-","").toLowerCase();

        enqueueTournamentAdminAction(() -> {
            java.util.List<TournMatchRef> matches = fetchTournamentMatches(evId, playerUuid);
            mc.execute(() -> {
                // null means the board could not be read. The old cache is then kept unchanged.
                if (matches == null) {
                    source.sendFeedback(class_2561.method_43470("§8[§6Tournoi§8] §c✕ Lecture du tableau impossible."));
                    return;
                }
                CACHED_MATCHES.clear();
                for (TournMatchRef r : matches) CACHED_MATCHES.put(r.shortId, r);

                java.util.List<TournMatchRef> active    = new java.util.ArrayList<>();
                java.util.List<TournMatchRef> completed = new java.util.ArrayList<>();

                // Filtrer uniquement les BYEs ; conserver les matchs terminés pour
                // permettre les corrections admin directement depuis la liste.
                for (TournMatchRef r : matches) {
                    // Byes are dropped from the list. Every status other than "completed" is shown
                    // as active.
                    if ("bye".equalsIgnoreCase(r.status)) continue;
                    if ("completed".equalsIgnoreCase(r.status)) completed.add(r);
                    else active.add(r);
                }

                // Returns before pagination when only byes or nothing came back, so the header
                // never shows an empty page.
                if (active.isEmpty() && completed.isEmpty()) {
                    source.sendFeedback(class_2561.method_43470("§8[§6Tournoi§8] §7Aucun match disponible."));
                    return;
                }

                // Pagination
                final int PAGE_SIZE = 10;
                // Open and disputed matches come first, then completed ones, each group in server
                // order. Page boundaries depend on this order.
                java.util.List<TournMatchRef> sortedMatches = new java.util.ArrayList<>(active.size() + completed.size());
                sortedMatches.addAll(active);
                sortedMatches.addAll(completed);
                int totalItems = sortedMatches.size();
                // Ceiling division, floored at one page. With 23 rows: (23 + 9) / 10 = 3 pages.
                // Asking for page 7 shows page 3, rows 20 to 22. Page 0 or a negative page shows
                // page 1.
                int totalPages = Math.max(1, (totalItems + PAGE_SIZE - 1) / PAGE_SIZE);
                int currentPage = Math.max(1, Math.min(page, totalPages));
                int startIndex = (currentPage - 1) * PAGE_SIZE;
                int endIndex = Math.min(startIndex + PAGE_SIZE, totalItems);

                source.sendFeedback(class_2561.method_43470("§8[§6Tournoi§8] §eMatchs du tournoi §8— §fPage " + currentPage + "§7/§f" + totalPages + " §8(§e" + active.size() + " en cours§7, §a" + completed.size() + " terminé(s)§8) :"));

                for (int i = startIndex; i < endIndex; i++) {
                    TournMatchRef r = sortedMatches.get(i);
                    boolean isCompleted = "completed".equalsIgnoreCase(r.status);
                    String sideLabel = (r.side != null && !r.side.isEmpty()) ? " §8(" + r.side + ")" : "";
                    String p1 = (r.p1Name != null && !r.p1Name.isEmpty()) ? r.p1Name : "?";
                    String p2 = (r.p2Name != null && !r.p2Name.isEmpty()) ? r.p2Name : "?";

                    String statusLabel;
                    if (isCompleted) {
                        // A completed match with no winner name still shows "?" rather than an
                        // empty label.
                        statusLabel = "§a" + (r.winnerName.isEmpty() ? "?" : r.winnerName);
                    } else if ("disputed".equalsIgnoreCase(r.status)) {
                        statusLabel = "§c[Conflit] §7?";
                    } else {
                        statusLabel = "§e[En cours] §7?";
                    }

                    // Clicking the short id fills in the winner command with a trailing space,
                    // leaving only the winner's name to type. The hover also gives the matching
                    // reset command.
                    class_5250 line = class_2561.method_43470("  §7#").method_10852(
                            class_2561.method_43470("§f" + r.shortId)
                                    .method_27694(s -> s
                                            .method_10958(new class_2558(class_2558.class_2559.field_11745, "/velneza admin tournament match winner " + r.shortId + " "))
                                            .method_10949(new class_2568(
                                                    class_2568.class_5247.field_24342,
                                                    class_2561.method_43470("§6Match #" + r.shortId + "\n§7P1 : §f" + p1 + "\n§7P2 : §f" + p2 +
                                                            "\n§7Statut : §f" + (isCompleted ? "Terminé" : r.status) +
                                                            (isCompleted && !r.winnerName.isEmpty() ? "\n§7Vainqueur : §a" + r.winnerName : "") + "\n§eCliquer pour insérer /winner\n§7Ou : §f/velneza admin tournament match reset " + r.shortId))
                                    )))
                            .method_10852(class_2561.method_43470(" §8— §7manche " + r.round + sideLabel + " §8: §f" + p1 + " §7vs §f" + p2 + " §8→ " + statusLabel));
                    source.sendFeedback(line);
                }

                // Barre de navigation
                class_5250 navBar = class_2561.method_43470("§8« ");
                // The arrows are clickable only when the neighbouring page exists. At either end a
                // grey, inert label keeps the bar the same width.
                if (currentPage > 1) {
                    navBar.method_10852(class_2561.method_43470("§b[◀ Précédente]")
                        .method_27694(s -> s.method_10958(new class_2558(class_2558.class_2559.field_11750, "/velneza admin tournament match list " + (currentPage - 1)))
                            .method_10949(new class_2568(class_2568.class_5247.field_24342, class_2561.method_43470("§7Page " + (currentPage - 1))))));
                } else {
                    navBar.method_10852(class_2561.method_43470("§8[◀ Précédente]"));
                }

                navBar.method_10852(class_2561.method_43470("  §7Page §f" + currentPage + "§7/§f" + totalPages + "  "));

                if (currentPage < totalPages) {
                    navBar.method_10852(class_2561.method_43470("§b[Suivante ▶]")
                        .method_27694(s -> s.method_10958(new class_2558(class_2558.class_2559.field_11750, "/velneza admin tournament match list " + (currentPage + 1)))
                            .method_10949(new class_2568(class_2568.class_5247.field_24342, class_2561.method_43470("§7Page " + (currentPage + 1))))));
                } else {
                    navBar.method_10852(class_2561.method_43470("§8[Suivante ▶]"));
                }
                navBar.method_10852(class_2561.method_43470(" §8»"));
                // The typed-page hint appears only when there is more than one page.
                if (totalPages > 1) navBar.method_10852(class_2561.method_43470(" §8(§7/velneza admin tournament match list <page>§8)"));
                source.sendFeedback(navBar);

                source.sendFeedback(class_2561.method_43470("§7Corriger/Forcer : ").method_10852(
                        class_2561.method_43470("§f/velneza admin tournament match winner <#> <joueur/équipe>").method_27694(s ->
                                s.method_10958(new class_2558(class_2558.class_2559.field_11745, "/velneza admin tournament match winner "))
                                        .method_10949(new class_2568(class_2568.class_5247.field_24342, class_2561.method_43470("§7Cliquer pour préparer la commande")))
                        )
                ));
                source.sendFeedback(class_2561.method_43470("§7Annuler pour rejouer : ").method_10852(
                        class_2561.method_43470("§f/velneza admin tournament match reset <#>").method_27694(s ->
                                s.method_10958(new class_2558(class_2558.class_2559.field_11745, "/velneza admin tournament match reset "))
                                        .method_10949(new class_2568(class_2568.class_5247.field_24342, class_2561.method_43470("§7Cliquer pour préparer la commande")))
                        )
                ));
                source.sendFeedback(class_2561.method_43470("§7Forcer la synchro des écrans : ").method_10852(
                        class_2561.method_43470("§f/velneza admin tournament refresh").method_27694(s ->
                                s.method_10958(new class_2558(class_2558.class_2559.field_11750, "/velneza admin tournament refresh"))
                                        .method_10949(new class_2568(class_2568.class_5247.field_24342, class_2561.method_43470("§7Cliquer pour actualiser")))
                        )
                ));
                source.sendFeedback(class_2561.method_43470("§7Réparer un ancien tableau double cassé : ").method_10852(
                        class_2561.method_43470("§f/velneza admin tournament repair").method_27694(s ->
                                s.method_10958(new class_2558(class_2558.class_2559.field_11750, "/velneza admin tournament repair"))
                                        .method_10949(new class_2568(class_2568.class_5247.field_24342, class_2561.method_43470("§7Cliquer pour réparer")))
                        )
                ));
            });
        });
    }

    private static java.util.concurrent.CompletableFuture<Suggestions> suggestTournamentMatches(
            SuggestionsBuilder builder) {
        String remaining = builder.getRemaining().toLowerCase();
        for (TournMatchRef r : CACHED_MATCHES.values()) {
            // Byes are never offered, matching the list view. The filter is a case-insensitive
            // prefix on the short id.
            if ("bye".equalsIgnoreCase(r.status)) continue;
            if (!r.shortId.toLowerCase().startsWith(remaining)) continue;
            // The tooltip shows the stored names as they are, even when a name is empty.
            builder.suggest(r.shortId, () -> r.p1Name + " vs " + r.p2Name);
        }
        return builder.buildFuture();
    }

    private static java.util.concurrent.CompletableFuture<Suggestions> suggestMatchEntrants(
            com.mojang.brigadier.context.CommandContext<FabricClientCommandSource> context,
            SuggestionsBuilder builder) {
        // An exception, for instance when the "match" argument is absent, yields an empty
        // suggestion list rather than an error.
        try {
            String shortId = StringArgumentType.getString(context, "match");
            // The lookup is exact and case-sensitive on the short id, unlike the prefix match used
            // for suggestions.
            TournMatchRef ref = CACHED_MATCHES.get(shortId);
            if (ref != null) {
                String remaining = builder.getRemaining().toLowerCase();
                if (!ref.p1Name.isEmpty() && ref.p1Name.toLowerCase().startsWith(remaining)) {
                    builder.suggest(ref.p1Name);
                }
                if (!ref.p2Name.isEmpty() && ref.p2Name.toLowerCase().startsWith(remaining)) {
                    builder.suggest(ref.p2Name);
                }
            }
        } catch (Exception ignored) {}
        return builder.buildFuture();
    }

    /** Correction administrateur ciblée d'un match. */
    private static void overrideTournamentMatch(FabricClientCommandSource source, String matchRef,
                                                String winnerName, String action) {
        class_310 mc = class_310.method_1551();
        if (mc.field_1724 == null) return;
        String evId = net.velneza.tournament.TournamentManager.eventId;
        if (evId == null || evId.isEmpty()) {
            source.sendFeedback(class_2561.method_43470("§8[§6Tournoi§8] §cAucun tournoi actif."));
            return;
        }
        String playerUuid = mc.field_1724.method_5845().replace("-", "").toLowerCase();
        // '#' is removed so the "#abc" form shown in the list can be pasted back as is.
        String needle = matchRef == null ? "" : matchRef.trim().replace("#", "").toLowerCase();

        enqueueTournamentAdminAction(() -> {
            java.util.List<TournMatchRef> matches = fetchTournamentMatches(evId, playerUuid);
            if (matches == null) {
                mc.execute(() -> source.sendFeedback(class_2561.method_43470("§8[§6Tournoi§8] §c✕ Lecture du tableau impossible.")));
                return;
            }
            // The cache is rebuilt from this fresh read before the lookup, so later suggestions
            // match what the override resolved against.
            CACHED_MATCHES.clear();
            for (TournMatchRef r : matches) CACHED_MATCHES.put(r.shortId, r);

            TournMatchRef target = null;
            int hits = 0;
            for (TournMatchRef r : matches) {
                // A match is hit by a prefix of its full id or by an exact short id, compared in
                // lowercase after '#' is stripped. When several hit, target holds the last one,
                // but hits rejects the request before it is used.
                if (r.id.toLowerCase().startsWith(needle) || r.shortId.toLowerCase().equals(needle)) {
                    target = r;
                    hits++;
                }
            }
            // A needle matching no match, or several, sends nothing to the server. The empty
            // needle prefixes every id, so it resolves only when the board holds exactly one
            // match.
            if (target == null || hits > 1) {
                boolean ambiguous = hits > 1;
                mc.execute(() -> source.sendFeedback(class_2561.method_43470(
                        "§8[§6Tournoi§8] §c✕ " + (ambiguous
                                ? "Identifiant ambigu : précisez-le."
                                : "Match introuvable. Utilisez §f/velneza admin tournament match list§c."))));
                return;
            }

            String winnerUuid = null;
            if ("correct".equals(action)) {
                String requestedWinner = winnerName == null ? "" : winnerName.trim();
                // The winner may be given by name or by uuid, case-insensitive and with dashes
                // ignored on both sides. P1 is checked first, so when both entrants share a name,
                // P1 is chosen.
                if (requestedWinner.equalsIgnoreCase(target.p1Name)
                        || requestedWinner.replace("-", "").equalsIgnoreCase(target.p1Uuid.replace("-", ""))) {
                    winnerUuid = target.p1Uuid;
                } else if (requestedWinner.equalsIgnoreCase(target.p2Name)
                        || requestedWinner.replace("-", "").equalsIgnoreCase(target.p2Uuid.replace("-", ""))) {
                    winnerUuid = target.p2Uuid;
                }
                // An entrant with an empty uuid is never accepted as winner, even when the typed
                // name matches an empty slot name. For "reset", winnerUuid stays null, so no
                // winner_uuid field is sent.
                if (winnerUuid == null || winnerUuid.isEmpty()) {
                    // Effectively final copy of target, needed for capture by the lambda.
                    TournMatchRef t = target;
                    mc.execute(() -> source.sendFeedback(class_2561.method_43470(
                            "§8[§6Tournoi§8] §c✕ Ce participant ou cette équipe ne fait pas partie du match. Attendus : §f"
                                    + t.p1Name + " §7ou §f" + t.p2Name)));
                    return;
                }
            }

            JsonObject body = new JsonObject();
            body.addProperty("player_uuid", playerUuid);
            body.addProperty("action", action);
            if (winnerUuid != null) body.addProperty("winner_uuid", winnerUuid);

            try {
                HttpRequest req = net.velneza.util.VelneZaHttpRequests.newBuilder()
                        .uri(URI.create(tournamentBaseUrl() + "/api/events/" + evId
                                + "/tournament/match/" + target.id + "/override"))
                        .header("X-Session-Key", net.velneza.network.BackendSync.activeSessionKey != null
                                ? net.velneza.network.BackendSync.activeSessionKey : "")
                        .header("X-Player-Uuid", playerUuid)
                        .header("Content-Type", "application/json")
                        .timeout(java.time.Duration.ofSeconds(10))
                        .POST(HttpRequest.BodyPublishers.ofString(body.toString()))
                        .build();
                HttpResponse<String> resp = net.velneza.util.SharedHttpClient.INSTANCE.send(req, HttpResponse.BodyHandlers.ofString());
                java.util.List<String> lines = new java.util.ArrayList<>();
                // Captured before the lambda so the refresh below runs only after a 200.
                boolean success = resp.statusCode() == 200;
                if (resp.statusCode() == 200) {
                    JsonObject json = JsonParser.parseString(resp.body()).getAsJsonObject();
                    // Absent counters count as 0, so their summary lines are simply skipped.
                    int removed = json.has("removed_downstream") ? json.get("removed_downstream").getAsInt() : 0;
                    int reset = json.has("reset_downstream") ? json.get("reset_downstream").getAsInt() : 0;
                    int invalidated = json.has("invalidated_completed") ? json.get("invalidated_completed").getAsInt() : 0;
                    if ("reset".equals(action)) {
                        lines.add("§8[§6Tournoi§8] §a✓ Match remis en attente et verrouillé pour correction admin.");
                        lines.add("§7  Rejouez-le si nécessaire, puis utilisez §fmatch winner§7 pour valider l'équipe.");
                    } else {
                        // Prefer the winner name echoed by the server. Fall back to the typed text
                        // when "match" or "winner_name" is missing or JSON null.
                        String applied = json.has("match") && json.getAsJsonObject("match").has("winner_name")
                                && !json.getAsJsonObject("match").get("winner_name").isJsonNull()
                                ? json.getAsJsonObject("match").get("winner_name").getAsString() : winnerName;
                        lines.add("§8[§6Tournoi§8] §a✓ Vainqueur admin définitif : §f" + applied);
                    }
                    if (reset > 0) lines.add("§7  " + reset + " match(s) dépendant(s) remis en attente ; le squelette est conservé.");
                    if (invalidated > 0) lines.add("§e  " + invalidated + " ancien(s) résultat(s) dépendant(s) à ressaisir.");
                    if (removed > 0) lines.add("§7  Finale de reset conditionnelle reconstruite si nécessaire.");
                    if (json.has("tournament_finished") && json.get("tournament_finished").getAsBoolean())
                        lines.add("§7  Le tournoi est de nouveau terminé avec ce résultat.");
                } else {
                    String err = "HTTP " + resp.statusCode();
                    String code = "";
                    // A non-JSON error body keeps the plain "HTTP <code>" text and an empty code.
                    try {
                        JsonObject j = JsonParser.parseString(resp.body()).getAsJsonObject();
                        if (j.has("error")) err = j.get("error").getAsString();
                        if (j.has("code")) code = j.get("code").getAsString();
                    } catch (Exception ignored) {}
                    lines.add("§8[§6Tournoi§8] §c✕ " + err);
                    // This hint is added only for that exact error code.
                    if ("downstream_played".equals(code)) {
                        lines.add("§7  Corrigez d'abord les matchs suivants, en partant du plus récent.");
                    }
                }
                mc.execute(() -> {
                    for (String l : lines) source.sendFeedback(class_2561.method_43470(l));
                    // field_1724 is read again because it may have become null while the request
                    // ran. Without it, nothing is refreshed and the cache is left as is.
                    if (success && mc.field_1724 != null) {
                        String uuid = mc.field_1724.method_5845().replace("-", "").toLowerCase();
                        net.velneza.tournament.TournamentManager.fetchActiveTournament(uuid);
                        net.velneza.tournament.TournamentManager.refreshBoardImage();
                        // The board changed, so cached names and statuses are dropped rather than
                        // shown out of date.
                        CACHED_MATCHES.clear();
                    }
                });
            } catch (Exception e) {
                mc.execute(() -> source.sendFeedback(class_2561.method_43470(
                        "§8[§6Tournoi§8] §c✕ Correction impossible : " + e.getMessage())));
            }
        });
    }

    /**
     * Shared by the plain tournament actions. suffix is appended after the event path. okMessage
     * and failPrefix make up the only feedback line.
     */
    private static void postTournamentAction(FabricClientCommandSource source, String suffix, String okMessage, String failPrefix) {
        class_310 mc = class_310.method_1551();
        if (mc.field_1724 == null) return;
        String evId = net.velneza.tournament.TournamentManager.eventId;
        if (evId == null || evId.isEmpty()) {
            source.sendFeedback(class_2561.method_43470("§8[§cVelneza§8] §cAucun tournoi actif. Ouvrez d'abord /velneza admin tournament."));
            return;
        }
        String playerUuid = mc.field_1724.method_5845().replace("-","").toLowerCase();

        enqueueTournamentAdminAction(() -> {
            try {
                String base = tournamentBaseUrl();
                JsonObject body = new JsonObject();
                body.addProperty("player_uuid", playerUuid);
                // expected_round is sent only for the next-round endpoint. currentRound goes
                // through String.valueOf and parseInt, so a non-numeric value drops the field
                // instead of failing the action.
                if (suffix.endsWith("/tournament/next-round")) {
                    try { body.addProperty("expected_round", Integer.parseInt(String.valueOf(net.velneza.tournament.TournamentManager.currentRound))); }
                    catch (NumberFormatException ignored) {}
                }
                HttpRequest req = net.velneza.util.VelneZaHttpRequests.newBuilder()
                        .uri(URI.create(base + "/api/events/" + evId + suffix))
                        .header("X-Session-Key", net.velneza.network.BackendSync.activeSessionKey != null ? net.velneza.network.BackendSync.activeSessionKey : "")
                        .header("X-Player-Uuid", playerUuid)
                        .header("Content-Type", "application/json")
                        .timeout(java.time.Duration.ofSeconds(8))
                        .POST(HttpRequest.BodyPublishers.ofString(body.toString()))
                        .build();
                HttpResponse<String> resp = net.velneza.util.SharedHttpClient.INSTANCE.send(req, HttpResponse.BodyHandlers.ofString());
                // Only 200 counts as success. Any other status is reported with the server's
                // "error" text when the body carries one.
                boolean success = resp.statusCode() == 200;
                String message;
                if (resp.statusCode() == 200) {
                    message = "§8[§6Tournoi§8] §a✓ " + okMessage;
                } else {
                    String err = "HTTP " + resp.statusCode();
                    try {
                        JsonObject j = JsonParser.parseString(resp.body()).getAsJsonObject();
                        if (j.has("error")) err = j.get("error").getAsString();
                    } catch (Exception ignored) {}
                    message = "§8[§6Tournoi§8] §c✕ " + failPrefix + " : " + err;
                }
                mc.execute(() -> {
                    source.sendFeedback(class_2561.method_43470(message));
                    if (success && mc.field_1724 != null) {
                        String uuid = mc.field_1724.method_5845().replace("-","").toLowerCase();
                        net.velneza.tournament.TournamentManager.fetchActiveTournament(uuid);
                        net.velneza.tournament.TournamentManager.refreshBoardImage();
                        CACHED_MATCHES.clear();
                    }
                });
            } catch (Exception e) {
                mc.execute(() -> source.sendFeedback(class_2561.method_43470("§8[§6Tournoi§8] §c✕ " + failPrefix + " : " + e.getMessage())));
            }
        });
    }

    private static LiteralArgumentBuilder<FabricClientCommandSource> buildTeamCommand() {
        return ClientCommandManager.literal("team")
            .executes(c -> { TeamManager.info(); return 1; })
            .then(ClientCommandManager.literal("info")
                .executes(c -> { TeamManager.info(); return 1; }))
            .then(ClientCommandManager.literal("list")
                .executes(c -> { TeamManager.list(); return 1; }))
            .then(ClientCommandManager.literal("create")
                .then(ClientCommandManager.argument("name", StringArgumentType.greedyString())
                    .executes(c -> { TeamManager.create(StringArgumentType.getString(c, "name")); return 1; })))
            .then(ClientCommandManager.literal("rename")
                .then(ClientCommandManager.argument("name", StringArgumentType.greedyString())
                    .executes(c -> { TeamManager.rename(StringArgumentType.getString(c, "name")); return 1; })))
            .then(ClientCommandManager.literal("invite")
                .then(ClientCommandManager.argument("player", StringArgumentType.word())
                    .suggests((ctx, b) -> suggestPlayers(b))
                    .executes(c -> { TeamManager.invite(StringArgumentType.getString(c, "player")); return 1; })))
            .then(ClientCommandManager.literal("kick")
                .then(ClientCommandManager.argument("player", StringArgumentType.word())
                    .suggests((ctx, b) -> suggestPlayers(b))
                    .executes(c -> { TeamManager.kick(StringArgumentType.getString(c, "player")); return 1; })))
            .then(ClientCommandManager.literal("accept")
                .executes(c -> { TeamManager.respond(null, true); return 1; })
                .then(ClientCommandManager.argument("team", StringArgumentType.greedyString())
                    .executes(c -> { TeamManager.respond(StringArgumentType.getString(c, "team"), true); return 1; })))
            .then(ClientCommandManager.literal("refuse")
                .executes(c -> { TeamManager.respond(null, false); return 1; })
                .then(ClientCommandManager.argument("team", StringArgumentType.greedyString())
                    .executes(c -> { TeamManager.respond(StringArgumentType.getString(c, "team"), false); return 1; })))
            .then(ClientCommandManager.literal("leave")
                .executes(c -> { TeamManager.leave(); return 1; }));
    }

    private static LiteralArgumentBuilder<FabricClientCommandSource> buildTournamentCommand() {
        return ClientCommandManager.literal("tournament")
            .then(buildTeamCommand())
            .executes(c -> {
                class_310 mc = class_310.method_1551();
                if (mc.field_1724 != null) {
                    // The UUID is reduced to 32 lowercase hex characters, for example
                    // "123E4567-E89B-..." becomes "123e4567e89b...".
                    String myUuid = mc.field_1724.method_5845().replace("-", "").toLowerCase();
                    TournamentManager.fetchActiveTournament(myUuid);
                    // The screen always opens 100 ms later, whether or not the fetch above has
                    // finished. delayedExecutor runs on the common pool, so mc.execute moves the
                    // screen change back onto the client thread.
                    CompletableFuture.delayedExecutor(100L, TimeUnit.MILLISECONDS)
                            .execute(() -> mc.execute(() -> {
                                mc.method_1507(new LeagueTournamentScreen(false));
                            }));
                }
                return 1;
            });
    }

    // ── Tournament boards ──────────────
    // Les tableaux disponibles. Chaque tableau est un objet "tournament_board"
    // rattaché à l'événement courant : {id} = board_evt_<eventId>[_<view>].

    private static final String[] BOARD_VIEWS = { "score", "bracket", "losers" };

    /** Nom d'objet d'un tableau pour l'événement courant. */
    private static String boardObjectName(String view) {
        // The name is built from the event id as it stands. Callers check it first, because a null
        // id would give "board_evt_null". For example, event "42" with view "bracket" gives
        // "board_evt_42_bracket", and a null or empty view gives "board_evt_42".
        String evt = TournamentManager.eventId;
        return (view == null || view.isEmpty())
                ? "board_evt_" + evt
                : "board_evt_" + evt + "_" + view;
    }

    /** Libellé FR d'une vue de tableau. */
    private static String boardViewLabel(String view) {
        // The view must be non-null, because a switch on a null String throws
        // NullPointerException. An empty or unknown view falls to the full-board label.
        switch (view) {
            case "score": return "Classement";
            case "bracket": return "Tableau des gagnants";
            case "losers": return "Tableau des perdants";
            default: return "Tableau complet";
        }
    }

    /**
     * Pose le panneau d'un tableau dans le jeu, à la position du joueur qui
     * exécute la commande, orienté selon le yaw du joueur.
     */
    private static void placeTournamentBoardView(FabricClientCommandSource source, String view) {
        class_310 mc = class_310.method_1551();
        if (mc.field_1724 == null || mc.field_1687 == null) return;
        String evt = TournamentManager.eventId;
        if (evt == null || evt.isEmpty()) {
            source.sendFeedback(class_2561.method_43470("§8[§6Tournoi§8] §cAucun tournoi actif."));
            return;
        }
        String name = boardObjectName(view);
        // Déjà posé → inutile de recréer. Le joueur utilise `move` pour le déplacer.
        if (WorldObjectCache.getByNameOrId(name) != null) {
            source.sendFeedback(class_2561.method_43470(
                    "§8[§6Tournoi§8] §eCe panneau existe déjà. Utilisez §fmove§e pour le déplacer."));
            return;
        }
        WorldObjectData obj = new WorldObjectData("");
        obj.objectId = "tournament_board";
        obj.name = name;
        obj.displayName = boardViewLabel(view) + " - " + TournamentManager.eventTitle;
        obj.type = "tournament_board";
        obj.subType = view;
        obj.dimension = mc.field_1687.method_27983().method_29177().toString();
        // Position exacte des pieds du joueur.
        obj.x = mc.field_1724.method_23317();
        obj.y = mc.field_1724.method_23318();
        obj.z = mc.field_1724.method_23321();
        // Orientation selon le yaw du joueur.
        obj.yaw = mc.field_1724.method_36454();
        // New boards always start at 8 by 4 at scale 1. Use the size command to change this
        // afterwards.
        obj.width = 8.0;
        obj.height = 4.0;
        obj.scale = 1.0;
        obj.alpha = 1.0;
        obj.placed = true;
        obj.isActive = true;
        obj.interactionType = "none";

        WorldObjectRestClient rest =
                VelneZaMod.getWorldObjectRestClient();
        // With no REST client the command ends without any feedback.
        if (rest == null) return;
        // A null result means the save failed. The reply is posted back to the client thread
        // through mc.execute.
        rest.saveObject(obj).thenAccept(res -> mc.execute(() ->
                source.sendFeedback(class_2561.method_43470(res != null
                        ? "§8[§6Tournoi§8] §a✓ Panneau « " + boardViewLabel(view) + " » posé à vos pieds."
                        : "§8[§6Tournoi§8] §c✕ Erreur lors de la pose du panneau."))));
    }

    // Suggestions de vues de tableau.
    private static CompletableFuture<Suggestions> suggestBoardViews(SuggestionsBuilder builder) {
        String remaining = builder.getRemaining().toLowerCase();
        for (String v : BOARD_VIEWS) {
            // Matching is a lowercase prefix match, so empty input suggests all three views. Each
            // suggestion carries its label as a tooltip.
            if (v.startsWith(remaining)) builder.suggest(v, () -> boardViewLabel(v));
        }
        return builder.buildFuture();
    }

    /**
     * Change les dimensions du tableau de tournoi.
     */
    private static void updateTournamentBoardSize(FabricClientCommandSource source, String view, int w, int h) {
        if (TournamentManager.eventId == null || TournamentManager.eventId.isEmpty()) {
            source.sendFeedback(class_2561.method_43470("§8[§cVelneza§8] §cErreur: Aucun événement de tournoi actif n'est configuré."));
            return;
        }
        String boardName = boardObjectName(view);
        WorldObjectData obj = WorldObjectCache.getByNameOrId(boardName);
        if (obj == null) {
            source.sendFeedback(class_2561.method_43470("§8[§cVelneza§8] §cErreur: Aucun tableau de tournoi trouvé sous le nom " + boardName));
            return;
        }
        // The cached object is changed in place before the save. Whole numbers only reach here
        // from the caller's int arguments.
        obj.width = w;
        obj.height = h;
        WorldObjectRestClient rest = VelneZaMod.getWorldObjectRestClient();
        if (rest != null) {
            rest.saveObject(obj).thenAccept(res -> {
                if (res != null) {
                    source.sendFeedback(class_2561.method_43470("§8[§cVelneza§8] §aTableau redimensionné avec succès (" + w + "x" + h + ") !"));
                } else {
                    source.sendFeedback(class_2561.method_43470("§8[§cVelneza§8] §cErreur lors de la sauvegarde du tableau."));
                }
            });
        }
    }

    /**
     * Déplace le tableau de tournoi vers la position X, Y, Z actuelle du joueur.
     */
    private static void moveTournamentBoard(FabricClientCommandSource source, String view) {
        class_310 mc = class_310.method_1551();
        if (mc.field_1724 == null) return;
        if (TournamentManager.eventId == null || TournamentManager.eventId.isEmpty()) {
            source.sendFeedback(class_2561.method_43470("§8[§cVelneza§8] §cErreur: Aucun événement de tournoi actif n'est configuré."));
            return;
        }
        String boardName = boardObjectName(view);
        WorldObjectData obj = WorldObjectCache.getByNameOrId(boardName);
        if (obj == null) {
            source.sendFeedback(class_2561.method_43470("§8[§cVelneza§8] §cErreur: Aucun tableau de tournoi trouvé sous le nom " + boardName));
            return;
        }
        // The cached copy takes the player's dimension, feet position and yaw. Only these
        // placement fields are sent through updatePosition.
        obj.dimension = mc.field_1687.method_27983().method_29177().toString();
        obj.x = mc.field_1724.method_23317();
        obj.y = mc.field_1724.method_23318();
        obj.z = mc.field_1724.method_23321();
        obj.yaw = mc.field_1724.method_36454();
        WorldObjectRestClient rest = VelneZaMod.getWorldObjectRestClient();
        if (rest != null) {
            rest.updatePosition(obj.id, obj.dimension, obj.x, obj.y, obj.z, obj.yaw, obj.placement);
            // This feedback is sent right after the call, without waiting for any result.
            source.sendFeedback(class_2561.method_43470("§8[§cVelneza§8] §aTableau déplacé à votre position actuelle !"));
        }
    }

    /**
     * Pivote l'orientation yaw du tableau de tournoi.
     */
    private static void rotateTournamentBoard(FabricClientCommandSource source, float yaw, String view) {
        if (TournamentManager.eventId == null || TournamentManager.eventId.isEmpty()) {
            source.sendFeedback(class_2561.method_43470("§8[§cVelneza§8] §cErreur: Aucun événement de tournoi actif n'est configuré."));
            return;
        }
        String boardName = boardObjectName(view);
        WorldObjectData obj = WorldObjectCache.getByNameOrId(boardName);
        if (obj == null) {
            source.sendFeedback(class_2561.method_43470("§8[§cVelneza§8] §cErreur: Aucun tableau de tournoi trouvé sous le nom " + boardName));
            return;
        }
        // The yaw is set, not added. For example, rotating by 90 gives 90 whatever the board faced
        // before.
        obj.yaw = yaw;
        WorldObjectRestClient rest = VelneZaMod.getWorldObjectRestClient();
        if (rest != null) {
            // The other coordinates are sent back unchanged from the cache, so only the
            // orientation moves.
            rest.updatePosition(obj.id, obj.dimension, obj.x, obj.y, obj.z, obj.yaw, obj.placement);
            source.sendFeedback(class_2561.method_43470("§8[§cVelneza§8] §aTableau pivoté avec succès (" + yaw + "°) !"));
        }
    }

    private static CompletableFuture<Suggestions> suggestOnlinePlayers(
            CommandContext<FabricClientCommandSource> context, SuggestionsBuilder builder) {
        class_310 mc =
                class_310.method_1551();
        // When method_1562 returns null, no names are suggested.
        if (mc.method_1562() != null) {
            for (class_640 entry
                    : mc.method_1562().method_2880()) {
                builder.suggest(entry.method_2966().getName());
            }
        }
        return builder.buildFuture();
    }

    private static LiteralArgumentBuilder<FabricClientCommandSource> buildApprenticeMagicCommand(
            String literal) {
        // The whole tree needs canManageParcours. The add, remove and list branches also need
        // canGlobalAdmin, and stay hidden and unusable without it.
        return ClientCommandManager.literal(literal)
                .requires(source -> ClientAdminPermissions.canManageParcours())
                .executes(context -> toggleApprenticeBlade(context.getSource()))
                .then(ClientCommandManager.literal("true")
                        .executes(context -> setApprenticeBlade(context.getSource(), true)))
                .then(ClientCommandManager.literal("false")
                        .executes(context -> setApprenticeBlade(context.getSource(), false)))
                .then(ClientCommandManager.literal("reset")
                        .executes(context -> resetApprenticeMagic(context.getSource(), "all"))
                        .then(ClientCommandManager.argument("target", StringArgumentType.word())
                                .suggests((context, builder) -> {
                                    // The future returned here is ignored. The names go into the
                                    // same builder, "all" is added after them, and a single future
                                    // is built from the lot.
                                    suggestOnlinePlayers(context, builder);
                                    builder.suggest("all");
                                    return builder.buildFuture();
                                })
                                .executes(context -> resetApprenticeMagic(context.getSource(),
                                        StringArgumentType.getString(context, "target")))))
                .then(ClientCommandManager.literal("add")
                        .requires(source -> ClientAdminPermissions.canGlobalAdmin())
                        .then(ClientCommandManager.argument("player", StringArgumentType.word())
                                .suggests(VelneZaCommands::suggestOnlinePlayers)
                                .executes(context -> changeApprenticeGrant(
                                        context.getSource(), "add",
                                        StringArgumentType.getString(context, "player")))))
                .then(ClientCommandManager.literal("remove")
                        .requires(source -> ClientAdminPermissions.canGlobalAdmin())
                        .then(ClientCommandManager.argument("player", StringArgumentType.word())
                                .suggests(VelneZaCommands::suggestOnlinePlayers)
                                .executes(context -> changeApprenticeGrant(
                                        context.getSource(), "remove",
                                        StringArgumentType.getString(context, "player")))))
                .then(ClientCommandManager.literal("list")
                        .requires(source -> ClientAdminPermissions.canGlobalAdmin())
                        .executes(context -> listApprenticeGrants(context.getSource(), ""))
                        .then(ClientCommandManager.argument("player", StringArgumentType.word())
                                .executes(context -> listApprenticeGrants(context.getSource(),
                                        StringArgumentType.getString(context, "player")))));
    }

    private static int resetApprenticeMagic(FabricClientCommandSource source, String target) {
        // A null, blank or "all" target in any case resets everyone by sending null. A player
        // literally named "all" cannot be targeted alone.
        boolean all = target == null || target.isBlank() || "all".equalsIgnoreCase(target);
        AdminMagicApi.resetApprentice(all ? null : target, result -> {
            if (result.has("success") && result.get("success").getAsBoolean()) {
                // A missing count reads as 0. Only exactly 1 uses the singular, so 0 reads as
                // plural.
                int reset = result.has("reset") ? result.get("reset").getAsInt() : 0;
                source.sendFeedback(class_2561.method_43470("§a[AdminMagic] " + reset
                        + (reset == 1 ? " effet de l'Apprenti réinitialisé."
                        : " effets de l'Apprenti réinitialisés.")));
            } else {
                String error = result.has("error")
                        ? result.get("error").getAsString() : "Erreur backend";
                source.sendFeedback(class_2561.method_43470("§c[AdminMagic] " + error));
            }
        });
        // Returning 1 only means the request was sent. The outcome arrives later in the callback.
        return 1;
    }

    private static int toggleApprenticeBlade(FabricClientCommandSource source) {
        // The toggle uses the locally cached apprentice flag, not the backend.
        return setApprenticeBlade(source, !AdminMagicState.isApprentice());
    }

    private static int setApprenticeBlade(FabricClientCommandSource source, boolean enabled) {
        // Enabling is refused while the full blade is active, and returns 0. Disabling is always
        // allowed.
        if (enabled && AdminMagicState.isFull()) {
            source.sendFeedback(class_2561.method_43470("§c[AdminMagic] Désactivez d'abord la Lame de l'Autorité."));
            return 0;
        }
        // Désactivation : aucune vérification d'autorisation.
        if (!enabled) {
            // The local flag is cleared only after the backend reports success. A failure gives no
            // message.
            AdminMagicApi.toggleApprenticeMagic(false, result -> {
                if (result.has("success") && result.get("success").getAsBoolean()) {
                    AdminMagicState.setApprenticeActive(false);
                    source.sendFeedback(class_2561.method_43470("§c[AdminMagic] Lame de l'Apprenti désactivée."));
                }
            });
            return 1;
        }
        // Activation : vérifie l'autorisation backend d'abord.
        AdminMagicApi.fetchApprenticeStatus(status -> {
            // A missing "granted" field counts as not granted. The result is cached even when it
            // is false.
            boolean granted = status.has("granted") && status.get("granted").getAsBoolean();
            AdminMagicState.setApprenticeGranted(granted);
            if (!granted) {
                source.sendFeedback(class_2561.method_43470("§c[AdminMagic] Un administrateur global doit d'abord vous accorder la Lame de l'Apprenti."));
                return;
            }
            // Activation is requested only after the grant check passes, so the two backend calls
            // always run in this order.
            AdminMagicApi.toggleApprenticeMagic(true, result -> {
                if (result.has("success") && result.get("success").getAsBoolean()) {
                    AdminMagicState.setApprenticeActive(true);
                    // Rafraîchit le snapshot d'état.
                    AdminMagicApi.fetchStateSnapshot();
                    source.sendFeedback(class_2561.method_43470(
                            "§a[AdminMagic] Lame de l'Apprenti activée : SHACO, CHAMELEON, SCREAMER."));
                }
            });
        });
        return 1;
    }

    private static int changeApprenticeGrant(FabricClientCommandSource source, String action, String player) {
        AdminMagicApi.changeApprenticeGrant(action, player, result -> {
            if (result.has("success") && result.get("success").getAsBoolean()) {
                source.sendFeedback(class_2561.method_43470("§a[AdminMagic] Grant " + action + " appliqué à §f" + player + "§a."));
            } else {
                String error = result.has("error") ? result.get("error").getAsString() : "Erreur backend";
                source.sendFeedback(class_2561.method_43470("§c[AdminMagic] " + error));
            }
        });
        return 1;
    }

    private static int listApprenticeGrants(FabricClientCommandSource source, String filter) {
        AdminMagicApi.listApprenticeGrants(result -> {
            if (!result.has("grants") || !result.get("grants").isJsonArray()) {
                source.sendFeedback(class_2561.method_43470("§c[AdminMagic] Impossible de charger les grants."));
                return;
            }
            // The filter is a case-insensitive substring match, and a blank filter lists every
            // grant.
            String wanted = filter == null ? "" : filter.trim().toLowerCase();
            List<String> names = new ArrayList<>();
            for (JsonElement element : result.getAsJsonArray("grants")) {
                JsonObject grant = element.getAsJsonObject();
                // The username is preferred over the UUID. Each grant must carry one of the two,
                // because a missing "player_uuid" makes getAsString fail on null.
                String name = grant.has("username")
                        ? grant.get("username").getAsString()
                        : grant.get("player_uuid").getAsString();
                if (!wanted.isBlank() && !name.toLowerCase().contains(wanted)) continue;
                names.add(name);
            }
            // Names are joined with a grey comma, and each name is shown in white.
            source.sendFeedback(class_2561.method_43470(names.isEmpty()
                    ? "§7[AdminMagic] Aucun grant correspondant."
                    : "§6[AdminMagic] Lames de l'Apprenti : §f" + String.join("§7, §f", names)));
        });
        return 1;
    }

    // ── /player-msg-blocked : gestion des messages bloqués ──────
    private static LiteralArgumentBuilder<FabricClientCommandSource> buildBlockedMessagesAdminCommand() {
        // The whole tree needs canGlobalAdmin. "list" alone is the same as an empty player filter
        // at page 1.
        return ClientCommandManager.literal("player-msg-blocked")
                .requires(source -> ClientAdminPermissions.canGlobalAdmin())
                .then(ClientCommandManager.literal("list")
                        .executes(c -> listBlockedMessages(c.getSource(), "", 1))
                        .then(ClientCommandManager.argument("player", StringArgumentType.word())
                                .suggests((ctx, b) -> suggestPlayers(b))
                                .executes(c -> listBlockedMessages(c.getSource(),
                                        StringArgumentType.getString(c, "player"), 1))
                                .then(ClientCommandManager.argument("page", IntegerArgumentType.integer(1))
                                        .executes(c -> listBlockedMessages(c.getSource(),
                                                StringArgumentType.getString(c, "player"),
                                                IntegerArgumentType.getInteger(c, "page"))))))
                .then(ClientCommandManager.literal("show")
                        .then(ClientCommandManager.argument("id", StringArgumentType.word())
                                .executes(c -> showBlockedMessage(c.getSource(),
                                        StringArgumentType.getString(c, "id")))));
    }

    /**
     * The hours argument is bounded 1 to 720 by the parser, so adminMuteLwChat never receives zero
     * or a negative value. An omitted reason is passed as "". The player argument is a single
     * word, and the greedy reason has to come last.
     */
    private static LiteralArgumentBuilder<FabricClientCommandSource> buildLwChatAdminCommand() {
        return literal("lw-chat")
                .requires(source -> ClientAdminPermissions.canGlobalAdmin())
                .then(literal("mute")
                        .then(argument("player", StringArgumentType.word())
                                .suggests((context, builder) -> suggestPlayers(builder))
                                .then(argument("hours", IntegerArgumentType.integer(1, 720))
                                        .executes(context -> adminMuteLwChat(context.getSource(),
                                                StringArgumentType.getString(context, "player"),
                                                IntegerArgumentType.getInteger(context, "hours"), ""))
                                        .then(argument("reason", StringArgumentType.greedyString())
                                                .executes(context -> adminMuteLwChat(context.getSource(),
                                                        StringArgumentType.getString(context, "player"),
                                                        IntegerArgumentType.getInteger(context, "hours"),
                                                        StringArgumentType.getString(context, "reason")))))))
                .then(literal("unmute")
                        .then(argument("player", StringArgumentType.word())
                                .suggests((context, builder) -> suggestPlayers(builder))
                                .executes(context -> adminUnmuteLwChat(context.getSource(),
                                        StringArgumentType.getString(context, "player"), ""))
                                .then(argument("reason", StringArgumentType.greedyString())
                                        .executes(context -> adminUnmuteLwChat(context.getSource(),
                                                StringArgumentType.getString(context, "player"),
                                                StringArgumentType.getString(context, "reason"))))))
                .then(literal("status")
                        .then(argument("player", StringArgumentType.word())
                                .suggests((context, builder) -> suggestPlayers(builder))
                                .executes(context -> showLwChatMuteStatus(context.getSource(),
                                        StringArgumentType.getString(context, "player")))))
                .then(literal("list")
                        .executes(context -> listLwChatMutes(context.getSource())));
    }

    /**
     * The bare command and "menu" both open the admin screen.
     */
    private static LiteralArgumentBuilder<FabricClientCommandSource> buildIllegalItemAdminCommand() {
        return literal("illegal-items")
                .requires(source -> ClientAdminPermissions.canGlobalAdmin())
                .executes(context -> {
                    IllegalItemAdminScreen.openDeferred();
                    return 1;
                })
                .then(literal("menu")
                        .executes(context -> {
                            IllegalItemAdminScreen.openDeferred();
                            return 1;
                        }))
                .then(literal("list")
                        .executes(context -> listIllegalItemReports(context.getSource(), 1))
                        .then(argument("page", IntegerArgumentType.integer(1))
                                .executes(context -> listIllegalItemReports(context.getSource(), IntegerArgumentType.getInteger(context, "page")))))
                .then(literal("resolve")
                        .then(argument("report_id", StringArgumentType.word())
                                .suggests((context, builder) -> {
                                    // Suggestions come from IllegalItemMonitor.adminReports(), and
                                    // entries that are not objects are skipped. These are only
                                    // hints; any word is accepted as report_id.
                                    for (JsonElement element : IllegalItemMonitor.adminReports()) {
                                        if (element.isJsonObject()) builder.suggest(jsonString(element.getAsJsonObject(), "report_id"));
                                    }
                                    return builder.buildFuture();
                                })
                                .then(argument("resolution", StringArgumentType.word())
                                        .suggests((context, builder) -> { builder.suggest("RETURNED"); builder.suggest("DISMISSED"); builder.suggest("ESCALATED"); return builder.buildFuture(); })
                                        .executes(context -> resolveIllegalItemReport(context.getSource(), StringArgumentType.getString(context, "report_id"), StringArgumentType.getString(context, "resolution"))))));
    }

    private static int listIllegalItemReports(FabricClientCommandSource source, int page) {
        // Only reports in the OPEN state are requested.
        IllegalItemMonitor.loadAdminReports("OPEN", page, body -> {
            JsonArray reports = body.getAsJsonArray("reports");
            // The count is the size of the page that was returned, not the total number of open
            // reports.
            source.sendFeedback(class_2561.method_43470("§5[VelneZa] §fRapports d’objets illégaux — page " + page + " : §d" + reports.size()));
            for (JsonElement element : reports) {
                JsonObject report = element.getAsJsonObject();
                source.sendFeedback(class_2561.method_43470("§7• §f" + jsonString(report, "report_id") + " §8— §e" + jsonString(report, "player_name") + " §7— §c" + jsonString(report, "item_id") + " §f\"" + jsonString(report, "custom_name") + "§f\""));
            }
        }, error -> source.sendFeedback(class_2561.method_43470("§c[VelneZa] " + error)));
        return 1;
    }

    private static int resolveIllegalItemReport(FabricClientCommandSource source, String reportId, String resolution) {
        IllegalItemMonitor.resolveAdminReport(reportId, resolution,
                body -> source.sendFeedback(class_2561.method_43470("§a[VelneZa] Rapport résolu : " + resolution)),
                error -> source.sendFeedback(class_2561.method_43470("§c[VelneZa] " + error)));
        return 1;
    }

    /**
     * "number"/"numero", "preview"/"apercu" and "confirm"/"confirmer" are aliases that reach the
     * same handlers. "remove" takes no reason, and "add" without a reason passes "".
     */
    private static LiteralArgumentBuilder<FabricClientCommandSource> buildPhoneAdminCommand() {
        return literal("phone")
                .requires(source -> ClientAdminPermissions.canGlobalAdmin())
                .then(literal("block")
                        .then(literal("list")
                                .executes(context -> listAdminPhoneBlocks(context.getSource())))
                        .then(literal("add")
                                .then(argument("player", StringArgumentType.word())
                                        .suggests((context, builder) -> suggestPlayers(builder))
                                        .executes(context -> setAdminPhoneBlock(context.getSource(), StringArgumentType.getString(context, "player"), true, ""))
                                        .then(argument("reason", StringArgumentType.greedyString())
                                                .executes(context -> setAdminPhoneBlock(context.getSource(),
                                                        StringArgumentType.getString(context, "player"), true,
                                                        StringArgumentType.getString(context, "reason"))))))
                        .then(literal("remove")
                                .then(argument("player", StringArgumentType.word())
                                        .suggests((context, builder) -> suggestPlayers(builder))
                                        .executes(context -> setAdminPhoneBlock(context.getSource(), StringArgumentType.getString(context, "player"), false, "")))))
                .then(literal("pin")
                        .then(literal("reset")
                                .then(argument("player", StringArgumentType.word())
                                        .suggests((context, builder) -> suggestKnownPhonePlayers(builder))
                                        .executes(context -> resetAdminPhonePin(context.getSource(), StringArgumentType.getString(context, "player"))))))
                .then(phoneNumberAdminNode("number", "set"))
                .then(phoneNumberAdminNode("numero", "changer"))
                .then(literal("reset-all")
                        .then(literal("preview")
                                .executes(context -> previewAdminPhoneReset(context.getSource(), true)))
                        .then(literal("apercu")
                                .executes(context -> previewAdminPhoneReset(context.getSource(), true)))
                        .then(literal("confirm")
                                .then(argument("token", StringArgumentType.word())
                                        .suggests((context, builder) -> suggestResetToken(builder, true))
                                        .executes(context -> confirmAdminPhoneReset(context.getSource(), true, StringArgumentType.getString(context, "token")))))
                        .then(literal("confirmer")
                                .then(argument("token", StringArgumentType.word())
                                        .suggests((context, builder) -> suggestResetToken(builder, true))
                                        .executes(context -> confirmAdminPhoneReset(context.getSource(), true, StringArgumentType.getString(context, "token"))))));
    }

    /**
     * Builds the same player-then-number subtree under whatever root and action names are given,
     * which lets both spellings share one handler.
     */
    private static LiteralArgumentBuilder<FabricClientCommandSource> phoneNumberAdminNode(String root, String action) {
        return literal(root)
                .then(literal(action)
                        .then(argument("player", StringArgumentType.word())
                                .suggests((context, builder) -> suggestKnownPhonePlayers(builder))
                                .then(argument("number", StringArgumentType.word())
                                        .executes(context -> setAdminPhoneNumber(context.getSource(),
                                                StringArgumentType.getString(context, "player"),
                                                StringArgumentType.getString(context, "number"))))));
    }

    private static int setAdminPhoneNumber(FabricClientCommandSource source, String player, String rawNumber) {
        // The permission is checked again when the command runs, not only through requires() when
        // the tree is built.
        if (!checkGlobalAdminPermission(source)) return 0;
        // Everything but digits is dropped before the length check, so "06 12-34-56" becomes
        // "06123456" (8 digits, accepted). A null argument becomes "" and fails the check below.
        String number = rawNumber == null ? "" : rawNumber.replaceAll("\\D", "");
        // The 4 to 15 bound counts digits only, after stripping, so spaces or dashes in the input
        // never count toward it.
        if (number.length() < 4 || number.length() > 15) {
            source.sendFeedback(class_2561.method_43470("§5[§fVelneZa§5] §c" + (LanguageUtil.isEnglish() ? "The number must contain 4 to 15 digits." : "Le numéro doit contenir 4 à 15 chiffres.")));
            return 0;
        }
        PhoneSocialClient.get().adminSetPhoneNumber(player, number, body ->
                source.sendFeedback(class_2561.method_43470("§5[§fVelneZa§5] §a" + (LanguageUtil.isEnglish()
                        ? "PokéPhone number updated for " : "Numéro PokéPhone modifié pour ")
                        + jsonString(body, "username") + "§a : §f"
                        + PhoneNumberFormatter.format(jsonString(body, "phone_number")))),
                error -> {
                    // A null error is concatenated as the text "null".
                    String message = error;
                    // "phone_number_in_use:<owner>" names the player who already holds the number
                    if (error != null && error.startsWith("phone_number_in_use:")) {
                        // Everything after the first colon is kept as the holder, so
                        // "phone_number_in_use:Steve" yields "Steve". Any other error text is
                        // shown unchanged.
                        String holder = error.substring(error.indexOf(':') + 1);
                        message = LanguageUtil.isEnglish()
                                ? "This number already belongs to " + holder + "."
                                : "Ce numéro appartient déjà à " + holder + ".";
                    }
                    source.sendFeedback(class_2561.method_43470("§5[§fVelneZa§5] §c" + message));
                });
        return 1;
    }

    private static LiteralArgumentBuilder<FabricClientCommandSource> buildPhoneUserCommand() {
        return literal("phone")
                .then(literal("sms")
                        .then(argument("thread_id", StringArgumentType.word())
                                .executes(context -> openSmsNotificationThread(
                                        context.getSource(), StringArgumentType.getString(context, "thread_id")))));
    }

    /**
     * With no subcommand, this prints usage and the support-scope notice. The message argument is
     * greedy, so it must come last.
     */
    private static LiteralArgumentBuilder<FabricClientCommandSource> buildTicketUserCommand() {
        return literal("ticket")
                .executes(context -> {
                    boolean en = LanguageUtil.isEnglish();
                    context.getSource().sendFeedback(class_2561.method_43470(en
                            ? "§6[VelneZa Support] §fUse §e/velneza ticket new <type> <message> §for §e/velneza ticket list§f.\n§cVelneZa only: Cobblemon Academy 2.0 requests are not handled here."
                            : "§6[Support VelneZa] §fUtilisez §e/velneza ticket new <type> <message> §fou §e/velneza ticket list§f.\n§cVelneZa uniquement : les demandes Cobblemon Academy 2.0 ne sont pas traitées ici."));
                    return 1;
                })
                .then(literal("new")
                        .then(argument("type", StringArgumentType.word())
                                .suggests((context, builder) -> class_2172.method_9265(SupportTicketClient.categorySuggestions(), builder))
                                .then(argument("message", StringArgumentType.greedyString())
                                        .executes(context -> createSupportTicket(context.getSource(),
                                                StringArgumentType.getString(context, "type"),
                                                StringArgumentType.getString(context, "message"))))))
                .then(literal("list")
                        .executes(context -> listSupportTickets(context.getSource())))
                .then(literal("view")
                        .then(argument("ticket", StringArgumentType.word())
                                .executes(context -> viewSupportTicket(context.getSource(),
                                        StringArgumentType.getString(context, "ticket")))));
    }

    private static int createSupportTicket(FabricClientCommandSource source, String type, String message) {
        // The language is read once, before the request, so the reply uses the language that was
        // active when the command was typed, even if it changes while waiting.
        boolean en = LanguageUtil.isEnglish();
        // This is sent before the request, so the player sees feedback while the reply is pending.
        source.sendFeedback(class_2561.method_43470(en ? "§7[VelneZa Support] Sending ticket…" : "§7[Support VelneZa] Envoi du ticket…"));
        SupportTicketClient.create(type, message, body -> {
            // If the response has no ticket object, an empty one is used, so the id comes from
            // SupportTicketClient.string on an empty object.
            JsonObject ticket = body.has("ticket") ? body.getAsJsonObject("ticket") : new JsonObject();
            String id = SupportTicketClient.string(ticket, "public_id");
            // The five-ticket maximum appears here only as text. Nothing in this method counts or
            // enforces it.
            source.sendFeedback(class_2561.method_43470(en
                    ? "§a[VelneZa Support] Ticket created: §f" + id + "§a. Maximum: five active tickets."
                    : "§a[Support VelneZa] Ticket créé : §f" + id + "§a. Maximum : cinq tickets actifs."));
            source.sendFeedback(class_2561.method_43470(en
                    ? "§cVelneZa support only. Cobblemon Academy 2.0 requests must use its official support channels."
                    : "§cSupport VelneZa uniquement. Les demandes Cobblemon Academy 2.0 doivent utiliser ses canaux officiels."));
        }, error -> source.sendFeedback(class_2561.method_43470("§c[Support VelneZa] " + ticketError(error, en))));
        return 1;
    }

    private static int listSupportTickets(FabricClientCommandSource source) {
        boolean en = LanguageUtil.isEnglish();
        SupportTicketClient.mine(body -> {
            JsonArray tickets = SupportTicketClient.array(body, "tickets");
            source.sendFeedback(class_2561.method_43470(en ? "§6§l── Your last VelneZa tickets ──" : "§6§l── Vos derniers tickets VelneZa ──"));
            if (tickets.isEmpty()) source.sendFeedback(class_2561.method_43470(en ? "§7No ticket found." : "§7Aucun ticket trouvé."));
            for (JsonElement element : tickets) {
                JsonObject ticket = element.getAsJsonObject();
                String status = SupportTicketClient.string(ticket, "status");
                // Only CLOSED and IN_PROGRESS get their own colour. Any other status, including a
                // missing one, shows as open. Keep this mapping in step with the label mapping
                // below.
                String color = "CLOSED".equals(status) ? "§a" : "IN_PROGRESS".equals(status) ? "§e" : "§b";
                String category = SupportTicketClient.string(ticket, en ? "category_name_en" : "category_name_fr");
                String message = SupportTicketClient.string(ticket, "message");
                // Messages longer than 70 characters are cut to 69 characters plus "…", so a
                // 100-character message shows as 70 characters.
                if (message.length() > 70) message = message.substring(0, 69) + "…";
                // This uses the same three-way status split as the colour above. An unknown status
                // is labelled Open.
                String statusLabel = "CLOSED".equals(status) ? (en ? "Closed" : "Fermé")
                        : "IN_PROGRESS".equals(status) ? (en ? "In progress" : "En traitement") : (en ? "Open" : "Ouvert");
                String id = SupportTicketClient.string(ticket, "public_id");
                // Each line carries the "/velneza ticket view <id>" command for its own ticket,
                // which leads to the detail view handled by viewSupportTicket.
                class_2561 line = class_2561.method_43470("§e" + id + " §7· " + color + statusLabel + " §7· §b" + category + " §7— §f" + message).method_27661()
                        .method_27694(style -> style.method_10958(new class_2558(class_2558.class_2559.field_11750, "/velneza ticket view " + id)));
                // The latest reply is attached to the line and also printed below it, so it can be
                // read without interacting with the line. A last_public_note that is not an object
                // is treated as absent.
                if (ticket.has("last_public_note") && ticket.get("last_public_note").isJsonObject()) {
                    String note = SupportTicketClient.string(ticket.getAsJsonObject("last_public_note"), "body");
                    line = line.method_27661().method_27694(style -> style.method_10949(new class_2568(class_2568.class_5247.field_24342, class_2561.method_43470("§b" + (en ? "Latest reply: " : "Dernière réponse : ") + "§f" + note))));
                    source.sendFeedback(line);
                    source.sendFeedback(class_2561.method_43470("  §b↳ " + (en ? "Latest reply: " : "Dernière réponse : ") + "§f" + note));
                } else {
                    source.sendFeedback(line);
                }
            }
            // This footer is sent after every successful list, including an empty one.
            source.sendFeedback(class_2561.method_43470(en
                    ? "§cVelneZa support only — no direct Cobblemon Academy 2.0 requests."
                    : "§cSupport VelneZa uniquement — aucune demande directe Cobblemon Academy 2.0."));
        }, error -> source.sendFeedback(class_2561.method_43470("§c[Support VelneZa] " + ticketError(error, en))));
        return 1;
    }

    private static int viewSupportTicket(FabricClientCommandSource source, String ticketId) {
        boolean en = LanguageUtil.isEnglish();
        SupportTicketClient.mineDetail(ticketId, body -> {
            // A missing or non-object ticket falls back to an empty object rather than failing.
            JsonObject ticket = body.has("ticket") && body.get("ticket").isJsonObject() ? body.getAsJsonObject("ticket") : new JsonObject();
            source.sendFeedback(class_2561.method_43470("§6§l── " + SupportTicketClient.string(ticket, "public_id") + " ──"));
            source.sendFeedback(class_2561.method_43470("§7" + (en ? "Your request: " : "Votre demande : ") + "§f" + SupportTicketClient.string(ticket, "message")));
            JsonArray notes = SupportTicketClient.array(ticket, "notes");
            if (notes.isEmpty()) source.sendFeedback(class_2561.method_43470(en ? "§7No administrator reply yet." : "§7Aucune réponse administrateur pour le moment."));
            for (JsonElement element : notes) {
                // Notes that are not objects are skipped silently.
                if (!element.isJsonObject()) continue;
                JsonObject note = element.getAsJsonObject();
                source.sendFeedback(class_2561.method_43470("§b" + SupportTicketClient.string(note, "author_name") + " §7— §f" + SupportTicketClient.string(note, "body")));
            }
            // The close reason is shown only for tickets whose status is CLOSED.
            if ("CLOSED".equals(SupportTicketClient.string(ticket, "status")))
                source.sendFeedback(class_2561.method_43470("§a" + (en ? "Closed reason: " : "Motif de fermeture : ") + SupportTicketClient.string(ticket, "close_reason")));
        }, error -> source.sendFeedback(class_2561.method_43470("§c[Support VelneZa] " + ticketError(error, en))));
        return 1;
    }

    /**
     * Both the bare command and "menu" open the inbox. "notifications" with no argument only reads
     * the current setting, while "on" and "off" change it.
     */
    private static LiteralArgumentBuilder<FabricClientCommandSource> buildTicketAdminCommand() {
        return ClientCommandManager.literal("ticket")
                .requires(source -> ClientAdminPermissions.canGlobalAdmin())
                .executes(context -> openTicketAdminMenu(context.getSource()))
                .then(ClientCommandManager.literal("menu").executes(context -> openTicketAdminMenu(context.getSource())))
                .then(ClientCommandManager.literal("notifications")
                        .executes(context -> ticketNotificationState(context.getSource(), null))
                        .then(ClientCommandManager.literal("on").executes(context -> ticketNotificationState(context.getSource(), true)))
                        .then(ClientCommandManager.literal("off").executes(context -> ticketNotificationState(context.getSource(), false))));
    }

    /**
     * Permission is checked again at execution as well as in requires. A denied call returns 0
     * before any request is made.
     */
    private static int openTicketAdminMenu(FabricClientCommandSource source) {
        if (!checkGlobalAdminPermission(source)) return 0;
        source.sendFeedback(class_2561.method_43470(LanguageUtil.isEnglish()
                ? "§7[VelneZa Support] Opening ticket inbox…"
                : "§7[Support VelneZa] Ouverture de la boîte des tickets…"));
        SupportTicketAdminScreen.openDeferred();
        return 1;
    }

    /**
     * A null enabled value means query only. True or false sends a change. Either way the reply is
     * reported through the same callbacks.
     */
    private static int ticketNotificationState(FabricClientCommandSource source, Boolean enabled) {
        if (!checkGlobalAdminPermission(source)) return 0;
        final boolean en = LanguageUtil.isEnglish();
        Consumer<com.google.gson.JsonObject> done = json -> {
            // A missing notifications_enabled key is reported as disabled.
            boolean active = json.has("notifications_enabled")
                    && json.get("notifications_enabled").getAsBoolean();
            source.sendFeedback(class_2561.method_43470(active
                    ? en ? "§a[VelneZa Support] Ticket notifications enabled."
                         : "§a[Support VelneZa] Notifications de tickets activées."
                    : en ? "§c[VelneZa Support] Ticket notifications disabled."
                         : "§c[Support VelneZa] Notifications de tickets désactivées."));
        };
        Consumer<String> fail = error -> source.sendFeedback(class_2561.method_43470("§c[Support VelneZa] "
                + ticketError(error, en)));
        // Returning 1 only means the request was issued. The outcome arrives later through done or
        // fail.
        if (enabled == null) SupportTicketClient.preferences(done, fail);
        else SupportTicketClient.setNotifications(enabled, done, fail);
        return 1;
    }

    private static LiteralArgumentBuilder<FabricClientCommandSource> buildOnyxPcAdminCommand() {
        return ClientCommandManager.literal("onyx-pc")
                .requires(source -> ClientAdminPermissions.canGlobalAdmin())
                .then(ClientCommandManager.literal("block-quest")
                        .executes(context -> onyxPcBlockQuest(context.getSource(), null))
                        .then(ClientCommandManager.literal("true").executes(context -> onyxPcBlockQuest(context.getSource(), true)))
                        .then(ClientCommandManager.literal("false").executes(context -> onyxPcBlockQuest(context.getSource(), false))));
    }

    /**
     * As with tickets, a null enabled value reads the quest gate and true or false sets it.
     */
    private static int onyxPcBlockQuest(FabricClientCommandSource source, Boolean enabled) {
        if (!checkGlobalAdminPermission(source)) return 0;
        final boolean en = LanguageUtil.isEnglish();
        Consumer<Boolean> success = active -> {
            String state = active ? (en ? "enabled" : "activé") : (en ? "disabled" : "désactivé");
            source.sendFeedback(class_2561.method_43470("§6[Onyx PC] §f"
                    + (en ? "Quest gate: §e" : "Blocage par quête : §e") + state + "§f."));
            // The extra explanation about when the change takes effect is shown only after a set,
            // not after a plain read.
            if (enabled != null) {
                source.sendFeedback(class_2561.method_43470(active
                        ? (en
                        ? "§7The quest will be required again on the next PC opening. Sessions already open are not interrupted."
                        : "§7La quête sera de nouveau requise à la prochaine ouverture du PC. Les sessions déjà ouvertes ne sont pas interrompues.")
                        : (en
                        ? "§7After the normal boot, the PC opens directly on the desktop. Setup, tutorial and quest progress are not changed."
                        : "§7Après le démarrage normal, le PC s'ouvre directement sur le bureau. L'initialisation, le tutoriel et la quête ne sont pas modifiés.")));
            }
        };
        Consumer<String> failure = error -> source.sendFeedback(class_2561.method_43470("§c[Onyx PC] "
                + (en ? "Update refused: " : "Modification refusée : ") + error));
        if (enabled == null) OnyxAccessPolicy.adminRead(success, failure);
        else OnyxAccessPolicy.adminSet(enabled, success, failure);
        return 1;
    }

    private static String ticketError(String error, boolean en) {
        // String.valueOf turns a null error into "null", so the switch never throws. Unknown codes
        // fall through to the default, which replaces underscores with spaces, e.g.
        // "ticket_closed" becomes "ticket closed".
        return switch (String.valueOf(error)) {
            case "ticket_open_limit_reached" -> en
                    ? "You already have five active tickets." : "Vous avez déjà cinq tickets actifs.";
            case "ticket_category_invalid" -> en
                    ? "Unknown or disabled category." : "Catégorie inconnue ou désactivée.";
            case "ticket_message_too_short" -> en
                    ? "The message must contain at least 10 characters."
                    : "Le message doit contenir au moins 10 caractères.";
            case "ticket_revision_conflict" -> en
                    ? "Ticket changed. Refresh and retry." : "Le ticket a changé. Actualisez puis réessayez.";
            case "session_required", "authentication_required" -> en
                    ? "A validated VelneZa session is required."
                    : "Une session VelneZa validée est requise.";
            default -> String.valueOf(error).replace('_', ' ');
        };
    }

    /**
     * The thread must still exist in the local social state. If it does not, the state is
     * reconciled and 0 is returned without touching the screen.
     */
    private static int openSmsNotificationThread(FabricClientCommandSource source, String threadId) {
        JsonObject conversation = PhoneSocialState.get().conversationByThread(threadId);
        if (conversation == null) {
            PhoneSocialState.get().reconcile();
            source.sendFeedback(class_2561.method_43470(LanguageUtil.isEnglish()
                    ? "§cThis SMS conversation is no longer available."
                    : "§cCette conversation SMS n’est plus disponible."));
            return 0;
        }
        String peerUuid = jsonString(conversation, "peer_uuid");
        String peerName = jsonString(conversation, "peer_name");
        // The thread is prepared before the SMS app is shown, so the app opens on this
        // conversation.
        SMSApp.prepareThread(threadId, peerUuid, peerName);
        class_310 mc = class_310.method_1551();
        // A phone screen that is already open is reused and switched to SMS. Otherwise a new phone
        // screen is opened directly on SMS.
        if (mc.field_1755 instanceof ModernLeaguePhoneScreen phone) {
            phone.openApp(ModernLeaguePhoneScreen.AppType.SMS);
        } else {
            mc.method_1507(new ModernLeaguePhoneScreen(ModernLeaguePhoneScreen.AppType.SMS));
        }
        return 1;
    }

    /**
     * Each subcommand has an English and a French alias with identical behaviour. Every reset path
     * here passes false, so it only covers Poké-Snap data, never all phones.
     */
    private static LiteralArgumentBuilder<FabricClientCommandSource> buildPokeSnapAdminCommand() {
        return ClientCommandManager.literal("pokesnap")
                .requires(source -> ClientAdminPermissions.canGlobalAdmin())
                .then(ClientCommandManager.literal("status").executes(context -> adminPokeSnapStatus(context.getSource())))
                .then(pokeSnapToggleNode("close", false))
                .then(pokeSnapToggleNode("fermer", false))
                .then(pokeSnapToggleNode("open", true))
                .then(pokeSnapToggleNode("ouvrir", true))
                .then(ClientCommandManager.literal("reset")
                        .then(ClientCommandManager.literal("preview").executes(context -> previewAdminPhoneReset(context.getSource(), false)))
                        .then(ClientCommandManager.literal("apercu").executes(context -> previewAdminPhoneReset(context.getSource(), false)))
                        .then(ClientCommandManager.literal("confirm")
                                .then(ClientCommandManager.argument("token", StringArgumentType.word())
                                        .suggests((context, builder) -> suggestResetToken(builder, false))
                                        .executes(context -> confirmAdminPhoneReset(context.getSource(), false,
                                                StringArgumentType.getString(context, "token")))))
                        .then(ClientCommandManager.literal("confirmer")
                                .then(ClientCommandManager.argument("token", StringArgumentType.word())
                                        .suggests((context, builder) -> suggestResetToken(builder, false))
                                        .executes(context -> confirmAdminPhoneReset(context.getSource(), false,
                                                StringArgumentType.getString(context, "token")))))
                );
    }

    /**
     * Same open/close/status shape as the Poké-Snap command, without the reset branch.
     */
    private static LiteralArgumentBuilder<FabricClientCommandSource> buildSmsAdminCommand() {
        return ClientCommandManager.literal("sms")
                .requires(source -> ClientAdminPermissions.canGlobalAdmin())
                .then(ClientCommandManager.literal("status").executes(context -> adminSmsStatus(context.getSource())))
                .then(smsToggleNode("close", false))
                .then(smsToggleNode("fermer", false))
                .then(smsToggleNode("open", true))
                .then(smsToggleNode("ouvrir", true));
    }

    /**
     * Only closing accepts a reason. The same literal without a reason sends an empty string.
     */
    private static LiteralArgumentBuilder<FabricClientCommandSource> smsToggleNode(String literal,
                                                                                    boolean open) {
        LiteralArgumentBuilder<FabricClientCommandSource> node = ClientCommandManager.literal(literal)
                .executes(context -> setAdminSmsOpen(context.getSource(), open, ""));
        if (!open) {
            // greedyString takes the rest of the line, spaces included, so this argument must stay
            // the last node.
            node.then(ClientCommandManager.argument("reason", StringArgumentType.greedyString())
                    .executes(context -> setAdminSmsOpen(context.getSource(), false,
                            StringArgumentType.getString(context, "reason"))));
        }
        return node;
    }

    private static int adminSmsStatus(FabricClientCommandSource source) {
        if (!checkGlobalAdminPermission(source)) return 0;
        PhoneSocialClient.get().adminSmsStatus(result -> {
            boolean en = LanguageUtil.isEnglish();
            boolean open = result.has("open") && result.get("open").getAsBoolean();
            source.sendFeedback(class_2561.method_43470("§5[§fSMS§5] "
                    + (open ? "§a" + (en ? "Open" : "Ouvert") : "§c" + (en ? "Closed" : "Fermé"))
                    + (jsonString(result, "reason").isBlank() ? "" : " §7— §e"
                    + jsonString(result, "reason"))));
        }, error -> source.sendFeedback(class_2561.method_43470("§5[§fSMS§5] §c" + error)));
        return 1;
    }

    private static int setAdminSmsOpen(FabricClientCommandSource source, boolean open, String reason) {
        if (!checkGlobalAdminPermission(source)) return 0;
        // A new random UUID is generated per invocation, so running the command twice sends two
        // different request ids.
        PhoneSocialClient.get().adminSetSmsOpen(open, reason, UUID.randomUUID().toString(), result ->
                        source.sendFeedback(class_2561.method_43470("§5[§fSMS§5] §a" + (open
                                ? LanguageUtil.isEnglish() ? "SMS reopened." : "SMS rouvert."
                                : LanguageUtil.isEnglish() ? "SMS closed for every player." : "SMS fermé pour tous les joueurs."))),
                error -> source.sendFeedback(class_2561.method_43470("§5[§fSMS§5] §c" + error)));
        return 1;
    }

    /**
     * Mirrors smsToggleNode: a reason is accepted only when closing.
     */
    private static LiteralArgumentBuilder<FabricClientCommandSource> pokeSnapToggleNode(String literal,
                                                                                        boolean open) {
        LiteralArgumentBuilder<FabricClientCommandSource> node = ClientCommandManager.literal(literal)
                .executes(context -> setAdminPokeSnapOpen(context.getSource(), open, ""));
        if (!open) {
            node.then(ClientCommandManager.argument("reason", StringArgumentType.greedyString())
                    .executes(context -> setAdminPokeSnapOpen(context.getSource(), false,
                            StringArgumentType.getString(context, "reason"))));
        }
        return node;
    }

    private static int resetAdminPhonePin(FabricClientCommandSource source, String player) {
        if (!checkGlobalAdminPermission(source)) return 0;
        // A fresh nonce is sent with each PIN reset request.
        String nonce = UUID.randomUUID().toString();
        PhoneSocialClient.get().adminResetPhonePin(player, nonce, result -> {
            boolean english = LanguageUtil.isEnglish();
            String name = jsonString(result, "username");
            // If the reply carries no username, the name typed by the admin is shown instead.
            if (name.isBlank()) name = player;
            source.sendFeedback(class_2561.method_43470("§5[§fVelneZa§5] §a" + (english
                    ? "Pok"+((char)0xE9)+"Phone PIN reset for " + name + ". A new PIN will be required when the phone opens."
                    : "PIN du Pok"+((char)0xE9)+"Phone réinitialisé pour " + name + ". Un nouveau PIN sera obligatoire à l'ouverture du téléphone.")));
        }, error -> source.sendFeedback(class_2561.method_43470("§5[§fVelneZa§5] §c" + (LanguageUtil.isEnglish()
                ? "PIN reset failed: "
                : "Échec du reset du PIN : ") + error)));
        return 1;
    }

    private static int adminPokeSnapStatus(FabricClientCommandSource source) {
        if (!checkGlobalAdminPermission(source)) return 0;
        PhoneSocialClient.get().adminPokeSnapStatus(result -> {
            boolean en = LanguageUtil.isEnglish();
            boolean open = result.has("open") && result.get("open").getAsBoolean();
            // When counts is absent, an empty object is used, so every count prints as 0.
            JsonObject counts = result.has("counts") ? result.getAsJsonObject("counts")
                    : new JsonObject();
            source.sendFeedback(class_2561.method_43470("§5[§fPoké-Snap§5] "
                    + (open ? "§a" + (en ? "Open" : "Ouvert") : "§c"
                    + (en ? "Closed" : "Fermé"))
                    + " §7— §f" + jsonLong(counts, "posts") + (en ? " posts, " : " publications, ")
                    + jsonLong(counts, "stories") + " stories, "
                    + jsonLong(counts, "profiles") + " profiles."
                    + (jsonString(result, "reason").isBlank() ? ""
                    : " §7— §e" + jsonString(result, "reason"))));
        }, error -> source.sendFeedback(class_2561.method_43470("§5[§fPoké-Snap§5] §c" + error)));
        return 1;
    }

    private static int setAdminPokeSnapOpen(FabricClientCommandSource source, boolean open, String reason) {
        if (!checkGlobalAdminPermission(source)) return 0;
        PhoneSocialClient.get().adminSetPokeSnapOpen(open, reason, UUID.randomUUID().toString(), result -> {
            boolean en = LanguageUtil.isEnglish();
            source.sendFeedback(class_2561.method_43470("§5[§fPoké-Snap§5] §a"
                    + (open ? en ? "Poké-Snap reopened." : "Poké-Snap a été rouvert."
                    : en ? "Poké-Snap closed for every player." : "Poké-Snap a été fermé pour tous les joueurs.")));
        }, error -> source.sendFeedback(class_2561.method_43470("§5[§fPoké-Snap§5] §c" + error)));
        return 1;
    }

    private static int previewAdminPhoneReset(FabricClientCommandSource source, boolean allPhones) {
        if (!checkGlobalAdminPermission(source)) return 0;
        PhoneSocialClient.get().adminPhoneResetPreview(allPhones, result -> {
            // The token and its expiry are remembered per scope so tab completion can offer them.
            // A newer preview overwrites the older token for the same scope.
            String token = jsonString(result, "token");
            long expires = jsonLong(result, "expires_at_ms");
            if (allPhones) {
                phoneResetAllToken = token;
                phoneResetAllTokenExpiresAt = expires;
            } else {
                pokeSnapResetToken = token;
                pokeSnapResetTokenExpiresAt = expires;
            }
            JsonObject counts = result.has("counts") ? result.getAsJsonObject("counts")
                    : new JsonObject();
            boolean en = LanguageUtil.isEnglish();
            String summary = allPhones
                    ? jsonLong(counts, "messages") + (en ? " messages, " : " messages, ")
                    + jsonLong(counts, "contacts") + (en ? " contacts, " : " contacts, ")
                    + jsonLong(counts, "media") + (en ? " media" : " médias")
                    : jsonLong(counts, "posts") + (en ? " posts, " : " publications, ")
                    + jsonLong(counts, "stories") + " stories";
            source.sendFeedback(class_2561.method_43470("§5[§fVelneZa§5] §e"
                    + (en ? "Destructive reset preview: " : "Aperçu du reset destructif : ") + summary));
            // The text promises 60 seconds, but suggestion visibility follows expires_at_ms from
            // the reply, compared with the local clock.
            source.sendFeedback(class_2561.method_43470("§7"
                    + (en ? "Confirm within 60 seconds with: "
                    : "Confirmez dans les 60 secondes avec : ")
                    + "§f/velneza admin "
                    + (allPhones ? "phone reset-all confirm " : "pokesnap reset confirm ") + token));
        }, error -> source.sendFeedback(class_2561.method_43470("§5[§fVelneZa§5] §c" + error)));
        return 1;
    }

    /**
     * Suggests only a non-blank token that has not yet expired locally. Otherwise it suggests
     * nothing, and the admin can still type any token by hand.
     */
    private static CompletableFuture<Suggestions> suggestResetToken(
            SuggestionsBuilder builder, boolean allPhones) {
        String token = allPhones ? phoneResetAllToken : pokeSnapResetToken;
        long expiry = allPhones ? phoneResetAllTokenExpiresAt : pokeSnapResetTokenExpiresAt;
        if (!token.isBlank() && expiry > System.currentTimeMillis()) builder.suggest(token);
        return builder.buildFuture();
    }

    private static int confirmAdminPhoneReset(FabricClientCommandSource source, boolean allPhones, String token) {
        if (!checkGlobalAdminPermission(source)) return 0;
        PhoneSocialClient.get().adminPhoneResetConfirm(allPhones, token,
                UUID.randomUUID().toString(), result -> {
                    // Stored tokens are cleared only on success. After a failure the token stays
                    // suggestible until it expires.
                    if (allPhones) {
                        phoneResetAllToken = "";
                        phoneResetAllTokenExpiresAt = 0L;
                    } else {
                        pokeSnapResetToken = "";
                        pokeSnapResetTokenExpiresAt = 0L;
                    }
                    boolean en = LanguageUtil.isEnglish();
                    String message = allPhones
                            ? en ? "Every Pok"+((char)0xE9)+"Phone and Gallery was reset. Poké-Snap remains closed."
                            : "Tous les Pok"+((char)0xE9)+"Phones et les Galeries ont été réinitialisés. Poké-Snap reste fermé."
                            : en ? "Poké-Snap was reset and remains closed."
                            : "Poké-Snap a été remis à zéro et reste fermé.";
                    source.sendFeedback(class_2561.method_43470("§5[§fVelneZa§5] §a" + message));
                }, error -> source.sendFeedback(class_2561.method_43470("§5[§fVelneZa§5] §c" + error)));
        return 1;
    }

    /**
     * Returns 0 for a null object, a missing key, a JSON null, or a value getAsLong cannot read,
     * e.g. "abc" gives 0 rather than an exception.
     */
    private static long jsonLong(JsonObject object, String key) {
        try {
            return object != null && object.has(key) && !object.get(key).isJsonNull()
                    ? object.get(key).getAsLong() : 0L;
        } catch (RuntimeException ignored) {
            return 0L;
        }
    }

    private static CompletableFuture<Suggestions> suggestKnownPhonePlayers(SuggestionsBuilder builder) {
        String query = builder.getRemaining().trim().toLowerCase(Locale.ROOT);
        class_310 mc = class_310.method_1551();
        if (mc.method_1562() != null) {
            for (class_640 entry : mc.method_1562().method_2880())
                builder.suggest(entry.method_2966().getName());
        }
        // Queries shorter than two characters never reach the backend. Only names from the current
        // player list are offered.
        if (query.length() < 2) return builder.buildFuture();
        PhonePlayerSuggestionCache cached = PHONE_PLAYER_SUGGESTIONS.get(query);
        if (cached != null && cached.expiresAt() > System.currentTimeMillis()) {
            cached.names().forEach(builder::suggest);
            return builder.buildFuture();
        }
        CompletableFuture<Suggestions> future = new CompletableFuture<>();
        PhoneSocialClient.get().searchPlayers(query, array -> {
            List<String> names = new ArrayList<>();
            for (JsonElement element : array) {
                if (!element.isJsonObject()) continue;
                String name = jsonString(element.getAsJsonObject(), "username");
                // Drops repeats inside one search response. Names already added from the player
                // list are not compared.
                if (!name.isBlank() && !names.contains(name)) {
                    names.add(name);
                    builder.suggest(name);
                }
            }
            // Only successful searches are cached, for 5 000 ms per trimmed, lower-cased query. A
            // failed search is retried on the next keystroke.
            PHONE_PLAYER_SUGGESTIONS.put(query, new PhonePlayerSuggestionCache(System.currentTimeMillis() + 5_000L, List.copyOf(names)));
            future.complete(builder.build());
        }, error -> future.complete(builder.build()));
        return future;
    }

    private static int listAdminPhoneBlocks(FabricClientCommandSource source) {
        if (!checkGlobalAdminPermission(source)) return 0;
        PhoneSocialClient.get().adminListPhoneBlocks(result -> {
            // A missing or non-array "blocked" field is shown as an empty list with a count of 0.
            JsonArray rows = result.has("blocked") && result.get("blocked").isJsonArray() ? result.getAsJsonArray("blocked") : new JsonArray();
            boolean english = LanguageUtil.isEnglish();
            source.sendFeedback(class_2561.method_43470("§5[§fVelneZa§5] §d" + (english ? "Globally blocked phones" : "Téléphones bloqués globalement") + " §7— §f" + rows.size()));
            for (JsonElement element : rows) {
                if (!element.isJsonObject()) continue;
                JsonObject row = element.getAsJsonObject();
                String name = jsonString(row, "username");
                // Falls back to the raw UUID when the backend has no username for a blocked
                // player.
                if (name.isBlank()) name = jsonString(row, "player_uuid");
                String number = jsonString(row, "phone_number");
                String reason = jsonString(row, "reason");
                // The number and reason segments are left out entirely when blank.
                source.sendFeedback(class_2561.method_43470("§7• §f" + name + (number.isBlank() ? "" : " §8(" + formatAdminPhoneNumber(number) + ")") + (reason.isBlank() ? "" : " §7— §e" + reason)));
            }
        }, error -> source.sendFeedback(class_2561.method_43470("§5[§fVelneZa§5] §c" + (LanguageUtil.isEnglish() ? "Unable to list phone blocks: " : "Impossible de lister les blocages : ") + error)));
        // Returns 1 as soon as the request is sent. The list arrives later through the callback.
        return 1;
    }

    private static int setAdminPhoneBlock(FabricClientCommandSource source, String player, boolean blocked, String reason) {
        if (!checkGlobalAdminPermission(source)) return 0;
        PhoneSocialClient.get().adminSetPhoneBlock(player, blocked, reason, result -> {
            // Uses the name typed in the command when the response carries no username.
            String name = result.has("username") ? result.get("username").getAsString() : player;
            boolean english = LanguageUtil.isEnglish();
            source.sendFeedback(class_2561.method_43470("§5[§fVelneZa§5] §a" + name + " " + (blocked
                    ? (english ? "can no longer use VelneZa calls or messages." : "ne peut plus utiliser les appels ni les messages VelneZa.")
                    : (english ? "can use VelneZa calls and messages again." : "peut de nouveau utiliser les appels et les messages VelneZa."))));
        }, error -> source.sendFeedback(class_2561.method_43470("§5[§fVelneZa§5] §c" + (LanguageUtil.isEnglish() ? "Phone block failed: " : "Échec du blocage téléphonique : ") + error)));
        return 1;
    }

    private static String formatAdminPhoneNumber(String value) {
        return PhoneNumberFormatter.format(value);
    }

    /**
     * Every destructive subcommand ends in a literal "confirm", so the bare form cannot execute.
     * "reset" and "reset-progression" run the same handler, as do "delete" and "supp". requires
     * only hides the node; each handler checks admin permission again when it runs.
     */
    private static LiteralArgumentBuilder<FabricClientCommandSource> buildCommunityAdminCommand() {
        return ClientCommandManager.literal("community")
                .requires(source -> ClientAdminPermissions.canGlobalAdmin())
                .then(ClientCommandManager.literal("list")
                        .executes(ctx -> listAdminCommunities(ctx.getSource(), ""))
                        .then(ClientCommandManager.argument("filter", StringArgumentType.greedyString())
                                .executes(ctx -> listAdminCommunities(ctx.getSource(), StringArgumentType.getString(ctx, "filter")))))
                .then(ClientCommandManager.literal("owner")
                        .then(ClientCommandManager.argument("community_id", StringArgumentType.word())
                                .suggests((ctx, builder) -> suggestAdminCommunityIds(builder))
                                .then(ClientCommandManager.argument("player", StringArgumentType.word())
                                        .suggests((ctx, builder) -> suggestPlayers(builder))
                                        .then(ClientCommandManager.literal("confirm")
                                                .executes(ctx -> changeAdminCommunityOwner(ctx.getSource(),
                                                        StringArgumentType.getString(ctx, "community_id"),
                                                        StringArgumentType.getString(ctx, "player")))))))
                .then(communityResetAdminNode("reset"))
                .then(communityIdentityAdminNode("rename", "name"))
                .then(communityIdentityAdminNode("retag", "tag"))
                .then(communityResetAdminNode("reset-progression"))
                .then(ClientCommandManager.literal("missions")
                        .then(ClientCommandManager.literal("reset")
                                .then(ClientCommandManager.literal("all")
                                        .executes(ctx -> resetAllTechnologyMissions(ctx.getSource(), null))
                                        .then(ClientCommandManager.literal("confirm")
                                                .then(ClientCommandManager.argument("operation_id", StringArgumentType.word())
                                                        .executes(ctx -> resetAllTechnologyMissions(ctx.getSource(),
                                                                StringArgumentType.getString(ctx, "operation_id"))))))))
                .then(communityDeleteAdminNode("delete"))
                .then(communityDeleteAdminNode("supp"));
    }

    // Without an operation id this is a dry run that reports the count and offers a clickable confirm command.
    private static int resetAllTechnologyMissions(FabricClientCommandSource source, String operationId) {
        if (!checkGlobalAdminPermission(source)) return 0;
        boolean confirm = operationId != null;
        // 36 characters drawn from hex digits and '-' matches the length of UUID.toString(), for
        // example the id built below. Hyphen positions are not checked.
        if (confirm && !operationId.matches("[a-fA-F0-9-]{36}")) {
            source.sendError(class_2561.method_43470("§cIdentifiant de confirmation invalide."));
            return 0;
        }
        CommunityApiClient api = new CommunityApiClient(VelneZaConfig.getResolvedBackendUrl());
        // Feedback is sent from the task passed to execute, never directly from the completion
        // callback.
        api.adminResetTechnologyMissions(confirm, operationId).whenComplete((result, error) -> class_310.method_1551().execute(() -> {
            // A missing "communities" key is treated as a failure even when no exception occurred,
            // so error can be null here.
            if (error != null || result == null || !result.has("communities")) {
                source.sendError(class_2561.method_43470("§c[COMM] " + communityAdminError(error)));
                return;
            }
            int count = result.get("communities").getAsInt();
            if (confirm) {
                source.sendFeedback(class_2561.method_43470(adminTr("§a[COMM] Missions technologiques réinitialisées : ", "§a[COMM] Technology missions reset: ") + count + adminTr(" communautés. Technologies, XP et trésoreries conservées.", " communities. Technologies, XP and treasuries preserved.")));
                return;
            }
            // A new random UUID is generated for every dry run. The client keeps no copy of it,
            // and the confirm path only checks its shape before sending it to the backend.
            String operation = UUID.randomUUID().toString();
            source.sendFeedback(class_2561.method_43470(adminTr("§e[COMM] Reset des compteurs de missions de ", "§e[COMM] Reset mission counters for ") + count + adminTr(" communautés. Aucun changement effectué.", " communities. Nothing changed.")));
            source.sendFeedback(class_2561.method_43470(adminTr("§7Les membres restent comptés selon l’effectif réel. ", "§7Member goals still use the current roster. ")));
            String command = "/velneza admin community missions reset all confirm " + operation;
            // The confirm command is attached to this line as a click event, and the same text is
            // printed for copying.
            source.sendFeedback(class_2561.method_43470(adminTr("§c[CONFIRMER LE RESET] §7", "§c[CONFIRM RESET] §7") + command)
                    .method_27694(style -> style.method_10958(new class_2558(class_2558.class_2559.field_11745, command))));
        }));
        return 1;
    }

    /**
     * field is passed through unchanged to adminUpdateIdentity; this class uses "name" and "tag".
     * value takes the rest of the input and is trimmed before sending.
     */
    private static LiteralArgumentBuilder<FabricClientCommandSource> communityIdentityAdminNode(String command, String field) {
        return ClientCommandManager.literal(command)
                .then(ClientCommandManager.argument("community_id", StringArgumentType.word())
                        .suggests((ctx, builder) -> suggestAdminCommunityIds(builder))
                        .then(ClientCommandManager.argument("value", StringArgumentType.greedyString())
                                .executes(ctx -> {
                                    FabricClientCommandSource source = ctx.getSource();
                                    if (!checkGlobalAdminPermission(source)) return 0;
                                    String id = StringArgumentType.getString(ctx, "community_id");
                                    String value = StringArgumentType.getString(ctx, "value").trim();
                                    CommunityApiClient api = new CommunityApiClient(VelneZaConfig.getResolvedBackendUrl());
                                    // The update needs the community's current revision, so fetch it first.
                                    api.fetchAdminCommunities(id).thenCompose(result -> {
                                        // The lookup passes the id as a filter, which can return
                                        // other communities too. Only a row whose id matches
                                        // exactly supplies the revision.
                                        for (JsonElement element : result.getAsJsonArray("communities")) {
                                            JsonObject row = element.getAsJsonObject();
                                            if (id.equals(row.get("id").getAsString())) return api.adminUpdateIdentity(id, field, value, row.get("revision").getAsLong());
                                        }
                                        // No exact match ends in the error branch with
                                        // "community_not_found" rather than updating blind.
                                        return CompletableFuture.failedFuture(new IllegalArgumentException("community_not_found"));
                                    }).whenComplete((result, error) -> class_310.method_1551().execute(() -> {
                                        if (error != null) {
                                            source.sendError(class_2561.method_43470("§c[COMM] " + communityAdminError(error)));
                                            return;
                                        }
                                        JsonObject community = result.getAsJsonObject("community");
                                        source.sendFeedback(class_2561.method_43470(adminTr("§a[COMM] Identité mise à jour : ", "§a[COMM] Identity updated: ") + community.get("name").getAsString() + " [" + community.get("tag").getAsString() + "]"));
                                        // Forces the next suggestion request to refetch, so the
                                        // new name or tag shows up.
                                        adminCommunitySuggestExpiresAt = 0L;
                                    }));
                                    return 1;
                                })));
    }

    private static LiteralArgumentBuilder<FabricClientCommandSource> communityResetAdminNode(String name) {
        return ClientCommandManager.literal(name)
                .then(ClientCommandManager.argument("community_id", StringArgumentType.word())
                        .suggests((ctx, builder) -> suggestAdminCommunityIds(builder))
                        .then(ClientCommandManager.literal("confirm")
                                .executes(ctx -> resetAdminCommunity(ctx.getSource(),
                                        StringArgumentType.getString(ctx, "community_id")))));
    }

    private static LiteralArgumentBuilder<FabricClientCommandSource> communityDeleteAdminNode(String name) {
        return ClientCommandManager.literal(name)
                .then(ClientCommandManager.argument("community_id", StringArgumentType.word())
                        .suggests((ctx, builder) -> suggestAdminCommunityIds(builder))
                        .then(ClientCommandManager.literal("confirm")
                                .executes(ctx -> deleteAdminCommunity(ctx.getSource(),
                                        StringArgumentType.getString(ctx, "community_id")))));
    }

    private static CompletableFuture<Suggestions> suggestAdminCommunityIds(SuggestionsBuilder builder) {
        return loadAdminCommunitySuggestions().handle((rows, error) -> {
            String remaining = builder.getRemainingLowerCase();
            // rows is null only when a joined in-flight request failed. Suggestions then come back
            // empty instead of failing.
            if (rows != null) {
                for (AdminCommunitySuggestion row : rows) {
                    String searchable = (row.id + " " + row.name + " " + row.tag + " " + row.owner).toLowerCase(Locale.ROOT);
                    // An empty input lists every community. Otherwise a row is kept when the id
                    // starts with the input or the input appears anywhere in the id, name, tag or
                    // owner text.
                    if (!remaining.isBlank()
                            && !row.id.toLowerCase(Locale.ROOT).startsWith(remaining)
                            && !searchable.contains(remaining)) continue;
                    String label = row.name + (row.tag.isBlank() ? "" : " [" + row.tag + "]")
                            + " • " + row.owner + " • " + row.members + " members";
                    // Only the id is inserted into the command. The name, tag, owner and member
                    // count appear only in the tooltip.
                    builder.suggest(row.id, class_2561.method_43470(label));
                }
            }
            return builder.build();
        });
    }

    // Cached per authenticated player; a single request is shared while it is in flight.
    private static CompletableFuture<List<AdminCommunitySuggestion>> loadAdminCommunitySuggestions() {
        String actor = String.valueOf(SessionManager.getAuthenticatedPlayerUuid());
        long now = System.currentTimeMillis();
        synchronized (ADMIN_COMMUNITY_SUGGEST_LOCK) {
            // A different actor discards the cached list and stops sharing the pending request, so
            // one account's suggestions are never served to another.
            if (!actor.equals(adminCommunitySuggestActor)) {
                adminCommunitySuggestions = List.of();
                adminCommunitySuggestExpiresAt = 0L;
                adminCommunitySuggestRequest = null;
                adminCommunitySuggestActor = actor;
            }
            if (now < adminCommunitySuggestExpiresAt) {
                return CompletableFuture.completedFuture(adminCommunitySuggestions);
            }
            if (adminCommunitySuggestRequest != null && !adminCommunitySuggestRequest.isDone()) {
                return adminCommunitySuggestRequest;
            }
            CompletableFuture<List<AdminCommunitySuggestion>> request = new CommunityApiClient(VelneZaConfig.getResolvedBackendUrl())
                    .fetchAdminCommunities("")
                    .thenApply(json -> {
                        List<AdminCommunitySuggestion> fresh = new ArrayList<>();
                        // A null body or a missing "communities" key counts as success and yields
                        // an empty list, which is then cached for the full 10 s.
                        JsonArray rows = json != null && json.has("communities")
                                ? json.getAsJsonArray("communities")
                                : new JsonArray();
                        for (JsonElement element : rows) {
                            if (!element.isJsonObject()) continue;
                            JsonObject row = element.getAsJsonObject();
                            String id = jsonString(row, "id");
                            // Rows without an id cannot be suggested and are dropped. The owner
                            // falls back to its UUID, and the member count defaults to 0.
                            if (id.isBlank()) continue;
                            String owner = jsonString(row, "owner_name");
                            if (owner.isBlank()) owner = jsonString(row, "owner_uuid");
                            fresh.add(new AdminCommunitySuggestion(id, jsonString(row, "name"),
                                    jsonString(row, "tag"), owner,
                                    row.has("members_count") ? row.get("members_count").getAsInt() : 0));
                        }
                        return List.copyOf(fresh);
                    });
            adminCommunitySuggestRequest = request;
            request.whenComplete((fresh, error) -> {
                synchronized (ADMIN_COMMUNITY_SUGGEST_LOCK) {
                    if (error == null && fresh != null) {
                        adminCommunitySuggestions = fresh;
                        // A successful list is reused for 10 000 ms. A failure only delays the
                        // next attempt by 2 000 ms, and during that time the previous list,
                        // possibly empty, is served.
                        adminCommunitySuggestExpiresAt = System.currentTimeMillis() + 10_000L;
                    } else {
                        adminCommunitySuggestExpiresAt = System.currentTimeMillis() + 2_000L;
                    }
                    adminCommunitySuggestRequest = null;
                }
            });
            // Callers get the last stored list instead of an exception. Callers that join the
            // shared request above receive the unwrapped future, which can still fail;
            // suggestAdminCommunityIds copes with that through handle.
            return request.exceptionally(error -> adminCommunitySuggestions);
        }
    }

    /**
     * Makes the next load refetch. The cached list and any pending request are left as they are.
     */
    private static void invalidateAdminCommunitySuggestions() {
        synchronized (ADMIN_COMMUNITY_SUGGEST_LOCK) {
            adminCommunitySuggestExpiresAt = 0L;
        }
    }

    /**
     * Returns "" for a null object, a missing key or a JSON null, so callers test with isBlank
     * instead of null checks.
     */
    private static String jsonString(JsonObject object, String key) {
        return object != null && object.has(key) && !object.get(key).isJsonNull()
                ? object.get(key).getAsString() : "";
    }

    /**
     * An empty filter lists all communities.
     */
    private static int listAdminCommunities(FabricClientCommandSource source, String filter) {
        if (!checkGlobalAdminPermission(source)) return 0;
        new CommunityApiClient(VelneZaConfig.getResolvedBackendUrl()).fetchAdminCommunities(filter).whenComplete((result, error) -> class_310.method_1551().execute(() -> {
            if (error != null || result == null || !result.has("communities")) {
                source.sendFeedback(class_2561.method_43470("§5[§fVelneZa§5] §c" + (LanguageUtil.isEnglish() ? "Unable to list communities: " : "Impossible de lister les communautés : ") + communityAdminError(error)));
                return;
            }
            JsonArray rows = result.getAsJsonArray("communities");
            source.sendFeedback(class_2561.method_43470("§5[§fVelneZa§5] §d" + (LanguageUtil.isEnglish() ? "Communities" : "Communautés") + " §7— §f" + rows.size()));
            for (JsonElement element : rows) {
                JsonObject row = element.getAsJsonObject();
                String id = row.has("id") ? row.get("id").getAsString() : "?";
                String name = row.has("name") ? row.get("name").getAsString() : "?";
                String tag = row.has("tag") ? row.get("tag").getAsString() : "";
                // A missing or JSON-null owner_name falls back to owner_uuid.
                String owner = row.has("owner_name") && !row.get("owner_name").isJsonNull() ? row.get("owner_name").getAsString() : row.get("owner_uuid").getAsString();
                // A missing members_count is shown as 0.
                int members = row.has("members_count") ? row.get("members_count").getAsInt() : 0;
                source.sendFeedback(class_2561.method_43470("§7• §d" + name + (tag.isBlank() ? "" : " §5[" + tag + "]") + " §7— §f" + owner + " §8• §b" + members + " §8• §7ID: §f" + id));
            }
        }));
        return 1;
    }

    private static int changeAdminCommunityOwner(FabricClientCommandSource source, String id, String player) {
        if (!checkGlobalAdminPermission(source)) return 0;
        // Sent before the request so the admin sees progress while the backend works.
        source.sendFeedback(class_2561.method_43470("§5[§fVelneZa§5] §7Changement du propriétaire en cours…"));
        new CommunityApiClient(VelneZaConfig.getResolvedBackendUrl()).adminChangeCommunityOwner(id, player).whenComplete((result, error) -> class_310.method_1551().execute(() -> {
            if (error != null) source.sendFeedback(class_2561.method_43470("§5[§fVelneZa§5] §c" + communityAdminError(error)));
            else {
                // Clears the suggestion cache only on success, so owner names in tooltips refresh.
                invalidateAdminCommunitySuggestions();
                source.sendFeedback(class_2561.method_43470("§5[§fVelneZa§5] §a" + (LanguageUtil.isEnglish() ? "Owner changed to " : "Propriétaire remplacé par ") + (result.has("owner_name") ? result.get("owner_name").getAsString() : player) + "."));
            }
        }));
        return 1;
    }

    private static int resetAdminCommunity(FabricClientCommandSource source, String id) {
        if (!checkGlobalAdminPermission(source)) return 0;
        new CommunityApiClient(VelneZaConfig.getResolvedBackendUrl()).adminResetCommunityProgression(id).whenComplete((result, error) -> class_310.method_1551().execute(() -> {
            // Only a successful reset clears the suggestion cache.
            if (error == null) invalidateAdminCommunitySuggestions();
            source.sendFeedback(class_2561.method_43470(error == null
                    ? (LanguageUtil.isEnglish() ? "§5[§fVelneZa§5] §aCommunity progression reset; members, chat, market and treasury preserved." : "§5[§fVelneZa§5] §aProgression communautaire réinitialisée ; membres, chat, marché et trésorerie conservés.")
                    : "§5[§fVelneZa§5] §c" + communityAdminError(error)));
        }));
        return 1;
    }

    private static int deleteAdminCommunity(FabricClientCommandSource source, String id) {
        // Returns 0 without contacting the backend when the permission check fails. The same guard
        // opens every admin command below.
        if (!checkGlobalAdminPermission(source)) return 0;

        CommunityApiClient api = new CommunityApiClient(VelneZaConfig.getResolvedBackendUrl());
        // whenComplete runs on whatever thread completes the request, so execute hands the work to
        // the client thread before any feedback is sent or suggestion state is touched.
        api.adminDeleteCommunity(id).whenComplete((r, e) -> class_310.method_1551().execute(() -> {
            if (e == null) {
                // Cached admin community suggestions are cleared only after a confirmed delete, so
                // a failed delete keeps the current list.
                invalidateAdminCommunitySuggestions();
            }

            source.sendFeedback(class_2561.method_43470(e == null
                ? LanguageUtil.isEnglish()
                    ? "§5[§fVelneZa§5] §aCommunity deleted; administrative audit preserved."
                    : "§5[§fVelneZa§5] §aCommunauté supprimée ; audit administratif conservé."
                : "§5[§fVelneZa§5] §c" + communityAdminError(e)));
        }));

        // Returns 1 as soon as the request is dispatched, before the backend answers, so success
        // here does not mean the deletion succeeded. The real outcome arrives later as chat
        // feedback.
        return 1;
    }

    /** Returns the message of the innermost cause of the given error. */
    private static String communityAdminError(Throwable error) {
        if (error == null) {
            return "unknown_error";
        }

        Throwable current = error;
        // Walks down to the deepest cause so the backend's own message is shown rather than the
        // wrapper that the future adds. A null message prints as the text "null" because of
        // String.valueOf.
        while (current.getCause() != null) {
            current = current.getCause();
        }

        return String.valueOf(current.getMessage());
    }

    private static int listBlockedMessages(FabricClientCommandSource source, String player, int page) {
        if (!checkGlobalAdminPermission(source)) return 0;
        CommunityApiClient api = new CommunityApiClient(VelneZaConfig.getResolvedBackendUrl());

        api.fetchBlockedMessages(player, page).whenComplete((r, e) -> class_310.method_1551().execute(() -> {
            if (e != null || r == null || !r.has("rows")) {
                source.sendFeedback(class_2561.method_43470("§c[VelneZa] " + (LanguageUtil.isEnglish()
                    ? "Unable to load blocked messages."
                    : "Impossible de charger les messages bloqués.")));
                return;
            }

            // If "page" or "pages" is absent, the requested page and a single page are shown
            // instead.
            int currentPage = r.has("page") ? r.get("page").getAsInt() : page;
            int pages = r.has("pages") ? r.get("pages").getAsInt() : 1;
            boolean english = LanguageUtil.isEnglish();
            source.sendFeedback(class_2561.method_43470("§5[§fVelneZa§5] §d" + (english ? "Blocked messages" : "Messages bloqués") + " §7— §f" + currentPage + "/" + pages));

            for (JsonElement element : r.getAsJsonArray("rows")) {
                JsonObject obj = element.getAsJsonObject();
                String id = obj.has("id") ? obj.get("id").getAsString() : "";
                String username = obj.has("username") ? obj.get("username").getAsString() : "?";
                String scope = obj.has("scope") ? obj.get("scope").getAsString() : "?";
                String rule = obj.has("matched_rule") ? obj.get("matched_rule").getAsString() : "?";
                String severity = obj.has("severity") ? obj.get("severity").getAsString() : "?";
                // Only the first 8 characters of the id are shown. The click action still carries
                // the full id. An empty id leaves an empty, unclickable-looking link.
                String shortId = id.substring(0, Math.min(8, id.length()));
                class_2561 line = class_2561.method_43470("§7• §b" + username + " §8[" + scope + " · " + severity + "] §c" + rule + " §7— ")
                    .method_10852(class_2561.method_43470("§f§n" + shortId).method_27694(style -> style
                        .method_10958(new class_2558(class_2558.class_2559.field_11750, "/velneza admin player-msg-blocked show " + id))
                        .method_10949(new class_2568(class_2568.class_5247.field_24342, class_2561.method_43470(
                            english ? "Click to inspect this incident" : "Cliquer pour inspecter cet incident")))));
                source.sendFeedback(line);
            }
        }));

        return 1;
    }

    private static int showBlockedMessage(FabricClientCommandSource source, String id) {
        if (!checkGlobalAdminPermission(source)) return 0;
        CommunityApiClient api = new CommunityApiClient(VelneZaConfig.getResolvedBackendUrl());

        api.fetchBlockedMessage(id).whenComplete((row, e) -> class_310.method_1551().execute(() -> {
            if (e != null || row == null || row.has("error")) {
                source.sendFeedback(class_2561.method_43470("§c[VelneZa] " + (LanguageUtil.isEnglish()
                    ? "Incident not found."
                    : "Incident introuvable.")));
                return;
            }

            String username = row.has("username") ? row.get("username").getAsString() : "?";
            String scope = row.has("scope") ? row.get("scope").getAsString() : "?";
            String sourceName = row.has("source") ? row.get("source").getAsString() : "?";
            String matchedRule = row.has("matched_rule") ? row.get("matched_rule").getAsString() : "?";
            // Falls back to the matched rule text when the row has no separate rule id.
            String ruleId = row.has("rule_id") ? row.get("rule_id").getAsString() : matchedRule;
            String severity = row.has("severity") ? row.get("severity").getAsString() : "?";
            String excerpt = row.has("content_excerpt") ? row.get("content_excerpt").getAsString() : "";
            source.sendFeedback(class_2561.method_43470("§5[§fVelneZa§5] §f" + username + " §7· " + scope + " · " + sourceName));
            boolean english = LanguageUtil.isEnglish();
            source.sendFeedback(class_2561.method_43470("§7" + (english ? "Rule: " : "Règle : ") + "§c" + ruleId + " §8(" + severity + " · " + matchedRule + ")"));
            source.sendFeedback(class_2561.method_43470("§7" + (english ? "Message: " : "Message : ") + "§f" + excerpt));
        }));

        return 1;
    }

    private static int adminMuteLwChat(FabricClientCommandSource source, String player, int hours, String reason) {
        if (!checkGlobalAdminPermission(source)) return 0;
        CommunityApiClient api = new CommunityApiClient(VelneZaConfig.getResolvedBackendUrl());
        api.adminMuteLwChat(player, hours, reason).whenComplete((result, error) -> class_310.method_1551().execute(() -> {
            if (error != null || result == null || result.has("error")) {
                // Wraps a backend "error" field in an exception so both transport failures and
                // server refusals are reported through communityAdminError. A null body is
                // reported as "empty_response".
                Throwable cause = error != null ? error : new RuntimeException(result == null ? "empty_response" : result.get("error").getAsString());
                source.sendFeedback(class_2561.method_43470("§c[VelneZa] " + communityAdminError(cause)));
                return;
            }
            JsonObject target = result.getAsJsonObject("target");
            JsonObject mute = result.getAsJsonObject("mute");
            String name = target.has("username") ? target.get("username").getAsString() : player;
            // When "extended" is missing, the mute counts as applied. The note about a longer
            // existing sanction appears only when the server explicitly sends false.
            boolean extended = !result.has("extended") || result.get("extended").getAsBoolean();
            source.sendFeedback(class_2561.method_43470(
                "§5[§fVelneZa§5] §a" + name + " §fest mute LW pendant §e" + hours + " h§f."
                    + (extended ? "" : " §7(Une sanction existante reste plus longue.)")
            ));
            if (mute != null) {
                source.sendFeedback(class_2561.method_43470("§7Expiration : §f" + moderationDate(mute, "expires_at_ms") + " §8· §7reste §f" + moderationDuration(mute.has("remaining_ms") ? mute.get("remaining_ms").getAsLong() : 0L)));
            }
        }));
        return 1;
    }

    private static int adminUnmuteLwChat(FabricClientCommandSource source, String player, String reason) {
        if (!checkGlobalAdminPermission(source)) return 0;
        CommunityApiClient api = new CommunityApiClient(VelneZaConfig.getResolvedBackendUrl());
        api.adminUnmuteLwChat(player, reason).whenComplete((result, error) -> class_310.method_1551().execute(() -> {
            if (error != null || result == null || result.has("error")) {
                Throwable cause = error != null ? error : new RuntimeException(result == null ? "empty_response" : result.get("error").getAsString());
                source.sendFeedback(class_2561.method_43470("§c[VelneZa] " + communityAdminError(cause)));
                return;
            }
            String name = result.getAsJsonObject("target").get("username").getAsString();
            int revoked = result.has("revoked") ? result.get("revoked").getAsInt() : 0;
            // The singular wording is used only when exactly one sanction was revoked. Zero takes
            // the plural form.
            source.sendFeedback(class_2561.method_43470("§5[§fVelneZa§5] §a" + name + " est demute LW. §7(" + revoked + (revoked == 1 ? " sanction révoquée)" : " sanctions révoquées)")));
        }));
        return 1;
    }

    private static int showLwChatMuteStatus(FabricClientCommandSource source, String player) {
        if (!checkGlobalAdminPermission(source)) return 0;
        CommunityApiClient api = new CommunityApiClient(VelneZaConfig.getResolvedBackendUrl());
        api.fetchLwChatMuteStatus(player).whenComplete((result, error) -> class_310.method_1551().execute(() -> {
            if (error != null || result == null || !result.has("target")) {
                source.sendFeedback(class_2561.method_43470("§c[VelneZa] Statut de modération indisponible."));
                return;
            }
            String name = result.getAsJsonObject("target").get("username").getAsString();
            JsonObject mute = result.getAsJsonObject("mute");
            // A mute is treated as active only when "active" is present and true.
            boolean active = mute.has("active") && mute.get("active").getAsBoolean();
            source.sendFeedback(class_2561.method_43470("§5[§fVelneZa§5] §f" + name + " §7— " + (active ? "§cMUTE" : "§aAucun mute actif")));
            if (active) {
                source.sendFeedback(class_2561.method_43470("§7Source : §f" + jsonString(mute, "source") + " §8· §7Raison : §f" + jsonString(mute, "reason") + " §8· §7Expiration : §f" + moderationDate(mute, "expires_at_ms") + " §8· §7Reste : §f" + moderationDuration(mute.has("remaining_ms") ? mute.get("remaining_ms").getAsLong() : 0L)));
            }
            // Sanction history is optional. It is listed only when the field exists and is an
            // array.
            if (result.has("sanctions") && result.get("sanctions").isJsonArray()) {
                for (JsonElement element : result.getAsJsonArray("sanctions")) {
                    JsonObject row = element.getAsJsonObject();
                    source.sendFeedback(class_2561.method_43470("§8• §7" + jsonString(row, "source") + " §f" + jsonString(row, "admin_name") + " §8· §7" + jsonString(row, "reason") + " §8· §7" + moderationDate(row, "starts_at_ms") + " → " + moderationDate(row, "expires_at_ms")));
                }
            }
        }));
        return 1;
    }

    private static int listLwChatMutes(FabricClientCommandSource source) {
        if (!checkGlobalAdminPermission(source)) return 0;
        CommunityApiClient api = new CommunityApiClient(VelneZaConfig.getResolvedBackendUrl());
        api.fetchActiveLwChatMutes().whenComplete((result, error) -> class_310.method_1551().execute(() -> {
            if (error != null || result == null || !result.has("rows")) {
                source.sendFeedback(class_2561.method_43470("§c[VelneZa] Liste des mutes indisponible."));
                return;
            }
            JsonArray rows = result.getAsJsonArray("rows");
            source.sendFeedback(class_2561.method_43470("§5[§fVelneZa§5] §dMutes LW actifs §7— §f" + rows.size()));
            for (JsonElement element : rows) {
                JsonObject row = element.getAsJsonObject();
                String admin = jsonString(row, "admin_name");
                // A blank admin name is shown as "Système", covering sanctions not issued by a
                // person.
                if (admin.isBlank()) admin = "Système";
                source.sendFeedback(class_2561.method_43470("§7• §b" + jsonString(row, "username") + " §8[" + jsonString(row, "source") + "] §f" + moderationDuration(row.get("remaining_ms").getAsLong()) + " §8· §7Admin : §f" + admin + " §8· §7Raison : §f" + jsonString(row, "reason") + " §8· §7" + moderationDate(row, "starts_at_ms") + " → " + moderationDate(row, "expires_at_ms")));
            }
        }));
        return 1;
    }

    // Rounds up to the next whole minute.
    private static String moderationDuration(long milliseconds) {
        // Adding 59 999 before the division makes any partial minute count as a full one: 61 000
        // ms becomes 2 min, while exactly 60 000 ms stays 1 min. Zero or negative input gives "0
        // min". 3 660 000 ms is 61 min and prints "1 h 1 min".
        long minutes = Math.max(0L, (milliseconds + 59_999L) / 60_000L);
        long hours = minutes / 60L;
        long remainingMinutes = minutes % 60L;
        if (hours > 0L && remainingMinutes > 0L) return hours + " h " + remainingMinutes + " min";
        if (hours > 0L) return hours + " h";
        return remainingMinutes + " min";
    }

    private static String moderationDate(JsonObject row, String field) {
        try {
            // Any missing field, non-numeric value or format failure becomes "?". The time is
            // shown in the machine's default time zone, so two admins can see different clock
            // times for the same instant.
            return DateTimeFormatter.ofPattern("dd/MM/yyyy HH:mm:ss").format(Instant.ofEpochMilli(row.get(field).getAsLong()).atZone(ZoneId.systemDefault()));
        } catch (RuntimeException ignored) {
            return "?";
        }
    }

    // --- HELPER POUR RÉPONDRE A UNE DEMANDE ---
    private static void executeRespondParticipation(FabricClientCommandSource source, String requestId, String status) {
        class_310 mc = class_310.method_1551();
        if (mc.field_1724 == null) return;
        boolean isEn = LanguageUtil.isEnglish();

        // Feedback local immédiat
        source.sendFeedback(class_2561.method_43470(isEn ? "§e⌛ Sending response to server..." : "§e⌛ Envoi de la réponse au serveur..."));

        // Envoi API
        VelneZaMod.getArenaApiClient()
            .respondToRequest(requestId, status.toUpperCase())
            .thenAccept(res -> {
                mc.execute(() -> {
                    // An empty JSON object counts as a failure, the same as a null result.
                    if (res != null && !res.entrySet().isEmpty()) { // Vérifie si la réponse n'est pas vide
                        // Only "ACCEPTED", in any case, is reported as accepted. Every other
                        // status is reported as a refusal.
                        String msg = "ACCEPTED".equalsIgnoreCase(status) 
                            ? (isEn ? "§a✓ Participation request accepted!" : "§a✓ Demande de participation acceptée !")
                            : (isEn ? "§a✓ Participation request refused!" : "§a✓ Demande de participation refusée !");
                        mc.field_1724.method_7353(class_2561.method_43470(msg), false);
                        mc.field_1724.method_5783(class_3417.field_14627, 1.0f, 1.0f);
                    } else {
                        mc.field_1724.method_7353(class_2561.method_43470(isEn ? "§c✕ Error sending response to server." : "§c✕ Erreur lors de l'envoi de la réponse."), false);
                        mc.field_1724.method_5783(class_3417.field_15008, 1.0f, 1.0f);
                    }
                });
            });
    }

    public static int executeBoostSummary(CommandContext<FabricClientCommandSource> ctx) {
        FabricClientCommandSource src = ctx.getSource();
        boolean en = LanguageUtil.isEnglish();
        PhoneState state = PhoneDataManager.getState();
        
        src.sendFeedback(class_2561.method_43470("§6§m-----------------------------------------"));
        src.sendFeedback(class_2561.method_43470(en ? "§6§l           ✦ ACTIVE BOOSTS ✦" : "§6§l           ✦ VOS BOOSTS ACTIFS ✦"));
        src.sendFeedback(class_2561.method_43470("§6§m-----------------------------------------"));

        boolean hasAny = false;

        if (state != null) {
            // A boost counts as active only if it multiplies by more than 1.0 and still has time
            // left. A ×1.0 boost or an expired one is silently skipped. The same rule applies to
            // the three checks below.
            if (state.activeBoost != null && state.activeBoost.multiplier > 1.0 && state.activeBoost.seconds_left > 0) {
                hasAny = true;
                // Locale.ROOT keeps the decimal point as "." whatever the player's locale, so ×1.5
                // never renders as ×1,5.
                src.sendFeedback(class_2561.method_43470(String.format(Locale.ROOT,
                        en ? " §a⚡ Personal XP Boost: §e×%.1f §7(%s left)" : " §a⚡ Boost XP Personnel : §e×%.1f §7(%s restant)",
                        state.activeBoost.multiplier,
                        formatBoostDuration(state.activeBoost.seconds_left))));
            }

            if (state.globalBoost != null && state.globalBoost.multiplier > 1.0 && state.globalBoost.seconds_left > 0) {
                hasAny = true;
                // The "by" suffix is omitted when no activator name is present or it is blank.
                String by = state.globalBoost.activated_by == null || state.globalBoost.activated_by.isBlank()
                        ? ""
                        : " §8(" + (en ? "by " : "par ") + state.globalBoost.activated_by + ")";
                src.sendFeedback(class_2561.method_43470(String.format(Locale.ROOT,
                        en ? " §b🌐 Global XP Boost: §e×%.1f §7(%s left)%s" : " §b🌐 Boost XP Global : §e×%.1f §7(%s restant)%s",
                        state.globalBoost.multiplier,
                        formatBoostDuration(state.globalBoost.seconds_left),
                        by)));
            }

            if (state.trainerPersonalBoost != null && state.trainerPersonalBoost.multiplier > 1.0 && state.trainerPersonalBoost.seconds_left > 0) {
                hasAny = true;
                String scopeName = formatTrainerScopeName(state.trainerPersonalBoost.scope, en);
                src.sendFeedback(class_2561.method_43470(String.format(Locale.ROOT,
                        en ? " §d♟ Personal Trainer Spawn Boost (%s): §e×%.1f §7(%s left)" : " §d♟ Boost Spawn Dresseurs Personnel (%s) : §e×%.1f §7(%s restant)",
                        scopeName,
                        state.trainerPersonalBoost.multiplier,
                        formatBoostDuration(state.trainerPersonalBoost.seconds_left))));
            }

            if (state.trainerGlobalBoost != null && state.trainerGlobalBoost.multiplier > 1.0 && state.trainerGlobalBoost.seconds_left > 0) {
                hasAny = true;
                String scopeName = formatTrainerScopeName(state.trainerGlobalBoost.scope, en);
                String by = state.trainerGlobalBoost.activated_by == null || state.trainerGlobalBoost.activated_by.isBlank()
                        ? ""
                        : " §8(" + (en ? "by " : "par ") + state.trainerGlobalBoost.activated_by + ")";
                src.sendFeedback(class_2561.method_43470(String.format(Locale.ROOT,
                        en ? " §e⚔ Global Trainer Spawn Boost (%s): §e×%.1f §7(%s left)%s" : " §e⚔ Boost Spawn Dresseurs Global (%s) : §e×%.1f §7(%s restant)%s",
                        scopeName,
                        state.trainerGlobalBoost.multiplier,
                        formatBoostDuration(state.trainerGlobalBoost.seconds_left),
                        by)));
            }
        }

        // The explanatory note about trainer boosts is printed only when at least one boost line
        // was shown.
        if (!hasAny) {
            src.sendFeedback(class_2561.method_43470(en ? " §7No active boost at the moment." : " §7Aucun boost actif actuellement."));
        } else {
            src.sendFeedback(class_2561.method_43470(" "));
            src.sendFeedback(class_2561.method_43470(en ? " §8ℹ Trainer boosts accelerate NPC spawn cycles. They do not multiply battle rewards." : " §8ℹ Les boosts de dresseurs accélèrent le rythme d'apparition des PNJ et ne multiplient pas les gains de combat."));
        }
        src.sendFeedback(class_2561.method_43470("§6§m-----------------------------------------"));
        return 1;
    }

    private static String formatBoostDuration(int seconds) {
        // Negative input is clamped to 0, and leftover seconds are dropped rather than rounded.
        // For example, 3 725 s prints "1h02", 125 s prints "02min" and 59 s prints "00min".
        int safeSeconds = Math.max(0, seconds);
        int hours = safeSeconds / 3600;
        int minutes = (safeSeconds % 3600) / 60;
        if (hours > 0) {
            return String.format(Locale.ROOT, "%dh%02d", hours, minutes);
        }
        return String.format(Locale.ROOT, "%02dmin", minutes);
    }

    private static String formatTrainerScopeName(String scope, boolean en) {
        // A null scope means the boost applies everywhere.
        if (scope == null) return en ? "All" : "Tous";
        // Matching is case-insensitive. Any value other than WILD or SAFARI, including unknown
        // ones, is shown as covering both.
        return switch (scope.toUpperCase()) {
            case "WILD" -> "Wild";
            case "SAFARI" -> "Safari";
            default -> en ? "Safari & Wild" : "Safari & Wild";
        };
    }

}
