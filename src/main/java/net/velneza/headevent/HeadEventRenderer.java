/*
 * Draws event heads each frame after entities, once register has hooked render. Active server
 * heads are drawn with resolved player skins when the session instance matches the event. In edit
 * mode, translucent cyan ghost skulls with floating labels mark the category points, plus a
 * pulsing preview at the edit cursor. Skins go through a per-name cache with retry back-off, and
 * render layers through a per-texture cache. Both caches are access-ordered maps bounded by
 * trimOldest, and both are wiped whenever the skin resolver's generation changes.
 */
package net.velneza.headevent;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

import net.fabricmc.fabric.api.client.rendering.v1.WorldRenderContext;
import net.fabricmc.fabric.api.client.rendering.v1.WorldRenderEvents;
import net.velneza.client.session.SessionManager;
import net.velneza.social.SocialPlayerSkinResolver;
import net.velneza.util.LanguageUtil;
import net.minecraft.class_1921;
import net.minecraft.class_2561;
import net.minecraft.class_2960;
import net.minecraft.class_310;
import net.minecraft.class_327;
import net.minecraft.class_4184;
import net.minecraft.class_4587;
import net.minecraft.class_4588;
import net.minecraft.class_4597;
import net.minecraft.class_4608;
import net.minecraft.class_5602;
import net.minecraft.class_607;
import net.minecraft.class_7833;
import net.minecraft.class_8685;

public class HeadEventRenderer {
    /**
     * Cull radius of 64 blocks, kept squared so it compares directly against squared offsets with
     * no square root.
     */
    private static final double MAX_DISTANCE_SQ = 64.0 * 64.0;
    /**
     * After a failed lookup the retry wait starts at 2 s and doubles per failure up to 300 s. A
     * successful skin is rechecked every 300 s.
     */
    private static final long SKIN_INITIAL_RETRY_MS = 2_000L;
    private static final long SKIN_MAX_RETRY_MS = 300_000L;
    private static final long SKIN_RESOLVED_REFRESH_MS = 300_000L;
    private static final int MAX_SKIN_CACHE_ENTRIES = 256;
    private static final int MAX_RENDER_LAYER_ENTRIES = 512;
    private static final class_2960 FALLBACK_SKIN =
        class_2960.method_60655("minecraft", "textures/entity/player/wide/steve.png");
    /**
     * Access order (true) moves every get or put to the tail, so the head of iteration is the
     * least recently used entry, which trimOldest evicts.
     */
    private static final Map<String, CachedSkin> SKIN_CACHE = new LinkedHashMap<>(16, 0.75f, true);
    private static final Map<class_2960, class_1921> TRANSLUCENT_LAYERS = new LinkedHashMap<>(16, .75f, true);
    /**
     * Built once by ensureModel and left null until the model source exists; while null, render
     * skips the frame.
     */
    private static class_607 skullModel;
    /**
     * Starts at -1, so the first resolveSkin adopts the resolver's current generation.
     */
    private static long observedSkinCacheGeneration = -1L;

    /**
     * An entry stays valid while now − checkedAtMs < retryAfterMs; after that the name is resolved
     * again.
     */
    private record CachedSkin(class_2960 texture, long checkedAtMs, long retryAfterMs) {}

    /**
     * Each call adds another listener, so calling it twice would draw every head twice per frame.
     */
    public static void register() {
        WorldRenderEvents.AFTER_ENTITIES.register(HeadEventRenderer::render);
    }

    private static void ensureModel() {
        if (skullModel == null) {
            class_310 mc = class_310.method_1551();
            if (mc != null && mc.method_31974() != null) {
                skullModel = new class_607(mc.method_31974().method_32072(class_5602.field_27578));
            }
        }
    }

