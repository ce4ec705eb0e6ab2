package net.velneza.client.commands;

import com.mojang.brigadier.suggestion.Suggestions;
import com.mojang.brigadier.suggestion.SuggestionsBuilder;
import java.util.Comparator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.CompletableFuture;
import net.fabricmc.fabric.api.client.command.v2.FabricClientCommandSource;
import net.velneza.VelneZaMod;
import net.minecraft.class_2172;
import net.minecraft.class_2561;
import net.minecraft.class_310;

public class VelneZaCommands {

    /**
     * expiresAt is in epoch milliseconds; names holds only the server candidates, not the online
     * players.
     */
    private record StructureOwnerSuggestionCache(long expiresAt, List<String> names) {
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

}
