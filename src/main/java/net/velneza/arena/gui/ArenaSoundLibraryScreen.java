/*
 * Shows a paged, searchable grid of sound ids split into five tabs, lets the user preview entries,
 * and hands the chosen id to onSelect before going back to the parent screen. method_25426 builds
 * the widgets and calls loadSounds once. loadSounds fills allSounds from a fixed list, the
 * "minecraft" entries of class_7923.field_41172 and an asynchronous fetchSounds call. filterSounds
 * then narrows allSounds into filteredSounds by active tab and query. method_25394 and
 * method_25402 each recompute the same tab and grid geometry, so a layout change must be made in
 * both. On the Discs tab, associateDisc and retrieveDisc call the arena API, edit
 * arena.associatedDiscs, save the arena and reload the list.
 */
package net.velneza.arena.gui;

import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.function.Consumer;
import java.util.stream.Collectors;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.velneza.VelneZaMod;
import net.velneza.arena.ArenaDefinition;
import net.velneza.backpack.BackpackCategory;
import net.velneza.backpack.BackpackDataManager;
import net.velneza.backpack.BackpackEntry;
import net.velneza.client.gui.AdminSelectionScreen;
import net.velneza.client.phone.rendering.ModernRenderer;
import net.velneza.items.ItemBackendClient;
import net.velneza.util.LanguageUtil;
import net.minecraft.class_1109;
import net.minecraft.class_1792;
import net.minecraft.class_1799;
import net.minecraft.class_1802;
import net.minecraft.class_2561;
import net.minecraft.class_2960;
import net.minecraft.class_310;
import net.minecraft.class_332;
import net.minecraft.class_3417;
import net.minecraft.class_342;
import net.minecraft.class_4185;
import net.minecraft.class_437;
import net.minecraft.class_7923;

@Environment(EnvType.CLIENT)
public class ArenaSoundLibraryScreen extends class_437 {
    /**
     * Screen restored by Select, Back and method_25419.
     */
    private final class_437 parent;
    /**
     * May be null: API sounds then never reach Combat or Ambience, the permit warning is not
     * drawn, and the disc popup returns at once.
     */
    private final ArenaDefinition arena;
    /**
     * Receives only selectedSound.id, and only from the Select button.
     */
    private final Consumer<String> onSelect;

    /**
     * Panel size and top-left corner, recomputed on every method_25426 call; render and click code
     * both offset everything from x and y.
     */
    private int guiW, guiH, x, y;
    private class_342 searchField;
    private String searchQuery = "";
    private int currentPage = 0;

    private static final int ITEMS_PER_ROW = 4;
    private static final int ROWS_PER_PAGE = 4;
    /**
     * Page p covers filteredSounds indices p*16 up to min(p*16+16, size)-1.
     */
    private static final int ITEMS_PER_PAGE = ITEMS_PER_ROW * ROWS_PER_PAGE; // 16

    /**
     * One grid entry: id is what gets played and passed to onSelect, and category must equal one
     * of the five tab keys exactly (case-sensitive) or the entry is never listed.
     */
    public static class SoundItem {
        public final String id;
        public final String name;
        public final String category;
        public final String mcItemId;

        public SoundItem(String id, String name, String category, String mcItemId) {
            this.id = id;
            this.name = name;
            this.category = category;
            this.mcItemId = mcItemId;
        }
    }

    /**
     * Kept across re-initialisation because method_25426 only reloads when it is empty; the fetch
     * callback appends to it after loadSounds returns.
     */
    private final List<SoundItem> allSounds = new ArrayList<>();
    /**
     * Rebuilt wholesale by filterSounds; render and click handling index into it by page.
     */
    private final List<SoundItem> filteredSounds = new ArrayList<>();

    /**
     * Holds the tab key, not the French label shown on the tab.
     */
    private String activeCategory = "Default";
    /**
     * Cleared on tab change but not by filtering, so a selection can stay active while a search
     * hides its cell.
     */
    private SoundItem selectedSound = null;
    /**
     * Null means no tracked preview, which lets stopPreview skip stopActions.
     */
    private String currentlyPlayingId = null;

    private class_4185 selectBtn;
    private class_4185 prevPageBtn;
    private class_4185 nextPageBtn;
    private class_4185 addDiscBtn;

    /**
     * Tab hit boxes in render and click use x+15, width TAB_W-10 = 80, height TAB_H, and a
     * vertical stride of 26.
     */
    private static final int TAB_W = 90;
    private static final int TAB_H = 22;

