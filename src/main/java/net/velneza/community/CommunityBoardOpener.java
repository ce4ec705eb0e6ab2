/*
 * Opens the right screen for a community world object. open asks CommunityBoardRoute for a Target
 * and chooses between the market path and the board path. When the object carries no community id,
 * both paths fetch the board from the API. The response is handled on the client thread and is
 * dropped if the current screen is no longer the one captured before the request. A board response
 * opens an AnnonceBoardScreen, a CommunityDisplayBoardScreen or the legacy handler, depending on
 * "supports_posts". Failures end in notify, which shows a chat message to the player.
 */
package net.velneza.community;

import com.google.gson.JsonObject;

import java.util.List;
import java.util.Locale;
import java.util.function.Consumer;

import net.velneza.annonces.AnnonceBoard;
import net.velneza.annonces.AnnonceBoardScreen;
import net.velneza.community.gui.CommunityDisplayBoardScreen;
import net.velneza.community.gui.CommunityHubScreen;
import net.velneza.community.gui.CommunityMarketScreen;
import net.velneza.community.model.CommunityData;
import net.velneza.util.LanguageUtil;
import net.velneza.world.WorldObjectData;
import net.minecraft.class_2561;
import net.minecraft.class_310;
import net.minecraft.class_437;

/**
 * Ouvre l'écran adapté (marché, panneau d'annonces ou panneau d'affichage)
 * pour un objet du monde de la famille {@code community_*}.
 */
public final class CommunityBoardOpener {

    private CommunityBoardOpener() {}

    public static void open(class_310 mc, WorldObjectData obj) {
        String boardId = CommunityBoardRoute.boardId(obj.objectId);
        // EVENT and NONE fall through to default and open the board with no legacy handler.
        switch (CommunityBoardRoute.resolve(obj.name, obj.interactionType, obj.interactionTarget)) {
            case MEMBER_MARKET -> openMarket(mc, obj, false);
            case PUBLIC_MARKET -> openMarket(mc, obj, true);
            // Only ANNOUNCEMENTS passes the legacy handler, which is used when the response lacks
            // "supports_posts".
            case ANNOUNCEMENTS -> openBoard(mc, mc.field_1755, boardId, legacy(mc, obj));
            default -> openBoard(mc, mc.field_1755, boardId, null);
        }
    }

    public static void openMarket(class_310 mc, WorldObjectData obj) {
        // Every Target other than MEMBER_MARKET, including EVENT and NONE, opens the public
        // market.
        openMarket(mc, obj, CommunityBoardRoute.resolve(obj.name, obj.interactionType, obj.interactionTarget)
                != CommunityBoardRoute.Target.MEMBER_MARKET);
    }

    public static void openBoard(class_310 mc, class_437 parent, String boardId) {
        openBoard(mc, parent, boardId, null);
    }

    private static void openMarket(class_310 mc, WorldObjectData obj, boolean publicMarket) {
        String communityId = CommunityBoardRoute.marketCommunityId(obj.interactionType, obj.interactionTarget);
        // The id from the interaction target comes first; the equipment community id is used only
        // when that is blank.
        if (communityId.isBlank() && obj.equipmentCommunityId != null) {
            communityId = obj.equipmentCommunityId.trim();
        }
        String name = obj.displayName();
        // Captured so the async callback can tell whether the player has moved to another screen
        // in the meantime.
        class_437 parent = mc.field_1755;
        if (!communityId.isBlank()) {
            showMarket(mc, parent, communityId, name, publicMarket);
            return;
        }
        String boardId = CommunityBoardRoute.boardId(obj.objectId);
        if (boardId.isBlank()) {
            return;
        }
        // With no known community id, the board is fetched so its "community_id" can select the
        // market.
        CommunityManager.get().getApi().fetchCommunityBoard(boardId)
                .whenComplete((board, err) -> mc.execute(() -> {
                    // If the screen changed during the request, the result is dropped without
                    // opening anything or sending a message.
                    if (mc.field_1755 != parent) {
                        return;
                    }
                    String resolved = string(board, "community_id");
                    if (err == null && !resolved.isBlank()) {
                        showMarket(mc, parent, resolved, name, publicMarket);
                        return;
                    }
                    notify(mc, err, board);
                }));
    }

    private static void showMarket(class_310 mc, class_437 parent, String communityId,
                                   String name, boolean publicMarket) {
        // Only id and name are set; the name comes from the world object, not from the server.
        CommunityData community = new CommunityData();
        community.id = communityId;
        community.name = name;
        mc.method_1507(new CommunityMarketScreen(parent, community, publicMarket));
    }

