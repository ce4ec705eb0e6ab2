/*
 * Watches Cobblemon's client battle message handler and forwards the text of each non-blank
 * message to three trackers, and to the arena battle screen when one is showing. @Pseudo with
 * require = 0 lets the game load when the target class or method is absent. Reflection reads
 * getMessages and getString, so no Cobblemon types are needed at compile time. The injection never
 * cancels, so Cobblemon still handles the packet normally.
 */
package net.velneza.mixin;

import java.lang.reflect.Method;
import java.util.List;

import net.velneza.arena.gui.ArenaClientBattleScreen;
import net.velneza.client.debug.BattleDiagnosticRecorder;
import net.velneza.client.quest.EphemeralActivityTracker;
import net.velneza.pokevent.PokeventTicker;
import net.velneza.tournament.TournamentBattleTracker;
import net.velneza.util.VelneZaDiagnostics;
import net.minecraft.class_310;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Coerce;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Pseudo
@Mixin(targets = "com.cobblemon.mod.common.client.net.battle.BattleMessageHandler", remap = false)
public class PokeventCobblemonBattleMessageMixin {

    @Inject(method = "handle", at = @At("HEAD"), require = 0, remap = false)
    private void pokevent$onBattleMessage(@Coerce Object packet, @Coerce Object client, CallbackInfo ci) {
        if (packet == null) return;
        // Every non-null packet is recorded before parsing, even if reflection fails afterwards.
        BattleDiagnosticRecorder.recordBattlePacket("BATTLE_MESSAGE_PACKET", packet);

        try {
            // The methods are looked up again for each packet and each message. A missing method
            // or an unexpected return type jumps to the catch below and skips the remaining
            // messages.
            Method getMessagesMethod = packet.getClass().getMethod("getMessages");
            List<?> messages = (List<?>) getMessagesMethod.invoke(packet);

            if (messages != null) {
                for (Object msg : messages) {
                    if (msg == null) continue;
                    Method getStringMethod = msg.getClass().getMethod("getString");
                    String text = (String) getStringMethod.invoke(msg);
                    if (text != null && !text.isBlank()) {
                        // Strip color codes for the tracker logic
                        String cleanText = text.replaceAll("§[0-9a-fk-or]", "").trim();
                        // The trackers get text with section-sign codes removed and trimmed; for
                        // example "§aPikachu used §lThunder" becomes "Pikachu used Thunder".
                        PokeventTicker.handleIncomingChatMessage(cleanText);
                        EphemeralActivityTracker.onServerGameMessage(cleanText);
                        TournamentBattleTracker.onChatMessage(cleanText);
                        
                        // Gestion spéciale de l'UI d'arène
                        class_310 mc = class_310.method_1551();
                        // The arena screen receives the raw text with its colour codes kept,
                        // unlike the trackers.
                        if (mc.field_1755 instanceof ArenaClientBattleScreen) {
                            ((ArenaClientBattleScreen) mc.field_1755).addIncomingMessage(text);
                        }
                    }
                }
            }
        } catch (Throwable e) {
            // Throwable is caught, so a reflection or tracker failure is only logged and never
            // interrupts the handling of battle messages.
            VelneZaDiagnostics.error("[Pokevent] Error reflecting BattleMessagePacket: " + e.getMessage());
        }
    }
}
