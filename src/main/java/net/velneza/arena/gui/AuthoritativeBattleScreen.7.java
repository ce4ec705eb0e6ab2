package net.velneza.arena.gui;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import me.shedaniel.autoconfig.AutoConfig;
import net.velneza.adminmagic.AdminMagicMorphRenderer;
import net.velneza.arena.AuthoritativeBattleClient;
import net.velneza.arena.BattleSpectatorClient;
import net.velneza.client.phone.rendering.ModernRenderer;
import net.velneza.config.VelneZaConfig;
import net.velneza.sound.BattleMusicManager;
import net.velneza.util.LanguageUtil;
import net.velneza.util.VelneZaTime;
import net.minecraft.class_2960;
import net.minecraft.class_332;
import net.minecraft.class_437;

public final class AuthoritativeBattleScreen extends class_437 implements AuthoritativeBattleClient.EventSink, BattleSpectatorClient.Sink {
    private static final class_2960 BATTLE_BG = class_2960.method_60655("velneza", "textures/gui/arena/ds_battle_bg.png");

    private String opponentName;
    private final boolean pokeAdventure;
    private final List<String> log = new ArrayList<>();
    private JsonObject battle = new JsonObject();
    private JsonObject request;
    private JsonObject publicState;
    private boolean ended, confirmForfeit;
    private String result = "", error = "";
    /**
     * -1 means no visual HP has been set for that field yet.
     */
    private float playerVisualHp = -1.0F, opponentVisualHp = -1.0F;
    private float playerSecondVisualHp = -1.0F, opponentSecondVisualHp = -1.0F;
    private int playerHitTicks, opponentHitTicks;
    private String weather = "", fieldEffect = "";
    private int currentTurn;
    private AdminMagicMorphRenderer.CobblemonPreview playerPreview, opponentPreview;
    /**
     * One visual per field position: two for each side, for double battles.
     */
    private final DsFieldVisual[] fieldVisuals = { new DsFieldVisual(), new DsFieldVisual(), new DsFieldVisual(), new DsFieldVisual() };
    private int playerFaintTicks, opponentFaintTicks, playerSecondFaintTicks, opponentSecondFaintTicks;
    private int playerSwitchTicks, opponentSwitchTicks, playerSecondSwitchTicks, opponentSecondSwitchTicks;
    private JsonObject currentPresentationEvent;
    /**
     * -1 means no wild arrival time has been recorded.
     */
    private long wildArrivalAt = -1L;
    private boolean wildAppearancePending, wildEncounter;
    private class_2960 adventureBackdrop;
    private int backdropWidth;
    private int backdropHeight;
    private int adventureIntroTicks;
    private boolean adventureReducedMotion;
    private boolean audioPanelOpen;
    private int audioDraggingSlider;

    /**
     * The queue should not advance while a wild Pokémon is still appearing or arrived under 600 ms
     * ago, while an HP bar is still sliding, or while a switch or faint timer is running.
     */
    private boolean presentationAnimationComplete() {
        if (pokeAdventure && wildEncounter
                && (wildAppearancePending || wildArrivalAt >= 0L
                        && VelneZaTime.monotonicMillis() - wildArrivalAt < 600L)) return false;
        String type = string(currentPresentationEvent, "type");
        if ("DAMAGE".equals(type) || "HEAL".equals(type) || "HEALTH_SET".equals(type) || "FAINT".equals(type)) {
            JsonArray args = currentPresentationEvent.has("args") && currentPresentationEvent.get("args").isJsonArray() ? currentPresentationEvent.getAsJsonArray("args") : new JsonArray();
            String target = args.isEmpty() ? "" : args.get(0).getAsString().toLowerCase(Locale.ROOT);
            int slot = protocolSlot(target);
            // Any target that does not start with "p2" is treated as the player's side. Slot 0 is
            // the first active position, and any other slot is the second.
            float visual = target.startsWith("p2") ? slot == 0 ? opponentVisualHp : opponentSecondVisualHp : slot == 0 ? playerVisualHp : playerSecondVisualHp;
            float expected = hpRatio(fieldVisuals[fieldSlot(target)].displayed);
            // A negative visual value means the bar has not been initialised yet, so it counts as
            // unfinished. A negative expected value means there is nothing to compare against, so
            // the check is skipped.
            if (expected >= 0.0F && (visual < 0.0F || Math.abs(visual - expected) > 0.004F)) return false;
        }
        if ("SWITCH".equals(type) || "FORCED_SWITCH".equals(type))
            return playerSwitchTicks <= 0 && opponentSwitchTicks <= 0 && playerSecondSwitchTicks <= 0 && opponentSecondSwitchTicks <= 0;
        // FAINT is also matched by the HP check above, so it waits for the bar to reach zero and
        // then for every faint timer.
        if ("FAINT".equals(type))
            return playerFaintTicks <= 0 && opponentFaintTicks <= 0 && playerSecondFaintTicks <= 0 && opponentSecondFaintTicks <= 0;
        return true;
    }

