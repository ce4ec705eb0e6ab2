/*
 * Turns a right-click into an admin magic action on the client. It checks session, permission and
 * held-item gates, then looks along the player's view to pick a player, a Cobblemon entity or
 * another living entity as the target. Mode-specific arguments are read from AdminMagicState and
 * sent through AdminMagicApi, and the result is shown on the action bar. A shared cooldown
 * timestamp and a short-lived target name are static state, so calls are expected on the client
 * thread only.
 */
package net.velneza.adminmagic;

import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

import net.velneza.VelneZaMod;
import net.velneza.client.permissions.ClientAdminPermissions;
import net.velneza.client.session.SessionManager;
import net.velneza.util.LanguageUtil;
import net.minecraft.class_1297;
import net.minecraft.class_1657;
import net.minecraft.class_1802;
import net.minecraft.class_238;
import net.minecraft.class_239;
import net.minecraft.class_243;
import net.minecraft.class_2561;
import net.minecraft.class_2960;
import net.minecraft.class_310;
import net.minecraft.class_3417;
import net.minecraft.class_3959;
import net.minecraft.class_3965;
import net.minecraft.class_7923;

/**
 * Handles ADMIN_MAGIC right-click effects.
 * Target is determined by a view raycast – crosshair on the player is enough.
 */
public final class AdminMagicManager {
    /**
     * Time of the last action that passed the cooldown; SAFE and DASH return before it is checked
     * or updated.
     */
    private static long lastActionTimeMs = 0;
    /**
     * Minimum gap between actions: a click at 1000 ms and another at 1300 ms gives 300 < 400, so
     * the second is ignored, while one at 1400 ms goes through.
     */
    private static final long COOLDOWN_MS = 400;

    /** Last targeted name for preview display. */
    private static String targetedPlayerName = "";
    /**
     * Expiry time in milliseconds for targetedPlayerName, set to the action time plus 3000.
     */
    private static long targetNameClearTime = 0;

    /** Matches classes whose superclass chain contains the Cobblemon PokemonEntity, by name. */
    private static final ClassValue<Boolean> COBBLEMON_POKEMON_CLASSES = new ClassValue<>() {
        // Runs once per class and is cached by ClassValue; matching by class name avoids needing
        // Cobblemon types when compiling.
        @Override
        protected Boolean computeValue(Class<?> type) {
            for (Class<?> cursor = type; cursor != null; cursor = cursor.getSuperclass()) {
                if ("com.cobblemon.mod.common.entity.pokemon.PokemonEntity".equals(cursor.getName())) {
                    return true;
                }
            }
            return false;
        }
    };

    private AdminMagicManager() {}

    /**
     * Applies the same permission rule as canUseAdminMagic. Full mode needs global admin.
     * Apprentice mode needs parcours management plus either global admin or an apprentice grant.
     */
    public static boolean isModeEnabled() {
        if (!SessionManager.isValidated()) return false;
        if (AdminMagicState.isFull()) return ClientAdminPermissions.canGlobalAdmin();
        return AdminMagicState.isApprentice() && ClientAdminPermissions.canManageParcours() && (ClientAdminPermissions.canGlobalAdmin() || AdminMagicState.isApprenticeGranted());
    }

    public static String getTargetedPlayerName() {
        // The name is cleared lazily when read after it expires, not by a timer.
        if (System.currentTimeMillis() > targetNameClearTime) targetedPlayerName = "";
        return targetedPlayerName;
    }

    // ─── View raycast ─────────────────────────────────────────────────────────

    /**
     * Returns the player the crosshair is looking at, or null.
     */
    public static class_1657 raycastTargetPlayer(double range) {
        class_310 mc = class_310.method_1551();
        if (mc.field_1724 == null || mc.field_1687 == null) return null;

        // The view ray runs from the eye position along the look vector, scaled to range blocks.
        class_243 eye = mc.field_1724.method_5836(1.0F);
        class_243 look = mc.field_1724.method_5828(1.0F);
        class_243 end = eye.method_1019(look.method_1021(range));

        class_3965 blockHit = mc.field_1687.method_17742(new class_3959(
            eye, end,
            class_3959.class_3960.field_17558,
            class_3959.class_242.field_1348,
            mc.field_1724
        ));
        // When a block is hit the ray is cut short at the hit point, so players behind walls are
        // never chosen.
        if (blockHit.method_17783() != class_239.class_240.field_1333) {
            end = blockHit.method_17784();
        }

        class_1657 closest = null;
        // Starts from the distance to the clipped end, so only box hits nearer than the wall or
        // ray end count.
        double closestDist = eye.method_1025(end);
        for (class_1657 p : mc.field_1687.method_18456()) {
            if (p == mc.field_1724) continue;
            // Hit boxes are grown by 0.3 on every side so the crosshair does not need to touch the
            // exact model.
            var hit = p.method_5829().method_1014(0.3).method_992(eye, end);
            if (hit.isPresent() && eye.method_1025(hit.get()) < closestDist) {
                closestDist = eye.method_1025(hit.get());
                closest = p;
            }
        }
        return closest;
    }

