package net.velneza.dressing.cosmetics.wings;

import java.util.HashMap;
import java.util.Map;

import net.velneza.dressing.DressingPreviewState;
import net.velneza.dressing.RemoteDressingCache;
import net.velneza.dressing.data.DressingCategory;
import net.velneza.dressing.data.DressingItem;
import net.velneza.dressing.manager.DressingManager;
import net.minecraft.class_1799;
import net.minecraft.class_1802;
import net.minecraft.class_310;
import net.minecraft.class_3883;
import net.minecraft.class_3887;
import net.minecraft.class_4587;
import net.minecraft.class_4597;
import net.minecraft.class_4608;
import net.minecraft.class_591;
import net.minecraft.class_742;
import net.minecraft.class_7833;
import net.minecraft.class_811;
import net.minecraft.class_9280;
import net.minecraft.class_9334;

/**
 * Affiche les ailes cosmétiques dans le dos du joueur.
 * item_id "volt_wings"  → custom model_data 2000001
 * item_id "asura_wings" → custom model_data 2100001
 * item_id numérique     → utilisé directement comme custom model_data
 *
 * Le rendu passe par un ItemStack vanilla portant le custom_model_data.
 */
public class WingsFeatureRenderer extends class_3887<class_742, class_591<class_742>> {

    /** Cache d'ItemStack par customModelData pour éviter d'en recréer à chaque frame. */
    private static final Map<Integer, class_1799> WINGS_STACK_CACHE = new HashMap<>();

    public WingsFeatureRenderer(class_3883<class_742, class_591<class_742>> context) {
        super(context);
    }

    /**
     * Draws only for a BODY id that is "volt_wings", "asura_wings" or all digits. Every other id
     * returns before the matrix stack is touched.
     */
    @Override
    public void method_4199(class_4587 matrices, class_4597 vertexConsumers,
                       int light, class_742 entity,
                       float limbAngle, float limbDistance, float tickDelta,
                       float animationProgress, float headYaw, float headPitch) {

        String id = resolveBodyId(entity);
        if (id == null) return;
        // Accepte les legacy strings "volt_wings"/"asura_wings" OU un customModelData
        // numérique (chaîne contenant uniquement des chiffres, ex. "22000001").
        boolean numericId = id.matches("\\d+");
        if (!id.equals("volt_wings") && !id.equals("asura_wings") && !numericId) return;

        // From here on, every exit must pop this entry so the caller's stack stays balanced.
        matrices.method_22903();

        // Attacher au corps
        this.method_17165().field_3391.method_22703(matrices);

        // Positionner dans le dos
        matrices.method_22904(0.0, 0.4, 0.125);

        // Scale réduit pour les IDs commençant par 22 ou 23
        if (id.startsWith("22") || id.startsWith("23")) {
            // The test runs on the raw id string, so it applies only to numeric ids starting with
            // 22 or 23 and never to the two named ids.
            matrices.method_22905(0.5f, 0.5f, 0.5f);
        }

        // Rotation pour orienter les ailes
        matrices.method_22907(class_7833.field_40716.rotationDegrees(180.0f));
        matrices.method_22907(class_7833.field_40718.rotationDegrees(180.0f));

        // Déterminer le customModelData
        int cmd;
        if (id.equals("volt_wings")) {
            cmd = 2000001;
        } else if (id.equals("asura_wings")) {
            cmd = 2100001;
        } else {
            // Custom ID numérique depuis getItemId() : on l'utilise tel quel.
            try {
                // An all-digit id can still exceed the int range (above 2147483647). That is the
                // case that ends up in the catch.
                cmd = Integer.parseInt(id);
            } catch (NumberFormatException ignored) {
                // Pop before returning, to match the push above.
                matrices.method_22909();
                return;
            }
        }

        // One stack per model value. Entries are never removed, and the map is not synchronised.
        class_1799 stack = WINGS_STACK_CACHE.computeIfAbsent(cmd, k -> {
            class_1799 s = new class_1799(class_1802.field_8153);
            s.method_57379(class_9334.field_49637, new class_9280(k));
            return s;
        });

        class_310.method_1551().method_1480().method_23178(
                stack,
                class_811.field_4319,
                light,
                class_4608.field_21444,
                matrices, vertexConsumers,
                entity.method_37908(), entity.method_5628()
        );
        matrices.method_22909();
    }

    /**
     * Résout l'identifiant cosmétique actif pour cette entity :
     *  - joueur local : preview en cours → sinon equipped (slot 0)
     *  - autres joueurs : RemoteDressingCache
     */
    private static String resolveBodyId(class_742 entity) {
        class_310 mc = class_310.method_1551();
        // The local player is recognised by comparing method_5667() with mc.field_1724. While
        // field_1724 is null, every entity takes the remote path.
        if (mc.field_1724 != null && entity.method_5667().equals(mc.field_1724.method_5667())) {
            String preview = DressingPreviewState.getItemId(DressingCategory.BODY);
            // A preview, when set, takes priority over the equipped item.
            if (preview != null) return preview;
            DressingItem eq = DressingManager.getInstance()
                    .getEquippedItem(DressingCategory.BODY, 0);
            return eq != null ? eq.getItemId() : null;
        } else {
            RemoteDressingCache.RemoteEquipment eq = RemoteDressingCache.get(entity.method_5667());
            if (eq == null) return null;
            // Only slot 0 is read, which matches BODY having exactly one slot (base = max = 1).
            return eq.getItemId(DressingCategory.BODY.id, 0);
        }
    }
}
