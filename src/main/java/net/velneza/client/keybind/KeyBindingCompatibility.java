/*
 * Resolves a clash when the chat binding and the broadcast-item binding share one key, by
 * rewriting that key's entry in the key-to-binding map reached through KeyBindingAccessor.
 * register hooks reconcile onto the end of every client tick, onOptionsReady forces an immediate
 * rescan, and beforeKeyDispatch gives the key to chat just before a press is handled outside
 * container screens. sharedKey and installedOwner record the last entry written, so
 * clearPreviousOwnership can hand the key back to chat once the clash ends. lastDiagnostic
 * suppresses repeats of the same log line.
 */
package net.velneza.client.keybind;

import java.util.Map;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.velneza.mixin.KeyBindingAccessor;
import net.velneza.util.VelneZaDiagnostics;
import net.minecraft.class_304;
import net.minecraft.class_310;
import net.minecraft.class_3675;
import net.minecraft.class_465;

/**
 * Decides which binding owns the key when the vanilla chat key and Academy's broadcast-item
 * key are bound to the same key.
 */
@Environment(EnvType.CLIENT)
public final class KeyBindingCompatibility {
    /**
     * Binding name searched for among all bindings in the options to find the broadcast binding.
     */
    private static final String ACADEMY_BROADCAST_ITEM = "key.academy.broadcast_item";
    /**
     * Ticks between rescans once the broadcast binding has been found; at 20 ticks per second that
     * is about one scan a second.
     */
    private static final int RESCAN_INTERVAL_TICKS = 20;

    private static class_304 academyBroadcastItem;
    /**
     * Key and owner last written into the shared map; they are set together and cleared together,
     * and clearPreviousOwnership uses them to undo the write.
     */
    private static class_3675.class_306 sharedKey;
    private static class_304 installedOwner;
    private static int ticksUntilRescan;
    /**
     * Last logged diagnostic; info and error messages are written only when they differ from it,
     * so a steady state logs once.
     */
    private static String lastDiagnostic = "";
    private static boolean registered;

    private KeyBindingCompatibility() {}

    public static void register() {
        // Prevents a second tick listener, which would run reconcile twice per tick.
        if (registered) return;
        registered = true;
        ClientTickEvents.END_CLIENT_TICK.register(KeyBindingCompatibility::tick);
    }

    public static void onOptionsReady() {
        // Resetting the countdown and forcing a scan picks up bindings loaded from the options at
        // once instead of up to 20 ticks later.
        ticksUntilRescan = 0;
        reconcile(class_310.method_1551(), true);
    }

    /**
     * Hands the key to the chat binding right before a matching key press is dispatched,
     * unless a container screen is open.
     */
    public static void beforeKeyDispatch(class_310 client, int keyCode, int scanCode) {
        // Nothing changes while a container screen is open, so reconcile's choice of the broadcast
        // binding there stays in place.
        if (client == null || client.field_1690 == null
                || client.field_1755 instanceof class_465) {
            return;
        }
        class_304 chat = client.field_1690.field_1890;
        // Acts only when chat is bound and the pressed key and scan code match it; any other press
        // leaves the map alone.
        if (chat == null || chat.method_1415() || !chat.method_1417(keyCode, scanCode)) {
            return;
        }
        try {
            // Turns chat's key name into the map key; an unknown name throws
            // IllegalArgumentException, which is caught below.
            class_3675.class_306 key = class_3675.method_15981(chat.method_1428());
            Map<class_3675.class_306, class_304> bindings =
                    KeyBindingAccessor.velneza$getKeyToBindings();
            if (bindings.get(key) != chat) bindings.put(key, chat);
            // Records the write the same way reconcile does, so a later clearPreviousOwnership can
            // recognise this entry as one it installed.
            sharedKey = key;
            installedOwner = chat;
        } catch (IllegalArgumentException ignored) {
            // Unknown chat key names are not our compatibility case.
        } catch (Throwable error) {
            // Keyed on the error class, so a repeatedly failing accessor logs once rather than on
            // every key press.
            String diagnostic = "dispatch-error:" + error.getClass().getName();
            if (!diagnostic.equals(lastDiagnostic)) {
                lastDiagnostic = diagnostic;
                VelneZaDiagnostics.error("[VelneZa] Chat key dispatch repair unavailable: "
                        + error.getClass().getSimpleName());
            }
        }
    }

    private static void tick(class_310 client) {
        reconcile(client, false);
    }

