/*
 * Keeps the head event's named skin lists in a shared in-memory list, loaded once from a JSON
 * config file or seeded with three defaults, then replaced by the backend copy when a fetch
 * returns a non-empty result. Creating, deleting and selecting lists change that list and then
 * call saveLocal, which serializes a snapshot and writes it on another thread through a temporary
 * file and a move. sanitize applies the same rules to file and remote data. createOrUpdateList and
 * deleteList act on whatever is in memory, so they see file contents only after getSkinLists or
 * getSelectedList has triggered the first load.
 */
package net.velneza.headevent;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.AtomicMoveNotSupportedException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Random;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Consumer;

import net.fabricmc.loader.api.FabricLoader;
import net.velneza.headevent.HeadEventApi.SkinList;
import net.velneza.util.HttpExecutor;

/**
 * Skin lists for the head event, cached in a local config file and synced with the backend.
 */
public final class HeadEventSkinManager {
    /**
     * Cap on the number of lists, applied while loading, syncing and creating.
     */
    private static final int MAX_LISTS = 64;
    private static final int MAX_SKINS_PER_LIST = 64;
    private static final Random RNG = new Random();
    /**
     * Copy-on-write, so saveLocal and the lookups iterate over a snapshot while callbacks add, set
     * or remove entries.
     */
    private static final List<SkinList> skinLists = new CopyOnWriteArrayList<>();
    /**
     * Starts at 1, the id of the first seeded list; nothing checks that it names an existing list,
     * and getSelectedList falls back when it doesn't.
     */
    private static int selectedListId = 1;
    private static boolean loaded = false;

    /**
     * Newest serialized state waiting to be written, or null once a writer has taken it;
     * intermediate states are overwritten and never written.
     */
    private static final AtomicReference<String> LATEST_SAVE_JSON = new AtomicReference<>();
    /**
     * True while a writer task is scheduled or running, so only one writer drains LATEST_SAVE_JSON
     * at a time.
     */
    private static final AtomicBoolean SAVE_PENDING = new AtomicBoolean();

    private HeadEventSkinManager() {}

    /**
     * The first call reads the file synchronously and starts one backend fetch; because
     * loadLocalDefaults sets loaded, later calls only return the view, which shows file data until
     * the fetch replaces it.
     */
    public static List<SkinList> getSkinLists() {
        if (!loaded) {
            loadLocalDefaults();
            syncWithBackend(null);
        }
        return Collections.unmodifiableList(skinLists);
    }

    /** Liste active actuellement sélectionnée, ou première liste si aucune. */
    public static SkinList getSelectedList() {
        // An unknown selected id yields the first list; with no lists at all, a fresh default is
        // returned without being added to skinLists.
        List<SkinList> lists = getSkinLists();
        for (SkinList list : lists) {
            if (list.id() == selectedListId) return list;
        }
        return lists.isEmpty()
            ? new SkinList(1, "Défaut", List.of("Player1", "Notch"))
            : lists.get(0);
    }

    public static void setSelectedListId(int id) {
        selectedListId = id;
        saveLocal();
    }

    public static void syncWithBackend(Runnable onComplete) {
        // A null or empty reply keeps the local lists, yet loaded is still set and onComplete
        // still runs, so callers are notified on failure too.
        HeadEventApi.fetchSkinLists(remoteLists -> {
            if (remoteLists != null && !remoteLists.isEmpty()) {
                skinLists.clear();
                for (SkinList remote : remoteLists) {
                    SkinList clean = sanitize(remote);
                    if (clean != null) skinLists.add(clean);
                    // Checked after each add, so at most MAX_LISTS sanitized entries are kept and
                    // the rest of the reply is ignored.
                    if (skinLists.size() >= MAX_LISTS) break;
                }
                saveLocal();
            }
            loaded = true;
            if (onComplete != null) onComplete.run();
        });
    }

