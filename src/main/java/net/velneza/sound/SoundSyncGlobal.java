package net.velneza.sound;

import java.util.Collections;
import java.util.Map;
import java.util.UUID;
import java.util.WeakHashMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicBoolean;

import net.minecraft.class_1113;
import net.minecraft.class_2960;

/**
 * Synchronisation globale des sons via Mixins.
 */
public class SoundSyncGlobal {
    /**
     * At the cap the whole map is cleared rather than one entry evicted, so all 128 pending
     * offsets are dropped at once.
     */
    private static final int MAX_PENDING_OFFSETS = 128;
    private static final ConcurrentHashMap<class_2960, Float> PENDING_OFFSETS = new ConcurrentHashMap<>();
    public static volatile float LAST_REQUESTED_OFFSET = 0f;
    private static volatile class_2960 lastRequestedId;
    /**
     * Inheritable: a thread started by one holding a value begins with a copy, but already-running
     * pool threads do not.
     */
    public static final InheritableThreadLocal<class_2960> CURRENT_LOADING_ID = new InheritableThreadLocal<>();
    // Identifiant de session de diffusion.
    public static volatile String CURRENT_SESSION_ID = UUID.randomUUID().toString();
    /**
     * Map thread-safe et WEAK : associe chaque son à sa session ; quand un son est GC,
     * son entrée disparaît automatiquement.
     */
    public static final Map<class_1113, String> SESSION_REGISTRY = Collections.synchronizedMap(new WeakHashMap<>());
    public static final InheritableThreadLocal<String> CURRENT_LOADING_SESSION = new InheritableThreadLocal<>();
    /**
     * Indique que le prochain son chargé vient d'une enceinte proche.
     */
    public static final AtomicBoolean SPEAKER_NEARBY_FOR_NEXT_LOAD = new AtomicBoolean(false);
    public static void registerOffset(class_2960 id, float offset) {
        // Zero and negative offsets are ignored. NaN is accepted, since every comparison with NaN
        // is false.
        if (id != null && !(offset <= 0)) {
            if (PENDING_OFFSETS.size() >= MAX_PENDING_OFFSETS) PENDING_OFFSETS.clear();
            PENDING_OFFSETS.put(id, offset);
            lastRequestedId = id;
            LAST_REQUESTED_OFFSET = offset;
        }
    }
    /**
     * Lookup order: the exact id, then the last requested id's pending entry, then
     * LAST_REQUESTED_OFFSET, which is 0 when nothing was registered. A null id goes straight to
     * the fallbacks, and every fallback clears the last-request markers.
     */
    public static float consumeOffset(class_2960 id) {
        Float val = id == null ? null : PENDING_OFFSETS.remove(id);
        if (val != null) {
            if (id.equals(lastRequestedId)) { lastRequestedId = null; LAST_REQUESTED_OFFSET = 0f; }
            return val;
        }
        // Repli : on consomme UN SEUL offset pending (celui de lastRequestedId), pas TOUS.
        class_2960 fallback = lastRequestedId;
        Float pending = fallback == null ? null : PENDING_OFFSETS.remove(fallback);
        if (pending != null) {
            lastRequestedId = null; LAST_REQUESTED_OFFSET = 0f;
            return pending;
        }
        // Dernier repli sur LAST_REQUESTED_OFFSET.
        float fb = LAST_REQUESTED_OFFSET;
        lastRequestedId = null; LAST_REQUESTED_OFFSET = 0f;
        return fb;
    }

    /**
     * Nettoie l'état volatil : offsets en attente, marqueur d'enceinte et marqueurs de
     * chargement du thread courant. {@link #SESSION_REGISTRY} n'est pas touché.
     */
    public static void clearTransientLoadingState() {
        PENDING_OFFSETS.clear();
        lastRequestedId = null;
        LAST_REQUESTED_OFFSET = 0f;
        SPEAKER_NEARBY_FOR_NEXT_LOAD.set(false);
        CURRENT_LOADING_ID.remove();
        CURRENT_LOADING_SESSION.remove();
    }
}
