/*
 * Keeps a directory of player ranks, keyed by dashless lowercase UUID and by lowercase player
 * name, and uses it to add rank prefixes to tab-list names and chat messages. `tick` refreshes the
 * directory from the online-display endpoint every 10 s after a success and every 3 s after a
 * failure. Until one online refresh has succeeded, a failed refresh falls back to a batch request
 * for the players in the tab list. Each refresh swaps in a new immutable snapshot through one
 * volatile field, so readers see both maps from the same refresh. Chat decoration first uses the
 * sender that `rememberChatSender` stored for the message signature, and otherwise scans the text
 * for cached names.
 */
package net.velneza.ranks;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ThreadLocalRandom;

import net.velneza.client.session.SessionManager;
import net.minecraft.class_2561;
import net.minecraft.class_2583;
import net.minecraft.class_310;
import net.minecraft.class_5250;
import net.minecraft.class_7469;

/** Player-rank directory used to decorate tab and chat names. */
public final class RankDisplayCache {
    /**
     * Filled from server JSON: a missing string key becomes "" through `text`, and a missing tier
     * becomes 0.
     */
    public record Entry(int tier, String roman, String abbreviation, String nameFr, String nameEn,
            String communityTag, String communityColor) {}

    /** Immutable lookup tables swapped in as one unit. */
    private record DirectorySnapshot(Map<String, Entry> byUuid, Map<String, Entry> byName) {}

    /**
     * Used both as the initial state and by `clear`, so an empty directory never allocates new
     * maps.
     */
    private static final DirectorySnapshot EMPTY_DIRECTORY = new DirectorySnapshot(Map.of(), Map.of());
    /**
     * Readers that need both maps should read this field once, as `decorateChat` does, so a
     * concurrent swap cannot mix two snapshots.
     */
    private static volatile DirectorySnapshot DIRECTORY = EMPTY_DIRECTORY;

    private record ChatSender(String uuid, String name) {}

    /**
     * Entries are removed when `decorateChat` consumes them. The map is kept to at most 512
     * entries by clearing it whole in `rememberChatSender`.
     */
    private static final Map<class_7469, ChatSender> CHAT_SIGNATURE_SENDERS = new ConcurrentHashMap<>();
    private static final int GRADE_COLOR = 0x3FB2E1;
    /**
     * Epoch milliseconds. A value of 0 makes the next `tick` refresh at once. `pending` prevents
     * overlapping requests, and `globalSnapshotLoaded` turns off the tab-list fallback after the
     * first online success, until `clear` is called.
     */
    private static volatile long nextRefreshAt;
    private static volatile boolean pending;
    private static volatile boolean globalSnapshotLoaded;

    private RankDisplayCache() {}

    /**
     * Returns null for a null or unknown UUID. The UUID is normalised the same way as the
     * directory keys, so a dashed UUID in any letter case still matches.
     */
    public static Entry get(UUID uuid) { return uuid == null ? null : DIRECTORY.byUuid().get(clean(uuid.toString())); }

    /**
     * Returns -1 both when there is no local player and when that player has no cached entry.
     */
    public static int localTier() {
        class_310 client = class_310.method_1551();
        if (client.field_1724 == null) return -1;
        Entry entry = get(client.field_1724.method_5667());
        return entry == null ? -1 : entry.tier();
    }

    /**
     * Example: a success at t=1000 schedules the next request at 11000, and a failure schedules it
     * at 4000. The fallback is called after `pending` is reset in the callback, so the fallback's
     * own `pending` check does not block it.
     */
    public static void tick(class_310 client) {
        long now = System.currentTimeMillis();
        // Skips the request when one is in flight, when it is not yet due, when `method_1562`
        // returns null, or when the session is not validated.
        if (pending || now < nextRefreshAt || client.method_1562() == null || !SessionManager.isValidated()) return;
        pending = true;
        RankApi.get("/api/ranks/online-display", json -> {
            pending = false;
            if (applyOnlineDirectory(json)) {
                globalSnapshotLoaded = true;
                nextRefreshAt = System.currentTimeMillis() + 10_000L;
            } else {
                nextRefreshAt = System.currentTimeMillis() + 3_000L;
                // The fallback runs only while no online snapshot has ever loaded. After that, a
                // failed refresh keeps the last good snapshot.
                if (!globalSnapshotLoaded) refreshLocalFallback(client);
            }
        });
    }

