/*
 * Implements the board backend for the global admin as a stateless singleton that forwards each
 * operation to the static AnnoncesApi calls and converts their result shapes. Boolean success
 * callbacks become the null-or-reason strings the interface expects, and a permissions JSON object
 * is reduced to a single can-post flag.
 */
package net.velneza.annonces;

import com.google.gson.JsonObject;

import java.util.List;
import java.util.function.Consumer;

import net.minecraft.class_310;

/**
 * {@link AnnonceBoardBackend} for the global admin. It's a thin adapter over
 * {@link AnnoncesApi}.
 */
final class AdminAnnonceBoardBackend implements AnnonceBoardBackend {

    /**
     * The private constructor makes this the only instance, and the interface's admin() returns
     * it.
     */
    static final AdminAnnonceBoardBackend INSTANCE = new AdminAnnonceBoardBackend();

    private AdminAnnonceBoardBackend() {}

    @Override
    public void fetchCanPost(String boardId, Consumer<Boolean> onResult) {
        AnnoncesApi.checkPermissions(boardId, json -> {
            if (json.isJsonObject()) {
                com.google.gson.JsonObject obj = json.getAsJsonObject();
                // A missing can_post key yields false rather than an exception, so a board that
                // omits the key reads as not postable.
                onResult.accept(obj.has("can_post") && obj.get("can_post").getAsBoolean());
            }
            // Otherwise the result is left pending.
        });
    }

    @Override
    public void fetchPage(String boardId, int page, int pageSize,
                          Consumer<JsonObject> onSuccess, Consumer<String> onError) {
        // pageSize is not passed on: AnnoncesApi.getAnnonces takes no page size.
        AnnoncesApi.getAnnonces(boardId, page, onSuccess, onError);
    }

    @Override
    public void create(String boardId, String title, String content, List<String> tags,
                       Consumer<String> onDone) {
        // true maps to null, meaning success; false maps to the fixed reason
        // "annonce_post_failed". update follows the same mapping with its own reason.
        AnnoncesApi.postAnnonce(boardId, title, content, tags,
                success -> onDone.accept(success ? null : "annonce_post_failed"));
    }

    @Override
    public void update(String boardId, Annonce annonce, String title, String content,
                       List<String> tags, Consumer<String> onDone) {
        // Only annonce.id() is read from the record; its old title, content and tags play no part.
        AnnoncesApi.updateAnnonce(boardId, annonce.id(), title, content, tags,
                success -> onDone.accept(success ? null : "annonce_update_failed"));
    }

    @Override
    public void delete(String boardId, Annonce annonce, Runnable onSuccess,
                       Consumer<String> onError) {
        // onError is unused: AnnoncesApi.deleteAnnonce only takes a success callback.
        AnnoncesApi.deleteAnnonce(boardId, annonce.id(), onSuccess);
    }

    @Override
    public void recordView(String boardId, String annonceId) {
        AnnoncesApi.recordView(boardId, annonceId);
    }

    @Override
    public boolean viewerIsBoardAdmin() {
        class_310 client = class_310.method_1551();
        // field_1724 is checked for null first, so without it the result is false instead of a
        // crash.
        return client.field_1724 != null && client.field_1724.method_5687(2);
    }
}
