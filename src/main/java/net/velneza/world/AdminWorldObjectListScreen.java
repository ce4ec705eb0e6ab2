/*
 * Admin screen that lists all objects returned by fetchAllObjects, filters them by a text query
 * and offers four actions on each row: delete, teleport the player, move the object to the player,
 * or open the edit screen. Loading is asynchronous, and the callbacks return to the client thread
 * before they change loading, errorMsg or objectsList, which the render pass reads every frame.
 * The render and click handlers each rebuild the same filtered list and space rows 32 pixels
 * apart, so clicks land on the drawn rows only while both keep the same filter and geometry.
 * Header buttons either open the edit screen with a new head or image draft, or save a ranked
 * leaderboard panel directly.
 */
package net.velneza.world;

import java.util.ArrayList;
import java.util.List;

import net.velneza.VelneZaMod;
import net.velneza.client.phone.rendering.ModernRenderer;
import net.velneza.client.session.SessionManager;
import net.velneza.leaderboard.LeaderboardCache;
import net.velneza.npc.NpcPlacementUtil;
import net.minecraft.class_1109;
import net.minecraft.class_2561;
import net.minecraft.class_332;
import net.minecraft.class_3417;
import net.minecraft.class_342;
import net.minecraft.class_3532;
import net.minecraft.class_4185;
import net.minecraft.class_437;

public class AdminWorldObjectListScreen extends class_437 {
    /**
     * Panel size and top-left corner, set in the init hook from the screen size so that a 400 by
     * 245 panel is centred.
     */
    private int guiW;
    private int guiH;
    private int x;
    private int y;

    private class_342 searchField;
    /**
     * scrollOffset is the offset that is drawn, and it eases toward targetScrollOffset each frame.
     * The target is clamped to at least 0 when scrolling and to at most the list overflow while
     * rendering.
     */
    private float scrollOffset = 0.0f;
    private float targetScrollOffset = 0.0f;

    /**
     * Starts true so the first frames show the loading text until the fetch finishes. A non-null
     * errorMsg replaces the list.
     */
    private boolean loading = true;
    private String errorMsg = null;
    private List<WorldObjectData> objectsList = new ArrayList<>();

    public AdminWorldObjectListScreen() {
        super(class_2561.method_43470("Menu Objets Admin"));
    }

    @Override
    protected void method_25426() {
        this.guiW = 400;
        this.guiH = 245;
        this.x = (this.field_22789 - guiW) / 2;
        this.y = (this.field_22790 - guiH) / 2;

        int pad = 15;

        // The search field is 105 wide and capped at 64 characters. It is registered for input but
        // not as a drawable, so render draws it itself and the key and char handlers forward to it
        // explicitly.
        searchField = new class_342(this.field_22793, x + pad, y + 42, 105, 16, class_2561.method_43470("Rechercher..."));
        searchField.method_1880(64);
        method_25429(searchField);

        // Fetches on each init, so the list is fetched again whenever the screen is initialised.
        loadObjects();

        // Add buttons
        this.method_37063(class_4185.method_46430(class_2561.method_43470("+ Head"), b -> createNewObject("head", "player", "floor"))
                .method_46434(x + 125, y + 40, 45, 18)
                .method_46431());

        this.method_37063(class_4185.method_46430(class_2561.method_43470("+ Image"), b -> createNewObject("image", "upload", "vertical"))
                .method_46434(x + 175, y + 40, 50, 18)
                .method_46431());

        this.method_37063(class_4185.method_46430(class_2561.method_43470("+ LB 🏁"), b -> createRankedLeaderboardObject())
                .method_46434(x + 230, y + 40, 70, 18)
                .method_46431());

        this.method_37063(class_4185.method_46430(class_2561.method_43470("Fermer"), b -> {
            method_25419();
        }).method_46434(x + 305, y + 40, 80, 18).method_46431());
    }

