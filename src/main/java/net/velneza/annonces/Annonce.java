/*
 * Holds one announcement as an immutable record and derives two display values from it: a colour
 * constant chosen by priority, and a creation date formatted in a pattern picked from the client's
 * language setting.
 */
package net.velneza.annonces;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

import net.minecraft.class_310;

public record Annonce(
        String id,
        String boardId,
        String title,
        String content,
        String playerUuid,
        String playerName,
        List<String> tags,
        String priority,
        boolean pinned,
        long expiresAt,
        long createdAt,
        int views,
        boolean canManage,
        /**
         * Whether the viewer may edit this post. The shorter constructor
         * defaults it to {@code canManage}.
         */
        boolean canEdit
) {
    /**
     * Sets canEdit equal to canManage, so callers that don't know about editing get edit rights
     * exactly when they have manage rights.
     */
    public Annonce(String id, String boardId, String title, String content,
                   String playerUuid, String playerName, List<String> tags,
                   String priority, boolean pinned, long expiresAt, long createdAt,
                   int views, boolean canManage) {
        this(id, boardId, title, content, playerUuid, playerName, tags,
                priority, pinned, expiresAt, createdAt, views, canManage, canManage);
    }

    public int getPriorityColor() {
        // Matching is exact and case-sensitive, so "urgent" falls to the default branch. priority
        // must be non-null, because a switch on a null String throws.
        return switch (priority) {
            case "URGENT"    -> 0xFFE74C3C;
            case "IMPORTANT" -> 0xFFE8A838;
            default          -> 0xFF4A90D9;
        };
    }

    public String getRelativeTime() {
        // createdAt is read as epoch milliseconds, and zero or a negative value means no usable
        // date.
        if (createdAt <= 0) {
            String lang = class_310.method_1551().field_1690.field_1883;
            return lang.startsWith("en") ? "Unknown date" : "Date inconnue";
        }
        
        String lang = class_310.method_1551().field_1690.field_1883;
        // Despite the method name, the result is an absolute date. The quoted H is a literal
        // letter, so with an "en" language setting a post made on 14 March at 09:05 in the JVM's
        // default zone gives "03/14 09H05", and otherwise it gives "14/03 09H05".
        String pattern = lang.startsWith("en") ? "MM/dd HH'H'mm" : "dd/MM HH'H'mm";
        
        SimpleDateFormat sdf = new SimpleDateFormat(pattern);
        return sdf.format(new Date(createdAt));
    }
}
