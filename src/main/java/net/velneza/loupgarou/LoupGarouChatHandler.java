/*
 * Filters and routes chat for a werewolf game while the player is a participant. Incoming messages
 * pass through shouldShowMessage, which, once isolation is active, keeps only lines from
 * participants or lines matching known tags and system phrases. Outgoing text goes through
 * handleOutgoingMessage, which blocks private messages to other participants and forwards plain
 * chat to LoupGarouClient.sendChat. Whether isolation applies depends on the flag set by
 * setChatIsolation together with LoupGarouState's participant context and alive status. A bounded,
 * timestamped game chat history is kept in a shared list, and each addition resets LoupGarouHud's
 * chat scroll.
 */
package net.velneza.loupgarou;

import com.mojang.authlib.GameProfile;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import net.velneza.util.LanguageUtil;
import net.minecraft.class_2561;
import net.minecraft.class_310;

public class LoupGarouChatHandler {

    /**
     * Only a request: isChatIsolationEnabled also needs participant context and alive status
     * before isolation applies.
     */
    private static boolean chatIsolationEnabled = false;

    public static void setChatIsolation(boolean enabled) {
        chatIsolationEnabled = enabled;
    }

    public static boolean isChatIsolationEnabled() {
        // All three conditions must hold, so a dead player, or one without authoritative
        // participant context, sees every message even with the flag on.
        return chatIsolationEnabled && LoupGarouState.hasAuthoritativeParticipantContext() && LoupGarouState.isAlive();
    }

    public static void sendWelcomeMessage() {
        class_310 client = class_310.method_1551();
        // Nothing is sent while field_1724 is null.
        if (client.field_1724 == null) return;

        boolean isFr = LanguageUtil.isFrench();

        // Lines go out in order through method_7353 with false, and each body line begins with §c,
        // the same prefix shouldShowMessage tests in its last check.
        client.field_1724.method_7353(class_2561.method_43470("\u00a76\u00a7l\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501"), false);
        client.field_1724.method_7353(class_2561.method_43470(isFr ? "§c §eBienvenue dans le lobby !" : "§c §eWelcome to the lobby!"), false);
        client.field_1724.method_7353(class_2561.method_43470(isFr ? "§c §7Isolation du chat activée : vous ne voyez que les participants." : "§c §7Chat isolation enabled: you can only see messages from other participants."), false);
        client.field_1724.method_7353(class_2561.method_43470(isFr ? "§c §7/msg entre participants interdits, mais autorisés vers l'extérieur." : "§c §7/msg between participants is blocked, but allowed to others outside the game."), false);
        client.field_1724.method_7353(class_2561.method_43470("§c "), false);
        client.field_1724.method_7353(class_2561.method_43470(isFr ? "§c§lRAPPEL DES RÈGLES :" : "§c §lRULES REMINDER:"), false);
        client.field_1724.method_7353(class_2561.method_43470(isFr ? "§c §f• Pas de free-cam, ghosting ou triche." : "§c §f• No free-cam, ghosting, or any form of cheating."), false);
        client.field_1724.method_7353(class_2561.method_43470(isFr ? "§c §f• Interdiction de révéler son rôle ou celui d'un autre." : "§c §f• Do not reveal your role or anyone else's identity."), false);
        client.field_1724.method_7353(class_2561.method_43470(isFr ? "§c §f• Seul le chuchotement (whisper) est autorisé la nuit." : "§c §f• Only whispers are allowed during the night phase."), false);
        client.field_1724.method_7353(class_2561.method_43470(isFr ? "§c §f• Silence et immobilité totale pendant le sommeil." : "§c §f• Stay silent and immobile during the sleep phase."), false);
        client.field_1724.method_7353(class_2561.method_43470("§c "), false);
        client.field_1724.method_7353(class_2561.method_43470(isFr ? "§c §eUtilisez §f/werewolf rules§e pour plus d'infos." : "§c §eUse §f/werewolf rules§e for more detailed information."), false);
        client.field_1724.method_7353(class_2561.method_43470("\u00a76\u00a7l\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501"), false);
    }

    public static boolean shouldShowMessage(class_2561 message) {
        // Without a sender, only the text-based checks below can let a message through once
        // isolation is on.
        return shouldShowMessage(message, null);
    }