    private static void openBoard(class_310 mc, class_437 parent, String boardId,
                                  Consumer<JsonObject> legacy) {
        if (boardId == null || boardId.isBlank()) {
            return;
        }
        CommunityManager.get().getApi().fetchCommunityBoard(boardId)
                .whenComplete((board, err) -> mc.execute(() -> {
                    if (mc.field_1755 != parent) {
                        return;
                    }
                    // A response without an "id" field counts as a failure even when no exception
                    // occurred.
                    if (err == null && board != null && board.has("id")) {
                        // Réponse sans "supports_posts" : ouverture par le
                        // chemin historique, ou panneau d'affichage par défaut.
                        if (!board.has("supports_posts")) {
                            if (legacy != null) {
                                legacy.accept(board);
                            } else {
                                mc.method_1507(new CommunityDisplayBoardScreen(parent, board));
                            }
                            return;
                        }
                        // An explicit false always shows the read-only display board, even when a
                        // legacy handler exists.
                        if (!board.get("supports_posts").getAsBoolean()) {
                            mc.method_1507(new CommunityDisplayBoardScreen(parent, board));
                            return;
                        }
                        mc.method_1507(new AnnonceBoardScreen(parent, toAnnonceBoard(board),
                                new CommunityBoardAnnonceBackend(board)));
                        return;
                    }
                    notify(mc, err, board);
                }));
    }

    private static Consumer<JsonObject> legacy(class_310 mc, WorldObjectData obj) {
        return board -> {
            if ("community_public".equalsIgnoreCase(obj.interactionType)
                    && obj.interactionTarget != null && !obj.interactionTarget.isBlank()) {
                // Uses the current screen at call time as parent; by this point openBoard has
                // already checked it equals the captured parent.
                mc.method_1507(new CommunityHubScreen(mc.field_1755, obj.interactionTarget));
            } else {
                mc.method_1507(new CommunityDisplayBoardScreen(mc.field_1755, board));
            }
        };
    }

    /**
     * Convertit le JSON du panneau vers le record commun lu par les écrans
     * d'annonces.
     */
    static AnnonceBoard toAnnonceBoard(JsonObject board) {
        // A missing or non-object "kind_info" becomes an empty object, so the label and icon come
        // out as "".
        JsonObject info = board.has("kind_info") && board.get("kind_info").isJsonObject()
                ? board.getAsJsonObject("kind_info")
                : new JsonObject();
        String name = string(board, "community_name");
        String tag = string(board, "community_tag");
        // For example, name "Aurora" and tag "AU" give "Aurora [AU]"; a blank name gives
        // "Community" or "Communauté", and a blank tag adds nothing.
        String title = (name.isBlank() ? tr("Communauté", "Community") : name)
                + (tag.isBlank() ? "" : " [" + tag + "]");
        // A missing "can_post" is treated as false, which maps to ADMIN.
        boolean canPost = board.has("can_post") && board.get("can_post").getAsBoolean();
        return new AnnonceBoard(
                string(board, "id"),
                title,
                "",
                string(board, "kind").toUpperCase(Locale.ROOT),
                string(info, LanguageUtil.isEnglish() ? "label_en" : "label_fr"),
                string(info, "icon"),
                AnnonceBoard.parseHexColor(string(board, "community_color")),
                canPost ? AnnonceBoard.PostPermission.ALL : AnnonceBoard.PostPermission.ADMIN,
                false,
                List.of(),
                string(board, "content"));
    }

    private static void notify(class_310 mc, Throwable error, JsonObject board) {
        // Without a player there is nowhere to show the message, so nothing happens.
        if (mc.field_1724 == null) {
            return;
        }
        String code = error == null ? "" : CommunityBoardAnnonceBackend.code(error);
        String message;
        // A not-found key wins first. A missing or empty body with no error means the session was
        // not validated. Everything else is reported as unavailable.
        if ("community_board_not_found".equals(code)) {
            message = tr("§cCe panneau n’existe plus.", "§cThis board no longer exists.");
        } else if (error == null && (board == null || board.size() == 0)) {
            message = tr("§cSession non validée : réessayez dans un instant.",
                    "§cSession not validated: try again shortly.");
        } else {
            message = tr("§cPanneau indisponible pour le moment.", "§cBoard unavailable right now.");
        }
        mc.field_1724.method_7353(class_2561.method_43470(message), true);
    }

    static String string(JsonObject object, String key) {
        // Returns "" for a null object, a missing key or a JSON null, so callers can use isBlank
        // without null checks.
        return object != null && object.has(key) && !object.get(key).isJsonNull()
                ? object.get(key).getAsString() : "";
    }

    private static String tr(String fr, String en) {
        return LanguageUtil.isEnglish() ? en : fr;
    }
}