    /**
     * Crée une nouvelle liste ou met à jour la liste locale de même nom,
     * puis l'envoie au backend.
     */
    public static void createOrUpdateList(String name, List<String> skins, Consumer<SkinList> callback) {
        // A null name becomes the default label; an all-whitespace name trims to an empty string
        // and is kept as it is.
        String cleanName = name != null ? name.trim() : "Nouvelle Liste";
        if (cleanName.length() > 64) cleanName = cleanName.substring(0, 64);
        List<String> cleanSkins = new ArrayList<>();
        if (skins != null) {
            for (String raw : skins) {
                String clean = raw == null ? "" : raw.trim();
                // For example [" Notch", "notch", "bad-name", "Alex"] gives ["Notch", "Alex"]:
                // trimmed, pattern-checked and deduplicated ignoring case.
                if (clean.matches("[A-Za-z0-9_]{1,16}") && cleanSkins.stream().noneMatch(value -> value.equalsIgnoreCase(clean))) {
                    cleanSkins.add(clean);
                }
                if (cleanSkins.size() >= MAX_SKINS_PER_LIST) break;
            }
        }
        if (cleanSkins.isEmpty()) {
            cleanSkins.add("Player1");
            cleanSkins.add("Notch");
        }

        // An existing list with the same name, ignoring case, keeps its id; 0 marks a new list.
        int id = 0;
        for (SkinList list : skinLists) {
            if (list.name().equalsIgnoreCase(cleanName)) {
                id = list.id();
                break;
            }
        }
        if (id == 0) {
            // The cap applies only to new lists; the callback then gets null and nothing is saved.
            if (skinLists.size() >= MAX_LISTS) {
                if (callback != null) callback.accept(null);
                return;
            }
            // New id is the highest id plus one, e.g. ids 1, 2, 5 give 6.
            int maxId = 0;
            for (SkinList list : skinLists) {
                if (list.id() > maxId) maxId = list.id();
            }
            id = maxId + 1;
        }

        SkinList updated = new SkinList(id, cleanName, cleanSkins);
        // Stored and saved locally before the backend call, so the list survives a failed request.
        upsertLocal(updated);
        saveLocal();

        HeadEventApi.saveSkinList(updated, remote -> {
            if (remote != null) {
                // The backend's version replaces the local one, matched by id or name, so a
                // changed id still overwrites the same entry.
                upsertLocal(remote);
                saveLocal();
                if (callback != null) callback.accept(remote);
            } else if (callback != null) {
                callback.accept(updated);
            }
        });
    }

    public static void deleteList(int id, Consumer<Boolean> callback) {
        // The list is removed locally only after the backend reports success; otherwise memory and
        // file are left unchanged.
        HeadEventApi.deleteSkinList(id, success -> {
            if (success) {
                skinLists.removeIf(l -> l.id() == id);
                if (selectedListId == id) {
                    // A deleted selection moves to the first remaining list, or to 1 when none
                    // remain.
                    selectedListId = skinLists.isEmpty() ? 1 : skinLists.get(0).id();
                }
                saveLocal();
            }
            if (callback != null) callback.accept(success);
        });
    }

    /** Tire un skin aléatoire dans la liste donnée, ou dans la liste sélectionnée si elle est vide. */
    public static String pickRandomSkin(SkinList list) {
        List<String> skins = (list != null && list.skins() != null && !list.skins().isEmpty())
            ? list.skins() : getSelectedList().skins();
        // Reached when the selected list has no skins, which sanitize allows.
        if (skins.isEmpty()) return "Player1";
        return skins.get(RNG.nextInt(skins.size()));
    }

    // ---- Persistance locale ----

    private static void upsertLocal(SkinList item) {
        // The first entry matching either the id or the name, ignoring case, is replaced.
        int idx = -1;
        for (int i = 0; i < skinLists.size(); i++) {
            if (skinLists.get(i).id() == item.id() || skinLists.get(i).name().equalsIgnoreCase(item.name())) {
                idx = i;
                break;
            }
        }
        if (idx >= 0) {
            skinLists.set(idx, item);
        } else {
            skinLists.add(item);
        }
    }

