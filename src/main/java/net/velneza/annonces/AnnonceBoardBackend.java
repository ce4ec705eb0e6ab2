package net.velneza.annonces;

import com.google.gson.JsonObject;

import java.util.List;
import java.util.function.Consumer;

import net.velneza.util.LanguageUtil;
import net.minecraft.class_437;

/**
 * The data-access half of an announcement board. Implementations supply the board
 * operations; the default methods cover the optional features.
 * <p>
 * Failures are surfaced as a plain {@code String} reason and mapped to the
 * localized §c text by {@link #errorMessage}.
 */
public interface AnnonceBoardBackend {

    /** The global admin backend. */
    static AnnonceBoardBackend admin() {
        // Always the same shared instance, so callers may compare or cache it.
        return AdminAnnonceBoardBackend.INSTANCE;
    }

    /** Reports whether the viewer may post on the board. */
    void fetchCanPost(String boardId, Consumer<Boolean> onResult);

    /** Fetches a page of announcements for the board. */
    void fetchPage(String boardId, int page, int pageSize, Consumer<JsonObject> onSuccess,
                   Consumer<String> onError);

    /** Creates an announcement. {@code onDone} receives {@code null} on success, else the error reason. */
    void create(String boardId, String title, String content, List<String> tags,
                Consumer<String> onDone);

    /** Edits an announcement. {@code onDone} receives {@code null} on success, else the error reason. */
    void update(String boardId, Annonce annonce, String title, String content, List<String> tags,
                Consumer<String> onDone);

    /** Deletes an announcement. {@code onSuccess} runs on success; {@code onError} may receive the failure reason. */
    void delete(String boardId, Annonce annonce, Runnable onSuccess, Consumer<String> onError);

    /** Records a view of an announcement. */
    void recordView(String boardId, String annonceId);

    /** Whether the viewer acts as an admin of the board itself. */
    boolean viewerIsBoardAdmin();

    /**
     * Maps a failure reason that reached a callback into the §c text to show. By
     * default it returns one generic message.
     */
    default String errorMessage(String reason) {
        // The reason is ignored here. Every failure gives the same text, picked only by the client
        // language.
        return LanguageUtil.isEnglish() ? "§cPermission denied or server error." : "§cPermission refusée ou erreur serveur.";
    }

    /**
     * Overrides the status shown when posting is denied, or {@code null} to keep the
     * screen default.
     */
    default String postingRestriction() {
        // Null means the posting screen keeps its own status text.
        return null;
    }

    /** The label of this backend's shortcut, or {@code null} when it has none. */
    default String shortcutLabel() {
        return null;
    }

    /** Runs the shortcut action from the given screen; a no-op by default. */
    default void openShortcut(class_437 from) {
    }
}
