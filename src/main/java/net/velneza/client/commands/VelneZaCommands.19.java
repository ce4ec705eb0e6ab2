package net.velneza.client.commands;

import static net.fabricmc.fabric.api.client.command.v2.ClientCommandManager.argument;
import static net.fabricmc.fabric.api.client.command.v2.ClientCommandManager.literal;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.mojang.brigadier.arguments.IntegerArgumentType;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;

import net.fabricmc.fabric.api.client.command.v2.FabricClientCommandSource;
import net.velneza.client.permissions.ClientAdminPermissions;
import net.velneza.client.phone.PhoneNumberFormatter;
import net.velneza.client.phone.social.PhoneSocialClient;
import net.velneza.client.security.IllegalItemAdminScreen;
import net.velneza.client.security.IllegalItemMonitor;
import net.velneza.client.tickets.SupportTicketClient;
import net.velneza.util.LanguageUtil;
import net.minecraft.class_2172;
import net.minecraft.class_2558;
import net.minecraft.class_2561;
import net.minecraft.class_2568;

/**
 * Builds the VelneZa client command subtrees. Admin nodes are hidden unless
 * ClientAdminPermissions.canGlobalAdmin() holds. Handlers that issue a request return 1 regardless
 * of its outcome, and results or errors are reported only through the body and error callbacks.
 */
public class VelneZaCommands {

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
}
