package net.velneza.dressing;

import net.fabricmc.api.ClientModInitializer;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientEntityEvents;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.fabric.api.client.keybinding.v1.KeyBindingHelper;
import net.fabricmc.fabric.api.client.rendering.v1.LivingEntityFeatureRendererRegistrationCallback;
import net.velneza.client.session.SessionManager;
import net.velneza.config.VelneZaConfig;
import net.velneza.dressing.cosmetics.CosmeticEffectsHandler;
import net.velneza.dressing.cosmetics.WeaponToolFeatureRenderer;
import net.velneza.dressing.cosmetics.hat.HatFeatureRenderer;
import net.velneza.dressing.cosmetics.pet.PetRenderer;
import net.velneza.dressing.cosmetics.wings.WingsFeatureRenderer;
import net.velneza.dressing.gui.DressingScreen;
import net.velneza.dressing.manager.DressingManager;
import net.minecraft.class_1007;
import net.minecraft.class_304;
import net.minecraft.class_310;
import net.minecraft.class_3675;
import net.minecraft.class_742;

/**
 * Initialisation cliente du système de dressing :
 * - Enregistrement de la keybind (G par défaut)
 * - Enregistrement des feature renderers (chapeau + ailes + arme/outil)
 * - Enregistrement du système de particules cosmétiques
 * - Ouverture du GUI au keypress
 */
public class DressingClientInit implements ClientModInitializer {

    // ── Keybind ───────────────────────────────────────────────────
    public static class_304 DRESSING_KEY;

    // ── Compteur tick pour GC du cache distant ────────────────────
    private static int gcTick = 0;

    /**
     * Registers the keybind, cosmetic handlers, player feature renderers, remote dressing
     * load/unload hooks and the tick handler.
     */
    @Override
    public void onInitializeClient() {

        // ── 1. Keybind G → ouvre le DressingScreen ───────────────
        DRESSING_KEY = KeyBindingHelper.registerKeyBinding(new class_304(
                "key.velneza.dressing",
                class_3675.class_307.field_1668,
                71,
                "key.categories.velneza"
        ));

        // ── 2. Effets cosmétiques (particules) ──
        CosmeticEffectsHandler.register();

        // ── 2b. Compagnons (PetRenderer) ──────────────────────────
        PetRenderer.register();

        // ── 3. Feature renderers chapeau + corps/ailes + arme/outil ──
        LivingEntityFeatureRendererRegistrationCallback.EVENT.register(
                (entityType, entityRenderer, registrationHelper, context) -> {
                    // Only player renderers get the hat, wings and weapon/tool layers. Other
                    // entity renderers are left unchanged.
                    if (entityRenderer instanceof class_1007 playerRenderer) {
                        registrationHelper.register(new HatFeatureRenderer(playerRenderer));
                        registrationHelper.register(new WingsFeatureRenderer(playerRenderer));
                        registrationHelper.register(new WeaponToolFeatureRenderer(playerRenderer));
                    }
                }
        );

        // ── 4. Chargement auto du dressing distant en temps réel ─────
        ClientEntityEvents.ENTITY_LOAD.register((entity, world) -> {
            if (!(entity instanceof class_742)) return;
            class_310 mc = class_310.method_1551();
            // Loads that happen before field_1724 is set are skipped and not retried here.
            if (mc.field_1724 == null) return;
            // Ne pas se charger soi-même
            if (entity.method_5667().equals(mc.field_1724.method_5667())) return;
            RemoteDressingCache.scheduleLoad(entity.method_5667());
        });

        // ── 4b. Déchargement joueur distant ───────────────────────────
        ClientEntityEvents.ENTITY_UNLOAD.register((entity, world) -> {
            if (!(entity instanceof class_742)) return;
            class_310 mc = class_310.method_1551();
            // When field_1724 is null, every unloaded class_742 entity is processed, with no self
            // check.
            if (mc.field_1724 != null && entity.method_5667().equals(mc.field_1724.method_5667())) return;
            RemoteDressingCache.onPlayerUnload(entity.method_5667());
            PetRenderer.removePlayer(entity.method_5667());
        });

        // ── 5. Tick client : ouvrir/gérer GUI + GC cache ──────────
        ClientTickEvents.END_CLIENT_TICK.register(client -> {

            // GC du cache distant toutes les 20 secondes
            if (++gcTick >= 400) {
                // 400 ticks at 20 ticks per second is the 20 seconds in the comment above. The
                // counter also runs in werewolf mode, because it is checked before that return.
                gcTick = 0;
                RemoteDressingCache.gc();
            }

            // Désactiver le hotkey du dressing en mode loup-garou
            if (VelneZaConfig.get().werewolfMode) return;

            // Ouvrir le GUI au keypress
            while (DRESSING_KEY.method_1436()) {
                // Returns from the whole tick handler, not just the loop.
                if (client.field_1724 == null) return;

                //Refuser l'accès au dressing si token absent/expiré
                if (!SessionManager.checkAndWarn()) return;


                // Only the first press before initialization opens the screen from the initialize
                // callback. Later presses open it directly.
                if (!DressingManager.getInstance().isInitialized()) {
                    String uuid = client.field_1724.method_5845();
                    String name = client.field_1724.method_5477().getString();
                    // Always "", since getStoredToken returns a constant.
                    String token = getStoredToken();
                    DressingManager.getInstance().initialize(uuid, name, token, () -> {
                        // client.execute queues the screen opening on the client thread, whatever
                        // thread the callback runs on.
                        client.execute(() -> {
                            client.method_1507(new DressingScreen());
                        });
                    });
                } else {
                    client.execute(() -> {
                        client.method_1507(new DressingScreen());
                    });
                }
            }
        });
    }

    /**
     * Token de session transmis à l'initialisation du dressing ; toujours vide ici.
     */
    private String getStoredToken() {
        return "";
    }
}
