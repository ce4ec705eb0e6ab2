/*
 * Each tick works out whether the local player's voice chat should be disabled or muted, from
 * Loup-Garou night rules, a Pokevent admin mute, the event runtime microphone mute and the
 * admin-magic communication mute. The result is pushed into Simple Voice Chat's client state by
 * reflection. Writes happen only on the first tick, after a forced reset, when a target changes or
 * when an event mute ends. When an event mute begins, the player's own mute or disable is recorded
 * so it survives the end of the event. Nothing runs until VoiceChatIntegration.api is set.
 */
package net.velneza.client.integration;

import java.lang.reflect.Method;

import net.velneza.VelneZaMod;
import net.velneza.adminmagic.AdminMagicState;
import net.velneza.loupgarou.LoupGarouNightBlindness;
import net.velneza.loupgarou.LoupGarouState;
import net.velneza.pokevent.PokeventState;
import net.velneza.tournament.EventRuntimeClient;

public class VoiceChatManagerImpl {
    /**
     * Targets from the last write, without the restored pre-event state; change detection and the
     * pre-event snapshot compare against them.
     */
    private static boolean lastDisabled = false;
    private static boolean lastMuted = false;
    /**
     * False forces a write on the next tick; cleared by setPrivatePhoneCallActive, by a missing
     * state manager and by reflective failures.
     */
    private static boolean hasAppliedOnce = false;
    /**
     * The previous tick's event mute, used to detect when that mute starts and ends.
     */
    private static boolean lastEventMuted;
    private static boolean mutedBeforeEvent;
    private static boolean disabledBeforeEvent;
    private static volatile boolean privatePhoneCallActive = false;

    public static void setPrivatePhoneCallActive(boolean active) {
        privatePhoneCallActive = active;
        hasAppliedOnce = false;
    }

    // Reflection lookups are cached between calls
    private static Method cachedGetManagerMethod = null;
    private static Method cachedSetDisabledMethod = null;
    private static Method cachedSetMutedMethod = null;

    public static void tick() {
        if (VoiceChatIntegration.api == null) return;

        LoupGarouState.GameSnapshot lgSnapshot = LoupGarouState.getSnapshot();

        boolean lgDisabled = false;
        // Loup-Garou limits apply only to a participant who is alive at night; otherwise
        // lgDisabled stays false.
        if (lgSnapshot != null && lgSnapshot.currentGameId() != null && lgSnapshot.isParticipant()) {
            if (LoupGarouState.isNight() && LoupGarouState.isAlive()) {
                String role = lgSnapshot.playerRole();
                if ("petite_fille".equals(role)) {
                    // The petite fille keeps voice only while she is allowed to hear
                    lgDisabled = !LoupGarouNightBlindness.canPetiteFilleHear();
                } else if (LoupGarouState.isBlindMode()) {
                    // In blind mode, other roles lose voice entirely at night
                    lgDisabled = true;
                }
            }
        }

        boolean pvMuted = false;
        if (PokeventState.hasJoined && PokeventState.voiceMutedByAdmin && !PokeventState.isAdmin) {
            pvMuted = true;
        }

        boolean targetDisabled = lgDisabled;
        boolean eventMuted = EventRuntimeClient.isMicrophoneMuted();
        if (eventMuted && !lastEventMuted) {
            var clientApi = VoiceChatIntegration.getClientApi();
            // Captured only on the tick the event mute starts. A mute counts as the player's own
            // only if voice chat reports it while the last target was unmuted: if the player muted
            // themselves and lastMuted is false, mutedBeforeEvent is true and they stay muted
            // after the event. With no client API, both flags are false.
            mutedBeforeEvent = clientApi != null && clientApi.isMuted() && !lastMuted;
            disabledBeforeEvent = clientApi != null && clientApi.isDisabled() && !lastDisabled;
        }
        boolean eventReleased = lastEventMuted && !eventMuted;
        boolean targetMuted = lgDisabled
                || pvMuted
                || eventMuted
                || AdminMagicState.isLocalCommunicationMuted();

        // eventReleased forces a write even when another source keeps targetMuted unchanged, so
        // the pre-event state is restored on that tick.
        if (!hasAppliedOnce || targetDisabled != lastDisabled || targetMuted != lastMuted || eventReleased) {
            hasAppliedOnce = true;
            // The pre-event disable holds during the event mute and on its release tick. The
            // pre-event mute is added only on the release tick, because eventMuted already mutes
            // before that. The microphone lock follows targetMuted alone.
            applyVoiceStates(
                    targetDisabled
                            || ((eventMuted || eventReleased) && disabledBeforeEvent),
                    targetMuted
                            || (eventReleased && mutedBeforeEvent),
                    targetMuted);
            lastDisabled = targetDisabled;
            lastMuted = targetMuted;
        }
        // Updated every tick, even without a write, so no start or end edge is missed.
        lastEventMuted = eventMuted;
    }