    /** Rebuilds the local directory only after a complete and well-formed server response. */
    static boolean applyOnlineDirectory(JsonObject json) {
        // The update is all or nothing: a single malformed player element rejects the whole
        // response and leaves the previous directory in place. Gson conversion errors such as a
        // non-numeric tier are caught as RuntimeException and also return false.
        try {
            if (json == null || !json.has("success") || !json.get("success").getAsBoolean()
                    || !json.has("players") || !json.get("players").isJsonArray()) return false;
            Map<String, Entry> refreshed = new HashMap<>();
            Map<String, Entry> refreshedNames = new HashMap<>();
            for (JsonElement element : json.getAsJsonArray("players")) {
                if (!element.isJsonObject()) return false;
                JsonObject player = element.getAsJsonObject();
                String uuid = clean(text(player, "uuid"));
                String name = text(player, "name").trim();
                // After `clean`, a value such as "123E4567-E89B-12D3-A456-426614174000" becomes 32
                // lowercase hex digits and passes. Any other shape, or a blank name, rejects the
                // whole response.
                if (!uuid.matches("[0-9a-f]{32}") || name.isBlank()) return false;
                Entry entry = new Entry(
                        player.has("tier") ? player.get("tier").getAsInt() : 0,
                        text(player, "roman"), text(player, "abbreviation"),
                        text(player, "name_fr"), text(player, "name_en"),
                        text(player, "community_tag"), text(player, "community_color"));
                // When a UUID, or a name compared case-insensitively, appears twice in the
                // response, the first entry wins.
                refreshed.putIfAbsent(uuid, entry);
                refreshedNames.putIfAbsent(name.toLowerCase(Locale.ROOT), entry);
            }
            // Both immutable maps are published together by one volatile write.
            DIRECTORY = new DirectorySnapshot(Map.copyOf(refreshed), Map.copyOf(refreshedNames));
            return true;
        } catch (RuntimeException malformedResponse) {
            return false;
        }
    }

    /** Fallback that requests ranks for the players listed in the local tab list. */
    private static void refreshLocalFallback(class_310 client) {
        // Rechecked here so that a request started elsewhere is not duplicated.
        if (pending || client.method_1562() == null) return;
        List<String> uuids = new ArrayList<>();
        Map<String, String> namesByUuid = new HashMap<>();
        // Collects the profile id and name of every listed entry. The names are kept locally
        // because the batch response is keyed by UUID only.
        client.method_1562().method_2880().forEach(entry -> {
            String uuid = clean(entry.method_2966().getId().toString());
            uuids.add(uuid);
            namesByUuid.put(uuid, entry.method_2966().getName());
        });
        // With an empty list no request is sent, and the retry time the caller already set stays
        // in effect.
        if (uuids.isEmpty()) return;
        pending = true;
        JsonObject body = new JsonObject();
        JsonArray array = new JsonArray();
        uuids.forEach(array::add);
        body.add("uuids", array);
        RankApi.post("/api/ranks/batch", body, json -> {
            pending = false;
            // The next refresh is set to 10 s before the response is checked, so an invalid batch
            // reply also waits 10 s.
            nextRefreshAt = System.currentTimeMillis() + 10_000L;
            // An invalid reply returns early and leaves the current directory unchanged.
            if (!json.has("success") || !json.get("success").getAsBoolean() || !json.has("ranks")
                    || !json.get("ranks").isJsonObject()) return;
            JsonObject ranks = json.getAsJsonObject("ranks");
            Map<String, Entry> refreshed = new HashMap<>();
            Map<String, Entry> refreshedNames = new HashMap<>();
            // The new directory holds only the returned players. A name is indexed only when the
            // tab list gave one for that UUID, and unlike the online path, a later duplicate here
            // overwrites an earlier one.
            for (Map.Entry<String, JsonElement> value : ranks.entrySet()) {
                JsonObject rank = value.getValue().getAsJsonObject();
                String uuid = clean(value.getKey());
                Entry entry = new Entry(
                        rank.has("tier") ? rank.get("tier").getAsInt() : 0,
                        text(rank, "roman"), text(rank, "abbreviation"),
                        text(rank, "name_fr"), text(rank, "name_en"),
                        text(rank, "community_tag"), text(rank, "community_color"));
                refreshed.put(uuid, entry);
                String playerName = namesByUuid.get(uuid);
                if (playerName != null && !playerName.isBlank()) {
                    refreshedNames.put(playerName.toLowerCase(Locale.ROOT), entry);
                }
            }
            DIRECTORY = new DirectorySnapshot(Map.copyOf(refreshed), Map.copyOf(refreshedNames));
        });
    }

