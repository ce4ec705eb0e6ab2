/*
 * Draws a small now-playing card in the bottom-left corner on every HUD frame, once register() has
 * hooked render. A speaker snapshot from SpeakerPlaybackManager takes priority over the local
 * MusicApp track. The card slides in and out by easing animX toward a target x, and it stays shown
 * for three seconds after local playback stops. isVisible and getTopY let other widgets stack
 * above the card.
 */
package net.velneza.client.phone;

import com.google.gson.JsonObject;

import net.fabricmc.fabric.api.client.rendering.v1.HudRenderCallback;
import net.velneza.client.phone.apps.MusicApp;
import net.velneza.client.phone.rendering.ModernRenderer;
import net.velneza.config.VelneZaConfig;
import net.velneza.speaker.SpeakerPlaybackManager;
import net.minecraft.class_310;
import net.minecraft.class_327;
import net.minecraft.class_332;
import net.minecraft.class_9779;

/**
 * Lecteur musical flottant en bas à gauche de l'écran.
 * Visible uniquement en jeu (aucun écran ouvert) lorsqu'une source joue.
 * Utilise PlayerState.elapsed() pour la progression de la lecture locale.
 */
public class MusicHudOverlay {
  private static final int CARD_W = 160;
  private static final int CARD_H = 44;
  private static final int MARGIN = 8;
  private static final int PADDING = 6;

  private static final int C_BG = 0xE5181818;
  private static final int C_BORDER = 0xFF282828;
  private static final int C_ACCENT = 0xFF1DB954;
  private static final int C_TEXT1 = 0xFFFFFFFF;
  private static final int C_TEXT2 = 0xFFB3B3B3;
  private static final int C_TEXT3 = 0xFF535353;

  /**
   * Hidden cards rest at -(CARD_W + MARGIN) = -168. isVisible counts any animX above -160 as
   * visible, so a card at -150 that is still almost fully off-screen reports true.
   */
  private static float animX = -CARD_W; // position X animée (sort de l'écran à gauche)
  /**
   * A value of 0 means no pause is being timed. Otherwise it holds the moment the local track
   * stopped playing.
   */
  private static long localInactiveSinceMs = 0;

  public static void register() {
    HudRenderCallback.EVENT.register(MusicHudOverlay::render);
  }

  /** Vrai si le HUD musical est actuellement visible à l'écran. */
  public static boolean isVisible() { return animX > -CARD_W; }

  /** Coordonnée Y du haut de la carte musique (pour empiler d'autres widgets au-dessus). */
  public static int getTopY() {
    class_310 mc = class_310.method_1551();
    return mc.method_22683().method_4502() - CARD_H - MARGIN;
  }

