package net.velneza.loupgarou;

import net.minecraft.class_1921;
import net.minecraft.class_2338;
import net.minecraft.class_2960;
import net.minecraft.class_310;
import net.minecraft.class_4184;
import net.minecraft.class_4587;
import net.minecraft.class_4588;
import net.minecraft.class_4597;
import net.minecraft.class_4608;

import org.joml.Matrix4f;

/**
 * Rend les zones d'effet du jeu (Maison et Zone de Mort).
 * Dessine :
 * - Un beacon (faisceau lumineux) au centre de la maison le soir (phase sunset).
 * - Un anneau holographique / disque 3D coloré au sol pour la maison.
 * - Un anneau de danger rouge au sol pour la zone de mort.
 */
public class LoupGarouZoneRenderer {

    private static final class_2960 TEX_WHITE = class_2960.method_60655("minecraft", "textures/misc/white.png");
    private static final class_1921 LAYER_TRANSLUCENT = class_1921.method_23580(TEX_WHITE);

    // Pre-calculated trigonometric values for 64 segments
    private static final float[] COS_64 = new float[65];
    private static final float[] SIN_64 = new float[65];
    static {
        for (int i = 0; i <= 64; i++) {
            double angle = i * Math.PI * 2.0 / 64.0;
            COS_64[i] = (float) Math.cos(angle);
            SIN_64[i] = (float) Math.sin(angle);
        }
    }
    // Pre-calculated trigonometric values for 8 segments (beacon beam)
    private static final float[] COS_8 = new float[9];
    private static final float[] SIN_8 = new float[9];
    static {
        for (int i = 0; i <= 8; i++) {
            double angle = i * Math.PI * 2.0 / 8.0;
            COS_8[i] = (float) Math.cos(angle);
            SIN_8[i] = (float) Math.sin(angle);
        }
    }

    /**
     * Rend les zones autour de la maison de la partie en cours.
     */
    public static void render(class_4587 matrices, class_4184 camera, float tickDelta) {
        // Nothing is drawn outside a game or when no house position is set.
        if (!LoupGarouState.isInGame()) return;

        class_2338 housePos = LoupGarouState.getHousePos();
        if (housePos == null) return;

        try {
            // Position du centre de la maison
            double hx = housePos.method_10263() + 0.5;
            double hy = housePos.method_10264();
            double hz = housePos.method_10260() + 0.5;

            // Distance maximale de rendu : 300 blocs
            double dx = hx - camera.method_19326().field_1352;
            double dy = hy - camera.method_19326().field_1351;
            double dz = hz - camera.method_19326().field_1350;
            // Compared with squared distance to avoid a square root: 300 * 300 = 90000.
            if (dx * dx + dy * dy + dz * dz > 90000.0) return;

            class_310 client = class_310.method_1551();
            class_4597.class_4598 immediate = client.method_22940().method_23000();

            String sub = LoupGarouState.getSubPhase();
            boolean isSunset = "sunset".equals(sub);

            // 1. Dessiner le cercle holographique de la maison
            // (Cyan/Vert élégant : RGB 0, 255, 180)
            renderHologramZone(matrices, immediate, dx, dy, dz, (float) LoupGarouState.HOUSE_RADIUS, 0, 255, 180, 80, isSunset);

            // 2. Dessiner le cercle de la zone de mort
            // (Rouge néon : RGB 255, 50, 50)
            renderHologramZone(matrices, immediate, dx, dy, dz, (float) LoupGarouState.DEATH_RADIUS, 255, 50, 50, 100, false);

            // 3. Dessiner le faisceau VERT FLUO si on est au coucher du soleil
            if (isSunset) {
                // Drawn only during the "sunset" sub-phase, the same flag that makes the house
                // ring's wall tall.
                renderBeaconBeam(matrices, immediate, dx, dy, dz, 0, 255, 200, 150);
            }

            // Called once, after all three shapes are added to the same buffer.
            immediate.method_22993();
        } catch (Exception ignored) {}
    }