    private static void loadLocalDefaults() {
        skinLists.clear();
        File file = getConfigFile();
        if (file.exists()) {
            try {
                String content = Files.readString(file.toPath(), java.nio.charset.StandardCharsets.UTF_8);
                JsonObject root = JsonParser.parseString(content).getAsJsonObject();
                // Read without checking that a list with this id exists.
                if (root.has("selected_id")) selectedListId = root.get("selected_id").getAsInt();
                if (root.has("lists") && root.get("lists").isJsonArray()) {
                    for (JsonElement el : root.getAsJsonArray("lists")) {
                        JsonObject obj = el.getAsJsonObject();
                        List<String> skins = new ArrayList<>();
                        if (obj.has("skins") && obj.get("skins").isJsonArray()) {
                            for (JsonElement s : obj.getAsJsonArray("skins")) {
                                String clean = s.getAsString().trim();
                                if (clean.matches("[A-Za-z0-9_]{1,16}") && skins.stream().noneMatch(value -> value.equalsIgnoreCase(clean))) {
                                    skins.add(clean);
                                }
                                if (skins.size() >= MAX_SKINS_PER_LIST) break;
                            }
                        }
                        // A missing id or name throws here; the catch below ends the loop, keeping
                        // the lists already added.
                        SkinList clean = sanitize(new SkinList(
                            obj.get("id").getAsInt(),
                            obj.get("name").getAsString(),
                            skins));
                        if (clean != null) skinLists.add(clean);
                        if (skinLists.size() >= MAX_LISTS) break;
                    }
                }
            } catch (Exception ignored) {}
        }

        // Seeds and persists three defaults when the file is absent, unreadable or gave no valid
        // list.
        if (skinLists.isEmpty()) {
            skinLists.add(new SkinList(1, "Défaut", List.of("Player1", "Notch")));
            skinLists.add(new SkinList(2, "Staff Serveur", List.of("Player1", "Notch", "Player2", "Player3")));
            skinLists.add(new SkinList(3, "Légendes Pokémon", List.of("Ash", "Red", "Blue", "Cynthia", "Leon")));
            saveLocal();
        }
        loaded = true;
    }

    private static void saveLocal() {
        try {
            File file = getConfigFile();
            JsonObject root = new JsonObject();
            // Serialized on the calling thread, so the JSON reflects the state at the time of this
            // call.
            root.addProperty("selected_id", selectedListId);
            JsonArray arr = new JsonArray();
            for (SkinList list : skinLists) {
                JsonObject obj = new JsonObject();
                obj.addProperty("id", list.id());
                obj.addProperty("name", list.name());
                JsonArray skinsArr = new JsonArray();
                for (String s : list.skins()) skinsArr.add(s);
                obj.add("skins", skinsArr);
                arr.add(obj);
            }
            root.add("lists", arr);
            LATEST_SAVE_JSON.set(root.toString());
            // If a writer is already pending, its loop picks up the JSON just stored.
            if (!SAVE_PENDING.compareAndSet(false, true)) return;
            CompletableFuture.runAsync(() -> {
                try {
                    String next;
                    // getAndSet(null) takes the newest state and clears it; the loop repeats while
                    // saves arrive during a write.
                    while ((next = LATEST_SAVE_JSON.getAndSet(null)) != null) {
                        Path target = file.toPath();
                        if (target.getParent() != null) Files.createDirectories(target.getParent());
                        // Writing a sibling temporary file and moving it over the target keeps a
                        // partly written file from replacing the old one.
                        Path temporary = target.resolveSibling(target.getFileName() + ".tmp");
                        Files.writeString(temporary, next, java.nio.charset.StandardCharsets.UTF_8);
                        try {
                            Files.move(temporary, target, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
                        } catch (AtomicMoveNotSupportedException ignored) {
                            // Non-atomic replacement when the file system cannot move atomically.
                            Files.move(temporary, target, StandardCopyOption.REPLACE_EXISTING);
                        }
                    }
                } catch (Exception ignored) {
                } finally {
                    SAVE_PENDING.set(false);
                    // A save that arrived after the loop ended but before the flag was cleared
                    // found the flag set and returned, so it is written by a new task here.
                    if (LATEST_SAVE_JSON.get() != null) saveLocal();
                }
            }, HttpExecutor.INSTANCE);
        } catch (Exception ignored) {}
    }

    private static File getConfigFile() {
        return new File(FabricLoader.getInstance().getConfigDir().toFile(), "velneza/head_event_skins.json");
    }

    private static SkinList sanitize(SkinList value) {
        // Returns null for a non-positive id or a null or blank name; callers then skip the entry.
        if (value == null || value.id() <= 0 || value.name() == null || value.name().isBlank()) return null;
        String name = value.name().trim();
        if (name.length() > 64) name = name.substring(0, 64);
        List<String> skins = new ArrayList<>();
        if (value.skins() != null) {
            for (String raw : value.skins()) {
                String skin = raw == null ? "" : raw.trim();
                if (skin.matches("[A-Za-z0-9_]{1,16}") && skins.stream().noneMatch(existing -> existing.equalsIgnoreCase(skin))) {
                    skins.add(skin);
                }
                if (skins.size() >= MAX_SKINS_PER_LIST) break;
            }
        }
        // Skins may end up empty; the copy is unmodifiable.
        return new SkinList(value.id(), name, List.copyOf(skins));
    }
}