  private static void render(class_332 ctx, class_9779 tickCounter) {
    class_310 mc = class_310.method_1551();
    MusicApp.PlayerState player = MusicApp.PLAYER;
    long now = System.currentTimeMillis();
    // Both player calls run on every frame, even when the HUD is disabled, before visibility is
    // decided.
    player.reconcileNaturalEnd(now);
    player.clearCompletedAfter(now, 3_000);

    var speaker = SpeakerPlaybackManager.hudSnapshot();
    boolean speakerPlaying = SpeakerPlaybackManager.hudPlaying();
    boolean localSource = !player.speakerConnected;
    boolean localPlaying = localSource && player.currentTrack != null && player.playing;
    if (localPlaying) {
      localInactiveSinceMs = 0;
    } else if (localSource && player.currentTrack != null && localInactiveSinceMs == 0) {
      localInactiveSinceMs = now;
    } else if (!localSource || player.currentTrack == null) {
      localInactiveSinceMs = 0;
    }
    boolean localGrace = localSource && player.currentTrack != null
        && localInactiveSinceMs > 0 && now - localInactiveSinceMs < 3_000;

    // Montrer si : HUD activé, aucun écran ouvert ET source active
    boolean useSpeaker = speaker != null;
    boolean enabled = VelneZaConfig.get().showMusicHud;
    boolean eligible = enabled && mc.field_1755 == null
        && (useSpeaker || localPlaying || localGrace);
    int targetX = eligible ? MARGIN : -(CARD_W + MARGIN);
    // The card moves a fixed fraction of the remaining distance each frame, so its speed depends
    // on frame rate. From -160 toward 8, the first frame gives -160 + 168 × 0.18 = -129.76.
    animX += (targetX - animX) * (eligible ? 0.18f : 0.14f);
    // Snapping only happens while hiding, and the frame is then skipped. A card sliding in is
    // drawn even before it reaches MARGIN.
    if (!eligible && Math.abs(animX - targetX) < 0.75f) { animX = targetX; return; }

    int screenH = mc.method_22683().method_4502();
    int cardY  = screenH - CARD_H - MARGIN;
    int cardX  = (int) animX;

    // Fond et bordure
    ModernRenderer.drawRoundedRect(ctx, cardX, cardY, CARD_W, CARD_H, 8, C_BG);
    ModernRenderer.drawRoundedRectWithBorder(ctx, cardX, cardY, CARD_W, CARD_H, 8, 0, C_BORDER, 1);

    // Données selon la source
    String name;
    String author;
    int   durationSeconds;
    int   elapsedSeconds;

    if (useSpeaker) {
      // The title falls back from sourceName to sourceId and then to a fixed label, each time when
      // the previous one is blank.
      name   = speaker.sourceName().isBlank() ? (speaker.sourceId().isBlank() ? "Onyx Speaker" : speaker.sourceId()) : speaker.sourceName();
      author = "CHEEZY_PROJECT".equalsIgnoreCase(speaker.sourceType()) ? "Cheezy Loops" : "Onyx Speaker";
      durationSeconds = (int) Math.max(0, speaker.durationMs() / 1000);
      // Server time since startedAtMs is added to the stored offset while playing. Offset 5000,
      // started 1000 and server now 8000 give 12000 ms, which is 12 s.
      long offset = speaker.offsetMs();
      if (speakerPlaying) {
        long serverNow = speaker.serverNowMs();
        offset += Math.max(0, serverNow - speaker.startedAtMs());
      }
      elapsedSeconds = (int) Math.max(0, offset / 1000);
      // Elapsed time wraps at the duration, so 12 s into a 10 s source shows 2 s.
      if (durationSeconds > 0) elapsedSeconds %= durationSeconds;
    } else {
      MusicApp.SoundEntry t = player.currentTrack;
      // Reached while sliding out after the track was cleared. Only the empty card frame is drawn
      // then.
      if (t == null) return;
      name   = t.name;
      author = t.author;
      durationSeconds = t.durationSeconds;
      elapsedSeconds  = player.elapsed();
    }

    // Barre de progression
    float prog = durationSeconds > 0 ? Math.min(1f, (float) elapsedSeconds / durationSeconds) : 0f;
    ctx.method_25294(cardX + 10, cardY + CARD_H - 6, cardX + CARD_W - 10, cardY + CARD_H - 4, C_TEXT3);
    ctx.method_25294(cardX + 10, cardY + CARD_H - 6,
             cardX + 10 + (int)((CARD_W - 20) * prog), cardY + CARD_H - 4, C_ACCENT);

    // Pochette
    ModernRenderer.drawRoundedRect(ctx, cardX + PADDING, cardY + 7, 30, 30, 5, 0xFF222222);

    if (mc.field_1772 != null) {
      int iconBoxX = cardX + PADDING;
      // Centres the icon horizontally inside the 30-pixel cover box.
      int iconX = iconBoxX + (30 - mc.field_1772.method_1727("🎵")) / 2;
      ctx.method_51433(mc.field_1772, "🎵", iconX, cardY + 18, C_ACCENT, false);

      int textX = cardX + PADDING + 30 + PADDING;
      // Leaves 160 - 42 - 12 = 106 px for the title and author.
      int maxNameW = CARD_W - (PADDING + 30 + PADDING) - 2 * PADDING;
      ctx.method_51433(mc.field_1772, truncate(mc.field_1772, name, maxNameW),
                   textX, cardY + 9, C_TEXT1, false);
      ctx.method_51433(mc.field_1772, truncate(mc.field_1772, author, maxNameW),
                   textX, cardY + 20, C_TEXT2, false);
      String durationStr = MusicApp.PlayerState.formatTime(elapsedSeconds)
          + " / " + MusicApp.PlayerState.formatTime(durationSeconds);
      ctx.method_51433(mc.field_1772, durationStr,
                   textX, cardY + 28, C_TEXT3, false);
    }

    // Indicateur de connexion à une enceinte
    if (useSpeaker || player.speakerConnected) {
      int dot = 0xFF2563EB;
      ctx.method_51433(mc.field_1772, "🔵", cardX + CARD_W - 8 - 6, cardY + CARD_H - 14, dot, false);
    }
  }

  private static String string(JsonObject object, String key, String fallback) {
    try {
      return object != null && object.has(key) && !object.get(key).isJsonNull()
          ? object.get(key).getAsString() : fallback;
    } catch (Exception ignored) {
      return fallback;
    }
  }

  private static long integer(JsonObject object, String key, long fallback) {
    try {
      return object != null && object.has(key) && !object.get(key).isJsonNull()
          ? object.get(key).getAsLong() : fallback;
    } catch (Exception ignored) {
      return fallback;
    }
  }

  /**
   * Removes one character at a time until the text plus the ellipsis fits. At least one character
   * is kept, so the result can still be wider than maxW.
   */
  private static String truncate(class_327 tr, String text, int maxW) {
    if (tr.method_1727(text) <= maxW) return text;
    String r = text;
    while (r.length() > 1 && tr.method_1727(r + "…") > maxW) r = r.substring(0, r.length() - 1);
    return r + "…";
  }
}
