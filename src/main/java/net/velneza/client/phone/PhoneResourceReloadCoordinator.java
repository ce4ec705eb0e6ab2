/*
 * Resets phone client state after a resource reload, always on the client thread. Any open phone,
 * media preview or camera screen is dismissed first, and then audio, ringtone, pending X app
 * state, cached textures and scissor tracking are reset.
 */
package net.velneza.client.phone;

import net.velneza.client.phone.apps.XApp;
import net.velneza.client.phone.gui.ModernLeaguePhoneScreen;
import net.velneza.client.phone.gui.PhoneCameraScreen;
import net.velneza.client.phone.gui.PhoneMediaPreviewScreen;
import net.velneza.client.phone.social.PhoneRingtoneManager;
import net.velneza.client.phone.social.PhoneSocialClient;
import net.velneza.client.phone.util.PhoneTextureManager;
import net.minecraft.class_310;
import net.minecraft.class_437;

public final class PhoneResourceReloadCoordinator {
    private PhoneResourceReloadCoordinator() { }

    public static void onResourceReload() {
        class_310 client = class_310.method_1551();
        // Without a client instance there is nothing to reset, so the call returns.
        if (client == null) return;
        // Re-dispatch onto the client thread when called from elsewhere.
        if (!client.method_18854()) {
            client.execute(PhoneResourceReloadCoordinator::onResourceReload);
            return;
        }
        class_437 screen = client.field_1755;
        // Only these three phone screens are replaced with null; any other open screen stays as it
        // is.
        if (screen instanceof ModernLeaguePhoneScreen
                || screen instanceof PhoneMediaPreviewScreen
                || screen instanceof PhoneCameraScreen) {
            client.method_1507(null);
        }
        PhoneSocialClient.get().stopXVideoAudio();
        PhoneRingtoneManager.get().onResourceReload();
        XApp.resetPendingState();
        PhoneTextureManager.clearCache();
        ModernLeaguePhoneScreen.resetScissorTracking();
    }
}
