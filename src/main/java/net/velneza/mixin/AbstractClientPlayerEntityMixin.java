/*
 * Replaces the textures returned by getSkinTextures through cancellable HEAD hooks, then passes
 * the method's own result through VanillaSkinStabilityCache at RETURN. The HEAD hooks are declared
 * in this order: AdminMagic disguise, the local player's DressingScreen preview, a remote custom
 * skin, then the shared werewolf skin. Once a hook sets a return value the method is cancelled, so
 * later hooks do not run. The custom-skin hook repeats the werewolf hook's night and role test so
 * that wolf targets fall through to the werewolf texture. The velneza$cached fields live on each
 * player instance, so every player keeps its own memoised result.
 */
package net.velneza.mixin;

import java.util.Objects;
import java.util.UUID;

import net.velneza.adminmagic.AdminMagicSkinResolver;
import net.velneza.client.skin.VanillaSkinStabilityCache;
import net.velneza.dressing.RemoteDressingCache;
import net.velneza.dressing.gui.DressingScreen;
import net.velneza.loupgarou.LoupGarouState;
import net.velneza.npc.NpcSkinLoader;
import net.minecraft.class_1068;
import net.minecraft.class_2960;
import net.minecraft.class_310;
import net.minecraft.class_640;
import net.minecraft.class_742;
import net.minecraft.class_8685;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Pipeline de skins custom par joueur :
 *
 * <ol>
 *   <li>Déguisement AdminMagic.</li>
 *   <li>Aperçu de skin du DressingScreen pour le joueur local.</li>
 *   <li>Custom skin (RemoteDressingCache), sauf pour les loups vus par le camp des loups / petite_fille la nuit.</li>
 *   <li>Override werewolf-skin (mode Loups-Garous).</li>
 * </ol>
 *
 * Le {@link VanillaSkinStabilityCache} stabilise le résultat en sortie.
 */
@Mixin(class_742.class)
public abstract class AbstractClientPlayerEntityMixin {
    private static final class_2960 WEREWOLF_SKIN = class_2960.method_60655("velneza", "textures/entity/werewolf-skin.png");
    /**
     * One instance is shared by every wolf target, so all wolves return the same object; only the
     * first texture slot is filled and the next three arguments are null.
     */
    private static final class_8685 WEREWOLF_SKIN_TEXTURES = new class_8685(
            WEREWOLF_SKIN, null, null, null, class_8685.class_7920.field_41123, true);

    // ── Cache pour l'override custom skin ────────────────
    @Unique private String velneza$cachedCustomSkinUrl;
    /**
     * These fields and velneza$cachedCustomSkinUrl form the key that decides when
     * velneza$cachedCustomTextures is rebuilt; all start null, so the first call with a custom
     * skin always builds.
     */
    @Unique private class_2960 velneza$cachedResolvedSkin;
    @Unique private class_2960 velneza$cachedBaseTexture;
    @Unique private class_2960 velneza$cachedCapeTexture;
    @Unique private class_2960 velneza$cachedElytraTexture;
    @Unique private class_8685.class_7920 velneza$cachedCustomModel;
    @Unique private class_8685 velneza$cachedCustomTextures;

    /**
     * Shadow of the target's method_3123, used by the stabilizer and as the source of base
     * textures; its result can be null, as checked in customSkinOverride.
     */
    @Shadow protected abstract class_640 method_3123();

    /**
     * Replaces the result only when stabilize returns a non-null, different instance, so a null
     * from the cache keeps the computed value.
     */
    @Inject(at = @At("RETURN"), method = "getSkinTextures", cancellable = true)
    private void velneza$stabilizeVanillaSkin(CallbackInfoReturnable<class_8685> cir) {
        class_742 player = (class_742)(Object)this;
        class_8685 stable = VanillaSkinStabilityCache.stabilize(
                player.method_5667(), this.method_3123(), cir.getReturnValue());
        if (stable != null && stable != cir.getReturnValue()) {
            cir.setReturnValue(stable);
        }
    }

    @Inject(at = @At("HEAD"), method = "getSkinTextures", cancellable = true)
    private void velneza$chameleonSkinOverride(CallbackInfoReturnable<class_8685> cir) {
        // While bypassing, this hook sets nothing, so the later hooks and the original method
        // decide; otherwise a non-null disguise wins over every later hook.
        if (AdminMagicSkinResolver.isBypassing()) return;
        class_742 player = (class_742)(Object)this;
        class_8685 disguise = AdminMagicSkinResolver.resolveFor(player);
        if (disguise != null) {
            cir.setReturnValue(disguise);
        }
    }

    // ── Aperçu de skin du DressingScreen, uniquement pour le joueur local ──
    @Inject(at = @At("HEAD"), method = "getSkinTextures", cancellable = true)
    private void dressingSkinPreviewOverride(CallbackInfoReturnable<class_8685> cir) {
        // skinPreviewOverride is static state, but it is applied only when the target's UUID
        // equals field_1724's, so other players stay unaffected while a preview is set.
        if (DressingScreen.skinPreviewOverride != null) {
            class_742 player = (class_742)(Object)this;
            if (class_310.method_1551().field_1724 != null
                    && player.method_5667().equals(class_310.method_1551().field_1724.method_5667())) {
                cir.setReturnValue(DressingScreen.skinPreviewOverride);
            }
        }
    }

