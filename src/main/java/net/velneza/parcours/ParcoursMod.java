/*
 * Sets up the client side of the parcours feature and the kart feature. It registers their tick,
 * world-render and HUD handlers, resets both when the client disconnects, and adds a block-use
 * handler. That handler opens the parcours barrier menu when the player uses a sign or a named
 * block whose text starts with the parcours prefix. It also derives the parcours API base address
 * and admin token from the shared config.
 */
package net.velneza.parcours;

import net.fabricmc.api.ClientModInitializer;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayConnectionEvents;
import net.fabricmc.fabric.api.client.rendering.v1.HudRenderCallback;
import net.fabricmc.fabric.api.client.rendering.v1.WorldRenderEvents;
import net.fabricmc.fabric.api.event.player.UseBlockCallback;
import net.velneza.config.VelneZaConfig;
import net.velneza.pokekart.PokeKartHud;
import net.velneza.pokekart.PokeKartItemRenderer;
import net.velneza.pokekart.PokeKartManager;
import net.velneza.util.VelneZaDiagnostics;
import net.minecraft.class_1269;
import net.minecraft.class_1275;
import net.minecraft.class_2586;
import net.minecraft.class_2625;
import net.minecraft.class_310;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ParcoursMod implements ClientModInitializer {

    public static final String MOD_ID = "parcours";
    public static final Logger LOGGER = LoggerFactory.getLogger(MOD_ID);

    /** Lit l'URL backend résolue au moment du besoin. */
    public static String getBackendUrl() {
        String base = VelneZaConfig.getResolvedBackendUrl();
        // Strips one trailing slash so the path is not doubled: "base/" and "base" both give
        // "base/api/parcours".
        if (base.endsWith("/")) base = base.substring(0, base.length() - 1);
        return base + "/api/parcours";
    }

    /** Lit la clé admin backend depuis la config. */
    public static String getAdminKey() {
        return VelneZaConfig.getParcoursAdminToken();
    }

    @Override
    public void onInitializeClient() {
        VelneZaDiagnostics.info("[Parcours] Initialisation...");

        ClientTickEvents.END_CLIENT_TICK.register(ParcoursManager::onClientTick);
        ClientTickEvents.END_CLIENT_TICK.register(PokeKartManager::onClientTick);

        WorldRenderEvents.LAST.register(ParcoursRenderer::onRender);
        WorldRenderEvents.AFTER_ENTITIES.register(PokeKartItemRenderer::onRender);

        HudRenderCallback.EVENT.register(ParcoursHud::onHudRender);
        PokeKartHud.register();

        // Nettoyage instantané à la déconnexion
        ClientPlayConnectionEvents.DISCONNECT.register((handler, client) -> {
            ParcoursManager.stopParcours();
            PokeKartManager.reset();
        });

        registerInteractionHandler();

        VelneZaDiagnostics.info("[Parcours] Prêt !");
    }

    private void registerInteractionHandler() {
        UseBlockCallback.EVENT.register((player, world, hand, hitResult) -> {
            // Only the client copy of the world and the local player are handled; every other use
            // passes through unchanged.
            if (!world.field_9236) return class_1269.field_5811;
            class_310 mc = class_310.method_1551();
            if (player != mc.field_1724) return class_1269.field_5811;

            class_2586 be = world.method_8321(hitResult.method_17777());
            String pName = null;

            if (be instanceof class_2625 sign) {
                // Checks only the first line of the front text, then the first line of the back
                // text. For example, "parcours_canyon " gives "canyon" after the prefix is cut and
                // the rest trimmed.
                String text = sign.method_49853().method_49859(0, false).getString();
                if (text.startsWith("parcours_")) pName = text.substring("parcours_".length()).trim();
                else {
                    text = sign.method_49854().method_49859(0, false).getString();
                    if (text.startsWith("parcours_")) pName = text.substring("parcours_".length()).trim();
                }
            } else if (be instanceof class_1275 nameable && nameable.method_16914()) {
                String name = nameable.method_5797().getString();
                if (name.startsWith("parcours_")) pName = name.substring("parcours_".length()).trim();
            }

            // A bare prefix leaves an empty name and falls through to pass. A match opens the menu
            // through execute on the client and returns success, which stops further handling of
            // the use.
            if (pName != null && !pName.isEmpty()) {
                String finalName = pName;
                mc.execute(() -> ParcoursBarrierMenu.open(mc, finalName));
                return class_1269.field_5812;
            }
            return class_1269.field_5811;
        });
    }
}
