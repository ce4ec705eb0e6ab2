// Stand-in for a class of Minecraft (the host game, which can't be had here): only the members the mod uses.
// MinecraftServer stands in for the game's server (not rebuilt here): it only holds the player
// manager that commands look players up in, and runs the tasks handed to it at once.
package net.minecraft.server;

import java.util.concurrent.Executor;
import net.minecraft.class_3324;

public class MinecraftServer implements Executor {
    private final class_3324 playerManager = new class_3324();

    public class_3324 method_3760() {
        return playerManager;
    }

    @Override
    public void execute(Runnable task) {
        // Runs at once; the game queues tasks from other threads.
        task.run();
    }
}
