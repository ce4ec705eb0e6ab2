/*
 * Shows a reward reel that spins and stops on a winning card, built from a JSON response, then
 * lets the player continue back to a given screen. The constructor parses and clamps the reel, the
 * winner, the grant id and the XP. The first setup call starts a wall clock. Every frame,
 * spinning() and drawReel read that clock to place the reel, so no per-frame state advances the
 * animation. The periodic callback enables Continue and fires a one-time XP notification. Closing
 * is refused until the spin has ended.
 */
package net.velneza.pokekart;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.List;

import net.velneza.client.gui.ActionBarNotificationQueue;
import net.velneza.client.phone.rendering.ModernRenderer;
import net.velneza.sound.ModSounds;
import net.minecraft.class_1109;
import net.minecraft.class_2561;
import net.minecraft.class_2960;
import net.minecraft.class_332;
import net.minecraft.class_4185;
import net.minecraft.class_437;

public final class PokeKartRewardScreen extends class_437 {
    /**
     * Length of the spin in milliseconds. It sets the easing span, how long spinning() stays true,
     * and when Continue becomes active.
     */
    private static final long SPIN_MS = 5500L;

    private final class_437 returnScreen;
    private final List<Reward> reel = new ArrayList<>();
    /**
     * Clamped into the reel's bounds, or 0 when the reel is empty, so reel.get(winIndex) cannot go
     * out of range.
     */
    private final int winIndex;
    /**
     * Can differ from reel.get(winIndex) when the response carries its own "item" object.
     */
    private final Reward winner;
    private final String grantId;
    private final int xpAwarded;

    private long startedAt;
    /**
     * Starts at -1 so the first reel frame sets a baseline and plays no tick sound.
     */
    private int lastCentered = -1;
    private class_4185 continueButton;
    private boolean xpNotificationShown;

    public PokeKartRewardScreen(JsonObject response, class_437 returnScreen) {
        super(class_2561.method_43470(PokeKartI18n.tr("Récompense PokéKart", "PokéKart Reward")));
        this.returnScreen = returnScreen;
        // A missing or non-array "reel" gives an empty reel. Non-object elements are skipped,
        // which shifts the later indices down.
        JsonArray array = response != null && response.has("reel") && response.get("reel").isJsonArray()
                ? response.getAsJsonArray("reel")
                : new JsonArray();
        for (JsonElement element : array) {
            if (element.isJsonObject()) {
                reel.add(read(element.getAsJsonObject()));
            }
        }
        int requested = integer(response, "winIndex", 40);
        // With 10 parsed cards and the default request of 40, this gives min(9, 40) = 9.
        winIndex = reel.isEmpty() ? 0 : Math.max(0, Math.min(reel.size() - 1, requested));
        // Precedence is the explicit "item", then a "?" placeholder if the reel is empty, then the
        // reel card at winIndex.
        winner = response != null && response.has("item") && response.get("item").isJsonObject()
                ? read(response.getAsJsonObject("item"))
                : reel.isEmpty() ? new Reward("?", "", "", 0xFFFFB830) : reel.get(winIndex);
        grantId = string(response, "grant_id", "unknown");
        xpAwarded = integer(response, "xp_awarded", 0);
    }

    @Override
    protected void method_25426() {
        // This method can run more than once. The guard keeps the start time and the case sound to
        // the first call, so the spin does not restart.
        if (startedAt == 0L) {
            startedAt = System.currentTimeMillis();
            if (field_22787 != null) field_22787.method_1483().method_4873(class_1109.method_4757(ModSounds.CSGO_CASE, 1.0f, 0.12f));
        }
        method_37067();
        int buttonW = 160;
        // The button sits 104 px below the centre, but never closer than 36 px to the bottom edge.
        continueButton = method_37063(new PokeKartUi.HoloButton(field_22789 / 2 - buttonW / 2, Math.min(field_22790 - 36, field_22790 / 2 + 104),
                buttonW, 22, class_2561.method_43470(PokeKartI18n.tr("✦ Continuer ✦", "✦ Continue ✦")), button -> method_25419(), 0xFFFFB830, this::spinning));
        continueButton.field_22763 = !spinning();
    }

    @Override
    public void method_25393() {
        // Continue stays disabled while the reel turns. It is re-checked here because spinning()
        // depends only on time.
        if (continueButton != null) continueButton.field_22763 = !spinning();
        // The flag makes the notification fire once, after the spin and only for positive XP. The
        // grant id makes its key unique.
        if (!spinning() && !xpNotificationShown && xpAwarded > 0) {
            xpNotificationShown = true;
            ActionBarNotificationQueue.showXp("pokekart:reward:xp:" + grantId, xpAwarded,
                    "Récompense de coupe PokéKart · Challenger",
                    "PokéKart cup reward · Challenger");
        }
    }