    /**
     * Only stores its arguments; widgets are created in method_25426.
     */
    public ArenaSoundLibraryScreen(class_437 parent, ArenaDefinition arena, Consumer<String> onSelect) {
        super(class_2561.method_43470("Bibliothèque de Sons"));
        this.parent = parent;
        this.arena = arena;
        this.onSelect = onSelect;
    }

    @Override
    protected void method_25426() {
        guiW = 440;
        guiH = 265;
        // Centres the panel, e.g. field_22789 = 854 gives x = (854-440)/2 = 207.
        x = (this.field_22789 - guiW) / 2;
        y = (this.field_22790 - guiH) / 2;

        boolean isEn = LanguageUtil.isEnglish();

        // Recherche
        searchField = new class_342(this.field_22793, x + 115, y + 36, 170, 16, class_2561.method_43470("Rechercher..."));
        searchField.method_1880(64);
        // Each text change resets to page 0 before refiltering, so the page shown never lies past
        // the new results.
        searchField.method_1863(query -> {
            this.searchQuery = query;
            this.currentPage = 0;
            filterSounds();
        });
        // Registered with method_25429 rather than method_37063, so method_25394 draws it
        // explicitly and mouse, key and char events are forwarded to it by hand.
        this.method_25429(searchField);

        // Bouton Sélectionner
        this.selectBtn = this.method_37063(class_4185.method_46430(class_2561.method_43470(isEn ? "Select" : "Sélectionner"), btn -> {
            // Without a selection the button does nothing; the preview is stopped before leaving
            // so it does not keep playing after the screen changes.
            if (selectedSound != null) {
                onSelect.accept(selectedSound.id);
                stopPreview();
                if (this.field_22787 != null) this.field_22787.method_1507(parent);
            }
        }).method_46434(x + 115, y + guiH - 30, 120, 20).method_46431());
        // Set true only when a grid cell is picked in method_25402 and false again on every tab
        // change.
        this.selectBtn.field_22763 = false;

        // Bouton Associer Disque
        this.addDiscBtn = this.method_37063(class_4185.method_46430(class_2561.method_43470(isEn ? "+ Add Disc" : "+ Associer Disque"), btn -> {
            openDiscAssociationPopup();
        }).method_46434(x + 115, y + guiH - 30, 120, 20).method_46431());
        this.addDiscBtn.field_22764 = false; // Masqué par défaut

        // Bouton Retour
        this.method_37063(class_4185.method_46430(class_2561.method_43470(isEn ? "Back" : "Retour"), btn -> {
            stopPreview();
            if (this.field_22787 != null) this.field_22787.method_1507(parent);
        }).method_46434(x + guiW - 90, y + guiH - 30, 80, 20).method_46431());

        // Navigation Pages
        this.prevPageBtn = this.method_37063(class_4185.method_46430(class_2561.method_43470("<"), btn -> {
            // Bounds are also mirrored in updatePaginationButtons, which greys out whichever
            // direction cannot move.
            if (currentPage > 0) currentPage--;
            updatePaginationButtons();
        }).method_46434(x + guiW - 145, y + 34, 20, 18).method_46431());

        this.nextPageBtn = this.method_37063(class_4185.method_46430(class_2561.method_43470(">"), btn -> {
            // Advances only while the next page would start before the end, e.g. 17 results: page
            // 0 gives 16 < 17 so page 1; page 1 gives 32 < 17 false.
            if ((currentPage + 1) * ITEMS_PER_PAGE < filteredSounds.size()) currentPage++;
            updatePaginationButtons();
        }).method_46434(x + guiW - 120, y + 34, 20, 18).method_46431());

        // When the screen is initialised again, fetched items are kept and only refiltered,
        // avoiding another fetch.
        if (allSounds.isEmpty()) {
            loadSounds();
        } else {
            filterSounds();
        }
    }

