/*
 * Sends and shows the global chat. Outgoing text is checked for session, length and moderation
 * before CommunityWebSocketClient sends it, and incoming events from that client become chat
 * lines. initialize registers the event listener and only its first call has any effect. Received
 * messages are deduplicated by id through a bounded insertion-ordered map, the rules notice
 * appears once per session key, and clearSessionState resets both. Rejection events become either
 * formatted mute and warning text or translated keys.
 */
package net.velneza.community;

import com.google.gson.JsonObject;

import java.util.LinkedHashMap;
import java.util.Map;

import net.velneza.client.session.SessionManager;
import net.velneza.util.LanguageUtil;
import net.minecraft.class_2561;
import net.minecraft.class_310;
import net.minecraft.class_5250;

/** VelneZa global chat rendered as vanilla chat lines. */
public final class VelneZaGlobalChat {
    /**
     * Ids already shown, kept in insertion order; markSeen evicts the oldest once more than
     * MAX_SEEN are held, so a repeat of an id older than the last 512 would be shown again.
     */
    private static final int MAX_SEEN = 512;
    private static final Map<String, Boolean> SEEN = new LinkedHashMap<>();
    private static boolean initialized;
    /**
     * Session key for which the rules notice was last shown; empty means it has not been shown
     * since the last reset.
     */
    private static String rulesNoticeSessionKey = "";

    private VelneZaGlobalChat() {}

    /**
     * The synchronized flag check registers the listener only once, however often this is called.
     */
    public static synchronized void initialize() {
        if (initialized) return;
        initialized = true;
        CommunityWebSocketClient.get().onEvent(VelneZaGlobalChat::onEvent);
    }

    public static void send(String content) {
        String clean = content == null ? "" : content.strip();
        var client = class_310.method_1551();
        // Returns silently while field_1724 is null.
        if (client.field_1724 == null) return;
        if (!SessionManager.isValidated()) {
            chat(class_2561.method_43471("velneza.global_chat.session_required"));
            return;
        }
        // Accepts 1 to 280 characters after surrounding whitespace is stripped; blank input or 281
        // characters gets the invalid notice and is not sent.
        if (clean.isBlank() || clean.length() > 280) {
            chat(class_2561.method_43471("velneza.global_chat.invalid"));
            return;
        }
        // The rules notice comes before the moderation check, so a first message that gets blocked
        // still displays it.
        showRulesNoticeOnce();
        if (CommunityChatModeration.blockAndReport("GLOBAL", "", clean)) {
            chat(class_2561.method_43471("velneza.global_chat.blocked"));
            return;
        }
        CommunityWebSocketClient.get().sendGlobalMessage(clean);
    }

    private static void onEvent(JsonObject envelope) {
        if (envelope == null || !envelope.has("event")) return;
        String event = envelope.get("event").getAsString();
        // A missing or non-object payload becomes an empty object, so the render methods always
        // get a non-null payload.
        JsonObject payload = envelope.has("payload") && envelope.get("payload").isJsonObject()
                ? envelope.getAsJsonObject("payload") : new JsonObject();
        var client = class_310.method_1551();
        if (client.field_1724 == null) return;
        // Rendering is deferred to execute, and events other than the two global chat events are
        // ignored.
        client.execute(() -> {
            if ("VELNEZA_GLOBAL_CHAT_MESSAGE".equals(event)) renderMessage(payload);
            else if ("VELNEZA_GLOBAL_CHAT_REJECTED".equals(event)) renderError(payload);
        });
    }

    private static void renderMessage(JsonObject payload) {
        String id = text(payload, "id");
        // Messages without an id, or with an id already shown, are skipped.
        if (id.isBlank() || !markSeen(id)) return;
        // Tags keep only ASCII letters and digits, upper-cased and cut to 6 characters, e.g.
        // ab-c123xyz becomes ABC123.
        String tag = safeToken(text(payload, "community_tag"), 6);
        String rank = safeToken(text(payload, "rank_token"), 6);
        String username = text(payload, "username");
        String content = text(payload, "content");
        class_5250 line = class_2561.method_43473()
            .method_10852(class_2561.method_43470("[LW] ").method_54663(0x35D3C8));
        // Tag and rank segments are left out when they are empty after sanitizing; username and
        // content are shown as received.
        if (!tag.isBlank()) line.method_10852(class_2561.method_43470("[" + tag + "] ").method_54663(communityColor(payload)));
        if (!rank.isBlank()) line.method_10852(class_2561.method_43470("[" + rank + "] ").method_54663(0x3FB2E1));
        line.method_10852(class_2561.method_43470(username).method_54663(0xFFFFFF))
            .method_10852(class_2561.method_43470(" : ").method_54663(0x8E99AA))
            .method_10852(class_2561.method_43470(content).method_54663(0xFFFFFF));
        chat(line);
    }

