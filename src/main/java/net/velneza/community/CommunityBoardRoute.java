/*
 * Chooses, on the client, what a community world object opens, from its name and its interaction
 * type and target. The interaction type is checked before the name prefix. It also extracts a
 * market community id and a board id from raw identifiers.
 */
package net.velneza.community;

import java.util.Locale;

/**
 * Détermine côté client quel écran ouvrir pour un objet communautaire :
 * panneau d'annonces, marché privé/public, événement ou rien.
 */
public final class CommunityBoardRoute {

    public enum Target { ANNOUNCEMENTS, MEMBER_MARKET, PUBLIC_MARKET, EVENT, NONE }

    private static final String NAME_PREFIX = "community_";
    private static final String BILLBOARD_PREFIX = "billboard_";

    private CommunityBoardRoute() {}

    /** Enlève le seul préfixe {@code community_}, sans alias. */
    public static String kind(String objectName) {
        // Trims and lower-cases the name first. For example, " Community_Shop " gives "shop", and
        // a name without the prefix gives "".
        String normalized = objectName == null ? "" : objectName.trim().toLowerCase(Locale.ROOT);
        return normalized.startsWith(NAME_PREFIX) ? normalized.substring(NAME_PREFIX.length()) : "";
    }

    public static boolean isCommunityBoard(String objectName, String interactionType) {
        return !kind(objectName).isEmpty() || "community_public".equalsIgnoreCase(interactionType);
    }

    public static Target resolve(String objectName, String interactionType, String interactionTarget) {
        // The interaction type takes precedence over the name, so an event type wins even for a
        // "community_shop" object.
        if ("community_event".equalsIgnoreCase(interactionType)) {
            return Target.EVENT;
        }
        if ("community_market".equalsIgnoreCase(interactionType)) {
            return isPublicMarket(interactionTarget) ? Target.PUBLIC_MARKET : Target.MEMBER_MARKET;
        }
        return switch (kind(objectName)) {
            case "shop" -> Target.MEMBER_MARKET;
            case "shop_public" -> Target.PUBLIC_MARKET;
            case "general", "job", "public" -> Target.ANNOUNCEMENTS;
            // An unknown kind still routes to announcements when the interaction type is
            // "community_public".
            default -> "community_public".equalsIgnoreCase(interactionType)
                    ? Target.ANNOUNCEMENTS : Target.NONE;
        };
    }

    public static boolean isPublicMarket(String interactionTarget) {
        // A null target or any target not starting with "private:" (case-insensitive) is public.
        return interactionTarget == null
                || !interactionTarget.trim().toLowerCase(Locale.ROOT).startsWith("private:");
    }

    public static String marketCommunityId(String interactionType, String interactionTarget) {
        if (!"community_market".equalsIgnoreCase(interactionType) || interactionTarget == null) {
            return "";
        }
        // Strips one leading "public:" or "private:" regardless of case. For example,
        // "PRIVATE:abc" becomes "abc"; a target with neither prefix is returned trimmed.
        return interactionTarget.trim().replaceFirst("(?i)^(?:public|private):", "");
    }

    public static String boardId(String objectId) {
        String id = objectId == null ? "" : objectId.trim();
        // Removes the prefix only when it is in lower case. For example, "billboard_42" gives
        // "42", and any other id is returned trimmed.
        return id.startsWith(BILLBOARD_PREFIX) ? id.substring(BILLBOARD_PREFIX.length()) : id;
    }
}