    private void loadSounds() {
        // Needed because loadSounds runs again after a disc is associated or retrieved; without
        // the clear every entry would be listed twice.
        allSounds.clear();

        // 1. Sons par défaut (VelneZa)
        allSounds.add(new SoundItem("velneza:button_click", "Clic Bouton", "Default", "minecraft:stone_button"));
        allSounds.add(new SoundItem("velneza:casinosound", "Casino Son", "Default", "minecraft:gold_ingot"));
        allSounds.add(new SoundItem("velneza:pokemondoor", "Porte Pokémon", "Default", "minecraft:iron_door"));
        allSounds.add(new SoundItem("velneza:finditem_poke", "Objet Trouvé", "Default", "minecraft:chest"));
        allSounds.add(new SoundItem("velneza:lvlup_sound", "Level Up", "Default", "minecraft:experience_bottle"));
        allSounds.add(new SoundItem("velneza:arena_normal_ost", "OST Arène Normal", "Default", "minecraft:music_disc_mellohi"));
        allSounds.add(new SoundItem("velneza:arena_poison_ost", "OST Arène Poison", "Default", "minecraft:music_disc_chirp"));
        allSounds.add(new SoundItem("velneza:arena_vol_ost", "OST Arène Vol", "Default", "minecraft:music_disc_strad"));
        allSounds.add(new SoundItem("velneza:arena_sol_ost", "OST Arène Sol", "Default", "minecraft:music_disc_stal"));
        allSounds.add(new SoundItem("velneza:battledefautsound", "Combat Par Défaut", "Default", "minecraft:music_disc_otherside"));

        // 2. Sons de Minecraft
        for (class_2960 id : class_7923.field_41172.method_10235()) {
            if (id.method_12836().equals("minecraft")) {
                String path = id.method_12832(); // e.g. "block.note_block.pling"
                // Separators become spaces, e.g. "block.note_block.pling" gives "block note block
                // pling", then "Block Note Block Pling" after capitalisation.
                String cleanName = path.replace('.', ' ').replace('_', ' ');
                // Capitalisation basique
                cleanName = Arrays.stream(cleanName.split(" "))
                        .map(word -> word.isEmpty() ? "" : Character.toUpperCase(word.charAt(0)) + word.substring(1))
                        .collect(Collectors.joining(" "));

                // Mappage d'icones basique
                String mcItem = "minecraft:note_block";
                // Checked first, so a disc path never falls into the "block" branch; the suffix
                // after "music_disc" (10 characters) has dots and slashes turned into underscores
                // and is used only if the lookup differs from class_1802.field_8162, otherwise
                // mellohi.
                if (path.contains("music_disc")) {
                    String discSuffix = path.substring(path.indexOf("music_disc") + 10).replace(".", "_").replace("/", "_").trim();
                    if (!discSuffix.isEmpty() && class_7923.field_41178.method_10223(class_2960.method_60654("minecraft:music_disc_" + discSuffix)) != class_1802.field_8162) {
                        mcItem = "minecraft:music_disc_" + discSuffix;
                    } else {
                        mcItem = "minecraft:music_disc_mellohi";
                    }
                } else if (path.startsWith("entity.player")) {
                    mcItem = "minecraft:player_head";
                } else if (path.startsWith("block")) {
                    mcItem = "minecraft:stone";
                }

                allSounds.add(new SoundItem(id.toString(), cleanName, "Minecraft", mcItem));
            }
        }

        // Permit and associated template ids are captured before the asynchronous call, so the
        // callback works with the values from call time.
        boolean hasAudio = arena != null && arena.hasAudioPermit;
        List<String> associatedTemplates = new ArrayList<>();
        if (arena != null && arena.associatedDiscs != null) {
            for (ArenaDefinition.AssociatedDisc ad : arena.associatedDiscs) {
                associatedTemplates.add(ad.templateId);
            }
        }

        // fetchSounds completes later; allSounds is appended inside thenAccept, and filterSounds
        // is handed to class_310.method_1551().execute to run on the client thread.
        VelneZaMod.getNpcRestClient().fetchSounds().thenAccept(list -> {
            for (JsonObject obj : list) {
                // Missing or JSON-null fields fall back to "" for id and name and "Other" for
                // category.
                String id = obj.has("id") && !obj.get("id").isJsonNull() ? obj.get("id").getAsString() : "";
                String name = obj.has("name") && !obj.get("name").isJsonNull() ? obj.get("name").getAsString() : "";
                String category = obj.has("category") && !obj.get("category").isJsonNull() ? obj.get("category").getAsString() : "Other";

                // Ramener les catégories de l'API aux onglets filtrables
                String mappedCat = "Ambience";
                if ("Battle-Sound".equalsIgnoreCase(category) || "Battle-Chip".equalsIgnoreCase(category) || category.toLowerCase().contains("combat")) {
                    mappedCat = "Combat";
                }

                String mcItem = "minecraft:music_disc_mellohi";
                if (mappedCat.equals("Combat")) mcItem = "minecraft:music_disc_pigstep";

                SoundItem item = new SoundItem(id, name, mappedCat, mcItem);
                // Without the permit the entry is left out of its tab; an associated template
                // still gets its own "Discs" copy below, and with the permit it appears in both
                // tabs.
                if (hasAudio) {
                    allSounds.add(item);
                }

                if (associatedTemplates.contains(id)) {
                    allSounds.add(new SoundItem(id, name, "Discs", mcItem));
                }
            }

            // Charger les disques de l'arène si pas déjà dans "Discs"
            if (arena != null && arena.associatedDiscs != null) {
                for (ArenaDefinition.AssociatedDisc ad : arena.associatedDiscs) {
                    boolean alreadyAdded = allSounds.stream().anyMatch(s -> s.id.equals(ad.templateId) && s.category.equals("Discs"));
                    if (!alreadyAdded) {
                        allSounds.add(new SoundItem(ad.templateId, ad.name, "Discs", ad.mcItemId));
                    }
                }
            }

            class_310.method_1551().execute(this::filterSounds);
        }).exceptionally(e -> {
            class_310.method_1551().execute(this::filterSounds);
            return null;
        });
    }