    /** Abbreviation in grade-coloured brackets, followed by a space. */
    public static class_5250 abbreviationPrefix(Entry entry) {
        // Returns an empty component, rather than null, so callers can always append the result.
        if (entry == null || entry.abbreviation() == null || entry.abbreviation().isBlank())
            return class_2561.method_43473();
        // Builds four siblings: "[" in the grade colour, the abbreviation in white, "]" in the
        // grade colour, and an unstyled space.
        return class_2561.method_43473()
                .method_10852(class_2561.method_43470("[").method_54663(GRADE_COLOR))
                .method_10852(class_2561.method_43470(entry.abbreviation()).method_54663(0xFFFFFF))
                .method_10852(class_2561.method_43470("]").method_54663(GRADE_COLOR))
                .method_10852(class_2561.method_43470(" "));
    }

    /** Compact token (roman numeral, or STR below tier 1) in grade-coloured brackets. */
    public static class_5250 compactPrefix(Entry entry) {
        // For example, tier 0 gives "[STR] ", and tier 3 with roman " III " gives "[III] ". A
        // blank token gives an empty component.
        String token = compactToken(entry);
        if (token.isBlank()) return class_2561.method_43473();
        return class_2561.method_43473()
                .method_10852(class_2561.method_43470("[").method_54663(GRADE_COLOR))
                .method_10852(class_2561.method_43470(token).method_54663(0xFFFFFF))
                .method_10852(class_2561.method_43470("]").method_54663(GRADE_COLOR))
                .method_10852(class_2561.method_43470(" "));
    }

    /**
     * The prefix is a single component in the community colour. For example, the tag "ab-c" gives
     * "[ABC] ".
     */
    public static class_5250 communityPrefix(Entry entry) {
        String tag = communityToken(entry);
        return tag.isBlank() ? class_2561.method_43473()
                : class_2561.method_43470("[" + tag + "] ").method_54663(communityColor(entry));
    }

    /**
     * Only an exact "#RRGGBB" value after trimming is accepted. For example, "#3FB2E1" gives
     * 0x3FB2E1, while "3FB2E1" or "#FFF" fall back to 0xA855F7.
     */
    public static int communityColor(Entry entry) {
        if (entry == null || entry.communityColor() == null) return 0xA855F7;
        String value = entry.communityColor().trim();
        if (!value.matches("#[0-9A-Fa-f]{6}")) return 0xA855F7;
        try {
            return Integer.parseInt(value.substring(1), 16);
        } catch (NumberFormatException ignored) {
            return 0xA855F7;
        }
    }

    /**
     * The community prefix comes first, then the compact prefix. Either one may be empty.
     */
    public static class_5250 publicPrefix(Entry entry) {
        return class_2561.method_43473()
                .method_10852(communityPrefix(entry))
                .method_10852(compactPrefix(entry));
    }

    /**
     * Drops every non-alphanumeric character, upper-cases the rest, and keeps the first 6
     * characters. For example, "Vel-neza Guild" becomes "VELNEZAGUILD" and then "VELNEZ".
     */
    public static String communityToken(Entry entry) {
        if (entry == null || entry.communityTag() == null) return "";
        String clean = entry.communityTag()
                .replaceAll("[^A-Za-z0-9]", "").toUpperCase(Locale.ROOT);
        return clean.substring(0, Math.min(6, clean.length()));
    }