    /**
     * Same ray as raycastTargetPlayer, but it also accepts Cobblemon entities; used for scale,
     * morph and chameleon modes.
     */
    private static class_1297 raycastScaleTarget(double range) {
        class_310 mc = class_310.method_1551();
        if (mc.field_1724 == null || mc.field_1687 == null) return null;

        class_243 eye = mc.field_1724.method_5836(1.0F);
        class_243 look = mc.field_1724.method_5828(1.0F).method_1021(range);
        class_243 end = eye.method_1019(look);
        class_3965 blockHit = mc.field_1687.method_17742(new class_3959(
            eye, end,
            class_3959.class_3960.field_17558,
            class_3959.class_242.field_1348,
            mc.field_1724
        ));
        if (blockHit.method_17783() != class_239.class_240.field_1333) {
            end = blockHit.method_17784();
        }

        class_1297 closest = null;
        double closestDist = eye.method_1025(end);
        // A box around the whole ray, grown by one block, cheaply rejects entities far from the
        // line before the exact box test.
        class_238 corridor = new class_238(eye, end).method_1014(1.0);
        for (class_1297 entity : mc.field_1687.method_18112()) {
            if (entity == mc.field_1724) continue;
            if (!entity.method_5829().method_994(corridor)) continue;
            // Only players and Cobblemon entities qualify, so any non-player result is a Cobblemon
            // entity.
            if (!(entity instanceof class_1657) && !isCobblemonPokemon(entity)) continue;
            var hit = entity.method_5829().method_1014(0.3).method_992(eye, end);
            if (hit.isPresent() && eye.method_1025(hit.get()) < closestDist) {
                closestDist = eye.method_1025(hit.get());
                closest = entity;
            }
        }
        return closest;
    }

    /**
     * Finds the nearest non-player entity on the view ray that passes method_5805, to copy its
     * appearance as a morph.
     */
    private static class_1297 raycastMorphTarget(double range) {
        class_310 mc = class_310.method_1551();
        if (mc.field_1724 == null || mc.field_1687 == null) return null;

        class_243 eye = mc.field_1724.method_5836(1.0F);
        class_243 end = eye.method_1019(mc.field_1724.method_5828(1.0F).method_1021(range));
        class_3965 blockHit = mc.field_1687.method_17742(new class_3959(
            eye, end,
            class_3959.class_3960.field_17558,
            class_3959.class_242.field_1348,
            mc.field_1724
        ));
        if (blockHit.method_17783() != class_239.class_240.field_1333) end = blockHit.method_17784();

        class_1297 closest = null;
        double closestDist = eye.method_1025(end);
        class_238 corridor = new class_238(eye, end).method_1014(1.0);
        for (class_1297 entity : mc.field_1687.method_18112()) {
            if (entity == mc.field_1724 || entity instanceof class_1657 || !entity.method_5805()) continue;
            if (!entity.method_5829().method_994(corridor)) continue;
            var hit = entity.method_5829().method_1014(0.3).method_992(eye, end);
            if (hit.isPresent() && eye.method_1025(hit.get()) < closestDist) {
                closestDist = eye.method_1025(hit.get());
                closest = entity;
            }
        }
        return closest;
    }

    public static boolean isCobblemonPokemon(class_1297 entity) {
        return entity != null && COBBLEMON_POKEMON_CLASSES.get(((Object) entity).getClass());
    }

