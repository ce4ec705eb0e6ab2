/*
 * Shows, filters and edits the world objects tied to one arena, inside a centred 400×245 panel.
 * Init lays out the search field and the buttons, then starts an asynchronous fetch from the
 * world-object REST client. The fetch result is applied on the client thread through execute: it
 * keeps only objects the arena associates that are not staged as archived, and stores them in
 * objectsList. Render and the mouse-click handler each rebuild the same search-filtered list and
 * use the same 32-pixel row geometry, so a click maps to the row and icon drawn under the cursor.
 * Row actions delete an object or move it to the player; both are refused in read-only structure
 * mode and afterwards trim or refetch the list.
 */
package net.velneza.arena.gui;

import java.util.ArrayList;
import java.util.List;

import net.velneza.arena.ArenaDefinition;
import net.velneza.client.gui.LeagueUI;
import net.velneza.world.WorldObjectData;
import net.minecraft.class_1109;
import net.minecraft.class_2561;
import net.minecraft.class_332;
import net.minecraft.class_3417;
import net.minecraft.class_342;
import net.minecraft.class_3532;
import net.minecraft.class_437;

public class ArenaWorldObjectListScreen extends class_437 {

    private final class_437 parent;
    private final ArenaDefinition arena;

    private int guiW, guiH, x, y;
    private class_342 searchField;

    /**
     * The drawn scroll position eases toward targetScrollOffset every frame; the mouse wheel only
     * moves the target, and render clamps the target to the list height.
     */
    private float scrollOffset = 0;
    private float targetScrollOffset = 0;

    /**
     * loading and errorMsg decide what the list area shows: loading text first, then the error if
     * one is set, otherwise the rows; clicks on rows are ignored in the first two states.
     */
    private boolean loading = true;
    private String errorMsg = null;

    /**
     * Holds the arena-filtered objects from the last finished fetch; loadObjects replaces it
     * wholesale, and a deletion in structure edit mode trims it in place.
     */
    private List<WorldObjectData> objectsList = new ArrayList<>();

    public ArenaWorldObjectListScreen(class_437 parent, ArenaDefinition arena) {
        super(class_2561.method_43470("Gestion des Objets de l'Arène"));
        this.parent = parent;
        this.arena = arena;
    }

    public ArenaDefinition getArena() { return arena; }

    @Override
    protected void method_25426() {
        guiW = 400;
        guiH = 245;
        // Centres the panel, e.g. on an 854-wide window x = (854 - 400) / 2 = 227.
        x = (this.field_22789 - guiW) / 2;
        y = (this.field_22790 - guiH) / 2;

        // Search Field
        searchField = new class_342(this.field_22793, x + 15, y + 42, 130, 16, class_2561.method_43470("Rechercher..."));
        // Caps the search query at 64 characters.
        searchField.method_1880(64);
        // The field is registered here so it can take focus and input, while render draws it
        // itself after the panel background.
        method_25429(searchField);

        // Load Objects
        loadObjects();

        boolean isEn = net.velneza.util.LanguageUtil.isEnglish();

        // Dialogues Button
        method_37063(new ArenaModernButton(x + 155, y + 40, 85, 18,
                class_2561.method_43470("💬 Dialogues"), b -> {
                    if (field_22787 != null) {
                        field_22787.method_1507(new net.velneza.npc.AdminDialogueListScreen(this));
                    }
                }));

        // Back Button
        method_37063(new ArenaModernButton(x + guiW - 90, y + 40, 75, 18,
                class_2561.method_43470(isEn ? "Back" : "Retour"), b -> method_25419()));
    }

