/*
 * Plays one looping music track at a time for the quiz and fires one-shot sound effects. The lobby
 * uses a fixed track, and a game uses a random pick from a five-track playlist. All music state
 * changes under LOCK: the public play, stop and mixer methods take the lock and hand off to the
 * *Locked helpers, which assume it is already held. Music volume is read from config when a track
 * starts and again on each applyMixer call, then pushed into the live sound. The effect methods
 * scale fixed per-effect volumes by getSfxVolume.
 */
package net.velneza.pokequiz;

import java.util.List;

import net.velneza.config.VelneZaConfig;
import net.minecraft.class_1102;
import net.minecraft.class_1109;
import net.minecraft.class_1113;
import net.minecraft.class_1117;
import net.minecraft.class_2960;
import net.minecraft.class_310;
import net.minecraft.class_3414;
import net.minecraft.class_3417;
import net.minecraft.class_3419;
import net.minecraft.class_5819;

public final class PokeQuizMusicManager {

  /**
   * Ceiling for music volume. computeMusicVolume clamps master and user fractions to [0,1] and
   * multiplies them into this, so music never goes above 0.20, even at 100/100.
   */
  private static final float BASE_MUSIC_VOLUME = 0.20f;

  private static final class_2960 LOBBY_TRACK = class_2960.method_60655("poketunes",
      "hau_vs_battle-sun_and_moon");

  private static final List<class_2960> GAME_PLAYLIST = List.of(
      class_2960.method_60655("poketunes", "mount_silver_arrang-heartgold_and_soulsilver"),
      class_2960.method_60655("poketunes", "battle_ultra_necrozma-ultra_sun_and_ultra_moon"),
      class_2960.method_60655("poketunes", "vast_ice_mountain_peak_arrang-mystery_dungeon_explorers_of_sky"),
      class_2960.method_60655("poketunes", "mewmore_midnight_remix-pokemon_legends_arceus"),
      class_2960.method_60655("poketunes", "lake_arrang-diamond_and_pearl_and_platinum"));

  private static final Object LOCK = new Object();

  private static volatile PokeQuizTrackSound currentSound = null;
  private static volatile String currentType = "";
  private static volatile class_2960 currentTrackId = null;
  /**
   * Not volatile because it is only touched inside playGameMusic under LOCK. stopMusicLocked does
   * not reset it, so the no-repeat rule still holds across stops.
   */
  private static int lastGameTrackIndex = -1;

  private PokeQuizMusicManager() {
  }

  public static void playLobbyMusic() {
    synchronized (LOCK) {
      // When the same kind of music is already running and has not been flagged done, only the
      // volume is refreshed, so the track does not restart. applyMixer takes LOCK again, which
      // Java's reentrant monitors allow.
      if ("LOBBY".equals(currentType) && currentSound != null && !currentSound.method_4793()) {

        applyMixer();
        return;
      }
      // The old sound must be stopped first, because stopMusicLocked clears currentType and
      // currentTrackId, which are then set for the new track.
      stopMusicLocked();
      currentType = "LOBBY";
      currentTrackId = LOBBY_TRACK;
      playTrackLocked(LOBBY_TRACK, true);
    }
  }

  public static void playGameMusic() {
    synchronized (LOCK) {
      if ("GAME".equals(currentType) && currentSound != null && !currentSound.method_4793()) {
        applyMixer();
        return;
      }
      stopMusicLocked();
      currentType = "GAME";

      // random pick, avoiding the previously played track
      int nextIdx = (int) (Math.random() * GAME_PLAYLIST.size());
      // Example: with 5 tracks and last index 2, a roll of 2 becomes 3; with last index 4, a roll
      // of 4 wraps to 0. With one track the repeat is allowed.
      if (nextIdx == lastGameTrackIndex && GAME_PLAYLIST.size() > 1) {
        nextIdx = (nextIdx + 1) % GAME_PLAYLIST.size();
      }
      lastGameTrackIndex = nextIdx;

      class_2960 track = GAME_PLAYLIST.get(nextIdx);
      currentTrackId = track;
      playTrackLocked(track, true);
    }
  }

