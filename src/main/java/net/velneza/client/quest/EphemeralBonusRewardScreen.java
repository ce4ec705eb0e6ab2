/*
 * Shows a reward reel built from a backend JSON response. The constructor reads the reel items,
 * the winning index and item, the grant id, the period and the XP amounts. method_25426 starts the
 * spin clock once. Rendering scrolls the reel with a cubic ease-out over 5.2 s until the winning
 * tile is centered, clicking whenever a new tile reaches the middle. method_25393 enables Continue
 * and, once the spin is over, queues an XP notice and a chat line. Closing is refused while
 * spinning; the first close reports the grant to EphemeralBonusTracker and then returns to
 * returnScreen.
 */
package net.velneza.client.quest;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.List;

import net.velneza.client.gui.ActionBarNotificationQueue;
import net.velneza.client.phone.rendering.ModernRenderer;
import net.velneza.sound.ModSounds;
import net.velneza.util.LanguageUtil;
import net.velneza.util.VelneZaTime;
import net.minecraft.class_1109;
import net.minecraft.class_2561;
import net.minecraft.class_2960;
import net.minecraft.class_332;
import net.minecraft.class_4185;
import net.minecraft.class_437;

public final class EphemeralBonusRewardScreen extends class_437 {
    /**
     * Spin length; it also decides when spinning() turns false, which unlocks closing and the
     * button.
     */
    private static final long SPIN_MS = 5200L;
    /**
     * ARGB accent colour, also used as the fallback reward colour.
     */
    private static final int GOLD = 0xFFFFD044;

    private record Reward(String name, String tier, String imageUrl, int color) {
    }

    private final class_437 returnScreen;
    private final List<Reward> reel = new ArrayList<>();
    /**
     * Always a valid reel index, or 0 when the reel is empty.
     */
    private final int winIndex;
    private final Reward winner;
    private final String grantId;
    private final String periodType;
    private final int xpAwarded;
    private final int expertiseXpAwarded;
    /**
     * 0 means the spin has not started; method_25426 sets it only once, so later calls neither
     * restart the clock nor replay the sound.
     */
    private long startedAt;
    /**
     * Starts at -1 so the first rendered frame does not play a click.
     */
    private int lastCentered = -1;
    /**
     * These two flags make the notice and the acknowledgement happen at most once per screen.
     */
    private boolean notificationShown;
    private boolean acknowledgedLocally;
    private class_4185 continueButton;

    public EphemeralBonusRewardScreen(JsonObject response, class_437 returnScreen) {
        super(class_2561.method_43470(LanguageUtil.isEnglish() ? "Ephemeral Quest Bonus" : "Bonus de quêtes éphémères"));
        this.returnScreen = returnScreen;
        boolean english = LanguageUtil.isEnglish();
        // A missing or non-array "reel" gives an empty reel, and entries that are not objects are
        // skipped.
        JsonArray rows = response != null && response.has("reel") && response.get("reel").isJsonArray()
                ? response.getAsJsonArray("reel")
                : new JsonArray();
        for (JsonElement element : rows) {
            if (element.isJsonObject()) {
                reel.add(read(element.getAsJsonObject(), english));
            }
        }
        int requested = integer(response, "winIndex", 40);
        // Clamps into range: with a 30-item reel, the default 40 becomes 29, and -3 becomes 0.
        winIndex = reel.isEmpty() ? 0 : Math.max(0, Math.min(reel.size() - 1, requested));
        // An "item" object takes priority over the reel tile, so the announced winner can differ
        // from the tile the reel stops on; with no reel and no item, a "?" placeholder is used.
        winner = response != null && response.has("item") && response.get("item").isJsonObject()
                ? read(response.getAsJsonObject("item"), english)
                : (reel.isEmpty() ? new Reward("?", "", "", GOLD) : reel.get(winIndex));
        grantId = string(response, "grant_id", "");
        // Only the exact value "monthly" selects the monthly texts; anything else is treated as
        // weekly.
        periodType = string(response, "period_type", "weekly");
        xpAwarded = integer(response, "xp_awarded", 0);
        expertiseXpAwarded = integer(response, "expertise_xp_awarded", 0);
    }

