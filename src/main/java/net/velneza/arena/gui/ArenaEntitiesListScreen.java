/*
 * Lists the NPCs and world objects linked to one arena in a two-tab panel that can be searched and
 * scrolled, and sends row clicks to editing, deletion, relocation or a selection callback supplied
 * by the caller. Data arrives asynchronously: loadData fetches NPCs and then objects, keeps only
 * those associated with the arena and not staged as archived, and in structure edit mode overlays
 * draft markers before clearing the loading flag. Rendering rebuilds the filtered lists only when
 * the search text or the tab changes, tracked through lastQuery and lastTab. The click handler
 * repeats the render geometry (32-pixel row pitch, 28-pixel rows, right-aligned 16-pixel action
 * boxes) so that hit tests match what is drawn.
 */
package net.velneza.arena.gui;

import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.function.BiConsumer;
import java.util.function.Consumer;
import java.util.stream.Collectors;

import net.velneza.VelneZaMod;
import net.velneza.arena.ArenaDefinition;
import net.velneza.arena.StructureEditMode;
import net.velneza.arena.StructureTrainerNamePolicy;
import net.velneza.client.gui.LeagueUI;
import net.velneza.npc.NpcCache;
import net.velneza.npc.NpcData;
import net.velneza.npc.NpcPlacementUtil;
import net.velneza.npc.NpcRestClient;
import net.velneza.util.LanguageUtil;
import net.velneza.util.VelneZaDiagnostics;
import net.velneza.world.WorldObjectCache;
import net.velneza.world.WorldObjectData;
import net.velneza.world.WorldObjectRestClient;
import net.minecraft.class_1109;
import net.minecraft.class_2561;
import net.minecraft.class_332;
import net.minecraft.class_3417;
import net.minecraft.class_342;
import net.minecraft.class_3532;
import net.minecraft.class_437;

/**
 * Two-tab list screen showing the NPCs and world objects associated with an arena.
 * Features:
 * 1. Tabs: "PNJs" vs "Objets".
 * 2. Live text search/filter by name, ID, type or object ID.
 * 3. Row actions: edit, move to the player's position, delete.
 */
public class ArenaEntitiesListScreen extends class_437 {
    /**
     * Screen that method_25419 returns to, and that is drawn behind this one outside structure
     * edit mode.
     */
    private final class_437 parent;
    /**
     * Its association checks decide which fetched entities are listed; it is also passed on to the
     * editors and to the deletion flow.
     */
    private final ArenaDefinition arena;

    /**
     * Panel size and top-left corner are set in method_25426, and the render and click code both
     * derive every hit area from them.
     */
    private int guiW;
    private int guiH;
    private int x;
    private int y;

    private class_342 searchField;
    /**
     * scrollOffset is the value used for drawing and eases toward targetScrollOffset each frame.
     * Only the target is changed by the wheel and by tab clicks; its lower bound of 0 is applied
     * in the wheel handler and its upper bound in render.
     */
    private float scrollOffset = 0f;
    private float targetScrollOffset = 0f;

    /**
     * While loading is true or errorMsg is set, the list is not drawn and row clicks are ignored.
     */
    private boolean loading = true;
    private String errorMsg = null;

    /**
     * Unfiltered lists that loadData and mergeDraftEntities replace as a whole;
     * updateFilteredLists reads them.
     */
    private List<NpcData> npcsList = new ArrayList<>();
    private List<WorldObjectData> objectsList = new ArrayList<>();

    // Tab index: 0 = PNJs, 1 = World Objects
    private int activeTab = 0;

    /**
     * Refilled in place; each recompute refreshes only the list for the active tab, and switching
     * tabs forces a recompute because lastTab no longer matches.
     */
    private final List<NpcData> filteredNpcs = new ArrayList<>();
    private final List<WorldObjectData> filteredObjects = new ArrayList<>();
    /**
     * Cache key for the filtered lists. Setting lastQuery to null makes the next render refilter,
     * which is how every data change invalidates the cache, and lastTab starting at -1 means the
     * first call can never match.
     */
    private String lastQuery = null;
    private int lastTab = -1;