  /**
   * Caller must hold LOCK. If the client or method_1483 is null it returns without setting
   * currentSound, so currentType stays set but the next play call of that type still restarts,
   * because currentSound is null.
   */
  private static void playTrackLocked(class_2960 trackId, boolean repeat) {
    class_310 client = class_310.method_1551();
    if (client == null || client.method_1483() == null)
      return;
    try {

      // Runs on every track start, not just the first.
      stopVanillaMusic();

      float vol = computeMusicVolume();
      PokeQuizTrackSound track = new PokeQuizTrackSound(trackId, BASE_MUSIC_VOLUME, vol, repeat);
      currentSound = track;
      client.method_1483().method_4873(track);
    } catch (Throwable t) {
      currentSound = null;
    }
  }

  public static void stopMusic() {
    synchronized (LOCK) {
      stopMusicLocked();
    }
  }

  /**
   * stop() sets the done flag before method_4870 is tried, so method_4793 reports done even if
   * that call throws. Type and id are cleared even when nothing was playing.
   */
  private static void stopMusicLocked() {
    class_310 client = class_310.method_1551();
    if (currentSound != null) {
      currentSound.stop();
      if (client != null && client.method_1483() != null) {
        try {
          client.method_1483().method_4870(currentSound);
        } catch (Throwable ignored) {
        }
      }
      currentSound = null;
    }
    currentType = "";
    currentTrackId = null;
  }

  /**
   * Lets config changes reach the running track without restarting it; does nothing when no music
   * is playing.
   */
  public static void applyMixer() {
    synchronized (LOCK) {
      if (currentSound != null) {
        currentSound.setLiveVolume(computeMusicVolume());
      }
    }
  }

  /**
   * Example: master 80 and user 50 give 0.20 × 0.8 × 0.5 = 0.08. Settings above 100 clamp to 1 and
   * negatives to 0. Mute returns 0, but a config failure returns the full 0.20.
   */
  private static float computeMusicVolume() {
    try {
      VelneZaConfig cfg = VelneZaConfig.get();
      if (cfg.pokeQuizMusicMuted)
        return 0f;
      float master = Math.max(0f, Math.min(1f, cfg.masterSoundVolume / 100f));
      float userVol = Math.max(0f, Math.min(1f, cfg.pokeQuizMusicVolume / 100f));
      return BASE_MUSIC_VOLUME * master * userVol;
    } catch (Throwable t) {
      return BASE_MUSIC_VOLUME;
    }
  }

  /**
   * Same clamping as music but without the base ceiling or a mute flag, so 100/100 gives 1. A
   * config failure also yields 1.
   */
  public static float getSfxVolume() {
    try {
      VelneZaConfig cfg = VelneZaConfig.get();
      float master = Math.max(0f, Math.min(1f, cfg.masterSoundVolume / 100f));
      float userVol = Math.max(0f, Math.min(1f, cfg.pokeQuizSoundEffectsVolume / 100f));
      return master * userVol;
    } catch (Throwable t) {
      return 1f;
    }
  }

  private static void stopVanillaMusic() {
    try {
      class_310 client = class_310.method_1551();
      if (client != null && client.method_1538() != null)
        client.method_1538().method_4859();
    } catch (Throwable ignored) {
    }
  }

  public static void playCountdownTick(int second) {
    float sfx = getSfxVolume();
    // Below this threshold the effect is skipped entirely rather than played inaudibly.
    if (sfx <= 0.001f)
      return;
    class_310 client = class_310.method_1551();
    if (client == null || client.method_1483() == null)
      return;
    // 3 maps to pitch 1.0, 2 to 1.25, and every other value to 1.5, so the pitch rises as the
    // countdown nears zero.
    float pitch = second == 3 ? 1.0f : second == 2 ? 1.25f : 1.5f;
    try {
      client.method_1483()
          .method_4873(class_1109.method_4757(class_3417.field_14622.comp_349(), pitch,
              0.75f * sfx));
    } catch (Throwable ignored) {
    }
  }

  public static void playRoundStart() {
    float sfx = getSfxVolume();
    if (sfx <= 0.001f)
      return;
    class_310 client = class_310.method_1551();
    if (client == null || client.method_1483() == null)
      return;
    try {
      client.method_1483()
          .method_4873(class_1109.method_4757(class_3417.field_14622.comp_349(), 2.0f,
              0.90f * sfx));
      client.method_1483().method_4873(class_1109.method_4757(class_3417.field_14709, 1.5f,
          0.40f * sfx));
    } catch (Throwable ignored) {
    }
  }

