/*
 * Implements AnnonceBoardBackend for a Community board by sending each read and write to the
 * CommunityApiClient from CommunityManager. onClient moves every response onto the client thread
 * before the caller's callback runs. failure and code reduce each response to either null for
 * success or a raw error key, and errorMessage turns that key into a French or English chat line.
 * The community id, name and kind are read once from the board JSON at construction.
 * postingRestriction, shortcutLabel and openShortcut use them.
 */
package net.velneza.community;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.util.List;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;
import java.util.function.BiConsumer;
import java.util.function.Consumer;

import net.velneza.annonces.Annonce;
import net.velneza.annonces.AnnonceBoardBackend;
import net.velneza.community.gui.CommunityHubScreen;
import net.velneza.util.LanguageUtil;
import net.minecraft.class_310;
import net.minecraft.class_437;

/**
 * Adapte un panneau Community au backend du module d'annonces. Une réponse
 * serveur vide ou invalide est rapportée comme {@code session_not_validated}.
 */
public final class CommunityBoardAnnonceBackend implements AnnonceBoardBackend {

    /**
     * Key reported when the server answers without an error but with a missing, empty or
     * unsuccessful body.
     */
    private static final String SESSION_REQUIRED = "session_not_validated";

    /**
     * These three fields are filled through CommunityBoardOpener.string, which returns "" rather
     * than null, so isBlank can be called on them directly.
     */
    private final String communityId;
    private final String communityName;
    private final String kind;

    public CommunityBoardAnnonceBackend(JsonObject board) {
        this.communityId = CommunityBoardOpener.string(board, "community_id");
        this.communityName = CommunityBoardOpener.string(board, "community_name");
        this.kind = CommunityBoardOpener.string(board, "kind");
    }

    @Override
    public void fetchCanPost(String boardId, Consumer<Boolean> onResult) {
        // onResult is called only on success with a "can_post" field present; on error or a
        // missing field the callback is never invoked.
        onClient(api().fetchCommunityBoard(boardId), (board, error) -> {
            if (error == null && board != null && board.has("can_post")) {
                onResult.accept(board.get("can_post").getAsBoolean());
            }
        });
    }

    @Override
    public void fetchPage(String boardId, int page, int pageSize, Consumer<JsonObject> onSuccess,
                          Consumer<String> onError) {
        onClient(api().fetchCommunityBoardPosts(boardId, page, pageSize), (result, error) -> {
            // The page is accepted only if "annonces" is a JSON array. If the call failed, the
            // error is reduced by code; otherwise the key falls back to SESSION_REQUIRED.
            if (error != null || result == null || !result.has("annonces") || !result.get("annonces").isJsonArray()) {
                onError.accept(error != null ? code(error) : SESSION_REQUIRED);
                return;
            }
            onSuccess.accept(result);
        });
    }

    @Override
    public void create(String boardId, String title, String content, List<String> tags, Consumer<String> onDone) {
        JsonObject body = body(title, content, tags);
        // Clé d'idempotence nouvelle à chaque création.
        body.addProperty("idempotency_key", "community-board-post-" + UUID.randomUUID());
        onClient(api().createCommunityBoardPost(boardId, body), (result, error) -> onDone.accept(failure(result, error)));
    }

    @Override
    public void update(String boardId, Annonce annonce, String title, String content, List<String> tags, Consumer<String> onDone) {
        JsonObject body = body(title, content, tags);
        // No idempotency key is added here; the post is identified by annonce.id().
        onClient(api().updateCommunityBoardPost(boardId, annonce.id(), body),
                (result, error) -> onDone.accept(failure(result, error)));
    }

    @Override
    public void delete(String boardId, Annonce annonce, Runnable onSuccess, Consumer<String> onError) {
        // Both outcomes go through failure: null runs onSuccess, and any key is passed to onError.
        onClient(api().deleteCommunityBoardPost(boardId, annonce.id()), (result, error) -> {
            String failure = failure(result, error);
            if (failure == null) {
                onSuccess.run();
            } else {
                onError.accept(failure);
            }
        });
    }

    @Override
    public void recordView(String boardId, String annonceId) {
        // The returned future is ignored, so no callback runs and failures are not reported.
        api().recordCommunityBoardPostView(boardId, annonceId);
    }

    @Override
    public boolean viewerIsBoardAdmin() {
        return false;
    }