    /**
     * A field with no visual HP yet, or one that is mid-switch, jumps straight to the new
     * occupant's HP. Otherwise the bar would animate down from the previous Pokémon's value.
     */
    private void snapVisualHpAfterIdentityChange() {
        for (int field = 0; field < fieldVisuals.length; field++) {
            if (visualHpForField(field) < 0.0F || switchTicksForField(field) > 0) setVisualHpForField(field, hpRatio(fieldVisuals[field].displayed));
        }
    }

    /**
     * Returns -1 when either field is missing, so callers can tell "no data" from an empty bar.
     * max_hp is floored at 1 to avoid dividing by zero, and the result is clamped to 0..1: hp 45
     * of 120 gives 0.375, and hp 0 of 0 gives 0.
     */
    private static float hpRatio(JsonObject pokemon) {
        if (pokemon == null || !pokemon.has("hp") || !pokemon.has("max_hp")) return -1.0F;
        return Math.max(0.0F, Math.min(1.0F, pokemon.get("hp").getAsFloat() / Math.max(1.0F, pokemon.get("max_hp").getAsFloat())));
    }

    @Override public void method_25394(class_332 context, int mouseX, int mouseY, float delta) {
        if (adventureBackdrop != null) {
            context.method_25293(adventureBackdrop, 0, 0, field_22789, field_22790, 0.0F, 0.0F, backdropWidth, backdropHeight, backdropWidth, backdropHeight);
        }
        context.method_25294(0, 0, field_22789, field_22790, -1207104239);
        if (adventureIntroTicks > 0) {
            // Progress runs from 0 at 24 ticks to 1 at 0 ticks. At 12 ticks it is 0.5, which gives
            // alpha 128 or curtains covering half the height in total.
            float progress = 1.0F - adventureIntroTicks / 24.0F;
            if (adventureReducedMotion) {
                context.method_25294(0, 0, field_22789, field_22790,
                        (Math.round(progress * 255.0F) << 24) | 0x0090B14);
            } else {
                int curtain = Math.round(field_22790 * 0.50F * progress);
                context.method_25294(0, 0, field_22789, curtain, 0xFF090B14);
                context.method_25294(0, field_22790 - curtain, field_22789, field_22790, 0xFF090B14);
            }
            // Returning here means the battle shell and the widgets are not drawn during the
            // intro.
            return;
        }
        // The shell is laid out in a fixed 320x432 space centred on the origin. See dsScale for
        // the fit.
        int centerX = field_22789 / 2, centerY = field_22790 / 2; float scale = dsScale();
        context.method_51448().method_22903(); context.method_51448().method_46416(centerX, centerY, 0.0F); context.method_51448().method_22905(scale, scale, 1.0F);
        ModernRenderer.drawRoundedRectWithBorder(context, -160, -216, 320, 432, 16, 0xFF3E3E45, 0xFF1B1B1E, 2);
        for (int index = 0; index < 5; index++) {
            context.method_25294(-150, -145 + index * 8, -148, -141 + index * 8, 0xFF18181D);
            context.method_25294(146, -145 + index * 8, 148, -141 + index * 8, 0xFF18181D);
        }
        ModernRenderer.drawRoundedRectWithBorder(context, -130, -198, 260, 196, 2, 0xFF000000, 0xFF121215, 2);
        ModernRenderer.drawRoundedRectWithBorder(context, -130, 2, 260, 196, 2, 0xFF000000, 0xFF121215, 2);
        context.method_51452();
        // Scissor rectangles are in screen pixels and ignore the matrix stack, so the inner
        // corners are transformed by hand. With centre 480 and scale 1.2, layout x -128 maps to
        // 480 - 154 = 326. The clip sits 2 units inside each 260x196 frame.
        int topX1 = centerX + Math.round(-128 * scale), topY1 = centerY + Math.round(-196 * scale);
        int topX2 = centerX + Math.round(128 * scale), topY2 = centerY + Math.round(-4 * scale);
        context.method_44379(topX1, topY1, topX2, topY2); drawDsTopScreen(context); context.method_51452(); context.method_44380();
        int bottomX1 = centerX + Math.round(-128 * scale), bottomY1 = centerY + Math.round(4 * scale);
        int bottomX2 = centerX + Math.round(128 * scale), bottomY2 = centerY + Math.round(196 * scale);
        context.method_44379(bottomX1, bottomY1, bottomX2, bottomY2); drawDsBottomScreen(context); context.method_51452(); context.method_44380();
        drawDsScreenMasks(context);
        ModernRenderer.drawRoundedRectWithBorder(context, -156, -6, 312, 12, 4, 0xFF2A2A30, 0xFF18181F, 1);
        // Red means ended, yellow means waiting for a request, and green means a request is
        // pending.
        ModernRenderer.drawCircle(context, 110, 0, 3, ended ? 0xFFFF3B30 : request == null ? 0xFFFFCC00 : 0xFF34C759);
        context.method_51448().method_22909();
        // Widgets render after the pop, so they are positioned in unscaled screen coordinates.
        super.method_25394(context, mouseX, mouseY, delta);
        context.method_51452();
        context.method_51448().method_22903();
        // The high Z keeps the audio panel above the widgets and previews drawn before it.
        context.method_51448().method_46416(centerX, centerY, 4000.0F);
        context.method_51448().method_22905(scale, scale, 1.0F);
        drawBattleAudioPanel(context);
        context.method_51452();
        context.method_51448().method_22909();
    }