    // Selection callbacks
    private Consumer<String> onSelectCallback = null;
    /**
     * Each constructor sets at most one of the two callbacks. The position callback receives the
     * entity id plus a {x, y, z} array.
     */
    private BiConsumer<String, double[]> onPositionSelectCallback = null;

    /**
     * Plain list mode: tab 0, no callbacks, and a row click opens the editor.
     */
    public ArenaEntitiesListScreen(class_437 parent, ArenaDefinition arena) {
        super(class_2561.method_43470("Gestion des Entités et Artefacts"));
        this.parent = parent;
        this.arena = arena;
    }

    // Constructor for selection mode
    public ArenaEntitiesListScreen(class_437 parent, ArenaDefinition arena, int initialTab, Consumer<String> onSelectCallback) {
        this(parent, arena);
        this.activeTab = initialTab;
        this.onSelectCallback = onSelectCallback;
    }

    // Constructor for position selection mode
    public ArenaEntitiesListScreen(class_437 parent, ArenaDefinition arena, int initialTab, BiConsumer<String, double[]> onPositionSelectCallback) {
        this(parent, arena);
        this.activeTab = initialTab;
        this.onPositionSelectCallback = onPositionSelectCallback;
    }

    @Override
    protected void method_25426() {
        // The panel is centred, so with a width of 854, x = (854 - 400) / 2 = 227. On a window
        // smaller than 400x245, x or y goes negative.
        this.guiW = 400;
        this.guiH = 245;
        this.x = (this.field_22789 - guiW) / 2;
        this.y = (this.field_22790 - guiH) / 2;

        // Registered only as a child and not as a drawable, so method_25394 draws it by hand;
        // input is capped at 64 characters.
        this.searchField = new class_342(this.field_22793, x + 15, y + 42, 130, 16, class_2561.method_43470("Rechercher..."));
        this.searchField.method_1880(64);
        this.method_25429(this.searchField);

        // Every run of this init method starts a fresh fetch and shows the loading state again.
        loadData();

        boolean isEn = LanguageUtil.isEnglish();
        // Back button in the title zone.
        this.method_37063(new ArenaModernButton(x + guiW - 90, y + 40, 75, 18, class_2561.method_43470(isEn ? "Back" : "Retour"), button -> {
            method_25419();
        }));
    }

    /**
     * The object fetch starts only after the NPC result has been applied, so a failed NPC fetch
     * means objects are never requested. Each result is handed to field_22787.execute so the list
     * fields change on that executor and not on the future's thread. If field_22787 is null, the
     * result is dropped and loading stays true.
     */
    private void loadData() {
        this.loading = true;
        this.errorMsg = null;

        NpcRestClient npcClient = VelneZaMod.getNpcRestClient();
        WorldObjectRestClient woClient = VelneZaMod.getWorldObjectRestClient();

        // Shows an error instead of leaving the loading text up forever.
        if (npcClient == null || woClient == null) {
            this.errorMsg = "Clients REST non initialisés.";
            this.loading = false;
            return;
        }

        // Fetch NPCs
        npcClient.fetchAllNpcs().thenAccept(npcs -> {
            if (this.field_22787 != null) {
            this.field_22787.execute(() -> {
                // Rows need a non-null id because filtering and row labels call methods on it.
                this.npcsList = npcs.stream()
                        .filter(n -> n.id != null && arena.isNpcAssociated(n))
                        .filter(n -> !StructureEditMode.isStagedArchived(StructureEditMode.Kind.NPC, n.id))
                        .collect(Collectors.toList());
                this.lastQuery = null;

                // Fetch Objects
                woClient.fetchAllObjects().thenAccept(objects -> {
                    if (this.field_22787 != null) {
                    this.field_22787.execute(() -> {
                        this.objectsList = objects.stream()
                                .filter(arena::isWorldObjectAssociated)
                                .filter(object -> !StructureEditMode.isStagedArchived(StructureEditMode.Kind.WORLD_OBJECT,
                                        object.id))
                                .collect(Collectors.toList());
                        // Drafts are merged before loading is cleared, so the first list that is
                        // drawn already includes them.
                        mergeDraftEntities();
                        this.lastQuery = null;
                        this.loading = false;
                    });
                    }
                }).exceptionally(e -> {
                    if (this.field_22787 != null) {
                    this.field_22787.execute(() -> {
                        this.errorMsg = e.getMessage();
                        this.loading = false;
                    });
                    }
                    return null;
                });
            });
            }
        }).exceptionally(e -> {
            if (this.field_22787 != null) {
            this.field_22787.execute(() -> {
                this.errorMsg = e.getMessage();
                this.loading = false;
            });
            }
            return null;
        });
    }

