/*
 * Turns ordinary chat into private "msg" commands sent to up to ten of the nearest players while
 * the mode is on. Both the chat hook and "pxc chat" call sendProximityMessage, which echoes the
 * text locally and refills the shared job queue with one job per nearby name. tick must then be
 * called repeatedly: each call sends at most one queued job, and only once nextReadyTime has
 * passed. getNearbyPlayers supplies recipients for sending and for "pxc list", using the radius
 * set by "pxc config". A new message discards any jobs still queued from the previous one.
 */
package net.velneza.client.pxc;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.arguments.IntegerArgumentType;
import com.mojang.brigadier.arguments.StringArgumentType;

import java.util.Comparator;
import java.util.Deque;
import java.util.List;
import java.util.concurrent.ConcurrentLinkedDeque;
import java.util.stream.Collectors;

import net.fabricmc.fabric.api.client.command.v2.ClientCommandManager;
import net.fabricmc.fabric.api.client.command.v2.FabricClientCommandSource;
import net.fabricmc.fabric.api.client.message.v1.ClientSendMessageEvents;
import net.minecraft.class_2561;
import net.minecraft.class_310;
import net.minecraft.class_742;

public class ProximityChatHandler {

    /**
     * Flipped by the bare "pxc" command; while true, the chat hook diverts every non-slash message
     * into proximity sending.
     */
    private static boolean enabled = false;
    /**
     * Block radius, limited to 1..256 by the config argument; getNearbyPlayers compares against
     * its square, so the default 20 gives 400.
     */
    private static int radius = 20;

    // Queue de messages à envoyer avec temporisation
    private static final Deque<MessageJob> pendingJobs = new ConcurrentLinkedDeque<>();
    /**
     * Wall-clock millisecond before which tick sends nothing; 0 lets the next tick send at once.
     */
    private static long nextReadyTime = 0;
    /**
     * True when the current message has more than five recipients; it enables the shorter gap
     * after odd-numbered sends.
     */
    private static boolean isBatchMode = false;
    /**
     * Counts sends since the last call to sendProximityMessage; its parity picks the delay in
     * tick.
     */
    private static int jobsSentInCurrentBatch = 0;

    public record MessageJob(String targetName, String message) {
    }

    /**
     * In batch mode with seven recipients, the gaps are 500, 1200, 500, 1200, 500 and 1200 ms, so
     * the last send goes out 5100 ms after the first. In normal mode every gap is 1200 ms.
     */
    public static void tick(class_310 client) {
        // Jobs stay queued while client.field_1724 is null and are sent once it is set again.
        if (pendingJobs.isEmpty() || client.field_1724 == null)
            return;
        long now = System.currentTimeMillis();
        if (now < nextReadyTime)
            return;

        MessageJob job = pendingJobs.poll();
        // Guards against another thread emptying the queue between the isEmpty check and poll.
        if (job == null)
            return;

        // Envoi du message (Whisper standard)
        client.field_1724.field_3944.method_45730("msg " + job.targetName + " " + job.message);
        jobsSentInCurrentBatch++;

        // Stratégie de temporisation
        // Normal : 1.2s par message
        // Batch (plus de 5 joueurs) : 0.5s après chaque message impair, sinon 1.2s

        if (isBatchMode && jobsSentInCurrentBatch % 2 != 0 && !pendingJobs.isEmpty()) {
            // Rafale rapide
            nextReadyTime = now + 500;
        } else {
            // Temporisation standard
            nextReadyTime = now + 1200;
        }
    }

    public static void register() {
        ClientSendMessageEvents.ALLOW_CHAT.register(message -> {
            // Slash-prefixed text passes through so commands keep working while the mode is on.
            if (enabled && !message.startsWith("/")) {
                sendProximityMessage(message);
                return false; // Bloque l'envoi classique au serveur
            }
            return true;
        });
    }