    /**
     * Finds the broadcast binding, checks that both bindings are bound to the same key name, and
     * installs the owner for the current screen; every failed check undoes any earlier install
     * instead.
     */
    private static void reconcile(class_310 client, boolean forceScan) {
        if (client == null || client.field_1690 == null || client.field_1690.field_1839 == null) {
            return;
        }
        // Rescans when forced, on every call while the broadcast binding is still missing, or when
        // the countdown reaches zero; because || short-circuits, the countdown only decrements
        // once a binding is cached, so a found binding is rescanned every 20th call.
        if (forceScan || academyBroadcastItem == null || --ticksUntilRescan <= 0) {
            academyBroadcastItem = findAcademyBroadcast(client.field_1690.field_1839);
            ticksUntilRescan = RESCAN_INTERVAL_TICKS;
        }

        class_304 chat = client.field_1690.field_1890;
        class_304 broadcast = academyBroadcastItem;
        if (chat == null || broadcast == null) {
            clearPreviousOwnership(chat);
            return;
        }
        String chatKeyName = chat.method_1428();
        String broadcastKeyName = broadcast.method_1428();
        // An unbound side or different key names means there is no clash, so a previous takeover
        // is reverted.
        if (chat.method_1415() || broadcast.method_1415() || !chatKeyName.equals(broadcastKeyName)) {
            clearPreviousOwnership(chat);
            return;
        }

        class_3675.class_306 key;
        try {
            key = class_3675.method_15981(chatKeyName);
        } catch (IllegalArgumentException ignored) {
            clearPreviousOwnership(chat);
            return;
        }

        // While a container screen is open the broadcast item owns the shared key; otherwise chat does.
        class_304 desiredOwner = client.field_1755 instanceof class_465
                ? broadcast
                : chat;
        try {
            Map<class_3675.class_306, class_304> bindings =
                    KeyBindingAccessor.velneza$getKeyToBindings();
            // Writes only when the entry differs, so a steady state does no map writes per tick.
            if (bindings.get(key) != desiredOwner) {
                bindings.put(key, desiredOwner);
            }
            sharedKey = key;
            installedOwner = desiredOwner;
            // Logs a line such as "keyName -> minecraft.chat" only when the key or owner changes.
            logDiagnosticOnce(chatKeyName, desiredOwner);
        } catch (Throwable error) {
            // Same once-per-error-class suppression as the dispatch path.
            String diagnostic = "accessor-error:" + error.getClass().getName();
            if (!diagnostic.equals(lastDiagnostic)) {
                lastDiagnostic = diagnostic;
                VelneZaDiagnostics.error("[VelneZa] Key compatibility unavailable: "
                        + error.getClass().getSimpleName());
            }
        }
    }

    /**
     * Returns the first non-null binding named ACADEMY_BROADCAST_ITEM, or null, which makes
     * reconcile rescan on the next tick.
     */
    private static class_304 findAcademyBroadcast(class_304[] bindings) {
        for (class_304 binding : bindings) {
            if (binding != null && ACADEMY_BROADCAST_ITEM.equals(binding.method_1431())) {
                return binding;
            }
        }
        return null;
    }

    /**
     * Resets the entry to chat only if it still holds our owner and chat is still bound to that
     * key name, so entries changed elsewhere or after a rebind are left alone; the recorded pair
     * is cleared even when the accessor throws.
     */
    private static void clearPreviousOwnership(class_304 chat) {
        if (sharedKey == null || installedOwner == null) {
            return;
        }
        try {
            Map<class_3675.class_306, class_304> bindings =
                    KeyBindingAccessor.velneza$getKeyToBindings();
            // Hand the key back to chat only if our owner is still installed and the key still matches chat.
            if (bindings.get(sharedKey) == installedOwner
                    && chat != null && sharedKey.method_1441().equals(chat.method_1428())) {
                bindings.put(sharedKey, chat);
            }
        } catch (Throwable ignored) {}
        sharedKey = null;
        installedOwner = null;
    }

    private static void logDiagnosticOnce(String keyName, class_304 owner) {
        // The owner is identified by identity against the cached broadcast binding.
        String ownerName = owner == academyBroadcastItem
                ? "academy.broadcast_item"
                : "minecraft.chat";
        String diagnostic = keyName + ":" + ownerName;
        if (diagnostic.equals(lastDiagnostic)) {
            return;
        }
        lastDiagnostic = diagnostic;
        VelneZaDiagnostics.info("[VelneZa] Shared key compatibility: "
                + keyName + " -> " + ownerName);
    }
}