    public static boolean shouldShowMessage(class_2561 message, GameProfile sender) {
        if (!isChatIsolationEnabled()) {
            return true;
        }

        // A known sender is matched by UUID string; a null sender or a non-participant falls
        // through to the text checks.
        if (sender != null) {
            String uuidStr = sender.getId().toString();
            if (LoupGarouState.isParticipant(uuidStr)) {
                return true;
            }
        }

        String text = message.getString();

        // Looks for a participant's name in common chat formats: with username Alex, '<Alex> hi'
        // or 'Alex: hi' passes. Null and empty names are skipped, since an empty name would reduce
        // one test to ':' and pass nearly any line.
        for (LoupGarouState.GamePlayer p : LoupGarouState.getSnapshot().players()) {
            String name = p.username;
            if (name != null && !name.isEmpty()) {
                if (text.contains("<" + name + ">") || text.contains(name + " :") || text.contains(name + ":") || text.contains("[" + name + "]")) {
                    return true;
                }
            }
        }

        // Staff, game, narrator, role-channel and infection tags are accepted anywhere in the
        // text, not only at its start.
        if (text.contains("[Staff]") || text.contains("[Admin]") || text.contains("[Modérateur]") || text.contains("[Helper]")) {
            return true;
        }

        if (text.startsWith("[Staff]") || text.contains(" : [Staff]") || text.contains("[Mod]") || text.contains("[A]")) {
            return true;
        }

        if (text.contains("[LG-") || text.contains("[Loup-Garou]") || text.contains("[Werewolf]")) {
            return true;
        }

        if (text.contains("[Narrateur]") || text.contains("[Narrator]") || text.contains("✦ NARRATEUR")) {
            return true;
        }

        if (text.contains("[Loup]") || text.contains("[Chat Loup]") || text.contains("[Mort]")) {
            return true;
        }

        if (text.contains("[Infect]") || text.contains("[Infection]") || text.contains("[Infect Père]")) {
            return true;
        }

        // Any of these arrow markers, together with a first- or second-person word, counts as a
        // private message involving this player. Every check is a plain substring test, so 'me'
        // also matches inside words such as 'game'.
        boolean hasPrivateArrow = text.contains("➜") || text.contains("➔") || text.contains("➡") 
                || text.contains("➞") || text.contains("→") || text.contains(">>")
                || text.contains("->") || text.contains("»") || text.contains("«");

        if (hasPrivateArrow && (text.contains("You") || text.contains("vous") || text.contains("moi") || text.contains("me"))) {
            return true;
        }

        // Whisper phrasings and bracketed from/to headers in both languages are kept.
        if (text.contains("chuchote") || text.contains("whisper") || text.contains("says to you")
                || text.contains("[De ") || text.contains("[From ") 
                || text.contains("[To ") || text.contains("[À ")
                || text.contains("[moi ->") || text.contains("[me ->")
                || text.contains("-> me]") || text.contains("-> moi]")) {
            return true;
        }

        // System-style lines such as joins, leaves, rules and the welcome block pass here; a
        // message matching none of the checks returns false.
        if (text.startsWith("§c") || text.contains("Bienvenue") || text.contains("Welcome") 
                || text.contains("quitté") || text.contains("rejoint") 
                || text.contains("RÈGLES") || text.contains("RULES")
                || text.contains("Isolation") || text.contains("rules")
                || text.contains("━━━━━━━━") || text.contains("connecté") 
                || text.contains("connected")) {
            return true;
        }

        return false;
    }