  public static void playStressTick(int second) {
    float sfx = getSfxVolume();
    if (sfx <= 0.001f)
      return;
    class_310 client = class_310.method_1551();
    if (client == null || client.method_1483() == null)
      return;

    // Example: second 2 with sfx 0.5 gives pitch 1.7, volume 0.4 for the first sound and 0.2 for
    // the second. Any value other than 3 or 2 takes the loudest, highest setting.
    float pitch = second == 3 ? 1.4f : second == 2 ? 1.7f : 2.0f;
    float vol = (second == 3 ? 0.60f : second == 2 ? 0.80f : 1.00f) * sfx;
    try {
      client.method_1483()
          .method_4873(class_1109.method_4757(class_3417.field_15204.comp_349(), pitch, vol));
      client.method_1483().method_4873(class_1109.method_4757(class_3417.field_15015.comp_349(),
          pitch, vol * 0.5f));
    } catch (Throwable ignored) {
    }
  }

  public static void playRevealSound(boolean correct) {
    float sfx = getSfxVolume();
    if (sfx <= 0.001f)
      return;
    class_310 client = class_310.method_1551();
    if (client == null || client.method_1483() == null)
      return;
    try {
      // A correct answer layers two higher-pitched sounds; a wrong one plays a single sound
      // pitched down to 0.65.
      if (correct) {
        client.method_1483()
            .method_4873(class_1109.method_4757(class_3417.field_14627, 1.2F, 0.85f * sfx));
        client.method_1483()
            .method_4873(class_1109.method_4757(class_3417.field_14725.comp_349(), 1.5f,
                0.85f * sfx));
      } else {
        client.method_1483()
            .method_4873(class_1109.method_4757(class_3417.field_14624.comp_349(), 0.65f,
                0.85f * sfx));
      }
    } catch (Throwable ignored) {
    }
  }

  public static void play10sTimerSound() {
    float sfx = getSfxVolume();
    if (sfx <= 0.001f)
      return;
    class_310 client = class_310.method_1551();
    if (client == null || client.method_1483() == null)
      return;
    float volume = 0.75f * sfx;
    try {

      // The velneza namespace is tried first. Only an exception from that attempt leads to the
      // poketunes fallback.
      client.method_1483()
          .method_4873(class_1109.method_4757(
              class_3414.method_47908(class_2960.method_60655("velneza",
                  "timersoundeffect_pokequiz")),
              1.0F, volume));
    } catch (Throwable ignored1) {
      // The fallback's own failure is swallowed too, so the call never throws.
      try {

        client.method_1483()
            .method_4873(class_1109.method_4757(
                class_3414.method_47908(class_2960.method_60655("poketunes",
                    "timersoundeffect_pokequiz")),
                1.0F, volume));
      } catch (Throwable ignored2) {
      }
    }
  }

  /**
   * Music sound that repeats until stop() flags it done; it is created only by playTrackLocked.
   */
  public static final class PokeQuizTrackSound extends class_1102 implements class_1117 {

    private final float baseVolume;
    /**
     * Written by stop() under LOCK and read through method_4793 both under and outside it, hence
     * volatile.
     */
    private volatile boolean done;

    public PokeQuizTrackSound(class_2960 soundId, float baseVolume, float initialVolume, boolean repeat) {
      super(class_3414.method_47908(soundId), class_3419.field_15247, class_5819.method_43047());
      this.baseVolume = baseVolume;
      // The initial volume seeds the same field that setLiveVolume later overwrites.
      this.field_5442 = initialVolume;
      this.field_5441 = 1.0F;
      this.field_5446 = repeat;
      this.field_5451 = 0;
      this.field_18936 = true;
      this.field_5440 = class_1113.class_1114.field_5478;
    }

    public void setLiveVolume(float liveVolume) {
      // Negatives clamp to 0. There is no upper clamp here, since callers pass the already-bounded
      // computeMusicVolume result.
      this.field_5442 = Math.max(0f, liveVolume);
    }

    public void stop() {
      this.done = true;
    }

    /**
     * Left empty, so the sound changes nothing by itself between calls; volume only moves through
     * setLiveVolume.
     */
    @Override
    public void method_16896() {
    }

    @Override
    public boolean method_4793() {
      return this.done;
    }
  }
}