    /**
     * Keys both lists by lowercased id in a LinkedHashMap. A draft marker whose id matches a
     * fetched entry regardless of case replaces that entry and keeps its place, and new ids are
     * appended. For example, a fetched "Trainer_1" and a draft "trainer_1" give one row, in the
     * fetched position, carrying the draft data. Does nothing outside structure edit mode.
     */
    private void mergeDraftEntities() {
        if (!StructureEditMode.isActive()) {
            return;
        }

        LinkedHashMap<String, NpcData> npcs = new LinkedHashMap<>();
        for (NpcData value : npcsList) {
            if (value.id != null) {
                npcs.put(value.id.toLowerCase(Locale.ROOT), value);
            }
        }
        LinkedHashMap<String, WorldObjectData> objects = new LinkedHashMap<>();
        for (WorldObjectData value : objectsList) {
            if (value.id != null) {
                objects.put(value.id.toLowerCase(Locale.ROOT), value);
            }
        }

        for (StructureEditMode.Marker marker : StructureEditMode.draftMarkers()) {
            try {
                // deepCopy keeps the id property added below out of the marker's own JSON.
                JsonObject raw = marker.data.deepCopy();
                if (marker.kind == StructureEditMode.Kind.NPC) {
                    raw.addProperty("id", marker.id);
                    NpcData value = NpcData.fromJson(raw);
                    if (!StructureEditMode.isStagedArchived(marker.kind, marker.id)) {
                        npcs.put(marker.id.toLowerCase(Locale.ROOT), value);
                    }
                } else if (marker.kind == StructureEditMode.Kind.WORLD_OBJECT) {
                    raw.addProperty("id", marker.id);
                    WorldObjectData value = WorldObjectData.fromJson(raw);
                    if (!StructureEditMode.isStagedArchived(marker.kind, marker.id)) {
                        objects.put(marker.id.toLowerCase(Locale.ROOT), value);
                    }
                }
            } catch (RuntimeException error) {
                VelneZaDiagnostics.debug("[Structure] Draft entity list entry ignored: {}", error.getMessage());
            }
        }
        // Rebuilt lists replace the fields; callers must reset lastQuery afterwards, as loadData
        // does.
        this.npcsList = new ArrayList<>(npcs.values());
        this.objectsList = new ArrayList<>(objects.values());
    }

    @Override
    public boolean method_25401(double mouseX, double mouseY, double horizontalAmount, double verticalAmount) {
        // Each unit of vertical scroll moves the target 20 pixels: a target of 10 scrolled by +1
        // becomes max(0, 10 - 20) = 0. Always reports the event as handled.
        this.targetScrollOffset = Math.max(0f, this.targetScrollOffset - (float)verticalAmount * 20f);
        return true;
    }

    private void updateFilteredLists() {
        // The query is lowercased and trimmed, and an empty query matches every entry because
        // contains("") is true.
        String query = this.searchField != null ? this.searchField.method_1882().toLowerCase().trim() : "";
        int tab = this.activeTab;

        // Skips the rebuild when neither the query nor the tab changed since the last pass.
        if (this.lastQuery != null && this.lastQuery.equals(query) && this.lastTab == tab) {
            return;
        }

        this.lastQuery = query;
        this.lastTab = tab;

        if (tab == 0) { // PNJs
            filteredNpcs.clear();
            for (NpcData n : npcsList) {
                // Entries without an id are never shown, even with an empty query.
                if (n.id == null) continue;
                String idLower = n.id.toLowerCase();
                String nameLower = n.name != null ? n.name.toLowerCase() : "";
                String dispLower = n.displayName != null ? n.displayName.toLowerCase() : "";
                // Substring match on id, name or display name; a missing name counts as "", so it
                // matches only the empty query.
                if (idLower.contains(query) || nameLower.contains(query) || dispLower.contains(query)) {
                    filteredNpcs.add(n);
                }
            }
        } else { // Objets
            filteredObjects.clear();
            for (WorldObjectData o : objectsList) {
                if (o.id == null) continue;
                String idLower = o.id.toLowerCase();
                String nameLower = o.name != null ? o.name.toLowerCase() : "";
                String objIdLower = o.objectId != null ? o.objectId.toLowerCase() : "";
                String typeLower = o.type != null ? o.type.toLowerCase() : "";
                // Objects also match on objectId and type.
                if (idLower.contains(query) || nameLower.contains(query) || objIdLower.contains(query) || typeLower.contains(query)) {
                    filteredObjects.add(o);
                }
            }
        }
    }

