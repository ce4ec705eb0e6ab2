// Stand-in for Fabric API's CommandRegistrationCallback: fired with a server's command dispatcher so
// that mods register server commands. This client-only stand-in has no server, so it never fires.
package net.fabricmc.fabric.api.command.v2;

import com.mojang.brigadier.CommandDispatcher;
import net.fabricmc.fabric.api.event.Event;
import net.minecraft.class_2168;
import net.minecraft.class_7157;

@FunctionalInterface
public interface CommandRegistrationCallback {
    Event<CommandRegistrationCallback> EVENT = new Event<>(listeners -> (dispatcher, registryAccess, environment) -> {
        for (CommandRegistrationCallback listener : listeners) listener.register(dispatcher, registryAccess, environment);
    });

    /**
     * Typed Object here; Fabric API passes the command manager's registration environment.
     */
    void register(CommandDispatcher<class_2168> dispatcher, class_7157 registryAccess, Object environment);
}