    @Override
    public String errorMessage(String code) {
        // Null becomes "", because a switch on a null String throws a NullPointerException.
        String value = code == null ? "" : code;
        return switch (value) {
            case "community_board_members_only" ->
                    tr("§cRéservé aux membres de " + displayName() + ".", "§cReserved to members of " + displayName() + ".");
            case "community_board_post_rate_limited" ->
                    tr("§cPatientez quelques secondes avant de republier.", "§cWait a few seconds before posting again.");
            case "community_board_author_limit" ->
                    tr("§cVous avez déjà le maximum d’annonces sur ce panneau.", "§cYou already have the maximum number of posts on this board.");
            case "community_board_full" ->
                    tr("§cPanneau complet : la communauté doit libérer de la place.", "§cBoard full: the Community must free some space.");
            case "community_board_content_blocked" ->
                    tr("§cContenu refusé par la modération.", "§cContent rejected by moderation.");
            case "velneza_communication_muted" ->
                    tr("§cVous êtes réduit au silence : publication impossible.", "§cYou are muted and cannot post.");
            case "community_board_post_title_invalid" ->
                    tr("§cTitre invalide (1 à 80 caractères).", "§cInvalid title (1 to 80 characters).");
            case "community_board_post_content_invalid" ->
                    tr("§cContenu invalide (1 à 500 caractères).", "§cInvalid content (1 to 500 characters).");
            case "community_board_post_forbidden" ->
                    tr("§cVous ne pouvez pas modifier cette annonce.", "§cYou cannot change this post.");
            case "community_board_post_not_found" ->
                    tr("§cCette annonce n’existe plus.", "§cThis post no longer exists.");
            case "community_board_not_found" ->
                    tr("§cCe panneau n’existe plus.", "§cThis board no longer exists.");
            case "community_board_posts_unsupported" ->
                    tr("§cCe panneau n’accepte pas d’annonces.", "§cThis board does not accept posts.");
            case "community_revision_conflict" ->
                    tr("§cL’annonce a changé entre-temps : rouvrez-la.", "§cThe post changed meanwhile: open it again.");
            case SESSION_REQUIRED, "player_identity_required" ->
                    tr("§cSession non validée : réessayez dans un instant.", "§cSession not validated: try again shortly.");
            // Unknown keys starting with "Unauthorized" mean an expired session; every other
            // unknown key, including "", gets the generic message.
            default -> value.startsWith("Unauthorized")
                    ? tr("§cSession expirée : reconnectez-vous.", "§cSession expired: reconnect.")
                    : tr("§cPermission refusée ou erreur serveur.", "§cPermission denied or server error.");
        };
    }

    @Override
    public String postingRestriction() {
        // Null means no restriction, and is returned only when the board kind is exactly "public".
        return "public".equals(kind) ? null : tr("Réservé aux membres de " + displayName(), "Members of " + displayName() + " only");
    }

    @Override
    public String shortcutLabel() {
        // Null hides the shortcut when the board carries no community id, matching the guard in
        // openShortcut.
        return communityId.isBlank() ? null : tr("Voir la communauté", "View Community");
    }

    @Override
    public void openShortcut(class_437 from) {
        if (!communityId.isBlank()) {
            class_310.method_1551()
                    .method_1507(new CommunityHubScreen(from, communityId));
        }
    }

    private String displayName() {
        return communityName.isBlank() ? tr("la communauté", "the Community") : communityName;
    }

    private static JsonObject body(String title, String content, List<String> tags) {
        JsonObject body = new JsonObject();
        body.addProperty("title", title);
        body.addProperty("content", content);
        JsonArray array = new JsonArray();
        // tags must not be null; each string becomes one element of the "tags" array.
        tags.forEach(array::add);
        body.add("tags", array);
        return body;
    }

    /**
     * @return {@code null} si l'opération a réussi, sinon la clé d'erreur brute
     *         (à traduire via {@link #errorMessage}).
     */
    private static String failure(JsonObject result, Throwable error) {
        if (error != null) {
            return code(error);
        }
        // Success requires a body with "success" set to true. A missing field, a false value or a
        // null body all give SESSION_REQUIRED.
        return result != null && result.has("success") && result.get("success").getAsBoolean()
                ? null
                : SESSION_REQUIRED;
    }

    /** Garde le message de la cause réelle, sans le suffixe à partir du premier « [HTTP ». */
    static String code(Throwable error) {
        Throwable cause = error;
        // Unwraps nested CompletionException layers to reach the real cause. It stops at a wrapper
        // that has no cause.
        while (cause instanceof CompletionException && cause.getCause() != null) {
            cause = cause.getCause();
        }
        String message = cause != null && cause.getMessage() != null ? cause.getMessage() : "";
        int http = message.indexOf(" [HTTP");
        // Drops everything from the first " [HTTP" onward and trims the rest. For example,
        // "community_board_full [HTTP 409]" becomes "community_board_full", a key that
        // errorMessage recognises.
        return (http >= 0 ? message.substring(0, http) : message).trim();
    }

    private static <T> void onClient(CompletableFuture<T> call, BiConsumer<T, Throwable> callback) {
        class_310 client = class_310.method_1551();
        // Success and failure both go through client.execute, so callbacks can touch screens and
        // the player only from the client thread.
        call.whenComplete((value, error) -> client.execute(() -> callback.accept(value, error)));
    }

    private static CommunityApiClient api() {
        return CommunityManager.get().getApi();
    }

    private static String tr(String fr, String en) {
        return LanguageUtil.isEnglish() ? en : fr;
    }
}
