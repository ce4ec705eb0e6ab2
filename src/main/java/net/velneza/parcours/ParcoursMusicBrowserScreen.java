/*
 * Shows a browsable list of sound IDs in a centered panel, filtered by a search box and paged ten
 * rows at a time, with a preview play/stop button and a select button on each row. The ID list is
 * a static list shared by every instance of the screen. The first load fills it from two bundled
 * sounds.json resources, then from a registry scan, then from an asynchronous server fetch. Later
 * opens only re-scan the registry. Each state change (search text, page, preview) stops or starts
 * the preview and then calls method_25426 again to rebuild the widgets. method_25394 redraws the
 * names and page count from the current filter on every frame.
 */
package net.velneza.parcours;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;

import net.velneza.VelneZaMod;
import net.velneza.sound.SoundManager;
import net.velneza.util.LanguageUtil;
import net.minecraft.class_1113;
import net.minecraft.class_2561;
import net.minecraft.class_2960;
import net.minecraft.class_310;
import net.minecraft.class_332;
import net.minecraft.class_342;
import net.minecraft.class_364;
import net.minecraft.class_4068;
import net.minecraft.class_4185;
import net.minecraft.class_437;
import net.minecraft.class_7923;

/**
 * Écran de pré-écoute et sélection de musiques de parcours via SoundManager.
 */
public class ParcoursMusicBrowserScreen extends class_437 {
    private final class_437 parent;
    private final Consumer<String> onSelect;
    /**
     * When true, the select button is a narrow "+" and the screen stays open after a pick, so
     * several sounds can be added in one visit; when false, it reads Select/Choisir and closes the
     * screen.
     */
    private final boolean isAddMode;

    private int page = 0;
    private String searchQuery = "";
    private class_342 searchBox;

    /**
     * Set only when playById returns a non-null instance, so previewingSoundId can be non-null
     * while this stays null.
     */
    private class_1113 previewInstance = null;
    private String previewingSoundId = null;

    /**
     * Kept for the whole session and shared by all instances. The copy-on-write list lets the
     * server callback add entries while getFilteredSounds iterates, because iterators work on a
     * snapshot.
     */
    private static final List<String> ALL_AVAILABLE_SOUNDS = new CopyOnWriteArrayList<>();

    public ParcoursMusicBrowserScreen(class_437 parent, Consumer<String> onSelect) {
        this(parent, onSelect, false);
    }

    public ParcoursMusicBrowserScreen(class_437 parent, Consumer<String> onSelect, boolean isAddMode) {
        super(class_2561.method_43470("Sélecteur de Musiques Parcours"));
        this.parent = parent;
        this.onSelect = onSelect;
        this.isAddMode = isAddMode;
    }

