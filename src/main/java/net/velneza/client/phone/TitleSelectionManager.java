/*
 * Edits the player's three equipped title slots and pushes them to the backend, applying each
 * change to local state first. equip, clear and toggle build a normalized three-slot list from the
 * current selection and hand it to enqueue. enqueue keeps only the newest list in pending and
 * starts sendNext unless a request is already in flight. The callback of each request runs on the
 * client thread and either sends a newer pending list or ends the cycle and forces a profile sync.
 * pending and requestInFlight are only touched under the class lock.
 */
package net.velneza.client.phone;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import net.velneza.network.BackendSync;
import net.velneza.util.LanguageUtil;
import net.minecraft.class_2561;
import net.minecraft.class_310;

public final class TitleSelectionManager {
    public static final int SLOT_COUNT = 3;
    private static boolean requestInFlight;
    private static List<String> pending;

    private TitleSelectionManager() {
    }

    /**
     * Returns a new mutable list of exactly SLOT_COUNT entries: extra entries are dropped, missing
     * or null ones become "", and the rest are trimmed, so [" a ", null] gives ["a", "", ""].
     */
    public static List<String> fixedSlots(List<String> source) {
        List<String> slots = new ArrayList<>(List.of("", "", ""));
        if (source == null) return slots;
        for (int i = 0; i < Math.min(SLOT_COUNT, source.size()); i++) {
            String value = source.get(i);
            slots.set(i, value == null ? "" : value.trim());
        }
        return slots;
    }

    public static String at(List<String> source, int slot) {
        if (source == null || slot < 0 || slot >= source.size()) return "";
        String value = source.get(slot);
        return value == null ? "" : value.trim();
    }

    public static boolean hasAny(List<String> source) {
        if (source == null) return false;
        return source.stream().anyMatch(value -> value != null && !value.isBlank());
    }

    public static void equip(int slot, String titleId) {
        if (slot < 0 || slot >= SLOT_COUNT || titleId == null || titleId.isBlank()) return;
        List<String> next = fixedSlots(PhoneDataManager.getState().selectedTitles);
        // A title already equipped in another slot is moved rather than duplicated.
        for (int i = 0; i < next.size(); i++) if (titleId.equals(next.get(i))) next.set(i, "");
        next.set(slot, titleId.trim());
        enqueue(next);
    }

    public static void clear(int slot) {
        if (slot < 0 || slot >= SLOT_COUNT) return;
        List<String> next = fixedSlots(PhoneDataManager.getState().selectedTitles);
        next.set(slot, "");
        enqueue(next);
    }

    public static void toggle(String titleId) {
        // A null or blank id clears all three slots.
        if (titleId == null || titleId.isBlank()) {
            enqueue(List.of("", "", ""));
            return;
        }
        List<String> next = fixedSlots(PhoneDataManager.getState().selectedTitles);
        int equipped = next.indexOf(titleId);
        if (equipped >= 0) {
            next.set(equipped, "");
        } else {
            int free = next.indexOf("");
            // When every slot is full, a new title is ignored rather than replacing one.
            if (free < 0) return;
            next.set(free, titleId.trim());
        }
        enqueue(next);
    }

    private static void enqueue(List<String> requested) {
        class_310 client = class_310.method_1551();
        if (client.field_1724 == null) return;
        List<String> normalized = fixedSlots(requested);
        PhoneDataManager.getState().selectedTitles = new ArrayList<>(normalized);
        synchronized (TitleSelectionManager.class) {
            pending = normalized;
            // While a request is out, only pending is replaced; the running callback picks up the
            // latest list.
            if (requestInFlight) return;
            requestInFlight = true;
        }
        sendNext();
    }

    private static void sendNext() {
        class_310 client = class_310.method_1551();
        if (client.field_1724 == null) {
            synchronized (TitleSelectionManager.class) {
                pending = null;
                requestInFlight = false;
            }
            return;
        }
        final List<String> target;
        synchronized (TitleSelectionManager.class) {
            target = pending;
            pending = null;
            if (target == null) {
                requestInFlight = false;
                return;
            }
        }
        // The backend id is the player UUID in lowercase with the hyphens removed.
        String uuid = client.field_1724.method_5667().toString().replace("-", "").toLowerCase();
        BackendSync.selectTitlesAsync(uuid, target, success -> client.execute(() -> {
            final List<String> queued;
            synchronized (TitleSelectionManager.class) {
                queued = pending;
                if (queued == null) requestInFlight = false;
            }
            if (queued != null) {
                // A failure, or a different list queued during the request, leads to another send
                // of the queued list, which is first written back to local state.
                if (!success || !Objects.equals(queued, target)) {
                    PhoneDataManager.getState().selectedTitles = new ArrayList<>(queued);
                    sendNext();
                    return;
                }
                // The queued list equals the one that just succeeded, so it is dropped instead of
                // being sent again.
                synchronized (TitleSelectionManager.class) {
                    pending = null;
                    requestInFlight = false;
                }
            }
            if (!success && client.field_1724 != null) {
                client.field_1724.method_7353(class_2561.method_43470(LanguageUtil.isEnglish()
                        ? "§cUnable to update your equipped titles. Profile refreshed."
                        : "§cImpossible de mettre à jour vos titres équipés. Profil actualisé."), false);
            }
            // Reached only when no further send starts, so the profile is refreshed once at the
            // end of each cycle.
            PhoneDataManager.forceSync(true);
        }));
    }
}
