/*
 * Registers the client-side /pokequiz command tree and a separate admin subtree. Each command
 * becomes a call on the PokeQuizStore singleton, a PokeQuizApi request, or a delayed screen
 * change. Screen changes go through openScreenDeferred, which schedules the switch a few tens of
 * milliseconds later and retries while a class_408 screen is still showing. Network results arrive
 * through callbacks or a future. creatorList moves back onto the client thread with execute before
 * it writes to chat. Session actions refuse to run until the store reports a non-blank current id.
 */
package net.velneza.pokequiz;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.suggestion.Suggestions;
import com.mojang.brigadier.suggestion.SuggestionsBuilder;

import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import net.fabricmc.fabric.api.client.command.v2.ClientCommandManager;
import net.fabricmc.fabric.api.client.command.v2.FabricClientCommandSource;
import net.velneza.client.permissions.ClientAdminPermissions;
import net.velneza.util.LanguageUtil;
import net.minecraft.class_2558;
import net.minecraft.class_2561;
import net.minecraft.class_2568;
import net.minecraft.class_310;
import net.minecraft.class_408;
import net.minecraft.class_437;
import net.minecraft.class_5250;

public final class PokeQuizCommands {
    /**
     * Uses § formatting codes and is prepended to most status and error lines sent here; the help
     * header and the clickable help lines build their own text without it.
     */
    private static final String PREFIX = "§8[§bPoké§6Quiz§8] §r";

    private PokeQuizCommands() {
    }

    /**
     * Bare /pokequiz and /pokequiz lobby do the same thing. join takes one word, treated as a
     * token, or two words, a session id and a code. Every handler returns 1 except action when
     * there is no session, which returns 0.
     */
    public static void register(CommandDispatcher<FabricClientCommandSource> dispatcher) {
        LiteralArgumentBuilder<FabricClientCommandSource> root = ClientCommandManager.literal("pokequiz")
                .executes(ctx -> openActiveOrLobby())
                .then(ClientCommandManager.literal("help")
                        .executes(ctx -> sendHelp(ctx.getSource())))
                .then(ClientCommandManager.literal("lobby").executes(ctx -> openActiveOrLobby()))
                .then(ClientCommandManager.literal("create").executes(ctx -> {
                    // create passes false and manage passes true to openCreator. Any error string
                    // comes back through the consumer and is shown as a command error with the
                    // prefix.
                    PokeQuizStore.get().openCreator(false, error -> ctx.getSource().sendError(class_2561.method_43470(PREFIX + error)));
                    return 1;
                }))
                .then(ClientCommandManager.literal("manage").executes(ctx -> {
                    PokeQuizStore.get().openCreator(true, error -> ctx.getSource().sendError(class_2561.method_43470(PREFIX + error)));
                    return 1;
                }))
                .then(ClientCommandManager.literal("start").executes(ctx -> action("start", ctx.getSource())))
                .then(ClientCommandManager.literal("next").executes(ctx -> action("next", ctx.getSource())))
                .then(ClientCommandManager.literal("pause").executes(ctx -> action("pause", ctx.getSource())))
                .then(ClientCommandManager.literal("resume").executes(ctx -> action("resume", ctx.getSource())))
                .then(ClientCommandManager.literal("end").executes(ctx -> action("end", ctx.getSource())))
                .then(ClientCommandManager.literal("leave").executes(ctx -> action("leave", ctx.getSource())))
                .then(ClientCommandManager.literal("join")
                        .then(ClientCommandManager.argument("session", StringArgumentType.word())
                                .executes(ctx -> joinToken(StringArgumentType.getString(ctx, "session"), ctx.getSource()))
                                .then(ClientCommandManager.argument("code", StringArgumentType.word())
                                        .executes(ctx -> join(StringArgumentType.getString(ctx, "session"), StringArgumentType.getString(ctx, "code"), ctx.getSource())))));
        // The builder alone registers nothing; the commands become available only after this call.
        dispatcher.register(root);
    }