    /**
     * Charge dynamiquement les musiques de PokeTunes et VelneZa depuis les fichiers sounds.json.
     */
    private void loadAvailableSounds() {
        // Déjà chargé : seul le registre est complété
        if (!ALL_AVAILABLE_SOUNDS.isEmpty()) {
            // A non-empty list means a load has already run, so neither the resource files nor the
            // server are read again.
            updateFromRegistry();
            return;
        }

        // Sinon (premier chargement), lire depuis les ressources statiques
        try (InputStream in = ParcoursMusicBrowserScreen.class.getResourceAsStream("/assets/poketunes/sounds.json")) {
            // A missing resource gives a null stream and that namespace is skipped. A parse
            // failure is swallowed by the catch below and keeps any entries already added.
            if (in != null) {
                Reader reader = new InputStreamReader(in, StandardCharsets.UTF_8);
                JsonObject json = JsonParser.parseReader(reader).getAsJsonObject();
                for (String key : json.keySet()) {
                    // Each top-level key gets the namespace as a prefix, so a key "route_1"
                    // becomes "poketunes:route_1".
                    String fullId = "poketunes:" + key;
                    // The duplicate check keeps insertion order: bundled keys first, then registry
                    // hits, then server IDs.
                    if (!ALL_AVAILABLE_SOUNDS.contains(fullId)) {
                        ALL_AVAILABLE_SOUNDS.add(fullId);
                    }
                }
            }
        } catch (Throwable ignored) {}

        try (InputStream in = ParcoursMusicBrowserScreen.class.getResourceAsStream("/assets/velneza/sounds.json")) {
            if (in != null) {
                Reader reader = new InputStreamReader(in, StandardCharsets.UTF_8);
                JsonObject json = JsonParser.parseReader(reader).getAsJsonObject();
                for (String key : json.keySet()) {
                    String fullId = "velneza:" + key;
                    if (!ALL_AVAILABLE_SOUNDS.contains(fullId)) {
                        ALL_AVAILABLE_SOUNDS.add(fullId);
                    }
                }
            }
        } catch (Throwable ignored) {}

        // Complément via le registre
        updateFromRegistry();

        // Récupère et fusionne les sons du serveur en arrière-plan
        try {
            // Server IDs are added as given, without a prefix. They appear once the future
            // completes, and because the render pass refilters every frame, the page count picks
            // them up.
            VelneZaMod.getNpcRestClient().fetchSounds().thenAccept(list -> {
                if (list != null) {
                    for (JsonObject obj : list) {
                        if (obj.has("id") && !obj.get("id").isJsonNull()) {
                            String idStr = obj.get("id").getAsString();
                            if (!ALL_AVAILABLE_SOUNDS.contains(idStr)) {
                                ALL_AVAILABLE_SOUNDS.add(idStr);
                            }
                        }
                    }
                }
            }).exceptionally(e -> null);
        } catch (Throwable ignored) {}
    }

    private void updateFromRegistry() {
        try {
            for (class_2960 id : class_7923.field_41172.method_10235()) {
                String idStr = id.toString();
                String path = id.method_12832().toLowerCase();
                String namespace = id.method_12836().toLowerCase();

                // An ID qualifies if its namespace is one of the two mod namespaces, or if its
                // lowercased path contains any of the keywords. For example, a path "battle_wild"
                // in any namespace matches through "battle".
                if ("poketunes".equals(namespace) || "velneza".equals(namespace)
                        || path.contains("music") || path.contains("route") || path.contains("town")
                        || path.contains("city") || path.contains("theme") || path.contains("battle")) {
                    if (!ALL_AVAILABLE_SOUNDS.contains(idStr)) {
                        ALL_AVAILABLE_SOUNDS.add(idStr);
                    }
                }
            }
        } catch (Throwable ignored) {}
    }