    /**
     * A null entry gives "", which makes every decorator leave its text unchanged. Tier 0 or below
     * always gives "STR", whatever the roman value.
     */
    public static String compactToken(Entry entry) {
        if (entry == null) return "";
        if (entry.tier() <= 0) return "STR";
        return entry.roman() == null ? "" : entry.roman().trim();
    }

    /**
     * Returns the original text when the player has no token, when the profile name is not found
     * at name boundaries, or when the markers are already shown. The comparison is
     * case-insensitive on the plain string.
     */
    public static class_2561 decorateTabName(class_2561 original, UUID playerUuid, String profileName) {
        if (original == null) return null;
        Entry entry = get(playerUuid);
        String token = compactToken(entry);
        if (token.isBlank()) return original;
        // Unlike chat matching, no chat delimiter is required, because a tab name is just the name
        // with its decorations.
        int nameAt = findPlainNameIndex(original.getString(), profileName);
        if (nameAt < 0) return original;
        // Example: plain "[III] Steve" with token "III" and no community tag gives before = "[iii]
        // ", which contains "[iii]", so the original is returned.
        String before = original.getString().substring(0, nameAt).toLowerCase(Locale.ROOT);
        String marker = "[" + token.toLowerCase(Locale.ROOT) + "]";
        String commMarker = communityToken(entry).isBlank() ? ""
                : "[" + communityToken(entry).toLowerCase(Locale.ROOT) + "]";
        // Markers already shown before the name are kept; only a missing community prefix is added.
        if (before.contains(marker) && (commMarker.isBlank() || before.contains(commMarker)))
            return original;
        // The community prefix goes in front of the last compact marker, so the result reads
        // "[TAG] [III] Name" rather than putting the tag after the marker.
        if (before.contains(marker) && !commMarker.isBlank()) {
            int markerAt = before.lastIndexOf(marker);
            return insertAtPlainIndex(original, markerAt, communityPrefix(entry));
        }
        return insertAtPlainIndex(original, nameAt, publicPrefix(entry));
    }

    public static void rememberChatSender(class_7469 signature, UUID sender, String name) {
        if (signature == null || sender == null) return;
        // When the cap is reached, the whole map is dropped before the new entry is added.
        if (CHAT_SIGNATURE_SENDERS.size() >= 512) CHAT_SIGNATURE_SENDERS.clear();
        CHAT_SIGNATURE_SENDERS.put(signature,
                new ChatSender(clean(sender.toString()), name == null ? "" : name));
    }

    /**
     * Add compact prefixes to a player message. Prefer the sender remembered for the signature;
     * otherwise match a cached player name at a name boundary in a chat-name context and choose
     * the earliest match.
     */
    public static class_2561 decorateChat(class_2561 original, class_7469 signature) {
        if (original == null) return null;
        // `remove` consumes the stored sender, so each signature decorates at most one message.
        ChatSender signedSender = signature == null ? null : CHAT_SIGNATURE_SENDERS.remove(signature);
        // Read once so that the UUID lookup and the name scan use the same snapshot.
        DirectorySnapshot directory = DIRECTORY;
        Entry signatureEntry = signedSender == null ? null : directory.byUuid().get(signedSender.uuid());
        if (signatureEntry != null) {
            // Once the signed sender has an entry, the name scan is skipped even when the sender's
            // name is not found in the text.
            int senderAt = findNameIndex(original.getString(), signedSender.name());
            return senderAt < 0 ? original : insertPublicPrefix(original, signatureEntry, senderAt);
        }

        if (directory.byName().isEmpty()) return original;
        String plain = original.getString();
        String lower = plain.toLowerCase(Locale.ROOT);
        Entry selected = null;
        int selectedAt = Integer.MAX_VALUE;
        String selectedName = "";
        // Every cached name is tried. A match is kept only when it lies at name boundaries, in a
        // chat-name context, and earlier than the current best. Example: in "<alex> hi steve: x",
        // "alex" at index 1 is accepted through the <> wrapper, and "steve" at 10 is accepted but
        // loses.
        for (Map.Entry<String, Entry> candidate : directory.byName().entrySet()) {
            String name = candidate.getKey();
            for (int from = 0; from < lower.length();) {
                int at = lower.indexOf(name, from);
                if (at < 0) break;
                int end = at + name.length();
                boolean leftBoundary = at == 0 || !isPlayerNameCharacter(lower.charAt(at - 1));
                boolean rightBoundary = end >= lower.length() || !isPlayerNameCharacter(lower.charAt(end));
                boolean playerChatContext = isChatNameContext(lower, at, end);
                if (leftBoundary && rightBoundary && playerChatContext
                        && (at < selectedAt
                        || (at == selectedAt && name.length() > selectedName.length()))) {
                    selected = candidate.getValue();
                    selectedAt = at;
                    selectedName = name;
                    // Later occurrences of the same name can only start further right, so the scan
                    // for this name stops at its first accepted match.
                    break;
                }
                // Advances by one character so that overlapping occurrences are still examined.
                from = at + 1;
            }
        }
        // When nothing matched, `selected` is null and the token is blank, so the original is
        // returned.
        if (compactToken(selected).isBlank()) return original;
        return insertPublicPrefix(original, selected, selectedAt);
    }

