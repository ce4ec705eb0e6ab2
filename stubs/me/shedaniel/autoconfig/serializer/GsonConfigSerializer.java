// Stand-in for cloth-config's GsonConfigSerializer (AutoConfig): keeps a settings object as JSON in
// <config dir>/<name>.json; a missing file gives the class's defaults.
package me.shedaniel.autoconfig.serializer;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import me.shedaniel.autoconfig.ConfigData;
import me.shedaniel.autoconfig.annotation.Config;
import net.fabricmc.loader.api.FabricLoader;

import java.io.IOException;
import java.io.Reader;
import java.io.UncheckedIOException;
import java.io.Writer;
import java.lang.reflect.InvocationTargetException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

public class GsonConfigSerializer<T extends ConfigData> implements ConfigSerializer<T> {
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();

    private final Config definition;
    private final Class<T> configClass;

    public GsonConfigSerializer(Config definition, Class<T> configClass) {
        this.definition = definition;
        this.configClass = configClass;
    }

    private Path getConfigPath() {
        return FabricLoader.getInstance().getConfigDir().resolve(definition.name() + ".json");
    }

    @Override
    public void serialize(T config) {
        Path path = getConfigPath();
        try {
            Files.createDirectories(path.getParent());
            try (Writer writer = Files.newBufferedWriter(path, StandardCharsets.UTF_8)) {
                GSON.toJson(config, writer);
            }
        } catch (IOException e) {
            // Read and write failures surface here as UncheckedIOException, where cloth-config
            // throws its checked SerializationException.
            throw new UncheckedIOException(e);
        }
    }

    @Override
    public T deserialize() {
        Path path = getConfigPath();
        if (!Files.exists(path)) return createDefault();
        try (Reader reader = Files.newBufferedReader(path, StandardCharsets.UTF_8)) {
            T config = GSON.fromJson(reader, configClass);
            return config != null ? config : createDefault();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    private T createDefault() {
        try {
            return configClass.getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("Cannot create the default settings of " + configClass.getName(), e);
        }
    }
}
