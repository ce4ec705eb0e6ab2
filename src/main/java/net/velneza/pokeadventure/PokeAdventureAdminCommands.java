/*
 * Registers the client-side pokeadventure admin command tree and turns each subcommand into a JSON
 * request to the backend's /api/poke-adventure endpoints. Menu subcommands open an admin screen on
 * the client thread. Rollout and laboratory subcommands go through call, while reset preview and
 * confirm go through send. Both senders share the BUSY flag, so at most one request from this
 * class is in flight, and another command returns 0 until that request's response or failure
 * clears the flag. Replies are parsed into JsonObject values and shown as chat lines through
 * message, in English or French.
 */
package net.velneza.pokeadventure;

import static net.fabricmc.fabric.api.client.command.v2.ClientCommandManager.argument;
import static net.fabricmc.fabric.api.client.command.v2.ClientCommandManager.literal;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.builder.RequiredArgumentBuilder;

import java.net.URI;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.time.Duration;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.Consumer;
import java.util.function.Supplier;

import net.fabricmc.fabric.api.client.command.v2.FabricClientCommandSource;
import net.velneza.client.permissions.ClientAdminPermissions;
import net.velneza.client.session.SessionManager;
import net.velneza.config.VelneZaConfig;
import net.velneza.util.LanguageUtil;
import net.velneza.util.SharedHttpClient;
import net.minecraft.class_2561;
import net.minecraft.class_310;

/** Commandes admin Poke Adventure : menus, reset, rollout du jeu en groupe et laboratoire. */
public final class PokeAdventureAdminCommands {
    /**
     * Set by call and send before dispatching, and cleared in whenComplete or in their catch
     * blocks. While it is set, every further call or send returns 0 without sending anything, so a
     * pending reset preview also blocks a rollout status.
     */
    private static final AtomicBoolean BUSY = new AtomicBoolean();

    private PokeAdventureAdminCommands() {}

    /**
     * The hint commands printed by laboratoryStatus and send spell the path as /velneza admin
     * pokeadventure, so those texts must change if this root is attached elsewhere.
     */
    public static LiteralArgumentBuilder<FabricClientCommandSource> build() {
        // A supplier rather than one shared builder: each get() yields a new code argument whose
        // execute runs confirm. This lets the same branch hang both under reset all confirm and
        // under the top-level confirm.
        Supplier<RequiredArgumentBuilder<FabricClientCommandSource, String>> code = () -> argument("code",
                StringArgumentType.word())
                .executes(context -> confirm(StringArgumentType.getString(context, "code")));
        // reset all on its own only asks the backend for a preview with scope ALL; only reset all
        // confirm <code> sends the code that the preview returned.
        var all = literal("all")
                .executes(context -> preview("ALL"))
                .then(literal("confirm").then(code.get()));
        var reset = literal("reset")
                .then(all);
        return literal("pokeadventure")
                .requires(source -> ClientAdminPermissions.canGlobalAdmin())
                .executes(context -> openMenu(false))
                .then(literal("menu").executes(context -> openMenu(false)))
                .then(literal("campaign").executes(context -> openMenu(true)))
                .then(reset)
                .then(rollout())
                .then(laboratory())
                .then(literal("confirm").then(code.get()));
    }

    /**
     * A campaign value of true opens PokeAdventureCampaignAdminScreen, and false opens
     * PokeAdventureAdminScreen; both receive field_1755 as their constructor argument.
     */
    private static int openMenu(boolean campaign) {
        class_310 client = class_310.method_1551();
        // The screen switch is queued with execute onto the client's own thread rather than run
        // inside the command callback.
        client.execute(() -> client.method_1507(campaign
                ? new PokeAdventureCampaignAdminScreen(client.field_1755)
                : new PokeAdventureAdminScreen(client.field_1755)));
        return 1;
    }