    // ─── Actions ──────────────────────────────────────────────────────────────
    public static void handleRightClick() {
        if (!canUseAdminMagic()) return;
        class_310 mc = class_310.method_1551();
        AdminMagicMode mode = AdminMagicState.getSelectedMode();
        if (mode == AdminMagicMode.SAFE) return;
        if (mode == AdminMagicMode.DASH) {
            AdminMagicDashController.start();
            return;
        }
        long now = System.currentTimeMillis();
        if (now - lastActionTimeMs < COOLDOWN_MS) return;
        lastActionTimeMs = now;
        if (mode == AdminMagicMode.METEOR_FALLS) { castMeteor(); return; }
        // Sneaking counts if the player is flagged as sneaking or the sneak key is held down at
        // that moment.
        boolean sneak = mc.field_1724.method_5715() || mc.field_1690.field_1832.method_1434();
        // Sneak plus MORPH first tries to copy the morph of the entity in view. With nothing in
        // view, it applies the selected morph to the caster.
        if (sneak && mode == AdminMagicMode.MORPH) {
            class_1297 copiedEntity = raycastMorphTarget(20.0);
            if (copiedEntity != null) { selectMorphFromEntity(copiedEntity); return; }
            applyTo(mc.field_1724, mode, null, 0);
            return;
        }
        if (sneak && (mode == AdminMagicMode.MINIMIZE || mode == AdminMagicMode.MAXIMIZE || mode == AdminMagicMode.SHACO)) {
            applyTo(mc.field_1724, mode, null, mode == AdminMagicMode.SCREAMER ? 1350 : 0);
            return;
        }
        class_1297 nonPlayerEntity = (mode == AdminMagicMode.MINIMIZE || mode == AdminMagicMode.MAXIMIZE
                || mode == AdminMagicMode.MORPH || mode == AdminMagicMode.CHAMELEON)
            ? raycastScaleTarget(20.0) : null;
        // CHAMELEON while sneaking is excluded here because it copies a player's skin instead of
        // acting on an entity.
        if (nonPlayerEntity != null && !(nonPlayerEntity instanceof class_1657) && !(sneak && mode == AdminMagicMode.CHAMELEON)) {
            applyToCobblemon(nonPlayerEntity, mode);
            targetedPlayerName = nonPlayerEntity.method_5477().getString();
            targetNameClearTime = now + 3000;
            return;
        }

        // A player found by the scale raycast is reused; otherwise a dedicated player raycast
        // runs, including for modes that skipped the scale raycast.
        class_1657 target = nonPlayerEntity instanceof class_1657 ? (class_1657) nonPlayerEntity : raycastTargetPlayer(20.0);
        if (mode == AdminMagicMode.CHAMELEON && sneak) {
            // Sneak CHAMELEON disguises the caster. A player in view supplies their UUID, which is
            // also stored as the selected disguise. With no player in view, the stored disguise is
            // used, or an empty string when normal appearance is selected.
            boolean normalAppearance = AdminMagicState.isNormalAppearanceSelected();
            String disguise = target != null ? target.method_5845()
                : (normalAppearance ? "" : AdminMagicState.getSelectedDisguiseUuid());
            if (target != null) {
                AdminMagicState.setSelectedDisguiseUuid(disguise);
                normalAppearance = false;
            }
            if (!normalAppearance && disguise.isBlank()) {
                mc.field_1705.method_1758(class_2561.method_43470(
                        LanguageUtil.isEnglish() ? "§cSelect a Chameleon skin with middle-click first." : "§cSélectionnez d'abord un skin Caméléon avec le clic molette."), false);
                return;
            }
            applyTo(mc.field_1724, mode, disguise, 0);
            targetedPlayerName = target == null ? "" : target.method_5477().getString();
            targetNameClearTime = now + 3000;
            return;
        }
        if (target == null) return;
        targetedPlayerName = target.method_5477().getString();
        targetNameClearTime = now + 3000;
        // For these modes the target is detached from any mount and from its passengers locally,
        // before the request is sent.
        if (mode == AdminMagicMode.FREEZE || mode == AdminMagicMode.CUFF || mode == AdminMagicMode.HARD_FREEZE) {
            target.method_5848();
            target.method_5772();
        }
        String disguise = null;
        if (mode == AdminMagicMode.CHAMELEON) {
            boolean normalAppearance = AdminMagicState.isNormalAppearanceSelected();
            // An empty disguise means normal appearance; with nothing selected, the caster's own
            // UUID becomes the disguise.
            disguise = normalAppearance ? "" : AdminMagicState.getSelectedDisguiseUuid();
            if (!normalAppearance && disguise.isBlank()) disguise = mc.field_1724.method_5845();
        }
        applyTo(target, mode, disguise, mode == AdminMagicMode.SCREAMER ? 1350 : 0);
    }

    /**
     * All of these must hold: a player exists, the session is validated, no screen is open and the
     * main hand holds the item class_1802.field_22022. The permission rule is the same as in
     * isModeEnabled.
     */
    public static boolean canUseAdminMagic() {
        class_310 mc = class_310.method_1551();
        return mc.field_1724 != null && SessionManager.isValidated() && mc.field_1755 == null && mc.field_1724.method_6047().method_31574(class_1802.field_22022) && (AdminMagicState.isFull() ? ClientAdminPermissions.canGlobalAdmin() : AdminMagicState.isApprentice() && ClientAdminPermissions.canManageParcours() && (ClientAdminPermissions.canGlobalAdmin() || AdminMagicState.isApprenticeGranted()));
    }

