/*
 * Receives community invite events as JSON, drops expired or already-seen invites, and posts a
 * localized chat line whose buttons run "/community invite accept <id>" or "decline <id>". respond
 * sends the answer through the community API and reports the outcome in chat, refreshing the
 * player's communities on success. The seen map is guarded by the instance lock, and all chat
 * output is scheduled on the client thread.
 */
package net.velneza.community;

import com.google.gson.JsonObject;

import java.util.LinkedHashMap;
import java.util.Map;

import net.velneza.util.LanguageUtil;
import net.minecraft.class_2558;
import net.minecraft.class_2561;
import net.minecraft.class_2568;
import net.minecraft.class_310;
import net.minecraft.class_5250;

/**
 * Shows community invites in chat with clickable accept and decline actions.
 * A small LRU prevents duplicate delivery from spamming the player.
 */
public final class CommunityInviteNotifications {
    private static final int MAX_SEEN = 256;
    /**
     * Maps invite id to the time it may be forgotten; insertion order lets the oldest ids be
     * trimmed first.
     */
    private final Map<String, Long> seen = new LinkedHashMap<>();

    public void onEvent(JsonObject envelope) {
        // Anything other than COMMUNITY_INVITE is ignored; a missing or non-object payload becomes
        // an empty object, which then fails the blank-id check.
        if (envelope == null || !envelope.has("event")
                || !"COMMUNITY_INVITE".equals(envelope.get("event").getAsString())) return;
        JsonObject payload = envelope.has("payload") && envelope.get("payload").isJsonObject()
                ? envelope.getAsJsonObject("payload") : new JsonObject();
        onPayload(payload);
    }

    public void onPayload(JsonObject payload) {
        String id = string(payload, "id");
        long expiresAt = number(payload, "expires_at_ms");
        // An expiry of 0 means none was given or it was unreadable, so only positive timestamps
        // already in the past are dropped.
        if (expiresAt > 0 && expiresAt <= System.currentTimeMillis()) return;
        // markSeen returns false for an id already held, so repeated deliveries are dropped
        // silently.
        if (id.isBlank() || !markSeen(id, expiresAt)) return;

        class_310 client = class_310.method_1551();
        client.execute(() -> {
            // The player may have left the world before this task runs.
            if (client.field_1724 == null) return;
            boolean en = LanguageUtil.isEnglish();
            String sender = string(payload, "sender_name");
            String community = string(payload, "community_name");
            // Green bold text whose click runs the accept command for this id and whose hover
            // explains the action.
            class_5250 accept = class_2561.method_43470(en ? "Accept" : "Accepter").method_27694(style -> style
                    .method_36139(0x55FF88).method_10982(true)
                    .method_10958(new class_2558(class_2558.class_2559.field_11750, "/community invite accept " + id))
                    .method_10949(new class_2568(class_2568.class_5247.field_24342,
                            class_2561.method_43470(en ? "Accept this invitation" : "Accepter cette invitation"))));
            class_5250 decline = class_2561.method_43470(en ? "Decline" : "Refuser").method_27694(style -> style
                    .method_36139(0xFF6666).method_10982(true)
                    .method_10958(new class_2558(class_2558.class_2559.field_11750, "/community invite decline " + id))
                    .method_10949(new class_2568(class_2568.class_5247.field_24342,
                            class_2561.method_43470(en ? "Decline this invitation" : "Refuser cette invitation"))));
            class_5250 line = prefix()
                    .method_10852(class_2561.method_43470(en
                            ? sender + " invites you to join " + community + ". "
                            : sender + " vous invite à rejoindre " + community + ". "))
                    .method_10852(class_2561.method_43470("[")).method_10852(accept)
                    .method_10852(class_2561.method_43470("] [")).method_10852(decline)
                    .method_10852(class_2561.method_43470("]"));
            client.field_1724.method_7353(line, false);
        });
    }

    public static void respond(String id, boolean accept) {
        class_310 client = class_310.method_1551();
        // whenComplete runs on whichever thread completes the future, so chat work is handed back
        // to the client thread.
        CommunityManager.get().getApi().respondInvite(id, accept).whenComplete((result, error) ->
                client.execute(() -> {
                    if (client.field_1724 == null) return;
                    boolean en = LanguageUtil.isEnglish();
                    // Every failure gets the same message, whatever its cause.
                    if (error != null) {
                        client.field_1724.method_7353(prefix().method_10852(class_2561.method_43470(en
                                ? "This invitation is unavailable, expired, or already processed."
                                : "Cette invitation est indisponible, expirée ou déjà traitée.").method_54663(0xFF6666)), false);
                        return;
                    }
                    client.field_1724.method_7353(prefix().method_10852(class_2561.method_43470(accept
                            ? (en ? "Community invitation accepted." : "Invitation communautaire acceptée.")
                            : (en ? "Community invitation declined." : "Invitation communautaire refusée."))
                            .method_54663(accept ? 0x55FF88 : 0xFFCC66)), false);
                    if (client.field_1724 != null) {
                        CommunityManager.get().refreshMyCommunities(client.field_1724.method_5845());
                    }
                }));
    }

    private synchronized boolean markSeen(String id, long expiresAt) {
        long now = System.currentTimeMillis();
        // Entries past their forget time are purged first, so the map only holds ids still worth
        // suppressing.
        seen.entrySet().removeIf(entry -> entry.getValue() > 0 && entry.getValue() <= now);
        // Without an expiry the id is remembered for 24 hours (86,400,000 ms).
        if (seen.putIfAbsent(id, expiresAt > 0 ? expiresAt : now + 86_400_000L) != null) return false;
        while (seen.size() > MAX_SEEN) seen.remove(seen.keySet().iterator().next());
        return true;
    }

    public synchronized void clear() {
        seen.clear();
    }

    private static class_5250 prefix() {
        return class_2561.method_43470("[").method_54663(0xA855F7)
                .method_10852(class_2561.method_43470("VelneZa").method_54663(0xFFFFFF))
                .method_10852(class_2561.method_43470("] ").method_54663(0xA855F7));
    }

    private static String string(JsonObject value, String key) {
        // Missing, null or unconvertible values become "" here and 0 in number, so callers need no
        // null or error checks.
        try { return value.has(key) && !value.get(key).isJsonNull() ? value.get(key).getAsString() : ""; }
        catch (Exception ignored) { return ""; }
    }

    private static long number(JsonObject value, String key) {
        try { return value.has(key) && !value.get(key).isJsonNull() ? value.get(key).getAsLong() : 0L; }
        catch (Exception ignored) { return 0L; }
    }
}
