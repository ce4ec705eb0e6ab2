/*
 * Draws translucent markers in the world around the camera from the shared PokeventState. It draws
 * rings with sky beams for spawn POIs, for a live capture zone and for capture quests, short beams
 * for unexpired death drops in the current dimension, and a tall ring wall for the safezone.
 * render is the only public entry: it checks visibility, feeds one shared immediate buffer through
 * the private draw helpers, and draws that buffer once at the end if any helper added geometry.
 * Each helper places its vertices relative to the camera and reads sine and cosine tables built
 * once in the static block. Pulsing alpha comes from the system clock on the same 2000 ms cycle
 * for every shape.
 */
package net.velneza.pokevent;

import java.util.Iterator;
import java.util.List;

import net.velneza.util.VelneZaDiagnostics;
import net.minecraft.class_1921;
import net.minecraft.class_2960;
import net.minecraft.class_310;
import net.minecraft.class_4184;
import net.minecraft.class_4587;
import net.minecraft.class_4588;
import net.minecraft.class_4597;
import net.minecraft.class_4608;

import org.joml.Matrix4f;

/**
 * Renderer PoI (Points d'Intérêt) pour Pokevent
 */
public class PokeventPoiRenderer {

    // --- CONSTANTES TRIGONOMÉTRIQUES PRÉCALCULÉES ---
    private static final float[] COS_64 = new float[65];
    private static final float[] SIN_64 = new float[65];
    private static final float[] COS_WALL = new float[129]; // 2x résolution pour le mur 3D
    private static final float[] SIN_WALL = new float[129];
    /**
     * The 8-step tables give the sky beam its eight sides.
     */
    private static final float[] COS_8 = new float[9];
    private static final float[] SIN_8 = new float[9];

    static {
        // Each table covers n equal steps of a full turn plus one extra entry at index n, which
        // matches index 0 up to float rounding. The draw loops read entries i and i + 1 for i
        // below n, so the last segment closes the ring without wrapping the index. For n = 64,
        // step 16 is an angle of π/2, with cos near 0 and sin 1.
        for (int i = 0; i <= 64; i++) {
            double angle = (Math.PI * 2.0 * i) / 64.0;
            COS_64[i] = (float) Math.cos(angle);
            SIN_64[i] = (float) Math.sin(angle);
        }
        for (int i = 0; i <= 128; i++) {
            double angle = (Math.PI * 2.0 * i) / 128.0;
            COS_WALL[i] = (float) Math.cos(angle);
            SIN_WALL[i] = (float) Math.sin(angle);
        }
        for (int i = 0; i <= 8; i++) {
            double angle = (Math.PI * 2.0 * i) / 8.0;
            COS_8[i] = (float) Math.cos(angle);
            SIN_8[i] = (float) Math.sin(angle);
        }
    }

    // Texture blanche vanilla pour permettre le mélange de couleurs (Tintage)
    private static final class_2960 TEX_WHITE = class_2960.method_60655("minecraft", "textures/misc/white.png");
    
    // RenderType translucide basé sur la texture blanche
    private static final class_1921 LAYER_TRANSLUCENT = class_1921.method_23580(TEX_WHITE);