    /**
     * Resets the state to loading and fetches every world object; the list area keeps showing the
     * loading text until one of the callbacks below runs.
     */
    private void loadObjects() {
        loading = true;
        errorMsg = null;
        net.velneza.world.WorldObjectRestClient clientRest = net.velneza.VelneZaMod.getWorldObjectRestClient();
        if (clientRest != null) {
            // The callback may run off the client thread, so the state change is posted through
            // execute; if the client reference is null, the result is dropped and loading stays
            // true.
            clientRest.fetchAllObjects().thenAccept(list -> {
                if (field_22787 != null) {
                    field_22787.execute(() -> {
                        // Keeps only objects this arena associates, and drops those staged as
                        // archived as world objects in structure edit mode.
                        objectsList = list.stream()
                                .filter(arena::isWorldObjectAssociated)
                                .filter(object -> !net.velneza.arena.StructureEditMode.isStagedArchived(
                                        net.velneza.arena.StructureEditMode.Kind.WORLD_OBJECT, object.id))
                                .collect(java.util.stream.Collectors.toList());
                        loading = false;
                    });
                }
            }).exceptionally(e -> {
                if (field_22787 != null) {
                    field_22787.execute(() -> {
                        errorMsg = e.getMessage();
                        loading = false;
                    });
                }
                return null;
            });
        } else {
            // Without a REST client the error is set at once, so the first frame already shows it.
            errorMsg = "Client REST non initialisé.";
            loading = false;
        }
    }

    @Override
    public boolean method_25401(double mouseX, double mouseY, double horizontalAmount, double verticalAmount) {
        // Each wheel step moves 20 pixels, and scrolling up lowers the target, floored at 0 here
        // and capped at maxScroll in render; e.g. target 40 with amount 1 gives 20.
        targetScrollOffset = Math.max(0, targetScrollOffset - (float) verticalAmount * 20);
        return true;
    }

    @Override
    public void method_25394(class_332 ctx, int mx, int my, float delta) {
        // Smooth scroll
        scrollOffset = class_3532.method_16439(0.2f, scrollOffset, targetScrollOffset);
        if (Math.abs(scrollOffset - targetScrollOffset) < 0.1f) scrollOffset = targetScrollOffset;

        // Main Panel (LeagueUI)
        LeagueUI.panel(ctx, x, y, guiW, guiH, 1f);

        // Header Title
        boolean isEn = net.velneza.util.LanguageUtil.isEnglish();
        ctx.method_25300(this.field_22793,
                "§6§l" + (isEn ? "GYM INTERACTIVE OBJECTS" : "OBJETS INTERACTIFS DE L'ARÈNE"), x + guiW / 2, y + 12, -1);

        // Visual Separator
        LeagueUI.divider(ctx, x + 10, y + 30, guiW - 20, 1f);

        // Render Search Field
        searchField.method_25394(ctx, mx, my, delta);

        // List Display area
        int listY = y + 70;
        // The list is 165 pixels tall below the header, search field and buttons; the click
        // handler repeats these three values, and they must stay equal.
        int listH = guiH - 80;
        int listW = guiW - 30;

        if (loading) {
            ctx.method_25300(this.field_22793, isEn ? "Loading..." : "Chargement...", x + guiW / 2, listY + listH / 2 - 4, -1);
        } else if (errorMsg != null) {
            ctx.method_25300(this.field_22793, "§cErreur: " + errorMsg, x + guiW / 2, listY + listH / 2 - 4, -1);
        } else {
            // Case-insensitive substring match on id, name, objectId or type, so an empty query
            // keeps every object; the click handler runs the same filter so row positions agree.
            String query = searchField.method_1882().toLowerCase().trim();
            List<WorldObjectData> filtered = objectsList.stream()
                    .filter(o -> o.id.toLowerCase().contains(query) ||
                            o.name.toLowerCase().contains(query) ||
                            o.objectId.toLowerCase().contains(query) ||
                            o.type.toLowerCase().contains(query))
                    .collect(java.util.stream.Collectors.toList());

            // Content List Scrolling setup
            int totalHeight = filtered.size() * 32;
            // With 10 rows totalHeight is 320 and listH 165, so scrolling stops at 155, and a
            // shorter list gives 0; clamping here also pulls the target back when filtering
            // shrinks the list.
            float maxScroll = Math.max(0, totalHeight - listH);
            if (targetScrollOffset > maxScroll) {
                targetScrollOffset = maxScroll;
            }

            // Clips drawing to the list rectangle until the matching call after the loop, so rows
            // scrolled out of view are cut off.
            ctx.method_44379(x + 15, listY, x + 15 + listW, listY + listH);
            int offset = 0;
            for (WorldObjectData obj : filtered) {
                // Rows are 28 pixels tall on a 32-pixel pitch; every filtered row is drawn and the
                // clip hides the ones outside the area.
                int itemY = listY + offset - (int) scrollOffset;

                // Highlight row if hovered
                boolean hovered = mx >= x + 15 && mx <= x + 15 + listW && my >= itemY && my <= itemY + 28;
                LeagueUI.listRow(ctx, x + 15, itemY, listW, 28, hovered, 1f);

                // Text info
                ctx.method_51433(this.field_22793, "§f" + obj.displayName + " §7(" + obj.objectId + ")", x + 20, itemY + 4, -1, false);

                // Only the part after the last colon of the dimension is shown, e.g. a:overworld
                // shows overworld; a null dimension shows as empty.
                String dim = obj.dimension != null ? obj.dimension : "";
                String subInfo = "§6" + obj.type.toUpperCase() + " §8| §7" + dim.substring(dim.lastIndexOf(":") + 1)
                        + " : " + Math.round(obj.x) + ", " + Math.round(obj.y) + ", " + Math.round(obj.z)
                        + " §8| Interact: §b" + obj.interactionType;
                ctx.method_51433(this.field_22793, subInfo, x + 20, itemY + 15, -1, false);

                // Compact Action Buttons
                drawRowAction(ctx, "📍", x + listW - 40, itemY + 6, 16, 16, mx, my);
                drawRowAction(ctx, "🗑", x + listW - 60, itemY + 6, 16, 16, mx, my);

                offset += 32;
            }
            ctx.method_44380();
        }

        super.method_25394(ctx, mx, my, delta);
    }