    /**
     * Only the subtree is built here; whoever registers it decides the parent. The help text lists
     * these commands under "/velneza admin pokequiz". The requires check hides the whole subtree
     * unless canGlobalAdmin is true.
     */
    public static LiteralArgumentBuilder<FabricClientCommandSource> buildAdminSubcommand() {
        // Bare pokequiz and manage both open a fresh PokeQuizAdminScreen. creator add and remove
        // differ only in the boolean passed to creator. Online names are offered as suggestions,
        // but any single word is accepted.
        return ClientCommandManager.literal("pokequiz")
                .requires(source -> ClientAdminPermissions.canGlobalAdmin())
                .executes(ctx -> openScreenDeferred(new PokeQuizAdminScreen(null)))
                .then(ClientCommandManager.literal("manage")
                        .executes(ctx -> openScreenDeferred(new PokeQuizAdminScreen(null))))
                .then(ClientCommandManager.literal("creator")
                        .then(ClientCommandManager.literal("add")
                                .then(ClientCommandManager.argument("player", StringArgumentType.word())
                                        .suggests((context, builder) -> suggestOnlinePlayers(builder))
                                        .executes(ctx -> creator(StringArgumentType.getString(ctx, "player"), true, ctx.getSource()))))
                        .then(ClientCommandManager.literal("remove")
                                .then(ClientCommandManager.argument("player", StringArgumentType.word())
                                        .suggests((context, builder) -> suggestOnlinePlayers(builder))
                                        .executes(ctx -> creator(StringArgumentType.getString(ctx, "player"), false, ctx.getSource()))))
                        .then(ClientCommandManager.literal("list").executes(ctx -> creatorList(ctx.getSource()))));
    }

    private static int openLobby() {
        return openScreenDeferred(new PokeQuizLobbyScreen(null));
    }

    private static int openActiveOrLobby() {
        // Returns 1 whatever the store ends up opening.
        PokeQuizStore.get().openActiveOrLobby();
        return 1;
    }

    public static int openScreenDeferred(class_437 destination) {
        class_310 client = class_310.method_1551();
        // Remembers the screen showing when the command ran, so openAfterChat can later tell
        // whether the user has since moved to a different screen. The method returns 1 at once and
        // the destination opens later.
        class_437 source = client.field_1755;
        openAfterChat(client, source, destination, 0);
        return 1;
    }

    // Waits for the chat screen to close before opening the destination, retrying while chat is still shown.
    private static void openAfterChat(class_310 client, class_437 source, class_437 destination, int attempt) {
        // The first try waits 60 ms and each retry waits 45 ms. The delayed executor runs off the
        // client thread, so client.execute moves the body back onto it before any screen is read
        // or changed.
        CompletableFuture.delayedExecutor(attempt == 0 ? 60L : 45L, TimeUnit.MILLISECONDS).execute(() -> client.execute(() -> {
            // With no field_1724, gives up quietly; the destination is never opened and no retry
            // is scheduled.
            if (client.field_1724 == null) {
                return;
            }
            class_437 current = client.field_1755;
            if (current == null) {
                // Nothing is showing, so the destination opens straight away.
                client.method_1507(destination);
                return;
            }
            // A class_408 screen is closed and the check is scheduled again if it is the
            // remembered source, or if this is attempt 0 to 3. Example: a new class_408 screen
            // still open at attempt 4 (60 + 4×45 = 240 ms) is left alone and the destination is
            // dropped.
            if (current instanceof class_408 && (current == source || attempt < 4)) {
                client.method_1507(null);
                openAfterChat(client, source, destination, attempt + 1);
                return;
            }
            // Any other screen gets the destination only if it is still the one seen at command
            // time. Otherwise the screen the user opened meanwhile wins.
            if (current == source) {
                client.method_1507(destination);
            }
        }));
    }

