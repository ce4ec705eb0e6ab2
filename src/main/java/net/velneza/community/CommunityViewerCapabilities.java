/*
 * Reads the viewer_capabilities object of a snapshot and grants a capability only when its value
 * is the JSON boolean true; a missing snapshot, object or key means false.
 */
package net.velneza.community;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

/** Interprets the capability envelope returned with community snapshots. */
public final class CommunityViewerCapabilities {
    private CommunityViewerCapabilities() {}

    public static boolean allows(JsonObject snapshot, String capability) {
        if (snapshot == null || !snapshot.has("viewer_capabilities")
                || !snapshot.get("viewer_capabilities").isJsonObject()) {
            return false;
        }
        JsonElement value = snapshot.getAsJsonObject("viewer_capabilities").get(capability);
        // A string "true" or the number 1 is not accepted as permission.
        return value != null && value.isJsonPrimitive()
                && value.getAsJsonPrimitive().isBoolean() && value.getAsBoolean();
    }
}
