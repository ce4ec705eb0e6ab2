/*
 * Draws a pulsing ground circle and a bobbing, camera-facing diamond at the tracked quest step's
 * position, and reports progress when the camera is inside a go-to-location step's radius. render
 * is the only entry point. It filters by tracked quest, step, circle flag, instance and dimension,
 * then computes the offset from the camera and may trigger progression. It then queues the shapes
 * into the immediate buffer and draws them. lastProgressionAttempt is static state shared by every
 * frame and throttles progression to one attempt every four seconds.
 */
package net.velneza.client.gui;

import net.velneza.client.phone.PhoneDataManager;
import net.velneza.client.phone.QuestManager;
import net.velneza.client.session.SessionManager;
import net.velneza.network.BackendSync;

public class QuestMarkerRenderer {

    /**
     * Millisecond timestamp of the last progression attempt. It starts at 0, so the first
     * qualifying frame always passes the 4000 ms check.
     */
    private static long lastProgressionAttempt = 0;

    /**
     * A plain white texture, so the vertex colours alone decide the colour of the shapes; the
     * translucent layer built from it is shared by the circle and the arrow.
     */
    private static final net.minecraft.class_2960 TEX_WHITE =
            net.minecraft.class_2960.method_60655("minecraft", "textures/misc/white.png");
    private static final net.minecraft.class_1921 LAYER_TRANSLUCENT =
            net.minecraft.class_1921.method_23580(TEX_WHITE);

    /**
     * Unit-circle tables with 33 entries, so index i + 1 stays valid for the last of the 32
     * segments; entry 32 is the full turn and closes the ring.
     */
    private static final float[] COS_32 = new float[33];
    private static final float[] SIN_32 = new float[33];
    static {
        for (int i = 0; i <= 32; i++) {
            // For example, i = 8 gives π/2, so COS_32[8] is about 0 and SIN_32[8] is 1.
            double a = i * Math.PI * 2.0 / 32.0;
            COS_32[i] = (float) Math.cos(a);
            SIN_32[i] = (float) Math.sin(a);
        }
    }

