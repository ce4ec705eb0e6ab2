// Stand-in for cloth-config's AutoConfig: registers a settings class, loads it once through its
// serializer (writing the file back, so that it exists) and hands out its holder.
package me.shedaniel.autoconfig;

import me.shedaniel.autoconfig.annotation.Config;
import me.shedaniel.autoconfig.serializer.ConfigSerializer;

import java.util.HashMap;
import java.util.Map;

public final class AutoConfig {
    private static final Map<Class<?>, ConfigHolder<?>> HOLDERS = new HashMap<>();

    private AutoConfig() {
    }

    public static synchronized <T extends ConfigData> ConfigHolder<T> register(Class<T> configClass,
                                                                               ConfigSerializer.Factory<T> serializerFactory) {
        Config definition = configClass.getAnnotation(Config.class);
        if (definition == null) throw new IllegalArgumentException(configClass + " has no @Config");
        ConfigHolder<T> holder = new ConfigHolder<>(serializerFactory.create(definition, configClass));
        holder.save();
        // Registering one class a second time replaces its holder here, where AutoConfig throws
        // instead.
        HOLDERS.put(configClass, holder);
        return holder;
    }

    @SuppressWarnings("unchecked")
    public static synchronized <T extends ConfigData> ConfigHolder<T> getConfigHolder(Class<T> configClass) {
        ConfigHolder<T> holder = (ConfigHolder<T>) HOLDERS.get(configClass);
        if (holder == null) throw new RuntimeException(configClass + " is not registered");
        return holder;
    }
}
