// Stand-in for Fabric API's client command internals: builds the client command dispatcher and runs a
// typed command on it before the game would send it to the server.
package net.fabricmc.fabric.impl.command.client;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.tree.CommandNode;
import net.fabricmc.fabric.api.client.command.v2.ClientCommandRegistrationCallback;
import net.fabricmc.fabric.api.client.command.v2.FabricClientCommandSource;
import net.minecraft.class_2561;
import net.minecraft.class_310;
import net.minecraft.class_746;

public final class ClientCommandInternals {
    private static CommandDispatcher<FabricClientCommandSource> activeDispatcher;

    private ClientCommandInternals() {
    }

    /** Creates the dispatcher and lets every listener register its commands on it. */
    public static CommandDispatcher<FabricClientCommandSource> initDispatcher() {
        activeDispatcher = new CommandDispatcher<>();
        // No listener reads the registry access, so none is made.
        ClientCommandRegistrationCallback.EVENT.invoker().register(activeDispatcher, null);
        return activeDispatcher;
    }

    /**
     * Runs a typed command (without its slash) when its first word is a client command the player may use.
     * Returns false when it is not one, so that the game sends it to the server.
     */
    public static boolean executeCommand(String command) {
        if (activeDispatcher == null) return false;
        int space = command.indexOf(' ');
        String name = space < 0 ? command : command.substring(0, space);
        FabricClientCommandSource source = new Source();
        CommandNode<FabricClientCommandSource> node = activeDispatcher.getRoot().getChild(name);
        if (node == null || !node.canUse(source)) return false;
        try {
            activeDispatcher.execute(command, source);
        } catch (CommandSyntaxException e) {
            source.sendError(class_2561.method_43470(e.getMessage()));
        } catch (RuntimeException e) {
            source.sendError(class_2561.method_43470("Command failed: " + e));
        }
        return true;
    }

    /** The local player running a client command. */
    private static final class Source implements FabricClientCommandSource {
        @Override
        public void sendFeedback(class_2561 message) {
            getPlayer().method_7353(message, false);
        }

        @Override
        public void sendError(class_2561 message) {
            // Printed to standard output here; Fabric API adds the message to the chat in red.
            System.out.println("[error] " + message.getString());
        }

        @Override
        public class_310 getClient() {
            return class_310.method_1551();
        }

        @Override
        public class_746 getPlayer() {
            return getClient().field_1724;
        }
    }
}
