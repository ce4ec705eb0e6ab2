// Stand-in for a class of Minecraft (the host game, which can't be had here): only the members the mod uses.
// class_310 stands in for MinecraftClient: the one client, holding the player, world, open screen,
// options, HUD, window and text renderer, and running the tasks handed to execute() on its next tick
// (a task that throws is logged, and the next one runs).
// The services other parts of the stand-in provide (sounds, textures, resources, renderers) are public
// fields made here; the stand-in game sets the network handler, and may set the session and server.
package net.minecraft;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.Queue;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.Executor;

public class class_310 implements Executor {
    private static class_310 instance;
    private final Thread thread = Thread.currentThread();
    private final Queue<Runnable> tasks = new ConcurrentLinkedQueue<>();
    private final class_1041 window = new class_1041();
    private final class_4599 bufferBuilders = new class_4599();
    private final class_1076 languageManager = new class_1076();
    private final class_374 toastManager = new class_374();
    private final class_1071 skinProvider = new class_1071();
    private final class_1092 bakedModelManager = new class_1092();
    private final class_5599 entityModelLoader = new class_5599();
    private final class_776 blockRenderManager = new class_776();
    private final class_276 framebuffer = new class_276(window.method_4480(), window.method_4507());
    public class_746 field_1724;
    public class_638 field_1687;
    public class_437 field_1755;
    public class_315 field_1690 = new class_315();
    public class_327 field_1772 = new class_327();
    public class_329 field_1705 = new class_329(this);
    public class_757 field_1773 = new class_757();
    public class_309 field_1774 = new class_309();
    public class_312 field_1729 = new class_312();
    public File field_1697 = net.fabricmc.loader.api.FabricLoader.getInstance().getGameDir().toFile();
    public class_239 field_1765;
    public class_1297 field_1692;
    public class_636 field_1761;
    public class_320 standinSession;
    public class_634 standinNetworkHandler;
    public class_642 standinServerEntry;
    public class_1144 standinSoundManager = new class_1144();
    public class_1060 standinTextureManager = new class_1060();
    public class_3300 standinResourceManager = new class_3300();
    public class_3283 standinResourcePackManager = new class_3283();
    public class_898 standinEntityRenderDispatcher = new class_898();
    public class_918 standinItemRenderer = new class_918();
    public class_761 field_1769 = new class_761();

    public class_310() {
        instance = this;
    }

    public static class_310 method_1551() {
        return instance;
    }

    @Override
    public void execute(Runnable task) {
        // Always queues, even on the client thread, whereas Minecraft runs the task at once when
        // called on its own thread while no tasks are running.
        tasks.add(task);
    }

    /** Runs the tasks queued with execute(), as the client does at the start of a tick; a task that throws is logged and the next one runs. */
    public void standinRunTasks() {
        Runnable task;
        while ((task = tasks.poll()) != null) {
            try {
                task.run();
            } catch (Exception e) {
                System.out.println("[game] Error executing task on Client: " + e);
                e.printStackTrace();
            }
        }
    }

    public boolean method_18854() {
        return Thread.currentThread() == thread;
    }

    /** Opens the screen (null closes the open one): the old one is told it is removed, the new one is built at the window's scaled size. */
    public void method_1507(class_437 screen) {
        class_437 old = field_1755;
        if (old != null && old != screen) old.method_25432();
        field_1755 = screen;
        if (screen != null) {
            screen.method_25423(this, window.method_4486(), window.method_4502());
            screen.method_49589();
        }
    }

    public class_1041 method_22683() {
        return window;
    }

    public class_634 method_1562() {
        return standinNetworkHandler;
    }

    public class_642 method_1558() {
        return standinServerEntry;
    }

    /**
     * True whenever no server entry is set, even with no world open, whereas Minecraft's needs a
     * running integrated server.
     */
    public boolean method_1542() {
        return standinServerEntry == null;
    }

    /** The game is paused while a pausing screen is open in single-player. */
    public boolean method_1493() {
        return method_1542() && field_1755 != null && field_1755.method_25421();
    }

    /** The account: the one the stand-in game set, else the local player's profile once there is one. */
    public class_320 method_1548() {
        if (standinSession == null && field_1724 != null) {
            standinSession = new class_320(field_1724.method_7334().getName(), field_1724.method_7334().getId());
        }
        return standinSession != null ? standinSession
                : new class_320("Player", UUID.nameUUIDFromBytes("OfflinePlayer:Player".getBytes(StandardCharsets.UTF_8)));
    }

    public class_1144 method_1483() {
        return standinSoundManager;
    }

    public class_1060 method_1531() {
        return standinTextureManager;
    }

    public class_3300 method_1478() {
        return standinResourceManager;
    }

    public class_3283 method_1520() {
        return standinResourcePackManager;
    }

    public class_898 method_1561() {
        return standinEntityRenderDispatcher;
    }

    public class_918 method_1480() {
        return standinItemRenderer;
    }

    public class_4599 method_22940() {
        return bufferBuilders;
    }

    public class_1076 method_1526() {
        return languageManager;
    }

    public class_374 method_1538() {
        return toastManager;
    }

    public class_1071 method_1582() {
        return skinProvider;
    }

    public class_1092 method_1554() {
        return bakedModelManager;
    }

    public class_5599 method_31974() {
        return entityModelLoader;
    }

    public class_776 method_1541() {
        return blockRenderManager;
    }

    public class_276 method_1522() {
        return framebuffer;
    }

    public class_1297 method_1560() {
        // Always the player here, whereas Minecraft's camera entity can be another, as when
        // spectating.
        return field_1724;
    }

    public boolean method_27022(class_1297 entity) {
        // Never true here, whereas Minecraft outlines glowing entities.
        return false;
    }

    /** No overlay (loading screen) is ever shown here. */
    public Object method_18506() {
        return null;
    }

    /** Resources are not reloaded here: the reload completes at once. */
    public CompletableFuture<Void> method_1521() {
        return CompletableFuture.completedFuture(null);
    }

    /** The use key (right click): the stand-in game has no mouse. */
    private void doItemUse() {
    }

    /** The pick-block key (middle click). */
    private void doItemPick() {
    }
}