    private static void render(WorldRenderContext context) {
        class_310 mc = class_310.method_1551();
        if (mc == null || mc.field_1724 == null || mc.field_1687 == null) return;

        boolean editMode = HeadEventEditMode.isActive();
        boolean activeEvent = HeadEventManager.get().hasActiveEvent();
        // Both passes below are skipped, and no model is built, unless edit mode or an event is
        // active.
        if (!editMode && !activeEvent) return;

        String currentInstance = SessionManager.getCurrentInstanceType();
        // A null instance becomes "", which contains only a blank event instance. So with an
        // unknown session, heads show only for events without an instance type.
        if (currentInstance == null) currentInstance = "";

        ensureModel();
        if (skullModel == null) return;

        class_4587 matrices = context.matrixStack();
        class_4184 camera = context.camera();
        double camX = camera.method_19326().field_1352;
        double camY = camera.method_19326().field_1351;
        double camZ = camera.method_19326().field_1350;

        class_4597 consumers = context.consumers();
        if (consumers == null) return;

        long now = System.currentTimeMillis();

        // --- 1. Affichage des têtes actives du serveur ---
        if (activeEvent) {
            String evtInstance = HeadEventManager.get().getInstanceType();
            boolean inInstance = evtInstance == null || evtInstance.isBlank() ||
                                 currentInstance.toLowerCase().contains(evtInstance.toLowerCase());

            if (inInstance) {
                for (HeadEventManager.ActiveHead head : HeadEventManager.get().getActiveHeads()) {
                    if (HeadEventManager.get().isHeadHidden(head.spawnId())) continue;

                    double dx = head.x() - camX;
                    double dy = head.y() - camY;
                    double dz = head.z() - camZ;
                    // The cull uses the head's base y, before the placement offset is added.
                    if (dx * dx + dy * dy + dz * dz > MAX_DISTANCE_SQ) continue;

                    // Each push here is matched by the pop after drawing, so one head's transforms
                    // never leak into the next.
                    matrices.method_22903();

                    double floatY = head.y();
                    if ("FLOATING".equalsIgnoreCase(head.placement())) {
                        // Must stay identical to the bob in the interaction handler, or clicks
                        // would miss the visible skull.
                        floatY += 0.5 + Math.sin((now + (head.spawnId() * 100)) / 400.0) * 0.1;
                    } else if ("FLOOR".equalsIgnoreCase(head.placement())) {
                        floatY += 0.25;
                    }

                    // Positions are camera-relative because the context's matrix stack is already
                    // relative to the camera.
                    matrices.method_22904(head.x() - camX, floatY - camY, head.z() - camZ);

                    // Turns by 180 − yaw, tilts by pitch, then flips 180° about the pitch axis to
                    // orient the skull model.
                    matrices.method_22907(class_7833.field_40716.rotationDegrees(180.0f - head.yaw()));
                    matrices.method_22907(class_7833.field_40714.rotationDegrees(head.pitch()));
                    matrices.method_22907(class_7833.field_40714.rotationDegrees(180.0f));

                    matrices.method_22905(0.75f, 0.75f, 0.75f);

                    class_2960 skinTexture = resolveSkin(mc, head.skinName());

                    // -1 sets all ARGB bits (alpha 255, white tint), so the real skin is drawn
                    // opaque and untinted.
                    renderSkull(matrices, consumers, skinTexture, -1);

                    matrices.method_22909();
                }
            }
        }

        // --- 2. Affichage des points de la catégorie & aperçu du prochain spawn (mode édition) ---
        if (editMode) {
            // Dessiner les points de la catégorie en fantôme cyan translucide
            for (HeadEventApi.Point pt : HeadEventEditMode.getCategoryPoints()) {
                double dx = pt.x() - camX;
                double dy = pt.y() - camY;
                double dz = pt.z() - camZ;
                if (dx * dx + dy * dy + dz * dz > MAX_DISTANCE_SQ) continue;

                matrices.method_22903();

                double floatY = pt.y();
                if ("FLOATING".equalsIgnoreCase(pt.placement())) {
                    floatY += 0.5 + Math.sin((now + (pt.id() * 100)) / 400.0) * 0.1;
                } else if ("FLOOR".equalsIgnoreCase(pt.placement())) {
                    floatY += 0.25;
                }

                matrices.method_22904(pt.x() - camX, floatY - camY, pt.z() - camZ);

                matrices.method_22907(class_7833.field_40716.rotationDegrees(180.0f - pt.yaw()));
                matrices.method_22907(class_7833.field_40714.rotationDegrees(pt.pitch()));
                matrices.method_22907(class_7833.field_40714.rotationDegrees(180.0f));

                matrices.method_22905(0.75f, 0.75f, 0.75f);

                // Teinte de fantôme translucide cyan clair
                int ghostAlpha = 180 + (int)(35 * Math.sin((now + (Math.abs(pt.id()) * 90)) / 300.0));
                // Alpha goes in the top byte over the light cyan RGB 0xE0FFFF, for example 200 →
                // 0xC8E0FFFF.
                int ghostColor = (ghostAlpha << 24) | 0xE0FFFF;

                renderSkull(matrices, consumers, FALLBACK_SKIN, ghostColor);

                matrices.method_22909();

                // Petit nametag au dessus du point ghost
                if (mc.field_1772 != null) {
                    matrices.method_22903();
                    matrices.method_22904(pt.x() - camX, floatY + 0.65 - camY, pt.z() - camZ);
                    // Applies the rotation from method_1561().method_24197() so the label faces
                    // the viewer.
                    matrices.method_22907(mc.method_1561().method_24197());
                    // The negative x and y scale turns text upright in world space, and 0.025
                    // shrinks font pixels to world size.
                    matrices.method_22905(-0.025f, -0.025f, 0.025f);
                    // Negative ids are shown as "temp"; every other id is shown as "#" plus the
                    // number.
                    String idLabel = pt.id() < 0 ? "temp" : "#" + pt.id();
                    class_2561 label = class_2561.method_43470("§b" + idLabel + " §7[" + pt.placement() + "]");
                    // Shifts by half the text width so the label is centred over the point.
                    float h = -mc.field_1772.method_27525(label) / 2;
                    // 0xF000F0 equals the 15728880 light value used in renderSkull, so labels are
                    // not darkened by world lighting.
                    mc.field_1772.method_30882(label, h, 0, 0xFFFFFFFF, false, matrices.method_23760().method_23761(), consumers, class_327.class_6415.field_33994, Integer.MIN_VALUE, 0xF000F0);
                    matrices.method_22909();
                }
            }

            // Dessiner la tête fantôme de l'aperçu en temps réel (curseur)
            HeadEventEditMode.TargetPreview preview = HeadEventEditMode.calculateTargetPreview();
            if (preview != null && preview.pos() != null) {
                double px = preview.pos().field_1352;
                double py = preview.pos().field_1351;
                double pz = preview.pos().field_1350;
                double dx = px - camX;
                double dy = py - camY;
                double dz = pz - camZ;

                if (dx * dx + dy * dy + dz * dz <= MAX_DISTANCE_SQ) {
                    matrices.method_22903();

                    double floatY = py;
                    if (preview.placement() == HeadPlacement.FLOATING) {
                        // The preview bobs less, 0.5 ± 0.08 blocks with a cycle of about 2199 ms,
                        // and has no per-id phase since there is only one preview.
                        floatY += 0.5 + Math.sin(now / 350.0) * 0.08;
                    } else if (preview.placement() == HeadPlacement.FLOOR) {
                        floatY += 0.25;
                    } else if (preview.placement() == HeadPlacement.WALL) {
                        // Only the preview lifts WALL placement; the passes above give any
                        // placement other than FLOATING or FLOOR no offset.
                        floatY += 0.05;
                    }

                    matrices.method_22904(px - camX, floatY - camY, pz - camZ);

                    matrices.method_22907(class_7833.field_40716.rotationDegrees(180.0f - preview.yaw()));
                    matrices.method_22907(class_7833.field_40714.rotationDegrees(preview.pitch()));
                    matrices.method_22907(class_7833.field_40714.rotationDegrees(180.0f));

                    matrices.method_22905(0.75f, 0.75f, 0.75f);

                    // Fantôme translucide cyan clignotant ("Nouveau Spawn")
                    int previewAlpha = 120 + (int)(45 * Math.sin(now / 180.0));
                    int previewColor = (previewAlpha << 24) | 0x55FFFF;

                    renderSkull(matrices, consumers, FALLBACK_SKIN, previewColor);

                    matrices.method_22909();

                    if (mc.field_1772 != null) {
                        matrices.method_22903();
                        matrices.method_22904(px - camX, floatY + 0.65 - camY, pz - camZ);
                        matrices.method_22907(mc.method_1561().method_24197());
                        matrices.method_22905(-0.022f, -0.022f, 0.022f);
                        // The language is read every frame, so a language switch shows up on the
                        // next frame.
                        boolean en = LanguageUtil.isEnglish();
                        class_2561 previewLabel = class_2561.method_43470((en ? "§e✦ New Spawn §7[" : "§e✦ Nouveau Spawn §7[") + preview.placement().displayName(en) + "§7]");
                        float h = -mc.field_1772.method_27525(previewLabel) / 2;
                        mc.field_1772.method_30882(previewLabel, h, 0, 0xFFFFFFFF, false, matrices.method_23760().method_23761(), consumers, class_327.class_6415.field_33994, Integer.MIN_VALUE, 0xF000F0);
                        matrices.method_22909();
                    }
                }
            }
        }
    }

