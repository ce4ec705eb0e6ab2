/*
 * Drives the client side of secure trades and LWC payment requests. Player actions such as invite,
 * accept, decline and openActive call SocialTradeApi and react in callbacks, either by opening a
 * TradeScreen or by printing a localized error. register subscribes onEvent to ItemBackendClient
 * trade events, which become invitation screens, sounds and chat lines whose clickable "/velneza
 * trade ..." commands are handled by SocialTradeCommands. The package-private JSON helpers are
 * shared with SocialTradeCommands and fall back instead of throwing on missing or mistyped fields.
 * The only mutable state is the registered flag.
 */
package net.velneza.social;

import com.google.gson.JsonObject;

import java.util.Locale;

import net.velneza.items.ItemBackendClient;
import net.velneza.util.LanguageUtil;
import net.velneza.util.VelneZaTime;
import net.minecraft.class_2558;
import net.minecraft.class_2561;
import net.minecraft.class_2568;
import net.minecraft.class_310;
import net.minecraft.class_3417;
import net.minecraft.class_5250;

public final class SocialTradeManager {
    /**
     * Guards against subscribing onEvent twice, which would duplicate every chat line, sound and
     * screen for each event.
     */
    private static boolean registered;

    private SocialTradeManager() {}
    public static void register() {
        if (registered) return;
        registered = true;
        ItemBackendClient.get().onTradeEvent(SocialTradeManager::onEvent);
    }

    /**
     * Does nothing when field_1724 is null. Otherwise it calls method_1507 with null and posts a
     * localized "sending" notice before the invite request is sent.
     */
    public static void invite(String targetUuid, String targetName) {
        class_310 client = class_310.method_1551();
        if (client.field_1724 == null) return;
        client.method_1507(null);
        client.field_1724.method_7353(class_2561.method_43470(LanguageUtil.isEnglish()
                ? "§7[Trade] Sending a secure invitation to §f" + targetName + "§7…"
                : "§7[Échange] Envoi d’une invitation sécurisée à §f" + targetName + "§7…"), false);
        SocialTradeApi.invite(targetUuid, response -> {
            if (!success(response)) {
                showError(response);
                return;
            }
            JsonObject trade = tradeObject(response);
            // The id is resolved from tradeObject's "id", then its "session_id", then the
            // top-level "session_id". For example, {"session":{"session_id":"s1"}} yields "s1". A
            // blank result opens nothing and prints nothing.
            String id = string(trade, "id", string(trade, "session_id", string(response, "session_id", "")));
            if (!id.isBlank()) client.method_1507(new TradeScreen(id));
        });
    }

    public static void accept(String id) {
        SocialTradeApi.accept(id, response -> {
            // The screen is opened with the id the caller passed, not with any id from the
            // response.
            if (success(response)) class_310.method_1551().method_1507(new TradeScreen(id));
            else showError(response);
        });
    }

    public static void decline(String id) {
        SocialTradeApi.decline(id, response -> {
            // Only failures produce output; a successful decline is silent.
            if (!success(response)) showError(response);
        });
    }

    /**
     * No request is made here; TradeScreen receives the id exactly as typed or clicked.
     */
    public static void open(String id) {
        class_310.method_1551().method_1507(new TradeScreen(id));
    }

    public static void openActive() {
        SocialTradeApi.active(response -> {
            if (!success(response)) {
                showError(response);
                return;
            }
            JsonObject trade = tradeObject(response);
            // Unlike invite, this does not fall back to a top-level "session_id", so a blank id
            // here means no active trade was returned.
            String id = string(trade, "id", string(trade, "session_id", ""));
            if (id.isBlank()) {
                class_310 client = class_310.method_1551();
                if (client.field_1724 != null) client.field_1724.method_7353(class_2561.method_43470(LanguageUtil.isEnglish()
                        ? "§7[Trade] No active trade." : "§7[Échange] Aucun échange actif."), false);
                return;
            }
            class_310.method_1551().method_1507(new TradeScreen(id));
        });
    }

