/*
 * Draws a small party panel in the bottom-right corner from the group JSON held by
 * PokeAdventureGroupClient, and nothing when there is no group or its members array is missing or
 * empty. Title and accent colour depend on whether the group mode is COOP, and up to four members
 * are listed with a skin head, name, host star and online dot. When a proposed trip exists, a
 * footer line shows how many trip members have confirmed. Height is computed from the row count
 * first so the panel stays anchored to the corner.
 */
package net.velneza.pokeadventure;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import net.velneza.client.phone.rendering.ModernRenderer;
import net.velneza.social.SocialPlayerSkinResolver;
import net.minecraft.class_310;
import net.minecraft.class_327;
import net.minecraft.class_332;
import net.minecraft.class_8685;

/** Overlay compact de groupe PokéAdventure. */
public final class PokeAdventurePartyHud {
    private static final int WIDTH = 128;
    private static final int HEADER_H = 15;
    private static final int ROW_H = 14;
    private static final int MARGIN = 8;
    /**
     * Edge length in pixels of the drawn head square.
     */
    private static final int HEAD = 10;

    private PokeAdventurePartyHud() {}

    public static void draw(class_332 context, class_327 font, int screenWidth, int screenHeight) {
        JsonObject group = PokeAdventureGroupClient.group();
        if (group == null || !group.has("members") || !group.get("members").isJsonArray()) return;
        JsonArray members = group.getAsJsonArray("members");
        if (members.isEmpty()) return;

        boolean shared = "COOP".equals(PokeAdventureGroupClient.text(group, "mode"));
        String host = PokeAdventureGroupClient.text(group, "host_uuid");
        String pending = pendingDeparture();
        // Only four rows are drawn. Height is 15 + rows * 14 + 4, or + 15 with a pending line:
        // three members with a trip pending gives 15 + 42 + 15 = 72.
        int rows = Math.min(4, members.size());
        int height = HEADER_H + rows * ROW_H + (pending.isEmpty() ? 4 : 15);
        int x = screenWidth - WIDTH - MARGIN;
        int y = screenHeight - height - MARGIN;

        ModernRenderer.drawRoundedRect(context, x, y, WIDTH, height, 6, -535815130);
        context.method_25294(x, y, x + 2, y + height, shared ? -2705065 : -10832167);
        context.method_51433(font, shared ? PokeAdventureMenuChrome.tr("COOPÉRATION", "CO-OP")
                : PokeAdventureMenuChrome.tr("MULTIJOUEUR", "MULTIPLAYER"), x + 8, y + 4,
                shared ? -600467 : -6562574, false);

        int line = y + HEADER_H;
        for (int index = 0; index < rows; index++) {
            JsonObject member = members.get(index).getAsJsonObject();
            String uuid = PokeAdventureGroupClient.text(member, "player_uuid");
            String name = PokeAdventureGroupClient.text(member, "username");
            // A blank username falls back to the first eight UUID characters, or the whole UUID if
            // it is shorter.
            if (name.isBlank()) name = uuid.length() >= 8 ? uuid.substring(0, 8) : uuid;
            boolean online = member.has("online") && member.get("online").getAsBoolean();
            drawHead(context, uuid, name, x + 8, line + 1);
            // Host match ignores case, so differently cased UUID strings still get the star.
            boolean isHost = uuid.equalsIgnoreCase(host);
            // Star and name are trimmed to 92 pixels; starting at x + 22 they stop at x + 114,
            // where the online dot begins.
            context.method_51433(font, font.method_27523((isHost ? "★ " : "") + name, WIDTH - 36),
                    x + 8 + HEAD + 4, line + 3, online ? -1576971 : -9536117, false);
            // Formatting codes inside the string pick the dot colour from the online state.
            context.method_51433(font, online ? "§a●" : "§8●", x + WIDTH - 14, line + 3, -1, false);
            line += ROW_H;
        }
        if (!pending.isEmpty()) {
            context.method_51433(font, font.method_27523(pending, WIDTH - 16),
                    x + 8, line + 2, -600467, false);
        }
    }

    private static String pendingDeparture() {
        JsonObject trip = PokeAdventureGroupClient.trip();
        // Returns empty unless the trip is in PROPOSED state with a members array, and an empty
        // result hides the footer line.
        if (trip == null || !"PROPOSED".equals(PokeAdventureGroupClient.text(trip, "state"))
                || !trip.has("members") || !trip.get("members").isJsonArray()) return "";
        int ready = 0, total = 0;
        for (JsonElement element : trip.getAsJsonArray("members")) {
            JsonObject row = element.getAsJsonObject();
            total++;
            // A member counts as ready only when confirmed is the number 1; any other member only
            // adds to total, so two of three confirmed gives "Departure: 2/3".
            if (row.has("confirmed") && row.get("confirmed").getAsInt() == 1) ready++;
        }
        return total == 0 ? "" : PokeAdventureMenuChrome.tr("Départ : ", "Departure: ") + ready + "/" + total;
    }

    /**
     * Paints the face layer and then the overlay layer, each an 8x8 region of a 64x64 skin texture
     * scaled into a HEAD square.
     */
    private static void drawHead(class_332 context, String uuid, String name, int x, int y) {
        try {
            class_310 client = class_310.method_1551();
            class_8685 skin = SocialPlayerSkinResolver.resolve(client, uuid, name);
            if (skin == null) {
                context.method_25294(x, y, x + HEAD, y + HEAD, -14009527);
            } else {
                context.method_25293(skin.comp_1626(), x, y, HEAD, HEAD, 8.0F, 8.0F, 8, 8, 64, 64);
                context.method_25293(skin.comp_1626(), x, y, HEAD, HEAD, 40.0F, 8.0F, 8, 8, 64, 64);
            }
        } catch (Exception ignored) {
            // Any exception while resolving or drawing the skin falls back to the same flat square
            // used when no skin is found, so the rest of the panel is still drawn.
            context.method_25294(x, y, x + HEAD, y + HEAD, -14009527);
        }
    }
}