    @Override
    protected void method_25426() {
        method_37067();
        loadAvailableSounds();

        int cx = this.field_22789 / 2;
        int cy = this.field_22790 / 2;
        boolean isEn = LanguageUtil.isEnglish();

        // The box is created once and reused across rebuilds, so typed text and its responder
        // persist; later passes only move it to the new center.
        if (searchBox == null) {
            searchBox = new class_342(this.field_22793, cx - 120, cy - 92, 240, 14, class_2561.method_43470("Search"));
            // Every edit goes back to page 0, stops the preview and rebuilds the rows for the new
            // filter.
            searchBox.method_1863(query -> {
                searchQuery = query;
                page = 0;
                stopPreviewSound();
                method_25426();
            });
        } else {
            searchBox.method_46421(cx - 120);
            searchBox.method_46419(cy - 92);
        }
        method_25429(searchBox);

        List<String> filtered = getFilteredSounds();
        int pageSize = 10;
        // With 23 matches, ceil(2.3) gives 3 pages. With 0 matches, max(1, 0) gives 1 page, so the
        // label never reads "/ 0".
        int maxPages = Math.max(1, (int) Math.ceil((double) filtered.size() / pageSize));
        // Clamps after the filter shrinks: on page 2 (third page) with 5 matches, maxPages is 1
        // and page becomes 0.
        if (page >= maxPages) page = maxPages - 1;
        if (page < 0) page = 0;

        method_37063(class_4185.method_46430(class_2561.method_43470("◀ " + (isEn ? "Prev" : "Préc.")), btn -> {
            if (page > 0) {
                stopPreviewSound();
                page--;
                method_25426();
            }
        }).method_46434(cx - 150, cy + 85, 48, 16).method_46431());

        method_37063(class_4185.method_46430(class_2561.method_43470((isEn ? "Next" : "Suiv.") + " ▶"), btn -> {
            // maxPages is captured when the button is built; every page change rebuilds, so the
            // bound stays current.
            if (page < maxPages - 1) {
                stopPreviewSound();
                page++;
                method_25426();
            }
        }).method_46434(cx + 102, cy + 85, 48, 16).method_46431());

        method_37063(class_4185.method_46430(class_2561.method_43470(isEn ? "§c✖ Close" : "§c✖ Fermer"), btn -> method_25419())
                .method_46434(cx - 40, cy + 85, 80, 16).method_46431());

        int startY = cy - 74;
        int startIndex = page * pageSize;

        for (int i = 0; i < pageSize; i++) {
            if (startIndex + i >= filtered.size()) break;
            String soundId = filtered.get(startIndex + i);
            // Rows are 15 px apart from cy - 74, so the tenth row sits at cy + 61, above the page
            // label at cy + 74.
            int itemY = startY + i * 15;

            // Captured per row at build time. The click handler rebuilds afterwards so the icons
            // swap between ▶ and ⏹.
            boolean isPreviewing = soundId.equals(previewingSoundId);

            method_37063(class_4185.method_46430(
                    class_2561.method_43470(isPreviewing ? "§c⏹" : "§a▶"),
                    btn -> {
                        if (isPreviewing) {
                            stopPreviewSound();
                        } else {
                            playPreviewSound(soundId);
                        }
                        method_25426();
                    }
            ).method_46434(cx - 150, itemY, 20, 13).method_46431());

            int btnW = isAddMode ? 22 : 46;
            String labelText = isAddMode ? "+" : (isEn ? "Select" : "Choisir");

            method_37063(class_4185.method_46430(
                    class_2561.method_43470(labelText),
                    btn -> {
                        // The preview stops before the callback runs. In single-pick mode,
                        // method_25419 then returns to the parent and its own stop call finds
                        // nothing left to stop.
                        stopPreviewSound();
                        if (onSelect != null) {
                            onSelect.accept(soundId);
                        }
                        if (!isAddMode) {
                            method_25419();
                        }
                    }
            ).method_46434(cx + 104, itemY, btnW, 13).method_46431());
        }
    }

    private List<String> getFilteredSounds() {
        List<String> list = new ArrayList<>();
        // The match is a case-insensitive substring test on the full ID including its namespace,
        // so typing "velneza:" keeps only that namespace. An empty or blank query keeps every
        // entry.
        String q = searchQuery == null ? "" : searchQuery.toLowerCase().trim();
        for (String s : ALL_AVAILABLE_SOUNDS) {
            if (!q.isEmpty() && !s.toLowerCase().contains(q)) continue;
            list.add(s);
        }
        return list;
    }

    private void playPreviewSound(String soundId) {
        // Only one preview runs at a time; any earlier one is stopped first.
        stopPreviewSound();
        if (soundId == null || soundId.trim().isEmpty()) return;

        try {
            // The ID is recorded before playing, so stopPreviewSound still calls
            // SoundManager.stopActions even when playById returns null.
            previewingSoundId = soundId;
            class_1113 inst = SoundManager.playById(soundId.trim(), 1.0f, "ONE_SHOT", 0.0f, 0.0f);
            if (inst != null) {
                previewInstance = inst;
            }
        } catch (Throwable t) {
            // If playback throws, both fields are cleared so the row shows ▶ again.
            previewingSoundId = null;
            previewInstance = null;
        }
    }

