/*
 * Builds the client-side "annonce" command tree and runs each subcommand through AnnoncesApi for
 * board and announcement data, or through the world-object REST client for the billboard objects
 * placed in the world. Every branch except open first passes checkGlobalAdminPermission, which
 * reads a static admin flag and syncs the session before the action goes on. The executes lambdas
 * return 1 as soon as a request is sent, and feedback from remote calls arrives later through
 * callbacks. Placement changes take the player's current position and heading, and refreshCache
 * then reloads WorldObjectCache around the player after a short delay.
 */
package net.velneza.annonces;

import com.mojang.brigadier.arguments.IntegerArgumentType;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;

import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import net.fabricmc.fabric.api.client.command.v2.ClientCommandManager;
import net.fabricmc.fabric.api.client.command.v2.FabricClientCommandSource;
import net.minecraft.class_2561;
import net.minecraft.class_310;

public class AnnonceCommands {

    /**
     * Returns the builder rather than registering it, so the caller attaches this literal under
     * its own root command. Branches return 0 when the permission check fails and 1 otherwise.
     */
    public static LiteralArgumentBuilder<FabricClientCommandSource> getSubcommandBuilder() {
        return ClientCommandManager.literal("annonce")

            // ── annonce list ─────────────────────────────────────────────────────
            .then(ClientCommandManager.literal("list")
                .executes(ctx -> {
                    // Returning 0 here stops the command before any request is made.
                    if (!checkGlobalAdminPermission(ctx.getSource())) return 0;
                    ctx.getSource().sendFeedback(class_2561.method_43470("§7Chargement des panneaux..."));
                    // The feedback inside this callback is sent after the lambda has already
                    // returned 1, so success only means the request was started.
                    net.velneza.annonces.AnnoncesApi.getBoards(boards -> {
                        if (boards.isEmpty()) {
                            ctx.getSource().sendFeedback(class_2561.method_43470("§cAucun panneau configuré."));
                            return;
                        }
                        ctx.getSource().sendFeedback(class_2561.method_43470("§6§l── Panneaux d'annonces ──"));
                        for (AnnonceBoard b : boards) {
                            // Multiple-mode boards get a fixed icon, and all other boards use
                            // their own typeIcon().
                            String icon = b.isMultiple() ? "§d🔁 " : "§e" + b.typeIcon() + " ";
                            ctx.getSource().sendFeedback(class_2561.method_43470(
                                icon + "§f" + b.displayName() + " §7[" + b.id() + "] §8@ " + b.location()
                            ));
                            // Placements are listed only for multiple-mode boards, one indented
                            // line each through AnnoncePlacement.toString().
                            if (b.isMultiple() && !b.placements().isEmpty()) {
                                for (net.velneza.annonces.AnnonceBoard.AnnoncePlacement p : b.placements()) {
                                    ctx.getSource().sendFeedback(class_2561.method_43470("  §7- " + p.toString()));
                                }
                            }
                        }
                    });
                    return 1;
                })
            )

            // ── annonce open <boardId> ────────────────────────────────────────────
            .then(ClientCommandManager.literal("open")
                .then(ClientCommandManager.argument("boardId", StringArgumentType.word())
                    .executes(ctx -> {
                        // word() stops at the first space, so board ids containing spaces can't be
                        // typed here.
                        String boardId = StringArgumentType.getString(ctx, "boardId");
                        ctx.getSource().sendFeedback(class_2561.method_43470("§7Ouverture du panneau..."));
                        net.velneza.annonces.AnnoncesApi.getBoard(boardId, board -> {
                            if (board == null) {
                                ctx.getSource().sendFeedback(class_2561.method_43470("§cPanneau introuvable : " + boardId));
                                return;
                            }
                            // The screen change is deferred through mc().execute instead of being
                            // made inside the getBoard callback.
                            mc().execute(() -> mc().method_1507(new AnnonceBoardScreen(board)));
                        });
                        return 1;
                    })
                )
            )

            // ── annonce place <boardId> <name> ────────────────────────────────────
            .then(ClientCommandManager.literal("place")
                .then(ClientCommandManager.argument("boardId", StringArgumentType.word())
                    .then(ClientCommandManager.argument("name", StringArgumentType.greedyString())
                        .executes(ctx -> {
                            if (!checkGlobalAdminPermission(ctx.getSource())) return 0;
                            String boardId = StringArgumentType.getString(ctx, "boardId");
                            // greedyString takes the rest of the input, spaces included, so name
                            // must be the last argument.
                            String name = StringArgumentType.getString(ctx, "name");
                            
                            net.velneza.annonces.AnnoncesApi.getBoard(boardId, board -> {
                                if (board == null) {
                                    ctx.getSource().sendFeedback(class_2561.method_43470("§cPanneau introuvable : " + boardId));
                                    return;
                                }

                                // createPlacement and movePlacement both read field_1724 and
                                // field_1687 without checks, so the callback stops silently if
                                // either is null.
                                if (mc().field_1724 == null || mc().field_1687 == null) return;

                                if (board.isMultiple()) {
                                    // Mode Multiple : chaque placement est un nouvel objet
                                    createPlacement(ctx.getSource(), boardId, name);
                                } else {
                                    // Mode Simple : cherche un placement existant pour ce board ID
                                    String objIdSearch = "billboard_" + boardId;
                                    net.velneza.world.WorldObjectData existing = null;
                                    for (net.velneza.world.WorldObjectData d : net.velneza.world.WorldObjectCache.all()) {
                                        // The comparison ignores case and the loop keeps the first
                                        // match, so duplicate billboard objects from earlier
                                        // placements leave the later ones untouched.
                                        if (objIdSearch.equalsIgnoreCase(d.objectId)) {
                                            existing = d;
                                            break;
                                        }
                                    }

                                    if (existing != null) {
                                        // In simple mode a board keeps one object: an existing one
                                        // is moved to the player and the typed name is dropped,
                                        // because only the board id is passed as the label.
                                        movePlacement(ctx.getSource(), existing.id, boardId);
                                    } else {
                                        createPlacement(ctx.getSource(), boardId, name);
                                    }
                                }
                            });
                            return 1;
                        })
                    )
                )
            )

            // ── annonce move <id> ────────────────────────────────────────────────────
            .then(ClientCommandManager.literal("move")
                .then(ClientCommandManager.argument("id", IntegerArgumentType.integer())
                    .executes(ctx -> {
                        if (!checkGlobalAdminPermission(ctx.getSource())) return 0;
                        int id = IntegerArgumentType.getInteger(ctx, "id");
                        // The integer is passed as a string object id, so id 42 moves object "42"
                        // with the label "panneau #42". Negative values are accepted by the
                        // argument type.
                        movePlacement(ctx.getSource(), String.valueOf(id), "panneau #" + id);
                        return 1;
                    })
                )
            )

            // ── annonce admin... (toutes les commandes de gestion globales) ─────────
            .then(ClientCommandManager.literal("admin")
                    .then(ClientCommandManager.literal("board")
                        .then(ClientCommandManager.literal("create")
                            .then(ClientCommandManager.argument("name", StringArgumentType.word())
                                    .then(ClientCommandManager.argument("type", StringArgumentType.word())
                                            .executes(ctx -> {
                                                if (!checkGlobalAdminPermission(ctx.getSource())) return 0;
                                                // Without a permission argument the board is created
                                                // with "ADMIN" permission, the fixed location text
                                                // "Position actuelle" and an empty description.
                                                return adminCreateBoard(ctx.getSource(), StringArgumentType.getString(ctx, "name"), StringArgumentType.getString(ctx, "type"), "ADMIN", "Position actuelle", "");
                                            })
                                            .then(ClientCommandManager.argument("permission", StringArgumentType.word())
                                                    .executes(ctx -> {
                                                        if (!checkGlobalAdminPermission(ctx.getSource())) return 0;
                                                        return adminCreateBoard(ctx.getSource(), StringArgumentType.getString(ctx, "name"), StringArgumentType.getString(ctx, "type"), StringArgumentType.getString(ctx, "permission"), "Position actuelle", "");
                                                    })
                                            )
                                    )
                            )
                        )
                    )
                    .then(ClientCommandManager.literal("delete")
                        .then(ClientCommandManager.argument("boardId", StringArgumentType.word())
                            .then(ClientCommandManager.argument("annonceId", StringArgumentType.word())
                                .executes(ctx -> {
                                    if (!checkGlobalAdminPermission(ctx.getSource())) return 0;
                                    String bid = StringArgumentType.getString(ctx, "boardId");
                                    String aid = StringArgumentType.getString(ctx, "annonceId");
                                    // Only a success callback is supplied, so a failed delete
                                    // gives no chat message.
                                    net.velneza.annonces.AnnoncesApi.deleteAnnonce(bid, aid,
                                        () -> ctx.getSource().sendFeedback(class_2561.method_43470("§aAnnonce §f" + aid + "§a supprimée.")));
                                    return 1;
                                })
                            )
                        )
                    )
                    .then(ClientCommandManager.literal("clearall")
                        .executes(ctx -> {
                            if (!checkGlobalAdminPermission(ctx.getSource())) return 0;
                            ctx.getSource().sendFeedback(class_2561.method_43470("§7Suppression de tous les panneaux du monde..."));
                            int count = 0;
                            for (net.velneza.world.WorldObjectData d : net.velneza.world.WorldObjectCache.all()) {
                                // The type test ignores case, but the "billboard_" prefix test on
                                // objectId is case-sensitive.
                                if ("billboard".equalsIgnoreCase(d.type) || (d.objectId != null && d.objectId.startsWith("billboard_"))) {
                                    // Deletions are sent one by one without waiting on any result,
                                    // so count is the number of requests sent, not the number
                                    // confirmed.
                                    net.velneza.VelneZaMod.getWorldObjectRestClient().deleteObject(d.id);
                                    count++;
                                }
                            }
                            int finalCount = count;
                            ctx.getSource().sendFeedback(class_2561.method_43470("§a✔ " + finalCount + " panneau(x) supprimé(s)."));
                            
                            // Refresh the local cache around the player
                            if (mc().field_1724 != null) {
                                // Unlike refreshCache, this fetch runs at once with no delay, so
                                // it may start before the deletions above have been processed. The
                                // radius is 80 around the player.
                                String dim = mc().field_1687.method_27983().method_29177().toString();
                                net.velneza.VelneZaMod.getWorldObjectRestClient()
                                    .fetchZone(dim, mc().field_1724.method_23317(), mc().field_1724.method_23318(), mc().field_1724.method_23321(), 80.0)
                                    .thenAccept(net.velneza.world.WorldObjectCache::putAll);
                            }
                            return 1;
                        })
                    )
                    .then(ClientCommandManager.literal("purge")
                        .executes(ctx -> {
                            if (!checkGlobalAdminPermission(ctx.getSource())) return 0;
                            ctx.getSource().sendFeedback(class_2561.method_43470("§7Purge des annonces expirées..."));
                            // The number in the message comes from the purgeExpired callback, not
                            // from local counting.
                            net.velneza.annonces.AnnoncesApi.purgeExpired(count ->
                                ctx.getSource().sendFeedback(class_2561.method_43470("§a" + count + " annonce(s) expirée(s) supprimée(s).")));
                            return 1;
                        })
                    )
                    .then(ClientCommandManager.literal("whitelist")
                        .then(ClientCommandManager.literal("add")
                            .then(ClientCommandManager.argument("boardId", StringArgumentType.word())
                                .then(ClientCommandManager.argument("playerName", StringArgumentType.word())
                                    .executes(ctx -> {
                                        if (!checkGlobalAdminPermission(ctx.getSource())) return 0;
                                        String bid = StringArgumentType.getString(ctx, "boardId");
                                        String name = StringArgumentType.getString(ctx, "playerName");
                                        // The player is given by name and matched remotely. Both
                                        // outcomes report back in chat, and the error text is
                                        // shown as received.
                                        net.velneza.annonces.AnnoncesApi.addToWhitelistByName(bid, name,
                                            () -> ctx.getSource().sendFeedback(class_2561.method_43470("§a✔ Joueur §f" + name + "§a ajouté à la whitelist de §e" + bid)),
                                            (err) -> ctx.getSource().sendFeedback(class_2561.method_43470("§cErreur: " + err)));
                                        return 1;
                                    })
                                )
                            )
                        )
                        .then(ClientCommandManager.literal("remove")
                            .then(ClientCommandManager.argument("boardId", StringArgumentType.word())
                                .then(ClientCommandManager.argument("playerName", StringArgumentType.word())
                                    .executes(ctx -> {
                                        if (!checkGlobalAdminPermission(ctx.getSource())) return 0;
                                        String bid = StringArgumentType.getString(ctx, "boardId");
                                        String name = StringArgumentType.getString(ctx, "playerName");
                                        net.velneza.annonces.AnnoncesApi.removeFromWhitelistByName(bid, name,
                                            () -> ctx.getSource().sendFeedback(class_2561.method_43470("§a✔ Joueur §f" + name + "§a retiré de la whitelist de §e" + bid)),
                                            (err) -> ctx.getSource().sendFeedback(class_2561.method_43470("§cErreur: " + err)));
                                        return 1;
                                    })
                                )
                            )
                        )
            ));
    }