    // ── Custom skin (après guard rôle) ───────
    @Inject(at = @At("HEAD"), method = "getSkinTextures", cancellable = true)
    private void customSkinOverride(CallbackInfoReturnable<class_8685> cir) {
        // Mirrors loupGarouSkinOverride: in a game, at night outside the "wakeup" sub-phase, a
        // wolf-camp or petite_fille viewer looking at a listed wolf returns without a value. Every
        // other case (no game, day, other role, unlisted target) falls through to the custom skin.
        LoupGarouState.GameSnapshot snapshot = LoupGarouState.getSnapshot();
        if (snapshot.currentGameId() != null) {
            String phase = snapshot.phaseInfo().phase;
            String subPhase = snapshot.phaseInfo().subPhase;
            if ("night".equals(phase) && !"wakeup".equals(subPhase)) {
                String myRole = snapshot.playerRole();
                boolean isWolfCamp = "loup".equals(myRole) || "loup_blanc".equals(myRole)
                        || "infect_pere".equals(myRole) || snapshot.isInfected();
                boolean isPetiteFille = "petite_fille".equals(myRole);
                
                if (isWolfCamp || isPetiteFille) {
                    class_742 player = (class_742)(Object)this;
                    // Lookup keys use the compact lowercase form, e.g.
                    // "123e4567-e89b-12d3-a456-426614174000" becomes
                    // "123e4567e89b12d3a456426614174000".
                    String targetUuid = player.method_5667().toString().replace("-", "").toLowerCase();
                    LoupGarouState.GamePlayer gp = snapshot.playerLookup().get(targetUuid);
                    if (gp != null) {
                        boolean isTargetWolf = "loup".equals(gp.role) || "loup_blanc".equals(gp.role)
                                || "infect_pere".equals(gp.role) || gp.isInfected;
                        if (isTargetWolf) {
                            // For wolves, skip custom skin and let loupGarouSkinOverride handle it
                            return;
                        }
                    }
                }
            }
        }

        class_742 player = (class_742)(Object)this;
        UUID uuid = player.method_5667();
        // Without remote equipment or with a null or empty custom skin, nothing is set and the
        // werewolf hook and vanilla result still apply.
        RemoteDressingCache.RemoteEquipment eq = RemoteDressingCache.get(uuid);
        if (eq == null) return;
        String customSkin = eq.getCustomSkin();
        if (customSkin == null || customSkin.isEmpty()) return;

        // Récupère les textures vanilla comme base (skin + cape + elytra)
        class_640 entry = this.method_3123();
        // When method_3123 gives null, the base comes from class_1068.method_4648 for the player's
        // UUID.
        class_8685 base = entry != null ? entry.method_52810()
                : class_1068.method_4648(player.method_5667());

        // The default is the base comp_1626 texture, so skinId can differ while the URL stays the
        // same; that is why it is compared separately below.
        class_2960 skinId = NpcSkinLoader.getOrDefault(customSkin, base.comp_1626());
        class_8685.class_7920 model = NpcSkinLoader.getModel(customSkin);

        // Rebuild les textures seulement quand l'URL, la résolution, les textures de base ou le modèle changent
        if (velneza$cachedCustomTextures == null
                || !Objects.equals(customSkin, velneza$cachedCustomSkinUrl)
                || !Objects.equals(skinId, velneza$cachedResolvedSkin)
                || !Objects.equals(base.comp_1626(), velneza$cachedBaseTexture)
                || !Objects.equals(base.comp_1627(), velneza$cachedCapeTexture)
                || !Objects.equals(base.comp_1628(), velneza$cachedElytraTexture)
                || model != velneza$cachedCustomModel) {
            velneza$cachedCustomSkinUrl = customSkin;
            velneza$cachedResolvedSkin = skinId;
            velneza$cachedBaseTexture = base.comp_1626();
            velneza$cachedCapeTexture = base.comp_1627();
            velneza$cachedElytraTexture = base.comp_1628();
            velneza$cachedCustomModel = model;
            // The new textures keep skinId and the base comp_1627 and comp_1628, and leave the
            // second slot null; reusing the instance while no key changes avoids allocating on
            // every call.
            velneza$cachedCustomTextures = new class_8685(skinId, null, base.comp_1627(), base.comp_1628(), model, true);
        }
        // Reached whenever a non-empty custom skin exists, so the werewolf hook and vanilla
        // computation are skipped for this player.
        cir.setReturnValue(velneza$cachedCustomTextures);
    }

    // ── Loup-Garou skin override (wolf teammates) ──────────
    @Inject(at = @At("HEAD"), method = "getSkinTextures", cancellable = true)
    private void loupGarouSkinOverride(CallbackInfoReturnable<class_8685> cir) {
        // Same tests as customSkinOverride, written as early returns; the wolf set ("loup",
        // "loup_blanc", "infect_pere" or infected) must match in both hooks, or a wolf could get
        // neither skin or the wrong one.
        LoupGarouState.GameSnapshot snapshot = LoupGarouState.getSnapshot();
        if (snapshot.currentGameId() == null) return;

        String phase = snapshot.phaseInfo().phase;
        String subPhase = snapshot.phaseInfo().subPhase;
        if (!"night".equals(phase) || "wakeup".equals(subPhase)) return;

        String myRole = snapshot.playerRole();
        boolean isWolfCamp = "loup".equals(myRole) || "loup_blanc".equals(myRole)
                || "infect_pere".equals(myRole) || snapshot.isInfected();
        boolean isPetiteFille = "petite_fille".equals(myRole);

        if (!isWolfCamp && !isPetiteFille) return;

        class_742 player = (class_742)(Object)this;
        String targetUuid = player.method_5667().toString().replace("-", "").toLowerCase();
        LoupGarouState.GamePlayer gp =
                snapshot.playerLookup().get(targetUuid);
        // Players absent from the game's lookup keep whatever the original method returns.
        if (gp == null) return;

        boolean isTargetWolf = "loup".equals(gp.role) || "loup_blanc".equals(gp.role)
                || "infect_pere".equals(gp.role) || gp.isInfected;

        if (isTargetWolf) {
            cir.setReturnValue(WEREWOLF_SKIN_TEXTURES);
        }
    }
}
