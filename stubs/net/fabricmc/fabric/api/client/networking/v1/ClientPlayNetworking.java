// Stand-in for Fabric API's ClientPlayNetworking: a payload sent to the server is printed.
package net.fabricmc.fabric.api.client.networking.v1;

import net.minecraft.class_8710;

public final class ClientPlayNetworking {
    private ClientPlayNetworking() {
    }

    public static void send(class_8710 payload) {
        System.out.println("[to server] payload " + payload.getClass().getSimpleName());
    }
}