    private void filterSounds() {
        filteredSounds.clear();
        // Lower-cased and trimmed once; an empty query keeps every entry of the active tab.
        String query = searchQuery.toLowerCase().trim();

        for (SoundItem s : allSounds) {
            // Catégorie
            if (!s.category.equals(activeCategory)) continue;

            // Recherche
            if (!query.isEmpty()) {
                // Substring match on name or id, e.g. "pling" matches id
                // "minecraft:block.note_block.pling" even when the name differs.
                if (!s.name.toLowerCase().contains(query) && !s.id.toLowerCase().contains(query)) {
                    continue;
                }
            }

            filteredSounds.add(s);
        }

        // Tri
        filteredSounds.sort(Comparator.comparing(s1 -> s1.name));
        // The result count changed, so both page arrows must be re-evaluated.
        updatePaginationButtons();
    }

    private void updatePaginationButtons() {
        // Null checks let this run before the arrows are created in method_25426.
        if (prevPageBtn != null) {
            prevPageBtn.field_22763 = currentPage > 0;
        }
        if (nextPageBtn != null) {
            nextPageBtn.field_22763 = (currentPage + 1) * ITEMS_PER_PAGE < filteredSounds.size();
        }
    }

    private void selectCategory(String category) {
        // Re-clicking the active tab keeps selection, page and preview as they are.
        if (activeCategory.equals(category)) return;
        // A preview from the previous tab is stopped, and selection and page are reset, because
        // the old cell is no longer on the grid.
        stopPreview();
        activeCategory = category;
        currentPage = 0;
        selectedSound = null;
        if (selectBtn != null) selectBtn.field_22763 = false;

        // Gérer la disponibilité des boutons
        if (addDiscBtn != null && selectBtn != null) {
            if ("Discs".equals(category)) {
                addDiscBtn.field_22764 = true;
                selectBtn.field_22764 = false;
            } else {
                addDiscBtn.field_22764 = false;
                selectBtn.field_22764 = true;
            }
        }

        filterSounds();
    }

    private void togglePreview(SoundItem sound) {
        // Clicking the playing sound stops it; clicking another stops the current one first, so
        // only one preview is ever tracked.
        if (sound.id.equals(currentlyPlayingId)) {
            stopPreview();
        } else {
            stopPreview();
            currentlyPlayingId = sound.id;
            net.velneza.sound.SoundManager.playById(sound.id, 1.0f, "ONE_SHOT", 0.0f, 0.0f);
        }
    }

    private void stopPreview() {
        // Does nothing when no preview is tracked, so stopActions is only called after
        // togglePreview started something.
        if (currentlyPlayingId != null) {
            net.velneza.sound.SoundManager.stopActions();
            currentlyPlayingId = null;
        }
    }

    private void openDiscAssociationPopup() {
        // Association needs an arena to attach the disc to.
        if (arena == null) return;

        // Charger les disques du sac
        BackpackDataManager.getInstance().loadForPlayer(ItemBackendClient.get().getPlayerUuid());
        List<BackpackEntry> discs = BackpackDataManager.getInstance().getByCategory(BackpackCategory.MUSIC_DISC);

        List<net.velneza.client.gui.LibrarySelectionScreen.SelectionItem> items = new ArrayList<>();
        for (BackpackEntry entry : discs) {
            // Locked entries are left out; each remaining one is offered with its template id in
            // the label.
            if (!entry.isLocked()) {
                items.add(new net.velneza.client.gui.LibrarySelectionScreen.SelectionItem(
                        entry.getId(),
                        entry.getName() + " (" + entry.getTemplateId() + ")",
                        "Template: " + entry.getTemplateId()
                ));
            }
        }

        // With no usable disc the player gets a chat message and no popup opens.
        if (items.isEmpty()) {
            if (this.field_22787 != null && this.field_22787.field_1724 != null) {
                this.field_22787.field_1724.method_7353(class_2561.method_43470("§c✕ Aucun disque disponible ou non utilisé dans votre sac."), false);
            }
            return;
        }

        if (this.field_22787 != null) {
            // The popup gets this screen as its parent; its callback receives an instance id that
            // associateDisc resolves against the same discs list captured here.
            this.field_22787.method_1507(new AdminSelectionScreen(this, "Associer un Disque", items, instanceId -> {
                associateDisc(instanceId, discs);
            }));
        }
    }