    @Override
    public void method_25394(class_332 ctx, int mx, int my, float delta) {
        // Outside structure edit mode the parent stays visible under a darker overlay; otherwise
        // only a more opaque fill is drawn.
        if (this.parent != null && !StructureEditMode.isActive()) {
            // Draw the parent screen behind, with the mouse placed off-screen.
            this.parent.method_25394(ctx, -1000, -1000, delta);
            ctx.method_51452();
            ctx.method_25294(0, 0, this.field_22789, this.field_22790, 0xD0000000);
            ctx.method_51452();
        } else {
            ctx.method_25294(0, 0, this.field_22789, this.field_22790, 0xE0000000);
        }

        // Moves 20% of the remaining distance each frame: with a target of 100, the offset goes 0
        // → 20 → 36 → 48.8, and it snaps to the target once within 0.1.
        this.scrollOffset = class_3532.method_16439(0.2F, this.scrollOffset, this.targetScrollOffset);

        if (Math.abs(this.scrollOffset - this.targetScrollOffset) < 0.1f) {
            this.scrollOffset = this.targetScrollOffset;
        }

        LeagueUI.panel(ctx, x, y, guiW, guiH, 1f);

        boolean isEn = LanguageUtil.isEnglish();
        // The selection title appears only when onSelectCallback is set; position-selection mode
        // shows the normal title.
        String titleText = onSelectCallback != null ? 
                (isEn ? "SELECT ENTITY / ARTIFACT" : "SÉLECTIONNER ENTITÉ / ARTEFACT") : 
                (isEn ? "GYM ENTITIES & OBJECTS" : "ENTITÉS & ARTEFACTS DE L'ARÈNE");
        ctx.method_25300(this.field_22793, "§b§l" + titleText, x + guiW / 2, y + 12, 0xFFFFFFFF);

        // divider
        LeagueUI.divider(ctx, x + 10, y + 30, guiW - 20, 1f);

        // Draw tabs
        drawTabButton(ctx, "👤 PNJs", x + 155, y + 40, 60, 18, activeTab == 0, mx, my);
        drawTabButton(ctx, "📦 Objets", x + 220, y + 40, 70, 18, activeTab == 1, mx, my);

        // Render search
        searchField.method_25394(ctx, mx, my, delta);

        // List area
        int listY = y + 70;
        int listH = guiH - 80;
        int listW = guiW - 30;

        // Calls super before returning so the Back button is still drawn and usable.
        if (loading) {
            ctx.method_25300(this.field_22793, isEn ? "Loading..." : "Chargement...", x + guiW / 2, listY + listH / 2 - 4, 0xFFFFFFFF);
            super.method_25394(ctx, mx, my, delta);
            return;
        }

        if (errorMsg != null) {
            ctx.method_25300(this.field_22793, "§cErreur: " + errorMsg, x + guiW / 2, listY + listH / 2 - 4, 0xFFFFFFFF);
            super.method_25394(ctx, mx, my, delta);
            return;
        }

        updateFilteredLists();

        if (activeTab == 0) { // PNJs Tab
            // Clamps the target against the content height: 8 rows give 256 pixels, and 256 - 165
            // = 91 is the largest offset, while 5 or fewer rows give 0.
            int totalHeight = filteredNpcs.size() * 32;
            float maxScroll = Math.max(0, totalHeight - listH);
            if (this.targetScrollOffset > maxScroll) this.targetScrollOffset = maxScroll;

            // Clips drawing to the list rectangle until method_44380, so rows scrolled past its
            // edges are cut off.
            ctx.method_44379(x + 15, listY, x + 15 + listW, listY + listH);

            int offset = 0;
            for (NpcData npc : filteredNpcs) {
                // The row top moves up as the scroll grows; rows outside the clip are still laid
                // out but not visible.
                int itemY = listY + offset - (int)this.scrollOffset;

                boolean hovered = mx >= x + 15 && mx <= x + 15 + listW && my >= itemY && my <= itemY + 28;
                LeagueUI.listRow(ctx, x + 15, itemY, listW, 28, hovered, 1f);

                ctx.method_51433(this.field_22793, "§f" + StructureTrainerNamePolicy.displayLabel(npc) + " §7(" + npc.id + ")", x + 20, itemY + 4, 0xFFFFFFFF, false);
                
                // Get contextual role/type
                String roleLabel = "PNJ";
                // The first matching substring wins, so an id containing both "trainer" and
                // "master" is labelled Trainer.
                if (npc.id.contains("receptionist")) roleLabel = isEn ? "Receptionist" : "Réceptionniste";
                else if (npc.id.contains("trainer")) roleLabel = isEn ? "Trainer" : "Dresseur";
                else if (npc.id.contains("master")) roleLabel = isEn ? "Gym Master" : "Maître";
                else if (npc.id.contains("custom")) roleLabel = "Custom";

                // Keeps the text after the last colon; with no colon, lastIndexOf gives -1 and the
                // whole string is kept, and a missing dimension shows as empty.
                String dim = npc.dimension != null ? npc.dimension : "";
                String subInfo = "§b" + roleLabel + " §8| §7" + dim.substring(dim.lastIndexOf(":") + 1) +
                        " : " + Math.round(npc.x) + ", " + Math.round(npc.y) + ", " + Math.round(npc.z);
                ctx.method_51433(this.field_22793, subInfo, x + 20, itemY + 15, 0xFFFFFFFF, false);

                // Action: Modify
                drawRowAction(ctx, "✏", x + listW - 20, itemY + 6, 16, 16, mx, my);

                // Action: Modify
                drawRowAction(ctx, "✏", x + listW - 20, itemY + 6, 16, 16, mx, my);

                // Action: Move To Me
                drawRowAction(ctx, "📍", x + listW - 40, itemY + 6, 16, 16, mx, my);

                // Action: Delete
                drawRowAction(ctx, "🗑", x + listW - 60, itemY + 6, 16, 16, mx, my);

                // A 32-pixel pitch for 28-pixel rows leaves a 4-pixel gap; the click loop uses the
                // same pitch.
                offset += 32;
            }

            ctx.method_44380();
        } else { // Objets Tab
            int totalHeight = filteredObjects.size() * 32;
            float maxScroll = Math.max(0, totalHeight - listH);
            if (this.targetScrollOffset > maxScroll) this.targetScrollOffset = maxScroll;

            ctx.method_44379(x + 15, listY, x + 15 + listW, listY + listH);

            int offset = 0;
            for (WorldObjectData obj : filteredObjects) {
                int itemY = listY + offset - (int)this.scrollOffset;

                boolean hovered = mx >= x + 15 && mx <= x + 15 + listW && my >= itemY && my <= itemY + 28;
                LeagueUI.listRow(ctx, x + 15, itemY, listW, 28, hovered, 1f);

                // Object rows are labelled by display name and objectId.
                ctx.method_51433(this.field_22793, "§f" + obj.displayName + " §7(" + obj.objectId + ")", x + 20, itemY + 4, 0xFFFFFFFF, false);
                
                String dim = obj.dimension != null ? obj.dimension : "";
                // An object row shows its type in upper case and also its interaction type.
                String typeUpper = obj.type != null ? obj.type.toUpperCase() : "";
                String subInfo = "§6" + typeUpper + " §8| §7" + dim.substring(dim.lastIndexOf(":") + 1) +
                        " : " + Math.round(obj.x) + ", " + Math.round(obj.y) + ", " + Math.round(obj.z) +
                        " §8| Interact: §b" + obj.interactionType;
                ctx.method_51433(this.field_22793, subInfo, x + 20, itemY + 15, 0xFFFFFFFF, false);

                // Action: Move To Me
                drawRowAction(ctx, "📍", x + listW - 40, itemY + 6, 16, 16, mx, my);

                // Action: Delete
                drawRowAction(ctx, "🗑", x + listW - 60, itemY + 6, 16, 16, mx, my);

                offset += 32;
            }

            ctx.method_44380();
        }

        super.method_25394(ctx, mx, my, delta);
    }