    public static void clear() {
        // After a reset the next `tick` requests at once, and the tab-list fallback is enabled
        // again.
        DIRECTORY = EMPTY_DIRECTORY;
        CHAT_SIGNATURE_SENDERS.clear();
        pending = false;
        globalSnapshotLoaded = false;
        nextRefreshAt = 0L;
    }

    /** Schedules a refresh after a short random delay unless one is already due soon. */
    public static void invalidateNow() {
        long now = System.currentTimeMillis();
        // A refresh already due within the next 3.5 s is kept. Any other time, including one in
        // the past, is replaced by now plus a random delay of 500 to 3499 ms. Example: at now=1000
        // with nextRefreshAt=12000, the new value lies between 1500 and 4499.
        if (nextRefreshAt > now && nextRefreshAt <= now + 3_500L) return;
        nextRefreshAt = now + ThreadLocalRandom.current()
                .nextLong(500L, 3_500L);
    }

    private static boolean isPlayerNameCharacter(char value) {
        // Checks only lowercase letters, because every caller passes text that is already
        // lowercased.
        return (value >= 'a' && value <= 'z') || (value >= '0' && value <= '9') || value == '_';
    }

    /**
     * Accept only player-chat structures whose name is followed by a delimiter:
     * {@code Name:}, {@code Name »}, {@code Name ›}, {@code Name >}, {@code Name |}, or the common
     * {@code <Name>} wrapper.
     */
    private static boolean isChatNameContext(String text, int start, int end) {
        // Accepts the name at once when it sits directly between "<" and ">".
        if (start > 0 && end < text.length()
                && text.charAt(start - 1) == '<' && text.charAt(end) == '>') return true;
        // Otherwise skips any whitespace after the name and requires one of ':' '»' '›' '>' '|'.
        // For example, "steve  » hi" passes, while "steve said" fails.
        int cursor = end;
        while (cursor < text.length() && Character.isWhitespace(text.charAt(cursor))) cursor++;
        return cursor < text.length()
                && ":\u00bb\u203a>|".indexOf(text.charAt(cursor)) >= 0;
    }

    /**
     * Returns the first case-insensitive occurrence that has name boundaries on both sides and a
     * chat-name context, or -1 for a blank or null name.
     */
    private static int findNameIndex(String plain, String rawName) {
        String name = rawName == null ? "" : rawName.trim();
        if (name.isEmpty()) return -1;
        String lower = plain.toLowerCase(Locale.ROOT);
        String needle = name.toLowerCase(Locale.ROOT);
        for (int from = 0; from < lower.length();) {
            int at = lower.indexOf(needle, from);
            if (at < 0) return -1;
            int end = at + needle.length();
            boolean left = at == 0 || !isPlayerNameCharacter(lower.charAt(at - 1));
            boolean right = end >= lower.length() || !isPlayerNameCharacter(lower.charAt(end));
            if (left && right && isChatNameContext(lower, at, end)) return at;
            from = at + 1;
        }
        return -1;
    }

