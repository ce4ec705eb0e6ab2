/*
 * Simple Voice Chat plugin that keeps the voice chat API handles. It forwards local microphone
 * frames and nearby players' voice frames to the phone-call audio manager and the phone camera
 * screen. During a running Loup-Garou game in which the local player is alive, it drops incoming
 * voice from dead or unknown senders. clientApi is refreshed from connection and microphone events
 * and cleared on disconnect, and getClientApi falls back to a reflective lookup when no event has
 * supplied it. While the event runtime mutes the microphone, local frames are cancelled and
 * forwarded nowhere.
 */
package net.velneza.client.integration;

import de.maxhenkel.voicechat.api.VoicechatApi;
import de.maxhenkel.voicechat.api.VoicechatClientApi;
import de.maxhenkel.voicechat.api.VoicechatPlugin;
import de.maxhenkel.voicechat.api.events.ClientReceiveSoundEvent;
import de.maxhenkel.voicechat.api.events.ClientSoundEvent;
import de.maxhenkel.voicechat.api.events.ClientVoicechatConnectionEvent;
import de.maxhenkel.voicechat.api.events.EventRegistration;

import java.util.UUID;

import net.velneza.client.phone.gui.PhoneCameraScreen;
import net.velneza.client.phone.social.PhoneCallAudioManager;
import net.velneza.loupgarou.LoupGarouState;
import net.velneza.tournament.EventRuntimeClient;
import net.velneza.util.VelneZaDiagnostics;

@SuppressWarnings({"deprecation", "removal"})
public class VoiceChatIntegration implements VoicechatPlugin {
    // Set in initialize and read by VoiceChatManagerImpl, whose tick does nothing while this is
    // null.
    public static volatile VoicechatApi api;
    private static volatile VoicechatClientApi clientApi;
    @Override
    public String getPluginId() {
        return "velneza_voicechat";
    }

    @Override
    public void initialize(VoicechatApi voicechatApi) {
        api = voicechatApi;
        if (voicechatApi instanceof VoicechatClientApi client) {
            clientApi = client;
        }
    }

    @Override
    public void registerEvents(EventRegistration registration) {
        registration.registerEvent(ClientReceiveSoundEvent.EntitySound.class, this::onEntitySound);
        registration.registerEvent(ClientSoundEvent.class, this::onClientSound);
        registration.registerEvent(ClientVoicechatConnectionEvent.class, this::onConnectionChanged);
    }

    private void onConnectionChanged(ClientVoicechatConnectionEvent event) {
        if (event.isConnected()) {
            clientApi = event.getVoicechat();
        } else {
            clientApi = null;
        }
        // Called on both connect and disconnect, so call audio follows the connection state.
        PhoneCallAudioManager.get().onVoicechatConnectionChanged(event.isConnected());
    }

    /** Returns the Simple Voice Chat client API as soon as it can be resolved. */
    public static VoicechatClientApi getClientApi() {
        var known = clientApi;
        // The unlocked read of the volatile cache is the fast path; only a miss enters the
        // synchronized resolution.
        return known != null ? known : resolveClientApi();
    }

    private static synchronized VoicechatClientApi resolveClientApi() {
        if (clientApi != null) return clientApi;
        if (api instanceof VoicechatClientApi client) {
            clientApi = client;
            return client;
        }
        try {
            // Looks up the implementation class by name and caches its static instance() result
            // only when it implements VoicechatClientApi.
            var implementation = Class.forName(
                "de.maxhenkel.voicechat.plugins.impl.VoicechatClientApiImpl",
                false,
                VoiceChatIntegration.class.getClassLoader()
            );
            var resolved = implementation.getMethod("instance").invoke(null);
            if (resolved instanceof VoicechatClientApi client) clientApi = client;
        } catch (Throwable error) {
            // A failure is not cached, so callers get null and the next call retries.
            VelneZaDiagnostics.debug("[PhoneCall] Waiting for Simple Voice Chat client API: {}", error.getMessage());
        }
        return clientApi;
    }

    private void onClientSound(ClientSoundEvent event) {
        // The mute check comes first, so muted frames neither refresh clientApi nor reach the
        // phone call or camera.
        if (EventRuntimeClient.isMicrophoneMuted()) {
            if (event.isCancellable()) {
                event.cancel();
            }
            return;
        }
        clientApi = event.getVoicechat();
        // Each forwarded frame also marks the connection as live for the call manager.
        PhoneCallAudioManager.get().onVoicechatConnectionChanged(true);
        short[] microphoneFrame = event.getRawAudio();
        PhoneCallAudioManager.get().onMicrophoneFrame(microphoneFrame);
        PhoneCameraScreen.onMicrophoneFrame(microphoneFrame);
    }

    private void onEntitySound(ClientReceiveSoundEvent.EntitySound event) {
        LoupGarouState.GameSnapshot snapshot = LoupGarouState.getSnapshot();

        UUID senderUuid = event.getId();
        if (senderUuid == null) return;

        // If in an active Loup-Garou game, only allow voice packets from alive players
        if (snapshot != null) {
            String status = snapshot.status();
            // Only "playing" and "started" count as running here, a narrower test than
            // JourneyMapManager's not-"finished" rule.
            boolean isGameRunning = "playing".equals(status) || "started".equals(status);
            if (snapshot.currentGameId() != null && isGameRunning && snapshot.isParticipant() && snapshot.isAlive()) {
                // Converts to the lookup key form, lower case with the four dashes removed:
                // 123e4567-e89b-12d3-a456-426614174000 becomes 123e4567e89b12d3a456426614174000.
                String senderClean = senderUuid.toString().replace("-", "").toLowerCase();
                LoupGarouState.GamePlayer senderPlayer = snapshot.playerLookup().get(senderClean);
                // A sender missing from playerLookup is treated like a dead player and silenced.
                if (senderPlayer == null || !senderPlayer.isAlive) {
                    // Cancel the sound so it isn't played through the receiver's speakers
                    if (event.isCancellable()) {
                        event.cancel();
                    }
                    return;
                }
            }
        }

        // If the frame was not cancelled, forward it to the camera screen and the phone call audio
        PhoneCameraScreen.onNearbyVoiceFrame(senderUuid, event.getRawAudio(), event.getDistance());
        PhoneCallAudioManager.get().onNearbyVoiceFrame(senderUuid, event.getRawAudio(), event.getDistance());
    }
}