    /**
     * tickDelta is not read here; every animation follows the system clock instead.
     */
    public static void render(class_4587 matrices, class_4184 camera, float tickDelta) {
        // The disabled flag wins over every other flag, including the admin override.
        if (PokeventState.isPokeventDisabled) return;

        class_310 client = class_310.method_1551();

        // Check if circles should be visible
        boolean showCircles = false;
        // Admins see circles only through their override flag, whatever their joined status or the
        // game state. Other players must have joined and have a game state that, upper-cased, is
        // one of the five listed states, so "ingame" passes while a null state hides everything.
        if (PokeventState.isAdmin) {
            // Les admins suivent le réglage de leur interrupteur
            showCircles = PokeventState.adminCircleVisibilityOverride;
        } else if (PokeventState.hasJoined && PokeventState.gameState != null) {
            // Les joueurs voient les cercles uniquement dans les états actifs
            String gs = PokeventState.gameState.toUpperCase();
            showCircles = gs.equals("WAITING") || gs.equals("STARTING") || 
                          gs.equals("INGAME") || gs.equals("RUNNING") || gs.equals("SUDDEN_DEATH");
        }

        if (!showCircles) return;

        try {
            // One immediate buffer source is shared by all helpers below. They only add vertices,
            // and the single call at the end draws what was buffered.
            class_4597.class_4598 immediate = client.method_22940().method_23000();
            boolean renderedAny = false;

            // --- 1. DESSIN DES ZONES POI (SPAWNS) ---
            if (PokeventState.pois != null && !PokeventState.pois.isEmpty()) {
                // Each POI is drawn independently, in list order.
                for (PokeventState.PoiData poi : PokeventState.pois) {
                    // Skip if explicitly set to "None"
                    if (poi.color != null && poi.color.equalsIgnoreCase("None")) continue;
                    
                    // Distance culling simple (300 blocs)
                    double relX = poi.x - camera.method_19326().field_1352;
                    double relY = poi.y - camera.method_19326().field_1351; 
                    double relZ = poi.z - camera.method_19326().field_1350;
                    
                    // 90000 is 300 squared, so anything more than 300 blocks away in 3D is skipped
                    // without taking a square root. A POI 200 blocks east and 250 blocks up gives
                    // 40000 + 62500 = 102500 and is culled.
                    if (relX*relX + relY*relY + relZ*relZ > 90000.0) continue;

                    // Couleurs (hex -> RGB)
                    int r = 0, g = 229, b = 255; // Défaut Cyan
                    // A leading # is read as hex RGB, so "#30D158" gives r 0x30, g 0xD1 and b
                    // 0x58. Bits above 24 are masked away. A value that fails to parse, such as
                    // one with a non-hex digit or eight digits starting 8 to F that overflow int,
                    // throws before any channel is assigned, so cyan stays. Named colors match
                    // ignoring case, and unknown names also keep cyan.
                    try {
                        if (poi.color != null && poi.color.startsWith("#")) {
                            int color = Integer.parseInt(poi.color.substring(1), 16);
                            r = (color >> 16) & 0xFF;
                            g = (color >> 8) & 0xFF;
                            b = (color & 0xFF);
                        } else if (poi.color != null) {
                            if (poi.color.equalsIgnoreCase("Vert")) { r = 0x30; g = 0xD1; b = 0x58; }
                            else if (poi.color.equalsIgnoreCase("Bleu")) { r = 0x00; g = 0x7A; b = 0xFF; }
                            else if (poi.color.equalsIgnoreCase("Jaune")) { r = 0xFF; g = 0xD6; b = 0x0A; }
                            else if (poi.color.equalsIgnoreCase("Rouge")) { r = 0xFF; g = 0x45; b = 0x3A; }
                            else if (poi.color.equalsIgnoreCase("explo")) { r = 0x5A; g = 0xC8; b = 0xFA; }
                        }
                    } catch (Exception ignored) {}
                    
                    // The circle and the beam share the same camera-relative origin and color.
                    renderPoiCircle(matrices, immediate, relX, relY, relZ, (float)poi.radius, r, g, b);
                    renderPoiBeaconBeam(matrices, immediate, relX, relY, relZ, r, g, b);
                    renderedAny = true;
                }
            }

            // --- 2. DESSIN DE LA ZONE POC LIVE (Override visuel) ---
            if (PokeventState.activeZoneCaptureEvent != null) {
                // The live capture zone ignores any POI color and always uses the fixed purple at
                // its own radius.
                PokeventState.ZoneCaptureEvent evt = PokeventState.activeZoneCaptureEvent;
                double relX = evt.x - camera.method_19326().field_1352;
                double relY = evt.y - camera.method_19326().field_1351;
                double relZ = evt.z - camera.method_19326().field_1350;
                
                if (relX*relX + relY*relY + relZ*relZ <= 90000.0) {
                    // Couleur PoC force : Rose/Purple (#D000FF)
                    int r = 208, g = 0, b = 255;
                    renderPoiCircle(matrices, immediate, relX, relY, relZ, (float)evt.radius, r, g, b);
                    renderPoiBeaconBeam(matrices, immediate, relX, relY, relZ, r, g, b);
                    renderedAny = true;
                }
            }

            // --- 3. DESSIN DES QUÊTES PoC (hors zone déjà dessinée par l'event live) ---
            List<PokeventState.ActiveQuest> quests = PokeventState.activeQuestsList;
            if (quests != null && !quests.isEmpty()) {
                for (PokeventState.ActiveQuest q : quests) {
                    // The type match ignores case, and quests of other types are not drawn here.
                    if (q.type != null && q.type.equalsIgnoreCase("EVENT_POC_CAPTURE")) {
                        // Si l'event live est à la même position, il a déjà dessiné ce PoC.
                        if (PokeventState.activeZoneCaptureEvent != null) {
                            double evtX = PokeventState.activeZoneCaptureEvent.x;
                            double evtZ = PokeventState.activeZoneCaptureEvent.z;
                            // The duplicate check compares only X and Z within 0.1 blocks and
                            // ignores Y, so a quest in the live event's column is skipped even at
                            // a different height. A quest missing X or Z is never treated as a
                            // duplicate.
                            if (q.x != null && q.z != null && Math.abs(q.x - evtX) < 0.1 && Math.abs(q.z - evtZ) < 0.1) {
                                continue; // Déjà géré proprement par la branche 2
                            }
                        }
                        
                        // Quests without all three coordinates are not drawn.
                        if (q.x != null && q.y != null && q.z != null) {
                            double relX = q.x - camera.method_19326().field_1352;
                            double relY = q.y - camera.method_19326().field_1351;
                            double relZ = q.z - camera.method_19326().field_1350;
                            
                            if (relX*relX + relY*relY + relZ*relZ <= 90000.0) {
                                float radius = 15.0f; // Rayon par défaut
                                // Tentative de déduire le rayon depuis les POIs statiques
                                if (q.extra != null && PokeventState.pois != null) {
                                    for (PokeventState.PoiData p : PokeventState.pois) {
                                        if (p.name != null && p.name.equalsIgnoreCase(q.extra)) {
                                            radius = (float)p.radius;
                                            break;
                                        }
                                    }
                                }
                                int r = 208, g = 0, b = 255; // Forcé Violet
                                renderPoiCircle(matrices, immediate, relX, relY, relZ, radius, r, g, b);
                                renderPoiBeaconBeam(matrices, immediate, relX, relY, relZ, r, g, b);
                                renderedAny = true;
                            }
                        }
                    }
                }
            }

            // --- 4. DESSIN DES LOOT DROPS DE MORT ---
            if (PokeventState.activeDeathDrops != null && !PokeventState.activeDeathDrops.isEmpty()) {
                // Read once before the loop. dimEquals then compares only the part after the
                // colon.
                String currentDim = client.field_1687.method_27983().method_29177().toString();
                for (PokeventState.DeathDrop drop : PokeventState.activeDeathDrops) {
                    // Expired drops are skipped each frame but are not removed from the list here.
                    if (drop.isExpired()) continue;
                    if (!dimEquals(drop.dimension, currentDim)) continue;
                    
                    double relX = drop.x - camera.method_19326().field_1352;
                    double relY = drop.y - camera.method_19326().field_1351;
                    double relZ = drop.z - camera.method_19326().field_1350;
                    
                    if (relX*relX + relY*relY + relZ*relZ <= 90000.0) {
                        renderDeathDropBeam(matrices, immediate, relX, relY, relZ);
                        renderedAny = true;
                    }
                }
            }

            // --- 5. RENDU DU MUR DE SAFEZONE ---
            if (PokeventState.safezoneRadius > 0.0 && PokeventState.safezoneRadius < 5000.0) {
                // A radius that is zero, negative, or 5000 and above skips the wall entirely. The
                // helper's result is OR-ed in, so a wall alone is enough to trigger the final
                // draw.
                renderedAny |= renderSafezoneWall(matrices, immediate, camera);
            }

            if (renderedAny) {
                // When every category is empty or culled, nothing was buffered and the draw call
                // is skipped.
                immediate.method_22993();
            }

        } catch (Exception e) {
            // Any exception ends this frame's drawing, final draw call included, and only its
            // message is logged. The next frame starts over.
            VelneZaDiagnostics.error("[Pokevent-Renderer] Error: " + e.getMessage());
        }
    }