    private void associateDisc(String instanceId, List<BackpackEntry> discs) {
        BackpackEntry target = discs.stream().filter(d -> d.getId().equals(instanceId)).findFirst().orElse(null);
        // An id not found in the captured list does nothing.
        if (target == null) return;

        var mc = class_310.method_1551();
        if (mc.field_1724 != null) {
            mc.field_1724.method_7353(class_2561.method_43470("§e⌛ Association du disque..."), false);
        }

        // Two remote steps: associate first, then on success add the disc locally, save the whole
        // arena and reload; on failure only an error message is shown and arena is left unchanged.
        VelneZaMod.getArenaApiClient().associateDisc(arena.canonicalId(), instanceId).thenAccept(success -> {
            // Edits to arena.associatedDiscs run on the client thread via execute, the same thread
            // that reads the list while rendering.
            mc.execute(() -> {
                if (success) {
                    ArenaDefinition.AssociatedDisc ad = new ArenaDefinition.AssociatedDisc();
                    ad.instanceId = target.getId();
                    ad.templateId = target.getTemplateId();
                    ad.name = target.getName();
                    ad.mcItemId = target.getMcItemId();
                    // The new entry copies ids, name and icon from the backpack entry so the Discs
                    // tab and the fallback in loadSounds can show it before any fetch.
                    arena.associatedDiscs.add(ad);

                    // Propagation vers le backend
                    VelneZaMod.getArenaApiClient().saveArena(arena).thenAccept(saved -> {
                        mc.execute(() -> {
                            if (mc.field_1724 != null) {
                                mc.field_1724.method_7353(class_2561.method_43470("§a✓ Disque '" + target.getName() + "' associé avec succès !"), false);
                            }
                            // Rebuilds allSounds so the new disc appears under Discs.
                            loadSounds(); // Recharger
                        });
                    });
                } else {
                    if (mc.field_1724 != null) {
                        mc.field_1724.method_7353(class_2561.method_43470("§c✕ Erreur lors de l'association du disque."), false);
                    }
                }
            });
        });
    }

    private void retrieveDisc(ArenaDefinition.AssociatedDisc disc) {
        var mc = class_310.method_1551();
        if (mc.field_1724 != null) {
            mc.field_1724.method_7353(class_2561.method_43470("§e⌛ Récupération du disque..."), false);
        }

        // Mirrors associateDisc: retrieve remotely, then remove locally, save the arena and
        // reload.
        VelneZaMod.getArenaApiClient().retrieveDisc(arena.canonicalId(), disc.instanceId).thenAccept(success -> {
            mc.execute(() -> {
                if (success) {
                    // Removes every entry sharing the instance id, not just the clicked one.
                    arena.associatedDiscs.removeIf(d -> d.instanceId.equals(disc.instanceId));

                    // Propagation vers le backend
                    VelneZaMod.getArenaApiClient().saveArena(arena).thenAccept(saved -> {
                        mc.execute(() -> {
                            if (mc.field_1724 != null) {
                                mc.field_1724.method_7353(class_2561.method_43470("§a✓ Disque '" + disc.name + "' récupéré dans votre sac !"), false);
                            }
                            loadSounds(); // Recharger
                        });
                    });
                } else {
                    if (mc.field_1724 != null) {
                        mc.field_1724.method_7353(class_2561.method_43470("§c✕ Erreur lors de la récupération du disque."), false);
                    }
                }
            });
        });
    }

    private class_1799 getItemStackFromId(String mcItemId) {
        // Null or empty ids fall back to class_1802.field_8643.
        if (mcItemId == null || mcItemId.isEmpty()) return new class_1799(class_1802.field_8643);
        try {
            // method_60654 may throw on a malformed id; the catch routes that case to the same
            // fallback stack as an unknown item.
            class_2960 id = class_2960.method_60654(mcItemId);
            class_1792 item = class_7923.field_41178.method_10223(id);
            // Both null and class_1802.field_8162 are treated as no item.
            if (item != null && item != class_1802.field_8162) {
                return new class_1799(item);
            }
        } catch (Exception e) {
            // fallback
        }
        return new class_1799(class_1802.field_8643);
    }

