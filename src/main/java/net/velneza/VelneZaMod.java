/*
 * Sets up the mod when it starts: it registers the configuration, builds four backend clients,
 * registers sounds and registers four client-to-server payload types, then logs a message. The
 * clients live in static fields that other code reads through the getters. Those getters return
 * null until initializeRestClients has run. Calling initializeRestClients again rebuilds all four
 * clients from the current configuration values, so callers that read a getter afterwards get the
 * new instances.
 */
package net.velneza;

import net.fabricmc.api.ModInitializer;
import net.fabricmc.fabric.api.networking.v1.PayloadTypeRegistry;
import net.velneza.arena.ArenaApiClient;
import net.velneza.community.CommunityApiClient;
import net.velneza.config.VelneZaConfig;
import net.velneza.network.ServerboundForceBattlePacket;
import net.velneza.network.ServerboundGiveItemPacket;
import net.velneza.network.ServerboundGivePokemonPacket;
import net.velneza.network.ServerboundGiveStarterKitPacket;
import net.velneza.npc.NpcRestClient;
import net.velneza.sound.ModSounds;
import net.velneza.util.VelneZaDiagnostics;
import net.velneza.world.WorldObjectRestClient;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class VelneZaMod implements ModInitializer {
    public static final String MOD_ID = "velneza";
    public static final Logger LOGGER = LoggerFactory.getLogger(MOD_ID);

    /**
     * Written only by initializeRestClients. The fields are static, so every caller of the getters
     * sees the same four client instances.
     */
    private static NpcRestClient npcRestClient;
    private static WorldObjectRestClient worldObjectRestClient;
    private static CommunityApiClient communityApiClient;
    private static ArenaApiClient arenaApiClient;

    public static NpcRestClient getNpcRestClient() {
        return npcRestClient;
    }

    public static WorldObjectRestClient getWorldObjectRestClient() {
        return worldObjectRestClient;
    }

    public static CommunityApiClient getCommunityApiClient() {
        return communityApiClient;
    }

    public static ArenaApiClient getArenaApiClient() {
        return arenaApiClient;
    }

    public static void initializeRestClients() {
        // Runs before any getResolvedNpcBackendUrl call below, so all four clients are built after
        // the invalidation and read the same resolved URL.
        VelneZaConfig.invalidateConnectionResolution();
        npcRestClient = new NpcRestClient(
                VelneZaConfig.getResolvedNpcBackendUrl(),
                VelneZaConfig.getNpcAdminToken()
        );
        worldObjectRestClient = new WorldObjectRestClient(
                VelneZaConfig.getResolvedNpcBackendUrl(),
                VelneZaConfig.getNpcAdminToken()
        );
        // Unlike the other three clients, this one receives only the backend URL and no admin
        // token.
        communityApiClient = new CommunityApiClient(VelneZaConfig.getResolvedNpcBackendUrl());
        arenaApiClient = new ArenaApiClient(
            VelneZaConfig.getResolvedNpcBackendUrl(),
            VelneZaConfig.getNpcAdminToken()
        );
    }

    @Override
    public void onInitialize() {
        // Must come before initializeRestClients, because that method reads the backend URL and
        // the admin token from VelneZaConfig.
        VelneZaConfig.register();
        initializeRestClients();
        ModSounds.register();
        // Each call pairs a payload ID with the codec that encodes and decodes it in the
        // play-phase client-to-server direction of Fabric's PayloadTypeRegistry.
        PayloadTypeRegistry.playC2S().register(ServerboundForceBattlePacket.ID, ServerboundForceBattlePacket.CODEC);
        PayloadTypeRegistry.playC2S().register(ServerboundGiveItemPacket.ID, ServerboundGiveItemPacket.CODEC);
        PayloadTypeRegistry.playC2S().register(ServerboundGiveStarterKitPacket.ID, ServerboundGiveStarterKitPacket.CODEC);
        PayloadTypeRegistry.playC2S().register(ServerboundGivePokemonPacket.ID, ServerboundGivePokemonPacket.CODEC);
        VelneZaDiagnostics.info("[VelneZa] Mod initialisé !");
    }
}