    @Override
    protected void method_25426() {
        if (startedAt == 0L) {
            startedAt = VelneZaTime.monotonicMillis();
            if (field_22787 != null) {
                field_22787.method_1483().method_4873(class_1109.method_4757(
                        ModSounds.CSGO_CASE,
                        1.0f,
                        0.12f));
            }
        }
        continueButton = method_37063(class_4185.method_46430(
                class_2561.method_43470(LanguageUtil.isEnglish() ? "Continue" : "Continuer"),
                button -> method_25419()).method_46434(field_22789 / 2 - 75, Math.min(field_22790 - 34, field_22790 / 2 + 102), 150, 20).method_46431());
        // Also set here, so a re-run of method_25426 after the spin shows the button enabled at
        // once.
        continueButton.field_22763 = !spinning();
    }

    @Override
    public void method_25393() {
        if (continueButton != null) {
            continueButton.field_22763 = !spinning();
        }
        if (!spinning() && !notificationShown) {
            notificationShown = true;
            // The XP notice is queued if either amount is positive; its key includes grantId.
            if (xpAwarded > 0 || expertiseXpAwarded > 0) {
                ActionBarNotificationQueue.enqueue(
                        "ephemeral-bonus:xp:" + grantId,
                        "§b✦ §a+" + xpAwarded + " XP Général §7+ §a+" + expertiseXpAwarded + " XP Dresseur Pro §7· §fBonus Mensuel",
                        "§b✦ §a+" + xpAwarded + " General XP §7+ §a+" + expertiseXpAwarded + " Pro Trainer XP §7· §fMonthly Bonus");
            }
            if (field_22787 != null && field_22787.field_1724 != null) {
                String period = "monthly".equals(periodType)
                        ? (LanguageUtil.isEnglish() ? "Monthly" : "Mensuel")
                        : (LanguageUtil.isEnglish() ? "Weekly" : "Hebdomadaire");
                field_22787.field_1724.method_7353(class_2561.method_43470(LanguageUtil.isEnglish()
                        ? "§d§l[Onyx Quest] §a" + period + " completion reward: §f" + winner.name
                        : "§d§l[Onyx Quest] §aRécompense de complétion " + period + " : §f" + winner.name), false);
            }
        }
    }

    @Override
    public void method_25394(class_332 context, int mouseX, int mouseY, float delta) {
        drawBackdrop(context);
        // The panel is capped at 520 by 270 with margins and then centered, e.g. width 400 gives
        // panelW 376 and panelX 12.
        int panelW = Math.min(520, field_22789 - 24);
        int panelH = Math.min(270, field_22790 - 20);
        int panelX = (field_22789 - panelW) / 2;
        int panelY = (field_22790 - panelH) / 2;
        ModernRenderer.drawShadow(context, panelX + 8, panelY + 6, panelW - 16, panelH, 7, 0x70000000);
        ModernRenderer.drawLayeredGlassCard(context, panelX, panelY, panelW, panelH, 15, 0xED070D18);
        ModernRenderer.drawRoundedRectWithBorder(context, panelX, panelY, panelW, panelH, 15,
                0x00000000, tint(GOLD, 0x72), 2);
        context.method_25294(panelX + 14, panelY + 32, panelX + panelW - 14, panelY + 34, tint(GOLD, 0xD8));

        String title = "monthly".equals(periodType)
                ? (LanguageUtil.isEnglish() ? "§6§l✦ MONTHLY QUEST BONUS ✦" : "§6§l✦ BONUS QUÊTES MENSUEL ✦")
                : (LanguageUtil.isEnglish() ? "§b§l✦ WEEKLY QUEST BONUS ✦" : "§b§l✦ BONUS QUÊTES HEBDOMADAIRE ✦");
        context.method_25300(field_22793, title, field_22789 / 2, panelY + 17, 0xFFFFFFFF);
        context.method_25300(field_22793,
                LanguageUtil.isEnglish() ? "§7Automatically granted and secured by VelneZa" : "§7Attribuée automatiquement et sécurisée par VelneZa",
                field_22789 / 2, panelY + 42, 0xFFFFFFFF);

        drawReel(context, field_22789 / 2, panelY + 66, panelW - 52, 86);
        if (spinning()) {
            context.method_25300(field_22793,
                    LanguageUtil.isEnglish() ? "§bReward reel spinning..." : "§bRoulette de récompense en cours...",
                    field_22789 / 2, panelY + 181, 0xFFFFFFFF);
        } else {
            context.method_25300(field_22793,
                    (LanguageUtil.isEnglish() ? "§a§lRECEIVED: §f" : "§a§lOBTENU : §f") + winner.name,
                    field_22789 / 2, panelY + 174, winner.color);
            context.method_25300(field_22793, "§7" + winner.tier,
                    field_22789 / 2, panelY + 189, 0xFFFFFFFF);
        }
        super.method_25394(context, mouseX, mouseY, delta);
    }