    /**
     * Both entry points share handleRightClick, which decides between self and target from the
     * sneak state.
     */
    public static void executeAction() {
        handleRightClick();
    }

    public static void executeActionOnSelf() {
        handleRightClick();
    }

    /**
     * The sound plays before the morph check, so a missing morph selection still plays it before
     * showing the error.
     */
    private static void applyTo(class_1657 target, AdminMagicMode mode, String uuidOverride, int durationMs) {
        class_310 mc = class_310.method_1551();
        mc.field_1724.method_5783(class_3417.field_38064, 0.45f, 1.3f);
        // Modes other than MORPH send null kind and id with an empty form; the normal morph sends
        // empty kind and id instead.
        String selectedMorphKind = null, selectedMorphId = null, selectedMorphForm = "";
        boolean selectedMorphShiny = false;
        Set<String> selectedMorphAspects = Set.of();
        if (mode == AdminMagicMode.MORPH) {
            if (!AdminMagicState.isNormalMorphSelected()) {
                selectedMorphKind = AdminMagicState.getSelectedMorphKind();
                selectedMorphId = AdminMagicState.getSelectedMorphId();
                selectedMorphForm = AdminMagicState.getSelectedMorphForm();
                selectedMorphShiny = AdminMagicState.isSelectedMorphShiny();
                selectedMorphAspects = AdminMagicState.getSelectedMorphAspects();
                if (selectedMorphKind.isBlank() || selectedMorphId.isBlank()) {
                    mc.field_1705.method_1758(class_2561.method_43470(
                        LanguageUtil.isEnglish()
                            ? "§cSelect a morph with middle-click first."
                            : "§cSélectionnez d'abord un morph avec le clic molette."), false);
                    return;
                }
            } else {
                selectedMorphKind = "";
                selectedMorphId = "";
            }
        }
        // Both UUIDs are normalised by clean, and durationMs is passed unchanged.
        AdminMagicApi.applyAction(clean(target.method_5845()), mode, uuidOverride == null ? null : clean(uuidOverride), selectedMorphKind, selectedMorphId, selectedMorphForm, selectedMorphShiny, selectedMorphAspects, durationMs);
        // The label key is built from the lowercased mode name, for example HARD_FREEZE gives
        // mode_hard_freeze.
        String actionName = AdminMagicI18n.get("mode_" + mode.name().toLowerCase());
        mc.field_1705.method_1758(class_2561.method_43470(
            String.format(AdminMagicI18n.get("actionbar_format"), actionName)), false);
    }

    /**
     * Unlike applyTo, the morph selection is checked before the sound, and both the caster's eye
     * position and the entity's position are sent along.
     */
    private static void applyToCobblemon(class_1297 entity, AdminMagicMode mode) {
        class_310 mc = class_310.method_1551();
        if (mc.field_1724 == null || !isCobblemonPokemon(entity)) return;
        String kind = "", id = "", form = ""; boolean shiny = false; Set<String> aspects = Set.of(); String disguise = null;
        // A blank CHAMELEON disguise falls back to the caster's UUID and is stored as the
        // selection for later casts.
        if (mode == AdminMagicMode.CHAMELEON) { disguise = AdminMagicState.isNormalAppearanceSelected() ? "" : AdminMagicState.getSelectedDisguiseUuid(); if (disguise.isBlank() && !AdminMagicState.isNormalAppearanceSelected()) { disguise = mc.field_1724.method_5845(); AdminMagicState.setSelectedDisguiseUuid(disguise); } }
        if (mode == AdminMagicMode.MORPH && !AdminMagicState.isNormalMorphSelected()) {
            kind = AdminMagicState.getSelectedMorphKind();
            id = AdminMagicState.getSelectedMorphId();
            form = AdminMagicState.getSelectedMorphForm();
            shiny = AdminMagicState.isSelectedMorphShiny();
            aspects = AdminMagicState.getSelectedMorphAspects();
            if (kind.isBlank() || id.isBlank()) { mc.field_1705.method_1758(class_2561.method_43470(LanguageUtil.isEnglish() ? "§cSelect a morph with middle-click first." : "§cSélectionnez d'abord un morph avec le clic molette."), false); return; }
        }
        mc.field_1724.method_5783(class_3417.field_38064, 0.45f, 1.3f);
        AdminMagicApi.applyEntityAction(clean(entity.method_5845()), mode, vec(mc.field_1724.method_5836(1.0f)), vec(entity.method_19538()), disguise == null ? null : clean(disguise), kind, id, form, shiny, aspects);
        String actionName = AdminMagicI18n.get("mode_" + mode.name().toLowerCase());
        mc.field_1705.method_1758(class_2561.method_43470(String.format(AdminMagicI18n.get("actionbar_format"), actionName)), false);
    }