    /**
     * A blank name returns the default skin without touching the cache. Names are trimmed and
     * lower-cased with ROOT, so "Alex " and "alex" share one entry. A generation change clears
     * both caches before lookup so stale textures are dropped.
     */
    private static class_2960 resolveSkin(class_310 mc, String skinName) {
        if (skinName == null || skinName.isBlank()) return FALLBACK_SKIN;
        long generation = SocialPlayerSkinResolver.cacheGeneration();
        if (generation != observedSkinCacheGeneration) {
            observedSkinCacheGeneration = generation;
            SKIN_CACHE.clear();
            TRANSLUCENT_LAYERS.clear();
        }
        String key = skinName.trim().toLowerCase(Locale.ROOT);
        long now = System.currentTimeMillis();
        CachedSkin cached = SKIN_CACHE.get(key);
        if (cached != null && now - cached.checkedAtMs() < cached.retryAfterMs()) {
            return cached.texture();
        }

        class_2960 texture = FALLBACK_SKIN;
        try {
            class_8685 resolved = SocialPlayerSkinResolver.resolve(mc, null, skinName);
            if (resolved != null && resolved.comp_1626() != null) texture = resolved.comp_1626();
        } catch (Throwable ignored) {}
        long retryAfter = SKIN_MAX_RETRY_MS;
        // Back-off on repeated failures runs 2000, 4000, 8000 … 256000, then stays at 300000 ms. A
        // name that previously resolved and now fails gets min(300000, 600000) = 300000.
        if (FALLBACK_SKIN.equals(texture)) {
            retryAfter = cached == null
                ? SKIN_INITIAL_RETRY_MS
                : Math.min(SKIN_MAX_RETRY_MS, Math.max(SKIN_INITIAL_RETRY_MS, cached.retryAfterMs() * 2L));
        }
        // The put replaces the old entry and moves it to the tail; at most one entry is added, so
        // the trim below drops at most one.
        SKIN_CACHE.put(key, new CachedSkin(texture, now, retryAfter));
        trimOldest(SKIN_CACHE, MAX_SKIN_CACHE_ENTRIES);
        return texture;
    }