    /**
     * Vérifie si deux identifiants de dimension correspondent (comparaison du chemin)
     */
    private static boolean dimEquals(String stored, String current) {
        // A null on either side never matches, so a drop with no stored dimension is never shown.
        if (stored == null || current == null) return false;
        // Only the second colon-separated segment is compared, ignoring case.
        // "minecraft:overworld" therefore matches a bare "Overworld", and namespaces are never
        // compared.
        String s = stored.contains(":") ? stored.split(":")[1] : stored;
        String c = current.contains(":") ? current.split(":")[1] : current;
        return s.equalsIgnoreCase(c);
    }

    /**
     * Rend un petit beacon cyan vertical (style loot) en deux quads croisés.
     *
     * @param matrices  Pile de matrices
     * @param immediate Buffer source
     * @param relX X relatif à la caméra
     * @param relY Y relatif à la caméra (niveau du sol du drop)
     * @param relZ Z relatif à la caméra
     */
    private static void renderDeathDropBeam(class_4587 matrices, class_4597.class_4598 immediate, double relX, double relY, double relZ) {
        // The translation is undone by the matching call at the end of the method, so later
        // helpers start from the unshifted stack.
        matrices.method_22903();
        matrices.method_22904(relX, relY, relZ);

        // This beam uses a different render layer from the POI shapes. It writes only position and
        // color for each vertex, while the shapes on LAYER_TRANSLUCENT also write texture,
        // overlay, light and normal.
        class_4588 vc = immediate.getBuffer(class_1921.method_49042());
        Matrix4f mat = matrices.method_23760().method_23761();

        long now = System.currentTimeMillis();
        float pulse = (now % 2000) / 2000.0F;
        // Alpha swings 110 ± 30 over 2000 ms: at now % 2000 = 500 the sine is 1 and alpha is 140,
        // and at 1500 it is 80.
        int alpha = (int) (110.0 + Math.sin(pulse * Math.PI * 2.0) * 30.0);

        int r = 0, g = 229, b = 255;
        float halfWidth = 0.5F;
        float beamHeight = 3.0F;

        // Quad sur l'axe X, dégradé vers le haut
        vc.method_22918(mat, -halfWidth, 0.0F, 0.0F).method_1336(r, g, b, alpha);
        vc.method_22918(mat, halfWidth, 0.0F, 0.0F).method_1336(r, g, b, alpha);
        vc.method_22918(mat, halfWidth, beamHeight, 0.0F).method_1336(r, g, b, 0);
        vc.method_22918(mat, -halfWidth, beamHeight, 0.0F).method_1336(r, g, b, 0);

        // Quad sur l'axe Z
        vc.method_22918(mat, 0.0F, 0.0F, -halfWidth).method_1336(r, g, b, alpha);
        vc.method_22918(mat, 0.0F, 0.0F, halfWidth).method_1336(r, g, b, alpha);
        vc.method_22918(mat, 0.0F, beamHeight, halfWidth).method_1336(r, g, b, 0);
        vc.method_22918(mat, 0.0F, beamHeight, -halfWidth).method_1336(r, g, b, 0);

        matrices.method_22909();
    }