    /**
     * Same boundary search as `findNameIndex`, but with no chat-context rule. Null text also
     * returns -1.
     */
    private static int findPlainNameIndex(String plain, String rawName) {
        String name = rawName == null ? "" : rawName.trim();
        if (plain == null || name.isEmpty()) return -1;
        String lower = plain.toLowerCase(Locale.ROOT);
        String needle = name.toLowerCase(Locale.ROOT);
        for (int from = 0; from < lower.length();) {
            int at = lower.indexOf(needle, from);
            if (at < 0) return -1;
            int end = at + needle.length();
            boolean left = at == 0 || !isPlayerNameCharacter(lower.charAt(at - 1));
            boolean right = end >= lower.length() || !isPlayerNameCharacter(lower.charAt(end));
            if (left && right) return at;
            from = at + 1;
        }
        return -1;
    }

    private static class_2561 insertPublicPrefix(class_2561 original, Entry entry, int at) {
        // If markers already precede the sender, insert only the missing community prefix.
        String before = original.getString().substring(0, Math.max(0, Math.min(at, original.getString().length())))
                .toLowerCase(Locale.ROOT);
        // Same marker logic as in `decorateTabName`, applied at the sender's position in the chat
        // text.
        String marker = "[" + compactToken(entry).toLowerCase(Locale.ROOT) + "]";
        String commMarker = communityToken(entry).isBlank() ? ""
                : "[" + communityToken(entry).toLowerCase(Locale.ROOT) + "]";
        if (before.contains(marker) && (commMarker.isBlank() || before.contains(commMarker)))
            return original;
        if (before.contains(marker) && !commMarker.isBlank()) {
            return insertAtPlainIndex(original, before.lastIndexOf(marker), communityPrefix(entry));
        }
        return insertAtPlainIndex(original, at, publicPrefix(entry));
    }

    /** Preserve every sibling's style/click/hover data while growing the string at one plain index. */
    private static class_2561 insertAtPlainIndex(class_2561 original, int index, class_2561 inserted) {
        // Rebuilds the text as one styled literal per visited segment, tracking the plain-text
        // offset in `cursor`. Single-element arrays are used because the lambda cannot assign to
        // local variables.
        class_5250 rebuilt = class_2561.method_43473();
        int[] cursor = { 0 };
        boolean[] done = { false };
        original.method_27658((style, segment) -> {
            int start = cursor[0];
            int end = start + segment.length();
            // An index on the border between two segments goes into the earlier one. Example: with
            // segments "<" and "Steve> hi" and index 1, the first segment (0..1) takes it, and the
            // insertion follows "<".
            if (!done[0] && index >= start && index <= end) {
                int local = Math.max(0, Math.min(segment.length(), index - start));
                if (local > 0) {
                    rebuilt.method_10852(class_2561.method_43470(segment.substring(0, local)).method_10862(style));
                }
                rebuilt.method_10852(inserted.method_27661());
                if (local < segment.length()) {
                    rebuilt.method_10852(class_2561.method_43470(segment.substring(local)).method_10862(style));
                }
                done[0] = true;
            } else {
                rebuilt.method_10852(class_2561.method_43470(segment).method_10862(style));
            }
            cursor[0] = end;
            // Returning empty keeps the visitor going over every segment.
            return Optional.empty();
        }, class_2583.field_24360);
        // When the index lies past the end of the text, no insertion happens and the original is
        // returned.
        if (!done[0]) return original;
        return rebuilt;
    }

    private static String text(JsonObject object, String key) {
        // A missing key gives "". A non-primitive value throws, which `applyOnlineDirectory`
        // catches.
        return object.has(key) ? object.get(key).getAsString() : "";
    }

    /**
     * Removes dashes and lowercases, so dashed and undashed UUIDs map to the same key.
     */
    private static String clean(String uuid) { return uuid.replace("-", "").toLowerCase(); }
}
