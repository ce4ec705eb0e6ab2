/*
 * Builds a modal reward screen from a JSON kit response: the constructor reads the reel entries,
 * clamps the winning index and resolves the winner, grant id, kit name and XP amount. The first
 * init records the start time and plays the case sound. Rendering then eases the reel toward the
 * winning slot over SPIN_MS and clicks each time a new slot reaches the centre. After the spin,
 * the tick posts the XP notification and a chat line once and enables the continue button, and
 * closing reports the grant as viewed once before returning to the previous screen.
 */
package net.velneza.rankkits;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.List;

import net.velneza.client.gui.ActionBarNotificationQueue;
import net.velneza.client.phone.rendering.ModernRenderer;
import net.velneza.sound.ModSounds;
import net.velneza.util.LanguageUtil;
import net.minecraft.class_1109;
import net.minecraft.class_2561;
import net.minecraft.class_2960;
import net.minecraft.class_332;
import net.minecraft.class_4185;
import net.minecraft.class_437;

/**
 * Reward dialog that spins a reel of the items in a kit response and lands on
 * the granted one.
 */
public final class RankKitRewardScreen extends class_437 {
  /**
   * Spin length in milliseconds; the reel easing, spinning(), the button state, the closing rules
   * and the chat message all key off it.
   */
  private static final long SPIN_MS = 5_200L;
  private static final int GOLD = 0xFFFFD044, CYAN = 0xFF22D3EE;

  /**
   * color is a packed ARGB int, and tint() swaps only its alpha byte.
   */
  private record Reward(String name, String tier, String imageUrl, int color) {}

  private final class_437 returnScreen;
  private final List<Reward> reel = new ArrayList<>();
  /**
   * Always a valid reel index, or 0 when the reel is empty, so reel.get(winIndex) cannot go out of
   * range.
   */
  private final int winIndex;
  private final Reward winner;
  private final String grantId, kitName;
  private final int xpAwarded;
  /**
   * Zero means init has not run yet; spinning() treats that as still spinning, so nothing can
   * close before the timer starts.
   */
  private long startedAt;
  /**
   * -1 marks that no reel frame has been drawn, so the first frame records a slot without playing
   * a click.
   */
  private int lastCentered = -1;
  private boolean notificationShown;
  private boolean acknowledgedLocally;
  private class_4185 continueButton;

  public RankKitRewardScreen(JsonObject response, class_437 returnScreen) {
    super(class_2561.method_43470(LanguageUtil.isEnglish() ? "Rank Case Reward" : "Récompense de Caisse de Rang"));
    this.returnScreen = returnScreen;
    boolean english = LanguageUtil.isEnglish();
    JsonArray rows = response != null && response.has("reel") && response.get("reel").isJsonArray()
        ? response.getAsJsonArray("reel") : new JsonArray();
    for (JsonElement element : rows) if (element.isJsonObject())
      reel.add(read(element.getAsJsonObject(), english));
    // A missing or non-integer winIndex defaults to 40 and is then clamped to [0, size-1]: with 25
    // entries, 40 becomes 24.
    int requested = integer(response, "winIndex", 40);
    winIndex = reel.isEmpty() ? 0 : Math.max(0, Math.min(reel.size() - 1, requested));
    // An explicit "item" object takes precedence; the reel slot at winIndex is used only when it
    // is absent, and "?" in gold only when the reel is empty too.
    winner = response != null && response.has("item") && response.get("item").isJsonObject()
        ? read(response.getAsJsonObject("item"), english)
        : reel.isEmpty() ? new Reward("?", "", "", GOLD) : reel.get(winIndex);
    grantId = string(response, "grant_id", "");
    kitName = string(response, "kit_name", "");
    xpAwarded = integer(response, "xp_awarded", 0);
  }

  @Override protected void method_25426() {
    // Only the first init starts the timer and the sound; if init runs again, the spin keeps its
    // progress.
    if (startedAt == 0L) {
      startedAt = System.currentTimeMillis();
      if (field_22787 != null) field_22787.method_1483().method_4873(
          class_1109.method_4757(ModSounds.CSGO_CASE, 1.0f, 0.12f));
    }
    // The button sits 102 px below centre or 34 px above the bottom, whichever is higher: with
    // height 240 that is min(206, 222) = 206.
    continueButton = method_37063(class_4185.method_46430(
        class_2561.method_43470(LanguageUtil.isEnglish() ? "Continue" : "Continuer"), button -> method_25419())
        .method_46434(field_22789 / 2 - 75, Math.min(field_22790 - 34, field_22790 / 2 + 102), 150, 20)
        .method_46431());
    // Disabled while spinning; the tick re-enables it once the spin ends.
    continueButton.field_22763 = !spinning();
  }