    /**
     * Palier de rollout du jeu en groupe et liste blanche beta.
     */
    private static LiteralArgumentBuilder<FabricClientCommandSource> rollout() {
        var node = literal("rollout").executes(context -> status());
        node.then(literal("status").executes(context -> status()));
        // Each enhanced-for iteration binds a fresh stage variable, so each lambda sends its own
        // literal: rollout beta posts stage beta, not the last array element.
        for (String stage : new String[] { "off", "admins", "beta", "all" }) {
            node.then(literal(stage).executes(context -> setStage(stage)));
        }
        // This argument builder serves beta-add only; beta-remove builds its own player argument
        // below.
        var player = argument("player", StringArgumentType.word());
        node.then(literal("beta-add").then(
                player.executes(context -> beta("add", StringArgumentType.getString(context, "player")))));
        node.then(literal("beta-remove").then(
                argument("player", StringArgumentType.word())
                        .executes(context -> beta("remove", StringArgumentType.getString(context, "player")))));
        // list sends no player field, because beta skips that field when player is null.
        node.then(literal("beta-list").executes(context -> beta("list", null)));
        return node;
    }

    /**
     * Bascule le laboratoire servi aux joueurs vers une carte choisie ;
     * sans argument, affiche le laboratoire actif et la liste des cartes.
     */
    private static LiteralArgumentBuilder<FabricClientCommandSource> laboratory() {
        var node = literal("laboratory").executes(context -> laboratoryStatus());
        // Any single word is accepted as map_id and placed into the path as typed; no check
        // happens on the client.
        node.then(argument("map_id", StringArgumentType.word()).executes(context -> {
            String mapId = StringArgumentType.getString(context, "map_id");
            // PUT with a null body, which call sends as the literal {} payload.
            return call("PUT", "/maps/" + mapId + "/laboratory", null, result -> {
                message("§aLaboratoire actif : §f" + result.get("laboratory_map_id").getAsString(),
                        "§aActive laboratory: §f" + result.get("laboratory_map_id").getAsString());
                // The warning line is built from field_marker_count, not from the warning value;
                // for example, a count of 3 prints "3 field marker(s), expected 4".
                if (result.has("warning") && !result.get("warning").isJsonNull()) {
                    message("§eAttention : cette carte contient "
                                    + result.get("field_marker_count").getAsInt()
                                    + " marqueur(s) de champ au lieu de 4.",
                            "§eWarning: this map contains "
                                    + result.get("field_marker_count").getAsInt()
                                    + " field marker(s), expected 4.");
                }
            });
        }));
        return node;
    }

    /** Laboratoire actuellement servi plus la liste des cartes disponibles. */
    private static int laboratoryStatus() {
        // A missing laboratory_map_id, resolved or entry field throws inside this callback and
        // ends as an "Action refused" chat line through call.
        return call("GET", "/maps/laboratory/pointer", null, result -> {
            String id = result.get("laboratory_map_id").getAsString();
            boolean resolved = result.get("resolved").getAsBoolean();
            message("§6Laboratoire servi aux joueurs : §f" + id + (resolved ? "" : " §c(carte introuvable !)"),
                    "§6Laboratory served to players: §f" + id + (resolved ? "" : " §c(map missing!)"));
            if (result.has("field_marker_warning") && !result.get("field_marker_warning").isJsonNull()) {
                message("§eMarqueurs de champ : " + result.get("field_marker_count").getAsInt() + " / 4",
                        "§eField markers: " + result.get("field_marker_count").getAsInt() + " / 4");
            }
            // getAsJsonArray yields null when maps is absent, hence the null check; the early
            // return also skips the header line.
            JsonArray maps = result.getAsJsonArray("maps");
            if (maps == null || maps.isEmpty()) {
                message("§7Aucune carte enregistrée.", "§7No map registered.");
                return;
            }
            message("§7Cartes disponibles — §f/velneza admin pokeadventure laboratory <id>",
                    "§7Available maps — §f/velneza admin pokeadventure laboratory <id>");
            for (var element : maps) {
                JsonObject entry = element.getAsJsonObject();
                String entryId = entry.get("id").getAsString();
                // Marks with ▶ the entry whose id equals the served laboratory id; for example,
                // entry lab-2 sized 16 by 12 prints "name (lab-2 · 16×12)". Both language variants
                // use name_fr.
                message((entryId.equals(id) ? "§a ▶ " : "§7 · ")
                                + entry.get("name_fr").getAsString() + " §8(" + entryId
                                + " · " + entry.get("width").getAsInt() + "×"
                                + entry.get("height").getAsInt() + ")",
                        (entryId.equals(id) ? "§a ▶ " : "§7 · ")
                                + entry.get("name_fr").getAsString() + " §8(" + entryId
                                + " · " + entry.get("width").getAsInt() + "×"
                                + entry.get("height").getAsInt() + ")");
            }
        });
    }

