/*
 * Hooks the end of Cobblemon's client BattleMessageHandler.handle, reads each message text from
 * the packet by reflection, strips formatting codes and queues it for
 * ArenaManager.handleBattleChatMessage. It then queues an ArenaManager.tick. Because all of this
 * goes through mc.execute, the queued message handlers come before the tick.
 */
package net.velneza.mixin;

import java.lang.reflect.Method;
import java.util.List;

import net.velneza.arena.ArenaManager;
import net.minecraft.class_310;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Coerce;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Pseudo
@Mixin(targets = "com.cobblemon.mod.common.client.net.battle.BattleMessageHandler", remap = false)
public class ArenaCobblemonBattleMixin {

    @Inject(method = "handle", at = @At("TAIL"), require = 0, remap = false)
    private void arena$onBattleUpdate(@Coerce Object packet, @Coerce Object client, CallbackInfo ci) {
        class_310 mc = class_310.method_1551();
        if (mc == null) return;

        // ── 1. Extraction des messages de combat ──
        if (packet != null) {
            try {
                // Methods are looked up by name at run time; any failure, such as a missing method
                // or a failed cast, lands in the catch, skips the packet's remaining messages and
                // still leaves the tick queued.
                Method getMessagesMethod = packet.getClass().getMethod("getMessages");
                List<?> messages = (List<?>) getMessagesMethod.invoke(packet);
                if (messages != null) {
                    for (Object msg : messages) {
                        if (msg == null) continue;
                        Method getStringMethod = msg.getClass().getMethod("getString");
                        String text = (String) getStringMethod.invoke(msg);
                        if (text != null && !text.isBlank()) {
                            // Removes § followed by one code character, e.g. "§aHello §lWorld "
                            // becomes "Hello World" after trim.
                            String cleanText = text.replaceAll("§[0-9a-fk-or]", "").trim();
                            mc.execute(() -> ArenaManager.handleBattleChatMessage(cleanText));
                        }
                    }
                }
            } catch (Throwable ignored) {}
        }

        // ── 2. Tick de l'ArenaManager ──
        mc.execute(() -> ArenaManager.tick(mc));
    }
}