    private void drawBackdrop(class_332 context) {
        ModernRenderer.drawVerticalGradient(context, 0, 0, field_22789, field_22790, 0xF0040912, 0xF00A1020);
        // drift cycles 0..23, advancing once every 90 ms; the vertical and horizontal lines share
        // it, so the grid slides diagonally and wraps every 24 px.
        int drift = (int) ((VelneZaTime.monotonicMillis() / 90L) % 24L);
        for (int x = -24 + drift; x < field_22789 + 24; x += 24) {
            context.method_25294(x, 0, x + 1, field_22790, 0x1022D3EE);
        }
        for (int y = -24 + drift; y < field_22790 + 24; y += 24) {
            context.method_25294(0, y, field_22789, y + 1, 0x0D38BDF8);
        }
    }

    private void drawReel(class_332 context, int centerX, int y, int reelWidth, int reelHeight) {
        int left = centerX - reelWidth / 2;
        context.method_25294(left, y, left + reelWidth, y + reelHeight, 0xE8101422);
        context.method_25294(centerX - 35, y - 4, centerX + 35, y, GOLD);
        context.method_25294(centerX - 35, y + reelHeight, centerX + 35, y + reelHeight + 4, GOLD);
        if (reel.isEmpty()) {
            return;
        }
        int itemWidth = 68;
        int step = itemWidth + 8;
        // Clamping keeps progress within 0..1, so the reel stops exactly at the target.
        long elapsed = Math.min(SPIN_MS, VelneZaTime.monotonicMillis() - startedAt);
        float progress = elapsed / (float) SPIN_MS;
        // Cubic ease-out: fast at first and slowing to a stop, e.g. progress 0.5 gives ease 0.875.
        float ease = 1.0f - (float) Math.pow(1.0f - progress, 3.0);
        // The scroll offset that centers tile winIndex, e.g. winIndex 40, step 76 and reelWidth
        // 468 give 3040 - 200 = 2840.
        float target = winIndex * (float) step - (reelWidth / 2.0f - itemWidth / 2.0f);
        float offset = target * ease;
        // Inverts the tile position formula to find which tile sits under the center, and a change
        // of that index during the spin plays the click.
        int centered = Math.round((offset + reelWidth / 2.0f - itemWidth / 2.0f) / step);
        if (centered != lastCentered && lastCentered >= 0 && spinning() && field_22787 != null) {
            field_22787.method_1483().method_4873(class_1109.method_4757(
                    ModSounds.BUTTON_CLICK,
                    1.45f,
                    0.13f));
        }
        lastCentered = centered;
        context.method_44379(left, y, left + reelWidth, y + reelHeight);
        for (int i = 0; i < reel.size(); i++) {
            int drawX = Math.round(left + i * step - offset);
            // Skips tiles lying fully outside the reel box.
            if (drawX + itemWidth < left || drawX > left + reelWidth) {
                continue;
            }
            Reward reward = reel.get(i);
            // Only after the spin does the winning tile get a full-colour frame; all other tiles
            // use the colour at alpha 0x44.
            boolean won = !spinning() && i == winIndex;
            context.method_25294(drawX, y + 5, drawX + itemWidth, y + reelHeight - 5, won ? reward.color : tint(reward.color, 0x44));
            context.method_25294(drawX + 2, y + 7, drawX + itemWidth - 2, y + reelHeight - 7, 0xEF111827);
            class_2960 texture = localTexture(reward.imageUrl);
            if (texture != null) {
                context.method_25293(texture, drawX + 20, y + 14, 28, 28, 0.0f, 0.0f, 28, 28, 28, 28);
            }
            String label = field_22793.method_27523(reward.name, itemWidth - 8);
            context.method_25300(field_22793, label, drawX + itemWidth / 2, y + 51, reward.color);
        }
        context.method_44380();
    }

