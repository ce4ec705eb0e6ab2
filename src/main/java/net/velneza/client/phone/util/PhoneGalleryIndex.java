package net.velneza.client.phone.util;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import net.velneza.VelneZaMod;
import net.minecraft.class_310;

/**
 * The phone gallery on disk. Only media the phone itself wrote (camera, phone screenshots, saved
 * SMS and social media) is listed in the index, and only an indexed file whose size and date still
 * match what was recorded counts as verified, so nothing dropped into the folder by hand is shown
 * or uploaded.
 */
public final class PhoneGalleryIndex {
    public enum Source { CAMERA, PHONE_SCREENSHOT, SMS_SAVE, SOCIAL_SAVE }

    /** Result of a scan: the verified files, newest first, and how many entries the index holds. */
    public record Scan(boolean successful, List<File> files, int indexedEntries) {}

    private static final String INDEX_NAME = ".velneza-index.json";
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();
    private static JsonObject index;
    /** Set while the index file could not be read: each use reads it again, a scan fails and nothing is saved over it. */
    private static boolean unreadable;

    private PhoneGalleryIndex() { }

    public static File root() {
        class_310 client = class_310.method_1551();
        File runDir = client != null && client.field_1697 != null ? client.field_1697 : new File(".");
        return new File(new File(runDir, "velneza"), "phone_gallery");
    }

    /** Raw captures wait here until they are cropped; they are never indexed. */
    public static File cameraTempDirectory() {
        return new File(root(), ".camera-temp");
    }

    public static boolean register(File file, Source source, String mediaId) {
        return register(file, source, mediaId, null);
    }

    public static synchronized boolean register(File file, Source source, String mediaId, JsonObject metadata) {
        try {
            if (file == null || !file.isFile() || key(file) == null) return false;
            JsonObject entry = new JsonObject();
            entry.addProperty("source", (source == null ? Source.CAMERA : source).name());
            if (mediaId != null && !mediaId.isBlank()) entry.addProperty("media_id", mediaId);
            entry.addProperty("size", file.length());
            entry.addProperty("modified", file.lastModified());
            entry.addProperty("registered_at", System.currentTimeMillis());
            entry.add("metadata", metadata == null ? new JsonObject() : metadata.deepCopy());
            entries().add(key(file), entry);
            return save();
        } catch (Exception e) {
            VelneZaMod.LOGGER.warn("[PhoneGallery] Could not index {}: {}", file, e.getMessage());
            return false;
        }
    }

    public static synchronized void unregister(File file) {
        String key = key(file);
        if (key != null && entries().remove(key) != null) save();
    }

    public static synchronized boolean isVerified(File file) {
        return file != null && verified(key(file), file);
    }

    public static synchronized Scan scanVerified() {
        try {
            index = null; // re-read, so a change made outside this process is seen
            JsonObject entries = entries();
            if (unreadable) return new Scan(false, List.of(), 0);
            List<Map.Entry<String, JsonElement>> rows = new ArrayList<>(entries.entrySet());
            rows.sort(Comparator.comparingLong((Map.Entry<String, JsonElement> row) -> number(row.getValue().getAsJsonObject(), "registered_at")).reversed());
            List<File> files = new ArrayList<>();
            boolean pruned = false;
            for (Map.Entry<String, JsonElement> row : rows) {
                File file = new File(root(), row.getKey());
                // An entry whose file is gone (deleted outside the phone) is dropped for good.
                if (!file.exists()) { entries.remove(row.getKey()); pruned = true; }
                else if (verified(row.getKey(), file)) files.add(file);
            }
            if (pruned) save();
            return new Scan(true, files, entries.size());
        } catch (Exception e) {
            return new Scan(false, List.of(), 0);
        }
    }

    public static synchronized File findByMediaId(String mediaId) {
        if (mediaId == null || mediaId.isBlank()) return null;
        for (Map.Entry<String, JsonElement> row : entries().entrySet()) {
            JsonObject entry = row.getValue().getAsJsonObject();
            File file = new File(root(), row.getKey());
            if (entry.has("media_id") && mediaId.equals(entry.get("media_id").getAsString()) && verified(row.getKey(), file)) return file;
        }
        return null;
    }

    /** The metadata recorded at registration (width, height, duration_ms, paths...), never null. */
    public static synchronized JsonObject metadata(File file) {
        JsonObject entry = entry(file);
        return entry != null && entry.has("metadata") && entry.get("metadata").isJsonObject()
                ? entry.getAsJsonObject("metadata").deepCopy() : new JsonObject();
    }

