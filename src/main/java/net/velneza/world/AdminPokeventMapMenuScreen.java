/*
 * Shows a centred admin panel listing the world objects whose type is map_pokevent, fetched
 * asynchronously from the REST client and narrowed live by the search text. Rendering and click
 * handling each rebuild the same filtered list and use the same row geometry: 32 px slots, 28 px
 * boxes and four 16 px action squares at the right edge. Because of this, a click always resolves
 * to the row drawn under the cursor. Delete and move send a request, update WorldObjectCache and
 * then refetch the list, while create and edit hand off to AdminWorldObjectEditScreen.
 */
package net.velneza.world;

import java.util.ArrayList;
import java.util.List;

import net.velneza.VelneZaMod;
import net.velneza.client.phone.rendering.ModernRenderer;
import net.minecraft.class_1109;
import net.minecraft.class_2561;
import net.minecraft.class_332;
import net.minecraft.class_3417;
import net.minecraft.class_342;
import net.minecraft.class_3532;
import net.minecraft.class_4185;
import net.minecraft.class_437;

/**
 * Écran de gestion admin spécifique et dédié aux cartes Pokévent (map_pokevent).
 * Design flottant avec verre dépoli (Glassmorphism).
 * Permet à l'administrateur d'éditer, supprimer, se téléporter aux cartes ou les déplacer à sa position.
 */
public class AdminPokeventMapMenuScreen extends class_437 {

    /**
     * Panel size is fixed at 400x245, and x,y is its top-left corner, centred in field_22789 by
     * field_22790; for example, a width of 854 gives x = (854 - 400) / 2 = 227.
     */
    private int guiW, guiH, x, y;

    private class_342 searchField;

    /**
     * The drawn offset eases toward targetScrollOffset on every render. The target is clamped
     * below at 0 by the scroll handler and above at the list's maximum by the render pass.
     */
    private float scrollOffset = 0f;
    private float targetScrollOffset = 0f;

    /**
     * loading and errorMsg select which of the three list states the render and click handlers
     * use. objectsList holds only map_pokevent objects and is swapped wholesale when a fetch
     * completes.
     */
    private boolean loading = true;
    private String errorMsg = null;
    private List<WorldObjectData> objectsList = new ArrayList<>();

    public AdminPokeventMapMenuScreen() {
        super(class_2561.method_43470("Menu Cartes Pokévent Admin"));
    }

    @Override
    protected void method_25426() {
        guiW = 400;
        guiH = 245;
        x = (field_22789 - guiW) / 2;
        y = (field_22790 - guiH) / 2;

        // The search text is capped at 64 characters, and its contents drive the filter recomputed
        // in both render and click handling.
        searchField = new class_342(field_22793, x + 15, y + 42, 180, 16, class_2561.method_43470("Rechercher..."));
        searchField.method_1880(64);
        this.method_25429(searchField);

        // Every run of this layout method starts a fresh fetch, so resizing or returning from the
        // edit screen reloads the list.
        loadObjects();

        // Bouton Créer Carte
        this.method_37063(class_4185.method_46430(class_2561.method_43470("+ Créer Carte"), b -> {
            createNewMapObject();
        }).method_46434(x + 210, y + 40, 85, 18).method_46431());

        // Bouton Fermer
        this.method_37063(class_4185.method_46430(class_2561.method_43470("Fermer"), b -> {
            this.method_25419();
        }).method_46434(x + 305, y + 40, 80, 18).method_46431());
    }

    /**
     * Builds an unsaved object with id "0" and fixed defaults, including a 2x2 wall placement in
     * the overworld. The edit screen receives true here, whereas the row edit button passes false.
     */
    private void createNewMapObject() {
        if (field_22787 == null) return;
        WorldObjectData obj = new WorldObjectData("0");
        obj.type = "map_pokevent";
        obj.subType = "upload";
        obj.objectId = "map_pokevent";
        obj.name = "Nouvelle Carte Pokévent";
        obj.displayName = obj.name;
        obj.isActive = true;
        obj.placement = WorldObjectData.Placement.WALL;
        obj.dimension = "minecraft:overworld";
        obj.width = 2.0;
        obj.height = 2.0;
        obj.scale = 1.0;

        // Position and yaw come from the player only when one exists; otherwise the coordinates
        // keep the defaults WorldObjectData gives them.
        if (field_22787.field_1724 != null) {
            obj.x = field_22787.field_1724.method_23317();
            obj.y = field_22787.field_1724.method_23318();
            obj.z = field_22787.field_1724.method_23321();
            obj.yaw = field_22787.field_1724.method_36454();
        }

        field_22787.method_1507(new AdminWorldObjectEditScreen(this, obj, true));
    }