    /**
     * Request and payment types are handled exclusively and return early. Any other type falls
     * through to three independent checks, so a single event can both refresh a TradeScreen and
     * close an invitation. Nothing happens while field_1724 is null.
     */
    private static void onEvent(ItemBackendClient.TradeEvent event) {
        if (event == null || event.type == null) return;
        class_310 client = class_310.method_1551();
        if (client.field_1724 == null) return;
        if ("TRADE_REQUEST".equals(event.type)) {
            String id = event.sessionId == null ? "" : event.sessionId;
            String from = event.fromName == null || event.fromName.isBlank()
                    ? (LanguageUtil.isEnglish() ? "a player" : "un joueur") : event.fromName;
            // Expiry comes from payload "expires_at_ms", then from the nested "trade" object, then
            // from server time plus 90000 ms (90 seconds). A null payload is safe because object()
            // returns an empty object and longValue then falls back.
            long expiresAt = longValue(event.payload, "expires_at_ms", longValue(object(event.payload, "trade"), "expires_at_ms", VelneZaTime.serverNowMillis() + 90000L));
            client.field_1724.method_5783(class_3417.field_14725.comp_349(), 0.7F, 1.2F);
            // The full invitation screen opens only when field_1755 is null and the id is known.
            // Otherwise the invite goes to chat, and with a blank id the links carry no id.
            if (client.field_1755 == null && !id.isBlank()) client.method_1507(new TradeInvitationScreen(id, from, expiresAt));
            else postInvitationChat(id, from);
            return;
        }
        if (("PAYMENT_REQUEST".equals(event.type) || "LWC_PAYMENT_REQUEST".equals(event.type)) && event.payload != null) {
            // "request_id" takes precedence over "id", and the sender name prefers "from_name"
            // over "requester_name".
            String id = string(event.payload, "request_id", string(event.payload, "id", ""));
            String from = string(event.payload, "from_name",
                    string(event.payload, "requester_name", LanguageUtil.isEnglish() ? "a player" : "un joueur"));
            // "amount_lwc" is used as is; otherwise "amount_micro" is divided by one million, so
            // 2500000 becomes 2.5, shown as "2.500000". Locale.ROOT keeps the decimal point
            // independent of the player's locale.
            double amount = event.payload.has("amount_lwc") ? event.payload.get("amount_lwc").getAsDouble()
                    : event.payload.has("amount_micro") ? event.payload.get("amount_micro").getAsLong() / 1_000_000D : 0D;
            client.field_1724.method_5783(class_3417.field_14725.comp_349(), 0.7F, 1.15F);
            class_5250 line = class_2561.method_43470(LanguageUtil.isEnglish()
                    ? "§6[LWC] §f" + from + " §7requests §e" + String.format(Locale.ROOT, "%.6f", amount) + " LWC§7. "
                    : "§6[LWC] §f" + from + " §7demande §e" + String.format(Locale.ROOT, "%.6f", amount) + " LWC§7. ");
            // These links run the payment subcommands built in SocialTradeCommands, which is why
            // the id is appended verbatim.
            class_5250 accept = class_2561.method_43470(LanguageUtil.isEnglish() ? "§a§l[PAY] " : "§a§l[PAYER] ")
                    .method_27694(style -> style.method_10958(new class_2558(class_2558.class_2559.field_11750, "/velneza trade payment accept " + id)));
            class_5250 decline = class_2561.method_43470(LanguageUtil.isEnglish() ? "§c§l[DECLINE]" : "§c§l[REFUSER]")
                    .method_27694(style -> style.method_10958(new class_2558(class_2558.class_2559.field_11750, "/velneza trade payment decline " + id)));
            client.field_1705.method_1743().method_1812(line.method_10852(accept).method_10852(decline));
            return;
        }
        if (("PAYMENT_REQUEST_UPDATE".equals(event.type) || "LWC_PAYMENT_REQUEST_UPDATE".equals(event.type)) && event.payload != null) {
            String requestStatus = string(event.payload, "status", "");
            // PENDING updates are ignored case-insensitively. Any other status string is printed
            // raw next to the six-decimal amount.
            if ("PENDING".equalsIgnoreCase(requestStatus)) return;
            String amount = event.payload.has("amount_lwc")
                    ? String.format(Locale.ROOT, "%.6f", event.payload.get("amount_lwc").getAsDouble())
                    : String.format(Locale.ROOT, "%.6f", longValue(event.payload, "amount_micro", 0L) / 1_000_000D);
            client.field_1724.method_7353(class_2561.method_43470("§6[LWC] §7" + amount + " LWC • " + requestStatus), false);
            return;
        }
        if ("LWC_PAYMENT_RECEIVED".equals(event.type) && event.payload != null) {
            String from = string(event.payload, "from_name", LanguageUtil.isEnglish() ? "a player" : "un joueur");
            double amount = event.payload.has("amount_lwc") ? event.payload.get("amount_lwc").getAsDouble()
                    : longValue(event.payload, "amount_micro", 0L) / 1_000_000D;
            client.field_1724.method_5783(class_3417.field_14627, 0.65F, 1.2F);
            client.field_1724.method_7353(class_2561.method_43470((LanguageUtil.isEnglish() ? "§6[LWC] §aYou received §e" : "§6[LWC] §aVous avez reçu §e")
                    + String.format(Locale.ROOT, "%.6f", amount) + " LWC §a"
                    + (LanguageUtil.isEnglish() ? "from §f" : "de §f") + from + "§a."), false);
            return;
        }
        // Only the TradeScreen for the same session is refreshed; events for other sessions leave
        // an open screen untouched.
        if (client.field_1755 instanceof TradeScreen screen && event.sessionId != null && event.sessionId.equals(screen.sessionId())) {
            screen.refreshNow();
        }
        // A cancelled, declined or expired session closes a matching open invitation through
        // expireFromServer.
        if (("TRADE_CANCELLED".equals(event.type) || "TRADE_DECLINED".equals(event.type) || "TRADE_EXPIRED".equals(event.type))
                && client.field_1755 instanceof TradeInvitationScreen invitation && event.sessionId != null
                && event.sessionId.equals(invitation.sessionId())) {
            invitation.expireFromServer();
        }
        // Completion is announced regardless of which screen, if any, is open.
        if ("TRADE_COMPLETE".equals(event.type)) {
            client.field_1724.method_5783(class_3417.field_14709, 0.7F, 1.3F);
            client.field_1724.method_7353(class_2561.method_43470(LanguageUtil.isEnglish()
                    ? "§a[Trade] Secure assets transferred. Keep the receipt for declared manual assets."
                    : "§a[Échange] Actifs sécurisés transférés. Conservez le reçu des engagements manuels."), false);
        }
    }