    /**
     * Builds a wall-placed leaderboard panel at the player's position and view yaw in the current
     * dimension and instance type, then saves it directly instead of going through the edit
     * screen. It returns early without a player, world or REST client. On success it forces a
     * refresh of that leaderboard type in the cache and reloads the list; on failure the message
     * replaces the list. Both callbacks go through execute so that screen state changes on the
     * client thread.
     */
    private void createRankedLeaderboardObject() {
        if (field_22787 == null || field_22787.field_1724 == null || field_22787.field_1687 == null) return;
        WorldObjectData obj = new WorldObjectData("0");
        obj.objectId = "leaderboard_pokekart_ranked";
        obj.name = "leaderboard_pokekart_ranked";
        obj.displayName = LeaderboardCache.getDisplayName("pokekart_ranked", false);
        obj.type = "leaderboard_panel";
        obj.subType = "leaderboard";
        obj.leaderboardType = "pokekart_ranked";
        obj.leaderboardLimit = 10;
        obj.interactionType = "leaderboard";
        // The interaction target is the same string as the leaderboard type.
        obj.interactionTarget = obj.leaderboardType;
        obj.dimension = field_22787.field_1687.method_27983().method_29177().toString();
        obj.instanceType = SessionManager.getCurrentInstanceType();
        // Only the instance type comes from the session; the instance number stays null.
        obj.instanceNumber = null;
        obj.x = field_22787.field_1724.method_23317();
        obj.y = field_22787.field_1724.method_23318();
        obj.z = field_22787.field_1724.method_23321();
        obj.yaw = NpcPlacementUtil.viewYaw(field_22787.field_1724);
        obj.placed = true;
        obj.isActive = true;
        obj.width = 4.0;
        obj.height = 2.4;
        obj.alpha = 1.0;
        obj.scale = 1.0;
        obj.placement = WorldObjectData.Placement.WALL;

        WorldObjectRestClient rest = VelneZaMod.getWorldObjectRestClient();
        if (rest == null) return;
        rest.saveObject(obj)
                .thenAccept(result -> field_22787.execute(() -> {
                    LeaderboardCache.forceRefresh(obj.leaderboardType);
                    loadObjects();
                }))
                .exceptionally(error -> {
                    field_22787.execute(() -> {
                        errorMsg = "Création du leaderboard impossible : " + error.getMessage();
                        loading = false;
                    });
                    return null;
                });
    }

    /**
     * Prefills a draft object and opens the edit screen with this screen as parent and the flag
     * true; nothing is sent to the REST client here. objectId follows the type: head gives
     * pnj_head, image gives custom_image, and any other type gives incubateur_mewtwo.
     */
    private void createNewObject(String type, String subType, String placementStr) {
        if (field_22787 == null) return;
        WorldObjectData obj = new WorldObjectData("0");
        obj.type = type;
        obj.subType = subType;
        obj.objectId = "head".equals(type) ? "pnj_head" : "image".equals(type) ? "custom_image" : "incubateur_mewtwo";
        // The name is built from the upper-cased type, for example "head" gives "Nouveau HEAD".
        obj.name = "Nouveau " + type.toUpperCase();
        obj.displayName = obj.name;
        obj.isActive = true;
        // Matches wall or floating case-insensitively; any other text falls back to FLOOR.
        obj.placement = "wall".equalsIgnoreCase(placementStr) ? WorldObjectData.Placement.WALL :
                        "floating".equalsIgnoreCase(placementStr) ? WorldObjectData.Placement.FLOATING :
                        WorldObjectData.Placement.FLOOR;
        // The dimension is fixed here whatever world the player is in, whereas the leaderboard
        // path reads it from the world.
        obj.dimension = "minecraft:overworld";

        // Position and yaw are copied only when a player exists; otherwise they keep whatever the
        // constructor set.
        if (field_22787.field_1724 != null) {
            obj.x = field_22787.field_1724.method_23317();
            obj.y = field_22787.field_1724.method_23318();
            obj.z = field_22787.field_1724.method_23321();
            obj.yaw = NpcPlacementUtil.viewYaw(field_22787.field_1724);
        }

        field_22787.method_1507(new AdminWorldObjectEditScreen(this, obj, true));
    }