    /**
     * The fetch runs asynchronously, and both the success path and the failure path apply their
     * state through field_22787.execute, so the list fields are only changed on that executor. If
     * field_22787 is null when a result arrives, nothing is applied and loading stays true.
     */
    private void loadObjects() {
        loading = true;
        errorMsg = null;
        WorldObjectRestClient clientRest = VelneZaMod.getWorldObjectRestClient();
        if (clientRest != null) {
            clientRest.fetchAllObjects()
                    .thenAccept(list -> {
                        if (this.field_22787 != null) {
                            this.field_22787.execute(() -> {
                                List<WorldObjectData> filteredMaps = new ArrayList<>();
                                for (WorldObjectData o : list) {
                                    // The type match ignores case, so "MAP_POKEVENT" is also kept.
                                    if ("map_pokevent".equalsIgnoreCase(o.type)) {
                                        filteredMaps.add(o);
                                    }
                                }
                                this.objectsList = filteredMaps;
                                this.loading = false;
                            });
                        }
                    })
                    .exceptionally(e -> {
                        if (this.field_22787 != null) {
                            this.field_22787.execute(() -> {
                                // The exception's message is shown verbatim in the red error line
                                // drawn by the render pass.
                                this.errorMsg = e.getMessage();
                                this.loading = false;
                            });
                        }
                        return null;
                    });
        } else {
            // Without a REST client, the error state is set immediately rather than
            // asynchronously.
            errorMsg = "Client REST non initialisé.";
            loading = false;
        }
    }

    @Override
    public boolean method_25401(double mouseX, double mouseY, double horizontalAmount, double verticalAmount) {
        // Each wheel step moves the target 20 px; a verticalAmount of -1 scrolls down by 20. The
        // target never goes below 0, and the event is always reported as handled.
        targetScrollOffset = Math.max(0, targetScrollOffset - (float) verticalAmount * 20);
        return true;
    }