    /**
     * Highlighted when active or hovered; text is centred vertically by (ah - 8) / 2, which is 5
     * pixels for an 18-pixel button.
     */
    private void drawTabButton(class_332 ctx, String text, int ax, int ay, int aw, int ah, boolean active, int mx, int my) {
        boolean hovered = mx >= ax && mx <= ax + aw && my >= ay && my <= ay + ah;
        LeagueUI.listRow(ctx, ax, ay, aw, ah, active || hovered, 1f);
        ctx.method_25300(this.field_22793, text, ax + aw / 2, ay + (ah - 8) / 2, active ? 0xFFFFFFFF : 0xFFCCCCCC);
    }

    /**
     * Same row style at 0.7 instead of 1, with the icon centred in the box.
     */
    private void drawRowAction(class_332 ctx, String icon, int ax, int ay, int aw, int ah, int mx, int my) {
        boolean hovered = mx >= ax && mx <= ax + aw && my >= ay && my <= ay + ah;
        LeagueUI.listRow(ctx, ax, ay, aw, ah, hovered, 0.7f);
        ctx.method_25300(this.field_22793, icon, ax + aw / 2, ay + (ah - 8) / 2, 0xFFFFFFFF);
    }

    @Override
    public boolean method_25402(double mx, double my, int button) {
        // The search field gets the click first and takes focus when it handles it.
        if (searchField.method_25402(mx, my, button)) {
            this.method_25395(searchField);
            return true;
        }

        // 1. Check tabs
        if (mx >= x + 155 && mx <= x + 155 + 60 && my >= y + 40 && my <= y + 40 + 18) {
            this.activeTab = 0;
            this.targetScrollOffset = 0;
            playClickSound();
            return true;
        }
        if (mx >= x + 220 && mx <= x + 220 + 70 && my >= y + 40 && my <= y + 40 + 18) {
            this.activeTab = 1;
            this.targetScrollOffset = 0;
            playClickSound();
            return true;
        }

        // 2. Check row interactions
        int listY = y + 70;
        int listH = guiH - 80;
        int listW = guiW - 30;

        // Row clicks count only while a list is shown and the pointer is inside the clipped list
        // rectangle, so rows scrolled out of view cannot be hit.
        if (!loading && errorMsg == null && mx >= x + 15 && mx <= x + 15 + listW && my >= listY && my <= listY + listH) {
            // ax is the right reference edge; the boxes at ax - 60, ax - 40 and ax - 20 match the
            // drawn icon positions.
            int ax = x + listW;
            if (activeTab == 0) { // PNJs Tab
                int offset = 0;
                for (NpcData npc : filteredNpcs) {
                    int itemY = listY + offset - (int)this.scrollOffset;
                        // A click in the 4-pixel gap between rows matches no row and falls through
                        // to super.
                        if (my >= itemY && my <= itemY + 28) {
                            // Action: Delete
                            if (mx >= ax - 60 && mx <= ax - 44 && my >= itemY + 6 && my <= itemY + 22) {
                                deleteNpcAction(npc);
                                return true;
                            }

                            // Action: Move To Me
                            if (mx >= ax - 40 && mx <= ax - 24 && my >= itemY + 6 && my <= itemY + 22) {
                                moveNpcToMe(npc);
                                return true;
                            }

                            // Action: Modify
                            if (mx >= ax - 20 && mx <= ax - 4 && my >= itemY + 6 && my <= itemY + 22) {
                                if (this.field_22787 != null) {
                                    // An id with the "tmp:" prefix is passed to the editor as a
                                    // draft flag.
                                    StructureComponentEditors.openNpc(this, arena, npc, npc.id != null && npc.id.startsWith("tmp:"));
                                }
                                playClickSound();
                                return true;
                            }

                        // Row general selection click
                        if (onPositionSelectCallback != null) {
                            onPositionSelectCallback.accept(npc.id, new double[]{npc.x, npc.y, npc.z});
                            // Closing returns to the parent screen after the callback has run.
                            this.method_25419(); // Close after picking
                            playClickSound();
                            return true;
                        } else if (onSelectCallback != null) {
                            onSelectCallback.accept(npc.id);
                            this.method_25419();
                            playClickSound();
                            return true;
                        } else if (onPositionSelectCallback == null) {
                            StructureComponentEditors.openNpc(this, arena, npc, npc.id != null && npc.id.startsWith("tmp:"));
                            playClickSound();
                            return true;
                        }
                    }
                    offset += 32;
                }
            } else { // Objets Tab
                int offset = 0;
                for (WorldObjectData obj : filteredObjects) {
                    int itemY = listY + offset - (int)this.scrollOffset;
                    if (my >= itemY && my <= itemY + 28) {
                        // Action: Delete
                        if (mx >= ax - 60 && mx <= ax - 44 && my >= itemY + 6 && my <= itemY + 22) {
                            deleteObjectAction(obj);
                            return true;
                        }

                        // Action: Move To Me
                        if (mx >= ax - 40 && mx <= ax - 24 && my >= itemY + 6 && my <= itemY + 22) {
                            moveObjectToMe(obj);
                            return true;
                        }

                        // Action: Modify
                        if (mx >= ax - 20 && mx <= ax - 4 && my >= itemY + 6 && my <= itemY + 22) {
                            if (this.field_22787 != null) {
                                // Objects count as drafts when either id or objectId starts with
                                // "tmp:".
                                StructureComponentEditors.openWorldObject(this, arena, obj, obj.id != null && obj.id.startsWith("tmp:") || obj.objectId != null && obj.objectId.startsWith("tmp:"));
                            }
                            playClickSound();
                            return true;
                        }

                        // Row general selection click
                        if (onPositionSelectCallback != null) {
                            onPositionSelectCallback.accept(obj.id, new double[]{obj.x, obj.y, obj.z});
                            this.method_25419();
                            playClickSound();
                            return true;
                        } else if (onSelectCallback != null) {
                            onSelectCallback.accept(obj.id);
                            this.method_25419();
                            playClickSound();
                            return true;
                        } else if (onPositionSelectCallback == null) {
                            boolean draft = obj.id != null && obj.id.startsWith("tmp:")
                                    || obj.objectId != null && obj.objectId.startsWith("tmp:");
                            StructureComponentEditors.openWorldObject(this, arena, obj, draft);
                            playClickSound();
                            return true;
                        }
                    }
                    offset += 32;
                }
            }
        }

        // Clicks not handled above, such as on the Back button, go to the default handling.
        return super.method_25402(mx, my, button);
    }