    /**
     * The accept link also carries hover text. Both links target the player subcommands of
     * SocialTradeCommands, so they only work when that subtree is mounted under "velneza".
     */
    private static void postInvitationChat(String id, String from) {
        class_310 client = class_310.method_1551();
        class_5250 line = class_2561.method_43470(LanguageUtil.isEnglish()
                ? "§b[Trade] §f" + from + " §7sent you an invitation. "
                : "§b[Échange] §f" + from + " §7vous a envoyé une invitation. ");
        class_5250 accept = class_2561.method_43470(LanguageUtil.isEnglish() ? "§a§l[ACCEPT] " : "§a§l[ACCEPTER] ")
                .method_27694(style -> style.method_10958(new class_2558(class_2558.class_2559.field_11750, "/velneza trade accept " + id))
                        .method_10949(new class_2568(class_2568.class_5247.field_24342, class_2561.method_43470(LanguageUtil.isEnglish() ? "Open secure trade" : "Ouvrir l’échange sécurisé"))));
        class_5250 decline = class_2561.method_43470(LanguageUtil.isEnglish() ? "§c§l[DECLINE]" : "§c§l[REFUSER]")
                .method_27694(style -> style.method_10958(new class_2558(class_2558.class_2559.field_11750, "/velneza trade decline " + id)));
        client.field_1705.method_1743().method_1812(line.method_10852(accept).method_10852(decline));
    }