    @Override
    public void method_25394(class_332 ctx, int mx, int my, float delta) {
        // Scroll lerp
        scrollOffset = class_3532.method_16439(0.2f, scrollOffset, targetScrollOffset);
        if (Math.abs(scrollOffset - targetScrollOffset) < 0.1f) {
            scrollOffset = targetScrollOffset;
        }

        // Glassmorphism Background
        ModernRenderer.drawGlassRect(ctx, x, y, guiW, guiH, 12, 0xE00D0D12);
        ModernRenderer.drawRoundedRectWithBorder(ctx, x, y, guiW, guiH, 12, 0x00000000, 0x30FFFFFF, 1);

        // Header
        ctx.method_25300(field_22793, "§b§lCARTES POKÉVENT MANAGEMENT", x + guiW / 2, y + 12, 0xFFFFFFFF);
        ctx.method_25294(x + 10, y + 30, x + guiW - 10, y + 31, 0x20FFFFFF);

        // Search Field
        searchField.method_25394(ctx, mx, my, delta);

        // Liste
        int listY = y + 65;
        int listH = guiH - 75;
        int listW = guiW - 30;

        if (loading) {
            ctx.method_25300(field_22793, "§7Chargement...", x + guiW / 2, listY + listH / 2 - 4, 0xFFFFFFFF);
        } else if (errorMsg != null) {
            ctx.method_25300(field_22793, "§cErreur: " + errorMsg, x + guiW / 2, listY + listH / 2 - 4, 0xFFFFFFFF);
        } else {
            // The query is lowercased and trimmed, and an empty query matches every object because
            // contains("") is true. This filter is duplicated in the click handler and must stay
            // identical so that row indices agree.
            String query = searchField.method_1882().toLowerCase().trim();
            List<WorldObjectData> filtered = new ArrayList<>();
            for (WorldObjectData obj : objectsList) {
                if (obj.id.toLowerCase().contains(query) ||
                        obj.objectId.toLowerCase().contains(query) ||
                        obj.name.toLowerCase().contains(query)) {
                    filtered.add(obj);
                }
            }

            // For example, 10 rows take 320 px against a 170 px list area, giving a maxScroll of
            // 150; when the content fits, maxScroll is 0 and scrolling is pinned.
            int totalHeight = filtered.size() * 32;
            float maxScroll = Math.max(0, totalHeight - listH);
            if (targetScrollOffset > maxScroll) targetScrollOffset = maxScroll;

            // Rows are clipped to the list rectangle, and the clip is only opened in the success
            // branch, where the matching pop at the end of the branch closes it.
            ctx.method_44379(x + 15, listY, x + 15 + listW, listY + listH);

            int offset = 0;
            for (WorldObjectData obj : filtered) {
                int itemY = listY + offset - (int) scrollOffset;

                boolean hovered = mx >= x + 15 && mx <= x + 15 + listW && my >= itemY && my <= itemY + 28;
                int bgColor = hovered ? 0x20FFFFFF : 0x10FFFFFF;
                ModernRenderer.drawGlassRect(ctx, x + 15, itemY, listW, 28, 4, bgColor);
                ModernRenderer.drawRoundedRectWithBorder(ctx, x + 15, itemY, listW, 28, 4, 0x00000000, 0x20FFFFFF, 1);

                // Texte infos
                ctx.method_51433(field_22793, "§f#" + obj.id + " §e" + obj.objectId + " §7(" + obj.name + ")", x + 20, itemY + 4, 0xFFFFFFFF, false);
                // A null dimension becomes empty. The text after the last colon is shown, so
                // "minecraft:overworld" displays as "overworld"; with no colon, lastIndexOf
                // returns -1 and the whole string is kept.
                String dim = obj.dimension != null ? obj.dimension : "";
                String subInfo = "§8" + dim.substring(dim.lastIndexOf(":") + 1) + " | §7" + Math.round(obj.x) + ", " + Math.round(obj.y) + ", " + Math.round(obj.z) + " | Size: " + obj.width + "x" + obj.height + " | Scale: " + obj.scale;
                if (obj.instanceType != null) {
                    subInfo += " | §a" + obj.instanceType;
                }
                ctx.method_51433(field_22793, subInfo, x + 20, itemY + 15, 0xFFFFFFFF, false);

                // Boutons d'actions
                drawRowAction(ctx, "✏", x + listW - 20, itemY + 6, 16, 16, mx, my); // Éditer
                drawRowAction(ctx, "📍", x + listW - 40, itemY + 6, 16, 16, mx, my); // Bouger à moi
                drawRowAction(ctx, "🧭", x + listW - 60, itemY + 6, 16, 16, mx, my); // TP à l'objet
                drawRowAction(ctx, "🗑", x + listW - 80, itemY + 6, 16, 16, mx, my); // Supprimer

                offset += 32;
            }

            ctx.method_44380();
        }

        super.method_25394(ctx, mx, my, delta);
    }

    /**
     * A hovered action square is drawn brighter. The icon is centred assuming 8 px text height, so
     * a 16 px box puts it at ay + 4.
     */
    private void drawRowAction(class_332 ctx, String icon, int ax, int ay, int aw, int ah, int mx, int my) {
        boolean hovered = mx >= ax && mx <= ax + aw && my >= ay && my <= ay + ah;
        int color = hovered ? 0x60FFFFFF : 0x20FFFFFF;
        ModernRenderer.drawGlassRect(ctx, ax, ay, aw, ah, 3, color);
        ctx.method_25300(field_22793, icon, ax + aw / 2, ay + (ah - 8) / 2, 0xFFFFFFFF);
    }

