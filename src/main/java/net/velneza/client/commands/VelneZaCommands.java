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

/**
 * Client-side chat commands for arenas and structures, with their suggestion caches
 * and editing state.
 */
public class VelneZaCommands {

    private record AdminCommunitySuggestion(String id, String name, String tag, String owner, int members) {
    }

    private static final HttpClient HTTP_CLIENT = SharedHttpClient.INSTANCE;
    private static final String DEFAULT_SECRET = "CHANGE_ME_SECRET";
    private static final Object ADMIN_COMMUNITY_SUGGEST_LOCK = new Object();
    private static volatile List<AdminCommunitySuggestion> adminCommunitySuggestions = List.of();
    private static volatile CompletableFuture<List<AdminCommunitySuggestion>> adminCommunitySuggestRequest = null;
    private static volatile long adminCommunitySuggestExpiresAt = 0L;
    private static volatile String adminCommunitySuggestActor = "";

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

    private static volatile String pokeSnapResetToken = "";
    private static volatile long pokeSnapResetTokenExpiresAt = 0L;
    private static volatile String phoneResetAllToken = "";
    private static volatile long phoneResetAllTokenExpiresAt = 0L;
    /**
     * Copy-on-write lists let the editing screens iterate while another thread replaces the
     * contents, without a ConcurrentModificationException.
     */
    public static final List<Map<String, Object>> editingRings = new CopyOnWriteArrayList<>();
    public static final List<String> editingPlaylist = new CopyOnWriteArrayList<>();
    public static int editingDifficulty = 0;
    public static final List<String> editingParcoursType = new CopyOnWriteArrayList<>();
    public static final List<String> editingMobility = new CopyOnWriteArrayList<>();
    public static String editingName = "";
    public static String editingDisplayName = "";
    public static String editingRingColor = "green";
    /**
     * Default time limit in milliseconds: 300000 ms is 5 minutes.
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

}