    private static int status() {
        // Prints the stage returned by GET /groups/rollout and a fixed legend of the four stages
        // registered in rollout().
        return call("GET", "/groups/rollout", null, result -> {
            message("§6Jeu en groupe · palier : §f" + result.get("stage").getAsString(),
                    "§6Group play · stage: §f" + result.get("stage").getAsString());
            message("§7Paliers : off (fermé) · admins (défaut) · beta (liste blanche) · all (tous)",
                    "§7Stages: off (closed) · admins (default) · beta (whitelist) · all (everyone)");
            // The whitelist block appears only when the response carries a beta member.
            if (result.has("beta")) reportBeta(result);
        });
    }

    /**
     * Sends {"stage": stage} and echoes the stage the backend returns rather than the one
     * requested.
     */
    private static int setStage(String stage) {
        JsonObject body = new JsonObject();
        body.addProperty("stage", stage);
        return call("POST", "/groups/rollout", body, result ->
                message("§aJeu en groupe ouvert au palier : §f" + result.get("stage").getAsString(),
                        "§aGroup play now at stage: §f" + result.get("stage").getAsString()));
    }

    /**
     * action is add, remove or list, as passed by rollout(). Every successful response ends with
     * reportBeta, so the whitelist is reprinted after each change.
     */
    private static int beta(String action, String player) {
        JsonObject body = new JsonObject();
        body.addProperty("action", action);
        if (player != null) body.addProperty("player", player);
        return call("POST", "/groups/rollout/beta", body, result -> {
            // A confirmation line appears only when the response includes player_uuid. Its wording
            // says Added only for action add; any other action reads as Removed.
            if (result.has("player_uuid")) {
                message("§a" + ("add".equals(action) ? "Ajouté à" : "Retiré de") + " la bêta : §f"
                                + result.get("player_uuid").getAsString(),
                        "§a" + ("add".equals(action) ? "Added to" : "Removed from") + " the beta: §f"
                                + result.get("player_uuid").getAsString());
            }
            reportBeta(result);
        });
    }

    private static void reportBeta(JsonObject result) {
        // Yields null when the response has no beta member; an absent list and an empty list both
        // print the empty-whitelist notice.
        JsonArray beta = result.getAsJsonArray("beta");
        if (beta == null || beta.isEmpty()) {
            message("§7Liste blanche vide. Le palier « beta » n'ouvre alors qu'aux administrateurs.",
                    "§7Whitelist empty. The \"beta\" stage then only opens for administrators.");
            return;
        }
        message("§6Liste blanche (" + beta.size() + ") :", "§6Whitelist (" + beta.size() + "):");
        for (var element : beta) {
            JsonObject entry = element.getAsJsonObject();
            // Falls back to the first 8 characters of player_uuid when username is absent or JSON
            // null. player_uuid must hold at least 8 characters, or substring throws and the user
            // sees an "Action refused" line.
            String name = entry.has("username") && !entry.get("username").isJsonNull()
                    ? entry.get("username").getAsString() : entry.get("player_uuid").getAsString().substring(0, 8);
            message("§7 · §f" + name + " §8(" + entry.get("player_uuid").getAsString().substring(0, 8) + ")",
                    "§7 · §f" + name + " §8(" + entry.get("player_uuid").getAsString().substring(0, 8) + ")");
        }
    }