    /**
     * Left empty so the default background is not drawn over the custom one painted in
     * method_25394.
     */
    @Override public void method_25420(class_332 context, int mouseX, int mouseY, float delta) {}

    private void drawBattleAudioPanel(class_332 context) {
        boolean en = LanguageUtil.isEnglish();
        int gearX = -154, gearY = 184;
        ModernRenderer.drawRoundedRectWithBorder(context, gearX, gearY, 20, 20, 5, audioPanelOpen ? 0xFF6A4083 : 0xFF292930, 0xFF17171C, 1);
        context.method_25300(field_22793, "\u2699", gearX + 10, gearY + 6, 0xFFFFFFFF);
        if (!audioPanelOpen) { return; }

        // These rectangles must stay in step with the hit boxes in handleAudioClick. The mute
        // button at x+7, y+7 is (-147, 110), and the sliders start at x+10 = -144.
        int x = -154, y = 103, w = 122, h = 77;
        ModernRenderer.drawRoundedRectWithBorder(context, x, y, w, h, 7, 0xF21B1B22, 0xFF5B5B66, 1);
        VelneZaConfig config = VelneZaConfig.get();
        String mute = config.battleMusicMuted ? (en ? "MUSIC OFF" : "MUSIQUE OFF") : (en ? "MUSIC ON" : "MUSIQUE ON");
        ModernRenderer.drawRoundedRectWithBorder(context, x + 7, y + 7, 108, 18, 4, config.battleMusicMuted ? 0xFF572E3A : 0xFF285A47, 0xFF777781, 1);
        context.method_25300(field_22793, mute, x + 61, y + 12, 0xFFFFFFFF);
        drawAudioSlider(context, x + 10, y + 36, config.battleMusicVolume, en ? "Music" : "Musique");
        drawAudioSlider(context, x + 10, y + 59, config.battleSoundEffectsVolume, en ? "Effects" : "Effets");
    }

    private void drawAudioSlider(class_332 context, int x, int y, int value, String label) {
        int clamped = Math.max(0, Math.min(100, value));
        context.method_51433(field_22793, label, x, y - 8, 0xFFE4E4EA, false);
        String percent = clamped + "%"; context.method_51433(field_22793, percent, x + 102 - field_22793.method_1727(percent), y - 8, 0xFFBFC0C8, false);
        context.method_25294(x, y + 3, x + 102, y + 7, 0xFF3B3B44);
        // The track is 102 wide, so 50% fills 51 units. updateAudioSlider applies the inverse
        // mapping.
        int fill = Math.round(clamped * 1.02F);
        if (fill > 0) context.method_25294(x, y + 3, x + fill, y + 7, 0xFF8A63D2);
        int knob = x + fill; ModernRenderer.drawCircle(context, knob, y + 5, 4, 0xFFFFFFFF);
    }

