/*
 * Keeps the latest handler and packet given to capture, and refresh later replays that packet on
 * the same handler through the client's executor so that command suggestions are rebuilt. refresh
 * does nothing until capture has run with two non-null arguments.
 */
package net.velneza.client.commands;

import net.velneza.VelneZaMod;
import net.minecraft.class_2641;
import net.minecraft.class_310;
import net.minecraft.class_634;

public final class ClientCommandTreeRefresh {

    private static volatile class_634 capturedHandler;
    private static volatile class_2641 capturedPacket;

    private ClientCommandTreeRefresh() {}

    public static void capture(class_634 handler, class_2641 packet) {
        if (handler == null || packet == null) {
            return;
        }
        capturedHandler = handler;
        capturedPacket = packet;
    }

    public static void refresh() {
        class_310 client = class_310.method_1551();
        client.execute(() -> {
            class_634 currentHandler = client.method_1562();
            class_2641 packet = capturedPacket;
            // An identity check: if the client's current handler is not the captured one, the
            // packet is not replayed on it.
            if (currentHandler == null || currentHandler != capturedHandler || packet == null) {
                return;
            }
            try {
                currentHandler.method_11145(packet);
            } catch (Throwable t) {
                VelneZaMod.LOGGER.warn("[Permissions] Unable to rebuild client command suggestions", t);
            }
        });
    }
}
