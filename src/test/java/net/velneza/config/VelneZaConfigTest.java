/*
 * Checks that registering the settings rewrites a stale velneza.json: local or empty service URLs
 * other than backendUrl become the public one, werewolfMode turns on and the other values are
 * kept. It also checks that the NPC URL resolves back to the local backend once a class_310
 * exists.
 */
package net.velneza.config;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import java.nio.file.Files;
import java.nio.file.Path;
import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.class_310;
import org.junit.jupiter.api.Test;

class VelneZaConfigTest {
    /** The mod's start registers its settings: a stale local URL and a disabled werewolf mode are upgraded and saved. */
    @Test
    void registerUpgradesAStaleSettingsFile() throws Exception {
        // The file is overwritten before register(), so the upgrade starts from exactly these
        // values.
        Path file = FabricLoader.getInstance().getConfigDir().resolve("velneza.json");
        Files.writeString(file, "{\"backendUrl\":\"http://127.0.0.1:3000\",\"npcBackendUrl\":\"http://localhost:3000\","
                + "\"loupgarouBackendUrl\":\"\",\"werewolfMode\":false,\"npcCullingDistance\":32}");

        VelneZaConfig.register();

        JsonObject saved = JsonParser.parseString(Files.readString(file)).getAsJsonObject();
        assertEquals("http://127.0.0.1:3000", saved.get("backendUrl").getAsString());
        assertEquals("https://api.modbackend.example", saved.get("npcBackendUrl").getAsString());
        assertEquals("https://api.modbackend.example", saved.get("loupgarouBackendUrl").getAsString());
        assertTrue(saved.get("werewolfMode").getAsBoolean());
        assertEquals(32, saved.get("npcCullingDistance").getAsInt());
        assertEquals("http://127.0.0.1:3000", VelneZaConfig.getResolvedBackendUrl());
        assertEquals("https://api.modbackend.example", VelneZaConfig.getResolvedNpcBackendUrl());

        // In a single-player world the public NPC backend gives way to the local one.
        new class_310();
        // The resolution is redone after the class_310 exists, and the next assertion reads that
        // new answer.
        VelneZaConfig.invalidateConnectionResolution();
        assertEquals("http://127.0.0.1:3000", VelneZaConfig.getResolvedNpcBackendUrl());
    }
}