    /**
     * The impact point is where the 20-block view ray hits a block, or the ray's far end when it
     * hits nothing.
     */
    private static void castMeteor() {
        class_310 mc = class_310.method_1551();
        class_243 eye = mc.field_1724.method_5836(1.0F);
        class_243 end = eye.method_1019(mc.field_1724.method_5828(1.0F).method_1021(20.0));
        class_3965 hit = mc.field_1687.method_17742(new class_3959(eye, end, class_3959.class_3960.field_17558, class_3959.class_242.field_1348, mc.field_1724));
        class_243 impact = hit.method_17783() == class_239.class_240.field_1333 ? end : hit.method_17784();
        AdminMagicApi.applyWorldAction(AdminMagicMode.METEOR_FALLS, vec(eye), null, vec(impact), 0);
    }

    private static boolean selectMorphFromEntity(class_1297 entity) {
        class_310 mc = class_310.method_1551();
        try {
            if (isCobblemonPokemon(entity)) {
                // Cobblemon data is read by reflection: pokemon, then species id, form name, shiny
                // flag and aspects.
                Object pokemon = ((Object) entity).getClass().getMethod("getPokemon").invoke(entity);
                Object species = pokemon.getClass().getMethod("getSpecies").invoke(pokemon);
                String id = String.valueOf(species.getClass().getMethod("getResourceIdentifier").invoke(species)).toLowerCase(Locale.ROOT);
                Object form = pokemon.getClass().getMethod("getForm").invoke(pokemon);
                String formName = form == null ? "" : String.valueOf(form.getClass().getMethod("getName").invoke(form));
                boolean shiny = Boolean.TRUE.equals(pokemon.getClass().getMethod("getShiny").invoke(pokemon));
                Set<String> aspects = new HashSet<>();
                Object rawAspects = pokemon.getClass().getMethod("getAspects").invoke(pokemon);
                // Aspects are kept only if they are not null and not blank, lowercased with
                // Locale.ROOT so the comparison does not depend on the locale.
                if (rawAspects instanceof Iterable<?> asp) for (Object a : asp) if (a != null && !String.valueOf(a).isBlank()) aspects.add(String.valueOf(a).toLowerCase(Locale.ROOT));
                AdminMagicState.selectMorphVariant("COBBLEMON", id, formName, shiny, aspects);
            } else {
                class_2960 id = class_7923.field_41177.method_10221(entity.method_5864());
                // The player entity type is refused as a vanilla morph source, and so is an
                // unregistered type.
                if (id == null || "minecraft:player".equals(id.toString())) return false;
                AdminMagicState.selectMorphVariant("VANILLA", id.toString(), "", false, Set.of());
            }
            String label = AdminMagicState.getSelectedMorphLabel();
            mc.field_1705.method_1758(class_2561.method_43470(LanguageUtil.isEnglish()
                ? "§dMorph selected: §f" + label + " §7— sneak + right-click in the air to apply"
                : "§dMorph sélectionné : §f" + label + " §7— accroupi + clic droit dans le vide pour appliquer"), false);
            mc.field_1724.method_5783(class_3417.field_26980, 0.45f, 1.35f);
            return true;
        } catch (Throwable t) {
            VelneZaMod.LOGGER.warn("[AdminMagic] Impossible de copier le morph ciblé: {}", t.toString());
            mc.field_1705.method_1758(class_2561.method_43470(LanguageUtil.isEnglish()
                ? "§cThis entity cannot be copied as a morph."
                : "§cCette entité ne peut pas être copiée comme morph."), false);
            return false;
        }
    }

    private static AdminMagicApi.Vec3Payload vec(class_243 v) {
        return new AdminMagicApi.Vec3Payload(v.field_1352, v.field_1351, v.field_1350);
    }

    /**
     * Removes hyphens and lowercases, so a value like 123E4567-E89B becomes 123e4567e89b.
     */
    private static String clean(String uuid) {
        return uuid.replace("-", "").toLowerCase();
    }
}