    /**
     * Rend le mur 3D de la safezone.
     * La couleur dépend de la position de la caméra par rapport au bord :
     * rouge à l'extérieur, jaune près du bord, vert à l'intérieur.
     */
    private static boolean renderSafezoneWall(class_4587 matrices, class_4597.class_4598 immediate, class_4184 camera) {
        // Only horizontal distance to the center is used, so the camera's height never affects
        // color or culling.
        double camX = camera.method_19326().field_1352;
        double camZ = camera.method_19326().field_1350;

        double cx = PokeventState.safezoneCenterX;
        double cz = PokeventState.safezoneCenterZ;
        // A non-negative visual radius takes precedence over the real one. A negative value falls
        // back to safezoneRadius, which render has already checked to lie between 0 and 5000.
        double radius = PokeventState.visualSafezoneRadius >= 0.0 ? PokeventState.visualSafezoneRadius : PokeventState.safezoneRadius;

        // Distance calculée sur le plan XZ uniquement (horizontal)
        double dxCenter = camX - cx;
        double dzCenter = camZ - cz;
        double distToCenter = Math.sqrt(dxCenter * dxCenter + dzCenter * dzCenter);

        double distToEdge = distToCenter - radius; // > 0 si la caméra est à l'extérieur

        // Si le joueur est trop loin du bord, on n'effectue aucun rendu
        if (Math.abs(distToEdge) > 1500.0) return false;

        // Couleur de base du mur selon le statut (Rouge, Jaune, Vert)
        int r, g, b;
        // With radius 100, a camera 110 from the center gives distToEdge 10 and red, 80 gives -20
        // and yellow, and 50 gives -50 and green. Exactly 5 outside is still yellow, and exactly
        // 30 inside is already green.
        if (distToEdge > 5.0) {
            // Hors limites : Rouge Danger
            r = 255; g = 69; b = 58;
        } else if (distToEdge > -30.0) {
            // Proche du bord : Jaune Avertissement
            r = 255; g = 204; b = 0;
        } else {
            // Dans les limites : Vert Sécuritaire
            r = 48; g = 255; b = 128;
        }

        long now = System.currentTimeMillis();
        float pulse = (now % 2000) / 2000.0F; // Oscillation sinusoïdale très douce
        double sine = Math.sin(pulse * Math.PI * 2.0);

        // segments must not exceed 128, because the loop reads COS_WALL[i + 1].
        int segments = 128;
        float height = 80.0F; // Haute muraille de 80 blocs
        float baseOffset = 8.0F; // Descente de 8 blocs sous le sol

        // Corps du mur semi-transparent, s'estompant vers le haut et le bas
        int baseAlphaMid = (int) (110.0 + (sine * 30.0));
        // Liseré plus opaque au niveau du sol
        int lineAlphaLower = (int) (200.0 + (sine * 55.0));

        class_4588 vc = immediate.getBuffer(class_1921.method_49042());
        matrices.method_22903();
        // No translation is applied for the wall. Its X and Z are made camera-relative by hand
        // below, and its Y is measured from the stack's current origin.
        Matrix4f mat = matrices.method_23760().method_23761();

        for (int i = 0; i < segments; i++) {
            double a1 = COS_WALL[i];
            double s1 = SIN_WALL[i];
            double a2 = COS_WALL[i + 1];
            double s2 = SIN_WALL[i + 1];

            // Coordonnées réelles dans le monde
            double worldX1 = cx + a1 * radius;
            double worldZ1 = cz + s1 * radius;
            double worldX2 = cx + a2 * radius;
            double worldZ2 = cz + s2 * radius;

            // Coordonnées relatives à la caméra
            float lx1 = (float)(worldX1 - camX);
            float lz1 = (float)(worldZ1 - camZ);
            float lx2 = (float)(worldX2 - camX);
            float lz2 = (float)(worldZ2 - camZ);

            float yBase = 0.0F;

            // --- 1. PAROI HAUTE (double face) ---
            vc.method_22918(mat, lx1, yBase, lz1).method_1336(r, g, b, baseAlphaMid);
            vc.method_22918(mat, lx2, yBase, lz2).method_1336(r, g, b, baseAlphaMid);
            vc.method_22918(mat, lx2, yBase + height, lz2).method_1336(r, g, b, 0);
            vc.method_22918(mat, lx1, yBase + height, lz1).method_1336(r, g, b, 0);

            vc.method_22918(mat, lx2, yBase, lz2).method_1336(r, g, b, baseAlphaMid);
            vc.method_22918(mat, lx1, yBase, lz1).method_1336(r, g, b, baseAlphaMid);
            vc.method_22918(mat, lx1, yBase + height, lz1).method_1336(r, g, b, 0);
            vc.method_22918(mat, lx2, yBase + height, lz2).method_1336(r, g, b, 0);

            // --- 2. PAROI BASSE sous le sol (double face) ---
            vc.method_22918(mat, lx1, yBase - baseOffset, lz1).method_1336(r, g, b, 0);
            vc.method_22918(mat, lx2, yBase - baseOffset, lz2).method_1336(r, g, b, 0);
            vc.method_22918(mat, lx2, yBase, lz2).method_1336(r, g, b, baseAlphaMid);
            vc.method_22918(mat, lx1, yBase, lz1).method_1336(r, g, b, baseAlphaMid);

            vc.method_22918(mat, lx2, yBase - baseOffset, lz2).method_1336(r, g, b, 0);
            vc.method_22918(mat, lx1, yBase - baseOffset, lz1).method_1336(r, g, b, 0);
            vc.method_22918(mat, lx1, yBase, lz1).method_1336(r, g, b, baseAlphaMid);
            vc.method_22918(mat, lx2, yBase, lz2).method_1336(r, g, b, baseAlphaMid);

            // --- 3. LISERÉ BRILLANT centré sur le sol (double face) ---
            float lineHeight = 1.5F;
            vc.method_22918(mat, lx1, yBase - lineHeight * 0.5F, lz1).method_1336(r, g, b, lineAlphaLower);
            vc.method_22918(mat, lx2, yBase - lineHeight * 0.5F, lz2).method_1336(r, g, b, lineAlphaLower);
            vc.method_22918(mat, lx2, yBase + lineHeight * 0.5F, lz2).method_1336(r, g, b, lineAlphaLower);
            vc.method_22918(mat, lx1, yBase + lineHeight * 0.5F, lz1).method_1336(r, g, b, lineAlphaLower);

            vc.method_22918(mat, lx2, yBase - lineHeight * 0.5F, lz2).method_1336(r, g, b, lineAlphaLower);
            vc.method_22918(mat, lx1, yBase - lineHeight * 0.5F, lz1).method_1336(r, g, b, lineAlphaLower);
            vc.method_22918(mat, lx1, yBase + lineHeight * 0.5F, lz1).method_1336(r, g, b, lineAlphaLower);
            vc.method_22918(mat, lx2, yBase + lineHeight * 0.5F, lz2).method_1336(r, g, b, lineAlphaLower);
        }

        matrices.method_22909();
        // Returns true whenever the distance cull passed.
        return true;
    }