    /**
     * Draws a small tile that reacts to hover, in the row style at factor 0.7, and centres the
     * icon assuming text 8 pixels high.
     */
    private void drawRowAction(class_332 ctx, String icon, int ax, int ay, int aw, int ah, int mx, int my) {
        boolean hovered = mx >= ax && mx <= ax + aw && my >= ay && my <= ay + ah;
        LeagueUI.listRow(ctx, ax, ay, aw, ah, hovered, 0.7f);
        ctx.method_25300(this.field_22793, icon, ax + aw / 2, ay + (ah - 8) / 2, -1);
    }

    @Override
    public boolean method_25402(double mx, double my, int button) {
        // The search field sees the click first and takes focus if it accepts it.
        if (searchField.method_25402(mx, my, button)) {
            method_25395(searchField);
            return true;
        }

        int listY = y + 70;
        int listH = guiH - 80;
        int listW = guiW - 30;

        // Rows respond only after a load without error and only to clicks inside the list
        // rectangle, so rows clipped out of view cannot be hit.
        if (!loading && errorMsg == null && mx >= x + 15 && mx <= x + 15 + listW && my >= listY && my <= listY + listH) {
            String query = searchField.method_1882().toLowerCase().trim();
            List<WorldObjectData> filtered = objectsList.stream()
                    .filter(o -> o.id.toLowerCase().contains(query) ||
                            o.name.toLowerCase().contains(query) ||
                            o.objectId.toLowerCase().contains(query) ||
                            o.type.toLowerCase().contains(query))
                    .collect(java.util.stream.Collectors.toList());

            int offset = 0;
            for (WorldObjectData obj : filtered) {
                // Uses the same truncated scrollOffset as render, so the matched row is the one
                // drawn under the cursor.
                int itemY = listY + offset - (int) scrollOffset;
                if (my >= itemY && my <= itemY + 28) {
                    // Check action buttons
                    int ax = x + listW;
                    // Delete (🗑)
                    if (mx >= ax - 60 && mx <= ax - 44 && my >= itemY + 6 && my <= itemY + 22) {
                        // The box from ax - 60 to ax - 44 is the 🗑 tile drawn at x + listW - 60.
                        deleteObjectAction(obj);
                        return true;
                    }
                    // Move to player (📍)
                    if (mx >= ax - 40 && mx <= ax - 24 && my >= itemY + 6 && my <= itemY + 22) {
                        moveObjectToMe(obj);
                        return true;
                    }
                    // Edit
                    if (mx >= ax - 20 && mx <= ax - 4 && my >= itemY + 6 && my <= itemY + 22) {
                        if (field_22787 != null) {
                            StructureComponentEditors.openWorldObject(this, arena, obj, false);
                        }
                        playClickSound();
                        return true;
                    }
                }
                offset += 32;
            }
        }
        // Clicks that hit no row action fall through to the superclass, so the buttons added in
        // init still receive them.
        return super.method_25402(mx, my, button);
    }

