/*
 * Draws a call card on the in-game HUD each frame while PhoneSocialState holds a ringing or active
 * call and the phone screen is not open. render copies the call, works out which side is the peer,
 * then draws the background, the peer's head, the name, a status line with a countdown and a voice
 * line built from PhoneCallAudioManager. Missing or malformed JSON fields read as empty strings or
 * fallbacks, so a partial call object still draws.
 */
package net.velneza.client.phone.social;

import com.google.gson.JsonObject;

import net.fabricmc.fabric.api.client.rendering.v1.HudRenderCallback;
import net.velneza.client.phone.gui.ModernLeaguePhoneScreen;
import net.velneza.client.session.SessionManager;
import net.velneza.social.SocialPlayerSkinResolver;
import net.velneza.util.LanguageUtil;
import net.velneza.util.VelneZaTime;
import net.minecraft.class_310;
import net.minecraft.class_332;
import net.minecraft.class_8685;
import net.minecraft.class_9779;

/** Persistent in-world HUD for incoming/active VelneZa calls. */
public final class PhoneCallOverlay {
    private PhoneCallOverlay() {}

    /**
     * Each call adds another HUD callback, so calling this more than once makes the card draw more
     * than once per frame.
     */
    public static void register() {
        HudRenderCallback.EVENT.register(PhoneCallOverlay::render);
    }

    private static void render(class_332 ctx, class_9779 tickCounter) {
        class_310 mc = class_310.method_1551();
        if (mc.field_1724 == null || mc.field_1755 instanceof ModernLeaguePhoneScreen) return;
        JsonObject call = PhoneSocialState.get().activeCallSnapshot();
        if (call == null) return;
        String status = string(call, "status");
        if (!"RINGING".equals(status) && !"ACTIVE".equals(status)) return;

        String local = SessionManager.getAuthenticatedPlayerUuid();
        // The local player counts as caller only on a case-insensitive match with caller_uuid;
        // with no authenticated player, the peer fields are taken from the caller side.
        boolean localCaller = local != null && local.equalsIgnoreCase(string(call, "caller_uuid"));
        String peerUuid = localCaller ? string(call, "callee_uuid") : string(call, "caller_uuid");
        String peerName = localCaller ? string(call, "callee_name") : string(call, "caller_name");
        if (peerName.isBlank()) peerName = LanguageUtil.isEnglish() ? "Trainer" : "Dresseur";

        // The card is 184 by 58 and sits 12 pixels in from the values of method_51421 and
        // method_51443; with 427 and 240 it spans x 231 to 415 and y 170 to 228.
        int w = 184, h = 58, x = ctx.method_51421() - w - 12, y = ctx.method_51443() - h - 12;
        ctx.method_25294(x, y, x + w, y + h, 0xE6101726);
        ctx.method_25294(x, y, x + 3, y + h, 0xFF5E35B1);
        drawHead(ctx, mc, peerUuid, peerName, x + 10, y + 10, 34);
        ctx.method_51433(mc.field_1772, "§f§l" + peerName, x + 51, y + 9, 0xFFFFFFFF, false);
        String action = "ACTIVE".equals(status) ? (LanguageUtil.isEnglish() ? "VelneZa call" : "Appel VelneZa") : (LanguageUtil.isEnglish() ? (localCaller ? "Calling…" : "Incoming call") : (localCaller ? "Appel…" : "Appel entrant"));
        // The countdown is whole seconds until expires_at_ms, floored at zero: 95,500 ms left
        // shows 1:35, and a missing expiry reads as 0 and shows 0:00.
        long seconds = Math.max(0, (number(call, "expires_at_ms", 0) - VelneZaTime.serverNowMillis()) / 1000); ctx.method_51433(mc.field_1772, "§b" + action + "  §7" + seconds / 60 + ":" + String.format("%02d", seconds % 60), x + 51, y + 25, 0xFFFFFFFF, false);
        // Only a ringing call seen by the callee shows the [F] prompt; every other case reports
        // the audio and mute state.
        String voice = "RINGING".equals(status) && !localCaller ? (LanguageUtil.isEnglish() ? "§e[F] Open call controls" : "§e[F] Ouvrir les contrôles") : (PhoneCallAudioManager.get().isAudioAvailable() ? (PhoneCallAudioManager.get().isMicrophoneMuted() ? (LanguageUtil.isEnglish() ? "§eSVC mic muted · proximity active" : "§eMicro SVC coupé · proximité active") : (LanguageUtil.isEnglish() ? "§aSVC mic + proximity active" : "§aMicro SVC + proximité actifs")) : (LanguageUtil.isEnglish() ? "§cVoice audio unavailable" : "§cAudio vocal indisponible"));
        ctx.method_51433(mc.field_1772, voice, x + 51, y + 41, 0xFFFFFFFF, false);
        if ("ACTIVE".equals(status) && PhoneCallAudioManager.get().isSpeakerMode()) ctx.method_51433(mc.field_1772, "§e🔊", x + w - 19, y + 9, 0xFFFFFFFF, false);
    }

    private static void drawHead(class_332 ctx, class_310 mc, String uuid, String name, int x, int y, int size) {
        try {
            class_8685 skin = SocialPlayerSkinResolver.resolve(mc, uuid, name);
            if (skin == null) return;
            // Draws the 8x8 region at (8,8) of the 64x64 skin texture scaled to size, then the
            // region at (40,8) over it; any failure is swallowed so the rest of the HUD still
            // renders.
            ctx.method_25293(skin.comp_1626(), x, y, size, size, 8, 8, 8, 8, 64, 64);
            ctx.method_25293(skin.comp_1626(), x, y, size, size, 40, 8, 8, 8, 64, 64);
        } catch (Throwable ignored) {}
    }

    private static String string(JsonObject o, String key) { try { return o.has(key) && !o.get(key).isJsonNull() ? o.get(key).getAsString() : ""; } catch (Exception e) { return ""; } }
    private static long number(JsonObject o, String key, long fallback) { try { return o.has(key) ? o.get(key).getAsLong() : fallback; } catch (Exception e) { return fallback; } }
}