    /**
     * Rend un point d'intérêt (POI) ou PoC sous forme de cylindre semi-transparent (disque circulaire 3D)
     */
    private static void renderPoiCircle(class_4587 matrices, class_4597.class_4598 immediate, double relX, double relY, double relZ, float radius, int r, int g, int b) {
        matrices.method_22903();
        
        // Positionnement + Offset anti Z-fighting
        matrices.method_22904(relX, relY + 0.1, relZ);

        class_4588 vc = immediate.getBuffer(LAYER_TRANSLUCENT);

        Matrix4f mat = matrices.method_23760().method_23761();

        // Animation de pulsation subtile
        long now = System.currentTimeMillis();
        float pulse = (now % 2000) / 2000.0F;
        int baseAlpha = 140;
        // baseAlpha / 4 is the integer 35, so alpha runs from 105 to 175, and the inner edge's
        // half alpha runs from 52 to 87.
        int alpha = (int) (baseAlpha + Math.sin(pulse * Math.PI * 2) * (baseAlpha / 4));
        
        // The ring is 0.4 blocks wide, so radius 15 gives an inner radius of 14.6. A radius below
        // 0.4 clamps the inner radius to 0, which makes a full disc.
        float innerRadius = Math.max(0, radius - 0.4f);
        float height = 0.5f; // Hauteur des parois

        // Each of the 64 segments emits four quads, 16 vertices in all: the top and bottom of the
        // flat ring and the outer and inner faces of the 0.5-block wall. That is 1024 vertices per
        // circle.
        for (int i = 0; i < 64; i++) {
            float x1 = COS_64[i], z1 = SIN_64[i];
            float x2 = COS_64[i + 1], z2 = SIN_64[i + 1];

            // A. Anneau au sol (face supérieure)
            vc.method_22918(mat, x1 * innerRadius, 0.0f, z1 * innerRadius).method_1336(r, g, b, alpha / 2).method_22913(0.0f, 0.0f)
                .method_22922(class_4608.field_21444)
                .method_60803(15728880)
                .method_22914(0.0f, 1.0f, 0.0f);
            vc.method_22918(mat, x2 * innerRadius, 0.0f, z2 * innerRadius).method_1336(r, g, b, alpha / 2).method_22913(0.0f, 0.0f)
                .method_22922(class_4608.field_21444)
                .method_60803(15728880)
                .method_22914(0.0f, 1.0f, 0.0f);
            vc.method_22918(mat, x2 * radius, 0.0f, z2 * radius).method_1336(r, g, b, alpha).method_22913(0.0f, 0.0f)
                .method_22922(class_4608.field_21444)
                .method_60803(15728880)
                .method_22914(0.0f, 1.0f, 0.0f);
            vc.method_22918(mat, x1 * radius, 0.0f, z1 * radius).method_1336(r, g, b, alpha).method_22913(0.0f, 0.0f)
                .method_22922(class_4608.field_21444)
                .method_60803(15728880)
                .method_22914(0.0f, 1.0f, 0.0f);

            // Anneau au sol (face inférieure, double-sided)
            vc.method_22918(mat, x2 * innerRadius, 0.0f, z2 * innerRadius).method_1336(r, g, b, alpha / 2).method_22913(0.0f, 0.0f)
                .method_22922(class_4608.field_21444)
                .method_60803(15728880)
                .method_22914(0.0f, -1.0f, 0.0f);
            vc.method_22918(mat, x1 * innerRadius, 0.0f, z1 * innerRadius).method_1336(r, g, b, alpha / 2).method_22913(0.0f, 0.0f)
                .method_22922(class_4608.field_21444)
                .method_60803(15728880)
                .method_22914(0.0f, -1.0f, 0.0f);
            vc.method_22918(mat, x1 * radius, 0.0f, z1 * radius).method_1336(r, g, b, alpha).method_22913(0.0f, 0.0f)
                .method_22922(class_4608.field_21444)
                .method_60803(15728880)
                .method_22914(0.0f, -1.0f, 0.0f);
            vc.method_22918(mat, x2 * radius, 0.0f, z2 * radius).method_1336(r, g, b, alpha).method_22913(0.0f, 0.0f)
                .method_22922(class_4608.field_21444)
                .method_60803(15728880)
                .method_22914(0.0f, -1.0f, 0.0f);

            // B. Paroi Face 1 (Extérieur)
            vc.method_22918(mat, x1 * radius, 0.0f, z1 * radius).method_1336(r, g, b, alpha).method_22913(0.0f, 0.0f)
                .method_22922(class_4608.field_21444)
                .method_60803(15728880)
                .method_22914(x1, 0.0f, z1);
            vc.method_22918(mat, x2 * radius, 0.0f, z2 * radius).method_1336(r, g, b, alpha).method_22913(0.0f, 0.0f)
                .method_22922(class_4608.field_21444)
                .method_60803(15728880)
                .method_22914(x2, 0.0f, z2);
            vc.method_22918(mat, x2 * radius, height, z2 * radius).method_1336(r, g, b, 0).method_22913(0.0f, 0.0f)
                .method_22922(class_4608.field_21444)
                .method_60803(15728880)
                .method_22914(x2, 0.0f, z2);
            vc.method_22918(mat, x1 * radius, height, z1 * radius).method_1336(r, g, b, 0).method_22913(0.0f, 0.0f)
                .method_22922(class_4608.field_21444)
                .method_60803(15728880)
                .method_22914(x1, 0.0f, z1);

            // Paroi Face 2 (Intérieur - Double face pour la visibilité depuis le centre)
            vc.method_22918(mat, x2 * radius, 0.0f, z2 * radius).method_1336(r, g, b, alpha).method_22913(0.0f, 0.0f)
                .method_22922(class_4608.field_21444)
                .method_60803(15728880)
                .method_22914(-x2, 0.0f, -z2);
            vc.method_22918(mat, x1 * radius, 0.0f, z1 * radius).method_1336(r, g, b, alpha).method_22913(0.0f, 0.0f)
                .method_22922(class_4608.field_21444)
                .method_60803(15728880)
                .method_22914(-x1, 0.0f, -z1);
            vc.method_22918(mat, x1 * radius, height, z1 * radius).method_1336(r, g, b, 0).method_22913(0.0f, 0.0f)
                .method_22922(class_4608.field_21444)
                .method_60803(15728880)
                .method_22914(-x1, 0.0f, -z1);
            vc.method_22918(mat, x2 * radius, height, z2 * radius).method_1336(r, g, b, 0).method_22913(0.0f, 0.0f)
                .method_22922(class_4608.field_21444)
                .method_60803(15728880)
                .method_22914(-x2, 0.0f, -z2);
        }

        matrices.method_22909();
    }