    /**
     * Blocked in a read-only session. In edit mode the refresh removes the entry from the local
     * list by case-insensitive id and clears the filter cache; otherwise it reloads everything.
     * The request and the refresh go to StructureComponentDeletion.
     */
    private void deleteNpcAction(NpcData npc) {
        if (StructureEditMode.isReadOnly()) {
            readOnlyMessage();
            return;
        }
        Runnable refresh = StructureEditMode.isActive()
                ? () -> {
                    npcsList.removeIf(value -> value.id.equalsIgnoreCase(npc.id));
                    this.lastQuery = null;
                }
                : this::loadData;
        StructureComponentDeletion.requestNpc(this, arena, npc, refresh);
        playClickSound();
    }

    /**
     * In edit mode a move is only started through StructureEditMode. Otherwise the NpcData is set
     * in place to the player's dimension, position and view angles, sent to the server, cached,
     * and the list is reloaded.
     */
    private void moveNpcToMe(NpcData npc) {
        if (StructureEditMode.isActive()) {
            if (StructureEditMode.isReadOnly()) {
                readOnlyMessage();
                return;
            }
            StructureEditMode.beginMove(npc);
            return;
        }

        if (this.field_22787 != null && this.field_22787.field_1724 != null) {
            // Read from field_1687, while only field_1724 is checked for null in the condition
            // above.
            npc.dimension = this.field_22787.field_1687.method_27983().method_29177().toString();
            npc.x = this.field_22787.field_1724.method_23317();
            npc.y = this.field_22787.field_1724.method_23318();
            npc.z = this.field_22787.field_1724.method_23321();
            npc.yaw = NpcPlacementUtil.viewYaw(this.field_22787.field_1724);
            npc.pitch = NpcPlacementUtil.viewPitch(this.field_22787.field_1724);

            NpcRestClient clientRest = VelneZaMod.getNpcRestClient();
            if (clientRest != null) {
                // The request is not awaited; the cache and the reload follow at once.
                clientRest.updateNpcPosition(npc.id, npc.dimension, npc.x, npc.y, npc.z, npc.yaw, npc.pitch);
                NpcCache.put(npc);
                playClickSound();
                loadData();
            }
        }
    }