    /** Un seul appel HTTP a la fois, sur le HttpClient partage du mod. */
    private static int call(String method, String path, JsonObject body,
                            Consumer<JsonObject> onSuccess) {
        // Returns 0 at once if call or send already holds the flag; the command is dropped, not
        // queued.
        if (!BUSY.compareAndSet(false, true)) return 0;
        try {
            // The URL is the resolved base, then /api/poke-adventure, then path; for example,
            // /groups/rollout becomes <base>/api/poke-adventure/groups/rollout. A malformed base
            // makes URI.create throw, and the catch below handles it.
            HttpRequest.Builder builder = PokeAdventureHttp.newBuilder(URI.create(
                            VelneZaConfig.getResolvedBackendUrl() + "/api/poke-adventure" + path))
                    .timeout(Duration.ofSeconds(30))
                    .header("Content-Type", "application/json");
            // Without a body the request still carries {}, so POST and PUT always send a JSON
            // object.
            String payload = body == null ? "{}" : body.toString();
            // Any method other than POST or PUT becomes a GET, and the payload is then dropped.
            HttpRequest request = switch (method) {
                case "POST" -> builder.POST(HttpRequest.BodyPublishers.ofString(payload)).build();
                case "PUT" -> builder.PUT(HttpRequest.BodyPublishers.ofString(payload)).build();
                default -> builder.GET().build();
            };
            SharedHttpClient.INSTANCE.sendAsync(request, HttpResponse.BodyHandlers.ofString())
                    .thenAccept(response -> {
                        // The body is parsed before the status check, so error replies must also
                        // be a JSON object; otherwise the parse failure's message is what gets
                        // shown.
                        JsonObject result = JsonParser.parseString(response.body()).getAsJsonObject();
                        // Non-200 replies become an exception carrying the server's error text or,
                        // for example, "HTTP 403", so they take the same path as network failures.
                        if (response.statusCode() != 200) {
                            throw new IllegalStateException(result.has("error")
                                    ? result.get("error").getAsString() : "HTTP " + response.statusCode());
                        }
                        onSuccess.accept(result);
                    })
                    .exceptionally(error -> {
                        // Exceptions thrown in thenAccept arrive wrapped in a CompletionException,
                        // so the cause is unwrapped to show the inner message.
                        Throwable cause = error.getCause() == null ? error : error.getCause();
                        message("§cAction refusée : " + cause.getMessage(),
                                "§cAction refused: " + cause.getMessage());
                        return null;
                    })
                    .whenComplete((ignored, error) -> BUSY.set(false));
            // A return of 1 only means the request was dispatched; the outcome is reported later
            // in chat.
            return 1;
        } catch (Exception error) {
            // No async chain exists when building the request fails, so the flag must be released
            // here, or every later command would return 0.
            BUSY.set(false);
            message("§cErreur : " + error.getMessage(), "§cError: " + error.getMessage());
            return 0;
        }
    }

    /** Demande un apercu et affiche la commande confirm a executer. */
    public static int preview(String scope) {
        JsonObject body = new JsonObject();
        body.addProperty("scope", scope);
        // Only scope PLAYER adds target_uuid, taken from the authenticated session player; the
        // reset all path always passes ALL.
        if ("PLAYER".equals(scope)) {
            body.addProperty("target_uuid", SessionManager.getAuthenticatedPlayerUuid());
        }
        return send("preview", body);
    }

    private static int confirm(String code) {
        JsonObject body = new JsonObject();
        body.addProperty("code", code);
        return send("confirm", body);
    }