    private void deleteObjectAction(WorldObjectData obj) {
        // In read-only structure mode the player gets a chat notice and nothing is deleted.
        if (net.velneza.arena.StructureEditMode.isReadOnly()) {
            if (field_22787 != null && field_22787.field_1724 != null)
                field_22787.field_1724.method_7353(class_2561.method_43470("§e[Structure] Lecture seule."), false);
            return;
        }
        // In structure edit mode the callback given here only removes the object from the local
        // list, matching id case-insensitively; otherwise it refetches the whole list.
        StructureComponentDeletion.requestWorldObject(
                this,
                arena,
                obj,
                net.velneza.arena.StructureEditMode.isActive()
                        ? () -> objectsList.removeIf(value -> value.id.equalsIgnoreCase(obj.id))
                        : this::loadObjects);
        playClickSound();
    }

    private void moveObjectToMe(WorldObjectData obj) {
        if (net.velneza.arena.StructureEditMode.isReadOnly()) {
            if (field_22787 != null && field_22787.field_1724 != null)
                field_22787.field_1724.method_7353(class_2561.method_43470("§e[Structure] Lecture seule."), false);
            return;
        }
        if (field_22787 != null && field_22787.field_1724 != null) {
            // The object is changed in place to the player's dimension, position and yaw, then
            // sent to the REST client and pushed into the world-object cache before the list is
            // refetched.
            obj.dimension = field_22787.field_1687.method_27983().method_29177().toString();
            obj.x = field_22787.field_1724.method_23317();
            obj.y = field_22787.field_1724.method_23318();
            obj.z = field_22787.field_1724.method_23321();
            obj.yaw = field_22787.field_1724.method_36454();

            net.velneza.world.WorldObjectRestClient clientRest = net.velneza.VelneZaMod.getWorldObjectRestClient();
            if (clientRest != null) {
                clientRest.updatePosition(obj.id, obj.dimension, obj.x, obj.y, obj.z, obj.yaw, obj.placement);
                net.velneza.world.WorldObjectCache.putAll(List.of(obj));
                playClickSound();
                loadObjects();
            }
        }
    }

    @Override
    public boolean method_25404(int keyCode, int scanCode, int modifiers) {
        // Keys go to the search field first; only keys the field does not consume reach the
        // superclass.
        if (searchField.method_25404(keyCode, scanCode, modifiers)) {
            return true;
        }
        return super.method_25404(keyCode, scanCode, modifiers);
    }

    @Override
    public boolean method_25400(char chr, int modifiers) {
        if (searchField.method_25400(chr, modifiers)) {
            return true;
        }
        return super.method_25400(chr, modifiers);
    }

    @Override
    public boolean method_25421() { 
        return false; 
    }

    @Override
    public void method_25420(class_332 context, int mouseX, int mouseY, float delta) {
        // No default screen background; the panel is drawn in render
    }

    private void playClickSound() {
        if (field_22787 != null)
            field_22787.method_1483().method_4873(class_1109.method_47978(class_3417.field_15015, 1.0f));
    }

    @Override
    public void method_25419() {
        if (field_22787 != null)
            field_22787.method_1507(parent);
    }
}