    // Hit areas are in the same unscaled layout space as drawBattleAudioPanel.
    private boolean handleAudioClick(double rx, double ry) {
        // Toggling the gear also ends any slider drag in progress.
        if (inside(rx, ry, -154, 184, 20, 20)) { audioPanelOpen = !audioPanelOpen; audioDraggingSlider = 0; return true; }
        if (!audioPanelOpen) return false;
        if (inside(rx, ry, -147, 110, 108, 18)) {
            VelneZaConfig config = VelneZaConfig.get(); config.battleMusicMuted = !config.battleMusicMuted;
            BattleMusicManager.applyUserMixer(); saveAudioConfig(); return true;
        }
        if (inside(rx, ry, -144, 136, 108, 17)) { audioDraggingSlider = 1; updateAudioSlider(rx); return true; }
        if (inside(rx, ry, -144, 159, 108, 17)) { audioDraggingSlider = 2; updateAudioSlider(rx); return true; }
        // Clicks elsewhere inside the open panel are still consumed, so they do not reach the
        // controls underneath.
        return inside(rx, ry, -154, 103, 122, 77);
    }

    private void updateAudioSlider(double rx) {
        // Inverse of the slider fill: rx -93 gives 51/102, which is 50. Dragging past either end
        // pins the value at 0 or 100.
        int value = Math.max(0, Math.min(100, (int) Math.round(((rx + 144.0D) / 102.0D) * 100.0D)));
        VelneZaConfig config = VelneZaConfig.get();
        // Only music volume is pushed to the mixer immediately. The effects volume is only stored
        // in the config.
        if (audioDraggingSlider == 1) { config.battleMusicVolume = value; BattleMusicManager.applyUserMixer(); }
        else if (audioDraggingSlider == 2) config.battleSoundEffectsVolume = value;
    }

    private static void saveAudioConfig() {
        // If saving throws, the change still applies in memory for this session.
        try { AutoConfig.getConfigHolder(VelneZaConfig.class).save(); } catch (RuntimeException ignored) {}
    }

