// Stand-in for Fabric API's ClientSendMessageEvents: fired by the network handler (class_634) before a chat
// line or a command typed in chat (without its slash) is sent; any listener answering false stops it.
// COMMAND follows for a command none stopped, before the client commands can take it.
package net.fabricmc.fabric.api.client.message.v1;

import net.fabricmc.fabric.api.event.Event;

public final class ClientSendMessageEvents {
    public static final Event<AllowChat> ALLOW_CHAT = new Event<>(listeners -> message -> {
        for (AllowChat listener : listeners) {
            if (!listener.allowSendChatMessage(message)) return false;
        }
        return true;
    });
    public static final Event<AllowCommand> ALLOW_COMMAND = new Event<>(listeners -> command -> {
        for (AllowCommand listener : listeners) {
            if (!listener.allowSendCommandMessage(command)) return false;
        }
        return true;
    });
    public static final Event<Command> COMMAND = new Event<>(listeners -> command -> {
        for (Command listener : listeners) {
            listener.onSendCommandMessage(command);
        }
    });

    private ClientSendMessageEvents() {
    }

    @FunctionalInterface
    public interface AllowChat {
        boolean allowSendChatMessage(String message);
    }

    @FunctionalInterface
    public interface AllowCommand {
        boolean allowSendCommandMessage(String command);
    }

    @FunctionalInterface
    public interface Command {
        void onSendCommandMessage(String command);
    }
}