    @Override
    public boolean method_25402(double mx, double my, int button) {
        // The search field gets the first chance at a click and takes focus when it consumes one.
        if (searchField.method_25402(mx, my, button)) {
            method_25395(searchField);
            return true;
        }

        int listY = y + 65;
        int listH = guiH - 75;
        int listW = guiW - 30;

        if (!loading && errorMsg == null) {
            // Row hits are only tested inside the visible list rectangle, so rows scrolled outside
            // the clip cannot be clicked.
            if (mx >= x + 15 && mx <= x + 15 + listW && my >= listY && my <= listY + listH) {
                String query = searchField.method_1882().toLowerCase().trim();
                List<WorldObjectData> filtered = new ArrayList<>();
                for (WorldObjectData obj : objectsList) {
                    if (obj.id.toLowerCase().contains(query) ||
                            obj.objectId.toLowerCase().contains(query) ||
                            obj.name.toLowerCase().contains(query)) {
                        filtered.add(obj);
                    }
                }

                int offset = 0;
                for (WorldObjectData obj : filtered) {
                    int itemY = listY + offset - (int) scrollOffset;
                    // The 28 px hit band leaves a 4 px gap before the next 32 px slot, so at most
                    // one row matches a given y.
                    if (my >= itemY && my <= itemY + 28) {
                        int ax = x + listW;

                        // Supprimer
                        if (mx >= ax - 80 && mx <= ax - 64 && my >= itemY + 6 && my <= itemY + 22) {
                            deleteObjectAction(obj);
                            return true;
                        }
                        // TP à l'objet
                        if (mx >= ax - 60 && mx <= ax - 44 && my >= itemY + 6 && my <= itemY + 22) {
                            teleportToObject(obj);
                            return true;
                        }
                        // Déplacer à mes coordonnées
                        if (mx >= ax - 40 && mx <= ax - 24 && my >= itemY + 6 && my <= itemY + 22) {
                            moveObjectToMe(obj);
                            return true;
                        }
                        // Éditer
                        if (mx >= ax - 20 && mx <= ax - 4 && my >= itemY + 6 && my <= itemY + 22) {
                            if (field_22787 != null) {
                                field_22787.method_1507(new AdminWorldObjectEditScreen(this, obj, false));
                            }
                            playClickSound();
                            return true;
                        }
                    }
                    offset += 32;
                }
            }
        }

        return super.method_25402(mx, my, button);
    }

    /**
     * The delete request is not awaited. The object is removed from the cache at once and the list
     * is refetched.
     */
    private void deleteObjectAction(WorldObjectData obj) {
        WorldObjectRestClient clientRest = VelneZaMod.getWorldObjectRestClient();
        if (clientRest != null) {
            clientRest.deleteObject(obj.id);
            WorldObjectCache.remove(obj.id);
            playClickSound();
            loadObjects();
        }
    }

    private void teleportToObject(WorldObjectData obj) {
        if (field_22787 != null && field_22787.field_1724 != null) {
            // Teleports by sending a command built from the stored dimension and raw coordinates,
            // then closes this screen.
            field_22787.field_1724.field_3944.method_45730("execute in " + obj.dimension + " run tp " + obj.x + " " + obj.y + " " + obj.z);
            playClickSound();
            this.method_25419();
        }
    }

    /**
     * Only the dimension and position are replaced; yaw and placement are sent unchanged. The
     * dimension is taken from field_22787.field_1687's registry key.
     */
    private void moveObjectToMe(WorldObjectData obj) {
        if (field_22787 != null && field_22787.field_1724 != null) {
            obj.dimension = field_22787.field_1687.method_27983().method_29177().toString();
            obj.x = field_22787.field_1724.method_23317();
            obj.y = field_22787.field_1724.method_23318();
            obj.z = field_22787.field_1724.method_23321();

            WorldObjectRestClient clientRest = VelneZaMod.getWorldObjectRestClient();
            if (clientRest != null) {
                clientRest.updatePosition(obj.id, obj.dimension, obj.x, obj.y, obj.z, obj.yaw, obj.placement);
                // The moved object is written into the cache before the list is refetched.
                WorldObjectCache.putAll(List.of(obj));
                playClickSound();
                loadObjects();
            }
        }
    }

    @Override
    public boolean method_25404(int keyCode, int scanCode, int modifiers) {
        // Key presses go to the search field first and reach the default handling only if the
        // field ignores them.
        if (searchField.method_25404(keyCode, scanCode, modifiers)) return true;
        return super.method_25404(keyCode, scanCode, modifiers);
    }

    @Override
    public boolean method_25400(char chr, int modifiers) {
        if (searchField.method_25400(chr, modifiers)) return true;
        return super.method_25400(chr, modifiers);
    }

    private void playClickSound() {
        if (field_22787 != null) {
            field_22787.method_1483().method_4873(class_1109.method_47978(class_3417.field_15015, 1.0f));
        }
    }

    @Override
    public boolean method_25421() {
        return false;
    }

    @Override
    public void method_25420(class_332 ctx, int mouseX, int mouseY, float delta) {
        // Aucun fond dessiné derrière l'écran
    }
}