    /**
     * Resets to the loading state, then replaces objectsList when the fetch completes. Both
     * callbacks do nothing if the screen has no client and apply their changes through execute, on
     * the client thread.
     */
    private void loadObjects() {
        loading = true;
        errorMsg = null;
        WorldObjectRestClient clientRest = VelneZaMod.getWorldObjectRestClient();
        if (clientRest != null) {
            clientRest.fetchAllObjects().thenAccept(list -> {
                if (field_22787 != null) {
                    field_22787.execute(() -> {
                        objectsList = list;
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
                // Returning null completes the exceptional stage without rethrowing.
                return null;
            });
        } else {
            // With no REST client the error is set at once, so no loading frame is shown.
            errorMsg = "Client REST non initialisé.";
            loading = false;
        }
    }

    @Override
    public boolean method_25401(double mouseX, double mouseY, double horizontalAmount, double verticalAmount) {
        // One notch up (verticalAmount 1) lowers the target by 20 pixels, and one notch down
        // raises it by 20. The upper bound is applied in render, because it depends on how many
        // rows pass the filter.
        targetScrollOffset = Math.max(0.0f, targetScrollOffset - (float) verticalAmount * 20.0f);
        return true;
    }

    @Override
    public void method_25394(class_332 ctx, int mx, int my, float delta) {
        // Moves 20% of the remaining distance each frame: from 0 toward 100 the offset goes 20,
        // 36, 48.8 and so on. The snap below stops endless tiny steps once it is within 0.1.
        scrollOffset = class_3532.method_16439(0.2f, scrollOffset, targetScrollOffset);
        if (Math.abs(scrollOffset - targetScrollOffset) < 0.1f) {
            scrollOffset = targetScrollOffset;
        }

        ModernRenderer.drawGlassRect(ctx, x, y, guiW, guiH, 12, 0xE00D0D12);
        ModernRenderer.drawRoundedRectWithBorder(ctx, x, y, guiW, guiH, 12, 0x00000000, 0x30FFFFFF, 1);

        ctx.method_25300(this.field_22793, "§b§lOBJETS DU MONDE MANAGEMENT", x + guiW / 2, y + 12, 0xFFFFFFFF);
        ctx.method_25294(x + 10, y + 30, x + guiW - 10, y + 31, 0x20FFFFFF);

        searchField.method_25394(ctx, mx, my, delta);

        int listY = y + 65;
        int listH = guiH - 75;
        int listW = guiW - 30;

        if (loading) {
            ctx.method_25300(this.field_22793, "§7Chargement...", x + guiW / 2, listY + listH / 2 - 4, 0xFFFFFFFF);
        } else if (errorMsg != null) {
            ctx.method_25300(this.field_22793, "§cErreur: " + errorMsg, x + guiW / 2, listY + listH / 2 - 4, 0xFFFFFFFF);
        } else {
            // Filter and search
            String query = searchField.method_1882().toLowerCase().trim();
            List<WorldObjectData> filtered = new ArrayList<>();
            for (WorldObjectData obj : objectsList) {
                // Case-insensitive substring match on id, objectId, name or type.
                if (obj.id.toLowerCase().contains(query) ||
                    obj.objectId.toLowerCase().contains(query) ||
                    obj.name.toLowerCase().contains(query) ||
                    obj.type.toLowerCase().contains(query)) {
                    filtered.add(obj);
                }
            }

            // Each row takes 32 pixels: a 28-pixel card plus a 4-pixel gap. With 8 rows the total
            // is 256, so maxScroll is 256 - 170 = 86; with 5 rows (160) it is 0 and scrolling has
            // no effect.
            int itemHeight = 32;
            int totalHeight = filtered.size() * itemHeight;
            float maxScroll = Math.max(0, totalHeight - listH);
            if (targetScrollOffset > maxScroll) {
                targetScrollOffset = maxScroll;
            }

            // Clips drawing to the list rectangle so rows partly scrolled out are cut; the clip is
            // lifted after the loop.
            ctx.method_44379(x + 15, listY, x + 15 + listW, listY + listH);

            int offset = 0;
            for (WorldObjectData obj : filtered) {
                // Every filtered row is drawn, including rows off-screen, and the clip hides them.
                int itemY = listY + offset - (int) scrollOffset;

                boolean hovered = mx >= x + 15 && mx <= x + 15 + listW && my >= itemY && my <= itemY + 28;
                int bgColor = hovered ? 0x20FFFFFF : 0x10FFFFFF;

                ModernRenderer.drawGlassRect(ctx, x + 15, itemY, listW, 28, 4, bgColor);
                ModernRenderer.drawRoundedRectWithBorder(ctx, x + 15, itemY, listW, 28, 4, 0x00000000, 0x20FFFFFF, 1);

                ctx.method_51433(this.field_22793, "§f#" + obj.id + " §e" + obj.objectId + " §7(" + obj.name + ")", x + 20, itemY + 4, 0xFFFFFFFF, false);

                // Shows only the part after the last colon, so "minecraft:overworld" gives
                // "overworld". With no colon lastIndexOf gives -1 and the whole string is kept,
                // and a null dimension shows as empty.
                String dim = obj.dimension != null ? obj.dimension : "";
                String subInfo = "§8" + dim.substring(dim.lastIndexOf(":") + 1) +
                        " | §7" + Math.round(obj.x) + ", " + Math.round(obj.y) + ", " + Math.round(obj.z) +
                        " | §6" + obj.type;
                if (obj.instanceType != null) {
                    subInfo += " | §a" + obj.instanceType;
                }
                ctx.method_51433(this.field_22793, subInfo, x + 20, itemY + 15, 0xFFFFFFFF, false);

                // Action buttons on the right
                int btSize = 16;
                // Icons sit right to left in 20-pixel steps: edit, move to me, teleport, delete.
                // These offsets must match the hit boxes in the click handler.
                drawRowAction(ctx, "✏", x + listW - 20, itemY + 6, btSize, btSize, mx, my);
                drawRowAction(ctx, "📍", x + listW - 40, itemY + 6, btSize, btSize, mx, my);
                drawRowAction(ctx, "🧭", x + listW - 60, itemY + 6, btSize, btSize, mx, my);
                drawRowAction(ctx, "🗑", x + listW - 80, itemY + 6, btSize, btSize, mx, my);

                offset += itemHeight;
            }

            ctx.method_44380();
        }

        // Called after the custom drawing so the header buttons appear on top.
        super.method_25394(ctx, mx, my, delta);
    }

    /**
     * Draws only, with no hit handling. The box brightens on hover, and the icon is centred
     * assuming 8-pixel text height, so a 16-pixel box puts it 4 pixels down.
     */
    private void drawRowAction(class_332 ctx, String icon, int ax, int ay, int aw, int ah, int mx, int my) {
        boolean hovered = mx >= ax && mx <= ax + aw && my >= ay && my <= ay + ah;
        int color = hovered ? 0x60FFFFFF : 0x20FFFFFF;
        ModernRenderer.drawGlassRect(ctx, ax, ay, aw, ah, 3, color);
        ctx.method_25300(this.field_22793, icon, ax + aw / 2, ay + (ah - 8) / 2, 0xFFFFFFFF);
    }

    @Override
    public boolean method_25402(double mx, double my, int button) {
        // The search field gets the click first and takes focus when hit.
        if (searchField.method_25402(mx, my, button)) {
            method_25395(searchField);
            return true;
        }

        int listY = y + 65;
        int listH = guiH - 75;
        int listW = guiW - 30;

        // Row clicks count only while the list is shown and the pointer is inside the list
        // rectangle, so rows clipped out of view cannot be hit.
        if (!loading && errorMsg == null && mx >= x + 15 && mx <= x + 15 + listW && my >= listY && my <= listY + listH) {
            // Must be the same filter as in render so that a click maps to the same row that is
            // drawn.
            String query = searchField.method_1882().toLowerCase().trim();
            List<WorldObjectData> filtered = new ArrayList<>();
            for (WorldObjectData obj : objectsList) {
                if (obj.id.toLowerCase().contains(query) ||
                    obj.objectId.toLowerCase().contains(query) ||
                    obj.name.toLowerCase().contains(query) ||
                    obj.type.toLowerCase().contains(query)) {
                    filtered.add(obj);
                }
            }

            int offset = 0;
            for (WorldObjectData obj : filtered) {
                // Uses the drawn scrollOffset rather than the target, so clicks match what is on
                // screen mid-animation.
                int itemY = listY + offset - (int) scrollOffset;
                if (my >= itemY && my <= itemY + 28) {
                    // Actions bounds
                    int ax = x + listW;
                    // With ax = x + listW, each 16 by 16 box spans ax - n to ax - n + 16
                    // horizontally and the row top + 6 to + 22 vertically, the same boxes
                    // drawRowAction draws.
                    if (mx >= ax - 80 && mx <= ax - 64 && my >= itemY + 6 && my <= itemY + 22) {
                        deleteObjectAction(obj);
                        return true;
                    }
                    if (mx >= ax - 60 && mx <= ax - 44 && my >= itemY + 6 && my <= itemY + 22) {
                        teleportToObject(obj);
                        return true;
                    }
                    if (mx >= ax - 40 && mx <= ax - 24 && my >= itemY + 6 && my <= itemY + 22) {
                        moveObjectToMe(obj);
                        return true;
                    }
                    if (mx >= ax - 20 && mx <= ax - 4 && my >= itemY + 6 && my <= itemY + 22) {
                        // Edit
                        if (field_22787 != null) {
                            // The flag is false here for an existing object, unlike the true
                            // passed for new drafts.
                            field_22787.method_1507(new AdminWorldObjectEditScreen(this, obj, false));
                        }
                        playClickSound();
                        return true;
                    }
                }
                offset += 32;
            }
        }

        // Unhandled clicks go to super, which reaches the header buttons.
        return super.method_25402(mx, my, button);
    }

    /**
     * Asks the REST client to delete the object, drops its local cache entry at once and fetches
     * the list again. With no REST client nothing happens, not even the click sound.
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

    /**
     * Sends an "execute in <dimension> run tp x y z" command built from the stored values, then
     * closes the screen.
     */
    private void teleportToObject(WorldObjectData obj) {
        if (field_22787 != null && field_22787.field_1724 != null) {
            field_22787.field_1724.field_3944.method_45730("execute in " + obj.dimension + " run tp " + obj.x + " " + obj.y + " " + obj.z);
            playClickSound();
            method_25419();
        }
    }

    /**
     * Updates the listed instance in place with the player's dimension, position and yaw while
     * keeping its placement. It then sends the new position, writes the object into the cache and
     * reloads the list.
     */
    private void moveObjectToMe(WorldObjectData obj) {
        if (field_22787 != null && field_22787.field_1724 != null) {
            obj.dimension = field_22787.field_1687.method_27983().method_29177().toString();
            obj.x = field_22787.field_1724.method_23317();
            obj.y = field_22787.field_1724.method_23318();
            obj.z = field_22787.field_1724.method_23321();
            obj.yaw = NpcPlacementUtil.viewYaw(field_22787.field_1724);

            WorldObjectRestClient clientRest = VelneZaMod.getWorldObjectRestClient();
            if (clientRest != null) {
                clientRest.updatePosition(obj.id, obj.dimension, obj.x, obj.y, obj.z, obj.yaw, obj.placement);
                WorldObjectCache.putAll(List.of(obj));
                playClickSound();
                loadObjects();
            }
        }
    }

    @Override
    public boolean method_25404(int keyCode, int scanCode, int modifiers) {
        // Keys and typed characters reach the search field before the screen's own handling.
        if (searchField.method_25404(keyCode, scanCode, modifiers)) return true;
        return super.method_25404(keyCode, scanCode, modifiers);
    }

    @Override
    public boolean method_25400(char chr, int modifiers) {
        if (searchField.method_25400(chr, modifiers)) return true;
        return super.method_25400(chr, modifiers);
    }

    /**
     * Plays the button click sound at pitch 1.0; does nothing when there is no client.
     */
    private void playClickSound() {
        if (field_22787 != null) {
            field_22787.method_1483().method_4873(class_1109.method_47978(class_3417.field_15015, 1.0f));
        }
    }

    /**
     * Returns false so the game keeps running while the screen is open.
     */
    @Override
    public boolean method_25421() {
        return false;
    }

    @Override
    public void method_25420(class_332 ctx, int mouseX, int mouseY, float delta) {
        // Prevent background blur
    }
}