  @Override public void method_25393() {
    if (continueButton != null) continueButton.field_22763 = !spinning();
    // The guard flag makes everything below run exactly once, on the first tick after the spin.
    if (spinning() || notificationShown) return;
    notificationShown = true;
    if (xpAwarded > 0) {
      ActionBarNotificationQueue.showXp("rank-kit:xp:" + grantId, xpAwarded,
          "Caisse de Rang · " + kitName, "Rank Case · " + kitName);
    }
    if (field_22787 != null && field_22787.field_1724 != null) field_22787.field_1724.method_7353(class_2561.method_43470(
        LanguageUtil.isEnglish()
            ? "§b§l[VelneZa Kit] §aRank Case reward: §f" + winner.name
            : "§b§l[Kit VelneZa] §aRécompense de Caisse de Rang : §f" + winner.name), false);
  }

  /**
   * Left empty so the default screen background is not drawn; drawBackdrop paints the background
   * instead.
   */
  @Override public void method_25420(class_332 context, int mouseX, int mouseY, float delta) { }

  @Override public void method_25394(class_332 context, int mouseX, int mouseY, float delta) {
    drawBackdrop(context);
    // The panel is capped at 520×270 but shrinks on small windows, keeping 12 px of side margin
    // and 10 px of vertical margin.
    int panelW = Math.min(520, field_22789 - 24), panelH = Math.min(270, field_22790 - 20);
    int panelX = (field_22789 - panelW) / 2, panelY = (field_22790 - panelH) / 2;
    ModernRenderer.drawShadow(context, panelX + 8, panelY + 6, panelW - 16, panelH, 7, 0x70000000);
    ModernRenderer.drawLayeredGlassCard(context, panelX, panelY, panelW, panelH, 15, 0xED070D18);
    ModernRenderer.drawRoundedRectWithBorder(context, panelX, panelY, panelW, panelH, 15,
        0, tint(GOLD, 114), 2);
    context.method_25294(panelX + 14, panelY + 32, panelX + panelW - 14, panelY + 34, tint(GOLD, 216));
    String title = LanguageUtil.isEnglish()
        ? "§6§l✦ RANK CASE REWARD ✦" : "§6§l✦ RÉCOMPENSE DE CAISSE DE RANG ✦";
    context.method_25300(field_22793, title, field_22789 / 2, panelY + 17, 0xFFFFFFFF);
    context.method_25300(field_22793, LanguageUtil.isEnglish()
        ? "§7Automatically granted and secured by VelneZa"
        : "§7Attribuée automatiquement et sécurisée par VelneZa", field_22789 / 2, panelY + 42, 0xFFFFFFFF);

    drawReel(context, field_22789 / 2, panelY + 66, panelW - 52, 86);
    if (spinning()) {
      context.method_25300(field_22793, LanguageUtil.isEnglish()
          ? "§bReward reel spinning..." : "§bRoulette de récompense en cours...",
          field_22789 / 2, panelY + 181, 0xFFFFFFFF);
    } else {
      context.method_25300(field_22793,
          (LanguageUtil.isEnglish() ? "§a§lRECEIVED: §f" : "§a§lOBTENU : §f") + winner.name,
          field_22789 / 2, panelY + 174, winner.color);
      context.method_25300(field_22793, "§7" + winner.tier,
          field_22789 / 2, panelY + 189, 0xFFFFFFFF);
    }
    // Drawn last so the continue button appears on top of the panel.
    super.method_25394(context, mouseX, mouseY, delta);
  }

  private void drawBackdrop(class_332 context) {
    ModernRenderer.drawVerticalGradient(context, 0, 0, field_22789, field_22790, 0xF0040912, 0xF00A1020);
    // drift goes through 0..23, one pixel every 90 ms; because the grid spacing is also 24, the
    // pattern loops without a jump every 2160 ms.
    int drift = (int) ((System.currentTimeMillis() / 90L) % 24L);
    for (int x = -24 + drift; x < field_22789 + 24; x += 24)
      context.method_25294(x, 0, x + 1, field_22790, 0x1022D3EE);
    for (int y = -24 + drift; y < field_22790 + 24; y += 24)
      context.method_25294(0, y, field_22789, y + 1, 0x0D38BDF8);
  }

