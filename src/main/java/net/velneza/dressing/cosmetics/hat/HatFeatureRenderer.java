/*
 * A player feature layer that draws the hat each player wears. resolveHatId chooses the id from
 * the local preview or equipment, or from the remote cache for other players. Drawing then tries
 * the GeckoLib renderer first. If that declines, numeric and crown ids are drawn as a shared item
 * stack carrying custom model data, and any other id as a Mimodel whose texture comes from the
 * model file or the player's skin. The matrix push made at the start is popped on every return
 * path after it.
 */
package net.velneza.dressing.cosmetics.hat;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import net.velneza.dressing.DressingPreviewState;
import net.velneza.dressing.RemoteDressingCache;
import net.velneza.dressing.data.DressingCategory;
import net.velneza.dressing.data.DressingItem;
import net.velneza.dressing.manager.DressingManager;
import net.minecraft.class_1799;
import net.minecraft.class_1802;
import net.minecraft.class_1921;
import net.minecraft.class_2960;
import net.minecraft.class_310;
import net.minecraft.class_3883;
import net.minecraft.class_3887;
import net.minecraft.class_4587;
import net.minecraft.class_4588;
import net.minecraft.class_4597;
import net.minecraft.class_4608;
import net.minecraft.class_591;
import net.minecraft.class_742;
import net.minecraft.class_7833;
import net.minecraft.class_811;
import net.minecraft.class_9280;
import net.minecraft.class_9334;

public class HatFeatureRenderer extends class_3887<class_742, class_591<class_742>> {
    public HatFeatureRenderer(class_3883<class_742, class_591<class_742>> context) {
        super(context);
    }

    /**
     * Both maps are unbounded caches: render layers are keyed by texture identifier and
     * identifiers by texture file name.
     */
    private static final Map<class_2960, class_1921> RENDER_LAYERS = new HashMap<>();
    private static final Map<String, class_2960> IDENTIFIERS = new HashMap<>();
    /**
     * A single stack is shared by every player, and its model data is rewritten whenever a
     * different value is needed.
     */
    private static final class_1799 LEGACY_HAT_STACK = new class_1799(class_1802.field_8330);
    /**
     * The starting value of -1 makes the first draw always set the model data.
     */
    private static int lastCmd = -1;
    
    @Override
    public void method_4199(class_4587 matrices, class_4597 vertexConsumers, int light, class_742 entity,
            float limbAngle, float limbDistance, float tickDelta, float animationProgress, float headYaw, float headPitch) {
        
        String hatId = resolveHatId(entity);
        if (hatId == null) return;
        
        // Numeric ids and crowns are item models selected by custom model data
        boolean isJsonModel = hatId.matches("\\d+") || hatId.startsWith("crown_");

        matrices.method_22903();
        
        // This applies the transform of the model part field_3398, so the hat follows that part.
        this.method_17165().field_3398.method_22703(matrices);

        // The pop is needed before returning because the push above has already happened.
        if (GeoHatRenderer.renderOnPlayer(matrices, vertexConsumers, light, entity, hatId, tickDelta)) {
            matrices.method_22909();
            return;
        }
        
        if (isJsonModel) {
            int cmd;
            if (hatId.equals("crown_dark")) cmd = 2500001;
            else if (hatId.equals("crown_light")) cmd = 2500002;
            else if (hatId.equals("crown_rainbow")) cmd = 2500003;
            else {
                // Ids that fail to parse, such as "crown_gold" or numbers beyond int range like
                // "99999999999", pop the stack and draw nothing.
                try { cmd = Integer.parseInt(hatId); } catch (NumberFormatException e) { matrices.method_22909(); return; }
            }
            
            // Setting the component only when the value changes avoids rewriting the stack every
            // frame while the same hat is drawn repeatedly.
            if (cmd != lastCmd) {
                LEGACY_HAT_STACK.method_57379(class_9334.field_49637, new class_9280(cmd));
                lastCmd = cmd;
            }
            // The item is moved down 0.25, turned 180 degrees and drawn at 0.625 scale.
            matrices.method_22904(0, -0.25, 0);
            matrices.method_22907(class_7833.field_40718.rotationDegrees(180.0f));
            matrices.method_22905(0.625f, 0.625f, 0.625f);
            
            class_310.method_1551().method_1480().method_23178(LEGACY_HAT_STACK, class_811.field_4316, light, class_4608.field_21444, matrices, vertexConsumers, entity.method_37908(), entity.method_5628());
        } else {
            // When no model is found, nothing is drawn and only the pop below runs.
            Mimodel model = MimodelRegistry.getModel(hatId);
            if (model != null) {
                matrices.method_22904(0, -0.5, 0);
                class_2960 texturePath;
                if (model.player_skin) {
                    // With player_skin set, the model is textured with this player's own skin.
                    texturePath = entity.method_52814().comp_1626();
                } else {
                    // Falls back to hatId + ".png". For example, "Top_Hat" gives
                    // "velneza:cosmetics/hats/top_hat.png".
                    String texName = (model.texture != null && !model.texture.isEmpty()) ? model.texture : hatId + ".png";
                    texturePath = IDENTIFIERS.computeIfAbsent(texName, k -> class_2960.method_60655("velneza", "cosmetics/hats/" + k.toLowerCase(Locale.ROOT)));
                }
                
                // Each texture gets one cached render layer, which is reused on later frames.
                class_4588 vertexConsumer = vertexConsumers.getBuffer(RENDER_LAYERS.computeIfAbsent(texturePath, class_1921::method_23578));
                
                MimodelRenderer.render(model, matrices, vertexConsumer, light, class_4608.field_21444);
            }
        }
        
        matrices.method_22909();
    }
    
    private static String resolveHatId(class_742 entity) {
        class_310 mc = class_310.method_1551();
        
        // The local player's preview takes priority over the equipped hat, so trying a hat on
        // shows it without equipping it.
        if (mc.field_1724 != null && entity.method_5667().equals(mc.field_1724.method_5667())) {
            String previewId = DressingPreviewState.getItemId(DressingCategory.HAT);
            if (previewId != null) return previewId;
            
            // Only slot 0 of the hat category is used.
            DressingItem item = DressingManager.getInstance().getEquippedItem(DressingCategory.HAT, 0);
            return item != null ? item.getItemId() : null;
        }
        
        RemoteDressingCache.RemoteEquipment eq = RemoteDressingCache.get(entity.method_5667());
        // A remote player with no cache entry wears no hat.
        if (eq == null) return null;
        return eq.getItemId(DressingCategory.HAT.id, 0);
    }
}