    @Override
    public void method_25394(class_332 ctx, int mx, int my, float delta) {
        // Fond et bordure
        ModernRenderer.drawGlassRect(ctx, x, y, guiW, guiH, 12, 0xE00D0D12);
        ModernRenderer.drawRoundedRectWithBorder(ctx, x, y, guiW, guiH, 12, 0x00000000, 0x30FFFFFF, 1);

        // En-tête
        ModernRenderer.drawGlassRect(ctx, x, y, guiW, 28, 12, 0x502040FF);
        ctx.method_25300(this.field_22793, "§b🎵 Bibliothèque de Sons", x + guiW / 2, y + 9, 0xFFFFFFFF);
        ctx.method_25294(x + 10, y + 29, x + guiW - 10, y + 30, 0x20FFFFFF);

        // Dessiner les onglets à gauche
        ModernRenderer.drawGlassRect(ctx, x + 10, y + 36, TAB_W, guiH - 74, 8, 0x15FFFFFF);
        // Tab keys and labels are parallel arrays; their order must match the tabs array in
        // method_25402.
        String[] tabs = {"Default", "Combat", "Ambience", "Minecraft", "Discs"};
        String[] labels = {"Par défaut", "Combat", "Ambiance", "Minecraft", "Disques"};

        for (int i = 0; i < tabs.length; i++) {
            // Tab rows at y+42+i*26, e.g. i = 4 (Discs) spans y+146 to y+168.
            int ty = y + 42 + i * 26;
            boolean isSelected = activeCategory.equals(tabs[i]);
            boolean isHovered = mx >= x + 15 && mx < x + 15 + TAB_W - 10 && my >= ty && my < ty + TAB_H;

            int color = isSelected ? 0x603A7BD5 : (isHovered ? 0x30FFFFFF : 0);
            ModernRenderer.drawGlassRect(ctx, x + 15, ty, TAB_W - 10, TAB_H, 4, color);
            ModernRenderer.drawRoundedRectWithBorder(ctx, x + 15, ty, TAB_W - 10, TAB_H, 4,
                    0x00000000, isSelected ? 0xFF3A7BD5 : 0x15FFFFFF, 1);

            ctx.method_51433(this.field_22793, (isSelected ? "§b" : "§7") + labels[i], x + 22, ty + 7, 0xFFFFFFFF, false);
        }

        // Vérifier le permis audio
        boolean missingPermit = arena != null && !arena.hasAudioPermit;
        // Only with a known arena lacking the permit: Combat and Ambience replace grid and page
        // label with a warning, and method_25402 ignores grid clicks there too.
        if (missingPermit && ("Combat".equals(activeCategory) || "Ambience".equals(activeCategory))) {
            ctx.method_25300(this.field_22793, "§e⚠ Permis Audio requis pour ces catégories.", x + 265, y + 120, 0xFFFFFFFF);
            ctx.method_25300(this.field_22793, "§7Associez des disques ou assignez le permis.", x + 265, y + 140, 0xFFFFFFFF);
        } else {
            // Grille (4 x 4)
            int startX = x + 115;
            int startY = y + 58;
            int cellW = 74;
            int cellH = 34;
            // Cell 74x34 with gap 5: indexInPage 5 gives row 1, col 1, drawn at (x+115+79,
            // y+58+39).
            int gap = 5;

            int pageStartIndex = currentPage * ITEMS_PER_PAGE;
            // Clamped to the list size so a partial last page draws only its remaining cells.
            int pageEndIndex = Math.min(pageStartIndex + ITEMS_PER_PAGE, filteredSounds.size());

            for (int i = pageStartIndex; i < pageEndIndex; i++) {
                int indexInPage = i - pageStartIndex;
                int row = indexInPage / ITEMS_PER_ROW;
                int col = indexInPage % ITEMS_PER_ROW;

                int cellX = startX + col * (cellW + gap);
                int cellY = startY + row * (cellH + gap);

                SoundItem sound = filteredSounds.get(i);
                boolean isSelected = selectedSound != null && selectedSound.id.equals(sound.id);
                boolean isHovered = mx >= cellX && mx < cellX + cellW && my >= cellY && my < cellY + cellH;

                int cardColor = isSelected ? 0x403A7BD5 : (isHovered ? 0x30FFFFFF : 0x15FFFFFF);
                ModernRenderer.drawGlassRect(ctx, cellX, cellY, cellW, cellH, 4, cardColor);
                
                // Border priority: selected, then playing (green), then default.
                int borderColor = isSelected ? 0xFF3A7BD5 : (sound.id.equals(currentlyPlayingId) ? 0xFF55FF55 : 0x15FFFFFF);
                ModernRenderer.drawRoundedRectWithBorder(ctx, cellX, cellY, cellW, cellH, 4, 0, borderColor, isSelected ? 2 : 1);

                // Icône de l'item associé
                class_1799 stack = getItemStackFromId(sound.mcItemId);
                // Icons resolve on every frame through getItemStackFromId, so a bad mcItemId just
                // shows the fallback item.
                ctx.method_51427(stack, cellX + 4, cellY + 9);

                // Nom tronqué
                String displayName = this.field_22793.method_27523(sound.name, cellW - 28);
                ctx.method_51433(this.field_22793, (isSelected ? "§b" : (sound.id.equals(currentlyPlayingId) ? "§a" : "§f")) + displayName, cellX + 24, cellY + 6, 0xFFFFFFFF, false);
                
                // Indicateur lecture / arrêt
                if (sound.id.equals(currentlyPlayingId)) {
                    // Glyph at cellY+18, inside the play hit area that method_25402 tests at
                    // cellX+24..44 and cellY+16..30.
                    ctx.method_51433(this.field_22793, "§a■", cellX + 24, cellY + 18, 0xFFFFFFFF, false);
                } else {
                    ctx.method_51433(this.field_22793, "§8▶", cellX + 24, cellY + 18, 0xFFFFFFFF, false);
                }
            }

            // Pagination label
            int totalPages = (filteredSounds.size() + ITEMS_PER_PAGE - 1) / ITEMS_PER_PAGE;
            if (totalPages == 0) totalPages = 1;
            String pagingText = String.format("%d / %d", currentPage + 1, totalPages);
            ctx.method_51433(this.field_22793, "§7" + pagingText, x + guiW - 185, y + 39, 0xFFFFFFFF, false);
        }

        // Affichage spécial pour l'onglet "Discs"
        if ("Discs".equals(activeCategory)) {
            // Disc list starts at y+175, the same height as the grid's fourth row (y+58+3*39).
            int listY = y + 175;
            ctx.method_25294(x + 115, listY - 5, x + guiW - 15, listY - 4, 0x15FFFFFF); // séparateur fin

            ctx.method_51433(this.field_22793, "§7Disques associés à cette structure :", x + 115, listY, 0xFFFFFFFF, false);

            if (arena != null && arena.associatedDiscs != null && !arena.associatedDiscs.isEmpty()) {
                // At most two associated discs are listed, at listY+12 and listY+30; method_25402
                // uses the same cap and spacing.
                for (int i = 0; i < Math.min(arena.associatedDiscs.size(), 2); i++) {
                    ArenaDefinition.AssociatedDisc ad = arena.associatedDiscs.get(i);
                    int dy = listY + 12 + i * 18;

                    // Fond de la ligne étroit
                    ModernRenderer.drawGlassRect(ctx, x + 115, dy, guiW - 155, 15, 2, 0x10FFFFFF);

                    // Icone 16x16
                    class_1799 stack = getItemStackFromId(ad.mcItemId);
                    ctx.method_51427(stack, x + 117, dy - 1);

                    // Nom du disque tronqué
                    String cleanName = field_22793.method_27523(ad.name, 150);
                    ctx.method_51433(this.field_22793, "§f" + cleanName, x + 137, dy + 3, 0xFFFFFFFF, false);

                    // Bouton Récupérer (clic géré dans method_25402)
                    boolean hoverRetrieve = mx >= x + guiW - 200 && mx < x + guiW - 110 && my >= dy - 1 && my < dy + 15;
                    ctx.method_51433(this.field_22793, hoverRetrieve ? "§c[Récupérer]" : "§7[Récupérer]", x + guiW - 200, dy + 3, 0xFFFFFFFF, false);
                }
            } else {
                ctx.method_51433(this.field_22793, "§8Aucun disque associé.", x + 115, listY + 14, 0xFFFFFFFF, false);
            }
        } else if (selectedSound != null) {
            // Sélection Info Bar bas
            String cleanId = this.field_22793.method_27523(selectedSound.id, 140);
            ctx.method_51433(this.field_22793, "§7Sélection : §f" + selectedSound.name, x + 245, y + guiH - 28, 0xFFFFFFFF, false);
            ctx.method_51433(this.field_22793, "§8" + cleanId, x + 245, y + guiH - 18, 0xFFFFFFFF, false);
        }

        if (arena != null) {
            String permText = arena.hasAudioPermit ? "§aPermis Audio ✓" : "§cPermis Audio ✕";
            ctx.method_51433(this.field_22793, permText, x + guiW - 100, y + 10, 0xFFFFFFFF, false);
        }

        // Champ de recherche
        this.searchField.method_25394(ctx, mx, my, delta);

        // Called last so the buttons from method_37063 draw on top of the panel.
        super.method_25394(ctx, mx, my, delta);
    }

