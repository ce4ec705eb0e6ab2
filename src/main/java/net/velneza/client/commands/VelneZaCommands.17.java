package net.velneza.client.commands;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.suggestion.Suggestions;
import com.mojang.brigadier.suggestion.SuggestionsBuilder;

import java.net.URI;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import net.fabricmc.fabric.api.client.command.v2.FabricClientCommandSource;
import net.minecraft.class_2558;
import net.minecraft.class_2561;
import net.minecraft.class_2568;
import net.minecraft.class_310;
import net.minecraft.class_5250;

public class VelneZaCommands {

    /**
     * Every text field starts as an empty string and round starts at 0, so unfilled values print
     * as "" or 0.
     */
    private static final class TournMatchRef {
        String id      = "";
        String shortId = "";
        int    round   = 0;
        String side    = "";
        String status  = "";
        String p1Name  = "";
        String p1Uuid  = "";
        String p2Name  = "";
        String p2Uuid  = "";
        String winnerName = "";
        String winnerUuid = "";
    }

    /**
     * Keyed by short id in server order. A repeated short id keeps its first position and its last
     * value. Filled by the list and override commands, read by both suggestion providers, and
     * emptied after any successful action, so suggestions stay empty until the list is fetched
     * again.
     */
    private static final java.util.Map<String, TournMatchRef> CACHED_MATCHES = new java.util.LinkedHashMap<>();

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

}
