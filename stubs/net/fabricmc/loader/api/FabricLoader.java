// Stand-in for Fabric loader's FabricLoader: a client outside development, with the game directory
// run/, the config directory run/config, and this mod (read from its fabric.mod.json on the
// classpath) as the only mod loaded.
package net.fabricmc.loader.api;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import net.fabricmc.api.EnvType;
import net.fabricmc.loader.api.metadata.ModMetadata;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UncheckedIOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.FileSystemAlreadyExistsException;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;
import java.util.Optional;

public final class FabricLoader {
    private static final FabricLoader INSTANCE = new FabricLoader();

    /** run/, or the folder the system property standin.gameDir names (the tests use their own). */
    private final Path gameDir = Path.of(System.getProperty("standin.gameDir", "run")).toAbsolutePath();
    private final ModContainer mod = readMod();

    private FabricLoader() {
    }

    public static FabricLoader getInstance() {
        return INSTANCE;
    }

    public EnvType getEnvironmentType() {
        return EnvType.CLIENT;
    }

    public boolean isDevelopmentEnvironment() {
        return false;
    }

    public Path getGameDir() {
        return gameDir;
    }

    public Path getConfigDir() {
        Path dir = gameDir.resolve("config");
        try {
            Files.createDirectories(dir);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return dir;
    }

    public boolean isModLoaded(String id) {
        // Only this mod's id answers true; Fabric loader also reports its built-in entries, such
        // as minecraft, java and fabricloader, as loaded.
        return mod != null && mod.getMetadata().getId().equals(id);
    }

    public Optional<ModContainer> getModContainer(String id) {
        return isModLoaded(id) ? Optional.of(mod) : Optional.empty();
    }

    private static ModContainer readMod() {
        InputStream in = FabricLoader.class.getClassLoader().getResourceAsStream("fabric.mod.json");
        if (in == null) return null;
        JsonObject json;
        try (InputStreamReader reader = new InputStreamReader(in, StandardCharsets.UTF_8)) {
            json = JsonParser.parseReader(reader).getAsJsonObject();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        String id = json.get("id").getAsString();
        String version = json.has("version") ? json.get("version").getAsString() : "";
        Version modVersion = () -> version;
        ModMetadata metadata = new ModMetadata() {
            @Override
            public String getId() {
                return id;
            }

            @Override
            public Version getVersion() {
                return modVersion;
            }
        };
        return new ModContainer() {
            @Override
            public ModMetadata getMetadata() {
                return metadata;
            }

            @Override
            public Optional<Path> findPath(String file) {
                // Searches the whole classpath, so any resource with that name is found; Fabric
                // loader searches only the mod's own root paths.
                URL url = FabricLoader.class.getClassLoader().getResource(file);
                if (url == null) return Optional.empty();
                try {
                    URI uri = url.toURI();
                    if ("jar".equals(uri.getScheme())) {
                        try {
                            FileSystems.newFileSystem(uri, Map.of());
                        } catch (FileSystemAlreadyExistsException ignored) {
                            // opened by an earlier lookup
                        }
                    }
                    return Optional.of(Path.of(uri));
                } catch (URISyntaxException | IOException e) {
                    return Optional.empty();
                }
            }
        };
    }
}
