// Stand-in for cloth-config's ConfigSerializer (AutoConfig): reads and writes a settings object.
package me.shedaniel.autoconfig.serializer;

import me.shedaniel.autoconfig.ConfigData;
import me.shedaniel.autoconfig.annotation.Config;

/**
 * Unlike cloth-config's interface, this declares no SerializationException and no createDefault.
 */
public interface ConfigSerializer<T extends ConfigData> {
    void serialize(T config);

    T deserialize();

    @FunctionalInterface
    interface Factory<T extends ConfigData> {
        ConfigSerializer<T> create(Config definition, Class<T> configClass);
    }
}
