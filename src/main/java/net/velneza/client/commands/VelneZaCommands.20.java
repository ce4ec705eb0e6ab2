package net.velneza.client.commands;

import com.google.gson.JsonObject;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.suggestion.Suggestions;
import com.mojang.brigadier.suggestion.SuggestionsBuilder;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.function.Consumer;

import net.fabricmc.fabric.api.client.command.v2.ClientCommandManager;
import net.fabricmc.fabric.api.client.command.v2.FabricClientCommandSource;
import net.velneza.client.onyx.OnyxAccessPolicy;
import net.velneza.client.permissions.ClientAdminPermissions;
import net.velneza.client.phone.apps.SMSApp;
import net.velneza.client.phone.gui.ModernLeaguePhoneScreen;
import net.velneza.client.phone.social.PhoneSocialClient;
import net.velneza.client.phone.social.PhoneSocialState;
import net.velneza.client.tickets.SupportTicketAdminScreen;
import net.velneza.client.tickets.SupportTicketClient;
import net.velneza.util.LanguageUtil;
import net.minecraft.class_2561;
import net.minecraft.class_310;

public class VelneZaCommands {
    /**
     * Empty string with expiry 0 means no pending reset token. These fields are written from
     * request callbacks and read by tab completion, hence volatile.
     */
    private static volatile String pokeSnapResetToken = "";
    private static volatile long pokeSnapResetTokenExpiresAt;
    private static volatile String phoneResetAllToken = "";
    private static volatile long phoneResetAllTokenExpiresAt;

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
}