    public static boolean handleOutgoingMessage(String message) {
        // Outside a participant context, every outgoing message returns false.
        if (!LoupGarouState.hasAuthoritativeParticipantContext()) {
            return false;
        }

        // These commands return false right away, before the private-message and plain-chat rules
        // are applied.
        if (message.startsWith("/werewolf") || message.startsWith("/a ") 
                || message.startsWith("/portal-teams") || message.startsWith("/portal-team") 
                || message.startsWith("/velneza")) {
            return false;
        }

        if (message.startsWith("/msg ") || message.startsWith("/tell ") 
                || message.startsWith("/w ") || message.startsWith("/whisper ")) {
            // The limit of 3 keeps the target in parts[1]: '/msg Alex hi there' gives ['/msg',
            // 'Alex', 'hi there']. A bare '/msg ' splits to one element, because trailing empty
            // strings are dropped, so it is not blocked.
            String[] parts = message.split(" ", 3);
            if (parts.length >= 2) {
                String targetName = parts[1];
                if (LoupGarouState.isParticipantByName(targetName)) {
                    class_310 mc = class_310.method_1551();
                    if (mc.field_1724 != null) {
                        boolean isFr = LanguageUtil.isFrench();
                        mc.field_1724.method_7353(
                            class_2561.method_43470(isFr ? "§c[Loup-Garou] §7Les messages privés entre participants sont interdits." : "§c[Werewolf] §7Private messages between participants are forbidden."),
                            false
                        );
                    }
                    // Returns true to mark the message as handled, after the warning line is shown
                    // when field_1724 exists.
                    return true;
                }
            }
            return false;
        }

        // /r carries no target name, so it returns false without a participant check.
        if (message.startsWith("/r ")) {
            return false;
        }

        if (!message.startsWith("/")) {
            // In the waiting state anyone may chat; in any other status, a dead player's plain
            // text returns false and is never passed to sendChat.
            boolean isWaiting = "waiting".equals(LoupGarouState.getGameStatus());
            if (!isWaiting && !LoupGarouState.isAlive()) {
                return false;
            }
            // Sends with the current game id and the identifier string from
            // method_1548().method_44717(). The method returns true at once, before any response
            // arrives, and failures are shown later from the callback.
            LoupGarouClient.sendChat(
                    LoupGarouState.getCurrentGameId(),
                    class_310.method_1551().method_1548().method_44717().toString(),
                    message
            ).thenAccept(resp -> {
                // Only an explicit success of false counts as a failure; a null response, or one
                // without a success key, is ignored.
                if (resp != null && resp.has("success") && !resp.get("success").getAsBoolean()) {
                    String error = resp.has("error") ? resp.get("error").getAsString() : null;
                    boolean isFr = LanguageUtil.isFrench();
                    // French server error texts are mapped to English only for non-French players.
                    // An unmatched error is shown as received, and a missing error becomes a
                    // generic message.
                    if (error != null && !isFr) {
                        String lowerError = error.toLowerCase();
                        if (lowerError.contains("pas parler") && (lowerError.contains("nuit") || lowerError.contains("night"))) {
                            error = "You cannot speak during the night phase.";
                        } else if (lowerError.contains("partie n'est pas lancée") || lowerError.contains("pas lancée")) {
                            error = "The game has not started yet.";
                        } else if (lowerError.contains("mort") && (lowerError.contains("parler") || lowerError.contains("talk"))) {
                            error = "Dead players cannot speak in the main chat.";
                        }
                    }
                    if (error == null) {
                        error = isFr ? "Erreur inconnue" : "Unknown error";
                    }
                    // field_1724 is checked again inside the callback, since it is read fresh here
                    // rather than captured earlier.
                    class_310 errorClient = class_310.method_1551();
                    if (errorClient.field_1724 != null) {
                        errorClient.field_1724.method_7353(
                                class_2561.method_43470((isFr ? "§c§l[Loup-Garou] §7" : "§c§l[Werewolf] §7") + error),
                                false
                        );
                    }
                }
            });
            return true;
        }

        return false;
    }

    public static class ChatMessage {
        public final class_2561 text;
        public final long timestamp;

        public ChatMessage(class_2561 text, long timestamp) {
            this.text = text;
            this.timestamp = timestamp;
        }
    }

    /**
     * CopyOnWriteArrayList copies on every write, so callers can iterate the list while messages
     * are added without a ConcurrentModificationException.
     */
    private static final List<ChatMessage> gameChatHistory = new CopyOnWriteArrayList<>();

    /**
     * Returns the live list rather than a copy, so callers see later additions and clears.
     */
    public static List<ChatMessage> getGameChatHistory() {
        return gameChatHistory;
    }

    public static void clearGameChatHistory() {
        gameChatHistory.clear();
    }

    public static void addGameChatMessage(class_2561 message) {
        gameChatHistory.add(new ChatMessage(message, System.currentTimeMillis()));
        // Caps the history at 200: the 201st add removes index 0, the oldest entry, and insertion
        // order is kept.
        if (gameChatHistory.size() > 200) {
            gameChatHistory.remove(0);
        }
        LoupGarouHud.resetChatScroll();
    }
}
