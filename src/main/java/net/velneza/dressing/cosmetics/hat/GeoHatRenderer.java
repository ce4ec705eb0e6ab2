/*
 * Draws GeckoLib hat models on players and in GUI slots, but only for ids in a fixed set whose
 * model and texture resources both exist. One renderer and one animatable per normalized id are
 * created lazily and kept in concurrent maps, and resource checks are cached per identifier.
 * renderOnPlayer returns true when it has handled the hat, whether drawn or skipped for distance,
 * and false so the caller can fall back to other renderers. Both draw methods push the matrix
 * stack before their transforms and pop it afterwards.
 */
package net.velneza.dressing.cosmetics.hat;

import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.class_2960;
import net.minecraft.class_310;
import net.minecraft.class_332;
import net.minecraft.class_4587;
import net.minecraft.class_4597;
import net.minecraft.class_742;
import net.minecraft.class_7833;

import software.bernie.geckolib.renderer.GeoObjectRenderer;

public final class GeoHatRenderer extends GeoObjectRenderer<GeoHatAnimatable> {
    /**
     * The ids are lowercase because the lookup lowercases its input before checking.
     */
    private static final Set<String> SUPPORTED = Set.of("pika_hat", "onyx_league_crown");
    private static final Map<String, GeoHatRenderer> RENDERERS = new ConcurrentHashMap<>();
    private static final Map<String, GeoHatAnimatable> ANIMATABLES = new ConcurrentHashMap<>();
    /**
     * Both true and false results are stored, so a resource found missing on first check is
     * reported missing for as long as the entry stays.
     */
    private static final Map<class_2960, Boolean> RESOURCE_CACHE = new ConcurrentHashMap<>();
    /**
     * This is 64 blocks squared, so it can be compared with a squared distance without a square
     * root.
     */
    private static final double MAX_RENDER_DISTANCE_SQUARED = 64.0 * 64.0;

    private GeoHatRenderer() {
        super(GeoHatModel.INSTANCE);
    }

    public static boolean supports(String rawId) {
        // supports lowercases but does not trim, while the draw methods trim through normalize
        // first.
        return rawId != null && SUPPORTED.contains(rawId.toLowerCase(Locale.ROOT));
    }

    public static boolean renderOnPlayer(class_4587 matrices, class_4597 consumers, int light, class_742 player, String rawId, float tickDelta) {
        // A null id becomes "", which supports rejects, so the method returns false.
        String id = normalize(rawId);
        if (!isAvailable(id)) {
            return false;
        }

        // Other players beyond the render distance count as handled but are not drawn
        class_310 client = class_310.method_1551();
        // Only players other than the local one are culled, and the check is skipped when there is
        // no local player. At 65 blocks the squared distance is 4225, which exceeds 4096, so that
        // player is skipped.
        if (client.field_1724 != null && !client.field_1724.method_5667().equals(player.method_5667())
                && client.field_1724.method_5858(player) > MAX_RENDER_DISTANCE_SQUARED) {
            // Returning true here keeps the caller from drawing a fallback hat for a distant
            // player.
            return true;
        }

        // computeIfAbsent builds at most one renderer per id.
        GeoHatRenderer renderer = RENDERERS.computeIfAbsent(id, ignored -> new GeoHatRenderer());
        GeoHatAnimatable animatable = ANIMATABLES.computeIfAbsent(id, GeoHatAnimatable::new);

        matrices.method_22903();
        // The hat transform is applied on top of whatever transform the caller already pushed.
        applyPlayerTransform(matrices, id);
        renderer.render(matrices, animatable, consumers, null, null, light, tickDelta);
        matrices.method_22909();
        return true;
    }

    public static boolean drawInGui(class_332 context, String rawId, int x, int y, int size) {
        String id = normalize(rawId);
        if (!isAvailable(id)) {
            return false;
        }

        GeoHatRenderer renderer = RENDERERS.computeIfAbsent(id, ignored -> new GeoHatRenderer());
        GeoHatAnimatable animatable = ANIMATABLES.computeIfAbsent(id, GeoHatAnimatable::new);
        class_4587 matrices = context.method_51448();
        matrices.method_22903();
        // This centres the model horizontally and places it 82% down the box. For example, x=10,
        // y=20, size=32 gives (26, 46.24, 150).
        matrices.method_22904(x + size / 2.0, y + size * 0.82, 150.0);
        // The combined scale is this factor times the one applied further down. With size 32 the
        // crown gets 32*0.96*0.30 = 9.216 and other hats get 32*1.25*0.42 = 16.8.
        matrices.method_22905(
                id.equals("onyx_league_crown") ? size * 0.96F : size * 1.25F,
                id.equals("onyx_league_crown") ? size * 0.96F : size * 1.25F,
                id.equals("onyx_league_crown") ? size * 0.96F : size * 1.25F
        );
        // These three rotations give the fixed tilted angle at which the icon is viewed.
        matrices.method_22907(class_7833.field_40718.rotationDegrees(180.0F));
        matrices.method_22907(class_7833.field_40714.rotationDegrees(8.0F));
        matrices.method_22907(class_7833.field_40716.rotationDegrees(-28.0F));
        if (id.equals("onyx_league_crown")) {
            matrices.method_22905(0.30F, 0.30F, 0.30F);
        } else {
            matrices.method_22905(0.42F, 0.42F, 0.42F);
        }
        // The GUI draw uses the context's own consumers, a fixed light value and a tickDelta of 0.
        renderer.render(matrices, animatable, context.method_51450(), null, null, 0x00F000F0, 0.0F);
        matrices.method_22909();
        return true;
    }

    /**
     * Both hats are pushed back 0.25, but the crown sits 0.49 up while other hats sit 0.01 up; the
     * scale of 1 leaves their size unchanged.
     */
    private static void applyPlayerTransform(class_4587 matrices, String id) {
        matrices.method_22907(class_7833.field_40718.rotationDegrees(180.0F));
        if (id.equals("onyx_league_crown")) {
            matrices.method_22904(0.0, 0.49, -0.25);
            matrices.method_22905(1.0F, 1.0F, 1.0F);
        } else {
            matrices.method_22904(0.0, 0.01, -0.25);
            matrices.method_22905(1.0F, 1.0F, 1.0F);
        }
    }

    /**
     * These paths must match the ones GeoHatModel builds, or the model would be asked for files
     * that were never checked.
     */
    private static boolean isAvailable(String id) {
        if (!supports(id)) {
            return false;
        }
        class_2960 model = class_2960.method_60655("velneza", "geo/hats/" + id + ".geo.json");
        class_2960 texture = class_2960.method_60655("velneza", "textures/cosmetic/hat/" + id + ".png");
        return resourceExists(model) && resourceExists(texture);
    }

    /**
     * The lookup goes through the client resource manager only on the first query for each
     * identifier.
     */
    private static boolean resourceExists(class_2960 id) {
        return RESOURCE_CACHE.computeIfAbsent(id,
                key -> class_310.method_1551().method_1478().method_14486(key).isPresent()
        );
    }

    /**
     * Trimming and lowercasing here means that " Pika_Hat " resolves to "pika_hat".
     */
    private static String normalize(String rawId) {
        return rawId == null ? "" : rawId.trim().toLowerCase(Locale.ROOT);
    }
}