    /**
     * Callable from HTTP callback threads, because the chat work is queued with execute onto the
     * client thread; en or fr is chosen through LanguageUtil.isEnglish().
     */
    private static void message(String fr, String en) {
        class_310 client = class_310.method_1551();
        client.execute(() -> {
            // With field_1724 null, the line is dropped without notice.
            if (client.field_1724 != null) {
                client.field_1724.method_7353(class_2561.method_43470(LanguageUtil.isEnglish() ? en : fr), false);
            }
        });
    }

    private static int send(String action, JsonObject body) {
        // Shares BUSY with call, so a reset request and a rollout or laboratory request never
        // overlap.
        if (!BUSY.compareAndSet(false, true)) {
            return 0;
        }
        try {
            // POSTs to /admin/reset/preview or /admin/reset/confirm with a 60 second timeout,
            // double the timeout call uses.
            HttpRequest request = PokeAdventureHttp.newBuilder(URI.create(
                            VelneZaConfig.getResolvedBackendUrl() + "/api/poke-adventure/admin/reset/" + action))
                    .timeout(Duration.ofSeconds(60))
                    .header("Content-Type", "application/json")
                    .POST(HttpRequest.BodyPublishers.ofString(body.toString()))
                    .build();
            SharedHttpClient.INSTANCE.sendAsync(request, HttpResponse.BodyHandlers.ofString())
                    .thenAccept(response -> {
                        JsonObject result = JsonParser.parseString(response.body()).getAsJsonObject();
                        if (response.statusCode() != 200) {
                            throw new IllegalStateException(result.has("error")
                                    ? result.get("error").getAsString() : "HTTP " + response.statusCode());
                        }
                        // A confirmation_code marks a preview reply; any other 200 reply is
                        // reported as a completed reset.
                        if (result.has("confirmation_code")) {
                            String code = result.get("confirmation_code").getAsString();
                            // Reads scope from the request body, which only preview bodies set.
                            // ALL yields the reset all confirm prefix, and any other scope yields
                            // the top-level confirm command, followed by the code.
                            String command = "ALL".equals(body.get("scope").getAsString())
                                    ? "/velneza admin pokeadventure reset all confirm " : "/velneza admin pokeadventure confirm ";
                            JsonObject report = result.getAsJsonObject("report");
                            // The report values are JsonElements joined through toString, so
                            // numbers print bare (players 12 gives "12 player(s)") while strings
                            // keep their quotes.
                            message("§6Simulation uniquement : " + report.get("players")
                                            + " joueur(s), " + report.get("active_battles")
                                            + " combat(s). Aucun retrait effectué.",
                                    "§6Preview only: " + report.get("players")
                                            + " player(s), " + report.get("active_battles")
                                            + " battle(s). Nothing removed.");
                            message("§7Inventaire du reset : " + report, "§7Reset inventory: " + report);
                            message("§cConfirmer sous 120 secondes : §f" + command + code,
                                    "§cConfirm within 120 seconds: §f" + command + code);
                        } else {
                            // operation_id is also printed through toString, so a string value
                            // keeps its quotes.
                            message("§aReset archivé et terminé : " + result.get("operation_id"),
                                    "§aReset archived and completed: " + result.get("operation_id"));
                        }
                    })
                    .exceptionally(error -> {
                        // Unlike call, this path does not unwrap the error, so the text is the
                        // CompletionException's message, for example
                        // "java.lang.IllegalStateException: HTTP 500".
                        message("§cReset non confirmé : " + error.getMessage(),
                                "§cReset not confirmed: " + error.getMessage());
                        return null;
                    })
                    .whenComplete((ignored, error) -> BUSY.set(false));
            return 1;
        } catch (Exception error) {
            BUSY.set(false);
            message("§cErreur : " + error.getMessage(), "§cError: " + error.getMessage());
            return 0;
        }
    }
}