    /**
     * Rend un faisceau cylindrique 3D semi-opaque rejoignant le ciel pour les POIs
     */
    private static void renderPoiBeaconBeam(class_4587 matrices, class_4597.class_4598 immediate, double relX, double relY, double relZ, int r, int g, int b) {
        matrices.method_22903();
        // The beam starts at the given relY, without the 0.1 lift the circle uses.
        matrices.method_22904(relX, relY, relZ);

        class_4588 vc = immediate.getBuffer(LAYER_TRANSLUCENT);
        Matrix4f mat = matrices.method_23760().method_23761();

        long now = System.currentTimeMillis();
        float pulse = (now % 2000) / 2000.0F;
        int baseAlpha = 140;
        int alpha = (int) (baseAlpha + Math.sin(pulse * Math.PI * 2) * (baseAlpha / 4));
        
        float beamRadius = 0.5f;
        float beamHeight = 256.0f;

        // Eight sides form an octagonal prism of radius 0.5 reaching 256 blocks up, fading from
        // the pulsing alpha at the base to 0 at the top. Only the outward winding is emitted.
        for (int i = 0; i < 8; i++) {
            float x1 = COS_8[i] * beamRadius, z1 = SIN_8[i] * beamRadius;
            float x2 = COS_8[i + 1] * beamRadius, z2 = SIN_8[i + 1] * beamRadius;

            // Each side's normal is the average of its two corner directions, which points
            // straight out from the side's midpoint. Its length is cos 22.5°, about 0.924.
            float nx1 = (COS_8[i] + COS_8[i + 1]) * 0.5f;
            float nz1 = (SIN_8[i] + SIN_8[i + 1]) * 0.5f;
            
            vc.method_22918(mat, x1, 0.0f, z1).method_1336(r, g, b, alpha).method_22913(0.0f, 0.0f)
                .method_22922(class_4608.field_21444)
                .method_60803(15728880)
                .method_22914(nx1, 0.0f, nz1);
            vc.method_22918(mat, x2, 0.0f, z2).method_1336(r, g, b, alpha).method_22913(0.0f, 0.0f)
                .method_22922(class_4608.field_21444)
                .method_60803(15728880)
                .method_22914(nx1, 0.0f, nz1);
            vc.method_22918(mat, x2, beamHeight, z2).method_1336(r, g, b, 0).method_22913(0.0f, 0.0f)
                .method_22922(class_4608.field_21444)
                .method_60803(15728880)
                .method_22914(nx1, 0.0f, nz1);
            vc.method_22918(mat, x1, beamHeight, z1).method_1336(r, g, b, 0).method_22913(0.0f, 0.0f)
                .method_22922(class_4608.field_21444)
                .method_60803(15728880)
                .method_22914(nx1, 0.0f, nz1);
        }

        matrices.method_22909();
    }
}