    public static void render(net.minecraft.class_4587 matrices, net.minecraft.class_4184 camera, float tickDelta) {
        net.minecraft.class_310 mc = net.minecraft.class_310.method_1551();
        if (mc.field_1687 == null || mc.field_1724 == null) {
            return; // Guard de sécurité
        }
        QuestManager.Quest tracked = QuestManager.getTrackedQuest();

        if (tracked == null || tracked.isCompleted()) {
            return; // Plus de quête à suivre
        }
        QuestManager.Step step = tracked.getCurrentStep();
        if (step == null || !step.hasLocation()) {
            return; // Pas d'étape ou pas de position pour cette étape
        }

        if (!step.circleOn) {
            return; // Cercle désactivé pour cette étape
        }

        // A step that names an instance type only shows when the session type matches it, ignoring
        // case. A null step number accepts any instance number. Otherwise Objects.equals must
        // hold, so a null current number never matches a set one.
        if (step.instanceType != null && !step.instanceType.isEmpty()) {
            String currentType = SessionManager.getCurrentInstanceType();
            Integer currentNum = SessionManager.getCurrentInstanceNumber();
            if (!step.instanceType.equalsIgnoreCase(currentType)) return;
            if (step.instanceNumber != null && !java.util.Objects.equals(step.instanceNumber, currentNum)) return;
        }

        // A null or empty step dimension matches every world; otherwise it must equal this world's
        // key identifier, ignoring case.
        String dim = mc.field_1687.method_27983().method_29177().toString();
        if (step.dimension != null && !step.dimension.isEmpty() && !step.dimension.equalsIgnoreCase(dim)) return;

        // Offsets are measured from the camera rather than the player, so they can be used
        // directly as the translations in the draw helpers.
        net.minecraft.class_243 cam = camera.method_19326();
        double dx = step.x - cam.field_1352;
        double dy = step.y - cam.field_1351;
        double dz = step.z - cam.field_1350;
        // The squared distance avoids a square root, so every threshold below is squared too; for
        // example, radius 3 compares against 9.
        double distanceSq = dx * dx + dy * dy + dz * dz;

        // ── LOGIQUE DE PROGRESSION BACKEND ET LOCALE ──────────────────────────
        if (step.goToLocation && distanceSq < step.radius * step.radius) {
            // Progression runs from the render path, so it is rate-limited to one attempt per 4000
            // ms. The timestamp is stored before the call, so a slow or failing request is not
            // repeated on every frame.
            long now = System.currentTimeMillis();
            if (now - lastProgressionAttempt > 4000) {
                lastProgressionAttempt = now;

                // Arena steps complete locally. The first arena step whose stepId matches,
                // ignoring case, ends the search, and it is completed only if it is still active.
                if ("arena_active".equals(tracked.id) && step.stepId != null) {
                    if (net.velneza.arena.ArenaManager.activeArena != null) {
                        for (net.velneza.arena.ArenaQuestStep aqs : net.velneza.arena.ArenaManager.activeArena.questSteps) {
                            if (aqs.stepId.toString().equalsIgnoreCase(step.stepId)) {
                                if (net.velneza.arena.ArenaManager.isStepActive(aqs, net.velneza.arena.ArenaManager.activeArena)) {
                                    net.velneza.arena.ArenaManager.completeStep(aqs);
                                }
                                break;
                            }
                        }
                    }
                } else {
                    // The backend receives the player UUID lowercased and without dashes. On
                    // success, quests are reloaded and phone data is synced. Errors are dropped,
                    // and the next try waits out the throttle.
                    String uuid = mc.field_1724.method_5667().toString().replace("-", "").toLowerCase();
                    BackendSync.incrementQuestStepProgressAsync(uuid, tracked.id, step.index, 1,
                            res -> {
                                QuestManager.refreshQuests(uuid);
                                PhoneDataManager.forceSync(); // force un sync immédiat
                            },
                            err -> {} // Échec ignoré ; nouvelle tentative après le délai de 4 s
                    );
                }
            }
        }

        // Both shapes are queued into this shared buffer and flushed together by the call at the
        // end of render.
        net.minecraft.class_4597.class_4598 immediate = mc.method_22940().method_23000();

        // Main quests are amber, all others cyan. For example, 0xF59E0B splits into r = 245, g =
        // 158, b = 11. The alpha byte is discarded because each shape sets its own alpha.
        int color = "main".equals(tracked.questType) ? 0xFFF59E0B : 0xFF22D3EE;
        int r = (color >> 16) & 0xFF, g = (color >> 8) & 0xFF, b = color & 0xFF;

        // The circle is drawn within 100 blocks (10000 squared) and lifted 0.1 above the step's y.
        if (distanceSq < 100 * 100) renderCircle(matrices, immediate, dx, dy + 0.1, dz, step.radius, r, g, b);
        // The arrow appears when the squared distance exceeds twice the squared radius, that is
        // beyond about 1.41 × radius (radius 5 gives about 7.07 blocks), and it floats 2.5 above
        // the point. Between that distance and 100 blocks, both shapes show at once.
        if (distanceSq > step.radius * step.radius * 2) renderFloatingArrow(matrices, camera, dx, dy + 2.5, dz, r, g, b, immediate);

        immediate.method_22993();
    }