    private static int sendHelp(FabricClientCommandSource source) {
        // Chooses English or French for the headers and descriptions; the hover text built in
        // clickableCmd stays French either way.
        boolean en = LanguageUtil.isEnglish();
        
        // Header
        source.sendFeedback(class_2561.method_43470("§8─── §8[§bPoké§6Quiz§8] §r§f§l" + (en ? "COMMANDS GUIDE" : "GUIDE DES COMMANDES") + " §8───"));

        // Player Commands
        source.sendFeedback(class_2561.method_43470("§6🎮 " + (en ? "Player Commands:" : "Commandes Joueur :")));
        source.sendFeedback(clickableCmd("/pokequiz", en ? "Open the public quiz lobby" : "Ouvrir le salon public des quiz"));
        source.sendFeedback(clickableCmd("/pokequiz join <id> [code]", en ? "Join a specific quiz session" : "Rejoindre une session spécifique"));
        source.sendFeedback(clickableCmd("/pokequiz leave", en ? "Leave the current active quiz" : "Quitter la session active"));

        // Host Commands
        source.sendFeedback(class_2561.method_43470("§b👑 " + (en ? "Host Commands:" : "Commandes Hôte :")));
        source.sendFeedback(clickableCmd("/pokequiz create", en ? "Create a new PokéQuiz" : "Créer un nouveau PokéQuiz"));
        source.sendFeedback(clickableCmd("/pokequiz manage", en ? "Manage your quizzes and sessions" : "Gérer vos quiz et sessions"));
        source.sendFeedback(clickableCmd("/pokequiz start", en ? "Start the quiz in lobby" : "Démarrer le quiz en attente"));
        source.sendFeedback(clickableCmd("/pokequiz next", en ? "Advance to next round" : "Passer à la manche suivante"));
        source.sendFeedback(clickableCmd("/pokequiz pause", en ? "Pause the active quiz" : "Mettre en pause le quiz"));
        source.sendFeedback(clickableCmd("/pokequiz resume", en ? "Resume the paused quiz" : "Reprendre le quiz en pause"));
        source.sendFeedback(clickableCmd("/pokequiz end", en ? "End current quiz match" : "Terminer la session en cours"));

        // Admin Commands
        if (ClientAdminPermissions.canGlobalAdmin()) {
            source.sendFeedback(class_2561.method_43470("§d⚙ " + (en ? "Admin Commands:" : "Commandes Administrateur :")));
            source.sendFeedback(clickableCmd("/velneza admin pokequiz manage", en ? "Open admin control panel" : "Panneau d'administration général"));
            source.sendFeedback(clickableCmd("/velneza admin pokequiz creator list", en ? "List authorized creators" : "Lister les créateurs autorisés"));
        }

        return 1;
    }

    /**
     * The click action gets the command only up to the first " <", so placeholders are not
     * inserted. Example: "/pokequiz join <id> [code]" gives "/pokequiz join", while "/pokequiz
     * leave" is unchanged. The hover shows the full text, placeholders included.
     */
    private static class_5250 clickableCmd(String cmd, String desc) {
        return class_2561.method_43470(" §7• §e" + cmd + " §8- §f" + desc)
                .method_27694(style -> style
                        .method_10958(new class_2558(class_2558.class_2559.field_11745, cmd.split(" <")[0]))
                        .method_10949(new class_2568(class_2568.class_5247.field_24342,
                                class_2561.method_43470("§eCliquez pour insérer : §f" + cmd)))
                );
    }

    private static int join(String id, String code, FabricClientCommandSource source) {
        // Feedback is sent before the join request. The live screen opens only if the store runs
        // the callback, and it uses the id typed by the user.
        source.sendFeedback(class_2561.method_43470(PREFIX + "§eConnexion à la session §f#" + id + "§e..."));
        PokeQuizStore.get().join(id, code, () -> openScreenDeferred(new PokeQuizLiveScreen(null, id)));
        return 1;
    }

    private static int joinToken(String token, FabricClientCommandSource source) {
        source.sendFeedback(class_2561.method_43470(PREFIX + "§eConnexion avec jeton d'accès..."));
        // A token does not carry a readable session id here, so the callback asks the store for
        // currentId after joining. A blank id means no screen opens.
        PokeQuizStore.get().joinToken(token, () -> {
            String id = PokeQuizStore.get().currentId();
            if (!id.isBlank()) {
                openScreenDeferred(new PokeQuizLiveScreen(null, id));
            }
        });
        return 1;
    }

