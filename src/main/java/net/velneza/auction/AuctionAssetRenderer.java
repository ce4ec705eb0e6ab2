/*
 * Draws a square icon for an auction asset at a given size. It tries an animated Pokémon sprite,
 * then an item from the snapshot's item id, then an image from imageUrl, returning after the first
 * that draws. Any exception in those attempts is swallowed. In that case, or when none applies, it
 * draws a rounded box with a one-letter marker for the asset's kind.
 */
package net.velneza.auction;

import com.google.gson.JsonObject;

import java.util.Locale;

import net.velneza.arena.gui.ArenaClientBattleScreen;
import net.velneza.client.phone.rendering.ModernRenderer;
import net.velneza.npc.NpcSkinLoader;
import net.minecraft.class_1799;
import net.minecraft.class_1802;
import net.minecraft.class_1935;
import net.minecraft.class_2960;
import net.minecraft.class_310;
import net.minecraft.class_332;
import net.minecraft.class_7923;

/** Draws the icon of an auction asset, falling back to a marker for its kind. */
public final class AuctionAssetRenderer {
    private AuctionAssetRenderer() {}

    public static void render(class_332 g, AuctionState.AuctionAsset asset, int x, int y, int size) {
        if (asset == null) return;
        try {
            if ("POKEMON".equalsIgnoreCase(asset.kind())) {
                String species = string(asset.snapshot(), "species");
                boolean shiny = bool(asset.snapshot(), "shiny");
                // Looks up the shiny sprite first and falls back to the plain species if none
                // exists.
                String query = shiny ? species + " shiny" : species;
                ArenaClientBattleScreen.SpriteInfo sprite = ArenaClientBattleScreen.getSpriteInfo(query, "icon");
                if (sprite == null && shiny) sprite = ArenaClientBattleScreen.getSpriteInfo(species, "icon");
                if (sprite != null) {
                    // Frames advance every 150 ms and wrap at totalFrames. Example: 4 frames at
                    // 1000 ms gives 6%4=2.
                    int frame = (int) (System.currentTimeMillis() / 150 % Math.max(1, sprite.totalFrames));
                    // Frames sit side by side in the sheet, each height pixels wide, so the u
                    // offset is frame*height.
                    g.method_25293(sprite.id, x, y, size, size, frame * sprite.height, 0.0F, sprite.height, sprite.height, sprite.width, sprite.height);
                    g.method_51452();
                    return;
                }
            }
            String itemId = string(asset.snapshot(), "mc_item_id");
            if (itemId.isBlank()) itemId = string(asset.snapshot(), "item_id");
            // mc_item_id takes precedence over item_id, and the id must contain a namespace
            // separator.
            if (!itemId.isBlank() && itemId.contains(":")) {
                class_1799 stack = new class_1799((class_1935) class_7923.field_41178.method_10223(class_2960.method_60654(itemId)));
                // A stack equal to class_1802.field_8162 counts as no item and falls through to
                // the image.
                if (!stack.method_31574(class_1802.field_8162)) {
                    g.method_51448().method_22903();
                    // Items draw at 16 px, so the matrix is scaled by size/16 (22 gives 1.375).
                    // Push and pop keep later draws unaffected.
                    float scale = size / 16.0f;
                    g.method_51448().method_46416(x, y, 0);
                    g.method_51448().method_22905(scale, scale, 1f);
                    g.method_51427(stack, 0, 0);
                    g.method_51448().method_22909();
                    return;
                }
            }
            String image = asset.imageUrl();
            if (image != null && !image.isBlank()) {
                // Web URLs and /uploads/ paths go through NpcSkinLoader and may yield null, which
                // leads to the fallback box. Any other string is parsed as an identifier.
                class_2960 id = image.startsWith("http://") || image.startsWith("https://") || image.startsWith("/uploads/") ? NpcSkinLoader.getOrDefault(image, null) : class_2960.method_60654(image);
                if (id != null) {
                    g.method_25290(id, x, y, 0.0F, 0.0F, size, size, size, size);
                    return;
                }
            }
        } catch (Exception ignored) {}
        // Text assets get a distinct border colour from every other kind.
        int border = "TEXT".equalsIgnoreCase(asset.kind()) ? -680437 : -12102295;
        ModernRenderer.drawRoundedRectWithBorder(g, x, y, size, size, Math.max(3, size / 6), -14800581, border, 1);
        // Expects a non-null kind. BACKPACK_ITEM and unlisted kinds get a bullet.
        String label = switch (asset.kind().toUpperCase(Locale.ROOT)) {
            case "TEXT" -> "T";
            case "POKEMON" -> "P";
            case "PHYSICAL_MC_ITEM" -> "M";
            default -> "\u2022";
        };
        g.method_25300(class_310.method_1551().field_1772, label, x + size / 2, y + Math.max(3, size / 2 - 4), -1);
    }

    /**
     * Returns an empty string for a null object, missing key, JSON null or failed conversion.
     */
    private static String string(JsonObject o, String key) { try { return o == null || !o.has(key) || o.get(key).isJsonNull() ? "" : o.get(key).getAsString(); } catch (Exception ignored) { return ""; } }
    private static boolean bool(JsonObject o, String key) { try { return o != null && o.has(key) && o.get(key).getAsBoolean(); } catch (Exception ignored) { return false; } }
}
