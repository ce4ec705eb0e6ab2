/*
 * Loads Mimodel files from client resources and caches them under "category:id". Only successful
 * loads are cached, so a missing or failing file is looked up again on every call. clear() empties
 * the cache, so the next request reads the files again.
 */
package net.velneza.dressing.cosmetics.hat;

import com.google.gson.Gson;

import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.Optional;

import net.velneza.util.VelneZaDiagnostics;
import net.minecraft.class_2960;
import net.minecraft.class_310;
import net.minecraft.class_3298;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MimodelRegistry {
    private static final Logger LOGGER = LoggerFactory.getLogger("MimodelRegistry");
    private static final Map<String, Mimodel> MODELS = new HashMap<>();
    private static final Gson GSON = new Gson();

    public static Mimodel getModel(String id) {
        return getModel(id, "hats");
    }

    public static Mimodel getModel(String id, String category) {
        // The key keeps the id's case while the path lowercases it, so "Top_Hat" and "top_hat" are
        // cached separately even though they load the same file.
        String cacheKey = category + ":" + id;
        if (MODELS.containsKey(cacheKey)) {
            return MODELS.get(cacheKey);
        }

        try {
            // For example, id "Top_Hat" with category "hats" gives
            // "velneza:cosmetics/hats/models/top_hat.mimodel".
            class_2960 path = class_2960.method_60655("velneza", "cosmetics/" + category.toLowerCase() + "/models/" + id.toLowerCase() + ".mimodel");
            Optional<class_3298> resource = class_310.method_1551().method_1478().method_14486(path);
            if (resource.isPresent()) {
                try (InputStreamReader reader = new InputStreamReader(resource.get().method_14482(), StandardCharsets.UTF_8)) {
                    Mimodel data = GSON.fromJson(reader, Mimodel.class);
                    // Gson returns null for empty input, and that result is neither cached nor
                    // returned as a model.
                    if (data != null) {
                        MODELS.put(cacheKey, data);
                        VelneZaDiagnostics.info("[Mimodel] Modèle chargé : category={}, id={}, path={}", category, id, path);
                        return data;
                    }
                }
            }
        } catch (Exception e) {
            // Any read or parse error is logged with its message, and the method then returns
            // null.
            LOGGER.error("[Mimodel] Erreur lors du chargement de {} ({}) : {}", id, category, e.getMessage());
        }
        return null;
    }

    public static void clear() {
        MODELS.clear();
    }
}