    @Override public boolean method_25421() { return false; }
    /**
     * Turns true only after the spin, matching the guard in method_25419.
     */
    @Override public boolean method_25422() { return !spinning(); }
    @Override
    public void method_25420(class_332 context, int mouseX, int mouseY, float delta) {}

    @Override
    public void method_25394(class_332 context, int mouseX, int mouseY, float delta) {
        PokeKartUi.backdrop(context, field_22789, field_22790, System.currentTimeMillis());
        // The panel is capped at 540x276 and shrinks to keep 12 px side margins and 10 px vertical
        // margins on small windows.
        int panelW = Math.min(540, field_22789 - 24);
        int panelH = Math.min(276, field_22790 - 20);
        int panelX = (field_22789 - panelW) / 2;
        int panelY = (field_22790 - panelH) / 2;
        PokeKartUi.panel(context, panelX, panelY, panelW, panelH, 0xFFFFB830);

        context.method_25300(field_22793, "✦ " + PokeKartI18n.tr("RÉCOMPENSE DE COUPE POKÉKART", "POKÉKART CUP REWARD") + " ✦", field_22789 / 2, panelY + 12, 0xFFFFB830);
        context.method_25300(field_22793, PokeKartI18n.tr("§7Gain sécurisé et attribué automatiquement à votre compte", "§7Reward secured and automatically granted to your profile"), field_22789 / 2, panelY + 26, 0xFF94A3B8);
        drawReel(context, field_22789 / 2, panelY + 48, panelW - 32, 96);

        if (!spinning()) {
            int cardW = Math.min(380, panelW - 40);
            int cardH = 58;
            int cardX = (field_22789 - cardW) / 2;
            int cardY = panelY + 154;
            ModernRenderer.drawRoundedRectWithBorder(context, cardX, cardY, cardW, cardH, 8,
                    0xDD101928, PokeKartUi.tint(winner.color, 0xBB), 1);
            context.method_25294(cardX + 2, cardY + 4, cardX + 5, cardY + cardH - 4, winner.color);
            context.method_25300(field_22793, "★ " + PokeKartI18n.tr("RÉCOMPENSE DÉBLOQUÉE", "UNLOCKED REWARD") + " ★", field_22789 / 2, cardY + 8, 0xFFFFB830);
            context.method_25300(field_22793, "§f§l" + winner.name, field_22789 / 2, cardY + 23, 0xFFFFFFFF);
            String meta = "§7" + winner.tier + (xpAwarded > 0 ? " §8• §e+" + xpAwarded + " XP" : "");
            context.method_25300(field_22793, meta, field_22789 / 2, cardY + 38, 0xFFCBD5E1);
        } else {
            // pulse runs from 0 to 60, so red goes from 120 to 180, green from 180 to 240, and
            // blue stays at 255.
            int pulse = (int) (Math.abs(Math.sin(System.currentTimeMillis() / 250.0)) * 60.0);
            int color = 0xFF000000 | (120 + pulse) << 16 | (180 + pulse) << 8 | 0xFF;
            context.method_25300(field_22793, "⚡ " + PokeKartI18n.tr("Roulette des gains en cours…", "Spinning reward reel…"), field_22789 / 2, panelY + 168, color);
        }
        super.method_25394(context, mouseX, mouseY, delta);
    }