  private void drawReel(class_332 context, int centerX, int y, int reelWidth, int reelHeight) {
    int left = centerX - reelWidth / 2;
    context.method_25294(left, y, left + reelWidth, y + reelHeight, 0xE8101422);
    context.method_25294(centerX - 35, y - 4, centerX + 35, y, GOLD);
    context.method_25294(centerX - 35, y + reelHeight, centerX + 35, y + reelHeight + 4, GOLD);
    if (reel.isEmpty()) return;

    int itemWidth = 68, step = itemWidth + 8;
    // Capping elapsed keeps progress at 1 after the spin, so the reel stays on the winner.
    long elapsed = Math.min(SPIN_MS, System.currentTimeMillis() - startedAt);
    float progress = elapsed / (float) SPIN_MS;
    // Cubic ease-out: fast at the start and slow near the end; at progress 0.5, ease is 1 - 0.125
    // = 0.875.
    float ease = 1f - (float) Math.pow(1f - progress, 3.0);
    // Slot i's left edge is left + i*step - offset, so this offset puts the middle of slot
    // winIndex at the reel's middle: with reelWidth 468 and winIndex 40, 40*76 - (234 - 34) =
    // 2840.
    float target = winIndex * step - (reelWidth / 2f - itemWidth / 2f);
    float offset = target * ease;
    // Inverts the slot-position formula to find the slot now under the centre: with offset 2840,
    // (2840 + 200) / 76 = 40.
    int centered = Math.round((offset + reelWidth / 2f - itemWidth / 2f) / step);
    // Clicks only when the centred slot changes during the spin, never on the first frame.
    if (centered != lastCentered && lastCentered >= 0 && spinning() && field_22787 != null) {
      field_22787.method_1483().method_4873(class_1109.method_4757(
          ModSounds.BUTTON_CLICK, 1.45f, 0.13f));
    }
    lastCentered = centered;
    // Clips drawing to the reel rectangle until method_44380 below, so slots that are partly
    // outside are cut at its edges.
    context.method_44379(left, y, left + reelWidth, y + reelHeight);
    for (int i = 0; i < reel.size(); i++) {
      int drawX = Math.round(left + i * step - offset);
      // Skips slots that lie wholly outside the visible reel.
      if (drawX + itemWidth < left || drawX > left + reelWidth) continue;
      Reward reward = reel.get(i);
      // Only the winning slot, and only after the spin, gets a fully opaque border.
      boolean won = !spinning() && i == winIndex;
      context.method_25294(drawX, y + 5, drawX + itemWidth, y + reelHeight - 5,
          won ? reward.color : tint(reward.color, 68));
      context.method_25294(drawX + 2, y + 7, drawX + itemWidth - 2, y + reelHeight - 7, 0xEF111827);
      class_2960 texture = localTexture(reward.imageUrl);
      if (texture != null) context.method_25293(texture, drawX + 20, y + 14, 28, 28, 0.0f, 0.0f, 28, 28, 28, 28);
      // Trims the name to the slot width minus 8 px of padding.
      String label = field_22793.method_27523(reward.name, itemWidth - 8);
      context.method_25300(field_22793, label, drawX + itemWidth / 2, y + 51, reward.color);
    }
    context.method_44380();
  }

  private boolean spinning() {
    return startedAt == 0L || System.currentTimeMillis() - startedAt < SPIN_MS;
  }

  /**
   * Closing is ignored during the spin, and the viewed callback fires only on the first close.
   */
  @Override public void method_25419() {
    if (field_22787 == null || spinning()) return;
    if (!acknowledgedLocally) {
      acknowledgedLocally = true;
      RankKitTracker.onRewardViewed(grantId);
    }
    field_22787.method_1507(returnScreen);
  }

  /**
   * The game keeps running behind this screen, and Escape closes it only after the spin.
   */
  @Override public boolean method_25421() { return false; }
  @Override public boolean method_25422() { return !spinning(); }

  private static Reward read(JsonObject json, boolean english) {
    String name = string(json, english ? "name_en" : "name", "?");
    String tier = string(json, english ? "tier_en" : "tier", "");
    // The color is read as a long and narrowed to int, so a JSON number like 4294955076 keeps its
    // low 32 bits as ARGB 0xFFFFD044; a missing color gives GOLD.
    return new Reward(name, tier, string(json, "image_url", ""),
        (int) longValue(json, "color", GOLD));
  }

  private static int tint(int color, int alpha) {
    // Clamps alpha to 0..255, puts it in the top byte and keeps the RGB bits: tint(GOLD, 114)
    // gives 0x72FFD044.
    return (Math.max(0, Math.min(255, alpha)) << 24) | (color & 0x00FFFFFF);
  }

  /**
   * Only "local:" values map to a texture. "local:ns:path" sets the namespace, otherwise
   * "velneza" is used. An invalid id returns null and no icon is drawn.
   */
  private static class_2960 localTexture(String raw) {
    try {
      if (raw == null || !raw.startsWith("local:")) return null;
      String path = raw.substring("local:".length()).trim();
      if (path.contains(":")) {
        // A limit of 2 keeps any further colons inside the path; if the id is rejected, the
        // exception is caught and null is returned.
        String[] split = path.split(":", 2);
        return class_2960.method_60655(split[0], split[1]);
      }
      return class_2960.method_60655("velneza", path);
    } catch (Exception ignored) { return null; }
  }

  private static String string(JsonObject json, String key, String fallback) {
    // Values of the wrong shape, such as objects or arrays, throw on conversion and fall back.
    try { return json != null && json.has(key) ? json.get(key).getAsString() : fallback; }
    catch (Exception ignored) { return fallback; }
  }

  private static int integer(JsonObject json, String key, int fallback) {
    try { return json != null && json.has(key) ? json.get(key).getAsInt() : fallback; }
    catch (Exception ignored) { return fallback; }
  }

  private static long longValue(JsonObject json, String key, long fallback) {
    try { return json != null && json.has(key) ? json.get(key).getAsLong() : fallback; }
    catch (Exception ignored) { return fallback; }
  }
}
