// Stand-in for Minecraft's ClientPlayNetworkHandler (the host game, which can't be had here): the client's
// connection to the server, with Fabric API's hooks at the head of its send methods as the woven game has
// them (the message API's events, then the command API's client commands). What is sent is printed:
// "[to server] <chat>", "[to server] /<command>", "[to server] packet <type>". It holds the server's
// player list.
package net.minecraft;

import com.mojang.authlib.GameProfile;
import net.fabricmc.fabric.api.client.message.v1.ClientSendMessageEvents;
import net.fabricmc.fabric.impl.command.client.ClientCommandInternals;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

public class class_634 {
    private final Map<UUID, class_640> players = new LinkedHashMap<>();

    public class_634() {
    }

    /** Sends a chat message, unless a send-chat listener answers false. */
    public void method_45729(String message) {
        if (!ClientSendMessageEvents.ALLOW_CHAT.invoker().allowSendChatMessage(message)) return;
        System.out.println("[to server] " + message);
    }

    /**
     * Sends a command typed in chat, given without its slash: the send-command events first (a listener
     * answering false stops it), then the client commands; what no client command takes is sent.
     */
    public void method_45730(String command) {
        if (!ClientSendMessageEvents.ALLOW_COMMAND.invoker().allowSendCommandMessage(command)) return;
        ClientSendMessageEvents.COMMAND.invoker().onSendCommandMessage(command);
        if (ClientCommandInternals.executeCommand(command)) return;
        System.out.println("[to server] /" + command);
    }

    /** Sends a command, given without its slash, unless a client command takes it (no send events); true either way. */
    public boolean method_45731(String command) {
        if (ClientCommandInternals.executeCommand(command)) return true;
        System.out.println("[to server] /" + command);
        return true;
    }

    public void method_52787(class_2596<?> packet) {
        System.out.println("[to server] packet " + packet.getClass().getSimpleName());
    }

    /** Takes the server's command tree; the stand-in server sends none the client could suggest from. */
    public void method_11145(class_2641 packet) {
    }

    public Collection<class_640> method_2880() {
        return Collections.unmodifiableCollection(players.values());
    }

    public class_640 method_2871(UUID uuid) {
        return players.get(uuid);
    }

    public class_640 method_2874(String name) {
        for (class_640 entry : players.values()) {
            if (entry.method_2966().getName().equals(name)) return entry;
        }
        return null;
    }

    /** Adds a player to the player list, as the server's list update would. */
    public class_640 standinAddPlayer(GameProfile profile) {
        return players.computeIfAbsent(profile.getId(), id -> new class_640(profile));
    }
}
