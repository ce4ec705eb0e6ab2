/*
 * Hooks handleDespawnDataPacket in the targeted packet handler. It passes the packet and the name
 * from field_1724.method_7334() to RareCapturePacketDecoder.decode. A non-null capture is reported
 * to MasteryCaptureTracker as a rare capture announcement with the source tag csa_capture_packet.
 * The call runs through MasteryHookGuard under the label rare_capture_packet. A null result, or no
 * client or player, means the packet is ignored here.
 */
package net.velneza.mixin;

import net.velneza.client.debug.MasteryHookGuard;
import net.velneza.client.mastery.MasteryCaptureTracker;
import net.velneza.client.mastery.RareCapturePacketDecoder;
import net.minecraft.class_310;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Coerce;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Spawn alerts capture packet -> Mastery capture detection.
 */
@Pseudo
@Mixin(targets = "io.github.stainlessstasis.network.PacketHandlers", remap = false)
public abstract class SpawnAlertsCaptureMixin {

    @Inject(method = "handleDespawnDataPacket", at = @At("HEAD"), remap = false, require = 0)
    private static void velneza$rareCapture(@Coerce Object packet, CallbackInfo ci) {
        class_310 client = class_310.method_1551();
        // The hook runs at the head of a static handler and never cancels, so the original packet
        // handling always follows.
        if (client == null || client.field_1724 == null) return;
        RareCapturePacketDecoder.Capture capture = RareCapturePacketDecoder.decode(
                packet,
                client.field_1724.method_7334().getName()
        );
        if (capture == null) return;
        MasteryHookGuard.run(
                "rare_capture_packet",
                () -> MasteryCaptureTracker.onRareCaptureAnnouncement(
                        capture.species(),
                        capture.labels(),
                        capture.shiny(),
                        "csa_capture_packet",
                        capture.pokemonUuid()
                )
        );
    }
}