    private static void renderError(JsonObject payload) {
        String code = text(payload, "error");
        if ("velneza_communication_muted".equals(code)) {
            JsonObject mute = payload.has("mute") && payload.get("mute").isJsonObject()
                    ? payload.getAsJsonObject("mute") : new JsonObject();
            long remaining = mute.has("remaining_ms") ? mute.get("remaining_ms").getAsLong() : 0;
            // Remaining time is rounded up to whole minutes with a floor of 1: 90,000 ms gives
            // (90,000 + 59,999) / 60,000 = 2 min, and 0 ms still gives 1 min.
            long minutes = Math.max(1, (remaining + 59_999) / 60_000);
            long hours = minutes / 60;
            long rest = minutes % 60;
            // Formats hours plus leftover minutes, e.g. 125 min becomes 2 h 5 min, 120 min becomes
            // 2 h, and 45 min becomes 45 min.
            String duration = hours > 0 ? hours + " h" + (rest > 0 ? " " + rest + " min" : "") : rest + " min";
            String reason = text(mute, "reason");
            chat(class_2561.method_43470(
                    (LanguageUtil.isEnglish()
                    ? "§c[VelneZa] LW communications muted — remaining "
                    : "§c[VelneZa] Communications LW suspendues — reste ")
                + duration + (reason.isBlank() ? "" : " §7— " + reason)));
            return;
        }
        // Sanctionable blocked terms get a direct message: the mute text when a mute object is
        // present, otherwise the warning count out of 3.
        if ("global_chat_blocked_term".equals(code)
                && "SANCTIONABLE".equals(text(payload, "severity"))) {
            int warning = payload.has("warning_count") ? payload.get("warning_count").getAsInt() : 0;
            boolean muted = payload.has("mute") && payload.get("mute").isJsonObject();
            chat(class_2561.method_43470(muted
                    ? (LanguageUtil.isEnglish()
                        ? "§c[VelneZa] Message blocked — LW communications muted for 4 h."
                        : "§c[VelneZa] Message bloqué — communications LW suspendues pendant 4 h.")
                    : (LanguageUtil.isEnglish()
                        ? "§e[VelneZa] Message blocked — warning " + warning + "/3"
                        : "§e[VelneZa] Message bloqué — avertissement " + warning + "/3")));
            return;
        }
        // Other codes map to translation keys, and any unknown code falls back to the generic
        // failure key.
        String key = switch (code) {
            case "discord_link_required" -> "velneza.global_chat.discord_required";
            case "global_chat_blocked_term" -> "velneza.global_chat.blocked";
            case "chat_rate_limited" -> "velneza.global_chat.rate_limited";
            default -> "velneza.global_chat.failed";
        };
        chat(class_2561.method_43471(key));
    }

    private static int communityColor(JsonObject payload) {
        String value = text(payload, "community_color").trim();
        // Accepts only # followed by exactly six hex digits, e.g. #1A2B3C gives 0x1A2B3C; anything
        // else uses the default color.
        if (!value.matches("#[0-9A-Fa-f]{6}")) return 0xA855F7;
        try { return Integer.parseInt(value.substring(1), 16); }
        catch (NumberFormatException ignored) { return 0xA855F7; }
    }

    private static synchronized boolean markSeen(String id) {
        // putIfAbsent returns non-null for a repeat, which reports false. Eviction removes the
        // iterator head, which is the oldest insertion.
        if (SEEN.putIfAbsent(id, Boolean.TRUE) != null) return false;
        while (SEEN.size() > MAX_SEEN) SEEN.remove(SEEN.keySet().iterator().next());
        return true;
    }

    private static void showRulesNoticeOnce() {
        String sessionKey = SessionManager.getSessionKey();
        // Without a session key no notice is shown. The check and update run under the class lock
        // so concurrent sends show it once per key, while the chat call stays outside the lock.
        if (sessionKey == null || sessionKey.isBlank()) return;
        synchronized (VelneZaGlobalChat.class) {
            if (sessionKey.equals(rulesNoticeSessionKey)) return;
            rulesNoticeSessionKey = sessionKey;
        }
        chat(class_2561.method_43471("velneza.global_chat.rules_notice"));
    }

    public static synchronized void clearSessionState() {
        SEEN.clear();
        rulesNoticeSessionKey = "";
    }

    private static String safeToken(String value, int max) {
        String clean = value == null ? "" : value.replaceAll("[^A-Za-z0-9]", "").toUpperCase();
        return clean.substring(0, Math.min(max, clean.length()));
    }

    private static String text(JsonObject value, String key) {
        // Missing keys, JSON null and values that getAsString cannot convert all yield an empty
        // string.
        try { return value.has(key) && !value.get(key).isJsonNull() ? value.get(key).getAsString() : ""; }
        catch (Exception ignored) { return ""; }
    }

    private static void chat(class_2561 text) {
        var client = class_310.method_1551();
        // Lines are dropped while field_1705 is null.
        if (client.field_1705 != null) client.field_1705.method_1743().method_1812(text);
    }
}
