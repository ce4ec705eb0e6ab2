// Stand-in for Fabric API's FabricClientCommandSource: who runs a client command, and where its
// replies and errors go.
package net.fabricmc.fabric.api.client.command.v2;

import net.minecraft.class_2561;
import net.minecraft.class_310;
import net.minecraft.class_746;

public interface FabricClientCommandSource {
    void sendFeedback(class_2561 message);

    void sendError(class_2561 message);

    class_310 getClient();

    class_746 getPlayer();
}