    private void renderWideLegacy(class_332 context, int mouseX, int mouseY, float delta) {
        context.method_25294(0, 0, field_22789, field_22790, 0xFF0D0D11);
        // The bottom panel is at least 144 tall, or a third of the screen height if that is
        // larger.
        int margin = Math.max(10, field_22789 / 32); int top = 18; int bottomH = Math.max(144, field_22790 / 3);
        int shellX = Math.max(2, margin - 8), shellW = field_22789 - shellX * 2, shellBottom = field_22790 - Math.max(2, margin - 8);
        ModernRenderer.drawRoundedRectWithBorder(context, shellX, 6, shellW, shellBottom - 6, 14, 0xFF3E3E45, 0xFF17171C, 2);
        for (int hole = 0; hole < 5; hole++) {
            context.method_25294(shellX + 7, top + 32 + hole * 8, shellX + 9, top + 36 + hole * 8, 0xFF18181D);
            context.method_25294(shellX + shellW - 9, top + 32 + hole * 8, shellX + shellW - 7, top + 36 + hole * 8, 0xFF18181D);
        }
        int battleBottom = field_22790 - bottomH - 7;
        ModernRenderer.drawRoundedRectWithBorder(context, margin, top, field_22789 - margin * 2, battleBottom - top, 4, 0xFF000000, 0xFF121215, 2);
        // Samples a 1024x768 band starting at v 128 of the 1024x1024 texture. This skips 128
        // pixels at both the top and the bottom.
        context.method_25293(BATTLE_BG, margin + 3, top + 3, field_22789 - margin * 2 - 6, battleBottom - top - 6,
                0.0F, 128.0F, 1024, 768, 1024, 1024);
        context.method_25294(margin + 3, top + 3, field_22789 - margin - 3, battleBottom - 3, 0x52102636);
        int y = field_22790 - bottomH;
        ModernRenderer.drawRoundedRectWithBorder(context, margin, y, field_22789 - margin * 2, field_22790 - margin - y, 4, 0xFF0B2033, 0xFF121215, 2);
        ModernRenderer.drawRoundedRectWithBorder(context, shellX + 5, y - 8, shellW - 10, 12, 4, 0xFF2A2A30, 0xFF18181F, 1);
        ModernRenderer.drawCircle(context, shellX + shellW - 24, y - 2, 3, ended ? 0xFFFF3B30 : request == null ? 0xFFFFCC00 : 0xFF34C759);

        context.method_25303(field_22793, "VELNEZA // DS SHOWDOWN", margin + 14, top + 10, 0xFF72E7FF);
        context.method_25303(field_22793, opponentName, field_22789 - margin - field_22793.method_1727(opponentName) - 14, top + 12, 0xFFFFD166);
        // Only CAPTURE is localised. Any other result string is shown as received.
        String state = ended ? ("CAPTURE".equalsIgnoreCase(result) ? (LanguageUtil.isEnglish() ? "CAPTURED" : "CAPTURÉ") : result)
                : request == null ? (LanguageUtil.isEnglish() ? "Synchronizing…" : "Synchronisation…") : (LanguageUtil.isEnglish() ? "Your turn" : "À vous de jouer");
        context.method_25303(field_22793, state, margin + 14, top + 25, "WIN".equalsIgnoreCase(result) || "CAPTURE".equalsIgnoreCase(result) ? 0xFF5CFF9A : ended ? 0xFFFF6B6B : 0xFFFFFFFF);
        String origin = string(battle, "origin");
        String meta = (currentTurn > 0 ? (LanguageUtil.isEnglish() ? "Turn " : "Tour ") + currentTurn : "")
                + (!weather.isBlank() ? (currentTurn > 0 ? " · " : "") + weather : "")
                + (!fieldEffect.isBlank() ? " · " + fieldEffect : "");
        if (!meta.isBlank()) context.method_25300(field_22793, field_22793.method_27523(meta, Math.max(80, field_22789 / 3)), field_22789 / 2, top + 26, 0xFFE8F2F8);
        if (!origin.isBlank()) context.method_25303(field_22793, origin.replace('_', ' '), margin + 14, top + 38, 0xFFB9C7D2);

        // Previews appear only on screens at least 460 wide, at width/7 clamped to 92..132.
        int previewW = field_22789 >= 460 ? Math.min(132, Math.max(92, field_22789 / 7)) : 0;
        int logLeft = margin + 16 + previewW, logRight = field_22789 - margin - 16 - previewW;
        if (previewW > 0) {
            // The offset is applied on even ticks only, so the sprite jitters back and forth while
            // the hit timer runs.
            int playerShake = playerHitTicks > 0 && (playerHitTicks & 1) == 0 ? 3 : 0;
            int opponentShake = opponentHitTicks > 0 && (opponentHitTicks & 1) == 0 ? -3 : 0;
            renderPreview(context, playerPreview, activePublicPokemon(object(publicState, "p1")), margin + 9 + playerShake, top + 44, previewW, battleBottom - top - 48, mouseX, mouseY, LanguageUtil.isEnglish() ? "Your Pokémon" : "Votre Pokémon", playerVisualHp);
            renderPreview(context, opponentPreview, activePublicPokemon(object(publicState, "p2")), field_22789 - margin - previewW - 9 + opponentShake, top + 44, previewW, battleBottom - top - 48, mouseX, mouseY, LanguageUtil.isEnglish() ? "Opponent" : "Adversaire", opponentVisualHp);
        }
        renderTeamPips(context, object(publicState, "p1"), margin + 16, battleBottom - 14, false);
        renderTeamPips(context, object(publicState, "p2"), field_22789 - margin - 16, battleBottom - 14, true);
        // At least 3 log rows of 12 pixels are shown. Only the newest entries that fit are drawn.
        int logY = top + 50, visible = Math.max(3, (field_22790 - bottomH - logY - 12) / 12);
        for (int i = Math.max(0, log.size() - visible); i < log.size(); i++) {
            String line = field_22793.method_27523(log.get(i), Math.max(80, logRight - logLeft));
            context.method_51433(field_22793, line, logLeft, logY, 0xFFD6E7F5, false); logY += 12;
        }
        // An ended battle takes priority over the forfeit prompt, which takes priority over the
        // move controls.
        if (ended) renderEnded(context, margin, y);
        else if (confirmForfeit) renderForfeit(context, margin, y);
        else if (request != null) renderControls(context, margin, y, mouseX, mouseY);
        if (!error.isBlank()) context.method_25303(field_22793, field_22793.method_27523(error, field_22789 - margin * 2 - 20), margin + 12, field_22790 - margin - 17, 0xFFFF7B7B);
        super.method_25394(context, mouseX, mouseY, delta);
    }

    /**
     * Fits a 360x460 virtual screen, capped at 1.2. For example, 720x460 gives 1.0, and 1920x1080
     * gives 1.2.
     */
    private float dsScale() { return Math.min(1.20F, Math.min(field_22789 / 360.0F, field_22790 / 460.0F)); }

}