    // ── Helpers ───────────────────────────────────────────────────────────────

    /** Vérifie que le joueur est administrateur global ; sinon envoie un message d'erreur. */
    private static boolean checkGlobalAdminPermission(FabricClientCommandSource source) {
        // Only this static flag decides access; nothing else is checked on the client.
        boolean isGlobalAdmin = net.velneza.pokevent.PokeventState.isGlobalAdmin;
        if (!isGlobalAdmin) {
            source.sendFeedback(class_2561.method_43470("§8[§cVelneza§8] §cErreur: Cette commande est strictement réservée aux administrateurs globaux !"));
            return false;
        }
        // The session is synced only after the check succeeds, so refused commands trigger no
        // sync.
        net.velneza.client.session.SessionManager.sync();
        return true;
    }

    /** Crée un nouveau placement d'annonce au spot actuel du joueur avec un nom/titre spécifique. */
    private static void createPlacement(FabricClientCommandSource source, String boardId, String name) {
        // The object is built with the id string "0" and fully described locally, then sent
        // through saveObject.
        net.velneza.world.WorldObjectData obj = new net.velneza.world.WorldObjectData("0");
        obj.objectId = "billboard_" + boardId;
        obj.name = name;
        obj.displayName = name;
        obj.type = "billboard";
        obj.x = mc().field_1724.method_23317();
        obj.y = mc().field_1724.method_23318();
        obj.z = mc().field_1724.method_23321();
        // The yaw is the player's plus 180 degrees without wrapping, so 30 becomes 210 and 200
        // becomes 380.
        obj.yaw = mc().field_1724.method_36454() + 180f;
        // Holds the dimension's identifier as text, the same form that refreshCache passes to
        // fetchZone.
        obj.dimension = mc().field_1687.method_27983().method_29177().toString();
        obj.isActive = true;
        // Both creating and moving always use FLOOR placement, whatever surface the player faces.
        obj.placement = net.velneza.world.WorldObjectData.Placement.FLOOR;

        net.velneza.VelneZaMod.getWorldObjectRestClient().saveObject(obj);
        source.sendFeedback(class_2561.method_43470("§a✔ Nouveau placement créés pour §f" + boardId + " §a!"));
        // The save call's result isn't awaited, so the success message and the delayed refresh
        // follow whether or not the save worked.
        refreshCache();
    }