    /**
     * A null response counts as a failure. A missing "success" counts as true, and a present
     * "http_status" must be 2xx. For example, {"success":true,"http_status":409} gives 409/100 = 4
     * and fails, while {} succeeds.
     */
    static boolean success(JsonObject response) {
        return response != null
                && (!response.has("success") || response.get("success").getAsBoolean())
                && (!response.has("http_status") || response.get("http_status").getAsInt() / 100 == 2);
    }

    static JsonObject tradeObject(JsonObject response) {
        if (response == null) return new JsonObject();
        // Returns the first of "trade", "session" or "data" that is a JSON object, otherwise the
        // response itself. A null response yields an empty object, so callers never receive null.
        for (String key : new String[] {"trade", "session", "data"}) if (response.has(key) && response.get(key).isJsonObject()) return response.getAsJsonObject(key);
        return response;
    }

    static String string(JsonObject object, String key, String fallback) {
        // Falls back on a missing key, a JSON null, or a getAsString failure such as an array
        // value.
        try { return object != null && object.has(key) && !object.get(key).isJsonNull() ? object.get(key).getAsString() : fallback; }
        catch (Exception ignored) { return fallback; }
    }

    static void showError(JsonObject response) {
        class_310 client = class_310.method_1551();
        if (client.field_1724 == null) return;
        String error = errorText(response);
        client.field_1724.method_5783(class_3417.field_15008, 0.5F, 1F);
        client.field_1724.method_7353(class_2561.method_43470("§c[Trade] " + error), false);
    }