    public static List<File> videoSegments(File file) {
        List<File> segments = new ArrayList<>();
        JsonObject metadata = metadata(file);
        if (metadata.has("segment_paths") && metadata.get("segment_paths").isJsonArray()) {
            for (JsonElement path : (JsonArray) metadata.get("segment_paths")) {
                File segment = inside(path.getAsString());
                if (segment != null) segments.add(segment);
            }
        }
        return segments;
    }

    public static File previewFile(File file) {
        JsonObject metadata = metadata(file);
        return metadata.has("preview_path") ? inside(metadata.get("preview_path").getAsString()) : null;
    }

    public static File audioFile(File file) {
        JsonObject metadata = metadata(file);
        return metadata.has("audio_path") ? inside(metadata.get("audio_path").getAsString()) : null;
    }

    /** Records a global reset revision as already applied, so it never wipes the gallery. */
    public static synchronized void acknowledgeGlobalReset(long revision) {
        if (revision > number(load(), "reset_revision")) {
            index.addProperty("reset_revision", revision);
            save();
        }
    }

    /** Empties the gallery for a global reset revision newer than the last one applied. */
    public static synchronized boolean applyGlobalResetOnce(long revision) {
        if (revision <= 0L || revision <= number(load(), "reset_revision")) return false;
        File[] children = root().listFiles();
        if (children != null) for (File child : children) {
            if (!child.getName().equals(INDEX_NAME)) deleteTree(child.toPath());
        }
        index = new JsonObject();
        unreadable = false;
        index.add("entries", new JsonObject());
        index.addProperty("reset_revision", revision);
        return save();
    }

    private static boolean verified(String key, File file) {
        if (key == null || !file.isFile()) return false;
        JsonElement element = entries().get(key);
        if (element == null || !element.isJsonObject()) return false;
        JsonObject entry = element.getAsJsonObject();
        return number(entry, "size") == file.length() && number(entry, "modified") == file.lastModified();
    }

    private static synchronized JsonObject entry(File file) {
        String key = key(file);
        JsonElement element = key == null ? null : entries().get(key);
        return element != null && element.isJsonObject() ? element.getAsJsonObject() : null;
    }

    /** The path relative to the root, or null for a file outside it. */
    private static String key(File file) {
        if (file == null) return null;
        try {
            Path root = root().getCanonicalFile().toPath();
            Path path = file.getCanonicalFile().toPath();
            return path.startsWith(root) && !path.equals(root) ? root.relativize(path).toString().replace(File.separatorChar, '/') : null;
        } catch (Exception e) {
            return null;
        }
    }

    private static File inside(String path) {
        File file = path == null || path.isBlank() ? null : new File(path);
        return file != null && file.isFile() && key(file) != null ? file : null;
    }

    private static JsonObject entries() {
        JsonObject loaded = load();
        if (!loaded.has("entries") || !loaded.get("entries").isJsonObject()) loaded.add("entries", new JsonObject());
        return loaded.getAsJsonObject("entries");
    }

    private static JsonObject load() {
        if (index != null && !unreadable) return index;
        File file = new File(root(), INDEX_NAME);
        unreadable = false;
        try {
            index = file.isFile() ? JsonParser.parseString(Files.readString(file.toPath(), StandardCharsets.UTF_8)).getAsJsonObject() : new JsonObject();
        } catch (Exception e) {
            VelneZaMod.LOGGER.warn("[PhoneGallery] Unreadable gallery index: {}", e.getMessage());
            index = new JsonObject();
            unreadable = true;
        }
        return index;
    }

    /** Writes to a temporary file and moves it over the index, so a crash never leaves half an index. */
    private static boolean save() {
        if (unreadable) return false;
        try {
            Path dir = root().toPath();
            Files.createDirectories(dir);
            Path temporary = dir.resolve(INDEX_NAME + ".tmp");
            Files.writeString(temporary, GSON.toJson(load()), StandardCharsets.UTF_8);
            Files.move(temporary, dir.resolve(INDEX_NAME), StandardCopyOption.REPLACE_EXISTING);
            return true;
        } catch (Exception e) {
            VelneZaMod.LOGGER.warn("[PhoneGallery] Could not write the gallery index: {}", e.getMessage());
            return false;
        }
    }

    private static long number(JsonObject object, String key) {
        try { return object.has(key) ? object.get(key).getAsLong() : 0L; } catch (Exception e) { return 0L; }
    }

    private static void deleteTree(Path root) {
        try (var paths = Files.walk(root)) {
            for (Path path : paths.sorted(Comparator.reverseOrder()).toList()) {
                try { Files.deleteIfExists(path); } catch (Exception ignored) { }
            }
        } catch (Exception ignored) { }
    }
}