    private void deleteObjectAction(WorldObjectData obj) {
        if (StructureEditMode.isReadOnly()) {
            readOnlyMessage();
            return;
        }
        Runnable refresh = StructureEditMode.isActive()
                ? () -> {
                    objectsList.removeIf(value -> value.id.equalsIgnoreCase(obj.id));
                    this.lastQuery = null;
                }
                : this::loadData;
        StructureComponentDeletion.requestWorldObject(this, arena, obj, refresh);
        playClickSound();
    }

    /**
     * Same flow as moveNpcToMe, but only yaw is taken from the player and placement is sent
     * unchanged.
     */
    private void moveObjectToMe(WorldObjectData obj) {
        if (StructureEditMode.isActive()) {
            if (StructureEditMode.isReadOnly()) {
                readOnlyMessage();
                return;
            }
            StructureEditMode.beginMove(obj);
            return;
        }

        if (this.field_22787 != null && this.field_22787.field_1724 != null) {
            obj.dimension = this.field_22787.field_1687.method_27983().method_29177().toString();
            obj.x = this.field_22787.field_1724.method_23317();
            obj.y = this.field_22787.field_1724.method_23318();
            obj.z = this.field_22787.field_1724.method_23321();
            obj.yaw = NpcPlacementUtil.viewYaw(this.field_22787.field_1724);

            WorldObjectRestClient clientRest = VelneZaMod.getWorldObjectRestClient();
            if (clientRest != null) {
                clientRest.updatePosition(obj.id, obj.dimension, obj.x, obj.y, obj.z, obj.yaw, obj.placement);
                // Cached as a one-element list.
                WorldObjectCache.putAll(List.of(obj));
                playClickSound();
                loadData();
            }
        }
    }