    private static int action(String action, FabricClientCommandSource source) {
        PokeQuizStore store = PokeQuizStore.get();
        // Returning 0 tells Brigadier the command had no result. Only the six literals registered
        // above ever reach this method.
        if (store.currentId().isBlank()) {
            source.sendFeedback(class_2561.method_43470(PREFIX + "§eOuvrez d'abord §f/pokequiz lobby §eou §f/pokequiz manage§e."));
            return 0;
        }
        // Each store call gets a null callback. The confirmation is sent right after the call
        // whatever the store does with the request, so it confirms the request was made rather
        // than that it succeeded.
        switch (action) {
            case "start" -> { store.start(null); source.sendFeedback(class_2561.method_43470(PREFIX + "§a▶ Lancement du PokéQuiz !")); }
            case "next" -> { store.nextRound(null); source.sendFeedback(class_2561.method_43470(PREFIX + "§b▶ Passage à la manche suivante.")); }
            case "pause" -> { store.pause(null); source.sendFeedback(class_2561.method_43470(PREFIX + "§e⏸ Quiz mis en pause.")); }
            case "resume" -> { store.resume(null); source.sendFeedback(class_2561.method_43470(PREFIX + "§a▶ Reprise du quiz.")); }
            case "end" -> { store.end(false, null); source.sendFeedback(class_2561.method_43470(PREFIX + "§c■ Session terminée.")); }
            case "leave" -> { store.leave(null); source.sendFeedback(class_2561.method_43470(PREFIX + "§7Vous avez quitté la session.")); }
        }
        return 1;
    }

    private static int creator(String player, boolean active, FabricClientCommandSource source) {
        source.sendFeedback(class_2561.method_43470(PREFIX + "§7Mise à jour de §f" + player + "§7…"));
        // The success text depends on the requested active flag, not on the returned value.
        // Failures come through the second consumer, prefixed with "Échec".
        PokeQuizStore.get().adminCreator(player, active, value -> source.sendFeedback(class_2561.method_43470(PREFIX
                + (active
                ? "§a✔ Créateur §f" + player + " §aautorisé avec succès."
                : "§e✕ Autorisation retirée pour §f" + player + "§e."))), error -> source.sendFeedback(class_2561.method_43470(PREFIX + "§cÉchec : " + error)));
        return 1;
    }

    private static int creatorList(FabricClientCommandSource source) {
        // whenComplete may run on whichever thread finished the request, so execute moves the
        // handling onto the client thread before chat is written. On failure only the innermost
        // cause's message is shown.
        PokeQuizApi.get("/admin/creators").whenComplete((value, throwable) -> class_310.method_1551().execute(() -> {
            if (throwable != null) {
                source.sendFeedback(class_2561.method_43470(PREFIX + "§cImpossible de charger les créateurs : " + errorMessage(throwable)));
                return;
            }
            source.sendFeedback(class_2561.method_43470(PREFIX + "§b§lListe des Créateurs Autorisés :"));
            JsonArray arr = PokeQuizStore.array(value, "creators");
            // An empty list prints a placeholder line; the loop below then runs zero times.
            if (arr.size() == 0) {
                source.sendFeedback(class_2561.method_43470(" §7(Aucun créateur enregistré)"));
            }
            for (JsonElement e : arr) {
                // Each element must be a JSON object, or Gson's getAsJsonObject throws and the
                // rest of the list is not printed.
                JsonObject row = e.getAsJsonObject();
                String username = PokeQuizStore.string(row, "username");
                boolean active = PokeQuizStore.bool(row, "active");
                source.sendFeedback(class_2561.method_43470(" §7- " + (active ? "§a[Actif] " : "§8[Inactif] ") + "§f" + username));
            }
        }));
        return 1;
    }

    private static CompletableFuture<Suggestions> suggestOnlinePlayers(SuggestionsBuilder builder) {
        class_310 client = class_310.method_1551();
        // Without a method_1562 result no names are added, and an empty suggestion set is
        // returned. Every listed entry's name is offered; no filtering by the typed prefix happens
        // here.
        if (client.method_1562() != null) {
            client.method_1562().method_2880().forEach(entry -> builder.suggest(entry.method_2966().getName()));
        }
        return builder.buildFuture();
    }

    private static String errorMessage(Throwable throwable) {
        Throwable current = throwable;
        // Walks to the deepest cause, because a failed future usually wraps the real exception and
        // its message.
        while (current.getCause() != null) {
            current = current.getCause();
        }
        // String.valueOf turns a missing message into the text "null" instead of failing.
        return String.valueOf(current.getMessage());
    }
}