    public static void registerCommands(CommandDispatcher<FabricClientCommandSource> dispatcher) {
        dispatcher.register(ClientCommandManager.literal("pxc")
                .executes(context -> {
                    enabled = !enabled;
                    String status = enabled ? "§aACTIVÉ" : "§cDÉSACTIVÉ";
                    context.getSource().sendFeedback(class_2561.method_43470("§b[PXC] §7Mode chat de proximité : " + status));
                    return 1;
                })
                .then(ClientCommandManager.literal("chat")
                        .then(ClientCommandManager.argument("message", StringArgumentType.greedyString())
                                .executes(context -> {
                                    // greedyString takes the rest of the line, spaces included;
                                    // this path sends even when the toggle is off.
                                    String msg = StringArgumentType.getString(context, "message");
                                    sendProximityMessage(msg);
                                    return 1;
                                })))
                .then(ClientCommandManager.literal("config")
                        .then(ClientCommandManager.argument("distance", IntegerArgumentType.integer(1, 256))
                                .executes(context -> {
                                    // Brigadier rejects values outside 1..256 before this runs, so
                                    // radius never becomes zero or negative.
                                    radius = IntegerArgumentType.getInteger(context, "distance");
                                    context.getSource()
                                            .sendFeedback(class_2561.method_43470("§b[PXC] §7Rayon défini à §e" + radius + " §7blocs."));
                                    return 1;
                                })))
                .then(ClientCommandManager.literal("list")
                        .executes(context -> {
                            // Uses the same filter, order and ten-player cap as sending, so the
                            // list shows exactly who would receive the next message.
                            List<class_742> nearby = getNearbyPlayers();
                            if (nearby.isEmpty()) {
                                context.getSource().sendFeedback(
                                        class_2561.method_43470("§b[PXC] §7Aucun joueur à proximité (§e" + radius + "m§7)."));
                            } else {
                                context.getSource().sendFeedback(class_2561
                                        .method_43470("§b[PXC] §7Joueurs à proximité (§e" + radius + "m§7) :"));
                                for (class_742 p : nearby) {
                                    context.getSource().sendFeedback(class_2561.method_43470("§8- §f" + p.method_5477().getString()));
                                }
                            }
                            return 1;
                        })));
    }

    private static void sendProximityMessage(String message) {
        class_310 client = class_310.method_1551();
        // Does nothing, not even the local echo, unless both client fields are set.
        if (client.field_1724 == null || client.field_1687 == null)
            return;

        List<class_742> nearby = getNearbyPlayers();
        if (nearby.isEmpty()) {
            client.field_1724.method_7353(class_2561.method_43470("§b[PXC] §cPersonne à proximité pour recevoir votre message."),
                    false);
            return;
        }

        // Affichage local
        client.field_1724.method_7353(class_2561
                .method_43470("§b[PXC] §7(Proximité) §f" + client.field_1724.method_5477().getString() + " : §7" + message), false);

        // Préparation de la file d'envoi
        pendingJobs.clear();
        // The queue was just cleared, so recipients not yet reached for an earlier message are
        // dropped. Six nearby players turn on batch mode, five do not.
        isBatchMode = nearby.size() > 5;
        jobsSentInCurrentBatch = 0;
        // Zeroing the ready time means the first job goes out on the next tick, even if a long gap
        // from the previous message is still pending.
        nextReadyTime = 0;

        for (class_742 player : nearby) {
            pendingJobs.add(new MessageJob(player.method_5477().getString(), message));
        }
    }

    /**
     * Excludes client.field_1724 itself, keeps players whose method_5858 value is within radius
     * squared, sorts them nearest first and keeps the first ten. Returns an empty list when either
     * client field is null.
     */
    private static List<class_742> getNearbyPlayers() {
        class_310 client = class_310.method_1551();
        if (client.field_1724 == null || client.field_1687 == null)
            return List.of();

        double radiusSq = radius * radius;

        return client.field_1687.method_18456().stream()
                .filter(p -> p != client.field_1724)
                .filter(p -> p.method_5858(client.field_1724) <= radiusSq)
                .sorted(Comparator.comparingDouble(p -> p.method_5858(client.field_1724)))
                .limit(10)
                .collect(Collectors.toList());
    }

    public static boolean isEnabled() {
        return enabled;
    }
}