    /**
     * Sent to the player only when both field_22787 and field_1724 are present; otherwise nothing
     * is shown.
     */
    private void readOnlyMessage() {
        if (this.field_22787 != null && this.field_22787.field_1724 != null) {
            this.field_22787.field_1724.method_7353(class_2561.method_43470(
                    "§e[Structure] Session ouverte en lecture seule."), false);
        }
    }

    @Override
    public boolean method_25404(int keyCode, int scanCode, int modifiers) {
        // Keys go to the search field first, so typing filters the list.
        if (searchField.method_25404(keyCode, scanCode, modifiers)) {
            return true;
        }
        return super.method_25404(keyCode, scanCode, modifiers);
    }

    @Override
    public boolean method_25400(char chr, int modifiers) {
        // Typed characters also go to the search field first.
        if (searchField.method_25400(chr, modifiers)) {
            return true;
        }
        return super.method_25400(chr, modifiers);
    }

    /**
     * Plays only when field_22787 is present.
     */
    private void playClickSound() {
        if (this.field_22787 != null) {
            this.field_22787.method_1483().method_4873(
                    class_1109.method_47978(class_3417.field_15015, 1.0f)
            );
        }
    }

    /**
     * Returns to the parent instead of closing to the game; when field_22787 is null, nothing
     * happens.
     */
    @Override
    public void method_25419() {
        if (this.field_22787 != null) {
            this.field_22787.method_1507(this.parent);
        }
    }

    @Override
    public boolean method_25421() {
        return false;
    }

    /**
     * Left empty because method_25394 draws its own backdrop.
     */
    @Override
    public void method_25420(class_332 ctx, int mouseX, int mouseY, float delta) {
    }
}