    private static void applyVoiceStates(boolean disabled, boolean muted, boolean microphoneLocked) {
        try {
            // getPlayerStateManager is cached as a static method of ClientManager, while
            // setDisabled and setMuted are looked up on the manager's runtime class.
            if (cachedGetManagerMethod == null) {
                Class<?> clientManagerClass = Class.forName("de.maxhenkel.voicechat.voice.client.ClientManager");
                cachedGetManagerMethod = clientManagerClass.getDeclaredMethod("getPlayerStateManager");
                cachedGetManagerMethod.setAccessible(true);
            }

            Object managerInstance = cachedGetManagerMethod.invoke(null);
            if (managerInstance == null) { // Voice chat may not be connected yet
                hasAppliedOnce = false;
                return;
            }

            if (cachedSetDisabledMethod == null) {
                cachedSetDisabledMethod = managerInstance.getClass().getDeclaredMethod("setDisabled", boolean.class);
                cachedSetDisabledMethod.setAccessible(true);
            }
            if (cachedSetMutedMethod == null) {
                cachedSetMutedMethod = managerInstance.getClass().getDeclaredMethod("setMuted", boolean.class);
                cachedSetMutedMethod.setAccessible(true);
            }

            if (cachedSetDisabledMethod != null) {
                cachedSetDisabledMethod.invoke(managerInstance, disabled);
            }
            if (cachedSetMutedMethod != null) {
                cachedSetMutedMethod.invoke(managerInstance, muted);
            }

            // Lock or unlock the microphone directly on the MicThread
            try {
                // Looked up again on every write; a failure here is only logged, so the caches,
                // hasAppliedOnce and the applied disable and mute states are kept.
                Class<?> clientManagerClass = Class.forName("de.maxhenkel.voicechat.voice.client.ClientManager");
                Method getClientMethod = clientManagerClass.getDeclaredMethod("getClient");
                getClientMethod.setAccessible(true);
                Object clientInstance = getClientMethod.invoke(null);
                if (clientInstance != null) {
                    Method getMicThreadMethod = clientInstance.getClass().getDeclaredMethod("getMicThread");
                    getMicThreadMethod.setAccessible(true);
                    Object micThreadInstance = getMicThreadMethod.invoke(clientInstance);
                    if (micThreadInstance != null) {
                        Method setMicrophoneLockedMethod = micThreadInstance.getClass().getDeclaredMethod("setMicrophoneLocked", boolean.class);
                        setMicrophoneLockedMethod.setAccessible(true);
                        setMicrophoneLockedMethod.invoke(micThreadInstance, microphoneLocked);
                    }
                }
            } catch (Throwable t) {
                VelneZaMod.LOGGER.error("[VoiceChatManager] Failed to lock microphone thread: ", t);
            }
        } catch (Throwable t) {
            VelneZaMod.LOGGER.error("[VoiceChatManager] Failed to apply voicechat states: ", t);
            // Any other lookup or invoke failure lands here and forces the whole write to run
            // again on the next tick.
            hasAppliedOnce = false;
            // Invalidate caches to retry next time
            cachedGetManagerMethod = null;
            cachedSetDisabledMethod = null;
            cachedSetMutedMethod = null;
        }
    }
}
