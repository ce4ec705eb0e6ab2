package net.velneza.client.commands;

import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.suggestion.Suggestions;
import com.mojang.brigadier.suggestion.SuggestionsBuilder;
import java.util.List;
import java.util.concurrent.CompletableFuture;

import net.fabricmc.fabric.api.client.command.v2.ClientCommandManager;
import net.fabricmc.fabric.api.client.command.v2.FabricClientCommandSource;
import net.velneza.client.permissions.ClientAdminPermissions;
import net.minecraft.class_2172;
import net.minecraft.class_2561;

public class VelneZaCommands {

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

}