    /**
     * Builds a flat disc from 32 wedges in the horizontal plane. Each quad repeats the centre
     * vertex, so it degenerates into a triangle whose centre is half as opaque as its rim. The
     * push and pop keep the translation from reaching later draws.
     */
    private static void renderCircle(net.minecraft.class_4587 matrices, net.minecraft.class_4597 immediate, double x, double y, double z, double radius, int r, int g, int b) {
        matrices.method_22903();
        matrices.method_22904(x, y, z);

        net.minecraft.class_4588 vc = immediate.getBuffer(LAYER_TRANSLUCENT);
        org.joml.Matrix4f mat = matrices.method_23760().method_23761();

        float rad = (float) radius;
        int segments = 32;

        // Alpha pulses over a 2-second cycle between 80 and 160: time 0.25 gives sin = 1 and alpha
        // 160, while time 0.75 gives 80.
        float time = (System.currentTimeMillis() % 2000) / 2000f;
        int alpha = (int)(120 + Math.sin(time * Math.PI * 2) * 40);

        for (int i = 0; i < segments; i++) {
            float x1 = COS_32[i] * rad, z1 = SIN_32[i] * rad;
            float x2 = COS_32[i + 1] * rad, z2 = SIN_32[i + 1] * rad;

            vc.method_22918(mat, 0, 0, 0).method_1336(r, g, b, alpha / 2).method_22913(0, 0).method_22922(net.minecraft.class_4608.field_21444).method_60803(15728880).method_22914(0, 1, 0);
            vc.method_22918(mat, x1, 0, z1).method_1336(r, g, b, alpha).method_22913(0, 1).method_22922(net.minecraft.class_4608.field_21444).method_60803(15728880).method_22914(0, 1, 0);
            vc.method_22918(mat, x2, 0, z2).method_1336(r, g, b, alpha).method_22913(1, 1).method_22922(net.minecraft.class_4608.field_21444).method_60803(15728880).method_22914(0, 1, 0);
            vc.method_22918(mat, 0, 0, 0).method_1336(r, g, b, alpha / 2).method_22913(1, 0).method_22922(net.minecraft.class_4608.field_21444).method_60803(15728880).method_22914(0, 1, 0);
        }
        matrices.method_22909();
    }

    /**
     * Draws one diamond-shaped quad that bobs ±0.2 blocks with a period of about 2.5 s (2π × 400
     * ms). It is turned by the camera's yaw and pitch so it faces the viewer.
     */
    private static void renderFloatingArrow(net.minecraft.class_4587 matrices, net.minecraft.class_4184 camera, double x, double y, double z, int r, int g, int b, net.minecraft.class_4597 immediate) {
        matrices.method_22903();

        double bob = Math.sin(System.currentTimeMillis() / 400.0) * 0.2;
        matrices.method_22904(x, y + bob, z);

        matrices.method_22907(net.minecraft.class_7833.field_40716.rotationDegrees(-camera.method_19330()));
        matrices.method_22907(net.minecraft.class_7833.field_40714.rotationDegrees(camera.method_19329()));

        // After this halving, the diamond, which is 2 units tall and 1 wide in its vertices, spans
        // 1 block by 0.5.
        matrices.method_22905(0.5f, 0.5f, 0.5f);

        net.minecraft.class_4588 vc = immediate.getBuffer(LAYER_TRANSLUCENT);
        org.joml.Matrix4f mat = matrices.method_23760().method_23761();
        int a = 200;
        vc.method_22918(mat,  0, -1, 0).method_1336(r, g, b, a).method_22913(0, 0).method_22922(net.minecraft.class_4608.field_21444).method_60803(15728880).method_22914(0, 1, 0);
        vc.method_22918(mat,  0.5f, 0, 0).method_1336(r, g, b, a).method_22913(0, 0).method_22922(net.minecraft.class_4608.field_21444).method_60803(15728880).method_22914(0, 1, 0);
        vc.method_22918(mat,  0, 1, 0).method_1336(r, g, b, a).method_22913(0, 0).method_22922(net.minecraft.class_4608.field_21444).method_60803(15728880).method_22914(0, 1, 0);
        vc.method_22918(mat, -0.5f, 0, 0).method_1336(r, g, b, a).method_22913(0, 0).method_22922(net.minecraft.class_4608.field_21444).method_60803(15728880).method_22914(0, 1, 0);

        matrices.method_22909();
    }
}