    @Override
    public void method_25420(class_332 ctx, int mouseX, int mouseY, float delta) {
        // no blur
    }

    @Override
    public boolean method_25402(double mx, double my, int button) {
        // Barre de recherche
        if (this.searchField.method_25402(mx, my, button)) {
            this.method_25395(this.searchField);
            return true;
        }

        // Onglets
        for (int i = 0; i < 5; i++) {
            int ty = y + 42 + i * 26;
            if (mx >= x + 15 && mx < x + 15 + TAB_W - 10 && my >= ty && my < ty + TAB_H) {
                String[] tabs = {"Default", "Combat", "Ambience", "Minecraft", "Discs"};
                selectCategory(tabs[i]);
                playClickSound();
                return true;
            }
        }

        boolean missingPermit = arena != null && !arena.hasAudioPermit;
        // Mirrors the warning condition in method_25394, so hidden cells cannot be selected or
        // previewed.
        if (missingPermit && ("Combat".equals(activeCategory) || "Ambience".equals(activeCategory))) {
            // No clicking grid
        } else {
            // Grille
            int startX = x + 115;
            int startY = y + 58;
            int cellW = 74;
            int cellH = 34;
            int gap = 5;

            int pageStartIndex = currentPage * ITEMS_PER_PAGE;
            int pageEndIndex = Math.min(pageStartIndex + ITEMS_PER_PAGE, filteredSounds.size());

            for (int i = pageStartIndex; i < pageEndIndex; i++) {
                int indexInPage = i - pageStartIndex;
                int row = indexInPage / ITEMS_PER_ROW;
                int col = indexInPage % ITEMS_PER_ROW;

                int cellX = startX + col * (cellW + gap);
                int cellY = startY + row * (cellH + gap);

                if (mx >= cellX && mx < cellX + cellW && my >= cellY && my < cellY + cellH) {
                    SoundItem sound = filteredSounds.get(i);

                    // Cliquer sur l'icône de lecture play
                    boolean onPlayIcon = mx >= cellX + 24 && mx < cellX + 44 && my >= cellY + 16 && my < cellY + 30;
                    if (onPlayIcon) {
                        togglePreview(sound);
                    } else {
                        selectedSound = sound;
                        // Enables Select only after a pick; selectCategory disables it again.
                        if (selectBtn != null) selectBtn.field_22763 = true;
                    }
                    playClickSound();
                    return true;
                }
            }
        }

        // Cliquer sur bouton Retrieve d'un disque associé
        if ("Discs".equals(activeCategory) && arena != null && arena.associatedDiscs != null) {
            int listY = y + 175;
            for (int i = 0; i < Math.min(arena.associatedDiscs.size(), 2); i++) {
                ArenaDefinition.AssociatedDisc ad = arena.associatedDiscs.get(i);
                int dy = listY + 12 + i * 18;
                // Same hit box as drawn in method_25394 for the first two discs only.
                boolean hoverRetrieve = mx >= x + guiW - 200 && mx < x + guiW - 110 && my >= dy - 1 && my < dy + 15;
                if (hoverRetrieve) {
                    retrieveDisc(ad);
                    playClickSound();
                    return true;
                }
            }
        }

        // Reached when no custom area matched, so the registered buttons get the click.
        return super.method_25402(mx, my, button);
    }

    @Override
    public boolean method_25404(int keyCode, int scanCode, int modifiers) {
        // The search field gets keys first; unhandled keys go to the superclass.
        if (this.searchField.method_25404(keyCode, scanCode, modifiers)) {
            return true;
        }
        return super.method_25404(keyCode, scanCode, modifiers);
    }

    @Override
    public boolean method_25400(char chr, int modifiers) {
        // Typed characters reach the field only through this forwarding, since it was added with
        // method_25429.
        if (this.searchField.method_25400(chr, modifiers)) {
            return true;
        }
        return super.method_25400(chr, modifiers);
    }

    private void playClickSound() {
        if (this.field_22787 != null) {
            this.field_22787.method_1483().method_4873(class_1109.method_47978(class_3417.field_15015, 1.0f));
        }
    }

    @Override
    public void method_25419() {
        stopPreview();
        if (this.field_22787 != null) this.field_22787.method_1507(parent);
    }

    @Override
    public boolean method_25421() {
        return false;
    }
}