    /** Déplace une annonce existante (par ID String de placement) à la position actuelle du joueur. */
    private static void movePlacement(FabricClientCommandSource source, String id, String label) {
        // Position, yaw and placement are rebuilt the same way as in createPlacement, so a moved
        // board ends up exactly as a new one placed at that spot would.
        net.velneza.VelneZaMod.getWorldObjectRestClient().updatePosition(
            id, mc().field_1687.method_27983().method_29177().toString(),
            mc().field_1724.method_23317(), mc().field_1724.method_23318(), mc().field_1724.method_23321(),
            mc().field_1724.method_36454() + 180f, net.velneza.world.WorldObjectData.Placement.FLOOR
        );
        source.sendFeedback(class_2561.method_43470("§a✔ " + label + " déplacé à ta position !"));
        refreshCache();
    }

    /** Recharge, après 500 ms, le cache local des objets autour du joueur. */
    private static void refreshCache() {
        // If the player or world is gone, no refresh is scheduled and the cache keeps its old
        // contents.
        if (mc().field_1724 == null || mc().field_1687 == null) return;
        String dim = mc().field_1687.method_27983().method_29177().toString();
        // The coordinates are captured now, so the delayed fetch covers where the player stood
        // when the command ran, not where they are 500 ms later.
        double px = mc().field_1724.method_23317(), py = mc().field_1724.method_23318(), pz = mc().field_1724.method_23321();
        // delayedExecutor without an explicit executor runs the task on the common ForkJoinPool.
        // The delay gives the preceding save or move a head start before the zone is fetched
        // again.
        CompletableFuture.delayedExecutor(500, TimeUnit.MILLISECONDS).execute(() ->
            net.velneza.VelneZaMod.getWorldObjectRestClient()
                .fetchZone(dim, px, py, pz, 80.0)
                .thenAccept(net.velneza.world.WorldObjectCache::putAll)
        );
    }

    /**
     * Shorthand for class_310.method_1551(), which is called again on each use instead of being
     * stored.
     */
    private static class_310 mc() {
        return class_310.method_1551();
    }

    private static int adminCreateBoard(FabricClientCommandSource source,
                                         String name, String type, String permission, String lieu, String desc) {
        // Permission and type are upper-cased with the default locale, so "admin" and "Admin" both
        // arrive as "ADMIN".
        String perm = permission.toUpperCase();
        // name is sent as both of the first two arguments, so one word serves as the two name
        // fields.
        net.velneza.annonces.AnnoncesApi.createBoard(name, name, lieu, type.toUpperCase(), perm, desc,
            board -> source.sendFeedback(class_2561.method_43470("§aPanneau §f" + board.displayName() + "§a créé ["
                + board.id() + "] type=§e" + board.type()
                + "§a perm=§9" + board.postPermission()))
        );
        // Always 1, because creation finishes later in the callback above.
        return 1;
    }
}