    /**
     * Dessine un disque/anneau animé au sol à une certaine position 3D.
     */
    private static void renderHologramZone(class_4587 matrices, class_4597 consumers, double x, double y, double z, float radius, int r, int g, int b, int baseAlpha, boolean tall) {
        matrices.method_22903();
        // Raised 0.1 block above the base height.
        matrices.method_22904(x, y + 0.1, z);

        class_4588 vc = consumers.getBuffer(LAYER_TRANSLUCENT);
        Matrix4f mat = matrices.method_23760().method_23761();

        // Calcule la transparence animée (pulsation) entre baseAlpha - baseAlpha/4 et baseAlpha + baseAlpha/4
        float time = (System.currentTimeMillis() % 2000) / 2000.0f;
        // Integer division sets the swing. Example: baseAlpha 80 pulses between 60 and 100 over a
        // 2-second cycle; 100 pulses between 75 and 125.
        int alpha = (int) (baseAlpha + Math.sin(time * Math.PI * 2.0) * (baseAlpha / 4));

        int segments = 64;
        // The floor is a 0.4-block-wide band, not a full disc: the inner edge uses half alpha and
        // the outer edge full alpha.
        float innerRadius = radius - 0.4f;
        // The wall is 3 blocks tall when tall is set, 0.5 otherwise. It fades from alpha at the
        // ground to 0 at the top.
        float height = tall ? 3.0f : 0.5f;

        for (int i = 0; i < segments; i++) {
            float x1 = COS_64[i];
            float z1 = SIN_64[i];
            float x2 = COS_64[i + 1];
            float z2 = SIN_64[i + 1];

            // --- 1. Sol de l'effet (Disque circulaire plein transparent) ---
            // Face du haut (Y+)
            vc.method_22918(mat, x1 * innerRadius, 0, z1 * innerRadius).method_1336(r, g, b, alpha / 2).method_22913(0, 0).method_22922(class_4608.field_21444).method_60803(15728880).method_22914(0, 1, 0);
            vc.method_22918(mat, x2 * innerRadius, 0, z2 * innerRadius).method_1336(r, g, b, alpha / 2).method_22913(0, 0).method_22922(class_4608.field_21444).method_60803(15728880).method_22914(0, 1, 0);
            vc.method_22918(mat, x2 * radius, 0, z2 * radius).method_1336(r, g, b, alpha).method_22913(0, 0).method_22922(class_4608.field_21444).method_60803(15728880).method_22914(0, 1, 0);
            vc.method_22918(mat, x1 * radius, 0, z1 * radius).method_1336(r, g, b, alpha).method_22913(0, 0).method_22922(class_4608.field_21444).method_60803(15728880).method_22914(0, 1, 0);

            // --- 2. Bordure murale (Mur cylindrique rayonnant vers l'extérieur, Hologramme) ---
            // Face extérieure (normale sortante)
            vc.method_22918(mat, x1 * radius, 0, z1 * radius).method_1336(r, g, b, alpha).method_22913(0, 0).method_22922(class_4608.field_21444).method_60803(15728880).method_22914(x1, 0, z1);
            vc.method_22918(mat, x2 * radius, 0, z2 * radius).method_1336(r, g, b, alpha).method_22913(0, 0).method_22922(class_4608.field_21444).method_60803(15728880).method_22914(x2, 0, z2);
            vc.method_22918(mat, x2 * radius, height, z2 * radius).method_1336(r, g, b, 0).method_22913(0, 0).method_22922(class_4608.field_21444).method_60803(15728880).method_22914(x2, 0, z2);
            vc.method_22918(mat, x1 * radius, height, z1 * radius).method_1336(r, g, b, 0).method_22913(0, 0).method_22922(class_4608.field_21444).method_60803(15728880).method_22914(x1, 0, z1);
        }

        matrices.method_22909();
    }

    /**
     * Dessine le faisceau de lumière holographique (style balise / beacon) 
     * montant vers le ciel depuis le sol de la maison.
     */
    private static void renderBeaconBeam(class_4587 matrices, class_4597 consumers, double x, double y, double z, int r, int g, int b, int alpha) {
        matrices.method_22903();
        matrices.method_22904(x, y, z);

        class_4588 vc = consumers.getBuffer(LAYER_TRANSLUCENT);
        Matrix4f mat = matrices.method_23760().method_23761();

        float beamRadius = 0.5f;
        float beamHeight = 256.0f;
        int segments = 8;

        for (int i = 0; i < segments; i++) {
            // 8 segments on a 0.5-block radius. The beam rises 256 blocks and fades from the given
            // alpha at the base to 0 at the top.
            float x1 = COS_8[i] * beamRadius;
            float z1 = SIN_8[i] * beamRadius;
            float x2 = COS_8[i + 1] * beamRadius;
            float z2 = SIN_8[i + 1] * beamRadius;

            // Côté vertical du faisceau transparent dégradé
            vc.method_22918(mat, x1, 0, z1).method_1336(r, g, b, alpha).method_22913(0, 0).method_22922(class_4608.field_21444).method_60803(15728880).method_22914(0, 1, 0);
            vc.method_22918(mat, x2, 0, z2).method_1336(r, g, b, alpha).method_22913(0, 0).method_22922(class_4608.field_21444).method_60803(15728880).method_22914(0, 1, 0);
            vc.method_22918(mat, x2, beamHeight, z2).method_1336(r, g, b, 0).method_22913(0, 0).method_22922(class_4608.field_21444).method_60803(15728880).method_22914(0, 1, 0);
            vc.method_22918(mat, x1, beamHeight, z1).method_1336(r, g, b, 0).method_22913(0, 0).method_22922(class_4608.field_21444).method_60803(15728880).method_22914(0, 1, 0);
        }

        matrices.method_22909();
    }
}