    private void stopPreviewSound() {
        // Stops in two ways: through SoundManager when any ID was recorded, and by passing the
        // recorded instance to the client's method_1483 object. Both fields end up null either
        // way.
        if (previewingSoundId != null) {
            try {
                SoundManager.stopActions();
            } catch (Throwable ignored) {}
        }
        if (previewInstance != null) {
            try {
                class_310 mc = class_310.method_1551();
                if (mc != null && mc.method_1483() != null) {
                    mc.method_1483().method_4870(previewInstance);
                }
            } catch (Throwable ignored) {}
            previewInstance = null;
        }
        previewingSoundId = null;
    }

    private String getShortTrackName(String s) {
        if (s == null) return "";
        // The prefixes are 10 and 8 characters long. Names over 28 characters become 25 characters plus
        // "...", 28 in total.
        if (s.startsWith("poketunes:")) s = s.substring(10);
        // The prefixes are checked one after another; IDs from other namespaces keep their prefix.
        if (s.startsWith("velneza:")) s = s.substring(8);
        // For example, "velneza:route_1" shortens to "route 1".
        s = s.replace('_', ' ');
        if (s.length() > 28) {
            s = s.substring(0, 25) + "...";
        }
        return s;
    }

    @Override
    public void method_25419() {
        stopPreviewSound();
        if (field_22787 != null) {
            // Shows the parent screen once the preview has stopped.
            field_22787.method_1507(parent);
        }
    }

    @Override
    public boolean method_25421() {
        return false;
    }

    @Override
    public void method_25420(class_332 ctx, int mouseX, int mouseY, float delta) {
        // Fond transparent
    }

    @Override
    public void method_25394(class_332 ctx, int mouseX, int mouseY, float delta) {
        method_25420(ctx, mouseX, mouseY, delta);

        int cx = this.field_22789 / 2;
        int cy = this.field_22790 / 2;
        boolean isEn = LanguageUtil.isEnglish();

        // The panel is 330 × 215 px around the center, with a 2 px accent strip along its top
        // edge.
        ctx.method_25294(cx - 165, cy - 105, cx + 165, cy + 110, 0xF010141D);
        ctx.method_25294(cx - 165, cy - 105, cx + 165, cy - 103, 0xFF00E676);

        ctx.method_27534(field_22793, class_2561.method_43470(isEn ? "§e§l🎵 MUSIC SELECTOR" : "§e§l🎵 SÉLECTEUR DE MUSIQUES"), cx, cy - 106, -1);

        if (searchBox != null) {
            searchBox.method_25394(ctx, mouseX, mouseY, delta);
        }

        List<String> filtered = getFilteredSounds();
        int pageSize = 10;
        int maxPages = Math.max(1, (int) Math.ceil((double) filtered.size() / pageSize));
        // The count and page total are computed from the current filter on every frame, not from
        // the values captured at the last rebuild.
        ctx.method_27534(field_22793, class_2561.method_43470("§7Page " + (page + 1) + " / " + maxPages + " (" + filtered.size() + " musiques)"), cx, cy + 74, -1);

        int startY = cy - 74;
        int startIndex = page * pageSize;

        for (int i = 0; i < pageSize; i++) {
            if (startIndex + i >= filtered.size()) break;
            String soundId = filtered.get(startIndex + i);
            String shortName = getShortTrackName(soundId);
            ctx.method_25303(field_22793, "§f" + shortName, cx - 124, startY + i * 15 + 2, -1);
        }

        // Widgets are drawn after the row labels. The search box is skipped because it was already
        // drawn above.
        for (class_364 element : this.method_25396()) {
            if (element instanceof class_4068 drawable) {
                if (element != searchBox) {
                    drawable.method_25394(ctx, mouseX, mouseY, delta);
                }
            }
        }
    }
}