    /**
     * Zeroes the model's angles on each call so the skull is always drawn in its rest pose.
     * Translucent layers are created once per texture and reused, which lets the ghost tints'
     * alpha blend.
     */
    private static void renderSkull(class_4587 matrices, class_4597 consumers, class_2960 skinId, int color) {
        skullModel.method_2821(0.0f, 0.0f, 0.0f);
        class_1921 layer = TRANSLUCENT_LAYERS.get(skinId);
        if (layer == null) {
            layer = class_1921.method_23580(skinId);
            TRANSLUCENT_LAYERS.put(skinId, layer);
            trimOldest(TRANSLUCENT_LAYERS, MAX_RENDER_LAYER_ENTRIES);
        }
        class_4588 vc = consumers.getBuffer(layer);
        // Light 15728880 makes the skull fully lit regardless of world lighting; the colour int
        // carries both tint and alpha.
        skullModel.method_2828(matrices, vc, 15728880, class_4608.field_21444, color);
    }

    /**
     * Removes from the start of iteration, which in these access-ordered maps is the least
     * recently used key. It stops when the map fits or is empty.
     */
    private static <K, V> void trimOldest(Map<K, V> cache, int maxEntries) {
        while (cache.size() > maxEntries) {
            Iterator<K> iterator = cache.keySet().iterator();
            if (!iterator.hasNext()) return;
            iterator.next();
            iterator.remove();
        }
    }
}