    private void drawReel(class_332 ctx, int centerX, int y, int width, int height) {
        int left = centerX - width / 2;
        ModernRenderer.drawRoundedRectWithBorder(ctx, left, y, width, height, 8, 0xF0080D18, 0x5038BDF8, 1);
        int pointerWidth = 28;
        ctx.method_25294(centerX - pointerWidth / 2, y - 2, centerX + pointerWidth / 2, y + 2, 0xFFFFB830);
        ctx.method_25294(centerX - pointerWidth / 2, y + height - 2, centerX + pointerWidth / 2, y + height + 2, 0xFFFFB830);
        // With no cards, only the frame and the two gold pointer bars are drawn.
        if (reel.isEmpty()) return;

        int card = 72;
        int gap = 8;
        int step = card + gap;
        // If startedAt is still 0, the clamp pins elapsed at SPIN_MS, so the reel is drawn at its
        // final position.
        long elapsed = Math.min(SPIN_MS, System.currentTimeMillis() - startedAt);
        float t = elapsed / (float) SPIN_MS;
        // Cubic ease-out so the reel slows down onto the winning card.
        float eased = 1.0f - (float) Math.pow(1.0f - t, 3.0);
        // This offset puts the centre of card winIndex under the pointer. With width 508 and
        // winIndex 40: 40*80 - (254 - 36) = 2982.
        float target = winIndex * step - (width / 2.0f - card / 2.0f);
        float offset = target * eased;
        // This is the index of the card under the pointer. Halfway through the spin, eased =
        // 0.875, so offset = 2609.25 and round((2609.25 + 218) / 80) = 35.
        int centered = Math.round((offset + width / 2.0f - card / 2.0f) / step);
        // A tick plays each time a new card crosses the pointer, but only during the spin.
        if (centered != lastCentered && lastCentered >= 0 && spinning() && field_22787 != null) {
            field_22787.method_1483().method_4873(class_1109.method_4757(ModSounds.BUTTON_CLICK, 1.45f, 0.13f));
        }
        lastCentered = centered;

        // This call and method_44380 at the end bracket the card loop with the reel's inner
        // rectangle.
        ctx.method_44379(left + 2, y + 2, left + width - 2, y + height - 2);
        for (int i = 0; i < reel.size(); i++) {
            int cardX = Math.round(left + i * step - offset);
            // Cards lying wholly outside the visible width are skipped.
            if (cardX + card < left || cardX > left + width) continue;
            Reward item = reel.get(i);
            // The winner is highlighted only once the reel has stopped.
            boolean win = !spinning() && i == winIndex;
            ModernRenderer.drawRoundedRectWithBorder(ctx, cardX, y + 6, card, height - 12, 6,
                    win ? 0xFF1C273C : 0xFF101A28, win ? 0xFFFFFFFF : PokeKartUi.tint(item.color, 0x90), win ? 2 : 1);
            class_2960 texture = localTexture(item.imageUrl);
            if (texture != null) {
                ctx.method_25293(texture, cardX + (card - 32) / 2, y + 16, 32, 32, 0.0f, 0.0f, 32, 32, 32, 32);
            }
            // Names are cut to fit the card's width, minus 8 px of padding.
            String name = field_22793.method_27523(item.name, card - 8);
            ctx.method_25300(field_22793, name, cardX + card / 2, y + 56, item.color);
            ctx.method_25294(cardX + 6, y + height - 10, cardX + card - 6, y + height - 8, item.color);
        }
        ctx.method_44380();
    }

    /**
     * Before the first setup call, startedAt is 0, which counts as spinning.
     */
    private boolean spinning() { return startedAt == 0L || System.currentTimeMillis() - startedAt < SPIN_MS; }
    /**
     * Closing is ignored while the reel turns. After that, it returns to the screen passed to the
     * constructor.
     */
    @Override public void method_25419() { if (field_22787 != null && !spinning()) field_22787.method_1507(returnScreen); }

    private record Reward(String name, String tier, String imageUrl, int color) {}
    private static Reward read(JsonObject o) {
        // The default color -18384 is 0xFFFFB830 as an int, the same gold used for the accents.
        return new Reward(string(o, "name", "?"), string(o, "tier", ""), string(o, "image_url", ""), (int) longValue(o, "color", -18384L));
    }

    /**
     * Only "local:" references give a texture. Anything else, or an identifier that throws, gives
     * null, and the card is drawn without an icon.
     */
    private static class_2960 localTexture(String raw) {
        try {
            if (raw == null || !raw.startsWith("local:")) return null;
            String path = raw.substring("local:".length()).trim();
            // "ns:path" splits at the first colon; a bare path goes to the velneza namespace.
            if (path.contains(":")) {
                String[] p = path.split(":", 2);
                return class_2960.method_60655(p[0], p[1]);
            }
            return class_2960.method_60655("velneza", path);
        } catch (Exception ignored) { return null; }
    }

    /**
     * These three helpers return the fallback when the object is null, the key is absent, or the
     * value cannot be read as the requested type.
     */
    private static String string(JsonObject o, String key, String fallback) {
        try { return o != null && o.has(key) ? o.get(key).getAsString() : fallback; } catch (Exception ignored) { return fallback; }
    }
    private static int integer(JsonObject o, String key, int fallback) {
        try { return o != null && o.has(key) ? o.get(key).getAsInt() : fallback; } catch (Exception ignored) { return fallback; }
    }
    private static long longValue(JsonObject o, String key, long fallback) {
        try { return o != null && o.has(key) ? o.get(key).getAsLong() : fallback; } catch (Exception ignored) { return fallback; }
    }
}
