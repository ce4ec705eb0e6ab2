// Stand-in for a class of Minecraft (the host game, which can't be had here): only the members the mod uses.
// class_2168 stands in for ServerCommandSource: who runs a server command (an entity, on a server);
// feedback and errors are printed.
package net.minecraft;

import java.util.function.Supplier;
import net.minecraft.server.MinecraftServer;

public class class_2168 implements class_2172 {
    private final class_1297 entity;
    private final MinecraftServer server;
    private final int permissionLevel;

    public class_2168(class_1297 entity, MinecraftServer server, int permissionLevel) {
        this.entity = entity;
        this.server = server;
        this.permissionLevel = permissionLevel;
    }

    public boolean method_9259(int level) {
        return permissionLevel >= level;
    }

    public class_1297 method_9228() {
        return entity;
    }

    public MinecraftServer method_9211() {
        return server;
    }

    /**
     * Prints the text and ignores broadcastToOps, while Minecraft sends feedback to the source
     * and, if asked, to operators.
     */
    public void method_9226(Supplier<class_2561> feedback, boolean broadcastToOps) {
        System.out.println("[feedback] " + feedback.get().getString());
    }

    public void method_9213(class_2561 message) {
        System.out.println("[error] " + message.getString());
    }
}