    static String errorText(JsonObject response) {
        // Reads "error", then "message", then "request_failed". Because the match is done after
        // uppercasing, "request_failed" lands on the network-failure message.
        String code = string(response, "error", string(response, "message", "request_failed"));
        boolean en = LanguageUtil.isEnglish();
        // Codes are matched after uppercasing with Locale.ROOT. An unknown code, including
        // free-text from "message", is returned verbatim in its original case.
        return switch (code.toUpperCase(Locale.ROOT)) {
            case "PLAYER_SESSION_REQUIRED", "INVALID_OR_EXPIRED_PLAYER_SESSION" ->
                    en ? "Your VelneZa session expired; reconnect or refresh it." : "Votre session VelneZa a expiré ; reconnectez-la ou actualisez-la.";
            case "TARGET_PLAYER_NOT_FOUND" -> en ? "Player not found." : "Joueur introuvable.";
            case "CANNOT_TRADE_WITH_SELF", "CANNOT_SEND_LWC_TO_SELF", "CANNOT_REQUEST_LWC_FROM_SELF" ->
                    en ? "You cannot target yourself." : "Vous ne pouvez pas vous cibler vous-même.";
            case "TRADE_REQUIRES_GRADE_I" -> en
                    ? "Both players must unlock Grade I to trade."
                    : "Les deux joueurs doivent avoir débloqué le Grade I pour échanger.";
            case "PLAYER_ALREADY_HAS_ACTIVE_TRADE", "TARGET_ALREADY_HAS_ACTIVE_TRADE", "PLAYER_ALREADY_IN_ACTIVE_TRADE" ->
                    en ? "One of the players already has an active trade." : "L’un des joueurs possède déjà un échange actif.";
            case "INSUFFICIENT_AVAILABLE_LWC", "INSUFFICIENT_FUNDS" ->
                    en ? "Insufficient real LWC balance." : "Solde LWC réel insuffisant.";
            case "BACKPACK_ITEM_NOT_OWNED" ->
                    en ? "This Backpack item is no longer owned." : "Cet objet du Backpack n’est plus possédé.";
            case "BACKPACK_ITEM_NOT_TRADEABLE", "BACKPACK_ITEM_ALREADY_LOCKED" ->
                    en ? "This Backpack item cannot be traded right now." : "Cet objet du Backpack ne peut pas être échangé actuellement.";
            case "INSUFFICIENT_ITEM_QUANTITY", "INVALID_ITEM_QUANTITY" ->
                    en ? "Invalid or unavailable item quantity." : "Quantité d’objet invalide ou indisponible.";
            case "TRADE_REVISION_CONFLICT", "OFFER_HASH_MISMATCH", "CONFIRMATIONS_STALE" ->
                    en ? "The offer changed; review it again before confirming." : "L’offre a changé ; vérifiez-la de nouveau avant de confirmer.";
            case "MANUAL_ACKNOWLEDGEMENTS_INCOMPLETE" ->
                    en ? "Review and acknowledge the other player’s manual declarations first."
                    : "Vérifiez et acceptez d’abord les déclarations manuelles de l’autre joueur.";
            case "MANUAL_SNAPSHOT_HASH_MISMATCH" ->
                    en ? "This manual declaration changed; review the refreshed offer." : "Cette déclaration manuelle a changé ; vérifiez l’offre actualisée.";
            case "ONLY_COUNTERPARTY_ACKNOWLEDGES_MANUAL_ASSET" ->
                    en ? "Only the other player can acknowledge this declaration." : "Seul l’autre joueur peut reconnaître cette déclaration.";
            case "TRADE_EXPIRED", "INVITATION_NOT_PENDING", "PAYMENT_REQUEST_NOT_PENDING" ->
                    en ? "This request has expired or is no longer pending." : "Cette demande a expiré ou n’est plus en attente.";
            case "TRADE_NOT_FOUND", "PAYMENT_REQUEST_NOT_FOUND" ->
                    en ? "This trade or payment request no longer exists." : "Cet échange ou cette demande de paiement n’existe plus.";
            case "ONLY_INVITEE_CAN_ACCEPT", "ONLY_INVITEE_CAN_DECLINE", "ONLY_PAYER_CAN_ACCEPT", "ONLY_PAYER_CAN_DECLINE", "ONLY_REQUESTER_CAN_CANCEL", "NOT_A_TRADE_PARTY" ->
                    en ? "You are not allowed to perform this action." : "Vous n’êtes pas autorisé à effectuer cette action.";
            case "INVALID_LWC_AMOUNT", "INVALID_LWC_MICRO_AMOUNT" ->
                    en ? "Invalid LWC amount." : "Montant LWC invalide.";
            case "TOO_MANY_BACKPACK_OFFER_LINES", "TOO_MANY_MANUAL_ASSETS" ->
                    en ? "This offer contains too many entries." : "Cette offre contient trop d’entrées.";
            case "LWRC_IS_NOT_A_TRADE_ASSET", "LWRC_IS_NOT_TRANSFERABLE_HERE" ->
                    en ? "LWRC cannot be transferred; only real LWC is accepted." : "Les LWRC ne sont pas transférables ; seuls les LWC réels sont acceptés.";
            case "NETWORK_ERROR", "REQUEST_FAILED", "STATE_FETCH_FAILED", "COMMIT_FAILED" ->
                    en ? "Network request failed; your secured state was preserved." : "La requête réseau a échoué ; votre état sécurisé est conservé.";
            default -> code;
        };
    }

    private static long longValue(JsonObject object, String key, long fallback) {
        // Uses the same fallback pattern as string; values that getAsLong cannot parse also return
        // the fallback.
        try { return object != null && object.has(key) && !object.get(key).isJsonNull() ? object.get(key).getAsLong() : fallback; }
        catch (Exception ignored) { return fallback; }
    }

    private static JsonObject object(JsonObject parent, String key) {
        // Always returns a non-null object, which is empty when the key is missing or not an
        // object, so chained lookups such as the nested expiry simply fall through to their
        // defaults.
        try { return parent != null && parent.has(key) && parent.get(key).isJsonObject() ? parent.getAsJsonObject(key) : new JsonObject(); }
        catch (Exception ignored) { return new JsonObject(); }
    }
}