    /**
     * Also true before method_25426 has run, because startedAt is still 0.
     */
    private boolean spinning() {
        return startedAt == 0L || VelneZaTime.monotonicMillis() - startedAt < SPIN_MS;
    }

    @Override
    public void method_25419() {
        // Closing is ignored while spinning, so neither Continue nor any other close request works
        // until the reel stops.
        if (field_22787 == null || spinning()) {
            return;
        }
        // The acknowledgement is sent only once, even if this method runs again.
        if (!acknowledgedLocally) {
            acknowledgedLocally = true;
            EphemeralBonusTracker.onRewardViewed(grantId);
        }
        field_22787.method_1507(returnScreen);
    }

    @Override
    public boolean method_25421() {
        return false;
    }

    @Override
    public boolean method_25422() {
        return !spinning();
    }

    /**
     * In English the name_en and tier_en keys are used. color is read as a long and cast to keep
     * the low 32 bits, so 4294955076 becomes 0xFFFFD044.
     */
    private static Reward read(JsonObject json, boolean english) {
        return new Reward(
                string(json, english ? "name_en" : "name", "?"),
                string(json, english ? "tier_en" : "tier", ""),
                string(json, "image_url", ""),
                (int) longValue(json, "color", GOLD));
    }

    /**
     * Replaces the alpha byte, clamped to 0..255, e.g. tint(GOLD, 0x44) gives 0x44FFD044.
     */
    private static int tint(int color, int alpha) {
        return (Math.max(0, Math.min(255, alpha)) << 24) | (color & 0x00FFFFFF);
    }

    private static class_2960 localTexture(String raw) {
        try {
            // Only "local:" values give a texture, and anything else draws no image. "local:a.png"
            // uses the velneza namespace, "local:ns:a.png" uses ns, and an invalid id gives
            // null.
            if (raw == null || !raw.startsWith("local:")) {
                return null;
            }
            // Drops the six-character "local:" prefix; split with limit 2 breaks only at the first
            // colon, so later colons stay in the path.
            String path = raw.substring(6).trim();
            if (path.contains(":")) {
                String[] split = path.split(":", 2);
                return class_2960.method_60655(split[0], split[1]);
            }
            return class_2960.method_60655("velneza", path);
        } catch (Exception ignored) {
            return null;
        }
    }

    /**
     * These helpers return the fallback for a null object, a missing key or a value of the wrong
     * type, since the conversion exception is caught.
     */
    private static String string(JsonObject json, String key, String fallback) {
        try {
            return json != null && json.has(key) ? json.get(key).getAsString() : fallback;
        } catch (Exception ignored) {
            return fallback;
        }
    }

    private static int integer(JsonObject json, String key, int fallback) {
        try {
            return json != null && json.has(key) ? json.get(key).getAsInt() : fallback;
        } catch (Exception ignored) {
            return fallback;
        }
    }

    private static long longValue(JsonObject json, String key, long fallback) {
        try {
            return json != null && json.has(key) ? json.get(key).getAsLong() : fallback;
        } catch (Exception ignored) {
            return fallback;
        }
    }

    // The backdrop is drawn by the render method itself.
    @Override
    public void method_25420(class_332 ctx, int mouseX, int mouseY, float delta) {
    }
}
