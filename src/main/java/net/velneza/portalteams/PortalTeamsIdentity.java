/*
 * Resolves the player's uuid in the backend's form. The authenticated session's uuid wins over
 * field_1724's. Both pass through normalize, so callers can compare the results as plain strings.
 */
package net.velneza.portalteams;

import java.util.Locale;

import net.velneza.client.session.SessionManager;
import net.minecraft.class_310;

/** The player's identity as the portal-teams backend knows it: a UUID without hyphens, lower-case. */
public final class PortalTeamsIdentity {
    private PortalTeamsIdentity() {}

    /** The authenticated session's UUID, else the local player's; "" when neither is known. */
    public static String currentUuid() {
        String authenticated = SessionManager.getAuthenticatedPlayerUuid();
        if (authenticated != null && !authenticated.isBlank()) return normalize(authenticated);
        class_310 client = class_310.method_1551();
        return client == null || client.field_1724 == null ? "" : normalize(client.field_1724.method_5845());
    }

    /** Hyphens removed and lower-cased, so "AB-12" and "ab12" compare equal; null gives "". */
    public static String normalize(String uuid) {
        // trim also drops surrounding spaces. Locale.ROOT keeps the lower-casing the same whatever
        // the default locale is.
        return uuid == null ? "" : uuid.replace("-", "").trim().toLowerCase(Locale.ROOT);
    }
}
